/*
 * Runs a tank game's whole interface on one MIDP canvas as a state machine keyed by the static
 * field state. The constructor starts a worker thread. The thread loads sprites and then drives
 * frames of at least 80 ms each by calling repaint and serviceRepaints. Each paint first calls
 * prepareState when needsRedraw is set, which loads what the current state needs. It then turns
 * raw key bits into newly pressed bits, draws the state's screen, and handles that state's input,
 * which may change state and set needsRedraw for the next frame. Text screens come from tagged
 * sections of /word.txt and are split into pages by layoutText and drawn page by page by drawText.
 * Progress is stored in a record store, and MIDI music plays through a Mobile Media API Player.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/** 应用主画布与界面流程管理类。 负责菜单、游戏画面绘制，以及资源加载和设备事件分发。 */
public final class GameScreen extends Canvas implements Runnable {

	/**
	 * Passed to SaveMenu.open, both when the score list is only shown and when a final score is
	 * submitted.
	 */
	public int scoreTable = 112;
	/**
	 * The run loop keeps going while this is true; the main menu's last item clears it, and run
	 * then destroys the MIDlet.
	 */
	private boolean running = true;
	private boolean resumePending;
	/**
	 * Starts true, so paint returns at once until loadResources clears it. paint also sets it for
	 * its own duration, so a paint that starts while another is running returns without drawing.
	 */
	private boolean painting = true;
	/**
	 * Holds the mapped bit of the key now held. Each press or repeat replaces it, so at most one
	 * key counts as held at a time.
	 */
	private static int keyDownBits;
	/**
	 * Bits of keys released before any frame saw them. paint clears keyDownBits once it has used
	 * them, so a tap shorter than a frame still registers once.
	 */
	private static int keyUpBits;
	/**
	 * keyDownBits as it was at the end of the previous frame's edge test. It is used for press
	 * detection and for checks that repeat while a key is held.
	 */
	private static int lastKeyBits;
	/**
	 * Keys that are down this frame but were not down last frame.
	 */
	private static int keyPressBits;
	/**
	 * Despite the unit in its name, run subtracts 1 from this on each loop pass, so it counts
	 * frames. While it is positive, keyPressed and keyRepeated ignore keys.
	 */
	private static long inputLockMs;
	/**
	 * Screen state: -2 and -1 are the intro, 0 the title menu, 2 the help menu, 3 to 8 text pages,
	 * 10 stage select, 20 play, 21 stage cleared, 22 armour gone, 23 pause, 24 map, 25 final stage
	 * won, and 100 the mission popup.
	 */
	public static int state = -2;
	/**
	 * Only non-null while paint runs; drawImageRegion draws through it, so it must not be called
	 * outside paint.
	 */
	public static Graphics screenGraphics;
	private Font font = Font.getDefaultFont();
	/**
	 * Used as the drawRegion transform; 2 is Sprite.TRANS_MIRROR, so the right-hand arrow and the
	 * cursors are drawn mirrored.
	 */
	public static int flipMode = 2;
	public static Image[] images = new Image[25];
	public boolean loaded = false;
	public Level game = null;
	/**
	 * When set, the next paint calls prepareState before drawing, and prepareState clears it when
	 * done.
	 */
	public static boolean needsRedraw = true;
	public static Animation tk1Sprite;
	public static Animation zidanSprite;
	public static Animation tk2Sprite;
	public static Animation baozha1Sprite;
	public static Animation baozha3Sprite;
	public static Animation miaozhunGreenSprite;
	public static Animation miaozhunYellowSprite;
	public static Animation trailSprites;
	public static Animation dianguangSprite;
	public static Animation idleSprite;
	public static Animation firingSprite;
	public static Animation hitSprite;
	public static Animation jipucheSprite;
	public static Animation dantouSprite;
	public static Animation paoSprite;
	public static Animation tile19Sprite;
	public static Animation shieldSprites;
	public static Animation laserSprite;
	public static Animation bossSprite;
	public static Animation altBulletSprite;
	public int maxLevel;
	public int currentLevel;
	public static Random random;
	public boolean showEnding = false;
	public int cursor = 1;
	/**
	 * Frames left to show the pressed half of the left (index 0) or right (index 1) title arrow;
	 * each arrow press sets its entry to 5.
	 */
	public int[] scrollTicks = new int[2];
	public String[] menuLabels = { "New Game", "Coutinue", "Score", "Help", "About", "Staff", "Exit" };
	/**
	 * Each menu array holds the selected index in [0] and the highest index in [1], for cycleUp
	 * and cycleDown.
	 */
	public int[] mainMenu = new int[2];

	{
		this.mainMenu[1] = 6;
	}

	public int[] subMenu = new int[2];

	{
		this.subMenu[1] = 3;
	}

	public String[] helpLabels = { "Introduce", "Operation", "Guide", "Back" };
	public int[] pauseMenu = new int[2];

	{
		this.pauseMenu[1] = 3;
	}

