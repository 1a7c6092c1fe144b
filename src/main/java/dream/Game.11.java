/*
 * Holds the game's main canvas and the shared static state that the rest of the game reads and
 * writes. It restores progress from the "dream2" record store, rebuilding party units, item and
 * material stock, and map trigger regions in a fixed byte order that matches the write helpers.
 * Units live in allItems2, with party and team subsets kept in itemList and itemList2. Equipping,
 * unequipping and recruiting move item counts between the stock lists and unit slots through
 * cardDb. It also lays out and drives a two-choice prompt box and keeps a three-deep history of
 * screen states.
 */
package dream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Animation;
import unnamed.ColorImageLoader;
import unnamed.DialogController;
import unnamed.DreamScriptAct;
import unnamed.GameData;
import unnamed.MapEvent;
import unnamed.MapRegion;
import unnamed.MapView;
import unnamed.ObjectList;
import unnamed.TextLine;

/**
 * ゲームのメインキャンバス。
 */
public final class Game extends Canvas implements Runnable {
	public static boolean paused = false;
	public static boolean isDemo = false;
	public static boolean debugMode = false;
	public static int[] colorTable;
	private boolean running = true;
	public static Graphics screenGraphics;
	public static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
	public int selectedIndex;
	public int cameraY;
	private Image[] cardIcons;
	private Image background;
	public static Image buttonImage;
	private Image csImage;
	public static int widthIndex = 2;
	public static int heightIndex = 3;
	public static int tileSize = 8;
	public static int rowHeight = 12;
	public static Image uiImage;
	public static int frameBase = 4;
	public static int boxBorder2 = 15;
	public static int panelWidth = 176;
	public static int panelHeight = 208;
	public static Animation arrowSprite;
	public static Image cursorMask;
	private static ColorImageLoader buttonRenderer;
	public static boolean soundOn;
	public static boolean dirty2;
	/**
	 * Sized by Game.buttonCount; updateDialog reads only entry 0, to pick how the bottom button
	 * tile is drawn.
	 */
	private static boolean[] buttonDisabled = new boolean[Game.buttonCount];
	public static int[][][] mapLayers;
	public static String[][] labelTable;
	private ObjectList allItems2;
	public ObjectList activeEntries;
	public ObjectList itemList;
	private ObjectList itemList2;
	private int maxActive = 3;
	/**
	 * Saved and loaded as one boolean per entry, so its length fixes how many booleans canSelect
	 * reads.
	 */
	public boolean[] flagsArray = new boolean[optionCount];
	public static GameData cardDb;
	public static ObjectList defaultList;
	public static ObjectList allItems;
	public MapEvent hero;
	public static String recordKey = "6";
	public static boolean debugMode2 = true;
	/**
	 * Picks the canSelect branch: true scans records by position and reads only slot headers;
	 * false loads one full save through recordIds.
	 */
	private static boolean indexedSaves;
	private static long[] playTimes = new long[3];
	/**
	 * Per-slot arrays are indexed by the slot id byte stored inside each record, not by the
	 * record's position in the store.
	 */
	private static int[][] saveData = new int[Game.saveSlotCount][5];
	private static boolean[] saveExists = new boolean[Game.saveSlotCount];
	/**
	 * Filled only by the indexed scan, so an indexed pass must run before a full load can find its
	 * record.
	 */
	private static int[] recordIds = new int[Game.saveSlotCount];
	public String mapPath = "/map/0003.j11";
	public String spritePath = "/spa/0003.spa";
	private int lastMenu = -1;
	private int lastMouseY = -1;
	private boolean isHovering = false;
	public static MapView audioMgr;
	public static TextLine textBox;
	private static TextLine choiceBox;
	public static TextLine currentDialog;
	public static String dialogPath = "/gut/01.dlg";
	private static boolean busy;
	public static DreamScriptAct gameState;
	public static DialogController dialogController;
	/**
	 * With prevState and prevPrevState this forms a three-deep screen history: setScreenState
	 * pushes and resetGame pops.
	 */
	public static int nextState = 0;
	private static int prevState;
	private static int prevPrevState;
	private boolean confirmPending;
	private boolean busy2;
	private boolean isLocked;
	private static boolean audioLoaded;
	private boolean dirty;
	private boolean animating;
	public boolean hudVisible;
	private boolean canSave;
	private int panelSlide;
	private String[] boxLines;
	private boolean boxWrap;
	private static String currentScript;

