import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Map cells hold 0 for empty, 1..50 for entries that can be grouped, 51..100 for cells that can be
 * targeted, and negative values whose magnitude indexes the per-entry arrays; -101 is handled
 * apart. The view shows the cell at map[cursorRow + cameraRow][cursorCol + cameraCol], row first.
 */
public final class GameWorld extends GameCanvas implements Runnable {
    final byte[] bonusDrop;
    byte[] buildingKinds;
    byte[] buildingHealth;
    byte[] spawnX;
    byte[] spawnY;
    byte[] unitKind;
    byte[] barSign;
    boolean running=false;
    BattleLogic hud;
    int scrollPhase2=0;
    int delayCount=0;
    boolean paused = false;
    int gameAction;
    boolean upHeld=false;
    boolean busy2=false;
    boolean flagH=false;
    boolean flagI=false;
    boolean fireHeld=false;
    boolean flagK=false;
    byte selectedSlot;
    boolean flagL=false;
    boolean flagM=false;
    boolean slotKeyHeld=false;
    int holdCount;
    byte idleTicks=0;
    boolean active=false;
    boolean firing=false;
    boolean carrying=false;
    int fireTicks;
    int pickCol=0;
    int pickRow=0;
    byte actionTimer;
    boolean fireReleased=false;
    short[] playerStats={0,0,0,0,0,0};
    int[][] buffer=new int[2][6];
    short cameraCol,cameraRow;
    short lastCameraY;
    byte cursorMode,mode;
    short mapWidth=120;
    short mapHeight=120;
    byte viewCols,viewRows;
    byte[][] map;
    byte stage = 0;
    byte pendingStage;
    byte focusId;
    byte targetGroup;
    byte cursor;
    short cursorCol,cursorRow;
    int lastScrollX,lastScrollY,comboCount,comboTimer,
            bonusCount,bonusTimer;
    byte leftEffect;
    byte marker;
    byte animFrame=0;
    byte bobOffset=18;
    byte hintTick;byte count2;
    int hintCol, hintRow;
    boolean hasPending;
    byte hintTile;byte actionType, activeCount;boolean attackable;
    /**
     * focusKey[member] holds the groupMembers row that member is in, or 0 for none.
     */
    byte[] focusKey;byte[] mapVisited;byte[] mapParent;
    byte[] mapDistance;byte[] mapFlags;byte[] mapTiles;
    byte[] hitPoints = new byte[102];
    /**
     * Rows are group ids: 1, 3, 7 and 9 come from the number keys, 4 is the rectangle selection,
     * and 0 is scratch. Each row has 20 entries with 0 as empty, kept at the front because one
     * order loop stops at the first 0.
     */
    byte[][] groupMembers;

    protected final void keyPressed(int key) {
        try {
            idleTicks=0;
            //soft keys, * and # only set their flag
            if(key==-6){flagL=true;return;}
            if(key==-7){flagM=true;return;}
            if(key==Canvas.KEY_STAR){flagL=true;return;}
            if(key==Canvas.KEY_POUND){flagM=true;return;}
            if(key==Canvas.KEY_STAR||key==Canvas.KEY_POUND){/*
            ignore these keys.*/}
            else if(key==Canvas.KEY_NUM0){
                flagK=true;
            }
            else if(key==Canvas.KEY_NUM1){
                selectedSlot=1;slotKeyHeld=true;
            }else if(key==Canvas.KEY_NUM3){
                slotKeyHeld=true;selectedSlot=3;
            }else if(key==Canvas.KEY_NUM7){
                slotKeyHeld=true;selectedSlot=7;
            }else if(key==Canvas.KEY_NUM9){
                slotKeyHeld=true;selectedSlot=9;
            }
            // Every key that did not return above still reaches getGameAction, so one key may set
            // both a digit flag and a direction or fire flag.
            gameAction=getGameAction(key);
            if(gameAction==UP) {upHeld=true;}
            else if(gameAction==DOWN) {busy2=true;}
            else if(gameAction==LEFT) {flagH=true;}
            else if(gameAction==RIGHT){flagI=true;}
            else if(gameAction==FIRE) {fireHeld=true;firing=true;
                // While carrying, the timer keeps counting from the earlier press, so the press
                // that ends carrying is not taken as a tap when released.
                if(!carrying){actionTimer=0;}
            }
        }
        catch(Exception ex) {}
    }

