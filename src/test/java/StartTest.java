import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: launching the MIDlet shows splash0, then splash1, the loading, the sound prompt, the main menu. */
public class StartTest {
	@Test
	public void launchGoesFromTheSplashesThroughTheSoundPromptToTheMainMenu() throws Exception {
		Phone.wipe();
		final ArtOfWar midlet = Phone.start();
		Phone.sleep(300);
		assertEquals(0x204080, Phone.pixel(midlet, 120, 160));
		Phone.sleep(1500);
		assertEquals(0xE0E0E0, Phone.pixel(midlet, 120, 160));
		Phone.toPrompt(midlet);
		assertTrue(midlet.game.timestamps[1] > 0);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return midlet.game.hud.currentScreen == 0;
			}
		}, 3000);
		// The selected main-menu entry is drawn on the highlighted button band.
		assertEquals(0xFFD000, Phone.pixel(midlet, 60, 85));
		Phone.stop(midlet);
	}
}
