import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// ═══════════════════════════════════════════════════════
// 游戏主画布
// ═══════════════════════════════════════════════════════

public final class GameWorld extends GameCanvas implements Runnable {
    boolean running = false;
    GameWorld2 mc;
    BattleLogic bl;
    boolean useIntro = false;
    boolean missionDone;
    boolean busy = false;
    boolean paused = false;
    boolean dragSelecting = false;
    int bDragStartTileX = 0;
    int bDragStartTileY = 0;
    byte bpWriteSlot;
    boolean firstRun = false;
    short panelX;
    short panelY;
    short panelW;
    short panelH;
    short mapOriginX;
    short mapOriginY;
    short mapViewW;
    short mapViewH;
    short[] resources = {0, 0, 0, 0, 0, 0};
    int[][] bColorRGB = new int[2][6];
    short renderCursorX;
    short renderCursorY;
    short bPrevCamX;
    short bPrevCamY;
    Image[] bImages1 = new Image[2];
    Graphics[] bGraphics1 = new Graphics[2];
    byte bCurBuf = 0, bPrevBuf = 1;
    short mapWidth = 120, mapHeight = 120;
    byte tileVisibleW;
    byte tileVisibleH;
    short scrollOffsetX;
    short scrollOffsetY;
    byte[][] mapUnits;
    byte[][] mapBuildings;
    byte[][] mapEntities;
    Image[] mapImages;
    /**
     * A fixed seed, so the random values repeat identically each run.
     */
    Random m_map = new Random(123456L);
    boolean showBottomPanel;
    boolean panelVisible;
    byte keyState2 = 0;
    byte lastKeyState;
    byte selBuilding;
    short cursorX;
    short cursorY;
    int bUnitTileX2;
    int bUnitTileY2;
    int selEndX;
    int selEndY;
    int selWidth;
    int selHeight;
    byte cursorMarker;
    byte bShowMarker;
    /**
     * The marker tables are indexed by cursorMarker / bShowMarker, values 0..8.
     */
    final byte[] markerW = {22, 20, 18, 22, 20, 18, 17, 5, 5};
    final byte[] markerH = {11, 9, 7, 11, 9, 7, 9, 7, 5};
    final byte[] markerSrcX = {0, 0, 42, 22, 22, 60, 44, 61, 66};
    final byte[] markerSrcY = {0, 11, 13, 0, 11, 13, 0, 0, 0};
    final byte[] markerOffX = {0, 1, 2, 0, 1, 2, 2, 10, 22};
    final byte[] markerOffY = {0, 1, 2, 0, 1, 2, 1, 4, 11};
    final byte[] arrowSrcX = SpriteTables.arrowSrcX;
    final byte[] arrowSrcY = SpriteTables.arrowSrcY;
    /**
     * The four arrow tables share an index. Each pairs a draw offset with a per-pulse direction.
     */
    final byte[] arrowW = {3, 3, 5, 5};
    final byte[] arrowH = {5, 5, 3, 3};
    final byte[] arrowOffX = {24, -6, 8, 8};
    final byte[] arrowOffY = {3, 3, 13, -5};
    final byte[] arrowDirX = {-2, 2, 0, 0};
    final byte[] arrowDirY = {0, 0, -1, 1};
    byte arrowSrcYShift = 18;
    byte arrowPulse;
    int rallyX;
    int rallyY;
    boolean hasReinforceData;
    byte rallyStep;
    byte[] rallyPathX;
    byte[] rallyPathY;
    byte[] rallyPixelX;
    byte[] rallyPixelY;
    final byte[] buildCostA;
    final byte[] buildCostB;
    boolean bBuildTargetValid;
    byte buildRadius;
    byte[] spriteImg;
    byte[] spriteW;
    byte[] spriteH;
    byte[] spriteDrawOffS;
    byte[] spriteDrawOffY;
    short[] spriteRdX;
    byte[] spriteSy;
    byte[] unitSide;
    byte[] unitKind;
    byte[] unitTileX;
    byte[] unitTileY;
    byte[] unitHealth;
    byte[] unitStatus;
    byte cmdVersion;
    boolean drawing;

