/*
 * Game is the main LCDUI canvas and runnable, and this part of it draws the detail card for one
 * unit taken from itemList. Static fields hold screen-wide drawing state: the shared
 * screenGraphics, the font, the row indices into the rect tables and the gradient colours.
 * drawHeroCard draws three parts in order: the three-portrait tab strip, the stat panel for
 * itemList[itemIdx], and the three-row skill list. While animStep is above zero it also draws a
 * candidate popup list whose open and close steps are driven by menuState. screenGraphics,
 * itemList, cardDb and the images must be set before it is called, because every section uses them
 * directly.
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

/**
 * 游戏主画布, 负责场景渲染.
 */
public final class Game extends Canvas implements Runnable {

    public static boolean paused = false;

    public static boolean debugMode = false;
    public static int[] colorTable;
    public static int[] bufferPixels;
    private boolean running = true;
    public static Graphics screenGraphics;
    public static Font font = Font.getFont(0, 0, 8);
    public int selectedIndex;
    private int selectedRow;
    private int cursorY;
    private int tabIndex;
    private int animStep;
    private Image background;
    public Image iconSheet;
    public static Image buttonImage;

    // UI 常量
    public static int widthIndex = 2;
    /**
     * Column indices for every rect table used here: [row][widthIndex] reads a width and
     * [row][heightIndex] reads a height, together with widthIndex.
     */
    public static int heightIndex = 3;
    public static int tileSize = 8;
    public static int rowHeight = 12;
    /**
     * drawHeroCard uses this as a row index into buttonRects for the bottom counter, not as a
     * pixel height.
     */
    public static int lineHeight = 14;
    /**
     * Row in buttonRects for the attack label icon; its width also sets the width of all three
     * bottom stat columns.
     */
    private static int gaugeFrame = 25;
    /**
     * Row in buttonRects for the resistance label icon, and the box height of the defense column.
     */
    private static int buttonWidth = 24;
    /**
     * Row in buttonRects for the defense label icon.
     */
    private static int arrowFrame = 27;
    // 其他帧索引
    private static int coinSlot = 28;
    /**
     * Rows in buttonRects for the two bobbing arrows on each side of the portrait strip, together
     * with arrowRightSlot.
     */
    private static int arrowLeftSlot = 29;
    private static int arrowRightSlot = 30;
    /**
     * Row in buttonRects for the label beside the remaining-EXP box.
     */
    private static int iconFrame = 31;
    public static Image uiImage;
    /**
     * Row in glyphRects whose width is the side of the square portrait frame; frameGap plus a
     * unit's skill points picks the icon under the portrait.
     */
    public static int frameGap = 8;
    /**
     * Row in glyphRects for the HP label; the row after it holds the MP label.
     */
    public static int boxHeight2 = 13;
    /**
     * Row in glyphRects whose height is the bar height and whose width is one digit cell in the
     * bottom counter.
     */
    public static int barIndex = 19;
    /**
     * Row in glyphRects for the LV label; its height plus 4 is the vertical step between stat
     * rows.
     */
    public static int colorLight = 41;
    /**
     * Base row for the move-speed icon: speed s uses row colorDark + s - 1, so speed 1 uses this
     * row and speed 3 uses the row two further on.
     */
    public static int colorDark = 43;
    public static Image faceImage;

    // 按钮使能标志
    private static boolean[] buttonEnabled = new boolean[3];

    public static String[][] labelTable;
    /**
     * Animation whose sequence 4 loops under the bottom-right ellipse of the card.
     */
    private Animation backgroundSprite;
    /**
     * List of MapEvent units; three of them at a time fill the portrait strip, starting at
     * offsetA.
     */
    public ObjectList itemList;
    private int offsetA;
    /**
     * Card database that supplies names, durations, costs and stat diffs for the skill and
     * candidate ids.
     */
    public static GameData cardDb;
    /**
     * Candidates for the popup; each element is an int[] whose entry 0 is a card id.
     */
    public ObjectList currentList;
    private static boolean busy;

