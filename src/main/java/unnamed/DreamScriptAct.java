package unnamed;

import dream.Game;

public class DreamScriptAct {
    Game game;
    int unitSize = 3 * Game.sizeTable[0][Game.rowIndex];
    public int loadStep;
    public int animStep;
    public boolean done;
    int[] params;
    public int frameCount;

    public boolean isScene(String name) {
        return game.currentScene.equals(name);
    }

    public boolean checkVariable(int index, int value) {
        return Game.variables.check(index, value);
    }

    public boolean checkNamedVariable(String name, int index, int value) {
        return Game.variables.check(name, index, value);
    }

    public boolean isObjectInRect(int objectId, int x1, int y1, int w, int h) {
        // In state 32 no object counts as inside any rectangle.
        if (Game.state == 32) return false;

        // Objects are searched before NPCs. The bounds are inclusive, so the rectangle covers w+1
        // by h+1 positions. An object of kind 17 only matches once the game is ready.
        int idx = Game.findIndex(game.objects, objectId);
        if (idx < 0) {
            idx = Game.findIndex(game.npcs, objectId);
            if (idx < 0) return false;
            MapEvent e = (MapEvent) game.npcs.get(idx);
            if (e.x >= x1 && e.x <= x1 + w && e.y >= y1 && e.y <= y1 + h) {
                if (e.kind == 17 && !game.isReady()) return false;
                return true;
            }
        } else {
            MapEvent obj = (MapEvent) game.objects.get(idx);
            if (obj.x >= x1 && obj.x <= x1 + w && obj.y >= y1 && obj.y <= y1 + h) {
                if (obj.kind == 17 && !game.isReady()) return false;
                return true;
            }
        }

        return false;
    }

    public boolean hasObjectCount(int count) {
        // Only NPCs are counted; objects are not.
        return game.npcs.size() >= count;
    }

    public boolean hasObjectOfType(int type) {
        for (int i = 0; i < game.npcs.size(); i++) {
            if (((MapEvent) game.npcs.get(i)).type == type) {
                return true;
            }
        }
        return false;
    }

    public boolean hasItem(int itemId, int amount, int location) {
        int total = 0;

        // Locations 2 and 3 add the stored count to the matching items found in NPC slots. An
        // entry in itemCounts that is large enough returns true at once. Otherwise total keeps the
        // last matching count, and slot matches are added to it.
        if (location == 2 || location == 3) {
            for (int j = 0; j < Game.itemCounts.size(); j++) {
                if (((int[]) Game.itemCounts.get(j))[0] == itemId) {
                    if (((int[]) Game.itemCounts.get(j))[1] >= amount) return true;
                    total = ((int[]) Game.itemCounts.get(j))[1];
                }
            }

            // slot item
            for (int i = 0; i < game.npcs.size(); i++) {
                for (int k = 0; k < ((MapEvent) game.npcs.get(i)).slots.length; k++) {
                    if (((MapEvent) game.npcs.get(i)).valueAt(k) == itemId) {
                        total++;
                    }
                }
            }

            if (total >= amount) {
                return true;
            }
        } else if (location == 1) {
            for (int i = 0; i < Game.itemIds.size(); i++) {
                if (((int[]) Game.itemIds.get(i))[0] == itemId) {
                    // The index found in itemIds is used to read itemCounts, so the two lists must
                    // stay aligned entry for entry.
                    return ((int[]) Game.itemCounts.get(i))[1] >= amount;
                }
            }
        } else {
            System.out.println("Wrong in dreamScriptAct::ifHasItem()! your itemID exceed");
        }

        return false;
    }

    public boolean isObjectEnabled(int objectId) {
        // Assumes the id exists; a negative index from indexOfObject is passed to get unchanged.
        int idx = game.indexOfObject(objectId);
        return ((MapEvent) game.objects.get(idx)).enabled;
    }

    public void clearChoice() {
        game.setChoice(-1);
    }

    public boolean isFinishedAt(int targetPhase) {
        if (game.phase == targetPhase && done) {
            return true;
        }
        return false;
    }

    public void restart() {
        done = false;
        game.reloadStage();
    }

    public boolean isAtPosition(int objId, int anim, int frame) {
        MapEvent event = null;
        int objIdx = game.indexOfObject(objId);
        // If the id is not an object, the last NPC with that id wins. When neither list has it,
        // event stays null.
        if (objIdx < 0) {
            for (int i = 0; i < game.npcs.size(); i++) {
                if (((MapEvent) game.npcs.get(i)).objectId == objId) {
                    event = (MapEvent) game.npcs.get(i);
                }
            }
        } else {
            event = (MapEvent) game.objects.get(objIdx);
        }
        if (event.animation.getSequence() == anim &&
                event.animation.getFrame() == frame - 1) {
            return true;
        }
        return false;
    }

