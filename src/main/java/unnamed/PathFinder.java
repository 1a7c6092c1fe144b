/*
 * Runs an A* search on a four-connected grid, using a 1-based binary min-heap ordered by cost = g
 * + h, where h is the Manhattan distance to the goal. The caller's byte map doubles as flag
 * storage: 0x80 marks an opened cell, 0x40 a closed one, and bit 0 is kept across resets. grid
 * holds the Node for each cell that is open. findPath clears these flags itself before it returns.
 */
package unnamed;

public final class PathFinder
{

  private Node start; //起点及终点
  private Node goal;

  private Node[][] grid; //地图网格
  private byte[][] blocked; //block_E(被封闭节点）block_S(地形）

  private Node[] heap; //最小堆
  private int heapSize; //堆元素保存数目

  private int iterations; //迭代次数

  private byte rows, cols; //共多少行 多少列

  private ObjectList path; //路径

  public PathFinder(byte[][] map)
  {
    // Dimensions are stored as bytes, so each side of the map is expected to be at most 127.
    rows = (byte) map.length;
    cols = (byte) map[0].length;
    start = new Node((byte) 0, (byte) 0, (byte) 0, (byte) 0);
    goal = new Node((byte) 0, (byte) 0, (byte) 0, (byte) 0);

    // Slot 0 is unused so that the parent of position p is p >> 1. There is room for every cell
    // once.
    heap = new Node[rows * cols + 1];

    grid = new Node[rows][cols];
    // The caller's array is kept, not copied, so flag bits written during a search are visible to
    // the caller until reset.
    blocked = map;
  }

  /*
   * 重置
   */
  public final void reset()
  {
    for (int i = 0; i < rows; ++i)
    {
      for (int j = 0; j < cols; ++j)
      {
        grid[i][j] = null;
        // Keeps only bit 0, which clears the open (0x80) and closed (0x40) marks.
        blocked[i][j] &= 0x01; //清空E_block标志
      }
    }

    for (int i = 0; i < heap.length; ++i)
      heap[i] = null;
  }

  //建立存放于openNode列表中的节点的操作
  private void openNode(byte row, byte col, byte cost, Node parent)
  {
    // h is the Manhattan distance to the goal with weight 1. It is narrowed to a byte like g.
    grid[row][col] = new Node(row, col, cost, (byte) (1 * (Math.abs(goal.row - row) + Math.abs(goal.col - col))));
    grid[row][col].parent = parent;
    addNode(grid[row][col]);
    blocked[row][col] |= 0x80;
  }

