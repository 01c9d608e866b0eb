/*
 * Runs the battle side of the game: the enemy AI scheduler, level set-up and reset, saving and
 * loading, menu screens and panels, and text layout for a GameWorld. The game calls update on each
 * tick. It checks the win and loss rules, runs the next scripted step from scriptSteps, advances
 * each active team's build and train plans, and moves squads through gather, plan-path and
 * retarget states. Most methods take inputs and return results through shared fields such as
 * index, cellX/cellY, amount and foundIndex, so the order of assignments and calls matters.
 * loadResources must run first, because it sizes the GameWorld arrays that every other method
 * indexes. runMenu, askYesNo and runMiniMap run their own blocking loops, which poll the game's
 * key flags and call game.render until the user leaves.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import java.io.IOException;
import java.io.InputStream;

/**
 * All state lives in package-visible fields that GameWorld and the methods below read and write
 * directly. Each instance is tied to one GameWorld through the constructor.
 */
public final class BattleLogic {

    /**
     * The world whose unit, building, map and input arrays every method here reads and mutates. It
     * is set only in the constructor.
     */
    GameWorld game;

    /**
     * unitSlotCount sizes every unit array and each sector cell. It is a byte, so it cannot exceed 127.
     * Number of unit slots walked when saving, restoring and re-placing units. Per-unit arrays
     * must hold at least this many entries.
     */
    byte unitSlotCount = 102;
    /**
     * Sizes every building array and the sector building lists, and is the number of building
     * slots walked when a save is restored. constructBuilding fills slots from 1 for side 0 and
     * from 51 for side 1.
     */
    byte buildingSlotCount = 102;
    // When set, loading only restarts the saved level instead of restoring its state
    boolean levelStartSave;

    /**
     * Positions of the elements in the panels.
     */
    final byte[] panelLayoutX = GameTables.panelLayoutX;
    /**
     * Row 0 is the top panel height and row 4 the bottom panel height; loadResources subtracts
     * both to get the playfield height. Row 2 is the baseline of the top panel numbers.
     */
    final byte[] panelLayoutY = GameTables.panelLayoutY;
    /**
     * Position and size of the frames in the bottom panel.
     */
    final short[] bottomFrameX = GameTables.bottomFrameX;

    /**
     * drawBottomPanel reads these tables for frames 0 to 2, together with bottomFrameX.
     */
    final byte[] bottomFrameY = GameTables.bottomFrameY;
    final byte[] bottomFrameWidth = GameTables.bottomFrameWidth;
    final byte[] bottomFrameHeight = GameTables.bottomFrameHeight;

    /**
     * Whether the top or bottom panel needs to be drawn again.
     */
    boolean headerPending = true, bottomPanelDirty = true;
    /**
     * When set, drawBottomPanel paints the message strip in a warning colour and then clears this
     * flag, so the highlight lasts for one panel redraw.
     */
    boolean messageAlert;

    // Text buffers referenced by the rendering pipeline
    /**
     * The text shown in the bottom panel.
     */
    String message = "", hoverCaption = " ";
    /**
     * Reset to 0 whenever a new message is put in place by spawnUnit, destroyBuilding or
     * loadLevel.
     */
    byte messageTimer;

    // Graphic contexts & fonts
    Image topPanelImage;
    /**
     * Off-screen images for the two HUD bars, created in loadResources at the full display width
     * with heights panelLayoutY[0] and panelLayoutY[4].
     */
    Graphics topPanelGraphics;
    Image bottomPanelImage;
    Graphics bottomPanelGraphics;
    /**
     * boldFont is used for menu labels and titles, and smallBoldFont for paged text and the
     * statistics table.
     */
    Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * A shared scratch buffer for building labels and messages. Each user clears it with delete(0,
     * 300) before appending, so a caller must read toString() before the next user clears it.
     */
    final StringBuffer textBuffer = new StringBuffer(300);

    /**
     * Holds the last line that paintPage built for the system-font path.
     */
    String currentText;
    /**
     * Filled by loadStrings from strings.dat. Indices are fixed throughout this class, for example
     * 16 and 6 for soft key labels and 71 or 72 for the end-of-level title.
     */
    String[] strings = new String[97];

    /**
     * The string index of the question shown above the two buttons of screen 7. runMenu sets it
     * before each askYesNo call.
     */
    byte labelIndex;
    /** A random 0..2 drawn every frame (GameWorld.doDraw); the draw advances the shared random sequence. */
    byte frameRandom;

