/*
 * Draws interface pieces on a 320 by 240 canvas through the shared static screenGraphics: bordered
 * frames, digit strings built from glyph rectangles in uiImage, signed numbers from uiImage2, face
 * icons and buttons. Most drawing helpers reset the clip to the full screen before drawing, so
 * callers need not restore it. Item lists are built from allItems, whose entries are int arrays
 * with the item id in element 0, and are filtered through cardDb. Shop result lists are read once
 * from a resource into gridLists. tweenRect keeps its step counter in the static gridX, so only
 * one tween can run at a time.
 */
package dream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Animation;
import unnamed.ObjectList;
import unnamed.Utils;
import unnamed.MapView;
import unnamed.GameData;
import unnamed.UnitData;

public final class Game extends Canvas implements Runnable {
	public static boolean paused = false;
	public static int[] colorTable;
	public static int[] bufferPixels;
	public static Graphics screenGraphics;
	private Image[] cardIcons;
	public Image iconSheet;
	public static Image buttonImage;
	private Image uiImage2;
	private Image borderImage;
	public static int widthIndex = 2;
	public static int heightIndex = 3;
	public static int rowHeight = 12;
	public static int lineHeight = 14;
	public static int colorIndexB;
	public static Image uiImage;
	public static int frameBase = 4;
	public static int barIndex;
	/**
	 * Despite its name, drawDigits uses this as the first glyph index for digits of kind 0.
	 */
	private static int maxItems = 30;
	private static Image faceImage2;
	public static Image faceImage;
	/**
	 * Indexed by slot number in drawSlot, where a false entry can select the empty tile.
	 */
	public boolean[] flagsArray = new boolean[optionCount];
	public static GameData cardDb;
	public static ObjectList defaultList;
	public static ObjectList allItems;
	public ObjectList currentList;
	public static MapView audioMgr;
	/**
	 * Indexed as [row][col] with three columns per row, filled once by loadShopResults.
	 */
	private static ObjectList[][] gridLists;
	public static int gridIndex;
	/**
	 * Step counter shared by every tweenRect call, reset to 0 when a tween completes.
	 */
	private static int gridX;
	private static int gridY;
	private static int gridW;
	private static int gridH;
	private static int gridCols2;
	private int panelSlide;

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

	private int drawDigits(int value, Graphics graphics, int x, int y, int kind, int align) {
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
		// Glyph index is base plus digit. Kind 0 starts at maxItems (30), kind 1 at barIndex (19),
		// and any other kind at 0.
		switch (kind) {
		case 0:
			base = maxItems;
			break;
		case 1:
			base = barIndex;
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
	 * Draws left, a separator glyph at barIndex+10, then right, all with kind-1 digits. With align
	 * 8, x is the right edge and the pieces are laid out from right to left. Any other align draws
	 * nothing and returns 0.
	 */
	private int drawPair(int left, int right, Graphics graphics, int x, int y, int spare, int align) {
		int barBase = barIndex;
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
			Utils.fillTransRect(screenGraphics, 0, 0, 320, 240, audioMgr.leafColor, audioMgr.leafAlpha);
	}

	private static void drawButton(Graphics graphics, int x, int y, int index, boolean pressed) {
		screenGraphics.setClip(0, 0, 320, 240);
		// the shadow is drawn offset by one pixel; the face only when not pressed
		if (index == Settings.colorLight || index == Settings.colorDark) {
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
		try {
			// row count, then for each row three lists of item ids, each prefixed by its length
			DataInputStream stream;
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
			this.currentList = filterItems(0, (UnitData) null);
			break;
		case 2:
			int two = 2;
			int one = 1;
			ObjectList result = new ObjectList();
			for (int i = 0; i < allItems.size(); i++)
				if ((cardDb.getCategory(((int[]) allItems.get(i))[0]) == one
						|| cardDb.getCategory(((int[]) allItems.get(i))[0]) == two))
					result.add((int[]) allItems.get(i));
			this.currentList = result;
		}
	}

	private boolean tweenRect(int spare, int steps, int fromY, int fromW, int fromH, int fromCols, int toY, int toW, int toH,
			int toCols) {
		// Linear interpolation, with the multiply done before the integer divide: from 0 to 100 in
		// 4 steps yields 0, 25, 50 and 75 on successive calls. The fourth call resets gridX and
		// returns true, so the target value itself is never drawn here. steps must not be zero.
		gridY = fromY + (toY - fromY) * gridX / steps;
		gridW = fromW + (toW - fromW) * gridX / steps;
		gridH = fromH + (toH - fromH) * gridX / steps;
		gridCols2 = fromCols + (toCols - fromCols) * gridX / steps;
		drawPanel(gridY, gridW, gridH, gridCols2);
		if (++gridX >= steps) {
			gridX = 0;
			return true;
		}
		return false;
	}

	static {
		colorIndexB = 16;
		// Sets the first glyph of kind-1 digits; the pair separator sits at barIndex+10.
		barIndex = 19;
	}
}
