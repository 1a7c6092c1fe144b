package unnamed;

/**
 * The type 2 marker cells of one map. Each cell holds a {row, column} pair and a cleared flag; a
 * cell of (-1, -1) is free. Regions are saved by name only and rebuilt with the same number of
 * cells when loaded, so CELL_COUNT must not change between a save and its load.
 */
public final class MapRegion {
    private static final int CELL_COUNT = 10;

    public String mapName;
    public int[][] cells;
    public boolean[] cleared;

    public MapRegion(String mapName) {
        this.mapName = mapName;
        this.cells = new int[CELL_COUNT][2];
        this.cleared = new boolean[CELL_COUNT];
        for (int i = 0; i < CELL_COUNT; i++) {
            this.cells[i][0] = -1;
            this.cells[i][1] = -1;
        }
    }
}
