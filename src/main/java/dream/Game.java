/*
 * Builds the main MIDP canvas of the game and keeps most shared state in static fields. These
 * include the sprite-sheet rectangles for buttons and glyphs, the text and config tables looked up
 * by numeric id, the unit lists, the dialog and script objects, and the single looping MIDI
 * player. loadSaveData opens the "GTSCharge" record store and reads or writes a fixed record
 * layout, then sizes the title box and starts music. loadEntities builds the three menu units and
 * must run before anything reads hero. playMidi replaces the player, and updateMusic then starts
 * or mutes it from the current flags.
 */
package dream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import unnamed.Animation;
import unnamed.Buffer;
import unnamed.ColorImageLoader;
import unnamed.DialogController;
import unnamed.DreamScriptAct;
import unnamed.GameData;
import unnamed.GameWorld;
import unnamed.MapRegion;
import unnamed.MapView;
import unnamed.ObjectList;
import unnamed.Renderer;
import unnamed.ScriptPlayer;
import unnamed.StringUtils;
import unnamed.TextLine;
import unnamed.UnitData;
import unnamed.Utils;

/**
 * Instance fields hold per-screen cursor, list and box state, while the static fields are reached
 * as Game.name and are the same for every caller.
 */
public final class Game extends Canvas implements Runnable {

  private static int battleMessageX;
  private static int opponent;
  private int offsetY;
  private int cursorX;
  public static boolean spriteVisible;
  public static boolean debugMode;
  public static boolean overlayVisible = false;
  public static int[] colorTable;
  public static int[] bufferPixels;
  private boolean running = true;
  private boolean resumeRequested;
  /**
   * Re-entry guard for paint: it is set at the start of a frame and cleared on every exit path,
   * so a call that overlaps a running frame returns at once without drawing.
   */
  private boolean painting = false;
  /**
   * Every drawing helper here paints through this shared Graphics, so it must be set before any
   * of them runs.
   * Every draw call in drawShopPanel goes through this Graphics, so it must be set before the
   * panel is drawn.
   */
  public static Graphics screenGraphics;
  /**
   * Small plain system font; its height sets text row spacing in the popup and sound menu.
   * Font.getFont(0, 0, 8) is the MIDP system face, plain style, small size; its height and
   * string widths size every menu and dialog below.
   * Font.getFont(0, 0, 8) is the small plain system font, whose width and height drawLabel uses
   * for its clip.
   */
  public static Font font = Font.getFont(0, 0, 8);
  /**
   * Set back to 1 after every shop charge result is shown.
   * Current 1-based page of textBox shown by processInput. It is reset to 1 on load and kept
   * between 1 and textBox.getPageCount() by the paging keys.
   */
  private static int textPage = 1;
  public int selectedIndex;
  /**
   * Row of the cursor inside the visible window; the absolute index is kept in currentList.selection
   * as scrollTop plus this row.
   * Row offset used only to place the action menu under the list.
   */
  private int selectedRow;
  /**
   * Choice in stage 1 of handleInput, wrapping between 0 and 1: 0 applies the entry to a target,
   * 1 takes the quantity path that calls addStock with id -1 and kind 3.
   * Row of the action menu: 0 is the use/equip entry and 1 is the sell entry; step 2 reads it to
   * choose between selling and applying the item.
   */
  private int cursorY;
  /**
   * Index into equippedList while a target is being picked in stage 2; wraps at both ends.
   * Highlighted row in the character list drawn during step 2.
   */
  private int listIndex;
  /**
   * Tab number from 0 to 2; handleInput reloads the list through selectItem, updateMenu through
   * gridLists.
   * Tab 0 takes names and levels from equipResult; tabs 1 and 2 take them from cardDb.
   * Which of the three portrait tabs is highlighted in drawItemPanel; the unit it stands for is
   * partyUnits entry listOffset + tabIndex.
   */
  private int tabIndex;
  public int cameraY;
  /**
   * Stage of the menu state machine: 0 list, 1 action choice, 2 target or quantity.
   * Panel stage: 0 is browsing the list, 1 shows the action menu, 2 shows the sell dialog or the
   * character list.
   * Index into both buttonEnabled and buttonDisabled in drawPriceDialog, so it must stay inside
   * both arrays; state 2 of that dialog decrements it.
   */
  private int animStep;
  private Image[] cardIcons;
  private Image startupImg;
  public Image iconSheet;
  public static Image buttonImage;
  public static Image iconImage;
  private Image uiImage2;
  private Image iconImage2;
  private Image borderImage;
  private Image lunaImage;
  private Image csImage;
  /**
   * These two pick the width and height columns of the {x, y, width, height} rows in buttonRects
   * and glyphRects; every size derived from those tables reads through them.
   * Used as column indices into a glyphRects row: widthIndex gives an icon width and heightIndex
   * its height, as the popup layout reads them.
   * widthIndex and heightIndex are the column indices read from rows of glyphRects and
   * buttonRects to get a width or a height.
   * widthIndex and heightIndex are the columns of a glyphRects or buttonRects row that the
   * drawing code reads as width and height.
   * UI 常量
   * Column of a rect row that is read as a width; heightIndex is the column read as a height, so
   * the rows hold at least four values.
   * Column indices into each rect row: glyphRects[n][widthIndex] is read as a width and
   * glyphRects[n][heightIndex] as a height.
   * widthIndex and heightIndex are used as column indexes into the glyphRects and buttonRects
   * tables, while several of the values below (boxBorder2, boxBottom, largeDigitGlyph, rightSoftKeyRow,
   * leftSoftKeyRow) are used as row indexes into those tables rather than as sizes.
   */
  public static int widthIndex = 2;
  /**
   * Column indices for every rect table used here: [row][widthIndex] reads a width and
   * [row][heightIndex] reads a height, together with widthIndex.
   */
  public static int heightIndex = 3;
  /**
   * Each row is a source rectangle {x, y, width, height} on a sprite sheet, addressed by row
   * index; for example, buttonCapRow (8) selects {0, 35, 39, 34}, so reordering rows shifts every
   * layout value derived from them.
   */
  public static short[][] buttonRects = {
      {80, 0, 48, 22},
      {80, 23, 48, 22},
      {80, 46, 48, 22},
      {108, 69, 48, 22},
      {129, 0, 48, 22},
      {129, 23, 48, 22},
      {129, 46, 48, 22},
      {108, 92, 48, 22},
      {0, 35, 39, 34},
      {40, 35, 39, 34},
      {0, 0, 39, 34},
      {40, 0, 40, 34},
      {0, 83, 50, 12},
      {50, 83, 49, 11},
      {0, 70, 50, 12},
      {50, 70, 49, 11},
      {0, 83, 50, 12},
      {50, 83, 49, 11},
      {0, 96, 50, 12},
      {50, 96, 49, 11},
      {0, 118, 45, 11},
      {48, 118, 45, 11},
      {0, 130, 45, 11},
      {48, 130, 45, 11},
      {157, 82, 20, 12},
      {157, 69, 20, 12},
      {70, 115, 45, 12},
      {157, 95, 20, 12},
      {116, 116, 17, 11},
      {0, 109, 18, 12},
      {19, 109, 18, 12},
      {134, 115, 43, 12}
  };
  /**
   * Base row in buttonRects for button caps: buttonCapRow and buttonCapRow + 1 are the normal left and
   * right caps, and buttonCapRow + 2 and buttonCapRow + 3 are the highlighted caps.
   */
  public static int buttonCapRow = 8;
  public static int rowHeight = 12;
  /**
   * Row in buttonRects of the right soft-key button (MenuData.rightSoftKey); leftSoftKeyRow is the
   * left one's.
   */
  public static int rightSoftKeyRow = 14;
  public static int leftSoftKeyRow = 16;
  public static int LINE_HEIGHT = 18;
  public static int PANEL_HEIGHT = 20;
  public static int gap = 22;
  /**
   * attackIconRow, resistIconRow and defenseIconRow are rows in buttonRects, picking the icons for
   * stats 2, 4 and 3 in the item popup.
   * Row in buttonRects for the attack label icon; its width also sets the width of all three
   * bottom stat columns.
   */
  private static int attackIconRow = 25;
  /**
   * Row in buttonRects for the resistance label icon, and the box height of the defense column.
   */
  private static int resistIconRow = 24;
  /**
   * Row in buttonRects for the defense label icon.
   */
  private static int defenseIconRow = 27;
  /**
   * 其他帧索引
   * Row indices into buttonRects for the coin image and the two tab arrows.
   */
  private static int coinSlot = 28;
  /**
   * Rows in buttonRects for the two bobbing arrows on each side of the portrait strip, together
   * with arrowRightSlot.
   * 图集箭头左
   */
  private static int arrowLeftSlot = 29;
  /**
   * 图集箭头右
   */
  private static int arrowRightSlot = 30;
  /**
   * Row in buttonRects for the label beside the remaining-EXP box.
   * Row of buttonRects for the image blitted at the bottom-left corner of the item panel.
   */
  private static int iconFrame = 31;
  public static Image uiImage;
  /**
   * Same {x, y, width, height} layout as buttonRects; row 0 is 14 by 14 and row 15 (boxBorder2) is
   * 34 by 12, the two rows loadSaveData uses to size the title box.
   */
  public static short[][] glyphRects = {
      {0, 0, 14, 14},
      {15, 0, 14, 14},
      {0, 15, 14, 14},
      {15, 15, 14, 14},
      {0, 30, 13, 13},
      {0, 44, 13, 13},
      {14, 30, 13, 13},
      {14, 44, 13, 13},
      {30, 0, 45, 12},
      {30, 39, 45, 12},
      {30, 13, 45, 12},
      {30, 26, 45, 12},
      {30, 52, 45, 12},
      {122, 0, 20, 12},
      {122, 13, 20, 12},
      {0, 84, 34, 12},
      {70, 84, 34, 12},
      {35, 84, 34, 12},
      {105, 84, 34, 12},
      {108, 65, 8, 8},
      {39, 65, 6, 8},
      {45, 65, 7, 8},
      {52, 65, 8, 8},
      {60, 65, 8, 8},
      {68, 65, 8, 8},
      {76, 65, 8, 8},
      {84, 65, 8, 8},
      {92, 65, 8, 8},
      {100, 65, 8, 8},
      {116, 65, 5, 8},
      {109, 74, 7, 10},
      {48, 74, 5, 10},
      {53, 74, 7, 10},
      {60, 74, 7, 10},
      {67, 74, 7, 10},
      {74, 74, 7, 10},
      {81, 74, 7, 10},
      {88, 74, 7, 10},
      {95, 74, 7, 10},
      {102, 74, 7, 10},
      {116, 74, 5, 10},
      {0, 72, 34, 12},
      {0, 72, 34, 12},
      {122, 54, 21, 13},
      {122, 40, 21, 13},
      {0, 58, 21, 13},
      {122, 68, 21, 13},
      {122, 26, 21, 13}
  };
  public static int stateIdle = 0;
  /**
   * Row of glyphRects whose width pads the map name plate and whose doubled height sets the
   * options row height.
   */
  public static int frameBase = 4;
  /**
   * Row in glyphRects whose width is the side of the square portrait frame; portraitFrameRow plus a
   * unit's skill points picks the icon under the portrait.
   */
  public static int portraitFrameRow = 8;
  /**
   * hpLabelRow, mpLabelRow and levelLabelRow serve as row indices into glyphRects: the first two pick
   * the icons for stats 0 and 1, levelLabelRow the cost icon whose height also adds to the popup
   * height.
   * Row in glyphRects for the HP label; the row after it holds the MP label.
   */
  public static int hpLabelRow = 13;
  public static int mpLabelRow = 14;
  public static int boxBorder2 = 15;
  public static int boxBottom = 17;
  /**
   * Row in glyphRects whose height is the bar height and whose width is one digit cell in the
   * bottom counter.
   */
  public static int smallDigitGlyph = 19;
  /**
   * drawDigits uses this as the first glyph index for digits of kind 0; the row's height vertically
   * centres the count digits in each row.
   */
  private static int largeDigitGlyph = 30;
  /**
   * Row in glyphRects for the LV label; its height plus 4 is the vertical step between stat
   * rows.
   */
  public static int levelLabelRow = 41;
  /**
   * Base row for the move-speed icon: speed s uses row speedIconRow + s - 1, so speed 1 uses this
   * row and speed 3 uses the row two further on.
   */
  public static int speedIconRow = 43;
  /**
   * With these sizes drawListPanel centres the panel at x = (320 - 176) / 2 = 72 and y = (240 -
   * 208) / 2 = 16.
   * The slot panel is centred in the 320 by 240 area, so its top-left corner is at ((320 - 176)
   * / 2, (240 - 208) / 2) = (72, 16).
   */
  public static int panelWidth = 176;
  public static int panelHeight = 208;
  public static Animation arrowSprite;
  public static Image cursorMask;
  private static ColorImageLoader buttonRenderer;
  /**
   * Only the length of this array is read here; it sets how many menu frames are laid out and
   * drawn, which is three.
   */
  private static int[] slotOrder = {
      0, 1, 2
  };
  private static Image splashImage;
  public static Image faceImage;
  private static int animStep2;
  private boolean closing;
  public static boolean soundOn;
  public static boolean freeMove;
  /**
   * Number of calls over which spreadStep spreads or collapses the menu stack; spreadStep runs between 0 and
   * this value.
   */
  private int animSteps = 3;
  /**
   * The height of buttonRects row 8, which is 34.
   */
  private int cellHeight = buttonRects[buttonCapRow][heightIndex];
  /**
   * Row 0 width plus two row-8 widths: 48 + 2 * 39 = 126.
   */
  private int itemWidth = buttonRects[0][widthIndex] + (2 * buttonRects[buttonCapRow][widthIndex]);
  private int itemGap = 1;
  /**
   * Centres one 34-pixel cell in 240: (240 - 34) / 2 = 103.
   * Used as the vertical start of the slide, not as an x position; a cellHeight of 40 would give
   * (240 - 40) / 2 = 100.
   */
  private int collapsedY = (240 - cellHeight) / 2;
  /**
   * Centres three cells and two 1-pixel gaps in 240: (240 - 3 * 34 - 2 * 1) / 2 = 68; instance
   * initializers run top to bottom, so cellHeight and itemGap must stay declared above this line.
   * Top of the three frames when stacked with their gaps and centred in 240 pixels; with a
   * cellHeight of 40 and itemGap 1 this is (240 - 120 - 2) / 2 = 59.
   */
  private int menuY0 = (240 - (slotOrder.length * cellHeight) - ((slotOrder.length - 1) * itemGap)) / 2;
  /**
   * Centres itemWidth in 320: (320 - 126) / 2 = 97.
   * Passed as the second argument of drawButton for every frame, so all three frames share
   * it.
   */
  private int menuX = (320 - itemWidth) / 2;
  /**
   * Base position of the stack during the slide animation, moving between collapsedY and menuY0.
   */
  private int menuScroll;
  public boolean resumed;
  /**
   * Set together with pendingEvent 6 when item 25 cannot be used at once.
   */
  public boolean exitRequested;
  /**
   * In the skill screen the tab keys keep this equal to listOffset + tabIndex, and the row keys
   * read the skill list of this entry.
   */
  private int menuPage = 0;
  private static int slotCount = 3;
  /**
   * These arrays are indexed by slot id 0 to slotCount - 1; markSeen and markVisited each set one
   * flag and reset that slot's level to defaultLevel.
   * Flags passed to drawMenuButton for the right and left soft-key buttons; only index 0 of each
   * is read here.
   * 按钮使能标志
   * Each entry is passed as the last argument of drawTile for one button; index 0 serves the
   * slot screen buttons and index 1 the confirmation dialog buttons.
   */
  private static boolean[] buttonEnabled = new boolean[3];
  /**
   * Sized by Game.buttonCount; updateDialog reads only entry 0, to pick how the bottom button
   * tile is drawn.
   */
  private static boolean[] buttonDisabled = new boolean[slotCount];
  private static int defaultLevel = 2;
  /**
   * Per-slot frame countdowns; when one reaches zero in paint, the matching buttonEnabled and
   * buttonDisabled flags are both cleared.
   */
  private static int[] slotLevel = new int[slotCount];
  public static short[][] mapWidths;
  public static short[][] enemyStats;
  private static short[][] mapFlags;
  public static int[][][] mapLayers;
  public static String[][] itemNames;
  public static String[][] labelTable;
  public static String[][] enemyDescriptions;
  private static String[][] configTable;
  /**
   * Searched when a popup opens, to collect the units that cardDb matches to the item.
   * Source list for buildPartyList; its entries are UnitData objects.
   */
  private ObjectList knownUnits;
  private ObjectList effectList;
  public ObjectList activeEntries;
  public static ObjectList actorList;
  /**
   * Animation whose sequence 4 loops under the bottom-right ellipse of the card.
   */
  private Animation backgroundSprite;
  /**
   * List of UnitData units; three of them at a time fill the portrait strip, starting at
   * offsetA.
   */
  public ObjectList partyUnits;
  private ObjectList teamUnits;
  /**
   * Index in partyUnits of the first of the three visible entries; tabIndex (0..2) picks one of
   * them, so the current entry is listOffset + tabIndex.
   * First partyUnits index shown in the three portrait tabs; tab s shows entry s + listOffset.
   */
  private int listOffset;
  private int maxActive = 3;
  /**
   * optionCount must be initialised before flagsArray because instance fields initialise in
   * textual order. With 5, the save writes five flag booleans and each slot row shows
   * optionCount - 2 = 3 preview cells.
   */
  private int optionCount = 5;
  /**
   * Sized from optionCount when the object is built, so it has 5 entries; optionCount must be
   * declared above, or it would still read 0 here.
   * Indexed by slot number in drawSlot, where a false entry can select the empty tile.
   * Saved and loaded as one boolean per entry, so its length fixes how many booleans canSelect
   * reads.
   */
  public boolean[] flagsArray = new boolean[this.optionCount];
  /**
   * Tab 0 entries are looked up in equipResult, entries of the other tabs in cardDb.
   */
  public static GameData equipResult;
  /**
   * Card database that supplies names, durations, costs and stat diffs for the skill and
   * candidate ids.
   */
  public static GameData cardDb;
  public static GameData skillResults;
  public static ObjectList defaultList;
  public static ObjectList allItems;
  /**
   * In handleInput each entry is an int[] whose [0] is the id and [1] the count that caps the
   * quantity picker.
   * Candidates for the popup; each element is an int[] whose entry 0 is a card id.
   */
  public ObjectList currentList;
  /**
   * Rebuilt on every popup open, so units from a previous item never carry over.
   * Candidate targets for stage 2; null when the chosen action does not apply and the menu has
   * stepped back.
   */
  private ObjectList equippedList;
  public UnitData hero;
  public UnitData enemy;
  public static String recordKey = "6";
  public static boolean debugMode2 = true;
  private static int saveCount = 3;
  /**
   * Picks the canSelect branch: true scans records by position and reads only slot headers;
   * false loads one full save through recordIds.
   */
  private static boolean indexedSaves;
  /**
   * Wall-clock base for play time; on load it is backdated by the slot's playTimes entry so
   * elapsed time continues from the saved total.
   */
  private static long startTime;
  /**
   * Milliseconds of play per save slot, shown as hours and minutes in the slot rows and written
   * into each save.
   */
  private static long[] playTimes = new long[3];
  /**
   * saveData, saveExists and recordIds take their length from saveCount, while playTimes is fixed
   * at 3, the same as saveCount's current value.
   * Per-slot arrays are indexed by the slot id byte stored inside each record, not by the
   * record's position in the store.
   * Per-slot preview of up to five unit ids; a 0 marks an empty cell and is not drawn.
   */
  private static int[][] saveData = new int[saveCount][5];
  private static boolean[] saveExists = new boolean[saveCount];
  /**
   * Filled only by the indexed scan, so an indexed pass must run before a full load can find its
   * record.
   * Record id in "dream2" for each slot, valid only where saveExists is true for that slot.
   */
  private static int[] recordIds = new int[saveCount];
  public String mapPath = "/map/0003.j11";
  public String spritePath = "/spa/0003.spa";
  /**
   * Hero position restored when the first loader finishes, used only when both this and
   * lastMouseY are not -1, together with savedFreeMove.
   * initTitle resets this and lastMouseY to -1.
   */
  private int lastMenu = -1;
  private int lastMouseY = -1;
  /**
   * Encounter-size thresholds compared with a random roll in the battle loader: soloOneEnemyRate and
   * soloTwoEnemyRate for a party of one, duoTwoEnemyRate and duoThreeEnemyRate for two, trioThreeEnemyRate and
   * trioFourEnemyRate for three or more.
   */
  private int soloOneEnemyRate;
  private int fadeStep;
  private int duoTwoEnemyRate;
  private int duoThreeEnemyRate;
  private int comboCount;
  private int comboTimer;
  private int trioThreeEnemyRate;
  private int trioFourEnemyRate;
  private static boolean bossAlert;
  public static MapView mapView;
  public static String currentLevelName;
  public static TextLine textBox;
  private static TextLine dialogBox;
  public static TextLine currentDialog;
  public static String dialogPath = "/gut/01.dlg";
  private static boolean levelComplete;
  private static boolean busy;
  public static ScriptPlayer scriptPlayer;
  public static DreamScriptAct scriptAct;
  public static DialogController dialogController;
  public static StringUtils animRunner;
  /**
   * Chooses which screen paint draws and updates each frame; every move between screens is made
   * by assigning this field.
   * Screen id: run skips shop result handling for 37 to 41, and game over, sound and help all
   * return to 2.
   * Screen selector written by the update methods: updateScene and the options menu set 10,
   * setPendingOps sets 12, rewindStage sets 2, and updateScene sets 0 when it ends a stage.
   * Requested screen id; the methods here write 10, 15, 17, 18 or 19 to leave their screen.
   * Screen number handed to setScreenState; the back key in stage 0 of handleInput sets it to
   * 15.
   * Screen state applied by switchTab; when it is 16, closing the text box leaves soundOn true,
   * and it is set to 2 before initTitle on the decline paths.
   * With prevState and prevPrevState this forms a three-deep screen history: setScreenState
   * pushes and resetGame pops.
   * Next screen state, set to 33 or 34 by updateTransition and passed to setScreenState when a
   * level completes while busy.
   */
  public static int nextState = 0;
  public static int cameraY2 = 14;
  private static int prevState;
  private static int prevPrevState;
  private byte fontMode;
  private byte boxMode;
  /**
   * Frame counter for the staged loaders in states 1, 12 and 33. It is raised once per frame,
   * and a loader jumps it to just below its next step value, which leaves an idle frame between
   * steps.
   * Step counter for updateStage and rewindStage, which also reset it to 0 when their last step
   * runs.
   */
  private byte stageStep;
  /**
   * 颜色常量
   */
  private static int hpGradientStart = 32356;
  /**
   * Gradient end colours: the HP bar uses hpGradientStart to hpGradientEnd and the MP bar uses mpGradientStart
   * to mpGradientEnd.
   */
  private static int hpGradientEnd = 10354438;
  private static int mpGradientStart = 16731648;
  private static int mpGradientEnd = 16774656;
  private short[][] frameTable;
  private int itemIconRow;
  /**
   * In drawShopPanel these fields act only as row indices into frameRects: they pick a list icon
   * by card category and type, and slotIconRow also gives the icon height behind itemSize.
   */
  private int slotIconRow;
  /**
   * Used only as row indices into frameRects, for skill-slot icons and the popup overlay,
   * together with slotIconRow.
   */
  private int armourIconRow;
  private int accessoryIconRow;
  private int weaponType1IconRow;
  private int weaponType5IconRow;
  private int weaponType3IconRow;
  private int weaponType4IconRow;
  private int weaponType2IconRow;
  private int lockedIconRow;
  private boolean confirmPending;
  private boolean busy2;
  private static boolean isLocked;
  private String currentMusic;
  private String pendingScript;
  private Player music;
  private static boolean resumePromptShown;
  /**
   * Marks a pending charge request; run handles it once the sender is ready, then clears it
   * so the result is shown only once.
   */
  private boolean chargeRequested;
  /**
   * Runnable that receives messageText and phoneNumber; processInput resets its finished flag
   * and starts it on a fresh Thread for each confirmed purchase.
   */
  private SmsSender smsSender;
  /**
   * 游戏状态
   * Frame counter used for blinking: the tab arrows move on ticks where animTick % 4 >= 2, and
   * the marker next to a character shows when animTick % 12 > 5.
   * Arrow sprites shift one pixel when animTick % 4 >= 2, so they bob every two ticks.
   */
  private int animTick;
  private long lastActionTime;
  private int detailScroll;
  private int endFrame;
  private int panelY;
  private int[] buttonRects2;
  public boolean moving;
  public int moveDir;
  /**
   * Tick counter that drives the arrow bob, the marker blink and the sprite frame.
   */
  private boolean animating;
  private int animFrame2;
  private Image comLogo;
  private Image frameB;
  private Image faceSprites;
  private Image frameD;
  /**
   * Frames elapsed on the title screen; it times the fade, the growing bar and the reveal of
   * menu entries.
   */
  private int introTick;
  private int introPhase;
  /**
   * One row per title menu entry: values 0 and 1 offset the entry's frame, the whole row is
   * passed to drawFrame, and value 3 scales the highlight position.
   */
  private short[][] faceOffsets;
  /**
   * Offscreen snapshot of the faded logo, taken when the title leaves phase 0 so later frames
   * draw one image instead of fading again.
   */
  private Image frozenFrame;
  private Graphics frameGraphics;
  public int introFrame;
  private String headerText;
  /**
   * 1 shows the help list, 2 shows details of the selected entry.
   */
  private int helpPage = 1;
  private Image buttonImage2;
  public static boolean spritesLoaded;
  public static int spriteCount;
  public boolean hudVisible;
  public boolean awaitingAnim;
  /**
   * Set by pauseGame; while true the confirm key saves into the selected slot, and while false
   * it takes the load path.
   */
  private boolean saveMenuOpen;
  private boolean loadMenuOpen;
  /**
   * When set, tabs that are not enabled lose their icon, rows show lookupScaled values instead
   * of counts, and step 1 opens the price dialog instead of the menu.
   */
  public boolean shopOpen;
  /**
   * updateStage sets this to 1 when a load finishes; options row 7 sets 6, which keeps
   * levelComplete false when the menu closes.
   */
  public int battleResult;
  private Image portrait;
  public static Renderer battleContext;
  private boolean hardMode;
  /**
   * Optional fixed battle setup: pendingOps lists party ids to take from knownUnits and
   * pendingArgs lists enemy ids. When either is null, the battle loader builds that side itself.
   */
  private int[] pendingOps;
  private int[] pendingArgs;
  private boolean needRedraw;
  private ObjectList barList;
  private boolean hasLeader;
  private int barX;
  private int barY;
  private int spreadStep;
  /**
   * True while the menu stack is animating; keys are ignored and clearKeys is skipped until the
   * last animation phase clears it.
   */
  private boolean barVisible;
  /**
   * Number of rows visible at once in the equipment item list; navigation keeps cursorY below
   * it. drawHeroCard draws three rows.
   */
  private int visibleItemRows = 3;
  public int tapCount;
  /**
   * When set, leaving step 2 through colCount case 3 drops animStep straight to 0 instead of one
   * step back.
   */
  private boolean barFull;
  /**
   * Indexed as gridLists[gridIndex][tabIndex] when updateMenu changes tab.
   * Indexed as [row][col] with three columns per row, filled once by loadShopResults.
   */
  private static ObjectList[][] gridLists;
  public static int gridIndex;
  /**
   * Step counter shared by every tweenRect call, reset to 0 when a tween completes.
   */
  private static int tweenStep;
  private static int gridY;
  private static int gridW;
  private static int gridH;
  private static int gridCols2;
  private boolean bonusPending;
  /**
   * Steps of free movement left before lingering status effects on party members advance one
   * turn; it is reset to 12 each time they do.
   */
  private int actionCount;
  /**
   * Frame countdown lowered once per map frame and held still during a mini-game; waitingEffect
   * clears only after it goes negative and the popup (animRunner.updateTextBox steps and draws it
   * over the map) has closed.
   */
  public int effectDelay;
  /**
   * Vertical offset of the status effect drawn above the hero. It rises by 2 per frame up to 20,
   * and its reset value of -6 makes the first two frames after a reset flash the screen.
   */
  private int effectOffsetY;
  private boolean cellSelected;
  /**
   * letterboxHeight is the full letterbox bar height, letterboxFrames the slide length in frames,
   * letterboxTick the slide frame counter, and letterboxPhase the bar phase (0 in, 1 hold, 2 out).
   */
  private int letterboxHeight;
  private int score;
  private int letterboxFrames;
  private int letterboxTick;
  private int letterboxPhase;
  private int[] hitX;
  private int[] colWidths;
  /**
   * Popup stage: 0 and 1 only advance, 2 draws the list, 3 closes it and resets animStep and
   * cursorY.
   */
  private int menuState;
  /**
   * Stage 2 of handleInput only reads keys while this is 2 or detailOpen is set; confirm and
   * back set it to 3, a refused item sets it back to 2.
   * Counts calls while animStep is 2: the first two calls only advance it, the third and later
   * calls draw the character list, and the value 3 closes the step.
   */
  private int colCount;
  /**
   * Needs at least three entries and at least one true value, or the tab-stepping loops in
   * updateMenu have no tab to stop on.
   * One flag per tab, read only in shop mode.
   */
  public boolean[] enabledTabs;
  /**
   * The quantity picker in handleInput is only live while this is 1; both menus write 2 to close
   * it.
   * Step of drawPriceDialog: 0 arms the dialog, 1 draws it, 2 closes it. This method never sets
   * it to 2 itself.
   */
  private int priceDialogStep;
  /**
   * Chosen quantity, kept between 1 and 99 and, in handleInput, no higher than the entry count.
   * Quantity shown in the price dialog and passed as the middle argument of canDrawHpBar; it
   * starts at 1 when the dialog is armed.
   */
  private int dialogStep;
  public int sceneTick;
  /**
   * selectedItemId is the id handed to addStock in updateMenu and, with selectedItemKind, is passed to
   * lookupScaled to price dialogStep.
   * Filled while drawing the selected row: selectedItemId takes element 0 of its entry and selectedItemKind
   * element 2, and selectedItemKind is then passed to lookupScaled for every row.
   * selectedItemId and selectedItemKind are the first and last arguments of canDrawHpBar when the dialog
   * prices an item.
   */
  private int selectedItemId;
  private int selectedItemKind;
  /**
   * In stage 1 of updateMenu, false means only confirm or back are read; true turns the keys
   * into quantity entry.
   */
  private boolean boldFlag;
  /**
   * When set, stage 2 of handleInput edits dialogStep instead of moving through equippedList.
   * True while step 2 shows the sell price dialog, false while it shows the character list.
   */
  private boolean detailOpen;
  /**
   * First visible row of the skill list; the selected skill is scrollFirst + selectedRow.
   * scrollFirst is the varText row drawn first, visibleSkillRows the number of rows shown, and
   * scrollLast is recomputed from both on every drawItemPanel call.
   */
  private int scrollFirst;
  private int scrollLast;
  /**
   * Number of skill rows visible at once.
   */
  private int visibleSkillRows;
  /**
   * Number of slot rows drawn and the wrap limit for up and down selection.
   */
  private int slotRows;
  /**
   * Frames the current map message has been shown; after 100 the message closes by itself.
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
   * boxWidth and boxHeight size the centred confirmation dialog. The colours below are set for
   * every save slot row before that row is drawn.
   */
  public static int boxWidth;
  public static int boxHeight;
  private int rowColor;
  private int dividerColor;
  private int slotColor;
  private int labelOutlineColor;
  private int labelTextColor;
  private int rowShadowColor;
  /**
   * While true updateMenu reads no input; it is set whenever pendingEvent is posted.
   * When false, processInput returns true at once without drawing or reading keys.
   */
  public boolean boxVisible;
  /**
   * Incremented on every stage load; its parity decides whether the level-24 check in
   * updateStage can raise event 6.
   */
  private int stageLoads;
  /**
   * Step of the text box: 0 loads text, 1 waits one call, 2 draws and reads keys, 3 closes and
   * resets to 0.
   */
  private int boxMax;
  /**
   * When set, the text box shows only the back label and confirm does nothing.
   */
  private boolean boxDirty;
  public boolean boxActive;
  private int boxSel;
  private String[] labelList;
  private boolean boxWrap;
  private static String currentScript;
  /**
   * Phase of updateState: 0 init, 1 draw and input loop, 2 unload.
   */
  private static int langIndex;
  private boolean langLoaded;
  /**
   * 320 minus twice glyph row 0's height (14) minus 20 gives 272.
   * Computed at class initialisation. heightIndex already holds 3 here because static
   * initialisers run top to bottom, so this is 320 minus twice the height column of glyph row 0,
   * minus 20.
   */
  public static int contentWidth = 320 - (2 * glyphRects[0][heightIndex]) - 20;
  /**
   * Text page scrolling: listX is the first visible line, listY the number of lines that fit in
   * view, listIndex2 the total line count.
   */
  private int listX;
  private int listY;
  private int listIndex2;
  public boolean listVisible;
  private boolean listDirty;
  public static boolean debugOverlay = false;
  /**
   * Real length of the last frame in ms, at least 80 unless the clock moves oddly.
   */
  private long lastFrameMillis;
  private Buffer mapRenderer;
  private static String appUrl;
  /**
   * Five bytes per row; loadSaveData writes bytes 0, 2 and 3 of each row into record 1 and writes
   * 0 in place of byte 1, so byte 4 is never stored.
   */
  private static byte[][] chargeStages = {
		  {5, 0, 20, 1, 2},
		  {1, -1, 20, 1, 9},
		  {1, -1, 20, 1, 13},
		  {1, -1, 20, 1, 14},
		  {4, 0, 20, 1, 6},
		  {1, -1, 20, 1, 17},
		  {1, -1, 20, 1, 11},
		  {1, -1, 20, 1, 17},
		  {2, -1, 20, 1, 1},
		  {2, -1, 20, 1, 1},
		  {4, -1, 20, 1, 4},
		  {1, -1, 20, 2, 17},
		  {1, -1, 20, 2, 17}
  };
  
  /**
   * Two-digit strings for 0 to 19, indexed by the key and by stageInfo[key][4] when the message
   * text is built; an index above 19 throws ArrayIndexOutOfBoundsException.
   */
  private static String[] saveKeys = {
		  "00", "01", "02", "03", "04",
		  "05", "06", "07", "08", "09",
		  "10", "11", "12", "13", "14",
		  "15", "16", "17", "18", "19"
  };

  /**
   * String pairs written to the record store on first run, one record per string; on later runs
   * saveSlots is rebuilt from the stored copies instead of this table.
   */
  private static String[][] keyTable = {
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_1", "SMS_CODE_1"},
		  {"SMS_NUMBER_2", "SMS_CODE_2"}
  };

  /**
   * Event id that processInput handles while boxVisible is set.
   * Event number posted for another screen to act on; 4 and 6 are posted here.
   */
  public static int pendingEvent = 0;
  /**
   * Per-key rows; column 2 equal to 10 selects part set 1 from Buffer.getParts, any other value
   * selects set 2.
   */
  private static byte[][] chargeTable;
  /**
   * Holds record 1: four bytes per chargeStages row.
   */
  private static byte[] recordBuffer;
  private String saveTimestamp;
  private String[][] saveSlots;
  /**
   * Current sweep extent in pixels, growing by 4 per frame until it reaches scrollSpeed, the
   * full cell extent.
   */
  public int scrollX;
  public int scrollSpeed;
  private int gridCols;
  private int gridRows;
  private int cellWidth;
  private int cellHeight2;
  /**
   * Selects the sweep direction in updateSweep (0, 1 or 2); any other value draws nothing but
   * still advances scrollX.
   */
  private int layoutMode;
  /**
   * While true, updateSweep animates, and it is cleared when the sweep completes.
   */
  public boolean exitRequested2;
  private int cursorTick;
  /**
   * 0 makes the sweep fill grow; any other value draws the shrinking remainder instead.
   */
  private int cursorStep;
  private int blinkTick;
  private int blinkRate;
  private int fadeMax;
  private int flashRate;
  private int holdMax;
  private boolean shakeOn;

  /**
   * Record ids in a new RecordStore start at 1 and rise by one per addRecord, and the read branch
   * depends on that order: 1 stage bytes, 2 a five-byte day record, 3 and 4 timestamp strings, 5 a
   * four-byte day, 6 the entry count, then each string pair.
   */
  private void loadSaveData() {
    Font.getDefaultFont().getHeight();
    byte[][] stages = chargeStages;
    String[][] keys = keyTable;
    int width = 240;
    int height = 320;
    String key = "GTSCharge";
    // Both start as the static tables; on later runs saveSlots is replaced by the pairs read back
    // from the store.
    chargeTable = stages;
    saveSlots = keys;
    long now = System.currentTimeMillis();
    // Milliseconds to whole days since the epoch, e.g. 86,400,000 ms gives day 1; the result fits
    // easily in an int.
    int day = (int)(now / 1000L / 60L / 60L / 24L);
    RecordStore store = null;
    byte[] tmp = new byte[5];

    try {
      // Passing true creates the store when absent, so getNumRecords returns 0 on the first run
      // and selects the write branch.
      store = RecordStore.openRecordStore(key, true);
      int records = store.getNumRecords();

      if (records <= 0) {
        // First run: write the charge table, start day, timestamps and key entries
        int baseDay = day - 3000 - 1;
        // 13 rows times 4 gives 52 bytes; row i starts at i << 2, so row 1 {1, -1, 20, 1, 9}
        // becomes bytes 4 to 7 as 1, 0, 20, 1.
        chargeData = new byte[stages.length << 2];

        for (int i = 0; i < stages.length; i++) {
        	chargeData[i << 2] = stages[i][0];
        	chargeData[(i << 2) + 1] = 0;
        	chargeData[(i << 2) + 2] = stages[i][2];
        	chargeData[(i << 2) + 3] = stages[i][3];
        }

        store.addRecord(chargeData, 0, chargeData.length);
        // Record 2: the day value big-endian in bytes 0 to 3, with byte 4 set to 0 as the counter
        // the read branch increments.
        tmp[4] = (byte)0;
        tmp[3] = (byte)baseDay;
        tmp[2] = (byte)(baseDay >> 8);
        tmp[1] = (byte)(baseDay >> 16);
        tmp[0] = (byte)(baseDay >>> 24);
        store.addRecord(tmp, 0, tmp.length);
        // Record 3 is the only timestamp read back on later runs, as saveTimestamp.
        saveTimestamp = String.valueOf(now);
        byte[] tsB = saveTimestamp.getBytes();
        store.addRecord(tsB, 0, tsB.length);
        // A second clock reading goes into record 4 and its day number into record 5; neither is
        // read back in this method.
        now = System.currentTimeMillis();
        String stamp = String.valueOf(now);
        tsB = stamp.getBytes();
        store.addRecord(tsB, 0, tsB.length);
        baseDay = (int)(now / 1000L / 60L / 60L / 24L);
        tmp = new byte[4];
        tmp[3] = (byte)baseDay;
        tmp[2] = (byte)(baseDay >> 8);
        tmp[1] = (byte)(baseDay >> 16);
        tmp[0] = (byte)(baseDay >>> 24);
        store.addRecord(tmp, 0, tmp.length);
        tmp = new byte[2];
        // Record 6 byte 0 holds the pair count (15 here), which the read branch uses to size
        // saveSlots.
        tmp[0] = (byte)saveSlots.length;
        tmp[1] = (byte)0;
        store.addRecord(tmp, 0, tmp.length);

        // Key then value for each pair, which puts pair i at ids 7 + 2i and 8 + 2i; pair 14 lands
        // at 35 and 36.
        for (int i = 0; i < saveSlots.length; i++) {
          byte[] sk = saveSlots[i][0].getBytes();
          store.addRecord(sk, 0, sk.length);
          byte[] sv = saveSlots[i][1].getBytes();
          store.addRecord(sv, 0, sv.length);
        }
      } else {
        // Later runs: bump the launch counter and reload the stored entries
        chargeData = store.getRecord(1);
        byte[] dayRec;

        // Increments byte 4 of record 2 and writes the record back, counting each later launch.
        if ((dayRec = store.getRecord(2))[4] <= 3000) {
          dayRec[4]++;
          store.setRecord(2, dayRec, 0, dayRec.length);
        }

        byte[] tsRec = store.getRecord(3);
        saveTimestamp = new String(tsRec);
        saveTimestamp = saveTimestamp.substring(0, tsRec.length);
        byte[] cntRec = store.getRecord(6);
        // The count comes from record 6 as a signed byte and sets how many pairs are read.
        int slotCount = cntRec[0];
        saveSlots = new String[slotCount][2];

        for (int i = 0; i < saveSlots.length; i++) {
          // 7 + (i << 1) is 7 + 2i, matching the key-then-value order written on first run.
          byte[] kr = store.getRecord(7 + (i << 1));
          String ks = new String(kr);
          ks = ks.substring(0, kr.length);
          saveSlots[i][0] = ks;
          byte[] vr = store.getRecord(7 + (i << 1) + 1);
          String vs = new String(vr);
          vs = vs.substring(0, vr.length);
          saveSlots[i][1] = vs;
        }
      }

      // An exception in either branch is caught just below, leaving saveSlots, saveTimestamp and
      // chargeData with whatever values they had reached.
      store.closeRecordStore();
    } catch (Exception ex) {}

    // Box width is two corner glyphs (2 * 14) plus the title width; a 90-pixel title gives 118.
    boxWidth = 2 * glyphRects[0][widthIndex] + font.stringWidth(dialogTitle);

    // Titles narrower than 2 * 34 + 5 = 73 pixels get a fixed width instead: 28 + 68 + 5 = 101.
    if (font.stringWidth(dialogTitle) < 2 * glyphRects[boxBorder2][widthIndex] + 5) {
      boxWidth = 2 * glyphRects[0][widthIndex] + 2 * glyphRects[boxBorder2][widthIndex] + 5;
    }

    // Two corner heights plus one text line plus the row-15 height: 28 + font height + 12.
    boxHeight = (2 * glyphRects[0][heightIndex]) + font.getHeight() + glyphRects[boxBorder2][heightIndex];
    // playMidi must come first, because updateMusic returns at once when no player exists.
    playMidi(Settings.musicPaths[0]);
    updateMusic();
    textBox = new TextLine(font.getHeight());
  }

  /**
   * Creates units 1001 to 1003, sorts them into the unit lists by their flags, points hero at the
   * first one, then runs canSelect for every save slot.
   */
  private void loadEntities() {
    for (int id = 1001; id <= 1003; id++) {
      UnitData menuUnit = new UnitData();
      menuUnit.initMapUnit(id, 0, 0, 3);
      menuUnit.recalcStats();

      // Only unit 1001 gets a sprite and both flags, so teamUnits and partyUnits each receive just
      // that unit, while knownUnits receives all three in id order.
      if (id == 1001) {
        menuUnit.createUnitSprite(2);
        menuUnit.inTeam = true;
        menuUnit.inParty = true;
      }

      if (menuUnit.inTeam) {
        teamUnits.add(menuUnit);
      }

      if (menuUnit.inParty) {
        partyUnits.add(menuUnit);
      }

      knownUnits.add(menuUnit);
    }

    // Must follow the loop: initScene reads knownUnits index 0, which is unit 1001, the only unit
    // given a sprite here.
    initScene();
    allItems.add(new int[] {
        -1,
        0,
        3
    });

    // Visits slots 0 to saveCount - 1; the IOException catch is inside the loop, so the remaining
    // slots are still processed after a failure.
    for (int id = 0; id < saveCount; id++) {
      try {
        if (false) {
          throw new IOException();
        }

        canSelect(id);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  private void initScene() {
    // backgroundSprite shares the hero's sprite object, and activeEntries starts as a fresh empty
    // list on every call.
    hero = (UnitData)knownUnits.get(0);
    backgroundSprite = hero.sprite;
    activeEntries = new ObjectList();
  }

  /**
   * Wires the objects in dependency order: the StringUtils runner is attached to dialogController,
   * and scriptAct is built with this canvas before being set as scriptPlayer's actions; each call
   * replaces these static instances.
   */
  private void initListeners() {
    dialogController = new DialogController();
    animRunner = new StringUtils(this);
    dialogController.setRunner(animRunner);
    scriptPlayer = new ScriptPlayer(3);
    scriptAct = new DreamScriptAct(this);
    scriptPlayer.setActions(scriptAct);
  }

  /**
   * Ids 1001 to 1003 inclusive name the menu units and map straight onto labelTable rows 0 to 2.
   */
  public static boolean isMenuScreen(int id) {
    return id >= 1001 && id <= 1003;
  }

  private static boolean isStageId(int id) {
    return id >= 0 && id <= 999;
  }

  /**
   * Ids 1001 to 1003 index labelTable directly, so id 1002 with col 0 gives labelTable[1][0]; ids
   * 0 to 999 are searched in labelTable column 1; ids 2000 to 3999 return enemyDescriptions column
   * 2 whatever col is; other ids and unmatched enemy ids return null.
   */
  public static String getText(int id, int col) {
	  
    if (isMenuScreen(id)) {
      return labelTable[id - 1001][col];
    } 
    
    else if (isStageId(id)) {
      int idx = -1;
      int key = id;

      // Linear search on column 1 parsed as an int; the first matching row wins, and a non-numeric
      // cell throws NumberFormatException.
      for (int i = 0; i < labelTable.length; i++) {
        if (Integer.parseInt(labelTable[i][1]) == key) {
          idx = i;
          break;
        }
      }

      return labelTable[idx][col];
    } 
    
    else if (id >= 2000 && id <= 2999) {
      // Returns column 2 regardless of col.
      for (int i = 0; i < enemyDescriptions.length; i++) {
        if (Integer.parseInt(enemyDescriptions[i][1]) == id) {
          return enemyDescriptions[i][2];
        }
      }
    } 
    
    else if (id >= 3000 && id <= 3999) {
      for (int i = 0; i < enemyDescriptions.length; i++) {
        if (Integer.parseInt(enemyDescriptions[i][1]) == id) {
          return enemyDescriptions[i][2];
        }
      }
    }

    return null;
  }

  /**
   * Returns column col of the first row whose column 0 parses to key, or null when no row matches;
   * a non-numeric column 0 throws NumberFormatException.
   */
  public static String findConfig(int key, int col) {
    for (int i = 0; i < configTable.length; i++) {
      if (Integer.parseInt(configTable[i][0]) == key) {
        return configTable[i][col];
      }
    }

    return null;
  }

  /**
   * markVisited sets buttonDisabled and markSeen sets buttonEnabled, and both reset the slot level
   * to defaultLevel (2); id must be 0 to 2 or the array access throws.
   */
  private static void markVisited(int id) {
    buttonDisabled[id] = true;
    slotLevel[id] = defaultLevel;
  }

  private static void markSeen(int id) {
    buttonEnabled[id] = true;
    slotLevel[id] = defaultLevel;
  }

  /**
   * Replaces the current track with a looping MIDI player for path; on success isLocked is true,
   * which updateMusic needs before it will start playback.
   */
  public final void playMidi(String path) {
    try {
      // The old player is stopped and closed first, so at most one player holds audio resources.
      if (music != null) {
        music.stop();
        music.close();
        music = null;
      }

      // pendingScript keeps the previous track's path, which is null on the first call.
      pendingScript = currentMusic;
      currentMusic = path;
      music = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
      // realize then prefetch follows the Player state order, and a loop count of -1 repeats the
      // track indefinitely.
      music.realize();
      music.prefetch();
      music.setLoopCount(-1);
      isLocked = true;
    } catch (Exception ex) {
      // Any failure leaves music null and isLocked false, so updateMusic does nothing until a
      // later playMidi succeeds.
      isLocked = false;
      music = null;
    }
  }

  /**
   * Chooses among three outcomes using musicOn, busy2 and isLocked; only one combination
   * starts playback.
   */
  public final void updateMusic() {
    if (music == null) {
      return;
    }

    // musicOn clear: volume goes to 0 and the player stops.
    if (!musicOn) {
      try {
        ((VolumeControl)music.getControl("VolumeControl")).setLevel(0);
        music.stop();
      } catch (MediaException ex) {
        ex.printStackTrace();
      }
    } else if (!busy2 && isLocked) {
      try {
        music.start();
        ((VolumeControl)music.getControl("VolumeControl")).setLevel(80);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else {
      try {
        ((VolumeControl)music.getControl("VolumeControl")).setLevel(0);
        music.stop();
      } catch (MediaException ex) {
        ex.printStackTrace();
      }
    }
  }


    /*
    * Runs the game one frame per paint call on a 320x240 canvas. Each frame first turns the raw
    * held-key bits in keyState into a pressed-edge mask and an auto-repeat mask and counts down the
    * per-slot button timers. It then dispatches on nextState to the splash, music prompt, title,
    * text pages, map walking, battle, menus, or one of several staged loaders that spread heavy
    * loading over many frames by stepping stageStep. After the dispatch it advances the ScriptPlayer,
    * runs the input handler of any open panel, and releases the Graphics. Most state is static and
    * shared with the unnamed.* classes, and painting keeps paint from re-entering while a frame is in
    * progress.
    */

    /**
     * Text drawn centred on the blocking prompt screen shown while resumePromptShown is set.
     */
    private static final String PROMPT = "\u63095\u952e\u7ee7\u7eed";

    /**
     * Held-key mask from the previous frame; paint compares it with keyState to find the keys that
     * went down this frame.
     * Bit set of held keys, tested by isKeyHeld and by keyReleased; clearKeys zeroes it.
     */
    private static int heldKeys;
    /**
     * Keys newly pressed this frame: bits set in keyState but not in heldKeys, recomputed once at the
     * start of every paint.
     */
    private static int pressedKeys;
    private static int repeatedKeys;
    /**
     * Raw mask of keys currently held; paint derives pressedKeys and repeatedKeys from it and may zero it at
     * the end of the frame when pendingKeys is set.
     * Holds the mask of the most recent press, because keyPressed assigns it rather than OR-ing it
     * in; keyReleased clears a bit here only when that bit is also in heldKeys.
     */
    private static int keyState;
    /**
     * Instance-level set of released keys whose bit was not in heldKeys; clearKeys does not touch
     * it.
     */
    private int pendingKeys;
    /**
     * Number of consecutive frames keyState has been nonzero; it drops to zero as soon as no key is
     * held.
     */
    private int keyHoldFrames;
    private int cursorCharIndex2;
    public static boolean paused = false;
    public static boolean isDemo = false;

    public static int[] palette;
    private Image frames;
    private Image frameImage;
    private Image background;
    private static Image faceImage2;
    private static boolean loadingFlag;
    private boolean savedFreeMove = false;
    private int soloTwoEnemyRate;
    private static boolean specialEncounter;
    private static boolean blocked;
    /**
     * Splash counter; divided by tickDelay it picks which logo image is shown and when the
     * splash ends.
     */
    private byte animFrame;
    private byte animDivisor;
    private boolean musicOn;
    public static boolean loading;
    private boolean idle;
    private boolean ready;
    public boolean silentLoad;
    private boolean standby;
    private boolean inSaveMenu;
    private boolean loadFromSave;

    public int battleType;
    private boolean battleOption;

    private boolean showingMessage;

    private ObjectList partyList;
    private boolean statusEffectActive;

    public boolean waitingEffect;
    public boolean miniGameActive;
    private boolean menuLocked;
    public static boolean debugIndicator = false;
    private Buffer buffer;
    public static int miniGameId = 0;
    public boolean cutsceneActive;

    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;

        // Helpers draw through this static field, so it holds the Graphics only for the length of
        // this call and is set back to null before every return.
        screenGraphics = graphics;
        graphics.setFont(font);

        // repeatedKeys：首次按下时有效，长按超过 8 帧后每帧重复
        if (keyState != 0) {
            if (keyHoldFrames != 0 && keyHoldFrames <= 8) {
                repeatedKeys = 0;
            } else {
                repeatedKeys = keyState;
            }
            keyHoldFrames++;
        } else {
            repeatedKeys = 0;
            keyHoldFrames = 0;
        }
        // Edge detection keeps only bits that were up last frame and are down now. Example: heldKeys
        // = 0b0100 and keyState = 0b0110 give pressedKeys = 0b0010.
        pressedKeys = ~heldKeys & keyState;
        // Store this frame's held keys so the next frame can compute its own edges.
        heldKeys = keyState;
        // Each nonzero slot timer loses one per frame and, on reaching zero, resets both button
        // flags of its slot, so a slot stays marked for exactly as many frames as its starting
        // value.
        for (int i = 0; i < slotCount; i++) {
            if (slotLevel[i] > 0) {
                slotLevel[i]--;
                if (slotLevel[i] == 0) {
                    buttonDisabled[i] = false;
                    buttonEnabled[i] = false;
                }
            }
        }

        // While resumePromptShown is set, this prompt replaces every screen and the state machine does
        // not run. Key mask 135200 dismisses it and sets resumed and exitRequested, so the map
        // screens redraw the map once before their own drawing; the music is then updated.
        if (resumePromptShown) {
            fillRectClip(0, 0, 320, 240, 0);
            screenGraphics.setColor(16777215);
            Utils.drawText(screenGraphics, PROMPT, (320 - font.stringWidth(PROMPT)) / 2,
                    (240 - font.getHeight()) / 2, 20);
            if (isKeyPressed(135200)) {
                resumePromptShown = false;
                resumed = true;
                exitRequested = true;
                updateMusic();
            }
            // This early return must undo the frame setup itself: drop the Graphics, release the
            // guard and clear the keys, or no later paint would draw.
            screenGraphics = null;
            painting = false;
            clearKeys(0);
            return;
        }
        // Each case draws and updates one screen and may change nextState. The new screen's case
        // runs from the next frame, but the second dispatch below already sees the new value.
        switch (nextState) {
            case 0:
                // First splash frame: create the storage Buffer, load settings and load both logo
                // images. A null cardIcons means this has not happened yet.
                if (cardIcons == null) {
                    buffer = new Buffer(MainMidlet.mid);
                    loadSaveData();
                    indexedSaves = true;
                    cardIcons = new Image[2];
                    cardIcons[0] = Animation.loadImage("/logoa");
                    cardIcons[1] = Animation.loadImage("/logob");
                }
                // animFrame rises by two per frame (here and at the end of the case), and
                // animFrame / tickDelay picks the image. With tickDelay 10 the checked values
                // are 1, 3, ... 19, 21: image 0 shows for five frames, image 1 for five, and 21 /
                // 10 = 2 frees the logos and opens the music prompt in state 35.
                if (++animFrame / tickDelay == 2) {
                    cardIcons = null;
                    System.gc();
                    nextState = 35;
                    animFrame = 0;
                    break;
                }
                // Each logo has its own full-screen background colour.
                if (animFrame / tickDelay == 0) {
                    fillRectClip(0, 0, 320, 240, 16682756);
                } else {
                    fillRectClip(0, 0, 320, 240, 16777215);
                }
                screenGraphics.setClip(0, 0, 320, 240);
                // The logo is centred by halving the free space with a shift.
                Animation.drawImageAt(screenGraphics, cardIcons[animFrame / tickDelay],
                        320 - cardIcons[animFrame / tickDelay].getWidth() >> 1,
                        240 - cardIcons[animFrame / tickDelay].getHeight() >> 1);
                animFrame++;
                break;
            case 1:
                // The loading screen is drawn every frame while the steps below run.
                drawTitleScreen();
                // stageStep 逐帧递增，只在特定帧执行加载
                switch (stageStep) {
                    // Step 1 marks loading and loads the map description table, the start map and
                    // the shared UI art. Setting 58 plus the increment at the end of the case
                    // makes the next frames reach 59 and then step 60.
                    case 1:
                        loading = true;
                        updateMusic();
                        actorList = new ObjectList();
                        itemNames = Utils.readStringTable("/script/map_des.txt");
                        mapView = new MapView(this);
                        currentLevelName = "/map/0003.j11";
                        mapView.loadMap(currentLevelName);
                        arrowSprite = new Animation(new GameWorld("/UI/arrow.j10"));
                        cursorMask = Animation.loadImage("/UI/shadow_map");
                        uiImage = Animation.loadImage("/UI/ui_2");
                        iconImage2 = Animation.loadImage("/UI/s_menu");
                        stageStep = 58;
                        break;
                    case 60:
                        // Step 60 loads the data tables and creates the empty lists first, so the
                        // save or new-game branch below finds them in place.
                        cardDb = new GameData("/script/equip_result", 2);
                        equipResult = new GameData("/script/medicien_result", 1);
                        skillResults = new GameData("/script/skill_result", 4);
                        Utils.loadTables("/script/hero_result");
                        mapLayers = Utils.parseFrames("/script/color.txt", 16);
                        configTable = Utils.readStringTable("/script/head_des.txt");
                        mapFlags = Utils.readShortTable("/script/mons.txt");
                        teamUnits = new ObjectList();
                        partyUnits = new ObjectList();
                        knownUnits = new ObjectList();
                        defaultList = new ObjectList();
                        allItems = new ObjectList();
                        currentList = new ObjectList();
                        // Continue path: selectedRow is the zero-based slot chosen in the save
                        // menu, and ScriptPlayer.restore receives it plus one.
                        if (loadFromSave) {
                            try {
                                if (false) {
                                    throw (IOException) null;
                                }
                                canSelect(selectedRow);
                                // The slots that chose this save are closed now.
                                loadMenuOpen = false;
                                initScene();
                                initListeners();
                                scriptPlayer.loadRecord(selectedRow + 1);
                                // Backdating makes now minus startTime equal the total play time
                                // across sessions. Example: 600000 ms saved puts startTime ten
                                // minutes in the past.
                                startTime = System.currentTimeMillis() - playTimes[selectedRow];
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // New game path: fresh state and scripts, with the opening script
                            // game1.spa to be loaded at step 100.
                            loadEntities();
                            initListeners();
                            spritePath = "/spa/game1.spa";
                        }
                        if (isChargeActive(10)) {
                            addStock(21, 1, 2);
                        }
                        // 98 plus the end-of-case increment gives 99, and step 100 runs one frame
                        // later.
                        stageStep = 98;
                        break;
                    case 100:
                        // stageStep ends at 1 after the increment below, so the next staged loader
                        // runs its step 1 on its first frame.
                        stageStep = 0;
                        freeMove = false;
                        nextState = 10;
                        battleResult = 0;
                        scriptPlayer.loadScript(spritePath);
                        // levelComplete lets the ScriptPlayer advance once per frame after the
                        // dispatch, as long as soundOn is false.
                        levelComplete = true;
                        soundOn = false;
                        // A loaded game triggers event 1001 once, then clears loadFromSave.
                        if (loadFromSave) {
                            triggerEvent(1, 1001);
                            loadFromSave = false;
                        }
                        // Map mode selects a single weather effect: 0 none, 1 rain, 2 leaves, 3
                        // blink. Each branch stops the other two, so no effect from the previous
                        // map is left running.
                        switch (getMapMode()) {
                            case 0:
                                mapView.stopBlink();
                                MapView.stopRain();
                                mapView.stopLeaves();
                                break;
                            case 1:
                                MapView.startRain(50);
                                mapView.stopBlink();
                                mapView.stopLeaves();
                                break;
                            case 2:
                                mapView.startLeaves(10, true, 5, 5);
                                MapView.stopRain();
                                mapView.stopBlink();
                                break;
                            case 3:
                                mapView.startBlink(2);
                                MapView.stopRain();
                                mapView.stopLeaves();
                                break;
                            default:
                                break;
                        }
                        // The opening script of a new game is advanced five times at once before
                        // play starts.
                        if (spritePath.equals("/spa/game1.spa")) {
                            scriptPlayer.runEntries();
                            scriptPlayer.runEntries();
                            scriptPlayer.runEntries();
                            scriptPlayer.runEntries();
                            scriptPlayer.runEntries();
                        }
                        loading = false;
                        // Music is not restarted for this one script path.
                        if (!spritePath.equals("/spa/_0002.spa")) {
                            updateMusic();
                        }
                        // A saved hero position and free-move flag are restored only when both
                        // coordinates were recorded.
                        if (lastMenu != -1 && lastMouseY != -1) {
                            hero.posX = lastMenu;
                            hero.posY = lastMouseY;
                            freeMove = savedFreeMove;
                        }
                        break;
                    default:
                        break;
                }
                stageStep++;
                break;
            case 2: {
                // Phase 0 shows the logo: ticks 1 to 10 fade in from white, ticks 11 to 20 grow
                // the bar, then the tick is held at 20 while waiting for a key.
                introTick++;
                resetClip();
                if (introPhase == 0) {
                    Animation.drawImageAt(screenGraphics, comLogo, 0, 0);
                    if (introTick <= 10) {
                        if (introTick <= 8) {
                            Renderer.fadeColor = 16777215;
                            if (introTick % 2 == 0) {
                                // The fade level is set on even ticks only, with steps = 9 -
                                // introTick / 2: tick 2 gives 255 / 8 = 31, tick 4 gives 36, tick
                                // 6 gives 42 and tick 8 gives 51. Ticks 1 and 2 show plain white
                                // instead, and ticks 9 and 10 show only the logo.
                                int steps = 9 - introTick / 2;
                                Renderer.fadeLevel = 255 / (steps <= 0 ? 1 : steps);
                            }
                            if (introTick <= 2) {
                                fillRectClip(0, 0, 320, 240, 16777215);
                                break;
                            }
                            Renderer.drawFade(null, screenGraphics, 0, 0, 320, 240);
                        }
                        break;
                    }
                    // The bar is revealed from the left with width (introTick - 10) * width / 10,
                    // clamped to its full width. For a 100-pixel bar, tick 15 shows 50 pixels and
                    // tick 20 shows all of it.
                    int grownWidth = (introTick - 10) * screenTitle.getWidth() / 10;
                    int barWidth = grownWidth < screenTitle.getWidth() ? grownWidth : screenTitle.getWidth();
                    Animation.drawImageRegion(screenGraphics, screenTitle, 0, 0, barWidth, screenTitle.getHeight(),
                            160 - screenTitle.getWidth() / 2, 220, 0);
                    // Holding introTick at 20 keeps the bar full while waiting for input.
                    if (introTick > 20) {
                        introTick = 20;
                        // The prompt is drawn only when animTick mod 10 is 5 to 9, so it blinks.
                        if (animTick % 10 > 4) {
                            drawOutlinedText("\u8bf7\u63095\u952e\u7ee7\u7eed", 160, 200, 17, 3575733, 16777215);
                        }
                        // Key mask 4128 fades the logo once at a fixed level into frozenFrame and
                        // starts phase 1. comLogo is released because only the snapshot is drawn
                        // from then on.
                        if (introTick >= 20 && isKeyPressed(4128)) {
                            Renderer.fadeLevel = 42;
                            introPhase = 1;
                            frozenFrame = Image.createImage(320, 240);
                            frameGraphics = frozenFrame.getGraphics();
                            frameGraphics.drawImage(comLogo, 0, 0, 20);
                            Renderer.drawFade(null, frameGraphics, 0, 0, 320, 240);
                            comLogo = null;
                        }
                    }
                    break;
                }
                // Phase 1: the title menu over the frozen logo.
                Animation.drawImageAt(screenGraphics, frozenFrame, 0, 0);
                Animation.drawImageAt(screenGraphics, screenTitle, 160 - screenTitle.getWidth() / 2, 220);
                // While the save menu opened by entry 1 is active, updateState runs it until it
                // returns true, or until its back key clears loadMenuOpen, and the title menu is
                // neither drawn nor read.
                if (loadFromSave) {
                    if (updateState() || !loadMenuOpen) {
                        loadFromSave = false;
                    }
                    break;
                }
                // Entries appear one per tick, min(introTick, count) of them. introTick is not
                // reset when phase 1 begins, so up to 21 entries are already shown on its first
                // frame.
                int count = introFaceRects.length;
                int shown = introTick < count ? introTick : count;
                // Once every entry is shown, the highlight under the selected entry grows downward
                // over six ticks with height (introTick - count - 1) * height / 6, clamped. Its y
                // is 30 plus the cursor index times that entry's value 3.
                if (introTick > count) {
                    int grownHeight = (introTick - count - 1) * titleArrow.getHeight() / 6;
                    int barHeight = grownHeight < titleArrow.getHeight() ? grownHeight : titleArrow.getHeight();
                    resetClip();
                    Animation.drawImageRegion(screenGraphics, titleArrow, 0, 0, titleArrow.getWidth(), barHeight, 100,
                            30 + cursorCharIndex2 * introFaceRects[cursorCharIndex2][3], 0);
                }
                for (int i = 0; i < shown; i++) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    Animation.drawImageRect(screenGraphics, titleButton, 100 + introFaceRects[i][0],
                            30 + introFaceRects[i][1], introFaceRects[i]);
                }
                if (introTick > count) {
                    if (isKeyPressed(1028)) {
                        cursorCharIndex2--;
                        if (cursorCharIndex2 < 0) {
                            cursorCharIndex2 = count - 1;
                        }
                        // Cursor moves wrap at both ends and set introTick back to count, so the
                        // highlight grows again from zero height on the next frame.
                        introTick = count;
                        break;
                    }
                    if (isKeyPressed(16640)) {
                        cursorCharIndex2++;
                        if (cursorCharIndex2 > count - 1) {
                            cursorCharIndex2 = 0;
                        }
                        introTick = count;
                        break;
                    }
                    // Key mask 135200 runs the selected entry.
                    if (isKeyPressed(135200)) {
                        switch (cursorCharIndex2) {
                            case 0:
                                // Entry 0 starts a new game: title images are released, the state
                                // 1 loader begins, and play time starts counting now.
                                comLogo = null;
                                screenTitle = null;
                                titleButton = null;
                                titleArrow = null;
                                introTick = 0;
                                cursorCharIndex2 = 0;
                                nextState = 1;
                                indexedSaves = true;
                                startTime = System.currentTimeMillis();
                                comLogo = null;
                                screenTitle = null;
                                frozenFrame = null;
                                frameGraphics = null;
                                cursorCharIndex2 = 0;
                                break;
                            case 1:
                                uiImage = Animation.loadImage("/UI/ui_2");
                                faceImage = Animation.loadImage("/face/face_mini");
                                // Entry 1 opens the save menu. Every slot is read first, with
                                // indexedSaves set around each read; a slot that fails only prints
                                // its stack trace, and the remaining slots are still read.
                                for (int slot = 0; slot < saveCount; slot++) {
                                    indexedSaves = true;
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        canSelect(slot);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                indexedSaves = false;
                                pauseGame();
                                saveMenuOpen = false;
                                loadMenuOpen = true;
                                langIndex = 1;
                                selectedIndex = 0;
                                // loadFromSave sends the following title frames to updateState.
                                loadFromSave = true;
                                inSaveMenu = false;
                                levelComplete = false;
                                break;
                            case 2:
                                nextState = 23;
                                break;
                            case 3:
                                // Entry 3 opens the URL held in an application property; any
                                // exception from the platform request is only printed.
                                appUrl = MainMidlet.mid.getAppProperty("QQGameUrl");
                                try {
                                    MainMidlet.mid.platformRequest(appUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 4:
                            case 5:
                                // Entries 4 and 5 open a scrolling text page that shows section 0
                                // or 1 of word.txt under its own header. Text is laid out 280
                                // pixels wide, and listY is the number of lines that fit in 160
                                // pixels: a 13-pixel font gives 160 / 16 = 10.
                                textBox.clear();
                                if (cursorCharIndex2 == 4) {
                                    nextState = 4;
                                    textBox.loadText("/script/word.txt", 0);
                                    headerText = "\u5e2e\u52a9";
                                } else {
                                    nextState = 5;
                                    textBox.loadText("/script/word.txt", 1);
                                    headerText = "\u5173\u4e8e";
                                }
                                textBox.layout(font, 4, 280, 10000);
                                listX = 0;
                                listY = 160 / (font.getHeight() + 3);
                                listIndex2 = textBox.getLineCount();
                                break;
                            case 6:
                                nextState = 43;
                                borderImage = Animation.loadImage("/tj-j");
                                csImage = Animation.loadImage("/cs-j");
                                lunaImage = Animation.loadImage("/luna-j");
                                break;
                            case 7:
                                // Entry 7 clears running.
                                running = false;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            }
            case 4:
            case 5: {
                // Text page: two framed windows and a header, then the text drawn inside a clip
                // and shifted up by listX lines.
                resetClip();
                drawWindow(screenGraphics, 0, 0, 320, 240, 42683, 42683, 42683);
                drawWindow(screenGraphics, 4, 4, 312, 232, 16777215, 16777215, 16777215);
                resetClip();
                drawRightSoftKey(screenGraphics, 295, 215);
                drawOutlinedText(10 + (300 - font.stringWidth(headerText)) / 2 + 6, 20, headerText, 3452617, 16777215);
                setClipRect(10, 45, 300, 155);
                screenGraphics.setColor(3452617);
                textBox.draw(screenGraphics, 1, 15, 45 - listX * (font.getHeight() + 3));
                // The scrollbar track spans barHeight pixels, and the thumb shows only when there
                // are more lines than fit. Example: with 30 lines, 10 visible, barHeight 207 and
                // listX 5, the thumb sits 5 * 207 / 30 = 34 pixels down and is 10 * 207 / 30 = 69
                // long; on the last page it runs to the end of the track.
                int barTop = -10 + font.getHeight();
                int barHeight = 220 - font.getHeight();
                fillRectClip(310, barTop, 3, barHeight, 42683);
                if (listY < listIndex2) {
                    if (listX + listY >= listIndex2) {
                        fillRectClip(310, barTop + listX * barHeight / listIndex2, 3,
                                barHeight - listX * barHeight / listIndex2, 11071991);
                    } else {
                        fillRectClip(310, barTop + listX * barHeight / listIndex2, 3, listY * barHeight / listIndex2,
                                11071991);
                    }
                }
                // Key 262144 returns to the title menu.
                if (isKeyPressed(262144)) {
                    nextState = 2;
                    break;
                }
                // Scrolling down stops at listX = listIndex2 - listY, and one more step wraps to
                // the top: with 30 lines and 10 visible it goes from 0 to 20, then back to 0.
                // Scrolling up from 0 wraps to that same last value.
                if (isKeyPressed(16640)) {
                    if (listY < listIndex2) {
                        listX++;
                        if (listX + listY > listIndex2) {
                            listX = 0;
                        }
                    }
                    break;
                }
                if (isKeyPressed(1028) && listY < listIndex2) {
                    listX--;
                    if (listX < 0) {
                        listX = listIndex2 - listY;
                    }
                }
                break;
            }
            case 10: {
                // The map and HUD are drawn only when no save menu, shop mode, title save path,
                // mini-game or script mode 2 covers them. The camera follows the hero before
                // rendering, and both bottom corners get a gradient bar, a frame and an icon sized
                // from glyphRects.
                if (!inSaveMenu && !shopOpen && !loadFromSave && !miniGameActive && scriptAct.mode != 2) {
                    mapView.centerCameraOn(hero);
                    mapView.render(screenGraphics);
                    drawMessageBoxes();
                    Utils.drawGradient(screenGraphics, 16764975, 15171872, -1, 225,
                            31 + glyphRects[frameBase][widthIndex] + 5, 16, 16, false);
                    drawFrame(-glyphRects[frameBase][widthIndex], 222,
                            31 + (glyphRects[frameBase][widthIndex] << 1) + 6, 35);
                    Utils.drawGradient(screenGraphics, 16764975, 15171872,
                            289 - glyphRects[frameBase][widthIndex] - 6, 225,
                            31 + glyphRects[frameBase][widthIndex] + 5, 16, 16, false);
                    drawFrame(289 - glyphRects[frameBase][widthIndex] - 6, 222,
                            31 + (glyphRects[frameBase][widthIndex] << 1) + 6, 35);
                    screenGraphics.setClip(0, 0, 320, 240);
                    Animation.drawImageRegion(screenGraphics, iconImage2, 0, 0, 31, 13, 283, 226, 0);
                    Animation.drawImageRegion(screenGraphics, iconImage2, 0, 13, 31, 13, 5, 226, 0);
                }
                // In shop mode the map is redrawn once when resumed and exitRequested are both
                // set, and resumed is then cleared.
                if (shopOpen && resumed && exitRequested) {
                    mapView.render(screenGraphics);
                    resumed = false;
                }
                drawBackground(mapView.repaintPending);
                // Event scripts run one step at a time, and nothing else in this state happens
                // until animRunner is finished. Then each triggered entry either runs its next
                // script step or, after its last step, goes back to step 0, is passed to
                // selectEntry and ends the wait.
                if (awaitingAnim) {
                    if (!animRunner.updateSpeech()) {
                        break;
                    }
                    for (int i = 0; i < activeEntries.size(); i++) {
                        UnitData entry = (UnitData) activeEntries.get(i);
                        if (entry.blinkFlag) {
                            if (entry.stepIndex + 1 >= entry.mapData.length) {
                                entry.stepIndex = 0;
                                selectEntry(i);
                                awaitingAnim = false;
                            } else {
                                entry.stepIndex++;
                                animRunner.setTextLines(entry.mapData[entry.stepIndex]);
                            }
                        }
                    }
                }
                // An open save menu takes over until updateState returns true.
                if (inSaveMenu) {
                    if (!updateState()) {
                        break;
                    }
                    inSaveMenu = false;
                }
                if (shopOpen) {
                    scriptAct.update();
                }
                if (miniGameActive) {
                    processInput(miniGameId);
                }
                // The decrement is undone during a mini-game, so the countdown pauses there.
                effectDelay--;
                if (miniGameActive) {
                    effectDelay++;
                }
                if (waitingEffect && effectDelay < 0 && animRunner.updateTextBox()) {
                    waitingEffect = false;
                }
                // With no status effect, the battle context's effect is dropped. With one, the
                // effect is drawn above the hero's head in screen coordinates, rising with
                // effectOffsetY.
                if (!statusEffectActive) {
                    battleContext.effect = null;
                } else {
                    if (effectOffsetY < 20) {
                        battleContext.drawEffect(screenGraphics, 1, hero.posX - MapView.cameraX,
                                hero.posY - hero.sprite.frameEnd(hero.animFrame) - effectOffsetY - MapView.cameraY, 1, 0);
                        effectOffsetY += 2;
                    }
                    if (effectOffsetY == -4 || effectOffsetY == -2) {
                        Utils.fillTransRect(screenGraphics, 0, 0, 320, 240, 65280, 144);
                    }
                    // When actionCount runs out, every party member with status 2 loses a turn and
                    // keeps the effect active while more than one turn remains; a member on its
                    // last turn gets status 7 instead.
                    if (actionCount <= 0) {
                        actionCount = 12;
                        statusEffectActive = false;
                        effectOffsetY = -6;
                        for (int i = 0; i < partyUnits.size(); i++) {
                            UnitData member = (UnitData) partyUnits.get(i);
                            if (member.aiDelay == 2) {
                                if (member.statusTurns > 1) {
                                    statusEffectActive = true;
                                    member.statusTurns--;
                                } else {
                                    member.aiDelay = 7;
                                }
                            }
                        }
                    }
                }
                updateTransition();
                // Player input is read only when no cutscene, save menu, event script, shop mode
                // or mini-game is active.
                if (!cutsceneActive && !inSaveMenu && !awaitingAnim && !shopOpen && !miniGameActive) {
                    handleInput: {
                        // An open message is drawn centred in a box twice boxHeight tall. It
                        // closes after 100 frames or on key mask 4128, and movement input waits
                        // while it is open.
                        if (showingMessage) {
                            drawPanel(20, (240 - (boxHeight << 1)) / 2, 280, (boxHeight << 1) + 10);
                            screenGraphics.setClip(0, 0, 320, 240);
                            drawClipped(textBox, 1, 35, (240 - (boxHeight << 1)) / 2 + 20, 2, 16777215);
                            dialogStep2++;
                            if (dialogStep2 > 100) {
                                dialogStep2 = 0;
                                showingMessage = false;
                            }
                            if (isKeyPressed(4128)) {
                                dialogStep2 = 0;
                                showingMessage = false;
                            }
                        } else {
                            // Key 512 toggles free movement, but only while debugMode2 is true.
                            // Entering it needs isChargeActive(5), otherwise message 101 is shown;
                            // entering also clears every event's triggered flag and resets action
                            // 12 to 0. Leaving is allowed only where isTileWalkable returns true.
                            if (isKeyPressed(512)) {
                                if (!debugMode2) {
                                    break handleInput;
                                }
                                if (!freeMove) {
                                    if (!isChargeActive(5)) {
                                        drawLabel("/script/word.txt", textBox, 101, 260, boxHeight << 1);
                                        showingMessage = true;
                                    } else {
                                        freeMove = true;
                                        hero.setAnimState(17);
                                        for (int i = 0; i < activeEntries.size(); i++) {
                                            UnitData entry = (UnitData) activeEntries.get(i);
                                            entry.blinkFlag = false;
                                            if (entry.animState == 12) {
                                                entry.animState = 0;
                                            }
                                        }
                                    }
                                } else if (isTileWalkable()) {
                                    freeMove = false;
                                    hero.setAnimState(0);
                                }
                            }
                            // Each free step moves 8 pixels in the held direction, costs one
                            // actionCount, and keeps the hero in action 17.
                            if (freeMove) {
                                // 自由移动：不受地图阻挡，只限制在地图边界内
                                if (isKeyHeld(16640)) {
                                    actionCount--;
                                    hero.frameBase = 0;
                                    if (hero.posY + 8 >= mapView.pixelHeight) {
                                        hero.posY = mapView.pixelHeight;
                                    } else {
                                        hero.posY += 8;
                                    }
                                } else if (isKeyHeld(1028)) {
                                    actionCount--;
                                    hero.frameBase = 3;
                                    // The upward clamp uses the frame height of direction 3, while
                                    // the other clamps use the map height, the map width and half
                                    // the frame width.
                                    if (hero.posY - hero.sprite.frameEnd(3) - 8 + 5 <= -16) {
                                        hero.posY = hero.sprite.frameEnd(3) - 16;
                                    } else {
                                        hero.posY -= 8;
                                    }
                                } else if (isKeyHeld(2064)) {
                                    actionCount--;
                                    hero.frameBase = 1;
                                    if (hero.posX - hero.sprite.frameStart(1) / 2 - 8 <= 0) {
                                        hero.posX = hero.sprite.frameStart(1) / 2;
                                    } else {
                                        hero.posX -= 8;
                                    }
                                } else if (isKeyHeld(8256)) {
                                    actionCount--;
                                    hero.frameBase = 2;
                                    if (hero.posX + hero.sprite.frameStart(2) / 2 + 8 >= mapView.pixelWidth) {
                                        hero.posX = mapView.pixelWidth - hero.sprite.frameStart(2) / 2;
                                    } else {
                                        hero.posX += 8;
                                    }
                                }
                                hero.setAnimState(17);
                            } else if (isKeyHeld(16640)) {
                                if (scriptAct.mode <= 0) {
                                    moveActor(0);
                                }
                            } else if (isKeyHeld(1028)) {
                                if (scriptAct.mode <= 0) {
                                    moveActor(3);
                                }
                            } else if (isKeyHeld(2064)) {
                                if (scriptAct.mode <= 0) {
                                    moveActor(1);
                                }
                            } else if (isKeyHeld(8256)) {
                                if (scriptAct.mode <= 0) {
                                    moveActor(2);
                                }
                            } else if (hero.animState != 14) {
                                hero.setAnimState(0);
                            }
                        }
                    }
                    // Key mask 1 shows message 102 unless isChargeActive(6).
                    if (isKeyPressed(1) && !isChargeActive(6)) {
                        drawLabel("/script/word.txt", textBox, 102, 260, boxHeight << 1);
                        showingMessage = true;
                    }
                    // Key mask 4128 acts only on the first triggered event, and only while cameraY
                    // is 0 and no script is waiting. The rest of this state is then skipped for
                    // the frame, so the menus and the encounter check cannot fire on the same
                    // press.
                    if (isKeyPressed(4128)) {
                        if (cameraY == 0 && !awaitingAnim) {
                            for (int i = 0; i < activeEntries.size(); i++) {
                                UnitData entry = (UnitData) activeEntries.get(i);
                                if (entry.blinkFlag) {
                                    // Type 15 with a script starts step 0 and waits through
                                    // awaitingAnim, and type 22 starts mini-game 7 unless
                                    // isChargeActive(7). Every other event, and those two when
                                    // their condition fails, goes to selectEntry.
                                    switch (entry.npcKind) {
                                        case 15:
                                            if (entry.mapData != null) {
                                                animRunner.setTextLines(entry.mapData[0]);
                                                awaitingAnim = true;
                                                break;
                                            }
                                            selectEntry(i);
                                            break;
                                        case 22:
                                            if (!isChargeActive(7)) {
                                                miniGameActive = true;
                                                miniGameId = 7;
                                                setScreenState(nextState);
                                                break;
                                            }
                                            selectEntry(i);
                                            break;
                                        default:
                                            selectEntry(i);
                                            break;
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Key 131072 opens the state 16 menu and key 262144 the state 15 menu, neither
                    // while menuLocked is set or a message is showing. soundOn stops the
                    // ScriptPlayer from advancing while a menu is open.
                    if (isKeyPressed(131072) && !menuLocked && !showingMessage) {
                        nextState = 16;
                        cursorCharIndex2 = 0;
                        soundOn = true;
                        barY = 0;
                        buttonImage = Animation.loadImage("/UI/ui_1");
                        break;
                    }
                    // This menu also loads face and UI sheets and keeps the hero's sprite in
                    // backgroundSprite.
                    if (isKeyPressed(262144) && !menuLocked && !showingMessage) {
                        nextState = 15;
                        cursorCharIndex2 = 0;
                        soundOn = true;
                        closing = true;
                        barVisible = true;
                        animStep2 = 0;
                        buttonImage = Animation.loadImage("/UI/ui_1");
                        faceImage2 = Animation.loadImage("/face/image");
                        faceImage = Animation.loadImage("/face/face_mini");
                        iconSheet = Animation.loadImage("/UI/ui_3");
                        backgroundSprite = hero.sprite;
                        break;
                    }
                    // The first enemy that is neither hidden nor blinking back in and lies within
                    // approximate distance 14 of the hero starts an encounter, and id -2 marks it
                    // special. The check is skipped during free movement and mini-games.
                    boolean encountered = false;
                    if (actorList != null && !freeMove && !miniGameActive) {
                        for (int i = 0; i < actorList.size(); i++) {
                            UnitData enemy = (UnitData) actorList.get(i);
                            if (!enemy.alertOn && !enemy.alertPhase
                                    && Utils.approxDistance(hero.posX, hero.posY, enemy.posX, enemy.posY) <= 14) {
                                enemy.startAlert();
                                enemy.engaged = true;
                                if (enemy.spawnMode == -2) {
                                    specialEncounter = true;
                                } else {
                                    specialEncounter = false;
                                }
                                encountered = true;
                                break;
                            }
                        }
                    }
                    // battleResult 2 selects the encounter music later in state 12.
                    if (encountered) {
                        battleResult = 2;
                        showPanel(0, 0, 0, false);
                    }
                }
                break;
            }
            case 11:
                // The Renderer object draws and updates, then the battle UI is updated. Results are
                // read from static flags on Renderer once finished is set.
                battleContext.paint(screenGraphics);
                battleContext.update();
                updateBattleUi();
                if (Renderer.finished) {
                    hero.createUnitSprite(2);
                    // On a win, each engaged enemy is released, and every spawn position in the
                    // current map's regions that matches the enemy's 32-pixel tile is marked
                    // cleared. Example: originX 100 plus offsetX 30 gives 130 / 32 = tile 4.
                    if (Renderer.won) {
                        nextState = 14;
                        for (int i = 0; i < actorList.size(); i++) {
                            UnitData enemy = (UnitData) actorList.get(i);
                            if (enemy.engaged) {
                                enemy.engaged = false;
                                enemy.escapedFrom = false;
                                for (int j = 0; j < mapView.triggers.size(); j++) {
                                    MapRegion region = (MapRegion) mapView.triggers.get(j);
                                    if (region.mapName.equals(mapView.mapName)) {
                                        for (int k = 0; k < region.cells.length; k++) {
                                            if (!region.cleared[k]
                                                    && (enemy.spawnMinX + enemy.spawnMaxX) / 32 == region.cells[k][0]
                                                    && (enemy.spawnMinY + enemy.spawnMaxY) / 32 == region.cells[k][1]) {
                                                region.cleared[k] = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // On escape, engaged enemies are released and flagged escapedFrom, and no
                    // spawn is cleared.
                    if (Renderer.escaped) {
                        nextState = 14;
                        for (int i = 0; i < actorList.size(); i++) {
                            UnitData enemy = (UnitData) actorList.get(i);
                            if (enemy.engaged) {
                                enemy.engaged = false;
                                enemy.escapedFrom = true;
                            }
                        }
                        break;
                    }
                    // A battle that is neither won nor escaped goes to state 36, which calls
                    // clearScreen.
                    nextState = 36;
                }
                break;
            case 12:
                // Renderer loader, staged like state 1, with steps at 1, 20, 40, 50, 60, 80 and 100
                // and idle frames between them.
                drawTitleScreen();
                switch (stageStep) {
                    case 1:
                        loading = true;
                        updateMusic();
                        isDemo = false;
                        stageStep = 19;
                        break;
                    // Map assets are unloaded and the script runner's current script and arguments
                    // are dropped before battle data is loaded.
                    case 20:
                        unloadAssets();
                        animRunner.currentScript = null;
                        animRunner.currentArgs = null;
                        stageStep = 39;
                        break;
                    case 40:
                        // Enemy tables are needed only while the group is built; enemyStats is
                        // released again at the end of step 50.
                        enemyStats = Utils.readShortTable("/script/enemy.txt");
                        enemyDescriptions = Utils.readStringTable("/script/enemy_des.txt");
                        stageStep = 49;
                        break;
                    case 50:
                        // Fixed battle: one enemy per id in pendingArgs, in the given order.
                        if (pendingArgs != null) {
                            effectList = new ObjectList();
                            for (int i = 0; i < pendingArgs.length; i++) {
                                UnitData enemy = new UnitData();
                                enemy.loadUnit(pendingArgs[i]);
                                effectList.add(enemy);
                            }
                        } else {
                            // The group size depends on party size and a roll from
                            // Utils.randomInt(0, 100), and stays 1 when the roll passes every
                            // threshold. A special encounter always uses party size plus one,
                            // capped at 4. Example: a party of one with soloOneEnemyRate 60 and
                            // soloTwoEnemyRate 30 gets 2 enemies on a roll of 75 and 1 on a roll of 95.
                            int enemyCount = 1;
                            int roll = Utils.randomInt(0, 100);
                            if (specialEncounter) {
                                if (partyUnits.size() == 1) {
                                    enemyCount = 2;
                                } else if (partyUnits.size() == 2) {
                                    enemyCount = 3;
                                } else if (partyUnits.size() >= 3) {
                                    enemyCount = 4;
                                }
                            } else if (partyUnits.size() == 1) {
                                if (roll <= soloOneEnemyRate) {
                                    enemyCount = 1;
                                } else if (roll <= soloOneEnemyRate + soloTwoEnemyRate) {
                                    enemyCount = 2;
                                }
                            } else if (partyUnits.size() == 2) {
                                if (roll <= duoTwoEnemyRate) {
                                    enemyCount = 2;
                                } else if (roll <= duoTwoEnemyRate + duoThreeEnemyRate) {
                                    enemyCount = 3;
                                } else if (roll <= duoTwoEnemyRate + duoThreeEnemyRate) {
                                    enemyCount = 4;
                                }
                            } else if (roll <= 0) {
                                enemyCount = 2;
                            } else if (roll <= 0 + trioThreeEnemyRate) {
                                enemyCount = 3;
                            } else if (roll <= 0 + trioThreeEnemyRate + trioFourEnemyRate) {
                                enemyCount = 4;
                            }
                            effectList = new ObjectList();
                            int group = 0;
                            // The monster row is the one whose first value appears as text in
                            // currentLevelName after its first character. Later matches replace
                            // earlier ones, and row 0 is used when none match. Example: in
                            // /map/0003.j11 a row starting with 3 matches at index 8.
                            for (int i = 0; i < mapFlags.length; i++) {
                                if (currentLevelName.indexOf(String.valueOf(mapFlags[i][0])) > 0) {
                                    group = i;
                                }
                            }
                            // A special encounter draws one enemy that isBossEnemy accepts from
                            // the row's later columns. Each remaining enemy is redrawn until a
                            // non-boss id comes up.
                            if (specialEncounter) {
                                int pick;
                                do {
                                    pick = Utils.randomInt(1, mapFlags[group].length - 1);
                                } while (!isLoaded(mapFlags[group][pick]));
                                UnitData enemy = new UnitData();
                                enemy.loadUnit(mapFlags[group][pick]);
                                effectList.add(enemy);
                                enemyCount--;
                            }
                            for (int i = 0; i < enemyCount; i++) {
                                int pick;
                                do {
                                    pick = Utils.randomInt(1, mapFlags[group].length - 1);
                                } while (isLoaded(mapFlags[group][pick]));
                                UnitData enemy = new UnitData();
                                enemy.loadUnit(mapFlags[group][pick]);
                                effectList.add(enemy);
                            }
                            // Enemies with backRow are swapped toward the end of the list. A swap
                            // table by group size then moves the last front slot: size 3 swaps it
                            // with index 2, size 4 with index 3 and then index 0, and sizes 1 and
                            // 2 are left as they are. Example: four front-row enemies A B C D end
                            // as D B C A.
                            int last = effectList.size() - 1;
                            int[][] swaps = {new int[0], new int[0], {2}, {3, 0}};
                            for (int i = 0; i < last; i++) {
                                if (((UnitData) effectList.get(i)).backRow) {
                                    effectList.swap(i, last);
                                    last--;
                                }
                            }
                            for (int i = 0; i < swaps[effectList.size() - 1].length; i++) {
                                effectList.swap(last, swaps[effectList.size() - 1][i]);
                            }
                        }
                        // The stats table is released once every enemy is loaded, freeing memory
                        // before the battle starts.
                        enemyStats = null;
                        System.gc();
                        stageStep = 59;
                        break;
                    case 60:
                        partyList = new ObjectList();
                        // The party comes from the ids in pendingOps looked up in knownUnits, or
                        // else from teamUnits as filled by buildTeamList. Every member is put
                        // in mode 3.
                        if (pendingOps != null) {
                            for (int i = 0; i < pendingOps.length; i++) {
                                for (int j = 0; j < knownUnits.size(); j++) {
                                    if (((UnitData) knownUnits.get(j)).spawnMode == pendingOps[i]) {
                                        partyList.add((UnitData) knownUnits.get(j));
                                        ((UnitData) partyList.get(i)).createUnitSprite(3);
                                    }
                                }
                            }
                        } else {
                            buildTeamList();
                            partyList = teamUnits;
                            for (int i = 0; i < partyList.size(); i++) {
                                ((UnitData) partyList.get(i)).createUnitSprite(3);
                            }
                        }
                        // A party of three is reordered so the first member moves to the middle: A
                        // B C becomes B A C.
                        if (partyList.size() == 3) {
                            UnitData first = (UnitData) partyList.get(0);
                            partyList.removeAt(0);
                            partyList.insert(1, first);
                        }
                        stageStep = 79;
                        break;
                    case 80:
                        // The battle backdrop is loaded by prefixing the map's backgroundName with
                        // a slash.
                        portrait = Animation.loadImage(new StringBuffer().append("/").append(mapView.mapFile).toString());
                        currentDialog = new TextLine(font.getHeight());
                        stageStep = 99;
                        break;
                    case 100:
                        // The battle starts with the portrait, party and enemies, and this class
                        // drops its references to them. Keys are cleared so a key held on the map
                        // does not act on the battle's first frame.
                        stageStep = 0;
                        battleContext.option = battleOption;
                        battleContext.start(portrait, partyList, effectList);
                        effectList = null;
                        partyList = null;
                        System.gc();
                        nextState = 11;
                        clearKeys(0);
                        // Renderer types 2, 3 and 4 all play the second music track; type 4 also
                        // puts the script runner in battle mode.
                        switch (battleResult) {
                            case 2:
                                playMidi(Settings.musicPaths[1]);
                                break;
                            case 3:
                                playMidi(Settings.musicPaths[1]);
                                break;
                            case 4:
                                playMidi(Settings.musicPaths[1]);
                                animRunner.battleMode = true;
                                break;
                            default:
                                break;
                        }
                        loading = false;
                        updateMusic();
                        break;
                    default:
                        break;
                }
                stageStep++;
                break;
            case 14:
                updateStage();
                break;
            case 15:
                updateMainMenu();
                break;
            case 16:
                updateOptionsMenu();
                break;
            case 17: {
                // The map is redrawn once if flagged, then the panel is centred: 176 by 208 gives
                // left (320 - 176) / 2 = 72 and top 16, and the tab frame is drawn 17 pixels above
                // it.
                if (resumed && exitRequested) {
                    mapView.render(screenGraphics);
                    resumed = false;
                }
                int left = (320 - panelWidth) / 2;
                int top = (240 - panelHeight) / 2;
                drawPanel(left, top, panelWidth, panelHeight);
                drawHeroCard(left + 10, top + 10, panelWidth - 20,
                        panelHeight - 20 - glyphRects[boxBorder2][heightIndex] - 3, listOffset + tabIndex);
                drawButton(0, (320 - (buttonRects[buttonCapRow][widthIndex] << 1) - buttonRects[0][widthIndex]) / 2,
                        top - 17, true);
                break;
            }
            case 18: {
                if (resumed && exitRequested) {
                    mapView.render(screenGraphics);
                    resumed = false;
                }
                int left = (320 - panelWidth) / 2;
                int top = (240 - panelHeight) / 2;
                drawPanel(left, top, panelWidth, panelHeight);
                // Same layout as state 17, showing item page menuPage under tab 1.
                drawItemPanel(left + 10, top + 10, panelWidth - 20,
                        panelHeight - 20 - glyphRects[boxBorder2][heightIndex] - 3, menuPage);
                drawButton(1, (320 - (buttonRects[buttonCapRow][widthIndex] << 1) - buttonRects[0][widthIndex]) / 2,
                        top - 17, true);
                break;
            }
            case 19:
                if (resumed && exitRequested) {
                    mapView.render(screenGraphics);
                    resumed = false;
                }
                // The list is drawn with barMax rows, and mini-game input is handled here too.
                drawListPanel(barMax, currentList);
                if (miniGameActive) {
                    processInput(miniGameId);
                }
                break;
            case 23:
                drawSoundMenu();
                break;
            case 32:
                updateScene();
                break;
            case 33:
                drawTitleScreen();
                // Map-change loader, staged like the others. silentLoad skips the loading and
                // music updates at the first and last steps.
                switch (stageStep) {
                    case 1:
                        if (!silentLoad) {
                            loading = true;
                            updateMusic();
                        }
                        stageStep = 18;
                        break;
                    case 20:
                        GameWorld.clear();
                        // Step 20 shares a fresh event list with the script runner, strips party
                        // members of their map id and position, and empties the enemy list, so
                        // nothing from the old map remains.
                        activeEntries = new ObjectList();
                        animRunner.npcList = activeEntries;
                        if (knownUnits != null) {
                            for (int i = 0; i < knownUnits.size(); i++) {
                                UnitData member = (UnitData) knownUnits.get(i);
                                member.spawnMode = -1;
                                member.posX = 0;
                                member.posY = 0;
                            }
                        }
                        actorList = new ObjectList();
                        System.gc();
                        stageStep = 38;
                        break;
                    case 40:
                        stageStep = 58;
                        break;
                    case 60:
                        // Step 60 resets the map view; step 80 sets isDemo for map mode 2 and
                        // loads the new map's script.
                        mapView.dispose();
                        System.gc();
                        stageStep = 78;
                        break;
                    case 80:
                        if (getMapMode() == 2) {
                            isDemo = true;
                        } else {
                            isDemo = false;
                        }
                        scriptPlayer.loadScript(spritePath);
                        stageStep = 98;
                        break;
                    // Step 100 returns to map play with battleResult 1 and a transition, sets the
                    // weather as in state 1, and advances the script three times before the first
                    // map frame.
                    case 100:
                        stageStep = 0;
                        showPanel(0, 0, 1, false);
                        battleResult = 1;
                        nextState = 10;
                        switch (getMapMode()) {
                            case 0:
                                mapView.stopBlink();
                                MapView.stopRain();
                                mapView.stopLeaves();
                                break;
                            case 1:
                                MapView.startRain(50);
                                mapView.stopBlink();
                                mapView.stopLeaves();
                                break;
                            case 2:
                                mapView.startLeaves(10, true, 5, 5);
                                MapView.stopRain();
                                mapView.stopBlink();
                                break;
                            case 3:
                                mapView.startBlink(2);
                                MapView.stopRain();
                                mapView.stopLeaves();
                                break;
                            default:
                                break;
                        }
                        scriptPlayer.runEntries();
                        scriptPlayer.runEntries();
                        scriptPlayer.runEntries();
                        if (!silentLoad) {
                            loading = false;
                            // On this path, music is not restarted while
                            // scriptAct.checkVariable(7, 1) is false.
                            if (mapPath.equals("/spa/_0040.spa") && !scriptAct.checkVariable(7, 1)) {
                                break;
                            }
                            updateMusic();
                        }
                        break;
                    default:
                        break;
                }
                stageStep++;
                break;
            case 34:
                rewindStage();
                break;
            case 35:
                fillRectClip(0, 0, 320, 240, 16777215);
                drawOutlinedText("\u662f\u5426\u6253\u5f00\u6e38\u620f\u97f3\u4e50", 160, 120, 65, 3575733, 16777215);
                drawOutlinedText("\u5f00\u542f", 10, 230, 36, 3575733, 16777215);
                drawOutlinedText("\u5173\u95ed", 310, 230, 40, 3575733, 16777215);
                // Key 131072 enables music and starts it, and key 262144 disables it. Either key
                // sets up the title and shows it next.
                if (isKeyPressed(131072)) {
                    musicOn = true;
                    nextState = 2;
                    initTitle();
                    updateMusic();
                    break;
                }
                if (isKeyPressed(262144)) {
                    musicOn = false;
                    nextState = 2;
                    initTitle();
                }
                break;
            case 36:
                drawGameOver();
                break;
            case 43:
                updateHelpMenu();
                break;
            default:
                break;
        }

        // The ScriptPlayer advances once per frame after the screen's own work, except before the
        // first load has finished (levelComplete false) and while a menu has set soundOn.
        if (scriptPlayer != null && levelComplete && !soundOn) {
            scriptPlayer.runEntries();
        }

        // Panel states handle their input after the dispatch, so the player acts on the panel
        // drawn this frame.
        switch (nextState) {
            case 17:
                resetInput();
                break;
            case 18:
                updateListCursor();
                break;
            case 19:
                handleInput();
                break;
            default:
                break;
        }

        if (debugIndicator) {
            resetClip();
            screenGraphics.setColor(16711680);
            screenGraphics.drawString("S", 300, 20, 20);
        }

        // A nonzero pendingKeys clears keyState only after this frame has read it, so the next frame's edge
        // and repeat checks see no keys held. pendingKeys itself is always reset.
        if (pendingKeys != 0) {
            keyState = 0;
        }
        pendingKeys = 0;
        // Dropping the Graphics and releasing the guard lets the next paint run.
        screenGraphics = null;
        painting = false;
    }

    /*
    * Runs the game canvas. run loops while running is true: it first finishes a pending charge
    * request once the sender reports ready, then repaints and waits so each frame takes at least 80
    * ms, and calls destroyApp when the loop ends. The private draw methods render single screens
    * (title and loading, game over, sound toggle, two-page help, item popup) into the shared static
    * screenGraphics and change screens by writing nextState. The item popup is a step machine kept in
    * popupStep, which markActionTime resets. The static movement helpers step a UnitData toward a
    * target, one waypoint of a pathMap path at a time, by speed pixels per call.
    */

/**
 * Counted down by one per frame in run until it reaches zero.
 * keyPressed ignores input while this is positive.
 */
private static int delayTimer;
/**
 * Index of the highlighted main-menu entry, kept in 0..2 and reset to 0 when the menu starts
 * collapsing.
 */
private int lastPos;
public static boolean gamestart = false;
     public int returnState;
    private int lastDirection;
    public static int fontHeight = 12;
    private static ColorImageLoader imageLoader;
    public static boolean canSound;
    public static MapView pathMap;
    /**
     * Runs from 0 to 100; drawTitleScreen reveals the title image in proportion and clears the
     * loading screen at 100.
     */
    private byte loadProgress;
      /** The charge id of the open purchase prompt, set when it sends and read when the answer comes. */
      private int chargeCode;
    /**
     * Popup step, 0 to 3, advanced by drawItemPopup and reset by markActionTime.
     */
    private int popupStep;
    private int popupHeight;
    /**
     * Holds x, y pairs relative to the popup corner, two pairs per shown stat.
     */
    private int[] statOffsets;
public boolean showLoadingText;
    public int loadingTipId;
    /**
     * Keeps the loading tip from being laid out again on every frame; cleared when loading reaches
     * 100.
     */
    private boolean tipPrepared;
      private int tipHeight;
    private Image screenTitle;
    private Image titleButton;
    private Image titleArrow;
    private boolean blinkedOnce;
    private int[] equipStats;
    private boolean purchaseDone;
     // four bytes per chargeable item; the fourth holds how many times it was bought
     /**
      * Four bytes per charge id: offset 0 selects the mode, offset 1 holds a limit, and offset 3 is
      * a countdown.
      */
     private static byte[] chargeData;

 /**
  * Exits only after running turns false, and then destroys the midlet from this thread.
  */
 public final void run()
    {
        // main loop: finishes a pending charge request, then repaints about every 80 ms
        while(running){
            Thread.yield();

             // States 39, 40 and 41 take the plain sent or not-sent branch below; 37 and 38 get no
             // charge handling at all.
             if (nextState != 39 && nextState != 40 && nextState != 37 && nextState != 38 && nextState != 41)
                    {
                        // Waiting for smsSender.ready keeps frames running while a send is in
                        // progress.
                        if (chargeRequested && smsSender.ready)
                        {
                            clearKeys(0);
                        if(consumeCharge(chargeCode))
                            {
                                // The reward is given only while the item's purchase count, the
                                // fourth byte of its record, is zero or less; for item 11 that
                                // byte is chargeData[47].
                                if (chargeData[(chargeCode << 2) + 3] <= 0)
                                {
                                // Items 0, 4 and 11 add 3000, 30000 and 10000 stock; item 11 also
                                // updates charge records 2, 3 and 1 and replaces the first menu
                                // label.
                                switch(chargeCode){
                                    case 0:
                                        battleContext.bonusActive=true;
                                        addStock(-1,3000,3);break;
                                    case 4:
                                        addStock(-1,30000,3);
                                        break;
                                    case 11:
                                        addStock(-1,10000,3);
                                        updateCharge(2);
                                        updateCharge(3);
                                        updateCharge(1);
                                        Settings.menuLabels[0]="\u8bfb\u53d6\u8fdb\u5ea6";break;
                                    default:
                                        break;
                                }
                                // Message 9 with the item number filled in confirms the purchase;
                                // message 10 below reports failure.
                                textBox.loadText("/script/word.txt", 9, Integer.toString(chargeCode));
                                purchaseDone = true;
                                }
                                else{
                                purchaseDone = false;
                                }
                            }
                            else{
                                textBox.loadText("/script/word.txt", 10);
                                purchaseDone=false;
                            }
                            // Lays the result text out within 295 by 215 pixels.
                            textBox.layout(font, 1, 295, 215);
                            textPage = 1;

                            chargeRequested = false;
                            boxDirty = true;
                        }
                    }
                     else if((nextState==39||nextState==40||nextState==41)&&chargeRequested&&smsSender.ready){
                         clearKeys(0);
                        if(smsSender.sent)
                        drawLabel("/script/word.txt",textBox,101, 300, 220);
                        else
                        drawLabel("/script/word.txt",textBox,103, 300, 220);
                       chargeRequested = false;
                    }
                    // The frame is timed from here: the yield loop holds each pass to at least 80
                    // ms, about 12 frames a second.
                    long startTime = System.currentTimeMillis();
                    if (delayTimer > 0) delayTimer--;
                    repaint();
                    // serviceRepaints blocks until the pending paint finishes, so drawing time
                    // counts inside the 80 ms frame.
                    serviceRepaints();

                    while(System.currentTimeMillis()-startTime<80L){
                        Thread.yield();
                    }
                      lastFrameMillis=System.currentTimeMillis()-startTime;
                        animTick++;
        }
        MainMidlet.mid.destroyApp(true);
    }

    /**
     * Starts the popup again at step 0 and stamps the time isTimeout measures from.
     */
    public final void markActionTime() {
        popupStep = 0;
        lastActionTime = System.currentTimeMillis();
    }
        /**
         * True once more than one second has passed: stamped at 5000 ms, it turns true from 6001
         * ms.
         */
        private boolean isTimeout() {
            if (System.currentTimeMillis() - lastActionTime > 1000L) {
                return true;
            }
            return false;
        }
        /**
         * One step per call: step 0 measures and prepares, step 1 only sets exitRequested, step 2
         * draws and returns without advancing, so it redraws on every later call until
         * markActionTime resets it. An itemId of -100 draws nothing. equipmentLayout with an id from 0 to
         * 122 picks the equipment layout from cardDb; anything else shows equipResult's text
         * description.
         */
        private void drawItemPopup(int itemId, int x, int y, int width, boolean equipmentLayout)
        {
            if (itemId == -100) return;
	                switch (popupStep) {
	                    case 0:                 //装备物品选中时
	                        // panelY is fixed at step 0, so later calls draw at that y whatever y
	                        // they pass.
	                        panelY = y;
                        exitRequested = false;
	                        if(equipmentLayout&& itemId>=0&&itemId<=122){
	                        if(faceImage==null)
	                        faceImage=Animation.loadImage("/face/face_mini");
	                        if(uiImage2==null)
	                        uiImage2=Animation.loadImage("/UI/ui_4");

	                                        equippedList=new ObjectList();

	                                    for(int i=0;i<knownUnits.size();i++){
	                                    if(cardDb.matchesPlayer(itemId, (UnitData)knownUnits.get(i)))
	                                        equippedList.add((UnitData)knownUnits.get(i));
	                                        }

	                         if(itemId<0||itemId>122){
	                             System.out.print("Wrong ! i can't find sth. equipment with id :" + itemId);
	                             return;
	                         }
	                             equipStats  = cardDb.getRecord(itemId);
	                             // Base height is the face image height plus twice the cost icon
	                             // height plus a 14 pixel margin.
	                             popupHeight =faceImage.getHeight()+(glyphRects[levelLabelRow][heightIndex]<<1)+14;
	                                // Reserves a font row for the range label drawn at the bottom
	                                // in step 2.
	                                if(cardDb.getRange(itemId)>1)
	                                    popupHeight=popupHeight+font.getHeight();
	                                // Counts nonzero stats: 3 or 4 add one icon row, 5 or more add
	                                // three; stats {2,0,5,1,0} give 3, so one row.
	                                int arrayLength=0;
	                                for(int k=0;k<equipStats.length;k++){
	                                if(equipStats[k]!=0) arrayLength++;}
	                                   if(arrayLength>2&&arrayLength<=4) popupHeight=popupHeight+glyphRects[levelLabelRow][heightIndex];
	                                else if(arrayLength>4)  popupHeight=popupHeight+glyphRects[levelLabelRow][heightIndex]*3;
	                        }
                        else{
			            // Text is laid out within 111 by 996 pixels, then the height becomes the
			            // measured text height plus 6.
			            popupHeight =1000;
			            String des = equipResult.getDescription(itemId);
	                       // This replaces the shared static textBox, so other screens that use
	                       // textBox afterwards see this description.
	                       textBox=new TextLine(font.getHeight());
	                            textBox.setCentered(false);
	                            textBox.setText(des);
	                         textBox.layout(font, 1, 111, popupHeight-4);
	                              popupHeight=textBox.getHeight()+6;
                            }
	                        popupStep++;
	                        return;
	                    case 1:
	                        exitRequested = true;
	                        popupStep++;
	                        return;
	                    case 2:
                            exitRequested = true;
                            if(equipmentLayout&&itemId>=0&&itemId<=122){
                            drawGrid(x, panelY, 115, popupHeight);
                            for(int i=0;i<equippedList.size();i++){
                            // Matched units' faces are placed a sixth of the face image width
                            // apart, starting 6 pixels in.
                            drawSlot(((UnitData)(equippedList.get(i))).unitId,2, x+6+i*faceImage.getWidth()/6, panelY+3,true);
                            }
                            screenGraphics.setColor(16762219);
                            // The divider line is clipped to the popup box, then the clip returns
                            // to the full 320 by 240 screen for the icons.
                            setClipRect(x, panelY, 115, popupHeight);
                            screenGraphics.drawLine(x+2, panelY+25, x+115-3,panelY+25);

                               screenGraphics.setClip(0,0,320,240);

                            Animation.drawImageRect(screenGraphics,uiImage, x+6,panelY+faceImage.getHeight()+8,glyphRects[levelLabelRow]);
                           // Cost digits sit 7 pixels right of the cost icon, moved down to line
                           // up with its centre.
                           drawDigits(cardDb.getCost(itemId), screenGraphics, x+6+glyphRects[levelLabelRow][widthIndex]+7,panelY+faceImage.getHeight()+8+(glyphRects[levelLabelRow][heightIndex]-uiImage2.getHeight()/2)/2, 0, 4);
                            // each shown stat takes two (x, y) pairs in statOffsets: icon, then value
                            int index1=0;
                            for(int i=0;i<equipStats.length;i++){
                                if(equipStats[i]==0) continue;
                                screenGraphics.setClip(0,0,320,240);
                            switch(i){
                            case 0:
                            Animation.drawImageRect(screenGraphics,uiImage, x+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],glyphRects[hpLabelRow]);
                            drawSignedNumber(equipStats[i], x+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                             break;
                            case 1:
                                Animation.drawImageRect(screenGraphics,uiImage,  x+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],glyphRects[mpLabelRow]);
                                drawSignedNumber(equipStats[i], x+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                                break;
                            case 2:
                                Animation.drawImageRect(screenGraphics,buttonImage,  x+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],buttonRects[attackIconRow]);
                                drawSignedNumber(equipStats[i], x+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                                break;
                            case 3:
                                Animation.drawImageRect(screenGraphics,buttonImage,  x+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],buttonRects[defenseIconRow]);
                                drawSignedNumber(equipStats[i], x+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                                break;
                            case 4:
                                Animation.drawImageRect(screenGraphics,buttonImage,  x+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],buttonRects[resistIconRow]);
                                drawSignedNumber(equipStats[i], x+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                                break;
                            default:
                                break;
                            }
                            // Each shown stat uses four offset entries: the first at [0..3], the
                            // second at [4..7], since index1 << 1 becomes 4.
                            index1=index1+2;
                            }

                           if(cardDb.getRange(itemId)>1){
                            drawLabel(9597530,"二次行动", x+6,panelY+popupHeight-font.getHeight()-2);
                            }
                            return;
                            }
                            // Description layout: a frame and the wrapped text, 2 pixels inside.
                            drawGrid(x, panelY, 115, popupHeight);
                            textBox.setCentered(false);

                            drawClipped(textBox, 1,  x+2, panelY+2, 1, 9597530);
	                        return;
	                    case 3:
	                        popupStep = 0;
	                        break;
	                    default:
	                        break;
	                }
	            }
 /**
  * Without a tip, the first call loads the title image and builds frameImage from the same file;
  * with a tip, it lays the tip out once and centres it. Both cases free their state when
  * stageStep reaches 100, and every call runs System.gc.
  */
 private void drawTitleScreen() {
     if(!showLoadingText){
              if(background==null){
               background=Animation.loadImage("/title_240x320");
                  // The loader keeps one colour from the title file to make the frame image and is
                  // then dropped.
                  imageLoader = new ColorImageLoader("/title_240x320.png", (byte)1);
                  imageLoader.keepColors(new int[] {16711422}, 0);
                  frameImage = imageLoader.toImage();
                  imageLoader = null;
              }
        fillRectClip(0,0,320,240,0);
        screenGraphics.setClip(0,0,320,240);
        // The frame is centred, then the top stageStep percent of the title is drawn, e.g. 120
        // of 240 rows at 50.
        Animation.drawImageAt(screenGraphics, frameImage, (320-frameImage.getWidth())/2, (240-frameImage.getHeight())/2);
        // the title is revealed from the top as loading progresses (0..100)
        Animation.drawImageRegion(screenGraphics, background, 0, 0, background.getWidth(), background.getHeight()*stageStep/100, (320-background.getWidth())/2, (240-background.getHeight())/2, 0);
        } else {
                    if(!tipPrepared){
                            tipPrepared=true;
                                // Tip message group 7, numbered by loadingTipId, wrapped to 310
                                // pixels.
                                textBox.loadText("/script/word.txt",7,Integer.toString(loadingTipId));
                                textBox.layout(font, 4, 310, 240);
                                textBox.setCentered(false);
                                tipHeight=textBox.getHeight();
                                }
                              fillRectClip(0,0,320,240,0);
                    // Centred vertically using the height measured when the tip was laid out.
                    drawClipped(textBox, 1,  0, (240-tipHeight)/2, 4, 16777215);
}
	            // Both images are dropped here, so the next title screen loads them again.
	            if(stageStep>=100){
	             screenGraphics.setClip(0,0,320,240);
	             screenGraphics.fillRect(0, 0, 320, 240);
	             background=null;
	             frameImage=null;
	             showLoadingText=false;
	             tipPrepared=false;
	             }
	            System.gc();
	        }
         /**
          * Loads the title images, starts the first music track and resets the menu, intro and
          * mouse tracking.
          */
         private void initTitle()
	        {
	            comLogo=Animation.loadImage("/com_logo");
	            screenTitle=Animation.loadImage("/screen_title");
	            titleButton = Animation.loadImage("/title_button");
	            titleArrow = Animation.loadImage("/title_arrow");
	            lastPos = 0;
	            introPhase = 0;
	            introTick = 0;
	            playMidi(Settings.musicPaths[0]);
                updateMusic();
	            lastMenu = -1;
	            lastMouseY = -1;
   	            letterboxFrames = 5;
       	            letterboxPhase = 0;
	            letterboxTick = 0;
	        }
/**
 * Frame 1 places the hero sprite at the screen centre and returns; frames 2 to 29 alternate
 * sequences 1 and 0; frame 30 switches to sequence 12; the caption follows; after frame 45 control
 * goes to state 2 and the title is set up.
 */
private void drawGameOver(){
    introFrame++;
    fillRectClip(0,0,320,240,0);
    if(introFrame==1){
        hero.setPosition(160,120);
        hero.createUnitSprite(2);
        hero.sprite.setMode((byte)3);
        hero.sprite.setSequence(0,(byte)3);
        playMidi("---");
        updateMusic();
        return;
    }
    if(introFrame<30){
        hero.sprite.setSequence(introFrame % 2%4,(byte)3);
    }
    if(introFrame==30){
        hero.sprite.setMode((byte)3);
        hero.sprite.setSequence(12,(byte)3);
    }
    // Draws min(4, (introFrame - 15) / 4) characters; at frame 31, where this branch starts, that
    // is already 4, so the whole caption shows from its first frame.
    if(introFrame>30){
        // the caption appears one character at a time
        for(int i=0;i<((introFrame-15)/4>4?4:(introFrame-15)/4);i++){
            switch(i){
                case 0:drawOutlinedText("\u6e38",120+i*20,160,68,3575733,16777215);break;
                case 1:drawOutlinedText("\u620f",120+i*20,160,68,3575733,16777215);break;
                case 2:drawOutlinedText("\u5931",120+i*20,160,68,3575733,16777215);break;
                case 3:drawOutlinedText("\u8d25",120+i*20,160,68,3575733,16777215);break;
                default:break;
            }
        }
    }

    hero.sprite.draw(screenGraphics, 160,120);
    animRunner.updateTextBox();
    // Leaving after frame 45 keeps this screen up about 3.7 seconds at 80 ms per frame.
    if(introFrame>45){ nextState=2;initTitle();}
}
/**
 * One key toggles musicOn and applies it through updateMusic; another returns to state 2.
 */
private void drawSoundMenu() {
             resetClip();
		drawWindow(screenGraphics,0,0,320,240, 42683, 42683, 42683);
                drawWindow(screenGraphics,4,4,312,232, 16777215, 16777215, 16777215);
                // The box is ten glyph widths wide and one and a half font rows tall; its right
                // half holds the on or off value.
                int W=font.stringWidth("\u6e38")*10;
                int H=3*font.getHeight()/2;
                drawWindow(screenGraphics,(320-W)/2,(240-H)/2-15,W,H, 16777215, 42683, 42683);
                drawWindow(screenGraphics,(320-W)/2+W/2,(240-H)/2-11,W/2-8,H-8, 11071991, 11071991, 11071991);
                drawOutlinedText("\u6e38\u620f\u97f3\u4e50",(320-W)/2+6,(240-H)/2-11,20,3453643, 16777215);
                drawOutlinedText(musicOn?"\u5df2\u6253\u5f00":"\u5df2\u5173\u95ed",(320-W)/2+6+W/2,(240-H)/2-11,20,3453643, 16777215);
                drawLeftSoftKey(screenGraphics,10,215);
                drawRightSoftKey(screenGraphics,295,215);
		if(isKeyPressed(135200)){
                musicOn=!musicOn;
                updateMusic();
                return;
		}
		if(isKeyPressed(262144)){
		nextState=2;
		}
	}
              /**
               * Page 1 moves a highlight over three images with wraparound and opens page 2 on
               * selection; page 2 shows that entry's text and can open a link or cycle to the next
               * entry.
               */
              private void updateHelpMenu()
	        {
	            screenGraphics.setClip(0, 0, 320, 240);
	            screenGraphics.fillRect(0, 0, 320, 240);
                if(helpPage==1){
	            screenGraphics.setClip(0,0,320,240);
	            screenGraphics.drawImage(borderImage, 160, 5, 17);
	            screenGraphics.drawImage(lunaImage, 160, 5+borderImage.getHeight()+5, 17);
                          screenGraphics.drawImage(csImage, 160, 5+((borderImage.getHeight()+5)<<1), 17);
                          drawLeftSoftKey(screenGraphics, 5, 225);
                          drawRightSoftKey(screenGraphics,305,225);
	            // The highlight's y follows the selection: 5 plus (image height + 5) times
	            // lastDirection, minus 5.
	            drawFrame(45,5+(borderImage.getHeight()+5)*lastDirection-5,borderImage.getWidth()+10,borderImage.getHeight()+10, 7471101, 5);
	                if(isKeyPressed(1028)) {
	            		lastDirection--;
	            		// Wraps around: moving up from 0 goes to 2, and down from 2 goes to 0.
	            		if (lastDirection < 0) lastDirection=2;
	            	return; }
	            	if(isKeyPressed(16640)) {
	            		lastDirection++;
	            		if (lastDirection > 2) lastDirection=0;
	            		return; }
	                // Leaving drops the three images and resets the selection.
	                if(isKeyPressed(262144)) {
	                    nextState=2;
	                     csImage=null;
	                      lunaImage=null;
	                      borderImage=null;
                            lastDirection=0;
	                    return; }

	            	if (isKeyPressed(135200)) {
	            		// Loads message group 8 at 102 plus the selection, e.g. 103 for the second
	            		// entry.
	            		textBox.loadText("/script/word.txt",8,Integer.toString(102+lastDirection));
	            		textBox.layout(font,1,310,160);
                            textBox.setCentered(false);
	            		helpPage++;
	            		return;
	            	}
         }
                else if(helpPage==2){
                    screenGraphics.setClip(0,0,320,240);
                // Entry 2 shows a fixed string instead of textBox text.
                switch(lastDirection){
                    case 0:
                         screenGraphics.drawImage(borderImage, 160,8, 17);
                         drawClipped(textBox, 1, 5, 75, 1, 16777215);
                        break;
                    case 1:
                         screenGraphics.drawImage(lunaImage,160, 8, 17);
                  drawClipped(textBox, 1, 5, 75, 1, 16777215);
                        break;
                    case 2:
                         screenGraphics.drawImage(csImage,160, 8, 17);
                          screenGraphics.setClip(0,0,320,240);
                         screenGraphics.setColor(16777215);
                         screenGraphics.drawString("\u6b64\u6e38\u620f\u4e0d\u652f\u6301\u8fd9\u6b3e\u624b\u673a",160,75,17);
                        break;
                    default:
                        break;
                        }
                drawOutlinedText("\u514d\u8d39\u4e0b\u8f7d",2/*left margin*/,238,36,16777215, 7471101);
                drawOutlinedText("\u8fd4\u56de",318/*right margin*/,238,40,16777215, 7471101);
                drawOutlinedText("\u4e0b\u4e00\u9875",160/*center*/,238,33,16777215, 7471101);
                                   if(isKeyPressed(262144)) {
	            	                           helpPage=1;  return;
	            	}
                            // Entries 0 and 1 read the Tj1Url or Tj2Url app property and hand it
                            // to platformRequest; entry 2 does nothing; errors are printed and
                            // ignored.
                            if(isKeyPressed(131072)){
                                if(lastDirection==0) appUrl=MainMidlet.mid.getAppProperty("Tj1Url");
                               else if(lastDirection==1)   appUrl=MainMidlet.mid.getAppProperty("Tj2Url");
                               else if(lastDirection==2) return;
                                   try{
                                    MainMidlet.mid.platformRequest(appUrl);
                                    return;
                                } catch(Exception ex){ex.printStackTrace();
                                    return;}
                            }
                              // Cycles the selection 0 to 1 to 2 to 0 and reloads its text,
                              // staying on page 2.
                              if(isKeyPressed(4128)) {
	            		switch(lastDirection){
                                case 0:lastDirection=1;break;
                                case 1:lastDirection=2;break;
                                case 2:lastDirection=0;break;
                                default:break;
                                }
                                textBox.loadText("/script/word.txt",8,Integer.toString(102+lastDirection));
	            		textBox.layout(font,1,310,160);
                                textBox.setCentered(false);
	            		}

                }
               }


    /**
     * Both soft keys load the shared button image lazily; the left key uses its 17 by 14 region at
     * x 0, the right the 12 by 14 region at x 18.
     */
    private void drawLeftSoftKey(Graphics g, int x, int y)
	        {
	            if(buttonImage2 == null)
	                buttonImage2 = Animation.loadImage("/title_button2");
	            screenGraphics.setClip(0, 0, 320, 240);
	            Animation.drawImageRegion(g, buttonImage2, 0, 0, 17, 14, x, y, 0);
	      }
           private void drawRightSoftKey(Graphics g, int x, int y)
	        {
	            if(buttonImage2 == null)
	                buttonImage2 = Animation.loadImage("/title_button2");
                      screenGraphics.setClip(0, 0, 320, 240);
	                Animation.drawImageRegion(g, buttonImage2, 18, 0, 12, 14, x, y, 0);
	        }
        /**
         * A speed of 0 ends the move at once. With no path, an actor already on the target tile
         * centre is done; otherwise a path is planned and its last entry becomes the first
         * waypoint, and that call moves nothing. Each later call moves up to speed pixels per axis
         * or advances to the next waypoint.
         */
        public static void moveActorTowards(UnitData from, int sx, int sy, int speed)
        {
            if(speed == 0)
            {
                from.moveDone = 1;
                return;
            }
            if(from.buffList == null)
            {
                // sy goes to tileCenterX and sx to tileCenterY, in the same order as computePath
                // gets them, so callers must pass them that way.
                if(from.posX == MapView.tileCenterX(sy) && from.posY == MapView.tileCenterY(sx))
                {
                    from.moveDone = 1;
                    return;
                }
                mapView.refreshSprite(from, sy, sx, 16);
                // If no path is found, moveDone stays unset and the next call plans again.
                if(from.buffList == null)
                return;
                if(from.buffList.size() == 0)
                return;
                from.waypoint = (int[])from.buffList.get(from.buffList.size() - 1);
                from.waypointX = MapView.tileCenterX(from.waypoint[0]);
                from.waypointY = MapView.tileCenterY(from.waypoint[1]);
                return;
            }
                // Arrival needs exact equality, so speed must divide the pixel gaps: with speed 4,
                // a 16 pixel gap closes in four calls.
                if(from.posX == from.waypointX && from.posY == from.waypointY)
                {
                    if(from.buffList != null && from.buffList.size() > 0)
                        from.buffList.removeAt(from.buffList.size() - 1);
                    if(from.buffList != null && from.buffList.size() > 0)
                    {
                        from.waypoint = (int[])from.buffList.get(from.buffList.size() - 1);
                        from.waypointX = MapView.tileCenterX(from.waypoint[0]);
                        from.waypointY = MapView.tileCenterY(from.waypoint[1]);
                        return;
                    }
                        from.moveDone = 1;
                        from.buffList = null;
                        return;
                }
                if(from.posX == from.waypointX && from.posY != from.waypointY)
                {
                                 // Direction codes: 0 is +y, 3 is -y, 2 is +x, 1 is -x, as
                                 // chooseDirection and faceHero also use them.
                                 from.setAnimState(1);
                                 if(from.posY < from.waypointY)
                                {
                                  from.posY+= speed;
                                  from.frameBase=0;
                                  return;
                                }
                                  from.posY-= speed;
                                  from.frameBase=3;
                                  return;
                }
                if(from.posX != from.waypointX && from.posY == from.waypointY)
                {
                                   from.setAnimState(1);
                                  if(from.posX < from.waypointX)
                                  {
                                        from.posX += speed;
                                        from.frameBase=2;
                                        return;
                                  }
                                     from.posX -= speed;
                                     from.frameBase=1;
                                     return;
                }
                if(from.posX != from.waypointX && from.posY != from.waypointY)
                {
                                      // Diagonal steps move both axes; direction ends as the
                                      // vertical one.
                                      from.setAnimState(1);
                                       if(from.posX < from.waypointX){from.posX += speed;from.frameBase=2;}
                                       else{ from.posX -= speed;from.frameBase=1;}
                                       if(from.posY< from.waypointY){from.posY+=speed;from.frameBase=0;return;}
                                       from.posY -= speed;from.frameBase=3;
                }
        }
	  /**
	   * Faces along the longer axis; ties go vertical, so (0,0) to (10,10) gives direction 0.
	   */
	  public static void chooseDirection(UnitData u)
        {
            if(Math.abs(u.destY - u.targetY) < Math.abs(u.destX - u.targetX))
            {
                u.frameBase = u.destX > u.targetX ? 2 : 1;
            } else
            {
                u.frameBase = u.destY > u.targetY ? 0 : 3;
            }
            u.setAnimState(1);
        }
  /**
   * Within 16 pixels of the hero horizontally the unit faces up or down, otherwise left or right.
   */
  public final void faceHero(UnitData unit)
        {
            unit.animState = 12;
            if(Math.abs(hero.posX - unit.posX) < 16)
            {
                unit.frameBase = hero.posY < unit.posY ? 3 : 0;
                return;
            }
                unit.frameBase = hero.posX < unit.posX ? 1 : 2;
        }
       /**
        * moveTime is the approximate distance divided by speed, rounded down, e.g. 100 at speed 8
        * gives 12; speed must not be 0. Only moveMode 0 picks a facing direction.
        */
       public static void startMove(UnitData unit, int tx, int ty, int speed, int amount, int moveMode)
        {
            unit.targetX = unit.posX;
            unit.targetY = unit.posY;
            unit.destX = tx;
            unit.destY = ty;
            unit.moveElapsed = 0;
            unit.moveTime = Utils.approxDistance(unit.targetX, unit.targetY, unit.destX, unit.destY) / speed;
            unit.moveMode = moveMode;
            if(moveMode == 0)
            chooseDirection(unit);
        }


    /*
    * Runs the game's main canvas: each frame it draws the map scene or a menu on the shared static
    * screenGraphics and reads keys, and it reports which screen comes next through the static
    * nextState. Stage loading and stage rewinding are split into steps over several calls, using
    * stageStep as a step counter. unloadAssets drops the images and sprites that the loading steps
    * recreate. The options menu draws option rows over the map, turns key presses into events handled
    * by processInput, and then hands control back by setting nextState. The text helpers centre a
    * string on a point and build an outline by drawing the same string at several one-pixel offsets.
    */

    /**
     * Index of the selected options row; up and down wrap it between 0 and
     * MenuData.optionLabels.length - 1.
     */
    private int menuIndex;
    private int subMenuIndex;
    public int cameraX;
    public static int popupFrame = 12;
    public static int listFrame = 14;
    public static int buttonFrame = 18;
    public static int cursorFrame = 20;
    public static int titleFrame = 14;
    /**
     * Options panel size, centred on the 320x240 screen; with 176x208 the panel starts at (72,
     * 16).
     */
    public static int menuWidth = 176;
    public static int menuHeight = 208;
    private boolean mapReady = false;
    private boolean suspended;
    /**
     * Options menu phase: 0 waits one frame, 1 draws the menu and reads input, 2 closes it.
     */
    private int menuStep;
    /**
     * First options row shown; six rows are visible from here.
     */
    private int menuTop;

    // Advances a unit's interpolated move by one step; returns true once it has arrived.
    public static boolean isMoveDone(UnitData unit) {
        // A moveTime of -1 means no move is in progress; arrival sets it back to -1, so later
        // calls return true straight away until a new move is set up.
        if (unit.moveTime == -1) {
            return true;
        }
        // Linear interpolation from targetX/targetY toward destX/destY, multiplying before
        // dividing to keep precision: with targetX 0, destX 32 and moveTime 4, elapsed 1 gives 8,
        // 2 gives 16, 3 gives 24, and at 4 the position snaps to 32.
        unit.moveElapsed++;
        // While debugOverlay is set, the interpolation is skipped and the unit lands at once.
        if (unit.moveElapsed < unit.moveTime && !debugOverlay) {
            unit.posX = unit.targetX + (unit.destX - unit.targetX) * unit.moveElapsed / unit.moveTime;
            unit.posY = unit.targetY + (unit.destY - unit.targetY) * unit.moveElapsed / unit.moveTime;
            return false;
        }
        // Setting the end point directly removes any rounding left over from the integer division.
        unit.posX = unit.destX;
        unit.posY = unit.destY;
        unit.moveTime = -1;
        // moveMode of 1 restarts the sprite sequence at animFrame with mode 3; otherwise the unit
        // falls back to animation state 0.
        if (unit.moveMode == 1) {
            unit.sprite.reset(unit.animFrame, 0, (byte) 3);
        } else {
            unit.setAnimState(0);
        }
        return true;
    }

    /**
     * Per-frame map scene: draws the map, the letterbox bars, the map name plate, the dialog, any
     * open event box and the transition, then acts on the dialog controller's state.
     */
    private void updateScene() {
        // The map is drawn only when no overlay (save or load slots, shop or event
        // box) covers it; the camera is centred on enemy first so the frame shows its position.
        if (!saveMenuOpen && !shopOpen && !loadMenuOpen && !boxVisible) {
            if (enemy != null) {
                mapView.centerCameraOn(enemy);
            }
            mapView.render(screenGraphics);
        }
        Game self = this;
        // Letterbox bars: slide in, hold, slide out.
        switch (letterboxPhase) {
            case 0:
                // Slide-in: the top bar height is letterboxHeight * count / letterboxFrames, so letterboxHeight 30
                // and letterboxFrames 10 give 15 px at count 5; once the count reaches letterboxFrames the
                // bars switch to hold.
                self.letterboxTick++;
                fillRectClip(0, 0, 320, self.letterboxHeight * self.letterboxTick / self.letterboxFrames, 0);
                fillRectClip(0, 240 - self.letterboxHeight * self.letterboxTick / self.letterboxFrames, 320, 240, 0);
                if (self.letterboxTick >= self.letterboxFrames) {
                    self.letterboxPhase++;
                }
                break;
            case 1:
                fillRectClip(0, 0, 320, self.letterboxHeight, 0);
                fillRectClip(0, 240 - self.letterboxHeight, 320, self.letterboxHeight, 0);
                break;
            case 2:
                // Slide-out counts down; when the count drops below 0 the phase returns to 0 and
                // hudVisible is set, which the dialog branch below uses to reposition the actors.
                self.letterboxTick--;
                fillRectClip(0, 0, 320, self.letterboxHeight * self.letterboxTick / self.letterboxFrames, 0);
                fillRectClip(0, 240 - self.letterboxHeight * self.letterboxTick / self.letterboxFrames, 320, 240, 0);
                if (self.letterboxTick < 0) {
                    self.letterboxPhase = 0;
                    self.hudVisible = true;
                }
                break;
        }
        // The shift moves only the name plate right by clipOffsetX and is undone right after, so
        // later drawing keeps the normal origin.
        if (MapView.clipOffsetX > 0) {
            screenGraphics.translate(MapView.clipOffsetX, 0);
        }
        // The plate width is the name's pixel width plus two frame-glyph widths; the gradient
        // fills the inside, the frame is drawn around it, and the text is centred in it.
        Utils.drawGradient(screenGraphics, 16773558, 16764528, 3, 3, font.stringWidth(mapView.displayName) + (glyphRects[frameBase][widthIndex] << 1) - 2, font.stringWidth(mapView.displayName) + (glyphRects[frameBase][widthIndex] << 1) - 2, font.getHeight() + 2, true);
        drawFrame(2, 2, font.stringWidth(mapView.displayName) + (glyphRects[frameBase][widthIndex] << 1) + 1, font.getHeight() + 6);
        drawText(font.stringWidth(mapView.displayName) / 2 + glyphRects[frameBase][widthIndex] + 2, font.getHeight() / 2 + 6, mapView.displayName, 1);
        if (MapView.clipOffsetX > 0) {
            screenGraphics.translate(-MapView.clipOffsetX, 0);
        }
        drawBackground(mapView.repaintPending);
        if (boxVisible) {
            processInput(pendingEvent);
        }
        updateTransition();
        // While the dialog controller is active, levelComplete is cleared and held bars start
        // sliding out.
        if (dialogController.isActive()) {
            levelComplete = false;
            Game self2 = this;
            if (letterboxPhase == 1) {
                self2.letterboxPhase = 2;
            }
            // These two script paths end the stage: map and sprite paths are cleared, assets are
            // unloaded, the next screen is 0 and playMidi is called with "---".
            if (currentScript != null && (currentScript.equals("/gut/_34.gut") || currentScript.equals("/gut/80.gut"))) {
                Game self3 = this;
                spritePath = null;
                self3.mapPath = null;
                self3.unloadAssets();
                nextState = 0;
                musicOn = false;
                currentScript = "";
                playMidi("---");
            }
            // After the bars have slid out, each actor is placed at the mean of two spawn fields,
            // e.g. spawnMinX 32 and spawnMaxX 64 give posX 48.
            if (hudVisible) {
                for (int i = 0; i < actorList.size(); i++) {
                    ((UnitData) actorList.get(i)).posX = (((UnitData) actorList.get(i)).spawnMinX + ((UnitData) actorList.get(i)).spawnMaxX) / 2;
                    ((UnitData) actorList.get(i)).posY = (((UnitData) actorList.get(i)).spawnMinY + ((UnitData) actorList.get(i)).spawnMaxY) / 2;
                }
                nextState = 10;
                GameWorld.clear();
                levelComplete = true;
                if (currentScript != null) {
                    currentScript = null;
                }
                // Runs after the GameWorld cache is cleared so the dropped data can be reclaimed
                // before the next screen.
                System.gc();
            }
        }
    }

    /**
     * ops must hold at least one element; a first value of 1001 stores no ops, while args are
     * always stored. The hard flag is mirrored into battleContext.paused.
     */
    private void setPendingOps(boolean hard, int[] ops, int[] args) {
        hardMode = hard;
        if (ops[0] == 1001) {
            this.pendingOps = null;
        } else {
            this.pendingOps = ops;
        }
        this.pendingArgs = args;
        nextState = 12;
        battleContext.paused = hard;
    }

    /**
     * Each call uses one action and turns the hero to dir, then tries a 6 px step and, if that is
     * blocked, a 2 px step; dir 0 adds to posY, 1 subtracts from posX, 2 adds to posX and 3
     * subtracts from posY.
     */
    private void moveActor(int dir) {
        actionCount--;
        hero.frameBase = dir;
        int moved = 0;
        int step = 6;
        // The distance given to isPathClear matches the step that is then applied, so a cleared 6
        // px path moves 6 px and a cleared 2 px path moves 2 px.
        if (mapView.isPathClear(hero, 6, hero.frameBase, 12, 5)) {
            moved = 1;
        } else if (mapView.isPathClear(hero, 2, hero.frameBase, 12, 5)) {
            moved = 1;
            step = 2;
        }
        if (moved != 0) {
            switch (dir) {
                case 0:
                    hero.posY += step;
                    break;
                case 1:
                    hero.posX -= step;
                    break;
                case 2:
                    hero.posX += step;
                    break;
                case 3:
                    hero.posY -= step;
                    break;
            }
            hero.setAnimState(1);
            hero.sprite.setSequence(hero.animFrame, (byte) 0);
            return;
        }
        // When both steps are blocked, mapView.chooseDirection is given the hero, 4 and dir, and
        // the hero still plays animation state 1.
        mapView.chooseDirection(hero, 4, dir);
        hero.setAnimState(1);
    }

    public final boolean isTileWalkable() {
        // Pixels become 16-pixel tiles, row first: posX 40 and posY 70 query isWalkable(4, 2).
        return mapView.isWalkable(hero.posY / 16, hero.posX / 16);
    }

    // Loads a stage in steps spread over several frames; each step jumps ahead and is then incremented.
    public void updateStage() {
        // The title screen is drawn on every call, whichever step runs.
        drawTitleScreen();
        // Trace: 0 matches no case and becomes 1; case 1 sets 24, which the increment makes 25;
        // then 25 leads to 50, 50 to 75, 75 to 100, and 100 leads back to 1. So the five steps run
        // on five consecutive calls, and the caller must leave this state after step 100 or
        // loading starts again.
        switch (stageStep) {
            case 1:
                // busy2 stays set from the first step until the last step clears it.
                busy2 = true;
                updateMusic();
                currentDialog = null;
                stageStep = 24;
                break;
            case 25:
                // Frees enemy text, the portrait and the GameWorld cache before new map data is
                // loaded.
                enemyDescriptions = null;
                portrait = null;
                GameWorld.clear();
                ObjectList messages = new ObjectList();
                // Builds one message per item whose aiDelay is 2. An item at level 24 that
                // canLevelUp raises event 6 only if charge 6 is off and stageLoads is even.
                for (int i = 0; i < partyUnits.size(); i++) {
                    if (((UnitData) partyUnits.get(i)).aiDelay == 2) {
                        messages.add(((UnitData) partyUnits.get(i)).getName() + "中毒了！");
                    }
                    if (((UnitData) partyUnits.get(i)).level == 24 && ((UnitData) partyUnits.get(i)).canLevelUp() && !isChargeActive(6) && stageLoads % 2 == 0) {
                        pendingEvent = 6;
                        busy = true;
                        boxVisible = true;
                    }
                }
                stageLoads++;
                // The popup list and its number image are opened only when at least one message
                // was built.
                if (messages.size() > 0) {
                    battleContext.barImage = Animation.loadImage("/ui_num");
                    bonusPending = true;
                    effectDelay = 3;
                    waitingEffect = true;
                    animRunner.openPopupList(messages, 10, 0);
                }
                // Reward gold goes to addStock only when the battle was not an auto battle.
                if (!battleContext.autoBattle) {
                    addStock(-1, battleContext.rewardGold, 3);
                }
                stageStep = 49;
                break;
            case 50:
                // isDemo is true only for map level 2.
                if (mapView.mapLevel == 2) {
                    isDemo = true;
                } else {
                    isDemo = false;
                }
                // These UI images are the ones unloadAssets sets to null.
                mapView.loadMap(currentLevelName);
                arrowSprite = new Animation(new GameWorld("/UI/arrow.j10"));
                cursorMask = Animation.loadImage("/UI/shadow_map");
                uiImage = Animation.loadImage("/UI/ui_2");
                iconImage2 = Animation.loadImage("/UI/s_menu");
                stageStep = 74;
                break;
            case 75:
                // Units for which isMenuScreen returns true get unit sprite variant 2; others
                // rebuild their own sprite, which may stay null, so their animation is reset only
                // if one exists.
                mapView.sprites = new ObjectList();
                for (int i = 0; i < activeEntries.size(); i++) {
                    UnitData entry;
                    if (isMenuScreen((entry = (UnitData) activeEntries.get(i)).unitId)) {
                        entry.createUnitSprite(2);
                        mapView.addSprite(entry);
                        // If no entry shares hero's spawnMode, hero gets its own sprite below;
                        // hasLeader is then cleared so the next load starts fresh.
                        if (entry.spawnMode == hero.spawnMode) {
                            hasLeader = true;
                        }
                        entry.setAnimState(entry.animState);
                        entry.sprite.reset(entry.animFrame, 0, entry.idleMode);
                    } else {
                        entry.refreshSprite();
                        mapView.addSprite(entry);
                        if (entry.sprite != null) {
                            entry.setAnimState(entry.animState);
                            entry.sprite.reset(entry.animFrame, 0, entry.idleMode);
                        }
                    }
                }
                if (!hasLeader) {
                    hero.createUnitSprite(2);
                    mapView.addSprite(hero);
                }
                hasLeader = false;
                for (int i = 0; i < actorList.size(); i++) {
                    ((UnitData) actorList.get(i)).refreshSprite();
                    mapView.addSprite((UnitData) actorList.get(i));
                }
                stageStep = 99;
                break;
            // Last step: the next screen is 10 if the bars have finished, otherwise screen state
            // 32; music plays pendingScript unless the current script is "/gut/_09.gut", in which
            // case music is cleared.
            case 100:
                if (hudVisible) {
                    nextState = 10;
                } else {
                    setScreenState(32);
                }
                scriptPlayer.runEntries();
                stageStep = 0;
                showPanel(0, 0, 1, false);
                if (currentScript == null) {
                    busy2 = false;
                    playMidi(pendingScript);
                    updateMusic();
                } else if (!currentScript.equals("/gut/_09.gut")) {
                    busy2 = false;
                    playMidi(pendingScript);
                    updateMusic();
                } else {
                    busy2 = false;
                    music = null;
                }
                battleResult = 1;
                break;
        }
        stageStep++;
    }

    /**
     * Drops the UI images, map data and all unit sprites so they can be collected; hero must be
     * non-null. updateStage steps 50 and 75 recreate what is drawn after a reload.
     */
    private void unloadAssets() {
        iconSheet = null;
        buttonImage = null;
        uiImage = null;
        arrowSprite = null;
        cursorMask = null;
        iconImage2 = null;
        mapView.dispose();
        for (int i = 0; i < activeEntries.size(); i++) {
            ((UnitData) activeEntries.get(i)).sprite = null;
        }
        for (int i = 0; i < actorList.size(); i++) {
            ((UnitData) actorList.get(i)).sprite = null;
        }
        hero.sprite = null;
        backgroundSprite = null;
        GameWorld.clear();
        System.gc();
    }

    /**
     * Uses the same counter scheme as updateStage: step 1 only advances, 25 unloads assets, 50
     * reinitialises the title, and 100 resets the counter and selects screen 2.
     */
    private void rewindStage() {
        drawTitleScreen();
        switch (stageStep) {
            case 1:
                stageStep = 24;
                break;
            case 25:
                unloadAssets();
                stageStep = 49;
                break;
            case 50:
                initTitle();
                stageStep = 99;
                break;
            case 100:
                stageStep = 0;
                nextState = 2;
                break;
        }
        stageStep++;
    }

    private static int getMapMode() {
        return mapView.mapLevel;
    }

    /**
     * Linear search on column 0; the first matching row decides, and it returns true only when
     * that row's statIndexA column equals 2. An id that is not found returns false.
     */
    private static boolean isLoaded(int id) {
        for (int i = 0; i < enemyStats.length; i++) {
            if (enemyStats[i][0] == id) {
                if (enemyStats[i][UnitData.statIndexA] == 2) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // Draws a button as left cap, centre piece and right cap; index 4 uses the icon image as centre.
    public static void drawButton(int index, int x, int y, boolean highlighted) {
        // The clip is reset and then set to the whole 320x240 screen, so a clip left by earlier
        // drawing cannot cut the button.
        resetClip();
        if (index == 4) {
            screenGraphics.setClip(0, 0, 320, 240);
            Animation.drawImageRect(screenGraphics, buttonImage, x, y, buttonRects[buttonCapRow + 2]);
            // The centre is vertically centred against the left cap, e.g. cap height 20 and centre
            // height 12 give y + 4; the right cap starts after the cap width plus the centre
            // width.
            Animation.drawImageAnchored(screenGraphics, iconImage, x + buttonRects[buttonCapRow + 2][widthIndex], y + (buttonRects[buttonCapRow + 2][heightIndex] - iconImage.getHeight()) / 2, 0);
            Animation.drawImageRect(screenGraphics, buttonImage, x + buttonRects[buttonCapRow + 2][widthIndex] + iconImage.getWidth(), y, buttonRects[buttonCapRow + 3]);
            return;
        }
        if (highlighted) {
            screenGraphics.setClip(0, 0, 320, 240);
            Animation.drawImageRect(screenGraphics, buttonImage, x, y, buttonRects[buttonCapRow + 2]);
            // Highlighted buttons use the highlighted caps and the centre glyph at index + 4
            // instead of index.
            Animation.drawImageRect(screenGraphics, buttonImage, x + buttonRects[buttonCapRow + 2][widthIndex], y + (buttonRects[buttonCapRow + 2][heightIndex] - buttonRects[index + 4][heightIndex]) / 2, buttonRects[index + 4]);
            Animation.drawImageRect(screenGraphics, buttonImage, x + buttonRects[buttonCapRow + 2][widthIndex] + buttonRects[index + 4][widthIndex], y, buttonRects[buttonCapRow + 3]);
            return;
        }
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, buttonImage, x, y, buttonRects[buttonCapRow]);
        Animation.drawImageRect(screenGraphics, buttonImage, x + buttonRects[buttonCapRow][widthIndex], y + (buttonRects[buttonCapRow][heightIndex] - buttonRects[index][heightIndex]) / 2, buttonRects[index]);
        Animation.drawImageRect(screenGraphics, buttonImage, x + buttonRects[buttonCapRow][widthIndex] + buttonRects[index][widthIndex], y, buttonRects[buttonCapRow + 1]);
    }

    // Options menu: draws the option rows with their on/off state and handles navigation.
    private void updateOptionsMenu() {
        // The map is drawn under the menu on every call, even while a sub-screen is open.
        mapView.render(screenGraphics);
        // While the blink or save sub-screen is open, only updateState runs; when it returns true,
        // both sub-screens close.
        if (!saveMenuOpen && !loadMenuOpen) {
            // An open event box takes all input and hides the menu until processInput clears it.
            if (boxVisible) {
                processInput(pendingEvent);
                return;
            }
            switch (menuStep) {
                case 0:
                    menuStep++;
                    break;
                case 1: {
                    // Inner area: the panel minus one frame glyph on each side.
                    drawPanel((320 - menuWidth) / 2, (240 - menuHeight) / 2, menuWidth, menuHeight);
                    int left = (320 - menuWidth) / 2 + glyphRects[0][widthIndex];
                    int top = (240 - menuHeight) / 2 + glyphRects[0][heightIndex];
                    int innerWidth = menuWidth - 2 * glyphRects[0][widthIndex];
                    int innerHeight = menuHeight - 2 * glyphRects[0][heightIndex];
                    drawWindow(screenGraphics, left, top, innerWidth, innerHeight - buttonRects[buttonFrame][heightIndex] + 10, 16774566, 16774566, 16774566);
                    // The shift binds looser than the minus, so label width is (innerWidth - 12) *
                    // 4 / 7 and value width (innerWidth - 12) * 3 / 7; innerWidth 160 gives 84 and
                    // 63.
                    int labelWidth = (innerWidth - 8 - 4 << 2) / 7;
                    int valueWidth = (innerWidth - 8 - 4) * 3 / 7;
                    String status = "";
                    int rowHeight = 2 * glyphRects[frameBase][heightIndex];
                    // Six rows are drawn from menuTop; menuTop 2 shows rows 2 to 7, so
                    // optionLabels must hold at least eight entries.
                    for (int row = menuTop; row < menuTop + 6; row++) {
                        fillRectClip(left + 4 + 2, top + 4 + (row - menuTop) * (rowHeight + 1) + 2, labelWidth - 4 + 2, rowHeight - 4,
                                row == menuIndex ? 6011604 : 16762219);
                        drawFrame(left + 4, top + 4 + (row - menuTop) * (rowHeight + 1), labelWidth, rowHeight);
                        drawText(left + 4 + labelWidth / 2, top + 4 + (row - menuTop) * (rowHeight + 1) + rowHeight / 2, MenuData.optionLabels[row], 2);
                        // Rows 0 to 4 show whether charges 2, 3, 1, 5 and 6 are active, row 5
                        // shows the musicOn toggle, and rows 6 and 7 get no value box.
                        if (row <= 5) {
                            if (row == 0) {
                                status = isChargeActive(2) ? "已开启" : "未开启";
                            } else if (row == 1) {
                                status = isChargeActive(3) ? "已开启" : "未开启";
                            } else if (row == 2) {
                                status = isChargeActive(1) ? "已开启" : "未开启";
                            } else if (row == 3) {
                                status = isChargeActive(5) ? "已开启" : "未开启";
                            } else if (row == 4) {
                                status = isChargeActive(6) ? "已开启" : "未开启";
                            } else if (row == 5) {
                                status = musicOn ? "已打开" : "已关闭";
                            }
                            drawBorderBox(left + innerWidth - 4 - valueWidth, top + 4 + (row - menuTop) * (rowHeight + 1) + 2, valueWidth, rowHeight - 4, 16762219);
                            drawText(left + innerWidth - 4 - valueWidth / 2 - 1, top + 4 + (row - menuTop) * (rowHeight + 1) + rowHeight / 2, status, 2);
                        }
                    }
                    // Soft-key buttons sit at the bottom-left and bottom-right inside the panel.
                    drawButton(screenGraphics, left, top + innerHeight - buttonRects[buttonFrame][heightIndex] + 2, MenuData.leftSoftKey, buttonDisabled[0]);
                    drawButton(screenGraphics, left + innerWidth - buttonRects[buttonFrame][widthIndex], top + innerHeight - buttonRects[buttonFrame][heightIndex] + 2, MenuData.rightSoftKey, buttonEnabled[0]);
                    break;
                }
                // Closing: drops the button image and returns to screen 10; levelComplete is set
                // unless row 7 set battleResult to 6.
                case 2:
                    menuStep = 0;
                    buttonImage = null;
                    levelComplete = true;
                    nextState = 10;
                    if (battleResult == 6) {
                        levelComplete = false;
                    }
                    break;
            }
            // Keys are read only in the drawing phase and only when no box was opened this frame.
            if (boxVisible) {
                return;
            }
            if (menuStep != 1) {
                return;
            }
            // Moving up wraps from 0 to the last row; the window follows, so wrapping to 7 sets
            // menuTop 2, which shows rows 2 to 7.
            if (isKeyRepeated(1028)) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = MenuData.optionLabels.length - 1;
                }
                if (menuIndex == 0) {
                    menuTop = 0;
                } else if (menuIndex == 1) {
                    menuTop = 1;
                } else if (menuIndex == 7) {
                    menuTop = 2;
                }
            } else if (isKeyRepeated(16640)) {
                menuIndex++;
                if (menuIndex > MenuData.optionLabels.length - 1) {
                    menuIndex = 0;
                }
                if (menuIndex == 6) {
                    menuTop = 1;
                } else if (menuIndex == 7) {
                    menuTop = 2;
                } else if (menuIndex == 0) {
                    menuTop = 0;
                }
            } else if (isKeyPressed(135200)) {
                markVisited(0);
                if (menuIndex == 0) {
                    if (!isChargeActive(2)) {
                        boxVisible = true;
                        pendingEvent = 2;
                        setScreenState(nextState);
                    }
                } else if (menuIndex == 1) {
                    if (!isChargeActive(3)) {
                        boxVisible = true;
                        pendingEvent = 3;
                        setScreenState(nextState);
                    }
                } else if (menuIndex == 2) {
                    if (!isChargeActive(1) && !isChargeActive(11)) {
                        boxVisible = true;
                        pendingEvent = 1;
                        setScreenState(nextState);
                    } else {
                        subMenuIndex = 0;
                        pauseGame();
                        saveMenuOpen = true;
                    }
                } else if (menuIndex == 3) {
                    if (debugMode2 && !isChargeActive(5)) {
                        boxVisible = true;
                        pendingEvent = 5;
                        setScreenState(nextState);
                    }
                } else if (menuIndex == 4) {
                    if (!isChargeActive(6)) {
                        boxVisible = true;
                        pendingEvent = 6;
                        setScreenState(nextState);
                    }
                } else if (menuIndex == 5) {
                    musicOn = !musicOn;
                    updateMusic();
                } else if (menuIndex == 6) {
                    subMenuIndex = 0;
                    pauseGame();
                    saveMenuOpen = false;
                    loadMenuOpen = true;
                    indexedSaves = false;
                    levelComplete = false;
                } else if (menuIndex == 7) {
                    battleResult = 6;
                    showPanel(0, 0, 0, false);
                    menuStep = 2;
                    soundOn = false;
                    levelComplete = false;
                }
            } else if (isKeyPressed(262144)) {
                markSeen(0);
                menuStep = 2;
                soundOn = false;
            }
            // Keys are cleared after a frame's input so one press acts only once.
            clearKeys(0);
            return;
        }
        if (updateState()) {
            saveMenuOpen = false;
            loadMenuOpen = false;
        }
    }

    // Draws bold text centred on (x, y) with a thick outline.
    private static void drawOutlinedText(int x, int y, String text, int outlineColor, int textColor) {
        int left = x - font.stringWidth(text) / 2;
        int top = y - font.getHeight() / 2;
        screenGraphics.setColor(outlineColor);
        Utils.drawText(screenGraphics, text, left, top, 20);
        Utils.drawText(screenGraphics, text, left + 1, top, 20);
        Utils.drawText(screenGraphics, text, left + 2, top, 20);
        Utils.drawText(screenGraphics, text, left + 3, top, 20);
        Utils.drawText(screenGraphics, text, left, top + 1, 20);
        Utils.drawText(screenGraphics, text, left + 3, top + 1, 20);
        Utils.drawText(screenGraphics, text, left, top + 2, 20);
        Utils.drawText(screenGraphics, text, left + 1, top + 2, 20);
        Utils.drawText(screenGraphics, text, left + 2, top + 2, 20);
        Utils.drawText(screenGraphics, text, left + 3, top + 2, 20);
        screenGraphics.setColor(textColor);
        Utils.drawText(screenGraphics, text, left + 1, top + 1, 20);
        Utils.drawText(screenGraphics, text, left + 2, top + 1, 20);
    }

    // Style 1: single outline around centred text; style 2: bold outlined text.
    private void drawStyledText(int x, int y, String text, int style, int outlineColor, int textColor) {
        switch (style) {
            case 1: {
                // Draws the outline colour on the eight cells around (1, 1) of a 3x3 grid, then
                // the text colour once at the centre.
                int left = x - font.stringWidth(text) / 2;
                int top = y - font.getHeight() / 2;
                screenGraphics.setColor(outlineColor);
                Utils.drawText(screenGraphics, text, left, top, 20);
                Utils.drawText(screenGraphics, text, left + 1, top, 20);
                Utils.drawText(screenGraphics, text, left + 2, top, 20);
                Utils.drawText(screenGraphics, text, left, top + 1, 20);
                Utils.drawText(screenGraphics, text, left, top + 2, 20);
                Utils.drawText(screenGraphics, text, left + 1, top + 2, 20);
                Utils.drawText(screenGraphics, text, left + 2, top + 2, 20);
                Utils.drawText(screenGraphics, text, left + 2, top + 1, 20);
                screenGraphics.setColor(textColor);
                Utils.drawText(screenGraphics, text, left + 1, top + 1, 20);
                return;
            }
            case 2:
                drawOutlinedText(x, y, text, outlineColor, textColor);
                break;
            default:
                break;
        }
    }

    /**
     * Uses fixed outline and text colours; a style other than 1 or 2 draws nothing.
     */
    public final void drawText(int x, int y, String text, int style) {
        drawStyledText(x, y, text, style, 6890006, 16777215);
    }

    /*
    * Runs three menu screens of a Canvas-based game: an animated three-entry main menu, an equipment
    * screen and a skill list. Each runs as a per-frame method that reads key state and moves cursor
    * fields. updateMainMenu draws the map view and three menu frames, and slides them together or
    * apart over several calls using animStep2, spreadStep and menuScroll. resetInput and updateListCursor
    * share partyUnits, tabIndex, listOffset and selectedRow, paging a three-entry window over partyUnits;
    * the chosen entry's buffTargets or skillList then drives the inner list. None of these methods
    * calls another screen directly; each leaves its screen by writing the static nextState.
    */

    /**
     * Row count used when clamping scrollTop after an equip change, while the row navigation uses
     * visibleItemRows instead.
     * Number of rows visible at once; every scroll calculation keeps selection within scrollTop to
     * scrollTop + barMax - 1.
     */
    public int barMax;
    private int songId;
    /**
     * Replaced by a fresh five-zero array after each equip, unequip or cancel in the equipment
     * screen.
     * Per-stat diffs of the highlighted candidate; the stat panel reads 0 as HP, 1 as MP, 2 as
     * attack, 3 as defense and 4 as resistance.
     */
    private int[] pendingCard;
    /**
     * First visible row of currentList in the equipment screen; the selected entry is scrollTop +
     * cursorY.
     * Index in currentList of the first of the three visible popup rows.
     * Index of the first visible list row, shared by the row loop, the scroll bar and the popup
     * position.
     */
    public int scrollTop;

    /**
     * Called once per frame: draws the map view, then either advances the slide animation or draws
     * the resting menu and handles its keys.
     */
    private void updateMainMenu() {
        mapView.render(screenGraphics);
        // While barVisible is set, the menu panels slide in (closing == true) or out
        if (this.barVisible) {
            int i1;
            // With closing set, phase 0 puts the stack at collapsedY fully collapsed, phase 1 moves
            // it up 16 pixels per call until it reaches menuY0, and phase 2 spreads the frames one
            // spreadStep step per call before ending the animation.
            if (this.closing) {
                switch (animStep2) {
                    case 0:
                        this.menuScroll = this.collapsedY;
                        this.spreadStep = 0;
                        ++animStep2;
                        break;
                    case 1:
                        // Overshoot is clamped so the stack stops exactly at menuY0; with collapsedY
                        // 100 and menuY0 59 the steps are 84, 68, then 52, which is clamped to 59.
                        this.menuScroll -= 16;
                        if (this.menuScroll <= this.menuY0) {
                            this.menuScroll = this.menuY0;
                            ++animStep2;
                        }
                        break;
                    case 2:
                        ++this.spreadStep;
                        if (this.spreadStep >= this.animSteps) {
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
                        this.spreadStep = this.animSteps;
                        ++animStep2;
                        break;
                    case 1:
                        --this.spreadStep;
                        if (this.spreadStep <= 0) {
                            ++animStep2;
                            this.spreadStep = 0;
                        }
                        break;
                    case 2:
                        this.menuScroll = this.collapsedY;
                        this.barVisible = false;
                        soundOn = false;
                        nextState = 10;
                        buttonImage = null;
                        animStep2 = 0;
                        return;
                }
            }
            // Each frame's offset from menuScroll is scaled by spreadStep / animSteps, multiplying
            // before dividing to keep integer precision: with cellHeight 40, itemGap 1 and spreadStep 1
            // of 3, frame 2 lands 81 * 1 / 3 = 27 below menuScroll. Drawing from the last index
            // down leaves frame 0 on top, and nothing is highlighted while animating.
            for (i1 = this.slotOrder.length - 1; i1 >= 0; --i1) {
                drawButton(i1, this.menuX, this.menuScroll + (i1 * this.cellHeight + (i1 - 1) * this.itemGap) * this.spreadStep / this.animSteps, false);
            }
            // Returning here skips key handling and clearKeys for every frame of the animation.
            return;
        }
        int i2;
        // Resting layout, equal to the animated one at spreadStep == animSteps; the frame at lastPos is
        // drawn highlighted.
        for (i2 = this.slotOrder.length - 1; i2 >= 0; --i2) {
            drawButton(i2, this.menuX, this.menuY0 + (i2 * this.cellHeight + (i2 - 1) * this.itemGap), this.lastPos == i2);
        }
        if (this.barVisible) {
            return;
        } else if (isKeyRepeated(1028)) {
            this.lastPos = --this.lastPos < 0 ? 2 : this.lastPos;
        } else if (isKeyRepeated(16640)) {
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
                    this.backgroundSprite = hero.sprite;
                    break;
                case 1:
                    nextState = 18;
                    this.listOffset = 0;
                    this.menuPage = 0;
                    this.tabIndex = 0;
                    this.selectedRow = 0;
                    this.partyUnits.selection = 0;
                    this.scrollFirst = 0;
                    this.menuPage = 0;
                    // The first skill description of entry 0 is prepared only when that entry has
                    // a non-empty skill list; draw receives panelWidth - 35, which is 141 while
                    // panelWidth keeps its initial 176.
                    if (((UnitData) this.partyUnits.get(0)).skillList != null && ((UnitData) this.partyUnits.get(0)).skillList.size() != 0) {
                        textBox.setText(skillResults.getDescription(((int[]) ((UnitData) this.partyUnits.get(0)).skillList.get(0))[0]));
                        textBox.layout(font, 1, panelWidth - 35, 50);
                    }
                    break;
                case 2:
                    nextState = 19;
                    this.currentList = defaultList;
                    faceImage = Animation.loadImage("/face/face_mini");
                    this.uiImage2 = Animation.loadImage("/UI/ui_4");
                    this.scrollTop = 0;
                    this.selectedRow = 0;
                    this.currentList.selection = 0;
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
     * calls markActionTime first, and most also set resumed.
     */
    private void resetInput() {
        // animStep 0: hero and slot selection, 1: item list, 2: confirmation
        if (this.animStep == 0) {
            if (isKeyPressed(1028)) {
                markActionTime();
                this.resumed = true;
                // Each entry has three slots, so selectedRow wraps within 0..2 in both directions.
                --this.selectedRow;
                if (this.selectedRow < 0) {
                    this.selectedRow = 2;
                }
            } else if (isKeyPressed(16640)) {
                markActionTime();
                this.resumed = true;
                ++this.selectedRow;
                if (this.selectedRow > 2) {
                    this.selectedRow = 0;
                }
            } else if (isKeyPressed(2064)) {
                markActionTime();
                this.resumed = true;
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
                        this.tabIndex = 2 < this.partyUnits.size() - 1 ? 2 : this.partyUnits.size() - 1;
                        this.listOffset = this.partyUnits.size() - 3 >= 0 ? this.partyUnits.size() - 3 : 0;
                    }
                }
                // A new sprite is built for the entry now under the cursor, from a path made with
                // getText of its unitId, and the slot cursor returns to the first slot.
                this.backgroundSprite = new Animation(new GameWorld("/hero/" + getText(((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).unitId, 2) + ".j10"));
                this.selectedRow = 0;
            } else if (isKeyPressed(8256)) {
                markActionTime();
                this.resumed = true;
                // Stepping past the third visible entry or past the list end scrolls the window
                // forward, and stepping past the last window wraps to entry 0. With 2 entries,
                // tabIndex 1 becomes 2, is pulled back to 1, and listOffset 1 exceeds 2 - 3 = -1,
                // so both reset to 0.
                ++this.tabIndex;
                if (this.tabIndex > 2 || this.tabIndex > this.partyUnits.size() - 1) {
                    this.tabIndex = 2 < this.partyUnits.size() - 1 ? 2 : this.partyUnits.size() - 1;
                    ++this.listOffset;
                    if (this.listOffset > this.partyUnits.size() - 3) {
                        this.tabIndex = 0;
                        this.listOffset = 0;
                    }
                }
                if (this.tabIndex != 1 && this.partyUnits.size() != 1) {
                    this.backgroundSprite.getTable().reset();
                }
                this.backgroundSprite = new Animation(new GameWorld("/hero/" + getText(((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).unitId, 2) + ".j10"));
                this.selectedRow = 0;
            } else if (isKeyPressed(135200)) {
                markActionTime();
                this.resumed = true;
                ++this.animStep;
                // The inner list is rebuilt for the chosen entry and slot through filterItems, and
                // the cursor starts on its first row.
                this.currentList = this.filterItems(this.selectedRow, (UnitData) this.partyUnits.get(this.tabIndex + this.listOffset));
                this.currentList.selection = 0;
                this.cursorY = 0;
                if (((UnitData) this.partyUnits.get(this.tabIndex + this.listOffset)).buffTargets[this.selectedRow] >= 0) {
                    // Slot already holds an item: offer an "unequip" entry at the top
                    this.currentList.insert(0, new int[]{-100, 0});
                    // When other items follow the inserted entry, the cursor starts on the first
                    // of them rather than on the unequip entry.
                    if (this.currentList.size() > 1) {
                        this.currentList.selection = 1;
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
                this.resumed = true;
                // Moving above the first visible row scrolls up one row, and moving above the list
                // top wraps to the last page. With 10 entries and visibleItemRows 4, scrollTop becomes 6
                // and cursorY 3, selecting entry 9. With 2 entries both clamps apply, giving
                // scrollTop 0 and cursorY 1.
                --this.cursorY;
                if (this.cursorY < 0) {
                    --this.scrollTop;
                    this.cursorY = 0;
                    if (this.scrollTop < 0) {
                        this.scrollTop = this.currentList.size() - this.visibleItemRows;
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                        this.cursorY = this.visibleItemRows - 1;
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
                this.resumed = true;
                // Moving below the last visible row scrolls down one row, and scrolling past the
                // end wraps to the top. With 10 entries and visibleItemRows 4, from scrollTop 6 and
                // cursorY 3, scrollTop becomes 7, and 7 + 4 > 10 resets both to 0.
                ++this.cursorY;
                // This wrap compares cursorY alone with the list size, which covers lists shorter
                // than the visible window.
                if (this.cursorY >= this.currentList.size()) {
                    this.cursorY = 0;
                } else if (this.cursorY >= this.visibleItemRows) {
                    ++this.scrollTop;
                    this.cursorY = this.visibleItemRows - 1;
                    if (this.cursorY >= this.currentList.size()) {
                        this.cursorY = this.currentList.size() - 1;
                    }
                    if (this.scrollTop + this.visibleItemRows > this.currentList.size()) {
                        this.scrollTop = 0;
                        this.cursorY = 0;
                    }
                }
            } else if (isKeyPressed(135200)) {
                markActionTime();
                this.resumed = true;
                // On an empty list, confirm does nothing beyond marking the action.
                if (this.currentList.size() == 0) {
                    return;
                }
                // A negative id marks the unequip entry: the slot's current item goes back to
                // stock through addStock, and applyItem receives -selectedRow - 1, so slot 0 is
                // passed as -1 and slot 2 as -3.
                if (((int[]) ((int[]) this.currentList.get(this.scrollTop + this.cursorY)))[0] < 0) {
                    --this.animStep;
                    this.addStock(((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).buffTargets[this.selectedRow], 1, 2);
                    cardDb.applyItem(-this.selectedRow - 1, (UnitData) this.partyUnits.get(this.listOffset + this.tabIndex));
                    // The scroll and cursor are pulled back inside the list, whose size may have
                    // changed. With 3 entries and barMax 4, 0 + 4 >= 2, so scrollTop becomes -1
                    // and is clamped to 0. cursorY is then derived from selection relative to
                    // scrollTop.
                    if (this.scrollTop + this.barMax >= this.currentList.size() - 1) {
                        this.scrollTop = this.currentList.size() - this.barMax;
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                    }
                    if (this.currentList.selection >= this.currentList.size()) {
                        this.currentList.selection = this.currentList.size() - 1;
                        if (this.currentList.selection < 0) {
                            this.currentList.selection = 0;
                        }
                    }
                    this.cursorY = this.currentList.selection - this.scrollTop;
                    this.pendingCard = new int[]{0, 0, 0, 0, 0};
                    return;
                }
                // An item is accepted only when its getCost value does not exceed the entry's
                // level; otherwise the list stays open and only pendingCard is renewed.
                if (cardDb.getCost(((int[]) ((int[]) this.currentList.get(this.scrollTop + this.cursorY)))[0]) <= ((UnitData) this.partyUnits.get(this.tabIndex + this.listOffset)).level) {
                    --this.animStep;
                    // The old item goes back to stock before the new one is applied and one unit
                    // of it is taken with consumeStock. The list is then filtered again so it
                    // reflects the changed stock.
                    if (((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).buffTargets[this.selectedRow] >= 0) {
                        this.addStock(((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).buffTargets[this.selectedRow], 1, 2);
                    }
                    cardDb.applyItem(((int[]) this.currentList.get(this.cursorY + this.scrollTop))[0], (UnitData) this.partyUnits.get(this.listOffset + this.tabIndex));
                    this.consumeStock(((int[]) this.currentList.get(this.cursorY + this.scrollTop))[0], 1, 2);
                    this.currentList = this.filterItems(this.selectedRow, (UnitData) this.partyUnits.get(this.tabIndex + this.listOffset));
                    if (this.scrollTop + this.barMax >= this.currentList.size() - 1) {
                        this.scrollTop = this.currentList.size() - this.barMax;
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                    }
                    if (this.currentList.selection >= this.currentList.size()) {
                        this.currentList.selection = this.currentList.size() - 1;
                        if (this.currentList.selection < 0) {
                            this.currentList.selection = 0;
                        }
                    }
                    this.cursorY = this.currentList.selection - this.scrollTop;
                }
                this.pendingCard = new int[]{0, 0, 0, 0, 0};
                return;
            }
            // Cancelling sets menuState to 3 but leaves animStep at 1.
            if (isKeyPressed(262144)) {
                markActionTime();
                this.resumed = true;
                this.pendingCard = null;
                this.menuState = 3;
                this.pendingCard = new int[]{0, 0, 0, 0, 0};
            }
        } else if (this.animStep == 2) {
            // Confirms the same swap as the list step, but with no level check, and here addStock
            // is always called with the slot's current value.
            if (isKeyPressed(135200)) {
                markActionTime();
                this.resumed = true;
                markVisited(2);
                this.addStock(((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).buffTargets[this.selectedRow], 1, 2);
                cardDb.applyItem(((int[]) this.currentList.get(this.cursorY + this.scrollTop))[0], (UnitData) this.partyUnits.get(this.listOffset + this.tabIndex));
                this.consumeStock(((int[]) this.currentList.get(this.cursorY + this.scrollTop))[0], 1, 2);
                this.currentList = this.filterItems(this.selectedRow, (UnitData) this.partyUnits.get(this.listOffset + this.tabIndex));
                if (this.scrollTop + this.barMax >= this.currentList.size() - 1) {
                    this.scrollTop = this.currentList.size() - this.barMax;
                    if (this.scrollTop < 0) {
                        this.scrollTop = 0;
                    }
                }
                if (this.currentList.selection >= this.currentList.size()) {
                    this.currentList.selection = this.currentList.size() - 1;
                    if (this.currentList.selection < 0) {
                        this.currentList.selection = 0;
                    }
                }
                this.cursorY = this.currentList.selection - this.scrollTop;
                this.pendingCard = new int[]{0, 0, 0, 0, 0};
            } else if (isKeyPressed(262144)) {
                markActionTime();
                this.resumed = true;
                markSeen(2);
                --this.animStep;
                this.pendingCard = new int[]{0, 0, 0, 0, 0};
            }
        }
    }

    /**
     * Per-frame input for the skill list screen, active only while animStep is 0. Row keys scroll
     * the skills of partyUnits entry menuPage, and tab keys page through partyUnits as resetInput
     * does. Every move rebuilds textBox with the selected skill's description and draws it hidden.
     */
    private void updateListCursor() {
        if (this.animStep == 0) {
            if (isKeyPressed(1028)) {
                markActionTime();
                // Moving above the window scrolls up, and moving above the first skill wraps to
                // the last window. With 7 skills and visibleSkillRows 4, scrollFirst becomes 3 and
                // selectedRow 3, selecting skill 6. With 2 skills, scrollFirst clamps to 0 and
                // selectedRow becomes 1.
                --this.selectedRow;
                if (this.selectedRow < 0) {
                    this.selectedRow = 0;
                    --this.scrollFirst;
                    if (this.scrollFirst < 0) {
                        this.scrollFirst = ((UnitData) this.partyUnits.get(this.menuPage)).skillList.size() - this.visibleSkillRows;
                        this.selectedRow = this.visibleSkillRows - 1;
                        if (this.scrollFirst < 0) {
                            this.scrollFirst = 0;
                            this.selectedRow = ((UnitData) this.partyUnits.get(this.menuPage)).skillList.size() - 1;
                        }
                    }
                }
                // The refresh reads the entry at listOffset + tabIndex, which the tab keys keep
                // equal to menuPage, and is skipped when that entry has no skills. A new TextLine
                // sized to the font height replaces the old one each time.
                if (((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList != null && ((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.size() > 0) {
                    textBox = new TextLine(font.getHeight());
                    textBox.setText(skillResults.getDescription(((int[]) ((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.get(this.scrollFirst + this.selectedRow))[0]));
                    textBox.layout(font, 1, panelWidth - 35, 50);
                    textBox.setVisible(false);
                    return;
                }
            } else if (isKeyPressed(16640)) {
                markActionTime();
                // Moving past the window scrolls down one row, and moving past the last skill
                // wraps to the top.
                ++this.selectedRow;
                if (this.selectedRow >= this.visibleSkillRows) {
                    this.selectedRow = this.visibleSkillRows - 1;
                    ++this.scrollFirst;
                    if (this.scrollFirst + this.visibleSkillRows > ((UnitData) this.partyUnits.get(this.menuPage)).skillList.size()) {
                        this.scrollFirst = 0;
                        this.selectedRow = 0;
                    }
                }
                // Catches lists shorter than the window: with 2 skills and visibleSkillRows 4,
                // selectedRow 1 becomes 2 and wraps to 0 here.
                if (this.selectedRow > ((UnitData) this.partyUnits.get(this.menuPage)).skillList.size() - 1) {
                    this.selectedRow = 0;
                }
                if (((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList != null && ((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.size() > 0) {
                    textBox = new TextLine(font.getHeight());
                    textBox.setText(skillResults.getDescription(((int[]) ((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.get(this.scrollFirst + this.selectedRow))[0]));
                    textBox.layout(font, 1, panelWidth - 35, 50);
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
                        this.tabIndex = 2 < this.partyUnits.size() - 1 ? 2 : this.partyUnits.size() - 1;
                        this.listOffset = this.partyUnits.size() - 3 >= 0 ? this.partyUnits.size() - 3 : 0;
                    }
                }
                // menuPage follows the new entry and the skill cursor restarts at the top, so the
                // description shown is that entry's first skill.
                this.menuPage = this.listOffset + this.tabIndex;
                this.selectedRow = 0;
                this.scrollFirst = 0;
                if (((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList != null && ((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.size() > 0) {
                    textBox = new TextLine(font.getHeight());
                    textBox.setText(skillResults.getDescription(((int[]) ((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.get(this.scrollFirst + this.selectedRow))[0]));
                    textBox.layout(font, 1, panelWidth - 35, 50);
                    textBox.setVisible(false);
                    return;
                }
            } else if (isKeyPressed(8256)) {
                markActionTime();
                ++this.tabIndex;
                if (this.tabIndex > 2 || this.tabIndex > this.partyUnits.size() - 1) {
                    this.tabIndex = 2 < this.partyUnits.size() - 1 ? 2 : this.partyUnits.size() - 1;
                    ++this.listOffset;
                    if (this.listOffset > this.partyUnits.size() - 3) {
                        this.tabIndex = 0;
                        this.listOffset = 0;
                    }
                    // With fewer than three entries the window never scrolls, so listOffset stays
                    // 0.
                    if (this.partyUnits.size() < 3) {
                        this.listOffset = 0;
                    }
                }
                this.menuPage = this.listOffset + this.tabIndex;
                this.selectedRow = 0;
                this.scrollFirst = 0;
                if (((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList != null && ((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.size() > 0) {
                    textBox = new TextLine(font.getHeight());
                    textBox.setText(skillResults.getDescription(((int[]) ((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.get(this.scrollFirst + this.selectedRow))[0]));
                    textBox.layout(font, 1, panelWidth - 35, 50);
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


    /*
    * Runs an item and card menu and a second tabbed list menu on a 320 by 240 canvas, and draws the
    * framed panels and scroll bar they use. handleInput walks a three-stage state machine in
    * animStep: 0 browses currentList, 1 picks one of two actions with cursorY, and 2 picks a target
    * from equippedList or a quantity in dialogStep. updateMenu runs a similar two-stage flow over
    * lists taken from gridLists by gridIndex and tabIndex. Both keep currentList.selection equal to
    * scrollTop plus selectedRow, with barMax rows on screen, and both end each pass with
    * clearKeys(0). The drawing helpers share screenGraphics and the lazily loaded static uiImage.
    */


    /**
     * Reads one key per call and moves the item menu between its stages; each branch edits the
     * shared cursor fields and then clearKeys(0) drops the keys so one press acts once.
     */
    private void handleInput() {
        if (animStep == 0) {
            if (isKeyPressed(1028)) {
                markActionTime();
                resumed = true;
                // Empty-list guard, so wrapping cannot set selection to size() - 1 = -1.
                if (currentList.size() > 0) {
                    currentList.selection--;
                    // Wrap from the top to the last entry: with 10 entries and barMax 5, selection
                    // becomes 9, scrollTop 5 and selectedRow 4.
                    if (currentList.selection < 0) {
                        currentList.selection = currentList.size() - 1;
                        scrollTop = (currentList.selection - barMax) + 1;
                    }
                    // A list shorter than barMax makes the wrap formula negative, so it is clamped
                    // to 0.
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                    // Scrolls up just enough to keep the new slot visible.
                    if (currentList.selection < scrollTop) {
                        scrollTop = currentList.selection;
                    }
                    selectedRow = currentList.selection - scrollTop;
                }
            } else if (isKeyPressed(16640)) {
                markActionTime();
                resumed = true;
                if (currentList.size() > 0) {
                    currentList.selection++;
                    // Wrap from the last entry back to the top of the list.
                    if (currentList.selection > currentList.size() - 1) {
                        currentList.selection = 0;
                        scrollTop = 0;
                    }
                    // Scrolls down when the slot leaves the window: barMax 5, scrollTop 0 and
                    // selection 5 give scrollTop 1 and selectedRow 4.
                    if (currentList.selection > (scrollTop + barMax) - 1) {
                        scrollTop = (currentList.selection - barMax) + 1;
                    }
                    selectedRow = currentList.selection - scrollTop;
                }
            } else if (isKeyPressed(2064)) {
                markActionTime();
                resumed = true;
                // Tabs cycle 0..2 backwards; selection is reset on the old list before selectItem
                // swaps in the new one.
                tabIndex--;
                if (tabIndex < 0) {
                    tabIndex = 2;
                }
                selectedRow = 0;
                currentList.selection = 0;
                scrollTop = 0;
                selectItem(tabIndex);
            } else if (isKeyPressed(8256)) {
                markActionTime();
                resumed = true;
                tabIndex++;
                if (tabIndex > 2) {
                    tabIndex = 0;
                }
                selectedRow = 0;
                currentList.selection = 0;
                scrollTop = 0;
                selectItem(tabIndex);
            } else if (isKeyPressed(135200)) {
                markActionTime();
                resumed = true;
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
                resumed = true;
                markSeen(animStep);
                // Back leaves the menu by setting nextState 15 and resets all cursor state so the
                // next visit starts at the top.
                nextState = 15;
                selectedRow = 0;
                defaultList.selection = 0;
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
                // Tab 0 offers the whole partyUnits as targets and reads levels from equipResult.
                if (tabIndex == 0) {
                    equippedList = partyUnits;
                    if (cursorY == 0) {
                        // Action 0 is refused and the menu returns to stage 1 for level -2 and for
                        // ids 8, 9, 16 to 24 and 31.
                        if (equipResult.getLevel(((int[]) currentList.get(currentList.selection))[0]) == -2 || (((int[]) currentList.get(currentList.selection))[0] >= 16 && ((int[]) currentList.get(currentList.selection))[0] <= 24) || ((int[]) currentList.get(currentList.selection))[0] == 8 || ((int[]) currentList.get(currentList.selection))[0] == 9 || ((int[]) currentList.get(currentList.selection))[0] == 31) {
                            equippedList = null;
                            animStep--;
                        }
                        // Id 25 takes no target: if some partyUnits entry has level 24 and
                        // isChargeActive(6) is false it posts pendingEvent 6, otherwise it applies
                        // to every entry.
                        if (((int[]) currentList.get(currentList.selection))[0] == 25) {
                            boolean found = false;
                            for (int i = 0; i < partyUnits.size(); i++) {
                                if (((UnitData) partyUnits.get(i)).level == 24) {
                                    found = true;
                                }
                            }
                            if (found && !isChargeActive(6)) {
                                resumed = true;
                                exitRequested = true;
                                pendingEvent = 6;
                                boxVisible = true;
                                animStep--;
                                setScreenState(nextState);
                            } else {
                                GameData gameData = equipResult;
                                ObjectList objectList = partyUnits;
                                int id = 25;
                                GameData gameData2 = gameData;
                                // applyEffect(25, ...) runs once for each entry, so one use
                                // reaches every member of partyUnits.
                                for (int i = 0; i < objectList.size(); i++) {
                                    gameData2.applyEffect(25, (UnitData) objectList.get(i));
                                }
                                // Back to stage 1 and one unit of id 25 is consumed.
                                animStep--;
                                consumeStock(25, 1, 1);
                                // When consuming removed the last row, the selection moves up one
                                // and scrollTop is pulled back: 6 entries left with barMax 5 give
                                // scrollTop 1.
                                if (currentList.size() <= currentList.selection) {
                                    scrollTop = currentList.size() - barMax;
                                    if (scrollTop < 0) {
                                        scrollTop = 0;
                                    }
                                    currentList.selection = currentList.selection == 0 ? 0 : currentList.selection - 1;
                                }
                                // If the list is now empty or the row under the cursor is no
                                // longer id 25, the menu drops a further stage to the list.
                                if (currentList.size() == 0 || ((int[]) currentList.get(currentList.selection))[0] != 25) {
                                    if (scrollTop < 0) {
                                        scrollTop = 0;
                                    }
                                    animStep--;
                                }
                            }
                        }
                    } else if (cursorY == 1 && (equipResult.getLevel(((int[]) currentList.get(currentList.selection))[0]) < 0 || ((int[]) currentList.get(currentList.selection))[0] == 25 || ((int[]) currentList.get(currentList.selection))[0] == 26)) {
                        // Action 1 is refused for negative levels and for ids 25 and 26.
                        equippedList = null;
                        animStep--;
                    }
                } else {
                    // Other tabs offer only the partyUnits entries for which cardDb.matchesPlayer
                    // accepts the selected id.
                    equippedList = new ObjectList();
                    for (int i = 0; i < partyUnits.size(); i++) {
                        if (cardDb.matchesPlayer(((int[]) currentList.get(currentList.selection))[0], (UnitData) partyUnits.get(i))) {
                            equippedList.add((UnitData) partyUnits.get(i));
                        }
                    }
                    if (cursorY != 0 && cursorY == 1 && cardDb.getLevel(((int[]) currentList.get(currentList.selection))[0]) < 0) {
                        equippedList = null;
                        animStep--;
                    }
                }
            }
        } else if (animStep == 2) {
            // Keys count only while the target list is open (colCount 2) or the quantity picker is
            // live (detailOpen with priceDialogStep 1); otherwise they are dropped.
            if ((colCount == 2 || detailOpen) && !(detailOpen && priceDialogStep != 1)) {
                if (isKeyPressed(1028)) {
                    markActionTime();
                    // Tens step up in the picker: with count 35, dialogStep 7 goes 17, 27, then 37
                    // exceeds 35 and wraps to 1; at exactly 35 it falls to 35 % 10 = 5.
                    if (detailOpen) {
                        if (dialogStep == ((int[]) currentList.get(currentList.selection))[1]) {
                            dialogStep %= 10;
                        } else {
                            dialogStep += 10;
                            if (dialogStep > ((int[]) currentList.get(currentList.selection))[1] || dialogStep > 99) {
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
                            dialogStep = ((int[]) currentList.get(currentList.selection))[1];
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
                            if (dialogStep > ((int[]) currentList.get(currentList.selection))[1]) {
                                dialogStep = ((int[]) currentList.get(currentList.selection))[1];
                            }
                        }
                    }
                } else if (isKeyPressed(8256)) {
                    markActionTime();
                    if (detailOpen) {
                        // Plus one past 99 or past the count wraps to 1.
                        dialogStep++;
                        if (dialogStep > 99 || dialogStep > ((int[]) currentList.get(currentList.selection))[1]) {
                            dialogStep = 1;
                        }
                    }
                } else if (isKeyPressed(262144)) {
                    // Back closes whichever part is open: the picker through priceDialogStep 2, the
                    // target list through colCount 3.
                    markSeen(animStep);
                    markActionTime();
                    listIndex = 0;
                    if (!detailOpen) {
                        colCount = 3;
                    } else {
                        priceDialogStep = 2;
                    }
                } else if (isKeyPressed(135200)) {
                    markActionTime();
                    if (!detailOpen) {
                        colCount = 3;
                    } else {
                        priceDialogStep = 2;
                    }
                    // Confirm also closes the open part before acting on the choice.
                    barFull = true;
                    markVisited(animStep);
                    // Action 1 needs a positive level (tab 0 also excludes 25 and 26); addStock
                    // gets dialogStep * level / 10, so level 50 and quantity 3 give 15 and level 7
                    // with quantity 1 gives 0.
                    if (cursorY == 1) {
                        if ((tabIndex != 0 && cardDb.getLevel(((int[]) currentList.get(currentList.selection))[0]) > 0) || (tabIndex == 0 && equipResult.getLevel(((int[]) currentList.get(currentList.selection))[0]) > 0 && ((int[]) currentList.get(currentList.selection))[0] != 25 && ((int[]) currentList.get(currentList.selection))[0] != 26)) {
                            if (tabIndex == 0) {
                                addStock(-1, (dialogStep * equipResult.getLevel(((int[]) currentList.get(currentList.selection))[0])) / 10, 3);
                                consumeStock(((int[]) currentList.get(currentList.selection))[0], dialogStep, 1);
                            } else {
                                addStock(-1, (dialogStep * cardDb.getLevel(((int[]) currentList.get(currentList.selection))[0])) / 10, 3);
                                consumeStock(((int[]) currentList.get(currentList.selection))[0], dialogStep, 2);
                            }
                            // Refresh the list, return to stage 0 and keep the cursor inside the
                            // possibly shorter list.
                            selectItem(tabIndex);
                            priceDialogStep = 0;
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
                            if (((int[]) currentList.get(currentList.selection))[0] == 26) {
                                for (int i = 0; i < ((UnitData) equippedList.get(listIndex)).skillList.size(); i++) {
                                    if (((int[]) ((UnitData) equippedList.get(listIndex)).skillList.get(i))[1] < 10 && ((int[]) ((UnitData) equippedList.get(listIndex)).skillList.get(i))[0] != 27) {
                                        ready = false;
                                    }
                                }
                            }
                            // Item 26 stays unused when no skill is below level 10
                            if (((int[]) currentList.get(currentList.selection))[0] == 26 && ready) {
                                colCount = 2;
                                return;
                            }
                            // Apply the item to the picked target, consume one unit and rebuild
                            // the list.
                            equipResult.applyEffect(((int[]) currentList.get(currentList.selection))[0], (UnitData) equippedList.get(listIndex));
                            consumeStock(((int[]) currentList.get(currentList.selection))[0], 1, 1);
                            selectItem(tabIndex);
                            // If the list became shorter than barMax the cursor jumps back to the
                            // first entry.
                            if (scrollTop + barMax > currentList.size()) {
                                scrollTop = currentList.size() - barMax;
                                if (scrollTop < 0) {
                                    currentList.selection = 0;
                                    scrollTop = 0;
                                }
                            }
                        } else if (cardDb.getCost(((int[]) currentList.get(currentList.selection))[0]) > ((UnitData) equippedList.get(listIndex)).level) {
                            // A card whose cost exceeds the target's level is not applied and the
                            // target list stays open.
                            colCount = 2;
                        } else {
                            // skillTarget is computed before applyItem is called; after the card
                            // is consumed, a result in 0..122 is added to kind 2 stock.
                            int skillTarget = ((UnitData) equippedList.get(listIndex)).getBuffTarget(cardDb.getCategory(((int[]) currentList.get(currentList.selection))[0]));
                            cardDb.applyItem(((int[]) currentList.get(currentList.selection))[0], (UnitData) equippedList.get(listIndex));
                            consumeStock(((int[]) currentList.get(currentList.selection))[0], 1, 2);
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
        // entries, scrollTop 3 and selectedRow 4: scrollTop becomes 2, 4 + 2 = 6 fits, selection ends
        // at 6.
        if (selectedRow + scrollTop >= currentList.size() || currentList.selection >= currentList.size()) {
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
        // Restores selection = scrollTop + selectedRow for every later key handler.
        currentList.selection = scrollTop + selectedRow;
    }

    /**
     * Centres the panel on the 320 by 240 screen, insets the list 10 px and leaves room below it
     * for a glyphRects[boxBorder2] row plus 10 px, then draws the frame from drawButton 17 px
     * above the panel.
     */
    private void drawListPanel(int selected, ObjectList list) {
        int x = (320 - panelWidth) / 2;
        int y = (240 - panelHeight) / 2;
        drawPanel(x, y, panelWidth, panelHeight);
        drawShopPanel(x + 10, y + 10, panelWidth - 20, (panelHeight - 20) - glyphRects[boxBorder2][heightIndex] - 10, selected, list);
        drawButton(2, (320 - (buttonRects[buttonCapRow][widthIndex] << 1) - buttonRects[0][widthIndex]) / 2, y - 17, true);
    }

    /**
     * Rebuilds teamUnits from scratch with the partyUnits entries that have both inTeam and inParty,
     * in order; reads partyUnits, so buildPartyList must run first.
     */
    private void buildTeamList() {
        teamUnits = new ObjectList();
        for (int i = 0; i < partyUnits.size(); i++) {
            if (((UnitData) partyUnits.get(i)).inTeam && ((UnitData) partyUnits.get(i)).inParty) {
                teamUnits.add((UnitData) partyUnits.get(i));
            }
        }
    }

    /**
     * Rebuilds partyUnits from knownUnits keeping only entries with inParty, dropping whatever the
     * list held before.
     */
    private void buildPartyList() {
        partyUnits = new ObjectList();
        for (int i = 0; i < knownUnits.size(); i++) {
            if (((UnitData) knownUnits.get(i)).inParty) {
                partyUnits.add((UnitData) knownUnits.get(i));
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
                resumed = true;
                currentList.selection--;
                if (currentList.selection < 0) {
                    currentList.selection = currentList.size() - 1;
                    scrollTop = (currentList.selection - barMax) + 1;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                }
                // Scrolls up to keep the selected slot visible, as in handleInput.
                if (currentList.selection < scrollTop) {
                    scrollTop = currentList.selection;
                }
                selectedRow = currentList.selection - scrollTop;
            } else if (isKeyPressed(16640)) {
                markActionTime();
                resumed = true;
                currentList.selection++;
                if (currentList.selection > currentList.size() - 1) {
                    currentList.selection = 0;
                    scrollTop = 0;
                }
                if (currentList.selection > (scrollTop + barMax) - 1) {
                    scrollTop = (currentList.selection - barMax) + 1;
                }
                selectedRow = currentList.selection - scrollTop;
            } else if (isKeyPressed(2064)) {
                markActionTime();
                resumed = true;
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
                    currentList.selection = 0;
                    scrollTop = 0;
                    int tab = tabIndex;
                    int gridRow = gridIndex;
                    // The new list comes from the row chosen by gridIndex and the column of the
                    // new tab.
                    currentList = gridLists[gridRow][tab];
                }
            } else if (isKeyPressed(8256)) {
                markActionTime();
                resumed = true;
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
                    currentList.selection = 0;
                    scrollTop = 0;
                    int tab = tabIndex;
                    int gridRow = gridIndex;
                    currentList = gridLists[gridRow][tab];
                }
            } else if (isKeyPressed(135200)) {
                markActionTime();
                resumed = true;
                // Confirm goes straight to stage 1 without checking the list.
                animStep++;
            } else if (isKeyPressed(262144)) {
                markActionTime();
                resumed = true;
                markSeen(animStep);
                // Back hands control on by setting scriptAct.loadStep to 2 and resets the cursor.
                scriptAct.loadStep = 2;
                selectedRow = 0;
                currentList.selection = 0;
                tabIndex = 0;
            }
            clearKeys(0);
        } else if (animStep == 1) {
            // Without boldFlag stage 1 is a plain confirm: back closes it, confirm posts
            // pendingEvent 4 and sets boxVisible, which freezes this method.
            if (!boldFlag) {
                if (isKeyPressed(262144)) {
                    markSeen(animStep);
                    priceDialogStep = 2;
                } else if (isKeyPressed(135200)) {
                    boxVisible = true;
                    pendingEvent = 4;
                    setScreenState(nextState);
                    resumed = true;
                }
                clearKeys(0);
            } else if (isKeyPressed(1028)) {
                markActionTime();
                dialogStep += 10;
                if (dialogStep > 99) {
                    dialogStep -= 100;
                }
                while (findTerminatorId() < lookupScaled(selectedItemId, dialogStep, selectedItemKind)) {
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
                while (findTerminatorId() < lookupScaled(selectedItemId, dialogStep, selectedItemKind)) {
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
                    while (findTerminatorId() < lookupScaled(selectedItemId, dialogStep, selectedItemKind)) {
                        dialogStep--;
                    }
                }
            } else if (isKeyPressed(8256)) {
                dialogStep++;
                // Plus one wraps to 1 past 99 or once the price would exceed findTerminatorId().
                if (dialogStep > 99 || findTerminatorId() < lookupScaled(selectedItemId, dialogStep, selectedItemKind)) {
                    dialogStep = 1;
                }
            } else if (isKeyPressed(262144)) {
                markSeen(animStep);
                priceDialogStep = 2;
            } else if (isKeyPressed(135200)) {
                markVisited(animStep);
                // Confirm calls consumeStock with id -1 and kind 3 for the price, then adds
                // dialogStep of selectedItemId as kind 1 on tab 0 or kind 2 on other tabs.
                consumeStock(-1, lookupScaled(selectedItemId, dialogStep, selectedItemKind), 3);
                if (tabIndex == 0) {
                    addStock(selectedItemId, dialogStep, 1);
                } else {
                    addStock(selectedItemId, dialogStep, 2);
                }
                priceDialogStep = 2;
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
    public static void drawPanel(int x, int y, int width, int height) {
        drawFramedBox(x, y, width, height, new int[]{16157468});
        drawBox(x, y, width, height);
    }

    /**
     * Spans the full 320 px width whatever x is; the title is bracketed and drawn twice one pixel
     * apart to thicken the strokes.
     */
    public final void drawTitledPanel(int x, int y, int width, int height, int[] colors, String text) {
        drawFramedBox(0, y, 320, height, colors);
        if (text != null) {
            Utils.drawGradient(screenGraphics, 16680989, 16774543, 7, y + 6, 306, 306, font.getHeight() + 3, true);
            screenGraphics.setColor(16777215);
            Utils.drawText(screenGraphics, "[ " + text + " ]", 15, y + 8, 20);
            Utils.drawText(screenGraphics, "[ " + text + " ]", 16, y + 8, 20);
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
    private static void drawBox(int x, int y, int width, int height) {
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

    /*
    * Draws interface pieces on a 320 by 240 canvas through the shared static screenGraphics: bordered
    * frames, digit strings built from glyph rectangles in uiImage, signed numbers from uiImage2, face
    * icons and buttons. Most drawing helpers reset the clip to the full screen before drawing, so
    * callers need not restore it. Item lists are built from allItems, whose entries are int arrays
    * with the item id in element 0, and are filtered through cardDb. Shop result lists are read once
    * from a resource into gridLists. tweenRect keeps its step counter in the static tweenStep, so only
    * one tween can run at a time.
    */


	public static void drawFrame(int x, int y, int width, int height) {
		screenGraphics.setClip(x, y, width, height);
		// Each edge band is drawn only when the side is longer than two corner pieces; with a
		// corner width of 5 and a width of 20, the top band starts at x+5 and spans 10 pixels.
		// Each band is 3 pixels thick with a one-pixel line drawn over its middle row.
		if (width > 2 * glyphRects[frameBase][widthIndex]) {
			screenGraphics.setColor(9518848);
			screenGraphics.fillRect(x + glyphRects[frameBase][widthIndex], y, width - 2 * glyphRects[frameBase][widthIndex], 3);
			screenGraphics.setColor(16180872);
			screenGraphics.drawLine(x + glyphRects[frameBase][widthIndex], y + 1, x + width - glyphRects[frameBase][widthIndex], y + 1);
			screenGraphics.setColor(9518848);
			screenGraphics.fillRect(x + glyphRects[frameBase][widthIndex], y + height - 3, width - 2 * glyphRects[frameBase][widthIndex], 3);
			screenGraphics.setColor(15971935);
			screenGraphics.drawLine(x + glyphRects[frameBase][widthIndex], y + height - 2, x + width - glyphRects[frameBase][widthIndex], y + height - 2);
		}

		if (height > 2 * glyphRects[frameBase][heightIndex]) {
			screenGraphics.setColor(9518848);
			screenGraphics.fillRect(x, y + glyphRects[frameBase][heightIndex], 3, height - 2 * glyphRects[frameBase][heightIndex]);
			screenGraphics.setColor(16109171);
			screenGraphics.drawLine(x + 1, y + glyphRects[frameBase][heightIndex], x + 1, y + height - glyphRects[frameBase][heightIndex]);
			screenGraphics.setColor(9518848);
			screenGraphics.fillRect(x + width - 3, y + glyphRects[frameBase][heightIndex], 3, height - 2 * glyphRects[frameBase][heightIndex]);
			screenGraphics.setColor(16109171);
			screenGraphics.drawLine(x + width - 2, y + glyphRects[frameBase][heightIndex], x + width - 2, y + height - glyphRects[frameBase][heightIndex]);
		}

		// corner pieces
		screenGraphics.setClip(x, y, width, height);
		// Corners are drawn last so they cover the ends of the edge bands.
		Animation.drawImageRect(screenGraphics, uiImage, x, y, glyphRects[frameBase]);
		Animation.drawImageRect(screenGraphics, uiImage, x + width - glyphRects[frameBase + 1][widthIndex], y, glyphRects[frameBase + 2]);
		Animation.drawImageRect(screenGraphics, uiImage, x, y + height - glyphRects[frameBase + 2][heightIndex], glyphRects[frameBase + 1]);
		Animation.drawImageRect(screenGraphics, uiImage, x + width - glyphRects[frameBase + 3][widthIndex],
				y + height - glyphRects[frameBase + 3][heightIndex], glyphRects[frameBase + 3]);
	}

	private static int drawDigits(int value, Graphics graphics, int x, int y, int kind, int align) {
		return drawDigits(value, graphics, x, y, kind, align, 1);
	}

	/**
	 * Negative values draw nothing and return x unchanged. With align 4, x is the left edge and
	 * the return value is the right end. With align 8, x is the right edge and the return value is
	 * the left edge. Any other align draws nothing.
	 */
	private static int drawDigits(int value, Graphics graphics, int x, int y, int kind, int align, int minDigits) {
		if (value < 0)
			return x;
		byte[] digits;
		int length;
		// left-pad with zeros up to minDigits
		if ((length = (digits = Utils.toDigits(value)).length) < minDigits) {
			byte[] padded = new byte[minDigits];
			for (int j = 0; j < minDigits; j++)
				if (j < minDigits - length)
					padded[j] = 0;
				else
					padded[j] = digits[j - (minDigits - length)];
			digits = padded;
		}
		int base = 0;
		// Glyph index is base plus digit. Kind 0 starts at largeDigitGlyph (30), kind 1 at smallDigitGlyph (19),
		// and any other kind at 0.
		switch (kind) {
		case 0:
			base = largeDigitGlyph;
			break;
		case 1:
			base = smallDigitGlyph;
		}
		int cursor = x;
		screenGraphics.setClip(0, 0, 320, 240);
		if (align == 4)
			for (int k = 0; k < digits.length; k++) {
				Animation.drawImageRect(graphics, uiImage, cursor, y, glyphRects[base + digits[k]]);
				// Advancing by one pixel less than the glyph width makes neighbouring digits
				// overlap by a pixel.
				cursor += (glyphRects[base + digits[k]][widthIndex] - 1);
			}
		else if (align == 8)
			for (int k = digits.length - 1; k >= 0; k--) {
				cursor -= (glyphRects[base + digits[k]][widthIndex] - 1);
				Animation.drawImageRect(graphics, uiImage, cursor, y, glyphRects[base + digits[k]]);
			}
		return cursor;
	}

	/**
	 * Draws left, a separator glyph at smallDigitGlyph+10, then right, all with kind-1 digits. With align
	 * 8, x is the right edge and the pieces are laid out from right to left. Any other align draws
	 * nothing and returns 0.
	 */
	private static int drawPair(int left, int right, Graphics graphics, int x, int y, int spare, int align) {
		int barBase = smallDigitGlyph;
		screenGraphics.setClip(0, 0, 320, 240);
		if (align == 4) {
			int next = drawDigits(left, graphics, x, y, 1, align);
			Animation.drawImageRect(graphics, uiImage, next, y, glyphRects[barBase + 10]);
			return drawDigits(right, graphics, next + (glyphRects[barBase + 10][widthIndex] - 1), y, 1, align);
		} else if (align == 8) {
			int next = drawDigits(right, graphics, x, y, 1, align);
			Animation.drawImageRect(graphics, uiImage, next - glyphRects[barBase + 10][widthIndex] + 1, y, glyphRects[barBase + 10]);
			return drawDigits(left, graphics, next - glyphRects[barBase + 10][widthIndex] + 1, y, 1, align);
		}
		return 0;
	}

	/**
	 * Zero draws nothing. An 8 by 8 sign glyph from the source region at (0, rowOffset) is placed
	 * before the digits, and digit widths come from glyphRect.
	 */
	private void drawSignedNumber(int value, int x, int y, int align) {
		if (value == 0)
			return;
		x++;
		byte[] digits = Utils.toDigits(Math.abs(value));
		// negative values use the second glyph row
		int rowOffset = 0;
		// Negative values read their glyphs 8 pixels lower in uiImage2.
		if (value < 0)
			rowOffset += 8;
		int cursor = x;
		if (align == 8) {
			// Digits are taken from last to first so each one is placed to the left of the one
			// before it, and the sign ends up left of them all.
			for (int k = 0; k < digits.length; k++) {
				short[] glyph = glyphRect(digits[digits.length - 1 - k]);
				cursor -= glyph[2];
				screenGraphics.setClip(0, 0, 320, 240);
				Animation.drawImageRegion(screenGraphics, uiImage2, glyph[0], glyph[1] + rowOffset, glyph[2], glyph[3], cursor, y, 0);
			}

			screenGraphics.setClip(0, 0, 320, 240);
			Animation.drawImageRegion(screenGraphics, uiImage2, 0, rowOffset, 8, 8, cursor - 8, y, 0);
		} else if (align == 4) {
			screenGraphics.setClip(0, 0, 320, 240);
			Animation.drawImageRegion(screenGraphics, uiImage2, 0, rowOffset, 8, 8, x, y, 0);
			cursor += 8;
			for (int k = 0; k < digits.length; k++) {
				short[] glyph = glyphRect(digits[k]);
				screenGraphics.setClip(0, 0, 320, 240);
				Animation.drawImageRegion(screenGraphics, uiImage2, glyph[0], glyph[1] + rowOffset, glyph[2], glyph[3], cursor, y, 0);
				cursor += glyph[2];
			}
		}
	}

	/**
	 * Element 0 is the source x, element 2 is the width used to advance the cursor, and element 3
	 * is the height.
	 */
	private static short[] glyphRect(byte index) {
		switch (index) {
		case 0:
			return new short[] { 77, 0, 8, 8 };
		case 1:
			return new short[] { 8, 0, 6, 8 };
		case 2:
			return new short[] { 14, 0, 7, 8 };
		default:
			// Subtraction binds tighter than the shift, so index 5 gives 21 + (2 << 3) = 37, and
			// index 9 gives 69, whose 8-pixel glyph ends at 77, where digit 0 begins.
			return new short[] { (short) (21 + (index - 3 << 3)), 0, 8, 8 };
		}
	}

	private void drawSlot(int id, int mode, int x, int y, boolean showEmpty) {
		int slot;
		// slot 2 is drawn with the icon of slot 3, sharing the flag of slot 2
		if ((slot = id - 1001) == 2) {
			slot++;
			this.flagsArray[slot] = this.flagsArray[slot - 1];
		}
		screenGraphics.setClip(0, 0, 320, 240);
		// Mode 0 draws nothing. Mode 1 draws a 40 by 40 face from faceImage2. Mode 2 draws a 20 by
		// 20 face, or the tile at x 100 when showEmpty is set and the slot's flag is false.
		switch (mode) {
		case 0:
			break;
		case 1:
			Animation.drawImageRegion(screenGraphics, faceImage2, slot * 40, 0, 40, 40, x, y, 0);
			break;
		case 2:
			if (this.flagsArray[slot] || !showEmpty) {
				Animation.drawImageRegion(screenGraphics, faceImage, slot * 20, 0, 20, 20, x, y, 0);
			} else {
				Animation.drawImageRegion(screenGraphics, faceImage, 100, 0, 20, 20, x, y, 0);
			}
		}
	}

	private static void drawBackground(boolean clear) {
		if (clear)
			Utils.fillTransRect(screenGraphics, 0, 0, 320, 240, mapView.leafColor, mapView.leafAlpha);
	}

	private static void drawButton(Graphics graphics, int x, int y, int index, boolean pressed) {
		screenGraphics.setClip(0, 0, 320, 240);
		// the shadow is drawn offset by one pixel; the face only when not pressed
		if (index == Settings.dialogLeftButton || index == Settings.dialogRightButton) {
			Animation.drawImageRect(graphics, uiImage, x + 1, y + 1, glyphRects[index + 1]);
			if (!pressed)
				Animation.drawImageRect(graphics, uiImage, x, y, glyphRects[index]);
		} else {
			Animation.drawImageRect(graphics, buttonImage, x + 1, y + 1, buttonRects[index + 1]);
			if (!pressed)
				Animation.drawImageRect(graphics, buttonImage, x, y, buttonRects[index]);
		}
	}

	/**
	 * A null unit keeps every item of the category; otherwise an item must also pass matchesPlayer
	 * for that unit. Returns a new list each call.
	 */
	private static ObjectList filterItems(int category, UnitData unit) {
		ObjectList result = new ObjectList();
		for (int i = 0; i < allItems.size(); i++)
			if (cardDb.getCategory(((int[]) allItems.get(i))[0]) == category
					&& ((unit != null && cardDb.matchesPlayer(((int[]) allItems.get(i))[0], unit)) || unit == null))
				result.add((int[]) allItems.get(i));
		return result;
	}

	/**
	 * Returns element 1 of the first entry whose id is -1, or -1 when there is none.
	 */
	private static int findTerminatorId() {
		for (int i = 0; i < allItems.size(); i++)
			if (((int[]) allItems.get(i))[0] == -1)
				return ((int[]) allItems.get(i))[1];
		return -1;
	}

	public static void loadShopResults(int index) {
		// gridIndex is updated on every call, even when the lists are already loaded.
		gridIndex = index - 1;
		if (gridLists != null)
			return;
		// row count, then for each row three lists of item ids, each prefixed by its length
		DataInputStream stream = null;
		try {
			short count;
			// gridLists is assigned only after the row count has been read, so a failure to open
			// or read the count leaves it null and a later call tries again. A failure partway
			// through leaves the remaining lists null, and no reload is attempted.
			gridLists = new ObjectList[count = Animation.readShort(
					stream = new DataInputStream("v".getClass().getResourceAsStream("/script/shop_result")))][3];
			for (int row = 0; row < count; row++)
				for (int col = 0; col < 3; col++) {
					short itemCount = Animation.readShort(stream);
					gridLists[row][col] = new ObjectList();
					for (int k = 0; k < itemCount; k++)
						gridLists[row][col].add(new int[] { Animation.readShort(stream), 1, col > 0 ? 2 : 1 });
				}
		} catch (Exception e) {
		} finally {
			// The stream is closed whether the lists were read or not.
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	public static ObjectList getShopResult(int col, int row) {
		// Arguments are column then row, while the array is indexed row first. loadShopResults
		// must have succeeded before this is called.
		return gridLists[row][col];
	}

	private void selectItem(int mode) {
		// Mode 0 shares defaultList itself, mode 1 keeps category 0 for any unit, and mode 2 keeps
		// categories 1 and 2. Other modes leave currentList unchanged.
		switch (mode) {
		case 0:
			this.currentList = defaultList;
			break;
		case 1:
			this.currentList = filterItems(0, null);
			break;
		case 2:
			ObjectList result = new ObjectList();
			for (int i = 0; i < allItems.size(); i++)
				if ((cardDb.getCategory(((int[]) allItems.get(i))[0]) == 1
						|| cardDb.getCategory(((int[]) allItems.get(i))[0]) == 2))
					result.add(allItems.get(i));
			this.currentList = result;
		}
	}

	private boolean tweenRect(int spare, int steps, int fromY, int fromW, int fromH, int fromCols, int toY, int toW, int toH,
			int toCols) {
		// Linear interpolation, with the multiply done before the integer divide: from 0 to 100 in
		// 4 steps yields 0, 25, 50 and 75 on successive calls. The fourth call resets tweenStep and
		// returns true, so the target value itself is never drawn here. steps must not be zero.
		gridY = fromY + (toY - fromY) * tweenStep / steps;
		gridW = fromW + (toW - fromW) * tweenStep / steps;
		gridH = fromH + (toH - fromH) * tweenStep / steps;
		gridCols2 = fromCols + (toCols - fromCols) * tweenStep / steps;
		drawPanel(gridY, gridW, gridH, gridCols2);
		if (++tweenStep >= steps) {
			tweenStep = 0;
			return true;
		}
		return false;
	}

	static {
		leftSoftKeyRow = 16;
		// Sets the first glyph of kind-1 digits; the pair separator sits at smallDigitGlyph+10.
		smallDigitGlyph = 19;
	}

    /*
    * Game is the main LCDUI canvas and runnable, and this part of it draws the detail card for one
    * unit taken from partyUnits. Static fields hold screen-wide drawing state: the shared
    * screenGraphics, the font, the row indices into the rect tables and the gradient colours.
    * drawHeroCard draws three parts in order: the three-portrait tab strip, the stat panel for
    * partyUnits[itemIdx], and the three-row skill list. While animStep is above zero it also draws a
    * candidate popup list whose open and close steps are driven by menuState. screenGraphics,
    * partyUnits, cardDb and the images must be set before it is called, because every section uses them
    * directly.
    */

    private int offsetA;

    // UI元素帧矩形
    /**
     * Source rectangles inside iconSheet; rows 0 to 2 are the tab icons, and the ACTION_ fields
     * pick further rows for card icons.
     */
    private short[][] frameRects;
    private boolean waiting;

    /**
     * Draws the full card inside (x, y, w, h), plus a bottom bar just below h. The stat panel and
     * skill list describe partyUnits[itemIdx]; the strip shows units offsetA to offsetA+2, with
     * tabIndex highlighted. Because the clip is narrowed in places, each section resets it to the
     * full 320x240 screen first. pendingCard is written at the end, while the popup row is drawn,
     * but read earlier in the stat sections, so diffs show one call after a new row is
     * highlighted.
     */
    private void drawHeroCard(int x, int y, int w, int h, int itemIdx) {
        // A slot is one sixth of faceImage's width. The middle slot is centred on x+w/2, with 7px
        // gaps on either side. Example: face width 240, x=0, w=200 gives a slot of 40 and starts
        // of 33, 80 and 127.
        int[] slotXs = {x + w / 2 - faceImage.getWidth() / 12 - 7 - faceImage.getWidth() / 6, x + w / 2 - faceImage.getWidth() / 12,
                x + w / 2 + faceImage.getWidth() / 12 + 7};

        for (int s = 0; s < 3; s++) {
            // The highlighted tab gets an outer box 2px larger on each side plus an inner box; the
            // other tabs get one slightly inset box.
            if (s == tabIndex) {
                drawBorderBox(slotXs[s] - 2, y + 1, faceImage.getWidth() / 6 + 4, faceImage.getHeight() + 4, 16774566);
                drawBorderBox(slotXs[s], y + 3, faceImage.getWidth() / 6, faceImage.getHeight() - 2, 16759416);
            } else {
                drawBorderBox(slotXs[s] + 1, y + 3, faceImage.getWidth() / 6 - 2, faceImage.getHeight() - 3, 12279846);
            }
            // A portrait is drawn only when partyUnits has more than s entries; the unit shown is s
            // + offsetA, so offsetA scrolls the three-slot window.
            if (partyUnits.size() > s) {
                drawSlot(((UnitData) partyUnits.get(s + offsetA)).unitId, 2, slotXs[s], y, false);
            }
        }

        // Each arrow sits 7px outside the outer slot, the left one offset by its own width.
        int arrowLeftX = slotXs[0] - 7 - buttonRects[arrowLeftSlot][widthIndex];
        int arrowRightX = slotXs[2] + 7 + faceImage.getWidth() / 6;

        // When there is more than one unit, the arrows step 1px outward while animTick % 4 is 2 or
        // 3, so they bob in a four-tick cycle.
        if (partyUnits.size() > 1 && animTick % 4 >= 2) {
            --arrowLeftX; ++arrowRightX;
        }

        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, buttonImage, arrowLeftX, y + 5, buttonRects[arrowLeftSlot]);
        Animation.drawImageRect(screenGraphics, buttonImage, arrowRightX, y + 5, buttonRects[arrowRightSlot]);

        // A 1px-offset shadow box is drawn under the main panel. Both start 22px below y, leaving
        // the top band for the portrait strip.
        drawBorderBox(x + 1, y + 23, w, h - 22, 7155780);
        drawBorderBox(x, y + 22, w, h - 22, 16774566);
        // Clips the portrait and its gradient to the card rectangle.
        setClipRect(x, y, w, h);

        // 精灵渐变 + 立绘
        Utils.drawGradient(screenGraphics, 53226, 12058095, x + 5 + 1, y + 25 + 2, glyphRects[portraitFrameRow][widthIndex] - 3, glyphRects[portraitFrameRow][widthIndex] - 3, glyphRects[portraitFrameRow][widthIndex] - 3, false);
        // Centres the portrait in the frame as if it were 40px wide: (frameWidth - 40) / 2.
        drawSlot(((UnitData) partyUnits.get(itemIdx)).unitId, 1, x + 5 + (glyphRects[portraitFrameRow][widthIndex] - 40) / 2 + 1, y + 25 + 2, false);
        drawFrame(x + 5 - 1, y + 25 - 1, glyphRects[portraitFrameRow][widthIndex] + 2, glyphRects[portraitFrameRow][widthIndex] + 1);

        // 技能图标
        Animation.drawImageRect(screenGraphics, uiImage, x + 5, y + 25 + glyphRects[portraitFrameRow][widthIndex] + 4 - 1, glyphRects[portraitFrameRow + ((UnitData) partyUnits.get(itemIdx)).getSkillPoints()]);

        // 属性区 (LV / EXP / HP / MP)
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(13927538);

        // 移动力图标, 裁剪到右上角区域
        int barY = y + 25;
        int barRight = x + w - 5;
        // The move speed picks the icon row, and the clip is set to the base row's width so wider
        // frames are cut off at the right edge.
        int fillCols = ((UnitData) partyUnits.get(itemIdx)).getMoveSpeed();
        screenGraphics.setClip(barRight - glyphRects[speedIconRow][widthIndex], barY, glyphRects[speedIconRow][widthIndex], glyphRects[speedIconRow][heightIndex]);
        Animation.drawImageRect(screenGraphics, uiImage, barRight - glyphRects[speedIconRow][widthIndex], barY, glyphRects[speedIconRow + fillCols - 1]);
        screenGraphics.setClip(0, 0, 320, 240);

        // LV 标签
        Animation.drawImageRect(screenGraphics, uiImage, x + 5 + glyphRects[portraitFrameRow][widthIndex] + 3, y + 25, glyphRects[levelLabelRow]);
        drawBorderBox(x + 5 + glyphRects[portraitFrameRow][widthIndex] + glyphRects[levelLabelRow][widthIndex] + 6, y + 25, glyphRects[levelLabelRow][widthIndex], glyphRects[levelLabelRow][heightIndex], 16762219);
        // LV value, with the same digit call used by the other single-value boxes.
        drawDigits(((UnitData) partyUnits.get(itemIdx)).level, screenGraphics, x + w - 35, y + 25 + 2, 1, 8);

        // EXP 标签
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, buttonImage, x + 5 + glyphRects[portraitFrameRow][widthIndex] + 3, y + 25 + glyphRects[levelLabelRow][heightIndex] + 4, buttonRects[iconFrame]);
        drawBorderBox(x + 5 + glyphRects[portraitFrameRow][widthIndex] + buttonRects[iconFrame][widthIndex] + 6, y + 25 + glyphRects[levelLabelRow][heightIndex] + 4, w - (5 + glyphRects[portraitFrameRow][widthIndex] + buttonRects[iconFrame][widthIndex] + 6) - 5, buttonRects[iconFrame][heightIndex], 16762219);
        // Shows the EXP still needed, not the total: getExpNeeded 120 with exp 45 prints 75.
        drawDigits(((UnitData) partyUnits.get(itemIdx)).getExpNeeded() - ((UnitData) partyUnits.get(itemIdx)).exp, screenGraphics, x + w - 10, y + 25 + glyphRects[levelLabelRow][heightIndex] + 4 + 2, 1, 8);

        // HP 标签+条
        screenGraphics.setClip(0, 0, 320, 240);
        // + binds tighter than <<, so (labelHeight + 4) << 1 is two row steps. With a label height
        // of 14 the step is 18, and the rows fall at 0 (LV), 18 (EXP), 36 (HP), 54 (MP) and 72
        // (the stats row, << 2).
        Animation.drawImageRect(screenGraphics, uiImage, x + 5 + glyphRects[portraitFrameRow][widthIndex] + 3, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 1), glyphRects[hpLabelRow]);
        drawBorderBox(x + 5 + glyphRects[portraitFrameRow][widthIndex] + glyphRects[hpLabelRow][widthIndex] + 6, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 1), w - (5 + glyphRects[portraitFrameRow][widthIndex] + glyphRects[hpLabelRow][widthIndex] + 6) - 5, glyphRects[hpLabelRow][heightIndex], 16762219);
        // The 60px bar background is bottom-aligned in the label box, offset by the label height
        // minus the bar height.
        fillRectClip(x + w - 70, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 1) + (glyphRects[hpLabelRow][heightIndex] - glyphRects[smallDigitGlyph][heightIndex]), 60, glyphRects[smallDigitGlyph][heightIndex], 9783631);
        // Bar fill is hp*60/maxHp with integer truncation, so hp 30 of 120 fills 15px; maxHp must
        // be nonzero.
        Utils.drawGradient(screenGraphics, hpGradientStart, hpGradientEnd, x + w - 70 - 2, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 1) + (glyphRects[hpLabelRow][heightIndex] - glyphRects[smallDigitGlyph][heightIndex]) - 3, 60, ((UnitData) partyUnits.get(itemIdx)).hp * 60 / ((UnitData) partyUnits.get(itemIdx)).maxHp, glyphRects[smallDigitGlyph][heightIndex], true);
        // drawPair returns the x where the pair ends, and the pending HP diff is drawn there.
        int hpEnd = drawPair(((UnitData) partyUnits.get(itemIdx)).hp, ((UnitData) partyUnits.get(itemIdx)).maxHp, screenGraphics, x + w - 75, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 1), 1, 4);
        // Diffs appear only while the popup is open and a candidate has set pendingCard.
        if (animStep > 0 && pendingCard != null) {
            drawSignedNumber(pendingCard[0], hpEnd, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 1), 4);
        }

        // MP 标签+条
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, uiImage, x + 5 + glyphRects[portraitFrameRow][widthIndex] + 3, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4) * 3, glyphRects[hpLabelRow + 1]);
        drawBorderBox(x + 5 + glyphRects[portraitFrameRow][widthIndex] + glyphRects[hpLabelRow + 1][widthIndex] + 6, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4) * 3, w - (5 + glyphRects[portraitFrameRow][widthIndex] + glyphRects[hpLabelRow + 1][widthIndex] + 6) - 5, glyphRects[hpLabelRow + 1][heightIndex], 16762219);
        fillRectClip(x + w - 70, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4) * 3 + (glyphRects[hpLabelRow][heightIndex] - glyphRects[smallDigitGlyph][heightIndex]), 60, glyphRects[smallDigitGlyph][heightIndex], 9783631);
        Utils.drawGradient(screenGraphics, mpGradientStart, mpGradientEnd, x + w - 70 - 2, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4) * 3 + (glyphRects[hpLabelRow][heightIndex] - glyphRects[smallDigitGlyph][heightIndex]) - 3, 60, ((UnitData) partyUnits.get(itemIdx)).mp * 60 / ((UnitData) partyUnits.get(itemIdx)).maxMp, glyphRects[smallDigitGlyph][heightIndex], true);
        int mpEnd = drawPair(((UnitData) partyUnits.get(itemIdx)).mp, ((UnitData) partyUnits.get(itemIdx)).maxMp, screenGraphics, x + w - 75, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4) * 3, 1, 4);
        if (animStep > 0 && pendingCard != null) {
            drawSignedNumber(pendingCard[1], mpEnd, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4) * 3, 4);
        }

        // 攻击 标签+值
        screenGraphics.setClip(0, 0, 320, 240);
        // The stats row splits into attack, resistance and defense columns, each (w - 22 -
        // 2*gaugeWidth - frameWidth) / 2 wide. With w=240, gauge 20 and frame 48 that is 65.
        Animation.drawImageRect(screenGraphics, buttonImage, x + 5 - 1, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2), buttonRects[attackIconRow]);
        drawBorderBox(x + 5 + buttonRects[attackIconRow][widthIndex] + 3 - 1, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[attackIconRow][widthIndex] - glyphRects[portraitFrameRow][widthIndex]) / 2, buttonRects[attackIconRow][heightIndex], 16762219);
        drawDigits(((UnitData) partyUnits.get(itemIdx)).attack, screenGraphics, x + 5 + buttonRects[attackIconRow][widthIndex] + 3 + (w - 10 - 12 - 2 * buttonRects[attackIconRow][widthIndex] - glyphRects[portraitFrameRow][widthIndex]) / 2 - 3 - 1, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2) + 2, 1, 8);
        if (animStep > 0 && pendingCard != null) {
            // Each column's diff is drawn 7px above its value, 1px to the right.
            drawSignedNumber(pendingCard[2], x + 5 + buttonRects[attackIconRow][widthIndex] + 3 + (w - 10 - 12 - 2 * buttonRects[attackIconRow][widthIndex] - glyphRects[portraitFrameRow][widthIndex]) / 2 - 3 - 1 + 1, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2) + 2 - 7, 8);
        }

        // 耐 标签+值
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, buttonImage, x + 5 + glyphRects[portraitFrameRow][widthIndex] + 3, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2), buttonRects[resistIconRow]);
        drawBorderBox(x + 5 + glyphRects[portraitFrameRow][widthIndex] + buttonRects[attackIconRow][widthIndex] + 6, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[attackIconRow][widthIndex] - glyphRects[portraitFrameRow][widthIndex]) / 2, buttonRects[attackIconRow][heightIndex], 16762219);
        drawDigits(((UnitData) partyUnits.get(itemIdx)).resistance, screenGraphics, x + w - 5 - 6 - buttonRects[attackIconRow][widthIndex] - (w - 10 - 12 - 2 * buttonRects[attackIconRow][widthIndex] - glyphRects[portraitFrameRow][widthIndex]) / 2 - 3, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2) + 2, 1, 8);
        if (animStep > 0 && pendingCard != null) {
            drawSignedNumber(pendingCard[4], x + w - 5 - 6 - buttonRects[attackIconRow][widthIndex] - (w - 10 - 12 - 2 * buttonRects[attackIconRow][widthIndex] - glyphRects[portraitFrameRow][widthIndex]) / 2 - 3 + 1, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2) + 2 - 7, 8);
        }

        // 狂化 标签+值
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, buttonImage, x + w - 5 - 3 - (w - 10 - 12 - glyphRects[portraitFrameRow][widthIndex]) / 2, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2), buttonRects[defenseIconRow]);
        drawBorderBox(x + w - 5 - (w - 10 - 12 - 2 * buttonRects[attackIconRow][widthIndex] - glyphRects[portraitFrameRow][widthIndex]) / 2, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[attackIconRow][widthIndex] - glyphRects[portraitFrameRow][widthIndex]) / 2, buttonRects[resistIconRow][heightIndex], 16762219);
        drawDigits(((UnitData) partyUnits.get(itemIdx)).defense, screenGraphics, x + w - 5 - 2, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2) + 2, 1, 8);
        if (animStep > 0 && pendingCard != null) {
            drawSignedNumber(pendingCard[3], x + w - 5 - 2 + 1, y + 25 + (glyphRects[levelLabelRow][heightIndex] + 4 << 2) + 2 - 7, 8);
        }

        // 技能列表框
        int listY = y + 25 + 20 + 5 * glyphRects[levelLabelRow][heightIndex];
        // The skill list starts below five LV-height rows plus 20px; each square slot is the
        // frameRects width plus 4, with slots stacked 1px apart.
        int slotSize = frameRects[slotIconRow][widthIndex] + 4;
        for (int s = 0; s < 3; s++) {
            drawBorderBox(x + 5, listY + (slotSize + 1) * s, slotSize, slotSize, 16762219);
            // The selected row gets a wide highlight box: 110px on the last row, 125px on the
            // others.
            if (s == selectedRow) {
                if (s == 2) drawBorderBox(x + 5, listY + (slotSize + 1) * s, 110, slotSize, 16739958);
                else drawBorderBox(x + 5, listY + (slotSize + 1) * s, 125, slotSize, 16739958);
            }
        }

        // 技能1 图标+名称
        int skillId1 = ((UnitData) partyUnits.get(itemIdx)).getBuffTarget(0);
        screenGraphics.setClip(0, 0, 320, 240);

        // 按单位类型绘制图标
        switch (((UnitData) partyUnits.get(itemIdx)).unitId) {
            // The first skill slot's icon depends on the unit id; any other id leaves that slot
            // without an icon. The second and third slots use fixed icons.
            case 1001: Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2, frameRects[weaponType1IconRow]); break;
            case 1002: Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2, frameRects[weaponType5IconRow]); break;
            case 1003: Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2, frameRects[weaponType4IconRow]); break;
            default: break;
        }

        // The default text colour changes when this row is selected; it matters only in the
        // default branch, because the duration 1 and 2 branches pass their own colour to
        // drawLabel.
        screenGraphics.setColor(9597530);
        if (selectedRow == 0) screenGraphics.setColor(16777215);
        switch (cardDb.getDuration(skillId1)) {
            // The name is vertically centred against the icon height: (iconHeight - fontHeight) /
            // 2. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            case 1: drawLabel(2536048, cardDb.getName(skillId1), x + 5 + 25, listY + 2 + (frameRects[slotIconRow][heightIndex] - font.getHeight()) / 2); break;
            case 2: drawLabel(10289325, cardDb.getName(skillId1), x + 5 + 25, listY + 2 + (frameRects[slotIconRow][heightIndex] - font.getHeight()) / 2); break;
            default: Utils.drawText(screenGraphics, cardDb.getName(skillId1), x + 5 + 25, listY + 2 + (frameRects[slotIconRow][heightIndex] - font.getHeight()) / 2, 20); break;
        }

        // 技能2 图标+名称
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2 + slotSize + 1, frameRects[armourIconRow]);
        int skillId2 = ((UnitData) partyUnits.get(itemIdx)).getBuffTarget(1);
        screenGraphics.setColor(9597530);
        if (selectedRow == 1) screenGraphics.setColor(16777215);
        switch (cardDb.getDuration(skillId2)) {
            case 1: drawLabel(2536048, cardDb.getName(skillId2), x + 5 + 25, listY + slotSize + 2 + 1 + (frameRects[armourIconRow][heightIndex] - font.getHeight()) / 2); break;
            case 2: drawLabel(10289325, cardDb.getName(skillId2), x + 5 + 25, listY + slotSize + 2 + 1 + (frameRects[armourIconRow][heightIndex] - font.getHeight()) / 2); break;
            default: Utils.drawText(screenGraphics, cardDb.getName(skillId2), x + 5 + 25, listY + slotSize + 2 + 1 + (frameRects[armourIconRow][heightIndex] - font.getHeight()) / 2, 20); break;
        }

        // 技能3 图标+名称
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2 + (slotSize + 1 << 1), frameRects[accessoryIconRow]);
        int skillId3 = ((UnitData) partyUnits.get(itemIdx)).getBuffTarget(2);
        screenGraphics.setColor(9597530);
        if (selectedRow == 2) screenGraphics.setColor(16777215);
        switch (cardDb.getDuration(skillId3)) {
            case 1: drawLabel(2536048, cardDb.getName(skillId3), x + 5 + 25, listY + 2 + (slotSize + 1 << 1) + (frameRects[0][heightIndex] - font.getHeight()) / 2); break;
            case 2: drawLabel(10289325, cardDb.getName(skillId3), x + 5 + 25, listY + 2 + (slotSize + 1 << 1) + (frameRects[0][heightIndex] - font.getHeight()) / 2); break;
            default: Utils.drawText(screenGraphics, cardDb.getName(skillId3), x + 5 + 25, listY + 2 + (slotSize + 1 << 1) + (frameRects[0][heightIndex] - font.getHeight()) / 2, 20); break;
        }

        screenGraphics.setClip(0, 0, 320, 240);
        // Units with aiDelay 2 show a blinking 15x15 marker while animTick % 12 is 6 to 11. The
        // image is loaded into the shared Renderer.borderImage on first use only.
        if (((UnitData) partyUnits.get(itemIdx)).aiDelay == 2) {
            if (Renderer.borderImage == null) Renderer.borderImage = Animation.loadImage("/estate");
            if (animTick % 12 > 5) {
                Animation.drawImageRegion(screenGraphics, Renderer.borderImage, 0, 0, 15, 15, x + w - 25, y + h - 65, 0);
            }
        }

        // 品阶指示器
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(16756336);
        screenGraphics.fillArc(x + w - 30, y + h - 20 + 2, 22, 10, 0, 360);
        // The frame index wraps over all frames of sequence 4: animTick modulo (lastFrame + 1).
        backgroundSprite.drawFrame(screenGraphics, x + w - 18, y + h - 15, 4, animTick % (backgroundSprite.lastFrame(4) + 1));

        // 底部信息栏
        screenGraphics.setClip(0, 0, 320, 240);
        // The bottom bar sits 4px below the card; its number box is seven digit cells of
        // glyphRects[smallDigitGlyph] wide.
        Animation.drawImageRect(screenGraphics, buttonImage, x + 5, y + h + 4, buttonRects[coinSlot]);
        drawBorderBox(x + 5 + buttonRects[coinSlot][widthIndex] + 3, y + h + 4, glyphRects[smallDigitGlyph][widthIndex] * 7, buttonRects[coinSlot][heightIndex], 11224357);
        drawDigits(findTerminatorId(), screenGraphics, x + 5 + buttonRects[coinSlot][widthIndex] + 3 + glyphRects[smallDigitGlyph][widthIndex] * 7 - 3, y + h + 4 + 1, 1, 8);
        drawButton(screenGraphics, x + w - 5 - buttonRects[rightSoftKeyRow][widthIndex], y + h + 4, Settings.rightButton, buttonEnabled[0]);

        // 技能浮窗
        if (animStep == 0 && isTimeout()) {
            drawItemPopup(((UnitData) partyUnits.get(itemIdx)).getBuffTarget(selectedRow), x + 5 + 2 + frameRects[0][widthIndex] / 2, listY + (slotSize + 1) * selectedRow + frameRects[0][heightIndex], 115, true);
        }
        if (animStep > 0) {
            // The list body is three font lines plus two glyph heights plus 2, and rows are
            // totalH/5 tall; row i sits at (i+1)*totalH/5, leaving the top fifth free. A font
            // height of 16 with glyphs of 10 gives 70, so rows start at 14, 28 and 42.
            int totalH = font.getHeight() * 3 + (glyphRects[0][heightIndex] << 1) + 2;
            int bodyH = totalH;
            int popupW = 135;
            int popupX = 110;
            int popupY = listY - 10;
            // 弹出列表: 前两帧只推进状态, 状态2绘制, 状态3关闭
            switch (menuState) {
                // The first two calls after opening only advance menuState and return, so the list
                // first appears on the third call.
                case 0: ++menuState; return;
                case 1: ++menuState; return;
                case 2: {
                    drawPanel(popupX, popupY, popupW, bodyH);
                    for (int item = 0; item < 3; item++) {
                        int fgColor;
                        // The highlighted candidate is diffed against the unit's current target
                        // for the selected skill row; a negative buffTargets entry means none, and
                        // -1 is passed instead.
                        if (item == cursorY) {
                            drawBorderBox(popupX + 10, popupY + (item + 1) * totalH / 5, popupW - 10 - 20, totalH / 5, 16774566);
                            fgColor = 13139535;
                            if (currentList.size() > 0 && (item < currentList.size())) {
                                if (((UnitData) partyUnits.get(itemIdx)).buffTargets[selectedRow] < 0) {
                                    pendingCard = cardDb.diffRecords(((int[]) currentList.get(item + scrollTop))[0], -1);
                                } else {
                                    pendingCard = cardDb.diffRecords(((int[]) currentList.get(item + scrollTop))[0], ((UnitData) partyUnits.get(itemIdx)).buffTargets[selectedRow]);
                                }
                            }
                        } else {
                            drawBorderBox(popupX + 10, popupY + (item + 1) * totalH / 5, popupW - 10 - 20, totalH / 5, 16762219);
                            fgColor = 9597530;
                        }
                        if (item < currentList.size()) {
                            String name = cardDb.getName(((int[]) currentList.get(item + scrollTop))[0]);
                            // Duration 1 or 2 replaces the row colour, overriding the highlight
                            // colour as well.
                            switch (cardDb.getDuration(((int[]) currentList.get(item + scrollTop))[0])) {
                                case 1: fgColor = 2536048; break;
                                case 2: fgColor = 10289325; break;
                                default: break;
                            }
                            drawLabel(fgColor, name, popupX + 10 + (popupW - 10 - 20 - font.stringWidth(name)) / 2, popupY + (item + 1) * totalH / 5 + (totalH / 5 - font.getHeight()) / 2 + 1);
                            // Candidates whose cost exceeds the level of the tab-selected unit, at
                            // tabIndex + offsetA rather than itemIdx, get the lockedIconRow overlay
                            // icon.
                            if (cardDb.getCost(((int[]) currentList.get(item + scrollTop))[0]) > ((UnitData) partyUnits.get(tabIndex + offsetA)).level) {
                                screenGraphics.setClip(0, 0, 320, 240);
                                Animation.drawImageRect(screenGraphics, iconSheet, popupX + 10, popupY + (item + 1) * totalH / 5, frameRects[lockedIconRow]);
                            }
                        } else {
                            // Rows beyond the end of the list show a centred placeholder.
                            drawLabel(fgColor, "无", popupX + 10 + (popupW - 10 - 20 - font.stringWidth("无")) / 2, popupY + (item + 1) * totalH / 5 + (totalH / 5 - font.getHeight()) / 2 + 1);
                        }
                    }
                    int lastIdx = scrollTop + 3 - 1;
                    // selection holds the absolute list index of the highlighted row; the hover popup
                    // just below reads it.
                    currentList.selection = scrollTop + cursorY;
                    drawScrollBar(currentList, screenGraphics, popupX + 10 + 110, popupY + totalH / 5, 6, totalH * 3 / 5, scrollTop, lastIdx, 3, 11224357, 16774566);
                    // The candidate hover popup needs animStep exactly 1, an elapsed timeout and a
                    // non-empty list.
                    if (animStep == 1 && isTimeout() && currentList.size() > 0) {
                        drawItemPopup(((int[]) currentList.get(currentList.selection))[0], 130, popupY + (cursorY + 1) * totalH / 5, 115, true);
                        return;
                    }
                    break;
                }
                // Closing returns menuState, animStep and cursorY to zero, so the next call draws
                // the plain card. scrollTop is left unchanged.
                case 3:
                    // 关闭弹出列表
                    menuState = 0;
                    animStep = 0;
                    cursorY = 0;
                    break;
                default: break;
            }
        }
    }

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



    /**
     * Draws the panel in a box at x, y of the given size, including the 20 pixel tab strip at the
     * top, showing rowCount rows of list starting at scrollTop; list.selection must index a valid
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
                // This reduces to !shopOpen || enabledTabs[k]: in shop mode a tab that is not
                // enabled keeps its frame but draws no icon.
                if (!shopOpen || (shopOpen && enabledTabs[k])) {
                    // The clip is reset to the full 320x240 screen before every image draw in this
                    // method.
                    screenGraphics.setClip(0, 0, 320, 240);
                    Animation.drawImageRect(screenGraphics, iconSheet, xs[k], y + 3, frameRects[k]);
                }
            }
        }

        // the tab arrows blink outwards
        if (animTick % 4 >= 2) {
            if (shopOpen) {
                if (shopOpen) {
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
        int itemSize = frameRects[slotIconRow][heightIndex] + 4;

        // Only rows inside the scroll window and inside the list are drawn, so a short list leaves
        // empty space and an empty list draws no rows.
        for (int row = scrollTop; row < scrollTop + rowCount && row < list.size(); row++) {
            // The selected row gets a highlighted box, white text, and hands its id and kind to
            // selectedItemId and selectedItemKind for later use.
            if (list.selection == row) {
                drawBorderBox(x + 8, y + 8 + (row - scrollTop) * (itemSize + 1), itemSize, itemSize, 16739958);
                drawBorderBox(x + 8 + itemSize + 1, y + 8 + (row - scrollTop) * (itemSize + 1),
                        width - 16 - 16 - 14, itemSize, 16739958);
                screenGraphics.setColor(16777215);
                selectedItemId = ((int[]) list.get(row))[0];
                selectedItemKind = ((int[]) list.get(row))[2];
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
            // Kind 1 always uses the item icon; other kinds pick a frame from cardDb's category and, for
            // category 0, its type, and draw no icon for values outside those cases.
            if (kind == 1) {
                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.itemIconRow]);
            } else {
                switch (cardDb.getCategory(id)) {
                    case 0:
                        switch (cardDb.getType(id)) {
                            case 1:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.weaponType1IconRow]);
                                break;
                            case 2:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.weaponType2IconRow]);
                                break;
                            case 3:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.weaponType3IconRow]);
                                break;
                            case 4:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.weaponType4IconRow]);
                                break;
                            case 5:
                                Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.weaponType5IconRow]);
                            default:
                                break;
                        }
                        break;
                    case 1:
                        Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.armourIconRow]);
                        break;
                    case 2:
                        Animation.drawImageRect(screenGraphics, self.iconSheet, iconX, iconY, self.frameRects[self.accessoryIconRow]);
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

            // The number on the right is centred on the row using the glyph height: in shop mode
            // it is lookupScaled(id, 1, selectedItemKind), drawn 7 pixels further right; otherwise it is
            // the count at [1].
            if (this.shopOpen) {
                drawDigits(lookupScaled(((int[]) list.get(row))[0], 1, selectedItemKind),
                        screenGraphics, x + width - 16 - 10 + 7,
                        y + 8 + (row - scrollTop) * (itemSize + 1) + (itemSize - glyphRects[largeDigitGlyph][heightIndex]) / 2, 0, 8);
            } else {
                drawDigits(((int[]) list.get(row))[1], screenGraphics, x + width - 16 - 10,
                        y + 8 + (row - scrollTop) * (itemSize + 1) + (itemSize - glyphRects[largeDigitGlyph][heightIndex]) / 2, 0, 8);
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
                glyphRects[smallDigitGlyph][widthIndex] * 7, buttonRects[coinSlot][heightIndex], 11224357);
        drawDigits(findTerminatorId(), screenGraphics, x + 8 + buttonRects[coinSlot][widthIndex] + 5
                + glyphRects[smallDigitGlyph][widthIndex] * 7 - 3, y + height + 5 + 1, 1, 8);
        // The tile at the bottom right is drawn with the first buttonEnabled flag.
        drawButton(screenGraphics, x + width - 8 - buttonRects[rightSoftKeyRow][widthIndex], y + height + 5,
                Settings.rightButton, buttonEnabled[0]);
        // The popup for the selected entry shows only after isTimeout() while browsing a non-empty
        // list; on tab 0 it opens 15 pixels below the row and on card tabs 10 pixels above it.
        if (isTimeout() && animStep == 0 && list != null && list.size() != 0) {
            if (tabIndex == 0) {
                drawItemPopup(((int[]) list.get(list.selection))[0], x + 8 + 10,
                        y + 8 + (list.selection - scrollTop) * (itemSize + 1) + 15, 115, false);
            } else {
                drawItemPopup(((int[]) list.get(list.selection))[0], x + 8 + 10,
                        y + 8 + (list.selection - scrollTop) * (itemSize + 1) - 10, 115, true);
            }
        }

        // action menu: use/equip or sell, unavailable entries drawn in red
        int detailY = y + 8 + selectedRow * (itemSize + 1) + 10;
        // Step 1: shop mode goes straight to the price dialog, otherwise a two-entry menu is
        // drawn with the use/equip label and "卖出".
        if (animStep == 1) {
            if (shopOpen) {
                // Dialog size is two glyph borders plus two button widths plus 5, by two glyph
                // heights plus four text lines plus 10, centred on the 320x240 screen.
                int boxW = (glyphRects[0][widthIndex] << 1) + (buttonRects[LINE_HEIGHT][widthIndex] << 1) + 5;
                int boxH = (glyphRects[0][heightIndex] << 1) + (font.getHeight() << 2) + 10;
                drawPriceDialog((320 - boxW) / 2, (240 - boxH) / 2, boxW, boxH,
                        ((int[]) list.get(list.selection))[0], false, tabIndex);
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
                    if (tabIndex == 0 && (equipResult.getLevel(((int[]) currentList.get(currentList.selection))[0]) == -2
                            || ((int[]) currentList.get(currentList.selection))[0] >= 16
                            && ((int[]) currentList.get(currentList.selection))[0] <= 24
                            || ((int[]) currentList.get(currentList.selection))[0] == 8
                            || ((int[]) currentList.get(currentList.selection))[0] == 9
                            || ((int[]) currentList.get(currentList.selection))[0] == 31)) {
                        screenGraphics.setColor(16711680);
                    }

                    Utils.drawText(screenGraphics, s, x + 8 + 20 + 5, detailY + 2, 20);
                    screenGraphics.setColor(9597530);
                    if (tabIndex == 0) {
                        // When the cursor is on the use entry, sell is red on tab 0 for a negative
                        // level or ids 25 and 26, and on card tabs for a negative card level.
                        if (equipResult.getLevel(((int[]) currentList.get(currentList.selection))[0]) < 0
                                || ((int[]) currentList.get(currentList.selection))[0] == 25
                                || ((int[]) currentList.get(currentList.selection))[0] == 26) {
                            screenGraphics.setColor(16711680);
                        }
                    } else if (cardDb.getLevel(((int[]) currentList.get(currentList.selection))[0]) < 0) {
                        screenGraphics.setColor(16711680);
                    }
                    Utils.drawText(screenGraphics, "卖出", x + 8 + 20 + 5, detailY + 2 + (font.getHeight() + 2), 20);
                } else {
                    screenGraphics.setColor(9597530);
                    // The same use test as above, applied while the cursor is on the sell entry.
                    if (tabIndex == 0 && (equipResult.getLevel(((int[]) currentList.get(currentList.selection))[0]) == -2
                            || ((int[]) currentList.get(currentList.selection))[0] >= 16
                            && ((int[]) currentList.get(currentList.selection))[0] <= 24
                            || ((int[]) currentList.get(currentList.selection))[0] == 8
                            || ((int[]) currentList.get(currentList.selection))[0] == 9
                            || ((int[]) currentList.get(currentList.selection))[0] == 31)) {
                        screenGraphics.setColor(16711680);
                    }

                    Utils.drawText(screenGraphics, s, x + 8 + 20 + 5, detailY + 2, 20);
                    screenGraphics.setColor(16777215);
                    if (tabIndex == 0) {
                        // The same sell test as above: a negative level or ids 25 and 26.
                        if (equipResult.getLevel(((int[]) currentList.get(currentList.selection))[0]) < 0
                                || ((int[]) currentList.get(currentList.selection))[0] == 25
                                || ((int[]) currentList.get(currentList.selection))[0] == 26) {
                            screenGraphics.setColor(16711680);
                        }
                    } else if (cardDb.getLevel(((int[]) currentList.get(currentList.selection))[0]) < 0) {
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
            if (tabIndex == 0 && cursorY == 1 && equipResult.getLevel(((int[]) currentList.get(currentList.selection))[0]) > 0
                    || tabIndex != 0 && cursorY == 1 && cardDb.getLevel(((int[]) currentList.get(currentList.selection))[0]) > 0) {
                detailOpen = true;
                int boxW = (glyphRects[0][widthIndex] << 1) + (buttonRects[LINE_HEIGHT][widthIndex] << 1) + 5;
                int boxH = (glyphRects[0][heightIndex] << 1) + (font.getHeight() << 2) + 10;
                drawPriceDialog((320 - boxW) / 2, (240 - boxH) / 2, boxW, boxH,
                        ((int[]) currentList.get(currentList.selection))[0], true, tabIndex);
                return;
            }
            detailOpen = false;
            // The character box is six widths of one wide glyph plus side borders; its height adds
            // one text line per entry of partyUnits, 2 pixels per equipped character, the borders,
            // the bottom buttons and one more line.
            int boxW = (glyphRects[0][widthIndex] << 1) + font.stringWidth("啊") * 6;
            int boxH = (font.getHeight() + 2) * this.partyUnits.size() + 2 * this.equippedList.size()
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
                        if (self.tabIndex != 0 && cardDb.getLevel(((int[]) self.currentList.get(self.currentList.selection))[0]) > 0) {
                            drawLabel(16777215, "确定卖出？", panelX + panelW / 2
                                    - font.stringWidth("确定卖出？") / 2, panelY + glyphRects[0][heightIndex]);
                            drawLabel(16777215, new StringBuffer().append("卖价")
                                    .append(cardDb.getLevel(((int[]) self.currentList.get(self.currentList.selection))[0]) / 10).toString(),
                                    panelX + panelW / 2
                                            - font.stringWidth(new StringBuffer().append("卖价")
                                            .append(cardDb.getLevel(((int[]) self.currentList.get(self.currentList.selection))[0]) / 10).toString())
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
                                if (((int[]) self.currentList.get(self.currentList.selection))[2] != 1
                                        && ((UnitData) self.equippedList.get(idx)).level < cardDb.getCost(((int[]) self.currentList.get(self.currentList.selection))[0])) {
                                    screenGraphics.setColor(16711680);
                                }

                                // For item 26 a name turns red when the character has no skills,
                                // or when every skill has [1] of at least 10 or id 27; one other
                                // skill below 10 keeps the normal colour.
                                if (((int[]) self.currentList.get(self.currentList.selection))[0] == 26) {
                                    int allOk = 1;

                                    for (int k = 0; k < ((UnitData) self.equippedList.get(idx)).skillList.size(); k++) {
                                        if (((int[]) ((UnitData) self.equippedList.get(idx)).skillList.get(k))[1] < 10
                                                && ((int[]) ((UnitData) self.equippedList.get(idx)).skillList.get(k))[0] != 27) {
                                            allOk = 0;
                                        }
                                    }

                                    if (allOk != 0) {
                                        screenGraphics.setColor(16711680);
                                    }

                                    if (((UnitData) self.equippedList.get(idx)).skillList.size() == 0) {
                                        screenGraphics.setColor(16711680);
                                    }
                                }

                                Utils.drawText(screenGraphics, ((UnitData) self.equippedList.get(idx)).getName(),
                                        panelX + panelW / 2 - font.stringWidth(((UnitData) self.equippedList.get(idx)).getName()) / 2,
                                        panelY + glyphRects[0][heightIndex] + (lineH + 1) * idx + 1, 20);
                            } else {
                                drawBorderBox(panelX + glyphRects[0][widthIndex],
                                        panelY + glyphRects[0][heightIndex] + (lineH + 1) * idx,
                                        panelW - 2 * glyphRects[0][widthIndex], font.getHeight() + 2, 16762219);
                                screenGraphics.setColor(9597530);
                                // The same cost and item 26 checks as in the highlighted row
                                // above.
                                if (((int[]) self.currentList.get(self.currentList.selection))[2] != 1
                                        && ((UnitData) self.equippedList.get(idx)).level < cardDb.getCost(((int[]) self.currentList.get(self.currentList.selection))[0])) {
                                    screenGraphics.setColor(16711680);
                                }

                                if (((int[]) self.currentList.get(self.currentList.selection))[0] == 26) {
                                    int allOk = 1;

                                    for (int k = 0; k < ((UnitData) self.equippedList.get(idx)).skillList.size(); k++) {
                                        if (((int[]) ((UnitData) self.equippedList.get(idx)).skillList.get(k))[1] < 10
                                                && ((int[]) ((UnitData) self.equippedList.get(idx)).skillList.get(k))[0] != 27) {
                                            allOk = 0;
                                        }
                                    }

                                    if (allOk != 0) {
                                        screenGraphics.setColor(16711680);
                                    }

                                    if (((UnitData) self.equippedList.get(idx)).skillList.size() == 0) {
                                        screenGraphics.setColor(16711680);
                                    }
                                }

                                Utils.drawText(screenGraphics, ((UnitData) self.equippedList.get(idx)).getName(),
                                        panelX + panelW / 2 - font.stringWidth(((UnitData) self.equippedList.get(idx)).getName()) / 2,
                                        panelY + glyphRects[0][heightIndex] + (lineH + 1) * idx + 1, 20);
                            }

                            // Characters with aiDelay 2 get a blinking 15x15 marker at the row's
                            // left; its image is loaded from "/estate" on first use and kept in
                            // Renderer.borderImage.
                            if (((UnitData) self.equippedList.get(idx)).aiDelay == 2) {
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
                    if (self.tabIndex != 0 || self.cursorY != 1 || equipResult.getLevel(((int[]) self.currentList.get(self.currentList.selection))[0]) <= 0) {
                        drawButton(screenGraphics, panelX + glyphRects[0][widthIndex],
                                panelY + panelH - glyphRects[0][heightIndex] - glyphRects[boxBorder2][heightIndex],
                                Settings.dialogLeftButton, buttonDisabled[2]);
                        drawButton(screenGraphics, panelX + panelW - glyphRects[0][widthIndex]
                                        - glyphRects[boxBottom][widthIndex],
                                panelY + panelH - glyphRects[0][heightIndex] - glyphRects[boxBottom][heightIndex],
                                Settings.dialogRightButton, buttonEnabled[2]);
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

    /*
    * Draws the game's modal panels onto a shared 320x240 Graphics and steps the small state machines
    * behind them. drawPriceDialog and processInput each advance at most one step per call, so a
    * caller must call them once per frame: priceDialogStep and boxMax hold the current step between
    * calls. switchTab arms the text box that processInput then loads, pages through, and closes; on a
    * confirm key it hands a composed text message to smsSender on a new thread. writeUnit serializes
    * one unit in a fixed field order that any reader must follow exactly. Most layout reads rows of
    * glyphRects and buttonRects through the widthIndex and heightIndex columns.
    */


	public boolean vanilla;

	/**
	 * Draws the buy or sell quantity dialog. The first call only arms it and sets the quantity to
	 * 1, each later call redraws it, and state 2 rearms it and steps animStep down.
	 */
	private void drawPriceDialog(int x, int y, int width, int height, int currentIndex, boolean sellMode,
                                 int showItem) {

		switch (this.priceDialogStep) {

			case 0:
				this.priceDialogStep++;

				this.dialogStep = 1;

				break;

			case 1:
				Game.drawPanel(x, y, width, height);

				// Buy mode only: if money on hand is less than the price of a single unit, the
				// panel shows "Not enough money!" and "Exchange for money?" in place of the name,
				// arrows and quantity.
				if (Game.findTerminatorId() < Game.lookupScaled(this.selectedItemId, 1, this.selectedItemKind) && !sellMode) {

					this.boldFlag = false;

					// Text is centred as x + (width - textWidth) / 2; with width 200 and a
					// 60-pixel string it starts at x + 70.
					Game.drawLabel(16777215, "金钱不足！", x + (width - Game.font.stringWidth("金钱不足！")) / 2,
							y + Game.glyphRects[0][Game.heightIndex]);

					Game.drawLabel(16711680, "是否兑换金钱？",
							x + (width - Game.font.stringWidth("是否兑换金钱？")) / 2,
							y + Game.glyphRects[0][Game.heightIndex] + Game.font.getHeight() + 5);

				} else {

					this.boldFlag = true;

					Game.screenGraphics.setColor(16777215);

					// Indexes outside 0..122, or showItem 0, take the name from equipResult.
					// Otherwise cardDb supplies the name and getDuration picks its colour; a
					// duration other than 0, 1 or 2 draws no name.
					if ((currentIndex < 0) || (currentIndex > 122) || (showItem == 0)) {

						Utils.drawText(Game.screenGraphics, Game.equipResult.getName(currentIndex),
								x + (width - Game.font.stringWidth(Game.equipResult.getName(currentIndex))) / 2,
								y + Game.glyphRects[0][Game.heightIndex], 20);

					} else {

						switch (Game.cardDb.getDuration(currentIndex)) {

							case 0:
								Utils.drawText(Game.screenGraphics, Game.cardDb.getName(currentIndex),
										x + (width - Game.font.stringWidth(Game.cardDb.getName(currentIndex))) / 2,
										y + Game.glyphRects[0][Game.heightIndex], 20);

								break;

							case 1:
								Game.drawLabel(2536048, Game.cardDb.getName(currentIndex),
										x + (width - Game.font.stringWidth(Game.cardDb.getName(currentIndex))) / 2,
										y + Game.glyphRects[0][Game.heightIndex]);

								break;

							case 2:
								Game.drawLabel(10289325, Game.cardDb.getName(currentIndex),
										x + (width - Game.font.stringWidth(Game.cardDb.getName(currentIndex))) / 2,
										y + Game.glyphRects[0][Game.heightIndex]);

								break;

							default:
								break;

						}

					}

					// The full-screen clip is restored before every image blit in this class.
					Game.screenGraphics.setClip(0, 0, 320, 240);

					// The left arrow gets +1 on ticks 0–1 and the right arrow +1 on ticks 2–3, so
					// the pair shifts right and back.
					Animation.drawImageRect(Game.screenGraphics, Game.buttonImage,
							x + Game.glyphRects[0][Game.widthIndex] + 10 + ((this.animTick % 4) >= 2 ? 0 : 1),
							y + (height - 2 * Game.glyphRects[0][Game.heightIndex]) / 4
									+ Game.glyphRects[0][Game.heightIndex] + 3,
							Game.buttonRects[Game.arrowLeftSlot]);

					Animation.drawImageRect(Game.screenGraphics, Game.buttonImage,
							x + width - Game.glyphRects[0][Game.widthIndex]
									- Game.buttonRects[Game.arrowRightSlot][Game.widthIndex] - 10
									+ ((this.animTick % 4) >= 2 ? 1 : 0),
							y + (height - 2 * Game.glyphRects[0][Game.heightIndex]) / 4
									+ Game.glyphRects[0][Game.heightIndex] + 3,
							Game.buttonRects[Game.arrowRightSlot]);

					// The shift binds after the subtraction, so the y offset is (height - 2h) * 2
					// / 4; with height 100 and h 10 that is 40.
					Game.drawDigits(this.dialogStep, Game.screenGraphics,
							x + width / 2 - Game.glyphRects[Game.largeDigitGlyph][Game.widthIndex],
							y + (height - 2 * Game.glyphRects[0][Game.heightIndex] << 1) / 4, 0, 4, 2);

				}

				// Sell mode shows the total divided by ten under the "价格" (price) label, so a
				// total of 255 shows 25. Buy mode shows the full total under "售价".
				if (sellMode) {

					Game.drawLabel(16777215,
							new StringBuffer().append("价格")
									.append(Game.lookupScaled(this.selectedItemId, this.dialogStep, this.selectedItemKind) / 10)
									.toString(),
							x + (width - Game.font
									.stringWidth(new StringBuffer().append("价格")
											.append(Game.lookupScaled(this.selectedItemId, this.dialogStep, this.selectedItemKind) / 10)
											.toString())) / 2,
							y + (height - 2 * Game.glyphRects[0][Game.heightIndex]) * 3 / 4);

				} else {

					Game.drawLabel(16777215,
							new StringBuffer().append("售价")
									.append(Game.lookupScaled(this.selectedItemId, this.dialogStep, this.selectedItemKind)).toString(),
							x + (width - Game.font
									.stringWidth(new StringBuffer().append("售价")
											.append(Game.lookupScaled(this.selectedItemId, this.dialogStep, this.selectedItemKind))
											.toString())) / 2,
							y + (height - 2 * Game.glyphRects[0][Game.heightIndex]) * 3 / 4);

				}

				// The two bottom-corner tiles take their state from buttonDisabled and
				// buttonEnabled at animStep.
				Game.drawButton(Game.screenGraphics, x + Game.glyphRects[0][Game.widthIndex],
						y + height - Game.buttonRects[Game.LINE_HEIGHT][Game.heightIndex]
								- Game.glyphRects[0][Game.heightIndex],
						Settings.leftButton, Game.buttonDisabled[this.animStep]);

				Game.drawButton(Game.screenGraphics,
						x + width - Game.buttonRects[Game.LINE_HEIGHT][Game.widthIndex]
								- Game.glyphRects[0][Game.widthIndex],
						y + height - Game.buttonRects[Game.LINE_HEIGHT][Game.heightIndex]
								- Game.glyphRects[0][Game.heightIndex],
						Settings.rightButton, Game.buttonEnabled[this.animStep]);

				break;

			case 2:
				this.priceDialogStep = 0;

				this.animStep--;

				break;

			default:
				break;

		}

	}

	/**
	 * Draws a unit's detail panel: three portrait tabs with scroll arrows, then the unit portrait,
	 * a scrolling skill list, the selected skill's level, icon and description, and a value pair
	 * at the bottom.
	 */
	private void drawItemPanel(int x, int y, int width, int height, int unitIndex) {

		// 顶部三个头像槽位的横坐标
		int[] slotX = { x + width / 2 - Game.faceImage.getWidth() / 12 - 7 - Game.faceImage.getWidth() / 6,
				x + width / 2 - Game.faceImage.getWidth() / 12,
				x + width / 2 + Game.faceImage.getWidth() / 12 + 7 };

		// Each slot is faceImage width / 6 wide with 7-pixel gaps, and the middle one is centred;
		// with width 120 the slots start at centre - 37, - 10 and + 17.
		for (int slot = 0; slot < 3; slot++) {

			if (slot == this.tabIndex) {

				Game.drawBorderBox(slotX[slot] - 2, y + 1, Game.faceImage.getWidth() / 6 + 4,
						Game.faceImage.getHeight() + 4, 16774566);

				Game.drawBorderBox(slotX[slot], y + 3, Game.faceImage.getWidth() / 6,
						Game.faceImage.getHeight() - 2, 16759416);

			} else {

				Game.drawBorderBox(slotX[slot] + 1, y + 3, Game.faceImage.getWidth() / 6 - 2,
						Game.faceImage.getHeight() - 3, 12279846);

			}

			// A portrait is drawn only when the list has more than slot entries, and the entry
			// read is shifted by listOffset.
			if (this.partyUnits.size() > slot) {

				this.drawSlot(((UnitData) this.partyUnits.get(slot + this.listOffset)).unitId, 2, slotX[slot], y, false);

			}

		}

		int leftArrowX = slotX[0] - 7 - Game.buttonRects[Game.arrowLeftSlot][Game.widthIndex];

		int rightArrowX = slotX[2] + 7 + Game.faceImage.getWidth() / 6;

		// The arrows bob only when there is more than one unit to switch between.
		if (this.partyUnits.size() > 1 && this.animTick % 4 >= 2) {

			leftArrowX--;

			rightArrowX++;

		}

		Game.screenGraphics.setClip(0, 0, 320, 240);

		Animation.drawImageRect(Game.screenGraphics, Game.buttonImage, leftArrowX, y + 5,
				Game.buttonRects[Game.arrowLeftSlot]);

		Animation.drawImageRect(Game.screenGraphics, Game.buttonImage, rightArrowX, y + 5,
				Game.buttonRects[Game.arrowRightSlot]);

		// The top 20 pixels hold the tabs, so the body boxes start below them.
		y += 20;

		height -= 20;

		// Each box is drawn first one pixel down and right in the darker colour, then in place,
		// which gives it a shadow.
		Game.drawBorderBox(x + 1, y + 23, width, height - 22, 7155780);

		Game.drawBorderBox(x, y + 22, width, height - 22, 16774566);

		Game.drawBorderBox(x + 1, y + 1, width, height, 7155780);

		Game.drawBorderBox(x, y, width, height, 16774566);

		// With scrollFirst 2 and visibleSkillRows 4, the last visible row is 5.
		this.scrollLast = this.scrollFirst + this.visibleSkillRows - 1;

		((UnitData) this.partyUnits.get(unitIndex)).skillList.selection = this.selectedRow;

		Utils.drawGradient(Game.screenGraphics, 53226, 12058095, x + 6 + 2, y + 3 + 2,
				Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] - 4, Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] - 4,
				Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] - 3, false);

		this.drawSlot(((UnitData) this.partyUnits.get(unitIndex)).unitId, 1,
				x + 6 + (Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] - 40) / 2 + 1, y + 3 + 2, false);

		Game.drawFrame(x + 6, y + 3, Game.glyphRects[Game.portraitFrameRow][Game.widthIndex],
				Game.glyphRects[Game.portraitFrameRow][Game.widthIndex]);

		Game.screenGraphics.setClip(0, 0, 320, 240);

		Animation.drawImageRect(Game.screenGraphics, Game.uiImage, x + 6,
				y + 3 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + 3,
				Game.glyphRects[Game.portraitFrameRow + ((UnitData) this.partyUnits.get(unitIndex)).getSkillPoints()]);

		Game.drawBorderBox(x + 6 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + 3, y + 3,
				width - 12 - Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] - 3,
				Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + Game.glyphRects[Game.portraitFrameRow][Game.heightIndex] + 3,
				16762219);

		// The highlight bar steps by fontHeight - 3 plus this extra offset, and the text steps by
		// fontHeight + 1. With a 16-pixel font, row 1 is at 18 against 17 and row 2 at 35 against
		// 34; rows past 2 keep the offset of 9.
		int rowOffset = 0;

		// Stops at the visible row count or at the list end, whichever comes first.
		for (int row = 0; row < this.visibleSkillRows && row < ((UnitData) this.partyUnits.get(unitIndex)).skillList.size(); row++) {

			if (row == 1) {

				rowOffset = 5;

			} else if (row == 2) {

				rowOffset = 9;

			}

			Game.screenGraphics.setColor(9597530);

			if (row == this.selectedRow) {

				Game.drawBorderBox(
						x + 6 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + 2 + 1,
						y + 3 + row * (Game.font.getHeight() - 3) + rowOffset,
						width - 12 - Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] - 3 - 4 - 6,
						Game.font.getHeight() + 4 - 6,
						16739958);

				Game.screenGraphics.setColor(16777215);
			}

			// Each row is an int[]: element 0 is the id whose name skillResults gives, element 1
			// is the level drawn below, and element 2 is the value shown in the bottom pair.
			Utils.drawText(Game.screenGraphics,
					Game.skillResults.getName(((int[]) ((UnitData) this.partyUnits.get(unitIndex)).skillList
							.get(this.scrollFirst + row))[0]),
					x + 6 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + 3 + 5,
					y + 3 + 2 + row * (Game.font.getHeight() + 1), 20);

		}

		Game.drawScrollBar(((UnitData) this.partyUnits.get(unitIndex)).skillList, Game.screenGraphics,
				x + width - 6 - 6 - 2, y + 3 + 2, 6,
				Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + Game.glyphRects[Game.portraitFrameRow][Game.heightIndex] + 3 - 4,
				this.scrollFirst, this.scrollLast, this.visibleSkillRows, 11224357, 16774566);

		Game.screenGraphics.setClip(0, 0, 320, 240);

		Animation.drawImageRect(Game.screenGraphics, Game.uiImage, x + 6,
				y + 3 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + Game.glyphRects[Game.portraitFrameRow][Game.heightIndex] + 6,
				Game.glyphRects[Game.levelLabelRow]);

		Game.drawBorderBox(x + 6 + Game.glyphRects[Game.levelLabelRow][Game.widthIndex] + 3,
				y + 3 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + Game.glyphRects[Game.portraitFrameRow][Game.heightIndex] + 6,
				23, Game.glyphRects[Game.levelLabelRow][Game.heightIndex], 16762219);

		// The selected row's level and icon are drawn only when the tab's unit has at least one
		// row.
		if ((((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList != null)
				&& (((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.size() > 0)) {

			Game.drawDigits(
					((int[]) ((UnitData) this.partyUnits.get(unitIndex)).skillList.get(this.scrollFirst + this.selectedRow))[1],
					Game.screenGraphics, x + 6 + Game.glyphRects[Game.levelLabelRow][Game.widthIndex] + 3 + 18,
					y + 3 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + Game.glyphRects[Game.portraitFrameRow][Game.heightIndex]
							+ 6 + 2,
					1, 8);

			Game.screenGraphics.setClip(0, 0, 320, 240);

			// The icon row is speedIconRow + getAttack(id) - 1, so getAttack 1 selects speedIconRow
			// itself.
			Animation.drawImageRect(Game.screenGraphics, Game.uiImage,
					x + width - 6 - Game.glyphRects[Game.speedIconRow][Game.widthIndex] - 1,
					y + 3 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + Game.glyphRects[Game.portraitFrameRow][Game.heightIndex] + 6,
					Game.glyphRects[Game.speedIconRow
							+ Game.skillResults.getAttack(((int[]) ((UnitData) this.partyUnits.get(unitIndex)).skillList
							.get(this.scrollFirst + this.selectedRow))[0]) - 1]);

		}

		Game.drawBorderBox(x + 6,
				y + 3 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + (Game.glyphRects[Game.portraitFrameRow][Game.heightIndex] << 1) + 9,
				width - 12,
				height - Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] - 3 * Game.glyphRects[Game.portraitFrameRow][Game.heightIndex]
						- 12 - 6,
				16762219);

		// The description text is drawn only when textBox has pages and the unit has rows.
		if (Game.textBox.getPageCount() > 0 && ((UnitData) this.partyUnits.get(unitIndex)).skillList.size() > 0) {

			Game.drawClipped(Game.textBox, 1, x + 6,
					y + 3 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex]
							+ (Game.glyphRects[Game.portraitFrameRow][Game.heightIndex] << 1) + 9 + 2,
					1, 9597530);

		}

		Game.screenGraphics.setClip(0, 0, 320, 240);

		Animation.drawImageRect(Game.screenGraphics, Game.buttonImage, x + 6,
				y + height - 3 - Game.buttonRects[Game.iconFrame][Game.heightIndex], Game.buttonRects[Game.iconFrame]);

		Game.drawBorderBox(x + 6 + Game.glyphRects[Game.portraitFrameRow][Game.widthIndex] + 3,
				y + height - 3 - Game.glyphRects[Game.portraitFrameRow][Game.heightIndex],
				width - 12 - 3 - Game.glyphRects[Game.portraitFrameRow][Game.widthIndex],
				Game.glyphRects[Game.portraitFrameRow][Game.heightIndex], 16762219);

		if ((((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList != null)
				&& (((UnitData) this.partyUnits.get(this.listOffset + this.tabIndex)).skillList.size() > 0)) {

			// Id 28 always shows the pair 0 and 0.
			if (((int[]) ((UnitData) this.partyUnits.get(unitIndex)).skillList
					.get(this.scrollFirst + this.selectedRow))[0] == 28) {

				Game.drawPair(0, 0, Game.screenGraphics, x + width - 12,
						y + height - 3 - Game.glyphRects[Game.portraitFrameRow][Game.heightIndex] + 2, 1, 8);

			} else {

				// A negative value is clamped to 0 in the stored row itself, so writeUnit later
				// saves the clamped value.
				if (((int[]) ((UnitData) this.partyUnits.get(unitIndex)).skillList
						.get(this.scrollFirst + this.selectedRow))[2] < 0) {

					((int[]) ((UnitData) this.partyUnits.get(unitIndex)).skillList
							.get(this.scrollFirst + this.selectedRow))[2] = 0;

				}

				Game.drawPair(((int[]) ((UnitData) this.partyUnits.get(unitIndex)).skillList
								.get(this.scrollFirst + this.selectedRow))[2],
						Game.skillResults.calcExperience(this.scrollFirst + this.selectedRow,
								((int[]) ((UnitData) this.partyUnits.get(unitIndex)).skillList
										.get(this.scrollFirst + this.selectedRow))[0],
								((int[]) ((UnitData) this.partyUnits.get(unitIndex)).skillList
										.get(this.scrollFirst + this.selectedRow))[1]),
						Game.screenGraphics, x + width - 12,
						y + height - 3 - Game.glyphRects[Game.portraitFrameRow][Game.heightIndex] + 2, 1, 8);

			}

		}

		// Bottom-right tile below the panel, tied to the first buttonEnabled flag.
		Game.drawButton(Game.screenGraphics, x + width - 6 - Game.buttonRects[Game.rightSoftKeyRow][Game.widthIndex],
				y + height + 3, Settings.rightButton, Game.buttonEnabled[0]);

	}

	/**
	 * Opens the text box for a tab. It records the tab in pendingEvent, applies nextState and
	 * resets boxMax to 0 so the next processInput loads the text. For tabs 8 and 9, if
	 * isWorldMapLocked reports true, the box is closed at once and the game is reset.
	 */
	public final void switchTab(int tab) {

		this.boxVisible = true;

		pendingEvent = tab;

		this.setScreenState(nextState);

		this.boxMax = 0;

		if (((pendingEvent == 8) || (pendingEvent == 9)) && Game.isChargeActive(pendingEvent)) {

			this.boxVisible = false;

			Game.resetGame();

			soundOn = false;

			this.vanilla = false;

		}

		Game.clearKeys(0);

	}

	/**
	 * Runs one step of the text box. It returns true when the box is hidden or has just closed,
	 * and false while the box stays open.
	 */
	public final boolean processInput(int tab) {

		if (!this.boxVisible) {

			return true;

		}

		switch (this.boxMax) {

			case 0:
				// Loads the entry keyed by the tab number from the script file and lays it out in
				// 295x215 without wrapping.
				Game.textBox.loadText("/script/word.txt", 8, Integer.toString(tab));

				Game.textBox.layout(Game.font, 1, 295, 215);

				Game.textBox.setCentered(false);

				this.listX = 0;

				// Counts the text lines that fit below the borders; for example 163 free pixels
				// with a 16-pixel font give 163 / 19 = 8.
				this.listY = (Game.panelHeight - (Game.glyphRects[0][Game.heightIndex] << 1)
						- Game.glyphRects[Game.boxBorder2][Game.heightIndex] - 5) / (Game.font.getHeight() + 3);

				this.listIndex2 = Game.textBox.getLineCount();

				Game.textPage = 1;

				soundOn = true;

				this.boxMax++;

				break;

			case 1:
				this.boxMax++;

				break;

			case 2:
				Game.screenGraphics.setClip(0, 0, 320, 240);

				Game.screenGraphics.setColor(0);

				Game.screenGraphics.fillRect(0, 0, 320, 240);

				// While a message is being sent, "Sending..." replaces the text.
				if (this.chargeRequested && !this.boxDirty) {

					Game.screenGraphics.setColor(16777215);

					Game.screenGraphics.drawString("正在发送...", 5, 20, 36);

				} else {

					Game.drawClipped(Game.textBox, Game.textPage, 5, 10, 1, 16777215);

				}

				Game.drawBorderBox(305, 40, 8, 156, 11224357);

				// The scroll thumb is 156 / pages tall and moves one thumb per page; with 3 pages
				// it is 52 tall and sits at 92 on page 2.
				if ((Game.textBox.getPageCount() > 1) && !this.chargeRequested) {

					Game.drawBorderBox(305, 40 + 156 / Game.textBox.getPageCount() * (Game.textPage - 1), 8,
							156 / Game.textBox.getPageCount(), 16774566);

				}

				Game.screenGraphics.setClip(0, 0, 320, 240);

				if (this.boxDirty) {

					Game.screenGraphics.setColor(255, 255, 255);

					Game.screenGraphics.drawString("返回", 318, 238, 40);

				} else if (!this.chargeRequested && !this.boxDirty) {

					Game.screenGraphics.setColor(255, 255, 255);

					// The buy and give-up labels appear only on the last page, the same condition
					// the confirm and decline keys check.
					if (Game.textPage >= Game.textBox.getPageCount()) {

						Game.screenGraphics.drawString("购买", 2, 238, 36);

						Game.screenGraphics.drawString("放弃", 318, 238, 40);

					}

				}

				break;

			case 3:
				// Closing: for event 0, a battle that is not over is moved to state 4 with its
				// clock and effects cleared; event 6 becomes -1 and turns busy into levelComplete.
				this.boxMax = 0;

				Game.resetGame();

				this.boxVisible = false;

				if ((pendingEvent == 0) && !this.battleContext.battleOver) {

					this.battleContext.battleState = 4;

					Renderer.battleTime = 0L;

					Renderer.effectList.clear();

				}

				soundOn = false;

				if (nextState == 16) {

					soundOn = true;

				}

				if (pendingEvent == 6) {

					pendingEvent = -1;

					if (busy) {

						levelComplete = true;

						busy = false;

					}

				}

				this.vanilla = false;

				return true;

			default:
				break;

		}

		int key = tab;

		this.boxSel = key;

		// Key handling happens only in the drawing step; the masks page forward, page back,
		// confirm and decline, in that order of precedence.
		if (this.boxMax == 2) {

			if (Game.isKeyPressed(16640) && (Game.textPage < Game.textBox.getPageCount())) {

				Game.textPage++;

			} else if (Game.isKeyPressed(1028) && (Game.textPage > 1)) {

				Game.textPage--;

			} else if ((Game.isKeyPressed(131072)) && (Game.textPage >= Game.textBox.getPageCount())
					&& !this.chargeRequested) {

				// A message is sent only for an unlocked event and only when the back-only mode is
				// off.
				if ((!Game.isChargeActive(pendingEvent)) && !this.boxDirty) {

					this.listX = 0;

					this.chargeCode = key;

					// parts[0] starts the message text and parts[1] is the number it is sent to.
					String[] parts = Buffer.getParts(this.chargeTable[key][2] == 10 ? 1 : 2);

					// 组装计费短信内容，并在后台线程发送
					String mes = new StringBuffer().append(parts[0]).append(" ").append("105").append(" ")
							.append("095").append(" ").append("Z600").append(" ").append(Buffer.getVersion()).append(" ")
							.append(Buffer.getRegion()).append(" ").append(Buffer.getCarrier()).append(" ")
							.append(Buffer.getChannel()).append(" ").append(Buffer.getCountry()).append(" ")
							.append(saveKeys[Game.chargeTable[key][4]]).append(" ")
							.append(saveKeys[key]).append(" ").append("Z600").toString();

					// finished is reset before start so the sender's state begins fresh for this
					// send.
					this.smsSender.messageText = mes;

					this.smsSender.phoneNumber = parts[1];

					this.smsSender.finished = false;

					new Thread(this.smsSender).start();

					// chargeRequested blocks further confirms and declines and switches the display to the
					// sending notice.
					this.chargeRequested = true;

				}

			} else if (Game.isKeyPressed(262144) && (Game.textPage >= Game.textBox.getPageCount())
					&& !this.chargeRequested) {

				// Decline sets boxMax to 3 so the next call closes the box. Unlocked keys 8 and 9,
				// or key 12 with vanilla set, return to the title with nextState 2; an unlocked
				// key 10 calls consumeStock(21, 1, 2).
				this.resumed = true;

				this.boxMax = 3;

				this.boxDirty = false;

				if (((key != 8) && (key != 9)) || Game.isChargeActive(key)) {

					if ((key != 12) || !this.vanilla) {

						if ((key == 10) && !Game.isChargeActive(key)) {

							this.consumeStock(21, 1, 2);

						}

					} else {

						levelComplete = false;

						nextState = 2;

						this.initTitle();

					}

				} else {

					levelComplete = false;

					nextState = 2;

					this.initTitle();

				}

			}

		}

		// Key state is cleared after every call, so one press is acted on only once.
		Game.clearKeys(0);

		return false;

	}

	/** 将角色数据写入存档流 */
	private static void writeUnit(UnitData unit, DataOutputStream stream) throws IOException {

		// Thirteen stats come first, then three equipment ids, the row count, the joined and
		// locked flags, and three ints per row. With 2 rows this is 23 ints and 2 booleans, 94
		// bytes in all.
		stream.writeInt(unit.unitId);

		stream.writeInt(unit.posX);

		stream.writeInt(unit.posY);

		stream.writeInt(unit.level);

		stream.writeInt(unit.exp);

		stream.writeInt(unit.maxHp);

		stream.writeInt(unit.hp);

		stream.writeInt(unit.maxMp);

		stream.writeInt(unit.mp);

		stream.writeInt(unit.attack);

		stream.writeInt(unit.defense);

		stream.writeInt(unit.resistance);

		stream.writeInt(unit.aiDelay);

		for (int i = 0; i < 3; i++) {

			stream.writeInt(unit.buffTargets[i]);

		}

		// The row count is written before the two flags, so a reader must take the flags before
		// reading the rows.
		stream.writeInt(unit.skillList.size());

		stream.writeBoolean(unit.inParty);

		stream.writeBoolean(unit.inTeam);

		for (int i = 0; i < unit.skillList.size(); i++) {

			for (int k = 0; k < 3; k++) {

				stream.writeInt(((int[]) unit.skillList.get(i))[k]);

			}

		}

	}


    /*
    * Holds the game's main canvas and the shared static state that the rest of the game reads and
    * writes. It restores progress from the "dream2" record store, rebuilding party units, item and
    * material stock, and map trigger regions in a fixed byte order that matches the write helpers.
    * Units live in knownUnits, with party and team subsets kept in partyUnits and teamUnits. Equipping,
    * unequipping and recruiting move item counts between the stock lists and unit slots through
    * cardDb. It also lays out and drives a two-choice prompt box and keeps a three-deep history of
    * screen states.
    */

	private static TextLine choiceBox;
	private String[] boxLines;

	// セーブデータを読み込む。indexedSaves のときはスロット情報だけを読む
	private boolean canSelect(int slot) {
		try {
            byte[] data = null;
            RecordStore rs = null;
            try { 
                // The create flag is true, so a missing store is created empty instead of failing
                // to open.
                rs = RecordStore.openRecordStore("dream2", true);
		
                if(indexedSaves) {
                    // Record ids start at 1, so slot n lives in record n+1; slot 2 needs at least
                    // three records, otherwise the method returns false.
                    if(rs.getNumRecords() < slot+1) {
                        rs.closeRecordStore();
                        return false;
                    }
 
                    data = rs.getRecord(slot+1);
                } else {
                    data = rs.getRecord(recordIds[slot]);
                }

                // The store is closed before parsing; the rest works only on the copied byte
                // array.
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                // A record that cannot be read still closes the store.
                if (rs != null)
                    rs.closeRecordStore();
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(bais);
			
			// Layout: slot id byte, count byte, that many ints, play time long, then the full game
			// state only for a non-indexed load.
			int savedId = input.readByte();
			byte len;
			if(indexedSaves) {
				saveExists[savedId] = true;
				recordIds[savedId] = slot + 1;
			}
			int i;
			// Each saveData row holds 5 ints, so the stored count must not exceed 5.
			for(len = input.readByte(), i = 0; i < len; i++) 
				saveData[savedId][i] = input.readInt();
			
			playTimes[savedId] = input.readLong();
			
			if(!indexedSaves) {
				String sortedString;
				int j;
				// Strings are stored as a length byte followed by 16-bit chars, the same form
				// writeMaps uses for region names.
				for(sortedString = "", len = input.readByte(), j = 0; j < len; j++) 
					sortedString = sortedString + input.readChar();
				
				mapPath = sortedString;
				
				for(sortedString = "", len = input.readByte(), j = 0; j < len; j++) 
					sortedString = sortedString + input.readChar();
				
				spritePath = sortedString;
				// The map data is loaded from spritePath before the units are read; a loaded map
				// level of 2 turns isDemo on, and any other level turns it off.
				mapView.loadMapData(spritePath);
				if(mapView.mapLevel == 2) 
					isDemo = true;
				else 
					isDemo = false;
				
				// Exactly three unit records follow, then item stock, material stock, map regions,
				// the key char, a flag, flagsArray and the menu state; this order must match the
				// writer.
				for(j = 0; j < 3; j++) 
					readUnit(input);
				
				readItemStock(input);
				readMaterialStock(input);
				readMaps(input);
				// Only one char is stored, so recordKey is always restored as a one-character
				// string.
				recordKey = "" + input.readChar();
				debugMode2 = input.readBoolean();
				
				for(j = 0; j < flagsArray.length; j++) 
					flagsArray[j] = input.readBoolean();
				
				lastMenu = input.readInt();
				lastMouseY = input.readInt();
				savedFreeMove = input.readBoolean();
			}

			input.close();
			return true;
		} catch (Throwable thrown) {
			// Any failure while parsing propagates out through sneakyThrow rather than giving
			// false.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Rebuilds one unit from 17 ints, two membership booleans and its skill triples, then
	 * registers it in knownUnits and, depending on the booleans, in partyUnits and teamUnits.
	 */
	private UnitData readUnit(DataInputStream stream) throws IOException {
		int[] rawStats = new int[17];
		
		int i;
		for(i = 0; i < 17; i++) 
			rawStats[i] = stream.readInt();
		
		boolean partyMember = stream.readBoolean();
		boolean teamMember = stream.readBoolean();
		
		// The last raw stat (index 16) is the skill count, and each skill takes three ints, so 4
		// skills means 12 ints follow.
		int[] skills = new int[rawStats[rawStats.length - 1] * 3];
		for(i = 0; i < skills.length; i++) 
			skills[i] = stream.readInt();
		
		UnitData entry;
		(entry = new UnitData()).initMapUnit(rawStats[0], rawStats[1], rawStats[2], 0);
		entry.level = rawStats[3];
		entry.exp = rawStats[4];
		entry.maxHp = rawStats[5];
		entry.hp = rawStats[6];
		entry.maxMp = rawStats[7];
		entry.mp = rawStats[8];
		entry.attack = rawStats[9];
		entry.defense = rawStats[10];
		entry.resistance = rawStats[11];
		// The cast keeps only the low 8 bits of the stored int.
		entry.aiDelay = (byte)rawStats[12];
		
		// Raw stats 13 to 15 are the three buffTargets slots.
		for(i = 0; i < 3; i++) 
			entry.buffTargets[i] = rawStats[i + 13];
		
		entry.inParty = partyMember;
		entry.inTeam = teamMember;
		
		// With integer division, 12 ints give (12+1)/3 = 4 triples, the same as 12/3 whenever the
		// length is a multiple of 3.
		for(i = 0; i < (skills.length + 1) / 3; i++) {
			int[] skill;
			(skill = new int[3])[0] = skills[i * 3 + 0];
			skill[1] = skills[i * 3 + 1];
			skill[2] = skills[i * 3 + 2];
			entry.skillList.add(skill);
		}
		
		knownUnits.add(entry);
		if(partyMember) {
			partyUnits.add(entry);
			// Only a party unit with unitId 1001 gets its sprite created here, with argument 2.
			if(entry.unitId == 1001) 
				entry.createUnitSprite(2);
		}
		
		if(teamMember) 
			teamUnits.add(entry);
		
		return entry;
	}

	private static void writeItemStock(DataOutputStream stream) throws IOException {
		// Written as a count, then one id, amount and type triple per entry; readItemStock reads
		// the same shape.
		stream.writeInt(Game.defaultList.size());
		
		for(int i = 0; i < Game.defaultList.size(); ++i) {
			stream.writeInt(((int[])Game.defaultList.get(i))[0]);
			stream.writeInt(((int[])Game.defaultList.get(i))[1]);
			stream.writeInt(((int[])Game.defaultList.get(i))[2]);
		}

	}

	private static void readItemStock(DataInputStream stream) throws IOException {
		int count = stream.readInt();
		
		for(int i = 0; i < count; ++i) {
			int[] item;
			(item = new int[3])[0] = stream.readInt();
			item[1] = stream.readInt();
			item[2] = stream.readInt();
			// Entries are appended, so anything already in defaultList stays and the loaded stock
			// adds to it.
			Game.defaultList.add(item);
		}
	}

	private static void writeMaterialStock(DataOutputStream stream) throws IOException {
		stream.writeInt(Game.allItems.size());
		
		for(int i = 0; i < Game.allItems.size(); ++i) {
			stream.writeInt(((int[])Game.allItems.get(i))[0]);
			stream.writeInt(((int[])Game.allItems.get(i))[1]);
			stream.writeInt(((int[])Game.allItems.get(i))[2]);
		}

	}

	private static void readMaterialStock(DataInputStream stream) throws IOException {
		int count = stream.readInt();
		
		for(int i = 0; i < count; ++i) {
			int[] item;
			(item = new int[3])[0] = stream.readInt();
			item[1] = stream.readInt();
			item[2] = stream.readInt();
			// Like the item stock, this appends to allItems without clearing it first.
			Game.allItems.add(item);
		}

	}

	private static void writeMaps(DataOutputStream stream) throws IOException {
		// Counts and name lengths are written as single bytes; readByte sign-extends them, so each
		// must stay below 128 to read back correctly.
		stream.writeByte(mapView.triggers.size());
		
		for(int i = 0; i < mapView.triggers.size(); ++i) {
			MapRegion area = (MapRegion)mapView.triggers.get(i);
			stream.writeByte(area.mapName.length());
			stream.writeChars(area.mapName);
			
			// The point count is not written; the reader relies on MapRegion built from the same
			// name having the same points length.
			for(int j = 0; j < area.cells.length; ++j) {
				stream.writeInt(area.cells[j][0]);
				stream.writeInt(area.cells[j][1]);
				stream.writeBoolean(area.cleared[j]);
			}
		}

	}

	private static void readMaps(DataInputStream stream) throws IOException {
		// Unlike the stock readers, this replaces the trigger list outright.
		mapView.triggers = new ObjectList();
		byte count = stream.readByte();
		
		for(int i = 0; i < count; ++i) {
			String name = "";
			byte nameLength = stream.readByte();
			
			for(int j = 0; j < nameLength; ++j) 
				name = name + stream.readChar();
			
			MapRegion area = new MapRegion(name);
			
			for(int j = 0; j < area.cells.length; ++j) {
				area.cells[j][0] = stream.readInt();
				area.cells[j][1] = stream.readInt();
				area.cleared[j] = stream.readBoolean();
			}
			
			mapView.triggers.add(area);
		}

	}

	/**
	 * Returns the position of the first active entry whose spawnMode equals i, or -1 when none
	 * does.
	 */
	public final int indexOfActive(int i) {
		for(int j = 0; j < this.activeEntries.size(); ++j) {
			if(((UnitData)this.activeEntries.get(j)).spawnMode == i) {
				return j;
			}
		}

		return -1;
	}

	/**
	 * Lays out a prompt from three text ids: the first is split into boxLines for the upper box,
	 * and the other two fill the two choice lines.
	 */
	public final void showDialog(int[] textIds) {
		drawLabel(dialogPath, textBox, textIds[0], 
				panelWidth - 3 * glyphRects[frameBase][widthIndex] - 10, 
				(panelHeight - glyphRects[boxBorder2][heightIndex] - 2 - 6) / 2 - 
			2 * glyphRects[frameBase][heightIndex]);
		char[] chars = textBox.getChars();
		this.boxLines = new String[3];
		this.boxLines[0] = "";
		int line = 0;
		
		// 幅を超えたら次の行へ折り返す
		for(int i = 0; i < chars.length; ++i) {
			StringBuffer buffer = new StringBuffer();
			this.boxLines[line] = buffer.append(this.boxLines[line]).append(chars[i]).toString();
			// Width is estimated as the font width plus 3 px per char and 3 px per gap, so 5 chars
			// cost the font width + 15 + 12; the char that crosses the limit stays on its line and
			// the next char starts a new one.
			if(font.stringWidth(this.boxLines[line]) + this.boxLines[line].length() * 3 + (this.boxLines[line].length() - 1) * 3 
					> panelWidth - 3 * glyphRects[frameBase][widthIndex] - 10) {
				this.boxLines[++line] = "";
			}
		}

		// Both choice lines are rebuilt on every call; updateDialog nulls them again once a choice
		// is confirmed.
		choiceBox = new TextLine(font.getHeight());
		currentDialog = new TextLine(font.getHeight());
		drawLabel(dialogPath, choiceBox, textIds[1], panelWidth - 2 
				* glyphRects[frameBase][widthIndex], (panelHeight - glyphRects[boxBorder2][heightIndex] - 2 
						- 6) / 4);
		drawLabel(dialogPath, currentDialog, textIds[2], panelWidth - 2 
				* glyphRects[frameBase][widthIndex], (panelHeight - glyphRects[boxBorder2][heightIndex] 
						- 2 - 6) / 4);
	}

	/**
	 * Draws the prompt each frame and returns true only on the frame the choice is confirmed.
	 */
	public final boolean updateDialog(int x, int y, int width, int height) {
		// Loaded once on first use and then kept in the static field.
		if(uiImage == null) {
			uiImage = Animation.loadImage("/UI/ui_2");
		}

		// The area above the button strip is cut into quarters; the prompt takes two and each
		// choice one, so a height of 208 gives (208 - button height - 8) / 4 per quarter.
		int slotHeight = (height - glyphRects[boxBorder2][heightIndex] - 2 - 6) / 4;
		this.menuLocked = true;
		// Three boxes offset by 0, 1 and 2 px are stacked to draw a layered border.
		drawBorderBox(x + 2, y + 2, width - 4, slotHeight * 2 - 1, 13801315);
		drawBorderBox(x + 2 + 1, y + 2 + 1, width - 4, slotHeight * 2 - 1, 15581324);
		drawBorderBox(x + 2 + 2, y + 2 + 2, width - 4 - 2, slotHeight * 2 - 1 - 2, 16773558);
		drawClipped(textBox, 1, x + 2 + glyphRects[frameBase][widthIndex], y + 2 
				+ glyphRects[frameBase][heightIndex], 1, 10052423);
		// The two choice backgrounds swap colours so the selected one stands out.
		if(this.selectedIndex == 0) {
			drawBorderBox(x + 2 + 2, y + 2 + slotHeight * 2 + 2 + 2, width - 4 - 4, slotHeight - 4, 16774566);
			drawBorderBox(x + 2 + 2, y + 2 + slotHeight * 3 + 4 + 2, width - 4 - 4, slotHeight - 4, 16764270);
		} else {
			drawBorderBox(x + 2 + 2, y + 2 + slotHeight * 2 + 2 + 2, width - 4 - 4, slotHeight - 4, 16764270);
			drawBorderBox(x + 2 + 2, y + 2 + slotHeight * 3 + 4 + 2, width - 4 - 4, slotHeight - 4, 16774566);
		}

		drawClipped(choiceBox, 1, x, y + 2 + slotHeight * 2 + 2 + (slotHeight - choiceBox.getHeight()) / 2, 4, 10052423);
		drawClipped(currentDialog, 1, x, y + 2 + slotHeight * 3 + 4 + (slotHeight - currentDialog.getHeight()) / 2, 4, 10052423);
		// The highlight moves down by slotHeight + 2 per index, so it sits on the second choice
		// when selectedIndex is 1.
		drawFrame(x + 2 - 2 + 1, y + 2 + slotHeight * 2 + 2 - 2 + this.selectedIndex * (slotHeight + 2) + 1, width - 4 + 4 - 2, slotHeight + 4 - 2, 16776306, 2);
		drawButton(screenGraphics, x + 2, y + height - glyphRects[boxBorder2][heightIndex], Palette.dialogLeftButton, buttonDisabled[0]);
		// Confirm is ignored until scriptAct.frameCount passes 3. The result is then stored as
		// selectedIndex + 1 (1 or 2), with 0 left to mean no answer; see clearResult.
		if(isKeyPressed(135200) && scriptAct.frameCount > 3) {
			markVisited(0);
			this.cameraY = this.selectedIndex + 1;
			choiceBox = null;
			currentDialog = null;
			this.menuLocked = false;
			return true;
		} else {
			// Each key sets the selection directly to 0 or 1; there is no wrap-around.
			if(isKeyPressed(1028)) 
				this.selectedIndex = 0;
			else if(isKeyPressed(16640)) 
				this.selectedIndex = 1;

			return false;
		}
	}

	public final void clearResult() {
		this.cameraY = 0;
	}

	/**
	 * Pushes onto the history, dropping the oldest state; state 32 also hides the HUD.
	 */
	public final void setScreenState(int newState) {
		prevPrevState = prevState;
		prevState = nextState;
		nextState = newState;
		if(newState == 32) {
			this.hudVisible = false;
		}

	}

	/**
	 * Pops one state. After A, B, C were set, the first call gives B, the next gives A, and a
	 * third finds prevState -1 and falls back to state 10.
	 */
	public static void resetGame() {
		if(prevState == -1) {
			nextState = 10;
		} else {
			nextState = prevState;
			prevState = prevPrevState;
			prevPrevState = -1;
		}

	}

	public static int indexOfEntry(ObjectList list, int id) {
		for(int i = 0; i < list.size(); ++i) {
			if(((UnitData)list.get(i)).spawnMode == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Takes a party unit out of both party and team, returns its three slot targets to material
	 * stock one each, clears slots -1 to -3 through cardDb, then refills HP and MP.
	 */
	public final void resetUnit(int id) {
		int index;
		if((index = indexOfEntry(this.partyUnits, id)) == -1) 
			return;
		
		((UnitData)this.partyUnits.get(index)).inParty = false;
		((UnitData)this.partyUnits.get(index)).inTeam = false;
		// The slot targets are read and restocked before the negative slot codes are applied to
		// the unit; an empty slot holds its negative code, which is no item.
		if(((UnitData)this.partyUnits.get(index)).getBuffTarget(0) >= 0)
			addStock(((UnitData)this.partyUnits.get(index)).getBuffTarget(0), 1, 2);
		if(((UnitData)this.partyUnits.get(index)).getBuffTarget(1) >= 0)
			addStock(((UnitData)this.partyUnits.get(index)).getBuffTarget(1), 1, 2);
		if(((UnitData)this.partyUnits.get(index)).getBuffTarget(2) >= 0)
			addStock(((UnitData)this.partyUnits.get(index)).getBuffTarget(2), 1, 2);
		cardDb.applyItem(-1, (UnitData)this.partyUnits.get(index));
		cardDb.applyItem(-2, (UnitData)this.partyUnits.get(index));
		cardDb.applyItem(-3, (UnitData)this.partyUnits.get(index));
		((UnitData)this.partyUnits.get(index)).aiDelay = 7;
		((UnitData)this.partyUnits.get(index)).hp = ((UnitData)this.partyUnits.get(index)).maxHp;
		((UnitData)this.partyUnits.get(index)).mp = ((UnitData)this.partyUnits.get(index)).maxMp;
		this.buildTeamList();
		this.buildPartyList();
	}

	/**
	 * First marks a known unit as in the party, and also in the team while the team has fewer than
	 * maxActive members; otherwise it recruits from activeEntries.
	 */
	public final void activateUnit(int id) {
		for(int i = 0; i < this.knownUnits.size(); ++i) {
			if(((UnitData)this.knownUnits.get(i)).spawnMode == id) {
				((UnitData)this.knownUnits.get(i)).inParty = true;
				if(this.teamUnits.size() < this.maxActive) {
					((UnitData)this.knownUnits.get(i)).inTeam = true;
				}

				this.buildPartyList();
				this.buildTeamList();
				return;
			}
		}

		for(int j = 0; j < this.activeEntries.size(); ++j) {
			if(((UnitData)this.activeEntries.get(j)).spawnMode == id) {
				UnitData unit = (UnitData)this.activeEntries.get(j);
				UnitData target = unit;
				Game owner = this;
				int mergeIndex;
				// 一部のユニットは既存の仲間データと統合する
				switch(target.unitId) {
					case 1006:
						mergeIndex = 2;
						break;
					case 1007:
						mergeIndex = 4;
						break;
					default:
						mergeIndex = -1;
				}

				int sourceIndex = mergeIndex;
				if(mergeIndex > 0) {
					UnitData source;
					// The recruit keeps the higher of the two levels.
					if((source = (UnitData)owner.knownUnits.get(sourceIndex)).level > target.level) {
						target.level = source.level;
					}

					for(int s = 0; s < source.skillList.size(); ++s) {
						boolean found = false;

						for(int t = 0; t < target.skillList.size(); ++t) {
							// Shared skill ids keep whichever copy has the higher level in [1],
							// together with its [2]; skills only the source has are copied in as
							// new arrays.
							if(((int[])source.skillList.get(s))[0] == ((int[])target.skillList.get(t))[0]) {
								if(((int[])source.skillList.get(s))[1] > ((int[])target.skillList.get(t))[1]) {
									((int[])target.skillList.get(t))[1] = ((int[])source.skillList.get(s))[1];
									((int[])target.skillList.get(t))[2] = ((int[])source.skillList.get(s))[2];
								}

								found = true;
							}
						}

						if(!found) {
							int[] copy = new int[]{((int[])source.skillList.get(s))[0], ((int[])source.skillList.get(s))[1], ((int[])source.skillList.get(s))[2]};
							target.skillList.add(copy);
						}
					}

					if(source.skillList.size() > target.skillList.size()) {
						for(int k = target.skillList.size(); k < source.skillList.size(); ++k) {
							target.skillList.add((int[])source.skillList.get(k));
						}
					}

					// The merged recruit replaces the source entry at the same position in
					// knownUnits.
					owner.knownUnits.removeAt(sourceIndex);
					owner.knownUnits.insert(sourceIndex, target);
				}

				int result = sourceIndex;
				unit.inParty = true;
				this.buildTeamList();
				if(this.teamUnits.size() < this.maxActive) {
					unit.inTeam = true;
				}

				this.buildPartyList();
				this.buildTeamList();
				if(result < 0) {
					return;
				}

				return;
			}
		}

	}

	/**
	 * Looks in activeEntries first and falls back to knownUnits, then adds the skill with 0 as the
	 * third argument.
	 */
	public final void updateUnit(int id, int skillId, int skillLevel) {
		int index = indexOfEntry(this.activeEntries, id);
		if(index < 0) {
			index = indexOfEntry(this.knownUnits, id);
			((UnitData)this.knownUnits.get(index)).addSkill(skillId, skillLevel, 0);
		} else {
			((UnitData)this.activeEntries.get(index)).addSkill(skillId, skillLevel, 0);
		}

	}

	public final void removeFromSlot(int id, int itemId) {
		int index = indexOfEntry(this.activeEntries, id);
		int slot = -1;

		// Category 0 maps to slot code -1, 1 to -2 and 3 to -3; any other category keeps -1.
		switch(cardDb.getCategory(itemId)) {
			case 0:
				slot = -1;
				break;
			case 1:
				slot = -2;
				break;
			case 3:
				slot = -3;
		}

		int slotCode = slot;
		// -slotCode - 1 turns the code into a buffTargets index, so -2 checks index 1; the slot is
		// cleared only if it still holds this item.
		if(((UnitData)this.activeEntries.get(index)).buffTargets[-slotCode - 1] == itemId) {
			cardDb.applyItem(slotCode, (UnitData)this.activeEntries.get(index));
		}

	}

	public final void equipItem(int id, int itemId) {
		boolean found = false;
		int index;
		// The unit is taken from the list its index was found in.
		ObjectList units = this.activeEntries;
		if((index = indexOfEntry(this.activeEntries, id)) < 0) {
			index = indexOfEntry(units = this.partyUnits, id);
		}

		int i = 0;

		// The do-while reads entry 0 before checking the size, so allItems must not be empty here.
		do {
			if(((int[])allItems.get(i))[0] == itemId) {
				found = true;
			}

			++i;
		} while(i < allItems.size() && !found);

		// The item is applied only if it is in material stock, matches the unit and the unit's
		// level reaches its cost; one piece is then taken from material stock.
		if(found) {
			if(cardDb.matchesPlayer(itemId, (UnitData)units.get(index))) {
				if(((UnitData)units.get(index)).level >= cardDb.getCost(itemId)) {
					cardDb.applyItem(itemId, (UnitData)units.get(index));
					consumeStock(itemId, 1, 2);
				}
			}

		}
	}

	public final void consumeStock(int itemId, int amount, int type) {
		int i;
		// Type 1 takes from the first matching defaultList entry and removes it once its count
		// reaches zero or below.
		if(type == 1) {
			for(i = 0; i < defaultList.size(); ++i) {
				if(((int[])defaultList.get(i))[0] == itemId) {
					((int[])defaultList.get(i))[1] -= amount;
					if(((int[])defaultList.get(i))[1] <= 0) {
						defaultList.removeAt(i);
					}

					return;
				}
			}

		} else {
			int remaining = amount;

			for(i = 0; i < allItems.size(); ++i) {
				if(((int[])allItems.get(i))[0] == itemId) {
					// remaining drops by the stock held, so taking 1 when 3 are held leaves -2 and
					// returns early; entries at zero or below are removed unless the id is -1.
					remaining -= ((int[])allItems.get(i))[1];
					((int[])allItems.get(i))[1] -= amount;
					if(((int[])allItems.get(i))[1] <= 0 && itemId != -1) {
						allItems.removeAt(i);
					}
				}
			}

			if(remaining <= 0) {
				return;
			}

			// 在庫で足りない分は装備中のものを外して補う
			for(i = 0; i < this.partyUnits.size(); ++i) {
				for(int slot = 0; slot < ((UnitData)this.partyUnits.get(i)).buffTargets.length; ++slot) {
					if(((UnitData)this.partyUnits.get(i)).getBuffTarget(slot) == itemId) {
						cardDb.applyItem(-1 - slot, (UnitData)this.partyUnits.get(i));
						if(--remaining <= 0) {
							break;
						}
					}
				}

				if(remaining <= 0) {
					break;
				}
			}

		}
	}

	public static void addStock(int itemId, int amount, int type) {
		ObjectList list;
		// Type 1 uses defaultList and types 2 and 3 use allItems; any other type adds nothing.
		if(type == 1) {
			list = defaultList;
		}        else if(type==2){
		list = allItems;
        }else if(type==3){
            list = allItems;
        }else{return;
        }

		for(int i = 0; i < list.size(); ++i) {
			if(((int[])list.get(i))[0] == itemId) {
				// Item 21 added as type 2 does not stack: if one is already held, the count stays
				// as it is.
				if(type == 2 && itemId == 21 && ((int[])list.get(i))[1] > 0) {
					return;
				}

				((int[])list.get(i))[1] += amount;
				return;
			}
		}

		list.add(new int[]{itemId, amount, type});
	}

	/**
	 * Starts the named dialog script and switches to screen state 32, which hides the HUD.
	 */
	public final void showMessage(String script) {
		currentScript = script;
		dialogController.startDialog(script);
		this.setScreenState(32);
		// A hero in animation state 17 is put back to state 0, and freeMove is cleared.
		if(this.hero.animState == 17) {
			this.hero.setAnimState(0);
			freeMove = false;
		}

	}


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
                if (((UnitData)this.activeEntries.get(i)).spawnMode == ownerId)
                    return;
                if (((UnitData)this.activeEntries.get(i)).unitId == itemId && ((UnitData)this.activeEntries.get(i)).spawnMode == -1) {
                    ((UnitData)this.activeEntries.get(i)).spawnMode = ownerId;
                    return;
                }
            }

            // No reusable entry was found, so a new NPC is appended. The sprite is set up on the
            // last element, which is the unit just added.
            UnitData unit;
            (unit = new UnitData()).initMapNpc(ownerId, itemId);
            this.activeEntries.add(unit);
            mapView.addSprite((UnitData)this.activeEntries.get(this.activeEntries.size() - 1));
            return;
        }

        // Menu-screen ids search knownUnits, the pool of known units, rather than the active list.
        if (isMenuScreen(itemId)) {
            for (int i = 0; i < this.knownUnits.size(); i++) {
                if (((UnitData)this.knownUnits.get(i)).spawnMode == ownerId) {
                    // Nothing is done when the hero already is this id under this owner.
                    if (hero.unitId == itemId && hero.spawnMode == ownerId)
                        return;
                    // If the owner already has an active entry, the pooled unit is only added when
                    // it has no sprite yet, so it is not added twice.
                    for (int j = 0; j < this.activeEntries.size(); j++) {
                        if (((UnitData)this.activeEntries.get(j)).spawnMode == ownerId) {
                            if (((UnitData)this.knownUnits.get(i)).sprite == null) {
                                ((UnitData)this.knownUnits.get(i)).createUnitSprite(2);
                                this.activeEntries.add((UnitData)this.knownUnits.get(i));
                                mapView.addSprite((UnitData)this.knownUnits.get(i));
                            }
                            return;
                        }
                    }
                    ((UnitData)this.knownUnits.get(i)).createUnitSprite(2);
                    this.activeEntries.add((UnitData)this.knownUnits.get(i));
                    mapView.addSprite((UnitData)this.knownUnits.get(i));
                    return;
                }
                // An unassigned pooled unit with the same id is claimed for the owner and
                // activated.
                if (((UnitData)this.knownUnits.get(i)).unitId == itemId && ((UnitData)this.knownUnits.get(i)).spawnMode == -1) {
                    ((UnitData)this.knownUnits.get(i)).spawnMode = ownerId;
                    ((UnitData)this.knownUnits.get(i)).createUnitSprite(2);
                    this.activeEntries.add((UnitData)this.knownUnits.get(i));
                    mapView.addSprite((UnitData)this.knownUnits.get(i));
                    return;
                }
            }

            // Fallback builds a fresh unit at 0, 0 with recalculated stats. It goes only into
            // activeEntries, not into knownUnits.
            UnitData unit;
            (unit = new UnitData()).initMapUnit(itemId, 0, 0, 0);
            unit.recalcStats();
            unit.createUnitSprite(2);
            unit.spawnMode = ownerId;
            this.activeEntries.add(unit);
            mapView.addSprite(unit);
        }
    }

    public final void setEntryData(int index, String text, int[][][] data) {
        // indexOfActive maps the given index to a position in activeEntries, and both fields are
        // written on the entry at that position.
        int slot = indexOfActive(index);
        ((UnitData)this.activeEntries.get(slot)).spritePath = text;
        ((UnitData)this.activeEntries.get(slot)).mapData = data;
    }

    /**
     * Marks only the entry at index as alive. An index outside the list leaves every entry not
     * alive.
     */
    public final void selectEntry(int index) {
        for (int i = 0; i < this.activeEntries.size(); i++) {
            if (i == index)
                ((UnitData)this.activeEntries.get(i)).isAlive = true;
            else
                ((UnitData)this.activeEntries.get(i)).isAlive = false;
        }
    }

    /**
     * Prepares the slot menu in save mode: the first row is selected, updateState restarts at its
     * init phase, and saveMenuOpen is set so that confirm writes a save.
     */
    public final void pauseGame() {
        this.selectedRow = 0;
        langIndex = 0;
        this.saveMenuOpen = true;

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
                // Shift binds looser than subtraction, so this subtracts (slotRows - 1) * 2, two
                // pixels per gap between rows. The height is always split by 3, whatever slotRows
                // is.
                int rowH = (innerH - glyphRects[boxBorder2][heightIndex] - 1 - (self.slotRows - 1 << 1)) / 3;
                // nextState 2 spaces rows 6 px apart and lifts them 10 px.
                if (nextState == 2) {
                    rowGap = 6;
                    rowsTop -= 10;
                }
                for (int row = 0; row < self.slotRows; row++) { // Row
                    // The selected row and the other rows each get their own colour set, and
                    // nextState 2 uses a different palette from the default one.
                    if (row == self.selectedRow) {
                        if (nextState == 2) {
                            self.rowColor = 16777215;  // color: rect
                            self.rowShadowColor = 10658723;  // color: shadow
                            self.dividerColor = 11071991;  // color: divider line
                            self.slotColor = 11071991;  // color: slot boxes
                            self.labelOutlineColor = 3453643;  // label colors
                            self.labelTextColor = 16777215;
                        } else {
                            self.rowColor = 16774566;
                            self.rowShadowColor = 6890006;
                            self.dividerColor = 16762219;
                            self.slotColor = 16762219;
                            self.labelOutlineColor = 15304266;
                            self.labelTextColor = 16777215;
                        }
                    } else if (nextState == 2) {
                        self.rowColor = 3453643;
                        self.rowShadowColor = 10658723;
                        self.dividerColor = 34462;
                        self.slotColor = 34462;
                        self.labelOutlineColor = 34462;
                        self.labelTextColor = 16777215;
                    } else {
                        self.rowColor = 16764270;
                        self.rowShadowColor = 6890006;
                        self.dividerColor = 15304266;
                        self.slotColor = 15304266;
                        self.labelOutlineColor = 11355975;
                        self.labelTextColor = 15304266;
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
                        drawBorderBox(rowsLeft + 1 + 1, rowsTop + 1 + row * (rowH + rowGap) + 1, rowW - 2, rowH, self.rowShadowColor);
                    }

                    drawBorderBox(rowsLeft + 1, rowsTop + 1 + row * (rowH + rowGap), rowW - 2, rowH, self.rowColor);
                    // Draws the 1-based slot number, vertically centred in the row using the glyph
                    // height of row largeDigitGlyph.
                    self.drawDigits(row + 1, screenGraphics, rowsLeft + 5, rowsTop + 1 + row * (rowH + rowGap) + (rowH - glyphRects[largeDigitGlyph][heightIndex]) / 2, 0, 4);

                    screenGraphics.setColor(self.dividerColor);
                    // The clip is reset to the full area because setClipRect above may have
                    // narrowed it.
                    screenGraphics.setClip(0, 0, 320, 240);
                    screenGraphics.drawLine(rowsLeft + 15, rowsTop + 1 + row * (rowH + rowGap) + 1, rowsLeft + 15, rowsTop + 1 + row * (rowH + rowGap) + rowH - 2);

                    // Slots 1 - 3：
                    for (int col = 0; col < self.optionCount - 2; col++) { // Col
                        // Three preview cells per row on a 20 px pitch, starting 23 px into the
                        // row.
                        drawBorderBox(rowsLeft + 1 + 2 + 20 + col * 20 + 1, rowsTop + 1 + row * (rowH + rowGap) + rowGap + 2, 18, 18, self.slotColor);
                        // The bounds test keeps the column within the five-entry preview row, and
                        // empty cells (id 0) are skipped.
                        if (col < saveData[row].length && saveData[row][col] != 0)
                            self.drawSlot(saveData[row][col], 2, rowsLeft + 1 + 2 + 20 + col * 20, rowsTop + 1 + row * (rowH + rowGap) + rowGap, false);
                    }

                    screenGraphics.setColor(16777215);

                    // Playtime：
                    // - Str
                    self.drawStyledText(rowsLeft + 1 + 70 - 18, rowsTop + 1 + row * (rowH + rowGap) + rowH - font.getHeight() / 2 - 2, "\u603b\u6e38\u620f\u65f6\u95f4", 1, self.labelOutlineColor, self.labelTextColor);
                    // - Hours
                    int timeW = drawDigits((int) (playTimes[row] / 1000L / 3600L), screenGraphics, rowsLeft + 1 + 50 + font.stringWidth("\u603b\u6e38\u620f\u65f6\u95f4:") - 18 - 15, rowsTop + 1 + row * (rowH + rowGap) + rowH - font.getHeight() - 1 + (font.getHeight() - glyphRects[largeDigitGlyph][heightIndex]) / 2, 0, 4, 2);
                    // - Sep
                    screenGraphics.setColor(16777215);
                    // The value returned by drawNumber is used as the x position for the
                    // separator, so the minutes follow the hours whatever their width.
                    self.drawStyledText(timeW + 2 + 2, rowsTop + 1 + row * (rowH + rowGap) + rowH - font.getHeight() / 2 - 2, ":", 1, self.labelOutlineColor, self.labelTextColor);
                    // - Min
                    drawDigits((int) (playTimes[row] / 1000L % 3600L / 60L), screenGraphics, timeW + font.stringWidth(":") + 3 + 2, rowsTop + 1 + row * (rowH + rowGap) + rowH - font.getHeight() - 1 + (font.getHeight() - glyphRects[largeDigitGlyph][heightIndex]) / 2, 0, 4, 2);
                }

                // The bottom buttons are drawn differently in nextState 2; otherwise two tiles sit
                // at the bottom left and bottom right using the flags at index 0.
                if (nextState == 2) {
                    self.drawLeftSoftKey(screenGraphics, rowsLeft + 1 + 5, rowsTop + innerH + 5);
                    self.drawRightSoftKey(screenGraphics, rowsLeft + rowW - 1 - 12 - 5, rowsTop + innerH + 5);
                } else {
                    drawButton(screenGraphics, rowsLeft + 1, rowsTop + innerH - buttonRects[leftSoftKeyRow][heightIndex] + 2, Settings.leftButton, buttonDisabled[0]);
                    drawButton(screenGraphics, rowsLeft + rowW - 1 - buttonRects[rightSoftKeyRow][widthIndex], rowsTop + innerH - buttonRects[rightSoftKeyRow][heightIndex] + 2, Settings.rightButton, buttonEnabled[0]);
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
                            drawButton(screenGraphics, (320 - self.boxWidth) / 2 + glyphRects[0][widthIndex], (240 - self.boxHeight) / 2 + self.boxHeight - glyphRects[0][heightIndex] - glyphRects[boxBorder2][heightIndex], Settings.dialogLeftButton, buttonDisabled[1]);
                            drawButton(screenGraphics, (320 - self.boxWidth) / 2 + self.boxWidth - glyphRects[0][widthIndex] - glyphRects[boxBottom][widthIndex], (240 - self.boxHeight) / 2 + self.boxHeight - glyphRects[0][heightIndex] - glyphRects[boxBottom][heightIndex], Settings.dialogRightButton, buttonEnabled[1]);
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

                this.saveMenuOpen = false;
                this.frozenFrame = null;
                this.frameGraphics = null;

                return true;
        }

        // Reached after the init and loop phases. Only one key is handled per frame, checked in
        // this order.
        Game self = this;
        // Moves the selection up with wrap-around, for example from row 0 to row slotRows - 1. It
        // is ignored while the dialog is open.
        if (isKeyPressed(1028)) {
            if (self.animStep == 0) {
                --self.selectedRow;
                if (self.selectedRow < 0)
                    self.selectedRow = self.slotRows - 1;
            }
        } else if (isKeyPressed(16640)) {
            if (self.animStep == 0) {
                ++self.selectedRow;
                if (self.selectedRow >= self.slotRows)
                    self.selectedRow = 0;
            }
        } else if (isKeyPressed(135200)) {
            markVisited(self.animStep);
            if (self.saveMenuOpen) {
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
                        out.writeByte(other.partyUnits.size());
                        // Item ids
                        for (int i = 0; i < other.partyUnits.size(); i++) {
                            // Each saved unit id also goes into the slot preview. More than five
                            // items would overflow the preview row and end in the outer catch
                            // before the store is opened.
                            out.writeInt(((UnitData)other.partyUnits.get(i)).unitId);
                            saveData[idx][i] = ((UnitData)other.partyUnits.get(i)).unitId;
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
                        for (int i = 0; i < other.knownUnits.size(); i++) {
                            writeUnit((UnitData)other.knownUnits.get(i), out);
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

                        out.writeBoolean(freeMove);

                        // Closing the stream flushes it before the buffered bytes are taken.
                        out.close();
                        byte[] bs = buffer.toByteArray();

                        RecordStore store = null;
                        try {
                            // The store is created if it does not exist yet.
                            store = RecordStore.openRecordStore("dream2", true);
                            if (!saveExists[idx]) {
                                // A new slot is appended, and the record count right after adding
                                // is kept as its id. Later saves overwrite that id.
                                store.addRecord(bs, 0, bs.length);
                                recordIds[idx] = store.getNumRecords();
                                saveExists[idx] = true;
                            } else {
                                store.setRecord(recordIds[idx], bs, 0, bs.length);
                            }
                        } finally {
                            // The store is closed even when the write fails; the failure then
                            // skips the lines below, so the scripts are not saved for this slot.
                            if (store != null)
                                store.closeRecordStore();
                        }

                        // Slot numbers are passed 1-based.
                        scriptPlayer.saveRecord(self.selectedRow + 1);
                        // A save confirmed from the dialog closes it at once, without the shrink
                        // animation.
                        if (self.animStep == 1)
                            --self.animStep;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (self.loadMenuOpen && saveExists[self.selectedRow]) {
                // Load path: reached only when loadMenuOpen is set and the slot has data. It switches
                // nextState to 1 and drops the cached images.
                if (nextState != 2)
                    self.unloadAssets();

                nextState = 1;
                loadFromSave = true;
                self.comLogo = null;
                self.screenTitle = null;
                self.lastPos = 0;
                self.titleButton = null;

                self.titleArrow = null;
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
                self.loadMenuOpen = false;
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
     * Lays out text with the value in the shared textBox at contentWidth, resets textPage to 1 and
     * returns the resulting height. Nothing is drawn here.
     */
    public static int drawCenteredText(String text, int value) {
        textBox.loadText(text, value);
        textBox.layout(font, 0, contentWidth, 240);
        textPage = 1;
        return textBox.getHeight();
    }

    /**
     * Places text with the value at x, y in the given label and returns its width.
     */
    public static int drawLabel(String text, TextLine label, int value, int x, int y) {
        label.loadText(text, value);
        label.layout(font, 1, x, y);
        return label.getPageCount();
    }

    /**
     * Clips to the label height from 15 px left of x, 335 px wide, before drawing in the given
     * colour.
     */
    public static void drawClipped(TextLine label, int flags, int x, int y, int arg, int color) {
        screenGraphics.setClip(x - 15, y, 335, label.getHeight());
        screenGraphics.setColor(color);
        label.draw(screenGraphics, flags, x, y);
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
     * Spends one use of charge id and persists the table, but only once smsSender reports sent.
     * It returns false without changes otherwise.
     */
    private boolean consumeCharge(int id) {
        if (!smsSender.sent)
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
     * Same countdown and persistence as consumeCharge, without waiting for smsSender.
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



    /*
    * A full-screen canvas that holds the game's shared input state, its drawing helpers, a splash
    * fade and a grid-sweep screen transition. The constructor sets the defaults, makes the canvas
    * current and then starts a thread on this object. Key events become bit masks in static fields,
    * which the isKey* helpers test. Every static drawing helper draws through the static
    * screenGraphics, so that field must be set before any of them runs. Per frame, updateSplash runs
    * after loadSplashImages, and updateTransition drives updateSweep and then acts on battleResult
    * once the sweep ends.
    */


    /**
     * Every field is assigned before the thread starts on the last line, so that thread sees the
     * defaults.
     */
    public Game() {
        new Random();
        rectX = 75;
        rectY = 25;
        rectWidth = 60;
        rectHeight = 40;
        originX = 0;
        originY = 0;
        areaWidth = 50;
        areaHeight = 50;
        tickDelay = 35;
        frameRects = new short[][]{{0, 0, 17, 17}, {18, 36, 17, 17}, {0, 36, 17, 17}, {0, 18, 17, 17}, {0, 54, 17, 17},
                {18, 54, 17, 17}, {18, 36, 17, 17}, {18, 18, 17, 17}, {0, 18, 17, 17}, {18, 0, 17, 17}, {0, 72, 17, 17},
                {18, 72, 9, 9}};
        itemIconRow = 0;
        slotIconRow = 1;
        armourIconRow = 2;
        accessoryIconRow = 4;
        weaponType1IconRow = 6;
        weaponType5IconRow = 7;
        weaponType3IconRow = 8;
        weaponType4IconRow = 9;
        weaponType2IconRow = 10;
        lockedIconRow = 11;
        musicOn = false;
        panelOpen = false;
        smsSender = new SmsSender();
        statOffsets = new int[]{6, 42, 28, 44, 60, 42, 81, 44, 6, 55, 28, 57, 60, 55, 81, 57, 6, 72, 28, 70};
        menuIndex = 0;
        introFaceRects = new short[][]{{0, 0, 118, 21}, {0, 20, 118, 20}, {0, 40, 118, 20}, {0, 60, 118, 20}, {0, 80, 118, 20},
                {0, 100, 118, 20}, {0, 120, 127, 20}, {0, 139, 118, 20}};
        menuSelection = 0;
        menuStep = 1;
        battleContext = new Renderer(this);
        barList = new ObjectList();
        slotCount = 3;
        itemCount = 6;
        maxValue = 100;
        cellSize = 16;
        scrollOffset = 0;
        barMax = 5;
        visibleSkillRows = 3;
        slotRows = 3;
        // Three times the height of glyphRects row 0.
        listHeight = 3 * glyphRects[0][heightIndex];
        dialogState = 3;
        dialogTitle = "是否覆盖？";
        listDirty = false;
        confirmShown = false;
        fadeDuration = 100;
        holdDuration = 10;
        // Full-screen mode is set before the canvas is made current, so the first display already
        // uses the whole screen.
        setFullScreenMode(true);
        Display.getDisplay(MainMidlet.mid).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Only raises a flag; the next refresh call acts on it.
     */
    public final void requestResume() {
        resumeRequested = true;
    }

    /**
     * Re-applies setCurrent once per requestResume call, but always asks for a repaint.
     */
    public final void refresh() {
        if (resumeRequested) {
            resumeRequested = false;
            Display.getDisplay(MainMidlet.mid).setCurrent(this);
        }
        repaint();
    }

    public static void clearDisplay() {
        Display.getDisplay(MainMidlet.mid).setCurrent(null);
    }

    /**
     * Presses are dropped while delayTimer is positive, and in this class only clearKeys resets it
     * to 0.
     */
    public final void keyPressed(int keyCode) {
        if (delayTimer > 0) {
            return;
        }
        keyState = mapKeyCode(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask;
        // The mask is computed once and used by both branches.
        if ((heldKeys & (mask = mapKeyCode(keyCode))) != 0) {
            keyState &= ~mask;
        } else {
            pendingKeys |= mask;
        }
    }

    // Maps a device key code to the game's key bit mask.
    private static int mapKeyCode(int keyCode) {
        // Stays 0 for any key code not listed, so every bit test on the result fails.
        int mask = 0;
        switch (keyCode) {
            // Each mask is reached from two codes, for example -5 and 5 both give 4096. Canvas
            // codes 48–57 (KEY_NUM0–KEY_NUM9) and the lowercase ASCII letters beside them give
            // bits 0–9 in digit order. Star (42) gives 32768, pound (35) gives 65536, and the
            // small signed codes give bits 10–14, 17 and 18.
            case -7:
            case 7:
                mask = 262144;
                break;
            case -6:
            case 6:
                mask = 131072;
                break;
            case -5:
            case 5:
                mask = 4096;
                break;
            case -4:
            case 4:
                mask = 8192;
                break;
            case -3:
            case 3:
                mask = 2048;
                break;
            case -2:
            case 2:
                mask = 16384;
                break;
            case -1:
            case 1:
                mask = 1024;
                break;
            case 35:
            case 106:
                mask = 65536;
                break;
            case 42:
            case 117:
                mask = 32768;
                break;
            case 48:
            case 109:
                mask = 1;
                break;
            case 49:
            case 114:
                mask = 2;
                break;
            case 50:
            case 116:
                mask = 4;
                break;
            case 51:
            case 121:
                mask = 8;
                break;
            case 52:
            case 102:
                mask = 16;
                break;
            case 53:
            case 103:
                mask = 32;
                break;
            case 54:
            case 104:
                mask = 64;
                break;
            case 55:
            case 118:
                mask = 128;
                break;
            case 56:
            case 98:
                mask = 256;
                break;
            case 57:
            case 110:
                mask = 512;
        }

        return mask;
    }

    /**
     * On hide, stops any music (a MediaException is only printed) and wipes the input sets so no
     * key stays latched while hidden.
     */
    public final void hideNotify() {
        if (music != null) {
            try {
                music.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

        clearKeys(0);
        resumePromptShown = true;
    }

    /**
     * Does nothing, so music stopped in hideNotify is not restarted here.
     */
    public final void showNotify() {
    }

    /**
     * Zeroes delayTimer and all four static key sets, so keyPressed accepts input again; the flags
     * argument is not read.
     */
    public static void clearKeys(int flags) {
        delayTimer = 0;
        heldKeys = 0;
        pressedKeys = 0;
        keyState = 0;
        repeatedKeys = 0;
    }

    private static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * True if any bit of mask is set, so a combined mask such as 4096|2048 matches either key.
     */
    public static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    private static boolean isKeyRepeated(int mask) {
        return (repeatedKeys & mask) != 0;
    }

    /**
     * Sets the clip back to the full 320x240 screen.
     */
    private static void resetClip() {
        setClipRect(0, 0, 320, 240);
    }

    /**
     * clipRect intersects with the current clip, then setClip replaces it, so the clip ends up
     * exactly as the given rectangle.
     */
    public static void setClipRect(int x, int y, int width, int height) {
        screenGraphics.clipRect(x, y, width, height);
        screenGraphics.setClip(x, y, width, height);
    }

    /**
     * The clip is set to the fill area, so later drawing is confined to it until the clip is set
     * again.
     */
    public static void fillRectClip(int x, int y, int width, int height, int color) {
        setClipRect(x, y, width, height);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    // Draws the text with a one-pixel outline in outlineColor around it.
    public static void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor, int textColor) {
        // The full-screen clip comes first, so a clip left by an earlier call cannot cut off the
        // outline pixels.
        setClipRect(0, 0, 320, 240);
        screenGraphics.setColor(outlineColor);
        // Eight copies at the surrounding one-pixel offsets form the outline. The centre copy is
        // drawn last in textColor so it sits on top.
        screenGraphics.drawString(text, x - 1, y, anchor);
        screenGraphics.drawString(text, x + 1, y, anchor);
        screenGraphics.drawString(text, x, y - 1, anchor);
        screenGraphics.drawString(text, x, y + 1, anchor);
        screenGraphics.drawString(text, x - 1, y + 1, anchor);
        screenGraphics.drawString(text, x - 1, y - 1, anchor);
        screenGraphics.drawString(text, x + 1, y - 1, anchor);
        screenGraphics.drawString(text, x + 1, y + 1, anchor);
        screenGraphics.setColor(textColor);
        screenGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Two nested boxes, the second inset by one pixel, leave a one-pixel ring of the outer colour
     * around the inner colour.
     */
    private static void drawGrid(int x, int y, int width, int height) {
        drawBorderBox(x, y, width, height, 6890006);
        drawBorderBox(x + 1, y + 1, width - 2, height - 2, 16774566);
    }

    // Fills a box with its corner pixels left out.
    private static void drawBorderBox(int x, int y, int width, int height, int color) {
        setClipRect(x, y, width, height);
        screenGraphics.setColor(color);
        // One rectangle is narrowed by a pixel on each side and the other is shortened, so only
        // the four corner pixels lie in neither. For example, with width 10 and height 6, the
        // fills are 8x6 at x+1 and 10x4 at y+1, and (x,y) stays unpainted.
        screenGraphics.fillRect(x + 1, y, width - 2, height);
        screenGraphics.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * Draws four edges of the given thickness with the corner pixels skipped, then four
     * thickness-sized squares inset one pixel into each corner. It sets the clip with setClip
     * directly rather than through setClipRect.
     */
    private static void drawFrame(int x, int y, int width, int height, int color, int thickness) {
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x + 1, y, width - 2, thickness);
        screenGraphics.fillRect(x + 1, y + height - thickness, width - 2, thickness);
        screenGraphics.fillRect(x, y + 1, thickness, height - 2);
        screenGraphics.fillRect(x + width - thickness, y + 1, thickness, height - 2);
        screenGraphics.fillRect(x + 1, y + 1, thickness, thickness);
        screenGraphics.fillRect(x + width - 1 - thickness, y + height - 1 - thickness, thickness, thickness);
        screenGraphics.fillRect(x + width - 1 - thickness, y + 1, thickness, thickness);
        screenGraphics.fillRect(x + 1, y + height - 1 - thickness, thickness, thickness);
    }

    /**
     * Draws on the Graphics passed in, not on screenGraphics. It fills the inside inset by 2 and
     * draws a 2-pixel border without its corners, then marks each inner corner with a single
     * cornerColor pixel through a zero-length drawLine.
     */
    private static void drawWindow(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor, int cornerColor) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(borderColor);
        graphics.fillRect(x + 1, y, width - 2, 2);
        graphics.fillRect(x + 1, y + height - 2, width - 2, 2);
        graphics.fillRect(x, y + 1, 2, height - 2);
        graphics.fillRect(x + width - 2, y + 1, 2, height - 2);
        graphics.setColor(cornerColor);
        graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
        graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + 2);
        graphics.drawLine(x + 2, y + height - 3, x + 2, y + height - 3);
        graphics.drawLine(x + width - 3, y + height - 3, x + width - 3, y + height - 3);
    }

    /**
     * The clip is sized to the text's width and the font height, and anchor 20 is
     * Graphics.TOP|LEFT.
     */
    private static void drawLabel(int color, String text, int x, int y) {
        screenGraphics.setColor(color);
        setClipRect(x, y, font.stringWidth(text), font.getHeight());
        screenGraphics.drawString(text, x, y, 20);
    }

    /**
     * Source 1 reads equipResult and any other value reads cardDb, then multiplies. For example, a
     * count of 3 with factor 10 returns 30.
     */
    private static int lookupScaled(int id, int factor, int source) {
        int count;
        if (source == 1) {
            count = equipResult.getCost(id);
        } else {
            count = cardDb.getCost(id);
        }

        return count * factor;
    }

    /**
     * Unlike lookupScaled, only source 2 reaches cardDb; any value other than 1 or 2 gets a fixed
     * fallback string.
     */
    public static String lookupName(int id, int source) {
        switch (source) {
            case 1:
                return equipResult.getName(id);
            case 2:
                return cardDb.getName(id);
            default:
                return "找不到";
        }
    }

    // Sweeps coloured rectangles over every grid cell until scrollX reaches scrollSpeed.
    private void updateSweep() {
        // Runs only while exitRequested2 is set, and each call grows scrollX by 4. A sweep
        // therefore takes about scrollSpeed/4 calls, for example 10 calls for a scrollSpeed of 40.
        // The loops use <=, so they cover one index past gridRows and past gridCols.
        if (exitRequested2) {
            scrollX += 4;
            // Mode 0 sweeps the width, mode 1 the height and mode 2 both. With cursorStep 0 each
            // cell's fill grows from its top-left by scrollX; otherwise it covers the part that
            // remains. cursorTick is used as the fill colour.
            switch (layoutMode) {
                case 0:
                    for (int cellX = 0; cellX <= gridRows; ++cellX) {
                        for (int cellY = 0; cellY <= gridCols; ++cellY) {
                            if (cursorStep == 0) {
                                fillRectClip(cellX * cellWidth, cellY * cellHeight2, scrollX, cellHeight2, cursorTick);
                            } else {
                                fillRectClip(cellX * cellWidth + scrollX, cellY * cellHeight2, scrollSpeed - scrollX, cellHeight2, cursorTick);
                            }
                        }
                    }
                    break;
                case 1:
                    for (int cellX = 0; cellX <= gridRows; ++cellX) {
                        for (int cellY = 0; cellY <= gridCols; ++cellY) {
                            if (cursorStep == 0) {
                                fillRectClip(cellX * cellWidth, cellY * cellHeight2, cellWidth, scrollX, cursorTick);
                            } else {
                                fillRectClip(cellX * cellWidth, cellY * cellHeight2 + scrollX, cellWidth, scrollSpeed - scrollX, cursorTick);
                            }
                        }
                    }
                    break;
                case 2:
                    for (int cellX = 0; cellX <= gridRows; ++cellX) {
                        for (int cellY = 0; cellY <= gridCols; ++cellY) {
                            if (cursorStep == 0) {
                                fillRectClip(cellX * cellWidth, cellY * cellHeight2, scrollX, scrollX, cursorTick);
                            } else {
                                fillRectClip(cellX * cellWidth + scrollX, cellY * cellHeight2 + scrollX, scrollSpeed - scrollX, scrollSpeed - scrollX, cursorTick);
                            }
                        }
                    }
                    break;
            }

            // scrollX is not reset here, so whoever starts the next sweep must reset it.
            if (scrollX >= scrollSpeed) {
                exitRequested2 = false;
            }

            // Keys are cleared every sweep frame, so input during the transition is dropped.
            clearKeys(0);
        }
    }

    /**
     * Calls updateSweep once per frame and dispatches on battleResult only in the frame in which
     * the sweep has just finished. Result 1 marks the level complete and sets both animRunner
     * chargeRequested flags; if busy is set, it clears levelComplete again and switches straight to
     * nextState. Results 5 and any other unlisted value do nothing.
     */
    private void updateTransition() {
        if (exitRequested2) {
            updateSweep();
            if (!exitRequested2) {
                switch (battleResult) {
                    case 0:
                        nextState = 33;
                        break;
                    case 1:
                        levelComplete = true;
                        animRunner.uiDirty = true;
                        animRunner.buttonsDirty = true;
                        if (busy) {
                            levelComplete = false;
                            setScreenState(nextState);
                        }
                        break;
                    case 2:
                        setPendingOps(false, new int[]{1001}, null);
                        break;
                    case 3:
                        setPendingOps(false, animRunner.routeX, animRunner.routeY);
                        break;
                    case 4:
                        setPendingOps(true, animRunner.routeX, animRunner.routeY);
                        break;
                    case 6:
                        nextState = 34;
                }
            }

            clearKeys(0);
            // A garbage collection is requested on every sweep frame, not only at the end.
            System.gc();
        }
    }

    private short[][] introFaceRects;

    /**
     * Must run before updateSplash, which reads faceImage2's size without a null check; it also
     * resets every splash counter, including holdTicks, which the splash never resets itself.
     */
    public final void loadSplashImages() {
        faceImage2 = Animation.loadImage("/face/004");
        faceImage = Animation.loadImage("/face/weixiao");
        splashPhase = 0;
        fadeStep = 0;
        holdTicks = 0;
        shakeOn = false;
    }

    // Fades the splash face in, holds it, then fades it out; returns true once finished.
    public final boolean updateSplash() {
        // Clears the whole screen to white each frame and centres faceImage2.
        fillRectClip(0, 0, 320, 240, 16777215);
        Animation.drawImageAnchored(screenGraphics, faceImage2, (320 - faceImage2.getWidth()) / 2, (240 - faceImage2.getHeight()) / 2, 0);
        if (shakeOn) {
            // faceImage is placed 35,33 from faceImage2's top-left and appears once fadeStep
            // reaches 25.
            Animation.drawImageAnchored(screenGraphics, faceImage, ((320 - faceImage2.getWidth()) / 2) + 35, ((240 - faceImage2.getHeight()) / 2) + 33, 0);
        }

        switch (splashPhase) {
            case 0:
                ++fadeStep;
                // The white overlay's alpha is 255 - fadeStep*255/fadeDuration. With fadeDuration
                // 100, fadeStep 1 gives 253 and fadeStep 70 gives 77. The phase ends at
                // fadeDuration-30 (70), so the face never shows without the overlay.
                Utils.fillTransRect(screenGraphics, (320 - faceImage2.getWidth()) / 2, (240 - faceImage2.getHeight()) / 2, faceImage2.getWidth(), faceImage2.getHeight(), 16777215, 255 - (fadeStep * 255) / fadeDuration);
                if (fadeStep >= 25) {
                    shakeOn = true;
                }

                if (fadeStep >= fadeDuration - 30) {
                    ++splashPhase;
                }
                break;
            case 1:
                // The overlay stays at the alpha where fade-in stopped. The check uses >, so with
                // holdDuration 10 the hold lasts 11 frames.
                Utils.fillTransRect(screenGraphics, (320 - faceImage2.getWidth()) / 2, (240 - faceImage2.getHeight()) / 2, faceImage2.getWidth(), faceImage2.getHeight(), 16777215, 255 - (fadeStep * 255) / fadeDuration);
                ++holdTicks;
                if (holdTicks > holdDuration) {
                    ++splashPhase;
                }
                break;
            case 2:
                // fadeStep counts back down to 0, where alpha is 255 and the overlay is fully
                // white. Then both images are released and animRunner is set to state -1.
                --fadeStep;
                Utils.fillTransRect(screenGraphics, (320 - faceImage2.getWidth()) / 2, (240 - faceImage2.getHeight()) / 2, faceImage2.getWidth(), faceImage2.getHeight(), 16777215, 255 - (fadeStep * 255) / fadeDuration);
                if (fadeStep <= 0) {
                    splashPhase = 0;
                    shakeOn = false;
                    faceImage2 = null;
                    faceImage = null;
                    animRunner.setState(-1);
                    return true;
                }
        }

        return false;
    }
    private static int stepSize = 1;
    public int selection;
    public static int itemHeight = 18;
    public static int blockHeight = 20;
    public static String[][] textTable;
    public static String[][] nameTable;
    private int rectX;
    private int rectY;
    private int rectWidth;
    private int rectHeight;
    private int originX;
    private int originY;
    private int areaWidth;
    private int areaHeight;
    private byte tickDelay;
    private boolean panelOpen;
    private boolean musicStarted;
    private boolean menuVisible;
    public int menuSelection;
    public int itemCount;
    private int maxValue;
    private int cellSize;
    private int scrollOffset;
    public int listHeight;
    private boolean confirmShown;
    /**
     * Splash phase: 0 fade-in, 1 hold, 2 fade-out, then back to 0.
     */
    private int splashPhase;
    /**
     * Divisor for the overlay alpha, and it also sets where fade-in stops (fadeDuration-30).
     */
    private int fadeDuration;
    private int holdTicks;
    private int holdDuration;

    /** Hero and NPC rows of /script/hero_result, filled by Utils.loadTables and read by UnitData. */
    public static short[][] tableData;
    /** Raised by UnitData while it loads a boss variant's sprite. */
    public static boolean loadingSprite;
    /** While set, unit 1001 is drawn 5 pixels higher on the map. */
    public static boolean flagE3;
    /** Read by MapView: the hero is not drawn, and the NPC cursor is not shown. */
    public static boolean hidePlayer;
    /** Read by MapView: a full-view fill in overlayColor is drawn over the map. */
    public static boolean overlayActive;
    public static int overlayColor;
    /** Read by MapView: the falling leaves stand still. */
    public static boolean freezeLeaves;
    /** Read by TileMap: tile images are loaded tinted through ColorImageLoader. */
    public static boolean useColorLoader;
    public static boolean tintEnabled;
    /** Read by MapView: the NPC cursor is not moved or confirmed. */
    public boolean inputLocked;

    /**
     * Run once after a saved game is loaded, with the kind and the unit id of its event: the unit
     * takes that script id again on the map (as the cutscene's createNpc gave it), which the save
     * does not hold.
     */
    private void triggerEvent(int kind, int unitId) {
        addEntry(kind, unitId);
    }

    /** Battle interface steps after the engine's own update. */
    private void updateBattleUi() {
        // The tutorial battle's script (teachInitWar .. teachEndWar) runs beside it.
        if (animRunner.battleMode) {
            dialogController.isActive();
        }
    }

    private static RuntimeException sneakyThrow(Throwable thrown) {
        return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.toString());
    }

    // BEGIN members the map scripts use

    // --- read and written by DreamScriptAct (the .spa actions) ---

    /** Set when the script records must be reset at the next map change (see resetSave). Nothing sets it yet. */
    public static boolean resetPending;
    /** Raised by DreamScriptAct.loadScene only for the change from /spa/0701.spa to /spa/1003.spa. */
    public static boolean specialTransition;
    /** The .spa action 14 flag ("true" or anything else). */
    public static boolean boolFlag;
    /** Dropped with the shop's other images when the shop closes. */
    public static Image loadedImage;
    /** Dropped by DreamScriptAct.updateFade once the fade has finished. */
    public Image fadeImage;
    /** Number of messages in the script message box. */
    public static int messageBoxCount;

    /**
     * Resets the script records to those of a slot (ScriptPlayer.loadRecord); slot 0 holds none,
     * so resetSave(0) clears every script's progress.
     */
    public final void resetSave(int slot) {
        scriptPlayer.loadRecord(slot);
    }

    /** The open script message boxes, each {TextLine, slot, map x, map y}. */
    private static ObjectList messageBoxes = new ObjectList();

    /**
     * .spa action 6: line text of the stage's dialogue file (dialogPath) in message box slot index,
     * over the map at pixel x, y; a box already in that slot is replaced.
     */
    public static void showMessageBox(int text, int index, int x, int y) {
        TextLine line = new TextLine(font.getHeight());
        line.loadText(dialogPath, text);
        line.layout(font, 0, 150, 4 * font.getHeight());
        for (int i = messageBoxes.size() - 1; i >= 0; i--) {
            if (((Integer) ((Object[]) messageBoxes.get(i))[1]).intValue() == index) {
                messageBoxes.removeAt(i);
            }
        }
        messageBoxes.add(new Object[] {line, new Integer(index), new Integer(x), new Integer(y)});
        messageBoxCount = messageBoxes.size();
    }

    /** .spa action 8: closes every script message box. */
    public static void hideMessageBox() {
        messageBoxes.clear();
        messageBoxCount = 0;
    }

    /** Polled after hideMessageBox: true once no box is open. */
    public static boolean isMessageBoxOpen() {
        return messageBoxes.size() == 0;
    }

    /** Draws the open script message boxes over the map. */
    private static void drawMessageBoxes() {
        for (int i = 0; i < messageBoxes.size(); i++) {
            Object[] box = (Object[]) messageBoxes.get(i);
            TextLine line = (TextLine) box[0];
            int x = ((Integer) box[2]).intValue() - MapView.cameraX;
            int y = ((Integer) box[3]).intValue() - MapView.cameraY;
            drawPanel(x, y, 170, line.getHeight() + 20);
            screenGraphics.setClip(0, 0, 320, 240);
            screenGraphics.setColor(16777215);
            line.draw(screenGraphics, 0, x + 10, y + 10);
        }
    }

    /**
     * .spa action 7 made name the dialogue file (dialogPath) of the stage: the open message boxes
     * belong to the old one and close.
     */
    public static void loadStageResources(String name) {
        hideMessageBox();
    }

    /** Releases the shop's loading assets when the shop closes: its lists are read again next time. */
    public static void releaseAssets() {
        gridLists = null;
        System.gc();
    }

    /** Polled after a cutscene script was started (.spa action 5): true once it has handed back. */
    public static boolean isFadeDone() {
        return nextState != 32;
    }

    /** The cutscene steps itself in state 32 (updateScene); its action only waits for it. */
    public static void stepFade() {
        clearKeys(0);
    }

    /** .spa action 2: places the hero at pixel x, y of the map. */
    public final void setPosition(int x, int y) {
        hero.posX = x;
        hero.posY = y;
        // From here the hero stands on the map: its draw list holds him once.
        if (mapView.sprites.indexOf(hero) < 0) {
            mapView.addSprite(hero);
        }
    }

    /** Step 0 of the script-opened shop: browsing from the first row of the first tab, no dialog open. */
    public final void init() {
        animStep = 0;
        tabIndex = 0;
        selectedRow = 0;
        priceDialogStep = 0;
        markActionTime();
    }

    // --- read and written by StringUtils (the .gut cutscene commands) ---

    public static boolean triggerPending;
    public static int pendingTrigger;
    /** Layer waited for by StringUtils.isNpcLayerReady; cleared once loaded. */
    public static String pendingLayer;
    /** Alpha of the screen tint (overlayColor); 0 means none. */
    public static int overlayAlpha;
    public int volume;
    public boolean volumeChanged;

    /** Drops the map NPCs' sprites (StringUtils.flushNpcs); restoreNpcs builds them again. */
    public final void releaseNpcs() {
        for (int i = 0; i < activeEntries.size(); i++) {
            ((UnitData) activeEntries.get(i)).sprite = null;
        }
        GameWorld.clear();
    }

    public final void restoreNpcs() {
        for (int i = 0; i < activeEntries.size(); i++) {
            ((UnitData) activeEntries.get(i)).refreshSprite();
        }
    }

    /** True once the map named by pendingLayer is the one loaded. */
    public final boolean isLayerLoaded() {
        return pendingLayer == null || pendingLayer.equals(currentLevelName);
    }

    /** True while no map NPC is walking (animState 1). */
    public final boolean isIdle() {
        for (int i = 0; i < activeEntries.size(); i++) {
            if (((UnitData) activeEntries.get(i)).animState == 1) {
                return false;
            }
        }
        return true;
    }
    // END members the map scripts use
}
