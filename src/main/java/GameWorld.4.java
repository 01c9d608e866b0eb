import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
   boolean running = false;
   ArtOfWar game;
   boolean loaded = false;
   boolean busy2 = false;
   short mapWidth = 120;
   short mapHeight = 120;
   byte[][] collisionMap;
   boolean showingPanel;
   byte cursor;
   byte unitIndex;
   byte[] linkTileX;
   byte[] linkTileY;
   final byte[] actionLimit;
   final byte[] damageBase;
   final byte[] damageSpread;
   final byte[] hitHeights;
   final byte[] damageDivisor;
   final byte[] levelBonuses;
   final byte[] attackPowers;
   final byte[] barMax;
   final byte[] costFood;
   final byte[] costGold;
   final byte[] kindClass;
   final byte[] kindCategory;
   final short[] ranges;
   final byte[] blocksCell;
   final byte[] frameIds;
   byte[][] groupMembers;
   final byte[] keyCodes;
   byte[] costs;
   byte[] tileSprites;
   byte lastTileIndex;
   byte[] queueX;
   byte[] queueY;
   final byte[] maxCharges;
   final byte[] healTime;
   final byte[] nameIds;
   final byte[] labelIds;
   final byte[] bonusDrop;
   byte range;
   final byte[] anchorXs;
   final byte[] anchorYs;
   byte buildingDivisor;
   final byte[][] jitter;
   final byte[][] effectSrcX;
   final byte[][] effectSrcY;
   final byte[][] effectW;
   final byte[][] anchorX2;
   final byte[][] anchorY2;
   final byte[] dirDx;
   final byte[] dirDy;
   final byte[][] altSrcX;
   final byte[][] altSrcY;
   final byte[][] altW;
   final byte[][] altH;
   final byte[][] trailSrc;
   final byte[][] trailW;
   final byte[][] trailH;
   final byte[][] trailDx;
   final byte[][] trailDy;
   byte[] mapTiles;
   byte[] mapFlags;
   byte[] mapHeights;
   byte[] actionType2;
   byte[] mapLinks;
   byte[] linkedIndex;
   byte[] mapDistance;
   byte[] mapVisited;
   byte[] mapParent;
   byte[] mapMarks;
   byte[] mapStates;
   byte[] mapLabels;
   byte pathBlocked;
   byte[][] difficultyTable;
   short[][] distanceMap;
   private static final byte MAX_PATH_LENGTH_LARGE = 50;
   byte[][] pathX;
   byte[][] pathY;
   byte[] pathLengths;
   byte[] blockedCounts;
   byte chosenRoute;
   byte[] pathStatus;
   byte[] pathFlags;
   final byte[][] patterns;
   byte pathBlocked2;
   int curX;
   int curY;
   int pendingCurX;
   int pendingCurY;
   int candX1;
   int candY1;
   int candX2;
   int candY2;
   byte routeMode;
   int savedX;
   int savedY;
   int savedPrevX;
   int savedPrevY;
   int bestCost;
   byte mode2;
   byte[] dirIndex;
   long[] timestamps;
   Graphics graphics;

   // Walks along the edge of blocked tiles, recording each step of the chosen route.
   // Status: 0 = reached a tile cheaper than bestCost, 1 = path full,
   // 2 = came back to the starting position, 3 = left the map.
   final void searchPath() {
        // The length is reset on every call, so a route holds only the steps of the latest walk,
        // and pathStatus records why that walk stopped.
        pathLengths[chosenRoute] = 0;

        // The walker (cur) keeps a wall cell (pendingCur) beside it. If (curX, pendingCurY) is a
        // wall, the wall cell moves into the walker's column. Otherwise the walker steps onto that
        // row, and the step is recorded unless it lands on the unit's link tile.
        if (getTileValue(pendingCurY, curX) != 0) {
            pendingCurX = curX;
        } else {
            curY = pendingCurY;
            if ((curX != linkTileX[unitIndex]) || (curY != linkTileY[unitIndex])) {
                pathX[chosenRoute][pathLengths[chosenRoute]] = (byte) curX;
                pathY[chosenRoute][pathLengths[chosenRoute]] = (byte) curY;
                pathLengths[chosenRoute]++;
            }
        }

        // The start state is kept so the loop can tell when the walk has gone all the way round.
        savedX = curX;
        savedY = curY;
        savedPrevX = pendingCurX;
        savedPrevY = pendingCurY;

        // The loop ends only when both the walker and its wall cell match the start. The wall cell
        // must be compared too, because an inner-corner turn leaves the walker in place.
        do {
            // Let d = pendingCur - cur. cand2 is cur plus d turned a quarter, and cand1 is
            // pendingCur plus the same turn. routeMode decides the turning side. Example: cur
            // (5,5) and wall (5,4) give cand2 (6,5) and cand1 (6,4) in mode 1, but (4,5) and (4,4)
            // in any other mode.
            if (routeMode == 1) {
                candX2 = curX - (pendingCurY - curY);
                candY2 = curY - (curX - pendingCurX);

                candX1 = pendingCurX - (pendingCurY - curY);
                candY1 = pendingCurY - (curX - pendingCurX);
            } else {
                candX2 = curX + (pendingCurY - curY);
                candY2 = curY + (curX - pendingCurX);

                candX1 = pendingCurX + (pendingCurY - curY);
                candY1 = pendingCurY + (curX - pendingCurX);
            }

            // All four coordinates are checked before any collisionMap index, since either
            // candidate can fall off the map. Leaving the map ends the walk with status 3.
            if (candX1 < 0 || candX1 >= mapWidth
                    || candX2 < 0 || candX2 >= mapWidth
                    || candY1 < 0 || candY1 >= mapHeight
                    || candY2 < 0 || candY2 >= mapHeight) {
                pathStatus[chosenRoute] = 3;
                return;
            }

            // This cost test comes before any wall test. A cell cheaper than bestCost ends the
            // walk there and lowers bestCost, so the next success needs a strictly lower value.
            if (collisionMap[candY2][candX2]  < bestCost) {
                curX = candX2;
                curY = candY2;

                bestCost = (short) collisionMap[candY2][candX2] ;
                pathStatus[chosenRoute] = 0;
                return;
            }

            // A cell counts as wall only if its tile value is nonzero and its collisionMap value
            // is above -102.
            if ((getTileValue(candY1, candX1) != 0) && (collisionMap[candY1][candX1]  > -102)) {
                pendingCurX = candX1;
                pendingCurY = candY1;

                // Both cells ahead are wall, which is an inner corner. The walker stays put and
                // its wall cell turns to cand2.
                if ((getTileValue(candY2, candX2) != 0) && (collisionMap[candY2][candX2]  > -102)) {
                    pendingCurX = candX2;
                    pendingCurY = candY2;
                } else {
                    // The wall continues, so the walker steps straight along it.
                    curX = candX2;
                    curY = candY2;

                    if (collisionMap[candY2][candX2]  < bestCost) {
                        bestCost = (short) collisionMap[candY2][candX2] ;
                        pathStatus[chosenRoute] = 0;
                        return;
                    }

                    pathX[chosenRoute][pathLengths[chosenRoute]] = (byte) curX;
                    pathY[chosenRoute][pathLengths[chosenRoute]] = (byte) curY;
                    pathLengths[chosenRoute]++;

                    // This check runs after every append, so the length never passes 50, the row
                    // size of pathX.
                    if (pathLengths[chosenRoute] >= MAX_PATH_LENGTH_LARGE) {
                        pathStatus[chosenRoute] = 1;
                        return;
                    }
                }
            } else {
                // cand1 is open, which is an outer corner. The walker steps diagonally round the
                // end of the wall and keeps the same wall cell.
                curX = candX1;
                curY = candY1;

                if (collisionMap[candY1][candX1]  < bestCost) {
                    bestCost = (short) collisionMap[candY1][candX1] ;
                    pathStatus[chosenRoute] = 0;
                    return;
                }

                pathX[chosenRoute][pathLengths[chosenRoute]] = (byte) curX;
                pathY[chosenRoute][pathLengths[chosenRoute]] = (byte) curY;
                pathLengths[chosenRoute]++;

                if (pathLengths[chosenRoute] >= MAX_PATH_LENGTH_LARGE) {
                    pathStatus[chosenRoute] = 1;
                    return;
                }
            }

        } while (curX != savedX || curY != savedY
                || pendingCurX != savedPrevX || pendingCurY != savedPrevY);

        // Status 2 means a full circuit was made without finding a cheaper cell.
        pathStatus[chosenRoute] = 2;
    }

   public GameWorld(ArtOfWar game) {
      // Passing false means key events are not suppressed, so keyPressed and related handlers
      // still get them.
      super(false);
      byte[] flags = {1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1};
      // These 14-entry tables are indexed by the same kind. Entries 6–11 mostly repeat entries
      // 0–5.
      actionLimit = new byte[]{5, 20, 4, 17, 25, 25, 5, 20, 4, 17, 25, 25, 5, 5};
      damageBase = new byte[]{3, 12, 4, 20, 50, 35, 3, 12, 4, 20, 50, 35, 5, 5};
      damageSpread = new byte[]{3, 5, 5, 10, 10, 15, 2, 5, 5, 10, 10, 15, 3, 3};
      hitHeights = new byte[]{5, 6, 6, 7, 8, 8, 5, 6, 6, 7, 8, 8, 8, 8};
      damageDivisor = new byte[]{8, 11, 10, 1, 13, 13, 8, 11, 10, 1, 13, 13, 8, 8};
      levelBonuses = new byte[]{40, 40, 60, 80, 1, 50, 40, 40, 70, 80, 1, 50, 1, 1};
      attackPowers = new byte[]{6, 7, 3, 5, 5, 6, 6, 7, 4, 5, 1, 6, 3, 3};
      barMax = new byte[]{20, 40, 50, 60, 70, 80, 20, 40, 50, 60, 70, 80, 80, 80};
      costFood = new byte[]{4, 4, 10, 25, 0, 20, 4, 6, 10, 20, 0, 20, 0, 0};
      costGold = new byte[]{2, 8, 15, 10, 0, 25, 2, 4, 5, 10, 0, 20, 0, 0};
      kindClass = new byte[]{4, 6, 4, 5, 7, 7, 4, 6, 4, 5, 7, 7, 4, 4};
      kindCategory = new byte[]{3, 1, 3, 2, 2, 2, 3, 1, 3, 2, 2, 2, 3, 3};
      // Every value here is a perfect square, for example 64 = 8² and 144 = 12².
      ranges = new short[]{64, 81, 81, 121, 64, 144, 64, 81, 81, 121, 64, 144, 64, 64};
      blocksCell = new byte[]{1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0};
      frameIds = new byte[]{52, 50, 52, 51, 51, 51, 52, 50, 52, 51, 51, 51, 52, 52};
      groupMembers = new byte[10][20];
      keyCodes = new byte[]{1, 3, 7, 9};
      costs = new byte[]{1, 5, 6, 2, 3, 4, 7};
      tileSprites = new byte[]{11, 15, 16, 12, 13, 14, 17};
      // costs and tileSprites are parallel arrays, so this gives 6, the last index of both.
      lastTileIndex = (byte) (costs.length - 1);
      queueX = new byte[100];
      queueY = new byte[100];
      // These 18-entry tables share one index. Entries 0, 8, 9 and 10 are zero in all five of
      // them.
      maxCharges = new byte[]{0, 100, 40, 60, 100, 40, 40, 80, 0, 0, 0, 100, 40, 60, 100, 40, 40, 80};
      healTime = new byte[]{0, 50, 20, 30, 40, 20, 20, 30, 0, 0, 0, 50, 20, 30, 40, 20, 20, 30};
      nameIds = new byte[]{0, 100, 50, 60, 60, 10, 40, 30, 0, 0, 0, 50, 50, 30, 30, 10, 30, 30};
      labelIds = new byte[]{0, 60, 10, 50, 10, 40, 10, 50, 0, 0, 0, 50, 10, 30, 10, 30, 10, 30};
      bonusDrop = new byte[]{0, 0, 0, 0, 12, 0, 0, 4, 0, 0, 0, 0, 0, 0, 13, 0, 0, 10};
      range = 20;
      anchorXs = GameTables.animI;
      anchorYs = GameTables.animJ;
      buildingDivisor = 5;
      jitter = new byte[][]{{0, 1, 4, 3, 0}, {1, 6, 2, 5, 1}, {3, 0, 5, 0, 4}, {1, 2, 6, 0, 2}, {6, 7, 0, 5, 3}};
      effectSrcX = new byte[][]{new byte[0], {0, 17, 31, 41, 50}, {0, 27, 52, 71, 93}, {0, 14, 24, 39, 0}, {0, 27, 52, 71, 93}, {0, 27, 52, 71, 93}, {0, 1, 4, 8, 11, 12, 15, 19}, {0, 2, 7, 13, 18, 20, 25, 31}, {0, 7, 13, 17, 23, 29, 36, 40}, {0, 10, 13, 17, 23, 33, 36, 40}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]};
      effectSrcY = new byte[][]{new byte[0], {17, 14, 10, 9, 10}, {27, 25, 19, 22, 20}, {14, 10, 15, 14, 0}, {27, 25, 19, 22, 20}, {27, 25, 19, 22, 20}, {1, 3, 4, 3, 1, 3, 4, 3}, {2, 5, 6, 5, 2, 5, 6, 5}, {7, 6, 4, 6, 6, 7, 4, 6}, {2, 3, 4, 3, 2, 3, 4, 3}, new byte[0], new byte[0], new byte[0], new byte[0]};
      effectW = new byte[][]{new byte[0], {14, 14, 14, 14, 14}, {25, 25, 25, 25, 25}, {8, 8, 8, 8, 0}, {25, 25, 25, 25, 25}, {25, 25, 25, 25, 25}, {3, 3, 3, 3, 3, 3, 3, 3, 3}, {5, 5, 5, 5, 5, 5, 5, 5, 5}, {5, 5, 5, 5, 5, 5, 5, 5}, {3, 2, 2, 2, 3, 2, 2, 2}, new byte[0], new byte[0], new byte[0], new byte[0]};
      anchorX2 = new byte[][]{new byte[0], {8, 7, 5, 4, 5}, {13, 12, 10, 10, 9}, {3, 9, 5, 2, 0}, {13, 12, 10, 10, 9}, {13, 12, 10, 10, 9}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {5, 20, 20, 20, 6, 0, -5, 1}, {7, 21, 23, 22, 7, -2, -4, 1}, {1, 4, 5, 5, 2, -1, -1, -1}, {6, 5, 4, 6, 6, 12, 13, 12}, {7, 9, 7, 10, 8, 12, 11, 12}, {-5, 6, 9, 7, 0, -9, -13, -12}, {-2, 5, 10, 8, 0, -10, -14, -12}};
      anchorY2 = new byte[][]{new byte[0], {10, 12, 14, 16, 18}, {14, 16, 18, 20, 22}, {2, 2, 2, 2, 0}, {0, 2, 4, 6, 8}, {0, 2, 4, 6, 8}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {11, 8, 1, -2, -2, -2, 2, 9}, {13, 8, 4, 0, -7, -3, 4, 11}, {4, 4, 2, 0, -2, 0, 2, 4}, {2, 3, 4, 5, 7, 6, 4, 3}, {3, 4, 4, 6, 6, 5, 3, 4}, {13, 11, 6, 2, -2, 1, 7, 10}, {12, 11, 4, 0, -5, -4, 5, 9}};
      // There are eight directions, each moving 2 on every axis it changes. Index 0 is (0,+2), 2
      // is (+2,0), 4 is (0,-2) and 6 is (-2,0).
      dirDx = new byte[]{0, 2, 2, 2, 0, -2, -2, -2};
      dirDy = new byte[]{2, 2, 0, -2, -2, -2, 0, 2};
      altSrcX = new byte[][]{{0, 5, 11, 18, 26, 34}, {0, 5, 11, 18, 26, 34}};
      altSrcY = new byte[][]{{24, 24, 24, 24, 24, 24}, {32, 32, 32, 32, 32, 32}};
      altW = new byte[][]{{5, 6, 7, 8, 8, 7}, {5, 6, 7, 8, 8, 7}};
      altH = new byte[][]{{8, 7, 6, 5, 5, 5}, {8, 7, 6, 5, 5, 5}};
      trailSrc = new byte[][]{{0, 5, 11, 39}, {5, 11, 18, 27}, new byte[0]};
      trailW = new byte[][]{{5, 6, 7, 9}, {6, 7, 9, 12}, new byte[0]};
      trailH = new byte[][]{{10, 10, 10, 10}, {10, 10, 10, 10}, new byte[0]};
      trailDx = new byte[][]{{0, -2, -1, -2, -2, 1, 2, 3}, {0, -3, -4, -3, 0, 6, 4, 6}};
      trailDy = new byte[][]{{-6, -4, -3, 0, 0, -4, -4, -6}, {-7, -7, -3, 0, 0, 0, -2, -7}};
      // The 102-slot map arrays are parallel and indexed the same way.
      mapTiles = new byte[102];
      mapFlags = new byte[102];
      mapHeights = new byte[102];
      actionType2 = new byte[102];
      mapLinks = new byte[102];
      linkedIndex = new byte[102];
      mapDistance = new byte[102];
      mapVisited = new byte[102];
      mapParent = new byte[102];
      mapMarks = new byte[102];
      mapStates = new byte[102];
      mapLabels = new byte[102];
      pathBlocked = 0;
      // This is a 19×19 grid whose only 0 is at the centre, [9][9].
      difficultyTable = new byte[][]{
              {90, 90, 90, 90, 90, 90, 59, 49, 49, 49, 49, 49, 39, 90, 90, 90, 90, 90, 90},
              {90, 90, 90, 90, 90, 59, 59, 48, 48, 48, 48, 48, 39, 39, 90, 90, 90, 90, 90},
              {90, 90, 90, 90, 59, 59, 58, 47, 47, 47, 47, 47, 38, 39, 39, 90, 90, 90, 90},
              {90, 90, 90, 59, 59, 58, 57, 47, 46, 46, 46, 47, 37, 38, 39, 39, 90, 90, 90},
              {90, 90, 59, 59, 58, 57, 57, 56, 45, 45, 45, 36, 37, 37, 38, 39, 39, 90, 90},
              {90, 69, 59, 58, 57, 57, 56, 55, 44, 44, 44, 35, 36, 37, 37, 38, 39, 29, 90},
              {69, 69, 68, 67, 57, 56, 55, 54, 53, 43, 33, 34, 35, 36, 37, 27, 28, 29, 29},
              {69, 68, 67, 67, 66, 55, 54, 53, 52, 42, 32, 33, 34, 35, 26, 27, 27, 28, 29},
              {69, 68, 67, 66, 65, 64, 63, 52, 51, 41, 31, 32, 23, 24, 25, 26, 27, 28, 29},
              {69, 68, 67, 66, 65, 64, 63, 62, 61, 0, 21, 22, 23, 24, 25, 26, 27, 28, 29},
              {69, 68, 67, 66, 65, 64, 63, 72, 71, 1, 11, 12, 23, 24, 25, 26, 27, 28, 29},
              {69, 68, 67, 67, 66, 75, 74, 73, 72, 2, 12, 13, 14, 15, 26, 27, 27, 28, 29},
              {69, 69, 68, 67, 77, 76, 75, 74, 73, 3, 13, 14, 15, 16, 17, 27, 28, 29, 29},
              {90, 69, 79, 78, 77, 77, 76, 75, 4, 4, 4, 15, 16, 17, 17, 18, 19, 29, 90},
              {90, 90, 79, 79, 78, 77, 77, 76, 5, 5, 5, 16, 17, 17, 18, 19, 19, 90, 90},
              {90, 90, 90, 79, 79, 78, 77, 7, 6, 6, 6, 7, 17, 18, 19, 19, 90, 90, 90},
              {90, 90, 90, 90, 79, 79, 78, 7, 7, 7, 7, 7, 18, 19, 19, 90, 90, 90, 90},
              {90, 90, 90, 90, 90, 79, 79, 8, 8, 8, 8, 8, 19, 19, 90, 90, 90, 90, 90},
              {90, 90, 90, 90, 90, 90, 79, 9, 9, 9, 9, 9, 19, 90, 90, 90, 90, 90, 90}
      };

      // Each entry is round(sqrt((11·row)² + (22·col)²)), so a column step counts twice a row
      // step. For example, [3][4] = 94 ≈ sqrt(33² + 88²).
      distanceMap = new short[][]{
              {0, 22, 44, 66, 88, 110, 132, 154, 176, 198},
              {11, 25, 45, 67, 89, 111, 132, 154, 176, 198},
              {22, 31, 49, 70, 91, 112, 134, 156, 177, 199},
              {33, 40, 55, 74, 94, 115, 136, 157, 179, 201},
              {44, 49, 62, 79, 98, 118, 139, 160, 181, 203},
              {55, 59, 70, 86, 104, 123, 143, 164, 184, 205},
              {66, 70, 79, 93, 110, 128, 148, 168, 188, 209},
              {77, 80, 89, 101, 117, 134, 153, 172, 192, 212},
              {88, 91, 98, 110, 124, 141, 159, 177, 197, 217},
              {99, 101, 108, 119, 132, 148, 165, 183, 202, 221}
      };
      // The first dimension is 3 routes, matching the three rows of patterns. The second must stay
      // MAX_PATH_LENGTH_LARGE, because searchPath appends until that length.
      pathX = new byte[3][50];
      pathY = new byte[3][50];
      pathLengths = new byte[3];
      blockedCounts = new byte[3];
      pathStatus = new byte[3];
      pathFlags = new byte[3];
      // Each row is a rotation of 0, 1, 2, so every row names all three routes exactly once.
      patterns = new byte[][]{{0, 1, 2}, {1, 2, 0}, {2, 0, 1}};
      pathBlocked2 = 0;
      mode2 = 0;
      dirIndex = new byte[]{0, 0, 0, 1, 1, 1};
      timestamps = new long[10];
      graphics = this.getGraphics();
      this.game = game;
      this.setFullScreenMode(true);
   }
}
