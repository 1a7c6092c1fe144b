/*
 * Runs a full-screen canvas laid out for a 320 by 240 area. It hosts the save and load slot menu,
 * tracks which map units are active, writes the whole game state into the "dream2" record store,
 * keeps per-id charge counters in the "GTSCharge" store, and prepares grid values for a screen
 * transition. pauseGame resets the menu and loads its images; updateState is then called once per
 * frame and steps through init, a draw-and-input loop and an unload step, returning true only
 * after unloading. Much of the state is static and shared across calls, notably screenGraphics,
 * font, the per-slot saveData, saveExists, recordIds and playTimes arrays, and the charge byte
 * array.
 */
package dream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.ColorImageLoader;
import unnamed.Animation;
import unnamed.ObjectList;
import unnamed.Utils;
import unnamed.MapView;
import unnamed.ScriptPlayer;
import unnamed.TextLine;
import unnamed.MapEvent;

public final class Game extends Canvas implements Runnable {
    private int lastPos;
    public static boolean paused = false;
    public static boolean debugMode = false;
    public static int[] colorTable;
    public static int[] bufferPixels;
    public static Graphics screenGraphics;
    public static Font font = Font.getFont(0, 0, 8);
    private static int clipMode = 1;

    public int selectedIndex;
    private int selectedRow;
    public int cameraY;
    private int animStep;

    private Image background;
    private Image frameImage;
    public static Image buttonImage;
    public static Image iconImage;

    /**
     * widthIndex and heightIndex are used as column indexes into the glyphRects and buttonRects
     * tables, while several of the values below (boxBorder2, boxBottom, maxItems, lineHeight,
     * colorIndexB) are used as row indexes into those tables rather than as sizes.
     */
    public static int widthIndex = 2;
    public static int heightIndex = 3;
    public static int tileSize = 8;
    public static int rowHeight = 12;
    public static int lineHeight = 14;
    public static int colorIndexB = 16;
    private static int buttonWidth = 24;

    public static Image uiImage;
    public static int boxBorder2 = 15;
    public static int boxBottom = 17;
    private static int maxItems = 30;
    /**
     * The slot panel is centred in the 320 by 240 area, so its top-left corner is at ((320 - 176)
     * / 2, (240 - 208) / 2) = (72, 16).
     */
    public static int panelWidth = 176;
    public static int panelHeight = 208;

    public static Animation arrowSprite;

    private static ColorImageLoader buttonRenderer;
    public static Image faceImage;
    public static boolean soundOn;
    public static boolean dirty2;

    /**
     * Each entry is passed as the last argument of drawTile for one button; index 0 serves the
     * slot screen buttons and index 1 the confirmation dialog buttons.
     */
    private static boolean[] buttonEnabled = new boolean[3];
    private static boolean[] buttonDisabled = new boolean[((Game) null).slotCount];

    private ObjectList allItems2;
    public ObjectList activeEntries;
    public ObjectList itemList;
    /**
     * optionCount must be initialised before flagsArray because instance fields initialise in
     * textual order. With 5, the save writes five flag booleans and each slot row shows
     * optionCount - 2 = 3 preview cells.
     */
    private int optionCount = 5;
    public boolean[] flagsArray = new boolean[optionCount];
    public MapEvent hero;

    public static String recordKey = "6";
    public static boolean debugMode2 = true;
    private static long startTime;
    /**
     * Milliseconds of play per save slot, shown as hours and minutes in the slot rows and written
     * into each save.
     */
    private static long[] playTimes = new long[3];

    /**
     * Per-slot preview of up to five unit ids; a 0 marks an empty cell and is not drawn.
     */
    private static int[][] saveData = new int[((Game) null).saveSlotCount][5];
    private static boolean[] saveExists = new boolean[((Game) null).saveSlotCount];
    /**
     * Record id in "dream2" for each slot, valid only where saveExists is true for that slot.
     */
    private static int[] recordIds = new int[((Game) null).saveSlotCount];
    public String mapPath = "/map/0003.j11";
    public String spritePath = "/spa/0003.spa";
    public static MapView audioMgr;

    public static TextLine textBox;

    private static boolean levelComplete;
    public static ScriptPlayer inputMgr;
    public static int nextState = 0;
    private SmsSender effectPool;
    private Image comLogo;
    private Image frameB;
    private Image faceSprites;
    private Image frameD;
    private Image frozenFrame;

