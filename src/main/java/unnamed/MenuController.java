package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The records sub-screen (menu actions -54 and -55): one row per level with its name, record
 * score and date, in the band between the menu header and footer. Up/down (or 2/8) scroll;
 * the right soft key or fire closes it. While open it takes all keys and draws the whole frame.
 */
final class MenuController {
    private static GameScreen canvas;
    private static BitmapFont font;
    private static Image background;
    private static boolean open;
    private static boolean swallowRelease;
    private static int top;
    private static int height;
    private static int first;

    static void init(GameScreen c, BitmapFont f) {
        canvas = c;
        font = f;
    }

    // Opens the screen in the band from top, height pixels high.
    static void openAt(int bandTop, int bandHeight) {
        top = bandTop;
        height = bandHeight;
        first = 0;
        open = true;
    }

    static void setBackground(Image img) {
        background = img;
    }

    static boolean keyPressed(int mappedKey) {
        if (!open) {
            return false;
        }
        switch (mappedKey) {
        case -1:
        case '2':
            first--;
            break;
        case -2:
        case '8':
            first++;
            break;
        case -5:
        case -7:
            open = false;
            swallowRelease = true;
            background = null;
            break;
        default:
            break;
        }
        return true;
    }

    static boolean keyReleased() {
        if (open) {
            return true;
        }
        if (swallowRelease) {
            swallowRelease = false;
            return true;
        }
        return false;
    }

    static boolean draw(Graphics g) {
        if (!open) {
            return false;
        }
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setClip(0, top, w, height);
        if (background != null) {
            g.drawImage(background, 0, h - background.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        // Each level takes one line, or two when name, score and date do not fit side by side.
        int count = GameScreen.getLevelCount();
        int step = font.getSpacing();
        int rows = 0;
        for (int i = 0; i < count; i++) {
            rows += rowLines(i, w - 8);
        }
        if (first > rows - height / step) {
            first = rows - height / step;
        }
        if (first < 0) {
            first = 0;
        }
        g.setClip(0, 0, w, h);
        // Only lines wholly inside the band are drawn.
        int line = -first;
        for (int i = 0; i < count; i++) {
            String right = scoreAndDate(i);
            drawLine(g, canvas.levelName(i), 4, line, step);
            line += rowLines(i, w - 8) - 1;
            drawLine(g, right, w - 4 - font.stringWidth(right), line, step);
            line++;
        }
        canvas.drawHeader(g);
        return true;
    }

    private static void drawLine(Graphics g, String s, int x, int line, int step) {
        if (line >= 0 && (line + 1) * step <= height) {
            font.drawString(g, s, x, top + line * step, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static String scoreAndDate(int i) {
        return GameScreen.getRecordScore(i) + "  " + GameScreen.getRecordDate(i);
    }

    private static int rowLines(int i, int width) {
        int need = font.stringWidth(canvas.levelName(i) + "  " + scoreAndDate(i));
        return need > width ? 2 : 1;
    }
}
