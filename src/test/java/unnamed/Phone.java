package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The real MIDlet in MicroEmulator's device, headless: a 240x320 phone, record stores in memory.
 * One phone per JVM (surefire forks a JVM per test class). Keys go to GameScreen.keyPressed /
 * keyReleased; states are read from GameScreen's fields; frames from the emulator's display.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    static GameScreen screen;
    /** URLs the MIDlet asked the phone to open; with refuseUrls set the phone cannot open them. */
    static final List<String> urls = new Vector<String>();
    static volatile boolean refuseUrls;
    private static volatile int painted;
    private static volatile int[] last = new int[0];
    private static final NoUiDisplayComponent display = new NoUiDisplayComponent();

    /** Starts the MIDlet and returns once its GameScreen is current. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        display.addDisplayRepaintListener(img -> {
            int[] px = new int[img.getWidth() * img.getHeight()];
            img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            last = px;
            painted++;
        });
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                urls.add(url);
                if (refuseUrls) {
                    Phone.<RuntimeException>sneaky(new ConnectionNotFoundException(url));
                }
                return false;
            }
        };
        Common common = new Common(context);
        common.initParams(new Vector<String>(Arrays.asList("--resizableDevice", "240", "320",
                "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/jad/unnamed.jad", "unnamed.NET_Lizard")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                        true, false), J2SEDevice.class);
        common.initMIDlet(true);
        waitUntil("GameScreen current", () -> NET_Lizard.instance != null
                && Display.getDisplay(NET_Lizard.instance).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(NET_Lizard.instance).getCurrent();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** Starts the phone and answers splash, title and sound prompt (sound off): the main menu. */
    static void toMenu() {
        start();
        waitUntil("title prompt", () -> get("logo") != null && get("loadingImage") == null
                && is("footerDy", 0) && get("message2") != null);
        key(FIRE);
        waitUntil("sound prompt", () -> is("nextState", 9));
        key(RSOFT);
        waitMenu();
    }

    /** Waits until the main menu loop (state 2) runs on its root list. */
    static void waitMenu() {
        waitUntil("main menu", () -> is("nextState", 2) && get("activeTable") == get("mainMenu")
                && is("gameStatus", 0) && is("menuCursor", 0) && is("menuMode", 0));
    }

    /** The menu row under the cursor. */
    static int row() {
        short[] list = (short[]) get("menuRows");
        return list[list[0] + 1];
    }

    /** Moves the cursor down (wrapping) to the row, a mainMenu/pauseMenu row index. */
    static void moveTo(int row) {
        for (int i = 0; i < 20 && row() != row; i++) {
            key(DOWN);
        }
        if (row() != row) {
            throw new AssertionError("no row " + row + " in " + Arrays.toString((short[]) get("menuRows")));
        }
    }

    /** Moves to the row and fires it. */
    static void pick(int row) {
        moveTo(row);
        key(FIRE);
    }

    /** From the root menu: One player > New game > difficulty 0..2, then waits for play. */
    static void newGame(int difficulty) {
        pick(1);
        pick(21);
        waitUntil("difficulty list", () -> flag("busy"));
        moveTo(110 + difficulty);
        key(FIRE);
        waitPlay();
    }

    /** Waits until a level has loaded, its loading bar has run and play (state 8) goes on. */
    static void waitPlay() {
        waitUntil("level loading", () -> flag("animating"));
        waitUntil("play", () -> is("nextState", 8) && !flag("animating"));
    }

    /** In play: opens the pause menu. */
    static void pause() {
        key(RSOFT);
        waitUntil("pause menu", () -> is("nextState", 4) && get("activeTable") == get("pauseMenu"));
    }

    /**
     * Ends the level the short way: once an enemy is on the field, pauses, lets no more enemies
     * come, lays the bonus that destroys all enemies (type 2) under the player and resumes; the
     * game's own pickup and kill code then finish the level. Waits for "level complete".
     */
    static void winLevel() {
        waitUntil("an enemy", () -> num("enemiesAlive") > 0);
        pause();
        set("spawnsLeft", 0);
        ((short[]) get("dropX"))[9] = (short) (((short[]) get("posX"))[0] - num("cellWidth"));
        ((short[]) get("dropY"))[9] = (short) (((short[]) get("posY"))[0] - num("cellHeight"));
        ((short[]) get("dropTimers"))[9] = 300;
        ((byte[]) get("bonusType"))[9] = 2;
        key(RSOFT);
        waitUntil("level complete", () -> flag("levelComplete"));
    }

    /** Presses and releases a key; each edge is held for two painted frames. */
    static void key(int code) {
        hold(code, 2);
    }

    static void hold(int code, int frames) {
        screen.keyPressed(code);
        frames(frames);
        screen.keyReleased(code);
        frames(2);
    }

    /** Waits for n more paints (at most 3 s: some screens stop painting). */
    static void frames(int n) {
        int until = painted + n;
        long end = System.currentTimeMillis() + 3000;
        while (painted < until && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    /** Polls cond up to 20 s; an exception in cond (e.g. the MIDlet still starting) counts as false. */
    static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        RuntimeException last = null;
        while (true) {
            try {
                if (cond.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what, last);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A GameScreen field, static or not, by name. */
    static Object get(String name) {
        return get(GameScreen.class, name);
    }

    /** A static field of another class, e.g. MenuController's. */
    static Object get(Class<?> c, String name) {
        try {
            return field(c, name).get(c == GameScreen.class ? screen : null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(GameScreen.class, name).set(screen, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A numeric field as int. */
    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name, int value) {
        return num(name) == value;
    }

    static boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    private static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** The last painted frame, 0xAARRGGBB per pixel, row by row (240 a row). */
    static int[] frame() {
        return last;
    }

    /** How many different colours the last frame has. */
    static int colours() {
        return (int) Arrays.stream(last).distinct().count();
    }

    /** The one record of the store (null when the store or record is missing). */
    static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.getNextRecordID() - 1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
