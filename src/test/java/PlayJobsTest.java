/*
 * Drives one level-0 campaign, started on a wiped phone, through the emulated keypad and checks
 * the result in the game's fields and in sampled screen pixels. Every test shares the static
 * midlet and GameWorld set up once in play(), so a test removes the units it spawned and puts back
 * any script row it replaced; otherwise the next test would see them. The level script stays held
 * by a due time of NEVER, and step() or job 14 release it only for one step. Waits poll a
 * condition every 50 ms and fail after 20 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 9 to 14 on level 0 of a new campaign, keys delivered as the phone does. The level script
 * is held (its next step is due "never") except where a test runs one of its steps.
 */
public class PlayJobsTest {
	/**
	 * A frame count the game never reaches during a run, so a script step due then never comes
	 * due.
	 */
	static final int NEVER = 2000000000;
	static ArtOfWar midlet;
	static GameWorld g;

	@BeforeClass
	public static void play() throws Exception {
		midlet = Phone.play();
		g = midlet.game;
		// Held before any test runs, so no scripted step changes the map while the jobs are
		// checked.
		g.hud.nextScriptTime = NEVER;
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop(midlet);
	}

	/** Puts the cursor on map cell (x, y), the view scrolled as far toward it as the map allows. */
	static void at(int x, int y) {
		// The view aims to put the cell 5 columns from its left edge and 13 rows from its top,
		// clamped to the map; for x = 9 on a wide map, cameraCol = 4 and cursorCol = 5, while for
		// x = 3 the clamp gives cameraCol = 0 and cursorCol = 3.
		g.cameraCol = (short) Math.max(0, Math.min(x - 5, g.mapWidth - g.viewCols));
		g.cameraRow = (short) Math.max(0, Math.min(y - 13, g.mapHeight - g.viewRows));
		g.cursorCol = (short) (x - g.cameraCol);
		g.cursorRow = (short) (y - g.cameraRow);
		// Gives the game loop time to repaint with the new cursor before a test reads pixels or
		// captions.
		Phone.sleep(250);
	}

	/** Number of white runs (bitmap-font glyphs) on screen row y between x0 and x1. */
	static int glyphs(int y, int x0, int x1) {
		// A run is counted at its first white pixel: either at x0 or after a pixel that is not
		// white. The alpha byte is masked off before comparing.
		int[] s = Phone.screen(midlet);
		int runs = 0;
		for (int x = x0; x < x1; x++)
			if ((s[y * 240 + x] & 0xFFFFFF) == 0xFFFFFF && (x == x0 || (s[y * 240 + x - 1] & 0xFFFFFF) != 0xFFFFFF)) runs++;
		return runs;
	}

	/**
	 * One 20 s limit for every wait in these jobs.
	 */
	static void waitFor(Phone.Condition c) throws Exception {
		Phone.waitFor(c, 20000);
	}

	/**
	 * Formatted as "food/gold", the same form the tests build from expected costs.
	 */
	static String stocks() {
		return g.playerStats[0] + "/" + g.playerStats[1];
	}

	@Test
	public void job09ArrowsMoveTheCursorAndScrollTheViewBetweenTheBars() throws Exception {
		// Starts from the HQ cell so the bottom caption shows its name.
		at(9, 23);
		// Top bar: food and gold in digits; bottom bar: the caption over the cursor and the soft keys.
		waitFor(() -> glyphs(302, 0, 120) == "Headquarters".length());
		// The count of glyphs in the top bar must match the number of digits of each stock.
		assertEquals(Integer.toString(g.playerStats[0]).length(), glyphs(5, 160, 200));
		assertEquals(Integer.toString(g.playerStats[1]).length(), glyphs(5, 200, 240));
		assertEquals("Map".length(), glyphs(314, 0, 60));
		assertEquals("Menu".length(), glyphs(314, 180, 240));
		Phone.press(Phone.LEFT);
		// At the left limit of the cursor's band, LEFT scrolls the view instead: the camera moves,
		// the cursor stays in column 5.
		assertTrue(g.cameraCol < 4 && g.cursorCol == 5);
		// Columns are 22 pixels wide, so column 9 starts at 22 * (9 - cameraCol); with cameraCol 3
		// the sampled x is 136.
		assertEquals(0x00C0FF, Phone.pixel(midlet, 22 * (9 - g.cameraCol) + 4, 160));
		waitFor(() -> glyphs(302, 0, 120) == 0);
		// Holding RIGHT repeats the move: the view scrolls to its limit, column 29, then the
		// cursor runs on to column 10.
		Phone.hold(Phone.RIGHT, 4500);
		assertEquals("29 10", g.cameraCol + " " + g.cursorCol);
		Phone.press(Phone.LEFT);
		assertTrue(g.cameraCol == 29 && g.cursorCol < 10);
		Phone.press(Phone.DOWN);
		assertTrue(g.cameraRow > 10 && g.cursorRow == 13);
	}

