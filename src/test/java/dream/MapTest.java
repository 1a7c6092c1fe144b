/*
 * Starts one game onto its first map for the whole class and checks the hero's start, walls,
 * camera, path search, special-monster markers, the ground fill colour and the weather effects of
 * later maps. The hero, his start position and the start map are captured once before any test
 * moves him. All tests share the running game, so walking or a map change carries over. Path
 * search is called directly on moveActorTowards with a fresh UnitData, whose buffList holds the
 * found path or stays null when there is none.
 */
package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** J6 and J7: a new game reaches the first map, and the hero walks it. */
public class MapTest {
    /**
     * Read once at startup, before any test walks or changes map, so the start checks see the
     * position the new game gave.
     */
    static Object hero;
    static int startX, startY;
    static Object startMap;

    @BeforeClass
    public static void startNewGame() throws Exception {
        start();
        newGame();
        hero = field("hero");
        startX = heroInt("posX");
        startY = heroInt("posY");
        startMap = field("currentLevelName");
    }

    /**
     * Reads one int field of the hero; the cast fails if the field does not hold an Integer.
     */
    static int heroInt(String name) throws Exception {
        return ((Integer) field(hero, name)).intValue();
    }

    @Test
    public void newGameReachesTheMapWithTheHeroWhereGame1PutsHim() throws Exception {
        assertEquals("/map/0003.j11", startMap);
        assertEquals(1001, heroInt("unitId"));
        assertEquals(136, startX);
        assertEquals(142, startY);
        Object sprites = field(field("mapView"), "sprites");
        assertTrue("the hero is drawn on the map", ((Integer) call(sprites, "indexOf", new Object[] {hero})).intValue() >= 0);
    }

    @Test
    public void theHeroStopsAtAWallAndTheCameraFollowsHim() throws Exception {
        // Twelve presses are more than enough to reach the wall; row 12 starts at pixel 12 * 16 =
        // 192, so the hero must stop above it.
        for (int i = 0; i < 12; i++) {
            press(DOWN);
        }
        int y = heroInt("posY");
        assertTrue("stopped above the wall on row 12", y < 12 * 16);
        // One more press against the wall leaves posY unchanged.
        press(DOWN);
        assertEquals(y, heroInt("posY"));
        // (walking on along the wall would reach the gap, where the tutorial battle starts)
        assertTrue(((Integer) field("unnamed.MapView", "cameraY")).intValue() > 0);
    }

    @Test
    public void pathsGoThroughTheGapAndNoneLeadsOutOfTheClosedBox() throws Exception {
        // Made through the game's own class loader so its class matches the parameter type of
        // moveActorTowards.
        Object walker = create("unnamed.UnitData");
        Method move = game.getClass().getMethod("moveActorTowards", new Class[] {walker.getClass(), int.class, int.class, int.class});
        set(walker, "posX", new Integer(17 * 16 + 8));
        set(walker, "posY", new Integer(11 * 16 + 8));
        // A null target means a static call; the walker starts at the centre of cell (17, 11), at
        // pixels 280 and 184.
        move.invoke(null, new Object[] {walker, new Integer(13), new Integer(17), new Integer(4)});
        Object path = field(walker, "buffList");
        assertNotNull(path);
        boolean throughGap = false;
        for (int i = 0; i < ((Integer) call(path, "size", new Object[0])).intValue(); i++) {
            int[] cell = (int[]) call(path, "get", new Object[] {new Integer(i)});
            // Path cells are read as column then row, so every step on row 12 must be in column 19
            // or 20.
            throughGap |= cell[1] == 12 && (cell[0] == 19 || cell[0] == 20);
            assertTrue("no step on the wall", cell[1] != 12 || cell[0] == 19 || cell[0] == 20);
        }
        assertTrue(throughGap);

        set(walker, "buffList", null);
        set(walker, "posX", new Integer(28 * 16 + 8));
        set(walker, "posY", new Integer(20 * 16 + 8));
        // buffList was cleared just before, so a null after this call can only mean the search
        // found no path.
        move.invoke(null, new Object[] {walker, new Integer(11), new Integer(17), new Integer(4)});
        assertNull("no way out of the closed box", field(walker, "buffList"));
        // The failed search leaves no cell closed: a walk inside the box finds its way.
        move.invoke(null, new Object[] {walker, new Integer(21), new Integer(29), new Integer(4)});
        assertNotNull("a way inside the box", field(walker, "buffList"));
    }

    @Test
    public void eachSpecialMonsterMarkerTakesOneCellOfTheMapsRegion() throws Exception {
        // Only the region whose mapName is 0003 is checked; a cell whose first value is -1 counts
        // as unused.
        Object triggers = field(field("mapView"), "triggers");
        for (int i = 0; i < ((Integer) call(triggers, "size", new Object[0])).intValue(); i++) {
            Object region = call(triggers, "get", new Object[] {new Integer(i)});
            if (field(region, "mapName").equals("/map/0003.j11")) {
                int[][] cells = (int[][]) field(region, "cells");
                int used = 0;
                for (int j = 0; j < cells.length; j++) {
                    used += cells[j][0] == -1 ? 0 : 1;
                }
                assertEquals("0003's two type 2 markers", 2, used);
                return;
            }
        }
        // Reached only when no trigger region belongs to 0003.
        throw new AssertionError("no region for 0003");
    }

    @Test
    public void theGroundsFillColorKeepsItsRed() throws Exception {
        // The fill covers the whole 2×2 image, and the pixel at (0, 0) is read back; masking with
        // 0xFFFFFF drops the alpha byte.
        Image image = Image.createImage(2, 2);
        Object tileMap = field(field("mapView"), "tileMap");
        Method fill = tileMap.getClass().getDeclaredMethod("fillTileBackground",
            new Class[] {Graphics.class, int.class, int.class, int.class, int.class, int.class});
        fill.setAccessible(true);
        fill.invoke(tileMap, new Object[] {image.getGraphics(), new Integer(0), new Integer(0), new Integer(0), new Integer(2), new Integer(2)});
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals("0003's RGB565 fill 0x4D09", 0x092809, rgb[0] & 0xFFFFFF);
    }

    /** Changes map through the script action and waits until the hero walks again. */
    static void changeMap(String script) throws Exception {
        // Starts the staged loader (state 33), then walkingAgain confirms through any cutscene on
        // the new map.
        call(field("scriptAct"), "loadScene", new Object[] {script});
        awaitState(33);
        walkingAgain();
    }

    @Test
    public void rainLeavesAndFlashesFollowTheMapMode() throws Exception {
        // Maps are changed in order. Rain is a static MapView flag while leaves and flashes live
        // on the map view; 0007's flash must have counted down to 0. The return to 0003 leaves
        // blinkCounter at -1 and the hero back on the first map.
        changeMap("/spa/0005.spa");
        assertEquals(Boolean.TRUE, field("unnamed.MapView", "rainEnabled"));
        changeMap("/spa/0006.spa");
        assertEquals(Boolean.FALSE, field("unnamed.MapView", "rainEnabled"));
        assertEquals(Boolean.TRUE, field(field("mapView"), "leavesActive"));
        changeMap("/spa/0007.spa");
        assertEquals(Boolean.FALSE, field(field("mapView"), "leavesActive"));
        assertEquals("the flash has run", new Integer(0), field(field("mapView"), "blinkCounter"));
        changeMap("/spa/0003.spa");
        assertEquals(new Integer(-1), field(field("mapView"), "blinkCounter"));
    }
}
