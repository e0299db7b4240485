package unnamed;

public final class GameScreen extends BaseCanvas implements Runnable
{
    int slotCount;
    int cooldownCount;
    int keyState;
    int tickCount;
    int heroCount;
    int frameCount;
    int score;
    byte[] levelData2;
    final byte[][] animSequences;
    byte[] tileKinds;
    boolean running;
    int[] settings;
    static byte lastMode;
    static byte difficulty2;
    static boolean[] levelUnlocked;
    static final byte[][] levelData;
    static boolean settingsLoaded;
    byte[][] tileOverlay;
    boolean repaintNeeded;
    byte actionFlags;
    int listStart;
    int[] entityFlags;
    int bonus;
    String[] labels;
    int enemyTotal;
    static boolean hardMode;
    int level;
    boolean locked;
    boolean[] flags;
    int[] blinkTimers;
    int[] blinkPeriods;
    boolean gameOver;
    byte nextState;
    boolean canUndo;
    boolean[] targetSwapped;
    byte[] targetOf;
    static int screenHeight;
    byte[] lives;
    boolean[] hasMoved;
    int menuSel;
    int[] moveResults;
    boolean[] keys;
    boolean drawReady;
    byte[][] tileMap;
    int mapRows;
    int mapCols;
    boolean dirty;
    boolean twoPlayer;
    boolean bonusDisabled;
    byte fallbackId;
    int activeIndex;
    byte[] partner;
    boolean hasHelp;
    int spawnCooldown;
    int respawnBase;
    int maxPathLen;
    int chaseLimit;
    int[] counters;
    byte[] extraTiles;
    short[] extraX;
    short[] extraY;
    static boolean soundEnabled;
    byte[] animFrames2;
    short drawCount;
    int[] drawIds;
    int[] drawPosX;
    int[] drawPosY;
    boolean frozen;
    int countdown;
    int respawnTimer;
    int combo;
    byte phase;
    int blastPower;
    byte[][] activeEffects;
    short[] startX;
    short[] startY;
    short[][] actionCounts;
    byte[] randomSlots;
    int exitState;
    int lastY;
    boolean[] respawned;
    short[] stepProgress;
    int offsetX;
    int offsetY;
    short bonusId;
    byte[] facing;
    byte[] states;
    BitmapFont font;
    int extraCount;
    static byte animPhase;
    byte[][][] paths;
    byte[] cellType;
    byte[] animDirs;
    short[] pathIndex;
    byte[] bombTimer;
    int cellHeight;
    int cellWidth;
    byte[] baseIds;
    byte[] blinkModes;
    short[] stepCounts;
    byte[] blinkTimer2;
    short[] routeX;
    int[] goalX;
    short[] posX;
    short[] routeY;
    int[] goalY;
    short[] posY;

