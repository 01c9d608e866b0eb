import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
	boolean running = false;
	BattleLogic hud;
	boolean loaded = false;

	// State: camera + map
	short cameraCol;
	short cameraRow;
	short mapWidth = 120;
	short mapHeight = 120;
	byte viewCols;
	byte viewRows;
	byte[][] collisionMap;
	byte[][] map;

	// Rng + unit arrays
	Random random = new Random(123456L);
	byte[] unitTypes;
	byte[] killerIds;
	byte[] hitPoints = new byte[102];
	short[] pips = new short[102];
	byte[] engaged;
	byte[] targetX;
	byte[] targetY;
	short[] offsetX2;
	short[] offsetY;
	byte[] dirX;
	byte[] dirY;
	short[] offsetX3;
	short[] offsetY2;
	byte[] actionTimer;
	byte[] rallyX;
	byte[] rallyY;
	byte[] actionState;

	// Combat config (indexed by unit type)
	final byte[] attackRange = new byte[]{
		(byte) 3, (byte) 15, (byte) 3, (byte) 1, (byte) 15, (byte) 17, (byte) 3,
		(byte) 15, (byte) 3, (byte) 1, (byte) 15, (byte) 17, (byte) 3, (byte) 3};
	final byte[] attackTiming = new byte[]{
		(byte) 1, (byte) 20, (byte) 1, (byte) 1, (byte) 20, (byte) 20, (byte) 1,
		(byte) 20, (byte) 1, (byte) 1, (byte) 20, (byte) 20, (byte) 1, (byte) 1};
	final byte[] markerRanges = new byte[]{
		(byte) 4, (byte) 5, (byte) 4, (byte) 5, (byte) 5, (byte) 5, (byte) 4,
		(byte) 5, (byte) 4, (byte) 5, (byte) 5, (byte) 5, (byte) 4, (byte) 4};
	final byte[] actionLimit;
	final byte[] damageBase;
	final byte[] damageSpread;
	final byte[] damageDivisor;
	final byte[] levelBonuses;
	final byte[] kindClass;
	final byte[] bonusDrop;

	// Buildings
	byte[] siteWidth;
	byte[] rangeHigh;
	byte[] siteAnchorX;
	byte[] rangeLow;
	byte[][][] siteMask;
	byte buildingDivisor;
	byte[] buildingKinds;
	byte[] unitKind;
	byte[] buildingHealth;
	byte[] barSign;
	byte[] barValue;
	byte[] buildingIds;

	// Tick scratch
	byte[][][] effects;
	byte animTick;
	short[][] distanceMap;

	// Advance a unit's move/attack effect by one tick; on error reset it to idle
	final void updateUnit(byte unit) {
		byte timer = 0;
		byte state = 0;
		int blocked = 0;
		try {
			timer = this.actionTimer[unit];
			state = this.actionState[unit];
			byte kind = this.unitTypes[unit];
			byte rx = this.rallyX[unit];
			byte ry = this.rallyY[unit];
			if (timer <= this.attackRange[kind]
				&& (this.kindClass[kind] != 6
					&& this.kindClass[kind] != 7
					|| state == -3)) {
				byte tx = this.targetX[unit];
				byte ty = this.targetY[unit];
				if (timer == 0) {
					int dx = rx - tx;
					int dy = ry - ty;
					this.dirX[unit] = 1;
					this.dirY[unit] = 1;
					if (dx < 0) {
						dx *= -1;
						this.dirX[unit] = (byte) -1;
					}
					if (dy < 0) {
						dy *= -1;
						this.dirY[unit] = (byte) -1;
					}
					byte divisor = this.damageDivisor[kind];
					int steps;
					if (dx >= this.distanceMap[0].length || dy >= this.distanceMap.length) {
						this.engaged[unit] = 0;
						timer = 0;
						state = (byte) -3;
						// The finally block still runs on this return, so the reset to timer 0 and
						// state -3 is what gets stored.
						return;
					}
					// The offsets are kept in tenths of a pixel per tick. With distanceMap[0][dx]
					// = 44 and steps = 4, sx = 110, and at timer 2 the step is 110 * 2 / 10 + 11 =
					// 33 pixels, one cell past tx.
					if ((steps = (this.distanceMap[dy][dx] & 0xff) / divisor) != 0) {
						int sx = (this.distanceMap[0][dx] & 0xff) * 10 / steps;
						int sy = (this.distanceMap[dy][0] & 0xff) * 10 / steps;
						this.offsetX2[unit] = (short) (sx * this.dirX[unit]);
						this.offsetY[unit] = (short) (sy * this.dirY[unit]);
					} else {
						this.offsetX2[unit] = 0;
						this.offsetY[unit] = 0;
					}
				}
				int dx = tx - this.cameraCol;
				int dy = ty - this.cameraRow;
				// Cells are 22 by 11 pixels. The 11 and 6 add about half a cell in the travel
				// direction before dividing.
				int stepX = this.offsetX2[unit] * timer / 10 + 11 * this.dirX[unit];
				int stepY = this.offsetY[unit] * timer / 10 + 6 * this.dirY[unit];
				int cellX = tx + stepX / 22;
				int cellY = ty + stepY / 11;
				byte cell;
				if (cellX >= 0 && cellY >= 0 && cellX < this.mapWidth && cellY < this.mapHeight) {
					cell = this.map[cellY][cellX];
				} else {
					// The value 126 marks a position off the map. Such a position never hits
					// anything and is never drawn.
					cell = (byte) 126;
				}
				if (this.kindClass[kind] == 6 || this.kindClass[kind] == 7) {
					if (cell != 126) {
						// Map values 1..50 and 51..100 are the two sides. A negative value is a
						// building index, so both signs are tested.
						if (unit >= 1 && unit <= 50
							&& (cell >= 51 && cell <= 100 || -cell >= 51 && -cell <= 100)
							&& this.map[ry][rx] == this.map[cellY][cellX]) {
							blocked = 1;
						} else if (unit >= 51 && unit <= 100
							&& (cell >= 1 && cell <= 50 || -cell >= 1 && -cell <= 50)
							&& this.map[ry][rx] == this.map[cellY][cellX]) {
							blocked = 1;
						}
						// Reaching the rally cell also stops the shot there.
						if (rx == cellX && ry == cellY) {
							blocked = 1;
						}
						if (blocked != 0) {
							this.rallyX[unit] = (byte) cellX;
							this.rallyY[unit] = (byte) cellY;
						}
					}
					dx = cellX - this.cameraCol;
					dy = cellY - this.cameraRow;
					this.offsetX3[unit] = (short) (stepX % 22);
					this.offsetY2[unit] = (short) (stepY % 11);
				} else {
					cellX = rx;
					cellY = ry;
				}
				if (dy >= 0 && dx >= 0 && dy < this.viewRows && dx < this.viewCols && cell != 126
					&& (this.kindClass[kind] != 6
						&& this.kindClass[kind] != 7
						|| blocked == 0)) {
					// A cell holds at most five effects, and extras are dropped. Zero means the
					// slot is free, so unit 0 can never be stored.
					for (int slot = 0; slot < 5; slot++) {
						if (this.effects[dy][dx][slot] == 0) {
							this.effects[dy][dx][slot] = unit;
							break;
						}
					}
				}
				if (state == -3
					&& (timer == this.attackTiming[kind]
						|| blocked != 0)) {
					state = -1;
					byte target;
					if ((target = this.map[cellY][cellX]) > 0) {
						if (this.hitPoints[target] > 0) {
							// The kill is credited only when attacker and target are on opposite
							// sides.
							if ((unit > 50 || target > 50) && (unit < 51 || target < 51)) {
								this.killerIds[target] = unit;
							}
							this.hitPoints[target] = (byte) (this.hitPoints[target]
								- (this.damageBase[kind] + (this.random.nextInt() & 0xff) % this.damageSpread[kind]));
							if (this.hitPoints[target] <= 0) {
								this.hud.removeUnit(target);
							}
						}
						if (this.unitTypes[target] == 0 || this.unitTypes[target] == 1
							|| this.unitTypes[target] == 6
							|| this.unitTypes[target] == 7) {
							if (this.pips[target] > 0) {
								// Three 5-bit fields are packed at bits 0, 5 and 10. A field is
								// rerolled to 2 or 18 only if its low bit is set. Which fields get
								// rerolled depends on how far hit points have dropped below
								// levelBonuses.
								int pipA = this.pips[target] & 0x1f;
								int pipB = this.pips[target] >> 5 & 0x1f;
								int pipC = this.pips[target] >> 10 & 0x1f;
								int roll = ((this.random.nextInt() & 0xf) % 2 << 4) + 2;
								if (this.hitPoints[target] < 1) {
									if ((this.pips[target] >> 5 & 1) != 0) {
										pipB = roll;
									}
								} else if (this.hitPoints[target]
									< this.levelBonuses[this.unitTypes[target]] / 3) {
									if ((this.pips[target] >> 10 & 1) != 0) {
										pipC = ((this.random.nextInt() & 0xf) % 2 << 4) + 2;
									}
									if ((this.pips[target] & 1) != 0) {
										pipA = ((this.random.nextInt() & 0xf) % 2 << 4) + 2;
									}
								} else if (this.hitPoints[target]
									< this.levelBonuses[this.unitTypes[target]] / 3 * 2) {
									if ((this.pips[target] & 1) != 0) {
										pipA = ((this.random.nextInt() & 0xf) % 2 << 4) + 2;
									}
								}
								this.pips[target] = (short) (pipA + (pipB << 5) + (pipC << 10));
							}
						}
					} else if (target < 0
						&& this.buildingHealth[-target] > 0) {
						// This limits markArea to once every 30 or more ticks.
						if (this.animTick > 30) {
							this.hud.markArea(cellX, cellY, (byte) 8, this.buildingKinds[-target], unit);
							this.animTick = 0;
						}
						// While barSign is negative, damage drains barValue first, and the
						// building falls when that reaches zero.
						if (this.barSign[-target] < 0) {
							this.barValue[-target] = (byte) (this.barValue[-target]
								- ((this.damageBase[kind] + (this.random.nextInt() & 0xff) % this.damageSpread[kind])
									/ this.buildingDivisor));
							if (this.barValue[-target] <= 0) {
								this.buildingHealth[-target] = -1;
							}
						} else {
							this.buildingHealth[-target] = (byte) (this.buildingHealth[-target]
								- ((this.damageBase[kind] + (this.random.nextInt() & 0xff) % this.damageSpread[kind])
									/ this.buildingDivisor));
						}
						if (this.buildingHealth[-target] <= 0) {
							this.buildingHealth[-target] = -1;
							if (this.bonusDrop[this.unitKind[-target]] != 0) {
								this.hud.removeUnit(this.buildingIds[-target]);
							}
						}
					}
				}
			}
			++timer;
			// State -3 waits for the hit. After the hit it counts up from -1 to markerRanges, then
			// -2 stops the marker.
			if (state >= -1) {
				int dx = this.rallyX[unit] - this.cameraCol;
				int dy = this.rallyY[unit] - this.cameraRow;
				++state;
				if (dx >= 0 && dy >= 0 && dx < this.viewCols && dy < this.viewRows) {
					for (int slot = 0; slot < 5; slot++) {
						if (this.effects[dy][dx][slot] == 0) {
							// Negating the id tells the marker apart from the projectile in the
							// same effect slots.
							this.effects[dy][dx][slot] = (byte) (-unit);
							break;
						}
					}
				}
				if (state >= this.markerRanges[kind]) {
					state = -2;
				}
			}
			// Once the timer passes actionLimit, the unit disengages and returns to idle.
			if (timer > this.actionLimit[kind]) {
				this.engaged[unit] = 0;
				timer = 0;
				state = -3;
			}
		} catch (Exception ex) {
			// Any index or divide error resets the unit to idle instead of stopping the tick.
			this.engaged[unit] = 0;
			timer = 0;
			state = -3;
		} finally {
			this.actionTimer[unit] = timer;
			this.actionState[unit] = state;
		}
	}

	// Place a building of the given kind at (x, y); false if blocked
	final boolean placeBuilding(byte kind, short x, short y, boolean commit) {
		short bx;
		short by;
		boolean ok;
		try {
			ok = true;
			for (byte row = 0; row < this.rangeHigh[kind]; row++) {
				for (byte col = 0; col < this.siteWidth[kind]; col++) {
					bx = (short) (x - this.siteAnchorX[kind] + col);
					by = (short) (y - this.rangeLow[kind] + row);
					// Each masked cell must be on the map and either empty or part of a 2x2 block
					// of collision values 35/36. Otherwise the result is false. On row 0 the by -
					// 1 lookup throws, which is caught as false.
					if (this.siteMask[kind][row][col] == 1) {
						if (bx < 0 || by < 0 || bx >= this.mapWidth || by >= this.mapHeight) {
							ok = false;
							continue;
						}
						if (this.map[by][bx] != 0) {
							int hit = 0;
							if (this.collisionMap[by - 1][bx] != 35 && this.collisionMap[by - 1][bx] != 36) {
								if (this.collisionMap[by - 1][bx + 1] != 35 && this.collisionMap[by - 1][bx + 1] != 36) {
									if (this.collisionMap[by][bx + 1] != 35 && this.collisionMap[by][bx + 1] != 36) {
										if (this.collisionMap[by][bx] == 35 || this.collisionMap[by][bx] == 36) {
											hit = 1;
										}
									} else {
										++bx;
										hit = 1;
									}
								} else {
									--by;
									++bx;
									hit = 1;
								}
							} else {
								--by;
								hit = 1;
							}
							if (hit != 0) {
								// With commit set, the 2x2 block is cleared during the scan
								// itself.
								if (commit) {
									this.collisionMap[by][bx] = 0;
									this.map[by][bx] = 0;
									this.map[by][bx - 1] = 0;
									this.map[by + 1][bx] = 0;
									this.map[by + 1][bx - 1] = 0;
								}
							} else {
								ok = false;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ok = false;
		}
		return ok;
	}

	// Draw a region of src image at pos, catching any render errors
	final void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY,
		int width, int height, int transform, int destX, int destY, int anchor) {
		try {
			// A missing image draws nothing, and drawing errors are ignored.
			if (image == null) {
				return;
			}
			graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
		} catch (Exception ex) {
		}
	}
}
