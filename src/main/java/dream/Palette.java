package dream;

/** The glyph row of the light frame corner, the same row as Settings.colorLight. */
public final class Palette {
    public static final int colorLight = Settings.colorLight;
}