    private void handleInput()
    {
        // After game over only key 5 is read, and it drops labels and entityFlags.
        if(gameOver)
        {
            if(!keys[5])
                return;
            keys[5] = false;
            labels = null;
            entityFlags = null;
            return;
        }

        // While phase 1 plays in two-player mode, this screen and the next are bypassed and the
        // keys go to normal play handling.
        if(drawReady && (!twoPlayer || phase != 1))
        {
            if(keys[5])
            {
                keys[5] = false;
                nextState = 11;
            }
            return;
        }

        if(canUndo && (!twoPlayer || phase != 1))
        {
            if(keys[5])
            {
                keys[5] = false;
                nextState = 2;
            }
            if(keys[4])
            {
                keys[4] = false;
                nextState = 13;
            }
            return;
        }

        // Cleared on each call so the flags describe only this tick's input. Keys are set false
        // after use so a held press acts once.
        actionFlags = 0;
        if(keys[5] || keys[8])
        {
            nextState = 4;
            keys[5] = false;
            keys[8] = false;
            actionFlags = 32;
            return;
        }

        // phase indexes the player being handled. Without lives, or while locked, input stops
        // here.
        if(locked || lives[phase] <= 0)
            return;

        if(keys[18])
        {
            keys[18] = false;
            if(!twoPlayer || phase != 1)
            {
                int action = -1;
                if(actionCounts[phase][11] != 0)
                    action = 11;
                else if(actionCounts[phase][12] != 0)
                    action = 12;

                switch(action)
                {
                    case -1:
                        return;

                    case 11:
                        if(bonusId < 0)
                            placeItem(phase);
                        break;

                    case 12:
                        if(exitState < 0)
                            centerOn(phase);
                        break;

                    default:
                        break;
                }
                // Only action 11 or 12 reaches here. The charge is spent even when bonusId or
                // exitState stops the effect from firing.
                actionCounts[phase][action] = 0;
            }
            actionFlags |= 64;
        }
        hasMoved[phase] = false;
        // These keys block movement only after hasMoved was cleared, so the unit counts as
        // standing still.
        if(keys[9])
            return;
        if(keys[11])
            return;
        if(keys[15])
            return;
        if(keys[17])
            return;
        // buff 8 swaps each direction with its opposite
        int dir = -1;
        // Keys are checked in the order 2, 3, 0, 1. With several held, the last one decides dir,
        // while actionFlags collects a bit for each.
        if(keys[2])
        {
            dir = 1;
            if(actionCounts[phase][8] != 0)
            {
                dir = 3;
                actionFlags |= 2;
            }
            else
                actionFlags |= 1;
        }
        if(keys[3])
        {
            dir = 3;
            if(actionCounts[phase][8] != 0)
            {
                dir = 1;
                actionFlags |= 1;
            }
            else
                actionFlags |= 2;
        }
        if(keys[0])
        {
            dir = 2;
            if(actionCounts[phase][8] != 0)
            {
                dir = 0;
                actionFlags |= 8;
            }
            else
                actionFlags |= 4;
        }
        if(keys[1])
        {
            dir = 0;
            if(actionCounts[phase][8] != 0)
            {
                dir = 2;
                actionFlags |= 4;
            }
            else
                actionFlags |= 8;
        }
        if(keys[6])
        {
            tryActivate(phase);
            actionFlags |= 16;
        }
        if(dir < 0)
            return;

        // With slot 9 set, the unit only turns when moveAlongPath allows it and does not move this
        // tick.
        if(actionCounts[phase][9] != 0)
        {
            if(moveAlongPath(phase))
                facing[phase] = (byte)dir;
            return;
        }
        hasMoved[phase] = true;
        byte d = facing[phase];
        // Directions 0 and 2 pair up, as do 1 and 3. A difference of 0 or 2 means the same axis,
        // so the sprite moves at once. A difference of 1 or 3 is a turn, which must pass
        // moveAlongPath first.
        switch(abs(d - dir))
        {
            case 0:
            case 2:
                moveSprite(phase, (byte)dir, cellType[phase]);
                break;

            default:
                if(moveAlongPath(phase))
                    moveSprite(phase, (byte)dir, cellType[phase]);
        }
    }

    private void removeUnit(int unit)
    {
        // A count of exactly 1 in slot 10 absorbs the hit: the count is used up and the unit
        // blinks instead of losing a life.
        if(actionCounts[unit][10] == 1)
        {
            actionCounts[unit][10] = 0;
            blinkTimer2[unit] = 3;
            return;
        }

        spawnAt(posX[unit], posY[unit], blastPower);
        lives[unit]--;
        flushSound();
        if(GameScreen.soundEnabled && !bonusDisabled)
            playSound(1);

        // This check must run before the loop below clears slot 4 and the rest.
        if(actionCounts[unit][4] != 0)
        {
            byte i = -1;
            markArea(i, moveResults[unit]);
        }

        for(int i = 0; i < actionCounts[unit].length; i++)
            actionCounts[unit][i] = 0;

        for(int i = 0; i < 4; i++)
            activeEffects[unit][i] = -1;

        if(lives[unit] == 0)
        {
            // - all players are dead -
            int n = 0;
            // Lives are summed over all heroes, and the round ends only when none has any left.
            for(int i = 0; i < heroCount; i++)
                n += lives[i];
            if(n == 0)
            {
                if(GameScreen.soundEnabled)
                    playSound(4);
                canUndo = true;
                dirty = true;
                frozen = true;
            }
            // -1 marks the unit as out. updateChaser and updateHunter then switch their victim to
            // the other player.
            bombTimer[unit] = -1;
            return;
        }
        placeMonster(unit);
        respawned[unit] = true;
    }

