import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Many methods here take their inputs and return their results through fields rather than
 * parameters. Examples are spawnCode, cellRow/cellColumn, side and randomValue. Set the inputs
 * before each call and read the outputs straight after.
 */
public final class BattleLogic
{
    GameWorld world;
    byte      status = 102;
    final     byte[] offsetX = GameTables.offsetX;
    final     byte[] offsetZ = GameTables.offsetZ;
    Graphics  graphics;
    final     StringBuffer textBuffer = new StringBuffer( 300 );
    String[]                strings = new String[ 97 ];
    byte                    selectedLevel;
    final     byte[]        spriteFrames = { 0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17 };
    final     byte[]        spriteLayers = { 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3 };
    final     byte[] attackModifiers =
    {
        0, 1, 0, 0, 126, 2, 125
    }
    ;
    final     byte[] defenseModifiers =
    {
        0, 1, 0, 0, 0, 0, 0
    }
    ;
    final     byte[] speedModifiers =
    {
        2, 1, 1, 1, 1, 0, 0
    }
    ;
    final     byte[] rangeModifiers =
    {
        2, 1, 1, 127, 127, 127, 127
    }
    ;
    final     byte[] costModifiers =
    {
        2, 10, 1, 10, 10, 1, 11
    }
    ;
    final     byte[] frameOffsetsX = GameTables.frameOffsetsX;
    final     byte[] frameOffsetsY = GameTables.frameOffsetsY;
    final     byte[] frameWidths = GameTables.frameWidths;
    final     byte[] frameHeights =
                    GameTables.frameHeights;
    final     byte[] sourceY = GameTables.sourceY;
    final     byte[] sourceW =
                    GameTables.sourceW;
    short                            pendingEvent;
    byte lastEvent;
    byte difficulty = 0, mapIndex = 0, turn = 0;
    int  minDistance = 2147000000;
    byte[] groupX =
    {
        0, 0, 0
    }
    , groupY =
    {
        0, 0, 0
    }
    ;
    byte groupCount = 0, groupIndex = 0;
    byte[] targetUnit =
    {
        (byte) -1, (byte) -1, (byte) -1
    }
    , targetColumn =
    {
        (byte) -1, (byte) -1, (byte) -1
    }
    , targetRow =
    {
        (byte) -1, (byte) -1, (byte) -1
    }
    , targetState =
    {
        0, 0, 0
    }
    ;
    int[] targetDistance =
    {
        2147000000, 2147000000, 2147000000
    }
    ;
    byte[] nearestUnit =
    {
        (byte) -1, (byte) -1, (byte) -1
    }
    , nearestX =
    {
        0, 0, 0
    }
    ,             nearestY = { 0, 0, 0 };
    int[] nearestDistance =
    {
        2147000000, 2147000000, 2147000000
    }
    , secondDistance =
    {
        2147000000, 2147000000, 2147000000
    }
    ,                                               thirdDistance =
    {
        2147000000, 2147000000, 2147000000
    }
    ;
    byte[] squadUnit;
    byte[] squadX, squadY, squadTargetX, squadTargetY, squadOrder,
           squadState;
    int[] squadValue, squadTimer;
    byte[] pathX, pathY, pathCost, pathDirection,
           pathFlag, pathStep;
    byte variant = 0;
    byte[] variantStarts =
    {
        0, 1, 3, 4, 5, 6, 7
    };
    byte[][] cameraStarts =
{
    {
        9, 23
    }
    , {
        9, 52
    }
    , {
        5, 65
    }
    , {
        10, 7
    }
    , {
        10, 24
    }
    , {
        63, 111
    }
}
;
byte[][] unitLists =
{
    {
        1, 5, 6, 2, 4
    }
    , {
        1, 5, 6, 2, 3, 4
    }
    , {
        1, 5, 6, 2, 3, 4, 7
    }
}
       ,             buildingLists =
{
    {}
    , {
        2, 3
    }
    , {
        2, 3, 5
    }
}
       ;
boolean alarmRaised = false, reinforcementsSent = false;
byte    victoryCondition, defeatCondition;
boolean playerDefeated = false, enemyDefeated = false;
byte[][] basePositions = new byte[18][ 4 ];
final     byte[][] spawnGroups = new byte[18][], triggerData = new byte[18][], extraData =
                        new byte[2][];
byte    waveIndex, waveTimer;
final byte[][]   pathData = new byte[9][];
final byte[][]   zoneData = new byte[6][];
int    loopIndex, variantCount;
byte   selectedWave = -1;
final byte[][] formations =
{
    {
        0, 2, 1, 2
    }
    , {
        0, 1, 1, 2, 2, 1
    }
    , {
        1, 4
    }
    , {
        3, 2, 4, 2
    }
    , {
        3, 3, 4, 1
    }
    , {
        2, 3, 3, 1, 4, 1
    }
    , {
        1, 1, 2, 1, 3, 2
    }
    , {
        0, 1, 3, 1, 4, 2
    }
    , {
        0, 3, 3, 2
    }
}
       ;
byte spawnMultiplier;
byte spawnType, spawnOrder;
byte spawnPoint, spawnSide;
byte formationSlot, spawnCounter;
byte formation, formationSlots;
byte spawnAmount, spawnPointIndex;
boolean eventsLocked = false;
int  spawnCode, formationBase, multiplier;
boolean spawnValid;
byte cellColumn, cellRow, enemyOccupants, playerOccupants, totalOccupants, slot;
byte cellNumber, cellX, cellY;
byte variancePercent;
int  randomValue, varianceRange;
byte side;
byte barracksCount, factoryCount, towerCount, depotCount, mainBuildingCount, gateCount, wallCount, unitCount;
byte unitIndex, firstIndex, lastIndex;
byte[] typeTable;

final void loadArrays()
{
	try
{
	// Spawn group rows hold 4-byte entries, so every size is a multiple of 4. A row of size 0
	// yields no spawns for that map.
	byte[] spawnGroupSizes = { 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12 };
	byte[] triggerSizes = { 57, 48, 9, 90, 63, 81, 57, 45, 9, 84, 63, 75, 63, 30, 9, 93, 63, 72 };
	byte[] zoneSizes = { 4, 9, 9, 18, 20, 36 };
	byte[] extraSizes = { 45, 27 };
	byte[] pathSizes = { 9, 6, 6, 9, 6, 6, 15, 12, 15 };
	for ( int row = 0; row < spawnGroupSizes.length; row++ )
	{
		spawnGroups[ row ] = new byte[ spawnGroupSizes[ row ] ];
	}

	for ( int row = 0; row < triggerSizes.length; row++ )
	{
		triggerData[ row ] = new byte[ triggerSizes[ row ] ];
	}

	for ( int row = 0; row < zoneSizes.length; row++ )
	{
		zoneData[ row ] = new byte[ zoneSizes[ row ] ];
	}

	for ( int row = 0; row < extraSizes.length; row++ )
	{
		extraData[ row ] = new byte[ extraSizes[ row ] ];
	}

	for ( int row = 0; row < pathSizes.length; row++ )
	{
		pathData[ row ] = new byte[ pathSizes[ row ] ];
	}
}
catch ( Exception exception )
{
	}
	System.gc();
	try
{
	// The read order must match the file layout exactly: spawn groups, triggers, zones, extra
	// data, paths, then base positions. Each array takes the byte count fixed by the size tables
	// above. If reading fails partway, the exception is swallowed and every entry not yet read
	// stays zero.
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

	for ( row = 0; row < triggerData.length; row++ )
	{
		for ( column = 0; column < triggerData[ row ].length; column++ )
		{
			triggerData[ row ][ column ] = stream.readByte();
		}
	}

	for ( row = 0; row < zoneData.length; row++ )
	{
		for ( column = 0; column < zoneData[ row ].length; column++ )
		{
			zoneData[ row ][ column ] = stream.readByte();
		}
	}

	for ( row = 0; row < extraData.length; row++ )
	{
		for ( column = 0; column < extraData[ row ].length; column++ )
		{
			extraData[ row ][ column ] = stream.readByte();
		}
	}

	for ( row = 0; row < pathData.length; row++ )
	{
		for ( column = 0; column < pathData[ row ].length; column++ )
		{
			pathData[ row ][ column ] = stream.readByte();
		}
	}

	for ( row = 0; row < basePositions.length; row++ )
	{
		for ( column = 0; column < basePositions[ row ].length; column++ )
		{
			basePositions[ row ][ column ] = stream.readByte();
		}
	}

	stream.close();
	System.gc();
}
catch ( Exception exception )
{
	}
	// initLevel writes into these arrays, so loadArrays must run before it.
	squadUnit = new byte[ 10 ];
	squadX = new byte[ 10 ];
	squadY = new byte[ 10 ];
	squadTargetX = new byte[ 10 ];
	squadTargetY = new byte[ 10 ];
	squadOrder = new byte[ 10 ];
	squadState = new byte[ 10 ];
	squadValue = new int[ 10 ];
	squadTimer = new int[ 10 ];
	pathX = new byte[ 30 ];
	pathY = new byte[ 30 ];
	pathCost = new byte[ 30 ];
	pathDirection = new byte[ 30 ];
	pathFlag = new byte[ 30 ];
	pathStep = new byte[ 30 ];
}

final void loadStrings()
{
	try
{
	DataInputStream stream = new DataInputStream(
	                getClass().getResourceAsStream( "/strings.dat" ) );
	for ( int index = 0; index < 97; index++ )
	{
		// The length prefix is a signed byte. A prefix of 128 or more reads as negative, so the
		// loop is skipped and the string is empty.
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
	minDistance = 0;
	// mapIndex selects one of the 18 rows of basePositions, spawnGroups and triggerData, six per
	// difficulty. For example, level 2 at difficulty 1 gives row 8, so level must stay within 0..5
	// and difficulty within 0..2.
	mapIndex = (byte) ( world.level + difficulty * 6 );
	turn = 0;
	groupCount = 0;
	groupIndex = 0;
	alarmRaised = false;
	reinforcementsSent = false;
	playerDefeated = false;
	enemyDefeated = false;
	for ( loopIndex = 0; loopIndex < 3; loopIndex++ )
	{
		targetUnit[ loopIndex ] = -1;
		targetColumn[ loopIndex ] = -1;
		targetRow[ loopIndex ] = -1;
		targetState[ loopIndex ] = 0;
		targetDistance[ loopIndex ] = 2147000000;
		nearestUnit[ loopIndex ] = -1;
		groupX[ loopIndex ] = 0;
		groupY[ loopIndex ] = 0;
		nearestX[ loopIndex ] = 0;
		nearestY[ loopIndex ] = 0;
		nearestDistance[ loopIndex ] = 2147000000;
		secondDistance[ loopIndex ] = 2147000000;
		thirdDistance[ loopIndex ] = 2147000000;
	}

	for ( loopIndex = 0; loopIndex < 10; loopIndex++ )
	{
		squadUnit[ loopIndex ] = 0;
		squadX[ loopIndex ] = 0;
		squadY[ loopIndex ] = 0;
		squadTargetX[ loopIndex ] = 0;
		squadTargetY[ loopIndex ] = 0;
		squadOrder[ loopIndex ] = 0;
		squadState[ loopIndex ] = 0;
		squadValue[ loopIndex ] = 0;
		squadTimer[ loopIndex ] = 0;
	}

	for ( loopIndex = 0; loopIndex < 30; loopIndex++ )
	{
		pathX[ loopIndex ] = -1;
		pathY[ loopIndex ] = -1;
		pathCost[ loopIndex ] = 0;
		pathDirection[ loopIndex ] = 0;
		pathFlag[ loopIndex ] = 0;
		pathStep[ loopIndex ] = 0;
	}

	world.funds = world.levelFunds[ world.level ];
	variantCount = variantStarts[ world.level + 1 ] - variantStarts[ world.level ];
	// The variant is picked from the range variantStarts[level] up to, but not including,
	// variantStarts[level + 1]. For level 1 that is 1 + (0..15) % 2, which gives 1 or 2. Because
	// level + 1 is read from the 7-entry table, level must not exceed 5.
	variant = (byte) ( variantStarts[ world.level ] + ( world.random.nextInt() & 0xf ) % variantCount );
	waveIndex = 0;
	waveTimer = 0;
	selectedWave = -1;
	// centre the view on the level's start position
	world.viewX = (short) ( cameraStarts[ world.level ][ 0 ] - world.viewWidth / 2 );
	world.viewY = (short) ( cameraStarts[ world.level ][ 1 ] - world.viewHeight / 2 );
	// Only the lower edge is clamped, so the view is never pulled back from the right or bottom.
	if ( world.viewX < 0 )
	{
		world.viewX = 0;
	}
	if ( world.viewY < 0 )
	{
		world.viewY = 0;
	}
	// Stored coordinates are scaled by 10; a byte of 12 becomes 120. Any byte times 10 fits in a
	// short.
	world.playerBase[ 0 ] = (short) ( basePositions[ mapIndex ][ 0 ] * 10 );
	world.playerBase[ 1 ] = (short) ( basePositions[ mapIndex ][ 1 ] * 10 );
	world.enemyBase[ 0 ] = (short) ( basePositions[ mapIndex ][ 2 ] * 10 );
	world.enemyBase[ 1 ] = (short) ( basePositions[ mapIndex ][ 3 ] * 10 );
	// Every level from 2 upward uses the third lists.
	if ( world.level == 0 )
	{
		world.availableUnits = unitLists[ 0 ];
		world.availableBuildings = buildingLists[ 0 ];
	}
	else if ( world.level == 1 )
	{
		world.availableUnits = unitLists[ 1 ];
		world.availableBuildings = buildingLists[ 1 ];
	}
	else
	{
		world.availableUnits = unitLists[ 2 ];
		world.availableBuildings = buildingLists[ 2 ];
	}
	// Level 0 has an empty building list, so lastBuildingIndex becomes -1 there.
	world.lastUnitIndex = (byte) ( world.availableUnits.length - 1 );
	world.lastBuildingIndex = (byte) ( world.availableBuildings.length - 1 );
}
catch ( Exception exception )
{
	}
}

final void spawnUnits()
{
	try
{
	// each spawn group entry is four bytes: code, spawn point, side, order
	for ( loopIndex = 0; loopIndex < spawnGroups[ mapIndex ].length / 4; loopIndex++ )
	{
		spawnCode = spawnGroups[ mapIndex ][ loopIndex * 4 ];
		decodeSpawnCode();
		if ( spawnValid )
		{
			spawnMultiplier = (byte) multiplier;
			spawnType = (byte) formationBase;
			spawnPoint = spawnGroups[ mapIndex ][ loopIndex * 4 + 1 ];
			spawnSide = spawnGroups[ mapIndex ][ loopIndex * 4 + 2 ];
			spawnOrder = spawnGroups[ mapIndex ][ loopIndex * 4 + 3 ];
			spawnFormation();
		}
	}
}
catch ( Exception exception )
{
	}
}

final void decodeSpawnCode()
{
	spawnValid = false;
	// bits 5..6 select the formation base, bits 0..1 the multiplier
	if ( ( spawnCode & 0x60 ) == 32 )
	{
		formationBase = 0;
		spawnValid = true;
	}
	if ( ( spawnCode & 0x60 ) == 64 )
	{
		formationBase = 3;
		spawnValid = true;
	}
	if ( ( spawnCode & 0x60 ) == 96 )
	{
		formationBase = 6;
		spawnValid = true;
	}
	if ( ( spawnCode & 3 ) == 0 )
	{
		multiplier = 1;
	}
	if ( ( spawnCode & 3 ) == 1 )
	{
		multiplier = 2;
	}
	if ( ( spawnCode & 3 ) == 2 )
	{
		multiplier = 3;
	}
	if ( ( spawnCode & 3 ) == 3 )
	{
		multiplier = 4;
	}
}

final void spawnFormation()
{
	// With base 0, 3 or 6 plus 0..2, each base picks one of three consecutive rows of formations.
	// Each row is a list of (type index, count) pairs.
	formation = (byte) ( spawnType + ( world.random.nextInt() & 0xf ) % 3 );
	formationSlots = (byte) ( formations[ formation ].length / 2 );
	if ( spawnPoint == -1 )
	{
		// A spawn point of -1 means a random one. spawnPositions rows hold x,y pairs, so the
		// number of points is half the row length.
		spawnPointIndex = (byte) ( ( world.random.nextInt() & 0xf ) % ( spawnPositions[ world.level ].length / 2 ) );
	}
	else
	{
		spawnPointIndex = spawnPoint;
	}
	for ( formationSlot = 0; formationSlot < formationSlots; formationSlot++ )
	{
		spawnAmount = (byte) ( formations[ formation ][ formationSlot * 2 + 1 ] * spawnMultiplier );
		if ( spawnMultiplier == 4 && spawnSide == 1 )
		{
			// A side-1 group with multiplier 4 is cut to an eighth. For example, a count of 2
			// times 4 is 8, and 8 / 4 / 2 gives 1.
			spawnAmount = (byte) ( spawnAmount / 4 / 2 );
		}
		if ( spawnSide == 0 )
		{
			// Side-0 amounts shrink as difficulty rises. A count of 2 times multiplier 3 is 6,
			// which gives 6*4/6 = 4 at difficulty 0 and 6*4/10 = 2 at difficulty 2. Integer
			// division can reach 0, and then nothing spawns for that slot.
			spawnAmount = (byte) ( spawnAmount * 4 / ( 6 + difficulty * 2 ) );
		}
		if ( spawnSide == 0 )
		{
			spawnType = GameWorld.playerUnitTypes[ formations[ formation ][ formationSlot * 2 ] ];
		}
		else
		{
			spawnType = GameWorld.enemyUnitTypes[ formations[ formation ][ formationSlot * 2 ] ];
		}
		for ( spawnCounter = 0; spawnCounter < spawnAmount; spawnCounter++ )
		{
			// The spawning flag is set only for the duration of each placeUnit call. A result of
			// -1 means no unit was placed.
			world.spawning = true;
			byte unit = placeUnit( spawnSide, spawnType,
			                spawnPositions[ world.level ][ spawnPointIndex * 2 ],
			                spawnPositions[ world.level ][ spawnPointIndex * 2 + 1 ],
			                (byte) 7, (byte) 0 );
			world.spawning = false;
			if ( unit == -1 )
			{
				// Returning stops only the remaining slots of this formation. The loop in
				// spawnUnits carries on with its next entry.
				return;
			}
			world.unitOrders[ unit ] = spawnOrder;
		}
	}
}

final void countCellOccupants()
{
	try
{
	playerOccupants = 0;
	enemyOccupants = 0;
	// Each cell list ends at its first zero, and at most 50 slots are counted. cellRow and
	// cellColumn must be set before the call.
	for ( slot = 0; slot < 50 && world.playerCells[ cellRow ][ cellColumn ][ slot ] != 0; slot++ )
	{
		playerOccupants++;
	}
	for ( slot = 0; slot < 50 && world.enemyCells[ cellRow ][ cellColumn ][ slot ] != 0; slot++ )
	{
		enemyOccupants++;
	}
	totalOccupants = (byte) ( enemyOccupants + playerOccupants );
}
catch ( Exception exception )
{
	}
}

final void splitCellIndex()
{
	// Cells are numbered six to a row, so cell 14 is x 2, y 2.
	cellX = (byte) ( cellNumber % 6 );
	cellY = (byte) ( cellNumber / 6 );
}

final void applyVariance()
{
	// spreads randomValue by up to variancePercent percent either way
	varianceRange = randomValue * variancePercent / 100;
	if ( varianceRange > 0 )
	{
		// The offset is (0 .. 2*range-1) - range. For randomValue 200 at 10 percent, the range is
		// 20 and the result falls in 180..219. A range of 0 or less, from small or negative
		// inputs, leaves randomValue unchanged.
		randomValue = randomValue + ( world.random.nextInt() & 0xfff ) % ( varianceRange << 1 ) - varianceRange;
	}
}

final void triggerEvent( byte trigger, byte eventId )
{
	// lastEvent is recorded for these ids even while events are locked.
	if ( eventId == 1 || eventId == 2 || eventId == 4 || eventId == 6 || eventId == 9 || eventId == 9 || eventId == 9
	                || eventId == 11 || eventId == 13 || eventId == 15 || eventId == 17 )
	{
		this.lastEvent = eventId;
	}
	if ( eventsLocked )
	{
		return;
	}
	// Triggers 20 and 21 both queue the event and switch to state 6. Any other trigger only
	// affects lastEvent.
	if ( trigger == 20 )
	{
		pendingEvent = (short) eventId;
		switchState( (byte) 6, (byte) -1 );
		return;
	}
	if ( trigger == 21 )
	{
		pendingEvent = (short) eventId;
		switchState( (byte) 6, (byte) -1 );
	}
}

final void countUnits()
{
	barracksCount = 0;
	factoryCount = 0;
	towerCount = 0;
	depotCount = 0;
	mainBuildingCount = 0;
	gateCount = 0;
	wallCount = 0;
	unitCount = 0;
	// side 0 owns slots 1..50, side 1 owns slots 51..100
	if ( side == 0 )
	{
		firstIndex = 1;
		lastIndex = 50;
		typeTable = GameWorld.playerBuildingTypes;
	}
	else
	{
		firstIndex = 51;
		lastIndex = 100;
		typeTable = GameWorld.enemyBuildingTypes;
	}
	for ( unitIndex = firstIndex; unitIndex <= lastIndex; unitIndex++ )
	{
		if ( world.buildingActive[ unitIndex ] != 0 )
		{
			// Each building is counted once, under the first table entry its type matches.
			if ( world.buildingTypes[ unitIndex ] == typeTable[ 1 ] )
			{
				barracksCount++;
			}
			else if ( world.buildingTypes[ unitIndex ] == typeTable[ 2 ] )
			{
				factoryCount++;
			}
			else if ( world.buildingTypes[ unitIndex ] == typeTable[ 3 ] )
			{
				towerCount++;
			}
			else if ( world.buildingTypes[ unitIndex ] == typeTable[ 4 ] )
			{
				depotCount++;
			}
			else if ( world.buildingTypes[ unitIndex ] == typeTable[ 0 ] )
			{
				mainBuildingCount++;
			}
			else if ( world.buildingTypes[ unitIndex ] == typeTable[ 5 ] )
			{
				wallCount++;
			}
			else if ( world.buildingTypes[ unitIndex ] == typeTable[ 6 ] )
			{
				gateCount++;
			}
		}
	}
	if ( side == 0 )
	{
		firstIndex = 1;
		lastIndex = 50;
		typeTable = GameWorld.playerUnitTypes;
	}
	else
	{
		firstIndex = 51;
		lastIndex = 100;
		typeTable = GameWorld.enemyUnitTypes;
	}
	for ( unitIndex = firstIndex; unitIndex <= lastIndex; unitIndex++ )
	{
		// Types at table positions 5 and 6 are left out of unitCount.
		if ( world.unitActive[ unitIndex ] != 0 && world.unitTypes[ unitIndex ] != typeTable[ 6 ]
		                && world.unitTypes[ unitIndex ] != typeTable[ 5 ] )
		{
			unitCount++;
		}
	}
}

final void checkDefeat()
{
	playerDefeated = false;
	side = 0;
	countUnits();
	// A defeatCondition outside 0..3 never marks the player defeated. Condition 0 ignores towers,
	// depots, walls and gates.
	if ( defeatCondition == 0 )
	{
		if ( unitCount == 0 && mainBuildingCount == 0 && factoryCount == 0 && barracksCount == 0 )
		{
			playerDefeated = true;
		}
	}
	else if ( defeatCondition == 1 )
	{
		if ( mainBuildingCount == 0 )
		{
			playerDefeated = true;
		}
	}
	else if ( defeatCondition == 2 )
	{
		if ( unitCount == 0 )
		{
			playerDefeated = true;
		}
	}
	else if ( defeatCondition == 3 && barracksCount == 0 && factoryCount == 0 )
	{
		playerDefeated = true;
	}
}

final void checkVictory()
{
	enemyDefeated = false;
	side = 1;
	countUnits();
	// Unlike the defeat check, condition 0 here requires every counted kind to be gone.
	if ( victoryCondition == 0 )
	{
		if ( unitCount == 0 && mainBuildingCount == 0 && factoryCount == 0 && barracksCount == 0 && towerCount == 0
		                && depotCount == 0 && wallCount == 0 && gateCount == 0 )
		{
			enemyDefeated = true;
		}
	}
	else if ( victoryCondition == 1 )
	{
		if ( mainBuildingCount == 0 )
		{
			enemyDefeated = true;
		}
	}
	else if ( victoryCondition == 2 )
	{
		if ( unitCount == 0 )
		{
			enemyDefeated = true;
		}
	}
	else if ( victoryCondition == 3 && barracksCount == 0 && factoryCount == 0 )
	{
		enemyDefeated = true;
	}
	if ( enemyDefeated )
	{
		// Levels 0..4 each queue their own event through trigger 20. At level 5 or above,
		// enemyDefeated is set but no event is raised.
		if ( world.level == 0 )
		{
			triggerEvent( (byte) 20, (byte) 5 );
			return;
		}
		if ( world.level == 1 )
		{
			triggerEvent( (byte) 20, (byte) 8 );
			return;
		}
		if ( world.level == 2 )
		{
			triggerEvent( (byte) 20, (byte) 10 );
			return;
		}
		if ( world.level == 3 )
		{
			triggerEvent( (byte) 20, (byte) 14 );
			return;
		}
		if ( world.level == 4 )
		{
			triggerEvent( (byte) 20, (byte) 16 );
		}
	}
}

public BattleLogic( GameWorld world )
{
	this.world = world;
}

	}
