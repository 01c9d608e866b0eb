import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Holds the battle and AI state saved alongside the world, and reads and writes the three record
 * stores aow0, aow1 and aow2.
 */
public final class BattleLogic {
    GameWorld game;
    /**
     * Number of unit slots walked when saving, restoring and re-placing units. Per-unit arrays
     * must hold at least this many entries.
     */
    byte unitSlots = 102;
    /**
     * Number of building slots walked when re-placing buildings after a load.
     */
    byte buildingSlots = 102;
    // When set, loading only restarts the saved level instead of restoring its state
    boolean freshLevel;
    final byte[] baseTable = GameData.baseTable;
    final byte[] extraTable = GameData.extraTable;
    String[] texts = new String[97];
    byte menuCursor;
    final byte[] tileKinds = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    byte campaignProgress = 0;
    byte turnCounter = 0;
    byte activeSide = 0;
    int bestRecord = 2147000000;
    /**
     * Per-side arrays hold three entries, indexed by side 0 to 2, and are saved and restored in
     * full.
     */
    byte[] sideFlags = {0, 0, 0};
    byte[] sideStates = {0, 0, 0};
    byte aiPhase = 0;
    byte aiStep = 0;
    byte[] sideTargetIds = {-1, -1, -1};
    byte[] sideTargetCounts = {0, 0, 0};
    byte[] sideAttackTargets = {-1, -1, -1};
    byte[] sideDefendTargets = {-1, -1, -1};
    byte[] sideCounters = {0, 0, 0};
    int[] sideBestDistances = {2147000000, 2147000000, 2147000000};
    byte[] sideFocusIds = {-1, -1, -1};
    byte[] sideGatherCounts = {0, 0, 0};
    byte[] sideWaveCounts = {0, 0, 0};
    int[] sideAttackTimers = {2147000000, 2147000000, 2147000000};
    int[] sideDefendTimers = {2147000000, 2147000000, 2147000000};
    int[] sideBuildTimers = {2147000000, 2147000000, 2147000000};
    /**
     * These arrays must be allocated before a save or load; each is written and read whole, so
     * their lengths fix the map record layout.
     */
    byte[] aiUnitTargets;
    byte[] aiUnitRoles;
    byte[] aiUnitGroups;
    byte[] aiUnitStates;
    byte[] aiBuildQueue;
    byte[] aiBuildSites;
    byte[] aiBuildOrder;
    int[] aiTargetX;
    int[] aiTargetY;
    byte[] aiPatrolX;
    byte[] aiPatrolY;
    byte[] aiAlertLevels;
    byte[] aiHarvestTargets;
    byte[] aiRepairTargets;
    byte[] aiScoutIds;
    byte objectiveState = 0;
    boolean objectiveShown = false;
    boolean victoryReached = false;
    byte scriptStep;
    byte scriptTimer;
    byte scriptTrigger;
    byte scriptVariable;
    byte selectedUnit = -1;

