/*
 * Keeps a global set of 60 unlock flags and, per instance, an icon marker drawn over one map cell
 * while its badge can still be earned. isAvailable checks the status, the badge's own flag and an
 * optional prerequisite flag before draw shows anything. unlock sets a flag only once and hands
 * control to GameScreen by switching its state. Two static tables sit alongside: 19 counts that
 * sumFrames totals as prefixes, and a grid whose rows end in an id.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Achievement {
	public static final int[] frameCounts;

	// one row per achievement; the last column holds its id
	public static final int[][] unlockGraph;

	/**
	 * Indexed by badgeId, prereq and the ids given to unlock and labelOf, so every instance shares
	 * the same flags.
	 */
	public static boolean[] unlocked = new boolean[60];

	public TileMap tileMap;

	public int x;

	public int y;

	public Image icon;

	public boolean visible;

	public int status;

	public int badgeId;

	public int prereq;

	public Achievement(GameScreen screen, TileMap map) {
		this.tileMap = map;
		this.icon = GameScreen.images[18];
	}

	/**
	 * Sums entries 0 to n-1, giving the running total before entry n; sumFrames(4) is 0 + 5 + 0 +
	 * 13 = 18. n must not exceed 19.
	 */
	public static final int sumFrames(int n) {
		int sum = 0;
		if (n == 0) {
			return 0;
		}
		for (int i = 0; i < n; ++i) {
			sum += frameCounts[i];
		}
		return sum;
	}

	public final void draw(Graphics g) {

		g.setClip(0, 0, 176, 204);
		g.setColor(16711680);

		if (isAvailable()) {
			// An x of -1 hides the marker even when the badge is available.
			if (this.x == -1) {
				return;
			}

			// x is passed as the row and y as the column; the marker is the 7 by 14 region at (71,
			// 0) of the icon, placed 35 right and 10 up from the cell's scrolled position.
			GameScreen.drawImageRegion(this.icon, 71, 0, 7, 14,
					this.tileMap.toScreenX(this.x, this.y) + TileMap.scrollX + 35,
					this.tileMap.toScreenY(this.x, this.y) + TileMap.scrollY - 10,
					0);
		}
	}

	public final boolean isAvailable() {
		boolean available = false;
		// With status 1, its own flag clear and prereq 5, the result is true only once unlocked[5]
		// is set; a prereq of -1 skips that check.
		if (!unlocked[this.badgeId] && this.status == 1) {
			if (this.prereq == -1) {
				available = true;
			} else if (this.prereq != -1 && unlocked[this.prereq]) {
				return true;
			}
		}
		return available;
	}

	public static final String labelOf(int id) {

		String label = "";
		if (unlocked[id]) {
			label = String.valueOf(id);
		}
		return label;

	}

	public static final void unlock(int id) {
		// Repeat calls stop here, so lastAchievement and the state change only on the first unlock
		// of an id.
		if (unlocked[id]) {
			return;
		}
		unlocked[id] = true;
		GameScreen.lastAchievement = id;
		GameScreen.state = 100;
		GameScreen.needsRedraw = true;
	}

	static {
		// Indices not set below stay 0.
		frameCounts = new int[18 + 1];
		frameCounts[1] = 5;
		frameCounts[3] = 13;
		frameCounts[4] = 4;
		frameCounts[5] = 6;
		frameCounts[6] = 4;
		frameCounts[7] = 1;

		frameCounts[9] = 2;
		frameCounts[10] = 2;

		frameCounts[11] = 1;
		frameCounts[12] = 1;

		frameCounts[14] = 2;
		frameCounts[16] = 1;
		frameCounts[17] = 1;
		frameCounts[18] = 2;

		unlockGraph = new int[][] {

				{ -1, -1, -1, -1, 2, -1, 1 },
				{ -1, -1, -1, -1, 2, -1, 2 },
				{ -1, -1, -1, -1, 2, -1, 3 },
				{ -1, -1, -1, -1, 2, -1, 4 },
				{ -1, -1, -1, -1, 2, -1, 5 },
				{ -1, -1, -1, -1, 2, -1, 6 },

				{ 10, 17, -1, -1, 1, -1, 7 }, { 3, 10, 8, 18, 1, -1, 8 },
				{ 8, 18, 3, 10, 1, 8, 9 }, { 16, 5, 8, 18, 1, 9, 10 },
				{ 8, 18, -1, -1, 1, 10, 11 }, { 8, 18, -1, -1, 1, 11, 12 },

				{ 1, 2, 14, 18, 1, -1, 13 }, { 14, 18, 19, 10, 1, 13, 14 },
				{ 19, 10, 13, 8, 1, 14, 15 }, { 13, 8, -1, -1, 1, 15, 16 },
				{ 19, 5, -1, -1, 1, -1, 17 }, { -1, -1, -1, -1, 1, -1, 18 },
				{ 13, 5, -1, -1, 1, -1, 19 }, { 13, 5, -1, -1, 1, -1, 20 },
				{ -1, -1, -1, -1, 2, -1, 21 }, { 13, 5, -1, -1, 1, 21, 22 },

				{ 1, 9, 17, 11, 1, -1, 23 }, { 17, 11, -1, -1, 1, 23, 24 },
				{ 17, 11, -1, -1, 1, 23, 25 }, { 17, 11, -1, -1, 1, 25, 26 },
				{ 16, 4, -1, -1, 1, -1, 27 }, { 5, 2, -1, -1, 1, -1, 28 },

				{ 1, 10, 18, 11, 1, -1, 29 }, { 18, 12, -1, -1, 1, 29, 30 },
				{ 18, 12, -1, -1, 1, 29, 31 },
				{ 11, 2, -1, -1, 1, -1, 32 }, { 18, 17, -1, -1, 1, -1, 33 },
				{ 13, 5, 13, 5, 1, -1, 34 }, { 13, 5, -1, -1, 1, 34, 35 },
				{ 5, 1, 5, 1, 1, -1, 36 }, { 5, 1, -1, -1, 1, 36, 37 },
				{ 7, 15, -1, -1, 1, -1, 38 }, { 16, 13, -1, -1, 1, -1, 39 },

				{ 13, 10, 13, 10, 1, -1, 40 }, { 13, 10, -1, -1, 1, 40, 41 },
				{ 14, 1, -1, -1, 1, -1, 42 }, { 8, 10, -1, -1, 1, -1, 43 },

				{ -1, -1, -1, -1, 2, -1, 44 }, { -1, -1, -1, -14, 2, -1, 45 },
				{ -1, -1, -1, -1, 2, -1, 46 },

				{ -1, -1, -1, -1, 2, -1, 47 }, { -1, -1, -1, -1, 2, -1, 48 },

				{ -1, -1, -1, -1, 2, -1, 49 }, };
	}
}
