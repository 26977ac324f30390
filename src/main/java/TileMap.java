/*
 * Loads a four-layer grid of tile bytes and projects each cell onto the screen isometrically: a
 * row step moves 25 right and 15 down, a column step 25 left and 15 down. drawLayers and
 * drawObjects walk the grid in that order, culling tiles outside 176 by 208. rowAt and colAt
 * invert the projection so movement checks can turn a point back into a cell. Scroll, tile images
 * and centerOffset are static and shared by every map, and the constructor must run before any
 * conversion because it sets centerOffset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	public static Image[] tileImages = null;

	/**
	 * Indexed [layer][row][col]; a cell holds 0 when empty, otherwise a tile index plus one.
	 */
	public byte[][][] layers;

	/**
	 * Both cols and rows are set from the row count of layer 0.
	 */
	public int cols;

	public int rows;

	public int pixelWidth;

	public int pixelHeight;

	public int[] blockedCell = new int[3];

	/**
	 * pixelHeight / 2 - 15, so 315 for 22 rows; it cancels the horizontal centring of toScreenX
	 * when converting back.
	 */
	private static int centerOffset;

	public static int scrollX = 0;

	public static int scrollY = 0;

	/**
	 * [tile][0] is the width and [tile][1] the height; stageImages may hold at most 40 images.
	 */
	public int[][] tileSizes = new int[40][2];

	public TileMap(String mapFile) {

		this.tileImages = GameScreen.stageImages;

		this.layers = null;
		this.cols = 0;
		this.rows = 0;
		this.pixelWidth = 0;
		this.pixelHeight = 0;

		for (int i = 0; i < this.tileImages.length; i++) {
			this.tileSizes[i][0] = GameScreen.stageImages[i].getWidth();
			this.tileSizes[i][1] = GameScreen.stageImages[i].getHeight();
		}

		// If loading fails, layers is null and the next line throws NullPointerException.
		layers = loadLayers(mapFile.trim());

		cols = layers[0].length;
		rows = layers[0].length;

		this.pixelWidth = this.cols * 50;
		this.pixelHeight = this.rows * 30;

		this.centerOffset = this.pixelHeight / 2 - 15;
	}

	/**
	 * The header holds two little-endian 16-bit values: the row total of all four layers, then the
	 * column count; a total of 88 gives 22 rows per layer. Any failure, including a missing
	 * resource, returns null, so the loop body runs once.
	 */
	private static final byte[][][] loadLayers(String binaryFile) {

		byte[][][] resultLayers = new byte[4][22][22];
		boolean loaded = false;

		while (loaded == false) {
			try {
				System.gc();

				InputStream is;
				is = "a".getClass().getResourceAsStream("/" + binaryFile);
				// header: row count of all four layers together, then column count
				int totalRows = (0xFF & is.read()) + ((0xFF & is.read()) << 8);
				int colCount = (0xFF & is.read()) + ((0xFF & is.read()) << 8);

				int rowCount = totalRows >> 2;
				resultLayers = new byte[4][rowCount][colCount];

				for (int l = 0; l < resultLayers.length; ++l) {
					for (int r = 0; r < rowCount; ++r) {
						new DataInputStream(is).readFully(resultLayers[l][r]);
					}
				}
				is.close();
				System.gc();
				loaded = true;

			} catch (final Exception e) {
				return null;
			}
		}

		return resultLayers;
	}

	private static final int offsetX(int startX, int startY, int targetX,
			int targetY) {
		return (((targetX - startX) * 3) / 5) - centerOffset - targetY
				+ startY;
	}

	/**
	 * Start is the scroll and target the point. For 22 rows, cell row 3, col 2 projects to (550,
	 * 75); the offset is 330 - 315 - 75 = -60, giving col 2. A positive offset lies off the map
	 * and gives -1.
	 */
	public static final int colAt(int startX, int startY, int targetX,
			int targetY) {

		int offX;
		if ((offX = offsetX(startX, startY, targetX, targetY)) > 0) {
			return -1;
		}
		return -offX / 30;

	}

	private static final int offsetY(int startX, int startY, int targetX,
			int targetY) {
		return centerOffset - (((targetX - startX) * 3) / 5) - targetY
				+ startY;
	}

	/**
	 * Same inversion on the other axis: 315 - 330 - 75 = -90 gives row 3.
	 */
	public static final int rowAt(int startX, int startY, int targetX,
			int targetY) {

		int offY;
		if ((offY = offsetY(startX, startY, targetX, targetY)) > 0) {
			return -1;
		}
		return -offY / 30;

	}

	public final void drawLayers(Graphics g, int screenW, int screenH) {

		// Draws layers 0 to 2 only and always 22 rows, so each of these layers needs at least 22
		// rows.
		for (int layerIndex = 0; layerIndex < this.layers.length - 1; ++layerIndex) {

			int centerOffset = (this.pixelWidth - 50) / 2;
			int baseX = screenW + centerOffset + scrollX;
			int baseY = screenH + scrollY;
			int loopRow = 0;

			int rowX = baseX;
			int posY = baseY;
			int posX = rowX;
			int loopCol = 0;
			int rowY = posY;
			int startCellY = posY;

			for (; loopRow < 22;) {
				int colCount = this.layers[layerIndex][loopRow].length;

				for (loopCol = 0; loopCol < colCount; ++loopCol) {
					// Stored values below 2 give a tile below 1 and are skipped here.
					int tile = this.layers[layerIndex][loopRow][loopCol] - 1;
					if (tile >= 1) {

						int w = this.tileSizes[tile][0];
						int h = this.tileSizes[tile][1];

						if (layerIndex == 1) {
							// Layer 1 tiles are bottom-aligned, so their base ends 30 pixels below
							// the cell's top.
							startCellY = posY - h + 30;
						}
						if (posX < 176 && startCellY < 208
								&& posX + w > 0
								&& startCellY + h > 0) {

							if (layerIndex == 1) {

								if (tile != 13 && tile != 14) {
									GameScreen
											.drawImageRegion(this.tileImages[tile], 0, 0,
													w, h, posX,
													startCellY, 0);

								} else {
									// Tiles 13 and 14 are drawn at the cell's top, although
									// culling used the bottom-aligned position.
									GameScreen
											.drawImageRegion(this.tileImages[tile], 0, 0,
													w, h, posX,
													posY, 0);

								}
							} else {

								switch (tile) {
								case 6:
									GameScreen
											.drawImageRegion(this.tileImages[tile], 0, 0,
													w, h, posX,
													posY - h + 30, 0);
									break;
								case 15:
									GameScreen
											.drawImageRegion(this.tileImages[tile], 0, 0,
													w, h, posX,
													startCellY, 0);

									break;
								case 17:
								// Not drawn here; drawObjects draws tile 19.
								case 18:
								case 19:
									break;
								default:
									GameScreen
											.drawImageRegion(
													this.tileImages[tile],
													0,
													0,
													w,
													h,
													posX,
													startCellY, 0);
									break;
								}
							}

						}

					}
					posX -= 25;
					posY += 15;
					startCellY = posY;
				}

				rowX += 25;
				posX = rowX;
				rowY += 15;
				posY = rowY;
				startCellY = rowY;

				++loopRow;
			}
		}
	}

	/**
	 * Walks one layer the way drawLayers does, but draws only tile 15, using image 16 and its
	 * size, and tile 19; a stored value of 1 counts as tile 0 here.
	 */
	public final void drawObjects(Graphics g, int screenWidth, int screenHeight,
			int layerIndex) {

		int centerOffset = (this.pixelWidth - 50) / 2;
		int baseX = screenWidth + centerOffset + scrollX;
		int baseY = screenHeight + scrollY;
		int loopRow = 0;
		int rowX = baseX;
		int posY = baseY;
		int drawX = rowX;
		int loopCol = 0;
		int drawY = posY;
		int rowY = posY;
		int cellY = posY;

		for (; loopRow < 22;) {
			int colCount = this.layers[layerIndex][loopRow].length;

			for (loopCol = 0; loopCol < colCount; ++loopCol) {

				int tile = this.layers[layerIndex][loopRow][loopCol] - 1;
				if (tile >= 0) {
					int w = this.tileSizes[tile][0];
					int h = this.tileSizes[tile][1];

					if (layerIndex == 1) {
						cellY = drawY - h + 30;
					}

					if (drawX < 176 && cellY < 208 && drawX + w > 0
							&& cellY + h > 0) {

						if (tile == 15) {
							GameScreen.drawImageRegion(
									this.tileImages[tile + 1], 0, 0,
									this.tileSizes[tile + 1][0],
									this.tileSizes[tile + 1][1], drawX, cellY,
									0);
						}

						if (tile == 19) {
							GameScreen.drawImageRegion(this.tileImages[tile], 0, 0,
									this.tileSizes[tile][0],
									this.tileSizes[tile][1], drawX, cellY, 0);

						}

					}

				}

				drawX -= 25;
				drawY += 15;
				cellY = drawY;

			}

			rowX += 25;
			drawX = rowX;
			rowY += 15;
			drawY = rowY;
			cellY = rowY;

			++loopRow;
		}
	}

	/**
	 * dir picks the signs: -2 adds dx and dy, -1 subtracts dx and adds dy, 1 adds dx and subtracts
	 * dy, 2 subtracts both; any other value does nothing. Rising values are capped at 150 and
	 * falling ones floored by map size, so scrollX stops at 176 - 1100 = -924 for 22 columns.
	 */
	public final void scroll(int dir, int limitH, int limitV, int dx, int dy) {

		switch (dir) {
		case -2:

			scrollX += dx;
			if (scrollX > 176 - 26) {
				scrollX = 176 - 26;
			}

			scrollY += dy;
			if (scrollY > 208 - 30 - 28) {
				scrollY = 208 - 30 - 28;
			}

			return;

		case -1:

			scrollX -= dx;
			if (scrollX < 176 - pixelWidth) {
				scrollX = 176 - pixelWidth;
			}

			scrollY += dy;
			if (scrollY > 208 - 30 - 28) {
				scrollY = 208 - 30 - 28;
			}

			return;

		case 1:

			scrollX += dx;
			if (scrollX > 176 - 26) {
				scrollX = 176 - 26;
			}

			scrollY -= dy;
			if (scrollY < 208 - pixelHeight - 150) {
				scrollY = 208 - pixelHeight - 150;
			}
			return;

		case 2:

			scrollX -= dx;
			if (scrollX < 176 - pixelWidth) {
				scrollX = 176 - pixelWidth;
			}

			scrollY -= dy;
			if (scrollY < 208 - pixelHeight) {
				scrollY = 208 - pixelHeight;
			}

			return;
		}
	}

	/**
	 * The target is half the screen minus delta, kept between screen - pixel and 0. For pixel 1100
	 * and screen 176, delta 300 gives -212, delta 1100 gives -924 and delta 50 gives 0. A map that
	 * fits on screen returns scrollValue unchanged.
	 */
	public static final int clampAxis(int pixelExtent, int screenExtent,
			int scrollValue, int delta) {
		if (pixelExtent <= screenExtent) {
			return scrollValue;
		}

		int minScroll = screenExtent / 2;
		minScroll -= delta;
		if (minScroll > 0) {
			return 0;
		}
		int maxScroll = minScroll;
		if (maxScroll < screenExtent - pixelExtent) {
			maxScroll = screenExtent - pixelExtent;
		}
		return maxScroll;
	}

	public final void setTile(int row, int col, int layerIndex, byte tileId) {
		this.layers[layerIndex][row][col] = tileId;
	}

	public static final int gridRow(int dir, int x, int y, int offsetX,
			int offsetY) {
		return gridCell(dir, x, y, true, offsetX, offsetY);
	}

	public static final int gridCol(int dir, int x, int y, int offsetX,
			int offsetY) {
		return gridCell(dir, x, y, false, offsetX, offsetY);
	}

	/**
	 * Offsets move the probe point with the same signs as scroll.
	 */
	private static final int gridCell(int dir, int x, int y, boolean useRow,
			int offsetX, int offsetY) {
		switch (dir) {
		case -2:
			x += offsetX;
			y += offsetY;
			break;

		case -1:
			x -= offsetX;
			y += offsetY;
			break;

		case 1:
			x += offsetX;
			y -= offsetY;
			break;

		case 2:
			x -= offsetX;
			y -= offsetY;
			break;
		}
		// x and y are screen points, since rowAt and colAt subtract the scroll from them.
		if (useRow) {
			return rowAt(scrollX, scrollY, x, y);
		}
		return colAt(scrollX, scrollY, x, y);
	}

	/**
	 * True for an empty cell or tiles 16 to 19. Any other tile returns false and stores row and
	 * col in blockedCell.
	 */
	private final boolean blockAt(int row, int col, int layerIndex) {

		// No range check is made, so callers must pass a cell on the map.
		int tile = this.layers[layerIndex][row][col] - 1;
		if (tile >= 0) {
			if (tile != 16 && tile != 17 && tile != 18 && tile != 19) {
				this.blockedCell[0] = row;
				this.blockedCell[1] = col;
				return false;
			}
		}

		return true;
	}

	public final boolean canMoveTracked(int dir, int x, int y, int offsetX,
			int offsetY, int[] result) {
		int row = gridRow(dir, x, y, offsetX, offsetY);
		int col;
		if ((col = gridCol(dir, x, y, offsetX, offsetY)) < 0
				|| col >= this.rows || row < 0 || row >= this.cols
				|| this.layers[3][row][col] == 16) {
			return false;
		}
		// If layer 1 blocks, layer 2 is not checked, so blockedCell keeps the layer 1 cell.
		if (blockAt(row, col, 1) && blockAt(row, col, 2)) {
			
			return true;
		}
		return false;
	}

	public final boolean isBlocked(int dir, int x, int y, int offsetX,
			int offsetY, int layerIndex) {
		// Returns blockAt's result, true for an empty cell or tiles 16 to 19, with no range check
		// on the probe.
		return blockAt(gridRow(dir, x, y, offsetX, offsetY), gridCol(dir, x, y,
				offsetX, offsetY), layerIndex);
	}

	public final int toScreenX(int row, int col) {
		return (row - col) * 25 + (this.pixelWidth - 50) / 2;
	}

	public final int toScreenY(int row, int col) {
		return (row + col) * 15;
	}

	public final boolean isFreeAt(int offsetX, int offsetY) {
		// The scroll added here is subtracted again in rowAt and colAt, so offsetX and offsetY are
		// taken as map coordinates.
		int tileRow = rowAt(scrollX, scrollY, offsetX + scrollX, offsetY
				+ scrollY);
		int tileCol = colAt(scrollX, scrollY, offsetX + scrollX, offsetY
				+ scrollY);

		if (tileRow >= this.layers[0].length) {
			tileRow = this.layers[0].length - 1;
		}

		if (tileCol >= this.layers[0][0].length) {
			tileCol = this.layers[0][0].length - 1;
		}

		// Off-map results, including -1, are clamped into the grid, so an edge point checks the
		// nearest edge cell.
		if (tileRow <= 0) {
			tileRow = 0;
		}

		if (tileCol <= 0) {
			tileCol = 0;
		}

		// Only a stored 0 counts as free here, unlike blockAt, which also lets tiles 16 to 19
		// through.
		if (this.layers[1][tileRow][tileCol] == 0
				&& this.layers[2][tileRow][tileCol] == 0) {
			return true;
		}
		return false;
	}

	public final boolean canStep(int direction, int posX, int posY) {

		int row = rowAt(scrollX, scrollY, posX + scrollX,
				posY + scrollY);
		int col = colAt(scrollX, scrollY, posX + scrollX,
				posY + scrollY);
		
		// -2 and 2 change the row by -1 and +1; -1 and 1 change the column by +1 and -1.
		switch (direction) {
		case -2:
			row -= 1;
			break;
		
		case -1:
			col += 1;
			break;
		
		case 1:
			col -= 1;
			break;
		
		case 2:
			row += 1;
			break;
		}

		// Because of clamping, a step off the map tests the edge cell itself.
		if (row >= this.layers[0].length) {
			row = this.layers[0].length - 1;
		}

		if (col >= this.layers[0][0].length) {
			col = this.layers[0][0].length - 1;
		}

		if (row <= 0) {
			row = 0;
		}

		if (col <= 0) {
			col = 0;
		}

		if (this.layers[1][row][col] == 0
				&& this.layers[2][row][col] == 0) {
			return true;
		}
		return false;
	}
}