    public void loadScene(String sceneName) {
        game.loadingStage = true;
        // The scene being left is the one previously stored in nextScene, not the old
        // currentScene.
        game.currentScene = game.nextScene;
        game.nextScene = sceneName;
        game.startStage(0, 0, 0, false);
        game.stageTime = 0;
        Game.state = 10;

        if (Game.resetPending) {
            game.saveGame.reset(0);
            Game.resetPending = false;
        }

        // The special transition is set only for this one scene pair and cleared for every other
        // load.
        if (game.nextScene.equals("/spa/1003.spa") && game.currentScene.equals("/spa/0701.spa")) {
            Game.specialTransition = true;
        } else {
            Game.specialTransition = false;
        }
    }

    public void setMapName(String mapName) {
        game.overlays = new ObjectList();
        Game.backdrop.load(mapName);
        Game.mapName = mapName;
    }

    public void changeStage(String stageName) {
        // Resources is cleared once per message in the box and then again before loading the new
        // stage.
        for (int j = 0; j < Game.messageBox.count; j++) {
            Resources.clear();
        }
        Game.stageName = stageName;
        Resources.clear();
        Resources.load(stageName);
    }

    public void placeAt(int x, int y) {
        game.setPosition(x, y);
    }

    /**
     * The movement bounds are the min and max of the two endpoints, and the object starts at the
     * from point. If both points are equal, moveState is 0; otherwise it is 3.
     */
    public void moveObject(int objId, int fromX, int fromY, int toX, int toY) {
        ObjectList list = game.objects;
        int idx = game.indexOfObject(objId);
        if (idx < 0) {
            for (int j = 0; j < game.npcs.size(); j++) {
                if (((MapEvent) game.npcs.get(j)).objectId == objId) {
                    idx = j;
                    list = game.npcs;
                }
            }
            // An id found in neither list leaves the call with no effect.
            if (idx < 0) return;
        }

        MapEvent obj = (MapEvent) list.get(idx);
        obj.minX = fromX <= toX ? fromX : toX;
        obj.minY = fromY <= toY ? fromY : toY;
        obj.maxX = fromX >= toX ? fromX : toX;
        obj.maxY = fromY >= toY ? fromY : toY;
        obj.x = fromX;
        obj.y = fromY;

        if (fromX == toX && fromY == toY) {
            obj.moveState = 0;
        } else {
            obj.moveState = 3;
        }
    }

    public void loadMapData(int mapIndex, int[][][] mapData) {
        game.loadMap(mapIndex, Game.stageName, mapData);
    }

    public void playScript(String scriptName) {
        Game.clearInput(0);
        game.runScript(scriptName);
    }

    public boolean updateFade() {
        if (Game.fade.isDone()) {
            game.fadeImage = null;
            return true;
        } else {
            Game.fade.step();
            return false;
        }
    }

    public void showMessageBox(int text, int idx, int x, int y) {
        Game.messageBox.show(text, idx, x, y);
    }

    public void hideMessageBox() {
        Game.messageBox.hide();
    }

    public boolean isMessageBoxOpen() {
        return Game.messageBox.isOpen();
    }

    public void initStage(String stageIndex) {
        loadStep = 0;
        // stageIndex must be a decimal integer string, or parseInt throws NumberFormatException.
        Game.setStageId(Integer.parseInt(stageIndex));
        game.animation = Game.loadAnimation(0, Game.animData);
        game.initMap(Game.state);
        game.enabledFlags = new boolean[]{true, true, true};

        // The shop name image is loaded only when absent, while the other UI images are reloaded
        // every time.
        if (Game.shopName == null) {
            Game.shopName = Animation.loadImage("/UI/shop_name");
        }
        game.uiImage3 = Animation.loadImage("/UI/ui_3");
        game.loadingActive = true;
        Game.loading = true;
        Game.uiImage1 = Animation.loadImage("/UI/ui_1");
        game.bgOffset = 0;
        game.animation.table = 0;
    }

