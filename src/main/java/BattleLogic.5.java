import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//這個class非常的雜
public final class BattleLogic {
    GameWorld game;
    final byte[] rowY = GameTables.tileHeights;
    final byte[] offsetX = GameTables.offsetX;
    final byte[] auxTable = GameTables.offsetZ;
    Image buffer;
    /**
     * Face 64 is proportional and style 1 is bold. Size 0 is medium and size 8 is small.
     */
    Font font = Font.getFont(64, 1, 0);
    Font font2 = Font.getFont(64, 1, 8);
    final StringBuffer textBuffer = new StringBuffer(300);
    String[] strings = new String[97];
    byte labelIndex;
    /**
     * One row per screen 0 to 7. The row length is the entry count, and screen 7 uses the values
     * as indices into strings.
     */
    byte[][] actionCodes = {
        {20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28}, {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};
    final short[] iconIndex = StatTable.unitTypes;
    final short[] stepHeights =  StatTable.unitAttack;
    final short[] stepOffsets = StatTable.unitRange;
    final short[] stepSpeeds = StatTable.unitHealth;
    final short[] heights = StatTable.unitSpeed;
    final short[] anchorX = StatTable.unitCost;
    final short[] anchorY = StatTable.unitCooldown;
    final byte[] counts = StatTable.unitFlagsA;
    final byte[] stepMasks = StatTable.unitFlagsB;
    
    byte currentScreen;
    byte cursorIndex;
    short columnCount;
    /**
     * Index 0 is the background and 1 to 4 are plain button lines. Index 5 is the highlighted fill
     * and 6 to 9 are highlighted lines.
     */
    final int[] colorCodes = {7830905, 12830400, 10198933, 4606268, 2566181, 9144401, 14933918, 13092251, 5854509, 3485720, 5791324, 3685434};
    /**
     * The four tables below and iconGroups must stay the same length: the fallback button draws
     * one line per entry, from (lineX1, codesI) to (codesJ, codesK).
     */
    final byte[] lineX1 = {0, 0, 2, 2, 2, 93, 94, 94, 1, 1, 92, 92, 3, 3, 4, 91};
    final byte[] codesI = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    final byte[] codesJ = {93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};
    final byte[] codesK = {0, 20, 2, 19, 19, 19, 20, 20, 1, 1, 18, 18, 3, 3, 17, 3};
    final byte[] iconGroups = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};
    final byte[] dataR = GameTables.frameOffsetsX;
    final byte[] dataS = GameTables.frameOffsetsY;
    final byte[] boxX2 = GameTables.frameWidths;
    final byte[] boxY2 = GameTables.frameHeights;
    
    int scrollPos, drawX2, drawY;
    byte align;
    boolean fromBytes = false;
    int difficulty;
    
    final int[] scrollOffset = new int[1], lineState = new int[1];
    final byte[] lineAlign = new byte[1];
    short boxY, boxHeight;
    
    boolean drawingMenu = false, centerText;
    
    boolean canIncrement = false, canDecrement = false, canB = false;
    
    int lastIndex;
    
