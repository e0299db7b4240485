package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's text font: the platform's bold system font, plus lineSpacing pixels per line. */
final class BitmapFont {

    private static BitmapFont shared;

    /** Text colour as 0xRRGGBB; -1 = white. */
    int color = -1;
    /** Extra pixels below each line, counted in getHeight(). */
    int lineSpacing = 2;

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** The shared font; the names are not used, there is one font. */
    static BitmapFont load(String a, String b) {
        return getInstance();
    }

    static BitmapFont getInstance() {
        if (shared == null) {
            shared = new BitmapFont();
        }
        return shared;
    }

    int charWidth(char c) {
        return font.charWidth(c);
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Line height including lineSpacing. */
    int getHeight() {
        return font.getHeight() + lineSpacing;
    }

    /** Line pitch. */
    int getSpacing() {
        return getHeight();
    }

    /** Anchors as in Graphics.drawString (20 TOP|LEFT, 0x11 TOP|HCENTER). */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color == -1 ? 0xFFFFFF : color);
        g.drawString(s, x, y, anchor);
    }
}
