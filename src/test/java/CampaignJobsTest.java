import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 5, 6, 7 and 15: new campaign, level choice, continue, victory and defeat; and the rules under
 * them: what is unlocked, the retry, the closing page, the automatic save of a fresh level.
 */
public class CampaignJobsTest {
	private ArtOfWar midlet;

	@After
	public void end() throws Exception {
		if (midlet != null) shutDown();
	}

	/** Ends the MIDlet; a menu loop left waiting for keys is made to return so its thread ends too. */
	private void shutDown() throws Exception {
		Phone.stop(midlet);
		midlet.game.music = null;
		midlet.game.needsRepaint = true;
		Phone.sleep(300);
		midlet = null;
	}

	private GameWorld boot(boolean wipe) throws Exception {
		if (wipe) Phone.wipe();
		midlet = Phone.toMainMenu(Phone.startToPrompt());
		return midlet.game;
	}

	/** Brings every building of this kind down to the -1 a fatal hit leaves; the game razes it. */
	private static void raze(GameWorld g, int kind) {
		for (int i = 1; i < 101; i++) if (g.buildingKind[i] == kind && g.buildingHealth[i] > 0) g.buildingHealth[i] = -1;
	}

	/** From the campaign map: select starts play, the level's objective page is confirmed. */
	private void play() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 6, 15000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, -1, 15000);
	}

	/** Main menu: Play (screen 1 with three record stores), then New game. */
	private void newGame() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	private static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	@Test
	public void newCampaignShowsTheIntroThenTheCampaignMapThenPlays() throws Exception {
		GameWorld g = boot(true);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 2);
		assertEquals(0, g.hud.pageIndex);
		assertEquals(0, g.level);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 9);
		assertFalse(g.playing);
		// The red marker of level 0 on the 220x118 map band.
		int top = g.displayY + g.displayHeight / 3 - 59;
		assertEquals(0xFF0000, Phone.pixel(midlet, g.displayX + 10 + 30 - 1, top + 70 - 1));
		assertTrue(Phone.pixel(midlet, g.displayX + 10 + 62 - 1, top + 70 - 1) != 0xFF0000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return midlet.game.playing && midlet.game.frameCount > 0;
			}
		}, 15000);
		assertEquals(0, g.level);
	}

	@Test
	public void levelChoiceLoadsEachUnlockedLevelThroughTheCampaignMap() throws Exception {
		GameWorld g = boot(true);
		g.unlockedLevel = 5;
		assertTrue(g.hud.saveGame(true));
		for (int level = 1; level <= 5; level++) {
			newGame();
			Phone.waitForScreen(midlet, 4);
			assertEquals(6, g.hud.entryCount);
			for (int row = 0; row < level; row++) Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			Phone.waitForScreen(midlet, 9);
			assertEquals(level, g.level);
			play();
			assertTrue(g.playing);
			assertEquals(level, g.level);
			// In-game menu, Quit (the last entry), yes: back to the main menu.
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitForScreen(midlet, 5);
			Phone.press(Phone.UP);
			Phone.press(Phone.FIRE);
			Phone.yes();
			Phone.waitForScreen(midlet, 0);
		}
	}

	@Test
	public void continueRestoresTheSavedGameAndPlayGoesOn() throws Exception {
		GameWorld g = boot(true);
		Phone.newCampaign(midlet);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// In-game menu, Save, yes.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, 5);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 7);
		final int frame = g.frameCount;
		int col = g.cursorCol, row = g.cursorRow, camCol = g.cameraCol, camRow = g.cameraRow;
		Phone.yes();
		Phone.waitForScreen(midlet, -1, 15000);
		shutDown();
		g = boot(false);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 1);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, -1, 15000);
		assertTrue(g.playing);
		assertEquals(0, g.level);
		assertTrue(g.frameCount >= frame && g.frameCount < frame + 40);
		assertEquals(col, g.cursorCol);
		assertEquals(row, g.cursorRow);
		assertEquals(camCol, g.cameraCol);
		assertEquals(camRow, g.cameraRow);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return midlet.game.frameCount > frame + 20;
			}
		}, 15000);
	}

	/** How many different labels the six data rows of the results table show (three groups: title row, two data rows). */
	private int resultLabels(GameWorld g) {
		Phone.sleep(300);
		int[] screen = Phone.screen(midlet);
		int height = g.hud.smallBoldFont.getHeight(), left = g.displayX + 15, right = left + (g.displayWidth - 30) / 2;
		HashSet<String> labels = new HashSet<String>();
		for (int row = 1; row < 9; row += row % 3 == 2 ? 2 : 1) {
			StringBuilder label = new StringBuilder();
			for (int y = g.displayY + height * (2 + row) + 1; y < g.displayY + height * (3 + row); y++)
				for (int x = left; x < right; x++) label.append(screen[y * 240 + x]).append(',');
			labels.add(label.toString());
		}
		return labels.size();
	}

	@Test
	public void destroyingTheEnemyHeadquartersWinsAndLosingTheOwnOneOffersARetry() throws Exception {
		GameWorld g = boot(true);
		Phone.newCampaign(midlet);
		raze(g, 11);
		// Level 0's victory event, then the results, then the next level on the campaign map.
		Phone.waitForScreen(midlet, 6, 40000);
		assertEquals(5, g.hud.pageIndex);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, 8, 15000);
		assertTrue(g.hud.levelWon);
		assertEquals(6, resultLabels(g));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, 9, 15000);
		assertEquals(1, g.level);
		play();
		assertEquals(3, RecordStore.listRecordStores().length);
		raze(g, 1);
		Phone.waitForScreen(midlet, 8, 40000);
		assertTrue(g.hud.levelLost);
		assertFalse(g.playing);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, 7, 15000);
		assertEquals(81, g.hud.labelIndex);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 0, 15000);
		assertFalse(g.playing);
	}

	@Test
	public void nothingIsUnlockedBeforeALevelIsReached() throws Exception {
		GameWorld g = boot(true);
		assertEquals(0, g.unlockedLevel);
		Phone.newCampaign(midlet);
		assertTrue(g.hud.saveGame(true));
		shutDown();
		g = boot(false);
		assertEquals(0, g.unlockedLevel);
		// With nothing unlocked, New game starts the campaign instead of opening the level list.
		newGame();
		Phone.waitForScreen(midlet, 2);
		assertEquals(0, g.hud.pageIndex);
		assertEquals(0, g.level);
	}

	@Test
	public void retryReloadsTheLevelTheFreshLevelSaveRestartsItAndTheLastVictoryCloses() throws Exception {
		GameWorld g = boot(true);
		g.unlockedLevel = 4;
		assertTrue(g.hud.saveGame(true));
		newGame();
		Phone.waitForScreen(midlet, 4);
		for (int row = 0; row < 4; row++) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 9);
		play();
		// Defeat, then yes on the retry prompt: level 4 starts again with its headquarters back.
		raze(g, 1);
		Phone.waitForScreen(midlet, 8, 40000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, 7, 15000);
		Phone.yes();
		Phone.waitForScreen(midlet, 6, 15000);
		assertEquals(4, g.level);
		assertTrue(g.playing);
		Phone.press(Phone.LEFT_SOFT);
		raze(g, 11);
		Phone.waitForScreen(midlet, 6, 40000);
		assertEquals(16, g.hud.pageIndex);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, 8, 15000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, 9, 15000);
		play();
		// The automatic save holds the new level and the fresh-level flag; the level is unlocked.
		byte[] level = record("aow1");
		assertEquals(5, level[0]);
		assertEquals(1, level[1]);
		assertEquals(5, record("aow0")[2]);
		// The last level: no victory event, the results, the closing page, the finished map.
		raze(g, 11);
		Phone.waitForScreen(midlet, 8, 40000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, 2, 15000);
		assertEquals(18, g.hud.pageIndex);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, 9, 15000);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 0, 15000);
		// Continue restarts level 5 from its automatic save, enemy headquarters standing again.
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 1);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, -1, 15000);
		assertEquals(5, g.level);
		assertTrue(g.playing);
		assertTrue(g.frameCount < 40);
		int standing = 0;
		for (int i = 51; i < 101; i++) if (g.buildingKind[i] == 11 && g.buildingHealth[i] > 0) standing++;
		assertEquals(1, standing);
	}
}
