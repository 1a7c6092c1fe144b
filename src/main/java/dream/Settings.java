package dream;

/**
 * Fixed settings: the row indices of the glyph and button rectangle tables that the panels draw
 * with, the music tracks, the title menu's labels, the speech box colours and the map walk speed.
 */
public final class Settings {
    public static final int rightButton = 14;
    public static final int dialogLeftButton = 15;
    public static final int leftButton = 16;
    public static final int dialogRightButton = 17;
    /** 0 plays on the map and the title, 1 in battle. */
    public static final String[] musicPaths = {"/music/sg0.mid", "/music/sg1.mid"};
    public static String[] menuLabels = new String[8];
    /** Fill colours of the speech box, from its border inwards. */
    public static final int[] palette = {0x5a3c1e, 0x8c6434, 0xf0e6c8};
    public static final int speed = 4;
}
