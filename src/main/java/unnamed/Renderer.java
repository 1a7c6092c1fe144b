package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dream.Game;

/**
 * The battle engine: runs a battle between the party and the enemies over a backdrop, and the
 * scripted battle tutorial steps. Results are read from the static finished, won and escaped
 * flags. Also holds the shared battle drawing helpers (shadow, bars, fades).
 */
public final class Renderer {
    public static boolean finished;
    public static boolean won;
    public static boolean escaped;
    public static boolean isPaused;
    public static boolean bossFight;
    public static int cameraX;
    public static int cameraY;
    // Extra lift of the hp bar over tall units.
    public static int barOffset;
    public static int fadeColor;
    // Alpha of the fade colour, 0 (none) to 255 (solid).
    public static int fadeLevel;
    public static long battleTime;
    public static ObjectList effectList = new ObjectList();
    public static Image borderImage;

    private static Hashtable unitFlags = new Hashtable();
    private static int[] fadeRows;

    public Animation effect;
    public boolean option;
    public boolean bonusActive;
    public boolean paused;
    public boolean autoBattle;
    public boolean battleOver;
    public boolean enabled;
    public int battleState;
    public int rewardGold;
    public Image barImage;
    public Image iconImage;

    private Game game;

    public Renderer(Game game) {
        this.game = game;
    }

    public final void start(Image background, ObjectList party, ObjectList enemies) {
        // TODO battle engine (issue: battles)
    }

    /**
     * Starts the scripted battle at the given path (the tutorial battle).
     */
    public final void start(String path) {
        // TODO battle engine (issue: battles)
    }

    public final void paint(Graphics g) {
        // TODO battle engine (issue: battles)
    }

    public final void update() {
        // TODO battle engine (issue: battles)
    }

    public final void drawEffect(Graphics g, int id, int x, int y, int mode, int frame) {
        // TODO battle engine (issue: battles)
    }

    public final void startPhase(PlayerSprite sprite, int phase) {
        // TODO battle engine (issue: battles)
    }

    // Tutorial steps. Each set call is polled with its check until the check returns true.

    public final void setText(int totalLines, int lineIndex, int speakerId, int textColor, int textIndex, int extra) {
        // TODO battle engine (issue: battles)
    }

    public final boolean isOpen() {
        // TODO battle engine (issue: battles)
        return true;
    }

    public final void setOption(int totalLines, int activeLine, int extra) {
        // TODO battle engine (issue: battles)
    }

    public final boolean hasChoice() {
        // TODO battle engine (issue: battles)
        return true;
    }

    public final void setPortrait(int charIndex, int animIndex, int offset) {
        // TODO battle engine (issue: battles)
    }

    public final boolean isPortraitReady() {
        // TODO battle engine (issue: battles)
        return true;
    }

    public final void setSpeed(int speed) {
        // TODO battle engine (issue: battles)
    }

    public final void setBox(int startX, int startY, int size) {
        // TODO battle engine (issue: battles)
    }

    public final boolean isBoxDone() {
        // TODO battle engine (issue: battles)
        return true;
    }

    public final void setTimer(int id, int value, int mode) {
        // TODO battle engine (issue: battles)
    }

    public final boolean isTimerDone() {
        // TODO battle engine (issue: battles)
        return true;
    }

    public final void setBackground(int startX, int startY, int size) {
        // TODO battle engine (issue: battles)
    }

    public final boolean isBackgroundDone() {
        // TODO battle engine (issue: battles)
        return true;
    }

    public final void setOffset(int channelIndex, int effectType) {
        // TODO battle engine (issue: battles)
    }

    public final boolean isOffsetDone() {
        // TODO battle engine (issue: battles)
        return true;
    }

    /**
     * Flips the numbered flag.
     */
    public static void toggleUnitFlag(int flag) {
        Integer key = new Integer(flag);
        if (unitFlags.containsKey(key)) {
            unitFlags.remove(key);
        } else {
            unitFlags.put(key, key);
        }
    }

    /**
     * True when the numbered flag is set; no flag is set at first.
     */
    public static boolean isUnitDead(int flag) {
        return unitFlags.containsKey(new Integer(flag));
    }

    /**
     * A dark ellipse centred on a sprite's feet at x, y.
     */
    public static void drawShadow(Graphics g, int x, int y) {
        g.setColor(0x202020);
        g.fillArc(x - 12, y - 4, 24, 8, 0, 360);
    }

    /**
     * A w by h bar at x, y: a one-pixel c1 border around a c3 back, filled with c2 for fill out of
     * w. For example w 30, fill 15 colours half the inside.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int fill, int h, int c1, int c2, int c3) {
        g.setColor(c1);
        g.fillRect(x, y, w, h);
        g.setColor(c3);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        if (fill > w) {
            fill = w;
        }
        if (fill > 0 && w > 0) {
            g.setColor(c2);
            g.fillRect(x + 1, y + 1, fill * (w - 2) / w, h - 2);
        }
    }

    /**
     * Called by a sprite's paint while it is idle (state 0). It must not call the sprite's paint,
     * which would recurse.
     */
    public static void drawPlayer(Graphics g, PlayerSprite sprite) {
        // TODO battle engine (issue: battles): idle overlay, if the battle needs one.
    }

    /**
     * Draws image at x, y when it is not null, then covers the w by h rect at x, y with fadeColor
     * at alpha fadeLevel. The clip is left as it was.
     */
    public static void drawFade(Image image, Graphics g, int x, int y, int w, int h) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (fadeLevel <= 0 || w <= 0 || h <= 0) {
            return;
        }
        if (fadeLevel >= 255) {
            g.setColor(fadeColor);
            g.fillRect(x, y, w, h);
            return;
        }
        // Drawn in strips of up to 16 rows from one buffer, rebuilt when the colour, alpha or
        // width no longer match.
        int argb = (fadeLevel << 24) | (fadeColor & 0xFFFFFF);
        int rows = h < 16 ? h : 16;
        if (fadeRows == null || fadeRows.length < w * rows || fadeRows[0] != argb) {
            fadeRows = new int[w * rows];
            for (int i = 0; i < fadeRows.length; i++) {
                fadeRows[i] = argb;
            }
        }
        for (int top = 0; top < h; top += rows) {
            int n = h - top < rows ? h - top : rows;
            g.drawRGB(fadeRows, 0, w, x, y + top, w, n, true);
        }
    }
}
