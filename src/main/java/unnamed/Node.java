package unnamed;

/**
 * One grid cell in PathFinder's A* search. g is the cost from the start, h the estimate to the
 * goal and cost their sum; heapIndex is the node's slot in the open heap and parent the cell it
 * was reached from.
 */
public final class Node {
    public byte row;
    public byte col;
    public byte g;
    public byte h;
    public byte cost;
    public int heapIndex;
    public Node parent;

    public Node(byte row, byte col, byte g, byte h) {
        this.row = row;
        this.col = col;
        this.g = g;
        this.h = h;
        this.cost = (byte) (g + h);
    }
}