    private void runSplash()
    {
        if(!gameOver)
            return;

        // Cases fall through on purpose, so one call can pass through several phases. Phase 1
        // scrolls countdown up 3 pixels a tick until the text is off the top. Phase 2 scrolls the
        // label list up from screenHeight by 2 pixels a tick, advancing listStart each time a line
        // leaves the screen, and ends after the last label.
        switch(menuSel)
        {
            case 0:
                menuSel++;
            case 1:
                countdown -= 3;
                if(countdown + font.getHeight() > 0)
                    return;
                bonus = screenHeight;
                listStart = 0;
                menuSel++;
            case 2:
            {
                bonus -= 2;
                int lineHeight = font.getHeight() + 2;
                if(bonus + lineHeight > 0)
                    return;
                bonus += lineHeight;
                listStart++;
                if(listStart < labels.length)
                    return;

                menuSel++;
                break;
            }
            default:
                break;
        }
    }

    /**
     * True when the gap is strictly less than the summed radii. With first 10, second 16 and radii
     * 3 and 3, the gap 6 equals the range, so it returns false.
     */
    private static boolean isNear(int first, int second, int radiusA, int radiusB)
    {
        int distance = first - second;
        int range = radiusA + radiusB;
        if(distance < 0)
            distance = -distance;
        if(distance < range)
            return true;
        return false;
    }

    private void resetState()
    {
        // canUndo is read here before it is cleared below. Slot 0 is always reset, and slot 1
        // survives unless canUndo was set.
        int start = 2;
        if(canUndo)
            start = 0;

        for(int i = 0; i < heroCount; i++)
        {
            actionCounts[i][0] = 0;
            for(int j = start; j < actionCounts[i].length; j++)
                actionCounts[i][j] = 0;
        }

        // Always two rows of four, regardless of heroCount. -1 marks an empty effect slot.
        activeEffects = new byte[2][4];
        for(int i = 0; i < 4; i++)
        {
            activeEffects[0][i] = -1;
            activeEffects[1][i] = -1;
        }

        bonusId = -1;
        exitState = -1;
        lastY = -1;
        dirty = false;
        canUndo = false;
        gameOver = false;
        frozen = false;
        drawReady = false;
        hasHelp = false;
        combo = 0;
        respawnTimer = 0;
    }

