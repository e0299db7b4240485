package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas
		implements Runnable
{
	int maxCount;
	static int dataOffset;
	int menuPage;
	int keyState2;
	Overlay overlay;
	byte[] statusBuffer;
	Image backBuffer;
	final short[] costTable;
	static boolean inMenu;
	int lastFrame;
	byte[] codeSequence;
	boolean loadFailed;
	boolean[] flags;
	int[] buffer;
	boolean gamePaused;
	byte loadState;
	boolean inGame;
	int difficulty;
	static int screenHeight;
	boolean overlayActive;
	int[] counts;
	Image cardSheet;
	boolean[] keyPending;
	boolean[] activeFlags2;
	long[] keyTime;
	static int screenSizeParam;
	boolean gameStarted;
	byte[][] titleText;
	int frameCounter;
	int mapRows;
	int mapCols;
	static int speedParam;
	Image[] iconSheets;
	boolean overlayAllowed;
	boolean bonusDisabled;
	int marginX;
	int marginY;
	static final short recordSize;
	final byte[][] slotTable;
	int[] slotValues;
	Image[] cardImages;
	String[] strings;
	static boolean soundEnabled;
	byte phase;
	Image[] spriteImgs;
	static int screenWidth;
	byte[][] activeEffects;
	short[][] actionCounts;
	int hour;
	int day;
	int minute;
	int month;
	int year;
	short[][] tileFlags;
	short[][] glyphMetrics;
	String dateText;
	BitmapFont font;
	Image loadingImage;
	short[][] fontMetrics;
	int musicCount;
	static int maxVolume;
	static byte animPhase;
	Image logo;
	String message2;
	short barW;
	short[][] iconFrames2;
	int lives2;
	Image footer;
	int footerDx;
	int footerDy;
	boolean musicOn2;
	static byte[] recordBuf;
	Thread gameThread;
	long overlayTime;
	int clipX;

	private void loadCardFrames()
	{
		if(tileFlags != null)
			return;
		
		String resCol = "_9_";
		if(difficulty == 6)
			resCol = "_6_";
		else
			if(difficulty == 5)
				resCol = "_5_";
		
		String ext = ".png";
		String mapFile;
		byte data[] = readResource("/cc" + resCol + ext, -1);
		// Entries are 1-based: six bytes per card, and column 0 stays unused. For example, 60
		// bytes give numCards 11, filled for indices 1 to 10.
		int numCards = (data.length / 6) + 1;
		tileFlags = new short[6][numCards];
		int pos = 0;
		for(int y = 1; y < numCards; y++)
		{
			for(int x = 0; x < 6; x++)
			{
				int val = data[pos];
				pos++;
				// Bytes are signed in Java, so this maps them to the unsigned range 0..255.
				if(val < 0)
					val = 256 + val;
				tileFlags[x][y] = (short) val;
			}
		}
		
		// Centres the map using difficulty as the cell size. For example, (176 - 6 * 20) >> 1 =
		// 28.
		marginX = (screenWidth - (difficulty * mapCols)) >> 1;
		marginY = (screenHeight - (difficulty * mapRows)) >> 1;
		
		cardImages = new Image[6];
		for(int i = 0; i < cardImages.length; i++)
		{
			mapFile = "/c" + resCol + i + ext;
			try
			{
				if((i != 0) && (i != 2))
				{
					cardImages[i] =
						ResourceLoader.loadImage(mapFile);
				}
				else
				{
					// For images 0 and 2 a failure is caught here, so the plain "/c" name is not
					// tried and the slot stays null.
					try
					{
						cardImages[i] =
							copyImage(ResourceLoader.loadImage(mapFile));
					}
					catch (Exception _ex) {}
				}
			} catch (Exception _ex)
			{ 
				// Falls back to the name without the resolution tag. If that also fails, the slot
				// stays null and is only logged.
				mapFile = "/c" + i + ext;
				try
				{
					cardImages[i] =
						ResourceLoader.loadImage(mapFile);
				}
				catch(Exception _ex2)
				{				
					UnDemo.out.println("Can't load " + mapFile);
				}
			}
				
		}
	}

	private void loadUnitFrames()
	{
		if(glyphMetrics != null)
			return;
		
		String resCol = "_9_";
		if(difficulty == 6)
			resCol = "_6_";
		else
			if(difficulty == 5)
				resCol = "_5_";
		
		int numSprites = 20;
		String cSet = "/u";
		String ext = ".png";
		String mapFile;
		byte data[] = readResource("/cu" + resCol + ext, -1);
		// Same 1-based layout as the card table, with five bytes per unit.
		int numUnits = (data.length / 5) + 1;
		glyphMetrics = new short[5][numUnits];
		int pos = 0;
		for(int i = 1; i < numUnits; i++)
		{
			for(int x = 0; x < 5; x++)
			{
				int val = data[pos];
				pos++;
				if(val < 0)
					val = 256 + val;
				glyphMetrics[x][i] = (short) val;
			}
		}
		
		spriteImgs = new Image[numSprites + 1];
		for(int i = 0; i < spriteImgs.length; i++)
		{
			mapFile = cSet + resCol + i + ext;
			try
			{
				spriteImgs[i] =
					ResourceLoader.loadImage(mapFile);
			} catch (Exception _ex)
			{ 
				mapFile = cSet + i + ext;
				try
				{
					spriteImgs[i] =
						ResourceLoader.loadImage(mapFile);
				}
				catch(Exception _ex2)
				{				
					UnDemo.out.println("Can't load " + mapFile);
				}
			}
		}
	}

	private final void playMusic()
	{
		if(!soundEnabled)
			return;
		
		if(musicOn2 && bonusDisabled)
		{
			try
			{

				if(SoundPlayer.player == null)
					SoundPlayer.init(NET_Lizard.soundContext);
	
				if(musicOn2)
					SoundPlayer.loopCount = 0;
				else
					SoundPlayer.loopCount = -1;
	
				String mus = "/mm";
	
				// count the consecutive tracks available as .mid or .amr
				if(musicCount < 0)
				{
					musicCount = 0;
					while(ResourceLoader.files.size(mus + musicCount + ".mid") > 0
							|| ResourceLoader.files.size(mus + musicCount + ".amr") > 0)
						musicCount++;
				}
	
				if(musicCount > 0)
				{
	
					int music = animPhase;
	
					// Picks animPhase modulo the track count by repeated subtraction.
					while(music >= musicCount)
						music -= musicCount;
					
					try
					{
						SoundPlayer.stop(0);
					}
					catch(Exception _ex) { }
					SoundPlayer.play(mus + music + ".mid", 0);
					return;
				}
				return;
			}
			catch(Exception _ex)
			{
				return;
			}
		}
	}

	private final String formatDateTime()
	{
		currentDate();
		updateClock();

		String str = day + "";
		if(day < 10)
			str = "0" + str;
		String str2 = month + "";
		if(month < 10)
			str2 = "0" + str2;
		String str3 = year + "";
		if(year < 10)
			str3 = "0" + str3;
		if(year < 100)
			str3 = "0" + str3;
		// Pads years below 1000 into the 2000s. For example, 9 becomes "2009" and 24 becomes
		// "2024".
		if(year < 1000)
			str3 = "2" + str3;
		String str4 = hour + "";
		if(hour < 10)
			str4 = "0" + str4;
		String str5 = minute + "";
		if(minute < 10)
			str5 = "0" + str5;
		dateText = str + "/" + str2 + "/" + str3 + " " + str4 + ":" + str5;
		return dateText;
	}

	private void drawLives(Graphics g2)
	{
		stepPhase();
		if(lives2 <= 0)
			return;
		
		g2.setClip(clipX, 0, 20, 20);
		// The strip holds 20-pixel frames, and the clip shows frame lives2 - 1. For example, 3
		// lives draws the strip at clipX - 40.
		g2.drawImage(backBuffer, clipX - (lives2 - 1) * 20, 0, 20);
	}

	private void drawBar(Graphics g2, int type, int width, int targetX, int y)
	{
		// Fill ratio in 16.16 fixed point, then scaled by width. For example, count 5, cost 10 and
		// width 40 give 32768 * 40 >> 16 = 20 pixels. A zero cost throws ArithmeticException.
		int valueVal = (actionCounts[phase][type] << 16) / costTable[type];
		valueVal = width * valueVal;
		int filled = valueVal >> 16;
		
		int threshold = (width - 2) / 3;
		// The bar is drawn only when more than a third of the inner width is filled, or when
		// flags[2] is set. With width 40 the threshold is 12 pixels.
		if((threshold < filled) || flags[2])
		{
			g2.setClip(0, 0, screenWidth, screenHeight);
			g2.setColor(0, 112, 75);
			g2.drawLine(targetX, y, targetX + width, y);
			g2.drawLine(targetX, y + 2, targetX + width, y + 2);	// bottom
			g2.drawLine(targetX, y, targetX, y + 2);			// left
			g2.drawLine(targetX + width, y, targetX + width, y + 2);	// right
			g2.setColor(0);
			g2.drawLine(targetX + 1, y + 1, targetX + (width - 1), y + 1);
			g2.setColor(65469);
			g2.drawLine(targetX + 1, y + 1, targetX + 1 + filled, y + 1);
			return;
		}
	}

	private void drawHand(Graphics g, int tmp2, int curall_pop_size)
	{
		int totalLive = fontMetrics[2][4], totalLive2 = fontMetrics[3][4];
		for(int counter = 0; counter < codeSequence.length; counter++)
		{
			int frame = codeSequence[counter];
			g.setClip(tmp2, curall_pop_size, totalLive, totalLive2);
			g.drawImage(cardSheet, tmp2 - fontMetrics[0][frame], curall_pop_size - fontMetrics[1][frame], 20);
			tmp2 += totalLive + 1;
		}
	}

	private void drawSpriteSheet(Graphics g, int index, int x, int y, int width)
	{
		// A negative width draws the whole frame; a smaller one crops it. Metric rows 0 and 1 are
		// the sheet offset, and rows 2 and 3 are the size.
		if(width < 0)
			width = fontMetrics[2][index];
		g.setClip(x, y, width, fontMetrics[3][index]);
		g.drawImage(cardSheet, x - fontMetrics[0][index], y - fontMetrics[1][index], 20);
	}

	private void drawIcon(Graphics g, int index, int x, int y, int width)
	{
		if(width < 0)
			width = iconFrames2[2][index];
		try
		{
			g.setClip(x, y, width, iconFrames2[3][index]);
			
			// Icon 14 comes from sheet 1, icons 9 and 10 from sheet 2, and the rest from sheet 0.
			// A failure draws nothing.
			if(index == 14)
				g.drawImage(iconSheets[1], x - iconFrames2[0][index], 
					y - iconFrames2[1][index], 20);
			
			else
				if((index == 9) || (index == 10))
					g.drawImage(iconSheets[2], x - iconFrames2[0][index], 
						y - iconFrames2[1][index], 20);
				else
					g.drawImage(iconSheets[0], x - iconFrames2[0][index], 
						y - iconFrames2[1][index], 20);
		} catch(Exception _ex) { }
	}

	private void drawCardFace(Graphics g, int index, int x, int y)
	{
		try
		{
			g.setClip(x, y, tileFlags[2][index], tileFlags[3][index]);
			// Row 5 selects which card image holds this frame.
			g.drawImage(cardImages[tileFlags[5][index]], x - tileFlags[0][index], y - tileFlags[1][index], 20);
		}
		catch(Exception _ex) { }
	}
	
	private void drawSlot(Graphics g, int type, int x, int y, int width, int extra)
	{
		
		int drawX = x;
		int index = 0;
		int boxW = fontMetrics[2][0];
		int totalLive2 = fontMetrics[3][0];
		switch(type)
		{
		case 0:
			drawSpriteSheet(g, 3, x, y, -1);
			
			int faceIndex = -1;
			if(actionCounts[phase][11] != 0)
				faceIndex = 48;
			else
				if(actionCounts[phase][12] != 0)
					faceIndex = 49;
			
			if(faceIndex < 0)
				return;
			
			int expireFace = fontMetrics[2][3];
			
			drawCardFace(g, faceIndex, 
					x + ((expireFace - tileFlags[2][faceIndex]) >> 1), 
					y + ((totalLive2 - tileFlags[3][faceIndex]) >> 1));
			return;

		case 1:
			break;
		
		case 2:
			
			int pos = x + width - fontMetrics[2][2];
			drawSpriteSheet(g, 0, x, y, -1);
			drawSpriteSheet(g, 2, pos, y, -1);
			int pieceX = x + fontMetrics[2][0];
			if(pos > pieceX)
			{
				int pieceW = fontMetrics[2][1];
				int pieceCount = (pos - pieceX) / pieceW;
				for(int counter = 0; counter < pieceCount; counter++)
				{
					drawSpriteSheet(g, 1, pieceX, y, -1);
					pieceX += pieceW;
				}

				drawSpriteSheet(g, 1, pieceX, y, pos - pieceX);
			}
			return;

		case 3:
			switch(extra)
			{
			case 0:
				index = 1;
				break;
			case 3:
				index = 3;
				break;
			default:
				index = 2;
				break;
			}
			break;

		default:
			return;
		}
		// left end, repeated middle pieces (the last one clipped), right end
		drawSpriteSheet(g, slotTable[index][0], x, y, -1);
		int rightX = x + width - boxW;
		int midX = x + boxW;
		int span = rightX - midX;
		// For example, width 50 with boxW 8 gives a span of 34, four full middle pieces and a
		// 2-pixel remainder.
		int midCount = span / boxW;
		for(int counter = 0; counter < midCount; counter++)
		{
			drawSpriteSheet(g, slotTable[index][1], midX, y, -1);
			midX += boxW;
		}

		int remainder;
		if((remainder = span - midCount * boxW) != 0)
		{
			drawSpriteSheet(g, slotTable[index][1], midX, y, remainder);
		}
		drawSpriteSheet(g, slotTable[index][2], rightX, y, -1);

		if(type != 3)
			return;
		x = drawX + 5;
		
		switch(extra)
		{
		case 0:
			int shieldHeight = tileFlags[3][38];
			// Spacing fits four shields in the slot.
			int shieldSpacing = (width - 10) >> 2;
			int shieldY = y + ((totalLive2 - shieldHeight) >> 1);
			
			for(int counter = 0; counter < actionCounts[phase][1]; counter++)
			{
				drawCardFace(g, 38, x, 
					shieldY);
				x += shieldSpacing;
			}
			return;
		default:
			byte animIndex = activeEffects[phase][extra];
			// A negative effect means the slot shows no icon and no bar.
			if(animIndex < 0)
				return;
			int index3 = animIndex + 37;
			drawCardFace(g, index3, x, 
					y + ((totalLive2 - tileFlags[3][index3]) >> 1));
			
			index3 -= 37;
			width -= difficulty << 1;
			width -= 5;
			width -= 6;
			
			// The bar's y is measured from the bottom of the screen, not from y.
			drawBar(g, index3, width, 
				x + ((difficulty << 1) + 2), screenHeight - totalLive2 + ((totalLive2 - 3) >> 1));
			return;
		}
	}
	
	private static void drawTile(Graphics g, int type, int x, int y, int width, int extra, int fontId)
	{
		renderTile(g, type, x, y, width, extra, fontId);
	}

	private void showSplash()
	{
		loadState = 1;
		try
		{
			logo = null;
			int pending = 1;
			String logoName = "lz";
			while(pending != 0)
			{
				try
				{
					logo = ResourceLoader.loadImage(logoName);
					try
					{
						loadingImage = ResourceLoader.loadImage("ld1.png");
					}
					catch(Exception _ex)
					{
						loadingImage = ResourceLoader.loadImage("ld.png");
					}
					pending = 0;
				}
				catch(Exception _ex)
				{
					// A missing logo aborts the splash, so this loop runs at most once.
					loadFailed = true;
					return;
				}
			}
			clearScreen();
			long last = UnDemo.currentTimeMillis();
			// the loading bar fills over about three seconds
			int stepDelay = 3000 / ((screenWidth >> 2) - barW);
			while(barW < screenWidth >> 2)
			{
				flushFrame();
				barW++;
				long now;
				if((now = UnDemo.currentTimeMillis()) - last < stepDelay)
				{
					try
					{
						Thread.sleep(stepDelay - (now - last));
					}
					catch(Exception _ex) { }
				}
				last = now;
			}
			// Setting the full width makes the loop condition false on any later call.
			barW = (short) screenWidth;
			loadingImage = null;
		}
		catch(Exception _ex) { }
		try
		{
			logo = null;
			try
			{
				logo = ResourceLoader.loadImage("/or.png");
			}
			catch(Exception _ex) { }
			try
			{
				if(logo == null)
					logo = ResourceLoader.loadImage("/or1.png");
			}
			catch(Exception _ex) { }
			footerDx = 0;
			footerDy = 0;
			try
			{
				footer = ResourceLoader.loadImage("/or_f.png");
			}
			catch(Exception _ex) { }
			try
			{
				if(footer == null)
					footer = ResourceLoader.loadImage("/title.png");
			}
			catch(Exception _ex) { }
			// When only the footer image was found, it is shown as the logo and nothing slides.
			if(logo == null && footer != null)
			{
				logo = footer;
				footer = null;
			}
			if(footer != null)
				footerDy = footer.getHeight();
			long last = UnDemo.currentTimeMillis();
			if(logo != null)
			{
				flushFrame();
				UnDemo.currentTimeMillis();
			}
			// slide the title in, a quarter of its height per step
			if(footer != null && footerDy > 0)
			{
				int step;
				// The title slides in a quarter of its height per 94 ms frame, at least 1 pixel. A
				// 40-pixel title takes 4 frames.
				if((step = footerDy >> 2) < 1)
					step = 1;
				while(footerDy > 0)
				{
					footerDy -= step;
					if(footerDy < 0)
						footerDy = 0;
					long now = UnDemo.currentTimeMillis();
					long delay = 94L;
					if(now - last < delay)
					{
						try
						{
							Thread.sleep(delay - (now - last));
						}
						catch(Exception _ex) { }
					}
					last = UnDemo.currentTimeMillis();
					flushFrame();
				}
			}
			try
			{
				if(font == null)
					font = BitmapFont.getInstance();
			}
			catch(Exception _ex) { }
			// Clears keys before waiting, so a press made during loading does not skip the title.
			for(int i = 0; i < keyPending.length; i++)
			{
				keyPending[i] = false;
				activeFlags2[i] = false;
			}
			// blink the prompt until a key is pressed
			while(logo != null && !keyPending[13] && !keyPending[4] && !keyPending[6])
			{
				long now = UnDemo.currentTimeMillis();
				long delay = 220L;
				if(message2 == null || message2.length() <= 0)
					delay = 360L;
				if(now - last < delay)
				{
					try
					{
						Thread.sleep(delay - (now - last));
					}
					catch(Exception _ex) { }
				}
				last = UnDemo.currentTimeMillis();
				repaintTitle();
				if(message2 != null && message2.length() > 0)
				{
					message2 = null;
					continue;
				}
				try
				{
					message2 = strings[45];
				}
				catch(Exception _ex) { }
			}
			// Clears again, so the key that left the title is not seen by the game.
			for(int i = 0; i < keyPending.length; i++)
			{
				keyPending[i] = false;
				activeFlags2[i] = false;
			}
			try
			{
				message2 = strings[46];
			}
			catch(Exception _ex) { }
			flushFrame();
			message2 = null;
		}
		catch(Exception _ex) { }
		loadingImage = null;
		footer = null;
		message2 = null;
	}

	final void startGame()
	{
		Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
		// Thread.start may run only once; a second call throws IllegalThreadStateException.
		gameThread.start();
	}

	public final void hideNotify()
	{
		super.hideNotify();
	}

	// each record entry is 26 bytes: a 2-byte value, a length byte, then the characters
	static final String getRecordName(int index)
	{
		int pos = dataOffset + index * 26 + 2;
		byte length = recordBuf[pos];
		pos++;
		String name = "";
		for(int i = 0; i < length; i++)
		{
			name = name + (char) recordBuf[pos];
			pos++;
		}
		return name;
	}

	/**
	 * Big-endian unsigned 16-bit score in 0..65535. For example, bytes 1 and 44 give 300.
	 */
	static final int getRecordScore(int index)
	{
		int pos = dataOffset + index * 26;
		int high = recordBuf[pos];
		if(high < 0)
			high += 256;
		int low = recordBuf[pos + 1];
		if(low < 0)
			low += 256;
		return high * 256 + low;
	}

	protected final void keyPressed(int keyCode)
	{
		int key;
		if(KeyInterceptor.keyPressed(key = BaseCanvas.mapKey(keyCode)))
			return;
		if(InputFilter.keyPressed(key))
			return;
		// digit keys set their own flag and fall through to the matching direction
		switch(key)
		{
		case -7:
			// The right soft key dismisses the overlay only after it has been up for 1200 ms.
			if(overlayActive && UnDemo.currentTimeMillis() - overlayTime >= 1200L)
			{
				overlayActive = false;
				try
				{
					overlay.dismiss();
					break;
				}
				catch(Exception _ex)
				{
					return;
				}
			}
			// Outside a state where the overlay can be closed, the key is queued as keyPending[5].
			if(!inGame && (!gameStarted || gamePaused) || !overlayAllowed || phase != 1)
			{
				keyPending[5] = true;
				return;
			}
			overlayActive = false;
			overlay.dismiss();
			return;
		case -6:
			keyPending[4] = true;
			return;
		case 53:
			keyPending[13] = true;
		case -5:
			keyPending[6] = true;
			return;
		case 54:
			keyPending[14] = true;
		case -4:
			keyPending[3] = true;
			keyTime[3] = UnDemo.currentTimeMillis();
			return;
		case 52:
			keyPending[12] = true;
		case -3:
			keyPending[2] = true;
			keyTime[2] = UnDemo.currentTimeMillis();
			return;
		case 56:
			keyPending[16] = true;
		case -2:
			keyPending[1] = true;
			keyTime[1] = UnDemo.currentTimeMillis();
			return;
		case 50:
			keyPending[10] = true;
		case -1:
			keyPending[0] = true;
			keyTime[0] = UnDemo.currentTimeMillis();
			return;
		case 35:
			keyPending[8] = true;
			return;
		case 42:
			keyPending[7] = true;
			return;
		case 48:
			keyPending[18] = true;
			return;
		case 49:
			keyPending[9] = true;
			return;
		case 51:
			keyPending[11] = true;
			return;
		case 55:
			keyPending[15] = true;
			return;
		case 57:
			keyPending[17] = true;
			break;
		default:
			break;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		int key = BaseCanvas.mapKey(keyCode);
		if(KeyInterceptor.keyReleased())
			return;
		if(InputFilter.keyReleased())
			return;
		// Release mirrors keyPressed. Fire and digit 5 reach the activeFlags2[6] line after the
		// switch, while 9 falls into default and returns.
		switch(key)
		{
		case -7:
			activeFlags2[5] = true;
			return;
		case -6:
			activeFlags2[4] = true;
			return;
		case -5:
			break;
		case 54:
			activeFlags2[14] = true;
		case -4:
			activeFlags2[3] = true;
			return;
		case 52:
			activeFlags2[12] = true;
		case -3:
			activeFlags2[2] = true;
			return;
		case 56:
			activeFlags2[16] = true;
		case -2:
			activeFlags2[1] = true;
			return;
		case 50:
			activeFlags2[10] = true;
		case -1:
			activeFlags2[0] = true;
			return;
		case 42:
			activeFlags2[7] = true;
			return;
		case 48:
			activeFlags2[18] = true;
			return;
		case 49:
			activeFlags2[9] = true;
			return;
		case 51:
			activeFlags2[11] = true;
			return;
		case 53:
			activeFlags2[13] = true;
			break;
		case 55:
			activeFlags2[15] = true;
			return;
		case 57:
			activeFlags2[17] = true;
		default:
			return;
		}
		activeFlags2[6] = true;
	}

	static final int getVersion()
	{
		return 34;
	}
	
	private void loadRecordStore(String aFILE_NAME)
	{
		// Loads once per process, because recordBuf is static.
		if(recordBuf != null)
			return;

		recordBuf = new byte[recordSize];
		try
		{
			RecordStore rs = RecordStore.openRecordStore(aFILE_NAME, true);
			if(rs.getNumRecords() == 1)
			{
				rs.getRecord(1, recordBuf, 0);
			}
			// An empty store is replaced by the default buffer below, which is then saved.
			if(rs.getNumRecords() == 0)
				recordBuf = null;
			rs.closeRecordStore();
		} catch(Exception _ex) { }
		
		if(recordBuf != null)
			return;
		
		recordBuf = new byte[recordSize];
		// Default record: the first two bytes are 0xFF and the rest are zero.
		recordBuf[0] = -1;
		recordBuf[1] = -1;
		for(int i = 2; i < recordSize; i++)
		{
			recordBuf[i] = 0;
		}
		saveRecord("TNK1");
	}

	private static byte[] readResource(String resource, int initSize)
	{
		return ResourceLoader.files.read(resource, initSize);
	}
	
	/**
	 * Steps 0..9 up by one, wraps 10 back to 1, maps 11 to 12 and anything else to 0.
	 */
	private static int nextValue(int val)
	{
		switch(val)
		{
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		case 4:
			return 5;
		case 5:
			return 6;
		case 6:
			return 7;
		case 7:
			return 8;
		default:
			switch(val)
			{
			case 8:
				return 9;
			case 9 : 
				return 10;
			case 10: 
				return 1;
			case 11: 
				return 12;
			}
		}
		return 0;
	}
	
	private static void resetGame()
	{
		setVolume(maxVolume, true);
	}

	private static Image copyImage(Image sourceImg)
	{
		if(sourceImg == null)
			return null;
		
		// Creates a mutable copy on black, so transparent pixels become black. Null input returns
		// null.
		Image copy = Image.createImage(sourceImg.getWidth(), sourceImg.getHeight());
		Graphics g = copy.getGraphics();
		g.setColor(0);
		
		g.fillRect(0, 0, sourceImg.getWidth(), sourceImg.getHeight());
		g.drawImage(sourceImg, 0, 0, 20);
		
		return copy;
	}
}