	// セーブデータを読み込む。indexedSaves のときはスロット情報だけを読む
	private boolean canSelect(int slot) {
		try {
            byte[] data = null;
            try { 
                RecordStore rs;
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
				audioMgr.loadMapData(spritePath);
				if(audioMgr.mapLevel == 2) 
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
				isHovering = input.readBoolean();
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
	 * registers it in allItems2 and, depending on the booleans, in itemList and itemList2.
	 */
	private MapEvent readUnit(DataInputStream stream) throws IOException {
		int[] rawStats = new int[17];
		
		int i;
		for(i = 0; i < 17; i++) 
			rawStats[i] = stream.readInt();
		
		boolean addToActive = stream.readBoolean();
		boolean addToSecondary = stream.readBoolean();
		
		// The last raw stat (index 16) is the skill count, and each skill takes three ints, so 4
		// skills means 12 ints follow.
		int[] skills = new int[rawStats[rawStats.length - 1] * 3];
		for(i = 0; i < skills.length; i++) 
			skills[i] = stream.readInt();
		
		MapEvent entry;
		(entry = new MapEvent()).initMapUnit(rawStats[0], rawStats[1], rawStats[2], 0);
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
		
		entry.inParty = addToActive;
		entry.inTeam = addToSecondary;
		
		// With integer division, 12 ints give (12+1)/3 = 4 triples, the same as 12/3 whenever the
		// length is a multiple of 3.
		for(i = 0; i < (skills.length + 1) / 3; i++) {
			int[] skill;
			(skill = new int[3])[0] = skills[i * 3 + 0];
			skill[1] = skills[i * 3 + 1];
			skill[2] = skills[i * 3 + 2];
			entry.skillList.add(skill);
		}
		
		allItems2.add(entry);
		if(addToActive) {
			itemList.add(entry);
			// Only a party unit with unitId 1001 gets its sprite created here, with argument 2.
			if(entry.unitId == 1001) 
				entry.createUnitSprite(2);
		}
		
		if(addToSecondary) 
			itemList2.add(entry);
		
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
		stream.writeByte(audioMgr.triggers.size());
		
		for(int i = 0; i < audioMgr.triggers.size(); ++i) {
			MapRegion area = (MapRegion)audioMgr.triggers.get(i);
			stream.writeByte(area.name.length());
			stream.writeChars(area.name);
			
			// The point count is not written; the reader relies on MapRegion built from the same
			// name having the same points length.
			for(int j = 0; j < area.points.length; ++j) {
				stream.writeInt(area.points[j][0]);
				stream.writeInt(area.points[j][1]);
				stream.writeBoolean(area.flags[j]);
			}
		}

	}

	private static void readMaps(DataInputStream stream) throws IOException {
		// Unlike the stock readers, this replaces the trigger list outright.
		audioMgr.triggers = new ObjectList();
		byte count = stream.readByte();
		
		for(int i = 0; i < count; ++i) {
			String name = "";
			byte nameLength = stream.readByte();
			
			for(int j = 0; j < nameLength; ++j) 
				name = name + stream.readChar();
			
			MapRegion area = new MapRegion(name);
			
			for(int j = 0; j < area.points.length; ++j) {
				area.points[j][0] = stream.readInt();
				area.points[j][1] = stream.readInt();
				area.flags[j] = stream.readBoolean();
			}
			
			audioMgr.triggers.add(area);
		}

	}

	/**
	 * Returns the position of the first active entry whose spawnMode equals i, or -1 when none
	 * does.
	 */
	public final int indexOfActive(int i) {
		for(int j = 0; j < this.activeEntries.size(); ++j) {
			if(((MapEvent)this.activeEntries.get(j)).spawnMode == i) {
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
		textBox.setWrapped(false);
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
		choiceBox = new TextLine(font.getHeight(), 0);
		currentDialog = new TextLine(font.getHeight(), 0);
		drawLabel(dialogPath, choiceBox, textIds[1], panelWidth - 2 
				* glyphRects[frameBase][widthIndex], (panelHeight - glyphRects[boxBorder2][heightIndex] - 2 
						- 6) / 4);
		choiceBox.setWrapped(false);
		drawLabel(dialogPath, currentDialog, textIds[2], panelWidth - 2 
				* glyphRects[frameBase][widthIndex], (panelHeight - glyphRects[boxBorder2][heightIndex] 
						- 2 - 6) / 4);
		currentDialog.setWrapped(false);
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
		this.boxWrap = true;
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
		drawTile(screenGraphics, x + 2, y + height - glyphRects[boxBorder2][heightIndex], Palette.colorLight, buttonDisabled[0]);
		// Confirm is ignored until gameState.frameCount passes 3. The result is then stored as
		// selectedIndex + 1 (1 or 2), with 0 left to mean no answer; see clearResult.
		if(isKeyPressed(135200) && gameState.frameCount > 3) {
			markVisited(0);
			this.cameraY = this.selectedIndex + 1;
			choiceBox = null;
			currentDialog = null;
			this.boxWrap = false;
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
			if(((MapEvent)list.get(i)).spawnMode == id) {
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
		if((index = indexOfEntry(this.itemList, id)) == -1) 
			return;
		
		((MapEvent)this.itemList.get(index)).inParty = false;
		((MapEvent)this.itemList.get(index)).inTeam = false;
		// The slot targets are read and restocked before the negative slot codes are applied to
		// the unit.
		addStock(((MapEvent)this.itemList.get(index)).getSkillTarget(0), 1, 2);
		addStock(((MapEvent)this.itemList.get(index)).getSkillTarget(1), 1, 2);
		addStock(((MapEvent)this.itemList.get(index)).getSkillTarget(2), 1, 2);
		cardDb.applyItem(-1, (MapEvent)this.itemList.get(index));
		cardDb.applyItem(-2, (MapEvent)this.itemList.get(index));
		cardDb.applyItem(-3, (MapEvent)this.itemList.get(index));
		((MapEvent)this.itemList.get(index)).aiDelay = 7;
		((MapEvent)this.itemList.get(index)).hp = ((MapEvent)this.itemList.get(index)).maxHp;
		((MapEvent)this.itemList.get(index)).mp = ((MapEvent)this.itemList.get(index)).maxMp;
		this.buildSellableList();
		this.buildVisibleList();
	}

	/**
	 * First marks a known unit as in the party, and also in the team while the team has fewer than
	 * maxActive members; otherwise it recruits from activeEntries.
	 */
	public final void activateUnit(int id) {
		for(int i = 0; i < this.allItems2.size(); ++i) {
			if(((MapEvent)this.allItems2.get(i)).spawnMode == id) {
				((MapEvent)this.allItems2.get(i)).inParty = true;
				if(this.itemList2.size() < this.maxActive) {
					((MapEvent)this.allItems2.get(i)).inTeam = true;
				}

				this.buildVisibleList();
				this.buildSellableList();
				return;
			}
		}

		for(int j = 0; j < this.activeEntries.size(); ++j) {
			if(((MapEvent)this.activeEntries.get(j)).spawnMode == id) {
				MapEvent unit = (MapEvent)this.activeEntries.get(j);
				MapEvent target = unit;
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
					MapEvent source;
					// The recruit keeps the higher of the two levels.
					if((source = (MapEvent)owner.allItems2.get(sourceIndex)).level > target.level) {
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
					// allItems2.
					owner.allItems2.removeAt(sourceIndex);
					owner.allItems2.insert(sourceIndex, target);
				}

				int result = sourceIndex;
				unit.inParty = true;
				this.buildSellableList();
				if(this.itemList2.size() < this.maxActive) {
					((MapEvent)this.allItems2.get(j)).inTeam = true;
				}

				this.buildVisibleList();
				this.buildSellableList();
				if(result < 0) {
					return;
				}

				return;
			}
		}

	}

	/**
	 * Looks in activeEntries first and falls back to allItems2, then adds the skill with 0 as the
	 * third argument.
	 */
	public final void updateUnit(int id, int skillId, int skillLevel) {
		int index = indexOfEntry(this.activeEntries, id);
		if(index < 0) {
			index = indexOfEntry(this.allItems2, id);
			((MapEvent)this.allItems2.get(index)).addSkill(skillId, skillLevel, 0);
		} else {
			((MapEvent)this.activeEntries.get(index)).addSkill(skillId, skillLevel, 0);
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
		if(((MapEvent)this.activeEntries.get(index)).buffTargets[-slotCode - 1] == itemId) {
			cardDb.applyItem(slotCode, (MapEvent)this.activeEntries.get(index));
		}

	}

	public final void equipItem(int id, int itemId) {
		boolean found = false;
		int index;
		if((index = indexOfEntry(this.activeEntries, id)) < 0) {
			index = indexOfEntry(this.itemList, id);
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
			if(cardDb.matchesPlayer(itemId, (MapEvent)this.activeEntries.get(index))) {
				if(((MapEvent)this.activeEntries.get(index)).level >= cardDb.getCost(itemId)) {
					cardDb.applyItem(itemId, (MapEvent)this.activeEntries.get(index));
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
			for(i = 0; i < this.itemList.size(); ++i) {
				for(int slot = 0; slot < ((MapEvent)this.itemList.get(i)).buffTargets.length; ++slot) {
					if(((MapEvent)this.itemList.get(i)).getSkillTarget(slot) == itemId) {
						cardDb.applyItem(-1 - slot, (MapEvent)this.itemList.get(i));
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
		new ObjectList();
		Object list;
		// Type 1 uses defaultList and types 2 and 3 use allItems; any other type adds nothing.
		if(type == 1) {
			list = defaultList;
		}        else if(type==2){
		list = allItems;
        }else if(type==3){
            list = allItems;
        }else{return;
        }

		for(int i = 0; i < ((ObjectList)list).size(); ++i) {
			if(((int[])((ObjectList)list).get(i))[0] == itemId) {
				// Item 21 added as type 2 does not stack: if one is already held, the count stays
				// as it is.
				if(type == 2 && itemId == 21 && ((int[])((ObjectList)list).get(i))[1] > 0) {
					return;
				}

				((int[])((ObjectList)list).get(i))[1] += amount;
				return;
			}
		}

		((ObjectList)list).add(new int[]{itemId, amount, type});
	}

	/**
	 * Starts the named dialog script and switches to screen state 32, which hides the HUD.
	 */
	public final void showMessage(String script) {
		currentScript = script;
		dialogController.startDialog(script);
		this.setScreenState(32);
		// A hero in animation state 17 is put back to state 0, and dirty2 is cleared.
		if(this.hero.animState == 17) {
			this.hero.setAnimState(0);
			dirty2 = false;
		}

	}

}
