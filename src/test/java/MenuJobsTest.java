/*
 * Tests the sound prompt, help, options, exit and the pause-and-start cycle in the emulator by
 * pressing keys, then reading the game's fields, the music player's state and the record store
 * files. Each test wipes the stores first. The exit helper moves to the exit row, answers yes and
 * waits in gameEnds until no thread is inside GameWorld.run and the game has stopped running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 3, 4, 8 and 19 (sound, help, options, exit, pause) and the menu rules they rest on. */
public class MenuJobsTest {
	@Test
	public void soundPromptPlaysOrMutesAndTheVolumeOptionAppliesAtOnce() throws Exception {
		Phone.wipe();
		ArtOfWar midlet = Phone.toMainMenu(Phone.startToPrompt());
		// With the stores wiped, the volume starts at 0 and the music player is prefetched but not
		// started.
		assertEquals(0, midlet.game.soundVolume);
		assertEquals(Player.PREFETCHED, playerState(midlet));
		toOptions(midlet);
		// Each RIGHT raises the volume by one; leaving 0 starts the player, and going back to 0
		// returns it to PREFETCHED.
		Phone.press(Phone.RIGHT);
		assertEquals(1, midlet.game.soundVolume);
		assertEquals(Player.STARTED, playerState(midlet));
		Phone.press(Phone.LEFT);
		assertEquals(0, midlet.game.soundVolume);
		assertEquals(Player.PREFETCHED, playerState(midlet));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, 0);
		// Exit saves the muted level; at the next start yes turns the stored 0 into 2 and plays.
		exit(midlet);
		// startToPrompt stops at the sound prompt, so the stored volume can be read before yes
		// changes it.
		midlet = Phone.startToPrompt();
		assertEquals(0, midlet.game.soundVolume);
		Phone.yes();
		Phone.waitForScreen(midlet, 0);
		assertEquals(2, midlet.game.soundVolume);
		assertEquals(Player.STARTED, playerState(midlet));
		exit(midlet);
	}

	@Test
	public void helpShowsPage33ScrollsAndSelectOrBackReturnToTheMainMenu() throws Exception {
		Phone.wipe();
		final ArtOfWar midlet = Phone.toMainMenu(Phone.startToPrompt());
		final BattleLogic hud = midlet.game.hud;
		// A narrower text box (as on a smaller phone) gives page 33 more lines than the box holds.
		hud.boxWidth = 150;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 2);
		assertEquals(33, hud.pageIndex);
		assertNotEquals(0xFFD000, Phone.pixel(midlet, 60, 85));
		// DOWN scrolls by line until the last line shows, UP scrolls back.
		int last = hud.breakCount - 1 - hud.linesPerPage;
		assertTrue(last > 0);
		// The loop presses DOWN one time more than needed, showing that scrolling stops at last.
		for (int line = 0; line <= last; line++) Phone.press(Phone.DOWN);
		assertEquals(last, hud.scrollLine);
		Phone.press(Phone.UP);
		assertEquals(last - 1, hud.scrollLine);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 0);
		// Leaving help keeps the main menu cursor on help, row 1.
		assertEquals(1, hud.cursorIndex);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, 0);
		assertEquals(1, hud.cursorIndex);
		exit(midlet);
	}

	@Test
	public void optionsAreSavedByDoneKeptAfterARestartAndDifficultyIsSkippedWhilePlaying() throws Exception {
		Phone.wipe();
		ArtOfWar midlet = Phone.toMainMenu(Phone.startToPrompt());
		toOptions(midlet);
		// Volume 0, LEFT, LEFT gives 5 and then 4; DOWN, LEFT turns difficulty 0 into 2; DOWN,
		// FIRE is done. The restart below finds exactly 4 and 2.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 0);
		// After done, the main menu cursor sits on options, row 2.
		assertEquals(2, midlet.game.hud.cursorIndex);
		// Two UPs bring the cursor back to row 0, Play, for the new campaign.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.newCampaign(midlet);
		// In-game menu, entry 4 (options): the cursor passes over the difficulty row both ways.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, 5);
		// From row 0 of the seven-entry menu, three UPs wrap round to row 4, options.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 3);
		Phone.press(Phone.DOWN);
		// While playing, DOWN from the volume row skips difficulty (row 1) to row 2, and UP from
		// row 2 skips back to 0.
		assertEquals(2, midlet.game.hud.cursorIndex);
		Phone.press(Phone.UP);
		assertEquals(0, midlet.game.hud.cursorIndex);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, -1);
		Phone.stop(midlet);
		midlet = Phone.startToPrompt();
		assertEquals(4, midlet.game.soundVolume);
		assertEquals(2, midlet.game.difficulty);
		// Yes plays at the stored level.
		Phone.yes();
		Phone.waitForScreen(midlet, 0);
		assertEquals(4, midlet.game.soundVolume);
		exit(midlet);
	}

	@Test
	public void optionCellsStepAndWrapBothWaysAndTheCursorWraps() throws Exception {
		Phone.wipe();
		final ArtOfWar midlet = Phone.toMainMenu(Phone.startToPrompt());
		final BattleLogic hud = midlet.game.hud;
		toOptions(midlet);
		int[] keys = {Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.DOWN,
				Phone.LEFT, Phone.DOWN, Phone.UP};
		// volume, difficulty and cursor after each key
		int[][] expected = {{5, 0, 0}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {1, 2, 1}, {1, 0, 1}, {1, 1, 1}, {1, 1, 2},
				{1, 1, 2}, {1, 1, 0}, {1, 1, 2}};
		// Volume wraps between 0 and 5 and difficulty between 0 and 2; FIRE on a value row steps
		// it up like RIGHT; LEFT on row 2 changes nothing; the cursor wraps over three rows.
		for (int k = 0; k < keys.length; k++) {
			Phone.press(keys[k]);
			assertEquals("key " + k, expected[k][0], midlet.game.soundVolume);
			assertEquals("key " + k, expected[k][1], midlet.game.difficulty);
			assertEquals("key " + k, expected[k][2], hud.cursorIndex);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, 0);
		// Back from options also leaves the main menu cursor on options, row 2.
		assertEquals(2, hud.cursorIndex);
		exit(midlet);
	}

	@Test
	public void exitAsksNoStaysAndYesSavesTheSettingsAndEndsTheMidlet() throws Exception {
		Phone.wipe();
		final ArtOfWar midlet = Phone.toMainMenu(Phone.startToPrompt());
		final BattleLogic hud = midlet.game.hud;
		// UP from row 0 wraps to row 3, exit.
		Phone.press(Phone.UP);
		assertEquals(3, hud.cursorIndex);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 7);
		assertEquals(77, hud.labelIndex);
		// The prompt starts on no; every direction key flips the choice.
		assertEquals(1, hud.cursorIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, hud.cursorIndex);
		Phone.press(Phone.UP);
		assertEquals(1, hud.cursorIndex);
		// FIRE on no returns to the main menu; the MIDlet keeps running and no settings store is
		// written.
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 0);
		assertTrue(midlet.game.appRunning);
		assertFalse(store("aow0").exists());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 7);
		// RIGHT flips the choice to yes.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		gameEnds(midlet);
		assertTrue(store("aow0").exists());
		// Once the MIDlet has ended, the emulator's current MIDlet is no longer this one.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void pauseKeepsTheGameAStartGoesOnWithItAndDestroyShutsItDown() throws Exception {
		Phone.wipe();
		final ArtOfWar midlet = Phone.newCampaign(Phone.toMainMenu(Phone.startToPrompt()));
		final GameWorld game = midlet.game;
		// Pause and start go through the emulator's MIDlet access, as the platform would call
		// them.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertTrue(game.paused);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertFalse(game.paused);
		assertSame(game, midlet.game);
		// Start reuses the same GameWorld, which is itself the displayed screen; canvas stays
		// null.
		assertNull(midlet.canvas);
		assertSame(game, Display.getDisplay(midlet).getCurrent());
		final int frame = game.frameCount;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.frameCount > frame + 5;
			}
		}, 5000);
		assertTrue(game.playing);
		Phone.stop(midlet);
		gameEnds(midlet);
		assertFalse(game.playing);
		// Stopping the MIDlet closes the music player.
		assertEquals(Player.CLOSED, playerState(midlet));
	}

	private static void toOptions(ArtOfWar midlet) throws Exception {
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 3);
	}

	/** Leaves through the main menu's exit prompt, so the game's thread ends as well. */
	private static void exit(ArtOfWar midlet) throws Exception {
		while (midlet.game.hud.cursorIndex != 3) Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 7);
		Phone.yes();
		gameEnds(midlet);
	}

	/** Waits until the game's thread has left GameWorld.run. */
	private static void gameEnds(final ArtOfWar midlet) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// A frame of GameWorld.run on any thread's stack means the game loop is still
				// running.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (int f = 0; f < stack.length; f++) {
						if (stack[f].getClassName().equals("GameWorld") && stack[f].getMethodName().equals("run")) return false;
					}
				}
				return !midlet.game.appRunning;
			}
		}, 5000);
	}

	private static int playerState(ArtOfWar midlet) throws Exception {
		// The player is a private field of SoundPlayer, read by reflection from the game's music
		// object.
		Field player = SoundPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		return ((Player) player.get(midlet.game.music)).getState();
	}

	private static File store(String name) {
		// The emulator keeps each record store as name.rs in a suite folder under
		// ~/.microemulator; the first folder holding one wins, otherwise a File for the bare name
		// is returned, so exists() then looks in the working directory.
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int s = 0; suites != null && s < suites.length; s++) {
			if (new File(suites[s], name + ".rs").exists()) return new File(suites[s], name + ".rs");
		}
		return new File(name);
	}
}
