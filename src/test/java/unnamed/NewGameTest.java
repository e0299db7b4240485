/*
 * Starts a new game on each of the three difficulties, going back to the main menu through the
 * pause menu between them. For each one it checks level 1 and the length of its enemy queue. On
 * the last game it then checks three kinds of play: a shot breaks the nearest brick wall above the
 * tank, holding LEFT moves the tank, and some enemy unit changes position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a new game on each difficulty loads level 1 and plays: fire breaks walls, moves, enemies. */
public class NewGameTest {

    @Test
    public void threeDifficultiesLoadLevelOneAndPlay() {
        Phone.toMenu();
        for (int d = 0; d < 3; d++) {
            // After the first game, the pause menu's row 6 returns to the main menu before the
            // next new game.
            if (d > 0) {
                Phone.pause();
                Phone.pick(6);
                Phone.waitMenu();
            }
            Phone.newGame(d);
            assertEquals("difficulty", d, Phone.num("difficulty"));
            assertEquals("level 1", 0, Phone.num("levelIndex"));
            // Queue length grows by two per difficulty: 8, 10, 12.
            assertEquals("enemies of level 1 at this difficulty", 8 + 2 * d,
                    ((byte[]) Phone.get("spawnQueue")).length);
        }

        // The tank starts facing up; the first solid tile above it must break under fire.
        byte[][] map = (byte[][]) Phone.get("tileMap");
        // Row 4 of tileFlags holds the flags per tile id: 0x80 marks a solid tile and 0x40 a
        // breakable one.
        short[] flags = ((short[][]) Phone.get("tileFlags"))[4];
        int cw = Phone.num("cellWidth");
        // Pixel position minus the map offset, divided by the cell width, gives the tank's cell.
        int col = (((short[]) Phone.get("posX"))[0] - Phone.num("offsetX")) / cw;
        int row = (((short[]) Phone.get("posY"))[0] - Phone.num("offsetY")) / cw;
        int wall = row - 1;
        // Climbs up the column until the first solid tile, stopping at row 0 if there is none.
        while (wall > 0 && (flags[map[col][wall]] & 0x80) == 0) {
            wall--;
        }
        assertTrue("a brick wall above the tank", (flags[map[col][wall]] & 0x40) != 0);
        int w = wall;
        // Fires until the tile is 0 (empty), giving up after 20 presses so that a wall that never
        // breaks fails the assert instead of looping.
        for (int i = 0; i < 20 && map[col][w] != 0; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals("the wall broke", 0, map[col][w]);

        short x0 = ((short[]) Phone.get("posX"))[0];
        Phone.hold(Phone.LEFT, 10);
        assertTrue("the tank moved left", ((short[]) Phone.get("posX"))[0] < x0);

        Phone.waitUntil("an enemy", () -> Phone.num("enemiesAlive") > 0);
        // The position arrays are live, so copies are taken as the baseline.
        short[] ex = ((short[]) Phone.get("posX")).clone();
        short[] ey = ((short[]) Phone.get("posY")).clone();
        byte[] alive = (byte[]) Phone.get("unitTypes");
        Phone.waitUntil("an enemy moves", () -> {
            // Slot 0 is the player, so only slots from 1 are enemies; a negative type marks an
            // empty slot.
            for (int k = 1; k < alive.length; k++) {
                if (alive[k] >= 0 && (((short[]) Phone.get("posX"))[k] != ex[k]
                        || ((short[]) Phone.get("posY"))[k] != ey[k])) {
                    return true;
                }
            }
            return false;
        });
    }
}
