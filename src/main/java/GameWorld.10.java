import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

// Main game scene - world map, unit updates, rendering
public final class GameWorld extends GameCanvas implements Runnable {
    boolean running = false;
    BattleLogic hud;
    boolean ready = false;
    int frameCount = 0;
    int idleFlag = 0;
    boolean paused = false;
    boolean loaded = false;
    boolean flagL = false;

    byte phase = 2;

    short[] playerStats = {0, 0, 0, 0, 0, 0};
    short[] enemyStats = {0, 0, 0, 0, 0, 0};
    int[][] buffer = new int[2][6];
    boolean animating = false;

    // --- Map data ---
    byte[][] map; // map[y][x]
    /**
     * The fixed seed makes the same sequence of attack spots repeat on every run.
     */
    Random random = new Random(123456L);
    byte stage = 0;

    // --- Cursor ---
    byte cursor;
    byte marker;
    byte unitIndex;
    byte unitType;
    byte[] unitTypes;
    byte[] linkTileX; // tile x of each unit
    byte[] linkTileY; // tile y of each unit
    byte[] nextX; // tile x the unit is stepping onto
    byte[] nextY; // tile y the unit is stepping onto
    byte[] dx; // pixel offset within the current step
    byte[] dy; // pixel offset within the current step
    byte[] facing; // direction 0-7
    byte[] pathIndex; // row of routeX/routeY used for the current step
    byte[] levelOf; // frame within the current step
    byte[] hitPoints = new byte[102]; // > 0: alive, -1: dying, 0: inactive
    byte[] cooldown = new byte[102]; // frames spent dying; the unit is cleared at 25
    // Sector of each unit (tile / 20)
    byte[] cellX = new byte[102];
    byte[] cellY = new byte[102];
    byte[] mode = new byte[102]; // 0: waiting, 1: following path, 2: stepping to the next tile

    byte[] engaged; // 1 once an attack order has been set
    byte[] targetX;
    byte[] targetY;
    byte[] actionTimer;
    byte[] heading; // direction to face when attacking
    byte[] rallyX; // position of the attack target
    byte[] rallyY; // position of the attack target

    byte[] pathLength; // number of steps in the path
    byte[][] pathXs;
    byte[][] pathYs;
    byte[] pathStep; // current index in the path

    int[] nextTurn = new int[102]; // frame at which the unit may act again
    // Per sector [y][x]: unit indices, player in 0-49, enemy in 50-99
    byte[][][] slotMap;
    /**
     * Direction d moves by (stepX[d], stepY[d]): 0 is +y, 2 is +x, 4 is -y, 6 is -x, and odd
     * values are the diagonals between. Turning and advanceStep use this same numbering.
     */
    final byte[] stepX = { 0, 1, 1, 1, 0, -1, -1, -1 };
    final byte[] stepY = { 1, 1, 0, -1, -1, -1, 0, 1 };
    /**
     * Indexed by unitType 0-13. -1 never turns, 3 faces a new direction at once, and other values
     * turn one notch per turn. It is also compared with actionTimer before attacking.
     */
    final byte[] speedClass = { 3, 3, -1, 1, 1, 1, 3, 3, -1, 1, 1, 1, 3, 3 };
    final byte[] attackPowers;
    final byte[] barMax;
    final byte[] costFood;
    final byte[] costGold;
    final byte[] blocksCell;
    final byte[] healTime;
    byte[] siteWidth;
    byte[] rangeHigh;
    byte[] siteAnchorX;
    byte[] rangeLow;
    byte[] unitKind;
    byte[] spawnX; // x where produced units appear
    byte[] spawnY; // y where produced units appear
    byte[] buildingHealth;
    byte[] barIndex; // unit type being produced
    byte[] barSign; // > 0: units left to produce, < 0: waiting to complete
    byte[] barValue; // production progress
    byte activeCount; // player units paid for but not yet placed
    byte[] mapFlags;
    byte[] mapHeights;
    byte[] actionType2;
    byte[] mapLinks;
    byte[] linkedIndex; // > 0: target unit, < 0: negated target building
    byte pathBlocked;


