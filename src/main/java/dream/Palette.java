package dream;

/** The glyph row of the dialog's left button, the same row as Settings.dialogLeftButton. */
public final class Palette {
    public static final int dialogLeftButton = Settings.dialogLeftButton;
}
