package unnamed;

import java.util.Calendar;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: menu loop, record saving and music control.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    int frameCounter;
    static int mapWidth;
    int mapHeight;
    int playerCount;
    int scrollPos;
    byte[] levelData2;
    Level currentLevel;
    byte[] buffer;
    Image backBuffer;
    boolean reloadQueued;
    static byte dirRight;
    static boolean[] gameStateStack;
    boolean busy;
    short[][] commandTable;
    static short firstPressedY;
    static boolean cachedPwState;
    int currentScore;
    int[] blinkTimers;
    boolean busyFlag;
    byte nextState;
    int difficulty;
    boolean[] doneFlags;
    static int menuSel;
    byte[] stateBytes;
    int menuOffset;
    boolean[] gameStateStack2;
    byte[][] tileMap;
    int mapRows;
    short[][] distanceGrid;
    int mapCols;
    static int globalCounter;
    short[][] saveTable;
    static short[] extraRecord;
    boolean twoPlayerMode;
    boolean loginActive;
    static boolean soundEnabled;
    boolean isNested;
    byte phase;
    static boolean hasSave;
    int subScreen;
    static boolean vibrate;
    int hour;
    int minute;
    static boolean gameOver2;
    int carouselTick;
    Image backgroundImg;
    static int maxVolume;
    static byte bestScore;
    static byte[] monsterSlots;
    boolean isRegistering;

    /**
     * Runs the main menu. It loads the background, clears gameStateStack and calls resetGame when
     * sound is on. Then it handles one input event per frame until an event picks the next state
     * or launchUrl succeeds. Sound is stopped on a normal exit.
     */
    private void startGame2() {

        carouselTick = -1;
        isNested = false;
        loginActive = false;
        if (reloadQueued && Level.postState) {
            currentLevel.contextMenuItems();
        }

        backgroundImg = null;
        try {
            // Falls back to /or.png when /or1.png fails or loads as null. backgroundImg stays null
            // if both fail.
            backgroundImg = loadImage(ResourceLoader.load("/or1.png"));
        } catch (Exception e) {
        }

        if (backgroundImg == null) {
            try {
                backgroundImg = loadImage(ResourceLoader.load("/or.png"));
            } catch (Exception e) {
            }
        }

        int idx = 0;
        while (idx < gameStateStack.length) {
            gameStateStack[idx] = false;
            idx++;
        }

        loadSprites();
        loadHelpTexts();

        setScreen((byte) 0);

        if (soundEnabled) {
            resetGame();
        }

        boolean keepRunning = true;
        int skipCounter = 0;
        byte noBreak = 0;
        cachedPwState = false;
        twoPlayerMode = false;

        currentScore = 0;

        while (keepRunning) {
            if (gameOver2) {

                // Once consume returns true, isRegistering stays true until event -126 clears it,
                // so later calls pass true.
                if (Popup.consume(true & isRegistering)) {
                    isRegistering = true;
                    // Runs only when gameOver2 has been cleared since the outer check.
                    if (!gameOver2) {

                        saveTable[4][1] = 0;
                        saveTable[0][1] = 0;

                        try {

                            if (extraRecord != null) {
                                // This stores the same array, not a copy, so the write to row 117
                                // just below also changes extraRecord when it is set.
                                saveTable[117] = extraRecord;
                            }

                            if (hasSave) {
                                saveTable[117][1] = 1;
                            }

                            saveTable[4][1] = 0;
                            saveTable[2][1] = 1;
                            int passCount = monsterSlots[0];

                            if (passCount > 0) {
                                saveTable[3][1] = 1;
                                saveTable[22][1] = 1;
                            } else {
                                saveTable[3][1] = 0;
                                saveTable[22][1] = 0;
                            }

                            int p = 0;
                            int ti = 6;

                            // Marks passCount + 1 entries of row 3, starting at column 6, as
                            // enabled; with passCount 2 that is columns 6, 7 and 8. If the row is
                            // too short the exception is swallowed, the table is left
                            // part-updated, and buildRoute still runs.
                            while (p < passCount + 1) {
                                saveTable[saveTable[3][ti]][1] = 1;
                                p++;
                                ti++;
                            }

                            int len = saveTable[3].length;

                            // Every remaining column is cleared so entries enabled by an earlier,
                            // higher count do not stay on.
                            while (ti < len) {
                                saveTable[saveTable[3][ti]][1] = 0;
                                ti++;
                            }
                        } catch (Exception e) {
                        }

                        buildRoute();
                    }
                }

                // While the popup blocks, only repaint, wait 7 ms and go round again, without
                // polling input.
                if (Popup.isBlocked()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7);
                    } catch (Exception ex) {
                    }
                    continue;
                } else {

                    boolean anyActive = false;
                    int ai = 0;

                    // True if any flag in gameStateStack2 is set.
                    while (ai < gameStateStack2.length) {
                        anyActive |= gameStateStack2[ai];
                        ai++;
                    }

                    // keep waiting while nothing is pressed and the popup still has work
                    if (!anyActive && Popup.hasPending()) {
                        continue;
                    }
                }
            }

            short evt = pollInput();

            switch (evt) {
                case -64: {

                    // Leaves for state 6 only if waitForSignal returns true.
                    if (!waitForSignal()) {
                        break;
                    }

                    nextState = 6;
                    keepRunning = false;
                    break;
                }
                case -2: {
                    vibrate = !vibrate;
                    flushSound();
                    break;
                }
                case -3: {
                    boolean newState = !soundEnabled;
                    soundEnabled = newState;
                    if (soundEnabled) {
                        resetGame();
                    } else {
                        stopSound();
                    }
                    break;
                }
                case -55: {
                    drawBackground();
                    break;
                }
                case -54: {
                    flushImage();
                    break;
                }
                case -118: {

                    // The stored setting is scaled by ten, so 5 gives a volume of 50. A setting of
                    // 0 also turns sound off and records 0 in saveTable[11][2]. Any other value
                    // turns sound back on and records 1 only if it was off.
                    SoundPlayer.volume = saveTable[25][3] * 10;
                    SoundPlayer.apply();

                    if (saveTable[25][3] == 0) {
                        soundEnabled = false;
                        stopSound();
                        saveTable[11][2] = 0;
                    } else if (!soundEnabled) {
                        soundEnabled = true;
                        resetGame();
                        saveTable[11][2] = 1;
                    }
                    break;
                }
                case -125: {

                    // Returning here skips the stopSound call after the loop.
                    if (launchUrl()) {
                        return;
                    }
                    break;
                }
                case -119: {
                    loginActive = !loginActive;
                    break;
                }
                // single-player levels: the count of fall-throughs gives the level index
                case 33:
                    noBreak++;
                case 32:
                    noBreak++;
                case 31:
                    noBreak++;
                case 30:
                    noBreak++;
                case 29:
                    noBreak++;
                case 28:
                    noBreak++;
                case 27:
                    noBreak++;
                case 26:
                    noBreak++;
                case 25:
                    noBreak++;
                case 24:
                    noBreak++;
                case 23:
                    noBreak++;
                case 22:
                    noBreak++;
                case 21:
                    noBreak++;
                case 20:
                    noBreak++;
                case 19:
                    noBreak++;
                case 18:
                    noBreak++;
                case 17:
                    noBreak++;
                case 16:
                    noBreak++;
                case 15:
                    noBreak++;
                case 14:
                    noBreak++;
                case 13:
                    noBreak++;
                case 12:
                    noBreak++;
                case 11:
                    noBreak++;
                case 10:
                    noBreak++;
                case 9:
                    noBreak++;
                case 8:
                    noBreak++;
                case 7:
                    noBreak++;
                case 6:
                    noBreak++;
                case 5:
                    noBreak++;
                case 4:
                    noBreak++;
                case 3:
                    noBreak++;
                case 2:
                    noBreak++;
                case 1:
                    noBreak++;
                // Each case above falls through and adds one, so from a zero start case k arrives
                // here with noBreak equal to k; case 5 gives 5.
                case 0: {
                    if (awaitReply()) {
                        twoPlayerMode = false;
                        phase = 0;
                        playerCount = 1;
                        buildMessageBar();
                        bestScore = noBreak;
                        resetState((byte) 0);
                        startGame();
                        nextState = 8;
                        keepRunning = false;
                    }
                    break;
                }
                // two-player levels; from 68 on the index is shifted down by another 34
                case 80:
                    noBreak++;
                case 79:
                    noBreak++;
                case 78:
                    noBreak++;
                case 77:
                    noBreak++;
                case 76:
                    noBreak++;
                case 75:
                    noBreak++;
                case 74:
                    noBreak++;
                case 73:
                    noBreak++;
                case 72:
                    noBreak++;
                case 71:
                    noBreak++;
                case 70:
                    noBreak++;
                case 69:
                    noBreak++;
                case 68:
                    noBreak++;
                    cachedPwState = true;
                case 67:
                    noBreak++;
                case 66:
                    noBreak++;
                case 65:
                    noBreak++;
                case 64:
                    noBreak++;
                case 63:
                    noBreak++;
                case 62:
                    noBreak++;
                case 61:
                    noBreak++;
                case 60:
                    noBreak++;
                case 59:
                    noBreak++;
                case 58:
                    noBreak++;
                case 57:
                    noBreak++;
                case 56:
                    noBreak++;
                case 55:
                    noBreak++;
                case 54:
                    noBreak++;
                case 53:
                    noBreak++;
                case 52:
                    noBreak++;
                case 51:
                    noBreak++;
                case 50:
                    noBreak++;
                case 49:
                    noBreak++;
                case 48:
                    noBreak++;
                case 47:
                    noBreak++;
                case 46:
                    noBreak++;
                case 45:
                    noBreak++;
                case 44:
                    noBreak++;
                case 43:
                    noBreak++;
                case 42:
                    noBreak++;
                case 41:
                    noBreak++;
                case 40:
                    noBreak++;
                case 39:
                    noBreak++;
                case 38:
                    noBreak++;
                case 37:
                    noBreak++;
                case 36:
                    noBreak++;
                case 35:
                    noBreak++;
                // Case k in 34..80 adds k - 34 on the way down, so 40 gives 6. Entering at 68 or
                // above also sets cachedPwState, and the 34 subtracted below maps 68..80 onto
                // 0..12.
                case 34: {
                    if (!awaitReply()) {
                        break;
                    }
                    bestScore = noBreak;
                    if (cachedPwState) {
                        bestScore -= 34;
                    }
                    phase = 0;
                    twoPlayerMode = true;
                    playerCount = 2;

                    // If the ready wait fails, the two-player state is undone and the menu stays
                    // open.
                    if (!waitForReady()) {
                        twoPlayerMode = false;
                        cachedPwState = false;
                        currentLevel.contextMenuItems();
                        break;
                    }

                    setupMatch();
                    setupOpponents();
                    resetState((byte) 0);
                    startGame();
                    nextState = 8;
                    keepRunning = false;
                    break;
                }
                case -116: {
                    phase = 1;
                    twoPlayerMode = true;
                    playerCount = 2;

                    // As above: a failed menu loop undoes the two-player state and keeps the menu
                    // open.
                    if (!runMenuLoop()) {

                        twoPlayerMode = false;
                        cachedPwState = false;
                        currentLevel.contextMenuItems();
                        break;
                    }

                    setupMatch();
                    setupOpponents();
                    resetState((byte) 0);
                    startGame();
                    nextState = 8;
                    keepRunning = false;
                    break;
                }
                case -127: {
                    // The saved values are assigned after resetState, so whatever it sets for them
                    // is overwritten.
                    resetState((byte) 0);
                    bestScore = monsterSlots[0];
                    currentScore = monsterSlots[1];
                    twoPlayerMode = false;
                    phase = 0;
                    playerCount = 1;
                    buildMessageBar();
                    startGame();
                    nextState = 8;
                    keepRunning = false;
                    break;
                }
                case -126: {
                    isRegistering = false;
                    Popup.open();
                    break;
                }

                case -120: {
                    subScreen = 0;
                    // Runs until a screen sets -1, waiting one frame per pass.
                    while (subScreen != -1) {
                        switch (subScreen) {
                            case 0: {

                                // Flags are cleared as they are handled, so one press acts only
                                // once. Flag 5 leaves. Flag 4 resets the count in monsterSlots[0],
                                // saves it to "TNK1" and moves to screen 1, where flag 4 leaves.
                                if (gameStateStack2[5]) {
                                    gameStateStack2[5] = false;
                                    subScreen = -1;
                                } else if (gameStateStack2[4]) {
                                    gameStateStack2[4] = false;
                                    subScreen = 1;
                                    monsterSlots[0] = 0;
                                    saveRecord("TNK1");
                                    saveTable[3][1] = 0;
                                }
                                break;
                            }
                            case 1: {

                                if (gameStateStack2[4]) {
                                    gameStateStack2[4] = false;
                                    subScreen = -1;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        waitFrame();
                    }

                    subScreen = -1;
                    break;
                }
                default:
                    break;
            }

            // No frame wait once the loop is ending, so the next state starts at once.
            if (keepRunning) {
                waitFrame();
            }
        }

        stopSound();
    }

    /**
     * Writes monsterSlots as the record of the named store. Does nothing when monsterSlots is
     * null.
     */
    private static void saveRecord(String recordStoreName) {

        if (monsterSlots == null) {
            return;
        }

        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);

            // an existing record is replaced by recreating the store
            if (rs.getNumRecords() == 1) {
                rs.closeRecordStore();

                if (RecordStore.listRecordStores() != null) {
                    RecordStore.deleteRecordStore(recordStoreName);
                }

                rs = RecordStore.openRecordStore(recordStoreName, true);
            }

            rs.addRecord(monsterSlots, 0, monsterSlots.length);
            rs.closeRecordStore();
        } catch (Exception ec) {
        }
    }

    /**
     * Exceptions from showing the canvas or from the frame wait are swallowed.
     */
    public final void showNotify() {
        try {
            super.showNotify();
            waitFrame();
        } catch (Exception e) {
        }
    }

    /**
     * Without forceMax, levels at or above maxVolume are ignored. With forceMax, the level becomes
     * maxVolume. With maxVolume 10, (12, false) does nothing and (3, true) sets 10. The clip is
     * loaded on first use.
     */
    private static void setVolume(int level, boolean forceMax) {
        if (!forceMax && level >= maxVolume) {
            return;
        }

        if (SoundPlayer.clip == null) {
            SoundPlayer.load(NET_Lizard.instance);
        }

        if (forceMax) {
            level = maxVolume;
        }

        SoundPlayer.setLevel(level);
    }

    /**
     * The id is passed on as a level, so ids at or above maxVolume are ignored.
     */
    private static void playSound(int resourceId) {
        setVolume(resourceId, false);
    }

    private static void startSound() {
        SoundPlayer.start();
    }

    private static void stopSound() {
        SoundPlayer.stop();
    }

    /**
     * Stores the hour (0 to 23) and the minute. Always returns 0.
     */
    private final int updateClock() {
        Calendar cal = Calendar.getInstance();

        int newHour = cal.get(Calendar.HOUR_OF_DAY);
        int newMinute = cal.get(Calendar.MINUTE);
        cal.get(Calendar.SECOND);

        hour = newHour;
        minute = newMinute;

        return 0;
    }
}
