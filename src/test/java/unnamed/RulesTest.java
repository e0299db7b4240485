/*
 * Checks GameScreen's play rules one method at a time through a Board handle. A Board reads fields
 * with get and num, writes them with set and invokes methods with call. The phone starts once for
 * the class, while each test gets a freshly loaded level whose arrays it edits in place: clear
 * empties cells and rebuilds the path grid, and put fills a unit slot. Each test then calls one
 * game method and asserts on the same arrays. The walk and steps helpers replay a found path cell
 * by cell so that route shape and length can be checked against hard walls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The play rules on a real level (map 0, difficulty 1, one player), with tiles and units placed
 * straight into the arrays. Cells are 9 pixels; a unit's position is its 2x2 body's top-left
 * cell * 9 + 9, so position / 9 is the body's bottom-right cell.
 */
public class RulesTest {
    /**
     * put converts cells to pixels as c * C + C, so cell 4 becomes 45.
     */
    static final int C = 9;

    /**
     * Bounds each test, so a game loop that never ends fails the test instead of hanging the
     * forked JVM.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * Reassigned by board() before each test; the arrays are the board's own, so writes through
     * them reach the game code.
     */
    Board b;
    byte[][] map;
    short[] posX, posY;
    byte[] type, facing;

    /**
     * The phone, one per JVM, starts once for the whole class; boards are then built per test.
     */
    @BeforeClass
    public static void phone() {
        Phone.toMenu();
    }

    @Before
    public void board() {
        // A fresh board for each test, so tile and unit edits don't carry over to the next test.
        b = Board.level(0, 1, false);
        map = (byte[][]) b.get("tileMap");
        posX = (short[]) b.get("posX");
        posY = (short[]) b.get("posY");
        type = (byte[]) b.get("unitTypes");
        facing = (byte[]) b.get("facing");
    }

