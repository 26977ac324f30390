import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Plays the running game as a player does: keys go through the host's display to the current
 * screen, and the game's own thread draws the frames.
 */
public class Play {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GTSMIDlet.INSTANCE).getDisplayAccess();
	}

	public static GameScreen screen() {
		return GTSMIDlet.gameScreen;
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key, waits for the frame that reads it, then for the next one. */
	public static void press(int key) {
		while (((Long) privateValue("inputLockMs")).longValue() > 0) {
			frames(1);
		}
		display().keyPressed(key);
		display().keyReleased(key);
		long end = System.currentTimeMillis() + 5000;
		while (((Integer) privateValue("keyUpBits")).intValue() != 0 || ((Integer) privateValue("keyDownBits")).intValue() != 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no frame read key " + key);
			}
			sleep(10);
		}
		frames(2);
	}

	public static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Holds a key down for about the given number of frames. */
	public static void hold(int key, int count) {
		display().keyPressed(key);
		frames(count);
		display().keyReleased(key);
		frames(2);
	}

	public static void frames(int count) {
		sleep(count * 100L);
	}

	/** Picks the current screen's command of that label, as its soft key does. */
	public static void command(String label) {
		try {
			Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
			commands.setAccessible(true);
			Vector list = (Vector) commands.invoke(current(), new Object[0]);
			for (int i = 0; i < list.size(); i++) {
				Command command = (Command) list.elementAt(i);
				if (command.getLabel().equals(label)) {
					display().commandAction(command, current());
					frames(2);
					return;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError("no command " + label);
	}

	/** Waits until the game reaches the state. */
	public static void until(int state) {
		long end = System.currentTimeMillis() + 20000;
		while (GameScreen.state != state || GameScreen.needsRedraw) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + GameScreen.state + " never became " + state);
			}
			sleep(20);
		}
		frames(2);
	}

	/** Goes to the main menu from wherever the last test left the game, with the given item picked. */
	public static void mainMenu(int item) {
		while (!screen().menuActive) {
			frames(1);
		}
		if (current() != screen()) {
			display().setCurrent(screen());
		}
		GameScreen.state = 0;
		GameScreen.needsRedraw = true;
		until(0);
		screen().mainMenu[0] = item;
	}

	/**
	 * Starts a level from New Game, past any popup that greets it, and marks every achievement
	 * taken so that no popup stops the battle later.
	 */
	public static Level battle(int level) {
		mainMenu(0);
		press(FIRE);
		until(10);
		screen().currentLevel = level;
		press(FIRE);
		while (screen().game == null || GameScreen.state != 20 && GameScreen.state != 100) {
			frames(1);
		}
		closePopups();
		until(20);
		for (int i = 0; i < Mission.unlocked.length; i++) {
			Mission.unlocked[i] = true;
		}
		return screen().game;
	}

	public static void closePopups() {
		frames(2);
		while (GameScreen.state == 100) {
			press(FIRE);
		}
	}

	/** Puts a unit on the centre of a cell, where BattleUnit.getGridX and getGridY report it. */
	public static void place(BattleUnit unit, int x, int y) {
		unit.posX = unit.field.toScreenX(x, y);
		unit.posY = unit.field.toScreenY(x, y) + 27;
	}

	/** The screen as the host shows it between two frames, as 0xRRGGBB. */
	public static int pixel(int x, int y) {
		MutableImage image = (MutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		while (true) {
			if (!((Boolean) privateValue("painting")).booleanValue()) {
				int colour = image.getData()[y * image.getWidth() + x] & 0xffffff;
				if (!((Boolean) privateValue("painting")).booleanValue()) {
					return colour;
				}
			}
			sleep(5);
		}
	}

	private static Object privateValue(String name) {
		try {
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(screen());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
