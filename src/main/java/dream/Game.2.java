/*
 * Runs the game one frame per paint call on a 320x240 canvas. Each frame first turns the raw
 * held-key bits in key_4 into a pressed-edge mask and an auto-repeat mask and counts down the
 * per-slot button timers. It then dispatches on screenState to the splash, music prompt, title,
 * text pages, map walking, battle, menus, or one of several staged loaders that spread heavy
 * loading over many frames by stepping dirFacing. After the dispatch it advances the ScriptPlayer,
 * runs the input handler of any open panel, and releases the Graphics. Most state is static and
 * shared with the unnamed.* classes, and dirty4 keeps paint from re-entering while a frame is in
 * progress.
 */
package dream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Animation;
import unnamed.Battle;
import unnamed.Buffer;
import unnamed.GameData;
import unnamed.MapEvent;
import unnamed.MapRegion;
import unnamed.MapView;
import unnamed.ObjectList;
import unnamed.ScriptPlayer;
import unnamed.ScriptRunner;
import unnamed.SpriteData;
import unnamed.StoryState;
import unnamed.TextLine;
import unnamed.Utils;

public final class Game extends Canvas implements Runnable {
    /**
     * Text drawn centred on the blocking prompt screen shown while audioLoaded is set.
     */
    private static final String PROMPT = "\u63095\u952e\u7ee7\u7eed";

    /**
     * Held-key mask from the previous frame; paint compares it with key_4 to find the keys that
     * went down this frame.
     */
    private static int key_1;
    /**
     * Keys newly pressed this frame: bits set in key_4 but not in key_1, recomputed once at the
     * start of every paint.
     */
    private static int key_2;
    private static int key_3;
    /**
     * Raw mask of keys currently held; paint derives key_2 and key_3 from it and may zero it at
     * the end of the frame when key_5 is set.
     */
    private static int key_4;
    private int key_5;
    /**
     * Number of consecutive frames key_4 has been nonzero; it drops to zero as soon as no key is
     * held.
     */
    private int key_6;
    private int cursorCharIndex2;
    public static boolean paused = false;
    public static boolean isDemo = false;
    public static boolean debugMode = false;

    public static int[] palette;
    public static int[] bufferPixels;
    private boolean running = true;
    private boolean isDirty;
    /**
     * Re-entry guard for paint: it is set at the start of a frame and cleared on every exit path,
     * so a call that overlaps a running frame returns at once without drawing.
     */
    private boolean dirty4 = false;

    public static Graphics screenGraphics;
    public static Font font = Font.getFont(0, 0, 8);
    public int selectedIndex;
    private int selectedRow;
    private int tabIndex;
    public int cameraY;
    private Image[] cardIcons;
    private Image frames;
    private Image frameImage;
    public Image iconSheet;
    public static Image buttonImage;
    public static Image iconImage;
    private Image iconImage2;
    private Image background;
    private Image lunaImage;
    private Image csImage;
    public static int widthIndex = 2;
    public static int heightIndex = 3;
    public static int tileSize = 8;
    public static int rowHeight = 12;
    public static int lineHeight = 14;
    public static int colorIndexB = 16;
    public static int LINE_HEIGHT = 18;

    public static Image uiImage;
    public static int frameBase = 4;
    public static int frameGap = 8;
    public static int boxHeight2 = 13;
    public static int boxInset = 14;
    public static int boxBorder2 = 15;
    public static int boxBottom = 17;
    public static int panelWidth = 176;
    public static int panelHeight = 208;
    public static Animation arrowSprite;
    public static Image cursorMask;

    private static int[] slotOrder = {0, 1, 2};
    private static Image faceImage2;
    public static Image faceImage;
    private static int animStep2;

    private boolean closing;
    public static boolean soundOn;
    public static boolean dirty2;
    public boolean dirty3;
    public boolean exitRequested;
    private int menuPage = 0;
    private static int slotCount = 3;
    private static boolean[] buttonEnabled = new boolean[3];
    private static boolean[] buttonDisabled = new boolean[slotCount];
    /**
     * Per-slot frame countdowns; when one reaches zero in paint, the matching buttonEnabled and
     * buttonDisabled flags are both cleared.
     */
    private static int[] slotLevel = new int[slotCount];

    public static short[][] enemyStats;
    private static short[][] mapFlags;
    public static int[][][] mapLayers;
    public static String[][] itemNames;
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

    public static GameData equipResult;
    public static GameData cardDb;
    public static GameData messageWindow;
    public static ObjectList keyItems;
    public static ObjectList allItems;
    public ObjectList currentList;
    public MapEvent hero;
    public static boolean debugMode2 = true;
    private static int saveCount = 3;
    private static boolean loadingFlag;
    /**
     * Wall-clock base for play time; on load it is backdated by the slot's playTimes entry so
     * elapsed time continues from the saved total.
     */
    private static long startTime;
    private static long[] playTimes = new long[3];
    public String mapPath = "/map/0003.j11";
    public String spritePath = "/spa/0003.spa";
    /**
     * Hero position restored when the first loader finishes, used only when both this and
     * lastMouseY are not -1, together with savedDirty2.
     */
    private int lastMenu = -1;
    private int lastMouseY = -1;
    private boolean savedDirty2 = false;
    /**
     * Encounter-size thresholds compared with a random roll in the battle loader: fadeAlpha and
     * rateDouble for a party of one, enemyHealth and enemyMana for two, goldAmount and
     * rateTripleExtra for three or more.
     */
    private int fadeAlpha;
    private int rateDouble;
    private int enemyHealth;
    private int enemyMana;
    private int goldAmount;
    private int rateTripleExtra;
    private static boolean specialEncounter;
    public static MapView audioMgr;
    public static String currentLevelName;
    public static TextLine textBox;
    public static TextLine currentDialog;
    private static boolean levelComplete;
    private static boolean blocked;
    public static ScriptPlayer inputMgr;
    public static StoryState gameState;
    public static ScriptRunner animRunner;
    /**
     * Chooses which screen paint draws and updates each frame; every move between screens is made
     * by assigning this field.
     */
    public static int screenState = 0;
    /**
     * Splash counter; divided by animDivisor it picks which logo image is shown and when the
     * splash ends.
     */
    private byte animFrame;
    private byte animDivisor;
    /**
     * Frame counter for the staged loaders in states 1, 12 and 33. It is raised once per frame,
     * and a loader jumps it to just below its next step value, which leaves an idle frame between
     * steps.
     */
    private byte dirFacing;
    private boolean musicOn;
    private boolean loading;
    private boolean idle;
    private static boolean audioLoaded;
    private boolean ready;
    private int animTick;
    public boolean silentLoad;
    private boolean standby;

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
    private String headerText;

