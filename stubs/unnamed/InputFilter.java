// A stand-in for the purchase/registration service, which always answers unpaid.
// Billing is not rebuilt: the game stays in its demo state, and open() only shows a notice
// that buying is not available here. Nothing in the main code lifts the lock.
package unnamed;

import javax.microedition.lcdui.Graphics;

final class InputFilter {
    // The lock state; only code among the tests may change it.
    static boolean locked = true;

    private static GameScreen canvas;
    private static BitmapFont font;
    private static String[] lines;
    private static boolean showing;
    private static boolean closed;
    private static boolean swallowRelease;

    private static final String[] BUY = {
        "Full version", "", "Buying is not", "available here."
    };
    private static final String[] DEMO_END = {
        "End of the demo", "", "Buying is not", "available here."
    };

    static void init(GameScreen c, BitmapFont f) {
        canvas = c;
        font = f;
    }

    // Returns the lock state; the argument (the game's current state) is not used.
    static boolean update(boolean wasLocked) {
        return locked;
    }

    static boolean shouldQuit() {
        return false;
    }

    // Menu action -126: shows the notice.
    static void open() {
        show(BUY);
    }

    // At the end of a level in the demo: the game goes back to the menu; the notice says why.
    static void reset() {
        show(DEMO_END);
    }

    private static void show(String[] text) {
        lines = text;
        closed = false;
        showing = true;
    }

    // True once after the notice was closed.
    static boolean poll(boolean again) {
        if (!closed) {
            return false;
        }
        closed = false;
        return true;
    }

    static boolean isBusy() {
        return showing;
    }

    static boolean isWaiting() {
        return showing;
    }

    // Any key closes the notice; its release is swallowed too.
    static boolean keyPressed(int mappedKey) {
        if (!showing) {
            return false;
        }
        showing = false;
        closed = true;
        swallowRelease = true;
        return true;
    }

    static boolean keyReleased() {
        if (showing) {
            return true;
        }
        if (swallowRelease) {
            swallowRelease = false;
            return true;
        }
        return false;
    }

    static boolean draw(Graphics g) {
        if (!showing) {
            return false;
        }
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0x101828);
        g.fillRect(0, 0, w, h);
        g.setColor(0x8090a0);
        g.drawRect(4, 4, w - 9, h - 9);
        int step = font.getSpacing();
        int y = (h - step * (lines.length + 2)) >> 1;
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], w >> 1, y, 0x11);
            y += step;
        }
        font.drawString(g, "Any key closes", w >> 1, y + step, 0x11);
        return true;
    }
}
