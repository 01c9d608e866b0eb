import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
   boolean initialized = false;
   GameMidlet midlet;
   Palette palette;
   boolean paused = false;
   boolean finished = false;

   /** Screen rectangle of the playfield. */
   short originX;
   short originY;
   short panelWidth;
   short panelHeight;

   /** Top-left map cell shown in the playfield. */
   short cursorX;
   short cursorY;

   short mapWidth = 120;
   short mapHeight = 120;

   /** Playfield size in cells. */
   byte viewCols;
   byte viewRows;

   /** Extra cells drawn beyond each edge of the playfield. */
   byte scrollSlack = 3;
   byte bufferRows = 3;

   /** Pixel offset within the current cell while scrolling. */
   short scrollX;
   short scrollY;

   /** Building sprite type per map cell. */
   byte[][] mapData;
   /** Unit id per map cell; negative values are building ids. */
   byte[][] unitMap;

   Image[] image;
   Random variationRng = new Random(123456L);

   byte selectMode = 0;
   byte selectedUnit;
   byte selectedSquad;

   /** Pointer cell relative to the cursor, and the cells past which the view scrolls by pixels. */
   short pointerCol;
   short pointerRow;
   int scrollStartCol;
   int scrollStartRow;

   /** Drag-selection rectangle in map cells. */
   int selectX;
   int selectY;
   int selectWidth;
   int selectHeight;

   /** Source regions of the selection marker. */
   final byte[] markerWidths = {22, 20, 18, 22, 20, 18, 17, 5, 5};
   final byte[] markerHeights = {11, 9, 7, 11, 9, 7, 9, 7, 5};
   final byte[] markerSrcX = {0, 0, 42, 22, 22, 60, 44, 61, 66};
   final byte[] markerSrcY = {0, 11, 13, 0, 11, 13, 0, 0, 0};
   final byte[] markerOffsetX = {0, 1, 2, 0, 1, 2, 2, 10, 22};

   /** Death timer steps at which the two dust clouds of a dying unit start. */
   byte deathFxDelay1 = 2;
   byte deathFxDelay2 = 3;

   byte[] unitTypes;
   byte[] maxHealth;
   byte[] unitCol;
   byte[] unitRow;
   byte[] unitOffsetX;
   byte[] unitOffsetY;
   byte[] unitFacing;
   byte[] unitStep;
   byte[] walkFrame;
   byte[] unitSquad;
   byte[] unitHealth = new byte[102];
   byte[] deathTimer = new byte[102];
   /** Three soldiers per squad, five bits each: alive flag, corpse frame (3 bits), corpse side. */
   short[] soldierBits = new short[102];
   short[] projectileDx;
   short[] projectileDy;
   byte[] projectileDirX;
   byte[] projectileDirY;
   short[] projectileOffsetX;
   short[] projectileOffsetY;
   byte[] attackPhase;
   byte[] effectFrame;
   byte[] hitFrame;

   /** Units of the current row sorted by depth, and their columns. */
   final byte[] drawOrder = new byte[drawSlotCount];
   final byte[] drawOrderCols = new byte[drawSlotCount];

   final byte[] soldierOffsetX = {-6, 0, 7};
   final byte[] soldierOffsetY = {2, -2, 2};
   final byte[][] walkFrames = {{0, 1, 0, 2}, {1, 0, 2, 0}, {0, 2, 0, 1}};
   final byte[][] unitImageIds = {{100}, {101}, {102}, {103}, {7}, {105}, {106}, {107}, {108}, {109}, {17}, {111}, {4}, {14}};
   final byte[] attackFlashFrames = {3, 15, 3, 1, 15, 17, 3, 15, 3, 1, 15, 17, 3, 3};
   final byte[] effectFrameCounts = {4, 5, 4, 5, 5, 5, 4, 5, 4, 5, 5, 5, 4, 4};
   final byte[] produceTimes;
   final byte[] projectileKinds;
   final byte[] effectKinds;
   final byte[] showsHealthBar;
   final byte[] buildingMaxHealth;
   final byte[] constructTimes;

   byte[] buildingImageIds;
   byte[] buildingWidths;
   byte[] buildingHeights;
   byte[] buildingPivotX;
   byte[] buildingPivotY;
   short[] buildingSrcX;
   byte[] buildingSrcY;
   byte[] barOffsetY;
   byte[] buildingCols;
   byte[] buildingRows;
   byte[] buildingAnchorCol;
   byte[] buildingAnchorRow;
   byte[] buildingKinds;
   byte[] buildingCol;
   byte[] buildingRow;
   /** Building health; negative while the building collapses. */
   byte[] buildingHealth;
   byte[] productionItem;
   byte[] productionState;
   byte[] productionProgress;
   byte[] occupant;
   final byte[][] rubbleDelays;
   /** Up to five queued effects per visible cell. */
   byte[][][] effectQueue;
   final byte[][] fxSrcX;
   final byte[][] fxWidths;
   final byte[][] fxHeights;
   final byte[][] fxOffsetX;
   final byte[][] fxOffsetY;
   final byte[] sparkleDx;
   final byte[] sparkleDy;
   final byte[][] corpseSrcX;
   final byte[][] corpseSrcY;
   final byte[][] corpseWidths;
   final byte[][] corpseHeights;
   final byte[][] trailSrcX;
   final byte[][] trailWidths;
   final byte[][] trailHeights;
   final byte[][] trailStartX;
   final byte[][] trailStartY;

   /**
    * Draws the playfield one map row at a time, top to bottom. Within a row it draws the units
    * first, then walks the columns right to left, drawing buildings and their dust before that
    * cell's queued shots and hits, so later rows overlap earlier ones.
    */
   final void renderScene(Graphics graphics) {
      byte cellValue = 0;
      int trailSet = 0;
      // bufferRows extra rows above and below the playfield are drawn so that sprites anchored in
      // off-screen rows can still reach into view.
      for (int row = -bufferRows; row < viewRows + bufferRows; row++) {
         try {
            // drawOrder is a zero-terminated list, so unit id 0 can never be drawn. Clearing it
            // per row keeps units from one row out of the next.
            for (int k = 0; k < drawOrder.length; k++) {
               drawOrder[k] = 0;
            }
            if (row + cursorY >= 0 && row + cursorY < mapHeight) {
               for (int col = viewCols - 1; col >= 0; col--) {
                  // a building manned by a unit of type 4 or 10 is drawn through that unit
                  if (-(cellValue = unitMap[row + cursorY][col + cursorX]) >= 1 && -cellValue <= 100 && buildingHealth[-cellValue] > 0
                        && (unitTypes[occupant[-cellValue]] == 4 || unitTypes[occupant[-cellValue]] == 10)) {
                     cellValue = occupant[-cellValue];
                  }
                  // Only ids 1 to 100 are units. Negative values are buildings, and a manned
                  // building was swapped for its occupant just above.
                  if (cellValue >= 1 && cellValue <= 100) {
                     // insert the unit sorted by its vertical offset
                     int inserted = 0;
                     int slot = 0;
                     // Insertion sort by unitOffsetY. Ties go after entries already in the list,
                     // and columns are scanned right to left, so among equal offsets the leftmost
                     // unit is drawn last, on top.
                     while (drawOrder[slot] != 0) {
                        byte unit = cellValue;
                        byte other = drawOrder[slot];
                        if (unitOffsetY[unit] >= unitOffsetY[other]) {
                           slot++;
                           continue;
                        }
                        // Shifting right drops whatever sat in the last slot.
                        for (int k = drawOrder.length - 1; k > slot; k--) {
                           drawOrder[k] = drawOrder[k - 1];
                           drawOrderCols[k] = drawOrderCols[k - 1];
                        }
                        drawOrder[slot] = unit;
                        drawOrderCols[slot] = (byte) col;
                        inserted = 1;
                        break;
                     }
                     if (inserted == 0) {
                        drawOrder[slot] = cellValue;
                        drawOrderCols[slot] = (byte) col;
                     }
                  }
               }
            }
            // Entries are zeroed as they are drawn, so the list is empty again when the next row
            // starts.
            for (int k = 0; drawOrder[k] != 0; k++) {
               byte unit = drawOrder[k];
               drawOrder[k] = 0;
               byte col = drawOrderCols[k];
               // A cell is 22 by 11 pixels. Example: col 3, row 2 is 66, 22 pixels from the
               // origin.
               int tileX = originX + col * 22;
               int tileY = originY + row * 11;
               // The sub-cell scroll offset applies only after the pointer has moved past
               // scrollStartCol or scrollStartRow.
               if (pointerCol > scrollStartCol) {
                  tileX -= scrollX;
               }
               if (pointerRow > scrollStartRow) {
                  tileY -= scrollY;
               }
               byte type = unitTypes[unit];
               byte facing = unitFacing[unit];
               int x = tileX - unitPivotX[type][facing] + unitOffsetX[unit];
               int y = tileY - unitPivotY[type][facing] + unitOffsetY[unit];
               byte width = unitFrameWidths[type][facing];
               byte height = unitFrameHeights[type][facing];
               if (x < originX + panelWidth && x + width > originX && y < originY + panelHeight && y + height > originY) {
                  // selection marker under selected, grouped or drag-selected units
                  if (unitHealth[unit] > 0 && (selectMode == 3 && unit == selectedUnit || selectedSquad == unitSquad[unit] && selectedSquad != 0
                        || selectX < unitCol[unit] && selectX + selectWidth >= unitCol[unit] && selectY < unitRow[unit]
                        && selectY + selectHeight >= unitRow[unit] && unit <= 50 && unitTypes[unit] != 12 && unitTypes[unit] != 4)) {
                     // Types 0, 1, 6 and 7 are squads drawn as three soldiers; their marker sits 4
                     // pixels lower. Only the lower half of the marker region is copied: height 11
                     // gives source rows 5 to 10, drawn 6 pixels above the sprite bottom. Anchor
                     // 20 is Graphics.TOP | Graphics.LEFT.
                     if (type != 0 && type != 1 && type != 6 && type != 7) {
                        drawImageRegion(graphics, image[61], markerSrcX[0], markerSrcY[0] + (markerHeights[0] >> 1), markerWidths[0],
                              (markerHeights[0] >> 1) + 1, 0, tileX + markerOffsetX[0] + unitOffsetX[unit],
                              y + height - (markerHeights[0] >> 1) - 1, 20);
                     } else {
                        drawImageRegion(graphics, image[61], markerSrcX[0], markerSrcY[0] + (markerHeights[0] >> 1), markerWidths[0],
                              (markerHeights[0] >> 1) + 1, 0, tileX + markerOffsetX[0] + unitOffsetX[unit],
                              y + height - (markerHeights[0] >> 1) - 1 + 4, 20);
                     }
                  }
                  if (type != 0 && type != 1 && type != 6 && type != 7) {
                     if (unitHealth[unit] > 0) {
                        drawImageRegion(graphics, image[unitImageIds[type][0]], unitSrcX[type][facing], 0, width, height, 0, x, y, 20);
                        if (attackPhase[unit] == 1) {
                           if (type == 3) {
                              drawImageRegion(graphics, image[56], fxSrcX[8][facing], 0, fxWidths[8][facing], fxHeights[8][facing], 0,
                                    x + fxOffsetX[8][facing], y + fxOffsetY[8][facing], 20);
                           } else if (type == 9) {
                              drawImageRegion(graphics, image[56], fxSrcX[9][facing], 0, fxWidths[9][facing], fxHeights[9][facing], 0,
                                    x + fxOffsetX[9][facing], y + fxOffsetY[9][facing], 20);
                           } else if (type == 2 || type == 8) {
                              // flashIndex cycles from 0 through flashLast, so each flash pixel
                              // takes the next palette color.
                              palette.flashIndex++;
                              if (palette.flashIndex > palette.flashLast) {
                                 palette.flashIndex = 0;
                              }
                              graphics.setColor(palette.flashColors[palette.flashIndex]);
                              graphics.fillRect(x + fxOffsetX[11][facing] + sparkleDx[effectFrame[unit]],
                                    y + fxOffsetY[11][facing] + sparkleDy[effectFrame[unit]], 2, 2);
                           }
                        }
                     } else if (unitHealth[unit] == -1) {
                        // dying unit: sprite fades out while two dust clouds play
                        byte timer;
                        // Health -1 marks a dying unit. Its sprite shows only while the timer is
                        // below deathFxDelay2. The clouds, 5 pixels left and right of the cell and
                        // 5 pixels down, play timer steps 2 to 6 and 3 to 7, given 5 frames for
                        // kind 5.
                        if ((timer = deathTimer[unit]) < deathFxDelay2) {
                           drawImageRegion(graphics, image[unitImageIds[type][0]], unitSrcX[type][facing], 0, width, height, 0, x, y, 20);
                        }
                        // From here on, type is 5. The health bar check below still uses it, but
                        // that check also requires health above 0.
                        type = 5;
                        byte effectKind = effectKinds[5];
                        if (timer - deathFxDelay1 >= 0 && timer - deathFxDelay1 < effectFrameCounts[5]) {
                           renderDebuff(graphics, (byte) 5, -5, 5, col, row, effectKind, (byte) (timer - deathFxDelay1));
                           timer = deathTimer[unit];
                        }
                        if (timer - deathFxDelay2 >= 0 && timer - deathFxDelay2 < effectFrameCounts[5]) {
                           renderDebuff(graphics, (byte) 5, 5, 5, col, row, effectKind, (byte) (timer - deathFxDelay2));
                        }
                     }
                  } else {
                     // The walk frame advances once per render, and only while unitStep is above
                     // 1. It wraps after the 4 entries of each walkFrames row.
                     if (walkFrames[0].length > 1 && unitStep[unit] > 1) {
                        walkFrame[unit]++;
                        if (walkFrame[unit] >= walkFrames[0].length) {
                           walkFrame[unit] = 0;
                        }
                     }
                     // (nextInt & 0xf) is 0 to 15, so %3 chooses soldier 0 six times in sixteen
                     // and soldiers 1 and 2 five times each.
                     int flashSoldier = (variationRng.nextInt() & 0xf) % 3;
                     for (int soldier = 0; soldier < 3; soldier++) {
                        // Soldier s uses bits 5s to 5s+4. Example: soldier 1 alive is bit 5 (value
                        // 32).
                        byte alive = (byte) (soldierBits[unit] >> 5 * soldier & 1);
                        if (unitHealth[unit] > 0 && alive == 1) {
                           // Walk frames are stacked vertically in the sheet, one frame height
                           // apart. Each soldier uses its own walkFrames row, so the three step
                           // out of phase.
                           drawImageRegion(graphics, image[unitImageIds[type][0]], unitSrcX[type][facing],
                                 walkFrames[soldier][walkFrame[unit]] * unitFrameHeights[type][facing], width, height, 0,
                                 x + soldierOffsetX[soldier], y + soldierOffsetY[soldier], 20);
                           // The muzzle flash shows on one soldier only, while attackPhase is
                           // between 1 and attackFlashFrames[type].
                           if ((type == 0 || type == 6) && flashSoldier == soldier && attackPhase[unit] > 0
                                 && attackPhase[unit] <= attackFlashFrames[type]) {
                              palette.flashIndex++;
                              if (palette.flashIndex > palette.flashLast) {
                                 palette.flashIndex = 0;
                              }
                              graphics.setColor(palette.flashColors[palette.flashIndex]);
                              graphics.fillRect(x + soldierOffsetX[soldier] + fxOffsetX[10][facing],
                                    y + soldierOffsetY[soldier] + fxOffsetY[10][facing], 2, 2);
                           }
                        } else {
                           // A stored corpse frame of 0 means nothing is drawn; stored values 1 to
                           // 5 show frames 0 to 4.
                           byte corpseFrame = (byte) (soldierBits[unit] >> 5 * soldier >> 1 & 7);
                           byte corpseSide = (byte) (soldierBits[unit] >> 5 * soldier >> 4 & 1);
                           if (corpseFrame > 0) {
                              byte corpseType = type;
                              // Types 1 and 7 take their corpse images from types 0 and 6.
                              if (type == 1 || corpseType == 7) {
                                 corpseType--;
                              }
                              byte frame = (byte) (corpseFrame - 1);
                              // The unit's pixel offset is subtracted so the corpse stays on its
                              // cell. Side 0 drifts right by the frame number and side 1 drifts
                              // left.
                              drawImageRegion(graphics, image[unitImageIds[corpseType][0]], corpseSrcX[corpseSide][frame],
                                    corpseSrcY[corpseSide][frame], corpseWidths[corpseSide][frame], corpseHeights[corpseSide][frame], 0,
                                    x + soldierOffsetX[soldier] - unitOffsetX[unit] - (corpseSide * 2 - 1) * frame,
                                    y + soldierOffsetY[soldier] - unitOffsetY[unit], 20);
                              // advance the corpse frame and clear it after the last one
                              byte next = (byte) (frame + 2);
                              int bits0 = soldierBits[unit] >> 0 & 0x1f;
                              int bits1 = soldierBits[unit] >> 5 & 0x1f;
                              int bits2 = soldierBits[unit] >> 10 & 0x1f;
                              byte packed;
                              if (next > 5) {
                                 packed = 0;
                              } else {
                                 // next is at most 5 here, so it fits the three frame bits, with
                                 // the side in bit 4.
                                 packed = (byte) ((byte) (next << 1) + (byte) (corpseSide << 4));
                              }
                              if (soldier == 0) {
                                 bits0 = packed;
                              } else if (soldier == 1) {
                                 bits1 = packed;
                              } else if (soldier == 2) {
                                 bits2 = packed;
                              }
                              // Only bits 0 to 14 are used, so the value fits in a short.
                              soldierBits[unit] = (short) ((bits0 << 0) + (bits1 << 5) + (bits2 << 10));
                           }
                        }
                     }
                  }
                  // Health bars appear only on unit ids 1 to 50 whose type allows one, and only
                  // when the unit is selected, under the pointer, or in the selected squad.
                  if (unitHealth[unit] > 0 && showsHealthBar[type] == 1 && unit >= 1 && unit <= 50 && (unit == selectedUnit && selectMode == 3
                        || unitCol[unit] == cursorX + pointerCol && unitRow[unit] == cursorY + pointerRow
                        || unitSquad[unit] == selectedSquad && selectedSquad != 0)) {
                     // The bar is 0 to 13 pixels long. Example: health 6 of max 12 gives 6. Below
                     // 5 the bar is red and from 8 up it is green.
                     int bar = unitHealth[unit] * 13 / maxHealth[unit];
                     graphics.setColor(0);
                     graphics.fillRect(tileX + unitOffsetX[unit] + 3, y - 4, 16, 3);
                     if (bar < 5) {
                        graphics.setColor(16711680);
                     } else if (bar < 8) {
                        graphics.setColor(16767237);
                     } else {
                        graphics.setColor(65280);
                     }
                     graphics.drawLine(tileX + unitOffsetX[unit] + 1 + 3, y - 4 + 1, tileX + unitOffsetX[unit] + 1 + 3 + bar, y - 4 + 1);
                  }
               }
            }
         } catch (Exception ignored) {
            // cells outside the loaded data are skipped
         }
         // scrollSlack extra cells are drawn past both side edges so wide building sprites
         // anchored outside the view still appear.
         for (int col = viewCols + scrollSlack; col >= -scrollSlack; col--) {
            try {
               int tileX = originX + col * 22;
               int tileY = originY + row * 11;
               if (pointerCol > scrollStartCol) {
                  tileX -= scrollX;
               }
               if (pointerRow > scrollStartRow) {
                  tileY -= scrollY;
               }
               if (row + cursorY >= 0 && row + cursorY < mapHeight && col + cursorX >= 0 && col + cursorX < mapWidth) {
                  byte building = mapData[row + cursorY][col + cursorX];
                  cellValue = unitMap[row + cursorY][col + cursorX];
                  // A building is drawn only where a sprite type is set, its image is loaded, and
                  // unitMap holds a building id.
                  if (building > 0 && image[buildingImageIds[building]] != null && cellValue < 0) {
                     byte buildingId = (byte) -cellValue;
                     int x = tileX - buildingPivotX[building];
                     int y = tileY - buildingPivotY[building];
                     byte width = buildingWidths[building];
                     int height = buildingHeights[building];
                     if (x < originX + panelWidth && x + width > originX && y < originY + panelHeight && y + height > originY) {
                        if (buildingHealth[-cellValue] < 0) {
                           // collapsing building: draw its ruins and sink the sprite
                           if (buildingKinds[-cellValue] != 5 && buildingKinds[-cellValue] != 15) {
                              if (buildingCols[building] >= 2) {
                                 drawImageRegion(graphics, image[buildingImageIds[35]], buildingSrcX[35], buildingSrcY[35], buildingWidths[35],
                                       buildingHeights[35], 0, tileX - buildingPivotX[35], tileY - buildingPivotY[35], 20);
                              }
                              if (buildingRows[building] >= 3) {
                                 drawImageRegion(graphics, image[buildingImageIds[36]], buildingSrcX[36], buildingSrcY[36], buildingWidths[36],
                                       buildingHeights[36], 0, tileX - buildingPivotX[36],
                                       tileY - buildingPivotY[36] + 11 * (buildingRows[building] - buildingAnchorRow[building] - 2), 20);
                              }
                           } else {
                              drawImageRegion(graphics, image[buildingImageIds[19]], buildingSrcX[19], buildingSrcY[19], buildingWidths[19],
                                    buildingHeights[19], 0, tileX - buildingPivotX[19], tileY - buildingPivotY[19], 20);
                              drawImageRegion(graphics, image[buildingImageIds[20]], buildingSrcX[20], buildingSrcY[20], buildingWidths[20],
                                    buildingHeights[20], 0, tileX - buildingPivotX[20] - buildingCols[20] * 22, tileY - buildingPivotY[20], 20);
                           }
                           // Health is negative here, so the sprite moves down and is cut from
                           // below by 3 pixels per step. Example: -4 moves it 12 pixels down and
                           // 12 pixels shorter.
                           y -= buildingHealth[-cellValue] * 3;
                           if ((height += buildingHealth[-cellValue] * 3) < 6) {
                              height = 0;
                              // Jumping to -25 makes the dust frame below 16 minus the cell's
                              // delay, so cells with small delays stop showing dust.
                              if (buildingHealth[-cellValue] < -7) {
                                 buildingHealth[-cellValue] = -25;
                              }
                           }
                        }
                        drawImageRegion(graphics, image[buildingImageIds[building]], buildingSrcX[building], buildingSrcY[building], width,
                              height, 0, x, y, 20);
                        // Sprite types 19 and above get no bars.
                        if (building < 19) {
                           // Sprites wider than one cell get a 40-pixel bar centered on them.
                           // Example: width 66 moves x right by 13.
                           if (width > 22) {
                              x += (width - 40) / 2;
                              width = 40;
                           }
                           int barY = y - barOffsetY[building];
                           // The health bar is hidden while productionState is negative, because
                           // the construction bar uses the same row.
                           if (buildingHealth[-cellValue] > 0 && productionState[-cellValue] >= 0) {
                              int bar = buildingHealth[-cellValue] * width / buildingMaxHealth[building];
                              graphics.setColor(0);
                              graphics.fillRect(x - 1, barY, width + 3, 3);
                              // The thresholds scale with the bar width: below a third is red,
                              // from half up is green.
                              if (bar < width / 3) {
                                 graphics.setColor(16711680);
                              } else if (bar < width / 2) {
                                 graphics.setColor(16767237);
                              } else {
                                 graphics.setColor(65280);
                              }
                              graphics.drawLine(x, barY + 1, x + bar, barY + 1);
                           }
                           if (buildingHealth[-cellValue] > 0) {
                              // The production bar runs 2 pixels below the health bar, and only
                              // for building ids up to 50.
                              if (productionState[-cellValue] > 0 && -cellValue <= 50) {
                                 // production progress
                                 int bar = productionProgress[-cellValue] * width / produceTimes[productionItem[-cellValue]];
                                 graphics.setColor(0);
                                 graphics.fillRect(x - 1, barY + 2, width + 3, 3);
                                 graphics.setColor(16508509);
                                 graphics.drawLine(x, barY + 3, x + bar, barY + 3);
                              } else if (productionState[-cellValue] < 0) {
                                 // construction progress
                                 int bar = productionProgress[-cellValue] * width / constructTimes[building];
                                 graphics.setColor(0);
                                 graphics.fillRect(x - 1, barY, width + 3, 3);
                                 graphics.setColor(4604454);
                                 graphics.drawLine(x, barY + 1, x + bar, barY + 1);
                              }
                           }
                        }
                     }
                     // Dust is drawn even when the building sprite itself is clipped.
                     if (buildingHealth[-cellValue] < 0) {
                        // dust over every cell of a collapsing building
                        for (int r = 0; r < buildingRows[building]; r++) {
                           for (int c = 0; c < buildingCols[building]; c++) {
                              int fxCol = buildingCol[buildingId] + c - cursorX - buildingAnchorCol[building];
                              int fxRow = buildingRow[buildingId] + r - cursorY - buildingAnchorRow[building];
                              if (col >= 0 && col < panelWidth && row >= 0 && row < panelHeight) {
                                 byte effectKind = effectKinds[5];
                                 // Dust frame is minus health, minus the cell's delay, minus 2,
                                 // with 7 more taken off below -7. With delay 0, frames 0 to 4
                                 // show at health -2 to -6 and again at -9 to -13.
                                 byte frame = (byte) (-buildingHealth[buildingId] - rubbleDelays[c][r] - 2);
                                 if (buildingHealth[buildingId] < -7) {
                                    frame -= 7;
                                 }
                                 if (frame >= 0 && frame < 5) {
                                    renderDebuff(graphics, (byte) 5, col, row, fxCol, fxRow, effectKind, frame);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            } catch (Exception ignored) {
               // cells outside the loaded data are skipped
            }
            // Each visible cell queues up to five effects. A positive value is a shot by that unit
            // id; a negative value is a hit on unit minus that value. Slots are zeroed as they are
            // read, so each queued effect is drawn once.
            try {
               if (row >= 0 && row < viewRows && col >= 0 && col < viewCols) {
                  int stacked = 0;
                  for (int slot = 0; slot < 5; slot++) {
                     byte effect;
                     if ((effect = effectQueue[row][col][slot]) > 0) {
                        // shot fired by a unit
                        byte type = unitTypes[effect];
                        byte kind = projectileKinds[type];
                        byte phase = attackPhase[effect];
                        effectQueue[row][col][slot] = 0;
                        // Projectile deltas are held in tenths of a pixel.
                        int dx = projectileDx[effect] / 10;
                        int dy = projectileDy[effect] / 10;
                        if (kind == 4) {
                           byte frame = effectFrame[effect];
                           // A tracer is one segment between steps length and length+1 along the
                           // shot, with length 1 to 3. Its start is jittered 0 to 10 pixels across
                           // and 0 to 5 pixels down within the cell.
                           int length = (variationRng.nextInt() & 0xf) % 3 + 1;
                           int startX = originX + col * 22 + (variationRng.nextInt() & 0xff) % 11 + unitOffsetX[effect];
                           int startY = originY + row * 11 + (variationRng.nextInt() & 0xff) % 6 + unitOffsetY[effect];
                           // Types 12 and 13 fire from the point in fx rows 13 and 14, and that
                           // point is lit during phases 0 and 2.
                           if (type == 12 || type == 13) {
                              if (phase == 0 || phase == 2) {
                                 graphics.setColor(palette.flashColors[palette.flashIndex]);
                                 graphics.drawRect(originX + col * 22 + fxOffsetX[type + 1][frame],
                                       originY + row * 11 + fxOffsetY[type + 1][frame], 1, 1);
                              }
                              startX += fxOffsetX[type + 1][frame];
                              startY += fxOffsetY[type + 1][frame];
                           }
                           if (pointerCol > scrollStartCol) {
                              startX -= scrollX;
                           }
                           if (pointerRow > scrollStartRow) {
                              startY -= scrollY;
                           }
                           int x1 = startX + dx * length;
                           int y1 = startY + dy * length;
                           int x2 = startX + dx * (length + 1);
                           int y2 = startY + dy * (length + 1);
                           // flashIndex is only wrapped here, not advanced, so tracers reuse the
                           // current color.
                           if (palette.flashIndex > palette.flashLast) {
                              palette.flashIndex = 0;
                           }
                           graphics.setColor(palette.flashColors[palette.flashIndex]);
                           graphics.drawLine(x1, y1, x2, y2);
                        } else if (kind == 6 || kind == 7) {
                           byte frame = effectFrame[effect];
                           int x = originX + col * 22 + projectileOffsetX[effect];
                           int y = originY + row * 11 + projectileOffsetY[effect];
                           // Shots heading left or up start from the far edge of the cell.
                           if (projectileDirX[effect] == -1) {
                              x += 22;
                           }
                           if (projectileDirY[effect] == -1) {
                              y += 11;
                           }
                           if (pointerCol > scrollStartCol) {
                              x -= scrollX;
                           }
                           if (pointerRow > scrollStartRow) {
                              y -= scrollY;
                           }
                           if (kind == 6) {
                              drawImageRegion(graphics, image[53], fxSrcX[kind][frame], 0, fxWidths[kind][frame], fxHeights[kind][frame], 0, x, y, 20);
                              trailSet = 0;
                           } else if (kind == 7) {
                              drawImageRegion(graphics, image[54], fxSrcX[kind][frame], 0, fxWidths[kind][frame], fxHeights[kind][frame], 0, x, y, 20);
                              trailSet = 1;
                           }
                           if (image[55] != null) {
                              // trail behind the missile
                              int trailX = x + trailStartX[trailSet][frame];
                              int trailY = y + trailStartY[trailSet][frame];
                              // Each trail piece steps back (k+1)/6 of the shot delta further.
                              // Example: dx 12 places the pieces 2, 6, 12 and 20 pixels behind.
                              for (int k = 0; k < 4; k++) {
                                 trailX -= (k + 1) * dx / 6;
                                 trailY -= (k + 1) * dy / 6;
                                 drawImageRegion(graphics, image[55], trailSrcX[trailSet][k], 0, trailWidths[trailSet][k],
                                       trailHeights[trailSet][k], 0, trailX, trailY, 20);
                              }
                           }
                        }
                     } else if (effect < 0) {
                        // hit effect on a target
                        byte type = unitTypes[-effect];
                        byte kind = effectKinds[type];
                        byte frame = hitFrame[-effect];
                        if (-effect == 101) {
                           frame = rubbleDelays[unitRow[-effect]][unitCol[-effect]];
                        }
                        effectQueue[row][col][slot] = 0;
                        byte offsetX;
                        byte offsetY;
                        // cellValue still holds the unitMap entry read for this cell in the
                        // building pass, so a hit follows the pixel offset of the unit standing
                        // there.
                        if (cellValue >= 1 && cellValue <= 100) {
                           offsetX = unitOffsetX[cellValue];
                           offsetY = unitOffsetY[cellValue];
                        } else {
                           offsetX = 0;
                           offsetY = 0;
                        }
                        if ((kind == 1 || kind == 2 || kind == 3) && frame >= 0) {
                           // Each earlier hit in the same cell moves the next one 3 pixels left
                           // and 2 pixels up, even when that earlier hit drew nothing.
                           renderDebuff(graphics, type, offsetX - stacked * 3, offsetY - stacked * 2, col, row, kind, frame);
                        }
                        stacked++;
                     }
                  }
               }
            } catch (Exception ignored) {
               // cells outside the loaded data are skipped
            }
         }
      }
   }
}
