package unnamed;

/**
 * Game state lives in parallel arrays: every unit, bullet, effect or bonus array is indexed by the
 * same slot number.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
	int stepX;
	int stepY;
	byte maxBullets;
	int currentShade;
	int effectCount;
	int unitCount;
	int baseShade;
	int heldShade;
	int counter;
	final byte[][] shotFrames;
	Level level;
	byte[] inBuffer;
	boolean active;
	int[] blastOffsets;
	static byte messageOffset;
	static byte option;
	static boolean[] settings;
	static boolean centerMessage;
	byte[][] layers;
	boolean locked;
	byte mode;
	short[][] tables;
	static short keyRepeat;
	int[] values;
	int total;
	static boolean twoPlayers;
	int footerHeight;
	int visibleLines;
	int scrollLine;
	boolean[] tickFlags;
	int[] scores;
	boolean demoMode;
	byte nextState;
	int gameMode;
	static int screenHeight;
	byte bulletRange;
	boolean[] showFlash;
	boolean[] keys;
	boolean waiting;
	byte[][] tileMap;
	byte[] buffer;
	short menuId;
	int mapRows;
	int mapCols;
	short[][] menuItems;
	short[] menuList;
	byte screenMode;
	static byte dialogState;
	boolean confirmPending;
	boolean coop;
	String messageTitle;
	static byte repeatStep;
	int scale;
	String[] messageLines;
	int[] messageStyles;
	static String[][] messageTexts;
	static int[][] messageStyleSets;
	short parentMenu;
	String[] strings;
	byte[] decalSprites;
	short[] decalX;
	short[] decalY;
	byte[][] blastSprites;
	static String url;
	static boolean urlPending;
	short drawCount;
	int[] drawSprite;
	int[] drawX;
	int[] drawY;
	boolean suppressFlash;
	boolean hitUnit;
	int shadeHold;
	int[] blastTimers;
	static byte repeatDelay;
	byte linkMode;
	int headerHeight;
	byte effectStep;
	byte[] shotsFired;
	int shotPartCount;
	byte[] reloadTimer;
	short[][] unitStats;
	int markerIndex;
	int viewFlags;
	short[][][] shotParts;
	short[][] tileInfo;
	short[][] spriteInfo;
	int originX;
	int originY;
	byte[] bulletDir;
	short overlayFrame;
	byte[] unitDir;
	byte[] shieldFrame;
	BitmapFont font;
	byte[] projectileFrame;
	int viewHalfH;
	int decalCount;
	byte[] pendingDir;
	byte[] bulletOwner;
	byte[] bulletTimer;
	byte[] effectFrame;
	byte[] unitSpriteBase;
	byte[] bonusType;
	byte[] bulletType;
	byte[] unitType;
	int tileHeight;
	int tileWidth;
	short[] unitBadge;
	byte[] projectileKind;
	int viewHalfW;
	byte[] hitTimer;
	short[] bonusX;
	short[] projectileX;
	short[] bulletX;
	short[] effectX;
	int markerX;
	int viewX;
	int[] playerCol;
	short overlayX;
	short[] unitX;
	short[] bonusY;
	short[] projectileY;
	short[] bulletY;
	short[] effectY;
	int markerY;
	int viewY;
	int[] playerRow;
	short overlayY;
	short[] unitY;

	// Sets the visible area and fires the events of the tiles inside it
	private void scanView(int viewX, int viewY, int viewHalfW, int viewHalfH, int viewFlags) {
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewHalfW = viewHalfW;
		this.viewHalfH = viewHalfH;
		this.viewFlags = viewFlags;
		// The view is centred on viewX/viewY. For example, viewX 100, half-width 40 and tileWidth
		// 16 give columns 60/16 = 3 up to 140/16 = 8, and 8 is excluded.
		int right = viewX + viewHalfW;
		int bottom = viewY + viewHalfH;
		int left = viewX - viewHalfW;
		int top = viewY - viewHalfH;
		int firstCol = left / tileWidth;
		int lastCol = right / tileWidth;
		int firstRow = top / tileHeight;
		int lastRow = bottom / tileHeight;
		// Division truncates toward zero, so only views reaching past the left or top map edge can
		// give a negative index.
		if(firstCol < 0) {
			firstCol = 0;
		}
		if(firstRow < 0) {
			firstRow = 0;
		}
		// The end bounds are exclusive, so clamping to mapCols and mapRows still visits the last
		// column and row.
		if(lastCol >= mapCols) {
			lastCol = mapCols;
		}
		if(lastRow >= mapRows) {
			lastRow = mapRows;
		}
		for(; firstRow < lastRow; firstRow++) {
			for(int col = firstCol; col < lastCol; col++) {
				short flags;
				// tileMap is indexed column first. Flag 0x20 sends an event to a player and flag
				// 0x40 a position-based trigger; 0x20 wins when both are set.
				if(((flags = tileInfo[4][tileMap[col][firstRow]]) & 0x20) != 0) {
					if(!twoPlayers) {
						handleSpecialTile(0);
					}
					else {
						// the event goes to the player nearer to the tile
						int dx0 = abs(col - playerCol[0]);
						int dx1 = abs(col - playerCol[1]);
						int dy0 = abs(firstRow - playerRow[0]);
						int dy1 = abs(firstRow - playerRow[1]);
						// Player 1 gets the event only when player 0 is no closer on both axes. A
						// mixed result goes to player 0.
						if(dx0 >= dx1 && dy0 >= dy1) {
							handleSpecialTile(1);
						}
						else {
							handleSpecialTile(0);
						}
					}
				}
				else if((flags & 0x40) != 0) {
					handleTriggerTile(col, firstRow);
				}
			}
		}
	}

	/**
	 * A unit fires when it has no shot out and its reload is over. A type 0 unit with stat[1] of 2
	 * or 3 may add a second shot while one is out, ignoring the reload.
	 */
	private boolean tryFire(int unit) {
		if(shotsFired[unit] == 0 && reloadTimer[unit] == 0 || unitType[unit] == 0 && (unitStats[unit][1] == 2 || unitStats[unit][1] == 3) && shotsFired[unit] == 1) {
			fire(unit);
			return true;
		}
		return false;
	}

	private void fire(int unit) {
		byte dir = unitDir[unit];
		short x = unitX[unit];
		short y = unitY[unit];
		int reload = 0;
		switch(unitType[unit]) {
			case 0:
				reload = 4;
				break;
			case 1:
				reload = 10;
				break;
			case 2:
				reload = 5;
				break;
			case 3:
				reload = 10;
				break;
			default:
				break;
		}
		reloadTimer[unit] = (byte)reload;
		shotsFired[unit]++;
		int slot;
		// The first slot whose timer is zero is free.
		for(slot = 0; slot < maxBullets && bulletTimer[slot] != 0; slot++) {}
		bulletTimer[slot] = bulletRange;
		// Type 0 with stat[1] of 1, 3 or 4 gets a bullet timer 3 higher and a reload of 3 instead
		// of 4.
		if(unitType[unit] == 0 && (unitStats[unit][1] == 1 || unitStats[unit][1] == 3 || unitStats[unit][1] == 4)) {
			bulletTimer[slot] = (byte)(bulletRange + 3);
			reloadTimer[unit] = 3;
		}
		bulletType[slot] = unitType[unit];
		if(unitType[unit] == 0 && unitStats[unit][1] == 4) {
			bulletType[slot] = 5;
		}
		int bx = 0;
		int by = 0;
		// The bullet starts just outside the unit's two-tile body on the facing side: 0 below, 1
		// left, 2 above, 3 right.
		switch(dir) {
			case 0:
				bx = x;
				by = y + (tileHeight << 1) - originY;
				break;
			case 1:
				bx = x - originX - 1;
				by = y;
				break;
			case 2:
				bx = x;
				by = y - originY - 1;
				break;
			case 3:
				bx = x + (tileHeight << 1) - originX;
				by = y;
				break;
			default:
				break;
		}
		bulletX[slot] = (short)bx;
		bulletY[slot] = (short)by;
		bulletDir[slot] = dir;
		bulletOwner[slot] = (byte)unit;
	}

	/**
	 * Fills the draw list in paint order. Units, effects and badges are stored with 256 added;
	 * decals, the marker, bonuses and blasts keep their raw index.
	 */
	private void buildDrawList() {
		beginDrawList();
		for(int i = 0; i < effectCount; i++) {
			byte frame;
			// A negative frame marks an unused effect. effectStep is shared, so one effect hitting
			// an end reverses the swing for the later ones in this pass.
			if((frame = effectFrame[i]) >= 0) {
				int sprite;
				// effect frames swing between 91 and 93
				if((sprite = frame + effectStep) == 94) {
					sprite = 93;
					effectStep = -1;
				}
				if(sprite == 90) {
					sprite = 91;
					effectStep = 1;
				}
				effectFrame[i] = (byte)sprite;
				drawSprite[drawCount] = sprite + 256;
				short x = effectX[i];
				short y = effectY[i];
				drawX[drawCount] = x - (spriteInfo[2][sprite] >> 1);
				drawY[drawCount] = y - (spriteInfo[3][sprite] >> 1);
				drawCount++;
			}
		}
		for(int i = 0; i < unitCount; i++) {
			byte type;
			if((type = unitType[i]) >= 0) {
				int base = unitSpriteBase[type];
				// hitTimer drops once per build. While it is still non-zero the sprite 4 further
				// on is shown.
				if(hitTimer[i] != 0) {
					hitTimer[i]--;
				}
				if(hitTimer[i] != 0) {
					base += 4;
				}
				else if(type == 0 && i != 0) {
					base = 104;
				}
				int sprite = base + unitDir[i];
				short x = unitX[i];
				short y = unitY[i];
				int sx = x - originX;
				int sy = y - originY;
				drawSprite[drawCount] = sprite + 256;
				drawX[drawCount] = sx;
				drawY[drawCount] = sy;
				drawCount++;
				if(hitTimer[i] == 0) {
					// Flashes show only in mode 9, when stat[3] of the player, or of both in coop,
					// is zero, and only on tickFlags[0] ticks. A type 0 unit flashes once each
					// time its showFlash is set.
					if(gameMode == 9 && !suppressFlash && (coop ? unitStats[0][3] + unitStats[1][3] == 0 : unitStats[0][3] == 0) && (type != 0 || showFlash[i])
							&& tickFlags[0]) {
						if(type == 0) {
							showFlash[i] = false;
						}
						// Each type has four flash sprites from 67 + 4*type, so type 1 uses 71 to
						// 74. Each direction draws two of them aligned to the unit's edges.
						int flash = (type << 2) + 67;
						switch(unitDir[i]) {
							case 0:
								addSprite(flash, sx, sy);
								flash++;
								addSprite(flash, sx + (spriteInfo[2][sprite] - spriteInfo[2][flash]), sy);
								break;
							case 1:
								flash += 2;
								addSprite(flash, sx + (spriteInfo[2][sprite] - spriteInfo[2][flash]), sy);
								flash++;
								addSprite(flash, sx + (spriteInfo[2][sprite] - spriteInfo[2][flash]), sy + (spriteInfo[3][sprite] - spriteInfo[3][flash]));
								break;
							case 2:
								addSprite(flash, sx, sy + (spriteInfo[3][sprite] - spriteInfo[3][flash]));
								flash++;
								addSprite(flash, sx + (spriteInfo[2][sprite] - spriteInfo[2][flash]), sy + (spriteInfo[3][sprite] - spriteInfo[3][flash]));
								break;
							case 3:
								flash += 2;
								addSprite(flash, sx, sy);
								flash++;
								addSprite(flash, sx, sy + (spriteInfo[3][sprite] - spriteInfo[3][flash]));
								break;
							default:
								break;
						}
					}
					if(type == 0 && unitStats[i][10] == 1) {
						if(tickFlags[0]) {
							// The shield cycles frames 0 to 3, sprites 96 to 99, advancing on
							// tickFlags[0] ticks.
							shieldFrame[i]++;
							if(shieldFrame[i] == 4) {
								shieldFrame[i] = 0;
							}
						}
						int shield = 96 + shieldFrame[i];
						// Shift binds looser than minus, so this adds half the size difference and
						// centres the shield.
						addSprite(shield, sx + (spriteInfo[2][sprite] - spriteInfo[2][shield] >> 1), sy + (spriteInfo[3][sprite] - spriteInfo[3][shield] >> 1));
					}
					if(unitBadge[i] != 0) {
						// The low two bits pick badge sprite 13 to 16.
						int badge = (unitBadge[i] & 3) + 13;
						drawSprite[drawCount] = badge + 256;
						drawX[drawCount] = sx - (spriteInfo[2][badge] - spriteInfo[2][sprite] >> 1);
						drawY[drawCount] = sy - (spriteInfo[3][badge] - spriteInfo[3][sprite] >> 1);
						drawCount++;
					}
				}
			}
		}
		for(int i = 0; i < decalCount; i++) {
			drawSprite[drawCount] = decalSprites[i];
			drawX[drawCount] = decalX[i];
			drawY[drawCount] = decalY[i];
			drawCount++;
		}
		if(markerIndex >= 0) {
			drawSprite[drawCount] = 51;
			int markerX = this.markerX;
			int markerY = this.markerY;
			drawX[drawCount] = markerX;
			drawY[drawCount] = markerY;
			drawCount++;
		}
		for(int i = 0; i < maxBullets; i++) {
			if(bulletTimer[i] != 0) {
				// Four sprites per bullet type from 43, one per direction. For example, type 5
				// facing 3 gives 43 + 20 + 3 = 66.
				int sprite = 43 + (bulletType[i] << 2) + bulletDir[i];
				int x = bulletX[i];
				int y = bulletY[i];
				switch(bulletDir[i]) {
					case 0:
					case 2:
						x = x - (spriteInfo[2][sprite] >> 1) - 1;
						break;
					case 1:
					case 3:
						y = y - (spriteInfo[3][sprite] >> 1) - 1;
						break;
					default:
						break;
				}
				addSprite(sprite, x, y);
			}
		}
		for(int i = 0; i < maxBullets; i++) {
			byte kind;
			if((kind = projectileKind[i]) >= 0) {
				short x = projectileX[i];
				short y = projectileY[i];
				switch(kind) {
					case 0: {
						byte sprite = shotFrames[0][projectileFrame[i]];
						// The half-size is shifted into 16.16 fixed point and divided by scale.
						// With scale 65536 a half-size of 8 stays 8.
						addSprite(sprite, x - (spriteInfo[2][sprite] >> 1 << 16) / scale, y - (spriteInfo[3][sprite] >> 1 << 16) / scale);
						break;
					}
					case 1:
					case 2: {
						byte shape = shotFrames[kind][projectileFrame[i]];
						int baseY = y + originY;
						for(int part = 0; part < shotPartCount; part++) {
							short partSprite;
							// Parts with sprite 0 are empty and skipped.
							if((partSprite = shotParts[shape][part][2]) != 0) {
								addSprite(partSprite, x + shotParts[shape][part][0], baseY - shotParts[shape][part][1]);
							}
						}
						break;
					}
					default:
						break;
				}
			}
		}
		// Bonuses are drawn only on tickFlags[1] ticks, centred in a two-by-two tile cell.
		if(tickFlags[1]) {
			for(int i = 0; i < bonusType.length; i++) {
				if(bonusType[i] >= 0) {
					int sprite = bonusType[i] + 37;
					short x = bonusX[i];
					short y = bonusY[i];
					int sx = x + ((tileWidth << 1) - tileInfo[2][sprite] >> 1);
					int sy = y + ((tileHeight << 1) - tileInfo[3][sprite] >> 1);
					drawSprite[drawCount] = sprite;
					drawX[drawCount] = sx;
					drawY[drawCount] = sy;
					drawCount++;
				}
			}
		}
		for(int i = 0; i < blastTimers.length; i++) {
			if(blastTimers[i] != 0 && tickFlags[3]) {
				blastTimers[i]--;
				int col = playerCol[i];
				int row = playerRow[i];
				int part = 0;
				int offset = 0;
				// blastOffsets holds column and row offsets in pairs
				while(offset < blastOffsets.length) {
					int c = col + blastOffsets[offset];
					offset++;
					int r = row + blastOffsets[offset];
					// part still advances for cells off the map, so each sprite stays matched to
					// its offset pair.
					if(c >= 0 && r >= 0 && c < mapCols && r < mapRows) {
						byte sprite = blastSprites[i][part];
						int sx = c * tileHeight;
						int sy = r * tileWidth;
						drawSprite[drawCount] = sprite;
						drawX[drawCount] = sx;
						drawY[drawCount] = sy;
						drawCount++;
					}
					offset++;
					part++;
				}
			}
		}
		if(overlayFrame >= 0) {
			addSprite(100 + overlayFrame, overlayX, overlayY);
		}
		// While shadeHold is non-zero, heldShade is shown on tickFlags[0] ticks and the hold
		// counts down. Otherwise heldShade follows baseShade.
		currentShade = baseShade;
		if(shadeHold == 0) {
			heldShade = baseShade;
			return;
		}
		if(tickFlags[0]) {
			shadeHold--;
			currentShade = heldShade;
		}
	}

	/**
	 * Returns -1 for nothing, -127 to leave, or the chosen item's action code. menuList[0] is the
	 * cursor and entries from 1 are item ids; negative ids are skipped.
	 */
	private short handleMenuInput() {
		short result = -1;
		boolean anyKey = false;
		if(keys[0] || keys[1] || keys[2] || keys[3]) {
			anyKey = true;
		}
		boolean repeatReady = false;
		// A held key acts on its first frame, then when keyRepeat reaches repeatDelay, then every
		// repeatStep frames. With delay 10 and step 3 it acts at counts 0, 10, 13 and so on.
		if(keyRepeat == 0 || keyRepeat == repeatDelay) {
			repeatReady = true;
		}
		if(keys[0] && repeatReady) {
			short pos;
			if((pos = (short)(menuList[0] - 1)) < 0) {
				pos = (short)(byte)(menuList.length - 2);
			}
			// At least one item id must be non-negative or this search never ends.
			while(menuList[pos + 1] < 0) {
				if(--pos < 0) {
					pos = (short)(byte)(menuList.length - 2);
				}
			}
			menuList[0] = pos;
		}
		if(keys[1] && repeatReady) {
			short pos = (short)(menuList[0] + 1);
			int end = menuList.length - 1;
			if(pos == end) {
				pos = 0;
			}
			while(menuList[pos + 1] < 0) {
				if(++pos == end) {
					pos = 0;
				}
			}
			menuList[0] = pos;
		}
		if(keys[6] || keys[4]) {
			keys[6] = false;
			keys[4] = false;
			// Item kinds: 1 submenu, 2 text page, 3 action, 4 toggle, 5 cycling option.
			short item = menuList[menuList[0] + 1];
			switch(menuItems[item][0]) {
				case 1:
					menuId = item;
					// Remembers the cursor position before the submenu replaces the list.
					menuItems[0][1] = menuList[0];
					openMenu();
					break;
				case 2: {
					screenMode = 2;
					centerMessage = false;
					short textSet = menuItems[item][2];
					messageTitle = strings[menuItems[item][1]];
					if(textSet == 1) {
						centerMessage = true;
						messageOffset = 0;
					}
					messageLines = messageTexts[textSet];
					messageStyles = messageStyleSets[textSet];
					scrollLine = 0;
					visibleLines = (screenHeight - headerHeight - footerHeight) / font.getSpacing();
					// Text pages repeat after 5 frames, every frame. The menu values 3 and 10 are
					// put back once showMessage returns.
					repeatStep = 1;
					repeatDelay = 5;
					showMessage();
					messageLines = null;
					messageStyles = null;
					screenMode = 0;
					repeatStep = 3;
					repeatDelay = 10;
					break;
				}
				case 3:
					result = menuItems[item][3];
					break;
				case 4:
					menuItems[item][2] ^= 1;
					result = menuItems[item][5];
					break;
				case 5: {
					short count = menuItems[item][2];
					// Field 2 holds the option count and field 3 the current index, wrapping to 0.
					// With count 3, index 2 becomes 0.
					short next = (short)(menuItems[item][3] + 1);
					if(count == next) {
						next = 0;
					}
					menuItems[item][3] = next;
					result = menuItems[item][4 + count];
					break;
				}
				default:
					break;
			}
		}
		if(keys[2] || keys[3]) {
			short item = menuList[menuList[0] + 1];
			switch(menuItems[item][0]) {
				case 5: {
					int step = 1;
					if(keys[2]) {
						step = -1;
					}
					short count = menuItems[item][2];
					short next = (short)(menuItems[item][3] + step);
					if(count == next) {
						next = 0;
					}
					if(next < 0) {
						// Stepping left from 0 wraps to the last option.
						next = (short)(byte)(count - 1);
					}
					menuItems[item][3] = next;
					result = menuItems[item][4 + count];
					break;
				}
				default:
					break;
			}
			keys[2] = false;
			keys[3] = false;
		}
		if(keys[5] || keys[8]) {
			keys[5] = false;
			keys[8] = false;
			// Dialog state 1 always leaves. A locked menu or other dialog state returns -127
			// instead of opening parentMenu.
			if(dialogState == 1) {
				return -127;
			}
			if(screenMode == 0) {
				return result;
			}
			if(dialogState == 0 && !locked) {
				menuId = parentMenu;
				openMenu();
			}
			else {
				result = -127;
			}
		}
		if(!anyKey) {
			keyRepeat = 0;
		}
		else {
			keyRepeat++;
		}
		if(keyRepeat == repeatDelay + repeatStep) {
			keyRepeat = (short)repeatDelay;
		}
		return result;
	}

	/**
	 * On failure the error text is shown in full and urlPending stays set.
	 */
	private boolean openUrl() {
		try {
			NET_Lizard.instance.platformRequest(url);
			nextState = 6;
			urlPending = false;
			return true;
		}
		catch(Exception ex) {
			screenMode = 2;
			centerMessage = false;
			messageTitle = strings[111];
			messageLines = messageTexts[2];
			messageStyles = messageStyleSets[2];
			scrollLine = 0;
			visibleLines = messageLines.length;
			showMessage();
			messageLines = null;
			messageStyles = null;
			screenMode = 0;
			return false;
		}
	}

	/**
	 * Returns true only when the position changed. hitUnit tells a unit collision apart from other
	 * refusals. A negative dir keeps the current facing.
	 */
	private boolean moveUnit(int unit, byte dir, int speed) {
		if(unitType[unit] == 0 && unitStats[unit][6] != 0) {
			speed++;
		}
		if(unitType[unit] == 0 && unitStats[unit][7] != 0) {
			speed--;
		}
		if(dir < 0) {
			dir = unitDir[unit];
		}
		hitUnit = false;
		int x = unitX[unit];
		int y = unitY[unit];
		int localX = x - originX;
		int localY = y - originY;
		byte facing = unitDir[unit];
		int col = localX / tileWidth;
		int row = localY / tileHeight;
		int snappedX = col * tileWidth;
		int snappedY = row * tileHeight;
		int offX = localX - snappedX;
		int offY = localY - snappedY;
		boolean turnDeferred = false;
		// a unit can turn sideways only when aligned with the tile grid
		if(dir != facing && abs(dir - facing) != 2 && (offX != 0 || offY != 0)) {
			dir = facing;
			turnDeferred = true;
		}
		int dx = 0;
		int dy = 0;
		switch(dir) {
			case 0: {
				dy = speed;
				int next;
				// Units span two tiles, so both covered columns are tested for flag 0x80. With
				// tileHeight 16, localY 30 and speed 4, next is (30 + 32 + 4) / 16 = 4. If that
				// row blocks, y becomes 4*16 - 32 = 32, flush against it.
				if((next = (localY + (tileHeight << 1) + dy) / tileHeight) < mapRows
						&& ((tileInfo[4][tileMap[col][next]] & 0x80) != 0 || (tileInfo[4][tileMap[col + 1][next]] & 0x80) != 0)) {
					dy = 0;
					y = next * tileHeight - (tileHeight << 1) + originY;
				}
				break;
			}
			case 1: {
				dx = -speed;
				int next;
				if((next = (localX + dx) / tileWidth) >= 0
						&& ((tileInfo[4][tileMap[next][row]] & 0x80) != 0 || (tileInfo[4][tileMap[next][row + 1]] & 0x80) != 0)) {
					dx = 0;
					x = next * tileWidth + tileWidth + originX;
				}
				break;
			}
			case 2: {
				dy = -speed;
				int next;
				if((next = (localY + dy) / tileHeight) >= 0
						&& ((tileInfo[4][tileMap[col][next]] & 0x80) != 0 || (tileInfo[4][tileMap[col + 1][next]] & 0x80) != 0)) {
					dy = 0;
					y = next * tileHeight + tileHeight + originY;
				}
				break;
			}
			case 3: {
				dx = speed;
				int next;
				if((next = (localX + (tileWidth << 1) + dx) / tileWidth) < mapCols
						&& ((tileInfo[4][tileMap[next][row]] & 0x80) != 0 || (tileInfo[4][tileMap[next][row + 1]] & 0x80) != 0)) {
					dx = 0;
					x = next * tileWidth - (tileWidth << 1) + originX;
				}
				break;
			}
			default:
				break;
		}
		if(turnDeferred) {
			int newOffX = dx + offX;
			if(dx != 0) {
				if(dx < 0 && newOffX < -1) {
					dx += -1 - newOffX;
				}
				else if(newOffX > tileWidth - 1) {
					dx -= newOffX - tileWidth - 1;
				}
			}
			if(dy != 0) {
				int newOffY = dy + offY;
				if(dy < 0 && newOffY < -1) {
					dy += -1 - newOffY;
				}
				else if(newOffY > tileHeight - 1) {
					dy -= newOffY - tileHeight - 1;
				}
			}
		}
		else {
			pendingDir[unit] = -1;
		}
		int newX = x + dx;
		int newY = y + dy;
		// Facing is updated even when the move is then refused.
		unitDir[unit] = dir;
		// Keeps the unit inside the map with a one-tile margin.
		if(newX >= tileWidth - 1 && newX <= mapCols * tileWidth - tileWidth && newY >= tileHeight - 1 && newY <= mapRows * tileHeight - tileHeight) {
			if(unitX[unit] == newX && unitY[unit] == newY) {
				return false;
			}
			if(collidesWithUnit(unit, newX, newY)) {
				hitUnit = true;
				return false;
			}
			if(collidesWithObject(newX, newY)) {
				return false;
			}
			unitX[unit] = (short)newX;
			unitY[unit] = (short)newY;
			return true;
		}
		return false;
	}

	/**
	 * Moves by the stepX and stepY that computeStep leaves, unless isBlocked refuses.
	 */
	private boolean stepUnit(int unit) {
		computeStep(unit);
		int col = unitX[unit] / tileWidth;
		int row = unitY[unit] / tileHeight;
		if(isBlocked(unit, unitDir[unit], col, row, false)) {
			return false;
		}
		unitX[unit] += stepX;
		unitY[unit] += stepY;
		return true;
	}

	private void waitForChoice() {
		switch(linkMode) {
			case 0: {
				confirmPending = false;
				// Clears earlier presses so only a new key counts. The key polls every 7 ms.
				keys[5] = false;
				keys[4] = false;
				int choice;
				while(true) {
					if(keys[5]) {
						keys[5] = false;
						choice = 2;
						nextState = 2;
						break;
					}
					if(!keys[4]) {
						try {
							Thread.sleep(7L);
							continue;
						}
						catch(Exception ex) {
							continue;
						}
					}
					keys[4] = false;
					choice = 3;
					nextState = 13;
					break;
				}
				sendCommand((byte)choice);
				return;
			}
			case 1:
				awaitPeer();
				// The peer sends the same codes the local side chooses: 2 leads to state 2, 3 to
				// state 13.
				switch(inBuffer[1]) {
					case 2:
						nextState = 2;
						return;
					case 3:
						nextState = 13;
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	private void waitForStart() {
		// In demo mode this loop never returns.
		if(demoMode) {
			while(true) {
				processInput();
				updateWorld();
				renderFrame();
			}
		}
		switch(linkMode) {
			case 0:
				waiting = false;
				keys[6] = false;
				while(!keys[6] && !keys[5]) {
					try {
						Thread.sleep(7L);
					}
					catch(Exception ex) {}
				}
				keys[6] = false;
				sendCommand((byte)0);
				nextState = 11;
				return;
			case 1:
				awaitPeer();
				waiting = false;
				nextState = 11;
				break;
			default:
				break;
		}
	}
}
