package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    int moveDx;
    int moveDy;
    byte entityCount;
    static int frameCount;
    int cooldownCount;
    int keyState;
    int stage;
    int heroCount;
    int blastCount;
    final byte[][] animFrames;
    byte[] rawData;
    Image offscreen;
    boolean loaded;
    final short[] shortValues;
    int[] intValues;
    static byte mode;
    byte[][] levelData;
    boolean redraw;
    int[] entityStep;
    int[] palette;
    int textWidth;
    String[] texts;
    int enemyTotal;
    static boolean hardMode;
    int textIndex;
    byte[] codeSequence;
    boolean repaintNeeded;
    int scrollX;
    int scrollY;
    int stepsPerMove;
    boolean[] flags;
    boolean canUndo;
    boolean[] doneFlags;
    boolean[] activeFlags;
    byte[] lives;
    int selection;
    int[] moveResults;
    byte[][] tileMap;
    byte[] blockedIds;
    int mapRows;
    int mapCols;
    boolean dirty;
    boolean twoPlayer;
    boolean bonusDisabled;
    int activeIndex;
    int marginX;
    int marginY;
    int spawnCooldown;
    int respawnBase;
    int fontScale;
    int[] frameData;
    static boolean soundEnabled;
    short drawCount;
    int[] drawPosX;
    int[] drawPosY;
    boolean frozen;
    short[] dropTimers;
    int respawnTimer;
    int blastPower;
    int codeLength;
    boolean[][] hitFlags;
    static int screenWidth;
    byte[][] activeEffects;
    int[] entityX;
    int[] entityY;
    byte alertLevel;
    byte[] cooldowns;
    short[][] actionCounts;
    int exitState;
    int lastY;
    short[][] tileFlags;
    short[][] glyphMetrics;
    int offsetX;
    int offsetY;
    byte[] drawDir;
    byte[] facing;
    int menuIndex;
    byte[] frameIdx;
    int lastDX;
    short[][] fontMetrics;
    byte[] hitPoints;
    byte[] baseFacing;
    int lives2;
    byte[] cellSlot;
    byte[] cellUsed;
    byte[] cellType;
    byte[] animDirs;
    byte[] effectType;
    byte[] projectileKind;
    byte[] bombTimer;
    int cellHeight;
    int cellWidth;
    int blinkTimer;
    short[] flagsX;
    int inputDir;
    byte[] animState;
    int lastMoveDX;
    byte[] hurtState;
    byte[] bombStuck;
    int clipX;
    short[] dropX;
    short[] effectX;
    int exitX;
    int cameraX;
    int[] bombX;
    short[] posX;
    short[] dropY;
    short[] effectY;
    int exitY;
    int cameraY;
    int[] bombY;
    short[] posY;

    private void parseCodes(String str) {
        int length = str.length();
        this.codeSequence = new byte[length];
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            // ':' becomes 14, and digits '0' to '9' become 4 to 13. Other characters are not
            // checked.
            this.codeSequence[i] = (byte) (c == ':' ? 14 : (c - '0' + 4));
        }
        // This is fontMetrics[2][4] per character plus 1 between each pair. Example: 5 and 4
        // characters give 23. An empty string gives -1.
        this.codeLength = this.fontMetrics[2][4] * length + (length - 1);
    }

    private void tickCooldowns() {
        for (int i = 0; i < this.cooldownCount; i++) {
            // Only non-zero entries count down, so a timer that reaches 0 stays there.
            if (this.cooldowns[i] != 0) {
                byte[] bArr = this.cooldowns;
                bArr[i] = (byte) (bArr[i] - 1);
            }
        }
    }

    private void stepPhase() {
        // menuIndex steps 0, 1, 2, 3, -1. Step 0 sets things up, step 1 slides in 2 pixels per
        // call down to screenWidth - 20 (10 calls), step 2 holds, and step 3 slides back out to
        // screenWidth and ends with lives2 -1. A negative inputDir during the slide-in or the hold
        // starts the slide-out.
        switch (this.menuIndex) {
            case -1:
                return;
            case 0:
                this.clipX = screenWidth;
                switch (this.inputDir) {
                    case 0:
                        this.lives2 = 1;
                        break;
                    case 1:
                        this.lives2 = 2;
                        break;
                    case 2:
                        this.lives2 = 1;
                        break;
                    case 3:
                        this.lives2 = 1;
                        break;
                    default:
                        break;
                }
                this.menuIndex = 1;
                return;
            case 1:
                if (this.inputDir < 0) {
                    this.menuIndex = 3;
                    return;
                }
                this.clipX -= 2;
                if (this.clipX < screenWidth - 20) {
                    this.clipX = screenWidth - 20;
                    this.menuIndex = 2;
                    return;
                }
                break;
            case 2:
                switch (this.inputDir) {
                    case -1:
                        this.menuIndex = 3;
                        return;
                    case 0:
                        this.lives2 = 1;
                        return;
                    case 1:
                        this.lives2 = 2;
                        return;
                    case 2:
                        // This toggles lives2 between 1 and 2 (1→0→1→2, 2→1→0→1). The first toggle
                        // happens at once when blinkTimer is 0, and after that every 5 calls.
                        if (this.blinkTimer == 0) {
                            this.lives2--;
                            this.lives2 ^= 1;
                            this.lives2++;
                            this.blinkTimer = 5;
                        }
                        this.blinkTimer--;
                        return;
                    case 3:
                        // This flips the low bit of lives2 every 5 calls, so 1 and 0 alternate.
                        if (this.blinkTimer == 0) {
                            this.lives2 ^= 1;
                            this.blinkTimer = 5;
                        }
                        this.blinkTimer--;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                this.clipX += 2;
                if (this.clipX < screenWidth) {
                    return;
                }
                this.lives2 = -1;
                this.menuIndex = -1;
                break;
            default:
                break;
        }
    }

    private void updateEffects(int player) {
        // blockedIds lists which actionCounts entries are timers. Each one counts down to 0 and
        // acts once on reaching it; entries already at 0 are left alone.
        for (int idx = 0; idx < this.blockedIds.length; idx++) {
            byte effect = this.blockedIds[idx];
            if (this.actionCounts[player][effect] != 0) {
                short[] sArr = this.actionCounts[player];
                sArr[effect] = (short) (sArr[effect] - 1);
                if (this.actionCounts[player][effect] == 0) {
                    switch (effect) {
                        case 4:
                            // This reduces to: in a two-player game outside hard mode, markArea is
                            // skipped while the other player's effect 4 is still counting.
                            // Otherwise it runs as soon as this player's count ends.
                            if (!hardMode && this.twoPlayer && (!this.twoPlayer || this.actionCounts[player ^ 1][effect] != 0)) {
                                break;
                            }
                            markArea((byte) -1, this.moveResults[player]);
                            break;
                        case 9:
                            this.facing[player] = this.baseFacing[player];
                            break;
                        default:
                            break;
                    }
                    // Effects 3 to 9 occupy one of slots 1 to 3 of activeEffects. Slot 0 is never
                    // searched.
                    if (effect > 2 && effect < 10) {
                        int slot = 1;
                        while (slot < 4 && this.activeEffects[player][slot] != effect) {
                            slot++;
                        }
                        this.activeEffects[player][slot] = -1;
                    }
                }
            }
        }
        for (int idx = 0; idx < this.effectType.length; idx++) {
            // effectType -1 marks a free drop slot. An active drop frees its slot when its timer
            // reaches 0.
            if (this.effectType[idx] >= 0) {
                short[] sArr = this.dropTimers;
                sArr[idx] = (short) (sArr[idx] - 1);
                if (this.dropTimers[idx] == 0) {
                    this.effectType[idx] = -1;
                }
            }
        }
    }

    private void updateAllEffects() {
        for (int i = 0; i < this.heroCount; i++) {
            updateEffects(i);
        }
    }

    private void advanceAnimations() {
        for (int i = 0; i < this.entityCount; i++) {
            byte b = this.animState[i];
            if (b >= 0) {
                byte[] bArr = this.frameIdx;
                bArr[i] = (byte) (bArr[i] + 1);
                // animState -1 means idle. frameIdx is not reset here.
                if (this.frameIdx[i] >= this.animFrames[b].length) {
                    this.animState[i] = -1;
                }
            }
        }
    }

    private void moveEntities() {
        for (int i = 0; i < this.entityCount; i++) {
            byte speed = this.cellUsed[i];
            if (speed != 0) {
                byte owner = this.cellSlot[i];
                byte ownerType = this.bombTimer[owner];
                int x = this.effectX[i];
                int y = this.effectY[i];
                int cellX = x / this.cellWidth;
                int cellY = y / this.cellHeight;
                int moveX = 0;
                int moveY = 0;
                int stepX = 0;
                int stepY = 0;
                int sideX = 0;
                int sideY = 0;
                byte dir = this.drawDir[i];
                switch (dir) {
                    case 0:
                        moveY = speed;
                        stepY = 1;
                        sideX = -1;
                        break;
                    case 1:
                        moveX = -speed;
                        stepX = -1;
                        sideY = -1;
                        break;
                    case 2:
                        moveY = -speed;
                        stepY = -1;
                        sideX = -1;
                        break;
                    case 3:
                        moveX = speed;
                        stepX = 1;
                        sideY = -1;
                        break;
                    default:
                        break;
                }
                int newX = x + moveX;
                int newY = y + moveY;
                int newCellX = newX / this.cellWidth;
                int newCellY = newY / this.cellHeight;
                // This counts the cells to check, including the start cell; only one axis changes
                // for a given direction. Example: with cellWidth 8, x 14 and speed 6 give newX 20,
                // the cell goes from 1 to 2, and 2 cells are checked.
                int cells = abs(newCellX - cellX);
                if (cells == 0) {
                    cells = abs(newCellY - cellY);
                }
                cells++;
                boolean stopped = false;
                boolean hitWall = false;
                boolean deflect = false;
                // Integer division truncates toward zero, so a position just off the left or top
                // edge (for example -3 / 8 = 0) would still fall in cell 0. Such shots are stopped
                // here with no tile check.
                if (newX < 0 || newY < 0) {
                    cells = 0;
                    stopped = true;
                }
                short tile = 0;
                short sideTile = 0;
                short deflectTile = 0;
                byte kind = this.projectileKind[i];
                // The loop repeats only through the continue of the cell walk. Every other path
                // leaves with break after one pass, so a shot moves at most once per call.
                while (true) {
                    // walk the crossed cells until something blocks or deflects the shot
                    scan: {
                        if (cells != 0) {
                            if (cellX >= 0 && cellY >= 0 && cellX < this.mapCols && cellY < this.mapRows) {
                                tile = this.tileFlags[4][this.tileMap[cellX][cellY]];
                                // This also tests the neighbouring cell, to the left for vertical
                                // shots and above for horizontal ones.
                                sideTile = this.tileFlags[4][this.tileMap[cellX + sideX][cellY + sideY]];
                                // A deflector is a cell with bit 0x08 next to a cell that lacks
                                // 0x08 but has 0x80. Either cell can be the one with 0x08, and
                                // deflectTile always takes that cell.
                                if ((tile & 8) != 0 && (sideTile & 8) == 0 && (sideTile & 0x80) != 0) {
                                    deflectTile = tile;
                                    deflect = true;
                                }
                                if ((sideTile & 8) != 0 && (tile & 8) == 0 && (tile & 0x80) != 0) {
                                    deflectTile = sideTile;
                                    deflect = true;
                                }
                                if (deflect) {
                                    deflect = false;
                                    // The deflector only acts from one side. Bit 0x02 decides for
                                    // vertical shots and bit 0x04 for horizontal ones; when set
                                    // they act on down and left shots, when clear on up and right
                                    // shots.
                                    switch (dir) {
                                        case 0:
                                            if ((deflectTile & 2) != 0) {
                                                deflect = true;
                                            }
                                            break;
                                        case 1:
                                            if ((deflectTile & 4) != 0) {
                                                deflect = true;
                                            }
                                            break;
                                        case 2:
                                            if ((deflectTile & 2) == 0) {
                                                deflect = true;
                                            }
                                            break;
                                        case 3:
                                            if ((deflectTile & 4) == 0) {
                                                deflect = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (deflect) {
                                        break scan;
                                    }
                                }
                                // A cell lets the shot through when it lacks 0x80, or when it has
                                // 0x80 together with 0x10. Both the shot's cell and its side cell
                                // must pass.
                                if (((tile & 0x80) == 0 || (tile & 0x10) != 0) && ((sideTile & 0x80) == 0 || (sideTile & 0x10) != 0)) {
                                    cellX += stepX;
                                    cellY += stepY;
                                    cells--;
                                    continue;
                                }
                                stopped = true;
                                hitWall = true;
                            } else {
                                stopped = true;
                                hitWall = false;
                            }
                        }
                    }
                    if (deflect) {
                        int shiftX = 0;
                        int shiftY = 0;
                        // Case 2 falls through into case 0, and case 1 into case 3. An upward shot
                        // first sets sideY to 1 and a leftward shot sets sideX to 1, and the
                        // shared branch then zeroes the other axis. Up and left shots are
                        // therefore placed at the next cell back along their path, and down and
                        // right shots at their own cell.
                        switch (dir) {
                            case 2:
                                sideY = 1;
                            case 0:
                                sideX = 0;
                                // The turn comes from bit 0x10 of the shot's own cell (tile), not
                                // from deflectTile. When set, vertical shots turn right and
                                // horizontal shots turn down.
                                if ((tile & 0x10) != 0) {
                                    this.drawDir[i] = 3;
                                } else {
                                    this.drawDir[i] = 1;
                                    // Turning left or up shifts the shot back by its sprite size
                                    // for the new direction. Sizes start at index 43 with four per
                                    // kind, so kind 1 turning left (1) reads index 48. Row 2 is
                                    // used for x and row 3 for y.
                                    shiftX = -this.glyphMetrics[2][43 + (this.projectileKind[i] << 2) + this.drawDir[i]];
                                }
                                break;
                            case 1:
                                sideX = 1;
                            case 3:
                                sideY = 0;
                                if ((tile & 0x10) != 0) {
                                    this.drawDir[i] = 0;
                                    break;
                                }
                                this.drawDir[i] = 2;
                                shiftY = -this.glyphMetrics[3][43 + (this.projectileKind[i] << 2) + this.drawDir[i]];
                                break;
                            default:
                                break;
                        }
                        this.effectX[i] = (short) ((cellX + sideX) * this.cellWidth + shiftX);
                        this.effectY[i] = (short) ((cellY + sideY) * this.cellHeight + shiftY);
                        // A deflected shot ends its move here, without the shot and unit checks
                        // for this call.
                        break;
                    }
                    if (stopped) {
                        releaseSlot(i);
                        if (hitWall) {
                            // A hit on a 0x20 cell activates unit 0. In hard mode, unit 1 is
                            // chosen instead when it is at least as close to the cell on both axes
                            // by bombX/bombY; ties go to unit 1.
                            if ((tile & 0x20) != 0) {
                                if (!hardMode) {
                                    activateUnit(0);
                                } else {
                                    int distX0 = abs(cellX - this.bombX[0]);
                                    int distX1 = abs(cellX - this.bombX[1]);
                                    int distY0 = abs(cellY - this.bombY[0]);
                                    int distY1 = abs(cellY - this.bombY[1]);
                                    if (distX0 >= distX1 && distY0 >= distY1) {
                                        activateUnit(1);
                                    } else {
                                        activateUnit(0);
                                    }
                                }
                                // Clearing stopped keeps the blast below from also being added for
                                // this hit.
                                stopped = false;
                            } else if ((sideTile & 0x20) != 0) {
                                if (!hardMode) {
                                    activateUnit(0);
                                } else {
                                    int distX0 = abs(cellX + sideX - this.bombX[0]);
                                    int distX1 = abs(cellX + sideX - this.bombX[1]);
                                    int distY0 = abs(cellY + sideY - this.bombY[0]);
                                    int distY1 = abs(cellY + sideY - this.bombY[1]);
                                    if (distX0 >= distX1 && distY0 >= distY1) {
                                        activateUnit(1);
                                    } else {
                                        activateUnit(0);
                                    }
                                }
                                stopped = false;
                            }
                            // Cells with 0x40 are always cleared. A kind 5 shot also clears any
                            // cell without 0x08.
                            if ((tile & 0x40) != 0 || (tile & 0x40) == 0 && (tile & 8) == 0 && kind == 5) {
                                clearTile(cellX, cellY);
                            }
                            if ((sideTile & 0x40) != 0 || (sideTile & 0x40) == 0 && (sideTile & 8) == 0 && kind == 5) {
                                clearTile(cellX + sideX, cellY + sideY);
                            }
                        }
                        // The blast goes at the projected newX/newY, not at the blocking cell.
                        // Shots that left the map get it too.
                        if (stopped) {
                            addBombOrBonus(newX, newY, 0);
                        }
                        break;
                    }
                    // shots of opposing sides cancel each other out
                    for (int other = 0; other < this.entityCount; other++) {
                        if (this.cellUsed[other] != 0) {
                            byte otherType = this.bombTimer[this.cellSlot[other]];
                            // Only pairs where one side is type 0 cancel. Shots of two different
                            // non-zero types pass each other, and a shot never matches itself
                            // because its type is equal.
                            if (ownerType != otherType && (ownerType == 0 || otherType == 0)) {
                                short otherX = this.effectX[other];
                                short otherY = this.effectY[other];
                                if (isBetween(otherX, x, newX) && isBetween(otherY, y, newY)) {
                                    releaseSlot(i);
                                    releaseSlot(other);
                                    stopped = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (stopped) {
                        break;
                    }
                    // Units are probed once per move, half of the move ahead; halfX and halfY are
                    // passed to isNear together with the cell size. Both are at least 1, so a
                    // 1-pixel move still probes ahead. Example: speed 6 probes 3 pixels ahead.
                    int halfX;
                    if ((halfX = abs(x - newX) >> 1) == 0) {
                        halfX = 1;
                    }
                    int halfY;
                    if ((halfY = abs(y - newY) >> 1) == 0) {
                        halfY = 1;
                    }
                    switch (dir) {
                        case 0:
                            y += halfY;
                            break;
                        case 1:
                            x -= halfX;
                            break;
                        case 2:
                            y -= halfY;
                            break;
                        case 3:
                            x += halfX;
                            break;
                        default:
                            break;
                    }
                    for (int unit = 0; unit < this.cooldownCount; unit++) {
                        // A shot from a non-zero type hits only type 0 units. A shot from type 0
                        // hits non-zero types, and in hard mode other type 0 units too. The owner
                        // and units with bombTimer -1 are never hit.
                        if (this.bombTimer[unit] >= 0 && owner != unit && (ownerType == 0 || this.bombTimer[unit] == 0) && (ownerType != 0 || this.bombTimer[unit] != 0 || hardMode)) {
                            if (isNear(x, this.posX[unit], halfX, this.cellWidth)) {
                                if (isNear(y, this.posY[unit], halfY, this.cellHeight)) {
                                    stopped = true;
                                    releaseSlot(i);
                                    // A unit with non-zero flagsX takes no damage but still stops
                                    // the shot.
                                    if (this.flagsX[unit] == 0) {
                                        byte unitType;
                                        if ((unitType = this.bombTimer[unit]) == 0) {
                                            removeUnit(unit);
                                            break;
                                        }
                                        this.hitPoints[unit]--;
                                        // A kind 4 shot kills a non-zero type unit outright.
                                        if (kind == 4) {
                                            this.hitPoints[unit] = 0;
                                        }
                                        if (this.hitPoints[unit] == 0) {
                                            addBombOrBonus(this.posX[unit], this.posY[unit], this.blastPower);
                                            this.bombTimer[unit] = -1;
                                            addScore(unitType);
                                            flushSound();
                                            if (soundEnabled && !this.bonusDisabled) {
                                                playSound(1);
                                            }
                                            if (this.bombStuck[unit] == 0) {
                                                int slot;
                                                // A drop takes the first slot whose effectType is
                                                // below 0. Its timer of 300 is counted down in
                                                // updateEffects.
                                                for (slot = 0; slot < this.effectType.length && this.effectType[slot] >= 0; slot++) {}
                                                this.dropX[slot] = (short) (this.posX[unit] - this.offsetX);
                                                this.dropY[slot] = (short) (this.posY[unit] - this.offsetY);
                                                this.effectType[slot] = pickAllowedIndex();
                                                this.dropTimers[slot] = 300;
                                            }
                                            this.blastCount--;
                                            if (this.blastCount == 0 && this.keyState == 0) {
                                                saveScore();
                                            }
                                            break;
                                        }
                                        // A type 3 unit that survives the hit gets hurtState 3.
                                        if (this.bombTimer[unit] == 3) {
                                            this.hurtState[unit] = 3;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (stopped) {
                        break;
                    }
                    this.effectX[i] = (short) newX;
                    this.effectY[i] = (short) newY;
                    break;
                }
            }
        }
    }

    private void updateSpawn() {
        // Nothing spawns while keyState is 0 or once blastCount equals enemyTotal.
        if (this.keyState == 0 || this.blastCount == this.enemyTotal) {
            return;
        }
        if (this.spawnCooldown != 0) {
            this.spawnCooldown--;
            return;
        }
        // While animDirs[activeIndex] is positive, spawnNext runs on every call. A new target is
        // only searched for once it is 0 or below.
        if (this.animDirs[this.activeIndex] > 0) {
            spawnNext();
            return;
        }
        if (findNextTarget()) {
            this.spawnCooldown = 20;
            this.animDirs[this.activeIndex] = 91;
            this.alertLevel = 1;
        }
    }

    private void updateRespawnTimer() {
        // If spawnUnit fails, the timer stays 0 and it retries on the next call. The new delay is
        // half of respawnBase plus randomBelow of the other half; for example, base 100 gives 50 +
        // randomBelow(50).
        if (this.respawnTimer == 0) {
            if (spawnUnit(-1, -1, (byte) -1)) {
                this.respawnTimer = (this.respawnBase >> 1) + randomBelow(this.respawnBase >> 1);
                return;
            }
            return;
        }
        this.respawnTimer--;
    }

    private boolean moveAlongPath(int unit) {
        this.moveDx = 0;
        this.moveDy = 0;
        // Stored positions include offsetX/offsetY. The cell math works without them, and they are
        // added back when storing.
        int x = this.posX[unit] - this.offsetX;
        int y = this.posY[unit] - this.offsetY;
        int cellX = x / this.cellWidth;
        int cellY = y / this.cellWidth;
        int cellLeft = this.cellWidth * cellX;
        int cellTop = this.cellHeight * cellY;
        int insideX = x - cellLeft;
        int insideY = y - cellTop;
        byte speed = this.cellType[unit];
        byte dir = this.facing[unit];
        // On an exact cell corner the unit does not move; the whole speed goes into moveDx/moveDy
        // and the method returns true. Otherwise it moves toward the cell border and returns
        // false.
        if (insideX == 0 && insideY == 0) {
            switch (dir) {
                case 0:
                    this.moveDy = speed;
                    break;
                case 1:
                    this.moveDx = -speed;
                    break;
                case 2:
                    this.moveDy = -speed;
                    break;
                case 3:
                    this.moveDx = speed;
                    break;
                default:
                    break;
            }
            return true;
        }
        // move to the cell border; what is left over goes to moveDx/moveDy
        int stepX = 0;
        int stepY = 0;
        // Example with cellWidth 16 and speed 6: at x 20 (4 into the cell) facing left, it steps
        // -4 and moveDx becomes -2. Facing right, 12 remain, so it steps 6 and moveDx stays 0.
        // Landing exactly on the border leaves 0 over.
        switch (dir) {
            case 0: {
                int remaining = cellTop + this.cellHeight - y;
                if (remaining > speed) {
                    stepY = speed;
                } else {
                    stepY = remaining;
                    this.moveDy = speed - remaining;
                }
                break;
            }
            case 1:
                if (insideX > speed) {
                    stepX = -speed;
                } else {
                    stepX = -insideX;
                    this.moveDx = -(speed - insideX);
                }
                break;
            case 2:
                if (insideY > speed) {
                    stepY = -speed;
                } else {
                    stepY = -insideY;
                    this.moveDy = -(speed - insideY);
                }
                break;
            case 3: {
                int remaining = cellLeft + this.cellWidth - x;
                if (remaining > speed) {
                    stepX = speed;
                } else {
                    stepX = remaining;
                    this.moveDx = speed - remaining;
                }
                break;
            }
            default:
                break;
        }
        this.posX[unit] = (short) ((x + stepX) + this.offsetX);
        this.posY[unit] = (short) ((y + stepY) + this.offsetY);
        return false;
    }

    /**
     * exitState counts down only while flags[4] is set. The tiles are marked once, on the call
     * that takes it from 0 to -1; every later call returns early.
     */
    private void updateExit() {
        if (this.exitState < 0) {
            return;
        }
        if (this.flags[4]) {
            this.exitState--;
        }
        if (this.exitState >= 0) {
            return;
        }
        markTilesInRect(this.exitX + (this.tileFlags[2][51] >> 1), this.exitY + (this.tileFlags[3][51] >> 1), this.cellWidth << 1, this.cellHeight << 1, 10);
    }

    private void applyAreaEffect() {
        // lastY counts down only while flags[5] is clear, so a start value of n runs the effect n
        // + 1 times. While flags[5] is set it never ends: units are still hit each call, but no
        // random blasts are added.
        if (this.lastY < 0) {
            return;
        }
        if (!this.flags[5]) {
            this.lastY--;
        }
        int left = this.cameraX;
        int top = this.cameraY;
        int rangeX = this.lastMoveDX;
        int rangeY = this.lastDX;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        int mapWidth = this.mapCols * this.cellWidth;
        if (left >= mapWidth) {
            left = mapWidth - 1;
        }
        int mapHeight = this.mapRows * this.cellHeight;
        if (top >= mapHeight) {
            top = mapHeight - 1;
        }
        // Every unit in range with flagsX 0 is hit. Type 0 is removed, while other types die
        // outright with score, sound and a possible drop. A blast is added at each hit unit.
        for (int unit = 0; unit < this.cooldownCount; unit++) {
            if (this.bombTimer[unit] >= 0 && this.flagsX[unit] == 0 && isNear(left, this.posX[unit], rangeX, this.cellWidth) && isNear(top, this.posY[unit], rangeY, this.cellHeight)) {
                byte unitType = this.bombTimer[unit];
                if (unitType == 0) {
                    removeUnit(unit);
                } else {
                    this.hitPoints[unit] = 0;
                    this.bombTimer[unit] = -1;
                    addScore(unitType);
                    flushSound();
                    if (soundEnabled && !this.bonusDisabled) {
                        playSound(1);
                    }
                    if (this.bombStuck[unit] == 0) {
                        int slot = 0;
                        while (slot < this.effectType.length && this.effectType[slot] >= 0) {
                            slot++;
                        }
                        this.dropX[slot] = (short) (this.posX[unit] - this.offsetX);
                        this.dropY[slot] = (short) (this.posY[unit] - this.offsetY);
                        this.effectType[slot] = pickAllowedIndex();
                        this.dropTimers[slot] = (short) 300;
                    }
                    this.blastCount--;
                    if (this.blastCount == 0 && this.keyState == 0) {
                        saveScore();
                    }
                }
                addBombOrBonus(this.posX[unit], this.posY[unit], this.blastPower);
            }
        }
        if (this.flags[5]) {
            return;
        }
        int stepX = this.glyphMetrics[2][39] >> 1;
        int stepY = this.glyphMetrics[3][39] >> 1;
        int right = left + rangeX;
        int bottom = top + rangeY;
        int areaLeft = left - rangeX;
        int areaTop = top - rangeY;
        if (areaLeft < 0) {
            areaLeft = 0;
        }
        if (areaTop < 0) {
            areaTop = 0;
        }
        if (right >= mapWidth) {
            right = mapWidth - 1;
        }
        if (bottom >= mapHeight) {
            bottom = mapHeight - 1;
        }
        // The random blasts fall on a grid spaced at half the size of glyph 39, with one blast per
        // two grid points. Example: a 64 by 48 area with step 8 gives 8 by 6 points and 24 blasts.
        // With 0 columns or rows, none are added.
        int columns = abs(right - areaLeft) / stepX;
        int rows = abs(bottom - areaTop) / stepY;
        int count = columns * rows >> 1;
        for (int n = 0; n < count; n++) {
            addBombOrBonus(areaLeft + randomBelow(columns) * stepX, areaTop + randomBelow(rows) * stepY, 0);
        }
    }

    private void transformPoints() {
        for (int i = 0; i < this.drawCount; i++) {
            int x = this.drawPosX[i];
            int y = this.drawPosY[i];
            // 16.16 fixed-point scaling
            int scaledX = x * this.fontScale + 6553 >> 16;
            int scaledY = y * this.fontScale + 6553 >> 16;
            this.drawPosX[i] = scaledX + this.marginX;
            this.drawPosY[i] = scaledY + this.marginY;
        }
    }

    private void advanceEntity(int index) {
        if (this.flags[5]) {
            return;
        }
        int left = this.entityX[index] * this.cellWidth;
        int top = this.entityY[index] * this.cellHeight;
        int stepX = this.glyphMetrics[2][39] >> 1;
        int stepY = this.glyphMetrics[3][39] >> 1;
        int right = left + (this.cellWidth << 1);
        int bottom = top + (this.cellHeight << 1);
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        int limitX = this.mapCols * this.cellWidth;
        if (right >= limitX) {
            right = limitX - 1;
        }
        int limitY = this.mapCols * this.cellHeight;
        if (bottom >= limitY) {
            bottom = limitY - 1;
        }
        // The +1 counts both edges. Example: two 16-pixel cells with step 8 give 5 by 5 points and
        // 12 blasts. A 1 by 1 grid still gives 0.
        int columns = abs(right - left) / stepX + 1;
        int rows = abs(bottom - top) / stepY + 1;
        int count = columns * rows >> 1;
        for (int n = 0; n < count; n++) {
            addBombOrBonus(left + randomBelow(columns) * stepX, top + randomBelow(rows) * stepY, 0);
        }
        // frameData holds triples: x offset, y offset, step at which the tile is cleared
        int offset = 0;
        for (int cell = 0; cell < this.hitFlags[index].length; cell++) {
            // Each frameData cell is cleared once, at the step stored in its third value; hitFlags
            // stops a repeat. offset moves on by 3 per cell either way.
            if (!this.hitFlags[index][cell] && this.frameData[offset + 2] == this.entityStep[index]) {
                this.hitFlags[index][cell] = true;
                int tileX = this.entityX[index] + this.frameData[offset];
                offset++;
                int tileY = this.entityY[index] + this.frameData[offset];
                offset++;
                offset++;
                clearTile(tileX, tileY);
            } else {
                offset += 3;
            }
        }
        this.entityStep[index]++;
        if (this.entityStep[index] >= this.stepsPerMove) {
            // Outside hard mode, or once both doneFlags are set, finishing freezes play and sets
            // canUndo. Otherwise the player whose moveResults[0] equals index is used (player 1 if
            // not 0): lives set to 1, action 10 cleared, unit removed, and a blast added at its
            // position.
            if (!hardMode || this.doneFlags[0] && this.doneFlags[1]) {
                this.frozen = true;
                this.canUndo = true;
                this.activeFlags[index] = false;
                this.dirty = true;
                return;
            }
            this.activeFlags[index] = false;
            int player;
            if (this.moveResults[0] == index) {
                player = 0;
            } else {
                player = 1;
            }
            this.lives[player] = 1;
            this.actionCounts[player][10] = 0;
            removeUnit(player);
            addBombOrBonus(this.posX[player], this.posY[player], this.blastPower);
        }
    }

    private void advanceAllEntities() {
        for (int i = 0; i < this.activeFlags.length; i++) {
            if (this.activeFlags[i]) {
                advanceEntity(i);
            }
        }
    }
}
