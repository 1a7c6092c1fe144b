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
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unnamed.ColorImageLoader;
import unnamed.Animation;
import unnamed.Buffer;
import unnamed.ObjectList;
import unnamed.StringUtils;
import unnamed.DreamScriptAct;
import unnamed.Renderer;
import unnamed.DialogController;
import unnamed.MapView;
import unnamed.ScriptPlayer;
import unnamed.TextLine;
import unnamed.GameData;
import unnamed.UnitData;

/**
 * Instance fields hold per-screen cursor, list and box state, while the static fields are reached
 * as Game.name and are the same for every caller.
 */
public final class Game extends Canvas implements Runnable {
  private static int battleMessageX;
  private static int pp;
  private static int qq;
  private static int rr;
  private int ss;
  private static int opponent;
  private int offsetY;
  private int cursorX;
  public static boolean spriteVisible;
  public static boolean debugMode;
  public static boolean overlayVisible = false;
  public static int[] colorTable;
  public static int[] bufferPixels;
  private boolean running = true;
  private boolean isDirty;
  private boolean dirty4 = false;
  public static Graphics screenGraphics;
  public static Font font = Font.getFont(0, 0, 8);
  private static int clipMode = 1;
  public int selectedIndex;
  private int selectedRow;
  private int cursorY;
  private int listIndex;
  private int tabIndex;
  public int cameraY;
  private int animStep;
  private Image[] cardIcons;
  private Image lr;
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
   */
  public static int widthIndex = 2;
  public static int heightIndex = 3;
  /**
   * Each row is a source rectangle {x, y, width, height} on a sprite sheet, addressed by row
   * index; for example, tileSize (8) selects {0, 35, 39, 34}, so reordering rows shifts every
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
   * tileSize is used below as a row index into buttonRects, not only as a size.
   */
  public static int tileSize = 8;
  public static int rowHeight = 12;
  public static int lineHeight = 14;
  public static int colorIndexB = 16;
  public static int LINE_HEIGHT = 18;
  public static int PANEL_HEIGHT = 20;
  public static int gap = 22;
  private static int gaugeFrame = 25;
  private static int buttonWidth = 24;
  private static int arrowFrame = 27;
  private static int coinSlot = 28;
  private static int arrowLeftSlot = 29;
  private static int arrowRightSlot = 30;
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
  public static int frameBase = 4;
  public static int frameGap = 8;
  public static int boxHeight2 = 13;
  public static int boxInset = 14;
  public static int boxBorder2 = 15;
  public static int boxBottom = 17;
  public static int barIndex = 19;
  private static int maxItems = 30;
  public static int colorLight = 41;
  public static int colorDark = 43;
  public static int panelWidth = 176;
  public static int panelHeight = 208;
  public static Animation arrowSprite;
  public static Image cursorMask;
  private static ColorImageLoader buttonRenderer;
  private static int[] slotOrder = {
      0, 1, 2
  };
  private static Image splashImage;
  public static Image faceImage;
  private static int animStep2;
  private boolean closing;
  public static boolean soundOn;
  public static boolean dirty2;
  private int animSteps = 3;
  /**
   * The height of buttonRects row 8, which is 34.
   */
  private int cellHeight = buttonRects[tileSize][heightIndex];
  /**
   * Row 0 width plus two row-8 widths: 48 + 2 * 39 = 126.
   */
  private int itemWidth = buttonRects[0][widthIndex] + (2 * buttonRects[tileSize][widthIndex]);
  private int itemGap = 1;
  /**
   * Centres one 34-pixel cell in 240: (240 - 34) / 2 = 103.
   */
  private int centerX = (240 - cellHeight) / 2;
  /**
   * Centres three cells and two 1-pixel gaps in 240: (240 - 3 * 34 - 2 * 1) / 2 = 68; instance
   * initializers run top to bottom, so cellHeight and itemGap must stay declared above this line.
   */
  private int menuY0 = (240 - (slotOrder.length * cellHeight) - ((slotOrder.length - 1) * itemGap)) / 2;
  /**
   * Centres itemWidth in 320: (320 - 126) / 2 = 97.
   */
  private int menuY = (320 - itemWidth) / 2;
  private int menuScroll;
  public boolean dirty3;
  public boolean exitRequested;
  private int menuPage = 0;
  private static int slotCount = 3;
  /**
   * These arrays are indexed by slot id 0 to slotCount - 1; markSeen and markVisited each set one
   * flag and reset that slot's level to defaultLevel.
   */
  private static boolean[] buttonEnabled = new boolean[3];
  private static boolean[] buttonDisabled = new boolean[slotCount];
  private static int defaultLevel = 2;
  private static int[] slotLevel = new int[slotCount];
  public static short[][] mapWidths;
  public static short[][] enemyStats;
  private static short[][] mapFlags;
  public static int[][][] mapLayers;
  public static String[][] itemNames;
  public static String[][] labelTable;
  public static String[][] enemyDescriptions;
  private static String[][] configTable;
  private ObjectList allItems2;
  private ObjectList effectList;
  public ObjectList activeEntries;
  public ObjectList actorList;
  private Animation backgroundSprite;
  public ObjectList itemList;
  private ObjectList itemList2;
  private int listOffset;
  private int maxActive = 3;
  private int optionCount = 5;
  /**
   * Sized from optionCount when the object is built, so it has 5 entries; optionCount must be
   * declared above, or it would still read 0 here.
   */
  public boolean[] flagsArray = new boolean[this.optionCount];
  public static GameData equipResult;
  public static GameData cardDb;
  public static GameData messageWindow;
  public static ObjectList defaultList;
  public static ObjectList allItems;
  public ObjectList currentList;
  private ObjectList equippedList;
  public UnitData hero;
  public UnitData enemy;
  public static String recordKey = "6";
  public static boolean debugMode2 = true;
  private static int saveCount = 3;
  private static boolean indexedSaves;
  private static long startTime;
  private static long[] playTimes = new long[3];
  /**
   * saveData, saveExists and recordIds take their length from saveCount, while playTimes is fixed
   * at 3, the same as saveCount's current value.
   */
  private static int[][] saveData = new int[saveCount][5];
  private static boolean[] saveExists = new boolean[saveCount];
  private static int[] recordIds = new int[saveCount];
  public String mapPath = "/map/0003.j11";
  public String spritePath = "/spa/0003.spa";
  private int lastMenu = -1;
  private int lastMouseY = -1;
  private boolean isHovering = false;
  private int fadeAlpha;
  private int fadeStep;
  private int enemyHealth;
  private int enemyMana;
  private int comboCount;
  private int comboTimer;
  private int goldAmount;
  private int rateTripleExtra;
  private static boolean bossAlert;
  public static MapView audioMgr;
  public static String currentLevelName;
  public static TextLine textBox;
  private static TextLine dialogBox;
  public static TextLine currentDialog;
  public static String dialogPath = "/gut/01.dlg";
  private static boolean levelComplete;
  private static boolean busy;
  public static ScriptPlayer inputMgr;
  public static DreamScriptAct gameState;
  public static DialogController dialogController;
  public static StringUtils animRunner;
  public static int nextState = 0;
  public static int cameraY2 = 14;
  private static int prevState;
  private static int prevPrevState;
  private byte fontMode;
  private byte boxMode;
  private byte dirFacing;
  private static int colorOrange = 32356;
  private static int colorBlue = 10354438;
  private static int colorRed = 16731648;
  private static int colorYellow = 16774656;
  private short[][] frameTable;
  private int ACTION_NONE;
  private int ACTION_UP;
  private int ACTION_DOWN;
  private int ACTION_LEFT;
  private int ACTION_RIGHT;
  private int ACTION_FIRE;
  private int ACTION_SELECT;
  private int ACTION_BACK;
  private int ACTION_PAUSE;
  private int ACTION_MENU;
  private boolean confirmPending;
  private boolean busy2;
  private boolean isLocked;
  private String currentMusic;
  private String pendingScript;
  private Player music;
  private static boolean audioLoaded;
  private boolean dirty;
  private SmsSender effectPool;
  private int menuAnchorX;
  private int animTick;
  private long lastActionTime;
  private int detailScroll;
  private int endFrame;
  private int panelY;
  private int[] buttonRects2;
  public boolean moving;
  public int moveDir;
  private boolean animating;
  private int animFrame2;
  private Image comLogo;
  private Image frameB;
  private Image faceSprites;
  private Image frameD;
  private int introTick;
  private int introPhase;
  private short[][] faceOffsets;
  private Image frozenFrame;
  private Graphics frameGraphics;
  public int introFrame;
  private String headerText;
  private int helpPage;
  private Image buttonImage2;
  public static boolean spritesLoaded;
  public static int spriteCount;
  public boolean hudVisible;
  public boolean awaitingAnim;
  private boolean blinking;
  private boolean canSave;
  public boolean hidden;
  public int battleResult;
  private Image portrait;
  public Renderer battleContext;
  private boolean hardMode;
  private int[] pendingOps;
  private int[] pendingArgs;
  private boolean needRedraw;
  private ObjectList barList;
  private boolean hasLeader;
  private int barX;
  private int barY;
  private int barW;
  private boolean barVisible;
  private int barValue;
  public int tapCount;
  private boolean barFull;
  private static ObjectList[][] gridLists;
  public static int gridIndex;
  private static int gridX;
  private static int gridY;
  private static int gridW;
  private static int gridH;
  private static int gridCols2;
  private boolean bonusPending;
  private int actionCount;
  private int cellH;
  private int cellGap;
  private boolean cellSelected;
  private int panelSlide;
  private int score;
  private int fadeSpeed;
  private int prevMouseState;
  private int mouseHold;
  private int[] hitX;
  private int[] colWidths;
  private int menuState;
  private int colCount;
  public boolean[] enabledTabs;
  private int dialogState2;
  private int dialogStep;
  public int sceneTick;
  private int charWidth;
  private int charHeight;
  private boolean boldFlag;
  private boolean detailOpen;
  private int scrollFirst;
  private int scrollLast;
  private int cursorRow;
  private int cursorCol;
  private int dialogStep2;
  public int dialogSize;
  private int dialogState;
  private String dialogTitle;
  private int boxWidth;
  private int boxHeight;
  private int boxX;
  private int boxY;
  private int boxPad;
  private int boxBorder;
  private int boxGap;
  private int boxIndex;
  public boolean boxVisible;
  private int boxScroll;
  private int boxMax;
  private boolean boxDirty;
  public boolean boxActive;
  private int boxSel;
  private String[] labelList;
  private boolean boxWrap;
  private static String currentScript;
  private static int langIndex;
  private boolean langLoaded;
  /**
   * 320 minus twice glyph row 0's height (14) minus 20 gives 272.
   */
  public static int contentWidth = 320 - (2 * glyphRects[0][heightIndex]) - 20;
  private int listX;
  private int listY;
  private int listIndex2;
  public boolean listVisible;
  private boolean listDirty;
  public static boolean debugOverlay = false;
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

