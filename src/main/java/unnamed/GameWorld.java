package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from a .j10 file: its images, and for each sequence its frames, each with three
 * attributes, the image parts it draws and its boxes. Loaded sprites stay in a static cache, keyed
 * by path and variant, until clear().
 *
 * <p>The .j10 file, read with DataInputStream (big-endian). Every number is a signed 16-bit value
 * (BE16); each name is a DataOutputStream.writeUTF string (BE16 byte length, then UTF-8 bytes):
 * <pre>
 * BE16 imageCount
 * imageCount x name        resource path without ".png", e.g. "/hero/char_a"
 * BE16 sequenceCount
 * sequenceCount x {
 *     BE16 frameCount
 *     frameCount x {
 *         BE16 width        frameAttribute kind 3 (some sprites use it as an x offset)
 *         BE16 height       frameAttribute kind 4, height above the feet
 *         BE16 duration     frameAttribute kind 5, in update ticks (at least 1)
 *         BE16 partCount
 *         partCount x { BE16 image, srcX, srcY, srcW, srcH, dx, dy, transform }
 *         BE16 boxCount
 *         boxCount x { BE16 type, x, y, w, h }
 *     }
 * }
 * </pre>
 * Sequences are numbered in file order. The game uses 0..3 idle facing down, left, right, up,
 * 4..7 walk, 8..11 a third set by direction, 12 death and 13..16 free move; map monsters use 0.
 * A part draws image[image] region (srcX, srcY, srcW, srcH), which must lie inside the image,
 * with transform (a javax.microedition.lcdui.game.Sprite TRANS_ value, 0 = none) and its
 * top-left corner at (x + dx, y + dy), where (x, y) is the point drawFrame gets, the feet. A box
 * is (x + bx, y + by, w, h) from the same point; type 10 is the collision box.
 *
 * <p>A variant of 0 or more recolours every image with the row of /script/color.txt whose id is
 * the variant (its first half of hex colours becomes its second half); a variant without a row
 * gives the plain images.
 */
public final class GameWorld {
    private static Hashtable cache = new Hashtable();

    private String key;
    private Image[] images;
    // [sequence][frame] -> {width, height, duration}
    private short[][][] attributes;
    // [sequence][frame] -> 8 values per part
    private short[][][] parts;
    // [sequence][frame] -> 5 values per box
    private short[][][] boxes;

    public GameWorld(String path) {
        this(path, -1);
    }

