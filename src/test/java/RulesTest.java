/*
 * Checks single game rules on a fresh level 1, calling its methods such as update and
 * handleGateTile straight from the test thread and reading the result after one or a few calls.
 * Units go onto exact cells through Play.place, and shots are Monster objects pushed into the
 * bullet vectors. Shared statics such as Level.coins, GameScreen.score and TileMap.scrollX are set
 * per test, and the score table test works on record stores of its own tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules the jobs rest on, run on the game's own classes while the running game waits in its
 * main menu. No save slots are kept, so that no achievement opens its popup over the menu.
 */
@RunWith(MidletRunner.class)
public class RulesTest {

	/**
	 * A new level 1, built before each test by levelOne.
	 */
	private Level level;

	@Before
	public void levelOne() {
		Play.mainMenu(0);
		GameScreen.progress = null;
		level = new Level(Play.screen(), 1);
		// Only the units a test adds take part in update; coins start at 4 and score at 0 for
		// every test.
		level.enemies.removeAllElements();
		Level.coins = 4;
		GameScreen.score = 0;
	}

	/**
	 * Builds an enemy of the given type on the centre of cell (x, y) and adds it to the enemies
	 * that update walks.
	 */
	private BattleUnit enemy(int type, int x, int y) {
		BattleUnit enemy = new BattleUnit(level.map, type, 0, 0, GameScreen.tk2Sprite);
		Play.place(enemy, x, y);
		level.enemies.addElement(enemy);
		return enemy;
	}

	/**
	 * A bullet at its owner's own position, so the first update that checks it finds it touching
	 * that unit.
	 */
	private Monster shot(BattleUnit owner) {
		return new Monster(owner, 1, owner.posX, owner.posY, 1, 7, 1, 1);
	}

	@Test
	public void playerBulletsWearEnemiesDownAndAnEmptiedEnemyScoresAndDropsOnItsCell() throws Exception {
		// A Random whose nextInt always returns 0 replaces the level's private one, so the choice
		// made when the enemy dies is the same on every run.
		Field random = Level.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(level, new Random() {
			public int nextInt() {
				return 0;
			}
		});
		BattleUnit tank = enemy(4, 13, 13);
		tank.armour = 3;
		// One shot takes armour 3 to 2; the second, with damageBoost 1, empties the rest, removing
		// the tank, adding 100 to the score and leaving a pickup on cell (13, 13).
		level.playerBullets.addElement(shot(tank));
		level.update();
		assertEquals(2, tank.armour);
		assertTrue(level.enemies.contains(tank));
		level.damageBoost = 1;
		level.playerBullets.addElement(shot(tank));
		level.update();
		assertFalse(level.enemies.contains(tank));
		assertEquals(100, GameScreen.score);
		MapPickup drop = (MapPickup) level.pickups.lastElement();
		assertEquals(13, drop.cellX);
		assertEquals(13, drop.cellY);
	}

	@Test
	public void contactAndChaseTakeTheUnitsPlaceOnTheField() {
		BattleUnit tank = enemy(4, 13, 13);
		tank.direction = -2;
		tank.draw(null, GameScreen.tk2Sprite);
		BattleUnit other = enemy(4, 13, 13);
		// The second tank 30 pixels away is out of range 28; moved back 12 it is 18 away and
		// inside.
		other.posX += 30;
		assertFalse(tank.isInRange(other, 28));
		other.posX -= 12;
		assertTrue(tank.isInRange(other, 28));
		// Layers 1 and 2 are emptied over 22 by 22 cells so nothing stands between the sentry and
		// its target.
		for (int layer = 1; layer < 3; layer++) {
			for (int x = 0; x < 22; x++) {
				level.map.layers[layer][x] = new byte[22];
			}
		}
		BattleUnit sentry = enemy(7, 13, 13);
		// The scroll puts the sentry at screen point (88, 104); a target 40 pixels below it is
		// then chased with exactly one step.
		TileMap.scrollX = 88 - sentry.posX;
		TileMap.scrollY = 104 - sentry.posY;
		other.posX = sentry.posX;
		other.posY = sentry.posY + 40;
		sentry.chase(other);
		assertEquals(1, sentry.stepCount);
	}