    /**
     * State machine stepped once per call. 0 plans a route to a goal, 1 loads the next [direction,
     * length] segment, 2 walks it, 3 and 4 activate and then escape, and 5 picks a random
     * direction. 6 to 8 repeat walk, activate and escape, each falling back to 0 to replan.
     */
    private void updateGoalSeeker(int unit)
    {
        switch(states[unit])
        {
            case 0:
            {
                int target = 0;
                // In hard mode each unit has its own goal, flipped to the other one while
                // targetSwapped is set. The +1 aims at the cell right of and below the goal's
                // stored origin.
                if(hardMode)
                {
                    target = targetOf[unit];
                    if(targetSwapped[target])
                        target ^= 1;
                }
                paths[unit] = findPath(posX[unit] / cellWidth, posY[unit] / cellHeight, goalX[target] + 1, goalY[target] + 1, maxPathLen);
                if(paths[unit] == null)
                {
                    states[unit] = 5;
                    return;
                }
                pathIndex[unit] = 0;
                states[unit] = 1;
                return;
            }

            case 1:
                if(pathIndex[unit] >= paths[unit].length)
                {
                    states[unit] = 5;
                    return;
                }
                facing[unit] = paths[unit][pathIndex[unit]][0];
                stepCounts[unit] = (short)paths[unit][pathIndex[unit]][1];
                stepProgress[unit] = 0;
                pathIndex[unit]++;
                states[unit] = 2;
                return;

            case 2:
                switch(advanceMove(unit))
                {
                    case 0:
                        return;
                    case 1:
                        states[unit] = 1;
                        return;
                    case 2:
                        states[unit] = 3;
                        return;
                    case 3:
                        states[unit] = 5;
                        break;
                    default:
                        break;
                }
                return;

            case 3:
                if(!tryActivate(unit))
                    return;
                states[unit] = 4;
                return;

            case 4:
                if(!findEscapePath(unit))
                {
                    states[unit] = 0;
                    return;
                }
                states[unit] = 2;
                return;

            case 5:
                chooseRandomDirection(unit);
                break;

            case 6:
                switch(advanceMove(unit))
                {
                    case 0:
                        return;
                    case 1:
                        states[unit] = 0;
                        return;
                    case 2:
                        states[unit] = 7;
                        return;
                    case 3:
                        states[unit] = 0;
                        break;
                    default:
                        break;
                }
                return;

            case 7:
                if(!tryActivate(unit))
                    return;
                states[unit] = 8;
                return;

            case 8:
                if(!findEscapePath(unit))
                {
                    states[unit] = 0;
                    return;
                }
                break;

            default:
                return;
        }
        // Only cases 5 and 8 reach here.
        states[unit] = 6;
    }

    /**
     * Same states as updateGoalSeeker. Case 0 here weighs a route to the goal against one to a
     * living player, both capped at 100. A finished route replans instead of wandering.
     */
    private void updateChaser(int unit)
    {
        switch(states[unit])
        {
            case 0:
            {
                byte[][][] candidates = new byte[2][][];
                int target = 0;
                if(hardMode)
                {
                    target = targetOf[unit];
                    if(targetSwapped[target])
                        target ^= 1;
                }
                candidates[0] = findPath(posX[unit] / cellWidth, posY[unit] / cellHeight, goalX[target] + 1, goalY[target] + 1, 100);
                int victim = 0;
                if(twoPlayer)
                {
                    victim = partner[unit];
                    if(bombTimer[victim] < 0)
                        victim ^= 1;
                }
                candidates[1] = findPath(posX[unit] / cellWidth, posY[unit] / cellHeight, posX[victim] / cellWidth, posY[victim] / cellHeight, 100);
                if(candidates[0] == null && candidates[1] == null)
                {
                    states[unit] = 5;
                    return;
                }
                // total length of each candidate route
                int[] lengths = new int[2];
                for(int i = 0; i < 2; i++)
                {
                    if(candidates[i] != null)
                    {
                        int count = candidates[i].length;
                        for(int j = 0; j < count; j++)
                            lengths[i] += candidates[i][j][1];
                    }
                }
                int chosen = 0;
                // && binds tighter than ||. The victim route wins when the goal route is missing
                // or has zero total length, or when both exist and it is strictly shorter. Ties
                // keep the goal route.
                if(lengths[0] == 0 || lengths[0] > lengths[1] && candidates[1] != null)
                    chosen = 1;
                // cut the chosen route to at most chaseLimit cells
                int limit = this.chaseLimit;
                int steps = 0;
                int total = 0;
                int count = candidates[chosen].length;
                for(int i = 0; i < count; i++)
                {
                    steps++;
                    if((total += candidates[chosen][i][1]) >= limit)
                        break;
                }
                paths[unit] = new byte[steps][2];
                int walked = 0;
                for(int i = 0; i < steps; i++)
                {
                    int stepLength = candidates[chosen][i][1];
                    int end = stepLength + walked;
                    if(end >= limit)
                        stepLength = limit - walked;
                    walked = end;
                    paths[unit][i][0] = candidates[chosen][i][0];
                    paths[unit][i][1] = (byte)stepLength;
                }
                pathIndex[unit] = 0;
                states[unit] = 1;
                return;
            }

            case 1:
                if(pathIndex[unit] >= paths[unit].length)
                {
                    states[unit] = 0;
                    return;
                }
                facing[unit] = paths[unit][pathIndex[unit]][0];
                stepCounts[unit] = (short)paths[unit][pathIndex[unit]][1];
                stepProgress[unit] = 0;
                pathIndex[unit]++;
                states[unit] = 2;
                return;

            case 2:
                switch(advanceMove(unit))
                {
                    case 0:
                        return;
                    case 1:
                        states[unit] = 1;
                        return;
                    case 2:
                        states[unit] = 3;
                        return;
                    case 3:
                        states[unit] = 5;
                        break;
                    default:
                        break;
                }
                return;

            case 3:
                if(!tryActivate(unit))
                    return;
                states[unit] = 4;
                return;

            case 4:
                if(!findEscapePath(unit))
                {
                    states[unit] = 0;
                    return;
                }
                states[unit] = 2;
                return;

            case 5:
                chooseRandomDirection(unit);
                break;

            case 6:
                switch(advanceMove(unit))
                {
                    case 0:
                        return;
                    case 1:
                        states[unit] = 0;
                        return;
                    case 2:
                        states[unit] = 7;
                        return;
                    case 3:
                        states[unit] = 0;
                        break;
                    default:
                        break;
                }
                return;

            case 7:
                if(!tryActivate(unit))
                    return;
                states[unit] = 8;
                return;

            case 8:
                if(!findEscapePath(unit))
                {
                    states[unit] = 0;
                    return;
                }
                break;

            default:
                return;
        }
        states[unit] = 6;
    }

