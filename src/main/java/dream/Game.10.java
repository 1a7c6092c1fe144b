/*
 * Draws the game's modal panels onto a shared 320x240 Graphics and steps the small state machines
 * behind them. drawPriceDialog and processInput each advance at most one step per call, so a
 * caller must call them once per frame: dialogState2 and boxMax hold the current step between
 * calls. switchTab arms the text box that processInput then loads, pages through, and closes; on a
 * confirm key it hands a composed text message to effectPool on a new thread. writeUnit serializes
 * one unit in a fixed field order that any reader must follow exactly. Most layout reads rows of
 * glyphRects and buttonRects through the widthIndex and heightIndex columns.
 */
package dream;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.Buffer;
import unnamed.GameData;
import unnamed.MapEvent;
import unnamed.ObjectList;
import unnamed.Renderer;
import unnamed.TextLine;
import unnamed.Utils;

public final class Game extends Canvas implements Runnable {

	public static boolean paused = false;

	public static boolean debugMode = false;

	public static int[] colorTable;

	public static int[] bufferPixels;

	private boolean running = true;

	public static Graphics screenGraphics;

	public static Font font = Font.getFont(0, 0, 8);

	/**
	 * Current 1-based page of textBox shown by processInput. It is reset to 1 on load and kept
	 * between 1 and textBox.getPageCount() by the paging keys.
	 */
	private static int clipMode = 1;

	private int selectedRow;

	/**
	 * Which of the three portrait tabs is highlighted in drawItemPanel; the unit it stands for is
	 * itemList entry listOffset + tabIndex.
	 */
	private int tabIndex;

	public int cameraY;

	/**
	 * Index into both buttonEnabled and buttonDisabled in drawPriceDialog, so it must stay inside
	 * both arrays; state 2 of that dialog decrements it.
	 */
	private int animStep;

	private Image[] cardIcons;

	private Image background;

	private Image frameImage;

	public Image iconSheet;

	public static Image buttonImage;

	public static Image iconImage;

	/**
	 * Column indices into each rect row: glyphRects[n][widthIndex] is read as a width and
	 * glyphRects[n][heightIndex] as a height.
	 */
	public static int widthIndex = 2;

	public static int heightIndex = 3;

	public static int tileSize = 8;

	public static int lineHeight = 14;

	public static int LINE_HEIGHT = 18;

	/** 图集箭头左 */
	private static int arrowLeftSlot = 29;

	/** 图集箭头右 */
	private static int arrowRightSlot = 30;

	/**
	 * Row of buttonRects for the image blitted at the bottom-left corner of the item panel.
	 */
	private static int iconFrame = 31;

	public static Image uiImage;

	public static int frameGap = 8;

	public static int boxInset = 14;

	public static int boxBorder2 = 15;

	private static int maxItems = 30;

	public static int colorLight = 41;

	public static int colorDark = 43;

	public static int panelHeight = 208;

	public static Image faceImage;

	public static boolean soundOn;

	public static boolean dirty2;

	public boolean dirty3;

	private static boolean[] buttonEnabled = new boolean[3];

	private static boolean[] buttonDisabled = new boolean[Game.buttonSlotCount];

	public static String[][] itemNames;

	public static String[][] labelTable;

	public ObjectList itemList;

	/**
	 * First itemList index shown in the three portrait tabs; tab s shows entry s + listOffset.
	 */
	private int listOffset;

	public static GameData equipResult;

	public static GameData cardDb;

	public static GameData messageWindow;

	public static TextLine textBox;

	private static boolean levelComplete;

	private static boolean busy;

	/**
	 * Screen state applied by switchTab; when it is 16, closing the text box leaves soundOn true,
	 * and it is set to 2 before initTitle on the decline paths.
	 */
	public static int nextState = 0;

	private boolean confirmPending;

	private boolean busy2;

	private boolean isLocked;

	private static boolean audioLoaded;

	private boolean dirty;

	/**
	 * Runnable that receives messageText and phoneNumber; processInput resets its finished flag
	 * and starts it on a fresh Thread for each confirmed purchase.
	 */
	private SmsSender effectPool;

	private int menuAnchorX;

	/**
	 * Arrow sprites shift one pixel when animTick % 4 >= 2, so they bob every two ticks.
	 */
	private int animTick;

