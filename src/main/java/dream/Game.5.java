/*
 * Runs three menu screens of a Canvas-based game: an animated three-entry main menu, an equipment
 * screen and a skill list. Each runs as a per-frame method that reads key state and moves cursor
 * fields. updateMainMenu draws the map view and three menu frames, and slides them together or
 * apart over several calls using animStep2, barW and menuScroll. resetInput and updateListCursor
 * share itemList, tabIndex, listOffset and selectedRow, paging a three-entry window over itemList;
 * the chosen entry's buffTargets or skillList then drives the inner list. None of these methods
 * calls another screen directly; each leaves its screen by writing the static nextState.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Animation;
import unnamed.GameData;
import unnamed.GameWorld;
import unnamed.MapEvent;
import unnamed.MapView;
import unnamed.ObjectList;
import unnamed.Renderer;
import unnamed.TextLine;

public final class Game extends Canvas implements Runnable {
    /**
     * Index of the highlighted main-menu entry, kept in 0..2 and reset to 0 when the menu starts
     * collapsing.
     */
    private int lastPos = 0;
    public static boolean paused = false;
    public static boolean debugMode = false;
    public static int[] colorTable;
    public static Graphics screenGraphics;
    public static Font font = Font.getFont(0, 0, 8);

    public int selectedIndex;
    private int selectedRow;
    private int cursorY;
    private int tabIndex;
    private int animStep;
    private Image[] cardIcons;
    public Image iconSheet;
    public static Image buttonImage;
    private Image uiImage2;
    public static int tileSize = 8;
    public static int lineHeight = 14;
    public static int PANEL_HEIGHT = 20;
    public static int boxBorder2 = 15;
    public static int panelWidth = 176;
    /**
     * Only the length of this array is read here; it sets how many menu frames are laid out and
     * drawn, which is three.
     */
    private static int[] slotOrder = new int[]{0, 1, 2};
    private static Image faceImage2;
    public static Image faceImage;
    private static int animStep2;
    private boolean closing;
    public static boolean soundOn;
    /**
     * Number of calls over which barW spreads or collapses the menu stack; barW runs between 0 and
     * this value.
     */
    private int animSteps = 3;
    private int cellHeight = buttonRects[tileSize][heightIndex];
    private int itemGap = 1;
    /**
     * Used as the vertical start of the slide, not as an x position; a cellHeight of 40 would give
     * (240 - 40) / 2 = 100.
     */
    private int centerX = (240 - this.cellHeight) / 2;
    /**
     * Top of the three frames when stacked with their gaps and centred in 240 pixels; with a
     * cellHeight of 40 and itemGap 1 this is (240 - 120 - 2) / 2 = 59.
     */
    private int menuY0 = (240 - this.slotOrder.length * this.cellHeight - (this.slotOrder.length - 1) * this.itemGap) / 2;
    /**
     * Passed as the second argument of drawMenuFrame for every frame, so all three frames share
     * it.
     */
    private int menuY = (320 - this.itemWidth) / 2;
    /**
     * Base position of the stack during the slide animation, moving between centerX and menuY0.
     */
    private int menuScroll;
    public boolean dirty3;
    /**
     * In the skill screen the tab keys keep this equal to listOffset + tabIndex, and the row keys
     * read the skill list of this entry.
     */
    private int menuPage = 0;
    public static String[][] labelTable;
    private Animation backgroundSprite;
    public ObjectList itemList;
    /**
     * Index in itemList of the first of the three visible entries; tabIndex (0..2) picks one of
     * them, so the current entry is listOffset + tabIndex.
     */
    private int listOffset;
    public static GameData cardDb;
    public static GameData messageWindow;
    public static ObjectList defaultList;
    public ObjectList currentList;
    public MapEvent hero;
    public static MapView audioMgr;
    public static TextLine textBox;
    private static boolean busy;
    /**
     * Requested screen id; the methods here write 10, 15, 17, 18 or 19 to leave their screen.
     */
    public static int nextState = 0;
    private int detailScroll;
    private int barW;
    /**
     * True while the menu stack is animating; keys are ignored and clearKeys is skipped until the
     * last animation phase clears it.
     */
    private boolean barVisible;
    /**
     * Number of rows visible at once in the equipment item list; navigation keeps cursorY below
     * it.
     */
    private int barValue;
    /**
     * Row count used when clamping scrollTop after an equip change, while the row navigation uses
     * barValue instead.
     */
    public int barMax;
    private int songId;
    /**
     * Replaced by a fresh five-zero array after each equip, unequip or cancel in the equipment
     * screen.
     */
    private int[] pendingCard;
    private int menuState;
    /**
     * First visible row of currentList in the equipment screen; the selected entry is scrollTop +
     * cursorY.
     */
    public int scrollTop;
    /**
     * First visible row of the skill list; the selected skill is scrollFirst + selectedRow.
     */
    private int scrollFirst;
    /**
     * Number of skill rows visible at once.
     */
    private int cursorRow;

    /**
     * Called once per frame: draws the map view, then either advances the slide animation or draws
     * the resting menu and handles its keys.
     */
    private void updateMainMenu() {
        audioMgr.render(screenGraphics);
        // While barVisible is set, the menu panels slide in (closing == true) or out
        if (this.barVisible) {
            int i1;
            // With closing set, phase 0 puts the stack at centerX fully collapsed, phase 1 moves
            // it up 16 pixels per call until it reaches menuY0, and phase 2 spreads the frames one
            // barW step per call before ending the animation.
            if (this.closing) {
                switch (animStep2) {
                    case 0:
                        this.menuScroll = this.centerX;
                        this.barW = 0;
                        ++animStep2;
                        break;
                    case 1:
                        // Overshoot is clamped so the stack stops exactly at menuY0; with centerX
                        // 100 and menuY0 59 the steps are 84, 68, then 52, which is clamped to 59.
                        this.menuScroll -= 16;
                        if (this.menuScroll <= this.menuY0) {
                            this.menuScroll = this.menuY0;
                            ++animStep2;
                        }
                        break;
                    case 2:
                        ++this.barW;
                        if (this.barW >= this.animSteps) {
                            this.barVisible = false;
                            animStep2 = 0;
                        }
                }
            } else {
                // Otherwise the frames first collapse onto menuY0 over animSteps calls; then the
                // sound flag is cleared, the button image released and nextState set to 10. That
                // final call returns before anything is drawn.
                switch (animStep2) {
                    case 0:
                        this.menuScroll = this.menuY0;
                        this.barW = this.animSteps;
                        ++animStep2;
                        break;
                    case 1:
                        --this.barW;
                        if (this.barW <= 0) {
                            ++animStep2;
                            this.barW = 0;
                        }
                        break;
                    case 2:
                        this.menuScroll = this.centerX;
                        this.barVisible = false;
                        soundOn = false;
                        nextState = 10;
                        buttonImage = null;
                        animStep2 = 0;
                        return;
                }
            }
            // Each frame's offset from menuScroll is scaled by barW / animSteps, multiplying
            // before dividing to keep integer precision: with cellHeight 40, itemGap 1 and barW 1
            // of 3, frame 2 lands 81 * 1 / 3 = 27 below menuScroll. Drawing from the last index
            // down leaves frame 0 on top, and nothing is highlighted while animating.
            for (i1 = this.slotOrder.length - 1; i1 >= 0; --i1) {
                this.drawMenuFrame(i1, this.menuY, this.menuScroll + (i1 * this.cellHeight + (i1 - 1) * this.itemGap) * this.barW / this.animSteps, false);
            }
            // Returning here skips key handling and clearKeys for every frame of the animation.
            return;
        }
        int i2;
        // Resting layout, equal to the animated one at barW == animSteps; the frame at lastPos is
        // drawn highlighted.
        for (i2 = this.slotOrder.length - 1; i2 >= 0; --i2) {
            this.drawMenuFrame(i2, this.menuY, this.menuY0 + (i2 * this.cellHeight + (i2 - 1) * this.itemGap), this.lastPos == i2);
        }
        if (this.barVisible) {
            return;
        } else if (isKeyReleased(1028)) {
            this.lastPos = --this.lastPos < 0 ? 2 : this.lastPos;
        } else if (isKeyReleased(16640)) {
            this.lastPos = ++this.lastPos > 2 ? 0 : this.lastPos;
        } else if (isKeyPressed(135200)) {
            // Each entry sets nextState and prepares the fields its screen reads. Entry 0 resets
            // the slot row and takes the hero's sprite. Entry 1 resets the paging and scroll
            // fields shared with the list screens. Entry 2 switches currentList to defaultList and
            // loads the face and UI images.
            switch (this.lastPos) {
                case 0:
                    this.selectedRow = 0;
                    nextState = 17;
                    this.backgroundSprite = hero.textBox;
                    break;
                case 1:
                    nextState = 18;
                    this.listOffset = 0;
                    this.menuPage = 0;
                    this.tabIndex = 0;
                    this.selectedRow = 0;
                    this.itemList.slotA = 0;
                    this.scrollFirst = 0;
                    this.menuPage = 0;
                    // The first skill description of entry 0 is prepared only when that entry has
                    // a non-empty skill list; draw receives panelWidth - 35, which is 141 while
                    // panelWidth keeps its initial 176.
                    if (((MapEvent) this.itemList.get(0)).skillList != null && ((MapEvent) this.itemList.get(0)).skillList.size() != 0) {
                        textBox.setText(messageWindow.getDescription(((int[]) ((MapEvent) this.itemList.get(0)).skillList.get(0))[0]));
                        textBox.draw(font, 1, panelWidth - 35, 50);
                    }
                    break;
                case 2:
                    nextState = 19;
                    this.currentList = defaultList;
                    faceImage = Animation.loadImage("/face/face_mini");
                    this.uiImage2 = Animation.loadImage("/UI/ui_4");
                    this.scrollTop = 0;
                    this.selectedRow = 0;
                    this.currentList.slotA = 0;
            }
            markActionTime();
        } else if (isKeyPressed(262144)) {
            // Leaving the menu: closing false selects the collapsing animation on the following
            // calls, and the images held for the menu screens are dropped.
            this.closing = false;
            this.barVisible = true;
            this.lastPos = 0;
            this.iconSheet = null;
            faceImage2 = null;
            faceImage = null;
            Renderer.borderImage = null;
        }
        // Reached only on resting frames, after any key has been handled.
        clearKeys(0);
    }

    /**
     * Per-frame input for the equipment screen, a state machine on animStep; every handled key
     * calls markActionTime first, and most also set dirty3.
     */
    private void resetInput() {
        // animStep 0: hero and slot selection, 1: item list, 2: confirmation
        if (this.animStep == 0) {
            if (isKeyPressed(1028)) {
                markActionTime();
                this.dirty3 = true;
                // Each entry has three slots, so selectedRow wraps within 0..2 in both directions.
                --this.selectedRow;
                if (this.selectedRow < 0) {
                    this.selectedRow = 2;
                }
            } else if (isKeyPressed(16640)) {
                markActionTime();
                this.dirty3 = true;
                ++this.selectedRow;
                if (this.selectedRow > 2) {
                    this.selectedRow = 0;
                }
            } else if (isKeyPressed(2064)) {
                markActionTime();
                this.dirty3 = true;
                // The old sprite's table is reset before a new sprite replaces it; this is skipped
                // when tabIndex is already 0.
                if (this.tabIndex != 0) {
                    this.backgroundSprite.getTable().reset();
                }
                // Stepping before the first visible entry scrolls the window back one; stepping
                // before entry 0 wraps to the end. With 5 entries this gives tabIndex 2 and
                // listOffset 2, entry 4; with 2 entries it gives tabIndex 1 and listOffset 0,
                // entry 1.
                --this.tabIndex;
                if (this.tabIndex < 0) {
                    this.tabIndex = 0;
                    --this.listOffset;
                    if (this.listOffset < 0) {
                        this.tabIndex = 2 < this.itemList.size() - 1 ? 2 : this.itemList.size() - 1;
                        this.listOffset = this.itemList.size() - 3 >= 0 ? this.itemList.size() - 3 : 0;
                    }
                }
                // A new sprite is built for the entry now under the cursor, from a path made with
                // getText of its unitId, and the slot cursor returns to the first slot.
                this.backgroundSprite = new Animation(new GameWorld("/hero/" + getText(((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).unitId, 2) + ".j10"));
                this.selectedRow = 0;
            } else if (isKeyPressed(8256)) {
                markActionTime();
                this.dirty3 = true;
                // Stepping past the third visible entry or past the list end scrolls the window
                // forward, and stepping past the last window wraps to entry 0. With 2 entries,
                // tabIndex 1 becomes 2, is pulled back to 1, and listOffset 1 exceeds 2 - 3 = -1,
                // so both reset to 0.
                ++this.tabIndex;
                if (this.tabIndex > 2 || this.tabIndex > this.itemList.size() - 1) {
                    this.tabIndex = 2 < this.itemList.size() - 1 ? 2 : this.itemList.size() - 1;
                    ++this.listOffset;
                    if (this.listOffset > this.itemList.size() - 3) {
                        this.tabIndex = 0;
                        this.listOffset = 0;
                    }
                }
                if (this.tabIndex != 1 && this.itemList.size() != 1) {
                    this.backgroundSprite.getTable().reset();
                }
                this.backgroundSprite = new Animation(new GameWorld("/hero/" + getText(((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).unitId, 2) + ".j10"));
                this.selectedRow = 0;
            } else if (isKeyPressed(135200)) {
                markActionTime();
                this.dirty3 = true;
                ++this.animStep;
                // The inner list is rebuilt for the chosen entry and slot through filterItems, and
                // the cursor starts on its first row.
                this.currentList = this.filterItems(this.selectedRow, (MapEvent) this.itemList.get(this.tabIndex + this.listOffset));
                this.currentList.slotA = 0;
                this.cursorY = 0;
                if (((MapEvent) this.itemList.get(this.tabIndex + this.listOffset)).buffTargets[this.selectedRow] >= 0) {
                    // Slot already holds an item: offer an "unequip" entry at the top
                    this.currentList.insert(0, new int[]{-100, 0});
                    // When other items follow the inserted entry, the cursor starts on the first
                    // of them rather than on the unequip entry.
                    if (this.currentList.size() > 1) {
                        this.currentList.slotA = 1;
                        this.cursorY = 1;
                    }
                }
                this.scrollTop = 0;
                // The UI image is loaded lazily here and released again when the screen is left.
                if (this.uiImage2 == null) {
                    this.uiImage2 = Animation.loadImage("/UI/ui_4");
                }
                this.detailScroll = 0;
            } else if (isKeyPressed(262144)) {
                markActionTime();
                // Leaving resets the paging fields, drops the sprite and UI image, and requests
                // nextState 15.
                markSeen(this.animStep);
                if (this.tabIndex != 0) {
                    this.backgroundSprite.getTable().reset();
                }
                this.selectedIndex = 0;
                nextState = 15;
                this.selectedRow = 0;
                this.menuPage = 0;
                this.listOffset = 0;
                this.tabIndex = 0;
                this.backgroundSprite = null;
                this.uiImage2 = null;
            }
        } else if (this.animStep == 1) {
            if (isKeyPressed(1028)) {
                markActionTime();
                this.dirty3 = true;
                // Moving above the first visible row scrolls up one row, and moving above the list
                // top wraps to the last page. With 10 entries and barValue 4, scrollTop becomes 6
                // and cursorY 3, selecting entry 9. With 2 entries both clamps apply, giving
                // scrollTop 0 and cursorY 1.
                --this.cursorY;
                if (this.cursorY < 0) {
                    --this.scrollTop;
                    this.cursorY = 0;
                    if (this.scrollTop < 0) {
                        this.scrollTop = this.currentList.size() - this.barValue;
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                        this.cursorY = this.barValue - 1;
                        if (this.cursorY >= this.currentList.size()) {
                            this.cursorY = this.currentList.size() - 1;
                            if (this.cursorY < 0) {
                                this.cursorY = 0;
                            }
                        }
                    }
                }
            } else if (isKeyPressed(16640)) {
                markActionTime();
                this.dirty3 = true;
                // Moving below the last visible row scrolls down one row, and scrolling past the
                // end wraps to the top. With 10 entries and barValue 4, from scrollTop 6 and
                // cursorY 3, scrollTop becomes 7, and 7 + 4 > 10 resets both to 0.
                ++this.cursorY;
                // This wrap compares cursorY alone with the list size, which covers lists shorter
                // than the visible window.
                if (this.cursorY >= this.currentList.size()) {
                    this.cursorY = 0;
                } else if (this.cursorY >= this.barValue) {
                    ++this.scrollTop;
                    this.cursorY = this.barValue - 1;
                    if (this.cursorY >= this.currentList.size()) {
                        this.cursorY = this.currentList.size() - 1;
                    }
                    if (this.scrollTop + this.barValue > this.currentList.size()) {
                        this.scrollTop = 0;
                        this.cursorY = 0;
                    }
                }
            } else if (isKeyPressed(135200)) {
                markActionTime();
                this.dirty3 = true;
                // On an empty list, confirm does nothing beyond marking the action.
                if (this.currentList.size() == 0) {
                    return;
                }
                // A negative id marks the unequip entry: the slot's current item goes back to
                // stock through addStock, and applyItem receives -selectedRow - 1, so slot 0 is
                // passed as -1 and slot 2 as -3.
                if (((int[]) ((int[]) this.currentList.get(this.scrollTop + this.cursorY)))[0] < 0) {
                    --this.animStep;
                    this.addStock(((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).buffTargets[this.selectedRow], 1, 2);
                    cardDb.applyItem(-this.selectedRow - 1, (MapEvent) this.itemList.get(this.listOffset + this.tabIndex));
                    // The scroll and cursor are pulled back inside the list, whose size may have
                    // changed. With 3 entries and barMax 4, 0 + 4 >= 2, so scrollTop becomes -1
                    // and is clamped to 0. cursorY is then derived from slotA relative to
                    // scrollTop.
                    if (this.scrollTop + this.barMax >= this.currentList.size() - 1) {
                        this.scrollTop = this.currentList.size() - this.barMax;
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                    }
                    if (this.currentList.slotA >= this.currentList.size()) {
                        this.currentList.slotA = this.currentList.size() - 1;
                        if (this.currentList.slotA < 0) {
                            this.currentList.slotA = 0;
                        }
                    }
                    this.cursorY = this.currentList.slotA - this.scrollTop;
                    this.pendingCard = new int[]{0, 0, 0, 0, 0};
                    return;
                }
                // An item is accepted only when its getCost value does not exceed the entry's
                // level; otherwise the list stays open and only pendingCard is renewed.
                if (cardDb.getCost(((int[]) ((int[]) this.currentList.get(this.scrollTop + this.cursorY)))[0]) <= ((MapEvent) this.itemList.get(this.tabIndex + this.listOffset)).level) {
                    --this.animStep;
                    // The old item goes back to stock before the new one is applied and one unit
                    // of it is taken with consumeStock. The list is then filtered again so it
                    // reflects the changed stock.
                    if (((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).buffTargets[this.selectedRow] >= 0) {
                        this.addStock(((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).buffTargets[this.selectedRow], 1, 2);
                    }
                    cardDb.applyItem(((int[]) this.currentList.get(this.cursorY + this.scrollTop))[0], (MapEvent) this.itemList.get(this.listOffset + this.tabIndex));
                    this.consumeStock(((int[]) this.currentList.get(this.cursorY + this.scrollTop))[0], 1, 2);
                    this.currentList = this.filterItems(this.selectedRow, (MapEvent) this.itemList.get(this.tabIndex + this.listOffset));
                    if (this.scrollTop + this.barMax >= this.currentList.size() - 1) {
                        this.scrollTop = this.currentList.size() - this.barMax;
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                    }
                    if (this.currentList.slotA >= this.currentList.size()) {
                        this.currentList.slotA = this.currentList.size() - 1;
                        if (this.currentList.slotA < 0) {
                            this.currentList.slotA = 0;
                        }
                    }
                    this.cursorY = this.currentList.slotA - this.scrollTop;
                }
                this.pendingCard = new int[]{0, 0, 0, 0, 0};
                return;
            }
            // Cancelling sets menuState to 3 but leaves animStep at 1.
            if (isKeyPressed(262144)) {
                markActionTime();
                this.dirty3 = true;
                this.pendingCard = null;
                this.menuState = 3;
                this.pendingCard = new int[]{0, 0, 0, 0, 0};
            }
        } else if (this.animStep == 2) {
            // Confirms the same swap as the list step, but with no level check, and here addStock
            // is always called with the slot's current value.
            if (isKeyPressed(135200)) {
                markActionTime();
                this.dirty3 = true;
                markVisited(2);
                this.addStock(((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).buffTargets[this.selectedRow], 1, 2);
                cardDb.applyItem(((int[]) this.currentList.get(this.cursorY + this.scrollTop))[0], (MapEvent) this.itemList.get(this.listOffset + this.tabIndex));
                this.consumeStock(((int[]) this.currentList.get(this.cursorY + this.scrollTop))[0], 1, 2);
                this.currentList = this.filterItems(this.selectedRow, (MapEvent) this.itemList.get(this.listOffset + this.tabIndex));
                if (this.scrollTop + this.barMax >= this.currentList.size() - 1) {
                    this.scrollTop = this.currentList.size() - this.barMax;
                    if (this.scrollTop < 0) {
                        this.scrollTop = 0;
                    }
                }
                if (this.currentList.slotA >= this.currentList.size()) {
                    this.currentList.slotA = this.currentList.size() - 1;
                    if (this.currentList.slotA < 0) {
                        this.currentList.slotA = 0;
                    }
                }
                this.cursorY = this.currentList.slotA - this.scrollTop;
                this.pendingCard = new int[]{0, 0, 0, 0, 0};
            } else if (isKeyPressed(262144)) {
                markActionTime();
                this.dirty3 = true;
                markSeen(2);
                --this.animStep;
                this.pendingCard = new int[]{0, 0, 0, 0, 0};
            }
        }
    }

    /**
     * Per-frame input for the skill list screen, active only while animStep is 0. Row keys scroll
     * the skills of itemList entry menuPage, and tab keys page through itemList as resetInput
     * does. Every move rebuilds textBox with the selected skill's description and draws it hidden.
     */
    private void updateListCursor() {
        if (this.animStep == 0) {
            if (isKeyPressed(1028)) {
                markActionTime();
                // Moving above the window scrolls up, and moving above the first skill wraps to
                // the last window. With 7 skills and cursorRow 4, scrollFirst becomes 3 and
                // selectedRow 3, selecting skill 6. With 2 skills, scrollFirst clamps to 0 and
                // selectedRow becomes 1.
                --this.selectedRow;
                if (this.selectedRow < 0) {
                    this.selectedRow = 0;
                    --this.scrollFirst;
                    if (this.scrollFirst < 0) {
                        this.scrollFirst = ((MapEvent) this.itemList.get(this.menuPage)).skillList.size() - this.cursorRow;
                        this.selectedRow = this.cursorRow - 1;
                        if (this.scrollFirst < 0) {
                            this.scrollFirst = 0;
                            this.selectedRow = ((MapEvent) this.itemList.get(this.menuPage)).skillList.size() - 1;
                        }
                    }
                }
                // The refresh reads the entry at listOffset + tabIndex, which the tab keys keep
                // equal to menuPage, and is skipped when that entry has no skills. A new TextLine
                // sized to the font height replaces the old one each time.
                if (((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList != null && ((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList.size() > 0) {
                    textBox = new TextLine(font.getHeight());
                    textBox.setText(messageWindow.getDescription(((int[]) ((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList.get(this.scrollFirst + this.selectedRow))[0]));
                    textBox.draw(font, 1, panelWidth - 35, 50);
                    textBox.setVisible(false);
                    return;
                }
            } else if (isKeyPressed(16640)) {
                markActionTime();
                // Moving past the window scrolls down one row, and moving past the last skill
                // wraps to the top.
                ++this.selectedRow;
                if (this.selectedRow >= this.cursorRow) {
                    this.selectedRow = this.cursorRow - 1;
                    ++this.scrollFirst;
                    if (this.scrollFirst + this.cursorRow > ((MapEvent) this.itemList.get(this.menuPage)).skillList.size()) {
                        this.scrollFirst = 0;
                        this.selectedRow = 0;
                    }
                }
                // Catches lists shorter than the window: with 2 skills and cursorRow 4,
                // selectedRow 1 becomes 2 and wraps to 0 here.
                if (this.selectedRow > ((MapEvent) this.itemList.get(this.menuPage)).skillList.size() - 1) {
                    this.selectedRow = 0;
                }
                if (((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList != null && ((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList.size() > 0) {
                    textBox = new TextLine(font.getHeight());
                    textBox.setText(messageWindow.getDescription(((int[]) ((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList.get(this.scrollFirst + this.selectedRow))[0]));
                    textBox.draw(font, 1, panelWidth - 35, 50);
                    textBox.setVisible(false);
                    return;
                }
            } else if (isKeyPressed(2064)) {
                markActionTime();
                --this.tabIndex;
                if (this.tabIndex < 0) {
                    this.tabIndex = 0;
                    --this.listOffset;
                    if (this.listOffset < 0) {
                        this.tabIndex = 2 < this.itemList.size() - 1 ? 2 : this.itemList.size() - 1;
                        this.listOffset = this.itemList.size() - 3 >= 0 ? this.itemList.size() - 3 : 0;
                    }
                }
                // menuPage follows the new entry and the skill cursor restarts at the top, so the
                // description shown is that entry's first skill.
                this.menuPage = this.listOffset + this.tabIndex;
                this.selectedRow = 0;
                this.scrollFirst = 0;
                if (((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList != null && ((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList.size() > 0) {
                    textBox = new TextLine(font.getHeight());
                    textBox.setText(messageWindow.getDescription(((int[]) ((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList.get(this.scrollFirst + this.selectedRow))[0]));
                    textBox.draw(font, 1, panelWidth - 35, 50);
                    textBox.setVisible(false);
                    return;
                }
            } else if (isKeyPressed(8256)) {
                markActionTime();
                ++this.tabIndex;
                if (this.tabIndex > 2 || this.tabIndex > this.itemList.size() - 1) {
                    this.tabIndex = 2 < this.itemList.size() - 1 ? 2 : this.itemList.size() - 1;
                    ++this.listOffset;
                    if (this.listOffset > this.itemList.size() - 3) {
                        this.tabIndex = 0;
                        this.listOffset = 0;
                    }
                    // With fewer than three entries the window never scrolls, so listOffset stays
                    // 0.
                    if (this.itemList.size() < 3) {
                        this.listOffset = 0;
                    }
                }
                this.menuPage = this.listOffset + this.tabIndex;
                this.selectedRow = 0;
                this.scrollFirst = 0;
                if (((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList != null && ((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList.size() > 0) {
                    textBox = new TextLine(font.getHeight());
                    textBox.setText(messageWindow.getDescription(((int[]) ((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).skillList.get(this.scrollFirst + this.selectedRow))[0]));
                    textBox.draw(font, 1, panelWidth - 35, 50);
                    textBox.setVisible(false);
                    return;
                }
            } else if (isKeyPressed(262144)) {
                // Leaving requests nextState 15 and resets the entry cursor; scrollFirst and
                // menuPage keep their values until updateMainMenu's second entry resets them.
                markActionTime();
                markSeen(this.animStep);
                nextState = 15;
                this.selectedRow = 0;
                this.listOffset = 0;
                this.tabIndex = 0;
            }
        }
    }

}