    /**
     * A missing or broken file leaves the sprite empty: frameCount returns -1 and nothing is
     * drawn.
     */
    public GameWorld(String path, int variant) {
        this.key = variant < 0 ? path : path + "#" + variant;
        GameWorld loaded = (GameWorld) cache.get(this.key);
        if (loaded != null) {
            this.images = loaded.images;
            this.attributes = loaded.attributes;
            this.parts = loaded.parts;
            this.boxes = loaded.boxes;
            return;
        }
        InputStream in = getClass().getResourceAsStream(path);
        try {
            if (in == null) {
                throw new IOException();
            }
            this.read(new DataInputStream(in), variant);
            cache.put(this.key, this);
        } catch (Exception e) {
            System.out.println("GameWorld: cannot load " + path);
            this.images = null;
            this.attributes = null;
            this.parts = null;
            this.boxes = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Drops every cached sprite. Sprites already made keep their data.
     */
    public static void clear() {
        cache.clear();
    }

    /**
     * Removes this sprite from the cache, so its data is freed once no sprite uses it; this object
     * can still draw.
     */
    public final void reset() {
        cache.remove(this.key);
    }

    /**
     * Like reset, and this object also lets go of its data: it then draws nothing.
     */
    public final void release() {
        this.reset();
        this.images = null;
        this.attributes = null;
        this.parts = null;
        this.boxes = null;
    }

    /**
     * Returns -1 for a sequence the sprite does not have.
     */
    public final short frameCount(int sequence) {
        if (this.attributes == null || sequence < 0 || sequence >= this.attributes.length) {
            return -1;
        }
        return (short) this.attributes[sequence].length;
    }

    /**
     * kind 3 width, 4 height above the feet, 5 duration; 0 for any other kind or a missing frame.
     */
    public final short frameAttribute(int sequence, int frame, byte kind) {
        short[] values = entry(this.attributes, sequence, frame);
        if (values == null || kind < 3 || kind > 5) {
            return 0;
        }
        return values[kind - 3];
    }

    /**
     * Returns the number of boxes in the frame.
     */
    public final short frameData(int sequence, int frame) {
        short[] values = entry(this.boxes, sequence, frame);
        return values == null ? 0 : (short) (values.length / 5);
    }

    /**
     * Box index of the frame: kind 1 type, 2 x, 3 y, 4 width, 5 height; 0 if there is none.
     */
    public final short frameValue(int sequence, int frame, int index, byte kind) {
        short[] values = entry(this.boxes, sequence, frame);
        if (values == null || index < 0 || index >= values.length / 5 || kind < 1 || kind > 5) {
            return 0;
        }
        return values[index * 5 + kind - 1];
    }

    /**
     * Draws the frame with its feet at (x, y). If width and height are both above 0, only the part
     * inside (x + offsetX, y + offsetY, width, height) is drawn.
     */
    public final void drawFrame(Graphics g, int x, int y, int sequence, int frame, int offsetX, int offsetY, int width,
            int height) {
        short[] values = entry(this.parts, sequence, frame);
        if (values == null) {
            return;
        }
        boolean clip = width > 0 && height > 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (clip) {
            g.clipRect(x + offsetX, y + offsetY, width, height);
        }
        for (int i = 0; i + 8 <= values.length; i += 8) {
            int image = values[i];
            if (image < 0 || image >= this.images.length || this.images[image] == null) {
                continue;
            }
            g.drawRegion(this.images[image], values[i + 1], values[i + 2], values[i + 3], values[i + 4], values[i + 7],
                    x + values[i + 5], y + values[i + 6], Graphics.TOP | Graphics.LEFT);
        }
        if (clip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    private static short[] entry(short[][][] table, int sequence, int frame) {
        if (table == null || sequence < 0 || sequence >= table.length || frame < 0 || frame >= table[sequence].length) {
            return null;
        }
        return table[sequence][frame];
    }

    private void read(DataInputStream in, int variant) throws IOException {
        String[] names = new String[in.readShort()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = in.readUTF();
        }
        int sequences = in.readShort();
        this.attributes = new short[sequences][][];
        this.parts = new short[sequences][][];
        this.boxes = new short[sequences][][];
        for (int s = 0; s < sequences; ++s) {
            int frames = in.readShort();
            this.attributes[s] = new short[frames][];
            this.parts[s] = new short[frames][];
            this.boxes[s] = new short[frames][];
            for (int f = 0; f < frames; ++f) {
                this.attributes[s][f] = readShorts(in, 3);
                this.parts[s][f] = readShorts(in, in.readShort() * 8);
                this.boxes[s][f] = readShorts(in, in.readShort() * 5);
            }
        }
        int[][] colors = variant < 0 ? null : readColors(variant);
        this.images = new Image[names.length];
        for (int i = 0; i < names.length; ++i) {
            try {
                if (colors == null) {
                    this.images[i] = Image.createImage(names[i] + ".png");
                } else {
                    ColorImageLoader loader = new ColorImageLoader(names[i] + ".png", (byte) 1);
                    loader.replaceColors(colors[0], colors[1]);
                    this.images[i] = loader.toImage();
                }
            } catch (IOException e) {
                System.out.println("GameWorld: cannot load " + names[i] + ".png");
            }
        }
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Returns {from colours, to colours} of the /script/color.txt row with this id, from the table
     * Game.mapLayers holds (Utils.parseFrames: {id}, from, to); null when there is none.
     */
    private static int[][] readColors(int id) {
        int[][][] rows = dream.Game.mapLayers;
        for (int i = 0; rows != null && i < rows.length; ++i) {
            if (rows[i][0][0] == id) {
                return new int[][] {rows[i][1], rows[i][2]};
            }
        }
        return null;
    }
}