    /**
     * Draws one frame: map, selection, entities, build preview, markers, captions and HUD. Each
     * stage has its own try, so a failure in one does not skip the later ones. drawing is true
     * while the frame is composed.
     */
    final void doDraw(Graphics g) {
        drawing = true;
        int startCol = 0;
        int startRow = 0;
        int endCol = 0;
        int endRow = 0;
        try {
            g.setColor(16777215);
            g.fillRect(panelX, panelY, panelW, panelH);
            if (!panelVisible && !showBottomPanel) {
                try {
                    if (cmdVersion == 0) {
                        g.setColor(3105810);
                    } else {
                        g.setColor(7169583);
                    }
                    g.fillRect(mapOriginX, mapOriginY, mapViewW, mapViewH);
                } catch (Exception e1) {}
            } else {
                try {
                    // A bPrevCamX of -1 marks "no previous frame", so every visible tile is drawn.
                    if (bPrevCamX == -1) {
                        // 首次渲染: 全屏脏区
                        startCol = 0;
                        endCol = tileVisibleW;
                        startRow = 0;
                        endRow = tileVisibleH;
                    } else if (renderCursorX == bPrevCamX
                            && renderCursorY == bPrevCamY) {
                        // 镜头未移动, 不重绘瓦片
                        endRow = -1;
                    } else {
                        // 镜头移动: 交换缓冲并平移旧画面
                        if (bCurBuf == 0) {
                            bCurBuf = 1;
                            bPrevBuf = 0;
                        } else {
                            bCurBuf = 0;
                            bPrevBuf = 1;
                        }
                        // Camera moved: the old frame is drawn shifted by the move, and only the
                        // newly exposed strip is redrawn. For example, one column to the right
                        // gives shiftCols 1, so the old image lands at x -22.
                        int shiftCols = renderCursorX - bPrevCamX;
                        int shiftRows = renderCursorY - bPrevCamY;
                        int scrollX = shiftCols * 22;
                        int scrollY = shiftRows * 11;
                        startCol = scrollX * -1;
                        startRow = scrollY * -1;
                        // A negative move clamps to 0, so the new strip is column or row 0. A
                        // positive move puts it at the far edge: with tileVisibleW 10 it is column
                        // 9.
                        if (shiftCols < 0) {
                            shiftCols = 0;
                        }
                        if (shiftRows < 0) {
                            shiftRows = 0;
                        }
                        if (renderCursorY - bPrevCamY == 0) {
                            // 水平平移: 滚入新列
                            bGraphics1[bCurBuf].drawImage(bImages1[bPrevBuf], startCol, startRow, 0);
                            endCol = startCol = shiftCols * (tileVisibleW - 1);
                            startRow = 0;
                            // Two extra rows (and columns below) cover tiles and sprites that are
                            // only partly inside the view.
                            endRow = tileVisibleH + 2;
                        } else if (renderCursorX - bPrevCamX == 0) {
                            // 垂直平移: 滚入新行
                            bGraphics1[bCurBuf].drawImage(bImages1[bPrevBuf], startCol, startRow, 0);
                            startCol = 0;
                            endCol = tileVisibleW + 2;
                            endRow = startRow = shiftRows * (tileVisibleH - 1);
                        }
                    }
                    // 渲染脏区内的地形瓦片及其上的物体
                    for (int r = startRow; r <= endRow; r++) {
                        for (int c = startCol; c <= endCol; c++) {
                            // Columns and rows past the map edge are skipped rather than wrapped.
                            if (c + renderCursorX >= mapWidth) continue;
                            if (r + renderCursorY >= mapHeight) continue;
                            int gridX = c * 22;
                            int gridY = r * 11;
                            // The terrain tile is 164 + (x % 2) + 2 * (y % 3), which ranges over
                            // 164..169. For example, x 3 and y 5 give 169. The pattern repeats
                            // every 2 columns and 3 rows, so a redrawn strip matches the shifted
                            // pixels beside it.
                            short tile = (short)((c + renderCursorX) % 2
                                    + (r + renderCursorY) % 3
                                    + (r + renderCursorY) % 3 + 164);
                            int fx = gridX;
                            int fy = gridY;
                            byte frameWidth = spriteW[tile];
                            byte frameHeight = spriteH[tile];
                            drawRegion(bGraphics1[bCurBuf], mapImages[spriteImg[tile] - cmdVersion],
                                   spriteRdX[tile], spriteSy[tile], frameWidth, frameHeight, 0, fx, fy, 20);
                            short obj;
                            // Cells are stored as signed bytes. & 0xFF gives an index of 0..255,
                            // and 0 means an empty cell. Objects appear only while showBottomPanel
                            // is set.
                            if ((obj = (short)(mapUnits[r + renderCursorY][c + renderCursorX] & 0xFF)) != 0
                                    && showBottomPanel) {
                                int ox = gridX - spriteDrawOffS[obj];
                                int x3 = gridY - spriteDrawOffY[obj];
                                byte xW3 = spriteW[obj];
                                byte xH3 = spriteH[obj];
                                drawRegion(bGraphics1[bCurBuf], mapImages[spriteImg[obj]],
                                       spriteRdX[obj], spriteSy[obj], xW3, xH3, 0, ox, x3, 20);
                            }
                        }
                    }
                    // The camera is recorded only after the tiles are drawn. If drawing throws,
                    // the next frame compares against the older position again.
                    bPrevCamX = renderCursorX;
                    bPrevCamY = renderCursorY;
                } catch (Exception e1) {}
                int shiftX = 0;
                int shiftY = 0;
                // Every overlay in this method applies the same scrollOffset rule. Any new overlay
                // needs it too, or it drifts off the map image.
                if (cursorX > bUnitTileX2) {
                    shiftX = 0 - scrollOffsetX;
                }
                if (cursorY > bUnitTileY2) {
                    shiftY = 0 - scrollOffsetY;
                }
                g.drawImage(bImages1[bCurBuf], mapOriginX + shiftX, mapOriginY + shiftY, 20);
            }
            // (nextInt & 0xf) % 3 gives 0..2 each frame, with 0 slightly more likely (6 of 16).
            // The fixed seed makes the sequence repeat on every run.
            bl.canvasType = (byte)((m_map.nextInt() & 0xf) % 3);
            if (dragSelecting) {
                // 框选区域
                int sx;
                // The selection origin is the smaller of the drag start and the cursor, in screen
                // tiles, so dragging in either direction works.
                if (bDragStartTileX - renderCursorX <= cursorX) {
                    sx = bDragStartTileX - renderCursorX;
                } else {
                    sx = cursorX;
                }
                selEndX = sx + renderCursorX - 1;
                int sy;
                if (bDragStartTileY - renderCursorY <= cursorY) {
                    sy = bDragStartTileY - renderCursorY;
                } else {
                    sy = cursorY;
                }
                selEndY = sy + renderCursorY - 1;
                int px = mapOriginX + sx * 22;
                int py = mapOriginY + sy * 11;
                // Width and height are inclusive tile counts. A drag from column 5 to column 8
                // gives selWidth 4 and a box 88 pixels wide.
                int i = renderCursorX + cursorX - bDragStartTileX;
                int j = renderCursorY + cursorY - bDragStartTileY;
                if (i < 0) {
                    i *= -1;
                }
                selWidth = i + 1;
                if (j < 0) {
                    j *= -1;
                }
                selHeight = j + 1;
                int w = (i + 1) * 22;
                int h = (j + 1) * 11;
                if (cursorX > bUnitTileX2) {
                    px -= scrollOffsetX;
                }
                if (cursorY > bUnitTileY2) {
                    py -= scrollOffsetY;
                }
                g.setColor(38144);
                g.fillRect(px, py, w, h);
            }
        } catch (Exception e1) {}
        drawEntities(g);
        try {
            if (keyState2 == 4) {
                // 建筑放置预览
                byte typeIndex = selBuilding;
                int gridX = mapOriginX + 22 * cursorX - spriteDrawOffS[typeIndex];
                int gridY = mapOriginY + 11 * cursorY - spriteDrawOffY[typeIndex];
                if (cursorX > bUnitTileX2) {
                    gridX -= scrollOffsetX;
                }
                if (cursorY > bUnitTileY2) {
                    gridY -= scrollOffsetY;
                }
                drawRegion(g, mapImages[typeIndex], spriteRdX[typeIndex], 0,
                       spriteW[typeIndex], spriteH[typeIndex], 0, gridX, gridY, 20);
                if (typeIndex == 7 || typeIndex == 17) {
                    drawRegion(g, mapImages[typeIndex], extraImg[4][1], 0,
                           extraW[4][1], extraH[4][1], 0, gridX + extraDrawOffS[4][1],
                           gridY - extraDrawOffY[4][1], 20);
                }
                bBuildTargetValid = true;
                // Type 5 is valid only on a mapBuildings cell of 19. Every other type is checked
                // by tryBuild.
                if (typeIndex == 5) {
                    // 该建筑只能放在 19 号地块上
                    if (mapBuildings[cursorY + renderCursorY][cursorX + renderCursorX] == 19) {
                        bBuildTargetValid = true;
                    } else if (mapBuildings[cursorY + renderCursorY][cursorX + renderCursorX] != 19) {
                        bBuildTargetValid = false;
                    }
                } else if (!tryBuild(typeIndex, (short)(cursorX + renderCursorX),
                                  (short)(cursorY + renderCursorY), false)) {
                    bBuildTargetValid = false;
                }
                // 画出可建造范围, 光标须在某个范围内
                boolean inRange = false;
                // Unit slots run 1..50, and slot 0 is never read. Only kind 1 with a non-negative
                // status offers a build radius.
                for (int u = 1; u <= 50; ++u) {
                    if (unitKind[u] != 1 || unitStatus[u] <= -1) continue;
                    short dxDelta = (short)(unitTileX[u] - (cursorX + renderCursorX) - 1);
                    short dyDelta = (short)(unitTileY[u] - (cursorY + renderCursorY) - 1);
                    g.setColor(65280);
                    // Squared tile distance is compared with the squared radius, which needs no
                    // square root. With buildRadius 4, an offset of (2, 3) gives 13 ≤ 16, which is
                    // in range.
                    if (dxDelta * dxDelta + dyDelta * dyDelta > buildRadius * buildRadius) {
                        g.setColor(16711680);
                    } else {
                        inRange = true;
                    }
                    int drawX = mapOriginX + 22 * (unitTileX[u] - renderCursorX);
                    int drawY = mapOriginY + 11 * (unitTileY[u] - renderCursorY);
                    if (cursorX > bUnitTileX2) {
                        drawX -= scrollOffsetX;
                    }
                    if (cursorY > bUnitTileY2) {
                        drawY -= scrollOffsetY;
                    }
                    // The range is drawn as a 2:1 ellipse to match the 22x11 tile shape. The -11
                    // moves it half a tile left.
                    int radiusX = 22 * buildRadius;
                    int radiusY = 11 * buildRadius;
                    try {
                        g.drawArc(drawX - radiusX - 11, drawY - radiusY, radiusX * 2, radiusY * 2, 0, 360);
                    } catch (Exception e2) {}
                }
                // Placement also needs at least one qualifying unit whose range covers the cursor.
                // With no such units it is always invalid.
                if (!inRange) bBuildTargetValid = false;
                if (bBuildTargetValid) {
                    g.setColor(65280);
                } else {
                    g.setColor(16711680);
                }
                int ghostY = gridY;
                int ghostH = spriteH[typeIndex];
                if (typeIndex == 7 || typeIndex == 17) {
                    ghostY -= extraH[4][0] - 3;
                    ghostH += extraH[4][0] - 3;
                    --gridX;
                }
                g.drawRect(gridX, ghostY, spriteW[typeIndex], ghostH);
                g.drawRect(gridX + 1, ghostY + 1, spriteW[typeIndex] - 2, ghostH - 2);

                // 造价标签
                int w;
                // Width 15 fits two-digit costs and 18 fits three. Byte costs never exceed 127.
                if (buildCostA[typeIndex] <= 99 && buildCostB[typeIndex] <= 99) {
                    w = 15;
                } else {
                    w = 18;
                }
                gridX += spriteW[typeIndex] + 2;
                gridY += spriteH[typeIndex] - 20;
                g.setColor(0);
                g.fillRect(gridX, gridY, w, 20);
                // The frame uses the highlight colour only when both costs are affordable.
                // resources[0] pays cost A and resources[1] pays cost B.
                if (buildCostA[typeIndex] <= resources[0] && buildCostB[typeIndex] <= resources[1]) {
                    g.setColor(16508509);
                } else {
                    g.setColor(16711680);
                }
                g.drawRect(gridX - 1, gridY - 1, w + 1, 21);
                bl.drawText(g, Integer.toString(buildCostA[typeIndex]), gridX + 1, gridY + 1, 1, false);
                bl.drawText(g, Integer.toString(buildCostB[typeIndex]), gridX + 1, gridY + 9 + 2, 1, false);
            }
            try {
                // 光标标记
                int bgx = mapOriginX + 22 * cursorX;
                int bgy = mapOriginY + 11 * cursorY;
                if (cursorX > bUnitTileX2) {
                    bgx -= scrollOffsetX;
                }
                if (cursorY > bUnitTileY2) {
                    bgy -= scrollOffsetY;
                }
                // The value 10 means "no marker". The marker tables hold indexes 0..8.
                if (cursorMarker != 10) {
                    byte bgW = markerW[cursorMarker];
                    byte bgH = markerH[cursorMarker];
                    drawRegion(g, mapImages[61], markerSrcX[cursorMarker], markerSrcY[cursorMarker],
                           bgW, bgH, 0, bgx + markerOffX[cursorMarker], bgy + markerOffY[cursorMarker], 20);
                }
                if (bShowMarker != 10) {
                    byte mw = markerW[bShowMarker];
                    byte mh = markerH[bShowMarker];
                    drawRegion(g, mapImages[61], markerSrcX[bShowMarker], markerSrcY[bShowMarker],
                           mw, mh, 0, bgx + markerOffX[bShowMarker], bgy + markerOffY[bShowMarker], 20);
                }
                // 集结点箭头动画
                if (hasReinforceData) {
                    int gx = mapOriginX + 22 * (rallyX - renderCursorX);
                    int gy = mapOriginY + 11 * (rallyY - renderCursorY);
                    // A rallyStep above 0 moves the arrows along the stored path. Step 0 uses
                    // rallyX/rallyY directly.
                    if (rallyStep > 0) {
                        int px = mapOriginX + 22 * (rallyPathX[rallyStep] - renderCursorX);
                        int py = mapOriginY + 11 * (rallyPathY[rallyStep] - renderCursorY);
                        gx = px + rallyPixelX[rallyStep];
                        gy = py + rallyPixelY[rallyStep];
                    }
                    if (cursorX > bUnitTileX2) {
                        gx -= scrollOffsetX;
                    }
                    if (cursorY > bUnitTileY2) {
                        gy -= scrollOffsetY;
                    }
                    // Each arrow moves by its direction times arrowPulse. For example, a pulse of
                    // 2 moves arrow 0 from x offset 24 to 20.
                    for (int k = 0; k < arrowOffY.length; k++) {
                        drawRegion(g, mapImages[64], arrowSrcX[k], arrowSrcY[k] - arrowSrcYShift, arrowW[k], arrowH[k], 0,
                               gx + arrowOffX[k] + arrowDirX[k] * arrowPulse,
                               gy + arrowOffY[k] + arrowDirY[k] * arrowPulse, 20);
                    }
                }
                // 光标下的单位: 选框与说明文字
                byte type;
                // Negative cells -1..-50 name a unit slot, and -101 is handled separately below.
                if ((type = mapEntities[renderCursorY + cursorY][renderCursorX + cursorX]) < 0 && -type >= 1 && -type <= 50) {
                    byte unitType = (byte)-type;
                    byte spriteIdx = unitKind[unitType];
                    if (unitSide[unitType] == 0 && unitHealth[unitType] > 0) {
                        int ox = panelX + 22 * (unitTileX[unitType] - renderCursorX) - spriteDrawOffS[spriteIdx];
                        int oy = mapOriginY + 11 * (unitTileY[unitType] - renderCursorY) - spriteDrawOffY[spriteIdx];
                        byte ww = spriteW[spriteIdx];
                        int hh = spriteH[spriteIdx];
                        if (spriteIdx == 7 || spriteIdx == 17) {
                            oy -= extraH[4][0] - 5;
                            hh += extraH[4][0] - 5;
                        }
                        if (cursorX > bUnitTileX2) {
                            ox -= scrollOffsetX;
                        }
                        if (cursorY > bUnitTileY2) {
                            oy -= scrollOffsetY;
                        }
                        g.setColor(16508509);
                        g.drawRect(ox - 2, oy - 2, ww + 4, hh + 4);
                        g.drawRect(ox - 1, oy - 1, ww + 2, hh + 2);
                    }
                    byte curSub = bl.dlgSubtitleIdx;
                    // The caption is replaced only when no dialogue subtitle is active (-1) and a
                    // unit caption is not already showing.
                    if (curSub == -1 && unitType != selBuilding && !bl.rectCaption.equals(bl.subtitleText)) {
                        bl.subtitleText = bl.captions[unitKind[unitType] + 60];
                        bl.rectCaption = bl.subtitleText;
                        bl.subtitlePending = true;
                    }
                } else if (type == -101) {
                    // This bounds check keeps row-2 and col+1 inside the map for the 3-row by
                    // 2-column test below.
                    if (renderCursorY + cursorY - 2 >= 0 && renderCursorX + cursorX + 1 < mapWidth) {
                        int row = renderCursorY + cursorY;
                        int col = renderCursorX + cursorX;
                        // 周围 2x3 格内不得有 19 或 20 号地块
                        if (mapBuildings[row][col] != 19 && mapBuildings[row - 1][col] != 19
                                && mapBuildings[row - 2][col] != 19 && mapBuildings[row - 1][col + 1] != 19
                                && mapBuildings[row - 2][col + 1] != 19 && mapBuildings[row][col + 1] != 19
                                && mapBuildings[row][col] != 20 && mapBuildings[row - 1][col] != 20
                                && mapBuildings[row - 2][col] != 20 && mapBuildings[row - 1][col + 1] != 20
                                && mapBuildings[row - 2][col + 1] != 20 && mapBuildings[row][col + 1] != 20) {
                            // This restores the default captions 33/29, but only when a unit
                            // caption is currently shown.
                            if (bl.rectCaption.equals(bl.subtitleText)) {
                                bl.subtitleText = bl.captions[33];
                                bl.rectCaption = bl.captions[29];
                                bl.subtitlePending = true;
                            }
                        } else {
                            byte curSub = bl.dlgSubtitleIdx;
                            if (curSub == -1 && !bl.rectCaption.equals(bl.subtitleText)) {
                                bl.subtitleText = bl.captions[60];
                                bl.rectCaption = bl.subtitleText;
                                bl.subtitlePending = true;
                            }
                        }
                    }
                } else if (bl.rectCaption.equals(bl.subtitleText)) {
                    bl.subtitleText = bl.captions[33];
                    bl.rectCaption = bl.captions[29];
                    bl.subtitlePending = true;
                }
            } catch (Exception e2) {}

            // The panel buffer is rebuilt only when marked dirty.
            if (bl.dirty) bl.redrawBuffer();
            g.drawImage(bl.buffer, panelX, panelY, 20);
            // The panel is refreshed on a new subtitle or a change of key state.
            if (bl.subtitlePending || lastKeyState != keyState2) {
                bl.updatePanel((byte) -1);
            }
            g.drawImage(bl.statusImage, mapOriginX, mapOriginY + mapViewH, 20);
            drawHud(g);
        } catch (Exception e3) {}
        drawing = false;
    }
}
