/*
 * Static helpers for drawing, resource loading and small integer math. Drawing covers translucent
 * rectangles built from a cached ARGB buffer, gradients drawn line by line, clipped image bands
 * and text. Text tables are read as UTF-16 little-endian lines split at commas and tabs, with the
 * first line giving the row count. parseFrames builds on readStringTable, and loadTables reads a
 * big-endian binary file through Animation's readers into Game's static tables. The shared Random
 * is seeded from the clock in the static initializer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dream.Game;

public final class Utils {
    /**
     * Two rows of identical ARGB pixels, shared across calls and rebuilt only when a request no
     * longer matches its color, alpha or width.
     */
    private static int[] transBuffer;
    private static Random random;

    public static void fillTransRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int alpha) {
        if (alpha == 255) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            return;
        }
        if (alpha == 0) {
            return;
        }
        if (Utils.transBuffer == null) {
            System.out.println("transRectData = null");
        }
        // the buffer holds two rows of ARGB pixels, rebuilt when color, alpha or size no longer fit
        if (Utils.transBuffer == null || Utils.transBuffer.length < width << 1 || color != (Utils.transBuffer[0] & 0xFFFFFF) || alpha != Utils.transBuffer[0] >>> 24) {
            Utils.transBuffer = new int[width << 1];
            final int argb = alpha << 24 & 0xFF000000 | color;
            for (int i = 0; i < Utils.transBuffer.length; ++i) {
                Utils.transBuffer[i] = argb;
            }
        }
        // Each pass draws a 2-row strip with a fresh clip to the rectangle. Example: height 5 runs
        // j = 0 to 2, covering rows 0-1, 2-3 and 4-5, and the clip cuts row 5.
        for (int j = 0; j <= height / 2; ++j) {
            graphics.setClip(x, y, width, height);
            graphics.drawRGB(Utils.transBuffer, 0, width, x, y + (j << 1), width, 2, true);
        }
    }

    public static byte[] readResource(final String path) {
        byte[] toByteArray = null;
        try {
            // Copies the resource one byte at a time; on any failure, including a missing
            // resource, it logs the path and returns null.
            final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int i = resourceAsStream.read(); i >= 0; i = resourceAsStream.read()) {
                byteArrayOutputStream.write(i);
            }
            toByteArray = byteArrayOutputStream.toByteArray();
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("Wrong in Tools.java :: readDataFromJar(), st wrong with the file : ").append(path).toString());
        }
        return toByteArray;
    }

    // integer square root of the squared distance, searched on a scale of 10
    public static int approxDistance(final int x1, final int y1, final int x2, final int y2) {
        final int dx;
        // Zero distance and axis-aligned pairs return the exact result without searching.
        if ((dx = Math.abs(x2 - x1)) == 0 && Math.abs(y2 - y1) == 0) {
            return 0;
        }
        if (dx == 0) {
            return Math.abs(y2 - y1);
        }
        if (Math.abs(y2 - y1) == 0) {
            return Math.abs(x2 - x1);
        }
        int squared;
        int high;
        // Example (0,0) to (3,4): squared is 25*100 = 2500, and high triples through 1, 3, 9, 27,
        // 81 until 81*81 >= 2500.
        for (squared = (power(dx, 2) + power(Math.abs(y2 - y1), 2)) * 100, high = 1; high * high < squared; high *= 3) {}
        int low;
        int mid;
        // The binary search keeps low*low <= squared < high*high. For 2500 it ends with low 50 and
        // high 51, so the result is (51-1)/10 = 5. The scaled square and high*high are int
        // products, so large coordinate differences overflow.
        for (low = high / 3, mid = (high + low) / 2; high - low > 1; mid = (high + low) / 2) {
            if (mid * mid > squared) {
                high = mid;
            }
            else {
                low = mid;
            }
        }
        return (high - 1) / 10;
    }

    public static void drawGradient(final Graphics graphics, final int fromColor, final int toColor, final int x, final int y, final int width, final int steps, final int height, final boolean horizontal) {
        // Red is taken without a mask, so colors are expected as 0xRRGGBB with no alpha byte.
        final int red1 = fromColor >> 16;
        final int green1 = fromColor >> 8 & 0xFF;
        final int blue1 = fromColor & 0xFF;
        final int red2 = toColor >> 16;
        final int green2 = toColor >> 8 & 0xFF;
        final int blue2 = toColor & 0xFF;
        final int lineHeight = height;
        for (int i = 0; i < steps; ++i) {
            if (horizontal) {
                // Each channel moves linearly from the first color toward the second over width
                // pixels, one column per step. Example: red 0 to 255 with width 100 gives
                // 50*255/100 = 127 at step 50.
                graphics.setColor((red1 + i * (red2 - red1) / width & 0x7FFFFF), (green1 + i * (green2 - green1) / width & 0x7FFFFF), (blue1 + i * (blue2 - blue1) / width & 0x7FFFFF));
                graphics.setClip(x + i - 1, y, 3, lineHeight + 1);
                graphics.drawLine(x + i, y + 1, x + i, y + 1 + lineHeight);
            }
            else {
                // Vertical case: the same interpolation over height, drawing one row per step.
                graphics.setColor((red1 + i * (red2 - red1) / height & 0x7FFFFF), (green1 + i * (green2 - green1) / height & 0x7FFFFF), (blue1 + i * (blue2 - blue1) / height & 0x7FFFFF));
                graphics.setClip(x, y + i - 1, width + 1, 3);
                graphics.drawLine(x + 1, y + i, x + 1 + width, y + i);
            }
        }
    }

    public static void tileImage(final Graphics graphics, final Image image, final int x, final int y, final int value, final int maxValue, final int reserved1, final int reserved2) {
        if (image == null) {
            return;
        }
        final int rows = image.getHeight() / 20;
        final int width = image.getWidth();
        // The image is treated as bands 20 pixels tall, and each band shows only its top
        // value*20/maxValue pixels. Example: value 5 and maxValue 10 show the top 10 pixels of
        // every band. maxValue must be non-zero.
        final int clipHeight = value * 20 / maxValue;
        for (int i = 0; i <= 0; ++i) {
            for (int j = 0; j < rows; ++j) {
                graphics.setClip(x + i * 20, y + j * 20, width, clipHeight);
                // The whole image is drawn at x, y each time and only the clip changes, so each
                // pass reveals one band's slice.
                graphics.drawImage(image, x, y, 20);
            }
        }
    }

    public static boolean rectsOverlap(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        // Strict comparisons mean rectangles that only share an edge do not overlap. Example:
        // (0,0,10,10) and (10,0,5,5) give 10 > 10, which is false.
        return y1 + height1 > y2 && y1 < y2 + height2 && x1 + width1 > x2 && x1 < x2 + width2;
    }

    private static int power(final int base, final int exponent) {
        // Powers of two use a shift and other bases multiply in a loop; a negative exponent with a
        // base other than 2 returns the base unchanged.
        if (base == 2) {
            return 1 << exponent;
        }
        int result = base;
        if (exponent == 0) {
            return 1;
        }
        for (int i = 0; i < exponent - 1; ++i) {
            result *= base;
        }
        return result;
    }

    public static String[][] readStringTable(final String path) {
        String[][] array = null;
        final char[] separators = {',', '\t'};
        try {
            final DataInputStream dataInputStream = new DataInputStream("v".getClass().getResourceAsStream(path));
            // Skips a 2-byte header at the start of the file; the first field of the first line is
            // the number of rows that follow.
            dataInputStream.skip(2L);
            array = new String[Integer.parseInt(readFields(dataInputStream, separators)[0])][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readFields(dataInputStream, separators);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }

    // reads one line of UTF-16LE text and splits it at the separators
    private static String[] readFields(final DataInputStream dataInputStream, final char[] separators) throws IOException {
        final Vector<String> vector = new Vector<String>();
        final StringBuffer sb = new StringBuffer();
        char c;
        while ((c = (char)readShort(dataInputStream)) != '\r') {
            field: {
                if (separators != null) {
                    for (int i = 0; i < separators.length; ++i) {
                        if (c == separators[i]) {
                            vector.addElement(sb.toString());
                            sb.delete(0, sb.length());
                            break field;
                        }
                    }
                }
                sb.append(c);
            }
        }
        vector.addElement(sb.toString());
        if (c == '\r') {
            // Skips the 16-bit unit after the carriage return, so the next read starts at the
            // following line's first character.
            dataInputStream.skip(2L);
        }
        final String[] fields = new String[vector.size()];
        for (int j = 0; j < fields.length; ++j) {
            fields[j] = vector.elementAt(j);
        }
        return fields;
    }

    public static short[][] readShortTable(final String path) {
        short[][] array = null;
        final char[] separators = {',', '\t'};
        try {
            final DataInputStream dataInputStream = new DataInputStream("v".getClass().getResourceAsStream(path));
            dataInputStream.skip(2L);
            array = new short[Integer.parseInt(readFields(dataInputStream, separators)[0])][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readShortFields(dataInputStream, separators);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }

    private static short[] readShortFields(final DataInputStream dataInputStream, final char[] separators) throws IOException {
        final ObjectList list = new ObjectList();
        final StringBuffer sb = new StringBuffer();
        char c;
        while ((c = (char)readShort(dataInputStream)) != '\r') {
            field: {
                if (separators != null) {
                    for (int i = 0; i < separators.length; ++i) {
                        if (c == separators[i]) {
                            list.add(sb.toString());
                            sb.delete(0, sb.length());
                            break field;
                        }
                    }
                }
                sb.append(c);
            }
        }
        list.add(sb.toString());
        if (c == '\r') {
            dataInputStream.skip(2L);
        }
        final short[] values = new short[list.size()];
        for (int j = 0; j < values.length; ++j) {
            // Each field must parse as a short; otherwise NumberFormatException reaches
            // readShortTable, which prints it and returns the partly filled array.
            values[j] = Short.parseShort((String)list.get(j));
        }
        return values;
    }

    /**
     * Each row's first field is decimal and stored alone in slot 0; the remaining fields are split
     * in half and parsed as hexadecimal into slots 1 and 2. Example: the row 7,1A,2B,FF,10 gives
     * slot 0 {7}, slot 1 {26, 43} and slot 2 {255, 16}. An odd number of remaining fields leaves
     * the last one unread.
     */
    public static int[][][] parseFrames(final String path, final int n) {
        final String[][] stringTable;
        final int[][][] array = new int[(stringTable = readStringTable(path)).length][3][];
        for (int i = 0; i < stringTable.length; ++i) {
            final int[] first = new int[(stringTable[i].length - 1) / 2];
            array[i][0] = new int[] { Integer.parseInt(stringTable[i][0]) };
            for (int j = 0; j < (stringTable[i].length - 1) / 2; ++j) {
                first[j] = Integer.parseInt(stringTable[i][j + 1], 16);
            }
            array[i][1] = first;
            final int[] second = new int[(stringTable[i].length - 1) / 2];
            for (int k = 0; k < (stringTable[i].length - 1) / 2; ++k) {
                second[k] = Integer.parseInt(stringTable[i][k + 1 + (stringTable[i].length - 1) / 2], 16);
            }
            array[i][2] = second;
        }
        return array;
    }

    public static int[] readPalette(final String path) {
        int[] array = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream("v".getClass().getResourceAsStream(path));
            // Only single bytes are read as sizes: the byte at offset 18 times the byte at offset
            // 22 gives the entry count, and the entries start at offset 54.
            dataInputStream.skip(18L);
            final int width = dataInputStream.read();
            dataInputStream.skip(3L);
            final int count = width * dataInputStream.read();
            array = new int[count];
            dataInputStream.skip(31L);
            for (int i = 0; i < count; ++i) {
                final int blue = dataInputStream.read();
                final int green = dataInputStream.read();
                final int red = dataInputStream.read();
                // Entries are stored as blue, green, red bytes and packed into 0xRRGGBB; example
                // bytes 0x10, 0x20, 0x30 give 0x302010.
                array[i] = ((red << 16 & 0xFF0000) + (green << 8 & 0xFF00) + (blue & 0xFF));
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }

    public static int randomInt(final int min, final int max) {
        // The unsigned shift clears the sign bit so the remainder is non-negative. The range is
        // inclusive, so min 3 and max 5 give 3, 4 or 5. max must be at least min.
        return (Utils.random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    // little-endian short
    private static short readShort(final DataInputStream dataInputStream) throws IOException {
        final int low = dataInputStream.read();
        final int high = dataInputStream.read();
        if (low != -1 && high != -1) {
            // Low byte first; example bytes 0x2C, 0x00 give 0x002C, the comma separator.
            return (short)((low & 0xFF) | high << 8);
        }
        throw new EOFException();
    }

    public static byte[] toDigits(final int value) {
        final int length;
        // For non-negative values, digits come out most significant first; example 407 gives {4,
        // 0, 7}.
        final byte[] array = new byte[length = Integer.toString(value).length()];
        int rest = value;
        for (int i = length; i > 0; --i) {
            final int power = power(10, i - 1);
            array[length - i] = (byte)(rest / power);
            rest %= power;
        }
        return array;
    }

    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        // Resets the clip to a 320 by 240 area and anchors the text at its top-left corner with
        // anchor 20.
        graphics.setClip(0, 0, 320, 240);
        graphics.drawString(text, x, y, 20);
    }

    public static void loadTables(final String path) {
        try {
            final DataInputStream dataInputStream = new DataInputStream("v".getClass().getResourceAsStream(path));
            // Read big-endian through Animation.readShort: a row count and a column count, then
            // rows*columns shorts in row order.
            final short rows = Animation.readShort(dataInputStream);
            final short columns = Animation.readShort(dataInputStream);
            Game.tableData = new short[rows][columns];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    Game.tableData[i][j] = Animation.readShort(dataInputStream);
                }
            }
            final short groups = Animation.readShort(dataInputStream);
            final short groupSize = Animation.readShort(dataInputStream);
            Game.labelTable = new String[groups][groupSize];
            for (int k = 0; k < groups; ++k) {
                // Each group stores its own string count, which must not exceed groupSize, and
                // unused slots stay null. Any exception is swallowed, leaving the tables partly
                // filled.
                for (int count = Animation.readShort(dataInputStream), l = 0; l < count; ++l) {
                    Game.labelTable[k][l] = Animation.readUtf(dataInputStream);
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    static {
        // Seeded from the clock once when the class loads, so randomInt results differ between
        // runs.
        Utils.random = new Random(System.currentTimeMillis());
    }

    public Utils() {
        super();
    }
}