	@Test
	public void job10FireSelectsMovesAttacksAndDragsDigitsStoreAndRecallZeroCancels() throws Exception {
		// Units a and b start side by side at (20, 32) and (21, 32).
		final byte a = g.hud.spawnUnit((byte) 0, (byte) 0, (byte) 20, (byte) 32, (byte) 0, (byte) 0);
		byte b = g.hud.spawnUnit((byte) 0, (byte) 1, (byte) 21, (byte) 32, (byte) 0, (byte) 0);
		byte foe = g.hud.spawnUnit((byte) 1, (byte) 6, (byte) 30, (byte) 39, (byte) 0, (byte) 0);
		at(20, 32);
		Phone.press(Phone.FIRE);
		assertEquals("3 " + a, g.stage + " " + g.selectedUnit);
		at(20, 35);
		Phone.press(Phone.FIRE);
		// The second FIRE on an empty cell orders a there; the wait lasts until a stands on (20,
		// 35).
		waitFor(() -> g.unitTileX[a] == 20 && g.unitTileY[a] == 35);
		at(19, 31);
		// A long FIRE starts a drag box at (19, 31); moving to (22, 36) spans both a and b.
		Phone.hold(Phone.FIRE, 900);
		assertTrue(g.dragActive);
		at(22, 36);
		// Rows are 11 pixels high and columns 22 wide, so the sample lands at cell (20, 33) plus a
		// 15 pixel offset down.
		assertEquals(0x009500, Phone.pixel(midlet, 22 * (20 - g.cameraCol) + 11, 11 * (33 - g.cameraRow) + 15));
		Phone.press(Phone.FIRE);
		assertEquals("3 4", g.stage + " " + g.focusId);
		assertEquals(g.hud.strings[73] + "2", g.hud.message);
		Phone.hold('1', 900);
		// The sum of the first two members tests that slot 1 holds a and b in either order.
		assertEquals("1 " + (a + b), g.focusId + " " + (g.groupMembers[1][0] + g.groupMembers[1][1]));
		// A short hold of 0 drops the selection.
		Phone.hold('0', 300);
		assertEquals("0 0", g.stage + " " + g.focusId);
		// A long hold with nothing selected stores nothing, then or at the next selection.
		Phone.hold('3', 700);
		byte c = g.hud.spawnUnit((byte) 0, (byte) 0, (byte) 24, (byte) 32, (byte) 0, (byte) 0);
		at(24, 32);
		Phone.press(Phone.FIRE);
		assertEquals("3 0 0", g.stage + " " + g.focusId + " " + g.groupMembers[3][0]);
		// A single selected unit held into a slot is that slot's only member.
		Phone.hold('7', 900);
		assertEquals("7 " + c + " 0", g.focusId + " " + g.groupMembers[7][0] + " " + g.groupMembers[7][1]);
		// Orders to a recalled group reach its members, not the unit selected before it.
		Phone.hold('1', 250);
		assertEquals("3 1", g.stage + " " + g.focusId);
		at(g.buildingX[51], g.buildingY[51]);
		Phone.press(Phone.FIRE);
		// The order to building 51 goes to a and b but not to c, selected before the recall.
		assertTrue(g.orderTarget[a] == 51 && g.orderTarget[b] == 51 && g.orderTarget[c] != 51);
		at(30, 39);
		Phone.press(Phone.FIRE);
		assertTrue(g.orderTarget[a] == foe && g.orderTarget[b] == foe && g.unitOrder[a] >= 2 && g.unitOrder[b] >= 2);
		assertTrue(g.orderTarget[c] != foe);
		Phone.hold('0', 300);
		// Only the foe is removed; a, b and c stay on the map.
		g.hud.removeUnit(foe);
	}

