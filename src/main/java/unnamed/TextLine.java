package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text that is wrapped to a width and cut into pages of whole lines. The text is set
 * directly or loaded from a section of a text resource such as /script/word.txt or /gut/01.dlg.
 * <p>
 * Resource format: UTF-8 (a leading byte order mark is skipped), lines end in \n or \r\n. A line
 * {@code #n} starts section n, and a line {@code #n:key} starts the entry of section n under that
 * key. The lines that follow, up to the next line starting with '#', are the text; the breaks
 * between them are kept, and blank lines at the end are dropped. Lines before the first '#' line
 * are ignored. loadText(path, n, key) takes the entry {@code #n:key} when there is one, and
 * otherwise section {@code #n} with every {@code %s} replaced by the key.
 * <p>
 * Lines are lineHeight + 3 pixels apart. Pages are numbered from 1.
 */
public final class TextLine {
    /** Pixels left between two lines. */
    private static final int GAP = 3;

    /** Texts by id that loadText reads when it is given no path: row i holds the lines of text i. */
    private static String[][] source;

    private final int lineHeight;
    private String text = "";
    private String[] lines = new String[0];
    private int[] lineWidths = new int[0];
    private Font font;
    private int layoutWidth;
    private int linesPerPage = 1;
    private boolean centered;

    private boolean fading;
    private int fadeColour;
    private int fadeDuration;
    private int fadeFrames;
    private int fadeStep;

    public TextLine(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    /**
     * Sets the table that loadText(null, id...) reads; row id holds the lines of text id.
     */
    public static void setSource(String[][] table) {
        source = table;
    }

    /**
     * Replaces the text. Nothing is shown until the next layout.
     */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        lines = new String[0];
        lineWidths = new int[0];
    }

    public void loadText(String path, int section) {
        loadText(path, section, null);
    }

    /**
     * Sets the text to section {@code section} of the resource at path, or to its entry keyed
     * arg (see the class comment), with %s replaced by arg. A null path reads row section of the
     * source table instead. A missing resource or section gives an empty text.
     */
    public void loadText(String path, int section, String arg) {
        String found = null;
        if (path == null) {
            if (source != null && section >= 0 && section < source.length && source[section] != null) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < source[section].length; i++) {
                    buffer.append(i > 0 ? "\n" : "").append(source[section][i]);
                }
                found = buffer.toString();
            }
        } else {
            String data = read(path);
            if (arg != null) {
                found = findSection(data, section + ":" + arg);
            }
            if (found == null) {
                found = findSection(data, Integer.toString(section));
            }
        }
        setText(found == null ? "" : replace(found, arg));
    }

    public void clear() {
        setText("");
    }

    /**
     * Wraps the text to width pixels in the font and cuts it into pages of the whole lines that
     * fit in height. An explicit line break always starts a new line; a long line breaks at its
     * last space, or at any character when it has none (Chinese text). Lines are centred within
     * the width when align has Graphics.HCENTER (1), and left-aligned otherwise (0, 4).
     */
    public void layout(Font font, int align, int width, int height) {
        this.font = font;
        layoutWidth = width;
        centered = (align & Graphics.HCENTER) != 0;
        linesPerPage = Math.max(1, (height + GAP) / (lineHeight + GAP));
        Vector out = new Vector();
        int length = text.length();
        int start = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 0; length > 0 && i <= length; i++) {
            char c = i < length ? text.charAt(i) : '\n';
            if (c == '\n') {
                out.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            int charWidth = font.charWidth(c);
            if (c == ' ' && lineWidth + charWidth > width && i > start) {
                // An overflowing space ends the line and is dropped.
                out.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            while (lineWidth + charWidth > width && i > start) {
                if (lastSpace > start) {
                    out.addElement(text.substring(start, lastSpace));
                    start = lastSpace + 1;
                    lineWidth = font.substringWidth(text, start, i - start);
                } else {
                    out.addElement(text.substring(start, i));
                    start = i;
                    lineWidth = 0;
                }
                lastSpace = -1;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += charWidth;
        }
        lines = new String[out.size()];
        lineWidths = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) out.elementAt(i);
            lineWidths[i] = font.stringWidth(lines[i]);
        }
    }

    /**
     * Draws page (1 = first, clamped to the pages there are) with its top-left corner at x, y, in
     * the Graphics colour, or in the fade colour while a fade is shown.
     */
    public void draw(Graphics g, int page, int x, int y) {
        if (lines.length == 0) {
            return;
        }
        page = Math.max(1, Math.min(page, getPageCount()));
        g.setFont(font);
        if (fading && fadeDuration > 0) {
            g.setColor(currentFadeColour());
            fadeStep++;
        }
        int first = (page - 1) * linesPerPage;
        int last = Math.min(lines.length, first + linesPerPage);
        for (int i = first; i < last; i++) {
            int lineX = centered ? x + (layoutWidth - lineWidths[i]) / 2 : x;
            g.drawString(lines[i], lineX, y + (i - first) * (lineHeight + GAP), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns the pixel height of the tallest page: of the whole text when it fits one page.
     */
    public int getHeight() {
        int count = Math.min(lines.length, linesPerPage);
        return count == 0 ? 0 : count * lineHeight + (count - 1) * GAP;
    }

    public int getLineCount() {
        return lines.length;
    }

    /**
     * Returns the number of pages of the last layout, 0 when there is no text.
     */
    public int getPageCount() {
        return (lines.length + linesPerPage - 1) / linesPerPage;
    }

    /**
     * Returns the characters of the text as set or loaded, line breaks included.
     */
    public char[] getChars() {
        return text.toCharArray();
    }

    /**
     * Centres each line within the layout width, or left-aligns it; the next layout sets this
     * again from its align.
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * True starts showing the fade set by startFade from its first frame; false stops it, and
     * draw then uses the Graphics colour.
     */
    public void setVisible(boolean visible) {
        fading = visible;
        fadeStep = 0;
    }

    /**
     * Sets up a fade for the next duration draws: the text colour rises from black to colour over
     * the first frames draws and falls back to black over the last frames draws.
     */
    public void startFade(int colour, int duration, int frames) {
        fadeColour = colour;
        fadeDuration = duration;
        fadeFrames = frames;
        setVisible(true);
    }

    private int currentFadeColour() {
        int level = Math.min(fadeStep + 1, fadeDuration - fadeStep);
        if (fadeFrames <= 0 || level >= fadeFrames) {
            return fadeColour;
        }
        int scale = Math.max(level, 0) * 256 / fadeFrames;
        return (((fadeColour >> 16 & 255) * scale >> 8) << 16) | (((fadeColour >> 8 & 255) * scale >> 8) << 8)
                | ((fadeColour & 255) * scale >> 8);
    }

    /**
     * Returns the text of the section whose header line is '#' + name, or null when there is none.
     */
    private static String findSection(String data, String name) {
        StringBuffer found = null;
        int pos = 0;
        while (pos < data.length()) {
            int end = data.indexOf('\n', pos);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(pos, end);
            pos = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.startsWith("#")) {
                if (found != null) {
                    break;
                }
                if (line.substring(1).trim().equals(name)) {
                    found = new StringBuffer();
                }
            } else if (found != null) {
                found.append(line).append('\n');
            }
        }
        if (found == null) {
            return null;
        }
        int length = found.length();
        while (length > 0 && found.charAt(length - 1) == '\n') {
            length--;
        }
        return found.toString().substring(0, length);
    }

    private static String replace(String text, String arg) {
        if (arg == null) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf("%s", from)) >= 0) {
            buffer.append(text.substring(from, at)).append(arg);
            from = at + 2;
        }
        return buffer.append(text.substring(from)).toString();
    }

    /**
     * Reads a resource as UTF-8 text, or returns "" when it is missing or unreadable.
     */
    static String read(String path) {
        InputStream in = TextLine.class.getResourceAsStream(path);
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String data = new String(out.toByteArray(), "UTF-8");
            return data.length() > 0 && data.charAt(0) == '\uFEFF' ? data.substring(1) : data;
        } catch (IOException e) {
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
