/*
 * Draws a tabbed inventory screen on a 320x240 canvas through the shared static screenGraphics,
 * font and image sheets, reading sizes from the rect tables frameRects, buttonRects and
 * glyphRects. drawShopPanel draws three tab icons with blinking arrows and a scrollable list whose
 * entries are int arrays of id, count and kind. It then adds a scroll bar, a bottom strip with a
 * total, and a popup for the selected row. animStep then chooses what goes on top: nothing, a
 * use-or-sell menu, or a sell price dialog or character list. State such as tabIndex, scrollTop,
 * cursorY, listIndex, animTick and colCount carries over between calls, so the method is meant to
 * be called once per frame.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Animation;
import unnamed.ObjectList;
import unnamed.Utils;
import unnamed.Renderer;
import unnamed.GameData;
import unnamed.MapEvent;

public final class Game extends Canvas implements Runnable {
    public static boolean paused = false;
    public static boolean debugMode = false;
    public static int[] colorTable;
    public static int[] bufferPixels;
    private boolean running = true;
    /**
     * Every draw call in drawShopPanel goes through this Graphics, so it must be set before the
     * panel is drawn.
     */
    public static Graphics screenGraphics;
    /**
     * Font.getFont(0, 0, 8) is the MIDP system face, plain style, small size; its height and
     * string widths size every menu and dialog below.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public int selectedIndex;
    /**
     * Row offset used only to place the action menu under the list.
     */
    private int selectedRow;
    /**
     * Row of the action menu: 0 is the use/equip entry and 1 is the sell entry; step 2 reads it to
     * choose between selling and applying the item.
     */
    private int cursorY;
    /**
     * Highlighted row in the character list drawn during step 2.
     */
    private int listIndex;
    /**
     * Tab 0 takes names and levels from equipResult; tabs 1 and 2 take them from cardDb.
     */
    private int tabIndex;
    /**
     * Panel stage: 0 is browsing the list, 1 shows the action menu, 2 shows the sell dialog or the
     * character list.
     */
    private int animStep;
    private Image[] cardIcons;
    private Image background;
    public Image iconSheet;
    public static Image buttonImage;
    /**
     * Column of a rect row that is read as a width; heightIndex is the column read as a height, so
     * the rows hold at least four values.
     */
    public static int widthIndex = 2;
    public static int heightIndex = 3;
    public static int tileSize = 8;
    public static int rowHeight = 12;
    public static int lineHeight = 14;
    public static int LINE_HEIGHT = 18;
    /**
     * Row indices into buttonRects for the coin image and the two tab arrows.
     */
    private static int coinSlot = 28;
    private static int arrowLeftSlot = 29;
    private static int arrowRightSlot = 30;
    public static int boxBorder2 = 15;
    public static int boxBottom = 17;
    public static int barIndex = 19;
    /**
     * In the shown code this is used only as a glyphRects row, whose height vertically centres the
     * count digits in each row.
     */
    private static int maxItems = 30;
    private static boolean[] buttonEnabled = new boolean[3];
    private static boolean[] buttonDisabled = new boolean[buttonStateCount];
    public static String[][] itemNames;
    public ObjectList itemList;
    public static GameData equipResult;
    public static GameData cardDb;
    public ObjectList currentList;
    private ObjectList equippedList;
    /**
     * Source rectangles inside iconSheet; rows 0 to 2 are the tab icons, and the ACTION_ fields
     * pick further rows for card icons.
     */
    private short[][] frameRects;
    /**
     * In drawShopPanel these fields act only as row indices into frameRects: they pick a list icon
     * by card category and type, and ACTION_UP also gives the icon height behind itemSize.
     */
    private int ACTION_UP;
    private int ACTION_DOWN;
    private int ACTION_LEFT;
    private int ACTION_RIGHT;
    private int ACTION_FIRE;
    private int ACTION_SELECT;
    private int ACTION_BACK;
    private int ACTION_PAUSE;

    /**
     * Frame counter used for blinking: the tab arrows move on ticks where animTick % 4 >= 2, and
     * the marker next to a character shows when animTick % 12 > 5.
     */
    private int animTick;
    /**
     * When set, tabs that are not enabled lose their icon, rows show lookupScaled values instead
     * of counts, and step 1 opens the price dialog instead of the menu.
     */
    public boolean hidden;
    /**
     * When set, leaving step 2 through colCount case 3 drops animStep straight to 0 instead of one
     * step back.
     */
    private boolean barFull;
    /**
     * Counts calls while animStep is 2: the first two calls only advance it, the third and later
     * calls draw the character list, and the value 3 closes the step.
     */
    private int colCount;
    /**
     * One flag per tab, read only in hidden mode.
     */
    public boolean[] enabledTabs;
    /**
     * Index of the first visible list row, shared by the row loop, the scroll bar and the popup
     * position.
     */
    public int scrollTop;
    /**
     * Filled while drawing the selected row: charWidth takes element 0 of its entry and charHeight
     * element 2, and charHeight is then passed to lookupScaled for every row.
     */
    private int charWidth;
    private int charHeight;
    /**
     * True while step 2 shows the sell price dialog, false while it shows the character list.
     */
    private boolean detailOpen;


    /**
     * Draws the panel in a box at x, y of the given size, including the 20 pixel tab strip at the
     * top, showing rowCount rows of list starting at scrollTop; list.slotA must index a valid
     * entry whenever the list is not empty.
     */
    public final void drawShopPanel(int x, int y, int width, int height, int rowCount, ObjectList list) {
        // Left x of the three 17 pixel tab slots around the centre; for x = 0 and width = 200 they
        // are 68, 92 and 115.
        int[] xs = new int[]{x + width / 2 - 8 - 7 - 17, x + width / 2 - 8, x + width / 2 + 8 + 7};
        // Each arrow sits 7 pixels outside its outer tab; the left arrow also moves left by its
        // own width from buttonRects, so its right edge keeps that gap.
        int leftX = xs[0] - 7 - buttonRects[arrowLeftSlot][widthIndex];
        int rightX = xs[2] + 7 + 17;

        // tab icons, the current tab is highlighted
        for (int k = 0; k < 3; k++) {
            // The current tab gets a larger 23x20 outer box and a 19x16 inner box behind its icon;
            // other tabs get only the inner box in a different colour.
            if (k == tabIndex) {
                drawBorderBox(xs[k] - 3, y + 1, 23, 20, 16774566);
                drawBorderBox(xs[k] - 1, y + 3, 19, 16, 16759416);
                Animation.drawImageRect(screenGraphics, iconSheet, xs[k], y + 3, frameRects[k]);
            } else {
                drawBorderBox(xs[k] - 1, y + 3, 19, 16, 12279846);
                // This reduces to !hidden || enabledTabs[k]: in hidden mode a tab that is not
                // enabled keeps its frame but draws no icon.
                if (!hidden || (hidden && enabledTabs[k])) {
                    // The clip is reset to the full 320x240 screen before every image draw in this
                    // method.
                    screenGraphics.setClip(0, 0, 320, 240);
                    Animation.drawImageRect(screenGraphics, iconSheet, xs[k], y + 3, frameRects[k]);
                }
            }
        }

        // the tab arrows blink outwards
        if (animTick % 4 >= 2) {
            if (hidden) {
                if (hidden) {
                    boolean[] enabled = this.enabledTabs;
                    // remaining starts at 1 and drops once for each enabled tab, so it is negative
                    // only when two or more tabs are enabled; for {true, false, true} it ends at
                    // -1 and the arrows blink.
                    int remaining = 1;
                    int spare = 1;

                    for (int idx = 0; idx < enabled.length; idx++) {
                        if (enabled[idx]) {
                            remaining--;
                        }
                    }

                    if ((remaining < 0 ? 1 : 0) != 0) {
                        leftX--;
                        rightX++;
                    }
                }
            } else {
                leftX--;
                rightX++;
            }
        }

        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, buttonImage, leftX, y + 5, buttonRects[arrowLeftSlot]);
        Animation.drawImageRect(screenGraphics, buttonImage, rightX, y + 5, buttonRects[arrowRightSlot]);
        // The tab strip takes the top 20 pixels; the list box uses the rest of the height.
        y += 20;
        height -= 20;
        // The box drawn one pixel lower right goes first and the main box covers it, leaving a one
        // pixel shadow on the right and bottom edges.
        drawBorderBox(x + 1, y + 1, width, height, 6890006);
        drawBorderBox(x, y, width, height, 16774566);
        // Square size of one row: the icon height plus 4; rows sit itemSize + 1 apart, so a 16
        // pixel icon gives 20 pixel rows spaced 21 apart.
        int itemSize = frameRects[ACTION_UP][heightIndex] + 4;

        // Only rows inside the scroll window and inside the list are drawn, so a short list leaves
        // empty space and an empty list draws no rows.
        for (int row = scrollTop; row < scrollTop + rowCount && row < list.size(); row++) {
            // The selected row gets a highlighted box, white text, and hands its id and kind to
            // charWidth and charHeight for later use.
            if (list.slotA == row) {
                drawBorderBox(x + 8, y + 8 + (row - scrollTop) * (itemSize + 1), itemSize, itemSize, 16739958);
                drawBorderBox(x + 8 + itemSize + 1, y + 8 + (row - scrollTop) * (itemSize + 1),
                        width - 16 - 16 - 14, itemSize, 16739958);
                screenGraphics.setColor(16777215);
                charWidth = ((int[]) list.get(row))[0];
                charHeight = ((int[]) list.get(row))[2];
            } else {
                drawBorderBox(x + 8, y + 8 + (row - scrollTop) * (itemSize + 1), itemSize, itemSize, 16762219);
                drawBorderBox(x + 8 + itemSize + 1, y + 8 + (row - scrollTop) * (itemSize + 1),
                        width - 16 - 16 - 14, itemSize, 16762219);
                screenGraphics.setColor(9597530);
            }

            // Each entry is an int array: [0] is the id, [1] the count, [2] the kind.
            int itemId = ((int[]) list.get(row))[0];
            int iy = y + 8 + (row - scrollTop) * (itemSize + 1) + 2;
            int kind = ((int[]) list.get(row))[2];
            int iconY = iy;
            int iconX = x + 8 + 2;
            int id = itemId;
            Game self = this;
            screenGraphics.setClip(0, 0, 320, 240);
            // Kind 1 always uses frame 0; other kinds pick a frame from cardDb's category and, for
            // category 0, its type, and draw no icon for values outside those cases.
            if (kind == 1) {
                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[0]);
            } else {
                switch (cardDb.getCategory(id)) {
                    case 0:
                        switch (cardDb.getType(id)) {
                            case 1:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.ACTION_RIGHT]);
                                break;
                            case 2:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.ACTION_PAUSE]);
                                break;
                            case 3:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.ACTION_SELECT]);
                                break;
                            case 4:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.ACTION_BACK]);
                                break;
                            case 5:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.ACTION_FIRE]);
                            default:
                                break;
                        }
                        break;
                    case 1:
                        Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.ACTION_DOWN]);
                        break;
                    case 2:
                        Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.ACTION_LEFT]);
                }
            }

            // Tab 0 shows the equipResult name in the current colour; card tabs colour the cardDb
            // name by its duration, 1 and 2 each having their own colour and any other value using
            // the current colour.
            switch (tabIndex) {
                case 0:
                    Utils.drawText(screenGraphics, equipResult.getName(((int[]) list.get(row))[0]), x + 8 + itemSize + 2 + 2,
                            y + 8 + (row - scrollTop) * (itemSize + 1) + 1 + 2, 20);
                    break;
                case 1:
                case 2:
                    switch (cardDb.getDuration(((int[]) list.get(row))[0])) {
                        case 1:
                            drawLabel(2536048, cardDb.getName(((int[]) list.get(row))[0]), x + 8 + itemSize + 2 + 2,
                                    y + 8 + (row - scrollTop) * (itemSize + 1) + 1 + 2);
                            break;
                        case 2:
                            drawLabel(10289325, cardDb.getName(((int[]) list.get(row))[0]), x + 8 + itemSize + 2 + 2,
                                    y + 8 + (row - scrollTop) * (itemSize + 1) + 1 + 2);
                            break;
                        default:
                            Utils.drawText(screenGraphics, cardDb.getName(((int[]) list.get(row))[0]), x + 8 + itemSize + 2 + 2,
                                    y + 8 + (row - scrollTop) * (itemSize + 1) + 1 + 2, 20);
                    }
                    break;
                default:
                    break;
            }

            // The number on the right is centred on the row using the glyph height: in hidden mode
            // it is lookupScaled(id, 1, charHeight), drawn 7 pixels further right; otherwise it is
            // the count at [1].
            if (this.hidden) {
                drawDigits(lookupScaled(((int[]) list.get(row))[0], 1, charHeight),
                        screenGraphics, x + width - 16 - 10 + 7,
                        y + 8 + (row - scrollTop) * (itemSize + 1) + (itemSize - glyphRects[maxItems][heightIndex]) / 2, 0, 8);
            } else {
                drawDigits(((int[]) list.get(row))[1], screenGraphics, x + width - 16 - 10,
                        y + 8 + (row - scrollTop) * (itemSize + 1) + (itemSize - glyphRects[maxItems][heightIndex]) / 2, 0, 8);
            }
        }

        // Clamps the last visible row for the scroll bar; with scrollTop 4, rowCount 5 and six
        // entries, 8 becomes 5, and an empty list gives -1.
        int lastRow = scrollTop + rowCount - 1;
        if (lastRow >= list.size()) {
            lastRow = list.size() - 1;
        }

        // The bar spans exactly the rows' height: rowCount * (itemSize + 1) - 1 pixels.
        drawScrollBar(list, screenGraphics, x + width - 8 - 7, y + 8, 8,
                rowCount * (itemSize + 1) - 1, scrollTop, lastRow, rowCount, 11224357, 16762219);
        screenGraphics.setClip(0, 0, 320, 240);
        // Bottom strip: the coin image, then a box seven glyphs wide holding the value of
        // findTerminatorId(), drawn from 3 pixels inside the box's right edge.
        Animation.drawImageRect(screenGraphics, buttonImage, x + 8, y + height + 5, buttonRects[coinSlot]);
        drawBorderBox(x + 8 + buttonRects[coinSlot][widthIndex] + 5, y + height + 5,
                glyphRects[barIndex][widthIndex] * 7, buttonRects[coinSlot][heightIndex], 11224357);
        drawDigits(findTerminatorId(), screenGraphics, x + 8 + buttonRects[coinSlot][widthIndex] + 5
                + glyphRects[barIndex][widthIndex] * 7 - 3, y + height + 5 + 1, 1, 8);
        // The tile at the bottom right is drawn with the first buttonEnabled flag.
        drawTile(screenGraphics, x + width - 8 - buttonRects[lineHeight][widthIndex], y + height + 5,
                Settings.colorAccent, buttonEnabled[0]);
        // The popup for the selected entry shows only after isTimeout() while browsing a non-empty
        // list; on tab 0 it opens 15 pixels below the row and on card tabs 10 pixels above it.
        if (isTimeout() && animStep == 0 && list != null && list.size() != 0) {
            if (tabIndex == 0) {
                drawItemPopup(((int[]) list.get(list.slotA))[0], x + 8 + 10,
                        y + 8 + (list.slotA - scrollTop) * (itemSize + 1) + 15, 115, false);
            } else {
                drawItemPopup(((int[]) list.get(list.slotA))[0], x + 8 + 10,
                        y + 8 + (list.slotA - scrollTop) * (itemSize + 1) - 10, 115, true);
            }
        }

        // action menu: use/equip or sell, unavailable entries drawn in red
        int detailY = y + 8 + selectedRow * (itemSize + 1) + 10;
        // Step 1: hidden mode goes straight to the price dialog, otherwise a two-entry menu is
        // drawn with the use/equip label and "卖出".
        if (animStep == 1) {
            if (hidden) {
                // Dialog size is two glyph borders plus two button widths plus 5, by two glyph
                // heights plus four text lines plus 10, centred on the 320x240 screen.
                int boxW = (glyphRects[0][widthIndex] << 1) + (buttonRects[LINE_HEIGHT][widthIndex] << 1) + 5;
                int boxH = (glyphRects[0][heightIndex] << 1) + (font.getHeight() << 2) + 10;
                drawPriceDialog((320 - boxW) / 2, (240 - boxH) / 2, boxW, boxH,
                        ((int[]) list.get(list.slotA))[0], false, tabIndex);
            } else {
                String s;
                // The first entry is "使用" on tab 0 and "装备" on the card tabs.
                if (tabIndex == 0) {
                    s = "使用";
                } else {
                    s = "装备";
                }

                // The menu is twice the label's width and two text lines plus 8 pixels tall.
                drawGrid(x + 8 + 20, detailY, font.stringWidth(s) << 1, (font.getHeight() << 1) + 8);
                // The highlight bar moves down one text line plus 2 pixels for each step of
                // cursorY.
                drawBorderBox(x + 8 + 20 + 3, detailY + 2 + (font.getHeight() + 2) * cursorY,
                        font.stringWidth(s) * 3 / 2, font.getHeight(), 16739958);
                // The entry under the cursor is white and the other uses the normal text colour;
                // red replaces either one where an entry cannot be used.
                if (cursorY == 0) {
                    screenGraphics.setColor(16777215);
                    // On tab 0 the use entry is red when the item's level is -2 or its id is 8, 9,
                    // 31 or in 16 to 24.
                    if (tabIndex == 0 && (equipResult.getLevel(((int[]) currentList.get(currentList.slotA))[0]) == -2
                            || ((int[]) currentList.get(currentList.slotA))[0] >= 16
                            && ((int[]) currentList.get(currentList.slotA))[0] <= 24
                            || ((int[]) currentList.get(currentList.slotA))[0] == 8
                            || ((int[]) currentList.get(currentList.slotA))[0] == 9
                            || ((int[]) currentList.get(currentList.slotA))[0] == 31)) {
                        screenGraphics.setColor(16711680);
                    }

                    Utils.drawText(screenGraphics, s, x + 8 + 20 + 5, detailY + 2, 20);
                    screenGraphics.setColor(9597530);
                    if (tabIndex == 0) {
                        // When the cursor is on the use entry, sell is red on tab 0 for a negative
                        // level or ids 25 and 26, and on card tabs for a negative card level.
                        if (equipResult.getLevel(((int[]) currentList.get(currentList.slotA))[0]) < 0
                                || ((int[]) currentList.get(currentList.slotA))[0] == 25
                                || ((int[]) currentList.get(currentList.slotA))[0] == 26) {
                            screenGraphics.setColor(16711680);
                        }
                    } else if (cardDb.getLevel(((int[]) currentList.get(currentList.slotA))[0]) < 0) {
                        screenGraphics.setColor(16711680);
                    }
                    Utils.drawText(screenGraphics, "卖出", x + 8 + 20 + 5, detailY + 2 + (font.getHeight() + 2), 20);
                } else {
                    screenGraphics.setColor(9597530);
                    // The same use test as above, applied while the cursor is on the sell entry.
                    if (tabIndex == 0 && (equipResult.getLevel(((int[]) currentList.get(currentList.slotA))[0]) == -2
                            || ((int[]) currentList.get(currentList.slotA))[0] >= 16
                            && ((int[]) currentList.get(currentList.slotA))[0] <= 24
                            || ((int[]) currentList.get(currentList.slotA))[0] == 8
                            || ((int[]) currentList.get(currentList.slotA))[0] == 9
                            || ((int[]) currentList.get(currentList.slotA))[0] == 31)) {
                        screenGraphics.setColor(16711680);
                    }

                    Utils.drawText(screenGraphics, s, x + 8 + 20 + 5, detailY + 2, 20);
                    screenGraphics.setColor(16777215);
                    if (tabIndex == 0) {
                        // Here sell turns red only for a negative level, ids 25 and 26 are not
                        // tested.
                        if (equipResult.getLevel(((int[]) currentList.get(currentList.slotA))[0]) < 0) {
                            screenGraphics.setColor(16711680);
                        }
                    } else if (cardDb.getLevel(((int[]) currentList.get(currentList.slotA))[0]) < 0) {
                        screenGraphics.setColor(16711680);
                    }

                    Utils.drawText(screenGraphics, "卖出", x + 8 + 20 + 5, detailY + 2 + (font.getHeight() + 2), 20);
                }
            }
        }

        // sell confirmation or choice of the character to use/equip the item on
        if (animStep == 2) {
            // Selling something with a positive level opens the confirm price dialog and returns
            // at once, so nothing after it is drawn in this frame.
            if (tabIndex == 0 && cursorY == 1 && equipResult.getLevel(((int[]) currentList.get(currentList.slotA))[0]) > 0
                    || tabIndex != 0 && cursorY == 1 && cardDb.getLevel(((int[]) currentList.get(currentList.slotA))[0]) > 0) {
                detailOpen = true;
                int boxW = (glyphRects[0][widthIndex] << 1) + (buttonRects[LINE_HEIGHT][widthIndex] << 1) + 5;
                int boxH = (glyphRects[0][heightIndex] << 1) + (font.getHeight() << 2) + 10;
                drawPriceDialog((320 - boxW) / 2, (240 - boxH) / 2, boxW, boxH,
                        ((int[]) currentList.get(currentList.slotA))[0], true, tabIndex);
                return;
            }
            detailOpen = false;
            // The character box is six widths of one wide glyph plus side borders; its height adds
            // one text line per entry of itemList, 2 pixels per equipped character, the borders,
            // the bottom buttons and one more line.
            int boxW = (glyphRects[0][widthIndex] << 1) + font.stringWidth("啊") * 6;
            int boxH = (font.getHeight() + 2) * this.itemList.size() + 2 * this.equippedList.size()
                    + (glyphRects[0][heightIndex] << 1) + glyphRects[boxBorder2][heightIndex] + font.getHeight() + 2;
            int boxX = (320 - boxW) / 2;
            int boxY = (240 - boxH) / 2;
            int panelH = boxH;
            int panelW = boxW;
            int panelY = boxY;
            int panelX = boxX;
            Game self = this;

            // Cases 0 and 1 just count two frames and return before drawing. Case 2 draws every
            // frame and never changes colCount, so the box stays until colCount is set to 3.
            switch (this.colCount) {
                case 0:
                    this.colCount++;
                    return;
                case 1:
                    this.colCount++;
                    return;
                case 2:
                    int lineH = font.getHeight() + 2;
                    self.drawPanel(panelX, panelY, panelW, panelH);
                    if (self.cursorY == 1) {
                        // The card sell prompt shows the price as the card level divided by 10, so
                        // a level of 250 shows 25.
                        if (self.tabIndex != 0 && cardDb.getLevel(((int[]) self.currentList.get(self.currentList.slotA))[0]) > 0) {
                            drawLabel(16777215, "确定卖出？", panelX + panelW / 2
                                    - font.stringWidth("确定卖出？") / 2, panelY + glyphRects[0][heightIndex]);
                            drawLabel(16777215, new StringBuffer().append("卖价")
                                    .append(cardDb.getLevel(((int[]) self.currentList.get(self.currentList.slotA))[0]) / 10).toString(),
                                    panelX + panelW / 2
                                            - font.stringWidth(new StringBuffer().append("卖价")
                                            .append(cardDb.getLevel(((int[]) self.currentList.get(self.currentList.slotA))[0]) / 10).toString())
                                            / 2,
                                    panelY + glyphRects[0][heightIndex] + font.getHeight() + 1);
                        }
                    } else {
                        // One row per equipped character; the highlighted row uses the listIndex
                        // colours and the others use the normal ones.
                        for (int idx = 0; idx < self.equippedList.size(); idx++) {
                            if (self.listIndex == idx) {
                                drawBorderBox(panelX + glyphRects[0][widthIndex],
                                        panelY + glyphRects[0][heightIndex] + (lineH + 1) * idx,
                                        panelW - 2 * glyphRects[0][widthIndex], font.getHeight() + 2, 16774566);
                                screenGraphics.setColor(13139535);
                                // A name turns red when the item is not kind 1 and the character's
                                // level is below the card's cost from cardDb.
                                if (((int[]) self.currentList.get(self.currentList.slotA))[2] != 1
                                        && ((MapEvent) self.equippedList.get(idx)).level < cardDb.getCost(((int[]) self.currentList.get(self.currentList.slotA))[0])) {
                                    screenGraphics.setColor(16711680);
                                }

                                // For item 26 a name turns red when the character has no skills,
                                // or when every skill has [1] of at least 10 or id 27; one other
                                // skill below 10 keeps the normal colour.
                                if (((int[]) self.currentList.get(self.currentList.slotA))[0] == 26) {
                                    int allOk = 1;

                                    for (int k = 0; k < ((MapEvent) self.equippedList.get(idx)).skillList.size(); k++) {
                                        if (((int[]) ((MapEvent) self.equippedList.get(idx)).skillList.get(k))[1] < 10
                                                && ((int[]) ((MapEvent) self.equippedList.get(idx)).skillList.get(k))[0] != 27) {
                                            allOk = 0;
                                        }
                                    }

                                    if (allOk != 0) {
                                        screenGraphics.setColor(16711680);
                                    }

                                    if (((MapEvent) self.equippedList.get(idx)).skillList.size() == 0) {
                                        screenGraphics.setColor(16711680);
                                    }
                                }

                                Utils.drawText(screenGraphics, ((MapEvent) self.equippedList.get(idx)).getName(),
                                        panelX + panelW / 2 - font.stringWidth(((MapEvent) self.equippedList.get(idx)).getName()) / 2,
                                        panelY + glyphRects[0][heightIndex] + (lineH + 1) * idx + 1, 20);
                            } else {
                                drawBorderBox(panelX + glyphRects[0][widthIndex],
                                        panelY + glyphRects[0][heightIndex] + (lineH + 1) * idx,
                                        panelW - 2 * glyphRects[0][widthIndex], font.getHeight() + 2, 16762219);
                                screenGraphics.setColor(9597530);
                                // The same cost and item 26 checks as in the highlighted row
                                // above.
                                if (((int[]) self.currentList.get(self.currentList.slotA))[2] != 1
                                        && ((MapEvent) self.equippedList.get(idx)).level < cardDb.getCost(((int[]) self.currentList.get(self.currentList.slotA))[0])) {
                                    screenGraphics.setColor(16711680);
                                }

                                if (((int[]) self.currentList.get(self.currentList.slotA))[0] == 26) {
                                    int allOk = 1;

                                    for (int k = 0; k < ((MapEvent) self.equippedList.get(idx)).skillList.size(); k++) {
                                        if (((int[]) ((MapEvent) self.equippedList.get(idx)).skillList.get(k))[1] < 10
                                                && ((int[]) ((MapEvent) self.equippedList.get(idx)).skillList.get(k))[0] != 27) {
                                            allOk = 0;
                                        }
                                    }

                                    if (allOk != 0) {
                                        screenGraphics.setColor(16711680);
                                    }

                                    if (((MapEvent) self.equippedList.get(idx)).skillList.size() == 0) {
                                        screenGraphics.setColor(16711680);
                                    }
                                }

                                Utils.drawText(screenGraphics, ((MapEvent) self.equippedList.get(idx)).getName(),
                                        panelX + panelW / 2 - font.stringWidth(((MapEvent) self.equippedList.get(idx)).getName()) / 2,
                                        panelY + glyphRects[0][heightIndex] + (lineH + 1) * idx + 1, 20);
                            }

                            // Characters with aiDelay 2 get a blinking 15x15 marker at the row's
                            // left; its image is loaded from "/estate" on first use and kept in
                            // Renderer.borderImage.
                            if (((MapEvent) self.equippedList.get(idx)).aiDelay == 2) {
                                if (Renderer.borderImage == null) {
                                    Renderer.borderImage = Animation.loadImage("/estate");
                                }

                                if (self.animTick % 12 > 5) {
                                    Animation.drawImageRegion(screenGraphics, Renderer.borderImage,
                                            0, 0, 15, 15,
                                            panelX + 15, panelY + glyphRects[0][heightIndex] + (lineH + 1) * idx, 0);
                                }
                            }
                        }
                    }

                    // The two bottom buttons are drawn unless this is the item tab with the sell
                    // entry chosen and a positive level.
                    if (self.tabIndex != 0 || self.cursorY != 1 || equipResult.getLevel(((int[]) self.currentList.get(self.currentList.slotA))[0]) <= 0) {
                        drawTile(screenGraphics, panelX + glyphRects[0][widthIndex],
                                panelY + panelH - glyphRects[0][heightIndex] - glyphRects[boxBorder2][heightIndex],
                                Settings.colorLight, buttonDisabled[2]);
                        drawTile(screenGraphics, panelX + panelW - glyphRects[0][widthIndex]
                                        - glyphRects[boxBottom][widthIndex],
                                panelY + panelH - glyphRects[0][heightIndex] - glyphRects[boxBottom][heightIndex],
                                Settings.colorDark, buttonEnabled[2]);
                    }
                    break;
                // Closing the step resets the frame counter and goes back one stage, to the action
                // menu, or all the way to browsing when barFull is set.
                case 3:
                    self.colCount = 0;
                    self.animStep--;
                    if (self.barFull) {
                        self.animStep = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
