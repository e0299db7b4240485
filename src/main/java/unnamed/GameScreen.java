package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int globalTimer;
    int selectedIndex;
    int scrollOffset;
    byte effectCapacity;
    int cursorIndex;
    int cursorLimit;
    static int dataOffset;
    int spawnPointCount;
    int cooldownCount;
    int spawnQueueLength;
    int lineCount;
    int heroCount;
    int blastCount;
    int frame;
    byte[] unitsRemaining;
    final byte[][] textGroups;
    Layer layer;
    byte[] buffer;
    Image titleImage;
    boolean splashShown;
    final short[] costs;
    int[] dirOffsets;
    static byte lastKey;
    static byte lastAction;
    static byte lastCommand;
    static boolean[] unlocked;
    static final byte[][] levelData;
    static boolean firstRun;
    byte[][] neighborOffsets;
    boolean redraw;
    byte selection;
    short[][] pauseMenu;
    static short inputTimer;
    int[] scores;
    int scoreTotal;
    int[] lineWidths;
    int lineHeight;
    String[] messages;
    int messageIndex;
    static boolean hardMode;
    int level;
    byte[] itemFlags;
    boolean gameRunning;
    int pressX;
    int pressY;
    int cellSize;
    boolean menuOpen;
    boolean waveActive;
    boolean showGrid;
    int viewX;
    int viewY;
    boolean[] powerUps;
    int[] powerUpTimers;
    int delayTicks;
    int[] powerUpCosts;
    boolean soundLoaded;
    boolean imagesLoaded;
    boolean levelLoaded;
    byte gameState;
    boolean transition;
    int transitionStep;
    boolean[] slotUsed;
    boolean[] slotLocked;
    byte[] sideOf;
    static int screenHeight;
    int centerY;
    byte upgradeLimit;
    byte[] lives;
    boolean[] heroDone;
    int messageTimer;
    boolean blinkOn;
    long startTime;
    int[] digits;
    Image panelImage;
    boolean[] keyDown;
    boolean[] keyPressed;
    long[] keyTime;
    static int animTick;
    boolean needsRepaint;
    //aktualna herna mapa
    byte[][] tileMap;
    byte[] tileOrder;
    Image tilesImage;
    int tilesPerRow;
    short cash;
    int mapRows;
    short[][] levelTexts;
    int mapCols;
    static int textHeight;
    short[][] currentMenu;
    static short[] menuStack;
    final short[][] mainMenu;
    Image[] icons;
    short[] iconFrames;
    byte menuDepth;
    static byte language;
    boolean showHelp;
    boolean showIntro;
    boolean showOutro;
    String[][] pages;
    String title;
    int targetFps;
    byte nextUnit;
    long lastUpdate;
    int spawnPointIndex;
    int waveIndex;
    int waveTimer;
    byte[] partner;
    boolean fastForward;
    int spawnDelay;
    int spawnInterval;
    static byte textLines;
    int scrollX;
    int scrollY;
    static final short recordSize;
    final byte[][] levelPattern;
    int patternIndex;
    String[] labels;
    int[] labelWidths;
    static String[][] helpTexts;
    static int[][] helpOffsets;
    short score;
    int[] thresholds;
    static int highScore;
    Image[] cardImages;
    boolean cheatUsed;
    String[] names;
    short bonus;
    byte[] particleType;
    short[] particleX;
    short[] particleY;
    static int particleCount;
    byte[][] animFrames;
    byte[][] directions;
    static String statusText;
    int statusTimer;
    int[] spriteLayout;
    static boolean vibrationOn;
    byte[] baseValues;
    short particleCursor;
    int[] trailX;
    int[] trailY;
    int[] trailColor;
    boolean menuChanged;
    boolean shopOpen;
    boolean bonusUnlocked;
    short[] dropTimers;
    boolean dropsEnabled;
    int kills;
    int escaped;
    int wave;
    int spawnBlink;
    int[] bombTimers;
    static byte keyRepeat;
    byte lastInput;
    int speedFactor;
    Image[] frames;
    static boolean musicEnabled;
    static boolean soundEnabled;
    int pressedIndex;
    int releasedIndex;
    boolean firstFrame = true;
    static boolean autoSave;
    int savedLevel;
    boolean[][] levelsDone;
    static int screenWidth;
    int centerX;
    byte[][] maskData;
    int[] palette;
    short[] textOffsets;
    int[] colors;
    short[] textLengths;
    static int pauseCount;
    byte levelResult;
    byte[] cellCount;
    int lineSpacing;
    byte[] cooldowns;
    short[][] routes;
    byte[] spawnQueue;
    int boxX;
    int boxY;
    int boxW;
    int boxH;
    int boxTextY;
    int boxLines;
    int boxScroll;
    short[][][] animations;
    short[][] tileInfo;
    boolean[] bombFresh;
    short[][] frameData;
    short[] animTime;
    int timeLeft;
    int timeLimit;
    int timeBonus;
    byte[] projectileType;
    short costValue;
    byte[] facing;
    String message;
    static boolean lockedVersion;
    byte[] heroLevels;
    int heroIndex;
    byte[] states;
    Panel panel;
    Image shadowImage;
    int shadowX;
    int shadowY;
    byte[] projectileFrame;
    static int speedMultiplier = 1;
    Image backgroundImage;
    int[] panelWidths;
    int panelX;
    int panelY;
    Image logoImage;
    short[][] menuTexts;
    int menuTop;
    int[] panelHeights;
    int selectedHero;
    static int maxVolume;
    static byte animPhase;
    byte[] hitPoints;
    static int startLevel;
    String[] credits;
    int[] creditOffsets;
    Image arrowImage;
    String password;
    short zoom;
    long pauseTime;
    short[][] waves;
    long resumeTime;
    private Random random;
    byte[] baseFacing;
    int waveCount;
    byte[] projectileDamage;
    Image cursorImage;
    int cursorX;
    int cursorY;
    long lastKeyTime;
    boolean cursorVisible;
    static byte[] savedData;
    byte[][][] paths;
    int pathCount;
    byte[] projectileSpeed;
    byte[] cellType;
    byte[] spawnPointState;
    byte[] cellIdx;
    short[] pathIndex;
    byte[] bonusType;
    byte[] projectileTarget;
    byte[] bombTimer;
    Thread gameThread;
    int tileHeight;
    int tileWidth;
    int tick;
    long lastFrame;
    short[] flagsX;
    int exitCount;
    byte[] exitTiles;
    byte[] projectileOwner;
    byte[] powerUpModes;
    boolean drawHud;
    int hudX;
    int hudY;
    short[] idleTicks;
    byte[] blinkTimer2;
    byte[] bombStuck;
    int goldTimer;
    short[] dropX;
    short[] projectileDX;
    short[] projectileX;
    short[] spawnPointX;
    int targetX;
    int targetY;
    int[] bombX;
    short lastTile;
    short[] posX;
    short[] dropY;
    short[] projectileDY;
    short[] projectileY;
    short[] spawnPointY;
    int mapOffsetX;
    int mapOffsetY;
    int[] bombY;
    short tileCount;
    short[] posY;

    static {
        soundEnabled = true;
        musicEnabled = true;
        maxVolume = 6;
        dataOffset = 2;
        lockedVersion = false;
        autoSave = true;
        vibrationOn = true;
        keyRepeat = 20;
        textLines = 12;
        unlocked = new boolean[4];
        levelData = new byte[][]{{10, 13}, {15, 13}, {16, 13}, {17, 13}};
        // This depends on dataOffset being assigned above it in this block, giving 2 + 884 = 886.
        // Reordering would change the result, because static initialisers run in textual order.
        recordSize = (short) (dataOffset + 884);
        pauseCount = 0;
    }

    public GameScreen() {
        gameState = 0;
        showGrid = true;
        cheatUsed = false;
        random = new Random();
        particleType = new byte[600];
        particleX = new short[600];
        particleY = new short[600];
        particleCursor = 0;
        trailX = new int[700];
        trailY = new int[700];
        trailColor = new int[700];
        powerUps = new boolean[6];
        powerUpModes = new byte[]{0, 1, 1, 0, 0, 1};
        powerUpCosts = new int[]{2, 4, 6, 2, 10, 1};
        powerUpTimers = new int[powerUps.length];
        levelPattern = new byte[][]{{0, 1, 2}, {0, 1, 1}, {1, 1, 1}, {1, 1, 2}};
        costs = new short[]{-1, -1, -1, 200, 500, 300, 300, 300, 200, 300, -1, -1, -1, -1};
        menuOpen = false;
        panelWidths = new int[]{9, 6, 5};
        panelHeights = new int[]{13, 13, 0};
        targetFps = 30;
        tileOrder = new byte[]{0, 3, 4, 5, 6, 7, 8, 9};
        dirOffsets = new int[]{-1, -1, 0, -1, 1, -1, 2, -1, -1, 0, 2, 0, -1, 1, 2, 1, -1, 2, 0, 2, 1, 2, 2, 2};
        zoom = 2;
        // These are the four unit steps (0,1), (-1,0), (0,-1), (1,0).
        directions = new byte[][]{{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        neighborOffsets = new byte[][]{{-1, 0}, {-1, 0, -1, -1}, {-1, -1, 0, -1}, {0, -1}};
        spriteLayout = new int[]{0, 0, 0, 1, 0, 6, 0, 1, 12, 1, 1, 16, 0, 0, 20, 1, 0, 24, 0, 1, 28, 1, 1, 32};
        cellSize = 32;
        int[] diagonal = {0, -3, 3, -3, 3, 0, 3, 3, 0, 3, -3, 3, -3, 0, -3, -3};
        keyDown = new boolean[19];
        keyTime = new long[keyDown.length];
        keyPressed = new boolean[19];
        tileInfo = null;
        shadowImage = null;
        lineSpacing = 4;
        speedFactor = 2;
        textGroups = new byte[][]{{38, 39, 40}, {1, 2, 3, 4, 5, 6, 7, 8, 9}, {10, 11, 12, 13, 14}};
        mapCols = 26;
        mapRows = 26;
        frame = 5;
        lives = new byte[]{3, 3};
        byte[] defaults = {3, 3};
        upgradeLimit = 5;
        effectCapacity = 100;
        mainMenu = new short[][]{{0, 0, 1, 2, 4, 5, 117, 6, 7, 8, 9}, {1, 1, 48, 2, 0, 0, 22, 21, 3},
                {1, 1, 49, 2, 0, 0, 23, 24},
                {1, 0, 12, 0, 0, 0, 12, 13, 14, 15, 16, 17, 18, 19, 20, 28, 29, 30, 31, 63, 64, 65, 66, 67, 68, 69, 70,
                71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83}, {3, 0, 107, -126}, {3, 0, 111, -125},
                {1, 1, 4, 2, 0, 0, 10, 11, 25, 26, 27}, {2, 11, 0}, {2, 9, 1}, {3, 1, 1, -64}, {4, 1, 1, 8, 7, -2},
                {4, 1, 1, 6, 5, -3}, {3, 0, 53, 0}, {3, 0, 54, 1}, {3, 0, 55, 2}, {3, 0, 56, 3}, {3, 0, 57, 4},
                {3, 0, 58, 5}, {3, 0, 59, 6}, {3, 0, 60, 7}, {3, 0, 61, 8}, {3, 1, 3, 0}, {3, 0, 10, -127},
                {1, 1, 50, 0, 2, 0, 40, 41}, {3, 1, 51, -116},
                {5, 1, 11, 0, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, -118}, {4, 1, 1, 19, 20, -119},
                {3, 1, 21, -120}, {3, 0, 62, 9}, {3, 0, 63, 10}, {3, 0, 64, 11}, {3, 0, 65, 12}, {3, 0, 66, 13},
                {3, 0, 67, 14}, {3, 0, 68, 15}, {3, 0, 69, 16}, {3, 0, 70, 17}, {3, 0, 71, 18}, {3, 0, 72, 19},
                {3, 0, 73, 20},
                {1, 1, 100, 0, 23, 0, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 84, 85, 86, 87, 88, 89, 90,
                91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104},
                {1, 1, 101, 0, 23, 0, 55, 56, 57, 58, 59, 60, 61, 62, 105, 106, 107, 108, 109}, {3, 1, 53, 34},
                {3, 1, 54, 35}, {3, 1, 55, 36}, {3, 1, 56, 37}, {3, 1, 57, 38}, {3, 1, 58, 39}, {3, 1, 59, 40},
                {3, 1, 60, 41}, {3, 1, 61, 42}, {3, 1, 62, 43}, {3, 1, 63, 44}, {3, 1, 64, 45}, {3, 1, 65, 46},
                {3, 1, 87, 68}, {3, 1, 88, 69}, {3, 1, 89, 70}, {3, 1, 90, 71}, {3, 1, 91, 72}, {3, 1, 92, 73},
                {3, 1, 93, 74}, {3, 1, 94, 75}, {3, 0, 66, 13}, {3, 0, 67, 14}, {3, 0, 68, 15}, {3, 0, 69, 16},
                {3, 0, 70, 17}, {3, 0, 71, 18}, {3, 0, 72, 19}, {3, 0, 73, 20}, {3, 0, 74, 21}, {3, 0, 75, 22},
                {3, 0, 76, 23}, {3, 0, 77, 24}, {3, 0, 78, 25}, {3, 0, 79, 26}, {3, 0, 80, 27}, {3, 0, 81, 28},
                {3, 0, 82, 29}, {3, 0, 83, 30}, {3, 0, 84, 31}, {3, 0, 85, 32}, {3, 0, 86, 33}, {3, 1, 66, 47},
                {3, 1, 67, 48}, {3, 1, 68, 49}, {3, 1, 69, 50}, {3, 1, 70, 51}, {3, 1, 71, 52}, {3, 1, 72, 53},
                {3, 1, 73, 54}, {3, 1, 74, 55}, {3, 1, 75, 56}, {3, 1, 76, 57}, {3, 1, 77, 58}, {3, 1, 78, 59},
                {3, 1, 79, 60}, {3, 1, 80, 61}, {3, 1, 81, 62}, {3, 1, 82, 63}, {3, 1, 83, 64}, {3, 1, 84, 65},
                {3, 1, 85, 66}, {3, 1, 86, 67}, {3, 1, 95, 76}, {3, 1, 96, 77}, {3, 1, 97, 78}, {3, 1, 98, 79},
                {3, 1, 99, 80}, {3, 1, 112, -5}, {3, 1, 113, -6}, {3, 1, 114, -7}, {1, 1, 112, 0, 0, 0, 40, 41},
                {1, 1, 113, 0, 0, 0, 40, 41}, {1, 1, 114, 0, 0, 0, 40, 41}, {1, 1, 50, 0, 2, 0, 113, 114, 115},
                {1, 1, 115, 0, 0, 0, 118, 119}, {3, 1, 115, -54}, {3, 1, 116, -55}};
        pressedIndex = -1;
        drawHud = true;
        pauseMenu = new short[][]{{0, 0, 1, 2, 4, 5, 6, 7}, {3, 1, 15, -127}, {3, 1, 16, -124}, {3, 1, 35, -122},
                {4, 1, 1, 8, 7, -2}, {4, 1, 1, 6, 5, -3}, {3, 1, 17, -123}, {3, 18, 1, -64}};
        buffer = new byte[6];
        cursorVisible = true;
        selectedHero = -1;
        // The screen size is read once, at construction, into static fields. The centre values are
        // derived from it right after.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        gameState = 0;
        // The thread is only created here. Nothing in this constructor starts it.
        gameThread = new Thread(this);
    }

    // a negative marker restores the saved tiles around the unit, otherwise the area is filled with the marker
    private void markArea(byte marker, int index) {
        int cx = bombX[index];
        int cy = bombY[index];
        // dirOffsets holds 12 (dx, dy) pairs running from -1 to 2. They trace the ring of cells
        // around the 2x2 block whose top-left is (cx, cy). Cells outside the map are skipped.
        for (int k = 0; k < dirOffsets.length; k += 2) {
            int areaX = cx + dirOffsets[k];
            int areaY = cy + dirOffsets[k + 1];
            if (areaX >= 0 && areaY >= 0 && areaX < mapCols && areaY < mapRows) {
                if (marker < 0) {
                    // Restoring reads the saved tile for pair k/2, so animFrames[index] needs at
                    // least dirOffsets.length / 2 = 12 entries, in the same order as dirOffsets.
                    tileMap[areaX][areaY] = animFrames[index][k / 2];
                } else {
                    tileMap[areaX][areaY] = marker;
                }
            }
        }
        if (marker >= 0) {
            // Only marking starts the timer. A restore leaves bombTimers untouched.
            bombTimers[index] = 7;
        }
    }

    private void loadLevel2() {
        delayTicks = 10;
        startTime = UnDemo.currentTimeMillis();

        blastCount = 0;
        tileMap = null;
        String path = "/map";
        if (hardMode) {
            path += "_0_";
        }
        byte[] map = readResource(path + animPhase + ".png", -1);

        tileMap = new byte[mapCols][mapRows];
        // The resource is read row by row, x being the row, and stored column-major as
        // tileMap[column][row]. It must hold at least mapCols * mapRows bytes, 676 with the 26x26
        // defaults.
        for (int i = 0, x = 0; x < mapRows; x++) {
            for (int j = 0; j < mapCols; j++, i++) {
                tileMap[j][x] = map[i];
            }
        }

        buildGrid();

        loadLevel();

        // These arrays are sized from cooldownCount, heroCount and frame as they stand once
        // buildGrid and loadLevel have run. Moving them above those calls sizes them from the
        // previous counts.
        posX = new short[cooldownCount];
        posY = new short[cooldownCount];
        facing = new byte[cooldownCount];
        bombTimer = new byte[cooldownCount];
        cellIdx = new byte[frame];
        cellType = new byte[cooldownCount];
        cellCount = new byte[cooldownCount];
        cooldowns = new byte[cooldownCount];
        idleTicks = new short[cooldownCount];
        animTime = new short[cooldownCount];
        states = new byte[cooldownCount];
        flagsX = new short[cooldownCount];
        baseFacing = new byte[cooldownCount];
        bombStuck = new byte[cooldownCount];
        hitPoints = new byte[cooldownCount];
        paths = new byte[cooldownCount][][];
        pathIndex = new short[cooldownCount];
        blinkTimer2 = new byte[cooldownCount];
        sideOf = new byte[cooldownCount];
        partner = new byte[cooldownCount];
        bombFresh = new boolean[heroCount];

        // cellIdx gets 1, 9, 17, ... in steps of 8. With frame 5 that is 1, 9, 17, 25, 33. From
        // the 17th entry on, the byte cast wraps to negative values.
        for (int i = 0, value = 1; i < frame; i++, value += 8) {
            cellIdx[i] = (byte) value;
        }
        // mark all unit slots free
        for (int i = 0; i < cooldownCount; i++) {
            // In bombTimer, -1 marks a free unit slot. spawnUnit looks for a slot with a negative
            // value here and then stores the unit type in it.
            bombTimer[i] = -1;
            baseFacing[i] = -1;
            bombStuck[i] = -1;
        }

        initArrays();
        for (int i = 0; i < heroCount; i++) {
            initEntity(i);
        }
        heroLevels = new byte[heroCount];
        projectileX = new short[effectCapacity];
        projectileY = new short[effectCapacity];
        projectileType = new byte[effectCapacity];
        projectileTarget = new byte[effectCapacity];
        projectileSpeed = new byte[effectCapacity];
        projectileDamage = new byte[effectCapacity];
        projectileDX = new short[effectCapacity];
        projectileDY = new short[effectCapacity];
        projectileFrame = new byte[effectCapacity];
        projectileOwner = new byte[effectCapacity];
        for (int i = 0; i < effectCapacity; i++) {
            // An owner of -1 marks a free projectile slot.
            projectileOwner[i] = -1;
        }
        dropX = new short[10];
        dropY = new short[10];
        bonusType = new byte[10];
        dropTimers = new short[10];
        for (int i = 0; i < bonusType.length; i++) {
            // A bonusType of -1 marks a free drop slot. dropBonus claims the first such slot.
            bonusType[i] = -1;
        }
        heroDone = new boolean[heroCount];
        int max = 34;
        if (hardMode) {
            max = 13;
        }
        int minL = 0;
        int maxL = 0;

        switch (level) {
            case 0:
                maxL = 5;
                minL = 2;
                break;
            case 1:
                maxL = 3;
                minL = 1;
                break;
            case 2:
                maxL = 2;
                minL = 1;
                break;
            default:
                break;
        }
        // lives shrink linearly from maxL towards minL as the map number grows (16.16 fixed point)
        int interpol = (minL << 16) + (((maxL - minL)*(max-animPhase))<<16)/max;
        int itVal = interpol>>16;
        // A map number above max makes the interpolation term negative, which can push the result
        // below minL. This clamp keeps every hero on at least one life.
        if(itVal<1){itVal=1;}
        int lifesSet = itVal;
        for (int i = 0; i < heroCount; i++) {
            lives[i] = (byte) lifesSet;
        }
        startLevel = lifesSet;
    }

    private boolean dropBonus(int x, int y, byte type) {
        if (x < 0) {
            // The tiles at x + 1 and y + 1 are read below, so a drop covers a 2x2 block. Explicit
            // x and y must therefore stay below mapCols - 1 and mapRows - 1.
            x = randomBelow(mapCols - 2);
        }
        if (y < 0) {
            y = randomBelow(mapRows - 2);
        }
        // a tile rejects the drop when it is solid and not passable, or when it carries flag 0x20
        short flags;
        // In Java, && binds tighter than ||. So this reads (0x80 set and 0x40 clear) or 0x20 set.
        if (((flags = tileInfo[4][tileMap[x][y]]) & 0x80) != 0 && (flags & 0x40) == 0 || (flags & 0x20) != 0) {
            return false;
        }
        short flagsRight;
        if (((flagsRight = tileInfo[4][tileMap[x + 1][y]]) & 0x80) != 0 && (flagsRight & 0x40) == 0 || (flagsRight & 0x20) != 0) {
            return false;
        }
        short flagsBelow;
        if (((flagsBelow = tileInfo[4][tileMap[x][y + 1]]) & 0x80) != 0 && (flagsBelow & 0x40) == 0 || (flagsBelow & 0x20) != 0) {
            return false;
        }
        short flagsDiagonal;
        if (((flagsDiagonal = tileInfo[4][tileMap[x + 1][y + 1]]) & 0x80) != 0 && (flagsDiagonal & 0x40) == 0 || (flagsDiagonal & 0x20) != 0) {
            return false;
        }
        int slot;
        for (slot = 0; slot < bonusType.length && bonusType[slot] >= 0; slot++) {}
        if (type >= 0) {
            // A drop with a forced type always goes to the last slot and overwrites whatever is
            // there. Only random drops use the free-slot search.
            slot = 9;
        }
        // Drop positions are kept in pixels. The x and y checks above are in tiles.
        dropX[slot] = (short) (x * tileWidth);
        dropY[slot] = (short) (y * tileHeight);
        if (type < 0) {
            bonusType[slot] = randomBonusType();
        } else {
            bonusType[slot] = type;
        }
        dropTimers[slot] = 300;
        return true;
    }

    private void spawnUnit() {
        int point = spawnPointIndex;
        // Marking the point -1 makes overlapsSpawnPoint ignore it.
        spawnPointState[point] = -1;
        int slot;
        // Slots 0 to heroCount - 1 belong to heroes. Spawned units only take slots from heroCount
        // up.
        for (slot = heroCount; slot < cooldownCount && bombTimer[slot] >= 0; slot++) {}
        spawnDelay = 5;
        // Spawn points are used round-robin, wrapping back to 0 after the last one.
        spawnPointIndex++;
        if (spawnPointIndex >= spawnPointCount) {
            spawnPointIndex = 0;
        }
        posX[slot] = spawnPointX[point];
        posY[slot] = spawnPointY[point];
        flagsX[slot] = 20;
        byte type = nextUnit;
        // The count for the type being spawned is lowered before nextUnitType picks the following
        // type.
        unitsRemaining[type]--;
        nextUnit = nextUnitType();
        bombTimer[slot] = type;
        cellType[slot] = baseValues[type];
        states[slot] = 0;
        // The queue is consumed from its end. The length is decremented first, so it indexes the
        // last unused entry.
        spawnQueueLength--;
        spawnBlink = 5;
        bombStuck[slot] = spawnQueue[spawnQueueLength];
        hitPoints[slot] = 1;
        // Type 3 spawns with 2 hit points on level 0 and 4 on other levels. All other types get 1.
        if (type == 3) {
            if (level == 0) {
                hitPoints[slot] = 2;
            } else {
                hitPoints[slot] = 4;
            }
        }
        setupUnit(slot);
        sideOf[slot] = pickFreeSide(slot);
        partner[slot] = pickFreeTeam(slot);
        blastCount++;
    }

    private void applyUnlocks() {
        if (unlocked[0] && !lockedVersion) {
            short[] items = currentMenu[3];
            // Entries from index 4 on are treated as row indices into currentMenu, and each of
            // those rows has field 1 set to 1.
            for (int i = 4; i < items.length; i++) {
                currentMenu[items[i]][1] = 1;
            }
            currentMenu[3][1] = 1;
            // This is set after the loop, so the loop cannot overwrite row 0's value of 2 if row 0
            // appears among the items.
            currentMenu[0][1] = 2;
            refreshMenu();
        }
        if (unlocked[1]) {
            bonusUnlocked = true;
        }
    }

    private boolean overlapsSpawnPoint(int x, int y) {
        int width = tileWidth;
        int height = tileHeight;
        for (int i = 0; i < spawnPointCount; i++) {
            // Only points with a non-negative state are checked. Points used by spawnUnit are set
            // to -1 and are skipped.
            if (spawnPointState[i] >= 0) {
                int width2 = tileWidth;
                // Both boxes are one tile in size, so this tests whether a tile-sized area at (x,
                // y) overlaps the spawn point's tile.
                if (overlaps(x, spawnPointX[i], width, width2)) {
                    int height2 = tileHeight;
                    if (overlaps(y, spawnPointY[i], height, height2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
