import java.io.File;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs ArtOfWar in MicroEmulator (headless, 240x320, record stores on disk under user.home) and
 * presses the phone's keys the way the emulator delivers them to the canvas.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Forgets every record store, as on a phone where the game never ran. */
	static void wipe() {
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int s = 0; suites != null && s < suites.length; s++) {
			File[] files = suites[s].listFiles();
			for (int f = 0; files != null && f < files.length; f++) files[f].delete();
		}
	}

	static ArtOfWar start() throws Exception {
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "ArtOfWar"});
		return (ArtOfWar) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the MIDlet and waits through the splash screens and loading for the sound prompt. */
	static ArtOfWar startToPrompt() throws Exception {
		return toPrompt(start());
	}

	static ArtOfWar toPrompt(final ArtOfWar midlet) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return midlet.game != null && midlet.game.hud != null && midlet.game.hud.currentScreen == 7
						&& midlet.game.hud.labelIndex == 83;
			}
		}, 30000);
		return midlet;
	}

	/** Answers the sound prompt with no and waits for the main menu. */
	static ArtOfWar toMainMenu(ArtOfWar midlet) throws Exception {
		press(FIRE);
		waitForScreen(midlet, 0);
		return midlet;
	}

	/** From the main menu with no saved game: Play, the intro page, the campaign map, the first story event. */
	static ArtOfWar newCampaign(final ArtOfWar midlet) throws Exception {
		press(FIRE);
		waitForScreen(midlet, 2);
		press(FIRE);
		waitForScreen(midlet, 9);
		press(FIRE);
		waitForScreen(midlet, 6);
		press(LEFT_SOFT);
		waitForScreen(midlet, -1);
		return midlet;
	}

	/** Starts the MIDlet on a phone where it never ran and plays the first level of a new campaign. */
	static ArtOfWar play() throws Exception {
		wipe();
		return newCampaign(toMainMenu(startToPrompt()));
	}

	/** A yes/no prompt starts on no: a direction key moves to yes, select confirms. */
	static void yes() {
		press(LEFT);
		press(FIRE);
	}

	static void waitForScreen(ArtOfWar midlet, int screen) throws Exception {
		waitForScreen(midlet, screen, 15000);
	}

	static void waitForScreen(final ArtOfWar midlet, final int screen, long millis) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return midlet.game.hud.currentScreen == screen;
			}
		}, millis);
	}

	static void stop(ArtOfWar midlet) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		MIDletBridge.notifyDestroyed();
	}

	static void press(int key) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		sleep(120);
		display.keyReleased(key);
		sleep(200);
	}

	static void hold(int key, long millis) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		sleep(millis);
		display.keyReleased(key);
		sleep(200);
	}

	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			sleep(50);
		}
	}

	/** What the phone shows now, 240 pixels a row. */
	static int[] screen(ArtOfWar midlet) {
		Image image = Image.createImage(240, 320);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** The colour of one pixel of what the phone shows now. */
	static int pixel(ArtOfWar midlet, int x, int y) {
		return screen(midlet)[y * 240 + x] & 0xFFFFFF;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
