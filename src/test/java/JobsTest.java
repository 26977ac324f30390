/*
 * Plays the running game through Play with real key presses and checks states, levels, scores,
 * coins and record stores as each step lands. All tests share the one MIDlet that MidletRunner
 * starts once, so each begins with Play.mainMenu or Play.battle to bring the game back to a known
 * state. Waits go through Play.until on GameScreen.state, so a state never reached fails at its
 * timeout instead of hanging. Statics such as Level.coins, GameScreen.score and Mission.unlocked
 * are set directly to reach a case quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** One test for each job the game sets out to do, played through the keys. */
@RunWith(MidletRunner.class)
public class JobsTest {

	@Test
	public void mainMenuCyclesAndPicks() {
		Play.mainMenu(0);
		Play.press(Play.LEFT);
		// LEFT from item 0 wraps to 6, the last item; four RIGHTs from 6 then wrap through 0 to 3,
		// so the menu holds seven items.
		assertEquals(6, Play.screen().mainMenu[0]);
		Play.press(Play.RIGHT, 4);
		assertEquals(3, Play.screen().mainMenu[0]);
		// RIGHT_SOFT on item 3 leads to state 2, the same state FIRE on item 3 reaches in
		// helpPagesAndReturns.
		Play.press(Play.RIGHT_SOFT);
		Play.until(2);
	}

	@Test
	public void newGameShowsTheLevelSelectAndStartsTheLevel() {
		Play.mainMenu(0);
		Play.press(Play.FIRE);
		Play.until(10);
		assertEquals(1, Play.screen().currentLevel);
		assertTrue(Play.screen().pageCount > 0);
		// With only level 1 open, RIGHT stays on 1; after maxLevel is raised to 3, three RIGHTs
		// from 1 would reach 4 but stop at 3.
		Play.press(Play.RIGHT);
		assertEquals(1, Play.screen().currentLevel);
		Play.screen().maxLevel = 3;
		Play.press(Play.RIGHT, 3);
		assertEquals(3, Play.screen().currentLevel);
		Play.press(Play.LEFT);
		assertEquals(2, Play.screen().currentLevel);
		Play.press(Play.FIRE);
		Play.until(20);
		// Level.level holds the level actually started, 2 after the one LEFT.
		assertEquals(2, Level.level);
	}

	@Test
	public void battleMovesShootsAndShowsTheHud() {
		Level game = Play.battle(1);
		assertTrue(game.enemies.size() > 0);
		int x = game.player.posX;
		// Three UP presses set direction 1 and move the tank off its starting x.
		Play.press(Play.UP, 3);
		assertEquals(1, game.player.direction);
		assertTrue(game.player.posX != x);
		Play.press(Play.FIRE);
		assertFalse(game.playerBullets.isEmpty());
		// Play.pixel reads this point between two frames, and it must be pure green.
		assertEquals(0x00ff00, Play.pixel(31, 22));
	}

	@Test
	public void pauseMenuSavesTogglesMusicAndQuits() throws Exception {
		Play.battle(1);
		Level.coins = 7;
		// RIGHT_SOFT opens state 23; the item one DOWN from its top saves and returns to battle in
		// state 20.
		Play.press(Play.RIGHT_SOFT);
		Play.until(23);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.until(20);
		RecordStore store = RecordStore.openRecordStore("Save", false);
		// 7 coins fit in the low byte, and the save is little-endian, so the first byte of record
		// 1 equals 7.
		assertEquals(7, store.getRecord(1)[0]);
		store.closeRecordStore();
		// '#' opens state 23 too; two DOWNs reach an item whose FIRE flips GameScreen.musicOn each
		// time, and the item below it quits to the menu.
		Play.press('#');
		Play.until(23);
		Play.press(Play.DOWN, 2);
		Play.press(Play.FIRE);
		assertFalse(GameScreen.musicOn);
		Play.press(Play.FIRE);
		assertTrue(GameScreen.musicOn);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.until(0);
	}

	@Test
	public void continueLoadsTheSavedGame() {
		Play.battle(1);
		GameScreen.score = 1234;
		Level.coins = 9;
		Play.screen().maxLevel = 2;
		// The save is written directly from the values set above, so Continue, menu item 1, must
		// bring back level 2, score 1234 and 9 coins.
		assertTrue(Play.screen().saveGame(Level.coins, Play.screen().maxLevel, GameScreen.score, GameScreen.progress));
		Play.mainMenu(0);
		Play.press(Play.FIRE);
		Play.until(10);
		Play.mainMenu(1);
		Play.press(Play.FIRE);
		Play.until(10);
		assertEquals(2, Play.screen().currentLevel);
		assertEquals(1234, GameScreen.score);
		assertEquals(9, Level.coins);
	}

