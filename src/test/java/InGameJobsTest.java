/*
 * Drives the emulated MIDlet through the in-game menu, saving and loading, and the mini-map, then
 * checks the game's fields and the painted screen after the keys. SAVED names every persisted
 * field. snapshot reads each one by reflection through field, and copy deep-copies the arrays, so
 * a later snapshot can be compared with it entry by entry. assertRestored opens the menu to hold
 * play still before it compares. KEPT marks the fields that the round-trip test leaves as play set
 * them. Each test starts play with Phone.play and stops the MIDlet at its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 16, 17 and 18: the in-game menu, save and load, the mini-map. */
public class InGameJobsTest {
	/** Every value BattleLogic.saveGame writes, by the field it is written from and read back into. */
	static final String[] SAVED = ("difficulty campaignComplete unlockedLevel soundVolume level currentTurn currentSide frameCount"
			+ " tickCounter playerStats enemyStats sideTallies cameraCol cameraRow cursorCol cursorRow unitSerial unitTypes unitMaxHp"
			+ " unitTileX unitTileY nextX nextY pixelOffsetX pixelOffsetY facing stepRow stepFrame walkFrame unitGroup attackerIds hitPoints deathTimer"
			+ " sectorX sectorY moveMode engaged shotOriginX shotOriginY shotDirX shotDirY attackTimer attackDir shotTargetX shotTargetY hitState pathLength"
			+ " pathStep unitTeam unitAiSlot unitOrder orderPhase walking attackReady targetDirection attackTarget orderTarget goalX"
			+ " goalY pathEndX pathEndY searchCycle shotVelocityX shotVelocityY soldierBits nextTurn buildingSide buildingSerial buildingKind"
			+ " buildingX buildingY buildingHealth buildingProduct buildingState buildingProgress buildingGarrison buildingMenuRow buildingTeam"
			+ " buildingSectorX buildingSectorY buildingTag missionState groupMembers map collisionMap sectorBuildings"
			+ " hud.levelDifficulty hud.scriptRow hud.scriptStep hud.nextScriptTime hud.teamSiteTotal hud.teamBuildPlan hud.teamNothingBuilt hud.teamBaseCellX hud.teamBaseCellY"
			+ " hud.teamBuildStep hud.teamBaseSites hud.teamTrainPlan hud.teamTrainStep hud.squadState hud.squadTeam hud.squadSize hud.squadTargetCellX hud.squadTargetCellY hud.squadStagingCellX hud.squadStagingCellY"
			+ " hud.squadSlotX hud.squadSlotY hud.squadSlotTarget hud.squadSlotTargetSerial hud.squadSlotUnits hud.squadSlotRetarget hud.baseListIndex hud.trainPlanBase hud.trainPlanRange hud.teamSiteSteps"
			+ " hud.scriptLoopStep hud.deadlines hud.squadRefreshTime hud.teamBuildTime hud.teamTrainTime hud.teamAttackInterval hud.teamAttackTime hud.nextTeam hud.ruleCheckTick"
			+ " hud.victoryCheckArmed hud.defeatCheckArmed hud.victoryCondition hud.defeatCondition").split(" ");

	/** Saved values the round-trip test leaves as play made them: settings, indexes and what places units. */
	static final String KEPT = " difficulty campaignComplete unlockedLevel soundVolume level playerStats enemyStats sideTallies cameraCol"
			+ " cameraRow cursorCol cursorRow hitPoints buildingHealth groupMembers map collisionMap sectorBuildings hud.levelDifficulty ";