    private Graphics frameGraphics;
    private Image buttonImage2;

    /**
     * Set by pauseGame; while true the confirm key saves into the selected slot, and while false
     * it takes the load path.
     */
    private boolean blinking;
    private boolean canSave;
    private int panelSlide;

    /**
     * Number of slot rows drawn and the wrap limit for up and down selection.
     */
    private int cursorCol;
    /**
     * Dialog phase: 0 grows the box, 1 shows it, 2 shrinks it, 3 closes it.
     */
    private int dialogStep2;
    /**
     * Side of the square the confirmation dialog grows from and shrinks back to.
     */
    public int dialogSize;

    private int dialogState;
    private String dialogTitle;
    /**
     * boxWidth and boxHeight size the centred confirmation dialog. boxX, boxY, boxPad, boxBorder,
     * boxGap and boxIndex are reused as colours, reassigned for every row before that row is
     * drawn.
     */
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    private int boxPad;
    private int boxBorder;
    private int boxGap;
    private int boxIndex;

    /**
     * Phase of updateState: 0 init, 1 draw and input loop, 2 unload.
     */
    private static int langIndex;
    private boolean langLoaded;
    /**
     * Computed at class initialisation. heightIndex already holds 3 here because static
     * initialisers run top to bottom, so this is 320 minus twice the height column of glyph row 0,
     * minus 20.
     */
    public static int contentWidth = 320 - 2 * ((Game) null).glyphRects[0][heightIndex] - 20;
    private byte[][] chargeTable;
    /**
     * Four bytes per charge id: offset 0 selects the mode, offset 1 holds a limit, and offset 3 is
     * a countdown.
     */
    private static byte[] chargeData;
    public int scrollX;
    public int scrollSpeed;
    private int gridCols;
    private int gridRows;
    private int cellWidth;
    private int cellHeight2;
    private int layoutMode;
    public boolean exitRequested2;

    private int cursorTick;
    private int cursorStep;

    /**
     * Links the unit with itemId to ownerId in activeEntries, reusing an existing unit where
     * possible. Ids that satisfy neither isStageId nor isMenuScreen are ignored.
     */
    public final void addEntry(int ownerId, int itemId) {
        // 1004 is folded into 1003 before any lookup, so both ids end up on the same entry.
        if (itemId == 1004)
            itemId--;

        if (isStageId(itemId)) {
            // A single pass checks two things per entry: whether the owner already has an entry,
            // which aborts, and whether an unassigned entry (spawnMode -1) has this id, which is
            // claimed. An unassigned match earlier in the list wins over an owner match further
            // on.
            for (int i = 0; i < this.activeEntries.size(); i++) {
                if (((MapEvent)this.activeEntries.get(i)).spawnMode == ownerId)
                    return;
                if (((MapEvent)this.activeEntries.get(i)).unitId == itemId && ((MapEvent)this.activeEntries.get(i)).spawnMode == -1) {
                    ((MapEvent)this.activeEntries.get(i)).spawnMode = ownerId;
                    return;
                }
            }

            // No reusable entry was found, so a new NPC is appended. The sprite is set up on the
            // last element, which is the unit just added.
            MapEvent unit;
            (unit = new MapEvent()).spawnNpc(ownerId, itemId);
            this.activeEntries.add(unit);
            audioMgr.initSprite((MapEvent)this.activeEntries.get(this.activeEntries.size() - 1));
            return;
        }

        // Menu-screen ids search allItems2, the pool of known units, rather than the active list.
        if (isMenuScreen(itemId)) {
            for (int i = 0; i < this.allItems2.size(); i++) {
                if (((MapEvent)this.allItems2.get(i)).spawnMode == ownerId) {
                    // Nothing is done when the hero already is this id under this owner.
                    if (hero.unitId == itemId && hero.spawnMode == ownerId)
                        return;
                    // If the owner already has an active entry, the pooled unit is only added when
                    // it has no sprite yet, so it is not added twice.
                    for (int j = 0; j < this.activeEntries.size(); j++) {
                        if (((MapEvent)this.activeEntries.get(j)).spawnMode == ownerId) {
                            if (((MapEvent)this.allItems2.get(i)).sprite == null) {
                                ((MapEvent)this.allItems2.get(i)).createUnitSprite(2);
                                this.activeEntries.add((MapEvent)this.allItems2.get(i));
                                audioMgr.refreshSprite((MapEvent)this.allItems2.get(i));
                            }
                            return;
                        }
                    }
                    ((MapEvent)this.allItems2.get(i)).createUnitSprite(2);
                    this.activeEntries.add((MapEvent)this.allItems2.get(i));
                    audioMgr.refreshSprite((MapEvent)this.allItems2.get(i));
                    return;
                }
                // An unassigned pooled unit with the same id is claimed for the owner and
                // activated.
                if (((MapEvent)this.allItems2.get(i)).unitId == itemId && ((MapEvent)this.allItems2.get(i)).spawnMode == -1) {
                    ((MapEvent)this.allItems2.get(i)).spawnMode = ownerId;
                    ((MapEvent)this.allItems2.get(i)).createUnitSprite(2);
                    this.activeEntries.add((MapEvent)this.allItems2.get(i));
                    audioMgr.refreshSprite((MapEvent)this.allItems2.get(i));
                    return;
                }
            }

            // Fallback builds a fresh unit at 0, 0 with recalculated stats. It goes only into
            // activeEntries, not into allItems2.
            MapEvent unit;
            (unit = new MapEvent()).initMapUnit(itemId, 0, 0, 0);
            unit.recalcStats();
            unit.createUnitSprite(2);
            unit.spawnMode = ownerId;
            this.activeEntries.add(unit);
            audioMgr.refreshSprite(unit);
        }
    }

