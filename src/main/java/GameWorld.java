import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas state shared by the game loop; it implements Runnable, so run() may execute on its own
 * thread.
 */
public final class GameWorld extends GameCanvas implements Runnable
{
	boolean running=false;
	ArtOfWar game;
	GameWorld2 stageHelper;
	BattleLogic hud;
	boolean ready=false,canAct,playing;
	int frameCount=0,idleFlag=0,tickCounter=0,delayCount=0;
	boolean paused=false;
	int gameAction;
	boolean loaded=false,busy2=false;
	boolean flagH=false;
	boolean flagI=false;
	boolean fireHeld=false;
	boolean flagK=false;
	byte selectedSlot;
	boolean flagL=false;
	boolean flagM=false;
	boolean flagN=false;
	boolean slotKeyHeld=false;
	int holdCount;
	byte idleTicks = 0;
	boolean active=false,firing=false,carrying=false;
	int fireTicks;
	int pickCol = 0;
	int pickRow = 0;
	byte actionTimer2;
	boolean fireReleased = false;
	byte deathReason;
	int frameDelayLimit = 1000;
	SoundPlayer scene;
	long sleepMillis,renderMillis,logicMillis;
	byte level=0,pathY=0,boardPixelHeight=2;
	/**
	 * Evaluated once at construction, giving 2*50 = 100; a later change to boardPixelHeight does
	 * not update it. boardPixelHeight must stay declared above this line for the initializer to
	 * read it.
	 */
	int frameDelay=boardPixelHeight*50;
	boolean visible;
	byte dirSign,dirSignY;
	short baseX,viewY,viewWidth,viewHeight,originX,boardPixelWidth,panelWidth, panelHeight;
	byte phase=2;
	short[] playerStats={0,0,0,0,0,0}, enemyStats={0,0,0,0,0,0};
	int[][] buffer =new int[2][6];
	boolean animating=false;
	short cameraCol,cameraRow,lastCameraX,lastCameraY;
	Image[] frameImages=new Image[2];
	/**
	 * frameIndex and backFrame start as the distinct indexes 0 and 1 into these two-element
	 * arrays.
	 */
	Graphics[] frameGraphics=new Graphics[2];
	byte frameIndex=0,backFrame=1,cursorMode,pulse;
	short mapWidth=120,mapHeight=120;
	byte viewCols,viewRows,marginCols=3,marginRows=3;
	short cameraX,cameraY;
	byte[][] overlayMap,collisionMap,map;
	Image[] sprites;
	/**
	 * A fixed seed makes java.util.Random produce the same sequence on every run, so random
	 * outcomes repeat between games.
	 */
	Random random =new Random(123456L);
	boolean showPanel,showingPanel;
	byte stage=0;
	byte lastState,pendingStage,focusId;
	byte targetGroup,cursor;
	short cursorCol;
	short cursorRow;
	int lastScrollX,lastScrollY;
	int comboCount,comboTimer,bonusCount,bonusTimer;
	byte leftEffect,marker,animFrame=0;
	/**
	 * These six tables are read with one shared index, so each must keep exactly nine entries.
	 */
	final byte[] spriteWidths = {22, 20, 18, 22, 20, 18, 17, 5, 5},spriteHeights = {11, 9, 7, 11, 9, 7, 9, 7, 5},
				 spriteSrcX = {0, 0, 42, 22, 22, 60, 44, 61, 66},spriteSrcY = {0, 11, 13, 0, 11, 13, 0, 0, 0},
				 spriteOffsets = {0, 1, 2, 0, 1, 2, 2, 10, 22},cursorColor = {0, 1, 2, 0, 1, 2, 1, 4, 11};
	final byte[] animGValues = GameTables.animG;
	final byte[] animHValues = GameTables.animH;
	final byte[] dirPatternX ={3,3,5,5},dirPatternY={5,5,3,3};
	/**
	 * Indexes 0 and 1 step horizontally by 2; indexes 2 and 3 step vertically by 1.
	 */
	final byte[] knockX={24,-6,8,8},knockY={3,3,13,-5},stepDx={-2,2,0,0},stepDy={0,0,-1,1};
	byte bobOffset=18,hintTick;
	int hintCol,hintRow;
	boolean hasPending;
	byte hintTile;
	/**
	 * For the first six positions, unitOrderB is unitOrderA plus 6; the last entry pairs 12 with
	 * 13.
	 */
	static final byte[] unitOrderA={0,1,2,3,5,4,12},unitOrderB={6,7,8,9,11,10,13};
	byte unitIndex,unitType,flashStart=2,flashEnd=3,hintFlag;
	byte [] tileDataA,unitTypes,unitMaxHp,linkTileX,linkTileY,nextX,nextY,dx,dy,facing,pathIndex,levelOf,animFrame2,focusKey,killerIds;
	/**
	 * All the 102-length per-slot arrays are indexed together, so any valid index is 0..101 and
	 * their sizes must change in step.
	 */
	byte[] hitPoints =new byte[102],cooldown =new byte[102];
	short[] pips = new short[102];
	byte[] cellX = new byte[102], cellY = new byte[102],mode = new byte[102];
	byte[] engaged,targetX,targetY;
	short[] offsetX2,offsetY;
	byte[] dirX,dirY;
	short[] offsetX3,offsetY2;
	byte[] actionTimer,heading,recoverTimers,rallyY,actionState,pathLength;
	byte[][] pathXs,pathYs;
	byte[] pathStep,patrolDirs,costTable;
	int[] nextTurn = new int[102];
	byte slotCount=20;
	final byte[]
	drawOrderIdsInit = new byte[slotCount],
	drawOrderSlotsInit = new byte[slotCount];
	final byte[] blockBase = {0, 50};
	byte[][][] blockPatterns;
	final byte[] blockBaseB = {0, 50};
	byte[][][] blockPatternsB;

