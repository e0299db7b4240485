package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

	int frameCounter;

	static int screenHeight;

	int cooldownCount;

	int queuedCount;

	int tileWidth;

	int heroCount;

	int blastCount;

	Level level2;

	byte[] buffer;

	boolean canResume;

	final short[] costTable;

	static byte difficulty2;

	boolean busy;

	short[][] commandTable;

	static boolean hardMode;

	int level;

	int menuState;

	int[] highScores;

	boolean running;

	int difficulty;

	boolean[] blockedTargets;

	byte[] lives;

	long lastTime;

	int[] moveResults;

	Image cardSheet;

	boolean[] activeFlags2;

	static int menuSelection;

	byte[][] tileMap;

	Image cursorImg;

	int tileHeight;

	short menuCursor;

	int mapRows, mapCols;

	static int frameDelay;

	short[][] activeTable;

	static short[] extraRecord;

	final short[][] defaultTable;

	short[] menuCursor2;

	byte menuMode;

	static byte gameStatus;

	boolean twoPlayer;

	boolean bonusDisabled;

	static byte defaultMode;

	static String[][] messages;

	int[] randomTable;

	String[] strings;

	short score;

	static String errorText;

	static boolean soundEnabled;

	byte[] baseCellTypes;

	short[] dropTimers;

	boolean blocked;

	byte phase;

	int blastPower;

	static boolean cheatOn;

	static boolean hasSave;

	boolean musicOn = true;

	static boolean vibrate;

	static int screenWidth;

	byte[][] activeEffects;

	short[] cellCol;

	short[] cellRow;

	byte[] levelData;

	short[][] actionCounts;

	short[][] tileFlags;

	boolean[] bombFresh;

	short[] animTime;

	int offsetX, offsetY;

	static boolean gameOver2;

	int menuIndex;

	BitmapFont font;

	int barH;

	short[][] fontMetrics;

	String[] lines;

	int[] lineOffsets;

	byte[] baseFacing;

	static byte[] monsterSlots;

	byte[] cellType;

	byte[] bonusType;

	byte[] bombTimer;

	int cellHeight, cellWidth;

	short[] flagsX;

	int inputDir;

	int loaderWidth;

	short[] idleTicks;

	byte[] bombStuck;

	short[] dropX;

	short[] posX;

	short[] dropY;

	int[] bombY;

	short[] posY;

	byte[] facing;

	private boolean isMoveBlocked(int index, int direction, int x, int y, boolean forBomb) {

		blocked = false;
		int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		int xb1 = 0, xb2 = 0, yb1 = 0, yb2 = 0;
		int c2 = 0, r2 = 0;
		byte size = cellType[index];

		// Each direction probes two tiles for terrain and a band for bombs, and shifts the pixel
		// position by size for the collision test. Direction 0 probes row y + 1, 2 row y - 2, 1
		// column x - 2, 3 column x + 1.
		switch (direction) {
			case 0: {
				x1 = x - 1;
				y1 = y2 = y + 1;
				x2 = x;
				xb1 = x1;
				xb2 = x2;
				yb1 = y1;
				yb2 = y1 + 1;
				r2 = size;
			}
			break;
			case 1: {
				x1 = x2 = x - 2;
				y1 = y - 1;
				y2 = y;
				xb1 = x - 3;
				xb2 = x1;
				yb1 = y1;
				yb2 = y2;
				c2 = -size;
			}
			break;
			case 2: {
				x1 = x - 1;
				y2 = y1 = y - 2;
				x2 = x;
				xb1 = x1;
				xb2 = x2;
				yb1 = y - 3;
				yb2 = y2;
				r2 = -size;
			}
			break;
			case 3: {
				x1 = x2 = x + 1;
				y1 = y - 1;
				y2 = y;
				xb1 = x1;
				xb2 = x1 + 1;
				yb1 = y1;
				yb2 = y2;
				c2 = size;
			}
			break;
		}

		short flags1, flags2;
		if (!(x1 < 0 || y1 < 0 || x1 >= mapCols || y1 >= mapRows)) {
			flags1 = tileFlags[4][tileMap[x1][y1]];
			flags2 = tileFlags[4][tileMap[x2][y2]];
		} else {
			// outside the map counts as solid
			flags1 = 0x80;
			flags2 = 0x80;
		}

		// Bit 0x80 marks a solid tile. With forBomb set, a first probe tile that also has 0x40
		// does not block.
		if ((forBomb && (flags1 & 0x80) != 0 && (flags1 & 0x40) == 0 || (flags2 & 0x80) != 0 && (flags2 & 0x40) == 0)
				|| (!forBomb && (flags1 & 0x80) != 0 || (flags2 & 0x80) != 0)) {
			return true;
		}

		if (isBombInLine(index, xb1, xb2, yb1, yb2)) {
			return true;
		}

		return collides(posX[index] + c2, posY[index] + r2);
	}

	/**
	 * Handshake in lockstep: swap five bytes, swap the match results, then phase 0 sends a status
	 * that phase 1 reads. Before each exchangeData it polls Level.dataReady every 7 ms. Both peers
	 * must make the same number of exchanges in the same order.
	 */
	private void runStartupSequence() {

		for (int i = 1; i < 6; i++) {
			buffer[i] = (byte) randomTable[i];
		}

		while (!Level.dataReady) {
			try {
				Thread.sleep(7);
			} catch (Exception e) {
			}
		}

		exchangeData();

		// 1 if buffer[1..5] still equals randomTable after the exchange, -1 if any byte differs.
		int syncResult = 1;
		for (int i = 1; i < 6; i++) {
			if (buffer[i] != (byte) randomTable[i]) {
				syncResult = -1;
				break;
			}
		}

		buffer[1] = (byte) syncResult;

		while (!Level.dataReady) {
			try {
				Thread.sleep(7);
			} catch (Exception e) {
			}
		}

		exchangeData();

		// Phase 0 decides. Status 0, when both sides saw a mismatch, starts runPhase. Status -1,
		// when only the peer did, moves this side to phase 1. Phase 1 reads that status: negative
		// moves it back to 0, zero starts runPhase.
		switch (phase) {
			case 0: {
				int status = 1;
				if (buffer[1] < 0) {
					if (syncResult < 0) {
						status = 0;
					} else {
						phase = 1;
						status = -1;
					}
				}

				buffer[1] = (byte) status;

				while (!Level.dataReady) {
					try {
						Thread.sleep(7);
					} catch (Exception e) {
					}
				}

				exchangeData();
				if (status == 0) {
					runPhase();
				}
			}
			break;
			case 1: {
				while (!Level.dataReady) {
					try {
						Thread.sleep(7);
					} catch (Exception e) {
					}
				}

				exchangeData();

				if (buffer[1] < 0) {
					phase = 0;
				}

				if (buffer[1] == 0) {
					runPhase();
				}
			}
			break;
		}

	}

	private void updatePlayer(int n) {
		int activeCount = 0;
		short px = posX[n], py = posY[n];
		// activeCount counts free effect slots; pickups fill only slots 1 to 3.
		for (int i = 1; i < 4; i++) {
			if (activeEffects[n][i] < 0) {
				activeCount++;
			}
		}
		// A negative bonusType marks an empty drop slot. A continue in the switch below leaves the
		// drop in place for a later pickup.
		for (int i = 0; i < bonusType.length; i++) {
			byte b;
			if ((b = bonusType[i]) < 0) {
				continue;
			}

			// Items with costTable <= 0 can be taken with every slot full; the others need a free
			// slot.
			if (activeCount != 0 || costTable[b] <= 0) {

				if (isNear(px, dropX[i] + cellWidth, cellWidth, cellWidth) && isNear(py, dropY[i] + cellHeight, cellHeight, cellHeight)) {
					switch (b) {
						case 0: {
							actionCounts[n][0] = 10;
							lives[n]++;
						}
						break;
						case 1: {
							if (actionCounts[n][1] < 4) {
								actionCounts[n][1]++;
							} else {
								continue;
							}
						}
						break;
						case 2: {
							// Clears every live entity from heroCount up to cooldownCount. Each
							// one lowers blastCount and scores by its bombTimer. Unless bombStuck
							// is set it leaves a random drop lasting 300. It then gets bombTimer
							// -1.
							for (int k = heroCount; k < cooldownCount; k++) {
								if (bombTimer[k] >= 0) {
									blastCount--;
									if (bombStuck[k] == 0) {
										int slot;
										for (slot = 0; slot < bonusType.length && bonusType[slot] >= 0; slot++);
										dropX[slot] = (short) (posX[k] - offsetX);
										dropY[slot] = (short) (posY[k] - offsetY);
										bonusType[slot] = pickAllowedIndex();
										dropTimers[slot] = 300;
									}

									addScore(bombTimer[k]);
									bombTimer[k] = -1;
									spawnAt(posX[k], posY[k], blastPower);
								}
							}

							if (blastCount == 0 && queuedCount == 0) {
								saveScore();
							}
						}
						break;
						case 3: {
							actionCounts[n][3] = costTable[3];
						}
						break;
						case 4: {
							if (blockedTargets[moveResults[n]]) {
								continue;
							}

							// In two-player play without hardMode, only one of players 0 and 1 (n
							// ^ 1 is the partner) may hold effect 4 at a time.
							if (twoPlayer) {

								if (hardMode) {
									actionCounts[n][4] = costTable[4];
									markArea((byte) 6, moveResults[n]);
								} else if (actionCounts[n ^ 1][4] == 0) {

									actionCounts[n][4] = costTable[4];
									markArea((byte) 6, 0);
								} else {
									continue;
								}
							} else {
								actionCounts[n][4] = costTable[4];
								markArea((byte) 6, 0);
							}
						}
						break;
						case 5: {
							actionCounts[n][5] = costTable[5];
							flagsX[n] = costTable[5];
						}
						break;
						// Items 6 and 7 exclude each other. Each zeroes the other's counter and
						// frees the slot holding 7 before the new effect is recorded.
						case 6: {
							actionCounts[n][7] = 0;
							int k = 1;
							while (k < 4) {
								if (activeEffects[n][k] == 7) {
									break;
								}

								k++;
							}

							if (k != 4) {
								activeEffects[n][k] = -1;
							}

							actionCounts[n][6] = costTable[6];
						}
						break;
						case 7: {
							actionCounts[n][6] = 0;
							int k = 1;
							while (k < 4) {
								if (activeEffects[n][k] == 7) {
									break;
								}

								k++;
							}

							if (k != 4) {
								activeEffects[n][k] = -1;
							}

							actionCounts[n][7] = costTable[7];
						}
						break;
						case 8: {
							actionCounts[n][8] = costTable[8];
						}
						break;
						case 9: {
							actionCounts[n][9] = costTable[9];
							baseFacing[n] = facing[n];
						}
						break;
						case 10: {
							actionCounts[n][10] = 1;
						}
						break;
						case 11: {
							if (actionCounts[n][11] != 1) {
								actionCounts[n][11] = 1;
							} else {
								continue;
							}
						}
						break;
						// Item 12 is refused while item 11 is held.
						case 12: {
							if (actionCounts[n][11] != 1) {
								actionCounts[n][12] = 1;
							} else {
								continue;
							}
						}
						break;
					}

					bonusType[i] = -1;

					if (soundEnabled) {
						if (!bonusDisabled) {
							playSound(2);
						}
					}

					// An effect with costTable >= 0 is recorded once, in the first free slot 1..3.
					// Lowering activeCount makes later drops in this pass see the slot as taken.
					if (costTable[b] >= 0) {
						int found = 0;
						for (int k = 0; k < 4; k++) {
							if (activeEffects[n][k] == b) {
								found = 1;
								break;
							}
						}

						if (found == 0) {
							activeCount--;
							int k = 1;
							while (k < 4) {
								if (activeEffects[n][k] < 0) {
									break;
								}

								k++;
							}

							activeEffects[n][k] = b;

						}
					}
				}
			}
		}
	}

	private void updateAllPlayers() {
		for (int i = 0; i < heroCount; i++) {
			updatePlayer(i);
		}
	}

	/**
	 * Returns true when another live entity overlaps (x, y). An entity with timer 0 and bombFresh
	 * set ignores overlaps, so it can leave its starting spot. The first check with no overlap
	 * clears bombFresh. A negative index checks a bare position.
	 */
	private boolean isCellFree(int index, int x, int y) {
		int w = cellWidth;
		int h = cellHeight;
		for (int i = 0; i < cooldownCount; i++) {
			if (bombTimer[i] >= 0 && i != index) {
				if (isNear(x, posX[i], w, cellWidth)
						&& isNear(y, posY[i], h, cellHeight)) {
					if (index >= 0) {
						if (bombTimer[index] == 0) {
							if (bombFresh[index]) {

								return false;
							}
						}
					}
					return true;
				}
			}
		}
		if (index >= 0 && bombTimer[index] == 0) {
			bombFresh[index] = false;
		}
		return false;
	}

	/**
	 * Returns true when another live entity's span, widened toward its facing, touches columns
	 * x1/x2 and rows y1/y2.
	 */
	private boolean isBombInLine(int index, int x1, int x2, int y1, int y2) {
		blocked = false;
		for (int i = 0; i < cooldownCount; i++) {
			if (bombTimer[i] >= 0 && i != index) {
				int cx = posX[i] - offsetX;
				int cy = posY[i] - offsetY;
				int col = cx / cellWidth;
				int row = cy / cellHeight;
				int xx = col * cellWidth;
				int yy = row * cellHeight;
				// Here xx becomes cx + 2 * cellWidth, so after the division and the decrement it
				// is col + 1 for non-negative cx. With cellWidth 16 and cx 40, col is 2 and xx is
				// 3, a two-cell span.
				xx += cx - xx + (cellWidth << 1);
				yy += cy - yy + (cellHeight << 1);
				xx /= cellWidth;
				yy /= cellHeight;
				xx--;
				yy--;
				// The span grows by one cell toward the facing: 0 extends downward, 1 to the left,
				// 2 upward, 3 to the right.
				switch (facing[i]) {
					case 0:
						yy++;
						break;
					case 1:
						col--;
						break;
					case 2:
						row--;
						break;
					case 3:
						xx++;
						break;
				}

				if ((inRange(y1, row, yy) || inRange(y2, row, yy))
						&& (inRange(x1, col, xx) || inRange(x2, col, xx))) {
					// An entity whose timer is still 0 reports a hit but leaves blocked false, so
					// callers can tell it from a ticking one.
					if (bombTimer[i] != 0) {
						blocked = true;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fills menuCursor2 with 1, 110, 111, 112 and waits for a key. The cases fall through: -7
	 * gives level 2, -6 level 1, -5 level 0. -127 also ends the wait, restores the old menuCursor2
	 * and returns false.
	 */
	private boolean awaitReply() {
		busy = true;
		short[] saved = menuCursor2;

		menuCursor2 = new short[4];

		int i = 1;
		byte code = 110;

		while (i < 4) {
			menuCursor2[i] = (short) code;
			i++;
			code++;
		}

		menuCursor2[0] = 1;
		menuMode = 1;
		boolean wait = true;
		short key = 0;

		level = 0;

		while (wait) {
			key = pollInput();
			switch (key) {
				case -7:
					level++;
				case -6:
					level++;
				case -127:
				case -5: {
					wait = false;
				}
				break;
			}

			waitFrame();
		}

		busy = false;
		if (key > -127) {
			return true;
		}

		menuCursor2 = saved;
		return false;
	}

	private void placeMonster(int index) {

		byte dir = (byte) randomBelow(4);

		short px = posX[index], py = posY[index];
		int col = px / cellWidth;
		int row = py / cellHeight;

		// Tests at most three directions; if all are blocked the fourth is taken untested.
		// Starting at 2, it tests 2, 3 and 0, then settles on 1.
		for (int n = 0; n < 3; n++) {
			if (!isMoveBlocked(index, dir, col, row, true)) {
				break;
			}

			dir++;

			if (dir == 4) {
				dir = 0;
			}
		}

		facing[index] = dir;

		idleTicks[index] = (short) (1 + randomBelow(mapCols - 1));

		animTime[index] = 0;
	}

	/**
	 * Polls every 77 ms. A found remoteDevice connects. A search that ends without one moves to
	 * state 2, where activeFlags2[4] or [6] restarts it. activeFlags2[5] aborts with inputDir -1
	 * and returns false.
	 */
	private boolean runMenuLoop() {

		// Cleared on entry and exit so an earlier press does not carry over.
		activeFlags2[4] = false;
		activeFlags2[5] = false;
		activeFlags2[6] = false;
		int n = 0;
		boolean watchActivation = true;
		menuState = 0;
		Level.remoteDevice = null;
		level2.active = true;
		Level.searchPending = true;
		level2.refresh();
		menuIndex = 0;
		inputDir = 2;

		while (n == 0) {
			try {
				Thread.sleep(77);
			} catch (Exception e) {
			}

			switch (menuState) {
				case 0: {
					if (Level.remoteDevice != null) {
						inputDir = 1;
						Level.scanning = false;
						level2.refresh();
						n = 1;

					} else if (!Level.searchPending) {
						activeFlags2[4] = false;
						activeFlags2[6] = false;
						if (Level.remoteDevice == null) {
							menuState = 2;

						} else {
							inputDir = 1;
							Level.scanning = false;
							level2.refresh();
							n = 1;
						}
					}
				}
				break;
				case 1: {
					if (activeFlags2[4] || activeFlags2[6]) {
						inputDir = 1;
						Level.scanning = false;
						level2.refresh();
						n = 1;
					}
				}
				break;
				case 2: {
					if (activeFlags2[4] || activeFlags2[6]) {
						menuState = 0;
						activeFlags2[4] = false;
						watchActivation = true;
						menuState = 0;
						level2.active = true;
						Level.searchPending = true;
						level2.refresh();
					}
				}
				break;
			}

			if (activeFlags2[5]) {
				watchActivation = false;
				inputDir = -1;
				break;
			}

			flushFrame();
		}

		activeFlags2[4] = false;
		activeFlags2[5] = false;
		activeFlags2[6] = false;

		return watchActivation;
	}

	private void setState(byte state) {
		buffer[1] = state;

		sendData();
	}

	/**
	 * No score in two-player games. Level 0 pays three quarters and level 2 five quarters: type 3
	 * gives 33, 45 or 56.
	 */
	private void addScore(byte type) {
		if (twoPlayer) {
			return;
		}
		int delta = 0;
		switch (type) {
			case 1:
			case 2:
				delta = 40;
				break;
			case 3:
				delta = 45;
				break;
			case 4:
				delta = 50;
				break;
		}
		if (level == 0) {
			delta = (delta * 3) >> 2;
		}
		if (level == 2) {
			delta = (delta * 5) >> 2;
		}
		score += delta;
	}

	/**
	 * Breaks str into lines at most frameDelay pixels wide. A paragraph ends at '\r' or '\n'; a
	 * leading '|' centres it. Holds at most 256 lines, and at most 256 words per paragraph.
	 */
	private void wrapText(String str) {

		int maxWidth = frameDelay;

		final int MAX_LINES = 256;

		String[] content = new String[MAX_LINES];
		int lineCount = 0;
		int[] horizontalOffsets = new int[MAX_LINES];
		int stringLength = str.length();

		for (int index = 0; index < stringLength; index++) {
			int wordCount = 0;

			char c;
			boolean centerLine = false;

			String[] words = new String[MAX_LINES];

			// a leading '|' centres the line
			if ((c = str.charAt(index)) == '|') {
				centerLine = true;
				index++;
			}

			words[0] = "";
			c = str.charAt(index);
			while (index < stringLength && c == ' ') {
				index++;
				c = str.charAt(index);
			}

			while (!(c == '\r' || c == '\n')) {
				if (c != ' ') {
					words[wordCount] = words[wordCount] + c;
				} else {
					wordCount++;
					words[wordCount] = "";
				}
				index++;
				if (index >= stringLength) {
					break;
				}
				c = str.charAt(index);
			}

			index++;
			wordCount++;
			int spaceWidth = font.charWidth(' ');
			int word = 0;

			while (word < wordCount) {
				String currentWord = words[word++];
				if (currentWord == null) {
					break;
				}

				int lineWidth = font.stringWidth(currentWord);
				if (lineWidth > maxWidth) {
					// split a word that is wider than a whole line
					String buffer = "";
					int k = 0;
					char ch = currentWord.charAt(0);
					int w = 0;
					int charWidth = font.charWidth(ch);
					// Only one leading chunk is cut off; the rest goes on as a normal word.
					while (w + charWidth <= maxWidth) {
						w += charWidth;
						buffer = buffer + ch;
						k++;
						ch = currentWord.charAt(k);
						charWidth = font.charWidth(ch);
					}
					currentWord = currentWord.substring(k, currentWord.length());
					lineWidth = font.stringWidth(currentWord);

					content[lineCount] = buffer;

					if (centerLine) {
						horizontalOffsets[lineCount] = menuSelection + ((maxWidth - font.stringWidth(buffer)) >> 1);
					} else {
						horizontalOffsets[lineCount] = menuSelection;
					}

					lineCount++;
				}

				String nextWord = words[word];
				if (nextWord == null) {
					nextWord = "";
				}

				// A word joins the line only while line, space and word stay strictly below
				// maxWidth.
				while (word < wordCount
						&& (lineWidth + font.stringWidth(words[word]) + spaceWidth < maxWidth)) {
					currentWord += ' ' + nextWord;
					lineWidth = font.stringWidth(currentWord);
					word++;
					nextWord = words[word];
					if (nextWord == null) {
						nextWord = "";
					}
				}

				content[lineCount] = currentWord;
				if (centerLine) {
					// menuSelection plus half the spare width: maxWidth 100 and width 60 add 20.
					horizontalOffsets[lineCount] = menuSelection + ((maxWidth - lineWidth) >> 1);
				} else {
					horizontalOffsets[lineCount] = menuSelection;
				}

				lineCount++;
				if (word == wordCount) {
					break;
				}
			}
		}

		lines = new String[lineCount];
		lineOffsets = new int[lineCount];

		for (int i = 0; i < lineCount; i++) {
			lines[i] = content[i];
			lineOffsets[i] = horizontalOffsets[i];
		}
	}

	private void setScreen(byte type) {
		gameStatus = type;
		defaultMode = 3;

		switch (type) {
			case 0: {
				// activeTable is defaultTable itself, so the writes below persist across calls.
				activeTable = defaultTable;

				if (!canResume) {
					activeTable[2][1] = (short) 0;
				}
				if (soundEnabled) {
					activeTable[11][2] = 1;
				} else {
					activeTable[11][2] = 0;
				}

				if (vibrate) {
					activeTable[10][2] = 1;
				} else {
					activeTable[10][2] = 0;
				}

				if (errorText != null) {
					activeTable[5][1] = 1;
				}

				if (gameOver2 || !hasSave) {
					activeTable[117][1] = 0;
				} else if (!cheatOn) {

					// extraRecord keeps the first row 117 seen, so it can be put back after row
					// 118 replaces it.
					if (extraRecord == null) {
						extraRecord = activeTable[117];
					}

					activeTable[117] = activeTable[118];
				}

				if (!gameOver2) {
					if (extraRecord != null) {
						activeTable[117] = extraRecord;
					}

					if (hasSave) {
						activeTable[117][1] = 1;
					}

					activeTable[4][1] = 0;
					activeTable[2][1] = 1;
					int k;

					if ((k = monsterSlots[0]) > 0) {
						activeTable[3][1] = 1;
						activeTable[22][1] = 1;
					} else {

						activeTable[3][1] = 0;
						activeTable[22][1] = 0;
					}

					k++;
					int n = 6;

					// Row 3 lists row indices from column 6. The first k + 1 are enabled, the rest
					// disabled: monsterSlots[0] of 2 enables columns 6, 7 and 8.
					for (int i = 0; i < k; i++, n++) {
						int index = activeTable[3][n];
						activeTable[index][1] = 1;
					}

					k = activeTable[3].length;

					for (int i = n; i < k; i++, n++) {
						int index = activeTable[3][i];
						activeTable[index][1] = 0;
					}
				} else {
					activeTable[2][1] = 0;
					activeTable[3][1] = 0;
					activeTable[4][1] = 1;
				}

				if (messages[2] != null) {
					activeTable[5][1] = 1;
				}

				if (!musicOn) {
					vibrate = false;
					activeTable[10][1] = 0;
				}

				if (bonusDisabled) {
					activeTable[26][2] = 0;
				} else {
					activeTable[26][2] = 1;
				}

				// Volume 70 gives step 7.
				int n = Settings.volume / 10;

				activeTable[25][3] = (short) (byte) n;
			}
			break;
			case 1: {
				activeTable = commandTable;

				if (soundEnabled) {
					activeTable[5][2] = 1;
				} else {
					activeTable[5][2] = 0;
				}

				if (vibrate) {
					activeTable[4][2] = 1;
				} else {
					activeTable[4][2] = 0;
				}

				if (!musicOn) {
					vibrate = false;
					activeTable[4][1] = 0;
				} else {
					activeTable[4][1] = 1;
				}
			}
			break;
			default:
				break;
		}

		menuCursor = 0;

		buildRoute();
	}

	private void loadStrings() {

		char[] data = ResourceLoader.instance.readText("/str.png").toCharArray();
		String[] lines = new String[256];

		int index = 0;
		lines[0] = "";
		char c;
		// entries are separated by '|'
		for (int i = 0; i < data.length; i++) {
			if ((c = data[i]) == '|') {
				index++;
				lines[index] = "";
			} else {
				lines[index] = lines[index] + (char) c;
			}
		}

		// There is one more entry than separators: "a|b|" gives three, the last empty. At most
		// 256.
		index++;
		strings = new String[index];
		for (int i = 0; i < index; i++) {
			strings[i] = lines[i];
		}
	}

	/**
	 * Cell times size plus offset: column 3, cellWidth 16, offsetX 8 give x 56. Facing is 0 when
	 * cy exceeds bombY of its moveResults entry, else 2.
	 */
	private void initEntity(int index) {
		int cx = cellCol[index];
		posX[index] = (short) (cx * cellWidth + offsetX);
		int cy = cellRow[index];
		posY[index] = (short) (cy * cellHeight + offsetY);
		bombTimer[index] = 0;
		cellType[index] = baseCellTypes[0];
		flagsX[index] = 50;
		int n = moveResults[index];
		if (cy - bombY[n] > 0) {
			facing[index] = 0;
		} else {
			facing[index] = 2;
		}
	}

	private void loadFrames() {
		// Difficulty 5 has no frame data.
		if (difficulty == 5) {
			fontMetrics = null;
			return;
		}

		String str = "/i" + difficulty + ".png";
		byte[] data = readResource(str, -1);

		// Groups of four bytes are spread over the four rows as unsigned 0..255; a trailing
		// partial group is dropped.
		fontMetrics = new short[4][data.length / 4];
		int ptr = 0;
		for (int i = 0; i < fontMetrics[0].length; i++) {
			for (int j = 0; j < 4; j++) {
				byte b = data[ptr++];
				int n = b;
				if (n < 0) {
					n += 256;
				}

				fontMetrics[j][i] = (short) n;
			}
		}
		try {
			cardSheet = copyImage(ResourceLoader.loadImage("/inter" + difficulty + ".png"));
		} catch (Exception e) {
		}
	}

	private void loadLoaderImage() {
		// Widths 240 and up use loader1, 176 to 239 loader2, smaller widths loader3.
		if (screenWidth >= 240) {
			try {
				cursorImg = ResourceLoader.loadImage("/loader1.png");
			} catch (Exception e) {
			}
		} else if (screenWidth >= 176) {
			try {
				cursorImg = ResourceLoader.loadImage("/loader2.png");
			} catch (Exception e) {
			}
		} else {
			try {
				cursorImg = ResourceLoader.loadImage("/loader3.png");
			} catch (Exception e) {
			}
		}
		loaderWidth = cursorImg.getWidth();
		barH = cursorImg.getHeight();
	}
}
