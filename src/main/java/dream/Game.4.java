/*
 * Runs the game's main canvas: each frame it draws the map scene or a menu on the shared static
 * screenGraphics and reads keys, and it reports which screen comes next through the static
 * nextState. Stage loading and stage rewinding are split into steps over several calls, using
 * dirFacing as a step counter. unloadAssets drops the images and sprites that the loading steps
 * recreate. The options menu draws option rows over the map, turns key presses into events handled
 * by processInput, and then hands control back by setting nextState. The text helpers centre a
 * string on a point and build an outline by drawing the same string at several one-pixel offsets.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import unnamed.Animation;
import unnamed.ObjectList;
import unnamed.StringUtils;
import unnamed.Utils;
import unnamed.Renderer;
import unnamed.DialogController;
import unnamed.MapView;
import unnamed.ScriptPlayer;
import unnamed.TextLine;
import unnamed.GameWorld;
import unnamed.MapEvent;

// Main game canvas: per-frame scene updates, stage loading, the options menu and text drawing helpers.
public final class Game extends Canvas implements Runnable {
    /**
     * Index of the selected options row; up and down wrap it between 0 and
     * MenuData.optionLabels.length - 1.
     */
    private int menuIndex;
    public static boolean paused = false;
    public static boolean isDemo = false;
    public static boolean debugMode = false;
    public static int[] colorTable;
    public static int[] bufferPixels;
    private boolean running = true;
    private boolean isDirty;
    private boolean dirty4 = false;
    public static Graphics screenGraphics;
    public static Font font = Font.getFont(0, 0, 8);
    public int cameraY;
    private int subMenuIndex;
    public int cameraX;
    private Image[] cardIcons;
    private Image background;
    private Image frameImage;
    public Image iconSheet;
    public static Image buttonImage;
    public static Image iconImage;
    private Image uiImage2;
    private Image iconImage2;
    /**
     * widthIndex and heightIndex are the column indices read from rows of glyphRects and
     * buttonRects to get a width or a height.
     */
    public static int widthIndex = 2;
    public static int heightIndex = 3;
    /**
     * Base row in buttonRects for button caps: tileSize and tileSize + 1 are the normal left and
     * right caps, and tileSize + 2 and tileSize + 3 are the highlighted caps.
     */
    public static int tileSize = 8;
    public static int popupFrame = 12;
    public static int listFrame = 14;
    public static int buttonFrame = 18;
    public static int cursorFrame = 20;
    public static Image uiImage;
    /**
     * Row of glyphRects whose width pads the map name plate and whose doubled height sets the
     * options row height.
     */
    public static int frameBase = 4;
    public static int iconFrame = 13;
    public static int titleFrame = 14;
    /**
     * Options panel size, centred on the 320x240 screen; with 176x208 the panel starts at (72,
     * 16).
     */
    public static int menuWidth = 176;
    public static int menuHeight = 208;
    public static Animation arrowSprite;
    public static Image cursorMask;
    private static int[] slotOrder = {0, 1, 2};
    public static boolean soundOn;
    /**
     * Flags passed to drawMenuButton for the right and left soft-key buttons; only index 0 of each
     * is read here.
     */
    private static boolean[] buttonEnabled = new boolean[3];
    private static boolean[] buttonDisabled = new boolean[Game.softKeyCount];
    public static short[][] enemyStats;
    public static String[][] enemyDescriptions;
    public ObjectList activeEntries;
    public ObjectList actorList;
    private Animation backgroundSprite;
    public ObjectList itemList;
    public MapEvent hero;
    public MapEvent enemy;
    public static boolean debugMode2 = true;
    private static boolean indexedSaves;
    public String mapPath = "/map/0003.j11";
    public String spritePath = "/spa/0003.spa";
    private boolean mapReady = false;
    public static MapView audioMgr;
    public static String currentLevelName;
    public static TextLine currentDialog;
    private static boolean levelComplete;
    private static boolean busy;
    public static ScriptPlayer inputMgr;
    public static DialogController dialogController;
    public static StringUtils animRunner;
    /**
     * Screen selector written by the update methods: updateScene and the options menu set 10,
     * setPendingOps sets 12, rewindStage sets 2, and updateScene sets 0 when it ends a stage.
     */
    public static int nextState = 0;
    /**
     * Step counter for updateStage and rewindStage, which also reset it to 0 when their last step
     * runs.
     */
    private byte dirFacing;
    private boolean confirmPending;
    private boolean busy2;
    private String pendingScript;
    private Player music;
    private boolean suspended;
    public boolean hudVisible;
    private boolean blinking;
    private boolean canSave;
    public boolean hidden;
    /**
     * updateStage sets this to 1 when a load finishes; options row 7 sets 6, which keeps
     * levelComplete false when the menu closes.
     */
    public int battleResult;
    private Image portrait;
    public Renderer battleContext;
    private boolean hardMode;
    private int[] pendingOps;
    private int[] pendingArgs;
    private boolean hasLeader;
    /**
     * Options menu phase: 0 waits one frame, 1 draws the menu and reads input, 2 closes it.
     */
    private int menuStep;
    /**
     * First options row shown; six rows are visible from here.
     */
    private int menuTop;
    private boolean bonusPending;
    private int actionCount;
    private int cellH;
    private boolean cellSelected;
    /**
     * panelSlide is the full letterbox bar height, fadeSpeed the slide length in frames,
     * prevMouseState the slide frame counter, and mouseHold the bar phase (0 in, 1 hold, 2 out).
     */
    private int panelSlide;
    private int fadeSpeed;
    private int prevMouseState;
    private int mouseHold;
    public boolean boxVisible;
    /**
     * Incremented on every stage load; its parity decides whether the level-24 check in
     * updateStage can raise event 6.
     */
    private int boxScroll;
    private static String currentScript;
    public static boolean debugOverlay = false;
    /**
     * Event id that processInput handles while boxVisible is set.
     */
    public static int pendingEvent = 0;

    // Advances a unit's interpolated move by one step; returns true once it has arrived.
    public static boolean chooseDirection(MapEvent unit) {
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
        // spareO of 1 restarts the sprite sequence at animFrame with mode 3; otherwise the unit
        // falls back to animation state 0.
        if (unit.spareO == 1) {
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
        // The map is drawn only when no overlay (blink sub-screen, hidden, save screen or event
        // box) covers it; the camera is centred on enemy first so the frame shows its position.
        if (!blinking && !hidden && !canSave && !boxVisible) {
            if (enemy != null) {
                audioMgr.centerCameraOn(enemy);
            }
            audioMgr.render(screenGraphics);
        }
        Game self = this;
        // Letterbox bars: slide in, hold, slide out.
        switch (mouseHold) {
            case 0:
                // Slide-in: the top bar height is panelSlide * count / fadeSpeed, so panelSlide 30
                // and fadeSpeed 10 give 15 px at count 5; once the count reaches fadeSpeed the
                // bars switch to hold.
                self.prevMouseState++;
                fillRectClip(0, 0, 320, self.panelSlide * self.prevMouseState / self.fadeSpeed, 0);
                fillRectClip(0, 240 - self.panelSlide * (self.prevMouseState / self.fadeSpeed), 320, 240, 0);
                if (self.prevMouseState >= self.fadeSpeed) {
                    self.mouseHold++;
                }
                break;
            case 1:
                fillRectClip(0, 0, 320, self.panelSlide, 0);
                fillRectClip(0, 240 - self.panelSlide, 320, self.panelSlide, 0);
                break;
            case 2:
                // Slide-out counts down; when the count drops below 0 the phase returns to 0 and
                // hudVisible is set, which the dialog branch below uses to reposition the actors.
                self.prevMouseState--;
                fillRectClip(0, 0, 320, self.panelSlide * self.prevMouseState / self.fadeSpeed, 0);
                fillRectClip(0, 240 - self.panelSlide * (self.prevMouseState / self.fadeSpeed), 320, 240, 0);
                if (self.prevMouseState < 0) {
                    self.mouseHold = 0;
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
        Utils.drawGradient(screenGraphics, 16773558, 16764528, 3, 3, font.stringWidth(audioMgr.displayName) + (glyphRects[frameBase][widthIndex] << 1) - 2, font.stringWidth(audioMgr.displayName) + (glyphRects[frameBase][widthIndex] << 1) - 2, font.getHeight() + 2, true);
        drawFrame(2, 2, font.stringWidth(audioMgr.displayName) + (glyphRects[frameBase][widthIndex] << 1) + 1, font.getHeight() + 6);
        drawText(font.stringWidth(audioMgr.displayName) / 2 + glyphRects[frameBase][widthIndex] + 2, font.getHeight() / 2 + 6, audioMgr.displayName, 1);
        if (MapView.clipOffsetX > 0) {
            screenGraphics.translate(-MapView.clipOffsetX, 0);
        }
        showDialog(audioMgr.repaintPending);
        if (boxVisible) {
            processInput(pendingEvent);
        }
        updateTransition();
        // While the dialog controller is active, levelComplete is cleared and held bars start
        // sliding out.
        if (dialogController.isActive()) {
            levelComplete = false;
            Game self2 = this;
            if (mouseHold == 1) {
                self2.mouseHold = 2;
            }
            // These two script paths end the stage: map and sprite paths are cleared, assets are
            // unloaded, the next screen is 0 and playMidi is called with "---".
            if (currentScript != null && (currentScript.equals("/gut/_34.gut") || currentScript.equals("/gut/80.gut"))) {
                Game self3 = this;
                spritePath = null;
                self3.mapPath = null;
                self3.unloadAssets();
                nextState = 0;
                confirmPending = false;
                currentScript = "";
                playMidi("---");
            }
            // After the bars have slid out, each actor is placed at the mean of two spawn fields,
            // e.g. spawnMinX 32 and spawnMinY 64 give posX 48.
            if (hudVisible) {
                for (int i = 0; i < actorList.size(); i++) {
                    ((MapEvent) actorList.get(i)).posX = (((MapEvent) actorList.get(i)).spawnMinX + ((MapEvent) actorList.get(i)).spawnMinY) / 2;
                    ((MapEvent) actorList.get(i)).posY = (((MapEvent) actorList.get(i)).spawnMaxX + ((MapEvent) actorList.get(i)).spawnMaxY) / 2;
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
        if (audioMgr.isPathClear(hero, 6, hero.frameBase, 12, 5)) {
            moved = 1;
        } else if (audioMgr.isPathClear(hero, 2, hero.frameBase, 12, 5)) {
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
        // When both steps are blocked, audioMgr.chooseDirection is given the hero, 4 and dir, and
        // the hero still plays animation state 1.
        audioMgr.chooseDirection(hero, 4, dir);
        hero.setAnimState(1);
    }

    public final boolean isTileWalkable() {
        // Pixels become 16-pixel tiles, row first: posX 40 and posY 70 query isWalkable(4, 2).
        return audioMgr.isWalkable(hero.posY / 16, hero.posX / 16);
    }

    // Loads a stage in steps spread over several frames; each step jumps ahead and is then incremented.
    private void updateStage() {
        // The title screen is drawn on every call, whichever step runs.
        drawTitleScreen();
        // Trace: 0 matches no case and becomes 1; case 1 sets 24, which the increment makes 25;
        // then 25 leads to 50, 50 to 75, 75 to 100, and 100 leads back to 1. So the five steps run
        // on five consecutive calls, and the caller must leave this state after step 100 or
        // loading starts again.
        switch (dirFacing) {
            case 1:
                // busy2 stays set from the first step until the last step clears it.
                busy2 = true;
                updateCardDetail();
                currentDialog = null;
                dirFacing = 24;
                break;
            case 25:
                // Frees enemy text, the portrait and the GameWorld cache before new map data is
                // loaded.
                enemyDescriptions = null;
                portrait = null;
                GameWorld.clear();
                ObjectList messages = new ObjectList();
                // Builds one message per item whose aiDelay is 2. An item at level 24 that
                // canLevelUp raises event 6 only if charge 6 is off and boxScroll is even.
                for (int i = 0; i < itemList.size(); i++) {
                    if (((MapEvent) itemList.get(i)).aiDelay == 2) {
                        messages.add(((MapEvent) itemList.get(i)).getName() + "中毒了！");
                    }
                    if (((MapEvent) itemList.get(i)).level == 24 && ((MapEvent) itemList.get(i)).canLevelUp() && !isChargeActive(6) && boxScroll % 2 == 0) {
                        pendingEvent = 6;
                        busy = true;
                        boxVisible = true;
                    }
                }
                boxScroll++;
                // The popup list and its number image are opened only when at least one message
                // was built.
                if (messages.size() > 0) {
                    battleContext.barImage = Animation.loadImage("/ui_num");
                    bonusPending = true;
                    cellH = 3;
                    cellSelected = true;
                    animRunner.openPopupList(messages, 10, 0);
                }
                // Reward gold goes to addStock only when the battle was not an auto battle.
                if (!battleContext.autoBattle) {
                    addStock(-1, battleContext.rewardGold, 3);
                }
                dirFacing = 49;
                break;
            case 50:
                // isDemo is true only for map level 2.
                if (audioMgr.mapLevel == 2) {
                    isDemo = true;
                } else {
                    isDemo = false;
                }
                // These UI images are the ones unloadAssets sets to null.
                audioMgr.loadMap(currentLevelName);
                arrowSprite = new Animation(new GameWorld("/UI/arrow.j10"));
                cursorMask = Animation.loadImage("/UI/shadow_map");
                uiImage = Animation.loadImage("/UI/ui_2");
                iconImage2 = Animation.loadImage("/UI/s_menu");
                dirFacing = 74;
                break;
            case 75:
                // Units for which isMenuScreen returns true get unit sprite variant 2; others
                // rebuild their own sprite, which may stay null, so their animation is reset only
                // if one exists.
                audioMgr.sprites = new ObjectList();
                for (int i = 0; i < activeEntries.size(); i++) {
                    MapEvent entry;
                    if (isMenuScreen((entry = (MapEvent) activeEntries.get(i)).unitId)) {
                        entry.createUnitSprite(2);
                        audioMgr.refreshSprite(entry);
                        // If no entry shares hero's spawnMode, hero gets its own sprite below;
                        // hasLeader is then cleared so the next load starts fresh.
                        if (entry.spawnMode == hero.spawnMode) {
                            hasLeader = true;
                        }
                        entry.setAnimState(entry.animState);
                        entry.sprite.reset(entry.animFrame, 0, entry.animMode);
                    } else {
                        entry.refreshSprite();
                        audioMgr.initSprite(entry);
                        if (entry.sprite != null) {
                            entry.setAnimState(entry.animState);
                            entry.sprite.reset(entry.animFrame, 0, entry.animMode);
                        }
                    }
                }
                if (!hasLeader) {
                    hero.createUnitSprite(2);
                    audioMgr.refreshSprite(hero);
                }
                hasLeader = false;
                for (int i = 0; i < actorList.size(); i++) {
                    ((MapEvent) actorList.get(i)).refreshSprite();
                    audioMgr.initSprite((MapEvent) actorList.get(i));
                }
                dirFacing = 99;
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
                inputMgr.runEntries();
                dirFacing = 0;
                showPanel(0, 0, 1, false);
                if (currentScript == null) {
                    busy2 = false;
                    playMidi(pendingScript);
                    updateCardDetail();
                } else if (!currentScript.equals("/gut/_09.gut")) {
                    busy2 = false;
                    playMidi(pendingScript);
                    updateCardDetail();
                } else {
                    busy2 = false;
                    music = null;
                }
                battleResult = 1;
                break;
        }
        dirFacing++;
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
        audioMgr.dispose();
        for (int i = 0; i < activeEntries.size(); i++) {
            ((MapEvent) activeEntries.get(i)).sprite = null;
        }
        for (int i = 0; i < actorList.size(); i++) {
            ((MapEvent) actorList.get(i)).sprite = null;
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
        switch (dirFacing) {
            case 1:
                dirFacing = 24;
                break;
            case 25:
                unloadAssets();
                dirFacing = 49;
                break;
            case 50:
                initTitle();
                dirFacing = 99;
                break;
            case 100:
                dirFacing = 0;
                nextState = 2;
                break;
        }
        dirFacing++;
    }

    private static int getMapMode() {
        return audioMgr.mapLevel;
    }

    /**
     * Linear search on column 0; the first matching row decides, and it returns true only when
     * that row's statIndexA column equals 2. An id that is not found returns false.
     */
    private static boolean isLoaded(int id) {
        for (int i = 0; i < enemyStats.length; i++) {
            if (enemyStats[i][0] == id) {
                if (enemyStats[i][MapEvent.statIndexA] == 2) {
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
            Animation.drawRegion(screenGraphics, buttonImage, x, y, buttonRects[tileSize + 2]);
            // The centre is vertically centred against the left cap, e.g. cap height 20 and centre
            // height 12 give y + 4; the right cap starts after the cap width plus the centre
            // width.
            Animation.drawImage(screenGraphics, iconImage, x + buttonRects[tileSize + 2][widthIndex], y + (buttonRects[tileSize + 2][heightIndex] - iconImage.getHeight()) / 2, 0);
            Animation.drawRegion(screenGraphics, buttonImage, x + buttonRects[tileSize + 2][widthIndex] + iconImage.getWidth(), y, buttonRects[tileSize + 3]);
            return;
        }
        if (highlighted) {
            screenGraphics.setClip(0, 0, 320, 240);
            Animation.drawRegion(screenGraphics, buttonImage, x, y, buttonRects[tileSize + 2]);
            // Highlighted buttons use the highlighted caps and the centre glyph at index + 4
            // instead of index.
            Animation.drawRegion(screenGraphics, buttonImage, x + buttonRects[tileSize + 2][widthIndex], y + (buttonRects[tileSize + 2][heightIndex] - buttonRects[index + 4][heightIndex]) / 2, buttonRects[index + 4]);
            Animation.drawRegion(screenGraphics, buttonImage, x + buttonRects[tileSize + 2][widthIndex] + buttonRects[index + 4][widthIndex], y, buttonRects[tileSize + 3]);
            return;
        }
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawRegion(screenGraphics, buttonImage, x, y, buttonRects[tileSize]);
        Animation.drawRegion(screenGraphics, buttonImage, x + buttonRects[tileSize][widthIndex], y + (buttonRects[tileSize][heightIndex] - buttonRects[index][heightIndex]) / 2, buttonRects[index]);
        Animation.drawRegion(screenGraphics, buttonImage, x + buttonRects[tileSize][widthIndex] + buttonRects[index][widthIndex], y, buttonRects[tileSize + 1]);
    }

    // Options menu: draws the option rows with their on/off state and handles navigation.
    private void updateOptionsMenu() {
        // The map is drawn under the menu on every call, even while a sub-screen is open.
        audioMgr.render(screenGraphics);
        // While the blink or save sub-screen is open, only updateState runs; when it returns true,
        // both sub-screens close.
        if (!blinking && !canSave) {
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
                    drawFilledBox(screenGraphics, left, top, innerWidth, innerHeight - buttonRects[buttonFrame][heightIndex] + 10, 16774566, 16774566, 16774566);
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
                        // shows the confirmPending toggle, and rows 6 and 7 get no value box.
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
                                status = confirmPending ? "已打开" : "已关闭";
                            }
                            drawBorderBox(left + innerWidth - 4 - valueWidth, top + 4 + (row - menuTop) * (rowHeight + 1) + 2, valueWidth, rowHeight - 4, 16762219);
                            drawText(left + innerWidth - 4 - valueWidth / 2 - 1, top + 4 + (row - menuTop) * (rowHeight + 1) + rowHeight / 2, status, 2);
                        }
                    }
                    // Soft-key buttons sit at the bottom-left and bottom-right inside the panel.
                    drawMenuButton(screenGraphics, left, top + innerHeight - buttonRects[buttonFrame][heightIndex] + 2, MenuData.leftSoftKey, buttonDisabled[0]);
                    drawMenuButton(screenGraphics, left + innerWidth - buttonRects[buttonFrame][widthIndex], top + innerHeight - buttonRects[buttonFrame][heightIndex] + 2, MenuData.rightSoftKey, buttonEnabled[0]);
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
            if (isKeyReleased(1028)) {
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
            } else if (isKeyReleased(16640)) {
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
                        blinking = true;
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
                    confirmPending = !confirmPending;
                    updateCardDetail();
                } else if (menuIndex == 6) {
                    subMenuIndex = 0;
                    pauseGame();
                    blinking = false;
                    canSave = true;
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
            blinking = false;
            canSave = false;
        }
    }

    // Draws bold text centred on (x, y) with a thick outline.
    private static void drawOutlinedText(int x, int y, String text, int outlineColor, int textColor) {
        int left = x - font.stringWidth(text) / 2;
        int top = y - font.getHeight() / 2;
        screenGraphics.setColor(outlineColor);
        Utils.drawString(screenGraphics, text, left, top, 20);
        Utils.drawString(screenGraphics, text, left + 1, top, 20);
        Utils.drawString(screenGraphics, text, left + 2, top, 20);
        Utils.drawString(screenGraphics, text, left + 3, top, 20);
        Utils.drawString(screenGraphics, text, left, top + 1, 20);
        Utils.drawString(screenGraphics, text, left + 3, top + 1, 20);
        Utils.drawString(screenGraphics, text, left, top + 2, 20);
        Utils.drawString(screenGraphics, text, left + 1, top + 2, 20);
        Utils.drawString(screenGraphics, text, left + 2, top + 2, 20);
        Utils.drawString(screenGraphics, text, left + 3, top + 2, 20);
        screenGraphics.setColor(textColor);
        Utils.drawString(screenGraphics, text, left + 1, top + 1, 20);
        Utils.drawString(screenGraphics, text, left + 2, top + 1, 20);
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
                Utils.drawString(screenGraphics, text, left, top, 20);
                Utils.drawString(screenGraphics, text, left + 1, top, 20);
                Utils.drawString(screenGraphics, text, left + 2, top, 20);
                Utils.drawString(screenGraphics, text, left, top + 1, 20);
                Utils.drawString(screenGraphics, text, left, top + 2, 20);
                Utils.drawString(screenGraphics, text, left + 1, top + 2, 20);
                Utils.drawString(screenGraphics, text, left + 2, top + 2, 20);
                Utils.drawString(screenGraphics, text, left + 2, top + 1, 20);
                screenGraphics.setColor(textColor);
                Utils.drawString(screenGraphics, text, left + 1, top + 1, 20);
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
}