  public final ObjectList findPath(int startCol, int startRow, int goalCol, int goalRow, int depth)
  {
    iterations = 0;

    start.col = (byte) startCol;
    start.row = (byte) startRow;
    goal.col = (byte) goalCol;
    goal.row = (byte) goalRow;
    int rows=this.rows;
    int cols=this.cols;
    heapSize = 0;
    openNode(start.col, start.row, (byte) 0, null);
    Node current = null;

    while (true)
    {
      if (heapEmpty())
      {
        current = null;
        break;
      }
      current = getBestNode(); //获得启发值最小的节点作为中间点
      blocked[current.row][current.col] |= 0x80;
      // Nulling the grid entry while the cell keeps its 0x80 mark takes it out of open
      // bookkeeping. It is marked closed after its neighbours are scanned.
      grid[current.row][current.col] = null;
      if (current.row == goal.row && current.col == goal.col)
      {
        break;//找到了终点!
      }

      byte cellRow = current.row, cellCol = current.col;
      byte moveCost = 1;
      // Counting down tries below, right, left, then above. continue skips a neighbour that lies
      // outside the grid.
      for (int i = 3; i >= 0; --i)
      {
        switch(i)
        {
        case 0:
          if (current.row - 1 < 0)continue;
          cellRow = (byte) (current.row - 1);
          cellCol = current.col;
          break;
        case 1:
          if (current.col - 1 < 0)continue;
          cellRow = current.row;
          cellCol = (byte) (current.col - 1);
          break;
        case 2:
          if (current.col + 1 >= cols)continue;
          cellRow = current.row;
          cellCol = (byte) (current.col + 1);
          break;
        case 3:
          if (current.row + 1 >= rows)continue;
          cellRow = (byte) (current.row + 1);
          cellCol = current.col;
          break;
        }

        //如果是不可走到则忽略
        if(dream.Game.mapView.tileMap.getCellValue(1,(int)cellRow,(int)cellCol)==1)continue;
        /* Node can't be traversed */
        if ((blocked[cellRow][cellCol] & 0x40) != 0)
          continue;

        /* Handle case where node is already on open list */
        if ((blocked[cellRow][cellCol] & ~0x7f) != 0)
        {
          // Only a strictly shorter g replaces the parent. Since cost can only fall here, sifting
          // up is enough to restore heap order.
          if (grid[cellRow][cellCol].g > (byte) (current.g + moveCost))
          {
            grid[cellRow][cellCol].g = (byte) (current.g + moveCost);
            grid[cellRow][cellCol].cost = (byte) (grid[cellRow][cellCol].g + grid[cellRow][cellCol].h);
            grid[cellRow][cellCol].parent = current;
            //改变之后一定要保证堆的优化要求
            int pos = grid[cellRow][cellCol].heapIndex;
            if (pos <= heapSize)
              while ((pos > 1) && (heap[pos].cost < heap[pos >> 1].cost)) //如果成本小 更换位置
              {
                Node tmp2 = heap[pos];
                heap[pos >> 1].heapIndex = pos;
                heap[pos] = heap[pos >> 1];
                tmp2.heapIndex = pos >> 1;
                heap[pos >> 1] = tmp2;
                pos = pos >> 1;
              }
          }
        }
        /* Handle case where node is not on open list */
        else
        {
          openNode(cellRow, cellCol, (byte) (current.g + moveCost), current);
        }
      }

      blocked[current.row][current.col] |= 0x40; //放到Close列表
      //超过迭代上限时以当前节点返回部分路径
      if (iterations++ > 20)
      {
        break;
      }
    }

    /* No path - clear the flags and return null */
    if (current == null)
    {
      reset();
      return null;
    }

    /*Create new path object and add final node */
    path = new ObjectList();

    /* Walk backwards through path data and store */
    while (current.parent != null)
    {
      int temp[] = new int[]
          {
          current.col, current.row};
      path.add(temp);
      current = current.parent;
    }

    /* Clear visited and open list */
    reset();

    return path;
  }

  private void addNode(Node node)
  {
    // A full heap or a null node is dropped silently.
    if ( (heapSize == heap.length - 1) || (node == null))
      return;

    heapSize++;
    int pos = heapSize;

    /* Update heap */
    while ( (pos > 1) && (node.cost < heap[pos >> 1].cost))
    {
      heap[pos >> 1].heapIndex = pos;
      heap[pos] = heap[pos >> 1];
      pos = pos >> 1;
    }

    /* Load new node */
    heap[pos] = node;
    heap[pos].heapIndex = pos;
  }

  private boolean heapEmpty()
  {
    return heapSize == 0;
  }

  private Node getBestNode()
  {
    // The root is saved before the last node replaces it. This also covers a heap of one, where
    // that slot is then nulled.
    Node best = heap[1];

    if (heapSize != 0)
    {
      heap[heapSize].heapIndex = 1;
      heap[1] = heap[heapSize];
      heap[heapSize] = null;
      heapSize--;

      int pos = 1;

      while ( ( (pos << 1) <= heapSize))
      {
        int childPos = pos << 1;

        /* Find which child has highest priority */
        if ( (childPos != heapSize) &&
            (heap[childPos].cost > heap[childPos + 1].cost))
        {
          childPos++;
        }

        /* Compare to replacement node */
        if (heap[pos].cost > heap[childPos].cost)
        {
          Node tmp = heap[pos];
          heap[childPos].heapIndex = pos;
          heap[pos] = heap[childPos];
          tmp.heapIndex = childPos;
          heap[childPos] = tmp;
          pos = childPos;
        }
        else
        {
          break;
        }
      }
    }
    else
    {
      best = null;
    }

    return best;
  }
}
