import javax.microedition.lcdui.Graphics;

/**
 * Placement and removal of buildings on the battle map, and removal of units
 * from their groups.
 */
public final class BattleLogic {

    GameWorld game;
    byte mode = 102;
    final byte[] tileFlags = GameTables.tileFlags;
    final byte[] offsetZ = GameTables.offsetZ;
    boolean messageVisible = true;
    String message = "";
    byte messageTimer;
    Graphics graphics;
    final StringBuffer textBuffer = new StringBuffer(300);
    String[] strings = new String[97];
    int difficulty;

    /**
     * Places a building of kind `criteria` for `side` (0 = player, 1 = enemy) at
     * grid cell (x, y), paying its cost. The result code is left in
     * `game.actionType`; returns the new building slot, or -1 on failure.
     */
    final byte placeUnit(byte side, byte criteria, int x, int y) {
        byte slotBase = 0;
        try {
            try {
                // actionType 1 means success; every rejection overwrites it, and the block after
                // the label relies on that.
                this.game.actionType = 1;
                if (x >= 0 && y >= 0 && x < this.game.mapWidth && y < this.game.mapHeight) {
                    placement: {
                        if (criteria < 19) {
                            // The cell must be empty, except that kinds 5 and 15 may go onto
                            // collision kind 19 and any kind may go over kind 35 or 36.
                            if (this.game.map[y][x] != 0 && (criteria != 5 || this.game.collisionMap[y][x] != 19) && (criteria != 15 || this.game.collisionMap[y][x] != 19) && this.game.collisionMap[y][x] != 35 && this.game.collisionMap[y][x] != 36) {
                                this.game.actionType = 4;
                                slotBase = -1;
                                return slotBase;
                            }
                            if (side == 0) {
                                // Index 5 is decremented when one of the side's buildings is
                                // destroyed; at 50, the number of slots per side, placing is
                                // refused.
                                if (this.game.playerStats[5] >= 50) {
                                    this.game.actionType = 3;
                                    slotBase = -1;
                                    return slotBase;
                                }
                                if (this.game.playerStats[0] < this.game.nameIds[criteria] || this.game.playerStats[1] < this.game.labelIds[criteria]) {
                                    // While game.animating the funds check is skipped, but the
                                    // cost below is still subtracted, so the stats can drop below
                                    // zero.
                                    if (!this.game.animating) {
                                        this.game.actionType = 2;
                                        slotBase = -1;
                                        return slotBase;
                                    }
                                }
                                this.game.playerStats[0] -= this.game.nameIds[criteria];
                                this.game.playerStats[1] -= this.game.labelIds[criteria];
                                // Player buildings use slots 1 to 50 and enemy ones 51 to 100,
                                // matching the id <= 50 split in destroyBuilding.
                                slotBase = 1;
                            } else if (side == 1) {
                                if (this.game.enemyStats[5] >= 50) {
                                    this.game.actionType = 3;
                                    slotBase = -1;
                                    return slotBase;
                                }
                                if (this.game.enemyStats[0] < this.game.nameIds[criteria] || this.game.enemyStats[1] < this.game.labelIds[criteria]) {
                                    if (!this.game.animating) {
                                        this.game.actionType = 2;
                                        slotBase = -1;
                                        return slotBase;
                                    }
                                }
                                this.game.enemyStats[0] -= this.game.nameIds[criteria];
                                this.game.enemyStats[1] -= this.game.labelIds[criteria];
                                slotBase = 51;
                            }

                            // Find a free building slot for this side
                            byte targetIndex = 0;
                            // A slot is free while its health is 0; destroyBuilding zeroes health
                            // to release it.
                            do {
                                if (this.game.buildingHealth[slotBase + targetIndex] == 0) {
                                    slotBase += targetIndex;
                                    if (criteria == 5 || criteria == 15) {
                                        if (this.game.collisionMap[y][x] == 19) {
                                            break placement;
                                        }
                                    }

                                    // The call with false gates the call with true; a false result
                                    // rejects the cell with actionType 4.
                                    if (this.game.placeBuilding(criteria, (short) x, (short) y, false)) {
                                        this.game.placeBuilding(criteria, (short) x, (short) y, true);
                                        break placement;
                                    }

                                    this.game.actionType = 4;
                                    slotBase = -1;
                                    return slotBase;
                                }
                            } while (++targetIndex < 50);

                            this.game.actionType = 3;
                            slotBase = -1;
                            return slotBase;
                        }
                    }

                    if (this.game.actionType == 1) {
                        this.game.buildingIds[slotBase] = 0;
                        if (criteria < 19) {
                            if (this.game.bonusDrop[criteria] != 0) {
                                this.game.buildingLevels[slotBase] = 0;
                                byte unitType = this.game.bonusDrop[criteria];
                                byte index;
                                if ((index = spawnUnit(side, unitType, (byte) x, (byte) y, (byte) 1, slotBase)) == -1) {
                                    this.game.actionType = 3;
                                    slotBase = -1;
                                    return slotBase;
                                }

                                this.game.buildingIds[slotBase] = index;
                                this.game.linkX[index] = -2;
                                this.game.linkW[index] = -1;
                            }
                        } else {
                            if (criteria == 19) {
                                byte index;
                                // The first entry with queueX 0 counts as free; the scan has no
                                // bound, so a full queue throws into the catch.
                                for (index = 0; this.game.queueX[index] != 0; index++) {
                                }

                                this.game.queueX[index] = (byte) x;
                                this.game.queueY[index] = (byte) y;
                            }
                        }

                        this.game.collisionMap[y][x] = criteria;
                        // Mark every cell covered by the building's footprint
                        for (int row = 0; row < this.game.rangeHigh[criteria]; row++) {
                            for (int col = 0; col < this.game.siteWidth[criteria]; col++) {
                                // Example: siteAnchorX 1, siteWidth 3, x 10 covers columns 9 to
                                // 11; rangeLow 2, rangeHigh 3, y 10 covers rows 8 to 10.
                                int cellCol = x - this.game.siteAnchorX[criteria] + col;
                                int cellRow = y - this.game.rangeLow[criteria] + row;
                                // Only the right and bottom edges are checked; a footprint past
                                // the left or top edge throws and ends in the catch with
                                // actionType 5.
                                if (cellCol < this.game.mapWidth && cellRow < this.game.mapHeight && this.game.siteMask[criteria][row][col] == 1) {
                                    if (criteria < 19) {
                                        // Building cells hold the negated slot (-1 to -100) and
                                        // positive values are units, so one map tells them apart;
                                        // kinds 19 and up write -101 instead.
                                        this.game.map[cellRow][cellCol] = (byte) -slotBase;
                                        // Other collision markers under the footprint are cleared;
                                        // the anchor cell keeps the building's kind.
                                        if (this.game.collisionMap[cellRow][cellCol] != this.game.collisionMap[y][x] && this.game.collisionMap[cellRow][cellCol] > 0) {
                                            this.game.collisionMap[cellRow][cellCol] = 0;
                                        }
                                    } else {
                                        byte occupant;
                                        // Units standing on a footprint of kind 19 or higher are
                                        // removed before the cell is taken.
                                        if ((occupant = this.game.map[cellRow][cellCol]) > 0) {
                                            removeUnit(occupant);
                                        }

                                        this.game.map[cellRow][cellCol] = -101;
                                    }
                                }
                            }
                        }

                        if (criteria < 19) {
                            this.game.buildingOrder[slotBase] = this.game.orderCounter++;
                            this.game.spawnX[slotBase] = (byte) x;
                            this.game.spawnY[slotBase] = (byte) y;
                            this.game.unitKind[slotBase] = criteria;
                            this.game.buildingKinds[slotBase] = side;
                            this.game.buildingHealth[slotBase] = this.game.maxCharges[criteria];
                            // destroyBuilding changes the owner's counters only once barSign is
                            // non-negative, so a new building starts uncounted.
                            this.game.barSign[slotBase] = -1;
                            this.game.barValue[slotBase] = 1;
                            this.game.itemIndexes[slotBase] = 0;
                            int targetIndex;
                            if (side == 0) {
                                targetIndex = 0;
                            } else {
                                targetIndex = 50;
                            }

                            // Blocks are 20 by 20 cells; cell (45, 12) lies in block (2, 0).
                            int blockX = x / 20;
                            int blockY = y / 20;
                            // Register the building in the first free slot of its map block
                            while (true) {
                                // Player entries start at index 0 and enemy ones at 50; the loop
                                // has no bound, so a full list ends in the catch.
                                if (this.game.unitSlotsB[blockY][blockX][targetIndex] == 0) {
                                    this.game.unitSlotsB[blockY][blockX][targetIndex] = slotBase;
                                    this.game.cellX[slotBase] = (byte) blockX;
                                    this.game.cellY[slotBase] = (byte) blockY;
                                    return slotBase;
                                }

                                targetIndex++;
                            }
                        }
                    }
                } else {
                    this.game.actionType = 4;
                    slotBase = -1;
                }
            } catch (Exception ex) {
                this.game.actionType = 5;
                slotBase = -1;
            }
        } catch (Throwable t) {
        }

        // Kinds 19 and up take no slot, so they return 0 on success; success is shown by
        // actionType still being 1.
        return slotBase;
    }