	@Test
	public void scoreShowsTheTableAndBackReturns() {
		// Item 2 shows a Form, and its Back command puts the game screen back as current.
		Play.mainMenu(2);
		Play.press(Play.FIRE);
		assertTrue(Play.current() instanceof Form);
		Play.command("Back");
		assertSame(Play.screen(), Play.current());
	}

	@Test
	public void losingShowsTheLostScreenThenRecordsTheScore() {
		Level game = Play.battle(1);
		GameScreen.score = 4321;
		// Armour 0 ends the battle, reaching state 22; FIRE then shows the score table, and one of
		// its StringItems must hold 4321.
		game.player.armour = 0;
		Play.until(22);
		Play.press(Play.FIRE);
		Form table = (Form) Play.current();
		boolean listed = false;
		for (int i = 0; i < table.size(); i++) {
			listed |= ((StringItem) table.get(i)).getText().indexOf("4321") >= 0;
		}
		assertTrue(listed);
		Play.command("Back");
		Play.until(0);
	}

	@Test
	public void helpPagesAndReturns() {
		// Item 3 reaches state 2; its first entry shows pages in state 3, and one DOWN per page
		// steps past the last back to 2. The next two entries open states 4 and 5, each left with
		// LEFT_SOFT, and the entry after them returns to the menu.
		Play.mainMenu(3);
		Play.press(Play.FIRE);
		Play.until(2);
		Play.press(Play.FIRE);
		Play.until(3);
		assertTrue(Play.screen().pageCount > 0);
		Play.press(Play.DOWN, Play.screen().pageCount);
		Play.until(2);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.until(4);
		Play.press(Play.LEFT_SOFT);
		Play.until(2);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.until(5);
		Play.press(Play.LEFT_SOFT);
		Play.until(2);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.until(0);
	}

	@Test
	public void aboutAndStaffShowTheirPages() {
		// Item 4 shows pages in state 7 that LEFT_SOFT leaves; item 5, picked by setting
		// mainMenu[0] directly, shows pages in state 8 that return to the menu after the last
		// DOWN.
		Play.mainMenu(4);
		Play.press(Play.FIRE);
		Play.until(7);
		assertTrue(Play.screen().pageCount > 0);
		Play.press(Play.LEFT_SOFT);
		Play.until(0);
		Play.screen().mainMenu[0] = 5;
		Play.press(Play.FIRE);
		Play.until(8);
		Play.press(Play.DOWN, Play.screen().pageCount);
		Play.until(0);
	}

	@Test
	public void mapShowsTheMinimapAndAKeyReturns() {
		// '0' in battle reaches state 24, and FIRE returns to state 20.
		Play.battle(1);
		Play.press('0');
		Play.until(24);
		Play.press(Play.FIRE);
		Play.until(20);
	}

	@Test
	public void leavingInBattlePausesAndTheMenuMusicResumes() {
		// Making another Form current in battle pauses into state 23 and clears the player; at the
		// menu, coming back to the screen restarts track 4 after currentTrack was set to -1.
		Play.battle(1);
		Play.display().setCurrent(new Form("other"));
		Play.frames(2);
		assertEquals(23, GameScreen.state);
		assertNull(Play.screen().player);
		Play.mainMenu(0);
		Play.display().setCurrent(new Form("other"));
		Play.frames(2);
		Play.screen().currentTrack = -1;
		Play.display().setCurrent(Play.screen());
		Play.frames(2);
		assertEquals(4, Play.screen().currentTrack);
	}

	@Test
	public void cheatSequenceOpensEveryLevelAndHoldsTheArmour() {
		Play.mainMenu(0);
		// These eight keys, entered on the main menu before FIRE, let RIGHT reach level 3.
		int[] keys = { Play.DOWN, Play.DOWN, Play.UP, Play.UP, Play.RIGHT, Play.LEFT, Play.RIGHT, Play.LEFT };
		for (int i = 0; i < keys.length; i++) {
			Play.press(keys[i]);
		}
		Play.press(Play.FIRE);
		Play.until(10);
		Play.press(Play.RIGHT, 2);
		assertEquals(3, Play.screen().currentLevel);
		Play.press(Play.FIRE);
		Play.closePopups();
		Play.until(20);
		// Armour dropped to 1 is back at 5 within three frames.
		Play.screen().game.player.armour = 1;
		Play.frames(3);
		assertEquals(5, Play.screen().game.player.armour);
	}