    public boolean awaitingAnim;
    private boolean inSaveMenu;
    private boolean loadFromSave;

    public boolean hidden;

    public int battleType;

    private Image portrait;
    public Battle battleContext;
    private boolean battleOption;
    /**
     * Optional fixed battle setup: pendingOps lists party ids to take from allItems2 and
     * pendingArgs lists enemy ids. When either is null, the battle loader builds that side itself.
     */
    private int[] pendingOps;
    private int[] pendingArgs;

    private boolean showingMessage;

    private ObjectList partyList;
    private int barY;
    private boolean barVisible;
    public int listMode;
    private boolean statusEffectActive;

    /**
     * Steps of free movement left before lingering status effects on party members advance one
     * turn; it is reset to 12 each time they do.
     */
    private int actionCount;
    /**
     * Frame countdown lowered once per map frame and held still during a mini-game; waitingEffect
     * clears only after it goes negative while the script runner is idle.
     */
    private int cellH;
    /**
     * Vertical offset of the status effect drawn above the hero. It rises by 2 per frame up to 20,
     * and its reset value of -6 makes the first two frames after a reset flash the screen.
     */
    private int cellGap;

    private boolean waitingEffect;
    /**
     * Frames the current map message has been shown; after 100 the message closes by itself.
     */
    private int dialogStep2;
    private int boxHeight;
    public boolean miniGameActive;
    private boolean menuLocked;
    private static int langIndex;
    /**
     * Text page scrolling: listX is the first visible line, listY the number of lines that fit in
     * view, listIndex2 the total line count.
     */
    private int listX;
    private int listY;
    private int listIndex2;
    public static boolean debugIndicator = false;
    private Buffer buffer;
    private static String appUrl;
    public static int miniGameId = 0;
    public boolean cutsceneActive;

