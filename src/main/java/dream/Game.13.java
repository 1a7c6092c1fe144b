/*
 * A full-screen canvas that holds the game's shared input state, its drawing helpers, a splash
 * fade and a grid-sweep screen transition. The constructor sets the defaults, makes the canvas
 * current and then starts a thread on this object. Key events become bit masks in static fields,
 * which the isKey* helpers test. Every static drawing helper draws through the static
 * screenGraphics, so that field must be set before any of them runs. Per frame, updateSplash runs
 * after loadSplashImages, and updateTransition drives updateSweep and then acts on battleResult
 * once the sweep ends.
 */
package dream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import unnamed.Animation;
import unnamed.GameData;
import unnamed.ObjectList;
import unnamed.Renderer;
import unnamed.Utils;
import dream.ViewState;

public final class Game extends Canvas implements Runnable {
    /**
     * Bit set of held keys, tested by isKeyHeld and by keyReleased; clearKeys zeroes it.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    /**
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
        iconRects = new short[][]{{0, 0, 17, 17}, {18, 36, 17, 17}, {0, 36, 17, 17}, {0, 18, 17, 17}, {0, 54, 17, 17},
                {18, 54, 17, 17}, {18, 36, 17, 17}, {18, 18, 17, 17}, {0, 18, 17, 17}, {18, 0, 17, 17}, {0, 72, 17, 17},
                {18, 72, 9, 9}};
        ACTION_NONE = 0;
        ACTION_UP = 1;
        ACTION_DOWN = 2;
        ACTION_LEFT = 4;
        ACTION_RIGHT = 6;
        ACTION_FIRE = 7;
        ACTION_SELECT = 8;
        ACTION_BACK = 9;
        ACTION_PAUSE = 10;
        ACTION_MENU = 11;
        confirmPending = false;
        panelOpen = false;
        effectPool = new SmsSender();
        labelPositions = new int[]{6, 42, 28, 44, 60, 42, 81, 44, 6, 55, 28, 57, 60, 55, 81, 57, 6, 72, 28, 70};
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
        visibleRows = 5;
        cursorRow = 3;
        cursorCol = 3;
        // Three times the frameSizes entry at heightIndex, which is 3 here.
        listHeight = 3 * frameSizes[0][heightIndex];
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
        isDirty = true;
    }

    /**
     * Re-applies setCurrent once per requestResume call, but always asks for a repaint.
     */
    public final void refresh() {
        if (isDirty) {
            isDirty = false;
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
        audioLoaded = true;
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
        releasedKeys = 0;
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

    private static boolean isKeyReleased(int mask) {
        return (releasedKeys & mask) != 0;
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
            count = equipResult.getCount(id);
        } else {
            count = cardDb.getCount(id);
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
     * dirty flags; if busy is set, it clears levelComplete again and switches straight to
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
                        setPendingOps(false, animRunner.buttonRects, animRunner.cameraY);
                        break;
                    case 4:
                        setPendingOps(true, animRunner.buttonRects, animRunner.cameraY);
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
    public static boolean paused = false;
    public static boolean debugMode = false;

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
        Animation.drawImageAnchored(screenGraphics, faceImage2, (320 - faceImage2.getWidth()) / 2, (240 - faceImage2.getHeight()) / 2, 20);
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

    private boolean confirmPending;
    /**
     * keyPressed ignores input while this is positive.
     */
    private static int delayTimer;
    private boolean isDirty;
    public static Graphics screenGraphics;
    /**
     * Font.getFont(0, 0, 8) is the small plain system font, whose width and height drawLabel uses
     * for its clip.
     */
    public static Font font = Font.getFont(0, 0, 8);
    private static int stepSize = 1;
    public int selection;
    private Image background;
    public static Image buttonImage;
    private Image uiImage2;
    public static int widthIndex = 2;
    public static int heightIndex = 3;
    public static int lineHeight = 12;
    public static int rowHeight = 14;
    public static int itemHeight = 18;
    public static int blockHeight = 20;
    public static Image uiImage;
    private static int[] slotOrder = {0, 1, 2};
    private static Image faceImage2;
    public static Image faceImage;
    public static boolean soundOn;
    public static String[][] textTable;
    public static String[][] nameTable;
    private Player music;
    private static boolean audioLoaded;
    private SmsSender effectPool;
    public static GameData equipResult;
    public static GameData cardDb;
    private int rectX;
    private int rectY;
    private int rectWidth;
    private int rectHeight;
    private int originX;
    private int originY;
    private int areaWidth;
    private int areaHeight;
    private byte tickDelay;
    private short[][] iconRects;
    private boolean panelOpen;
    private boolean musicStarted;
    private int[] labelPositions;
    private boolean menuVisible;
    private int menuIndex;
    public int menuSelection;
    private int menuStep;
    private boolean menuLocked;
    public int battleResult;
    public Renderer battleContext;
    public static ViewState animRunner;
    private static boolean levelComplete;
    private static boolean busy;
    private ObjectList barList;
    private int slotCount;
    public int itemCount;
    private int maxValue;
    private int cellSize;
    private int scrollOffset;
    private int visibleRows;
    private int cursorRow;
    private int cursorCol;
    public int listHeight;
    private int dialogState;
    private String dialogTitle;
    public boolean listDirty;
    private boolean confirmShown;
    /**
     * Next screen state, set to 33 or 34 by updateTransition and passed to setScreenState when a
     * level completes while busy.
     */
    public static int nextState = 0;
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
    /**
     * Splash phase: 0 fade-in, 1 hold, 2 fade-out, then back to 0.
     */
    private int splashPhase;
    private int fadeStep;
    /**
     * Divisor for the overlay alpha, and it also sets where fade-in stops (fadeDuration-30).
     */
    private int fadeDuration;
    private int holdTicks;
    private int holdDuration;
    private boolean shakeOn;
}