    /**
     * Same states as updateGoalSeeker, with the route aimed at a living player's cell instead of a
     * goal.
     */
    private void updateHunter(int unit)
    {
        switch(states[unit])
        {
            case 0:
            {
                int victim = 0;
                if(twoPlayer)
                {
                    victim = partner[unit];
                    if(bombTimer[victim] < 0)
                        victim ^= 1;
                }
                paths[unit] = findPath(posX[unit] / cellWidth, posY[unit] / cellHeight, posX[victim] / cellWidth, posY[victim] / cellHeight, maxPathLen);
                if(paths[unit] == null)
                {
                    states[unit] = 5;
                    return;
                }
                pathIndex[unit] = 0;
                states[unit] = 1;
                return;
            }

            case 1:
                if(pathIndex[unit] >= paths[unit].length)
                {
                    states[unit] = 5;
                    return;
                }
                facing[unit] = paths[unit][pathIndex[unit]][0];
                stepCounts[unit] = (short)paths[unit][pathIndex[unit]][1];
                stepProgress[unit] = 0;
                pathIndex[unit]++;
                states[unit] = 2;
                return;

            case 2:
                switch(advanceMove(unit))
                {
                    case 0:
                        return;
                    case 1:
                        states[unit] = 1;
                        return;
                    case 2:
                        states[unit] = 3;
                        return;
                    case 3:
                        states[unit] = 5;
                        break;
                    default:
                        break;
                }
                return;

            case 3:
                if(!tryActivate(unit))
                    return;
                states[unit] = 4;
                return;

            case 4:
                if(!findEscapePath(unit))
                {
                    states[unit] = 0;
                    return;
                }
                states[unit] = 2;
                return;

            case 5:
                chooseRandomDirection(unit);
                break;

            case 6:
                switch(advanceMove(unit))
                {
                    case 0:
                        return;
                    case 1:
                        states[unit] = 0;
                        return;
                    case 2:
                        states[unit] = 7;
                        return;
                    case 3:
                        states[unit] = 0;
                        break;
                    default:
                        break;
                }
                return;

            case 7:
                if(!tryActivate(unit))
                    return;
                states[unit] = 8;
                return;

            case 8:
                if(!findEscapePath(unit))
                {
                    states[unit] = 0;
                    return;
                }
                break;

            default:
                return;
        }
        states[unit] = 6;
    }