  public static int pendingEvent = 0;
  private byte[][] chargeTable;
  /**
   * Holds record 1: four bytes per chargeStages row.
   */
  private static byte[] recordBuffer;
  private String saveTimestamp;
  private String[][] saveSlots;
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
        recordBuffer = new byte[stages.length << 2];

        for (int i = 0; i < stages.length; i++) {
        	recordBuffer[i << 2] = stages[i][0];
        	recordBuffer[(i << 2) + 1] = 0;
        	recordBuffer[(i << 2) + 2] = stages[i][2];
        	recordBuffer[(i << 2) + 3] = stages[i][3];
        }

        store.addRecord(recordBuffer, 0, recordBuffer.length);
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
        recordBuffer = store.getRecord(1);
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
      // recordBuffer with whatever values they had reached.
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
    textBox = new TextLine(font.getHeight(), 0);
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

      // Only unit 1001 gets a sprite and both flags, so itemList2 and itemList each receive just
      // that unit, while allItems2 receives all three in id order.
      if (id == 1001) {
        menuUnit.createUnitSprite(2);
        menuUnit.flagE3 = true;
        menuUnit.flagD5 = true;
      }

      if (menuUnit.flagE3) {
        itemList2.add(menuUnit);
      }

      if (menuUnit.flagD5) {
        itemList.add(menuUnit);
      }

      allItems2.add(menuUnit);
    }

    // Must follow the loop: initScene reads allItems2 index 0, which is unit 1001, the only unit
    // given a sprite here.
    initScene();
    allItems.setItems(new int[] {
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
    hero = (UnitData)allItems2.get(0);
    backgroundSprite = hero.sprite;
    activeEntries = new ObjectList();
  }

  /**
   * Wires the objects in dependency order: the StringUtils runner is attached to dialogController,
   * and gameState is built with this canvas before being set as inputMgr's actions; each call
   * replaces these static instances.
   */
  private void initListeners() {
    dialogController = new DialogController();
    animRunner = new StringUtils(this);
    dialogController.setRunner(animRunner);
    inputMgr = new ScriptPlayer(3);
    gameState = new DreamScriptAct(this);
    inputMgr.setActions(gameState);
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
   * Chooses among three outcomes using confirmPending, busy2 and isLocked; only one combination
   * starts playback.
   */
  public final void updateMusic() {
    if (music == null) {
      return;
    }

    // confirmPending clear: volume goes to 0 and the player stops.
    if (!confirmPending) {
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

}