    // Updates movement, combat and production for all unit slots
    final void updateUnits() {
        boolean skipMove = false;

        // An exception from any unit ends the whole pass silently, and the slots after it are not
        // updated in this frame.
        try {
            int side;

            // Slot 0 is skipped because 0 marks an empty tile and an empty sector entry. 101 is
            // the reservation marker, so no unit may use it either.
            unitIndex = 1;

            while (unitIndex <= 100) {
                // slots 1-50 belong to the player, 51-100 to the enemy
                if (unitIndex == 1) {
                    phase = 0;
                }
                else if (unitIndex == 51) {
                    phase = 1;
                }

                skipMove = false;
                int dc = 0;
                int dr = 0;
                int respawnX = 0;
                int respawnY = 0;
                unitType = unitTypes[unitIndex];
                byte unitDir = facing[unitIndex];
                byte salvo = heading[unitIndex];
                byte unitAttack = attackPowers[unitType];

                if (hitPoints[unitIndex] > 0) {
                    boolean isDue = false;
                    // Mode 1 is due every frame and mode 0 waits for nextTurn. Mode 2 is never
                    // due, because stepping runs separately further down.
                    if (mode[unitIndex] == 1 || mode[unitIndex] == 0 && nextTurn[unitIndex] <= frameCount) {
                        isDue = true;
                    }
                    // Map tiles hold 0 when empty, a unit slot, 101 while reserved, or a negated
                    // building slot.
                    if (blocksCell[unitType] == 1) {
                        // keep the unit's own tile marked as occupied
                        map[linkTileY[unitIndex]][linkTileX[unitIndex]] = unitIndex;
                    }
                    else if (map[linkTileY[unitIndex]][linkTileX[unitIndex]] < 0 && barSign[-map[linkTileY[unitIndex]][linkTileX[unitIndex]]] < 0) {
                        // standing on a building that is not complete
                        isDue = false;
                    }

                    if (isDue) {
                        // attackPowers also sets the delay between turns and, below, the route
                        // row. A value of 3 acting at frame 100 is next due at frame 103.
                        nextTurn[unitIndex]  = frameCount + unitAttack;
                        updateUnit();

                        if (blocksCell[unitType] == 1) {
                            if (mapHeights[unitIndex] == 1) {
                                mode[unitIndex] = 1;
                            } else if (mapHeights[unitIndex] == 0 && mode[unitIndex] == 1) {
                                mode[unitIndex] = 0;
                            }
                        }

                        // Set up an attack on a unit or a building
                        if (actionType2[unitIndex] == 2) {
                            engaged[unitIndex] = 1;
                            targetX[unitIndex] = linkTileX[unitIndex];
                            targetY[unitIndex] = linkTileY[unitIndex];
                            heading[unitIndex] = mapLinks[unitIndex];
                            salvo = heading[unitIndex];
                            byte targetIdx = linkedIndex[unitIndex];

                            if (unitType == 4 || unitType == 10) {
                                targetY[unitIndex]--;
                            }

                            if (targetIdx > 0) {
                                rallyX[unitIndex] = linkTileX[targetIdx];
                                rallyY[unitIndex] = linkTileY[targetIdx];
                            }
                            else if (targetIdx < 0) {
                                // Buildings are referenced by negated slot, so negating recovers
                                // the slot.
                                byte buildIdx = (byte) (targetIdx * -1);
                                byte buildKind = unitKind[buildIdx];

                                // rangeHigh must exceed rangeLow, and siteWidth must be non-zero,
                                // for the target's kind. Otherwise the division throws and the
                                // pass ends. A span of 3 gives rnd 0-2, and width 3 with anchor 1
                                // gives rndX -1 to 1.
                                int rnd = (((random.nextInt() & 0xf)) % (rangeHigh[buildKind] - rangeLow[buildKind]));
                                int rndX = 0;

                                // When rnd is 0, the x offset stays 0. Random values are drawn
                                // even for types that use the plain spawn point.
                                if (rnd != 0) {
                                    rndX = ((random.nextInt() & 0xf)) % siteWidth[buildKind] - siteAnchorX[buildKind];
                                }

                                // these types aim at a random spot around the building
                                if (unitType == 3 || unitType == 9) {
                                    rallyX[unitIndex] = (byte) (spawnX[buildIdx] + rndX);
                                    rallyY[unitIndex] = (byte) (spawnY[buildIdx] + rnd);
                                }
                                else {
                                    rallyX[unitIndex] = spawnX[buildIdx];
                                    rallyY[unitIndex] = spawnY[buildIdx];
                                }
                            }
                        }

                        // Follow the path one tile at a time
                        if (mode[unitIndex] == 1) {
                            respawnX = pathXs[unitIndex][pathStep[unitIndex]];
                            respawnY = pathYs[unitIndex][pathStep[unitIndex]];

                            dc = linkTileX[unitIndex];
                            dr = linkTileY[unitIndex];

                            // Next path tile is not adjacent
                            if (respawnX - dc > 1 || dc - respawnX > 1
                                    || respawnY - dr > 1 || dr - respawnY > 1) {
                                // Each of these three checks sets mapFlags and calls updateUnit a
                                // second time in the same turn.
                                mapFlags[unitIndex] = 1;
                                updateUnit();
                                skipMove = true;
                            }

                            // Exceeded maximum steps in path
                            if (pathStep[unitIndex] >= 50) {
                                mapFlags[unitIndex] = 1;
                                updateUnit();
                                skipMove = true;
                            }

                            // Already on the path tile
                            if (respawnX == dc && respawnY == dr) {
                                mapFlags[unitIndex] = 1;
                                updateUnit();
                                skipMove = true;
                            }

                            if (!skipMove) {
                                // These types face the next tile at once
                                if (speedClass[unitType] == 3) {
                                    if  (respawnX > dc) {
                                        if (respawnY > dr) {
                                            unitDir = 1;
                                        }
                                        else if (respawnY < dr) {
                                            unitDir = 3;
                                        }
                                        else {
                                            unitDir = 2;
                                        }
                                    }
                                    else if (respawnX < dc) {
                                        if (respawnY > dr) {
                                            unitDir = 7;
                                        }
                                        else if (respawnY < dr) {
                                            unitDir = 5;
                                        }
                                        else {
                                            unitDir = 6;
                                        }
                                    }
                                    else {
                                        if (respawnY > dr) {
                                            unitDir = 0;
                                        }
                                        else if (respawnY < dr) {
                                            unitDir = 4;
                                        }
                                    }
                                }

                                // Turn one notch toward the next tile, or start the step once facing it
                                if (respawnX > dc && respawnY == dr && unitDir != 2) {
                                    if (unitDir <= 6 && unitDir >= 2) {
                                        unitDir--;
                                    } else {
                                        unitDir++;
                                    }
                                }
                                else if (respawnX < dc && respawnY == dr && unitDir != 6) {
                                    if (unitDir > 2 && unitDir < 6) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                }
                                else if (respawnY < dr && respawnX == dc && unitDir != 4) {
                                    if (unitDir < 4) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                }
                                else if (respawnY > dr && respawnX == dc && unitDir != 0) {
                                    if (unitDir > 4) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                }
                                else if (respawnY > dr && respawnX > dc && unitDir != 1) {
                                    if (unitDir <= 5 && unitDir >= 1) {
                                        unitDir--;
                                    } else {
                                        unitDir++;
                                    }
                                }
                                else if (respawnY > dr && respawnX < dc && unitDir != 7) {
                                    if (unitDir > 3 && unitDir < 7) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                }
                                else if (respawnY < dr && respawnX > dc && unitDir != 3) {
                                    if (unitDir <= 7 && unitDir >= 3) {
                                        unitDir--;
                                    } else {
                                        unitDir++;
                                    }
                                }
                                else if (respawnY < dr && respawnX < dc && unitDir != 5) {
                                    if (unitDir > 1 && unitDir < 5) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                } else {
                                    mode[unitIndex] = 2;
                                    if (unitDir % 2 != 0) {
                                        // Odd directions are diagonals and use route row
                                        // unitAttack + 2. With unitAttack 1, facing 3 picks row 3
                                        // and facing 2 picks row 1.
                                        pathIndex[unitIndex] = (byte) (unitAttack + 2);
                                    } else {
                                        pathIndex[unitIndex] = (byte) unitAttack;
                                    }
                                }

                                linkTileX[unitIndex] = (byte) dc;
                                linkTileY[unitIndex] = (byte) dr;
                            }
                        }

                        // Turn toward the attack heading while waiting
                        if (mode[unitIndex] == 0 && !skipMove && engaged[unitIndex] == 1) {
                            if (unitDir != salvo) {
                                if (speedClass[unitType] == -1) {
                                    // this type never turns
                                } else if (speedClass[unitType] == 3) {
                                    unitDir = salvo;
                                } else if (unitDir < salvo
                                        && unitDir + 4 >= salvo) {
                                    unitDir++;
                                } else if (unitDir < salvo
                                        && unitDir + 4 <= salvo) {
                                    unitDir--;
                                } else if (unitDir > salvo
                                        && unitDir - 4 <= salvo) {
                                    unitDir--;
                                } else if (unitDir > salvo
                                        && unitDir - 4 >= salvo) {
                                    unitDir++;
                                }
                            }
                        }
                    }

                    // Stepping to the next tile
                    if (mode[unitIndex] == 2 && !skipMove) {
                        advanceStep(unitDir, unitAttack, respawnX, respawnY, skipMove);
                    }

                    // Turning can push unitDir to -1 or 8. It is wrapped before being stored, so
                    // facing stays 0-7.
                    if (unitDir < 0) {
                        unitDir = 7;
                    } else if (unitDir > 7) {
                        unitDir = 0;
                    }
                    facing[unitIndex] = unitDir;
                }
                else if (hitPoints[unitIndex] == -1) {
                    cooldown[unitIndex]++;
                    if (blocksCell[unitType] == 1) {
                        map[linkTileY[unitIndex]][linkTileX[unitIndex]] = unitIndex;
                    }
                    if (cooldown[unitIndex] >= 25) {
                        // Clear unit from both map positions
                        hitPoints[unitIndex] = 0;

                        byte tag;
                        // Both the current tile and the reserved next tile are cleared when they
                        // hold this slot or 101. A death in mid-step therefore leaves neither tile
                        // marked.
                        if ((tag = map[linkTileY[unitIndex]][linkTileX[unitIndex]]) == unitIndex || tag == 101) {
                            map[linkTileY[unitIndex]][linkTileX[unitIndex]] = 0;
                        }
                        if ((tag = map[nextY[unitIndex]][nextX[unitIndex]]) == unitIndex|| tag == 101) {
                            map[nextY[unitIndex]][nextX[unitIndex]] = 0;
                        }

                        // Update unit counts and loss statistics
                        if (unitIndex <= 50) {
                            playerStats[4]--;
                            buffer[1][1]++;
                        }
                        else {
                            enemyStats[4]--;
                            buffer[0][1]++;
                        }
                    }
                }

                // Attack once facing the heading or when the timer allows it
                if (hitPoints[unitIndex] != 0 && engaged[unitIndex] == 1 && (unitDir == salvo || speedClass[unitType] <= actionTimer[unitIndex])) {
                    attackTarget(unitIndex);
                }

                // Handle buildings
                if (buildingHealth[unitIndex] != 0) {

                    if (unitIndex <= 50) {
                        side = 0;
                    }
                    else {
                        side = 1;
                    }

                    if (buildingHealth[unitIndex] > 0) {

                        // Producing units
                        if (barSign[unitIndex] > 0) {

                            if (stage == 1 && unitIndex == cursor) {
                                // the selected building pauses while placing
                            }
                            else {
                                // Player pays for the unit before production continues
                                if (barValue[unitIndex] == 1 && side == 0) {
                                    if (playerStats[4] + activeCount < 50) {
                                        if (!animating) {
                                            if (playerStats[0] >= costFood[barIndex[unitIndex]]
                                                    && playerStats[1] >= costGold[barIndex[unitIndex]]) {

                                                playerStats[0] -= costFood[barIndex[unitIndex]];
                                                playerStats[1] -= costGold[barIndex[unitIndex]];
                                                barValue[unitIndex]++;
                                                activeCount++;
                                            }
                                        } else {
                                            // While animating is set, progress passes the payment
                                            // step with no cost taken and activeCount unchanged.
                                            barValue[unitIndex]++;
                                        }
                                    }
                                }
                                // Production complete -> create unit
                                else if (barValue[unitIndex] >= barMax[barIndex[unitIndex]]) {

                                    // A -1 result leaves barValue at the maximum, so placement is
                                    // retried every frame until it succeeds.
                                    if (hud.spawnUnit((byte) side, barIndex[unitIndex], spawnX[unitIndex], spawnY[unitIndex], (byte) 1, unitIndex) != -1) {
                                        // Unit placed: reset progress and count it off the queue
                                        barValue[unitIndex] = 0;

                                        barSign[unitIndex]--;

                                        if (side == 0) {
                                            activeCount--;
                                        }
                                    }
                                } else {
                                    barValue[unitIndex]++;
                                }
                            }
                        }
                        // Waiting for the building to complete
                        else if (barSign[unitIndex] < 0) {
                            // Construction advances only while idleFlag is 0. barValue is a byte,
                            // so healTime must stay at or below 127 to be reached.
                            if (idleFlag == 0) {
                                barValue[unitIndex]++;
                            }
                            if (barValue[unitIndex] >= healTime[unitKind[unitIndex]]) {
                                barSign[unitIndex] = 0;
                                barValue[unitIndex] = 0;

                                if (side == 0) {
                                    playerStats[5]++;
                                    buffer[side][2]++;
                                    if (unitKind[unitIndex] == 5) {
                                        playerStats[2]++;
                                    } else if (unitKind[unitIndex] == 6) {
                                        playerStats[3]++;
                                    }
                                    // strings must hold an entry at 52 plus every player building
                                    // kind.
                                    hud.message = hud.strings[52 + unitKind[unitIndex]];
                                    hud.dirty2 = true;
                                    hud.menuCursor  = 0;
                                } else if (side == 1) {
                                    enemyStats[5]++;
                                    buffer[side][2]++;
                                    if (unitKind[unitIndex] == 15) {
                                        enemyStats[2]++;
                                    }
                                    else if (unitKind[unitIndex] == 16) {
                                        enemyStats[3]++;
                                    }

                                }
                            }
                        }
                    }

                    // Destroyed building: removed after 25 frames
                    else if (buildingHealth[unitIndex] < 0) {
                        // Counting down from -1, this reaches -25 after 24 frames.
                        buildingHealth[unitIndex]--;
                        if (-buildingHealth[unitIndex] >= 25) {
                            hud.removeUnit2(unitIndex);
                        }
                    }
                }
                unitIndex++;
            }

        } catch (Exception _ex) {
        }
    }

