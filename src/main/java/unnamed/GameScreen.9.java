package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    int frameCounter;
    int fracTicks;
    int animFrame2;
    int keyState;
    int lastTick;
    Level level2;
    byte[] buffer;
    int listStart;
    int[] entityFlags;
    int bonus;
    String[] labels;
    static boolean hardMode;
    boolean tiled;
    boolean dimmed;
    boolean[] flags;
    int delayTicks;
    boolean gameOver;
    byte nextState;
    boolean canUndo;
    int difficulty1;
    static int screenHeight;
    int animFrame;
    byte[] lives;
    int menuSel;
    boolean busy2;
    long startTime;
    boolean drawReady;
    byte[] blockedIds;
    Image cursorImg;
    int cardOffsetX;
    int mapRows;
    int mapCols;
    String[][] nameTable;
    byte fallbackId;
    long nowTime;
    int marginX;
    int marginY;
    boolean hasHelp;
    int fontScale;
    Image[] cardImages;
    boolean compactLayout;
    String[] strings;
    short drawCount;
    int[] drawIds;
    int[] drawPosX;
    int[] drawPosY;
    boolean levelSelect;
    boolean debug;
    int titleX;
    int countdown;
    byte phase;
    Image[] spriteImgs;
    int codeLength;
    static int screenWidth;
    int centerX;
    static int unitDiv;
    short[][] actionCounts;
    int exitState;
    short[][] tileFlags;
    short[][] glyphMetrics;
    BitmapFont font;
    Image bgImage;
    int bgHeight;
    int bgWidth;
    int barH;
    Image loadingImage;
    short[][] fontMetrics;
    int musicCount;
    static byte animPhase;
    Image logo;
    String message2;
    short barW;
    long frameStart;
    Image footer;
    int footerDx;
    int footerDy;
    long elapsed;
    byte[] cellIdx;
    long lastNet;
    int loaderWidth;
    int exitX;
    int exitY;

    /**
     * This joins every string in row i of nameTable. It returns "" when the table or the row is
     * null.
     */
    final String stateToString(int i) {
        if (nameTable != null && nameTable[i] != null) {
            String s = "";
            for (int j = 0; j < nameTable[i].length; j++)
                s = s + nameTable[i][j];
            return s;
        }
        return "";
    }
    private void receiveData() {
        // busy2 stays true for the whole exchange, and lastNet records when it started.
        busy2 = true;
        lastNet = UnDemo.currentTimeMillis();
        try {
            level2.connection.receive(buffer);
        }
        catch (Exception exception) {
            // On any failure the link is dropped, and lastNet holds musicCount / unitDiv instead
            // of a time.
            level2.disconnect();
            lastNet = musicCount / unitDiv;
        }
        busy2 = false;
    }

    private void sendData() {
        busy2 = true;
        lastNet = UnDemo.currentTimeMillis();
        try {
            level2.connection.send(buffer);
        }
        catch (Exception exception) {
            level2.disconnect();
            lastNet = musicCount / unitDiv;
        }
        busy2 = false;
    }

    /**
     * Exceptions are swallowed so that a failing frame never escapes paint. The clip is reset
     * because drawScreen can leave it narrowed.
     */
    public final void paint(Graphics g) {
        try {
            drawScreen(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (debug) {
                String s = String.valueOf(elapsed) + "/" + String.valueOf(frameStart);
                // Anchor 20 is TOP | LEFT. Anchor 0x11, used elsewhere, is TOP | HCENTER.
                font.drawString(g, s, 2, screenHeight - font.getHeight() - 2, 20);
            }
        }
        catch (Exception e) {}
    }

    private void drawScreen(Graphics gfx) {
        gfx.setClip(0, 0, screenWidth, screenHeight);

        // When Overlay or Popup has drawn the frame, the screen is not cleared and nothing below
        // runs.
        if (Overlay.draw(gfx)) return;
        if (Popup.draw(gfx)) return;

        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, screenWidth, screenHeight);

        try {
            // State 0 leaves the screen black.
            if (nextState == 0) return;

            if (nextState == 1) {
                try {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0x000000);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    // The fading bar and the loading image are shown only while barW is narrower
                    // than the screen. After that, the logo moves to the vertical centre.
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
                        // The fade starts from 740 and drops by 640 / barW per pixel, and the
                        // shift by 2 maps it to a colour. For barW = 64 the step is 10, so the
                        // first pixel is 730 >> 2 = 182 and the last is 100 >> 2 = 25, dimming
                        // towards the outer ends.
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
                        // The panel is one line of text without line spacing, plus 2 pixels above
                        // and below, centred vertically.
                        int rawH = font.getHeight() - font.lineSpacing;
                        int panH = rawH + 4;
                        int y = (screenHeight - panH) >> 1;
                        fillShade(gfx, 0, y, screenWidth, panH, 0x1A7B60, 128);
                        int ty = y + ((panH - rawH) >> 1);
                        // On screens at least 240 pixels wide the text is raised by one pixel.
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
                drawLives(gfx);
                return;
            }

            if (levelSelect) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(0x000000);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                // The level number is one-based and padded to two digits: animPhase 0 shows "01"
                // and animPhase 9 shows "10".
                String header = strings[52] + " " + (animPhase < 9 ? "0" : "") + (animPhase + 1);
                int lineH = font.getHeight();
                int ty = (screenHeight - lineH) >> 1;
                font.drawString(gfx, header, (screenWidth - font.stringWidth(header)) >> 1, ty, 20);
                int offset = animPhase;
                // In hard mode the entries for a level are read from the row 34 places further on
                // in nameTable.
                if (hardMode) offset += 34;
                int count = nameTable[offset].length;
                for (int i = 0; i < count; i++) {
                    ty += lineH;
                    String entry = nameTable[offset][i];
                    font.drawString(gfx, entry, (screenWidth - font.stringWidth(entry)) >> 1, ty, 20);
                }
                // 16.16 fixed-point values, rounded up by about 0.1
                int pct = (cardOffsetX + 6553) >> 16;
                String pctText = pct + "%";
                ty = screenHeight - font.getHeight();
                font.drawString(gfx, pctText, (screenWidth - font.stringWidth(pctText)) >> 1, ty, 20);
                int barY = ty - (barH + 8);
                // fracTicks uses the same 16.16 rounding, so n is the number of whole cells. Each
                // cell shows only the left loaderWidth pixels of cursorImg because of the clip.
                int progress = fracTicks + 6553;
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
                // In the compact layout the pause menu replaces the play field instead of being
                // drawn over it.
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
                    switch (menuSel) {
                        case 1:
                            font.drawString(gfx, strings[24], titleX, countdown, 20);
                            break;
                        case 2: {
                            int y = bonus;
                            int i = listStart;
                            int n = labels.length;
                            // Labels are drawn from listStart downwards, each at its own x from
                            // entityFlags. Drawing stops at the first one that would start below
                            // the screen.
                            while (i < n && y < screenHeight) {
                                font.drawString(gfx, labels[i], entityFlags[i], y, 20);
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
                // bars, whose height is fontMetrics[3][0].
                if (difficulty1 > 5 && dimmed) {
                    int yStart = fontMetrics[3][0] + 1;
                    int yEnd = screenHeight - fontMetrics[3][0];
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(2, 37, 28);
                    for (int y = yStart; y < yEnd; y += 2) {
                        gfx.fillRect(0, y, screenWidth, 1);
                    }
                }

                if (tiled) {
                    // The board is mapCols by mapRows cells of difficulty1 pixels each. Whole
                    // background tiles are drawn first, then the right strip, the bottom strip and
                    // the corner, each clipped to the leftover size. For tw = 100 and bgWidth = 32
                    // there are 3 columns and remW = 4.
                    int tw = mapCols * difficulty1;
                    int th = mapRows * difficulty1;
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
                    // y is reset here, and after this loop it points below the last full row,
                    // which is where the bottom strip and the corner start.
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
                        // Sprite rows in glyphMetrics are 0 and 1 for the offset inside the sheet,
                        // 2 and 3 for the size, and 4 for the image index. The clip crops the
                        // sheet, which is shifted so that the region lands at x, y.
                        int idx = id - 256;
                        gfx.setClip(x, y, glyphMetrics[2][idx], glyphMetrics[3][idx]);
                        gfx.drawImage(spriteImgs[glyphMetrics[4][idx]],
                                x - glyphMetrics[0][idx],
                                y - glyphMetrics[1][idx],
                                20);
                    } else {
                        // Tile rows in tileFlags use the same layout, except that the image index
                        // is in row 5.
                        gfx.setClip(x, y, tileFlags[2][id], tileFlags[3][id]);
                        gfx.drawImage(cardImages[tileFlags[5][id]],
                                x - tileFlags[0][id],
                                y - tileFlags[1][id],
                                20);
                    }
                }

                int lineH = font.getHeight();
                if (exitState >= 0) {
                    String exitText = "" + exitState;
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    // exitX and exitY are scaled by fontScale in 16.16 with the same 0.1 rounding.
                    // The number is centred over the width of tile 51 and placed just above it.
                    int ex = (exitX * fontScale + 6553) >> 16;
                    int ey = (exitY * fontScale + 6553) >> 16;
                    font.drawString(gfx, exitText,
                            ex + ((tileFlags[2][51] - font.stringWidth(exitText)) >> 1) + marginX,
                            ey - lineH - 2 + marginY, 20);
                }

                if (nextState != 4) {
                    if (difficulty1 > 5) {
                        int colW = screenWidth >> 2;
                        int panH = fontMetrics[3][0];
                        drawSlot(gfx, 1, 0, 0, colW, -1);
                        int x1 = 0 + colW;
                        int fid = cellIdx[fallbackId];
                        int fw = glyphMetrics[2][fid];
                        int fh = glyphMetrics[3][fid];
                        int fy = (panH - fh) >> 1;
                        int fx;
                        int room = colW - fw - 24;
                        if (room >= 0) {
                            // The spare width is split into three equal gaps: before the sprite,
                            // between the sprite and the grid, and after the grid. For colW = 80
                            // and fw = 20, room = 36, so the sprite sits at 12 and the grid at 44.
                            fx = room / 3;
                            gfx.setClip(fx, fy, fw, fh);
                            gfx.drawImage(spriteImgs[glyphMetrics[4][fid]],
                                    fx - glyphMetrics[0][fid],
                                    fy - glyphMetrics[1][fid],
                                    20);
                            fx += fw + fx;
                        } else {
                            fx = (colW - 24) >> 1;
                        }
                        // The dot grid is 8 columns by 4 rows of 2-pixel dots on a 3-pixel pitch,
                        // so it is 24 pixels wide and 11 pixels tall. The 24 in room and the 11
                        // here both depend on that.
                        int sy = (panH - 11) >> 1;
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        int idx = 0;
                        for (int r = 0; r < 4; r++) {
                            int sx = fx;
                            for (int c = 0; c < 8; c++) {
                                // animFrame2 is the number of lit dots, counted row by row. Values
                                // from 0 to 32 cover the whole grid.
                                if (idx < animFrame2) {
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
                        // While delayTicks is non-zero and flags[0] is false, the level label is
                        // hidden and each paint counts delayTicks down by one. The delay is
                        // therefore measured in painted frames, not in time.
                        if (delayTicks != 0 && !flags[0]) {
                            delayTicks--;
                        } else {
                            String label = strings[52] + " " +
                                    (animPhase < 9 ? "0" : "") + (animPhase + 1);
                            int tw = font.stringWidth(label);
                            if (tw >= colW) {
                                label = "" + (animPhase < 9 ? "0" : "") + (animPhase + 1);
                                tw = font.stringWidth(label);
                            }
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(gfx, label, x1 + ((colW - tw) >> 1),
                                    (fontMetrics[3][0] - lineH) >> 1, 20);
                        }
                        int timeX = x1 + colW;
                        drawSlot(gfx, 1, timeX, 0, colW, -1);
                        // Minutes are not capped, so 125 minutes shows as "125:00". Only values
                        // below 10 get a leading zero.
                        long totalSec = (nowTime - startTime) / 1000L;
                        long min = totalSec / 60L;
                        long sec = totalSec % 60L;
                        String timer = "" + (min < 10L ? "0" : "") + min + ":"
                                + (sec < 10L ? "0" : "") + sec;
                        // The width calculations below treat codeLength as the width of the string
                        // last passed to parseCodes. parseCodes must therefore run before each
                        // drawHand that uses it.
                        parseCodes(timer);
                        int livesIcon = fontMetrics[2][16];
                        // The icon is shown only when a 2-pixel margin on each side of both the
                        // icon and the text still fits in the column. Otherwise only the centred
                        // text is drawn.
                        if (2 + livesIcon + 2 + codeLength + 2 <= colW) {
                            int iconX = timeX + 2;
                            drawSpriteSheet(gfx, 16, iconX, 0, -1);
                            drawHand(gfx, iconX + livesIcon + ((colW - 2 - livesIcon - codeLength) >> 1),
                                    (fontMetrics[3][0] - fontMetrics[3][4]) >> 1);
                        } else {
                            drawHand(gfx, timeX + ((colW - codeLength) >> 1),
                                    (fontMetrics[3][0] - fontMetrics[3][4]) >> 1);
                        }
                        int rightX = timeX + colW;
                        drawSlot(gfx, 1, rightX, 0, colW, -1);
                        fid = fontMetrics[2][15];
                        // When actionCounts[phase][0] is non-zero, icon 15 is drawn only while
                        // flags[0] is true. When it is zero, the icon is always drawn.
                        if (actionCounts[phase][0] != 0) {
                            if (flags[0]) {
                                drawSpriteSheet(gfx, 15,
                                        rightX + 5,
                                        (panH - fontMetrics[3][15]) >> 1, -1);
                            }
                        } else {
                            drawSpriteSheet(gfx, 15,
                                    rightX + 5,
                                    (panH - fontMetrics[3][15]) >> 1, -1);
                        }
                        StringBuffer sb = new StringBuffer();
                        sb.append("");
                        sb.append(lives[phase]);
                        parseCodes(sb.toString());
                        drawHand(gfx, rightX + 5 + fid +
                                        ((colW - codeLength - fid - 5) >> 1),
                                (fontMetrics[3][0] - fontMetrics[3][4]) >> 1);
                        int botY = screenHeight - panH;
                        if (canUndo || drawReady) {
                            if (canUndo) {
                                int startX = 0;
                                // The left-hand label exists only in phase 0. Otherwise the filler
                                // slot starts at the left edge.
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
                            } else if (drawReady) {
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                // Once the game is over, or outside phase 0, the right-hand label
                                // switches to strings[17].
                                String t = gameOver || phase != 0 ? strings[17] : strings[41];
                                int tw = font.stringWidth(t);
                                int x = screenWidth - tw - 10;
                                drawSlot(gfx, 2, x, botY, tw + 10, -1);
                                drawSlot(gfx, 2, 0, botY, x, -1);
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                // The full-screen shade is drawn after the bottom slots but before
                                // the label, so the label stays bright on top of it.
                                if (dimmed && gameOver) {
                                    BaseCanvas.drawShade(gfx, 0, 0, screenWidth, screenHeight, 0x000000, 128);
                                }
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                font.drawString(gfx, t, x + 5,
                                        botY + ((panH - lineH) >> 1), 20);
                            }
                        } else {
                            // four numbered slots and a closing slot along the bottom
                            int slotW = (screenWidth - fontMetrics[2][3]) >> 2;
                            drawSlot(gfx, 3, 0, botY, slotW, 0);
                            int sx = 0 + slotW;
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
                                if (idx < animFrame2) {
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
                        // Remaining lives are drawn as white squares on a 3-pixel pitch, from the
                        // right edge towards the left.
                        byte lifeCount = lives[phase];
                        int lx = screenWidth - 3;
                        gfx.setColor(255, 255, 255);
                        for (int i = 0; i < lifeCount; i++) {
                            gfx.fillRect(lx, 2, 2, 2);
                            lx -= 3;
                        }
                        if (canUndo) {
                            int ty = screenHeight - lineH;
                            if (phase == 0) {
                                String t = strings[16];
                                font.stringWidth(t);
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                font.drawString(gfx, t, x, ty, 20);
                            }
                            String t2 = strings[17];
                            int tw = font.stringWidth(t2);
                            x = screenWidth - tw;
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(gfx, t2, x, ty, 20);
                        } else if (drawReady) {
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

                if (canUndo || drawReady || hasHelp) {
                    int pad = 0;
                    if (difficulty1 > 5) pad += fontMetrics[3][0];
                    else pad += lineH;
                    // The clip keeps this text out of the top and bottom bars, with 3 pixels to
                    // spare on each side.
                    gfx.setClip(0, pad + 3, screenWidth, screenHeight - pad * 2 - 6);
                    if (gameOver) {
                        // When the game is over, this block draws only the scrolling text for
                        // menuSel 1 or 2. Menu selection 0 leaves the area empty, and the hint
                        // below is skipped.
                        switch (menuSel) {
                            case 0:
                                return;
                            case 1:
                                font.drawString(gfx, strings[24], titleX, countdown, 20);
                                return;
                            case 2: {
                                int y = bonus;
                                int i = listStart;
                                int n = labels.length;
                                while (i < n && y < screenHeight) {
                                    font.drawString(gfx, labels[i], entityFlags[i], y, 20);
                                    y += lineH + 2;
                                    i++;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // The hint is chosen by priority: drawReady first, then hasHelp, then the
                    // default. It is centred on centerX, with animFrame as its vertical centre.
                    String menuHint = strings[24];
                    if (drawReady) {
                        menuHint = strings[23];
                    } else if (hasHelp) {
                        menuHint = strings[102];
                    }
                    int tw = font.stringWidth(menuHint);
                    int tx = centerX - (tw >> 1);
                    int ty = animFrame - (lineH >> 1);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    fillShade(gfx, 0, ty - 4, screenWidth, lineH + 8, 0x000000, 128);
                    gfx.setColor(0xFFFFFF);
                    gfx.drawLine(0, ty - 4, screenWidth, ty - 4);
                    gfx.drawLine(0, ty + lineH + 3, screenWidth, ty + lineH + 3);
                    font.drawString(gfx, menuHint, tx, ty, 20);
                }

                // The pause menu is drawn last, over a half shade, so that it covers the HUD.
                if (nextState == 4) {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    fillShade(gfx, 0, 0, screenWidth, screenHeight, 0x000000, 128);
                    try { drawMenu(gfx); } catch (Exception e) {}
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
