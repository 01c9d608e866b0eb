import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public final class BattleLogic {
	GameWorld world;
	final byte[] offsetX = GameData.offsetX;
	final byte[] auxTable = GameData.offsetZ;
	boolean headerPending = true;
	String text = "";
	Graphics graphics;
	final StringBuffer textBuffer = new StringBuffer(300);
	String[] primaryStrings = new String[97];
	final byte[] mapTableN = {
		0, 1, 0, 0, 0, 0, 0
	};
	final byte[] mapTableO = {
		2, 1, 1, 1, 1, 0, 0
	};
	final byte[] dataS = GameData.frameOffsetsY;
	final short[] mapWidth = GameData.hitX;
	final short[] mapHeight = GameData.hitY;
	byte lastSelected;
	byte cursorX = 0;

	final void loadLevel(byte level) {
		int row;
		boolean flag;
		int x;
		int y;
		try {

			this.world.level = level;
			// The highest level only ever grows.
			if (this.world.highestLevel < this.world.level) {
				this.world.highestLevel = this.world.level;
			}
			this.world.cameraCol = 0;
			this.world.cameraRow = 0;
			this.world.lastCameraX = -1;
			this.world.lastCameraY = 0;
			this.world.frameCount = 0;
			this.world.frameCount2 = 0;
			this.world.pendingStage = 0;
			this.world.cursor = 0;
			this.world.activeCount = 0;
			this.world.focusId = 0;
			this.headerPending = true;
			this.text = this.primaryStrings[35];
			this.world.menuCursor = 0;
			this.world.stage = 0;
			row = 0;
			// Clearing has to come first because the level files only list non-zero cells.
			while (row < this.world.map.length) {
				for (int cell = 0; cell < this.world.map[0].length; cell++) {
					this.world.map[row][cell] = 0;
					this.world.collisionMap[row][cell] = 0;
					this.world.overlayMap[row][cell] = 0;
				}
				row++;
			}
			for (x = 0; x < 102; x++) {
				this.world.hitPoints[x] = 0;
				this.world.pathLength[x] = 0;
				this.world.killerIds[x] = 0;
				this.world.cooldown[x] = 0;
				this.world.pips[x] = 0;
				this.world.cellX[x] = 0;
				this.world.cellY[x] = 0;
				this.world.mode[x] = 0;
				this.world.engaged[x] = 0;
				this.world.targetX[x] = 0;
				this.world.targetY[x] = 0;
				this.world.offsetX2[x] = 0;
				this.world.offsetY[x] = 0;
				this.world.dirX[x] = 0;
				this.world.dirY[x] = 0;
				this.world.offsetX3[x] = 0;
				this.world.offsetY2[x] = 0;
				this.world.actionTimer[x] = 0;
				this.world.heading[x] = 0;
				this.world.rallyX[x] = 0;
				this.world.rallyY[x] = 0;
				this.world.actionState[x] = 0;
				this.world.pathLength[x] = 0;
				this.world.pathStep[x] = 0;
				this.world.moveX[x] = 0;
				this.world.moveY[x] = 0;
				this.world.nextTurn[x] = 0;
				for (row = 0; row < 6; row++) {
					for (int column = 0; column < 6; column++) {
						this.world.slotMap[row][column][x] = 0;
					}
				}
			}
			for (x = 0; x < 101; x++) {
				this.world.buildingHealth[x] = 0;
				this.world.unitKind[x] = 0;
				this.world.unitFlags[x] = 0;
				this.world.spawnX[x] = 0;
				this.world.spawnY[x] = 0;
				this.world.unitKind[x] = 0;
				this.world.buildingKinds[x] = 0;
				this.world.barSign[x] = -1;
				this.world.barValue[x] = 1;
				this.world.itemIndexes[x] = 0;
				this.world.buildingIds[x] = 0;
				for (row = 0; row < 6; row++) {
					for (int column = 0; column < 6; column++) {
						this.world.slotMap[row][column][x] = 0;
					}
				}
			}
			for (x = 0; x < this.world.buffer.length; x++) {
				for (y = 0; y < this.world.buffer[x].length; y++) {
					this.world.buffer[x][y] = 0;
				}
			}
			for (x = 0; x < 10; x++) {
				for (y = 0; y < 20; y++) {
					this.world.groupMembers[x][y] = 0;
				}
			}
			this.world.carrying = false;
			this.world.firing = false;
			for (x = 0; x < this.world.playerStats.length; x++) {
				this.world.playerStats[x] = 0;
				this.world.enemyStats[x] = 0;
			}
			for (x = 0; x < this.world.queueX.length; x++) {
				this.world.queueX[x] = 0;
				this.world.queueY[x] = 0;
			}
			this.world.flagM = false;
			this.world.flagL = false;
			boolean fireHeld = false;
			this.world.fireHeld = fireHeld;
			this.world.actionTimer2 = 5;
			System.gc();
			if (this.world.showingPanel) {
				// Both level files hold a width and height short, then per row a count byte
				// followed by that many column and value byte pairs; cells not listed keep the
				// zero set above.
				DataInputStream stream =
						new DataInputStream(getClass().getResourceAsStream(
								"ground" + this.world.level + ".dat"));
				this.world.mapWidth = stream.readShort();
				this.world.mapHeight = stream.readShort();
				for (row = 0; row < this.world.mapHeight; row++) {
					byte cellCount = (byte) (stream.readByte() & 0xff);
					for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
						byte column = (byte) (stream.readByte() & 0xff);
						short value = (short) (stream.readByte() & 0xff);
						this.world.overlayMap[row][column] = (byte) value;
					}
				}
				stream.close();
			}
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("map" + this.world.level + ".dat"));
			this.world.mapWidth = in.readShort();
			this.world.mapHeight = in.readShort();
			for (int i = 0; i < this.world.mapHeight; i++) {
				byte cellCount = (byte) (in.readByte() & 0xff);
				for (int j = 0; j < cellCount; j++) {
					byte column = (byte) (in.readByte() & 0xff);
					short value = (short) (in.readByte() & 0xff);
					this.world.collisionMap[i][column] = (byte) value;
				}
			}
			in.close();
			// For example, a width of 60 gives 3.
			this.world.cursorMode = (byte) (this.world.mapWidth / (20));
			this.world.pulse = (byte) (this.world.mapHeight / (20));
			this.world.animating = true;
			for (int tileRow = 0; tileRow < this.world.mapHeight; tileRow++) {
				for (int tileCol = 0; tileCol < this.world.mapWidth; tileCol++) {
					if (this.world.collisionMap[tileRow][tileCol] != 0) {
						byte id = this.world.collisionMap[tileRow][tileCol];
						int group;
						// tile ids from 200 up carry a group number along with the unit type
						if ((id & 0xff) >= 200) {
							if ((id & 0xff) < 207) {
								group = 1;
								// Ids 200 to 206 become 11 to 17 in group 1 (200 - 189 = 11), so
								// grouped tiles always land on side 1.
								id = (byte) ((id & 0xff) - 189);
							} else {
								group = 2;
								// Ids from 207 become group 2 with the same base, e.g. 207 - 196 =
								// 11.
								id = (byte) ((id & 0xff) - 196);
							}
						} else {
							group = 0;
						}
						int side;
						// Ids below 11 go to side 0 and the rest to side 1.
						if (id < 11) {
							side = 0;
						} else {
							side = 1;
						}
						if (this.world.visible) {
							if (id >= 19) {
								// Id 19 is placed only where the map cell is still empty.
								if (id != 19 || this.world.map[tileRow][tileCol] == 0) {
									placeUnit((byte) side, id, tileCol, tileRow);
								}
							} else {
								// While visible, ids below 19 are dropped from the collision map
								// instead of being placed.
								this.world.collisionMap[tileRow][tileCol] = 0;
							}
						} else {
							byte slotId = placeUnit((byte) side, id, tileCol, tileRow);
							// A slot of -1 means nothing was placed, so no group data is written.
							if (slotId != -1) {
								this.world.unitGroup[slotId] = (byte) group;
								// Stores the negated group minus one: group 0 gives -1, group 1
								// gives -2, group 2 gives -3.
								this.world.unitGroupMask[slotId] = (byte) (group * -1 - 1);
								this.world.barSign[slotId] = 0;
								// Only ids below 19 count, and only when actionType is 1; index 5
								// is the side total, while 2 and 3 count ids 5 and 6 on side 0 or
								// 15 and 16 on side 1.
								if (id < 19 && this.world.actionType == 1) {
									if (side == 0) {
										this.world.playerStats[5]++;
										if (id == 5) {
											this.world.playerStats[2]++;
										} else if (id == 6) {
											this.world.playerStats[3]++;
										}
									} else if (side == 1) {
										this.world.enemyStats[5]++;
										if (id == 15) {
											this.world.enemyStats[2]++;
										} else if (id == 16) {
											this.world.enemyStats[3]++;
										}
									}
								}
							}
						}
					}
				}
			}
			if (!this.world.visible) {
				this.cursorX = this.world.initialCursorX;
				this.lastSelected = 0;
			}
			initLevel();
			if (!this.world.visible) {
				emitFrames();
			}
			this.world.animating = false;
			// Moves the camera up until its row plus the cursor row plus half the view rows no
			// longer passes the map height.
			for (flag = this.world.cameraRow +
					(this.world.cursorRow) + this.world.viewRows / 2 > this.world.mapHeight; flag;
					flag = this.world.cameraRow +
					(this.world.cursorRow) + this.world.viewRows / 2 > this.world.mapHeight) {
				this.world.cameraRow--;
			}
			System.gc();

			return;
		} catch (Exception exception) {
			return;
		}
	}
}
