import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules jobs 10 to 13 rest on, called on the live game of level 0 while its loop waits in the
 * in-game menu (screen 5), so nothing else moves the units meanwhile.
 */
public class PlayRulesTest {
	static ArtOfWar midlet;
	static GameWorld g;

	@BeforeClass
	public static void parkInTheMenu() throws Exception {
		Phone.wipe();
		midlet = Phone.newCampaign(Phone.toMainMenu(Phone.startToPrompt()));
		g = midlet.game;
		g.hud.bestCost = 2000000000;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, 5);
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop(midlet);
	}

	/** Plans unit 40 from (x, y) to (tx, ty) as updateUnit does (its own cell cleared) and returns the route. */
	static int[][] route(int x, int y, int tx, int ty) {
		g.unitIndex = 40;
		g.unitType = g.unitTypes[40] = 0;
		g.linkTileX[40] = (byte) x;
		g.linkTileY[40] = (byte) y;
		g.mapVisited[40] = (byte) tx;
		g.mapParent[40] = (byte) ty;
		g.planMove();
		int[][] cells = new int[g.pathLength[40]][];
		for (int i = 0; i < cells.length; i++) cells[i] = new int[] {g.pathXs[40][i], g.pathYs[40][i]};
		return cells;
	}

	static boolean passes(int[][] route, int x, int y) {
		for (int i = 0; i < route.length; i++) if (route[i][0] == x && route[i][1] == y) return true;
		return false;
	}

	/** Every step goes to a neighbouring free cell and the route ends on the target. */
	static void assertWalkable(int[][] route, int x, int y, int tx, int ty) {
		for (int i = 0; i < route.length; i++) {
			assertTrue(Math.abs(route[i][0] - x) <= 1 && Math.abs(route[i][1] - y) <= 1);
			x = route[i][0];
			y = route[i][1];
			assertEquals(0, g.getTileValue(y, x));
		}
		assertEquals(tx + "," + ty, x + "," + y);
	}

	@Test
	public void routesGoAroundWallsStandingUnitsAndMovingNeighbours() {
		assertEquals(6, route(10, 30, 16, 30).length);
		for (int y = 28; y <= 32; y++) g.map[y][13] = -101;
		int[][] r = route(10, 30, 16, 30);
		assertWalkable(r, 10, 30, 16, 30);
		for (int y = 28; y <= 32; y++) g.map[y][13] = 0;
		// A unit on its way (mode 2) blocks only next to the planning unit; a standing one always.
		g.mode[41] = 2;
		g.map[30][11] = 41;
		r = route(10, 30, 16, 30);
		assertTrue(!passes(r, 11, 30));
		assertWalkable(r, 10, 30, 16, 30);
		g.map[30][11] = 0;
		g.map[30][14] = 41;
		assertTrue(passes(route(10, 30, 16, 30), 14, 30));
		g.mode[41] = 0;
		r = route(10, 30, 16, 30);
		assertTrue(!passes(r, 14, 30));
		assertWalkable(r, 10, 30, 16, 30);
		g.map[30][14] = 0;
	}
}
