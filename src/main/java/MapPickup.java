/*
 * A collectible on one TileMap cell, drawn as a slice of a shared image chosen by its type, and
 * collected when the player stands on that cell. Positions are stored unscrolled, and the current
 * TileMap scroll is added before drawing and before each cell lookup.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapPickup {
	public int cellX, cellY;
	public Image image;
	public int x, y;
	public int type;
	public int points;
	public boolean collected;
	public int frame;
	public TileMap map;

	/**
	 * Turns a screen position into the cell under it, with scroll added, then snaps x and y to
	 * that cell's origin; effect becomes points unchanged.
	 */
	public MapPickup(TileMap map, Image img, int screenX, int screenY,
			int type, int effect) {
		
		this.image = img;
		x = screenX;
		y = screenY;
		this.type = type;
		this.map = map;
		reset();

		cellX = TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, x + TileMap.scrollX,
				y + TileMap.scrollY);

		cellY = TileMap.colAt(TileMap.scrollX, TileMap.scrollY, x + TileMap.scrollX,
				y + TileMap.scrollY);

		x = this.map.toScreenX(cellX, cellY) + 25;
		y = this.map.toScreenY(cellX, cellY);
		points = effect;
	}

	public MapPickup(TileMap map, Image image, int row, int col, int type) {
		this.image = image;
		this.cellX = row;
		this.cellY = col;
		this.type = type;
		this.map = map;
		reset();
		x = map.toScreenX(row, col) + 25;
		y = map.toScreenY(row, col);
		// Types 2, 3, 1 and 4 give 2, 5, 6 and 4 points; any other type keeps 0.
		switch (type) {
		case 2:
			points = 2;
			break;
		case 3:
			points = 5;
			break;
		case 1:
			points = 6;
			break;
		case 4:
			points = 4;
			break;
		default:
			break;
		}
	}

	public final void reset() {
		collected = false;
	}

	/**
	 * An uncollected pickup draws on every call. Once collect resets frame to 0, each call raises
	 * frame by one or two and draws only on a multiple of 5: 1 then 2, 3 then 4, then 5 draws, so
	 * the slice shows on every third call after that.
	 */
	public final void paint(Graphics g) {
		if (!collected) {
			switch (type) {
			case 2:
				GameScreen.drawImageRegion(image, 0, 0, 17, 20, x + TileMap.scrollX, y
						+ TileMap.scrollY, 0);
				return;
			case 3:
				GameScreen.drawImageRegion(image, 17, 0, 21, 20, x + TileMap.scrollX, y
						+ TileMap.scrollY, 0);
				return;
			case 1:
				GameScreen.drawImageRegion(image, 53, 0, 18, 20, x + TileMap.scrollX, y
						+ TileMap.scrollY, 0);
				return;
			case 4:
				GameScreen.drawImageRegion(image, 38, 0, 14, 20, x + TileMap.scrollX, y
						+ TileMap.scrollY, 0);
				return;
			default:
				return;
			}
		} else if (++frame % 5 != 0) {
			
			frame++;

		} else {
			switch (type) {
			case 2:
				GameScreen.drawImageRegion(image, 0, 0, 17, 20, x + TileMap.scrollX, y
						+ TileMap.scrollY, 0);
				return;
			case 3:
				GameScreen.drawImageRegion(image, 17, 0, 21, 20, x + TileMap.scrollX, y
						+ TileMap.scrollY, 0);
				return;
			case 1:
				GameScreen.drawImageRegion(image, 53, 0, 18, 20, x + TileMap.scrollX, y
						+ TileMap.scrollY, 0);
				return;
			case 4:
				GameScreen.drawImageRegion(image, 38, 0, 14, 20, x + TileMap.scrollX, y
						+ TileMap.scrollY, 0);
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Compares the pickup's cell with the cell under the player's mid-height point, posY minus
	 * half the height. On the first match it passes type + 45 to Level.unlockAchievement, marks
	 * the pickup collected and returns type; otherwise it returns 0.
	 */
	public final int collect(BattleUnit player) {
		if (!collected) {
			if (cellX == TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, player.posX
					+ TileMap.scrollX, player.posY - player.height / 2
					+ TileMap.scrollY)
					&& cellY == TileMap.colAt(TileMap.scrollX, TileMap.scrollY,
							player.posX + TileMap.scrollX, player.posY
									- player.height / 2 + TileMap.scrollY)) {
				Level.unlockAchievement(type + 45);
				collected = true;
				frame = 0;
				return type;
			} 
		}

		return 0;
	}

	/**
	 * Works from the snapped x and y, which include the +25 offset, instead of returning cellX.
	 */
	public final int getGridRow() {
		return TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, x
				+ TileMap.scrollX, y + TileMap.scrollY);
	}

	public final int getGridCol() {
		return TileMap.colAt(TileMap.scrollX, TileMap.scrollY, x
				+ TileMap.scrollX, y + TileMap.scrollY);
	}
}