    protected final void paint(Graphics graphics) {
        if (dirty4) {
            return;
        }
        dirty4 = true;

        // Helpers draw through this static field, so it holds the Graphics only for the length of
        // this call and is set back to null before every return.
        screenGraphics = graphics;
        graphics.setFont(font);

        // key_3：首次按下时有效，长按超过 8 帧后每帧重复
        if (key_4 != 0) {
            if (key_6 != 0 && key_6 <= 8) {
                key_3 = 0;
            } else {
                key_3 = key_4;
            }
            key_6++;
        } else {
            key_3 = 0;
            key_6 = 0;
        }
        // Edge detection keeps only bits that were up last frame and are down now. Example: key_1
        // = 0b0100 and key_4 = 0b0110 give key_2 = 0b0010.
        key_2 = ~key_1 & key_4;
        // Store this frame's held keys so the next frame can compute its own edges.
        key_1 = key_4;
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

        // While audioLoaded is set, this prompt replaces every screen and the state machine does
        // not run. Key mask 135200 dismisses it and sets dirty3 and exitRequested, so the map
        // screens redraw the map once before their own drawing; the music is then updated.
        if (audioLoaded) {
            fillRect(0, 0, 320, 240, 0);
            screenGraphics.setColor(16777215);
            Utils.drawString(screenGraphics, PROMPT, (320 - font.stringWidth(PROMPT)) / 2,
                    (240 - font.getHeight()) / 2, 20);
            if (isKeyPressed(135200)) {
                audioLoaded = false;
                dirty3 = true;
                exitRequested = true;
                updateMusic();
            }
            // This early return must undo the frame setup itself: drop the Graphics, release the
            // guard and clear the keys, or no later paint would draw.
            screenGraphics = null;
            dirty4 = false;
            clearKeys(0);
            return;
        }
        // Each case draws and updates one screen and may change screenState. The new screen's case
        // runs from the next frame, but the second dispatch below already sees the new value.
        switch (screenState) {
            case 0:
                // First splash frame: create the storage Buffer, load settings and load both logo
                // images. A null cardIcons means this has not happened yet.
                if (cardIcons == null) {
                    buffer = new Buffer(MainMidlet.mid);
                    loadSettings();
                    loadingFlag = true;
                    cardIcons = new Image[2];
                    cardIcons[0] = Animation.loadImage("/logoa");
                    cardIcons[1] = Animation.loadImage("/logob");
                }
                // animFrame rises by two per frame (here and at the end of the case), and
                // animFrame / animDivisor picks the image. With animDivisor 10 the checked values
                // are 1, 3, ... 19, 21: image 0 shows for five frames, image 1 for five, and 21 /
                // 10 = 2 frees the logos and opens the music prompt in state 35.
                if (++animFrame / animDivisor == 2) {
                    cardIcons = null;
                    System.gc();
                    screenState = 35;
                    animFrame = 0;
                    break;
                }
                // Each logo has its own full-screen background colour.
                if (animFrame / animDivisor == 0) {
                    fillRect(0, 0, 320, 240, 16682756);
                } else {
                    fillRect(0, 0, 320, 240, 16777215);
                }
                screenGraphics.setClip(0, 0, 320, 240);
                // The logo is centred by halving the free space with a shift.
                Animation.drawImageAt(screenGraphics, cardIcons[animFrame / animDivisor],
                        320 - cardIcons[animFrame / animDivisor].getWidth() >> 1,
                        240 - cardIcons[animFrame / animDivisor].getHeight() >> 1);
                animFrame++;
                break;
            case 1:
                // The loading screen is drawn every frame while the steps below run.
                drawLoading();
                // dirFacing 逐帧递增，只在特定帧执行加载
                switch (dirFacing) {
                    // Step 1 marks loading and loads the map description table, the start map and
                    // the shared UI art. Setting 58 plus the increment at the end of the case
                    // makes the next frames reach 59 and then step 60.
                    case 1:
                        loading = true;
                        updateMusic();
                        actorList = new ObjectList();
                        itemNames = Utils.readStringTable("/script/map_des.txt");
                        audioMgr = new MapView(this);
                        currentLevelName = "/map/0003.j11";
                        audioMgr.loadMap(currentLevelName);
                        arrowSprite = new Animation(new SpriteData("/UI/arrow.j10"));
                        cursorMask = Animation.loadImage("/UI/shadow_map");
                        uiImage = Animation.loadImage("/UI/ui_2");
                        iconImage2 = Animation.loadImage("/UI/s_menu");
                        dirFacing = 58;
                        break;
                    case 60:
                        // Step 60 loads the data tables and creates the empty lists first, so the
                        // save or new-game branch below finds them in place.
                        cardDb = new GameData("/script/equip_result", 2);
                        equipResult = new GameData("/script/medicien_result", 1);
                        messageWindow = new GameData("/script/skill_result", 4);
                        Utils.loadHeroTable("/script/hero_result");
                        mapLayers = Utils.readIntTables("/script/color.txt", 16);
                        configTable = Utils.readStringTable("/script/head_des.txt");
                        mapFlags = Utils.readShortTable("/script/mons.txt");
                        itemList2 = new ObjectList();
                        itemList = new ObjectList();
                        allItems2 = new ObjectList();
                        keyItems = new ObjectList();
                        allItems = new ObjectList();
                        currentList = new ObjectList();
                        // Continue path: selectedRow is the zero-based slot chosen in the save
                        // menu, and ScriptPlayer.restore receives it plus one.
                        if (loadFromSave) {
                            try {
                                if (false) {
                                    throw (IOException) null;
                                }
                                loadSlot(selectedRow);
                                loadSaveState();
                                initScripts();
                                inputMgr.restore(selectedRow + 1);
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
                            initNewGame();
                            initScripts();
                            spritePath = "/spa/game1.spa";
                        }
                        if (isChargeActive(10)) {
                            drawTile(21, 1, 2);
                        }
                        // 98 plus the end-of-case increment gives 99, and step 100 runs one frame
                        // later.
                        dirFacing = 98;
                        break;
                    case 100:
                        // dirFacing ends at 1 after the increment below, so the next staged loader
                        // runs its step 1 on its first frame.
                        dirFacing = 0;
                        dirty2 = false;
                        screenState = 10;
                        battleType = 0;
                        inputMgr.load(spritePath);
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
                                audioMgr.stopBlink();
                                MapView.stopRain();
                                audioMgr.stopLeaves();
                                break;
                            case 1:
                                MapView.startRain(50);
                                audioMgr.stopBlink();
                                audioMgr.stopLeaves();
                                break;
                            case 2:
                                audioMgr.startLeaves(10, true, 5, 5);
                                MapView.stopRain();
                                audioMgr.stopBlink();
                                break;
                            case 3:
                                audioMgr.startBlink(2);
                                MapView.stopRain();
                                audioMgr.stopLeaves();
                                break;
                            default:
                                break;
                        }
                        // The opening script of a new game is advanced five times at once before
                        // play starts.
                        if (spritePath.equals("/spa/game1.spa")) {
                            inputMgr.update();
                            inputMgr.update();
                            inputMgr.update();
                            inputMgr.update();
                            inputMgr.update();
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
                            dirty2 = savedDirty2;
                        }
                        break;
                    default:
                        break;
                }
                dirFacing++;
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
                            Battle.fadeColor = 16777215;
                            if (introTick % 2 == 0) {
                                // The fade level is set on even ticks only, with steps = 9 -
                                // introTick / 2: tick 2 gives 255 / 8 = 31, tick 4 gives 36, tick
                                // 6 gives 42 and tick 8 gives 51. Ticks 1 and 2 show plain white
                                // instead, and ticks 9 and 10 show only the logo.
                                int steps = 9 - introTick / 2;
                                Battle.fadeLevel = 255 / (steps <= 0 ? 1 : steps);
                            }
                            if (introTick <= 2) {
                                fillRect(0, 0, 320, 240, 16777215);
                                break;
                            }
                            Battle.drawFade(null, screenGraphics, 0, 0, 320, 240);
                        }
                        break;
                    }
                    // The bar is revealed from the left with width (introTick - 10) * width / 10,
                    // clamped to its full width. For a 100-pixel bar, tick 15 shows 50 pixels and
                    // tick 20 shows all of it.
                    int grownWidth = (introTick - 10) * frameB.getWidth() / 10;
                    int barWidth = grownWidth < frameB.getWidth() ? grownWidth : frameB.getWidth();
                    Animation.drawImageRegion(screenGraphics, frameB, 0, 0, barWidth, frameB.getHeight(),
                            160 - frameB.getWidth() / 2, 220, 0);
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
                            Battle.fadeLevel = 42;
                            introPhase = 1;
                            frozenFrame = Image.createImage(320, 240);
                            frameGraphics = frozenFrame.getGraphics();
                            frameGraphics.drawImage(comLogo, 0, 0, 20);
                            Battle.drawFade(null, frameGraphics, 0, 0, 320, 240);
                            comLogo = null;
                        }
                    }
                    break;
                }
                // Phase 1: the title menu over the frozen logo.
                Animation.drawImageAt(screenGraphics, frozenFrame, 0, 0);
                Animation.drawImageAt(screenGraphics, frameB, 160 - frameB.getWidth() / 2, 220);
                // While the save menu opened by entry 1 is active, updateState runs it until it
                // returns true, and the title menu is neither drawn nor read.
                if (loadFromSave) {
                    if (updateState()) {
                        loadFromSave = false;
                    }
                    break;
                }
                // Entries appear one per tick, min(introTick, count) of them. introTick is not
                // reset when phase 1 begins, so up to 21 entries are already shown on its first
                // frame.
                int count = faceOffsets.length;
                int shown = introTick < count ? introTick : count;
                // Once every entry is shown, the highlight under the selected entry grows downward
                // over six ticks with height (introTick - count - 1) * height / 6, clamped. Its y
                // is 30 plus the cursor index times that entry's value 3.
                if (introTick > count) {
                    int grownHeight = (introTick - count - 1) * frameD.getHeight() / 6;
                    int barHeight = grownHeight < frameD.getHeight() ? grownHeight : frameD.getHeight();
                    resetClip();
                    Animation.drawImageRegion(screenGraphics, frameD, 0, 0, frameD.getWidth(), barHeight, 100,
                            30 + cursorCharIndex2 * faceOffsets[cursorCharIndex2][3], 0);
                }
                for (int i = 0; i < shown; i++) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    Animation.drawFrame(screenGraphics, faceSprites, 100 + faceOffsets[i][0],
                            30 + faceOffsets[i][1], faceOffsets[i]);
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
                                frameB = null;
                                faceSprites = null;
                                frameD = null;
                                introTick = 0;
                                cursorCharIndex2 = 0;
                                screenState = 1;
                                loadingFlag = true;
                                startTime = System.currentTimeMillis();
                                comLogo = null;
                                frameB = null;
                                frozenFrame = null;
                                frameGraphics = null;
                                cursorCharIndex2 = 0;
                                break;
                            case 1:
                                uiImage = Animation.loadImage("/UI/ui_2");
                                faceImage = Animation.loadImage("/face/face_mini");
                                // Entry 1 opens the save menu. Every slot is read first, with
                                // loadingFlag set around each read; a slot that fails only prints
                                // its stack trace, and the remaining slots are still read.
                                for (int slot = 0; slot < saveCount; slot++) {
                                    loadingFlag = true;
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        loadSlot(slot);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                loadingFlag = false;
                                initSaveMenu();
                                langIndex = 1;
                                selectedIndex = 0;
                                // loadFromSave sends the following title frames to updateState.
                                loadFromSave = true;
                                inSaveMenu = false;
                                levelComplete = false;
                                break;
                            case 2:
                                screenState = 23;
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
                                    screenState = 4;
                                    textBox.loadText("/script/word.txt", 0);
                                    headerText = "\u5e2e\u52a9";
                                } else {
                                    screenState = 5;
                                    textBox.loadText("/script/word.txt", 1);
                                    headerText = "\u5173\u4e8e";
                                }
                                textBox.layout(font, 4, 280, 10000);
                                textBox.setAutoScroll(false);
                                listX = 0;
                                listY = 160 / (font.getHeight() + 3);
                                listIndex2 = textBox.getLineCount();
                                break;
                            case 6:
                                screenState = 43;
                                background = Animation.loadImage("/tj-j");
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
                drawTitleButtonAlt(screenGraphics, 295, 215);
                drawHeaderText(10 + (300 - font.stringWidth(headerText)) / 2 + 6, 20, headerText, 3452617, 16777215);
                setClipRect(10, 45, 300, 155);
                screenGraphics.setColor(3452617);
                textBox.draw(screenGraphics, 1, 15, 45 - listX * (font.getHeight() + 3));
                // The scrollbar track spans barHeight pixels, and the thumb shows only when there
                // are more lines than fit. Example: with 30 lines, 10 visible, barHeight 207 and
                // listX 5, the thumb sits 5 * 207 / 30 = 34 pixels down and is 10 * 207 / 30 = 69
                // long; on the last page it runs to the end of the track.
                int barTop = -10 + font.getHeight();
                int barHeight = 220 - font.getHeight();
                fillBar(310, barTop, 3, barHeight, 42683);
                if (listY < listIndex2) {
                    if (listX + listY >= listIndex2) {
                        fillBar(310, barTop + listX * barHeight / listIndex2, 3,
                                barHeight - listX * barHeight / listIndex2, 11071991);
                    } else {
                        fillBar(310, barTop + listX * barHeight / listIndex2, 3, listY * barHeight / listIndex2,
                                11071991);
                    }
                }
                // Key 262144 returns to the title menu.
                if (isKeyPressed(262144)) {
                    screenState = 2;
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
                // The map and HUD are drawn only when no save menu, hidden mode, title save path,
                // mini-game or script mode 2 covers them. The camera follows the hero before
                // rendering, and both bottom corners get a gradient bar, a frame and an icon sized
                // from glyphRects.
                if (!inSaveMenu && !hidden && !loadFromSave && !miniGameActive && gameState.mode != 2) {
                    audioMgr.followActor(hero);
                    audioMgr.render(screenGraphics);
                    Utils.drawGradientBar(screenGraphics, 16764975, 15171872, -1, 225,
                            31 + glyphRects[frameBase][widthIndex] + 5, 16, 16, false);
                    drawStatusFrame(-glyphRects[frameBase][widthIndex], 222,
                            31 + (glyphRects[frameBase][widthIndex] << 1) + 6, 35);
                    Utils.drawGradientBar(screenGraphics, 16764975, 15171872,
                            289 - glyphRects[frameBase][widthIndex] - 6, 225,
                            31 + glyphRects[frameBase][widthIndex] + 5, 16, 16, false);
                    drawStatusFrame(289 - glyphRects[frameBase][widthIndex] - 6, 222,
                            31 + (glyphRects[frameBase][widthIndex] << 1) + 6, 35);
                    screenGraphics.setClip(0, 0, 320, 240);
                    Animation.drawImageRegion(screenGraphics, iconImage2, 0, 0, 31, 13, 283, 226, 0);
                    Animation.drawImageRegion(screenGraphics, iconImage2, 0, 13, 31, 13, 5, 226, 0);
                }
                // In hidden mode the map is redrawn once when dirty3 and exitRequested are both
                // set, and dirty3 is then cleared.
                if (hidden && dirty3 && exitRequested) {
                    audioMgr.render(screenGraphics);
                    dirty3 = false;
                }
                playBackground(audioMgr.musicId);
                // Event scripts run one step at a time, and nothing else in this state happens
                // until animRunner is finished. Then each triggered entry either runs its next
                // script step or, after its last step, goes back to step 0, is passed to
                // selectEntry and ends the wait.
                if (awaitingAnim) {
                    if (!animRunner.isFinished()) {
                        break;
                    }
                    for (int i = 0; i < activeEntries.size(); i++) {
                        MapEvent entry = (MapEvent) activeEntries.get(i);
                        if (entry.triggered) {
                            if (entry.stepIndex + 1 >= entry.scriptSteps.length) {
                                entry.stepIndex = 0;
                                selectEntry(i);
                                awaitingAnim = false;
                            } else {
                                entry.stepIndex++;
                                animRunner.run(entry.scriptSteps[entry.stepIndex]);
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
                if (hidden) {
                    gameState.update();
                }
                if (miniGameActive) {
                    processInput(miniGameId);
                }
                // The decrement is undone during a mini-game, so the countdown pauses there.
                cellH--;
                if (miniGameActive) {
                    cellH++;
                }
                if (waitingEffect && cellH < 0 && animRunner.isIdle()) {
                    waitingEffect = false;
                }
                // With no status effect, the battle context's effect is dropped. With one, the
                // effect is drawn above the hero's head in screen coordinates, rising with
                // cellGap.
                if (!statusEffectActive) {
                    battleContext.effect = null;
                } else {
                    if (cellGap < 20) {
                        battleContext.drawEffect(screenGraphics, 1, hero.posX - MapView.cameraX,
                                hero.posY - hero.sprite.frameHeight(hero.frame) - cellGap - MapView.cameraY, 1, 0);
                        cellGap += 2;
                    }
                    if (cellGap == -4 || cellGap == -2) {
                        Utils.fillAlphaRect(screenGraphics, 0, 0, 320, 240, 65280, 144);
                    }
                    // When actionCount runs out, every party member with status 2 loses a turn and
                    // keeps the effect active while more than one turn remains; a member on its
                    // last turn gets status 7 instead.
                    if (actionCount <= 0) {
                        actionCount = 12;
                        statusEffectActive = false;
                        cellGap = -6;
                        for (int i = 0; i < itemList.size(); i++) {
                            MapEvent member = (MapEvent) itemList.get(i);
                            if (member.status == 2) {
                                if (member.statusTurns > 1) {
                                    statusEffectActive = true;
                                    member.statusTurns--;
                                } else {
                                    member.status = 7;
                                }
                            }
                        }
                    }
                }
                updateTransition();
                // Player input is read only when no cutscene, save menu, event script, hidden mode
                // or mini-game is active.
                if (!cutsceneActive && !inSaveMenu && !awaitingAnim && !hidden && !miniGameActive) {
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
                                if (!dirty2) {
                                    if (!isChargeActive(5)) {
                                        loadMessage("/script/word.txt", textBox, 101, 260, boxHeight << 1);
                                        showingMessage = true;
                                        textBox.setAutoScroll(false);
                                    } else {
                                        dirty2 = true;
                                        hero.setAction(17);
                                        for (int i = 0; i < activeEntries.size(); i++) {
                                            MapEvent entry = (MapEvent) activeEntries.get(i);
                                            entry.triggered = false;
                                            if (entry.action == 12) {
                                                entry.action = 0;
                                            }
                                        }
                                    }
                                } else if (isTileWalkable()) {
                                    dirty2 = false;
                                    hero.setAction(0);
                                }
                            }
                            // Each free step moves 8 pixels in the held direction, costs one
                            // actionCount, and keeps the hero in action 17.
                            if (dirty2) {
                                // 自由移动：不受地图阻挡，只限制在地图边界内
                                if (isKeyDown(16640)) {
                                    actionCount--;
                                    hero.direction = 0;
                                    if (hero.posY + 8 >= audioMgr.height) {
                                        hero.posY = audioMgr.height;
                                    } else {
                                        hero.posY += 8;
                                    }
                                } else if (isKeyDown(1028)) {
                                    actionCount--;
                                    hero.direction = 3;
                                    // The upward clamp uses the frame height of direction 3, while
                                    // the other clamps use the map height, the map width and half
                                    // the frame width.
                                    if (hero.posY - hero.sprite.frameHeight(3) - 8 + 5 <= -16) {
                                        hero.posY = hero.sprite.frameHeight(3) - 16;
                                    } else {
                                        hero.posY -= 8;
                                    }
                                } else if (isKeyDown(2064)) {
                                    actionCount--;
                                    hero.direction = 1;
                                    if (hero.posX - hero.sprite.frameWidth(1) / 2 - 8 <= 0) {
                                        hero.posX = hero.sprite.frameWidth(1) / 2;
                                    } else {
                                        hero.posX -= 8;
                                    }
                                } else if (isKeyDown(8256)) {
                                    actionCount--;
                                    hero.direction = 2;
                                    if (hero.posX + hero.sprite.frameWidth(2) / 2 + 8 >= audioMgr.width) {
                                        hero.posX = audioMgr.width - hero.sprite.frameWidth(2) / 2;
                                    } else {
                                        hero.posX += 8;
                                    }
                                }
                                hero.setAction(17);
                            } else if (isKeyDown(16640)) {
                                if (gameState.mode <= 0) {
                                    moveActor(0);
                                }
                            } else if (isKeyDown(1028)) {
                                if (gameState.mode <= 0) {
                                    moveActor(3);
                                }
                            } else if (isKeyDown(2064)) {
                                if (gameState.mode <= 0) {
                                    moveActor(1);
                                }
                            } else if (isKeyDown(8256)) {
                                if (gameState.mode <= 0) {
                                    moveActor(2);
                                }
                            } else if (hero.action != 14) {
                                hero.setAction(0);
                            }
                        }
                    }
                    // Key mask 1 shows message 102 unless isChargeActive(6).
                    if (isKeyPressed(1) && !isChargeActive(6)) {
                        loadMessage("/script/word.txt", textBox, 102, 260, boxHeight << 1);
                        showingMessage = true;
                        textBox.setAutoScroll(false);
                    }
                    // Key mask 4128 acts only on the first triggered event, and only while cameraY
                    // is 0 and no script is waiting. The rest of this state is then skipped for
                    // the frame, so the menus and the encounter check cannot fire on the same
                    // press.
                    if (isKeyPressed(4128)) {
                        if (cameraY == 0 && !awaitingAnim) {
                            for (int i = 0; i < activeEntries.size(); i++) {
                                MapEvent entry = (MapEvent) activeEntries.get(i);
                                if (entry.triggered) {
                                    // Type 15 with a script starts step 0 and waits through
                                    // awaitingAnim, and type 22 starts mini-game 7 unless
                                    // isChargeActive(7). Every other event, and those two when
                                    // their condition fails, goes to selectEntry.
                                    switch (entry.eventType) {
                                        case 15:
                                            if (entry.script != null) {
                                                animRunner.run(entry.scriptSteps[0]);
                                                awaitingAnim = true;
                                                break;
                                            }
                                            selectEntry(i);
                                            break;
                                        case 22:
                                            if (!isChargeActive(7)) {
                                                miniGameActive = true;
                                                miniGameId = 7;
                                                setScreenState(screenState);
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
                        screenState = 16;
                        cursorCharIndex2 = 0;
                        soundOn = true;
                        barY = 0;
                        buttonImage = Animation.loadImage("/UI/ui_1");
                        break;
                    }
                    // This menu also loads face and UI sheets and keeps the hero's sprite in
                    // backgroundSprite.
                    if (isKeyPressed(262144) && !menuLocked && !showingMessage) {
                        screenState = 15;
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
                    // The first enemy that is neither disabled nor removed and lies within
                    // approximate distance 14 of the hero starts an encounter, and id -2 marks it
                    // special. The check is skipped during free movement and mini-games.
                    boolean encountered = false;
                    if (actorList != null && !dirty2 && !miniGameActive) {
                        for (int i = 0; i < actorList.size(); i++) {
                            MapEvent enemy = (MapEvent) actorList.get(i);
                            if (!enemy.disabled && !enemy.removed
                                    && Utils.approxDistance(hero.posX, hero.posY, enemy.posX, enemy.posY) <= 14) {
                                enemy.startEncounter();
                                enemy.engaged = true;
                                if (enemy.id == -2) {
                                    specialEncounter = true;
                                } else {
                                    specialEncounter = false;
                                }
                                encountered = true;
                                break;
                            }
                        }
                    }
                    // battleType 2 selects the encounter music later in state 12.
                    if (encountered) {
                        battleType = 2;
                        startTransition(0, 0, 0, false);
                    }
                }
                break;
            }
            case 11:
                // The Battle object draws and updates, then the battle UI is updated. Results are
                // read from static flags on Battle once finished is set.
                battleContext.paint(screenGraphics);
                battleContext.update();
                updateBattleUi();
                if (Battle.finished) {
                    hero.setMode(2);
                    // On a win, each engaged enemy is released, and every spawn position in the
                    // current map's regions that matches the enemy's 32-pixel tile is marked
                    // cleared. Example: originX 100 plus offsetX 30 gives 130 / 32 = tile 4.
                    if (Battle.won) {
                        screenState = 14;
                        for (int i = 0; i < actorList.size(); i++) {
                            MapEvent enemy = (MapEvent) actorList.get(i);
                            if (enemy.engaged) {
                                enemy.engaged = false;
                                enemy.escapedFrom = false;
                                for (int j = 0; j < audioMgr.regions.size(); j++) {
                                    MapRegion region = (MapRegion) audioMgr.regions.get(j);
                                    if (region.mapName.equals(audioMgr.mapName)) {
                                        for (int k = 0; k < region.positions.length; k++) {
                                            if (!region.cleared[k]
                                                    && (enemy.originX + enemy.offsetX) / 32 == region.positions[k][0]
                                                    && (enemy.originY + enemy.offsetY) / 32 == region.positions[k][1]) {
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
                    if (Battle.escaped) {
                        screenState = 14;
                        for (int i = 0; i < actorList.size(); i++) {
                            MapEvent enemy = (MapEvent) actorList.get(i);
                            if (enemy.engaged) {
                                enemy.engaged = false;
                                enemy.escapedFrom = true;
                            }
                        }
                        break;
                    }
                    // A battle that is neither won nor escaped goes to state 36, which calls
                    // clearScreen.
                    screenState = 36;
                }
                break;
            case 12:
                // Battle loader, staged like state 1, with steps at 1, 20, 40, 50, 60, 80 and 100
                // and idle frames between them.
                drawLoading();
                switch (dirFacing) {
                    case 1:
                        loading = true;
                        updateMusic();
                        isDemo = false;
                        dirFacing = 19;
                        break;
                    // Map assets are unloaded and the script runner's current script and arguments
                    // are dropped before battle data is loaded.
                    case 20:
                        unloadAssets();
                        animRunner.currentScript = null;
                        animRunner.currentArgs = null;
                        dirFacing = 39;
                        break;
                    case 40:
                        // Enemy tables are needed only while the group is built; enemyStats is
                        // released again at the end of step 50.
                        enemyStats = Utils.readShortTable("/script/enemy.txt");
                        enemyDescriptions = Utils.readStringTable("/script/enemy_des.txt");
                        dirFacing = 49;
                        break;
                    case 50:
                        // Fixed battle: one enemy per id in pendingArgs, in the given order.
                        if (pendingArgs != null) {
                            effectList = new ObjectList();
                            for (int i = 0; i < pendingArgs.length; i++) {
                                MapEvent enemy = new MapEvent();
                                enemy.loadEnemy(pendingArgs[i]);
                                effectList.add(enemy);
                            }
                        } else {
                            // The group size depends on party size and a roll from
                            // Utils.randomInt(0, 100), and stays 1 when the roll passes every
                            // threshold. A special encounter always uses party size plus one,
                            // capped at 4. Example: a party of one with fadeAlpha 60 and
                            // rateDouble 30 gets 2 enemies on a roll of 75 and 1 on a roll of 95.
                            int enemyCount = 1;
                            int roll = Utils.randomInt(0, 100);
                            if (specialEncounter) {
                                if (itemList.size() == 1) {
                                    enemyCount = 2;
                                } else if (itemList.size() == 2) {
                                    enemyCount = 3;
                                } else if (itemList.size() >= 3) {
                                    enemyCount = 4;
                                }
                            } else if (itemList.size() == 1) {
                                if (roll <= fadeAlpha) {
                                    enemyCount = 1;
                                } else if (roll <= fadeAlpha + rateDouble) {
                                    enemyCount = 2;
                                }
                            } else if (itemList.size() == 2) {
                                if (roll <= enemyHealth) {
                                    enemyCount = 2;
                                } else if (roll <= enemyHealth + enemyMana) {
                                    enemyCount = 3;
                                } else if (roll <= enemyHealth + enemyMana) {
                                    enemyCount = 4;
                                }
                            } else if (roll <= 0) {
                                enemyCount = 2;
                            } else if (roll <= 0 + goldAmount) {
                                enemyCount = 3;
                            } else if (roll <= 0 + goldAmount + rateTripleExtra) {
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
                                } while (!isBossEnemy(mapFlags[group][pick]));
                                MapEvent enemy = new MapEvent();
                                enemy.loadEnemy(mapFlags[group][pick]);
                                effectList.add(enemy);
                                enemyCount--;
                            }
                            for (int i = 0; i < enemyCount; i++) {
                                int pick;
                                do {
                                    pick = Utils.randomInt(1, mapFlags[group].length - 1);
                                } while (isBossEnemy(mapFlags[group][pick]));
                                MapEvent enemy = new MapEvent();
                                enemy.loadEnemy(mapFlags[group][pick]);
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
                                if (((MapEvent) effectList.get(i)).backRow) {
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
                        dirFacing = 59;
                        break;
                    case 60:
                        partyList = new ObjectList();
                        // The party comes from the ids in pendingOps looked up in allItems2, or
                        // else from itemList2 as filled by buildSellableList. Every member is put
                        // in mode 3.
                        if (pendingOps != null) {
                            for (int i = 0; i < pendingOps.length; i++) {
                                for (int j = 0; j < allItems2.size(); j++) {
                                    if (((MapEvent) allItems2.get(j)).id == pendingOps[i]) {
                                        partyList.add((MapEvent) allItems2.get(j));
                                        ((MapEvent) partyList.get(i)).setMode(3);
                                    }
                                }
                            }
                        } else {
                            buildSellableList();
                            partyList = itemList2;
                            for (int i = 0; i < partyList.size(); i++) {
                                ((MapEvent) partyList.get(i)).setMode(3);
                            }
                        }
                        // A party of three is reordered so the first member moves to the middle: A
                        // B C becomes B A C.
                        if (partyList.size() == 3) {
                            MapEvent first = (MapEvent) partyList.get(0);
                            partyList.remove(0);
                            partyList.insert(1, first);
                        }
                        dirFacing = 79;
                        break;
                    case 80:
                        // The battle backdrop is loaded by prefixing the map's backgroundName with
                        // a slash.
                        portrait = Animation.loadImage(new StringBuffer().append("/").append(audioMgr.backgroundName).toString());
                        currentDialog = new TextLine(font.getHeight(), 0);
                        dirFacing = 99;
                        break;
                    case 100:
                        // The battle starts with the portrait, party and enemies, and this class
                        // drops its references to them. Keys are cleared so a key held on the map
                        // does not act on the battle's first frame.
                        dirFacing = 0;
                        battleContext.option = battleOption;
                        battleContext.start(portrait, partyList, effectList);
                        effectList = null;
                        partyList = null;
                        System.gc();
                        screenState = 11;
                        clearKeys(0);
                        // Battle types 2, 3 and 4 all play the second music track; type 4 also
                        // puts the script runner in battle mode.
                        switch (battleType) {
                            case 2:
                                playMusic(Settings.musicPaths[1]);
                                break;
                            case 3:
                                playMusic(Settings.musicPaths[1]);
                                break;
                            case 4:
                                playMusic(Settings.musicPaths[1]);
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
                dirFacing++;
                break;
            case 14:
                updateStage();
                break;
            case 15:
                updateMainMenu();
                break;
            case 16:
                updateMenu2();
                break;
            case 17: {
                // The map is redrawn once if flagged, then the panel is centred: 176 by 208 gives
                // left (320 - 176) / 2 = 72 and top 16, and the tab frame is drawn 17 pixels above
                // it.
                if (dirty3 && exitRequested) {
                    audioMgr.render(screenGraphics);
                    dirty3 = false;
                }
                int left = (320 - panelWidth) / 2;
                int top = (240 - panelHeight) / 2;
                drawPanel(left, top, panelWidth, panelHeight);
                drawHeroCard(left + 10, top + 10, panelWidth - 20,
                        panelHeight - 20 - glyphRects[boxBorder2][heightIndex] - 3, listOffset + tabIndex);
                drawMenuFrame(0, (320 - (buttonRects[tileSize][widthIndex] << 1) - buttonRects[0][widthIndex]) / 2,
                        top - 17, true);
                break;
            }
            case 18: {
                if (dirty3 && exitRequested) {
                    audioMgr.render(screenGraphics);
                    dirty3 = false;
                }
                int left = (320 - panelWidth) / 2;
                int top = (240 - panelHeight) / 2;
                drawPanel(left, top, panelWidth, panelHeight);
                // Same layout as state 17, showing item page menuPage under tab 1.
                drawItemList(left + 10, top + 10, panelWidth - 20,
                        panelHeight - 20 - glyphRects[boxBorder2][heightIndex] - 3, menuPage);
                drawMenuFrame(1, (320 - (buttonRects[tileSize][widthIndex] << 1) - buttonRects[0][widthIndex]) / 2,
                        top - 17, true);
                break;
            }
            case 19:
                if (dirty3 && exitRequested) {
                    audioMgr.render(screenGraphics);
                    dirty3 = false;
                }
                // The list is drawn in listMode, and mini-game input is handled here too.
                drawList(listMode, currentList);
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
                drawLoading();
                // Map-change loader, staged like the others. silentLoad skips the loading and
                // music updates at the first and last steps.
                switch (dirFacing) {
                    case 1:
                        if (!silentLoad) {
                            loading = true;
                            updateMusic();
                        }
                        dirFacing = 18;
                        break;
                    case 20:
                        SpriteData.clearCache();
                        // Step 20 shares a fresh event list with the script runner, strips party
                        // members of their map id and position, and empties the enemy list, so
                        // nothing from the old map remains.
                        activeEntries = new ObjectList();
                        animRunner.entries = activeEntries;
                        if (allItems2 != null) {
                            for (int i = 0; i < allItems2.size(); i++) {
                                MapEvent member = (MapEvent) allItems2.get(i);
                                member.id = -1;
                                member.posX = 0;
                                member.posY = 0;
                            }
                        }
                        actorList = new ObjectList();
                        System.gc();
                        dirFacing = 38;
                        break;
                    case 40:
                        dirFacing = 58;
                        break;
                    case 60:
                        // Step 60 resets the map view; step 80 sets isDemo for map mode 2 and
                        // loads the new map's script.
                        audioMgr.resetMap();
                        System.gc();
                        dirFacing = 78;
                        break;
                    case 80:
                        if (getMapMode() == 2) {
                            isDemo = true;
                        } else {
                            isDemo = false;
                        }
                        inputMgr.load(spritePath);
                        dirFacing = 98;
                        break;
                    // Step 100 returns to map play with battleType 1 and a transition, sets the
                    // weather as in state 1, and advances the script three times before the first
                    // map frame.
                    case 100:
                        dirFacing = 0;
                        startTransition(0, 0, 1, false);
                        battleType = 1;
                        screenState = 10;
                        switch (getMapMode()) {
                            case 0:
                                audioMgr.stopBlink();
                                MapView.stopRain();
                                audioMgr.stopLeaves();
                                break;
                            case 1:
                                MapView.startRain(50);
                                audioMgr.stopBlink();
                                audioMgr.stopLeaves();
                                break;
                            case 2:
                                audioMgr.startLeaves(10, true, 5, 5);
                                MapView.stopRain();
                                audioMgr.stopBlink();
                                break;
                            case 3:
                                audioMgr.startBlink(2);
                                MapView.stopRain();
                                audioMgr.stopLeaves();
                                break;
                            default:
                                break;
                        }
                        inputMgr.update();
                        inputMgr.update();
                        inputMgr.update();
                        if (!silentLoad) {
                            loading = false;
                            // On this path, music is not restarted while
                            // gameState.checkVariable(7, 1) is false.
                            if (mapPath.equals("/spa/_0040.spa") && !gameState.checkVariable(7, 1)) {
                                break;
                            }
                            updateMusic();
                        }
                        break;
                    default:
                        break;
                }
                dirFacing++;
                break;
            case 34:
                rewindStage();
                break;
            case 35:
                fillRect(0, 0, 320, 240, 16777215);
                drawOutlinedText("\u662f\u5426\u6253\u5f00\u6e38\u620f\u97f3\u4e50", 160, 120, 65, 3575733, 16777215);
                drawOutlinedText("\u5f00\u542f", 10, 230, 36, 3575733, 16777215);
                drawOutlinedText("\u5173\u95ed", 310, 230, 40, 3575733, 16777215);
                // Key 131072 enables music and starts it, and key 262144 disables it. Either key
                // sets up the title and shows it next.
                if (isKeyPressed(131072)) {
                    musicOn = true;
                    screenState = 2;
                    initTitle();
                    updateMusic();
                    break;
                }
                if (isKeyPressed(262144)) {
                    musicOn = false;
                    screenState = 2;
                    initTitle();
                }
                break;
            case 36:
                clearScreen();
                break;
            case 43:
                updateHelpMenu();
                break;
            default:
                break;
        }

        // The ScriptPlayer advances once per frame after the screen's own work, except before the
        // first load has finished (levelComplete false) and while a menu has set soundOn.
        if (inputMgr != null && levelComplete && !soundOn) {
            inputMgr.update();
        }

        // Panel states handle their input after the dispatch, so the player acts on the panel
        // drawn this frame.
        switch (screenState) {
            case 17:
                updateMenu5();
                break;
            case 18:
                updateCardDetail();
                break;
            case 19:
                updateRecordScreen();
                break;
            default:
                break;
        }

        if (debugIndicator) {
            resetClip();
            screenGraphics.setColor(16711680);
            screenGraphics.drawString("S", 300, 20, 20);
        }

        // A nonzero key_5 clears key_4 only after this frame has read it, so the next frame's edge
        // and repeat checks see no keys held. key_5 itself is always reset.
        if (key_5 != 0) {
            key_4 = 0;
        }
        key_5 = 0;
        // Dropping the Graphics and releasing the guard lets the next paint run.
        screenGraphics = null;
        dirty4 = false;
    }
}
