import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleLogic {

    GameWorld game;

    byte defaultLevel = (byte) 102;
    byte fallbackLevel = (byte) 102;
    boolean dirty;

    final byte[] mode = GameTables.tileFlags;
    final byte[] mapCols = GameTables.tileHeights;
    final short[] mapCells = GameTables.spriteMasks;

    final byte[] offsetTableX = GameTables.offsetX;
    final byte[] offsetTableY = GameTables.offsetY;
    final byte[] offsetTableZ = GameTables.offsetZ;

    boolean headerPending = true, dirty2 = true;
    boolean leftBlocked;

    // Text buffers referenced by the rendering pipeline
    String message = "", separator = " ";
    byte menuCursor;

    // Graphic contexts & fonts
    Image backBuffer;
    Graphics backGraphics;
    Image frontBuffer;
    Graphics frontGraphics;
    /**
     * Face 64 is proportional, style 1 is bold and size 0 is medium. smallBoldFont uses size 8,
     * which is small.
     */
    Font boldFont = Font.getFont(64, 1, 0);
    Font smallBoldFont = Font.getFont(64, 1, 8);

    final StringBuffer textBuffer = new StringBuffer(300);

    String currentText;
    String[] strings = new String[97];

    byte labelIndex;

    byte[][] actionCodes = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28}, {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};

    final byte[][] actionParams = {
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0},
            {0, 0},
            {5, 3, 0, 2},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0},
            {0, 0}
    };

    final boolean[][] cellVariant = new boolean[10][7];
    final int[][] cellCounts = new int[10][7];

    final byte[][] cellDefaults = {
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0},
            {0, 0},
            {5, 2, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0}
    };

    final short[] iconIndex = StatTable.unitTypes;
    final short[] stepHeights = StatTable.unitAttack;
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
    int scrollX, scrollY;

    int cursorX, cursorY;

    final int[] colorCodes = {
            7830905, 12830400, 10198933, 4606268,
            2566181, 9144401, 14933918, 13092251,
            5854509, 3485720, 5791324, 3685434
    };

    final byte[] lineX1 = {
            0, 0, 2, 2, 2, 93, 94, 94,
            1, 1, 92, 92, 3, 3, 4, 91
    };

    final byte[] codesI = {
            0, 0, 2, 2, 19, 0, 0, 20,
            20, 1, 1, 18, 17, 3, 17, 17
    };

    final byte[] codesJ = {
            93, 0, 92, 2, 93, 93, 94, 1,
            1, 92, 92, 3, 3, 90, 91, 91
    };

    final byte[] codesK = {
            0, 20, 2, 19, 19, 19, 20, 20,
            1, 1, 18, 18, 3, 3, 17, 3
    };

    final byte[] iconGroups = {
            1, 1, 1, 1, 1, 1,
            4, 4, 4, 4, 4, 4,
            2, 2, 3, 3
    };

    final byte[] mapTableM = {0, 1, 0, 0, 126, 2, 125};
    final byte[] mapTableN = {0, 1, 0, 0, 0, 0, 0};
    final byte[] mapTableO = {2, 1, 1, 1, 1, 0, 0};
    final byte[] mapTableP = {2, 1, 1, 127, 127, 127, 127};
    final byte[] mapTableQ = {2, 10, 1, 10, 10, 1, 11};

    short boardX, boardY;
    short cellX2, cellY2;
    short boardPixelWidth, boardPixelHeight;
    byte cellSize;
    byte cursorX2, cursorY2;
    byte prevCursorX, prevCursorY;
    boolean redrawAll;
    int cellColor, cursorColor;

    byte menuIndex;
    byte maxIndex, minIndex;

    final byte[] dataR = GameTables.frameOffsetsX;
    final byte[] dataS = GameTables.frameOffsetsY;
    final byte[] boxX2 = GameTables.frameWidths;
    final byte[] boxY2 = GameTables.frameHeights;

    final short[] statusValues = GameTables.sourceX;
    final byte[] dataV = GameTables.sourceY;
    final byte[] dataW = GameTables.sourceW;
    final byte[] sourceH = GameTables.sourceH;

    final short[] pixelX = GameTables.pixelX;
    final byte[] pixelY = GameTables.pixelY;

    final short[] spawnX = GameTables.spawnX;
    final byte[] glyphA = GameTables.spawnY;
    final short[] targetX = GameTables.targetX;
    final byte[] glyphB = GameTables.targetY;

    final int[] levelColors = {16767237, 16776197, 16645261, 16748544, 15246336, 14483336};
    byte pendingLevel;
    byte levelLimit = 5;

    final short[] mapWidth = GameTables.hitX;
    final short[] mapHeight = GameTables.hitY;
    final short[] hitW = GameTables.hitW;
    final short[] hitH = GameTables.hitH;
    final int[] tileColors = {0, 0, 0, 0, 755585, 755585, 755585, 755585, 755585, 16508509, 16508509, 16508509};

    final byte[] glyphC = GameTables.animA;
    final byte[] spriteData = GameTables.animB;
    final byte[] rowTable = GameTables.animC;
    final byte[] stepTable = GameTables.animD;
    final short[] tileSpeeds = GameTables.animE;
    final byte[] tailTable = GameTables.animF;

    int scrollPos;
    int hitCount = 0, flushCount = 0;

    final short[][] charWidths = GameTables.pathOffsets;

    // ============================================================
    //  Text layout parameters
    // ============================================================

    byte lineHeight;
    String statusText;
    byte[] textBytes;
    int drawX2, topY, drawY, textOffset;
    int pendingCount = 0, currentFrame = 1, colCount = 0;
    byte align;
    boolean centered, wrapEnabled;
    boolean fromBytes = false;
    int glyphWidth, xOffset;
    int difficulty, charIndex, firstLine, endLine, lineOffset;
    byte current = 0;

    final byte[][] glyphCodes = new byte[1][40];
    final byte[][] glyphGroups = new byte[1][40];
    final int[] lineLength = new int[1];
    final int[] lineWidth = new int[1];
    final int[] lineX = new int[1];
    final int[] anchorX2 = new int[1];
    final int[] anchorY2 = new int[1];
    final int[] scrollOffset = new int[1];
    final int[] lineState = new int[1];
    final int[] lineMode = new int[1];
    final byte[] tempByte = new byte[1];
    final boolean[] confirmed = new boolean[1];
    final boolean[] cancelled = new boolean[1];

    byte[] data;
    short recordEnd, recordLen, readPos, headerSize;
    short[] itemSlots;
    short breakCount, boxX, boxY, boxWidth2, boxHeight;
    short pageIndex, pageCount;
    byte linesPerPage, drawMode;
    boolean drawingMenu = false, centerText, canIncrement = false, canDecrement = false;
    int lastIndex, lineSlot, charPos, pageStart, drawX;

    byte lastSelected;
    byte[] glyphMap;
    byte[][] pathTable;
    byte[] groupSizes = {36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3};
    byte[] keyPositions = new byte[18];

    byte layoutMode = 5;

    byte[] dirTable = {10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0};

    byte variant = 0;

    final byte[] attackDamage = {14, 12, 10};
    final byte[] costPerUnit = {18, 14, 10};

    byte cellIndex = 0, cursorY3 = 0;
    /**
     * 2147000000 acts as "not scheduled". A timed step runs only once frameCount exceeds its
     * stored value, so this value is never reached in practice.
     */
    int bestCost = 2147000000;

    byte[] phaseA = {0, 0, 0}, phaseB = {0, 0, 0};

    byte countA = 0, countB = 0;

    byte[] targetSlots = {-1, -1, -1};
    byte[] stepCounts = {0, 0, 0};
    byte[] edgeA = {-1, -1, -1};
    byte[] edgeB = {-1, -1, -1};
    /**
     * One scheduled planning time per slot, all starting unscheduled.
     */
    int[] bestCosts = {2147000000, 2147000000, 2147000000};

    byte[] flagsA = {0, 0, 0};
    byte[] flagsW = {-1, -1, -1};

    byte[] flagsB = {0, 0, 0};

    byte[] flagsC = {0, 0, 0};

    int[] distA = {2147000000, 2147000000, 2147000000};

    int[] bestTimes = {2147000000, 2147000000, 2147000000};
    int[] distC = {2147000000, 2147000000, 2147000000};

    boolean[] pendingFlags = {false, false, false};

    byte[] actionQueue;
    byte[] auxA;
    byte[] auxB;
    byte[] auxC;
    byte[] auxD;
    byte[] auxE;
    byte[] auxF;

    int[] deadlines;
    int[] offsetsQ;

    byte[] auxG, auxH, auxI, auxJ, auxK, auxL;

    // Random placement offsets around a cell; entries from 35 on serve the kinds with the smaller range
    byte[] terrainCosts = {
            10, 13, 5, 9, 14, 7, 11, 5, 17, 18, 18, 15,
             3,  2, 2, 16, 3, 11,  4, 6, 19, 11,  9, 13,
             5,  2, 6, 6,  7, 15,  2, 4, 15,  7,  9, -1,
            -1, -2, -1, 4,  5, 13, 15, 21, 20, 20, 21, 16,
            14,  6, 4, 4,  3,  9,  9, 12, 13, 15,  7,  6
    };
    byte[] terrainOffsets = {
            10,  6, 10, 4, 12, 15, 15,  5,  8,  3, 13,  2,
            16,  8,  3, 17, 4, 16, 17,  1, 10,  8, 12, 16,
            17, 12,  3,  7,  8,  5, 14, 17,  7,  3, 17,  3,
             5, 13, 14, 20, 21, 21, 20, 13, 15,  4,  6, -1,
            -1, -2, -1, 8, 13,  8, 13,  8, 12,  6,  3, 17
    };

    byte patternIndex = 0;

    byte[] rangeStarts = {0, 1, 3, 4, 5, 6, 7};

    byte[][] menuTree = {
            {1},
            {2, 0, 14, 1, 8, 7},
            {2, 14, 8, 0, 1, 7},
            {1},
            {15, 11, 5, 17, 10},
            {27, 20, 19, 14, 8},
            {5, 0, 13, 6, 7, 4},
    };

    byte[][] dialogText = {
            {36, 0, 37, 25, 22, 0},
            {9, 50, 38, 9, 56, 28},
            {24, 69, 58, 7, 41, 75, 58, 59, 32, 34, 18, 40, 9, 42, 18, 15, 40, 13, 34, 10, 8, 17, 8, 31, 3, 65},
            {65, 42, 99, 44, 100, 6},
            {62, 73},
            {47, 25, 88, 20, 69, 105},
    };

    byte[][] anchors = {{9, 23}, {9, 52}, {5, 65},
            {10, 7}, {10, 24}, {63, 111}};

    byte[][] moveLists = {{1, 5, 6, 2, 4}, {1, 5, 6, 2, 3, 4},
            {1, 5, 6, 2, 3, 4, 7}};

    byte[][] extraMoves = {new byte[0], {2, 3}, {2, 3, 5}};

    boolean ruleBPending = false, ruleAPending = false;
    byte ruleBSide, ruleASide;
    boolean leftFinished = false, rightFinished = false;

    byte[][] levelData = new byte[18][4];

    final byte[][] frameDataA = new byte[18][];
    final byte[][] frameDataB = new byte[18][];
    final byte[][] frameDataC = new byte[2][];

    byte baseIdx;
    byte slotRange;
    final byte[][] formations = new byte[9][];
    byte[][] moveOrderA = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    byte[][] moveOrderB = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};

    final byte[][] dirDx = {{0, 1, 1, 1, 0, -1, -1, -1}, {0, -1, -1, -1, 0, 1, 1, 1}};
    final byte[][] dirDy = {{-1, -1, 0, 1, 1, 1, 0, -1}, {-1, -1, 0, 1, 1, 1, 0, 1}};
    /**
     * -128 is bit 7 as a signed byte. Each row gives one bit per direction, in the same order as
     * dirDx and dirDy. The second row keeps direction 0 on bit 0 and reverses the rest.
     */
    final byte[][] bitMasks = {{1, 2, 4, 8, 16, 32, 64, -128}, {1, -128, 64, 32, 16, 8, 4, 2}};

    final byte[][] frameDataE = new byte[6][];

    int index;
    int index2;

    int subIndex;
    int formOffset;
    int formCount;
    int rangeSize;
    int tmpB;
    int tmpC;
    int tmpD;
    int pickIdx;
    byte formX;
    byte formY;
    byte formZ;
    byte rotation;
    /** Alternates 0/1 each tick to choose which half of the teams is updated. */
    byte parity;
    /**
     * (byte)0xFF is -1 and means no loop point has been marked, so the script stops at its end
     * instead of repeating.
     */
    byte lastCode = (byte)0xFF;

    int distSq;
    int bestDist;

    int bestDistB;
    int bestX, bestY;

    int deltaX, deltaY, loopI2, loopJ2;
    boolean[] retargetFlags = {false, false, false};
    int sideSel2;

    int sideSel3;

    byte[] offsetX = {0, 0, 0};
    byte[] offsetY = {0, 0, 0};

    final byte[][] shapes = {
            {0, 2, 1, 2},
            {0, 1, 1, 2, 2, 1},
            {1, 4},
            {3, 2, 4, 2},
            {3, 3, 4, 1},
            {2, 3, 3, 1, 4, 1},
            {1, 1, 2, 1, 3, 2},
            {0, 1, 3, 1, 4, 2},
            {0, 3, 3, 2}
    };

    byte groupA, groupB, colorIdx, fixedX, mode2, loopI, loopJ, shapeIdx, shapeCount, repeatCount, variantIdx;
    boolean paused = false;

    byte loopI2b;
    int loopSlot;
    boolean active;
    byte loopJ2b;
    int loopUnit;
    boolean changed;
    byte side;
    byte tag;
    byte foundIndex;
    byte kindCode;
    int searchIndex;

    boolean strict;
    boolean easy = true;
    byte slotI, patIndex, minCost, bestSide, bestKind;
    int rawFlags;
    int colorOffset;
    int sizeCode;
    boolean hasGroup;
    byte cellX, cellY;
    byte hasRoad, canGo, costHere, cellPos;
    byte packedIndex;
    byte indexMod6;
    byte indexDiv6;

    byte cooldown;
    int amount;
    int colorOffset2;
    byte sideSel, countPieceA, countPieceB, countPieceC, countPieceD, countPieceE, countPieceF, countPieceG, countOpen, loopCell, rangeLo, rangeHi;

    byte[] pieceTable;
    char currentChar;
    byte glyphIndex;
    byte glyphGroup;
    int wordWidth, wordEndValue, breakEnd, cursor, wordBegin, curByte, curWidth;
    boolean breakPending;

    int drawingWidth = 0;
    int colorMask = 0x666666;

    int drawHeight;

    final void update() {
        try {
            // Rules B and A run only when countB is 0, which is once every five ticks since countB
            // cycles 0..4. B always runs before A.
            if (countB == 0) {
                if (ruleBPending) runRuleB();
                if (ruleAPending) runRuleA();
            }
            countB++;
            if (countB >= 5) countB = 0;

            // Run the next scripted step once its delay has passed
            if (bestCost < game.frameCount) {
                // Each script step is a triple of code, argument and delay, so the step count is
                // length / 3.
                formCount = frameDataB[cellIndex].length / 3;
                // Once cursorY3 reaches the end and no loop point is marked, no further steps run.
                if (cursorY3 < formCount) {
                    formOffset = cursorY3 * 3;
                    formX = frameDataB[cellIndex][formOffset];
                    formY = frameDataB[cellIndex][formOffset + 1];
                    formZ = frameDataB[cellIndex][formOffset + 2];
                    if (formX == 1) {
                        easy = true;
                        startWave();
                    } else if (formX == 2) {
                        easy = false;
                        startWave();
                    } else if (formX == 3) {
                        // Zero lets advanceUnit run for this slot on the next tick, since update
                        // runs it once distA is below frameCount.
                        distA[formY] = 0;
                        flagsC[formY] = 0;
                        baseIdx = 0;
                        slotRange = 3;
                        // Picks baseIdx, baseIdx+1 or baseIdx+2. The mask keeps the random value
                        // in 0..15, so the modulo is never negative. Code 3 gives 0..2, code 4
                        // gives 3..5, and codes 5 and 6 give 6..8.
                        flagsB[formY] = (byte) (baseIdx + (game.random.nextInt() & 0x0000000f) % slotRange);
                    } else if (formX == 4) {
                        distA[formY] = 0;
                        flagsC[formY] = 0;
                        baseIdx = 3;
                        slotRange = 3;
                        flagsB[formY] = (byte) (baseIdx + (game.random.nextInt() & 0x0000000f) % slotRange);
                    } else if (formX == 5) {
                        distA[formY] = 0;
                        flagsC[formY] = 0;
                        baseIdx = 6;
                        slotRange = 3;
                        flagsB[formY] = (byte) (baseIdx + (game.random.nextInt() & 0x0000000f) % slotRange);
                    } else if (formX == 6) {
                        // This value is effectively never reached, so advanceUnit does not run for
                        // this slot.
                        distA[formY] = 2147000000;
                        flagsC[formY] = 0;
                        baseIdx = 6;
                        slotRange = 3;
                        flagsB[formY] = (byte) (baseIdx + (game.random.nextInt() & 0x0000000f) % slotRange);
                    } else if (formX == 7) {
                        distC[formY] = 0;
                        bestTimes[formY] = 60;
                    } else if (formX == 8) {
                        distC[formY] = 0;
                        bestTimes[formY] = 110;
                    } else if (formX == 9) {
                        distC[formY] = 2147000000;
                        bestTimes[formY] = 60;
                    } else if (formX == 10) {
                        // Marks this step as the point the script jumps back to when it runs out.
                        lastCode = cursorY3;
                    } else if (formX == 11) {
                        // Code 11 ignores its argument and uses countA, which rotates over slots
                        // 0..2.
                        distC[countA] = 0;
                        pendingFlags[countA] = true;
                        countA++;
                        if (countA >= 3) countA = 0;
                    }
                    else if (formX == 20) {
                        handleEvent((byte) 20, formY);
                    } else if (formX == 21) {
                        handleEvent((byte) 21, formY);
                    }
                    else if (formX == 12) {
                        ruleASide = formY;
                        ruleAPending = true;
                    }
                    else if (formX == 13) {
                        ruleBSide = formY;
                        ruleBPending = true;
                    } else if (formX >= 32) {
                        rawFlags = formX;
                        decodeGroup();
                        if (hasGroup) {
                            groupA = (byte) sizeCode;
                            groupB = (byte) colorOffset;
                            colorIdx = countA;
                            mode2 = 1;
                            fixedX = formY;
                            spawnGroup();
                        }
                    }
                    cooldown = 20;
                    // The wait before the next step scales with formZ and the variant. For
                    // example, formZ 5 at variant 0 gives 5 * 14 = 70 before scaleDelay runs.
                    amount = formZ * attackDamage[variant];
                    scaleDelay();
                    bestCost = game.frameCount + amount;
                    cursorY3++;
                    // Loop back to the marked step when the script ends
                    if (cursorY3 >= formCount && lastCode != (byte)0xFF) cursorY3 = lastCode;
                }
            }

            // Only slots with a target are processed. Planning runs before advancing within the
            // same tick.
            index = 0;
            while (index < 3) {
                if (targetSlots[index] != -1) {
                    if (bestCosts[index] < game.frameCount) {
                        planUnitMoves();
                    }
                    if (distA[index] < game.frameCount) {
                        advanceUnit();
                    }
                }
                index++;
            }

            assignShots();

            active = false;
            changed = false;

            if (parity == 0) {
                parity = 1;
            } else {
                parity = 0;
            }

            // Parity has already flipped when this returns, so the halves keep alternating even
            // while sides 4 and 5 are both empty.
            if (game.sideCounts[5] <= 0 && game.sideCounts[4] <= 0) {
                return;
            }

            // Update every other team, alternating halves between ticks
            index = parity;
            // Covers indices 0,2,4,6,8 on one tick and 1,3,5,7,9 on the next, so each team is
            // updated every second tick.
            while (index < 10) {
                if (actionQueue[index] > 0) {
                    // resetCounts is called only while active is false.
                    if (!active) {
                        resetCounts();
                    }
                    if (actionQueue[index] == 1) {
                        collectLinks();
                    }
                    // This must sit between the check for code 1 and the checks for codes 2 and 3.
                    // When auxB for the team is 0 the queued action is cleared, so planPath and
                    // chooseRetarget are skipped this tick.
                    if (auxB[index] == 0) {
                        actionQueue[index] = 0;
                    }
                    if (actionQueue[index] == 2) {
                        planPath();
                    }
                    if (actionQueue[index] == 3) {
                        chooseRetarget();
                    }
                }
                index += 2;
            }
        } catch (Exception ex) {
        }
    }

    final void planUnitMoves() {
        side = (byte) index;
        kindCode = GameWorld.kindCodes[0];
        strict = true;
        findLink();
        // If no link matches and stepCounts is not 1, the slot's next planning time is pushed to
        // the "never" value. planUnitMoves then stops running for it until bestCosts is set again.
        if (foundIndex == -1 && stepCounts[index] != 1) {
            bestCosts[index] = 2147000000;
            return;
        }
        // Steps are triples of (code, kind, delay). targetSlots is never -1 here because update
        // only calls this for slots that are not -1.
        formCount = frameDataC[targetSlots[index]].length / 3;
        for (; ; ) {
            formOffset = flagsA[index] * 3;
            formX = frameDataC[targetSlots[index]][formOffset];
            formY = frameDataC[targetSlots[index]][formOffset + 1];
            formZ = frameDataC[targetSlots[index]][formOffset + 2];
            // Kinds 5 and 6 draw from the 25 offsets starting at entry 35; all other kinds use the
            // first 35. Either way pickIdx stays within the 60 table entries.
            if (formY == GameWorld.kindCodes[5] || formY == GameWorld.kindCodes[6]) rangeSize = 25;
            else rangeSize = 35;
            // Converts the cell to its pixel origin at 20 pixels per cell; edgeA 3 gives tmpB 60.
            tmpB = 20 * edgeA[index];
            tmpC = 20 * edgeB[index];
            side = (byte) index;
            tag = flagsA[index];
            kindCode = formY;
            strict = false;
            findLink();
            if (formY == GameWorld.kindCodes[1]) {
                // For kind 1 the candidate count comes from phaseA while phaseB is below flagsW.
                // After that the step counts as already satisfied and is skipped. phaseB is reset
                // when the list wraps.
                if (phaseB[index] < flagsW[index]) {
                    rangeSize = phaseA[index];
                } else {
                    foundIndex = 1;
                }
                phaseB[index]++;
            }
            // No existing match for this step, so try up to rangeSize candidate positions.
            // actionType 1 records owner and order and advances the step; actionType 2 or 3 stops
            // trying. If no candidate succeeds, flagsA is not advanced and the same step is
            // retried after the delay below.
            if (foundIndex == -1) {
                // Try candidate positions until one unit is placed or placement fails
                for (index2 = 0; index2 < rangeSize; index2++) {
                    int px, py;
                    if (formY == GameWorld.kindCodes[1]) {
                        // Kind 1 uses only queued positions inside the slot's 20-pixel cell. For
                        // example, queueX 47 lies in cell 2 and matches only when edgeA is 2.
                        if (game.queueX[index2] / 20 != edgeA[index]) continue;
                        if (game.queueY[index2] / 20 != edgeB[index]) continue;
                        px = game.queueX[index2];
                        py = game.queueY[index2];
                    } else {
                        // Masking with 127 keeps the value non-negative before the modulo, so
                        // pickIdx is 0..rangeSize-1.
                        pickIdx = (game.random.nextInt() & 0x0000007f) % rangeSize;
                        if (formY == GameWorld.kindCodes[5] || formY == GameWorld.kindCodes[6]) pickIdx += 35;
                        px = tmpB + terrainCosts[pickIdx];
                        py = tmpC + terrainOffsets[pickIdx];
                    }
                    byte placed = placeUnit((byte) 1, formY, px, py);
                    // actionType holds the result of placeUnit: 1 means placed, 2 and 3 end the
                    // attempts.
                    if (game.actionType == 1) {
                        stepCounts[index] = 0;
                        game.unitOwner[placed] = (byte) index;
                        game.unitOrder[placed] = flagsA[index];
                        // unitOrder stores the step index that produced this unit, taken before
                        // flagsA moves on.
                        flagsA[index]++;
                        break;
                    }
                    if (game.actionType == 3) break;
                    if (game.actionType == 2) break;
                }
            } else {
                flagsA[index]++;
            }
            cooldown = 20;
            amount = formZ * costPerUnit[variant];
            scaleDelay();
            bestCosts[index] = game.frameCount + amount;
            // Wrapping to 0 restarts the step list and clears the kind 1 attempt count.
            if (flagsA[index] >= formCount) {
                flagsA[index] = 0;
                phaseB[index] = 0;
            }
            // Keep looping in the same call only while the step just handled was already satisfied
            // (foundIndex set) and the list has not wrapped to 0. Every pass that continues
            // advances flagsA, so the loop ends within one cycle of the list; a step that needed
            // placement also ends it.
            if (!(foundIndex != -1 && flagsA[index] != 0)) {
                break;
            }
        }
    }

}