    public final void setEntryData(int index, String text, int[][][] data) {
        // indexOfActive maps the given index to a position in activeEntries, and both fields are
        // written on the entry at that position.
        int slot = indexOfActive(index);
        ((MapEvent)this.activeEntries.get(slot)).spritePath = text;
        ((MapEvent)this.activeEntries.get(slot)).mapData = data;
    }

    /**
     * Marks only the entry at index as alive. An index outside the list leaves every entry not
     * alive.
     */
    public final void selectEntry(int index) {
        for (int i = 0; i < this.activeEntries.size(); i++) {
            if (i == index)
                ((MapEvent)this.activeEntries.get(i)).isAlive = true;
            else
                ((MapEvent)this.activeEntries.get(i)).isAlive = false;
        }
    }

    /**
     * Prepares the slot menu in save mode: the first row is selected, updateState restarts at its
     * init phase, and blinking is set so that confirm writes a save.
     */
    public final void pauseGame() {
        this.selectedRow = 0;
        langIndex = 0;
        this.blinking = true;

        // Images are loaded only when null. faceImage is cleared on unload, so it is reloaded on
        // the next pause, while buttonImage stays loaded.
        if (faceImage == null)
            faceImage = Animation.loadImage("/face/face_mini");
        if (buttonImage == null)
            buttonImage = Animation.loadImage("/UI/ui_1");
        // In nextState 2 the slot art is rebuilt from ui_2 with one palette colour swapped for
        // another before being turned into an image.
        if (nextState == 2) {
            buttonRenderer = new ColorImageLoader("/UI/ui_2.png", (byte) 1);
            buttonRenderer.replaceColors(new int[]{
                    9587020
            }, new int[]{
                    34462
            });
            uiImage = buttonRenderer.toImage();
        }
    }


