package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas: full screen from construction on, so that getWidth/getHeight in the
 * subclass constructor already give the whole display.
 */
public abstract class BaseCanvas extends Canvas {

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Device key code to the game's codes: -1 up, -2 down, -3 left, -4 right, -5 fire,
     * -6 left soft, -7 right soft; '0'..'9', '*' and '#' stay as they are. MicroEmulator's
     * devices already send these codes (arrows, Enter = select, F1/F2 = soft keys), so they
     * pass unchanged; any other key gives 0.
     */
    static int mapKey(int keyCode) {
        if (keyCode >= -7 && keyCode <= -1) {
            return keyCode;
        }
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        return 0;
    }

    private static Image shadeRow;
    private static int shadeArgb;

    /**
     * Fills the rectangle with rgb at alpha/255 opacity. A one-line ARGB image (kept for the
     * next call of the same width and colour) is drawn once per line: drawImage blends and
     * keeps clip and translation, MicroEmulator's drawRGB does neither.
     */
    static void drawShade(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int argb = (alpha << 24) | (rgb & 0xFFFFFF);
        if (shadeRow == null || shadeRow.getWidth() != w || shadeArgb != argb) {
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = argb;
            }
            shadeRow = Image.createRGBImage(row, w, 1, true);
            shadeArgb = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawImage(shadeRow, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }
}