    // 颜色常量
    private static int colorOrange = 32356;
    /**
     * Gradient end colours: the HP bar uses colorOrange to colorBlue and the MP bar uses colorRed
     * to colorYellow.
     */
    private static int colorBlue = 10354438;
    private static int colorRed = 16731648;
    private static int colorYellow = 16774656;

    // UI元素帧矩形
    private short[][] frameRects;

    // 按钮编号
    private int ACTION_UP;
    /**
     * Used only as row indices into frameRects, for skill-slot icons and the popup overlay,
     * together with ACTION_UP.
     */
    private int ACTION_DOWN;
    private int ACTION_LEFT;
    private int ACTION_RIGHT;
    private int ACTION_FIRE;
    private int ACTION_BACK;
    private int ACTION_MENU;
    private boolean dirty;
    private boolean canSave;
    private boolean confirmPending;
    private static boolean isLocked;
    private boolean busy2;

    // 游戏状态
    private int animTick;
    /**
     * Tick counter that drives the arrow bob, the marker blink and the sprite frame.
     */
    private boolean animating;
    private boolean waiting;
    /**
     * Per-stat diffs of the highlighted candidate; the stat panel reads 0 as HP, 1 as MP, 2 as
     * attack, 3 as defense and 4 as resistance.
     */
    private int[] pendingCard;
    /**
     * Popup stage: 0 and 1 only advance, 2 draws the list, 3 closes it and resets animStep and
     * cursorY.
     */
    private int menuState;
    /**
     * Index in currentList of the first of the three visible popup rows.
     */
    public int scrollTop;

