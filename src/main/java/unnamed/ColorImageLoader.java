package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads a PNG into an ARGB pixel array, swaps, keeps or tints its colours, and turns the result
 * back into an Image. Colours passed in are 0xRRGGBB and are compared without the alpha byte; a
 * pixel keeps its own alpha unless keepColors replaces it.
 */
public final class ColorImageLoader {
    /**
     * The tint colour 0xCCC6D3 (13420243) that TileMap tints maps with. TileMap passes it to apply
     * as the colour with alpha 1, which changes each channel by at most 1.
     */
    public static final int DEFAULT_MODE = 0xCCC6D3;

    private int width;
    private int height;
    private int[] pixels;
    private byte mode;

    /**
     * png is the full resource path, ".png" included. mode 1 keeps the image's per-pixel alpha in
     * toImage; any other mode gives an opaque image. If the image cannot be loaded, the changes do
     * nothing and toImage returns null.
     */
    public ColorImageLoader(String png, byte mode) {
        this.mode = mode;
        try {
            Image image = Image.createImage(png);
            this.width = image.getWidth();
            this.height = image.getHeight();
            this.pixels = new int[this.width * this.height];
            image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        } catch (IOException e) {
            System.out.println("ColorImageLoader: cannot load " + png);
            this.pixels = null;
        }
    }

    /**
     * Gives every pixel whose colour is from[i] the colour to[i]. The first match wins and each pixel
     * is changed at most once. Pairs past the shorter array are ignored; a null array changes
     * nothing.
     */
    public final void replaceColors(int[] from, int[] to) {
        if (this.pixels == null || from == null || to == null) {
            return;
        }
        int count = from.length < to.length ? from.length : to.length;
        // Neighbouring pixels are often the same colour, so the last answer is kept.
        int lastColor = -1;
        int lastResult = -1;
        for (int i = 0; i < this.pixels.length; ++i) {
            int color = this.pixels[i] & 0xFFFFFF;
            int result;
            if (color == lastColor) {
                result = lastResult;
            } else {
                result = color;
                for (int j = 0; j < count; ++j) {
                    if ((from[j] & 0xFFFFFF) == color) {
                        result = to[j] & 0xFFFFFF;
                        break;
                    }
                }
                lastColor = color;
                lastResult = result;
            }
            this.pixels[i] = (this.pixels[i] & 0xFF000000) | result;
        }
    }

    /**
     * Keeps the pixels whose colour is one of colors and sets every other pixel to other, a full
     * ARGB value (0 is fully transparent). The title screen keeps 0xFEFEFE this way to cut its
     * frame out of the title picture.
     */
    public final void keepColors(int[] colors, int other) {
        if (this.pixels == null) {
            return;
        }
        for (int i = 0; i < this.pixels.length; ++i) {
            int color = this.pixels[i] & 0xFFFFFF;
            boolean keep = false;
            for (int j = 0; colors != null && j < colors.length; ++j) {
                if ((colors[j] & 0xFFFFFF) == color) {
                    keep = true;
                    break;
                }
            }
            if (!keep) {
                this.pixels[i] = other;
            }
        }
    }

    /**
     * Tints every pixel towards rgb: alpha 0 leaves it unchanged, 255 makes it rgb. A pixel keeps
     * its own alpha, so transparent pixels stay transparent.
     */
    public final void apply(int alpha, int rgb) {
        if (this.pixels == null) {
            return;
        }
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        int keep = 255 - alpha;
        int red = (rgb >> 16 & 0xFF) * alpha;
        int green = (rgb >> 8 & 0xFF) * alpha;
        int blue = (rgb & 0xFF) * alpha;
        for (int i = 0; i < this.pixels.length; ++i) {
            int pixel = this.pixels[i];
            int r = ((pixel >> 16 & 0xFF) * keep + red) / 255;
            int g = ((pixel >> 8 & 0xFF) * keep + green) / 255;
            int b = ((pixel & 0xFF) * keep + blue) / 255;
            this.pixels[i] = (pixel & 0xFF000000) | r << 16 | g << 8 | b;
        }
    }

    /**
     * Returns a new Image of the pixels as they are now, or null if the image was not loaded.
     */
    public final Image toImage() {
        if (this.pixels == null) {
            return null;
        }
        return Image.createRGBImage(this.pixels, this.width, this.height, this.mode == 1);
    }
}