    // Advances unit one step along route in current direction
    final boolean advanceStep(byte stepDir,     byte speed, int destX, int destY, boolean skip) {
        // Runs one frame of a step for the unit in unitIndex. At levelOf 1 it picks and reserves
        // the next tile, halfway it moves the unit onto it, and at the row's length it ends the
        // step and updates the sector. The routeX/routeY row at pathIndex sets how many frames the
        // step takes.
        int nextX_ = linkTileX[unitIndex];
        int nextY_ = linkTileY[unitIndex];
        byte pxO;
        byte pyO;

        if (levelOf[unitIndex] == 1) {
            // Calculate next tile based on direction
            if (stepDir == 2) {
                nextX_++;
            } else if (stepDir == 6) {
                nextX_--;
            } else if (stepDir == 4) {
                nextY_--;
            } else if (stepDir == 0) {
                nextY_++;
            } else if (stepDir == 1) {
                nextX_++;
                nextY_++;
            } else if (stepDir == 7) {
                nextX_--;
                nextY_++;
            } else if (stepDir == 3) {
                nextX_++;
                nextY_--;
            } else if (stepDir == 5) {
                nextX_--;
                nextY_--;
            }

            // Check if destination is occupied
            if (map[nextY_][nextX_] != 0) {

                // Path blocked: wait and let the path be recomputed
                nextTurn[unitIndex] = frameCount + speed;
                pathBlocked = 1;
                updateUnit();

                // If mapHeights is neither 0 nor 1, mode stays 2 and the same step is tried again
                // on the next frame.
                if (mapHeights[unitIndex] == 1) {
                    mode[unitIndex]  = 1;
                } else if (mapHeights[unitIndex] == 0) {
                    mode[unitIndex] = 0;
                }
                // This leaves dx, dy and levelOf unchanged for this frame. updateUnits ignores the
                // returned value.
                skip = true;

            } else {
                // Reserve destination tile (101 = movement pending)
                if (blocksCell[unitType] == 1) {
                    // Only types with blocksCell 1 reserve or occupy tiles. Other types are still
                    // stopped by an occupied tile but never mark one themselves.
                    map[nextY_][nextX_] = 101;
                }

                // Store next position
                nextX[unitIndex] = (byte) nextX_;
                nextY[unitIndex] = (byte) nextY_;
            }

        } else if (levelOf[unitIndex] == (this.routeX[pathIndex[unitIndex]].length >> 1) + 1) {

            // Halfway through the step the unit moves onto the new tile
            if (blocksCell[unitType] == 1) {
                // With a route row of length 8, the tile changes when levelOf is 5 and the step
                // ends at 8.
                map[linkTileY[unitIndex]][linkTileX[unitIndex]] = 0;
            }

            linkTileX[unitIndex] = nextX[unitIndex];
            linkTileY[unitIndex] = nextY[unitIndex];

            if (blocksCell[unitType] == 1) {
                // This replaces the marker 101 left on the new tile by the reservation.
                map[linkTileY[unitIndex]][linkTileX[unitIndex]] = unitIndex;
            }
        } else if (levelOf[unitIndex] == this.routeX[pathIndex[unitIndex]].length) {
            // Step complete: reset progress counter
            levelOf[unitIndex] = 0;
            pathStep[unitIndex]++;

            if (pathStep[unitIndex] >= pathLength[unitIndex]) {
                // End of path
                mode[unitIndex] = 0;
            } else {
                // Continue on next path
                mode[unitIndex] = 1;
            }

            // Update sector assignment if unit crossed sector boundary
            pxO = (byte) (linkTileX[unitIndex] / 20);
            // Sectors are 20 tiles square. A step from tile 19 to tile 20 moves the unit between
            // sector lists.
            pyO = (byte) (linkTileY[unitIndex] / 20);
            if (pxO != cellX[unitIndex] || pyO != cellY[unitIndex]) {
                byte oldX = cellX[unitIndex];
                byte oldY = cellY[unitIndex];
                removeFromSlot(unitIndex, oldX, oldY);
                pxO = (byte) (linkTileX[unitIndex] / 20);
                pyO = (byte) (linkTileY[unitIndex] / 20);
                addToSlot(unitIndex, pxO, pyO);
                cellX[unitIndex] = pxO;
                cellY[unitIndex] = pyO;
            }
        }

        if (!skip) {
            // Calculate pixel offset for animation
            dx[unitIndex] = (byte) (this.routeX[pathIndex[unitIndex]][levelOf[unitIndex]] * stepX[stepDir]);
            dy[unitIndex] = (byte) (this.routeY[pathIndex[unitIndex]][levelOf[unitIndex]] * stepY[stepDir]);
            // A finished step was reset to 0 above, so this leaves levelOf at 1 and the next step
            // picks its tile in the first branch. A blocked step skips this, keeping levelOf at 1
            // for the retry.
            levelOf[unitIndex]++;
        }
        return skip;
    }

