/*
 * Loads a binary tile-map resource and draws its layers with MIDP Graphics. The resource holds an
 * image and sprite list, a shared table of short pairs, per-layer headers and per-layer data
 * blocks. load fills the tables that every getter and draw method indexes, so it must run before
 * render or drawLayer. Layer 0 is drawn by render through a back buffer that wraps around; the
 * buffer is repainted in full only when dirty and otherwise only for tile rows and columns newly
 * scrolled into view. Other layers are drawn straight to the target by drawLayer, either as grids
 * or as lists of placed images and animations. clear drops the back buffer and tables, leaving
 * nothing for the draw methods to use.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dream.Game;
import dream.Settings;

public final class TileMap {
	/**
	 * Off-screen image caching layer 0; it wraps in both directions, so world pixel (x, y) is kept
	 * at (x % bufferW, y % bufferH).
	 */
	private Image backBuffer;
	private Graphics backGraphics;
	/**
	 * Set only at the end of a successful load; the next render then repaints the whole visible
	 * range and clears it.
	 */
	private boolean dirty;
	/**
	 * This field and the three after it hold the inclusive tile range now painted into the back
	 * buffer; render compares it with the new view to find what to repaint.
	 */
	private int firstCol;
	private int lastCol;
	private int firstRow;
	private int lastRow;
	/**
	 * View size plus 32, rounded down to a multiple of 16: a 240-wide view gives 272, a 170-wide
	 * view gives 192.
	 */
	private int bufferW;
	private int bufferH;
	/**
	 * Shared pairs read from the file; depending on which table points at an entry it serves as
	 * grid dimensions, tile pixel size, source offset inside an image, clip size or world
	 * position.
	 */
	private short[][] tileSizes;
	/**
	 * Grid layers hold row-major cells (row times column count plus column); object layers hold
	 * three ints per entry: animation index or -1, tile table index, and tileSizes index of the
	 * position.
	 */
	private int[][] layers;
	/**
	 * Rows indexed by layer: 0 type (1 grid with tile table, 2 objects, 3 plain values), 1 a
	 * header byte, 2 and 3 header values with row 3 pointing at the dimension pair, 4 packed
	 * color, 5 a further header value, 6 whether the background fill is on.
	 */
	private short[][] tileInfo;
	/**
	 * Maps a file layer number to its position in the list passed to load.
	 */
	private int[] objectIndex;
	/**
	 * One flag per tile table entry; getPropValue accepts 1 for static image tiles and 2 for
	 * animated ones.
	 */
	private byte[][] tileFlags;
	private short[][] tileProps;
	/**
	 * Images loaded from the resource list, in the order their entries appear.
	 */
	private Image[] tileImages;
	private GameWorld[] sprites;
	/**
	 * Animations for flag-2 entries of object layers, shared by all object layers and grown in
	 * steps of 20.
	 */
	private Animation[] objects;
	private int imageCount;
	private int spriteCount;
	private int objectCount;
	private int tileWidth;
	private int tileHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Reused for each recolored or tinted image and set back to null once the image is produced.
	 */
	private static ColorImageLoader loader;
	/**
	 * Loaded images keyed by path without the "/map" prefix, such as "/abc.png"; emptied on each
	 * load and on clear.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * For layers 3, 4 and 5: pairs of (tile table position just past an entry's first two shorts,
	 * the entry's raw second short), filled for entries whose flag lacks bit 1 and searched by
	 * getLinkValue.
	 */
	private short[][] typeFourLinks;
	private short[][] typeThreeLinks;
	private short[][] typeFiveLinks;

	/**
	 * Only the view size, 16-pixel tiles and the back buffer are set here; the map contents come
	 * from load.
	 */
	public TileMap(int width, int height, int worldW, int worldH) {
		this.bufferW = width + 32 & -16;
		this.bufferH = height + 32 & -16;
		this.backBuffer = Image.createImage(this.bufferW, this.bufferH);
		this.backGraphics = this.backBuffer.getGraphics();
		this.tileWidth = 16;
		this.tileHeight = 16;
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * objectIndex, sprites and the link tables keep their references.
	 */
	public final void clear() {
		imageCache.clear();
		this.backGraphics = null;
		this.backBuffer = null;
		this.tileSizes = null;
		this.layers = null;
		this.tileInfo = null;
		this.tileFlags = null;
		this.tileProps = null;
		this.tileImages = null;
		this.objects = null;
		this.objectCount = 0;
		this.imageCount = 0;
		this.spriteCount = 0;
	}

	/**
	 * Layer type, written by readObjectTile.
	 */
	private int getTileType(int worldId) {
		return this.tileInfo[0][worldId];
	}

	/**
	 * First value of the pair that layer 0's row 2 points to; render multiplies it by the column
	 * count to get the map's pixel width.
	 */
	public final int getBaseWidth(int type) {
		return this.tileSizes[this.tileInfo[2][0]][0];
	}

	/**
	 * Row count of a grid layer: first value of its dimension pair, whose product sized the
	 * layer's cell array.
	 */
	public final int getTileWidth(int unitIndex) {
		return this.tileSizes[this.tileInfo[3][unitIndex]][0];
	}

	/**
	 * Column count of a grid layer, which is also the row stride in getLayerValue and
	 * getCellValue.
	 */
	public final int getTileHeight(int unitIndex) {
		return this.tileSizes[this.tileInfo[3][unitIndex]][1];
	}

	/**
	 * Reads row z, column layerIndex; with 20 columns, row 2 column 5 is index 45. Types other
	 * than 1 and 3 throw.
	 */
	private int getLayerValue(int x, int z, int layerIndex) {
		switch (this.getTileType(x)) {
		case 1:
		case 3:
			return this.layers[x][z * this.getTileHeight(x) + layerIndex];
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Second of an object entry's three ints; entry 2 reads index 7.
	 */
	private int getObjectRef(int x, int z) {
		return this.layers[x][(z << 1) + z + 1];
	}

	/**
	 * Cells holding -1 have no tile, so callers must screen them out first, as drawLayer and
	 * drawGrid do.
	 */
	private int getFlag(int x, int z, int unitIndex) {
		return tileFlags[x][getLayerValue(x, z, unitIndex)];
	}

	private int getFlagAt(int worldId, int unitIndex) {
		return tileFlags[worldId][getObjectRef(worldId, unitIndex)];
	}

	/**
	 * This and getTileAttr both resolve an entry and its flag for getPropValue; this one starts
	 * from an object-layer entry, getTileAttr from a grid cell.
	 */
	private short getTileAttrAt(int worldId, int unitIndex, int attr) {
		int objRef = this.getObjectRef(worldId, unitIndex);
		int flag = this.getFlagAt(worldId, unitIndex);
		return this.getPropValue(worldId, attr, flag, objRef);
	}

	private short getTileAttr(int worldId, int unitIndex, int layerIndex, int attr) {
		int value = this.getLayerValue(worldId, unitIndex, layerIndex);
		int flag = this.getFlag(worldId, unitIndex, layerIndex);
		return this.getPropValue(worldId, attr, flag, value);
	}

	// Each tile entry occupies four shorts in tileProps; which ones are valid depends on the flag.
	private short getPropValue(int worldId, int propId, int flag, int tileIndex) {
		// Entry tileIndex starts at short tileIndex*4, so entry 3 starts at 12 and prop 4 reads
		// short 15. Flag 1 gives props 1-4: low bit of the first short, image index, tileSizes
		// index of the source offset, tileSizes index of the clip size. Flag 2 gives props 5 and
		// 6: the first two shorts. Anything else throws.
		switch (flag) {
		case 1:
			switch (propId) {
			case 1:
				return (short) (this.tileProps[worldId][tileIndex << 2] & 1);
			case 2:
				return this.tileProps[worldId][(tileIndex << 2) + 1];
			case 3:
				return this.tileProps[worldId][(tileIndex << 2) + 2];
			case 4:
				return this.tileProps[worldId][(tileIndex << 2) + 3];
			default:
				throw new IllegalArgumentException();
			}
		case 2:
			switch (propId) {
			case 5:
				return this.tileProps[worldId][tileIndex << 2];
			case 6:
				return this.tileProps[worldId][(tileIndex << 2) + 1];
			default:
				throw new IllegalArgumentException();
			}
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Only type 3 layers are accepted; a type 1 grid throws here even though it has the same cell
	 * layout.
	 */
	public final int getCellValue(int worldId, int unitIndex, int layerIndex) {
		switch (this.getTileType(worldId)) {
		case 3: {
			return this.layers[worldId][unitIndex * this.getTileHeight(worldId) + layerIndex];
		}
		}
		throw new IllegalArgumentException(String.valueOf(this.getTileType(worldId)) + ", " + worldId);
	}

	/**
	 * deltaX is the layer id and (viewX, viewY) the world pixel at the target's top left. Type 3
	 * layers draw nothing.
	 */
	public final void drawLayer(Graphics g, int deltaX, int deltaY, int reserved, int viewX, int viewY, int viewW, int viewH) {
		int offsetX = viewX;
		int offsetY = viewY;
		switch (this.getTileType(deltaX)) {
		case 2: {
			int[] obj;
			// Three ints per entry, so nextIndex steps by 3 while entry counts entries for the
			// flag lookups.
			int viewDepth = (obj = this.layers[deltaX]).length;
			Animation[] animations = this.objects;
			int nextIndex = 0;
			int entry = 0;
			while (nextIndex < viewDepth) {
				int tileIdx = obj[nextIndex + 2];
				// The entry's third int picks its world position, made view-relative here.
				int drawX = this.tileSizes[tileIdx][0] - offsetX;
				int drawY = this.tileSizes[tileIdx][1] - offsetY;
				switch (this.getFlagAt(deltaX, entry)) {
				case 2: {
					// Layer 4 animations are skipped here; readObjectTile handed them to
					// Game.actorList.
					if (deltaX == 4) break;
					int animIdx = obj[nextIndex];
					animations[animIdx].update();
					animations[animIdx].draw(g, drawX, drawY);
					break;
				}
				case 1: {
					int defaultAttr = this.getTileAttrAt(deltaX, entry, 3);
					int maskId = this.getTileAttrAt(deltaX, entry, 4);
					int offX = this.tileSizes[defaultAttr][0];
					int offY = this.tileSizes[defaultAttr][1];
					int mX = this.tileSizes[maskId][0];
					int mY = this.tileSizes[maskId][1];
					// Entries wholly outside the view are skipped, tested against the
					// constructor's view size rather than viewW and viewH.
					if (drawX + mX < 0 || drawX > this.viewWidth || drawY + mY < 0 || drawY > this.viewHeight) break;
					// setClip then clipRect with the same rectangle leaves exactly that clip;
					// drawing the whole image shifted by the source offset shows only the tile.
					// Anchor 20 is TOP|LEFT.
					g.setClip(drawX, drawY, mX, mY);
					g.clipRect(drawX, drawY, mX, mY);
					g.drawImage(this.tileImages[this.getTileAttrAt(deltaX, entry, 2)], drawX - offX, drawY - offY, 20);
					break;
				}
				default: {
					throw new IllegalArgumentException(String.valueOf(this.getFlagAt(deltaX, entry)) + ", " + deltaX + ", " + entry);
				}
				}
				nextIndex += 3;
				++entry;
			}
			break;
		}
		case 1: {
			int startCol = viewX / this.tileWidth;
			int startRow = viewY / this.tileHeight;
			// Visible range plus one; with viewX 40 and viewW 240 startCol is 2 and colCount 18,
			// clamped to 9 on a 10-column map.
			int colCount = startCol + viewW / this.tileWidth + 1;
			int rowCount = startRow + viewH / this.tileHeight + 1;
			colCount = colCount >= this.getTileHeight(deltaX) ? this.getTileHeight(deltaX) - 1 : colCount;
			rowCount = rowCount >= this.getTileWidth(deltaX) ? this.getTileWidth(deltaX) - 1 : rowCount;
			int startX = 0 + startCol * this.tileWidth;
			int startY = 0 + startRow * this.tileHeight;
			int drawX = startX - viewX;
			int drawY = startY - viewY;
			// Filling first lets empty cells show the layer's background color.
			this.fillTileBackground(g, deltaX, viewX, viewY, viewW, viewH);
			int row = startRow;
			while (row <= rowCount) {
				int col = startCol;
				while (col <= colCount) {
					if (this.getLayerValue(deltaX, row, col) != -1) {
						// Only flag-1 cells are drawn; other flags are passed over.
						switch (this.getFlag(deltaX, row, col)) {
						case 1: {
							int defaultAttr = this.getTileAttr(deltaX, row, col, 3);
							int offX = this.tileSizes[defaultAttr][0];
							int offY = this.tileSizes[defaultAttr][1];
							g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
							g.clipRect(drawX, drawY, this.tileWidth, this.tileHeight);
							g.drawImage(this.tileImages[this.getTileAttr(deltaX, row, col, 2)], drawX - offX, drawY - offY, 20);
							break;
						}
						}
					}
					drawX += this.tileWidth;
					++col;
				}
				drawX = startX - viewX;
				drawY += this.tileHeight;
				++row;
			}
			break;
		}
		}
	}

	private void fillTileBackground(Graphics g, int worldId, int x, int y, int w, int h) {
		// The fill happens only when tileInfo row 6 for the layer is 1. Row 4 holds the layer's
		// RGB565 color, which is widened to an int color here.
		if (this.tileInfo[6][worldId] == 1) {
			int oldColor = g.getColor();
			g.setClip(x, y, w, h);
			g.clipRect(x, y, w, h);
			// Each channel keeps its 5- or 6-bit value without scaling: 0xF800 gives 0x1F0000. The
			// clip stays set to the rectangle afterwards.
			g.setColor((this.tileInfo[4][worldId] << 5 & 0x1F0000) + (this.tileInfo[4][worldId] << 3 & 0x3F00) + (this.tileInfo[4][worldId] & 0x1F));
			g.fillRect(x, y, w, h);
			g.setColor(oldColor);
		}
	}

	/**
	 * mapIds lists the file layers to keep, matched in ascending order; fromColors and toColors
	 * are parallel palette names whose part before "_" picks images to recolor. On any exception a
	 * message is printed, the map is left partly loaded and dirty is not set.
	 */
	public final void load(String name, int[] mapIds, String[] fromColors, String[] toColors) {
		imageCache.clear();
		DataInputStream inputStream = null;
		try {
			int totalObjects;
			int i;
			inputStream = new DataInputStream(this.getClass().getResourceAsStream(name));
			// Copied because it is reordered in place below.
			int[] tempObjectIndexes = new int[mapIds.length];
			System.arraycopy(mapIds, 0, tempObjectIndexes, 0, mapIds.length);
			inputStream.skipBytes(10);
			this.imageCount = 0;
			this.spriteCount = 0;
			Image[] images = new Image[5];
			GameWorld[] sprites = new GameWorld[5];
			// spriteRefs maps each resource's position in this list to its index in tileImages or
			// sprites, depending on its kind.
			int[] spriteRefs = new int[inputStream.readByte()];
			for (i = 0; i < spriteRefs.length; ++i) {
				StringBuffer buffer = new StringBuffer();
				inputStream.skipBytes(1);
				int length = inputStream.readByte();
				// the three-character extension comes first, then the name
				int n = 3;
				while (--n >= 0) {
					// Each character is stored as a 16-bit little-endian value.
					buffer.append((char) readShort(inputStream));
				}
				if (buffer.toString().equals("png")) {
					int colorIndex;
					buffer.insert(0, ".");
					// Each name character goes before ".png"; a name "abc" yields "abc.png" and
					// then "/abc.png".
					for (n = length; --n >= 0; buffer.insert(length - n - 1, (char) readShort(inputStream))) {
					}
					buffer.insert(0, "/");
					if (this.imageCount == images.length) {
						Image[] temp = new Image[this.imageCount + 5];
						System.arraycopy(images, 0, temp, 0, this.imageCount);
						images = temp;
					}
					try {
						// Image path is chosen by Game.useColorLoader, then by whether color lists
						// were given, then by palette match; Game.tintEnabled adds a tint on each
						// path.
						if (Game.useColorLoader) {
							loader = new ColorImageLoader("/map" + buffer.toString(), (byte) 1);
							loader.apply(1, ColorImageLoader.DEFAULT_MODE);
							images[this.imageCount++] = loader.toImage();
							loader = null;
						} else if (fromColors == null || toColors == null) {
							if (!Game.tintEnabled) {
								images[this.imageCount++] = Image.createImage("/map" + buffer.toString());
							} else {
								loader = new ColorImageLoader("/map" + buffer.toString(), (byte) 1);
								loader.apply(191, 13420243);
								images[this.imageCount++] = loader.toImage();
								loader = null;
							}
						} else {
							int flag = 0;
							// For each pair, "_tile", "_obj" (but not "_obj1") and "_obj1" after
							// the prefix each select matching palette files under /mapcolor; after
							// a match the loop goes on to later pairs.
							for (colorIndex = 0; colorIndex < fromColors.length; ++colorIndex) {
								if (buffer.toString()
										.indexOf(String.valueOf(fromColors[colorIndex].substring(0, fromColors[colorIndex].indexOf("_"))) + "_tile") > 0) {
									loader = new ColorImageLoader("/map" + buffer.toString(), (byte) 1);
									loader.replaceColors(Utils.readPalette("/mapcolor/" + fromColors[colorIndex] + "_tile.mc"),
											Utils.readPalette("/mapcolor/" + toColors[colorIndex] + "_tile.mc"));
									if (Game.tintEnabled) {
										loader.apply(191, 13420243);
									}
									images[this.imageCount++] = loader.toImage();
									loader = null;
									flag = 1;
									continue;
								}
								if (buffer.toString()
										.indexOf(String.valueOf(fromColors[colorIndex].substring(0, fromColors[colorIndex].indexOf("_"))) + "_obj") > 0
										&& buffer.toString().indexOf(String.valueOf(fromColors[colorIndex].substring(0, fromColors[colorIndex].indexOf("_"))) + "_obj1") <= 0) {
									loader = new ColorImageLoader("/map" + buffer.toString(), (byte) 1);
									loader.replaceColors(Utils.readPalette("/mapcolor/" + fromColors[colorIndex] + "_obj.mc"),
											Utils.readPalette("/mapcolor/" + toColors[colorIndex] + "_obj.mc"));
									if (Game.tintEnabled) {
										loader.apply(191, 13420243);
									}
									images[this.imageCount++] = loader.toImage();
									loader = null;
									flag = 1;
									continue;
								}
								if (buffer.toString()
										.indexOf(String.valueOf(fromColors[colorIndex].substring(0, fromColors[colorIndex].indexOf("_"))) + "_obj1") <= 0)
									continue;
								loader = new ColorImageLoader("/map" + buffer.toString(), (byte) 1);
								loader.replaceColors(Utils.readPalette("/mapcolor/" + fromColors[colorIndex] + "_obj1.mc"),
										Utils.readPalette("/mapcolor/" + toColors[colorIndex] + "_obj1.mc"));
								if (Game.tintEnabled) {
									loader.apply(191, 13420243);
								}
								images[this.imageCount++] = loader.toImage();
								loader = null;
								flag = 1;
							}
							// No pair matched, so the image is loaded plain or only tinted.
							if (flag == 0) {
								if (Game.tintEnabled) {
									loader = new ColorImageLoader("/map" + buffer.toString(), (byte) 1);
									loader.apply(191, 13420243);
									images[this.imageCount++] = loader.toImage();
									loader = null;
								} else {
									images[this.imageCount++] = Image.createImage("/map" + buffer.toString());
								}
							}
						}
						imageCache.put(buffer.toString(), images[this.imageCount - 1]);
					} catch (Exception e2) {
					}
					spriteRefs[i] = this.imageCount - 1;
					continue;
				}
				// Any other extension is a sprite definition, loaded from "/map/<name>.j10".
				buffer.delete(0, buffer.length());
				n = length;
				while (--n >= 0) {
					buffer.insert(length - n - 1, (char) readShort(inputStream));
				}
				if (this.spriteCount == sprites.length) {
					GameWorld[] temp = new GameWorld[this.spriteCount + 5];
					System.arraycopy(sprites, 0, temp, 0, this.spriteCount);
					sprites = temp;
				}
				sprites[this.spriteCount] = new GameWorld("/map/" + buffer.toString() + ".j10");
				spriteRefs[i] = this.spriteCount;
				++this.spriteCount;
			}
			this.tileImages = new Image[this.imageCount];
			System.arraycopy(images, 0, this.tileImages, 0, this.imageCount);
			this.sprites = new GameWorld[this.spriteCount];
			System.arraycopy(sprites, 0, this.sprites, 0, this.spriteCount);
			int tileCount = readShort(inputStream);
			this.tileSizes = new short[tileCount][2];
			for (i = 0; i < tileCount; ++i) {
				this.tileSizes[i][0] = readShort(inputStream);
				this.tileSizes[i][1] = readShort(inputStream);
			}
			int[] sortValues = new int[tempObjectIndexes.length];
			// Each header entry reads a fill-on byte, a block position, a color and one more
			// short. offset advances only on a match, so with mapIds {0, 3} header 0 is kept at
			// position 0, header 3 at position 1 and the rest skipped.
			int layerCount = inputStream.readByte();
			for (i = 0; i < layerCount; ++i) {
				totalObjects = inputStream.readByte();
				int offset = 0;
				if (i == 0) {
					// Arrays are sized by the first group's layer count.
					this.objectIndex = new int[totalObjects];
					this.layers = new int[totalObjects][];
					this.tileInfo = new short[7][totalObjects];
					this.tileFlags = new byte[totalObjects][];
					this.tileProps = new short[totalObjects][];
				}
				for (int j = 0; j < totalObjects; ++j) {
					short r = (short) inputStream.readByte();
					short g = (short) inputStream.readByte();
					short b = readShort(inputStream);
					short fillColor = readShort(inputStream);
					if (offset >= tempObjectIndexes.length || j != tempObjectIndexes[offset])
						continue;
					this.tileInfo[4][offset] = b;
					this.tileInfo[5][offset] = fillColor;
					this.tileInfo[6][offset] = r;
					sortValues[offset] = g;
					this.objectIndex[j] = offset;
					++offset;
				}
			}
			int[] sortedValues = new int[tempObjectIndexes.length];
			for (int j = 0; j < sortedValues.length; ++j) {
				sortedValues[j] = sortValues[j];
			}
			// order the requested layers by their position in the file
			for (i = 0; i < sortedValues.length - 1; ++i) {
				for (int j = i + 1; j < sortedValues.length; ++j) {
					if (sortedValues[i] <= sortedValues[j])
						continue;
					totalObjects = sortedValues[i];
					sortedValues[i] = sortedValues[j];
					sortedValues[j] = totalObjects;
					totalObjects = tempObjectIndexes[i];
					tempObjectIndexes[i] = tempObjectIndexes[j];
					tempObjectIndexes[j] = totalObjects;
				}
			}
			// Blocks come in file order; unwanted ones are skipped by their recorded size, so
			// readObjectTile must consume exactly one whole block.
			int objectBlockCount = inputStream.readByte();
			totalObjects = 0;
			int[] objectSizes = new int[objectBlockCount];
			for (i = 0; i < objectBlockCount; ++i) {
				objectSizes[i] = readShort(inputStream);
			}
			i = 0;
			// Stops once every requested layer has been read.
			while (i < objectBlockCount && totalObjects < tempObjectIndexes.length) {
				if (i == sortedValues[totalObjects]) {
					this.readObjectTile(inputStream, tempObjectIndexes[totalObjects], spriteRefs);
					++totalObjects;
				} else {
					inputStream.skip(objectSizes[i]);
				}
				++i;
			}
			inputStream.close();
			inputStream = null;
			System.gc();
			// Lets the next render repaint the whole back buffer.
			this.dirty = true;
		} catch (Exception e) {
			System.out.println("GTSMap::readMap()::    slkhflsjdflsjflkj");
		} finally {
			try {
				if (inputStream != null) {
					System.out.println("GTSMap::readMap()::  aaaaaaaaaaaaaaaaaaa");
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * layer is the file layer id. The block begins with the type and a header byte, followed by a
	 * type-specific body; an exception ends reading with the stream at an arbitrary point.
	 */
	private void readObjectTile(DataInputStream io, int layer, int[] spriteRefs) {
		try {
			int layerId;
			int width;
			int totalValues;
			this.tileInfo[0][layer] = (short) io.readByte();
			this.tileInfo[1][layer] = (short) io.readByte();
			switch (this.tileInfo[0][layer]) {
			case 1: {
				layerId = layer;
				// Type 1 stores a pair index in row 2 and the dimension pair index in row 3; its
				// tile table precedes the cells.
				short tileType = readShort(io);
				short tileAttr = readShort(io);
				this.tileInfo[2][layerId] = tileType;
				this.tileInfo[3][layerId] = tileAttr;
				int size = this.tileSizes[tileAttr][0] * this.tileSizes[tileAttr][1];
				this.layers[layerId] = new int[size];
				this.readLayer(io, layerId, layer, spriteRefs);
				for (width = 0; width < size; ++width) {
					this.layers[layerId][width] = readShort(io);
				}
				break;
			}
			case 3: {
				int flagSet = io.readByte();
				short tileAttr = readShort(io);
				this.tileInfo[2][layer] = (short) flagSet;
				this.tileInfo[3][layer] = tileAttr;
				totalValues = this.tileSizes[tileAttr][0] * this.tileSizes[tileAttr][1];
				this.layers[layer] = new int[totalValues];
				// Type 3 has no tile table; bit 1 means signed bytes, bit 2 shorts, neither means
				// 32-bit values.
				if ((flagSet & 1) != 0) {
					for (int i = 0; i < totalValues; ++i) {
						this.layers[layer][i] = io.readByte();
					}
					break;
				}
				if ((flagSet & 2) != 0) {
					for (int i = 0; i < totalValues; ++i) {
						this.layers[layer][i] = readShort(io);
					}
					break;
				}
				// little-endian 32-bit values
				for (int i = 0; i < totalValues; ++i) {
					int[] values = this.layers[layer];
					DataInputStream in = io;
					int ch1 = io.read();
					int ch2 = in.read();
					int ch3 = in.read();
					int ch4 = in.read();
					if ((ch1 | ch2 | ch3 | ch4) < 0)
						throw new EOFException();
					// Bytes 01 02 00 00 give 0x0201, that is 513.
					values[i] = (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1;
				}
				break;
			}
			case 2: {
				// Three ints per entry, so this is the entry count times 3.
				layerId = readShort(io) * 3;
				byte objectId = io.readByte();
				this.tileInfo[2][layer] = objectId;
				this.layers[layer] = new int[layerId];
				this.readLayer(io, layer, layer, spriteRefs);
				// Created only for the first object layer read; later layers grow it.
				if (this.objects == null) {
					this.objects = new Animation[layerId / 3];
				}
				width = 0;
				totalValues = 0;
				int entry = 0;
				while (width < layerId) {
					this.layers[layer][width++] = readShort(io);
					this.layers[layer][width++] = readShort(io);
					this.layers[layer][width++] = readShort(io);
					switch (this.getFlagAt(layer, entry)) {
					case 2:
						int i;
						Animation[] temp;
						if (this.objectCount == this.objects.length) {
							temp = new Animation[this.objectCount + 20];
							System.arraycopy(this.objects, 0, temp, 0, this.objectCount);
							this.objects = temp;
						}
						// Picks the resource whose list position equals the entry's prop 5 and
						// builds the animation from its sprite.
						for (i = spriteRefs.length; --i >= 0; ) {
							if (this.getTileAttrAt(layer, entry, 5) != i)
								continue;
							this.objects[this.objectCount] = new Animation(this.sprites[spriteRefs[i]]);
							break;
						}
						if (layer != 4) {
							// Entry objRef 3 passes 13, getLinkValue looks up 14, matching the
							// link saved after reading the first two shorts of entry 3 (12 + 2).
							this.objects[this.objectCount].setSequence(this.getLinkValue((this.getObjectRef(layer, entry) << 2) + 1, layer), (byte) 0);
						}
						i = this.layers[layer][totalValues + 2];
						// Layer 4 entries become actor records, with size from the position pair,
						// frame range from the sequence and kind 507, added to Game.actorList.
						if (layer == 4) {
							UnitData event = new UnitData();
							event.speed = Settings.speed;
							event.sequence = this.getLinkValue((this.getObjectRef(layer, entry) << 2) + 1, layer);
							event.objectWidth = this.tileSizes[i][0];
							event.objectHeight = this.tileSizes[i][1];
							event.sprite = this.objects[this.objectCount];
							event.sprite.setSequence(event.sequence, (byte) 0);
							event.frameStart = event.sprite.frameStart(event.sequence);
							event.frameEnd = event.sprite.frameEnd(event.sequence);
							event.npcKind = 507;
							Game.actorList.add(event);
						}
						// The first slot now holds the animation index that drawLayer uses;
						// entries with other flags get -1.
						this.layers[layer][width - 3] = (short) this.objectCount;
						++this.objectCount;
						break;
					default:
						this.layers[layer][width - 3] = -1;
					}
					++entry;
					totalValues += 3;
				}
				break;
			}
			default:
				throw new IllegalArgumentException();
			}
		} catch (Exception e) {
			// a malformed layer is left partially read
		}
	}

	// Looks up the value stored for a tile entry of layer 3, 4 or 5; 0 when there is none.
	private int getLinkValue(int propIds, int layer) {
		// Callers pass four times the entry plus one, so adding one gives the recorded link
		// position.
		int value = propIds + 1;
		switch (layer) {
		case 3: {
			if (this.typeThreeLinks == null)
				break;
			for (int i = 0; i < this.typeThreeLinks.length; ++i) {
				if (this.typeThreeLinks[i][0] != value)
					continue;
				return this.typeThreeLinks[i][1];
			}
			break;
		}
		case 4: {
			if (this.typeFourLinks == null)
				break;
			for (int i = 0; i < this.typeFourLinks.length; ++i) {
				if (this.typeFourLinks[i][0] != value)
					continue;
				return this.typeFourLinks[i][1];
			}
			break;
		}
		case 5: {
			if (this.typeFiveLinks == null)
				break;
			for (int i = 0; i < this.typeFiveLinks.length; ++i) {
				if (this.typeFiveLinks[i][0] != value)
					continue;
				return this.typeFiveLinks[i][1];
			}
		}
		}
		// No table for this layer or no matching entry.
		return 0;
	}

	/**
	 * Reads the count, then per entry a flag and four values, or two values plus two empty slots.
	 * worldId indexes tileFlags and propId indexes tileProps and picks the link table;
	 * readObjectTile passes the same id for both.
	 */
	private void readLayer(DataInputStream io, int worldId, int propId, int[] spriteRefs) {
		try {
			short tileCount = readShort(io);
			this.tileFlags[worldId] = new byte[tileCount];
			this.tileProps[propId] = new short[tileCount * 4];
			if (propId == 4) {
				this.typeFourLinks = new short[tileCount][2];
			}
			if (propId == 3) {
				this.typeThreeLinks = new short[tileCount][2];
			}
			if (propId == 5) {
				this.typeFiveLinks = new short[tileCount][2];
			}
			int index = 0;
			for (int fakeI = 0; fakeI < tileCount; ++fakeI) {
				this.tileFlags[worldId][fakeI] = io.readByte();
				// Bit 1 is tested here, while getPropValue needs the flag to equal 1 or 2 exactly.
				if ((this.tileFlags[worldId][fakeI] & 1) != 0) {
					this.tileProps[propId][index++] = (short) io.readByte();
					this.tileProps[propId][index++] = (short) io.readByte();
					this.tileProps[propId][index++] = readShort(io);
					this.tileProps[propId][index++] = readShort(io);
				} else {
					this.tileProps[propId][index++] = (short) io.readByte();
					short value = readShort(io);
					this.tileProps[propId][index++] = (short) value;
					if (propId == 4) {
						// index is now the entry start plus 2, the key getLinkValue rebuilds.
						this.typeFourLinks[fakeI][0] = (short) index;
						this.typeFourLinks[fakeI][1] = (short) value;
					}
					if (propId == 3) {
						this.typeThreeLinks[fakeI][0] = (short) index;
						this.typeThreeLinks[fakeI][1] = (short) value;
					}
					if (propId == 5) {
						this.typeFiveLinks[fakeI][0] = (short) index;
						this.typeFiveLinks[fakeI][1] = (short) value;
					}
					// Keeps every entry at four shorts so tileIndex*4 still finds it.
					index += 2;
				}
				// replace the file's resource number with the loaded image or sprite index
				for (int i = spriteRefs.length; --i >= 0; ) {
					// In both branches index - 3 is the entry's second short.
					if (this.tileProps[propId][index - 3] != i)
						continue;
					this.tileProps[propId][index - 3] = (short) spriteRefs[i];
					break;
				}
			}
		} catch (Exception e) {
			// a malformed table is left partially read
		}
	}

	// Reads a little-endian 16-bit value.
	private static short readShort(DataInputStream io) throws IOException {
		// Bytes 0x34 0x12 give 0x1234; 0xFF 0xFF gives -1 as a short.
		int low = io.read() & 0xff;
		int high = io.read() & 0xff;
		if ((low | high) < 0) {
			throw new EOFException();
		}
		return (short) ((high << 8) + low);
	}

	/**
	 * (x, y) is the world pixel at the view's top left; only layer 0 is drawn.
	 */
	public final void render(Graphics g, int x, int y) {
		int firstCol = x / this.tileWidth;
		int lastCol = firstCol + this.viewWidth / this.tileWidth + 1;
		int firstRow = y / this.tileHeight;
		int lastRow = firstRow + this.viewHeight / this.tileHeight + 1;
		// Where the view's corners fall inside the wrapping back buffer.
		int startOffsetX = x % this.bufferW;
		int startOffsetY = y % this.bufferH;
		int endOffsetX = (x + this.viewWidth) % this.bufferW;
		int endOffsetY = (y + this.viewHeight) % this.bufferH;
		// getTileWidth gives layer 0's row count and getTileHeight its column count.
		if (lastRow >= this.getTileWidth(0)) {
			lastRow = this.getTileWidth(0) - 1;
		}
		if (lastCol >= this.getTileHeight(0)) {
			lastCol = this.getTileHeight(0) - 1;
		}
		if (this.dirty) {
			// The buffer is filled first only when the map's pixel width is below the buffer width
			// or its pixel height below the buffer height, so area beyond the map shows the fill
			// color.
			if (this.getBaseWidth(0) * this.getTileHeight(0) >= this.bufferW) {
				if (this.tileSizes[this.tileInfo[2][0]][1] * this.getTileWidth(0) < this.bufferH) {
					this.fillTileBackground(this.backGraphics, 0, 0, 0, this.bufferW, this.bufferH);
				}
			} else {
				this.fillTileBackground(this.backGraphics, 0, 0, 0, this.bufferW, this.bufferH);
			}
			this.dirty = false;
			this.drawGrid(this.backGraphics, firstCol, firstRow, lastCol, lastRow);
			this.firstCol = firstCol;
			this.firstRow = firstRow;
			this.lastCol = lastCol;
			this.lastRow = lastRow;
		}
		// Scrolling one tile right moves firstCol 0 to 1 and lastCol 16 to 17, so only column 17
		// is drawn.
		if (this.firstCol != firstCol) {
			int startCol;
			int endCol;
			if (this.firstCol < firstCol) {
				startCol = this.lastCol + 1;
				endCol = lastCol;
			} else {
				startCol = firstCol;
				endCol = this.firstCol - 1;
			}
			this.drawGrid(this.backGraphics, startCol, firstRow, endCol, lastRow);
			this.firstCol = firstCol;
			this.lastCol = lastCol;
		}
		if (this.firstRow != firstRow) {
			int startRow;
			int endRow;
			if (this.firstRow < firstRow) {
				startRow = this.lastRow + 1;
				endRow = lastRow;
			} else {
				startRow = firstRow;
				endRow = this.firstRow - 1;
			}
			// Rows are drawn across the column range already updated above.
			this.drawGrid(this.backGraphics, firstCol, startRow, lastCol, endRow);
			this.firstRow = firstRow;
			this.lastRow = lastRow;
		}
		// the back buffer wraps around, so the view may need up to four pieces
		if (endOffsetX > startOffsetX) {
			if (endOffsetY > startOffsetY) {
				this.blitRegion(g, startOffsetX, startOffsetY, this.viewWidth, this.viewHeight, 0, 0);
			} else {
				this.blitRegion(g, startOffsetX, startOffsetY, this.viewWidth, this.viewHeight - endOffsetY, 0, 0);
				this.blitRegion(g, startOffsetX, 0, this.viewWidth, endOffsetY, 0, 0 + this.viewHeight - endOffsetY);
			}
		} else if (endOffsetY > startOffsetY) {
			this.blitRegion(g, startOffsetX, startOffsetY, this.viewWidth - endOffsetX, this.viewHeight, 0, 0);
			this.blitRegion(g, 0, startOffsetY, endOffsetX, this.viewHeight, this.viewWidth - endOffsetX, 0);
		} else {
			this.blitRegion(g, startOffsetX, startOffsetY, this.viewWidth - endOffsetX, this.viewHeight - endOffsetY, 0, 0);
			this.blitRegion(g, startOffsetX, 0, this.viewWidth - endOffsetX, endOffsetY, 0, 0 + this.viewHeight - endOffsetY);
			this.blitRegion(g, 0, startOffsetY, endOffsetX, this.viewHeight - endOffsetY, this.viewWidth - endOffsetX, 0);
			this.blitRegion(g, 0, 0, endOffsetX, endOffsetY, this.viewWidth - endOffsetX, 0 + this.viewHeight - endOffsetY);
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so buffer (srcX, srcY)
	 * lands at (dstX, dstY).
	 */
	private void blitRegion(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
		g.setClip(dstX, dstY, width, height);
		g.clipRect(dstX, dstY, width, height);
		g.drawImage(this.backBuffer, dstX - srcX, dstY - srcY, 20);
	}

	private void drawGrid(Graphics g, int startCol, int startRow, int endCol, int endRow) {
		// Tiles go to wrapped positions: column 17 with bufferW 272 lands at x 0. Empty cells get
		// the background fill, which runs only when the layer's fill is on.
		int drawY = startRow * this.tileHeight % this.bufferH;
		int row = startRow;
		while (row <= endRow) {
			int drawX = startCol * this.tileWidth % this.bufferW;
			int col = startCol;
			while (col <= endCol) {
				g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
				g.clipRect(drawX, drawY, this.tileWidth, this.tileHeight);
				if (this.getLayerValue(0, row, col) != -1) {
					int defaultAttr = this.getTileAttr(0, row, col, 3);
					g.drawImage(this.tileImages[this.getTileAttr(0, row, col, 2)], drawX - this.tileSizes[defaultAttr][0], drawY - this.tileSizes[defaultAttr][1], 20);
				} else {
					this.fillTileBackground(g, 0, drawX, drawY, this.tileWidth, this.tileHeight);
				}
				// Wraps to the buffer's left edge, matching render's modulo mapping.
				if ((drawX += this.tileWidth) >= this.bufferW) {
					drawX -= this.bufferW;
				}
				++col;
			}
			if ((drawY += this.tileHeight) >= this.bufferH) {
				drawY -= this.bufferH;
			}
			++row;
		}
	}
}