    /**
     * Advances one step per call and returns true only once step 2 has released the loading
     * assets; until then the caller should keep calling it each frame. If loading is not active it
     * returns true at once.
     */
    public boolean updateLoading() {
        if (!game.loadingActive) return true;

        // Step 0 only initialises and moves on. Step 1 repeats every call, redrawing the window
        // and icon, and never increments loadStep here, so something outside this method must move
        // it to 2.
        switch (loadStep) {
            case 0:
                loadStep++;
                game.init();
                break;
            case 1:
                int dx;
                if (Game.state == 10) {
                    Game.backdrop.draw(Game.backdropId);
                }
                // The outer window is centred on a 320x240 screen and widened by 20 on each side.
                // With viewWidth 200 it starts at x=40 and is 240 wide.
                game.drawWindow((320 - Game.viewWidth) / 2 - 20, (240 - Game.viewHeight) / 2, Game.viewWidth + 40, Game.viewHeight);

                dx = (320 - Game.viewWidth + 2 * Game.sizeTable[0][Game.colIndex]) / 2;
                int dy = (240 - Game.viewHeight + 2 * Game.sizeTable[0][Game.rowIndex]) / 2;
                game.drawWindow(dx - 20, dy, Game.viewWidth - 2 * Game.sizeTable[0][Game.colIndex] + 30, Game.viewHeight - 2 * Game.sizeTable[0][Game.rowIndex] - Game.sizeTable[Game.bottomRow][Game.rowIndex], game.bgImage, game.animation);
                Game.drawIcon(4, (320 - (Game.iconTable[Game.iconRow][Game.colIndex] << 1) - Game.iconTable[0][Game.colIndex]) / 2, (240 - Game.viewHeight) / 2 - 17, false);
                break;
            case 2:
                Game.shopName = null;
                game.uiImage3 = null;
                Game.releaseAssets();
                game.loadingActive = false;
                Game.loading = false;
                Game.uiImage1 = null;
                Game.loadedImage = null;
                return true;
        }

        if (game.waitingChoice) {
            game.isChoiceDone(Game.choiceIndex);
        }

        // The stage is only updated while in step 1, after the drawing done in the switch above.
        if (loadStep == 1) {
            game.updateStage();
        }
        return false;
    }

    /**
     * Resets both counters and the game phase so that updateAnimation starts again from step 0.
     */
    public void setParams(int[] values) {
        this.params = values;
        animStep = 0;
        frameCount = 0;
        game.phase = 1;
        game.actionIndex = 0;
    }

    /**
     * Steps 0, 1, 3 and 4 each last one call. Step 2 repeats, counting frames, until isInside
     * reports the inner rectangle. Step 4 sets done and wraps animStep to 0, so a further call
     * would run the action again.
     */
    public boolean updateAnimation() {
        switch (animStep) {
            case 0:
                animStep++;
                game.runAction(params);
                break;
            case 1:
                animStep++;
                frameCount = 0;
                break;
            case 2:
                Game.backdrop.draw(Game.backdropId);
                game.drawWindow((320 - Game.viewWidth) / 2, (240 - Game.viewHeight) / 2, Game.viewWidth, Game.viewHeight);

                // The inner rectangle is the view inset by sizeTable[0] on each side. With a
                // 200x160 view and insets of 10, it is x=70, y=50, w=180, h=140.
                if (game.isInside((320 - Game.viewWidth + 2 * Game.sizeTable[0][Game.colIndex]) / 2, (240 - Game.viewHeight + 2 * Game.sizeTable[0][Game.rowIndex]) / 2, Game.viewWidth - 2 * Game.sizeTable[0][Game.colIndex], Game.viewHeight - 2 * Game.sizeTable[0][Game.rowIndex])) {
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
        // Input is cleared on every call, including the call that finishes, so no key press leaks
        // through while this runs.
        Game.clearInput(0);
        return done;
    }

    public void playMusic(int bgmIndex) {
        // In scene _0040, music plays only when variable 7 holds 1. For example, bgmIndex 5 loads
        // /music/sg5.mid.
        if (!game.currentScene.equals("/spa/_0040.spa") || this.checkVariable(7, 1)) {
            game.loadMusic(new StringBuffer().append("/music/sg").append(bgmIndex).append(".mid").toString());
            game.play();
        }
    }

    public boolean isFlagSet(int flag) {
        return Game.hasFlag(flag);
    }

    public void triggerEffect(int effectId) {
        // Effect 12 also marks an effect as pending before it is applied.
        if (effectId == 12) {
            game.effectPending = true;
        }
        game.applyEffect(effectId);
    }

    public boolean isTransitionDone() {
        return game.isChoiceDone(Game.choiceIndex);
    }

    public void setDelay(int delay) {
        game.delayTime = delay;
        game.delayed = true;
    }

    public void setBoolFlag(String value) {
        // Only the exact string "true" sets the flag; anything else clears it.
        if (value.equals("true")) {
            Game.boolFlag = true;
        } else {
            Game.boolFlag = false;
        }
    }

    public void setCurrentName(String name) {
        Game.currentName = name;
    }

    public void setSwitch(int switchIndex, int value) {
        // switchIndex is 1-based, and any non-zero value turns the switch on.
        game.switches[switchIndex - 1] = value != 0;
    }

    public DreamScriptAct(Game game) {
        this.game = game;
    }
}
