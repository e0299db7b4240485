package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The enemies' state machines, stepped by runActions on a real level whose top ten rows are
 * emptied: type 1 hunts a player, 2 wanders, 3 seeks a base, 4 chases whichever is nearer.
 */
public class AiTest {
    static final int C = 9;

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    Board b;
    short[] posX, posY;
    byte[] type, facing, states;

    @BeforeClass
    public static void phone() {
        Phone.toMenu();
    }

    void board(boolean two) {
        b = Board.level(0, 1, two);
        byte[][] map = (byte[][]) b.get("tileMap");
        for (int c = 0; c < 26; c++) {
            for (int r = 0; r < 10; r++) {
                map[c][r] = 0;
            }
        }
        b.call("buildGrid");
        b.set("maxPathLen", 100); // whole routes
        posX = (short[]) b.get("posX");
        posY = (short[]) b.get("posY");
        type = (byte[]) b.get("unitTypes");
        facing = (byte[]) b.get("facing");
        states = (byte[]) b.get("states");
    }

    /** Unit slot of a type at a body top-left cell, facing dir, in state 0. */
    void put(int slot, int kind, int c, int r, int dir) {
        type[slot] = (byte) kind;
        posX[slot] = (short) (c * C + C);
        posY[slot] = (short) (r * C + C);
        facing[slot] = (byte) dir;
        states[slot] = 0;
        ((byte[]) b.get("unitSpeed"))[slot] = ((byte[]) b.get("typeSpeeds"))[kind];
    }

    /** The cell an encoded route ends on, from its unit's cell. */
    int[] end(int slot) {
        int x = posX[slot] / C, y = posY[slot] / C;
        int[][] d = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        for (byte[] run : ((byte[][][]) b.get("paths"))[slot]) {
            x += d[run[0]][0] * run[1];
            y += d[run[0]][1] * run[1];
        }
        return new int[] {x, y};
    }

    /** How many shots of the owner fly; all must fly the owner's way. */
    int shots(int owner) {
        byte[] used = (byte[]) b.get("projectileSpeed");
        byte[] from = (byte[]) b.get("projectileOwner");
        byte[] dir = (byte[]) b.get("projectileDir");
        int n = 0;
        for (int i = 0; i < used.length; i++) {
            if (used[i] != 0 && from[i] == owner) {
                assertEquals(facing[owner], dir[i]);
                n++;
            }
        }
        return n;
    }

    @Test
    public void eachTypeRunsItsOwnRoutine() {
        board(false);
        b.set("chaseLimit", 5);
        put(0, 0, 2, 2, 0); // the hero
        put(1, 1, 2, 8, 2);
        put(2, 2, 16, 6, 3);
        put(3, 3, 20, 2, 0);
        put(4, 4, 10, 2, 1); // 8 cells from the hero, more than 20 from the base
        b.call("runActions");
        byte[][][] paths = (byte[][][]) b.get("paths");
        assertEquals(1, states[1]);
        assertArrayEquals("hunter: to the hero", new int[] {3, 3}, end(1));
        assertEquals(1, states[3]);
        assertArrayEquals("seeker: to the base", new int[] {13, 25}, end(3));
        assertEquals(1, states[4]);
        assertArrayEquals("chaser: the nearer hero, cut to chaseLimit", new byte[][] {{1, 5}}, paths[4]);
        assertEquals("wanderer: no route, just goes", 0, states[2]);
        assertNull(paths[2]);
        assertEquals(16 * C + C + 3, posX[2]);

        b.call("runActions"); // first segment loaded
        assertEquals(2, states[1]);
        assertEquals(2, facing[1]);
        assertEquals(6, ((short[]) b.get("cellsLeft"))[1]);
    }

    @Test
    public void hunterWalksItsRouteAndShootsWhenTheHeroBlocksIt() {
        board(false);
        put(0, 0, 2, 2, 0); // shielded since loading: shots stop at it
        put(1, 1, 2, 8, 3);
        int y = posY[1];
        for (int i = 0; i < 200 && states[1] != 4; i++) { // a frame's shots, reloads and moves
            b.call("moveEntities");
            b.call("tickCooldowns");
            b.call("runActions");
            assertTrue("never back or faster than its speed", posY[1] <= y && y - posY[1] <= 2);
            y = posY[1];
            assertEquals("straight up", 3 * C, posX[1]);
        }
        assertEquals("blocked by the hero, fired", 4, states[1]);
        assertEquals(1, shots(1));
        assertEquals("stopped where the band it probes reaches the hero", 6 * C + C, posY[1]);
    }

    @Test
    public void wandererShootsWallsButTurnsFromUnits() {
        board(false);
        byte[][] map = (byte[][]) b.get("tileMap");
        put(2, 2, 16, 6, 3);
        map[18][7] = 1;
        b.call("runActions");
        assertEquals("blocked by a wall", 1, states[2]);
        b.call("runActions");
        assertEquals(1, shots(2));
        assertEquals(2, states[2]);

        board(false);
        put(2, 2, 16, 6, 3);
        put(3, 3, 18, 6, 0);
        b.call("runActions");
        assertEquals(0, shots(2));
        assertEquals(0, states[2]);
        assertTrue("turned away", facing[2] != 3);
        assertEquals(17 * C, posX[2]);
    }

    @Test
    public void targetsSwitchWhenTheFirstIsGone() {
        board(true); // hard mode, two players: heroes at (8, 24) and (16, 24), bases at columns 4 and 20
        boolean[] done = (boolean[]) b.get("baseDestroyed");
        put(2, 1, 2, 2, 0);
        put(3, 3, 12, 2, 0);
        b.call("runActions");
        assertArrayEquals(new int[] {9, 25}, end(2));
        assertArrayEquals(new int[] {5, 25}, end(3));

        type[0] = -1; // hero 0 out
        done[0] = true; // base 0 falling
        states[2] = 0;
        states[3] = 0;
        b.call("runActions");
        assertArrayEquals(new int[] {17, 25}, end(2));
        assertArrayEquals(new int[] {21, 25}, end(3));
    }
}
