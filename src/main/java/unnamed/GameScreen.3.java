package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    int tickCount;
    static int globalTick;
    int slotCount;
    int cooldownCount;
    int stageNumber;
    int heroCount;
    int score;
    int bestScore;
    byte[] levelData2;
    final byte[][] templates;
    GameData gameData;
    byte[] auxData;
    Image overlayImage;
    boolean paused;
    final short[] costTable;
    int[] dirOffsets;
    static byte cursorX;
    static byte cursorY;
    static boolean[] unlockedLevels;
    byte[][] cellStates;
    boolean needsRepaint;
    int[] drawX;
    int[] drawY;
    int lineCount;
    String[] menuItems;
    int menuItemCount;
    static boolean hardMode;
    int selectedItem;
    byte[] saveData;
    boolean running;
    int frameSpeed;
    int elapsedTime;
    boolean visible;
    boolean keyPressed;
    boolean keyReleased;
    int[] keyStates;
    boolean busyFlag;
    boolean gameOver;
    boolean inLoop;
    int difficulty;
    boolean[] doneFlags;
    boolean[] activeFlags;
    byte[] sideOf;
    static int screenHeight;
    int[] moveResults;
    boolean[] activeFlags2;
    static int menuSelection;
    byte[][] tileMap;
    byte[] blockedIds;
    int frameIndex;
    short menuCursor;
    int mapRows;
    short[][] distanceGrid;
    int mapCols;
    static int frameDelay;
    short[][] activeTable;
    Image[] iconSheets;
    short[] menuCursor2;
    byte menuMode;
    boolean twoPlayer;
    String[][] nameTable;
    byte fallbackId;
    int activeIndex;
    byte[] partner;
    static byte defaultMode;
    static String[][] helpTexts;
    static int[][] helpOffsets;
    short bonusStage;
    int[] randomTable;
    static int randomCount;
    boolean compactLayout;
    byte[][] animFrames;
    byte[][] neighborSteps;
    static String errorText;
    int[] frameData;
    static boolean soundEnabled;
    boolean frozen;
    int[] bombTimers;
    int menuY;
    boolean[][] hitFlags;
    static int screenWidth;
    byte[][] activeEffects;
    int[] entityX;
    short[] cellCol;
    int[] entityY;
    short[] cellRow;
    byte[] countPerCell;
    short[][] actionCounts;
    short[][] tileFlags;
    int menuIndex;
    BitmapFont font;
    Image backgroundImage;
    String[] lines;
    int[] lineOffsets;
    short[][] iconFrames;
    byte[] cellSlot;
    byte[] cellUsed;
    byte[] bonusType;
    byte[] bombTimer;
    byte[] baseIds;
    short[] routeX;
    int[] bombX;
    short[] routeY;
    int[] bombY;

    private void loadSprites() {
        iconSheets = new Image[3];
        int difficulty = this.difficulty;
        int count;
        byte[] data = readResource(new StringBuffer().append("/mc").append(difficulty).append(".png").toString(), -1);
        // Four bytes per column, read as unsigned: column i row j is data[i*4 + j], so 8 bytes
        // give 2 columns.
        count = data.length / 4;
        iconFrames = new short[4][count];
        int idx = 0;
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                int val = data[idx++];
                if (val < 0) {
                    val += 256;
                }
                iconFrames[j][i] = (short) val;
            }
        }
        // Load failures are ignored, so any iconSheets entry can stay null. Only the first sheet
        // is copied in the compact layout.
        if (compactLayout) {
            try {
                iconSheets[0] = copyImage(ResourceLoader.loadImage(new StringBuffer().append("/m").append(difficulty).append("_0.png").toString()));
            } catch (Exception e) {
                // ignore
            }
        } else {
            try {
                iconSheets[0] = ResourceLoader.loadImage(new StringBuffer().append("/m").append(difficulty).append("_0.png").toString());
            } catch (Exception e) {
                // ignore
            }
        }
        try {
            iconSheets[1] = ResourceLoader.loadImage(new StringBuffer().append("/m").append(difficulty).append("_1.png").toString());
        } catch (Exception e) {
            // ignore
        }
        try {
            iconSheets[2] = ResourceLoader.loadImage(new StringBuffer().append("/m").append(difficulty).append("_2.png").toString());
        } catch (Exception e) {
            // ignore
        }
    }

    private void buildRoute() {
        int idx = 5;
        if (menuCursor == 0) {
            menuMode = 0;
            idx = 1;
        } else {
            menuMode = 1;
            bonusStage = activeTable[menuCursor][4];
        }
        // tmp[0] holds the current route position and the rest holds the block ids, so it is
        // filled exactly to rawLen.
        int rawLen = activeTable[menuCursor].length - idx;
        short[] tmp = new short[rawLen];
        tmp[0] = activeTable[menuCursor][idx++];
        int counter = 1;
        for (int j = idx; j < activeTable[menuCursor].length;) {
            short block = activeTable[menuCursor][j];
            short type = activeTable[block][0];
            // Blocks of type 1, 3 or 4 whose second field is 0 are marked -1 and skipped when
            // advancing.
            if ((type == 1 || type == 3 || type == 4) && activeTable[block][1] == 0) {
                block = -1;
            }
            tmp[counter++] = block;
            j++;
        }
        // Moves to the next usable entry after the stored one, wrapping to entry 1. A stored 2
        // checks entry 3 first.
        byte routeIdx = (byte) (tmp[0] + 1);
        if (routeIdx >= counter) {
            routeIdx = 1;
        }
        for (; tmp[routeIdx] < 0;) {
            routeIdx++;
            if (routeIdx >= counter) {
                routeIdx = 1;
            }
        }
        // Stored zero-based again, so the next call advances from here.
        tmp[0] = (short) (byte) (routeIdx - 1);
        menuCursor2 = new short[counter];
        for (int k = 0; k < counter; k++) {
            menuCursor2[k] = tmp[k];
        }
    }

    private void loadNameTable() {
        int rowNum = 0;
        int colNum = 0;
        char[] text = ResourceLoader.FileStore.readText("/names.png").toCharArray();
        int textLen = text.length;
        int pos = 0;
        String entry = "";
        // At most 256 entries of 10 words each. Text after the last '|' is never stored.
        String[][] tmpTable = new String[256][10];
        // entries end with '|', words inside an entry are separated by ' '
        while (pos < textLen) {
            char chr = text[pos];
            pos++;
            if (chr == '|') {
                tmpTable[rowNum][colNum] = entry;
                entry = "";
                rowNum++;
                colNum = 0;
            } else if (chr == ' ') {
                tmpTable[rowNum][colNum] = entry;
                entry = "";
                colNum++;
            } else {
                entry = new StringBuffer().append(entry).append(chr).toString();
            }
        }
        nameTable = new String[rowNum][];
        // Words are rejoined and wrapped to 10 pixels less than the screen width. A word that does
        // not fit starts a new line with no leading space.
        int maxWidth = screenWidth - 10;
        int spaceW = font.charWidth(' ');
        String[] buf = new String[10];
        // word-wrap each entry to the available width
        int row = 0;
        while (row < rowNum) {
            int wordCnt = 0;
            int nextWordI = 1;
            String ln = tmpTable[row][0];
            int lineW = font.stringWidth(ln);
            for (;;) {
                String nextWord = tmpTable[row][nextWordI++];
                if (nextWord == null) {
                    buf[wordCnt++] = ln;
                    nameTable[row] = new String[wordCnt];
                    for (int w = 0; w < wordCnt; w++) {
                        nameTable[row][w] = buf[w];
                    }
                    row++;
                    break;
                }
                int nextW = font.stringWidth(nextWord);
                String sep = " ";
                int sepW = spaceW;
                if (lineW + nextW + spaceW > maxWidth) {
                    buf[wordCnt++] = ln;
                    ln = "";
                    lineW = 0;
                    sep = "";
                    sepW = 0;
                }
                ln = new StringBuffer().append(ln).append(sep).append(nextWord).toString();
                lineW += sepW + nextW;
            }
        }
    }

    private void loadHelpTexts() {
        menuSelection = 9;
        menuY = iconFrames[3][0] << 1;
        frameSpeed = iconFrames[3][7] << 1;
        // Example: screenWidth 176 with iconFrames[2][9] 20 gives 176 - 9 - 20 - 10 = 137.
        frameDelay = screenWidth - menuSelection - iconFrames[2][9] - 10;

        helpTexts = new String[3][];
        helpOffsets = new int[3][];

        wrapText(ResourceLoader.FileStore.readText("/hl.png"));
        helpTexts[0] = lines;
        helpOffsets[0] = lineOffsets;
        // wrapText leaves its result in lines and lineOffsets, so they are taken and cleared
        // before the next call.
        lines = null;
        lineOffsets = null;

        wrapText(ResourceLoader.FileStore.readText("/cr.png"));
        helpTexts[1] = lines;
        helpOffsets[1] = lineOffsets;
        lines = null;
        lineOffsets = null;

        String txt = ResourceLoader.FileStore.readText("/mg.png");
        // If either text is missing, helpTexts[2] stays null.
        if (errorText != null && txt != null) {
            wrapText(new StringBuffer().append(txt).append(" ").append(errorText).append('\r').toString());
            helpTexts[2] = lines;
            helpOffsets[2] = lineOffsets;
            lines = null;
            lineOffsets = null;
        }
    }

    private void loadRandomTable() {
        byte[] rawData = readResource("rnd.png", -1);
        // Little-endian 32-bit values. Trailing bytes beyond a multiple of 4 are ignored. Bytes 01
        // 02 00 00 give 513, and a top byte of 0x80 or more gives a negative value.
        int entries = rawData.length >> 2;
        randomTable = new int[(randomCount = entries)];
        int idx = 0;
        for (int i = 0; i < entries;) {
            int b0 = rawData[idx++];
            if (b0 < 0) { b0 += 256; }
            int b1 = rawData[idx++];
            if (b1 < 0) { b1 += 256; }
            int b2 = rawData[idx++];
            if (b2 < 0) { b2 += 256; }
            int b3 = rawData[idx++];
            if (b3 < 0) { b3 += 256; }
            randomTable[i] = b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
            i++;
        }
    }

    private void releaseSlot(int slot) {
        // Must be called once per used slot, or countPerCell drifts.
        cellUsed[slot] = 0;
        countPerCell[cellSlot[slot]]--;
    }

    private void clearTile(int x, int y) {
        tileMap[x][y] = 0;
    }

    private void resetState(byte type) {
        activeTable = null;
        menuCursor2 = null;
        defaultMode = 1;
        for (int i = 0; i < activeFlags2.length; i++) {
            activeFlags2[i] = false;
        }
        // Only type 0 also drops the background and the help texts.
        switch (type) {
            case 0:
                backgroundImage = null;
                helpTexts = null;
                helpOffsets = null;
                break;
            default:
                break;
        }
    }

    private void scanBombCell(int startY, int slot) {
        int bx = 0;
        int by = startY;
        // find the first tile flagged 0x20, scanning rows from startY
        rows:
        while (by < mapRows) {
            bx = 0;
            while (true) {
                if (bx >= mapCols) {
                    by++;
                    continue rows;
                }
                if ((tileFlags[4][tileMap[bx][by]] & 0x20) != 0) {
                    break;
                }
                bx++;
            }
            break;
        }
        bombX[slot] = bx;
        bombY[slot] = by;
        int k = 0;
        // dirOffsets holds (dx, dy) pairs. k counts pairs even off the map, so animFrames[slot][k]
        // stays aligned with pair k and keeps its old value there. 12 entries allow at most 12
        // pairs.
        for (int i = 0; i < dirOffsets.length; i++) {
            int gx = bx + dirOffsets[i];
            int gy = by + dirOffsets[++i];
            if (gx >= 0 && gy >= 0 && gx < mapCols && gy < mapRows)
            {
                animFrames[slot][k] = tileMap[gx][gy];
            }
            k++;
        }
    }

    private void initArrays() {
        int arrSize;
        if (twoPlayer) {
            arrSize = 2;
        } else {
            arrSize = 1;
        }
        moveResults = new int[arrSize];
        if (hardMode) {
            arrSize = 2;
        } else {
            arrSize = 1;
        }
        bombX = new int[arrSize];
        bombY = new int[arrSize];
        bombTimers = new int[arrSize];
        animFrames = new byte[arrSize][12];
        hitFlags = new boolean[arrSize][];
        drawX = new int[arrSize];
        activeFlags = new boolean[arrSize];
        doneFlags = new boolean[arrSize];
        entityX = new int[arrSize];
        entityY = new int[arrSize];
        scanBombCell(0, 0);
        if (!hardMode) {
            return;
        }
        // hide the first 2x2 bomb cell so the second scan finds another one
        byte b1 = tileMap[bombX[0]][bombY[0]];
        byte b2 = tileMap[bombX[0] + 1][bombY[0]];
        byte b3 = tileMap[bombX[0]][bombY[0] + 1];
        byte b4 = tileMap[bombX[0] + 1][bombY[0] + 1];
        tileMap[bombX[0]][bombY[0]] = 0;
        tileMap[bombX[0] + 1][bombY[0]] = 0;
        tileMap[bombX[0]][bombY[0] + 1] = 0;
        tileMap[bombX[0] + 1][bombY[0] + 1] = 0;
        scanBombCell(bombY[0], 1);
        // The original tiles must be restored, because the scan only needed them hidden.
        tileMap[bombX[0]][bombY[0]] = b1;
        tileMap[bombX[0] + 1][bombY[0]] = b2;
        tileMap[bombX[0]][bombY[0] + 1] = b3;
        tileMap[bombX[0] + 1][bombY[0] + 1] = b4;
        for (int i = 0; i < heroCount; i++) {
            short hx = cellCol[i];
            short hy = cellRow[i];
            int d0x = abs(hx - bombX[0]);
            int d0y = abs(hy - bombY[0]);
            int d1x = abs(hx - bombX[1]);
            int d1y = abs(hy - bombY[1]);
            // A hero goes to bomb 0 when it is closer to bomb 0 on either axis, and to bomb 1
            // otherwise.
            if (d0x < d1x || d0y < d1y) {
                moveResults[i] = 0;
            } else {
                moveResults[i] = 1;
            }
        }
    }

    /**
     * Breadth-first wave over distanceGrid: the start is 1, each ring gets the next value, the end
     * is marked -2 and other negative cells are walls. Returns null when start and end are the
     * same cell.
     */
    private byte[][] findPath(int startX, int startY, int endX, int endY, int clampLen) {
        if (startX == endX && startY == endY) {
            return null;
        }
        distanceGrid[startX][startY] = 1;
        distanceGrid[endX][endY] = -2;
        short step = 1;
        short next = 2;
        // flood fill outward from the start until the end cell (-2) is reached
        boolean searching = true;
        while (searching) {
            int col = 0;
            scan:
            while (col < mapCols) {
                int row = 0;
                while (true) {
                    if (row >= mapRows) {
                        col++;
                        continue scan;
                    }
                    if (distanceGrid[row][col] == step) {
                        for (int dir = 0; dir < 4; dir++) {
                            int cx = row + neighborSteps[dir][0];
                            int cy = col + neighborSteps[dir][1];
                            short value;
                            if (cx >= 0 && cy >= 0 && cx < mapCols && cy < mapRows
                                    && ((value = distanceGrid[cx][cy]) == 0 || value == -2)) {
                                // A neighbour is only taken when none of the (dx, dy) pairs in
                                // cellStates[dir] around it lands on a wall, so the moving body
                                // needs that clearance and not just one free cell.
                                int length = cellStates[dir].length;
                                int scanIdx;
                                for (scanIdx = 0; scanIdx < length; scanIdx++) {
                                    int ax2 = cx + cellStates[dir][scanIdx];
                                    scanIdx++;
                                    int ay2 = cy + cellStates[dir][scanIdx];
                                    short value2;
                                    if (ax2 >= 0 && ay2 >= 0 && ax2 < mapCols && ay2 < mapRows
                                            && (value2 = distanceGrid[ax2][ay2]) < 0 && value2 != -2) {
                                        break;
                                    }
                                }
                                if (scanIdx == length) {
                                    distanceGrid[cx][cy] = next;
                                    if (value == -2) {
                                        searching = false;
                                        break scan;
                                    }
                                }
                            }
                        }
                    }
                    row++;
                }
            }
            // Also runs after the break, so step ends equal to the end cell's distance, which is
            // the path length counting the start cell.
            step++;
            next++;
        }
        // walk back from the end along decreasing distances
        short pathLen = step;
        byte[][] rawPath = new byte[pathLen][2];
        rawPath[pathLen - 1][0] = (byte) endX;
        rawPath[pathLen - 1][1] = (byte) endY;
        int px = endX;
        int py = endY;
        for (int i = pathLen - 2; i >= 0;) {
            short minVal = 9999;
            int bx = 0;
            int by = 0;
            int dir = 0;
            while (dir < 4) {
                int nx = px + neighborSteps[dir][0];
                int ny = py + neighborSteps[dir][1];
                short value;
                if (nx >= 0 && ny >= 0 && nx < mapCols && ny < mapRows
                        && (value = distanceGrid[nx][ny]) > 0 && minVal > value) {
                    bx = nx;
                    by = ny;
                    minVal = value;
                }
                dir++;
            }
            px = bx;
            py = by;
            rawPath[i][0] = (byte) px;
            rawPath[i][1] = (byte) py;
            i--;
        }
        // The grid must be back to walls only before the next call: marks from this search would
        // otherwise read as already visited.
        distanceGrid[startX][startY] = 0;
        distanceGrid[endX][endY] = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (distanceGrid[col][row] > 0) {
                    distanceGrid[col][row] = 0;
                }
            }
        }
        // Longer paths are cut to clampLen percent, counted from the start: 20 cells at clampLen
        // 50 keep the first 10.
        if (pathLen > 5) {
            pathLen = (short) (pathLen * clampLen / 100);
        }
        // run-length encode the path as (direction, count) pairs
        byte[][] encodedPath = new byte[pathLen][2];
        int encodeIdx = 0;
        int ei = 0;
        while (ei < pathLen - 1) {
            byte ex2 = rawPath[ei][0];
            byte ey2 = rawPath[ei][1];
            int prevDir = -1;
            byte repCount = 1;
            int k = ei + 1;
            while (k < pathLen) {
                byte nex = rawPath[k][0];
                byte ney = rawPath[k][1];
                int dx = nex - ex2;
                int dy = ney - ey2;
                ex2 = nex;
                ey2 = ney;
                int curDir;
                // Direction codes: 0 is +y, 1 is -x, 2 is -y, 3 is +x.
                if (dx < 0) {
                    curDir = 1;
                } else if (dx > 0) {
                    curDir = 3;
                } else if (dy < 0) {
                    curDir = 2;
                } else {
                    curDir = 0;
                }
                // The first step of a run sets prevDir, and repCount already starts at 1 to count
                // it.
                if (curDir == prevDir) {
                    repCount++;
                } else {
                    if (prevDir < 0) {
                        prevDir = curDir;
                    } else {
                        break;
                    }
                }
                k++;
            }
            // The next run starts from the last cell of this one. Cells (0,0),(1,0),(2,0),(2,1)
            // encode as {3,2},{0,1}.
            ei = k - 1;
            encodedPath[encodeIdx][0] = (byte) prevDir;
            encodedPath[encodeIdx++][1] = repCount;
        }
        byte[][] result = new byte[encodeIdx][2];
        for (int ri = 0; ri < encodeIdx; ri++) {
            result[ri][0] = encodedPath[ri][0];
            result[ri][1] = encodedPath[ri][1];
        }
        return result;
    }

    private void runPhase() {
        busyFlag = true;
        menuIndex = 3;
        // stepPhase has to bring menuIndex down to 0, or this never returns.
        while (menuIndex > 0) {
            stepPhase();
            flushFrame();
        }
        // Cleared first so that only a later signal ends the 7 ms wait. busyFlag stays true for
        // the whole phase.
        activeFlags2[4] = false;
        while (!activeFlags2[4]) {
            try {
                Thread.sleep(7L);
            } catch (Exception x) { }
        }
        busyFlag = false;
    }

    private boolean waitForSignal() {
        inLoop = true;
        boolean fired = false;
        // Returns true for signal 4 and false for signal 5. Signal 4 is checked first, so if both
        // are set, signal 5 stays pending.
        while (true) {
            if (activeFlags2[4]) {
                activeFlags2[4] = false;
                fired = true;
                break;
            }
            if (activeFlags2[5]) {
                activeFlags2[5] = false;
                break;
            }
            waitFrame();
        }
        inLoop = false;
        return fired;
    }

    private void updateFrame() {
        // After game over only the animation and movement steps run.
        if (gameOver) {
            applyAreaEffect();
            advanceAnimations();
            moveEntities();
            advanceAllEntities();
            updateScroll();
            return;
        }
        moveActor();
        refreshView();
        applyAreaEffect();
        updateAllEffects();
        updateAllPlayers();
        advanceAnimations();
        moveEntities();
        tickCooldowns();
        if (!frozen) {
            updateSpawn();
        }
        // Actions run only while no player holds action 3 and play is not frozen.
        boolean canStart = twoPlayer
            ? actionCounts[0][3] + actionCounts[1][3] == 0
            : actionCounts[0][3] == 0;
        if (canStart && !frozen) {
            runActions();
        }
        tickTimers();
        updateRespawnTimer();
        advanceAllEntities();
    }

    private byte pickAllowedIndex() {
        int baseLen = baseIds.length;
        int bonusLen = bonusType.length;
        // One entry per index 0..13. Any entry set to -1 is excluded from the draw.
        byte[] scores = new byte[14];

        int jj = 0;
        while (jj < baseLen) {
            scores[jj] = baseIds[jj];
            jj++;
        }
        if (twoPlayer) {
            // In two-player mode an index is mostly excluded only when both players hold it. Index
            // 3 is excluded if either holds it. Index 4 is excluded if either holds it in normal
            // mode, but only if both hold it in hardMode.
            if (actionCounts[0][1] == 4 &&
                    actionCounts[1][1] == 4) {
                scores[1] = (byte) -1;
            }
            if (actionCounts[0][11] != 0 || actionCounts[0][12] != 0) {
                if (actionCounts[1][11] != 0 || actionCounts[1][12] != 0) {
                    scores[11] = (byte) -1;
                    scores[12] = (byte) -1;
                }
            }
            if (actionCounts[0][3] != 0 || actionCounts[1][3] != 0) {
                scores[3] = (byte) -1;
            }
            if (!hardMode) {
                if (actionCounts[0][4] != 0 || actionCounts[1][4] != 0) {
                    scores[4] = (byte) -1;
                }
            } else {
                if (actionCounts[0][4] != 0 && actionCounts[1][4] != 0) {
                    scores[4] = (byte) -1;
                }
            }
        } else {
            if (actionCounts[0][1] == 4) {
                scores[1] = (byte) -1;
            }
            if (actionCounts[0][11] != 0 || actionCounts[0][12] != 0) {
                scores[11] = (byte) -1;
                scores[12] = (byte) -1;
            }
        }

        // Counts live effects in slots 1..3 for both rows, plus on-board bonuses with a positive
        // cost. Once the total reaches 3, or 6 with two players, every blockedIds index is
        // excluded too.
        int active = 0;
        int jj2;
        for (jj2 = 1; jj2 < 4; jj2++) {
            if (activeEffects[0][jj2] > 0) {
                active++;
            }
            if (activeEffects[1][jj2] > 0) {
                active++;
            }
        }
        jj2 = 0;
        while (jj2 < bonusLen) {
            int bi = bonusType[jj2];
            if (bi >= 0) {
                scores[bi] = (byte) -1;
                if (costTable[bi] > 0) {
                    active++;
                }
            }
            jj2++;
        }

        jj2 = 3;
        if (twoPlayer) {
            jj2 = 6;
        }
        if (active >= jj2) {
            jj2 = 0;
            while (jj2 < blockedIds.length) {
                int bv = blockedIds[jj2];
                scores[bv] = (byte) -1;
                jj2++;
            }
        }

        int available = 0;
        jj2 = 0;
        while (jj2 < scores.length) {
            if (scores[jj2] == 0) {
                available++;
            }
            jj2++;
        }
        byte[] allowed = new byte[available];

        int ai = 0;
        jj2 = 0;
        while (jj2 < scores.length) {
            if (scores[jj2] >= 0) {
                allowed[ai] = (byte) jj2;
                ai++;
            }
            jj2++;
        }

        // -1 means nothing is left to pick.
        if (available == 0) {
            return -1;
        }
        return allowed[randomBelow(available)];
    }

    private boolean findNextTarget() {
        int idx = activeIndex;

        // Checks up to slotCount - 1 route cells from activeIndex, wrapping to 0. It keeps the
        // first occupied cell as the new activeIndex.
        for (int jj = 0; jj < slotCount - 1; jj++) {
            if (!isCellFree(-1, routeX[idx], routeY[idx])) {
                activeIndex = idx;
                return true;
            }
            idx++;
            if (idx >= slotCount) {
                idx = 0;
            }
        }

        return false;
    }

    private byte pickRandomOption() {
        byte[] pick = new byte[levelData2.length];
        int picks = 0;
        // Index 0 is never a candidate, and fallbackId is used when no other entry is set.
        int jj = 1;

        while (jj < levelData2.length) {
            if (levelData2[jj] != 0) {
                pick[picks] = (byte) jj;
                picks++;
            }
            jj++;
        }

        if (picks == 0) {
            return fallbackId;
        }
        return pick[randomBelow(picks)];
    }

    private byte pickFreeSide(int slot) {
        // Only timers 3 and 4 in hardMode choose a side, and any other case gives 0.
        if (bombTimer[slot] != 3 && bombTimer[slot] != 4) {
            return 0;
        }
        if (!hardMode) {
            return 0;
        }
        int[] n = new int[2];
        int jj = 0;

        while (jj < cooldownCount) {
            if (bombTimer[jj] >= 0) {
                if (jj != slot) {
                    if (bombTimer[jj] == 3 || bombTimer[slot] == 4) {
                        n[sideOf[jj]]++;
                    }
                }
            }
            jj++;
        }

        // Returns the side with fewer other slots, picking at random on a tie. A side whose
        // doneFlags is set is not chosen.
        if (n[0] >= n[1] && !doneFlags[1]) {
            if (n[1] >= n[0] && !doneFlags[0]) {
                int rr = randomBelow(2);
                return (byte) rr;
            }
            return 1;
        }
        return 0;
    }

    private byte pickFreeTeam(int slot) {
        // Same balancing across the two teams, used only for timers 1 and 4 with two players.
        if (bombTimer[slot] != 1 && bombTimer[slot] != 4) {
            return 0;
        }
        if (!twoPlayer) {
            return 0;
        }
        int[] n = new int[2];
        int jj = 0;

        while (jj < cooldownCount) {
            if (bombTimer[jj] >= 0) {
                if (jj != slot) {
                    if (bombTimer[jj] == 1 || bombTimer[slot] == 4) {
                        n[partner[jj]]++;
                    }
                }
            }
            jj++;
        }

        if (n[0] >= n[1] && bombTimer[1] >= 0) {
            if (n[1] >= n[0] && bombTimer[0] >= 0) {
                int rr = randomBelow(2);
                return (byte) rr;
            }
            return 1;
        }
        return 0;
    }

    private void drawBackground() {
        try {
            // A failure to set the offset is ignored, and the background is still set below.
            MenuController.setOffset(iconFrames[3][11],
                    screenHeight - iconFrames[3][6] - iconFrames[3][11]);
        } catch (Exception e) {
            // ignore
        }
        if (compactLayout) {
            MenuController.setBackground((Image) null);
            return;
        }
        MenuController.setBackground(backgroundImage);
    }

    private void activateUnit(int i) {
        // Calling this on an active unit does nothing, so the sound and the reset happen only
        // once.
        if (activeFlags[i]) {
            return;
        }
        if (soundEnabled) {
            playSound(4);
        }
        activeFlags[i] = true;
        entityX[i] = bombX[i];
        entityY[i] = bombY[i];
        // One hit flag for every three frameData values: 12 values give 4 flags.
        hitFlags[i] = new boolean[frameData.length / 3];
        drawX[i] = 0;
        doneFlags[i] = true;
    }
}
