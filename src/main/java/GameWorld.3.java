import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that holds the unit route planner. Each route slot holds at most 50 cells: the
 * planners stop writing at 50 and keep the length in pathLengths.
 */
public final class GameWorld extends GameCanvas implements Runnable
{
    boolean running = false;
    boolean paused = false;
    boolean loaded = false;

    boolean busy2 = false;

    byte [][] collisionMap;

    /**
     * The fixed seed makes the sequence of pattern choices the same on every run.
     */
    Random random = new Random(123456);

    // Pathfinding
    byte unitIndex;
    byte unitType;
    byte[] linkTileX;
    byte[] linkTileY;
    byte[] pathLength;
    byte[] pathStep;
    final byte[] hitHeights; // indexed by unitType
    byte[] mapVisited;
    byte[] mapParent;
    byte[] mapMarks;
    byte[] mapStates;
    byte selectedY;
    byte selectedX;
    byte endX;
    byte endY;
    byte stepDirX;
    byte stepDirY;
    byte majorDirX;
    byte majorDirY;
    byte walkX; // must be signed
    byte walkY; // must be signed
    int minDelta;
    int maxDelta;
    int stepIter;
    int patternIdx;
    int cellCount;
    int scratchA;
    int scratchB;
    int scratchC;
    int scratchD;
    int deltaX;
    int deltaY;
    int absDeltaX;
    int absDeltaY;

    byte savedLength;
    byte savedLastX;
    byte savedLastY;
    byte [][] pathX;
    byte [][] pathY;
    byte [] pathLengths;
    byte[] blockedCounts;
    byte bestBlocked;
    byte r1;
    byte r2;
    byte chosenRoute;
    byte bestPattern;
    byte backupRoute;
    boolean fallbackUsed;

    byte [] pathStatus;
    byte [] pathFlags;
    byte chosenPattern;
    byte pathCount;

    /**
     * Each row gives, for route slots 0..2, the shape to build: 0 is straight then diagonal, 1 is
     * diagonal then straight, 2 is a direct line. An entry outside 0..2 builds nothing, so that
     * slot keeps length 0 and no blocked cells, and it then counts as clear.
     */
    final byte[][] patterns;
    byte pathBlocked2;
    byte startStep;
    byte stepCount;
    byte mergedCount;
    boolean limitReached;
    int curStep;
    int sweepIdx;
    int probeIdx;
    int curX;
    int curY;
    int pendingCurX;
    int pendingCurY;
    byte routeMode;
    int bestCost;
    int prevCellX;
    int prevCellY;
    int curCellX;
    int curCellY;
    int blockCode;

    boolean blockFound;
    byte keepUpTo;
    byte resumeFrom;
    byte mergeEnd;
    byte mergeStart;

