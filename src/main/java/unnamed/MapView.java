/*
 * Loads a tile map named by a row of Game.itemNames, spawns units from the marker layer, and draws
 * one game frame for each render(Graphics) call. loadMap must run first: initMap builds tileMap,
 * the sprite list and the collision grid, and render, addSprite and the movement checks all depend
 * on them. A frame removes finished sprites, runs each sprite's AI, sorts sprites by y, then draws
 * tile layers, masks, sprites, the interaction cursor, rain, leaves and a name banner, and updates
 * camera shake and flashes. The camera, view size, rain arrays, collision grid and path finder are
 * static, so every instance shares them. The movement checks read layer 1, where a cell value of 0
 * is open ground.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-map viewport: map loading, camera, depth-sorted sprite rendering,
 * rain, falling leaves, screen shake and flash, and tile collision checks.
 */
public final class MapView {
    /**
     * Created by initMap. render and the collision checks use its layers this way: layer 0 gives
     * the map size and centring, layer 1 holds collision values, layer 2 holds spawn markers, and
     * layers 3 and 4 are drawn below and above the sprites.
     */
    public TileMap tileMap;

    /**
     * Set again by loadMapData. It is the same name that findMapIndex matched against the
     * Game.itemNames keys.
     */
    public String mapName;
    /**
     * Field 1 of the map's Game.itemNames row. It is drawn in the banner at the end of render, and
     * its string width sets the banner size.
     */
    public String displayName;
    /**
     * Field 2 of the map's row, parsed with Integer.parseInt, so a field that is not numeric
     * throws NumberFormatException.
     */
    public int mapLevel;
    /**
     * The last field of the map's row. Any flag pairs between field 3 and this field are read by
     * loadMap.
     */
    public String mapFile;

    /**
     * Taken from getTileHeight(0) in initMap. toTileX clamps results to columns - 1, and
     * pixelWidth is this value times 16.
     */
    private int columns;   // tile columns across
    /**
     * Taken from getTileWidth(0) in initMap. toTileY clamps results to rows - 1, and pixelHeight
     * is this value times 16.
     */
    private int rows;      // tile rows down

    /**
     * Map size in pixels at 16 pixels per tile, e.g. 40 columns give 640. Leaf groups are spawned
     * and removed against this edge, and centerCameraOn clamps against it.
     */
    public int pixelWidth;
    public int pixelHeight;

    /**
     * Static top-left corner of the view in map pixels, shared by every instance. Drawing
     * subtracts it from positions, and overlaps culls against it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Static view size, set to 320 by 240 in initMap and zero until then. clampStep, overlaps and
     * the rain wrap all read it.
     */
    private static int viewWidth;
    private static int viewHeight;

    /**
     * Recreated by each initMap and set to null by dispose. Only the first loop in render checks
     * it for null, so render and addSprite must not run between dispose and the next load.
     */
    public ObjectList sprites;

    /**
     * Seeded from the clock in the constructor. randomRange, rain, leaves and shake offsets all
     * draw from it.
     */
    private Random random;
    /**
     * Horizontal shift that centres a map narrower than 320 pixels. render sets it, translates the
     * Graphics by it at the start of a frame and undoes the translation at the end.
     */
    public static int clipOffsetX;

    /**
     * Layer numbers passed to TileMap.load for every map.
     */
    private static int[] layerIndices = {0, 1, 2, 3, 4};
    /**
     * MapRegion records built from type 2 markers. The list is created once in the constructor, so
     * entries for earlier maps survive later initMap calls.
     */
    public ObjectList triggers;

    /* ---------------------------------------------------------------- */

    public final void loadMapData(String mapName) {
        this.mapName = mapName;
        int index = findMapIndex(mapName);
        displayName = Game.itemNames[index][1];
        mapFile = Game.itemNames[index][Game.itemNames[index].length - 1];
        mapLevel = Integer.parseInt(Game.itemNames[index][2]);
    }

    /**
     * Returns the first row whose key appears inside mapName at a position after 0, and returns -1
     * when no row matches. For example, mapName "/m1" matches key "m1" because indexOf returns 1,
     * but a mapName exactly equal to the key gives 0 and does not match.
     */
    private static int findMapIndex(String mapName) {
        for (int i = 0; i < Game.itemNames.length; i++) {
            if (mapName.indexOf(Game.itemNames[i][0]) > 0) {
                return i;
            }
        }
        System.out.println("Error in MyMap::getMapNameIndex() ! do not find the map with name:" + mapName);
        return -1;
    }

    private int toTileX(int pixelX) {
        // Whole-tile division with the upper end clamped. With 20 columns, pixel 500 gives 31,
        // which is clamped to 19. Small negative pixels truncate toward 0: -5 gives 0, while -17
        // gives -1.
        return (pixelX / 16) >= columns - 1 ? columns - 1 : pixelX / 16;
    }

    private int toTileY(int pixelY) {
        return (pixelY / 16) >= rows - 1 ? rows - 1 : pixelY / 16;
    }

    public static int tileCenterX(int tile) {
        // Shift by 4 multiplies by the 16-pixel tile size, so tile 3 has its centre at 48 + 8 =
        // 56.
        return (tile << 4) + 8;
    }

    public static int tileCenterY(int tile) {
        return (tile << 4) + 8;
    }

    /**
     * Called with the view size as position, the map size as extent and the target coordinate as
     * limit; it returns the camera coordinate. A map no larger than the view gives 0. Otherwise
     * the view is centred on the target and clamped to both map edges. With a view of 320 and a
     * map of 640: target 600 gives 320, target 200 gives 40, and target 100 gives -60, which is
     * raised to 0.
     */
    private static int clampStep(int position, int extent, int limit) {
        if (position < extent) {
            if (extent - (position >> 1) <= limit) {
                return extent - position;
            }
            int delta = limit - (position >> 1);
            return delta < 0 ? 0 : delta;
        }
        return 0;
    }

    /* ---------------------------------------------------------------- */

    public MapView(Game game) {
        // Builds triggers here rather than in initMap so the regions outlive map changes. sprites,
        // tileMap and the grid stay null until loadMap runs.
        this.game = game;
        random = new Random(System.currentTimeMillis());
        triggers = new ObjectList();
    }

    public final void addSprite(UnitData spriteInstance) {
        // sprites is created only by initMap, so this needs a loaded map.
        sprites.add(spriteInstance);
    }

    public final void removeSprite(UnitData entity) {
        // Removing from an empty list is skipped. Otherwise the entity is removed if it is
        // present.
        if (sprites.size() > 0) {
            sprites.remove(entity);
        }
    }

    /**
     * Row layout: field 0 is the key, 1 the display name, 2 the level, and the last field the
     * file. Everything from field 3 up to the file is read as name/value flag pairs. For example,
     * 8 fields give (8 - 4) / 2 = 2 pairs: names at 3 and 5, values at 4 and 6. With 5 fields,
     * integer division gives 0 pairs and two empty arrays.
     */
    public final void loadMap(String mapName) {
        int index = findMapIndex(mapName);

        int fieldCount = Game.itemNames[index].length;
        if (fieldCount > 4) {
            String[] flagNames = new String[(fieldCount - 4) / 2];
            String[] flagValues = new String[(fieldCount - 4) / 2];

            for (int i = 0; i < (fieldCount - 4) / 2; i++) {
                flagNames[i] = Game.itemNames[index][(i << 1) + 3];
                flagValues[i] = Game.itemNames[index][(i << 1) + 1 + 3];
            }

            initMap(mapName, 320, 240, flagNames, flagValues);
        } else {
            initMap(mapName, 320, 240, null, null);
        }
    }

