/*
 * Waits for state 0, the main menu, then checks image 21 is loaded and track 4 selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StartTest {

	@Test
	public void startShowsTheLogoThenTheMainMenuWithItsMusic() {
		Play.until(0);
		assertNotNull(GameScreen.images[21]);
		assertEquals(4, Play.screen().currentTrack);
	}
}