	/**
	 * The eight steps go round in order, and entry i+4 is always the opposite of entry i, e.g.
	 * (0,1) and (0,-1).
	 */
	final byte[] stepX ={0,1,1,1,0,-1,-1,-1},stepY ={1,1,0,-1,-1,-1,0,1};
	/**
	 * Row n holds n+1 offsets starting at 0. The final row is empty, so reading any element from
	 * it throws.
	 */
	final byte[][] ringOffsets ={{0},{0,10},{0,7,-7},{0,6,11,-6},{0,5,9,-9,-4},{0,3,7,11,-7,-4},
							{0,3,6,9,-10,-7,-4},{0,3,5,8,11,-8,-5,-2},{0,3,5,7,10,-10,-8,-5,-2},{0,2,4,6,8,10,-9,-7,-5,-3},new byte[] { }};
	final byte[][] ringOffsetsB ={{0},{0,5},{0,4,-4},{0,3,6,-4},{0,3,5,-4,-2},{0,2,4,6,-4,-2},
							{0,2,3,5,-5,-3,-1},{0,2,3,4,6,-4,-3,-1},{0,1,2,4,5,-6,-4,-3,-2},{0,1,2,3,4,5,-4,-3,-2,-1},new byte[] { }};
	final byte[] offsetsX ={-6,0,7},offsetsY = {2,-2,2};
	final byte[][] tripleOrder ={{0,1,0,2},{1,0,2,0},{0,2,0,1}};
	byte[] modeIndexes ={0,1},levelIndexes={2,3,5};
	/**
	 * Computed once from the initial arrays as 1 and 2; replacing modeIndexes or levelIndexes
	 * later leaves these stale.
	 */
	byte maxModeIndex= (byte) (modeIndexes.length - 1),maxLevelIndex=(byte) (levelIndexes.length - 1);
	final byte[][] iconCodes={{100},{101},{102},{103},{7},{105},{106},{107},{108},{109},{17},{111},{4},{14}};
	/**
	 * This table and the four below it share row indexes 0..12, and row 12 is all zeros.
	 */
	final short[][] widthTable={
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
	final byte[][] lineTable={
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

	final byte[][] tileRows={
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

	final byte[][] spreadTable={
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

	final byte[][] tileColorsA={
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
	/**
	 * These five tables hold 14 entries each. Entry i equals entry i+6 for i in 0..5, and entries
	 * 12 and 13 come last; iconCodes also has 14 rows.
	 */
	final byte[] attackRange ={3,15,3,1,15,17,3,15,3,1,15,17,3,3};
	final byte[] attackTiming = {1,20,1,1,20,20,1,20,1,1,20,20,1,1};
	final byte[] markerRanges = {4,5,4,5,5,5,4,5,4,5,5,5,4,4};
	final byte[] speedClass = {3,3,-1,1,1,1,3,3,-1,1,1,1,3,3};
	final byte[] unitAttackRanges ={1,0,3,0,0,0,1,0,3,0,0,0,3,3};
	/**
	 * Final arrays with no initializer must be assigned exactly once by every constructor, or the
	 * class will not compile.
	 */
	final byte[] actionLimit,damageBase,damageSpread,hitHeights,damageDivisor,levelBonuses,attackPowers,barMax,costFood,costGold,kindClass,kindCategory;
	final short[] ranges;
	final byte[] blocksCell,frameIds;
	byte[][] frameTable;
	final byte[] keyCodes;

	/**
	 * Each cycleOrderB entry is the matching cycleOrderA entry plus 10.
	 */
	static final byte[] cycleOrderA ={1,5,6,2,3,4,7},cycleOrderB ={11,15,16,12,13,14,17};

	byte[] chargeCounts,healCounts;
	byte selectedKind;
	byte[] nameOrder,labelOrder;
	final byte[] maxCharges,healTime,nameIds,labelIds,bonusDrop;
	boolean hasGroupFlag;
	byte ringCount;
	byte[] spriteIndex,spriteWidth,heights,anchorX,anchorY;
	short[] gridX;
	byte[] frameIndexes,barOffsetY,siteWidth,rangeHigh,siteAnchorX,rangeLow;
	byte[][][] hitTable;
	final byte[] anchorXs,anchorYs;
	byte hitRow,hitCol;
	byte[] tableBytesA,tableBytesB,tableBytesC,tableBytesD,tableBytesE,tableBytesF,tableBytesG,tableBytesH,tableBytesI,
				 tableBytesJ,tableBytesK,tableBytesL,tableBytesM,tableBytesN,tableBytesO;
	byte cellState,cellMode;
	final byte[][] patternSet;
	byte actionType;
	byte[][][] patternCube;
	final byte[][] effectSrcXTable,effectSrcYTable,effectWTable,anchorX2Table,anchorY2Table;
	final byte[] dirDx,dirDy;
	final byte[][] altSrcXTable,altSrcYTable,altWTable,altHTable,trailSrcTable,trailWTable,trailHTable,trailDxTable,trailDyTable;
	byte animTick;
	byte[] mapTiles,mapFlags,mapHeights,actionType2,mapLinks,linkedIndex,mapDistance,mapVisited,mapParent,mapMarks,mapStates,mapLabels;
	byte savedTile,retryCount,pathBlocked;
	boolean needsRetry;
	int distSq,rangeLimit,deltaY2;
	byte[][] pathRoutes;
	short[][] routeCosts;
	byte targetIndex,targetPosX,targetPosY,foundIndex,offsetX, offsetYCell,tileCode,minRange,targetHealth;
	int rangeDiff,rangeOther;
	boolean inAttackRange,seekingSlot,targetIsBuilding;
	byte selectedY,selectedX,endX,endY,stepDirX,stepDirY,majorDirX,majorDirY,walkX,walkY;
	int triggerDist,tileRange,spanA,spanB,sweepBase,maxSpan,probeLimit,scratchC,scratchD,phaseH,phaseI,absDeltaX,absDeltaY;
	byte savedLength,savedLastX,savedLastY;
	byte[][] pathTableE,pathTableF;
	byte[] pathLengths,blockedCounts;
	byte bestBlocked,routeA,routeB,chosenRoute,bestPattern,mergedRoute;
	boolean fallbackUsed;
	byte[] pathStatus,pathFlags;
	byte chosenPattern,pathCount;
	final byte[][] patterns;
	byte pathBlocked2,startStep,stepCount,mergedCount;
	boolean limitReached;
	int curStep,sweepIdx,probeIdx,curX,curY,pendingCurX,pendingCurY,candX1,candY1,candX2,candY2;
	byte pathStepA;
	int savedX,savedY,savedPrevX,savedPrevY,bestCost,prevCellX,prevCellY,curCellX,curCellY,blockCode;
	boolean blockFound;
	byte attackSide,attackKind,attackDist,attackPri,swapLength;
	byte[] swapRow;
	byte maxAttack;
	byte[] dirIndex;
	int rowIndex,colIndex,slotIndex,minCellX,maxCellX,minCellY,maxCellY,bestDistSq,candidateDistSq;
	byte routeCount,routeIndex;
	boolean attackMode;
	int tileValue;

	long[] timestamps;
	boolean busy;
	Graphics graphics;
}
