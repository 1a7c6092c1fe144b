/*
 * Lets scripts query and change the state of a shared Game: the scene, script variables, object
 * positions, items and flags, plus scene loads, moves, music and message boxes. Two step machines
 * carry work that spans frames. initStage followed by per-frame updateLoading runs a shop screen
 * through loadStep 0 to 2. setParams followed by per-frame updateAnimation runs a dialog through
 * animStep 0 to 4 and then sets done. isFinishedAt reads done together with game.cameraY, which
 * setParams sets to 1, and restart clears done again.
 */
package unnamed;

import dream.Game;

public class DreamScriptAct {
    Game game;
    /**
     * Three glyph heights, read from the static Game.glyphRects table when the object is built.
     */
    int unitSize = 3 * Game.glyphRects[0][Game.heightIndex];
    /**
     * Shop step: 0 runs game.init, 1 draws and takes input each frame, 2 releases the shop images
     * and ends. initStage resets it, and this class itself only moves it from 0 to 1.
     */
    public int loadStep;
    /**
     * Dialog step: 0 opens the dialog, 1 zeroes frameCount, 2 draws until updateDialog reports
     * true, 3 passes one frame, 4 sets done and wraps back to 0.
     */
    public int animStep;
    /**
     * Set by updateAnimation step 4 and cleared only by restart; setParams leaves it as it is.
     */
    public boolean done;
    /**
     * Handed unchanged to game.showDialog when animStep is 0.
     */
    int[] params;
    /**
     * Counts the frames spent in dialog step 2; both setParams and step 1 zero it.
     */
    public int frameCount;
    /**
     * Script mode read by Game on the map: above 0 the hero does not walk, and 2 also stops the
     * map being drawn. No script action sets it, so it stays 0.
     */
    public int mode;

    /**
     * Compares against game.mapPath. After loadScene, that field holds the previous spritePath,
     * not the scene just requested.
     */
    public boolean isScene(String name) {
        return game.mapPath.equals(name);
    }

    public boolean checkVariable(int index, int value) {
        return Game.scriptPlayer.checkState(index, value);
    }

    public boolean checkNamedVariable(String name, int index, int value) {
        return Game.scriptPlayer.checkStateIn(name, index, value);
    }

    /**
     * Returns false whenever Game.nextState is 32. Active entries are searched before party units.
     * Both edges of the rectangle are inclusive, so x1=10 and w=5 accept posX 10 to 15. A unit of
     * npcKind 17 is rejected while game.isTileWalkable() is false.
     */
    public boolean isObjectInRect(int objectId, int x1, int y1, int w, int h) {
        if (Game.nextState == 32) return false;

        int idx = Game.indexOfEntry(game.activeEntries, objectId);
        if (idx < 0) {
            idx = Game.indexOfEntry(game.partyUnits, objectId);
            if (idx < 0) return false;
            UnitData e = (UnitData) game.partyUnits.get(idx);
            if (e.posX >= x1 && e.posX <= x1 + w && e.posY >= y1 && e.posY <= y1 + h) {
                if (e.npcKind == 17 && !game.isTileWalkable()) return false;
                return true;
            }
        } else {
            UnitData obj = (UnitData) game.activeEntries.get(idx);
            if (obj.posX >= x1 && obj.posX <= x1 + w && obj.posY >= y1 && obj.posY <= y1 + h) {
                if (obj.npcKind == 17 && !game.isTileWalkable()) return false;
                return true;
            }
        }

        return false;
    }

    /**
     * True when the party holds at least count units, so a count of 0 is always true.
     */
    public boolean hasObjectCount(int count) {
        return game.partyUnits.size() >= count;
    }

