import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
    boolean running = false;
    BattleLogic hud;
    boolean canAct;
    boolean paused = false;
    boolean loaded = false;
    boolean carrying = false;
    boolean fireReleased = false;
    boolean visible;
    byte mode3;
    short baseX;
    short originX;
    short originY;
    short panelWidth;
    short panelHeight;
    short[] playerStats = new short[]{0, 0, 0, 0, 0, 0};
    int[][] buffer = new int[2][6];
    boolean animating = false;
    short mapWidth = 120;
    short mapHeight = 120;
    short cameraX;
    short cameraY;
    Image[] sprites;
    boolean showPanel;
    byte stage = 0;
    byte cursor;
    short cursorCol;
    short cursorRow;
    int lastScrollX;
    int lastScrollY;
    final byte[] offsetsX = new byte[]{-6, 0, 7};
    final byte[] offsetsY = new byte[]{2, -2, 2};
    byte[] modeIndexes = new byte[]{0, 1};
    byte[] levelIndexes = new byte[]{2, 3, 5};
    final byte[][] iconIndexes = new byte[][]{{100}, {101}, {102}, {103}, {7}, {105}, {106}, {107}, {108}, {109}, {17}, {111}, {4}, {14}};
    final byte[] damageBase;
    final byte[] levelBonuses;
    final byte[] attackPowers;
    final byte[] costFood;
    final byte[] costGold;
    final byte[] frameIds;
    byte[] costs;
    final byte[] nameIds;
    final byte[] labelIds;
    byte[] spriteWidth;
    byte[] heights;
    short[] frames;
    byte[] frameIndexes;
    final byte[] anchorXs;
    final byte[] anchorYs;
    byte[] unitKind;
    byte[] itemIndexes;
    byte count;
    final byte[][] effectSrcX;
    final byte[][] effectSrcY;
    final byte[][] effectW;
    final byte[][] anchorX2;
    final byte[][] anchorY2;

    /**
     * Draws one sprite of a map cell. Cells are 22 px wide and 11 px high; the point the sprite
     * hangs from is the cell centre. For example, column 2 gives originX + 55.
     */
    final void drawCell(Graphics g, byte tile, int dx, int dy, int col, int row, byte dir, byte rot) {
        // Any exception, such as an index out of range, drops this cell without a trace.
        try {
            int px = (this.originX + (col * 22)) + 11;
            int py = (this.originY + (row * 11)) + 6;
            // The anchor pair for dir and rot moves that centre point to the sprite's top-left
            // corner.
            int sx = px - this.anchorX2[dir][rot];
            int sy = py - this.anchorY2[dir][rot];
            sx += dx;
            sy += dy;
            // The camera shift applies only once the cursor is past the last scroll column or row.
            // Before that, sprites stay at unscrolled screen positions.
            if (this.cursorCol > this.lastScrollX) {
                sx -= this.cameraX;
            }
            if (this.cursorRow > this.lastScrollY) {
                sy -= this.cameraY;
            }
            // 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so sx and sy give the top-left corner.
            drawImageRegion(g, this.sprites[this.frameIds[tile]], this.effectSrcX[dir][rot], 0, this.effectSrcY[dir][rot], this.effectW[dir][rot], 0, sx, sy, 20);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the info panel for stage 1 (a unit's kind) or stage 2 (an item). Other stages draw
     * nothing. An exception ends the panel for this call, and the parts already drawn stay on
     * screen.
     */
    final void drawPanel(Graphics g) {
        // Stays 0 unless the unit kind is 2 or 3, so other kinds show the stats and icon of kind
        // 0.
        byte kind = 0;
        try {
            if (this.stage == 2 || this.stage == 1) {
                // The panel sits at the top when the cursor is in the lower part of the view, else at the bottom
                int top;
                if (this.cursorRow > this.lastScrollY) {
                    top = this.originY + 15;
                } else {
                    top = (this.originY + this.panelHeight) - 57;
                }

                // The panel is anchored to the right edge, its left side 149 px in from baseX +
                // panelWidth.
                int left = (this.baseX + this.panelWidth) - 149;
                if (this.stage == 1) {
                    if (this.unitKind[this.cursor] == 2) {
                        kind = this.modeIndexes[this.itemIndexes[this.cursor]];
                    } else if (this.unitKind[this.cursor] == 3) {
                        kind = this.levelIndexes[this.itemIndexes[this.cursor]];
                    }

                    for (int box = 0; box <= 3; ++box) {
                        g.setColor(this.hud.tileColors[box]);
                        g.fillRect(left + this.hud.mapWidth[box], top + this.hud.mapHeight[box], this.hud.boxWidths[box], this.hud.boxHeights[box]);
                    }

                    g.setColor(6249263);
                    g.fillRect(left + this.hud.mapWidth[19], top + this.hud.mapHeight[19], this.hud.boxWidths[19], this.hud.boxHeights[19]);
                    g.setColor(5197619);
                    // This box is one pixel wider and taller than its table entry.
                    g.fillRect(left + this.hud.mapWidth[9], top + this.hud.mapHeight[9], this.hud.boxWidths[9] + 1, this.hud.boxHeights[9] + 1);

                    for (int box = 4; box <= 6; ++box) {
                        g.setColor(this.hud.tileColors[box]);
                        g.drawRect(left + this.hud.mapWidth[box], top + this.hud.mapHeight[box], this.hud.boxWidths[box], this.hud.boxHeights[box]);
                    }

                    // Highlight of the selected menu entry
                    if (this.hud.menuIndex <= 1) {
                        // Only menu entries 0 and 1 get a frame, from hud entries 9 and 10.
                        int selected = 9 + this.hud.menuIndex;
                        g.setColor(this.hud.tileColors[selected]);
                        g.drawRect(left + this.hud.mapWidth[selected], top + this.hud.mapHeight[selected], this.hud.boxWidths[selected], this.hud.boxHeights[selected]);
                    }

                    for (int line = 7; line <= 8; ++line) {
                        g.setColor(this.hud.tileColors[line]);
                        g.drawLine(left + this.hud.mapWidth[line], top + this.hud.mapHeight[line], left + this.hud.boxWidths[line], top + this.hud.boxHeights[line]);
                    }

                    // The last two entries are left out because entries 16 and 17 place the name
                    // and the count below. An x of 0 marks a slot as unused.
                    for (int slot = 0; slot < this.hud.statusValues.length - 2; ++slot) {
                        if (this.hud.statusValues[slot] != 0) {
                            drawImageRegion(g, this.sprites[63], this.hud.boxX2[slot], this.hud.boxY2[slot], this.hud.dataR[slot], this.hud.dataS[slot], 0, left + this.hud.statusValues[slot], top + this.hud.dataV[slot], 20);
                            if (this.hud.dirTable[slot] != 0) {
                                // Empties the shared buffer, as long as it holds no more than 300
                                // characters.
                                this.hud.textBuffer.delete(0, 300);
                                this.hud.textBuffer.append(this.hud.strings[34]);
                                byte stat = this.hud.dirTable[slot];
                                if (stat == 11) {
                                    // Kinds 11 and 10 are kept in tenths and shown with the
                                    // fraction cut off, so 25 shows as 2.
                                    this.hud.textBuffer.append(this.damageBase[kind] / 10);
                                } else if (stat == 10) {
                                    this.hud.textBuffer.append(this.levelBonuses[kind] / 10);
                                } else if (stat == 12) {
                                    this.hud.textBuffer.append(this.attackPowers[kind]);
                                } else if (stat == 13) {
                                    this.hud.textBuffer.append(this.costFood[kind]);
                                } else if (stat == 14) {
                                    this.hud.textBuffer.append(this.costGold[kind]);
                                }

                                this.hud.drawText(g, this.hud.textBuffer.toString(), left + this.hud.dataW[slot], top + this.hud.labelY[slot], 1, false);
                            }
                        }
                    }

                    // Kind names start at string 46.
                    this.hud.drawText(g, this.hud.strings[kind + 46], left + this.hud.statusValues[16], top + this.hud.dataV[16], 1, true);
                    g.setColor(65280);
                    byte iconWidth = this.srcWidths[kind][7];
                    byte iconHeight = this.srcHeights[kind][7];
                    // Both pads use boxHeights[6], so the icon is centred in a square. A 20 px box
                    // and a 12 px icon give a pad of 4.
                    int padX = (this.hud.boxHeights[6] - iconWidth) / 2;
                    int padY = (this.hud.boxHeights[6] - iconHeight) / 2;
                    int iconX = left + this.hud.mapWidth[9] + padX + 4;
                    int iconY = top + this.hud.mapHeight[9] + padY + 0;
                    int baseIconX = iconX;
                    int baseIconY = iconY;
                    // The first two kinds are drawn as a group of three icons
                    int copies = 1;
                    if (kind == 0 || kind == 1) {
                        copies = 3;
                    }

                    // Kinds 0 and 1 draw three copies at offsets (-6,2), (0,-2) and (7,2) around
                    // the centred spot.
                    for (int n = 0; n < copies; ++n) {
                        if (kind == 0 || kind == 1) {
                            iconX = baseIconX + this.offsetsX[n];
                            iconY = baseIconY + this.offsetsY[n];
                        }

                        drawImageRegion(g, this.sprites[this.iconIndexes[kind][0]], this.srcXs[kind][7], 0, this.srcWidths[kind][7], this.srcHeights[kind][7], 0, iconX, iconY, 20);
                    }

                    // Menu entry 0 puts the two arrows at slots 0 and 1, and entry 1 at slots 2
                    // and 3. Any other entry draws no arrows.
                    for (int arrow = 0; arrow < 2; ++arrow) {
                        int slot;
                        if (this.hud.menuIndex == 0) {
                            slot = arrow;
                        } else {
                            if (this.hud.menuIndex != 1) {
                                break;
                            }

                            slot = arrow + 2;
                        }

                        drawImageRegion(g, this.sprites[63], this.hud.boxX2[arrow + 4], this.hud.boxY2[arrow + 4], this.hud.dataR[arrow + 4], this.hud.dataS[arrow + 4], 0, left + this.hud.slotX[slot], top + this.hud.iconY[slot], 20);
                    }

                    this.hud.textBuffer.delete(0, 300);
                    // The count is shown behind an "@" sign.
                    String countText = this.hud.textBuffer.append("@").append(this.count).toString();
                    this.hud.drawText(g, countText, left + this.hud.statusValues[17], top + this.hud.dataV[17], 1, false);

                    // Frames 0 to 4 are always drawn. One of frames 5 to 7 is added only when
                    // menuIndex is 2, 3 or 4.
                    for (int frame = 0; frame <= 7; ++frame) {
                        if (frame < 5 || frame == this.hud.menuIndex + 3) {
                            drawImageRegion(g, this.sprites[63], this.hud.glyphC[frame], this.hud.spriteData[frame], this.hud.rowTable[frame], this.hud.stepTable[frame], 0, left + this.hud.tileSpeeds[frame], top + this.hud.tailTable[frame], 20);
                        }
                    }
                } else if (this.stage == 2) {
                    // The item picks the sprite, name string, size and anchor used for the rest of
                    // this panel.
                    byte item = this.costs[this.itemIndexes[this.cursor]];

                    for (int box = 1; box <= 3; ++box) {
                        g.setColor(this.hud.tileColors[box]);
                        g.fillRect(left + this.hud.mapWidth[box], top + this.hud.mapHeight[box], this.hud.boxWidths[box], this.hud.boxHeights[box]);
                    }

                    g.setColor(6249263);
                    g.fillRect(left + this.hud.mapWidth[18], top + this.hud.mapHeight[18], this.hud.boxWidths[18], this.hud.boxHeights[18]);

                    for (int box = 4; box <= 5; ++box) {
                        g.setColor(this.hud.tileColors[box]);
                        g.drawRect(left + this.hud.mapWidth[box], top + this.hud.mapHeight[box], this.hud.boxWidths[box], this.hud.boxHeights[box]);
                    }

                    for (int line = 7; line <= 8; ++line) {
                        g.setColor(this.hud.tileColors[line]);
                        g.drawLine(left + this.hud.mapWidth[line], top + this.hud.mapHeight[line], left + this.hud.boxWidths[line], top + this.hud.boxHeights[line]);
                    }

                    // As in stage 1, the last two entries place the name and picture, and a 0 x
                    // skips the slot.
                    for (int slot = 0; slot < this.hud.altStatusValues.length - 2; ++slot) {
                        if (this.hud.altStatusValues[slot] != 0) {
                            drawImageRegion(g, this.sprites[63], this.hud.boxX2[slot], this.hud.boxY2[slot], this.hud.dataR[slot], this.hud.dataS[slot], 0, left + this.hud.altStatusValues[slot], top + this.hud.glyphA[slot], 20);
                            byte stat = this.hud.dirTable[slot];
                            // Only stats 13 and 14 carry text here. Both values are bytes,
                            // appended as numbers.
                            if (stat != 13 && stat != 14) {
                                continue;
                            }

                            this.hud.textBuffer.delete(0, 300);
                            if (stat == 13) {
                                this.hud.textBuffer.append(this.hud.strings[34]).append(this.nameIds[item]);
                            } else if (stat == 14) {
                                this.hud.textBuffer.append(this.hud.strings[34]).append(this.labelIds[item]);
                            }

                            this.hud.drawText(g, this.hud.textBuffer.toString(), left + this.hud.dataW[slot], top + this.hud.labelY[slot], 1, false);
                        }
                    }

                    // Item names start at string 60.
                    this.hud.drawText(g, this.hud.strings[60 + item], left + this.hud.altStatusValues[16], top + this.hud.glyphA[16], 1, true);
                    byte srcX = this.anchorXs[item];
                    byte srcY = this.anchorYs[item];
                    // The inner area of box 5 is its size minus 4 px across and 3 px down.
                    int width = this.hud.boxWidths[5] - 4;
                    int height = this.hud.boxHeights[5] - 3;
                    int padX = 0;
                    int padY = 0;
                    // Center the picture in its box when it is smaller than the box
                    if (this.spriteWidth[item] - srcX < width) {
                        srcX = 0;
                        if (this.spriteWidth[item] < width) {
                            // A 30 px wide sprite in a 40 px area gets a pad of 5 and is drawn 30
                            // px wide. When the sprite is larger than the area, only an area-sized
                            // window from its anchor is shown.
                            padX = (width - this.spriteWidth[item]) / 2;
                            width = this.spriteWidth[item];
                        }
                    }

                    if (this.heights[item] - srcY < height) {
                        srcY = 0;
                        if (this.heights[item] < height) {
                            padY = (height - this.heights[item]) / 2;
                            height = this.heights[item];
                        }
                    }

                    int boxX = padX + this.hud.mapWidth[11];
                    int boxY = padY + this.hud.mapHeight[11];
                    // Item 7 is built from two layers: a base frame moved 5 px down, then a part
                    // from set 4, frame 1, placed by its frame offsets.
                    if (item == 7) {
                        drawImageRegion(g, this.sprites[item], this.frames[item], this.frameIndexes[item], this.spriteWidth[item], this.heights[item], 0, left + boxX + 1, top + boxY + 1 + 5, 20);
                        drawImageRegion(g, this.sprites[item], this.srcXs[4][1], 0, this.srcWidths[4][1], this.srcHeights[4][1], 0, left + boxX + 1 + this.frameOffsetsX[4][1], top + boxY + 1 + 5 - this.frameOffsetsY[4][1], 20);
                    } else {
                        drawImageRegion(g, this.sprites[item], srcX, srcY, width, height, 0, left + boxX + 1, top + boxY + 1, 20);
                    }

                    // The picture frame and the arrows show only while menu entry 0 is selected.
                    if (this.hud.menuIndex == 0) {
                        g.setColor(this.hud.tileColors[11]);
                        g.drawRect(left + this.hud.mapWidth[11], top + this.hud.mapHeight[11], this.hud.boxWidths[11], this.hud.boxHeights[11]);
                    }

                    for (int arrow = 0; arrow < 2; ++arrow) {
                        if (this.hud.menuIndex == 0) {
                            drawImageRegion(g, this.sprites[63], this.hud.boxX2[arrow + 4], this.hud.boxY2[arrow + 4], this.hud.dataR[arrow + 4], this.hud.dataS[arrow + 4], 0, left + this.hud.altSlotX[arrow], top + this.hud.altIconY[arrow], 20);
                        }
                    }

                    // Here the extra frame is 4 past menuIndex, so only entries 1 to 3 add one of
                    // frames 5 to 7.
                    for (int frame = 0; frame <= 7; ++frame) {
                        if (frame < 5 || frame == this.hud.menuIndex + 4) {
                            drawImageRegion(g, this.sprites[63], this.hud.glyphC[frame], this.hud.spriteData[frame], this.hud.rowTable[frame], this.hud.stepTable[frame], 0, left + this.hud.tileSpeeds[frame], top + this.hud.tailTable[frame], 20);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