	@Test
	public void enemyBulletsSpendTheShieldBeforeTheArmour() {
		Play.place(level.player, 13, 13);
		// With shield 1 the first enemy bullet takes the shield to 0 and leaves armour at 18; only
		// the second takes armour to 17.
		level.player.shield = 1;
		level.enemyBullets.addElement(shot(level.player));
		level.update();
		assertEquals(0, level.player.shield);
		assertEquals(18, level.player.armour);
		level.enemyBullets.addElement(shot(level.player));
		level.update();
		assertEquals(17, level.player.armour);
	}

	@Test
	public void pickupsOnThePlayersCellApplyTheirEffectsAndWrap() {
		Play.place(level.player, 13, 13);
		// Four pickups are on the tank's cell and one is on (14, 13), which is skipped. Coins go
		// from 48 to 1 and shield from 8 to 2, so those totals wrap round; armour 15 ends at 18
		// and damageBoost at 6.
		Level.coins = 48;
		level.player.armour = 15;
		level.player.shield = 8;
		Image sheet = GameScreen.images[18];
		level.pickups.addElement(new MapPickup(level.map, sheet, 13, 13, 4));
		level.pickups.addElement(new MapPickup(level.map, sheet, 13, 13, 3));
		level.pickups.addElement(new MapPickup(level.map, sheet, 13, 13, 1));
		level.pickups.addElement(new MapPickup(level.map, sheet, level.player.posX, level.player.posY - 20, 2, 16));
		level.pickups.addElement(new MapPickup(level.map, sheet, 14, 13, 4));
		level.update();
		assertEquals(1, Level.coins);
		assertEquals(18, level.player.armour);
		assertEquals(6, level.damageBoost);
		assertEquals(2, level.player.shield);
	}

	@Test
	public void aGateOpensForACoinAndClosesWhenItsGuardFalls() {
		// With no coins the gate stays shut and no blocker is placed; with 2, one coin opens the
		// gate and places a guard, and emptying the guard's armour closes the gate and removes it
		// on the next update.
		Play.place(level.player, level.gateRows[0], level.gateCols[0]);
		Level.coins = 0;
		level.handleGateTile();
		assertFalse(level.gatesOpen[0]);
		assertEquals(0, level.blockers.size());
		Level.coins = 2;
		level.handleGateTile();
		assertTrue(level.gatesOpen[0]);
		assertEquals(1, Level.coins);
		BattleUnit guard = (BattleUnit) level.blockers.elementAt(0);
		guard.armour = 0;
		level.update();
		assertFalse(level.gatesOpen[0]);
		assertEquals(0, level.blockers.size());
	}

	@Test
	public void blockersGoOnTheFreeCellsRoundTheTankForACoinEach() {
		Play.place(level.player, 13, 13);
		// With wall tile 3 on the neighbour (12, 13), 2 coins place 2 blockers and leave none.
		level.map.layers[1][12][13] = 3;
		Level.coins = 2;
		level.handleGateTile();
		assertEquals(2, level.blockers.size());
		assertEquals(0, Level.coins);
	}

	@Test
	public void theTargetHoldsWhileAGateIsClosedAndFallsOnceAllAreOpen() {
		int x = level.targetTile[0];
		int y = level.targetTile[1];
		BattleUnit marker = new BattleUnit(level.map, 1, 0, 0, GameScreen.tk1Sprite);
		Play.place(marker, x, y);
		// While a gate is shut, a hit on the target only sets attackState[1] to 4 and queues
		// nothing; once all are open, six updates clear it from layer 2.
		level.playerBullets.addElement(shot(marker));
		level.update();
		assertEquals(4, level.attackState[1]);
		assertEquals(0, level.clearQueue.size());
		for (int i = 0; i < level.gateCount; i++) {
			level.gatesOpen[i] = true;
		}
		level.playerBullets.addElement(shot(marker));
		for (int i = 0; i < 6; i++) {
			level.update();
		}
		assertEquals(0, level.map.layers[2][x][y]);
	}