    /**
     * Plans the current unit's route from its tile to its target. Candidates are built in slot
     * order and the first one with no blocked cell wins. If none is clear, the least blocked one
     * is taken and handed to resolveBlockedRoute.
     */
    final void planMove() {
        pathBlocked2 = 0;
        startStep = 0;
        limitReached = false;

        selectedY = linkTileX[unitIndex];
        selectedX = linkTileY[unitIndex];
        endX = mapVisited[unitIndex];
        endY = mapParent[unitIndex];

        mapMarks[unitIndex] = mapVisited[unitIndex];
        mapStates[unitIndex] = mapParent[unitIndex];

        // clear old paths
        pathLengths[0] = pathLengths[1] = pathLengths[2] = 0;
        blockedCounts[0] = blockedCounts[1] = blockedCounts[2] = 0;

        deltaX = endX - selectedY;
        deltaY = endY - selectedX;

        pathLength[unitIndex] = 0;
        pathStep[unitIndex] = 0;

        absDeltaX = deltaX;
        absDeltaY = deltaY;

        if (absDeltaX < 0)
        {
            absDeltaX = -1 * deltaX;
        }
        if (absDeltaY < 0)
        {
            absDeltaY = -1 * deltaY;
        }

        if (deltaX > 0)
        {
            stepDirX = 1;
        }
        else if (deltaX < 0)
        {
            stepDirX = -1;
        }
        else if (deltaX == 0)
        {
            stepDirX = 0;
        }

        if (deltaY > 0)
        {
            stepDirY = 1;
        }
        else if (deltaY < 0)
        {
            stepDirY = -1;
        }
        else if (deltaY == 0)
        {
            stepDirY = 0;
        }

        // On a tie the y axis becomes the major axis. With equal deltas maxDelta - minDelta is 0,
        // so the straight leg is empty.
        if (absDeltaX > absDeltaY)
        {
            minDelta = absDeltaY;
            maxDelta = absDeltaX;
            majorDirX = stepDirX;
            majorDirY = 0;
        }
        else
        {
            minDelta = absDeltaX;
            maxDelta = absDeltaY;
            majorDirX = 0;
            majorDirY = stepDirY;
        }
        // & 0xf gives 0..15, so % 3 gives 0..2, with 0 a little more likely (6 of 16, against 5
        // each).
        chosenPattern = (byte) ((random.nextInt() & 0xf) % 3);
        pathCount = 3;
        bestPattern = -1;
        // Any exception ends candidate building at that point.
        try
        {
            for (patternIdx = 0; patternIdx < pathCount; ++patternIdx) {

                if (patterns[chosenPattern][patternIdx] == 0) {
                    cellCount = 0;
                    walkX = selectedY;
                    walkY = selectedX;
                    blockedCounts[patternIdx] = 0;
                    stepIter = 0;
                    // Shape 0 is a straight leg and then a diagonal leg, maxDelta cells in all.
                    // Example: delta (5,2) takes 3 steps along x, then 2 diagonal steps, and ends
                    // on the target.
                    while (stepIter < maxDelta - minDelta && cellCount < 50) {
                        walkX += majorDirX;
                        walkY += majorDirY;
                        pathX[patternIdx][cellCount] = (byte) walkX;
                        pathY[patternIdx][cellCount] = (byte) walkY;
                        if (getTileValue(pathY[patternIdx][cellCount], pathX[patternIdx][cellCount]) != 0) {
                            blockedCounts[patternIdx]++;
                        }
                        cellCount++;
                        ++stepIter;
                    }
                    stepIter = 0;
                    while (stepIter < minDelta && cellCount < 50) {
                        walkX += stepDirX;
                        walkY += stepDirY;
                        pathX[patternIdx][cellCount] = (byte) walkX;
                        pathY[patternIdx][cellCount] = (byte) walkY;
                        if (getTileValue(pathY[patternIdx][cellCount], pathX[patternIdx][cellCount]) != 0) {
                            blockedCounts[patternIdx]++;
                        }
                        cellCount++;
                        ++stepIter;
                    }
                    pathLengths[patternIdx] = (byte) cellCount;
                }

                if (patterns[chosenPattern][patternIdx] == 1) {
                    cellCount = 0;
                    walkX = selectedY;
                    walkY = selectedX;
                    blockedCounts[patternIdx] = 0;
                    stepIter = 0;
                    // Shape 1 uses the same two legs in reverse order.
                    while (stepIter < minDelta && cellCount < 50) {
                        walkX += stepDirX;
                        walkY += stepDirY;
                        pathX[patternIdx][cellCount] = (byte) walkX;
                        pathY[patternIdx][cellCount] = (byte) walkY;
                        if (getTileValue(pathY[patternIdx][cellCount], pathX[patternIdx][cellCount]) != 0) {
                            blockedCounts[patternIdx]++;
                        }
                        cellCount++;
                        ++stepIter;
                    }
                    stepIter = 0;
                    while (stepIter < maxDelta - minDelta && cellCount < 50) {
                        walkX += majorDirX;
                        walkY += majorDirY;
                        pathX[patternIdx][cellCount] = (byte) walkX;
                        pathY[patternIdx][cellCount] = (byte) walkY;
                        if (getTileValue(pathY[patternIdx][cellCount], pathX[patternIdx][cellCount]) != 0) {
                            blockedCounts[patternIdx]++;
                        }
                        cellCount++;
                        ++stepIter;
                    }
                    pathLengths[patternIdx] = (byte) cellCount;
                }

                if (patterns[chosenPattern][patternIdx] == 2) {
                    cellCount = 0;
                    blockedCounts[patternIdx] = 0;
                    // straight line, computed in fixed point (x100)
                    if (absDeltaX > absDeltaY) {
                        scratchA = endX + stepDirX;
                        scratchB = 100 * (endY - selectedX);
                        scratchC = endX - selectedY;
                        scratchD = 100 * selectedX;
                        // The loop stops one step past endX, so the target column is included.
                        for (stepIter = selectedY + stepDirX; stepIter != scratchA && cellCount < 50; stepIter += stepDirX) {
                            int projX = stepIter;
                            int projY = (projX - selectedY) * scratchB / scratchC + scratchD;
                            pathX[patternIdx][cellCount] = (byte) projX;
                            pathY[patternIdx][cellCount] = (byte) (projY / 100);
                            if (getTileValue(pathY[patternIdx][cellCount], pathX[patternIdx][cellCount]) != 0) {
                                blockedCounts[patternIdx]++;
                            }
                            cellCount++;
                        }
                    } else if (absDeltaX < absDeltaY) {
                        scratchA = endY + stepDirY;
                        scratchB = 100 * (endX - selectedY);
                        scratchC = endY - selectedX;
                        scratchD = 100 * selectedY;
                        for (stepIter = selectedX + stepDirY; stepIter != scratchA && cellCount < 50; stepIter += stepDirY) {
                            int projY = stepIter;
                            int projX = (projY - selectedX) * scratchB / scratchC + scratchD;
                            pathX[patternIdx][cellCount] = (byte) (projX / 100);
                            pathY[patternIdx][cellCount] = (byte) projY;
                            if (getTileValue(pathY[patternIdx][cellCount], pathX[patternIdx][cellCount]) != 0) {
                                blockedCounts[patternIdx]++;
                            }
                            cellCount++;
                        }
                    } else if (absDeltaX == absDeltaY) {
                        stepIter = 1;
                        while (stepIter <= absDeltaX && cellCount < 50) {
                            pathX[patternIdx][cellCount] = (byte) (selectedY + stepDirX * stepIter);
                            pathY[patternIdx][cellCount] = (byte) (selectedX + stepDirY * stepIter);
                            if (getTileValue(pathY[patternIdx][cellCount], pathX[patternIdx][cellCount]) != 0) {
                                blockedCounts[patternIdx]++;
                            }
                            cellCount++;
                            stepIter++;
                        }
                    }

                    pathLengths[patternIdx] = (byte) cellCount;
                }
                // The first clear candidate wins, and later slots keep the zero length set above.
                if (blockedCounts[patternIdx] == 0) {
                    bestPattern = (byte) patternIdx;
                    break;
                }
            }
        } catch (Exception e) { }

        if (bestPattern == -1) {
            fallbackUsed = true;
            // 100 is more than any 50-cell path can count, so some slot is always picked. Ties
            // keep the lower index.
            bestBlocked = 100;

            // no clear path: take the least blocked one
            for (patternIdx = 0; patternIdx < pathCount; ++patternIdx) {
                if (blockedCounts[patternIdx] < bestBlocked) {
                    bestPattern = (byte) patternIdx;
                    bestBlocked = blockedCounts[patternIdx];
                }
            }
        } else {
            fallbackUsed = false;
        }
        savedLength = pathLengths[bestPattern];
        if (savedLength > 0) {
            savedLastX = pathX[bestPattern][pathLengths[bestPattern] - 1];
            savedLastY = pathY[bestPattern][pathLengths[bestPattern] - 1];
        } else {
            savedLastX = linkTileX[unitIndex];
            savedLastY = linkTileY[unitIndex];
        }
        // Trim blocked cells off the end, so the route ends on a free cell.
        while (pathLengths[bestPattern] > 0 &&
                getTileValue(pathY[bestPattern][pathLengths[bestPattern] - 1],
                        pathX[bestPattern][pathLengths[bestPattern] - 1]) != 0) {
            pathLengths[bestPattern]--;
    }
        if (pathLengths[bestPattern] > 0) {
            mapMarks[unitIndex] = pathX[bestPattern][pathLengths[bestPattern] - 1];
            mapStates[unitIndex] = pathY[bestPattern][pathLengths[bestPattern] - 1];
        } else {
            mapMarks[unitIndex] = linkTileX[unitIndex];
            mapStates[unitIndex] = linkTileY[unitIndex];
        }
        // If trimming moved the end point farther than hitHeights[unitType] from where the
        // untrimmed path ended, the untrimmed path is kept. Example: an end of (10,10) trimmed
        // back to (7,10) is 9 away squared, so it is restored when the height is 2 (squared 4).
        if (savedLength != pathLengths[bestPattern]) {
            scratchA = mapMarks[unitIndex] - savedLastX;
            scratchB = mapStates[unitIndex] - savedLastY;
            if (scratchA * scratchA + scratchB * scratchB > hitHeights[unitType] * hitHeights[unitType]) {
                pathLengths[bestPattern] = savedLength;
                mapMarks[unitIndex] = savedLastX;
                mapStates[unitIndex] = savedLastY;
    }
        }
        // Only a route that still has blocked cells goes through detour resolution.
        if (fallbackUsed) {
        resolveBlockedRoute();
    }
        // Write back the target that was read at entry.
        mapVisited[unitIndex] = endX;
        mapParent[unitIndex] = endY;
        swapUnitPaths();
}