    // Removes unit from sector slot map and shifts remaining entries
    final void removeFromSlot(byte idx, byte mapX, byte mapY) {
        // Sector lists are packed: a side's entries fill its half from the start and end at the
        // first 0. Removal shifts later entries down one to leave no gap. If idx is absent,
        // nothing changes.
        try {
            // Search range: player units in 0-49, enemy units in 50-99
            byte col;
            for (col = 0; col < 50; col++) {
                byte col2;
                if (idx <= 50) {
                    col2 = (byte) col;
                }
                else {
                    col2 = (byte) (col + 50);
                }

                // Found matching unit idx in slot map
                if (slotMap[mapY][mapX][col2] == idx) {
                    for (;;) {
                        // Shift remaining entries up
                        if (col < 49) {
                            slotMap[mapY][mapX][col2] = slotMap[mapY][mapX][col2 + 1];
                        }
                        else {
                            // An entry found in the last place of the half is replaced with 0
                            // instead of a shifted value.
                            slotMap[mapY][mapX][col2] = 0;
                        }
                        col2++;
                        // A 0 copied down marks the old end of the list, so shifting stops.
                        if (slotMap[mapY][mapX][col2] == 0) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception _ex) {
        }
    }

    // Adds unit to an empty slot in sector slot map
    final void addToSlot(byte idx, byte mapX, byte mapY) {
        // Appends idx at the first 0 of its side's half, which is the end of the packed list. idx
        // must not already be listed, or it is stored twice.
        try {
            byte i2;
            // Player units start at 0, enemy units at 50
            if (idx <= 50) {
                i2 = 0;
            }
            else {
                i2 = 50;
            }

            for (;;) {
                if (slotMap[mapY][mapX][i2] == 0) {
                    // Add unit index to first empty slot
                    slotMap[mapY][mapX][i2] = idx;
                    return;
                }
                i2++;
            }
        } catch (Exception _ex) {
        }
    }

}