	@Test
	public void cellConversionsAgreeForUnitsPickupsAndTheTargetCheck() {
		BattleUnit unit = new BattleUnit(level.map, 1, 0, 0, GameScreen.tk1Sprite);
		// A unit on (7, 12) reports that cell through getGridX and getGridY, and through rowAt and
		// colAt taken half its height above posY; a pickup on (7, 11) gives 0 from collect, one on
		// (7, 12) its 4.
		Play.place(unit, 7, 12);
		assertEquals(7, unit.getGridX());
		assertEquals(12, unit.getGridY());
		assertEquals(7, TileMap.rowAt(TileMap.scrollX, TileMap.scrollY, unit.posX + TileMap.scrollX,
				unit.posY + TileMap.scrollY - unit.height / 2));
		assertEquals(12, TileMap.colAt(TileMap.scrollX, TileMap.scrollY, unit.posX + TileMap.scrollX,
				unit.posY + TileMap.scrollY - unit.height / 2));
		assertEquals(0, new MapPickup(level.map, GameScreen.images[18], 7, 11, 4).collect(unit));
		assertEquals(4, new MapPickup(level.map, GameScreen.images[18], 7, 12, 4).collect(unit));
	}

	@Test
	public void wallsAndGatesBlockWhileFloorAndMarkerTilesDoNot() {
		TileMap map = level.map;
		// Field coordinates of cell (13, 13), 15 below its screen point, with the scroll added
		// back.
		int x = map.toScreenX(13, 13) + TileMap.scrollX;
		int y = map.toScreenY(13, 13) + 15 + TileMap.scrollY;
		// Floor and tile 17 on layer 1 let the tank pass; tile 3 blocks and records (13, 13) in
		// blockedCell, tile 16 on layer 3 blocks too, and a point 2000 to the left is blocked.
		assertTrue(map.canMoveTracked(1, x, y, 0, 0, null));
		map.layers[1][13][13] = 17;
		assertTrue(map.canMoveTracked(1, x, y, 0, 0, null));
		map.layers[1][13][13] = 3;
		assertFalse(map.canMoveTracked(1, x, y, 0, 0, null));
		assertEquals(13, map.blockedCell[0]);
		assertEquals(13, map.blockedCell[1]);
		map.layers[1][13][13] = 0;
		map.layers[3][13][13] = 16;
		assertFalse(map.canMoveTracked(1, x, y, 0, 0, null));
		assertFalse(map.canMoveTracked(1, x - 2000, y, 0, 0, null));
	}

	@Test
	public void scrollIsClampedToTheMapAndLeftAloneWhenTheMapFits() {
		// 176 / 2 - 500 gives -412; for 20 the same sum gives 68, clamped to 0; for 5000 it is
		// clamped to 176 - 1100; a 100 wide axis inside 176 gets 7 whatever the point.
		assertEquals(-412, TileMap.clampAxis(1100, 176, 7, 500));
		assertEquals(0, TileMap.clampAxis(1100, 176, 7, 20));
		assertEquals(176 - 1100, TileMap.clampAxis(1100, 176, 7, 5000));
		assertEquals(7, TileMap.clampAxis(100, 176, 7, 500));
	}