	public String[] pauseLabels = { "Continue", "Save", "Music ", "Quit", "Back" };
	public String[] onOffLabels = { "On", "Off" };
	public int blinkFrame = 0;
	/**
	 * Rows of srcX, srcY, width and height read from "/0.sid"; rows 0 to 5 are the frame pieces
	 * used by drawFrameBorder.
	 */
	public int[][] frameRects;
	/**
	 * Rows of srcX, srcY and width for digits 0 to 9 in the digit strip, read from "/1.sid".
	 */
	public int[][] digitRects;
	public String[] levelNames = { "", "Raid", "Onrush", "City1", "City2", "City3", "Base1", "Base2", "Base3",
			"Barback1", "Barback2", "Barback3", "Base Camp", "Maze1", "Maze2", "Fight1", "Fight2", "Final1", "Final2" };
	public static int score = 0;
	/**
	 * Fourteen values saved and restored as save slots 3 to 16; a new game replaces them with
	 * zeros.
	 */
	public static int[] progress;
	public static Image[] stageImages = null;
	public String[] stageNames = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
			"17", "18", "19", "20" };
	public int fadeOffset = 0;
	public long frameTimeMs;
	public VolumeControl volumeControl;
	public static boolean musicOn = true;
	public Player player;
	public int currentTrack = -1;
	public static int lastAchievement;
	public static int killCount;
	public int bannerWidth = 0;
	public int bannerHeight = 0;
	public boolean bannerDone = false;
	public int bannerSpeed = 0;
	/**
	 * Each direction press on the title shifts in one hex nibble (up 1, down 2, left 3, right 4),
	 * so only the last eight presses stay in the int.
	 */
	private int cheatCode = 0;
	private boolean cheatUnlocked = false;
	/**
	 * Starts at -30 and counts down during the intro states, which move on once it passes
	 * thresholds.
	 */
	private int introTimer = -30;
	/**
	 * Frames left to show the save message in the pause screen; reaching 0 returns to play.
	 */
	private int saveMessageTimer;
	private String saveMessage = "Save Ok";
	/**
	 * Raised by 10 on each press of the '3' key and lowered by 1 each HUD draw; it makes the coin
	 * digits blink.
	 */
	private int coinFlash;
	/**
	 * Score spent on healing but not yet turned into armour; 300 buys one point.
	 */
	private int healCounter;

	public static int idleFrames = 0;
	/**
	 * One-letter tags indexed by the section argument of loadText; section 5 also gets a suffix.
	 */
	public static final char[][] headerTags;
	/**
	 * Letters that follow a backslash in text: index 0 forces a line break, index 1 a page break.
	 */
	public static final char[] separatorChars;
	private char[] textChars;
	private int textLength;
	public int pageCount;
	private int lineCount;
	private int textHeight = 0;
	private int lineWidth;
	private int lineHeight;
	/**
	 * lineStarts and lineEnds hold 0-based character offsets into textChars, one pair per line;
	 * the end offset is exclusive.
	 */
	private int[] lineStarts;
	private int[] lineEnds;
	/**
	 * pageStarts holds the 1-based line number at which each page begins.
	 */
	private int[] pageStarts;
	private int[] pageEnds;
	private int lineSpacing;
	private int textAlign;
	/**
	 * Pixels scrolled in align mode 4; -1 after resetText makes the next draw restart from
	 * lineSpacing.
	 */
	private int scrollPos;
	private int wrapEnabled;
	public boolean menuActive = false;

	static {
		headerTags = (new char[][] { { 'H' }, { 'A' }, { 'S' }, { 'P' }, { 'E' }, { 'D' }, { 'I' }, { 'G' },
				{ 'C' } });
		separatorChars = new char[] { 'n', 'p' };
	}

	public final void paint(Graphics graphics) {
		if (painting) {
			return;
		}
		// Blocks re-entry until the end of this method clears the flag.
		painting = true;
		// prepareState runs before key handling so a state entered last frame has its images, text
		// or Level ready before it is drawn.
		if (needsRedraw) {
			prepareState();
		}

		// Example: a press of FIRE sets keyDownBits to 32 while lastKeyBits is 0, so keyPressBits
		// is 32. On the next frame lastKeyBits is also 32, so keyPressBits is 0 while the key
		// stays down.
		keyPressBits = ~lastKeyBits & keyDownBits;
		lastKeyBits = keyDownBits;
		screenGraphics = graphics;
		// The clip is set, then the origin moves down 8 px, so every state draws into a 176 by 204
		// area that starts below an 8 px strip.
		screenGraphics.setClip(0, 8, 176, 204);
		screenGraphics.translate(0, 8);
		screenGraphics.setColor(15790320);
		graphics.setClip(0, 0, 176, 204);
		screenGraphics.fillRect(0, 0, 176, 204);
		screenGraphics.setFont(font);
		switch (state) {
		// introTimer goes from -30 to -32 on the first frame, so this state always hands over to
		// -1 at once.
		case -2: {
			introTimer -= 2;
			if (introTimer <= -30) {
				state = -1;
				needsRedraw = true;
			}
			break;
		}
		// Draws the images[21] logo centred. Together with the input step below, it leaves after
		// any key or once introTimer drops below -45, which is 14 frames.
		case -1: {
			introTimer--;
			graphics.setColor(15790320);
			graphics.setClip(0, 0, 176, 204);
			graphics.fillRect(0, 0, 176, 204);
			drawImageRegion(GameScreen.images[21], 0, 0, GameScreen.images[21].getWidth(),
					GameScreen.images[21].getHeight(),
					(176 - GameScreen.images[21].getWidth()) / 2,
					(204 - GameScreen.images[21].getHeight()) / 2, 0);
			break;
		}
		// Title screen: images[0] at the top, images[2] at the bottom, and two arrows cut from
		// images[4]. The left half of images[4] is the resting arrow and the right half is drawn
		// over it while its scrollTicks entry is non-zero.
		case 0: {
			graphics.setClip(0, 0, 176, 204);
			drawImageRegion(GameScreen.images[0], 0, 0, GameScreen.images[0].getWidth(),
					GameScreen.images[0].getHeight(),
					(176 - GameScreen.images[0].getWidth()) / 2, 0, 0);
			drawImageRegion(GameScreen.images[2], 0, 0, GameScreen.images[2].getWidth(),
					GameScreen.images[2].getHeight(),
					(176 - GameScreen.images[2].getWidth()) / 2,
					204 - GameScreen.images[2].getHeight(), 0);
			if (fadeOffset < 55) {
				fadeOffset += 6;
			}
			drawImageRegion(GameScreen.images[4], 0, 0, GameScreen.images[4].getWidth() / 2,
					GameScreen.images[4].getHeight(), 38 - GameScreen.images[4].getWidth() / 2, 149, 0);
			drawImageRegion(GameScreen.images[4], 0, 0, GameScreen.images[4].getWidth() / 2,
					GameScreen.images[4].getHeight(), 138, 149, flipMode);
			if (scrollTicks[0] != 0) {
				scrollTicks[0]--;
				drawImageRegion(GameScreen.images[4], GameScreen.images[4].getWidth() / 2, 0,
						GameScreen.images[4].getWidth() / 2, GameScreen.images[4].getHeight(),
						38 - GameScreen.images[4].getWidth() / 2, 149, 0);
			}
			if (scrollTicks[1] != 0) {
				scrollTicks[1]--;
				drawImageRegion(GameScreen.images[4], GameScreen.images[4].getWidth() / 2, 0,
						GameScreen.images[4].getWidth() / 2, GameScreen.images[4].getHeight(), 138, 149, flipMode);
			}
			graphics.setClip(0, 0, 176, 204);
			graphics.setColor(65453);
			// Shows only the selected label, centred on x 88 (anchor 17 is HCENTER|TOP).
			graphics.drawString(menuLabels[mainMenu[0]], 88, 149, 17);
			drawImageRegion(GameScreen.images[22], 0, 0, GameScreen.images[22].getWidth(),
					GameScreen.images[22].getHeight(), (176 - GameScreen.images[22].getWidth()) / 2,
					201 - GameScreen.images[22].getHeight(), 0);
			break;
		}
		case 2: {
			graphics.setColor(0);
			graphics.setClip(0, 0, 176, 204);
			graphics.fillRect(0, 0, 176, 204);
			drawFrameBorder(GameScreen.images[5], frameRects, 10, 10, 10, 15);
			graphics.setClip(0, 0, 176, 204);
			graphics.setColor(253, 229, 189);
			// Help items are drawn 30 px apart. The cursor arrow uses the left half of images[4]
			// on 7 of every 10 frames and the right half on the other 3, which makes it blink.
			for (int i = 0; i <= subMenu[1]; i++) {
				graphics.drawString(helpLabels[i], 88, 40 + 30 * i, 17);
			}
			blinkFrame = ++blinkFrame % 10;
			if (blinkFrame < 7) {
				drawImageRegion(GameScreen.images[4], 0, 0, GameScreen.images[4].getWidth() / 2,
						GameScreen.images[4].getHeight(), 30, 40 + 30 * subMenu[0], flipMode);
			} else {
				drawImageRegion(GameScreen.images[4], GameScreen.images[4].getWidth() / 2, 0,
						GameScreen.images[4].getWidth() / 2, GameScreen.images[4].getHeight(), 30,
						40 + 30 * subMenu[0], flipMode);
			}
			break;
		}
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		// Text screens draw the page whose 1-based number is cursor.
		case 8: {
			graphics.setColor(0);
			graphics.setClip(0, 0, 176, 204);
			graphics.fillRect(0, 0, 176, 204);
			drawFrameBorder(GameScreen.images[5], frameRects, 10, 5, 10, 16);
			graphics.setColor(253, 229, 189);
			graphics.setClip(0, 0, 176, 204);
			drawText(graphics, cursor, 19, 12);
			break;
		}
		case 9: {
			graphics.setColor(0);
			graphics.setClip(0, 0, 176, 204);
			graphics.fillRect(0, 0, 176, 204);
			drawStageCard(GameScreen.images, maxLevel, menuLabels, graphics);
			drawDigits(123456, GameScreen.images[6], digitRects, graphics, 50, 50, 4);
			break;
		}
		case 10: {
			// Stage select shows the chosen stage and its neighbours as two-digit numbers. The
			// checks skip a neighbour numbered 0 or 19.
			drawStageCard(GameScreen.images, currentLevel, menuLabels, graphics);
			if (currentLevel - 1 > 0) {
				// With x -56, -2 and 50 and maxDigit 1, drawDigits puts the ones digit at 32, 86
				// and 138 and the tens digit 11 px to the left of each.
				drawDigits(currentLevel - 1, GameScreen.images[6], digitRects, graphics, -56, 137, 1);
			}
			drawDigits(currentLevel, GameScreen.images[6], digitRects, graphics, -2, 137, 1);
			if (currentLevel + 1 < 19) {
				drawDigits(currentLevel + 1, GameScreen.images[6], digitRects, graphics, 50, 137, 1);
			}
			graphics.setClip(0, 0, 176, 204);
			graphics.setColor(253, 229, 189);
			// The stage description page sits at (18, 50); layoutText for this state used a 140 by
			// 50 box.
			drawText(graphics, cursor, 18, 50);
			break;
		}
		case 20: {
			graphics.setClip(0, 0, 176, 204);

			// Seven by seven tiles of 30 px cover 210 px each way, more than the 176 by 204 area,
			// before the level scene is drawn over them.
			for (int row = 0; row < 7; ++row) {
				for (int col = 0; col < 7; ++col) {
					drawImageRegion(TileMap.tileImages[0], 0, 0, 30, 30, row * 30, col * 30, 0);
				}
			}

			game.drawScene(graphics);
			drawHud(GameScreen.images, 4, 4, digitRects, graphics);
			drawScoreLabel(score, graphics, 0, 204 - GameScreen.images[6].getHeight() - 5, 9);
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.setColor(1093375);
			// ResourceLoader.updateAll is called once per drawn play frame, after the scene and
			// HUD are drawn.
			ResourceLoader.updateAll();
			break;
		}
		case 21: {
			graphics.setClip(0, 0, 176, 204);
			drawImageRegion(GameScreen.images[9], 0, 0, GameScreen.images[9].getWidth(),
					GameScreen.images[9].getHeight(), 0, 0, 0);
			int tileIndex = 0;
			boolean leftStart = true;
			// Draws one images[14] per reached stage in rows of three, 53 px apart and 30 px high.
			// For example, maxLevel 4 gives three images on row 0, then one on row 1 before the
			// labelled break.
			rows: for (int row = 0; row <= maxLevel / 3; ++row) {
				if (leftStart) {
					for (int col = 0; col < 3; ++col) {
						tileIndex++;
						drawImageRegion(GameScreen.images[14], 0, 0, GameScreen.images[14].getWidth(),
								GameScreen.images[14].getHeight(), 5 + col * 53, row * 30, 0);
						if (tileIndex >= maxLevel) {
							break rows;
						}
					}
					leftStart = !leftStart;
					continue;
				}
				for (int col = 0; col < 3; ++col) {
					tileIndex++;
					drawImageRegion(GameScreen.images[14], 0, 0, GameScreen.images[14].getWidth(),
							GameScreen.images[14].getHeight(), 5 + col * 53, row * 30, 0);
					if (tileIndex >= maxLevel) {
						break rows;
					}
				}
				leftStart = !leftStart;
			}
			break;
		}
		case 22: {
			graphics.setClip(0, 0, 176, 204);
			// showEnding is set by prepareState when state 22 is entered, so the failure picture
			// appears from the first frame.
			if (showEnding) {
				drawImageRegion(GameScreen.images[9], 0, 0, GameScreen.images[9].getWidth(),
						GameScreen.images[9].getHeight(), 0, 0, 0);
				drawImageRegion(GameScreen.images[17], 0, 0, GameScreen.images[17].getWidth(),
						GameScreen.images[17].getHeight(),
						(176 - GameScreen.images[17].getWidth()) / 2,
						(204 - GameScreen.images[17].getHeight()) / 2, 0);
			}
			break;
		}
		case 23: {
			graphics.setClip(0, 0, 176, 204);
			for (int row = 0; row < 7; ++row) {
				for (int col = 0; col < 7; ++col) {
					drawImageRegion(TileMap.tileImages[0], 0, 0, 30, 30, row * 30, col * 30, 0);
				}
			}
			game.drawScene(graphics);
			graphics.setClip(0, 0, 176, 204);
			graphics.setColor(12987408);
			drawPanel(graphics, 20, 40, 136, 90);
			graphics.setClip(0, 0, 176, 204);
			graphics.setColor(253, 229, 189);
			// Items 0 to pauseMenu[1] are drawn 20 px apart; item 2 gets " On" or " Off" from
			// musicOn.
			for (int j = 0; j <= pauseMenu[1]; j++) {
				if (j == 2) {
					graphics.drawString(pauseLabels[j] + onOffLabel(GameScreen.musicOn), 88, 50 + j * 20, 17);
				} else {
					graphics.drawString(pauseLabels[j], 88, 50 + j * 20, 17);
				}
			}
			drawImageRegion(GameScreen.images[4], 0, 0, GameScreen.images[4].getWidth() / 2,
					GameScreen.images[4].getHeight(), 30, 47 + 20 * pauseMenu[0], flipMode);
			// After a successful save the message panel covers the menu for 10 frames, and play
			// resumes when the count reaches 0.
			if (saveMessageTimer != 0) {
				--saveMessageTimer;
				drawPanel(graphics, 20, 40, 136, 90);
				graphics.setColor(253, 229, 189);
				graphics.drawString(saveMessage, 88, 80, 17);
				if (saveMessageTimer == 0) {
					state = 20;
				}
			}
			break;
		}
		case 24: {
			graphics.setClip(0, 0, 176, 204);
			game.drawMinimap(graphics);
			break;
		}
		case 25: {
			graphics.setClip(0, 0, 176, 204);
			// The final win screen draws the images[16] picture over the images[9] background.
			drawImageRegion(GameScreen.images[9], 0, 0, 176, 208, 0, 0, 0);
			drawImageRegion(GameScreen.images[16], 0, 0, GameScreen.images[16].getWidth(),
					GameScreen.images[16].getHeight(),
					(176 - GameScreen.images[16].getWidth()) / 2,
					(204 - GameScreen.images[16].getHeight()) / 2, 0);
			break;
		}
		case 100: {
			for (int row = 0; row < 7; ++row) {
				for (int col = 0; col < 7; ++col) {
					drawImageRegion(TileMap.tileImages[0], 0, 0, 30, 30, row * 30, col * 30, 0);
				}
			}
			game.drawScene(graphics);
			// The popup text is drawn only once the banner has reached its full 150 px width.
			drawBanner(graphics);
			if (bannerWidth >= 150) {
				graphics.setColor(253, 229, 189);
				graphics.setClip(0, 0, 176, 204);
				drawText(graphics, cursor, 17, 58);
			}
			break;
		}
		}

		switch (state) {
		case -1: {
			if (keyPressBits != 0 || introTimer < -45) {
				state = 0;
				needsRedraw = true;
			}
			break;
		}
		case 0: {
			// Down, down, up, up, right, left, right, left sets the cheat flag.
			if (keyPressBits == 8192) {
				// Key 8192 starts the sequence over.
				cheatCode = 0;
			}
			if (keyPressBits == 256) {
				cheatCode = (cheatCode << 4) | 2;
				if (cheatCode == 0x22114343) {
					cheatUnlocked = true;
				}
			}
			if (keyPressBits == 4) {
				cheatCode = (cheatCode << 4) | 1;
				if (cheatCode == 0x22114343) {
					cheatUnlocked = true;
				}
			}
			if (keyPressBits == 16) {
				cheatCode = (cheatCode << 4) | 3;
				if (cheatCode == 0x22114343) {
					cheatUnlocked = true;
				}
			}
			if (keyPressBits == 64) {
				cheatCode = (cheatCode << 4) | 4;
				if (cheatCode == 0x22114343) {
					cheatUnlocked = true;
				}
			}
			// The same left and right presses also move the title selection, wrapping at both
			// ends, and light the matching arrow for 5 frames.
			if (keyPressBits == 16) {
				cycleDown(mainMenu);
				scrollTicks[0] = 5;
			}
			if (keyPressBits == 64) {
				cycleUp(mainMenu);
				scrollTicks[1] = 5;
			}
			// A menu item is chosen only by FIRE (32) or key 4096.
			if (keyPressBits != 32 && keyPressBits != 4096) {
				break;
			}
			switch (mainMenu[0]) {
			// New game: stage 1, score 0, 4 coins, 14 empty progress values. State 10's
			// prepareState then sets currentLevel to maxLevel.
			case 0: {
				maxLevel = 1;
				currentLevel = 1;
				needsRedraw = true;
				progress = new int[14];
				score = 0;
				Level.coins = 4;
				state = 10;
				break;
			}
			case 1: {
				// Slot layout from loadGame: [0] coins, [1] highest stage, [2] score, [3..16] the
				// 14 progress values.
				int[] saveData = new int[17];
				if (loadGame(saveData)) {
					Level.coins = saveData[0];
					maxLevel = saveData[1];
					score = saveData[2];
					if (progress == null) {
						progress = new int[14];
					}
					System.arraycopy(saveData, 3, progress, 0, saveData.length - 3);
				} else {
					maxLevel = 1;
					currentLevel = 1;
					needsRedraw = true;
					progress = new int[14];
					score = 0;
					Level.coins = 4;
					state = 10;
				}
				// Both paths end in stage select; the failed-load path has already reset the game
				// as New Game does.
				needsRedraw = true;
				state = 10;
				needsRedraw = true;
				break;
			}
			case 2: {
				// Score item: opens the score list without submitting a score.
				new SaveMenu(Display.getDisplay(GTSMIDlet.INSTANCE), this).open(scoreTable);
				break;
			}
			case 3: {
				state = 2;
				break;
			}
			case 4: {
				state = 7;
				needsRedraw = true;
				break;
			}
			case 5: {
				state = 8;
				needsRedraw = true;
				break;
			}
			case 6: {
				// Stops the frame loop; painting stays true, so no later paint runs its body.
				running = false;
				painting = true;
				break;
			}
			}
			break;
		}
		case 2: {
			if (keyPressBits == 4) {
				cycleDown(subMenu);
			}
			if (keyPressBits == 256) {
				cycleUp(subMenu);
			}
			if (keyPressBits == 8192) {
				state = 0;
			}
			if (keyPressBits != 32 && keyPressBits != 4096) {
				break;
			}
			switch (subMenu[0]) {
			case 0: {
				state = 3;
				needsRedraw = true;
				break;
			}
			case 1: {
				state = 4;
				needsRedraw = true;
				break;
			}
			case 2: {
				state = 5;
				needsRedraw = true;
				break;
			}
			case 3: {
				state = 0;
				needsRedraw = true;
				break;
			}
			}
			break;
		}
		case 3:
		case 4:
		case 5:
		case 6: {
			// DOWN (256) turns the page and, on the last page, goes back to the help menu. UP (4)
			// goes back a page, and key 8192 leaves at once.
			if (keyPressBits == 256) {
				if (cursor < pageCount) {
					++cursor;
				} else {
					state = 2;
					needsRedraw = true;
				}
			}
			if (keyPressBits == 4 && cursor > 1) {
				--cursor;
			}
			if (keyPressBits == 8192) {
				state = 2;
				cursor = 1;
				needsRedraw = true;
			}
			break;
		}
		case 7:
		case 8: {
			// The about and staff pages behave like the help pages, but leaving returns to the
			// title and resets cursor to 1.
			if (keyPressBits == 4 && cursor > 1) {
				--cursor;
			}
			if (keyPressBits == 256) {
				if (cursor < pageCount) {
					++cursor;
				} else {
					state = 0;
					cursor = 1;
				}
			}
			if (keyPressBits == 8192) {
				state = 0;
				cursor = 1;
			}
			break;
		}
		case 9: {
			if (keyPressBits == 8192) {
				state = 0;
				cursor = 1;
			}
			break;
		}
		case 10: {
			// Changing stage reloads that stage's text, tag "D" plus level+100 (stage 3 reads
			// "D103"), and lays it out in the same 140 by 50 box as prepareState.
			if (keyPressBits == 16 && currentLevel > 1) {
				--currentLevel;
				resetText();
				loadText("/word.txt", 5, String.valueOf(currentLevel + 100));
				layoutText(font, 1, 140, 50);
				cursor = 1;
			}
			if (keyPressBits == 64) {
				int highestLevel = maxLevel;
				// With the cheat flag set, the right-hand limit is stage 18 instead of the highest
				// stage reached.
				if (cheatUnlocked) {
					highestLevel = 18;
				}
				if (currentLevel < highestLevel) {
					++currentLevel;
					resetText();
					loadText("/word.txt", 5, String.valueOf(currentLevel + 100));
					layoutText(font, 1, 140, 50);
					cursor = 1;
				}
			}
			if (keyPressBits == 256 && cursor < pageCount) {
				++cursor;
			}
			if (keyPressBits == 4 && cursor > 1) {
				--cursor;
			}
			// FIRE stops and drops the menu music, ignoring any exception (including a null
			// player), and starts play. prepareState then builds the Level for currentLevel.
			if (keyPressBits == 32) {
				try {
					player.stop();
					player.close();
					player = null;
				} catch (Exception ex) {
				}
				state = 20;
				needsRedraw = true;
			}
			break;
		}
		case 20: {
			// The player's armour at or below 0 ends the game (state 22). With the cheat on, it is reset to
			// 5 at the start of every play frame.
			if (cheatUnlocked) {
				game.player.armour = 5;
			}
			// Counts frames that carry a new key press; prepareState resets it to 0 when play
			// starts.
			if (keyPressBits != 0) {
				++idleFrames;
			}
			game.update();
			// Play input is handled only once Level.frameDrawn is true. prepareState clears it
			// before building each Level.
			if (Level.frameDrawn) {
				// The first revealed mission not yet unlocked is marked unlocked, its reward is
				// applied and the popup state is entered. The break means at most one mission is
				// handled per frame.
				if (game.missions != null && game.missions.size() > 0) {
					for (int k = 0; k < game.missions.size(); ++k) {
						if (((Mission) game.missions.elementAt(k)).visible
								&& !Mission.unlocked[((Mission) game.missions.elementAt(k)).missionIndex]) {
							Mission.unlocked[((Mission) game.missions.elementAt(k)).missionIndex] = true;
							lastAchievement = ((Mission) game.missions.elementAt(k)).missionIndex;
							state = 100;
							applyReward(this, lastAchievement);
							needsRedraw = true;
							break;
						}
					}
				}
				// FIRE checks missions on the player's tile and starts track 5; the '1' key (2)
				// starts track 2.
				if (keyPressBits == 32) {
					updateAchievements();
					playMusic(5);
				}
				if (keyPressBits == 2) {
					playMusic(2);
				}
				// The Level gets both this frame's new presses and the held bits.
				game.movePlayer(keyPressBits, lastKeyBits);
				if (game.player.armour <= 0) {
					state = 22;
					needsRedraw = true;
				}
				// On stage 18 the stage is won once no unit of type 8 has armour above 0. A
				// missing or empty tank list also counts as won.
				if (Level.level == 18) {
					boolean flag = true;
					if (game.enemies != null && game.enemies.size() > 0) {
						for (int i = 0; i < game.enemies.size(); i++) {
							if (((BattleUnit) game.enemies.elementAt(i)).type == 8
									&& ((BattleUnit) game.enemies.elementAt(i)).armour > 0) {
								flag = false;
							}
						}
					}
					if (flag) {
						state = 25;
						needsRedraw = true;
					}
				}
				if (Level.level != 18) {
					// targetTile holds two (row, column) pairs. Standing on either one clears the
					// stage. The tank is tested at its x, and at its y raised by half its
					// collision box, both offset by the scroll.
					for (int j = 0; j < 2; j++) {
						if (game.targetTile[j * 2] == TileMap.rowAt(TileMap.scrollX, TileMap.scrollY,
								game.player.posX + TileMap.scrollX,
								game.player.posY + TileMap.scrollY - game.player.height / 2)
								&& game.targetTile[j * 2 + 1] == TileMap.colAt(TileMap.scrollX, TileMap.scrollY,
										game.player.posX + TileMap.scrollX,
										game.player.posY + TileMap.scrollY - game.player.height / 2)) {
							state = 21;
							lockInput(9);
						}
					}
				}
				// Each '3' press makes the coin digits blink for 10 more HUD frames.
				if (keyPressBits == 8) {
					coinFlash += 10;
				}
				// Key 4096 or '#' (2048) pauses with Continue selected.
				if (keyPressBits == 4096 || keyPressBits == 2048) {
					state = 23;
					pauseMenu[0] = 0;
				}
				// The '0' key opens the map and blocks keys for 9 frames, so the same press cannot
				// close it at once.
				if (keyPressBits == 1) {
					state = 24;
					lockInput(9);
				}
				// This tests lastKeyBits, not keyPressBits, so it repeats while 9 is held. Each
				// frame moves 20 score into healCounter, and every 300 (15 frames) raises
				// armour by 1, for as long as armour stays below 18.
				if (lastKeyBits == 512 && score > 0 && game != null && game.player != null
						&& game.player.armour < 18) {
					score -= 20;
					healCounter += 20;
					if (healCounter >= 300) {
						healCounter = 0;
						++game.player.armour;
					}
				}
			}
			break;
		}
		case 21: {
			// Any key returns to stage select with one more stage open. Coins grow by 4 plus 2 for
			// every 5 stages: going from 4 to 5 adds 4 + 2*(5/5) = 6. The total is capped at 99.
			if (keyPressBits != 0) {
				state = 10;
				needsRedraw = true;
				maxLevel++;
				Level.coins += 4 + 2 * (maxLevel / 5);
				if (Level.coins > 99) {
					Level.coins = 99;
				}
				playMusic(4);
			}
			break;
		}
		case 22: {
			if (keyPressBits != 0) {
				state = 0;
				// The game returns to the title and offers the score to the score list.
				new SaveMenu(Display.getDisplay(GTSMIDlet.INSTANCE), this).open(scoreTable, score);
			}
			break;
		}
		case 23: {
			// Pause navigation: UP moves up and DOWN moves down, both wrapping; key 8192 resumes
			// play.
			if (keyPressBits == 4) {
				cycleDown(pauseMenu);
			}
			if (keyPressBits == 256) {
				cycleUp(pauseMenu);
			}
			if (keyPressBits == 8192) {
				state = 20;
			}
			if (keyPressBits != 32 && keyPressBits != 4096) {
				break;
			}
			switch (pauseMenu[0]) {
			case 0: {
				state = 20;
				break;
			}
			case 1: {
				// The message timer starts only when saveGame returns true, so a failed save
				// leaves the menu open with no notice.
				if (saveGame(Level.coins, maxLevel, score, progress)) {
					saveMessageTimer = 10;
				}
				break;
			}
			case 2: {
				// Only flips the flag; playMusic checks it before starting any track.
				musicOn = !musicOn;
				break;
			}
			case 3: {
				state = 0;
				needsRedraw = true;
				break;
			}
			}
			break;
		}
		case 24: {
			if (keyPressBits != 0) {
				state = 20;
			}
			break;
		}
		case 25: {
			if (keyPressBits != 0) {
				new SaveMenu(Display.getDisplay(GTSMIDlet.INSTANCE), this).open(scoreTable, score);
				state = 0;
			}
			break;
		}
		case 100: {
			// FIRE works only after the banner is fully open. It turns popup pages and returns to
			// play after the last one, and each press hides every mission again.
			if (keyPressBits == 32 && bannerWidth >= 150) {
				if (cursor < pageCount) {
					++cursor;
				} else {
					state = 20;
				}
				if (game.missions != null && game.missions.size() > 0) {
					for (int m = 0; m < game.missions.size(); ++m) {
						((Mission) game.missions.elementAt(m)).visible = false;
					}
				}
			}
			break;
		}
		}

		// The origin moves back up. The 8 px strips above and below the play area are filled light
		// grey during the intro or before the title has loaded, and black after that.
		screenGraphics.translate(0, -8);
		if (state < 0 || !menuActive) {
			screenGraphics.setColor(15790320);
		} else {
			screenGraphics.setColor(0);
		}
		screenGraphics.setClip(0, 0, 176, 8);
		screenGraphics.fillRect(0, 0, 176, 8);
		screenGraphics.setClip(0, 0, 0, 220);
		screenGraphics.fillRect(0, 0, 0, 220);
		screenGraphics.setClip(176, 0, 0, 220);
		screenGraphics.fillRect(176, 0, 0, 220);
		screenGraphics.setClip(0, 212, 176, 8);
		screenGraphics.fillRect(0, 212, 176, 8);

		// A release that no frame had seen is applied here, after this frame has counted the
		// press.
		if (keyUpBits != 0) {
			keyDownBits = 0;
		}
		keyUpBits = 0;
		// Clearing it here makes any drawImageRegion call outside paint fail instead of drawing to
		// a stale Graphics.
		screenGraphics = null;
		painting = false;
	}

	/**
	 * Each frame takes at least 80 ms, waiting by yielding. Play timers are charged with the
	 * measured frame time, and the damage boost stops dropping once it is 0 or below.
	 */
	public final void run() {
		// Resources are loaded on this worker thread, so the constructor returns before loading is
		// done.
		Thread.yield();
		loadResources();
		while (running) {
			long startMs = System.currentTimeMillis();
			// The input lock drops by one per frame.
			if (GameScreen.inputLockMs > 0L) {
				--GameScreen.inputLockMs;
			}
			// serviceRepaints blocks until the pending paint has finished, so the timer updates
			// below never run during a paint.
			flushFrame();
			while (System.currentTimeMillis() - startMs < 80L) {
				Thread.yield();
			}
			frameTimeMs = System.currentTimeMillis() - startMs;
			if (state == 20 && game != null && game.player != null) {
				game.pickupTimer = frameTimeMs + game.pickupTimer;
				if (game.player.action == 1) {
					game.player.elapsed += frameTimeMs;
				}
				game.enemyTimer += frameTimeMs;
				if (game.damageBoost > 0) {
					game.damageBoost = (int) (game.damageBoost - frameTimeMs);
				}
			}
		}
		// Reached only after the Exit item clears running.
		GTSMIDlet.INSTANCE.destroyApp(true);
	}

	/**
	 * Fills the inner part 3 px in from each side with black, then outlines both the outer and
	 * inner rectangles.
	 */
	public final void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(x + 3, y + 3, width - 6, height - 6);
		g.setColor(902899);
		g.drawRect(x, y, width, height);
		g.drawRect(x + 3, y + 3, width - 6, height - 6);
	}

	public final void loadResources() {
		this.setFullScreenMode(true);
		// From here on paint draws. state -2 with needsRedraw makes the first paint load the intro
		// images.
		painting = false;
		state = -2;
		needsRedraw = true;
		// The line pitch becomes the font height plus 3, and word wrap is turned on for
		// layoutText.
		setTextLayout(font.getHeight(), 1);
		System.gc();

		ResourceLoader.registerImage("/tk1.png");
		ResourceLoader.registerImage("/tk2.png");
		ResourceLoader.registerImage("/zidan.png");
		ResourceLoader.registerImage("/zidan-1.png");
		ResourceLoader.registerImage("/miaozunqi.png");
		ResourceLoader.registerImage("/miaozunqi-1.png");
		ResourceLoader.registerImage("/baozha-1.png");
		ResourceLoader.registerImage("/baozha-3.png");
		ResourceLoader.registerImage("/guiji.png");
		ResourceLoader.registerImage("/dianguang.png");
		ResourceLoader.registerImage("/dantou.png");
		ResourceLoader.registerImage("/pao.png");
		ResourceLoader.registerImage("/19.png");
		ResourceLoader.registerImage("/fanghuzhao.png");
		ResourceLoader.registerImage("/jipuche.png");
		ResourceLoader.registerImage("/jiguang.png");
		ResourceLoader.registerImage("/boss.png");
		// Each .png is registered first and loadImages is called after all .sfb files, so the
		// animations can refer to images by name when the loader fills them in.
		bossSprite = ResourceLoader.loadAnimation("/boss.sfb");
		laserSprite = ResourceLoader.loadAnimation("/jiguang.sfb");
		jipucheSprite = ResourceLoader.loadAnimation("/jipuche-2.sfb");
		tk1Sprite = ResourceLoader.loadAnimation("/tk1.sfb");
		tk2Sprite = ResourceLoader.loadAnimation("/tk2.sfb");
		zidanSprite = ResourceLoader.loadAnimation("/zidan.sfb");
		altBulletSprite = ResourceLoader.loadAnimation("/zidan-1.sfb");
		baozha1Sprite = ResourceLoader.loadAnimation("/baozha-1.sfb");
		baozha3Sprite = ResourceLoader.loadAnimation("/baozha-3.sfb");
		miaozhunGreenSprite = ResourceLoader.loadAnimation("/miaozhun4060green.sfb");
		miaozhunYellowSprite = ResourceLoader.loadAnimation("/miaozhun4060yellow.sfb");
		trailSprites = ResourceLoader.loadAnimation("/guiji.sfb");
		dianguangSprite = ResourceLoader.loadAnimation("/dianguang.sfb");
		dantouSprite = ResourceLoader.loadAnimation("/dantou.sfb");
		paoSprite = ResourceLoader.loadAnimation("/pao.sfb");
		tile19Sprite = ResourceLoader.loadAnimation("/19.sfb");
		shieldSprites = ResourceLoader.loadAnimation("/fanghuzhao.sfb");
		ResourceLoader.loadImages();
		bossSprite.play(4, Animation.LOOP_MODE, -1);

		tile19Sprite.play(4, Animation.LOOP_MODE, -1);
		jipucheSprite.play(4, Animation.LOOP_MODE, -1);
		tk1Sprite.play(4, Animation.LOOP_MODE, -1);
		tk2Sprite.play(4, Animation.LOOP_MODE, -1);
		baozha1Sprite.play(0, Animation.LOOP_MODE, -1);
		baozha3Sprite.play(0, Animation.LOOP_MODE, -1);
		miaozhunGreenSprite.play(0, Animation.LOOP_MODE, -1);
		miaozhunYellowSprite.play(0, Animation.LOOP_MODE, -1);
		trailSprites.play(0, Animation.LOOP_MODE, -1);
		dianguangSprite.play(0, Animation.LOOP_MODE, -1);
		dantouSprite.play(0, Animation.LOOP_MODE, -1);
		paoSprite.play(4, Animation.LOOP_MODE, -1);
		shieldSprites.play(0, Animation.LOOP_MODE, -1);
		laserSprite.play(0, Animation.LOOP_MODE, -1);
		// The three hit, idle and firing sprite fields all point to the same Animation as
		// trailSprites.
		hitSprite = idleSprite = (firingSprite = GameScreen.trailSprites);
	}

	/** Moves the selection in menu[0] forward, wrapping past menu[1] to 0. */
	public final void cycleUp(int[] menu) {
		// Example: with {6, 6} the selection wraps to 0; with {0, 6}, cycleDown gives 6.
		if (++menu[0] > menu[1]) {
			menu[0] = 0;
		}
	}

	/** Moves the selection in menu[0] back, wrapping below 0 to menu[1]. */
	public final void cycleDown(int[] menu) {
		if (--menu[0] < 0) {
			menu[0] = menu[1];
		}
	}

	/**
	 * The progress marker uses the field currentLevel, not level. With a 150 px bar and level
	 * 10 it sits at 150 * 10 / 19 - 10 = 68.
	 */
	public final void drawStageCard(Image[] images, int level, String[] labels, Graphics g) {
		drawImageRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), 0, 0, 0);
		drawImageRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(),
				(176 - images[10].getWidth()) / 2, 20, 0);
		g.setColor(253, 229, 189);
		g.setClip(0, 0, 176, 204);
		// levelNames has an empty entry at index 0, so level must be 1 to 18.
		g.drawString(levelNames[level], 88, 22, 17);
		drawFrameBorder(images[5], frameRects, 10, 40, 10, 5);
		drawImageRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(),
				(176 - images[7].getWidth()) / 2, (204 - images[7].getHeight()) / 2 + 13, 0);

		for (int tx = 0; tx <= 176 / images[12].getWidth(); tx++) {
			drawImageRegion(images[12], 0, 0, images[12].getWidth(), images[12].getHeight(), tx * 16, 140, 0);
		}

		// Three images[11] markers sit at x 15, 68 and 121.
		for (int k = 0; k < 3; ++k) {
			drawImageRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), k * 53 + 15, 130, 0);
		}

		drawImageRegion(images[13], 0, 0, images[13].getWidth(), images[13].getHeight(),
				(176 - images[13].getWidth()) / 2, 180, 0);
		drawImageRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(),
				images[13].getWidth() * currentLevel / 19 - 10, 180, 0);
	}

	public final void drawHud(Image[] images, int padX, int padY, int[][] digitRects, Graphics g) {
		drawImageRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(), 9, 7, 0);
		g.setClip(0, 0, 176, 204);
		g.setColor(65280);
		// No bar is drawn when armour is 0 or less, so fillRect never gets a negative width.
		if (game.player.armour > 0) {
			// The bar is 5 px per armour point, so 18 gives 90 px.
			g.fillRect(30, 12, game.player.armour * 5, 6);
		}
		drawImageRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), 126,
				204 - images[8].getHeight() - 2, 0);
		if (coinFlash > 0) {
			--coinFlash;
		}
		// While coinFlash counts down, the coin digits are hidden on every third frame.
		if (coinFlash % 3 != 1) {
			// Two coin digits: with x 75 the ones digit lands at 163 and the tens digit at 152.
			// One '3' press hides them on three of the next ten frames.
			drawDigits(Level.coins, images[6], this.digitRects, g, 75, 204 - images[6].getHeight() - 5, 1);
		}
	}

	/**
	 * frameRects rows 0 to 3 are the pieces drawn at the four corners, in the order left-top,
	 * right-top, left-bottom and right-bottom. Row 4 is the piece repeated cols-1 times along the
	 * top and bottom, and row 5 the piece repeated rows times down both sides. The corners are
	 * drawn last, so they cover the ends of the edges.
	 */
	private void drawFrameBorder(Image image, int[][] frameRects, int x, int y, int cols, int rows) {
		for (int i = 0; i < cols - 1; ++i) {
			drawImageRegion(image, frameRects[4][0], frameRects[4][1], frameRects[4][2], frameRects[4][3],
					x + i * frameRects[4][2], y, 0);
			drawImageRegion(image, frameRects[4][0], frameRects[4][1], frameRects[4][2], frameRects[4][3],
					x + i * frameRects[4][2], y + frameRects[5][3] * rows, 0);
		}
		for (int j = 0; j < rows; ++j) {
			drawImageRegion(image, frameRects[5][0], frameRects[5][1], frameRects[5][2], frameRects[5][3], x,
					y + j * frameRects[5][3], 0);
			drawImageRegion(image, frameRects[5][0], frameRects[5][1], frameRects[5][2], frameRects[5][3],
					x + frameRects[4][2] * cols - frameRects[4][2] / 2, y + j * frameRects[5][3], 0);
		}
		drawImageRegion(image, frameRects[0][0], frameRects[0][1], frameRects[0][2], frameRects[0][3], x, y, 0);
		drawImageRegion(image, frameRects[1][0], frameRects[1][1], frameRects[1][2], frameRects[1][3],
				x + frameRects[4][2] * cols - frameRects[1][2] - 1, y, 0);
		drawImageRegion(image, frameRects[2][0], frameRects[2][1], frameRects[2][2], frameRects[2][3], x,
				y + frameRects[5][3] * rows - frameRects[4][3] / 2 - 2, 0);
		drawImageRegion(image, frameRects[3][0], frameRects[3][1], frameRects[3][2], frameRects[3][3],
				x + frameRects[4][2] * cols - frameRects[1][2] - 2,
				y + frameRects[5][3] * rows - frameRects[4][3] / 2 - 2, 0);
	}

	public GameScreen() {
		// The canvas is shown first; the thread it starts then runs loadResources and the frame
		// loop.
		Display.getDisplay(GTSMIDlet.INSTANCE).setCurrent(this);
		new Thread(this).start();
		random = new Random();
	}

	public final void repaintScreen() {
		// requestPause sets this flag; the next call here makes this canvas current again before
		// asking for a repaint.
		if (resumePending) {
			resumePending = false;
			Display.getDisplay(GTSMIDlet.INSTANCE).setCurrent(this);
		}
		repaint();
	}

	public final void releaseDisplay() {
		if (GTSMIDlet.INSTANCE != null) {
			Display.getDisplay(GTSMIDlet.INSTANCE).setCurrent(null);
		}
	}

	public final void requestPause() {
		resumePending = true;
	}

	public final void hideNotify() {
		// Clearing every key bit keeps a key held when the canvas was hidden from counting once it
		// returns. Music stops, and play moves to the pause menu with its first item selected.
		lastKeyBits = 0;
		keyDownBits = 0;
		keyPressBits = 0;
		try {
			player.stop();
			player.close();
			player = null;
		} catch (Exception ex) {
		}
		if (state == 20) {
			state = 23;
			pauseMenu[0] = 0;
		}
	}

	public final void showNotify() {
		// Title music resumes only for menu states 0 to 19; play and the states after it stay
		// silent.
		if (state < 20 && state >= 0) {
			playMusic(4);
		}
	}

	public final void flushFrame() {
		repaint();
		serviceRepaints();
	}

	/** Maps a key code to the game's key bit. */
	private int mapKeyCode(int keyCode) {
		// Game actions are checked first, so a device's own arrow and fire keys work. The raw
		// codes below cover keys with no game action; 0 is returned for any other key.
		int mappedKey = 0;
		if (getGameAction(keyCode) == Canvas.UP) {
			return 4;
		}
		if (getGameAction(keyCode) == Canvas.DOWN) {
			return 256;
		}
		if (getGameAction(keyCode) == Canvas.LEFT) {
			return 16;
		}
		if (getGameAction(keyCode) == Canvas.RIGHT) {
			return 64;
		}
		if (getGameAction(keyCode) == Canvas.FIRE) {
			return 32;
		}
		switch (keyCode) {
		case -7:
		case 7: {
			mappedKey = 4096;
			break;
		}
		case -6:
		case 6: {
			mappedKey = 8192;
			break;
		}
		case -5:
		case 5:
		case '5': {
			mappedKey = 32;
			break;
		}
		case -4:
		case 4:
		case '6': {
			mappedKey = 64;
			break;
		}
		case -3:
		case 3:
		case '4': {
			mappedKey = 16;
			break;
		}
		case -2:
		case 2:
		case '8': {
			mappedKey = 256;
			break;
		}
		case -1:
		case 1:
		case '2': {
			mappedKey = 4;
			break;
		}
		case '#': {
			mappedKey = 2048;
			break;
		}
		case '*': {
			mappedKey = 1024;
			break;
		}
		case '0': {
			mappedKey = 1;
			break;
		}
		case '1': {
			mappedKey = 2;
			break;
		}
		case '3': {
			mappedKey = 8;
			break;
		}
		case '7': {
			mappedKey = 128;
			break;
		}
		case '9': {
			mappedKey = 512;
			break;
		}
		}
		return mappedKey;
	}

	public final void keyPressed(int keyCode) {
		if (GameScreen.inputLockMs > 0L) {
			return;
		}

		// Replaces, rather than adds to, the held bit.
		keyDownBits = mapKeyCode(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		if (GameScreen.inputLockMs > 0L) {
			return;
		}

		keyDownBits = mapKeyCode(keyCode);
	}

	public final void keyReleased(int keyCode) {
		int mappedKey = mapKeyCode(keyCode);
		// If a frame has already seen the key, it is dropped now. Otherwise the release waits in
		// keyUpBits until paint has counted the press.
		if ((lastKeyBits & mappedKey) != 0) {
			keyDownBits &= ~mappedKey;
		} else {
			keyUpBits |= mappedKey;
		}
	}

	public static final void lockInput(long milliseconds) {
		// Also clears every key bit, so a key held when the lock began does not act once it ends.
		inputLockMs = milliseconds;
		lastKeyBits = 0;
		keyPressBits = 0;
		keyDownBits = 0;
	}

	public static final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y,
			int transform) {
		// The clip is widened before each draw, so any clip a caller set on screenGraphics no
		// longer holds afterwards; anchor 20 is TOP|LEFT.
		screenGraphics.setClip(0, 0, 2000, 2000);
		screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
	}

	public static final Image loadImage(String name) throws Exception {
		// Example: "shuzi" loads "/shuzi.png"; a missing file throws, which prepareState's retry
		// loops catch.
		return Image.createImage("/" + name + ".png");
	}

	/** Reads the rectangle table from "/<index>.sid". */
	private int[][] readRects(int index) {
		int[][] array = null;
		try {
			// The file holds a count byte, then for each rectangle one skipped byte and four
			// little-endian shorts. On any failure the message is printed and the array is
			// returned as far as it was filled, or null if it was never created.
			DataInputStream dataInputStream = new DataInputStream("a".getClass()
					.getResourceAsStream("/" + index + ".sid"));
			byte count = dataInputStream.readByte();
			array = new int[count][4];
			for (int i = 0; i < count; ++i) {
				dataInputStream.readByte();
				for (int j = 0; j < 4; ++j) {
					array[i][j] = readShort(dataInputStream);
				}
			}
			dataInputStream.close();
			return array;
		} catch (Exception expt) {
			System.out.println("create rectangle error.");
		}
		return array;
	}

	/** Reads a little-endian 16-bit value. */
	public static final short readShort(final DataInputStream dataInputStream) throws IOException {
		// Example: bytes 0x34 then 0x12 give 0x1234. A read of -1 sets the sign bit of low | high
		// and raises EOFException.
		final int low = dataInputStream.read();
		final int high = dataInputStream.read();
		if ((low | high) < 0) {
			throw new EOFException();
		}
		return (short) ((high << 8) + (low << 0));
	}

	/** Reads a little-endian UTF-16 character. */
	public static final char readChar(final DataInputStream dataInputStream) throws IOException {
		// Same byte order as readShort, so text files are read as UTF-16 little-endian.
		final int low = dataInputStream.read();
		final int high = dataInputStream.read();
		if ((low | high) < 0) {
			throw new EOFException();
		}
		return (char) ((high << 8) + (low << 0));
	}

	public final void setTextLayout(final int fontHeight, final int wrapEnabled) {
		this.lineSpacing = fontHeight + 3;
		this.wrapEnabled = wrapEnabled;
	}

	public final void resetText() {
		textLength = 0;
		textChars = null;
		pageStarts = (lineStarts = null);
		scrollPos = -1;
	}

	public final void drawText(Graphics graphics, final int page, final int x, final int y) {
		final int textX = x;
		int lineY = y;
		final char[] textChars = this.textChars;
		// pageStarts holds 1-based line numbers, so line-1 indexes lineStarts. A page ends one
		// line before the next page starts, and the last page ends at lineCount.
		int line = this.pageStarts[page - 1];
		final int lastLine = (page < this.pageCount) ? (this.pageStarts[page] - 1) : this.lineCount;
		Font font = graphics.getFont();
		switch (textAlign) {
		case 3: {
			do {
				final int start = this.lineStarts[line - 1];
				final int end = this.lineEnds[line - 1];
				final int length = end - start;
				if (length != 0) {
					// Centres each line in lineWidth using the font's measured width of that line.
					graphics.drawChars(textChars, start, length, x + (lineWidth - font.charsWidth(textChars, start, length)) / 2,
							lineY, 20);
				}
				lineY += this.lineSpacing;
			} while (line++ < lastLine);
			break;
		}
		case 4: {
			// Scrolls all lines upward through the clip area.
			int scrollLine = pageStarts[0];
			final int lastScrollLine = lineCount;
			final int bottom = y + lineHeight;
			int offset;
			if (scrollPos >= 0 && scrollPos <= textHeight + lineHeight) {
				offset = ++scrollPos;
			} else {
				offset = this.lineSpacing;
			}
			scrollPos = offset;
			int lineTop = bottom - scrollPos;
			graphics.setClip(x, y, lineWidth, lineHeight);
			do {
				final int start = this.lineStarts[scrollLine - 1];
				final int end = this.lineEnds[scrollLine - 1];
				final int length = end - start;
				// Only lines that at least partly fall inside the lineHeight box are drawn.
				if (length != 0 && lineTop > y - this.lineSpacing && lineTop < bottom) {
					graphics.drawChars(textChars, start, length, x + (lineWidth - font.charsWidth(textChars, start, length)) / 2,
							lineTop, 20);
				}
				lineTop += this.lineSpacing;
			} while (scrollLine++ < lastScrollLine);
			break;
		}
		default: {
			do {
				final int start = this.lineStarts[line - 1];
				final int end = this.lineEnds[line - 1];
				final int length = end - start;
				if (length != 0) {
					graphics.drawChars(textChars, start, length, textX, lineY, 20);
				}
				lineY += this.lineSpacing;
			} while (line++ < lastLine);
			break;
		}
		}
	}

	/** Grows the popup panel until it reaches full size and draws its borders. */
	public final void drawBanner(Graphics g) {
		g.setClip(0, 0, 176, 204);
		if (!bannerDone) {
			// The size grows faster each frame: width 15, 45, 90 and then 150, and height 7, 21,
			// 42 and then 70. On the fifth frame it is set to exactly 150 by 70 and marked done.
			if (bannerWidth < 150) {
				bannerSpeed++;
				bannerWidth += 15 * bannerSpeed;
				bannerHeight += 7 * bannerSpeed;
			} else {
				bannerWidth = 150;
				bannerHeight = 70;
				bannerDone = true;
				bannerSpeed = 0;
			}
		}
		g.setColor(0);
		g.fillRect(15, 55, bannerWidth, bannerHeight);
		g.setColor(16711680);
		g.setColor(902899);
		g.drawRect(11, 51, bannerWidth + 7, bannerHeight + 7);
		g.setColor(902899);
		g.drawRect(15, 55, bannerWidth - 1, bannerHeight - 1);
		g.setClip(0, 0, 176, 204);
		g.setColor(15790320);
	}

	/** Splits the loaded text into lines and pages; "\n" forces a line break and "\p" a page break. */
	public final void layoutText(final Font font, final int textAlign, final int lineWidth,
			final int lineHeight) {
		// loadText must run first; without text this throws.
		if (this.textChars == null) {
			throw new NullPointerException();
		}
		this.lineWidth = lineWidth;
		this.lineHeight = lineHeight;
		final char[] textChars = this.textChars;
		this.textAlign = textAlign;
		// Fixed buffers allow at most 100 lines and 30 pages for one text.
		final int[] starts = new int[100];
		final int[] ends = new int[100];
		final int[] pages = new int[30];
		final int[] pageMarks = new int[100];
		int lineTotal = 0;
		int pageTotal = 0;
		int pos = 0;
		int markTotal = 0;
		int usedWidth = 0;
		// pageFill starts at lineHeight so the first line opens a page. Each new page sets it to
		// the font height and each finished line adds lineSpacing. With a 12 px font (spacing 15)
		// and height 50, it goes 27, 42 and then 57, so a page holds three lines.
		int pageFill = lineHeight;
		int textLength = this.textLength;
		int forcedBreak = 0;
		int newPage = 1;
		if (wrapEnabled != 0) {
			int lineStart = 0;
			int lineEnd = 0;
			int wordWidth = 0;
			while (pos < textLength) {
				starts[lineTotal++] = lineStart;
				if (pageFill >= lineHeight) {
					pages[pageTotal++] = lineTotal;
					pageFill = lineSpacing - 3;
					if (newPage != 0) {
						pageMarks[markTotal++] = pageTotal;
						newPage = 0;
					}
				}
				while (pos < textLength) {
					final char c;
					// A backslash before 'n' ends the line just before the backslash. Before 'p'
					// it does the same and also fills pageFill, so the next line opens a new page.
					// The two escape characters are never drawn.
					if ((c = textChars[pos++]) == '\\') {
						final char next;
						if ((next = textChars[pos]) == GameScreen.separatorChars[0]) {
							++pos;
							forcedBreak = 1;
							lineStart = pos;
							lineEnd = pos - 2;
							usedWidth = wordWidth;
							wordWidth = 0;
							break;
						}
						if (next == GameScreen.separatorChars[1]) {
							++pos;
							pageFill = lineHeight;
							forcedBreak = 1;
							newPage = 1;
							lineStart = pos;
							lineEnd = pos - 2;
							usedWidth = wordWidth;
							wordWidth = 0;
							break;
						}
					} else if (c == ' ' || pos >= textLength) {
						if (usedWidth + wordWidth > lineWidth) {
							usedWidth = wordWidth;
							wordWidth = 0;
							--pos;
							break;
						}
						usedWidth += wordWidth;
						wordWidth = 0;
						lineStart = pos;
						lineEnd = pos - 1;
					}
					// Each step adds the width of the next character, using the last character
					// when pos has reached the end.
					wordWidth += font.charWidth(textChars[(pos < textLength) ? pos : (textLength - 1)]);
				}
				// A text that ends without an escape sets its last line to reach the end of the
				// text.
				if (pos >= textLength && forcedBreak == 0) {
					lineEnd = textLength;
				}
				forcedBreak = 0;
				ends[lineTotal - 1] = lineEnd;
				pageFill += lineSpacing;
			}
		}
		this.lineStarts = new int[lineTotal];
		System.arraycopy(starts, 0, this.lineStarts, 0, lineTotal);
		this.lineEnds = new int[lineTotal];
		System.arraycopy(ends, 0, this.lineEnds, 0, lineTotal);
		this.pageStarts = new int[pageTotal];
		System.arraycopy(pages, 0, this.pageStarts, 0, pageTotal);
		this.pageEnds = new int[markTotal];
		System.arraycopy(pageMarks, 0, this.pageEnds, 0, markTotal);
		this.lineCount = lineTotal;
		this.pageCount = pageTotal;
		// The full text height plus 10 px sets how far scroll mode runs before it restarts.
		this.textHeight = lineSpacing * lineTotal + 10;
	}

	/** Loads the text between the first and second "</tag>" markers whose tag matches the section. */
	public final void loadText(final String path, final int section, final String suffix) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(
					"a".getClass().getResourceAsStream(path));
			// Section 5 adds the suffix to tag "D", so level 7 with suffix "107" looks for
			// "</D107>". The other sections use their single letter.
			int length = GameScreen.headerTags[section].length;
			char[] tag;
			if (section == 5) {
				final int headerLength = length;
				tag = new char[length += suffix.length()];
				System.arraycopy(GameScreen.headerTags[section], 0, tag, 0, headerLength);
				final char[] chars = suffix.toCharArray();
				System.arraycopy(chars, 0, tag, headerLength, chars.length);
			} else {
				tag = new char[length];
				System.arraycopy(GameScreen.headerTags[section], 0, tag, 0, length);
			}
			final char[] tagBuffer = new char[10];
			final char[] textBuffer = new char[1024];
			int tagLength = 0;
			int count = 0;
			int inSection = 0;
			int sectionEnded = 0;
			int hasContent = 0;
			// The first character is read and discarded before scanning starts.
			GameScreen.readChar(dataInputStream);
			try {
				while (true) {
					char ch;
					// Carriage returns and line feeds are dropped, so line breaks in the shown
					// text come only from backslash escapes.
					if ((ch = GameScreen.readChar(dataInputStream)) != '\n' && ch != '\r') {
						if (ch == '<') {
							if ((ch = GameScreen.readChar(dataInputStream)) == '/') {
								do {
									tagBuffer[tagLength++] = GameScreen.readChar(dataInputStream);
								} while (tagBuffer[tagLength - 1] != '>');
								// A closing tag counts only when its length and every character
								// match. The first match opens the section and the second ends it.
								if (--tagLength == length) {
									for (int i = 0; i < tagLength; ++i) {
										if (tagBuffer[i] != tag[i]) {
											tagLength = 0;
											break;
										}
									}
									if (tagLength != 0) {
										if (inSection != 0) {
											sectionEnded = 1;
										} else {
											inSection = 1;
										}
									}
								}
								tagLength = 0;
							}
						} else if (inSection != 0) {
							hasContent = 1;
						}
						// Characters are kept from the first non-'<' character after the opening
						// marker. A text longer than 1024 characters would overrun textBuffer.
						if (inSection != 0 && hasContent != 0) {
							if (sectionEnded != 0) {
								break;
							}
							textBuffer[count++] = ch;
						}
					}
				}
			} catch (EOFException ex) {
			}
			dataInputStream.close();
			this.textChars = null;
			this.textLength = count;
			this.textChars = new char[this.textLength];
			System.arraycopy(textBuffer, 0, this.textChars, 0, this.textLength);
			System.gc();
		} catch (IOException ex2) {
			// Any other read failure, including a missing resource, becomes
			// IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}

	public final String onOffLabel(final boolean on) {
		if (on) {
			return onOffLabels[0];
		}
		return onOffLabels[1];
	}

	public final void playMusic(final int track) {
		try {
			if (musicOn) {
				// Asking again for the track already loaded restarts that Player instead of
				// creating a new one.
				if (currentTrack == track && player != null) {
					player.start();
					return;
				}
				currentTrack = track;
				if (player != null) {
					player.stop();
					player.close();
					player = null;
				}
				// Tracks 2 and 3 play once, track 4 loops without end (loop count -1), and track 5
				// keeps the Player's default. Any other number leaves no Player after the old one
				// is closed.
				switch (track) {
				case 2: {
					player = Manager.createPlayer(this.getClass().getResourceAsStream("/4.mid"),
							"audio/midi");
					player.realize();
					player.prefetch();
					player.setLoopCount(1);
					volumeControl = (VolumeControl) player.getControl("VolumeControl");
					volumeControl.setLevel(150);
					break;
				}
				case 3: {
					player = Manager.createPlayer(this.getClass().getResourceAsStream("/9.mid"),
							"audio/midi");
					player.realize();
					player.prefetch();
					player.setLoopCount(1);
					volumeControl = (VolumeControl) player.getControl("VolumeControl");
					break;
				}
				case 4: {
					player = Manager.createPlayer(this.getClass().getResourceAsStream("/logo.mid"),
							"audio/midi");
					player.realize();
					player.prefetch();
					player.setLoopCount(-1);
					volumeControl = (VolumeControl) player.getControl("VolumeControl");
					break;
				}
				case 5: {
					player = Manager.createPlayer(this.getClass().getResourceAsStream("/1.mid"),
							"audio/midi");
					player.prefetch();
					break;
				}
				}
				if (player != null) {
					player.start();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Stores coins, level, score and 14 progress values as little-endian ints in record 1. */
	public final boolean saveGame(final int coins, final int level, final int points, final int[] data) {
		// 17 ints of 4 bytes each make 68 bytes: coins, level and points, then data[0..13], each
		// with the lowest byte first.
		final byte[] bytes = new byte[68];
		bytes[0] = (byte) coins;
		bytes[1] = (byte) (coins >> 8);
		bytes[2] = (byte) (coins >> 16);
		bytes[3] = (byte) (coins >> 24);
		bytes[4] = (byte) level;
		bytes[5] = (byte) (level >> 8);
		bytes[6] = (byte) (level >> 16);
		bytes[7] = (byte) (level >> 24);
		bytes[8] = (byte) points;
		bytes[9] = (byte) (points >> 8);
		bytes[10] = (byte) (points >> 16);
		bytes[11] = (byte) (points >> 24);
		for (int i = 0; i < 14; ++i) {
			bytes[12 + i * 4] = (byte) data[i];
			bytes[13 + i * 4] = (byte) (data[i] >> 8);
			bytes[14 + i * 4] = (byte) (data[i] >> 16);
			bytes[15 + i * 4] = (byte) (data[i] >> 24);
		}
		try {
			final RecordStore store;
			// The store is created if needed. An empty store first gets a record so that record 1
			// exists for setRecord.
			if ((store = RecordStore.openRecordStore("Save", true)).getNumRecords() <= 0) {
				store.addRecord(bytes, 0, bytes.length);
			}
			store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final boolean loadGame(final int[] values) {
		final byte[] bytes = new byte[68];
		try {
			final RecordStore store;
			// Opening with create set to false throws when no save exists, which the catch turns
			// into false.
			if ((store = RecordStore.openRecordStore("Save", false)).getNumRecords() <= 0) {
				store.closeRecordStore();
				return false;
			}
			store.getRecord(1, bytes, 0);
			for (int i = 0; i < 17; ++i) {
				// Example: bytes 0x2C, 0x01, 0x00, 0x00 give 300. The & 0xFF masks stop sign
				// extension of bytes above 127.
				values[i] = ((bytes[3 + i * 4] & 0xFF) << 24 | (bytes[2 + i * 4] & 0xFF) << 16
						| (bytes[1 + i * 4] & 0xFF) << 8 | (bytes[0 + i * 4] & 0xFF));
			}
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** Draws the lowest digits of value from right to left, up to index maxDigit. */
	private void drawDigits(int value, final Image image, final int[][] rects, final Graphics graphics,
			final int x, final int y, final int maxDigit) {
		// value - value/10*10 is the last digit. Digit i goes at x + (8-i)*11, so 123 with
		// maxDigit 1 draws 3 at x+88 and 2 at x+77. Only the digits up to maxDigit are drawn.
		for (int i = 0; i < 8; ++i) {
			final int digit = value - value / 10 * 10;
			if (i <= maxDigit) {
				drawImageRegion(image, rects[digit][0], rects[digit][1], rects[digit][2], 12, (8 - i) * 11 + x, y,
						0);
			}
			value /= 10;
		}
		graphics.setColor(16711680);
		graphics.setClip(0, 0, 176, 208);
	}

	private void drawScoreLabel(final int value, final Graphics graphics, final int x, final int y,
			final int digits) {
		graphics.setColor(16711680);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawString("Score :" + score, 5, 184, 0);
	}

	public final void applyReward(final GameScreen gameScreen, final int badgeId) {
		// Mission rewards: 7, 17, 32 and 42 add 4 coins, and 28 adds 10 coins. 12 adds 12000 to
		// damageBoost, which run lowers by frame time. 19 adds a tenth of the score. 26 sets
		// armour to 5, 35 sets shield to 12, 37 and 41 add 1000 score, and 43 does both of the
		// last two. Other ids give nothing.
		switch (badgeId) {
		case 7:
		case 17:
		case 32:
		case 42: {
			Level.coins += 4;
			break;
		}
		case 12: {
			gameScreen.game.damageBoost += 12000;
			break;
		}
		case 19: {
			GameScreen.score += GameScreen.score / 10;
			break;
		}
		case 26: {
			gameScreen.game.player.armour = 5;
			break;
		}
		case 28: {
			Level.coins += 10;
			break;
		}
		case 35: {
			gameScreen.game.player.shield = 12;
			break;
		}
		case 37:
		case 41: {
			GameScreen.score += 1000;
			break;
		}
		case 43: {
			gameScreen.game.player.shield = 12;
			GameScreen.score += 1000;
			break;
		}
		}
	}

	/** Reveals the achievement on the player's tile when its condition holds. */
	private void updateAchievements() {
		// Called when FIRE is pressed in play. It checks active missions whose cell matches the
		// player's grid cell, and play's next frame then unlocks any it revealed.
		if (game.missions != null && game.missions.size() > 0) {
			for (int i = 0; i < game.missions.size(); ++i) {
				if (((Mission) game.missions.elementAt(i)).isActive()
						&& ((Mission) game.missions.elementAt(i)).cellX == game.player.getGridX()
						&& ((Mission) game.missions.elementAt(i)).cellY == game.player.getGridY()) {
					switch (((Mission) game.missions.elementAt(i)).missionIndex) {
					case 20: {
						if (GameScreen.killCount > 60) {
							((Mission) game.missions.elementAt(i)).visible = true;
						}
						break;
					}
					case 24: {
						if (Level.coins < 15) {
							((Mission) game.missions.elementAt(i)).visible = true;
						}
						break;
					}
					case 25: {
						// Missions 25 and 31 also mark missions 23 and 30 unlocked, so those
						// cannot be revealed again later.
						if (Level.coins >= 15) {
							Mission.unlocked[23] = true;
							((Mission) game.missions.elementAt(i)).visible = true;
						}
						break;
					}
					case 30: {
						if (Level.coins < 30) {
							((Mission) game.missions.elementAt(i)).visible = true;
						}
						break;
					}
					case 31: {
						if (Level.coins >= 30) {
							Mission.unlocked[30] = true;
							((Mission) game.missions.elementAt(i)).visible = true;
						}
						break;
					}
					case 35: {
						if (game.attackState[0] == 1) {
							((Mission) game.missions.elementAt(i)).visible = true;
						}
						break;
					}
					case 100: {
						break;
					}
					default: {
						((Mission) game.missions.elementAt(i)).visible = true;
						break;
					}
					}
				}
			}
		}
	}

	/** Loads what the new state needs; called when needsRedraw is set. */
	public final void prepareState() {
		// Runs inside paint on the display thread before the state is drawn, so the screen does
		// not update during slow loading.
		switch (state) {
		case -2: {
			System.gc();
			loaded = false;
			// Retries until every image loads, so a missing image keeps this loop running forever.
			while (!loaded) {
				try {
					images[0] = loadImage("logo60-01");
					images[1] = loadImage("logo60-02");
					images[2] = loadImage("logo60-03");
					images[3] = loadImage("logo60-04");
					images[4] = loadImage("anjian");
					images[5] = loadImage("juezhan-01");
					images[6] = loadImage("shuzi");
					images[7] = loadImage("icon");
					images[8] = loadImage("icon-1");
					images[9] = loadImage("di");
					images[10] = loadImage("diban60");
					images[11] = loadImage("juezhan-02");
					images[12] = loadImage("juezhan-03");
					images[13] = loadImage("juezhan-04");
					images[14] = loadImage("zhang");
					images[15] = loadImage("dankong");
					images[16] = loadImage("shengli");
					images[17] = loadImage("shibai");
					images[18] = loadImage("daoju");
					images[19] = loadImage("canhai");
					images[20] = loadImage("jiantou");
					images[22] = loadImage("GTS");
					loaded = true;
				} catch (Exception ex) {
					loaded = false;
				}
			}
			break;
		}
		case -1: {
			loaded = false;
			while (!loaded) {
				try {
					images[21] = loadImage("logo3");
					loaded = true;
				} catch (Exception ex) {
					loaded = false;
				}
			}
			// Loads images "1" to "20" into stageImages, again retrying until all succeed.
			stageImages = new Image[stageNames.length];
			loaded = false;
			while (!loaded) {
				try {
					for (int i = 0; i < stageNames.length; i++) {
						stageImages[i] = loadImage(stageNames[i]);
					}
					loaded = true;
				} catch (Exception ex) {
					loaded = false;
				}
			}
			break;
		}
		case 0: {
			playMusic(4);
			fadeOffset = 0;
			System.gc();
			// The frame and digit tables are read here, so states drawn after the title rely on
			// the title having run once.
			frameRects = readRects(0);
			digitRects = readRects(1);
			menuActive = true;
			break;
		}
		case 3: {
			resetText();
			loadText("/word.txt", 6, null);
			layoutText(font, 1, 145, 174);
			cursor = 1;
			break;
		}
		case 4: {
			resetText();
			loadText("/word.txt", 8, null);
			layoutText(font, 1, 145, 174);
			cursor = 1;
			break;
		}
		case 5: {
			resetText();
			loadText("/word.txt", 7, null);
			layoutText(font, 1, 145, 174);
			cursor = 1;
			break;
		}
		case 6: {
			resetText();
			loadText("/word.txt", 1, null);
			layoutText(font, 1, 145, 174);
			cursor = 1;
			break;
		}
		case 7: {
			resetText();
			loadText("/word.txt", 1, null);
			layoutText(font, 1, 145, 174);
			cursor = 1;
			break;
		}
		case 8: {
			resetText();
			loadText("/word.txt", 2, null);
			layoutText(font, 3, 145, 174);
			cursor = 1;
			break;
		}
		case 10: {
			resetText();
			loadText("/word.txt", 5, String.valueOf(maxLevel + 100));
			layoutText(font, 1, 140, 50);
			cursor = 1;
			currentLevel = maxLevel;
			break;
		}
		// The shared animation list is refilled from the loaded set before the new Level is built.
		case 20: {
			idleFrames = 0;
			System.gc();
			ResourceLoader.animations.removeAllElements();
			for (int k = 0; k < ResourceLoader.loadedAnimations.size(); k++) {
				ResourceLoader.animations.addElement(ResourceLoader.loadedAnimations.elementAt(k));
			}
			// frameDrawn is cleared before the new Level is built.
			Level.frameDrawn = false;
			game = new Level(this, currentLevel);
			loaded = false;
			break;
		}
		case 22: {
			showEnding = true;
			break;
		}
		case 25: {
			playMusic(3);
			break;
		}
		case 100: {
			bannerWidth = 0;
			bannerHeight = 0;
			bannerDone = false;
			bannerSpeed = 0;
			resetText();
			// The popup text is the "D" section named by the mission's label, laid out in a 150 by
			// 66 box.
			loadText("/word.txt", 5, Mission.flagLabel(lastAchievement));
			layoutText(font, 1, 150, 66);
			cursor = 1;
			break;
		}
		}
		// Cleared only after loading, so the next paint does not prepare the same state again.
		needsRedraw = false;
	}

}