    /**
     * Draws the full card inside (x, y, w, h), plus a bottom bar just below h. The stat panel and
     * skill list describe itemList[itemIdx]; the strip shows units offsetA to offsetA+2, with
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
            // A portrait is drawn only when itemList has more than s entries; the unit shown is s
            // + offsetA, so offsetA scrolls the three-slot window.
            if (itemList.size() > s) {
                drawSlot(((MapEvent) itemList.get(s + offsetA)).unitId, 2, slotXs[s], y, false);
            }
        }

        // Each arrow sits 7px outside the outer slot, the left one offset by its own width.
        int arrowLeftX = slotXs[0] - 7 - buttonRects[arrowLeftSlot][widthIndex];
        int arrowRightX = slotXs[2] + 7 + faceImage.getWidth() / 6;

        // When there is more than one unit, the arrows step 1px outward while animTick % 4 is 2 or
        // 3, so they bob in a four-tick cycle.
        if (itemList.size() > 1 && animTick % 4 >= 2) {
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
        Utils.drawGradient(screenGraphics, 53226, 12058095, x + 5 + 1, y + 25 + 2, glyphRects[frameGap][widthIndex] - 3, glyphRects[frameGap][widthIndex] - 3, glyphRects[frameGap][widthIndex] - 3, false);
        // Centres the portrait in the frame as if it were 40px wide: (frameWidth - 40) / 2.
        drawSlot(((MapEvent) itemList.get(itemIdx)).unitId, 1, x + 5 + (glyphRects[frameGap][widthIndex] - 40) / 2 + 1, y + 25 + 2, false);
        drawFrame(x + 5 - 1, y + 25 - 1, glyphRects[frameGap][widthIndex] + 2, glyphRects[frameGap][widthIndex] + 1);

        // 技能图标
        Animation.drawImageRect(screenGraphics, uiImage, x + 5, y + 25 + glyphRects[frameGap + ((MapEvent) itemList.get(itemIdx)).getSkillPoints()][widthIndex] + 4 - 1, glyphRects[frameGap + ((MapEvent) itemList.get(itemIdx)).getSkillPoints()]);

        // 属性区 (LV / EXP / HP / MP)
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(13927538);

        // 移动力图标, 裁剪到右上角区域
        int barY = y + 25;
        int barRight = x + w - 5;
        // The move speed picks the icon row, and the clip is set to the base row's width so wider
        // frames are cut off at the right edge.
        int fillCols = ((MapEvent) itemList.get(itemIdx)).getMoveSpeed();
        screenGraphics.setClip(barRight - glyphRects[colorDark][widthIndex], barY, glyphRects[colorDark][widthIndex], glyphRects[colorDark][heightIndex]);
        Animation.drawImageRect(screenGraphics, uiImage, barRight - glyphRects[colorDark][widthIndex], barY, glyphRects[colorDark + fillCols - 1]);
        screenGraphics.setClip(0, 0, 320, 240);

        // LV 标签
        Animation.drawImageRect(screenGraphics, uiImage, x + 5 + glyphRects[frameGap][widthIndex] + 3, y + 25, glyphRects[colorLight]);
        drawBorderBox(x + 5 + glyphRects[frameGap][widthIndex] + glyphRects[colorLight][widthIndex] + 6, y + 25, glyphRects[colorLight][widthIndex], glyphRects[colorLight][heightIndex], 16762219);
        // LV value, with the same digit call used by the other single-value boxes.
        drawDigits(((MapEvent) itemList.get(itemIdx)).level, screenGraphics, x + w - 35, y + 25 + 2, 1, 8);

        // EXP 标签
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, buttonImage, x + 5 + glyphRects[frameGap][widthIndex] + 3, y + 25 + buttonRects[iconFrame][heightIndex] + 4, buttonRects[iconFrame]);
        drawBorderBox(x + 5 + glyphRects[frameGap][widthIndex] + buttonRects[iconFrame][widthIndex] + 6, y + 25 + glyphRects[colorLight][heightIndex] + 4, w - (5 + glyphRects[frameGap][widthIndex] + buttonRects[iconFrame][widthIndex] + 6) - 5, buttonRects[iconFrame][heightIndex], 16762219);
        // Shows the EXP still needed, not the total: getExpNeeded 120 with exp 45 prints 75.
        drawDigits(((MapEvent) itemList.get(itemIdx)).getExpNeeded() - ((MapEvent) itemList.get(itemIdx)).exp, screenGraphics, x + w - 10, y + 25 + glyphRects[colorLight][heightIndex] + 4 + 2, 1, 8);

        // HP 标签+条
        screenGraphics.setClip(0, 0, 320, 240);
        // + binds tighter than <<, so (labelHeight + 4) << 1 is two row steps. With a label height
        // of 14 the step is 18, and the rows fall at 0 (LV), 18 (EXP), 36 (HP), 54 (MP) and 72
        // (the stats row, << 2).
        Animation.drawImageRect(screenGraphics, uiImage, x + 5 + glyphRects[frameGap][widthIndex] + 3, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 1), glyphRects[boxHeight2]);
        drawBorderBox(x + 5 + glyphRects[frameGap][widthIndex] + glyphRects[boxHeight2][widthIndex] + 6, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 1), w - (5 + glyphRects[frameGap][widthIndex] + glyphRects[boxHeight2][widthIndex] + 6) - 5, glyphRects[boxHeight2][heightIndex], 16762219);
        // The 60px bar background is bottom-aligned in the label box, offset by the label height
        // minus the bar height.
        fillBarBackground(x + w - 70, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 1) + (glyphRects[boxHeight2][heightIndex] - glyphRects[barIndex][heightIndex]), 60, glyphRects[barIndex][heightIndex], 9783631);
        // Bar fill is hp*60/maxHp with integer truncation, so hp 30 of 120 fills 15px; maxHp must
        // be nonzero.
        Utils.drawGradient(screenGraphics, colorOrange, colorBlue, x + w - 70 - 2, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 1) + (glyphRects[boxHeight2][heightIndex] - glyphRects[barIndex][heightIndex]) - 3, 60, ((MapEvent) itemList.get(itemIdx)).hp * 60 / ((MapEvent) itemList.get(itemIdx)).maxHp, glyphRects[barIndex][heightIndex], true);
        // drawPair returns the x where the pair ends, and the pending HP diff is drawn there.
        int hpEnd = drawPair(((MapEvent) itemList.get(itemIdx)).hp, ((MapEvent) itemList.get(itemIdx)).maxHp, screenGraphics, x + w - 75, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 1), 1, 4);
        // Diffs appear only while the popup is open and a candidate has set pendingCard.
        if (animStep > 0 && pendingCard != null) {
            drawSignedNumber(pendingCard[0], hpEnd, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 1), 4);
        }

        // MP 标签+条
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, uiImage, x + 5 + glyphRects[frameGap][widthIndex] + 3, y + 25 + (glyphRects[colorLight][heightIndex] + 4) * 3, glyphRects[boxHeight2 + 1]);
        drawBorderBox(x + 5 + glyphRects[frameGap][widthIndex] + glyphRects[boxHeight2 + 1][widthIndex] + 6, y + 25 + (glyphRects[colorLight][heightIndex] + 4) * 3, w - (5 + glyphRects[frameGap][widthIndex] + glyphRects[boxHeight2 + 1][widthIndex] + 6) - 5, glyphRects[boxHeight2 + 1][heightIndex], 16762219);
        fillBarBackground(x + w - 70, y + 25 + (glyphRects[colorLight][heightIndex] + 4) * 3 + (glyphRects[boxHeight2][heightIndex] - glyphRects[barIndex][heightIndex]), 60, glyphRects[barIndex][heightIndex], 9783631);
        Utils.drawGradient(screenGraphics, colorRed, colorYellow, x + w - 70 - 2, y + 25 + (glyphRects[colorLight][heightIndex] + 4) * 3 + (glyphRects[boxHeight2][heightIndex] - glyphRects[barIndex][heightIndex]) - 3, 60, ((MapEvent) itemList.get(itemIdx)).mp * 60 / ((MapEvent) itemList.get(itemIdx)).maxMp, glyphRects[barIndex][heightIndex], true);
        int mpEnd = drawPair(((MapEvent) itemList.get(itemIdx)).mp, ((MapEvent) itemList.get(itemIdx)).maxMp, screenGraphics, x + w - 75, y + 25 + (glyphRects[colorLight][heightIndex] + 4) * 3, 1, 4);
        if (animStep > 0 && pendingCard != null) {
            drawSignedNumber(pendingCard[1], mpEnd, y + 25 + (glyphRects[colorLight][heightIndex] + 4) * 3, 4);
        }

        // 攻击 标签+值
        screenGraphics.setClip(0, 0, 320, 240);
        // The stats row splits into attack, resistance and defense columns, each (w - 22 -
        // 2*gaugeWidth - frameWidth) / 2 wide. With w=240, gauge 20 and frame 48 that is 65.
        Animation.drawImageRect(screenGraphics, buttonImage, x + 5 - 1, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2), buttonRects[gaugeFrame]);
        drawBorderBox(x + 5 + buttonRects[gaugeFrame][widthIndex] + 3 - 1, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[gaugeFrame][widthIndex] - glyphRects[frameGap][widthIndex]) / 2, buttonRects[gaugeFrame][heightIndex], 16762219);
        drawDigits(((MapEvent) itemList.get(itemIdx)).attack, screenGraphics, x + 5 + buttonRects[gaugeFrame][widthIndex] + 3 + (w - 10 - 12 - 2 * buttonRects[gaugeFrame][widthIndex] - glyphRects[frameGap][widthIndex]) / 2 - 3 - 1, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2) + 2, 1, 8);
        if (animStep > 0 && pendingCard != null) {
            // Each column's diff is drawn 7px above its value, 1px to the right.
            drawSignedNumber(pendingCard[2], x + 5 + buttonRects[gaugeFrame][widthIndex] + 3 + (w - 10 - 12 - 2 * buttonRects[gaugeFrame][widthIndex] - glyphRects[frameGap][widthIndex]) / 2 - 3 - 1 + 1, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2) + 2 - 7, 8);
        }

        // 耐 标签+值
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, buttonImage, x + 5 + glyphRects[frameGap][widthIndex] + 3, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2), buttonRects[buttonWidth]);
        drawBorderBox(x + 5 + glyphRects[frameGap][widthIndex] + buttonRects[gaugeFrame][widthIndex] + 6, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[gaugeFrame][widthIndex] - glyphRects[frameGap][widthIndex]) / 2, buttonRects[gaugeFrame][heightIndex], 16762219);
        drawDigits(((MapEvent) itemList.get(itemIdx)).resistance, screenGraphics, x + w - 5 - 6 - buttonRects[gaugeFrame][widthIndex] - (w - 10 - 12 - 2 * buttonRects[gaugeFrame][widthIndex] - glyphRects[frameGap][widthIndex]) / 2 - 3, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2) + 2, 1, 8);
        if (animStep > 0 && pendingCard != null) {
            drawSignedNumber(pendingCard[4], x + w - 5 - 6 - buttonRects[gaugeFrame][widthIndex] - (w - 10 - 12 - 2 * buttonRects[gaugeFrame][widthIndex] - glyphRects[frameGap][widthIndex]) / 2 - 3 + 1, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2) + 2 - 7, 8);
        }

        // 狂化 标签+值
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, buttonImage, x + w - 5 - 3 - (w - 10 - 12 - glyphRects[frameGap][widthIndex]) / 2, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2), buttonRects[arrowFrame]);
        drawBorderBox(x + w - 5 - (w - 10 - 12 - 2 * buttonRects[gaugeFrame][widthIndex] - glyphRects[frameGap][widthIndex]) / 2, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[gaugeFrame][widthIndex] - glyphRects[frameGap][widthIndex]) / 2, buttonRects[buttonWidth][heightIndex], 16762219);
        drawDigits(((MapEvent) itemList.get(itemIdx)).defense, screenGraphics, x + w - 5 - 2, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2) + 2, 1, 8);
        if (animStep > 0 && pendingCard != null) {
            drawSignedNumber(pendingCard[3], x + w - 5 - 2 + 1, y + 25 + (glyphRects[colorLight][heightIndex] + 4 << 2) + 2 - 7, 8);
        }

        // 技能列表框
        int listY = y + 25 + 20 + 5 * glyphRects[colorLight][heightIndex];
        // The skill list starts below five LV-height rows plus 20px; each square slot is the
        // frameRects width plus 4, with slots stacked 1px apart.
        int slotSize = frameRects[ACTION_UP][widthIndex] + 4;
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
        int skillId1 = ((MapEvent) itemList.get(itemIdx)).getSkillTarget(0);
        screenGraphics.setClip(0, 0, 320, 240);

        // 按单位类型绘制图标
        switch (((MapEvent) itemList.get(itemIdx)).unitId) {
            // The first skill slot's icon depends on the unit id; any other id leaves that slot
            // without an icon. The second and third slots use fixed icons.
            case 1001: Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2, frameRects[ACTION_RIGHT]); break;
            case 1002: Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2, frameRects[ACTION_FIRE]); break;
            case 1003: Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2, frameRects[ACTION_BACK]); break;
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
            case 1: drawLabel(2536048, cardDb.getName(skillId1), x + 5 + 25, listY + 2 + (frameRects[ACTION_UP][heightIndex] - font.getHeight()) / 2); break;
            case 2: drawLabel(10289325, cardDb.getName(skillId1), x + 5 + 25, listY + 2 + (frameRects[ACTION_UP][heightIndex] - font.getHeight()) / 2); break;
            default: Utils.drawText(screenGraphics, cardDb.getName(skillId1), x + 5 + 25, listY + 2 + (frameRects[ACTION_UP][heightIndex] - font.getHeight()) / 2, 20); break;
        }

        // 技能2 图标+名称
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2 + slotSize + 1, frameRects[ACTION_DOWN]);
        int skillId2 = ((MapEvent) itemList.get(itemIdx)).getSkillTarget(1);
        screenGraphics.setColor(9597530);
        if (selectedRow == 1) screenGraphics.setColor(16777215);
        switch (cardDb.getDuration(skillId2)) {
            case 1: drawLabel(2536048, cardDb.getName(skillId2), x + 5 + 25, listY + slotSize + 2 + 1 + (frameRects[ACTION_DOWN][heightIndex] - font.getHeight()) / 2); break;
            case 2: drawLabel(10289325, cardDb.getName(skillId2), x + 5 + 25, listY + slotSize + 2 + 1 + (frameRects[ACTION_DOWN][heightIndex] - font.getHeight()) / 2); break;
            default: Utils.drawText(screenGraphics, cardDb.getName(skillId2), x + 5 + 25, listY + slotSize + 2 + 1 + (frameRects[ACTION_DOWN][heightIndex] - font.getHeight()) / 2, 20); break;
        }

        // 技能3 图标+名称
        screenGraphics.setClip(0, 0, 320, 240);
        Animation.drawImageRect(screenGraphics, iconSheet, x + 5 + 2, listY + 2 + (slotSize + 1 << 1), frameRects[ACTION_LEFT]);
        int skillId3 = ((MapEvent) itemList.get(itemIdx)).getSkillTarget(2);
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
        if (((MapEvent) itemList.get(itemIdx)).aiDelay == 2) {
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
        // glyphRects[barIndex] wide.
        Animation.drawImageRect(screenGraphics, buttonImage, x + 5, y + h + 4, buttonRects[coinSlot]);
        drawBorderBox(x + 5 + buttonRects[coinSlot][widthIndex] + 3, y + h + 4, glyphRects[barIndex][widthIndex] * 7, buttonRects[coinSlot][heightIndex], 11224357);
        drawDigits(findTerminatorId(), screenGraphics, x + 5 + buttonRects[coinSlot][widthIndex] + 3 + glyphRects[barIndex][widthIndex] * 7 - 3, y + h + 4 + 1, 1, 8);
        drawCount(screenGraphics, x + w - 5 - buttonRects[lineHeight][widthIndex], y + h + 4, Settings.colorAccent, buttonEnabled[0]);

        // 技能浮窗
        if (animStep == 0 && isTimeout()) {
            drawItemPopup(((MapEvent) itemList.get(itemIdx)).getSkillTarget(selectedRow), x + 5 + 2 + frameRects[0][widthIndex] / 2, listY + (slotSize + 1) * selectedRow + frameRects[0][heightIndex], 115, true);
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
                                if (((MapEvent) itemList.get(itemIdx)).buffTargets[selectedRow] < 0) {
                                    pendingCard = cardDb.diffRecords(((int[]) currentList.get(item + scrollTop))[0], -1);
                                } else {
                                    pendingCard = cardDb.diffRecords(((int[]) currentList.get(item + scrollTop))[0], ((MapEvent) itemList.get(itemIdx)).buffTargets[selectedRow]);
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
                            // tabIndex + offsetA rather than itemIdx, get the ACTION_MENU overlay
                            // icon.
                            if (cardDb.getCost(((int[]) currentList.get(item + scrollTop))[0]) > ((MapEvent) itemList.get(tabIndex + offsetA)).level) {
                                screenGraphics.setClip(0, 0, 320, 240);
                                Animation.drawImageRect(screenGraphics, iconSheet, popupX + 10, popupY + (item + 1) * totalH / 5, frameRects[ACTION_MENU]);
                            }
                        } else {
                            // Rows beyond the end of the list show a centred placeholder.
                            drawLabel(fgColor, "无", popupX + 10 + (popupW - 10 - 20 - font.stringWidth("无")) / 2, popupY + (item + 1) * totalH / 5 + (totalH / 5 - font.getHeight()) / 2 + 1);
                        }
                    }
                    int lastIdx = scrollTop + 3 - 1;
                    // slotA holds the absolute list index of the highlighted row; the hover popup
                    // just below reads it.
                    currentList.slotA = scrollTop + cursorY;
                    drawScrollBar(currentList, screenGraphics, popupX + 10 + 110, popupY + totalH / 5, 6, totalH * 3 / 5, scrollTop, lastIdx, 3, 11224357, 16774566);
                    // The candidate hover popup needs animStep exactly 1, an elapsed timeout and a
                    // non-empty list.
                    if (animStep == 1 && isTimeout() && currentList.size() > 0) {
                        drawItemPopup(((int[]) currentList.get(currentList.slotA))[0], 130, popupY + (cursorY + 1) * totalH / 5, 115, true);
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
}