    /* ---------------------------------------------------------------- */

    private Game game;

    /**
     * The width and height arguments are not read; the view is fixed at 320 by 240. The order
     * matters: the map must load before its layer 0 size sets rows and columns, and those must be
     * set before the grid and path finder are sized.
     */
    private void initMap(String mapName, int viewportWidth, int viewportHeight, String[] flagNames, String[] flagValues) {
        this.mapName = mapName;
        sprites = new ObjectList();

        tileMap = new TileMap(320, 240, 16, 16);
        tileMap.load(mapName, layerIndices, flagNames, flagValues);

        viewWidth = 320;
        viewHeight = 240;

        rows = tileMap.getTileWidth(0);
        columns = tileMap.getTileHeight(0);
        pixelWidth = columns << 4;
        pixelHeight = rows << 4;

        loadMapData(mapName);

        int columnCount = columns;
        // Static grid of rows by columns bytes, handed to a new static PathFinder. refreshSprite
        // later asks that PathFinder for routes.
        collisionGrid = new byte[rows][columnCount];
        pathFinder = new PathFinder(collisionGrid);

        // Units spawned by an earlier load stay in game.actorList. While that list has entries,
        // they are added back as sprites and the marker layer is not read again.
        if (this.game.actorList.size() != 0) {
            for (int i = 0; i < this.game.actorList.size(); i++) {
                UnitData ev = (UnitData) this.game.actorList.get(i);
                addSprite(ev);
            }
            return;
        }

        // read the markers on layer 2 and spawn an event for every non-empty cell
        int layerWidth = tileMap.getTileWidth(2);
        int layerHeight = tileMap.getTileHeight(2);

        // The first coordinate given to getCellValue ends up in posY, and the second in posX. For
        // example, a marker read at (col 3, row 5) spawns a unit at x 80, y 48.
        for (int col = 0; col < layerWidth; col++) {
            for (int row = 0; row < layerHeight; row++) {
                int typeId = tileMap.getCellValue(2, col, row);
                if (typeId == 0) {
                    continue;
                }

                int col2 = col;
                int row2 = row;
                boolean triggerSeen = false;

                // Type 2 markers are tracked per map in triggers, with cells stored as row,
                // column. A stored cell whose flag is set spawns as type 1 instead. Slots holding
                // -1, -1 are free. The first type 2 marker seen for a map creates its MapRegion
                // with that cell in slot 0.
                if (typeId == 2) {
                    for (int i = 0; i < triggers.size(); i++) {
                        MapRegion ch = (MapRegion) triggers.get(i);
                        if (ch.mapName.equals(mapName)) {
                            triggerSeen = true;
                            boolean cellFound = false;

                            for (int n = 0; n < ch.cells.length; n++) {
                                if (ch.cells[n][0] == row2 && ch.cells[n][1] == col2) {
                                    cellFound = true;
                                    if (ch.cleared[n]) {
                                        typeId = 1;
                                    }
                                }
                            }

                            if (!cellFound) {
                                for (int n = 0; n < ch.cells.length; n++) {
                                    if (ch.cells[n][0] == -1 && ch.cells[n][1] == -1) {
                                        ch.cells[n][0] = row2;
                                        ch.cells[n][1] = col2;
                                        ch.cleared[n] = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Runs only when no region has this map's name. When several regions share the
                    // name, the loop above updates each of them. A cell not found in a region with
                    // no free slot is stored in none.
                    if (!triggerSeen) {
                        MapRegion ch = new MapRegion(mapName);
                        ch.cells[0][0] = row;
                        ch.cells[0][1] = col;
                        ch.cleared[0] = false;
                        triggers.add(ch);
                    }
                }

                // Type 2 markers already marked cleared have become type 1 here. initMapNpc
                // receives the negated type, -1 or -2.
                int evType = typeId;
                int col3 = col2;
                int row3 = row2;

                UnitData ev = new UnitData();
                ev.initMapNpc(-evType, 0);
                // Spawn box reaching 2 tiles either side of the marker. A marker at row3 = 5 gives
                // x from 48 to 112 around posX 80. The box centre is later used to measure how far
                // a unit has strayed.
                ev.spawnMinX = (row3 - 2) * 16;
                ev.spawnMaxX = (row3 + 2) * 16;
                ev.spawnMinY = (col3 - 2) * 16;
                ev.spawnMaxY = (col3 + 2) * 16;

                ev.posX = row3 * 16;
                ev.posY = col3 * 16;

                // Adding the unit to actorList makes the next initMap reuse it instead of reading
                // markers again.
                this.game.actorList.add(ev);
                UnitData addedEvent = ev;
                addSprite(addedEvent);
            }
        }
    }

    /**
     * After this, sprites and collisionGrid are null, so render and addSprite need a new loadMap
     * first. The PathFinder is static and shared, and it is reset here.
     */
    public final void dispose() {
        sprites.clear();
        sprites = null;
        tileMap.clear();
        pathFinder.reset();
        collisionGrid = null;
    }

    /**
     * Overload that only queues the unit as a sprite; the drawing itself happens in
     * render(Graphics).
     */
    public final void render(UnitData entity) {
        addSprite(entity);
    }

    public final void drawSprite2(UnitData event) {
        addSprite(event);
    }

    /* ---------------------------------------------------------------- */

    public static void setCamera(int camX, int camY) {
        cameraX = camX;
        cameraY = camY;
    }

    public final void centerCameraOn(UnitData target) {
        // A vertical target a quarter view above the unit (60 pixels of 240) centres the camera
        // higher, so the unit appears below the middle of the screen.
        int camX = clampStep(viewWidth, pixelWidth, target.posX);
        int camY = clampStep(viewHeight, pixelHeight, target.posY - viewHeight / 4);
        setCamera(camX, camY);
    }

    /* ---------------------------------------------------------------- */
    /* rendering pipeline */
    /* ---------------------------------------------------------------- */

    public final void render(Graphics g) {
        // Order within a frame: remove finished sprites, centre, run AI, sort, draw the map,
        // layers and sprites, then apply effects. Camera changes from shake at the end take effect
        // on the next frame.
        int i;
        if (sprites != null) {
            for (i = 0; i < sprites.size(); i++) {
                UnitData spriteInstance = (UnitData) sprites.get(i);

                // Sprites in animState 11 are removed here. Stepping i back makes sure the element
                // that moves into the freed slot is still checked.
                if (spriteInstance.animState == 11) {
                    removeSprite(spriteInstance);
                    i--;
                }
            }
        }

        // Half of whatever the 320-pixel screen leaves after getTileHeight(0) * getBaseWidth(0)
        // pixels. If that product is 240, the offset is 40: a 40-pixel black bar is filled on the
        // left and drawing is shifted right by 40.
        clipOffsetX = (320 - tileMap.getTileHeight(0) * tileMap.getBaseWidth(0)) / 2;
        if (clipOffsetX > 0) {
            clipOffsetX = (320 - tileMap.getTileHeight(0) * tileMap.getBaseWidth(0)) / 2;
            g.setClip(0, 0, 640, 240);
            g.setColor(0);
            g.fillRect(0, 0, clipOffsetX, 240);
            g.translate(clipOffsetX, 0);
        }

        // AI runs before sorting, so the draw order uses this frame's positions.
        for (int i1 = 0; i1 < sprites.size(); i1++) {
            ((UnitData) sprites.get(i1)).updateNpcAi();
        }

        ObjectList sortList = sprites;

        // insertion sort by y; kind 507 is compared with a 15 pixel offset
        for (int i2 = 1; i2 < sortList.size(); i2++) {
            for (int i3 = i2; i3 > 0; i3--) {
                UnitData current = (UnitData) sortList.get(i3);

                UnitData previous = (UnitData) sortList.get(i3 - 1);

                UnitData candidate = current;

                boolean sortKey;
                // Plain sprites are ordered by posY. Kind 507 counts as 15 pixels lower than its
                // posY when compared with other kinds. Example: a kind-507 sprite at y 100
                // followed by a plain sprite at y 110 swaps, because 110 < 115, so the plain
                // sprite is drawn first. The inner loop stops at the first pair already in order,
                // which makes this an insertion sort.
                if (current.npcKind != 507 || previous.npcKind == 507) {
                    if (previous.npcKind == 507 && candidate.npcKind != 507) {
                        sortKey = candidate.posY < previous.posY + 15 ? true : false;
                    } else {
                        sortKey = candidate.posY < previous.posY ? true : false;
                    }
                } else {
                    sortKey = candidate.posY + 15 < previous.posY ? true : false;
                }

                if (!sortKey) {
                    break;
                }

                UnitData swapped = (UnitData) sortList.get(i3);
                sortList.set(i3, sortList.get(i3 - 1));
                sortList.set(i3 - 1, swapped);
            }
        }

        tileMap.render(g, cameraX, cameraY);
        Game.setClipRect(0, 0, viewWidth, viewHeight);

        // Fills the view white on even counts and black on odd counts, counting down once per
        // frame. startBlink sets the count to 2, which gives white, black, then white; on the
        // frame with count 0, blinking is switched off.
        if (blinking) {
            if (blinkCounter % 2 == 0) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.fillRect(0, 0, viewWidth, viewHeight);

            if (blinkCounter > 0) {
                blinkCounter--;
            } else {
                blinking = false;
            }
        }

        // Layer 3 is drawn here, under the cursorMask images, and drawn again later after them.
        tileMap.drawLayer(g, 3, 0, 0, cameraX, cameraY, viewWidth, viewHeight);

        boolean visible;
        int i2;
        for (i2 = 0; i2 < sprites.size(); i2++) {
            UnitData eventSprite = (UnitData) sprites.get(i2);

            visible = false;

            // Draws cursorMask centred 2 pixels above on-screen sprites. It skips npcKind 19, the
            // hero id 1001 while hidden, the listed unit ids, and ids 900 through 1000.
            if (overlaps(eventSprite.posX, eventSprite.posY, eventSprite.objectWidth, eventSprite.objectHeight)) {
                if (eventSprite.npcKind != 19) {
                    if (((UnitData) sprites.get(i2)).unitId != 1001 || !Game.hidePlayer) {
                        if (((UnitData) sprites.get(i2)).unitId != 902) {
                            if (((UnitData) sprites.get(i2)).unitId != 18) {
                                if (((UnitData) sprites.get(i2)).unitId != 19) {
                                    if (((UnitData) sprites.get(i2)).unitId != 33) {
                                        if (((UnitData) sprites.get(i2)).unitId != 0) {
                                            if (((UnitData) sprites.get(i2)).unitId != 306) {
                                                if (((UnitData) sprites.get(i2)).unitId != 312) {
                                                    if (((UnitData) sprites.get(i2)).unitId < 900 || ((UnitData) sprites.get(i2)).unitId > 1000) {
                                                        if (((UnitData) sprites.get(i2)).unitId != 310) {
                                                            visible = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (visible) {
                Game.screenGraphics.setClip(0, 0, 320, 240);

                Animation.drawImageAnchored(g, Game.cursorMask,
                        ((UnitData) sprites.get(i2)).posX - Game.cursorMask.getWidth() / 2
                        - cameraX,
                        ((UnitData) sprites.get(i2)).posY - Game.cursorMask.getHeight() / 2
                        - cameraY - 2,
                        0);
            }
        }

        // events close to the player and still near their spawn area head for the player
        if (!Game.hidePlayer) {
            for (int i3 = 0; i3 < game.actorList.size(); i3++) {
                UnitData alarmed = (UnitData) game.actorList.get(i3);

                // Uses an approximate distance from Utils. A unit within 32 of the hero, and under
                // 64 from the centre of its spawn box, is set to animState 15 and sent toward the
                // hero's tile. The target is stored row-first in cellX and column-first in cellY
                // to match moveActorTowards. A unit that leaves that range while in state 15 is
                // set back to 0.
                if (Utils.approxDistance(alarmed.posX, alarmed.posY,
                                game.hero.posX, game.hero.posY)
                        <= 32
                        && Utils.approxDistance(alarmed.posX, alarmed.posY,
                                        (alarmed.spawnMinX + alarmed.spawnMaxX)
                                        / 2,
                                        (alarmed.spawnMinY + alarmed.spawnMaxY)
                                        / 2)
                        < 64) {
                    alarmed.animState = 15;

                    alarmed.cellX = game.hero.posY / 16;
                    alarmed.cellY = game.hero.posX / 16;

                    // Clears any stored path before moveActorTowards runs.
                    alarmed.buffList = null;
                    Game.moveActorTowards(alarmed, alarmed.cellX, alarmed.cellY, 3);
                } else if (alarmed.animState == 15) {
                    alarmed.setAnimState(0);
                }
            }
        }

        // Second pass of layer 3, so those tiles cover the masks drawn above.
        tileMap.drawLayer(g, 3, 0, 0, cameraX, cameraY, viewWidth, viewHeight);

        boolean drawable;
        // Draws sprites in the y order sorted above, so later entries cover earlier ones. Only
        // npcKind 19 and the hidden hero are skipped.
        for (int i4 = 0; i4 < sprites.size(); i4++) {
            UnitData eventSprite = (UnitData) sprites.get(i4);

            drawable = false;

            if (overlaps(eventSprite.posX, eventSprite.posY, eventSprite.objectWidth, eventSprite.objectHeight)) {
                if (eventSprite.npcKind != 19) {
                    if (((UnitData) sprites.get(i4)).unitId != 1001 || !Game.hidePlayer) {
                        drawable = true;
                    }
                }
            }

            if (drawable) {
                ((UnitData) sprites.get(i4)).draw(g);
            }
        }

        // Layer 4 covers every sprite.
        tileMap.drawLayer(g, 4, 0, 0, cameraX, cameraY, viewWidth, viewHeight);

        if (Game.overlayActive) {
            Game.setClipRect(0, 0, viewWidth, viewHeight);
            Game.fillRectClip(0, 0, viewWidth, viewHeight, Game.overlayColor);
        }

        Graphics cursorGraphics = g;

        MapView cursorView = this;

        // The cursor logic is skipped while nextState is 32, while there is no activeEntries list,
        // while input is locked, or while the hero is hidden.
        if (Game.nextState != 32) {
            if (cursorView.game.activeEntries != null) {
                if (!cursorView.game.inputLocked) {
                    if (!Game.hidePlayer) {
                        int nearestDistance = 32;
                        int nearestIndex = -1;

                        // Finds the selectable entry nearest the hero and strictly closer than 32.
                        // Selectable means an id from 0 to 899, or a menu-screen id other than
                        // 1001. Because the test is strict, the earlier of two entries at equal
                        // distance is kept.
                        for (int i5 = 0; i5 < cursorView.game.activeEntries.size(); i5++) {
                            int unitId = ((UnitData) cursorView.game.activeEntries.get(i5)).unitId;
                            boolean selectable = unitId <= 899 && unitId >= 0
                                    || Game.isMenuScreen(unitId) && unitId != 1001;

                            if (selectable && nearestDistance > distanceBetween((UnitData) cursorView.game.activeEntries.get(i5), cursorView.game.hero)) {
                                nearestDistance = distanceBetween((UnitData) cursorView.game.activeEntries.get(i5), cursorView.game.hero);
                                nearestIndex = i5;
                            }
                        }

                        if (nearestIndex != -1) {
                            // The object layers leave the clip on their last object.
                            cursorGraphics.setClip(0, 0, viewWidth, viewHeight);
                            // The arrow sits above the entry by the frameEnd value for its current
                            // frameBase, plus 2 pixels.
                            Game.arrowSprite.draw(cursorGraphics, ((UnitData) cursorView.game.activeEntries.get(nearestIndex)).posX - cameraX,
                                    ((UnitData) cursorView.game.activeEntries.get(nearestIndex)).posY - cameraY
                                    - ((UnitData) cursorView.game.activeEntries.get(nearestIndex)).sprite
                                    .frameEnd(((UnitData) cursorView.game.activeEntries.get(nearestIndex)).frameBase)
                                    - 2);
                            Game.arrowSprite.update();

                            // Clearing every flag first leaves only the nearest entry with
                            // blinkFlag set.
                            for (int i6 = 0; i6 < cursorView.game.activeEntries.size(); i6++) {
                                ((UnitData) cursorView.game.activeEntries.get(i6)).blinkFlag = false;
                            }

                            ((UnitData) cursorView.game.activeEntries.get(nearestIndex)).blinkFlag = true;

                            // An entity with moveMode 0 gets animState 12 and starts its event once
                            // it is nearest. When nothing is in range, every animState 12 is reset
                            // to 0 and all blink flags are cleared.
                            if (((UnitData) cursorView.game.activeEntries.get(nearestIndex)).moveMode == 0) {
                                ((UnitData) cursorView.game.activeEntries.get(nearestIndex)).animState = 12;
                                cursorView.game.faceHero((UnitData) cursorView.game.activeEntries.get(nearestIndex));
                            }
                        } else {
                            for (int i7 = 0; i7 < cursorView.game.activeEntries.size(); i7++) {
                                ((UnitData) cursorView.game.activeEntries.get(i7)).blinkFlag = false;

                                if (((UnitData) cursorView.game.activeEntries.get(i7)).animState == 12) {
                                    ((UnitData) cursorView.game.activeEntries.get(i7)).animState = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

        // A hidden hero with id 1001 is skipped by the sprite passes and drawn here instead, with
        // its mask, on top of all map layers.
        if (game.hero.unitId == 1001 && Game.hidePlayer) {
            Game.screenGraphics.setClip(0, 0, 320, 240);

            Animation.drawImageAnchored(g, Game.cursorMask,
                    game.hero.posX - Game.cursorMask.getWidth() / 2
                    - cameraX,
                    game.hero.posY - Game.cursorMask.getHeight() / 2
                    - cameraY,
                    0);
            game.hero.draw(g);
        }

        Graphics rainGraphics = g;

        MapView rainView = this;

        // Drop arrays are allocated lazily on the first frame after startRain. Only the first
        // rainDropCount slots are filled and moved.
        if (rainEnabled) {
            int rainWidth = viewWidth;
            int rainHeight = viewHeight;
            int rainCameraX = cameraX;
            int rainCameraY = cameraY;

            if (!rainInitialized) {
                rainX = new int[rainArraySize];

                rainY = new int[rainArraySize];

                rainSpeed = new int[rainArraySize];

                rainType = new byte[rainArraySize];

                for (int i7 = 0; i7 < rainDropCount; i7++) {
                    // Drops start 8 pixels apart in x and at random heights within the view.
                    // rainType takes values 0 to 5, so about one drop in six is type 0.
                    rainX[i7] = i7 << 3;

                    rainY[i7] = rainView.randomRange(0, 100) * rainHeight / 100 + rainCameraY;

                    // Speeds start from rainMinSpeed plus 0 to 4.
                    rainSpeed[i7] = Math.abs(rainMinSpeed + rainView.randomRange(0, 5));
                    rainType[i7] = (byte) rainView.randomRange(0, 6);
                }

                rainInitialized = true;
            }

            rainGraphics.setColor(14803425);
            rainGraphics.setClip(0, 0, rainWidth, rainHeight);

            if (rainEnabled) {
                // When the timer reaches 1 or less, it is reloaded with 20 plus a random 0 to 79.
                if (lightningTimer <= 1) {
                    lightningTimer = lightningMinDelay + rainView.randomRange(0, 80);

                    Math.abs(rainView.randomRange(0, 5));

                }
            }

            for (int i8 = 0; i8 < rainDropCount; i8++) {
                if (rainEnabled) {
                    if (rainType[i8] == 0) {
                        // Type 0 drops move 5 down and 3 left per frame. All other types move 7
                        // down and 5 left.
                        rainY[i8] += 5;

                        rainX[i8] -= 3;
                    } else {
                        rainY[i8] += 7;

                        rainX[i8] -= 5;
                    }

                    // Wraps each drop back into the window the camera sees. With height 240,
                    // camera y 100 and y 345: (345 - 100 + 240) % 240 = 5, giving y 105. Adding
                    // the height keeps the remainder non-negative for drops up to one view height
                    // above the camera.
                    rainY[i8] = ((rainY[i8] - rainCameraY + rainHeight) % rainHeight + rainCameraY);
                    rainX[i8] = ((rainX[i8] - rainCameraX + rainWidth) % rainWidth
                            + rainCameraX);

                    // The speed jitters by one step on about 1 frame in 10 each way. Values below
                    // 0 become 0 and values above 5 become 4, so speeds stay within 0 to 5.
                    int jitter = rainView.randomRange(0, 10);

                    if (jitter > 8) {
                        rainSpeed[i8]++;
                    }

                    if (jitter < 2) {
                        rainSpeed[i8]--;
                    }

                    if (rainSpeed[i8] < 0) {
                        rainSpeed[i8] = 0;
                    }

                    if (rainSpeed[i8] > 5) {
                        rainSpeed[i8] = 4;
                    }
                }

                // Type 0 is drawn as a 1-pixel diagonal dot, the others as a streak 7 pixels left
                // and 13 pixels down.
                if (rainType[i8] == 0) {
                    rainGraphics.drawLine(rainX[i8] - rainCameraX, rainY[i8] - rainCameraY,
                            rainX[i8] - rainCameraX - 1, rainY[i8] - rainCameraY + 1);
                } else {
                    rainGraphics.drawLine(rainX[i8] - rainCameraX, rainY[i8] - rainCameraY,
                            rainX[i8] - rainCameraX - 7, rainY[i8] - rainCameraY + 13);
                }
            }
        }

        Graphics leafGraphics = g;

        MapView leafView = this;

        // Each leaf group is an int array with 4 ints per leaf: x, y, image (1 for A, 2 for B) and
        // horizontal speed. Drawing is skipped when either image failed to load.
        if (leafView.leavesActive) {
            leafGraphics.setClip(0, 0, viewWidth, viewHeight);
            leafGraphics.setColor(16777215);

            for (int i9 = 0; i9 < leafView.leaves.size(); i9++) {
                if (leafView.leafImageA != null && leafView.leafImageB != null) {
                    for (int i10 = 0; i10 < ((int[]) leafView.leaves.get(i9)).length / 4; i10++) {
                        int leafX = ((int[]) leafView.leaves.get(i9))[i10 << 2];

                        int leafY = ((int[]) leafView.leaves.get(i9))[(i10 << 2) + 1];

                        int leafType = ((int[]) leafView.leaves.get(i9))[(i10 << 2) + 2];

                        if (leafType == 1 && overlaps(leafX, leafY,
                                leafView.leafImageA.getWidth(),
                                leafView.leafImageA.getHeight())) {
                            Game.screenGraphics.setClip(0, 0, 320, 240);

                            Animation.drawImageRegion(leafGraphics, leafView.leafImageA, 0, 0,
                                    leafView.leafImageA.getWidth(),
                                    leafView.leafImageA.getHeight(),
                                    leafX - cameraX, leafY - cameraY,
                                    0);
                        }

                        if (leafType == 2 && overlaps(leafX, leafY,
                                leafView.leafImageB.getWidth(),
                                leafView.leafImageB.getHeight())) {
                            Game.screenGraphics.setClip(0, 0, 320, 240);

                            Animation.drawImageRegion(leafGraphics, leafView.leafImageB, 0, 0,
                                    leafView.leafImageB.getWidth(),
                                    leafView.leafImageB.getHeight(),
                                    leafX - cameraX, leafY - cameraY,
                                    0);
                        }
                    }
                }
            }
        }

        MapView fallView = this;

        // Leaves stay still while Game.freezeLeaves is set. In fall-down mode leaves move left by
        // their speed; otherwise they move right.
        if (fallView.leavesActive) {
            if (!Game.freezeLeaves) {
                for (int i10 = 0; i10 < fallView.leaves.size(); i10++) {
                    int[] group = (int[]) fallView.leaves.get(i10);

                    // A group moving left is removed once every leaf is left of -40. A group
                    // moving right is removed when its first leaf passes pixelWidth + 40. Stepping
                    // i10 back keeps the next group from being skipped after removeAt.
                    if (fallView.leavesFallDown) {
                        int offscreen = 0;

                        for (int i11 = 0; i11 < group.length / 4; i11++) {
                            if (group[i11 << 2] < -40) {
                                offscreen++;
                            }
                        }

                        if (offscreen >= group.length / 4) {
                            fallView.leaves.removeAt(i10);

                            i10--;
                            continue;
                        }
                    } else if (group[0] > fallView.pixelWidth + 40) {
                        fallView.leaves.removeAt(i10);

                        i10--;
                        continue;
                    }

                    for (int i11 = 0; i11 < group.length / 4; i11++) {
                        group[i11 << 2] = (fallView.leavesFallDown ? group[i11 << 2] - group[(i11 << 2) + 3] : group[i11 << 2] + group[(i11 << 2) + 3]);
                    }
                }
                // Counts down leafDelay one frame at a time. At 0, a new group is spawned if there
                // are fewer than maxLeaves groups, and the delay is rerolled either way.
                if (fallView.leafDelay > 0) {
                    fallView.leafDelay--;
                } else {
                    if (fallView.leaves.size() < fallView.maxLeaves) {
                        ObjectList leafList = fallView.leaves;
                        MapView spawnView = fallView;

                        int[] newGroup = new int[4 * Utils.randomInt(2, 5)];
                        for (int part = 0; part < newGroup.length / 4; part++) {
                            if (part != 0) {
                                // Each later leaf trails the first leaf by twice a random value
                                // from Utils.randomInt(30, 100).
                                newGroup[(part << 2)] = newGroup[0] + (Utils.randomInt(30, 100) << 1);
                                // Index (part << 2) - 3 is the previous leaf's y, so each leaf is
                                // placed a whole multiple of the image height above or below the
                                // one before it. The height comes from the first leaf's image
                                // type.
                                newGroup[(part << 2) + 1] = newGroup[(part << 2) - 3] + (newGroup[2] == 1 ? spawnView.leafImageA.getHeight() : spawnView.leafImageB.getHeight()) * Utils.randomInt(-1, 2);
                            } else {
                                // The first leaf starts just past the side it moves away from: 5
                                // pixels beyond the right edge when moving left, or one image
                                // width plus 5 before 0 when moving right.
                                newGroup[(part << 2)] = (spawnView.leavesFallDown ? spawnView.pixelWidth + 5 : -5 - spawnView.leafImageA.getWidth());
                                newGroup[(part << 2) + 1] = spawnView.randomRange(0, spawnView.pixelHeight);
                            }

                            if (Utils.randomInt(0, 100) < 50) {
                                newGroup[(part << 2) + 2] = 1;
                            } else {
                                newGroup[(part << 2) + 2] = 2;
                            }

                            if (part == 0) {
                                // The first leaf's speed is 1 or 3, and every other leaf copies it
                                // so the group moves as one.
                                newGroup[(part << 2) + 3] = Utils.randomInt(1, 2) == 1 ? 1 : 3;
                            } else {
                                newGroup[(part << 2) + 3] = newGroup[3];
                            }
                        }
                        leafList.add(newGroup);
                    }
                    // randomRange returns min plus a value from 0 to range - 1. With the 10 and 15
                    // set by startLeaves, the next delay is between 10 and 24 frames.
                    fallView.leafDelay = fallView.randomRange(fallView.minLeafDelay, fallView.maxLeafDelay);
                }
            }
        }

        MapView shakeView = this;

        // The camera is saved once when shaking starts. Each frame it is moved to the saved point
        // plus a random offset from -amount to +amount, and it is restored after shakeDuration
        // frames. With amount 3, the value % 7 gives 0 to 6, and subtracting 3 gives -3 to 3.
        // Negative results are raised to 0.
        if (shaking) {
            if (!shakeView.shakeSaved) {
                shakeView.savedCameraX = cameraX;

                shakeView.savedCameraY = cameraY;

                shakeView.shakeSaved = true;
            }

            // The saved flag and the tick count are both reset, so the next shake saves the camera
            // again.
            if (shakeView.shakeTicks == shakeView.shakeDuration) {
                shakeView.shakeTicks = 0;

                shakeView.shaking = false;

                shakeView.shakeSaved = false;

                cameraX = shakeView.savedCameraX;
                cameraY = shakeView.savedCameraY;
            } else {
                if (shakeView.shakeAmountX != 0) {
                    cameraX = shakeView.savedCameraX
                            + (shakeView.random.nextInt() >>> 1) % (2 * shakeView.shakeAmountX + 1)
                            - shakeView.shakeAmountX;

                    if (cameraX < 0) {
                        cameraX = 0;
                    }
                }

                if (shakeView.shakeAmountY != 0) {
                    cameraY = shakeView.savedCameraY
                            + (shakeView.random.nextInt() >>> 1) % (2 * shakeView.shakeAmountY + 1)
                            - shakeView.shakeAmountY;

                    if (cameraY < 0) {
                        cameraY = 0;
                    }

                }

                shakeView.shakeTicks++;

            }

        }

        // Flashes white while it rains, when Utils.randomInt(0, 1000) is below 5, and whenever
        // blinkTicks reaches 0. A random flash with blinkTicks below 0 sets it to 2. After the
        // decrements it reaches 0 two frames later, which causes a second flash, and then it drops
        // to -1.
        if (rainEnabled && Utils.randomInt(0, 1000) < 5 || blinkTicks == 0) {
            Utils.fillTransRect(g, 0, 0, 320, 240, 16777215, 255);
            if (blinkTicks < 0) {
                blinkTicks = 2;
            }
        }

        // Decremented every frame. While idle the value keeps falling below -1, and only the reset
        // to 2 above can bring it back to 0.
        blinkTicks--;

        // The banner width is the name's string width plus twice the glyph width entry for
        // Game.frameBase. The gradient, the frame and the centred text all use that same width.
        Utils.drawGradient(g, 16773558, 16764528, 3, 2,
                Game.font.stringWidth(displayName) + (Game.glyphRects[Game.frameBase][Game.widthIndex] << 1) - 2,
                Game.font.stringWidth(displayName) + (Game.glyphRects[Game.frameBase][Game.widthIndex] << 1) - 2,
                Game.font.getHeight() + 2, true
        );

        Game.drawFrame(2, 2,
                Game.font.stringWidth(displayName) + (Game.glyphRects[Game.frameBase][Game.widthIndex] << 1) + 1,
                Game.font.getHeight() + 6
        );

        game.drawText(Game.glyphRects[Game.frameBase][Game.widthIndex] + (Game.font.stringWidth(displayName) / 2 + 2),
                6 + Game.font.getHeight() / 2, displayName, 1);

        // Maps that needed no centring shift stop here. The rest covers the side margins and
        // undoes the translation from the start of the frame.
        if (clipOffsetX <= 0) {
            return;
        }

        g.setClip(0, 0, 320, 240);

        g.setColor(0);

        // Coordinates are still translated. If the map is 240 pixels wide, this rectangle starts
        // at -80 and is 85 wide, covering screen x -40 to 45. It is 10 pixels wider when
        // StringUtils.scrollX is -20 or less.
        if (StringUtils.scrollX <= -20) {
            g.fillRect(-(320 - tileMap.getTileHeight(0) * tileMap.getBaseWidth(0)), 0,
                    320 - tileMap.getTileHeight(0) * tileMap.getBaseWidth(0) + 5 + 10, 240);
        } else {
            g.fillRect(-(320 - tileMap.getTileHeight(0) * tileMap.getBaseWidth(0)), 0,
                    320 - tileMap.getTileHeight(0) * tileMap.getBaseWidth(0) + 5, 240);
        }

        // On a 240-pixel map this covers x 235 to 280, which is screen x 275 to 320, so both bars
        // overlap the map edge by 5 pixels.
        g.fillRect(tileMap.getTileHeight(0) * tileMap.getBaseWidth(0) - 5, 0,
                (320 - tileMap.getTileHeight(0) * tileMap.getBaseWidth(0)) / 2 + 5, 240);

        // Undoes the translate made at the top, so callers get the Graphics back unshifted.
        g.translate(-clipOffsetX, 0);
    }

    /* ---------------------------------------------------------------- */
    /* spatial helpers */
    /* ---------------------------------------------------------------- */

    private static int distanceBetween(UnitData entityInstance, UnitData targetInstance) {
        // Uses the same approximate distance as the chase check in render.
        return Utils.approxDistance(entityInstance.posX, entityInstance.posY, targetInstance.posX, targetInstance.posY);
    }

    /**
     * A loose on-screen test: the view is widened by 15 pixels plus the object's size on each
     * side. With camera x 100, view 320 and width 16, px from 69 to 451 passes.
     */
    private static boolean overlaps(int px, int py, int width, int height) {
        if (px + width < cameraX - 15 || px > cameraX + viewWidth + width + 15) {
            return false;
        }
        return py + height >= cameraY - 15 && py <= viewHeight + cameraY + height + 15;
    }

    /* ---------------------------------------------------------------- */
    /* weather: rain */
    /* ---------------------------------------------------------------- */

    private static boolean rainEnabled = false;
    /**
     * False means the arrays must be rebuilt on the next frame.
     */
    private static boolean rainInitialized;

    /**
     * Number of drops moved and drawn. startRain lowers it to 50, while the arrays keep
     * rainArraySize slots.
     */
    private static int rainDropCount = 120;
    private static int rainArraySize = 120;

    private static int rainMinSpeed = 3;
    private static int rainUnused = 4;
    private static int whiteColor = 0xFFFFFF;

    private static int[] rainX, rainY;
    private static int[] rainSpeed;
    private static byte[] rainType;

    private static boolean unusedFlagA = false;
    private static boolean unusedFlagB = false;

    /**
     * Reloaded by render whenever it is 1 or less.
     */
    private static int lightningTimer;
    private static int lightningMinDelay = 20;
    private static int unusedTimeA = 60;
    private static int unusedTimeB = 30;
    private static int unusedCount = 5;

    /**
     * A second call while rain is on does nothing. Otherwise the arrays are dropped so that render
     * rebuilds them for the new drop count.
     */
    public static void startRain(int mode) {
        if (rainEnabled) {
            return;
        }
        rainEnabled = true;
        rainInitialized = false;
        rainX = null;
        rainY = null;
        rainSpeed = null;
        rainType = null;
        rainDropCount = 50;
    }

    /**
     * render checks rainEnabled before touching the arrays, so nulling them here is safe for
     * drawing. The next startRain resets rainInitialized.
     */
    public static void stopRain() {
        rainEnabled = false;
        rainInitialized = true;
        rainX = null;
        rainY = null;
        rainSpeed = null;
        rainType = null;
    }

    /**
     * Shifting out the sign bit keeps the value non-negative, so the result runs from min to min +
     * range - 1. For example, randomRange(10, 15) gives 10 to 24. A range of 0 returns min, which
     * avoids a modulo by zero.
     */
    private int randomRange(int min, int range) {
        if (range == 0) {
            return min;
        }
        return min + (random.nextInt() >>> 1) % range;
    }

    /* ---------------------------------------------------------------- */
    /* shake */
    /* ---------------------------------------------------------------- */

    public final void shake(int amountX, int amountY, int durationTicks) {
        // Takes effect in the next render. The tick count is not reset, so a shake started during
        // another continues counting from its current tick.
        shaking = true;
        shakeAmountX = amountX;
        shakeAmountY = amountY;
        shakeDuration = durationTicks;
    }

    /**
     * Frames elapsed in the current shake; it is compared with shakeDuration for equality.
     */
    private int shakeTicks;
    private int savedCameraX;
    private int savedCameraY;
    public boolean shakeSaved;
    public boolean shaking;
    private int shakeAmountX;
    private int shakeAmountY;
    private int shakeDuration;

    /* ---------------------------------------------------------------- */
    /* blink (screen flash) */
    /* ---------------------------------------------------------------- */

    private int blinkTicks = -1;
    private boolean blinking;
    private int blinkCounter;

    /**
     * The countdown always starts at 2, which gives the three-frame white, black, white sequence
     * in render.
     */
    public final void startBlink(int durationTicks) {
        blinking = true;
        blinkCounter = 2;
    }

    public final void stopBlink() {
        blinking = false;
        blinkCounter = -1;
    }

    /* ---------------------------------------------------------------- */
    /* falling leaves */
    /* ---------------------------------------------------------------- */

    public int leafAlpha = 0xBF;
    public int leafColor = 13420243;

    public boolean repaintPending;

    /**
     * Gates both the leaf drawing and the leaf motion in render.
     */
    private boolean leavesActive = false;
    private int bufferWidth;
    private ObjectList leaves;
    private Image leafImageA;
    private Image leafImageB;

    private int maxLeaves = 10;
    /**
     * True moves groups left, with spawns just past the right edge. False moves them right, with
     * spawns left of 0.
     */
    private boolean leavesFallDown = true;
    private int minLeafDelay = 10;
    private int maxLeafDelay = 20;
    private int leafDelay;
    private int bufferHeight;
    /**
     * View-sized array that startLeaves fills with a single colour word.
     */
    private int[] fadeBuffer;

    /**
     * A second call while leaves are active does nothing. Otherwise it fixes the limits at 10
     * groups, falling left, with a spawn delay of 10 to 24 frames, and scatters 0 to 9 starting
     * groups anywhere on the map.
     */
    public final void startLeaves(int mapId, boolean windy, int minDelay, int maxDelay) {
        if (leavesActive) {
            return;
        }
        leavesActive = true;

        maxLeaves = 10;
        leavesFallDown = true;
        maxLeafDelay = 5 + minLeafDelay;

        leaves = new ObjectList(maxLeaves);
        fadeBuffer = null;

        int w = viewWidth;
        int h = viewHeight;

        // fadeBuffer was just set to null, so this block always runs and rebuilds the buffer at
        // the current view size.
        if (w != bufferWidth || h != bufferHeight || fadeBuffer == null) {
            fadeBuffer = null;
            bufferWidth = w;
            bufferHeight = h;

            fadeBuffer = new int[bufferWidth * bufferHeight];

            int alpha = 191;
            if (alpha <= 255) {
                alpha ^= 0xFFFFFFFF;
            }
            int colorWithAlpha = (alpha << 24) | 13420243;

            for (int i = 0; i < fadeBuffer.length; i++) {
                fadeBuffer[i] = colorWithAlpha;
            }
        }

        // If loading fails, the stack trace is printed, and render skips leaf drawing while either
        // image is null.
        try {
            leafImageA = Image.createImage("/map/f1.png");
            leafImageB = Image.createImage("/map/f2.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        int leavesCount = randomRange(0, maxLeaves);

        for (int i = 0; i < leavesCount; i++) {
            int[] leafData = new int[4 * Utils.randomInt(2, 5)];

            for (int part = 0; part < leafData.length / 4; part++) {
                if (part != 0) {
                    leafData[(part << 2)] = leafData[0] + (Utils.randomInt(30, 100) << 1);
                    // Same layout as spawned groups: each later leaf is offset from the previous
                    // leaf's y by a whole multiple of the image height, and it trails the first
                    // leaf in x.
                    leafData[(part << 2) + 1] = leafData[(part << 2) - 3] + (leafData[2] == 1 ? leafImageA.getHeight() : leafImageB.getHeight()) * Utils.randomInt(-1, 2);
                } else {
                    leafData[(part << 2)] = Utils.randomInt(0, pixelWidth);
                    leafData[(part << 2) + 1] = Utils.randomInt(0, pixelHeight);
                }

                if (Utils.randomInt(0, 100) < 50) {
                    leafData[(part << 2) + 2] = 1;
                } else {
                    leafData[(part << 2) + 2] = 2;
                }

                if (part == 0) {
                    leafData[(part << 2) + 3] = Utils.randomInt(1, 2) == 1 ? 1 : 3;
                } else {
                    leafData[(part << 2) + 3] = leafData[3];
                }
            }

            leaves.add(leafData);
        }
    }

    /**
     * Frees the list, buffer and images only if leaves were active. Calling it twice is harmless.
     */
    public final void stopLeaves() {
        if (leavesActive) {
            leavesActive = false;

            leaves.clear();
            leaves = null;

            fadeBuffer = null;
            leafImageA = null;
            leafImageB = null;
        }
    }

    /* ---------------------------------------------------------------- */
    /* navigation */
    /* ---------------------------------------------------------------- */

    public final void refreshSprite(UnitData mapMover, int destY, int destX, int cellPixel) {
        // Converts the mover's position to clamped tile coordinates and stores the PathFinder's
        // result in buffList. Rows are passed before columns.
        int startY = toTileY(mapMover.posY);

        int startX = toTileX(mapMover.posX);

        mapMover.buffList = pathFinder.findPath(startY, startX, destY, destX, 16);
    }

    /**
     * Static grid of rows by columns, so every instance shares it. It is allocated in initMap and
     * set to null by dispose.
     */
    private static byte[][] collisionGrid;
    private static PathFinder pathFinder;

    /**
     * Out-of-range cells and cells with layer 1 value 1 are closed. Other non-zero values pass
     * this test, while isOpenTile rejects them. The tile centre is at (tileCol * 16 + 8, tileRow *
     * 16 + 8).
     */
    public final boolean isWalkable(int tileRow, int tileCol) {
        if (tileRow < 0) {
            return false;
        }
        if (tileCol < 0) {
            return false;
        }
        if (tileRow >= tileMap.getTileWidth(1)) {
            return false;
        }
        if (tileCol >= tileMap.getTileHeight(1)) {
            return false;
        }
        if (tileMap.getCellValue(1, tileRow, tileCol) == 1) {
            return false;
        }

        for (int i = 0; i < sprites.size(); i++) {
            UnitData other = (UnitData) sprites.get(i);

            if (overlaps(other.posX, other.posY, other.objectWidth, other.objectHeight)) {
                // A one-sided test that only excludes sprites far above or to the left of the tile
                // centre. Sprites that pass are then checked more closely below.
                if (tileCol * 16 + 8 - other.posX <= other.objectWidth + 12) {
                    if (tileRow * 16 + 8 - other.posY <= other.objectHeight + 5) {
                        // npcKind 20 blocks any tile whose centre is within 16 pixels of it on
                        // both axes.
                        if (other.npcKind == 20) {
                            if (Math.abs(tileCol * 16 + 8 - other.posX) < 16) {
                                if (Math.abs(tileRow * 16 + 8 - other.posY) < 16) {
                                    return false;
                                }
                            }
                        }

                        if (other.sprite != null) {
                            if (other.sprite.currentValue() > 0) {
                                for (int i1 = 0; i1 < other.sprite.currentValue(); i1++) {
                                    // Frame entries of type 10 are boxes, using values 2 to 5 as
                                    // the x and y offsets from the sprite's position and the width
                                    // and height. A 12 by 5 box at the tile centre that overlaps
                                    // one of them makes the tile unwalkable.
                                    if (other.sprite.frameValue(i1, (byte) 1) == 10) {
                                        if (Utils.rectsOverlap(tileCol * 16 + 8, tileRow * 16 + 8, 12, 5, other.posX + other.sprite.frameValue(i1, (byte) 2),
                                                other.posY + other.sprite.frameValue(i1, (byte) 3),
                                                other.sprite.frameValue(i1, (byte) 4),
                                                other.sprite.frameValue(i1, (byte) 5))) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        } else {
                            continue;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Directions are 0 down, 1 left, 2 right and 3 up. Returns how many steps of step pixels it
     * takes to leave non-zero layer 1 cells, capped at 21. Because toTileX and toTileY clamp high,
     * walking past the right or bottom edge keeps testing the last tile until the cap.
     */
    private int countBlockedSteps(int x, int y, int step, int direction) {
        int blocked = 0;
        int cx = x;
        int cy = y;
        int row = toTileY(y);
        int col = toTileX(x);

        // A start with a negative tile counts as no blockage.
        if (row < 0 || col < 0) {
            return 0;
        }

        while (tileMap.getCellValue(1, row, col) != 0) {
            switch (direction) {
                case 0:
                    cy += step;
                    break;

                case 1:
                    cx -= step;
                    break;

                case 2:
                    cx += step;
                    break;

                case 3:
                    cy -= step;
                    break;
            }

            blocked++;
            row = toTileY(cy);

            col = toTileX(cx);

            if (row < 0 || col < 0 || blocked > 20) {
                return blocked;
            }
        }

        return blocked;
    }

    /**
     * Called when the mover is blocked heading problemDir. It measures how far the obstacle
     * extends on each side and picks the side that clears in fewer steps. If that side is clear 4
     * pixels ahead and no other npcKind 17 entry is in the way, the mover steps 4 pixels. It
     * always faces the chosen direction.
     */
    public final void chooseDirection(UnitData mapMover, int speed, int problemDir) {
        int newDir = -100;

        switch (problemDir) {
            case 0: {
                int leftSteps = countBlockedSteps(mapMover.posX - 6, mapMover.posY + 4, 4, 1);
                int rightSteps = countBlockedSteps(mapMover.posX + 6, mapMover.posY + 4, 4, 2);

                // Heading down: if the left side is blocked as long as or longer than the right,
                // the mover sidesteps right (2); otherwise it sidesteps left (1). For example,
                // left 3 and right 1 give right.
                if (leftSteps >= rightSteps) {
                    newDir = 2;
                    break;
                }

                if (leftSteps >= rightSteps) {
                    break;
                }
                newDir = 1;
                break;
            }

            case 1: {
                int downSteps = countBlockedSteps(mapMover.posX - 6 - 4, mapMover.posY, 4, 0);
                int upSteps = countBlockedSteps(mapMover.posX - 6 - 4, mapMover.posY - 5, 4, 3);

                // Heading left: the mover goes up (3) only when the blockage below is strictly
                // longer; on a tie it goes down (0).
                if (downSteps > upSteps) {
                    newDir = 3;
                    break;
                }

                if (downSteps > upSteps) {
                    break;
                }
                newDir = 0;
                break;
            }

            case 2: {
                int upSteps = countBlockedSteps(mapMover.posX + 6 + 4, mapMover.posY - 5, 4, 3);
                int downSteps = countBlockedSteps(mapMover.posX + 6 + 4, mapMover.posY, 4, 0);

                // Heading right: a tie or a longer blockage above sends the mover down (0);
                // otherwise it goes up (3).
                if (upSteps >= downSteps) {
                    newDir = 0;
                    break;
                }

                if (upSteps >= downSteps) {
                    break;
                }
                newDir = 3;
                break;
            }

            case 3: {
                int leftSteps = countBlockedSteps(mapMover.posX - 6, mapMover.posY - 5 - 4, 4, 1);
                int rightSteps = countBlockedSteps(mapMover.posX + 6, mapMover.posY - 5 - 4, 4, 2);

                // Heading up: the mover goes right (2) only when the left side is strictly longer;
                // on a tie it goes left (1).
                if (leftSteps > rightSteps) {
                    newDir = 2;
                    break;
                }

                if (leftSteps > rightSteps) {
                    break;
                }
                newDir = 1;
                break;
            }
        }

        if (newDir != -100) {
            if (isPathClear(mapMover, 4, newDir, 12, 5)) {
                // Stays -1 unless another npcKind 17 entry's 16 by 16 box, from (posX - 8, posY -
                // 16), overlaps a 12 by 5 foot box shifted 6 pixels toward newDir.
                int blockerIndex = -1;

                int probeOffset = 6;

                UnitData mover = mapMover;
                MapView view = this;

                for (int i = 0; i < view.game.activeEntries.size(); i++) {
                    if (((UnitData) view.game.activeEntries.get(i)).npcKind == 17) {
                        if (((UnitData) view.game.activeEntries.get(i)).unitId != mover.unitId) {
                            int probeX = -1;

                            int probeWidth = 12;
                            int shiftX = 6;

                            switch (newDir) {
                                case 0:
                                case 3:
                                    probeX = mover.posX - 6;
                                    break;

                                case 1:
                                    probeX = mover.posX - 6 - shiftX;
                                    break;

                                case 2:
                                    probeX = mover.posX - 6 + shiftX;
                                    break;

                            }

                            int probeY = -1;
                            int probeHeight = 5;

                            int shiftY = 6;

                            switch (newDir) {
                                case 0:
                                    probeY = mover.posY - 5 + shiftY;
                                    break;

                                case 1:
                                case 2:
                                    probeY = mover.posY - 5;
                                    break;

                                case 3:
                                    probeY = mover.posY - 5 - shiftY;
                                    break;

                            }

                            if (Utils.rectsOverlap(probeX, probeY, probeWidth, probeHeight,
                                    ((UnitData) view.game.activeEntries.get(i)).posX - 8,
                                    ((UnitData) view.game.activeEntries.get(i)).posY - 16, 16, 16)) {
                                blockerIndex = i;
                                break;
                            }
                        }
                    }
                }

                if (blockerIndex < 0) {
                    switch (newDir) {
                        case 0:
                            mapMover.posY += 4;
                            break;

                        case 1:
                            mapMover.posX -= 4;
                            break;

                        case 2:
                            mapMover.posX += 4;
                            break;

                        case 3:
                            mapMover.posY -= 4;
                            break;

                    }

                }

            }

            // Facing is updated even when the step was refused.
            mapMover.frameBase = newDir;

        }

    }

    /**
     * The foot box is 12 by 5 pixels starting at posX - 6 and ending at posY. Heading 0 and 3 test
     * both ends of the leading edge, dist pixels beyond the box. Headings 1 and 2 test the leading
     * side at fy and fy - 5. npcKind 17 tests 1 pixel higher when heading 0, 1 or 2.
     */
    public final boolean isPathClear(UnitData mapMover, int dist, int heading, int boxWidth, int boxHeight) {
        int fx = 0;
        int fy = 0;
        int tileRow = 0;
        int tileCol = 0;
        int tileRow2 = 0;
        int tileCol2 = 0;

        switch (heading) {
            case 0:
                fx = mapMover.posX - 6;

                fy = mapMover.posY + dist;
                if (mapMover.npcKind == 17) {
                    fy--;
                }

                tileRow = toTileY(fy);
                tileCol = toTileX(fx);
                tileRow2 = toTileY(fy);
                tileCol2 = toTileX(fx + 12);
                break;

            case 1:
                fx = mapMover.posX - 6 - dist;

                fy = mapMover.posY;
                if (mapMover.npcKind == 17) {
                    fy--;
                }

                tileRow = toTileY(fy);
                tileCol = toTileX(fx);
                tileRow2 = toTileY(fy - 5);
                tileCol2 = toTileX(fx);
                break;

            case 2:
                fx = mapMover.posX + 6 + dist;

                fy = mapMover.posY;
                if (mapMover.npcKind == 17) {
                    fy--;
                }

                tileRow = toTileY(fy);
                tileCol = toTileX(fx);
                tileRow2 = toTileY(fy - 5);
                tileCol2 = toTileX(fx);
                break;

            case 3:
                fx = mapMover.posX - 6;
                fy = mapMover.posY - 5 - dist;

                tileRow = toTileY(fy);
                tileCol = toTileX(fx);
                tileRow2 = toTileY(fy);
                tileCol2 = toTileX(fx + 12);
                break;

        }

        // Both tiles must hold 0 on layer 1. The moved foot box must then miss the 16 by 17 box,
        // from (posX - 8, posY - 16), of every npcKind 16 or 20 sprite.
        if (isOpenTile(tileRow, tileCol) && isOpenTile(tileRow2, tileCol2)) {
            int h = 5;
            int w = 12;

            int groundY = fy;
            int groundX = fx;

            MapView view = this;

            for (int i = 0; i < view.sprites.size(); i++) {
                UnitData other = (UnitData) view.sprites.get(i);

                if (other.npcKind == 16 || other.npcKind == 20) {
                    if (Utils.rectsOverlap(groundX, groundY, w, h, other.posX - 8, other.posY - 16, 16, 17)) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return false;
        }

    }

    /**
     * Out-of-range cells are closed, and only layer 1 value 0 counts as open.
     */
    private boolean isOpenTile(int tileRow, int tileCol) {
        if (tileRow < 0) {
            return false;
        }

        if (tileCol < 0) {
            return false;
        }

        if (tileRow >= tileMap.getTileWidth(1)) {
            return false;
        }

        if (tileCol >= tileMap.getTileHeight(1)) {
            return false;
        }

        if (tileMap.getCellValue(1, tileRow, tileCol) == 0) {
            return true;
        }

        return false;
    }

}
