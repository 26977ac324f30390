/*
 * Mission markers placed on map cells, with unlock flags held in one static array that all
 * instances share. A marker draws only while isActive holds: its own flag is unset, stage is 1,
 * and prereq is -1 or already unlocked. markUnlocked sets a flag once and hands the index and
 * state 100 to GameScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mission {
	public int cellX, cellY;
	public int stage;
	public int prereq;
	public Image icon;
	/**
	 * Indexed by missionIndex and prereq, so both must lie between 0 and 59.
	 */
	public static boolean[] unlocked = new boolean[60];
	public boolean visible;
	public TileMap map;
	public int missionIndex;
	public static final int[] slotCounts = { 0, 5, 0, 13, 4, 6, 4, 1, 0, 2, 2,
			1, 1, 0, 2, 0, 1, 1, 2 };

	/**
	 * 49 rows of seven values; in each row the last value is the row's position plus one. Nothing
	 * in this class reads the table.
	 */
	public static final int[][] requirements = {
			{ -1, -1, -1, -1, 2, -1, 1 },
			{ -1, -1, -1, -1, 2, -1, 2 },
			{ -1, -1, -1, -1, 2, -1, 3 },
			{ -1, -1, -1, -1, 2, -1, 4 },
			{ -1, -1, -1, -1, 2, -1, 5 },
			{ -1, -1, -1, -1, 2, -1, 6 },
			{ 10, 17, -1, -1, 1, -1, 7 },
			{ 3, 10, 8, 18, 1, -1, 8 },
			{ 8, 18, 3, 10, 1, 8, 9 },
			{ 16, 5, 8, 18, 1, 9, 10 },
			{ 8, 18, -1, -1, 1, 10, 11 },
			{ 8, 18, -1, -1, 1, 11, 12 },
			{ 1, 2, 14, 18, 1, -1, 13 },
			{ 14, 18, 19, 10, 1, 13, 14 },
			{ 19, 10, 13, 8, 1, 14, 15 },
			{ 13, 8, -1, -1, 1, 15, 16 },
			{ 19, 5, -1, -1, 1, -1, 17 },
			{ -1, -1, -1, -1, 1, -1, 18 },
			{ 13, 5, -1, -1, 1, -1, 19 },
			{ 13, 5, -1, -1, 1, -1, 20 },
			{ -1, -1, -1, -1, 2, -1, 21 },
			{ 13, 5, -1, -1, 1, 21, 22 },
			{ 1, 9, 17, 11, 1, -1, 23 },
			{ 17, 11, -1, -1, 1, 23, 24 },
			{ 17, 11, -1, -1, 1, 23, 25 },
			{ 17, 11, -1, -1, 1, 25, 26 },
			{ 16, 4, -1, -1, 1, -1, 27 },
			{ 5, 2, -1, -1, 1, -1, 28 },
			{ 1, 10, 18, 11, 1, -1, 29 },
			{ 18, 12, -1, -1, 1, 29, 30 },
			{ 18, 12, -1, -1, 1, 29, 31 },
			{ 11, 2, -1, -1, 1, -1, 32 },
			{ 18, 17, -1, -1, 1, -1, 33 },
			{ 13, 5, 13, 5, 1, -1, 34 },
			{ 13, 5, -1, -1, 1, 34, 35 },
			{ 5, 1, 5, 1, 1, -1, 36 },
			{ 5, 1, -1, -1, 1, 36, 37 },
			{ 7, 15, -1, -1, 1, -1, 38 },
			{ 16, 13, -1, -1, 1, -1, 39 },
			{ 13, 10, 13, 10, 1, -1, 40 },
			{ 13, 10, -1, -1, 1, 40, 41 },
			{ 14, 1, -1, -1, 1, -1, 42 },
			{ 8, 10, -1, -1, 1, -1, 43 },
			{ -1, -1, -1, -1, 2, -1, 44 },
			{ -1, -1, -1, -14, 2, -1, 45 },
			{ -1, -1, -1, -1, 2, -1, 46 },
			{ -1, -1, -1, -1, 2, -1, 47 },
			{ -1, -1, -1, -1, 2, -1, 48 },
			{ -1, -1, -1, -1, 2, -1, 49 } };

	/**
	 * The constructor leaves cellX, cellY, stage, prereq and missionIndex at 0, so a prereq the
	 * caller never sets refers to mission 0, not to none.
	 */
	public Mission(GameScreen gameScreen, TileMap map) {
		this.map = map;
		icon = GameScreen.images[18];
	}

	/**
	 * Sums the slotCounts entries before index. For example, index 3 gives 0 + 5 + 0 = 5. index
	 * must be at most 19.
	 */
	public static final int cumulativeSlots(int index) {
		if (index == 0) {
			return 0;
		}

		int sum = 0;
		for (int i = 0; i < index; i++) {
			sum += slotCounts[i];
		}

		return sum;
	}

	/**
	 * Resets the clip to the full 176×208 screen, then draws the 7×14 slice at x 71 of the icon,
	 * 35 right of the cell's origin and 10 above it; a cellX of -1 means the marker is not placed.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(16711680);
		if (isActive() && cellX != -1) {
			GameScreen.drawImageRegion(icon, 71, 0, 7, 14, map.toScreenX(cellX, cellY)
					+ TileMap.scrollX + 35, map.toScreenY(cellX, cellY) + TileMap.scrollY - 10, 0);
		}
	}

	public final boolean isActive() {
		if (!unlocked[missionIndex] && stage == 1) {
			if (prereq == -1) {
				return true;
			}
			if (prereq != -1 && unlocked[prereq]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An unlocked index 7 yields "7"; a locked one yields an empty string.
	 */
	public static final String flagLabel(int missionIndex) {
		String s = "";
		if (unlocked[missionIndex]) {
			s += missionIndex;
		}
		return s;
	}

	/**
	 * Only the first unlock records the index, sets state to 100 and requests a redraw;
	 * repeats do nothing.
	 */
	public static final void markUnlocked(int missionIndex) {
		if (!unlocked[missionIndex]) {
			unlocked[missionIndex] = true;
			GameScreen.lastAchievement = missionIndex;
			GameScreen.state = 100;
			GameScreen.needsRedraw = true;
		}
	}
}
