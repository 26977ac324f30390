import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws either an image region or an animation copied from a source.
 */
public final class Sprite {

	public int x;

	public int y;

	public int width;

	public int height;

	public int srcX;

	public int srcY;

	public int mode;

	private Animation child;

	private Image image;

	/**
	 * srcX and srcY select the source offset. screenX and screenY give the position. A mode of
	 * -1 makes drawing follow the map scroll.
	 */
	public Sprite(Image src, int srcX, int srcY, int width, int height, int screenX,
			int screenY, int mode) {
		this.child = null;
		this.image = null;
		this.mode = 0;
		this.x = screenX;
		this.y = screenY;
		this.width = width;
		this.height = height;
		this.image = src;
		this.srcX = srcX; // source offset
		this.srcY = srcY; // source offset
		this.mode = mode;
	}

	public Sprite(Animation source, int x, int y, int width, int height) {
		this.child = null;
		this.image = null;
		this.mode = 0;
		this.child = source.copy();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void draw(Graphics g) {
		
		if (this.image != null) {
			if (this.mode == -1) {
				if (this.x + TileMap.scrollX + this.width <= 0
						|| this.x + TileMap.scrollX - this.width >= 176
						|| this.y + TileMap.scrollY + this.height <= 0
						|| this.y + TileMap.scrollY - this.height >= 204) {
					;
				} else {

					GameScreen.drawImageRegion(this.image, this.srcX,
							this.srcY, this.width, this.height, this.x
									+ TileMap.scrollX, this.y + TileMap.scrollY,
							0); // source offset, drawn relative to the map scroll
				}

			} else if (this.x + this.width >> 1 <= 0 || this.x - this.width >> 1 >= 176
					|| this.y + this.height >> 1 <= 0 || this.y - this.height >> 1 >= 204) {
				;
			} else {

				GameScreen.drawImageRegion(this.image, this.srcX,
						this.srcY, this.width, this.height, this.x, this.y, 0); // source offset
			}
		}

		if (this.child == null) {
			return;
		}
		// The animation is drawn only when its anchor lies strictly inside 176 by 204.
		if (this.x <= 0 || this.x >= 176 || this.y <= 0 || this.y >= 204) {
			return;
		}


		this.child.drawAt(this.x, this.y, g);

	}

	public final int bottom() {
		return this.y + this.height;
	}
}