    protected final void keyReleased(int key) {
        try{
            // Releases are dropped while not active, so flags set by a press stay set.
            if(!active){return;}
            idleTicks=0;
            if(key==Canvas.KEY_STAR||key==Canvas.KEY_POUND){
                /*
                        ignore these keys. */
            }
            else if(key==Canvas.KEY_NUM0){
                flagK=false;
            }
            else if(key==Canvas.KEY_NUM1){
                slotKeyHeld=false;
            }else if(key==Canvas.KEY_NUM3){
                slotKeyHeld=false;
            }else if(key==Canvas.KEY_NUM7){
                slotKeyHeld=false;
            }else if(key==Canvas.KEY_NUM9){
                slotKeyHeld=false;
            }
            gameAction=getGameAction(key);
            if(gameAction==UP) {upHeld=false;}
            else if(gameAction==DOWN) {busy2=false;}
            else if(gameAction==LEFT) {flagH=false;}
            else if(gameAction==RIGHT){flagI=false;}
            else if(gameAction==FIRE) {firing=false;
                // A release within 4 ticks of the press is a tap; tick handles it once through
                // fireReleased.
                if(actionTimer<=4){fireReleased=true;}
            }
        }
        catch(Exception ex) {}
    }

    /**
     * One game step. Any exception ends the step silently, and a blocked cursor move returns
     * early, which skips everything after it in this step.
     */
    final void tick() {
        try{
            //check if the fire button is held
            if(firing) {
                //if so, increment the counter
                fireTicks++;
                //find out what the cell underneath the cursor contains
                byte occupants = map[cursorRow + cameraRow][cursorCol + cameraCol];
                //if the cell doesn't hold a value in -50..-1, and fire has been held for more than 4 ticks
                if ( (1 > -occupants || 50 < -occupants) && fireTicks > 4) {
                    // Fire held over 4 ticks on a cell outside -50..-1 starts a rectangle from
                    // this map cell and empties group 4. firing is cleared, so finishing needs a
                    // fresh press.
                    carrying = true;
                    firing = false;
                    fireTicks = 0;

                    focusId = 4;
                    pendingStage = 0;
                    cursor = 0;

                    pickCol = cursorCol + cameraCol;
                    pickRow = cursorRow + cameraRow;
                    for (int idx = 0; idx < 20; ++idx) {
                        if (groupMembers[4][idx] != 0) {
                            focusKey[groupMembers[4][idx]] = 0;
                        }
                        groupMembers[4][idx] = 0;
                    }
                }
            }
            else {
                fireTicks=0;
            }
            // A second press or a slot key held 5 ticks ends the rectangle. fireHeld is cleared so
            // that press is not also handled as a fire press further down.
            if( (carrying&&firing)||(carrying&&holdCount>=5)) {
                carrying = false;
                firing = false;
                fireHeld = false;
                //collect the values 1..50 inside the rectangle into group 4
                int idx = 0;
                // Rows run from comboTimer+1 to comboTimer+bonusTimer and columns likewise. For
                // example, comboCount=3 and bonusCount=4 give columns 4..7, and a zero size gives
                // no cells.
                for (int row = comboTimer + 1; row <= comboTimer + bonusTimer; ++row) {
                    for (int col = comboCount + 1; col <= comboCount + bonusCount;
                                                               ++col) {
                        byte occupants;
                        if ( (occupants = map[row][col]) >= 1 && occupants <= 50) {
                            if (idx < 20) {
                                groupMembers[4][idx] = occupants;
                                focusKey[occupants] = 4;
                            }
                            // idx keeps counting past 20, so the message can report the cap.
                            ++idx;
                        }
                    }
                }
                if (groupMembers[4][0] == 0) {
                    stage = 0;
                }
                else {
                    focusId = 4;
                    stage = 3;
                    int shown = idx;
                    // For example, 27 found means 20 are stored and 20 is shown.
                    if (idx > 20) {
                        shown = 20;
                    }
                    hud.textBuffer.delete(0,300);
                    hud.message = hud.textBuffer.append(hud.strings[73]).
                            append(shown).toString();
                    hud.dirty2 = true;
                    hud.menuCursor = 0;
                }
                comboCount = 0;
                comboTimer = 0;
                bonusCount = 0;
                bonusTimer = 0;
            }

            //move the cursor, scrolling the view at the edges
            if(flagH) {
                // In stage 4 the cursor stops at view column 2 on the left, map column mapWidth-1
                // on the right, view row 2 at the top and map row mapHeight-2 at the bottom.
                if(stage == 4 && cursorCol < 2) {
                    return;
                }
                // lastScrollX is the view column where scrolling starts. The cursor walks to it,
                // the camera then scrolls, and only once the camera hits the map edge does the
                // cursor move on toward the view edge.
                if(cursorCol > lastScrollX) {
                    cursorCol--;
                }
                else if(cameraCol > 0) {
                    cameraCol--;
                }
                else if(cursorCol > 0) {
                    cursorCol--;
                }
            }
            else if(flagI) {
                if(stage == 4&& cursorCol + cameraCol >= mapWidth-1 - 0) {
                    return;
                }
                if(cursorCol < lastScrollX) {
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
                if(cursorRow > lastScrollY) {
                    cursorRow--;
                }
                else if(cameraRow > 0) {
                    cameraRow--;
                }
                else if(cursorRow > 0) {
                    cursorRow--;
                }
            }
            else if(busy2) {
                if(stage == 4 && cursorRow + cameraRow >= mapHeight-1 - 1) {
                    return;
                }
                if(cursorRow < lastScrollY) {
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
            actionTimer++;
            //did the player take their finger off the fire button?
            if(fireReleased) {
                //if so, respond
                fireReleased = false;
                // Set past the tap limit, so a later release without a new press is not a tap.
                actionTimer = 5;
                hud.menuIndex = 0;
                hud.minIndex = 0;
                if(stage == 0 || stage == 3) {
                    byte occupants;
                    //determine what the cell underneath the cursor contains
                    if( (occupants = map[cursorRow + cameraRow][cursorCol + cameraCol]) == 0 &&
                            stage == 3) {
                        hasPending = true;
                        if(focusId != 0) {
                            byte idx;
                            // Stops at the first empty entry of the focused group.
                            for(int count = 0;count < 20 && (idx = groupMembers[focusId][count]) != 0;count++) {
                                mapVisited[idx] = (byte)(cursorCol + cameraCol);
                                mapParent[idx] = (byte)(cursorRow + cameraRow);
                                mapFlags[idx] = 1;
                                mapTiles[idx] = 1;
                            }
                        }
                        else {
                            // With no group in focus, only the single entry in pendingStage gets
                            // the order.
                            byte idx = pendingStage;
                            mapVisited[idx] = (byte)(cursorCol + cameraCol);
                            mapParent[idx] = (byte)(cursorRow + cameraRow);
                            mapFlags[idx] = 1;
                            mapTiles[idx] = 1;
                        }
                    }
                    else {
                        // Selecting one entry drops any group focus.
                        if(occupants >= 1 && occupants <= 50) {
                            //the cell holds a value in 1..50
                            stage = 3;
                            pendingStage = occupants;
                            focusId = 0;
                            // This compares references, so the message swaps only when it is that
                            // exact string.
                            if(hud.message == hud.strings[29]) {
                                hud.message = hud.strings[35];
                                hud.dirty2 = true;
                                hud.menuCursor = 0;
                            }
                        }
                        else if(occupants >= 51 && occupants <= 100 &&
                                hitPoints[occupants] > -10) {
                            //the cell holds a value in 51..100
                            if(stage == 3) {
                                hasPending = true;
                            }
                            mapDistance[pendingStage] = occupants;
                            mapFlags[pendingStage] = 1;
                            mapTiles[pendingStage] = 2;
                            if(focusId != 0) {
                                for(int idx = 0; idx < 20; ++idx) {
                                    mapDistance[groupMembers[focusId][idx]] =
                                            occupants;
                                    mapFlags[groupMembers[focusId][idx]] = 1;
                                    mapTiles[groupMembers[focusId][idx]] = 2;
                                }
                            }
                        }
                    }
                }
            }
            //did the player press the fire button?
            if(fireHeld) {
                fireHeld = false;
                hud.menuIndex = 0;
                hud.minIndex = 0;
                // Outside stages 0 and 3, a press acts only in stage 4 while attackable.
                if(stage != 0 && stage != 3) {
                    if(stage == 4 && attackable) {
                        hud.placeUnit((byte)0, cursor,
                                cursorCol + cameraCol,
                                cursorRow + cameraRow);
                        if(actionType == 1) {
                            cursor = 0;
                            stage = 0;
                            if(focusId != 0) {
                                stage = 3;
                            }
                        }
                        else {
                            if(actionType == 2) {
                                hud.message = hud.strings[69];
                            }
                            else {
                                hud.message = hud.strings[70];
                            }
                            hud.dirty2 = true;
                            hud.menuCursor = 0;
                            hud.highlightActive = true;
                        }
                    }
                }
                else {
                    byte occupants;
                    //determine what the cell underneath the cursor contains
                    if( (occupants = map[cursorRow + cameraRow][cursorCol + cameraCol]) < 0) {
                        // -occupants indexes the per-entry arrays, so a cell of -5 reads index 5.
                        if(buildingKinds[-occupants] == 1 && stage == 3&&
                                buildingHealth[-occupants] > 0) {
                            hasPending = true;
                            mapDistance[pendingStage] = (byte)(-occupants);
                            mapFlags[pendingStage] = 1;
                            mapTiles[pendingStage] = 4;
                            if(focusId != 0) {
                                for(int count = 0; count < 20; count++) {
                                    mapDistance[groupMembers[focusId][count]] =
                                            (byte)(-occupants);
                                    mapFlags[groupMembers[focusId][count]] = 1;
                                    mapTiles[groupMembers[focusId][count]] = 4;
                                }
                            }
                        }
                        else if(unitKind[ -occupants] == 1 && buildingKinds[ -occupants] == 0 &&
                                barSign[-occupants] >= 0) {
                            cursor = (byte) (-occupants);
                            stage = 2;
                            hud.cursorMode = 3;
                            // The cursor jumps to the spawn point in view coordinates. The byte
                            // cast would wrap differences outside -128..127; on a 120 map they
                            // stay within -119..119.
                            cursorCol = (short) (byte) (spawnX[cursor] - cameraCol);
                            cursorRow = (short) (byte) (spawnY[cursor] - cameraRow);
                        }
                        else if( (unitKind[-occupants] == 2 || unitKind[-occupants] == 3) &&
                                buildingKinds[-occupants] == 0 && barSign[-occupants] >= 0) {
                            cursor = (byte) (-occupants);
                            stage = 1;
                            hud.cursorMode = 4;
                            // For example, barSign 3 gives count2 2, and barSign 0 gives 0.
                            if(barSign[cursor] > 0) {
                                count2 = (byte) (barSign[cursor] - 1);
                            }
                            else {
                                count2 = barSign[cursor];
                            }
                            if(barSign[cursor] != 0) {
                                hud.menuIndex = 1;
                                hud.minIndex = 1;
                            }
                        }
                    }
                }
            }
            //holding a slot key for 5 ticks moves the current group into that slot
            if(holdCount >= 5 && stage == 3) {
                slotKeyHeld = false;
                holdCount = 0;
                if(selectedSlot != 0) {
                    targetGroup = selectedSlot;
                    // Members are copied to row 0 first because focusId may equal targetGroup, and
                    // clearing the target first would lose them.
                    for(int idx = 0; idx < 20; idx++) {
                        groupMembers[0][idx] = groupMembers[focusId][idx];
                        // Old members of the slot lose their group mark before the new ones are
                        // written.
                        focusKey[groupMembers[targetGroup][idx]] = 0;
                        groupMembers[targetGroup][idx] = 0;
                    }
                    for(int idx=0;idx<20;idx++) {
                        byte count2;
                        if( (count2 = groupMembers[0][idx]) != 0) {
                            hud.removeEntry(count2, 1, -1);
                            groupMembers[targetGroup][idx] = count2;
                            focusKey[count2] = targetGroup;
                        }
                    }
                    stage = 3;
                    focusId = targetGroup;
                }
                hud.dirty2 = true;
            }
            //a short press of a slot key selects the group stored in that slot
            if(holdCount > 0 && holdCount < 5 && !slotKeyHeld) {
                slotKeyHeld = false;
                holdCount = 0;
                if(groupMembers[selectedSlot][0] != 0) {
                    focusId = selectedSlot;
                    stage = 3;
                    for(int idx = 0; idx < 20; idx++) {
                        if(groupMembers[4][idx] != 0) {
                            focusKey[groupMembers[4][idx]] = 0;
                            groupMembers[4][idx] = 0;
                        }
                    }
                    int count = 0;
                    for(int idx = 0; idx < 20; idx++) {
                        if(groupMembers[focusId][idx] != 0) {
                            focusKey[groupMembers[focusId][idx]] = focusId;
                            count++;
                        }
                    }
                    hud.textBuffer.delete(0,300);
                    hud.message = hud.textBuffer.append(hud.strings[73]).
                            append(count).toString();
                    hud.dirty2 = true;
                    hud.menuCursor = 0;
                }
                hud.dirty2 = true;
            }
            if(slotKeyHeld) {
                holdCount++;
                // Outside stage 3 a long hold does nothing, and after 10 ticks the count is
                // dropped.
                if(holdCount > 10) {
                    slotKeyHeld = false;
                    holdCount = 0;
                }
            }
            if(stage == 4&& flagM) {
                flagM = false;
                // In stage 4, flagM cancels and raises flagK as if 0 were held.
                flagK = true;
                cursor=0;
                if(focusId!=0){stage = 3;}
            }
            // For example, playerStats[4]=45 with activeCount=5 reaches 50 and leaves stage 4.
            if(stage == 4&&playerStats[4]+activeCount >= 50&&
                    bonusDrop[cursor]!=0&&cursor!=0){
                //leave stage 4 once the limit of 50 is reached
                stage=0;
                cursor=0;
            }
            byte occupants = map[cursorRow + cameraRow][cursorCol + cameraCol];
            animFrame++;
            // animFrame cycles 0, 1, 2 and offsets leftEffect.
            if(animFrame > 2) {
                animFrame = 0;
            }
            // While a hint shows at the cursor's own cell, the effect is 10.
            if(!hasPending || hintCol != cursorCol + cameraCol ||
                    hintRow != cursorRow + cameraRow) {
                // leftEffect is 0..2 over empty cells or ±1..50, 3..5 over ±51..100, and 6 over
                // those in stage 3. Any other value keeps the previous leftEffect.
                if(occupants == 0 || (occupants >= 1 && occupants <= 50) ||
                        (-occupants >= 1 && -occupants <= 50)) {
                    leftEffect = (byte) (0 + animFrame);
                }
                else if( (occupants >= 51 && occupants <= 100) ||
                        (-occupants >= 51 && -occupants <= 100)) {
                    if(stage == 3) {
                        leftEffect = 6;
                    }
                    else {
                        leftEffect = (byte) (3 + animFrame);
                    }
                }
                else if(occupants == -101) {
                    leftEffect = 0;
                }
                marker = 10;
                if(carrying) {
                    marker = 8;
                }
                else {
                    marker = 10;
                }
                // In stage 3 without carrying, marker 7 marks cells that are not ±1..50.
                if(stage == 3 && marker == 10 && leftEffect != 6 &&
                        occupants != -101) {
                    if( (occupants >= 1 && occupants <= 50) ||
                            (-occupants >= 1 && -occupants <= 50)) {
                        leftEffect = 0;
                        marker = 10;
                    }
                    else {
                        marker = 7;
                    }
                }
            }
            else {
                leftEffect = 10;
                marker = 10;
            }
            if(stage == 4) {
                leftEffect = 10;
            }
            if(hasPending) {
                // The hint position and tile are captured only on its first tick.
                if(hintTick == 0) {
                    hintCol = cursorCol + cameraCol;
                    hintRow = cursorRow + cameraRow;
                    if( -occupants >= 51 && -occupants <= 100) {
                        bobOffset = 18;
                        hintTile = 0;
                    }
                    else if(occupants >= 51 && occupants <= 100) {
                        bobOffset = 18;
                        hintTile = occupants;
                    }
                    else {
                        bobOffset = 0;
                        hintTile = 0;
                    }
                }
                hintTick++;
                // A hint lasts six ticks. hintCol -1 never matches a map column, so normal effects
                // resume.
                if(hintTick > 5) {
                    hintTick = 0;
                    hasPending = false;
                    hintCol = -1;
                }
            }

        }
        catch(Exception ex) {}
    }



}