    /**
     * One row per screen 0 to 7. The row length is the entry count, and screen 7 uses the values
     * as indices into strings.
     * Row is the screen (mode), column is the cursor position. Each entry is the action code
     * dispatched when select is pressed there.
     */
    byte[][] actionCodes = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28}, {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};

    /**
     * Cell kind: 2 means an on/off toggle kept in itemToggles, above 2 means a stepped value kept
     * in itemValues. Any other kind ignores left and right.
     */
    final byte[][] itemKinds = {
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0},
            {0, 0},
            {5, 3, 0, 2},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0},
            {0, 0}
    };

    /**
     * Indexed [screen][cell]; only cells whose itemKinds entry is 2 are flipped by left or right.
     * runMenu copies screen 3 cell 3 into game.paused.
     */
    final boolean[][] itemToggles = new boolean[10][7];
    /**
     * Indexed [screen][cell] for stepped cells. runMenu loads screen 3 cells 0 and 1 from
     * soundVolume and difficulty, and writes them back on every repaint.
     */
    final int[][] itemValues = new int[10][7];

    /**
     * The upper bound for stepped cells. Stepping right past it wraps to 0, and stepping left
     * below 0 wraps to it. For example, screen 3 cell 0 cycles 0..5.
     */
    final byte[][] itemMaxValues = {
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0},
            {0, 0},
            {5, 2, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0}
    };

    /**
     * Menu art tables indexed by part. Parts 0 to 2 are background layers, 3 is the normal button,
     * 4 the highlighted button, and 5 to 7 the icons above the message panel. The image is
     * game.sprites[menuArtSprite[part] + 80].
     */
    final short[] menuArtSprite = StatTable.menuArtSprite;
    final short[] menuArtX = StatTable.menuArtX;
    final short[] menuArtY = StatTable.menuArtY;
    final short[] menuArtWidth = StatTable.menuArtWidth;
    final short[] menuArtHeight = StatTable.menuArtHeight;
    final short[] menuArtSourceX = StatTable.menuArtSourceX;
    final short[] menuArtSourceY = StatTable.menuArtSourceY;
    final byte[] menuArtRepeats = StatTable.menuArtRepeats;
    final byte[] menuArtSpacing = StatTable.menuArtSpacing;

    /**
     * The screen render draws, which runMenu sets to its mode. It is -1 after the menu closes and
     * 7 while askYesNo is showing.
     */
    byte currentScreen;
    /**
     * The highlighted row or button on the current screen. On screen 8 it scrolls the table
     * instead.
     */
    byte cursorIndex;

    /**
     * The number of selectable rows on the current screen. render recomputes it and returns it,
     * and runMenu uses it to wrap the cursor.
     */
    short entryCount;
    /**
     * The cross drawn around the cursor on the mini map.
     */
    int crossLeft, crossTop;

    int crossWidth, crossHeight;

    /**
     * RGB values for the menu drawing. Entry 0 is the menu background, and the fallback button
     * adds 5 to each line colour index when it is highlighted.
     */
    final int[] colorCodes = {
            7830905, 12830400, 10198933, 4606268,
            2566181, 9144401, 14933918, 13092251,
            5854509, 3485720, 5791324, 3685434
    };

    /**
     * The four tables below and buttonLineColors must stay the same length: the fallback button draws
     * one line per entry, from (buttonLineX1, buttonLineY1) to (buttonLineX2, buttonLineY2).
     */
    final byte[] buttonLineX1 = {
            0, 0, 2, 2, 2, 93, 94, 94,
            1, 1, 92, 92, 3, 3, 4, 91
    };

    /**
     * buttonLineY1 and buttonLineColors are parallel arrays with one entry for each of 16 items.
     */
    final byte[] buttonLineY1 = {
            0, 0, 2, 2, 19, 0, 0, 20,
            20, 1, 1, 18, 17, 3, 17, 17
    };

    /**
     * The end points of the fallback button lines. Values above 50 are pulled 50 px left when
     * drawn, so the 95 px outline folds into a narrower button.
     */
    final byte[] buttonLineX2 = {
            93, 0, 92, 2, 93, 93, 94, 1,
            1, 92, 92, 3, 3, 90, 91, 91
    };

    /**
     * Parallel to buttonLineX2; each entry is the y of a line end.
     */
    final byte[] buttonLineY2 = {
            0, 20, 2, 19, 19, 19, 20, 20,
            1, 1, 18, 18, 3, 3, 17, 3
    };

    /**
     * Indexes into colorCodes; render adds 5 to each entry when the button is the highlighted one.
     */
    final byte[] buttonLineColors = {
            1, 1, 1, 1, 1, 1,
            4, 4, 4, 4, 4, 4,
            2, 2, 3, 3
    };

    /**
     * mapTableM, mapTableN and mapTableO are parallel, with 7 entries each.
     */
    final byte[] mapTableM = {0, 1, 0, 0, 126, 2, 125};
    final byte[] mapTableN = {0, 1, 0, 0, 0, 0, 0};
    final byte[] mapTableO = {2, 1, 1, 1, 1, 0, 0};
    final byte[] mapTableP = {2, 1, 1, 127, 127, 127, 127};
    final byte[] mapTableQ = {2, 10, 1, 10, 10, 1, 11};

    /**
     * Position and size of the mini map and the cell being drawn.
     */
    short miniMapX, miniMapY;
    /**
     * These are the map coordinates that updateCellColor reads. The drawing code sets them before
     * each call.
     */
    short miniCellX, miniCellY;
    short miniMapWidth, miniMapHeight;
    /**
     * Each map cell is drawn as a 1 or 2 pixel square, chosen by runMiniMap from whether the
     * doubled map fits on screen.
     */
    byte cellSize;
    /**
     * The map cell under the mini map cursor. runMiniMap clamps it to the map bounds.
     */
    byte miniCursorX, miniCursorY;
    /**
     * The cursor position drawn last frame. drawMiniMap repaints the cells under that cross before
     * drawing the new one.
     */
    byte prevCursorX, prevCursorY;
    /**
     * Forces drawMiniMap to repaint every cell and the bottom panel once; it is cleared after that
     * pass.
     */
    boolean redrawAll;
    /**
     * cellColor is the output of updateCellColor. cursorColor toggles between two values each
     * drawMiniMap call to make the cross blink.
     */
    int cellColor, cursorColor;

    /**
     * The highlighted row of the building menu. tickBuildingMenu keeps it between minIndex and
     * maxIndex.
     */
    byte menuIndex;
    byte maxIndex, minIndex;

    /**
     * Source regions of the HUD icons in sprite sheet 63, indexed by icon number. Icons 6, 7, 18
     * and 19 go in the top panel, and 20 and 21 are the page arrows.
     */
    final byte[] hudIconWidth = GameTables.hudIconWidth;
    final byte[] hudIconHeight = GameTables.hudIconHeight;
    final byte[] hudIconX = GameTables.hudIconX;
    final byte[] hudIconY = GameTables.hudIconY;

    final short[] unitPanelIconX = GameTables.unitPanelIconX;
    final byte[] unitPanelIconY = GameTables.unitPanelIconY;
    final byte[] statTextX = GameTables.statTextX;
    final byte[] statTextY = GameTables.statTextY;

    final short[] unitPanelArrowX = GameTables.unitPanelArrowX;
    final byte[] unitPanelArrowY = GameTables.unitPanelArrowY;

    final short[] buildPanelIconX = GameTables.buildPanelIconX;
    final byte[] buildPanelIconY = GameTables.buildPanelIconY;
    final short[] buildPanelArrowX = GameTables.buildPanelArrowX;
    final byte[] buildPanelArrowY = GameTables.buildPanelArrowY;

    final int[] flashColors = {16767237, 16776197, 16645261, 16748544, 15246336, 14483336};
    byte flashColorIndex;
    byte flashColorMax = 5;

    final short[] infoBoxX = GameTables.infoBoxX;
    final short[] infoBoxY = GameTables.infoBoxY;
    final short[] infoBoxWidth = GameTables.infoBoxWidth;
    final short[] infoBoxHeight = GameTables.infoBoxHeight;
    final int[] infoBoxColors = {0, 0, 0, 0, 755585, 755585, 755585, 755585, 755585, 16508509, 16508509, 16508509};

    final byte[] infoPieceSourceX = GameTables.infoPieceSourceX;
    final byte[] infoPieceSourceY = GameTables.infoPieceSourceY;
    final byte[] infoPieceWidth = GameTables.infoPieceWidth;
    final byte[] infoPieceHeight = GameTables.infoPieceHeight;
    final short[] infoPieceX = GameTables.infoPieceX;
    final byte[] infoPieceY = GameTables.infoPieceY;

    /**
     * The number N of the /fileN.dat resource currently being read by loadResources.
     */
    int resourceFileIndex;
    /**
     * The record within the current resource file, and the position in the list of stand-alone PNG
     * sheets.
     */
    int fileRecordIndex = 0, pngIndex = 0;

    /**
     * For each glyph group, the x offsets of consecutive glyph columns in font sheet 64. Glyph i
     * spans offset[i] up to offset[i + 1], so every row needs one more entry than it has glyphs.
     */
    final short[][] glyphOffsets = GameTables.glyphOffsets;

    // ============================================================
    //  Text layout parameters
    // ============================================================

    byte lineHeight;
    /**
     * The text of the soft key being drawn.
     */
    String drawnText;
    /**
     * Set after each drawBottomPanel call.
     */
    boolean bottomPanelDrawn;
    /**
     * The byte source that layoutLine reads while fromBytes is set. paintPage points it at
     * textData.
     */
    byte[] textBytes;
    /**
     * Inputs that layoutLine copies into the line slot: anchor x, right edge (-1 means the
     * display's right edge), y, and the start offset within the source text.
     */
    int drawAnchorX, textRightEdge, drawY, textOffset;
    /**
     * textLength is the number of characters laid out. nextLineState 0 means inactive, 1 static
     * and 2 scrolling. nextLineMode 1 or 2 means painted, with only mode 1 scrolling, and
     * paintLines sets mode 3 when a non-looping scroll ends.
     */
    int textLength = 0, nextLineState = 1, nextLineMode = 0;
    /**
     * Selects which block of two glyph rows in the font sheet is used; drawText passes its
     * alignment argument here.
     */
    byte textStyle;
    boolean centered, loopScroll;
    /**
     * True while paintPage lays out lines straight from textBytes. drawText then keeps the
     * caller's textOffset and textLength instead of using the whole String.
     */
    boolean fromBytes = false;
    /**
     * glyphWidth and xOffset are paintLines scratch values: the width of the current glyph and the
     * pen offset from the line start.
     */
    int glyphWidth, xOffset;
    int glyphPos, styleOffsetY, firstLine, endLine, paintSlot;
    /**
     * The line slot being laid out or painted. Every per-line array has one entry, so only slot 0
     * is usable, and paintLines treats 100 as slot 0.
     */
    byte layoutSlot = 0;

    /**
     * The group and index of each glyph of the line, at most 40 per line. A longer line throws
     * inside layoutLine and is cut off by its catch.
     */
    final byte[][] glyphCodes = new byte[1][40];
    final byte[][] glyphGroups = new byte[1][40];
    /**
     * Per-slot line state that layoutLine fills and paintLines reads; all these arrays have one
     * slot.
     */
    final int[] lineLength = new int[1];
    final int[] lineWidth = new int[1];
    final int[] lineX = new int[1];
    final int[] lineRightEdge = new int[1];
    final int[] lineY = new int[1];
    final int[] scrollOffset = new int[1];
    final int[] lineState = new int[1];
    final int[] lineMode = new int[1];
    final byte[] lineStyle = new byte[1];
    final boolean[] lineCentered = new boolean[1];
    final boolean[] lineLoops = new boolean[1];

    /**
     * The whole /text.dat file, up to 10000 bytes. It is a header of record offsets followed by
     * single-byte text; see initPages.
     */
    byte[] textData;
    /**
     * recordStart and recordLen locate the current text record in textData. readPos counts bytes
     * loaded by loadText. headerSize is the byte length of the record table.
     */
    short recordStart, recordLen, readPos, headerSize;
    /**
     * The byte offsets where each wrapped line begins, plus one final end offset. At most 300
     * entries fit.
     */
    short[] lineStarts;
    byte loadStage;
    /**
     * breakCount is the number of entries in lineStarts. box* is the rectangle that paged text is
     * laid out in.
     */
    short breakCount, boxX, boxY, boxWidth, boxHeight;
    /**
     * pageIndex is the record number in text.dat to show. pageCount is the number of pages of
     * linesPerPage lines that initPages computed for it.
     */
    short pageIndex, pageCount;
    /**
     * linesPerPage is boxHeight divided by the line pitch, lineHeight + lineGap.
     */
    byte linesPerPage, lineGap;
    /**
     * useBitmapFont chooses the sprite font over smallBoldFont for drawText and charAdvance.
     * canScrollDown and canScrollUp drive the page arrows and runMenu's scrolling.
     */
    boolean useBitmapFont = false, centerText, canScrollDown = false, canScrollUp = false;
    /**
     * lastIndex -1 makes paintPage scroll by line from scrollLine; any other value is a page
     * number. pageStart is the first line drawn.
     */
    int lastIndex, lineSlot, charPos, pageStart, drawX;

    /**
     * The text record that action 10 (objectives) opens. triggerEvent updates it for the listed
     * event ids, and loadLevel resets it to 0 on a fresh level.
     */
    byte objectivesPage;
    /**
     * The campaign map vertices as unsigned x,y byte pairs, so vertex v is at entries 2v and 2v+1.
     */
    byte[] mapVertices;
    /**
     * Triangle strips of vertex numbers, one per map region. paintMap fills each run of three
     * consecutive entries as a triangle.
     */
    byte[][] regionStrips;
    byte[] regionStripSizes = {36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3};
    /**
     * Unsigned x,y byte pairs for the campaign map markers and labels, read from the end of
     * /map.dat.
     */
    byte[] mapMarkerPositions = new byte[18];

    /**
     * The number of map regions paintMap draws in the first colour: 5 for levels up to 5 and 9
     * beyond.
     */
    byte layoutMode = 5;

    byte[] iconStatKinds = {10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The difficulty (0 to 2) used to index the delay scale tables and the rows of startStocks,
     * spawnGroups and scriptSteps.
     */
    byte levelDifficulty = 0;

    /**
     * Frames per unit of script step delay, indexed by levelDifficulty, so the same script runs
     * faster at higher difficulty.
     */
    final byte[] scriptDelayScale = {14, 12, 10};
    /**
     * Frames per unit of delay for team build, train and attack timers, indexed by
     * levelDifficulty.
     */
    final byte[] teamDelayScale = {18, 14, 10};

    /**
     * scriptRow is the row of scriptSteps for this level and difficulty; scriptStep is the next
     * step to run in it.
     */
    byte scriptRow = 0, scriptStep = 0;
    /**
     * The frame after which the next script step runs. initLevel sets it to 0, so the first step
     * runs on the first tick with frameCount above 0.
     */
    int nextScriptTime = 2147000000;

    /**
     * Per-team arrays hold three entries, indexed by team 0 to 2, and are saved and restored in
     * full.
     */
    byte[] teamSiteTotal = {0, 0, 0}, teamSiteSteps = {0, 0, 0};

    /**
     * nextTeam is the team slot (0 to 2) used by script code 11 and by scripted spawns.
     * ruleCheckTick counts 0..4 to space out the win and loss checks.
     */
    byte nextTeam = 0, ruleCheckTick = 0;

    /**
     * The row of buildPlans each team slot follows. -1 marks an inactive team that update skips
     * and launchSquads serves only for one-shot attacks.
     */
    byte[] teamBuildPlan = {-1, -1, -1};
    /**
     * 1 from setUpTeamBase until the team's first placement succeeds. While it is 1, runBuildStep
     * keeps planning even when the team has no kind-0 building.
     */
    byte[] teamNothingBuilt = {0, 0, 0};
    /**
     * The team's base as a sector cell (20 by 20 tiles). runBuildStep multiplies it by 20 to get
     * the tile origin for placement offsets.
     */
    byte[] teamBaseCellX = {-1, -1, -1};
    byte[] teamBaseCellY = {-1, -1, -1};
    /**
     * One scheduled planning time per slot, all starting unscheduled.
     * 2147000000 marks "no time set": it is below Integer.MAX_VALUE, and comparisons with
     * frameCount treat it as far in the future.
     */
    int[] teamBuildTime = {2147000000, 2147000000, 2147000000};

    /**
     * The index of the next triple in the team's build plan. It wraps to 0 after the last step.
     */
    byte[] teamBuildStep = {0, 0, 0};
    /**
     * The number of resource sites lying in the team's base cell, counted by setUpTeamBase. It
     * caps how many kind-1 steps try to build rather than count as done.
     */
    byte[] teamBaseSites = {-1, -1, -1};

    /**
     * The row of trainPlans the team slot follows. It is re-picked from trainPlanBase ..
     * trainPlanBase + trainPlanRange - 1 each time the plan wraps.
     */
    byte[] teamTrainPlan = {0, 0, 0};

    /**
     * The index of the next triple in the team's train plan.
     */
    byte[] teamTrainStep = {0, 0, 0};

    /**
     * The frame after which runTrainStep next runs for the slot. Script codes 3 to 5 set it to 0
     * and code 6 to the never value.
     */
    int[] teamTrainTime = {2147000000, 2147000000, 2147000000};

    /**
     * The attack period in delay units, multiplied by teamDelayScale[levelDifficulty] and varied
     * by 20 percent when launchSquads re-arms the timer.
     */
    int[] teamAttackInterval = {2147000000, 2147000000, 2147000000};
    /**
     * The frame after which launchSquads next claims a squad for the team.
     */
    int[] teamAttackTime = {2147000000, 2147000000, 2147000000};

    /**
     * Set by script code 11 for one attack. launchSquads clears it and parks teamAttackTime at the
     * never value, so it does not repeat.
     */
    boolean[] teamAttackOnce = {false, false, false};

    /**
     * One state per squad (0 to 9): 0 free, 1 gather units, 2 plan a route, 3 fight and retarget.
     * update drives the transitions.
     */
    byte[] squadState;
    /**
     * The team slot (0 to 2) a squad gathers units from, set when launchSquads claims the squad.
     */
    byte[] squadTeam;
    /**
     * The number of live units assigned to the squad, recounted by resetCounts at most once per
     * tick.
     */
    byte[] squadSize;
    /**
     * The sector cell the squad is heading for, chosen by planPath. -1 means none was found.
     */
    byte[] squadTargetCellX;
    byte[] squadTargetCellY;
    /**
     * The sector cell next to the target that the squad actually walks to, or its own cell when
     * the target is there. It stays -1 when no neighbour qualifies.
     */
    byte[] squadStagingCellX;
    byte[] squadStagingCellY;

    /**
     * Per squad, the frame after which chooseRetarget starts checking targets. planPath sets it
     * from the walking distance and the slowest member's turnDelay.
     */
    int[] deadlines;
    /**
     * Per squad, the frame after which chooseRetarget wipes the slot targets to force a fresh
     * search.
     */
    int[] squadRefreshTime;

    /**
     * Per-slot data, 30 entries for 10 squads of 3 slots, so slot s belongs to squad s / 3.
     * squadSlotTarget is positive for a unit and negative for a building, and the serial guards
     * against a reused index.
     */
    byte[] squadSlotX, squadSlotY, squadSlotTarget, squadSlotTargetSerial, squadSlotUnits, squadSlotRetarget;

    // Random placement offsets around a cell; entries from 35 on serve the kinds with the smaller range
    byte[] placeOffsetX = {
            10, 13, 5, 9, 14, 7, 11, 5, 17, 18, 18, 15,
             3,  2, 2, 16, 3, 11,  4, 6, 19, 11,  9, 13,
             5,  2, 6, 6,  7, 15,  2, 4, 15,  7,  9, -1,
            -1, -2, -1, 4,  5, 13, 15, 21, 20, 20, 21, 16,
            14,  6, 4, 4,  3,  9,  9, 12, 13, 15,  7,  6
    };
    /**
     * Paired by index with placeOffsetX. runBuildStep uses entries 0..34 for most kinds and 35..59
     * for enemyBuildingKinds[5] and [6].
     */
    byte[] placeOffsetY = {
            10,  6, 10, 4, 12, 15, 15,  5,  8,  3, 13,  2,
            16,  8,  3, 17, 4, 16, 17,  1, 10,  8, 12, 16,
            17, 12,  3,  7,  8,  5, 14, 17,  7,  3, 17,  3,
             5, 13, 14, 20, 21, 21, 20, 13, 15,  4,  6, -1,
            -1, -2, -1, 8, 13,  8, 13,  8, 12,  6,  3, 17
    };

    /**
     * The row of baseCellLists used for this level, chosen at random by initLevel within the
     * level's range.
     */
    byte baseListIndex = 0;

    /**
     * Level L uses rows baseListStarts[L] up to baseListStarts[L + 1] - 1 of baseCellLists. For
     * example, level 4 uses only row 5.
     */
    byte[] baseListStarts = {0, 1, 3, 4, 5, 6, 7};

    /**
     * Candidate base cells as sector numbers n, where column = n % 6 and row = n / 6
     * (splitCellIndex). setUpTeamBase starts scanning at the team's own position in the list.
     */
    byte[][] baseCellLists = {
            {1},
            {2, 0, 14, 1, 8, 7},
            {2, 14, 8, 0, 1, 7},
            {1},
            {15, 11, 5, 17, 10},
            {27, 20, 19, 14, 8},
            {5, 0, 13, 6, 7, 4},
    };

    /**
     * Per level, x,y tile pairs where spawnFormation starts placing units. A spawn step's point
     * number selects a pair.
     */
    byte[][] spawnPoints = {
            {36, 0, 37, 25, 22, 0},
            {9, 50, 38, 9, 56, 28},
            {24, 69, 58, 7, 41, 75, 58, 59, 32, 34, 18, 40, 9, 42, 18, 15, 40, 13, 34, 10, 8, 17, 8, 31, 3, 65},
            {65, 42, 99, 44, 100, 6},
            {62, 73},
            {47, 25, 88, 20, 69, 105},
    };

    /**
     * Per level, the tile the camera centres on at level start.
     */
    byte[][] cameraStarts = {{9, 23}, {9, 52}, {5, 65},
            {10, 7}, {10, 24}, {63, 111}};

    /**
     * The building kinds offered in the build menu: row 0 for level 0, row 1 for level 1, and row
     * 2 for every later level.
     */
    byte[][] levelBuildKinds = {{1, 5, 6, 2, 4}, {1, 5, 6, 2, 3, 4},
            {1, 5, 6, 2, 3, 4, 7}};

    /**
     * The unit types a kind-3 building can train, using the same rows as levelBuildKinds. Level 0
     * trains none.
     */
    byte[][] levelTrainTypes = {new byte[0], {2, 3}, {2, 3, 5}};

    /**
     * Armed by script codes 13 and 12. Until armed, update never calls checkVictory or
     * checkDefeat.
     */
    boolean victoryCheckArmed = false, defeatCheckArmed = false;
    /**
     * The rule number (0 to 3) that checkVictory and checkDefeat test. Script codes 13 and 12 take
     * it from their argument.
     */
    byte victoryCondition, defeatCondition;
    /**
     * The results of the last rule checks, reset by initLevel and at the start of each check.
     */
    boolean levelLost = false, levelWon = false;

    /**
     * Per scriptRow, four starting amounts: player stats 0 and 1, then enemy stats 0 and 1.
     * initLevel multiplies each by 10.
     */
    byte[][] startStocks = new byte[18][4];

    /**
     * Per scriptRow, four-byte entries that spawnUnits places at level start: spawn code, point,
     * side, team.
     */
    final byte[][] spawnGroups = new byte[18][];
    /**
     * Per scriptRow, (code, argument, delay) triples run by update.
     */
    final byte[][] scriptSteps = new byte[18][];
    /**
     * Two build plans of (code, kind, delay) triples: row 0 for easy teams and row 1 for hard
     * ones.
     */
    final byte[][] buildPlans = new byte[2][];

    /**
     * These bound the rows of trainPlans picked when a team's train plan wraps. They are set by
     * script codes 3 to 6 and saved with the game.
     */
    byte trainPlanBase;
    byte trainPlanRange;
    // each entry is a sequence of (type, sign, delay) triples
    final byte[][] trainPlans = new byte[9][];
    /**
     * Row 0 scans sector columns or rows forward and row 1 backward. planPath picks rows at
     * random, so equal-distance ties go different ways.
     */
    byte[][] scanOrderX = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    byte[][] scanOrderY = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};

    /**
     * Row 0 lists the eight neighbours clockwise from north, and row 1 mirrors them in x. The same
     * random row is used for dirDx, dirDy and bitMasks.
     */
    final byte[][] dirDx = {{0, 1, 1, 1, 0, -1, -1, -1}, {0, -1, -1, -1, 0, 1, 1, 1}};
    final byte[][] dirDy = {{-1, -1, 0, 1, 1, 1, 0, -1}, {-1, -1, 0, 1, 1, 1, 0, -1}};
    /**
     * The bit that stands for each direction in cellDirMasks. Row 1 reorders the bits to match its
     * mirrored directions, so a bit always means the same physical direction.
     */
    final byte[][] bitMasks = {{1, 2, 4, 8, 16, 32, 64, -128}, {1, -128, 64, 32, 16, 8, 4, 2}};

    /**
     * Per level, one byte per sector cell (sectorCols times sectorRows entries). planPath tests a
     * neighbour cell's bits to decide whether the squad may stage there.
     */
    final byte[][] cellDirMasks = new byte[6][];

    /**
     * The current team or squad number. update sets it before calling runBuildStep, runTrainStep,
     * gatherSquad, planPath and chooseRetarget, and they all read it.
     */
    int index;
    /**
     * The inner loop counter shared by the AI methods. Callers must not expect it to survive a
     * call.
     */
    int index2;

    /**
     * Scratch values reused by the AI methods: stepOffset and stepTotal index the current plan,
     * and rangeSize, tmpB, tmpC and tmpD hold whatever the method needs at the time.
     */
    int subIndex;
    int stepOffset;
    int stepTotal;
    int rangeSize;
    int tmpB;
    int tmpC;
    int tmpD;
    int pickIdx;
    byte stepCode;
    byte stepArg;
    byte stepDelay;
    byte rotation;
    /** Alternates 0/1 each tick to choose which half of the teams is updated. */
    byte parity;
    /**
     * -1 means no loop point has been marked, so the script stops at its end
     * instead of repeating.
     */
    byte scriptLoopStep = -1;

    /**
     * distSq holds the squared distance of the current candidate. bestDist and fallbackDist hold
     * the best so far, starting at 0xf4240.
     */
    int distSq;
    int bestDist;

    int fallbackDist;
    int bestX, bestY;

    /**
     * Scratch for planPath and chooseRetarget: deltaX and deltaY are tile offsets, and squadCellX
     * and squadCellY are the squad's own sector cell.
     */
    int deltaX, deltaY, squadCellX, squadCellY;
    boolean[] retargetFlags = {false, false, false};
    int scratchX;

    int scratchY;

    /**
     * The three walk destinations planPath scatters inside the staging cell, one per slot of the
     * squad being planned.
     */
    byte[] squadSlotDestX = {0, 0, 0};
    byte[] squadSlotDestY = {0, 0, 0};

    /**
     * Unit mixes as (type index, count) pairs. Bases 0, 3 and 6 from decodeSpawnCode each pick one
     * of three consecutive rows.
     */
    final byte[][] spawnMixes = {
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

    /**
     * Inputs to spawnFormation: spawnMultiplier scales counts, groupB is the mix base (later
     * reused for the unit type), and spawnSide and spawnTeam become the owner. requestedPoint is a
     * spawn point or -1 for random.
     */
    byte spawnMultiplier, groupB, spawnTeam, requestedPoint, spawnSide, loopI, loopJ, spawnMixRow, spawnMixSize, repeatCount, spawnPoint;
    /**
     * Set only while prerender runs, so its scripted steps cannot open event messages.
     */
    boolean eventsLocked = false;

    byte loopIndex;
    int loopSlot;
    /**
     * Makes resetCounts run at most once per update tick, however many squads are active.
     */
    boolean countsReset;
    byte loopUnitIndex;
    int memberSlot;
    /**
     * Set by chooseRetarget when any slot picks a new target. It stays set for later squads in the
     * same tick, and is cleared at the start of the next one.
     */
    boolean changed;
    /**
     * Inputs to findTeamBuilding (searchTeam, tag, kindCode, strict) and its result foundIndex,
     * which is -1 when nothing matched.
     */
    byte searchTeam;
    byte tag;
    byte foundIndex;
    byte kindCode;
    int searchIndex;

    /**
     * easy chooses buildPlans row 0 in setUpTeamBase (script code 1) or row 1 (code 2).
     */
    boolean strict;
    boolean easy = true;
    /**
     * Scratch values for setUpTeamBase: the team slot, the list position, the lowest occupant
     * count so far and the cell that had it.
     */
    byte slotI, patIndex, minOccupants, bestCellX, bestCellY;
    /**
     * decodeSpawnCode reads spawnCode and writes mixBase, sizeCode and spawnCodeValid.
     */
    int spawnCode;
    int mixBase;
    int sizeCode;
    boolean spawnCodeValid;
    /**
     * Input cell for countCellOccupants. Its outputs are cellPlayerBuildings, cellPlayerUnits and
     * their sum cellPlayerTotal.
     */
    byte cellX, cellY;
    byte cellPlayerBuildings, cellPlayerUnits, cellPlayerTotal, cellPos;
    /**
     * The sector number that splitCellIndex turns into cellNumberCol and cellNumberRow.
     */
    byte cellNumber;
    byte cellNumberCol;
    byte cellNumberRow;

    /**
     * Inputs and output of applyVariance: amount is replaced by a random value within
     * variancePercent of itself.
     */
    byte variancePercent;
    int amount;
    int varianceRange;
    /**
     * sideSel picks the side for countUnits, which writes the per-kind counters and unitCount. The
     * counters are named apart from the kindTable positions they count.
     */
    byte sideSel, kind5Count, kind6Count, kind2Count, kind3Count, kind1Count, kind7Count, kind4Count, unitCount, loopCell, rangeLo, rangeHi;

    /**
     * The kind or type table countUnits compares against: the player or enemy building kinds, then
     * the unit types.
     */
    byte[] kindTable;
    /**
     * Scratch values for classifyChar and breakLines. classifyChar reads currentChar and writes
     * glyphIndex and glyphGroup.
     */
    char currentChar;
    byte glyphIndex;
    byte glyphGroup;
    int wordWidth, textEnd, breakEnd, cursor, lineBegin, curByte, curWidth;
    boolean breakPending;

    /**
     * Colours used by drawShadowString: the text is drawn in textColor over three copies in
     * shadowColor.
     */
    int textColor = 0;
    int shadowColor = 0x666666;

    /**
     * The first wrapped line shown when paintPage scrolls by line. runMenu moves it while
     * canScrollUp or canScrollDown allows.
     */
    int scrollLine;

    /**
     * Runs one AI tick. The order is rule checks, one script step, team build and train steps,
     * squad launches, then half of the squads. Any exception ends the tick silently.
     */
    final void update() {
        try {
            // Rules B and A run only when ruleCheckTick is 0, which is once every five ticks since ruleCheckTick
            // cycles 0..4. B always runs before A.
            if (ruleCheckTick == 0) {
                if (victoryCheckArmed) checkVictory();
                if (defeatCheckArmed) checkDefeat();
            }
            // Advanced every tick, whether or not the checks ran, so checks fall on ticks 0, 5, 10
            // and so on.
            ruleCheckTick++;
            if (ruleCheckTick >= 5) ruleCheckTick = 0;

            // Run the next scripted step once its delay has passed
            if (nextScriptTime < game.frameCount) {
                // Each step is three bytes. A row of 57 bytes therefore holds 19 steps.
                stepTotal = scriptSteps[scriptRow].length / 3;
                // Once scriptStep reaches the end and no loop point is marked, no further steps run.
                if (scriptStep < stepTotal) {
                    stepOffset = scriptStep * 3;
                    stepCode = scriptSteps[scriptRow][stepOffset];
                    stepArg = scriptSteps[scriptRow][stepOffset + 1];
                    stepDelay = scriptSteps[scriptRow][stepOffset + 2];
                    // Codes 1 and 2 activate the first inactive team slot and give it a base, with
                    // the easy or hard build plan.
                    if (stepCode == 1) {
                        easy = true;
                        setUpTeamBase();
                    } else if (stepCode == 2) {
                        easy = false;
                        setUpTeamBase();
                    } else if (stepCode == 3) {
                        // Zero lets runTrainStep run for this slot on the next tick, since update
                        // runs it once teamTrainTime is below frameCount.
                        teamTrainTime[stepArg] = 0;
                        teamTrainStep[stepArg] = 0;
                        // trainPlanBase and trainPlanRange are fields, so they also choose the
                        // rows runTrainStep picks later whenever any team's plan wraps.
                        trainPlanBase = 0;
                        trainPlanRange = 3;
                        // Picks trainPlanBase, trainPlanBase+1 or trainPlanBase+2. The mask keeps the random value
                        // in 0..15, so the modulo is never negative. Code 3 gives 0..2, code 4
                        // gives 3..5, and codes 5 and 6 give 6..8.
                        teamTrainPlan[stepArg] = (byte) (trainPlanBase + (game.random.nextInt() & 0x0000000f) % trainPlanRange);
                    } else if (stepCode == 4) {
                        // Code 4 starts training at once with one of rows 3 to 5.
                        teamTrainTime[stepArg] = 0;
                        teamTrainStep[stepArg] = 0;
                        trainPlanBase = 3;
                        trainPlanRange = 3;
                        teamTrainPlan[stepArg] = (byte) (trainPlanBase + (game.random.nextInt() & 0x0000000f) % trainPlanRange);
                    } else if (stepCode == 5) {
                        teamTrainTime[stepArg] = 0;
                        teamTrainStep[stepArg] = 0;
                        trainPlanBase = 6;
                        trainPlanRange = 3;
                        teamTrainPlan[stepArg] = (byte) (trainPlanBase + (game.random.nextInt() & 0x0000000f) % trainPlanRange);
                    } else if (stepCode == 6) {
                        // This value is effectively never reached, so runTrainStep does not run for
                        // this slot.
                        teamTrainTime[stepArg] = 2147000000;
                        teamTrainStep[stepArg] = 0;
                        trainPlanBase = 6;
                        trainPlanRange = 3;
                        teamTrainPlan[stepArg] = (byte) (trainPlanBase + (game.random.nextInt() & 0x0000000f) % trainPlanRange);
                    } else if (stepCode == 7) {
                        // Code 7 starts attacks at once, repeating every 60 delay units (60 times
                        // 14 = 840 frames at levelDifficulty 1).
                        teamAttackTime[stepArg] = 0;
                        teamAttackInterval[stepArg] = 60;
                    } else if (stepCode == 8) {
                        teamAttackTime[stepArg] = 0;
                        // Code 8 starts attacks at once with the longer period of 110 units.
                        teamAttackInterval[stepArg] = 110;
                    } else if (stepCode == 9) {
                        // Code 9 stops the team's attacks but leaves a period of 60 for a later
                        // code to use.
                        teamAttackTime[stepArg] = 2147000000;
                        teamAttackInterval[stepArg] = 60;
                    } else if (stepCode == 10) {
                        // Code 10 records the current step. When the row ends, the script jumps
                        // back here and repeats from this step.
                        scriptLoopStep = scriptStep;
                    } else if (stepCode == 11) {
                        // Code 11 ignores its argument and uses nextTeam, which rotates over slots
                        // 0..2.
                        teamAttackTime[nextTeam] = 0;
                        // The one-shot flag lets launchSquads serve even a team whose
                        // teamBuildPlan is -1.
                        teamAttackOnce[nextTeam] = true;
                        nextTeam++;
                        if (nextTeam >= 3) nextTeam = 0;
                    }
                    else if (stepCode == 20) {
                        // Codes 20 and 21 pass the argument as the event id, which triggerEvent
                        // turns into a message page unless events are locked.
                        triggerEvent((byte) 20, stepArg);
                    } else if (stepCode == 21) {
                        triggerEvent((byte) 21, stepArg);
                    }
                    else if (stepCode == 12) {
                        // Code 12 arms the loss rule with the argument as the rule number; checks
                        // then run on every fifth tick.
                        defeatCondition = stepArg;
                        defeatCheckArmed = true;
                    }
                    else if (stepCode == 13) {
                        // Code 13 arms the win rule in the same way.
                        victoryCondition = stepArg;
                        victoryCheckArmed = true;
                    } else if (stepCode >= 32) {
                        // For example, code 69 has bits 5 to 6 equal to 64 and bits 0 to 1 equal
                        // to 1, so it spawns mix base 3 with multiplier 2.
                        spawnCode = stepCode;
                        decodeSpawnCode();
                        if (spawnCodeValid) {
                            spawnMultiplier = (byte) sizeCode;
                            groupB = (byte) mixBase;
                            // Scripted spawns join the team in nextTeam on side 1. Code 11
                            // advances nextTeam, so later spawns join another team.
                            spawnTeam = nextTeam;
                            spawnSide = 1;
                            // The argument is the spawn point pair, or -1 for a random point of
                            // this level.
                            requestedPoint = stepArg;
                            spawnFormation();
                        }
                    }
                    // The variance and delay are applied after every step, including spawns and
                    // event codes, so each step sets the wait before the next.
                    variancePercent = 20;
                    // The wait before the next step scales with stepDelay and the levelDifficulty. For
                    // example, stepDelay 5 at levelDifficulty 0 gives 5 * 14 = 70 before scaleDelay runs.
                    amount = stepDelay * scriptDelayScale[levelDifficulty];
                    applyVariance();
                    // frameCount plus the varied delay. For stepDelay 5 at levelDifficulty 0, the
                    // next step comes 56 to 83 frames later.
                    nextScriptTime = game.frameCount + amount;
                    scriptStep++;
                    // Loop back to the marked step when the script ends
                    if (scriptStep >= stepTotal && scriptLoopStep != -1) scriptStep = scriptLoopStep;
                }
            }

            // Team slots 0 to 2. index is the shared input that runBuildStep and runTrainStep
            // read.
            index = 0;
            while (index < 3) {
                // Only teams with a build plan run timed build and train steps. A team whose time
                // is the never value is skipped by the comparisons.
                if (teamBuildPlan[index] != -1) {
                    if (teamBuildTime[index] < game.frameCount) {
                        runBuildStep();
                    }
                    if (teamTrainTime[index] < game.frameCount) {
                        runTrainStep();
                    }
                }
                index++;
            }

            // launchSquads reuses index, leaving it at 3, so the squad loop below must set index
            // itself.
            launchSquads();

            // Both flags are per tick. The first active squad triggers resetCounts, and changed
            // collects retarget results.
            countsReset = false;
            changed = false;

            // The squad loop starts at parity, so even squads run on one tick and odd squads on
            // the next.
            if (parity == 0) {
                parity = 1;
            } else {
                parity = 0;
            }

            // enemyStats[4] and [5] are the side-1 unit and building counts kept by spawnUnit,
            // loadLevel and destroyBuilding. With both at zero no squad is updated.
            if (game.enemyStats[5] <= 0 && game.enemyStats[4] <= 0) {
                return;
            }

            // Update every other team, alternating halves between ticks
            index = parity;
            while (index < 10) {
                // State 0 is a free squad and is skipped.
                if (squadState[index] > 0) {
                    // resetCounts is called only while countsReset is false.
                    if (!countsReset) {
                        // Rebuilds squadSize and the slot positions from live units before any
                        // squad state runs, so dead members are dropped first.
                        resetCounts();
                    }
                    // gatherSquad sets state 2 or 0 straight away, so a squad with units also
                    // plans its path in the same tick.
                    if (squadState[index] == 1) {
                        gatherSquad();
                    }
                    // This must sit between the check for code 1 and the checks for codes 2 and 3.
                    // When squadSize for the team is 0 the queued action is cleared, so planPath and
                    // chooseRetarget are skipped this tick.
                    if (squadSize[index] == 0) {
                        // A squad that lost all its units is freed here and can be claimed again
                        // by launchSquads.
                        squadState[index] = 0;
                    }
                    // planPath ends in state 3, and chooseRetarget then runs in the same tick; it
                    // returns at once unless the deadline has already passed.
                    if (squadState[index] == 2) {
                        planPath();
                    }
                    if (squadState[index] == 3) {
                        chooseRetarget();
                    }
                }
                index += 2;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Works through team index's build plan. It first checks that the team still has a kind-0
     * building, then places or confirms buildings step by step. Placement results come back
     * through game.placeResult.
     */
    final void runBuildStep() {
        searchTeam = (byte) index;
        // A strict search accepts any live building of this kind and team, whatever its tag.
        kindCode = GameWorld.enemyBuildingKinds[0];
        strict = true;
        findTeamBuilding();
        // If no link matches and teamNothingBuilt is not 1, the slot's next planning time is pushed to
        // the "never" value. runBuildStep then stops running for it until teamBuildTime is set again.
        if (foundIndex == -1 && teamNothingBuilt[index] != 1) {
            teamBuildTime[index] = 2147000000;
            return;
        }
        // Steps are triples of (code, kind, delay). teamBuildPlan is never -1 here because update
        // only calls this for slots that are not -1.
        stepTotal = buildPlans[teamBuildPlan[index]].length / 3;
        // Steps that are already satisfied are passed over in the same call, so a rebuilt base
        // catches up without waiting one delay per step.
        for (; ; ) {
            stepOffset = teamBuildStep[index] * 3;
            stepCode = buildPlans[teamBuildPlan[index]][stepOffset];
            stepArg = buildPlans[teamBuildPlan[index]][stepOffset + 1];
            stepDelay = buildPlans[teamBuildPlan[index]][stepOffset + 2];
            // Kinds 5 and 6 of the table get 25 tries from the second offset set; every other kind
            // gets 35 tries from the first.
            if (stepArg == GameWorld.enemyBuildingKinds[5] || stepArg == GameWorld.enemyBuildingKinds[6]) rangeSize = 25;
            else rangeSize = 35;
            // Converts the cell to its pixel origin at 20 pixels per cell; teamBaseCellX 3 gives tmpB 60.
            tmpB = 20 * teamBaseCellX[index];
            tmpC = 20 * teamBaseCellY[index];
            searchTeam = (byte) index;
            tag = teamBuildStep[index];
            // A non-strict search matches a building this step already made, found by tag, or
            // claims a building the map placed untagged for the team.
            kindCode = stepArg;
            strict = false;
            findTeamBuilding();
            if (stepArg == GameWorld.enemyBuildingKinds[1]) {
                // For kind 1 the candidate count comes from teamSiteTotal while teamSiteSteps is below teamBaseSites.
                // After that the step counts as already satisfied and is skipped. teamSiteSteps is reset
                // when the list wraps.
                if (teamSiteSteps[index] < teamBaseSites[index]) {
                    rangeSize = teamSiteTotal[index];
                } else {
                    // Counts the step as satisfied, so no further resource buildings are attempted
                    // once the base cell's sites are used.
                    foundIndex = 1;
                }
                // Counted on every kind-1 step, whether or not it placed anything.
                teamSiteSteps[index]++;
            }
            // No existing match for this step, so try up to rangeSize candidate positions.
            // placeResult 1 records owner and order and advances the step; placeResult 2 or 3 stops
            // trying. If no candidate succeeds, teamBuildStep is not advanced and the same step is
            // retried after the delay below.
            if (foundIndex == -1) {
                // Try candidate positions until one unit is placed or placement fails
                for (index2 = 0; index2 < rangeSize; index2++) {
                    int px, py;
                    if (stepArg == GameWorld.enemyBuildingKinds[1]) {
                        // Kind 1 uses only queued positions inside the slot's 20-pixel cell. For
                        // example, resourceSiteX 47 lies in cell 2 and matches only when teamBaseCellX is 2.
                        if (game.resourceSiteX[index2] / 20 != teamBaseCellX[index]) continue;
                        if (game.resourceSiteY[index2] / 20 != teamBaseCellY[index]) continue;
                        px = game.resourceSiteX[index2];
                        py = game.resourceSiteY[index2];
                    } else {
                        // The & 0x7f keeps the value in 0..127, so the modulo gives
                        // 0..rangeSize-1. For example, 90 % 35 is 20.
                        pickIdx = (game.random.nextInt() & 0x0000007f) % rangeSize;
                        if (stepArg == GameWorld.enemyBuildingKinds[5] || stepArg == GameWorld.enemyBuildingKinds[6]) pickIdx += 35;
                        px = tmpB + placeOffsetX[pickIdx];
                        py = tmpC + placeOffsetY[pickIdx];
                    }
                    // Always places for side 1, paying the enemy's cost unless skipCosts is set.
                    byte placed = constructBuilding((byte) 1, stepArg, px, py);
                    // placeResult holds the result of constructBuilding: 1 means placed, 2 and 3 end the
                    // attempts.
                    if (game.placeResult == 1) {
                        // The first successful placement ends the grace that kept planning alive
                        // without a kind-0 building.
                        teamNothingBuilt[index] = 0;
                        game.buildingTeam[placed] = (byte) index;
                        game.buildingTag[placed] = teamBuildStep[index];
                        // buildingTag stores the step index that produced this unit, taken before
                        // teamBuildStep moves on.
                        teamBuildStep[index]++;
                        break;
                    }
                    // 3 means the side's building limit or slots are full; 2 means it cannot
                    // afford the building. Retrying another spot cannot help in either case.
                    if (game.placeResult == 3) break;
                    if (game.placeResult == 2) break;
                }
            } else {
                // A building for this step already exists, so the plan moves on without placing
                // anything.
                teamBuildStep[index]++;
            }
            variancePercent = 20;
            // For stepDelay 4 at levelDifficulty 2, 4 * 10 = 40 frames before variance.
            amount = stepDelay * teamDelayScale[levelDifficulty];
            applyVariance();
            teamBuildTime[index] = game.frameCount + amount;
            // Wrapping resets teamSiteSteps, so the kind-1 steps can place again on the next pass
            // through the plan.
            if (teamBuildStep[index] >= stepTotal) {
                teamBuildStep[index] = 0;
                teamSiteSteps[index] = 0;
            }
            // Keep looping in the same call only while the step just handled was already satisfied
            // (foundIndex set) and the list has not wrapped to 0. Every pass that continues
            // advances teamBuildStep, so the loop ends within one cycle of the list; a step that needed
            // placement also ends it.
            if (!(foundIndex != -1 && teamBuildStep[index] != 0)) {
                break;
            }
        }
    }

    /**
     * Runs one step of team index's training plan and arms teamTrainTime for the next step.
     */
    final void runTrainStep()
    {
        // Each train step is a (unit type, order value, delay) triple from the team's current plan
        // row.
        stepTotal = trainPlans[teamTrainPlan[index]].length/3;
        stepOffset = teamTrainStep[index]*3;
        stepCode = trainPlans[teamTrainPlan[index]][stepOffset];
        stepArg = trainPlans[teamTrainPlan[index]][stepOffset+1];
        stepDelay = trainPlans[teamTrainPlan[index]][stepOffset+2];
        // Unit types [0] and [1] are trained at enemy building kind [3] and all others at kind
        // [4]. rangeSize is reused here to hold that kind.
        if(stepCode == GameWorld.enemyUnitTypes[0] || stepCode == GameWorld.enemyUnitTypes[1])
            rangeSize = GameWorld.enemyBuildingKinds[3];
        else
            rangeSize = GameWorld.enemyBuildingKinds[4];
        // Only the first alive side-1 building of this AI team with the matching kind (buildingKind)
        // and a zero buildingState takes the order. If every such building is busy, the step is still
        // consumed.
        for(index2 = 51; index2 < 101; index2++)
        {
            if(game.buildingKind[index2] != rangeSize || game.buildingHealth[index2] == 0)
                continue;
            if(game.buildingSide[index2] == 1 && game.buildingTeam[index2] == index)
            {
                if(game.buildingState[index2] != 0)
                    continue;
                // buildingState receives the step's order value, the same field the player's
                // production menu fills with an order count. buildingProduct receives the unit
                // type.
                game.buildingState[index2] = stepArg;
                game.buildingProduct[index2] = stepCode;
                break;
            }
        }
        variancePercent = 20;
        // Delay in frames before the next step: a delay of 5 at levelDifficulty 0 gives 5*18 = 90. amount
        // is read again after applyVariance.
        amount = stepDelay*teamDelayScale[levelDifficulty];
        applyVariance();
        teamTrainTime[index] = game.frameCount+amount;
        // The step advances even when no building took the order, so training never stalls on a
        // missing or busy building.
        teamTrainStep[index]++;
        if(teamTrainStep[index] >= stepTotal)
        {
            teamTrainStep[index] = 0;
            // trainPlanRange must be nonzero, and trainPlanBase+trainPlanRange-1 must stay below 9,
            // the size of trainPlans; (nextInt()&0xf) gives 0 to 15.
            teamTrainPlan[index] = (byte)(trainPlanBase+(game.random.nextInt()&0xf)%trainPlanRange);
        }
    }

    /**
     * For each team whose attack timer has passed, claims one free squad and marks it to gather,
     * then re-arms or clears the timer. It changes index, which update's squad loop resets.
     */
    final void launchSquads()
    {
        for(index = 0; index < 3; index++)
        {
            // Precedence: a side is served only when it has a target or a pending request, and
            // only once its timer teamAttackTime has passed.
            if(teamBuildPlan[index] == -1 && !teamAttackOnce[index] || teamAttackTime[index] >= game.frameCount)
                continue;
            // Only the first free squad is claimed. If all ten are busy, the timer below is still
            // re-armed and the attack is lost.
            for(index2 = 0; index2 < 10; index2++)
                if(squadState[index2] == 0)
                {
                    squadState[index2] = 1;
                    squadTeam[index2] = (byte)index;
                    break;
                }
            if(teamAttackOnce[index])
            {
                teamAttackOnce[index] = false;
                teamAttackTime[index] = 2147000000;
            } else
            {
                variancePercent = 20;
                // For example, interval 60 at levelDifficulty 0 gives 60 * 18 = 1080 frames, then
                // ±20 percent.
                amount = teamAttackInterval[index]*teamDelayScale[levelDifficulty];
                applyVariance();
                teamAttackTime[index] = game.frameCount+amount;
            }
        }
    }

    /**
     * Gathers free units of team squadTeam[index] into slots index*3 to index*3+2.
     */
    final void gatherSquad()
    {
        // rotation is the slot (0 to 2) being filled, and rangeSize counts units already dealt to
        // it.
        rotation = 0;
        rangeSize = 0;
        tmpB = index*3;
        for(index2 = 0; index2 < 3; index2++)
        {
            // Clears all three slots of this squad first, so slots that receive no unit keep -1
            // positions for planPath to skip.
            squadSlotX[index*3+index2] = -1;
            squadSlotY[index*3+index2] = -1;
            squadSlotTarget[index*3+index2] = 0;
            squadSlotTargetSerial[index*3+index2] = 0;
        }

        squadSize[index] = 0;
        // Side-1 unit slots only. A unit qualifies when it is alive, on the squad's team, not in
        // any squad, idle (unitOrder 0), and not of enemy types [5] or [6].
        for(index2 = 51; index2 <= 100; index2++)
        {
            if(game.hitPoints[index2] <= 0)
                continue;
            if(game.unitTeam[index2] != squadTeam[index] || game.unitAiSlot[index2] != -1)
                continue;
            byte tile = game.unitOrder[index2];
            if(tile != 0)
                continue;
            if(game.unitTypes[index2] == GameWorld.enemyUnitTypes[5] || game.unitTypes[index2] == GameWorld.enemyUnitTypes[6])
                continue;
            squadSize[index]++;
            // Units are dealt three per slot in turn, wrapping after slot 2, so seven units give
            // 3, 3 and 1. squadSlotX and squadSlotY keep the position of the last unit placed in each slot.
            tmpC = tmpB+rotation;
            // unitAiSlot stores the global slot number (squad * 3 + slot), which resetCounts and
            // planPath divide back into squad and slot.
            game.unitAiSlot[index2] = (byte)tmpC;
            squadSlotX[tmpC] = game.unitTileX[index2];
            squadSlotY[tmpC] = game.unitTileY[index2];
            rangeSize++;
            if(rangeSize >= 3)
            {
                rangeSize = 0;
                rotation++;
                if(rotation >= 3)
                    rotation = 0;
            }
        }

        // A squad that found no free units is released at once.
        if(squadSize[index] > 0)
        {
            squadState[index] = 2;
            return;
        } else
        {
            squadState[index] = 0;
            return;
        }
    }

    final void planPath()
    {
        // The squad's position is the sector cell of its first slot that has a recorded unit
        // position.
        squadCellX = -1;
        squadCellY = -1;
        for(index2 = 0; index2 < 3; index2++)
        {
            if(squadSlotX[index*3+index2] == -1)
                continue;
            byte slotX = squadSlotX[index*3+index2];
            squadCellX = slotX / 20;
            byte slotY = squadSlotY[index*3+index2];
            squadCellY = slotY / 20;
            break;
        }

        // No slot has a position, so the squad is freed.
        if(squadCellX == -1 || squadCellY == -1)
        {
            squadState[index] = 0;
            return;
        }
        // rangeSize picks the column order and tmpB the row order. rangeSize also picks the
        // direction table row used below.
        rangeSize = (game.random.nextInt()&0xf)%2;
        tmpB = (game.random.nextInt()&0xf)%2;
        // 0xf4240 (1000000) is larger than any squared distance on the 6 by 6 sector grid, so the
        // first real candidate always wins.
        bestDist = 0xf4240;
        fallbackDist = 0xf4240;
        squadTargetCellX[index] = -1;
        squadTargetCellY[index] = -1;
        bestX = -1;
        bestY = -1;
        for(index2 = 0; index2 < 6; index2++)
        {
            for(subIndex = 0; subIndex < 6; subIndex++)
            {
                cellX = scanOrderX[rangeSize][index2];
                cellY = scanOrderY[tmpB][subIndex];
                // Sector cells outside this level's grid are skipped; smaller levels use fewer
                // than 6 by 6.
                if(cellX >= game.sectorCols || cellY >= game.sectorRows)
                    continue;
                // countCellOccupants counts up to the first empty entry of each cell list. Because
                // side-1 buildings start at position 50, the building count covers only side 0.
                countCellOccupants();
                // Both choices below compare this cell's distance to the group's cell.
                distSq = (cellX-squadCellX)*(cellX-squadCellX)+(cellY-squadCellY)*(cellY-squadCellY);
                // The nearest cell holding units is kept as a fallback, and the nearest cell
                // holding buildings as the preferred target.
                if(cellPlayerUnits > 0 && distSq < fallbackDist)
                {
                    fallbackDist = distSq;
                    bestX = cellX;
                    bestY = cellY;
                }
                if(cellPlayerBuildings > 0)
                {
                    if(distSq < bestDist)
                    {
                        bestDist = distSq;
                        squadTargetCellX[index] = cellX;
                        squadTargetCellY[index] = cellY;
                    }
                }
            }

        }

        // By precedence this reads as: no road cell found, or (the draw hits and a fallback
        // exists). The draw hits for 0, 3, 6, 9, 12 and 15, which is 6 of 16 values. With no road
        // cell and no fallback, squadTargetCellX stays -1, because bestX is -1.
        if(squadTargetCellX[index] == -1 || (game.random.nextInt()&0xf)%3 == 0 && bestX != -1)
        {
            squadTargetCellX[index] = (byte)bestX;
            squadTargetCellY[index] = (byte)bestY;
        }
        bestDist = 0xf4240;
        // When the squad already stands in the target cell, it stages right there.
        if(squadTargetCellX[index] == squadCellX && squadTargetCellY[index] == squadCellY)
        {
            squadStagingCellX[index] = (byte)squadCellX;
            squadStagingCellY[index] = (byte)squadCellY;
        } else
        {
            squadStagingCellX[index] = -1;
            squadStagingCellY[index] = -1;
            // A step is valid only to one of the eight neighbours whose direction bit is set in
            // cellDirMasks for this level. The one nearest the target wins, and -1 remains when none
            // qualifies.
            for(index2 = 0; index2 < 8; index2++)
            {
                scratchX = squadTargetCellX[index]+dirDx[rangeSize][index2];
                scratchY = squadTargetCellY[index]+dirDy[rangeSize][index2];
                if(scratchX < 0 || scratchX >= game.sectorCols || scratchY < 0 || scratchY >= game.sectorRows)
                    continue;
                if((cellDirMasks[game.level][scratchY*game.sectorCols+scratchX]&bitMasks[rangeSize][index2]) == 0)
                    continue;
                distSq = (scratchX-squadCellX)*(scratchX-squadCellX)+(scratchY-squadCellY)*(scratchY-squadCellY);
                if(distSq < bestDist)
                {
                    bestDist = distSq;
                    squadStagingCellX[index] = (byte)scratchX;
                    squadStagingCellY[index] = (byte)scratchY;
                }
            }

        }
        // scatter the group's three destinations inside the chosen cell
        for(index2 = 0; index2 < 3; index2++)
        {
            // Each destination is the cell origin plus 6 plus 0..7, so units spread over tiles 6
            // to 13 of the 20-tile cell. For example, cell 2 gives x 46 to 53.
            squadSlotDestX[index2] = (byte)(squadStagingCellX[index]*20+6+((game.random.nextInt()&0xf) >> 1));
            squadSlotDestY[index2] = (byte)(squadStagingCellY[index]*20+6+((game.random.nextInt()&0xf) >> 1));
        }

        tmpC = 0;
        // Every live side-1 unit in this squad's three slots is told to walk to its slot's
        // destination. tmpC collects the largest turnDelay among them.
        for(index2 = 51; index2 <= 100; index2++)
        {
            rangeSize = index*3;
            if(game.hitPoints[index2] <= 0)
                continue;
            // Slot numbers rangeSize .. rangeSize+2 belong to this squad; subtracting rangeSize
            // gives the index into squadSlotDest.
            if(game.unitAiSlot[index2] >= rangeSize && game.unitAiSlot[index2] < rangeSize+3)
            {
                game.goalX[index2] = squadSlotDestX[game.unitAiSlot[index2]-rangeSize];
                game.goalY[index2] = squadSlotDestY[game.unitAiSlot[index2]-rangeSize];
                game.unitOrder[index2] = 1;
                game.orderPhase[index2] = 1;
                tmpB = game.turnDelay[game.unitTypes[index2]];
                if(tmpC < tmpB)
                    tmpC = tmpB;
            }
        }

        // The cell distance times 17 gives the walking estimate in frames per turn.
        scratchX = squadCellX-squadStagingCellX[index];
        scratchX *= 17;
        scratchY = squadCellY-squadStagingCellY[index];
        scratchY *= 17;
        // When the staging cell is the squad's own cell, the deadline is set already passed, so
        // retargeting starts on the next run of chooseRetarget.
        if(scratchX == 0 && scratchY == 0)
            deadlines[index] = game.frameCount-1;
        else
        {
            if(scratchX < 0)
                scratchX = -scratchX;
            if(scratchY < 0)
                scratchY = -scratchY;
            // Distance is estimated as ((a² + b²) / max + (a + b)) / 2. For one cell straight it
            // is (17 + 17) / 2 = 17, and for one cell diagonal (34 + 34) / 2 = 34.
            if(scratchX > scratchY)
                rangeSize = scratchX;
            else
                rangeSize = scratchY;
            // approximate distance, scaled by the slowest unit of the group
            tmpB = (scratchX*scratchX+scratchY*scratchY)/rangeSize+(scratchX+scratchY) >> 1;
            // tmpC is the largest turnDelay value among the group's live members. With one
            // straight cell and tmpC 2, the deadline is 17*3 = 51 frames ahead.
            deadlines[index] = game.frameCount+tmpB*(tmpC+1);
        }
        // State 3 holds the squad in chooseRetarget until its target cell empties.
        squadState[index] = 3;
    }

    final void chooseRetarget()
    {
        // Nothing happens until the walking deadline set by planPath has passed.
        if(deadlines[index] < game.frameCount)
        {
            rangeSize = index*3;
            // Stored targets are wiped at most once per refresh window (amount 200 before
            // applyVariance), which forces a fresh search.
            if(squadRefreshTime[index] < game.frameCount)
            {
                variancePercent = 40;
                amount = 200;
                applyVariance();
                squadRefreshTime[index] = game.frameCount+amount;
                squadSlotTarget[rangeSize] = 0;
                squadSlotTarget[rangeSize+1] = 0;
                squadSlotTarget[rangeSize+2] = 0;
            }
            // Targets are looked for only inside the planned target cell, not in the staging cell.
            cellX = squadTargetCellX[index];
            cellY = squadTargetCellY[index];
            countCellOccupants();
            // If countCellOccupants sets neither flag for the planned cell, the group drops back to state
            // 2 so that planPath runs again.
            if(cellPlayerBuildings > 0 || cellPlayerUnits > 0)
            {
                for(index2 = 0; index2 < 3; index2++)
                {
                    retargetFlags[index2] = false;
                    bestDist = 0xf4240;
                    // positive entries point at units, negative ones at buildings
                    if(squadSlotTarget[rangeSize+index2] > 0)
                    {
                        tmpB = squadSlotTarget[rangeSize+index2];
                        tmpC = game.hitPoints[tmpB];
                        tmpD = game.unitSerial[tmpB];
                    } else
                    {
                        tmpB = -squadSlotTarget[rangeSize+index2];
                        tmpC = game.buildingHealth[tmpB];
                        tmpD = game.buildingSerial[tmpB];
                    }
                    // && binds tighter than ||. A slot retargets when its units' target died, when
                    // it has no target, or when the stored serial no longer matches because the
                    // index was reused.
                    if(squadSlotUnits[rangeSize+index2] > 0 && tmpC <= 0 || tmpB == 0 || tmpD != squadSlotTargetSerial[rangeSize+index2])
                    {
                        retargetFlags[index2] = true;
                        squadSlotTarget[rangeSize+index2] = 0;
                        squadSlotTargetSerial[rangeSize+index2] = 0;
                        // Picks the nearest live building of the cell's list to the slot's last
                        // known position, measured in squared tiles.
                        for(subIndex = 0; subIndex < 50; subIndex++)
                        {
                            tmpB = game.sectorBuildings[cellY][cellX][subIndex];
                            if(tmpB == 0)
                                break;
                            if(game.buildingHealth[tmpB] <= 0)
                                continue;
                            scratchX = game.buildingX[tmpB];
                            scratchY = game.buildingY[tmpB];
                            deltaX = scratchX-squadSlotX[rangeSize+index2];
                            deltaY = scratchY-squadSlotY[rangeSize+index2];
                            distSq = deltaX*deltaX+deltaY*deltaY;
                            if(distSq < bestDist)
                            {
                                bestDist = distSq;
                                // A building target is stored negated so orderSquadTargets can
                                // tell it from a unit target.
                                squadSlotTarget[rangeSize+index2] = (byte)-tmpB;
                                squadSlotTargetSerial[rangeSize+index2] = game.buildingSerial[tmpB];
                                squadSlotRetarget[rangeSize+index2] = 1;
                                changed = true;
                            }
                        }

                        // A unit beats the nearest building when it is less than 140 squared tiles
                        // farther. For example, a building at 100 loses to a unit at 200, since
                        // 200 < 240.
                        bestDist += 140;
                        for(subIndex = 0; subIndex < 50; subIndex++)
                        {
                            // Unit entries are scanned from position 0 up to the first empty
                            // entry, as in countCellOccupants.
                            tmpB = game.sectorUnits[cellY][cellX][subIndex];
                            if(tmpB == 0)
                                break;
                            if(game.hitPoints[tmpB] <= 0)
                                continue;
                            scratchX = game.unitTileX[tmpB];
                            scratchY = game.unitTileY[tmpB];
                            deltaX = scratchX-squadSlotX[rangeSize+index2];
                            deltaY = scratchY-squadSlotY[rangeSize+index2];
                            distSq = deltaX*deltaX+deltaY*deltaY;
                            if(distSq < bestDist)
                            {
                                bestDist = distSq;
                                squadSlotTarget[rangeSize+index2] = (byte)tmpB;
                                squadSlotTargetSerial[rangeSize+index2] = game.unitSerial[tmpB];
                                squadSlotRetarget[rangeSize+index2] = 1;
                                changed = true;
                            }
                        }

                    }
                }

                // orderSquadTargets re-orders every unit whose slot has the retarget flag set.
                // That includes slots of other squads flagged earlier in this tick, since the
                // flags are cleared only by resetCounts.
                if(changed)
                    orderSquadTargets();
            } else
            {
                squadState[index] = 2;
            }
        }
    }

    // puts the side's idle units inside the square around (centerX, centerY) into state 6 with the given target
    final void alertArea(int centerX, int centerY, byte radius, byte sideIndex, byte targetIndex)
    {
        try
        {
            // Each side owns 50 unit slots after sideStart. An index out of range ends the scan
            // silently through the catch.
            for(int k = game.sideStart[sideIndex]+1; k < game.sideStart[sideIndex]+50+1; k++)
            {
                // Dead units and units with a non-zero order other than 5 keep their current
                // order.
                if(game.hitPoints[k] <= 0)
                    continue;
                byte tile = game.unitOrder[k];
                if(tile != 0)
                {
                    byte otherTile = game.unitOrder[k];
                    if(otherTile != 5)
                        continue;
                }
                // The test is strict, so radius 3 reaches offsets -2..2 from the centre, a 5 by 5
                // square.
                if(game.unitTileX[k]-centerX <= -radius || game.unitTileX[k]-centerX >= radius || game.unitTileY[k]-centerY <= -radius || game.unitTileY[k]-centerY >= radius)
                    continue;
                byte[] tiles = game.unitOrder;
                // Order 6 with phase 1 sends the unit after targetIndex.
                tiles[k] = 6;
                byte[] flags = game.orderPhase;
                flags[k] = 1;
                game.orderTarget[k] = targetIndex;
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Resets every squad's counts and slot data, then rebuilds them from the live side-1 units.
     * update calls it at most once per tick, before any squad state runs.
     */
    final void resetCounts()
    {
        try
        {
            countsReset = true;
            for(loopIndex = 0; loopIndex < 10; loopIndex++)
            {
                squadSize[loopIndex] = 0;
                loopSlot = loopIndex*3;
                squadSlotUnits[loopSlot] = 0;
                squadSlotUnits[loopSlot+1] = 0;
                squadSlotUnits[loopSlot+2] = 0;
                squadSlotX[loopSlot] = -1;
                squadSlotX[loopSlot+1] = -1;
                squadSlotX[loopSlot+2] = -1;
                squadSlotY[loopSlot] = -1;
                squadSlotY[loopSlot+1] = -1;
                squadSlotY[loopSlot+2] = -1;
                squadSlotRetarget[loopSlot] = 0;
                squadSlotRetarget[loopSlot+1] = 0;
                squadSlotRetarget[loopSlot+2] = 0;
            }

            // Rebuilds the per-slot counts (squadSlotUnits) and per-group totals (squadSize, slot/3) from the
            // unit table, skipping units whose slot is -1.
            for(loopIndex = 51; loopIndex <= 100; loopIndex++)
            {
                // unitAiSlot is read before the alive test. A dead unit with a slot number is
                // simply not counted.
                loopSlot = game.unitAiSlot[loopIndex];
                if(game.hitPoints[loopIndex] > 0)
                {
                    if(loopSlot > -1)
                    {
                        squadSlotUnits[loopSlot]++;
                        squadSize[loopSlot/3]++;
                        // Each slot ends up with the position of the last counted unit in it,
                        // which planPath uses as the squad's location.
                        squadSlotX[loopSlot] = game.unitTileX[loopIndex];
                        squadSlotY[loopSlot] = game.unitTileY[loopIndex];
                    }
                }
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Gives an attack order to every live side-1 unit whose slot was retargeted. Positive targets
     * become unit attacks (order 2) and negative targets building attacks (order 4).
     */
    final void orderSquadTargets()
    {
        try
        {
            loopUnitIndex = 51;
            while(loopUnitIndex <= 100) 
            {
                memberSlot = game.unitAiSlot[loopUnitIndex];
                // State 2 carries a unit index in orderTarget and state 4 a building index; a zero
                // target leaves the unit unchanged.
                if(game.hitPoints[loopUnitIndex] > 0 && memberSlot > -1 && squadSlotRetarget[memberSlot] == 1)
                    if(squadSlotTarget[memberSlot] > 0)
                    {
                        game.orderTarget[loopUnitIndex] = squadSlotTarget[memberSlot];
                        game.unitOrder[loopUnitIndex] = 2;
                        game.orderPhase[loopUnitIndex] = 1;
                    } else 
                    if(squadSlotTarget[memberSlot] < 0)
                    {
                        game.orderTarget[loopUnitIndex] = (byte)-squadSlotTarget[memberSlot];
                        game.unitOrder[loopUnitIndex] = 4;
                        game.orderPhase[loopUnitIndex] = 1;
                    }
                loopUnitIndex++;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Looks through side-1 building slots 51 to 100 for a live building of team searchTeam and
     * kind kindCode. A strict search takes the first one. Otherwise the tag must match, or an
     * untagged building is claimed. The slot number is left in foundIndex.
     */
    final void findTeamBuilding()
    {
        try
        {
            foundIndex = -1;
            for(searchIndex = 51; searchIndex <= 100;  searchIndex++)
            {
                if(strict)
                {
                    // buildingHealth != 0 also accepts negative health values.
                    if(game.buildingSide[ searchIndex] == 1 && game.buildingTeam[ searchIndex] == searchTeam && game.buildingHealth[ searchIndex] != 0 && kindCode == game.buildingKind[ searchIndex])
                    {
                        foundIndex = (byte) searchIndex;
                        return;
                    }
                } else
                if(game.buildingSide[ searchIndex] == 1 && game.buildingTeam[ searchIndex] == searchTeam && game.buildingHealth[ searchIndex] != 0 && kindCode == game.buildingKind[ searchIndex])
                {
                    if(game.buildingTag[ searchIndex] == tag)
                    {
                        foundIndex = (byte) searchIndex;
                        return;
                    }
                    // an untagged building of this side is claimed with the tag
                    if(game.buildingTag[ searchIndex] == searchTeam*-1-1)
                    {
                        game.buildingTag[ searchIndex] = tag;
                        foundIndex = (byte) searchIndex;
                        return;
                    }
                }
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Activates the first inactive team slot. It picks the emptiest base cell from the level's
     * list, chooses a build plan and counts the resource sites in that cell. It returns after one
     * slot, so each call sets up at most one team.
     */
    final void setUpTeamBase()
    {
        try
        {
            for(slotI = 0; slotI < 3; slotI++)
            {
                // Slots that already have a plan are skipped; the first inactive one is set up.
                if(teamBuildPlan[slotI] != -1)
                    continue;
                minOccupants = 120;
                // The scan starts at the side's own position in the pattern and stops early at
                // cost 0. If no cell costs under 120, bestCellX and bestCellY keep their earlier
                // values.
                for(patIndex = slotI; patIndex < baseCellLists[baseListIndex].length; patIndex++)
                {
                    cellNumber = baseCellLists[baseListIndex][patIndex];
                    // splitCellIndex turns the sector number into cellNumberCol and cellNumberRow.
                    // For example, 14 gives column 2, row 2.
                    splitCellIndex();
                    cellX = cellNumberCol;
                    cellY = cellNumberRow;
                    countCellOccupants();
                    if(cellPlayerTotal < minOccupants)
                    {
                        minOccupants = cellPlayerTotal;
                        bestCellX = cellNumberCol;
                        bestCellY = cellNumberRow;
                        if(cellPlayerTotal == 0)
                            break;
                    }
                }

                // Any value % 1 is 0, so easy teams get buildPlans row 0 and hard teams row 1.
                if(easy)
                    teamBuildPlan[slotI] = (byte)((game.random.nextInt()&0xf)%1);
                else
                    teamBuildPlan[slotI] = (byte)(1+(game.random.nextInt()&0xf)%1);
                teamBaseCellX[slotI] = bestCellX;
                teamBaseCellY[slotI] = bestCellY;
                teamBuildStep[slotI] = 0;
                // A build time of 0 lets runBuildStep run for the slot on the very next tick.
                teamBuildTime[slotI] = 0;
                teamBaseSites[slotI] = 0;
                teamSiteTotal[slotI] = 0;
                // This lets the first build steps run even before the team owns a kind-0 building.
                teamNothingBuilt[slotI] = 1;
                // resourceSiteX needs a 0 terminator. teamSiteTotal ends as the number of queued entries, and
                // teamBaseSites counts those in the chosen cell; without the terminator, the catch leaves
                // teamSiteTotal at 0.
                for(patIndex = 0; game.resourceSiteX[patIndex] != 0; patIndex++)
                {
                    byte slotX = game.resourceSiteX[patIndex];
                    bestCellX = (byte)(slotX / 20);
                    byte slotY = game.resourceSiteY[patIndex];
                    bestCellY = (byte)(slotY / 20);
                    if(bestCellX == teamBaseCellX[slotI] && bestCellY == teamBaseCellY[slotI])
                        teamBaseSites[slotI]++;
                }

                teamSiteTotal[slotI] = patIndex;
                return;
            }

        }
        catch(Exception exception) { }
    }

/*
 * Many methods here take their inputs and return their results through fields rather than
 * parameters. Examples are spawnCode, cellY/cellX, sideSel and amount. Set the inputs
 * before each call and read the outputs straight after.
 */

final void loadArrays()
{
	// Gives each table row its fixed size, then fills the rows from /array_gai.dat. The file is
	// read in this order: spawnGroups, scriptSteps, cellDirMasks, buildPlans, trainPlans,
	// startStocks. Its bytes must match these sizes exactly.
	try
{
	// Multiples of 4, one four-byte entry per initial spawn. A zero length means that scriptRow
	// spawns nothing at level start.
	byte[] spawnGroupSizes = { 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12 };
	// Multiples of 3, one (code, argument, delay) triple per script step, for 18 rows (6 levels
	// times 3 difficulties).
	byte[] triggerSizes = { 57, 48, 9, 90, 63, 81, 57, 45, 9, 84, 63, 75, 63, 30, 9, 93, 63, 72 };
	// One byte per sector cell of each level, so these equal sectorCols times sectorRows.
	byte[] zoneSizes = { 4, 9, 9, 18, 20, 36 };
	// Multiples of 3, the two build plans as triples.
	byte[] extraSizes = { 45, 27 };
	// Nine train plans of 2 to 5 triples each.
	byte[] pathSizes = { 9, 6, 6, 9, 6, 6, 15, 12, 15 };
	for ( int row = 0; row < spawnGroupSizes.length; row++ )
	{
		spawnGroups[ row ] = new byte[ spawnGroupSizes[ row ] ];
	}

	for ( int row = 0; row < triggerSizes.length; row++ )
	{
		scriptSteps[ row ] = new byte[ triggerSizes[ row ] ];
	}

	for ( int row = 0; row < zoneSizes.length; row++ )
	{
		cellDirMasks[ row ] = new byte[ zoneSizes[ row ] ];
	}

	for ( int row = 0; row < extraSizes.length; row++ )
	{
		buildPlans[ row ] = new byte[ extraSizes[ row ] ];
	}

	for ( int row = 0; row < pathSizes.length; row++ )
	{
		trainPlans[ row ] = new byte[ pathSizes[ row ] ];
	}
}
catch ( Exception exception )
{
	}
	// Frees the allocation garbage before the file is read.
	System.gc();
	try
{
	DataInputStream stream = new DataInputStream(
	                getClass().getResourceAsStream( "/array_gai.dat" ) );
	int column;
	int row;
	for ( row = 0; row < spawnGroups.length; row++ )
	{
		for ( column = 0; column < spawnGroups[ row ].length; column++ )
		{
			spawnGroups[ row ][ column ] = stream.readByte();
		}
	}

	for ( row = 0; row < scriptSteps.length; row++ )
	{
		for ( column = 0; column < scriptSteps[ row ].length; column++ )
		{
			scriptSteps[ row ][ column ] = stream.readByte();
		}
	}

	for ( row = 0; row < cellDirMasks.length; row++ )
	{
		for ( column = 0; column < cellDirMasks[ row ].length; column++ )
		{
			cellDirMasks[ row ][ column ] = stream.readByte();
		}
	}

	for ( row = 0; row < buildPlans.length; row++ )
	{
		for ( column = 0; column < buildPlans[ row ].length; column++ )
		{
			buildPlans[ row ][ column ] = stream.readByte();
		}
	}

	for ( row = 0; row < trainPlans.length; row++ )
	{
		for ( column = 0; column < trainPlans[ row ].length; column++ )
		{
			trainPlans[ row ][ column ] = stream.readByte();
		}
	}

	for ( row = 0; row < startStocks.length; row++ )
	{
		for ( column = 0; column < startStocks[ row ].length; column++ )
		{
			startStocks[ row ][ column ] = stream.readByte();
		}
	}

	stream.close();
	System.gc();
}
catch ( Exception exception )
{
	}
	// The squad arrays are allocated even when reading the file failed, so initLevel can always
	// index them.
	squadState = new byte[ 10 ];
	squadTeam = new byte[ 10 ];
	squadSize = new byte[ 10 ];
	squadTargetCellX = new byte[ 10 ];
	squadTargetCellY = new byte[ 10 ];
	squadStagingCellX = new byte[ 10 ];
	squadStagingCellY = new byte[ 10 ];
	deadlines = new int[ 10 ];
	squadRefreshTime = new int[ 10 ];
	squadSlotX = new byte[ 30 ];
	squadSlotY = new byte[ 30 ];
	squadSlotTarget = new byte[ 30 ];
	squadSlotTargetSerial = new byte[ 30 ];
	squadSlotUnits = new byte[ 30 ];
	squadSlotRetarget = new byte[ 30 ];
}

final void loadStrings()
{
	try
{
	DataInputStream stream = new DataInputStream(
	                getClass().getResourceAsStream( "/strings.dat" ) );
	// Each of the 97 strings is a length byte followed by that many single-byte characters. The
	// length is read signed, so it covers 0 to 127.
	for ( int index = 0; index < 97; index++ )
	{
		byte length = stream.readByte();
		textBuffer.delete( 0, 300 );
		for ( int position = 0; position < length; position++ )
		{
			char character;
			// single-byte Cyrillic codes 0xC0..0xFF map to U+0410..U+044F
			if ( ( character = (char) ( stream.readByte() & 0xff ) ) >= '\u00c0' && character < '\u0100' )
			{
				character += 848;
			}
			textBuffer.append( character );
		}
		strings[ index ] = textBuffer.toString();
	}
	stream.close();
	System.gc();
}
catch ( Exception exception )
{
	}
}

final void initLevel()
{
	try
{
	// With 0 the first script step fires on the first tick whose frameCount is above 0.
	nextScriptTime = 0;
	// scriptRow selects one of the 18 rows of startStocks, spawnGroups and scriptSteps, six per
	// difficulty. For example, level 2 at levelDifficulty 1 gives row 8, so level must stay within 0..5
	// and levelDifficulty within 0..2.
	scriptRow = (byte) ( game.level + levelDifficulty * 6 );
	scriptStep = 0;
	nextTeam = 0;
	ruleCheckTick = 0;
	victoryCheckArmed = false;
	defeatCheckArmed = false;
	levelLost = false;
	levelWon = false;
	// Every team slot starts inactive; only script codes 1 and 2 bring them into play.
	for ( index = 0; index < 3; index++ )
	{
		teamBuildPlan[ index ] = -1;
		teamBaseCellX[ index ] = -1;
		teamBaseCellY[ index ] = -1;
		teamBuildStep[ index ] = 0;
		teamBuildTime[ index ] = 2147000000;
		teamBaseSites[ index ] = -1;
		teamSiteTotal[ index ] = 0;
		teamSiteSteps[ index ] = 0;
		teamTrainPlan[ index ] = 0;
		teamTrainStep[ index ] = 0;
		teamTrainTime[ index ] = 2147000000;
		teamAttackInterval[ index ] = 2147000000;
		teamAttackTime[ index ] = 2147000000;
	}

	// All squads start free with cleared targets and deadlines.
	for ( index = 0; index < 10; index++ )
	{
		squadState[ index ] = 0;
		squadTeam[ index ] = 0;
		squadSize[ index ] = 0;
		squadTargetCellX[ index ] = 0;
		squadTargetCellY[ index ] = 0;
		squadStagingCellX[ index ] = 0;
		squadStagingCellY[ index ] = 0;
		deadlines[ index ] = 0;
		squadRefreshTime[ index ] = 0;
	}

	// Slot positions -1 mean no member position is known yet.
	for ( index = 0; index < 30; index++ )
	{
		squadSlotX[ index ] = -1;
		squadSlotY[ index ] = -1;
		squadSlotTarget[ index ] = 0;
		squadSlotTargetSerial[ index ] = 0;
		squadSlotUnits[ index ] = 0;
		squadSlotRetarget[ index ] = 0;
	}

	game.maxAttack = game.dirIndex[ game.level ];
	// index2 is the number of base lists this level has, used as the modulo below.
	index2 = baseListStarts[ game.level + 1 ] - baseListStarts[ game.level ];
	// The baseListIndex is picked from the range baseListStarts[level] up to, but not including,
	// baseListStarts[level + 1]. For level 1 that is 1 + (0..15) % 2, which gives 1 or 2. Because
	// level + 1 is read from the 7-entry table, level must not exceed 5.
	baseListIndex = (byte) ( baseListStarts[ game.level ] + ( game.random.nextInt() & 0xf ) % index2 );
	trainPlanBase = 0;
	trainPlanRange = 0;
	scriptLoopStep = -1;
	// centre the view on the level's start position
	game.cameraCol = (short) ( cameraStarts[ game.level ][ 0 ] - game.viewCols / 2 );
	game.cameraRow = (short) ( cameraStarts[ game.level ][ 1 ] - game.viewRows / 2 );
	if ( game.cameraCol < 0 )
	{
		game.cameraCol = 0;
	}
	if ( game.cameraRow < 0 )
	{
		game.cameraRow = 0;
	}
	// Starting stocks are stored divided by 10; a byte of 15 becomes 150.
	game.playerStats[ 0 ] = (short) ( startStocks[ scriptRow ][ 0 ] * 10 );
	game.playerStats[ 1 ] = (short) ( startStocks[ scriptRow ][ 1 ] * 10 );
	game.enemyStats[ 0 ] = (short) ( startStocks[ scriptRow ][ 2 ] * 10 );
	game.enemyStats[ 1 ] = (short) ( startStocks[ scriptRow ][ 3 ] * 10 );
	if ( game.level == 0 )
	{
		game.buildMenuKinds = levelBuildKinds[ 0 ];
		game.kind3UnitTypes = levelTrainTypes[ 0 ];
	}
	else if ( game.level == 1 )
	{
		game.buildMenuKinds = levelBuildKinds[ 1 ];
		game.kind3UnitTypes = levelTrainTypes[ 1 ];
	}
	else
	{
		game.buildMenuKinds = levelBuildKinds[ 2 ];
		game.kind3UnitTypes = levelTrainTypes[ 2 ];
	}
	// Level 0 has an empty building list, so kind3LastRow becomes -1 there.
	game.lastBuildMenuRow = (byte) ( game.buildMenuKinds.length - 1 );
	game.kind3LastRow = (byte) ( game.kind3UnitTypes.length - 1 );
}
catch ( Exception exception )
{
	}
}

/**
 * Places the level's initial units from spawnGroups[scriptRow]. Entries with invalid codes are
 * skipped.
 */
final void spawnUnits()
{
	try
{
	// each spawn group entry is four bytes: code, spawn point, side, order
	for ( index = 0; index < spawnGroups[ scriptRow ].length / 4; index++ )
	{
		spawnCode = spawnGroups[ scriptRow ][ index * 4 ];
		decodeSpawnCode();
		if ( spawnCodeValid )
		{
			spawnMultiplier = (byte) sizeCode;
			groupB = (byte) mixBase;
			requestedPoint = spawnGroups[ scriptRow ][ index * 4 + 1 ];
			spawnSide = spawnGroups[ scriptRow ][ index * 4 + 2 ];
			// Unlike scripted spawns, initial spawns carry their own side and team.
			spawnTeam = spawnGroups[ scriptRow ][ index * 4 + 3 ];
			spawnFormation();
		}
	}
}
catch ( Exception exception )
{
	}
}

/**
 * Decodes spawnCode. Bits 5 to 6 give mixBase 0, 3 or 6, and bits 0 to 1 give sizeCode 1 to 4. A
 * code with bits 5 to 6 clear leaves spawnCodeValid false, and the caller spawns nothing.
 */
final void decodeSpawnCode()
{
	spawnCodeValid = false;
	// bits 5..6 select the formation base, bits 0..1 the multiplier
	if ( ( spawnCode & 0x60 ) == 32 )
	{
		mixBase = 0;
		spawnCodeValid = true;
	}
	if ( ( spawnCode & 0x60 ) == 64 )
	{
		mixBase = 3;
		spawnCodeValid = true;
	}
	if ( ( spawnCode & 0x60 ) == 96 )
	{
		mixBase = 6;
		spawnCodeValid = true;
	}
	if ( ( spawnCode & 3 ) == 0 )
	{
		sizeCode = 1;
	}
	if ( ( spawnCode & 3 ) == 1 )
	{
		sizeCode = 2;
	}
	if ( ( spawnCode & 3 ) == 2 )
	{
		sizeCode = 3;
	}
	if ( ( spawnCode & 3 ) == 3 )
	{
		sizeCode = 4;
	}
}

/**
 * Places one group of units near a spawn point from the fields set by decodeSpawnCode and the
 * caller. It sets each unit's team to spawnTeam. It stops at the first unit that cannot be placed.
 */
final void spawnFormation()
{
	// With base 0, 3 or 6 plus 0..2, each base picks one of three consecutive rows of spawnMixes.
	// Each row is a list of (type index, count) pairs.
	spawnMixRow = (byte) ( groupB + ( game.random.nextInt() & 0xf ) % 3 );
	spawnMixSize = (byte) ( spawnMixes[ spawnMixRow ].length / 2 );
	if ( requestedPoint == -1 )
	{
		// A spawn point of -1 means a random one. spawnPoints rows hold x,y pairs, so the
		// number of points is half the row length.
		spawnPoint = (byte) ( ( game.random.nextInt() & 0xf ) % ( spawnPoints[ game.level ].length / 2 ) );
	}
	else
	{
		spawnPoint = requestedPoint;
	}
	for ( loopI = 0; loopI < spawnMixSize; loopI++ )
	{
		// The mix count times the multiplier. For example, count 2 with multiplier 3 gives 6.
		repeatCount = (byte) ( spawnMixes[ spawnMixRow ][ loopI * 2 + 1 ] * spawnMultiplier );
		if ( spawnMultiplier == 4 && spawnSide == 1 )
		{
			// Enemy groups with multiplier 4 are cut to an eighth of the scaled count, that is
			// half the mix count. For example, count 2 gives 8 / 8 = 1.
			repeatCount = (byte) ( repeatCount / 4 / 2 );
		}
		if ( spawnSide == 0 )
		{
			// Player groups shrink as difficulty rises. Count 6 gives 6 * 4 / 6 = 4 at
			// levelDifficulty 0 and 24 / 10 = 2 at levelDifficulty 2.
			repeatCount = (byte) ( repeatCount * 4 / ( 6 + levelDifficulty * 2 ) );
		}
		if ( spawnSide == 0 )
		{
			// groupB has served as the mix base above and now becomes the unit type, chosen from
			// the side's type table.
			groupB = GameWorld.playerUnitTypes[ spawnMixes[ spawnMixRow ][ loopI * 2 ] ];
		}
		else
		{
			groupB = GameWorld.enemyUnitTypes[ spawnMixes[ spawnMixRow ][ loopI * 2 ] ];
		}
		for ( loopJ = 0; loopJ < repeatCount; loopJ++ )
		{
			// The skipCosts flag is set only for the duration of each spawnUnit call. A result of
			// -1 means no unit was placed.
			game.skipCosts = true;
			// Both sides search outward from the same point; spawnUnit spreads the group into free
			// tiles around it.
			byte unit = spawnUnit( spawnSide, groupB,
			                spawnPoints[ game.level ][ spawnPoint * 2 ],
			                spawnPoints[ game.level ][ spawnPoint * 2 + 1 ],
			                (byte) 7, (byte) 0 );
			game.skipCosts = false;
			if ( unit == -1 )
			{
				return;
			}
			// Overrides any team the spawn gave the unit, so scripted groups join their AI team.
			game.unitTeam[ unit ] = spawnTeam;
		}
	}
}

final void countCellOccupants()
{
	try
{
	// Both counters are reset first, so a cell index that throws leaves them at 0 and the cell
	// looks empty.
	cellPlayerUnits = 0;
	cellPlayerBuildings = 0;
	// Each cell list ends at its first zero, and at most 50 slots are counted. cellY and
	// cellX must be set before the call.
	for ( cellPos = 0; cellPos < 50 && game.sectorUnits[ cellY ][ cellX ][ cellPos ] != 0; cellPos++ )
	{
		cellPlayerUnits++;
	}
	for ( cellPos = 0; cellPos < 50 && game.sectorBuildings[ cellY ][ cellX ][ cellPos ] != 0; cellPos++ )
	{
		cellPlayerBuildings++;
	}
	cellPlayerTotal = (byte) ( cellPlayerBuildings + cellPlayerUnits );
}
catch ( Exception exception )
{
	}
}

final void splitCellIndex()
{
	// The sector grid is 6 columns wide. For example, sector 17 is column 5, row 2.
	cellNumberCol = (byte) ( cellNumber % 6 );
	cellNumberRow = (byte) ( cellNumber / 6 );
}

final void applyVariance()
{
	// spreads amount by up to variancePercent percent either way
	varianceRange = amount * variancePercent / 100;
	// For variancePercent 20 and amount 70, the range is 14 and the result lies in 56..83. The &
	// 0xfff keeps the random base non-negative.
	if ( varianceRange > 0 )
	{
		// The offset is (0 .. 2*range-1) - range. For amount 200 at 10 percent, the range is
		// 20 and the result falls in 180..219. A range of 0 or less, from small or negative
		// inputs, leaves amount unchanged.
		amount = amount + ( game.random.nextInt() & 0xfff ) % ( varianceRange << 1 ) - varianceRange;
	}
}

final void triggerEvent( byte trigger, byte eventId )
{
	// objectivesPage is recorded for these ids even while events are locked.
	if ( eventId == 1 || eventId == 2 || eventId == 4 || eventId == 6 || eventId == 9 || eventId == 9 || eventId == 9
	                || eventId == 11 || eventId == 13 || eventId == 15 || eventId == 17 )
	{
		// This runs before the lock check, so prerender's steps can still change objectivesPage;
		// loadLevel then resets it to 0 on a fresh level.
		this.objectivesPage = eventId;
	}
	if ( eventsLocked )
	{
		return;
	}
	// Triggers 20 and 21 both queue the event and switch to state 6. Any other trigger only
	// affects objectivesPage.
	if ( trigger == 20 )
	{
		// The event id is the text.dat record to show. runMenu blocks in its own loop until the
		// player dismisses the page.
		pageIndex = eventId;
		runMenu( (byte) 6, (byte) -1 );
		return;
	}
	if ( trigger == 21 )
	{
		pageIndex = eventId;
		runMenu( (byte) 6, (byte) -1 );
	}
}

/**
 * Counts the live buildings of side sideSel per kind, and its live units other than types [5] and
 * [6] of the side's table. The results go to the kind counters and unitCount for the rule checks.
 */
final void countUnits()
{
	kind5Count = 0;
	kind6Count = 0;
	kind2Count = 0;
	kind3Count = 0;
	kind1Count = 0;
	kind7Count = 0;
	kind4Count = 0;
	unitCount = 0;
	// side 0 owns slots 1..50, side 1 owns slots 51..100
	if ( sideSel == 0 )
	{
		rangeLo = 1;
		rangeHi = 50;
		kindTable = GameWorld.playerBuildingKinds;
	}
	else
	{
		rangeLo = 51;
		rangeHi = 100;
		kindTable = GameWorld.enemyBuildingKinds;
	}
	// Building slots 1 to 50 belong to side 0 and 51 to 100 to side 1, matching constructBuilding.
	for ( loopCell = rangeLo; loopCell <= rangeHi; loopCell++ )
	{
		if ( game.buildingHealth[ loopCell ] != 0 )
		{
			if ( game.buildingKind[ loopCell ] == kindTable[ 1 ] )
			{
				kind5Count++;
			}
			else if ( game.buildingKind[ loopCell ] == kindTable[ 2 ] )
			{
				kind6Count++;
			}
			else if ( game.buildingKind[ loopCell ] == kindTable[ 3 ] )
			{
				kind2Count++;
			}
			else if ( game.buildingKind[ loopCell ] == kindTable[ 4 ] )
			{
				kind3Count++;
			}
			else if ( game.buildingKind[ loopCell ] == kindTable[ 0 ] )
			{
				kind1Count++;
			}
			else if ( game.buildingKind[ loopCell ] == kindTable[ 5 ] )
			{
				kind4Count++;
			}
			else if ( game.buildingKind[ loopCell ] == kindTable[ 6 ] )
			{
				kind7Count++;
			}
		}
	}
	if ( sideSel == 0 )
	{
		rangeLo = 1;
		rangeHi = 50;
		kindTable = GameWorld.playerUnitTypes;
	}
	else
	{
		rangeLo = 51;
		rangeHi = 100;
		kindTable = GameWorld.enemyUnitTypes;
	}
	for ( loopCell = rangeLo; loopCell <= rangeHi; loopCell++ )
	{
		// Any non-zero hitPoints counts, including the -1 that removeUnit sets.
		if ( game.hitPoints[ loopCell ] != 0 && game.unitTypes[ loopCell ] != kindTable[ 6 ]
		                && game.unitTypes[ loopCell ] != kindTable[ 5 ] )
		{
			unitCount++;
		}
	}
}

/**
 * Sets levelLost from side 0's counts. Rule 0: no units and none of table kinds 0, 1 or 2. Rule 1:
 * no kind-0 building. Rule 2: no units. Rule 3: no kind-1 or kind-2 building.
 */
final void checkDefeat()
{
	levelLost = false;
	sideSel = 0;
	countUnits();
	if ( defeatCondition == 0 )
	{
		if ( unitCount == 0 && kind1Count == 0 && kind6Count == 0 && kind5Count == 0 )
		{
			levelLost = true;
		}
	}
	else if ( defeatCondition == 1 )
	{
		if ( kind1Count == 0 )
		{
			levelLost = true;
		}
	}
	else if ( defeatCondition == 2 )
	{
		if ( unitCount == 0 )
		{
			levelLost = true;
		}
	}
	else if ( defeatCondition == 3 && kind5Count == 0 && kind6Count == 0 )
	{
		levelLost = true;
	}
}

/**
 * Sets levelWon from side 1's counts with the same rules as checkDefeat, except that rule 0 needs
 * every counted building kind gone as well as all units.
 */
final void checkVictory()
{
	levelWon = false;
	sideSel = 1;
	countUnits();
	if ( victoryCondition == 0 )
	{
		if ( unitCount == 0 && kind1Count == 0 && kind6Count == 0 && kind5Count == 0 && kind2Count == 0
		                && kind3Count == 0 && kind4Count == 0 && kind7Count == 0 )
		{
			levelWon = true;
		}
	}
	else if ( victoryCondition == 1 )
	{
		if ( kind1Count == 0 )
		{
			levelWon = true;
		}
	}
	else if ( victoryCondition == 2 )
	{
		if ( unitCount == 0 )
		{
			levelWon = true;
		}
	}
	else if ( victoryCondition == 3 && kind5Count == 0 && kind6Count == 0 )
	{
		levelWon = true;
	}
	if ( levelWon )
	{
		// Levels 0..4 each queue their own event through trigger 20. At level 5 or above,
		// levelWon is set but no event is raised.
		if ( game.level == 0 )
		{
			triggerEvent( (byte) 20, (byte) 5 );
			return;
		}
		if ( game.level == 1 )
		{
			triggerEvent( (byte) 20, (byte) 8 );
			return;
		}
		if ( game.level == 2 )
		{
			triggerEvent( (byte) 20, (byte) 10 );
			return;
		}
		if ( game.level == 3 )
		{
			triggerEvent( (byte) 20, (byte) 14 );
			return;
		}
		if ( game.level == 4 )
		{
			triggerEvent( (byte) 20, (byte) 16 );
		}
	}
}

/**
 * Only stores the world. loadResources must run before any other method, since it allocates the
 * arrays they index.
 */
public BattleLogic( GameWorld world )
{
	this.game = world;
}


    public final void loadResources()
    {
        try
        {
            // loadArrays must run first, because the squad arrays it allocates are used by
            // initLevel during later level loads.
            loadArrays();
            loadCampaignMap();
            System.gc();
            this.game.getWidth();
            this.game.getHeight();
            // The layout is fixed at a 240 by 320 display at the origin, whatever getWidth and
            // getHeight report.
            this.game.displayWidth = 240;
            this.game.displayHeight = 320;
            this.game.displayX = 0;
            this.game.displayY = 0;
            this.game.playfieldX = this.game.displayX;
            // The view is the screen minus the top bar (panelLayoutY[0]) and the bottom bar
            // (panelLayoutY[4]).
            this.game.playfieldY = (short) (this.game.displayY + panelLayoutY[0]);
            this.game.playfieldWidth = this.game.displayWidth;
            this.game.playfieldHeight = (short) (this.game.displayHeight - panelLayoutY[0] - panelLayoutY[4]);
            // tiles are 22 by 11 pixels
            this.game.viewCols = (byte) (this.game.playfieldWidth / 22 + 1);
            this.game.viewRows = (byte) (this.game.playfieldHeight / 11 + 1);
            // The cursor starts at the middle of the view. That position is also kept as the
            // scroll anchor that runMiniMap restores.
            this.game.cursorCol = (short) (this.game.viewCols >> 1);
            this.game.cursorRow = (short) (this.game.viewRows >> 1);
            this.game.scrollStartCol = this.game.cursorCol;
            this.game.scrollStartRow = this.game.cursorRow;
            // The extra tile column and row overhang the view. With a 240-pixel view, 11 columns
            // of 22 give 242 pixels, so overhangX is 2.
            this.game.overhangX = (short) (this.game.viewCols * 22 - this.game.playfieldWidth);
            this.game.overhangY = (short) (this.game.viewRows * 11 - this.game.playfieldHeight);
            // Five effect slots for each visible tile.
            this.game.cellEffects = new byte[this.game.viewRows][this.game.viewCols][5];
            this.actionCodes[3] = new byte[3];
            this.actionCodes[3][0] = 14;
            this.actionCodes[3][1] = 16;
            this.actionCodes[3][2] = 17;
        }
        catch (Exception e1) {}
        // textData and lineStarts must exist before loadText and initPages run, so they are
        // allocated outside the try above.
        textData = new byte[10000];
        lineStarts = new short[300];
        // Object sprite metrics for 170 entries, and building footprint metrics (site*) for 37
        // kinds. All are read from /array_obj.dat in the order below.
        this.game.spriteIndex = new byte[170];
        this.game.spriteWidth = new byte[170];
        this.game.heights = new byte[170];
        this.game.anchorX = new byte[170];
        this.game.anchorY = new byte[170];
        this.game.spriteRegionX = new short[170];
        this.game.spriteRegionY = new byte[170];
        this.game.barOffsetY = new byte[37];
        this.game.siteWidth = new byte[37];
        this.game.siteHeight = new byte[37];
        this.game.siteAnchorX = new byte[37];
        this.game.siteAnchorY = new byte[37];
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/array_obj.dat"));
        try
        {
            for (int i = 0; i < this.game.spriteIndex.length; i++)
            {
                this.game.spriteIndex[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.spriteWidth.length; i++)
            {
                this.game.spriteWidth[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.heights.length; i++)
            {
                this.game.heights[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.anchorX.length; i++)
            {
                this.game.anchorX[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.anchorY.length; i++)
            {
                this.game.anchorY[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.spriteRegionX.length; i++)
            {
                // Read unsigned, so the x origin covers 0 to 255.
                this.game.spriteRegionX[i] = (short) (stream.readByte() & 0xff);
            }
            for (int i = 0; i < this.game.spriteRegionY.length; i++)
            {
                this.game.spriteRegionY[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.barOffsetY.length; i++)
            {
                this.game.barOffsetY[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.siteWidth.length; i++)
            {
                this.game.siteWidth[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.siteHeight.length; i++)
            {
                this.game.siteHeight[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.siteAnchorX.length; i++)
            {
                this.game.siteAnchorX[i] = stream.readByte();
            }
            for (int i = 0; i < this.game.siteAnchorY.length; i++)
            {
                this.game.siteAnchorY[i] = stream.readByte();
            }
            stream.close();
        }
        catch (Exception e1) {}
        System.gc();
        ResourceIndex resources = new ResourceIndex();
        this.game.siteMask = resources.siteMasks;
        try
        {
            // Sprite slots are filled from two sources: the records of /fileN.dat files, placed by
            // ResourceIndex.fileImageIds, and the stand-alone PNG sheets below.
            this.game.sprites = new Image[127];
            int barStart = 0;
            int progress = 0;
            int barEnd = 0;
            resourceFileIndex = 0;
            // A failure in one file is caught inside the loop, so the remaining files still load.
            while (resourceFileIndex < resources.fileImageIds.length)
            {
                try
                {
                    DataInputStream fileStream = new DataInputStream(getClass()
                            .getResourceAsStream("/file" + resourceFileIndex + ".dat"));
                    this.fileRecordIndex = 0;
                    int highByte;
                    // each record: 16-bit length (high byte 255 ends the file), then PNG data
                    while (this.fileRecordIndex <= resources.fileImageIds[resourceFileIndex].length
                            && (highByte = fileStream.readByte() & 0xff) != 255)
                    {
                        // The record size is big-endian from the high byte just read and the next
                        // byte.
                        short size = (short) (highByte << 8 | fileStream.readByte() & 0xff);
                        byte[] data = new byte[size];
                        fileStream.read(data, 0, size);
                        try
                        {
                            this.game.sprites[resources.fileImageIds[resourceFileIndex][this.fileRecordIndex]] = Image.createImage(data, 0, size);
                        }
                        catch (Exception e1) {}
                        System.gc();
                        // The loading bar grows 2 px per image and is pushed to the screen after
                        // each one.
                        progress += 2;
                        this.game.graphics.setColor(5197619);
                        this.game.graphics.fillRect(2, this.game.displayHeight - 5, progress, 3);
                        this.game.repaint();
                        this.fileRecordIndex++;
                    }
                    fileStream.close();
                    System.gc();
                }
                catch (Exception e1) {}
                resourceFileIndex++;
            }
            String[] names = {"icons", "font", "buttons", "menu_main_1", "menu_main_2", "copyright"};
            // These slots are fixed by the drawing code: 63 for HUD icons, 64 for the bitmap font,
            // 88 for the button sheet render compares against, and 85 for the sheet whose presence
            // enables the menu art.
            byte[] slots = {63, 64, 88, 80, 81, 85};
            String folder = "/graphics/";
            pngIndex = 0;
            while (pngIndex < names.length)
            {
                try
                {
                    this.game.sprites[slots[pngIndex]] = Image.createImage(folder + names[pngIndex] + ".png");
                }
                catch (Exception e1) {}
                System.gc();
                pngIndex++;
            }
        }
        catch (Exception e1) {}
        try
        {
            // The menu music is created once, and its volume and loop count come from the game
            // settings.
            this.game.music = new SoundPlayer("entry.mid", "audio/midi");
            this.game.music.setVolume(this.game.soundVolume);
            this.game.music.setLoopCount(this.game.musicLoopCount);
            System.gc();
            // loadText must come after textData is allocated above.
            loadText();
            loadStage = 0;
            System.gc();
            loadStrings();
            System.gc();
            // showPanel and showingPanel follow from whether sprite slots 66 and 26 loaded.
            // loadLevel reads the ground overlay file only when showingPanel is set.
            if (this.game.sprites[66] != null)
            {
                this.game.showPanel = true;
            }
            if (this.game.sprites[26] != null)
            {
                this.game.showingPanel = true;
            }
            // Unit arrays are indexed by unit slot. spawnUnit uses slots 1 to 50 for side 0 and 51
            // to 100 for side 1.
            this.game.unitSerial = new byte[this.unitSlotCount];
            this.game.unitTypes = new byte[this.unitSlotCount];
            this.game.unitMaxHp = new byte[this.unitSlotCount];
            this.game.unitTileX = new byte[this.unitSlotCount];
            this.game.unitTileY = new byte[this.unitSlotCount];
            this.game.nextX = new byte[this.unitSlotCount];
            this.game.nextY = new byte[this.unitSlotCount];
            this.game.pixelOffsetX = new byte[this.unitSlotCount];
            this.game.pixelOffsetY = new byte[this.unitSlotCount];
            this.game.facing = new byte[this.unitSlotCount];
            this.game.stepRow = new byte[this.unitSlotCount];
            this.game.stepFrame = new byte[this.unitSlotCount];
            this.game.walkFrame = new byte[this.unitSlotCount];
            this.game.unitGroup = new byte[this.unitSlotCount];
            this.game.attackerIds = new byte[this.unitSlotCount];
            this.game.engaged = new byte[this.unitSlotCount];
            this.game.shotOriginX = new byte[this.unitSlotCount];
            this.game.shotOriginY = new byte[this.unitSlotCount];
            this.game.shotVelocityX = new short[this.unitSlotCount];
            this.game.shotVelocityY = new short[this.unitSlotCount];
            this.game.shotDirX = new byte[this.unitSlotCount];
            this.game.shotDirY = new byte[this.unitSlotCount];
            this.game.shotPixelX = new short[this.unitSlotCount];
            this.game.shotPixelY = new short[this.unitSlotCount];
            this.game.attackTimer = new byte[this.unitSlotCount];
            this.game.attackDir = new byte[this.unitSlotCount];
            this.game.shotTargetX = new byte[this.unitSlotCount];
            this.game.shotTargetY = new byte[this.unitSlotCount];
            this.game.hitState = new byte[this.unitSlotCount];
            this.game.pathLength = new byte[this.unitSlotCount];
            // Each unit can hold a path of up to 50 steps.
            this.game.pathXs = new byte[this.unitSlotCount][50];
            this.game.pathYs = new byte[this.unitSlotCount][50];
            this.game.pathStep = new byte[this.unitSlotCount];
            this.game.unitTeam = new byte[this.unitSlotCount];
            this.game.unitAiSlot = new byte[this.unitSlotCount];
            this.game.buildingSide = new byte[buildingSlotCount];
            this.game.buildingSerial = new byte[buildingSlotCount];
            this.game.buildingKind = new byte[buildingSlotCount];
            this.game.buildingX = new byte[buildingSlotCount];
            this.game.buildingY = new byte[buildingSlotCount];
            this.game.buildingHealth = new byte[buildingSlotCount];
            this.game.buildingProduct = new byte[buildingSlotCount];
            this.game.buildingState = new byte[buildingSlotCount];
            this.game.buildingProgress = new byte[buildingSlotCount];
            this.game.buildingGarrison = new byte[buildingSlotCount];
            this.game.buildingMenuRow = new byte[buildingSlotCount];
            this.game.buildingTeam = new byte[buildingSlotCount];
            this.game.buildingSectorX = new byte[buildingSlotCount];
            this.game.buildingSectorY = new byte[buildingSlotCount];
            this.game.buildingTag = new byte[buildingSlotCount];
            // Per sector cell lists of unit and building slots, ended by a 0 entry. Side-1
            // buildings start at position 50 of their cell's list.
            this.game.sectorUnits = new byte[6][6][this.unitSlotCount];
            this.game.sectorBuildings = new byte[6][6][this.unitSlotCount];
            topPanelImage = Image.createImage(this.game.displayWidth, panelLayoutY[0]);
            topPanelGraphics = topPanelImage.getGraphics();
            bottomPanelImage = Image.createImage(this.game.displayWidth, panelLayoutY[4]);
            bottomPanelGraphics = bottomPanelImage.getGraphics();
            System.gc();
            // The two frame images are created only when one of the panel flags is set.
            if (this.game.showingPanel || this.game.showPanel)
            {
                this.game.frameImages[0] = Image.createImage(this.game.viewCols * 22, this.game.viewRows * 11);
                this.game.frameImages[1] = Image.createImage(this.game.viewCols * 22, this.game.viewRows * 11);
                this.game.frameGraphics[0] = this.game.frameImages[0].getGraphics();
                this.game.frameGraphics[1] = this.game.frameImages[1].getGraphics();
                this.game.frameImages[0].getHeight();
                this.game.frameImages[0].getWidth();
            }
            System.gc();
            // These maps take their size from mapHeight and mapWidth as they stand after
            // loadText and loadStrings have run above.
            this.game.overlayMap = new byte[this.game.mapHeight][this.game.mapWidth];
            this.game.collisionMap = new byte[this.game.mapHeight][this.game.mapWidth];
            this.game.map = new byte[this.game.mapHeight][this.game.mapWidth];
            // This draws the full-width bar (displayWidth - 4 pixels) once loading has reached this
            // point.
            this.game.graphics.fillRect(2, this.game.displayHeight - 5, this.game.displayWidth - 4, 3);
            this.game.repaint();
        }
        catch (Exception e1) {}
    }

    /**
     * Runs a short scripted battle drawn onto a 1 by 1 image, so the simulation and render paths
     * execute without showing anything. eventsLocked is true while it runs, and levelDifficulty is
     * restored at the end.
     */
    final void prerender()
    {
        eventsLocked = true;
        byte savedMode = this.levelDifficulty;
        byte savedUnlocked = game.unlockedLevel;
        Image image = Image.createImage(1, 1);
        Graphics graphics = image.getGraphics();
        // loadLevel(1) loads map and stats; also marks level 1 unlocked, which the end of this
        // method undoes.
        loadLevel((byte) 1);
        this.levelDifficulty = 2;
        // Clears the map and units that loadLevel placed, so only the hand-placed units below take
        // part.
        resetMap();
        resetUnits();
        int col = 0;
        int row = 0;
        game.cameraCol = 27;
        game.cameraRow = 26;
        int spawned = 0;
        // Side 0 gets slots 1 to 6 along row 26 and side 1 gets slots 51 to 55 along row 31. The
        // unit types cover a spread of each side's types.
        spawnUnit((byte) 0, (byte) 0, (byte) 27, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 0, (byte) 28, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 1, (byte) 29, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 2, (byte) 30, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 3, (byte) 31, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 0, (byte) 5, (byte) 32, (byte) 26, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 6, (byte) 33, (byte) 31, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 7, (byte) 34, (byte) 31, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 8, (byte) 35, (byte) 31, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 9, (byte) 36, (byte) 31, (byte) 0, (byte) 0);
        spawnUnit((byte) 1, (byte) 11, (byte) 37, (byte) 31, (byte) 0, (byte) 0);
        game.frameCount = 0;
        // Slots 1 to 6 are alive, so prepareBattle marks those six. applyScenario(51) then aims
        // each of them at the first side-1 unit.
        prepareBattle((byte) 1);
        applyScenario((byte) 51);
        int progress = 0;
        // run the battle off-screen for a while, drawing a progress bar
        for (int pass = 0; pass < 50; pass++)
        {
            game.updateUnits();
            // Jumping frameCount by 1000 makes every scheduled AI time expire within a pass or
            // two.
            game.frameCount += 1000;
            update();
            // The 1 by 1 image hides the drawing but still runs the full draw path.
            game.doDraw(graphics);
            progress += 3;
            game.graphics.setColor(755585);
            game.graphics.fillRect(2, game.displayHeight - 5, progress, 3);
            game.repaint();
        }
        // frameCount is reset so that play after prerendering starts from zero.
        game.frameCount = 0;
        this.levelDifficulty = savedMode;
        // Loading the warm-up level must not unlock it in the mission list.
        game.unlockedLevel = savedUnlocked;
        eventsLocked = false;
    }
    /**
     * The warm-up's side-0 units, in the slots from first on, take the marks a player's attack
     * order gives (GameWorld.keyPressed's tap on an enemy).
     */
    final void prepareBattle(byte first)
    {
        // The loop stops at the first dead or free slot, so only an unbroken run of live units is
        // marked.
        for (int unit = first; this.game.hitPoints[unit] > 0; unit++)
        {
            this.game.orderPhase[unit] = 1;
            this.game.unitOrder[unit] = 2;
        }
    }

    /** Every marked warm-up unit attacks the unit in slot target. */
    final void applyScenario(byte target)
    {
        // The loop stops at the first slot whose orderPhase is not 1, so only the run marked by
        // prepareBattle gets the target.
        for (int unit = 1; this.game.orderPhase[unit] == 1; unit++)
        {
            this.game.orderTarget[unit] = target;
        }
    }

    /**
     * Draws the current screen into g and returns entryCount for runMenu's cursor wrapping.
     * Full-screen menus are drawn when not playing or on screen 2. Overlays on the running game
     * are drawn for screens 3, 5, 6, 7 and 9. Any exception ends the drawing but still returns
     * entryCount.
     */
    final short render(Graphics g) {
        
        // buttonArt is reused for several values below: the button art part, then the y of the
        // page arrows.
        int unitType = 0, buttonArt = 0, pictureCount = 0, overlap = 0, trim = 0;
        // kept across the buttons of screen 7, the fallback drawing reuses the last value
        int segment = 0;
        int x = 0, y = 0;

        try {
            if (!game.playing || currentScreen == 2) {
                
                // actionCodes has rows for screens 0 to 7 only. Screens 8 and 9 get entryCount
                // elsewhere or keep the previous value.
                if (actionCodes.length > currentScreen) {
                    entryCount = (byte) actionCodes[currentScreen].length;
                }
                if (currentScreen == 4) {
                    // Screen 4 shows unlockedLevel + 1 entries, and the drawing loop stops at row unlockedLevel.
                    entryCount = (byte) (game.unlockedLevel + 1);
                }
                
                //background
                g.setColor(colorCodes[0]);
                // Clears the whole display to the menu background before any layer is drawn.
                g.fillRect(game.displayX, game.displayY, game.displayWidth, game.displayHeight);
                
                g.setColor(0);
                // The horizontal centre of the display. The page arrows sit 5 px either side of
                // it.
                short centerX = (short)(game.displayX + (game.displayWidth >> 1));
                
                // Layers 0 to 2 are background art. Screens 2, 8 and 9 skip layer 2.
                for (byte layer = 0; layer <= 2; layer++) {
                    if (((currentScreen == 2) || (currentScreen == 8) || (currentScreen == 9)) && (layer == 2)) {
                        continue;
                    }
                    // The art is drawn only when sheet 85 loaded; otherwise the plain background
                    // stays.
                    if (game.sprites[85] != null) {
                        if (layer == 1) {
                            if (((currentScreen == 4) || (currentScreen == 8)) || (currentScreen == 9)) {
                                continue;
                            }
                            if ((game.stage == 1) || (game.stage == 2)) {
                                continue;
                            }
                        }
                        // On displays up to 128 px high these layers are skipped, and the text box
                        // is enlarged to fill the freed space.
                        if ((game.displayHeight <= 128) && (((currentScreen == 2) && (layer == 1)) || ((currentScreen == 0) && (layer == 2)))) {
                            boxY = (short)(game.displayY + 5);
                            boxHeight = (short)(game.displayHeight - 20);
                            continue;
                        }
                        // Layer b0 is repeated menuArtRepeats[b0] times, menuArtSpacing[b0] px apart
                        // vertically.
                        for (byte repeat = 0; repeat < menuArtRepeats[layer]; repeat++) {
                            int layerX = game.displayX + menuArtX[layer];
                            int layerY = game.displayY + menuArtY[layer] + (menuArtSpacing[layer] * repeat);
                            if (game.sprites[menuArtSprite[layer] + 80] != null) {
                                if (layer == 2) {
                                    if (currentScreen != 4) {
                                        // This layer sits 5 px above the bottom edge.
                                        g.drawImage(game.sprites[menuArtSprite[layer] + 80], layerX - menuArtSourceX[layer], (game.displayY + game.displayHeight) - 5, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                } else {
                                    g.drawImage(game.sprites[menuArtSprite[layer] + 80], layerX - menuArtSourceX[layer], layerY - menuArtSourceY[layer], Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
                
                //draw menu
                if ((currentScreen == 5) || (currentScreen == 3) || (currentScreen == 0) || (currentScreen == 4) || (currentScreen == 1)) {
                    
                    // One button per row of the screen's actionCodes. On screen 4 the loop stops
                    // after the unlocked levels.
                    for (byte row = 0; row < actionCodes[currentScreen].length; row++) {
                        // Buttons are placed as if 135 px wide and centred on the display.
                        x = game.displayX + (game.displayWidth - 135) / 2;
                        y = game.displayY + menuArtY[3] + (menuArtSpacing[3] * row);
                        if (currentScreen == 4) {
                            if (row > game.unlockedLevel) {
                                break;
                            }
                            // The level list sits 55 px higher than other menus.
                            y -= 55;
                        }
                        buttonArt = 3;
                        // Part 4 (highlighted) is used only when the button sheet is slot 88.
                        if ((menuArtSprite[3] + 80 == 88) && (row == cursorIndex)) {
                            buttonArt = 4;
                        }
                        overlap = trim = 0;
                        // The button is built from menuArtRepeats[3] + 1 segments. Each segment after the
                        // first skips the source's left 8 px and overlaps the previous one by 8
                        // px. With a width of 40 the segments start at 0, 32 and 56.
                        for (int piece = 0; piece <= menuArtRepeats[3]; piece++) {
                            if (piece >= 1) {
                                overlap = (piece - 1) * 8;
                                trim = 8;
                            }
                            
                            game.drawImageRegion(g, game.sprites[menuArtSprite[buttonArt] + 80], menuArtSourceX[buttonArt] + trim, menuArtSourceY[buttonArt],
                                                 (menuArtWidth[buttonArt] - trim), menuArtHeight[buttonArt], Sprite.TRANS_NONE,
                                                 x + ((menuArtWidth[buttonArt] - 8) * piece) - overlap, y, Graphics.TOP | Graphics.LEFT);
                        }
                        
                        //draw text
                        appendUnitInfo(row);
                        g.setFont(boldFont);
                        // The label is centred 67 px into the button.
                        drawAnchorX = x - menuArtSourceX[3] + 67;
                        drawY = y - menuArtSourceY[3] + (menuArtHeight[3] >> 1) - (g.getFont().getHeight() >> 1);
                        
                        drawTextShadowed(g, textBuffer.toString(), drawAnchorX, drawY, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                }
                
                else if (currentScreen == 7) {
                    // Screen 7 draws two buttons side by side for askYesNo, with labels from
                    // actionCodes row 7.
                    for (byte button = 0; button < actionCodes[currentScreen].length; button++) {
                        if (button == 0) {
                            // The left button starts 65 px left of the centre and the right one 10
                            // px right of it.
                            x = game.displayX + (game.displayWidth / 2) - 55 - 10;
                        } else {
                            x = game.displayX + (game.displayWidth / 2) + 10;
                        }
                        y = game.displayY + menuArtY[3] + (menuArtSpacing[3] * 2);
                        buttonArt = 3;
                        if (((menuArtSprite[3] + 80 == 88)) && (button == cursorIndex)) {
                            buttonArt = 4;
                        }
                        overlap = trim = 0;
                        // Without the button sheet, the button is drawn from the line tables
                        // instead.
                        if (game.sprites[menuArtSprite[buttonArt] + 80] != null) {
                            for (segment = 0; segment <= 1; segment += 1) {
                                if (segment >= 1) {
                                    overlap = (segment - 1) * 8;
                                    trim = 8;
                                }
                                
                                game.drawImageRegion(g, game.sprites[menuArtSprite[buttonArt] + 80], menuArtSourceX[buttonArt] + trim, menuArtSourceY[buttonArt], (menuArtWidth[buttonArt] - trim), menuArtHeight[buttonArt], Sprite.TRANS_NONE, x + ((menuArtWidth[buttonArt] - 8) * segment) - overlap, y, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            int iconX = x + ((menuArtWidth[buttonArt] - 8) * segment) - 0;
                            if (buttonArt == 3) {
                                g.setColor(colorCodes[0]);
                            } else {
                                g.setColor(colorCodes[5]);
                            }
                            g.fillRect(iconX + buttonLineX1[1], y + buttonLineY1[1], buttonLineX1[0] + buttonLineX2[0] - 50, buttonLineY1[1] + buttonLineY2[1]);
                            for (int iconY = 0; iconY < buttonLineX1.length; iconY += 1) {
                                if (buttonArt == 3) {
                                    g.setColor(colorCodes[buttonLineColors[iconY]]);
                                } else {
                                    g.setColor(colorCodes[buttonLineColors[iconY] + 5]);
                                }
                                
                                // End points past 50 are shifted 50 px left, folding the outline
                                // to fit a narrower button.
                                int j1 = buttonLineX2[iconY];
                                if (j1 > 50) {
                                    j1 -= 50;
                                }
                                
                                if (buttonLineX1[iconY] < 50) {
                                    g.drawLine(iconX + buttonLineX1[iconY], y + buttonLineY1[iconY], iconX + j1, y + buttonLineY2[iconY]);
                                } else {
                                    g.drawLine(iconX + buttonLineX1[iconY] - 50, y + buttonLineY1[iconY], iconX + j1, y + buttonLineY2[iconY]);
                                }
                            }
                        }
                        
                        g.setFont(boldFont);
                        drawAnchorX = x - menuArtSourceX[3] + 27 + 3;
                        drawY = y - menuArtSourceY[3] + (menuArtHeight[3] >> 1) - (g.getFont().getHeight() >> 1);
                        g.setFont(boldFont);
                        drawTextShadowed(g, strings[actionCodes[currentScreen][button]], drawAnchorX, drawY, Graphics.TOP | Graphics.HCENTER);
                        // The question (strings[labelIndex]) is drawn once, centred one row above
                        // the buttons.
                        if (button == 0) {
                            x = game.displayX + (game.displayWidth / 2);
                            y = game.displayY + menuArtY[3] + (menuArtSpacing[3] * 1);
                            drawAnchorX = x;
                            drawY = y - menuArtSourceY[3] + (menuArtHeight[3] >> 1) - (g.getFont().getHeight() >> 1);
                            g.setFont(boldFont);
                            drawTextShadowed(g, strings[labelIndex], drawAnchorX, drawY, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }

                else if (currentScreen == 2) {
                    // Screen 2 shows the selected building's unit picture (stage 1) or the
                    // building picture (stage 2). A text page is laid out below the picture.
                    if (game.stage == 1) {
                        if (game.buildingKind[game.cursor] == 2) {
                            // Kind 2 buildings list kind2UnitTypes and the rest kind3UnitTypes,
                            // both indexed by the building's menu row.
                            unitType = (game.kind2UnitTypes[game.buildingMenuRow[game.cursor]]);
                            pictureCount = 3;
                        } else {
                            unitType = (game.kind3UnitTypes[game.buildingMenuRow[game.cursor]]);
                            pictureCount = 1;
                        }
                        boxY = (short)(game.displayY + (game.displayHeight / 10));
                        // Frame 7 of the unit's animation is the one shown, centred horizontally.
                        x = game.displayX + (game.displayWidth - game.unitFrameWidths[unitType][7]) / 2;
                        int pictureY = boxY;
                        int baseX = x;
                        int baseY = pictureY;
                        for (byte picture = 0; picture < pictureCount; picture++) {
                            if (pictureCount == 3) {
                                // Kind 2 draws the picture three times at soldierOffsetX/soldierOffsetY; other
                                // kinds draw it once.
                                x = baseX + game.soldierOffsetX[picture];
                                pictureY = baseY + game.soldierOffsetY[picture];
                            }
                            
                            game.drawImageRegion(g, game.sprites[game.unitImageIds[unitType][0]], game.unitFrameX[unitType][7], 0, game.unitFrameWidths[unitType][7], game.unitFrameHeights[unitType][7], Sprite.TRANS_NONE, x, pictureY, Graphics.TOP | Graphics.LEFT);
                        }
                        
                        boxY += game.unitFrameHeights[unitType][7] + (game.displayHeight / 10);
                        // Three gaps of a tenth of the view height surround the picture and the
                        // box. With displayHeight 160 and a 40 px picture, the box starts 72 px down
                        // and is 72 px tall.
                        boxHeight = (short)((game.displayHeight - game.unitFrameHeights[unitType][7] - (game.displayHeight / 10) - (game.displayHeight / 10) - (game.displayHeight / 10)));
                    } else if (game.stage == 2) {
                        unitType = game.buildMenuKinds[game.buildingMenuRow[game.cursor]];
                        boxY = (short)(game.displayY + (game.displayHeight / 10));
                        x = game.displayX + (game.displayWidth - game.spriteWidth[unitType]) / 2;
                        y = boxY;
                        // Kind 7 is drawn twice as tall, with unit 4's frame 1 drawn over it, so
                        // the text box starts one extra height lower.
                        if (unitType == 7) {
                            game.drawImageRegion(g, game.sprites[unitType], game.spriteRegionX[unitType],game.spriteRegionY[unitType], game.spriteWidth[unitType], game.heights[unitType], Sprite.TRANS_NONE, x, (y + game.heights[unitType]), Graphics.TOP | Graphics.LEFT);
                            game.drawImageRegion(g, game.sprites[unitType], game.unitFrameX[4][1], 0, (game.unitFrameWidths[4][1]), (game.unitFrameHeights[4][1]), Sprite.TRANS_NONE, x + (game.unitAnchorX[4][1]), (y - (game.unitAnchorY[4][1])) + (game.heights[unitType]), Graphics.TOP | Graphics.LEFT);
                            
                            boxY += game.heights[unitType] + (game.displayHeight / 10) + game.heights[unitType];
                            boxHeight = (short)((game.displayHeight - game.heights[unitType] - (game.displayHeight / 10) - (game.displayHeight / 10) - (game.displayHeight / 10) - game.heights[unitType]));
                        } else {
                            
                            game.drawImageRegion(g, game.sprites[unitType], 0, 0, game.spriteWidth[unitType], game.heights[unitType], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                            
                            boxY += game.heights[unitType] + (game.displayHeight / 10);
                            boxHeight = (short)((game.displayHeight - game.heights[unitType] - (game.displayHeight / 10) - (game.displayHeight / 10) - (game.displayHeight / 10)));
                        }
                    }
                    // Paged text here scrolls by line from scrollLine, centred in the box.
                    lastIndex = -1;
                    centerText = true;
                    paintPage(g);
                    // The box is reset to the default menu text area, so runMenu's next initPages
                    // does not use the shrunken box.
                    boxY = (short)(game.displayY + menuArtHeight[1] + 5);
                    boxHeight = (short)((game.displayHeight - menuArtHeight[1] - 20));
                    
                    // buttonArt is reused here as the y of the page arrows.
                    buttonArt = game.displayY + game.displayHeight - game.arrowHeights[3] - 6;
                    // canScrollDown and canScrollUp were just recomputed by paintPage.
                    if (canScrollDown) {
                        game.drawImageRegion(g, game.sprites[63], hudIconX[21], hudIconY[21], hudIconWidth[21], hudIconHeight[21], Sprite.TRANS_NONE, centerX - 5, buttonArt, Graphics.TOP | Graphics.LEFT);
                    }
                    if (canScrollUp) {
                        game.drawImageRegion(g, game.sprites[63], hudIconX[20], hudIconY[20], hudIconWidth[20], hudIconHeight[20], Sprite.TRANS_NONE, centerX + 5, buttonArt, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(0);
                    g.setFont(boldFont);
                    // strings[16] is the label drawn at the bottom left.
                    drawTextShadowed(g, strings[16], game.displayX + 11, game.displayY + game.displayHeight - g.getFont().getHeight() - 0, Graphics.TOP | Graphics.LEFT);
                    
                }

                else if (currentScreen == 8) {
                    // Screen 8 is the end-of-level statistics table: three groups of a title row
                    // and two value rows for each side.
                    g.setFont(smallBoldFont);
                    int textHeight = (short)g.getFont().getHeight();
                    int textX = game.displayX + 15 - 1;
                    int textY = game.displayY + (textHeight * 2);
                    int textWidth = (short)(game.displayWidth - 30 - 0);
                    short headerHeight = (short)(textHeight * 9);
                    // The dividers sit at half and three quarters of the table width. With
                    // displayWidth 176 they sit 88 and 125 px right of displayX. firstDividerX also
                    // centers the title.
                    int firstDividerX = textX + ((game.displayWidth - 30) / 2) + 1;
                    int secondDividerX = firstDividerX + ((game.displayWidth - 30) / 4) + 1;
                    // The empty loop stops at the first value r with textHeight * (r + 4) >
                    // displayHeight. For displayHeight 160 and textHeight 14 that is 8, and the clip
                    // below is 8 rows tall.
                    byte remainingHeight;
                    // number of rows that fit into the view
                    for (remainingHeight = 1; (game.displayHeight - ((textHeight * remainingHeight) + (textHeight * 4))) >= 0; remainingHeight++) {
                        
                    }
                    // The table needs nine rows plus five more. If they fit, nothing scrolls and
                    // both arrows are hidden. Otherwise entryCount is the overflow in whole rows:
                    // with displayHeight 160 and textHeight 14, 160 - (126 + 70) = -36 gives 2. An
                    // overflow of exactly 0 gives 0.
                    int overflow;
                    if ((overflow = game.displayHeight - (headerHeight + (textHeight * 5))) > 0) {
                        entryCount = 1;
                        canScrollUp = canScrollDown = false;
                    } else {
                        entryCount = (short)(-overflow / textHeight);
                    }
                    
                    // cursorIndex scrolls the table up by whole rows.
                    int currentY = textY - (cursorIndex * textHeight);
                    
                    //draw title text
                    g.setFont(boldFont);
                    g.setColor(0);
                    // The title depends on whether the last rule check was a win.
                    if (levelWon) {
                        drawTextShadowed(g, strings[71], firstDividerX, game.displayY + 5, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawTextShadowed(g, strings[72], firstDividerX, game.displayY + 5, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    //draw header text and data
                    g.setClip(game.displayX, game.displayY + (textHeight * 2), game.displayWidth, (textHeight * remainingHeight) + 1);
                    g.setFont(smallBoldFont);
                    // Each of the three groups is a title row and two data rows. sideTallies[0] and
                    // sideTallies[1] feed the two value columns, with entries col*2 and col*2+1
                    // belonging to group col.
                    for (byte col = 0; col < 3; col++) {
                        g.drawRect(textX, currentY, textWidth, textHeight);
                        // Group titles come from strings 88 to 90, and row labels from strings 91
                        // to 96.
                        drawTextShadowed(g, strings[col + 88], firstDividerX, currentY, Graphics.TOP | Graphics.HCENTER);
                        currentY += textHeight;
                        g.drawRect(textX, currentY, textWidth, textHeight);
                        drawTextShadowed(g, strings[(col * 2) + 91], textX + 2, currentY, Graphics.TOP | Graphics.LEFT);
                        drawTextShadowed(g, "" + game.sideTallies[0][(col * 2) + 0], firstDividerX + 2, currentY, Graphics.TOP | Graphics.LEFT);
                        drawTextShadowed(g, "" + game.sideTallies[1][(col * 2) + 0], secondDividerX + 2, currentY, Graphics.TOP | Graphics.LEFT);
                        g.drawLine(firstDividerX, currentY, firstDividerX, (currentY + textHeight) + textHeight);
                        g.drawLine(secondDividerX, currentY, secondDividerX, (currentY + textHeight) + textHeight);
                        currentY += textHeight;
                        g.drawRect(textX, currentY, textWidth, textHeight);
                        drawTextShadowed(g, strings[(col * 2) + 92], textX + 2, currentY, Graphics.TOP | Graphics.LEFT);
                        drawTextShadowed(g, "" + game.sideTallies[0][(col * 2) + 1], firstDividerX + 2, currentY, Graphics.TOP | Graphics.LEFT);
                        drawTextShadowed(g, "" + game.sideTallies[1][(col * 2) + 1], secondDividerX + 2, currentY, Graphics.TOP | Graphics.LEFT);
                        currentY += textHeight;
                    }
                    
                    // The clip is restored to the full display before the page arrows and soft key
                    // label.
                    g.setClip(game.displayX, game.displayY, game.displayWidth, game.displayHeight);
                    
                    //draw button
                    buttonArt = game.displayY + game.displayHeight - game.arrowHeights[3] - 6;
                    if (canScrollDown) {
                        game.drawImageRegion(g, game.sprites[63], hudIconX[21], hudIconY[21], hudIconWidth[21], hudIconHeight[21], Sprite.TRANS_NONE, centerX - 5, buttonArt, Graphics.TOP | Graphics.LEFT);
                    }
                    if (canScrollUp) {
                        game.drawImageRegion(g, game.sprites[63], hudIconX[20], hudIconY[20], hudIconWidth[20], hudIconHeight[20], Sprite.TRANS_NONE, centerX + 5, buttonArt, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(0);
                    g.setFont(boldFont);
                    drawAnchorX = game.displayX + 11;
                    drawY = game.displayY + game.displayHeight - g.getFont().getHeight() - 0;
                    drawTextShadowed(g, strings[16], drawAnchorX, drawY, Graphics.TOP | Graphics.LEFT);
                    
                }

                else if (currentScreen == 9) {
                    // Screen 9 is the campaign map with the level marker and title.
                    g.setFont(boldFont);
                    paintMap(g);
                }
                
            } else if ((currentScreen == 3) || (currentScreen == 5) || (currentScreen == 7)) {
                // These overlays use the bitmap font, so drawText is used for their text.
                useBitmapFont = true;
                measureFont();
                entryCount = (byte) actionCodes[currentScreen].length;
                short menuX = (short)(game.displayX + game.displayWidth - 60);
                short menuY = (short)(game.displayY + game.displayHeight - panelLayoutY[4] - 105);
                int boxLeft = game.displayX + game.displayWidth - 120;
                int boxTop = game.displayY + game.displayHeight - panelLayoutY[4] - 110;
                g.setColor(0);
                // A 120 by 110 box in the lower right corner, above the bottom panel.
                g.fillRect(boxLeft, boxTop, 120, 110);
                g.setColor(755585);
                g.drawRect(boxLeft, boxTop, 119, 110);
                // center the entries vertically in room for seven rows
                short firstY = (short)(menuY + (short)((7 - entryCount) * 15 >> 1));
                for (byte row = 0; row < entryCount; row++) {
                    appendUnitInfo(row);
                    drawAnchorX = menuX;
                    drawY = firstY + 15 * row;
                    if (currentScreen == 7) {
                        // On screen 7, rows 0 and 1 sit 10 px left and right of menuX, on one
                        // line.
                        drawAnchorX = menuX + (row * 2 - 1) * 10;
                        drawY = firstY + 15;
                    }
                    if (row != cursorIndex) {
                        textStyle = 0;
                    } else {
                        // the selected entry jitters by one pixel
                        textStyle = 1;
                        drawAnchorX = drawAnchorX - 1 + (game.random.nextInt() & 0xf) % 3;
                        drawY = drawY - 1 + (game.random.nextInt() & 0xf) % 3;
                    }
                    drawText(g, textBuffer.toString(), drawAnchorX, drawY, textStyle, true);
                    if ((currentScreen == 7) && (row == 0)) {
                        // The yes/no question is drawn at the first row position, above the two
                        // choices.
                        drawText(g, strings[labelIndex], menuX, firstY, 0, true);
                    }
                }
                drawBottomPanel((byte) 6);
                // The bottomPanelImage is drawn right after drawBottomPanel, at the panel's lower edge.
                g.drawImage(bottomPanelImage, game.playfieldX, game.playfieldY + game.playfieldHeight, Graphics.TOP | Graphics.LEFT);
            } else if (currentScreen == 6) {
                // Screen 6 is the event message panel: a 59 px box above the bottom panel holding
                // one page of text.
                textStyle = 0;
                short panelWidth = (short)(game.displayWidth - 10);
                int panelLeft = game.playfieldX + 5;
                int panelTop = game.playfieldY + game.playfieldHeight - 59 + 1;
                g.setColor(0);
                g.fillRect(panelLeft, panelTop, panelWidth, 59);
                g.setColor(755585);
                g.drawRect(panelLeft, panelTop, panelWidth - 1, 59);
                lastIndex = -1;
                centerText = true;
                paintPage(g);
                // Both arrows sit 2 px above the panel's bottom edge.
                int arrowY = panelTop + 59 - game.arrowHeights[3] - 2;
                if (canScrollDown) {
                    game.drawImageRegion(g, game.sprites[64], game.arrowSrcX[3], game.arrowSrcY[3], game.arrowWidths[3], game.arrowHeights[3], Sprite.TRANS_NONE, panelLeft + panelWidth - 25, arrowY, Graphics.TOP | Graphics.LEFT);
                }
                if (canScrollUp) {
                    game.drawImageRegion(g, game.sprites[64], game.arrowSrcX[2], game.arrowSrcY[2], game.arrowWidths[2], game.arrowHeights[2], Sprite.TRANS_NONE, panelLeft + panelWidth - 15, arrowY, Graphics.TOP | Graphics.LEFT);
                }
                // The three icon parts are drawn in a row above the top right of the panel.
                int iconsX = panelLeft + panelWidth - menuArtWidth[5] - menuArtWidth[6] - menuArtWidth[7] - 5;
                int iconsY = panelTop - menuArtHeight[5];
                for (byte part = 5; part <= 7; part++) {
                    game.drawImageRegion(g, game.sprites[menuArtSprite[part] + 80], menuArtSourceX[part], menuArtSourceY[part], menuArtWidth[part], menuArtHeight[part], Sprite.TRANS_NONE,
                                         iconsX + menuArtX[part], iconsY + menuArtY[part], Graphics.TOP | Graphics.LEFT);
                }
                drawBottomPanel((byte) 6);
                g.drawImage(bottomPanelImage, game.playfieldX, game.playfieldY + game.playfieldHeight, Graphics.TOP | Graphics.LEFT);
            } else if (currentScreen == 9) {
                g.setFont(boldFont);
                paintMap(g);
            }
            
        } catch (Exception e) {
        }
        
        // Screens without an entryCount rule here return the previous value.
        return entryCount;
    }
    

/*
 * Draws the top and bottom panels and the mini map of the map screen.
 */

	final void drawTextShadowed(Graphics g, String str, int x, int y, int anchor) {
		// Delegates to drawShadowString with the same coordinates.
		drawShadowString(g, str, x, y + 0, anchor);
	}

	final void appendUnitInfo(int unitType) {
		// Builds the label of row unitType of the current screen. Toggle cells add strings[34] and
		// then 36 or 37. Stepped cells add strings[34] and the value. Other cells show the
		// action's string only.
		textBuffer.delete(0, 300);
		if (itemKinds[currentScreen][unitType] == 2) {
			textBuffer.append(strings[actionCodes[currentScreen][unitType]]);
			if (itemToggles[currentScreen][unitType])
				textBuffer.append(strings[34]).append(strings[36]);
			else
				textBuffer.append(strings[34]).append(strings[37]);
		} else {
			if (itemKinds[currentScreen][unitType] > 2) {
				// Here the value selects a label directly; value 2 picks strings[76].
				if (currentScreen == 3 && unitType == 1)
					textBuffer.append(strings[itemValues[currentScreen][unitType] +
							74]);
				else
					textBuffer.append(strings[actionCodes[currentScreen][unitType]]).append(strings[34]).append(itemValues[currentScreen][unitType]);
			}
			else textBuffer.append(strings[actionCodes[currentScreen][unitType]]);
		}
	}

	final void runMiniMap() {
		try {
			// screenMode 2 tells the drawing side to show the mini map; game.render calls back
			// into drawing for it.
			game.screenMode = 2;
			redrawAll = true;
			// For example, a 100 by 120 map fits doubled on a 240 wide view only if 240 px of
			// height remain below the top panel.
			if (game.mapWidth << 1 <= game.displayWidth &&
					game.mapHeight << 1 <= game.displayHeight - topPanelImage.getHeight()) {
				cellSize = 2;
			} else {
				cellSize = 1;
			}

			miniMapX = (short)(game.playfieldX + 1);
			// Places the mini map directly above the bottom panel, which is panelLayoutY[4] high, with its
			// last row touching it.
			miniMapY = (short)(game.displayY + game.displayHeight - panelLayoutY[4] -
					game.mapHeight * cellSize);
			miniMapWidth = (short)(game.mapWidth * cellSize);
			miniMapHeight = (short)(game.mapHeight * cellSize);
			// The mini map cursor starts on the tile under the playfield cursor.
			miniCursorX = (byte)(game.cameraCol + game.cursorCol);
			miniCursorY = (byte)(game.cameraRow + game.cursorRow);
			prevCursorX = miniCursorX;
			prevCursorY = miniCursorY;
			game.active = true;

			// One key per frame, with up first, then down, left and right. Held flags are not
			// cleared, so holding a key moves the cursor every frame.
			while (true) {
				long startTime = System.currentTimeMillis();

				if (game.upHeld) {
					if (miniCursorY > 0) {
						miniCursorY--;
					}
				} else if (game.downHeld) {
					if (miniCursorY < game.mapHeight - 1) {
						miniCursorY++;
					}
				} else if (game.leftHeld) {
					if (miniCursorX > 0) {
						miniCursorX--;
					}
				} else if (game.rightHeld) {
					if (miniCursorX < game.mapWidth - 1) {
						miniCursorX++;
					}
				} else if (game.firePressed || game.leftSoftPressed || game.rightSoftPressed) {
					if (game.firePressed || game.leftSoftPressed) {
						// Scroll the map so that the chosen cell is centred, clamped to the board.
						game.firePressed = false;
						game.leftSoftPressed = false;
						// The cursor returns to the scroll anchor and the camera moves so that the
						// anchor lies over the chosen cell.
						game.cursorCol = (byte) game.scrollStartCol;
						game.cursorRow = (byte) game.scrollStartRow;
						game.cameraCol = (byte) (miniCursorX - game.scrollStartCol);
						game.cameraRow = (byte) (miniCursorY - game.scrollStartRow);
						if (game.cameraCol < 0) {
							game.cameraCol = 0;
							// When the camera hits the left or top edge, the cursor moves instead,
							// so camera plus cursor still equals the chosen cell.
							game.cursorCol = miniCursorX;
						}
						if (game.cameraRow < 0) {
							game.cameraRow = 0;
							game.cursorRow = miniCursorY;
						}
						// After clamping, camera + cursor still equals the chosen cell. For
						// example, mapWidth 40, viewCols 10, cursor 38 and scrollStartCol 5 give camera
						// 30 and offset 8.
						if (game.cameraCol > game.mapWidth - game.viewCols) {
							game.cameraCol = (short)(game.mapWidth - game.viewCols);
							game.cursorCol = (short)(game.viewCols +
									miniCursorX - game.mapWidth);
						}
						if (game.cameraRow > game.mapHeight - game.viewRows) {
							game.cameraRow = (short)(game.mapHeight - game.viewRows);
							game.cursorRow = (short)(game.viewRows +
									miniCursorY - game.mapHeight);
						}
					} else {
						game.rightSoftPressed = false;
					}
					// Every input flag is cleared, so the key that closed the map does not also
					// act in the game.
					game.gameAction = -1;
					game.rightSoftPressed = false;
					game.leftSoftPressed = false;
					game.firePressed = false;
					game.leftHeld = false;
					game.rightHeld = false;
					game.upHeld = false;
					game.downHeld = false;
					game.cancelHeld = false;
					game.flagN = false;
					game.firePressTicks = 5;
					bottomPanelDirty = true;
					game.screenMode = 0;
					System.gc();
					return;
				}

				game.render();

				long elapsedTime = System.currentTimeMillis() - startTime;
				try {
					// Each frame is padded to about 15 ms. A slow frame, or one that finished
					// faster than 0 ms, sleeps 1 ms.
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
		// A full redraw repaints every cell plus the bottom panel, then clears the flag so later
		// frames update only the cursor.
		if (redrawAll) {
			g.setColor(755585);
			g.drawRect(miniMapX - 1, miniMapY - 1,
					miniMapWidth + 1, miniMapHeight + 1);
			// The loops step in pixels, and the map cell is pixel / cellSize.
			for (int j = 0; j < miniMapHeight; j += cellSize) {
				for (int k = 0; k < miniMapWidth; k += cellSize) {
					miniCellX = (short)(k / cellSize);
					miniCellY = (short)(j / cellSize);
					updateCellColor();
					g.setColor(cellColor);
					// drawRect with size cellSize - 1 covers exactly cellSize pixels: 1 for size
					// 1, and 2 by 2 for size 2.
					g.drawRect(miniMapX + k, miniMapY + j,
							cellSize - 1, cellSize - 1);
				}

			}

			drawBottomPanel((byte)6);
			g.drawImage(bottomPanelImage, game.playfieldX, game.playfieldY + game.playfieldHeight,
					Graphics.TOP | Graphics.LEFT);
			redrawAll = false;
		}
		// Restore the cells under the previous cursor cross.
		for (int i = 0; i < 5; i++) {
			miniCellX = prevCursorX;
			miniCellY = (short)(prevCursorY - 2 + i);
			if (miniCellX >= 0 && miniCellX < game.mapWidth && miniCellY >= 0 && miniCellY < game.mapHeight) {
				updateCellColor();
				g.setColor(cellColor);
				// << binds looser than -, so this shifts by cellSize - 1, which multiplies by
				// cellSize. For example, cellSize 2 and cell 10 give pixel 20.
				g.drawRect(miniMapX + (prevCursorX << cellSize - 1), miniMapY + (prevCursorY - 2 + i << cellSize - 1), cellSize - 1, cellSize - 1);
			}
			miniCellX = (short)(prevCursorX - 2 + i);
			miniCellY = prevCursorY;
			if (miniCellX >= 0 && miniCellX < game.mapWidth && miniCellY >= 0 && miniCellY < game.mapHeight) {
				updateCellColor();
				g.setColor(cellColor);
				g.drawRect(miniMapX + (prevCursorX - 2 + i << cellSize - 1), miniMapY + (prevCursorY << cellSize - 1), cellSize - 1, cellSize - 1);
			}
		}
		// The cursor blinks between two colours.
		if (cursorColor == 64767) {
			cursorColor = 15204122;
		} else {
			cursorColor = 64767;
		}
		// The cross spans 5 cells centred on the cursor, trimmed at the map edges below.
		crossLeft = miniCursorX - 2;
		crossTop = miniCursorY - 2;
		crossWidth = 5;
		crossHeight = 5;
		if (crossLeft < 0) {
			crossLeft = 0;
			// With miniCursorX 0 the cross starts at column 0 and is 3 cells wide.
			crossWidth = 5 - (2 - miniCursorX);
		}
		if (crossTop < 0) {
			crossTop = 0;
			crossHeight = 5 - (2 - miniCursorY);
		}
		// Trims the cross at the far edge. With mapWidth 40 and miniCursorX 38, crossLeft is 36 and the
		// width becomes 4 (columns 36 to 39).
		if (crossLeft + 5 >= game.mapWidth) {
			crossWidth = game.mapWidth - crossLeft;
		}
		if (crossTop + 5 >= game.mapHeight) {
			crossHeight = game.mapHeight - crossTop;
		}
		g.setColor(cursorColor);
		// A horizontal bar along the cursor row and a vertical bar along the cursor column.
		g.drawRect(miniMapX + (crossLeft << cellSize - 1), miniMapY + (miniCursorY << cellSize - 1), crossWidth * cellSize - 1, cellSize - 1);
		g.drawRect(miniMapX + (miniCursorX << cellSize - 1), miniMapY + (crossTop << cellSize - 1), cellSize - 1, crossHeight * cellSize - 1);
		prevCursorX = miniCursorX;
		prevCursorY = miniCursorY;
	}

	/**
	 * Chooses the mini map colour of cell (miniCellX, miniCellY) from game.map. Positive values 1
	 * to 50 are side-0 units and 51 to 100 side-1 units. Negative values are building slots, and
	 * -101 is a footprint cell. Members of the focused group get their own colour.
	 */
	final void updateCellColor() {
		byte cell = game.map[miniCellY][miniCellX];
		// An enemy cell between two empty cells is drawn as empty unless it is flagged.
		if (miniCellX > 0 && miniCellX < game.mapWidth - 1 && miniCellY > 0 && miniCellY < game.mapHeight - 1 &&
				cell != -101 && cell < 0) {
			if (game.map[miniCellY][miniCellX - 1] == 0 &&
					game.map[miniCellY][miniCellX + 1] == 0) {
				cellColor = 0;
				if (game.collisionMap[miniCellY][miniCellX] == 0) {
					return;
				}
			}
			if (game.map[miniCellY - 1][miniCellX] == 0 &&
					game.map[miniCellY + 1][miniCellX] == 0) {
				cellColor = 0;
				if (game.collisionMap[miniCellY][miniCellX] == 0) {
					return;
				}
			}
		}
		// Each side's units and each side's buildings get their own colour.
		if (cell == 0) {
			cellColor = 0;
		} else if (cell >= 1 && cell <= 50) {
			cellColor = 65280;
			if (game.unitGroup[cell] == game.focusId && game.focusId != 0) {
				cellColor = 16777215;
			}
		} else if (cell >= 51 && cell <= 100) {
			cellColor = 16711680;
		} else if (-cell >= 1 && -cell <= 50) {
			cellColor = 38144;
		} else if (-cell >= 51 && -cell <= 100) {
			cellColor = 9764864;
		} else if (cell == -101) {
			cellColor = 9079434;
		}
	}

	/**
	 * Redraws the top bar into topPanelImage: the resource icons and the four counts. It clears
	 * headerPending when done.
	 */
	final void drawTopPanel() {
		topPanelGraphics.setColor(0);
		topPanelGraphics.fillRect(0, 0, game.playfieldWidth, panelLayoutY[0]);
		topPanelGraphics.setColor(755585);
		topPanelGraphics.drawLine(0, panelLayoutY[0] - 1, game.displayX + game.playfieldWidth, panelLayoutY[0] - 1);
		for (int icon = 6; icon <= 7; icon++) {
			// Icon 6 uses panelLayoutX[2] in full and icon 7 uses half of it, so the two icons sit at
			// different offsets.
			game.drawImageRegion(topPanelGraphics, game.sprites[63], hudIconX[icon], hudIconY[icon], hudIconWidth[icon], hudIconHeight[icon], Sprite.TRANS_NONE, game.playfieldWidth + panelLayoutX[2] / (icon - 5), 2, Graphics.TOP | Graphics.LEFT);
		}
		// playerStats[4] is the side-0 unit count that spawnUnit increments. At 50 or more its box
		// is painted in the warning colour.
		if (game.playerStats[4] >= 50) {
			topPanelGraphics.setColor(6687232);
			topPanelGraphics.fillRect(4, panelLayoutY[2] - 1, 26, 10);
		}
		game.drawImageRegion(topPanelGraphics, game.sprites[63], hudIconX[18], hudIconY[18], hudIconWidth[18], hudIconHeight[18], Sprite.TRANS_NONE, 5, 2, Graphics.TOP | Graphics.LEFT);
		// playerStats[5] is the side-0 building count, highlighted in the same way at 50.
		if (game.playerStats[5] >= 50) {
			topPanelGraphics.setColor(6687232);
			topPanelGraphics.fillRect(panelLayoutX[1] + 5 - 1, panelLayoutY[2] - 1, 26, 10);
		}
		game.drawImageRegion(topPanelGraphics, game.sprites[63], hudIconX[19], hudIconY[19], hudIconWidth[19], hudIconHeight[19], Sprite.TRANS_NONE, panelLayoutX[1] + 5, 2, Graphics.TOP | Graphics.LEFT);
		// The numbers use the bitmap font in style 1, left-aligned.
		drawText(topPanelGraphics, Integer.toString(game.playerStats[4]), 13, panelLayoutY[2], 1, false);
		drawText(topPanelGraphics, Integer.toString(game.playerStats[5]), panelLayoutX[1] + 17, panelLayoutY[2], 1, false);
		drawText(topPanelGraphics, Integer.toString(game.playerStats[0]), game.displayWidth + panelLayoutX[2] + 10, panelLayoutY[2], 1, false);
		drawText(topPanelGraphics, Integer.toString(game.playerStats[1]), game.displayWidth + (panelLayoutX[2] >> 1) + 8, panelLayoutY[2], 1, false);
		headerPending = false;
	}

	/**
	 * Redraws the bottom bar into bottomPanelImage: the frames, the group buttons, the message and
	 * both soft key labels. panelMode -1 picks in-game labels and 6 picks menu labels. It clears
	 * bottomPanelDirty and messageAlert.
	 */
	final void drawBottomPanel(byte panelMode) {
		bottomPanelGraphics.setColor(0);
		bottomPanelGraphics.fillRect(0, 0, game.playfieldWidth, panelLayoutY[4]);
		for (byte frame = 0; frame <= 2; frame++) {
			int x = bottomFrameX[frame];
			byte y = bottomFrameY[frame];
			int width = bottomFrameWidth[frame];
			byte height = bottomFrameHeight[frame];
			// Frame 2 is left out on screen 6, where the message panel covers that area.
			if (frame != 2 || currentScreen != 6) {
				// The frame at index panelLayoutX[8] is outlined only and spans the view width. The frame
				// at panelLayoutX[9] is right-aligned.
				if (frame == panelLayoutX[8]) {
					width = game.displayWidth + 1;
				} else {
					if (frame == panelLayoutX[9]) {
						x = game.playfieldWidth - width;
					}
					bottomPanelGraphics.setColor(15677);
					bottomPanelGraphics.fillRect(x, y, width, height);
				}
				bottomPanelGraphics.setColor(755585);
				bottomPanelGraphics.drawRect(x, y, width, height);
			}
		}
		if (messageAlert) {
			bottomPanelGraphics.setColor(6687232);
			bottomPanelGraphics.fillRect(0, 1, game.displayWidth, bottomFrameY[1] - 1);
		}
		int x = (game.displayWidth >> 1) - 27;
		// One numbered box per key group. Its fill shows whether the group is focused, has
		// members, or is empty.
		for (byte group = 0; group < game.keyCodes.length; group++) {
			if (game.keyCodes[group] == game.focusId) {
				bottomPanelGraphics.setColor(8716288);
			} else if (game.groupMembers[game.keyCodes[group]][0] != 0) {
				bottomPanelGraphics.setColor(24158);
			} else {
				bottomPanelGraphics.setColor(0);
			}
			bottomPanelGraphics.fillRect(x, panelLayoutY[10], panelLayoutX[11] + 1, panelLayoutY[11] + 1);
			bottomPanelGraphics.setColor(755585);
			bottomPanelGraphics.drawRect(x, panelLayoutY[10], panelLayoutX[11], panelLayoutY[11]);
			// The group number is drawn centred 4 px into its box.
			drawText(bottomPanelGraphics, Integer.toString(game.keyCodes[group]), x + 4, panelLayoutY[6], 1, true);
			x += panelLayoutX[10];
		}
		// This compares references. Only the strings[29] object itself is skipped; an equal but
		// separate string is still drawn.
		if (message != strings[29]) {
			drawText(bottomPanelGraphics, message, panelLayoutX[5], panelLayoutY[5], 1, false);
		}
		bottomPanelDrawn = true;
		// Right soft key.
		if (panelMode == -1) {
			// The right label depends on the mini map being open or on the build stage. Other
			// panel modes keep the previous drawnText.
			if (game.screenMode == 2) {
				drawnText = strings[17];
			} else if (game.stage == 2 || game.stage == 1) {
				drawnText = strings[6];
			} else if (game.stage == 4) {
				drawnText = strings[32];
			} else {
				drawnText = strings[39];
			}
		} else if (panelMode == 6) {
			if (currentScreen == 6) {
				drawnText = strings[29];
			} else {
				drawnText = strings[6];
			}
		}
		drawText(bottomPanelGraphics, drawnText, game.displayWidth - panelLayoutX[7], panelLayoutY[6], 1, true);
		// Left soft key.
		if (panelMode == -1) {
			if (game.screenMode != 2 && game.stage != 2 && game.stage != 1) {
				drawnText = strings[38];
			} else {
				drawnText = strings[16];
			}
		} else if (panelMode == 6) {
			drawnText = strings[16];
		}
		drawText(bottomPanelGraphics, drawnText, panelLayoutX[6], panelLayoutY[6], 1, true);
		// Records which stage the panel was drawn for.
		game.bottomPanelStage = game.stage;
		bottomPanelDirty = false;
		messageAlert = false;
	}


	/**
	 * Spawns a unit of the given type for side (0 or 1) near (linkX, linkY) and returns its
	 * slot, or -1 on failure.
	 */
	final byte spawnUnit(byte side, byte type, byte linkX, byte linkY, byte facingDir, byte reserved) {
		// linkNo first holds the first slot of the side's range, then the slot found, and is the
		// return value.
		byte linkNo = -1;
		int tileX = 0;
		int tileY = 0;
		try {
			// Side 0 never pays here and has no cap in this method. Any other side value keeps
			// linkNo at -1 and fails the slot search.
			if (side == 0) {
				linkNo = 1;
			} else if (side == 1) {
				// Side 1 may have at most 50 units, and without skipCosts it must pay costFood and
				// costGold for the type.
				if (game.enemyStats[4] >= 50) {
					return -1;
				}
				if (!game.skipCosts) {
					if (game.enemyStats[0] < game.costFood[type] || game.enemyStats[1] < game.costGold[type]) {
						return -1;
					}
					game.enemyStats[0] -= game.costFood[type];
					game.enemyStats[1] -= game.costGold[type];
				}
				linkNo = 51;
			}
			
			// Side 0 searches slots 1 to 50 and side 1 searches slots 51 to 100. A hitPoints value
			// of 0 marks a free slot.
			boolean found = false;
			// A byte loop over the 50 slots of the side. hitPoints 0 marks a slot free; removeUnit
			// sets -1, so its slots are not reused until something zeroes them.
			for (byte slot = linkNo; slot < linkNo + 50; slot++) {
				if (game.hitPoints[slot] == 0) {
					found = true;
					linkNo = slot;
					break;
				}
			}
			
			if (!found) {
				linkNo = -1;
			} else {
				// Widen a square from the spawn point step by step until a free cell is found
				search:
				for (byte size = 1; ; size++) {
					// Size n tries an n by n square anchored at the spawn point. Side 0 grows
					// right and down, side 1 left and up, and each axis flips direction at the map
					// edge.
					for (byte row = 0; row < size; row++) {
						for (byte col = 0; col < size; col++) {
							if (side == 0) {
								tileX = linkX + (col);
								tileY = linkY + (row);
							} else if (side == 1) {
								tileX = linkX - (col);
								tileY = linkY - (row);
							}
							
							if (tileX < 0) {
								tileX = linkX + (col);
							}
							
							if (tileY < 0) {
								tileY = linkY + (row);
							}
							
							if (tileX >= game.mapWidth) {
								tileX = linkX - (col);
							}
							
							if (tileY >= game.mapHeight) {
								tileY = linkY - (row);
							}
							
							// A cell still off the map after flipping ends the search with -1.
							if (tileX < 0 || tileX >= game.mapWidth
								|| tileY < 0 || tileY >= game.mapHeight) {
								return -1;
							}
							
							// The first empty map cell takes the unit. The map stores the unit
							// slot there.
							if (game.map[tileY][tileX] == 0) {
								// The serial changes with every spawn, so chooseRetarget can tell
								// when a slot it targeted now holds a new unit.
								game.unitSerial[linkNo] = game.nextUnitSerial++;
								game.unitTypes[linkNo] = type;
								game.unitTileX[linkNo] = (byte) tileX;
								game.unitTileY[linkNo] = (byte) tileY;
								game.facing[linkNo] = facingDir;
								game.map[tileY][tileX] = linkNo;

								// The unit starts at its type's full hit points, which also become
								// its maximum.
								game.hitPoints[linkNo] = game.baseHitPoints[type];
								game.unitMaxHp[linkNo] = game.hitPoints[linkNo];
								game.deathTimer[linkNo] = 0;
								game.stepFrame[linkNo] = 1;
								game.walkFrame[linkNo] = 0;
								game.hitState[linkNo] = (byte) ((-1) * 3);
								// This staggers the first turn between 0 and turnDelay[type] -
								// 1 frames after the current frame, so new units do not act in
								// lockstep.
								game.nextTurn[linkNo] = (game.frameCount + (game.random.nextInt() & 0xff) % game.turnDelay[type]);
								game.soldierBits[linkNo] = 1057;
								game.pixelOffsetX[linkNo] = 0;
								game.pixelOffsetY[linkNo] = 0;
								game.unitGroup[linkNo] = 0;
								game.walking[linkNo] = 0;
								game.attackReady[linkNo] = 0;
								game.orderPhase[linkNo] = 1;
								game.unitOrder[linkNo] = 0;
								game.moveMode[linkNo] = 0;
								game.engaged[linkNo] = 0;
								game.pathStep[linkNo] = 0;
								// -1 marks the unit free for gatherSquad to draft into a squad.
								game.unitAiSlot[linkNo] = -1;
								game.attackTimer[linkNo] = 0;
								
								// The sector cell is the tile divided by 20, the same grid the AI
								// plans on.
								byte cellCol = (byte) (game.unitTileX[linkNo] / 20);
								byte cellRow = (byte) (game.unitTileY[linkNo] / 20);
								game.addToSector(linkNo, cellCol, cellRow);
								game.sectorX[linkNo] = cellCol;
								game.sectorY[linkNo] = cellRow;
								
								if (side == 0) {
									game.playerStats[4]++;
									// For side-0 units of a type marked in blocksCell, the message
									// strings[40 + type] is shown in the bottom panel.
									if (game.blocksCell[game.unitTypes[linkNo]] != 0) {
										message = ((String) strings[40 + game.unitTypes[linkNo]]);
										bottomPanelDirty = true;
										
										messageTimer = 0;
									}
								} else if (side == 1) {
									game.enemyStats[4]++;
								}
								break search;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			linkNo = -1;
		} catch (Throwable t) {
		}
		
		// The -1 result is excluded, so only successful spawns are counted for each side, and only
		// without skipCosts.
		if (linkNo > 0 && !game.skipCosts) {
			game.sideTallies[side][0]++;
		}
		return linkNo;
	}
	
	/**
	 * Marks unit slot as dying (hitPoints -1 with a fresh death timer) and removes it from groups
	 * and its sector list. It does not clear the unit's map cell. It returns false for slot 0 or
	 * on an exception.
	 */
	final boolean removeUnit(byte slot) {
		try {
			if (slot != 0) {
				// A removed unit that is selected in stage 3 is deselected and the stage returns
				// to 0.
				if (game.selectedUnit == slot && (game.stage == 3)) {
					game.selectedUnit = 0;
					game.focusId = 0;
					game.stage = 0;
				}
				game.hitPoints[slot] = (byte) (-1);
				game.deathTimer[slot] = 0;
				// One extra pass also checks group 4; -1 means no group is skipped.
				removeFromGroups(slot, 1, -1);
				game.removeFromSector(slot, game.sectorX[slot], game.sectorY[slot]);
				return true;
			}
		} catch (Exception e) {
		} catch (Throwable t) {
		}
		return false;
	}

    /**
     * Handles one frame of input for the building menus. Stage 2 is the build list and stage 1 the
     * production menu of a selected building. Selection and cancel close the menu and return to
     * stage 3 when something is still focused.
     */
    final void tickBuildingMenu() {
        try {
            // The call does nothing while idleTicks is 1. The finally block still increments
            // idleTicks, so only that one frame is skipped.
            if (game.idleTicks == 1) return;

            // Raising both tick counters to 10 keeps the game from also treating the keys as a map
            // press.
            game.fireTicks = 10;
            game.firePressTicks = 10;

            // Up and down move the menu cursor, left and right change the count
            if (game.upHeld) {
                // menuIndex stays within minIndex to maxIndex.
                if (menuIndex > minIndex) menuIndex--;
            } else if (game.downHeld) {
                if (menuIndex < maxIndex) menuIndex++;
            } else if (game.rightHeld) {
                if (game.stage == 2) {
                    // In stage 2, right moves through the build list up to lastBuildMenuRow.
                    if (game.buildingMenuRow[game.cursor] < game.lastBuildMenuRow)
                        game.buildingMenuRow[game.cursor]++;
                }
                if (game.stage == 1) {
                    // In stage 1, menu row 1 sets the order count, and rows 0 and 4 step the unit
                    // type.
                    if (menuIndex == 1) {
                        // menuOrderCount stays within 0 to 9.
                        if (game.menuOrderCount < 9) game.menuOrderCount++;
                    } else if (menuIndex == 0 || menuIndex == 4) {
                        // The upper limit depends on the kind of the selected object: kind2LastRow for
                        // kind 2 and kind3LastRow for kind 3.
                        if ((game.buildingMenuRow[game.cursor] < game.kind2LastRow && game.buildingKind[game.cursor] == 2)
                                || (game.buildingMenuRow[game.cursor] < game.kind3LastRow && game.buildingKind[game.cursor] == 3))
                            game.buildingMenuRow[game.cursor]++;
                    }
                }
            } else if (game.leftHeld) {
                if (game.stage == 2) {
                    if (game.buildingMenuRow[game.cursor] > 0)
                        game.buildingMenuRow[game.cursor]--;
                }
                if (game.stage == 1) {
                    if (menuIndex == 1) {
                        if (game.menuOrderCount > 0) game.menuOrderCount--;
                    } else if (menuIndex == 0 || menuIndex == 4) {
                        if (game.buildingMenuRow[game.cursor] > 0)
                            game.buildingMenuRow[game.cursor]--;
                    }
                }
            }

            // Close the menu once the selected object has no health left
            if (game.buildingHealth[game.cursor] <= 0) {
                game.stage = 0;
                game.cursor = 0;
            }

            // Select key
            if (game.firePressed || game.leftSoftPressed) {
                game.firePressed = false;
                game.leftSoftPressed = false;

                if (game.stage == 2) {
                    // Rows 0 and 1 of stage 2 confirm the chosen building, row 2 closes the menu,
                    // and row 3 opens that kind's description page.
                    if (menuIndex > 1) {
                        if (menuIndex == 2) {
                            game.stage = 0;
                            game.cursor = 0;
                            if (game.focusId != 0)
                                game.stage = 3;
                        } else if (menuIndex == 3) {
                            // The caption is chosen by kind
                            if (game.buildMenuKinds[game.buildingMenuRow[game.cursor]] == 1) { pageIndex = 21; }
                            else if (game.buildMenuKinds[game.buildingMenuRow[game.cursor]] == 2) { pageIndex = 24; }
                            else if (game.buildMenuKinds[game.buildingMenuRow[game.cursor]] == 3) { pageIndex = 25; }
                            else if (game.buildMenuKinds[game.buildingMenuRow[game.cursor]] == 5) { pageIndex = 22; }
                            else if (game.buildMenuKinds[game.buildingMenuRow[game.cursor]] == 6) { pageIndex = 23; }
                            else if (game.buildMenuKinds[game.buildingMenuRow[game.cursor]] == 7) { pageIndex = 27; }
                            else if (game.buildMenuKinds[game.buildingMenuRow[game.cursor]] == 4) { pageIndex = 26; }
                            // Fallback -2 makes runMenu lay out the page first; screen 2 then
                            // shows it until dismissed.
                            runMenu((byte) 2, (byte) -2);
                        }
                        return;
                    }
                    // When garrisonType is 0 for this entry, stage 4 opens without checking the unit
                    // limit.
                    if (game.garrisonType[game.buildMenuKinds[game.buildingMenuRow[game.cursor]]] == 0) {
                        game.stage = 4;
                        game.cursor = game.buildMenuKinds[game.buildingMenuRow[game.cursor]];
                        return;
                    }
                    // Otherwise the player's units plus unitsInProduction must stay below 50, matching
                    // the limit spawnUnit enforces for side 1.
                    if (game.playerStats[4] + game.unitsInProduction < 50) {
                        game.stage = 4;
                        game.cursor = game.buildMenuKinds[game.buildingMenuRow[game.cursor]];
                        return;
                    }
                    // Over the limit, strings[70] is shown as an alert and the menu stays open.
                    message = strings[70];
                    bottomPanelDirty = true;
                    messageAlert = true;
                    return;
                }

                if (game.stage == 1) {
                    // The product is updated from the menu row for every row selected, so picking
                    // a type and confirming happen in one press.
                    if (game.buildingKind[game.cursor] == 2)
                        game.buildingProduct[game.cursor] = game.kind2UnitTypes[game.buildingMenuRow[game.cursor]];
                    else if (game.buildingKind[game.cursor] == 3)
                        game.buildingProduct[game.cursor] = game.kind3UnitTypes[game.buildingMenuRow[game.cursor]];

                    if (menuIndex <= 2) {
                        // When buildingProgress is above 1, the stored count is one higher than the count
                        // shown.
                        if (game.buildingProgress[game.cursor] > 1) game.menuOrderCount++;
                        // buildingState holds the order count for the building.
                        game.buildingState[game.cursor] = game.menuOrderCount;
                        game.stage = 0;
                        game.cursor = 0;
                        if (game.focusId != 0 || game.selectedUnit != 0)
                            game.stage = 3;
                    } else if (menuIndex == 3) {
                        game.stage = 0;
                        // Row 3 cancels production by zeroing the order count.
                        game.buildingState[game.cursor] = 0;
                        game.cursor = 0;
                        if (game.focusId != 0 || game.selectedUnit != 0)
                            game.stage = 3;
                    } else if (menuIndex == 4) {
                        // Row 4 opens the description of the selected unit type, pages 28 to 32
                        // for types 0 to 4.
                        if (game.buildingProduct[game.cursor] == 0) { pageIndex = 28; }
                        else if (game.buildingProduct[game.cursor] == 1) { pageIndex = 29; }
                        else if (game.buildingProduct[game.cursor] == 2) { pageIndex = 30; }
                        else if (game.buildingProduct[game.cursor] == 3) { pageIndex = 31; }
                        else if (game.buildingProduct[game.cursor] == 4) { pageIndex = 32; }
                        runMenu((byte) 2, (byte) -2);
                    }
                    return;
                }
            } else if (game.rightSoftPressed) {
                game.rightSoftPressed = false;
                if (game.stage == 2) {
                    // Cancel
                    game.stage = 0;
                    game.cursor = 0;
                    if (game.focusId != 0)
                        game.stage = 3;
                    return;
                } else if (game.stage == 1) {
                    // Cancel
                    game.stage = 0;
                    game.cursor = 0;
                    if (game.focusId != 0 || game.selectedUnit != 0)
                        game.stage = 3;
                    return;
                }
            }
        } catch (Exception e) {
        } finally {
            game.idleTicks++;
        }
    }

/**
 * Placement and removal of buildings on the battle map, and removal of units
 * from their groups.
 */

    /**
     * Gives back the cost of a building of kind `kind` that constructBuilding took from `side`
     * before the placement failed.
     */
    final void refund(byte side, byte kind) {
        // Adds back the build costs of kind to the side's stats. Side values other than 0 and 1
        // refund nothing.
        if (side == 0) {
            this.game.playerStats[0] += this.game.buildCostFood[kind];
            this.game.playerStats[1] += this.game.buildCostGold[kind];
        } else if (side == 1) {
            this.game.enemyStats[0] += this.game.buildCostFood[kind];
            this.game.enemyStats[1] += this.game.buildCostGold[kind];
        }
    }

    /**
     * Places a building of kind `kind` for `side` (0 = player, 1 = enemy) at
     * grid cell (x, y), paying its cost. The result code is left in
     * `game.placeResult`; returns the new building slot, or -1 on failure.
     */
    final byte constructBuilding(byte side, byte kind, int x, int y) {
        // slotBase starts as the side's first building slot and becomes the chosen slot. Kinds 19
        // and up never get a slot.
        byte slotBase = 0;
        try {
            try {
                // placeResult 1 means success; every rejection overwrites it, and the block after
                // the label relies on that.
                this.game.placeResult = 1;
                // Off-map cells go straight to result 4 in the else branch.
                if (x >= 0 && y >= 0 && x < this.game.mapWidth && y < this.game.mapHeight) {
                    placement: {
                        // Kinds below 19 are real buildings with slots and costs. Kinds 19 and up
                        // (for example 19, 20, 35 and 36 in destroyBuilding) only mark map cells.
                        if (kind < 19) {
                            // The anchor cell must be empty in map. The exceptions are kinds 5 and
                            // 15 on collision code 19, and any kind over rubble codes 35 or 36.
                            if (this.game.map[y][x] != 0 && (kind != 5 || this.game.collisionMap[y][x] != 19) && (kind != 15 || this.game.collisionMap[y][x] != 19) && this.game.collisionMap[y][x] != 35 && this.game.collisionMap[y][x] != 36) {
                                this.game.placeResult = 4;
                                slotBase = -1;
                                return slotBase;
                            }
                            if (side == 0) {
                                // playerStats[5] and enemyStats[5] are the building counts; 50 is
                                // the cap for each side.
                                if (this.game.playerStats[5] >= 50) {
                                    this.game.placeResult = 3;
                                    slotBase = -1;
                                    return slotBase;
                                }
                                if (this.game.playerStats[0] < this.game.buildCostFood[kind] || this.game.playerStats[1] < this.game.buildCostGold[kind]) {
                                    // While game.skipCosts the funds check is skipped, but the
                                    // cost below is still subtracted, so the stats can drop below
                                    // zero.
                                    if (!this.game.skipCosts) {
                                        this.game.placeResult = 2;
                                        slotBase = -1;
                                        return slotBase;
                                    }
                                }
                                this.game.playerStats[0] -= this.game.buildCostFood[kind];
                                this.game.playerStats[1] -= this.game.buildCostGold[kind];
                                slotBase = 1;
                            } else if (side == 1) {
                                if (this.game.enemyStats[5] >= 50) {
                                    this.game.placeResult = 3;
                                    slotBase = -1;
                                    return slotBase;
                                }
                                if (this.game.enemyStats[0] < this.game.buildCostFood[kind] || this.game.enemyStats[1] < this.game.buildCostGold[kind]) {
                                    if (!this.game.skipCosts) {
                                        this.game.placeResult = 2;
                                        slotBase = -1;
                                        return slotBase;
                                    }
                                }
                                this.game.enemyStats[0] -= this.game.buildCostFood[kind];
                                this.game.enemyStats[1] -= this.game.buildCostGold[kind];
                                slotBase = 51;
                            }

                            // Find a free building slot for this side
                            byte targetIndex = 0;
                            // The first free slot of the side's 50 is taken. A full range refunds
                            // the cost and gives result 3.
                            do {
                                if (this.game.buildingHealth[slotBase + targetIndex] == 0) {
                                    slotBase += targetIndex;
                                    // Kinds 5 and 15 on a code-19 cell skip the placeBuilding
                                    // check.
                                    if (kind == 5 || kind == 15) {
                                        if (this.game.collisionMap[y][x] == 19) {
                                            break placement;
                                        }
                                    }

                                    // The call with false gates the call with true; a false result
                                    // rejects the cell with placeResult 4 and gives the cost back.
                                    if (this.game.placeBuilding(kind, (short) x, (short) y, false)) {
                                        this.game.placeBuilding(kind, (short) x, (short) y, true);
                                        break placement;
                                    }

                                    refund(side, kind);
                                    this.game.placeResult = 4;
                                    slotBase = -1;
                                    return slotBase;
                                }
                            } while (++targetIndex < 50);

                            refund(side, kind);
                            this.game.placeResult = 3;
                            slotBase = -1;
                            return slotBase;
                        }
                    }

                    // Reached through break placement for buildings, or directly for kinds 19 and
                    // up, with placeResult still 1.
                    if (this.game.placeResult == 1) {
                        this.game.buildingGarrison[slotBase] = 0;
                        if (kind < 19) {
                            // Kinds with a garrison type spawn that unit on the anchor tile. If
                            // the spawn fails, the whole placement fails with result 3 even though
                            // the cost was taken.
                            if (this.game.garrisonType[kind] != 0) {
                                this.game.buildingProduct[slotBase] = 0;
                                byte unitType = this.game.garrisonType[kind];
                                byte index;
                                if ((index = spawnUnit(side, unitType, (byte) x, (byte) y, (byte) 1, slotBase)) == -1) {
                                    this.game.placeResult = 3;
                                    slotBase = -1;
                                    return slotBase;
                                }

                                this.game.buildingGarrison[slotBase] = index;
                                // Team -2 matches no AI team, so gatherSquad never drafts the
                                // garrison.
                                this.game.unitTeam[index] = -2;
                                this.game.unitAiSlot[index] = -1;
                            }
                        } else {
                            // Kind 19 records its position in the first free resource site entry,
                            // which the AI planners read later.
                            if (kind == 19) {
                                byte index;
                                // The first entry with resourceSiteX 0 counts as free; the scan has no
                                // bound, so a full queue throws into the catch.
                                for (index = 0; this.game.resourceSiteX[index] != 0; index++) {
                                }

                                this.game.resourceSiteX[index] = (byte) x;
                                this.game.resourceSiteY[index] = (byte) y;
                            }
                        }

                        // The anchor cell of collisionMap holds the kind; loadGame and
                        // destroyBuilding read the building back from there.
                        this.game.collisionMap[y][x] = kind;
                        // Mark every cell covered by the building's footprint
                        for (int row = 0; row < this.game.siteHeight[kind]; row++) {
                            for (int col = 0; col < this.game.siteWidth[kind]; col++) {
                                // Example: siteAnchorX 1, siteWidth 3, x 10 covers columns 9 to
                                // 11; siteAnchorY 2, siteHeight 3, y 10 covers rows 8 to 10.
                                int cellCol = x - this.game.siteAnchorX[kind] + col;
                                int cellRow = y - this.game.siteAnchorY[kind] + row;
                                // Only the right and bottom edges are checked; a footprint past
                                // the left or top edge throws and ends in the catch with
                                // placeResult 5.
                                if (cellCol < this.game.mapWidth && cellRow < this.game.mapHeight && this.game.siteMask[kind][row][col] == 1) {
                                    if (kind < 19) {
                                        // Building cells hold the negated slot, so updateCellColor
                                        // and the unit code can tell buildings from units.
                                        this.game.map[cellRow][cellCol] = (byte) -slotBase;
                                        // Other positive collision codes under the footprint are
                                        // cleared, leaving only the anchor's code.
                                        if (this.game.collisionMap[cellRow][cellCol] != this.game.collisionMap[y][x] && this.game.collisionMap[cellRow][cellCol] > 0) {
                                            this.game.collisionMap[cellRow][cellCol] = 0;
                                        }
                                    } else {
                                        byte occupant;
                                        if ((occupant = this.game.map[cellRow][cellCol]) > 0) {
                                            // Footprint kinds displace any unit standing on the
                                            // cell, then mark the cell -101.
                                            removeUnit(occupant);
                                        }

                                        this.game.map[cellRow][cellCol] = -101;
                                    }
                                }
                            }
                        }

                        if (kind < 19) {
                            // Like units, each new building gets a fresh serial, which
                            // chooseRetarget checks.
                            this.game.buildingSerial[slotBase] = this.game.nextBuildingSerial++;
                            this.game.buildingX[slotBase] = (byte) x;
                            this.game.buildingY[slotBase] = (byte) y;
                            this.game.buildingKind[slotBase] = kind;
                            this.game.buildingSide[slotBase] = side;
                            this.game.buildingHealth[slotBase] = this.game.buildingMaxHealth[kind];
                            // destroyBuilding changes the owner's counters only once buildingState is
                            // non-negative, so a new building starts uncounted.
                            this.game.buildingState[slotBase] = -1;
                            this.game.buildingProgress[slotBase] = 1;
                            this.game.buildingMenuRow[slotBase] = 0;
                            int targetIndex;
                            // Side-0 buildings fill the sector list from position 0 and side-1
                            // buildings from position 50, matching the countCellOccupants limit.
                            if (side == 0) {
                                targetIndex = 0;
                            } else {
                                targetIndex = 50;
                            }

                            int blockX = x / 20;
                            int blockY = y / 20;
                            // Register the building in the first free slot of its map block
                            while (true) {
                                if (this.game.sectorBuildings[blockY][blockX][targetIndex] == 0) {
                                    this.game.sectorBuildings[blockY][blockX][targetIndex] = slotBase;
                                    this.game.buildingSectorX[slotBase] = (byte) blockX;
                                    this.game.buildingSectorY[slotBase] = (byte) blockY;
                                    return slotBase;
                                }

                                targetIndex++;
                            }
                        }
                    }
                } else {
                    this.game.placeResult = 4;
                    slotBase = -1;
                }
            } catch (Exception ex) {
                this.game.placeResult = 5;
                slotBase = -1;
            }
        } catch (Throwable t) {
        }

        // Kinds 19 and up take no slot, so they return 0 on success; success is shown by
        // placeResult still being 1.
        return slotBase;
    }

    /**
     * Destroys building `id`: frees its map cells and block slot, updates the
     * owner's counters and leaves rubble in its place.
     */
    final void destroyBuilding(byte id) {
        // slotBase first holds the side's start in the sector list and is then used as the scan
        // position.
        int slotBase = 0;
        try {
            int arenaId;
            // Slots 1 to 50 are side 0 and the rest side 1; that side gets the rubble.
            if (id <= 50) {
                arenaId = 0;
            } else {
                arenaId = 1;
            }

            byte kind = this.game.buildingKind[id];
            this.game.collisionMap[this.game.buildingY[id]][this.game.buildingX[id]] = 0;

            // Clears the footprint cells in map using the same anchor arithmetic as
            // constructBuilding.
            for (int row = 0; row < this.game.siteHeight[kind]; row++) {
                for (int col = 0; col < this.game.siteWidth[kind]; col++) {
                    if (this.game.siteMask[kind][row][col] == 1) {
                        this.game.map[this.game.buildingY[id] - this.game.siteAnchorY[kind] + row][this.game.buildingX[id] - this.game.siteAnchorX[kind] + col] = 0;
                    }
                }
            }

            byte siteCol = this.game.buildingSectorX[id];
            byte siteRow = this.game.buildingSectorY[id];
            // Counters, the loss message and the sideTallies change only when buildingState is
            // non-negative.
            if (this.game.buildingState[id] >= 0) {
                if (id <= 50) {
                    this.game.playerStats[5]--;
                    if (this.game.buildingKind[id] == 5) {
                        this.game.playerStats[2]--;
                    } else if (this.game.buildingKind[id] == 6) {
                        this.game.playerStats[3]--;
                    }

                    slotBase = 0;
                    this.textBuffer.delete(0, 300);
                    // The message is the kind's name (strings[60 + kind]) followed by strings[33]
                    // and strings[68].
                    this.message = this.textBuffer.append(this.strings[60 + this.game.buildingKind[id]]).append(this.strings[33]).append(this.strings[68]).toString();
                    this.bottomPanelDirty = true;
                    this.messageTimer = 0;
                    // The loss is tallied in the other side's column at index 3.
                    this.game.sideTallies[1][3]++;
                } else {
                    this.game.enemyStats[5]--;
                    if (this.game.buildingKind[id] == 15) {
                        this.game.enemyStats[2]--;
                    } else if (this.game.buildingKind[id] == 16) {
                        this.game.enemyStats[3]--;
                    }

                    slotBase = 50;
                    this.game.sideTallies[0][3]++;
                }
            }

            // The scan starts at the side's first list position and stops at the entry holding id.
            // A missing entry runs off the array into the catch.
            while (true) {
                if (this.game.sectorBuildings[siteRow][siteCol][slotBase] == id) {
                    // Shift the remaining entries of the block down over the removed one
                    do {
                        // The rest of the list shifts down over the removed entry, keeping the
                        // list free of gaps and ended by a 0.
                        this.game.sectorBuildings[siteRow][siteCol][slotBase] = this.game.sectorBuildings[siteRow][siteCol][slotBase + 1];
                    } while (++slotBase <= 102 && this.game.sectorBuildings[siteRow][siteCol][slotBase] != 0);

                    this.game.buildingGarrison[id] = 0;
                    this.game.buildingHealth[id] = 0;
                    this.game.buildingKind[id] = 0;
                    // The cleared slot reads as free for constructBuilding (health 0) and as
                    // uncounted (state -1).
                    this.game.buildingState[id] = -1;
                    // Most kinds leave rubble: kind 35 when at least 2 wide and kind 36 when at
                    // least 3 tall. Kinds 5 and 15 instead leave kind 19 at the anchor and kind 20
                    // siteWidth[20] to its left.
                    if (kind != 5 && kind != 15) {
                        if (this.game.siteWidth[kind] >= 2) {
                            this.constructBuilding((byte) arenaId, (byte) 35, this.game.buildingX[id], this.game.buildingY[id]);
                        }

                        if (this.game.siteHeight[kind] >= 3) {
                            // Kind 36 goes siteHeight - 2 rows below the footprint top; siteAnchorY 2,
                            // siteHeight 4 at y 10 puts it at row 10.
                            this.constructBuilding((byte) arenaId, (byte) 36, this.game.buildingX[id], this.game.buildingY[id] - this.game.siteAnchorY[kind] + (this.game.siteHeight[kind] - 2));
                        }

                        return;
                    }

                    this.constructBuilding((byte) arenaId, (byte) 19, this.game.buildingX[id], this.game.buildingY[id]);
                    this.constructBuilding((byte) arenaId, (byte) 20, this.game.buildingX[id] - this.game.siteWidth[20], this.game.buildingY[id]);
                    return;
                }

                slotBase++;
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Removes unit `id` from the first group that holds it, skipping group
     * `arenaId`; `cType` extra passes look at group 4. Returns whether it was found.
     */
    final boolean removeFromGroups(int id, int extraPasses, int skipGroup) {
        // Scans the key groups, then extraPasses more passes over group 4, skipping group
        // skipGroup. The first group holding id loses it and its later members shift left. If that
        // empties the focused group, the focus and stage 3 are cleared.
        boolean found = false;
        try {
            for (int groupId = 0; groupId < this.game.keyCodes.length + extraPasses; groupId++) {
                byte group;
                if (groupId < this.game.keyCodes.length) {
                    group = this.game.keyCodes[groupId];
                } else {
                    group = 4;
                }

                if (group != skipGroup) {
                    for (int slotCount = 0; slotCount < 20; slotCount++) {
                        if (this.game.groupMembers[group][slotCount] == id) {
                            found = true;

                            // Shifting down and zeroing the last entry keeps members packed from
                            // index 0, which the empty test below relies on.
                            for (; slotCount < 20; slotCount++) {
                                if (slotCount < 19) {
                                    this.game.groupMembers[group][slotCount] = this.game.groupMembers[group][slotCount + 1];
                                } else {
                                    this.game.groupMembers[group][slotCount] = 0;
                                }
                            }

                            if (this.game.groupMembers[group][0] == 0 && this.game.focusId == this.game.unitGroup[id]) {
                                if (this.game.stage == 3) {
                                    this.game.stage = 0;
                                }

                                this.game.focusId = 0;
                            }

                            // The unit loses its group marker whichever group held it.
                            this.game.unitGroup[id] = 0;
                            return found;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return found;
    }



	/**
	 * Resets the world for level and loads its maps. The map's buildings and footprints are
	 * placed, or only the footprints while a save is being restored. It then runs initLevel and,
	 * for a fresh start, the initial spawns.
	 */
	final void loadLevel(byte level) {
		int row;
		boolean flag;
		int x;
		int y;
		try {

			this.game.level = level;
			// Loading a level marks it unlocked; prerender restores the old value afterwards.
			if (this.game.unlockedLevel < this.game.level) {
				this.game.unlockedLevel = this.game.level;
			}
			this.game.cameraCol = 0;
			this.game.cameraRow = 0;
			this.game.lastCameraCol = -1;
			this.game.lastCameraRow = 0;
			this.game.frameCount = 0;
			this.game.tickCounter = 0;
			this.game.selectedUnit = 0;
			this.game.cursor = 0;
			this.game.unitsInProduction = 0;
			this.game.focusId = 0;
			this.headerPending = true;
			// The bottom panel starts with strings[35] as its message.
			this.message = this.strings[35];
			this.messageTimer = 0;
			this.game.stage = 0;
			// The maps and unit tables are cleared before the files are read, so sparse rows leave
			// zeros elsewhere.
			resetMap();
			resetUnits();
			this.game.dragActive = false;
			this.game.fireDown = false;
			for (x = 0; x < this.game.playerStats.length; x++) {
				this.game.playerStats[x] = 0;
				this.game.enemyStats[x] = 0;
			}
			for (x = 0; x < this.game.resourceSiteX.length; x++) {
				this.game.resourceSiteX[x] = 0;
				this.game.resourceSiteY[x] = 0;
			}
			this.game.rightSoftPressed = false;
			this.game.leftSoftPressed = false;
			this.game.firePressed = false;
			this.game.firePressTicks = 5;
			System.gc();
			// /groundN.dat starts with width and height shorts. Each row then gives a count byte
			// and that many (column, value) byte pairs for overlayMap.
			if (this.game.showingPanel) {
				DataInputStream stream =
						new DataInputStream(getClass().getResourceAsStream(
								"ground" + this.game.level + ".dat"));
				this.game.mapWidth = stream.readShort();
				this.game.mapHeight = stream.readShort();
				for (row = 0; row < this.game.mapHeight; row++) {
					byte cellCount = (byte) (stream.readByte() & 0xff);
					for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
						byte column = (byte) (stream.readByte() & 0xff);
						short value = (short) (stream.readByte() & 0xff);
						this.game.overlayMap[row][column] = (byte) value;
					}
				}
				stream.close();
			}
			// /mapN.dat uses the same sparse format. Its values are object codes placed in
			// collisionMap and then built below.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("map" + this.game.level + ".dat"));
			this.game.mapWidth = in.readShort();
			this.game.mapHeight = in.readShort();
			for (int i = 0; i < this.game.mapHeight; i++) {
				byte cellCount = (byte) (in.readByte() & 0xff);
				for (int j = 0; j < cellCount; j++) {
					byte column = (byte) (in.readByte() & 0xff);
					short value = (short) (in.readByte() & 0xff);
					this.game.collisionMap[i][column] = (byte) value;
				}
			}
			in.close();
			// The sector grid is 20 tiles per cell. For example, a 120 by 100 map gives 6 by 5
			// sectors.
			this.game.sectorCols = (byte) (this.game.mapWidth / (20));
			this.game.sectorRows = (byte) (this.game.mapHeight / (20));
			// Costs are skipped so map-placed buildings are free. The flag is cleared again after
			// the spawns.
			this.game.skipCosts = true;
			for (int tileRow = 0; tileRow < this.game.mapHeight; tileRow++) {
				for (int tileCol = 0; tileCol < this.game.mapWidth; tileCol++) {
					if (this.game.collisionMap[tileRow][tileCol] != 0) {
						byte id = this.game.collisionMap[tileRow][tileCol];
						int group;
						// tile ids from 200 up carry a group number along with the unit type
						if ((id & 0xff) >= 200) {
							if ((id & 0xff) < 207) {
								group = 1;
								id = (byte) ((id & 0xff) - 189);
							} else {
								group = 2;
								id = (byte) ((id & 0xff) - 196);
							}
						} else {
							group = 0;
						}
						int side;
						// Ids below 11 belong to side 0 and the rest to side 1.
						if (id < 11) {
							side = 0;
						} else {
							side = 1;
						}
						// While restoring, buildings come from the save, so their anchor codes are
						// cleared. Only footprints are rebuilt, and a kind 19 only where map is
						// still empty.
						if (this.game.restoringGame) {
							if (id >= 19) {
								if (id != 19 || this.game.map[tileRow][tileCol] == 0) {
									constructBuilding((byte) side, id, tileCol, tileRow);
								}
							} else {
								this.game.collisionMap[tileRow][tileCol] = 0;
							}
						} else {
							byte slotId = constructBuilding((byte) side, id, tileCol, tileRow);
							if (slotId != -1) {
								// The group becomes the AI team, and the tag marks the building
								// unclaimed for that team in findTeamBuilding.
								this.game.buildingTeam[slotId] = (byte) group;
								this.game.buildingTag[slotId] = (byte) (group * -1 - 1);
								// State 0 makes the building counted, so destroyBuilding later
								// decrements the counters added below.
								this.game.buildingState[slotId] = 0;
								// Only ids below 19 count, and only when placeResult is 1; index 5
								// is the side total, while 2 and 3 count ids 5 and 6 on side 0 or
								// 15 and 16 on side 1.
								if (id < 19 && this.game.placeResult == 1) {
									if (side == 0) {
										this.game.playerStats[5]++;
										if (id == 5) {
											this.game.playerStats[2]++;
										} else if (id == 6) {
											this.game.playerStats[3]++;
										}
									} else if (side == 1) {
										this.game.enemyStats[5]++;
										if (id == 15) {
											this.game.enemyStats[2]++;
										} else if (id == 16) {
											this.game.enemyStats[3]++;
										}
									}
								}
							}
						}
					}
				}
			}
			// A fresh level takes the menu difficulty and the default objectives page. A restore
			// keeps the saved values.
			if (!this.game.restoringGame) {
				this.levelDifficulty = this.game.difficulty;
				this.objectivesPage = 0;
			}
			initLevel();
			if (!this.game.restoringGame) {
				spawnUnits();
			}
			this.game.skipCosts = false;
			// Moves the camera up until the cursor row plus half the view fits within the map
			// height.
			for (flag = this.game.cameraRow +
					(this.game.cursorRow) + this.game.viewRows / 2 > this.game.mapHeight; flag;
					flag = this.game.cameraRow +
					(this.game.cursorRow) + this.game.viewRows / 2 > this.game.mapHeight) {
				this.game.cameraRow--;
			}
			System.gc();

			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Zeroes the three tile maps. Every row is cleared to the width of row 0.
	 */
	final void resetMap() {
		int row = 0;
		while (row < this.game.map.length) {
			for (int cell = 0; cell < this.game.map[0].length; cell++) {
				this.game.map[row][cell] = 0;
				this.game.collisionMap[row][cell] = 0;
				this.game.overlayMap[row][cell] = 0;
			}
			row++;
		}
	}

	/**
	 * Clears every unit slot (0 to 101) and building slot (0 to 100), the sector lists, the
	 * tallies and the ten groups of 20 members. Buildings are left with state -1 and progress 1,
	 * as constructBuilding would set them.
	 */
	final void resetUnits() {
		int row;
		int x;
		int y;
		for (x = 0; x < 102; x++) {
			this.game.hitPoints[x] = 0;
			this.game.pathLength[x] = 0;
			this.game.attackerIds[x] = 0;
			this.game.deathTimer[x] = 0;
			this.game.soldierBits[x] = 0;
			this.game.sectorX[x] = 0;
			this.game.sectorY[x] = 0;
			this.game.moveMode[x] = 0;
			this.game.engaged[x] = 0;
			this.game.shotOriginX[x] = 0;
			this.game.shotOriginY[x] = 0;
			this.game.shotVelocityX[x] = 0;
			this.game.shotVelocityY[x] = 0;
			this.game.shotDirX[x] = 0;
			this.game.shotDirY[x] = 0;
			this.game.shotPixelX[x] = 0;
			this.game.shotPixelY[x] = 0;
			this.game.attackTimer[x] = 0;
			this.game.attackDir[x] = 0;
			this.game.shotTargetX[x] = 0;
			this.game.shotTargetY[x] = 0;
			this.game.hitState[x] = 0;
			this.game.pathLength[x] = 0;
			this.game.pathStep[x] = 0;
			this.game.unitTeam[x] = 0;
			this.game.unitAiSlot[x] = 0;
			this.game.nextTurn[x] = 0;
			for (row = 0; row < 6; row++) {
				for (int column = 0; column < 6; column++) {
					this.game.sectorUnits[row][column][x] = 0;
				}
			}
		}
		for (x = 0; x < 101; x++) {
			this.game.buildingHealth[x] = 0;
			this.game.buildingKind[x] = 0;
			this.game.buildingProduct[x] = 0;
			this.game.buildingX[x] = 0;
			this.game.buildingY[x] = 0;
			this.game.buildingKind[x] = 0;
			this.game.buildingSide[x] = 0;
			this.game.buildingState[x] = -1;
			this.game.buildingProgress[x] = 1;
			this.game.buildingMenuRow[x] = 0;
			this.game.buildingGarrison[x] = 0;
			for (row = 0; row < 6; row++) {
				for (int column = 0; column < 6; column++) {
					this.game.sectorBuildings[row][column][x] = 0;
				}
			}
		}
		for (x = 0; x < this.game.sideTallies.length; x++) {
			for (y = 0; y < this.game.sideTallies[x].length; y++) {
				this.game.sideTallies[x][y] = 0;
			}
		}
		for (x = 0; x < 10; x++) {
			for (y = 0; y < 20; y++) {
				this.game.groupMembers[x][y] = 0;
			}
		}
	}


    /**
     * Reads settings from store aow0. With full set, it also restores the level, units and AI from
     * aow1 and aow2, or only reloads the level when it was saved at its start. Reads must follow
     * saveGame's write order exactly.
     */
    final boolean loadGame(boolean full) {
        boolean ok = false;
        try {
            System.gc();
            // With no record stores at all there is nothing to load.
            if (RecordStore.listRecordStores() == null) {
                System.gc();
                return false;
            }
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("aow0", true);
            } catch (Exception ex) {
                System.gc();
                return false;
            }
            // Settings record
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            game.difficulty = stream.readByte();
            game.campaignComplete = stream.readBoolean();
            byte previousUnlocked = game.unlockedLevel;
            game.unlockedLevel = stream.readByte();
            // A save never lowers the unlocked level below what is already reached.
            if (game.unlockedLevel < previousUnlocked) {
                game.unlockedLevel = previousUnlocked;
            }
            levelDifficulty = stream.readByte();
            game.soundVolume = stream.readByte();
            store.closeRecordStore();
            stream.close();
            game.settingsLoaded = true;
            if (full) {
                ok = false;
                // A full load needs all three stores; fewer means no game save exists.
                if (RecordStore.listRecordStores().length < 3) {
                    System.gc();
                    return false;
                }
                RecordStore store1;
                try {
                    store1 = RecordStore.openRecordStore("aow1", true);
                } catch (Exception ex) {
                    System.gc();
                    return false;
                }
                // Level record
                DataInputStream stream1 = new DataInputStream(new ByteArrayInputStream(store1.getRecord(1)));
                game.level = stream1.readByte();
                levelStartSave = stream1.readBoolean();
                stream1.close();
                // A save made at level start only names the level, so the level is loaded fresh.
                if (levelStartSave) {
                    loadLevel(game.level);
                    levelStartSave = false;
                    store1.closeRecordStore();
                } else {
                    // restoringGame makes loadLevel skip buildings and spawns, leaving the slots
                    // for the saved arrays below.
                    game.restoringGame = true;
                    loadLevel(game.level);
                    game.restoringGame = false;
                    // The record is read again from the start, since the first stream was closed
                    // after its two fields.
                    DataInputStream stream2 = new DataInputStream(new ByteArrayInputStream(store1.getRecord(1)));
                    game.level = stream2.readByte();
                    levelStartSave = stream2.readBoolean();
                    levelStartSave = false;
                    game.currentTurn = stream2.readByte();
                    game.currentSide = stream2.readByte();
                    game.frameCount = stream2.readInt();
                    game.tickCounter = stream2.readInt();
                    for (int i = 0; i < game.playerStats.length; i++) {
                        game.playerStats[i] = stream2.readShort();
                        game.enemyStats[i] = stream2.readShort();
                    }
                    for (int i = 0; i < game.sideTallies[0].length; i++) {
                        game.sideTallies[0][i] = stream2.readInt();
                        game.sideTallies[1][i] = stream2.readInt();
                    }
                    game.cameraCol = stream2.readShort();
                    game.cameraRow = stream2.readShort();
                    game.cursorCol = stream2.readShort();
                    game.cursorRow = stream2.readShort();
                    // Each read fills a whole array, so the saved array lengths must equal the
                    // sizes loadResources allocated.
                    stream2.read(game.unitSerial);
                    stream2.read(game.unitTypes);
                    stream2.read(game.unitMaxHp);
                    stream2.read(game.unitTileX);
                    stream2.read(game.unitTileY);
                    stream2.read(game.nextX);
                    stream2.read(game.nextY);
                    stream2.read(game.pixelOffsetX);
                    stream2.read(game.pixelOffsetY);
                    stream2.read(game.facing);
                    stream2.read(game.stepRow);
                    stream2.read(game.stepFrame);
                    stream2.read(game.walkFrame);
                    stream2.read(game.unitGroup);
                    stream2.read(game.attackerIds);
                    stream2.read(game.hitPoints);
                    stream2.read(game.deathTimer);
                    stream2.read(game.sectorX);
                    stream2.read(game.sectorY);
                    stream2.read(game.moveMode);
                    stream2.read(game.engaged);
                    stream2.read(game.shotOriginX);
                    stream2.read(game.shotOriginY);
                    stream2.read(game.shotDirX);
                    stream2.read(game.shotDirY);
                    stream2.read(game.attackTimer);
                    stream2.read(game.attackDir);
                    stream2.read(game.shotTargetX);
                    stream2.read(game.shotTargetY);
                    stream2.read(game.hitState);
                    stream2.read(game.pathLength);
                    stream2.read(game.pathStep);
                    stream2.read(game.unitTeam);
                    stream2.read(game.unitAiSlot);
                    stream2.read(game.unitOrder);
                    stream2.read(game.orderPhase);
                    stream2.read(game.walking);
                    stream2.read(game.attackReady);
                    stream2.read(game.targetDirection);
                    stream2.read(game.attackTarget);
                    stream2.read(game.orderTarget);
                    stream2.read(game.goalX);
                    stream2.read(game.goalY);
                    stream2.read(game.pathEndX);
                    stream2.read(game.pathEndY);
                    stream2.read(game.searchCycle);
                    store1.closeRecordStore();
                    stream2.close();
                    RecordStore store2;
                    try {
                        store2 = RecordStore.openRecordStore("aow2", true);
                    } catch (Exception ex) {
                        System.gc();
                        return false;
                    }
                    // Map record, terminated by the marker byte 123
                    DataInputStream stream3 = new DataInputStream(new ByteArrayInputStream(store2.getRecord(1)));
                    // Walks unitSlotCount entries at 10 bytes each, 102 times 10 giving 1020 bytes.
                    for (int i = 0; i < unitSlotCount; i++) {
                        game.shotVelocityX[i] = stream3.readShort();
                        game.shotVelocityY[i] = stream3.readShort();
                        game.soldierBits[i] = stream3.readShort();
                        game.nextTurn[i] = stream3.readInt();
                    }
                    stream3.read(game.buildingSide);
                    stream3.read(game.buildingSerial);
                    stream3.read(game.buildingKind);
                    stream3.read(game.buildingX);
                    stream3.read(game.buildingY);
                    stream3.read(game.buildingHealth);
                    stream3.read(game.buildingProduct);
                    stream3.read(game.buildingState);
                    stream3.read(game.buildingProgress);
                    stream3.read(game.buildingGarrison);
                    stream3.read(game.buildingMenuRow);
                    stream3.read(game.buildingTeam);
                    stream3.read(game.buildingSectorX);
                    stream3.read(game.buildingSectorY);
                    stream3.read(game.buildingTag);
                    // AI and script state follow the building arrays in the same order saveGame
                    // writes them.
                    scriptRow = stream3.readByte();
                    scriptStep = stream3.readByte();
                    nextScriptTime = stream3.readInt();
                    stream3.read(teamSiteTotal);
                    stream3.read(teamBuildPlan);
                    stream3.read(teamNothingBuilt);
                    stream3.read(teamBaseCellX);
                    stream3.read(teamBaseCellY);
                    stream3.read(teamBuildStep);
                    stream3.read(teamBaseSites);
                    stream3.read(teamTrainPlan);
                    stream3.read(teamTrainStep);
                    stream3.read(squadState);
                    stream3.read(squadTeam);
                    stream3.read(squadSize);
                    stream3.read(squadTargetCellX);
                    stream3.read(squadTargetCellY);
                    stream3.read(squadStagingCellX);
                    stream3.read(squadStagingCellY);
                    stream3.read(squadSlotX);
                    stream3.read(squadSlotY);
                    stream3.read(squadSlotTarget);
                    stream3.read(squadSlotTargetSerial);
                    stream3.read(squadSlotUnits);
                    stream3.read(squadSlotRetarget);
                    game.missionState = stream3.readByte();
                    baseListIndex = stream3.readByte();
                    trainPlanBase = stream3.readByte();
                    trainPlanRange = stream3.readByte();
                    stream3.read(teamSiteSteps);
                    scriptLoopStep = stream3.readByte();
                    for (int i = 0; i < deadlines.length; i++) {
                        deadlines[i] = stream3.readInt();
                        squadRefreshTime[i] = stream3.readInt();
                    }
                    for (int i = 0; i < teamBuildTime.length; i++) {
                        teamBuildTime[i] = stream3.readInt();
                        teamTrainTime[i] = stream3.readInt();
                        teamAttackInterval[i] = stream3.readInt();
                        teamAttackTime[i] = stream3.readInt();
                    }
                    for (int i = 0; i < game.groupMembers.length; i++) {
                        stream3.read(game.groupMembers[i]);
                    }
                    nextTeam = stream3.readByte();
                    ruleCheckTick = stream3.readByte();
                    victoryCheckArmed = stream3.readBoolean();
                    defeatCheckArmed = stream3.readBoolean();
                    victoryCondition = stream3.readByte();
                    defeatCondition = stream3.readByte();
                    ok = true;
                    // The marker byte confirms the record was read to its end in step with the
                    // writer. Without it the load reports failure, even though the state has
                    // already been overwritten.
                    if (stream3.readByte() != 123) {
                        ok = false;
                        store2.closeRecordStore();
                        stream3.close();
                        System.gc();
                        return false;
                    }
                    store2.closeRecordStore();
                    stream3.close();
                    // Put the restored units back on the map
                    for (int i = 0; i < unitSlotCount; i++) {
                        if (game.hitPoints[i] != 0) {
                            // Only unit kinds marked in blocksCell claim their cell in
                            // map; every live unit is still placed with its offsets.
                            if (game.blocksCell[game.unitTypes[i]] != 0) {
                                game.map[game.unitTileY[i]][game.unitTileX[i]] = (byte) i;
                            }
                            game.addToSector((byte) i, game.sectorX[i], game.sectorY[i]);
                        }
                    }
                    // Put the restored buildings back on the map
                    for (int i = 0; i < buildingSlotCount; i++) {
                        if (game.buildingHealth[i] != 0) {
                            // Kind 19 is put back only when its anchor tile in map is still 0;
                            // every other kind always is.
                            if (game.buildingKind[i] != 19 || game.map[game.buildingY[i]][game.buildingX[i]] == 0) {
                                game.collisionMap[game.buildingY[i]][game.buildingX[i]] = game.buildingKind[i];
                                int slot;
                                if (i <= 50) {
                                    slot = 0;
                                } else {
                                    slot = 50;
                                }
                                for (; game.sectorBuildings[game.buildingSectorY[i]][game.buildingSectorX[i]][slot] != 0; slot++) {}
                                game.sectorBuildings[game.buildingSectorY[i]][game.buildingSectorX[i]][slot] = (byte) i;
                                byte kind = game.buildingKind[i];
                                byte x = game.buildingX[i];
                                byte y = game.buildingY[i];
                                byte id = (byte) i;
                                for (int row = 0; row < game.siteHeight[kind]; row++) {
                                    for (int col = 0; col < game.siteWidth[kind]; col++) {
                                        if (game.siteMask[kind][row][col] == 1) {
                                            byte tile = game.collisionMap[y - game.siteAnchorY[kind] + row][x
                                                    - game.siteAnchorX[kind] + col];
                                            // Collision code 20 under a restored footprint is
                                            // cleared, as constructBuilding clears other codes
                                            // there.
                                            if (tile == 20) {
                                                game.collisionMap[y - game.siteAnchorY[kind] + row][x - game.siteAnchorX[kind]
                                                        + col] = 0;
                                            }
                                            game.map[y - game.siteAnchorY[kind] + row][x - game.siteAnchorX[kind]
                                                    + col] = (byte) -id;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Also returns true when only the settings were loaded.
            System.gc();
            return true;
        } catch (Exception ex) {
            System.gc();
            // ok is true only between the last field read and the marker check, so most exceptions
            // report failure.
            return ok;
        } catch (Throwable ex) {
            System.gc();
            return ok;
        }
    }

    /**
     * Replaces the settings store aow0. With full set, it also replaces aow1 (level, stats, camera
     * and unit arrays) and aow2 (building arrays, AI and script state, groups and the marker 123).
     * It returns true only when the requested stores were written.
     */
    final boolean saveGame(boolean full) {
        boolean ok = false;
        save: {
            try {
                System.gc();
                try {
                    if (RecordStore.listRecordStores() != null) {
                        // Deleting first means each store is recreated with a single record, which
                        // loadGame reads as record 1.
                        RecordStore.deleteRecordStore("aow0");
                    }
                    if (full) {
                        if (RecordStore.listRecordStores() != null) {
                            RecordStore.deleteRecordStore("aow1");
                        }
                        if (RecordStore.listRecordStores() != null) {
                            RecordStore.deleteRecordStore("aow2");
                        }
                    }
                } catch (Exception ex) {}
                RecordStore store;
                try {
                    store = RecordStore.openRecordStore("aow0", true);
                } catch (Exception ex) {
                    break save;
                }
                // Settings record
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream stream1 = new DataOutputStream(stream);
                stream1.writeByte(this.game.difficulty);
                stream1.writeBoolean(this.game.campaignComplete);
                stream1.writeByte(this.game.unlockedLevel);
                stream1.writeByte(levelDifficulty);
                stream1.writeByte(this.game.soundVolume);
                store.addRecord(stream.toByteArray(), 0, stream.size());
                store.closeRecordStore();
                stream.close();
                stream1.close();
                // A settings-only save succeeds here; a full save resets ok until the last store
                // is written.
                ok = true;
                if (full) {
                    ok = false;
                    RecordStore store1;
                    try {
                        store1 = RecordStore.openRecordStore("aow1", true);
                    } catch (Exception ex) {
                        break save;
                    }
                    // Level record
                    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                    DataOutputStream stream3 = new DataOutputStream(stream2);
                    // The level and levelStartSave come first, since loadGame reads them before
                    // deciding how much to restore.
                    stream3.writeByte(this.game.level);
                    stream3.writeBoolean(levelStartSave);
                    stream3.writeByte(this.game.currentTurn);
                    stream3.writeByte(this.game.currentSide);
                    stream3.writeInt(this.game.frameCount);
                    stream3.writeInt(this.game.tickCounter);
                    for (int i = 0; i < this.game.playerStats.length; i++) {
                        stream3.writeShort(this.game.playerStats[i]);
                        stream3.writeShort(this.game.enemyStats[i]);
                    }
                    for (int i = 0; i < this.game.sideTallies[0].length; i++) {
                        stream3.writeInt(this.game.sideTallies[0][i]);
                        stream3.writeInt(this.game.sideTallies[1][i]);
                    }
                    stream3.writeShort(this.game.cameraCol);
                    stream3.writeShort(this.game.cameraRow);
                    stream3.writeShort(this.game.cursorCol);
                    stream3.writeShort(this.game.cursorRow);
                    stream3.write(this.game.unitSerial);
                    stream3.write(this.game.unitTypes);
                    stream3.write(this.game.unitMaxHp);
                    stream3.write(this.game.unitTileX);
                    stream3.write(this.game.unitTileY);
                    stream3.write(this.game.nextX);
                    stream3.write(this.game.nextY);
                    stream3.write(this.game.pixelOffsetX);
                    stream3.write(this.game.pixelOffsetY);
                    stream3.write(this.game.facing);
                    stream3.write(this.game.stepRow);
                    stream3.write(this.game.stepFrame);
                    stream3.write(this.game.walkFrame);
                    stream3.write(this.game.unitGroup);
                    stream3.write(this.game.attackerIds);
                    stream3.write(this.game.hitPoints);
                    stream3.write(this.game.deathTimer);
                    stream3.write(this.game.sectorX);
                    stream3.write(this.game.sectorY);
                    stream3.write(this.game.moveMode);
                    stream3.write(this.game.engaged);
                    stream3.write(this.game.shotOriginX);
                    stream3.write(this.game.shotOriginY);
                    stream3.write(this.game.shotDirX);
                    stream3.write(this.game.shotDirY);
                    stream3.write(this.game.attackTimer);
                    stream3.write(this.game.attackDir);
                    stream3.write(this.game.shotTargetX);
                    stream3.write(this.game.shotTargetY);
                    stream3.write(this.game.hitState);
                    stream3.write(this.game.pathLength);
                    stream3.write(this.game.pathStep);
                    stream3.write(this.game.unitTeam);
                    stream3.write(this.game.unitAiSlot);
                    stream3.write(this.game.unitOrder);
                    stream3.write(this.game.orderPhase);
                    stream3.write(this.game.walking);
                    stream3.write(this.game.attackReady);
                    stream3.write(this.game.targetDirection);
                    stream3.write(this.game.attackTarget);
                    stream3.write(this.game.orderTarget);
                    stream3.write(this.game.goalX);
                    stream3.write(this.game.goalY);
                    stream3.write(this.game.pathEndX);
                    stream3.write(this.game.pathEndY);
                    stream3.write(this.game.searchCycle);
                    store1.addRecord(stream2.toByteArray(), 0, stream2.size());
                    store1.closeRecordStore();
                    stream2.close();
                    stream3.close();
                    RecordStore store2;
                    try {
                        store2 = RecordStore.openRecordStore("aow2", true);
                    } catch (Exception ex) {
                        break save;
                    }
                    // Map record, terminated by the marker byte 123
                    ByteArrayOutputStream stream4 = new ByteArrayOutputStream();
                    DataOutputStream stream5 = new DataOutputStream(stream4);
                    // unitSlotCount entries of three shorts and one int, 10 bytes each.
                    for (int i = 0; i < unitSlotCount; i++) {
                        stream5.writeShort(this.game.shotVelocityX[i]);
                        stream5.writeShort(this.game.shotVelocityY[i]);
                        stream5.writeShort(this.game.soldierBits[i]);
                        stream5.writeInt(this.game.nextTurn[i]);
                    }
                    stream5.write(this.game.buildingSide);
                    stream5.write(this.game.buildingSerial);
                    stream5.write(this.game.buildingKind);
                    stream5.write(this.game.buildingX);
                    stream5.write(this.game.buildingY);
                    stream5.write(this.game.buildingHealth);
                    stream5.write(this.game.buildingProduct);
                    stream5.write(this.game.buildingState);
                    stream5.write(this.game.buildingProgress);
                    stream5.write(this.game.buildingGarrison);
                    stream5.write(this.game.buildingMenuRow);
                    stream5.write(this.game.buildingTeam);
                    stream5.write(this.game.buildingSectorX);
                    stream5.write(this.game.buildingSectorY);
                    stream5.write(this.game.buildingTag);
                    stream5.writeByte(scriptRow);
                    stream5.writeByte(scriptStep);
                    stream5.writeInt(nextScriptTime);
                    stream5.write(teamSiteTotal);
                    stream5.write(teamBuildPlan);
                    stream5.write(teamNothingBuilt);
                    stream5.write(teamBaseCellX);
                    stream5.write(teamBaseCellY);
                    stream5.write(teamBuildStep);
                    stream5.write(teamBaseSites);
                    stream5.write(teamTrainPlan);
                    stream5.write(teamTrainStep);
                    stream5.write(squadState);
                    stream5.write(squadTeam);
                    stream5.write(squadSize);
                    stream5.write(squadTargetCellX);
                    stream5.write(squadTargetCellY);
                    stream5.write(squadStagingCellX);
                    stream5.write(squadStagingCellY);
                    stream5.write(squadSlotX);
                    stream5.write(squadSlotY);
                    stream5.write(squadSlotTarget);
                    stream5.write(squadSlotTargetSerial);
                    stream5.write(squadSlotUnits);
                    stream5.write(squadSlotRetarget);
                    stream5.writeByte(this.game.missionState);
                    stream5.writeByte(baseListIndex);
                    stream5.writeByte(trainPlanBase);
                    stream5.writeByte(trainPlanRange);
                    stream5.write(teamSiteSteps);
                    stream5.writeByte(scriptLoopStep);
                    for (int i = 0; i < deadlines.length; i++) {
                        stream5.writeInt(deadlines[i]);
                        stream5.writeInt(squadRefreshTime[i]);
                    }
                    for (int i = 0; i < teamBuildTime.length; i++) {
                        stream5.writeInt(teamBuildTime[i]);
                        stream5.writeInt(teamTrainTime[i]);
                        stream5.writeInt(teamAttackInterval[i]);
                        stream5.writeInt(teamAttackTime[i]);
                    }
                    for (int i = 0; i < this.game.groupMembers.length; i++) {
                        stream5.write(this.game.groupMembers[i]);
                    }
                    stream5.writeByte(nextTeam);
                    stream5.writeByte(ruleCheckTick);
                    stream5.writeBoolean(victoryCheckArmed);
                    stream5.writeBoolean(defeatCheckArmed);
                    stream5.writeByte(victoryCondition);
                    stream5.writeByte(defeatCondition);
                    // The end marker that loadGame checks.
                    stream5.writeByte(123);
                    store2.addRecord(stream4.toByteArray(), 0, stream4.size());
                    store2.closeRecordStore();
                    stream4.close();
                    stream5.close();
                    ok = true;
                }
            } catch (Exception ex) {
            } catch (Throwable ex) {
            }
        }
        // A finished campaign unlocks every level
        if (this.game.campaignComplete) {
            this.game.unlockedLevel = 5;
        }
        System.gc();
        return ok;
    }


	
	
	/**
	 * Lays out the text in the current line slot. It copies the position and style fields, maps
	 * each character to a glyph, and sums the line width. It then shifts centred lines and sets
	 * the start offset of scrolling lines. Any exception stops the layout with whatever was filled
	 * so far.
	 */
	final void layoutLine() {
		try {
            lineY[layoutSlot] = drawY;
            lineX[layoutSlot] = drawAnchorX;
            lineRightEdge[layoutSlot] = textRightEdge;
			if (lineRightEdge[layoutSlot] == -1) { // по умолчанию правая граница — край области вывода
				lineRightEdge[layoutSlot] = game.displayX + game.displayWidth;
			}
			lineState[layoutSlot] = nextLineState;
            lineMode[layoutSlot] = nextLineMode;
			lineLength[layoutSlot] = textLength;
            lineWidth[layoutSlot] = 0;
            scrollOffset[layoutSlot] = 0;
            lineStyle[layoutSlot] = textStyle;
            lineLoops[layoutSlot] = loopScroll;
            lineCentered[layoutSlot] = centered;
			if (fromBytes) {
				// The length is clamped so the line never reads past the end of its source.
				if (textOffset + textLength >= textBytes.length) {
					lineLength[layoutSlot] = textBytes.length - textOffset;
				}
			} else if (textOffset + textLength >= drawnText.length()) {
				lineLength[layoutSlot] = drawnText.length() - textOffset;
			}
			// Each character becomes a glyph group and index through classifyChar, and its width
			// is added to the line width.
			for (int i = 0; i < lineLength[layoutSlot]; i++) {
				if (fromBytes) {
					currentChar = (char) (textBytes[textOffset + i] & 0xFF);
				} else {
					currentChar = drawnText.charAt(textOffset + i);
				}
				classifyChar();
				glyphGroups[layoutSlot][i] = glyphGroup;
				glyphCodes[layoutSlot][i] = glyphIndex;
				// Glyph width is the gap between neighbouring column offsets in glyphOffsets, plus a
				// 1 px spacing. For example, offsets 12 and 18 add 7.
				lineWidth[layoutSlot] += glyphOffsets[glyphGroups[layoutSlot][i]][glyphCodes[layoutSlot][i] + 1] - glyphOffsets[glyphGroups[layoutSlot][i]][glyphCodes[layoutSlot][i]] + 1;
			}
			if (lineCentered[layoutSlot]) {
				// Centring moves the line left by half its width minus 1. For example, width 41
				// shifts it 19 px.
				lineX[layoutSlot] -= (lineWidth[layoutSlot] >> 1) - 1;
			}
			// A scrolling line starts with its left edge at the right edge of the area.
			if (lineState[layoutSlot] == 2) {
				scrollOffset[layoutSlot] = lineRightEdge[layoutSlot] - lineX[layoutSlot];
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Paints the active line slot glyph by glyph from font sheet 64. A scrolling line moves 3 px
	 * left on each call and restarts or stops once it has passed fully off the left.
	 */
	final void paintLines(Graphics graphics) {
		try {
			if (layoutSlot == 100) {
				firstLine = 0;
				endLine = 1;
			} else {
				firstLine = layoutSlot;
				endLine = layoutSlot + 1;
			}
			for (paintSlot = firstLine; paintSlot < endLine; paintSlot++) {
				if (lineState[paintSlot] == 0) { // the line is not active
					continue;
				}
				xOffset = 0;
				// Each textStyle value selects a block of two glyph rows in the sprite sheet, for
				// groups 0 and 1. For example, lineHeight 9 and textStyle 1 start at y 18.
				styleOffsetY = lineStyle[paintSlot] * lineHeight * 2;
				// Mode 3, set when a non-looping scroll ends, is not painted.
				if (lineMode[paintSlot] == 1 || lineMode[paintSlot] == 2) {
					if (lineState[paintSlot] == 2 && lineMode[paintSlot] != 2) {
	                    scrollOffset[paintSlot] -= 3; // the scrolling line moves left
	                    if (scrollOffset[paintSlot] + lineWidth[paintSlot] <= 0) {
	                        if (lineLoops[paintSlot]) {
	                            scrollOffset[paintSlot] = lineRightEdge[paintSlot] - lineX[paintSlot];
	                        } else {
	                            lineMode[paintSlot] = 3;
	                        }
	                    }
	                }
					for (glyphPos = 0; glyphPos < lineLength[paintSlot]; glyphPos++) {
						glyphWidth = (short) (glyphOffsets[glyphGroups[paintSlot][glyphPos]][glyphCodes[paintSlot][glyphPos] + 1] - glyphOffsets[glyphGroups[paintSlot][glyphPos]][glyphCodes[paintSlot][glyphPos]]);
						// The source y is lineHeight times the glyph group plus the style offset.
						// For example, group 1 with lineHeight 9 in style 0 starts at y 9.
						game.drawImageRegion(graphics, game.sprites[64], glyphOffsets[glyphGroups[paintSlot][glyphPos]][glyphCodes[paintSlot][glyphPos]], lineHeight * glyphGroups[paintSlot][glyphPos] + styleOffsetY, glyphWidth, lineHeight, Sprite.TRANS_NONE, scrollOffset[paintSlot] + lineX[paintSlot] + xOffset, lineY[paintSlot],  Graphics.TOP | Graphics.LEFT);
	                    xOffset += glyphWidth + 1;
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Draws one line of text with the bitmap font, in style alignment, optionally centred on
	 * xCoord. The line state is reset after painting, so each call draws once and nothing stays
	 * active.
	 */
	final void drawText(Graphics graphics, String text, int xCoord, int yCoord, int alignment, boolean isCentered) {
		layoutSlot = 0;
		textRightEdge = game.displayX + game.displayWidth;
		nextLineState = 1;
		nextLineMode = 1;
		drawnText = text;
		drawAnchorX = xCoord;
		drawY = yCoord;
		textStyle = (byte) alignment;
		centered = isCentered;
		// When fromBytes is set, the caller has already chosen textOffset and textLength within
		// textBytes, and they are kept.
		if (!fromBytes) {
			textOffset = 0;
			textLength = drawnText.length();
		}
		layoutSlot = 0;
		// -1 makes layoutLine use the display's right edge.
		textRightEdge = -1;
		nextLineState = 1;
		layoutLine();
		paintLines(graphics);
		lineState[0] = 0;
	}

	
	/**
	 * Maps currentChar to glyph group 0 (letters) or 1 (digits and signs) and a glyph index. Latin
	 * letters have no glyphs of their own and all draw glyph 0, as any unlisted character draws
	 * the space glyph.
	 */
	final void classifyChar() {
		// finds the glyph group and index of the character
		if (currentChar >= 'А' && currentChar <= 'Я') {
			glyphGroup = 0;
			glyphIndex = (byte) (currentChar - 'А');
			return;
		}
		if (currentChar >= 'а' && currentChar <= 'я') {
			glyphGroup = 0;
			glyphIndex = (byte) (currentChar - 'а');
			return;
		}
		if (currentChar >= '0' && currentChar <= '9') {
			glyphGroup = 1;
			glyphIndex = (byte) (currentChar - '0');
			return;
		}
		if (currentChar >= 'A' && currentChar <= 'Z') {
			glyphGroup = 0;
			glyphIndex = 0;
			return;
		}
		if (currentChar >= 'a' && currentChar <= 'z') {
			glyphGroup = 0;
			glyphIndex = 0;
			return;
		}
		// The Latin-1 range À to ÿ covers raw single-byte codes 0xC0 to 0xFF, so bytes read from
		// textData reach the same letter glyphs as the mapped Cyrillic characters.
		if (currentChar >= 'À' && currentChar <= 'ß') {
			glyphGroup = 0;
			glyphIndex = (byte) (currentChar - 'À');
			return;
		}
		if (currentChar >= 'à' && currentChar <= 'ÿ') {
			glyphGroup = 0;
			glyphIndex = (byte) (currentChar - 'à');
			return;
		}
		// The default is group 1 index 10, the space glyph; the checks below override it for known
		// signs.
		glyphGroup = 1;
		glyphIndex = 10;
		if (currentChar == ' ') {
			glyphIndex = 10;
			return;
		}
		if (currentChar == '.') {
			glyphIndex = 11;
			return;
		}
		if (currentChar == ',') {
			glyphIndex = 12;
			return;
		}
		if (currentChar == ':') {
			glyphIndex = 13;
			return;
		}
		if (currentChar == ';') {
			glyphIndex = 14;
			return;
		}
		if (currentChar == '!') {
			glyphIndex = 15;
			return;
		}
		if (currentChar == '?') {
			glyphIndex = 16;
			return;
		}
		if (currentChar == '%') {
			glyphIndex = 17;
			return;
		}
		if (currentChar == '-' || currentChar == '\u0096' || currentChar == '\u0097' || currentChar == 0x00ad) {
			glyphIndex = 18;
			return;
		}
		if (currentChar == '+') {
			glyphIndex = 19;
			return;
		}
		if (currentChar == '/') {
			glyphIndex = 20;
			return;
		}
		if (currentChar == '[') {
			glyphIndex = 21;
			return;
		}
		if (currentChar == ']') {
			glyphIndex = 22;
			return;
		}
		if (currentChar == '(') {
			glyphIndex = 23;
			return;
		}
		if (currentChar == ')') {
			glyphIndex = 24;
			return;
		}
		if (currentChar == '\'' || currentChar == '`' || currentChar == '\u0091' || currentChar == '\u0092') {
			glyphIndex = 25;
			return;
		}
        if (currentChar == '"') {
        	glyphIndex = 26;
        	return;
        }
        if (currentChar == '¤') {
        	glyphIndex = 31;
        	return;
        }
        if (currentChar == '¦') {
        	glyphIndex = 27;
        	return;
        }
        if (currentChar == '§') {
        	glyphIndex = 28;
        	return;
        }
        if (currentChar == '°') {
        	glyphIndex = 29;
        	return;
        }
        if (currentChar == '±') {
        	glyphIndex = 30;
        	return;
        }
        if (currentChar == '*') {
        	glyphIndex = 32;
        	return;
        }
        if (currentChar == '#') {
        	glyphIndex = 33;
        	return;
        }
        if (currentChar != '@') {
        	return;
        }
        glyphIndex = 34;
	}
	
	
	final void initPages() { // works out the pages and the text on each
		try {
			// Byte 2 of text.dat is the record count n, and the header is 3 + 4n bytes. Entry i at
			// 3 + 4i holds a big-endian offset from the header end and a big-endian length. For
			// example, 40 records give a header of 163 bytes.
			headerSize = (short) (3 + ((textData[2] & 0xFF) << 2));
			recordStart = (short) (headerSize + (((textData[3 + (pageIndex << 2)] & 0xFF) << 8) ^ (textData[3 + (pageIndex << 2) + 1] & 0xFF)));
			recordLen = (short) (((textData[3 + (pageIndex << 2) + 2] & 0xFF) << 8) ^ (textData[3 + (pageIndex << 2) + 3] & 0xFF));
			breakCount = 0;
			breakLines(0, boxWidth, recordStart, recordLen);
			// A final start at the record's end lets the last line's length be taken as a
			// difference.
			lineStarts[breakCount] = (short) (recordStart + recordLen);
			breakCount++;
			// For example, boxHeight 49 with lineHeight 9 and lineGap 3 gives 4 lines per page.
			linesPerPage = (byte) (boxHeight / (lineHeight + lineGap));
			// The page count is rounded up. For example, 10 lines at 4 per page gives 3 pages.
			pageCount = (byte) (breakCount / linesPerPage);
			if (breakCount % linesPerPage > 0) {
				pageCount += 1;
			}
			// A new page set starts at the top, so it cannot scroll up. canScrollDown is only ever
			// set here, not cleared.
			canScrollUp = false;
			if (pageCount > 1) {
				canScrollDown = true;
			}
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Records the start offset of each wrapped line in lineStarts, so line n spans lineStarts[n] up
	 * to lineStarts[n+1]. A break point is accepted only while the word still fits: after a space,
	 * CR, LF, '!', ',', '-', ':', ';', '?', or at the last byte.
	 */
	private void breakLines(int top, int maxWidth, int start, int length) {
		breakCount = 0;
		wordWidth = 0;
		cursor = start;
		breakEnd = cursor;
		lineBegin = cursor;
		textEnd = start + length;
		breakPending = false;
		while (cursor < textEnd) {
			curByte = textData[cursor] & 0xFF;
			curWidth = charAdvance((char) curByte);
			// Separators are left out of the word width at this point; their width is added after
			// the line decision below.
			if (curByte != 32 && curByte != 13 && curByte != 10) {
				wordWidth += curWidth;
			}
			if (wordWidth <= maxWidth && (curByte == 32 || curByte == 10 || curByte == 13 || curByte == 33 || curByte == 44 || curByte == 45 || curByte == 58 || curByte == 59 || curByte == 63 || cursor == textEnd - 1)) {
				breakEnd = cursor + 1;
				breakPending = false;
				if (curByte == 10 || curByte == 13) {
					breakPending = true;
				}
			}
			if (wordWidth > maxWidth || cursor == textEnd - 1 || breakPending) {
				if (breakEnd - lineBegin > 0) {
					lineStarts[breakCount] = (short) lineBegin;
					breakCount++;
				} else if (cursor - lineBegin > 0 && lineBegin == breakEnd) {
					breakEnd = cursor;
					lineStarts[breakCount] = (short) lineBegin;
					breakCount++;
				}
			}
			cursor++;
			// After a line is emitted, scanning restarts from the last break point. The word that
			// did not fit is measured again on the next line.
			if (wordWidth > maxWidth || breakPending) {
				wordWidth = 0;
				cursor = breakEnd;
				lineBegin = cursor;
				breakPending = false;
				curByte = 0;
				curWidth = 0;
			}
			// A separator's width counts toward the next word only now, after it could have ended
			// the line.
			if (curByte == 32 || curByte == 13 || curByte == 10) {
				wordWidth += curWidth;
			}
		}
	}
	
	/**
	 * Draws one page or scroll position of the record that initPages split, inside the box. It
	 * uses the bitmap font through drawText, or smallBoldFont with a shadow. It leaves fromBytes
	 * false for later callers.
	 */
	final void paintPage(Graphics graphics) {
        try {
			fromBytes = true;
			textBytes = textData;
			graphics.setFont(smallBoldFont);
			// When lastIndex is -1, the text scrolls by line from scrollLine and the up/down
			// flags are recomputed. Otherwise, whole pages are shown by number.
			if (lastIndex != -1) {
				pageStart = lastIndex * linesPerPage;
			} else {
				linesPerPage = (byte) (boxHeight / (lineHeight + lineGap));
				pageStart = scrollLine;
				if (scrollLine != 0) {
					canScrollUp = true;
				} else {
					canScrollUp = false;
				}
				// Down scrolling is allowed while lines remain past the visible ones. breakCount -
				// 1 is the real line count because the last entry is the end offset.
				if (scrollLine + linesPerPage < breakCount - 1) {
	        		canScrollDown = true;
	        	} else {
					canScrollDown = false;
				}
			}
			// Lines are drawn until the page is full or the last real line is reached.
			for (lineSlot = 0; lineSlot < linesPerPage && lineSlot + pageStart < breakCount - 1; lineSlot++) {
				drawY = boxY + lineSlot * (lineHeight + lineGap);
				textOffset = lineStarts[pageStart + lineSlot];
				textLength = lineStarts[pageStart + lineSlot + 1] - textOffset;
				if (centerText) {
					drawAnchorX = boxX + (boxWidth >> 1);
					centered = true;
				} else {
					drawAnchorX = boxX;
					centered = false;
				}
				nextLineMode = 1;
				
				
				if (useBitmapFont) {
					// With fromBytes set, drawText keeps the textOffset and textLength set above,
					// so drawnText is passed only as a placeholder.
					drawText(graphics, drawnText, drawAnchorX, drawY, textStyle, centered);
				} else {
					char ch;
					// The system-font path copies the line into textBuffer, turning single-byte
					// Cyrillic into Unicode through mapChar.
					textBuffer.delete(0, textBuffer.length());
					for (charPos = textOffset; charPos < textOffset + textLength; charPos++) {
						ch = mapChar((char) (textData[charPos] & 0xff));
						// line breaks become spaces
						if (ch == '\n' || ch == '\r') {
							ch = ' ';
						}
						textBuffer.append(ch);
					}
					graphics.setFont(smallBoldFont);
					currentText = textBuffer.toString();
					if (centerText) {
						// Centring uses the measured string width, since the text is drawn with a
						// left anchor.
						drawX = boxX + (boxWidth >> 1) - (smallBoldFont.stringWidth(currentText) >> 1);
					} else {
						drawX = drawAnchorX;
					}
					drawShadowString(graphics, currentText, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} 
			}
		} catch (Exception e) {}
		// Reset so that later drawText callers lay out their String rather than the textData buffer.
		fromBytes = false;
	}
	
	
	final void drawShadowString(Graphics graphics, String text, int x2, int y2, int anchor) {
		// The shadow is drawn three times, offset right, down and diagonally, then the text is
		// drawn on top.
		graphics.setColor(shadowColor);
		graphics.drawString(text, x2 + 1, y2 + 1, anchor);
		graphics.drawString(text, x2 + 1, y2, anchor);
		graphics.drawString(text, x2, y2 + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(text, x2, y2, anchor);
	}
	
	final void loadText() {
		InputStream dis;
		int i;
		try {
			// If /text.dat is missing, textData stays all zeros and readPos 0.
			dis = null;
			readPos = 0;
			try {
				if ((dis = getClass().getResourceAsStream("/text.dat")) != null) {
					// Reading stops at end of stream or when textData is full. Further bytes are
					// dropped.
					while ((i = dis.read()) != -1 && readPos < textData.length) {
						textData[readPos] = (byte) i;
						readPos++;
					}
					dis.close();
				}
			} catch (IOException e) { } 
		} catch (Exception e) {
			
		}
	}
	
	
    final void measureFont() {
    	// The bitmap font is 9 px per glyph row. The system font uses its own height.
    	if (useBitmapFont) {
    		lineHeight = 9;
    	} else {
    		lineHeight = (byte) smallBoldFont.getHeight();
            smallBoldFont.charWidth('g');
    	}
    }
    
    /**
     * Returns a character's width as breakLines measures it. In bitmap mode this is the glyph
     * width plus 1 px, the same step layoutLine uses.
     */
    final int charAdvance(char ch) {
		if (useBitmapFont) {
			currentChar = ch;
			classifyChar();
			return glyphOffsets[glyphGroup][glyphIndex + 1] - glyphOffsets[glyphGroup][glyphIndex] + 1;
		} else {
			return smallBoldFont.charWidth(ch);
		}
	}
    
    // maps single-byte Cyrillic (0xC0-0xFF) to Unicode
    final char mapChar(char c) {
		// For example, 0xC0 + 848 gives U+0410.
		if (c >= 'À' && c < 256) {
			return (char) (c + 848);
		} else {
			return c;
		}
	}
    
    /**
     * map.dat layout: 1 skipped byte, 316 bytes of x,y vertex pairs, then the groups in regionStripSizes
     * order (224 bytes), then 18 key-position bytes. That is 559 bytes in all.
     */
    final void loadCampaignMap() {
		// Reads /map.dat into the vertex table, the 15 region strips sized by regionStripSizes,
		// and 18 marker bytes. A failed read leaves the rest unfilled, and the exception is
		// printed.
		try {
			mapVertices = new byte[316];
			regionStrips = new byte[15][];
			System.gc();
			for (int i = 0; i < regionStrips.length; i++) {
				regionStrips[i] = new byte[regionStripSizes[i]];
			}
			final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/map.dat"));
			dataInputStream.readByte(); // the first byte is skipped
			for (int i = 0; i < mapVertices.length; i++) {
				mapVertices[i] = (byte) (dataInputStream.readByte() & 0xFF);
			}
			for (int i = 0; i < regionStrips.length; i++) {
				for (int j = 0; j < regionStrips[i].length; j++) {
					regionStrips[i][j] = (byte) (dataInputStream.readByte() & 0xFF);
				}
			}
			for (int i = 0; i < 18; i++) {
				mapMarkerPositions[i] = (byte) (dataInputStream.readByte() & 0xFF);
			}
			dataInputStream.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    
    
    public final void paintMap(Graphics graphics) {
        int left = 0;
		
		if (game.level <= 5) {
            layoutMode = 5;
        } else {
            layoutMode = 9;
        }
		
		// left is the display's left edge; every band and grid line below starts there.
		left = game.displayX;
		
		graphics.setColor(1556);
		graphics.fillRect(game.displayX, game.displayY, game.displayWidth, game.displayHeight);
        
        int fontHeight2;
        int helperY;
        int shiftX;
        // The map band is 70, 89 or 118 px high depending on the display width. shiftX centres the
        // 126, 166 or 220 px wide map drawing.
        if (game.displayWidth < 176) {
            fontHeight2 = 70;
            shiftX = game.displayX + ((game.displayWidth - 126) >> 1);
        } else if (game.displayWidth > 230) {
			fontHeight2 = 118;
            shiftX = game.displayX + ((game.displayWidth - 220) >> 1);
        } else {
            fontHeight2 = 89;
            shiftX = game.displayX + ((game.displayWidth - 166) >> 1);
        }
        // The band is centred a third of the way down the display.
        helperY = game.displayY + (game.displayHeight / 3) - (fontHeight2 >> 1);
        
		graphics.setClip(left, helperY, game.displayWidth, fontHeight2);
		graphics.setColor(2596);
		graphics.fillRect(left, helperY, game.displayWidth, fontHeight2);
		graphics.setColor(3895);
		// Grid stripes every 30 px, clipped to the band, drawn across and down.
		int stringCount = (game.displayWidth) / 30;
		int stringCount2 = (fontHeight2) / 30;
		for (int i = 0; i <= stringCount; i++) {
			graphics.drawRect(left + 15 + (30 * i), helperY - 1, 15, fontHeight2 + 2);
		}
		for (int i = 0; i <= stringCount2; i++) {
			graphics.drawRect(left - 1, helperY + 15 + (30 * i), game.displayWidth + 2, 15);
		}
		
		// the first layoutMode map regions are drawn in one colour, the rest in another
		for (int i = 0; i < regionStrips.length; i++) {
			if (i < layoutMode) {
				graphics.setColor(2729983);
			} else {
				graphics.setColor(11564086);
			}
			// Each run of three consecutive vertex numbers is filled as one triangle, so a strip
			// of n entries gives n - 2 triangles.
			for (int j = 0; j < regionStrips[i].length - 2; j++) {
				graphics.fillTriangle(shiftX + (mapVertices[(regionStrips[i][j] & 0xFF) << 1] & 0xFF), helperY + (mapVertices[((regionStrips[i][j] & 0xFF) << 1) + 1] & 0xFF), shiftX + (mapVertices[(regionStrips[i][j + 1] & 0xFF) << 1] & 0xFF), helperY + (mapVertices[((regionStrips[i][j + 1] & 0xFF) << 1) + 1] & 0xFF), shiftX + (mapVertices[(regionStrips[i][j + 2] & 0xFF) << 1] & 0xFF), helperY + (mapVertices[((regionStrips[i][j + 2] & 0xFF) << 1) + 1] & 0xFF));
			}
		}
		
		graphics.setColor(0);
		
		// Marker pairs 6 and 8 place the strings[86] label for the two layouts, and pair 7 places
		// strings[87].
		if (layoutMode == 5) {
            graphics.drawString(strings[86], shiftX + (mapMarkerPositions[12] & 0xFF), helperY + (mapMarkerPositions[13] & 0xFF), Graphics.TOP | Graphics.HCENTER);
        } else {
			graphics.drawString(strings[86], shiftX + (mapMarkerPositions[16] & 0xFF), helperY + (mapMarkerPositions[17] & 0xFF), Graphics.TOP | Graphics.HCENTER);
		}
        graphics.drawString(strings[87], shiftX + (mapMarkerPositions[14] & 0xFF) - 2, helperY + (mapMarkerPositions[15] & 0xFF), Graphics.TOP | Graphics.HCENTER);
		
		
		if (layoutMode == 5) {
            graphics.setColor(16711680);
            // mapMarkerPositions holds x,y pairs per level. For example, level 3 reads bytes 6 and 7.
            // Pairs 6–8 are label positions.
            graphics.fillRect(shiftX + (mapMarkerPositions[game.level << 1] & 0xFF) - 2, helperY + (mapMarkerPositions[(game.level << 1) + 1] & 0xFF) - 2, 4, 4);
            graphics.setColor(13434880);
            graphics.drawRect(shiftX + (mapMarkerPositions[game.level << 1] & 0xFF) - 2, helperY + (mapMarkerPositions[(game.level << 1) + 1] & 0xFF) - 2, 4, 4);
        }
		
		graphics.setClip(game.displayX, game.displayY, game.displayWidth, game.displayHeight);
		
		graphics.setColor(7325695);
		graphics.drawLine(left, helperY, left + game.displayWidth, helperY);
		graphics.drawLine(left, helperY + fontHeight2, left + game.displayWidth, helperY + fontHeight2);
		
		useBitmapFont = true;
		measureFont();
		// Below the band, the title is strings[84] for the larger layout or strings[23 + level]
		// otherwise.
		if (layoutMode == 9) {
			drawnText = strings[84];
        } else {
		    drawnText = strings[23 + game.level];
		}
		drawText(graphics, drawnText, game.displayX + (game.displayWidth / 2), helperY + fontHeight2 + ((game.displayHeight - helperY - fontHeight2) / 3), 0, true);
	}

// Menu input handling: moving the cursor, toggling and stepping option values,
// and switching between menu screens.

    final void runMenu(byte mode, byte fallback) {
        // action holds the last dispatched code across passes, so codes 30 and 31 still act on the
        // next pass without a key.
        byte action = 0;
        // The cursor row to return to when a sub-screen goes back to its parent.
        byte savedCursor = 0;
        try {
            // Clears every input flag so the key that opened the menu is not taken as a menu
            // action.
            game.leftHeld = false;
            game.rightHeld = false;
            game.upHeld = false;
            game.downHeld = false;
            game.firePressed = false;
            game.leftSoftPressed = false;
            game.rightSoftPressed = false;
            game.screenMode = 1;
            game.active = false;
            game.needsRepaint = true;
            cursorIndex = 0;
            useBitmapFont = false;
            measureFont();
            // Box is inset 30 px on each side below the header, e.g. displayWidth 240 gives boxWidth
            // 180.
            boxX = (short) (game.displayX + 30);
            boxY = (short) (game.displayY + menuArtHeight[1] + 5);
            boxWidth = (short) (game.displayWidth - 60);
            boxHeight = (short) (game.displayHeight - menuArtHeight[1] - 20);
            lineGap = 0;
            // -2 opens the text page in pageIndex at its first line, then behaves like a menu with
            // no parent.
            if (fallback == -2) {
                scrollLine = 0;
                initPages();
                fallback = -1;
            }
            // Mode 6 is the in-game message panel: a smaller box with the bitmap font and a 3 px
            // line gap.
            if (mode == 6) {
                useBitmapFont = true;
                measureFont();
                int offsetX = 0;
                short innerRight = (short) (game.displayWidth - 10);
                int offsetY = 0;
                int panelX = game.playfieldX + 5;
                int panelY = game.playfieldY + game.playfieldHeight - 59;
                boxWidth = (short) (innerRight - 10);
                boxHeight = 49;
                boxX = (short) (panelX + 5);
                boxY = (short) (panelY + 5);
                scrollLine = 0;
                lineGap = 3;
                initPages();
            }
            // The settings screen's cells are loaded from the game before the loop, since each
            // repaint writes them back.
            itemValues[3][0] = game.soundVolume;
            itemValues[3][1] = game.difficulty;
            itemToggles[3][3] = game.paused;
            // Polls the key flags on game every pass. Only a pass that sets needsRepaint draws a
            // new frame.
            while (true) {
                handled: {
                    if (game.upHeld) {
                        game.upHeld = false;
                        game.needsRepaint = true;
                        // Text pages (modes 2 and 6) scroll by line, while other screens move the
                        // cursor and wrap at the ends. Screen 8 does not wrap.
                        if (mode != 2 && mode != 6) {
                            if (cursorIndex > 0) {
                                cursorIndex--;
                            } else if (currentScreen != 8) {
                                cursorIndex = (byte) (entryCount - 1);
                            }
                            // During play, settings cell 1 (difficulty) is stepped over in both
                            // directions.
                            if (game.playing && currentScreen == 3 && cursorIndex == 1) {
                                cursorIndex--;
                            }
                        } else if (canScrollUp) {
                            scrollLine--;
                        }
                    } else if (game.downHeld) {
                        game.downHeld = false;
                        game.needsRepaint = true;
                        if (mode != 2 && mode != 6) {
                            if (cursorIndex < entryCount - 1) {
                                cursorIndex++;
                            } else if (currentScreen != 8) {
                                cursorIndex = 0;
                            }
                            if (game.playing && currentScreen == 3 && cursorIndex == 1) {
                                cursorIndex++;
                            }
                        } else if (canScrollDown) {
                            scrollLine++;
                        }
                    } else if (game.leftHeld) {
                        game.leftHeld = false;
                        game.needsRepaint = true;
                        // These screens have no adjustable cells, and rows 8 and 9 do not exist in
                        // itemKinds, so indexing there would throw.
                        if (mode == 2 || mode == 6 || mode == 8 || mode == 9) {
                            continue;
                        }
                        if (itemKinds[mode][cursorIndex] == 2) {
                            itemToggles[mode][cursorIndex] = !itemToggles[mode][cursorIndex];
                        } else if (itemKinds[mode][cursorIndex] > 2) {
                            if (itemValues[mode][cursorIndex] > 0) {
                                itemValues[mode][cursorIndex]--;
                            } else {
                                itemValues[mode][cursorIndex] = itemMaxValues[mode][cursorIndex];
                            }
                        }
                    } else {
                        if (!game.rightHeld) {
                            leave: {
                                // Back returns to the parent screen. It leaves the menu when there
                                // is no parent (-1) or the parent is screen 5. Screen 6 ignores
                                // it.
                                if (game.rightSoftPressed) {
                                    game.rightSoftPressed = false;
                                    if (currentScreen == 6) {
                                        continue;
                                    }
                                    mode = fallback;
                                    cursorIndex = savedCursor;
                                    game.needsRepaint = true;
                                    if (fallback != -1 && mode != 5) {
                                        break handled;
                                    }
                                } else {
                                    // Without select, only codes 30 and 31 left from a previous
                                    // dispatch change the screen.
                                    if (!game.firePressed && !game.leftSoftPressed) {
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
                                    game.firePressed = false;
                                    game.needsRepaint = true;
                                    // On screens 6 and 8 only leftSoftPressed confirms. A firePressed press
                                    // alone is consumed and ignored.
                                    if ((mode == 6 || mode == 8) && !game.leftSoftPressed) {
                                        continue;
                                    }
                                    game.leftSoftPressed = false;
                                    // With no parent (-1), select leaves the menu straight away.
                                    if (fallback != -1) {
                                        // Selecting on the campaign map starts play.
                                        if (mode == 9) {
                                            game.playing = true;
                                        } else {
                                            // Select on a text page returns to the parent screen
                                            // and its cursor.
                                            if (mode == 2) {
                                                mode = fallback;
                                                cursorIndex = savedCursor;
                                                continue;
                                            }
                                            action = actionCodes[mode][cursorIndex];
                                            // Code 20 opens screen 1 when a full save exists
                                            // (three record stores); otherwise it falls through to
                                            // code 23.
                                            if (action == 20) {
                                                try {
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
                                                pageIndex = 1;
                                                scrollLine = 0;
                                                initPages();
                                                entryCount = pageCount;
                                            } else if (action == 1) {
                                                fallback = mode;
                                                mode = 2;
                                                savedCursor = cursorIndex;
                                                cursorIndex = 0;
                                                pageIndex = 33;
                                                scrollLine = 0;
                                                initPages();
                                                entryCount = pageCount;
                                            } else if (action == 4) {
                                                fallback = mode;
                                                mode = 3;
                                                savedCursor = cursorIndex;
                                                cursorIndex = 0;
                                            } else if (action == 6) {
                                                labelIndex = 77;
                                                if (askYesNo(mode, cursorIndex)) {
                                                    game.exitGame(true);
                                                    break leave;
                                                }
                                            } else if (action == 0) {
                                                if (game.unlockedLevel > 0) {
                                                    fallback = mode;
                                                    mode = 4;
                                                    savedCursor = cursorIndex;
                                                    cursorIndex = 0;
                                                } else {
                                                    action = 23;
                                                }
                                            } else if (action == 2) {
                                                // Code 2 loads the full save and leaves the menu
                                                // into play. If the load fails, the menu stays open.
                                                if (loadGame(true)) {
                                                    game.playing = true;
                                                    break leave;
                                                }
                                            } else if (action == 21 || action == 22) {
                                                break leave;
                                            }
                                            // Code 23 loads level 0 and shows intro page 0, with
                                            // the campaign map (9) as the next screen.
                                            if (action == 23) {
                                                loadLevel((byte) 0);
                                                fallback = 9;
                                                mode = 2;
                                                pageIndex = 0;
                                                scrollLine = 0;
                                                initPages();
                                                break handled;
                                            }
                                            // Codes 24 to 28 load levels 1 to 5 and go to the
                                            // campaign map, whose select starts play.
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
                                            // Code 7 skips every branch below and leaves the menu,
                                            // resuming play.
                                            if (action != 7) {
                                                // Code 12 restarts the current level after
                                                // confirmation with strings[81].
                                                if (action == 12) {
                                                    labelIndex = 81;
                                                    if (!askYesNo(mode, cursorIndex)) {
                                                        break handled;
                                                    }
                                                    loadLevel(game.level);
                                                } else if (action == 8) {
                                                    labelIndex = 78;
                                                    if (!askYesNo(mode, cursorIndex)) {
                                                        break handled;
                                                    }
                                                    saveGame(true);
                                                } else if (action == 9) {
                                                    labelIndex = 79;
                                                    if (!askYesNo(mode, cursorIndex) || !loadGame(true)) {
                                                        break handled;
                                                    }
                                                } else {
                                                    // Code 10 shows the objectives page with the system
                                                    // font and no parent, so select closes it.
                                                    if (action == 10) {
                                                        fallback = -1;
                                                        mode = 2;
                                                        savedCursor = cursorIndex;
                                                        cursorIndex = 0;
                                                        useBitmapFont = false;
                                                        measureFont();
                                                        pageIndex = objectivesPage;
                                                        scrollLine = 0;
                                                        initPages();
                                                        entryCount = pageCount;
                                                        break handled;
                                                    }
                                                    if (action != 13) {
                                                        if (action == 14) {
                                                            // Codes 14, 16 and 18 raise rightHeld, so the next pass
                                                            // treats select as a right press and steps the
                                                            // current cell up. On screen 3, select on cell 0
                                                            // therefore cycles that value forward.
                                                            game.rightHeld = true;
                                                            break handled;
                                                        }
                                                        if (action == 16) {
                                                            game.rightHeld = true;
                                                            break handled;
                                                        }
                                                        if (action == 18) {
                                                            game.rightHeld = true;
                                                            break handled;
                                                        }
                                                        if (action == 17) {
                                                            // Code 17 returns to the parent and calls
                                                            // saveGame(false). The menu stays open even when
                                                            // the parent is screen 5, unlike the back key.
                                                            mode = fallback;
                                                            cursorIndex = savedCursor;
                                                            saveGame(false);
                                                        }
                                                        break handled;
                                                    }
                                                    // Code 13 asks with strings[80] and on yes ends
                                                    // play, leaving the menu.
                                                    labelIndex = 80;
                                                    if (!askYesNo(mode, cursorIndex)) {
                                                        break handled;
                                                    }
                                                    game.playing = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Leaving the menu: reset input state and hand control back
                            game.active = true;
                            game.rightSoftPressed = false;
                            game.leftSoftPressed = false;
                            game.firePressed = false;
                            game.fireTapped = false;
                            game.fireDown = false;
                            game.firePressTicks = 5;
                            bottomPanelDirty = true;
                            useBitmapFont = true;
                            measureFont();
                            game.screenMode = 0;
                            // -1 tells render that no menu screen is active.
                            currentScreen = -1;
                            System.gc();
                            return;
                        }
                        game.rightHeld = false;
                        game.needsRepaint = true;
                        // Right does nothing on text pages and screens without cells.
                        if (mode == 2 || mode == 6 || mode == 8 || mode == 9) {
                            continue;
                        }
                        if (itemKinds[mode][cursorIndex] == 2) {
                            itemToggles[mode][cursorIndex] = !itemToggles[mode][cursorIndex];
                        } else if (itemKinds[mode][cursorIndex] > 2) {
                            if (itemValues[mode][cursorIndex] < itemMaxValues[mode][cursorIndex]) {
                                itemValues[mode][cursorIndex]++;
                            } else {
                                itemValues[mode][cursorIndex] = 0;
                            }
                        }
                    }
                }
                // Every repaint applies the settings cells to the game at once, including the
                // music volume.
                if (game.needsRepaint) {
                    game.needsRepaint = false;
                    game.soundVolume = (byte) itemValues[3][0];
                    game.music.setVolume(game.soundVolume);
                    game.difficulty = (byte) itemValues[3][1];
                    game.paused = itemToggles[3][3];
                    currentScreen = mode;
                    game.render();
                }
            }
        } catch (Exception ignored) {
            // Any exception ends the loop; control goes back to the game as on leaving the menu.
            game.active = true;
            bottomPanelDirty = true;
            useBitmapFont = true;
            measureFont();
            game.screenMode = 0;
            currentScreen = -1;
            return;
        }
    }

    // Yes/no prompt: any direction key toggles the choice, select confirms; true means "yes"
    final boolean askYesNo(byte screen, byte arg) {
        // step 0 is the left button, which means yes.
        boolean result = false;
        int step = 0;
        // The forced left press toggles step to 1 on the first pass, so the prompt opens on the
        // second button and a plain select answers no.
        game.leftHeld = true;
        while (true) {
            // The method spins until a direction key or select is pressed; the key flags are set
            // outside this loop.
            if (!game.leftHeld && !game.rightHeld && !game.upHeld && !game.downHeld) {
                if (!game.firePressed && !game.leftSoftPressed) {
                    continue;
                }
                game.firePressed = false;
                game.leftSoftPressed = false;
                if (step == 0) {
                    result = true;
                }
                cursorIndex = 0;
                System.gc();
                return result;
            }
            game.leftHeld = false;
            game.rightHeld = false;
            game.upHeld = false;
            game.downHeld = false;
            if (step == 0) {
                step = 1;
            } else {
                step = 0;
            }
            // Each toggle redraws screen 7 with the cursor on the chosen button.
            currentScreen = 7;
            cursorIndex = (byte) step;
            game.render();
        }
    }

}