    /**
     * Runs one frame of the slot menu and then handles input. It returns true only from the unload
     * phase, which also skips input handling that frame.
     */
    public final boolean updateState() {
        switch (langIndex) {
            case 0: // init
                // soundOn and langLoaded are raised together, so unload clears soundOn only when
                // this menu was the one that turned it on.
                if (!soundOn && !langLoaded) {
                    langLoaded = true;
                    soundOn = true;
                }
                ++langIndex;
                break;
            case 1: { // loop
                if (nextState != 2)
                    this.drawPanel((320 - panelWidth) / 2, (240 - panelHeight) / 2, panelWidth, panelHeight);
                // The inner area is inset by the border glyph size. For example, a width column of
                // 8 gives originX = (320 - 176 + 16) / 2 = 80 and innerW = 160.
                int originX = (320 - panelWidth + 2 * glyphRects[0][widthIndex]) / 2;
                int originY = (240 - panelHeight + 2 * glyphRects[0][heightIndex]) / 2;
                int innerW = panelWidth - 2 * glyphRects[0][widthIndex];
                int innerH = panelHeight - 2 * glyphRects[0][heightIndex];
                int rowW = innerW;
                int rowsTop = originY;
                int rowsLeft = originX;
                Game self = this;
                int rowGap = 2;
                // Shift binds looser than subtraction, so this subtracts (cursorCol - 1) * 2, two
                // pixels per gap between rows. The height is always split by 3, whatever cursorCol
                // is.
                int rowH = (innerH - glyphRects[boxBorder2][heightIndex] - 1 - (self.cursorCol - 1 << 1)) / 3;
                // nextState 2 spaces rows 6 px apart and lifts them 10 px.
                if (nextState == 2) {
                    rowGap = 6;
                    rowsTop -= 10;
                }
                for (int row = 0; row < self.cursorCol; row++) { // Row
                    // The selected row and the other rows each get their own colour set, and
                    // nextState 2 uses a different palette from the default one.
                    if (row == self.selectedRow) {
                        if (nextState == 2) {
                            self.boxX = 16777215;  // color: rect
                            self.boxIndex = 10658723;  // color: shadow
                            self.boxY = 11071991;  // color: divider line
                            self.boxPad = 11071991;  // color: slot boxes
                            self.boxBorder = 3453643;  // label colors
                            self.boxGap = 16777215;
                        } else {
                            self.boxX = 16774566;
                            self.boxIndex = 6890006;
                            self.boxY = 16762219;
                            self.boxPad = 16762219;
                            self.boxBorder = 15304266;
                            self.boxGap = 16777215;
                        }
                    } else if (nextState == 2) {
                        self.boxX = 3453643;
                        self.boxIndex = 10658723;
                        self.boxY = 34462;
                        self.boxPad = 34462;
                        self.boxBorder = 34462;
                        self.boxGap = 16777215;
                    } else {
                        self.boxX = 16764270;
                        self.boxIndex = 6890006;
                        self.boxY = 15304266;
                        self.boxPad = 15304266;
                        self.boxBorder = 11355975;
                        self.boxGap = 15304266;
                    }

                    if (nextState == 2 && row == self.selectedRow) {
                        // The glow is three overlapping filled rectangles, each narrowed by 2 px
                        // and taller by 2 px, which gives stepped corners around the selected row.
                        int hlX = rowsLeft + 1 - 2;
                        int hlColor = 42683;
                        int hlH = rowH + 4;
                        int hlW = rowW + 2;
                        int hlY = rowsTop + 1 + row * (rowH + rowGap) - 2;

                        // Draw glow
                        int hx = hlX;
                        setClipRect(hlX, hlY, hlW, hlH);
                        screenGraphics.setColor(hlColor);
                        screenGraphics.fillRect(hx, hlY + 2, hlW, hlH - 4);
                        screenGraphics.fillRect(hx + 1, hlY + 1, hlW - 2, hlH - 2);
                        screenGraphics.fillRect(hx + 2, hlY, hlW - 4, hlH);
                    } else {
                        // Rows without a glow get a shadow box offset by 1 px right and down,
                        // drawn before the main box so that it sits behind it.
                        drawBorderBox(rowsLeft + 1 + 1, rowsTop + 1 + row * (rowH + rowGap) + 1, rowW - 2, rowH, self.boxIndex);
                    }

                    drawBorderBox(rowsLeft + 1, rowsTop + 1 + row * (rowH + rowGap), rowW - 2, rowH, self.boxX);
                    // Draws the 1-based slot number, vertically centred in the row using the glyph
                    // height of row maxItems.
                    self.drawDigits(row + 1, screenGraphics, rowsLeft + 5, rowsTop + 1 + row * (rowH + rowGap) + (rowH - glyphRects[maxItems][heightIndex]) / 2, 0, 4);

                    screenGraphics.setColor(self.boxY);
                    // The clip is reset to the full area because setClipRect above may have
                    // narrowed it.
                    screenGraphics.setClip(0, 0, 320, 240);
                    screenGraphics.drawLine(rowsLeft + 15, rowsTop + 1 + row * (rowH + rowGap) + 1, rowsLeft + 15, rowsTop + 1 + row * (rowH + rowGap) + rowH - 2);

                    // Slots 1 - 3：
                    for (int col = 0; col < self.optionCount - 2; col++) { // Col
                        // Three preview cells per row on a 20 px pitch, starting 23 px into the
                        // row.
                        drawBorderBox(rowsLeft + 1 + 2 + 20 + col * 20 + 1, rowsTop + 1 + row * (rowH + rowGap) + rowGap + 2, 18, 18, self.boxPad);
                        // The bounds test keeps the column within the five-entry preview row, and
                        // empty cells (id 0) are skipped.
                        if (col < saveData[row].length && saveData[row][col] != 0)
                            self.drawSlot(saveData[row][col], 2, rowsLeft + 1 + 2 + 20 + col * 20, rowsTop + 1 + row * (rowH + rowGap) + rowGap, false);
                    }

                    screenGraphics.setColor(16777215);

                    // Playtime：
                    // - Str
                    self.drawTextAligned(rowsLeft + 1 + 70 - 18, rowsTop + 1 + row * (rowH + rowGap) + rowH - font.getHeight() / 2 - 2, "\u603b\u6e38\u620f\u65f6\u95f4", 1, self.boxBorder, self.boxGap);
                    // - Hours
                    int timeW = drawNumber((int) (playTimes[row] / 1000L / 3600L), screenGraphics, rowsLeft + 1 + 50 + font.stringWidth("\u603b\u6e38\u620f\u65f6\u95f4:") - 18 - 15, rowsTop + 1 + row * (rowH + rowGap) + rowH - font.getHeight() - 1 + (font.getHeight() - glyphRects[maxItems][heightIndex]) / 2, 0, 4, 2);
                    // - Sep
                    screenGraphics.setColor(16777215);
                    // The value returned by drawNumber is used as the x position for the
                    // separator, so the minutes follow the hours whatever their width.
                    self.drawTextAligned(timeW + 2 + 2, rowsTop + 1 + row * (rowH + rowGap) + rowH - font.getHeight() / 2 - 2, ":", 1, self.boxBorder, self.boxGap);
                    // - Min
                    drawNumber((int) (playTimes[row] / 1000L % 3600L / 60L), screenGraphics, timeW + font.stringWidth(":") + 3 + 2, rowsTop + 1 + row * (rowH + rowGap) + rowH - font.getHeight() - 1 + (font.getHeight() - glyphRects[maxItems][heightIndex]) / 2, 0, 4, 2);
                }

                // The bottom buttons are drawn differently in nextState 2; otherwise two tiles sit
                // at the bottom left and bottom right using the flags at index 0.
                if (nextState == 2) {
                    self.drawHud(screenGraphics, rowsLeft + 1 + 5, rowsTop + innerH + 5);
                    self.drawTitleButtonAlt(screenGraphics, rowsLeft + rowW - 1 - 12 - 5, rowsTop + innerH + 5);
                } else {
                    drawTile(screenGraphics, rowsLeft + 1, rowsTop + innerH - buttonRects[colorIndexB][heightIndex] + 2, Settings.colorHighlight, buttonDisabled[0]);
                    drawTile(screenGraphics, rowsLeft + rowW - 1 - buttonRects[lineHeight][widthIndex], rowsTop + innerH - buttonRects[lineHeight][heightIndex] + 2, Settings.colorAccent, buttonEnabled[0]);
                }

                // The confirmation dialog runs only while animStep is 1, and each phase moves on
                // when tweenRect returns true.
                if (self.animStep == 1) {
                    switch (self.dialogStep2) {
                        case 0:
                            if (self.tweenRect(0, self.dialogState, (320 - self.dialogSize) / 2, (240 - self.dialogSize) / 2, self.dialogSize, self.dialogSize, (320 - self.boxWidth) / 2, (240 - self.boxHeight) / 2, self.boxWidth, self.boxHeight))
                                ++self.dialogStep2;
                            break;
                        case 1:
                            // While fully open, the dialog shows its title centred and two buttons
                            // at the bottom corners, using the flags at index 1.
                            self.drawPanel((320 - self.boxWidth) / 2, (240 - self.boxHeight) / 2, self.boxWidth, self.boxHeight);
                            screenGraphics.setClip(0, 0, 320, 240);
                            screenGraphics.setColor(16777215);
                            screenGraphics.drawString(self.dialogTitle, (320 - self.boxWidth) / 2 + (self.boxWidth - font.stringWidth(self.dialogTitle)) / 2, (240 - self.boxHeight) / 2 + glyphRects[0][heightIndex], 20);
                            drawTile(screenGraphics, (320 - self.boxWidth) / 2 + glyphRects[0][widthIndex], (240 - self.boxHeight) / 2 + self.boxHeight - glyphRects[0][heightIndex] - glyphRects[boxBorder2][heightIndex], Settings.colorLight, buttonDisabled[1]);
                            drawTile(screenGraphics, (320 - self.boxWidth) / 2 + self.boxWidth - glyphRects[0][widthIndex] - glyphRects[boxBottom][widthIndex], (240 - self.boxHeight) / 2 + self.boxHeight - glyphRects[0][heightIndex] - glyphRects[boxBottom][heightIndex], Settings.colorDark, buttonEnabled[1]);
                            break;
                        case 2:
                            if (self.tweenRect(0, self.dialogState, (320 - self.boxWidth) / 2, (240 - self.boxHeight) / 2, self.boxWidth, self.boxHeight, (320 - self.dialogSize) / 2, (240 - self.dialogSize) / 2, self.dialogSize, self.dialogSize))
                                ++self.dialogStep2;
                            break;
                        case 3:
                            // The last phase drops animStep back to 0 and rewinds the phase so
                            // that the next dialog starts by growing.
                            --self.animStep;
                            self.dialogStep2 = 0;
                            break;
                    }
                }
                break;
            }
            case 2: // unload
                // Unload clears the selection, the face image and the frozen frame, and returns
                // true so that the caller leaves the menu.
                this.selectedRow = 0;
                faceImage = null;
                if (langLoaded && soundOn) {
                    soundOn = false;
                    langLoaded = false;
                }

                this.blinking = false;
                this.frozenFrame = null;
                this.frameGraphics = null;

                return true;
        }

        // Reached after the init and loop phases. Only one key is handled per frame, checked in
        // this order.
        Game self = this;
        // Moves the selection up with wrap-around, for example from row 0 to row cursorCol - 1. It
        // is ignored while the dialog is open.
        if (isKeyPressed(1028)) {
            if (self.animStep == 0) {
                --self.selectedRow;
                if (self.selectedRow < 0)
                    self.selectedRow = self.cursorCol - 1;
            }
        } else if (isKeyPressed(16640)) {
            if (self.animStep == 0) {
                ++self.selectedRow;
                if (self.selectedRow >= self.cursorCol)
                    self.selectedRow = 0;
            }
        } else if (isKeyPressed(135200)) {
            markVisited(self.animStep);
            if (self.blinking) {
                // An occupied slot first asks for confirmation. A second confirm with the dialog
                // open, or a confirm on an empty slot, goes on to write the save.
                if (self.animStep == 0 && saveExists[self.selectedRow])
                    ++self.animStep;
                else {
                    // Save game
                    try {
                        // The save is assembled in memory first so that a failed write leaves the
                        // record untouched; the preview row for the slot is zeroed before it is
                        // refilled.
                        int idx = self.selectedRow;

                        Game other = self;
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(buffer);

                        // Clear the slot preview
                        for (int i = 0; i < 5; i++)
                            saveData[idx][i] = 0;

                        // Selected row
                        out.writeByte(idx);
                        // Item count
                        out.writeByte(other.itemList.size());
                        // Item ids
                        for (int i = 0; i < other.itemList.size(); i++) {
                            // Each saved unit id also goes into the slot preview. More than five
                            // items would overflow the preview row and end in the outer catch
                            // before the store is opened.
                            out.writeInt(((MapEvent)other.itemList.get(i)).unitId);
                            saveData[idx][i] = ((MapEvent)other.itemList.get(i)).unitId;
                        }

                        // Play time
                        playTimes[idx] = System.currentTimeMillis() - startTime;
                        // Play time is measured as elapsed time since startTime, not added to any
                        // earlier total.
                        out.writeLong(playTimes[idx]);
                        // Map path
                        out.writeByte(other.mapPath.length());
                        // Each path is written as a one-byte length followed by two bytes per
                        // char. The 13-char map path, for example, takes 1 + 26 bytes.
                        out.writeChars(other.mapPath);
                        // Sprite path
                        out.writeByte(other.spritePath.length());
                        out.writeChars(other.spritePath);

                        // Pooled units are written in list order with no count prefix, so a reader
                        // has to know the count from elsewhere.
                        for (int i = 0; i < other.allItems2.size(); i++) {
                            writeItem((MapEvent)other.allItems2.get(i), out);
                        }

                        writeItemStock(out);

                        writeMaterialStock(out);

                        writeMaps(out);

                        // recordKey is written without a length prefix.
                        out.writeChars(recordKey);
                        out.writeBoolean(debugMode2);
                        // Flags
                        for (int i = 0; i < other.flagsArray.length; i++) {
                            out.writeBoolean(other.flagsArray[i]);
                        }

                        // Hero position
                        out.writeInt(other.hero.posX);
                        out.writeInt(other.hero.posY);

                        out.writeBoolean(dirty2);

                        // Closing the stream flushes it before the buffered bytes are taken.
                        out.close();
                        byte[] bs = buffer.toByteArray();

                        try {
                            // The store is created if it does not exist yet.
                            RecordStore store = RecordStore.openRecordStore("dream2", true);
                            if (!saveExists[idx]) {
                                // A new slot is appended, and the record count right after adding
                                // is kept as its id. Later saves overwrite that id.
                                store.addRecord(bs, 0, bs.length);
                                recordIds[idx] = store.getNumRecords();
                                saveExists[idx] = true;
                            } else {
                                store.setRecord(recordIds[idx], bs, 0, bs.length);
                            }
                            store.closeRecordStore();
                        } catch (Exception ex) {
                            // Store errors are only printed, and the lines below still run.
                            ex.printStackTrace();
                        }

                        // Slot numbers are passed 1-based.
                        inputMgr.saveRecord(self.selectedRow + 1);
                        // A save confirmed from the dialog closes it at once, without the shrink
                        // animation.
                        if (self.animStep == 1)
                            --self.animStep;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (self.canSave && saveExists[self.selectedRow]) {
                // Load path: reached only when canSave is set and the slot has data. It switches
                // nextState to 1 and drops the cached images.
                if (nextState != 2)
                    self.unloadAssets();

                nextState = 1;
                self.comLogo = null;
                self.frameB = null;
                self.lastPos = 0;
                self.faceSprites = null;

                self.frameD = null;
                self.buttonImage2 = null;
                self.background = null;
                self.frozenFrame = null;
                self.frameGraphics = null;
            }
        } else if (isKeyPressed(262144)) {
            // Back key: resets the selection to row 0.
            markVisited(self.animStep);
            self.selectedRow = 0;
            // In nextState 2 this restarts at the init phase without unloading.
            if (nextState == 2) {
                self.canSave = false;
                langIndex = 0;
            } else {
                // With the dialog open, back starts the shrink phase; otherwise the menu unloads
                // on the next frame.
                if (self.animStep == 1)
                    self.dialogStep2 = 2;
                else
                    langIndex = 2;
            }
        }

        // Pending keys are cleared every frame, so a held key acts only once.
        clearKeys(0);
        return false;
    }

    /**
     * Lays out text with the value in the shared textBox at contentWidth, resets clipMode to 1 and
     * returns the resulting height. Nothing is drawn here.
     */
    public static int drawCenteredText(String text, int value) {
        textBox.setText(text, 3, Integer.toString(value));
        textBox.layout(font, 0, contentWidth, 240);
        clipMode = 1;
        return textBox.getHeight();
    }

    /**
     * Places text with the value at x, y in the given label and returns its width.
     */
    public static int drawLabel(String text, TextLine label, int value, int x, int y) {
        label.setText(text, 3, Integer.toString(value));
        label.layout(font, 1, x, y);
        return label.getWidth();
    }

    /**
     * Clips to the label height from 15 px left of x, 335 px wide, before drawing in the given
     * colour.
     */
    public static void drawClipped(TextLine label, int flags, int x, int y, int arg, int color) {
        screenGraphics.setClip(x - 15, y, 335, label.getHeight());
        screenGraphics.setColor(color);
        label.draw(screenGraphics, flags, x, y, arg);
    }

    /**
     * Tells whether the charge with this id is active, based on the four-byte group for the id in
     * chargeData.
     */
    public static boolean isChargeActive(int id) {
        byte[] bs = null;

        // GTS Charge
        id = id << 2; // id*4
        // Mode 0 is time-limited. Record 2 of "GTSCharge" holds a big-endian day count, and the
        // charge is active while fewer than the limit days have passed since then.
        if (chargeData[id] == 0) {
            try {
                bs = RecordStore.openRecordStore("GTSCharge", true).getRecord(2);
            } catch (Exception ex) {
            }
            // The mask on the top byte clears the sign bit. The bytes 0, 0, 1, 2 give 256 + 2 =
            // 258.
            int stored = (bs[0] << 24 & Integer.MAX_VALUE) + (bs[1] << 16 & 16711680) + (bs[2] << 8 & 65280) + (bs[3] & 255);
            // A limit of -1 means active with no expiry.
            if (chargeData[id + 1] == -1) {
                return true;
            }
            // The current day number is milliseconds since the epoch divided down to whole days.
            if ((int) (System.currentTimeMillis() / 1000L / 60L / 60L / 24L) - stored < chargeData[id + 1])
                return true;
            else
                return false;
        }
        // For any other mode, a nonzero limit byte means active.
        if (chargeData[id + 1] != 0)
            return true;
        else
            return false;
    }

    /**
     * Spends one use of charge id and persists the table, but only once effectPool reports sent.
     * It returns false without changes otherwise.
     */
    private boolean consumeCharge(int id) {
        if (!effectPool.sent)
            return false;

        // When the countdown at offset 3 reaches zero or below, the limit at offset 1 is either
        // set to -1 (no expiry) or raised by the increment in chargeTable. For example, a limit of
        // 2 and an increment of 3 give 5.
        if (--chargeData[(id << 2) + 3] <= 0) {
            if (chargeTable[id][1] == -1) {
                chargeData[(id << 2) + 1] = chargeTable[id][1];
            } else {
                chargeData[(id << 2) + 1] += chargeTable[id][1];
            }
        }

        // - Store record
        try {
            // The whole chargeData array is written back as record 1, and storage errors are
            // ignored.
            RecordStore.openRecordStore(
                    "GTSCharge", true).setRecord(
                    1, chargeData, 0,
                    chargeData.length);
        } catch (Exception exn) {
        }
        return true;
    }

    /**
     * Same countdown and persistence as consumeCharge, without waiting for effectPool.
     */
    private void updateCharge(int id) {
        if (--chargeData[(id << 2) + 3] <= 0)
            if (chargeTable[id][1] == -1) {
                chargeData[(id << 2) + 1] = chargeTable[id][1];
            } else {
                chargeData[(id << 2) + 1] += chargeTable[id][1];
            }

        try {
            RecordStore.openRecordStore("GTSCharge", true).setRecord(1, chargeData, 0, chargeData.length);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Sets up the transition grid with 24 px cells, mode id and the two cursor values, and records
     * whether the level is complete.
     */
    public final void showPanel(int id, int x, int y, boolean complete) {
        this.setLayout(24, id, x, y);
        levelComplete = complete;
    }

    /**
     * Prepares the transition grid: it resets the scroll, sets the scroll speed to the cell size
     * and raises exitRequested2.
     */
    public final void setLayout(int size, int mode, int tick, int step) {
        // A size of 0 falls back to 24.
        size = size != 0 ? size : 24;

        this.scrollX = 0;
        this.scrollSpeed = size;

        this.exitRequested2 = true;

        this.cursorTick = tick;
        this.cursorStep = step;

        this.layoutMode = mode - 1;
        // A mode of 0 or less picks a layout at random.
        if (this.layoutMode < 0)
            this.layoutMode = Utils.randomInt(0, 2);

        // Layout 0 is one column of full-height strips, so size 24 gives gridRows 320 / 24 = 13
        // cells of 24 by 240. Layout 1 uses rows of 240 by size, and layout 2 uses square cells,
        // 10 by 13 at size 24.
        switch (this.layoutMode) {
            case 0:
                this.gridCols = 1;
                this.gridRows = 320 / size;

                this.cellWidth = size;
                this.cellHeight2 = 240;
                break;
            case 1:
                this.gridCols = 240 / size;
                this.gridRows = 1;

                this.cellWidth = 240;
                this.cellHeight2 = size;
                break;
            case 2:
                this.gridCols = 240 / size;
                this.gridRows = 320 / size;

                this.cellWidth = size;
                this.cellHeight2 = size;
        }
    }


}