	private boolean animating;

	private boolean canSave;

	public Renderer battleContext;

	/**
	 * Step of drawPriceDialog: 0 arms the dialog, 1 draws it, 2 closes it. This method never sets
	 * it to 2 itself.
	 */
	private int dialogState2;

	/**
	 * Quantity shown in the price dialog and passed as the middle argument of canDrawHpBar; it
	 * starts at 1 when the dialog is armed.
	 */
	private int dialogStep;

	/**
	 * charWidth and charHeight are the first and last arguments of canDrawHpBar when the dialog
	 * prices an item.
	 */
	private int charWidth;

	private int charHeight;

	private boolean boldFlag;

	/**
	 * scrollFirst is the varText row drawn first, cursorRow the number of rows shown, and
	 * scrollLast is recomputed from both on every drawItemPanel call.
	 */
	private int scrollFirst;

	private int scrollLast;

	private int cursorRow;

	/**
	 * When false, processInput returns true at once without drawing or reading keys.
	 */
	public boolean boxVisible;

	/**
	 * Step of the text box: 0 loads text, 1 waits one call, 2 draws and reads keys, 3 closes and
	 * resets to 0.
	 */
	private int boxMax;

	/**
	 * When set, the text box shows only the back label and confirm does nothing.
	 */
	private boolean boxDirty;

	public boolean vanilla;

	private int boxSel;

	private int listX;

	private int listY;

	private int listIndex2;

	/**
	 * Two-digit strings for 0 to 19, indexed by the key and by stageInfo[key][4] when the message
	 * text is built; an index above 19 throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] saveKeys = new String[]{ "00", "01", "02", "03", "04", "05", "06", "07", "08", "09",
			"10", "11", "12", "13", "14", "15", "16", "17", "18", "19" };

	public static int pendingEvent = 0;

	/**
	 * Per-key rows; column 2 equal to 10 selects part set 1 from Buffer.getParts, any other value
	 * selects set 2.
	 */
	private byte[][] chargeTable;

	/**
	 * Draws the buy or sell quantity dialog. The first call only arms it and sets the quantity to
	 * 1, each later call redraws it, and state 2 rearms it and steps animStep down.
	 */
	private void drawPriceDialog(int x, int y, int width, int height, int currentIndex, boolean sellMode,
                                 int showItem) {

		switch (this.dialogState2) {

			case 0:
				this.dialogState2++;

				this.dialogStep = 1;

				break;

			case 1:
				Game.drawPanel(x, y, width, height);

				// Buy mode only: if money on hand is less than the price of a single unit, the
				// panel shows "Not enough money!" and "Exchange for money?" in place of the name,
				// arrows and quantity.
				if (Game.onHold() < Game.canDrawHpBar(this.charWidth, 1, this.charHeight) && !sellMode) {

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
							x + width / 2 - Game.glyphRects[Game.maxItems][Game.widthIndex],
							y + (height - 2 * Game.glyphRects[0][Game.heightIndex] << 1) / 4, 0, 4, 2);

				}

				// Sell mode shows the total divided by ten under the "价格" (price) label, so a
				// total of 255 shows 25. Buy mode shows the full total under "售价".
				if (sellMode) {

					Game.drawLabel(16777215,
							new StringBuffer().append("价格")
									.append(Game.canDrawHpBar(this.charWidth, this.dialogStep, this.charHeight) / 10)
									.toString(),
							x + (width - Game.font
									.stringWidth(new StringBuffer().append("价格")
											.append(Game.canDrawHpBar(this.charWidth, this.dialogStep, this.charHeight) / 10)
											.toString())) / 2,
							y + (height - 2 * Game.glyphRects[0][Game.heightIndex]) * 3 / 4);

				} else {

					Game.drawLabel(16777215,
							new StringBuffer().append("售价")
									.append(Game.canDrawHpBar(this.charWidth, this.dialogStep, this.charHeight)).toString(),
							x + (width - Game.font
									.stringWidth(new StringBuffer().append("售价")
											.append(Game.canDrawHpBar(this.charWidth, this.dialogStep, this.charHeight))
											.toString())) / 2,
							y + (height - 2 * Game.glyphRects[0][Game.heightIndex]) * 3 / 4);

				}

				// The two bottom-corner tiles take their state from buttonDisabled and
				// buttonEnabled at animStep.
				Game.drawTile(Game.screenGraphics, x + Game.glyphRects[0][Game.widthIndex],
						y + height - Game.buttonRects[Game.LINE_HEIGHT][Game.heightIndex]
								- Game.glyphRects[0][Game.heightIndex],
						Settings.colorHighlight, Game.buttonDisabled[this.animStep]);

				Game.drawTile(Game.screenGraphics,
						x + width - Game.buttonRects[Game.LINE_HEIGHT][Game.widthIndex]
								- Game.glyphRects[0][Game.widthIndex],
						y + height - Game.buttonRects[Game.LINE_HEIGHT][Game.heightIndex]
								- Game.glyphRects[0][Game.heightIndex],
						Settings.colorAccent, Game.buttonEnabled[this.animStep]);

				break;

			case 2:
				this.dialogState2 = 0;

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
			if (this.itemList.size() > slot) {

				this.drawSlot(((MapEvent) this.itemList.get(slot + this.listOffset)).HP, 2, slotX[slot], y, false);

			}

		}

