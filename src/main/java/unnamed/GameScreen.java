/*
 * Runs a tile-map battle game on a canvas with its own thread: run loads resources, shows the
 * splash and the sound prompt, then loops on nextState (2 main menu, 8 play frame, 4 pause, 11
 * next level, 13 replay, 6 quit). Each play frame runs handleInput, updateFrame, buildItems,
 * buildDrawList, transformPoints and waitFrame, whose repaint reaches drawScreen. Units live in
 * parallel arrays indexed by slot. Slots below heroCount are players, and the rest are computer
 * units driven by small state machines over findPath routes. Key callbacks on the UI thread only
 * set activeFlags2 and keyPressed, which the game thread reads and clears. Two-player games swap
 * one command byte per frame over the Level link.
 */
package unnamed;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int globalTimer;
    int selectedIndex;
    int scrollOffset;
    /**
     * Capacity of the projectile and blast pools; fire and spawnBlast take the first free slot by
     * a linear scan.
     */
    byte poolSize;
    int cursorIndex;
    int cursorLimit;
    /**
     * Start of the per-level score entries in monsterSlots. Bytes 0 and 1 before it hold the saved
     * level and difficulty, and each entry after it takes 26 bytes.
     */
    static int dataOffset;
    /**
     * Number of enemy spawn points read by loadLevel; spawnX, spawnY and spawnEffects have this
     * length.
     */
    int spawnPointCount;
    /**
     * Length of every per-unit array: maxEnemies plus heroCount, set in loadLevel before
     * setUpLevel allocates the arrays.
     */
    int unitCount;
    /**
     * Enemies still to be spawned. spawnUnit lowers it and then uses it as the index into
     * spawnQueue, and the HUD lights one dot per remaining enemy.
     */
    int spawnsLeft;
    int lineCount;
    /**
     * 1 in single-player and 2 in two-player games; unit slots 0 to heroCount - 1 are the players.
     */
    int heroCount;
    /**
     * Computer units on the board now; a level is won when this and spawnsLeft both reach 0.
     */
    int enemiesAlive;
    /**
     * Size of typeSprites: type 0 for players and types 1 to 4 for the computer behaviours chosen
     * in runActions.
     */
    int unitTypeCount;
    /**
     * Remaining spawns per unit type, indexed 1 to 4; pickEnemyType draws only from non-zero
     * entries.
     */
    byte[] enemiesOfType;
    /**
     * Frame sequences per blast kind. Kind 0 lists sprite ids directly, and kinds 1 and 2 list
     * indices into blastShapes; advanceAnimations frees a blast after its last frame.
     */
    final byte[][] blastSequences;
    /**
     * Bluetooth link, created in run only when the JSR-82 classes load; bluetoothAvailable records
     * whether that happened.
     */
    Level link;
    /**
     * Six-byte link message. exchangeData swaps bytes 1 to 5, while sendData and receiveData pass
     * the whole array with the command in byte 1.
     */
    byte[] buffer;
    Image titleImage;
    boolean splashShown;
    /**
     * Duration in frames for each bonus type; -1 marks types that act at once and never take an
     * activeEffects slot.
     */
    final short[] effectDurations;
    /**
     * Twelve (column, row) offsets forming the ring of cells around a base's 2x2 block at
     * (0,0)-(1,1); markArea, findBaseCell and buildDrawList walk it pairwise.
     */
    int[] dirOffsets;
    static byte lastKey;
    static byte lastAction;
    static byte lastCommand;
    /**
     * Flags set by the key sequences recognised in runTextPage and cleared each time the main menu
     * opens; applyUnlocks reads entries 0 and 1.
     */
    static boolean[] unlocked;
    /**
     * Rows of activeFlags2 indices. runTextPage starts matching when the first key of a row is
     * pressed and sets unlocked for that row once the rest follow in order.
     */
    static final byte[][] levelData;
    static boolean firstRun;
    /**
     * Per direction, (dx, dy) pairs that findPath checks for walls around a candidate cell, so
     * that a unit two cells wide fits through.
     */
    byte[][] neighborOffsets;
    boolean redraw;
    byte selection;
    /**
     * Pause menu table, with the same row layout as mainMenu.
     */
    short[][] pauseMenu;
    /**
     * Frames a menu key has been held. handleMenuInput and runTextPage use it for auto-repeat, and
     * waitFrame resets it when an up or down key is released.
     */
    static short keyHoldTicks;
    int[] scores;
    int scoreTotal;
    int[] lineWidths;
    int lineHeight;
    /**
     * Wrapped help, credits and site texts built by loadHelpTexts, indexed by the text set of a
     * type 2 menu row; index 2 stays null without a site URL.
     */
    static String[][] messages;
    int messageIndex;
    /**
     * Selects the 13-level map set with two bases, the _0_ resource names and a per-player
     * heroBase.
     */
    static boolean hardMode;
    /**
     * 0, 1 or 2, chosen in chooseDifficulty; it scales lives, enemy counts and limits, scores and
     * AI path lengths.
     */
    int difficulty;
    byte[] itemFlags;
    boolean gameRunning;
    int pressX;
    int pressY;
    int explosionSteps;
    /**
     * Set only by state 6 in run, where it ends the main loop.
     */
    boolean quitRequested;
    boolean waveActive;
    boolean dimmed;
    /**
     * Centre of the area last passed to scanView; applyAreaEffect keeps hitting units there while
     * areaEffectTicks lasts.
     */
    int viewX;
    int viewY;
    /**
     * Per-tick pulse flags rebuilt by updateBlink. Index 0 paces flashes, 1 bonus blinking, 2
     * timer bars, 3 the fortify countdown, 4 the bomb countdown and 5 the area and base effects.
     */
    boolean[] blinkFlags;
    int[] blinkTimers;
    /**
     * Painted frames during which the level label stays hidden at level start; setUpLevel sets 10.
     */
    int delayTicks;
    int[] blinkPeriods;
    boolean soundLoaded;
    boolean imagesLoaded;
    boolean levelLoaded;
    /**
     * State the run loop dispatches on next; drawScreen also reads it to choose what to paint.
     */
    byte nextState;
    boolean transition;
    int transitionStep;
    boolean[] slotUsed;
    boolean[] slotLocked;
    /**
     * Per computer unit, the base (0 or 1) it heads for in hard mode, from pickTargetBase.
     */
    byte[] targetBase;
    static int screenHeight;
    /**
     * Screen centre, used to place the result and pause banner.
     */
    int centerY;
    /**
     * Pixels per frame for a normal shot; upgrade levels 1, 3 and 4 add 3.
     */
    byte baseShotSpeed;
    /**
     * Remaining lives per player. removeUnit lowers it, and saveScore compares player 0's count
     * with startLives.
     */
    byte[] lives;
    /**
     * Per player, set when it moved this frame; buildDrawList flashes a moving player once and
     * clears it.
     */
    boolean[] hasMoved;
    int messageTimer;
    boolean blinkOn;
    long startTime;
    int[] digits;
    Image panelImage;
    /**
     * Key-down flags by game key number. keyPressed sets them on the UI thread, and game code
     * clears each one it consumes.
     */
    boolean[] activeFlags2;
    /**
     * Key-up flags. waitFrame clears each released key's activeFlags2 entry at the next frame, so
     * a press always lasts at least one frame.
     */
    boolean[] keyPressed;
    long[] keyTime;
    static int animTick;
    boolean needsRepaint;
    //aktualna herna mapa
    byte[][] tileMap;
    /**
     * actionCounts indices that updateEffects counts down every frame; all other indices are
     * levels or flags.
     */
    byte[] timedEffectIds;
    Image tilesImage;
    int tilesPerRow;
    short cash;
    /**
     * Map size in cells, fixed at 26 by the constructor.
     */
    int mapRows;
    short[][] levelTexts;
    int mapCols;
    static int textHeight;
    /**
     * Menu table in use, mainMenu or pauseMenu, set by setScreen. Writes through it change those
     * tables themselves.
     */
    short[][] activeTable;
    static short[] menuStack;
    /**
     * Menu rows keyed by column 0. Type 0 is the root (cursor in 1, children from 2). Type 1 is a
     * submenu (1 enabled, 2 label, 4 parent, 5 cursor, children from 6). Type 2 is a text page (1
     * title string, 2 text set). Type 3 is an action (2 label, 3 code). Type 4 is a toggle (2
     * state, labels at 3 and 4, code at 5). Type 5 is a choice list (2 count, 3 current, labels
     * from 4, code at 4 + count).
     */
    final short[][] mainMenu;
    Image[] icons;
    short[][] iconFrames;
    byte menuDepth;
    static byte language;
    boolean showHelp;
    boolean showIntro;
    boolean showOutro;
    String[][] pages;
    String title;
    /**
     * Frames run by runLoadingBar; it also sets the step size of the loading progress.
     */
    int targetFps;
    /**
     * Type the next spawn will get, chosen ahead so the HUD can show its sprite.
     */
    byte nextEnemyType;
    long lastUpdate;
    /**
     * Spawn point tried next. spawnUnit advances it round-robin, and findFreeSpawnPoint may skip
     * to a free one.
     */
    int nextSpawnPoint;
    int waveIndex;
    int waveTimer;
    byte[] targetPlayer;
    boolean fastForward;
    /**
     * Frames until updateSpawn acts again: 50 at level start, 20 once a spawn animation starts, 5
     * after a unit appears.
     */
    int spawnCooldown;
    int spawnInterval;
    /**
     * Frames between auto-repeats of a held key once keyHoldTicks has reached repeatDelay.
     */
    static byte repeatInterval;
    int scrollX;
    int scrollY;
    /**
     * Length of the saved record: dataOffset plus 884 bytes, which is exactly 34 level entries of
     * 26 bytes.
     */
    static final short recordSize;
    /**
     * Rows of three hudFrames indices (left end, middle piece, right end) used by drawSlot to
     * build a HUD box.
     */
    final byte[][] levelPattern;
    int patternIndex;
    /**
     * Wrapped credit lines from startCredits, drawn from firstCreditLine while creditsPhase is 2;
     * handleInput drops them when leaving after game over.
     */
    static String[] creditLines;
    int[] labelWidths;
    static String[][] helpTexts;
    static int[][] helpOffsets;
    /**
     * Score of the current level, a short built by addScore and the bonuses in saveScore.
     */
    short score;
    int[] thresholds;
    static int highScore;
    Image[] tileImages;
    /**
     * When set, the menu draws without backgroundImage, and the pause and game-over screens
     * replace the board.
     */
    boolean compactLayout;
    String[] names;
    int creditsY;
    /**
     * Tiles 23 and 32 collected by buildItems and drawn after the units, so these tiles cover
     * them.
     */
    byte[] particleType;
    short[] particleX;
    short[] particleY;
    static int particleCount;
    /**
     * Per base, the tiles of its twelve ring cells as found at level start, used to restore them
     * and to draw them while fortifyTimers counts.
     */
    byte[][] savedBaseTiles;
    /**
     * (dx, dy) per direction: 0 down, 1 left, 2 up, 3 right, the same numbering as facing,
     * projectileDir and rocketDir.
     */
    byte[][] directions;
    static String statusText;
    int statusTimer;
    /**
     * Triples (column offset, row offset, step) for base explosions: advanceBaseExplosion clears
     * the tile at the offset when explosionStep reaches the step.
     */
    int[] frameData;
    static boolean soundEnabled;
    /**
     * Pixels per frame per unit type, from the level file; copied into unitSpeed at spawn.
     */
    byte[] typeSpeeds;
    /**
     * Draw list rebuilt each play frame. Ids below 256 are tile frames and ids from 256 up are
     * sprite frames; positions start in board pixels and transformPoints scales them to the
     * screen.
     */
    short drawCount;
    int[] drawIds;
    int[] drawPosX;
    int[] drawPosY;
    boolean menuChanged;
    boolean shopOpen;
    /**
     * Set through unlocked[1]; paint then shows the repaint and frame times.
     */
    boolean bonusUnlocked;
    /**
     * Frames left before a bonus on the board vanishes, 300 when placed.
     */
    short[] dropTimers;
    boolean dropsEnabled;
    int kills;
    int escaped;
    int wave;
    /**
     * Countdown after each spawn during which the HUD keeps showing the count from before it,
     * blinking on blinkFlags[0].
     */
    int spawnBlink;
    /**
     * Per base, blink steps left to draw the original ring tiles over a fortification; markArea
     * sets 7 when it marks.
     */
    int[] fortifyTimers;
    /**
     * Hold count at which auto-repeat starts; text pages set 5, menus 10.
     */
    static byte repeatDelay;
    byte lastInput;
    /**
     * Blast kind used for unit deaths; 2 selects blastSequences[2] and its blastShapes.
     */
    int blastPower;
    Image[] frames;
    static boolean musicEnabled;
    static boolean hasSave;
    /**
     * -1 normally; 0 and 1 are the two steps of the reset-progress dialog in runMainMenu, which
     * drawMenu shows.
     */
    int pressedIndex;
    int releasedIndex;
    boolean firstFrame = true;
    static boolean vibrate;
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
    /**
     * Shots in flight per unit; fire raises it and freeProjectile lowers it.
     */
    byte[] shotsInFlight;
    /**
     * Parts per blast shape record in /cav.png, three bytes each: x, y and sprite.
     */
    int partsPerShape;
    /**
     * Frames until a unit may fire again, set by fire and counted down by tickCooldowns.
     */
    byte[] cooldowns;
    short[][] routes;
    /**
     * Per remaining spawn, 0 when that enemy drops a bonus on death and -1 otherwise. It is read
     * from the end as spawnsLeft falls.
     */
    byte[] spawnQueue;
    int boxX;
    int boxY;
    int boxW;
    int boxH;
    int boxTextY;
    int boxLines;
    int boxScroll;
    short[][][] animations;
    /**
     * Tile frame table from /cc. Rows 0 and 1 are the sheet offset, 2 and 3 the size, 4 behaviour
     * bits and 5 the image index. In row 4, 0x80 blocks movement and shots, 0x40 lets a tile be
     * destroyed, 0x20 marks base tiles, 0x10 lets shots pass, and 8 deflects shots, with bits 2
     * and 4 setting the turn.
     */
    short[][] tileFlags;
    /**
     * Per player, set on respawn so isOccupied lets it leave a spot another unit overlaps.
     */
    boolean[] justSpawned;
    /**
     * Pixels advanced within the current cell by a computer unit; advanceCell wraps it once per
     * cell.
     */
    short[] cellProgress;
    int timeLeft;
    int timeLimit;
    int timeBonus;
    /**
     * Direction of each shot, 0 to 3; a deflection in moveEntities rewrites it.
     */
    byte[] projectileDir;
    short costValue;
    byte[] facing;
    String message;
    /**
     * Result of InputFilter.update at start-up; while set, the menus and run loop poll InputFilter
     * first.
     */
    static boolean gameOver2;
    byte[] shieldFrames;
    int heroIndex;
    /**
     * Behaviour state per computer unit, stepped by the update method for its type.
     */
    byte[] states;
    BitmapFont font;
    Image bgImage;
    int shadowX;
    int shadowY;
    byte[] blastFrame;
    static int speedMultiplier = 1;
    /**
     * Menu background, also handed to MenuController when records are shown.
     */
    Image backgroundImage;
    int[] panelWidths;
    int panelX;
    int panelY;
    Image logoImage;
    short[][] menuTexts;
    int menuTop;
    int[] panelHeights;
    /**
     * Count of music tracks found, -1 until playMusic first counts them.
     */
    int musicCount;
    /**
     * Effect id of the menu tune; playEffect ignores lower-priority ids at or above it.
     */
    static int menuEffect;
    /**
     * Zero-based level in the current set: 0 to 33, or 0 to 12 in hard mode.
     */
    static byte levelIndex;
    /**
     * Hits a computer unit can take. Type 3 gets 2 or 4, others 1, and a kind 4 shot empties it at
     * once.
     */
    byte[] hitPoints;
    /**
     * Lives given at level start, used by saveScore to count lives lost.
     */
    static int startLives;
    String[] credits;
    int[] creditOffsets;
    Image arrowImage;
    String password;
    short barW;
    long pauseTime;
    short[][] waves;
    long resumeTime;
    /**
     * Platform generator used only by randomInt to seed the table walk.
     */
    private Random random;
    /**
     * Facing saved when bonus 9 is taken and restored when it ends; moveUnit sets it to -1 on any
     * move that is not a deferred turn.
     */
    byte[] baseFacing;
    int waveCount;
    /**
     * Slot of the unit that fired each shot; freeProjectile lowers that unit's shotsInFlight.
     */
    byte[] projectileOwner;
    Image cursorImage;
    int cursorX;
    int cursorY;
    long lastKeyTime;
    boolean cursorVisible;
    static byte[] savedData;
    /**
     * Run-length legs (direction, cells) per computer unit, from findPath.
     */
    byte[][][] paths;
    int pathCount;
    /**
     * Speed of each shot in pixels per frame; 0 marks a free slot.
     */
    byte[] projectileSpeed;
    byte[] unitSpeed;
    /**
     * Per spawn point, the sprite of its spawn animation, or -1 when idle; buildDrawList swings it
     * between 91 and 93.
     */
    byte[] spawnEffects;
    byte[] typeSprites;
    /**
     * Next leg of paths to load for each computer unit.
     */
    short[] pathIndex;
    /**
     * Per drop slot, the bonus type or -1 when empty; there are ten slots.
     */
    byte[] bonusType;
    /**
     * Sprite group per shot: the owner's type, or 5 for a player at upgrade level 4.
     */
    byte[] projectileKind;
    /**
     * Per slot: 0 for a player, 1 to 4 for a computer behaviour, -1 when free.
     */
    byte[] unitTypes;
    Thread gameThread;
    /**
     * Logical cell size in board pixels, fixed at 9 by computeLayout whatever tileSize is drawn.
     */
    int cellHeight;
    int cellWidth;
    int tick;
    long lastFrame;
    /**
     * Frames of immunity to shots and area effects; tickTimers counts them down.
     */
    short[] shieldTicks;
    int exitCount;
    byte[] exitTiles;
    /**
     * -1 marks a free blast slot, otherwise the blastSequences row in use.
     */
    byte[] blastKind;
    /**
     * Per blink channel, 0 for a one-tick pulse every period and 1 for on with a one-tick gap.
     */
    byte[] blinkModes;
    boolean drawHud;
    int hudX;
    int hudY;
    /**
     * Whole cells left in the current leg of a computer unit.
     */
    short[] cellsLeft;
    /**
     * Frames a unit shows its hit sprite (base + 4); set to 3 after a survived hit or a spent
     * shield.
     */
    byte[] blinkTimer2;
    /**
     * Copied from spawnQueue at spawn; 0 means this unit leaves a bonus when it dies.
     */
    byte[] bombStuck;
    int goldTimer;
    /**
     * Drop positions in board pixels without offsetX/offsetY, top-left of a 2x2 cell area.
     */
    short[] dropX;
    short[] blastX;
    short[] projectileX;
    short[] spawnX;
    int targetX;
    int targetY;
    /**
     * Left column of each base's 2x2 block, found by findBaseCell; baseRow holds its top row.
     */
    int[] baseCol;
    short lastTile;
    /**
     * Unit top-left in board pixels plus offsetX; posY likewise plus offsetY.
     */
    short[] posX;
    short[] dropY;
    short[] blastY;
    short[] projectileY;
    short[] spawnY;
    int mapOffsetX;
    int mapOffsetY;
    int[] baseRow;
    short tileCount;
    short[] posY;

    /**
     * Per player, 14 entries indexed by bonus type: timers for timedEffectIds, the upgrade level
     * at 1, and flags at 10 to 12.
     */
    short[][] actionCounts;
    /**
     * Per player, entries 1 to 3 hold the bonus types shown in the HUD slots, -1 when free.
     */
    byte[][] activeEffects;
    int barH;
    /**
     * Set by the collision checks when a unit was in the way; isUnitInBand sets it only for
     * computer units.
     */
    boolean blocked;
    /**
     * Per base, set when its explosion starts; targeting then turns to the other base.
     */
    boolean[] baseDestroyed;
    /**
     * Toggled by menu event -119; gates music and in-game sound effects.
     */
    boolean musicMode;
    /**
     * Set during chooseDifficulty so the back key yields -127 instead of leaving the submenu.
     */
    boolean busy;
    boolean bluetoothAvailable;
    Image hudSheet;
    short[] heroStartCol;
    short[] heroStartRow;
    Image cursorImg;
    /**
     * Drawn cell size in pixels, 9, 6 or 5 from computeLayout; it also selects the resource sets.
     */
    int tileSize;
    static String siteUrl;
    /**
     * Original row 117 of mainMenu, kept while setScreen swaps row 118 in.
     */
    static short[] extraRecord;
    /**
     * HUD frame table: rows 0 and 1 are the offset in hudSheet, rows 2 and 3 the size; null at
     * tileSize 5.
     */
    short[][] hudFrames;
    /**
     * Line width for wrapText, set by loadHelpTexts and startCredits before each call; wrapLeft is
     * the matching left x.
     */
    static int wrapWidth;
    /**
     * 0 for the main menu and 1 for the pause menu, set by setScreen.
     */
    static byte gameStatus;
    /**
     * Link state for the link icon: 2 while waiting, 1 once connected, -1 to slide the icon out.
     */
    int linkStatus;
    int[] lineOffsets;
    static String[] lines;
    /**
     * Width of one loader cell image; the level intro tiles it across the screen.
     */
    int loaderWidth;
    /**
     * activeTable row of the menu on show.
     */
    short menuCursor;
    /**
     * menuRows[0] is the cursor; entries from 1 are row ids of the items, -1 for disabled ones.
     */
    short[] menuRows;
    /**
     * Slide state of the link icon, driven by stepLinkIcon; negative when hidden.
     */
    int linkIconStep;
    /**
     * 0 at the root menu, 1 in a submenu, 2 while a text page shows.
     */
    byte menuMode;
    static int wrapLeft;
    /**
     * 0 while searching for a host, 2 after a search found nothing; drawMenu picks its text from
     * it.
     */
    int searchState;
    /**
     * The saved record, loaded once: byte 0 the level, byte 1 the difficulty, then the per-level
     * entries.
     */
    static byte[] monsterSlots;
    int[] heroBase;
    boolean musicOn = true;
    int offsetX;
    int offsetY;
    /**
     * This side's role in two-player games, 0 for the host and 1 for the joiner; it also indexes
     * the local player.
     */
    byte phase;
    /**
     * Stored 32-bit values from rnd.png; randomBelow steps through them.
     */
    int[] randomTable;
    /**
     * UI texts from /str.png, indexed by the menu tables and the drawing code.
     */
    static String[] strings;
    boolean twoPlayer;
    boolean[] baseExploding;
    /**
     * Per bonus type, 0 when the level allows it and -1 otherwise; copied by pickAllowedIndex.
     */
    byte[] baseIds;
    short bonusStage;
    /**
     * True while showDataMismatch waits; drawMenu then shows its two text lines.
     */
    boolean dataMismatchShown;
    /**
     * Pathfinding grid indexed [column][row]: -1 blocked, 0 free, positive values only during
     * findPath.
     */
    short[][] distanceGrid;
    /**
     * Per base, explosion steps done; it finishes at explosionSteps.
     */
    int[] explosionStep;
    int[] explosionCol;
    int[] explosionRow;
    /**
     * Top and bottom margins of text pages, twice the icon heights read in loadHelpTexts.
     */
    int textBottom;
    /**
     * Stops spawning and computer units once the level is lost.
     */
    boolean frozen;
    /**
     * Set by startCredits after the last level; after that only credits and effects keep running.
     */
    boolean gameOver;
    /**
     * Per base, which frameData triples have already cleared their tile.
     */
    boolean[][] hitFlags;
    Image[] iconSheets;
    boolean inLoop;
    int textTop;
    /**
     * Level titles wrapped to the screen width, one array of lines per level; hard mode titles
     * follow the 34 normal ones.
     */
    static String[][] nameTable;
    static int randomCount;
    /**
     * Bits of this frame's input sent to the partner: 1 left, 2 right, 4 up, 8 down, 16 fire, 32
     * pause and 64 special.
     */
    byte actionFlags;
    /**
     * -1 when no rocket flies, otherwise its direction.
     */
    short rocketDir;
    boolean levelLost;
    /**
     * Most cells a chaser walks before it plans again, from computeAiLimits.
     */
    int chaseLimit;
    int creditsTitleY;
    /**
     * Set with levelLost; in two-player games the run loop then calls waitForChoice.
     */
    boolean dirty;
    /**
     * Set by saveScore when the last enemy dies; handleInput then waits for the next-level key.
     */
    boolean levelComplete;
    int maxEnemies;
    int[] creditLineX;
    /**
     * -1 when no bomb is placed; otherwise it counts down from 5 on blinkFlags[4] ticks.
     */
    int bombCountdown;
    int extraCount;
    /**
     * Set when the partner's frame carries bit 0x20; the run loop then waits in updateTime.
     */
    boolean partnerPaused;
    /**
     * Frames the last scanView area keeps hitting units; -1 when inactive.
     */
    int areaEffectTicks;
    int firstCreditLine;
    /**
     * Set when the splash logo fails to load; handleInput then ignores play keys.
     */
    boolean locked;
    /**
     * Percentage passed to findPath to cut long routes.
     */
    int maxPathLen;
    /**
     * Credits state: 0 start, 1 title scrolling, 2 lines scrolling, 3 done.
     */
    int creditsPhase;
    /**
     * Base delay for random bonus drops, 2000 minus a per-level step.
     */
    int respawnBase;
    int respawnTimer;
    /**
     * Set for text set 1; it turns on the key-sequence check in runTextPage.
     */
    static boolean centerMessage;
    /**
     * Number of spawn dots lit this frame; heldShade holds the count shown while spawnBlink runs.
     */
    int currentShade;
    byte effectStep;
    int heldShade;
    /**
     * Bomb sprite top-left in board pixels.
     */
    int bombX;
    int bombY;
    /**
     * Lines of the text page on show; runTextPage scrolls firstVisible and visibleEnd over it.
     */
    static String[] menuItems;
    /**
     * Progress through a levelData key sequence in runTextPage.
     */
    static byte messageOffset;
    /**
     * Per line x positions for menuItems.
     */
    int[] lineX;
    static String messageTitle;
    /**
     * Rocket sprite top-left in board pixels; moveRocket moves it 5 pixels per frame.
     */
    short rocketX;
    short rocketY;
    /**
     * tileSize / 9 in 16.16 fixed point; it scales board pixels to screen pixels.
     */
    int drawScale;
    /**
     * First shown line of the text page; visibleEnd is one past the last.
     */
    int firstVisible;
    /**
     * Per shape index, partsPerShape parts of (x, y, sprite), loaded from /cav.png with entry 0
     * empty.
     */
    short[][][] blastShapes;
    /**
     * Sprite frame table from /cu: rows 0 and 1 are the sheet offset, 2 and 3 the size, 4 the
     * image index.
     */
    short[][] spriteFrames;
    /**
     * Leftover movement from moveAlongPath, applied by stepUnit once the next cell is free.
     */
    int stepX;
    int stepY;
    int viewHalfH;
    int viewHalfW;
    int visibleEnd;
    /**
     * Calls until the link icon blinks again.
     */
    int blinkTimer;
    int linkIconX;
    int digitsWidth;
    /**
     * hudFrames indices of the characters drawDigits shows, built by setDigitText.
     */
    byte[] digitFrames;
    int linkIconFrame;
    /**
     * Screen offset that centres the tileSize-scaled board.
     */
    int marginX;
    int marginY;
    /**
     * Set while runLoadingBar runs; drawScreen then paints the level intro.
     */
    boolean animating;
    int bgHeight;
    int bgWidth;
    /**
     * Loading progress shown on the level intro, in 16.16 fixed point.
     */
    int loadPercent;
    /**
     * Last text from formatDateTime, stored in the score record.
     */
    static String dateText;
    int day;
    /**
     * Row of levelData being matched; lastMode is the next key index within it.
     */
    static byte dirRight;
    /**
     * Duration in ms of the last repaint, shown by paint.
     */
    long elapsed;
    int loadCells;
    long lastFrameTime;
    static byte lastMode;
    Image logo;
    int month;
    /**
     * Time of the last play frame; the HUD timer shows nowTime minus startTime.
     */
    long nowTime;
    /**
     * Position and stride in randomTable for randomBelow; the host sends both in syncState.
     */
    static int randomIndex;
    static int randomStep;
    int arrowShift;
    boolean tiled;
    int titleX;
    int year;
    Image linkIconStrip;
    Image footer;
    /**
     * Title slide offsets; footerDy starts at the image height and shrinks to 0.
     */
    int footerDx;
    int footerDy;
    int hour;
    Image loadingImage;
    /**
     * Prompt text drawn over the splash; showSplash toggles it to make it blink.
     */
    static String message2;
    int minute;
    /**
     * True while sendData or receiveData blocks; key -7 can then close the link after 1200 ms.
     */
    boolean overlayActive;
    long overlayTime;
    Image[] spriteImgs;
    /**
     * Start of the play frame, then its duration, shown by paint when bonusUnlocked.
     */
    long frameStart;
    /**
     * Swing of the selected menu item's frame in drawMenu; scrollPos is the offset.
     */
    int scrollDir;
    int scrollPos;

    static {
        // Defaults for the shared static settings; they keep their values across GameScreen
        // instances.
        hasSave = true;
        musicEnabled = true;
        menuEffect = 6;
        dataOffset = 2;
        gameOver2 = false;
        vibrate = true;
        soundEnabled = true;
        repeatDelay = 20;
        repeatInterval = 12;
        unlocked = new boolean[4];
        levelData = new byte[][]{{10, 13}, {15, 13}, {16, 13}, {17, 13}};
        recordSize = (short) (dataOffset + 884);
        pauseCount = 0;
    }

    /**
     * Allocates the fixed pools and tables and reads the canvas size. The game thread is created
     * here but only started by startGame.
     */
    public GameScreen() {
        nextState = 0;
        dimmed = true;
        compactLayout = false;
        random = new Random();
        particleType = new byte[600];
        particleX = new short[600];
        particleY = new short[600];
        drawCount = 0;
        drawIds = new int[700];
        drawPosX = new int[700];
        drawPosY = new int[700];
        blinkFlags = new boolean[6];
        blinkModes = new byte[]{0, 1, 1, 0, 0, 1};
        blinkPeriods = new int[]{2, 4, 6, 2, 10, 1};
        blinkTimers = new int[blinkFlags.length];
        levelPattern = new byte[][]{{0, 1, 2}, {0, 1, 1}, {1, 1, 1}, {1, 1, 2}};
        effectDurations = new short[]{-1, -1, -1, 200, 500, 300, 300, 300, 200, 300, -1, -1, -1, -1};
        quitRequested = false;
        panelWidths = new int[]{9, 6, 5};
        panelHeights = new int[]{13, 13, 0};
        targetFps = 30;
        timedEffectIds = new byte[]{0, 3, 4, 5, 6, 7, 8, 9};
        dirOffsets = new int[]{-1, -1, 0, -1, 1, -1, 2, -1, -1, 0, 2, 0, -1, 1, 2, 1, -1, 2, 0, 2, 1, 2, 2, 2};
        barW = 2;
        directions = new byte[][]{{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        neighborOffsets = new byte[][]{{-1, 0}, {-1, 0, -1, -1}, {-1, -1, 0, -1}, {0, -1}};
        frameData = new int[]{0, 0, 0, 1, 0, 6, 0, 1, 12, 1, 1, 16, 0, 0, 20, 1, 0, 24, 0, 1, 28, 1, 1, 32};
        explosionSteps = 32;
        activeFlags2 = new boolean[19];
        keyTime = new long[activeFlags2.length];
        keyPressed = new boolean[19];
        tileFlags = null;
        bgImage = null;
        partsPerShape = 4;
        blastPower = 2;
        blastSequences = new byte[][]{{38, 39, 40}, {1, 2, 3, 4, 5, 6, 7, 8, 9}, {10, 11, 12, 13, 14}};
        mapCols = 26;
        mapRows = 26;
        unitTypeCount = 5;
        lives = new byte[]{3, 3};
        baseShotSpeed = 5;
        poolSize = 100;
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
        musicCount = -1;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        nextState = 0;
        gameThread = new Thread(this);
    }

    // a negative marker restores the saved tiles around the unit, otherwise the area is filled with the marker
    private void markArea(byte marker, int index) {
        // Runs over the twelve ring cells of base index, so the 2x2 base block itself never
        // changes.
        int cx = baseCol[index];
        int cy = baseRow[index];
        for (int k = 0; k < dirOffsets.length; k += 2) {
            int areaX = cx + dirOffsets[k];
            int areaY = cy + dirOffsets[k + 1];
            // Ring cells past the map edge are skipped; for a base at column 0 the pairs with dx
            // -1 do nothing.
            if (areaX >= 0 && areaY >= 0 && areaX < mapCols && areaY < mapRows) {
                if (marker < 0) {
                    // Restoring reads the saved tile for pair k/2, so savedBaseTiles[index] needs at
                    // least dirOffsets.length / 2 = 12 entries, in the same order as dirOffsets.
                    tileMap[areaX][areaY] = savedBaseTiles[index][k / 2];
                } else {
                    tileMap[areaX][areaY] = marker;
                }
            }
        }
        if (marker >= 0) {
            // Only marking starts the timer. A restore leaves fortifyTimers untouched.
            fortifyTimers[index] = 7;
        }
    }

    /**
     * Builds a level: reads the map and the level file, sizes the unit arrays, places the bases
     * and players, empties the pools and sets the lives. loadTileFrames must have run, since
     * buildGrid and initArrays read tileFlags.
     */
    private void setUpLevel() {
        delayTicks = 10;
        startTime = System.currentTimeMillis();

        enemiesAlive = 0;
        tileMap = null;
        // Map files are /map<levelIndex>.png, or /map_0_<levelIndex>.png in hard mode, read as raw
        // bytes, one per cell.
        String path = "/map";
        if (hardMode) {
            path += "_0_";
        }
        byte[] map = readResource(path + levelIndex + ".png", -1);

        // The file is row-major and tileMap is indexed [column][row]: byte i is row * 26 + column,
        // so byte 27 goes to tileMap[1][1].
        tileMap = new byte[mapCols][mapRows];
        for (int i = 0, x = 0; x < mapRows; x++) {
            for (int j = 0; j < mapCols; j++, i++) {
                tileMap[j][x] = map[i];
            }
        }

        // buildGrid copies the passable cells into distanceGrid now that tileMap is filled.
        buildGrid();

        // loadLevel sets unitCount and the player start cells used below.
        loadLevel();

        // These arrays are sized from unitCount, heroCount and unitTypeCount as they stand once
        // buildGrid and loadLevel have run. Moving them above those calls sizes them from the
        // previous counts.
        posX = new short[unitCount];
        posY = new short[unitCount];
        facing = new byte[unitCount];
        unitTypes = new byte[unitCount];
        typeSprites = new byte[unitTypeCount];
        unitSpeed = new byte[unitCount];
        shotsInFlight = new byte[unitCount];
        cooldowns = new byte[unitCount];
        cellsLeft = new short[unitCount];
        cellProgress = new short[unitCount];
        states = new byte[unitCount];
        shieldTicks = new short[unitCount];
        baseFacing = new byte[unitCount];
        bombStuck = new byte[unitCount];
        hitPoints = new byte[unitCount];
        paths = new byte[unitCount][][];
        pathIndex = new short[unitCount];
        blinkTimer2 = new byte[unitCount];
        targetBase = new byte[unitCount];
        targetPlayer = new byte[unitCount];
        justSpawned = new boolean[heroCount];

        // typeSprites gets 1, 9, 17, ... in steps of 8. With unitTypeCount 5 that is 1, 9, 17, 25,
        // 33. From the 17th entry on, the byte cast wraps to negative values.
        for (int i = 0, value = 1; i < unitTypeCount; i++, value += 8) {
            typeSprites[i] = (byte) value;
        }
        // mark all unit slots free
        for (int i = 0; i < unitCount; i++) {
            // In unitTypes, -1 marks a free unit slot. spawnUnit looks for a slot with a negative
            // value here and then stores the unit type in it.
            unitTypes[i] = -1;
            baseFacing[i] = -1;
            bombStuck[i] = -1;
        }

        // initArrays must follow loadLevel, which fills heroStartCol, and precede initEntity,
        // which reads baseRow and heroBase.
        initArrays();
        for (int i = 0; i < heroCount; i++) {
            initEntity(i);
        }
        shieldFrames = new byte[heroCount];
        projectileX = new short[poolSize];
        projectileY = new short[poolSize];
        projectileDir = new byte[poolSize];
        projectileKind = new byte[poolSize];
        projectileSpeed = new byte[poolSize];
        projectileOwner = new byte[poolSize];
        blastX = new short[poolSize];
        blastY = new short[poolSize];
        blastFrame = new byte[poolSize];
        blastKind = new byte[poolSize];
        // -1 marks each blast slot free for spawnBlast.
        for (int i = 0; i < poolSize; i++) {
            blastKind[i] = -1;
        }
        // Ten bonus drop slots, all empty at level start.
        dropX = new short[10];
        dropY = new short[10];
        bonusType = new byte[10];
        dropTimers = new short[10];
        for (int i = 0; i < bonusType.length; i++) {
            bonusType[i] = -1;
        }
        hasMoved = new boolean[heroCount];
        // max is the number of levels in the set: 34, or 13 in hard mode.
        int max = 34;
        if (hardMode) {
            max = 13;
        }
        int minL = 0;
        int maxL = 0;

        switch (difficulty) {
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
        int interpol = (minL << 16) + (((maxL - minL)*(max-levelIndex))<<16)/max;
        // Difficulty 0 on level 17 of 34: 2 + (3 * 17 << 16) / 34 is 3.5 in 16.16, so 3 lives;
        // level 0 gives 5.
        int itVal = interpol>>16;
        if(itVal<1){itVal=1;}
        for (int i = 0; i < heroCount; i++) {
            // Every player starts with the same count, also kept in startLives for saveScore.
            lives[i] = (byte) itVal;
        }
        startLives = itVal;
    }

    /**
     * Places a bonus on a 2x2 cell area at (x, y), random when negative. Returns false when a cell
     * refuses it or no slot is free; updateRespawnTimer calls it with all -1 for timed random
     * drops.
     */
    private boolean dropBonus(int x, int y, byte type) {
        if (x < 0) {
            // The bound mapCols - 2 keeps x + 1 on the map, as the 2x2 checks below need.
            x = randomBelow(mapCols - 2);
        }
        if (y < 0) {
            y = randomBelow(mapRows - 2);
        }
        // a tile rejects the drop when it is solid and not passable, or when it carries flag 0x20
        short tileBits;
        if (((tileBits = tileFlags[4][tileMap[x][y]]) & 0x80) != 0 && (tileBits & 0x40) == 0 || (tileBits & 0x20) != 0) {
            return false;
        }
        short flagsRight;
        if (((flagsRight = tileFlags[4][tileMap[x + 1][y]]) & 0x80) != 0 && (flagsRight & 0x40) == 0 || (flagsRight & 0x20) != 0) {
            return false;
        }
        short flagsBelow;
        if (((flagsBelow = tileFlags[4][tileMap[x][y + 1]]) & 0x80) != 0 && (flagsBelow & 0x40) == 0 || (flagsBelow & 0x20) != 0) {
            return false;
        }
        short flagsDiagonal;
        if (((flagsDiagonal = tileFlags[4][tileMap[x + 1][y + 1]]) & 0x80) != 0 && (flagsDiagonal & 0x40) == 0 || (flagsDiagonal & 0x20) != 0) {
            return false;
        }
        int slot;
        // Finds the first empty slot, whose bonusType is -1.
        for (slot = 0; slot < bonusType.length && bonusType[slot] >= 0; slot++) {}
        if (type >= 0) {
            // A given type always uses the last slot, 9, replacing any drop there.
            slot = 9;
        }
        // every slot taken: a random drop waits
        if (slot == bonusType.length) {
            return false;
        }
        // Stored without offsetX/offsetY; updatePlayer adds one cell when it compares with unit
        // positions.
        dropX[slot] = (short) (x * cellWidth);
        dropY[slot] = (short) (y * cellHeight);
        if (type < 0) {
            // pickAllowedIndex may return -1, which leaves the slot empty.
            bonusType[slot] = pickAllowedIndex();
        } else {
            bonusType[slot] = type;
        }
        dropTimers[slot] = 300;
        return true;
    }

    /**
     * Turns the pending spawn at nextSpawnPoint into a unit in the first free computer slot.
     * updateSpawn calls it only while enemiesAlive is below maxEnemies, so one of the maxEnemies
     * computer slots is free.
     */
    private void spawnUnit() {
        int point = nextSpawnPoint;
        // -1 ends the spawn animation at this point.
        spawnEffects[point] = -1;
        int slot;
        for (slot = heroCount; slot < unitCount && unitTypes[slot] >= 0; slot++) {}
        spawnCooldown = 5;
        // The next spawn uses the following point, wrapping to 0.
        nextSpawnPoint++;
        if (nextSpawnPoint >= spawnPointCount) {
            nextSpawnPoint = 0;
        }
        posX[slot] = spawnX[point];
        posY[slot] = spawnY[point];
        // 20 frames of immunity on arrival.
        shieldTicks[slot] = 20;
        byte type = nextEnemyType;
        // The count for the type being spawned is lowered before pickEnemyType picks the following
        // type.
        enemiesOfType[type]--;
        nextEnemyType = pickEnemyType();
        unitTypes[slot] = type;
        unitSpeed[slot] = typeSpeeds[type];
        states[slot] = 0;
        spawnsLeft--;
        spawnBlink = 5;
        // spawnsLeft was lowered first, so spawnQueue is read from its last entry down.
        bombStuck[slot] = spawnQueue[spawnsLeft];
        hitPoints[slot] = 1;
        // Type 3 spawns with 2 hit points on difficulty 0 and 4 on the others. All other types
        // get 1.
        if (type == 3) {
            if (difficulty == 0) {
                hitPoints[slot] = 2;
            } else {
                hitPoints[slot] = 4;
            }
        }
        // Gives the unit a random first facing and leg length.
        turnRandomly(slot);
        targetBase[slot] = pickTargetBase(slot);
        targetPlayer[slot] = pickTargetPlayer(slot);
        enemiesAlive++;
    }

    /**
     * Acts on the unlocked flags: entry 0 enables every item of menu row 3 and that row itself,
     * and entry 1 turns on the frame-time display.
     */
    private void applyUnlocks() {
        if (unlocked[0] && !gameOver2) {
            short[] items = activeTable[3];
            // Entries from index 4 on are treated as row indices into activeTable, and each of
            // those rows has field 1 set to 1.
            for (int i = 4; i < items.length; i++) {
                activeTable[items[i]][1] = 1;
            }
            activeTable[3][1] = 1;
            // Stores 2 as the root cursor, so the rebuilt root menu puts the cursor on its third
            // entry or the next enabled one.
            activeTable[0][1] = 2;
            buildRoute();
        }
        if (unlocked[1]) {
            bonusUnlocked = true;
        }
    }

    /**
     * True when a unit at (x, y) would overlap a spawn point whose animation is running; two-cell
     * bodies overlap when both axis distances are under two cells.
     */
    private boolean overlapsSpawnPoint(int x, int y) {
        int width = cellWidth;
        int height = cellHeight;
        for (int i = 0; i < spawnPointCount; i++) {
            if (spawnEffects[i] >= 0) {
                int width2 = cellWidth;
                if (isNear(x, spawnX[i], width, width2)) {
                    int height2 = cellHeight;
                    if (isNear(y, spawnY[i], height, height2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	/**
	 * Tells whether unit index, at cell (x, y), is stopped going in direction. It checks the two
	 * cells ahead, other units in the band ahead, and pending spawns at its position shifted by
	 * its speed. stepUnit passes forBomb false and turnRandomly passes true.
	 */
	private boolean isMoveBlocked(int index, int direction, int x, int y, boolean forBomb) {

		blocked = false;
		int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		int xb1 = 0, xb2 = 0, yb1 = 0, yb2 = 0;
		int c2 = 0, r2 = 0;
		byte size = unitSpeed[index];

		// Each direction probes two tiles for terrain and a band for units, and shifts the pixel
		// position by size for the collision test. Direction 0 probes row y + 1, 2 row y - 2, 1
		// column x - 2, 3 column x + 1.
		switch (direction) {
			case 0: {
				x1 = x - 1;
				y1 = y2 = y + 1;
				x2 = x;
				xb1 = x1;
				xb2 = x2;
				yb1 = y1;
				yb2 = y1 + 1;
				r2 = size;
			}
			break;
			case 1: {
				x1 = x2 = x - 2;
				y1 = y - 1;
				y2 = y;
				xb1 = x - 3;
				xb2 = x1;
				yb1 = y1;
				yb2 = y2;
				c2 = -size;
			}
			break;
			case 2: {
				x1 = x - 1;
				y2 = y1 = y - 2;
				x2 = x;
				xb1 = x1;
				xb2 = x2;
				yb1 = y - 3;
				yb2 = y2;
				r2 = -size;
			}
			break;
			case 3: {
				x1 = x2 = x + 1;
				y1 = y - 1;
				y2 = y;
				xb1 = x1;
				xb2 = x1 + 1;
				yb1 = y1;
				yb2 = y2;
				c2 = size;
			}
			break;
		}

		short flags1, flags2;
		if (!(x1 < 0 || y1 < 0 || x1 >= mapCols || y1 >= mapRows)) {
			flags1 = tileFlags[4][tileMap[x1][y1]];
			flags2 = tileFlags[4][tileMap[x2][y2]];
		} else {
			// outside the map counts as solid
			flags1 = 0x80;
			flags2 = 0x80;
		}

		// By && precedence, forBomb guards only the flags1 test in each clause. The flags2 tests
		// apply in both modes, so with forBomb set a second cell with 0x80 still blocks through
		// the second clause.
		if ((forBomb && (flags1 & 0x80) != 0 && (flags1 & 0x40) == 0 || (flags2 & 0x80) != 0 && (flags2 & 0x40) == 0)
				|| (!forBomb && (flags1 & 0x80) != 0 || (flags2 & 0x80) != 0)) {
			return true;
		}

		// Other units in the band ahead block; isUnitInBand also sets blocked when one of them is
		// a computer unit.
		if (isUnitInBand(index, xb1, xb2, yb1, yb2)) {
			return true;
		}

		// c2 and r2 move the position by the unit's speed in the direction of travel before the
		// spawn check.
		return overlapsSpawnPoint(posX[index] + c2, posY[index] + r2);
	}

	/**
	 * Handshake in lockstep: swap five bytes, swap the match results, then phase 0 sends a status
	 * that phase 1 reads. Before each exchangeData it polls Level.connected every 7 ms. Both peers
	 * must make the same number of exchanges in the same order.
	 */
	private void runStartupSequence() {

		// Bytes 1 to 5 get entries 1 to 5 of randomTable, so each side can tell whether the peer
		// loaded the same table.
		for (int i = 1; i < 6; i++) {
			buffer[i] = (byte) randomTable[i];
		}

		while (!Level.connected) {
			try {
				Thread.sleep(7);
			} catch (Exception e) {
			}
		}

		exchangeData();

		// 1 when the peer sent the same five bytes, -1 otherwise; it is sent back so each side
		// learns the other's verdict.
		int syncResult = 1;
		for (int i = 1; i < 6; i++) {
			if (buffer[i] != (byte) randomTable[i]) {
				syncResult = -1;
				break;
			}
		}

		buffer[1] = (byte) syncResult;

		while (!Level.connected) {
			try {
				Thread.sleep(7);
			} catch (Exception e) {
			}
		}

		exchangeData();

		// Phase 0 decides. Status 0, when both sides saw a mismatch, starts showDataMismatch. Status -1,
		// when only the peer did, moves this side to phase 1. Phase 1 reads that status: negative
		// moves it back to 0, zero starts showDataMismatch.
		switch (phase) {
			case 0: {
				int status = 1;
				if (buffer[1] < 0) {
					if (syncResult < 0) {
						status = 0;
					} else {
						phase = 1;
						status = -1;
					}
				}

				buffer[1] = (byte) status;

				while (!Level.connected) {
					try {
						Thread.sleep(7);
					} catch (Exception e) {
					}
				}

				exchangeData();
				if (status == 0) {
					showDataMismatch();
				}
			}
			break;
			case 1: {
				while (!Level.connected) {
					try {
						Thread.sleep(7);
					} catch (Exception e) {
					}
				}

				exchangeData();

				if (buffer[1] < 0) {
					phase = 0;
				}

				if (buffer[1] == 0) {
					showDataMismatch();
				}
			}
			break;
		}

	}

	/**
	 * Collects every bonus that player n overlaps and applies it, then records timed ones in a
	 * free HUD slot. updateAllPlayers calls it once per player each frame.
	 */
	private void updatePlayer(int n) {
		int activeCount = 0;
		short px = posX[n], py = posY[n];
		// activeCount counts free HUD slots, entries 1 to 3 of activeEffects[n] holding -1.
		for (int i = 1; i < 4; i++) {
			if (activeEffects[n][i] < 0) {
				activeCount++;
			}
		}
		for (int i = 0; i < bonusType.length; i++) {
			byte b;
			if ((b = bonusType[i]) < 0) {
				continue;
			}

			// Items with effectDurations <= 0 can be taken with every slot full; the others need a free
			// slot.
			if (activeCount != 0 || effectDurations[b] <= 0) {

				// dropX is stored without offsetX, so one cellWidth is added; computeLayout sets
				// both to 9, so this lines the drop up with posX. Each axis accepts a two-cell
				// distance.
				if (isNear(px, dropX[i] + cellWidth, cellWidth, cellWidth) && isNear(py, dropY[i] + cellHeight, cellHeight, cellHeight)) {
					switch (b) {
						case 0: {
							// A life, plus 10 frames of the HUD life icon blinking through timer
							// 0.
							actionCounts[n][0] = 10;
							lives[n]++;
						}
						break;
						case 1: {
							// Shot upgrade level, at most 4; at 4 the bonus stays on the board.
							// fire reads levels 1, 3 and 4 for faster shots, 2 and 3 for a second
							// shot, and 4 for kind 5 shots.
							if (actionCounts[n][1] < 4) {
								actionCounts[n][1]++;
							} else {
								continue;
							}
						}
						break;
						case 2: {
							// Clears every live entity from heroCount up to unitCount. Each
							// one lowers enemiesAlive and scores by its unitTypes. Unless bombStuck
							// is set it leaves a random drop lasting 300. It then gets unitTypes
							// -1.
							for (int k = heroCount; k < unitCount; k++) {
								if (unitTypes[k] >= 0) {
									enemiesAlive--;
									if (bombStuck[k] == 0) {
										int slot;
										for (slot = 0; slot < bonusType.length && bonusType[slot] >= 0; slot++);
										dropX[slot] = (short) (posX[k] - offsetX);
										dropY[slot] = (short) (posY[k] - offsetY);
										bonusType[slot] = pickAllowedIndex();
										dropTimers[slot] = 300;
									}

									addScore(unitTypes[k]);
									unitTypes[k] = -1;
									spawnBlast(posX[k], posY[k], blastPower);
								}
							}

							if (enemiesAlive == 0 && spawnsLeft == 0) {
								saveScore();
							}
						}
						break;
						case 3: {
							// While timer 3 runs, updateFrame skips runActions, so computer units
							// stand still.
							actionCounts[n][3] = effectDurations[3];
						}
						break;
						case 4: {
							// A player whose base is already destroyed cannot fortify it, and the
							// bonus stays.
							if (baseDestroyed[heroBase[n]]) {
								continue;
							}

							// In two-player play without hardMode, only one of players 0 and 1 (n
							// ^ 1 is the targetPlayer) may hold effect 4 at a time.
							if (twoPlayer) {

								if (hardMode) {
									actionCounts[n][4] = effectDurations[4];
									// In hard mode each player fortifies its own base, setting its
									// ring cells to tile 6.
									markArea((byte) 6, heroBase[n]);
								} else if (actionCounts[n ^ 1][4] == 0) {

									actionCounts[n][4] = effectDurations[4];
									markArea((byte) 6, 0);
								} else {
									continue;
								}
							} else {
								actionCounts[n][4] = effectDurations[4];
								markArea((byte) 6, 0);
							}
						}
						break;
						case 5: {
							actionCounts[n][5] = effectDurations[5];
							// The same duration goes into shieldTicks, so the player ignores hits
							// meanwhile.
							shieldTicks[n] = effectDurations[5];
						}
						break;
						// Items 6 and 7 exclude each other. Each zeroes the other's counter and
						// frees the slot holding the other before the new effect is recorded.
						case 6: {
							// Timer 6 adds one pixel of speed in moveUnit and timer 7 takes one
							// away.
							actionCounts[n][7] = 0;
							int k = 1;
							while (k < 4) {
								if (activeEffects[n][k] == 7) {
									break;
								}

								k++;
							}

							if (k != 4) {
								activeEffects[n][k] = -1;
							}

							actionCounts[n][6] = effectDurations[6];
						}
						break;
						case 7: {
							actionCounts[n][6] = 0;
							int k = 1;
							while (k < 4) {
								if (activeEffects[n][k] == 6) {
									break;
								}

								k++;
							}

							if (k != 4) {
								activeEffects[n][k] = -1;
							}

							actionCounts[n][7] = effectDurations[7];
						}
						break;
						case 8: {
							// Timer 8 swaps every direction key with its opposite in handleInput.
							actionCounts[n][8] = effectDurations[8];
						}
						break;
						case 9: {
							actionCounts[n][9] = effectDurations[9];
							// While timer 9 runs, handleInput only finishes the step to the cell
							// border, and the facing kept here is restored when it ends.
							baseFacing[n] = facing[n];
						}
						break;
						case 10: {
							// Flag 10 makes removeUnit spend it instead of a life.
							actionCounts[n][10] = 1;
						}
						break;
						case 11: {
							// Flags 11 and 12 arm the special key (activeFlags2[18]) with a rocket
							// or a bomb; while 11 is held, neither can be taken.
							if (actionCounts[n][11] != 1) {
								actionCounts[n][11] = 1;
							} else {
								continue;
							}
						}
						break;
						case 12: {
							if (actionCounts[n][11] != 1) {
								actionCounts[n][12] = 1;
							} else {
								continue;
							}
						}
						break;
					}

					// The bonus leaves the board, instant types included.
					bonusType[i] = -1;

					if (soundEnabled) {
						if (!musicMode) {
							playSound(2);
						}
					}

					// An effect with effectDurations >= 0 is recorded once, in the first free slot 1..3.
					// Lowering activeCount makes later drops in this pass see the slot as taken.
					if (effectDurations[b] >= 0) {
						int found = 0;
						// All four entries, slot 0 included, are searched for the same type
						// already shown.
						for (int k = 0; k < 4; k++) {
							if (activeEffects[n][k] == b) {
								found = 1;
								break;
							}
						}

						if (found == 0) {
							activeCount--;
							int k = 1;
							while (k < 4) {
								if (activeEffects[n][k] < 0) {
									break;
								}

								k++;
							}

							// For timed types activeCount was non-zero on entry, so a free slot
							// below 4 exists here.
							activeEffects[n][k] = b;

						}
					}
				}
			}
		}
	}

	private void updateAllPlayers() {
		for (int i = 0; i < heroCount; i++) {
			updatePlayer(i);
		}
	}

	/**
	 * Returns true when another live entity overlaps (x, y). An entity with timer 0 and justSpawned
	 * set ignores overlaps, so it can leave its starting spot. The first check with no overlap
	 * clears justSpawned. A negative index checks a bare position.
	 */
	private boolean isOccupied(int index, int x, int y) {
		int w = cellWidth;
		int h = cellHeight;
		for (int i = 0; i < unitCount; i++) {
			if (unitTypes[i] >= 0 && i != index) {
				if (isNear(x, posX[i], w, cellWidth)
						&& isNear(y, posY[i], h, cellHeight)) {
					if (index >= 0) {
						if (unitTypes[index] == 0) {
							if (justSpawned[index]) {

								return false;
							}
						}
					}
					return true;
				}
			}
		}
		// Reached only with no overlap: a player clears justSpawned once it stands free.
		if (index >= 0 && unitTypes[index] == 0) {
			justSpawned[index] = false;
		}
		return false;
	}

	/**
	 * True when another unit's cells, stretched one cell in its facing direction, meet the probe
	 * band x1..x2 by y1..y2 (in cells).
	 */
	private boolean isUnitInBand(int index, int x1, int x2, int y1, int y2) {
		blocked = false;
		for (int i = 0; i < unitCount; i++) {
			if (unitTypes[i] >= 0 && i != index) {
				// Cells count from the board origin, so offsetX/offsetY come off first.
				int cx = posX[i] - offsetX;
				int cy = posY[i] - offsetY;
				int col = cx / cellWidth;
				int row = cy / cellHeight;
				int xx = col * cellWidth;
				int yy = row * cellHeight;
				// This leaves xx = cx + 2 cellWidth; after the division and the decrement, xx is
				// the last covered column. cx 18 with cellWidth 9 covers columns 2 to 3.
				xx += cx - xx + (cellWidth << 1);
				yy += cy - yy + (cellHeight << 1);
				xx /= cellWidth;
				yy /= cellHeight;
				xx--;
				yy--;
				// Each unit also claims the cell ahead of it: the row below for facing 0, the
				// column to the left for facing 1, and so on.
				switch (facing[i]) {
					case 0:
						yy++;
						break;
					case 1:
						col--;
						break;
					case 2:
						row--;
						break;
					case 3:
						xx++;
						break;
				}

				if ((inRange(y1, row, yy) || inRange(y2, row, yy))
						&& (inRange(x1, col, xx) || inRange(x2, col, xx))) {
					// A player in the way blocks the move but leaves blocked false.
					if (unitTypes[i] != 0) {
						blocked = true;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fills menuRows with 1, 110, 111, 112 and waits for a key. The cases fall through: -7
	 * gives difficulty 2, -6 difficulty 1, -5 difficulty 0. -127 also ends the wait, restores the
	 * old menuRows and returns false.
	 */
	private boolean chooseDifficulty() {
		busy = true;
		short[] saved = menuRows;

		// menuRows becomes a three-item list of activeTable rows 110 to 112; menuRows[0] = 1 puts
		// the cursor on the second.
		menuRows = new short[4];

		int i = 1;
		byte code = 110;

		while (i < 4) {
			menuRows[i] = code;
			i++;
			code++;
		}

		menuRows[0] = 1;
		menuMode = 1;
		boolean wait = true;
		short key = 0;

		difficulty = 0;

		while (wait) {
			key = handleMenuInput();
			switch (key) {
				case -7:
					difficulty++;
				case -6:
					difficulty++;
				case -127:
				case -5: {
					wait = false;
				}
				break;
			}

			waitFrame();
		}

		busy = false;
		// Only -127 (back) gives false; any choice gives true.
		if (key > -127) {
			return true;
		}

		menuRows = saved;
		return false;
	}

	/**
	 * Gives unit index a random free direction and a random leg of 1 to mapCols - 1 cells.
	 */
	private void turnRandomly(int index) {

		byte dir = (byte) randomBelow(4);

		short px = posX[index], py = posY[index];
		int col = px / cellWidth;
		int row = py / cellHeight;

		// Tries the random direction and the next two in order. If all three are blocked, the
		// fourth is taken unchecked: start 3 tries 3, 0 and 1, then keeps 2.
		for (int n = 0; n < 3; n++) {
			if (!isMoveBlocked(index, dir, col, row, true)) {
				break;
			}

			dir++;

			if (dir == 4) {
				dir = 0;
			}
		}

		facing[index] = dir;

		// cellsLeft is the leg length for advanceCell, and cellProgress restarts at 0.
		cellsLeft[index] = (short) (1 + randomBelow(mapCols - 1));

		cellProgress[index] = 0;
	}

	/**
	 * Polls every 77 ms. A found remoteDevice connects. A search that ends without one moves to
	 * state 2, where activeFlags2[4] or [6] restarts it. activeFlags2[5] aborts with linkStatus -1
	 * and returns false.
	 */
	private boolean searchForPeer() {

		activeFlags2[4] = false;
		activeFlags2[5] = false;
		activeFlags2[6] = false;
		int n = 0;
		boolean watchActivation = true;
		searchState = 0;
		// Clearing remoteDevice and setting searchPending before wake asks the link thread for a
		// new search; searchPending going false marks its end.
		Level.remoteDevice = null;
		link.joining = true;
		Level.searchPending = true;
		link.wake();
		linkIconStep = 0;
		linkStatus = 2;

		while (n == 0) {
			try {
				Thread.sleep(77);
			} catch (Exception e) {
			}

			switch (searchState) {
				case 0: {
					if (Level.remoteDevice != null) {
						linkStatus = 1;
						// With scanning false, wake lets the link thread go on with the found
						// device.
						Level.scanning = false;
						link.wake();
						n = 1;

					} else if (!Level.searchPending) {
						activeFlags2[4] = false;
						activeFlags2[6] = false;
						if (Level.remoteDevice == null) {
							searchState = 2;

						} else {
							linkStatus = 1;
							Level.scanning = false;
							link.wake();
							n = 1;
						}
					}
				}
				break;
				case 1: {
					if (activeFlags2[4] || activeFlags2[6]) {
						linkStatus = 1;
						Level.scanning = false;
						link.wake();
						n = 1;
					}
				}
				break;
				case 2: {
					if (activeFlags2[4] || activeFlags2[6]) {
						searchState = 0;
						activeFlags2[4] = false;
						watchActivation = true;
						searchState = 0;
						link.joining = true;
						Level.searchPending = true;
						link.wake();
					}
				}
				break;
			}

			if (activeFlags2[5]) {
				watchActivation = false;
				linkStatus = -1;
				break;
			}

			flushFrame();
		}

		activeFlags2[4] = false;
		activeFlags2[5] = false;
		activeFlags2[6] = false;

		return watchActivation;
	}

	/**
	 * Sends one command byte in buffer[1] to the partner. The receiver maps 2 to state 2, 3 to
	 * state 13 and, in updateTime, 4 to state 11.
	 */
	private void setState(byte state) {
		buffer[1] = state;

		sendData();
	}

	/**
	 * No score in two-player games. Difficulty 0 pays three quarters and difficulty 2 five
	 * quarters: type 3 gives 33, 45 or 56.
	 */
	private void addScore(byte type) {
		if (twoPlayer) {
			return;
		}
		int delta = 0;
		// Type 0 and unlisted types add nothing.
		switch (type) {
			case 1:
			case 2:
				delta = 40;
				break;
			case 3:
				delta = 45;
				break;
			case 4:
				delta = 50;
				break;
		}
		if (difficulty == 0) {
			// Difficulty 0: 40 becomes 30.
			delta = (delta * 3) >> 2;
		}
		if (difficulty == 2) {
			// Difficulty 2: 40 becomes 50.
			delta = (delta * 5) >> 2;
		}
		score += delta;
	}

	/**
	 * Breaks str into lines at most wrapWidth pixels wide. A paragraph ends at CR LF or LF; a
	 * leading '|' centres it. Holds at most 256 lines, and at most 256 words per paragraph.
	 */
	private void wrapText(String str) {

		int maxWidth = wrapWidth;

		final int MAX_LINES = 256;

		// Lines gather in fixed 256-entry arrays and are copied to exact-size ones at the end.
		String[] content = new String[MAX_LINES];
		int lineCount = 0;
		int[] horizontalOffsets = new int[MAX_LINES];
		int stringLength = str.length();

		for (int index = 0; index < stringLength; index++) {
			int wordCount = 0;

			char c;
			boolean centerLine = false;

			// Each paragraph gets its own word array; each space starts a new word, so a double
			// space makes an empty one.
			String[] words = new String[MAX_LINES];

			// a leading '|' centres the line
			if ((c = str.charAt(index)) == '|') {
				centerLine = true;
				index++;
			}

			words[0] = "";
			c = str.charAt(index);
			// Spaces at the start of a paragraph are skipped.
			while (index < stringLength && c == ' ') {
				index++;
				c = str.charAt(index);
			}

			// Collects characters until CR, LF or the end of str.
			while (!(c == '\r' || c == '\n')) {
				if (c != ' ') {
					words[wordCount] = words[wordCount] + c;
				} else {
					wordCount++;
					words[wordCount] = "";
				}
				index++;
				if (index >= stringLength) {
					break;
				}
				c = str.charAt(index);
			}

			// With CR LF the CR is skipped here and the LF by the loop's index++.
			if (c == '\r') {
				index++;
			}
			// wordCount now counts words instead of indexing the last.
			wordCount++;
			int spaceWidth = font.charWidth(' ');
			int word = 0;

			while (word < wordCount) {
				String currentWord = words[word++];
				if (currentWord == null) {
					break;
				}

				int lineWidth = font.stringWidth(currentWord);
				if (lineWidth > maxWidth) {
					// split a word that is wider than a whole line
					String buffer = "";
					int k = 0;
					// Takes as many characters as fit on a line of their own; the rest stays as
					// the current word.
					char ch = currentWord.charAt(0);
					int w = 0;
					int charWidth = font.charWidth(ch);
					while (w + charWidth <= maxWidth) {
						w += charWidth;
						buffer = buffer + ch;
						k++;
						ch = currentWord.charAt(k);
						charWidth = font.charWidth(ch);
					}
					currentWord = currentWord.substring(k, currentWord.length());
					lineWidth = font.stringWidth(currentWord);

					content[lineCount] = buffer;

					if (centerLine) {
						horizontalOffsets[lineCount] = wrapLeft + ((maxWidth - font.stringWidth(buffer)) >> 1);
					} else {
						horizontalOffsets[lineCount] = wrapLeft;
					}

					lineCount++;
				}

				String nextWord = words[word];
				if (nextWord == null) {
					nextWord = "";
				}

				// Adds words while line width plus word plus one space stays strictly under
				// maxWidth.
				while (word < wordCount
						&& (lineWidth + font.stringWidth(words[word]) + spaceWidth < maxWidth)) {
					currentWord += ' ' + nextWord;
					lineWidth = font.stringWidth(currentWord);
					word++;
					nextWord = words[word];
					if (nextWord == null) {
						nextWord = "";
					}
				}

				content[lineCount] = currentWord;
				if (centerLine) {
					// wrapLeft plus half the spare width: maxWidth 100 and width 60 add 20.
					horizontalOffsets[lineCount] = wrapLeft + ((maxWidth - lineWidth) >> 1);
				} else {
					horizontalOffsets[lineCount] = wrapLeft;
				}

				lineCount++;
				if (word == wordCount) {
					break;
				}
			}
		}

		// Results go to the static lines and the lineOffsets field; callers move them elsewhere
		// and null both.
		lines = new String[lineCount];
		lineOffsets = new int[lineCount];

		for (int i = 0; i < lineCount; i++) {
			lines[i] = content[i];
			lineOffsets[i] = horizontalOffsets[i];
		}
	}

	/**
	 * Selects the main (0) or pause (1) menu table, syncs its toggle rows with the current
	 * settings and rebuilds menuRows from the root.
	 */
	private void setScreen(byte type) {
		gameStatus = type;
		// Menus repeat a held key every 3 frames.
		repeatInterval = 3;

		switch (type) {
			case 0: {
				// activeTable is mainMenu itself, so the writes below persist across calls.
				activeTable = mainMenu;

				if (!bluetoothAvailable) {
					// Without Bluetooth, row 2 is disabled; its child row 24 returns -116, which
					// joins a link game.
					activeTable[2][1] = 0;
				}
				if (soundEnabled) {
					// Row 11 is the toggle returning -3, which flips soundEnabled; its column 2
					// picks the label.
					activeTable[11][2] = 1;
				} else {
					activeTable[11][2] = 0;
				}

				if (vibrate) {
					// Row 10 is the toggle returning -2, which flips vibrate.
					activeTable[10][2] = 1;
				} else {
					activeTable[10][2] = 0;
				}

				if (siteUrl != null) {
					// Row 5 returns -125, which opens siteUrl.
					activeTable[5][1] = 1;
				}

				if (gameOver2 || !hasSave) {
					activeTable[117][1] = 0;
				} else if (!musicEnabled) {

					if (extraRecord == null) {
						extraRecord = activeTable[117];
					}

					activeTable[117] = activeTable[118];
				}

				if (!gameOver2) {
					if (extraRecord != null) {
						activeTable[117] = extraRecord;
					}

					if (hasSave) {
						activeTable[117][1] = 1;
					}

					activeTable[4][1] = 0;
					activeTable[2][1] = 1;
					int k;

					// monsterSlots[0], the saved level, unlocks the level list. Rows 3 and 22 are
					// enabled when it is above 0, entries 6 to 6 + level of row 3 are enabled and
					// the rest disabled; saved level 2 enables entries 6, 7 and 8.
					if ((k = monsterSlots[0]) > 0) {
						activeTable[3][1] = 1;
						activeTable[22][1] = 1;
					} else {

						activeTable[3][1] = 0;
						activeTable[22][1] = 0;
					}

					k++;
					int n = 6;

					for (int i = 0; i < k; i++, n++) {
						int index = activeTable[3][n];
						activeTable[index][1] = 1;
					}

					k = activeTable[3].length;

					for (int i = n; i < k; i++, n++) {
						int index = activeTable[3][i];
						activeTable[index][1] = 0;
					}
				} else {
					activeTable[2][1] = 0;
					activeTable[3][1] = 0;
					// Row 4 returns -126, which opens InputFilter.
					activeTable[4][1] = 1;
				}

				if (messages[2] != null) {
					activeTable[5][1] = 1;
				}

				if (!musicOn) {
					vibrate = false;
					activeTable[10][1] = 0;
				}

				if (musicMode) {
					// Row 26 is the music toggle returning -119.
					activeTable[26][2] = 0;
				} else {
					activeTable[26][2] = 1;
				}

				int n = SoundPlayer.volume / 10;

				// Row 25 is the volume list returning -118; its current index is volume / 10, so
				// volume 50 selects entry 5.
				activeTable[25][3] = (short) (byte) n;
			}
			break;
			case 1: {
				activeTable = pauseMenu;

				if (soundEnabled) {
					// In the pause table, row 5 is the sound toggle and row 4 the vibration
					// toggle.
					activeTable[5][2] = 1;
				} else {
					activeTable[5][2] = 0;
				}

				if (vibrate) {
					activeTable[4][2] = 1;
				} else {
					activeTable[4][2] = 0;
				}

				if (!musicOn) {
					vibrate = false;
					activeTable[4][1] = 0;
				} else {
					activeTable[4][1] = 1;
				}
			}
			break;
			default:
				break;
		}

		menuCursor = 0;

		// With menuCursor 0, buildRoute lists the root items.
		buildRoute();
	}

	/**
	 * Splits /str.png on '|' into strings. Text after the last '|' is the final entry, and at most
	 * 256 entries fit.
	 */
	private void loadStrings() {

		char[] data = ResourceLoader.instance.readText("/str.png").toCharArray();
		String[] lines = new String[256];

		int index = 0;
		lines[0] = "";
		char c;
		// entries are separated by '|'
		for (int i = 0; i < data.length; i++) {
			if ((c = data[i]) == '|') {
				index++;
				lines[index] = "";
			} else {
				lines[index] = lines[index] + c;
			}
		}

		index++;
		strings = new String[index];
		for (int i = 0; i < index; i++) {
			strings[i] = lines[i];
		}
	}

	/**
	 * Cell times size plus offset: column 3, cellWidth 16, offsetX 8 give x 56. Facing is 0 when
	 * cy exceeds baseRow of its heroBase entry, else 2.
	 */
	private void initEntity(int index) {
		int cx = heroStartCol[index];
		posX[index] = (short) (cx * cellWidth + offsetX);
		int cy = heroStartRow[index];
		posY[index] = (short) (cy * cellHeight + offsetY);
		unitTypes[index] = 0;
		unitSpeed[index] = typeSpeeds[0];
		shieldTicks[index] = 50;
		int n = heroBase[index];
		if (cy - baseRow[n] > 0) {
			facing[index] = 0;
		} else {
			facing[index] = 2;
		}
	}

	/**
	 * Loads /i<tileSize>.png as 4 bytes per frame (x, y, width, height) into the hudFrames rows,
	 * plus the matching sheet /inter<tileSize>.png.
	 */
	private void loadHudFrames() {
		// Tile size 5 has no frame data.
		if (tileSize == 5) {
			hudFrames = null;
			return;
		}

		String str = "/i" + tileSize + ".png";
		byte[] data = readResource(str, -1);

		hudFrames = new short[4][data.length / 4];
		int ptr = 0;
		for (int i = 0; i < hudFrames[0].length; i++) {
			for (int j = 0; j < 4; j++) {
				int n = data[ptr++];
				// Bytes are read unsigned: -1 becomes 255.
				if (n < 0) {
					n += 256;
				}

				hudFrames[j][i] = (short) n;
			}
		}
		try {
			hudSheet = copyImage(ResourceLoader.loadImage("/inter" + tileSize + ".png"));
		} catch (Exception e) {
		}
	}

	/**
	 * Picks the loader cell image by screen width: 240 and up, 176 and up, or smaller.
	 */
	private void loadLoaderImage() {
		if (screenWidth >= 240) {
			try {
				cursorImg = ResourceLoader.loadImage("/loader1.png");
			} catch (Exception e) {
			}
		} else if (screenWidth >= 176) {
			try {
				cursorImg = ResourceLoader.loadImage("/loader2.png");
			} catch (Exception e) {
			}
		} else {
			try {
				cursorImg = ResourceLoader.loadImage("/loader3.png");
			} catch (Exception e) {
			}
		}
		loaderWidth = cursorImg.getWidth();
		barH = cursorImg.getHeight();
	}

    /**
     * Loads the menu frame table /mc<tileSize>.png in the same 4-byte layout as hudFrames, plus
     * three menu sheets; drawIcon uses sheet 1 for frame 14, sheet 2 for frames 9 and 10 and sheet
     * 0 for the rest.
     */
    private void loadSprites() {
        iconSheets = new Image[3];
        int count;
        byte[] data = readResource("/mc" + tileSize + ".png", -1);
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
        if (compactLayout) {
            try {
                iconSheets[0] = copyImage(ResourceLoader.loadImage("/m" + tileSize + "_0.png"));
            } catch (Exception e) {
                // ignore
            }
        } else {
            try {
                iconSheets[0] = ResourceLoader.loadImage("/m" + tileSize + "_0.png");
            } catch (Exception e) {
                // ignore
            }
        }
        try {
            iconSheets[1] = ResourceLoader.loadImage("/m" + tileSize + "_1.png");
        } catch (Exception e) {
            // ignore
        }
        try {
            iconSheets[2] = ResourceLoader.loadImage("/m" + tileSize + "_2.png");
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Builds menuRows for activeTable row menuCursor: the stored cursor, then each child row id.
     * Disabled children of types 1, 3 and 4 are replaced by -1.
     */
    private void buildRoute() {
        int idx = 5;
        if (menuCursor == 0) {
            menuMode = 0;
            idx = 1;
        } else {
            menuMode = 1;
            // bonusStage is the parent row, which the back key returns to.
            bonusStage = activeTable[menuCursor][4];
        }
        int rawLen = activeTable[menuCursor].length - idx;
        short[] tmp = new short[rawLen];
        tmp[0] = activeTable[menuCursor][idx++];
        int counter = 1;
        for (int j = idx; j < activeTable[menuCursor].length;) {
            short block = activeTable[menuCursor][j];
            short type = activeTable[block][0];
            if ((type == 1 || type == 3 || type == 4) && activeTable[block][1] == 0) {
                block = -1;
            }
            tmp[counter++] = block;
            j++;
        }
        // The stored cursor is an item index minus one; a cursor past the end wraps to the first
        // item.
        byte routeIdx = (byte) (tmp[0] + 1);
        if (routeIdx >= counter) {
            routeIdx = 1;
        }
        // Moves forward to the first enabled item, wrapping to 1.
        for (; tmp[routeIdx] < 0;) {
            routeIdx++;
            if (routeIdx >= counter) {
                routeIdx = 1;
            }
        }
        tmp[0] = (short) (byte) (routeIdx - 1);
        menuRows = new short[counter];
        for (int k = 0; k < counter; k++) {
            menuRows[k] = tmp[k];
        }
    }

    private void loadNameTable() {
        int rowNum = 0;
        int colNum = 0;
        char[] text = ResourceLoader.instance.readText("/names.png").toCharArray();
        int textLen = text.length;
        int pos = 0;
        String entry = "";
        // At most 256 entries of 10 words each; the eleventh column stays null and ends a full
        // entry. Text after the last '|' is never stored.
        String[][] tmpTable = new String[256][11];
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
                entry = entry + chr;
            }
        }
        nameTable = new String[rowNum][];
        // Lines may be the screen width minus 10 pixels wide; each entry is re-wrapped into up to
        // 10 lines.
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
                // A word that would overflow starts a new line without a separator.
                if (lineW + nextW + spaceW > maxWidth) {
                    buf[wordCnt++] = ln;
                    ln = "";
                    lineW = 0;
                    sep = "";
                    sepW = 0;
                }
                ln = ln + sep + nextWord;
                lineW += sepW + nextW;
            }
        }
    }

    /**
     * Wraps the help (/hl.png), credits (/cr.png) and site text (/mg.png plus siteUrl) into
     * messages and helpOffsets, sized to the space between the menu bars. It needs iconFrames, so
     * loadSprites must run first.
     */
    private void loadHelpTexts() {
        wrapLeft = 9;
        textTop = iconFrames[3][0] << 1;
        textBottom = iconFrames[3][7] << 1;
        // The wrap width leaves room for the scroll arrows (iconFrames[2][9]) and 10 more pixels.
        wrapWidth = screenWidth - wrapLeft - iconFrames[2][9] - 10;

        messages = new String[3][];
        helpOffsets = new int[3][];

        wrapText(ResourceLoader.instance.readText("/hl.png"));
        messages[0] = lines;
        helpOffsets[0] = lineOffsets;
        lines = null;
        lineOffsets = null;

        wrapText(ResourceLoader.instance.readText("/cr.png"));
        messages[1] = lines;
        helpOffsets[1] = lineOffsets;
        lines = null;
        lineOffsets = null;

        String txt = ResourceLoader.instance.readText("/mg.png");
        // If either text is missing, messages[2] stays null.
        if (siteUrl != null && txt != null) {
            // A trailing CR closes the last paragraph.
            wrapText(txt + " " + siteUrl + '\r');
            messages[2] = lines;
            helpOffsets[2] = lineOffsets;
            lines = null;
            lineOffsets = null;
        }
    }

    /**
     * Reads rnd.png as little-endian 32-bit ints into randomTable; bytes 1, 2, 0, 0 give 513.
     */
    private void loadRandomTable() {
        byte[] rawData = readResource("rnd.png", -1);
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

    /**
     * A speed of 0 marks the slot free for fire and moveEntities.
     */
    private void freeProjectile(int slot) {
        // Must be called once per used slot, or shotsInFlight drifts.
        projectileSpeed[slot] = 0;
        shotsInFlight[projectileOwner[slot]]--;
    }

    /**
     * Tile 0 is skipped by buildItems, so the cell then draws nothing.
     */
    private void clearTile(int x, int y) {
        tileMap[x][y] = 0;
    }

    /**
     * Leaves menu mode: drops the menu tables, clears every key flag and sets key repeat to every
     * frame. Type 0 also drops the menu background and help texts.
     */
    private void resetState(byte type) {
        activeTable = null;
        menuRows = null;
        repeatInterval = 1;
        for (int i = 0; i < activeFlags2.length; i++) {
            activeFlags2[i] = false;
        }
        switch (type) {
            case 0:
                backgroundImage = null;
                messages = null;
                helpOffsets = null;
                break;
            default:
                break;
        }
    }

    /**
     * Finds the first cell at or below row startY whose tile carries 0x20, scanning rows top to
     * bottom and columns left to right. It records it as base slot and saves the ring tiles around
     * it.
     */
    private void findBaseCell(int startY, int slot) {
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
        baseCol[slot] = bx;
        baseRow[slot] = by;
        int k = 0;
        // dirOffsets holds (dx, dy) pairs. k counts pairs even off the map, so
        // savedBaseTiles[slot][k] stays aligned with pair k and keeps its old value there. 12
        // entries allow at most 12 pairs.
        for (int i = 0; i < dirOffsets.length; i++) {
            int gx = bx + dirOffsets[i];
            int gy = by + dirOffsets[++i];
            if (gx >= 0 && gy >= 0 && gx < mapCols && gy < mapRows)
            {
                savedBaseTiles[slot][k] = tileMap[gx][gy];
            }
            k++;
        }
    }

    /**
     * Sizes the per-player and per-base arrays and finds the bases: one normally, two in hard
     * mode.
     */
    private void initArrays() {
        int arrSize;
        if (twoPlayer) {
            arrSize = 2;
        } else {
            arrSize = 1;
        }
        heroBase = new int[arrSize];
        if (hardMode) {
            arrSize = 2;
        } else {
            arrSize = 1;
        }
        baseCol = new int[arrSize];
        baseRow = new int[arrSize];
        fortifyTimers = new int[arrSize];
        savedBaseTiles = new byte[arrSize][12];
        hitFlags = new boolean[arrSize][];
        explosionStep = new int[arrSize];
        baseExploding = new boolean[arrSize];
        baseDestroyed = new boolean[arrSize];
        explosionCol = new int[arrSize];
        explosionRow = new int[arrSize];
        findBaseCell(0, 0);
        if (!hardMode) {
            return;
        }
        // hide the first 2x2 base cell so the second scan finds another one
        byte b1 = tileMap[baseCol[0]][baseRow[0]];
        byte b2 = tileMap[baseCol[0] + 1][baseRow[0]];
        byte b3 = tileMap[baseCol[0]][baseRow[0] + 1];
        byte b4 = tileMap[baseCol[0] + 1][baseRow[0] + 1];
        tileMap[baseCol[0]][baseRow[0]] = 0;
        tileMap[baseCol[0] + 1][baseRow[0]] = 0;
        tileMap[baseCol[0]][baseRow[0] + 1] = 0;
        tileMap[baseCol[0] + 1][baseRow[0] + 1] = 0;
        // The second scan starts at base 0's row with base 0 hidden, so it finds the next 0x20
        // cell.
        findBaseCell(baseRow[0], 1);
        tileMap[baseCol[0]][baseRow[0]] = b1;
        tileMap[baseCol[0] + 1][baseRow[0]] = b2;
        tileMap[baseCol[0]][baseRow[0] + 1] = b3;
        tileMap[baseCol[0] + 1][baseRow[0] + 1] = b4;
        for (int i = 0; i < heroCount; i++) {
            short hx = heroStartCol[i];
            short hy = heroStartRow[i];
            int d0x = abs(hx - baseCol[0]);
            int d0y = abs(hy - baseRow[0]);
            int d1x = abs(hx - baseCol[1]);
            int d1y = abs(hy - baseRow[1]);
            // A hero goes to base 0 when it is closer to base 0 on either axis, and to base 1
            // otherwise.
            if (d0x < d1x || d0y < d1y) {
                heroBase[i] = 0;
            } else {
                heroBase[i] = 1;
            }
        }
    }

    /**
     * Breadth-first wave over distanceGrid: the start is 1, each ring gets the next value, the end
     * is marked -2 and other negative cells are walls. Returns null when start and end are the
     * same cell, or when the end cannot be reached.
     */
    private byte[][] findPath(int startX, int startY, int endX, int endY, int clampLen) {
        if (startX == endX && startY == endY) {
            return null;
        }
        // distanceGrid must hold only 0 and -1 on entry; the cleanup at the end restores that.
        distanceGrid[startX][startY] = 1;
        distanceGrid[endX][endY] = -2;
        short step = 1;
        short next = 2;
        // flood fill outward from the start until the end cell (-2) is reached
        boolean searching = true;
        // Each pass scans the whole grid for cells holding step and labels their free neighbours
        // with next.
        while (searching) {
            boolean grown = false;
            int col = 0;
            scan:
            while (col < mapCols) {
                int row = 0;
                while (true) {
                    if (row >= mapRows) {
                        col++;
                        continue scan;
                    }
                    if (distanceGrid[col][row] == step) {
                        for (int dir = 0; dir < 4; dir++) {
                            int cx = col + directions[dir][0];
                            int cy = row + directions[dir][1];
                            short value;
                            if (cx >= 0 && cy >= 0 && cx < mapCols && cy < mapRows
                                    && ((value = distanceGrid[cx][cy]) == 0 || value == -2)) {
                                // A neighbour is only taken when none of the (dx, dy) pairs in
                                // neighborOffsets[dir] around it lands on a wall, so the moving body
                                // needs that clearance and not just one free cell.
                                int length = neighborOffsets[dir].length;
                                int scanIdx;
                                for (scanIdx = 0; scanIdx < length; scanIdx++) {
                                    int ax2 = cx + neighborOffsets[dir][scanIdx];
                                    scanIdx++;
                                    int ay2 = cy + neighborOffsets[dir][scanIdx];
                                    short value2;
                                    if (ax2 >= 0 && ay2 >= 0 && ax2 < mapCols && ay2 < mapRows
                                            && (value2 = distanceGrid[ax2][ay2]) < 0 && value2 != -2) {
                                        break;
                                    }
                                }
                                if (scanIdx == length) {
                                    distanceGrid[cx][cy] = next;
                                    grown = true;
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
            step++;
            next++;
            // A ring that marks no cell ends the search: the end cannot be reached, and the
            // length 1 skips the walk back below.
            if (!grown) {
                searching = false;
                step = 1;
            }
        }
        // walk back from the end along decreasing distances
        short pathLen = step;
        byte[][] rawPath = new byte[pathLen][2];
        rawPath[pathLen - 1][0] = (byte) endX;
        rawPath[pathLen - 1][1] = (byte) endY;
        int px = endX;
        int py = endY;
        // Each step back takes the neighbour with the smallest positive value, so rawPath runs
        // from start to end.
        for (int i = pathLen - 2; i >= 0;) {
            short minVal = 9999;
            int bx = 0;
            int by = 0;
            int dir = 0;
            while (dir < 4) {
                int nx = px + directions[dir][0];
                int ny = py + directions[dir][1];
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
        distanceGrid[startX][startY] = 0;
        distanceGrid[endX][endY] = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (distanceGrid[col][row] > 0) {
                    distanceGrid[col][row] = 0;
                }
            }
        }
        // 1 means no path, as set after a failed search.
        if (pathLen == 1) {
            return null;
        }
        if (pathLen > 5) {
            // Long paths are cut to clampLen percent: 20 cells with 60 give 12, so the unit plans
            // again part way.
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
                if (dx < 0) {
                    curDir = 1;
                } else if (dx > 0) {
                    curDir = 3;
                } else if (dy < 0) {
                    curDir = 2;
                } else {
                    curDir = 0;
                }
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

    /**
     * Shows the mismatch notice: lets the link icon run out, then blocks until key flag 4.
     */
    private void showDataMismatch() {
        dataMismatchShown = true;
        linkIconStep = 3;
        // stepLinkIcon has to bring linkIconStep down to 0, or this never returns.
        while (linkIconStep > 0) {
            stepLinkIcon();
            flushFrame();
        }
        // Cleared first so that only a later signal ends the 7 ms wait. dataMismatchShown stays true
        // for the whole wait.
        activeFlags2[4] = false;
        while (!activeFlags2[4]) {
            try {
                Thread.sleep(7L);
            } catch (Exception x) { }
        }
        dataMismatchShown = false;
    }

    /**
     * Shows a yes/no box through inLoop and returns true on key flag 4 or false on flag 5; used to
     * confirm quitting.
     */
    private boolean waitForSignal() {
        inLoop = true;
        boolean fired = false;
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

    /**
     * Advances the game one frame. Rocket and bomb go first, so a blast they start applies in the
     * same frame; then effects, pickups, blasts, shots, cooldowns, spawns, computer units,
     * shields, random drops and base explosions follow.
     */
    private void updateFrame() {
        if (gameOver) {
            applyAreaEffect();
            advanceAnimations();
            moveEntities();
            advanceBaseExplosions();
            scrollCredits();
            return;
        }
        moveRocket();
        updateBomb();
        applyAreaEffect();
        updateAllEffects();
        updateAllPlayers();
        advanceAnimations();
        moveEntities();
        tickCooldowns();
        if (!frozen) {
            updateSpawn();
        }
        // Computer units stand still while any player's timer 3 runs.
        boolean canStart = twoPlayer
            ? actionCounts[0][3] + actionCounts[1][3] == 0
            : actionCounts[0][3] == 0;
        if (canStart && !frozen) {
            runActions();
        }
        tickTimers();
        updateRespawnTimer();
        advanceBaseExplosions();
    }

    /**
     * Draws a bonus type for a new drop from the types the level allows (baseIds 0), minus those
     * that would be wasted or duplicated. Returns -1 when none is left.
     */
    private byte pickAllowedIndex() {
        int baseLen = baseIds.length;
        int bonusLen = bonusType.length;
        byte[] scores = new byte[14];

        int jj = 0;
        while (jj < baseLen) {
            scores[jj] = baseIds[jj];
            jj++;
        }
        // Two players: the upgrade is excluded only when both are at level 4, and rocket and bomb
        // only when both hold one. Timer 3 is excluded when either has it, and fortify with two
        // bases only when both have it.
        if (twoPlayer) {
            if (actionCounts[0][1] == 4 &&
                    actionCounts[1][1] == 4) {
                scores[1] = -1;
            }
            if (actionCounts[0][11] != 0 || actionCounts[0][12] != 0) {
                if (actionCounts[1][11] != 0 || actionCounts[1][12] != 0) {
                    scores[11] = -1;
                    scores[12] = -1;
                }
            }
            if (actionCounts[0][3] != 0 || actionCounts[1][3] != 0) {
                scores[3] = -1;
            }
            if (!hardMode) {
                if (actionCounts[0][4] != 0 || actionCounts[1][4] != 0) {
                    scores[4] = -1;
                }
            } else {
                if (actionCounts[0][4] != 0 && actionCounts[1][4] != 0) {
                    scores[4] = -1;
                }
            }
        } else {
            if (actionCounts[0][1] == 4) {
                scores[1] = -1;
            }
            if (actionCounts[0][11] != 0 || actionCounts[0][12] != 0) {
                scores[11] = -1;
                scores[12] = -1;
            }
        }

        // Counts live effects in slots 1..3 for both rows, plus on-board bonuses with a positive
        // cost. Once the total reaches 3, or 6 with two players, every timedEffectIds index is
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
                // A type already lying on the board is not drawn again.
                scores[bi] = -1;
                if (effectDurations[bi] > 0) {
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
            while (jj2 < timedEffectIds.length) {
                scores[timedEffectIds[jj2]] = -1;
                jj2++;
            }
        }

        int available = 0;
        jj2 = 0;
        while (jj2 < scores.length) {
            if (scores[jj2] >= 0) {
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

        if (available == 0) {
            return -1;
        }
        return allowed[randomBelow(available)];
    }

    private boolean findFreeSpawnPoint() {
        int idx = nextSpawnPoint;

        // Checks up to spawnPointCount - 1 spawn points from nextSpawnPoint, wrapping to 0. It keeps
        // the first free one as the new nextSpawnPoint.
        for (int jj = 0; jj < spawnPointCount - 1; jj++) {
            if (!isOccupied(-1, spawnX[idx], spawnY[idx])) {
                nextSpawnPoint = idx;
                return true;
            }
            idx++;
            if (idx >= spawnPointCount) {
                idx = 0;
            }
        }

        return false;
    }

    private byte pickEnemyType() {
        byte[] pick = new byte[enemiesOfType.length];
        int picks = 0;
        // Index 0 is never a candidate, and nextEnemyType is used when no other entry is set.
        int jj = 1;

        while (jj < enemiesOfType.length) {
            if (enemiesOfType[jj] != 0) {
                pick[picks] = (byte) jj;
                picks++;
            }
            jj++;
        }

        if (picks == 0) {
            return nextEnemyType;
        }
        return pick[randomBelow(picks)];
    }

    /**
     * Picks the base a type 3 or 4 unit aims for in hard mode, spreading units over the two; 0
     * otherwise.
     */
    private byte pickTargetBase(int slot) {
        if (unitTypes[slot] != 3 && unitTypes[slot] != 4) {
            return 0;
        }
        if (!hardMode) {
            return 0;
        }
        int[] n = new int[2];
        int jj = 0;

        // A type 4 unit counts every other live unit, and a type 3 unit counts other type 3 units,
        // per base.
        while (jj < unitCount) {
            if (unitTypes[jj] >= 0) {
                if (jj != slot) {
                    if (unitTypes[jj] == 3 || unitTypes[slot] == 4) {
                        n[targetBase[jj]]++;
                    }
                }
            }
            jj++;
        }

        // Returns the side with fewer other slots, picking at random on a tie. A side whose
        // baseDestroyed is set is not chosen.
        if (n[0] >= n[1] && !baseDestroyed[1]) {
            if (n[1] >= n[0] && !baseDestroyed[0]) {
                return (byte) randomBelow(2);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Picks the player a type 1 or 4 unit hunts in two-player games; 0 otherwise.
     */
    private byte pickTargetPlayer(int slot) {
        if (unitTypes[slot] != 1 && unitTypes[slot] != 4) {
            return 0;
        }
        if (!twoPlayer) {
            return 0;
        }
        int[] n = new int[2];
        int jj = 0;

        while (jj < unitCount) {
            if (unitTypes[jj] >= 0) {
                if (jj != slot) {
                    if (unitTypes[jj] == 1 || unitTypes[slot] == 4) {
                        n[targetPlayer[jj]]++;
                    }
                }
            }
            jj++;
        }

        // Returns the player with fewer hunters, at random on a tie; a player whose slot holds -1
        // is not chosen.
        if (n[0] >= n[1] && unitTypes[1] >= 0) {
            if (n[1] >= n[0] && unitTypes[0] >= 0) {
                return (byte) randomBelow(2);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Opens the MenuController list between the header and the bottom bar, with the menu
     * background unless compactLayout.
     */
    private void showAllRecords() {
        try {
            MenuController.openAt(iconFrames[3][11],
                    screenHeight - iconFrames[3][6] - iconFrames[3][11]);
        } catch (Exception e) {
            // ignore
        }
        if (compactLayout) {
            MenuController.setBackground(null);
            return;
        }
        MenuController.setBackground(backgroundImage);
    }

    /**
     * Starts the explosion of base i once; later hits do nothing while it runs. baseDestroyed is
     * set at once, so later route planning aims at the other base.
     */
    private void destroyBase(int i) {
        if (baseExploding[i]) {
            return;
        }
        if (soundEnabled) {
            playSound(4);
        }
        baseExploding[i] = true;
        explosionCol[i] = baseCol[i];
        explosionRow[i] = baseRow[i];
        // One flag per frameData triple, 8 in all.
        hitFlags[i] = new boolean[frameData.length / 3];
        explosionStep[i] = 0;
        baseDestroyed[i] = true;
    }

    /**
     * Reads the local keys for one play frame and acts for player phase, building actionFlags for
     * sendState. Direction flags 2, 3, 0 and 1 give directions 1, 3, 2 and 0, and a later one wins
     * when several are held.
     */
    private void handleInput()
    {
        // After game over only key 5 is read: it drops creditLines and creditLineX and goes back to
        // the menu.
        if(gameOver)
        {
            if(!activeFlags2[5])
                return;
            activeFlags2[5] = false;
            creditLines = null;
            creditLineX = null;
            nextState = 2;
            return;
        }

        // At level end, only the host or a single player takes the next-level or menu key.
        if(levelComplete && (!twoPlayer || phase != 1))
        {
            if(activeFlags2[5])
            {
                activeFlags2[5] = false;
                nextState = 11;
            }
            return;
        }

        if(levelLost && (!twoPlayer || phase != 1))
        {
            if(activeFlags2[5])
            {
                activeFlags2[5] = false;
                nextState = 2;
            }
            if(activeFlags2[4])
            {
                activeFlags2[4] = false;
                nextState = 13;
            }
            return;
        }

        actionFlags = 0;
        // Key flag 5 or 8 pauses; bit 32 tells the partner.
        if(activeFlags2[5] || activeFlags2[8])
        {
            nextState = 4;
            activeFlags2[5] = false;
            activeFlags2[8] = false;
            actionFlags = 32;
            return;
        }

        // A player with no lives left, or a locked game, can only pause.
        if(locked || lives[phase] <= 0)
            return;

        if(activeFlags2[18])
        {
            activeFlags2[18] = false;
            // Only the host or a single player acts on the key here; either way bit 64 tells the
            // partner.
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
                        if(rocketDir < 0)
                            launchRocket(phase);
                        break;

                    case 12:
                        if(bombCountdown < 0)
                            placeBomb(phase);
                        break;

                    default:
                        break;
                }
                // Only action 11 or 12 reaches here. The charge is spent even when rocketDir or
                // bombCountdown stops the effect from firing.
                actionCounts[phase][action] = 0;
            }
            actionFlags |= 64;
        }
        hasMoved[phase] = false;
        // Keys 1, 3, 7 and 9 (flags 9, 11, 15 and 17) block movement while held.
        if(activeFlags2[9])
            return;
        if(activeFlags2[11])
            return;
        if(activeFlags2[15])
            return;
        if(activeFlags2[17])
            return;
        // buff 8 swaps each direction with its opposite
        int dir = -1;
        if(activeFlags2[2])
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
        if(activeFlags2[3])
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
        if(activeFlags2[0])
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
        if(activeFlags2[1])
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
        // Fire is tried before moving, and bit 16 is sent even when tryFire refuses.
        if(activeFlags2[6])
        {
            tryFire(phase);
            actionFlags |= 16;
        }
        if(dir < 0)
            return;

        // While timer 9 runs, the player only finishes its step to the cell border and may turn
        // there.
        if(actionCounts[phase][9] != 0)
        {
            if(moveAlongPath(phase))
                facing[phase] = (byte)dir;
            return;
        }
        hasMoved[phase] = true;
        byte d = facing[phase];
        // A difference of 0 or 2 means the same axis, so the unit moves or reverses at once. A
        // quarter turn waits until moveAlongPath reports the unit on a cell corner.
        switch(abs(d - dir))
        {
            case 0:
            case 2:
                moveUnit(phase, (byte)dir, unitSpeed[phase]);
                break;

            default:
                if(moveAlongPath(phase))
                    moveUnit(phase, (byte)dir, unitSpeed[phase]);
        }
    }

    /**
     * Handles a hit on player unit. A held shield (flag 10) is spent instead; otherwise the player
     * loses a life, its bonuses and HUD slots, and respawns at its start or leaves the board when
     * out of lives.
     */
    private void removeUnit(int unit)
    {
        if(actionCounts[unit][10] == 1)
        {
            actionCounts[unit][10] = 0;
            // The hit sprite shows for 3 frames.
            blinkTimer2[unit] = 3;
            return;
        }

        spawnBlast(posX[unit], posY[unit], blastPower);
        lives[unit]--;
        vibrateIfEnabled();
        if(GameScreen.soundEnabled && !musicMode)
            playSound(1);

        // A running fortification is undone first, since its timer is about to be cleared.
        if(actionCounts[unit][4] != 0)
        {
            byte i = -1;
            markArea(i, heroBase[unit]);
        }

        for(int i = 0; i < actionCounts[unit].length; i++)
            actionCounts[unit][i] = 0;

        for(int i = 0; i < 4; i++)
            activeEffects[unit][i] = -1;

        if(lives[unit] == 0)
        {
            // - all players are dead -
            int n = 0;
            for(int i = 0; i < heroCount; i++)
                n += lives[i];
            if(n == 0)
            {
                if(GameScreen.soundEnabled)
                    playSound(4);
                levelLost = true;
                dirty = true;
                frozen = true;
            }
            unitTypes[unit] = -1;
            return;
        }
        initEntity(unit);
        // justSpawned lets the respawned player leave its start spot even if a unit stands there.
        justSpawned[unit] = true;
    }

    private void scrollCredits()
    {
        if(!gameOver)
            return;

        // Cases fall through on purpose, so one call can pass through several phases. Phase 1
        // scrolls creditsTitleY up 3 pixels a tick until the text is off the top. Phase 2 scrolls
        // the credit lines up from screenHeight by 2 pixels a tick, advancing firstCreditLine each
        // time a line leaves the screen, and ends after the last line.
        switch(creditsPhase)
        {
            case 0:
                creditsPhase++;
            case 1:
                creditsTitleY -= 3;
                if(creditsTitleY + font.getHeight() > 0)
                    return;
                creditsY = screenHeight;
                firstCreditLine = 0;
                creditsPhase++;
            case 2:
            {
                creditsY -= 2;
                int lineHeight = font.getHeight() + 2;
                if(creditsY + lineHeight > 0)
                    return;
                creditsY += lineHeight;
                firstCreditLine++;
                if(firstCreditLine < creditLines.length)
                    return;

                creditsPhase++;
                break;
            }
            default:
                break;
        }
    }

    /**
     * True when first and second are closer than radiusA + radiusB: 5 and 20 with radii 9 and 9
     * give 15 < 18, true.
     */
    private static boolean isNear(int first, int second, int radiusA, int radiusB)
    {
        int distance = first - second;
        int range = radiusA + radiusB;
        if(distance < 0)
            distance = -distance;
        return distance < range;
    }

    private void resetState()
    {
        // levelLost is read here before it is cleared below. Slot 0 is always reset, and slot 1
        // survives unless levelLost was set.
        int start = 2;
        if(levelLost)
            start = 0;

        for(int i = 0; i < heroCount; i++)
        {
            actionCounts[i][0] = 0;
            for(int j = start; j < actionCounts[i].length; j++)
                actionCounts[i][j] = 0;
        }

        // Both HUD rows are recreated with every slot -1, single-player games included.
        activeEffects = new byte[2][4];
        for(int i = 0; i < 4; i++)
        {
            activeEffects[0][i] = -1;
            activeEffects[1][i] = -1;
        }

        // -1 marks no rocket, no bomb and no area effect.
        rocketDir = -1;
        bombCountdown = -1;
        areaEffectTicks = -1;
        dirty = false;
        levelLost = false;
        gameOver = false;
        frozen = false;
        levelComplete = false;
        partnerPaused = false;
        spawnBlink = 0;
        respawnTimer = 0;
    }

    /**
     * State machine for type 3 units. 0 plans a route to a base, 1 loads the next leg, 2 walks it,
     * 3 waits to fire and 4 tries the step again. 5 turns at random, and 6 to 8 walk, fire and
     * step on that random leg until it ends, then the unit plans again.
     */
    private void updateGoalSeeker(int unit)
    {
        switch(states[unit])
        {
            case 0:
            {
                int target = 0;
                // In hard mode each unit has its own goal, flipped to the other one while
                // baseDestroyed is set. The +1 aims at the cell right of and below the goal's
                // stored origin.
                if(hardMode)
                {
                    target = targetBase[unit];
                    if(baseDestroyed[target])
                        target ^= 1;
                }
                // maxPathLen cuts long routes, so the unit plans again after part of the way.
                paths[unit] = findPath(posX[unit] / cellWidth, posY[unit] / cellHeight, baseCol[target] + 1, baseRow[target] + 1, maxPathLen);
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
                // A finished route falls back to a random leg.
                if(pathIndex[unit] >= paths[unit].length)
                {
                    states[unit] = 5;
                    return;
                }
                facing[unit] = paths[unit][pathIndex[unit]][0];
                cellsLeft[unit] = paths[unit][pathIndex[unit]][1];
                cellProgress[unit] = 0;
                pathIndex[unit]++;
                states[unit] = 2;
                return;

            case 2:
                // advanceCell returns 0 while walking, 1 when the leg is done, 2 when terrain, a
                // player or a spawn stops it, and 3 when a computer unit does.
                switch(advanceCell(unit))
                {
                    case 0:
                        return;
                    case 1:
                        states[unit] = 1;
                        return;
                    case 2:
                        // A stop in front of terrain or a player leads to firing.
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
                // Waits until tryFire succeeds; state 4 then tries the step again.
                if(!tryFire(unit))
                    return;
                states[unit] = 4;
                return;

            case 4:
                // If the step still fails, the route is planned again.
                if(!stepUnit(unit))
                {
                    states[unit] = 0;
                    return;
                }
                states[unit] = 2;
                return;

            case 5:
                turnRandomly(unit);
                break;

            case 6:
                switch(advanceCell(unit))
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
                if(!tryFire(unit))
                    return;
                states[unit] = 8;
                return;

            case 8:
                if(!stepUnit(unit))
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
     * State machine for type 4 units, like updateGoalSeeker, except that state 0 plans both to a
     * base and to a player and takes the shorter route, cut to chaseLimit cells.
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
                    target = targetBase[unit];
                    if(baseDestroyed[target])
                        target ^= 1;
                }
                // Routes here are not cut (clampLen 100); chaseLimit does the cutting below.
                candidates[0] = findPath(posX[unit] / cellWidth, posY[unit] / cellHeight, baseCol[target] + 1, baseRow[target] + 1, 100);
                int victim = 0;
                if(twoPlayer)
                {
                    victim = targetPlayer[unit];
                    // A dead target player is swapped for the other one.
                    if(unitTypes[victim] < 0)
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
                // Takes the player route when the base route is missing or longer: lengths 12 and
                // 8 choose 1.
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
                // The last kept leg is shortened so that the total equals the limit: legs of 5 and
                // 6 with limit 8 become 5 and 3.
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
                    // Here a finished route is planned again at once instead of turning at random.
                    states[unit] = 0;
                    return;
                }
                facing[unit] = paths[unit][pathIndex[unit]][0];
                cellsLeft[unit] = paths[unit][pathIndex[unit]][1];
                cellProgress[unit] = 0;
                pathIndex[unit]++;
                states[unit] = 2;
                return;

            case 2:
                switch(advanceCell(unit))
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
                if(!tryFire(unit))
                    return;
                states[unit] = 4;
                return;

            case 4:
                if(!stepUnit(unit))
                {
                    states[unit] = 0;
                    return;
                }
                states[unit] = 2;
                return;

            case 5:
                turnRandomly(unit);
                break;

            case 6:
                switch(advanceCell(unit))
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
                if(!tryFire(unit))
                    return;
                states[unit] = 8;
                return;

            case 8:
                if(!stepUnit(unit))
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
     * State machine for type 1 units, like updateGoalSeeker but aimed at a player's cell.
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
                    victim = targetPlayer[unit];
                    if(unitTypes[victim] < 0)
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
                cellsLeft[unit] = paths[unit][pathIndex[unit]][1];
                cellProgress[unit] = 0;
                pathIndex[unit]++;
                states[unit] = 2;
                return;

            case 2:
                switch(advanceCell(unit))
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
                if(!tryFire(unit))
                    return;
                states[unit] = 4;
                return;

            case 4:
                if(!stepUnit(unit))
                {
                    states[unit] = 0;
                    return;
                }
                states[unit] = 2;
                return;

            case 5:
                turnRandomly(unit);
                break;

            case 6:
                switch(advanceCell(unit))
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
                if(!tryFire(unit))
                    return;
                states[unit] = 8;
                return;

            case 8:
                if(!stepUnit(unit))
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
     * State machine for type 2 units: they walk random legs and turn at a leg's end or when a
     * computer unit blocks. A stop at terrain or a player makes them fire, then try the step
     * again.
     */
    private void updateWanderer(int unit)
    {
        switch(states[unit])
        {
            case 0:
                switch(advanceCell(unit))
                {
                    case 0:
                        return;
                    case 1:
                    case 3:
                        turnRandomly(unit);
                        return;
                    case 2:
                        states[unit] = 1;
                        break;
                    default:
                        break;
                }
                return;

            case 1:
                if(!tryFire(unit))
                    return;
                states[unit] = 2;
                return;

            case 2:
                if(!stepUnit(unit))
                    turnRandomly(unit);
                states[unit] = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Reads the level file /hl<levelIndex>.png (/hl0_ in hard mode): max enemies, spawn points,
     * per-type counts, speeds, a two-byte value, 14 bonus flags, two skipped bytes and the player
     * start cells. Sets unitCount, which setUpLevel uses to size the unit arrays.
     */
    private void loadLevel()
    {
        String name = "/hl";
        if(hardMode)
            name += "0_";
        byte[] b = readResource(name + levelIndex + ".png", -1);

        int c = 0;
        maxEnemies = b[c];
        c++;

        // Difficulty 0 allows at most 4 enemies at once; two players double the limit.
        if(difficulty == 0 && maxEnemies > 4)
            maxEnemies = 4;

        if(twoPlayer)
            maxEnemies = maxEnemies << 1;

        spawnPointCount = b[c];
        c++;

        spawnX = new short[spawnPointCount];
        spawnY = new short[spawnPointCount];
        spawnEffects = new byte[spawnPointCount];

        // Spawn points are stored in cells and converted to pixels here. heroStartCol and
        // heroStartRow below stay in cells.
        for(int i = 0; i < spawnPointCount; i++)
        {
            spawnX[i] = (short)((b[c] * cellWidth) + offsetX);
            c++;
            spawnY[i] = (short)((b[c] * cellHeight) + offsetY);
            spawnEffects[i] = -1;
            c++;
        }

        spawnCooldown = 50;
        nextSpawnPoint = 0;

        enemiesOfType = new byte[5];
        spawnsLeft = 0;
        int mult = 1;
        if(twoPlayer)
            mult = 2;
        for(int i = 1; i < 5; i++)
        {
            // Per-type spawn counts, doubled for two players.
            byte b2 = (byte)(b[c] * mult);
            enemiesOfType[i] = b2;
            spawnsLeft += b2;
            c++;
        }

        if(difficulty == 0)
        {
            // On difficulty 0 the slot 4 share is merged into slot 2.
            enemiesOfType[2] += enemiesOfType[4];
            enemiesOfType[4] = 0;
        }

        // Difficulty 2 keeps 12 to 32: on level 17 the fraction 17/34 is 0.5, so 12 + 10 = 22
        // enemies. This total replaces the sum of the per-type counts above.
        int lowCount = 12;
        int highCount = 32;

        switch(difficulty)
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
        spawnsLeft = lowCount + ((highCount - lowCount) * ((levelIndex << 16) / 34) + 32768 >> 16);
        // Kept in 1..32 because spawnQueue is sized by spawnsLeft and randomBelow(spawnsLeft) needs a
        // positive bound.
        if(spawnsLeft < 1)
            spawnsLeft = 1;
        if(spawnsLeft > 32)
            spawnsLeft = 32;
        // unitCount fixes the size of every per-unit array allocated in setUpLevel.
        unitCount = maxEnemies + heroCount;
        // Draws the first spawn type now that enemiesOfType is filled.
        nextEnemyType = pickEnemyType();

        typeSpeeds = new byte[5];
        for(int i = 0; i < 5; i++)
        {
            typeSpeeds[i] = b[c];
            c++;
        }

        // Early phases reuse frame 0 for entry 2: always on difficulty 0, below phase 6 in hard
        // mode, and below phase 11 otherwise.
        if(difficulty == 0)
            typeSpeeds[2] = typeSpeeds[0];
        else if(hardMode)
        {
            if(levelIndex < 6)
                typeSpeeds[2] = typeSpeeds[0];
        }
        else if(levelIndex < 11)
            typeSpeeds[2] = typeSpeeds[0];

        respawnBase = b[c] << 8;
        c++;
        respawnBase += b[c];
        c++;
        int divisor = 34;
        if(hardMode)
            divisor = 13;
        // 1500 / divisor is integer division: 44 normally and 115 in hard mode. At levelIndex 10
        // that gives 1560 or 850.
        respawnBase = 2000 - (levelIndex * (1500 / divisor));

        baseIds = new byte[14];
        for(int i = 0; i < 14; i++)
        {
            byte b2 = b[c];
            // A positive byte allows the bonus type (0), anything else forbids it (-1); index 13
            // is always forbidden.
            if(b2 > 0)
                baseIds[i] = 0;
            else
                baseIds[i] = -1;
            c++;
        }
        baseIds[13] = -1;

        // two bytes are skipped
        c++;
        c++;

        heroStartCol = new short[heroCount];
        heroStartRow = new short[heroCount];
        for(int i = 0; i < heroCount; i++)
        {
            heroStartCol[i] = b[c];
            c++;
            heroStartRow[i] = b[c];
            c++;
        }

        int activeCount;
        // 1048576 is 16 << 16, so this is 1 + levelIndex * 16 / divisor rounded down. With
        // levelIndex 17 and divisor 34 that gives 1 + 8 = 9. It is capped at spawnsLeft so the
        // slot draw below can always finish.
        if((activeCount = 1 + (levelIndex * 1048576 / divisor >> 16)) > spawnsLeft)
            activeCount = spawnsLeft;
        // spawnQueue has one entry per spawn, -1 by default.
        spawnQueue = new byte[spawnsLeft];
        for(int i = 0; i < spawnsLeft; i++)
            spawnQueue[i] = -1;
        // Marks activeCount distinct slots with 0, redrawing until a free one turns up. v must
        // stay below spawnsLeft or the array index throws.
        for(int i = 0; i < activeCount; i++)
        {
            int v = randomBelow(spawnsLeft);
            while(spawnQueue[v] >= 0)
                v = randomBelow(spawnsLeft);
            spawnQueue[v] = 0;
        }
    }

    /**
     * Starts the frame's draw list with every non-empty map cell at board pixel positions;
     * buildDrawList then appends units, shots and effects. Tiles 23 and 32 are held back in the
     * particle list so they are drawn over the units.
     */
    private void buildItems()
    {
        extraCount = 0;
        drawCount = 0;

        // Offsets start at 0, so tiles sit at column * cellWidth without offsetX.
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
                    // Advancing the stored tile runs the cycle one step per built frame: 11, 12,
                    // 13, 14, 11.
                    tile++;
                    if(tile == 15)
                        tile = 11;
                    tileMap[x][y] = tile;
                }

                if(tile == 23 || tile == 32)
                {
                    particleType[extraCount] = tile;
                    particleX[extraCount] = (short)xOffset;
                    particleY[extraCount] = (short)yOffset;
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
     * Advances the six blink channels one tick. Mode 0 is true only on the tick its counter
     * reaches the period, and mode 1 is false only on that tick; channel 4, mode 0 with period 10,
     * is true every tenth frame.
     */
    private void updateBlink()
    {
        for(int i = 0; i < blinkFlags.length; i++)
        {
            blinkTimers[i]++;

            switch(blinkModes[i])
            {
                case 0:
                    blinkFlags[i] = false;
                    if(blinkPeriods[i] == blinkTimers[i])
                    {
                        blinkFlags[i] = true;
                        blinkTimers[i] = 0;
                    }
                    break;

                case 1:
                    blinkFlags[i] = true;
                    if(blinkPeriods[i] == blinkTimers[i])
                    {
                        blinkFlags[i] = false;
                        blinkTimers[i] = 0;
                    }
                    break;

                default:
                    break;
            }
        }
    }

	// Sets the visible area and fires the events of the tiles inside it
	private void scanView(int viewX, int viewY, int viewHalfW, int viewHalfH, int viewFlags) {
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewHalfW = viewHalfW;
		this.viewHalfH = viewHalfH;
		// The flags value becomes areaEffectTicks, so applyAreaEffect goes on hitting units in
		// this area: 10 for a bomb, 5 for a rocket.
		this.areaEffectTicks = viewFlags;
		// The view is centred on viewX/viewY. For example, viewX 100, half-width 40 and cellWidth
		// 16 give columns 60/16 = 3 up to 140/16 = 8, and 8 is excluded.
		int right = viewX + viewHalfW;
		int bottom = viewY + viewHalfH;
		int left = viewX - viewHalfW;
		int top = viewY - viewHalfH;
		int firstCol = left / cellWidth;
		int lastCol = right / cellWidth;
		int firstRow = top / cellHeight;
		int lastRow = bottom / cellHeight;
		if(firstCol < 0) {
			firstCol = 0;
		}
		if(firstRow < 0) {
			firstRow = 0;
		}
		if(lastCol >= mapCols) {
			lastCol = mapCols;
		}
		if(lastRow >= mapRows) {
			lastRow = mapRows;
		}
		for(; firstRow < lastRow; firstRow++) {
			for(int col = firstCol; col < lastCol; col++) {
				short tileBits;
				if(((tileBits = tileFlags[4][tileMap[col][firstRow]]) & 0x20) != 0) {
					// In single-base games any base tile in the area destroys base 0.
					if(!hardMode) {
						destroyBase(0);
					}
					else {
						// the event goes to the player nearer to the tile
						int dx0 = abs(col - baseCol[0]);
						int dx1 = abs(col - baseCol[1]);
						int dy0 = abs(firstRow - baseRow[0]);
						int dy1 = abs(firstRow - baseRow[1]);
						if(dx0 >= dx1 && dy0 >= dy1) {
							destroyBase(1);
						}
						else {
							destroyBase(0);
						}
					}
				}
				else if((tileBits & 0x40) != 0) {
					// Tiles with 0x40 in the area are cleared; others stay.
					clearTile(col, firstRow);
				}
			}
		}
	}

	/**
	 * Fires when unit has no shot in flight and no cooldown, or when a player at upgrade level 2
	 * or 3 has exactly one shot out. Returns whether it fired.
	 */
	private boolean tryFire(int unit) {
		if(shotsInFlight[unit] == 0 && cooldowns[unit] == 0 || unitTypes[unit] == 0 && (actionCounts[unit][1] == 2 || actionCounts[unit][1] == 3) && shotsInFlight[unit] == 1) {
			fire(unit);
			return true;
		}
		return false;
	}

	/**
	 * Puts a shot in the first free projectile slot, just ahead of the unit's front edge, and sets
	 * the reload time by type: 4 frames for players, 10, 5 and 10 for types 1 to 3, and 0 for type
	 * 4.
	 */
	private void fire(int unit) {
		byte dir = facing[unit];
		short x = posX[unit];
		short y = posY[unit];
		int reload = 0;
		switch(unitTypes[unit]) {
			case 0:
				reload = 4;
				break;
			case 1:
				reload = 10;
				break;
			case 2:
				reload = 5;
				break;
			case 3:
				reload = 10;
				break;
			default:
				break;
		}
		cooldowns[unit] = (byte)reload;
		shotsInFlight[unit]++;
		int slot;
		for(slot = 0; slot < poolSize && projectileSpeed[slot] != 0; slot++) {}
		projectileSpeed[slot] = baseShotSpeed;
		// Upgrade levels 1, 3 and 4 make the shot 3 pixels per frame faster and reload in 3
		// frames.
		if(unitTypes[unit] == 0 && (actionCounts[unit][1] == 1 || actionCounts[unit][1] == 3 || actionCounts[unit][1] == 4)) {
			projectileSpeed[slot] = (byte)(baseShotSpeed + 3);
			cooldowns[unit] = 3;
		}
		projectileKind[slot] = unitTypes[unit];
		if(unitTypes[unit] == 0 && actionCounts[unit][1] == 4) {
			projectileKind[slot] = 5;
		}
		int bx = 0;
		int by = 0;
		// Positions are board pixels without offset. The body spans two cells from posX - offsetX,
		// so facing 3 starts the shot at posX + 18 - 9, its right edge.
		switch(dir) {
			case 0:
				bx = x;
				by = y + (cellHeight << 1) - offsetY;
				break;
			case 1:
				bx = x - offsetX - 1;
				by = y;
				break;
			case 2:
				bx = x;
				by = y - offsetY - 1;
				break;
			case 3:
				bx = x + (cellWidth << 1) - offsetX;
				by = y;
				break;
			default:
				break;
		}
		projectileX[slot] = (short)bx;
		projectileY[slot] = (short)by;
		projectileDir[slot] = dir;
		projectileOwner[slot] = (byte)unit;
	}

	/**
	 * Appends everything but the map to the draw list: spawn animations, units with flashes and
	 * shields, the held-back tiles, bomb, shots, blasts, bonuses, fortify overlays and rocket. It
	 * then sets the HUD spawn count. Sprite ids get 256 added, and tile ids do not.
	 */
	private void buildDrawList() {
		updateBlink();
		for(int i = 0; i < spawnPointCount; i++) {
			byte frame;
			if((frame = spawnEffects[i]) >= 0) {
				int sprite;
				// effect frames swing between 91 and 93
				if((sprite = frame + effectStep) == 94) {
					sprite = 93;
					effectStep = -1;
				}
				if(sprite == 90) {
					sprite = 91;
					effectStep = 1;
				}
				spawnEffects[i] = (byte)sprite;
				drawIds[drawCount] = sprite + 256;
				short x = spawnX[i];
				short y = spawnY[i];
				// Spawn animations are centred on the spawn point.
				drawPosX[drawCount] = x - (spriteFrames[2][sprite] >> 1);
				drawPosY[drawCount] = y - (spriteFrames[3][sprite] >> 1);
				drawCount++;
			}
		}
		for(int i = 0; i < unitCount; i++) {
			byte type;
			if((type = unitTypes[i]) >= 0) {
				int base = typeSprites[type];
				// blinkTimer2 drops once per build. While it is still non-zero the sprite 4 further
				// on is shown.
				if(blinkTimer2[i] != 0) {
					blinkTimer2[i]--;
				}
				if(blinkTimer2[i] != 0) {
					base += 4;
				}
				else if(type == 0 && i != 0) {
					// The player in slot 1 uses sprite 104 as its base, so the two players look
					// different.
					base = 104;
				}
				// Sprites come four facings in a row, so base + facing picks the one for the
				// current direction.
				int sprite = base + facing[i];
				short x = posX[i];
				short y = posY[i];
				// Unit positions include offsetX/offsetY, which come off so the units line up with
				// the map tiles.
				int sx = x - offsetX;
				int sy = y - offsetY;
				drawIds[drawCount] = sprite + 256;
				drawPosX[drawCount] = sx;
				drawPosY[drawCount] = sy;
				drawCount++;
				if(blinkTimer2[i] == 0) {
					// Flashes show only in mode 9, when stat[3] of the player, or of both in coop,
					// is zero, and only on blinkFlags[0] ticks. A type 0 unit flashes once each
					// time its hasMoved is set.
					if(tileSize == 9 && !frozen && (twoPlayer ? actionCounts[0][3] + actionCounts[1][3] == 0 : actionCounts[0][3] == 0) && (type != 0 || hasMoved[i])
							&& blinkFlags[0]) {
						if(type == 0) {
							hasMoved[i] = false;
						}
						int flash = (type << 2) + 67;
						switch(facing[i]) {
							case 0:
								addEntry(flash, sx, sy);
								flash++;
								addEntry(flash, sx + (spriteFrames[2][sprite] - spriteFrames[2][flash]), sy);
								break;
							case 1:
								flash += 2;
								addEntry(flash, sx + (spriteFrames[2][sprite] - spriteFrames[2][flash]), sy);
								flash++;
								addEntry(flash, sx + (spriteFrames[2][sprite] - spriteFrames[2][flash]), sy + (spriteFrames[3][sprite] - spriteFrames[3][flash]));
								break;
							case 2:
								addEntry(flash, sx, sy + (spriteFrames[3][sprite] - spriteFrames[3][flash]));
								flash++;
								addEntry(flash, sx + (spriteFrames[2][sprite] - spriteFrames[2][flash]), sy + (spriteFrames[3][sprite] - spriteFrames[3][flash]));
								break;
							case 3:
								flash += 2;
								addEntry(flash, sx, sy);
								flash++;
								addEntry(flash, sx, sy + (spriteFrames[3][sprite] - spriteFrames[3][flash]));
								break;
							default:
								break;
						}
					}
					if(type == 0 && actionCounts[i][10] == 1) {
						if(blinkFlags[0]) {
							// The shield cycles frames 0 to 3, sprites 96 to 99, advancing on
							// blinkFlags[0] ticks.
							shieldFrames[i]++;
							if(shieldFrames[i] == 4) {
								shieldFrames[i] = 0;
							}
						}
						int shield = 96 + shieldFrames[i];
						addEntry(shield, sx + (spriteFrames[2][sprite] - spriteFrames[2][shield] >> 1), sy + (spriteFrames[3][sprite] - spriteFrames[3][shield] >> 1));
					}
					if(shieldTicks[i] != 0) {
						// The immunity badge cycles sprites 13 to 16 with the low two bits of
						// shieldTicks.
						int badge = (shieldTicks[i] & 3) + 13;
						drawIds[drawCount] = badge + 256;
						drawPosX[drawCount] = sx - (spriteFrames[2][badge] - spriteFrames[2][sprite] >> 1);
						drawPosY[drawCount] = sy - (spriteFrames[3][badge] - spriteFrames[3][sprite] >> 1);
						drawCount++;
					}
				}
			}
		}
		for(int i = 0; i < extraCount; i++) {
			drawIds[drawCount] = particleType[i];
			drawPosX[drawCount] = particleX[i];
			drawPosY[drawCount] = particleY[i];
			drawCount++;
		}
		if(bombCountdown >= 0) {
			drawIds[drawCount] = 51;
			int markerX = this.bombX;
			int markerY = this.bombY;
			drawPosX[drawCount] = markerX;
			drawPosY[drawCount] = markerY;
			drawCount++;
		}
		for(int i = 0; i < poolSize; i++) {
			if(projectileSpeed[i] != 0) {
				// Shot sprites start at 43, with 4 per kind, one per direction.
				int sprite = 43 + (projectileKind[i] << 2) + projectileDir[i];
				int x = projectileX[i];
				int y = projectileY[i];
				switch(projectileDir[i]) {
					case 0:
					case 2:
						// Vertical shots are centred on their x, horizontal ones on their y.
						x = x - (spriteFrames[2][sprite] >> 1) - 1;
						break;
					case 1:
					case 3:
						y = y - (spriteFrames[3][sprite] >> 1) - 1;
						break;
					default:
						break;
				}
				addEntry(sprite, x, y);
			}
		}
		for(int i = 0; i < poolSize; i++) {
			byte kind;
			if((kind = blastKind[i]) >= 0) {
				short x = blastX[i];
				short y = blastY[i];
				switch(kind) {
					case 0: {
						byte sprite = blastSequences[0][blastFrame[i]];
						// The half-size is shifted into 16.16 fixed point and divided by drawScale.
						// With drawScale 65536 a half-size of 8 stays 8.
						addEntry(sprite, x - (spriteFrames[2][sprite] >> 1 << 16) / drawScale, y - (spriteFrames[3][sprite] >> 1 << 16) / drawScale);
						break;
					}
					case 1:
					case 2: {
						byte shape = blastSequences[kind][blastFrame[i]];
						// Shape part y values are measured upwards from y + offsetY.
						int baseY = y + offsetY;
						for(int part = 0; part < partsPerShape; part++) {
							short partSprite;
							if((partSprite = blastShapes[shape][part][2]) != 0) {
								addEntry(partSprite, x + blastShapes[shape][part][0], baseY - blastShapes[shape][part][1]);
							}
						}
						break;
					}
					default:
						break;
				}
			}
		}
		// Bonuses are drawn only on blinkFlags[1] ticks, centred in a two-by-two tile cell.
		if(blinkFlags[1]) {
			for(int i = 0; i < bonusType.length; i++) {
				if(bonusType[i] >= 0) {
					// Bonus sprite is the type plus 37, drawn as a tile frame.
					int sprite = bonusType[i] + 37;
					short x = dropX[i];
					short y = dropY[i];
					int sx = x + ((cellWidth << 1) - tileFlags[2][sprite] >> 1);
					int sy = y + ((cellHeight << 1) - tileFlags[3][sprite] >> 1);
					drawIds[drawCount] = sprite;
					drawPosX[drawCount] = sx;
					drawPosY[drawCount] = sy;
					drawCount++;
				}
			}
		}
		for(int i = 0; i < fortifyTimers.length; i++) {
			if(fortifyTimers[i] != 0 && blinkFlags[3]) {
				fortifyTimers[i]--;
				int col = baseCol[i];
				int row = baseRow[i];
				int part = 0;
				int offset = 0;
				// dirOffsets holds column and row offsets in pairs
				while(offset < dirOffsets.length) {
					int c = col + dirOffsets[offset];
					offset++;
					int r = row + dirOffsets[offset];
					if(c >= 0 && r >= 0 && c < mapCols && r < mapRows) {
						// On these blink ticks the ring's original tiles are drawn over the
						// fortification.
						byte sprite = savedBaseTiles[i][part];
						int sx = c * cellWidth;
						int sy = r * cellHeight;
						drawIds[drawCount] = sprite;
						drawPosX[drawCount] = sx;
						drawPosY[drawCount] = sy;
						drawCount++;
					}
					offset++;
					part++;
				}
			}
		}
		if(rocketDir >= 0) {
			// Rocket sprites 100 to 103 by direction.
			addEntry(100 + rocketDir, rocketX, rocketY);
		}
		// While spawnBlink is non-zero, heldShade is shown on blinkFlags[0] ticks and the hold
		// counts down. Otherwise heldShade follows spawnsLeft.
		currentShade = spawnsLeft;
		if(spawnBlink == 0) {
			heldShade = spawnsLeft;
			return;
		}
		if(blinkFlags[0]) {
			spawnBlink--;
			currentShade = heldShade;
		}
	}

	/**
	 * Returns -1 for nothing, -127 to leave, or the chosen item's action code. menuRows[0] is the
	 * cursor and entries from 1 are item ids; negative ids are skipped.
	 */
	private short handleMenuInput() {
		short result = -1;
		boolean anyKey = false;
		if(activeFlags2[0] || activeFlags2[1] || activeFlags2[2] || activeFlags2[3]) {
			anyKey = true;
		}
		boolean repeatReady = false;
		// A held key acts on its first frame, then when keyHoldTicks reaches repeatDelay, then
		// every repeatInterval frames. With delay 10 and step 3 it acts at counts 0, 10, 13 and so on.
		if(keyHoldTicks == 0 || keyHoldTicks == repeatDelay) {
			repeatReady = true;
		}
		if(activeFlags2[0] && repeatReady) {
			short pos;
			// Up moves to the previous enabled item, wrapping from the first to the last: with 4
			// items and cursor 0 the cursor becomes 3.
			if((pos = (short)(menuRows[0] - 1)) < 0) {
				pos = (short)(byte)(menuRows.length - 2);
			}
			while(menuRows[pos + 1] < 0) {
				if(--pos < 0) {
					pos = (short)(byte)(menuRows.length - 2);
				}
			}
			menuRows[0] = pos;
		}
		if(activeFlags2[1] && repeatReady) {
			// Down does the same forwards, wrapping to 0 after the last item.
			short pos = (short)(menuRows[0] + 1);
			int end = menuRows.length - 1;
			if(pos == end) {
				pos = 0;
			}
			while(menuRows[pos + 1] < 0) {
				if(++pos == end) {
					pos = 0;
				}
			}
			menuRows[0] = pos;
		}
		// Key flag 6 or 4 activates the item by its type in column 0.
		if(activeFlags2[6] || activeFlags2[4]) {
			activeFlags2[6] = false;
			activeFlags2[4] = false;
			short item = menuRows[menuRows[0] + 1];
			switch(activeTable[item][0]) {
				case 1:
					// Type 1 opens a submenu, storing the cursor in row 0, column 1.
					menuCursor = item;
					activeTable[0][1] = menuRows[0];
					buildRoute();
					break;
				case 2: {
					menuMode = 2;
					centerMessage = false;
					short textSet = activeTable[item][2];
					messageTitle = strings[activeTable[item][1]];
					if(textSet == 1) {
						centerMessage = true;
						messageOffset = 0;
					}
					menuItems = messages[textSet];
					lineX = helpOffsets[textSet];
					firstVisible = 0;
					visibleEnd = (screenHeight - textTop - textBottom) / font.getSpacing();
					// Text pages repeat after 5 frames, every frame. The menu values 3 and 10 are
					// put back once runTextPage returns.
					repeatInterval = 1;
					repeatDelay = 5;
					runTextPage();
					menuItems = null;
					lineX = null;
					menuMode = 0;
					repeatInterval = 3;
					repeatDelay = 10;
					break;
				}
				case 3:
					result = activeTable[item][3];
					break;
				case 4:
					activeTable[item][2] ^= 1;
					result = activeTable[item][5];
					break;
				case 5: {
					short count = activeTable[item][2];
					short next = (short)(activeTable[item][3] + 1);
					if(count == next) {
						next = 0;
					}
					activeTable[item][3] = next;
					result = activeTable[item][4 + count];
					break;
				}
				default:
					break;
			}
		}
		if(activeFlags2[2] || activeFlags2[3]) {
			short item = menuRows[menuRows[0] + 1];
			switch(activeTable[item][0]) {
				case 5: {
					int step = 1;
					if(activeFlags2[2]) {
						step = -1;
					}
					short count = activeTable[item][2];
					short next = (short)(activeTable[item][3] + step);
					if(count == next) {
						next = 0;
					}
					if(next < 0) {
						next = (short)(byte)(count - 1);
					}
					activeTable[item][3] = next;
					result = activeTable[item][4 + count];
					break;
				}
				default:
					break;
			}
			activeFlags2[2] = false;
			activeFlags2[3] = false;
		}
		if(activeFlags2[5] || activeFlags2[8]) {
			activeFlags2[5] = false;
			activeFlags2[8] = false;
			// Dialog state 1 always leaves. A locked menu or other dialog state returns -127
			// instead of opening bonusStage.
			if(gameStatus == 1) {
				return -127;
			}
			if(menuMode == 0) {
				return result;
			}
			if(gameStatus == 0 && !busy) {
				menuCursor = bonusStage;
				buildRoute();
			}
			else {
				result = -127;
			}
		}
		if(!anyKey) {
			keyHoldTicks = 0;
		}
		else {
			keyHoldTicks++;
		}
		if(keyHoldTicks == repeatDelay + repeatInterval) {
			keyHoldTicks = repeatDelay;
		}
		return result;
	}

	/**
	 * On failure the error text is shown in full and soundEnabled stays set.
	 */
	private boolean openUrl() {
		try {
			NET_Lizard.instance.platformRequest(siteUrl);
			nextState = 6;
			soundEnabled = false;
			return true;
		}
		catch(Exception ex) {
			menuMode = 2;
			centerMessage = false;
			messageTitle = strings[111];
			menuItems = messages[2];
			lineX = helpOffsets[2];
			firstVisible = 0;
			visibleEnd = menuItems.length;
			runTextPage();
			menuItems = null;
			lineX = null;
			menuMode = 0;
			return false;
		}
	}

	/**
	 * Returns true only when the position changed. blocked tells a unit collision apart from other
	 * refusals. A negative dir keeps the current facing.
	 */
	private boolean moveUnit(int unit, byte dir, int speed) {
		if(unitTypes[unit] == 0 && actionCounts[unit][6] != 0) {
			speed++;
		}
		if(unitTypes[unit] == 0 && actionCounts[unit][7] != 0) {
			speed--;
		}
		if(dir < 0) {
			dir = facing[unit];
		}
		blocked = false;
		int x = posX[unit];
		int y = posY[unit];
		int localX = x - offsetX;
		int localY = y - offsetY;
		byte facing = this.facing[unit];
		int col = localX / cellWidth;
		int row = localY / cellHeight;
		int snappedX = col * cellWidth;
		int snappedY = row * cellHeight;
		int offX = localX - snappedX;
		int offY = localY - snappedY;
		boolean turnDeferred = false;
		// a unit can turn sideways only when aligned with the tile grid
		if(dir != facing && abs(dir - facing) != 2 && (offX != 0 || offY != 0)) {
			dir = facing;
			turnDeferred = true;
		}
		int dx = 0;
		int dy = 0;
		switch(dir) {
			case 0: {
				dy = speed;
				int next;
				// Units span two tiles, so both covered columns are tested for flag 0x80. With
				// cellHeight 16, localY 30 and speed 4, next is (30 + 32 + 4) / 16 = 4. If that
				// row blocks, y becomes 4*16 - 32 = 32, flush against it.
				if((next = (localY + (cellHeight << 1) + dy) / cellHeight) < mapRows
						&& ((tileFlags[4][tileMap[col][next]] & 0x80) != 0 || (tileFlags[4][tileMap[col + 1][next]] & 0x80) != 0)) {
					dy = 0;
					y = next * cellHeight - (cellHeight << 1) + offsetY;
				}
				break;
			}
			case 1: {
				dx = -speed;
				int next;
				if((next = (localX + dx) / cellWidth) >= 0
						&& ((tileFlags[4][tileMap[next][row]] & 0x80) != 0 || (tileFlags[4][tileMap[next][row + 1]] & 0x80) != 0)) {
					dx = 0;
					x = next * cellWidth + cellWidth + offsetX;
				}
				break;
			}
			case 2: {
				dy = -speed;
				int next;
				if((next = (localY + dy) / cellHeight) >= 0
						&& ((tileFlags[4][tileMap[col][next]] & 0x80) != 0 || (tileFlags[4][tileMap[col + 1][next]] & 0x80) != 0)) {
					dy = 0;
					y = next * cellHeight + cellHeight + offsetY;
				}
				break;
			}
			case 3: {
				dx = speed;
				int next;
				if((next = (localX + (cellWidth << 1) + dx) / cellWidth) < mapCols
						&& ((tileFlags[4][tileMap[next][row]] & 0x80) != 0 || (tileFlags[4][tileMap[next][row + 1]] & 0x80) != 0)) {
					dx = 0;
					x = next * cellWidth - (cellWidth << 1) + offsetX;
				}
				break;
			}
			default:
				break;
		}
		if(turnDeferred) {
			int newOffX = dx + offX;
			if(dx != 0) {
				if(dx < 0 && newOffX < -1) {
					dx += -1 - newOffX;
				}
				else if(newOffX > cellWidth - 1) {
					dx -= newOffX - cellWidth - 1;
				}
			}
			if(dy != 0) {
				int newOffY = dy + offY;
				if(dy < 0 && newOffY < -1) {
					dy += -1 - newOffY;
				}
				else if(newOffY > cellHeight - 1) {
					dy -= newOffY - cellHeight - 1;
				}
			}
		}
		else {
			baseFacing[unit] = -1;
		}
		int newX = x + dx;
		int newY = y + dy;
		this.facing[unit] = dir;
		if(newX >= cellWidth - 1 && newX <= mapCols * cellWidth - cellWidth && newY >= cellHeight - 1 && newY <= mapRows * cellHeight - cellHeight) {
			if(posX[unit] == newX && posY[unit] == newY) {
				return false;
			}
			if(isOccupied(unit, newX, newY)) {
				blocked = true;
				return false;
			}
			if(overlapsSpawnPoint(newX, newY)) {
				return false;
			}
			posX[unit] = (short)newX;
			posY[unit] = (short)newY;
			return true;
		}
		return false;
	}

	/**
	 * Moves by the stepX and stepY that moveAlongPath leaves, unless isMoveBlocked refuses.
	 */
	private boolean stepUnit(int unit) {
		moveAlongPath(unit);
		int col = posX[unit] / cellWidth;
		int row = posY[unit] / cellHeight;
		if(isMoveBlocked(unit, facing[unit], col, row, false)) {
			return false;
		}
		posX[unit] += stepX;
		posY[unit] += stepY;
		return true;
	}

	private void waitForChoice() {
		switch(phase) {
			case 0: {
				dirty = false;
				activeFlags2[5] = false;
				activeFlags2[4] = false;
				int choice;
				while(true) {
					if(activeFlags2[5]) {
						activeFlags2[5] = false;
						choice = 2;
						nextState = 2;
						break;
					}
					if(!activeFlags2[4]) {
						try {
							Thread.sleep(7L);
							continue;
						}
						catch(Exception ex) {
							continue;
						}
					}
					activeFlags2[4] = false;
					choice = 3;
					nextState = 13;
					break;
				}
				setState((byte)choice);
				return;
			}
			case 1:
				receiveData();
				switch(buffer[1]) {
					case 2:
						nextState = 2;
						return;
					case 3:
						nextState = 13;
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	private void waitForStart() {
		if(gameOver) {
			while(true) {
				handleInput();
				updateFrame();
				waitFrame();
			}
		}
		switch(phase) {
			case 0:
				levelComplete = false;
				activeFlags2[6] = false;
				while(!activeFlags2[6] && !activeFlags2[5]) {
					try {
						Thread.sleep(7L);
					}
					catch(Exception ex) {}
				}
				activeFlags2[6] = false;
				setState((byte)0);
				nextState = 11;
				return;
			case 1:
				receiveData();
				levelComplete = false;
				nextState = 11;
				break;
			default:
				break;
		}
	}

    private void setDigitText(String str) {
        int length = str.length();
        this.digitFrames = new byte[length];
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            this.digitFrames[i] = (byte) (c == ':' ? 14 : (c - '0' + 4));
        }
        // This is hudFrames[2][4] per character plus 1 between each pair. Example: 5 and 4
        // characters give 23. An empty string gives -1.
        this.digitsWidth = this.hudFrames[2][4] * length + (length - 1);
    }

    private void tickCooldowns() {
        for (int i = 0; i < this.unitCount; i++) {
            if (this.cooldowns[i] != 0) {
                this.cooldowns[i]--;
            }
        }
    }

    private void stepLinkIcon() {
        // linkIconStep steps 0, 1, 2, 3, -1. Step 0 sets things up, step 1 slides in 2 pixels per
        // call down to screenWidth - 20 (10 calls), step 2 holds, and step 3 slides back out to
        // screenWidth and ends with linkIconFrame -1. A negative linkStatus during the slide-in or
        // the hold starts the slide-out.
        switch (this.linkIconStep) {
            case -1:
                return;
            case 0:
                this.linkIconX = screenWidth;
                switch (this.linkStatus) {
                    case 0:
                        this.linkIconFrame = 1;
                        break;
                    case 1:
                        this.linkIconFrame = 2;
                        break;
                    case 2:
                        this.linkIconFrame = 1;
                        break;
                    case 3:
                        this.linkIconFrame = 1;
                        break;
                    default:
                        break;
                }
                this.linkIconStep = 1;
                return;
            case 1:
                if (this.linkStatus < 0) {
                    this.linkIconStep = 3;
                    return;
                }
                this.linkIconX -= 2;
                if (this.linkIconX < screenWidth - 20) {
                    this.linkIconX = screenWidth - 20;
                    this.linkIconStep = 2;
                    return;
                }
                break;
            case 2:
                switch (this.linkStatus) {
                    case -1:
                        this.linkIconStep = 3;
                        return;
                    case 0:
                        this.linkIconFrame = 1;
                        return;
                    case 1:
                        this.linkIconFrame = 2;
                        return;
                    case 2:
                        // This toggles linkIconFrame between 1 and 2 (1→0→1→2, 2→1→0→1). The first
                        // toggle happens at once when blinkTimer is 0, and after that every 5
                        // calls.
                        if (this.blinkTimer == 0) {
                            this.linkIconFrame--;
                            this.linkIconFrame ^= 1;
                            this.linkIconFrame++;
                            this.blinkTimer = 5;
                        }
                        this.blinkTimer--;
                        return;
                    case 3:
                        // This flips the low bit of linkIconFrame every 5 calls, so 1 and 0
                        // alternate.
                        if (this.blinkTimer == 0) {
                            this.linkIconFrame ^= 1;
                            this.blinkTimer = 5;
                        }
                        this.blinkTimer--;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                this.linkIconX += 2;
                if (this.linkIconX < screenWidth) {
                    return;
                }
                this.linkIconFrame = -1;
                this.linkIconStep = -1;
                break;
            default:
                break;
        }
    }

    private void updateEffects(int player) {
        // timedEffectIds lists which actionCounts entries are timers. Each one counts down to 0 and
        // acts once on reaching it; entries already at 0 are left alone.
        for (int idx = 0; idx < this.timedEffectIds.length; idx++) {
            byte effect = this.timedEffectIds[idx];
            if (this.actionCounts[player][effect] != 0) {
                this.actionCounts[player][effect]--;
                if (this.actionCounts[player][effect] == 0) {
                    switch (effect) {
                        case 4:
                            if (!hardMode && this.twoPlayer && (!this.twoPlayer || this.actionCounts[player ^ 1][effect] != 0)) {
                                break;
                            }
                            markArea((byte) -1, this.heroBase[player]);
                            break;
                        case 9:
                            this.facing[player] = this.baseFacing[player];
                            break;
                        default:
                            break;
                    }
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
        for (int idx = 0; idx < this.bonusType.length; idx++) {
            // bonusType -1 marks a free drop slot. An active drop frees its slot when its timer
            // reaches 0.
            if (this.bonusType[idx] >= 0) {
                this.dropTimers[idx]--;
                if (this.dropTimers[idx] == 0) {
                    this.bonusType[idx] = -1;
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
        for (int i = 0; i < this.poolSize; i++) {
            byte b = this.blastKind[i];
            if (b >= 0) {
                this.blastFrame[i]++;
                // blastKind -1 means idle. blastFrame is not reset here.
                if (this.blastFrame[i] >= this.blastSequences[b].length) {
                    this.blastKind[i] = -1;
                }
            }
        }
    }

    private void moveEntities() {
        for (int i = 0; i < this.poolSize; i++) {
            byte speed = this.projectileSpeed[i];
            if (speed != 0) {
                byte owner = this.projectileOwner[i];
                byte ownerType = this.unitTypes[owner];
                int x = this.projectileX[i];
                int y = this.projectileY[i];
                int cellX = x / this.cellWidth;
                int cellY = y / this.cellHeight;
                int moveX = 0;
                int moveY = 0;
                int stepX = 0;
                int stepY = 0;
                int sideX = 0;
                int sideY = 0;
                byte dir = this.projectileDir[i];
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
                int cells = abs(newCellX - cellX);
                if (cells == 0) {
                    cells = abs(newCellY - cellY);
                }
                cells++;
                boolean stopped = false;
                boolean hitWall = false;
                boolean deflect = false;
                if (newX < 0 || newY < 0) {
                    cells = 0;
                    stopped = true;
                }
                short tile = 0;
                short sideTile = 0;
                short deflectTile = 0;
                byte kind = this.projectileKind[i];
                while (true) {
                    // walk the crossed cells until something blocks or deflects the shot
                    scan: {
                        if (cells != 0) {
                            if (cellX >= 0 && cellY >= 0 && cellX < this.mapCols && cellY < this.mapRows) {
                                tile = this.tileFlags[4][this.tileMap[cellX][cellY]];
                                sideTile = this.tileFlags[4][this.tileMap[cellX + sideX][cellY + sideY]];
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
                        switch (dir) {
                            case 2:
                                sideY = 1;
                            case 0:
                                sideX = 0;
                                if ((tile & 0x10) != 0) {
                                    this.projectileDir[i] = 3;
                                } else {
                                    this.projectileDir[i] = 1;
                                    shiftX = -this.spriteFrames[2][43 + (this.projectileKind[i] << 2) + this.projectileDir[i]];
                                }
                                break;
                            case 1:
                                sideX = 1;
                            case 3:
                                sideY = 0;
                                if ((tile & 0x10) != 0) {
                                    this.projectileDir[i] = 0;
                                    break;
                                }
                                this.projectileDir[i] = 2;
                                shiftY = -this.spriteFrames[3][43 + (this.projectileKind[i] << 2) + this.projectileDir[i]];
                                break;
                            default:
                                break;
                        }
                        this.projectileX[i] = (short) ((cellX + sideX) * this.cellWidth + shiftX);
                        this.projectileY[i] = (short) ((cellY + sideY) * this.cellHeight + shiftY);
                        break;
                    }
                    if (stopped) {
                        freeProjectile(i);
                        if (hitWall) {
                            // A hit on a 0x20 cell activates unit 0. In hard mode, unit 1 is
                            // chosen instead when it is at least as close to the cell on both axes
                            // by baseCol/baseRow; ties go to unit 1.
                            if ((tile & 0x20) != 0) {
                                if (!hardMode) {
                                    destroyBase(0);
                                } else {
                                    int distX0 = abs(cellX - this.baseCol[0]);
                                    int distX1 = abs(cellX - this.baseCol[1]);
                                    int distY0 = abs(cellY - this.baseRow[0]);
                                    int distY1 = abs(cellY - this.baseRow[1]);
                                    if (distX0 >= distX1 && distY0 >= distY1) {
                                        destroyBase(1);
                                    } else {
                                        destroyBase(0);
                                    }
                                }
                                stopped = false;
                            } else if ((sideTile & 0x20) != 0) {
                                if (!hardMode) {
                                    destroyBase(0);
                                } else {
                                    int distX0 = abs(cellX + sideX - this.baseCol[0]);
                                    int distX1 = abs(cellX + sideX - this.baseCol[1]);
                                    int distY0 = abs(cellY + sideY - this.baseRow[0]);
                                    int distY1 = abs(cellY + sideY - this.baseRow[1]);
                                    if (distX0 >= distX1 && distY0 >= distY1) {
                                        destroyBase(1);
                                    } else {
                                        destroyBase(0);
                                    }
                                }
                                stopped = false;
                            }
                            if ((tile & 0x40) != 0 || (tile & 0x40) == 0 && (tile & 8) == 0 && kind == 5) {
                                clearTile(cellX, cellY);
                            }
                            if ((sideTile & 0x40) != 0 || (sideTile & 0x40) == 0 && (sideTile & 8) == 0 && kind == 5) {
                                clearTile(cellX + sideX, cellY + sideY);
                            }
                        }
                        if (stopped) {
                            spawnBlast(newX, newY, 0);
                        }
                        break;
                    }
                    // shots of opposing sides cancel each other out
                    for (int other = 0; other < this.poolSize; other++) {
                        if (this.projectileSpeed[other] != 0) {
                            byte otherType = this.unitTypes[this.projectileOwner[other]];
                            if (ownerType != otherType && (ownerType == 0 || otherType == 0)) {
                                short otherX = this.projectileX[other];
                                short otherY = this.projectileY[other];
                                if (inRange(otherX, x, newX) && inRange(otherY, y, newY)) {
                                    freeProjectile(i);
                                    freeProjectile(other);
                                    stopped = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (stopped) {
                        break;
                    }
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
                    for (int unit = 0; unit < this.unitCount; unit++) {
                        // A shot from a non-zero type hits only type 0 units. A shot from type 0
                        // hits non-zero types, and in hard mode other type 0 units too. The owner
                        // and units with unitTypes -1 are never hit.
                        if (this.unitTypes[unit] >= 0 && owner != unit && (ownerType == 0 || this.unitTypes[unit] == 0) && (ownerType != 0 || this.unitTypes[unit] != 0 || hardMode)) {
                            if (isNear(x, this.posX[unit], halfX, this.cellWidth)) {
                                if (isNear(y, this.posY[unit], halfY, this.cellHeight)) {
                                    stopped = true;
                                    freeProjectile(i);
                                    // A unit with non-zero shieldTicks takes no damage but still stops
                                    // the shot.
                                    if (this.shieldTicks[unit] == 0) {
                                        byte unitType;
                                        if ((unitType = this.unitTypes[unit]) == 0) {
                                            removeUnit(unit);
                                            break;
                                        }
                                        this.hitPoints[unit]--;
                                        if (kind == 4) {
                                            this.hitPoints[unit] = 0;
                                        }
                                        if (this.hitPoints[unit] == 0) {
                                            spawnBlast(this.posX[unit], this.posY[unit], this.blastPower);
                                            this.unitTypes[unit] = -1;
                                            addScore(unitType);
                                            vibrateIfEnabled();
                                            if (soundEnabled && !this.musicMode) {
                                                playSound(1);
                                            }
                                            if (this.bombStuck[unit] == 0) {
                                                int slot;
                                                // A drop takes the first slot whose bonusType is
                                                // below 0. Its timer of 300 is counted down in
                                                // updateEffects.
                                                for (slot = 0; slot < this.bonusType.length && this.bonusType[slot] >= 0; slot++) {}
                                                this.dropX[slot] = (short) (this.posX[unit] - this.offsetX);
                                                this.dropY[slot] = (short) (this.posY[unit] - this.offsetY);
                                                this.bonusType[slot] = pickAllowedIndex();
                                                this.dropTimers[slot] = 300;
                                            }
                                            this.enemiesAlive--;
                                            if (this.enemiesAlive == 0 && this.spawnsLeft == 0) {
                                                saveScore();
                                            }
                                            break;
                                        }
                                        // A type 3 unit that survives the hit gets blinkTimer2 3.
                                        if (this.unitTypes[unit] == 3) {
                                            this.blinkTimer2[unit] = 3;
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
                    this.projectileX[i] = (short) newX;
                    this.projectileY[i] = (short) newY;
                    break;
                }
            }
        }
    }

    private void updateSpawn() {
        // Nothing spawns while spawnsLeft is 0 or once enemiesAlive equals maxEnemies.
        if (this.spawnsLeft == 0 || this.enemiesAlive == this.maxEnemies) {
            return;
        }
        if (this.spawnCooldown != 0) {
            this.spawnCooldown--;
            return;
        }
        // While spawnEffects[nextSpawnPoint] is positive, spawnUnit runs on every call. A new
        // target is only searched for once it is 0 or below.
        if (this.spawnEffects[this.nextSpawnPoint] > 0) {
            spawnUnit();
            return;
        }
        if (findFreeSpawnPoint()) {
            this.spawnCooldown = 20;
            this.spawnEffects[this.nextSpawnPoint] = 91;
            this.effectStep = 1;
        }
    }

    private void updateRespawnTimer() {
        // If dropBonus fails, the timer stays 0 and it retries on the next call. The new delay is
        // half of respawnBase plus randomBelow of the other half; for example, base 100 gives 50 +
        // randomBelow(50).
        if (this.respawnTimer == 0) {
            if (dropBonus(-1, -1, (byte) -1)) {
                this.respawnTimer = (this.respawnBase >> 1) + randomBelow(this.respawnBase >> 1);
                return;
            }
            return;
        }
        this.respawnTimer--;
    }

    private boolean moveAlongPath(int unit) {
        this.stepX = 0;
        this.stepY = 0;
        int x = this.posX[unit] - this.offsetX;
        int y = this.posY[unit] - this.offsetY;
        int cellX = x / this.cellWidth;
        int cellY = y / this.cellHeight;
        int cellLeft = this.cellWidth * cellX;
        int cellTop = this.cellHeight * cellY;
        int insideX = x - cellLeft;
        int insideY = y - cellTop;
        byte speed = this.unitSpeed[unit];
        byte dir = this.facing[unit];
        // On an exact cell corner the unit does not move; the whole speed goes into stepX/stepY
        // and the method returns true. Otherwise it moves toward the cell border and returns
        // false.
        if (insideX == 0 && insideY == 0) {
            switch (dir) {
                case 0:
                    this.stepY = speed;
                    break;
                case 1:
                    this.stepX = -speed;
                    break;
                case 2:
                    this.stepY = -speed;
                    break;
                case 3:
                    this.stepX = speed;
                    break;
                default:
                    break;
            }
            return true;
        }
        // move to the cell border; what is left over goes to stepX/stepY
        int stepX = 0;
        int stepY = 0;
        // Example with cellWidth 16 and speed 6: at x 20 (4 into the cell) facing left, it steps
        // -4 and stepX becomes -2. Facing right, 12 remain, so it steps 6 and stepX stays 0.
        // Landing exactly on the border leaves 0 over.
        switch (dir) {
            case 0: {
                int remaining = cellTop + this.cellHeight - y;
                if (remaining > speed) {
                    stepY = speed;
                } else {
                    stepY = remaining;
                    this.stepY = speed - remaining;
                }
                break;
            }
            case 1:
                if (insideX > speed) {
                    stepX = -speed;
                } else {
                    stepX = -insideX;
                    this.stepX = -(speed - insideX);
                }
                break;
            case 2:
                if (insideY > speed) {
                    stepY = -speed;
                } else {
                    stepY = -insideY;
                    this.stepY = -(speed - insideY);
                }
                break;
            case 3: {
                int remaining = cellLeft + this.cellWidth - x;
                if (remaining > speed) {
                    stepX = speed;
                } else {
                    stepX = remaining;
                    this.stepX = speed - remaining;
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
     * bombCountdown counts down only while blinkFlags[4] is set. The tiles are marked once, on the call
     * that takes it from 0 to -1; every later call returns early.
     */
    private void updateBomb() {
        if (this.bombCountdown < 0) {
            return;
        }
        if (this.blinkFlags[4]) {
            this.bombCountdown--;
        }
        if (this.bombCountdown >= 0) {
            return;
        }
        scanView(this.bombX + (this.tileFlags[2][51] >> 1), this.bombY + (this.tileFlags[3][51] >> 1), this.cellWidth << 1, this.cellHeight << 1, 10);
    }

    private void applyAreaEffect() {
        // areaEffectTicks counts down only while blinkFlags[5] is clear, so a start value of n runs the
        // effect n + 1 times. While blinkFlags[5] is set it never ends: units are still hit each call,
        // but no random blasts are added.
        if (this.areaEffectTicks < 0) {
            return;
        }
        if (!this.blinkFlags[5]) {
            this.areaEffectTicks--;
        }
        int left = this.viewX;
        int top = this.viewY;
        int rangeX = this.viewHalfW;
        int rangeY = this.viewHalfH;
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
        // Every unit in range with shieldTicks 0 is hit. Type 0 is removed, while other types die
        // outright with score, sound and a possible drop. A blast is added at each hit unit.
        for (int unit = 0; unit < this.unitCount; unit++) {
            if (this.unitTypes[unit] >= 0 && this.shieldTicks[unit] == 0 && isNear(left, this.posX[unit], rangeX, this.cellWidth) && isNear(top, this.posY[unit], rangeY, this.cellHeight)) {
                byte unitType = this.unitTypes[unit];
                if (unitType == 0) {
                    removeUnit(unit);
                } else {
                    this.hitPoints[unit] = 0;
                    this.unitTypes[unit] = -1;
                    addScore(unitType);
                    vibrateIfEnabled();
                    if (soundEnabled && !this.musicMode) {
                        playSound(1);
                    }
                    if (this.bombStuck[unit] == 0) {
                        int slot = 0;
                        while (slot < this.bonusType.length && this.bonusType[slot] >= 0) {
                            slot++;
                        }
                        this.dropX[slot] = (short) (this.posX[unit] - this.offsetX);
                        this.dropY[slot] = (short) (this.posY[unit] - this.offsetY);
                        this.bonusType[slot] = pickAllowedIndex();
                        this.dropTimers[slot] = 300;
                    }
                    this.enemiesAlive--;
                    if (this.enemiesAlive == 0 && this.spawnsLeft == 0) {
                        saveScore();
                    }
                }
                spawnBlast(this.posX[unit], this.posY[unit], this.blastPower);
            }
        }
        if (this.blinkFlags[5]) {
            return;
        }
        int stepX = this.spriteFrames[2][39] >> 1;
        int stepY = this.spriteFrames[3][39] >> 1;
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
        // The random blasts fall on a grid spaced at half the size of sprite 39, with one blast per
        // two grid points. Example: a 64 by 48 area with step 8 gives 8 by 6 points and 24 blasts.
        // With 0 columns or rows, none are added.
        int columns = abs(right - areaLeft) / stepX;
        int rows = abs(bottom - areaTop) / stepY;
        int count = columns * rows >> 1;
        for (int n = 0; n < count; n++) {
            spawnBlast(areaLeft + randomBelow(columns) * stepX, areaTop + randomBelow(rows) * stepY, 0);
        }
    }

    private void transformPoints() {
        for (int i = 0; i < this.drawCount; i++) {
            int x = this.drawPosX[i];
            int y = this.drawPosY[i];
            // 16.16 fixed-point scaling
            int scaledX = x * this.drawScale + 6553 >> 16;
            int scaledY = y * this.drawScale + 6553 >> 16;
            this.drawPosX[i] = scaledX + this.marginX;
            this.drawPosY[i] = scaledY + this.marginY;
        }
    }

    private void advanceBaseExplosion(int index) {
        if (this.blinkFlags[5]) {
            return;
        }
        int left = this.explosionCol[index] * this.cellWidth;
        int top = this.explosionRow[index] * this.cellHeight;
        int stepX = this.spriteFrames[2][39] >> 1;
        int stepY = this.spriteFrames[3][39] >> 1;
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
        int limitY = this.mapRows * this.cellHeight;
        if (bottom >= limitY) {
            bottom = limitY - 1;
        }
        int columns = abs(right - left) / stepX + 1;
        int rows = abs(bottom - top) / stepY + 1;
        int count = columns * rows >> 1;
        for (int n = 0; n < count; n++) {
            spawnBlast(left + randomBelow(columns) * stepX, top + randomBelow(rows) * stepY, 0);
        }
        // frameData holds triples: x offset, y offset, step at which the tile is cleared
        int offset = 0;
        for (int cell = 0; cell < this.hitFlags[index].length; cell++) {
            if (!this.hitFlags[index][cell] && this.frameData[offset + 2] == this.explosionStep[index]) {
                this.hitFlags[index][cell] = true;
                int tileX = this.explosionCol[index] + this.frameData[offset];
                offset++;
                int tileY = this.explosionRow[index] + this.frameData[offset];
                offset++;
                offset++;
                clearTile(tileX, tileY);
            } else {
                offset += 3;
            }
        }
        this.explosionStep[index]++;
        if (this.explosionStep[index] >= this.explosionSteps) {
            // Outside hard mode, or once both baseDestroyed are set, finishing freezes play and sets
            // levelLost. Otherwise the player whose heroBase[0] equals index is used (player 1 if
            // not 0): lives set to 1, action 10 cleared, unit removed, and a blast added at its
            // position.
            if (!hardMode || this.baseDestroyed[0] && this.baseDestroyed[1]) {
                this.frozen = true;
                this.levelLost = true;
                this.baseExploding[index] = false;
                this.dirty = true;
                return;
            }
            this.baseExploding[index] = false;
            int player;
            if (this.heroBase[0] == index) {
                player = 0;
            } else {
                player = 1;
            }
            this.lives[player] = 1;
            this.actionCounts[player][10] = 0;
            removeUnit(player);
            spawnBlast(this.posX[player], this.posY[player], this.blastPower);
        }
    }

    private void advanceBaseExplosions() {
        for (int i = 0; i < this.baseExploding.length; i++) {
            if (this.baseExploding[i]) {
                advanceBaseExplosion(i);
            }
        }
    }

    private byte advanceCell(int unit) {
        byte speed = this.unitSpeed[unit];
        // cellProgress accumulates the cell speed. Each full cellWidth wraps and costs one of
        // cellsLeft, and 1 is returned when cellsLeft reaches zero. The other codes are 2 for a failed slide,
        // 3 for a failed slide while blocked, and 0 otherwise.
        this.cellProgress[unit] += speed;
        if (this.cellProgress[unit] > this.cellWidth || this.moveAlongPath(unit)) {
            if (this.cellProgress[unit] >= this.cellWidth) {
                this.cellProgress[unit] -= this.cellWidth;
                this.cellsLeft[unit]--;
                if (this.cellsLeft[unit] == 0) {
                    this.moveAlongPath(unit);
                    return 1;
                }
            }
            if (!this.stepUnit(unit)) {
                if (this.blocked) {
                    return 3;
                }
                return 2;
            }
        }
        if (this.shotsInFlight[unit] == 0 && this.cooldowns[unit] == 0 && this.randomBelow(100) > 95) {
            this.tryFire(unit);
        }
        return 0;
    }

    private void handleRemoteKeys(byte keyBits) {
        int player = this.phase ^ 1;
        this.hasMoved[player] = false;
        int dir = -1;
        if ((keyBits & 1) != 0) {
            dir = 1;
        }
        if ((keyBits & 2) != 0) {
            dir = 3;
        }
        if ((keyBits & 4) != 0) {
            dir = 2;
        }
        if ((keyBits & 8) != 0) {
            dir = 0;
        }
        if ((keyBits & 0x10) != 0) {
            this.tryFire(player);
        }
        if ((keyBits & 0x20) != 0) {
            // A pause stops processing, so direction and bit 0x40 are ignored in this call.
            this.partnerPaused = true;
            return;
        }
        if ((keyBits & 0x40) != 0) {
            int action = -1;
            if (this.actionCounts[player][11] != 0) {
                action = 11;
            } else if (this.actionCounts[player][12] != 0) {
                action = 12;
            }
            switch (action) {
                case -1: {
                    return;
                }
                case 11: {
                    if (this.rocketDir >= 0) break;
                    this.launchRocket(player);
                    break;
                }
                case 12: {
                    if (this.bombCountdown >= 0) break;
                    this.placeBomb(player);
                    break;
                }
                default: {
                    break;
                }
            }
            this.actionCounts[player][action] = 0;
        }
        if (dir < 0) {
            return;
        }
        if (dir >= 0) {
            if (this.actionCounts[player][9] != 0) {
                if (this.moveAlongPath(player)) {
                    this.facing[player] = (byte)dir;
                }
                return;
            }
            this.hasMoved[player] = true;
            switch (abs(this.facing[player] - dir)) {
                case 2: 
                case 0: {
                    this.moveUnit(player, (byte)dir, this.unitSpeed[player]);
                    return;
                }
            }
            if (this.moveAlongPath(player)) {
                this.moveUnit(player, (byte)dir, this.unitSpeed[player]);
            }
        }
    }

    private void moveRocket() {
        if (this.rocketDir < 0) {
            return;
        }
        int sprite = this.rocketDir + 82;
        short spriteW = this.spriteFrames[2][sprite];
        short spriteH = this.spriteFrames[3][sprite];
        int x = this.rocketX;
        int y = this.rocketY;
        int edgeX = 0;
        int edgeY = 0;
        int dx = 0;
        int dy = 0;
        switch (this.rocketDir) {
            case 0: {
                dy = 5;
                edgeX = spriteW + x;
                edgeY = spriteH + y;
                break;
            }
            case 1: {
                dx = -5;
                edgeX = x;
                x += spriteW;
                edgeY = spriteH + y;
                break;
            }
            case 2: {
                dy = -5;
                edgeX = spriteW + x;
                edgeY = y;
                y += spriteH;
                break;
            }
            case 3: {
                dx = 5;
                edgeX = spriteW + x;
                edgeY = spriteH + y;
                break;
            }
            default: {
                break;
            }
        }
        int nextX = edgeX + dx;
        int nextY = edgeY + dy;
        // The leading edge advances 5 pixels along the facing axis. If it leaves the board's pixel
        // area, an effect is spawned there and the rocket stops.
        if (nextX >= 0 && nextY >= 0 && nextX < this.mapCols * this.cellWidth && nextY < this.mapRows * this.cellHeight) {
            int spanX = abs(nextX - x);
            int spanY = abs(nextY - y);
            switch (this.rocketDir) {
                case 0: {
                    x += spanX;
                    y += spanY;
                    break;
                }
                case 1: {
                    x -= spanX;
                    y += spanY;
                    break;
                }
                case 2: {
                    x += spanX;
                    y -= spanY;
                    break;
                }
                case 3: {
                    x += spanX;
                    y += spanY;
                    break;
                }
                default: {
                    break;
                }
            }
            int unit = 0;
            // Only entities with a positive unitTypes stop the rocket, which halts at that entity's
            // position.
            while (unit < this.unitCount) {
                if (this.unitTypes[unit] > 0) {
                    if (isNear(x, this.posX[unit], spanX, this.cellWidth)) {
                        if (isNear(y, this.posY[unit], spanY, this.cellHeight)) {
                            this.stopAt(this.posX[unit], this.posY[unit]);
                            return;
                        }
                    }
                }
                ++unit;
            }
            this.rocketX += dx;
            this.rocketY += dy;
            return;
        }
        this.spawnBlast(nextX, nextY, 0);
        this.stopAt(nextX, nextY);
    }

    private void tickTimers() {
        int n = 0;
        while (n < this.unitCount) {
            // Counts shieldTicks down to zero, only for entities whose unitTypes is not negative.
            if (!(this.unitTypes[n] < 0 || this.shieldTicks[n] == 0)) {
                this.shieldTicks[n]--;
            }
            ++n;
        }
    }

    private void runActions() {
        // Only indices from heroCount up are driven here. unitTypes 1..4 selects the behaviour,
        // and any other value does nothing.
        int n = this.heroCount;
        while (n < this.unitCount) {
            if (this.unitTypes[n] >= 0) {
                switch (this.unitTypes[n]) {
                    case 1: {
                        this.updateHunter(n);
                        break;
                    }
                    case 2: {
                        this.updateWanderer(n);
                        break;
                    }
                    case 3: {
                        this.updateGoalSeeker(n);
                        break;
                    }
                    case 4: {
                        this.updateChaser(n);
                        break;
                    }
                }
            }
            ++n;
        }
    }

    private void markTime() {
        // While levelLost is set, nowTime stays frozen.
        if (this.levelLost) {
            return;
        }
        this.nowTime = System.currentTimeMillis();
    }

    private int randomBelow(int n) {
        randomIndex += randomStep;
        if (randomIndex >= randomCount) {
            randomIndex -= randomCount;
        }
        return Math.abs(randomTable[randomIndex] % n);
    }

    private void runTextPage() {
        while (true) {
            this.arrowShift = 0;
            if (centerMessage) {
                int n;
                int n2;
                if (this.firstVisible != 0) {
                    messageOffset = 0;
                }
                boolean bl = false;
                for (n = 8; n < this.activeFlags2.length; ++n) {
                    bl |= this.activeFlags2[n];
                }
                // recognises the key sequences listed in levelData
                switch (messageOffset) {
                    default: {
                        break;
                    }
                    case 0: {
                        if (this.firstVisible != 0) break;
                        messageOffset = 1;
                    }
                    case 1: {
                        if (!bl || bl && !this.activeFlags2[8]) break;
                        this.activeFlags2[8] = false;
                        messageOffset = (byte)(messageOffset + 1);
                        break;
                    }
                    case 2: {
                        if (!bl) break;
                        n2 = 0;
                        while (n2 < levelData.length && !this.activeFlags2[levelData[n2][0]]) {
                            ++n2;
                        }
                        if (n2 == levelData.length) {
                            messageOffset = 0;
                            break;
                        }
                        dirRight = (byte)n2;
                        lastMode = 1;
                        n2 = 0;
                        while (n2 < this.activeFlags2.length) {
                            this.activeFlags2[n2] = false;
                            ++n2;
                        }
                        messageOffset = (byte)(messageOffset + 1);
                        break;
                    }
                    case 3: {
                        if (!bl) break;
                        if (!this.activeFlags2[n = levelData[dirRight][lastMode]]) {
                            messageOffset = 0;
                            break;
                        }
                        n = 0;
                        while (n < this.activeFlags2.length) {
                            this.activeFlags2[n] = false;
                            ++n;
                        }
                        ++lastMode;
                        if (lastMode != levelData[dirRight].length) break;
                        unlocked[dirRight] = true;
                        this.applyUnlocks();
                        return;
                    }
                }
            }
            boolean bl = false;
            if (this.activeFlags2[0] || this.activeFlags2[1]) {
                bl = true;
            }
            boolean bl2 = false;
            // Key repeat: a step happens on first press (timer 0) and again at repeatDelay. The
            // timer is then folded back to repeatDelay every repeatInterval frames. With
            // repeatDelay 5 and repeatInterval 3, steps fall on frames 0, 5, 8, 11 and so on.
            if (this.keyHoldTicks == 0 || this.keyHoldTicks == this.repeatDelay) {
                bl2 = true;
            }
            if (this.activeFlags2[5] || this.activeFlags2[6]) break;
            if (this.activeFlags2[0] && this.firstVisible > 0) {
                this.arrowShift = -4;
                if (bl2) {
                    --this.firstVisible;
                    --this.visibleEnd;
                }
            }
            if (this.activeFlags2[1] && this.visibleEnd != this.menuItems.length) {
                this.arrowShift = 4;
                if (bl2) {
                    ++this.firstVisible;
                    ++this.visibleEnd;
                }
            }
            if (!bl) {
                this.keyHoldTicks = 0;
            } else {
                this.keyHoldTicks = (short)(this.keyHoldTicks + 1);
            }
            if (this.keyHoldTicks == this.repeatDelay + this.repeatInterval) {
                this.keyHoldTicks = this.repeatDelay;
            }
            this.waitFrame();
        }
        this.activeFlags2[5] = false;
        this.activeFlags2[6] = false;
    }

    private void receiveRemoteKeys() {
        this.receiveData();
        this.handleRemoteKeys(this.buffer[1]);
    }

    private int randomInt(int n) {
        return Math.abs(this.random.nextInt() % n);
    }

    private void stopAt(int x, int y) {
        // Ends the rocket and marks a 2x2-cell area around the point with 5.
        this.rocketDir = -1;
        this.scanView(x, y, this.cellWidth << 1, this.cellHeight << 1, 5);
    }

    private void waitFrame() {
        int n = 0;
        while (n < 19) {
            if (this.keyPressed[n]) {
                if (n == 0 || n == 1) {
                    this.keyHoldTicks = 0;
                }
                this.activeFlags2[n] = false;
                this.keyPressed[n] = false;
            }
            ++n;
        }
        long flushStart = System.currentTimeMillis();
        this.flushFrame();
        long now = System.currentTimeMillis();
        this.elapsed = now - flushStart;
        long sinceLastFrame = now - this.lastFrameTime;
        this.lastFrameTime = now;
        // keeps frames at least 67 ms apart
        if (sinceLastFrame < 67L) {
            try {
                Thread.sleep(67L - sinceLastFrame);
            }
            catch (Exception exception) {
            }
        }
    }

    private void saveProgress() {
        // The record keeps the current phase in byte 0 and the difficulty in byte 1.
        monsterSlots[0] = levelIndex;
        monsterSlots[1] = (byte)this.difficulty;
        GameScreen.saveRecord("TNK1");
    }

    private void sendState() {
        this.buffer[1] = this.actionFlags;
        this.sendData();
    }

    private boolean waitForReady() {
        this.activeFlags2[5] = false;
        Level.hosting = true;
        this.link.start();
        this.linkIconStep = 0;
        this.linkStatus = 2;
        while (!Level.connected) {
            try {
                Thread.sleep(77L);
            }
            catch (Exception exception) {
            }
            if (this.activeFlags2[5]) {
                this.linkStatus = -1;
                this.flushFrame();
                this.activeFlags2[5] = false;
                return false;
            }
            this.flushFrame();
        }
        this.linkStatus = 1;
        return true;
    }

    private void spawnBlast(int x, int y, int kind) {
        int slot = 0;
        // A negative blastKind marks a free slot. The position is clamped to 0..board size in
        // pixels, inclusive.
        while (slot < this.poolSize && this.blastKind[slot] >= 0) {
            ++slot;
        }
        this.blastKind[slot] = (byte)kind;
        this.blastFrame[slot] = 0;
        short clampedX = (short)x;
        if (clampedX < 0) {
            clampedX = 0;
        }
        int maxX = this.mapCols * this.cellWidth;
        if (clampedX > maxX) {
            clampedX = (short)maxX;
        }
        short clampedY = (short)y;
        if (clampedY < 0) {
            clampedY = 0;
        }
        int maxY = this.mapRows * this.cellHeight;
        if (clampedY > maxY) {
            clampedY = (short)maxY;
        }
        this.blastX[slot] = clampedX;
        this.blastY[slot] = clampedY;
    }

    private void placeBomb(int unit) {
        // Centres the bomb on the unit using half of the row 2 and row 3 values at 51.
        this.bombX = this.posX[unit] - (this.tileFlags[2][51] >> 1);
        this.bombY = this.posY[unit] - (this.tileFlags[3][51] >> 1);
        this.bombCountdown = 5;
    }

    private void startCredits() {
        this.gameOver = true;
        this.creditsPhase = 0;
        String string = ResourceLoader.instance.readText("/cr.png");
        wrapLeft = 0;
        wrapWidth = screenWidth;
        this.wrapText(string);
        // Wrapped credit lines are kept in creditLines and creditLineX. The working arrays are
        // released, and the title is centred horizontally.
        this.creditLines = this.lines;
        this.creditLineX = this.lineOffsets;
        this.lines = null;
        this.lineOffsets = null;
        this.titleX = screenWidth - this.font.stringWidth(this.strings[24]) >> 1;
        this.creditsTitleY = screenHeight;
    }

    private void computeLayout() {
        int n = screenWidth;
        int n2 = screenHeight;
        this.tileSize = 0;
        // first cell size whose board fits the screen
        int n3 = 0;
        while (n3 < this.panelWidths.length) {
            if (26 * this.panelWidths[n3] + this.panelHeights[n3] * 2 <= n2 && 26 * this.panelWidths[n3] <= n) {
                this.tileSize = this.panelWidths[n3];
                break;
            }
            ++n3;
        }
        if (this.tileSize == 0) {
            this.tileSize = 5;
        }
        this.drawScale = (this.tileSize << 16) / 9;
        this.offsetX = 9;
        this.offsetY = this.offsetX;
        this.cellWidth = 9;
        this.cellHeight = 9;
    }

    private void computeAiLimits() {
        int n = 34;
        if (hardMode) {
            n = 13;
        }
        int n2 = levelIndex + 1;
        int n3 = 80;
        // difficulty 0 drops 40, difficulty 1 drops 20
        switch (this.difficulty) {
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
        // For example, normal mode, phase 16 and difficulty 2 give 17/34 = 0.5, times 80 = 40, plus
        // 20 = 60, so chaseLimit = 25 - 12 = 13.
        int n4 = ((n2 << 16) / n * n3 >> 16) + 20;
        this.maxPathLen = n4;
        this.chaseLimit = 25 - 20 * n4 / 100;
    }

    private void saveScore() {
        if (!hardMode && this.baseExploding[0]) {
            return;
        }
        long playMs;
        if ((playMs = this.nowTime - this.startTime) < 1L) {
            playMs = 1L;
        }
        long timeScore;
        if ((timeScore = 5000000L / playMs) > 5000L) {
            timeScore = 5000L;
        }
        this.score = (short)(this.score + timeScore);
        int livesLost = startLives - this.lives[0];
        // 100 points per life not lost out of five, plus 70 per difficulty step.
        this.score = (short)(this.score + (5 - livesLost) * 100);
        this.score = (short)(this.score + 70 * this.difficulty);
        int pos = dataOffset + levelIndex * 26;
        int bestHigh;
        if ((bestHigh = monsterSlots[pos]) < 0) {
            bestHigh += 256;
        }
        int bestLow;
        if ((bestLow = monsterSlots[pos + 1]) < 0) {
            bestLow += 256;
        }
        // new best: store the score and the date text
        if (this.score > bestHigh * 256 + bestLow) {
            int highByte = this.score >> 8;
            monsterSlots[pos] = (byte)highByte;
            monsterSlots[pos + 1] = (byte)(this.score - (highByte << 8));
            this.formatDateTime();
            int dateLength = this.dateText.length();
            pos += 2;
            monsterSlots[pos] = (byte)dateLength;
            ++pos;
            int i = 0;
            while (i < dateLength) {
                monsterSlots[pos] = (byte)this.dateText.charAt(i);
                ++i;
                ++pos;
            }
        }
        this.levelComplete = true;
        if (soundEnabled) {
            GameScreen.playSound(3);
        }
        if (hardMode && levelIndex == 12 || !hardMode && levelIndex == 33) {
            this.startCredits();
        }
    }

    private void seedRandom() {
        this.randomIndex = this.randomInt(this.randomCount);
        this.randomStep = this.randomInt(this.randomCount - 1);
        this.randomStep |= 1;
    }

    private void showRecords() {
        try {
            MenuController.openAt(this.iconFrames[3][11], screenHeight - this.iconFrames[3][6] - this.iconFrames[3][11]);
        }
        catch (Exception exception) {
        }
        if (this.compactLayout) {
            MenuController.setBackground(null);
            return;
        }
        MenuController.setBackground(this.backgroundImage);
    }

    private void askSound() {
        this.nextState = 9;
        do {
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
            this.keyPressed[n] = false;
            ++n;
        }
        this.logo = null;
    }

    private void runLoadingBar() {
        this.animating = true;
        int n = this.targetFps;
        this.loadPercent = 0;
        this.loadCells = 0;
        // Per-step increments in 16.16. targetFps must be above 1 or this divides by zero.
        int n2 = 100 * 65536 / (this.targetFps - 1);
        int n3 = (screenWidth << 16) / this.loaderWidth / (this.targetFps - 1);
        while (n != 0) {
            this.waitFrame();
            --n;
            this.loadPercent += n2;
            this.loadCells += n3;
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
        this.computeAiLimits();
    }

    private void initAll() {
        this.loadTileFrames();
        this.loadUnitFrames();
        this.loadBlastShapes();
        this.setUpLevel();
        this.loadBackground(0);
    }

    private void launchRocket(int unit) {
        // The rocket starts beside the unit on its facing side, using facing as rocketDir 0..3.
        this.rocketDir = this.facing[unit];
        int n2 = this.rocketDir + 100;
        int spriteW = this.spriteFrames[2][n2];
        int spriteH = this.spriteFrames[3][n2];
        int bodyW = this.cellWidth << 1;
        int bodyH = this.cellHeight << 1;
        n2 = this.posX[unit];
        int y = this.posY[unit];
        int dx = 0;
        int dy = 0;
        switch (this.rocketDir) {
            case 0: {
                dx = -(spriteW >> 1);
                dy = bodyH - this.offsetY;
                break;
            }
            case 1: {
                dx = -(this.offsetX + spriteW);
                dy = -(spriteH >> 1);
                break;
            }
            case 2: {
                dx = -(spriteW >> 1);
                dy = -(spriteH + this.offsetY);
                break;
            }
            case 3: {
                dx = bodyW - this.offsetX;
                dy = -(spriteH >> 1);
            }
        }
        this.rocketX = (short)(n2 + dx);
        this.rocketY = (short)(y + dy);
    }

    private void syncState() {
        this.link.enabled = false;
        // Phase 0 seeds and sends phase, random index, step, mode and difficulty. Phase 1 waits,
        // then adopts them. The link's own handling stays disabled until linkIconStep goes negative.
        switch (this.phase) {
            case 0: {
                this.seedRandom();
                this.buffer[1] = levelIndex;
                this.buffer[2] = (byte)randomIndex;
                this.buffer[3] = (byte)randomStep;
                if (hardMode) {
                    this.buffer[4] = 1;
                } else {
                    this.buffer[4] = 0;
                }
                this.buffer[5] = (byte)this.difficulty;
                while (!Level.connected) {
                    try {
                        Thread.sleep(7L);
                    }
                    catch (Exception exception) {}
                }
                this.exchangeData();
                break;
            }
            case 1: {
                while (!Level.connected) {
                    try {
                        Thread.sleep(7L);
                    }
                    catch (Exception exception) {}
                }
                this.exchangeData();
                levelIndex = this.buffer[1];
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
                this.difficulty = this.buffer[5];
            }
        }
        this.linkStatus = -1;
        while (this.linkIconStep >= 0) {
            this.flushFrame();
        }
        this.link.enabled = true;
    }

    private void buildGrid() {
        this.distanceGrid = new short[this.mapCols][this.mapRows];
        int n = 0;
        while (n < this.mapRows) {
            int n2 = 0;
            while (n2 < this.mapCols) {
                int n3 = -1;
                // distanceGrid is indexed [column][row]. A cell is 0 when the tile's 0x80 bit is
                // clear or its 0x40 bit is set, and -1 otherwise.
                short s = this.tileFlags[4][this.tileMap[n2][n]];
                if ((s & 0x80) == 0 || (s & 0x40) != 0) {
                    n3 = 0;
                }
                this.distanceGrid[n2][n] = (short)n3;
                ++n2;
            }
            ++n;
        }
    }

    private static void vibrateIfEnabled() {
        if (vibrate) {
            Effects.vibrate();
        }
    }

    private void updateTime() {
        long l = System.currentTimeMillis();
        this.waitFrame();
        this.receiveData();
        this.partnerPaused = false;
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
        this.startTime += System.currentTimeMillis() - l;
    }

    // swaps bytes 1..5 of buffer with the other side of the link
    private void exchangeData() {
        int n = 0;
        while (!Level.received) {
            n = 0;
            try {
                Thread.sleep(7L);
            }
            catch (Exception exception) {}
        }
        this.link.outBuf[0] = 1;
        n = 1;
        while (n < 6) {
            this.link.outBuf[n] = this.buffer[n];
            ++n;
        }
        Level.received = false;
        this.link.transmit();
        while (!Level.received || this.link.inBuf[0] == 0) {
            n = 0;
            try {
                Thread.sleep(7L);
            }
            catch (Exception exception) {}
        }
        n = 1;
        while (n < 6) {
            this.buffer[n] = this.link.inBuf[n];
            ++n;
        }
        this.link.inBuf[0] = 0;
        this.link.outBuf[0] = 0;
    }

    private void addEntry(int frameId, int x, int y) {
        this.drawIds[this.drawCount] = frameId + 256;
        this.drawPosX[this.drawCount] = x;
        this.drawPosY[this.drawCount] = y;
        this.drawCount = (short)(this.drawCount + 1);
    }

    private static boolean inRange(int value, int low, int high) {
        if (low > high) {
            int swap = high;
            high = low;
            low = swap;
        }
        return value >= low && value <= high;
    }

    private final int currentDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar's MONTH counts from 0.
        int n = calendar.get(Calendar.YEAR);
        int n2 = GameScreen.monthNumber(calendar.get(Calendar.MONTH));
        int n3 = calendar.get(Calendar.DAY_OF_MONTH);
        this.year = n;
        this.month = n2;
        this.day = n3;
        return n3 + (n2 << 4) + (n << 9);
    }

    private void loadBackground(int n) {
        if (!this.dimmed) {
            return;
        }
        Image image = null;
        this.bgImage = null;
        try {
            try {
                image = this.copyImage(ResourceLoader.loadImage("/bg" + n + ".png"));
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

    private void loadBlastShapes() {
        if (this.blastShapes != null) {
            return;
        }
        byte[] byArray = this.readResource("/cav.png", -1);
        // Each record is partsPerShape * 3 bytes. With partsPerShape 4 and 36 bytes, there are 3
        // records and n = 4, since slot 0 is left unused.
        int n = byArray.length / (this.partsPerShape * 3) + 1;
        this.blastShapes = new short[n][this.partsPerShape][3];
        int n2 = 0;
        // entry 0 stays empty
        int n3 = 1;
        while (n3 < n) {
            int n4 = 0;
            while (n4 < this.partsPerShape) {
                int n5 = 0;
                while (n5 < 3) {
                    this.blastShapes[n3][n4][n5] = byArray[n2];
                    ++n5;
                    ++n2;
                }
                ++n4;
            }
            ++n3;
        }
    }

	private void loadTileFrames()
	{
		if(tileFlags != null)
			return;
		
		String sizeTag = "_9_";
		if(tileSize == 6)
			sizeTag = "_6_";
		else
			if(tileSize == 5)
				sizeTag = "_5_";
		
		String ext = ".png";
		String mapFile;
		byte data[] = readResource("/cc" + sizeTag + ext, -1);
		// Entries are 1-based: six bytes per tile frame, and column 0 stays unused. For example,
		// 60 bytes give frameCount 11, filled for indices 1 to 10.
		int frameCount = (data.length / 6) + 1;
		tileFlags = new short[6][frameCount];
		int pos = 0;
		for(int y = 1; y < frameCount; y++)
		{
			for(int x = 0; x < 6; x++)
			{
				int val = data[pos];
				pos++;
				if(val < 0)
					val = 256 + val;
				tileFlags[x][y] = (short) val;
			}
		}
		
		// Centres the map using tileSize as the cell size. For example, (176 - 6 * 20) >> 1 =
		// 28.
		marginX = (screenWidth - (tileSize * mapCols)) >> 1;
		marginY = (screenHeight - (tileSize * mapRows)) >> 1;
		
		tileImages = new Image[6];
		for(int i = 0; i < tileImages.length; i++)
		{
			mapFile = "/c" + sizeTag + i + ext;
			try
			{
				if((i != 0) && (i != 2))
				{
					tileImages[i] =
						ResourceLoader.loadImage(mapFile);
				}
				else
				{
					// images 0 and 2 are kept as copies; a failure falls back as below
					tileImages[i] =
						copyImage(ResourceLoader.loadImage(mapFile));
				}
			} catch (Exception _ex)
			{ 
				mapFile = "/c" + i + ext;
				try
				{
					tileImages[i] =
						ResourceLoader.loadImage(mapFile);
				}
				catch(Exception _ex2)
				{				
					System.out.println("Can't load " + mapFile);
				}
			}
				
		}
	}

	private void loadUnitFrames()
	{
		if(spriteFrames != null)
			return;
		
		String sizeTag = "_9_";
		if(tileSize == 6)
			sizeTag = "_6_";
		else
			if(tileSize == 5)
				sizeTag = "_5_";
		
		int numSprites = 20;
		String cSet = "/u";
		String ext = ".png";
		String mapFile;
		byte data[] = readResource("/cu" + sizeTag + ext, -1);
		// Same 1-based layout as the tile frame table, with five bytes per unit.
		int numUnits = (data.length / 5) + 1;
		spriteFrames = new short[5][numUnits];
		int pos = 0;
		for(int i = 1; i < numUnits; i++)
		{
			for(int x = 0; x < 5; x++)
			{
				int val = data[pos];
				pos++;
				if(val < 0)
					val = 256 + val;
				spriteFrames[x][i] = (short) val;
			}
		}
		
		spriteImgs = new Image[numSprites + 1];
		for(int i = 0; i < spriteImgs.length; i++)
		{
			mapFile = cSet + sizeTag + i + ext;
			try
			{
				spriteImgs[i] =
					ResourceLoader.loadImage(mapFile);
			} catch (Exception _ex)
			{ 
				mapFile = cSet + i + ext;
				try
				{
					spriteImgs[i] =
						ResourceLoader.loadImage(mapFile);
				}
				catch(Exception _ex2)
				{				
					System.out.println("Can't load " + mapFile);
				}
			}
		}
	}

	private final void playMusic()
	{
		if(!soundEnabled)
			return;
		
		if(cursorVisible && musicMode)
		{
			try
			{

				if(SoundPlayer.musicPlayers == null)
					SoundPlayer.init(NET_Lizard.soundContext);
	
				if(cursorVisible)
					SoundPlayer.loopCount = 0;
				else
					SoundPlayer.loopCount = -1;
	
				String mus = "/mm";
	
				// count the consecutive tracks available as .mid or .amr
				if(musicCount < 0)
				{
					musicCount = 0;
					while(ResourceLoader.instance.size(mus + musicCount + ".mid") > 0
							|| ResourceLoader.instance.size(mus + musicCount + ".amr") > 0)
						musicCount++;
				}
	
				if(musicCount > 0)
				{
	
					int music = levelIndex;
	
					// Picks levelIndex modulo the track count by repeated subtraction.
					while(music >= musicCount)
						music -= musicCount;
					
					try
					{
						SoundPlayer.stop(0);
					}
					catch(Exception _ex) { }
					SoundPlayer.play(mus + music + (ResourceLoader.instance.size(mus + music + ".mid") > 0 ? ".mid" : ".amr"), 0);
					return;
				}
				return;
			}
			catch(Exception _ex)
			{
				return;
			}
		}
	}

	private final String formatDateTime()
	{
		currentDate();
		updateClock();

		String dayText = day + "";
		if(day < 10)
			dayText = "0" + dayText;
		String monthText = month + "";
		if(month < 10)
			monthText = "0" + monthText;
		String yearText = year + "";
		if(year < 10)
			yearText = "0" + yearText;
		if(year < 100)
			yearText = "0" + yearText;
		if(year < 1000)
			yearText = "2" + yearText;
		String hourText = hour + "";
		if(hour < 10)
			hourText = "0" + hourText;
		String minuteText = minute + "";
		if(minute < 10)
			minuteText = "0" + minuteText;
		dateText = dayText + "/" + monthText + "/" + yearText + " " + hourText + ":" + minuteText;
		return dateText;
	}

	private void drawLinkIcon(Graphics g)
	{
		stepLinkIcon();
		if(linkIconFrame <= 0)
			return;
		
		g.setClip(linkIconX, 0, 20, 20);
		// The strip holds 20-pixel frames, and the clip shows frame linkIconFrame - 1. For example,
		// frame 3 draws the strip at linkIconX - 40.
		g.drawImage(linkIconStrip, linkIconX - (linkIconFrame - 1) * 20, 0, 20);
	}

	private void drawBar(Graphics g, int type, int width, int x, int y)
	{
		int fillRatio = (actionCounts[phase][type] << 16) / effectDurations[type];
		fillRatio = width * fillRatio;
		int filled = fillRatio >> 16;
		
		int threshold = (width - 2) / 3;
		// The bar is drawn only when more than a third of the inner width is filled, or when
		// blinkFlags[2] is set. With width 40 the threshold is 12 pixels.
		if((threshold < filled) || blinkFlags[2])
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 112, 75);
			g.drawLine(x, y, x + width, y);
			g.drawLine(x, y + 2, x + width, y + 2);	// bottom
			g.drawLine(x, y, x, y + 2);			// left
			g.drawLine(x + width, y, x + width, y + 2);	// right
			g.setColor(0);
			g.drawLine(x + 1, y + 1, x + (width - 1), y + 1);
			g.setColor(65469);
			g.drawLine(x + 1, y + 1, x + 1 + filled, y + 1);
			return;
		}
	}

	private void drawDigits(Graphics g, int x, int y)
	{
		int digitW = hudFrames[2][4], digitH = hudFrames[3][4];
		for(int counter = 0; counter < digitFrames.length; counter++)
		{
			int frame = digitFrames[counter];
			g.setClip(x, y, digitW, digitH);
			g.drawImage(hudSheet, x - hudFrames[0][frame], y - hudFrames[1][frame], 20);
			x += digitW + 1;
		}
	}

	private void drawHudFrame(Graphics g, int index, int x, int y, int width)
	{
		if(width < 0)
			width = hudFrames[2][index];
		g.setClip(x, y, width, hudFrames[3][index]);
		g.drawImage(hudSheet, x - hudFrames[0][index], y - hudFrames[1][index], 20);
	}

	private void drawIcon(Graphics g, int index, int x, int y, int width)
	{
		if(width < 0)
			width = iconFrames[2][index];
		try
		{
			g.setClip(x, y, width, iconFrames[3][index]);
			
			if(index == 14)
				g.drawImage(iconSheets[1], x - iconFrames[0][index], 
					y - iconFrames[1][index], 20);
			
			else
				if((index == 9) || (index == 10))
					g.drawImage(iconSheets[2], x - iconFrames[0][index], 
						y - iconFrames[1][index], 20);
				else
					g.drawImage(iconSheets[0], x - iconFrames[0][index], 
						y - iconFrames[1][index], 20);
		} catch(Exception _ex) { }
	}

	private void drawTileFrame(Graphics g, int index, int x, int y)
	{
		try
		{
			g.setClip(x, y, tileFlags[2][index], tileFlags[3][index]);
			// Row 5 selects which tile image holds this frame.
			g.drawImage(tileImages[tileFlags[5][index]], x - tileFlags[0][index], y - tileFlags[1][index], 20);
		}
		catch(Exception _ex) { }
	}
	
	private void drawSlot(Graphics g, int type, int x, int y, int width, int extra)
	{
		
		int index = 0;
		int boxW = hudFrames[2][0];
		int slotH = hudFrames[3][0];
		switch(type)
		{
		case 0:
			drawHudFrame(g, 3, x, y, -1);
			
			int faceIndex = -1;
			if(actionCounts[phase][11] != 0)
				faceIndex = 48;
			else
				if(actionCounts[phase][12] != 0)
					faceIndex = 49;
			
			if(faceIndex < 0)
				return;
			
			int expireFace = hudFrames[2][3];
			
			drawTileFrame(g, faceIndex, 
					x + ((expireFace - tileFlags[2][faceIndex]) >> 1), 
					y + ((slotH - tileFlags[3][faceIndex]) >> 1));
			return;

		case 1:
			break;
		
		case 2:
			
			int pos = x + width - hudFrames[2][2];
			drawHudFrame(g, 0, x, y, -1);
			drawHudFrame(g, 2, pos, y, -1);
			int pieceX = x + hudFrames[2][0];
			if(pos > pieceX)
			{
				int pieceW = hudFrames[2][1];
				int pieceCount = (pos - pieceX) / pieceW;
				for(int counter = 0; counter < pieceCount; counter++)
				{
					drawHudFrame(g, 1, pieceX, y, -1);
					pieceX += pieceW;
				}

				drawHudFrame(g, 1, pieceX, y, pos - pieceX);
			}
			return;

		case 3:
			switch(extra)
			{
			case 0:
				index = 1;
				break;
			case 3:
				index = 3;
				break;
			default:
				index = 2;
				break;
			}
			break;

		default:
			return;
		}
		// left end, repeated middle pieces (the last one clipped), right end
		drawHudFrame(g, levelPattern[index][0], x, y, -1);
		int rightX = x + width - boxW;
		int midX = x + boxW;
		int span = rightX - midX;
		int midCount = span / boxW;
		for(int counter = 0; counter < midCount; counter++)
		{
			drawHudFrame(g, levelPattern[index][1], midX, y, -1);
			midX += boxW;
		}

		int remainder;
		if((remainder = span - midCount * boxW) != 0)
		{
			drawHudFrame(g, levelPattern[index][1], midX, y, remainder);
		}
		drawHudFrame(g, levelPattern[index][2], rightX, y, -1);

		if(type != 3)
			return;
		x += 5;
		
		switch(extra)
		{
		case 0:
			int shieldHeight = tileFlags[3][38];
			int shieldSpacing = (width - 10) >> 2;
			int shieldY = y + ((slotH - shieldHeight) >> 1);
			
			for(int counter = 0; counter < actionCounts[phase][1]; counter++)
			{
				drawTileFrame(g, 38, x, 
					shieldY);
				x += shieldSpacing;
			}
			return;
		default:
			byte animIndex = activeEffects[phase][extra];
			if(animIndex < 0)
				return;
			int index3 = animIndex + 37;
			drawTileFrame(g, index3, x, 
					y + ((slotH - tileFlags[3][index3]) >> 1));
			
			index3 -= 37;
			width -= tileSize << 1;
			width -= 5;
			width -= 6;
			
			drawBar(g, index3, width, 
				x + ((tileSize << 1) + 2), screenHeight - slotH + ((slotH - 3) >> 1));
			return;
		}
	}
	
	private void showSplash()
	{
		nextState = 1;
		try
		{
			logo = null;
			int pending = 1;
			String logoName = "lz";
			while(pending != 0)
			{
				try
				{
					logo = ResourceLoader.loadImage(logoName);
					try
					{
						loadingImage = ResourceLoader.loadImage("ld1.png");
					}
					catch(Exception _ex)
					{
						loadingImage = ResourceLoader.loadImage("ld.png");
					}
					pending = 0;
				}
				catch(Exception _ex)
				{
					locked = true;
					return;
				}
			}
			flushFrame();
			long last = System.currentTimeMillis();
			// the loading bar fills over about three seconds
			int stepDelay = 3000 / ((screenWidth >> 2) - barW);
			while(barW < screenWidth >> 2)
			{
				flushFrame();
				barW++;
				long now;
				if((now = System.currentTimeMillis()) - last < stepDelay)
				{
					try
					{
						Thread.sleep(stepDelay - (now - last));
					}
					catch(Exception _ex) { }
				}
				last = now;
			}
			barW = (short) screenWidth;
			loadingImage = null;
		}
		catch(Exception _ex) { }
		try
		{
			logo = null;
			try
			{
				logo = ResourceLoader.loadImage("/or.png");
			}
			catch(Exception _ex) { }
			try
			{
				if(logo == null)
					logo = ResourceLoader.loadImage("/or1.png");
			}
			catch(Exception _ex) { }
			footerDx = 0;
			footerDy = 0;
			try
			{
				footer = ResourceLoader.loadImage("/or_f.png");
			}
			catch(Exception _ex) { }
			try
			{
				if(footer == null)
					footer = ResourceLoader.loadImage("/title.png");
			}
			catch(Exception _ex) { }
			if(logo == null && footer != null)
			{
				logo = footer;
				footer = null;
			}
			if(footer != null)
				footerDy = footer.getHeight();
			long last = System.currentTimeMillis();
			if(logo != null)
			{
				flushFrame();
			}
			// slide the title in, a quarter of its height per step
			if(footer != null && footerDy > 0)
			{
				int step;
				if((step = footerDy >> 2) < 1)
					step = 1;
				while(footerDy > 0)
				{
					footerDy -= step;
					if(footerDy < 0)
						footerDy = 0;
					long now = System.currentTimeMillis();
					long delay = 94L;
					if(now - last < delay)
					{
						try
						{
							Thread.sleep(delay - (now - last));
						}
						catch(Exception _ex) { }
					}
					last = System.currentTimeMillis();
					flushFrame();
				}
			}
			try
			{
				if(font == null)
					font = BitmapFont.getInstance();
			}
			catch(Exception _ex) { }
			for(int i = 0; i < activeFlags2.length; i++)
			{
				activeFlags2[i] = false;
				keyPressed[i] = false;
			}
			// blink the prompt until a key is pressed
			while(logo != null && !activeFlags2[13] && !activeFlags2[4] && !activeFlags2[6])
			{
				long now = System.currentTimeMillis();
				long delay = 220L;
				if(message2 == null || message2.length() <= 0)
					delay = 360L;
				if(now - last < delay)
				{
					try
					{
						Thread.sleep(delay - (now - last));
					}
					catch(Exception _ex) { }
				}
				last = System.currentTimeMillis();
				flushFrame();
				if(message2 != null && message2.length() > 0)
				{
					message2 = null;
					continue;
				}
				try
				{
					message2 = strings[45];
				}
				catch(Exception _ex) { }
			}
			for(int i = 0; i < activeFlags2.length; i++)
			{
				activeFlags2[i] = false;
				keyPressed[i] = false;
			}
			try
			{
				message2 = strings[46];
			}
			catch(Exception _ex) { }
			flushFrame();
			message2 = null;
		}
		catch(Exception _ex) { }
		loadingImage = null;
		footer = null;
		message2 = null;
	}

	final void startGame()
	{
		Display.getDisplay(NET_Lizard.instance).setCurrent(this);
		gameThread.start();
	}

	public final void hideNotify()
	{
		super.hideNotify();
	}

	// each record entry is 26 bytes: a 2-byte value, a length byte, then the characters
	static final String getRecordDate(int index)
	{
		int pos = dataOffset + index * 26 + 2;
		byte length = monsterSlots[pos];
		pos++;
		String name = "";
		for(int i = 0; i < length; i++)
		{
			name = name + (char) monsterSlots[pos];
			pos++;
		}
		return name;
	}

	static final int getRecordScore(int index)
	{
		int pos = dataOffset + index * 26;
		int high = monsterSlots[pos];
		if(high < 0)
			high += 256;
		int low = monsterSlots[pos + 1];
		if(low < 0)
			low += 256;
		return high * 256 + low;
	}

	protected final void keyPressed(int keyCode)
	{
		int key;
		if(MenuController.keyPressed(key = BaseCanvas.mapKey(keyCode)))
			return;
		if(InputFilter.keyPressed(key))
			return;
		// digit keys set their own flag and fall through to the matching direction
		switch(key)
		{
		case -7:
			if(overlayActive && System.currentTimeMillis() - overlayTime >= 1200L)
			{
				overlayActive = false;
				try
				{
					link.close();
					break;
				}
				catch(Exception _ex)
				{
					return;
				}
			}
			// Outside a state where the overlay can be closed, the key is queued as activeFlags2[5].
			if(!levelLost && (!levelComplete || gameOver) || !twoPlayer || phase != 1)
			{
				activeFlags2[5] = true;
				return;
			}
			overlayActive = false;
			link.close();
			return;
		case -6:
			activeFlags2[4] = true;
			return;
		case KEY_NUM5:
			activeFlags2[13] = true;
		case -5:
			activeFlags2[6] = true;
			return;
		case KEY_NUM6:
			activeFlags2[14] = true;
		case -4:
			activeFlags2[3] = true;
			keyTime[3] = System.currentTimeMillis();
			return;
		case KEY_NUM4:
			activeFlags2[12] = true;
		case -3:
			activeFlags2[2] = true;
			keyTime[2] = System.currentTimeMillis();
			return;
		case KEY_NUM8:
			activeFlags2[16] = true;
		case -2:
			activeFlags2[1] = true;
			keyTime[1] = System.currentTimeMillis();
			return;
		case KEY_NUM2:
			activeFlags2[10] = true;
		case -1:
			activeFlags2[0] = true;
			keyTime[0] = System.currentTimeMillis();
			return;
		case KEY_POUND:
			activeFlags2[8] = true;
			return;
		case KEY_STAR:
			activeFlags2[7] = true;
			return;
		case KEY_NUM0:
			activeFlags2[18] = true;
			return;
		case KEY_NUM1:
			activeFlags2[9] = true;
			return;
		case KEY_NUM3:
			activeFlags2[11] = true;
			return;
		case KEY_NUM7:
			activeFlags2[15] = true;
			return;
		case KEY_NUM9:
			activeFlags2[17] = true;
			break;
		default:
			break;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		int key = BaseCanvas.mapKey(keyCode);
		if(MenuController.keyReleased())
			return;
		if(InputFilter.keyReleased())
			return;
		// Release mirrors keyPressed. Fire and digit 5 reach the keyPressed[6] line after the
		// switch, while 9 falls into default and returns.
		switch(key)
		{
		case -7:
			keyPressed[5] = true;
			return;
		case -6:
			keyPressed[4] = true;
			return;
		case -5:
			break;
		case KEY_NUM6:
			keyPressed[14] = true;
		case -4:
			keyPressed[3] = true;
			return;
		case KEY_NUM4:
			keyPressed[12] = true;
		case -3:
			keyPressed[2] = true;
			return;
		case KEY_NUM8:
			keyPressed[16] = true;
		case -2:
			keyPressed[1] = true;
			return;
		case KEY_NUM2:
			keyPressed[10] = true;
		case -1:
			keyPressed[0] = true;
			return;
		case KEY_POUND:
			keyPressed[8] = true;
			return;
		case KEY_STAR:
			keyPressed[7] = true;
			return;
		case KEY_NUM0:
			keyPressed[18] = true;
			return;
		case KEY_NUM1:
			keyPressed[9] = true;
			return;
		case KEY_NUM3:
			keyPressed[11] = true;
			return;
		case KEY_NUM5:
			keyPressed[13] = true;
			break;
		case KEY_NUM7:
			keyPressed[15] = true;
			return;
		case KEY_NUM9:
			keyPressed[17] = true;
		default:
			return;
		}
		keyPressed[6] = true;
	}

	static final int getLevelCount()
	{
		return 34;
	}
	
	private void loadRecordStore(String storeName)
	{
		// Loads once per process, because monsterSlots is static.
		if(monsterSlots != null)
			return;

		monsterSlots = new byte[recordSize];
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if(rs.getNumRecords() == 1)
			{
				rs.getRecord(1, monsterSlots, 0);
			}
			if(rs.getNumRecords() == 0)
				monsterSlots = null;
			rs.closeRecordStore();
		} catch(Exception _ex) {
			// a store that can't be read gets the default record too
			monsterSlots = null;
		}
		
		if(monsterSlots != null)
			return;
		
		monsterSlots = new byte[recordSize];
		monsterSlots[0] = -1;
		monsterSlots[1] = -1;
		for(int i = 2; i < recordSize; i++)
		{
			monsterSlots[i] = 0;
		}
		saveRecord("TNK1");
	}

	private static byte[] readResource(String resource, int initSize)
	{
		return ResourceLoader.instance.read(resource, initSize);
	}
	
	/**
	 * Steps 0..11 up by one (Calendar's MONTH 0..11 to 1..12) and maps anything else to 0.
	 */
	private static int monthNumber(int val)
	{
		switch(val)
		{
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		case 4:
			return 5;
		case 5:
			return 6;
		case 6:
			return 7;
		case 7:
			return 8;
		default:
			switch(val)
			{
			case 8:
				return 9;
			case 9 : 
				return 10;
			case 10: 
				return 11;
			case 11: 
				return 12;
			}
		}
		return 0;
	}
	
	private static void playMenuEffect()
	{
		playEffect(menuEffect, true);
	}

	private static Image copyImage(Image sourceImg)
	{
		if(sourceImg == null)
			return null;
		
		Image copy = Image.createImage(sourceImg.getWidth(), sourceImg.getHeight());
		Graphics g = copy.getGraphics();
		g.setColor(0);
		
		g.fillRect(0, 0, sourceImg.getWidth(), sourceImg.getHeight());
		g.drawImage(sourceImg, 0, 0, 20);
		
		return copy;
	}

    final String levelName(int i) {
        if (nameTable != null && nameTable[i] != null) {
            String s = "";
            for (int j = 0; j < nameTable[i].length; j++)
                s = s + nameTable[i][j];
            return s;
        }
        return "";
    }
    private void receiveData() {
        // overlayActive stays true for the whole exchange, and overlayTime records when it started.
        overlayActive = true;
        overlayTime = System.currentTimeMillis();
        try {
            link.connection.receive(buffer);
        }
        catch (Exception exception) {
            // On any failure the link is dropped, and overlayTime holds musicCount / pauseCount instead
            // of a time.
            link.close();
            overlayTime = musicCount / pauseCount;
        }
        overlayActive = false;
    }

    private void sendData() {
        overlayActive = true;
        overlayTime = System.currentTimeMillis();
        try {
            link.connection.send(buffer);
        }
        catch (Exception exception) {
            link.close();
            overlayTime = musicCount / pauseCount;
        }
        overlayActive = false;
    }

    public final void paint(Graphics g) {
        try {
            drawScreen(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (bonusUnlocked) {
                String s = String.valueOf(elapsed) + "/" + String.valueOf(frameStart);
                font.drawString(g, s, 2, screenHeight - font.getHeight() - 2, 20);
            }
        }
        catch (Exception e) {}
    }

    private void drawScreen(Graphics gfx) {
        gfx.setClip(0, 0, screenWidth, screenHeight);

        // When MenuController or InputFilter has drawn the frame, the screen is not cleared and nothing below
        // runs.
        if (MenuController.draw(gfx)) return;
        if (InputFilter.draw(gfx)) return;

        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, screenWidth, screenHeight);

        try {
            if (nextState == 0) return;

            if (nextState == 1) {
                try {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0x000000);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    if (barW < screenWidth) {
                        gfx.drawImage(logo,
                                (screenWidth >> 1) - (logo.getWidth() >> 1),
                                (screenHeight >> 3) * 3 - (logo.getHeight() >> 1),
                                20);
                        if (loadingImage != null) {
                            gfx.drawImage(loadingImage,
                                    (screenWidth >> 1) - (loadingImage.getWidth() >> 1),
                                    screenHeight - (screenHeight >> 3) - (loadingImage.getHeight() >> 1),
                                    20);
                        }
                        // line that fades out on both sides of the centre
                        int y = screenHeight - (screenHeight >> 4);
                        gfx.setColor(185, 185, 185);
                        gfx.fillRect((screenWidth >> 1) - (barW >> 1) - (barW >> 2), y,
                                barW + (barW >> 1), 1);
                        int cr = 740;
                        int cg = 740;
                        int cb = 740;
                        int r0 = 640 / barW;
                        int gr = 640 / barW;
                        int b0 = 640 / barW;
                        for (short k = 0; k < barW; k++) {
                            cr -= r0;
                            cg -= gr;
                            cb -= b0;
                            gfx.setColor(cr >> 2, cg >> 2, cb >> 2);
                            gfx.fillRect((screenWidth >> 1) - (barW >> 1) - k - 1, y, 1, 1);
                            gfx.fillRect((screenWidth >> 1) + (barW >> 1) + k, y, 1, 1);
                        }
                    } else {
                        gfx.drawImage(logo,
                                (screenWidth >> 1) - (logo.getWidth() >> 1),
                                (screenHeight >> 1) - (logo.getHeight() >> 1),
                                20);
                    }
                } catch (Exception e) {}

                if (footer != null) {
                    gfx.drawImage(footer,
                            (screenWidth >> 1) + footerDx,
                            screenHeight - footer.getHeight() + footerDy,
                            0x11);
                }
                if (message2 != null) {
                    try {
                        int rawH = font.getHeight() - font.lineSpacing;
                        int panH = rawH + 4;
                        int y = (screenHeight - panH) >> 1;
                        BaseCanvas.drawShade(gfx, 0, y, screenWidth, panH, 0x1A7B60, 128);
                        int ty = y + ((panH - rawH) >> 1);
                        if (screenWidth >= 240) ty--;
                        font.drawString(gfx, message2, screenWidth >> 1, ty, 0x11);
                    } catch (Exception e) {}
                }
                return;
            }

            if (nextState == 9) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.drawImage(logo,
                        (screenWidth >> 1) - (logo.getWidth() >> 1),
                        (screenHeight >> 1) - (logo.getHeight() >> 1),
                        20);
                String title = strings[47];
                int tx = (screenWidth - font.stringWidth(title)) >> 1;
                int lineH = font.getHeight();
                int ty = (screenHeight - lineH) >> 1;
                BaseCanvas.drawShade(gfx, 0, ty - 4, screenWidth, lineH + 8, 0x000000, 128);
                font.drawString(gfx, title, tx, ty, 20);
                int botY = screenHeight - lineH;
                BaseCanvas.drawShade(gfx, 0, botY - 4, screenWidth, lineH + 4, 0x000000, 128);
                font.drawString(gfx, strings[43], 0, botY, 20);
                String right = strings[44];
                int rx = screenWidth - font.stringWidth(right);
                font.drawString(gfx, right, rx, botY, 20);
                return;
            }

            if (nextState == 2) {
                drawMenu(gfx);
                drawLinkIcon(gfx);
                return;
            }

            if (animating) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(0x000000);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                // The level number is one-based and padded to two digits: levelIndex 0 shows "01"
                // and levelIndex 9 shows "10".
                String header = strings[52] + " " + (levelIndex < 9 ? "0" : "") + (levelIndex + 1);
                int lineH = font.getHeight();
                int ty = (screenHeight - lineH) >> 1;
                font.drawString(gfx, header, (screenWidth - font.stringWidth(header)) >> 1, ty, 20);
                int offset = levelIndex;
                if (hardMode) offset += 34;
                int count = nameTable[offset].length;
                for (int i = 0; i < count; i++) {
                    ty += lineH;
                    String entry = nameTable[offset][i];
                    font.drawString(gfx, entry, (screenWidth - font.stringWidth(entry)) >> 1, ty, 20);
                }
                // 16.16 fixed-point values, rounded up by about 0.1
                int pct = (loadPercent + 6553) >> 16;
                String pctText = pct + "%";
                ty = screenHeight - font.getHeight();
                font.drawString(gfx, pctText, (screenWidth - font.stringWidth(pctText)) >> 1, ty, 20);
                int barY = ty - (barH + 8);
                // loadCells uses the same 16.16 rounding, so n is the number of whole cells. Each
                // cell shows only the left loaderWidth pixels of cursorImg because of the clip.
                int progress = loadCells + 6553;
                int n = progress >> 16;
                int x = 0;
                for (int i = 0; i < n; i++) {
                    gfx.setClip(x, barY, loaderWidth, barH);
                    gfx.drawImage(cursorImg, x, barY, 20);
                    x += loaderWidth;
                }
                return;
            }

            if (nextState == 8 || nextState == -16 || nextState == 4) {
                if (nextState == 4 && compactLayout) {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0x000000);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    try { drawMenu(gfx); } catch (Exception e) {}
                    return;
                }

                if (gameOver && compactLayout) {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0x000000);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    int lineH = font.getHeight();
                    switch (creditsPhase) {
                        case 1:
                            font.drawString(gfx, strings[24], titleX, creditsTitleY, 20);
                            break;
                        case 2: {
                            int y = creditsY;
                            int i = firstCreditLine;
                            int n = creditLines.length;
                            // Labels are drawn from firstCreditLine downwards, each at its own x from
                            // creditLineX. Drawing stops at the first one that would start below
                            // the screen.
                            while (i < n && y < screenHeight) {
                                font.drawString(gfx, creditLines[i], creditLineX[i], y, 20);
                                y += lineH + 2;
                                i++;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    String footer2 = strings[17];
                    font.drawString(gfx, footer2, screenWidth - font.stringWidth(footer2) - 2, screenHeight - lineH, 20);
                    return;
                }

                // Dark scanlines on every second row cover the area between the top and bottom
                // bars, whose height is hudFrames[3][0].
                if (tileSize > 5 && dimmed) {
                    int yStart = hudFrames[3][0] + 1;
                    int yEnd = screenHeight - hudFrames[3][0];
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(2, 37, 28);
                    for (int y = yStart; y < yEnd; y += 2) {
                        gfx.fillRect(0, y, screenWidth, 1);
                    }
                }

                if (tiled) {
                    // The board is mapCols by mapRows cells of tileSize pixels each. Whole
                    // background tiles are drawn first, then the right strip, the bottom strip and
                    // the corner, each clipped to the leftover size. For tw = 100 and bgWidth = 32
                    // there are 3 columns and remW = 4.
                    int tw = mapCols * tileSize;
                    int th = mapRows * tileSize;
                    int cols = tw / bgWidth;
                    int rows = th / bgHeight;
                    int startX = marginX;
                    int startY = marginY;
                    for (int i = 0; i < cols; i++) {
                        int y = startY;
                        for (int j = 0; j < rows; j++) {
                            gfx.setClip(startX, y, bgWidth, bgHeight);
                            gfx.drawImage(bgImage, startX, y, 20);
                            y += bgHeight;
                        }
                        startX += bgWidth;
                    }
                    int remW = tw - cols * bgWidth;
                    int remH = th - rows * bgHeight;
                    int y = startY;
                    for (int j = 0; j < rows; j++) {
                        gfx.setClip(startX, y, remW, bgHeight);
                        gfx.drawImage(bgImage, startX, y, 20);
                        y += bgHeight;
                    }
                    int x = marginX;
                    for (int i = 0; i < cols; i++) {
                        gfx.setClip(x, y, bgWidth, remH);
                        gfx.drawImage(bgImage, x, y, 20);
                        x += bgWidth;
                    }
                    gfx.setClip(x, y, remW, remH);
                    gfx.drawImage(bgImage, x, y, 20);
                }

                // ids from 256 up refer to sprites, lower ids to tiles
                for (int k = 0; k < drawCount; k++) {
                    int id = drawIds[k];
                    int x = drawPosX[k];
                    int y = drawPosY[k];
                    if (id >= 256) {
                        // Sprite rows in spriteFrames are 0 and 1 for the offset inside the sheet,
                        // 2 and 3 for the size, and 4 for the image index. The clip crops the
                        // sheet, which is shifted so that the region lands at x, y.
                        int idx = id - 256;
                        gfx.setClip(x, y, spriteFrames[2][idx], spriteFrames[3][idx]);
                        gfx.drawImage(spriteImgs[spriteFrames[4][idx]],
                                x - spriteFrames[0][idx],
                                y - spriteFrames[1][idx],
                                20);
                    } else {
                        gfx.setClip(x, y, tileFlags[2][id], tileFlags[3][id]);
                        gfx.drawImage(tileImages[tileFlags[5][id]],
                                x - tileFlags[0][id],
                                y - tileFlags[1][id],
                                20);
                    }
                }

                int lineH = font.getHeight();
                if (bombCountdown >= 0) {
                    String countdownText = "" + bombCountdown;
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    // bombX and bombY are scaled by drawScale in 16.16 with the same 0.1 rounding.
                    // The number is centred over the width of tile 51 and placed just above it.
                    int ex = (bombX * drawScale + 6553) >> 16;
                    int ey = (bombY * drawScale + 6553) >> 16;
                    font.drawString(gfx, countdownText,
                            ex + ((tileFlags[2][51] - font.stringWidth(countdownText)) >> 1) + marginX,
                            ey - lineH - 2 + marginY, 20);
                }

                if (nextState != 4) {
                    if (tileSize > 5) {
                        int colW = screenWidth >> 2;
                        int panH = hudFrames[3][0];
                        drawSlot(gfx, 1, 0, 0, colW, -1);
                        int x1 = colW;
                        int fid = typeSprites[nextEnemyType];
                        int fw = spriteFrames[2][fid];
                        int fh = spriteFrames[3][fid];
                        int fy = (panH - fh) >> 1;
                        int fx;
                        int room = colW - fw - 24;
                        if (room >= 0) {
                            fx = room / 3;
                            gfx.setClip(fx, fy, fw, fh);
                            gfx.drawImage(spriteImgs[spriteFrames[4][fid]],
                                    fx - spriteFrames[0][fid],
                                    fy - spriteFrames[1][fid],
                                    20);
                            fx += fw + fx;
                        } else {
                            fx = (colW - 24) >> 1;
                        }
                        int sy = (panH - 11) >> 1;
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        int idx = 0;
                        for (int r = 0; r < 4; r++) {
                            int sx = fx;
                            for (int c = 0; c < 8; c++) {
                                // currentShade is the number of lit dots, counted row by row. Values
                                // from 0 to 32 cover the whole grid.
                                if (idx < currentShade) {
                                    gfx.setColor(0, 234, 255);
                                } else {
                                    gfx.setColor(15, 103, 100);
                                }
                                gfx.fillRect(sx, sy, 2, 2);
                                idx++;
                                sx += 3;
                            }
                            sy += 3;
                        }
                        drawSlot(gfx, 1, x1, 0, colW, -1);
                        // While delayTicks is non-zero and blinkFlags[0] is false, the level label is
                        // hidden and each paint counts delayTicks down by one. The delay is
                        // therefore measured in painted frames, not in time.
                        if (delayTicks != 0 && !blinkFlags[0]) {
                            delayTicks--;
                        } else {
                            String label = strings[52] + " " +
                                    (levelIndex < 9 ? "0" : "") + (levelIndex + 1);
                            int tw = font.stringWidth(label);
                            if (tw >= colW) {
                                label = "" + (levelIndex < 9 ? "0" : "") + (levelIndex + 1);
                                tw = font.stringWidth(label);
                            }
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(gfx, label, x1 + ((colW - tw) >> 1),
                                    (hudFrames[3][0] - lineH) >> 1, 20);
                        }
                        int timeX = x1 + colW;
                        drawSlot(gfx, 1, timeX, 0, colW, -1);
                        long totalSec = (nowTime - startTime) / 1000L;
                        long min = totalSec / 60L;
                        long sec = totalSec % 60L;
                        String timer = "" + (min < 10L ? "0" : "") + min + ":"
                                + (sec < 10L ? "0" : "") + sec;
                        // The width calculations below treat digitsWidth as the width of the string
                        // last passed to setDigitText. setDigitText must therefore run before each
                        // drawDigits that uses it.
                        setDigitText(timer);
                        int livesIcon = hudFrames[2][16];
                        if (2 + livesIcon + 2 + digitsWidth + 2 <= colW) {
                            int iconX = timeX + 2;
                            drawHudFrame(gfx, 16, iconX, 0, -1);
                            drawDigits(gfx, iconX + livesIcon + ((colW - 2 - livesIcon - digitsWidth) >> 1),
                                    (hudFrames[3][0] - hudFrames[3][4]) >> 1);
                        } else {
                            drawDigits(gfx, timeX + ((colW - digitsWidth) >> 1),
                                    (hudFrames[3][0] - hudFrames[3][4]) >> 1);
                        }
                        int rightX = timeX + colW;
                        drawSlot(gfx, 1, rightX, 0, colW, -1);
                        fid = hudFrames[2][15];
                        // When actionCounts[phase][0] is non-zero, icon 15 is drawn only while
                        // blinkFlags[0] is true. When it is zero, the icon is always drawn.
                        if (actionCounts[phase][0] != 0) {
                            if (blinkFlags[0]) {
                                drawHudFrame(gfx, 15,
                                        rightX + 5,
                                        (panH - hudFrames[3][15]) >> 1, -1);
                            }
                        } else {
                            drawHudFrame(gfx, 15,
                                    rightX + 5,
                                    (panH - hudFrames[3][15]) >> 1, -1);
                        }
                        setDigitText("" + lives[phase]);
                        drawDigits(gfx, rightX + 5 + fid +
                                        ((colW - digitsWidth - fid - 5) >> 1),
                                (hudFrames[3][0] - hudFrames[3][4]) >> 1);
                        int botY = screenHeight - panH;
                        if (levelLost || levelComplete) {
                            if (levelLost) {
                                int startX = 0;
                                if (phase == 0) {
                                    String t1 = strings[16];
                                    int tw = font.stringWidth(t1);
                                    int w1 = tw + 10;
                                    drawSlot(gfx, 2, 0, botY, w1, -1);
                                    gfx.setClip(0, 0, screenWidth, screenHeight);
                                    font.drawString(gfx, t1, 5,
                                            botY + ((panH - lineH) >> 1), 20);
                                    startX = w1;
                                }
                                String t2 = strings[17];
                                int tw2 = font.stringWidth(t2);
                                int w2 = tw2 + 10;
                                int x2 = screenWidth - tw2 - 10;
                                drawSlot(gfx, 2, x2, botY, w2, -1);
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                font.drawString(gfx, t2,
                                        x2 + 5,
                                        botY + ((panH - lineH) >> 1), 20);
                                drawSlot(gfx, 2, startX, botY,
                                        x2 - startX, -1);
                            } else if (levelComplete) {
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                String t = gameOver || phase != 0 ? strings[17] : strings[41];
                                int tw = font.stringWidth(t);
                                int x = screenWidth - tw - 10;
                                drawSlot(gfx, 2, x, botY, tw + 10, -1);
                                drawSlot(gfx, 2, 0, botY, x, -1);
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                if (dimmed && gameOver) {
                                    BaseCanvas.drawShade(gfx, 0, 0, screenWidth, screenHeight, 0x000000, 128);
                                }
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                font.drawString(gfx, t, x + 5,
                                        botY + ((panH - lineH) >> 1), 20);
                            }
                        } else {
                            // four numbered slots and a closing slot along the bottom
                            int slotW = (screenWidth - hudFrames[2][3]) >> 2;
                            drawSlot(gfx, 3, 0, botY, slotW, 0);
                            int sx = slotW;
                            drawSlot(gfx, 3, sx, botY, slotW, 1);
                            sx += slotW;
                            drawSlot(gfx, 3, sx, botY, slotW, 2);
                            sx += slotW;
                            drawSlot(gfx, 3, sx, botY, slotW, 3);
                            drawSlot(gfx, 0, sx + slotW, botY, slotW, -1);
                        }
                    } else {
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        int x = 0;
                        int y = 2;
                        int idx = 0;
                        for (int r = 0; r < 4; r++) {
                            int sx = 2;
                            for (int c = 0; c < 8; c++) {
                                if (idx < currentShade) {
                                    gfx.setColor(0, 234, 255);
                                } else {
                                    gfx.setColor(15, 103, 100);
                                }
                                gfx.fillRect(sx, y, 2, 2);
                                idx++;
                                sx += 3;
                            }
                            y += 3;
                        }
                        byte lifeCount = lives[phase];
                        int lx = screenWidth - 3;
                        gfx.setColor(255, 255, 255);
                        for (int i = 0; i < lifeCount; i++) {
                            gfx.fillRect(lx, 2, 2, 2);
                            lx -= 3;
                        }
                        if (levelLost) {
                            int ty = screenHeight - lineH;
                            if (phase == 0) {
                                String t = strings[16];
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                font.drawString(gfx, t, x, ty, 20);
                            }
                            String t2 = strings[17];
                            int tw = font.stringWidth(t2);
                            x = screenWidth - tw;
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(gfx, t2, x, ty, 20);
                        } else if (levelComplete) {
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            int ty = screenHeight - lineH;
                            String t = gameOver || phase != 0 ? strings[17] : strings[41];
                            int tw = font.stringWidth(t);
                            x = screenWidth - tw;
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            if (dimmed && gameOver) {
                                BaseCanvas.drawShade(gfx, 0, 0, screenWidth, screenHeight, 0x000000, 128);
                            }
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(gfx, t, x, ty, 20);
                        }
                    }
                }

                if (levelLost || levelComplete || partnerPaused) {
                    int pad = 0;
                    if (tileSize > 5) pad += hudFrames[3][0];
                    else pad += lineH;
                    gfx.setClip(0, pad + 3, screenWidth, screenHeight - pad * 2 - 6);
                    if (gameOver) {
                        // When the game is over, this block draws only the scrolling text for
                        // creditsPhase 1 or 2. Menu selection 0 leaves the area empty, and the hint
                        // below is skipped.
                        switch (creditsPhase) {
                            case 0:
                                return;
                            case 1:
                                font.drawString(gfx, strings[24], titleX, creditsTitleY, 20);
                                return;
                            case 2: {
                                int y = creditsY;
                                int i = firstCreditLine;
                                int n = creditLines.length;
                                while (i < n && y < screenHeight) {
                                    font.drawString(gfx, creditLines[i], creditLineX[i], y, 20);
                                    y += lineH + 2;
                                    i++;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // The hint is chosen by priority: levelComplete first, then partnerPaused, then
                    // the default. It is centred on centerX, with centerY as its vertical centre.
                    String menuHint = strings[24];
                    if (levelComplete) {
                        menuHint = strings[23];
                    } else if (partnerPaused) {
                        menuHint = strings[102];
                    }
                    int tw = font.stringWidth(menuHint);
                    int tx = centerX - (tw >> 1);
                    int ty = centerY - (lineH >> 1);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    BaseCanvas.drawShade(gfx, 0, ty - 4, screenWidth, lineH + 8, 0x000000, 128);
                    gfx.setColor(0xFFFFFF);
                    gfx.drawLine(0, ty - 4, screenWidth, ty - 4);
                    gfx.drawLine(0, ty + lineH + 3, screenWidth, ty + lineH + 3);
                    font.drawString(gfx, menuHint, tx, ty, 20);
                }

                if (nextState == 4) {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    BaseCanvas.drawShade(gfx, 0, 0, screenWidth, screenHeight, 0x000000, 128);
                    try { drawMenu(gfx); } catch (Exception e) {}
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void drawMenu(Graphics graphics) {
		if ((menuMode == 2 || gameStatus == 1)) {
			if (menuMode == 2) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}

			int fontHeight = font.getHeight();

			int segmentY = screenHeight - iconFrames[3][6];
			int segmentXStart = 0;

			if (gameStatus == 1) {
				drawIcon(graphics, 6, 0, segmentY, -1);
				segmentXStart = iconFrames[2][6];
			}

			int segmentXEnd = screenWidth - iconFrames[2][7];
			drawIcon(graphics, 7, segmentXEnd, segmentY, -1);

			int segmentWidth = iconFrames[2][8];

			int segmentCount = (segmentXEnd - segmentXStart) / segmentWidth;
			for (int i = 0; i < segmentCount; i++) {

				drawIcon(graphics, 8, segmentXStart, segmentY, -1); // X

				segmentXStart += segmentWidth;
			}

			if (segmentXStart < segmentXEnd) {
				segmentWidth = segmentXEnd - segmentXStart;
				drawIcon(graphics, 8, segmentXStart, segmentY, segmentWidth); // X
			}

			// --------------------------------------

			segmentXStart = 0;

			drawIcon(graphics, 3, segmentXStart, 0, -1);
			segmentXStart = iconFrames[2][3];

			segmentXEnd = screenWidth - iconFrames[2][5];
			drawIcon(graphics, 5, segmentXEnd, 0, -1);

			segmentWidth = iconFrames[2][4];

			segmentCount = (segmentXEnd - segmentXStart) / segmentWidth;
			for (int i = 0; i < segmentCount; i++) {

				drawIcon(graphics, 4, segmentXStart, 0, -1); // Y

				segmentXStart += segmentWidth;
			}

			if (segmentXStart < segmentXEnd) {
				segmentWidth = segmentXEnd - segmentXStart;
				drawIcon(graphics, 4, segmentXStart, 0, segmentWidth);
			}

			if (menuMode == 2) {

				int textWidth;
				textWidth = screenWidth - font.stringWidth(messageTitle);

				int textX = textWidth >> 1;

				textWidth = iconFrames[3][4] - fontHeight;

				int textY = textWidth >> 1;

				graphics.setClip(0, 0, screenWidth, screenHeight);

				int arrowY;
				font.drawString(graphics, messageTitle, textX, textY, 20);

				int rowY = textTop;

				// visibleEnd is the end index of the visible rows, not their number.
				for (int i = firstVisible; i < visibleEnd; i++) {
					font.drawString(graphics, menuItems[i], lineX[i], rowY, 20);
					rowY += fontHeight;
				}

				// ----------------------------------------

				int arrowX = wrapLeft + wrapWidth + 5;

				if (firstVisible != 0) {
					arrowY = 0;
					// Each arrow follows arrowShift only in its own direction: the up arrow moves
					// up when it is negative, and the down arrow moves down when it is positive.
					if (arrowShift < 0) {
						arrowY = arrowShift;
					}

					arrowY += textTop;

					drawIcon(graphics, 9, arrowX, arrowY, -1);
				}

				if (visibleEnd != menuItems.length) {
					arrowY = 0;
					if (arrowShift > 0) {
						arrowY = arrowShift;
					}

					arrowY += rowY - iconFrames[3][10];

					drawIcon(graphics, 10, arrowX, arrowY, -1);
				}

				return;
			}
		}

		if (gameStatus == 0) {
			int posX;
			try {
				graphics.drawImage(backgroundImage, 0, screenHeight - backgroundImage.getHeight(), 20);

			} catch (Exception exception) {
			}

			posX = 0;

			drawIcon(graphics, 11, posX, 0, -1);

			int maxWidth = iconFrames[2][11];

			posX = screenWidth - maxWidth;
			drawIcon(graphics, 13, posX, 0, -1);

			int repeatCount = screenWidth / maxWidth;

			--repeatCount;
			--repeatCount;

			int repeatX = maxWidth;
			for (int i = 0; i < repeatCount; i++) {
				drawIcon(graphics, 12, repeatX, 0, -1); // X

				repeatX += maxWidth;
			}

			if (repeatX < posX) {
				maxWidth = posX - repeatX;
				drawIcon(graphics, 12, repeatX, 0, maxWidth);
			}

			// ====================================

			maxWidth = iconFrames[2][14];

			posX = iconFrames[3][11] - iconFrames[3][14];

			int posY = posX >> 1;

			posX = screenWidth - maxWidth;
			posX >>= 1;

			drawIcon(graphics, 14, posX, posY, -1);

			posX = screenHeight - iconFrames[3][6];
			posY = 0;

			// The bottom-left cap is drawn in single player. In two-player it is drawn only while
			// dataMismatchShown is set or phase 1 has moved past step 0.
			if ((!twoPlayer || (twoPlayer && ((phase == 1 && searchState > 0) || dataMismatchShown)))) {
				drawIcon(graphics, 6, posY, posX, -1);
				posY = iconFrames[2][6];
			}

			// ---------------------------------------------------

			int posLimit;
			if (((menuMode != 0 && pressedIndex != 1 && !dataMismatchShown) || inLoop)) {
				posLimit = screenWidth - iconFrames[2][7];
				drawIcon(graphics, 7, posLimit, posX, -1);
			} else {
				posLimit = screenWidth;
			}

			int segmentWidth = iconFrames[2][8];

			int segmentCount = (posLimit - posY) / segmentWidth;
			for (int i = 0; i < segmentCount; i++) {
				drawIcon(graphics, 8, posY, posX, -1);

				posY += segmentWidth;
			}

			if (posY < posLimit) {
				segmentWidth = posLimit - posY;
				drawIcon(graphics, 8, posY, posX, segmentWidth);
			}
		}

		if (inLoop) {
			String levelText = strings[42];
			int textWidth = font.stringWidth(levelText);
			int fontHeight = font.getHeight();
			int startX = (screenWidth - textWidth) >> 1;
			int startY = (screenHeight - fontHeight) >> 1;

			int padding = 10;
			int leftEdge = startX - padding;
			int rightEdge = ((startX + textWidth) + padding - iconFrames[2][5]);

			int topOffset = iconFrames[3][3] - fontHeight;
			int topEdge = startY - (topOffset >> 1);

			drawIcon(graphics, 3, leftEdge, topEdge, -1);
			drawIcon(graphics, 5, rightEdge, topEdge, -1);

			int srcIndex = leftEdge + iconFrames[2][3];
			int tileW = iconFrames[2][4];

			int availableWidth = rightEdge - srcIndex;
			int tilesCount = availableWidth / tileW;
			for (int i = 0; i < tilesCount; i++) {
				drawIcon(graphics, 4, srcIndex, topEdge, -1);

				srcIndex += tileW;
			}

			int remainingWidth = rightEdge - srcIndex;
			drawIcon(graphics, 4, srcIndex, topEdge, remainingWidth);
			graphics.setClip(0, 0, screenWidth, screenHeight);

			font.drawString(graphics, levelText, startX, startY, 20);
			return;
		}
		switch (pressedIndex) {
		case 0: {
			int spacing = font.getHeight() + 1;
			int lineY = spacing * 3;

			lineY = (screenHeight - lineY) >> 1;

			int stringIndex = 36;
			graphics.setClip(0, 0, screenWidth, screenHeight);

			BaseCanvas.drawShade(graphics, 0, lineY - 4, screenWidth, font.getHeight() * 3 + 2 + 8, 0, 128);

			for (int i = 0; i < 3; i++) {

				String text = strings[stringIndex];

				int posX = screenWidth - font.stringWidth(text);
				posX >>= 1;

				font.drawString(graphics, text, posX, lineY, 20);

				stringIndex++;
				lineY += spacing;
			}
			return;
		}
		case 1: {
			int spacing = font.getHeight() + 1;
			int lineY = spacing * 2;

			lineY = (screenHeight - lineY) >> 1;

			int stringIndex = 39;
			graphics.setClip(0, 0, screenWidth, screenHeight);

			BaseCanvas.drawShade(graphics, 0, lineY - 4, screenWidth, font.getHeight() * 2 + 1 + 8, 0, 128);

			for (int i = 0; i < 2; i++) {

				String text = strings[stringIndex];

				int posX = screenWidth - font.stringWidth(text);
				posX >>= 1;

				font.drawString(graphics, text, posX, lineY, 20);

				stringIndex++;
				lineY += spacing;
			}

			return;
		}
		}

		if (twoPlayer && gameStatus == 0) {

			int fontHeight = font.getHeight();

			if (dataMismatchShown) {
				int spacing = font.getHeight() + 1;
				int lineY = spacing * 2;

				lineY = (screenHeight - lineY) >> 1;

				int stringIndex = 103;

				graphics.setClip(0, 0, screenWidth, screenHeight);

				for (int i = 0; i < 2; i++) {

					String text = strings[stringIndex];

					int posX = screenWidth - font.stringWidth(text);
					posX >>= 1;

					font.drawString(graphics, text, posX, lineY, 20);

					stringIndex++;
					lineY += spacing;
				}
				return;
			}

			switch (phase) {
			case 0: {
				String text = strings[13];

				int posY = screenHeight - fontHeight;
				posY >>= 1;

				graphics.setClip(0, 0, screenWidth, screenHeight);

				BaseCanvas.drawShade(graphics, 0, posY - 4, screenWidth, fontHeight + 8, 0, 128);

				font.drawString(graphics, text, (screenWidth - font.stringWidth(text)) >> 1, posY, 20);

				return;
			}
			case 1:
				switch (searchState) {
				case 0: {
					String text = strings[108];

					int posY = screenHeight - fontHeight;
					posY >>= 1;

					graphics.setClip(0, 0, screenWidth, screenHeight);
					BaseCanvas.drawShade(graphics, 0, posY - 4, screenWidth, fontHeight + 8, 0, 128);

					font.drawString(graphics, text, (screenWidth - font.stringWidth(text)) >> 1, posY, 20);
					return;
				}
				case 1: {
					String text = strings[109];

					int lineY = fontHeight * 2;
					lineY = (screenHeight - lineY) >> 1;

					graphics.setClip(0, 0, screenWidth, screenHeight);
					BaseCanvas.drawShade(graphics, 0, lineY - 4, screenWidth, fontHeight * 2 + 8, 0, 128);

					font.drawString(graphics, text, (screenWidth - font.stringWidth(text)) >> 1, lineY, 20);

					lineY += fontHeight;

					String text2 = strings[110];
					font.drawString(graphics, text2, (screenWidth - font.stringWidth(text2)) >> 1, lineY, 20);
					return;
				}
				case 2: {
					int spacing = font.getHeight() + 1;
					int lineY = spacing * 2;

					lineY = (screenHeight - lineY) >> 1;

					graphics.setClip(0, 0, screenWidth, screenHeight);

					BaseCanvas.drawShade(graphics, 0, lineY - 4, screenWidth, spacing * 2 + 8, 0, 128);

					int stringIndex = 105;

					for (int i = 0; i < 2; i++) {

						String text = strings[stringIndex];

						int posX = screenWidth - font.stringWidth(text);
						posX >>= 1;

						font.drawString(graphics, text, posX, lineY, 20);

						stringIndex++;
						lineY += spacing;
					}
					return;
				}
				default:
					return;
				}
			}
			return;
		}

		// The command list needs menuRows, so nothing more is drawn without it.
		if (menuRows == null) {
			return;
		}

		if (gameStatus == 0 || gameStatus == 1) {

			int startY = screenHeight - iconFrames[3][12];
			startY -= iconFrames[3][6];

			int visibleOptionsCount = 0;
			int selectedVisible = 0;

			int selectedEntry = menuRows[0] + 1;

			for (int i = 1; i < menuRows.length; i++) {
				if (menuRows[i] >= 0) {
					if (i == selectedEntry) {
						selectedVisible = visibleOptionsCount;
					}

					visibleOptionsCount++;
				}
			}

			short itemHeight = iconFrames[3][0];

			int totalListHeight = visibleOptionsCount * itemHeight;
			totalListHeight += (visibleOptionsCount - 1) * 4;

			int availableHeight = startY - 16;

			int firstEntry = 1;

			int endEntry;
			int entryCount = endEntry = menuRows.length;

			if (totalListHeight > availableHeight) {
				int iconsVisibleCount = availableHeight / (itemHeight + 4);
				int half = iconsVisibleCount >> 1;

				// keep the selected entry roughly centred in the visible window
				firstEntry = selectedVisible - half + (iconsVisibleCount - (half << 1));
				if (firstEntry <= 0) {
					firstEntry = 1;
				}

				// Pulls the window back so that it ends at the last entry of menuRows.
				if (firstEntry + iconsVisibleCount >= endEntry) {
					firstEntry = endEntry - iconsVisibleCount;
				}

				endEntry = firstEntry + iconsVisibleCount;

				totalListHeight = iconsVisibleCount * itemHeight;
				totalListHeight += (iconsVisibleCount - 1) * 4;
			}

			int drawY = iconFrames[3][11] + ((startY - totalListHeight) >> 1);

			if (firstEntry != 1) {
				int xShift = screenWidth - iconFrames[2][9];
				xShift >>= 1;

				int pixelsDown = drawY - iconFrames[3][9];
				pixelsDown -= 2;

				drawIcon(graphics, 9, xShift, pixelsDown, -1);
			}

			scrollPos += scrollDir;
			if (scrollDir < 0) {
				scrollPos += scrollDir;
			}

			if (scrollPos == 0) {
				scrollDir = -1;
			}

			if (-scrollPos >= iconFrames[2][1]) {
				scrollPos = -iconFrames[2][1];
				scrollDir = 1;
			}

			short tileW = iconFrames[2][0];

			// (screenWidth - tileW * 12) / 2
			int itemX = screenWidth - (tileW * 12);
			itemX >>= 1;

			int fontHeight = font.getHeight();

			int entry = firstEntry;
			for (int i = firstEntry; i < endEntry && entry < entryCount; i++, entry++) {

				short commandIndex = menuRows[entry];

				if (commandIndex < 0) {
					--i;
				} else {

					if (entry == selectedEntry) {
						drawIcon(graphics, 3, itemX + scrollPos, drawY, -1);

						drawIcon(graphics, 4, itemX + tileW + scrollPos, drawY, -scrollPos);

						int tileX = itemX + tileW;
						for (int k = 0; k < 10; k++) {
							drawIcon(graphics, 4, tileX, drawY, -1);

							tileX += tileW;
						}

						drawIcon(graphics, 4, tileX, drawY, -scrollPos);
						drawIcon(graphics, 5, tileX - scrollPos, drawY, -1);
					} else {
						drawIcon(graphics, 0, itemX, drawY, -1);

						int tileX = itemX + tileW;
						for (int k = 0; k < 10; k++) {
							drawIcon(graphics, 1, tileX, drawY, -1);

							tileX += tileW;
						}

						drawIcon(graphics, 2, tileX, drawY, -1);
					}

					// column of the command holding its label string index
					int textColumn = 2;
					switch (activeTable[commandIndex][0]) {
					case 2:
						textColumn = 1;
						break;
					case 4:
						textColumn = activeTable[commandIndex][2] + 3;
						break;
					case 5:
						textColumn = activeTable[commandIndex][3] + 4;
						break;
					}

					String text = strings[activeTable[commandIndex][textColumn]];

					int textWidth = font.stringWidth(text);
					textWidth += 2;

					int textY = itemHeight - fontHeight;
					textY >>= 1;
					textY += drawY;

					int textX = screenWidth - textWidth;
					textX >>= 1;

					graphics.setClip(0, 0, screenWidth, screenHeight);

					font.drawString(graphics, text, textX, textY, 20);

					drawY += itemHeight + 4;
				}
			}

			if (entry < menuRows.length) {
				int imageX = screenWidth - iconFrames[2][10];
				imageX >>= 1;

				int imageY = drawY - 2;

				drawIcon(graphics, 10, imageX, imageY, -1);
			}
		}
	}

	private static int abs(int x) {
		if (x > 0) {
			return x;
		}
		return -x;
	}

	final void drawHeader(Graphics graphics) {
		int posX = 0;
		int posY = 0;
		drawIcon(graphics, 11, posX, 0, -1);

		int maxWidth = iconFrames[2][11];

		posX = screenWidth - maxWidth;
		drawIcon(graphics, 13, posX, 0, -1);

		int repeatCount = screenWidth / maxWidth;

		--repeatCount;
		--repeatCount;

		int repeatX = maxWidth;
		for (int i = 0; i < repeatCount; i++) {
			drawIcon(graphics, 12, repeatX, posY, -1); // X

			repeatX += maxWidth;
		}

		if (repeatX < posX) {
			maxWidth = posX - repeatX;
			drawIcon(graphics, 12, repeatX, posY, maxWidth);
		}

		// ====================================

		maxWidth = iconFrames[2][14];

		posX = iconFrames[3][11] - iconFrames[3][14];

		posY = posX >> 1;

		posX = screenWidth - maxWidth;
		posX >>= 1;

		drawIcon(graphics, 14, posX, posY, -1);

		posX = screenHeight - iconFrames[3][6];
		posY = 0;

		drawIcon(graphics, 6, posY, posX, -1);
		posY = iconFrames[2][6];

		// ---------------------------------------------------

		int posLimit;
		posLimit = screenWidth;

		int segmentWidth = iconFrames[2][8];

		int segmentCount = (posLimit - posY) / segmentWidth;
		for (int i = 0; i < segmentCount; i++) {
			drawIcon(graphics, 8, posY, posX, -1);

			posY += segmentWidth;
		}

		if (posY < posLimit) {
			segmentWidth = posLimit - posY;
			drawIcon(graphics, 8, posY, posX, segmentWidth);
		}
	}

	private void flushFrame() {
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(3L);
		} catch (Exception exception) {
		}
	}

	public final void run() {
		bluetoothAvailable = true;
		try {
			// Bluetooth support needs both the connection and the JSR-82 APIs
			Class.forName("javax.microedition.io.Connector");
			Class.forName("javax.bluetooth.DiscoveryAgent");
			link = new Level(6);
		} catch (Throwable throwable) {
			bluetoothAvailable = false;
		}
		try {
			linkIconStrip = ResourceLoader.loadImage("/b.png");
		} catch (Exception exception) {
		}

		loadRecordStore("TNK1");
		loadStrings();
		font = BitmapFont.load("1", "1");
		font.color = -1;

		loadNameTable();
		InputFilter.init(this, this.font);
		gameOver2 = InputFilter.update(gameOver2);
		if (InputFilter.shouldQuit()) {
			NET_Lizard.quit();
			return;
		}
		if (siteUrl == null) {
			try {
				siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
			} catch (Exception exception) {
			}
		}
		if (siteUrl == null) {
			try {
				siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
			} catch (Exception exception) {
			}
		}
		MenuController.init(this, this.font);
		showSplash();
		askSound();
		loadRandomTable();
		computeLayout();
		loadHudFrames();
		loadLoaderImage();
		nextState = 2;
		quitRequested = false;
		// Only state 6 sets quitRequested, so it is the one way out of this loop. Any exception
		// restarts from state 2.
		for (;;) {
			if (quitRequested) {
				break;
			}
			if (gameOver2) {
				if (InputFilter.poll(false)) {
					nextState = 2;
					drawHud = true;
				}
				if (InputFilter.isBusy()) {
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(7L);
					} catch (Exception exception) {
					}
					continue;
				}

				boolean anyActive = false;
				for (int i = 0; i < activeFlags2.length; i++) {
					anyActive |= activeFlags2[i];
				}
				if (!anyActive && InputFilter.isWaiting()) {
					continue;
				}
			}

			try {
				switch (nextState) {
				case 2:
					runMainMenu();
					if (nextState != 6) {
						runLoadingBar();
					}
					if (soundEnabled && musicMode) {
						playMusic();
						playSound(0);
					}
					break;
				case 4:
					runPauseMenu();
					break;
				case 6:
					quitRequested = true;
					if (bluetoothAvailable) {
						link.close();
					}
					break;
				case 8:
					frameStart = System.currentTimeMillis();
					if (twoPlayer) {
						switch (phase) {
						case 0:
							if (dirty) {
								waitForChoice();
								break;
							}
							if (levelComplete) {
								waitForStart();
								break;
							}
							handleInput();
							sendState();
							if (nextState != 8) {
								break;
							}
							receiveRemoteKeys();
							if (partnerPaused) {
								updateTime();
								break;
							}
							updateFrame();
							buildItems();
							buildDrawList();
							transformPoints();
							markTime();
							frameStart = System.currentTimeMillis() - frameStart;
							waitFrame();
							break;
						case 1:
							if (dirty) {
								waitForChoice();
								break;
							}
							if (levelComplete) {
								waitForStart();
								break;
							}
							receiveRemoteKeys();
							if (partnerPaused) {
								updateTime();
								break;
							}
							handleInput();
							sendState();
							if (nextState != 8) {
								break;
							}
							updateFrame();
							buildItems();
							buildDrawList();
							transformPoints();
							markTime();
							waitFrame();
							break;
						}
					} else {
						handleInput();
						if (nextState != 8) {
							break;
						}
						updateFrame();
						buildItems();
						buildDrawList();
						transformPoints();
						// The time mark is skipped while help is shown or gameOver is set.
						if (!partnerPaused && !gameOver) {
							markTime();
						}
						frameStart = System.currentTimeMillis() - frameStart;
						waitFrame();
					}
					break;
				case 11:
					if (gameOver2) {
						drawHud = false;
						InputFilter.reset();
						nextState = 2;
						break;
					}
					levelIndex++;
					// levelIndex wraps within 0..12 in hard mode and within 0..33 otherwise.
					if (hardMode) {
						if (levelIndex > 12) {
							levelIndex = 0;
						}
						if (levelIndex < 0) {
							levelIndex += 12;
						}
					} else {
						if (levelIndex > 33) {
							levelIndex = 0;
						}
						if (levelIndex < 0) {
							levelIndex += 33;
						}
					}
					if (twoPlayer) {
						syncState();
					}
					initGame();
					runLoadingBar();
					if (soundEnabled && musicMode) {
						playMusic();
						playSound(0);
					}
					nextState = 8;
					break;
				case 13:
					if (twoPlayer) {
						syncState();
					}
					initGame();
					runLoadingBar();
					nextState = 8;
					break;
				}
			} catch (Exception exception) {
				nextState = 2;
			}

			try {
				Thread.sleep(7L);
			} catch (Exception exception) {
			}
		}
		releaseSound();
		NET_Lizard.quit();
	}

	private void runPauseMenu() {
		long oldStartTime = System.currentTimeMillis();
		setScreen((byte) 1);
		if (soundEnabled) {
			playSound(5);
		}
		boolean running = true;
		int peerCommand = 0;
		while (running) {
			if (gameOver2) {
				// true & drawHud is just drawHud.
				if (InputFilter.poll(true & drawHud)) {
					nextState = 2;
					running = false;
					drawHud = true;
					continue;
				} else {
					if (InputFilter.isBusy()) {
						repaint();
						serviceRepaints();
						try {
							Thread.sleep(7L);
							continue;
						} catch (Exception exception) {
							continue;
						}
					}
					boolean anyActive = false;
					for (int i = 0; i < activeFlags2.length; i++) {
						anyActive |= activeFlags2[i];
					}
					if (!anyActive && InputFilter.isWaiting()) {
						continue;
					}
				}
			}
			short command = handleMenuInput();
			// Each exit code sets the next state and a peerCommand that two-player mode passes to
			// setState. -127 goes to state 8 with 1, -123 goes to state 2 with 2, -124 goes to
			// state 13 with 3, and -122 goes to state 8 with 0.
			switch (command) {
			case -127:
				nextState = 8;
				peerCommand = 1;
				running = false;
				break;
			case -123:
				nextState = 2;
				peerCommand = 2;
				running = false;
				break;
			case -124:
				nextState = 13;
				peerCommand = 3;
				running = false;
				break;
			case -122:
				nextState = 8;
				running = false;
				break;
			case -64:
				if (waitForSignal()) {
					peerCommand = 2;
					nextState = 6;
					running = false;
				}
				break;
			case -3:
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					playSound(5);
				} else {
					stopSound();
				}
				break;
			case -2:
				vibrate = !vibrate;
				vibrateIfEnabled();
			}
			if (running) {
				waitFrame();
			}
		}
		resetState((byte) 0);
		if (soundEnabled) {
			stopSound();
			if (musicMode) {
				playSound(0);
			}
		}
		if (twoPlayer) {
			setState((byte) peerCommand);
		}
		startTime = startTime + (System.currentTimeMillis() - oldStartTime);
	}

    /**
     * Runs the main menu. It loads the background, clears unlocked and calls playMenuEffect when
     * sound is on. Then it handles one input event per frame until an event picks the next state
     * or openUrl succeeds. Sound is stopped on a normal exit.
     */
    private void runMainMenu() {

        linkIconStep = -1;
        bonusUnlocked = false;
        musicMode = false;
        if (bluetoothAvailable && Level.postState) {
            link.close();
        }

        backgroundImage = null;
        try {
            // Falls back to /or.png when /or1.png fails or loads as null. backgroundImage stays null
            // if both fail.
            backgroundImage = copyImage(ResourceLoader.loadImage("/or1.png"));
        } catch (Exception e) {
        }

        if (backgroundImage == null) {
            try {
                backgroundImage = copyImage(ResourceLoader.loadImage("/or.png"));
            } catch (Exception e) {
            }
        }

        int idx = 0;
        while (idx < unlocked.length) {
            unlocked[idx] = false;
            idx++;
        }

        loadSprites();
        loadHelpTexts();

        setScreen((byte) 0);

        if (soundEnabled) {
            playMenuEffect();
        }

        boolean keepRunning = true;
        byte pickedLevel = 0;
        hardMode = false;
        twoPlayer = false;

        difficulty = 0;

        while (keepRunning) {
            if (gameOver2) {

                // Once poll returns true, drawHud stays true until event -126 clears it,
                // so later calls pass true.
                if (InputFilter.poll(true & drawHud)) {
                    drawHud = true;
                    if (!gameOver2) {

                        activeTable[4][1] = 0;
                        activeTable[0][1] = 0;

                        try {

                            if (extraRecord != null) {
                                activeTable[117] = extraRecord;
                            }

                            if (hasSave) {
                                activeTable[117][1] = 1;
                            }

                            activeTable[4][1] = 0;
                            activeTable[2][1] = 1;
                            int passCount = monsterSlots[0];

                            if (passCount > 0) {
                                activeTable[3][1] = 1;
                                activeTable[22][1] = 1;
                            } else {
                                activeTable[3][1] = 0;
                                activeTable[22][1] = 0;
                            }

                            int p = 0;
                            int ti = 6;

                            while (p < passCount + 1) {
                                activeTable[activeTable[3][ti]][1] = 1;
                                p++;
                                ti++;
                            }

                            int len = activeTable[3].length;

                            while (ti < len) {
                                activeTable[activeTable[3][ti]][1] = 0;
                                ti++;
                            }
                        } catch (Exception e) {
                        }

                        buildRoute();
                    }
                }

                if (InputFilter.isBusy()) {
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

                    // True if any flag in activeFlags2 is set.
                    while (ai < activeFlags2.length) {
                        anyActive |= activeFlags2[ai];
                        ai++;
                    }

                    // keep waiting while nothing is pressed and the popup still has work
                    if (!anyActive && InputFilter.isWaiting()) {
                        continue;
                    }
                }
            }

            short evt = handleMenuInput();

            switch (evt) {
                case -64: {

                    if (!waitForSignal()) {
                        break;
                    }

                    nextState = 6;
                    keepRunning = false;
                    break;
                }
                case -2: {
                    vibrate = !vibrate;
                    vibrateIfEnabled();
                    break;
                }
                case -3: {
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        playMenuEffect();
                    } else {
                        stopSound();
                    }
                    break;
                }
                case -55: {
                    showAllRecords();
                    break;
                }
                case -54: {
                    showRecords();
                    break;
                }
                case -118: {

                    // The stored setting is scaled by ten, so 5 gives a volume of 50. A setting of
                    // 0 also turns sound off and records 0 in activeTable[11][2]. Any other value
                    // turns sound back on and records 1 only if it was off.
                    SoundPlayer.volume = activeTable[25][3] * 10;
                    SoundPlayer.applyVolume();

                    if (activeTable[25][3] == 0) {
                        soundEnabled = false;
                        stopSound();
                        activeTable[11][2] = 0;
                    } else if (!soundEnabled) {
                        soundEnabled = true;
                        playMenuEffect();
                        activeTable[11][2] = 1;
                    }
                    break;
                }
                case -125: {

                    if (openUrl()) {
                        return;
                    }
                    break;
                }
                case -119: {
                    musicMode = !musicMode;
                    break;
                }
                // single-player levels: the count of fall-throughs gives the level index
                case 33:
                    pickedLevel++;
                case 32:
                    pickedLevel++;
                case 31:
                    pickedLevel++;
                case 30:
                    pickedLevel++;
                case 29:
                    pickedLevel++;
                case 28:
                    pickedLevel++;
                case 27:
                    pickedLevel++;
                case 26:
                    pickedLevel++;
                case 25:
                    pickedLevel++;
                case 24:
                    pickedLevel++;
                case 23:
                    pickedLevel++;
                case 22:
                    pickedLevel++;
                case 21:
                    pickedLevel++;
                case 20:
                    pickedLevel++;
                case 19:
                    pickedLevel++;
                case 18:
                    pickedLevel++;
                case 17:
                    pickedLevel++;
                case 16:
                    pickedLevel++;
                case 15:
                    pickedLevel++;
                case 14:
                    pickedLevel++;
                case 13:
                    pickedLevel++;
                case 12:
                    pickedLevel++;
                case 11:
                    pickedLevel++;
                case 10:
                    pickedLevel++;
                case 9:
                    pickedLevel++;
                case 8:
                    pickedLevel++;
                case 7:
                    pickedLevel++;
                case 6:
                    pickedLevel++;
                case 5:
                    pickedLevel++;
                case 4:
                    pickedLevel++;
                case 3:
                    pickedLevel++;
                case 2:
                    pickedLevel++;
                case 1:
                    pickedLevel++;
                // Each case above falls through and adds one, so from a zero start case k arrives
                // here with pickedLevel equal to k; case 5 gives 5.
                case 0: {
                    if (chooseDifficulty()) {
                        twoPlayer = false;
                        phase = 0;
                        heroCount = 1;
                        seedRandom();
                        levelIndex = pickedLevel;
                        resetState((byte) 0);
                        initTable();
                        nextState = 8;
                        keepRunning = false;
                    }
                    break;
                }
                // two-player levels; from 68 on the index is shifted down by another 34
                case 80:
                    pickedLevel++;
                case 79:
                    pickedLevel++;
                case 78:
                    pickedLevel++;
                case 77:
                    pickedLevel++;
                case 76:
                    pickedLevel++;
                case 75:
                    pickedLevel++;
                case 74:
                    pickedLevel++;
                case 73:
                    pickedLevel++;
                case 72:
                    pickedLevel++;
                case 71:
                    pickedLevel++;
                case 70:
                    pickedLevel++;
                case 69:
                    pickedLevel++;
                case 68:
                    pickedLevel++;
                    hardMode = true;
                case 67:
                    pickedLevel++;
                case 66:
                    pickedLevel++;
                case 65:
                    pickedLevel++;
                case 64:
                    pickedLevel++;
                case 63:
                    pickedLevel++;
                case 62:
                    pickedLevel++;
                case 61:
                    pickedLevel++;
                case 60:
                    pickedLevel++;
                case 59:
                    pickedLevel++;
                case 58:
                    pickedLevel++;
                case 57:
                    pickedLevel++;
                case 56:
                    pickedLevel++;
                case 55:
                    pickedLevel++;
                case 54:
                    pickedLevel++;
                case 53:
                    pickedLevel++;
                case 52:
                    pickedLevel++;
                case 51:
                    pickedLevel++;
                case 50:
                    pickedLevel++;
                case 49:
                    pickedLevel++;
                case 48:
                    pickedLevel++;
                case 47:
                    pickedLevel++;
                case 46:
                    pickedLevel++;
                case 45:
                    pickedLevel++;
                case 44:
                    pickedLevel++;
                case 43:
                    pickedLevel++;
                case 42:
                    pickedLevel++;
                case 41:
                    pickedLevel++;
                case 40:
                    pickedLevel++;
                case 39:
                    pickedLevel++;
                case 38:
                    pickedLevel++;
                case 37:
                    pickedLevel++;
                case 36:
                    pickedLevel++;
                case 35:
                    pickedLevel++;
                // Case k in 34..80 adds k - 34 on the way down, so 40 gives 6. Entering at 68 or
                // above also sets hardMode, and the 34 subtracted below maps 68..80 onto
                // 0..12.
                case 34: {
                    if (!chooseDifficulty()) {
                        break;
                    }
                    levelIndex = pickedLevel;
                    if (hardMode) {
                        levelIndex -= 34;
                    }
                    phase = 0;
                    twoPlayer = true;
                    heroCount = 2;

                    if (!waitForReady()) {
                        twoPlayer = false;
                        hardMode = false;
                        link.close();
                        break;
                    }

                    runStartupSequence();
                    syncState();
                    resetState((byte) 0);
                    initTable();
                    nextState = 8;
                    keepRunning = false;
                    break;
                }
                case -116: {
                    phase = 1;
                    twoPlayer = true;
                    heroCount = 2;

                    if (!searchForPeer()) {

                        twoPlayer = false;
                        hardMode = false;
                        link.close();
                        break;
                    }

                    runStartupSequence();
                    syncState();
                    resetState((byte) 0);
                    initTable();
                    nextState = 8;
                    keepRunning = false;
                    break;
                }
                case -127: {
                    resetState((byte) 0);
                    levelIndex = monsterSlots[0];
                    difficulty = monsterSlots[1];
                    twoPlayer = false;
                    phase = 0;
                    heroCount = 1;
                    seedRandom();
                    initTable();
                    nextState = 8;
                    keepRunning = false;
                    break;
                }
                case -126: {
                    drawHud = false;
                    InputFilter.open();
                    break;
                }

                case -120: {
                    pressedIndex = 0;
                    while (pressedIndex != -1) {
                        switch (pressedIndex) {
                            case 0: {

                                if (activeFlags2[5]) {
                                    activeFlags2[5] = false;
                                    pressedIndex = -1;
                                } else if (activeFlags2[4]) {
                                    activeFlags2[4] = false;
                                    pressedIndex = 1;
                                    monsterSlots[0] = 0;
                                    saveRecord("TNK1");
                                    activeTable[3][1] = 0;
                                }
                                break;
                            }
                            case 1: {

                                if (activeFlags2[4]) {
                                    activeFlags2[4] = false;
                                    pressedIndex = -1;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        waitFrame();
                    }

                    pressedIndex = -1;
                    break;
                }
                default:
                    break;
            }

            if (keepRunning) {
                waitFrame();
            }
        }

        stopSound();
    }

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

    public final void showNotify() {
        try {
            super.showNotify();
            waitFrame();
        } catch (Exception e) {
        }
    }

    /**
     * Without menuTune, effect ids at or above menuEffect are ignored. With menuTune, the effect
     * played is menuEffect. With menuEffect 6, (7, false) does nothing and (3, true) plays 6. The
     * effects are loaded on first use.
     */
    private static void playEffect(int effectId, boolean menuTune) {
        if (!menuTune && effectId >= menuEffect) {
            return;
        }

        if (SoundPlayer.effectPlayers == null) {
            SoundPlayer.loadEffects(NET_Lizard.instance);
        }

        if (menuTune) {
            effectId = menuEffect;
        }

        SoundPlayer.playEffect(effectId);
    }

    /**
     * Effect ids at or above menuEffect are ignored.
     */
    private static void playSound(int effectId) {
        playEffect(effectId, false);
    }

    private static void releaseSound() {
        SoundPlayer.release();
    }

    private static void stopSound() {
        SoundPlayer.stop();
    }

    private final int updateClock() {
        Calendar cal = Calendar.getInstance();

        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);

        return 0;
    }
}
