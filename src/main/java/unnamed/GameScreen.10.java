package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

	int frame;
	int keyState;
	int lastTick;
	int animFrame;
	final byte[][] animFrames4;
	Level connection;
	byte[] buffer;
	Image backBuffer;
	boolean bluetoothReady;
	static byte lastMode;
	byte[][] cellStates;
	boolean drawReady;
	byte menuState;
	short[][] distanceGrid;
	int[] drawX;
	int frameCounter;
	static boolean hardMode;
	int itemCount;
	boolean loadFailed;
	int phaseStep;
	int firstVisible;
	boolean[] activeFlags;
	int[] blinkTimers;
	int[] blinkPeriods;
	boolean busyFlag;
	boolean dirty;
	boolean inLoop;
	byte nextState;
	boolean[] enabledFlags;
	byte[] lives;
	static int screenHeight;
	int mapRows;
	byte[] sideOf;
	int mapCols;
	boolean resumeFlag;
	long startTime;
	boolean[] activeFlags2;
	long[] keyTime;
	static int menuSelection;
	boolean busy2;
	int cardOffsetX;
	short lastCommand;
	int menuSel;
	short[][] activeTable;
	int menuCursor3;
	static int frameDelay;
	short[][] commandTable;
	// [0] holds the selected entry minus one, negative entries are hidden
	short[] menuEntries;
	byte menuMode;
	static byte gameStatus;
	boolean paused;
	boolean twoPlayer;
	boolean bonusDisabled;
	String message;
	boolean hasHelp;
	String[] menuItems;
	int[] labelX;
	String[] strings;
	static String ERROR_MESSAGE;
	int scrollShift;
	static boolean soundEnabled;
	byte phase;
	int menuPage;
	int menuY;
	static boolean vibrate;
	static int screenWidth;
	int scrollDir;
	static boolean gameOver;
	BitmapFont font;
	Image backgroundImage;
	static byte animPhase;
	long frameStart;
	short[][] iconFrames;
	int scrollPos;
	boolean resume;

	private void drawMenu(Graphics graphics) {
		if ((menuMode == 2 || gameStatus == 1)) {
			if (menuMode == 2) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}

			int fontHeight = font.getHeight();

			int segmentY = screenHeight - iconFrames[3][6];
			int segmentXStart = 0;

			if (gameStatus == 1) {
				drawIcon(graphics, 6, 0, segmentY, -1);
				// In gameStatus 1 the bar starts after the left cap icon.
				segmentXStart = iconFrames[2][6];
			}

			int segmentXEnd = screenWidth - iconFrames[2][7];
			drawIcon(graphics, 7, segmentXEnd, segmentY, -1);

			int segmentWidth = iconFrames[2][8];

			// Fills the span with whole tiles, then one tile trimmed to the remainder. A 100 px
			// span of 16 px tiles takes 6 tiles and a 4 px piece.
			int segmentCount = (segmentXEnd - segmentXStart) / segmentWidth;
			for (int i = 0; i < segmentCount; i++) {

				drawIcon(graphics, 8, segmentXStart, segmentY, -1); // X

				segmentXStart += segmentWidth;
			}

			if (segmentXStart < segmentXEnd) {
				segmentWidth = segmentXEnd - segmentXStart;
				drawIcon(graphics, 8, segmentXStart, segmentY, segmentWidth); // X
			}

			// --------------------------------------

			segmentXStart = 0;

			drawIcon(graphics, 3, segmentXStart, 0, -1);
			segmentXStart = iconFrames[2][3];

			segmentXEnd = screenWidth - iconFrames[2][5];
			drawIcon(graphics, 5, segmentXEnd, 0, -1);

			segmentWidth = iconFrames[2][4];

			segmentCount = (segmentXEnd - segmentXStart) / segmentWidth;
			for (int i = 0; i < segmentCount; i++) {

				drawIcon(graphics, 4, segmentXStart, 0, -1); // Y

				segmentXStart += segmentWidth;
			}

			if (segmentXStart < segmentXEnd) {
				segmentWidth = segmentXEnd - segmentXStart;
				drawIcon(graphics, 4, segmentXStart, 0, segmentWidth);
			}

			if (menuMode == 2) {

				int textWidth;
				textWidth = screenWidth - font.stringWidth(message);

				int textX = textWidth >> 1;

				// Centres the message vertically within the top bar, whose height is
				// iconFrames[3][4].
				textWidth = iconFrames[3][4] - fontHeight;

				int textY = textWidth >> 1;

				graphics.setClip(0, 0, screenWidth, screenHeight);

				int arrowY;
				font.drawString(graphics, message, textX, textY, 20);

				int rowY = menuY;

				// itemCount is the end index of the visible rows, not their number.
				for (int i = firstVisible; i < itemCount; i++) {
					font.drawString(graphics, menuItems[i], labelX[i], rowY, 20);
					rowY += fontHeight;
				}

				// ----------------------------------------

				int arrowX = menuSelection + frameDelay + 5;

				if (firstVisible != 0) {
					arrowY = 0;
					// Each arrow follows scrollShift only in its own direction: the up arrow moves
					// up when it is negative, and the down arrow moves down when it is positive.
					if (scrollShift < 0) {
						arrowY = scrollShift;
					}

					arrowY += menuY;

					drawIcon(graphics, 9, arrowX, arrowY, -1);
				}

				if (itemCount != menuItems.length) {
					arrowY = 0;
					if (scrollShift > 0) {
						arrowY = scrollShift;
					}

					arrowY += rowY - iconFrames[3][10];

					drawIcon(graphics, 10, arrowX, arrowY, -1);
				}

				return;
			}
		}

		if (gameStatus == 0) {
			int posX;
			try {
				// A failed background draw is ignored so the frame still gets its header.
				graphics.drawImage(backgroundImage, 0, screenHeight - backgroundImage.getHeight(), 20);

			} catch (Exception exception) {
			}

			posX = 0;

			drawIcon(graphics, 11, posX, 0, -1);

			int maxWidth = iconFrames[2][11];

			posX = screenWidth - maxWidth;
			drawIcon(graphics, 13, posX, 0, -1);

			// Two slots go to the end caps. The right cap is placed using icon 11's width.
			int repeatCount = screenWidth / maxWidth;

			--repeatCount;
			--repeatCount;

			int repeatX = maxWidth;
			for (int i = 0; i < repeatCount; i++) {
				drawIcon(graphics, 12, repeatX, 0, -1); // X

				repeatX += maxWidth;
			}

			if (repeatX < posX) {
				maxWidth = posX - repeatX;
				drawIcon(graphics, 12, repeatX, 0, maxWidth);
			}

			// ====================================

			maxWidth = iconFrames[2][14];

			posX = iconFrames[3][11] - iconFrames[3][14];

			// Centres icon 14 vertically within the header strip.
			int posY = posX >> 1;

			posX = screenWidth - maxWidth;
			posX >>= 1;

			drawIcon(graphics, 14, posX, posY, -1);

			posX = screenHeight - iconFrames[3][6];
			posY = 0;

			// The bottom-left cap is drawn in single player. In two-player it is drawn only while
			// busyFlag is set or phase 1 has moved past step 0.
			if ((!twoPlayer || (twoPlayer && ((phase == 1 && phaseStep > 0) || busyFlag)))) {
				drawIcon(graphics, 6, posY, posX, -1);
				posY = iconFrames[2][6] + 0;
			}

			// ---------------------------------------------------

			int posLimit;
			// Without the right cap the bar runs to the screen edge.
			if (((menuMode != 0 && menuPage != 1 && !busyFlag) || inLoop)) {
				posLimit = screenWidth - iconFrames[2][7];
				drawIcon(graphics, 7, posLimit, posX, -1);
			} else {
				posLimit = screenWidth;
			}

			int segmentWidth = iconFrames[2][8];

			int segmentCount = (posLimit - posY) / segmentWidth;
			for (int i = 0; i < segmentCount; i++) {
				drawIcon(graphics, 8, posY, posX, -1);

				posY += segmentWidth;
			}

			if (posY < posLimit) {
				segmentWidth = posLimit - posY;
				drawIcon(graphics, 8, posY, posX, segmentWidth);
			}
		}

		// The level banner replaces every other overlay, hence the early return.
		if (inLoop) {
			String levelText = strings[42];
			int textWidth = font.stringWidth(levelText);
			int fontHeight = font.getHeight();
			int startX = (screenWidth - textWidth) >> 1;
			int startY = (screenHeight - fontHeight) >> 1;

			int padding = 10;
			int leftEdge = startX - padding;
			int rightEdge = ((startX + textWidth) + padding - iconFrames[2][5]);

			int topOffset = iconFrames[3][3] - fontHeight;
			int topEdge = startY - (topOffset >> 1);

			drawIcon(graphics, 3, leftEdge, topEdge, -1);
			drawIcon(graphics, 5, rightEdge, topEdge, -1);

			int srcIndex = leftEdge + iconFrames[2][3];
			int tileW = iconFrames[2][4];

			int availableWidth = rightEdge - srcIndex;
			int tilesCount = availableWidth / tileW;
			for (int i = 0; i < tilesCount; i++) {
				drawIcon(graphics, 4, srcIndex, topEdge, -1);

				srcIndex += tileW;
			}

			int remainingWidth = rightEdge - srcIndex;
			drawIcon(graphics, 4, srcIndex, topEdge, remainingWidth);
			graphics.setClip(0, 0, screenWidth, screenHeight);

			font.drawString(graphics, levelText, startX, startY, 20);
			return;
		}
		// Pages 0 and 1 draw their notice and return. Any other page falls through to the
		// two-player and command-list overlays.
		switch (menuPage) {
		case 0: {
			int spacing = font.getHeight() + 1;
			int lineY = spacing * 3;

			// Centres three lines of fontHeight + 1. With screenHeight 208 and a 12 px font the
			// block is 39 px tall and starts at 84.
			lineY = (screenHeight - lineY) >> 1;

			int stringIndex = 36;
			graphics.setClip(0, 0, screenWidth, screenHeight);

			// The strip covers the text block plus 4 px above and below.
			BaseCanvas.fillTranslucentRect(graphics, 0, lineY - 4, screenWidth, font.getHeight() * 3 + 2 + 8, 0, 128);

			for (int i = 0; i < 3; i++) {

				String text = strings[stringIndex];

				int posX = screenWidth - font.stringWidth(text);
				posX >>= 1;

				font.drawString(graphics, text, posX, lineY, 20);

				stringIndex++;
				lineY += spacing;
			}
			return;
		}
		case 1: {
			int spacing = font.getHeight() + 1;
			int lineY = spacing * 2;

			lineY = (screenHeight - lineY) >> 1;

			int stringIndex = 39;
			graphics.setClip(0, 0, screenWidth, screenHeight);

			BaseCanvas.fillTranslucentRect(graphics, 0, lineY - 4, screenWidth, font.getHeight() * 2 + 1 + 8, 0, 128);

			for (int i = 0; i < 2; i++) {

				String text = strings[stringIndex];

				int posX = screenWidth - font.stringWidth(text);
				posX >>= 1;

				font.drawString(graphics, text, posX, lineY, 20);

				stringIndex++;
				lineY += spacing;
			}

			return;
		}
		}

		if (twoPlayer && gameStatus == 0) {

			int fontHeight = font.getHeight();

			if (busyFlag) {
				int spacing = font.getHeight() + 1;
				int lineY = spacing * 2;

				lineY = (screenHeight - lineY) >> 1;

				int stringIndex = 103;

				graphics.setClip(0, 0, screenWidth, screenHeight);

				for (int i = 0; i < 2; i++) {

					String text = strings[stringIndex];

					int posX = screenWidth - font.stringWidth(text);
					posX >>= 1;

					font.drawString(graphics, text, posX, lineY, 20);

					stringIndex++;
					lineY += spacing;
				}
				return;
			}

			switch (phase) {
			case 0: {
				String text = strings[13];

				int posY = screenHeight - fontHeight;
				posY >>= 1;

				graphics.setClip(0, 0, screenWidth, screenHeight);

				BaseCanvas.fillTranslucentRect(graphics, 0, posY - 4, screenWidth, fontHeight + 8, 0, 128);

				font.drawString(graphics, text, (screenWidth - font.stringWidth(text)) >> 1, posY, 20);

				return;
			}
			case 1:
				switch (phaseStep) {
				case 0: {
					String text = strings[108];

					int posY = screenHeight - fontHeight;
					posY >>= 1;

					graphics.setClip(0, 0, screenWidth, screenHeight);
					BaseCanvas.fillTranslucentRect(graphics, 0, posY - 4, screenWidth, fontHeight + 8, 0, 128);

					font.drawString(graphics, text, (screenWidth - font.stringWidth(text)) >> 1, posY, 20);
					return;
				}
				case 1: {
					String text = strings[109];

					int lineY = fontHeight * 2;
					lineY = (screenHeight - lineY) >> 1;

					graphics.setClip(0, 0, screenWidth, screenHeight);
					BaseCanvas.fillTranslucentRect(graphics, 0, lineY - 4, screenWidth, fontHeight * 2 + 8, 0, 128);

					font.drawString(graphics, text, (screenWidth - font.stringWidth(text)) >> 1, lineY, 20);

					lineY += fontHeight;

					String text2 = strings[110];
					font.drawString(graphics, text2, (screenWidth - font.stringWidth(text2)) >> 1, lineY, 20);
					return;
				}
				case 2: {
					int spacing = font.getHeight() + 1;
					int lineY = spacing * 2;

					lineY = (screenHeight - lineY) >> 1;

					graphics.setClip(0, 0, screenWidth, screenHeight);

					BaseCanvas.fillTranslucentRect(graphics, 0, lineY - 4, screenWidth, spacing * 2 + 8, 0, 128);

					int stringIndex = 105;

					for (int i = 0; i < 2; i++) {

						String text = strings[stringIndex];

						int posX = screenWidth - font.stringWidth(text);
						posX >>= 1;

						font.drawString(graphics, text, posX, lineY, 20);

						stringIndex++;
						lineY += spacing;
					}
					return;
				}
				default:
					return;
				}
			}
			return;
		}

		// The command list needs menuEntries, so nothing more is drawn without it.
		if (menuEntries == null) {
			return;
		}

		if (gameStatus == 0 || gameStatus == 1) {

			int startY = screenHeight - iconFrames[3][12];
			startY -= iconFrames[3][6];

			int visibleOptionsCount = 0;
			int selectedVisible = 0;

			int selectedEntry = menuEntries[0] + 1;

			for (int i = 1; i < menuEntries.length; i++) {
				if (menuEntries[i] >= 0) {
					if (i == selectedEntry) {
						selectedVisible = visibleOptionsCount;
					}

					visibleOptionsCount++;
				}
			}

			short itemHeight = iconFrames[3][0];

			// Rows are itemHeight tall with 4 px gaps, so 3 rows of 20 px need 68 px.
			int totalListHeight = visibleOptionsCount * itemHeight;
			totalListHeight += (visibleOptionsCount - 1) * 4;

			// 16 px are held back as margin.
			int availableHeight = startY - 16;

			int firstEntry = 1;

			int endEntry;
			int entryCount = endEntry = menuEntries.length;

			if (totalListHeight > availableHeight) {
				int iconsVisibleCount = availableHeight / (itemHeight + 4);
				int half = iconsVisibleCount >> 1;

				// keep the selected entry roughly centred in the visible window
				firstEntry = selectedVisible - half + (iconsVisibleCount - (half << 1));
				// Entry 0 holds the selection, so the window never starts below 1.
				if (firstEntry <= 0) {
					firstEntry = 1;
				}

				// Pulls the window back so that it ends at the last entry of menuEntries.
				if (firstEntry + iconsVisibleCount >= endEntry) {
					firstEntry = endEntry - iconsVisibleCount;
				}

				endEntry = firstEntry + iconsVisibleCount;

				totalListHeight = iconsVisibleCount * itemHeight;
				totalListHeight += (iconsVisibleCount - 1) * 4;
			}

			// Centres the list in the space below the header, whose height is iconFrames[3][11].
			int drawY = iconFrames[3][11] + ((startY - totalListHeight) >> 1);

			// The up arrow shows only when the window does not start at the first entry. The down
			// arrow further on shows when entries remain after the last one drawn.
			if (firstEntry != 1) {
				int xShift = screenWidth - iconFrames[2][9];
				xShift >>= 1;

				int pixelsDown = drawY - iconFrames[3][9];
				pixelsDown -= 2;

				drawIcon(graphics, 9, xShift, pixelsDown, -1);
			}

			// scrollPos swings between 0 and -iconFrames[2][1]. It drops by 2 per frame while
			// scrollDir is -1 and rises by 1 while it is 1. With a limit of 6 it runs 0, -2, -4,
			// -6, then -5 back up to 0.
			scrollPos += scrollDir;
			if (scrollDir < 0) {
				scrollPos += scrollDir;
			}

			if (scrollPos == 0) {
				scrollDir = -1;
			}

			if (-scrollPos >= iconFrames[2][1]) {
				scrollPos = -iconFrames[2][1];
				scrollDir = 1;
			}

			short tileW = iconFrames[2][0];

			// (screenWidth - tileW * 12) / 2
			int itemX = screenWidth - (tileW * 12);
			itemX >>= 1;

			int fontHeight = font.getHeight();

			int entry = firstEntry;
			for (int i = firstEntry; i < endEntry && entry < entryCount; i++, entry++) {

				short commandIndex = menuEntries[entry];

				// Hidden entries take no screen row. i is stepped back so only entry advances, and
				// the loop also stops at entryCount even if fewer rows were filled.
				if (commandIndex < 0) {
					--i;
				} else {

					if (entry == selectedEntry) {
						// The selected row widens by -scrollPos on each side. The left cap moves
						// left, a trimmed middle piece fills the gap before the ten fixed tiles,
						// and another trimmed piece pushes the right cap right.
						drawIcon(graphics, 3, itemX + scrollPos, drawY, -1);

						drawIcon(graphics, 4, itemX + tileW + scrollPos, drawY, -scrollPos);

						int tileX = itemX + tileW;
						for (int k = 0; k < 10; k++) {
							drawIcon(graphics, 4, tileX, drawY, -1);

							tileX += tileW;
						}

						drawIcon(graphics, 4, tileX, drawY, -scrollPos);
						drawIcon(graphics, 5, tileX - scrollPos, drawY, -1);
					} else {
						drawIcon(graphics, 0, itemX, drawY, -1);

						int tileX = itemX + tileW;
						for (int k = 0; k < 10; k++) {
							drawIcon(graphics, 1, tileX, drawY, -1);

							tileX += tileW;
						}

						drawIcon(graphics, 2, tileX, drawY, -1);
					}

					// column of the command holding its label string index
					int textColumn = 2;
					// Types 4 and 5 pick among several labels, offset by the value in column 2 or
					// 3. Type 4 with column 2 equal to 1 reads column 4.
					switch (commandTable[commandIndex][0]) {
					case 2:
						textColumn = 1;
						break;
					case 4:
						textColumn = commandTable[commandIndex][2] + 3;
						break;
					case 5:
						textColumn = commandTable[commandIndex][3] + 4;
						break;
					}

					String text = strings[commandTable[commandIndex][textColumn]];

					int textWidth = font.stringWidth(text);
					textWidth += 2;

					int textY = itemHeight - fontHeight;
					textY >>= 1;
					textY += drawY;

					int textX = screenWidth - textWidth;
					textX >>= 1;

					graphics.setClip(0, 0, screenWidth, screenHeight);

					font.drawString(graphics, text, textX, textY, 20);

					drawY += itemHeight + 4;
				}
			}

			if (entry < menuEntries.length) {
				int imageX = screenWidth - iconFrames[2][10];
				imageX >>= 1;

				int imageY = drawY - 2;

				drawIcon(graphics, 10, imageX, imageY, -1);
			}
		}
	}

	/**
	 * -Integer.MIN_VALUE overflows to itself, so that one input stays negative.
	 */
	private static int abs(int x) {
		if (x > 0) {
			return x;
		}
		return -x;
	}

	/**
	 * Draws the same header as drawMenu's gameStatus 0 branch, but the bottom bar always starts
	 * with the left cap and runs to the screen edge.
	 */
	final void drawHeader(Graphics graphics) {
		int posX = 0;
		int posY = 0;
		drawIcon(graphics, 11, posX, 0, -1);

		int maxWidth = iconFrames[2][11];

		posX = screenWidth - maxWidth;
		drawIcon(graphics, 13, posX, 0, -1);

		int repeatCount = screenWidth / maxWidth;

		--repeatCount;
		--repeatCount;

		int repeatX = maxWidth;
		for (int i = 0; i < repeatCount; i++) {
			drawIcon(graphics, 12, repeatX, posY, -1); // X

			repeatX += maxWidth;
		}

		if (repeatX < posX) {
			maxWidth = posX - repeatX;
			drawIcon(graphics, 12, repeatX, posY, maxWidth);
		}

		// ====================================

		maxWidth = iconFrames[2][14];

		posX = iconFrames[3][11] - iconFrames[3][14];

		posY = posX >> 1;

		posX = screenWidth - maxWidth;
		posX >>= 1;

		drawIcon(graphics, 14, posX, posY, -1);

		posX = screenHeight - iconFrames[3][6];
		posY = 0;

		drawIcon(graphics, 6, posY, posX, -1);
		posY = iconFrames[2][6] + 0;

		// ---------------------------------------------------

		int posLimit;
		posLimit = screenWidth;

		int segmentWidth = iconFrames[2][8];

		int segmentCount = (posLimit - posY) / segmentWidth;
		for (int i = 0; i < segmentCount; i++) {
			drawIcon(graphics, 8, posY, posX, -1);

			posY += segmentWidth;
		}

		if (posY < posLimit) {
			segmentWidth = posLimit - posY;
			drawIcon(graphics, 8, posY, posX, segmentWidth);
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so the frame is on screen before the short sleep
	 * yields the CPU.
	 */
	private void flushFrame() {
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(3L);
		} catch (Exception exception) {
		}
	}

	public final void run() {
		bluetoothReady = true;
		try {
			// Bluetooth support needs both the connection and the JSR-82 APIs
			Class.forName("javax.microedition.io.Connector");
			Class.forName("javax.bluetooth.DiscoveryAgent");
			connection = new Level(6);
		} catch (Throwable throwable) {
			bluetoothReady = false;
		}
		try {
			backBuffer = ResourceLoader.loadImage("/b.png");
		} catch (Exception exception) {
		}

		openStore("TNK1");
		loadStrings();
		font = BitmapFont.load("1", "1");
		font.color = -1;

		loadNameTable();
		InputFilter.init(this, this.font);
		gameOver = InputFilter.update(gameOver);
		// This check can end the program before any menus load.
		if (InputFilter.shouldQuit()) {
			NET_Lizard.quit();
			return;
		}
		if (ERROR_MESSAGE == null) {
			try {
				ERROR_MESSAGE = NET_Lizard.instance.getAppProperty("SiteURL");
			} catch (Exception exception) {
			}
		}
		// getAppProperty returns null for a missing attribute, so MIDlet-Info-URL is tried next.
		if (ERROR_MESSAGE == null) {
			try {
				ERROR_MESSAGE = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
			} catch (Exception exception) {
			}
		}
		MenuController.init(this, this.font);
		runSplash();
		waitForKey();
		loadRandomTable();
		computeLayout();
		loadFrames();
		loadLoaderImage();
		nextState = 2;
		loadFailed = false;
		// Only state 6 sets loadFailed, so it is the one way out of this loop. Any exception
		// restarts from state 2.
		for (;;) {
			if (loadFailed) {
				break;
			}
			if (gameOver) {
				if (InputFilter.poll(false)) {
					nextState = 2;
					resume = true;
				}
				if (InputFilter.isBusy()) {
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(7L);
					} catch (Exception exception) {
					}
					continue;
				}

				boolean anyActive = false;
				for (int i = 0; i < activeFlags2.length; i++) {
					anyActive |= activeFlags2[i];
				}
				// While no flag is active and the filter is waiting, the state machine does not
				// run.
				if (!anyActive && InputFilter.isWaiting()) {
					continue;
				}
			}

			try {
				switch (nextState) {
				case 2:
					startGame2();
					if (nextState != 6) {
						animate();
					}
					if (soundEnabled && bonusDisabled) {
						playMusic();
						playSound(0);
					}
					break;
				case 4:
					runPlayLoop();
					break;
				case 6:
					loadFailed = true;
					if (bluetoothReady) {
						connection.close();
					}
					break;
				case 8:
					frameStart = UnDemo.currentTimeMillis();
					if (twoPlayer) {
						switch (phase) {
						case 0:
							if (paused) {
								runIntroStep();
								break;
							}
							if (busy2) {
								runMenuStep();
								break;
							}
							handleInput();
							sendState();
							if (nextState != 8) {
								break;
							}
							refreshView();
							if (hasHelp) {
								updateTime();
								break;
							}
							updateFrame();
							buildItems();
							buildDrawList();
							transformPoints();
							markTime();
							frameStart = UnDemo.currentTimeMillis() - frameStart;
							waitFrame();
							break;
						case 1:
							if (paused) {
								runIntroStep();
								break;
							}
							if (busy2) {
								runMenuStep();
								break;
							}
							// Phase 1 refreshes the view before taking input, while phase 0 does
							// the reverse.
							refreshView();
							if (hasHelp) {
								updateTime();
								break;
							}
							handleInput();
							sendState();
							if (nextState != 8) {
								break;
							}
							updateFrame();
							buildItems();
							buildDrawList();
							transformPoints();
							markTime();
							waitFrame();
							break;
						}
					} else {
						handleInput();
						if (nextState != 8) {
							break;
						}
						updateFrame();
						buildItems();
						buildDrawList();
						transformPoints();
						// The time mark is skipped while help is shown or the frame is dirty.
						if (!hasHelp && !dirty) {
							markTime();
						}
						frameStart = UnDemo.currentTimeMillis() - frameStart;
						waitFrame();
					}
					break;
				case 11:
					if (gameOver) {
						resume = false;
						InputFilter.reset();
						nextState = 2;
						break;
					}
					animPhase++;
					// animPhase wraps within 0..12 in hard mode and within 0..33 otherwise.
					if (hardMode) {
						if (animPhase > 12) {
							animPhase = 0;
						}
						if (animPhase < 0) {
							animPhase += 12;
						}
					} else {
						if (animPhase > 33) {
							animPhase = 0;
						}
						if (animPhase < 0) {
							animPhase += 33;
						}
					}
					if (twoPlayer) {
						syncState();
					}
					initGame();
					animate();
					if (soundEnabled && bonusDisabled) {
						playMusic();
						playSound(0);
					}
					nextState = 8;
					break;
				case 13:
					if (twoPlayer) {
						syncState();
					}
					initGame();
					animate();
					nextState = 8;
					break;
				}
			} catch (Exception exception) {
				nextState = 2;
			}

			try {
				Thread.sleep(7L);
			} catch (Exception exception) {
			}
		}
		startSound();
		NET_Lizard.quit();
	}

	/**
	 * Time spent here is added to startTime so it does not count as play time.
	 */
	private void runPlayLoop() {
		long oldStartTime = UnDemo.currentTimeMillis();
		setScreen((byte) 1);
		if (soundEnabled) {
			playSound(5);
		}
		boolean running = true;
		int exitState = 0;
		while (running) {
			if (gameOver) {
				// true & resume is just resume.
				if (InputFilter.poll(true & resume)) {
					nextState = 2;
					running = false;
					resume = true;
					continue;
				} else {
					if (InputFilter.isBusy()) {
						repaint();
						serviceRepaints();
						try {
							Thread.sleep(7L);
							continue;
						} catch (Exception exception) {
							continue;
						}
					}
					boolean anyActive = false;
					for (int i = 0; i < activeFlags2.length; i++) {
						anyActive |= activeFlags2[i];
					}
					if (!anyActive && InputFilter.isWaiting()) {
						continue;
					}
				}
			}
			short command = pollInput();
			// Each exit code sets the next state and an exitState that two-player mode passes to
			// setState. -127 goes to state 8 with 1, -123 goes to state 2 with 2, -124 goes to
			// state 13 with 3, and -122 goes to state 8 with 0.
			switch (command) {
			case -127:
				nextState = 8;
				exitState = 1;
				running = false;
				break;
			case -123:
				nextState = 2;
				exitState = 2;
				running = false;
				break;
			case -124:
				nextState = 13;
				exitState = 3;
				running = false;
				break;
			case -122:
				nextState = 8;
				running = false;
				break;
			case -64:
				// Only a confirmed waitForSignal leaves for state 6, which ends the program.
				if (waitForSignal()) {
					exitState = 2;
					nextState = 6;
					running = false;
				}
				break;
			case -3:
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					playSound(5);
				} else {
					stopSound();
				}
				break;
			case -2:
				vibrate = !vibrate;
				flushSound();
			}
			// Leaving the loop skips the frame wait.
			if (running) {
				waitFrame();
			}
		}
		// The screen is reset before the music restarts.
		resetState((byte) 0);
		if (soundEnabled) {
			stopSound();
			if (bonusDisabled) {
				playSound(0);
			}
		}
		if (twoPlayer) {
			setState((byte) exitState);
		}
		startTime = startTime + (UnDemo.currentTimeMillis() - oldStartTime);
	}

}