    public boolean hasObjectOfType(int type) {
        for (int i = 0; i < game.partyUnits.size(); i++) {
            if (((UnitData) game.partyUnits.get(i)).unitId == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * For locations 2 and 3, any single allItems entry with this id and a count of at least amount
     * answers true. Otherwise total keeps the count of the last matching entry and gains one for
     * each party buff-target slot holding the id. For example, a stored count of 2, one slot and
     * an amount of 3 give 3, which is true.
     */
    public boolean hasItem(int itemId, int amount, int location) {
        int total = 0;

        if (location == 2 || location == 3) {
            for (int j = 0; j < Game.allItems.size(); j++) {
                if (((int[]) Game.allItems.get(j))[0] == itemId) {
                    if (((int[]) Game.allItems.get(j))[1] >= amount) return true;
                    total = ((int[]) Game.allItems.get(j))[1];
                }
            }

            // slot item
            for (int i = 0; i < game.partyUnits.size(); i++) {
                for (int k = 0; k < ((UnitData) game.partyUnits.get(i)).buffTargets.length; k++) {
                    if (((UnitData) game.partyUnits.get(i)).getBuffTarget(k) == itemId) {
                        total++;
                    }
                }
            }

            if (total >= amount) {
                return true;
            }
        } else if (location == 1) {
            // The count compared is the one in Game.allItems at the index where Game.defaultList
            // matched the id.
            for (int i = 0; i < Game.defaultList.size(); i++) {
                if (((int[]) Game.defaultList.get(i))[0] == itemId) {
                    return ((int[]) Game.allItems.get(i))[1] >= amount;
                }
            }
        } else {
            // Any location other than 1, 2 or 3 prints this line and answers false.
            System.out.println("Wrong in dreamScriptAct::ifHasItem()! your itemID exceed");
        }

        return false;
    }

    public boolean isObjectEnabled(int objectId) {
        // An id that is not an object is not enabled.
        int idx = game.indexOfActive(objectId);
        return idx >= 0 && ((UnitData) game.activeEntries.get(idx)).isAlive;
    }

    public void clearChoice() {
        game.selectEntry(-1);
    }

    /**
     * Needs both conditions: done must be set and game.cameraY must equal targetPhase.
     */
    public boolean isFinishedAt(int targetPhase) {
        if (game.cameraY == targetPhase && done) {
            return true;
        }
        return false;
    }

    /**
     * animStep is not touched here, because step 4 has already wrapped it to 0.
     */
    public void restart() {
        done = false;
        game.clearResult();
    }

    public boolean isAtPosition(int objId, int anim, int frame) {
        UnitData event = null;
        int objIdx = game.indexOfActive(objId);
        // If the id is not an object, the last NPC with that id wins. When neither list has it,
        // event stays null and the answer is false.
        if (objIdx < 0) {
            for (int i = 0; i < game.partyUnits.size(); i++) {
                if (((UnitData) game.partyUnits.get(i)).spawnMode == objId) {
                    event = (UnitData) game.partyUnits.get(i);
                }
            }
        } else {
            event = (UnitData) game.activeEntries.get(objIdx);
        }
        // frame is 1-based against the sprite's 0-based frame, so frame 3 matches getFrame() == 2.
        if (event != null && event.sprite.getSequence() == anim &&
                event.sprite.getFrame() == frame - 1) {
            return true;
        }
        return false;
    }

    public void loadScene(String sceneName) {
        // The current spritePath becomes mapPath before the new scene name replaces it, and
        // nextState 10 is requested.
        game.silentLoad = true;
        game.mapPath = game.spritePath;
        game.spritePath = sceneName;
        game.showPanel(0, 0, 0, false);
        game.battleResult = 0;
        Game.nextState = 10;

        if (Game.resetPending) {
            game.resetSave(0);
            Game.resetPending = false;
        }

        // specialTransition is set only for this one pair of old and new paths and is cleared on
        // every other load.
        if (game.spritePath.equals("/spa/1003.spa") && game.mapPath.equals("/spa/0701.spa")) {
            Game.specialTransition = true;
        } else {
            Game.specialTransition = false;
        }
    }

    public void setMapName(String mapName) {
        // A fresh ObjectList replaces Game.actorList before the map loads.
        Game.actorList = new ObjectList();
        Game.mapView.loadMap(mapName);
        Game.currentLevelName = mapName;
    }

    public void changeStage(String stageName) {
        // GameWorld.clear runs messageBoxCount times and once more after dialogPath changes, so a
        // count of 2 gives three calls.
        for (int j = 0; j < Game.messageBoxCount; j++) {
            GameWorld.clear();
        }
        Game.dialogPath = stageName;
        GameWorld.clear();
        Game.loadStageResources(stageName);
    }

    public void placeAt(int x, int y) {
        game.setPosition(x, y);
    }

    /**
     * Looks in active entries first, then takes the last party unit whose spawnMode equals objId.
     * An id found in neither list changes nothing.
     */
    public void moveObject(int objId, int fromX, int fromY, int toX, int toY) {
        ObjectList list = game.activeEntries;
        int idx = game.indexOfActive(objId);
        if (idx < 0) {
            for (int j = 0; j < game.partyUnits.size(); j++) {
                if (((UnitData) game.partyUnits.get(j)).spawnMode == objId) {
                    idx = j;
                    list = game.partyUnits;
                }
            }
            if (idx < 0) return;
        }

        UnitData obj = (UnitData) list.get(idx);
        // The bounds are the corner-wise min and max. Moving from (5,8) to (2,8) gives min (2,8)
        // and max (5,8), and the position starts at (5,8).
        obj.spawnMinX = fromX <= toX ? fromX : toX;
        obj.spawnMinY = fromY <= toY ? fromY : toY;
        obj.spawnMaxX = fromX >= toX ? fromX : toX;
        obj.spawnMaxY = fromY >= toY ? fromY : toY;
        obj.posX = fromX;
        obj.posY = fromY;

        // waitTimer is 0 when start and end coincide and 3 otherwise.
        if (fromX == toX && fromY == toY) {
            obj.waitTimer = 0;
        } else {
            obj.waitTimer = 3;
        }
    }

    public void loadMapData(int mapIndex, int[][][] mapData) {
        game.setEntryData(mapIndex, Game.dialogPath, mapData);
    }

    public void playScript(String scriptName) {
        Game.clearKeys(0);
        game.showMessage(scriptName);
    }

    /**
     * Called each frame: it steps the fade once and returns false, then on the frame the fade is
     * done it drops fadeImage and returns true.
     */
    public boolean updateFade() {
        if (Game.isFadeDone()) {
            game.fadeImage = null;
            return true;
        } else {
            Game.stepFade();
            return false;
        }
    }

    public void showMessageBox(int text, int idx, int x, int y) {
        Game.showMessageBox(text, idx, x, y);
    }

    public void hideMessageBox() {
        Game.hideMessageBox();
    }

    public boolean isMessageBoxOpen() {
        return Game.isMessageBoxOpen();
    }

    /**
     * stageIndex must parse as an int, or Integer.parseInt throws NumberFormatException. The shop
     * list shown is result 0 for the current Game.gridIndex, with its selection and scroll at the
     * top. The icon image is loaded only when absent and stays until step 2 nulls it.
     */
    public void initStage(String stageIndex) {
        loadStep = 0;
        Game.loadShopResults(Integer.parseInt(stageIndex));
        game.currentList = Game.getShopResult(0, Game.gridIndex);
        game.setScreenState(Game.nextState);
        game.enabledTabs = new boolean[]{true, true, true};

        if (Game.iconImage == null) {
            Game.iconImage = Animation.loadImage("/UI/shop_name");
        }
        game.iconSheet = Animation.loadImage("/UI/ui_3");
        game.shopOpen = true;
        Game.loading = true;
        Game.buttonImage = Animation.loadImage("/UI/ui_1");
        game.scrollTop = 0;
        game.currentList.selection = 0;
    }

    public boolean updateLoading() {
        // Answers true at once when no shop is open.
        if (!game.shopOpen) return true;

        switch (loadStep) {
            case 0:
                loadStep++;
                game.init();
                break;
            case 1:
                int dx;
                if (Game.nextState == 10) {
                    Game.mapView.render(Game.screenGraphics);
                }
                // The outer window is centred on a 320x240 screen and widened by 20 on each side; it
                // has the list panels' size (panelWidth, as drawListPanel): 176 wide, it starts at x=52.
                game.drawPanel((320 - Game.panelWidth) / 2 - 20, (240 - Game.panelHeight) / 2, Game.panelWidth + 40, Game.panelHeight);

                // dx and dy centre the inner area, inset by one glyph on each side. The shop panel
                // is then shifted 20 left and made 30 wider than that inset area.
                dx = (320 - Game.panelWidth + 2 * Game.glyphRects[0][Game.widthIndex]) / 2;
                int dy = (240 - Game.panelHeight + 2 * Game.glyphRects[0][Game.heightIndex]) / 2;
                game.drawShopPanel(dx - 20, dy, Game.panelWidth - 2 * Game.glyphRects[0][Game.widthIndex] + 30, Game.panelHeight - 2 * Game.glyphRects[0][Game.heightIndex] - Game.glyphRects[Game.boxBorder2][Game.heightIndex], game.barMax, game.currentList);
                // The button is centred on two cap widths plus one body width and sits 17 above
                // the top of the panel.
                Game.drawButton(4, (320 - (Game.buttonRects[Game.buttonCapRow][Game.widthIndex] << 1) - Game.buttonRects[0][Game.widthIndex]) / 2, (240 - Game.panelHeight) / 2 - 17, false);
                break;
            case 2:
                Game.iconImage = null;
                game.iconSheet = null;
                Game.releaseAssets();
                game.shopOpen = false;
                Game.loading = false;
                Game.buttonImage = null;
                Game.loadedImage = null;
                return true;
        }

        // Input is handled in steps 0 and 1 while the box is visible. The menu updates only in
        // step 1, which includes the frame on which step 0 advanced.
        if (game.boxVisible) {
            game.processInput(Game.pendingEvent);
        }

        if (loadStep == 1) {
            game.updateMenu();
        }
        return false;
    }

    /**
     * Prepares a dialog run: steps and frame count restart, cameraY becomes 1, and the selection
     * returns to the first entry.
     */
    public void setParams(int[] values) {
        this.params = values;
        animStep = 0;
        frameCount = 0;
        game.cameraY = 1;
        game.selectedIndex = 0;
    }

    /**
     * Needs at least five calls: steps 0 and 1, one or more step-2 frames, then steps 3 and 4.
     * Step 4 sets done, so that call returns true. Keys are cleared on every call.
     */
    public boolean updateAnimation() {
        switch (animStep) {
            case 0:
                animStep++;
                game.showDialog(params);
                break;
            case 1:
                animStep++;
                frameCount = 0;
                break;
            case 2:
                Game.mapView.render(Game.screenGraphics);
                game.drawPanel((320 - Game.panelWidth) / 2, (240 - Game.panelHeight) / 2, Game.panelWidth, Game.panelHeight);

                // The box has the size showDialog lays the prompt out for (panelWidth x panelHeight);
                // the inner rectangle is it inset by glyphRects[0] on each side.
                if (game.updateDialog((320 - Game.panelWidth + 2 * Game.glyphRects[0][Game.widthIndex]) / 2, (240 - Game.panelHeight + 2 * Game.glyphRects[0][Game.heightIndex]) / 2, Game.panelWidth - 2 * Game.glyphRects[0][Game.widthIndex], Game.panelHeight - 2 * Game.glyphRects[0][Game.heightIndex])) {
                    animStep++;
                }
                frameCount++;
                break;
            case 3:
                animStep++;
                break;
            case 4:
                done = true;
                animStep = 0;
                break;
        }
        Game.clearKeys(0);
        return done;
    }

    public void playMusic(int bgmIndex) {
        // On map "/spa/_0040.spa", music plays only while variable 7 equals 1. bgmIndex 5 builds
        // "/music/sg5.mid".
        if (!game.mapPath.equals("/spa/_0040.spa") || this.checkVariable(7, 1)) {
            game.playMidi(new StringBuffer().append("/music/sg").append(bgmIndex).append(".mid").toString());
            game.updateMusic();
        }
    }

    public boolean isFlagSet(int flag) {
        return Game.isChargeActive(flag);
    }

    public void triggerEffect(int effectId) {
        // Effect 12 also sets game.vanilla before the tab switch.
        if (effectId == 12) {
            game.vanilla = true;
        }
        game.switchTab(effectId);
    }

    public boolean isTransitionDone() {
        return game.processInput(Game.pendingEvent);
    }

    public void setDelay(int delay) {
        game.effectDelay = delay;
        game.waitingEffect = true;
    }

    public void setBoolFlag(String value) {
        // Only the exact, case-sensitive string "true" sets the flag; any other text clears it,
        // and a null value throws.
        if (value.equals("true")) {
            Game.boolFlag = true;
        } else {
            Game.boolFlag = false;
        }
    }

    public void setCurrentName(String name) {
        Game.recordKey = name;
    }

    public void setSwitch(int switchIndex, int value) {
        // Switches are 1-based: switchIndex 1 writes flagsArray[0], and 0 throws
        // ArrayIndexOutOfBoundsException. Any nonzero value turns the switch on.
        game.flagsArray[switchIndex - 1] = value != 0;
    }

    /**
     * Called by Game once per frame on the map while Game.shopOpen is set. An
     * open purchase prompt sets soundOn, which stops the ScriptPlayer stepping the shop; the shop
     * steps here then.
     */
    public void update() {
        if (Game.soundOn) {
            updateLoading();
        }
    }

    /**
     * Keeps the Game that every instance method reads and writes; unitSize comes from static data,
     * not from this argument.
     */
    public DreamScriptAct(Game game) {
        this.game = game;
    }
}