	@Test
	public void keyThreeOpensTheGateBesideTheTankOrPlacesBlockers() {
		Level game = Play.battle(1);
		Level.coins = 4;
		// With 4 coins on the first gate's cell, '3' opens that gate for one coin and adds one
		// blocker; a second press on the same cell adds more blockers and spends more coins.
		Play.place(game.player, game.gateRows[0], game.gateCols[0]);
		Play.press('3');
		assertTrue(game.gatesOpen[0]);
		assertEquals(3, Level.coins);
		assertEquals(1, game.blockers.size());
		Play.place(game.player, game.gateRows[0], game.gateCols[0]);
		Play.press('3');
		assertTrue(game.blockers.size() > 1);
		assertTrue(Level.coins < 3);
	}

	@Test
	public void shootingTheTargetWithTheGatesOpenClearsTheLevel() {
		// Every gate is opened directly so the shot can knock the target out of layer 2; driving
		// onto that cell reaches state 21, and FIRE there unlocks level 2 and takes 4 coins to 8.
		Level game = Play.battle(1);
		for (int i = 0; i < game.gateCount; i++) {
			game.gatesOpen[i] = true;
		}
		int x = game.targetTile[0];
		int y = game.targetTile[1];
		Monster shot = new Monster(game.player, 1, game.map.toScreenX(x, y), game.map.toScreenY(x, y) + 15, 1, 7, 1, 1);
		game.playerBullets.addElement(shot);
		Play.frames(3);
		Play.closePopups();
		Play.frames(8);
		assertEquals(0, game.map.layers[2][x][y]);
		Level.coins = 4;
		Play.place(game.player, x, y);
		Play.until(21);
		Play.press(Play.FIRE);
		Play.until(10);
		assertEquals(2, Play.screen().maxLevel);
		assertEquals(8, Level.coins);
	}

	@Test
	public void destroyingTheBossOfLevelEighteenShowsVictoryThenTheScores() {
		// Level 18 holds an enemy of type 8 with 80 armour; emptying it reaches state 25 with the
		// score raised from 0 to 10000, and FIRE then shows the score Form.
		Level game = Play.battle(18);
		BattleUnit boss = null;
		for (int i = 0; i < game.enemies.size(); i++) {
			if (((BattleUnit) game.enemies.elementAt(i)).type == 8) {
				boss = (BattleUnit) game.enemies.elementAt(i);
			}
		}
		assertEquals(80, boss.armour);
		GameScreen.score = 0;
		boss.armour = 0;
		Play.until(25);
		assertEquals(10000, GameScreen.score);
		Play.press(Play.FIRE);
		assertTrue(Play.current() instanceof Form);
		Play.command("Back");
		Play.until(0);
	}

	@Test
	public void fireOnAMissionMarkerOpensThePopupAndItsReward() {
		Play.battle(3);
		// With mission 7 locked again, FIRE on cell (10, 17) of level 3 opens popup state 100,
		// records achievement 7 and adds 4 coins.
		Mission.unlocked[7] = false;
		Level.coins = 4;
		Play.place(Play.screen().game.player, 10, 17);
		Play.press(Play.FIRE);
		Play.until(100);
		assertEquals(7, GameScreen.lastAchievement);
		assertEquals(8, Level.coins);
		Play.closePopups();
		Play.until(20);
	}

	@Test
	public void holdingNineRepairsAndHoldingOneRams() {
		Level game = Play.battle(1);
		GameScreen.score = 2000;
		game.player.armour = 10;
		// Holding '9' for 20 frames raises armour above 10 and costs score; holding '1' against an
		// enemy on the tank's own position removes it and pays one coin.
		Play.hold('9', 20);
		assertTrue(game.player.armour > 10);
		assertTrue(GameScreen.score < 2000);
		BattleUnit enemy = new BattleUnit(game.map, 4, game.player.posX, game.player.posY, GameScreen.tk2Sprite);
		game.enemies.removeAllElements();
		game.enemies.addElement(enemy);
		int coins = Level.coins;
		Play.hold('1', 3);
		assertFalse(game.enemies.contains(enemy));
		assertEquals(coins + 1, Level.coins);
	}
}
