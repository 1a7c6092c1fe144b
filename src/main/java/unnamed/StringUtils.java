/*
 * Carries out scripted scene actions on a running Game: camera pans and shakes, finding units by
 * their spawnMode and moving, posing, placing or removing them, emoticons over units, timed popup
 * boxes, floating text lines, and a face-and-name speech dialog, plus static helpers that parse
 * integer lists. Many actions come in pairs: a start call stores state in fields, then a polling
 * call is made once per frame, drawing if needed, and returns true when the action has finished
 * (scrollTo with updateScroll, moveNpc with isMoveNpcEnd, queueCountdown with tickCountdown,
 * setTextLines with updateSpeech). While Game.debugOverlay is set, several polling calls, such as
 * updateScroll, updateSpeech and tickCountdown, finish at once. Units are searched first in
 * npcList, which the constructor makes the same list as game.activeEntries, and then in
 * game.partyUnits. Dialog, route and purchase actions are handed on to game.battleContext,
 * Renderer or Game.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dream.Game;
import dream.Settings;

public class StringUtils {
	/**
	 * Replaced in the constructor by game.activeEntries itself, so removals here also change the
	 * game's active list.
	 */
	public ObjectList npcList;

	MapView camera;
	
	/**
	 * Fixed at 3 by the constructor; it sizes textLines and bounds findFreeTextSlot.
	 */
	int textSlotCount;

	/**
	 * Slot 2 holds the speech text laid out by updateSpeech; showTextLine hands out free slots for
	 * floating lines.
	 */
	TextLine[] textLines;

	/**
	 * Revealed steps of the speech text: reset to 1 for each new line and raised by one per
	 * accepted key until it reaches charCount.
	 */
	int visibleChars;

	/** Number of steps needed to reveal the current text. */
	int charCount;

	Game game;

	/**
	 * While true, scrollTo ignores new targets; updateScroll clears it when the pan ends.
	 */
	public boolean scrolling;

	/**
	 * Clamped camera top-left the pan ends at, computed by scrollTo.
	 */
	int targetX;

	int targetY;

	public static int scrollX;

	int startX;

	int startY;

	/**
	 * Approximate pixel distance from start to target; updateScroll divides by it to interpolate.
	 */
	int scrollDuration;

	int scrollStep;

	/**
	 * Pixels moved per frame; it must be positive, because updateScroll divides scrollDuration by
	 * it.
	 */
	int scrollSpeed;

	public ObjectList popFaceQueue;

	public Animation popFaceSprite;

	public int routeId;

	public int[] routeX;

	public int[] routeY;

	/**
	 * isRouteReady reports true only while this and Renderer.isPaused are both set.
	 */
	public boolean routeReady;

	public boolean routeDone;

	public boolean dialogDone;

	public boolean dialogPending;

	/**
	 * Entries are {key, frames left}, created lazily by queueCountdown.
	 */
	ObjectList countdowns;

	/**
	 * Popup phase: 0 grows the panel, 1 shows it, 2 closes it and resets.
	 */
	private int textState;

	/**
	 * Frames left to show the popup; phase 1 decrements before testing for zero, so a start value
	 * of 0 or less never reaches zero and only a key can close it.
	 */
	private int textTimer;

	/**
	 * Nonzero blocks closing the popup by key.
	 */
	private int textHold;

	private int textHeight;

	private int textWidth;

	/**
	 * Growth frames for the popup panel; with 3 the panel is drawn at steps 0 to 3 before it is
	 * shown full size.
	 */
	private int textSteps;

	private int textStep;

	/**
	 * True when the popup shows Game.textBox, false when it shows the strings of textLinesList.
	 */
	boolean textVisible;

	boolean textActive;

	/**
	 * Frames spent in phase 1; keys only close the popup after more than four.
	 */
	int textFrames;

	ObjectList textLinesList;

	/**
	 * When already set at phase 0, the face slide-in is skipped and the line goes straight to
	 * phase 2.
	 */
	boolean speechWaitFace;

	/**
	 * Index of the line whose text is on screen; only lines with mode 0 or 1 update it.
	 */
	int speakerIndex;

	/** Index of the current line in the speech (speechLines) array. */
	int lineIndex;

	/**
	 * One row per line: {speaker id, side/mode, text id}.
	 */
	int[][] speechLines;

	int textMargin;

	/**
	 * Three font lines plus 6 pixels; it is the layout height of speech text.
	 */
	int lineHeight;

	/**
	 * Wrap width for speech text: screen width minus two glyph widths and 10 pixels.
	 */
	int textX;

	/**
	 * Height of the bottom speech panel: two glyph heights of border plus lineHeight.
	 */
	int bottomHeight;

	/** Image containing the facial expression of the speaker. */
	public Image faceImage;

	public Animation continueButton;

	private String speakerName;

	/**
	 * -1 = idle, 0 = start of a line, 1 = face appearing, 2 = text shown and waiting for a key, 4 = end of the
	 * conversation reached
	 */
	int speechState;

	/** Number of frames it takes to animate the speakers face. */
	int faceFrames;

	/** General purpose counter for behaviours that are frame-based. */
	int frameCounter;

	int faceX;

	int faceY;

	/**
	 * Is true right after the face animation of the speaker has finished; it blocks one text advance.
	 */
	boolean faceDone;

	/**
	 * Counts down every updateSpeech frame; keys are read only while it is negative, and each
	 * accepted key sets it to 5, so about six frames pass before the next one counts.
	 */
	int blinkTimer;

	/**
	 * RGB colour used for text fades; placeNpc also stores its position argument here for
	 * isPlacementDone.
	 */
	int tintColor;

	/**
	 * Entries are {slot, line id, startX, startY, endX, endY, duration, frame}.
	 */
	ObjectList textQueue;

	int placedNpcId;

	/**
	 * Centres the camera on the unit and makes it game.enemy; the index from game.indexOfActive is
	 * used directly into npcList. If neither list holds the id, nothing changes.
	 */
	public void selectNpc(int npcIndex) {
		int index;
		if ((index = game.indexOfActive(npcIndex)) >= 0) {
			camera.centerCameraOn((UnitData) npcList.get(index));
			game.enemy = (UnitData) npcList.get(index);
		} else {
			for (int i = 0; i < game.partyUnits.size(); i++) {
				if (((UnitData) game.partyUnits.get(i)).spawnMode == npcIndex) {
					camera.centerCameraOn((UnitData) game.partyUnits.get(i));
					game.enemy = (UnitData) game.partyUnits.get(i);
					return;
				}
			}
		}
	}

	/**
	 * Puts the point at the centre of the 320x240 view, clamped inside the map. Example on a
	 * 640x480 map: x=100, y=500 gives cameraX -60, clamped to 0, and cameraY 380, clamped to 240.
	 * The "< 0" checks run last, so a map smaller than the screen ends at 0.
	 */
	public void centerCamera(int x, int y) {
		int cameraX = x - 160;
		int cameraY = y - 120;
		if (cameraX >= camera.pixelWidth - 320) {
			cameraX = camera.pixelWidth - 320;
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY >= camera.pixelHeight - 240) {
			cameraY = camera.pixelHeight - 240;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		MapView.setCamera(cameraX, cameraY);
		game.enemy = null;
	}

	/**
	 * Sets up a pan towards the point. Maps smaller than the screen are not clamped, so the target
	 * may be negative; otherwise the view is kept inside the map, e.g. on a 640-wide map x=600
	 * gives targetX 320.
	 */
	public void scrollTo(int x, int y, int speed) {
		game.enemy = null;
		if (!scrolling) {
			scrollStep = 0;
			if (camera.pixelWidth < 320 || camera.pixelHeight < 240) {
				targetX = x - 160;
				targetY = y - 120;
			} else {
				if (x >= camera.pixelWidth - 160) {
					targetX = camera.pixelWidth - 320;
				} else if (x <= 160) {
					targetX = 0;
				} else {
					targetX = x - 160;
				}
				if (y >= camera.pixelHeight - 120) {
					targetY = camera.pixelHeight - 240;
				} else if (y <= 120) {
					targetY = 0;
				} else {
					targetY = y - 120;
				}
			}
			scrollX = targetX;
			// Pan length in pixels; with speed s the pan takes about length / s frames.
			scrollDuration = Utils.approxDistance(targetX, targetY, MapView.cameraX, MapView.cameraY);
			startX = MapView.cameraX;
			startY = MapView.cameraY;
			scrolling = true;
			scrollSpeed = speed;
		}
	}

	/**
	 * Moves the camera one step along a straight line from start to target. It ends and snaps to
	 * the target once both axes are within one speed of it, once the step count passes
	 * scrollDuration / scrollSpeed, or in debug overlay. Example: start 0, target 100, speed 4,
	 * duration 100: step 10 gives 0 + 100*10*4/100 = 40.
	 */
	public boolean updateScroll() {
		if (Math.abs(MapView.cameraX - targetX) <= scrollSpeed
				&& Math.abs(MapView.cameraY - targetY) <= scrollSpeed || scrollStep > scrollDuration / scrollSpeed
				|| Game.debugOverlay) {
			MapView.cameraX = targetX;
			MapView.cameraY = targetY;
			scrollStep = 0;
			scrolling = false;
			return true;
		}
		// Multiplying before dividing keeps integer precision; dividing first would round each
		// step down.
		MapView.cameraX = startX + (targetX - startX) * scrollStep * scrollSpeed / scrollDuration;
		MapView.cameraY = startY + (targetY - startY) * scrollStep * scrollSpeed / scrollDuration;
		scrollStep++;
		return false;
	}

	public void shiftMap(int shiftX, int shiftY, int speed) {
		camera.shake(shiftX, shiftY, speed);
	}

	/**
	 * True once the camera has stopped shaking; in debug overlay it stops the shake itself.
	 */
	public boolean isTransitionDone() {
		if (Game.debugOverlay) {
			Game.mapView.shaking = false;
			Game.mapView.shakeSaved = false;
			return true;
		}
		if (!camera.shaking) {
			return true;
		}
		return false;
	}

	public void setPendingTrigger(int triggerId) {
		Game.triggerPending = true;
		Game.pendingTrigger = triggerId;
	}

	public void clearPendingTrigger() {
		Game.triggerPending = false;
	}

	/**
	 * The tint is cleared before the panel opens; game.battleResult 5 marks this placement, and
	 * the position and id are kept for isPlacementDone.
	 */
	public void placeNpc(int npcIndex, int position, int spawnMode) {
		clearScreenTint();
		game.showPanel(spawnMode, position, npcIndex, true);
		game.battleResult = 5;
		tintColor = position;
		placedNpcId = npcIndex;
	}

	/**
	 * Finished once game.exitRequested2 is false; for npc id 0 the stored colour is then applied
	 * as a tint on each such call.
	 */
	public boolean isPlacementDone() {
		if (!game.exitRequested2 && placedNpcId == 0) {
			setScreenTint(tintColor);
		}
		if (!game.exitRequested2) {
			return true;
		}
		return false;
	}

	public void moveNpcBy(int index, int dx) {
		game.addEntry(index, dx);
	}
	/**
	 * Only the first unit with this spawnMode is removed; its position is zeroed, spawnMode set to
	 * -1 and its sprite taken off the map before it leaves the list.
	 */
	public void removeNpc(int identity) {
		int dontDelete = -1;
		for (int i = 0; i < npcList.size(); i++) {
			if (((UnitData) npcList.get(i)).spawnMode == identity) {
				dontDelete = i;
				break;
			}
		}
		if (dontDelete != -1) {
			UnitData oldUnit = (UnitData) npcList.get(dontDelete);
			oldUnit.posX = 0;
			oldUnit.posY = 0;
			oldUnit.spawnMode = -1;
			camera.removeSprite(oldUnit);
			oldUnit.sprite = null;
			npcList.remove(oldUnit);
		} else {
			System.out.println("Wrong in delNpc()! Do not Find a npc with gutid :" + identity);
		}
	}

	/**
	 * Searches game.activeEntries, then game.partyUnits. Direction is shifted down by one unless
	 * that would go below zero (3 becomes 2, 0 stays 0). Units with unitId 300 to 400 always get
	 * action 0. A unit without a sprite is left as is, apart from mode 3 having already set
	 * moveMode.
	 */
	public void setNpcAction(int identity, int actionType, int direction, int animMode) {
		for (int i = 0; i < game.activeEntries.size(); i++) {
			if (((UnitData) game.activeEntries.get(i)).spawnMode == identity) {
				// Modes 2 and 3 both use action parameter 3; mode 3 also sets moveMode to 2 for list
				// npcs.
				byte actionParam = (byte) animMode;
				if (animMode == 2) {
					actionParam = 3;
				}
				if (animMode == 3) {
					actionParam = 3;
					((UnitData) game.activeEntries.get(i)).moveMode = 2;
				}
				if (((UnitData) game.activeEntries.get(i)).unitId >= 300 && ((UnitData) game.activeEntries.get(i)).unitId <= 400) {
					actionType = 0;
				}
				if (((UnitData) game.activeEntries.get(i)).sprite == null) {
					return;
				}
				((UnitData) game.activeEntries.get(i)).sprite.reset(actionType, direction - 1 >= 0 ? direction - 1 : direction,
						actionParam);
				((UnitData) game.activeEntries.get(i)).animFrame = actionType;
				((UnitData) game.activeEntries.get(i)).idleMode = actionParam;
				((UnitData) game.activeEntries.get(i)).animState = 14;
				return;
			}
		}
		// Party units get neither moveMode nor idleMode, and mode 3 keeps 3 as its parameter.
		for (int i = 0; i < game.partyUnits.size(); i++) {
			if (((UnitData) game.partyUnits.get(i)).spawnMode == identity) {
				byte actionParam = (byte) animMode;
				if (animMode == 2) {
					actionParam = 3;
				}
				if (((UnitData) game.partyUnits.get(i)).sprite == null) {
					return;
				}
				((UnitData) game.partyUnits.get(i)).sprite.reset(actionType, direction - 1 >= 0 ? direction - 1 : direction,
						actionParam);
				((UnitData) game.partyUnits.get(i)).animFrame = actionType;
				((UnitData) game.partyUnits.get(i)).animState = 14;
				return;
			}
		}
		System.out.println("Wrong in setNpcAction()! do not find sb with gutid:" + identity + " in teamList");
	}

	public void setNpcLocation(int npcIndex, int x, int y) {
		for (int i = 0; i < npcList.size(); i++) {
			if (((UnitData) npcList.get(i)).spawnMode == npcIndex) {
				((UnitData) npcList.get(i)).setPosition(x, y);
				return;
			}
		}
		for (int i = 0; i < game.partyUnits.size(); i++) {
			if (((UnitData) game.partyUnits.get(i)).spawnMode == npcIndex) {
				((UnitData) game.partyUnits.get(i)).setPosition(x, y);
				return;
			}
		}
		System.out.println("Wrong in setNpcLocation! do not have the npc with gutid : " + npcIndex);
	}

	/**
	 * Starts a move with Game.startMove, always passing 1 as its fifth argument; poll with
	 * isMoveNpcEnd.
	 */
	public void moveNpc(int npcIndex, int targetX, int targetY, int speed, int pathMode) {
		for (int i = 0; i < npcList.size(); i++) {
			if (((UnitData) npcList.get(i)).spawnMode == npcIndex) {
				Game.startMove((UnitData) npcList.get(i), targetX, targetY, speed, 1, pathMode);
				return;
			}
		}
		for (int i = 0; i < game.partyUnits.size(); i++) {
			if (((UnitData) game.partyUnits.get(i)).spawnMode == npcIndex) {
				Game.startMove((UnitData) game.partyUnits.get(i), targetX, targetY, speed, 1, pathMode);
				return;
			}
		}
		System.out.println("Wrong in DreamGutAct::moveNpc() ! don't find the gutid:" + npcIndex);
	}

	/**
	 * A unit that cannot be found counts as finished, so a wait on it ends.
	 */
	public boolean isMoveNpcEnd(int npcIndex) {
		for (int i = 0; i < npcList.size(); i++) {
			if (((UnitData) npcList.get(i)).spawnMode == npcIndex) {
				return Game.isMoveDone((UnitData) npcList.get(i));
			}
		}
		for (int i = 0; i < game.partyUnits.size(); i++) {
			if (((UnitData) game.partyUnits.get(i)).spawnMode == npcIndex) {
				return Game.isMoveDone((UnitData) game.partyUnits.get(i));
			}
		}
		System.out.println("Wrong in isMoveNpcEnd()! i can't find the Unit");
		return true;
	}

	/**
	 * Queues an emoticon over a unit for duration frames; the emoticon sprite is loaded only when
	 * needed. The entry keeps the unit's list index, so the list order must not change before
	 * updatePopFace draws it.
	 */
	public void setNpcPopFace(int battleUnit, int effectIndex, int duration) {
		if (Game.debugOverlay) {
			return;
		}
		if (popFaceQueue == null || popFaceSprite == null) {
			popFaceQueue = new ObjectList();
			if (popFaceSprite == null) {
				popFaceSprite = new Animation(new GameWorld("/npc/phiz.j10"));
			}
			popFaceSprite.setMode((byte) 0);
		}
		// {npc id, emoticon, duration, current frame, list index, 0 = npc list / 1 = team list}
		int[] entry;
		if ((entry = new int[] { battleUnit, effectIndex, duration, 0, game.indexOfActive(battleUnit), 0 })[4] == -1) {
			// This loop does not stop at a match, so the last matching party unit is used.
			for (int i = 0; i < game.partyUnits.size(); i++) {
				if (((UnitData) game.partyUnits.get(i)).spawnMode == battleUnit) {
					entry[4] = i;
					entry[5] = 1;
				}
			}
			if (entry[4] == -1) {
				System.out.println("Wrong in setNpcPopFace! I can't find a npc with npcid = " + battleUnit);
				return;
			}
		}
		// Add to the list of animating emoticons.
		popFaceQueue.add(entry);
	}

	/**
	 * Draws and advances the queued emoticon for this npc id, once per call. It returns true when
	 * the queue is empty or this entry has run its duration frames, and false otherwise, including
	 * when the id is not queued. The queue must exist, so setNpcPopFace comes first unless debug
	 * overlay is on.
	 */
	public boolean updatePopFace(int npcIndex) {
		if (Game.debugOverlay) {
			return true;
		}
		if (popFaceQueue.size() == 0) {
			if (popFaceSprite != null) {
				popFaceSprite.getTable().release();
				popFaceSprite = null;
			}
			return true;
		}
		if (popFaceSprite == null) {
			popFaceSprite = new Animation(new GameWorld("/npc/phiz.j10"));
			popFaceSprite.setMode((byte) 0);
		}
		for (int i = 0; i < popFaceQueue.size(); i++) {
			if (((int[]) popFaceQueue.get(i))[0] == npcIndex) {
				int posX;
				int posY;
				int[] entry = (int[]) popFaceQueue.get(i);
				if (entry[5] == 0) {
					// The emoticon sits above the unit: x is moved by its frame start minus 2, y
					// is raised by the unit's sprite frame height.
					posX = ((UnitData) npcList.get(entry[4])).posX + popFaceSprite.frameStart(entry[1]) - 2;
					posY = ((UnitData) npcList.get(entry[4])).posY
							- ((UnitData) npcList.get(entry[4])).sprite
									.frameEnd(((UnitData) npcList.get(entry[4])).animFrame);
				} else {
					posX = ((UnitData) game.partyUnits.get(entry[4])).posX + popFaceSprite.frameStart(entry[1]) - 2;
					posY = ((UnitData) game.partyUnits.get(entry[4])).posY
							- ((UnitData) game.partyUnits.get(entry[4])).sprite
									.frameEnd(((UnitData) game.partyUnits.get(entry[4])).animFrame);
				}
				// The shift by the map clip offset is undone right after drawing so later draws
				// are not moved.
				if (MapView.clipOffsetX > 0) {
					Game.screenGraphics.translate(MapView.clipOffsetX, 0);
				}
				// The counter loops the animation: with last frame 3, counter 6 shows frame 6 % 4
				// = 2.
				popFaceSprite.drawFrame(Game.screenGraphics, posX - MapView.cameraX, posY - MapView.cameraY, entry[1],
						entry[3] % (popFaceSprite.lastFrame(entry[1]) + 1));
				if (MapView.clipOffsetX > 0) {
					Game.screenGraphics.translate(-MapView.clipOffsetX, 0);
				}
				entry[3]++;
				if (entry[3] >= entry[2]) {
					entry[3] = 0;
					popFaceQueue.removeAt(i);
					// The sprite is released after each finished entry; the next call loads it
					// again if entries remain.
					popFaceSprite.getTable().release();
					popFaceSprite = null;
					return true;
				}
			}
		}
		return false;
	}

	public void showEffect(int identity, int profession, int type) {
		Game.addStock(identity, profession, type);
	}

	public void setNpcStat(int npcId1, int npcId2, int scriptType) {
		game.consumeStock(npcId1, npcId2, scriptType);
	}

	public void setNpcTarget(int npcId, int target) {
		game.equipItem(npcId, target);
	}

	/**
	 * Passes both values to game.removeFromSlot.
	 */
	public void setNpcDirection(int npcId, int direction) {
		game.removeFromSlot(npcId, direction);
	}

	public void setNpcCell(int npcId, int x, int y) {
		game.updateUnit(npcId, x, y);
	}

	public void setNpcVisible(int npcId) {
		game.activateUnit(npcId);
	}

	public void stopNpcAnim(int npcId) {
		game.resetUnit(npcId);
	}

	/**
	 * Hides the panel, marks game.battleResult 3, stores the route arrays and enables
	 * battleContext; poll with isRouteReady.
	 */
	public void startRoute(int npcIndex, int[] targets, int[] stops) {
		game.showPanel(0, 0, 0, false);
		game.battleResult = 3;
		this.routeId = npcIndex;
		this.routeX = targets;
		this.routeY = stops;
		game.battleContext.enabled = true;
	}

	public boolean isRouteReady() {
		if (Renderer.isPaused) {
			if (routeReady) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as startRoute but with game.battleResult 4 and without enabling battleContext;
	 * routeDone is cleared so isRouteDone waits.
	 */
	public void startRouteWait(int npcIndex, int[] targets, int[] stops) {
		game.showPanel(0, 0, 0, false);
		game.battleResult = 4;
		this.routeId = npcIndex;
		this.routeX = targets;
		this.routeY = stops;
		routeDone = false;
	}

	public boolean isRouteDone() {
		return routeDone;
	}

	/**
	 * Starts game.battleContext on Game.dialogPath and arms dialogPending, so isDialogFinished
	 * reports the end only once.
	 */
	public void beginDialog() {
		game.battleContext.start(Game.dialogPath);
		dialogDone = false;
		dialogPending = true;
		Renderer.bossFight = true;
		game.battleContext.finished = false;
	}

	/**
	 * True a single time after dialogDone becomes true; it then clears dialogPending.
	 */
	public boolean isDialogFinished() {
		if (dialogDone && dialogPending) {
			dialogPending = false;
			return true;
		}
		return false;
	}

	public void setDialogText(int totalLines, int currentLineIndex, int speakerId, int textColor, int textIndex, int extra,
			int animation) {
		game.battleContext.setText(totalLines, currentLineIndex, speakerId, textColor, textIndex, extra);
	}

	public boolean isDialogOpen() {
		return game.battleContext.isOpen();
	}

	public void setDialogOption(int totalLines, int activeLine, int startNpcId, int extra) {
		game.battleContext.setOption(totalLines, activeLine, extra);
	}

	public boolean hasDialogChoice() {
		return game.battleContext.hasChoice();
	}

	public void setDialogPortrait(int charIndex, int animIndex, int offset) {
		game.battleContext.setPortrait(charIndex, animIndex, offset);
	}

	public boolean isDialogPortraitReady() {
		return game.battleContext.isPortraitReady();
	}

	public void setGameFlag(int flag) {
		Renderer.toggleUnitFlag(flag);
	}

	/**
	 * Always true, whatever the value.
	 */
	public boolean canProceed(int value) {
		return true;
	}

	public void setDialogSpeed(int speed) {
		game.battleContext.setSpeed(speed);
	}

	/**
	 * Reads Renderer.isUnitDead for the flag.
	 */
	public boolean hasGameFlag(int flag) {
		return Renderer.isUnitDead(flag);
	}

	public void setDialogBox(int startX, int startY, int size) {
		game.battleContext.setBox(startX, startY, size);
	}

	public boolean isDialogBoxDone() {
		return game.battleContext.isBoxDone();
	}

	public void setDialogTimer(int id, int value, int mode) {
		game.battleContext.setTimer(id, value, mode);
	}

	public boolean isDialogTimerDone() {
		return game.battleContext.isTimerDone();
	}

	public void setDialogBackground(int startX, int startY, int size) {
		game.battleContext.setBackground(startX, startY, size);
	}

	public boolean isDialogBackgroundDone() {
		return game.battleContext.isBackgroundDone();
	}

	public void setDialogOffset(int channelIndex, int effectType) {
		game.battleContext.setOffset(channelIndex, effectType);
	}

	public boolean isDialogOffsetDone() {
		return game.battleContext.isOffsetDone();
	}

	/**
	 * Entries are matched by startValue; with duplicates, tickCountdown always finds the first.
	 */
	public void queueCountdown(int startValue, int delta) {
		if (countdowns == null) {
			countdowns = new ObjectList();
		}
		countdowns.add(new int[] { startValue, delta });
	}

	/**
	 * Decrements the entry keyed by startValue and removes it once it hits zero: delta 3 gives
	 * false, false, true. A missing key returns false, and countdowns must already exist.
	 */
	public boolean tickCountdown(int startValue) {
		if (Game.debugOverlay) {
			return true;
		}
		for (int i = 0; i < countdowns.size(); i++) {
			int[] entry;
			if ((entry = (int[]) countdowns.get(i))[0] == startValue) {
				entry[1]--;
				if (entry[1] <= 0) {
					countdowns.removeAt(i);
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Height is the wrapped text height plus two glyph heights of border, at least three glyph
	 * heights; width comes from Game.contentWidth. The row argument becomes the display time in
	 * frames and startX the hold flag.
	 */
	public void openTextBox(int widthOrText, int row, int startX) {
		textHeight = Game.drawCenteredText(Game.dialogPath, widthOrText) + 2 * Game.glyphRects[0][Game.heightIndex];
		if (textHeight < 3 * Game.glyphRects[0][Game.heightIndex]) {
			textHeight = 3 * Game.glyphRects[0][Game.heightIndex];
		}
		textWidth = Game.contentWidth + 2 * Game.glyphRects[0][Game.widthIndex] + 5;
		textTimer = row;
		textHold = startX;
		// Game.textBox is hidden because updatePopup draws it clipped inside the panel.
		Game.textBox.setVisible(false);
		textVisible = true;
		textActive = true;
	}

	public boolean updateTextBox() {
		return updatePopup(textVisible);
	}

	/**
	 * The first row's mode sets the start: 2 or 3 leaves the dialog idle (-1), 0 or 1 starts it at
	 * phase 0; other modes keep the previous state. The array must have at least one row.
	 */
	public void setTextLines(int[][] lines) {
		this.speechLines = lines;
		if (lines[0][1] == 3 || lines[0][1] == 2) {
			speechState = -1;
			lineIndex = 0;
		} else if (lines[0][1] == 1 || lines[0][1] == 0) {
			speechState = 0;
			lineIndex = 0;
			speakerIndex = 0;
		}
		speakerName = Game.findConfig(lines[0][0], 1);
		updateTextMargin();
		textLines[1].setVisible(false);
		textLines[2].setVisible(false);
		continueButton = new Animation(new GameWorld("/UI/buttom.j10"));
	}

	/**
	 * Draws the popup for one frame and returns true once it has closed or is inactive. Phase 0
	 * grows the centred panel from three glyphs wide and high to full size: with textSteps 3,
	 * width is 3g + step*(W-3g)/3 for steps 0 to 3. Phase 1 draws the contents until textTimer
	 * reaches zero or, when hold is 0, a key closes it after four frames.
	 */
	public boolean updatePopup(boolean visible) {
		if (!textActive || Game.debugOverlay) {
			return true;
		}
		if (textLinesList != null || visible) {
			switch (textState) {
				case 0 :
					int w = 3 * Game.glyphRects[0][Game.widthIndex] + textStep * (textWidth - 3 * Game.glyphRects[0][Game.widthIndex]) / textSteps;
					int h = 3 * Game.glyphRects[0][Game.heightIndex] + textStep * (textHeight - 3 * Game.glyphRects[0][Game.heightIndex]) / textSteps;
					Game.drawPanel((320 - w) / 2, (240 - h) / 2, w, h);
					if (textStep == textSteps) {
						textState++;
					}
					textStep++;
					textFrames = 0;
					break;
				case 1 :
					Game.drawPanel((320 - textWidth) / 2, (240 - textHeight) / 2, textWidth, textHeight);
					if (visible) {
						Game.drawClipped(Game.textBox, 1, (320 - textWidth) / 2 + Game.glyphRects[0][Game.widthIndex],
								(240 - textHeight) / 2 + Game.glyphRects[0][Game.heightIndex], 4, 16777215);
					} else {
						for (int i = 0; i < textLinesList.size(); i++) {
							Game.screenGraphics.setColor(0xffffff);
							Utils.drawText(Game.screenGraphics, (String) textLinesList.get(i), (320 - textWidth) / 2
									+ Game.glyphRects[0][Game.widthIndex], (240 - textHeight) / 2 + Game.glyphRects[0][Game.heightIndex] + i
									* (Game.font.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
						}
					}
					textTimer--;
					if (textTimer == 0) {
						textState++;
					}
					textFrames++;
					break;
				case 2 :
					textStep = 0;
					textTimer = 0;
					textState = 0;
					textLinesList = null;
					textActive = false;
					System.gc();
					return true;
			}
			if (textHold == 0 && textState == 1 && textFrames > 4
					&& (Game.isKeyPressed(4128) || Game.isKeyPressed(131072) || Game.isKeyPressed(262144))) {
				textState = 2;
			} 
			// Keys are cleared every frame the popup is open, so they do not reach the scene
			// below.
			Game.clearKeys(0);
			return false;
		}
		return true;
	}
	
	/**
	 * Wraps one string in a list and always passes hold 0, so a key can close it.
	 */
	public void openPopupText(String text, int duration, boolean hold) {
		 ObjectList lines = new ObjectList();
		 lines.add(text);
		 openPopupList(lines,duration,0);
	}
	
	public void openPopupList(ObjectList lines, int duration, int hold) {
		 this.textLinesList = lines;
         // Lines are one pixel apart: three lines of a 12-pixel font give 36 + 2 = 38 pixels.
         int num = Game.font.getHeight() * lines.size() + (lines.size() - 1);
         this.textHeight = num + 2 * Game.glyphRects[0][Game.heightIndex];
         // Width is taken from the first line only.
         this.textWidth = Game.font.stringWidth((String)lines.get(0)) + 2 * Game.glyphRects[0][Game.widthIndex] + 5;
         if (this.textHeight < 3 * Game.glyphRects[0][Game.heightIndex]) {
             this.textHeight = 3 * Game.glyphRects[0][Game.heightIndex];
         }
         this.textTimer = duration;
         this.textHold = hold;
         this.textVisible = false;
         this.textActive = true;
	}

	/**
	 * Splits on the separator and parses each trimmed piece; a "0x" prefix is read as hex through
	 * long, so "0xFFFFFFFF" becomes -1. "1, 0x1F" with "," gives [1, 31]. Pieces that are not
	 * numbers, empty ones included, throw NumberFormatException.
	 */
	public static int[] parseIntList(String stringData, String separator) {
		String[] s = splitString(stringData, separator, -1);
		int[] numbers = new int[s.length];
		for (int i = 0; i < numbers.length; i++) {
			if (s[i].startsWith("0x")) {
				numbers[i] = (int) Long.parseLong(s[i].substring(2).toUpperCase(), 16);
			} else {
				numbers[i] = Integer.parseInt(s[i]);
			}
		}
		return numbers;
	}

	/**
	 * The delimiter separates rows and the separator separates values: "1,2;3" with "," and ";"
	 * gives [[1,2],[3]].
	 */
	public static int[][] parseIntMatrix(String stringData, String separator, String delimeter) {
		String[] s = splitString(stringData, delimeter, -1);
		int[][] ints = new int[s.length][];

		for (int i = 0; i < ints.length; i++) {
			ints[i] = parseIntList(s[i], separator);
		}

		return ints;
	}

	/**
	 * Cuts at each delimiter and trims the pieces; max limits the number of cuts, and any negative
	 * max never reaches zero, so it means no limit. splitString("a, b,c", ",", 1) gives ["a",
	 * "b,c"]. A trailing delimiter leaves an empty last piece; a null delimiter or max 0 returns
	 * the whole string trimmed.
	 */
	public static String[] splitString(String s, String delimeter, int max) {
		if (delimeter == null || max == 0) {
			return new String[] { s.trim() };
		}

		ObjectList v = new ObjectList();

		String str;
		int index;
		int pointer = 0;
		while ((index = s.indexOf(delimeter, pointer)) != -1) {
			str = s.substring(pointer, index);
			v.add(str.trim());
			pointer = index + 1;

			max--;
			if (max == 0) {
				break;
			}
		}

		str = s.substring(pointer, s.length());
		v.add(str.trim());

		String[] strings = new String[v.size()];

		for (int i = 0; i < strings.length; i++) {
			strings[i] = (String) (v.get(i));
		}

		return strings;
	}

	/**
	 * The array must be sorted ascending. Returns the index of the key or -32768 when absent. For
	 * [2,5,9] and key 9: mid 1 holds 5, so a becomes 2, and mid 2 matches.
	 */
	public static int binarySearch(short[] numbers, int key) {
		int a = 0;
		int b = numbers.length - 1;
		int c;
		short n;

		while (a <= b) {
			c = (a + b) >> 1;
			n = numbers[c];

			if (key < n) {
				b = c - 1;
			} else if (key > n) {
				a = c + 1;
			} else {
				return c;
			}
		}

		return -32768;
	}

	public void flushNpcs() {
                game.releaseNpcs();
	}

	public void clearScreenTint() {
		Game.overlayActive = false;
		// Tint color to white.
		Game.overlayColor = 0xFFFFFF;
		Game.overlayAlpha = 0x00;
	}

	public void resetNpcs() {
               game.restoreNpcs();
	}

	/**
	 * Sets the speech text's left edge from the current line; lineIndex must be a valid row.
	 */
	public void updateTextMargin() {
		if (speechLines[lineIndex][1] == 3 || speechLines[lineIndex][1] == 1) {
			textMargin = Game.glyphRects[0][Game.widthIndex];
		} else {
			textMargin = Game.glyphRects[0][Game.widthIndex];
		}
	}

	/**
	 * Moves the queued line with this id one frame along a straight path: start 0, end 100,
	 * duration 10 at frame 3 draws at 30. It returns true on the call after the last frame, hiding
	 * and dequeuing it. A missing id returns false; textQueue must already exist.
	 */
	public boolean advanceText(int lineId) {
		for (int i = 0; i < textQueue.size(); i++) {
			if (((int[]) textQueue.get(i))[1] == lineId) {
				int[] data = (int[]) textQueue.get(i);
				data[7]++;
				if (data[7] > data[6] || Game.debugOverlay) {
					textLines[data[0]].setVisible(false);
					textQueue.removeAt(i);
					return true;
				}
				textLines[data[0]].draw(Game.screenGraphics, 1, data[2] + (data[4] - data[2]) * data[7] / data[6], data[3]
						+ (data[5] - data[3]) * data[7] / data[6]);
				return false;
			}
		}
		return false;
	}

	/**
	 * Steps to the next row; past the last it sets phase 4 so the next updateSpeech ends the talk.
	 * Lines with mode 2 or 3 only change the face and name, keeping the phase and speakerIndex, so
	 * the previous text stays on screen.
	 */
	public void nextSpeechLine() {
		lineIndex++;
		if (lineIndex >= speechLines.length) {
			lineIndex = 0;
			speechState = 4;
			return;
		}
		// A face config of "null" means the speaker has no face image.
		if (!Game.findConfig(speechLines[lineIndex][0], 2).equals("null")) {
			faceImage = Animation.loadImage("/face/" + Game.findConfig(speechLines[lineIndex][0], 2));
		} else {
			faceImage = null;
		}
		speakerName = Game.findConfig(speechLines[lineIndex][0], 1);
		if (speechLines[lineIndex][1] == 1 || speechLines[lineIndex][1] == 0) {
			speakerIndex = lineIndex;
			speechState = 0;
			speechWaitFace = false;
		}
		updateTextMargin();
	}

	/**
	 * Runs one frame of the speech dialog and returns true only when the talk ends, after
	 * resetting its state. Phase 0 lays out the line's text in slot 2 and places the face, phase 1
	 * slides the face in over faceFrames frames, and phase 2 draws face, panel, text and the
	 * continue button. In phase 2 each accepted key reveals one more step, or goes to the next
	 * line once all charCount steps are shown.
	 */
	public boolean updateSpeech() {
		if (speechState == 4 || Game.debugOverlay) {
			speechState = -1;
			lineIndex = 0;
			speakerIndex = 0;
			speechWaitFace = false;
			faceImage = null;
			continueButton = null;
			return true;
		}
		switch (speechState) {
			case -1 :
				break;
			case 0 :
				if (speechWaitFace) {
					speechState = 2;
				} else {
					frameCounter = 0;
					speechState = 1;
				}
				// Text comes from speakerIndex's row, while the face and name use lineIndex.
				charCount = Game.drawLabel(Game.dialogPath, textLines[2], speechLines[speakerIndex][2], textX, lineHeight);
				visibleChars = 1;
				if (!Game.findConfig(speechLines[lineIndex][0], 2).equals("null")) {
					faceImage = Animation.loadImage("/face/" + Game.findConfig(speechLines[lineIndex][0], 2));
					// Modes 1 and 3 put the face on the left, others on the right, e.g. a 60-wide
					// face with 8-pixel glyphs sits at x 320 - 60 - 4 = 256.
					if (speechLines[lineIndex][1] == 3 || speechLines[lineIndex][1] == 1) {
						faceX = Game.glyphRects[0][Game.widthIndex] / 2;
					} else {
						faceX = 320 - faceImage.getWidth() - Game.glyphRects[0][Game.widthIndex] / 2;
					}
					faceY = 240 - bottomHeight - faceImage.getHeight() + Game.glyphRects[0][Game.heightIndex] / 2;
				}
				speakerName = Game.findConfig(speechLines[lineIndex][0], 1);
				break;
			case 1 :
				frameCounter++;
				if (frameCounter == faceFrames) {
					// The face finishes in this frame; faceDone stops a key read in the same frame
					// from revealing text.
					speechState++;
					speechWaitFace = true;
					faceDone = true;
				}
				Utils.tileImage(Game.screenGraphics, faceImage, faceX, faceY, frameCounter, faceFrames, 2, 20);
				game.drawTitledPanel(0, 240 - bottomHeight, 320, bottomHeight, Settings.palette, speakerName);
				Game.drawClipped(textLines[2], visibleChars, textMargin, 240 - bottomHeight + Game.glyphRects[0][Game.heightIndex]
						+ Game.font.getHeight(), 1, 0x92725A);
				break;
			case 2 :
				if (faceDone) {
					faceDone = false;
				}
				if (faceImage != null) {
					Game.screenGraphics.setClip(faceX, faceY, faceImage.getWidth(), faceImage.getHeight());
					Animation.drawImageAnchored(Game.screenGraphics, faceImage, faceX, faceY, 0);
				}
				game.drawTitledPanel(0, 240 - bottomHeight, 320, bottomHeight, Settings.palette, speakerName);
				Game.drawClipped(textLines[2], visibleChars, textMargin, 240 - bottomHeight + Game.glyphRects[0][Game.heightIndex]
						+ Game.font.getHeight(), 1, 0x92725A);
				if (blinkTimer < 0) {
					Game.screenGraphics.setClip(0, 0, 320, 240);
					continueButton.draw(Game.screenGraphics,
							320 - Game.glyphRects[0][Game.widthIndex] - continueButton.frameStart(0) / 2, 240 - Game.glyphRects[0][Game.heightIndex]);
					continueButton.update();
				}
				break;
			// end of speech reached
			case 4 :
				frameCounter = 0;
				break;
		}
		blinkTimer--;
		if (speechState == 2 && blinkTimer < 0
				&& (Game.isKeyPressed(4128) || Game.isKeyPressed(131072) || Game.isKeyPressed(262144))) {
			blinkTimer = 5;
			if (visibleChars < charCount) {
				if (!faceDone) {
					visibleChars++;
				}
			} else {
				nextSpeechLine();
			}
			Game.clearKeys(0);
		}
		return false;
	}

	public boolean isNpcLayerReady() {
		if (game.isLayerLoaded()) {
			Game.pendingLayer = null;
			return true;
		}
		return false;
	}

	/**
	 * The top byte is the alpha and the rest the colour: 0x80FF0000 gives alpha 128 over red.
	 * tintColor keeps only the colour.
	 */
	public void setScreenTint(int tint) {
		Game.overlayActive = true;
		Game.overlayColor = tint & 0xFFFFFF;
		// the top byte holds the tint alpha
		Game.overlayAlpha = tint >> 24 & 0xFF;
		tintColor = tint & 0xFFFFFF;
	}

	public void setPendingKey(int keyCode) {
		// Opens purchase prompt keyCode as the .spa action 12 does; isKeyHandled steps it.
		game.switchTab(keyCode);
	}

	public boolean isKeyHandled() {
		return game.processInput(Game.pendingEvent);
	}

	/**
	 * openSaveWindow: the save slots, or while charge 1 is locked its purchase prompt instead, as
	 * the options' save row does.
	 */
	public void openSaveWindow() {
		// The choice is kept so isSaveWindowClosed polls the window that was actually opened.
		saveLocked = !Game.isChargeActive(1) && !Game.isChargeActive(11);
		if (saveLocked) {
			game.switchTab(1);
		} else {
			game.pauseGame();
		}
	}

	/** The prompt is stepped by Game's state 32 itself; the slots are stepped here. */
	public boolean isSaveWindowClosed() {
		return saveLocked ? !game.boxVisible : game.updateState();
	}

	private boolean saveLocked;

	public boolean isNpcIdle() {
		return game.isIdle();
	}

	/**
	 * Sets volumeChanged together with the new value.
	 */
	public void setSoundVolume(int volume) {
		game.volume = volume;
		game.volumeChanged = true;
	}

	/** The next loading screen shows tip tipId of word.txt section 7 instead of the title. */
	public void setLoadingTip(int tipId) {
		game.loadingTipId = tipId;
		game.showLoadingText = true;
	}

	public void playMusic(int musicId) {
		// Builds the file name from the id: 3 loads "/music/sg3.mid".
		game.playMidi("/music/sg" + musicId + ".mid");
		game.updateMusic();
	}

	/**
	 * Channels are numbered from 1: channel 1 sets flagsArray[0], and 0 is out of range.
	 */
	public void setChannelEnabled(int channelIndex, int enabled) {
		game.flagsArray[channelIndex - 1] = (enabled != 0);
	}

	/**
	 * Computes layout sizes from the font and glyph sizes. With a 12-pixel font, lineHeight is 42
	 * and bottomHeight two glyph heights more.
	 */
	public StringUtils(Game game) {
		npcList = new ObjectList();
		textSlotCount = 3;
		textLines = new TextLine[textSlotCount];
		textWidth = Game.contentWidth + (Game.glyphRects[0][Game.widthIndex] << 1);
		textSteps = 3;
		lineHeight = 3 * Game.font.getHeight() + 6;
		// width available for dialog text
		textX = 320 - (Game.glyphRects[0][Game.widthIndex] << 1) - 10;
		// three text lines plus the box borders
		bottomHeight = (Game.glyphRects[0][Game.heightIndex] << 1) + lineHeight;
		faceFrames = 2;
		tintColor = 0xFFFFFF;
		this.game = game;
		// From here npcList and game.activeEntries are the same list.
		this.npcList = this.game.activeEntries;
		new Random(System.currentTimeMillis());
		camera = Game.mapView;
		for (int i = 0; i < textSlotCount; i++) {
			textLines[i] = new TextLine(Game.font.getHeight());
		}
	}

	/**
	 * Returns the lowest slot not held by a queued line, or 0 when the queue is empty or every
	 * slot is taken; textQueue must exist.
	 */
	public int findFreeTextSlot() {
		if (textQueue.size() == 0) {
			return 0;
		}
		for (int i = 0; i < textSlotCount; i++) {
			boolean inUse = false;
			for (int j = 0; j < textQueue.size(); j++) {
				if (i == ((int[]) textQueue.get(j))[0]) {
					inUse = true;
				}
			}
			if (!inUse) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Queues a text line to move from start to end over duration frames, poll with advanceText.
	 * Duration must be positive because advanceText divides by it.
	 */
	public void showTextLine(int lineIndex, int startX, int startY, int endX, int endY, int duration) {
		if (duration <= 0) {
			System.out.println("Wrong in DreamGutAct::paintString()! the frame is minus");
			return;
		}
		if (textQueue == null) {
			textQueue = new ObjectList();
			TextLine.setSource(Game.textTable);
		}
		int slot;
		if ((slot = findFreeTextSlot()) == -1) {
			System.out.println("Wrong in DreamGutAct::paintString()! all the word has been emploied");
			return;
		}
		int[] entry = new int[] { slot, lineIndex, startX, startY, endX, endY, duration, 0 };
		textQueue.add(entry);
		// Laid out at 290 by 240 pixels in the chosen slot.
		Game.drawLabel(Game.dialogPath, textLines[slot], entry[1], 290, 240);
		// The fade uses the current tint and lasts a fifth of the duration: 50 frames give a fade
		// of 10.
		textLines[slot].startFade(tintColor, duration, (duration << 1) / 10);
		textLines[slot].setVisible(true);
	}

	/**
	 * Leaves every field at its default.
	 */
	public StringUtils() {
		super();
	}

	/** The .gut script being played and its arguments; Game drops both before a battle loads. */
	public String currentScript;

	public String[] currentArgs;

	/** Set while the script's own battle (startRealWar) runs. */
	public boolean battleMode;

	/** Set when a scene starts, so the map interface and its buttons are drawn afresh. */
	public boolean uiDirty;

	public boolean buttonsDirty;

	/** Sets the talk state; -1 ends the talk steps. */
	public void setState(int state) {
		speechState = state;
	}

}