    /** Empties the cells c0..c1 x r0..r1 and rebuilds the path grid. */
    void clear(int c0, int r0, int c1, int r1) {
        // Bounds are inclusive on both axes.
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                map[c][r] = 0;
            }
        }
        // The path grid is derived from the map, so findPath only sees the edits after this call.
        b.call("buildGrid");
    }

    /** Unit slot: type (0 hero), body top-left cell, facing; alive, unshielded, one hit point. */
    void put(int slot, int kind, int c, int r, int dir) {
        // Besides the slot's type, position and facing, the unit gets its type's speed, no shield,
        // one hit point (so one shot kills it) and no carried bonus (bombStuck -1).
        type[slot] = (byte) kind;
        posX[slot] = (short) (c * C + C);
        posY[slot] = (short) (r * C + C);
        facing[slot] = (byte) dir;
        ((byte[]) b.get("unitSpeed"))[slot] = ((byte[]) b.get("typeSpeeds"))[kind];
        ((short[]) b.get("shieldTicks"))[slot] = 0;
        ((byte[]) b.get("hitPoints"))[slot] = 1;
        ((byte[]) b.get("bombStuck"))[slot] = -1;
    }

    boolean hardWall(int c, int r) {
        // A hard wall has the solid bit 0x80 set without the breakable bit 0x40.
        short f = ((short[][]) b.get("tileFlags"))[4][map[c][r]];
        return (f & 0x80) != 0 && (f & 0x40) == 0;
    }

    /** Walks an encoded path from (x, y), checking the 2x2 body clears hard walls; the end cell. */
    int[] walk(byte[][] path, int x, int y) {
        // Direction codes 0 to 3 are down, left, up and right, as cell steps.
        int[][] d = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        for (byte[] run : path) {
            // Each run is {direction, count}.
            for (int i = 0; i < run[1]; i++) {
                x += d[run[0]][0];
                y += d[run[0]][1];
                for (int k = 0; k < 4; k++) {
                    // k walks the four cells of the body whose bottom-right cell is (x, y): (x,
                    // y), (x-1, y), (x, y-1) and (x-1, y-1).
                    int cx = x - (k & 1), cy = y - (k >> 1);
                    assertFalse("body on a wall at " + cx + "," + cy, hardWall(cx, cy));
                }
            }
        }
        // The cell where the body's bottom-right corner ends.
        return new int[] {x, y};
    }

    static int steps(byte[][] path) {
        int n = 0;
        for (byte[] run : path) {
            n += run[1];
        }
        return n;
    }

    byte[][] path(int x0, int y0, int x1, int y1, int clamp) {
        // Returns the route as runs, or null when there is none or the start already is the goal.
        // The last argument clamps the route to a share of its cells.
        return (byte[][]) b.call("findPath", x0, y0, x1, y1, clamp);
    }

    @Test
    public void findPathRoutesTheBodyAroundWallsAndClamps() {
        // real map: from spawn point 0 to the cell the goal seekers aim at, past hard walls
        byte[][] real = path(1, 1, 13, 25, 100);
        // Checks a route on the unedited map, which needs the map as loaded.
        assertArrayEquals(new int[] {13, 25}, walk(real, 1, 1));
        assertNull("already there", path(4, 4, 4, 4, 100));

        // a wall at column 6, rows 0..5: the 2x2 body must pass below row 6
        clear(0, 0, 14, 9);
        // Tile 6 is solid. With the body two cells tall, its bottom-right row must reach 7 to
        // clear the wall.
        for (int r = 0; r <= 5; r++) {
            map[6][r] = 6;
        }
        b.call("buildGrid");
        byte[][] full = path(2, 2, 10, 2, 100);
        assertArrayEquals(new int[] {10, 2}, walk(full, 2, 2));
        // The detour goes 5 down (row 2 to 7), 8 right (column 2 to 10) and 5 up: 18 steps.
        assertEquals("shortest detour", 18, steps(full));
        // The reverse search must find the same length, which holds only if the first search left
        // the grid unmarked.
        byte[][] back = path(10, 2, 2, 2, 100); // the grid must be clean for the next search
        assertArrayEquals(new int[] {2, 2}, walk(back, 10, 2));
        assertEquals(18, steps(back));
        // clamped to half of its 19 cells: the first 8 steps of the same route
        byte[][] half = path(2, 2, 10, 2, 50);
        assertEquals(8, steps(half));
        int[] end = walk(half, 2, 2);
        byte[][] prefix = new byte[full.length][];
        // Cuts the full route after 8 steps; if it starts with 5 down and then 8 right, the prefix
        // is 5 down and 3 right.
        for (int i = 0, left = 8; i < full.length; i++) {
            prefix[i] = new byte[] {full[i][0], (byte) Math.min(left, full[i][1])};
            left -= prefix[i][1];
        }
        assertArrayEquals(end, walk(prefix, 2, 2));

        // walled off below row 4 as well: no path, and the grid is clean for the next search
        for (int c = 6; c < 26; c++) {
            // With row 4 walled from column 6 on, the goal at (10, 2) is closed in by this wall
            // and column 6.
            map[c][4] = 6;
        }
        b.call("buildGrid");
        assertNull(path(2, 2, 10, 2, 100));
        // A reachable goal after the failed search shows that the failure also left the grid
        // clean.
        assertArrayEquals(new int[] {2, 8}, walk(path(2, 2, 2, 8, 100), 2, 2));
    }

    @Test
    public void isMoveBlockedProbesTheTwoCellsAhead() {
        clear(0, 0, 14, 9);
        // Position 45 / 9 = 5, so the probe cell (5, 5) is the body's bottom-right cell.
        put(0, 0, 4, 4, 0); // body 4..5 x 4..5, probed from cell (5, 5)
        // For directions down, left, up and right, a cell just outside the body on that side.
        int[][] ahead = {{4, 6}, {3, 4}, {4, 3}, {6, 4}};
        for (int d = 0; d < 4; d++) {
            for (int id : new int[] {1, 6}) { // breakable 0xC0, solid 0x80
                map[ahead[d][0]][ahead[d][1]] = (byte) id;
                for (int e = 0; e < 4; e++) {
                    // The last argument selects planning; a plan ignores the breakable tile 1 and
                    // is stopped only by the solid tile 6.
                    boolean move = (Boolean) b.call("isMoveBlocked", 0, e, 5, 5, false);
                    boolean plan = (Boolean) b.call("isMoveBlocked", 0, e, 5, 5, true);
                    assertEquals("dir " + e + " tile " + id + " ahead of " + d, e == d, move);
                    assertEquals("planning dir " + e + " tile " + id, e == d && id == 6, plan);
                }
                map[ahead[d][0]][ahead[d][1]] = 0;
            }
        }
    }

    @Test
    public void isMoveBlockedBySpawnPointsAndUnits() {
        byte[] spawn = (byte[]) b.get("spawnEffects");
        // Facing right from cell (11, 1). spawnEffects[1] at 91 marks the spawn point as active,
        // and -1 as idle.
        put(0, 0, 10, 0, 3); // two pixels short of spawn point 1 at cell (12, 0) after a step
        spawn[1] = 91;
        assertTrue("active spawn point", (Boolean) b.call("isMoveBlocked", 0, 3, 11, 1, false));
        spawn[1] = -1;
        assertFalse("idle spawn point", (Boolean) b.call("isMoveBlocked", 0, 3, 11, 1, false));

        clear(0, 0, 14, 9);
        put(0, 0, 4, 4, 3);
        put(1, 1, 9, 4, 1); // enemy three cells right, facing left
        // With the enemy's body at columns 9 to 10, the move is still free.
        assertFalse((Boolean) b.call("isMoveBlocked", 0, 3, 5, 5, false));
        posX[1] -= C;
        // One cell further left, at columns 8 to 9, the enemy blocks.
        assertTrue("enemy in the band ahead", (Boolean) b.call("isMoveBlocked", 0, 3, 5, 5, false));
        // The blocked field records that a unit, not a tile, refused the move.
        assertTrue("told apart as a unit", (Boolean) b.get("blocked"));
    }

    @Test
    public void moveUnitStopsFlushAtWallsAndAtUnitsAndSpawnPoints() {
        clear(0, 0, 14, 9);
        put(0, 0, 5, 4, 3);
        map[8][5] = 1; // breakable wall beside the lower half of the body
        // Position 61 puts the body over pixels 52 to 70, while the wall column 8 starts at pixel
        // 72.
        posX[0] = (short) (52 + C); // body's right edge two pixels short of it
        assertTrue((Boolean) b.call("moveUnit", 0, (byte) 3, 3));
        // A 3-pixel step would overlap the wall, so the unit moves only 2 pixels to 63 and the
        // call still returns true; the next call moves nothing and returns false.
        assertEquals("flush against the wall", 63, posX[0]);
        assertFalse((Boolean) b.call("moveUnit", 0, (byte) 3, 3));
        assertEquals(63, posX[0]);

        map[8][5] = 0;
        put(1, 1, 8, 4, 1);
        // The enemy's body starts 2 pixels after the hero's ends (83 - 9 = 74, against 63 + 9 =
        // 72).
        posX[1] = (short) (posX[0] + 2 * C + 2);
        // A unit refuses the whole step, with no partial move as at the wall.
        assertFalse((Boolean) b.call("moveUnit", 0, (byte) 3, 3));
        assertEquals(63, posX[0]);
        assertTrue("refused by a unit", (Boolean) b.get("blocked"));
        type[1] = -1;
        // A type of -1 frees the slot, so the full 3-pixel step to 66 goes through.
        assertTrue((Boolean) b.call("moveUnit", 0, (byte) 3, 3));
        assertEquals(66, posX[0]);

        byte[] spawn = (byte[]) b.get("spawnEffects");
        put(0, 0, 9, 0, 3);
        posX[0] = 97; // 20 pixels left of spawn point 1
        spawn[1] = 91;
        // An active spawn point refuses the move while blocked stays false, which keeps it apart
        // from a unit.
        assertFalse((Boolean) b.call("moveUnit", 0, (byte) 3, 3));
        assertFalse((Boolean) b.get("blocked"));
        assertEquals(97, posX[0]);
        spawn[1] = -1;
        assertTrue((Boolean) b.call("moveUnit", 0, (byte) 3, 3));
        assertEquals(100, posX[0]);
    }

    /** Fires the unit's shot and moves shots until it is gone or has turned; its slot. */
    int shoot(int unit) {
        // A projectileSpeed of 0 marks a free slot; fire is expected to take the first free one.
        byte[] used = (byte[]) b.get("projectileSpeed");
        int slot = 0;
        while (used[slot] != 0) {
            slot++;
        }
        b.call("fire", unit);
        byte[] dir = (byte[]) b.get("projectileDir");
        int d = dir[slot];
        // Stops when the slot is freed, when the shot changes direction, or after 40 moves.
        for (int i = 0; i < 40 && used[slot] != 0 && dir[slot] == d; i++) {
            b.call("moveEntities");
        }
        return slot;
    }

    @Test
    public void shotsPassSeeThroughBreakWallsAndStopAtSolid() {
        clear(0, 0, 14, 9);
        put(0, 0, 4, 8, 2); // facing up; its shots fly over columns 4 and 5
        // Comments give tile flags: 11 is water (0x90), 1 breakable (0xC0), 6 solid (0x80).
        map[4][6] = map[5][6] = 11; // 0x90: water
        map[4][3] = map[5][3] = 1; // 0xC0: breakable
        map[4][1] = map[5][1] = 6; // 0x80: solid
        byte[] used = (byte[]) b.get("projectileSpeed");
        byte[] blasts = (byte[]) b.get("blastKind");
        int slot = shoot(0);
        // The first shot crosses the water at row 6 and is stopped at row 3, breaking both of its
        // tiles.
        assertEquals(0, used[slot]);
        assertEquals("shot back", 0, ((byte[]) b.get("shotsInFlight"))[0]);
        assertEquals("broken", 0, map[4][3] + map[5][3]);
        assertEquals("water stays", 22, map[4][6] + map[5][6]);
        assertEquals("small blast", 0, blasts[0]);
        shoot(0);
        assertEquals(0, used[slot]);
        // The second shot passes the broken row and stops at row 1, leaving both solid tiles: 6 +
        // 6 = 12.
        assertEquals("solid stays", 12, map[4][1] + map[5][1]);

        // the base: the first shot breaks the wall in front of it, the second hits it
        clear(11, 20, 14, 22);
        // Facing down, the first shot empties row 23 in columns 12 and 13; the second reaches the
        // base and sets baseExploding[0].
        put(0, 0, 12, 21, 0);
        boolean[] hit = (boolean[]) b.get("baseExploding");
        shoot(0);
        assertFalse(hit[0]);
        assertEquals(0, map[12][23] + map[13][23]);
        shoot(0);
        assertTrue("base hit", hit[0]);
    }

    @Test
    public void deflectorTurnsShotsFromOneSideOnly() {
        clear(0, 0, 14, 9);
        ((short[][]) b.get("tileFlags"))[4][19] = 0x9A; // 0x80|0x10|0x08, 0x02: down shots, turn right
        map[5][5] = 19;
        map[4][5] = 6;
        // Facing down from the top, the shot enters the deflector at (5, 5) from above.
        put(0, 0, 4, 0, 0);
        int slot = shoot(0);
        assertEquals("turned right", 3, ((byte[]) b.get("projectileDir"))[slot]);
        assertTrue("still flying", ((byte[]) b.get("projectileSpeed"))[slot] != 0);
        // It turns at pixel 45, 45, where cell (5, 5) starts (5 * 9), and keeps flying right.
        assertEquals(45, ((short[]) b.get("projectileX"))[slot]);
        assertEquals(45, ((short[]) b.get("projectileY"))[slot]);

        // A shot coming up from below is not turned; it is stopped by the solid cell (4, 5) beside
        // it, and neither tile changes.
        put(0, 0, 4, 7, 2); // from below: not deflected, stopped by the solid side cell
        slot = shoot(0);
        assertEquals(2, ((byte[]) b.get("projectileDir"))[slot]);
        assertEquals(0, ((byte[]) b.get("projectileSpeed"))[slot]);
        assertEquals(19, map[5][5]);
        assertEquals(6, map[4][5]);
    }

    @Test
    public void shotsKillScoreAndDropOrAreStoppedByShieldsAndPassAllies() {
        clear(0, 0, 20, 9);
        byte[] hp = (byte[]) b.get("hitPoints");
        byte[] drops = (byte[]) b.get("bonusType");
        put(0, 0, 2, 4, 3);
        put(1, 1, 8, 4, 1);
        ((byte[]) b.get("bombStuck"))[1] = 0; // carries a bonus
        // The count is set by hand, since put does not touch enemiesAlive.
        b.set("enemiesAlive", 1);
        shoot(0);
        assertEquals("killed", -1, type[1]);
        // A type 1 kill at difficulty 1 scores 40.
        assertEquals(40, b.num("score"));
        assertEquals(0, b.num("enemiesAlive"));
        assertTrue("bonus dropped", drops[0] >= 0);
        // The carried bonus drops at the enemy's position minus one cell, the pixel where its body
        // starts.
        assertEquals(posX[1] - C, ((short[]) b.get("dropX"))[0]);

        put(1, 1, 8, 4, 1);
        ((short[]) b.get("shieldTicks"))[1] = 20; // just spawned: shielded
        // A shielded enemy keeps its slot and its hit point.
        shoot(0);
        assertEquals(1, type[1]);
        assertEquals(1, hp[1]);

        ((short[]) b.get("shieldTicks"))[1] = 0;
        // The shot of a type 2 enemy on the same row flies through enemy 1 and costs the hero a
        // life.
        put(2, 2, 14, 4, 1);
        byte[] lives = (byte[]) b.get("lives");
        int before = lives[0];
        shoot(2); // passes enemy 1, hits the hero
        assertEquals(1, type[1]);
        assertEquals(1, hp[1]);
        assertEquals(before - 1, lives[0]);
    }

    @Test
    public void pickAllowedIndexLeavesOutHeldAndCappedBonuses() {
        short[][] held = (short[][]) b.get("actionCounts");
        byte[][] effects = (byte[][]) b.get("activeEffects");
        byte[] drops = (byte[]) b.get("bonusType");
        // actionCounts[0][i] counts held bonus i and activeEffects[0][1..3] holds the running
        // timed effects; with these set, only bonuses 2 and 10 can still be drawn.
        held[0][1] = 4; // full upgrade: no more 1
        held[0][11] = 1; // 11 held: no 11 or 12
        effects[0][1] = 3; // three effects running: none of the timed ones
        effects[0][2] = 5;
        effects[0][3] = 6;
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 200; i++) {
            seen.add((int) (Byte) b.call("pickAllowedIndex"));
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(2, 10)), seen);
        // A kind already lying on the board is left out too; once both are out, -1 means none can
        // be drawn.
        drops[0] = 10; // one on the board already
        for (int i = 0; i < 20; i++) {
            assertEquals(2, (byte) (Byte) b.call("pickAllowedIndex"));
        }
        drops[1] = 2;
        assertEquals(-1, (byte) (Byte) b.call("pickAllowedIndex"));

        java.util.Arrays.fill(drops, (byte) 2); // every drop slot taken: a random drop waits
        clear(2, 2, 3, 3);
        // Kind -1 asks for a random drop, and the call returns false while every drop slot is
        // taken.
        assertFalse((Boolean) b.call("dropBonus", 2, 2, (byte) -1));
    }

    /** A drop of the kind in slot i, 'cells' to the right of the hero. */
    void drop(int i, int kind, int cells) {
        ((byte[]) b.get("bonusType"))[i] = (byte) kind;
        ((short[]) b.get("dropX"))[i] = (short) (posX[0] - C + cells * C);
        ((short[]) b.get("dropY"))[i] = (short) (posY[0] - C);
    }

    @Test
    public void pickUpsNeedAFreeEffectSlotUnlessFree() {
        short[][] held = (short[][]) b.get("actionCounts");
        byte[][] effects = (byte[][]) b.get("activeEffects");
        byte[] drops = (byte[]) b.get("bonusType");
        byte[] lives = (byte[]) b.get("lives");
        // The drop lies under the hero, so updatePlayer takes it: held[0][3] becomes 200 and the
        // effect lands in slot 1.
        drop(0, 3, 0);
        b.call("updatePlayer", 0);
        assertEquals(-1, drops[0]);
        assertEquals(200, held[0][3]);
        assertEquals(3, effects[0][1]);

        effects[0][2] = 6;
        effects[0][3] = 8; // all three slots taken
        int before = lives[0];
        drop(0, 9, 0); // timed: no room
        drop(1, 0, 0); // extra life: always
        drop(2, 0, 3); // too far away
        held[0][11] = 1;
        drop(3, 12, 1); // refused while 11 is held
        // Outcomes: 9 stays for lack of an effect slot, the extra life is taken, the drop 3 cells
        // away is out of reach, and 12 is refused while 11 is held.
        b.call("updatePlayer", 0);
        assertEquals(9, drops[0]);
        assertEquals(0, held[0][9]);
        assertEquals(-1, drops[1]);
        assertEquals(before + 1, lives[0]);
        assertEquals(0, drops[2]);
        assertEquals(12, drops[3]);
        assertEquals(0, held[0][12]);
        assertArrayEquals(new byte[] {-1, 3, 6, 8}, effects[0]);

        effects[0][3] = -1;
        drops[0] = -1;
        // Taking 7 puts it where 6 ran and resets held[0][6] to 0.
        drop(0, 7, 0); // 7 takes the place of 6
        b.call("updatePlayer", 0);
        assertEquals(0, held[0][6]);
        assertArrayEquals(new byte[] {-1, 3, 7, -1}, effects[0]);
    }

    @Test
    public void grenadeKillsEveryEnemyForScore() {
        put(1, 1, 2, 2, 0);
        put(2, 3, 20, 2, 0);
        ((byte[]) b.get("bombStuck"))[1] = 0;
        b.set("enemiesAlive", 2);
        drop(0, 2, 0);
        // Picking up bonus 2 kills every enemy but leaves the hero.
        b.call("updatePlayer", 0);
        assertEquals(-1, type[1]);
        assertEquals(-1, type[2]);
        assertEquals(0, type[0]);
        // At difficulty 1, type 1 scores 40 and type 3 scores 45.
        assertEquals("40 + 45", 85, b.num("score"));
        assertEquals(0, b.num("enemiesAlive"));
        byte[] drops = (byte[]) b.get("bonusType");
        assertEquals("grenade taken", -1, drops[0]);
        assertTrue("enemy 1's bonus", drops[1] >= 0);
        // Only enemy 1 carried a bonus; it drops at 27 - 9 = 18.
        assertEquals(2 * C, ((short[]) b.get("dropX"))[1]);
        assertEquals(-1, drops[2]);
    }

    @Test
    public void addScoreScalesWithDifficultyAndSkipsTwoPlayers() {
        b.set("difficulty", 0);
        b.call("addScore", (byte) 3);
        // Starting from 0: type 3 at difficulty 0 adds 33, type 1 at difficulty 2 adds 50, and
        // type 4 at difficulty 1 adds 50. In two-player play nothing is added.
        assertEquals(33, b.num("score"));
        b.set("difficulty", 2);
        b.call("addScore", (byte) 1);
        assertEquals(83, b.num("score"));
        b.set("difficulty", 1);
        b.call("addScore", (byte) 4);
        assertEquals(133, b.num("score"));
        b.set("twoPlayer", true);
        b.call("addScore", (byte) 4);
        assertEquals(133, b.num("score"));
    }

    @Test
    public void saveScoreAddsBonusesAndKeepsTheBest() {
        b = Board.level(5, 1, false);
        byte[] lives = (byte[]) b.get("lives");
        // With one life short the lives bonus is 400, against the 500 counted in LevelEndTest.
        lives[0] = (byte) (b.num("startLives") - 1); // one life lost
        b.set("score", (short) 100);
        b.set("startTime", 0L);
        b.set("nowTime", 2000L); // 5,000,000 / 2000 ms
        b.call("saveScore");
        assertTrue("level end shown", (Boolean) b.get("levelComplete"));
        // 100 of score plus 2500 of time bonus (5,000,000 / 2000), 400 and 70 make 3070.
        assertEquals(100 + 2500 + 400 + 70, GameScreen.getRecordScore(5));
        String date = GameScreen.getRecordDate(5);
        assertTrue(date, date.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1,
                Integer.parseInt(date.substring(3, 5)));

        b.set("score", (short) 0);
        // Without a time bonus the total is 470, below the stored 3070, so the record stays.
        b.set("nowTime", 10000000L); // no time bonus: 470 is not a new best
        b.call("saveScore");
        assertEquals(3070, GameScreen.getRecordScore(5));
        b.set("score", (short) 0);
        // With 0 ms played the time bonus is capped at 5000: 5000 + 400 + 70 = 5470.
        b.set("nowTime", 0L); // time bonus capped at 5000
        b.call("saveScore");
        assertEquals(5470, GameScreen.getRecordScore(5));

        b.set("levelComplete", false);
        ((boolean[]) b.get("baseExploding"))[0] = true; // base destroyed: nothing saved
        // With the base exploding, saveScore neither ends the level nor stores a score.
        b.call("saveScore");
        assertFalse((Boolean) b.get("levelComplete"));
        assertEquals(5470, GameScreen.getRecordScore(5));
    }

    @Test
    public void recordSlotsAndMonths() {
        byte[] slots = (byte[]) b.get("monsterSlots");
        byte[] saved = slots.clone();
        try {
            // Each level's record takes 26 bytes from dataOffset: a big-endian score, a length
            // byte, then the date's characters; 0xC350 is 50000.
            int at = b.num("dataOffset") + 7 * 26;
            byte[] rec = {(byte) 0xC3, 0x50, 3, 'a', 'b', 'c'};
            System.arraycopy(rec, 0, slots, at, rec.length);
            assertEquals(50000, GameScreen.getRecordScore(7));
            assertEquals("abc", GameScreen.getRecordDate(7));
            assertEquals(0, GameScreen.getRecordScore(8));
            assertEquals("", GameScreen.getRecordDate(6));
        } finally {
            // The record bytes are put back so that later tests see the slots as they were.
            System.arraycopy(saved, 0, slots, 0, saved.length);
        }
        for (int m = Calendar.JANUARY; m <= Calendar.DECEMBER; m++) {
            // monthNumber maps Calendar's months 0 to 11 onto 1 to 12.
            assertEquals(m + 1, b.call("monthNumber", m));
        }
    }

    @Test
    public void wrapTextFillsLinesCentresAndSplitsLongWords() {
        BitmapFont font = BitmapFont.getInstance();
        int max = font.stringWidth("mmmm mmmm mmmm") + 1; // room for three words of four
        b.set("wrapWidth", max);
        b.set("wrapLeft", 5);
        String w4 = "mmmm";
        String longWord = "mmmmmmmmmmmmmmmmmmmm"; // wider than a line, narrower than two
        // paragraphs end with CR LF, as in the game's texts
        b.call("wrapText", "|" + w4 + " " + w4 + " " + w4 + " " + w4 + "\r\n" + longWord + " x\r\n" + w4);
        // The first paragraph starts with '|' and is centred. Its lines hold as many words as fit
        // the width, so the four words give lines of three and one.
        String[] lines = (String[]) b.get("lines");
        int[] offsets = (int[]) b.get("lineOffsets");
        assertEquals(w4 + " " + w4 + " " + w4, lines[0]);
        assertEquals(w4, lines[1]);
        // The centre offset is left + (width - line width) >> 1, since - binds tighter than >>.
        assertEquals(5 + (max - font.stringWidth(lines[0]) >> 1), offsets[0]);
        assertEquals(5 + (max - font.stringWidth("mmmm") >> 1), offsets[1]);
        StringBuffer joined = new StringBuffer();
        for (int i = 2; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= max);
            assertEquals(5, offsets[i]);
            joined.append(lines[i]).append('/');
        }
        // Lines from the later paragraphs start at wrapLeft. The long word is split across lines
        // that each fit, and removing spaces and line breaks gives the text back.
        assertTrue(joined.toString(), lines.length >= 5 && lines[2].length() > 0);
        assertEquals(longWord + "x" + w4, joined.toString().replace(" ", "").replace("/", ""));
        assertEquals(w4 + "/", joined.substring(joined.length() - 5));
    }

    @Test
    public void demoLockShutsTheMenuRowsEvenWithProgress() {
        byte[] slots = (byte[]) b.get("monsterSlots");
        byte saved = slots[0];
        try {
            slots[0] = 3; // three levels passed
            b.set("bluetoothAvailable", true); // two-player possible
            // gameOver2 reports the demo, which keeps the rows shut even with progress and
            // Bluetooth.
            assertTrue("demo", (Boolean) b.get("gameOver2"));
            b.call("setScreen", (byte) 0);
            short[][] menu = (short[][]) b.get("mainMenu");
            assertEquals("two players, level select, continue, records off; buy on", "0 0 0 0 1",
                    menu[2][1] + " " + menu[3][1] + " " + menu[22][1] + " " + menu[117][1] + " " + menu[4][1]);
            short[] shown = (short[]) b.get("menuRows"); // [cursor, rows 1, 2, 4, 5, 117, ...]
            // Disabled rows keep their place in menuRows as -1 after the cursor at index 0.
            assertEquals("buy listed, two players and records skipped", "4 -1 -1",
                    shown[3] + " " + shown[2] + " " + shown[5]);
        } finally {
            slots[0] = saved;
        }
    }

    @Test
    public void randomBelowRunsInLockStepOnTheSharedTable() {
        Board a = new Board();
        Board c = new Board();
        int count = a.num("randomCount");
        for (int i = 0; i < 20; i++) {
            // Each seeding gives an odd step, and both step and index stay below the table size.
            a.call("seedRandom");
            assertTrue("odd step", (a.num("randomStep") & 1) == 1);
            assertTrue(a.num("randomStep") < count && a.num("randomIndex") < count);
        }
        int index = a.num("randomIndex"), step = a.num("randomStep");
        int[] table = (int[]) a.get("randomTable");
        int[] seq = new int[3 * count];
        for (int k = 0; k < seq.length; k++) {
            seq[k] = (Integer) a.call("randomBelow", 1 + k % 97);
            // Draw k reads table[(index + (k + 1) * step) % count] modulo the bound; with index 3,
            // step 5 and count 10, the first draw reads table[8]. long keeps the product from
            // overflowing.
            int at = (int) ((index + (long) (k + 1) * step) % count);
            assertEquals(Math.abs(table[at] % (1 + k % 97)), seq[k]);
        }
        a.set("randomIndex", index);
        a.set("randomStep", step);
        for (int k = 0; k < seq.length; k++) {
            // Board c is never seeded; it repeats the recorded draws after the index and step are
            // reset through a, so both boards read the same index, step and table.
            assertEquals("same draws on the other phone", seq[k], c.call("randomBelow", 1 + k % 97));
        }
    }
}