    /**
     * Reads settings from aow0 and, when full is set, the level and map records from aow1 and
     * aow2. Field order must match saveGame exactly. Returns true for a settings-only load, a
     * fresh level restart or a restore whose marker matches.
     */
    final boolean loadGame(boolean full) {
        boolean ok = false;
        try {
            System.gc();
            // listRecordStores returns null when the suite has no record stores, so there is
            // nothing to load.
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
            // The unlocked level never drops on load; a saved value lower than the one in memory
            // is ignored.
            if (game.unlockedLevel < previousUnlocked) {
                game.unlockedLevel = (byte) previousUnlocked;
            }
            campaignProgress = stream.readByte();
            game.soundVolume = stream.readByte();
            store.closeRecordStore();
            stream.close();
            game.settingsLoaded = true;
            if (full) {
                ok = false;
                // A full load needs at least three record stores to exist, counting every store in
                // the suite, not just the three read here.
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
                freshLevel = stream1.readBoolean();
                stream1.close();
                // A saved fresh level holds only the level number and flag, so the level is simply
                // started again.
                if (freshLevel) {
                    startLevel(game.level);
                    freshLevel = false;
                    store1.closeRecordStore();
                } else {
                    game.restoring = true;
                    // With restoring set, the level is rebuilt before the saved state is copied
                    // over it. The flag is cleared before the record is read a second time.
                    startLevel(game.level);
                    game.restoring = false;
                    // Re-reads the level record from its first byte, so the level and flag read
                    // above are consumed again before the remaining fields.
                    DataInputStream stream2 = new DataInputStream(new ByteArrayInputStream(store1.getRecord(1)));
                    game.level = stream2.readByte();
                    freshLevel = stream2.readBoolean();
                    // Always cleared, so the next save of a restored game stores full state unless
                    // the flag is set again.
                    freshLevel = false;
                    game.currentTurn = stream2.readByte();
                    game.currentSide = stream2.readByte();
                    game.gold = stream2.readInt();
                    game.enemyGold = stream2.readInt();
                    for (int i = 0; i < game.markerX.length; i++) {
                        game.markerX[i] = stream2.readShort();
                        game.markerY[i] = stream2.readShort();
                    }
                    for (int i = 0; i < game.sideScores[0].length; i++) {
                        game.sideScores[0][i] = stream2.readInt();
                        game.sideScores[1][i] = stream2.readInt();
                    }
                    game.viewX = stream2.readShort();
                    game.viewY = stream2.readShort();
                    game.cursorX = stream2.readShort();
                    game.cursorY = stream2.readShort();
                    // Each read fills the whole array, so the array lengths here must equal their
                    // lengths at save time or every later field is misaligned.
                    stream2.read(game.unitOwner);
                    stream2.read(game.unitKind);
                    stream2.read(game.unitHealth);
                    stream2.read(game.unitX);
                    stream2.read(game.unitY);
                    stream2.read(game.unitFacing);
                    stream2.read(game.unitAction);
                    stream2.read(game.unitTargetX);
                    stream2.read(game.unitTargetY);
                    stream2.read(game.unitDestX);
                    stream2.read(game.unitDestY);
                    stream2.read(game.unitStep);
                    stream2.read(game.unitCooldown);
                    stream2.read(game.unitCarry);
                    stream2.read(game.unitGroup);
                    stream2.read(game.unitAlive);
                    stream2.read(game.unitSelected);
                    stream2.read(game.unitOffsetX);
                    stream2.read(game.unitOffsetY);
                    stream2.read(game.unitOrder);
                    stream2.read(game.unitOrderTarget);
                    stream2.read(game.unitOrderX);
                    stream2.read(game.unitOrderY);
                    stream2.read(game.unitWaitTime);
                    stream2.read(game.unitPathIndex);
                    stream2.read(game.unitPathLength);
                    stream2.read(game.unitLevel);
                    stream2.read(game.unitExperience);
                    stream2.read(game.unitAnimFrame);
                    stream2.read(game.unitAnimTimer);
                    stream2.read(game.unitHomeX);
                    stream2.read(game.unitHomeY);
                    stream2.read(game.unitFlags);
                    stream2.read(game.unitAttackTarget);
                    stream2.read(game.unitBuildKind);
                    stream2.read(game.unitBuildX);
                    stream2.read(game.unitBuildY);
                    stream2.read(game.unitProgress);
                    stream2.read(game.unitWorkTarget);
                    stream2.read(game.unitWorkTimer);
                    stream2.read(game.unitPrevX);
                    stream2.read(game.unitPrevY);
                    stream2.read(game.unitBlockedTime);
                    stream2.read(game.unitRetreat);
                    stream2.read(game.unitAlert);
                    stream2.read(game.unitSquad);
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
                    // Walks unitSlots entries at 10 bytes each, 102 times 10 giving 1020 bytes.
                    for (int i = 0; i < unitSlots; i++) {
                        game.unitPixelX[i] = stream3.readShort();
                        game.unitPixelY[i] = stream3.readShort();
                        game.unitHitPoints[i] = stream3.readShort();
                        game.unitTimers[i] = stream3.readInt();
                    }
                    stream3.read(game.buildingOwner);
                    stream3.read(game.buildingHealth);
                    stream3.read(game.buildingKind);
                    stream3.read(game.buildingX);
                    stream3.read(game.buildingY);
                    stream3.read(game.buildingAlive);
                    stream3.read(game.buildingProgress);
                    stream3.read(game.buildingQueue);
                    stream3.read(game.buildingQueueTimer);
                    stream3.read(game.buildingRallyX);
                    stream3.read(game.buildingRallyY);
                    stream3.read(game.buildingFlags);
                    stream3.read(game.buildingRegionX);
                    stream3.read(game.buildingRegionY);
                    stream3.read(game.buildingTimer);
                    turnCounter = stream3.readByte();
                    activeSide = stream3.readByte();
                    bestRecord = stream3.readInt();
                    stream3.read(sideFlags);
                    stream3.read(sideTargetIds);
                    stream3.read(sideTargetCounts);
                    stream3.read(sideAttackTargets);
                    stream3.read(sideDefendTargets);
                    stream3.read(sideCounters);
                    stream3.read(sideFocusIds);
                    stream3.read(sideGatherCounts);
                    stream3.read(sideWaveCounts);
                    stream3.read(aiUnitTargets);
                    stream3.read(aiUnitRoles);
                    stream3.read(aiUnitGroups);
                    stream3.read(aiUnitStates);
                    stream3.read(aiBuildQueue);
                    stream3.read(aiBuildSites);
                    stream3.read(aiBuildOrder);
                    stream3.read(aiPatrolX);
                    stream3.read(aiPatrolY);
                    stream3.read(aiAlertLevels);
                    stream3.read(aiHarvestTargets);
                    stream3.read(aiRepairTargets);
                    stream3.read(aiScoutIds);
                    game.missionState = stream3.readByte();
                    objectiveState = stream3.readByte();
                    scriptTrigger = stream3.readByte();
                    scriptVariable = stream3.readByte();
                    stream3.read(sideStates);
                    selectedUnit = stream3.readByte();
                    for (int i = 0; i < aiTargetX.length; i++) {
                        aiTargetX[i] = stream3.readInt();
                        aiTargetY[i] = stream3.readInt();
                    }
                    for (int i = 0; i < sideBestDistances.length; i++) {
                        sideBestDistances[i] = stream3.readInt();
                        sideAttackTimers[i] = stream3.readInt();
                        sideDefendTimers[i] = stream3.readInt();
                        sideBuildTimers[i] = stream3.readInt();
                    }
                    // Each row is read whole, so row lengths must match those at save time.
                    for (int i = 0; i < game.exploredMap.length; i++) {
                        stream3.read(game.exploredMap[i]);
                    }
                    aiPhase = stream3.readByte();
                    aiStep = stream3.readByte();
                    objectiveShown = stream3.readBoolean();
                    victoryReached = stream3.readBoolean();
                    scriptStep = stream3.readByte();
                    scriptTimer = stream3.readByte();
                    // Set before the marker check so an exception while re-placing units and
                    // buildings below still returns true; exceptions before this point return
                    // false.
                    ok = true;
                    // Any difference between the fields written by saveGame and read here shifts
                    // everything after it, so the last byte no longer lands on 123. State read up
                    // to this point has already been assigned to the fields.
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
                    for (int i = 0; i < unitSlots; i++) {
                        if (game.unitAlive[i] != 0) {
                            // Only unit kinds marked in kindOccupiesTile claim their cell in
                            // unitMap; every live unit is still placed with its offsets.
                            if (game.kindOccupiesTile[game.unitKind[i]] != 0) {
                                game.unitMap[game.unitY[i]][game.unitX[i]] = (byte) i;
                            }
                            game.placeUnit((byte) i, game.unitOffsetX[i], game.unitOffsetY[i]);
                        }
                    }
                    // Put the restored buildings back on the map
                    for (int i = 0; i < buildingSlots; i++) {
                        if (game.buildingAlive[i] != 0) {
                            // Kind 19 is put back only when its anchor tile in unitMap is still 0;
                            // every other kind always is.
                            if (game.buildingKind[i] != 19 || game.unitMap[game.buildingY[i]][game.buildingX[i]] == 0) {
                                game.tileMap[game.buildingY[i]][game.buildingX[i]] = game.buildingKind[i];
                                int slot;
                                if (i <= 50) {
                                    slot = 0;
                                } else {
                                    slot = 50;
                                }
                                // Scans for the first empty region slot with no upper bound, so
                                // the region must have a free slot. Buildings 0 to 50 search from
                                // slot 0 and higher indices from slot 50, which keeps the two
                                // halves apart.
                                for (; game.regionBuildings[game.buildingRegionY[i]][game.buildingRegionX[i]][slot] != 0; slot++) {}
                                game.regionBuildings[game.buildingRegionY[i]][game.buildingRegionX[i]][slot] = (byte) i;
                                byte kind = game.buildingKind[i];
                                byte x = game.buildingX[i];
                                byte y = game.buildingY[i];
                                byte id = (byte) i;
                                for (int row = 0; row < game.buildingHeight[kind]; row++) {
                                    for (int col = 0; col < game.buildingWidth[kind]; col++) {
                                        if (game.buildingFootprint[kind][row][col] == 1) {
                                            byte tile = game.tileMap[y - game.buildingAnchorY[kind] + row][x
                                                    - game.buildingAnchorX[kind] + col];
                                            // Footprint cells holding tile 20 are reset to 0 under
                                            // the building.
                                            if (tile == 20) {
                                                game.tileMap[y - game.buildingAnchorY[kind] + row][x - game.buildingAnchorX[kind]
                                                        + col] = 0;
                                            }
                                            // Footprint cells get the negated building index, so
                                            // buildings are negative and units non-negative in the
                                            // same map. Building 7 writes -7 here.
                                            game.unitMap[y - game.buildingAnchorY[kind] + row][x - game.buildingAnchorX[kind]
                                                    + col] = (byte) -id;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            System.gc();
            return true;
        } catch (Exception ex) {
            System.gc();
            return ok;
        } catch (Throwable ex) {
            System.gc();
            return ok;
        }
    }

    /**
     * Writes settings to aow0 and, when full is set, level state to aow1 and map state to aow2.
     * Returns true only when every requested record was written.
     */
    final boolean saveGame(boolean full) {
        boolean ok = false;
        save: {
            try {
                System.gc();
                try {
                    // Old stores are deleted first, so the fresh store's first added record gets
                    // id 1, which loadGame reads.
                    if (RecordStore.listRecordStores() != null) {
                        RecordStore.deleteRecordStore("aow0");
                    }
                    // Once these are deleted, the previous full save is gone until both new
                    // records below are written.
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
                    // Leaving the labeled block skips the remaining writes but still runs the
                    // unlock step after it.
                    break save;
                }
                // Settings record
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream stream1 = new DataOutputStream(stream);
                stream1.writeByte(this.game.difficulty);
                stream1.writeBoolean(this.game.campaignComplete);
                stream1.writeByte(this.game.unlockedLevel);
                stream1.writeByte(campaignProgress);
                stream1.writeByte(this.game.soundVolume);
                store.addRecord(stream.toByteArray(), 0, stream.size());
                store.closeRecordStore();
                stream.close();
                stream1.close();
                ok = true;
                if (full) {
                    // Reset so a full save reports success only after the map record is added; the
                    // settings record stays written either way.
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
                    stream3.writeByte(this.game.level);
                    // Stored first after the level, so loadGame can decide from these two fields
                    // whether to restart the level or restore full state.
                    stream3.writeBoolean(freshLevel);
                    stream3.writeByte(this.game.currentTurn);
                    stream3.writeByte(this.game.currentSide);
                    stream3.writeInt(this.game.gold);
                    stream3.writeInt(this.game.enemyGold);
                    for (int i = 0; i < this.game.markerX.length; i++) {
                        stream3.writeShort(this.game.markerX[i]);
                        stream3.writeShort(this.game.markerY[i]);
                    }
                    for (int i = 0; i < this.game.sideScores[0].length; i++) {
                        stream3.writeInt(this.game.sideScores[0][i]);
                        stream3.writeInt(this.game.sideScores[1][i]);
                    }
                    stream3.writeShort(this.game.viewX);
                    stream3.writeShort(this.game.viewY);
                    stream3.writeShort(this.game.cursorX);
                    stream3.writeShort(this.game.cursorY);
                    // Arrays are written whole, so their lengths define the layout loadGame
                    // expects.
                    stream3.write(this.game.unitOwner);
                    stream3.write(this.game.unitKind);
                    stream3.write(this.game.unitHealth);
                    stream3.write(this.game.unitX);
                    stream3.write(this.game.unitY);
                    stream3.write(this.game.unitFacing);
                    stream3.write(this.game.unitAction);
                    stream3.write(this.game.unitTargetX);
                    stream3.write(this.game.unitTargetY);
                    stream3.write(this.game.unitDestX);
                    stream3.write(this.game.unitDestY);
                    stream3.write(this.game.unitStep);
                    stream3.write(this.game.unitCooldown);
                    stream3.write(this.game.unitCarry);
                    stream3.write(this.game.unitGroup);
                    stream3.write(this.game.unitAlive);
                    stream3.write(this.game.unitSelected);
                    stream3.write(this.game.unitOffsetX);
                    stream3.write(this.game.unitOffsetY);
                    stream3.write(this.game.unitOrder);
                    stream3.write(this.game.unitOrderTarget);
                    stream3.write(this.game.unitOrderX);
                    stream3.write(this.game.unitOrderY);
                    stream3.write(this.game.unitWaitTime);
                    stream3.write(this.game.unitPathIndex);
                    stream3.write(this.game.unitPathLength);
                    stream3.write(this.game.unitLevel);
                    stream3.write(this.game.unitExperience);
                    stream3.write(this.game.unitAnimFrame);
                    stream3.write(this.game.unitAnimTimer);
                    stream3.write(this.game.unitHomeX);
                    stream3.write(this.game.unitHomeY);
                    stream3.write(this.game.unitFlags);
                    stream3.write(this.game.unitAttackTarget);
                    stream3.write(this.game.unitBuildKind);
                    stream3.write(this.game.unitBuildX);
                    stream3.write(this.game.unitBuildY);
                    stream3.write(this.game.unitProgress);
                    stream3.write(this.game.unitWorkTarget);
                    stream3.write(this.game.unitWorkTimer);
                    stream3.write(this.game.unitPrevX);
                    stream3.write(this.game.unitPrevY);
                    stream3.write(this.game.unitBlockedTime);
                    stream3.write(this.game.unitRetreat);
                    stream3.write(this.game.unitAlert);
                    stream3.write(this.game.unitSquad);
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
                    // Ten bytes per slot: three shorts and one int. With 102 slots that is 1020
                    // bytes.
                    for (int i = 0; i < unitSlots; i++) {
                        stream5.writeShort(this.game.unitPixelX[i]);
                        stream5.writeShort(this.game.unitPixelY[i]);
                        stream5.writeShort(this.game.unitHitPoints[i]);
                        stream5.writeInt(this.game.unitTimers[i]);
                    }
                    stream5.write(this.game.buildingOwner);
                    stream5.write(this.game.buildingHealth);
                    stream5.write(this.game.buildingKind);
                    stream5.write(this.game.buildingX);
                    stream5.write(this.game.buildingY);
                    stream5.write(this.game.buildingAlive);
                    stream5.write(this.game.buildingProgress);
                    stream5.write(this.game.buildingQueue);
                    stream5.write(this.game.buildingQueueTimer);
                    stream5.write(this.game.buildingRallyX);
                    stream5.write(this.game.buildingRallyY);
                    stream5.write(this.game.buildingFlags);
                    stream5.write(this.game.buildingRegionX);
                    stream5.write(this.game.buildingRegionY);
                    stream5.write(this.game.buildingTimer);
                    stream5.writeByte(turnCounter);
                    stream5.writeByte(activeSide);
                    stream5.writeInt(bestRecord);
                    stream5.write(sideFlags);
                    stream5.write(sideTargetIds);
                    stream5.write(sideTargetCounts);
                    stream5.write(sideAttackTargets);
                    stream5.write(sideDefendTargets);
                    stream5.write(sideCounters);
                    stream5.write(sideFocusIds);
                    stream5.write(sideGatherCounts);
                    stream5.write(sideWaveCounts);
                    stream5.write(aiUnitTargets);
                    stream5.write(aiUnitRoles);
                    stream5.write(aiUnitGroups);
                    stream5.write(aiUnitStates);
                    stream5.write(aiBuildQueue);
                    stream5.write(aiBuildSites);
                    stream5.write(aiBuildOrder);
                    stream5.write(aiPatrolX);
                    stream5.write(aiPatrolY);
                    stream5.write(aiAlertLevels);
                    stream5.write(aiHarvestTargets);
                    stream5.write(aiRepairTargets);
                    stream5.write(aiScoutIds);
                    stream5.writeByte(this.game.missionState);
                    stream5.writeByte(objectiveState);
                    stream5.writeByte(scriptTrigger);
                    stream5.writeByte(scriptVariable);
                    stream5.write(sideStates);
                    stream5.writeByte(selectedUnit);
                    for (int i = 0; i < aiTargetX.length; i++) {
                        stream5.writeInt(aiTargetX[i]);
                        stream5.writeInt(aiTargetY[i]);
                    }
                    // Four ints for each of the three sides, 48 bytes in all.
                    for (int i = 0; i < sideBestDistances.length; i++) {
                        stream5.writeInt(sideBestDistances[i]);
                        stream5.writeInt(sideAttackTimers[i]);
                        stream5.writeInt(sideDefendTimers[i]);
                        stream5.writeInt(sideBuildTimers[i]);
                    }
                    for (int i = 0; i < this.game.exploredMap.length; i++) {
                        stream5.write(this.game.exploredMap[i]);
                    }
                    stream5.writeByte(aiPhase);
                    stream5.writeByte(aiStep);
                    stream5.writeBoolean(objectiveShown);
                    stream5.writeBoolean(victoryReached);
                    stream5.writeByte(scriptStep);
                    stream5.writeByte(scriptTimer);
                    // End marker checked by loadGame to confirm that every field was read back in
                    // step.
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
}
