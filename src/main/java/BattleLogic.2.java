public final class BattleLogic
{
    GameWorld game;
    final byte[] firstTable = ByteTables.first;
    final byte[] secondTable = ByteTables.second;
    final short[] firstShorts = ShortTables.first;
    final short[] secondShorts = ShortTables.second;
    final byte[] codeTable = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    final byte[] offsetCodeTable = {93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};
    final byte[] altCodeTable = {0, 20, 2, 19, 19, 19, 20, 20, 1, 1, 18, 18, 3, 3, 17, 3};
    final byte[] fourthTable = ByteTables.fourth;
    final byte[] fifthTable = ByteTables.fifth;
    final byte[] thirdTable = ByteTables.third;
    short currentCode;
    short currentType;
    byte currentTileX;
    byte currentTileY;
    byte variant = 0;
    final byte[] costPerUnit = {18, 14, 10};
    byte[] phaseA = {0, 0, 0};
    byte[] groupTarget = {-1, -1, -1};
    byte[] stepCounts = {0, 0, 0};
    byte[] edgeA = {-1, -1, -1};
    byte[] edgeB = {-1, -1, -1};
    byte[] flagsA = {0, 0, 0};
    /**
     * 2147000000 marks "no time set": it is below Integer.MAX_VALUE, and comparisons with
     * frameCount treat it as far in the future.
     */
    int[] bestCosts = {2147000000, 2147000000, 2147000000};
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
    byte[] auxG;
    byte[] auxH;
    byte[] auxI;
    byte[] auxJ;
    byte[] auxK;
    byte[] auxL;
    byte patternIndex = 0;
    byte[][] menuTree = {{1}, {2, 0, 14, 1, 8, 7}, {2, 14, 8, 0, 1, 7}, {1}, {15, 11, 5, 17, 10}, {27, 20, 19, 14, 8},
            {5, 0, 13, 6, 7, 4}};
    byte countF;
    byte countG;
    // each entry is a sequence of (type, sign, delay) triples
    final byte[][] formations = new byte[9][];
    byte[][] moveOrderA = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    byte[][] moveOrderB = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    /**
     * Row 1 reverses the x steps. bitMasks row 1 orders its bits to match, with -128 being bit 7
     * as a signed byte.
     */
    final byte[][] dirDx = {{0, 1, 1, 1, 0, -1, -1, -1}, {0, -1, -1, -1, 0, 1, 1, 1}};
    final byte[][] dirDy = {{-1, -1, 0, 1, 1, 1, 0, -1}, {-1, -1, 0, 1, 1, 1, 0, 1}};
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
    byte formX;
    byte formY;
    byte formZ;
    byte rotation;
    int distSq;
    int bestDist;
    int targetX;
    int targetY;
    int diffX;
    int diffY;
    int bestDistB;
    int bestX;
    int bestY;
    byte[] offsetX = {0, 0, 0};
    byte[] offsetY = {0, 0, 0};
    byte loopI2;
    int loopSlot;
    boolean active;
    byte loopJ2;
    int loopUnit;
    boolean changed;
    byte side;
    byte tag;
    byte foundIndex;
    byte kind;
    int searchIndex;
    boolean strict;
    boolean easy = true;
    byte slotI;
    byte patIndex;
    byte minCost;
    byte bestSide;
    byte bestKind;
    byte cellX;
    byte cellY;
    byte hasRoad;
    byte canGo;
    byte costHere;
    byte packedIndex;
    byte indexMod6;
    byte indexDiv6;
    byte cooldown;
    int amount;

    /**
     * Runs one step of side index's current formation and arms distA for the next step.
     */
    final void advanceUnit()
    {
        formCount = formations[flagsB[index]].length/3;
        formOffset = flagsC[index]*3;
        formX = formations[flagsB[index]][formOffset];
        formY = formations[flagsB[index]][formOffset+1];
        formZ = formations[flagsB[index]][formOffset+2];
        if(formX == GameWorld.typeCodes[0] || formX == GameWorld.typeCodes[1])
            rangeSize = GameWorld.rangeIds[3];
        else
            rangeSize = GameWorld.rangeIds[4];
        // Only the first alive kind-1 building of this side with the matching unitKind and a zero
        // barSign takes the order. If every such building is busy, the step is still consumed.
        for(index2 = 51; index2 < 101; index2++)
        {
            if(game.unitKind[index2] != rangeSize || game.buildingHealth[index2] == 0)
                continue;
            if(game.buildingKinds[index2] == 1 && game.buildingSide[index2] == index)
            {
                if(game.barSign[index2] != 0)
                    continue;
                game.barSign[index2] = formY;
                game.barIndex[index2] = formX;
                break;
            }
        }
        cooldown = 20;
        // Delay in frames before the next step: a delay of 5 at variant 0 gives 5*18 = 90. amount
        // is read again after jitterValue.
        amount = formZ*costPerUnit[variant];
        jitterValue();
        distA[index] = game.frameCount+amount;
        flagsC[index]++;
        if(flagsC[index] >= formCount)
        {
            flagsC[index] = 0;
            // countG must be nonzero, and countF+countG-1 must stay below 9, the size of
            // formations; (nextInt()&0xf) gives 0 to 15.
            flagsB[index] = (byte)(countF+(game.random.nextInt()&0xf)%countG);
        }
    }

    final void assignShots()
    {
        for(index = 0; index < 3; index++)
        {
            // Precedence: a side is served only when it has a target or a pending request, and
            // only once its timer distC has passed.
            if(groupTarget[index] == -1 && !pendingFlags[index] || distC[index] >= game.frameCount)
                continue;
            // Takes the first free entry of the 10-entry queue. If all are busy, no entry is made,
            // but the timer below is still reset.
            for(index2 = 0; index2 < 10; index2++)
                if(actionQueue[index2] == 0)
                {
                    actionQueue[index2] = 1;
                    auxA[index2] = (byte)index;
                    break;
                }
            if(pendingFlags[index])
            {
                pendingFlags[index] = false;
                // A pending request fires once; the sentinel keeps this timer from expiring again.
                distC[index] = 2147000000;
            } else
            {
                cooldown = 20;
                amount = bestTimes[index]*costPerUnit[variant];
                jitterValue();
                distC[index] = game.frameCount+amount;
            }
        }
    }

    /**
     * Gathers free units of side auxA[index] into slots index*3 to index*3+2.
     */
    final void collectLinks()
    {
        rotation = 0;
        rangeSize = 0;
        tmpB = index*3;
        for(index2 = 0; index2 < 3; index2++)
        {
            auxG[index2] = -1;
            auxH[index2] = -1;
            auxI[index2] = 0;
            auxJ[index2] = 0;
        }

        auxB[index] = 0;
        for(index2 = 51; index2 <= 100; index2++)
        {
            if(game.hitPoints[index2] <= 0)
                continue;
            if(game.unitSide[index2] != auxA[index] || game.unitSlot[index2] != -1)
                continue;
            // Only units in state 0 are gathered, so units already on an order are not regrouped.
            byte tile = game.mapTiles[index2];
            if(tile != 0)
                continue;
            if(game.unitTypes[index2] == GameWorld.typeCodes[5] || game.unitTypes[index2] == GameWorld.typeCodes[6])
                continue;
            auxB[index]++;
            // Units are dealt three per slot in turn, wrapping after slot 2, so seven units give
            // 3, 3 and 1. auxG and auxH keep the position of the last unit placed in each slot.
            tmpC = tmpB+rotation;
            game.unitSlot[index2] = (byte)tmpC;
            auxG[tmpC] = game.linkTileX[index2];
            auxH[tmpC] = game.linkTileY[index2];
            rangeSize++;
            if(rangeSize >= 3)
            {
                rangeSize = 0;
                rotation++;
                if(rotation >= 3)
                    rotation = 0;
            }
        }

        // State 2 means units were gathered; 0 frees the queue entry.
        if(auxB[index] > 0)
        {
            actionQueue[index] = 2;
            return;
        } else
        {
            actionQueue[index] = 0;
            return;
        }
    }

    /**
     * Picks a cell for group index and a neighbouring step toward its target, sends the members
     * there, and sets the group's deadline.
     */
    final void planPath()
    {
        targetX = -1;
        targetY = -1;
        for(index2 = 0; index2 < 3; index2++)
        {
            if(auxG[index*3+index2] == -1)
                continue;
            byte slotX = auxG[index*3+index2];
            // Pixel positions fall into 20-pixel cells, so x 47 lies in cell 2.
            targetX = slotX / 20;
            byte slotY = auxH[index*3+index2];
            targetY = slotY / 20;
            break;
        }

        if(targetX == -1 || targetY == -1)
        {
            actionQueue[index] = 0;
            return;
        }
        rangeSize = (game.random.nextInt()&0xf)%2;
        tmpB = (game.random.nextInt()&0xf)%2;
        bestDist = 0xf4240;
        bestDistB = 0xf4240;
        auxC[index] = -1;
        auxD[index] = -1;
        bestX = -1;
        bestY = -1;
        for(index2 = 0; index2 < 6; index2++)
        {
            for(subIndex = 0; subIndex < 6; subIndex++)
            {
                // rangeSize and tmpB pick a forward or reverse scan order at random, so ties in
                // distance are not always broken the same way.
                cellX = moveOrderA[rangeSize][index2];
                cellY = moveOrderB[tmpB][subIndex];
                if(cellX >= game.cursorMode || cellY >= game.pulse)
                    continue;
                countCells();
                // distSq is read here as countCells left it; this method does not set it before
                // this line.
                if(canGo > 0 && distSq < bestDistB)
                {
                    bestDistB = distSq;
                    bestX = cellX;
                    bestY = cellY;
                }
                if(hasRoad > 0)
                {
                    distSq = (cellX-targetX)*(cellX-targetX)+(cellY-targetY)*(cellY-targetY);
                    if(distSq < bestDist)
                    {
                        bestDist = distSq;
                        auxC[index] = cellX;
                        auxD[index] = cellY;
                    }
                }
            }

        }

        // By precedence this reads as: no road cell found, or (the draw hits and a fallback
        // exists). The draw hits for 0, 3, 6, 9, 12 and 15, which is 6 of 16 values. With no road
        // cell and no fallback, auxC stays -1, because bestX is -1.
        if(auxC[index] == -1 || (game.random.nextInt()&0xf)%3 == 0 && bestX != -1)
        {
            auxC[index] = (byte)bestX;
            auxD[index] = (byte)bestY;
        }
        bestDist = 0xf4240;
        if(auxC[index] == targetX && auxD[index] == targetY)
        {
            auxE[index] = (byte)targetX;
            auxF[index] = (byte)targetY;
        } else
        {
            auxE[index] = -1;
            auxF[index] = -1;
            // A step is valid only to one of the eight neighbours whose direction bit is set in
            // frameDataE for this level. The one nearest the target wins, and -1 remains when none
            // qualifies.
            for(index2 = 0; index2 < 8; index2++)
            {
                diffX = auxC[index]+dirDx[rangeSize][index2];
                diffY = auxD[index]+dirDy[rangeSize][index2];
                if(diffX < 0 || diffX >= game.cursorMode || diffY < 0 || diffY >= game.pulse)
                    continue;
                if((frameDataE[game.level][diffY*game.cursorMode+diffX]&bitMasks[rangeSize][index2]) == 0)
                    continue;
                distSq = (diffX-targetX)*(diffX-targetX)+(diffY-targetY)*(diffY-targetY);
                if(distSq < bestDist)
                {
                    bestDist = distSq;
                    auxE[index] = (byte)diffX;
                    auxF[index] = (byte)diffY;
                }
            }

        }
        // scatter the group's three destinations inside the chosen cell
        for(index2 = 0; index2 < 3; index2++)
        {
            // (0..15) >> 1 gives 0 to 7, so cell 2 yields positions 46 to 53, kept off the cell
            // border.
            offsetX[index2] = (byte)(auxE[index]*20+6+((game.random.nextInt()&0xf) >> 1));
            offsetY[index2] = (byte)(auxF[index]*20+6+((game.random.nextInt()&0xf) >> 1));
        }

        tmpC = 0;
        for(index2 = 51; index2 <= 100; index2++)
        {
            rangeSize = index*3;
            if(game.hitPoints[index2] <= 0)
                continue;
            if(game.unitSlot[index2] >= rangeSize && game.unitSlot[index2] < rangeSize+3)
            {
                game.mapVisited[index2] = offsetX[game.unitSlot[index2]-rangeSize];
                game.mapParent[index2] = offsetY[game.unitSlot[index2]-rangeSize];
                game.mapTiles[index2] = 1;
                game.mapFlags[index2] = 1;
                tmpB = game.attackPowers[game.unitTypes[index2]];
                if(tmpC < tmpB)
                    tmpC = tmpB;
            }
        }

        diffX = targetX-auxE[index];
        diffX *= 17;
        diffY = targetY-auxF[index];
        diffY *= 17;
        if(diffX == 0 && diffY == 0)
            deadlines[index] = game.frameCount-1;
        else
        {
            if(diffX < 0)
                diffX = -diffX;
            if(diffY < 0)
                diffY = -diffY;
            if(diffX > diffY)
                rangeSize = diffX;
            else
                rangeSize = diffY;
            // approximate distance, scaled by the slowest unit of the group
            tmpB = (diffX*diffX+diffY*diffY)/rangeSize+(diffX+diffY) >> 1;
            // tmpC is the largest attackPowers value among the group's live members. With one
            // straight cell and tmpC 2, the deadline is 17*3 = 51 frames ahead.
            deadlines[index] = game.frameCount+tmpB*(tmpC+1);
        }
        actionQueue[index] = 3;
    }

    /**
     * After the deadline passes, refreshes each slot's target from the objects listed in the
     * planned cell.
     */
    final void chooseRetarget()
    {
        if(deadlines[index] < game.frameCount)
        {
            rangeSize = index*3;
            // Stored targets are wiped at most once per refresh window (amount 200 before
            // jitterValue), which forces a fresh search.
            if(offsetsQ[index] < game.frameCount)
            {
                cooldown = 40;
                amount = 200;
                jitterValue();
                offsetsQ[index] = game.frameCount+amount;
                auxI[rangeSize] = 0;
                auxI[rangeSize+1] = 0;
                auxI[rangeSize+2] = 0;
            }
            cellX = auxC[index];
            cellY = auxD[index];
            countCells();
            // If countCells sets neither flag for the planned cell, the group drops back to state
            // 2 so that planPath runs again.
            if(hasRoad > 0 || canGo > 0)
            {
                for(index2 = 0; index2 < 3; index2++)
                {
                    retargetFlags[index2] = false;
                    bestDist = 0xf4240;
                    // positive entries point at units, negative ones at buildings
                    if(auxI[rangeSize+index2] > 0)
                    {
                        tmpB = auxI[rangeSize+index2];
                        tmpC = game.hitPoints[tmpB];
                        tmpD = game.pageIndex[tmpB];
                    } else
                    {
                        tmpB = -auxI[rangeSize+index2];
                        tmpC = game.buildingHealth[tmpB];
                        tmpD = game.buildingGroup[tmpB];
                    }
                    // Reads as (slot has units and target is dead) or no target or a stored group
                    // mismatch. The mismatch catches an index that now belongs to a different
                    // object.
                    if(auxK[rangeSize+index2] > 0 && tmpC <= 0 || tmpB == 0 || tmpD != auxJ[rangeSize+index2])
                    {
                        retargetFlags[index2] = true;
                        auxI[index2] = 0;
                        auxJ[index2] = 0;
                        for(subIndex = 0; subIndex < 50; subIndex++)
                        {
                            tmpB = game.unitSlotsB[cellY][cellX][subIndex];
                            if(tmpB == 0)
                                break;
                            if(game.buildingHealth[tmpB] <= 0)
                                continue;
                            diffX = game.spawnX[tmpB];
                            diffY = game.spawnY[tmpB];
                            deltaX = diffX-auxG[rangeSize+index2];
                            deltaY = diffY-auxH[rangeSize+index2];
                            distSq = deltaX*deltaX+deltaY*deltaY;
                            if(distSq < bestDist)
                            {
                                bestDist = distSq;
                                auxI[rangeSize+index2] = (byte)-tmpB;
                                auxJ[rangeSize+index2] = game.buildingGroup[tmpB];
                                auxL[rangeSize+index2] = 1;
                                changed = true;
                            }
                        }

                        // A unit replaces the nearest building unless that building is closer by
                        // 140 squared pixels or more. When no building was found, the bar is
                        // 1000140.
                        bestDist += 140;
                        for(subIndex = 0; subIndex < 50; subIndex++)
                        {
                            tmpB = game.slotMap[cellY][cellX][subIndex];
                            if(tmpB == 0)
                                break;
                            if(game.hitPoints[tmpB] <= 0)
                                continue;
                            diffX = game.linkTileX[tmpB];
                            diffY = game.linkTileY[tmpB];
                            deltaX = diffX-auxG[rangeSize+index2];
                            deltaY = diffY-auxH[rangeSize+index2];
                            distSq = deltaX*deltaX+deltaY*deltaY;
                            if(distSq < bestDist)
                            {
                                bestDist = distSq;
                                auxI[rangeSize+index2] = (byte)tmpB;
                                auxJ[rangeSize+index2] = game.pageIndex[tmpB];
                                auxL[rangeSize+index2] = 1;
                                changed = true;
                            }
                        }

                    }
                }

                if(changed)
                    applyLinks();
            } else
            {
                actionQueue[index] = 2;
            }
        }
    }

    // puts the side's idle units inside the square around (centerX, centerY) into state 6 with the given target
    final void markArea(int centerX, int centerY, byte radius, byte sideIndex, byte targetIndex)
    {
        try
        {
            // Each side owns 50 unit slots after slotStartA. An index out of range ends the scan
            // silently through the catch.
            for(int k = game.slotStartA[sideIndex]+1; k < game.slotStartA[sideIndex]+50+1; k++)
            {
                if(game.hitPoints[k] <= 0)
                    continue;
                byte tile = game.mapTiles[k];
                if(tile != 0)
                {
                    byte otherTile = game.mapTiles[k];
                    if(otherTile != 5)
                        continue;
                }
                // The comparisons are strict: radius 30 covers offsets -29 to 29 on each axis.
                if(game.linkTileX[k]-centerX <= -radius || game.linkTileX[k]-centerX >= radius || game.linkTileY[k]-centerY <= -radius || game.linkTileY[k]-centerY >= radius)
                    continue;
                byte[] tiles = game.mapTiles;
                tiles[k] = 6;
                byte[] flags = game.mapFlags;
                flags[k] = 1;
                game.mapDistance[k] = targetIndex;
            }

        }
        catch(Exception exception) { }
    }

    final void resetCounts()
    {
        try
        {
            active = true;
            for(loopI2 = 0; loopI2 < 10; loopI2++)
            {
                auxB[loopI2] = 0;
                loopSlot = loopI2*3;
                auxK[loopSlot] = 0;
                auxK[loopSlot+1] = 0;
                auxK[loopSlot+2] = 0;
                auxG[loopSlot] = -1;
                auxG[loopSlot+1] = -1;
                auxG[loopSlot+2] = -1;
                auxH[loopSlot] = -1;
                auxH[loopSlot+1] = -1;
                auxH[loopSlot+2] = -1;
                auxL[loopSlot] = 0;
                auxL[loopSlot+1] = 0;
                auxL[loopSlot+2] = 0;
            }

            // Rebuilds the per-slot counts (auxK) and per-group totals (auxB, slot/3) from the
            // unit table, skipping units whose slot is -1.
            for(loopI2 = 51; loopI2 <= 100; loopI2++)
            {
                loopSlot = game.unitSlot[loopI2];
                if(game.hitPoints[loopI2] > 0)
                {
                    if(loopSlot > -1)
                    {
                        auxK[loopSlot]++;
                        auxB[loopSlot/3]++;
                        auxG[loopSlot] = game.linkTileX[loopI2];
                        auxH[loopSlot] = game.linkTileY[loopI2];
                    }
                }
            }

        }
        catch(Exception exception) { }
    }

    final void applyLinks()
    {
        try
        {
            loopJ2 = 51;
            while(loopJ2 <= 100) 
            {
                loopUnit = game.unitSlot[loopJ2];
                // State 2 carries a unit index in mapDistance and state 4 a building index; a zero
                // target leaves the unit unchanged.
                if(game.hitPoints[loopJ2] > 0 && loopUnit > -1 && auxL[loopUnit] == 1)
                    if(auxI[loopUnit] > 0)
                    {
                        game.mapDistance[loopJ2] = auxI[loopUnit];
                        game.mapTiles[loopJ2] = 2;
                        game.mapFlags[loopJ2] = 1;
                    } else 
                    if(auxI[loopUnit] < 0)
                    {
                        game.mapDistance[loopJ2] = (byte)-auxI[loopUnit];
                        game.mapTiles[loopJ2] = 4;
                        game.mapFlags[loopJ2] = 1;
                    }
                loopJ2++;
            }
        }
        catch(Exception exception) { }
    }

    final void findLink()
    {
        try
        {
            foundIndex = -1;
            for(searchIndex = 51; searchIndex <= 100;  searchIndex++)
            {
                if(strict)
                {
                    if(game.buildingKinds[ searchIndex] == 1 && game.buildingSide[ searchIndex] == side && game.buildingHealth[ searchIndex] != 0 && kind == game.unitKind[ searchIndex])
                    {
                        foundIndex = (byte) searchIndex;
                        return;
                    }
                } else
                if(game.buildingKinds[ searchIndex] == 1 && game.buildingSide[ searchIndex] == side && game.buildingHealth[ searchIndex] != 0 && kind == game.unitKind[ searchIndex])
                {
                    // Buildings are matched in index order, so an unclaimed building at a lower
                    // index is claimed before a tagged one further on is reached.
                    if(game.buildingTag[ searchIndex] == tag)
                    {
                        foundIndex = (byte) searchIndex;
                        return;
                    }
                    // an untagged building of this side is claimed with the tag
                    if(game.buildingTag[ searchIndex] == side*-1-1)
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

    boolean retargetFlags[] = {
        false, false, false
    };

    int deltaX;
    int deltaY;
    final void pickFormation()
    {
        try
        {
            // Only the first side without a target is set up per call; the return ends the loop.
            for(slotI = 0; slotI < 3; slotI++)
            {
                if(groupTarget[slotI] != -1)
                    continue;
                minCost = 120;
                // The scan starts at the side's own position in the pattern and stops early at
                // cost 0. If no cell costs under 120, bestSide and bestKind keep their earlier
                // values.
                for(patIndex = slotI; patIndex < menuTree[patternIndex].length; patIndex++)
                {
                    packedIndex = menuTree[patternIndex][patIndex];
                    splitPacked();
                    cellX = indexMod6;
                    cellY = indexDiv6;
                    countCells();
                    if(costHere < minCost)
                    {
                        minCost = costHere;
                        bestSide = indexMod6;
                        bestKind = indexDiv6;
                        if(costHere == 0)
                            break;
                    }
                }

                if(easy)
                    groupTarget[slotI] = (byte)((game.random.nextInt()&0xf)%1);
                else
                    groupTarget[slotI] = (byte)(1+(game.random.nextInt()&0xf)%1);
                edgeA[slotI] = bestSide;
                edgeB[slotI] = bestKind;
                flagsA[slotI] = 0;
                bestCosts[slotI] = 0;
                flagsW[slotI] = 0;
                phaseA[slotI] = 0;
                stepCounts[slotI] = 1;
                // queueX needs a 0 terminator. phaseA ends as the number of queued entries, and
                // flagsW counts those in the chosen cell; without the terminator, the catch leaves
                // phaseA at 0.
                for(patIndex = 0; game.queueX[patIndex] != 0; patIndex++)
                {
                    byte slotX = game.queueX[patIndex];
                    bestSide = (byte)(slotX / 20);
                    byte slotY = game.queueY[patIndex];
                    bestKind = (byte)(slotY / 20);
                    if(bestSide == edgeA[slotI] && bestKind == edgeB[slotI])
                        flagsW[slotI]++;
                }

                phaseA[slotI] = patIndex;
                return;
            }

        }
        catch(Exception exception) { }
    }
}
