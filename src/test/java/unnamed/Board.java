package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A GameScreen of the tests' own (its thread never runs; Phone must have started the device) and
 * reflection on its private members. level() loads a map the way a single-player new game does.
 */
final class Board {
    final GameScreen g;

    Board() {
        g = new GameScreen();
        set("font", BitmapFont.load("1", "1"));
        call("loadRandomTable");
        call("computeLayout");
    }

    /** Map n (hard mode: map_0_n, two heroes) at the given difficulty, random seed fixed. */
    static Board level(int map, int difficulty, boolean two) {
        Board b = new Board();
        b.set("twoPlayer", two);
        b.set("hardMode", two);
        b.set("heroCount", two ? 2 : 1);
        b.set("phase", (byte) 0);
        b.set("difficulty", difficulty);
        b.set("levelIndex", (byte) map);
        b.set("randomIndex", 0);
        b.set("randomStep", 37);
        b.call("initTable");
        return b;
    }

    Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(g, args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    Object get(String name) {
        try {
            return field(name).get(g);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(g, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    private static Field field(String name) throws IllegalAccessException {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name);
        }
    }
}