	@Test
	public void rightSoftOpensTheInGameMenuWithItsSevenEntries() throws Exception {
		final ArtOfWar midlet = Phone.play();
		final GameWorld game = midlet.game;
		short startCol = game.cameraCol;
		menu(midlet, 0);
		Phone.waitFor(new Phone.Condition() { // the menu box over the map
			public boolean holds() {
				return Phone.pixel(midlet, game.displayX + game.displayWidth - 120, game.displayY + game.displayHeight - game.hud.panelLayoutY[4] - 110) == 0x0B8781;
			}
		}, 5000);
		Phone.press(Phone.FIRE); // resume
		Phone.waitForScreen(midlet, -1);
		assertTrue(game.playing);
		menu(midlet, 3); // objectives: the last event's text page
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 2);
		// The menu's objectives entry reuses the page viewer (screen 2), showing the page that
		// objectivesPage names.
		assertEquals(game.hud.objectivesPage, game.hud.pageIndex);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, -1);
		menu(midlet, 4); // options, then code 17 saves the settings and returns to screen 5
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 3);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, 5);
		// Saving the settings creates only the settings store aow0; the three stores appear only
		// after a game save, as the save-and-load test checks.
		assertEquals(Arrays.asList("aow0"), Arrays.asList(RecordStore.listRecordStores()));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, -1);
		// Holding RIGHT for 2.5 seconds scrolls the camera, so the restart below has a changed
		// column to undo.
		Phone.hold(Phone.RIGHT, 2500);
		assertNotEquals(startCol, game.cameraCol);
		// A reloaded level counts frames from the start again, so the count after the restart must
		// come out below this one.
		final int frame = game.frameCount;
		menu(midlet, 5); // restart reloads the level
		Phone.press(Phone.FIRE);
		// Restart asks for confirmation with label 81 before the level's objective page (screen 6)
		// appears.
		yes(midlet, 81);
		Phone.waitForScreen(midlet, 6);
		assertTrue(game.frameCount < frame);
		assertEquals(startCol, game.cameraCol);
		// LEFT_SOFT confirms the objective page and play resumes.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, -1);
		menu(midlet, 6); // quit goes back to the main menu
		Phone.press(Phone.FIRE);
		yes(midlet, 80);
		Phone.waitForScreen(midlet, 0);
		assertFalse(game.playing);
		// After the quit, a new campaign must still start from the main menu.
		Phone.newCampaign(midlet);
		Phone.stop(midlet);
	}

	@Test
	public void saveAndLoadFromTheMenuRestoreThePlayAlsoAfterARestart() throws Exception {
		ArtOfWar midlet = Phone.play();
		// Let 150 frames pass so the saved state differs from a freshly loaded level.
		waitForFrame(midlet, 150);
		menu(midlet, 1);
		Phone.press(Phone.FIRE);
		Phone.waitFor(prompt(midlet, 78), 5000);
		// The snapshot is taken while the save prompt is up, before yes writes the save.
		Object[] saved = snapshot(midlet.game);
		Phone.yes();
		Phone.waitForScreen(midlet, -1);
		// The store names are sorted before they are compared, so their listing order does not
		// matter.
		assertEquals(Arrays.asList("aow0", "aow1", "aow2"), Arrays.asList(sorted(RecordStore.listRecordStores())));
		Phone.hold(Phone.RIGHT, 2500);
		menu(midlet, 2);
		// Spoil the live state after the save (150 off playerStats[0], building slot 51 down to 1
		// health), so the load must visibly put both back.
		midlet.game.playerStats[0] -= 150;
		midlet.game.buildingHealth[51] = 1;
		Phone.press(Phone.FIRE);
		yes(midlet, 79);
		Phone.waitForScreen(midlet, -1);
		assertRestored(midlet, saved);
		// RIGHT_SOFT closes the menu that assertRestored left open.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, -1);
		Phone.stop(midlet);
		// The record stores outlive the MIDlet, so after a fresh start Continue must restore the
		// same saved play.
		midlet = Phone.toMainMenu(Phone.startToPrompt());
		Phone.press(Phone.FIRE); // Play with three stores opens screen 1, Continue is code 2
		Phone.waitForScreen(midlet, 1);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(midlet, -1);
		assertRestored(midlet, saved);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, -1);
		Phone.stop(midlet);
	}

	@Test
	public void saveThenLoadRoundTripsEveryValueAndNeedsThreeStores() throws Exception {
		ArtOfWar midlet = Phone.play();
		GameWorld game = midlet.game;
		BattleLogic hud = game.hud;
		// 120 frames of play first, so the level holds units and AI state worth saving.
		waitForFrame(midlet, 120);
		menu(midlet, 0); // the game thread waits in the menu, so the state holds still
		// Fields that KEPT exempts from the loop still get distinctive values here, so a load that
		// skipped them would show.
		game.playerStats[0] = 1234;
		game.enemyStats[1] = 4321;
		game.sideTallies[1][5] = 77;
		game.cameraCol = 7;
		game.cursorRow = 3;
		game.groupMembers[2][3] = 9;
		// Every other saved value gets a value of its own: the AI state, and the free unit and building slots.
		for (int i = 0; i < SAVED.length; i++) {
			// Both KEPT and the probe carry spaces around each name, so a name never matches
			// inside a longer one.
			if (KEPT.contains(" " + SAVED[i] + " ")) continue;
			Field field = field(game, SAVED[i]);
			Object value = field.get(SAVED[i].startsWith("hud.") ? hud : game);
			// Arrays of 100 or more entries are per-slot tables; in them only slots whose unit or
			// building has health 0 are overwritten, so living units and buildings stay
			// consistent. Shorter arrays are overwritten whole.
			byte[] alive = SAVED[i].startsWith("building") ? game.buildingHealth : game.hitPoints;
			// Scalars and null fields get length 0 and are set as a whole after the loop.
			int length = value == null || !value.getClass().isArray() ? 0 : java.lang.reflect.Array.getLength(value);
			for (int j = 0; j < length; j++) {
				// The value i + j, cut to a byte, differs by field and by index: field 20 at index
				// 3 gets 23.
				if (length < 100 || alive[j] == 0) java.lang.reflect.Array.setByte(value, j, (byte) (i + j));
			}
			// Booleans are set true; other scalars get their index in SAVED, and setByte widens it
			// to a short or int field.
			if (field.getType() == boolean.class) field.setBoolean(SAVED[i].startsWith("hud.") ? hud : game, true);
			else if (length == 0) field.setByte(SAVED[i].startsWith("hud.") ? hud : game, (byte) i);
		}
		Object[] saved = snapshot(game);
		// saveGame must report success; loadLevel then resets the world to the level's start
		// (frameCount 0), so the load has something to overwrite.
		assertTrue(hud.saveGame(true));
		hud.loadLevel(game.level);
		assertEquals(0, game.frameCount);
		assertTrue(hud.loadGame(true));
		Object[] loaded = snapshot(game);
		for (int i = 0; i < SAVED.length; i++) {
			// Wrapping each value in a one-element array lets deepEquals compare scalars, flat
			// arrays and nested arrays alike.
			assertTrue(SAVED[i], Arrays.deepEquals(new Object[] {saved[i]}, new Object[] {loaded[i]}));
		}
		// Without aow2 the load must fail and change nothing: cameraCol keeps the 2 set just
		// before it.
		RecordStore.deleteRecordStore("aow2");
		game.cameraCol = 2;
		assertFalse(hud.loadGame(true));
		assertEquals(2, game.cameraCol);
		hud.loadLevel(game.level); // a clean level again before play goes on
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, -1);
		Phone.stop(midlet);
	}

	@Test
	public void leftSoftShowsTheMiniMapWhoseFrameMovesAndCentresTheView() throws Exception {
		ArtOfWar midlet = Phone.play();
		final GameWorld game = midlet.game;
		final BattleLogic hud = game.hud;
		// The camera's start position, compared after FIRE (it must move) and after back (it must
		// stay).
		short col = game.cameraCol, row = game.cameraRow;
		Phone.press(Phone.LEFT_SOFT);
		showing(game, 2);
		final int startX = hud.miniCursorX, startY = hud.miniCursorY;
		// The mini-map cursor starts on the map column under the play cursor, that is, the camera
		// column plus the cursor column.
		assertEquals(col + game.cursorCol, startX);
		// Slide more than three cells right and then down, so that FIRE later has to move the
		// camera.
		slide(Phone.RIGHT, new Phone.Condition() {
			public boolean holds() {
				return hud.miniCursorX > startX + 3;
			}
		});
		slide(Phone.DOWN, new Phone.Condition() {
			public boolean holds() {
				return hud.miniCursorY > startY + 3;
			}
		});
		int x = hud.miniCursorX, y = hud.miniCursorY;
		int[] shown = screen(midlet);
		// Screen arrays are 240 pixels wide, so pixel (x, y) sits at y * 240 + x; the pixel
		// diagonally above-left of the mini-map corner shows the same colour as the menu box.
		assertEquals(0x0B8781, shown[(hud.miniMapY - 1) * 240 + hud.miniMapX - 1]);
		// Each map cell is drawn cellSize pixels wide on the mini-map.
		assertEquals(game.mapWidth * hud.cellSize, hud.miniMapWidth);
		int own = 0, enemy = 0;
		// Count the green and red pixels inside the mini-map, the colours that mark own and enemy
		// buildings.
		for (int py = hud.miniMapY; py < hud.miniMapY + hud.miniMapHeight; py++) {
			for (int px = hud.miniMapX; px < hud.miniMapX + hud.miniMapWidth; px++) {
				own += shown[py * 240 + px] == 0x009500 ? 1 : 0;
				enemy += shown[py * 240 + px] == 0x950000 ? 1 : 0;
			}
		}
		assertTrue(own > 0 && enemy > 0); // own and enemy buildings
		Phone.press(Phone.FIRE);
		showing(game, 0);
		// FIRE moves the camera so that camera plus cursor lands on the cell the mini-map frame
		// was on.
		assertEquals(x, game.cameraCol + game.cursorCol);
		assertEquals(y, game.cameraRow + game.cursorRow);
		assertNotEquals(col, game.cameraCol);
		col = game.cameraCol;
		row = game.cameraRow;
		Phone.press(Phone.LEFT_SOFT);
		showing(game, 2);
		// A short UP moves the frame, so the back key has a change it must discard.
		Phone.hold(Phone.UP, 100);
		Phone.press(Phone.RIGHT_SOFT); // back leaves the view where it was
		showing(game, 0);
		assertEquals(col, game.cameraCol);
		assertEquals(row, game.cameraRow);
		Phone.stop(midlet);
	}

	/** Holds a key down until the condition holds. */
	private static void slide(int key, Phone.Condition moved) throws Exception {
		// Presses go straight to the emulator's display so the key stays down for the whole wait;
		// the finally releases it even when the wait times out.
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		try {
			Phone.waitFor(moved, 5000);
		} finally {
			display.keyReleased(key);
		}
		// A short pause so the release is handled before the caller reads the state.
		Phone.sleep(200);
	}

	/** Waits until the game draws the map (0) or the mini-map (2). */
	private static void showing(final GameWorld game, final int what) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// screenMode is polled until it equals the requested mode, for at most 5 seconds.
				return game.screenMode == what;
			}
		}, 5000);
	}

	/** Opens the in-game menu and moves its cursor down to the given row. */
	private static void menu(ArtOfWar midlet, int row) throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, 5);
		for (int i = 0; i < row; i++) Phone.press(Phone.DOWN);
	}

	/**
	 * The condition holds when the confirmation screen (7) shows the given label.
	 */
	private static Phone.Condition prompt(final ArtOfWar midlet, final int label) {
		return new Phone.Condition() {
			public boolean holds() {
				return midlet.game.hud.currentScreen == 7 && midlet.game.hud.labelIndex == label;
			}
		};
	}

	/** Answers the prompt with the given label yes. */
	private static void yes(ArtOfWar midlet, int label) throws Exception {
		Phone.waitFor(prompt(midlet, label), 5000);
		Phone.yes();
	}

	/**
	 * The frame counter is polled, for up to 30 seconds, until it reaches the given frame.
	 */
	private static void waitForFrame(final ArtOfWar midlet, final int frame) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return midlet.game.frameCount >= frame;
			}
		}, 30000);
	}

	/** Freezes the play in the menu and checks it is the saved one, give or take the frames run since the load. */
	private static void assertRestored(ArtOfWar midlet, Object[] saved) throws Exception {
		menu(midlet, 0);
		GameWorld game = midlet.game;
		Object[] now = snapshot(game);
		// Only these fields must match exactly; the rest change as the restored play runs on.
		for (String name : "level cameraCol cameraRow cursorCol cursorRow playerStats buildingSide buildingKind buildingX buildingY".split(" ")) {
			int i = Arrays.asList(SAVED).indexOf(name);
			assertTrue(name, Arrays.deepEquals(new Object[] {saved[i]}, new Object[] {now[i]}));
		}
		int frame = (Integer) saved[Arrays.asList(SAVED).indexOf("frameCount")];
		// Play runs on after the load, so fewer than 30 frames past the saved count are allowed.
		assertTrue(game.frameCount >= frame && game.frameCount < frame + 30);
		byte[] health = (byte[]) saved[Arrays.asList(SAVED).indexOf("buildingHealth")];
		byte[] hp = (byte[]) saved[Arrays.asList(SAVED).indexOf("hitPoints")];
		byte[] types = (byte[]) saved[Arrays.asList(SAVED).indexOf("unitTypes")];
		for (int i = 0; i < health.length; i++) {
			// A slot that was empty at the save must still be empty; any other building must have
			// at least its saved health.
			assertTrue("building " + i, health[i] == 0 ? game.buildingHealth[i] == 0 : game.buildingHealth[i] >= health[i]);
		}
		for (int i = 0; i < hp.length; i++) {
			// Each unit alive at the save must still be alive and of the same type.
			if (hp[i] != 0) assertTrue("unit " + i, game.hitPoints[i] != 0 && game.unitTypes[i] == types[i]);
		}
	}

	private static Object[] snapshot(GameWorld game) throws Exception {
		// Values are stored in SAVED order, so index i of two snapshots refers to the same field.
		Object[] values = new Object[SAVED.length];
		for (int i = 0; i < SAVED.length; i++) {
			values[i] = copy(field(game, SAVED[i]).get(SAVED[i].startsWith("hud.") ? game.hud : game));
		}
		return values;
	}

	private static Field field(GameWorld game, String name) throws Exception {
		Object owner = name.startsWith("hud.") ? game.hud : game;
		// The part before the dot only picks the owner; for a name with no dot, indexOf gives -1
		// and substring(0) keeps the whole name.
		Field field = owner.getClass().getDeclaredField(name.substring(name.indexOf('.') + 1));
		field.setAccessible(true);
		return field;
	}

	/**
	 * Nested Object arrays and byte, short and int arrays are copied, so later play cannot change
	 * a snapshot; any other value is returned unchanged.
	 */
	private static Object copy(Object value) {
		if (value instanceof Object[]) {
			Object[] rows = ((Object[]) value).clone();
			for (int i = 0; i < rows.length; i++) rows[i] = copy(rows[i]);
			return rows;
		}
		if (value instanceof byte[]) return ((byte[]) value).clone();
		if (value instanceof short[]) return ((short[]) value).clone();
		if (value instanceof int[]) return ((int[]) value).clone();
		return value;
	}

	private static String[] sorted(String[] names) {
		// Sorts in place and returns the same array.
		Arrays.sort(names);
		return names;
	}

	private static int[] screen(ArtOfWar midlet) {
		// Paints the current display into a fresh 240x320 image and reads back its pixels.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		org.microemu.MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		// Masking with 0xFFFFFF drops the alpha byte, so pixels compare with plain RGB constants.
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
		return rgb;
	}
}