	@Test
	public void job11UnitsFightAndDieAndAFarmCollapsesBackIntoItsField() throws Exception {
		final byte archer = g.hud.spawnUnit((byte) 0, (byte) 1, (byte) 30, (byte) 33, (byte) 2, (byte) 0);
		final byte foe = g.hud.spawnUnit((byte) 1, (byte) 7, (byte) 34, (byte) 33, (byte) 6, (byte) 0);
		// Placed four cells apart on opposite sides, the two fight until one of them reaches zero
		// or less.
		waitFor(() -> g.hitPoints[archer] <= 0 || g.hitPoints[foe] <= 0);
		final byte loser = g.hitPoints[archer] <= 0 ? archer : foe;
		byte winner = loser == archer ? foe : archer;
		assertTrue(g.hitPoints[winner] > 0 && g.hitPoints[winner] < 40);
		// The loser's hit points drop below zero first and settle at 0 later, so this waits for
		// the settled value.
		waitFor(() -> g.hitPoints[loser] == 0);
		assertTrue(g.map[g.unitTileY[loser]][g.unitTileX[loser]] != loser);
		g.hud.removeUnit(winner);
		// A farm on a field of its own at (34, 20), three rows above the cursor.
		g.hud.constructBuilding((byte) 0, (byte) 19, 34, 20);
		final byte farm = g.hud.constructBuilding((byte) 0, (byte) 5, 34, 20);
		// Progress 19 cuts the build short; the wait lasts until buildingState reads 0.
		g.buildingProgress[farm] = 19;
		waitFor(() -> g.buildingState[farm] == 0);
		int farms = g.playerStats[2];
		at(34, 23);
		assertEquals(0x00C0FF, Phone.pixel(midlet, 22 * (34 - g.cameraCol) + 11, 12 + 11 * (20 - g.cameraRow) + 6));
		// Health 6 lets the raider bring the farm down within a few hits.
		g.buildingHealth[farm] = 6;
		byte raider = g.hud.spawnUnit((byte) 1, (byte) 7, (byte) 36, (byte) 22, (byte) 6, (byte) 0);
		waitFor(() -> g.buildingHealth[farm] < 0);
		waitFor(() -> g.buildingHealth[farm] == 0);
		// After the collapse the cell holds -101, the collision map shows the field kind 19 there
		// and 20 beside it, and the farm count is one lower.
		assertEquals("-101 19 20 " + (farms - 1), g.map[20][34] + " " + g.collisionMap[20][34] + " " + g.collisionMap[20][33] + " " + g.playerStats[2]);
		assertEquals(0xFFFF00, Phone.pixel(midlet, 22 * (34 - g.cameraCol) + 11, 12 + 11 * (20 - g.cameraRow) + 6));
		g.hud.removeUnit(raider);
	}

	@Test
	public void job12BuildingMenusTrainAndPlacePaidBuildingsAndFarmsFeedTheStock() throws Exception {
		at(9, 23);
		Phone.press(Phone.FIRE);
		assertEquals("2 1", g.stage + " " + g.cursor);
		// At most nine presses toward row 3, choosing RIGHT while below it and LEFT while above.
		for (int i = 0; i < 9 && g.buildingMenuRow[1] != 3; i++) Phone.press(g.buildingMenuRow[1] < 3 ? Phone.RIGHT : Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals("4 2", g.stage + " " + g.cursor);
		Phone.press(Phone.RIGHT);
		// RIGHT shifts the preview until the game reports a valid site.
		waitFor(() -> g.placementValid);
		assertEquals(0x00FF00, Phone.pixel(midlet, 110, 160));
		final int x = g.cameraCol + g.cursorCol, y = g.cameraRow + g.cursorRow;
		// Expected stock after paying 50 food and 10 gold, taken before the press; the int
		// subtraction runs before the string join.
		String before = g.playerStats[0] - 50 + "/" + (g.playerStats[1] - 10);
		Phone.press(Phone.FIRE);
		// The map stores a building as its slot number negated.
		final byte barracks = (byte) -g.map[y][x];
		assertEquals("0 2 " + before, g.stage + " " + g.buildingKind[barracks] + " " + stocks());
		g.buildingProgress[barracks] = 19;
		waitFor(() -> g.buildingState[barracks] == 0);
		// The cursor is still on the new barracks, so FIRE opens its menu.
		Phone.press(Phone.FIRE);
		assertEquals("1 " + barracks, g.stage + " " + g.cursor);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(1, g.menuOrderCount);
		final int units = g.playerStats[4];
		// One infantry costs 4 food and 2 gold.
		before = g.playerStats[0] - 4 + "/" + (g.playerStats[1] - 2);
		Phone.press(Phone.FIRE);
		waitFor(() -> g.playerStats[4] == units + 1);
		assertEquals("0 " + before, g.buildingState[barracks] + " " + stocks());
		// The farm: its preview is refused on open ground and taken on the field below the HQ.
		at(9, 23);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 9 && g.buildingMenuRow[1] != 1; i++) Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals("4 5", g.stage + " " + g.cursor);
		at(9, 24);
		assertTrue(!g.placementValid);
		Phone.press(Phone.FIRE);
		assertEquals(4, g.stage);
		at(9, 26);
		waitFor(() -> g.placementValid);
		before = g.playerStats[0] - 10 + "/" + (g.playerStats[1] - 40);
		Phone.press(Phone.FIRE);
		final byte farm = (byte) -g.map[26][9];
		assertEquals("5 " + before, g.buildingKind[farm] + " " + stocks());
		g.buildingProgress[farm] = 19;
		// Aligns to frame phase 5 of a 15-frame cycle after the farm counts; frame 20, then 35, is
		// one cycle.
		waitFor(() -> g.playerStats[2] == 1 && g.frameCount % 15 == 5);
		final int food = g.playerStats[0], frame = g.frameCount;
		waitFor(() -> g.frameCount >= frame + 15 && g.frameCount % 15 == 5);
		// One cycle adds 2 food from the single farm.
		assertEquals(food + 2, g.playerStats[0]);
	}

