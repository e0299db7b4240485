package unnamed;

import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseCanvas
implements Runnable {
    static int randomStep;
    int keyState;
    byte entityCount;
    int fracTicks;
    static int dataOffset;
    int cooldownCount;
    int frameCounter;
    int heroCount;
    int itemCount;
    int exitIndex;
    byte[] blockedIds;
    final byte[][] frameTable;
    Link level2;
    byte[] buffer;
    boolean paused;
    int[] enemyProgress;
    static byte difficulty2;
    static byte dirRight;
    static byte lastMode;
    static boolean[] blockedFlags;
    static final byte[][] levelData;
    static boolean inMenu;
    byte[][] mapLayers;
    boolean busyFlag;
    byte actionFlags;
    static short inputTimer;
    int[] entityFlags;
    String[] labels;
    static boolean hardMode;
    int level;
    int menuIndex;
    boolean inLoop;
    boolean tiled;
    boolean dimmed;
    int frame;
    int firstVisible;
    boolean[] flags;
    int[] enemyPreferred;
    int keyHeld;
    int[] spawnOrder;
    boolean loadFailed;
    boolean gameOver;
    boolean pressed;
    byte nextState;
    boolean canUndo;
    int difficulty;
    boolean[] levels;
    boolean[] activeFlags;
    byte[] extraData;
    static int screenHeight;
    int animFrame;
    byte pendingMode;
    byte[] lives;
    boolean[] hasMoved;
    int menuSel;
    boolean loading;
    long startTime;
    int[] spawnTimes;
    Image cursorImg;
    boolean[] activeFlags2;
    boolean[] keyPending;
    long[] keyTimes;
    static int wrapStart;
    boolean drawReady;
    byte[][] tileMap;
    byte[] stateData;
    Image cardSheet;
    int cardOffsetX;
    int mapRows;
    short[][] cellStates;
    int mapCols;
    static int wrapWidth;
    int animSteps;
    long nowTime;
    boolean hasHelp;
    static byte defaultMode;
    int maxPathLen;
    int rangeLimit;
    int fontScale;
    String[] menuItems;
    int[] randomTable;
    static int randomCount;
    boolean compactLayout;
    String[] strings;
    short score;
    static int randomIndex;
    int scrollShift;
    static boolean soundEnabled;
    short drawCount;
    int[] drawIds;
    int[] drawPosX;
    int[] drawPosY;
    boolean animating;
    boolean blocked;
    int titleX;
    int countdown;
    static byte keyRepeat;
    byte phase;
    static boolean vibrate;
    static int screenWidth;
    byte[] countPerCell;
    int tileStepCount;
    byte[] cooldowns;
    short[][] actionCounts;
    int exitState;
    int day;
    int month;
    int year;
    short[][][] animFrames3;
    short[][] tileFlags;
    short[][] glyphMetrics;
    short[] animTime;
    int offsetX;
    int offsetY;
    short bonusId;
    byte[] facing;
    String dateText;
    int linkState;
    BitmapFont font;
    Image bgImage;
    int bgHeight;
    int bgWidth;
    byte[] frameIdx;
    Image backgroundImage;
    int[] levelSizes;
    int[] levelHeights;
    static byte animPhase;
    static int maxLives;
    String[] lines;
    int[] lineOffsets;
    Image logo;
    short[][] iconFrames;
    long lastFrameTime;
    private Random random;
    long elapsed;
    static byte[] saveData;
    byte[] cellType;
    byte[] bombTimer;
    int cellHeight;
    int cellWidth;
    short[] flagsX;
    int inputDir;
    byte[] animState;
    int loaderWidth;
    short[] idleTicks;
    short[] spawnX;
    int exitX;
    short actorX;
    short[] posX;
    short[] spawnY;
    int exitY;
    short actorY;
    short[] posY;

    private byte advanceCell(int n) {
        byte by2 = this.cellType[n];
        // animTime accumulates the cell speed. Each full cellWidth wraps and costs one idle tick,
        // and 1 is returned when idle ticks reach zero. The other codes are 2 for a failed slide,
        // 3 for a failed slide while blocked, and 0 otherwise.
        this.animTime[n] = (short)(this.animTime[n] + by2);
        if (this.animTime[n] > this.cellWidth || this.moveAlongPath(n)) {
            if (this.animTime[n] >= this.cellWidth) {
                this.animTime[n] = (short)(this.animTime[n] - this.cellWidth);
                this.idleTicks[n] = (short)(this.idleTicks[n] - 1);
                if (this.idleTicks[n] == 0) {
                    this.moveAlongPath(n);
                    return 1;
                }
            }
            if (!this.trySlide(n)) {
                if (this.blocked) {
                    return 3;
                }
                return 2;
            }
        }
        // randomBelow(100) > 95 accepts only 96..99, a 4% chance per call while the cell is idle
        // and off cooldown.
        if (this.countPerCell[n] == 0 && this.cooldowns[n] == 0 && this.randomBelow(100) > 95) {
            this.tryActivate(n);
        }
        return 0;
    }

    private void handleKeys(byte by2) {
        // Input from the link drives the other player's entity (phase 0 controls index 1 and the
        // reverse).
        int n = this.phase ^ 1;
        this.hasMoved[n] = false;
        int n2 = -1;
        if ((by2 & 1) != 0) {
            n2 = 1;
        }
        if ((by2 & 2) != 0) {
            n2 = 3;
        }
        if ((by2 & 4) != 0) {
            n2 = 2;
        }
        // When several direction bits are set, the later test wins, so bit 8 overrides the others.
        if ((by2 & 8) != 0) {
            n2 = 0;
        }
        if ((by2 & 0x10) != 0) {
            this.tryActivate(n);
        }
        if ((by2 & 0x20) != 0) {
            // Help stops processing, so direction and bit 0x40 are ignored in this call.
            this.hasHelp = true;
            return;
        }
        if ((by2 & 0x40) != 0) {
            int n4 = -1;
            // Action 11 takes priority over 12. The used count is cleared even when the item could
            // not be placed because one is already active.
            if (this.actionCounts[n][11] != 0) {
                n4 = 11;
            } else if (this.actionCounts[n][12] != 0) {
                n4 = 12;
            }
            switch (n4) {
                case -1: {
                    return;
                }
                case 11: {
                    if (this.bonusId >= 0) break;
                    this.placeItem(n);
                    break;
                }
                case 12: {
                    if (this.exitState >= 0) break;
                    this.centerOn(n);
                    break;
                }
                default: {
                    break;
                }
            }
            this.actionCounts[n][n4] = 0;
        }
        if (n2 < 0) {
            return;
        }
        if (n2 >= 0) {
            int n3;
            // While action 9 is counted, the input only turns the entity and never moves it.
            if (this.actionCounts[n][9] != 0) {
                if (this.moveAlongPath(n)) {
                    this.facing[n] = (byte)n2;
                }
                return;
            }
            this.hasMoved[n] = true;
            // A difference of 0 or 2 means the same axis and the move goes ahead directly. A turn
            // first needs moveAlongPath to succeed.
            switch (n3 = abs(this.facing[n] - n2)) {
                case 2: 
                case 0: {
                    this.moveSprite(n, (byte)n2, this.cellType[n]);
                    return;
                }
            }
            if (this.moveAlongPath(n)) {
                this.moveSprite(n, (byte)n2, this.cellType[n]);
            }
        }
    }

    private void moveActor() {
        if (this.bonusId < 0) {
            return;
        }
        int n = this.bonusId + 82;
        short s = this.glyphMetrics[2][n];
        short s1 = this.glyphMetrics[3][n];
        int x = this.actorX;
        int y = this.actorY;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        switch (this.bonusId) {
            case 0: {
                n5 = 5;
                n2 = s + x;
                n3 = s1 + y;
                break;
            }
            case 1: {
                n4 = -5;
                n2 = x;
                x += s;
                n3 = s1 + y;
                break;
            }
            case 2: {
                n5 = -5;
                n2 = s + x;
                n3 = y;
                y += s1;
                break;
            }
            case 3: {
                n4 = 5;
                n2 = s + x;
                n3 = s1 + y;
                break;
            }
            default: {
                break;
            }
        }
        int n6 = n2 + n4;
        int n7 = n3 + n5;
        // The leading edge advances 5 pixels along the facing axis. If it leaves the board's pixel
        // area, an effect is spawned there and the actor stops.
        if (n6 >= 0 && n7 >= 0 && n6 < this.mapCols * this.cellWidth && n7 < this.mapRows * this.cellHeight) {
            int n8 = abs(n6 - x);
            int n9 = abs(n7 - y);
            switch (this.bonusId) {
                case 0: {
                    x += n8;
                    y += n9;
                    break;
                }
                case 1: {
                    x -= n8;
                    y += n9;
                    break;
                }
                case 2: {
                    x += n8;
                    y -= n9;
                    break;
                }
                case 3: {
                    x += n8;
                    y += n9;
                    break;
                }
                default: {
                    break;
                }
            }
            int n10 = 0;
            // Only entities with a positive bombTimer stop the actor, which halts at that entity's
            // position.
            while (n10 < this.cooldownCount) {
                if (this.bombTimer[n10] > 0) {
                    int n15 = this.cellWidth;
                    if (isNear(x, this.posX[n10], n8, n15)) {
                        int n14 = this.cellHeight;
                        if (isNear(y, this.posY[n10], n9, n14)) {
                            this.stopAt(this.posX[n10], this.posY[n10]);
                            return;
                        }
                    }
                }
                ++n10;
            }
            this.actorX += n4;
            this.actorY += n5;
            return;
        }
        this.spawnAt(n6, n7, 0);
        this.stopAt(n6, n7);
    }

    private void tickTimers() {
        int n = 0;
        while (n < this.cooldownCount) {
            // Counts flagsX down to zero, only for entities whose bombTimer is not negative.
            if (!(this.bombTimer[n] < 0 || this.flagsX[n] == 0)) {
                this.flagsX[n] = (short)(this.flagsX[n] - 1);
            }
            ++n;
        }
    }

    private void runActions() {
        // Only indices from heroCount up are driven here. bombTimer 1..4 selects the behaviour,
        // and any other value does nothing.
        int n = this.heroCount;
        while (n < this.cooldownCount) {
            if (this.bombTimer[n] >= 0) {
                switch (this.bombTimer[n]) {
                    case 1: {
                        this.updateSimplePath(n);
                        break;
                    }
                    case 2: {
                        this.updateChase(n);
                        break;
                    }
                    case 3: {
                        this.updatePath(n);
                        break;
                    }
                    case 4: {
                        this.updateRoute(n);
                        break;
                    }
                }
            }
            ++n;
        }
    }

    private void markTime() {
        // While canUndo is set, nowTime stays frozen.
        if (this.canUndo) {
            return;
        }
        this.nowTime = UnDemo.currentTimeMillis();
    }

    private int randomBelow(int n) {
        // Steps through the shared table rather than calling Random, so both linked sides draw the
        // same sequence once syncState has copied index and step. This needs randomStep <
        // randomCount, because only one subtraction is done. Example: count 10, index 7, step 5
        // gives 12, then 2.
        randomIndex += randomStep;
        if (randomIndex >= randomCount) {
            randomIndex -= randomCount;
        }
        return Math.abs(randomTable[randomIndex] % n);
    }

    private void updateState() {
        while (true) {
            this.scrollShift = 0;
            // The menu also runs a key-sequence recognizer, which only advances while the list is
            // scrolled to the top.
            if (inMenu) {
                int n;
                int n2;
                if (this.firstVisible != 0) {
                    difficulty2 = 0;
                }
                boolean bl = false;
                for (n = 8; n < this.activeFlags2.length; ++n) {
                    bl |= this.activeFlags2[n];
                }
                // recognises the key sequences listed in levelData
                switch (difficulty2) {
                    default: {
                        break;
                    }
                    case 0: {
                        if (this.firstVisible != 0) break;
                        difficulty2 = 1;
                    }
                    // State 1 waits for key 8. Any other key press leaves the recognizer where it
                    // is.
                    case 1: {
                        if (!bl || bl && !this.activeFlags2[8]) break;
                        this.activeFlags2[8] = false;
                        difficulty2 = (byte)(difficulty2 + 1);
                        break;
                    }
                    case 2: {
                        if (!bl) break;
                        n2 = 0;
                        // The first key picks the sequence whose element 0 matches. If none
                        // matches, the recognizer restarts.
                        while (n2 < levelData.length && !this.activeFlags2[levelData[n2][0]]) {
                            ++n2;
                        }
                        if (n2 == levelData.length) {
                            difficulty2 = 0;
                            break;
                        }
                        dirRight = (byte)n2;
                        lastMode = 1;
                        n2 = 0;
                        while (n2 < this.activeFlags2.length) {
                            this.activeFlags2[n2] = false;
                            ++n2;
                        }
                        difficulty2 = (byte)(difficulty2 + 1);
                        break;
                    }
                    case 3: {
                        if (!bl) break;
                        // Each later key must equal the next element, and a mismatch restarts.
                        // Completing a sequence sets its flag and leaves the menu at once.
                        if (!this.activeFlags2[n = levelData[dirRight][lastMode]]) {
                            difficulty2 = 0;
                            break;
                        }
                        n = 0;
                        while (n < this.activeFlags2.length) {
                            this.activeFlags2[n] = false;
                            ++n;
                        }
                        ++lastMode;
                        if (lastMode != levelData[dirRight].length) break;
                        blockedFlags[dirRight] = true;
                        this.checkUnlocks();
                        return;
                    }
                }
            }
            boolean bl = false;
            if (this.activeFlags2[0] || this.activeFlags2[1]) {
                bl = true;
            }
            boolean bl2 = false;
            // Key repeat: a step happens on first press (timer 0) and again at keyRepeat. The
            // timer is then folded back to keyRepeat every defaultMode frames. With keyRepeat 5
            // and defaultMode 3, steps fall on frames 0, 5, 8, 11 and so on.
            if (this.inputTimer == 0 || this.inputTimer == this.keyRepeat) {
                bl2 = true;
            }
            // Keys 5 and 6 leave the menu and are consumed so the next screen does not see them.
            if (this.activeFlags2[5] || this.activeFlags2[6]) break;
            if (this.activeFlags2[0] && this.firstVisible > 0) {
                this.scrollShift = -4;
                if (bl2) {
                    --this.firstVisible;
                    --this.menuIndex;
                }
            }
            if (this.activeFlags2[1] && this.menuIndex != this.menuItems.length) {
                this.scrollShift = 4;
                if (bl2) {
                    ++this.firstVisible;
                    ++this.menuIndex;
                }
            }
            if (!bl) {
                this.inputTimer = 0;
            } else {
                this.inputTimer = (short)(this.inputTimer + 1);
            }
            if (this.inputTimer == this.keyRepeat + this.defaultMode) {
                this.inputTimer = this.keyRepeat;
            }
            this.waitFrame();
        }
        this.activeFlags2[5] = false;
        this.activeFlags2[6] = false;
    }

    private void refreshView() {
        this.receiveData();
        this.handleKeys(this.buffer[1]);
    }

    private int randomInt(int n) {
        return Math.abs(this.random.nextInt() % n);
    }

    private void stopAt(int n, int n2) {
        // Ends the actor and marks a 2x2-cell area around the point with 5.
        this.bonusId = -1;
        this.markTilesInRect(n, n2, this.cellWidth << 1, this.cellHeight << 1, 5);
    }

    private void waitFrame() {
        int n = 0;
        while (n < 19) {
            // Keys marked pending are cleared only here, after one full frame could see them.
            // Clearing key 0 or 1 restarts the repeat timer.
            if (this.keyPending[n]) {
                if (n == 0 || n == 1) {
                    this.inputTimer = 0;
                }
                this.activeFlags2[n] = false;
                this.keyPending[n] = false;
            }
            ++n;
        }
        long l = UnDemo.currentTimeMillis();
        this.flushFrame();
        long l1 = UnDemo.currentTimeMillis();
        // elapsed measures only the time spent in flushFrame.
        this.elapsed = l1 - l;
        long l2 = l1 - this.lastFrameTime;
        long l3 = 67L;
        this.lastFrameTime = l1;
        // keeps frames at least 67 ms apart
        if (l2 < l3) {
            try {
                Thread.sleep(l3 - l2);
            }
            catch (Exception exception) {
            }
        }
    }

    private void saveProgress() {
        // The record keeps the current phase in byte 0 and the level in byte 1.
        saveData[0] = animPhase;
        saveData[1] = (byte)this.level;
        GameScreen.writeRecord("TNK1");
    }

    private void sendState() {
        this.buffer[1] = this.actionFlags;
        this.sendData();
    }

    private boolean waitForReady() {
        this.activeFlags2[5] = false;
        Link.ready = true;
        this.level2.start();
        this.linkState = 0;
        this.inputDir = 2;
        while (!Link.replied) {
            try {
                Thread.sleep(77L);
            }
            catch (Exception exception) {
            }
            // Key 5 cancels the wait, and false tells the caller the link never answered.
            if (this.activeFlags2[5]) {
                this.inputDir = -1;
                this.flushFrame();
                this.activeFlags2[5] = false;
                return false;
            }
            this.flushFrame();
        }
        this.inputDir = 1;
        return true;
    }

    private void spawnAt(int n, int n2, int n3) {
        int n4 = 0;
        // A negative animState marks a free slot. The position is clamped to 0..board size in
        // pixels, inclusive.
        while (n4 < this.entityCount && this.animState[n4] >= 0) {
            ++n4;
        }
        this.animState[n4] = (byte)n3;
        this.frameIdx[n4] = 0;
        short s = (short)n;
        if (s < 0) {
            s = 0;
        }
        int n5 = this.mapCols * this.cellWidth;
        if (s > n5) {
            s = (short)n5;
        }
        short s1 = (short)n2;
        if (s1 < 0) {
            s1 = 0;
        }
        int n6 = this.mapRows * this.cellHeight;
        if (s1 > n6) {
            s1 = (short)n6;
        }
        this.spawnX[n4] = s;
        this.spawnY[n4] = s1;
    }

    private void centerOn(int n) {
        // Centres the exit rectangle on the entity using half of the row 2 and row 3 values at 51.
        this.exitX = this.posX[n] - (this.tileFlags[2][51] >> 1);
        this.exitY = this.posY[n] - (this.tileFlags[3][51] >> 1);
        this.exitState = 5;
    }

    private void loadResources() {
        this.gameOver = true;
        this.menuSel = 0;
        String string = Resources.loader.readText("/cr.png");
        wrapStart = 0;
        wrapWidth = screenWidth;
        this.wrapText(string);
        // Wrapped credit lines are kept in labels and entityFlags. The working arrays are
        // released, and the title is centred horizontally.
        this.labels = this.lines;
        this.entityFlags = this.lineOffsets;
        this.lines = null;
        this.lineOffsets = null;
        this.titleX = screenWidth - this.font.stringWidth(this.strings[24]) >> 1;
        this.countdown = screenHeight;
    }

    private void computeLayout() {
        int n = screenWidth;
        int n2 = screenHeight;
        this.difficulty = 0;
        // first cell size whose board fits the screen
        int n3 = 0;
        while (n3 < this.levelSizes.length) {
            // Picks the first listed size whose 26-cell-wide board and two bars fit the screen,
            // with 5 as the fallback.
            if (26 * this.levelSizes[n3] + this.levelHeights[n3] * 2 <= n2 && 26 * this.levelSizes[n3] <= n) {
                this.difficulty = this.levelSizes[n3];
                break;
            }
            ++n3;
        }
        if (this.difficulty == 0) {
            this.difficulty = 5;
        }
        // Scale relative to a 9-pixel cell in 16.16, so size 9 gives 65536 (1.0). Cells themselves
        // stay 9 pixels.
        this.fontScale = (this.difficulty << 16) / 9;
        this.offsetX = 9;
        this.offsetY = this.offsetX;
        this.cellWidth = 9;
        this.cellHeight = 9;
    }

    private void computeSizes() {
        int n = 34;
        if (hardMode) {
            n = 13;
        }
        int n2 = animPhase + 1;
        int n3 = 80;
        // level 0 drops 40, level 1 drops 20
        switch (this.level) {
            case 0: {
                n3 -= 20;
            }
            case 1: {
                n3 -= 20;
                break;
            }
            default: {
                break;
            }
        }
        // Fixed-point 16.16: the phase fraction (phase+1)/count is scaled by n3 and 20 is added.
        // For example, normal mode, phase 16 and level 2 give 17/34 = 0.5, times 80 = 40, plus 20
        // = 60, so rangeLimit = 25 - 12 = 13.
        int n4 = ((n2 << 16) / n * n3 >> 16) + 20;
        this.maxPathLen = n4;
        this.rangeLimit = 25 - 20 * n4 / 100;
    }

    private void saveScore() {
        if (!hardMode && this.activeFlags[0]) {
            return;
        }
        long l;
        // Time bonus = 5,000,000 / ms played, capped at 5000. For example, 2000 ms gives 2500, and
        // anything under 1000 ms gets the cap. The clamp to 1 ms avoids division by zero.
        if ((l = this.nowTime - this.startTime) < 1L) {
            l = 1L;
        }
        long l1;
        if ((l1 = 5000000L / l) > 5000L) {
            l1 = 5000L;
        }
        this.score = (short)(this.score + l1);
        int n = maxLives - this.lives[0];
        // 100 points per life not lost out of five, plus 70 per level.
        this.score = (short)(this.score + (5 - n) * 100);
        this.score = (short)(this.score + 70 * this.level);
        // Each phase owns a 26-byte slot: a 2-byte big-endian best score, a length byte, then the
        // date characters. The date text must stay within 23 characters to remain in its slot.
        int n2 = dataOffset + animPhase * 26;
        int n3;
        // Bytes are signed, so 256 is added to read them as 0..255.
        if ((n3 = saveData[n2]) < 0) {
            n3 += 256;
        }
        int n4;
        if ((n4 = saveData[n2 + 1]) < 0) {
            n4 += 256;
        }
        // new best: store the score and the date text
        if (this.score > n3 * 256 + n4) {
            int n5 = this.score >> 8;
            saveData[n2] = (byte)n5;
            saveData[n2 + 1] = (byte)(this.score - (n5 << 8));
            this.formatDateTime();
            int n6 = this.dateText.length();
            n2 += 2;
            saveData[n2] = (byte)n6;
            ++n2;
            int n7 = 0;
            while (n7 < n6) {
                // Each character is stored as its low 8 bits only.
                saveData[n2] = (byte)this.dateText.charAt(n7);
                ++n7;
                ++n2;
            }
        }
        this.drawReady = true;
        if (soundEnabled) {
            GameScreen.playSound(3);
        }
        // Finishing the last phase (12 in hard mode, 33 otherwise) leads to the closing text.
        if (hardMode && animPhase == 12 || !hardMode && animPhase == 33) {
            this.loadResources();
        }
    }

    private void seedRandom() {
        // Both values fall below randomCount, so randomBelow's single wrap-around subtraction is
        // enough. They are sent over the link as one byte each, and the receiver restores them to
        // 0..255.
        this.randomIndex = this.randomInt(this.randomCount);
        this.randomStep = this.randomInt(this.randomCount - 1);
        // Forces the step to be odd.
        this.randomStep |= 1;
    }

    private void flushImage() {
        try {
            Backdrop.setRegion(this.iconFrames[3][11], screenHeight - this.iconFrames[3][6] - this.iconFrames[3][11]);
        }
        catch (Exception exception) {
        }
        // In compact layout no backdrop image is shown. Errors from setting the region are
        // ignored.
        if (this.compactLayout) {
            Backdrop.setImage(null);
            return;
        }
        Backdrop.setImage(this.backgroundImage);
    }

    private void waitForKey() {
        this.nextState = 9;
        do {
            // Keys 4 or 6 turn sound on and key 5 turns it off. All key flags are then cleared so
            // the choice does not reach the next screen.
            if (this.activeFlags2[4] || this.activeFlags2[6]) {
                this.soundEnabled = true;
                this.playMusic();
                break;
            }
            if (this.activeFlags2[5]) {
                this.soundEnabled = false;
                GameScreen.stopSound();
                break;
            }
            this.flushFrame();
            try {
                Thread.sleep(7L);
            }
            catch (Exception exception) {
            }
        } while (true);
        int n = 0;
        while (n < this.activeFlags2.length) {
            this.activeFlags2[n] = false;
            this.keyPending[n] = false;
            ++n;
        }
        this.logo = null;
    }

    private void animate() {
        this.animating = true;
        int n = this.animSteps;
        this.cardOffsetX = 0;
        this.fracTicks = 0;
        // Per-step increments in 16.16. animSteps must be above 1 or this divides by zero.
        int n2 = 100 * 65536 / (this.animSteps - 1);
        int n3 = (screenWidth << 16) / this.loaderWidth / (this.animSteps - 1);
        while (n != 0) {
            this.waitFrame();
            --n;
            this.cardOffsetX += n2;
            this.fracTicks += n3;
        }
        this.animating = false;
    }

    private void initTable() {
        this.actionCounts = new short[this.heroCount][14];
        this.initGame();
    }

    private void initGame() {
        this.score = 0;
        this.resetState();
        this.initAll();
        this.saveProgress();
        this.computeSizes();
    }

    private void initAll() {
        this.loadCardFrames();
        this.loadUnitFrames();
        this.loadAnimations();
        this.loadLevel2();
        this.loadBackground(0);
    }

    private void placeItem(int n) {
        // The actor starts beside the entity on its facing side, using facing as bonusId 0..3.
        this.bonusId = this.facing[n];
        int n2 = this.bonusId + 100;
        int n3 = this.glyphMetrics[2][n2];
        int n4 = this.glyphMetrics[3][n2];
        int n5 = this.cellWidth << 1;
        int n6 = this.cellHeight << 1;
        n2 = this.posX[n];
        int n7 = this.posY[n];
        int n8 = 0;
        int n9 = 0;
        switch (this.bonusId) {
            case 0: {
                n8 = -(n3 >> 1);
                n9 = n6 - this.offsetY;
                break;
            }
            case 1: {
                n8 = -(this.offsetX + n3);
                n9 = -(n4 >> 1);
                break;
            }
            case 2: {
                n8 = -(n3 >> 1);
                n9 = -(n4 + this.offsetY);
                break;
            }
            case 3: {
                n8 = n5 - this.offsetX;
                n9 = -(n4 >> 1);
            }
        }
        this.actorX = (short)(n2 + n8);
        this.actorY = (short)(n7 + n9);
    }

    private void syncState() {
        this.level2.enabled = false;
        // Phase 0 seeds and sends phase, random index, step, mode and level. Phase 1 waits, then
        // adopts them. The link's own handling stays disabled until linkState goes negative.
        switch (this.phase) {
            case 0: {
                this.seedRandom();
                this.buffer[1] = animPhase;
                this.buffer[2] = (byte)randomIndex;
                this.buffer[3] = (byte)randomStep;
                if (hardMode) {
                    this.buffer[4] = 1;
                } else {
                    this.buffer[4] = 0;
                }
                this.buffer[5] = (byte)this.level;
                while (!Link.replied) {
                    try {
                        Thread.sleep(7L);
                    }
                    catch (Exception exception) {}
                }
                this.exchangeData();
                break;
            }
            case 1: {
                while (!Link.replied) {
                    try {
                        Thread.sleep(7L);
                    }
                    catch (Exception exception) {}
                }
                this.exchangeData();
                animPhase = this.buffer[1];
                randomIndex = this.buffer[2];
                if (randomIndex < 0) {
                    randomIndex += 256;
                }
                randomStep = this.buffer[3];
                if (randomStep < 0) {
                    randomStep += 256;
                }
                if (this.buffer[4] == 1) {
                    hardMode = true;
                } else {
                    hardMode = false;
                }
                this.level = this.buffer[5];
            }
        }
        this.inputDir = -1;
        while (this.linkState >= 0) {
            this.flushFrame();
        }
        this.level2.enabled = true;
    }

    private void buildGrid() {
        this.cellStates = new short[this.mapCols][this.mapRows];
        int n = 0;
        while (n < this.mapRows) {
            int n2 = 0;
            while (n2 < this.mapCols) {
                int n3 = -1;
                // cellStates is indexed [column][row]. A cell is 0 when the tile's 0x80 bit is
                // clear or its 0x40 bit is set, and -1 otherwise.
                short s = this.tileFlags[4][this.tileMap[n2][n]];
                if ((s & 0x80) == 0 || (s & 0x40) != 0) {
                    n3 = 0;
                }
                this.cellStates[n2][n] = (short)n3;
                ++n2;
            }
            ++n;
        }
    }

    private static void flushSound() {
        if (vibrate) {
            Effects.flush();
        }
    }

    private void updateTime() {
        long l = UnDemo.currentTimeMillis();
        this.waitFrame();
        this.receiveData();
        this.hasHelp = false;
        // The peer's byte chooses the next state, and other values leave it unchanged.
        switch (this.buffer[1]) {
            case 2: {
                this.nextState = 2;
                break;
            }
            case 3: {
                this.nextState = 13;
                break;
            }
            case 4: {
                this.nextState = 11;
            }
        }
        // Time spent here is added to startTime so the pause does not count against the time
        // bonus.
        this.startTime += UnDemo.currentTimeMillis() - l;
    }

    // swaps bytes 1..5 of buffer with the other side of the link
    private void exchangeData() {
        int n = 0;
        while (!Link.received) {
            n = 0;
            try {
                Thread.sleep(7L);
            }
            catch (Exception exception) {}
        }
        this.level2.outBuf[0] = 1;
        n = 1;
        while (n < 6) {
            this.level2.outBuf[n] = this.buffer[n];
            ++n;
        }
        Link.received = false;
        this.level2.transmit();
        while (!Link.received || this.level2.inBuf[0] == 0) {
            n = 0;
            try {
                Thread.sleep(7L);
            }
            catch (Exception exception) {}
        }
        n = 1;
        while (n < 6) {
            this.buffer[n] = this.level2.inBuf[n];
            ++n;
        }
        this.level2.inBuf[0] = 0;
        this.level2.outBuf[0] = 0;
    }

    private void addEntry(int n, int n2, int n3) {
        this.drawIds[this.drawCount] = n + 256;
        this.drawPosX[this.drawCount] = n2;
        this.drawPosY[this.drawCount] = n3;
        this.drawCount = (short)(this.drawCount + 1);
    }

    private static boolean inRange(int n, int n2, int n3) {
        // Inclusive on both ends, whatever order the bounds come in.
        if (n2 > n3) {
            int n4 = n3;
            n3 = n2;
            n2 = n4;
        }
        if (n >= n2 && n <= n3) {
            return true;
        }
        return false;
    }

    private final int currentDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. Calendar's MONTH counts
        // from 0.
        int n = calendar.get(1);
        int n2 = GameScreen.nextValue(calendar.get(2));
        int n3 = calendar.get(5);
        this.year = n;
        this.month = n2;
        this.day = n3;
        return n3 + (n2 << 4) + (n << 9);
    }

    private void loadBackground(int n) {
        // Backgrounds load only in dimmed mode. The loaded image is copied into a new mutable
        // image of the same size.
        if (!this.dimmed) {
            return;
        }
        Image image = null;
        this.bgImage = null;
        try {
            try {
                image = this.copyImage(Resources.loadImage(new StringBuffer().append("/bg").append(n).append(".png").toString()));
            }
            catch (Exception exception) {
            }
        }
        catch (Exception exception) {
        }
        this.bgWidth = image.getWidth();
        this.bgHeight = image.getHeight();
        this.bgImage = Image.createImage(this.bgWidth, this.bgHeight);
        Graphics graphics = this.bgImage.getGraphics();
        graphics.drawImage(image, 0, 0, 20);
        this.tiled = true;
    }

    private void loadAnimations() {
        if (this.animFrames3 != null) {
            return;
        }
        String string = "/cav.png";
        byte[] byArray = this.readResource("/cav.png", -1);
        // Each record is tileStepCount * 3 bytes. With tileStepCount 4 and 36 bytes, there are 3
        // records and n = 4, since slot 0 is left unused.
        int n = byArray.length / (this.tileStepCount * 3) + 1;
        this.animFrames3 = new short[n][this.tileStepCount][3];
        int n2 = 0;
        // entry 0 stays empty
        int n3 = 1;
        while (n3 < n) {
            int n4 = 0;
            while (n4 < this.tileStepCount) {
                int n5 = 0;
                while (n5 < 3) {
                    this.animFrames3[n3][n4][n5] = (short)byArray[n2];
                    ++n5;
                    ++n2;
                }
                ++n4;
            }
            ++n3;
        }
    }
}