		int leftArrowX = slotX[0] - 7 - Game.buttonRects[Game.arrowLeftSlot][Game.widthIndex];

		int rightArrowX = slotX[2] + 7 + Game.faceImage.getWidth() / 6;

		// The arrows bob only when there is more than one unit to switch between.
		if (this.itemList.size() > 1 && this.animTick % 4 >= 2) {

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

		// With scrollFirst 2 and cursorRow 4, the last visible row is 5.
		this.scrollLast = this.scrollFirst + this.cursorRow - 1;

		((MapEvent) this.itemList.get(unitIndex)).varText.selected = this.selectedRow;

		Utils.drawGradient(Game.screenGraphics, 53226, 12058095, x + 6 + 2, y + 3 + 2,
				Game.glyphRects[Game.frameGap][Game.widthIndex] - 4, Game.glyphRects[Game.frameGap][Game.widthIndex] - 4,
				Game.glyphRects[Game.frameGap][Game.widthIndex] - 3, false);

		this.drawSlot(((MapEvent) this.itemList.get(unitIndex)).HP, 1,
				x + 6 + (Game.glyphRects[Game.frameGap][Game.widthIndex] - 40) / 2 + 1, y + 3 + 2, false);

		Game.drawFrame(x + 6, y + 3, Game.glyphRects[Game.frameGap][Game.widthIndex],
				Game.glyphRects[Game.frameGap][Game.widthIndex]);

		Game.screenGraphics.setClip(0, 0, 320, 240);

		Animation.drawImageRect(Game.screenGraphics, Game.uiImage, x + 6,
				y + 3 + Game.glyphRects[Game.frameGap + unitIndex][Game.widthIndex] + 3,
				Game.glyphRects[Game.frameGap + ((MapEvent) this.itemList.get(unitIndex)).equip1()]);

		Game.drawBorderBox(x + 6 + Game.glyphRects[Game.frameGap][Game.widthIndex] + 3, y + 3,
				width - 12 - Game.glyphRects[Game.frameGap][Game.widthIndex] - 3,
				Game.glyphRects[Game.frameGap][Game.widthIndex] + Game.glyphRects[Game.frameGap][Game.heightIndex] + 3,
				16762219);

		// The highlight bar steps by fontHeight - 3 plus this extra offset, and the text steps by
		// fontHeight + 1. With a 16-pixel font, row 1 is at 18 against 17 and row 2 at 35 against
		// 34; rows past 2 keep the offset of 9.
		int rowOffset = 0;

		// Stops at the visible row count or at the list end, whichever comes first.
		for (int row = 0; row < this.cursorRow && row < ((MapEvent) this.itemList.get(unitIndex)).varText.size(); row++) {

			if (row == 1) {

				rowOffset = 5;

			} else if (row == 2) {

				rowOffset = 9;

			}

			Game.screenGraphics.setColor(9597530);

			if (row == this.selectedRow) {

				Game.drawBorderBox(
						x + 6 + Game.glyphRects[Game.frameGap][Game.widthIndex] + 2 + 1,
						y + 3 + row * (Game.font.getHeight() - 3) + rowOffset,
						width - 12 - Game.glyphRects[Game.frameGap][Game.widthIndex] - 3 - 4 - 6,
						Game.font.getHeight() + 4 - 6,
						16739958);

				Game.screenGraphics.setColor(16777215);
			}

			// Each row is an int[]: element 0 is the id whose name messageWindow gives, element 1
			// is the level drawn below, and element 2 is the value shown in the bottom pair.
			Utils.drawText(Game.screenGraphics,
					Game.messageWindow.getName(((int[]) ((MapEvent) this.itemList.get(unitIndex)).varText
							.get(this.scrollFirst + row))[0]),
					x + 6 + Game.glyphRects[Game.frameGap][Game.widthIndex] + 3 + 5,
					y + 3 + 2 + row * (Game.font.getHeight() + 1), 20);

		}

		Game.drawScrollBar(((MapEvent) this.itemList.get(unitIndex)).varText, Game.screenGraphics,
				x + width - 6 - 6 - 2, y + 3 + 2, 6,
				Game.glyphRects[Game.frameGap][Game.widthIndex] + Game.glyphRects[Game.frameGap][Game.heightIndex] + 3 - 4,
				this.scrollFirst, this.scrollLast, this.cursorRow, 11224357, 16774566);

		Game.screenGraphics.setClip(0, 0, 320, 240);

		Animation.drawImageRect(Game.screenGraphics, Game.uiImage, x + 6,
				y + 3 + Game.glyphRects[Game.frameGap][Game.widthIndex] + Game.glyphRects[Game.frameGap][Game.heightIndex] + 6,
				Game.glyphRects[Game.colorLight]);

		Game.drawBorderBox(x + 6 + Game.glyphRects[Game.colorLight][Game.widthIndex] + 3,
				y + 3 + Game.glyphRects[Game.frameGap][Game.widthIndex] + Game.glyphRects[Game.frameGap][Game.heightIndex] + 6,
				23, Game.glyphRects[Game.colorLight][Game.heightIndex], 16762219);

		// The selected row's level and icon are drawn only when the tab's unit has at least one
		// row.
		if ((((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).varText != null)
				&& (((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).varText.size() > 0)) {

			Game.drawDigits(
					((int[]) ((MapEvent) this.itemList.get(unitIndex)).varText.get(this.scrollFirst + this.selectedRow))[1],
					Game.screenGraphics, x + 6 + Game.glyphRects[Game.colorLight][Game.widthIndex] + 3 + 18,
					y + 3 + Game.glyphRects[Game.frameGap][Game.widthIndex] + Game.glyphRects[Game.frameGap][Game.heightIndex]
							+ 6 + 2,
					1, 8);

			Game.screenGraphics.setClip(0, 0, 320, 240);

			// The icon row is colorDark + getAttack(id) - 1, so getAttack 1 selects colorDark
			// itself.
			Animation.drawImageRect(Game.screenGraphics, Game.uiImage,
					x + width - 6 - Game.glyphRects[Game.colorDark][Game.widthIndex] - 1,
					y + 3 + Game.glyphRects[Game.frameGap][Game.widthIndex] + Game.glyphRects[Game.frameGap][Game.heightIndex] + 6,
					Game.glyphRects[Game.colorDark
							+ Game.messageWindow.getAttack(((int[]) ((MapEvent) this.itemList.get(unitIndex)).varText
							.get(this.scrollFirst + this.selectedRow))[0]) - 1]);

		}

		Game.drawBorderBox(x + 6,
				y + 3 + Game.glyphRects[Game.frameGap][Game.widthIndex] + (Game.glyphRects[Game.frameGap][Game.heightIndex] << 1) + 9,
				width - 12,
				height - Game.glyphRects[Game.frameGap][Game.widthIndex] - 3 * Game.glyphRects[Game.frameGap][Game.heightIndex]
						- 12 - 6,
				16762219);

		// The description text is drawn only when textBox has pages and the unit has rows.
		if (Game.textBox.getPageCount() > 0 && ((MapEvent) this.itemList.get(unitIndex)).varText.size() > 0) {

			Game.drawClipped(Game.textBox, 1, x + 6,
					y + 3 + Game.glyphRects[Game.frameGap][Game.widthIndex]
							+ (Game.glyphRects[Game.frameGap][Game.heightIndex] << 1) + 9 + 2,
					1, 9597530);

		}

		Game.screenGraphics.setClip(0, 0, 320, 240);

		Animation.drawImageRect(Game.screenGraphics, Game.buttonImage, x + 6,
				y + height - 3 - Game.buttonRects[Game.iconFrame][Game.heightIndex], Game.buttonRects[Game.iconFrame]);

		Game.drawBorderBox(x + 6 + Game.glyphRects[Game.frameGap][Game.widthIndex] + 3,
				y + height - 3 - Game.glyphRects[Game.frameGap][Game.heightIndex],
				width - 12 - 3 - Game.glyphRects[Game.frameGap][Game.widthIndex],
				Game.glyphRects[Game.frameGap][Game.heightIndex], 16762219);

		if ((((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).varText != null)
				&& (((MapEvent) this.itemList.get(this.listOffset + this.tabIndex)).varText.size() > 0)) {

			// Id 28 always shows the pair 0 and 0.
			if (((int[]) ((MapEvent) this.itemList.get(unitIndex)).varText
					.get(this.scrollFirst + this.selectedRow))[0] == 28) {

				Game.drawPair(0, 0, Game.screenGraphics, x + width - 12,
						y + height - 3 - Game.glyphRects[Game.frameGap][Game.heightIndex] + 2, 1, 8);

			} else {

				// A negative value is clamped to 0 in the stored row itself, so writeUnit later
				// saves the clamped value.
				if (((int[]) ((MapEvent) this.itemList.get(unitIndex)).varText
						.get(this.scrollFirst + this.selectedRow))[2] < 0) {

					((int[]) ((MapEvent) this.itemList.get(unitIndex)).varText
							.get(this.scrollFirst + this.selectedRow))[2] = 0;

				}

				Game.drawPair(((int[]) ((MapEvent) this.itemList.get(unitIndex)).varText
								.get(this.scrollFirst + this.selectedRow))[2],
						Game.messageWindow.calcExperience(this.scrollFirst + this.selectedRow,
								((int[]) ((MapEvent) this.itemList.get(unitIndex)).varText
										.get(this.scrollFirst + this.selectedRow))[0],
								((int[]) ((MapEvent) this.itemList.get(unitIndex)).varText
										.get(this.scrollFirst + this.selectedRow))[1]),
						Game.screenGraphics, x + width - 12,
						y + height - 3 - Game.glyphRects[Game.frameGap][Game.heightIndex] + 2, 1, 8);

			}

		}

		// Bottom-right tile below the panel, tied to the first buttonEnabled flag.
		Game.drawTile(Game.screenGraphics, x + width - 6 - Game.buttonRects[Game.lineHeight][Game.widthIndex],
				y + height + 3, Settings.colorAccent, Game.buttonEnabled[0]);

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

		if (((pendingEvent == 8) || (pendingEvent == 9)) && Game.isWorldMapLocked(pendingEvent)) {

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
				Game.textBox.load("/script/word.txt", 8, Integer.toString(tab));

				Game.textBox.layout(Game.font, 1, 295, 215);

				Game.textBox.setWrap(false);

				this.listX = 0;

				// Counts the text lines that fit below the borders; for example 163 free pixels
				// with a 16-pixel font give 163 / 19 = 8.
				this.listY = (Game.panelHeight - (Game.glyphRects[0][Game.heightIndex] << 1)
						- Game.glyphRects[Game.boxBorder2][Game.heightIndex] - 5) / (Game.font.getHeight() + 3);

				this.listIndex2 = Game.textBox.getLineCount();

				Game.clipMode = 1;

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
				if (this.dirty && !this.boxDirty) {

					Game.screenGraphics.setColor(16777215);

					Game.screenGraphics.drawString("正在发送...", 5, 20, 36);

				} else {

					Game.drawClipped(Game.textBox, Game.clipMode, 5, 10, 1, 16777215);

				}

				Game.drawBorderBox(305, 40, 8, 156, 11224357);

				// The scroll thumb is 156 / pages tall and moves one thumb per page; with 3 pages
				// it is 52 tall and sits at 92 on page 2.
				if ((Game.textBox.getPageCount() > 1) && !this.dirty) {

					Game.drawBorderBox(305, 40 + 156 / Game.textBox.getPageCount() * (Game.clipMode - 1), 8,
							156 / Game.textBox.getPageCount(), 16774566);

				}

				Game.screenGraphics.setClip(0, 0, 320, 240);

				if (this.boxDirty) {

					Game.screenGraphics.setColor(255, 255, 255);

					Game.screenGraphics.drawString("返回", 318, 238, 40);

				} else if (!this.dirty && !this.boxDirty) {

					Game.screenGraphics.setColor(255, 255, 255);

					// The buy and give-up labels appear only on the last page, the same condition
					// the confirm and decline keys check.
					if (Game.clipMode >= Game.textBox.getPageCount()) {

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

			if (Game.isChargeActive(16640) && (Game.clipMode < Game.textBox.getPageCount())) {

				Game.clipMode++;

			} else if (Game.isChargeActive(1028) && (Game.clipMode > 1)) {

				Game.clipMode--;

			} else if ((Game.isChargeActive(131072)) && (Game.clipMode >= Game.textBox.getPageCount())
					&& !this.dirty) {

				// A message is sent only for an unlocked event and only when the back-only mode is
				// off.
				if ((!Game.isWorldMapLocked(pendingEvent)) && !this.boxDirty) {

					this.listX = 0;

					this.menuAnchorX = key;

					// parts[0] starts the message text and parts[1] is the number it is sent to.
					String[] parts = Buffer.getParts(this.chargeTable[key][2] == 10 ? 1 : 2);

					// 组装计费短信内容，并在后台线程发送
					String mes = new StringBuffer().append(parts[0]).append(" ").append("105").append(" ")
							.append("095").append(" ").append("Z600").append(" ").append(Buffer.getVersion()).append(" ")
							.append(Buffer.getRegion()).append(" ").append(Buffer.getCarrier()).append(" ")
							.append(Buffer.getChannel()).append(" ").append(Buffer.getCountry()).append(" ")
							.append(saveKeys[Game.stageInfo[key][4]]).append(" ")
							.append(saveKeys[key]).append(" ").append("Z600").toString();

					// finished is reset before start so the sender's state begins fresh for this
					// send.
					this.effectPool.messageText = mes;

					this.effectPool.phoneNumber = parts[1];

					this.effectPool.finished = false;

					new Thread(this.effectPool).start();

					// dirty blocks further confirms and declines and switches the display to the
					// sending notice.
					this.dirty = true;

				}

			} else if (Game.isChargeActive(262144) && (Game.clipMode >= Game.textBox.getPageCount())
					&& !this.dirty) {

				// Decline sets boxMax to 3 so the next call closes the box. Unlocked keys 8 and 9,
				// or key 12 with vanilla set, return to the title with nextState 2; an unlocked
				// key 10 calls consumeStock(21, 1, 2).
				this.dirty3 = true;

				this.boxMax = 3;

				this.boxDirty = false;

				if (((key != 8) && (key != 9)) || Game.isWorldMapLocked(key)) {

					if ((key != 12) || !this.vanilla) {

						if ((key == 10) && !Game.isWorldMapLocked(key)) {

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
	private static void writeUnit(MapEvent unit, DataOutputStream stream) throws IOException {

		// Thirteen stats come first, then three equipment ids, the row count, the joined and
		// locked flags, and three ints per row. With 2 rows this is 23 ints and 2 booleans, 94
		// bytes in all.
		stream.writeInt(unit.HP);

		stream.writeInt(unit.level);

		stream.writeInt(unit.experience);

		stream.writeInt(unit.maxHp);

		stream.writeInt(unit.attack);

		stream.writeInt(unit.defense);

		stream.writeInt(unit.agility);

		stream.writeInt(unit.intellect);

		stream.writeInt(unit.spirit);

		stream.writeInt(unit.luck);

		stream.writeInt(unit.critical);

		stream.writeInt(unit.evade);

		stream.writeInt(unit.skillPoints);

		for (int i = 0; i < 3; i++) {

			stream.writeInt(unit.equip[i]);

		}

		// The row count is written before the two flags, so a reader must take the flags before
		// reading the rows.
		stream.writeInt(unit.varText.size());

		stream.writeBoolean(unit.joined);

		stream.writeBoolean(unit.locked);

		for (int i = 0; i < unit.varText.size(); i++) {

			for (int k = 0; k < 3; k++) {

				stream.writeInt(((int[]) unit.varText.get(i))[k]);

			}

		}

	}

}