    /**
     * Destroys building `id`: frees its map cells and block slot, updates the
     * owner's counters and leaves rubble in its place.
     */
    final void destroyBuilding(byte id) {
        int slotBase = 0;
        try {
            int arenaId;
            if (id <= 50) {
                arenaId = 0;
            } else {
                arenaId = 1;
            }

            byte kind = this.game.unitKind[id];
            // Only the anchor cell is cleared in collisionMap; the loop below clears map cells.
            this.game.collisionMap[this.game.spawnY[id]][this.game.spawnX[id]] = 0;

            for (int row = 0; row < this.game.rangeHigh[kind]; row++) {
                for (int col = 0; col < this.game.siteWidth[kind]; col++) {
                    if (this.game.siteMask[kind][row][col] == 1) {
                        // No bounds check here; a footprint cell past the map edge throws and the
                        // catch returns early.
                        this.game.map[this.game.spawnY[id] - this.game.rangeLow[kind] + row][this.game.spawnX[id] - this.game.siteAnchorX[kind] + col] = 0;
                    }
                }
            }

            byte siteCol = this.game.cellX[id];
            byte siteRow = this.game.cellY[id];
            // Counters, the loss message and the buffer tallies change only when barSign is
            // non-negative.
            if (this.game.barSign[id] >= 0) {
                if (id <= 50) {
                    this.game.playerStats[5]--;
                    if (this.game.unitKind[id] == 5) {
                        this.game.playerStats[2]--;
                    } else if (this.game.unitKind[id] == 6) {
                        this.game.playerStats[3]--;
                    }

                    // From here slotBase is the start index in the block list: 0 for player, 50
                    // for enemy.
                    slotBase = 0;
                    // StringBuffer.delete clamps the end to the current length, so this empties
                    // any text of up to 300 chars.
                    this.textBuffer.delete(0, 300);
                    this.message = this.textBuffer.append(this.strings[60 + this.game.unitKind[id]]).append(this.strings[33]).append(this.strings[68]).toString();
                    this.messageVisible = true;
                    this.messageTimer = 0;
                    this.game.buffer[1][3]++;
                } else {
                    this.game.enemyStats[5]--;
                    if (this.game.unitKind[id] == 15) {
                        this.game.enemyStats[2]--;
                    } else if (this.game.unitKind[id] == 16) {
                        this.game.enemyStats[3]--;
                    }

                    slotBase = 50;
                    this.game.buffer[0][3]++;
                }
            }

            // This search has no bound: an id missing from its block list throws, and the catch
            // returns before the slot is freed.
            while (true) {
                if (this.game.unitSlotsB[siteRow][siteCol][slotBase] == id) {
                    // Shift the remaining entries of the block down over the removed one
                    do {
                        this.game.unitSlotsB[siteRow][siteCol][slotBase] = this.game.unitSlotsB[siteRow][siteCol][slotBase + 1];
                    } while (++slotBase <= 102 && this.game.unitSlotsB[siteRow][siteCol][slotBase] != 0);

                    this.game.buildingIds[id] = 0;
                    this.game.buildingHealth[id] = 0;
                    this.game.unitKind[id] = 0;
                    this.game.barSign[id] = -1;
                    // Kinds 5 and 15 leave kinds 19 and 20, the latter siteWidth[20] cells to the
                    // left; other kinds leave 35 and 36 depending on size.
                    if (kind != 5 && kind != 15) {
                        if (this.game.siteWidth[kind] >= 2) {
                            this.placeUnit((byte) arenaId, (byte) 35, this.game.spawnX[id], this.game.spawnY[id]);
                        }

                        if (this.game.rangeHigh[kind] >= 3) {
                            // Kind 36 goes rangeHigh - 2 rows below the footprint top; rangeLow 2,
                            // rangeHigh 4 at y 10 puts it at row 10.
                            this.placeUnit((byte) arenaId, (byte) 36, this.game.spawnX[id], this.game.spawnY[id] - this.game.rangeLow[kind] + (this.game.rangeHigh[kind] - 2));
                        }

                        return;
                    }

                    this.placeUnit((byte) arenaId, (byte) 19, this.game.spawnX[id], this.game.spawnY[id]);
                    this.placeUnit((byte) arenaId, (byte) 20, this.game.spawnX[id] - this.game.siteWidth[20], this.game.spawnY[id]);
                    return;
                }

                slotBase++;
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Removes unit `id` from the first group that holds it, skipping group
     * `arenaId`; `cType` extra passes look at group 4. Returns whether it was found.
     */
    final boolean removeEntry(int id, int cType, int arenaId) {
        boolean found = false;
        try {
            for (int groupId = 0; groupId < this.game.keyCodes.length + cType; groupId++) {
                byte group;
                if (groupId < this.game.keyCodes.length) {
                    group = this.game.keyCodes[groupId];
                } else {
                    group = 4;
                }

                if (group != arenaId) {
                    for (int slotCount = 0; slotCount < 20; slotCount++) {
                        if (this.game.groupMembers[group][slotCount] == id) {
                            found = true;

                            // Shift later members down one and zero slot 19, keeping the group
                            // packed from index 0.
                            for (; slotCount < 20; slotCount++) {
                                if (slotCount < 19) {
                                    this.game.groupMembers[group][slotCount] = this.game.groupMembers[group][slotCount + 1];
                                } else {
                                    this.game.groupMembers[group][slotCount] = 0;
                                }
                            }

                            // When the group empties and focus pointed at this unit's key, focus
                            // is dropped and stage 3 falls back to 0.
                            if (this.game.groupMembers[group][0] == 0 && this.game.focusId == this.game.focusKey[id]) {
                                if (this.game.stage == 3) {
                                    this.game.stage = 0;
                                }

                                this.game.focusId = 0;
                            }

                            this.game.focusKey[id] = 0;
                            return found;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return found;
    }

}
