import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable
{
  boolean running = false;
  BattleLogic hud;
  boolean ready = false;
  boolean canAct;
  boolean paused = false;
  boolean loaded = false;

  byte phase = 2;
  byte[][] map;
  byte unitIndex;

  byte unitType;
  byte[] unitTypes;
  byte[] linkTileX;
  byte[] linkTileY;

  byte[] facing;

  byte[] killerIds;

  /**
   * Sized 102 so that any map value from 0 to 101 can index it directly.
   */
  byte[] hitPoints = new byte[102];
  byte[] cellX = new byte[102];
  byte[] cellY = new byte[102];
  byte[] mode = new byte[102];

  byte[] engaged;
  byte[] pathLength;
  byte[][] pathXs;
  byte[][] pathYs;
  byte[] pathStep;

  /**
   * Side 0 owns slots 0..49 and side 1 owns slots 50..99 of each cell's list.
   */
  final byte[] slotStartA = new byte[]{0, 50};
  byte[][][] slotMap;
  final byte[] slotStartB = new byte[]{0, 50};
  byte[][][] unitSlotsB;

  /**
   * Indexed by unitType. Each value is the allowed facing error in eighth turns.
   */
  final byte[] unitAttackRanges = new byte[]
      {1, 0, 3, 0, 0, 0, 1, 0, 3, 0, 0, 0, 3, 3};

  final byte[] hitHeights;

  final short[] ranges;

  final byte[] blocksCell;

  byte[] spawnX;
  byte[] spawnY;
  byte[] buildingHealth;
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

  byte savedTile;
  byte retryCount;
  byte pathBlocked;
  boolean needsRetry;

  int distSq;
  int rangeLimit;

  int deltaY2;

  byte[][] difficultyTable;

  byte targetIndex;
  byte targetPosX;
  byte targetPosY;
  byte foundIndex;
  byte offsetX;
  byte offsetYCell;
  byte tileCode;
  byte minRange;

  byte targetHealth;
  byte selectedX;
  byte selectedY;
  boolean inAttackRange;
  boolean seekingSlot;
  boolean targetIsBuilding;
  byte[][] pathX;
  byte[][] pathY;

  byte[] pathLengths;

  byte bestPattern;
  byte pathBlocked2;

  byte swapLength;

  byte[] swapRow;

  int rowIndex;
  int colIndex;
  int slotIndex;
  int minCellX;
  int maxCellX;
  int minCellY;
  int maxCellY;

  int bestDistSq;
  int candidateDistSq;

  byte bestTarget;
  byte candidateIndex;

  boolean attackMode;

  int tileValue;
  int rangeDiff;
  int rangeOther;

  final void updateUnit()
  {
    try
    {
      unitType = unitTypes[unitIndex];

      retryCount = 0;

      savedTile = map[linkTileY[unitIndex]][linkTileX[unitIndex]];

      map[linkTileY[unitIndex]][linkTileX[unitIndex]] = (byte)0;

      pathBlocked2 = (byte)0;
      mapHeights[unitIndex] = (byte)0;
      actionType2[unitIndex] = (byte)0;

      do
      {
        needsRetry = false;

        // pathBlocked is consumed on the first pass only. Later passes see 0.
        if (pathBlocked == (byte)1)
        {
          pathBlocked = (byte)0;

          if (pathStep[unitIndex] > (byte)0)
          {
            planMove();

            if (pathBlocked2 == (byte)1)
            {
              mapFlags[unitIndex] = (byte)1;

              mapHeights[unitIndex] = (byte)0;

              break;
            }
          } else
          {
            mapFlags[unitIndex] = (byte)1;
          }
        }

        actionType2[unitIndex] = (byte)0;
        // Direction defaults to the current facing. It is replaced by the target's direction only
        // when checkTarget finds the target in reach.
        mapLinks[unitIndex] = facing[unitIndex];

        // A nonzero killerIds entry points the unit at that index in state 3, unless its state is
        // 1, 2 or 4. The entry is cleared at the end of every pass.
        if (killerIds[unitIndex] > (byte)0 &&
            mapTiles[unitIndex] != (byte)1 &&
            mapTiles[unitIndex] != (byte)2 &&
            mapTiles[unitIndex] != (byte)4)
        {
          mapTiles[unitIndex] = (byte)3;
          mapDistance[unitIndex] = killerIds[unitIndex];
        }

        if (mapFlags[unitIndex] == (byte)1)
        {
          if (mapTiles[unitIndex] == (byte)1)
          {
            pathStep[unitIndex] = (byte)0;

            planMove();

            if (pathLength[unitIndex] > (byte)0)
            {
              mapFlags[unitIndex] = (byte)2;
            } else
            {
              mapFlags[unitIndex] = (byte)3;

              if (pathBlocked2 == (byte)1)
              {
                mapFlags[unitIndex] = (byte)1;
                mapHeights[unitIndex] = (byte)0;
              }
            }
          }

          if (mapTiles[unitIndex] == (byte)0)
          {
            attackMode = false;

            findTarget();

            // A positive bestTarget is a unit index and a negative one is a building index,
            // negated.
            if (bestTarget > (byte)0)
            {
              mapDistance[unitIndex] = bestTarget;

              mapTiles[unitIndex] = (byte)3;

              hud.markArea(linkTileX[unitIndex], linkTileY[unitIndex],
                  (byte)6, phase, mapDistance[unitIndex]);
            } else if (bestTarget < (byte)0)
            {
              mapDistance[unitIndex] = (byte)(-1 * bestTarget);

              mapTiles[unitIndex] = (byte)5;
            } else if (bestTarget != (byte)0)
            {
              mapTiles[unitIndex] = (byte)0;

              mapFlags[unitIndex] = (byte)1;
              mapHeights[unitIndex] = (byte)0;
            }
          }

          if (mapTiles[unitIndex] == (byte)2)
          {
            seekingSlot = false;
            targetIsBuilding = false;
            targetIndex = mapDistance[unitIndex];

            checkTarget();

            if (foundIndex != (byte)-1)
            {
              mapFlags[unitIndex] = (byte)3;
            } else
            {
              pathStep[unitIndex] = (byte)0;
              mapVisited[unitIndex] = linkTileX[mapDistance[unitIndex]];
              mapParent[unitIndex] = linkTileY[mapDistance[unitIndex]];

              planMove();

              if (pathLength[unitIndex] > (byte)0)
              {
                mapFlags[unitIndex] = (byte)2;
              } else
              {
                mapFlags[unitIndex] = (byte)3;

                if (pathBlocked2 == (byte)1)
                {
                  mapFlags[unitIndex] = (byte)1;
                  mapHeights[unitIndex] = (byte)0;
                }
              }
            }
          }

          if (mapTiles[unitIndex] == (byte)3 ||
              mapTiles[unitIndex] == (byte)6)
          {
            if (killerIds[unitIndex] > (byte)0)
            {
              hud.markArea(linkTileX[unitIndex], linkTileY[unitIndex],
                  (byte)6, phase, mapDistance[unitIndex]);
            }

            seekingSlot = false;
            targetIsBuilding = false;
            targetIndex = mapDistance[unitIndex];

            checkTarget();

            if (foundIndex != (byte)-1)
            {
              mapFlags[unitIndex] = (byte)3;
            } else
            {
              attackMode = false;
              mapLabels[unitIndex] = (byte)2;

              findTarget();

              if (bestTarget != (byte)0)
              {
                mapDistance[unitIndex] = bestTarget;
                mapFlags[unitIndex] = (byte)3;

              } else if (blocksCell[unitType] != (byte)0)
              {
                if (mapDistance[unitIndex] > (byte)0 &&
                    hitPoints[mapDistance[unitIndex]] > (byte)0)
                {
                  distSq = ((linkTileX[unitIndex] -
                      linkTileX[mapDistance[unitIndex]]) *
                      (linkTileX[unitIndex] -
                          linkTileX[mapDistance[unitIndex]])) +
                      ((linkTileY[unitIndex] -
                          linkTileY[mapDistance[unitIndex]]) *
                          (linkTileY[unitIndex] -
                              linkTileY[mapDistance[unitIndex]]));
                } else
                {
                  // A dead or missing target gets 10000, which exceeds both limits below, so the
                  // unit drops the chase and retries from state 0.
                  distSq = 10000;
                }

                if (mapTiles[unitIndex] == (byte)6)
                {
                  // State 6 chases within a squared distance of 256, which is 16 tiles. Other
                  // states use the type's ranges value, which is compared against the same squared
                  // distance.
                  rangeLimit = 256;
                } else
                {
                  rangeLimit = ranges[unitType];
                }

                if (rangeLimit >= distSq)
                {
                  pathStep[unitIndex] = (byte)0;

                  mapVisited[unitIndex] = linkTileX[mapDistance[unitIndex]];
                  mapParent[unitIndex] = linkTileY[mapDistance[unitIndex]];

                  planMove();

                  if (pathLength[unitIndex] > (byte)0)
                  {
                    mapFlags[unitIndex] = (byte)2;
                  } else
                  {
                    mapFlags[unitIndex] = (byte)3;

                    if (pathBlocked2 == (byte)1)
                    {
                      mapFlags[unitIndex] = (byte)1;
                      mapHeights[unitIndex] = (byte)0;
                    }
                  }
                } else
                {
                  mapDistance[unitIndex] = (byte)-1;
                  mapTiles[unitIndex] = (byte)0;
                  mapFlags[unitIndex] = (byte)1;
                  needsRetry = true;
                  retryCount++;
                }
              }
            }

            // State 6 only lasts for this one evaluation, using the wider chase limit, and then
            // becomes ordinary state 3.
            if (mapTiles[unitIndex] == (byte)6)
            {
              mapTiles[unitIndex] = (byte)3;
            }
          }

          if (mapTiles[unitIndex] == (byte)4 ||
              mapTiles[unitIndex] == (byte)5)
          {
            seekingSlot = false;
            targetIsBuilding = true;
            targetIndex = mapDistance[unitIndex];

            checkTarget();

            if (foundIndex != (byte)-1)
            {
              mapFlags[unitIndex] = (byte)3;
            } else if (mapTiles[unitIndex] == (byte)4)
            {
              pathStep[unitIndex] = (byte)0;
              mapVisited[unitIndex] = spawnX[mapDistance[unitIndex]];
              mapParent[unitIndex] = spawnY[mapDistance[unitIndex]];

              planMove();

              if (pathLength[unitIndex] > (byte)0)
              {
                mapFlags[unitIndex] = (byte)2;
              } else
              {
                mapFlags[unitIndex] = (byte)3;

                if (pathBlocked2 == (byte)1)
                {
                  mapFlags[unitIndex] = (byte)1;
                  mapHeights[unitIndex] = (byte)0;
                }
              }
            } else
            {
              mapDistance[unitIndex] = (byte)-1;
              mapTiles[unitIndex] = (byte)0;
              mapFlags[unitIndex] = (byte)1;
              needsRetry = true;
              retryCount++;
            }
          }
        }

        if (mapFlags[unitIndex] == (byte)2)
        {
          if (
              mapTiles[unitIndex] == (byte)2 ||
                  mapTiles[unitIndex] == (byte)3 ||
                  mapTiles[unitIndex] == (byte)4)
          {
            seekingSlot = false;

            if (mapTiles[unitIndex] == (byte)4)
            {
              targetIsBuilding = true;
            } else
            {
              targetIsBuilding = false;
            }

            targetIndex = mapDistance[unitIndex];

            checkTarget();

            if (foundIndex != (byte)-1)
            {
              mapFlags[unitIndex] = (byte)3;
            }
          }

          if (mapFlags[unitIndex] != (byte)3)
          {
            if ((mapTiles[unitIndex] == (byte)1 ||
                mapTiles[unitIndex] == (byte)2 ||
                mapTiles[unitIndex] == (byte)3 ||
                mapTiles[unitIndex] == (byte)4) &&
                engaged[unitIndex] == (byte)0)
            {
              attackMode = true;

              // Types 0, 6, 2 and 8 get label 0, so their in-range search during a move also
              // considers buildings.
              if (
                  unitType == (byte)0 ||
                      unitType == (byte)6 ||
                      unitType == (byte)2 ||
                      unitType == (byte)8)
              {
                mapLabels[unitIndex] = (byte)0;
              } else
              {
                mapLabels[unitIndex] = (byte)2;
              }

              findTarget();

              if (bestTarget != (byte)0)
              {
                actionType2[unitIndex] = (byte)2;
                linkedIndex[unitIndex] = bestTarget;
              }
            }

            if (pathStep[unitIndex] < pathLength[unitIndex])
            {
              mapHeights[unitIndex] = (byte)1;

              if (mapTiles[unitIndex] == (byte)2 ||
                  mapTiles[unitIndex] == (byte)3 ||
                  mapTiles[unitIndex] == (byte)4)
              {
                rangeLimit = mapVisited[unitIndex] - linkTileX[unitIndex];
                deltaY2 = mapParent[unitIndex] - linkTileY[unitIndex];

                // rangeLimit is reused here as the x distance to the destination. Walking stops
                // once the squared distance is below (hitHeights - 1) squared. For hitHeights 3
                // that means a squared distance below 4.
                if (rangeLimit * rangeLimit + deltaY2 * deltaY2 <
                    (hitHeights[unitType] - 1) * (hitHeights[unitType] - 1))
                {
                  mapFlags[unitIndex] = (byte)3;
                }
              }
            } else
            {
              mapFlags[unitIndex] = (byte)3;
              pathStep[unitIndex] = (byte)0;
              pathLength[unitIndex] = (byte)0;
              mapHeights[unitIndex] = (byte)0;
            }
          }
        }

        if (mapFlags[unitIndex] == (byte)3)
        {
          mapHeights[unitIndex] = (byte)0;

          if (mapTiles[unitIndex] == (byte)1)
          {
            // State 1 ends only when the unit stands exactly on mapMarks, mapStates. Otherwise it
            // replans.
            if (
                mapMarks[unitIndex] == linkTileX[unitIndex] &&
                    mapStates[unitIndex] == linkTileY[unitIndex])
            {
              mapTiles[unitIndex] = (byte)0;
              mapFlags[unitIndex] = (byte)1;
            } else
            {
              mapFlags[unitIndex] = (byte)1;
              needsRetry = true;
              retryCount++;
            }
          }

          if (mapTiles[unitIndex] == (byte)2 ||
              mapTiles[unitIndex] == (byte)3)
          {
            seekingSlot = true;
            targetIsBuilding = false;
            targetIndex = mapDistance[unitIndex];

            checkTarget();

            if (foundIndex != (byte)-1)
            {
              linkedIndex[unitIndex] = mapDistance[unitIndex];
              mapLinks[unitIndex] = foundIndex;

              if (engaged[unitIndex] == (byte)0)
              {
                actionType2[unitIndex] = (byte)2;
              }
            } else
            {
              if (mapTiles[unitIndex] == (byte)2)
              {
                mapTiles[unitIndex] = (byte)3;
              }

              actionType2[unitIndex] = (byte)0;

              mapFlags[unitIndex] = (byte)1;

              needsRetry = true;
              retryCount++;
            }
          }

          if (mapTiles[unitIndex] == (byte)5)
          {
            attackMode = false;
            mapLabels[unitIndex] = (byte)2;

            findTarget();

            if (bestTarget > (byte)0)
            {
              mapDistance[unitIndex] = bestTarget;
              mapTiles[unitIndex] = (byte)3;
              mapFlags[unitIndex] = (byte)1;
              needsRetry = true;
              retryCount++;
            }
          }

          if ((mapTiles[unitIndex] == (byte)4 ||
              mapTiles[unitIndex] == (byte)5) &&
              mapFlags[unitIndex] == (byte)3)
          {
            seekingSlot = true;
            targetIsBuilding = true;
            targetIndex = mapDistance[unitIndex];

            checkTarget();

            if (foundIndex != (byte)-1)
            {
              // Building links are stored negated so they can be told apart from unit indices.
              linkedIndex[unitIndex] = (byte)(-1 * mapDistance[unitIndex]);
              mapLinks[unitIndex] = foundIndex;

              if (engaged[unitIndex] == (byte)0)
              {
                actionType2[unitIndex] = (byte)2;
              }
            } else
            {
              mapTiles[unitIndex] = (byte)0;
              actionType2[unitIndex] = (byte)0;
              mapFlags[unitIndex] = (byte)1;
              needsRetry = true;
              retryCount++;
            }
          }
        }

        killerIds[unitIndex] = (byte)0;

        // Each pass adds at most one retry, so the loop runs at most five passes. After that the
        // unit keeps whatever state the last pass left.
        if (retryCount == (byte)5)
        {
          needsRetry = false;
        }
      } while (needsRetry);

      pathBlocked = (byte)0;
      map[linkTileY[unitIndex]][linkTileX[unitIndex]] = savedTile;

      // mapLabels cycles 0, 1, 2 across updates. findTarget only scans buildings when it is 0, so
      // an idle unit looks for buildings on every third update.
      mapLabels[unitIndex]++;

      if (mapLabels[unitIndex] == (byte)3)
      {
        mapLabels[unitIndex] = (byte)0;
      }
    } catch (Exception e)
    {
    }
  }

  final void checkTarget()
  {
    try
    {
      // -1 means the target is absent, dead or out of reach. Index 0 is never treated as a target.
      foundIndex = (byte)-1;

      if (targetIsBuilding)
      {
        targetHealth = buildingHealth[targetIndex];
      } else
      {
        targetHealth = hitPoints[targetIndex];
      }
    } catch (Exception e0)
    {
    }

    try
    {
      if (targetIndex > (byte)0 && targetHealth > (byte)0)
      {
        if (targetIsBuilding)
        {
          targetPosX = spawnX[targetIndex];
          targetPosY = spawnY[targetIndex];
        } else
        {
          targetPosX = linkTileX[targetIndex];
          targetPosY = linkTileY[targetIndex];
        }

        offsetX = (byte)(targetPosX - linkTileX[unitIndex]);
        offsetYCell = (byte)(targetPosY - linkTileY[unitIndex]);

        if (-1 * hitHeights[unitType] <= offsetX &&
            offsetX <= hitHeights[unitType] &&
            -1 * hitHeights[unitType] <= offsetYCell &&
            offsetYCell <= hitHeights[unitType])
        {
          // tens digit: direction to the target, units digit: distance
          tileCode = difficultyTable[9 + offsetYCell][9 + offsetX];

          if (tileCode < (byte)90 &&
              tileCode % 10 <= hitHeights[unitType])
          {
            if (seekingSlot)
            {
              foundIndex = (byte)(tileCode / 10);
              inAttackRange = false;

              // shortest turn between facing and target direction, 8 directions
              rangeDiff = (byte)(facing[unitIndex] - foundIndex);

              // The turn wraps around eight directions. With facing 7 and target direction 1, the
              // difference is 6 and the other way round is 2, so minRange is 2.
              if (rangeDiff < 0)
              {
                rangeDiff = 0 - rangeDiff;
              }

              rangeOther = 8 - rangeDiff;

              if (rangeDiff < rangeOther)
              {
                minRange = (byte)rangeDiff;
              } else
              {
                minRange = (byte)rangeOther;
              }

              // unitAttackRanges gives the number of eighth turns a unit type may be off its
              // facing and still strike. 0 means it must face the target exactly.
              if (minRange <= unitAttackRanges[unitType])
              {
                inAttackRange = true;
              } else
              {
                inAttackRange = false;
              }
            } else
            {
              // Without seekingSlot, foundIndex only signals "in reach" and carries no direction.
              foundIndex = (byte)1;
            }
          }
        }
      }
    } catch (Exception e2)
    {
    }
  }

  final void findTarget()
  {
    try
    {
      bestDistSq = 10000;
      bestTarget = (byte)0;

      minCellX = cellX[unitIndex];
      maxCellX = cellX[unitIndex];
      minCellY = cellY[unitIndex];
      maxCellY = cellY[unitIndex];

      // The window grows by one cell only when the unit's reach crosses its own cell border, and
      // only toward one side per axis. Cells are 20 tiles wide and 6 per axis. With linkTileX 41,
      // cellX 2 and hitHeights 3, 38 < 40, so cell 1 is added.
      if (linkTileX[unitIndex] - hitHeights[unitType] <
          20 * cellX[unitIndex])
      {
        if (minCellX > 0)
        {
          minCellX--;
        }
      } else if (linkTileX[unitIndex] + hitHeights[unitType] >=
          20 * (cellX[unitIndex] + 1))
      {
        if (maxCellX < 5)
        {
          maxCellX++;
        }
      }

      if (linkTileY[unitIndex] - hitHeights[unitType] <
          20 * cellY[unitIndex])
      {
        if (minCellY > 0)
        {
          minCellY--;
        }
      } else if (linkTileY[unitIndex] + hitHeights[unitType] >=
          20 * (cellY[unitIndex] + 1))
      {
        if (maxCellY < 5)
        {
          maxCellY++;
        }
      }

      for (rowIndex = minCellY; rowIndex <= maxCellY; rowIndex++)
      {
        for (colIndex = minCellX; colIndex <= maxCellX; colIndex++)
        {
          // 1 - phase selects the other side's half of the slot array. For phase 0 that is slots
          // 50..99, for phase 1 slots 0..49. A zero entry ends the list early.
          slotIndex = slotStartA[1 - phase];

          while ((candidateIndex = slotMap[rowIndex][colIndex][slotIndex]) != (byte)0 &&
              slotIndex < slotStartA[1 - phase] + 50)
          {
            targetIndex = candidateIndex;
            seekingSlot = true;
            targetIsBuilding = false;

            checkTarget();

            if (foundIndex != (byte)-1)
            {
              if (!attackMode ||
                  (attackMode &&
                      inAttackRange))
              {
                candidateDistSq = offsetX * offsetX +
                    offsetYCell * offsetYCell;

                // The strict comparison keeps the first candidate on a tie. The starting value of
                // 10000 is larger than any squared offset the 19 by 19 table allows (at most 162).
                if (bestDistSq > candidateDistSq)
                {
                  bestDistSq = candidateDistSq;
                  bestTarget = candidateIndex;
                }
              }
            }

            slotIndex++;
          }
        }
      }

      if (bestTarget == (byte)0)
      {
        if (mapLabels[unitIndex] == (byte)0)
        {
          for (rowIndex = minCellY; rowIndex <= maxCellY; rowIndex++)
          {
            for (colIndex = minCellX; colIndex <= maxCellX; colIndex++)
            {
              slotIndex = slotStartB[1 - phase];

              while ((candidateIndex = unitSlotsB[rowIndex][colIndex][slotIndex]) !=
                  (byte)0 && slotIndex < slotStartA[1 - phase] + 50)
              {
                targetIndex = candidateIndex;
                seekingSlot = true;
                targetIsBuilding = true;

                checkTarget();

                if (foundIndex != (byte)-1)
                {
                  if (!attackMode ||
                      (attackMode &&
                          inAttackRange))
                  {
                    candidateDistSq =
                        offsetX * offsetX + offsetYCell * offsetYCell;

                    if (bestDistSq > candidateDistSq)
                    {
                      bestDistSq = candidateDistSq;
                      // buildings are reported as negative indices
                      bestTarget = (byte)(-1 * candidateIndex);
                    }
                  }
                }

                slotIndex++;
              }
            }
          }
        }
      }
    } catch (Exception e1)
    {
    }
  }

  /**
   * Array references are exchanged rather than copied. Afterwards pathX[bestPattern] holds the
   * unit's previous buffers, so neither side loses its storage.
   */
  final void swapUnitPaths()
  {
    swapRow = pathXs[unitIndex];
    pathXs[unitIndex] = pathX[bestPattern];
    pathX[bestPattern] = swapRow;

    swapRow = pathYs[unitIndex];
    pathYs[unitIndex] = pathY[bestPattern];
    pathY[bestPattern] = swapRow;

    swapLength = pathLength[unitIndex];
    pathLength[unitIndex] = pathLengths[bestPattern];
    pathLengths[bestPattern] = swapLength;
  }

  final int getTileValue(int y, int x)
  {
    tileValue = map[y][x];

    if (tileValue > 0 && tileValue <= 100)
    {
      // units in modes 1 and 2 only count when next to the selected cell
      if (mode[tileValue] != (byte)1 && mode[tileValue] != (byte)2 ||
          (selectedX - x <= 1 && selectedX - x >= -1 &&
              selectedY - y <= 1 && selectedY - y >= -1))
      {
        return tileValue;
      } else
      {
        return 0;
      }
    } else if (tileValue == 101)
    {
      // 101 reads as an empty tile. Other values outside 1..100 are returned unchanged.
      return 0;
    }

    return tileValue;
  }
}