	@Test
	public void job13TheScriptBuildsTrainsSpawnsAWaveAndSendsItToAttack() throws Exception {
		final BattleLogic h = g.hud;
		final int food = g.enemyStats[0];
		step(3);
		// The build pays 50 enemy food once step 3 runs.
		waitFor(() -> enemyBuilding(12) > 0);
		final byte barracks = enemyBuilding(12);
		assertEquals(food - 50, g.enemyStats[0]);
		g.buildingProgress[barracks] = 19;
		waitFor(() -> g.buildingState[barracks] == 0);
		final int units = g.enemyStats[4];
		step(4);
		// Training takes more food beyond the 50 for the barracks.
		waitFor(() -> g.enemyStats[4] > units && g.enemyStats[0] < food - 50);
		final int trained = g.enemyStats[4];
		step(6);
		// Step 6 adds exactly four units.
		waitFor(() -> g.enemyStats[4] == trained + 4);
		step(7);
		waitFor(() -> {
			for (int u = 51; u <= 100; u++)
				if (g.hitPoints[u] > 0 && g.unitTeam[u] == 0 && g.unitAiSlot[u] >= 0 && g.unitOrder[u] != 0) return true;
			return false;
		});
		h.teamBuildPlan[0] = -1;
		// Clears every live unit in slots 51 to 100 so later tests start without the wave.
		for (byte u = 51; u <= 100; u++) if (g.hitPoints[u] > 0) h.removeUnit(u);
	}

	/** Runs step k of the level script at once and holds the script again after it. */
	static void step(final int k) throws Exception {
		// Setting the due time to -1 runs step k at the next update; the wait ends once the script
		// moves off k, and fails after 20 s if it stays there.
		g.hud.scriptStep = (byte) k;
		g.hud.nextScriptTime = -1;
		waitFor(() -> g.hud.scriptStep != k);
		g.hud.nextScriptTime = NEVER;
	}

	static byte enemyBuilding(int kind) {
		// The scan starts at slot 52, so 0 can mean none found.
		for (byte b = 52; b <= 100; b++) if (g.buildingKind[b] == kind && g.buildingHealth[b] > 0) return b;
		return 0;
	}

	@Test
	public void job14ScriptCodes20And21ShowATextPageThatOnlyTheLeftSoftKeyCloses() throws Exception {
		BattleLogic h = g.hud;
		// Reruns script step 0, which opens a text page on screen 6.
		h.scriptStep = 0;
		h.nextScriptTime = -1;
		Phone.waitForScreen(midlet, 6);
		assertEquals(2, h.pageIndex);
		assertEquals(0x808080, Phone.pixel(midlet, 195, 200));
		// FIRE and the right soft key must leave the page open.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, h.currentScreen);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, -1);
		h.nextScriptTime = NEVER;
		byte[] script = h.scriptSteps[h.scriptRow];
		// The row is replaced by a single step with code 21 and page 5.
		h.scriptSteps[h.scriptRow] = new byte[] {21, 5, 0};
		h.scriptStep = 0;
		h.nextScriptTime = -1;
		Phone.waitForScreen(midlet, 6);
		assertEquals(5, h.pageIndex);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(midlet, -1);
		h.scriptSteps[h.scriptRow] = script;
		h.nextScriptTime = NEVER;
		final int frame = g.frameCount;
		// Lets the loop run a few frames on the restored script before the next test.
		waitFor(() -> g.frameCount > frame + 5);
	}
}
