/*
 * Calls the game's rules directly on one shared level-0 game, parked in the in-game menu with the
 * script held, and checks their effect on the game's arrays. Each test sets up the fields a rule
 * reads, calls route planning, attacks, placement, training, the script or squad planning, and
 * reads the arrays back. Because the game is shared, tests restore what they change, the riskier
 * ones inside finally blocks, so one failure leaves the others a usable world.
 */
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
		midlet = Phone.play();
		g = midlet.game;
		// The same hold as in the job tests: a due frame the run never reaches.
		g.hud.nextScriptTime = 2000000000;
		// The right soft key opens the in-game menu.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(midlet, 5);
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop(midlet);
	}

	/** Plans unit 40 from (x, y) to (tx, ty) as updateUnit does (its own cell cleared) and returns the route. */
	static int[][] route(int x, int y, int tx, int ty) {
		// planMove works on the current unitIndex and unitType, so both are set for slot 40 first;
		// the route is read back as (x, y) pairs up to pathLength.
		g.unitIndex = 40;
		g.unitType = g.unitTypes[40] = 0;
		g.unitTileX[40] = (byte) x;
		g.unitTileY[40] = (byte) y;
		g.goalX[40] = (byte) tx;
		g.goalY[40] = (byte) ty;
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
			// A step may change x and y by one each, so diagonal steps pass; each cell must read 0
			// from getTileValue.
			assertTrue(Math.abs(route[i][0] - x) <= 1 && Math.abs(route[i][1] - y) <= 1);
			x = route[i][0];
			y = route[i][1];
			assertEquals(0, g.getTileValue(y, x));
		}
		// With an empty route this holds only if start and target are the same cell.
		assertEquals(tx + "," + ty, x + "," + y);
	}

	@Test
	public void routesGoAroundWallsStandingUnitsAndMovingNeighbours() {
		// On open ground the route takes one step per column, 10 to 16.
		assertEquals(6, route(10, 30, 16, 30).length);
		// A wall of -101 across rows 28 to 32 in column 13 forces a detour.
		for (int y = 28; y <= 32; y++) g.map[y][13] = -101;
		int[][] r = route(10, 30, 16, 30);
		assertWalkable(r, 10, 30, 16, 30);
		for (int y = 28; y <= 32; y++) g.map[y][13] = 0;
		// A unit on its way (mode 2) blocks only next to the planning unit; a standing one always.
		g.moveMode[41] = 2;
		g.map[30][11] = 41;
		r = route(10, 30, 16, 30);
		// A moving unit right next to the start at (11, 30) is avoided.
		assertTrue(!passes(r, 11, 30));
		assertWalkable(r, 10, 30, 16, 30);
		g.map[30][11] = 0;
		g.map[30][14] = 41;
		// The same moving unit three cells away at (14, 30) is ignored, so the straight route
		// crosses it.
		assertTrue(passes(route(10, 30, 16, 30), 14, 30));
		g.moveMode[41] = 0;
		r = route(10, 30, 16, 30);
		assertTrue(!passes(r, 14, 30));
		assertWalkable(r, 10, 30, 16, 30);
		g.map[30][14] = 0;
	}

	/** One attack of unit at (x, y) from its first frame until it disengages. */
	static void strike(byte unit, int x, int y) {
		// Sets the attack up at its first frame; the loop stops when engaged leaves 1, or after
		// 100 calls if it never does.
		g.attackTimer[unit] = 0;
		g.hitState[unit] = -3;
		g.engaged[unit] = 1;
		g.shotTargetX[unit] = (byte) x;
		g.shotTargetY[unit] = (byte) y;
		g.shotOriginX[unit] = g.unitTileX[unit];
		g.shotOriginY[unit] = g.unitTileY[unit];
		for (int i = 0; i < 100 && g.engaged[unit] == 1; i++) g.updateAttack(unit);
	}

	@Test
	public void aHitTakesTheAttackersDamageFromAUnitAndAFifthOfItFromABuilding() {
		byte archer = g.hud.spawnUnit((byte) 0, (byte) 1, (byte) 20, (byte) 34, (byte) 2, (byte) 0);
		byte foe = g.hud.spawnUnit((byte) 1, (byte) 6, (byte) 23, (byte) 34, (byte) 6, (byte) 0);
		for (int i = 0; i < 4; i++) {
			g.hitPoints[foe] = 100;
			strike(archer, 23, 34);
			int loss = 100 - g.hitPoints[foe];
			// Each of four strikes must take 12 to 16 hit points.
			assertTrue("loss " + loss, loss >= 12 && loss <= 16);
		}
		// Moved to (28, 8) to shoot building 51 at (30, 8).
		g.unitTileX[archer] = 28;
		g.unitTileY[archer] = 8;
		for (int i = 0; i < 4; i++) {
			g.buildingHealth[51] = 90;
			strike(archer, 30, 8);
			int loss = 90 - g.buildingHealth[51];
			// A fifth of 12 to 16 is 2.4 to 3.2, so a loss of 2 or 3.
			assertTrue("loss " + loss, loss >= 2 && loss <= 3);
		}
		g.buildingHealth[51] = 100;
		g.unitTileX[archer] = 20;
		g.unitTileY[archer] = 34;
		g.hitPoints[foe] = 1;
		strike(archer, 23, 34);
		// A lethal hit leaves exactly -1 rather than 1 minus the damage.
		assertEquals(-1, g.hitPoints[foe]);
	}

	@Test
	public void buildingsArePaidWhenPlacedOnTheirFootprintAndUnitsWhenTheirTrainingStarts() {
		g.playerStats[0] = 400;
		g.playerStats[1] = 400;
		byte barracks = g.hud.constructBuilding((byte) 0, (byte) 2, 20, 20);
		assertEquals(-barracks, g.map[20][20]);
		assertEquals(2, g.collisionMap[20][20]);
		// The barracks costs 50 food and 10 gold: 400/400 becomes 350/390.
		assertEquals("350/390", g.playerStats[0] + "/" + g.playerStats[1]);
		assertEquals(-1, g.hud.constructBuilding((byte) 0, (byte) 2, 20, 20));
		assertEquals(4, g.placeResult);
		g.playerStats[0] = 40;
		assertEquals(-1, g.hud.constructBuilding((byte) 0, (byte) 2, 22, 20));
		// With 40 food against a cost of 50, placement fails with result 2 and takes nothing.
		assertEquals(2, g.placeResult);
		assertEquals(40, g.playerStats[0]);
		g.playerStats[0] = 350;
		g.playerStats[1] = 390;
		byte farm = g.hud.constructBuilding((byte) 0, (byte) 5, 9, 26);
		assertEquals(-farm, g.map[26][9]);
		// The farm costs 10 food and 40 gold.
		assertEquals("340/350", g.playerStats[0] + "/" + g.playerStats[1]);
		// A 3 by 2 footprint whose top-left cell is free: only the masked cells are taken.
		g.siteWidth[3] = 3;
		g.siteHeight[3] = 2;
		g.siteAnchorX[3] = 1;
		g.siteAnchorY[3] = 1;
		// Anchor (1, 1) puts (26, 30) in the middle of the bottom row, so the footprint covers x
		// 25 to 27 and y 29 to 30; the mask leaves (25, 29) out.
		g.siteMask[3] = new byte[][] {{0, 1, 1}, {1, 1, 1}};
		// Cell (27, 29) is masked, so the next placement overlaps it.
		g.map[29][27] = 45;
		// A refused placement gives the cost back: a footprint over a taken cell, or no free slot.
		assertEquals(-1, g.hud.constructBuilding((byte) 0, (byte) 3, 26, 30));
		assertEquals(4, g.placeResult);
		assertEquals("340/350", g.playerStats[0] + "/" + g.playerStats[1]);
		byte[] health = g.buildingHealth.clone();
		// Health 1 in every slot from 1 to 50 leaves no free slot; the saved copy restores the
		// array afterwards.
		for (int slot = 1; slot <= 50; slot++) g.buildingHealth[slot] = 1;
		assertEquals(-1, g.hud.constructBuilding((byte) 0, (byte) 2, 22, 20));
		System.arraycopy(health, 0, g.buildingHealth, 0, health.length);
		assertEquals(3, g.placeResult);
		assertEquals("340/350", g.playerStats[0] + "/" + g.playerStats[1]);
		g.map[29][27] = 0;
		// Now the taken cell is the unmasked (25, 29), so placement succeeds around it.
		g.map[29][25] = 45;
		byte shop = g.hud.constructBuilding((byte) 0, (byte) 3, 26, 30);
		assertEquals("45 " + -shop + " " + -shop, g.map[29][25] + " " + g.map[29][26] + " " + g.map[29][27]);
		assertEquals(-shop + " " + -shop + " " + -shop, g.map[30][25] + " " + g.map[30][26] + " " + g.map[30][27]);
		// The shop costs 60 food and 50 gold: 340/350 becomes 280/300.
		assertEquals("280/300", g.playerStats[0] + "/" + g.playerStats[1]);
		g.buildingState[shop] = 0;
		g.hud.destroyBuilding(shop);
		assertEquals("45 0 0 0 0 0", g.map[29][25] + " " + g.map[29][26] + " " + g.map[29][27] + " " + g.map[30][25] + " " + g.map[30][26] + " " + g.map[30][27]);
		// Demolition clears the five shop cells, keeps 45 and leaves 35 in the collision map.
		assertEquals(35, g.collisionMap[30][26]);
		g.map[29][25] = 0;
		// Training: the first infantry is paid only once the stock covers 4 food and 2 gold.
		g.buildingState[barracks] = 1;
		g.buildingProduct[barracks] = 0;
		g.buildingProgress[barracks] = 1;
		g.playerStats[0] = 3;
		g.updateUnits();
		// With 3 food against a cost of 4, nothing is paid and progress stays 1.
		assertEquals("3/300 1", g.playerStats[0] + "/" + g.playerStats[1] + " " + g.buildingProgress[barracks]);
		g.playerStats[0] = 100;
		for (int i = 0; i < 30 && g.buildingState[barracks] > 0; i++) g.updateUnits();
		// Once paid, 4 food and 2 gold leave; 100/300 becomes 96/298.
		assertEquals("96/298 0 0", g.playerStats[0] + "/" + g.playerStats[1] + " " + g.buildingState[barracks] + " " + g.unitsInProduction);
		assertEquals(0, g.unitTypes[g.map[20][21]]);
	}

	@Test
	public void scriptStepsArmTheRulesSpawnAWaveSetTimersAndLoopBack() {
		BattleLogic h = g.hud;
		byte[] saved = h.scriptSteps[h.scriptRow];
		// Six steps of three bytes each; the last byte of each is the delay value.
		h.scriptSteps[h.scriptRow] = new byte[] {13, 1, 0, 12, 1, 0, 32, 0, 1, 7, 1, 2, 10, 0, 0, 11, 0, 3};
		h.scriptStep = 0;
		h.nextScriptTime = -1;
		h.nextTeam = 0;
		int units = g.enemyStats[4];
		int[] delays = new int[6];
		boolean armed = false;
		try {
			for (int step = 0; step < 6; step++) {
				// Each round sets a later frame so the next step is already due when update runs.
				g.frameCount = 1000 * (step + 1);
				h.update();
				delays[step] = h.nextScriptTime - g.frameCount;
				armed |= step == 1 && h.victoryCheckArmed && h.defeatCheckArmed;
			}
		} finally {
			h.scriptSteps[h.scriptRow] = saved;
			h.nextScriptTime = 2000000000;
			// The armed checks are cleared so they do not stay set for the shared game.
			h.defeatCheckArmed = h.victoryCheckArmed = false;
		}
		assertTrue(armed && h.victoryCondition == 1 && h.defeatCondition == 1);
		assertEquals(units + 4, g.enemyStats[4]);
		assertEquals(0, g.unitTeam[g.map[0][36]]);
		assertEquals("0 60", h.teamAttackTime[1] + " " + h.teamAttackInterval[1]);
		assertEquals(1, h.nextTeam);
		// Delays are the step's value times 14 (difficulty 0), give or take 20 percent.
		assertEquals("0 0 0", delays[0] + " " + delays[1] + " " + delays[4]);
		// Value 1 gives 14, so 11.2 to 16.8; value 2 gives 28 and value 3 gives 42 by the same
		// rule.
		assertTrue(delays[2] >= 12 && delays[2] <= 16 && delays[3] >= 23 && delays[3] <= 33 && delays[5] >= 34 && delays[5] <= 50);
		assertEquals(4, h.scriptStep);
	}

	@Test
	public void anAttackWithoutBuildingsToRazeHeadsForTheNearestSectorWithPlayerUnits() {
		BattleLogic h = g.hud;
		byte[][][] units = g.sectorUnits, buildings = g.sectorBuildings;
		// Empty 6 by 6 grids replace the level's sectors so only the three units set below count.
		g.sectorUnits = new byte[6][6][units[0][0].length];
		g.sectorBuildings = new byte[6][6][units[0][0].length];
		g.level = 5;
		g.sectorCols = g.sectorRows = 6;
		g.sectorUnits[2][0][0] = 1;
		g.sectorUnits[2][2][0] = 2;
		g.sectorUnits[2][5][0] = 3;
		h.index = 0;
		h.squadSlotX[0] = 45;
		h.squadSlotY[0] = 65;
		// The squad is placed at (45, 65) with distSq reset before planning.
		h.distSq = 0;
		byte[] zones = h.cellDirMasks[5];
		try {
			h.planPath();
			assertEquals("2,2", h.squadTargetCellX[0] + "," + h.squadTargetCellY[0]);
			// The group stands up-right of the target: that neighbour is the step, in either
			// direction order that planPath draws.
			h.squadSlotX[0] = 65;
			h.squadSlotY[0] = 25;
			h.cellDirMasks[5] = new byte[36];
			// Every direction bit set, so no sector edge blocks the step.
			java.util.Arrays.fill(h.cellDirMasks[5], (byte) -1);
			// Repeated 20 times so both direction orders are likely to be drawn.
			for (int i = 0; i < 20; i++) {
				h.planPath();
				assertEquals("2,2 3,1", h.squadTargetCellX[0] + "," + h.squadTargetCellY[0] + " " + h.squadStagingCellX[0] + "," + h.squadStagingCellY[0]);
			}
		} finally {
			h.cellDirMasks[5] = zones;
			g.sectorUnits = units;
			g.sectorBuildings = buildings;
			// Level 0 uses a 2 by 2 sector grid; squad 0 goes back to state 0.
			g.level = 0;
			g.sectorCols = g.sectorRows = 2;
			h.squadState[0] = 0;
		}
	}
}