    final short render(Graphics g) {
        
        int unitType = 0, iconCode = 0, baseIconX = 0, labelIndexAdj = 0, trim = 0;
        // kept across the buttons of screen 7, the fallback drawing reuses the last value
        int segment = 0;
        int j3 = 0, j2 = 0;

        try {
            // Screen 2 is always drawn as a full page, even while playing. Other screens draw full
            // pages only when not playing.
            if (!game.playing || currentScreen == 2) {
                
                // actionCodes has rows for screens 0 to 7 only. Screens 8 and 9 get columnCount
                // elsewhere or keep the previous value.
                if (actionCodes.length > currentScreen) {
                    columnCount = (short) (byte) actionCodes[currentScreen].length;
                }
                if (currentScreen == 4) {
                    // Screen 4 shows maxRow + 1 entries, and the drawing loop stops at row maxRow.
                    columnCount = (short) (byte) (game.maxRow + 1);
                }
                
                //background
                g.setColor(colorCodes[0]);
                g.fillRect(game.baseX, game.viewY, game.viewWidth, game.viewHeight);
                
                g.setColor(0);
                short centerX = (short)(game.baseX + (game.viewWidth >> 1));
                
                for (byte b0 = 0; b0 <= 2; b0++) {
                    if (((currentScreen == 2) || (currentScreen == 8) || (currentScreen == 9)) && (b0 == 2)) {
                        continue;
                    }
                    if (game.sprites[85] != null) {
                        if (b0 == 1) {
                            if (((currentScreen == 4) || (currentScreen == 8)) || (currentScreen == 9)) {
                                continue;
                            }
                            if ((game.stage == 1) || (game.stage == 2)) {
                                continue;
                            }
                        }
                        // On views 128 px tall or less, this layer is not drawn. The text box then
                        // takes almost the whole view: it starts 5 px below the top and is 20 px
                        // shorter than the view.
                        if ((game.viewHeight <= 128) && (((currentScreen == 2) && (b0 == 1)) || ((currentScreen == 0) && (b0 == 2)))) {
                            boxY = (short)(game.viewY + 5);
                            boxHeight = (short)(game.viewHeight - 20);
                            continue;
                        }
                        // Layer b0 is repeated counts[b0] times, stepMasks[b0] px apart
                        // vertically.
                        for (byte b1 = 0; b1 < counts[b0]; b1++) {
                            int l3 = game.baseX + stepHeights[b0];
                            int l2 = game.viewY + stepOffsets[b0] + (stepMasks[b0] * b1);
                            if (game.sprites[iconIndex[b0] + 80] != null) {
                                if (b0 == 2) {
                                    if (currentScreen != 4) {
                                        // Anchor 36 is BOTTOM|LEFT, so this layer sits 5 px above
                                        // the bottom edge. 20 is TOP|LEFT and 17 is TOP|HCENTER.
                                        g.drawImage(game.sprites[iconIndex[b0] + 80], l3 - anchorX[b0], (game.viewY + game.viewHeight) - 5, 36);
                                    }
                                } else {
                                    g.drawImage(game.sprites[iconIndex[b0] + 80], l3 - anchorX[b0], l2 - anchorY[b0], 20);
                                }
                            }
                        }
                    }
                }
                
                //draw menu
                if ((currentScreen == 5) || (currentScreen == 3) || (currentScreen == 0) || (currentScreen == 4) || (currentScreen == 1)) {
                    
                    for (byte b2 = 0; b2 < actionCodes[currentScreen].length; b2++) {
                        j3 = game.baseX + (game.viewWidth - 135) / 2;
                        j2 = game.viewY + stepOffsets[3] + (stepMasks[3] * b2);
                        if (currentScreen == 4) {
                            if (b2 > game.maxRow) {
                                break;
                            }
                            j2 -= 55;
                        }
                        iconCode = 3;
                        // The highlighted frame (entry 4) is used only when entry 3 maps to sprite
                        // 88 and this row is selected.
                        if ((iconIndex[3] + 80 == 88) && (b2 == cursorIndex)) {
                            iconCode = 4;
                        }
                        labelIndexAdj = trim = 0;
                        // The button is built from counts[3] + 1 segments. Each segment after the
                        // first skips the source's left 8 px and overlaps the previous one by 8
                        // px. With a width of 40 the segments start at 0, 32 and 56.
                        for (int k1 = 0; k1 <= counts[3]; k1++) {
                            if (k1 >= 1) {
                                labelIndexAdj = (k1 - 1) * 8;
                                trim = 8;
                            }
                            
                            game.drawImageRegion(g, game.sprites[iconIndex[iconCode] + 80], anchorX[iconCode] + trim, anchorY[iconCode],
                                                 (stepSpeeds[iconCode] - trim), heights[iconCode], 0,
                                                 j3 + ((stepSpeeds[iconCode] - 8) * k1) - labelIndexAdj, j2, 20);
                        }
                        
                        //draw text
                        appendCellText(b2);
                        g.setFont(font);
                        drawX2 = j3 - anchorX[3] + 67;
                        drawY = j2 - anchorY[3] + (heights[3] >> 1) - (g.getFont().getHeight() >> 1);
                        
                        drawTextAt(g, textBuffer.toString(), drawX2, drawY, 17);
                    }
                    
                }
                
                else if (currentScreen == 7) {
                    for (byte b3 = 0; b3 < actionCodes[currentScreen].length; b3++) {
                        if (b3 == 0) {
                            j3 = game.baseX + (game.viewWidth / 2) - 55 - 10;
                        } else {
                            j3 = game.baseX + (game.viewWidth / 2) + 10;
                        }
                        // Both buttons sit on row 2, the left one 65 px left of center and the
                        // right one 10 px right of it.
                        j2 = game.viewY + stepOffsets[3] + (stepMasks[3] * 2);
                        iconCode = 3;
                        if (((iconIndex[3] + 80 == 88)) && (b3 == cursorIndex)) {
                            iconCode = 4;
                        }
                        labelIndexAdj = trim = 0;
                        if (game.sprites[iconIndex[iconCode] + 80] != null) {
                            for (segment = 0; segment <= 1; segment += 1) {
                                if (segment >= 1) {
                                    labelIndexAdj = (segment - 1) * 8;
                                    trim = 8;
                                }
                                
                                game.drawImageRegion(g, game.sprites[iconIndex[iconCode] + 80], anchorX[iconCode] + trim, anchorY[iconCode], (stepSpeeds[iconCode] - trim), heights[iconCode], 0, j3 + ((stepSpeeds[iconCode] - 8) * segment) - labelIndexAdj, j2, 20);
                            }
                        } else {
                            int iconX = j3 + ((stepSpeeds[iconCode] - 8) * segment) - 0;
                            if (iconCode == 3) {
                                g.setColor(colorCodes[0]);
                            } else {
                                g.setColor(colorCodes[5]);
                            }
                            // From the tables this fills a 43 x 20 area at the button origin (0 +
                            // 93 - 50 wide, 0 + 20 tall).
                            g.fillRect(iconX + lineX1[1], j2 + codesI[1], lineX1[0] + codesJ[0] - 50, codesI[1] + codesK[1]);
                            for (int iconY = 0; iconY < lineX1.length; iconY += 1) {
                                if (iconCode == 3) {
                                    g.setColor(colorCodes[iconGroups[iconY]]);
                                } else {
                                    // A highlighted button uses colors 6 to 9 for its lines
                                    // instead of 1 to 4.
                                    g.setColor(colorCodes[iconGroups[iconY] + 5]);
                                }
                                
                                int j1 = codesJ[iconY];
                                // Table x values above 50 are stored 50 too high and are shifted
                                // back before drawing.
                                if (j1 > 50) {
                                    j1 -= 50;
                                }
                                
                                if (lineX1[iconY] < 50) {
                                    g.drawLine(iconX + lineX1[iconY], j2 + codesI[iconY], iconX + j1, j2 + codesK[iconY]);
                                } else {
                                    g.drawLine(iconX + lineX1[iconY] - 50, j2 + codesI[iconY], iconX + j1, j2 + codesK[iconY]);
                                }
                            }
                        }
                        
                        g.setFont(font);
                        drawX2 = j3 - anchorX[3] + 27 + 3;
                        drawY = j2 - anchorY[3] + (heights[3] >> 1) - (g.getFont().getHeight() >> 1);
                        g.setFont(font);
                        drawTextAt(g, strings[actionCodes[currentScreen][b3]], drawX2, drawY, 17);
                        // The label sits centered above the buttons on row 1 and is drawn once.
                        if (b3 == 0) {
                            j3 = game.baseX + (game.viewWidth / 2);
                            j2 = game.viewY + stepOffsets[3] + (stepMasks[3] * 1);
                            drawX2 = j3;
                            drawY = j2 - anchorY[3] + (heights[3] >> 1) - (g.getFont().getHeight() >> 1);
                            g.setFont(font);
                            drawTextAt(g, strings[labelIndex], drawX2, drawY, 17);
                        }
                    }
                }

                else if (currentScreen == 2) {
                    if (game.stage == 1) {
                        if (game.unitKind[game.cursor] == 2) {
                            unitType = (game.modeIndexes[game.itemIndexes[game.cursor]]);
                            baseIconX = 3;
                        } else {
                            unitType = (game.levelIndexes[game.itemIndexes[game.cursor]]);
                            baseIconX = 1;
                        }
                        boxY = (short)(game.viewY + (game.viewHeight / 10));
                        j3 = game.baseX + (game.viewWidth - game.itemWidths[unitType][7]) / 2;
                        int j5 = boxY;
                        int m = j3;
                        int m2 = j5;
                        for (byte b4 = 0; b4 < baseIconX; b4++) {
                            if (baseIconX == 3) {
                                // Kind 2 draws the picture three times at offsetsX/offsetsY; other
                                // kinds draw it once.
                                j3 = m + game.offsetsX[b4];
                                j5 = m2 + game.offsetsY[b4];
                            }
                            
                            game.drawImageRegion(g, game.sprites[game.iconIndexes[unitType][0]], game.frameX[unitType][7], 0, game.itemWidths[unitType][7], game.itemHeights[unitType][7], 0, j3, j5, 20);
                        }
                        
                        boxY += game.itemHeights[unitType][7] + (game.viewHeight / 10);
                        // Three gaps of a tenth of the view height surround the picture and the
                        // box. With viewHeight 160 and a 40 px picture, the box starts 72 px down
                        // and is 72 px tall.
                        boxHeight = (short)((game.viewHeight - game.itemHeights[unitType][7] - (game.viewHeight / 10) - (game.viewHeight / 10) - (game.viewHeight / 10)));
                    } else if (game.stage == 2) {
                        unitType = game.costs[game.itemIndexes[game.cursor]];
                        boxY = (short)(game.viewY + (game.viewHeight / 10));
                        j3 = game.baseX + (game.viewWidth - game.spriteWidth[unitType]) / 2;
                        j2 = boxY;
                        // Entry 7 stacks a second image region over the first, so the text box is
                        // pushed down by twice the height.
                        if (unitType == 7) {
                            game.drawImageRegion(g, game.sprites[unitType], game.frames[unitType],game.frameIndexes[unitType], game.spriteWidth[unitType], game.heights[unitType], 0, j3, (j2 + game.heights[unitType]), 20);
                            game.drawImageRegion(g, game.sprites[unitType], game.frameX[4][1], 0, (game.itemWidths[4][1]), (game.itemHeights[4][1]), 0, j3 + (game.offsetXs[4][1]), (j2 - (game.offsetYs[4][1])) + (game.heights[unitType]), 20);
                            
                            boxY += game.heights[unitType] + (game.viewHeight / 10) + game.heights[unitType];
                            boxHeight = (short)((game.viewHeight - game.heights[unitType] - (game.viewHeight / 10) - (game.viewHeight / 10) - (game.viewHeight / 10) - game.heights[unitType]));
                        } else {
                            
                            game.drawImageRegion(g, game.sprites[unitType], 0, 0, game.spriteWidth[unitType], game.heights[unitType], 0, j3, j2, 20);
                            
                            boxY += game.heights[unitType] + (game.viewHeight / 10);
                            boxHeight = (short)((game.viewHeight - game.heights[unitType] - (game.viewHeight / 10) - (game.viewHeight / 10) - (game.viewHeight / 10)));
                        }
                    }
                    lastIndex = -1;
                    centerText = true;
                    paintPage(g);
                    // After paintPage, boxY and boxHeight go back to the default box below layer
                    // 1's height.
                    boxY = (short)(game.viewY + heights[1] + 5);
                    boxHeight = (short)((game.viewHeight - heights[1] - 20));
                    
                    // iconCode is reused here as the y of the page arrows.
                    iconCode = game.viewY + game.viewHeight - game.spriteH[3] - 6;
                    if (canIncrement) {
                        game.drawImageRegion(g, game.sprites[63], boxX2[21], boxY2[21], dataR[21], dataS[21], 0, centerX - 5, iconCode, 20);
                    }
                    if (canDecrement) {
                        game.drawImageRegion(g, game.sprites[63], boxX2[20], boxY2[20], dataR[20], dataS[20], 0, centerX + 5, iconCode, 20);
                    }
                    g.setColor(0);
                    g.setFont(font);
                    drawTextAt(g, strings[16], game.baseX + 11, game.viewY + game.viewHeight - g.getFont().getHeight() - 0, 20);
                    
                }

                else if (currentScreen == 8) {
                    g.setFont(font2);
                    int textHeight = (short)g.getFont().getHeight();
                    int textX = game.baseX + 15 - 1;
                    int textY = game.viewY + (textHeight * 2);
                    int textWidth = (short)(game.viewWidth - 30 - 0);
                    short headerHeight = (short)(textHeight * 9);
                    // moneyY and rankY are x positions, the dividers at half and three quarters of
                    // the table width. With viewWidth 176 they sit 88 and 125 px right of baseX.
                    // moneyY also centers the title.
                    int moneyY = textX + ((game.viewWidth - 30) / 2) + 1;
                    int rankY = moneyY + ((game.viewWidth - 30) / 4) + 1;
                    // The empty loop stops at the first value r with textHeight * (r + 4) >
                    // viewHeight. For viewHeight 160 and textHeight 14 that is 8, and the clip
                    // below is 8 rows tall.
                    byte remainingHeight;
                    // number of rows that fit into the view
                    for (remainingHeight = 1; (game.viewHeight - ((textHeight * remainingHeight) + (textHeight * 4))) >= 0; remainingHeight++) {
                        
                    }
                    // The table needs nine rows plus five more. If they fit, nothing scrolls and
                    // both arrows are hidden. Otherwise columnCount is the overflow in whole rows:
                    // with viewHeight 160 and textHeight 14, 160 - (126 + 70) = -36 gives 2. An
                    // overflow of exactly 0 gives 0.
                    int overflow;
                    if ((overflow = game.viewHeight - (headerHeight + (textHeight * 5))) > 0) {
                        columnCount = 1;
                        canDecrement = canIncrement = false;
                    } else {
                        columnCount = (short)(-overflow / textHeight);
                    }
                    
                    // Each cursor step scrolls the table up by one row.
                    int currentY = textY - (cursorIndex * textHeight);
                    
                    //draw title text
                    g.setFont(font);
                    g.setColor(0);
                    if (canB) {
                        drawTextAt(g, strings[71], moneyY, game.viewY + 5, 17);
                    } else {
                        drawTextAt(g, strings[72], moneyY, game.viewY + 5, 17);
                    }
                    
                    //draw header text and data
                    g.setClip(game.baseX, game.viewY + (textHeight * 2), game.viewWidth, (textHeight * remainingHeight) + 1);
                    g.setFont(font2);
                    // Each of the three groups is a title row and two data rows. buffer[0] and
                    // buffer[1] feed the two value columns, with entries col*2 and col*2+1
                    // belonging to group col.
                    for (byte col = 0; col < 3; col++) {
                        g.drawRect(textX, currentY, textWidth, textHeight);
                        drawTextAt(g, strings[col + 88], moneyY, currentY, 17);
                        currentY += textHeight;
                        g.drawRect(textX, currentY, textWidth, textHeight);
                        drawTextAt(g, strings[col + 91], textX + 2, currentY, 20);
                        drawTextAt(g, "" + game.buffer[0][(col * 2) + 0], moneyY + 2, currentY, 20);
                        drawTextAt(g, "" + game.buffer[1][(col * 2) + 0], rankY + 2, currentY, 20);
                        // The dividers span both data rows of the group but not its title row.
                        g.drawLine(moneyY, currentY, moneyY, (currentY + textHeight) + textHeight);
                        g.drawLine(rankY, currentY, rankY, (currentY + textHeight) + textHeight);
                        currentY += textHeight;
                        g.drawRect(textX, currentY, textWidth, textHeight);
                        drawTextAt(g, strings[(col + 1) + 91], textX + 2, currentY, 20);
                        drawTextAt(g, "" + game.buffer[0][(col * 2) + 1], moneyY + 2, currentY, 20);
                        drawTextAt(g, "" + game.buffer[1][(col * 2) + 1], rankY + 2, currentY, 20);
                        currentY += textHeight;
                    }
                    
                    // Restore the full-view clip so the arrows and footer below are not cut off.
                    g.setClip(game.baseX, game.viewY, game.viewWidth, game.viewHeight);
                    
                    //draw button
                    iconCode = game.viewY + game.viewHeight - game.spriteH[3] - 6;
                    if (canIncrement) {
                        game.drawImageRegion(g, game.sprites[63], boxX2[21], boxY2[21], dataR[21], dataS[21], 0, centerX - 5, iconCode, 20);
                    }
                    if (canDecrement) {
                        game.drawImageRegion(g, game.sprites[63], boxX2[20], boxY2[20], dataR[20], dataS[20], 0, centerX + 5, iconCode, 20);
                    }
                    g.setColor(0);
                    g.setFont(font);
                    drawX2 = game.baseX + 11;
                    drawY = game.viewY + game.viewHeight - g.getFont().getHeight() - 0;
                    drawTextAt(g, strings[16], drawX2, drawY, 20);
                    
                }

                else if (currentScreen == 9) {
                    g.setFont(font);
                    paintMap(g);
                }
                
            } else if ((currentScreen == 3) || (currentScreen == 5) || (currentScreen == 7)) {
                drawingMenu = true;
                measureFont();
                columnCount = (short) (byte) actionCodes[currentScreen].length;
                short menuX = (short)(game.baseX + game.viewWidth - 60);
                short menuY = (short)(game.viewY + game.viewHeight - rowY[4] - 105);
                int boxLeft = game.baseX + game.viewWidth - 120;
                int boxTop = game.viewY + game.viewHeight - rowY[4] - 110;
                g.setColor(0);
                g.fillRect(boxLeft, boxTop, 120, 110);
                g.setColor(755585);
                // The width is 119 because drawRect covers width + 1 pixels, which lines up with
                // the 120 px fill.
                g.drawRect(boxLeft, boxTop, 119, 110);
                // center the entries vertically in room for seven rows
                short firstY = (short)(menuY + (short)((7 - columnCount) * 15 >> 1));
                for (byte row = 0; row < columnCount; row++) {
                    appendCellText((int) row);
                    drawX2 = menuX;
                    drawY = firstY + 15 * row;
                    if (currentScreen == 7) {
                        // Screen 7 puts its two entries side by side, 10 px left and right of
                        // menuX, one row down. The label goes on the first row.
                        drawX2 = menuX + (row * 2 - 1) * 10;
                        drawY = firstY + 15;
                    }
                    if (row != cursorIndex) {
                        align = 0;
                    } else {
                        // the selected entry jitters by one pixel
                        align = 1;
                        // (nextInt() & 0xf) is never negative, so % 3 gives 0 to 2 and the offset
                        // is -1 to +1 px.
                        drawX2 = drawX2 - 1 + (game.random.nextInt() & 0xf) % 3;
                        drawY = drawY - 1 + (game.random.nextInt() & 0xf) % 3;
                    }
                    drawStyledText(g, textBuffer.toString(), drawX2, drawY, align, true);
                    if ((currentScreen == 7) && (row == 0)) {
                        drawStyledText(g, strings[labelIndex], menuX, firstY, 0, true);
                    }
                }
                prepareBuffer((byte) 6);
                // The buffer is drawn right after prepareBuffer, at the panel's lower edge.
                g.drawImage(buffer, game.panelX, game.panelY + game.panelHeight, 20);
            } else if (currentScreen == 6) {
                align = 0;
                short panelWidth = (short)(game.viewWidth - 10);
                int panelLeft = game.panelX + 5;
                int panelTop = game.panelY + game.panelHeight - 59 + 1;
                g.setColor(0);
                g.fillRect(panelLeft, panelTop, panelWidth, 59);
                g.setColor(755585);
                g.drawRect(panelLeft, panelTop, panelWidth - 1, 59);
                lastIndex = -1;
                centerText = true;
                paintPage(g);
                int arrowY = panelTop + 59 - game.spriteH[3] - 2;
                // The increment arrow is drawn left of the decrement arrow: 25 and 15 px in from
                // the right edge.
                if (canIncrement) {
                    game.drawImageRegion(g, game.sprites[64], game.spriteX[3], game.spriteY[3], game.spriteW[3], game.spriteH[3], 0, panelLeft + panelWidth - 25, arrowY, 20);
                }
                if (canDecrement) {
                    game.drawImageRegion(g, game.sprites[64], game.spriteX[2], game.spriteY[2], game.spriteW[2], game.spriteH[2], 0, panelLeft + panelWidth - 15, arrowY, 20);
                }
                int iconsX = panelLeft + panelWidth - stepSpeeds[5] - stepSpeeds[6] - stepSpeeds[7] - 5;
                int iconsY = panelTop - heights[5];
                // Icons 5 to 7 sit above the panel, right-aligned so their total width plus 5 px
                // ends at the panel's right edge.
                for (byte b5 = 5; b5 <= 7; b5++) {
                    game.drawImageRegion(g, game.sprites[iconIndex[b5] + 80], anchorX[b5], anchorY[b5], stepSpeeds[b5], heights[b5], 0,
                                         iconsX + stepHeights[b5], iconsY + stepOffsets[b5], 20);
                }
                prepareBuffer((byte) 6);
                g.drawImage(buffer, game.panelX, game.panelY + game.panelHeight, 20);
            } else if (currentScreen == 9) {
                g.setFont(font);
                paintMap(g);
            }
            
        } catch (Exception e) {
        }
        
        // Any exception ends the frame early and is swallowed, so the returned count may come from
        // an earlier step or frame.
        return columnCount;
    }
    
}
