import javax.microedition.rms.RecordStore;

// Menu input handling: moving the cursor, toggling and stepping option values,
// and switching between menu screens.
public final class MenuController {
    GameCanvas game;
    byte defaultLevel = 102, fallbackLevel = 102;
    final byte[] stageData = Tables.stageData;
    final byte[] stageFlags = Tables.stageFlags;
    boolean dirty2 = true;

    byte labelIndex;

    /**
     * Row is the screen (mode), column is the cursor position. Each entry is the action code
     * dispatched when select is pressed there.
     */
    byte[][] actionCodes = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28}, {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};

    /**
     * Cell kind: 2 means an on/off toggle kept in cellVariant, above 2 means a stepped value kept
     * in cellCounts. Any other kind ignores left and right.
     */
    final byte[][] actionParams = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {5, 3, 0, 2}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0}, {0, 0}};
    final boolean[][] cellVariant = new boolean[10][7];
    final int[][] cellCounts = new int[10][7];

    /**
     * Upper bound for stepped cells. Stepping wraps between 0 and this value, e.g. screen 3 cell 0
     * cycles 0..5 and cell 1 cycles 0..2.
     */
    final byte[][] cellDefaults = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {5, 2, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0}};

    final short[] heights = Assets.fontHeights;
    byte currentScreen;
    byte cursorIndex;
    short columnCount;
    final byte[] itemData = Tables.itemData;
    final byte[] textData = Tables.textData;
    final byte[] singleByte = new byte[1];
    short boxX;
    short boxY;
    short boxWidth2;
    short boxHeight;
    short textId;
    short pageCount;
    byte drawMode;
    boolean drawingMenu = false;
    boolean canIncrement = false;
    boolean canDecrement = false;
    byte lastSelected;
    int pageStartLine;

    /**
     * Runs the menu loop until a choice closes the menu. A fallback of -1 means there is no parent
     * screen to return to, and -2 also prepares text pages first.
     */
    final void processInput(byte mode, byte fallback) {
        byte action = 0;
        byte savedCursor = 0;
        try {
            game.flagH = false;
            game.flagI = false;
            game.loaded = false;
            game.busy2 = false;
            game.fireHeld = false;
            game.flagL = false;
            game.flagM = false;
            game.mode3 = 1;
            game.active = false;
            game.needsRepaint = true;
            cursorIndex = 0;
            drawingMenu = false;
            measureFont();
            // Box is inset 30 px on each side below the header, e.g. viewWidth 240 gives boxWidth2
            // 180.
            boxX = (short) (game.baseX + 30);
            boxY = (short) (game.viewY + heights[1] + 5);
            boxWidth2 = (short) (game.viewWidth - 60);
            boxHeight = (short) (game.viewHeight - heights[1] - 20);
            drawMode = 0;
            // Pages are prepared once, and from then on the menu has no parent screen.
            if (fallback == -2) {
                pageStartLine = 0;
                initPages();
                fallback = -1;
            }
            if (mode == 6) {
                drawingMenu = true;
                measureFont();
                int offsetX = 0;
                short innerRight = (short) (game.viewWidth - 10);
                int offsetY = 0;
                int panelX = game.originX + 5;
                // The text box sits 5 px inside a 59 px strip at the panel bottom: 5 + 49 + 5 =
                // 59.
                int panelY = game.originY + game.panelHeight - 59;
                boxWidth2 = (short) (innerRight - 10);
                boxHeight = 49;
                boxX = (short) (panelX + 5);
                boxY = (short) (panelY + 5);
                pageStartLine = 0;
                drawMode = 3;
                initPages();
            }
            // Screen 3 is seeded from game state so it shows current values. The repaint step
            // writes them back.
            cellCounts[3][0] = game.deathReason;
            cellCounts[3][1] = game.optionLevel;
            cellVariant[3][3] = game.paused;
            while (true) {
                handled: {
                    if (game.loaded) {
                        game.loaded = false;
                        game.needsRepaint = true;
                        if (mode != 2 && mode != 6) {
                            if (cursorIndex > 0) {
                                cursorIndex--;
                            } else if (currentScreen != 8) {
                                cursorIndex = (byte) (columnCount - 1);
                            }
                            // While playing, cell 1 of screen 3 is skipped in both directions,
                            // including after a wrap.
                            if (game.playing && currentScreen == 3 && cursorIndex == 1) {
                                cursorIndex--;
                            }
                        } else if (canDecrement) {
                            pageStartLine--;
                        }
                    } else if (game.busy2) {
                        game.busy2 = false;
                        game.needsRepaint = true;
                        if (mode != 2 && mode != 6) {
                            if (cursorIndex < columnCount - 1) {
                                cursorIndex++;
                            } else if (currentScreen != 8) {
                                cursorIndex = 0;
                            }
                            if (game.playing && currentScreen == 3 && cursorIndex == 1) {
                                cursorIndex++;
                            }
                        } else if (canIncrement) {
                            pageStartLine++;
                        }
                    } else if (game.flagH) {
                        game.flagH = false;
                        game.needsRepaint = true;
                        // These screens have no adjustable cells, and rows 8 and 9 do not exist in
                        // actionParams, so indexing there would throw.
                        if (mode == 2 || mode == 6 || mode == 8 || mode == 9) {
                            continue;
                        }
                        if (actionParams[mode][cursorIndex] == 2) {
                            cellVariant[mode][cursorIndex] = !cellVariant[mode][cursorIndex];
                        } else if (actionParams[mode][cursorIndex] > 2) {
                            if (cellCounts[mode][cursorIndex] > 0) {
                                cellCounts[mode][cursorIndex]--;
                            } else {
                                cellCounts[mode][cursorIndex] = cellDefaults[mode][cursorIndex];
                            }
                        }
                    } else {
                        if (!game.flagI) {
                            leave: {
                                if (game.flagM) {
                                    game.flagM = false;
                                    // Back is ignored on screen 6.
                                    if (currentScreen == 6) {
                                        continue;
                                    }
                                    mode = fallback;
                                    cursorIndex = savedCursor;
                                    game.needsRepaint = true;
                                    // Back returns to the parent screen and cursor. With no parent
                                    // (-1), or when the parent is screen 5, it falls out and
                                    // closes the menu instead of staying.
                                    if (fallback != -1 && mode != 5) {
                                        break handled;
                                    }
                                } else {
                                    // No select this pass. action still holds the code chosen on
                                    // an earlier pass, and 30 and 31 redirect to screen 1 or the
                                    // parent screen.
                                    if (!game.fireHeld && !game.flagL) {
                                        if (action == 30) {
                                            mode = 1;
                                            cursorIndex = 0;
                                            break handled;
                                        }
                                        if (action == 31) {
                                            mode = fallback;
                                            cursorIndex = 0;
                                        }
                                        break handled;
                                    }
                                    game.fireHeld = false;
                                    game.needsRepaint = true;
                                    // On screens 6 and 8 only flagL confirms. A fireHeld press
                                    // alone is consumed and ignored.
                                    if ((mode == 6 || mode == 8) && !game.flagL) {
                                        continue;
                                    }
                                    game.flagL = false;
                                    // With no parent screen, select closes the menu. On screen 9
                                    // it also sets playing first.
                                    if (fallback != -1) {
                                        if (mode == 9) {
                                            game.playing = true;
                                        } else {
                                            // A text screen returns to the screen and cursor it
                                            // was opened from.
                                            if (mode == 2) {
                                                mode = fallback;
                                                cursorIndex = savedCursor;
                                                continue;
                                            }
                                            action = actionCodes[mode][cursorIndex];
                                            if (action == 20) {
                                                try {
                                                    // listRecordStores returns null when none exist.
                                                    // Screen 1 opens only with at least three stores;
                                                    // otherwise code 20 behaves like 23. On an exception
                                                    // action stays 20, which matches nothing below, so
                                                    // the menu stays.
                                                    if (RecordStore.listRecordStores() != null
                                                            && RecordStore.listRecordStores().length >= 3) {
                                                        fallback = mode;
                                                        mode = 1;
                                                        savedCursor = cursorIndex;
                                                        cursorIndex = 0;
                                                    } else {
                                                        action = 23;
                                                    }
                                                } catch (Exception ignored) {
                                                }
                                            } else if (action == 3) {
                                                fallback = mode;
                                                mode = 2;
                                                savedCursor = cursorIndex;
                                                cursorIndex = 0;
                                                textId = 1;
                                                pageStartLine = 0;
                                                initPages();
                                                // Text screens take the page count as their cursor
                                                // range.
                                                columnCount = pageCount;
                                            } else if (action == 1) {
                                                fallback = mode;
                                                mode = 2;
                                                savedCursor = cursorIndex;
                                                cursorIndex = 0;
                                                textId = 33;
                                                pageStartLine = 0;
                                                initPages();
                                                columnCount = pageCount;
                                            } else if (action == 4) {
                                                fallback = mode;
                                                mode = 3;
                                                savedCursor = cursorIndex;
                                                cursorIndex = 0;
                                            } else if (action == 6) {
                                                labelIndex = 77;
                                                // If the prompt is declined, no later branch matches
                                                // 6, so the menu stays open.
                                                if (blinkCursor(mode, cursorIndex)) {
                                                    game.startGame(true);
                                                    break leave;
                                                }
                                            } else if (action == 0) {
                                                // Screen 4 opens only when something is unlocked;
                                                // otherwise this behaves like code 23.
                                                if (game.unlockCount > 0) {
                                                    fallback = mode;
                                                    mode = 4;
                                                    savedCursor = cursorIndex;
                                                    cursorIndex = 0;
                                                } else {
                                                    action = 23;
                                                }
                                            } else if (action == 2) {
                                                if (loadState(true)) {
                                                    game.playing = true;
                                                    break leave;
                                                }
                                            } else if (action == 21 || action == 22) {
                                                break leave;
                                            }
                                            // Loads level 0 and shows text 0. Fallback 9 makes
                                            // select on that text go to screen 9, where the next
                                            // select sets playing and closes the menu.
                                            if (action == 23) {
                                                loadLevel((byte) 0);
                                                fallback = 9;
                                                mode = 2;
                                                textId = 0;
                                                pageStartLine = 0;
                                                initPages();
                                                break handled;
                                            }
                                            // Codes 24..28 load level code minus 23, e.g. 26 loads
                                            // level 3. Screen 9 then waits for select.
                                            if (action == 24) {
                                                loadLevel((byte) 1);
                                                fallback = 9;
                                                mode = 9;
                                                break handled;
                                            }
                                            if (action == 25) {
                                                loadLevel((byte) 2);
                                                fallback = 9;
                                                mode = 9;
                                                break handled;
                                            }
                                            if (action == 26) {
                                                loadLevel((byte) 3);
                                                fallback = 9;
                                                mode = 9;
                                                break handled;
                                            }
                                            if (action == 27) {
                                                loadLevel((byte) 4);
                                                fallback = 9;
                                                mode = 9;
                                                break handled;
                                            }
                                            if (action == 28) {
                                                loadLevel((byte) 5);
                                                fallback = 9;
                                                mode = 9;
                                                break handled;
                                            }
                                            // Code 7 matches none of the branches below, so it
                                            // falls out of the leave block and closes the menu.
                                            if (action != 7) {
                                                if (action == 12) {
                                                    labelIndex = 81;
                                                    if (!blinkCursor(mode, cursorIndex)) {
                                                        break handled;
                                                    }
                                                    loadLevel(game.currentLevel);
                                                } else if (action == 8) {
                                                    labelIndex = 78;
                                                    if (!blinkCursor(mode, cursorIndex)) {
                                                        break handled;
                                                    }
                                                    saveState(true);
                                                } else if (action == 9) {
                                                    labelIndex = 79;
                                                    // Closes the menu only when the prompt is confirmed
                                                    // and the load succeeds.
                                                    if (!blinkCursor(mode, cursorIndex) || !loadState(true)) {
                                                        break handled;
                                                    }
                                                } else {
                                                    if (action == 10) {
                                                        // Fallback -1 makes select or back on this text
                                                        // screen close the menu rather than return to screen
                                                        // 5.
                                                        fallback = -1;
                                                        mode = 2;
                                                        savedCursor = cursorIndex;
                                                        cursorIndex = 0;
                                                        drawingMenu = false;
                                                        measureFont();
                                                        textId = (short) lastSelected;
                                                        pageStartLine = 0;
                                                        initPages();
                                                        columnCount = pageCount;
                                                        break handled;
                                                    }
                                                    if (action != 13) {
                                                        if (action == 14) {
                                                            // Codes 14, 16 and 18 raise flagI, so the next pass
                                                            // treats select as a right press and steps the
                                                            // current cell up. On screen 3, select on cell 0
                                                            // therefore cycles that value forward.
                                                            game.flagI = true;
                                                            break handled;
                                                        }
                                                        if (action == 16) {
                                                            game.flagI = true;
                                                            break handled;
                                                        }
                                                        if (action == 18) {
                                                            game.flagI = true;
                                                            break handled;
                                                        }
                                                        if (action == 17) {
                                                            // Code 17 returns to the parent and calls
                                                            // saveState(false). The menu stays open even when
                                                            // the parent is screen 5, unlike the back key.
                                                            mode = fallback;
                                                            cursorIndex = savedCursor;
                                                            saveState(false);
                                                        }
                                                        break handled;
                                                    }
                                                    labelIndex = 80;
                                                    if (!blinkCursor(mode, cursorIndex)) {
                                                        break handled;
                                                    }
                                                    // Code 13, once confirmed, clears playing and closes
                                                    // the menu.
                                                    game.playing = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Leaving the menu: reset input state and hand control back
                            game.active = true;
                            // Pending key flags are cleared so the press that closed the menu does
                            // not also reach the game.
                            game.flagM = false;
                            game.flagL = false;
                            game.fireHeld = false;
                            game.fireReleased = false;
                            game.firing = false;
                            game.actionTimer2 = 5;
                            dirty2 = true;
                            drawingMenu = true;
                            measureFont();
                            game.mode3 = 0;
                            // -1 is not a menu screen, so no menu screen is current after leaving.
                            currentScreen = -1;
                            System.gc();
                            return;
                        }
                        game.flagI = false;
                        game.needsRepaint = true;
                        if (mode == 2 || mode == 6 || mode == 8 || mode == 9) {
                            continue;
                        }
                        if (actionParams[mode][cursorIndex] == 2) {
                            cellVariant[mode][cursorIndex] = !cellVariant[mode][cursorIndex];
                        } else if (actionParams[mode][cursorIndex] > 2) {
                            // Stepping up wraps from the upper bound back to 0.
                            if (cellCounts[mode][cursorIndex] < cellDefaults[mode][cursorIndex]) {
                                cellCounts[mode][cursorIndex]++;
                            } else {
                                cellCounts[mode][cursorIndex] = 0;
                            }
                        }
                    }
                }
                // Option row 3 is written back and applied on every repaint, so a change takes
                // effect while the menu is still open.
                if (game.needsRepaint) {
                    game.needsRepaint = false;
                    game.deathReason = (byte) cellCounts[3][0];
                    game.scene.applyOption(game.deathReason);
                    game.optionLevel = (byte) cellCounts[3][1];
                    game.paused = cellVariant[3][3];
                    currentScreen = mode;
                    game.render();
                }
            }
        } catch (Exception ignored) {
            // Any exception ends the loop without the leave-menu reset, so active stays false and
            // mode3 stays 1.
            return;
        }
    }

    // Yes/no prompt: any direction key toggles the choice, select confirms; true means "yes"
    final boolean blinkCursor(byte screen, byte arg) {
        boolean result = false;
        int step = 0;
        // A direction press is faked so the first pass draws the prompt. That pass flips step to
        // 1, so the highlight starts on the choice that returns false.
        game.flagH = true;
        while (true) {
            if (!game.flagH && !game.flagI && !game.loaded && !game.busy2) {
                if (!game.fireHeld && !game.flagL) {
                    continue;
                }
                game.fireHeld = false;
                game.flagL = false;
                if (step == 0) {
                    result = true;
                }
                // Cursor is reset to 0 on return, so callers staying in the menu show the first
                // item.
                cursorIndex = 0;
                System.gc();
                return result;
            }
            game.flagH = false;
            game.flagI = false;
            game.loaded = false;
            game.busy2 = false;
            if (step == 0) {
                step = 1;
            } else {
                step = 0;
            }
            // Screen 7 draws the prompt, and cursorIndex carries the highlighted choice.
            currentScreen = 7;
            cursorIndex = (byte) step;
            game.render();
        }
    }
}
