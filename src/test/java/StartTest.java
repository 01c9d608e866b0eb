import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1: launching the MIDlet shows splash0, then splash1, the loading, the sound prompt, the main menu. */
public class StartTest {
	@Test
	public void launchGoesFromTheSplashesThroughTheSoundPromptToTheMainMenu() throws Exception {
		Phone.wipe();
		final ArtOfWar midlet = Phone.start();
		final SplashCanvas splash = midlet.canvas;
		assertEquals(0x204080, Phone.pixel(midlet, 120, 160));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return splash.splashIndex == 1;
			}
		}, 5000);
		// Splash 1 may be painted again and again; the game starts once.
		assertEquals(0xE0E0E0, Phone.pixel(midlet, 120, 160));
		Phone.pixel(midlet, 120, 160);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Display.getDisplay(midlet).getCurrent() == midlet.game;
			}
		}, 10000);
		GameWorld game = midlet.game;
		// The game canvas keeps splash 1 under its loading bars.
		assertEquals(0xE0E0E0, Phone.pixel(midlet, 120, 160));
		Phone.sleep(1000);
		assertSame(game, midlet.game);
		Phone.toPrompt(midlet);
		assertTrue(midlet.game.freeMemorySamples[1] > 0);
		Phone.toMainMenu(midlet);
		// The selected main-menu entry is drawn on the highlighted button band.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.pixel(midlet, 60, 85) == 0xFFD000;
			}
		}, 5000);
		Phone.stop(midlet);
	}
}
