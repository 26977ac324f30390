/*
 * Picks main menu item 6 and presses fire, then checks a few frames later that the emulator no
 * longer runs GTSMIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(MidletRunner.class)
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() {
		Play.mainMenu(6);
		Play.display().keyPressed(Play.FIRE);
		Play.display().keyReleased(Play.FIRE);
		Play.frames(5);
		assertNotSame(GTSMIDlet.INSTANCE, MIDletBridge.getCurrentMIDlet());
	}
}
