import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Draws the top and bottom panels and the mini map of the map screen.
 */


public final class BattleLogic
{
	GameWorld ctl; // A reference to the main class for the game.

	byte explode = 0x66;
	boolean overlayShown;

	/**
	 * Positions of the elements in the panels.
	 */
	final byte[] posX = Layout.posX;
	final byte[] posY = Layout.posY;

	/**
	 * Position and size of the frames in the bottom panel.
	 */
	final short[] frameX = Layout.frameX;
	final byte[] frameY = Layout.frameY;
	final byte[] frameWidth = Layout.frameWidth;
	final byte[] frameHeight = Layout.frameHeight;

	/**
	 * Whether the top or bottom panel needs to be drawn again.
	 */
	boolean topPanelDirty = true;
	boolean bottomPanelDirty = true;
	boolean alertPending;

	/**
	 * The text shown in the bottom panel.
	 */
	String message = "";

	Image topPanelImage;
	Graphics topPanelGraphics;
	Image bottomPanelImage;
	Graphics bottomPanelGraphics;

	final StringBuffer textBuffer = new StringBuffer(300);
	String[] labels = new String[97];
	byte[][] optionLabels = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28},
			{7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};
	final byte[][] optionKinds = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {5, 3, 0, 2}, {0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0}, {0, 0}, {0, 0}};
	final boolean[][] optionToggles = new boolean[10][7];
	final int[][] optionValues = new int[10][7];
	final byte[][] optionDefaults = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {5, 2, 0, 0}, {0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0}, {0, 0}};
	byte curScreen;

	/**
	 * The cross drawn around the cursor on the mini map.
	 */
	int crossX;
	int crossY;
	int crossWidth;
	int crossHeight;

	final byte[] entryCodes = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
	final byte[] entryTypes = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};

	/**
	 * Position and size of the mini map and the cell being drawn.
	 */
	short mapX;
	short mapY;
	short cellX;
	short cellY;
	short mapWidth;
	short mapHeight;
	byte cellSize;
	byte cursorX;
	byte cursorY;
	byte prevCursorX;
	byte prevCursorY;
	boolean miniMapDirty;
	int cellColor;
	int cursorColor;

	final byte[] iconWidth = Layout.iconWidth;
	final byte[] iconHeight = Layout.iconHeight;
	final byte[] iconSrcX = Layout.iconSrcX;
	final byte[] iconSrcY = Layout.iconSrcY;
	final short[] panelOffsets = Layout.panelOffsets;
	final byte[] spriteX = Layout.spriteX;
	final byte[] spriteY = Layout.spriteY;
	final byte[] spriteFrame = Layout.spriteFrame;

	/**
	 * The text of the soft key being drawn.
	 */
	String softkeyLabel;
	boolean bottomPanelDrawn;

	int markX;
	int markY;
	int markIndex;
	int[] pathCosts = {2147000000, 2147000000, 2147000000};
	byte groupIndex;

	final void drawTextShadowed(Graphics g, String str, int x, int y, int anchor) {
		drawTextShadow(g, str, x, y + 0, anchor);
	}

	final void appendUnitInfo(int unitType) {
		// An end index past the length is clamped, so this empties any text of up to 300
		// characters.
		textBuffer.delete(0, 300);
		if (optionKinds[curScreen][unitType] == 2) {
			textBuffer.append(labels[optionLabels[curScreen][unitType]]);
			if (optionToggles[curScreen][unitType])
				textBuffer.append(labels[34]).append(labels[36]);
			else
				textBuffer.append(labels[34]).append(labels[37]);
		} else {
			if (optionKinds[curScreen][unitType] > 2) {
				// Here the value selects a label directly; value 2 picks labels[76].
				if (curScreen == 3 && unitType == 1)
					textBuffer.append(labels[optionValues[curScreen][unitType] +
							74]);
				else
					textBuffer.append(labels[optionLabels[curScreen][unitType]]).append(labels[34]).append(optionValues[curScreen][unitType]);
			}
			else textBuffer.append(labels[optionLabels[curScreen][unitType]]);
		}
	}

	final void runMiniMap() {
		try {
			ctl.mode = 2;
			miniMapDirty = true;
			// Cells are drawn 2 pixels wide only if the doubled map fits the view width and the
			// height below the top panel. For example, 60 columns fit a 128-pixel view (120 ≤
			// 128); otherwise cells are 1 pixel.
			if (ctl.mapCols << 1 <= ctl.viewWidth &&
					ctl.mapRows << 1 <= ctl.viewHeight - topPanelImage.getHeight()) {
				cellSize = 2;
			} else {
				cellSize = 1;
			}

			mapX = (short)(ctl.originX + 1);
			// Places the mini map directly above the bottom panel, which is posY[4] high, with its
			// last row touching it.
			mapY = (short)(ctl.viewY + ctl.viewHeight - posY[4] -
					ctl.mapRows * cellSize);
			mapWidth = (short)(ctl.mapCols * cellSize);
			mapHeight = (short)(ctl.mapRows * cellSize);
			cursorX = (byte)(ctl.scrollX + ctl.cursorOffsetX);
			cursorY = (byte)(ctl.scrollY + ctl.cursorOffsetY);
			prevCursorX = cursorX;
			prevCursorY = cursorY;
			ctl.isFocused = true;

			while (true) {
				long startTime = System.currentTimeMillis();

				// Only one direction is taken per pass. The flags are not cleared here, so a flag
				// that stays set moves the cursor one cell per pass.
				if (ctl.keyUp) {
					if (cursorY > 0) {
						cursorY--;
					}
				} else if (ctl.keyDown) {
					if (cursorY < ctl.mapRows - 1) {
						cursorY++;
					}
				} else if (ctl.keyLeft) {
					if (cursorX > 0) {
						cursorX--;
					}
				} else if (ctl.keyRight) {
					if (cursorX < ctl.mapCols - 1) {
						cursorX++;
					}
				} else if (ctl.keyFire || ctl.keySelect || ctl.keyBack) {
					if (ctl.keyFire || ctl.keySelect) {
						// Scroll the map so that the chosen cell is centred, clamped to the board.
						ctl.keyFire = false;
						ctl.keySelect = false;
						ctl.cursorOffsetX = (short)(byte)ctl.centerCol;
						ctl.cursorOffsetY = (short)(byte)ctl.centerRow;
						ctl.scrollX = (short)(byte)(cursorX - ctl.centerCol);
						ctl.scrollY = (short)(byte)(cursorY - ctl.centerRow);
						if (ctl.scrollX < 0) {
							ctl.scrollX = 0;
							ctl.cursorOffsetX = (short)cursorX;
						}
						if (ctl.scrollY < 0) {
							ctl.scrollY = 0;
							ctl.cursorOffsetY = (short)cursorY;
						}
						// After clamping, scroll + cursorOffset still equals the chosen cell. For
						// example, mapCols 40, viewCols 10, cursor 38 and centerCol 5 give scroll
						// 30 and offset 8.
						if (ctl.scrollX > ctl.mapCols - ctl.viewCols) {
							ctl.scrollX = (short)(ctl.mapCols - ctl.viewCols);
							ctl.cursorOffsetX = (short)(ctl.viewCols +
									cursorX - ctl.mapCols);
						}
						if (ctl.scrollY > ctl.mapRows - ctl.viewRows) {
							ctl.scrollY = (short)(ctl.mapRows - ctl.viewRows);
							ctl.cursorOffsetY = (short)(ctl.viewRows +
									cursorY - ctl.mapRows);
						}
					} else {
						ctl.keyBack = false;
					}
					// Every key flag is cleared, so no press from the mini map is handled again on
					// the returning screen.
					ctl.lastKey = -1;
					ctl.keyBack = false;
					ctl.keySelect = false;
					ctl.keyFire = false;
					ctl.keyLeft = false;
					ctl.keyRight = false;
					ctl.keyUp = false;
					ctl.keyDown = false;
					ctl.keySoft1 = false;
					ctl.keySoft2 = false;
					ctl.screen = 5;
					bottomPanelDirty = true;
					ctl.mode = 0;
					System.gc();
					return;
				}

				ctl.render();

				long elapsedTime = System.currentTimeMillis() - startTime;
				try {
					// Aims for a 15 ms loop pass. A pass that took 4 ms sleeps 11 ms. A pass that
					// overran (20 ms gives -5) or a result above 15 still sleeps 1 ms, so other
					// threads get a turn.
					long l = (short)(int)(15L - elapsedTime);
					if (l < 0L || l > 15L) {
						l = 1L;
					}
					Thread.sleep(l);
				} catch (InterruptedException e) {

				}
			}
		} catch (Exception e) {

		}
	}

	final void drawMiniMap(Graphics g) {
		// The whole board is drawn once after runMiniMap sets the flag. Later frames repaint only
		// the cross cells.
		if (miniMapDirty) {
			g.setColor(755585);
			g.drawRect(mapX - 1, mapY - 1,
					mapWidth + 1, mapHeight + 1);
			for (int j = 0; j < mapHeight; j += cellSize) {
				for (int k = 0; k < mapWidth; k += cellSize) {
					cellX = (short)(k / cellSize);
					cellY = (short)(j / cellSize);
					updateCellColor();
					g.setColor(cellColor);
					g.drawRect(mapX + k, mapY + j,
							cellSize - 1, cellSize - 1);
				}

			}

			drawBottomPanel((byte)6);
			// Anchor 20 is TOP | LEFT.
			g.drawImage(bottomPanelImage, ctl.originX, ctl.originY + ctl.panelOffsetY,
					20);
			miniMapDirty = false;
		}
		// Restore the cells under the previous cursor cross.
		for (int i = 0; i < 5; i++) {
			cellX = (short)prevCursorX;
			cellY = (short)(prevCursorY - 2 + i);
			if (cellX >= 0 && cellX < ctl.mapCols && cellY >= 0 && cellY < ctl.mapRows) {
				updateCellColor();
				g.setColor(cellColor);
				// Shifting by cellSize - 1 multiplies by cellSize only because cellSize is 1 or 2.
				// The shift applies to the whole sum before it.
				g.drawRect(mapX + (prevCursorX << cellSize - 1), mapY + (prevCursorY - 2 + i << cellSize - 1), cellSize - 1, cellSize - 1);
			}
			cellX = (short)(prevCursorX - 2 + i);
			cellY = (short)prevCursorY;
			if (cellX >= 0 && cellX < ctl.mapCols && cellY >= 0 && cellY < ctl.mapRows) {
				updateCellColor();
				g.setColor(cellColor);
				g.drawRect(mapX + (prevCursorX - 2 + i << cellSize - 1), mapY + (prevCursorY << cellSize - 1), cellSize - 1, cellSize - 1);
			}
		}
		// The cursor blinks between two colours.
		if (cursorColor == 64767) {
			cursorColor = 15204122;
		} else {
			cursorColor = 64767;
		}
		crossX = cursorX - 2;
		crossY = cursorY - 2;
		crossWidth = 5;
		crossHeight = 5;
		if (crossX < 0) {
			crossX = 0;
			// With cursorX 0 the cross starts at column 0 and is 3 cells wide.
			crossWidth = 5 - (2 - cursorX);
		}
		if (crossY < 0) {
			crossY = 0;
			crossHeight = 5 - (2 - cursorY);
		}
		// Trims the cross at the far edge. With mapCols 40 and cursorX 38, crossX is 36 and the
		// width becomes 4 (columns 36 to 39).
		if (crossX + 5 >= ctl.mapCols) {
			crossWidth = ctl.mapCols - crossX;
		}
		if (crossY + 5 >= ctl.mapRows) {
			crossHeight = ctl.mapRows - crossY;
		}
		g.setColor(cursorColor);
		g.drawRect(mapX + (crossX << cellSize - 1), mapY + (cursorY << cellSize - 1), crossWidth * cellSize - 1, cellSize - 1);
		g.drawRect(mapX + (cursorX << cellSize - 1), mapY + (crossY << cellSize - 1), cellSize - 1, crossHeight * cellSize - 1);
		prevCursorX = cursorX;
		prevCursorY = cursorY;
	}

	final void updateCellColor() {
		byte cell = ctl.cells[cellY][cellX];
		// An enemy cell between two empty cells is drawn as empty unless it is flagged.
		if (cellX > 0 && cellX < ctl.mapCols - 1 && cellY > 0 && cellY < ctl.mapRows - 1 &&
				cell != -101 && cell < 0) {
			if (ctl.cells[cellY][cellX - 1] == 0 &&
					ctl.cells[cellY][cellX + 1] == 0) {
				// A flagged cell falls through, and the checks below give it its normal colour.
				cellColor = 0;
				if (ctl.cellFlags[cellY][cellX] == 0) {
					return;
				}
			}
			if (ctl.cells[cellY - 1][cellX] == 0 &&
					ctl.cells[cellY + 1][cellX] == 0) {
				cellColor = 0;
				if (ctl.cellFlags[cellY][cellX] == 0) {
					return;
				}
			}
		}
		if (cell == 0) {
			cellColor = 0;
		} else if (cell >= 1 && cell <= 50) {
			cellColor = 65280;
			// unitGroup is indexed by the cell value. Group 0 is never highlighted.
			if (ctl.unitGroup[cell] == ctl.selectedGroup && ctl.selectedGroup != 0) {
				cellColor = 16777215;
			}
		} else if (cell >= 51 && cell <= 100) {
			cellColor = 16711680;
		} else if (-cell >= 1 && -cell <= 50) {
			cellColor = 38144;
		} else if (-cell >= 51 && -cell <= 100) {
			cellColor = 9764864;
		} else if (cell == -101) {
			// Values outside these ranges keep the colour left by the previous cell.
			cellColor = 9079434;
		}
	}

	final void drawTopPanel() {
		topPanelGraphics.setColor(0);
		topPanelGraphics.fillRect(0, 0, ctl.panelWidth, posY[0]);
		topPanelGraphics.setColor(755585);
		topPanelGraphics.drawLine(0, posY[0] - 1, ctl.marginX + ctl.panelWidth, posY[0] - 1);
		for (int icon = 6; icon <= 7; icon++) {
			// Icon 6 uses posX[2] in full and icon 7 uses half of it, so the two icons sit at
			// different offsets.
			ctl.drawRegion(topPanelGraphics, ctl.images[63], iconSrcX[icon], iconSrcY[icon], iconWidth[icon], iconHeight[icon], 0, ctl.panelWidth + posX[2] / (icon - 5), 2, 20);
		}
		if (ctl.playerStats[4] >= 50) {
			topPanelGraphics.setColor(6687232);
			topPanelGraphics.fillRect(4, posY[2] - 1, 26, 10);
		}
		ctl.drawRegion(topPanelGraphics, ctl.images[63], iconSrcX[18], iconSrcY[18], iconWidth[18], iconHeight[18], 0, 5, 2, 20);
		if (ctl.playerStats[5] >= 50) {
			topPanelGraphics.setColor(6687232);
			topPanelGraphics.fillRect(posX[1] + 5 - 1, posY[2] - 1, 26, 10);
		}
		ctl.drawRegion(topPanelGraphics, ctl.images[63], iconSrcX[19], iconSrcY[19], iconWidth[19], iconHeight[19], 0, posX[1] + 5, 2, 20);
		drawText(topPanelGraphics, Integer.toString(ctl.playerStats[4]), 13, posY[2], 1, false);
		drawText(topPanelGraphics, Integer.toString(ctl.playerStats[5]), posX[1] + 17, posY[2], 1, false);
		drawText(topPanelGraphics, Integer.toString(ctl.playerStats[0]), ctl.viewWidth + posX[2] + 10, posY[2], 1, false);
		drawText(topPanelGraphics, Integer.toString(ctl.playerStats[1]), ctl.viewWidth + (posX[2] >> 1) + 8, posY[2], 1, false);
		topPanelDirty = false;
	}

	final void drawBottomPanel(byte panelMode) {
		bottomPanelGraphics.setColor(0);
		bottomPanelGraphics.fillRect(0, 0, ctl.panelWidth, posY[4]);
		for (byte frame = 0; frame <= 2; frame++) {
			int x = frameX[frame];
			byte y = frameY[frame];
			int width = frameWidth[frame];
			byte height = frameHeight[frame];
			// The third frame is left out on screen 6.
			if (frame != 2 || curScreen != 6) {
				// The frame at index posX[8] is outlined only and spans the view width. The frame
				// at posX[9] is right-aligned.
				if (frame == posX[8]) {
					width = ctl.viewWidth + 1;
				} else {
					if (frame == posX[9]) {
						x = ctl.panelWidth - width;
					}
					bottomPanelGraphics.setColor(15677);
					bottomPanelGraphics.fillRect(x, y, width, height);
				}
				bottomPanelGraphics.setColor(755585);
				bottomPanelGraphics.drawRect(x, y, width, height);
			}
		}
		if (alertPending) {
			bottomPanelGraphics.setColor(6687232);
			bottomPanelGraphics.fillRect(0, 1, ctl.viewWidth, frameY[1] - 1);
		}
		int x = (ctl.viewWidth >> 1) - 27;
		for (byte group = 0; group < ctl.groups.length; group++) {
			// The selected group's colour takes precedence over the colour for a group with
			// orders.
			if (ctl.groups[group] == ctl.selectedGroup) {
				bottomPanelGraphics.setColor(8716288);
			} else if (ctl.groupOrders[ctl.groups[group]][0] != 0) {
				bottomPanelGraphics.setColor(24158);
			} else {
				bottomPanelGraphics.setColor(0);
			}
			bottomPanelGraphics.fillRect(x, posY[10], posX[11] + 1, posY[11] + 1);
			bottomPanelGraphics.setColor(755585);
			bottomPanelGraphics.drawRect(x, posY[10], posX[11], posY[11]);
			drawText(bottomPanelGraphics, Integer.toString(ctl.groups[group]), x + 4, posY[6], 1, true);
			x += posX[10];
		}
		// This compares references. Only the labels[29] object itself is skipped; an equal but
		// separate string is still drawn.
		if (message != labels[29]) {
			drawText(bottomPanelGraphics, message, posX[5], posY[5], 1, false);
		}
		bottomPanelDrawn = true;
		// Right soft key.
		if (panelMode == -1) {
			if (ctl.mode == 2) {
				softkeyLabel = labels[17];
			} else if (ctl.action == 2 || ctl.action == 1) {
				softkeyLabel = labels[6];
			} else if (ctl.action == 4) {
				softkeyLabel = labels[32];
			} else {
				softkeyLabel = labels[39];
			}
		} else if (panelMode == 6) {
			if (curScreen == 6) {
				softkeyLabel = labels[29];
			} else {
				softkeyLabel = labels[6];
			}
		}
		drawText(bottomPanelGraphics, softkeyLabel, ctl.viewWidth - posX[7], posY[6], 1, true);
		// Left soft key.
		if (panelMode == -1) {
			if (ctl.mode != 2 && ctl.action != 2 && ctl.action != 1) {
				softkeyLabel = labels[38];
			} else {
				softkeyLabel = labels[16];
			}
		} else if (panelMode == 6) {
			softkeyLabel = labels[16];
		}
		drawText(bottomPanelGraphics, softkeyLabel, posX[6], posY[6], 1, true);
		ctl.lastAction = ctl.action;
		bottomPanelDirty = false;
		// The alert band is drawn for only one panel redraw per request.
		alertPending = false;
	}
}
