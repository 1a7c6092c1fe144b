package dream;

/** The rows of the options menu over the map, and the glyph rows of its two soft-key buttons. */
public final class MenuData {
    public static final String[] optionLabels = {
        "\u8ba1\u8d39 2", "\u8ba1\u8d39 3", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8ba1\u8d39 5",
        "\u8ba1\u8d39 6", "\u97f3\u4e50", "\u8bfb\u53d6\u8fdb\u5ea6", "\u8fd4\u56de\u6807\u9898"
    };
    public static final int leftSoftKey = 16;
    public static final int rightSoftKey = 14;
}