    /**
     * On result 1 or 3 a new random direction is chosen. Result 2 leads to activation and then an
     * escape attempt.
     */
    private void updateWanderer(int unit)
    {
        switch(states[unit])
        {
            case 0:
                switch(advanceMove(unit))
                {
                    case 0:
                        return;
                    case 1:
                    case 3:
                        chooseRandomDirection(unit);
                        return;
                    case 2:
                        states[unit] = 1;
                        break;
                    default:
                        break;
                }
                return;

            case 1:
                if(!tryActivate(unit))
                    return;
                states[unit] = 2;
                return;

            case 2:
                if(!findEscapePath(unit))
                    chooseRandomDirection(unit);
                states[unit] = 0;
                break;

            default:
                break;
        }
    }

    /**
     * The resource is read as raw level bytes despite its name. Each read below advances c, so the
     * order of the reads is the data layout and must not change.
     */
    private void loadLevel()
    {
        String name = "/hl";
        if(hardMode)
            name += "0_";
        byte[] b = readResource(name + animPhase + ".png", -1);

        int c = 0;
        enemyTotal = b[c];
        c++;

        // Level 0 caps enemies at 4 before the two-player doubling, so there are at most 8 there.
        if(level == 0 && enemyTotal > 4)
            enemyTotal = 4;

        if(twoPlayer)
            enemyTotal = enemyTotal << 1;

        slotCount = b[c];
        c++;

        routeX = new short[slotCount];
        routeY = new short[slotCount];
        animDirs = new byte[slotCount];

        // Route points are stored in cells and converted to pixels here. startX and startY below
        // stay in cells.
        for(int i = 0; i < slotCount; i++)
        {
            routeX[i] = (short)((b[c] * cellWidth) + offsetX);
            c++;
            routeY[i] = (short)((b[c] * cellHeight) + offsetY);
            animDirs[i] = -1;
            c++;
        }

        spawnCooldown = 50;
        activeIndex = 0;

        levelData2 = new byte[5];
        keyState = 0;
        int mult = 1;
        if(twoPlayer)
            mult = 2;
        for(int i = 1; i < 5; i++)
        {
            // The product is cast to byte, so a value above 63 doubled in two-player mode wraps
            // negative. Slot 0 is never filled.
            byte b2 = (byte)(b[c] * mult);
            levelData2[i] = b2;
            keyState += b2;
            c++;
        }

        if(level == 0)
        {
            // On level 0 the slot 4 share is merged into slot 2.
            levelData2[2] += levelData2[4];
            levelData2[4] = 0;
        }

        int lowCount = 12;
        int highCount = 32;

        switch(level)
        {
            case 0:
                lowCount = 8;
                highCount = 20;
                break;

            case 1:
                lowCount = 10;
                highCount = 26;
                break;

            default:
                break;
        }
        // 16.16 fixed point interpolation between lowCount and highCount over 34 levels
        keyState = lowCount + ((highCount - lowCount) * ((animPhase << 16) / 34) + 32768 >> 16);
        // Kept in 1..32 because randomSlots is sized by keyState and randomBelow(keyState) needs a
        // positive bound.
        if(keyState < 1)
            keyState = 1;
        if(keyState > 32)
            keyState = 32;
        cooldownCount = enemyTotal + heroCount;
        fallbackId = pickRandomOption();

        animFrames2 = new byte[5];
        for(int i = 0; i < 5; i++)
        {
            animFrames2[i] = b[c];
            c++;
        }

        // Early phases reuse frame 0 for entry 2: always on level 0, below phase 6 in hard mode,
        // and below phase 11 otherwise.
        if(level == 0)
            animFrames2[2] = animFrames2[0];
        else if(hardMode)
        {
            if(animPhase < 6)
                animFrames2[2] = animFrames2[0];
        }
        else if(animPhase < 11)
            animFrames2[2] = animFrames2[0];

        // These two reads keep c aligned with the layout.
        respawnBase = b[c] << 8;
        c++;
        respawnBase += b[c];
        c++;
        int divisor = 34;
        if(hardMode)
            divisor = 13;
        // 1500 / divisor is integer division: 44 normally and 115 in hard mode. At animPhase 10
        // that gives 1560 or 850.
        respawnBase = 2000 - (animPhase * (1500 / divisor));

        baseIds = new byte[14];
        for(int i = 0; i < 14; i++)
        {
            byte b2 = b[c];
            if(b2 > 0)
                baseIds[i] = 0;
            else
                baseIds[i] = -1;
            c++;
        }
        // The last entry is always -1, whatever the data says.
        baseIds[13] = -1;

        // two bytes are skipped
        c++;
        c++;

        startX = new short[heroCount];
        startY = new short[heroCount];
        for(int i = 0; i < heroCount; i++)
        {
            startX[i] = (short)b[c];
            c++;
            startY[i] = (short)b[c];
            c++;
        }

        int activeCount;
        // 1048576 is 16 << 16, so this is 1 + animPhase * 16 / divisor rounded down. With
        // animPhase 17 and divisor 34 that gives 1 + 8 = 9. It is capped at keyState so the slot
        // draw below can always finish.
        if((activeCount = 1 + (animPhase * 1048576 / divisor >> 16)) > keyState)
            activeCount = keyState;
        randomSlots = new byte[keyState];
        for(int i = 0; i < keyState; i++)
            randomSlots[i] = -1;
        // Marks activeCount distinct slots with 0, redrawing until a free one turns up. v must
        // stay below keyState or the array index throws.
        for(int i = 0; i < activeCount; i++)
        {
            int v = randomBelow(keyState);
            while(randomSlots[v] >= 0)
                v = randomBelow(keyState);
            randomSlots[v] = 0;
        }
    }