    /**
     * Walks bestPattern from startStep. Each time the route enters a blocked cell, it searches two
     * detours into the other two slots and splices the better one in. It ends with a pass that
     * drops cells that can be skipped. The slots swap roles as it goes; bestPattern always names
     * the current route.
     */
    final void resolveBlockedRoute() {
        stepCount = 0;
        curStep = startStep;
        pathBlocked2 = 0;
        // If only the last cell is left and it is blocked, give up: the unit's destination falls
        // back to its own tile.
        if (curStep == pathLengths[bestPattern] - 1) {
            if (getTileValue(pathY[bestPattern][pathLengths[bestPattern] - 1], pathX[bestPattern][pathLengths[bestPattern] - 1]) != 0) {
                pathBlocked2 = 1;
                mapMarks[unitIndex] = linkTileX[unitIndex];
                mapStates[unitIndex] = linkTileY[unitIndex];
                pathLengths[bestPattern] = (byte) curStep;
            }
        }
        while (curStep < pathLengths[bestPattern] && pathBlocked2 == 0) {
            blockFound = false;
            // With limitReached set, at most one detour is made per call.
            if (limitReached && stepCount > 0) {
                break;
            }
            if (bestPattern == 0) {
                r1 = 1;
                r2 = 2;
            } else if (bestPattern == 1) {
                r1 = 0;
                r2 = 2;
            } else if (bestPattern == 2) {
                r1 = 0;
                r2 = 1;
            }
            // r1 and r2 are the two slots other than bestPattern, used as scratch space for the
            // detours.
            pathLengths[r1] = pathLengths[r2] = 0;
            try {
                scratchA = getTileValue(pathY[bestPattern][curStep], pathX[bestPattern][curStep]);
                // A detour is needed only where the path steps from a free cell into a blocked
                // one. prevCell is that last free cell, or the unit's start tile at step 0.
                if (curStep > 0) {
                    if (scratchA != 0) {
                        int prevTile = getTileValue(pathY[bestPattern][curStep - 1], pathX[bestPattern][curStep - 1]);
                        if (prevTile == 0) {
                            blockCode = -102;
                            prevCellX = pathX[bestPattern][curStep - 1];
                            prevCellY = pathY[bestPattern][curStep - 1];
                            blockFound = true;
                        }
                    }
                } else if (scratchA != 0) {
                    blockCode = -102;
                    prevCellX = selectedY;
                    prevCellY = selectedX;
                    blockFound = true;
                }
            } catch (Exception e) {
            }
            if (blockFound) {
                ++stepCount;
                try {
                    curCellX = pathX[bestPattern][curStep];
                    curCellY = pathY[bestPattern][curStep];
                    mergeStart = (byte) (curStep - 1);
                    // The 25-cell window keeps the marks between -102 and -126, which fits the
                    // byte that pathFlags stores.
                    mergeEnd = (byte) (curStep + 25);
                    if (mergeEnd > pathLengths[bestPattern]) {
                        mergeEnd = pathLengths[bestPattern];
                    }
                    // temporarily mark the free cells ahead on the map
                    for (sweepIdx = curStep; sweepIdx < mergeEnd; ++sweepIdx) {
                        if (getTileValue(pathY[bestPattern][sweepIdx], pathX[bestPattern][sweepIdx]) == 0) {
                            collisionMap[pathY[bestPattern][sweepIdx]][pathX[bestPattern][sweepIdx]] =
                                    (byte) (-102 - (sweepIdx - curStep));
                        }
                    }
                } catch (Exception e2) {
                }
                bestCost = blockCode;
                curX = prevCellX;
                curY = prevCellY;
                pendingCurX = curCellX;
                pendingCurY = curCellY;
                // Each search has its own try, so the clean-up below runs even if a search throws.
                try {
                    routeMode = 0;
                    chosenRoute = r1;
                    searchPath();
                    pathFlags[chosenRoute] = (byte) bestCost;
                } catch (Exception e3) {
                }
                bestCost = blockCode;
                curX = prevCellX;
                curY = prevCellY;
                pendingCurX = curCellX;
                pendingCurY = curCellY;
                try {
                    routeMode = 1;
                    chosenRoute = r2;
                    searchPath();
                    pathFlags[chosenRoute] = (byte) bestCost;
                } catch (Exception e4) {
                }
                // Clear the marks before the map is used again. Marks were only put on free cells,
                // so writing 0 restores them.
                try {
                    for (sweepIdx = curStep; sweepIdx < mergeEnd; ++sweepIdx) {
                        if (collisionMap[pathY[bestPattern][sweepIdx]][pathX[bestPattern][sweepIdx]] <= -102) {
                            collisionMap[pathY[bestPattern][sweepIdx]][pathX[bestPattern][sweepIdx]] = 0;
                        }
                    }
                } catch (Exception e5) {
                }
                try {
                    // If both statuses are 0, the shorter detour wins and r2 takes ties. Status 1
                    // beats any other nonzero status, again with r2 on a tie. If both are 2 or 3,
                    // cut the route just before the obstacle and stop.
                    if (pathStatus[r1] == 0 && pathStatus[r2] == 0) {
                        if (pathLengths[r1] < pathLengths[r2]) {
                            chosenRoute = r1;
                        } else if (pathLengths[r2] <= pathLengths[r1]) {
                            chosenRoute = r2;
                        }
                    } else if (pathStatus[r1] == 0 && pathStatus[r2] != 0) {
                        chosenRoute = r1;
                    } else if (pathStatus[r2] == 0 && pathStatus[r1] != 0) {
                        chosenRoute = r2;
                    } else if (pathStatus[r1] != 0 && pathStatus[r2] != 0) {
                        if (pathStatus[r1] == 1) {
                            chosenRoute = r1;
                        }
                        if (pathStatus[r2] == 1) {
                            chosenRoute = r2;
                        }
                        if ((pathStatus[r1] == 2 || pathStatus[r1] == 3) &&
                                (pathStatus[r2] == 2 || pathStatus[r2] == 3)) {
                            pathLengths[bestPattern] = (byte) (mergeStart + 1);
                            pathBlocked2 = 1;
                            break;
                        }
                    }
                    keepUpTo = mergeStart;
                    // pathFlags holds -102 - k, so this works out to mergeStart + 1 + k = curStep
                    // + k, the index of the route cell the detour reached. Example: curStep 8 with
                    // code -105 gives 11.
                    resumeFrom = (byte) (keepUpTo + 1 + -1 * (pathFlags[chosenRoute] - -102));
                    if (chosenRoute == r1) {
                        backupRoute = r2;
                    } else {
                        backupRoute = r1;
                    }
                    // splice: path start, detour, rest of the path
                    mergedCount = 0;
                    // Splice into the third slot: the route up to the last free cell, then the
                    // detour, then the route from the rejoin cell on.
                    for (sweepIdx = 0; sweepIdx <= keepUpTo && mergedCount < 50; ++sweepIdx) {
                        pathX[backupRoute][mergedCount] = pathX[bestPattern][sweepIdx];
                        pathY[backupRoute][mergedCount] = pathY[bestPattern][sweepIdx];
                        ++mergedCount;
                    }
                    for (sweepIdx = 0; sweepIdx < pathLengths[chosenRoute] && mergedCount < 50; ++sweepIdx) {
                        pathX[backupRoute][mergedCount] = pathX[chosenRoute][sweepIdx];
                        pathY[backupRoute][mergedCount] = pathY[chosenRoute][sweepIdx];
                        ++mergedCount;
                    }
                    // After the ++curStep below, scanning resumes at the first cell after the
                    // detour.
                    curStep = mergedCount - 1;
                    for (sweepIdx = resumeFrom; sweepIdx < pathLengths[bestPattern] && mergedCount < 50; ++sweepIdx) {
                        pathX[backupRoute][mergedCount] = pathX[bestPattern][sweepIdx];
                        pathY[backupRoute][mergedCount] = pathY[bestPattern][sweepIdx];
                        ++mergedCount;
                    }
                    pathLengths[backupRoute] = mergedCount;
                    bestPattern = backupRoute;
                } catch (Exception e6) {
                }
            }
            ++curStep;
        }
        // drop cells that can be skipped
        try {
            backupRoute = chosenRoute;
            mergedCount = 0;
            if (pathLengths[bestPattern] > 1) {
                pathX[backupRoute][mergedCount] = pathX[bestPattern][0];
                pathY[backupRoute][mergedCount] = pathY[bestPattern][0];
                ++mergedCount;
                if (pathLengths[bestPattern] > 2) {
                    curStep = 0;
                    sweepIdx = 1;
                    probeIdx = 2;
                    while (probeIdx < pathLengths[bestPattern]) {

                        scratchA = pathX[bestPattern][curStep] - pathX[bestPattern][probeIdx];
                        scratchB = pathY[bestPattern][curStep] - pathY[bestPattern][probeIdx];
                        if (pathX[bestPattern][probeIdx] == pathX[bestPattern][sweepIdx] &&
                                pathY[bestPattern][probeIdx] == pathY[bestPattern][sweepIdx]) {
                            ++probeIdx;
                            sweepIdx = probeIdx - 1;
                        } else if ((scratchA >= -1 && scratchA <= 1) &&
                                (scratchB >= -1 && scratchB <= 1)) {
                            ++probeIdx;
                            sweepIdx = probeIdx - 1;
                        } else {
                            pathX[backupRoute][mergedCount] = pathX[bestPattern][sweepIdx];
                            pathY[backupRoute][mergedCount] = pathY[bestPattern][sweepIdx];
                            ++probeIdx;
                            sweepIdx = probeIdx - 1;
                            ++mergedCount;
                            // The cell just kept becomes the new anchor.
                            curStep = probeIdx - 2;
                        }
                    }
                }
                // The last cell of the route is always kept.
                if (pathX[bestPattern][pathLengths[bestPattern] - 1] != pathX[backupRoute][mergedCount - 1] ||
                        pathY[bestPattern][pathLengths[bestPattern] - 1] != pathY[backupRoute][mergedCount - 1]) {
                    pathX[backupRoute][mergedCount] = pathX[bestPattern][pathLengths[bestPattern] - 1];
                    pathY[backupRoute][mergedCount] = pathY[bestPattern][pathLengths[bestPattern] - 1];
                    ++mergedCount;
                }
                pathLengths[backupRoute] = mergedCount;
                bestPattern = (byte) backupRoute;
            }
        } catch (Exception e7) {
        }
    }

}
