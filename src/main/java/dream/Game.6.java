/*
 * Runs an item and card menu and a second tabbed list menu on a 320 by 240 canvas, and draws the
 * framed panels and scroll bar they use. handleInput walks a three-stage state machine in
 * animStep: 0 browses currentList, 1 picks one of two actions with cursorY, and 2 picks a target
 * from equippedList or a quantity in dialogStep. updateMenu runs a similar two-stage flow over
 * lists taken from gridLists by gridIndex and tabIndex. Both keep currentList.slotA equal to
 * scrollTop plus selectedRow, with barMax rows on screen, and both end each pass with
 * clearKeys(0). The drawing helpers share screenGraphics and the lazily loaded static uiImage.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Animation;
import unnamed.DreamScriptAct;
import unnamed.GameData;
import unnamed.MapEvent;
import unnamed.ObjectList;
import unnamed.Renderer;
import unnamed.Utils;

public final class Game extends Canvas implements Runnable {
    public static boolean paused;
    public static boolean debugMode;
    public static int[] bufferPixels;
    /**
     * Every drawing helper here paints through this shared Graphics, so it must be set before any
     * of them runs.
     */
    public static Graphics screenGraphics;
    public static Font font = Font.getFont(0, 0, 8);
    public int selectedIndex;
    /**
     * Row of the cursor inside the visible window; the absolute index is kept in currentList.slotA
     * as scrollTop plus this row.
     */
    private int selectedRow;
    /**
     * Choice in stage 1 of handleInput, wrapping between 0 and 1: 0 applies the entry to a target,
     * 1 takes the quantity path that calls addStock with id -1 and kind 3.
     */
    private int cursorY;
    /**
     * Index into equippedList while a target is being picked in stage 2; wraps at both ends.
     */
    private int listIndex;
    /**
     * Tab number from 0 to 2; handleInput reloads the list through selectItem, updateMenu through
     * gridLists.
     */
    private int tabIndex;
    /**
     * Stage of the menu state machine: 0 list, 1 action choice, 2 target or quantity.
     */
    private int animStep;
    public static Image iconImage;
    private Image uiImage2;
    private Image borderImage;
    /**
     * widthIndex and heightIndex are the columns of a glyphRects or buttonRects row that the
     * drawing code reads as width and height.
     */
    public static int widthIndex = 2;
    public static int heightIndex = 3;
    public static int tileSize = 8;
    public static int rowHeight = 12;
    public static int lineHeight = 14;
    public static Image uiImage;
    public static int boxBorder2 = 15;
    /**
     * With these sizes drawListPanel centres the panel at x = (320 - 176) / 2 = 72 and y = (240 -
     * 208) / 2 = 16.
     */
    public static int panelWidth = 176;
    public static int panelHeight = 208;
    public static boolean soundOn;
    public boolean dirty3;
    /**
     * Set together with pendingEvent 6 when item 25 cannot be used at once.
     */
    public boolean exitRequested;
    public static String[][] itemNames;
    /**
     * Source list for buildVisibleList; its entries are MapEvent objects.
     */
    private ObjectList allItems2;
    public ObjectList itemList;
    private ObjectList itemList2;
    /**
     * Tab 0 entries are looked up in equipResult, entries of the other tabs in cardDb.
     */
    public static GameData equipResult;
    public static GameData cardDb;
    public static ObjectList defaultList;
    /**
     * In handleInput each entry is an int[] whose [0] is the id and [1] the count that caps the
     * quantity picker.
     */
    public ObjectList currentList;
    /**
     * Candidate targets for stage 2; null when the chosen action does not apply and the menu has
     * stepped back.
     */
    private ObjectList equippedList;
    public static DreamScriptAct gameState;
    /**
     * Screen number handed to setScreenState; the back key in stage 0 of handleInput sets it to
     * 15.
     */
    public static int nextState = 0;
    private boolean confirmPending;
    private boolean busy2;
    private boolean isLocked;
    private static boolean audioLoaded;
    public Renderer battleContext;
    /**
     * Number of rows visible at once; every scroll calculation keeps slotA within scrollTop to
     * scrollTop + barMax - 1.
     */
    public int barMax;
    private boolean barFull;
    /**
     * Indexed as gridLists[gridIndex][tabIndex] when updateMenu changes tab.
     */
    private static ObjectList[][] gridLists;
    public static int gridIndex;
    /**
     * Stage 2 of handleInput only reads keys while this is 2 or detailOpen is set; confirm and
     * back set it to 3, a refused item sets it back to 2.
     */
    private int colCount;
    /**
     * Needs at least three entries and at least one true value, or the tab-stepping loops in
     * updateMenu have no tab to stop on.
     */
    public boolean[] enabledTabs;
    /**
     * The quantity picker in handleInput is only live while this is 1; both menus write 2 to close
     * it.
     */
    private int dialogState2;
    /**
     * Chosen quantity, kept between 1 and 99 and, in handleInput, no higher than the entry count.
     */
    private int dialogStep;
    public int scrollTop;
    /**
     * charWidth is the id handed to addStock in updateMenu and, with charHeight, is passed to
     * lookupScaled to price dialogStep.
     */
    private int charWidth;
    private int charHeight;
    /**
     * In stage 1 of updateMenu, false means only confirm or back are read; true turns the keys
     * into quantity entry.
     */
    private boolean boldFlag;
    /**
     * When set, stage 2 of handleInput edits dialogStep instead of moving through equippedList.
     */
    private boolean detailOpen;
    /**
     * While true updateMenu reads no input; it is set whenever pendingEvent is posted.
     */
    public boolean boxVisible;
    /**
     * Event number posted for another screen to act on; 4 and 6 are posted here.
     */
    public static int pendingEvent = 0;

    /**
     * Reads one key per call and moves the item menu between its stages; each branch edits the
     * shared cursor fields and then clearKeys(0) drops the keys so one press acts once.
     */
    private void handleInput() {
        if (animStep == 0) {
            if (isKeyPressed(1028)) {
                markActionTime();
                dirty3 = true;
                // Empty-list guard, so wrapping cannot set slotA to size() - 1 = -1.
                if (currentList.size() > 0) {
                    currentList.slotA--;
                    // Wrap from the top to the last entry: with 10 entries and barMax 5, slotA
                    // becomes 9, scrollTop 5 and selectedRow 4.
                    if (currentList.slotA < 0) {
                        currentList.slotA = currentList.size() - 1;
                        scrollTop = (currentList.slotA - barMax) + 1;
                    }
                    // A list shorter than barMax makes the wrap formula negative, so it is clamped
                    // to 0.
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                    // Scrolls up just enough to keep the new slot visible.
                    if (currentList.slotA < scrollTop) {
                        scrollTop = currentList.slotA;
                    }
                    selectedRow = currentList.slotA - scrollTop;
                }
            } else if (isKeyPressed(16640)) {
                markActionTime();
                dirty3 = true;
                if (currentList.size() > 0) {
                    currentList.slotA++;
                    // Wrap from the last entry back to the top of the list.
                    if (currentList.slotA > currentList.size() - 1) {
                        currentList.slotA = 0;
                        scrollTop = 0;
                    }
                    // Scrolls down when the slot leaves the window: barMax 5, scrollTop 0 and
                    // slotA 5 give scrollTop 1 and selectedRow 4.
                    if (currentList.slotA > (scrollTop + barMax) - 1) {
                        scrollTop = (currentList.slotA - barMax) + 1;
                    }
                    selectedRow = currentList.slotA - scrollTop;
                }
            } else if (isKeyPressed(2064)) {
                markActionTime();
                dirty3 = true;
                // Tabs cycle 0..2 backwards; slotA is reset on the old list before selectItem
                // swaps in the new one.
                tabIndex--;
                if (tabIndex < 0) {
                    tabIndex = 2;
                }
                selectedRow = 0;
                currentList.slotA = 0;
                scrollTop = 0;
                selectItem(tabIndex);
            } else if (isKeyPressed(8256)) {
                markActionTime();
                dirty3 = true;
                tabIndex++;
                if (tabIndex > 2) {
                    tabIndex = 0;
                }
                selectedRow = 0;
                currentList.slotA = 0;
                scrollTop = 0;
                selectItem(tabIndex);
            } else if (isKeyPressed(135200)) {
                markActionTime();
                dirty3 = true;
                // Confirm on an empty list leaves the stage unchanged and just drops the key.
                markVisited(animStep);
                if (currentList.size() == 0) {
                    clearKeys(0);
                    return;
                }
                // Enter stage 1 with the first action highlighted.
                cursorY = 0;
                animStep++;
            } else if (isKeyPressed(262144)) {
                markActionTime();
                dirty3 = true;
                markSeen(animStep);
                // Back leaves the menu by setting nextState 15 and resets all cursor state so the
                // next visit starts at the top.
                nextState = 15;
                selectedRow = 0;
                defaultList.slotA = 0;
                tabIndex = 0;
                scrollTop = 0;
                uiImage2 = null;
            }
        } else if (animStep == 1) {
            if (isKeyPressed(1028)) {
                markActionTime();
                cursorY--;
                if (cursorY < 0) {
                    cursorY = 1;
                }
            } else if (isKeyPressed(16640)) {
                cursorY++;
                if (cursorY > 1) {
                    cursorY = 0;
                }
                markActionTime();
            } else if (isKeyPressed(262144)) {
                markSeen(animStep);
                markActionTime();
                animStep--;
                cursorY = 0;
            } else if (isKeyPressed(135200)) {
                markVisited(animStep);
                if (currentList.size() == 0) {
                    clearKeys(0);
                    return;
                }
                animStep++;
                listIndex = 0;
                // Tab 0 offers the whole itemList as targets and reads levels from equipResult.
                if (tabIndex == 0) {
                    equippedList = itemList;
                    if (cursorY == 0) {
                        // Action 0 is refused and the menu returns to stage 1 for level -2 and for
                        // ids 8, 9, 16 to 24 and 31.
                        if (equipResult.getLevel(((int[]) currentList.get(currentList.slotA))[0]) == -2 || (((int[]) currentList.get(currentList.slotA))[0] >= 16 && ((int[]) currentList.get(currentList.slotA))[0] <= 24) || ((int[]) currentList.get(currentList.slotA))[0] == 8 || ((int[]) currentList.get(currentList.slotA))[0] == 9 || ((int[]) currentList.get(currentList.slotA))[0] == 31) {
                            equippedList = null;
                            animStep--;
                        }
                        // Id 25 takes no target: if some itemList entry has level 24 and
                        // isChargeActive(6) is false it posts pendingEvent 6, otherwise it applies
                        // to every entry.
                        if (((int[]) currentList.get(currentList.slotA))[0] == 25) {
                            boolean found = false;
                            for (int i = 0; i < itemList.size(); i++) {
                                if (((MapEvent) itemList.get(i)).level == 24) {
                                    found = true;
                                }
                            }
                            if (found && !isChargeActive(6)) {
                                dirty3 = true;
                                exitRequested = true;
                                pendingEvent = 6;
                                boxVisible = true;
                                animStep--;
                                setScreenState(nextState);
                            } else {
                                GameData gameData = equipResult;
                                ObjectList objectList = itemList;
                                int id = 25;
                                GameData gameData2 = gameData;
                                // applyEffect(25, ...) runs once for each entry, so one use
                                // reaches every member of itemList.
                                for (int i = 0; i < objectList.size(); i++) {
                                    gameData2.applyEffect(25, (MapEvent) objectList.get(i));
                                }
                                // Back to stage 1 and one unit of id 25 is consumed.
                                animStep--;
                                consumeStock(25, 1, 1);
                                // When consuming removed the last row, the selection moves up one
                                // and scrollTop is pulled back: 6 entries left with barMax 5 give
                                // scrollTop 1.
                                if (currentList.size() <= currentList.slotA) {
                                    scrollTop = currentList.size() - barMax;
                                    if (scrollTop < 0) {
                                        scrollTop = 0;
                                    }
                                    currentList.slotA = currentList.slotA == 0 ? 0 : currentList.slotA - 1;
                                }
                                // If the row now under the cursor is no longer id 25, the menu
                                // drops a further stage to the list.
                                if (((int[]) currentList.get(currentList.slotA))[0] != 25) {
                                    if (scrollTop < 0) {
                                        scrollTop = 0;
                                    }
                                    animStep--;
                                }
                            }
                        }
                    } else if (cursorY == 1 && (equipResult.getLevel(((int[]) currentList.get(currentList.slotA))[0]) < 0 || ((int[]) currentList.get(currentList.slotA))[0] == 25 || ((int[]) currentList.get(currentList.slotA))[0] == 26)) {
                        // Action 1 is refused for negative levels and for ids 25 and 26.
                        equippedList = null;
                        animStep--;
                    }
                } else {
                    // Other tabs offer only the itemList entries for which cardDb.matchesPlayer
                    // accepts the selected id.
                    equippedList = new ObjectList();
                    for (int i = 0; i < itemList.size(); i++) {
                        if (cardDb.matchesPlayer(((int[]) currentList.get(currentList.slotA))[0], (MapEvent) itemList.get(i))) {
                            equippedList.add((MapEvent) itemList.get(i));
                        }
                    }
                    if (cursorY != 0 && cursorY == 1 && cardDb.getLevel(((int[]) currentList.get(currentList.slotA))[0]) < 0) {
                        equippedList = null;
                        animStep--;
                    }
                }
            }
        } else if (animStep == 2) {
            // Keys count only while the target list is open (colCount 2) or the quantity picker is
            // live (detailOpen with dialogState2 1); otherwise they are dropped.
            if ((colCount == 2 || detailOpen) && !(detailOpen && dialogState2 != 1)) {
                if (isKeyPressed(1028)) {
                    markActionTime();
                    // Tens step up in the picker: with count 35, dialogStep 7 goes 17, 27, then 37
                    // exceeds 35 and wraps to 1; at exactly 35 it falls to 35 % 10 = 5.
                    if (detailOpen) {
                        if (dialogStep == ((int[]) currentList.get(currentList.slotA))[1]) {
                            dialogStep %= 10;
                        } else {
                            dialogStep += 10;
                            if (dialogStep > ((int[]) currentList.get(currentList.slotA))[1] || dialogStep > 99) {
                                dialogStep = 1;
                            }
                        }
                        // A count such as 30 reached from 30 would give 0, so the quantity never
                        // drops below 1.
                        if (dialogStep == 0) {
                            dialogStep = 1;
                        }
                    } else {
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = equippedList.size() - 1;
                        }
                    }
                } else if (isKeyPressed(16640)) {
                    markActionTime();
                    if (detailOpen) {
                        // Tens step down: 23 goes 13, 3, then wraps to the count capped at 99.
                        if (dialogStep < 10) {
                            dialogStep = ((int[]) currentList.get(currentList.slotA))[1];
                            if (dialogStep > 99) {
                                dialogStep = 99;
                            }
                        } else {
                            dialogStep -= 10;
                        }
                        if (dialogStep == 0) {
                            dialogStep = 1;
                        }
                    } else {
                        listIndex++;
                        if (listIndex >= equippedList.size()) {
                            listIndex = 0;
                        }
                    }
                } else if (isKeyPressed(2064)) {
                    markActionTime();
                    if (detailOpen) {
                        // Minus one below 1 wraps to the smaller of 99 and the count.
                        dialogStep--;
                        if (dialogStep <= 0) {
                            dialogStep = 99;
                            if (dialogStep > ((int[]) currentList.get(currentList.slotA))[1]) {
                                dialogStep = ((int[]) currentList.get(currentList.slotA))[1];
                            }
                        }
                    }
                } else if (isKeyPressed(8256)) {
                    markActionTime();
                    if (detailOpen) {
                        // Plus one past 99 or past the count wraps to 1.
                        dialogStep++;
                        if (dialogStep > 99 || dialogStep > ((int[]) currentList.get(currentList.slotA))[1]) {
                            dialogStep = 1;
                        }
                    }
                } else if (isKeyPressed(262144)) {
                    // Back closes whichever part is open: the picker through dialogState2 2, the
                    // target list through colCount 3.
                    markSeen(animStep);
                    markActionTime();
                    listIndex = 0;
                    if (!detailOpen) {
                        colCount = 3;
                    } else {
                        dialogState2 = 2;
                    }
                } else if (isKeyPressed(135200)) {
                    markActionTime();
                    if (!detailOpen) {
                        colCount = 3;
                    } else {
                        dialogState2 = 2;
                    }
                    // Confirm also closes the open part before acting on the choice.
                    barFull = true;
                    markVisited(animStep);
                    // Action 1 needs a positive level (tab 0 also excludes 25 and 26); addStock
                    // gets dialogStep * level / 10, so level 50 and quantity 3 give 15 and level 7
                    // with quantity 1 gives 0.
                    if (cursorY == 1) {
                        if ((tabIndex != 0 && cardDb.getLevel(((int[]) currentList.get(currentList.slotA))[0]) > 0) || (tabIndex == 0 && equipResult.getLevel(((int[]) currentList.get(currentList.slotA))[0]) > 0 && ((int[]) currentList.get(currentList.slotA))[0] != 25 && ((int[]) currentList.get(currentList.slotA))[0] != 26)) {
                            if (tabIndex == 0) {
                                addStock(-1, (dialogStep * equipResult.getLevel(((int[]) currentList.get(currentList.slotA))[0])) / 10, 3);
                                consumeStock(((int[]) currentList.get(currentList.slotA))[0], dialogStep, 1);
                            } else {
                                addStock(-1, (dialogStep * cardDb.getLevel(((int[]) currentList.get(currentList.slotA))[0])) / 10, 3);
                                consumeStock(((int[]) currentList.get(currentList.slotA))[0], dialogStep, 2);
                            }
                            // Refresh the list, return to stage 0 and keep the cursor inside the
                            // possibly shorter list.
                            selectItem(tabIndex);
                            dialogState2 = 0;
                            animStep = 0;
                            clampScroll();
                            // When the window runs past the end it is pulled up, but never above
                            // 0.
                            if (scrollTop + barMax > currentList.size()) {
                                scrollTop = currentList.size() - barMax;
                                if (scrollTop < 0) {
                                    scrollTop = 0;
                                }
                            }
                            // Returns here so the clampScroll after this branch does not run a
                            // second time.
                            clearKeys(0);
                            return;
                        }
                    } else {
                        // With no targets the list closes and nothing is applied.
                        if (equippedList.size() <= 0) {
                            listIndex = 0;
                            colCount = 3;
                            return;
                        }
                        if (tabIndex == 0) {
                            boolean ready = true;
                            // Item 26 stays ready only if every skill of the target has [1] of at
                            // least 10 or [0] equal to 27.
                            if (((int[]) currentList.get(currentList.slotA))[0] == 26) {
                                for (int i = 0; i < ((MapEvent) equippedList.get(listIndex)).skillList.size(); i++) {
                                    if (((int[]) ((MapEvent) equippedList.get(listIndex)).skillList.get(i))[1] < 10 && ((int[]) ((MapEvent) equippedList.get(listIndex)).skillList.get(i))[0] != 27) {
                                        ready = false;
                                    }
                                }
                            }
                            // Item 26 stays unused when no skill is below level 10
                            if (((int[]) currentList.get(currentList.slotA))[0] == 26 && ready) {
                                colCount = 2;
                                return;
                            }
                            // Apply the item to the picked target, consume one unit and rebuild
                            // the list.
                            equipResult.applyEffect(((int[]) currentList.get(currentList.slotA))[0], (MapEvent) equippedList.get(listIndex));
                            consumeStock(((int[]) currentList.get(currentList.slotA))[0], 1, 1);
                            selectItem(tabIndex);
                            // If the list became shorter than barMax the cursor jumps back to the
                            // first entry.
                            if (scrollTop + barMax > currentList.size()) {
                                scrollTop = currentList.size() - barMax;
                                if (scrollTop < 0) {
                                    currentList.slotA = 0;
                                    scrollTop = 0;
                                }
                            }
                        } else if (cardDb.getCost(((int[]) currentList.get(currentList.slotA))[0]) > ((MapEvent) equippedList.get(listIndex)).level) {
                            // A card whose cost exceeds the target's level is not applied and the
                            // target list stays open.
                            colCount = 2;
                        } else {
                            // skillTarget is computed before applyItem is called; after the card
                            // is consumed, a result in 0..122 is added to kind 2 stock.
                            int skillTarget = ((MapEvent) equippedList.get(listIndex)).getSkillTarget(cardDb.getCategory(((int[]) currentList.get(currentList.slotA))[0]));
                            cardDb.applyItem(((int[]) currentList.get(currentList.slotA))[0], (MapEvent) equippedList.get(listIndex));
                            consumeStock(((int[]) currentList.get(currentList.slotA))[0], 1, 2);
                            if (skillTarget >= 0 && skillTarget <= 122) {
                                addStock(skillTarget, 1, 2);
                            }
                            selectItem(tabIndex);
                        }
                    }
                    // The list may have lost a row, so the cursor is brought back inside it.
                    clampScroll();
                }
            } else {
                // Keys pressed while neither the target list nor the picker is live are discarded.
                clearKeys(0);
                return;
            }
        }
        clearKeys(0);
    }

    // Keeps the cursor row and scroll offset inside the list after it has shrunk.
    private void clampScroll() {
        // Only acts when the cursor points past the end; scrolls back one row first. With 7
        // entries, scrollTop 3 and selectedRow 4: scrollTop becomes 2, 4 + 2 = 6 fits, slotA ends
        // at 6.
        if (selectedRow + scrollTop >= currentList.size() || currentList.slotA >= currentList.size()) {
            scrollTop--;
            if (scrollTop < 0) {
                scrollTop = 0;
            }
            // Lowers the row until it fits; the size check stops the loop for an empty list.
            while (selectedRow + scrollTop >= currentList.size() && currentList.size() > 0) {
                selectedRow--;
            }
            if (currentList.size() == 0) {
                scrollTop = 0;
                selectedRow = 0;
            }
        }
        // Restores slotA = scrollTop + selectedRow for every later key handler.
        currentList.slotA = scrollTop + selectedRow;
    }

    /**
     * Centres the panel on the 320 by 240 screen, insets the list 10 px and leaves room below it
     * for a glyphRects[boxBorder2] row plus 10 px, then draws the frame from drawMenuFrame 17 px
     * above the panel.
     */
    private void drawListPanel(int selected, ObjectList list) {
        int x = (320 - panelWidth) / 2;
        int y = (240 - panelHeight) / 2;
        drawPanel(x, y, panelWidth, panelHeight);
        drawShopPanel(x + 10, y + 10, panelWidth - 20, (panelHeight - 20) - glyphRects[boxBorder2][heightIndex] - 10, selected, list);
        drawMenuFrame(2, (320 - (buttonRects[tileSize][widthIndex] << 1) - buttonRects[0][widthIndex]) / 2, y - 17, true);
    }

    /**
     * Rebuilds itemList2 from scratch with the itemList entries that have both flagE3 and flagD5,
     * in order; reads itemList, so buildVisibleList must run first.
     */
    private void buildSellableList() {
        itemList2 = new ObjectList();
        for (int i = 0; i < itemList.size(); i++) {
            if (((MapEvent) itemList.get(i)).flagE3 && ((MapEvent) itemList.get(i)).flagD5) {
                itemList2.add((MapEvent) itemList.get(i));
            }
        }
    }

    /**
     * Rebuilds itemList from allItems2 keeping only entries with flagD5, dropping whatever the
     * list held before.
     */
    private void buildVisibleList() {
        itemList = new ObjectList();
        for (int i = 0; i < allItems2.size(); i++) {
            if (((MapEvent) allItems2.get(i)).flagD5) {
                itemList.add((MapEvent) allItems2.get(i));
            }
        }
    }

    /**
     * Menu over gridLists: stage 0 browses and changes tab, stage 1 confirms or picks a quantity;
     * nothing is read while boxVisible is set.
     */
    public final void updateMenu() {
        if (boxVisible) {
            return;
        }
        if (animStep == 0) {
            if (isKeyPressed(1028)) {
                markActionTime();
                dirty3 = true;
                currentList.slotA--;
                if (currentList.slotA < 0) {
                    currentList.slotA = currentList.size() - 1;
                    scrollTop = (currentList.slotA - barMax) + 1;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                }
                // Scrolls up to keep the selected slot visible, as in handleInput.
                if (currentList.slotA < scrollTop) {
                    scrollTop = currentList.slotA;
                }
                selectedRow = currentList.slotA - scrollTop;
            } else if (isKeyPressed(16640)) {
                markActionTime();
                dirty3 = true;
                currentList.slotA++;
                if (currentList.slotA > currentList.size() - 1) {
                    currentList.slotA = 0;
                    scrollTop = 0;
                }
                if (currentList.slotA > (scrollTop + barMax) - 1) {
                    scrollTop = (currentList.slotA - barMax) + 1;
                }
                selectedRow = currentList.slotA - scrollTop;
            } else if (isKeyPressed(2064)) {
                markActionTime();
                dirty3 = true;
                int previousTab = tabIndex;
                // Step to the previous enabled tab
                do {
                    tabIndex--;
                    if (tabIndex < 0) {
                        tabIndex = 2;
                    }
                } while (!enabledTabs[tabIndex]);
                // The list is swapped only when the tab really changed, so a single enabled tab
                // leaves the cursor untouched.
                if (previousTab != tabIndex) {
                    selectedRow = 0;
                    currentList.slotA = 0;
                    scrollTop = 0;
                    int tab = tabIndex;
                    int gridRow = gridIndex;
                    // The new list comes from the row chosen by gridIndex and the column of the
                    // new tab.
                    currentList = gridLists[gridRow][tab];
                }
            } else if (isKeyPressed(8256)) {
                markActionTime();
                dirty3 = true;
                int previousTab = tabIndex;
                // Step to the next enabled tab
                do {
                    tabIndex++;
                    if (tabIndex > 2) {
                        tabIndex = 0;
                    }
                } while (!enabledTabs[tabIndex]);
                if (previousTab != tabIndex) {
                    selectedRow = 0;
                    currentList.slotA = 0;
                    scrollTop = 0;
                    int tab = tabIndex;
                    int gridRow = gridIndex;
                    currentList = gridLists[gridRow][tab];
                }
            } else if (isKeyPressed(135200)) {
                markActionTime();
                dirty3 = true;
                // Confirm goes straight to stage 1 without checking the list.
                animStep++;
            } else if (isKeyPressed(262144)) {
                markActionTime();
                dirty3 = true;
                markSeen(animStep);
                // Back hands control on by setting gameState.loadStep to 2 and resets the cursor.
                gameState.loadStep = 2;
                selectedRow = 0;
                currentList.slotA = 0;
                tabIndex = 0;
            }
            clearKeys(0);
        } else if (animStep == 1) {
            // Without boldFlag stage 1 is a plain confirm: back closes it, confirm posts
            // pendingEvent 4 and sets boxVisible, which freezes this method.
            if (!boldFlag) {
                if (isKeyPressed(262144)) {
                    markSeen(animStep);
                    dialogState2 = 2;
                } else if (isKeyPressed(135200)) {
                    boxVisible = true;
                    pendingEvent = 4;
                    setScreenState(nextState);
                    dirty3 = true;
                }
                clearKeys(0);
            } else if (isKeyPressed(1028)) {
                markActionTime();
                dialogStep += 10;
                if (dialogStep > 99) {
                    dialogStep -= 100;
                }
                while (findTerminatorId() < lookupScaled(charWidth, dialogStep, charHeight)) {
                    dialogStep -= 10;
                }
                if (dialogStep == 0) {
                    dialogStep = 1;
                }
            } else if (isKeyPressed(16640)) {
                markActionTime();
                // Tens step down wrapping upward (5 becomes 95), then lowered the same way to a
                // value the limit allows.
                dialogStep -= 10;
                if (dialogStep < 0) {
                    dialogStep += 100;
                }
                while (findTerminatorId() < lookupScaled(charWidth, dialogStep, charHeight)) {
                    dialogStep -= 10;
                }
                if (dialogStep == 0) {
                    dialogStep = 1;
                }
            } else if (isKeyPressed(2064)) {
                // Minus one below 1 wraps to 99 and then steps down one at a time to the largest
                // quantity within the limit.
                dialogStep--;
                if (dialogStep <= 0) {
                    dialogStep = 99;
                    while (findTerminatorId() < lookupScaled(charWidth, dialogStep, charHeight)) {
                        dialogStep--;
                    }
                }
            } else if (isKeyPressed(8256)) {
                dialogStep++;
                // Plus one wraps to 1 past 99 or once the price would exceed findTerminatorId().
                if (dialogStep > 99 || findTerminatorId() < lookupScaled(charWidth, dialogStep, charHeight)) {
                    dialogStep = 1;
                }
            } else if (isKeyPressed(262144)) {
                markSeen(animStep);
                dialogState2 = 2;
            } else if (isKeyPressed(135200)) {
                markVisited(animStep);
                // Confirm calls consumeStock with id -1 and kind 3 for the price, then adds
                // dialogStep of charWidth as kind 1 on tab 0 or kind 2 on other tabs.
                consumeStock(-1, lookupScaled(charWidth, dialogStep, charHeight), 3);
                if (tabIndex == 0) {
                    addStock(charWidth, dialogStep, 1);
                } else {
                    addStock(charWidth, dialogStep, 2);
                }
                dialogState2 = 2;
            }
            clearKeys(0);
        }
        clearKeys(0);
    }

    // Draws the scroll bar track and the thumb covering the rows from first to last.
    public static void drawScrollBar(ObjectList list, Graphics graphics, int x, int y, int width, int height, int first, int last, int visibleRows, int spare, int color) {
        // Two overlapping rectangles, each one pixel shorter on one axis, draw the track with its
        // corner pixels left out.
        graphics.setClip(x, y, width, height);
        graphics.setColor(11224357);
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.fillRect(x + 1, y, width - 2, height);
        // Divides the track into at most height steps, one per list position after the first.
        int steps = list.size() - 1 > height ? height : list.size() - 1;
        // A list that fits in visibleRows gets no thumb. Example: 21 entries, height 100 give
        // steps 20 and unit 5, so first 3 and last 8 put the thumb at y + 15, 25 px tall.
        if (list.size() > visibleRows) {
            int unit = height / steps;
            int thumbY = y + (first * unit);
            int thumbHeight = (last * unit) - (first * unit);
            graphics.setColor(color);
            // At the end of the list the thumb is shifted down by height % steps and a cap is
            // drawn on the last unit, so pixels lost to integer division leave no gap at the
            // bottom.
            if (last == steps) {
                graphics.fillRect(x, (y + height) - unit + 1, width, unit - 2);
                graphics.fillRect(x + 1, (y + height) - unit, width - 2, unit);
                graphics.fillRect(x, thumbY + 1 + (height % steps), width, thumbHeight - 2);
                graphics.fillRect(x + 1, thumbY + (height % steps), width - 2, thumbHeight);
                return;
            }
            graphics.fillRect(x, thumbY + 1, width, thumbHeight - 2);
            graphics.fillRect(x + 1, thumbY, width - 2, thumbHeight);
        }
    }

    /**
     * Maps an id to a code: 18 and 19 are checked before the 1..400 range so they escape its 15;
     * ids accepted by isMenuScreen also return 15 before the switch runs; 0, 401..500 and anything
     * above 999 give -1.
     */
    public static short getCategoryCode(int id) {
        if (id == -1) {
            return 15;
        }
        if (id == 18) {
            return 21;
        }
        if (id == 19) {
            return 22;
        }
        if ((id > 0 && id <= 400) || isMenuScreen(id)) {
            return 15;
        }
        switch (id) {
            case 901:
                return 18;
            case 902:
                return 17;
            case 903:
                return 13;
            case 904:
                return 16;
            case 905:
                return 19;
            case 909:
                return 20;
            default:
                if (id <= 999 && id >= 501) {
                    return 15;
                }
                return -1;
        }
    }

    /**
     * Framed box with one inner fill colour; the corner pieces are drawn after so they sit on top
     * of the fill.
     */
    public final void drawPanel(int x, int y, int width, int height) {
        drawFramedBox(x, y, width, height, new int[]{16157468});
        drawBox(x, y, width, height);
    }

    /**
     * Spans the full 320 px width whatever x is; the title is bracketed and drawn twice one pixel
     * apart to thicken the strokes.
     */
    public final void drawTitledPanel(int x, int y, int width, int height, int[] ints, String text) {
        drawFramedBox(0, y, 320, height, ints);
        if (text != null) {
            Utils.drawGradient(screenGraphics, 16680989, 16774543, 7, y + 6, 306, 306, font.getHeight() + 3, true);
            screenGraphics.setColor(16777215);
            String text2 = "";
            for (int i = 0; i < text.length(); i++) {
                text2 = text2 + text.charAt(i) + "";
            }
            Utils.drawText(screenGraphics, "[ " + text2 + " ]", 15, y + 8, 20);
            Utils.drawText(screenGraphics, "[ " + text2 + " ]", 16, y + 8, 20);
        }
        drawBox(0, y, 320, height);
    }

    private static void drawFramedBox(int x, int y, int width, int height, int[] colors) {
        // Boxes smaller than two corner pieces in either direction are not drawn at all.
        if (width < 2 * glyphRects[0][widthIndex] || height < 2 * glyphRects[0][heightIndex]) {
            return;
        }
        // Layers are inset 3 px for the base fill, 5 px for the outline and 7 + i px for colour i,
        // so width 176 gives a first colour fill 162 px wide.
        fillRectClip(x + 3, y + 3, width - 6, height - 6, 6890006);
        screenGraphics.setColor(16115592);
        screenGraphics.drawRect(x + 5, y + 5, (width - 10) - 1, (height - 10) - 1);
        for (int i = 0; i < colors.length; i++) {
            fillRectClip(x + 7 + i, y + 7 + i, width - (2 * (i + 7)), height - (2 * (i + 7)), colors[i]);
        }
    }

    // Draws the four corner pieces of the frame from the UI sheet.
    private void drawBox(int x, int y, int width, int height) {
        // Loads the sheet once into the static field, preferring battleContext.iconImage;
        // battleContext must be set the first time this runs.
        if (uiImage == null) {
            if (battleContext.iconImage != null) {
                uiImage = battleContext.iconImage;
            } else {
                uiImage = Animation.loadImage("/UI/ui_2");
            }
        }
        // Clip to the box so corner pieces never spill outside it.
        setClipRect(x, y, width, height);
        // glyphRects rows 0 to 3 are placed at the top-left, top-right, bottom-left and
        // bottom-right, offset by their own width and height entries.
        Animation.drawImageRect(screenGraphics, uiImage, x, y, glyphRects[0]);
        Animation.drawImageRect(screenGraphics, uiImage, (x + width) - glyphRects[1][widthIndex], y, glyphRects[1]);
        Animation.drawImageRect(screenGraphics, uiImage, x, (y + height) - glyphRects[2][heightIndex], glyphRects[2]);
        Animation.drawImageRect(screenGraphics, uiImage, (x + width) - glyphRects[3][widthIndex], (y + height) - glyphRects[3][heightIndex], glyphRects[3]);
    }
}
