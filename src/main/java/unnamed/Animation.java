/*
 * Plays and draws a frame sequence held in a GameWorld table, and offers static helpers for
 * drawing image regions, loading PNG images and reading big-endian binary data. An instance tracks
 * a sequence, a frame within it and a countdown timer. update advances that state by one tick
 * according to the mode, and draw or drawFrame then renders the current frame through the table.
 * setSequence and reset reload the timer from the new frame and mark the animation dirty, which
 * mode 2 uses to redraw its finished frame once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
    private int sequence;
    private int frame;
    private GameWorld table;
    /**
     * Ticks left on the current frame; update counts it down and reloads it from frameDuration
     * whenever the frame changes.
     */
    private short timer;
    /**
     * Selects playback: 0 loops, 1 and 2 stop on the last frame, and any other value leaves the
     * frame unchanged in update; drawing also branches on it.
     */
    private byte mode;
    /**
     * Set by setSequence and reset; in mode 2 it lets one final draw through after the animation
     * finishes, and drawFrame then clears it.
     */
    private boolean dirty;
    public static boolean enabled;

    public final int lastFrame(final int sequence) {
        return this.table.frameCount(sequence) - 1;
    }

    public Animation(final GameWorld table) {
        super();
        this.table = table;
    }

    public final GameWorld getTable() {
        return this.table;
    }

    public final byte getMode() {
        return this.mode;
    }

    public final void setMode(final byte mode) {
        this.mode = mode;
    }

    /**
     * Per-frame tick count, read as attribute kind 5 of the current frame; the timer is reloaded
     * from it each time the frame changes.
     */
    private short frameDuration() {
        return this.table.frameAttribute(this.sequence, this.frame, (byte)5);
    }

    public final short frameValue(final int index, final byte kind) {
        return this.table.frameValue(this.sequence, this.frame, index, kind);
    }

    public final short currentValue() {
        return this.table.frameData(this.sequence, this.frame);
    }

    public final int getSequence() {
        return this.sequence;
    }

    public final int getFrame() {
        return this.frame;
    }

    /**
     * Ignored when the sequence is already current, so calling it on every tick does not restart
     * playback or change the mode.
     */
    public final void setSequence(final int sequence, final byte mode) {
        if (sequence != this.sequence) {
            this.sequence = sequence;
            this.frame = 0;
            this.timer = this.frameDuration();
            this.mode = mode;
            this.dirty = true;
        }
    }

    public final void setFrame(final int frame) {
        this.frame = frame;
    }

    public final int frameStart(final int sequence) {
        return this.table.frameAttribute(sequence, 0, (byte)3);
    }

    public final int frameEnd(final int sequence) {
        return this.table.frameAttribute(sequence, 0, (byte)4);
    }

    /**
     * Unlike setSequence, always jumps to the given frame and reloads the timer from that frame,
     * even when the sequence is already current.
     */
    public final void reset(final int sequence, final int frame, final byte mode) {
        this.sequence = sequence;
        this.frame = frame;
        this.timer = this.frameDuration();
        this.mode = mode;
        this.dirty = true;
    }

    public final void update() {
        final short frameCount;
        // A count of -1 or 0 means there is nothing to advance, so the whole update is skipped.
        if ((frameCount = this.table.frameCount(this.sequence)) != -1 && frameCount != 0) {
            switch (this.mode) {
                case 0: {
                    // looping: wrap around to the first frame
                    final short count = frameCount;
                    final Animation animation = this;
                    // Example with 4 frames, on frame 3 with timer 1: the timer drops to 0, the
                    // frame wraps to (3+1)%4 = 0, and the timer reloads from frame 0's duration.
                    --animation.timer;
                    if (animation.timer <= 0) {
                        animation.frame = (animation.frame + 1) % count;
                        animation.timer = animation.frameDuration();
                    }
                    return;
                }
                case 1:
                case 2: {
                    // play once: stop on the last frame
                    if (this.timer > 0) {
                        --this.timer;
                    }
                    // The timer counts down to 0 on the last frame and stays there, so isFinished
                    // turns true when it runs out and stays true.
                    if (!this.isLastFrame() && this.timer <= 0) {
                        // The last frame never reaches this line, so the modulo does not wrap
                        // here.
                        this.frame = (this.frame + 1) % frameCount;
                        this.timer = this.frameDuration();
                        return;
                    }
                }
                default: {}
            }
        }
    }

    /**
     * True on the last frame once its timer has reached zero or below.
     */
    public final boolean isFinished() {
        if (this.frame == this.table.frameCount(this.sequence) - 1 && this.timer <= 0) {
            return true;
        }
        return false;
    }

    public final boolean isLastFrame() {
        if (this.frame == this.table.frameCount(this.sequence) - 1) {
            return true;
        }
        return false;
    }

    public final void draw(final Graphics graphics, final int x, final int y) {
        this.drawFrame(graphics, x, y, this.sequence, this.frame);
    }

    /**
     * Modes 0, 1 and 3 always draw. Mode 2 draws while playing, then only once after finishing,
     * until setSequence or reset sets dirty again. Any other mode draws nothing. Zero offset and
     * size are passed where drawFrameExt passes its own.
     */
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int sequence, final int frame) {
        modeSwitch: {
            switch (this.mode) {
                case 0:
                case 1:
                case 3: {
                    this.table.drawFrame(graphics, x, y, sequence, frame, 0, 0, 0, 0);
                    break;
                }
                case 2: {
                    // once finished, the last frame is drawn a single time only
                    if (!this.isFinished()) {
                        this.table.drawFrame(graphics, x, y, sequence, frame, 0, 0, 0, 0);
                        break modeSwitch;
                    }
                    if (this.dirty) {
                        this.table.drawFrame(graphics, x, y, sequence, frame, 0, 0, 0, 0);
                        this.dirty = false;
                        break modeSwitch;
                    }
                    break modeSwitch;
                }
            }
        }
    }

    /**
     * Follows the same mode rules as drawFrame, with the offset and size arguments passed through
     * to the table's drawFrame.
     */
    public final void drawFrameExt(final Graphics graphics, final int x, final int y, final int sequence, final int frame, final int offsetX, final int offsetY, final int width, final int height) {
        modeSwitch: {
            switch (this.mode) {
                case 0:
                case 1:
                case 3: {
                    this.table.drawFrame(graphics, x, y, sequence, frame, offsetX, offsetY, width, height);
                    break;
                }
                case 2: {
                    if (!this.isFinished()) {
                        this.table.drawFrame(graphics, x, y, sequence, frame, offsetX, offsetY, width, height);
                        break modeSwitch;
                    }
                    if (this.dirty) {
                        this.table.drawFrame(graphics, x, y, sequence, frame, offsetX, offsetY, width, height);
                        this.dirty = false;
                        break modeSwitch;
                    }
                    break modeSwitch;
                }
            }
        }
    }

    public Animation() {
    }

    public static void drawImageRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int transform) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y place the region's top-left
        // corner.
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
    }

    public static void drawImageAnchored(final Graphics graphics, final Image image, final int x, final int y, final int transform) {
        drawImageRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), x, y, transform);
    }

    public static void drawImageAt(final Graphics graphics, final Image image, final int x, final int y) {
        drawImageRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), x, y, 0);
    }

    public static void drawImageRect(final Graphics graphics, final Image image, final int x, final int y, final short[] rect) {
        // rect holds source x, y, width and height in that order.
        drawImageRegion(graphics, image, rect[0], rect[1], rect[2], rect[3], x, y, 0);
    }

    public static Image loadImage(final String name) {
        try {
            // Appends the .png extension; any failure to load gives null, so callers must check
            // the result.
            return Image.createImage(new StringBuffer().append(name).append(".png").toString());
        }
        catch (Exception ex) {
            return null;
        }
    }

    // big-endian short
    public static short readShort(final DataInputStream dataInputStream) throws IOException {
        final int high;
        final int low;
        // read returns -1 at end of stream, so the OR of both bytes is negative if either is
        // missing. Example: bytes 0x01, 0x02 give 0x0102 = 258.
        if (((high = dataInputStream.read()) | (low = dataInputStream.read())) < 0) {
            throw new EOFException();
        }
        return (short)((high << 8) + low);
    }

    // length-prefixed UTF-8 string
    public static String readUtf(final DataInputStream dataInputStream) throws IOException {
        final byte length;
        // The length prefix is one signed byte, so it covers 0 to 127 bytes of encoded text.
        final byte[] bytes = new byte[length = dataInputStream.readByte()];
        for (int i = 0; i < length; ++i) {
            bytes[i] = dataInputStream.readByte();
        }
        return new String(bytes, "UTF-8");
    }
}