	@Test
	public void animationsLoopOrPlayOnceThenStopDrawing() {
		Image image = Image.createImage(100, 100);
		Graphics g = image.getGraphics();
		Animation loop = GameScreen.tk1Sprite.copy();
		loop.play(3, Animation.LOOP_MODE, -1);
		Animation once = GameScreen.tk1Sprite.copy();
		once.play(3, Animation.ONCE_MODE, 1);
		// After three advances, the ONCE animation played with count 1 no longer draws at (50, 45)
		// while the LOOP one still does; playing it again makes it draw.
		for (int i = 0; i < 3; i++) {
			loop.advance();
			once.advance();
		}
		int[] pixel = new int[1];
		g.setColor(0xffffff);
		g.fillRect(0, 0, 100, 100);
		once.drawAt(50, 50, g);
		image.getRGB(pixel, 0, 1, 50, 45, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
		loop.drawAt(50, 50, g);
		image.getRGB(pixel, 0, 1, 50, 45, 1, 1);
		assertTrue((pixel[0] & 0xffffff) != 0xffffff);
		once.play(3, Animation.ONCE_MODE, 1);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 100, 100);
		once.drawAt(50, 50, g);
		image.getRGB(pixel, 0, 1, 50, 45, 1, 1);
		assertTrue((pixel[0] & 0xffffff) != 0xffffff);
		// The shared tk1Sprite is moved on by ResourceLoader.updateAll instead of advance and
		// still draws; play(4, LOOP_MODE, -1) then leaves it looping.
		Animation loaded = GameScreen.tk1Sprite;
		loaded.play(3, Animation.ONCE_MODE, 2);
		ResourceLoader.updateAll();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 100, 100);
		loaded.drawAt(50, 50, g);
		loaded.play(4, Animation.LOOP_MODE, -1);
		image.getRGB(pixel, 0, 1, 50, 45, 1, 1);
		assertTrue((pixel[0] & 0xffffff) != 0xffffff);
	}

	@Test
	public void textBreaksLinesAndPagesAtItsMarks() throws Exception {
		GameScreen screen = Play.screen();
		// The marks are two characters each, backslash then n for a new line and backslash then p
		// for a new page, so "one", "two" and "three four" give 3 lines on 2 pages.
		String text = "one\\ntwo\\pthree four";
		Field chars = GameScreen.class.getDeclaredField("textChars");
		chars.setAccessible(true);
		chars.set(screen, text.toCharArray());
		Field length = GameScreen.class.getDeclaredField("textLength");
		length.setAccessible(true);
		length.setInt(screen, text.length());
		screen.layoutText(Font.getDefaultFont(), 1, 145, 174);
		assertEquals(2, screen.pageCount);
		Field lines = GameScreen.class.getDeclaredField("lineCount");
		lines.setAccessible(true);
		assertEquals(3, lines.getInt(screen));
		// The injected text is cleared before a resource file is loaded and laid out in a smaller
		// box.
		screen.resetText();
		screen.loadText("/word.txt", 5, "101");
		screen.layoutText(Font.getDefaultFont(), 1, 140, 50);
		assertTrue(screen.pageCount > 0);
	}

	@Test
	public void theSaveKeepsCoinsLevelScoreAndProgressInLittleEndianInts() throws Exception {
		int[] values = new int[17];
		assertFalse(Play.screen().loadGame(values));
		int[] progress = new int[14];
		progress[13] = 1;
		// The record holds 17 little-endian ints in 68 bytes: coins, level, score, then the 14
		// progress values, so progress[13] returns as values[16]. 300 is stored low byte first, 44
		// then 1.
		assertTrue(Play.screen().saveGame(300, 5, 70000, progress));
		RecordStore store = RecordStore.openRecordStore("Save", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(68, record.length);
		assertEquals(300 & 0xff, record[0] & 0xff);
		assertEquals(300 >> 8, record[1]);
		assertTrue(Play.screen().loadGame(values));
		assertEquals(300, values[0]);
		assertEquals(5, values[1]);
		assertEquals(70000, values[2]);
		assertEquals(1, values[16]);
	}

	@Test
	public void theScoreTableKeepsTheTenBestInOrderAcrossOpens() {
		Display display = Display.getDisplay(GTSMIDlet.INSTANCE);
		// 50 goes in first, then 10 to 100; of these 11 the ten best stay, a new equal score goes
		// below the old one, so 50 fills places 6 and 7 and 10 drops out.
		new SaveMenu(display, Play.screen()).open(7, 50);
		for (int i = 1; i <= 10; i++) {
			new SaveMenu(display, Play.screen()).open(7, i * 10);
		}
		new SaveMenu(display, Play.screen()).open(7);
		Play.frames(3);
		Form table = (Form) display.getCurrent();
		assertEquals(10, table.size());
		assertEquals("1. 100\n", ((StringItem) table.get(0)).getText());
		assertEquals("6. 50\n", ((StringItem) table.get(5)).getText());
		assertEquals("7. 50\n", ((StringItem) table.get(6)).getText());
		assertEquals("10. 20\n", ((StringItem) table.get(9)).getText());
		// Table 8 has its own store, here empty, so its form has no items.
		new SaveMenu(display, Play.screen()).open(8);
		Play.frames(3);
		assertEquals(0, ((Form) display.getCurrent()).size());
		// The game screen is made current again so later tests start from it.
		display.setCurrent(Play.screen());
	}
}
