/*
 * Runs the battle screen of a real-time strategy game on a MIDP game canvas. A game thread in run
 * alternates menus with a play loop that, once per frame, reads input (tick, or the building
 * menus), advances every unit and building slot (updateUnits), and draws the frame (render). Units
 * and buildings live in parallel per-slot arrays indexed 1..100, with slots 1-50 for the player
 * and 51-100 for the enemy. They share the map grid, where a cell holds a unit id, a negated
 * building id, or 101 for a reserved step. updateUnit turns orders into movement and targets
 * through checkTarget, findTarget and the route planner (planMove, resolveBlockedRoute,
 * searchPath), while advanceStep and updateAttack animate steps and shots. Many fields carry
 * values between these methods instead of parameters, so unitIndex must be set before calling
 * them, and key callbacks on the event thread only set flags that the game thread reads.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Canvas;

public final class GameWorld extends GameCanvas implements Runnable
{
	boolean running=false;
	/**
	 * The application object. It is passed to Display.getDisplay whenever the canvas is made
	 * current, and exitGame tells it to destroy itself.
	 */
	ArtOfWar midlet;
	/**
	 * Created in showSplash just before the game thread starts. run, tick, updateUnits,
	 * updateAttack and the draw methods call it for saving, menus, prompts, text, panels, alerts,
	 * and for spawning and removing units and buildings.
	 */
	BattleLogic hud;
	/**
	 * appRunning keeps the outer menu loop of run going and playing keeps the inner frame loop
	 * going; exitGame clears both. When ready is set, the next frame first shows a yes/no prompt
	 * and then clears it.
	 */
	boolean ready=false,appRunning,playing;
	/**
	 * frameCount rises once per played frame and drives the timers. nextTurn values are compared
	 * with it, buildTickPhase is frameCount % 10 and gates construction, and stockTickPhase is
	 * frameCount % 15 and gates income. On each income tick tickCounter is set to frameCount + 10.
	 */
	int frameCount=0,buildTickPhase=0,tickCounter=0,stockTickPhase=0;
	boolean paused=false;
	/**
	 * Holds the result of getGameAction in the key callbacks; each callback overwrites it.
	 */
	int gameAction;
	// The key flags are set on the phone's event thread and polled by the menu loops of the game thread.
	volatile boolean upHeld=false,downHeld=false;
	volatile boolean leftHeld=false;
	volatile boolean rightHeld=false;
	volatile boolean firePressed=false;
	volatile boolean cancelHeld=false;
	/**
	 * The number key (1, 3, 7 or 9) pressed last. It is also the groupMembers row that a short
	 * press selects and a long press fills.
	 */
	byte groupKey;
	volatile boolean leftSoftPressed=false;
	volatile boolean rightSoftPressed=false;
	volatile boolean flagN=false;
	/**
	 * Set from a 1/3/7/9 press until its release, and while it is set tick counts groupKeyTicks
	 * up. A release before 5 ticks selects a group, a hold of 5 or more in stage 3 stores one, and
	 * a hold past 10 ticks is dropped.
	 */
	boolean groupKeyHeld=false;
	int groupKeyTicks;
	/**
	 * Reset to 0 by every key event and raised once per tick. As a byte it wraps after 127.
	 */
	byte idleTicks = 0;
	/**
	 * While active is false, keyReleased ignores every release. fireDown stays true while fire is
	 * held, and dragActive stays true while a drag rectangle is open.
	 */
	boolean active=false,fireDown=false,dragActive=false;
	/**
	 * Counts the ticks for which fire has been held, and tick resets it whenever fireDown is
	 * false. More than 4 ticks over a cell without a player building starts a drag.
	 */
	int fireTicks;
	/**
	 * The map cell (not the view cell) where the drag started, so the rectangle keeps its corner
	 * when the camera scrolls.
	 */
	int dragStartCol = 0;
	int dragStartRow = 0;
	/**
	 * Ticks since the last fire press, raised each tick; a release at 4 or fewer counts as a tap.
	 * After handling a tap, tick sets it to 5, so a later release is a tap only if a new press has
	 * reset it.
	 */
	byte firePressTicks;
	/**
	 * Set by keyReleased for a short fire press. tick consumes it once, clearing it before acting
	 * on the cell under the cursor.
	 */
	boolean fireTapped = false;
	/**
	 * Volume handed to the sound player. 0 means muted, and 2 is the default when no saved
	 * settings load or when sound is switched on from 0.
	 */
	byte soundVolume;
	int musicLoopCount = 1000;
	/**
	 * Sound player that run starts and sets after the sound prompt; exitGame closes it.
	 */
	SoundPlayer music;
	/**
	 * Per-frame timings measured in run. logicMillis covers the unit and building update and
	 * renderMillis the drawing, while sleepMillis first holds the whole frame time and then the
	 * wait that remains.
	 */
	long sleepMillis,renderMillis,logicMillis;
	/**
	 * level is the current level. It advances after a win, and hud.loadLevel loads it while it is
	 * at most 5. frameDelayFactor only feeds the initializer of frameDelay.
	 */
	byte level=0,unlockedLevel=0,frameDelayFactor=2;
	/** The difficulty option 0..2 (options cell 1, settings byte 0); a fresh level copies it into BattleLogic.levelDifficulty. */
	byte difficulty;
	/** Set on menu entry and on every handled menu key; the menu's repaint step clears it. */
	boolean needsRepaint;
	/** Settings byte 1, and the values only the save code writes and reads back. */
	boolean campaignComplete,settingsLoaded;
	byte currentTurn,currentSide,missionState;
	/**
	 * Evaluated once at construction, giving 2*50 = 100; a later change to frameDelayFactor does
	 * not update it. frameDelayFactor must stay declared above this line for the initializer to
	 * read it.
	 * A frameDelayFactor of 2 gives a 100 ms frame target.
	 */
	int frameDelay=frameDelayFactor*50;
	boolean restoringGame;
	/**
	 * Chooses what renderCurrent draws: 0 the battle view, 1 the screen drawn by hud.render (run
	 * sets it around yes/no prompts), and 2 the mini map.
	 */
	byte screenMode,dirSignY;
	/** Screen rectangle, then the playfield rectangle inside it. */
	short displayX,displayY,displayWidth,displayHeight,playfieldX,playfieldY,playfieldWidth, playfieldHeight;
	/**
	 * 0 while updateUnits handles slots 1-50 and 1 for slots 51-100. findTarget uses 1 - unitSide
	 * to pick the opposing half of the sector lists, and updateUnit passes it to hud.alertArea.
	 */
	byte unitSide=2;
	/**
	 * Per-side stats. Entries 0 and 1 are the two stocks that pay food and gold costs, and entries
	 * 2 and 3 are the income rates raised by finished buildings of kinds 5 and 6 (15 and 16 for
	 * the enemy). Entry 4 is the live unit count checked against the limit of 50, and entry 5
	 * counts finished buildings.
	 */
	short[] playerStats={0,0,0,0,0,0}, enemyStats={0,0,0,0,0,0};
	/**
	 * Running tallies per side. Entry 1 counts units of the other side that died, entry 2 counts
	 * finished buildings, and entries 4 and 5 hold the total income of each stock.
	 */
	int[][] sideTallies =new int[2][6];
	/**
	 * When set, production passes the payment step without taking either stock and without
	 * counting unitsInProduction.
	 */
	boolean skipCosts=false;
	// State: camera + map
	/** Top-left map cell shown in the playfield. */
	short cameraCol,cameraRow,lastCameraCol,lastCameraRow;
	/**
	 * Two off-screen terrain pictures: frameIndex names the one shown and backFrame the other. On
	 * a scroll they swap and the old picture is copied, shifted, into the new one, so only the
	 * uncovered strip is drawn again.
	 */
	Image[] frameImages=new Image[2];
	Graphics[] frameGraphics=new Graphics[2];
	byte frameIndex=0,backFrame=1,sectorCols,sectorRows;
	/**
	 * 120 cells per axis in sectors of 20 cells gives 6 sectors per axis, which matches the upper
	 * bound of 5 that findTarget uses for its sector window.
	 */
	short mapWidth=120,mapHeight=120;
	/** Playfield size in cells, and the extra cells drawn beyond each edge of the playfield. */
	byte viewCols,viewRows,marginCols=3,marginRows=3;
	/** Pixels by which the visible columns and rows reach past the playfield. */
	short overhangX,overhangY;
	// --- Map data ---
	/** Building sprite type per map cell. */
	/** Unit id per map cell; negative values are building ids. */
	byte[][] overlayMap,collisionMap,map;
	/**
	 * Image table indexed by sprite id. drawImageRegion skips null entries, so a missing image
	 * draws nothing and throws nothing.
	 */
	Image[] sprites;
	/**
	 * A fixed seed makes java.util.Random produce the same sequence on every run, so random
	 * outcomes repeat between games.
	 * The fixed seed makes the sequence of pattern choices the same on every run.
	 * The fixed seed makes the same sequence of attack spots repeat on every run.
	 */
	Random random =new Random(123456L);
	/**
	 * When both are false, doDraw fills the playfield with a plain colour instead of drawing the
	 * map. The overlay objects on the map are drawn only while showingPanel is set.
	 */
	boolean showPanel,showingPanel;
	/**
	 * Interaction mode read by run, tick and the draw methods: 0 free cursor, 1 a production
	 * building's menu, 2 a build menu, 3 units selected, 4 placing a building. At 6 the soft keys
	 * are ignored.
	 */
	byte stage=0;
	/**
	 * selectedUnit is the single selected slot and focusId is the groupMembers row in focus, with
	 * 0 for none; drag selection uses row 4. doDraw redraws the bottom panel whenever
	 * bottomPanelStage differs from stage.
	 */
	byte bottomPanelStage,selectedUnit,focusId;
	// --- Cursor ---
	byte targetGroup,cursor;
	/** Pointer cell relative to the cursor, and the cells past which the view scrolls by pixels. */
	short cursorCol;
	short cursorRow;
	/**
	 * View cells at which the cursor stops and the camera starts scrolling. Once the cursor is
	 * past them, every overlay is drawn shifted back by overhangX and overhangY.
	 */
	int scrollStartCol,scrollStartRow;
	/** Drag-selection rectangle in map cells. */
	int dragBaseCol,dragBaseRow,dragCols,dragRows;
	/**
	 * A value of 10 hides cursorMarker or marker. animFrame cycles 0..2 and is added to the cursor
	 * marker to animate it.
	 */
	byte cursorMarker,marker,animFrame=0;
	/**
	 * These six tables are read with one shared index, so each must keep exactly nine entries.
	 * The marker tables are indexed by cursorMarker / marker, values 0..8.
	 */
	/** Source regions of the selection marker. */
	final byte[] markerWidths = {22, 20, 18, 22, 20, 18, 17, 5, 5},markerHeights = {11, 9, 7, 11, 9, 7, 9, 7, 5},
				 markerSrcX = {0, 0, 42, 22, 22, 60, 44, 61, 66},markerSrcY = {0, 11, 13, 0, 11, 13, 0, 0, 0},
				 markerOffsetX = {0, 1, 2, 0, 1, 2, 2, 10, 22},markerOffsetY = {0, 1, 2, 0, 1, 2, 1, 4, 11};
	/**
	 * The four arrows share index k across these tables. doDraw loops over arrowOffsetY.length, so
	 * every arrow table must keep four entries.
	 */
	final byte[] arrowSrcX = GameTables.arrowSrcX;
	final byte[] arrowSrcY = GameTables.arrowSrcY;
	final byte[] arrowWidths ={3,3,5,5},arrowHeights={5,5,3,3};
	final byte[] arrowOffsetX={24,-6,8,8},arrowOffsetY={3,3,13,-5},arrowStepX={-2,2,0,0},arrowStepY={0,0,-1,1};
	/**
	 * bobOffset is subtracted from the arrow source rows: 18 when the order targets a unit or
	 * building with id 51..100, otherwise 0. hintTick counts 0..5 and pushes the arrows along
	 * their step.
	 */
	byte bobOffset=18,hintTick;
	/**
	 * Map cell of the order hint. tick stores it when hintTick is 0 and sets hintCol to -1 when
	 * the hint ends.
	 */
	int hintCol,hintRow;
	boolean hintActive;
	byte hintUnit;
	/**
	 * For the first six positions, enemyUnitTypes is playerUnitTypes plus 6; the last entry pairs 12 with
	 * 13.
	 */
	static final byte[] playerUnitTypes={0,1,2,3,5,4,12},enemyUnitTypes={6,7,8,9,11,10,13};
	/** Death timer steps at which the two dust clouds of a dying unit start. */
	byte unitIndex,unitType,leftDustStart=2,rightDustStart=3,nextUnitSerial;
	/**
	 * unitGroup[member] holds the groupMembers row that member is in, or 0 for none.
	 */
	byte [] unitSerial,unitTypes,unitMaxHp,unitTileX,unitTileY,nextX,nextY,pixelOffsetX,pixelOffsetY,facing,stepRow,stepFrame,walkFrame,unitGroup,attackerIds;
	/**
	 * All the 102-length per-slot arrays are indexed together, so any valid index is 0..101 and
	 * their sizes must change in step.
	 * Sized 102 so that any map value from 0 to 101 can index it directly.
	 */
	byte[] hitPoints =new byte[102],deathTimer =new byte[102];
	/** Three soldiers per squad, five bits each: alive flag, corpse frame (3 bits), corpse side. */
	short[] soldierBits = new short[102];
	// Sector of each unit (tile / 20)
	byte[] sectorX = new byte[102], sectorY = new byte[102],moveMode = new byte[102];
	/**
	 * engaged is 1 from the frame an attack is set up until updateAttack ends it. shotOriginX and
	 * shotOriginY hold the tile the shot starts from.
	 */
	byte[] engaged,shotOriginX,shotOriginY;
	/**
	 * Shot speed in tenths of a pixel per tick, signed by direction, computed when the attack
	 * timer is 0.
	 */
	short[] shotVelocityX,shotVelocityY;
	/**
	 * +1 or -1 per axis, giving the direction from the shot origin to the target.
	 */
	byte[] shotDirX,shotDirY;
	/**
	 * Pixel position of a missile inside the cell it is over, used only for drawing.
	 */
	short[] shotPixelX,shotPixelY;
	/**
	 * attackTimer counts ticks since the attack began. hitState is -3 before the hit, counts up
	 * from 0 through the hit animation, and is -2 once it is over. pathLength is the number of
	 * cells in the unit's current path.
	 */
	byte[] attackTimer,attackDir,shotTargetX,shotTargetY,hitState,pathLength;
	/**
	 * Per-unit path cells. swapUnitPaths exchanges these row arrays with the planner's route slots
	 * instead of copying them.
	 */
	byte[][] pathXs,pathYs;
	/**
	 * pathStep is the index of the next path cell the unit walks to.
	 */
	byte[] pathStep,unitTeam,unitAiSlot;
	/**
	 * Frame number at which a waiting unit (moveMode 0) is next updated.
	 */
	int[] nextTurn = new int[102];
	/**
	 * Capacity of drawOrderIds and drawOrderCols, which hold the units of one map row sorted for
	 * drawing.
	 */
	byte drawOrderSize=20;
	/** Units of the current row sorted by depth, and their columns. */
	final byte[]
	drawOrderIds = new byte[drawOrderSize],
	drawOrderCols = new byte[drawOrderSize];
	/**
	 * First sector-list slot of each side: player units use 0..49 and enemy units 50..99.
	 */
	final byte[] sideStart = {0, 50};
	// Per sector [y][x]: unit indices, player in 0-49, enemy in 50-99
	byte[][][] sectorUnits;
	/**
	 * The same split for the building lists in sectorBuildings.
	 */
	final byte[] buildingSideStart = {0, 50};
	byte[][][] sectorBuildings;

	/**
	 * The eight steps go round in order, and entry i+4 is always the opposite of entry i, e.g.
	 * (0,1) and (0,-1).
	 * Direction d moves by (stepX[d], stepY[d]): 0 is +y, 2 is +x, 4 is -y, 6 is -x, and odd
	 * values are the diagonals between. Turning and advanceStep use this same numbering.
	 */
	final byte[] stepX ={0,1,1,1,0,-1,-1,-1},stepY ={1,1,0,-1,-1,-1,0,1};
	/**
	 * Row r holds r + 1 pixel offsets along x for one step. advanceStep reads entry stepFrame of
	 * row stepRow and multiplies it by stepX of the direction. Entries after the midpoint are
	 * negative because the unit's tile has already moved to the destination. The last row is
	 * empty.
	 */
	final byte[][] stepOffsetsX ={{0},{0,10},{0,7,-7},{0,6,11,-6},{0,5,9,-9,-4},{0,3,7,11,-7,-4},
							{0,3,6,9,-10,-7,-4},{0,3,5,8,11,-8,-5,-2},{0,3,5,7,10,-10,-8,-5,-2},{0,2,4,6,8,10,-9,-7,-5,-3},new byte[] { }};
	/**
	 * The same offsets along y, scaled for cells 11 pixels high.
	 */
	final byte[][] stepOffsetsY ={{0},{0,5},{0,4,-4},{0,3,6,-4},{0,3,5,-4,-2},{0,2,4,6,-4,-2},
							{0,2,3,5,-5,-3,-1},{0,2,3,4,6,-4,-3,-1},{0,1,2,4,5,-6,-4,-3,-2},{0,1,2,3,4,5,-4,-3,-2,-1},new byte[] { }};
	/**
	 * Pixel offsets of the three soldiers of a squad, also used to place the three icons in the
	 * production panel.
	 */
	final byte[] soldierOffsetX ={-6,0,7},soldierOffsetY = {2,-2,2};
	/**
	 * Each soldier steps through its own row of walk frames, so the three stay out of phase.
	 */
	final byte[][] soldierWalkFrames ={{0,1,0,2},{1,0,2,0},{0,2,0,1}};
	/**
	 * Unit types offered by production buildings of kinds 2 and 3, indexed by the building's menu
	 * row.
	 */
	byte[] kind2UnitTypes ={0,1},kind3UnitTypes={2,3,5};
	/**
	 * Computed once from the initial arrays as 1 and 2; replacing kind2UnitTypes or kind3UnitTypes
	 * later leaves these stale.
	 */
	byte kind2LastRow= (byte) (kind2UnitTypes.length - 1),kind3LastRow=(byte) (kind3UnitTypes.length - 1);
	/**
	 * Sprite id of the image sheet for each unit type 0..13.
	 */
	final byte[][] unitImageIds={{100},{101},{102},{103},{7},{105},{106},{107},{108},{109},{17},{111},{4},{14}};
	/**
	 * Source x of each facing's frame in the unit sheet, with one row per unit type and one column
	 * per facing.
	 */
	final short[][] unitFrameX={
			{0,4,9,15,21,25,30,36,0},
			{0,4,10,17,23,28,34,40,0},
			{0,14,33,52,71,85,104,123,0},
			{0,17,43,63,89,107,132,153,0},
			{0,15,33,48,66,81,99,114,114},
			{0,17,40,60,83,99,123,143,0},
			{0,4,9,15,21,25,30,36,0},
			{0,4,10,17,23,28,34,40,0},
			{0,15,36,55,76,91,112,131,0},
			{0,16,39,62,86,103,127,150,0},
			{0,14,30,41,57,71,87,98,114},
			{0,18,42,62,86,103,127,146,0},
			{0,0,0,0,0,0,0,0,0},
};
	/**
	 * Frame widths, laid out like unitFrameX.
	 */
	final byte[][] unitFrameWidths={
	{4,5,6,6,4,5,6,5,0},
	{4,6,7,6,5,6,6,6,0},
	{14,19,20,18,14,19,19,19,0},
	{17,26,20,26,18,25,21,25,0},
	{15,18,15,18,15,18,15,19,18},
	{17,23,20,23,16,24,20,23,0},
	{4,5,6,6,4,5,6,5,0},
	{4,6,7,6,5,6,6,6,0},
	{15,21,19,21,15,21,19,21,0},
	{16,23,23,24,17,24,23,23,0},
	{14,16,11,16,14,16,11,16,18},
	{18,24,20,24,17,24,19,24,0},
	{0,0,0,0,0,0,0,0,0},
	};

	/**
	 * Frame heights. Squads also use them as the vertical distance between stacked walk frames.
	 */
	final byte[][] unitFrameHeights={
		{8,8,8,8,8,8,8,8},
		{9,9,9,9,9,9,9,9},
		{14,14,14,14,14,14,14,14},
		{18,18,18,18,18,18,18,18},
		{16,16,16,16,16,16,16,16},
		{19,19,19,19,19,19,19,19},
		{8,8,8,8,8,8,8,8},
		{9,9,9,9,9,9,9,9},
		{16,16,16,16,16,16,16,16},
		{17,17,17,17,17,17,17,17},
		{16,16,16,16,16,16,16,16},
		{22,22,22,22,22,22,22,22},
		{0,0,0,0,0,0,0,0},
	};

	/**
	 * Horizontal anchor subtracted from the cell's pixel position to place a frame, per type and
	 * facing.
	 */
	final byte[][] unitAnchorX={
		{-7,-6,-6,-7,-8,-8,-7,-9},
		{-8,-7,-7,-8,-8,-8,-7,-6},
		{-4,-1,-1,-2,-4,-2,-2,-2},
		{-2,2,-1,2,-2,1,0,2},
		{-2,-1,-3,-1,-2,0,-2,0},
		{-2,0,0,1,-3,1,-1,-1},
		{-8,-6,-6,-7,-8,-8,-7,-9},
		{-8,-7,-7,-8,-8,-8,-7,-6},
		{-3,-1,-1,-1,-3,-1,-1,0},
		{-2,0,-1,0,-4,1,2,1},
		{-4,-3,-5,-3,-4,-3,-5,-2},
		{-2,1,0,1,-3,1,-1,1},
		{0,0,0,0,0,0,0,0}									};

	/**
	 * Vertical anchor, used the same way.
	 */
	final byte[][] unitAnchorY={
		{2,2,2,2,2,2,2,2},
		{2,3,2,2,2,2,2,2},
		{3,3,3,3,3,3,3,3},
		{5,5,5,5,6,5,5,5},
		{12,12,12,12,12,12,12,12},
		{7,7,6,7,7,7,6,9},
		{2,2,2,2,2,2,2,2},
		{2,2,2,2,2,2,2,2},
		{3,4,4,4,3,4,4,4},
		{5,5,5,5,5,5,5,5},
		{16,16,16,16,16,16,16,16},
		{9,9,9,9,9,9,9,9},
		{0,0,0,0,0,0,0,0},
	};
	// Combat config (indexed by unit type)
	/**
	 * These five tables hold 14 entries each. Entry i equals entry i+6 for i in 0..5, and entries
	 * 12 and 13 come last; unitImageIds also has 14 rows.
	 */
	final byte[] shotDuration ={3,15,3,1,15,17,3,15,3,1,15,17,3,3};
	/**
	 * Attack tick at which the hit lands if nothing has stopped the shot first.
	 */
	final byte[] attackTiming = {1,20,1,1,20,20,1,20,1,1,20,20,1,1};
	/**
	 * Number of frames in the hit animation that follows a hit.
	 */
	final byte[] effectFrameCounts = {4,5,4,5,5,5,4,5,4,5,5,5,4,4};
	/**
	 * Indexed by unitType 0-13. -1 never turns, 3 faces a new direction at once, and other values
	 * turn one notch per turn. It is also compared with attackTimer before attacking.
	 */
	final byte[] speedClass = {3,3,-1,1,1,1,3,3,-1,1,1,1,3,3};
	final byte[] aimTolerance ={1,0,3,0,0,0,1,0,3,0,0,0,3,3};
	/**
	 * Combat and production tables indexed by unit type 0..13 and filled in the constructor.
	 * actionLimit is the attack length in ticks, and damage is damageBase plus a random
	 * 0..damageSpread-1. shotSpeed divides the pixel distance into shot steps, turnDelay is the
	 * wait between updates, and productionTime counts production ticks.
	 */
	final byte[] actionLimit,damageBase,damageSpread,attackReach,shotSpeed,baseHitPoints,turnDelay,productionTime,costFood,costGold,shotKind,hitEffectKind;
	/**
	 * Squared tile distance within which a walking unit chases a target it has lost; 64 means 8
	 * tiles.
	 */
	final short[] ranges;
	/**
	 * blocksCell 1 means the type marks its map cell and has its moveMode set from walking; types
	 * 4, 10, 12 and 13 have 0. effectImageIds picks the sprite a type's effects are drawn from.
	 */
	final byte[] blocksCell,effectImageIds;
	/**
	 * Zero-terminated group rows of up to 20 slot ids. Row 0 is scratch for regrouping, row 4
	 * holds the drag selection, and rows 1, 3, 7 and 9 hold the number-key groups.
	 */
	byte[][] groupMembers;
	final byte[] keyCodes;

	/**
	 * Each enemyBuildingKinds entry is the matching playerBuildingKinds entry plus 10.
	 */
	static final byte[] playerBuildingKinds ={1,5,6,2,3,4,7},enemyBuildingKinds ={11,15,16,12,13,14,17};

	/**
	 * Building kinds offered by the build menu, indexed by menu row; each enemy entry is the
	 * player entry plus 10.
	 */
	byte[] buildMenuKinds,enemyBuildMenuKinds;
	byte lastBuildMenuRow;
	byte[] resourceSiteX,resourceSiteY;
	/**
	 * Indexed by building kind 0..17. Kinds 1..7 are the player's and 11..17 the enemy's, and the
	 * zero entries are kinds with no building.
	 */
	final byte[] buildingMaxHealth,buildTime,buildCostFood,buildCostGold,garrisonType;
	/**
	 * Set by doDraw on every frame in stage 4. tick only builds when it is true.
	 */
	boolean placementValid;
	/**
	 * Radius in cells around a finished kind-1 building within which a new building may be placed.
	 */
	byte buildRadius;
	// Buildings
	byte[] spriteIndex,spriteWidth,heights,anchorX,anchorY;
	short[] spriteRegionX;
	byte[] spriteRegionY,barOffsetY,siteWidth,siteHeight,siteAnchorX,siteAnchorY;
	/**
	 * Footprint per kind: cell [row][col] is 1 where the building covers the map.
	 */
	byte[][][] siteMask;
	final byte[] previewSrcX,previewSrcY;
	/**
	 * A unit's damage is divided by this before it applies to a building, so a 50-point hit
	 * becomes 10.
	 */
	byte buildingDamageDivisor,nextBuildingSerial;
	/** Building health; negative while the building collapses. */
	byte[] buildingSide,buildingSerial,buildingKind,buildingX,buildingY,buildingHealth,buildingProduct,buildingState,buildingProgress,
				 buildingGarrison,buildingMenuRow,buildingTeam,buildingSectorX,buildingSectorY,buildingTag;
	/**
	 * menuOrderCount is the order count shown in the production panel. unitsInProduction counts
	 * paid player units that are not placed yet, and it is added to the live count for the 50-unit
	 * limit.
	 */
	byte menuOrderCount,unitsInProduction;
	/**
	 * Per-cell delay before the dust animation starts on a collapsing building, indexed by
	 * footprint column and then row.
	 */
	final byte[][] dustDelays;
	byte placeResult;
	/** Up to five queued effects per visible cell. */
	byte[][][] cellEffects;
	final byte[][] effectSrcXTable,effectWTable,effectHTable,effectOffsetXTable,effectOffsetYTable;
	/**
	 * Two-pixel steps per facing, in the same directions as stepX and stepY, used to place muzzle
	 * flashes.
	 */
	final byte[] dirDx,dirDy;
	/**
	 * Corpse frames indexed by corpse side and frame; trail tables indexed by missile set and
	 * trail piece.
	 */
	final byte[][] corpseSrcXTable,corpseSrcYTable,corpseWTable,corpseHTable,trailSrcTable,trailWTable,trailHTable,trailDxTable,trailDyTable;
	/**
	 * Frames since the last building-under-attack alert, raised once per frame in run.
	 */
	byte framesSinceAlarm;
	/**
	 * unitOrder values: 0 idle and searching, 1 move, 2 and 3 attack a unit, 4 and 5 attack a
	 * building, 6 attack with a chase range of 16 tiles. orderPhase is 1 to plan, 2 to walk and 3
	 * to act. An attackReady of 2 asks updateUnits to start an attack on attackTarget.
	 */
	byte[] unitOrder,orderPhase,walking,attackReady,targetDirection,attackTarget,orderTarget,goalX,goalY,pathEndX,pathEndY,searchCycle;
	/**
	 * savedTile keeps the unit's map cell while updateUnit blanks it, and retryCount counts extra
	 * passes. A stepBlocked of 1 makes the next updateUnit replan before anything else.
	 */
	byte savedTile,retryCount,stepBlocked;
	boolean needsRetry;
	/**
	 * Scratch squared distances for the chase decision and the walk-end check.
	 */
	int distSq,rangeLimit,deltaY2;
	/**
	 * Looked up at [9 + dy][9 + dx]. The tens digit is the direction 0..7 toward that offset and
	 * the units digit the distance in tiles; 90 marks offsets outside the reach circle.
	 */
	byte[][] dirDistTable;
	short[][] pixelDistances;
	/**
	 * Results of checkTarget, read by findTarget and updateUnit after each call.
	 */
	byte targetIndex,targetPosX,targetPosY,foundDirection,targetDx, targetDy,dirDistCode,turnSteps,targetHealth;
	int turnOneWay,turnOtherWay;
	boolean facingTarget,needDirection,targetIsBuilding;
	// Pathfinding
	byte fromX,fromY,endX,endY,stepDirX,stepDirY,majorDirX,majorDirY,walkX,walkY;
	int minorDelta,majorDelta,spanA,spanB,sweepBase,maxSpan,probeLimit,scratchC,scratchD,routeDeltaX,routeDeltaY,absDeltaX,absDeltaY;
	byte savedLength,savedLastX,savedLastY;
	/**
	 * Three 50-cell route slots. planMove fills them with candidate routes, resolveBlockedRoute
	 * uses the two slots not in use as scratch for detours and splicing, and swapUnitPaths trades
	 * the chosen slot with the unit's own arrays.
	 */
	byte[][] routeXs,routeYs;
	byte[] pathLengths,blockedCounts;
	byte bestBlocked,routeA,routeB,chosenRoute,currentRoute,mergedRoute;
	boolean fallbackUsed;
	/**
	 * pathStatus is searchPath's result for each slot, and reachedMarks is the route mark that
	 * slot's detour reached.
	 */
	byte[] pathStatus,reachedMarks;
	byte chosenPattern,pathCount;
	/**
	 * The three orders in which planMove tries its shapes; each row is a permutation of 0, 1 and
	 * 2.
	 */
	final byte[][] patterns;
	byte routeFailed,startStep,detourCount,mergedCount;
	boolean limitReached;
	int curStep,sweepIdx,probeIdx,curX,curY,wallX,wallY,candX1,candY1,candX2,candY2;
	byte turnSide;
	int savedX,savedY,savedWallX,savedWallY,bestCost,prevCellX,prevCellY,blockedCellX,blockedCellY,blockCode;
	boolean blockFound;
	byte headEnd,rejoinStep,markEnd,lastFreeStep,swapLength;
	byte[] swapRow;
	byte maxAttack;
	byte[] dirIndex;
	int rowIndex,colIndex,slotIndex,minCellX,maxCellX,minCellY,maxCellY,bestDistSq,candidateDistSq;
	byte foundTarget,candidateId;
	boolean requireFacing;
	int tileValue;

	long[] freeMemorySamples;
	/**
	 * True while doDraw composes a frame. run yields until it is false before it measures render
	 * time.
	 */
	boolean busy;
	/**
	 * Taken from the canvas once full-screen mode is set. The battle view, the prompt screens and
	 * the mini map are all drawn through it before flushGraphics.
	 */
	Graphics graphics;

  /**
   * Decides what the unit in unitIndex does this update. It moves the unit's order through the
   * plan, walk and act phases, picks or drops targets, and plans routes. It sets walking,
   * attackReady, attackTarget and targetDirection for updateUnits to act on. A pass that changes
   * the order can request another pass, up to five in all. unitType and the target and planner
   * scratch fields are overwritten.
   */
  final void updateUnit()
  {
    try
    {
      unitType = unitTypes[unitIndex];

      retryCount = 0;

      // The unit's own cell is blanked during planning so that getTileValue and the route searches
      // do not treat the unit as an obstacle to itself. It is written back after the loop.
      savedTile = map[unitTileY[unitIndex]][unitTileX[unitIndex]];

      map[unitTileY[unitIndex]][unitTileX[unitIndex]] = 0;

      routeFailed = 0;
      // walking and attackReady start each update at 0, so afterwards they hold only what this
      // update decided.
      walking[unitIndex] = 0;
      attackReady[unitIndex] = 0;

      do
      {
        needsRetry = false;

        // stepBlocked is consumed on the first pass only. Later passes see 0.
        if (stepBlocked == 1)
        {
          stepBlocked = 0;

          // A blocked step with a path in progress replans from the unit's current cell. With no
          // progress the order goes back to planning.
          if (pathStep[unitIndex] > 0)
          {
            planMove();

            if (routeFailed == 1)
            {
              orderPhase[unitIndex] = 1;

              walking[unitIndex] = 0;

              break;
            }
          } else
          {
            orderPhase[unitIndex] = 1;
          }
        }

        // targetDirection defaults to the current facing, so a pass that finds no target does not
        // turn the unit.
        attackReady[unitIndex] = 0;
        targetDirection[unitIndex] = facing[unitIndex];

        // A nonzero attackerIds entry points the unit at that index in state 3, unless its state is
        // 1, 2 or 4. The entry is cleared at the end of every pass.
        if (attackerIds[unitIndex] > 0 &&
            unitOrder[unitIndex] != 1 &&
            unitOrder[unitIndex] != 2 &&
            unitOrder[unitIndex] != 4)
        {
          unitOrder[unitIndex] = 3;
          orderTarget[unitIndex] = attackerIds[unitIndex];
        }

        // Phase 1 plans. Each order sets goalX/goalY and calls planMove, then moves to phase 2 if
        // a path came back, or to phase 3 to act from where the unit stands.
        if (orderPhase[unitIndex] == 1)
        {
          if (unitOrder[unitIndex] == 1)
          {
            // For a move, tick has already set the goal. pathStep 0 makes the new path start from
            // the unit's current cell.
            pathStep[unitIndex] = 0;

            planMove();

            // An empty path means the unit is at its goal or cannot leave its cell. routeFailed
            // separates the two: a failed route stays in planning with walking off.
            if (pathLength[unitIndex] > 0)
            {
              orderPhase[unitIndex] = 2;
            } else
            {
              orderPhase[unitIndex] = 3;

              if (routeFailed == 1)
              {
                orderPhase[unitIndex] = 1;
                walking[unitIndex] = 0;
              }
            }
          }

          // An idle unit takes the nearest target found. A unit target becomes order 3 with an
          // area alert, and a building target becomes order 5 with the building id made positive.
          if (unitOrder[unitIndex] == 0)
          {
            requireFacing = false;

            findTarget();

            // A positive foundTarget is a unit index and a negative one is a building index,
            // negated.
            if (foundTarget > 0)
            {
              orderTarget[unitIndex] = foundTarget;

              unitOrder[unitIndex] = 3;

              hud.alertArea(unitTileX[unitIndex], unitTileY[unitIndex],
                  (byte)6, unitSide, orderTarget[unitIndex]);
            } else if (foundTarget < 0)
            {
              orderTarget[unitIndex] = (byte)(-1 * foundTarget);

              unitOrder[unitIndex] = 5;
            } else if (foundTarget != 0)
            {
              unitOrder[unitIndex] = 0;

              orderPhase[unitIndex] = 1;
              walking[unitIndex] = 0;
            }
          }

          // An ordered unit attack acts at once if the target is already in reach; otherwise it
          // plans a route to the target's tile.
          if (unitOrder[unitIndex] == 2)
          {
            needDirection = false;
            targetIsBuilding = false;
            targetIndex = orderTarget[unitIndex];

            checkTarget();

            if (foundDirection != -1)
            {
              orderPhase[unitIndex] = 3;
            } else
            {
              pathStep[unitIndex] = 0;
              goalX[unitIndex] = unitTileX[orderTarget[unitIndex]];
              goalY[unitIndex] = unitTileY[orderTarget[unitIndex]];

              planMove();

              if (pathLength[unitIndex] > 0)
              {
                orderPhase[unitIndex] = 2;
              } else
              {
                orderPhase[unitIndex] = 3;

                if (routeFailed == 1)
                {
                  orderPhase[unitIndex] = 1;
                  walking[unitIndex] = 0;
                }
              }
            }
          }

          // Orders 3 and 6 keep their target while it is in reach. Otherwise they take any other
          // target in reach, and units with blocksCell set chase the old target only while it lies
          // inside the range limit. For other types the order is left as it is.
          if (unitOrder[unitIndex] == 3 ||
              unitOrder[unitIndex] == 6)
          {
            if (attackerIds[unitIndex] > 0)
            {
              hud.alertArea(unitTileX[unitIndex], unitTileY[unitIndex],
                  (byte)6, unitSide, orderTarget[unitIndex]);
            }

            needDirection = false;
            targetIsBuilding = false;
            targetIndex = orderTarget[unitIndex];

            checkTarget();

            if (foundDirection != -1)
            {
              orderPhase[unitIndex] = 3;
            } else
            {
              requireFacing = false;
              searchCycle[unitIndex] = 2;

              findTarget();

              if (foundTarget != 0)
              {
                orderTarget[unitIndex] = foundTarget;
                orderPhase[unitIndex] = 3;

              } else if (blocksCell[unitType] != 0)
              {
                // A dead or missing target gets a squared distance of 10000, beyond every range
                // limit, so the order is dropped below.
                if (orderTarget[unitIndex] > 0 &&
                    hitPoints[orderTarget[unitIndex]] > 0)
                {
                  distSq = ((unitTileX[unitIndex] -
                      unitTileX[orderTarget[unitIndex]]) *
                      (unitTileX[unitIndex] -
                          unitTileX[orderTarget[unitIndex]])) +
                      ((unitTileY[unitIndex] -
                          unitTileY[orderTarget[unitIndex]]) *
                          (unitTileY[unitIndex] -
                              unitTileY[orderTarget[unitIndex]]));
                } else
                {
                  distSq = 10000;
                }

                // Order 6 chases within 16 tiles (256 squared), and other orders use the type's
                // range; for type 0 that is 64, i.e. 8 tiles.
                if (unitOrder[unitIndex] == 6)
                {
                  rangeLimit = 256;
                } else
                {
                  rangeLimit = ranges[unitType];
                }

                if (rangeLimit >= distSq)
                {
                  pathStep[unitIndex] = 0;

                  goalX[unitIndex] = unitTileX[orderTarget[unitIndex]];
                  goalY[unitIndex] = unitTileY[orderTarget[unitIndex]];

                  planMove();

                  if (pathLength[unitIndex] > 0)
                  {
                    orderPhase[unitIndex] = 2;
                  } else
                  {
                    orderPhase[unitIndex] = 3;

                    if (routeFailed == 1)
                    {
                      orderPhase[unitIndex] = 1;
                      walking[unitIndex] = 0;
                    }
                  }
                } else
                {
                  // The target is out of range, so the unit goes idle and the loop runs again,
                  // letting the idle branch search at once.
                  orderTarget[unitIndex] = -1;
                  unitOrder[unitIndex] = 0;
                  orderPhase[unitIndex] = 1;
                  needsRetry = true;
                  retryCount++;
                }
              }
            }

            // Order 6 applies its wider range for one planning pass only and then becomes an
            // ordinary order 3.
            if (unitOrder[unitIndex] == 6)
            {
              unitOrder[unitIndex] = 3;
            }
          }

          // Building attacks act if the building is in reach. An ordered attack (4) walks toward
          // it, while a building the unit found itself (5) is dropped and the unit searches again.
          if (unitOrder[unitIndex] == 4 ||
              unitOrder[unitIndex] == 5)
          {
            needDirection = false;
            targetIsBuilding = true;
            targetIndex = orderTarget[unitIndex];

            checkTarget();

            if (foundDirection != -1)
            {
              orderPhase[unitIndex] = 3;
            } else if (unitOrder[unitIndex] == 4)
            {
              // The route goes to the building's own cell, and trimming in planMove stops it on a
              // free cell before the building.
              pathStep[unitIndex] = 0;
              goalX[unitIndex] = buildingX[orderTarget[unitIndex]];
              goalY[unitIndex] = buildingY[orderTarget[unitIndex]];

              planMove();

              if (pathLength[unitIndex] > 0)
              {
                orderPhase[unitIndex] = 2;
              } else
              {
                orderPhase[unitIndex] = 3;

                if (routeFailed == 1)
                {
                  orderPhase[unitIndex] = 1;
                  walking[unitIndex] = 0;
                }
              }
            } else
            {
              orderTarget[unitIndex] = -1;
              unitOrder[unitIndex] = 0;
              orderPhase[unitIndex] = 1;
              needsRetry = true;
              retryCount++;
            }
          }
        }

        // Phase 2 walks the path. For attack orders it first checks whether the target has come
        // into reach, which ends the walk early.
        if (orderPhase[unitIndex] == 2)
        {
          if (
              unitOrder[unitIndex] == 2 ||
                  unitOrder[unitIndex] == 3 ||
                  unitOrder[unitIndex] == 4)
          {
            needDirection = false;

            if (unitOrder[unitIndex] == 4)
            {
              targetIsBuilding = true;
            } else
            {
              targetIsBuilding = false;
            }

            targetIndex = orderTarget[unitIndex];

            checkTarget();

            if (foundDirection != -1)
            {
              orderPhase[unitIndex] = 3;
            }
          }

          if (orderPhase[unitIndex] != 3)
          {
            // While walking and not already attacking, a unit may fire at a target it already
            // faces. Types 0, 6, 2 and 8 set searchCycle to 0 so that findTarget may also pick
            // buildings, while the others look at units only.
            if ((unitOrder[unitIndex] == 1 ||
                unitOrder[unitIndex] == 2 ||
                unitOrder[unitIndex] == 3 ||
                unitOrder[unitIndex] == 4) &&
                engaged[unitIndex] == 0)
            {
              requireFacing = true;

              if (
                  unitType == 0 ||
                      unitType == 6 ||
                      unitType == 2 ||
                      unitType == 8)
              {
                searchCycle[unitIndex] = 0;
              } else
              {
                searchCycle[unitIndex] = 2;
              }

              findTarget();

              if (foundTarget != 0)
              {
                attackReady[unitIndex] = 2;
                attackTarget[unitIndex] = foundTarget;
              }
            }

            // If steps remain, the unit keeps walking; otherwise the path is used up and the unit
            // acts where it stands.
            if (pathStep[unitIndex] < pathLength[unitIndex])
            {
              walking[unitIndex] = 1;

              if (unitOrder[unitIndex] == 2 ||
                  unitOrder[unitIndex] == 3 ||
                  unitOrder[unitIndex] == 4)
              {
                rangeLimit = goalX[unitIndex] - unitTileX[unitIndex];
                deltaY2 = goalY[unitIndex] - unitTileY[unitIndex];

                // rangeLimit is reused here as the x distance to the destination. Walking stops
                // once the squared distance is below (attackReach - 1) squared. For attackReach 3
                // that means a squared distance below 4.
                if (rangeLimit * rangeLimit + deltaY2 * deltaY2 <
                    (attackReach[unitType] - 1) * (attackReach[unitType] - 1))
                {
                  orderPhase[unitIndex] = 3;
                }
              }
            } else
            {
              orderPhase[unitIndex] = 3;
              pathStep[unitIndex] = 0;
              pathLength[unitIndex] = 0;
              walking[unitIndex] = 0;
            }
          }
        }

        // Phase 3 acts. The unit stops walking and then ends its move, starts an attack on a
        // target in reach with the direction to face, or drops back to planning.
        if (orderPhase[unitIndex] == 3)
        {
          walking[unitIndex] = 0;

          if (unitOrder[unitIndex] == 1)
          {
            // State 1 ends only when the unit stands exactly on pathEndX, pathEndY. Otherwise it
            // replans.
            if (
                pathEndX[unitIndex] == unitTileX[unitIndex] &&
                    pathEndY[unitIndex] == unitTileY[unitIndex])
            {
              unitOrder[unitIndex] = 0;
              orderPhase[unitIndex] = 1;
            } else
            {
              orderPhase[unitIndex] = 1;
              needsRetry = true;
              retryCount++;
            }
          }

          // needDirection is set so that foundDirection comes back as the direction 0..7 the unit
          // turns to for the attack.
          if (unitOrder[unitIndex] == 2 ||
              unitOrder[unitIndex] == 3)
          {
            needDirection = true;
            targetIsBuilding = false;
            targetIndex = orderTarget[unitIndex];

            checkTarget();

            if (foundDirection != -1)
            {
              attackTarget[unitIndex] = orderTarget[unitIndex];
              targetDirection[unitIndex] = foundDirection;

              // A unit already in an attack sequence is left to finish it; a new attack starts
              // only when engaged is 0.
              if (engaged[unitIndex] == 0)
              {
                attackReady[unitIndex] = 2;
              }
            } else
            {
              if (unitOrder[unitIndex] == 2)
              {
                unitOrder[unitIndex] = 3;
              }

              attackReady[unitIndex] = 0;

              orderPhase[unitIndex] = 1;

              needsRetry = true;
              retryCount++;
            }
          }

          // A unit attacking a building it found itself switches to an enemy unit in reach when
          // there is one, and replans in the same call.
          if (unitOrder[unitIndex] == 5)
          {
            requireFacing = false;
            searchCycle[unitIndex] = 2;

            findTarget();

            if (foundTarget > 0)
            {
              orderTarget[unitIndex] = foundTarget;
              unitOrder[unitIndex] = 3;
              orderPhase[unitIndex] = 1;
              needsRetry = true;
              retryCount++;
            }
          }

          if ((unitOrder[unitIndex] == 4 ||
              unitOrder[unitIndex] == 5) &&
              orderPhase[unitIndex] == 3)
          {
            needDirection = true;
            targetIsBuilding = true;
            targetIndex = orderTarget[unitIndex];

            checkTarget();

            if (foundDirection != -1)
            {
              attackTarget[unitIndex] = (byte)(-1 * orderTarget[unitIndex]);
              targetDirection[unitIndex] = foundDirection;

              if (engaged[unitIndex] == 0)
              {
                attackReady[unitIndex] = 2;
              }
            } else
            {
              unitOrder[unitIndex] = 0;
              attackReady[unitIndex] = 0;
              orderPhase[unitIndex] = 1;
              needsRetry = true;
              retryCount++;
            }
          }
        }

        attackerIds[unitIndex] = 0;

        // After 5 passes the loop stops, even if the last pass asked for another.
        if (retryCount == 5)
        {
          needsRetry = false;
        }
      } while (needsRetry);

      // stepBlocked applies to this call only.
      stepBlocked = 0;
      // Restores the cell blanked at the start, including any building or reservation value it
      // held.
      map[unitTileY[unitIndex]][unitTileX[unitIndex]] = savedTile;

      // searchCycle cycles 0, 1, 2 across updates. findTarget only scans buildings when it is 0, so
      // an idle unit looks for buildings on every third update.
      searchCycle[unitIndex]++;

      if (searchCycle[unitIndex] == 3)
      {
        searchCycle[unitIndex] = 0;
      }
    } catch (Exception e)
    {
    }
  }

  /**
   * Tests whether the target in targetIndex (a unit, or a building when targetIsBuilding is set)
   * is alive and within attackReach of the unit in unitIndex. If not, foundDirection stays -1. If
   * so, it holds the direction 0..7 when needDirection is set, and facingTarget tells whether the
   * turn toward it is within aimTolerance. targetDx and targetDy keep the offset so callers can
   * rank by distance.
   */
  final void checkTarget()
  {
    try
    {
      // foundDirection is reset first, so every exit without a match reports "not in reach".
      foundDirection = -1;

      if (targetIsBuilding)
      {
        targetHealth = buildingHealth[targetIndex];
      } else
      {
        targetHealth = hitPoints[targetIndex];
      }
    } catch (Exception e0)
    {
    }

    try
    {
      // Index 0 means no target. A target with health 0 or below, including a dying unit at -1 or
      // a collapsing building, is never in reach.
      if (targetIndex > 0 && targetHealth > 0)
      {
        if (targetIsBuilding)
        {
          targetPosX = buildingX[targetIndex];
          targetPosY = buildingY[targetIndex];
        } else
        {
          targetPosX = unitTileX[targetIndex];
          targetPosY = unitTileY[targetIndex];
        }

        targetDx = (byte)(targetPosX - unitTileX[unitIndex]);
        targetDy = (byte)(targetPosY - unitTileY[unitIndex]);

        // The box test runs first and keeps the table index 9 + offset inside the 19 rows and
        // columns of dirDistTable, since attackReach is at most 8 in its table.
        if (-1 * attackReach[unitType] <= targetDx &&
            targetDx <= attackReach[unitType] &&
            -1 * attackReach[unitType] <= targetDy &&
            targetDy <= attackReach[unitType])
        {
          // tens digit: direction to the target, units digit: distance
          dirDistCode = dirDistTable[9 + targetDy][9 + targetDx];

          // Example: a target 3 cells to the right reads entry [9][12] = 23, which is direction 2
          // (+x) at distance 3, in reach when attackReach is at least 3.
          if (dirDistCode < 90 &&
              dirDistCode % 10 <= attackReach[unitType])
          {
            if (needDirection)
            {
              foundDirection = (byte)(dirDistCode / 10);
              facingTarget = false;

              // shortest turn between facing and target direction, 8 directions
              turnOneWay = (byte)(facing[unitIndex] - foundDirection);

              // The turn wraps around eight directions. With facing 7 and target direction 1, the
              // difference is 6 and the other way round is 2, so turnSteps is 2.
              if (turnOneWay < 0)
              {
                turnOneWay = 0 - turnOneWay;
              }

              turnOtherWay = 8 - turnOneWay;

              if (turnOneWay < turnOtherWay)
              {
                turnSteps = (byte)turnOneWay;
              } else
              {
                turnSteps = (byte)turnOtherWay;
              }

              // aimTolerance gives the number of eighth turns a unit type may be off its
              // facing and still strike. 0 means it must face the target exactly.
              if (turnSteps <= aimTolerance[unitType])
              {
                facingTarget = true;
              } else
              {
                facingTarget = false;
              }
            } else
            {
              // Without needDirection, foundDirection only signals "in reach" and carries no direction.
              foundDirection = 1;
            }
          }
        }
      }
    } catch (Exception e2)
    {
    }
  }

  /**
   * Picks the nearest target for the unit in unitIndex. It scans enemy units in the sector lists
   * of the unit's own sector, plus one neighbouring sector per axis when the reach crosses a
   * border. Enemy buildings are scanned only if no unit qualifies and searchCycle is 0. A
   * candidate must pass checkTarget and, with requireFacing set, already be faced. foundTarget
   * receives a unit id, a negated building id, or 0.
   */
  final void findTarget()
  {
    try
    {
      // 10000 is larger than any squared offset in reach (at most 8 squared plus 8 squared, i.e.
      // 128), so the first qualifying candidate always replaces it.
      bestDistSq = 10000;
      foundTarget = 0;

      minCellX = sectorX[unitIndex];
      maxCellX = sectorX[unitIndex];
      minCellY = sectorY[unitIndex];
      maxCellY = sectorY[unitIndex];

      // The window grows by one cell only when the unit's reach crosses its own cell border, and
      // only toward one side per axis. Cells are 20 tiles wide and 6 per axis. With unitTileX 41,
      // sectorX 2 and attackReach 3, 38 < 40, so cell 1 is added.
      if (unitTileX[unitIndex] - attackReach[unitType] <
          20 * sectorX[unitIndex])
      {
        if (minCellX > 0)
        {
          minCellX--;
        }
      } else if (unitTileX[unitIndex] + attackReach[unitType] >=
          20 * (sectorX[unitIndex] + 1))
      {
        if (maxCellX < 5)
        {
          maxCellX++;
        }
      }

      if (unitTileY[unitIndex] - attackReach[unitType] <
          20 * sectorY[unitIndex])
      {
        if (minCellY > 0)
        {
          minCellY--;
        }
      } else if (unitTileY[unitIndex] + attackReach[unitType] >=
          20 * (sectorY[unitIndex] + 1))
      {
        if (maxCellY < 5)
        {
          maxCellY++;
        }
      }

      for (rowIndex = minCellY; rowIndex <= maxCellY; rowIndex++)
      {
        for (colIndex = minCellX; colIndex <= maxCellX; colIndex++)
        {
          // 1 - unitSide selects the other side's half of the slot array. For unitSide 0 that is slots
          // 50..99, for unitSide 1 slots 0..49. A zero entry ends the list early.
          slotIndex = sideStart[1 - unitSide];

          while ((candidateId = sectorUnits[rowIndex][colIndex][slotIndex]) != 0 &&
              slotIndex < sideStart[1 - unitSide] + 50)
          {
            targetIndex = candidateId;
            needDirection = true;
            targetIsBuilding = false;

            checkTarget();

            if (foundDirection != -1)
            {
              if (!requireFacing ||
                  (requireFacing &&
                      facingTarget))
              {
                candidateDistSq = targetDx * targetDx +
                    targetDy * targetDy;

                // The strict test keeps the first candidate when distances are equal.
                if (bestDistSq > candidateDistSq)
                {
                  bestDistSq = candidateDistSq;
                  foundTarget = candidateId;
                }
              }
            }

            slotIndex++;
          }
        }
      }

      if (foundTarget == 0)
      {
        if (searchCycle[unitIndex] == 0)
        {
          for (rowIndex = minCellY; rowIndex <= maxCellY; rowIndex++)
          {
            for (colIndex = minCellX; colIndex <= maxCellX; colIndex++)
            {
              // Buildings use their own sector lists with the same split between sides.
              slotIndex = buildingSideStart[1 - unitSide];

              while ((candidateId = sectorBuildings[rowIndex][colIndex][slotIndex]) !=
                  0 && slotIndex < sideStart[1 - unitSide] + 50)
              {
                targetIndex = candidateId;
                needDirection = true;
                targetIsBuilding = true;

                checkTarget();

                if (foundDirection != -1)
                {
                  if (!requireFacing ||
                      (requireFacing &&
                          facingTarget))
                  {
                    candidateDistSq =
                        targetDx * targetDx + targetDy * targetDy;

                    if (bestDistSq > candidateDistSq)
                    {
                      bestDistSq = candidateDistSq;
                      // buildings are reported as negative indices
                      foundTarget = (byte)(-1 * candidateId);
                    }
                  }
                }

                slotIndex++;
              }
            }
          }
        }
      }
    } catch (Exception e1)
    {
    }
  }

  /**
   * Array references are exchanged rather than copied. Afterwards routeXs[currentRoute] holds the
   * unit's previous buffers, so neither side loses its storage.
   */
  final void swapUnitPaths()
  {
    swapRow = pathXs[unitIndex];
    pathXs[unitIndex] = routeXs[currentRoute];
    routeXs[currentRoute] = swapRow;

    swapRow = pathYs[unitIndex];
    pathYs[unitIndex] = routeYs[currentRoute];
    routeYs[currentRoute] = swapRow;

    // The lengths are swapped along with the rows, so pathLength keeps describing the arrays now
    // in pathXs.
    swapLength = pathLength[unitIndex];
    pathLength[unitIndex] = pathLengths[currentRoute];
    pathLengths[currentRoute] = swapLength;
  }

  /**
   * Returns the obstacle value that route planning sees at (x, y), where 0 means free. Units in
   * moveMode 1 or 2 block only when they are adjacent to the planning start fromX/fromY. The step
   * reservation 101 never blocks, and building ids (negative) and other values block as they are.
   */
  final int getTileValue(int y, int x)
  {
    tileValue = map[y][x];

    if (tileValue > 0 && tileValue <= 100)
    {
      // units in modes 1 and 2 only count when next to the planning unit (x fromX, y fromY)
      if (moveMode[tileValue] != 1 && moveMode[tileValue] != 2 ||
          (fromX - x <= 1 && fromX - x >= -1 &&
              fromY - y <= 1 && fromY - y >= -1))
      {
        return tileValue;
      } else
      {
        return 0;
      }
    } else if (tileValue == 101)
    {
      return 0;
    }

    return tileValue;
  }

    /*
     * Route planner. Each route slot holds at most 50 cells: the planners stop writing at 50 and
     * keep the length in pathLengths.
     */
    // attackReach: indexed by unitType. walkX, walkY: must be signed.

    final void planMove() {
        // Plans a route from the unit's tile to goalX/goalY and installs it as the unit's path. Up
        // to three shapes are tried in random order: straight then diagonal, diagonal then
        // straight, and a sampled straight line. The first shape with no blocked cell is taken;
        // otherwise the least blocked one is repaired by resolveBlockedRoute. Blocked cells at the
        // end are trimmed, pathEndX/pathEndY gets the cell where the route ends, and routeFailed
        // becomes 1 if the repair gave up.
        routeFailed = 0;
        startStep = 0;
        limitReached = false;

        fromX = unitTileX[unitIndex];
        fromY = unitTileY[unitIndex];
        endX = goalX[unitIndex];
        endY = goalY[unitIndex];

        // The end defaults to the goal and is overwritten below once the route is known.
        pathEndX[unitIndex] = goalX[unitIndex];
        pathEndY[unitIndex] = goalY[unitIndex];

        // clear old paths
        pathLengths[0] = pathLengths[1] = pathLengths[2] = 0;
        blockedCounts[0] = blockedCounts[1] = blockedCounts[2] = 0;

        // Signed deltas; their signs give stepDir, and the larger magnitude picks the major axis.
        routeDeltaX = endX - fromX;
        routeDeltaY = endY - fromY;

        pathLength[unitIndex] = 0;
        pathStep[unitIndex] = 0;

        absDeltaX = routeDeltaX;
        absDeltaY = routeDeltaY;

        if (absDeltaX < 0)
        {
            absDeltaX = -1 * routeDeltaX;
        }
        if (absDeltaY < 0)
        {
            absDeltaY = -1 * routeDeltaY;
        }

        if (routeDeltaX > 0)
        {
            stepDirX = 1;
        }
        else if (routeDeltaX < 0)
        {
            stepDirX = -1;
        }
        else if (routeDeltaX == 0)
        {
            stepDirX = 0;
        }

        if (routeDeltaY > 0)
        {
            stepDirY = 1;
        }
        else if (routeDeltaY < 0)
        {
            stepDirY = -1;
        }
        else if (routeDeltaY == 0)
        {
            stepDirY = 0;
        }

        // On a tie the y axis becomes the major axis. With equal deltas majorDelta - minorDelta is 0,
        // so the straight leg is empty.
        if (absDeltaX > absDeltaY)
        {
            minorDelta = absDeltaY;
            majorDelta = absDeltaX;
            majorDirX = stepDirX;
            majorDirY = 0;
        }
        else
        {
            minorDelta = absDeltaX;
            majorDelta = absDeltaY;
            majorDirX = 0;
            majorDirY = stepDirY;
        }
        // Picks one of the three rows of patterns. Row 1, for example, tries shape 1, then shape
        // 2, then shape 0.
        chosenPattern = (byte) ((random.nextInt() & 0xf) % 3);
        pathCount = 3;
        currentRoute = -1;
        try
        {
            // spanB is both the slot being filled and the position in the chosen row.
            for (spanB = 0; spanB < pathCount; ++spanB) {

                if (patterns[chosenPattern][spanB] == 0) {
                    // The walker starts on the unit's cell and stores each cell after stepping, so
                    // the start cell is never part of the route.
                    sweepBase = 0;
                    walkX = fromX;
                    walkY = fromY;
                    blockedCounts[spanB] = 0;
                    spanA = 0;
                    // Shape 0 is a straight leg and then a diagonal leg, majorDelta cells in all.
                    // Example: delta (5,2) takes 3 steps along x, then 2 diagonal steps, and ends
                    // on the target.
                    while (spanA < majorDelta - minorDelta && sweepBase < 50) {
                        walkX += majorDirX;
                        walkY += majorDirY;
                        routeXs[spanB][sweepBase] = walkX;
                        routeYs[spanB][sweepBase] = walkY;
                        if (getTileValue(routeYs[spanB][sweepBase], routeXs[spanB][sweepBase]) != 0) {
                            blockedCounts[spanB]++;
                        }
                        sweepBase++;
                        ++spanA;
                    }
                    spanA = 0;
                    while (spanA < minorDelta && sweepBase < 50) {
                        walkX += stepDirX;
                        walkY += stepDirY;
                        routeXs[spanB][sweepBase] = walkX;
                        routeYs[spanB][sweepBase] = walkY;
                        if (getTileValue(routeYs[spanB][sweepBase], routeXs[spanB][sweepBase]) != 0) {
                            blockedCounts[spanB]++;
                        }
                        sweepBase++;
                        ++spanA;
                    }
                    // Both legs together give majorDelta cells, capped at the 50-cell slot size.
                    pathLengths[spanB] = (byte) sweepBase;
                }

                // Shape 1 mirrors shape 0 with the diagonal leg first; delta (5,2) takes 2
                // diagonal steps and then 3 along x.
                if (patterns[chosenPattern][spanB] == 1) {
                    sweepBase = 0;
                    walkX = fromX;
                    walkY = fromY;
                    blockedCounts[spanB] = 0;
                    spanA = 0;
                    while (spanA < minorDelta && sweepBase < 50) {
                        walkX += stepDirX;
                        walkY += stepDirY;
                        routeXs[spanB][sweepBase] = walkX;
                        routeYs[spanB][sweepBase] = walkY;
                        if (getTileValue(routeYs[spanB][sweepBase], routeXs[spanB][sweepBase]) != 0) {
                            blockedCounts[spanB]++;
                        }
                        sweepBase++;
                        ++spanA;
                    }
                    spanA = 0;
                    while (spanA < majorDelta - minorDelta && sweepBase < 50) {
                        walkX += majorDirX;
                        walkY += majorDirY;
                        routeXs[spanB][sweepBase] = walkX;
                        routeYs[spanB][sweepBase] = walkY;
                        if (getTileValue(routeYs[spanB][sweepBase], routeXs[spanB][sweepBase]) != 0) {
                            blockedCounts[spanB]++;
                        }
                        sweepBase++;
                        ++spanA;
                    }
                    pathLengths[spanB] = (byte) sweepBase;
                }

                if (patterns[chosenPattern][spanB] == 2) {
                    sweepBase = 0;
                    blockedCounts[spanB] = 0;
                    // straight line, computed in fixed point (x100)
                    if (absDeltaX > absDeltaY) {
                        maxSpan = endX + stepDirX;
                        probeLimit = 100 * (endY - fromY);
                        scratchC = endX - fromX;
                        scratchD = 100 * fromY;
                        // Example: from (0,0) to (5,2), probeLimit is 200 and scratchC is 5, so x
                        // = 1..5 gives y = 40x/100 truncated: 0, 0, 1, 1, 2, ending on the goal.
                        // Cells are sampled once per column of the longer axis, so consecutive
                        // cells may touch diagonally.
                        for (spanA = fromX + stepDirX; spanA != maxSpan && sweepBase < 50; spanA += stepDirX) {
                            int projX = spanA;
                            int projY = (projX - fromX) * probeLimit / scratchC + scratchD;
                            routeXs[spanB][sweepBase] = (byte) projX;
                            routeYs[spanB][sweepBase] = (byte) (projY / 100);
                            if (getTileValue(routeYs[spanB][sweepBase], routeXs[spanB][sweepBase]) != 0) {
                                blockedCounts[spanB]++;
                            }
                            sweepBase++;
                        }
                    } else if (absDeltaX < absDeltaY) {
                        // The same sampling with y as the longer axis, one cell per row.
                        maxSpan = endY + stepDirY;
                        probeLimit = 100 * (endX - fromX);
                        scratchC = endY - fromY;
                        scratchD = 100 * fromX;
                        for (spanA = fromY + stepDirY; spanA != maxSpan && sweepBase < 50; spanA += stepDirY) {
                            int projY = spanA;
                            int projX = (projY - fromY) * probeLimit / scratchC + scratchD;
                            routeXs[spanB][sweepBase] = (byte) (projX / 100);
                            routeYs[spanB][sweepBase] = (byte) projY;
                            if (getTileValue(routeYs[spanB][sweepBase], routeXs[spanB][sweepBase]) != 0) {
                                blockedCounts[spanB]++;
                            }
                            sweepBase++;
                        }
                    } else if (absDeltaX == absDeltaY) {
                        // Equal deltas give a pure diagonal of absDeltaX cells; zero deltas give
                        // an empty route.
                        spanA = 1;
                        while (spanA <= absDeltaX && sweepBase < 50) {
                            routeXs[spanB][sweepBase] = (byte) (fromX + stepDirX * spanA);
                            routeYs[spanB][sweepBase] = (byte) (fromY + stepDirY * spanA);
                            if (getTileValue(routeYs[spanB][sweepBase], routeXs[spanB][sweepBase]) != 0) {
                                blockedCounts[spanB]++;
                            }
                            sweepBase++;
                            spanA++;
                        }
                    }

                    pathLengths[spanB] = (byte) sweepBase;
                }
                // The first shape with no blocked cell wins, and the remaining shapes are not
                // computed.
                if (blockedCounts[spanB] == 0) {
                    currentRoute = (byte) spanB;
                    break;
                }
            }
        } catch (Exception e) { }

        if (currentRoute == -1) {
            fallbackUsed = true;
            // 100 is above any count, since a route has at most 50 cells.
            bestBlocked = 100;

            // no clear path: take the least blocked one
            for (spanB = 0; spanB < pathCount; ++spanB) {
                // The strict test keeps the earliest slot among equally blocked routes.
                if (blockedCounts[spanB] < bestBlocked) {
                    currentRoute = (byte) spanB;
                    bestBlocked = blockedCounts[spanB];
                }
            }
        } else {
            fallbackUsed = false;
        }
        // The untrimmed length and end cell are saved so the trim can be undone below.
        savedLength = pathLengths[currentRoute];
        if (savedLength > 0) {
            savedLastX = routeXs[currentRoute][pathLengths[currentRoute] - 1];
            savedLastY = routeYs[currentRoute][pathLengths[currentRoute] - 1];
        } else {
            savedLastX = unitTileX[unitIndex];
            savedLastY = unitTileY[unitIndex];
        }
        // Trailing blocked cells are cut off, so a route toward an occupied cell, such as a
        // target's tile, ends on the last free cell before it.
        while (pathLengths[currentRoute] > 0 &&
                getTileValue(routeYs[currentRoute][pathLengths[currentRoute] - 1],
                        routeXs[currentRoute][pathLengths[currentRoute] - 1]) != 0) {
            pathLengths[currentRoute]--;
    }
        // An empty route leaves the end on the unit's own cell.
        if (pathLengths[currentRoute] > 0) {
            pathEndX[unitIndex] = routeXs[currentRoute][pathLengths[currentRoute] - 1];
            pathEndY[unitIndex] = routeYs[currentRoute][pathLengths[currentRoute] - 1];
        } else {
            pathEndX[unitIndex] = unitTileX[unitIndex];
            pathEndY[unitIndex] = unitTileY[unitIndex];
        }
        // If trimming moved the end point farther than attackReach[unitType] from where the
        // untrimmed path ended, the untrimmed path is kept. Example: an end of (10,10) trimmed
        // back to (7,10) is 9 away squared, so it is restored when the reach is 2 (squared 4).
        if (savedLength != pathLengths[currentRoute]) {
            // maxSpan and probeLimit are reused as the offset between the trimmed and untrimmed
            // ends.
            maxSpan = pathEndX[unitIndex] - savedLastX;
            probeLimit = pathEndY[unitIndex] - savedLastY;
            if (maxSpan * maxSpan + probeLimit * probeLimit > attackReach[unitType] * attackReach[unitType]) {
                pathLengths[currentRoute] = savedLength;
                pathEndX[unitIndex] = savedLastX;
                pathEndY[unitIndex] = savedLastY;
    }
        }
        // Only a route that still has blocked cells is repaired. The repair may set routeFailed
        // and shorten the route.
        if (fallbackUsed) {
        resolveBlockedRoute();
    }
        goalX[unitIndex] = endX;
        goalY[unitIndex] = endY;
        // The unit receives slot currentRoute, which the repair may have changed.
        swapUnitPaths();
}

    /**
     * Walks currentRoute from startStep. Each time the route enters a blocked cell, it searches two
     * detours into the other two slots and splices the better one in. It ends with a pass that
     * drops cells that can be skipped. The slots swap roles as it goes; currentRoute always names
     * the current route.
     */
    final void resolveBlockedRoute() {
        // The scan runs from startStep, which planMove sets to 0.
        detourCount = 0;
        curStep = startStep;
        routeFailed = 0;
        // With startStep 0 this only fires for a one-cell route. If that single cell is blocked,
        // the route is emptied, the end moves to the unit's cell, and routeFailed is set.
        if (curStep == pathLengths[currentRoute] - 1) {
            if (getTileValue(routeYs[currentRoute][pathLengths[currentRoute] - 1], routeXs[currentRoute][pathLengths[currentRoute] - 1]) != 0) {
                routeFailed = 1;
                pathEndX[unitIndex] = unitTileX[unitIndex];
                pathEndY[unitIndex] = unitTileY[unitIndex];
                pathLengths[currentRoute] = (byte) curStep;
            }
        }
        // Each obstacle is handled once. A failed repair stops the scan with the route cut before
        // the obstacle.
        while (curStep < pathLengths[currentRoute] && routeFailed == 0) {
            blockFound = false;
            if (limitReached && detourCount > 0) {
                break;
            }
            if (currentRoute == 0) {
                routeA = 1;
                routeB = 2;
            } else if (currentRoute == 1) {
                routeA = 0;
                routeB = 2;
            } else if (currentRoute == 2) {
                routeA = 0;
                routeB = 1;
            }
            // routeA and routeB are the two slots other than currentRoute, used as scratch space for the
            // detours.
            pathLengths[routeA] = pathLengths[routeB] = 0;
            try {
                // maxSpan is reused here as the tile value at curStep.
                maxSpan = getTileValue(routeYs[currentRoute][curStep], routeXs[currentRoute][curStep]);
                // An obstacle is handled only where the route enters it: the cell is blocked and
                // the one before it is free, or the first cell is blocked and the unit's own cell
                // serves as the previous one. The detours start from prevCell.
                if (curStep > 0) {
                    if (maxSpan != 0) {
                        int prevTile = getTileValue(routeYs[currentRoute][curStep - 1], routeXs[currentRoute][curStep - 1]);
                        if (prevTile == 0) {
                            // -102 is the starting bestCost of each search. Any marked route cell
                            // past the obstacle is lower, so stepping onto one ends a detour.
                            blockCode = -102;
                            prevCellX = routeXs[currentRoute][curStep - 1];
                            prevCellY = routeYs[currentRoute][curStep - 1];
                            blockFound = true;
                        }
                    }
                } else if (maxSpan != 0) {
                    blockCode = -102;
                    prevCellX = fromX;
                    prevCellY = fromY;
                    blockFound = true;
                }
            } catch (Exception e) {
            }
            if (blockFound) {
                ++detourCount;
                try {
                    blockedCellX = routeXs[currentRoute][curStep];
                    blockedCellY = routeYs[currentRoute][curStep];
                    // For curStep 0 this is -1, and the splice copies no head cells.
                    lastFreeStep = (byte) (curStep - 1);
                    // The 25-cell window keeps the marks between -102 and -126, which fits the
                    // byte that reachedMarks stores.
                    markEnd = (byte) (curStep + 25);
                    // Marks cover at most 25 route cells from the obstacle on, and never more than
                    // the route holds.
                    if (markEnd > pathLengths[currentRoute]) {
                        markEnd = pathLengths[currentRoute];
                    }
                    // temporarily mark the free cells ahead on the map
                    for (sweepIdx = curStep; sweepIdx < markEnd; ++sweepIdx) {
                        if (getTileValue(routeYs[currentRoute][sweepIdx], routeXs[currentRoute][sweepIdx]) == 0) {
                            collisionMap[routeYs[currentRoute][sweepIdx]][routeXs[currentRoute][sweepIdx]] =
                                    (byte) (-102 - (sweepIdx - curStep));
                        }
                    }
                } catch (Exception e2) {
                }
                // Both detours start from the same state and differ only in turnSide, so each
                // walks around the obstacle in the opposite direction.
                bestCost = blockCode;
                curX = prevCellX;
                curY = prevCellY;
                wallX = blockedCellX;
                wallY = blockedCellY;
                try {
                    turnSide = 0;
                    chosenRoute = routeA;
                    searchPath();
                    // bestCost now holds the lowest mark the detour reached, which is -102 if it
                    // reached none.
                    reachedMarks[chosenRoute] = (byte) bestCost;
                } catch (Exception e3) {
                }
                bestCost = blockCode;
                curX = prevCellX;
                curY = prevCellY;
                wallX = blockedCellX;
                wallY = blockedCellY;
                try {
                    turnSide = 1;
                    chosenRoute = routeB;
                    searchPath();
                    reachedMarks[chosenRoute] = (byte) bestCost;
                } catch (Exception e4) {
                }
                // The marks are cleared right after both searches, so later obstacles and other
                // units never see them.
                try {
                    for (sweepIdx = curStep; sweepIdx < markEnd; ++sweepIdx) {
                        if (collisionMap[routeYs[currentRoute][sweepIdx]][routeXs[currentRoute][sweepIdx]] <= -102) {
                            collisionMap[routeYs[currentRoute][sweepIdx]][routeXs[currentRoute][sweepIdx]] = 0;
                        }
                    }
                } catch (Exception e5) {
                }
                try {
                    // If both statuses are 0, the shorter detour wins and routeB takes ties. Status 1
                    // beats any other nonzero status, again with routeB on a tie. If both are 2 or 3,
                    // cut the route just before the obstacle and stop.
                    if (pathStatus[routeA] == 0 && pathStatus[routeB] == 0) {
                        // Two successful detours are compared by length.
                        if (pathLengths[routeA] < pathLengths[routeB]) {
                            chosenRoute = routeA;
                        } else if (pathLengths[routeB] <= pathLengths[routeA]) {
                            chosenRoute = routeB;
                        }
                    } else if (pathStatus[routeA] == 0 && pathStatus[routeB] != 0) {
                        chosenRoute = routeA;
                    } else if (pathStatus[routeB] == 0 && pathStatus[routeA] != 0) {
                        chosenRoute = routeB;
                    } else if (pathStatus[routeA] != 0 && pathStatus[routeB] != 0) {
                        if (pathStatus[routeA] == 1) {
                            chosenRoute = routeA;
                        }
                        if (pathStatus[routeB] == 1) {
                            chosenRoute = routeB;
                        }
                        if ((pathStatus[routeA] == 2 || pathStatus[routeA] == 3) &&
                                (pathStatus[routeB] == 2 || pathStatus[routeB] == 3)) {
                            pathLengths[currentRoute] = (byte) (lastFreeStep + 1);
                            routeFailed = 1;
                            break;
                        }
                    }
                    headEnd = lastFreeStep;
                    // reachedMarks holds -102 - k, so this works out to lastFreeStep + 1 + k = curStep
                    // + k, the index of the route cell the detour reached. Example: curStep 8 with
                    // code -105 gives 11.
                    rejoinStep = (byte) (headEnd + 1 + -1 * (reachedMarks[chosenRoute] - -102));
                    // The merged route goes into the one slot that is neither the current route
                    // nor the chosen detour.
                    if (chosenRoute == routeA) {
                        mergedRoute = routeB;
                    } else {
                        mergedRoute = routeA;
                    }
                    // splice: path start, detour, rest of the path
                    mergedCount = 0;
                    // The head runs from the route's start up to the last free cell before the
                    // obstacle.
                    for (sweepIdx = 0; sweepIdx <= headEnd && mergedCount < 50; ++sweepIdx) {
                        routeXs[mergedRoute][mergedCount] = routeXs[currentRoute][sweepIdx];
                        routeYs[mergedRoute][mergedCount] = routeYs[currentRoute][sweepIdx];
                        ++mergedCount;
                    }
                    // Then come the detour's cells around the obstacle.
                    for (sweepIdx = 0; sweepIdx < pathLengths[chosenRoute] && mergedCount < 50; ++sweepIdx) {
                        routeXs[mergedRoute][mergedCount] = routeXs[chosenRoute][sweepIdx];
                        routeYs[mergedRoute][mergedCount] = routeYs[chosenRoute][sweepIdx];
                        ++mergedCount;
                    }
                    // curStep is set to the last detour cell, and the ++ below moves the scan to
                    // the first rejoined cell, so obstacles further on are handled too.
                    curStep = mergedCount - 1;
                    // The tail resumes at the route cell the detour reached, which skips the
                    // blocked stretch.
                    for (sweepIdx = rejoinStep; sweepIdx < pathLengths[currentRoute] && mergedCount < 50; ++sweepIdx) {
                        routeXs[mergedRoute][mergedCount] = routeXs[currentRoute][sweepIdx];
                        routeYs[mergedRoute][mergedCount] = routeYs[currentRoute][sweepIdx];
                        ++mergedCount;
                    }
                    pathLengths[mergedRoute] = mergedCount;
                    currentRoute = mergedRoute;
                } catch (Exception e6) {
                }
            }
            ++curStep;
        }
        // drop cells that can be skipped
        try {
            // The smoothing pass copies the route into the chosenRoute slot, dropping cells the
            // route can cut across.
            mergedRoute = chosenRoute;
            mergedCount = 0;
            if (pathLengths[currentRoute] > 1) {
                routeXs[mergedRoute][mergedCount] = routeXs[currentRoute][0];
                routeYs[mergedRoute][mergedCount] = routeYs[currentRoute][0];
                ++mergedCount;
                if (pathLengths[currentRoute] > 2) {
                    curStep = 0;
                    sweepIdx = 1;
                    probeIdx = 2;
                    // curStep is the last kept cell, sweepIdx the candidate and probeIdx the cell
                    // after it. Example: (0,1), (1,1), (1,2) drops (1,1) because (0,1) and (1,2)
                    // touch diagonally, while (1,0), (2,1), (3,1) keeps (2,1) because (1,0) and
                    // (3,1) are two columns apart.
                    while (probeIdx < pathLengths[currentRoute]) {

                        maxSpan = routeXs[currentRoute][curStep] - routeXs[currentRoute][probeIdx];
                        probeLimit = routeYs[currentRoute][curStep] - routeYs[currentRoute][probeIdx];
                        if (routeXs[currentRoute][probeIdx] == routeXs[currentRoute][sweepIdx] &&
                                routeYs[currentRoute][probeIdx] == routeYs[currentRoute][sweepIdx]) {
                            ++probeIdx;
                            sweepIdx = probeIdx - 1;
                        } else if ((maxSpan >= -1 && maxSpan <= 1) &&
                                (probeLimit >= -1 && probeLimit <= 1)) {
                            ++probeIdx;
                            sweepIdx = probeIdx - 1;
                        } else {
                            routeXs[mergedRoute][mergedCount] = routeXs[currentRoute][sweepIdx];
                            routeYs[mergedRoute][mergedCount] = routeYs[currentRoute][sweepIdx];
                            ++probeIdx;
                            sweepIdx = probeIdx - 1;
                            ++mergedCount;
                            curStep = probeIdx - 2;
                        }
                    }
                }
                // The last cell is appended if it is missing, so the smoothed route still ends
                // where the route did.
                if (routeXs[currentRoute][pathLengths[currentRoute] - 1] != routeXs[mergedRoute][mergedCount - 1] ||
                        routeYs[currentRoute][pathLengths[currentRoute] - 1] != routeYs[mergedRoute][mergedCount - 1]) {
                    routeXs[mergedRoute][mergedCount] = routeXs[currentRoute][pathLengths[currentRoute] - 1];
                    routeYs[mergedRoute][mergedCount] = routeYs[currentRoute][pathLengths[currentRoute] - 1];
                    ++mergedCount;
                }
                pathLengths[mergedRoute] = mergedCount;
                currentRoute = mergedRoute;
            }
        } catch (Exception e7) {
        }
    }


   private static final byte MAX_PATH_LENGTH_LARGE = 50;

   // Walks along the edge of blocked tiles, recording each step of the chosen route.
   // Status: 0 = reached a tile cheaper than bestCost, 1 = path full,
   // 2 = came back to the starting position, 3 = left the map.
   final void searchPath() {
        // The detour starts empty, with the walker on the last free cell and the wall on the
        // blocked cell.
        pathLengths[chosenRoute] = 0;

        // The walker (cur) keeps a wall cell (pendingCur) beside it. If (curX, wallY) is a
        // wall, the wall cell moves into the walker's column. Otherwise the walker steps onto that
        // row, and the step is recorded unless it lands on the unit's link tile.
        if (getTileValue(wallY, curX) != 0) {
            wallX = curX;
        } else {
            curY = wallY;
            if ((curX != unitTileX[unitIndex]) || (curY != unitTileY[unitIndex])) {
                routeXs[chosenRoute][pathLengths[chosenRoute]] = (byte) curX;
                routeYs[chosenRoute][pathLengths[chosenRoute]] = (byte) curY;
                pathLengths[chosenRoute]++;
            }
        }

        // The start state is saved so that a walk that goes all the way round the obstacle is
        // detected and ends with status 2.
        savedX = curX;
        savedY = curY;
        savedWallX = wallX;
        savedWallY = wallY;

        do {
            // Let d = pendingCur - cur. cand2 is cur plus d turned a quarter, and cand1 is
            // pendingCur plus the same turn. turnSide decides the turning side. Example: cur
            // (5,5) and wall (5,4) give cand2 (6,5) and cand1 (6,4) in mode 1, but (4,5) and (4,4)
            // in any other mode.
            if (turnSide == 1) {
                candX2 = curX - (wallY - curY);
                candY2 = curY - (curX - wallX);

                candX1 = wallX - (wallY - curY);
                candY1 = wallY - (curX - wallX);
            } else {
                candX2 = curX + (wallY - curY);
                candY2 = curY + (curX - wallX);

                candX1 = wallX + (wallY - curY);
                candY1 = wallY + (curX - wallX);
            }

            if (candX1 < 0 || candX1 >= mapWidth
                    || candX2 < 0 || candX2 >= mapWidth
                    || candY1 < 0 || candY1 >= mapHeight
                    || candY2 < 0 || candY2 >= mapHeight) {
                pathStatus[chosenRoute] = 3;
                return;
            }

            // cand2 is the cell beside the walker in the turning direction. A route mark below
            // bestCost there ends the search at once.
            if (collisionMap[candY2][candX2]  < bestCost) {
                curX = candX2;
                curY = candY2;

                bestCost = (short) collisionMap[candY2][candX2] ;
                pathStatus[chosenRoute] = 0;
                return;
            }

            // If cand1 is blocked and is not a route mark, it becomes the wall. cand2 then decides
            // between turning in place (cand2 blocked too, becoming the wall) and stepping onto
            // cand2 along the wall.
            if ((getTileValue(candY1, candX1) != 0) && (collisionMap[candY1][candX1]  > -102)) {
                wallX = candX1;
                wallY = candY1;

                if ((getTileValue(candY2, candX2) != 0) && (collisionMap[candY2][candX2]  > -102)) {
                    wallX = candX2;
                    wallY = candY2;
                } else {
                    curX = candX2;
                    curY = candY2;

                    if (collisionMap[candY2][candX2]  < bestCost) {
                        bestCost = (short) collisionMap[candY2][candX2] ;
                        pathStatus[chosenRoute] = 0;
                        return;
                    }

                    routeXs[chosenRoute][pathLengths[chosenRoute]] = (byte) curX;
                    routeYs[chosenRoute][pathLengths[chosenRoute]] = (byte) curY;
                    pathLengths[chosenRoute]++;

                    // This check runs after every append, so the length never passes 50, the row
                    // size of routeXs.
                    if (pathLengths[chosenRoute] >= MAX_PATH_LENGTH_LARGE) {
                        pathStatus[chosenRoute] = 1;
                        return;
                    }
                }
            } else {
                // cand1 is free, so the walker steps round the corner onto it.
                curX = candX1;
                curY = candY1;

                if (collisionMap[candY1][candX1]  < bestCost) {
                    bestCost = (short) collisionMap[candY1][candX1] ;
                    pathStatus[chosenRoute] = 0;
                    return;
                }

                routeXs[chosenRoute][pathLengths[chosenRoute]] = (byte) curX;
                routeYs[chosenRoute][pathLengths[chosenRoute]] = (byte) curY;
                pathLengths[chosenRoute]++;

                if (pathLengths[chosenRoute] >= MAX_PATH_LENGTH_LARGE) {
                    pathStatus[chosenRoute] = 1;
                    return;
                }
            }

        } while (curX != savedX || curY != savedY
                || wallX != savedWallX || wallY != savedWallY);

        pathStatus[chosenRoute] = 2;
    }

   /**
    * Fills the fixed unit, building, effect and planner tables, sizes the per-slot order arrays to
    * 102 entries, switches to full-screen mode and takes the drawing buffer.
    */
   public GameWorld(ArtOfWar midlet) {
      // false keeps key events flowing to keyPressed and keyReleased instead of suppressing them.
      super(false);
      byte[] flags = {1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1};
      // Entries 0..5 are the player's unit types, 6..11 the enemy's counterparts, and 12 and 13
      // the types that garrisonType assigns to buildings. All per-type tables follow this layout.
      actionLimit = new byte[]{5, 20, 4, 17, 25, 25, 5, 20, 4, 17, 25, 25, 5, 5};
      damageBase = new byte[]{3, 12, 4, 20, 50, 35, 3, 12, 4, 20, 50, 35, 5, 5};
      damageSpread = new byte[]{3, 5, 5, 10, 10, 15, 2, 5, 5, 10, 10, 15, 3, 3};
      // These are the largest offsets checkTarget accepts. Keeping them at most 8 keeps
      // dirDistTable lookups in range.
      attackReach = new byte[]{5, 6, 6, 7, 8, 8, 5, 6, 6, 7, 8, 8, 8, 8};
      shotSpeed = new byte[]{8, 11, 10, 1, 13, 13, 8, 11, 10, 1, 13, 13, 8, 8};
      baseHitPoints = new byte[]{40, 40, 60, 80, 1, 50, 40, 40, 70, 80, 1, 50, 1, 1};
      turnDelay = new byte[]{6, 7, 3, 5, 5, 6, 6, 7, 4, 5, 1, 6, 3, 3};
      productionTime = new byte[]{20, 40, 50, 60, 70, 80, 20, 40, 50, 60, 70, 80, 80, 80};
      costFood = new byte[]{4, 4, 10, 25, 0, 20, 4, 6, 10, 20, 0, 20, 0, 0};
      costGold = new byte[]{2, 8, 15, 10, 0, 25, 2, 4, 5, 10, 0, 20, 0, 0};
      shotKind = new byte[]{4, 6, 4, 5, 7, 7, 4, 6, 4, 5, 7, 7, 4, 4};
      hitEffectKind = new byte[]{3, 1, 3, 2, 2, 2, 3, 1, 3, 2, 2, 2, 3, 3};
      // Squares of the chase distance in tiles: 64 is 8, 81 is 9, 121 is 11 and 144 is 12.
      ranges = new short[]{64, 81, 81, 121, 64, 144, 64, 81, 81, 121, 64, 144, 64, 64};
      blocksCell = new byte[]{1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0};
      effectImageIds = new byte[]{52, 50, 52, 51, 51, 51, 52, 50, 52, 51, 51, 51, 52, 52};
      // Ten rows of 20 slot ids each; the rows used are 0, 1, 3, 4, 7 and 9.
      groupMembers = new byte[10][20];
      keyCodes = new byte[]{1, 3, 7, 9};
      buildMenuKinds = new byte[]{1, 5, 6, 2, 3, 4, 7};
      enemyBuildMenuKinds = new byte[]{11, 15, 16, 12, 13, 14, 17};
      // buildMenuKinds and enemyBuildMenuKinds are parallel arrays, so this gives 6, the last index of both.
      lastBuildMenuRow = (byte) (buildMenuKinds.length - 1);
      resourceSiteX = new byte[100];
      resourceSiteY = new byte[100];
      buildingMaxHealth = new byte[]{0, 100, 40, 60, 100, 40, 40, 80, 0, 0, 0, 100, 40, 60, 100, 40, 40, 80};
      // Construction ticks per kind. Progress only advances on every tenth frame, so 50 ticks take
      // 500 frames.
      buildTime = new byte[]{0, 50, 20, 30, 40, 20, 20, 30, 0, 0, 0, 50, 20, 30, 40, 20, 20, 30};
      // Food and gold cost per building kind, shown on the placement label and in the build panel.
      buildCostFood = new byte[]{0, 100, 50, 60, 60, 10, 40, 30, 0, 0, 0, 50, 50, 30, 30, 10, 30, 30};
      buildCostGold = new byte[]{0, 60, 10, 50, 10, 40, 10, 50, 0, 0, 0, 50, 10, 30, 10, 30, 10, 30};
      // Unit type stationed in a building of each kind: kind 4 holds type 12 and kind 7 type 4,
      // while the enemy kinds 14 and 17 hold types 13 and 10. When such a building falls, its
      // garrison is removed.
      garrisonType = new byte[]{0, 0, 0, 0, 12, 0, 0, 4, 0, 0, 0, 0, 0, 0, 13, 0, 0, 10};
      buildRadius = 20;
      previewSrcX = GameTables.previewSrcX;
      previewSrcY = GameTables.previewSrcY;
      buildingDamageDivisor = 5;
      // Start delays for the dust on each footprint cell of a collapsing building, indexed by
      // column and row; footprints up to 5 by 5 fit.
      dustDelays = new byte[][]{{0, 1, 4, 3, 0}, {1, 6, 2, 5, 1}, {3, 0, 5, 0, 4}, {1, 2, 6, 0, 2}, {6, 7, 0, 5, 3}};
      // Effect frame tables indexed [kind][frame]. Hit effects use kinds 1 to 3 and missiles kinds
      // 6 and 7, and the higher rows hold per-facing muzzle positions.
      effectSrcXTable = new byte[][]{new byte[0], {0, 17, 31, 41, 50}, {0, 27, 52, 71, 93}, {0, 14, 24, 39, 0}, {0, 27, 52, 71, 93}, {0, 27, 52, 71, 93}, {0, 1, 4, 8, 11, 12, 15, 19}, {0, 2, 7, 13, 18, 20, 25, 31}, {0, 7, 13, 17, 23, 29, 36, 40}, {0, 10, 13, 17, 23, 33, 36, 40}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]};
      effectWTable = new byte[][]{new byte[0], {17, 14, 10, 9, 10}, {27, 25, 19, 22, 20}, {14, 10, 15, 14, 0}, {27, 25, 19, 22, 20}, {27, 25, 19, 22, 20}, {1, 3, 4, 3, 1, 3, 4, 3}, {2, 5, 6, 5, 2, 5, 6, 5}, {7, 6, 4, 6, 6, 7, 4, 6}, {2, 3, 4, 3, 2, 3, 4, 3}, new byte[0], new byte[0], new byte[0], new byte[0]};
      effectHTable = new byte[][]{new byte[0], {14, 14, 14, 14, 14}, {25, 25, 25, 25, 25}, {8, 8, 8, 8, 0}, {25, 25, 25, 25, 25}, {25, 25, 25, 25, 25}, {3, 3, 3, 3, 3, 3, 3, 3, 3}, {5, 5, 5, 5, 5, 5, 5, 5, 5}, {5, 5, 5, 5, 5, 5, 5, 5}, {3, 2, 2, 2, 3, 2, 2, 2}, new byte[0], new byte[0], new byte[0], new byte[0]};
      effectOffsetXTable = new byte[][]{new byte[0], {8, 7, 5, 4, 5}, {13, 12, 10, 10, 9}, {3, 9, 5, 2, 0}, {13, 12, 10, 10, 9}, {13, 12, 10, 10, 9}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {5, 20, 20, 20, 6, 0, -5, 1}, {7, 21, 23, 22, 7, -2, -4, 1}, {1, 4, 5, 5, 2, -1, -1, -1}, {6, 5, 4, 6, 6, 12, 13, 12}, {7, 9, 7, 10, 8, 12, 11, 12}, {-5, 6, 9, 7, 0, -9, -13, -12}, {-2, 5, 10, 8, 0, -10, -14, -12}};
      effectOffsetYTable = new byte[][]{new byte[0], {10, 12, 14, 16, 18}, {14, 16, 18, 20, 22}, {2, 2, 2, 2, 0}, {0, 2, 4, 6, 8}, {0, 2, 4, 6, 8}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {11, 8, 1, -2, -2, -2, 2, 9}, {13, 8, 4, 0, -7, -3, 4, 11}, {4, 4, 2, 0, -2, 0, 2, 4}, {2, 3, 4, 5, 7, 6, 4, 3}, {3, 4, 4, 6, 6, 5, 3, 4}, {13, 11, 6, 2, -2, 1, 7, 10}, {12, 11, 4, 0, -5, -4, 5, 9}};
      dirDx = new byte[]{0, 2, 2, 2, 0, -2, -2, -2};
      dirDy = new byte[]{2, 2, 0, -2, -2, -2, 0, 2};
      corpseSrcXTable = new byte[][]{{0, 5, 11, 18, 26, 34}, {0, 5, 11, 18, 26, 34}};
      corpseSrcYTable = new byte[][]{{24, 24, 24, 24, 24, 24}, {32, 32, 32, 32, 32, 32}};
      corpseWTable = new byte[][]{{5, 6, 7, 8, 8, 7}, {5, 6, 7, 8, 8, 7}};
      corpseHTable = new byte[][]{{8, 7, 6, 5, 5, 5}, {8, 7, 6, 5, 5, 5}};
      // Trail pieces per missile set: set 0 for kind 6 and set 1 for kind 7, with four pieces
      // each.
      trailSrcTable = new byte[][]{{0, 5, 11, 39}, {5, 11, 18, 27}, new byte[0]};
      trailWTable = new byte[][]{{5, 6, 7, 9}, {6, 7, 9, 12}, new byte[0]};
      trailHTable = new byte[][]{{10, 10, 10, 10}, {10, 10, 10, 10}, new byte[0]};
      trailDxTable = new byte[][]{{0, -2, -1, -2, -2, 1, 2, 3}, {0, -3, -4, -3, 0, 6, 4, 6}};
      trailDyTable = new byte[][]{{-6, -4, -3, 0, 0, -4, -4, -6}, {-7, -7, -3, 0, 0, 0, -2, -7}};
      // These per-slot arrays hold 102 entries, so any id 1..101 can index them.
      unitOrder = new byte[102];
      orderPhase = new byte[102];
      walking = new byte[102];
      attackReady = new byte[102];
      targetDirection = new byte[102];
      attackTarget = new byte[102];
      orderTarget = new byte[102];
      goalX = new byte[102];
      goalY = new byte[102];
      pathEndX = new byte[102];
      pathEndY = new byte[102];
      searchCycle = new byte[102];
      stepBlocked = 0;
      // Rows run dy = -9..9 and columns dx = -9..9. The centre entry 0 is the unit's own cell.
      dirDistTable = new byte[][]{
              {90, 90, 90, 90, 90, 90, 59, 49, 49, 49, 49, 49, 39, 90, 90, 90, 90, 90, 90},
              {90, 90, 90, 90, 90, 59, 59, 48, 48, 48, 48, 48, 39, 39, 90, 90, 90, 90, 90},
              {90, 90, 90, 90, 59, 59, 58, 47, 47, 47, 47, 47, 38, 39, 39, 90, 90, 90, 90},
              {90, 90, 90, 59, 59, 58, 57, 47, 46, 46, 46, 47, 37, 38, 39, 39, 90, 90, 90},
              {90, 90, 59, 59, 58, 57, 57, 56, 45, 45, 45, 36, 37, 37, 38, 39, 39, 90, 90},
              {90, 69, 59, 58, 57, 57, 56, 55, 44, 44, 44, 35, 36, 37, 37, 38, 39, 29, 90},
              {69, 69, 68, 67, 57, 56, 55, 54, 53, 43, 33, 34, 35, 36, 37, 27, 28, 29, 29},
              {69, 68, 67, 67, 66, 55, 54, 53, 52, 42, 32, 33, 34, 35, 26, 27, 27, 28, 29},
              {69, 68, 67, 66, 65, 64, 63, 52, 51, 41, 31, 32, 23, 24, 25, 26, 27, 28, 29},
              {69, 68, 67, 66, 65, 64, 63, 62, 61, 0, 21, 22, 23, 24, 25, 26, 27, 28, 29},
              {69, 68, 67, 66, 65, 64, 63, 72, 71, 1, 11, 12, 23, 24, 25, 26, 27, 28, 29},
              {69, 68, 67, 67, 66, 75, 74, 73, 72, 2, 12, 13, 14, 15, 26, 27, 27, 28, 29},
              {69, 69, 68, 67, 77, 76, 75, 74, 73, 3, 13, 14, 15, 16, 17, 27, 28, 29, 29},
              {90, 69, 79, 78, 77, 77, 76, 75, 4, 4, 4, 15, 16, 17, 17, 18, 19, 29, 90},
              {90, 90, 79, 79, 78, 77, 77, 76, 5, 5, 5, 16, 17, 17, 18, 19, 19, 90, 90},
              {90, 90, 90, 79, 79, 78, 77, 7, 6, 6, 6, 7, 17, 18, 19, 19, 90, 90, 90},
              {90, 90, 90, 90, 79, 79, 78, 7, 7, 7, 7, 7, 18, 19, 19, 90, 90, 90, 90},
              {90, 90, 90, 90, 90, 79, 79, 8, 8, 8, 8, 8, 19, 19, 90, 90, 90, 90, 90},
              {90, 90, 90, 90, 90, 90, 79, 9, 9, 9, 9, 9, 19, 90, 90, 90, 90, 90, 90}
      };

      // Entry [dy][dx] is the pixel length of a shot across dx cells of 22 pixels and dy cells of
      // 11, rounded: [3][4] is 94, the square root of 88 squared plus 33 squared.
      pixelDistances = new short[][]{
              {0, 22, 44, 66, 88, 110, 132, 154, 176, 198},
              {11, 25, 45, 67, 89, 111, 132, 154, 176, 198},
              {22, 31, 49, 70, 91, 112, 134, 156, 177, 199},
              {33, 40, 55, 74, 94, 115, 136, 157, 179, 201},
              {44, 49, 62, 79, 98, 118, 139, 160, 181, 203},
              {55, 59, 70, 86, 104, 123, 143, 164, 184, 205},
              {66, 70, 79, 93, 110, 128, 148, 168, 188, 209},
              {77, 80, 89, 101, 117, 134, 153, 172, 192, 212},
              {88, 91, 98, 110, 124, 141, 159, 177, 197, 217},
              {99, 101, 108, 119, 132, 148, 165, 183, 202, 221}
      };
      routeXs = new byte[3][50];
      routeYs = new byte[3][50];
      pathLengths = new byte[3];
      blockedCounts = new byte[3];
      pathStatus = new byte[3];
      reachedMarks = new byte[3];
      // Each row is a different rotation of 0, 1, 2, so every shape is tried first in one of the
      // three orders.
      patterns = new byte[][]{{0, 1, 2}, {1, 2, 0}, {2, 0, 1}};
      routeFailed = 0;
      maxAttack = 0;
      dirIndex = new byte[]{0, 0, 0, 1, 1, 1};
      freeMemorySamples = new long[10];
      this.midlet = midlet;
      // Full-screen mode resizes the canvas, so its buffer is taken only after the switch.
      this.setFullScreenMode(true);
      graphics = this.getGraphics();
   }

    /**
     * Draws the splash image at once, makes the canvas current, creates the game logic and starts
     * the game thread that runs run.
     */
    public final void showSplash() {
        try {
            Image image = Image.createImage("/splash1.png");
            graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
        }
        repaint();
        serviceRepaints();
        Display.getDisplay(midlet).setCurrent(this);
        System.gc();
        // hud and appRunning are set before the thread starts because run() uses both straight away.
        hud = new BattleLogic(this);
        appRunning = true;
        new Thread(this).start();
    }

    /**
     * Stops the game: closes the sound, saves if asked, ends both loops of run and tells the
     * application it is destroyed. An exception skips the remaining steps.
     */
    public final void exitGame(boolean saveGame) {
        try {
            // The sound player is closed before saving, and appRunning and playing are cleared so both
            // loops end.
            music.close();
            if (saveGame) {
                hud.saveGame(false);
            }

            appRunning = false;
            playing = false;
            midlet.notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    /**
     * Game thread. It loads saved settings and resources and asks whether to play sound. It then
     * loops over the main menu and, while playing, runs one frame per pass: input or building
     * menu, cancel and soft keys, unit and building updates, periodic income and repair, message
     * timeout, drawing and a sleep to the frame target. The win and loss checks follow each frame,
     * and any exception ends the thread.
     */
    public final void run() {
        try {
            // A failed load leaves sound at the default volume 2.
            if (!hud.loadGame(false)) {
                soundVolume = 2;
            }

            hud.loadResources();
            hud.prerender();
            Display.getDisplay(midlet).setCurrent(this);
            screenMode = 1;
            hud.labelIndex = 83;
            // Answering yes turns sound on, at volume 2 if it was off; answering no mutes it.
            if (hud.askYesNo((byte) 0, (byte) 0)) {
                if (soundVolume == 0) {
                    soundVolume = 2;
                }
                music.play();
                music.setVolume(soundVolume);
            } else {
                soundVolume = 0;
                music.setVolume(soundVolume);
            }

            screenMode = 0;

            // Each pass opens the main menu first; a session runs only if playing is true when the
            // menu returns.
            while (appRunning) {
                hud.runMenu((byte) 0, (byte) 0);
                // Stale rightSoftPressed from a previous session is dropped before the session starts.
                if (playing) {
                    rightSoftPressed = false;
                }

                while (playing) {
                    if (ready) {
                        hud.labelIndex = 82;
                        screenMode = 1;
                        hud.askYesNo((byte) 0, (byte) 0);
                        ready = false;
                        screenMode = 0;
                    }

                    long loopStart = System.currentTimeMillis();
                    // Stages 0, 3 and 4 read the cursor keys here, and stages 1 and 2 hand input
                    // to the building menu instead. Other stages skip input.
                    if (stage == 0 || stage == 4 || stage == 3) {
                        tick();
                    } else if (stage == 1 || stage == 2) {
                        hud.tickBuildingMenu();
                    }

                    // cancelHeld takes precedence over leftSoftPressed and rightSoftPressed and resets selection, group 4
                    // and combo and bonus counters.
                    if (cancelHeld) {
                        cancelHeld = false;
                        leftSoftPressed = false;
                        stage = 0;
                        selectedUnit = 0;
                        cursor = 0;
                        focusId = 0;
                        hud.message = hud.strings[29];
                        hud.bottomPanelDirty = true;
                        for (byte slot = 0; slot < 20; slot++) {
                            // Each slot's value indexes unitGroup, so that entry is cleared before
                            // the slot is zeroed.
                            if (groupMembers[4][slot] != 0) {
                                unitGroup[groupMembers[4][slot]] = 0;
                                groupMembers[4][slot] = 0;
                            }
                        }

                        dragActive = false;
                        fireDown = false;
                        dragBaseCol = 0;
                        dragBaseRow = 0;
                        dragCols = 0;
                        dragRows = 0;
                    } else if (stage != 6) {
                        if (leftSoftPressed) {
                            leftSoftPressed = false;
                            hud.runMiniMap();
                        } else if (rightSoftPressed) {
                            rightSoftPressed = false;
                            hud.runMenu((byte) 5, (byte) 5);
                        }
                    }

                    // Only updateUnits and the periodic steps below count toward logicMillis.
                    long stepStart = System.currentTimeMillis();
                    updateUnits();
                    // Income and the header refresh happen on every fifteenth frame. Example: a
                    // playerStats[2] of 3 adds 6 to stock 0 each time.
                    stockTickPhase = frameCount % 15;
                    if (stockTickPhase == 0) {
                        hud.update();
                        // stocks grow by twice their rate, the totals in slots 4 and 5 too
                        playerStats[0] += playerStats[2] * 2;
                        playerStats[1] += playerStats[3] * 2;

                        sideTallies[0][4] += playerStats[2] * 2;
                        sideTallies[0][5] += playerStats[3] * 2;

                        enemyStats[0] += enemyStats[2] * 2;
                        enemyStats[1] += enemyStats[3] * 2;
                        sideTallies[1][4] += enemyStats[2] * 2;
                        sideTallies[1][5] += enemyStats[3] * 2;

                        // Stocks stop at 9999, but the running totals in sideTallies slots 4 and 5 have
                        // no cap.
                        if (playerStats[0] > 9999) (playerStats)[0] = 9999;
                        if (playerStats[1] > 9999) (playerStats)[1] = 9999;

                        if (enemyStats[0] > 9999) (enemyStats)[0] = 9999;
                        if (enemyStats[1] > 9999) (enemyStats)[1] = 9999;

                        tickCounter = frameCount + 10;
                        hud.headerPending = true;
                    }
                    // Every 50 frames, each of the 101 buildings with health above zero gains 1
                    // point, up to the buildingMaxHealth of its kind. Entries at zero or below stay as
                    // they are.
                    if ((frameCount % 50) == 0) {
                    	for (byte i = 0; i < 101; i++) {
                    		if (buildingHealth[i] > 0 && buildingHealth[i] < buildingMaxHealth[buildingKind[i]]) {
                    			buildingHealth[i]++;
                    		}
                    	}
                    }

                    // frameDelay is kept at 1 or more.
                    if (frameDelay < 1) {
                        frameDelay = 1;
                    }

                    logicMillis = System.currentTimeMillis() - stepStart;

                    frameCount++;
                    buildTickPhase = frameCount % 10;

                    // messageTimer counts frames while it is not -1. Starting from 0, after 21
                    // frames the message returns to strings[29].
                    if (hud.messageTimer != -1) {
                        hud.messageTimer++;
                        if (hud.messageTimer > 20) {
                            hud.messageTimer = -1;
                            hud.message = hud.strings[29];
                            hud.bottomPanelDirty = true;
                        }
                    }

                    framesSinceAlarm++;

                    stepStart = System.currentTimeMillis();

                    render();

                    // Waits with Thread.yield while busy is set, so renderMillis covers the whole
                    // drawing.
                    while (busy) {
                        Thread.yield();
                    }

                    renderMillis = System.currentTimeMillis() - stepStart;

                    // sleep until next loop
                    sleepMillis = System.currentTimeMillis() - loopStart;

                    try {
                        // Example: a frameDelay of 100 and a 30 ms frame give a 70 ms sleep. An
                        // overrun frame, or a computed gap above 200 ms, sleeps 0.
                        sleepMillis = (short) (frameDelay - sleepMillis);

                        if (sleepMillis < 0 || sleepMillis > 200) {
                            sleepMillis = 0;
                        }
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException interruptedexception) {
                    }
                    // next stage
                    if (hud.levelWon) {
                        // On a win the session ends, a result menu shows, and the next level loads
                        // and is saved with levelStartSave set.
                        playing = false;
                        hud.runMenu((byte) 8, (byte) -1);

                        level++;

                        // Levels run up to 5. Past that, the closing page is shown and playing stays
                        // false.
                        if (level <= 5) {
                            hud.loadLevel(level);
                            hud.runMenu((byte) 9, (byte) -1);

                            playing = true;

                            // levelStartSave is true only for the duration of this saveGame(true) call.
                            hud.levelStartSave = true;
                            hud.saveGame(true);
                            hud.levelStartSave = false;
                        } else {
                            // show congrats
                            hud.pageIndex = 18;
                            hud.runMenu((byte) 2, (byte) -2);
                            hud.runMenu((byte) 9, (byte) -1);
                        }

                    } else if (hud.levelLost) {
                        // dead
                        playing = false;
                        hud.runMenu((byte) 8, (byte) -1);
                        hud.labelIndex = 81;
                        screenMode = 1;
                        // If the prompt is declined, playing stays false and the outer loop goes
                        // back to runMenu(0, 0).
                        if (hud.askYesNo((byte) 0, (byte) 0)) {
                            hud.loadLevel(level);
                            playing = true;
                        }

                        screenMode = 0;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the current screen into the canvas buffer and flushes it to the display.
     */
    final void render() {
        renderCurrent();
        flushGraphics();
    }

    final void renderCurrent() {
        // Any other screenMode value draws nothing, but render() still flushes.
        if (screenMode == 0) {
            doDraw(graphics);
        } else if (screenMode == 1) {
            hud.render(graphics);
        } else if (screenMode == 2) {
            hud.drawMiniMap(graphics);
        }
    }

    byte cmdVersion;

    /**
     * Draws one frame: map, selection, entities, build preview, markers, captions and HUD. Each
     * stage has its own try, so a failure in one does not skip the later ones. busy is true
     * while the frame is composed.
     */
    final void doDraw(Graphics g) {
        // busy is raised first; run waits for it to drop.
        busy = true;
        int startCol = 0;
        int startRow = 0;
        int endCol = 0;
        int endRow = 0;
        try {
            // The whole display is cleared to white, so any area that no layer covers stays white.
            g.setColor(16777215);
            g.fillRect(displayX, displayY, displayWidth, displayHeight);
            if (!showPanel && !showingPanel) {
                try {
                    // cmdVersion selects the plain fill colour and, in the terrain loop, shifts
                    // the terrain sprite index by one image.
                    if (cmdVersion == 0) {
                        g.setColor(3105810);
                    } else {
                        g.setColor(7169583);
                    }
                    g.fillRect(playfieldX, playfieldY, playfieldWidth, playfieldHeight);
                } catch (Exception e1) {}
            } else {
                try {
                    // A lastCameraCol of -1 marks "no previous frame", so every visible tile is drawn.
                    if (lastCameraCol == -1) {
                        // First frame: the whole view is redrawn
                        startCol = 0;
                        endCol = viewCols;
                        startRow = 0;
                        endRow = viewRows;
                    } else if (cameraCol == lastCameraCol
                            && cameraRow == lastCameraRow) {
                        // The camera has not moved: no tile is redrawn
                        endRow = -1;
                    } else {
                        // The camera moved: swap the buffers and shift the old picture
                        if (frameIndex == 0) {
                            frameIndex = 1;
                            backFrame = 0;
                        } else {
                            frameIndex = 0;
                            backFrame = 1;
                        }
                        // The camera shift in cells, then in pixels at 22 per column and 11 per
                        // row.
                        int shiftCols = cameraCol - lastCameraCol;
                        int shiftRows = cameraRow - lastCameraRow;
                        int scrollX = shiftCols * 22;
                        int scrollY = shiftRows * 11;
                        // Negated so the old picture moves opposite to the camera: one column to
                        // the right gives -22.
                        startCol = scrollX * -1;
                        startRow = scrollY * -1;
                        // A negative move clamps to 0, so the new strip is column or row 0. A
                        // positive move puts it at the far edge: with viewCols 10 it is column
                        // 9.
                        if (shiftCols < 0) {
                            shiftCols = 0;
                        }
                        if (shiftRows < 0) {
                            shiftRows = 0;
                        }
                        if (cameraRow - lastCameraRow == 0) {
                            // Horizontal move: scroll in the new column
                            frameGraphics[frameIndex].drawImage(frameImages[backFrame], startCol, startRow, 0);
                            endCol = startCol = shiftCols * (viewCols - 1);
                            startRow = 0;
                            endRow = viewRows + 2;
                        } else if (cameraCol - lastCameraCol == 0) {
                            // Vertical move: scroll in the new row
                            frameGraphics[frameIndex].drawImage(frameImages[backFrame], startCol, startRow, 0);
                            startCol = 0;
                            endCol = viewCols + 2;
                            endRow = startRow = shiftRows * (viewRows - 1);
                        }
                    }
                    // Draw the terrain tiles of the redrawn area and the objects on them
                    for (int r = startRow; r <= endRow; r++) {
                        for (int c = startCol; c <= endCol; c++) {
                            if (c + cameraCol >= mapWidth) continue;
                            if (r + cameraRow >= mapHeight) continue;
                            int gridPosX = c * 22;
                            int gridY = r * 11;
                            // Terrain ids are 164 + (col % 2) + 2 × (row % 3), i.e. 164..169 in a
                            // fixed pattern. Map column 3 and row 4 give 1 + 2 = 3, so tile 167.
                            short tile = (short)((c + cameraCol) % 2
                                    + (r + cameraRow) % 3
                                    + (r + cameraRow) % 3 + 164);
                            int fx = gridPosX;
                            int fy = gridY;
                            byte frameWidth = spriteWidth[tile];
                            byte frameHeight = heights[tile];
                            drawImageRegion(frameGraphics[frameIndex], sprites[spriteIndex[tile] - cmdVersion],
                                   spriteRegionX[tile], spriteRegionY[tile], frameWidth, frameHeight, Sprite.TRANS_NONE, fx, fy, Graphics.TOP | Graphics.LEFT);
                            short obj;
                            // Cells are stored as signed bytes. & 0xFF gives an index of 0..255,
                            // and 0 means an empty cell. Objects appear only while showingPanel
                            // is set.
                            if ((obj = (short)(overlayMap[r + cameraRow][c + cameraCol] & 0xFF)) != 0
                                    && showingPanel) {
                                // Overlay objects hang from their anchor, so they may reach into
                                // neighbouring cells.
                                int ox = gridPosX - anchorX[obj];
                                int oy = gridY - anchorY[obj];
                                byte objWidth = spriteWidth[obj];
                                byte objHeight = heights[obj];
                                drawImageRegion(frameGraphics[frameIndex], sprites[spriteIndex[obj]],
                                       spriteRegionX[obj], spriteRegionY[obj], objWidth, objHeight, Sprite.TRANS_NONE, ox, oy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    // The camera of this redraw is recorded for the next frame's comparison.
                    lastCameraCol = cameraCol;
                    lastCameraRow = cameraRow;
                } catch (Exception e1) {}
                int shiftX = 0;
                int shiftY = 0;
                // Every overlay in this method applies the same overhangX/overhangY rule. Any new overlay
                // needs it too, or it drifts off the map image.
                if (cursorCol > scrollStartCol) {
                    shiftX = 0 - overhangX;
                }
                if (cursorRow > scrollStartRow) {
                    shiftY = 0 - overhangY;
                }
                // The terrain picture is placed at the playfield, shifted back by the overhang
                // once the cursor is past the scroll start.
                g.drawImage(frameImages[frameIndex], playfieldX + shiftX, playfieldY + shiftY, Graphics.TOP | Graphics.LEFT);
            }
            // A fresh value 0..2 per frame, stored for the game logic.
            hud.frameRandom = (byte)((random.nextInt() & 0xf) % 3);
            if (dragActive) {
                // Drag-selection rectangle
                int sx;
                // sx and sy are the view cell of the rectangle's top-left corner, taken from
                // whichever of drag start and cursor is smaller.
                if (dragStartCol - cameraCol <= cursorCol) {
                    sx = dragStartCol - cameraCol;
                } else {
                    sx = cursorCol;
                }
                // One less than the first selected cell, because tick and renderScene treat the
                // range as dragBaseCol + 1 .. dragBaseCol + dragCols.
                dragBaseCol = sx + cameraCol - 1;
                int sy;
                if (dragStartRow - cameraRow <= cursorRow) {
                    sy = dragStartRow - cameraRow;
                } else {
                    sy = cursorRow;
                }
                dragBaseRow = sy + cameraRow - 1;
                int px = playfieldX + sx * 22;
                int py = playfieldY + sy * 11;
                // Width and height are inclusive tile counts. A drag from column 5 to column 8
                // gives dragCols 4 and a box 88 pixels wide.
                int i = cameraCol + cursorCol - dragStartCol;
                int j = cameraRow + cursorRow - dragStartRow;
                if (i < 0) {
                    i *= -1;
                }
                dragCols = i + 1;
                if (j < 0) {
                    j *= -1;
                }
                dragRows = j + 1;
                int w = (i + 1) * 22;
                int h = (j + 1) * 11;
                if (cursorCol > scrollStartCol) {
                    px -= overhangX;
                }
                if (cursorRow > scrollStartRow) {
                    py -= overhangY;
                }
                // The rectangle is filled solid before renderScene, so the units inside it are
                // drawn on top of it.
                g.setColor(38144);
                g.fillRect(px, py, w, h);
            }
        } catch (Exception e1) {}
        // renderScene runs outside this try, so units, buildings and effects are drawn even if the
        // terrain step failed.
        renderScene(g);
        try {
            if (stage == 4) {
                // Building placement preview
                byte typeIndex = cursor;
                // In stage 4 cursor holds the building kind, which is used directly as the sprite
                // id.
                int gridPosX = playfieldX + 22 * cursorCol - anchorX[typeIndex];
                int gridY = playfieldY + 11 * cursorRow - anchorY[typeIndex];
                if (cursorCol > scrollStartCol) {
                    gridPosX -= overhangX;
                }
                if (cursorRow > scrollStartRow) {
                    gridY -= overhangY;
                }
                drawImageRegion(g, sprites[typeIndex], spriteRegionX[typeIndex], 0,
                       spriteWidth[typeIndex], heights[typeIndex], Sprite.TRANS_NONE, gridPosX, gridY, Graphics.TOP | Graphics.LEFT);
                // Kinds 7 and 17 carry a unit sprite on top, frame 1 of type 4.
                if (typeIndex == 7 || typeIndex == 17) {
                    drawImageRegion(g, sprites[typeIndex], unitFrameX[4][1], 0,
                           unitFrameWidths[4][1], unitFrameHeights[4][1], Sprite.TRANS_NONE, gridPosX + unitAnchorX[4][1],
                           gridY - unitAnchorY[4][1], Graphics.TOP | Graphics.LEFT);
                }
                placementValid = true;
                // Type 5 is valid only on a collisionMap cell of 19. Every other type is checked
                // by placeBuilding.
                if (typeIndex == 5) {
                    // This building can only stand on a kind-19 site
                    if (collisionMap[cursorRow + cameraRow][cursorCol + cameraCol] == 19) {
                        placementValid = true;
                    } else if (collisionMap[cursorRow + cameraRow][cursorCol + cameraCol] != 19) {
                        placementValid = false;
                    }
                } else if (!placeBuilding(typeIndex, (short)(cursorCol + cameraCol),
                                  (short)(cursorRow + cameraRow), false)) {
                    placementValid = false;
                }
                // Draw the build ranges; the cursor must lie inside one of them
                boolean inRange = false;
                // Player building slots run 1..50, and slot 0 is never read. Only kind 1 with a non-negative
                // status offers a build radius.
                for (int u = 1; u <= 50; ++u) {
                    if (buildingKind[u] != 1 || buildingState[u] <= -1) continue;
                    // Offset from the building's cell, less one per axis. Example: a building at
                    // (30,30) and the cursor at (10,29) give dx 19 and dy 0, and 361 is within
                    // 400, so the cursor is in range.
                    short dxDelta = (short)(buildingX[u] - (cursorCol + cameraCol) - 1);
                    short dyDelta = (short)(buildingY[u] - (cursorRow + cameraRow) - 1);
                    g.setColor(65280);
                    if (dxDelta * dxDelta + dyDelta * dyDelta > buildRadius * buildRadius) {
                        g.setColor(16711680);
                    } else {
                        inRange = true;
                    }
                    int drawX = playfieldX + 22 * (buildingX[u] - cameraCol);
                    int drawY = playfieldY + 11 * (buildingY[u] - cameraRow);
                    if (cursorCol > scrollStartCol) {
                        drawX -= overhangX;
                    }
                    if (cursorRow > scrollStartRow) {
                        drawY -= overhangY;
                    }
                    // The range ring is an ellipse with a horizontal radius of 22 × buildRadius
                    // pixels and a vertical radius of 11 × buildRadius, matching the cell shape.
                    int radiusX = 22 * buildRadius;
                    int radiusY = 11 * buildRadius;
                    try {
                        g.drawArc(drawX - radiusX - 11, drawY - radiusY, radiusX * 2, radiusY * 2, 0, 360);
                    } catch (Exception e2) {}
                }
                // Placement also needs at least one qualifying building whose range covers the cursor.
                // With no such building it is always invalid.
                if (!inRange) placementValid = false;
                if (placementValid) {
                    g.setColor(65280);
                } else {
                    g.setColor(16711680);
                }
                int ghostY = gridY;
                int ghostH = heights[typeIndex];
                if (typeIndex == 7 || typeIndex == 17) {
                    ghostY -= unitFrameHeights[4][0] - 3;
                    ghostH += unitFrameHeights[4][0] - 3;
                    --gridPosX;
                }
                g.drawRect(gridPosX, ghostY, spriteWidth[typeIndex], ghostH);
                g.drawRect(gridPosX + 1, ghostY + 1, spriteWidth[typeIndex] - 2, ghostH - 2);

                // Cost label
                int w;
                // The label is 15 pixels wide for two-digit costs and 18 otherwise.
                if (buildCostFood[typeIndex] <= 99 && buildCostGold[typeIndex] <= 99) {
                    w = 15;
                } else {
                    w = 18;
                }
                gridPosX += spriteWidth[typeIndex] + 2;
                gridY += heights[typeIndex] - 20;
                g.setColor(0);
                g.fillRect(gridPosX, gridY, w, 20);
                // The frame uses the highlight colour only when both costs are affordable.
                // playerStats[0] pays cost A and playerStats[1] pays cost B.
                if (buildCostFood[typeIndex] <= playerStats[0] && buildCostGold[typeIndex] <= playerStats[1]) {
                    g.setColor(16508509);
                } else {
                    g.setColor(16711680);
                }
                g.drawRect(gridPosX - 1, gridY - 1, w + 1, 21);
                hud.drawText(g, Integer.toString(buildCostFood[typeIndex]), gridPosX + 1, gridY + 1, 1, false);
                hud.drawText(g, Integer.toString(buildCostGold[typeIndex]), gridPosX + 1, gridY + 9 + 2, 1, false);
            }
            try {
                // Cursor marker
                int bgx = playfieldX + 22 * cursorCol;
                int bgy = playfieldY + 11 * cursorRow;
                if (cursorCol > scrollStartCol) {
                    bgx -= overhangX;
                }
                if (cursorRow > scrollStartRow) {
                    bgy -= overhangY;
                }
                if (cursorMarker != 10) {
                    byte bgW = markerWidths[cursorMarker];
                    byte bgH = markerHeights[cursorMarker];
                    drawImageRegion(g, sprites[61], markerSrcX[cursorMarker], markerSrcY[cursorMarker],
                           bgW, bgH, Sprite.TRANS_NONE, bgx + markerOffsetX[cursorMarker], bgy + markerOffsetY[cursorMarker], Graphics.TOP | Graphics.LEFT);
                }
                if (marker != 10) {
                    byte mw = markerWidths[marker];
                    byte mh = markerHeights[marker];
                    drawImageRegion(g, sprites[61], markerSrcX[marker], markerSrcY[marker],
                           mw, mh, Sprite.TRANS_NONE, bgx + markerOffsetX[marker], bgy + markerOffsetY[marker], Graphics.TOP | Graphics.LEFT);
                }
                // Arrow animation at the cell of the last order
                if (hintActive) {
                    int gx = playfieldX + 22 * (hintCol - cameraCol);
                    int gy = playfieldY + 11 * (hintRow - cameraRow);
                    // A hintUnit above 0 moves the arrows along the stored path. Step 0 uses
                    // hintCol/hintRow directly.
                    if (hintUnit > 0) {
                        int px = playfieldX + 22 * (unitTileX[hintUnit] - cameraCol);
                        int py = playfieldY + 11 * (unitTileY[hintUnit] - cameraRow);
                        gx = px + pixelOffsetX[hintUnit];
                        gy = py + pixelOffsetY[hintUnit];
                    }
                    if (cursorCol > scrollStartCol) {
                        gx -= overhangX;
                    }
                    if (cursorRow > scrollStartRow) {
                        gy -= overhangY;
                    }
                    // Each arrow moves by its direction times hintTick. For example, a pulse of
                    // 2 moves arrow 0 from x offset 24 to 20.
                    for (int k = 0; k < arrowOffsetY.length; k++) {
                        drawImageRegion(g, sprites[64], arrowSrcX[k], arrowSrcY[k] - bobOffset, arrowWidths[k], arrowHeights[k], Sprite.TRANS_NONE,
                               gx + arrowOffsetX[k] + arrowStepX[k] * hintTick,
                               gy + arrowOffsetY[k] + arrowStepY[k] * hintTick, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // What lies under the cursor: selection box and caption
                byte type;
                // Negative cells -1..-50 name a player building slot, and -101 is handled separately below.
                if ((type = map[cameraRow + cursorRow][cameraCol + cursorCol]) < 0 && -type >= 1 && -type <= 50) {
                    byte building = (byte)-type;
                    byte spriteIdx = buildingKind[building];
                    if (buildingSide[building] == 0 && buildingHealth[building] > 0) {
                        // A standing player building under the cursor gets a double highlight
                        // frame, taller for kinds 7 and 17 with their unit on top.
                        int ox = displayX + 22 * (buildingX[building] - cameraCol) - anchorX[spriteIdx];
                        int oy = playfieldY + 11 * (buildingY[building] - cameraRow) - anchorY[spriteIdx];
                        byte ww = spriteWidth[spriteIdx];
                        int hh = heights[spriteIdx];
                        if (spriteIdx == 7 || spriteIdx == 17) {
                            oy -= unitFrameHeights[4][0] - 5;
                            hh += unitFrameHeights[4][0] - 5;
                        }
                        if (cursorCol > scrollStartCol) {
                            ox -= overhangX;
                        }
                        if (cursorRow > scrollStartRow) {
                            oy -= overhangY;
                        }
                        g.setColor(16508509);
                        g.drawRect(ox - 2, oy - 2, ww + 4, hh + 4);
                        g.drawRect(ox - 1, oy - 1, ww + 2, hh + 2);
                    }
                    byte curSub = hud.messageTimer;
                    // The hover caption replaces the message only while no timed message runs and
                    // the building is not the one in cursor.
                    if (curSub == -1 && building != cursor && !hud.message.equals(hud.hoverCaption)) {
                        hud.hoverCaption = hud.strings[buildingKind[building] + 60];
                        hud.message = hud.hoverCaption;
                        hud.bottomPanelDirty = true;
                    }
                } else if (type == -101) {
                    // The check around a -101 cell needs two rows above it and one column to its
                    // right inside the map.
                    if (cameraRow + cursorRow - 2 >= 0 && cameraCol + cursorCol + 1 < mapWidth) {
                        int row = cameraRow + cursorRow;
                        int col = cameraCol + cursorCol;
                        // No kind-19 or kind-20 site may lie in the 2x3 cells around it
                        if (collisionMap[row][col] != 19 && collisionMap[row - 1][col] != 19
                                && collisionMap[row - 2][col] != 19 && collisionMap[row - 1][col + 1] != 19
                                && collisionMap[row - 2][col + 1] != 19 && collisionMap[row][col + 1] != 19
                                && collisionMap[row][col] != 20 && collisionMap[row - 1][col] != 20
                                && collisionMap[row - 2][col] != 20 && collisionMap[row - 1][col + 1] != 20
                                && collisionMap[row - 2][col + 1] != 20 && collisionMap[row][col + 1] != 20) {
                            if (hud.message.equals(hud.hoverCaption)) {
                                hud.hoverCaption = hud.strings[33];
                                hud.message = hud.strings[29];
                                hud.bottomPanelDirty = true;
                            }
                        } else {
                            byte curSub = hud.messageTimer;
                            if (curSub == -1 && !hud.message.equals(hud.hoverCaption)) {
                                hud.hoverCaption = hud.strings[60];
                                hud.message = hud.hoverCaption;
                                hud.bottomPanelDirty = true;
                            }
                        }
                    }
                } else if (hud.message.equals(hud.hoverCaption)) {
                    hud.hoverCaption = hud.strings[33];
                    hud.message = hud.strings[29];
                    hud.bottomPanelDirty = true;
                }
            } catch (Exception e2) {}

            // The panel buffer is rebuilt only when marked headerPending.
            if (hud.headerPending) hud.drawTopPanel();
            // The top panel image is drawn at the display's corner on every frame.
            g.drawImage(hud.topPanelImage, displayX, displayY, Graphics.TOP | Graphics.LEFT);
            if (hud.bottomPanelDirty || bottomPanelStage != stage) {
                hud.drawBottomPanel((byte) -1);
            }
            // The bottom panel sits directly below the playfield.
            g.drawImage(hud.bottomPanelImage, playfieldX, playfieldY + playfieldHeight, Graphics.TOP | Graphics.LEFT);
            drawPanel(g);
        } catch (Exception e3) {}
        busy = false;
    }

   /**
    * Draws units, buildings and effects row by row, from marginRows above the view to marginRows
    * below it, so lower rows overlap upper ones. In each row the units are depth-sorted and drawn
    * first, and then the row's cells are scanned right to left for buildings and queued effects.
    * cellValue carries the map value read in the building pass into the effect pass of the same
    * cell.
    */
   final void renderScene(Graphics graphics) {
      byte cellValue = 0;
      int trailSet = 0;
      // marginRows extra rows above and below the playfield are drawn so that sprites anchored in
      // off-screen rows can still reach into view.
      for (int row = -marginRows; row < viewRows + marginRows; row++) {
         try {
            // drawOrderIds is a zero-terminated list, so unit id 0 can never be drawn. Clearing it
            // per row keeps units from one row out of the next.
            for (int k = 0; k < drawOrderIds.length; k++) {
               drawOrderIds[k] = 0;
            }
            if (row + cameraRow >= 0 && row + cameraRow < mapHeight) {
               // Columns are scanned right to left, which sets the tie order of the sort below.
               for (int col = viewCols - 1; col >= 0; col--) {
                  // a building manned by a unit of type 4 or 10 is drawn through that unit
                  if (-(cellValue = map[row + cameraRow][col + cameraCol]) >= 1 && -cellValue <= 100 && buildingHealth[-cellValue] > 0
                        && (unitTypes[buildingGarrison[-cellValue]] == 4 || unitTypes[buildingGarrison[-cellValue]] == 10)) {
                     // For such a building the garrison's unit id replaces the building id, so its
                     // unit is drawn in this unit pass.
                     cellValue = buildingGarrison[-cellValue];
                  }
                  if (cellValue >= 1 && cellValue <= 100) {
                     // insert the unit sorted by its vertical offset
                     int inserted = 0;
                     int slot = 0;
                     // Insertion sort by pixelOffsetY. Ties go after entries already in the list,
                     // and columns are scanned right to left, so among equal offsets the leftmost
                     // unit is drawn last, on top.
                     while (drawOrderIds[slot] != 0) {
                        byte unit = cellValue;
                        byte other = drawOrderIds[slot];
                        if (pixelOffsetY[unit] >= pixelOffsetY[other]) {
                           slot++;
                           continue;
                        }
                        for (int k = drawOrderIds.length - 1; k > slot; k--) {
                           drawOrderIds[k] = drawOrderIds[k - 1];
                           drawOrderCols[k] = drawOrderCols[k - 1];
                        }
                        drawOrderIds[slot] = unit;
                        drawOrderCols[slot] = (byte) col;
                        inserted = 1;
                        break;
                     }
                     if (inserted == 0) {
                        drawOrderIds[slot] = cellValue;
                        drawOrderCols[slot] = (byte) col;
                     }
                  }
               }
            }
            for (int k = 0; drawOrderIds[k] != 0; k++) {
               byte unit = drawOrderIds[k];
               drawOrderIds[k] = 0;
               byte col = drawOrderCols[k];
               // Screen position of the unit's cell before its step offset is added.
               int tileX = playfieldX + col * 22;
               int tileY = playfieldY + row * 11;
               if (cursorCol > scrollStartCol) {
                  tileX -= overhangX;
               }
               if (cursorRow > scrollStartRow) {
                  tileY -= overhangY;
               }
               byte type = unitTypes[unit];
               byte face = facing[unit];
               int x = tileX - unitAnchorX[type][face] + pixelOffsetX[unit];
               int y = tileY - unitAnchorY[type][face] + pixelOffsetY[unit];
               byte width = unitFrameWidths[type][face];
               byte height = unitFrameHeights[type][face];
               // Units entirely outside the playfield are skipped.
               if (x < playfieldX + playfieldWidth && x + width > playfieldX && y < playfieldY + playfieldHeight && y + height > playfieldY) {
                  // selection marker under selected, grouped or drag-selected units
                  if (hitPoints[unit] > 0 && (stage == 3 && unit == selectedUnit || focusId == unitGroup[unit] && focusId != 0
                        || dragBaseCol < unitTileX[unit] && dragBaseCol + dragCols >= unitTileX[unit] && dragBaseRow < unitTileY[unit]
                        && dragBaseRow + dragRows >= unitTileY[unit] && unit <= 50 && unitTypes[unit] != 12 && unitTypes[unit] != 4)) {
                     // Types 0, 1, 6 and 7 are squads drawn as three soldiers; their marker sits 4
                     // pixels lower. Only the lower half of the marker region is copied: height 11
                     // gives source rows 5 to 10, drawn 6 pixels above the sprite bottom.
                     if (type != 0 && type != 1 && type != 6 && type != 7) {
                        drawImageRegion(graphics, sprites[61], markerSrcX[0], markerSrcY[0] + (markerHeights[0] >> 1), markerWidths[0],
                              (markerHeights[0] >> 1) + 1, Sprite.TRANS_NONE, tileX + markerOffsetX[0] + pixelOffsetX[unit],
                              y + height - (markerHeights[0] >> 1) - 1, Graphics.TOP | Graphics.LEFT);
                     } else {
                        drawImageRegion(graphics, sprites[61], markerSrcX[0], markerSrcY[0] + (markerHeights[0] >> 1), markerWidths[0],
                              (markerHeights[0] >> 1) + 1, Sprite.TRANS_NONE, tileX + markerOffsetX[0] + pixelOffsetX[unit],
                              y + height - (markerHeights[0] >> 1) - 1 + 4, Graphics.TOP | Graphics.LEFT);
                     }
                  }
                  // Types other than 0, 1, 6 and 7 are drawn as one sprite; squads are drawn below
                  // as three soldiers.
                  if (type != 0 && type != 1 && type != 6 && type != 7) {
                     if (hitPoints[unit] > 0) {
                        drawImageRegion(graphics, sprites[unitImageIds[type][0]], unitFrameX[type][face], 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                        // On the first attack tick, types 3 and 9 show a muzzle sprite and types 2
                        // and 8 a flash pixel.
                        if (attackTimer[unit] == 1) {
                           if (type == 3) {
                              drawImageRegion(graphics, sprites[56], effectSrcXTable[8][face], 0, effectWTable[8][face], effectHTable[8][face], Sprite.TRANS_NONE,
                                    x + effectOffsetXTable[8][face], y + effectOffsetYTable[8][face], Graphics.TOP | Graphics.LEFT);
                           } else if (type == 9) {
                              drawImageRegion(graphics, sprites[56], effectSrcXTable[9][face], 0, effectWTable[9][face], effectHTable[9][face], Sprite.TRANS_NONE,
                                    x + effectOffsetXTable[9][face], y + effectOffsetYTable[9][face], Graphics.TOP | Graphics.LEFT);
                           } else if (type == 2 || type == 8) {
                              // flashColorIndex cycles from 0 through flashColorMax, so each flash pixel
                              // takes the next palette color.
                              hud.flashColorIndex++;
                              if (hud.flashColorIndex > hud.flashColorMax) {
                                 hud.flashColorIndex = 0;
                              }
                              graphics.setColor(hud.flashColors[hud.flashColorIndex]);
                              graphics.fillRect(x + effectOffsetXTable[11][face] + dirDx[attackDir[unit]],
                                    y + effectOffsetYTable[11][face] + dirDy[attackDir[unit]], 2, 2);
                           }
                        }
                     } else if (hitPoints[unit] == -1) {
                        // dying unit: sprite fades out while two dust clouds play
                        byte timer;
                        // Health -1 marks a dying unit. Its sprite shows only while the timer is
                        // below rightDustStart. The clouds, 5 pixels left and right of the cell and
                        // 5 pixels down, play timer steps 2 to 6 and 3 to 7, given 5 frames for
                        // kind 5.
                        if ((timer = deathTimer[unit]) < rightDustStart) {
                           drawImageRegion(graphics, sprites[unitImageIds[type][0]], unitFrameX[type][face], 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        // type is reused as 5 so the dust takes type 5's effect image and frame
                        // count.
                        type = 5;
                        byte effectKind = hitEffectKind[5];
                        if (timer - leftDustStart >= 0 && timer - leftDustStart < effectFrameCounts[5]) {
                           drawEffect(graphics, (byte) 5, -5, 5, col, row, effectKind, (byte) (timer - leftDustStart));
                           timer = deathTimer[unit];
                        }
                        if (timer - rightDustStart >= 0 && timer - rightDustStart < effectFrameCounts[5]) {
                           drawEffect(graphics, (byte) 5, 5, 5, col, row, effectKind, (byte) (timer - rightDustStart));
                        }
                     }
                  } else {
                     // The walk frame advances once per render, and only while stepFrame is above
                     // 1. It wraps after the 4 entries of each soldierWalkFrames row.
                     if (soldierWalkFrames[0].length > 1 && stepFrame[unit] > 1) {
                        walkFrame[unit]++;
                        if (walkFrame[unit] >= soldierWalkFrames[0].length) {
                           walkFrame[unit] = 0;
                        }
                     }
                     // One random soldier per frame is the one that gets the flash.
                     int flashSoldier = (random.nextInt() & 0xf) % 3;
                     for (int soldier = 0; soldier < 3; soldier++) {
                        // Bit 5 × soldier is that soldier's alive flag.
                        byte alive = (byte) (soldierBits[unit] >> 5 * soldier & 1);
                        if (hitPoints[unit] > 0 && alive == 1) {
                           // Walk frames are stacked vertically in the sheet, one frame height
                           // apart. Each soldier uses its own soldierWalkFrames row, so the three step
                           // out of phase.
                           drawImageRegion(graphics, sprites[unitImageIds[type][0]], unitFrameX[type][face],
                                 soldierWalkFrames[soldier][walkFrame[unit]] * unitFrameHeights[type][face], width, height, Sprite.TRANS_NONE,
                                 x + soldierOffsetX[soldier], y + soldierOffsetY[soldier], Graphics.TOP | Graphics.LEFT);
                           // The muzzle flash shows on one soldier only, while attackTimer is
                           // between 1 and shotDuration[type].
                           if ((type == 0 || type == 6) && flashSoldier == soldier && attackTimer[unit] > 0
                                 && attackTimer[unit] <= shotDuration[type]) {
                              hud.flashColorIndex++;
                              if (hud.flashColorIndex > hud.flashColorMax) {
                                 hud.flashColorIndex = 0;
                              }
                              graphics.setColor(hud.flashColors[hud.flashColorIndex]);
                              graphics.fillRect(x + soldierOffsetX[soldier] + effectOffsetXTable[10][face],
                                    y + soldierOffsetY[soldier] + effectOffsetYTable[10][face], 2, 2);
                           }
                        } else {
                           // Bits 1..3 of the soldier's field are the corpse frame and bit 4 the
                           // side, which picks the corpse row and the drift direction.
                           byte corpseFrame = (byte) (soldierBits[unit] >> 5 * soldier >> 1 & 7);
                           byte corpseSide = (byte) (soldierBits[unit] >> 5 * soldier >> 4 & 1);
                           if (corpseFrame > 0) {
                              byte corpseType = type;
                              // Types 1 and 7 use the corpse frames of types 0 and 6.
                              if (type == 1 || corpseType == 7) {
                                 corpseType--;
                              }
                              byte frame = (byte) (corpseFrame - 1);
                              // Corpses stay where they fell, so the unit's step offset is
                              // removed. Each frame drifts one more pixel, to the right for side 0
                              // and to the left for side 1.
                              drawImageRegion(graphics, sprites[unitImageIds[corpseType][0]], corpseSrcXTable[corpseSide][frame],
                                    corpseSrcYTable[corpseSide][frame], corpseWTable[corpseSide][frame], corpseHTable[corpseSide][frame], Sprite.TRANS_NONE,
                                    x + soldierOffsetX[soldier] - pixelOffsetX[unit] - (corpseSide * 2 - 1) * frame,
                                    y + soldierOffsetY[soldier] - pixelOffsetY[unit], Graphics.TOP | Graphics.LEFT);
                              // advance the corpse frame and clear it after the last one
                              byte next = (byte) (frame + 2);
                              int bits0 = soldierBits[unit] >> 0 & 0x1f;
                              int bits1 = soldierBits[unit] >> 5 & 0x1f;
                              int bits2 = soldierBits[unit] >> 10 & 0x1f;
                              byte packed;
                              if (next > 5) {
                                 packed = 0;
                              } else {
                                 // The alive bit stays 0 in the repacked field.
                                 packed = (byte) ((byte) (next << 1) + (byte) (corpseSide << 4));
                              }
                              if (soldier == 0) {
                                 bits0 = packed;
                              } else if (soldier == 1) {
                                 bits1 = packed;
                              } else if (soldier == 2) {
                                 bits2 = packed;
                              }
                              // All three fields are rebuilt, with only this soldier's field
                              // changed.
                              soldierBits[unit] = (short) ((bits0 << 0) + (bits1 << 5) + (bits2 << 10));
                           }
                        }
                     }
                  }
                  // Health bars show only for live player units with blocksCell set that are
                  // selected in stage 3, under the cursor, or in the focused group.
                  if (hitPoints[unit] > 0 && blocksCell[type] == 1 && unit >= 1 && unit <= 50 && (unit == selectedUnit && stage == 3
                        || unitTileX[unit] == cameraCol + cursorCol && unitTileY[unit] == cameraRow + cursorRow
                        || unitGroup[unit] == focusId && focusId != 0)) {
                     // Bar length 0..13 pixels. Example: 20 of 40 hit points gives 6, drawn
                     // yellow; below 5 the bar is red and from 8 up green.
                     int bar = hitPoints[unit] * 13 / unitMaxHp[unit];
                     graphics.setColor(0);
                     graphics.fillRect(tileX + pixelOffsetX[unit] + 3, y - 4, 16, 3);
                     if (bar < 5) {
                        graphics.setColor(16711680);
                     } else if (bar < 8) {
                        graphics.setColor(16767237);
                     } else {
                        graphics.setColor(65280);
                     }
                     graphics.drawLine(tileX + pixelOffsetX[unit] + 1 + 3, y - 4 + 1, tileX + pixelOffsetX[unit] + 1 + 3 + bar, y - 4 + 1);
                  }
               }
            }
         } catch (Exception ignored) {
            // cells outside the loaded data are skipped
         }
         // marginCols extra cells are drawn past both side edges so wide building sprites
         // anchored outside the view still appear.
         for (int col = viewCols + marginCols; col >= -marginCols; col--) {
            try {
               int tileX = playfieldX + col * 22;
               int tileY = playfieldY + row * 11;
               if (cursorCol > scrollStartCol) {
                  tileX -= overhangX;
               }
               if (cursorRow > scrollStartRow) {
                  tileY -= overhangY;
               }
               if (row + cameraRow >= 0 && row + cameraRow < mapHeight && col + cameraCol >= 0 && col + cameraCol < mapWidth) {
                  // In this pass collisionMap gives the sprite id to draw at the cell, and map
                  // gives the building id.
                  byte building = collisionMap[row + cameraRow][col + cameraCol];
                  cellValue = map[row + cameraRow][col + cameraCol];
                  // A building is drawn only where a sprite type is set, its image is loaded, and
                  // map holds a building id.
                  if (building > 0 && sprites[spriteIndex[building]] != null && cellValue < 0) {
                     byte buildingId = (byte) -cellValue;
                     int x = tileX - anchorX[building];
                     int y = tileY - anchorY[building];
                     byte width = spriteWidth[building];
                     int height = heights[building];
                     if (x < playfieldX + playfieldWidth && x + width > playfieldX && y < playfieldY + playfieldHeight && y + height > playfieldY) {
                        if (buildingHealth[-cellValue] < 0) {
                           // collapsing building: draw its ruins and sink the sprite
                           if (buildingKind[-cellValue] != 5 && buildingKind[-cellValue] != 15) {
                              // Ruins depend on the footprint: one sprite for sites at least 2
                              // wide and another, lowered, for sites at least 3 high. Kinds 5 and
                              // 15 use their own pair.
                              if (siteWidth[building] >= 2) {
                                 drawImageRegion(graphics, sprites[spriteIndex[35]], spriteRegionX[35], spriteRegionY[35], spriteWidth[35],
                                       heights[35], Sprite.TRANS_NONE, tileX - anchorX[35], tileY - anchorY[35], Graphics.TOP | Graphics.LEFT);
                              }
                              if (siteHeight[building] >= 3) {
                                 drawImageRegion(graphics, sprites[spriteIndex[36]], spriteRegionX[36], spriteRegionY[36], spriteWidth[36],
                                       heights[36], Sprite.TRANS_NONE, tileX - anchorX[36],
                                       tileY - anchorY[36] + 11 * (siteHeight[building] - siteAnchorY[building] - 2), Graphics.TOP | Graphics.LEFT);
                              }
                           } else {
                              drawImageRegion(graphics, sprites[spriteIndex[19]], spriteRegionX[19], spriteRegionY[19], spriteWidth[19],
                                    heights[19], Sprite.TRANS_NONE, tileX - anchorX[19], tileY - anchorY[19], Graphics.TOP | Graphics.LEFT);
                              drawImageRegion(graphics, sprites[spriteIndex[20]], spriteRegionX[20], spriteRegionY[20], spriteWidth[20],
                                    heights[20], Sprite.TRANS_NONE, tileX - anchorX[20] - siteWidth[20] * 22, tileY - anchorY[20], Graphics.TOP | Graphics.LEFT);
                           }
                           // Health counts down from -1 during the collapse, so the sprite's top
                           // moves down 3 pixels per step and its height shrinks by the same.
                           // Example: health -4 moves it down 12 pixels.
                           y -= buildingHealth[-cellValue] * 3;
                           // Under 6 pixels the sprite is hidden. A health below -7 jumps to -25,
                           // so updateUnits removes the building on its next decrement.
                           if ((height += buildingHealth[-cellValue] * 3) < 6) {
                              height = 0;
                              if (buildingHealth[-cellValue] < -7) {
                                 buildingHealth[-cellValue] = -25;
                              }
                           }
                        }
                        drawImageRegion(graphics, sprites[spriteIndex[building]], spriteRegionX[building], spriteRegionY[building], width,
                              height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                        // Sprite ids below 19 are the buildings that carry bars.
                        if (building < 19) {
                           if (width > 22) {
                              // Sprites wider than 22 get a 40-pixel bar centred on them; a width
                              // of 60 moves the bar right by 10.
                              x += (width - 40) / 2;
                              width = 40;
                           }
                           int barY = y - barOffsetY[building];
                           // The health bar is hidden while buildingState is negative, because
                           // the construction bar uses the same row.
                           if (buildingHealth[-cellValue] > 0 && buildingState[-cellValue] >= 0) {
                              // Example: 50 of 100 health on a 40-pixel bar gives 20, drawn green
                              // because it is not below half.
                              int bar = buildingHealth[-cellValue] * width / buildingMaxHealth[building];
                              graphics.setColor(0);
                              graphics.fillRect(x - 1, barY, width + 3, 3);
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
                              // Production bars show only for player buildings (slots 1-50) with a
                              // queue.
                              if (buildingState[-cellValue] > 0 && -cellValue <= 50) {
                                 // production progress
                                 int bar = buildingProgress[-cellValue] * width / productionTime[buildingProduct[-cellValue]];
                                 graphics.setColor(0);
                                 graphics.fillRect(x - 1, barY + 2, width + 3, 3);
                                 graphics.setColor(16508509);
                                 graphics.drawLine(x, barY + 3, x + bar, barY + 3);
                              } else if (buildingState[-cellValue] < 0) {
                                 // construction progress
                                 int bar = buildingProgress[-cellValue] * width / buildTime[building];
                                 graphics.setColor(0);
                                 graphics.fillRect(x - 1, barY, width + 3, 3);
                                 graphics.setColor(4604454);
                                 graphics.drawLine(x, barY + 1, x + bar, barY + 1);
                              }
                           }
                        }
                     }
                     if (buildingHealth[-cellValue] < 0) {
                        // dust over every cell of a collapsing building
                        for (int r = 0; r < siteHeight[building]; r++) {
                           for (int c = 0; c < siteWidth[building]; c++) {
                              int fxCol = buildingX[buildingId] + c - cameraCol - siteAnchorX[building];
                              int fxRow = buildingY[buildingId] + r - cameraRow - siteAnchorY[building];
                              if (fxCol >= 0 && fxCol < viewCols && fxRow >= 0 && fxRow < viewRows) {
                                 byte effectKind = hitEffectKind[5];
                                 // Each footprint cell's dust starts dustDelays[c][r] + 2 steps
                                 // into the collapse and runs 5 frames. Example: health -6 with a
                                 // delay of 1 gives frame 3.
                                 byte frame = (byte) (-buildingHealth[buildingId] - dustDelays[c][r] - 2);
                                 if (buildingHealth[buildingId] < -7) {
                                    frame -= 7;
                                 }
                                 if (frame >= 0 && frame < 5) {
                                    drawEffect(graphics, (byte) 5, 0, 0, fxCol, fxRow, effectKind, frame);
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
            try {
               // Effects are queued only for view cells, so the margin cells are skipped.
               if (row >= 0 && row < viewRows && col >= 0 && col < viewCols) {
                  int stacked = 0;
                  for (int slot = 0; slot < 5; slot++) {
                     byte effect;
                     if ((effect = cellEffects[row][col][slot]) > 0) {
                        // shot fired by a unit
                        byte type = unitTypes[effect];
                        byte kind = shotKind[type];
                        byte phase = attackTimer[effect];
                        cellEffects[row][col][slot] = 0;
                        // Velocity is kept in tenths of a pixel, so /10 gives pixels per tick.
                        int shotDx = shotVelocityX[effect] / 10;
                        int shotDy = shotVelocityY[effect] / 10;
                        if (kind == 4) {
                           byte frame = attackDir[effect];
                           // A tracer (kind 4) is a short line at a random spot in the cell, 1..3
                           // velocity steps out, new on every frame.
                           int length = (random.nextInt() & 0xf) % 3 + 1;
                           int startX = playfieldX + col * 22 + (random.nextInt() & 0xff) % 11 + pixelOffsetX[effect];
                           int startY = playfieldY + row * 11 + (random.nextInt() & 0xff) % 6 + pixelOffsetY[effect];
                           // Types 12 and 13 fire from an offset per facing (rows 13 and 14 of the
                           // offset tables) and flash there on phases 0 and 2.
                           if (type == 12 || type == 13) {
                              if (phase == 0 || phase == 2) {
                                 graphics.setColor(hud.flashColors[hud.flashColorIndex]);
                                 graphics.drawRect(playfieldX + col * 22 + effectOffsetXTable[type + 1][frame],
                                       playfieldY + row * 11 + effectOffsetYTable[type + 1][frame], 1, 1);
                              }
                              startX += effectOffsetXTable[type + 1][frame];
                              startY += effectOffsetYTable[type + 1][frame];
                           }
                           if (cursorCol > scrollStartCol) {
                              startX -= overhangX;
                           }
                           if (cursorRow > scrollStartRow) {
                              startY -= overhangY;
                           }
                           int x1 = startX + shotDx * length;
                           int y1 = startY + shotDy * length;
                           int x2 = startX + shotDx * (length + 1);
                           int y2 = startY + shotDy * (length + 1);
                           // flashColorIndex is only wrapped here, not advanced, so tracers reuse the
                           // current color.
                           if (hud.flashColorIndex > hud.flashColorMax) {
                              hud.flashColorIndex = 0;
                           }
                           graphics.setColor(hud.flashColors[hud.flashColorIndex]);
                           graphics.drawLine(x1, y1, x2, y2);
                        } else if (kind == 6 || kind == 7) {
                           byte frame = attackDir[effect];
                           int x = playfieldX + col * 22 + shotPixelX[effect];
                           int y = playfieldY + row * 11 + shotPixelY[effect];
                           // For a negative direction, the remainder stored in shotPixelX or
                           // shotPixelY is negative, so one cell size is added back.
                           if (shotDirX[effect] == -1) {
                              x += 22;
                           }
                           if (shotDirY[effect] == -1) {
                              y += 11;
                           }
                           if (cursorCol > scrollStartCol) {
                              x -= overhangX;
                           }
                           if (cursorRow > scrollStartRow) {
                              y -= overhangY;
                           }
                           if (kind == 6) {
                              drawImageRegion(graphics, sprites[53], effectSrcXTable[kind][frame], 0, effectWTable[kind][frame], effectHTable[kind][frame], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                              trailSet = 0;
                           } else if (kind == 7) {
                              drawImageRegion(graphics, sprites[54], effectSrcXTable[kind][frame], 0, effectWTable[kind][frame], effectHTable[kind][frame], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                              trailSet = 1;
                           }
                           if (sprites[55] != null) {
                              // trail behind the missile
                              int trailX = x + trailDxTable[trailSet][frame];
                              int trailY = y + trailDyTable[trailSet][frame];
                              // Each trail piece steps back (k+1)/6 of the shot delta further.
                              // Example: shotDx 12 places the pieces 2, 6, 12 and 20 pixels behind.
                              for (int k = 0; k < 4; k++) {
                                 trailX -= (k + 1) * shotDx / 6;
                                 trailY -= (k + 1) * shotDy / 6;
                                 drawImageRegion(graphics, sprites[55], trailSrcTable[trailSet][k], 0, trailWTable[trailSet][k],
                                       trailHTable[trailSet][k], Sprite.TRANS_NONE, trailX, trailY, Graphics.TOP | Graphics.LEFT);
                              }
                           }
                        }
                     } else if (effect < 0) {
                        // hit effect on a target
                        byte type = unitTypes[-effect];
                        byte kind = hitEffectKind[type];
                        byte frame = hitState[-effect];
                        // Slot 101 takes a dust delay as its frame.
                        if (-effect == 101) {
                           frame = dustDelays[unitTileY[-effect]][unitTileX[-effect]];
                        }
                        cellEffects[row][col][slot] = 0;
                        byte offsetX;
                        byte offsetY;
                        // cellValue still holds the map entry read for this cell in the
                        // building pass, so a hit follows the pixel offset of the unit standing
                        // there.
                        if (cellValue >= 1 && cellValue <= 100) {
                           offsetX = pixelOffsetX[cellValue];
                           offsetY = pixelOffsetY[cellValue];
                        } else {
                           offsetX = 0;
                           offsetY = 0;
                        }
                        if ((kind == 1 || kind == 2 || kind == 3) && frame >= 0) {
                           drawEffect(graphics, type, offsetX - stacked * 3, offsetY - stacked * 2, col, row, kind, frame);
                        }
                        // Each further hit in the same cell is drawn 3 pixels left of and 2 pixels
                        // above the one before.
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

    /**
     * Draws one frame of an effect (shot, hit or dust) in a map cell. Cells are 22 px wide and
     * 11 px high; the point the sprite hangs from is the cell centre. For example, column 2 gives
     * playfieldX + 55.
     */
    final void drawEffect(Graphics g, byte effectType, int dx, int dy, int col, int row, byte kind, byte frame) {
        try {
            // The anchor point is the middle of the cell, 11 pixels right and 6 down from its
            // corner.
            int px = (this.playfieldX + (col * 22)) + 11;
            int py = (this.playfieldY + (row * 11)) + 6;
            // The anchor pair for kind and frame moves that centre point to the sprite's top-left
            // corner.
            int sx = px - this.effectOffsetXTable[kind][frame];
            int sy = py - this.effectOffsetYTable[kind][frame];
            sx += dx;
            sy += dy;
            if (this.cursorCol > this.scrollStartCol) {
                sx -= this.overhangX;
            }
            if (this.cursorRow > this.scrollStartRow) {
                sy -= this.overhangY;
            }
            // sx and sy give the top-left corner.
            drawImageRegion(g, this.sprites[this.effectImageIds[effectType]], this.effectSrcXTable[kind][frame], 0, this.effectWTable[kind][frame], this.effectHTable[kind][frame], Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the menu panel for stage 1 (a production building) or stage 2 (a build menu), at the
     * top or bottom of the playfield depending on the cursor row. The layout comes from hud
     * tables. The panel shows the item's stats and costs, its picture, arrows for the selected
     * menu line and, in stage 1, the order count.
     */
    final void drawPanel(Graphics g) {
        byte kind = 0;
        try {
            if (this.stage == 2 || this.stage == 1) {
                // The panel sits at the top when the cursor is in the lower part of the view, else at the bottom
                int top;
                if (this.cursorRow > this.scrollStartRow) {
                    top = this.playfieldY + 15;
                } else {
                    top = (this.playfieldY + this.playfieldHeight) - 57;
                }

                // The panel is anchored to the right edge, its left side 149 px in from displayX +
                // playfieldWidth.
                int left = (this.displayX + this.playfieldWidth) - 149;
                if (this.stage == 1) {
                    // Kinds 2 and 3 each offer their own unit list, and other kinds leave kind at
                    // 0.
                    if (this.buildingKind[this.cursor] == 2) {
                        kind = this.kind2UnitTypes[this.buildingMenuRow[this.cursor]];
                    } else if (this.buildingKind[this.cursor] == 3) {
                        kind = this.kind3UnitTypes[this.buildingMenuRow[this.cursor]];
                    }

                    for (int box = 0; box <= 3; ++box) {
                        g.setColor(this.hud.infoBoxColors[box]);
                        g.fillRect(left + this.hud.infoBoxX[box], top + this.hud.infoBoxY[box], this.hud.infoBoxWidth[box], this.hud.infoBoxHeight[box]);
                    }

                    g.setColor(6249263);
                    g.fillRect(left + this.hud.infoBoxX[19], top + this.hud.infoBoxY[19], this.hud.infoBoxWidth[19], this.hud.infoBoxHeight[19]);
                    g.setColor(5197619);
                    g.fillRect(left + this.hud.infoBoxX[9], top + this.hud.infoBoxY[9], this.hud.infoBoxWidth[9] + 1, this.hud.infoBoxHeight[9] + 1);

                    for (int box = 4; box <= 6; ++box) {
                        g.setColor(this.hud.infoBoxColors[box]);
                        g.drawRect(left + this.hud.infoBoxX[box], top + this.hud.infoBoxY[box], this.hud.infoBoxWidth[box], this.hud.infoBoxHeight[box]);
                    }

                    // Highlight of the selected menu entry
                    if (this.hud.menuIndex <= 1) {
                        int selected = 9 + this.hud.menuIndex;
                        g.setColor(this.hud.infoBoxColors[selected]);
                        g.drawRect(left + this.hud.infoBoxX[selected], top + this.hud.infoBoxY[selected], this.hud.infoBoxWidth[selected], this.hud.infoBoxHeight[selected]);
                    }

                    for (int line = 7; line <= 8; ++line) {
                        g.setColor(this.hud.infoBoxColors[line]);
                        g.drawLine(left + this.hud.infoBoxX[line], top + this.hud.infoBoxY[line], left + this.hud.infoBoxWidth[line], top + this.hud.infoBoxHeight[line]);
                    }

                    // The icon loop leaves out the last two position entries.
                    for (int slot = 0; slot < this.hud.unitPanelIconX.length - 2; ++slot) {
                        if (this.hud.unitPanelIconX[slot] != 0) {
                            drawImageRegion(g, this.sprites[63], this.hud.hudIconX[slot], this.hud.hudIconY[slot], this.hud.hudIconWidth[slot], this.hud.hudIconHeight[slot], Sprite.TRANS_NONE, left + this.hud.unitPanelIconX[slot], top + this.hud.unitPanelIconY[slot], Graphics.TOP | Graphics.LEFT);
                            if (this.hud.iconStatKinds[slot] != 0) {
                                this.hud.textBuffer.delete(0, 300);
                                this.hud.textBuffer.append(this.hud.strings[34]);
                                byte stat = this.hud.iconStatKinds[slot];
                                if (stat == 11) {
                                    // Damage and hit points are shown divided by 10, so a
                                    // damageBase of 35 shows as 3.
                                    this.hud.textBuffer.append(this.damageBase[kind] / 10);
                                } else if (stat == 10) {
                                    this.hud.textBuffer.append(this.baseHitPoints[kind] / 10);
                                } else if (stat == 12) {
                                    this.hud.textBuffer.append(this.turnDelay[kind]);
                                } else if (stat == 13) {
                                    this.hud.textBuffer.append(this.costFood[kind]);
                                } else if (stat == 14) {
                                    this.hud.textBuffer.append(this.costGold[kind]);
                                }

                                this.hud.drawText(g, this.hud.textBuffer.toString(), left + this.hud.statTextX[slot], top + this.hud.statTextY[slot], 1, false);
                            }
                        }
                    }

                    // Unit names start at string 46.
                    this.hud.drawText(g, this.hud.strings[kind + 46], left + this.hud.unitPanelIconX[16], top + this.hud.unitPanelIconY[16], 1, true);
                    g.setColor(65280);
                    byte iconWidth = this.unitFrameWidths[kind][7];
                    byte iconHeight = this.unitFrameHeights[kind][7];
                    int padX = (this.hud.infoBoxHeight[6] - iconWidth) / 2;
                    int padY = (this.hud.infoBoxHeight[6] - iconHeight) / 2;
                    int iconX = left + this.hud.infoBoxX[9] + padX + 4;
                    int iconY = top + this.hud.infoBoxY[9] + padY + 0;
                    int baseIconX = iconX;
                    int baseIconY = iconY;
                    // The first two kinds are drawn as a group of three icons
                    int copies = 1;
                    // Kinds 0 and 1 are squads and are shown as three icons at the soldier
                    // offsets.
                    if (kind == 0 || kind == 1) {
                        copies = 3;
                    }

                    for (int n = 0; n < copies; ++n) {
                        if (kind == 0 || kind == 1) {
                            iconX = baseIconX + this.soldierOffsetX[n];
                            iconY = baseIconY + this.soldierOffsetY[n];
                        }

                        drawImageRegion(g, this.sprites[this.unitImageIds[kind][0]], this.unitFrameX[kind][7], 0, this.unitFrameWidths[kind][7], this.unitFrameHeights[kind][7], Sprite.TRANS_NONE, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                    }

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

                        drawImageRegion(g, this.sprites[63], this.hud.hudIconX[arrow + 4], this.hud.hudIconY[arrow + 4], this.hud.hudIconWidth[arrow + 4], this.hud.hudIconHeight[arrow + 4], Sprite.TRANS_NONE, left + this.hud.unitPanelArrowX[slot], top + this.hud.unitPanelArrowY[slot], Graphics.TOP | Graphics.LEFT);
                    }

                    this.hud.textBuffer.delete(0, 300);
                    String countText = this.hud.textBuffer.append("@").append(this.menuOrderCount).toString();
                    this.hud.drawText(g, countText, left + this.hud.unitPanelIconX[17], top + this.hud.unitPanelIconY[17], 1, false);

                    for (int frame = 0; frame <= 7; ++frame) {
                        // Pieces 0..4 always show; of pieces 5..7 only the one for the selected
                        // line, menuIndex + 3, is drawn.
                        if (frame < 5 || frame == this.hud.menuIndex + 3) {
                            drawImageRegion(g, this.sprites[63], this.hud.infoPieceSourceX[frame], this.hud.infoPieceSourceY[frame], this.hud.infoPieceWidth[frame], this.hud.infoPieceHeight[frame], Sprite.TRANS_NONE, left + this.hud.infoPieceX[frame], top + this.hud.infoPieceY[frame], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else if (this.stage == 2) {
                    // In stage 2, item is the building kind at the building's menu row.
                    byte item = this.buildMenuKinds[this.buildingMenuRow[this.cursor]];

                    for (int box = 1; box <= 3; ++box) {
                        g.setColor(this.hud.infoBoxColors[box]);
                        g.fillRect(left + this.hud.infoBoxX[box], top + this.hud.infoBoxY[box], this.hud.infoBoxWidth[box], this.hud.infoBoxHeight[box]);
                    }

                    g.setColor(6249263);
                    g.fillRect(left + this.hud.infoBoxX[18], top + this.hud.infoBoxY[18], this.hud.infoBoxWidth[18], this.hud.infoBoxHeight[18]);

                    for (int box = 4; box <= 5; ++box) {
                        g.setColor(this.hud.infoBoxColors[box]);
                        g.drawRect(left + this.hud.infoBoxX[box], top + this.hud.infoBoxY[box], this.hud.infoBoxWidth[box], this.hud.infoBoxHeight[box]);
                    }

                    for (int line = 7; line <= 8; ++line) {
                        g.setColor(this.hud.infoBoxColors[line]);
                        g.drawLine(left + this.hud.infoBoxX[line], top + this.hud.infoBoxY[line], left + this.hud.infoBoxWidth[line], top + this.hud.infoBoxHeight[line]);
                    }

                    for (int slot = 0; slot < this.hud.buildPanelIconX.length - 2; ++slot) {
                        if (this.hud.buildPanelIconX[slot] != 0) {
                            drawImageRegion(g, this.sprites[63], this.hud.hudIconX[slot], this.hud.hudIconY[slot], this.hud.hudIconWidth[slot], this.hud.hudIconHeight[slot], Sprite.TRANS_NONE, left + this.hud.buildPanelIconX[slot], top + this.hud.buildPanelIconY[slot], Graphics.TOP | Graphics.LEFT);
                            byte stat = this.hud.iconStatKinds[slot];
                            if (stat != 13 && stat != 14) {
                                continue;
                            }

                            this.hud.textBuffer.delete(0, 300);
                            if (stat == 13) {
                                this.hud.textBuffer.append(this.hud.strings[34]).append(this.buildCostFood[item]);
                            } else if (stat == 14) {
                                this.hud.textBuffer.append(this.hud.strings[34]).append(this.buildCostGold[item]);
                            }

                            this.hud.drawText(g, this.hud.textBuffer.toString(), left + this.hud.statTextX[slot], top + this.hud.statTextY[slot], 1, false);
                        }
                    }

                    // Building names are strings 60 + kind, the same strings the hover caption
                    // uses.
                    this.hud.drawText(g, this.hud.strings[60 + item], left + this.hud.buildPanelIconX[16], top + this.hud.buildPanelIconY[16], 1, true);
                    byte srcX = this.previewSrcX[item];
                    byte srcY = this.previewSrcY[item];
                    int width = this.hud.infoBoxWidth[5] - 4;
                    int height = this.hud.infoBoxHeight[5] - 3;
                    int padX = 0;
                    int padY = 0;
                    // Center the picture in its box when it is smaller than the box
                    if (this.spriteWidth[item] - srcX < width) {
                        // Example: in a 40-pixel box, a 30-pixel sprite gets padX 5.
                        srcX = 0;
                        if (this.spriteWidth[item] < width) {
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

                    int boxX = padX + this.hud.infoBoxX[11];
                    int boxY = padY + this.hud.infoBoxY[11];
                    // Kind 7 shows its sprite with its unit drawn on top.
                    if (item == 7) {
                        drawImageRegion(g, this.sprites[item], this.spriteRegionX[item], this.spriteRegionY[item], this.spriteWidth[item], this.heights[item], Sprite.TRANS_NONE, left + boxX + 1, top + boxY + 1 + 5, Graphics.TOP | Graphics.LEFT);
                        drawImageRegion(g, this.sprites[item], this.unitFrameX[4][1], 0, this.unitFrameWidths[4][1], this.unitFrameHeights[4][1], Sprite.TRANS_NONE, left + boxX + 1 + this.unitAnchorX[4][1], top + boxY + 1 + 5 - this.unitAnchorY[4][1], Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawImageRegion(g, this.sprites[item], srcX, srcY, width, height, Sprite.TRANS_NONE, left + boxX + 1, top + boxY + 1, Graphics.TOP | Graphics.LEFT);
                    }

                    if (this.hud.menuIndex == 0) {
                        g.setColor(this.hud.infoBoxColors[11]);
                        g.drawRect(left + this.hud.infoBoxX[11], top + this.hud.infoBoxY[11], this.hud.infoBoxWidth[11], this.hud.infoBoxHeight[11]);
                    }

                    for (int arrow = 0; arrow < 2; ++arrow) {
                        if (this.hud.menuIndex == 0) {
                            drawImageRegion(g, this.sprites[63], this.hud.hudIconX[arrow + 4], this.hud.hudIconY[arrow + 4], this.hud.hudIconWidth[arrow + 4], this.hud.hudIconHeight[arrow + 4], Sprite.TRANS_NONE, left + this.hud.buildPanelArrowX[arrow], top + this.hud.buildPanelArrowY[arrow], Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    for (int frame = 0; frame <= 7; ++frame) {
                        if (frame < 5 || frame == this.hud.menuIndex + 4) {
                            drawImageRegion(g, this.sprites[63], this.hud.infoPieceSourceX[frame], this.hud.infoPieceSourceY[frame], this.hud.infoPieceWidth[frame], this.hud.infoPieceHeight[frame], Sprite.TRANS_NONE, left + this.hud.infoPieceX[frame], top + this.hud.infoPieceY[frame], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Runs on the event thread and only records input in flags for the game thread. Soft keys, *
     * and # return early, and 0 and the group keys set their flags. Then the key's game action, if
     * any, sets a direction or fire flag. The codes -6 and -7 are device soft-key codes.
     */
    protected final void keyPressed(int key) {
        try {
            idleTicks=0;
            //soft keys, * and # only set their flag
            if(key==-6){leftSoftPressed=true;return;}
            if(key==-7){rightSoftPressed=true;return;}
            if(key==Canvas.KEY_STAR){leftSoftPressed=true;return;}
            if(key==Canvas.KEY_POUND){rightSoftPressed=true;return;}
            if(key==Canvas.KEY_STAR||key==Canvas.KEY_POUND){/*
            ignore these keys.*/}
            else if(key==Canvas.KEY_NUM0){
                cancelHeld=true;
            }
            else if(key==Canvas.KEY_NUM1){
                groupKey=1;groupKeyHeld=true;
            }else if(key==Canvas.KEY_NUM3){
                groupKeyHeld=true;groupKey=3;
            }else if(key==Canvas.KEY_NUM7){
                groupKeyHeld=true;groupKey=7;
            }else if(key==Canvas.KEY_NUM9){
                groupKeyHeld=true;groupKey=9;
            }
            // Every other key is also mapped to a game action, so a number key that the device
            // maps to a direction sets both its own flag and the direction.
            gameAction=getGameAction(key);
            if(gameAction==UP) {upHeld=true;}
            else if(gameAction==DOWN) {downHeld=true;}
            else if(gameAction==LEFT) {leftHeld=true;}
            else if(gameAction==RIGHT){rightHeld=true;}
            else if(gameAction==FIRE) {firePressed=true;fireDown=true;
                // While dragActive, the timer keeps counting from the earlier press, so the press
                // that ends the drag is not taken as a tap when released.
                if(!dragActive){firePressTicks=0;}
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Clears the flags that keyPressed set and turns a short fire press into a tap.
     */
    protected final void keyReleased(int key) {
        try{
            // Unlike keyPressed, releases are dropped while active is false.
            if(!active){return;}
            idleTicks=0;
            if(key==Canvas.KEY_STAR||key==Canvas.KEY_POUND){
                /*
                        ignore these keys. */
            }
            else if(key==Canvas.KEY_NUM0){
                cancelHeld=false;
            }
            else if(key==Canvas.KEY_NUM1){
                groupKeyHeld=false;
            }else if(key==Canvas.KEY_NUM3){
                groupKeyHeld=false;
            }else if(key==Canvas.KEY_NUM7){
                groupKeyHeld=false;
            }else if(key==Canvas.KEY_NUM9){
                groupKeyHeld=false;
            }
            gameAction=getGameAction(key);
            if(gameAction==UP) {upHeld=false;}
            else if(gameAction==DOWN) {downHeld=false;}
            else if(gameAction==LEFT) {leftHeld=false;}
            else if(gameAction==RIGHT){rightHeld=false;}
            else if(gameAction==FIRE) {fireDown=false;
                // A release within 4 ticks of the press is a tap; tick handles it once through
                // fireTapped.
                if(firePressTicks<=4){fireTapped=true;}
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Handles one frame of battle input in stages 0, 3 and 4. This covers drag selection and
     * cursor movement with edge scrolling. It also covers taps that select or move, fire presses
     * that attack, open building menus or place a building, and group keys. Last come cancel
     * during placement and the cursor marker and order hint animation. Orders are written into the
     * per-slot order arrays, groups into groupMembers and unitGroup, and messages go through hud.
     */
    final void tick() {
        try{
            //check if the fire button is held
            if(fireDown) {
                //if so, increment the counter
                fireTicks++;
                //find out what the cell underneath the cursor contains
                byte occupants = map[cursorRow + cameraRow][cursorCol + cameraCol];
                //if the cell doesn't hold a value in -50..-1, and fire has been held for more than 4 ticks
                if ( (1 > -occupants || 50 < -occupants) && fireTicks > 4) {
                    // Fire held over 4 ticks on a cell outside -50..-1 starts a rectangle from
                    // this map cell and empties group 4. fireDown is cleared, so finishing needs a
                    // fresh press.
                    dragActive = true;
                    fireDown = false;
                    fireTicks = 0;

                    focusId = 4;
                    selectedUnit = 0;
                    cursor = 0;

                    dragStartCol = cursorCol + cameraCol;
                    dragStartRow = cursorRow + cameraRow;
                    for (int idx = 0; idx < 20; ++idx) {
                        if (groupMembers[4][idx] != 0) {
                            unitGroup[groupMembers[4][idx]] = 0;
                        }
                        groupMembers[4][idx] = 0;
                    }
                }
            }
            else {
                fireTicks=0;
            }
            // A second press or a slot key held 5 ticks ends the rectangle. firePressed is cleared so
            // that press is not also handled as a fire press further down.
            if( (dragActive&&fireDown)||(dragActive&&groupKeyTicks>=5)) {
                dragActive = false;
                fireDown = false;
                firePressed = false;
                //collect the values 1..50 inside the rectangle into group 4
                int idx = 0;
                // Rows run from dragBaseRow+1 to dragBaseRow+dragRows and columns likewise. For
                // example, dragBaseCol=3 and dragCols=4 give columns 4..7, and a zero size gives
                // no cells.
                for (int row = dragBaseRow + 1; row <= dragBaseRow + dragRows; ++row) {
                    for (int col = dragBaseCol + 1; col <= dragBaseCol + dragCols;
                                                               ++col) {
                        byte occupants;
                        if ( (occupants = map[row][col]) >= 1 && occupants <= 50) {
                            if (idx < 20) {
                                groupMembers[4][idx] = occupants;
                                unitGroup[occupants] = 4;
                            }
                            ++idx;
                        }
                    }
                }
                // An empty rectangle deselects. Otherwise group 4 gets focus and a message shows
                // how many units were caught, capped at 20.
                if (groupMembers[4][0] == 0) {
                    stage = 0;
                }
                else {
                    focusId = 4;
                    stage = 3;
                    int shown = idx;
                    if (idx > 20) {
                        shown = 20;
                    }
                    hud.textBuffer.delete(0,300);
                    hud.message = hud.textBuffer.append(hud.strings[73]).
                            append(shown).toString();
                    hud.bottomPanelDirty = true;
                    hud.messageTimer = 0;
                }
                dragBaseCol = 0;
                dragBaseRow = 0;
                dragCols = 0;
                dragRows = 0;
            }

            //move the cursor, scrolling the view at the edges
            if(leftHeld) {
                // In placement, each direction stops near its edge, and returning here skips the
                // rest of the tick, including taps and fire presses.
                if(stage == 4 && cursorCol < 2) {
                    return;
                }
                // scrollStartCol is the view column where scrolling starts. The cursor walks to it,
                // the camera then scrolls, and only once the camera hits the map edge does the
                // cursor move on toward the view edge.
                if(cursorCol > scrollStartCol) {
                    cursorCol--;
                }
                else if(cameraCol > 0) {
                    cameraCol--;
                }
                else if(cursorCol > 0) {
                    cursorCol--;
                }
            }
            else if(rightHeld) {
                if(stage == 4&& cursorCol + cameraCol >= mapWidth-1 - 0) {
                    return;
                }
                // Example: with scrollStartCol 5, the cursor walks to view column 5. The camera
                // then scrolls until it reaches mapWidth - viewCols, and only then does the cursor
                // go on to the last view column.
                if(cursorCol < scrollStartCol) {
                    cursorCol++;
                }
                else if(cameraCol >= mapWidth-viewCols && cursorCol < viewCols-1) {
                    cursorCol++;
                }
                else if(cameraCol < mapWidth-viewCols) {
                    cameraCol++;
                }
            }
            else if(upHeld) {
                if(stage == 4 && cursorRow < 2) {
                    return;
                }
                if(cursorRow > scrollStartRow) {
                    cursorRow--;
                }
                else if(cameraRow > 0) {
                    cameraRow--;
                }
                else if(cursorRow > 0) {
                    cursorRow--;
                }
            }
            else if(downHeld) {
                if(stage == 4 && cursorRow + cameraRow >= mapHeight-1 - 1) {
                    return;
                }
                if(cursorRow < scrollStartRow) {
                    cursorRow++;
                }
                else if(cameraRow >= mapHeight-viewRows && cursorRow < viewRows-1) {
                    cursorRow++;
                }
                else if(cameraRow < mapHeight-viewRows) {
                    cameraRow++;
                }
            }
            idleTicks++;
            firePressTicks++;
            //did the player take their finger off the fire button?
            if(fireTapped) {
                //if so, respond
                fireTapped = false;
                firePressTicks = 5;
                hud.menuIndex = 0;
                hud.minIndex = 0;
                // Taps act in stages 0 and 3. A tap on an empty cell in stage 3 sends the
                // selection there, a tap on a player unit selects it, and a tap on an enemy unit
                // orders an attack.
                if(stage == 0 || stage == 3) {
                    byte occupants;
                    //determine what the cell underneath the cursor contains
                    if( (occupants = map[cursorRow + cameraRow][cursorCol + cameraCol]) == 0 &&
                            stage == 3) {
                        hintActive = true;
                        if(focusId != 0) {
                            byte idx;
                            // Each group member gets a move to the cursor cell; the list ends at
                            // the first zero.
                            for(int count = 0;count < 20 && (idx = groupMembers[focusId][count]) != 0;count++) {
                                goalX[idx] = (byte)(cursorCol + cameraCol);
                                goalY[idx] = (byte)(cursorRow + cameraRow);
                                orderPhase[idx] = 1;
                                unitOrder[idx] = 1;
                            }
                        }
                        else {
                            // With no group in focus, only the single entry in selectedUnit gets
                            // the order.
                            byte idx = selectedUnit;
                            goalX[idx] = (byte)(cursorCol + cameraCol);
                            goalY[idx] = (byte)(cursorRow + cameraRow);
                            orderPhase[idx] = 1;
                            unitOrder[idx] = 1;
                        }
                    }
                    else {
                        if(occupants >= 1 && occupants <= 50) {
                            //the cell holds a value in 1..50
                            stage = 3;
                            selectedUnit = occupants;
                            focusId = 0;
                            if(hud.message == hud.strings[29]) {
                                hud.message = hud.strings[35];
                                hud.bottomPanelDirty = true;
                                hud.messageTimer = 0;
                            }
                        }
                        else if(occupants >= 51 && occupants <= 100 &&
                                hitPoints[occupants] > -10) {
                            //the cell holds a value in 51..100
                            if(stage == 3) {
                                hintActive = true;
                            }
                            // As with a move, the single entry gets the order only while no
                            // group is in focus and it is selected (stage 3).
                            if(focusId == 0 && stage == 3) {
                                orderTarget[selectedUnit] = occupants;
                                orderPhase[selectedUnit] = 1;
                                unitOrder[selectedUnit] = 2;
                            }
                            if(focusId != 0) {
                                for(int idx = 0; idx < 20; ++idx) {
                                    orderTarget[groupMembers[focusId][idx]] =
                                            occupants;
                                    orderPhase[groupMembers[focusId][idx]] = 1;
                                    unitOrder[groupMembers[focusId][idx]] = 2;
                                }
                            }
                        }
                    }
                }
            }
            //did the player press the fire button?
            if(firePressed) {
                firePressed = false;
                hud.menuIndex = 0;
                hud.minIndex = 0;
                // Outside stages 0 and 3, a press acts only in stage 4 while placementValid.
                if(stage != 0 && stage != 3) {
                    if(stage == 4 && placementValid) {
                        hud.constructBuilding((byte)0, cursor,
                                cursorCol + cameraCol,
                                cursorRow + cameraRow);
                        // placeResult is read after hud.constructBuilding. A value of 1 leaves
                        // placement and returns to selection if a group is in focus, while 2 and
                        // other values show one of two messages.
                        if(placeResult == 1) {
                            cursor = 0;
                            stage = 0;
                            if(focusId != 0) {
                                stage = 3;
                            }
                        }
                        else {
                            if(placeResult == 2) {
                                hud.message = hud.strings[69];
                            }
                            else {
                                hud.message = hud.strings[70];
                            }
                            hud.bottomPanelDirty = true;
                            hud.messageTimer = 0;
                            hud.messageAlert = true;
                        }
                    }
                }
                else {
                    byte occupants;
                    //determine what the cell underneath the cursor contains
                    if( (occupants = map[cursorRow + cameraRow][cursorCol + cameraCol]) < 0) {
                        // A live enemy building is ordered attacked in stage 3. A finished player
                        // kind 1 opens the build menu (stage 2), and kinds 2 and 3 open the
                        // production menu (stage 1).
                        if(buildingSide[-occupants] == 1 && stage == 3&&
                                buildingHealth[-occupants] > 0) {
                            hintActive = true;
                            if(focusId == 0) {
                                orderTarget[selectedUnit] = (byte)(-occupants);
                                orderPhase[selectedUnit] = 1;
                                unitOrder[selectedUnit] = 4;
                            }
                            if(focusId != 0) {
                                for(int count = 0; count < 20; count++) {
                                    orderTarget[groupMembers[focusId][count]] =
                                            (byte)(-occupants);
                                    orderPhase[groupMembers[focusId][count]] = 1;
                                    unitOrder[groupMembers[focusId][count]] = 4;
                                }
                            }
                        }
                        else if(buildingKind[ -occupants] == 1 && buildingSide[ -occupants] == 0 &&
                                buildingState[-occupants] >= 0) {
                            cursor = (byte) (-occupants);
                            stage = 2;
                            hud.maxIndex = 3;
                            // The cursor jumps to the building's own cell.
                            cursorCol = (byte) (buildingX[cursor] - cameraCol);
                            cursorRow = (byte) (buildingY[cursor] - cameraRow);
                        }
                        else if( (buildingKind[-occupants] == 2 || buildingKind[-occupants] == 3) &&
                                buildingSide[-occupants] == 0 && buildingState[-occupants] >= 0) {
                            cursor = (byte) (-occupants);
                            stage = 1;
                            hud.maxIndex = 4;
                            // For example, buildingState 3 gives menuOrderCount 2, and buildingState 0 gives 0.
                            if(buildingState[cursor] > 0) {
                                menuOrderCount = (byte) (buildingState[cursor] - 1);
                            }
                            else {
                                menuOrderCount = buildingState[cursor];
                            }
                            if(buildingState[cursor] != 0) {
                                hud.menuIndex = 1;
                                hud.minIndex = 1;
                            }
                        }
                    }
                }
            }
            //holding a slot key for 5 ticks moves the current group into that slot
            if(groupKeyTicks >= 5 && stage == 3) {
                groupKeyHeld = false;
                groupKeyTicks = 0;
                if(groupKey != 0) {
                    targetGroup = groupKey;
                    // Members are copied to row 0 first because focusId may equal targetGroup, and
                    // clearing the target first would lose them. With no group in focus, the
                    // single entry in selectedUnit is the only member.
                    for(int idx = 0; idx < 20; idx++) {
                        groupMembers[0][idx] = focusId != 0 ? groupMembers[focusId][idx] : idx == 0 ? selectedUnit : 0;
                        unitGroup[groupMembers[targetGroup][idx]] = 0;
                        groupMembers[targetGroup][idx] = 0;
                    }
                    for(int idx=0;idx<20;idx++) {
                        byte count2;
                        if( (count2 = groupMembers[0][idx]) != 0) {
                            // hud.removeFromGroups is called for each member before it goes into
                            // the new group.
                            hud.removeFromGroups(count2, 1, -1);
                            groupMembers[targetGroup][idx] = count2;
                            unitGroup[count2] = targetGroup;
                        }
                    }
                    stage = 3;
                    focusId = targetGroup;
                }
                hud.bottomPanelDirty = true;
            }
            //a short press of a slot key selects the group stored in that slot
            if(groupKeyTicks > 0 && groupKeyTicks < 5 && !groupKeyHeld) {
                groupKeyHeld = false;
                groupKeyTicks = 0;
                if(groupMembers[groupKey][0] != 0) {
                    focusId = groupKey;
                    stage = 3;
                    for(int idx = 0; idx < 20; idx++) {
                        // Selecting a stored group empties the drag group 4 first, so its markers
                        // disappear.
                        if(groupMembers[4][idx] != 0) {
                            unitGroup[groupMembers[4][idx]] = 0;
                            groupMembers[4][idx] = 0;
                        }
                    }
                    int count = 0;
                    for(int idx = 0; idx < 20; idx++) {
                        if(groupMembers[focusId][idx] != 0) {
                            unitGroup[groupMembers[focusId][idx]] = focusId;
                            count++;
                        }
                    }
                    hud.textBuffer.delete(0,300);
                    hud.message = hud.textBuffer.append(hud.strings[73]).
                            append(count).toString();
                    hud.bottomPanelDirty = true;
                    hud.messageTimer = 0;
                }
                hud.bottomPanelDirty = true;
            }
            if(groupKeyHeld) {
                groupKeyTicks++;
                // Outside stage 3 a long hold does nothing, and after 10 ticks or on release the
                // count is dropped.
                if(groupKeyTicks > 10) {
                    groupKeyHeld = false;
                    groupKeyTicks = 0;
                }
            } else {
                groupKeyTicks = 0;
            }
            if(stage == 4&& rightSoftPressed) {
                rightSoftPressed = false;
                // In stage 4, rightSoftPressed cancels and raises cancelHeld as if 0 were held.
                cancelHeld = true;
                cursor=0;
                if(focusId!=0){stage = 3;}
            }
            // For example, playerStats[4]=45 with unitsInProduction=5 reaches 50 and leaves stage 4.
            if(stage == 4&&playerStats[4]+unitsInProduction >= 50&&
                    garrisonType[cursor]!=0&&cursor!=0){
                //leave stage 4 once the limit of 50 is reached
                stage=0;
                cursor=0;
            }
            // The cell under the cursor after this tick's movement decides the markers below.
            byte occupants = map[cursorRow + cameraRow][cursorCol + cameraCol];
            animFrame++;
            // animFrame cycles 0, 1, 2 and offsets cursorMarker.
            if(animFrame > 2) {
                animFrame = 0;
            }
            // The markers hide while the order hint plays on the cursor's cell.
            if(!hintActive || hintCol != cursorCol + cameraCol ||
                    hintRow != cursorRow + cameraRow) {
                // cursorMarker is 0..2 over empty cells or ±1..50, 3..5 over ±51..100, and 6 over
                // those in stage 3. Any other value keeps the previous cursorMarker.
                if(occupants == 0 || (occupants >= 1 && occupants <= 50) ||
                        (-occupants >= 1 && -occupants <= 50)) {
                    cursorMarker = (byte) (0 + animFrame);
                }
                else if( (occupants >= 51 && occupants <= 100) ||
                        (-occupants >= 51 && -occupants <= 100)) {
                    if(stage == 3) {
                        cursorMarker = 6;
                    }
                    else {
                        cursorMarker = (byte) (3 + animFrame);
                    }
                }
                else if(occupants == -101) {
                    cursorMarker = 0;
                }
                marker = 10;
                if(dragActive) {
                    marker = 8;
                }
                else {
                    marker = 10;
                }
                // In stage 3 without dragActive, marker 7 marks cells that are not ±1..50.
                if(stage == 3 && marker == 10 && cursorMarker != 6 &&
                        occupants != -101) {
                    if( (occupants >= 1 && occupants <= 50) ||
                            (-occupants >= 1 && -occupants <= 50)) {
                        cursorMarker = 0;
                        marker = 10;
                    }
                    else {
                        marker = 7;
                    }
                }
            }
            else {
                cursorMarker = 10;
                marker = 10;
            }
            if(stage == 4) {
                cursorMarker = 10;
            }
            // When the hint starts (hintTick 0), it records the cell and how it is drawn:
            // following an enemy unit, raised over an enemy building, or flat on the ground. Six
            // ticks later it ends.
            if(hintActive) {
                if(hintTick == 0) {
                    hintCol = cursorCol + cameraCol;
                    hintRow = cursorRow + cameraRow;
                    if( -occupants >= 51 && -occupants <= 100) {
                        bobOffset = 18;
                        hintUnit = 0;
                    }
                    else if(occupants >= 51 && occupants <= 100) {
                        bobOffset = 18;
                        hintUnit = occupants;
                    }
                    else {
                        bobOffset = 0;
                        hintUnit = 0;
                    }
                }
                hintTick++;
                if(hintTick > 5) {
                    hintTick = 0;
                    hintActive = false;
                    hintCol = -1;
                }
            }

        }
        catch(Exception ex) {}
    }




    // Updates movement, combat and production for all unit slots
    final void updateUnits() {
        // skipMove is set when a path check has already replanned in this update, so no step or
        // turn follows.
        boolean skipMove = false;

        try {
            int side;

            // Slots 1..100 are walked in order, and the same index also drives the building in
            // that slot.
            unitIndex = 1;

            while (unitIndex <= 100) {
                // slots 1-50 belong to the player, 51-100 to the enemy
                if (unitIndex == 1) {
                    unitSide = 0;
                }
                else if (unitIndex == 51) {
                    unitSide = 1;
                }

                skipMove = false;
                int dc = 0;
                int dr = 0;
                int respawnX = 0;
                int respawnY = 0;
                // Per-slot values are read once. unitDir may change below and is written back to
                // facing at the end.
                unitType = unitTypes[unitIndex];
                byte unitDir = facing[unitIndex];
                byte salvo = attackDir[unitIndex];
                byte delay = turnDelay[unitType];

                if (hitPoints[unitIndex] > 0) {
                    boolean isDue = false;
                    // A unit following its path (moveMode 1) is updated every frame and a waiting
                    // one (0) when its nextTurn frame arrives. A stepping one (2) only advances
                    // its step.
                    if (moveMode[unitIndex] == 1 || moveMode[unitIndex] == 0 && nextTurn[unitIndex] <= frameCount) {
                        isDue = true;
                    }
                    // A blocking unit re-marks its cell every frame. A non-blocking one standing
                    // on a building still under construction is not updated.
                    if (blocksCell[unitType] == 1) {
                        // keep the unit's own tile marked as occupied
                        map[unitTileY[unitIndex]][unitTileX[unitIndex]] = unitIndex;
                    }
                    else if (map[unitTileY[unitIndex]][unitTileX[unitIndex]] < 0 && buildingState[-map[unitTileY[unitIndex]][unitTileX[unitIndex]]] < 0) {
                        // standing on a building that is not complete
                        isDue = false;
                    }

                    if (isDue) {
                        // turnDelay also sets the delay between turns and, below, the route
                        // row. A value of 3 acting at frame 100 is next due at frame 103.
                        nextTurn[unitIndex]  = frameCount + delay;
                        updateUnit();

                        // walking, as set by updateUnit, switches a blocking unit between
                        // following its path (1) and waiting (0).
                        if (blocksCell[unitType] == 1) {
                            if (walking[unitIndex] == 1) {
                                moveMode[unitIndex] = 1;
                            } else if (walking[unitIndex] == 0 && moveMode[unitIndex] == 1) {
                                moveMode[unitIndex] = 0;
                            }
                        }

                        // Set up an attack on a unit or a building
                        if (attackReady[unitIndex] == 2) {
                            engaged[unitIndex] = 1;
                            shotOriginX[unitIndex] = unitTileX[unitIndex];
                            shotOriginY[unitIndex] = unitTileY[unitIndex];
                            attackDir[unitIndex] = targetDirection[unitIndex];
                            salvo = attackDir[unitIndex];
                            byte targetIdx = attackTarget[unitIndex];

                            if (unitType == 4 || unitType == 10) {
                                // Types 4 and 10 shoot from one cell above their own.
                                shotOriginY[unitIndex]--;
                            }

                            // A positive target is a unit and a negative one a building.
                            if (targetIdx > 0) {
                                shotTargetX[unitIndex] = unitTileX[targetIdx];
                                shotTargetY[unitIndex] = unitTileY[targetIdx];
                            }
                            else if (targetIdx < 0) {
                                byte buildIdx = (byte) (targetIdx * -1);
                                byte buildKind = buildingKind[buildIdx];

                                // siteHeight must exceed siteAnchorY, and siteWidth must be non-zero,
                                // for the target's kind. Otherwise the division throws and the
                                // pass ends. A span of 3 gives rnd 0-2, and width 3 with anchor 1
                                // gives rndX -1 to 1.
                                int rnd = (((random.nextInt() & 0xf)) % (siteHeight[buildKind] - siteAnchorY[buildKind]));
                                int rndX = 0;

                                if (rnd != 0) {
                                    rndX = ((random.nextInt() & 0xf)) % siteWidth[buildKind] - siteAnchorX[buildKind];
                                }

                                // these types aim at a random spot around the building
                                if (unitType == 3 || unitType == 9) {
                                    shotTargetX[unitIndex] = (byte) (buildingX[buildIdx] + rndX);
                                    shotTargetY[unitIndex] = (byte) (buildingY[buildIdx] + rnd);
                                }
                                else {
                                    shotTargetX[unitIndex] = buildingX[buildIdx];
                                    shotTargetY[unitIndex] = buildingY[buildIdx];
                                }
                            }
                        }

                        // Follow the path one tile at a time
                        if (moveMode[unitIndex] == 1) {
                            respawnX = pathXs[unitIndex][pathStep[unitIndex]];
                            respawnY = pathYs[unitIndex][pathStep[unitIndex]];

                            dc = unitTileX[unitIndex];
                            dr = unitTileY[unitIndex];

                            // Next path tile is not adjacent
                            if (respawnX - dc > 1 || dc - respawnX > 1
                                    || respawnY - dr > 1 || dr - respawnY > 1) {
                                // Each of these three checks sets orderPhase and calls updateUnit a
                                // second time in the same turn.
                                orderPhase[unitIndex] = 1;
                                updateUnit();
                                skipMove = true;
                            }

                            // Exceeded maximum steps in path
                            if (pathStep[unitIndex] >= 50) {
                                orderPhase[unitIndex] = 1;
                                updateUnit();
                                skipMove = true;
                            }

                            // Already on the path tile
                            if (respawnX == dc && respawnY == dr) {
                                orderPhase[unitIndex] = 1;
                                updateUnit();
                                skipMove = true;
                            }

                            if (!skipMove) {
                                // These types face the next tile at once
                                if (speedClass[unitType] == 3) {
                                    if  (respawnX > dc) {
                                        if (respawnY > dr) {
                                            unitDir = 1;
                                        }
                                        else if (respawnY < dr) {
                                            unitDir = 3;
                                        }
                                        else {
                                            unitDir = 2;
                                        }
                                    }
                                    else if (respawnX < dc) {
                                        if (respawnY > dr) {
                                            unitDir = 7;
                                        }
                                        else if (respawnY < dr) {
                                            unitDir = 5;
                                        }
                                        else {
                                            unitDir = 6;
                                        }
                                    }
                                    else {
                                        if (respawnY > dr) {
                                            unitDir = 0;
                                        }
                                        else if (respawnY < dr) {
                                            unitDir = 4;
                                        }
                                    }
                                }

                                // Turn one notch toward the next tile, or start the step once facing it
                                if (respawnX > dc && respawnY == dr && unitDir != 2) {
                                    // Example: heading +x (direction 2) while facing 0 turns to 1
                                    // and then 2, while facing 4 turns to 3 and then 2.
                                    if (unitDir <= 6 && unitDir >= 2) {
                                        unitDir--;
                                    } else {
                                        unitDir++;
                                    }
                                }
                                else if (respawnX < dc && respawnY == dr && unitDir != 6) {
                                    if (unitDir > 2 && unitDir < 6) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                }
                                else if (respawnY < dr && respawnX == dc && unitDir != 4) {
                                    if (unitDir < 4) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                }
                                else if (respawnY > dr && respawnX == dc && unitDir != 0) {
                                    if (unitDir > 4) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                }
                                else if (respawnY > dr && respawnX > dc && unitDir != 1) {
                                    if (unitDir <= 5 && unitDir >= 1) {
                                        unitDir--;
                                    } else {
                                        unitDir++;
                                    }
                                }
                                else if (respawnY > dr && respawnX < dc && unitDir != 7) {
                                    if (unitDir > 3 && unitDir < 7) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                }
                                else if (respawnY < dr && respawnX > dc && unitDir != 3) {
                                    if (unitDir <= 7 && unitDir >= 3) {
                                        unitDir--;
                                    } else {
                                        unitDir++;
                                    }
                                }
                                else if (respawnY < dr && respawnX < dc && unitDir != 5) {
                                    if (unitDir > 1 && unitDir < 5) {
                                        unitDir++;
                                    } else {
                                        unitDir--;
                                    }
                                } else {
                                    // The unit now faces the next cell and begins a step.
                                    moveMode[unitIndex] = 2;
                                    if (unitDir % 2 != 0) {
                                        // Odd directions are diagonals and use step row
                                        // delay + 2. With delay 1, facing 3 picks row 3
                                        // and facing 2 picks row 1.
                                        stepRow[unitIndex] = (byte) (delay + 2);
                                    } else {
                                        stepRow[unitIndex] = delay;
                                    }
                                }

                                unitTileX[unitIndex] = (byte) dc;
                                unitTileY[unitIndex] = (byte) dr;
                            }
                        }

                        // Turn toward the attack heading while waiting
                        if (moveMode[unitIndex] == 0 && !skipMove && engaged[unitIndex] == 1) {
                            // Example: facing 1 toward heading 4 turns to 2. Facing 1 toward
                            // heading 6 turns the other way, to 0 and then to 7 after wrapping.
                            if (unitDir != salvo) {
                                if (speedClass[unitType] == -1) {
                                    // this type never turns
                                } else if (speedClass[unitType] == 3) {
                                    unitDir = salvo;
                                } else if (unitDir < salvo
                                        && unitDir + 4 >= salvo) {
                                    unitDir++;
                                } else if (unitDir < salvo
                                        && unitDir + 4 <= salvo) {
                                    unitDir--;
                                } else if (unitDir > salvo
                                        && unitDir - 4 <= salvo) {
                                    unitDir--;
                                } else if (unitDir > salvo
                                        && unitDir - 4 >= salvo) {
                                    unitDir++;
                                }
                            }
                        }
                    }

                    // Stepping to the next tile
                    if (moveMode[unitIndex] == 2 && !skipMove) {
                        // Only a unit in the middle of a step, or starting one, advances here.
                        advanceStep(unitDir, delay, respawnX, respawnY, skipMove);
                    }

                    // Turning past 0 or 7 wraps round.
                    if (unitDir < 0) {
                        unitDir = 7;
                    } else if (unitDir > 7) {
                        unitDir = 0;
                    }
                    facing[unitIndex] = unitDir;
                }
                else if (hitPoints[unitIndex] == -1) {
                    // A dying unit keeps its cell while deathTimer counts to 25, and renderScene
                    // uses the timer for the fading sprite and dust.
                    deathTimer[unitIndex]++;
                    if (blocksCell[unitType] == 1) {
                        map[unitTileY[unitIndex]][unitTileX[unitIndex]] = unitIndex;
                    }
                    if (deathTimer[unitIndex] >= 25) {
                        // Clear unit from both map positions
                        hitPoints[unitIndex] = 0;

                        byte tag;
                        if ((tag = map[unitTileY[unitIndex]][unitTileX[unitIndex]]) == unitIndex || tag == 101) {
                            map[unitTileY[unitIndex]][unitTileX[unitIndex]] = 0;
                        }
                        // Also frees the cell the unit had reserved for its next step.
                        if ((tag = map[nextY[unitIndex]][nextX[unitIndex]]) == unitIndex|| tag == 101) {
                            map[nextY[unitIndex]][nextX[unitIndex]] = 0;
                        }

                        // Update unit counts and loss statistics
                        if (unitIndex <= 50) {
                            // A player unit's death lowers the player's count and raises the
                            // enemy's tally, and an enemy death does the reverse.
                            playerStats[4]--;
                            sideTallies[1][1]++;
                        }
                        else {
                            enemyStats[4]--;
                            sideTallies[0][1]++;
                        }
                    }
                }

                // Attack once facing the heading or when the timer allows it
                if (hitPoints[unitIndex] != 0 && engaged[unitIndex] == 1 && (unitDir == salvo || speedClass[unitType] <= attackTimer[unitIndex])) {
                    updateAttack(unitIndex);
                }

                // Handle buildings
                if (buildingHealth[unitIndex] != 0) {

                    // Building slots share the index with unit slots, so building ids run 1..100
                    // with the same split between sides.
                    if (unitIndex <= 50) {
                        side = 0;
                    }
                    else {
                        side = 1;
                    }

                    if (buildingHealth[unitIndex] > 0) {

                        // Producing units
                        if (buildingState[unitIndex] > 0) {

                            if (stage == 1 && unitIndex == cursor) {
                                // the selected building pauses while placing
                            }
                            else {
                                // Player pays for the unit before production continues
                                if (buildingProgress[unitIndex] == 1 && side == 0) {
                                    // Payment happens when progress is 1. If the unit limit or the
                                    // stocks do not allow it, progress stays at 1 and payment is
                                    // retried every frame. Enemy buildings skip this step and are
                                    // never charged.
                                    if (playerStats[4] + unitsInProduction < 50) {
                                        if (!skipCosts) {
                                            if (playerStats[0] >= costFood[buildingProduct[unitIndex]]
                                                    && playerStats[1] >= costGold[buildingProduct[unitIndex]]) {

                                                playerStats[0] -= costFood[buildingProduct[unitIndex]];
                                                playerStats[1] -= costGold[buildingProduct[unitIndex]];
                                                buildingProgress[unitIndex]++;
                                                unitsInProduction++;
                                            }
                                        } else {
                                            // While skipCosts is set, progress passes the payment
                                            // step with no cost taken and unitsInProduction unchanged.
                                            buildingProgress[unitIndex]++;
                                        }
                                    }
                                }
                                // Production complete -> create unit
                                else if (buildingProgress[unitIndex] >= productionTime[buildingProduct[unitIndex]]) {

                                    // A -1 result leaves buildingProgress at the maximum, so placement is
                                    // retried every frame until it succeeds.
                                    if (hud.spawnUnit((byte) side, buildingProduct[unitIndex], buildingX[unitIndex], buildingY[unitIndex], (byte) 1, unitIndex) != -1) {
                                        // Unit placed: reset progress and count it off the queue
                                        buildingProgress[unitIndex] = 0;

                                        buildingState[unitIndex]--;

                                        if (side == 0) {
                                            unitsInProduction--;
                                        }
                                    }
                                } else {
                                    // Progress 0 moves to 1, the payment step, and afterwards
                                    // counts up to productionTime.
                                    buildingProgress[unitIndex]++;
                                }
                            }
                        }
                        // Waiting for the building to complete
                        else if (buildingState[unitIndex] < 0) {
                            // Construction advances only while buildTickPhase is 0. buildingProgress is a byte,
                            // so buildTime must stay at or below 127 to be reached.
                            if (buildTickPhase == 0) {
                                buildingProgress[unitIndex]++;
                            }
                            // A finished building counts for its side, raises an income rate for
                            // kinds 5 and 6 (15 and 16 for the enemy), and for the player shows
                            // the kind's message.
                            if (buildingProgress[unitIndex] >= buildTime[buildingKind[unitIndex]]) {
                                buildingState[unitIndex] = 0;
                                buildingProgress[unitIndex] = 0;

                                if (side == 0) {
                                    playerStats[5]++;
                                    sideTallies[side][2]++;
                                    if (buildingKind[unitIndex] == 5) {
                                        playerStats[2]++;
                                    } else if (buildingKind[unitIndex] == 6) {
                                        playerStats[3]++;
                                    }
                                    hud.message = hud.strings[52 + buildingKind[unitIndex]];
                                    hud.bottomPanelDirty = true;
                                    hud.messageTimer  = 0;
                                } else if (side == 1) {
                                    enemyStats[5]++;
                                    sideTallies[side][2]++;
                                    if (buildingKind[unitIndex] == 15) {
                                        enemyStats[2]++;
                                    }
                                    else if (buildingKind[unitIndex] == 16) {
                                        enemyStats[3]++;
                                    }

                                }
                            }
                        }
                    }

                    // Destroyed building: removed after 25 frames
                    else if (buildingHealth[unitIndex] < 0) {
                        // A collapsing building counts its health down every frame, and at -25 it
                        // is removed.
                        buildingHealth[unitIndex]--;
                        if (-buildingHealth[unitIndex] >= 25) {
                            hud.destroyBuilding(unitIndex);
                        }
                    }
                }
                unitIndex++;
            }

        } catch (Exception _ex) {
        }
    }

    // Advances unit one step along route in current direction
    final boolean advanceStep(byte stepDir,     byte speed, int destX, int destY, boolean skip) {
        // Runs one frame of a step for the unit in unitIndex. At stepFrame 1 it picks and reserves
        // the next tile, halfway it moves the unit onto it, and at the row's length it ends the
        // step and updates the sector. The stepOffsetsX/stepOffsetsY row at stepRow sets how many frames the
        // step takes.
        int nextX_ = unitTileX[unitIndex];
        // The destination is worked out from the current tile on every frame but is used only at
        // stepFrame 1.
        int nextY_ = unitTileY[unitIndex];
        byte pxO;
        byte pyO;

        // stepFrame 1 starts a step; the destination is checked and reserved.
        if (stepFrame[unitIndex] == 1) {
            // Calculate next tile based on direction
            if (stepDir == 2) {
                nextX_++;
            } else if (stepDir == 6) {
                nextX_--;
            } else if (stepDir == 4) {
                nextY_--;
            } else if (stepDir == 0) {
                nextY_++;
            } else if (stepDir == 1) {
                nextX_++;
                nextY_++;
            } else if (stepDir == 7) {
                nextX_--;
                nextY_++;
            } else if (stepDir == 3) {
                nextX_++;
                nextY_--;
            } else if (stepDir == 5) {
                nextX_--;
                nextY_--;
            }

            // Check if destination is occupied
            if (map[nextY_][nextX_] != 0) {

                // Path blocked: wait and let the path be recomputed
                nextTurn[unitIndex] = frameCount + speed;
                stepBlocked = 1;
                updateUnit();

                // If walking is neither 0 nor 1, moveMode stays 2 and the same step is tried again
                // on the next frame.
                if (walking[unitIndex] == 1) {
                    moveMode[unitIndex]  = 1;
                } else if (walking[unitIndex] == 0) {
                    moveMode[unitIndex] = 0;
                }
                // This leaves pixelOffsetX, pixelOffsetY and stepFrame unchanged for this frame. updateUnits ignores the
                // returned value.
                skip = true;

            } else {
                // Reserve destination tile (101 = movement pending)
                if (blocksCell[unitType] == 1) {
                    map[nextY_][nextX_] = 101;
                }

                // Store next position
                nextX[unitIndex] = (byte) nextX_;
                nextY[unitIndex] = (byte) nextY_;
            }

        } else if (stepFrame[unitIndex] == (this.stepOffsetsX[stepRow[unitIndex]].length >> 1) + 1) {

            // Halfway through the step the unit moves onto the new tile
            if (blocksCell[unitType] == 1) {
                // With a route row of length 8, the tile changes when stepFrame is 5 and the step
                // ends at 8.
                map[unitTileY[unitIndex]][unitTileX[unitIndex]] = 0;
            }

            // Example: a turnDelay of 5 on a straight step uses row 5 with six entries, so the
            // tile changes at stepFrame 4 and the step ends at 6. The x offsets run 3, 7, 11, then
            // -7 and -4 from the new tile, then 0.
            unitTileX[unitIndex] = nextX[unitIndex];
            unitTileY[unitIndex] = nextY[unitIndex];

            if (blocksCell[unitType] == 1) {
                map[unitTileY[unitIndex]][unitTileX[unitIndex]] = unitIndex;
            }
        } else if (stepFrame[unitIndex] == this.stepOffsetsX[stepRow[unitIndex]].length) {
            // Step complete: reset progress counter
            stepFrame[unitIndex] = 0;
            pathStep[unitIndex]++;

            // At the end of the path the unit waits; otherwise it follows the path again and
            // updateUnits turns it toward the next cell.
            if (pathStep[unitIndex] >= pathLength[unitIndex]) {
                // End of path
                moveMode[unitIndex] = 0;
            } else {
                // Continue on next path
                moveMode[unitIndex] = 1;
            }

            // Update sector assignment if unit crossed sector boundary
            pxO = (byte) (unitTileX[unitIndex] / 20);
            pyO = (byte) (unitTileY[unitIndex] / 20);
            // Sectors are 20 cells wide, and the unit changes lists only when the quotient
            // changes.
            if (pxO != sectorX[unitIndex] || pyO != sectorY[unitIndex]) {
                byte oldX = sectorX[unitIndex];
                byte oldY = sectorY[unitIndex];
                // The unit leaves the old list before joining the new one, so it is never listed
                // twice.
                removeFromSector(unitIndex, oldX, oldY);
                pxO = (byte) (unitTileX[unitIndex] / 20);
                pyO = (byte) (unitTileY[unitIndex] / 20);
                addToSector(unitIndex, pxO, pyO);
                sectorX[unitIndex] = pxO;
                sectorY[unitIndex] = pyO;
            }
        }

        if (!skip) {
            // Calculate pixel offset for animation
            pixelOffsetX[unitIndex] = (byte) (this.stepOffsetsX[stepRow[unitIndex]][stepFrame[unitIndex]] * stepX[stepDir]);
            pixelOffsetY[unitIndex] = (byte) (this.stepOffsetsY[stepRow[unitIndex]][stepFrame[unitIndex]] * stepY[stepDir]);
            // A finished step was reset to 0 above, so this leaves stepFrame at 1 and the next step
            // picks its tile in the first branch. A blocked step skips this, keeping stepFrame at 1
            // for the retry.
            stepFrame[unitIndex]++;
        }
        return skip;
    }

    // Removes a unit from its sector list and shifts the remaining entries
    final void removeFromSector(byte idx, byte mapX, byte mapY) {
        // Removes idx from the list of sector (mapX, mapY) within its side's half and shifts the
        // later entries down, so the list stays contiguous and zero-terminated. If idx is not
        // listed, nothing changes.
        try {
            // Search range: player units in 0-49, enemy units in 50-99
            byte col;
            for (col = 0; col < 50; col++) {
                byte col2;
                if (idx <= 50) {
                    col2 = col;
                }
                else {
                    col2 = (byte) (col + 50);
                }

                // Found matching unit idx in slot map
                if (sectorUnits[mapY][mapX][col2] == idx) {
                    for (;;) {
                        // Shift remaining entries up
                        if (col < 49) {
                            sectorUnits[mapY][mapX][col2] = sectorUnits[mapY][mapX][col2 + 1];
                        }
                        else {
                            sectorUnits[mapY][mapX][col2] = 0;
                        }
                        col2++;
                        if (sectorUnits[mapY][mapX][col2] == 0) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception _ex) {
        }
    }

    // Adds a unit to an empty slot of its sector list
    final void addToSector(byte idx, byte mapX, byte mapY) {
        // Appends idx at the first zero slot of its side's half. Because removeFromSector closes
        // gaps, this is the end of the list.
        try {
            byte i2;
            // Player units start at 0, enemy units at 50
            if (idx <= 50) {
                i2 = 0;
            }
            else {
                i2 = 50;
            }

            for (;;) {
                if (sectorUnits[mapY][mapX][i2] == 0) {
                    // Add unit index to first empty slot
                    sectorUnits[mapY][mapX][i2] = idx;
                    return;
                }
                i2++;
            }
        } catch (Exception _ex) {
        }
    }


	// Advances a unit's attack (its shot and the hit) by one tick; on error resets it to idle
	final void updateAttack(byte unit) {
		// Advances the attack of unit by one tick. While the shot flies, it works out the cell the
		// shot is over, queues it for drawing and, for missiles, checks whether the shot reached
		// its target or an enemy on the way. On the hit tick it damages a unit, with soldier
		// casualties for squads, or a building. Then it runs the hit animation and ends the attack
		// after actionLimit ticks. timer and state are written back in finally, even after an
		// early return.
		byte timer = 0;
		byte state = 0;
		int blocked = 0;
		try {
			timer = this.attackTimer[unit];
			state = this.hitState[unit];
			byte kind = this.unitTypes[unit];
			byte rx = this.shotTargetX[unit];
			byte ry = this.shotTargetY[unit];
			// Direct shots show for shotDuration ticks; missiles (kinds 6 and 7) fly only until
			// they hit, while state is -3.
			if (timer <= this.shotDuration[kind]
				&& (this.shotKind[kind] != 6
					&& this.shotKind[kind] != 7
					|| state == -3)) {
				byte tx = this.shotOriginX[unit];
				byte ty = this.shotOriginY[unit];
				// On timer 0 the direction signs and the velocity are fixed for the whole flight.
				if (timer == 0) {
					int dx = rx - tx;
					int dy = ry - ty;
					this.shotDirX[unit] = 1;
					this.shotDirY[unit] = 1;
					if (dx < 0) {
						dx *= -1;
						this.shotDirX[unit] = -1;
					}
					if (dy < 0) {
						dy *= -1;
						this.shotDirY[unit] = -1;
					}
					byte divisor = this.shotSpeed[kind];
					int steps;
					// Offsets of 10 cells or more fall outside pixelDistances, and the attack is
					// cancelled.
					if (dx >= this.pixelDistances[0].length || dy >= this.pixelDistances.length) {
						this.engaged[unit] = 0;
						timer = 0;
						state = -3;
						return;
					}
					// The offsets are kept in tenths of a pixel per tick. With pixelDistances[0][dx]
					// = 44 and steps = 4, sx = 110, and at timer 2 the step is 110 * 2 / 10 + 11 =
					// 33 pixels, one cell past tx.
					if ((steps = (this.pixelDistances[dy][dx] & 0xff) / divisor) != 0) {
						int sx = (this.pixelDistances[0][dx] & 0xff) * 10 / steps;
						int sy = (this.pixelDistances[dy][0] & 0xff) * 10 / steps;
						this.shotVelocityX[unit] = (short) (sx * this.shotDirX[unit]);
						this.shotVelocityY[unit] = (short) (sy * this.shotDirY[unit]);
					} else {
						this.shotVelocityX[unit] = 0;
						this.shotVelocityY[unit] = 0;
					}
				}
				int dx = tx - this.cameraCol;
				int dy = ty - this.cameraRow;
				// The shot starts half a cell (11 by 6 pixels) from the origin in its direction
				// and moves velocity × timer / 10 pixels.
				int stepX = this.shotVelocityX[unit] * timer / 10 + 11 * this.shotDirX[unit];
				int stepY = this.shotVelocityY[unit] * timer / 10 + 6 * this.shotDirY[unit];
				// Division toward zero turns the pixel offset into the cell offset the shot is
				// over.
				int cellX = tx + stepX / 22;
				int cellY = ty + stepY / 11;
				byte cell;
				if (cellX >= 0 && cellY >= 0 && cellX < this.mapWidth && cellY < this.mapHeight) {
					cell = this.map[cellY][cellX];
				} else {
					// 126 marks a shot off the map. Such a shot is neither drawn nor stopped.
					cell = 126;
				}
				if (this.shotKind[kind] == 6 || this.shotKind[kind] == 7) {
					if (cell != 126) {
						// A missile stops at a cell holding an enemy of the shooter whose map
						// value equals the target cell's, or at the target cell itself. The stop
						// cell becomes the new target.
						if (unit >= 1 && unit <= 50
							&& (cell >= 51 && cell <= 100 || -cell >= 51 && -cell <= 100)
							&& this.map[ry][rx] == this.map[cellY][cellX]) {
							blocked = 1;
						} else if (unit >= 51 && unit <= 100
							&& (cell >= 1 && cell <= 50 || -cell >= 1 && -cell <= 50)
							&& this.map[ry][rx] == this.map[cellY][cellX]) {
							blocked = 1;
						}
						if (rx == cellX && ry == cellY) {
							blocked = 1;
						}
						if (blocked != 0) {
							this.shotTargetX[unit] = (byte) cellX;
							this.shotTargetY[unit] = (byte) cellY;
						}
					}
					dx = cellX - this.cameraCol;
					dy = cellY - this.cameraRow;
					this.shotPixelX[unit] = (short) (stepX % 22);
					this.shotPixelY[unit] = (short) (stepY % 11);
				} else {
					// Direct shots always land on the target cell.
					cellX = rx;
					cellY = ry;
				}
				// A flying shot is queued for drawing only while it is in view and has not been
				// stopped.
				if (dy >= 0 && dx >= 0 && dy < this.viewRows && dx < this.viewCols && cell != 126
					&& (this.shotKind[kind] != 6
						&& this.shotKind[kind] != 7
						|| blocked == 0)) {
					for (int slot = 0; slot < 5; slot++) {
						if (this.cellEffects[dy][dx][slot] == 0) {
							this.cellEffects[dy][dx][slot] = unit;
							break;
						}
					}
				}
				// The hit lands once, when the timer reaches attackTiming or a missile has
				// stopped, and it starts the hit animation.
				if (state == -3
					&& (timer == this.attackTiming[kind]
						|| blocked != 0)) {
					state = -1;
					byte target;
					if ((target = this.map[cellY][cellX]) > 0) {
						if (this.hitPoints[target] > 0) {
							// A hit from the same side does not set attackerIds, so only enemy
							// fire makes the target strike back.
							if ((unit > 50 || target > 50) && (unit < 51 || target < 51)) {
								this.attackerIds[target] = unit;
							}
							// Example: type 0 deals 3 plus 0..2. The byte result can drop below
							// zero.
							this.hitPoints[target] = (byte) (this.hitPoints[target]
								- (this.damageBase[kind] + (this.random.nextInt() & 0xff) % this.damageSpread[kind]));
							if (this.hitPoints[target] <= 0) {
								// hud.removeUnit is called once health reaches 0 or below.
								this.hud.removeUnit(target);
							}
						}
						if (this.unitTypes[target] == 0 || this.unitTypes[target] == 1
							|| this.unitTypes[target] == 6
							|| this.unitTypes[target] == 7) {
							if (this.soldierBits[target] > 0) {
								// Three 5-bit fields are packed at bits 0, 5 and 10. A field is
								// rerolled to 2 or 18 only if its low bit is set. Which fields get
								// rerolled depends on how far hit points have dropped below
								// baseHitPoints.
								int pipA = this.soldierBits[target] & 0x1f;
								int pipB = this.soldierBits[target] >> 5 & 0x1f;
								int pipC = this.soldierBits[target] >> 10 & 0x1f;
								// 2 and 18 are a fallen soldier's field with corpse frame 1, on
								// side 0 or 1 chosen at random.
								int roll = ((this.random.nextInt() & 0xf) % 2 << 4) + 2;
								// Casualties follow health. Below a third of baseHitPoints
								// soldiers A and C fall, below two thirds soldier A, and at 0
								// soldier B. Example: type 0 with 40 base hit points loses soldier
								// A below 26 and soldier C below 13.
								if (this.hitPoints[target] < 1) {
									if ((this.soldierBits[target] >> 5 & 1) != 0) {
										pipB = roll;
									}
								} else if (this.hitPoints[target]
									< this.baseHitPoints[this.unitTypes[target]] / 3) {
									if ((this.soldierBits[target] >> 10 & 1) != 0) {
										pipC = ((this.random.nextInt() & 0xf) % 2 << 4) + 2;
									}
									if ((this.soldierBits[target] & 1) != 0) {
										pipA = ((this.random.nextInt() & 0xf) % 2 << 4) + 2;
									}
								} else if (this.hitPoints[target]
									< this.baseHitPoints[this.unitTypes[target]] / 3 * 2) {
									if ((this.soldierBits[target] & 1) != 0) {
										pipA = ((this.random.nextInt() & 0xf) % 2 << 4) + 2;
									}
								}
								this.soldierBits[target] = (short) (pipA + (pipB << 5) + (pipC << 10));
							}
						}
					} else if (target < 0
						&& this.buildingHealth[-target] > 0) {
						// This limits alertArea to once every 30 or more ticks.
						if (this.framesSinceAlarm > 30) {
							this.hud.alertArea(cellX, cellY, (byte) 8, this.buildingSide[-target], unit);
							this.framesSinceAlarm = 0;
						}
						// While buildingState is negative, damage drains buildingProgress first, and the
						// building falls when that reaches zero.
						if (this.buildingState[-target] < 0) {
							// Damage to an unfinished building lowers its construction progress
							// instead of its health.
							this.buildingProgress[-target] = (byte) (this.buildingProgress[-target]
								- ((this.damageBase[kind] + (this.random.nextInt() & 0xff) % this.damageSpread[kind])
									/ this.buildingDamageDivisor));
							if (this.buildingProgress[-target] <= 0) {
								this.buildingHealth[-target] = -1;
							}
						} else {
							this.buildingHealth[-target] = (byte) (this.buildingHealth[-target]
								- ((this.damageBase[kind] + (this.random.nextInt() & 0xff) % this.damageSpread[kind])
									/ this.buildingDamageDivisor));
						}
						if (this.buildingHealth[-target] <= 0) {
							this.buildingHealth[-target] = -1;
							if (this.garrisonType[this.buildingKind[-target]] != 0) {
								this.hud.removeUnit(this.buildingGarrison[-target]);
							}
						}
					}
				}
			}
			// The timer rises every tick, through both the flight and the hit animation.
			++timer;
			// State -3 waits for the hit. After the hit it counts up from -1 to effectFrameCounts, then
			// -2 stops the marker.
			if (state >= -1) {
				// After the hit, the negated unit id is queued at the target cell each tick, so
				// renderScene draws the current hit frame.
				int dx = this.shotTargetX[unit] - this.cameraCol;
				int dy = this.shotTargetY[unit] - this.cameraRow;
				++state;
				if (dx >= 0 && dy >= 0 && dx < this.viewCols && dy < this.viewRows) {
					for (int slot = 0; slot < 5; slot++) {
						if (this.cellEffects[dy][dx][slot] == 0) {
							this.cellEffects[dy][dx][slot] = (byte) (-unit);
							break;
						}
					}
				}
				if (state >= this.effectFrameCounts[kind]) {
					state = -2;
				}
			}
			// Past actionLimit the attack ends and the unit can start another.
			if (timer > this.actionLimit[kind]) {
				this.engaged[unit] = 0;
				timer = 0;
				state = -3;
			}
		} catch (Exception ex) {
			this.engaged[unit] = 0;
			timer = 0;
			state = -3;
		} finally {
			this.attackTimer[unit] = timer;
			this.hitState[unit] = state;
		}
	}

	// Place a building of the given kind at (x, y); false if blocked
	final boolean placeBuilding(byte kind, short x, short y, boolean commit) {
		// Tests placing a building of kind at map cell (x, y), and applies it when commit is set.
		// Every footprint cell from siteMask must be inside the map and free. A blocked cell is
		// still accepted when it or a cell above it or to its right holds site value 35 or 36.
		// With commit, the 2 by 2 block whose top-right cell is that site cell is cleared. Returns
		// false if any cell fails or an exception occurs.
		short bx;
		short by;
		boolean ok;
		try {
			ok = true;
			for (byte row = 0; row < this.siteHeight[kind]; row++) {
				for (byte col = 0; col < this.siteWidth[kind]; col++) {
					bx = (short) (x - this.siteAnchorX[kind] + col);
					by = (short) (y - this.siteAnchorY[kind] + row);
					if (this.siteMask[kind][row][col] == 1) {
						// An out-of-map cell fails, and the rest of the footprint is still
						// checked.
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
							// by and bx now point at the site cell found, which commit clears
							// together with the cells left of it and below it.
							if (hit != 0) {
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
		// Wraps Graphics.drawRegion so that a null image or a failed draw, such as a source region
		// outside the image, is skipped.
		try {
			if (image == null) {
				return;
			}
			graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
		} catch (Exception ex) {
		}
	}

}