    /**
     * Rebuilds both draw lists from scratch on each call and also advances the animated tiles in
     * tileMap, so each call is one animation step. The lists need room for mapCols * mapRows
     * entries.
     */
    private void buildItems()
    {
        extraCount = 0;
        drawCount = 0;

        for(int x = 0, xOffset = 0; x < mapCols; x++, xOffset += cellWidth)
        {
            for(int y = 0, yOffset = 0; y < mapRows; y++, yOffset += cellHeight)
            {
                byte tile = tileMap[x][y];

                if(tile == 0)
                    continue;

                // tiles 11..14 cycle as an animation
                if(tile > 10 && tile < 15)
                {
                    tile++;
                    if(tile == 15)
                        tile = 11;
                    tileMap[x][y] = tile;
                }

                // The advanced tile value is the one recorded. Tiles 23 and 32 go to the extra
                // list, all others to the main one.
                if(tile == 23 || tile == 32)
                {
                    extraTiles[extraCount] = tile;
                    extraX[extraCount] = (short)xOffset;
                    extraY[extraCount] = (short)yOffset;
                    extraCount++;
                }
                else
                {
                    drawIds[drawCount] = tile;
                    drawPosX[drawCount] = xOffset;
                    drawPosY[drawCount] = yOffset;
                    drawCount++;
                }
            }
        }
    }

    /**
     * Mode 0 gives a one-tick true pulse every blinkPeriods[i] ticks, and mode 1 a one-tick false
     * gap. With period 5 the flag flips on ticks 5, 10 and 15. A period below 1 never matches, and
     * other modes leave the flag unchanged while the timer still counts.
     */
    private void updateBlink()
    {
        for(int i = 0; i < flags.length; i++)
        {
            blinkTimers[i]++;

            switch(blinkModes[i])
            {
                case 0:
                    flags[i] = false;
                    if(blinkPeriods[i] == blinkTimers[i])
                    {
                        flags[i] = true;
                        blinkTimers[i] = 0;
                    }
                    break;

                case 1:
                    flags[i] = true;
                    if(blinkPeriods[i] == blinkTimers[i])
                    {
                        flags[i] = false;
                        blinkTimers[i] = 0;
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
