import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap{
    public static final int HEAP_CAPACITY = 100;

	public static final int DEFAULT_TILE_SHIFT = 8;

	// Collision checking variables
	private boolean
		boundedX = true,
		boundedY = true,
		collidedX, // Use X and Y individually so that collision can "slide"
		collidedY; // along the map when intersecting a non-solid tile
	private byte	collisionMask   = 0x7F,
					collisionLayer[];
	private int offsetX, offsetY;

	// Map vars
	private byte[] tileMap = null;
	private int mapWidth;
	private int mapHeight;

	// View vars
	private int lastTileX, lastTileY;   // Tile at which the view was drawn the last time
	private int viewTilesX, viewTilesY; // Size of the view buffer in tiles

	// Image data
	private Image tileset;
	private Graphics bufferGraphics;
	private Image[] viewImages;

	// Tile size data
	private int tileWidth;
	private int tileHeight;
	private int tileShift = 0; // Fixed-point shift of the positions used in collision checks
	private int tileMask  = -1;

	/** Best packed node found so far for each tile. */
	private int[] nodeInfo;

	/** Initial node info, copied into nodeInfo before each search. */
	private int[] initialNodes;

	/** Heuristic-related data. */
	private int goalX, goalY, mapCols, mapRows;

	/** The maximum amount of nodes that were in the heap used by
	the A* algorithm. */
	private int maxHeapUsed;


	/** Heap data. */
	private int[] heap;

	/** The number of nodes in the heap. */
	private int heapSize;

	/** Obstacle map of the current search. */
	private byte[] obstacles;



	public TileMap() {
		tileMask = -1;
		collidedX = false;
		collidedY = false;

		// Allocate heap space
		heap = new int[HEAP_CAPACITY];
	}

	/**
	 * Checks if a node is walkable and, if it improves on the known cost,
	 * pushes it onto the open list.
	 * @param tileX The Tile X of the node.
	 * @param tileY The Tile Y of the node.
	 * @param parentCost The cost of the parent node.
	 * @param direction The direction at which the node is reached.
	 * @param nextNodeCost The cost of the step from the parent.
	 * @return 1 if the algorithm should stop looking for a path.
	 */
	private int relaxNode(int tileX, int tileY, int parentCost, int direction, int nextNodeCost) {
		if(tileX < 0 || tileX > mapCols - 1 || tileY < 0 || tileY > mapRows - 1)
			return 0; // Does not exist in the map

		// Check for obstacles
		if((obstacles[(tileY * mapCols) + (tileX)]) > 0)
			return 0;

		// A tile is also refused when the tile to its right is an obstacle. Only obstacle values
		// above zero block, so negative bytes count as free.
		if(tileX < mapCols - 1 && obstacles[(tileY * mapCols) + (tileX+1)] > 0)
			return 0;

		// Diagonal steps must not cut the corners of obstacles
		if     (direction == 4) {
			// Directions 4 to 7 are diagonal steps, so the parent is one tile away diagonally. The
			// tiles checked here are the corners shared with the parent; for directions 4 and 6
			// the corner on the right is already covered by the check above.
			if((obstacles[((tileY+1) * mapCols) + tileX  ]) > 0) return 0;
		} else if(direction == 5) {
			if((obstacles[( tileY    * mapCols) + (tileX-1)]) > 0 ||
			   (obstacles[((tileY+1) * mapCols) + tileX   ]) > 0) return 0;
		} else if(direction == 6) {
			if((obstacles[((tileY-1) * mapCols) + tileX  ]) > 0) return 0;
		} else if(direction == 7) {
			if((obstacles[( tileY    * mapCols) + (tileX-1)]) > 0 ||
			   (obstacles[((tileY-1) * mapCols) + tileX   ]) > 0) return 0;
		}

		boolean inOpen   = nodeInfo[tileY * mapCols + tileX] != 0;
		nextNodeCost += parentCost;
		// A tile that already has a node is pushed again only with a strictly lower cost. The
		// older entry stays in the heap and, when popped, is expanded again with its own higher
		// cost.
		if(inOpen && nextNodeCost >= (nodeInfo[tileY * mapCols + tileX] >> 20))
			return 0;

		// Packed node: x in the low byte, y from bit 8, a flag at bit 16,
		// the direction from bit 17 and the cost from bit 20.
		int bits =
			 tileX                +
			(tileY        << 8)   +
			(1            << 16)  +
			(direction    << 17)  +
			(nextNodeCost << 20);

		// The flag at bit 16 keeps every packed node non-zero, even tile (0,0) at cost 0, because
		// 0 marks both an unvisited tile in nodeInfo and an empty heap. Example: x 3, y 2,
		// direction 5, cost 8 packs to 3 + 512 + 65536 + 655360 + 8388608 = 9110019.
		if(heapPush(bits))
			nodeInfo[tileY * mapCols + tileX] = bits; // It was just added
		else return 1; // Queue is full! Abort A*

		return 0;
	}


	public boolean collideMoveWith(int x, int y, int width, int height, int dx, int dy, byte[] collisionLayer) {
		// Sizes and positions are fixed-point with tileShift fraction bits. Example: shift 8 and a
		// 16 pixel box give 4096 - 256 = 3840, so the right edge is x + 3840, the box's last
		// pixel.
		width  -= 1 << tileShift; // Use the last unit inside the box as its edge
		height -= 1 << tileShift;

		// Results are kept in fields and read through getOffsetX, getOffsetY and the isCollided
		// methods, so each call overwrites the previous move's result.
		offsetX = dx; // Full movement unless a collision corrects it
		offsetY = dy;

		collidedX = false;
		collidedY = false;

		// Wrap the position into the map
		int mapWidthShifted  = (mapWidth  * tileWidth) << tileShift;
		int mapHeightShifted = (mapHeight * tileHeight) << tileShift;
		// Negative positions wrap to the far side. Example with shift 0 and a map 160 pixels wide:
		// x = -5 becomes 155.
		if(x < 0) x = (x % mapWidthShifted) + mapWidthShifted;
		else if(x >= mapWidthShifted)
			x %= mapWidthShifted;

		if(y < 0) y = (y % mapHeightShifted) + mapHeightShifted;
		else if(y >= mapHeightShifted)
			y %= mapHeightShifted;


		if(dx != 0) {
			// The division runs before the shift. With tileWidth 16 and shift 8, x = 4096 (pixel
			// 16) gives 256 >> 8, tile 1.
			int xWithDirection = dx > 0 ? x + width : x,
				xNext = xWithDirection + dx;

			// Only check when the moving edge enters another column of tiles
			int tileX1 = xWithDirection / tileWidth >> tileShift,
				tileX2 = xNext / tileWidth >> tileShift;

			if(tileX1 != tileX2) {
				int tileY1 = y / tileHeight >> tileShift,
					tileY2 = ((y + height) / tileHeight) >> tileShift,
					index  = (tileX2 + mapWidth) % mapWidth + tileY1 * mapWidth,
					tiles  = mapWidth * mapHeight;

				// Check every tile of the new column covered by the box
				for(int i = tileY1; i <= tileY2; ++i) {
					// Only the bits in collisionMask count. The default mask 0x7F ignores the top
					// bit.
					if((collisionLayer[index] & collisionMask) != 0) {
						// Example with tileWidth 16: a box at pixel 20, width 15 after the edge
						// adjustment, and solid column 3 give 48 - 15 - 20 - 1 = 12 pixels,
						// leaving the right edge at pixel 47, just left of the tile.
						if(dx > 0) {
							// Stop just before the solid tile
							offsetX =
								((tileX2 * tileWidth) -
								 (width            >> tileShift) -
								 (x                >> tileShift) - 1) << tileShift;
							collidedX = true;
							break;
						} else if(dx < 0) {
							// Stop at the left edge of the current tile
							offsetX = -x % (tileWidth << tileShift);
							// The offset above is zero or negative. With the box at pixel 20 and
							// 16 pixel tiles it is -4 pixels, which puts the box on the tile edge
							// at 16.
							collidedX = true;
							break;
						}
					}

					// Next row, wrapping around the map
					if(index + mapWidth < tiles) index += mapWidth;
					else index = (index + mapWidth) % tiles;
				}
			}
		}

		if(dy != 0) {
			int yWithDirection = dy > 0 ? y + height : y,
				yNext = yWithDirection + dy;

			// Only check when the moving edge enters another row of tiles
			int tileY1 = yWithDirection / tileHeight >> tileShift,
				tileY2 = yNext / tileHeight >> tileShift;

			// The vertical check uses x + offsetX, so the horizontal move must be resolved first.
			if(tileY1 != tileY2) {
				// Columns covered by the box after the horizontal correction
				int tileX1 = (x + offsetX) / tileWidth >> tileShift,
					tileX2 = ((x + offsetX + width) / tileWidth) >> tileShift,
					index  = tileX1 + tileY2 * mapWidth,
					column = tileX1;

				int tiles = mapWidth * mapHeight;

				for(; tileX1 <= tileX2; tileX1++) {
					if(index >= tiles) // Wrap the checked tile if necessary
						index %= tiles;
					else if(index < 0)
						index += tiles;

					byte tile = (byte)(collisionLayer[index] & collisionMask);

					if(tile != 0) {
						if(dy > 0) {
							// Stop just before the solid tile
							offsetY =
								((tileY2 * tileHeight) -
								 (height           >> tileShift) -
								 (y                >> tileShift) - 1) << tileShift;
							collidedY = true;
							break;
						}

						else if(dy < 0) {
							// Stop at the top edge of the current tile
							offsetY = -y % (tileHeight << tileShift);
							collidedY = true;
							break;
						}
					}

					column++;
					index++;
					// Wrap to the start of the row
					if(column == mapWidth) { column = 0; index -= mapWidth; }
				}
			}
		}

		return collidedX || collidedY;
	}


	public boolean collideMove(int x, int y, int width, int height, int dx, int dy) {
		return collideMoveWith(x, y, width, height, dx, dy, collisionLayer);
	}

	public void release() {
		tileMap         = null;
		tileset         = null;
		bufferGraphics   = null;
		viewImages        = null;
		// After this, both load and setTileset are needed before draw or setTile can be used
		// again.
		System.gc();
	}


	/**
	 * The view buffer is used as a ring: each tile sits at its map pixel position modulo the
	 * buffer size. A move of one tile redraws only the entering column or row, and a larger jump
	 * redraws everything.
	 */
	public void draw(Graphics g, int screenX, int screenY, int screenWidth, int screenHeight, int offsetX, int offsetY) {
		// Clamp the view to the map on bounded axes, wrap negative offsets on unbounded ones.
		if(boundedX) {
			if     (offsetX < 0) offsetX = 0;
			else if(offsetX >= mapWidth * tileWidth - screenWidth)
				offsetX = mapWidth * tileWidth - screenWidth;
		} else if(offsetX < 0) offsetX = offsetX % (mapWidth * tileWidth) + mapWidth * tileWidth;

		if(boundedY) {
			// A map shorter than the screen stays at its top, where the camera keeps it.
			if     (offsetY >= mapHeight * tileHeight - screenHeight)
				offsetY = mapHeight * tileHeight - screenHeight;
			if     (offsetY < 0) offsetY = 0;
		} else if(offsetY < 0) offsetY = offsetY % (mapHeight * tileHeight) + mapHeight * tileHeight;

		int newTileX = offsetX / tileWidth;   // The tile at which the view starts
		int newTileY = offsetY / tileHeight;  // in the current cycle.
		int offsetXT = offsetX % tileWidth;  // The offset in pixels inside that tile.
		int offsetYT = offsetY % tileHeight; //

		int diffX = newTileX - lastTileX;     // How many tiles the view moved since it was last drawn.
		int diffY = newTileY - lastTileY;     //


		// If it is the first time rendering, or if the view shifted more than 1
		// tile in any direction, draw the entire view.
		if(lastTileX == -1 || diffX > 1 || diffX < -1 || diffY > 1 || diffY < -1) {
			Graphics gv = bufferGraphics;
			int vOffX = offsetX - offsetXT;
			int vOffY = offsetY - offsetYT;
			int vOffXTS = vOffX % viewImages[0].getWidth();    // Position inside the wrapping view buffer
			int vOffYTS = vOffY % viewImages[0].getHeight();   //
			int offsetX_tiles = newTileX % viewTilesX;  // The position of the view in tiles
			int offsetY_tiles = newTileY % viewTilesY;  //
			int indexDiffX = viewTilesX - offsetX_tiles;
			int indexDiffY = viewTilesY - offsetY_tiles;
			// The buffer wraps around, so the view is drawn in four parts.
			drawTiles(gv,
				vOffXTS                 ,
				vOffYTS                 ,
				newTileX                ,
				newTileY                ,
				indexDiffX,
				indexDiffY);
			drawTiles(gv,
				vOffXTS                                  ,
				vOffYTS - offsetY_tiles * tileHeight,
				newTileX                ,
				newTileY + indexDiffY   ,
				indexDiffX,
				offsetY_tiles);

			drawTiles(gv,
				vOffXTS - offsetX_tiles * tileWidth,
				vOffYTS                                  ,
				newTileX + indexDiffX   ,
				newTileY                ,
				offsetX_tiles,
				indexDiffY);
			drawTiles(gv,
				vOffXTS - offsetX_tiles * tileWidth,
				vOffYTS - offsetY_tiles * tileHeight,
				newTileX + indexDiffX   ,
				newTileY + indexDiffY   ,
				offsetX_tiles,
				offsetY_tiles);
		} else if(diffX != 0 || diffY != 0) {
			Graphics g2 = bufferGraphics;

			// Determine which column and row of the view must be redrawn.
			int lineX = -1;
			int lineY = -1;
			if(newTileX < lastTileX) {
				lineX = 0;       // It moved to the left: redraw the first column.
			} else if(newTileX > lastTileX) {
				lineX = viewTilesX - 1; // It moved to the right: redraw the last column.
			}

			if(newTileY < lastTileY) {
				lineY = 0;       // It moved up: redraw the first row.
			} else if(newTileY > lastTileY) {
				lineY = viewTilesY - 1; // It moved down: redraw the last row.
			}

			if(lineX != -1) { // Redraw a column
				int col = (newTileX + lineX) % mapWidth;
				int x   = offsetX - offsetXT + lineX * tileWidth;
				int y   = offsetY - offsetYT;
				int vOffXTS = x % viewImages[0].getWidth();    // Position inside the wrapping view buffer
				int vOffYTS = y % viewImages[0].getHeight();   //
				int index   = col + newTileY * mapWidth; // Index of the tile in the map array
				// Rows past the map's end continue from the top of the column.
				int viewTiles = viewTilesY;
				if(newTileY + viewTilesY > mapHeight) {
					viewTiles = mapHeight - newTileY;
				}

				for(int i = 0; i < viewTilesY; i++) {
					if(!boundedY)
						index %= tileMap.length; // Keep the index within the total amount of map tiles

					// Example: a tileset 64 pixels wide with tileWidth 16 and tile 6 gives value
					// 96, so the source is column offset 32 in row 1. The clip keeps only that one
					// cell.
					int value  = tileMap[index] * tileWidth; // Pixel offset of the tile in the tileset, laid out row by row
					g2.setClip(vOffXTS, vOffYTS, tileWidth, tileHeight);
					int tx = vOffXTS -
					         (value %
					         tileset.getWidth());
					int ty = vOffYTS - (
					         (value /
					          tileset.getWidth()) * tileHeight);
					g2.drawImage(tileset, tx, ty, Graphics.TOP | Graphics.LEFT);
					index += mapWidth;  // Go to the next tile of the column
					vOffYTS += tileHeight; // and the next position

					if(vOffYTS >= viewImages[0].getHeight()) {
						// Wrap around the view buffer.
						vOffYTS = 0;
					}

					// After the last row inside the map, the index returns to the top of the same
					// column.
					if(i == viewTiles - 1) {
						index %= mapWidth;
					}
				}
			}

			if(lineY != -1) { // Redraw a row
				int row = (newTileY + lineY) % mapHeight;
				int x = offsetX - offsetXT;
				int y = offsetY - offsetYT + lineY * tileHeight;
				int vOffXTS = x % viewImages[0].getWidth();    // Position inside the wrapping view buffer
				int vOffYTS = y % viewImages[0].getHeight();   //
				int index = newTileX + row * mapWidth; // Index of the tile in the map array
				// Columns past the map's end continue from the start of the row.
				int viewTiles = viewTilesX;
				if(newTileX + viewTilesX > mapWidth) {
					viewTiles = mapWidth - newTileX;
				}

				for(int i = 0; i < viewTilesX; i++) {
					if(!boundedX)
						index %= tileMap.length; // Keep the index within the total amount of map tiles

					int value  = tileMap[index] * tileWidth; // Pixel offset of the tile in the tileset, laid out row by row
					g2.setClip(vOffXTS, vOffYTS, tileWidth, tileHeight);
					int tx = vOffXTS -
					         (value %
					         tileset.getWidth());
					int ty = vOffYTS - (
					         (value /
					          tileset.getWidth()) * tileHeight);
					g2.drawImage(tileset, tx, ty, Graphics.TOP | Graphics.LEFT);
					index ++;  // Go to the next tile of the row
					vOffXTS += tileWidth; // and the next position
					if(vOffXTS >= viewImages[0].getWidth()) {
						// Wrap around the view buffer.
						vOffXTS = 0;
					}

					// After the last column inside the map, the index returns to the start of the
					// same row.
					if(i == viewTiles - 1) index -= mapWidth;
				}
			}
		}


		// Update the last drawn tile (to speed up rendering)
		lastTileX = newTileX;
		lastTileY = newTileY;

		// Draw the view
		int x = offsetX - offsetXT;
		int y = offsetY - offsetYT;
		// Example: a buffer 10 tiles of 16 pixels wide (160) and offsetX 250 give offsetXT 10,
		// vOffX 240 and vOffXTS 80. The buffer is then drawn at screen x -90 and x 70.
		int vOffXTS = x % viewImages[0].getWidth();    // Position inside the wrapping view buffer
		int vOffYTS = y % viewImages[0].getHeight();   //

		g.drawImage(viewImages[0], screenX - offsetXT - vOffXTS, screenY - offsetYT - vOffYTS, Graphics.TOP | Graphics.LEFT);

		// The buffer wraps around, so it is drawn four times to cover the screen
		g.drawImage(viewImages[0], screenX - offsetXT - vOffXTS, screenY - offsetYT - vOffYTS + viewImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawImage(viewImages[0], screenX - offsetXT - vOffXTS + viewImages[0].getWidth(), screenY - offsetYT - vOffYTS, Graphics.TOP | Graphics.LEFT);
		g.drawImage(viewImages[0], screenX - offsetXT - vOffXTS + viewImages[0].getWidth()
		              , screenY - offsetYT - vOffYTS + viewImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
	}


	/** Draws a block of tiles of the tile map.
	@param g The graphics context to use to draw the tiles.
	@param x The x drawing position, in pixels.
	@param y The y drawing position, in pixels.
	@param tx The x starting tile to be drawn.
	@param ty The y starting tile to be drawn.
	@param vTilesX The total horizontal tiles to be drawn.
	@param vTilesY The total vertical tiles to be drawn. */
	private void drawTiles(Graphics g, int x, int y, int tx, int ty, int vTilesX, int vTilesY) {
		// A block that runs past the map's right or bottom edge is shortened by one tile. Tiles
		// that still fall outside are skipped by the catch below. On an axis where the map wraps,
		// the tiles past its edge continue from the opposite edge instead.
		if(boundedX && tx + vTilesX > mapWidth)
			vTilesX--;

		if(boundedY && ty + vTilesY > mapHeight)
			vTilesY--;

		int cx;
		int index = (boundedX ? tx : tx % mapWidth) + (boundedY ? ty : ty % mapHeight) * mapWidth;

		for(int row = 0; row < vTilesY; row++) {
			cx = x; // Move the drawer to the beginning of the row
			int col = 0;
			for(int ctx = index; col < vTilesX;) {
				try {
					int value  = tileMap[ctx] * tileWidth; // Pixel offset of the tile in the tileset, laid out row by row
					g.setClip(cx, y, tileWidth, tileHeight);
					int tx2 = cx -
							 (value %
							 tileset.getWidth());
					int ty2 = y - (
							 (value /
							  tileset.getWidth()) * tileHeight);
					g.drawImage(tileset, tx2, ty2, Graphics.TOP | Graphics.LEFT);
					cx += tileWidth; // and the next position
				} catch (Exception e) {
					// Tiles outside the map are skipped
				}
				col++;
				ctx++;  // Go to the next tile of the row
				if(!boundedX && (tx + col) % mapWidth == 0) ctx -= mapWidth;
			}
			y += tileHeight;
			index += mapWidth;
			if(!boundedY) index %= tileMap.length;
		}
	}

	/** Finds a path with A* from the start tile to the goal tile, expanding at
	* most maxNodes nodes. The steps are stored from the goal towards the start,
	* each packed as x + (y << 8).
	* @return The number of steps stored, or 0 if the goal was not reached.
	*/
	public int findPath(
		byte[] obstacles, int goalX, int goalY, int startX, int startY,
		int maxNodes, int[] path) {
		// Reset the node info map
		System.arraycopy(
		initialNodes, 0, nodeInfo, 0, mapCols * mapRows);

		this.obstacles = obstacles;
		this.goalX = goalX;
		this.goalY = goalY;
		heapSize   = 0;  // Reset the heap

		// The start gets cost 0 and direction 0. Its direction is never read, because the walk
		// back stops there. When the start is the goal, the first pop matches and 0 is returned,
		// the same as when there is no path.
		relaxNode(startX, startY, 0, 0, 0);

		int found = 0;

		int     node;
		int n = 0;
		maxHeapUsed    = 0;

		// At most maxNodes nodes are popped. An empty heap, or a full one, ends the search without
		// a path.
		for(; n < maxNodes; n++)
		if((node = heapPop()) == 0)
			break;
		else {
			int nodeX = node & 0xFF,
			nodeY = (node >> 8) & 0xFF;

		// If the best node is the goal, stop searching
		if(nodeX == goalX && nodeY == goalY) {
			found = node;
			break;
		}

		// Straight steps cost 3 and diagonal steps 5, matching the heuristic.
		int overflows = 0, nodeCost = node >> 20;

		overflows += relaxNode(nodeX, nodeY - 1, nodeCost, 0, 3);
		overflows += relaxNode(nodeX - 1, nodeY, nodeCost, 1, 3);
		overflows += relaxNode(nodeX + 1, nodeY, nodeCost, 2, 3);
		overflows += relaxNode(nodeX, nodeY + 1, nodeCost, 3, 3);

		overflows += relaxNode(nodeX - 1, nodeY - 1, nodeCost, 4, 5);
		overflows += relaxNode(nodeX + 1, nodeY - 1, nodeCost, 5, 5);
		overflows += relaxNode(nodeX - 1, nodeY + 1, nodeCost, 6, 5);
		overflows += relaxNode(nodeX + 1, nodeY + 1, nodeCost, 7, 5);

		// The heap is full: give up
		if(overflows > 0) break;
		}

		// Construct the path if a solution was found
		if(found != 0) {
			int fx  = goalX,
			fy  = goalY,
			pathNode  = found,
			i   = 0;

		// The walk starts at the goal and stores each parent, so the path holds the tiles from the
		// goal's predecessor back to the start, goal excluded. Example: a goal next to the start
		// gives one step, with path[0] holding the start. The path array must be long enough for
		// every step.
		while(fx != startX || fy != startY) { // Walk back along the stored directions
			int nodeDir = (pathNode >> 17) & 0x7;
			// The stored direction is the move into this tile (0 up, 1 left, 2 right, 3 down, 4
			// up-left, 5 up-right, 6 down-left, 7 down-right), so the parent lies the opposite
			// way.
			if(nodeDir == 0 || nodeDir == 4 || nodeDir == 5) fy++;
			if(nodeDir == 1 || nodeDir == 4 || nodeDir == 6) fx++;
			if(nodeDir == 2 || nodeDir == 5 || nodeDir == 7) fx--;
			if(nodeDir == 3 || nodeDir == 6 || nodeDir == 7) fy--;
			pathNode  = nodeInfo[ fy * mapCols + fx ];
			path[i++] = fx + (fy << 8);
		}

		return i;
		} else
		// There was no solution
		return 0;
	}

	/**
	 * Retrieves the collision layer used in the map.
	 * @return Collision layer object.
	 */
	public byte[] getCollisionLayer() {
		return collisionLayer;
	}


	/** Retrieves the corrected movement in the X axis of the last collideMove
	* (or collideMoveWith).
	* @return The X offset.
	* @see #collideMove(int, int, int, int, int, int)
	*/
	public int getOffsetX() {
		return offsetX;
	}
	/** Retrieves the corrected movement in the Y axis of the last collideMove
	* (or collideMoveWith).
	* @return The Y offset.
	* @see #collideMove(int, int, int, int, int, int)
	*/
	public int getOffsetY() {
		return offsetY;
	}
	/** Returns true if the last collideMove (or collideMoveWith) collided
	* in the X axis.
	* @see #collideMove(int, int, int, int, int, int)
	*/
	public boolean isCollidedX() {
		return collidedX;
	}
	/** Retrieves the tile map used currently, stored row by row.
	* @return The tile map.
	* @see #setTile(int, int, byte)
	*/
	public byte[] getTileMap() {
		return tileMap;
	}
	/** Retrieves the number of rows the tile map is made of.
	* @return The map height in tiles.
	*/
	public int getMapHeight() {
		return mapHeight;
	}
	/** Retrieves the number of columns the tile map is made of.
	* @return The map width in tiles.
	*/
	public int getMapWidth() {
		return mapWidth;
	}

	/** Computes the estimated cost of a path through a node to the goal. */
	private int heuristic(int node) {
		// Straight steps cost 3 and diagonal steps 5 (integer approximation
		// of the Euclidean distance)
		int x = node & 0xFF;
		int y = (node >> 8) & 0xFF;
		int c = node >> 20;

		int xDiff = Math.abs(goalX - x);
		int yDiff = Math.abs(goalY - y);
		int min = Math.min(xDiff, yDiff);

		// Example: xDiff 4 and yDiff 1 give min 1 and 3 * (5 - 2) + 5 = 14. The heap is ordered by
		// this estimate plus the known cost.
		int total_cost = 3 * (xDiff + yDiff - 2 * min) + 5 * min;

		return c + total_cost;
	}

	/**
	 * Returns true if the last collideMove (or collideMoveWith) collided
	 * in the Y axis.
	 */
	public boolean isCollidedY() {
		return collidedY;
	}

	/** Enters a node in the heap at the position given by its heuristic value.
	* @param f The packed node.
	* @return False if the heap is full.
	*/
	private boolean heapPush(int f) {
		// Capacity is HEAP_CAPACITY. A full heap makes relaxNode abort the whole search.
		if(heapSize == heap.length)
			return false;

		heapSize++;

		// Bubble the node up from the leaves to its position.
		int pos = heapSize - 1;
		int h   = heuristic(f); // Avoid re-calculating heuristic
		while(pos > 0 && heuristic(heap[ (pos - 1) / 2 ]) > h) {
			heap[pos] = heap[ (pos - 1) / 2 ];
			pos = (pos - 1) / 2;
		}

		heap[pos] = f;

		// Update the statistics
		maxHeapUsed = Math.max(maxHeapUsed, heapSize);

		return true;
	}

	/** Removes the root of the heap. The last element is moved to the root
	* and bubbled down to its position.
	* @return The node with the smallest heuristic value, or 0 if the heap is empty.
	* @see #heuristic(int)
	*/
	private int heapPop() {
		// Returning 0 for an empty heap relies on packed nodes never being 0.
		if(heapSize == 0) return 0;
		int root = heap[0];
		heapSize--;
		int node = heap[heapSize];

		// Bubble the node from the root to its position.
		int pos = 0;
		while(2 * pos + 1 < heapSize) {
			// Determine which child to follow
			int child = 2 * pos + 1;
			// Takes the child with the smaller value; on a tie with the moved node, the node keeps
			// sinking.
			if(child + 1 < heapSize &&
			heuristic(heap[child + 1]) <
			heuristic(heap[child])) child++;

			// Check if the node satisfies the heap rule.
			if(heuristic(node) < heuristic(heap[child]))
			break;

			heap[pos] = heap[child];
			pos = child;
		}

		heap[pos] = node;

		return root;
	}

	/** Loads a map from the stream: its width and height as shorts,
	* followed by one byte per tile.
	* @param map The stream to load the map from.
	* @throws Exception If there was a problem reading the stream.
	*/
	public void load(DataInputStream map) throws Exception {
		// Width and height are read as signed shorts. The tile array is reused when the tile count
		// matches.
		mapWidth  = map.readShort();
		mapHeight = map.readShort();

		// Reallocate memory only if the size changed
		if(tileMap == null ||
		tileMap.length != mapWidth * mapHeight)
			tileMap = new byte[mapWidth * mapHeight];

		for(int i = 0; i < mapWidth * mapHeight; i++)
			tileMap[i] = map.readByte();

		// Forces the next draw to fill the whole buffer from the new map.
		resetViewport(); // Reset the view

	}

	/**
	 * Loads one of several maps stored in the stream. The first byte in the
	 * stream indicates how many maps there are.
	 * @param map The stream to load the level map from.
	 * @param level The index of the map to load.
	 * @throws java.lang.Exception If there was a problem reading the stream.
	 */
	public void loadLevel(DataInputStream map, int level) throws Exception {
			byte numLevels = map.readByte();
			if(level != 0) {
				// The layout is a count byte, then numLevels - 1 shorts, where entry n belongs to
				// level n and holds how many bytes to skip after reading it. Example: level 2
				// skips entry 1 (2 bytes), reads entry 2, then skips that many bytes.
				map.skip((level - 1) * 2); // Go to the level's entry in the table
				map.skip(map.readShort());
			} else {
				// Level 0 skips all numLevels - 1 entries.
				map.skip((numLevels - 1) * 2); // Skip the table; the first map follows it
			}
			load(map);
	}

	/** Forces the next draw to redraw the entire view. */
	public void resetViewport() {
		lastTileX = -1; // Reset the view so that the next draw makes
		lastTileY = -1; // a redraw on the entire screen
	}

	/** Sets the size of the map used by the path-finding.
	 * @param mapCols The number of columns.
	 * @param mapRows The number of rows.
	 */
	public void setMapSize(int mapCols, int mapRows) {
		this.mapCols = mapCols;
		this.mapRows = mapRows;

		// This must run before findPath. The arrays are indexed y * mapCols + x, and the node
		// packing limits x and y to 0..255. A zero entry means no node has been found for that
		// tile yet.
		nodeInfo     = new int[mapCols * mapRows];
		initialNodes = new int[mapCols * mapRows];
		for(int i = 0; i < mapCols * mapRows; i++)
			initialNodes[i] = 0;
	}

	/** Sets whether the view is kept inside the map horizontally. If not,
	* the map wraps around. By default the view is bounded.
	*/
	public void setBoundedX(boolean boundedX) {
		this.boundedX = boundedX;
	}
	/** Sets whether the view is kept inside the map vertically. If not,
	* the map wraps around. By default the view is bounded.
	* @see #setBoundedX(boolean)
	*/
	public void setBoundedY(boolean boundedY) {
		this.boundedY = boundedY;
	}

	/** Sets the number of fixed-point bits of the positions used in
	* collision checks.
	*/
	public void setTileShift(int bits) {
		tileShift = bits;
		tileMask  = -1 << bits;
	}
	/** Sets the tile value at the specified (x,y) position.
	* @param x The x position of the tile to set.
	* @param y The y position of the tile to set.
	* @param value The value to set the tile
	*/
	public void setTile(int x, int y, byte value) {
		tileMap[x + (y * mapWidth)] = value;

		// If the tile is currently in the view, redraw it in the buffer.
		if(x >= lastTileX && x < lastTileX + viewTilesX &&
		   y >= lastTileY && y < lastTileY + viewTilesY) {
			Graphics gv = bufferGraphics;
			// The tile's place in the ring buffer matches the one draw uses: its tile position
			// modulo the buffer size in tiles.
			int vOffXTS = (x % viewTilesX) * tileWidth;      // position of the tile in the view buffer in pixels
			int vOffYTS = (y % viewTilesY) * tileHeight;     //

			gv.setClip(vOffXTS, vOffYTS, tileWidth, tileHeight);
			int tx = vOffXTS -
					 ((value * tileWidth) %
					 tileset.getWidth());  // Position of the tile data in the source image
			int ty = vOffYTS - (
					 ((value * tileWidth) /
					  tileset.getWidth()) * tileHeight);
			gv.drawImage(tileset, tx, ty, Graphics.TOP | Graphics.LEFT);
		}
	}
	/** Sets the collision layer of the tile map.
	* @param collisionLayer The collision layer to use.
	* @param mask The mask applied to the collision layer values.
	*/
	public void setCollisionData(byte[] collisionLayer, int mask) {
		this.collisionLayer = collisionLayer;
		collisionMask    = (byte)mask;
	}

	/** Sets the tileset image used to draw the tiles of the map, and the size
	* of the view buffer.
	* @param image The tileset image.
	* @param tileWidth The tile width.
	* @param tileHeight The tile height.
	* @param nTilesH Number of horizontal tiles in the view.
	* @param nTilesV Number of vertical tiles in the view.
	*/

	public void setTileset(Image image, int tileWidth, int tileHeight, int nTilesH, int nTilesV) {
		tileset      = image;
		this.tileWidth    = tileWidth;
		this.tileHeight   = tileHeight;

		this.viewTilesX = nTilesH;
		this.viewTilesY  = nTilesV;
		int imageWidth   = viewTilesX * this.tileWidth;
		int imageHeight  = viewTilesY * this.tileHeight;

		// Re-create the view buffer only if its size changed.
		if(viewImages == null ||
		viewImages[0].getWidth() != imageWidth ||
		viewImages[0].getHeight() != imageHeight) {
		// Release the old buffer before allocating the new one
		viewImages   = null;
		bufferGraphics = null;
		// The old buffer can be collected before the new one is allocated.
		System.gc();

		viewImages    = new Image[1];
		viewImages[0] = Image.createImage(imageWidth, imageHeight);
		bufferGraphics = viewImages[0].getGraphics();
		}
	}
}
