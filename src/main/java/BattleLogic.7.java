import javax.microedition.lcdui.Graphics;

public final class BattleLogic {
	GameWorld world;
	byte state = (byte) 102;
	final byte[] tileFlags = GameTables.tileFlags;
	final byte[] offsetZ = GameTables.offsetZ;

	boolean showMessage = true;
	boolean messageModal;
	String message = ((String) "");
	byte messageTicks;

	Graphics gra;
	final StringBuffer push = new StringBuffer(300);
	String[] texts = new String[97];
	short timer;
	byte menuIndex;
	byte frameCount;
	byte menuMin;
	final byte[] spriteData = GameTables.animB;
	int counter;
	short achievementTimer;

	/**
	 * Spawns a unit of the given type for side dir (0 or 1) near (linkX, linkY) and returns its
	 * slot, or -1 on failure.
	 */
	final byte spawnUnit(byte dir, byte type, byte linkX, byte linkY, byte facingDir, byte reserved) {
		byte linkNo = (byte) -1;
		int tileX = 0;
		int tileY = 0;
		try {
			if (dir == (byte) 0) {
				linkNo = (byte) 1;
			} else if (dir == (byte) 1) {
				// Side 1 may have at most 50 units, and while not loaded it must pay costFood and
				// costGold for the type.
				if (world.enemyStats[4] >= 50) {
					return (byte) -1;
				}
				if (!world.loaded) {
					if (world.enemyStats[0] < world.costFood[type] || world.enemyStats[1] < world.costGold[type]) {
						return (byte) -1;
					}
					world.enemyStats[0] -= world.costFood[type];
					world.enemyStats[1] -= world.costGold[type];
				}
				linkNo = (byte) 51;
			}
			
			// Side 0 searches slots 1 to 51 and side 1 searches slots 51 to 101. A hitPoints value
			// of 0 marks a free slot.
			boolean found = false;
			for (byte slot = linkNo; slot <= linkNo + 50; slot++) {
				if (world.hitPoints[slot] == 0) {
					found = true;
					linkNo = slot;
					break;
				}
			}
			
			if (!found) {
				linkNo = (byte) -1;
			} else {
				// 以出生点为角，逐步扩大方形范围，寻找空格
				search:
				for (byte size = (byte) 1; ; size++) {
					for (byte row = (byte) 0; row < size; row++) {
						for (byte col = (byte) 0; col < size; col++) {
							if (dir == (byte) 0) {
								tileX = linkX + (col);
								tileY = linkY + (row);
							} else if (dir == (byte) 1) {
								tileX = linkX - (col);
								tileY = linkY - (row);
							}
							
							// A coordinate that falls off one edge is mirrored to the other side
							// of the spawn point.
							if (tileX < 0) {
								tileX = linkX + (col);
							}
							
							if (tileY < 0) {
								tileY = linkY + (row);
							}
							
							if (tileX >= world.mapWidth) {
								tileX = linkX - (col);
							}
							
							if (tileY >= world.mapHeight) {
								tileY = linkY - (row);
							}
							
							// Once the square outgrows the map in both directions, no tile is left
							// to try and the spawn fails.
							if (tileX < 0 || tileX >= world.mapWidth
								|| tileY < 0 || tileY >= world.mapHeight) {
								return (byte) -1;
							}
							
							// A map cell holds the slot number of the unit on it, and 0 means the
							// cell is empty.
							if (world.map[tileY][tileX] == (byte) 0) {
								world.slotSerial[linkNo] = world.unitSerial++;
								world.unitTypes[linkNo] = type;
								world.linkTileX[linkNo] = (byte) tileX;
								world.linkTileY[linkNo] = (byte) tileY;
								world.facing[linkNo] = facingDir;
								world.map[tileY][tileX] = linkNo;

								world.hitPoints[linkNo] = world.levelBonuses[type];
								world.unitMaxHp[linkNo] = world.hitPoints[linkNo];
								world.cooldown[linkNo] = 0;
								world.levelOf[linkNo] = 1;
								world.animFrame2[linkNo] = 0;
								world.actionState[linkNo] = (byte) ((-1) * 3);
								// This staggers the first turn between 0 and attackPowers[type] -
								// 1 frames after the current frame, so new units do not act in
								// lockstep.
								world.nextTurn[linkNo] = (byte) (world.frameCount + (world.random.nextInt() & 0xff) % world.attackPowers[type]);
								world.pips[linkNo] = 1057;
								world.dx[linkNo] = 0;
								world.dy[linkNo] = 0;
								world.focusKey[linkNo] = 0;
								world.stepFlag[linkNo] = 0;
								world.actionType2[linkNo] = 0;
								world.mapFlags[linkNo] = 1;
								world.mapTiles[linkNo] = 0;
								world.mode[linkNo] = 0;
								world.engaged[linkNo] = 0;
								world.pathStep[linkNo] = 0;
								world.lastDir[linkNo] = (byte) -1;
								world.actionTimer[linkNo] = 0;
								
								// Units are also indexed in 20-tile cells. For example, tile (45,
								// 7) lies in cell (2, 0).
								byte cellCol = (byte) (world.linkTileX[linkNo] / 20);
								byte cellRow = (byte) (world.linkTileY[linkNo] / 20);
								world.addToSlot(linkNo, cellCol, cellRow);
								world.cellX[linkNo] = (byte) cellCol;
								world.cellY[linkNo] = (byte) cellRow;
								
								if (dir == (byte) 0) {
									world.playerStats[4]++;
									if (world.blocksCell[world.unitTypes[linkNo]] != 0) {
										message = ((String) texts[40 + (int) world.unitTypes[linkNo]]);
										showMessage = true;
										
										messageTicks = (byte) 0;
									}
								} else if (dir == (byte) 1) {
									world.enemyStats[4]++;
								}
								break search;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			linkNo = (byte) -1;
		} catch (Throwable t) {
		}
		
		// The -1 result is excluded, so only successful spawns are counted for each side, and only
		// while not loaded.
		if (linkNo > 0 && !world.loaded) {
			world.buffer[dir][0]++;
		}
		return linkNo;
	}
	
	/**
	 * Slot 0 is never removed and returns false.
	 */
	final boolean removeUnit(byte slot) {
		try {
			if (slot != (byte) 0) {
				// If the removed unit is the one pending in stage 3, the focus is cleared so the
				// stage does not refer to a dead slot.
				if (world.pendingStage == slot && (world.stage == (byte) 3)) {
					world.pendingStage = (byte) 0;
					world.focusId = (byte) 0;
					world.stage = (byte) 0;
				}
				world.hitPoints[slot] = (byte) (-1);
				world.cooldown[slot] = 0;
				removeEntry(slot, 1, -1);
				world.removeFromSlot(slot, world.cellX[slot], world.cellY[slot]);
				return true;
			}
		} catch (Exception e) {
		} catch (Throwable t) {
		}
		return false;
	}

    /**
     * Handles menu input for stage 1 and stage 2 once per call.
     */
    final void tick() {
        try {
            // The finally block still increments idleTicks after this return, so exactly one call
            // is skipped.
            if (world.idleTicks == 1) return;

            world.fireTimer = 10;
            world.idleTimer = 10;

            // 上下键移动菜单光标，左右键调整数值
            if (world.upPressed) {
                // menuIndex stays within menuMin to frameCount.
                if (menuIndex > menuMin) menuIndex--;
            } else if (world.downPressed) {
                if (menuIndex < frameCount) menuIndex++;
            } else if (world.rightPressed) {
                if (world.stage == (byte) 2) {
                    if (world.itemIndexes[world.cursor] < world.lastTileIndex)
                        world.itemIndexes[world.cursor]++;
                }
                if (world.stage == (byte) 1) {
                    if (menuIndex == 1) {
                        // count stays within 0 to 9.
                        if (world.count < 9) world.count++;
                    } else if (menuIndex == 0 || menuIndex == 4) {
                        // The upper limit depends on the kind of the selected object: cap2 for
                        // kind 2 and cap3 for kind 3.
                        if ((world.itemIndexes[world.cursor] < world.cap2 && world.unitKind[world.cursor] == 2)
                                || (world.itemIndexes[world.cursor] < world.cap3 && world.unitKind[world.cursor] == 3))
                            world.itemIndexes[world.cursor]++;
                    }
                }
            } else if (world.leftPressed) {
                if (world.stage == (byte) 2) {
                    if (world.itemIndexes[world.cursor] > 0)
                        world.itemIndexes[world.cursor]--;
                }
                if (world.stage == (byte) 1) {
                    if (menuIndex == 1) {
                        if (world.count > 0) world.count--;
                    } else if (menuIndex == 0 || menuIndex == 4) {
                        if (world.itemIndexes[world.cursor] > 0)
                            world.itemIndexes[world.cursor]--;
                    }
                }
            }

            // 选中对象已无生命时关闭菜单
            if (world.buildingHealth[world.cursor] <= 0) {
                world.stage = (byte) 0;
                world.cursor = 0;
            }

            // 确认键
            if (world.fireHeld || world.selectPressed) {
                world.fireHeld = false;
                world.selectPressed = false;

                if (world.stage == (byte) 2) {
                    if (menuIndex > 1) {
                        if (menuIndex == 2) {
                            world.stage = (byte) 0;
                            world.cursor = 0;
                            // If a focus is still set, closing the menu falls back to stage 3
                            // instead of stage 0.
                            if (world.focusId != 0)
                                world.stage = (byte) 3;
                        } else if (menuIndex == 3) {
                            // 按类型选择说明文字
                            if (world.costs[world.itemIndexes[world.cursor]] == 1) { achievementTimer = 21; }
                            else if (world.costs[world.itemIndexes[world.cursor]] == 2) { achievementTimer = 24; }
                            else if (world.costs[world.itemIndexes[world.cursor]] == 3) { achievementTimer = 25; }
                            else if (world.costs[world.itemIndexes[world.cursor]] == 5) { achievementTimer = 22; }
                            else if (world.costs[world.itemIndexes[world.cursor]] == 6) { achievementTimer = 23; }
                            else if (world.costs[world.itemIndexes[world.cursor]] == 7) { achievementTimer = 27; }
                            else if (world.costs[world.itemIndexes[world.cursor]] == 4) { achievementTimer = 26; }
                            processInput((byte) 2, (byte) -2);
                        }
                        return;
                    }
                    // When bonusDrop is 0 for this entry, stage 4 opens without checking the unit
                    // limit.
                    if (world.bonusDrop[world.costs[world.itemIndexes[world.cursor]]] == 0) {
                        world.stage = (byte) 4;
                        world.cursor = world.costs[world.itemIndexes[world.cursor]];
                        return;
                    }
                    // Otherwise the player's units plus activeCount must stay below 50, matching
                    // the limit spawnUnit enforces for side 1.
                    if (world.playerStats[4] + world.activeCount < 50) {
                        world.stage = (byte) 4;
                        world.cursor = world.costs[world.itemIndexes[world.cursor]];
                        return;
                    }
                    message = texts[70];
                    showMessage = true;
                    messageModal = true;
                    return;
                }

                if (world.stage == (byte) 1) {
                    if (world.unitKind[world.cursor] == 2)
                        world.barIndex[world.cursor] = world.modeIndexes[world.itemIndexes[world.cursor]];
                    else if (world.unitKind[world.cursor] == 3)
                        world.barIndex[world.cursor] = world.levelIndexes[world.itemIndexes[world.cursor]];

                    if (menuIndex <= 2) {
                        // When barValue is above 1, the stored count is one higher than the count
                        // shown.
                        if (world.barValue[world.cursor] > 1) world.count++;
                        world.barSign[world.cursor] = world.count;
                        world.stage = (byte) 0;
                        world.cursor = 0;
                        if (world.focusId != 0 || world.pendingStage != 0)
                            world.stage = (byte) 3;
                    } else if (menuIndex == 3) {
                        world.stage = (byte) 0;
                        world.barSign[world.cursor] = 0;
                        world.cursor = 0;
                        if (world.focusId != 0 || world.pendingStage != 0)
                            world.stage = (byte) 3;
                    } else if (menuIndex == 4) {
                        if (world.barIndex[world.cursor] == 0) { achievementTimer = 28; }
                        else if (world.barIndex[world.cursor] == 1) { achievementTimer = 29; }
                        else if (world.barIndex[world.cursor] == 2) { achievementTimer = 30; }
                        else if (world.barIndex[world.cursor] == 3) { achievementTimer = 31; }
                        else if (world.barIndex[world.cursor] == 4) { achievementTimer = 32; }
                        processInput((byte) 2, (byte) -2);
                    }
                    return;
                }
            } else if (world.cancelPressed) {
                world.cancelPressed = false;
                if (world.stage == (byte) 2) {
                    // 取消
                    world.stage = (byte) 0;
                    world.cursor = 0;
                    if (world.focusId != 0)
                        world.stage = (byte) 3;
                    return;
                } else if (world.stage == (byte) 1) {
                    // 取消
                    world.stage = (byte) 0;
                    world.cursor = 0;
                    if (world.focusId != 0 || world.pendingStage != 0)
                        world.stage = (byte) 3;
                    return;
                }
            }
        } catch (Exception e) {
        } finally {
            world.idleTicks++;
        }
    }
}
