/*
 * Runs a full-screen promo carousel inside a MIDlet: each entry is a game splash image with its
 * title, then a sports entry and an operator-link entry, and the left and right keys step through
 * them while fire opens the entry's URL through the MIDlet. The caller invokes draw once per
 * frame. Until initialization finishes, each call runs one init step behind a progress bar: record
 * store and glyph widths, then sprite sheets and logos, then one splash image per game. After
 * that, each call draws a frame and applies the key passed in, and a back key unloads images and
 * makes draw return true. Text is drawn with a bitmap font: characters map to glyph indices, which
 * give both a width from charWidths and a cell in the sprite sheet. Static record-store and blink
 * state is shared with isFirstRun and drawNewBadge, which can run without an instance once
 * configure has set the store name.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One instance holds the per-resolution layout, the loaded images and the navigation state for one
 * showing of the carousel; draw is its only frame entry point.
 */
public final class SplashScreen
{
	//constructor input
	public GloftASP2 midlet;
	/**
	 * Only widths 128, 176, 240 and 352 set layout values below; any other width leaves those
	 * fields at 0.
	 */
	public int screenWidth;
	public int screenHeight;

	//adjusted for different screen resolutions
	public int defaultCharWidth = 0;
	/**
	 * Also used as the glyph height that drawGlyph cuts from the font images.
	 */
	public int lineHeight = 0;
	//
	public int spriteY;
	/**
	 * spriteY is the top of the operator logo (the sports logo sits 15 pixels higher); splashY is
	 * the top of a game's splash image.
	 */
	public int splashY;
	//
	public int leftSrcX = 0;
	/**
	 * Source rectangle of the idle left arrow in spriteSheet; the leftPressed rectangle replaces
	 * it for a few frames after LEFT_KEY.
	 */
	public int leftSrcY = 0;
	public int leftSrcW = 0;
	public int leftSrcH = 0;
	//
	public int rightSrcX = 0;
	public int rightSrcY = 0;
	public int rightSrcW = 0;
	public int rightSrcH = 0;
	//
	public int leftPressedX = 0;
	public int leftPressedY = 0;
	public int leftPressedW = 0;
	public int leftPressedH = 0;
	//
	public int rightPressedX = 0;
	public int rightPressedY = 0;
	public int rightPressedW = 0;
	public int rightPressedH = 0;
	//
	public int openKeyIconX = 0;
	/**
	 * The open icon is drawn only when the current entry has a URL longer than 6 characters, or
	 * when forceArrows is set.
	 */
	public int openKeyIconY = 0;
	public int openKeyIconW = 0;
	public int openKeyIconH = 0;
	//
	public int backKeyIconX = 0;
	public int backKeyIconY = 0;
	public int backKeyIconW = 0;
	public int backKeyIconH = 0;
	//
	public int gameLabelWidth = 0;
	/**
	 * The game label box is drawn 2 * lineBlockHeight tall; labelBoxHeight is the height of the
	 * link label box.
	 */
	public int lineBlockHeight = 0;
	public int linkLabelWidth = 0;
	public int labelBoxHeight = 0;
	//text to draw
	public String urls[];
	public String titles[];
	public int gameCount = 0;
	/**
	 * labels[0] is shown over game entries and labels[1] over the sports and operator entries.
	 */
	public String labels[];
	/**
	 * Stays within 0..gameCount+1 through the LEFT/RIGHT handling in drawFrame.
	 */
	public int selectedIndex = 0;
	//
	public static final int LEFT_KEY = 3;
	public static final int RIGHT_KEY = 4;
	public static final int FIRE_KEY = 1;
	public static final int BACK_KEY = 2;
	//used for setting y position of text
	public int titleOffset = 0;
	//record store
	public static String recordStoreName = null;
	/**
	 * -1 means not yet checked, 0 means the store had records, 1 means it was empty at the first
	 * check.
	 */
	public static int recordStoreState = -1;
	//status variables
	public boolean initialized;
	/**
	 * While set, arrows stop bobbing, the blinking label is hidden, and the open icon shows even
	 * without a URL.
	 */
	public boolean forceArrows;
	public boolean leftPressed;
	public boolean rightPressed;
	/**
	 * When true, LEFT/RIGHT jump over index gameCount.
	 */
	public boolean skipSportsEntry;
	//cursor blinking
	public static long lastBlinkTime;
	public static boolean blinkOn = false;
	public static long blinkPeriod = 500;

	//==================================================
	//splash screen constructor
	//==================================================
	public SplashScreen(int width, int height, GloftASP2 midlet, GameProgress canvas, int totalGames, boolean flipped, String rmsName,
						String gameNames[], String menuTitles[], String gameLabel, String linkLabel)
	{
		//save reference to midlet
		this.midlet = midlet;
		//save the total number of games
		gameCount = totalGames;
		//save screen resolution
		screenWidth = width;
		screenHeight = height;
		//'flipped' -> soft key icons inset from the bottom corners
		this.flipped = flipped;
		//rms name
		if(recordStoreName == null)
		{
			// Only set when configure has not already named the store, so a later constructor
			// cannot replace that name.
			recordStoreName = "ig_pro" + rmsName;
		}

		//176 and 240 pixels wide
		if(screenWidth == 176 || screenWidth == 240)
		{
			// 176 and 240 share these sprite-sheet regions; their text metrics differ and are set
			// in separate blocks below.
			leftSrcX = 131;	    leftSrcY = 97;		leftSrcW = 16;	leftSrcH = 27;
			rightSrcX = 148;		rightSrcY = 97;		rightSrcW = 16;	rightSrcH = 27;
			leftPressedX = 188;	leftPressedY = 97;	leftPressedW = 16;leftPressedH = 27;
			rightPressedX = 205;	rightPressedY = 97;	rightPressedW = 16;rightPressedH = 27;
			openKeyIconX = 176;	openKeyIconY = 97;	openKeyIconW = 10;	openKeyIconH = 10;
			backKeyIconX = 165;		backKeyIconY = 108;		backKeyIconW = 12;	backKeyIconH = 10;
		}
		
		//352 pixels wide
		if(screenWidth == 352)
		{
			leftSrcX = 262;	    leftSrcY = 194;		leftSrcW = 32;	leftSrcH = 54;
			rightSrcX = 296;		rightSrcY = 194;	rightSrcW = 32;	rightSrcH = 54;
			leftPressedX = 376;	leftPressedY = 194;	leftPressedW = 32;leftPressedH = 54;
			rightPressedX = 410;	rightPressedY = 194;rightPressedW = 32;rightPressedH = 54;
			openKeyIconX = 352;	openKeyIconY = 194;	openKeyIconW = 20;	openKeyIconH = 20;
			backKeyIconX = 330;		backKeyIconY = 216;		backKeyIconW = 24;	backKeyIconH = 20;
		}
		
		// Text metrics per width; the blocks are independent ifs, so exactly one of them matches
		// for each supported width.
		if(screenWidth == 176)
		{
			defaultCharWidth = 7;
			lineHeight = 12;
			spriteY = 10;
			splashY = 0;
			//text box
			lineBlockHeight = 5 + 2 * lineHeight;
			labelBoxHeight = 5 + lineHeight;
			titleOffset = 1;
		}
		
		if(screenWidth == 352)
		{
			defaultCharWidth = 14;
			lineHeight = 24;
			spriteY = 20;
			splashY = 0;
			//text box
			lineBlockHeight = 2*lineHeight - 17;
			labelBoxHeight = 5 + lineHeight;
			titleOffset = 2;
		}
	
	
		if(screenWidth == 240)
		{
			defaultCharWidth = 8;
			lineHeight = 16;
			spriteY = 30;
			// For a 240x320 screen: ((320 - 161) >> 1) - 8 = 79 - 8 = 71.
			splashY = (( screenHeight-161 )>>1)-8;
			//text box
			lineBlockHeight = 5 + 2 * lineHeight;
			labelBoxHeight = 5 + lineHeight;
			titleOffset = 1;
		}

		//128 pixels wide
		if(screenWidth == 128)
		{
			// The 128 width sets sprite regions and text metrics in one block.
			leftSrcX = 95;	    leftSrcY = 97;		leftSrcW = 15;	leftSrcH = 24;
			rightSrcX = 110;		rightSrcY = 97;		rightSrcW = 15;	rightSrcH = 24;
			leftPressedX = 151;	leftPressedY = 97;	leftPressedW = 15;leftPressedH = 24;
			rightPressedX = 168;	rightPressedY = 97;	rightPressedW = 15;rightPressedH = 24;
			openKeyIconX = 140;	openKeyIconY = 98;	openKeyIconW = 10;	openKeyIconH = 9;
			backKeyIconX = 130;		backKeyIconY = 109;		backKeyIconW = 10;	backKeyIconH = 9;

			defaultCharWidth = 5;
			lineHeight = 9;
			spriteY = 0;
			splashY = 0;
			//text box
			lineBlockHeight = 6 + 2 * lineHeight;
			labelBoxHeight = 6 + lineHeight;
			titleOffset = 2;
		}

		//urls to open
		urls = new String[gameCount+2];
		// getAppProperty reads an application attribute named "URL-" plus the game name; a missing
		// attribute or a failed lookup leaves the slot null, which later hides the open label and
		// icon for that entry.
		for(int i=0;i<gameCount;i++)
		{
			try
			{
				urls[i] = midlet.getAppProperty("URL-" + gameNames[i]);
			}
			catch(Exception e)
			{
System.out.println("constructor----------------------------------------------1/2");				
			}
		}
		//add sports game
		urls[gameCount] = midlet.getAppProperty("URL-" + "SPORTS");
		//operator link
		urls[gameCount+1] = midlet.getAppProperty("URL-" + "OPERATOR");
		//if no url is specified for the sports game, skip it
		if((urls[gameCount]==null) || (urls[gameCount].length()<4))
			skipSportsEntry = true;
		else	
			skipSportsEntry = false;

// At this point the sports entry is marked for skipping when its URL is null or shorter than 4
// characters; the operator entry gets no such check.
System.out.println("_totalGames"+gameCount);		
System.out.println("_totalGames"+gameCount);			
		//titles
		titles = new String[gameCount+2];
		// menuTitles must hold at least gameCount + 2 entries. Text is uppercased because
		// mapCharIndex maps only codes below 91 and a set of accented capitals to glyphs.
		for(int i=0;i<(gameCount+2);i++)
		{
			titles[i] = menuTitles[i].toUpperCase();
		}
		//miscelaneous labels
		labels = new String[2];
		labels[0] = gameLabel.toUpperCase();
		labels[1] = linkLabel.toUpperCase();
		//
		splashImages = new Image[gameCount];
		//init
		initialized = false;
		// With initialized false, the next draw calls run initStep from 0.
		forceArrows = false;
		initStep = 0;
		//anim
		lastBlinkTime = System.currentTimeMillis();
		// Both timers start now, so the first blink toggle and the first arrow step each wait a
		// full interval.
		lastAnimTime = System.currentTimeMillis();
	}

	//==================================================
	//splash screen draw
	//==================================================
	public final boolean draw(Graphics g, int key)
	{
		// Stored so that initStep and drawFrame draw on this frame's Graphics.
		graphics = g;
		if (!initialized)
		{
			// One step per call. initStep returns true only at step gameCount + 2, so for 3 games
			// steps 0..5 take six calls. Keys are ignored until then.
			initialized = initStep(initStep++);
		}
		else
		{
			//draw frame
			pendingKey = key;
			// drawFrame returns true only for BACK_KEY, and it has already reset initialized and
			// initStep. A later draw call therefore re-runs init from step 0, which rebuilds
			// charWidths and reloads the splash images.
			if (drawFrame())
			{
				unloadImages();
				return true;
			}
		}
		return false;
	}

	//==================================================
	//splash screen init step
	//==================================================
	private boolean initStep(int i)
	{
System.out.println("inittttttttttttttttttttttttttttttttttttttttttttt"+i);			
		// The bar fills curr / (gameCount + 2) of its width: empty at step 0 and full at the last
		// step.
		drawProgressBar(graphics, i, gameCount+2);

		switch (i)
		{
			//step zero - check record store existence
			case 0 :

				//check if record store exists; if not, create
				try
				{
					// Passing true creates the store if it is missing.
					RecordStore rms = RecordStore.openRecordStore(recordStoreName,true);
System.out.println("save record store "+ rms.getNumRecords());						
					// An empty store gets a single one-byte record, so a later isFirstRun that
					// opens it finds records.
					if (rms.getNumRecords() == 0)
					{
System.out.println("save record store "+ rms.getNumRecords());							
						//create new record store						
						byte[] record = new byte[1];
						record[0] = 0;
						rms.addRecord(record, 0, record.length);
System.out.println("save record storeeeeeeeeeeeeeeeeeee "+ rms.getNumRecords());							
					}
					rms.closeRecordStore();
				}
				catch (Exception e)
				{
					System.out.println("Exception in recordstore: " + e);
					//the screen works without its record: init goes on
				}
				// The store now holds at least one record (unless it failed above), and isFirstRun
				// reports false from here on.
				recordStoreState = 0;
				//
				forceArrows = false;
				//
				selectedIndex = 0;
				// init char widths
				charWidths = new int[100];
				// Every glyph starts at the default width; the blocks below override single
				// glyphs. For example, 'I' (code 73) is glyph 41, which is 3 pixels wide on 176.
				for (int cw = 0; cw < charWidths.length; cw++)
				{
					charWidths[cw] = this.defaultCharWidth;
				}
				//adjust some chars (glyph index = character code - 32, accented letters from 59 on)
				if(screenWidth == 176)
				{
					charWidths[0] = 3;
					charWidths[1] = 3;
					charWidths[2] = 7;
					charWidths[7] = 3;
					charWidths[12] = 4;
					charWidths[14] = 3;
					charWidths[26] = 3;
					charWidths[41] = 3;
					charWidths[61] = 4;
					charWidths[69] = 4;
					charWidths[72] = 3;
					charWidths[79] = 5;
					charWidths[83] = 5;
				}
				else if (screenWidth==352)
				{
					// Each value here is exactly double the 176 value, matching the doubled
					// default of 14.
					charWidths[0] = 6;
					charWidths[1] = 6;
					charWidths[2] = 14;
					charWidths[7] = 6;
					charWidths[12] = 8;
					charWidths[14] = 6;
					charWidths[26] = 6;
					charWidths[41] = 6;
					charWidths[61] = 8;
					charWidths[69] = 8;
					charWidths[72] = 6;
					charWidths[79] = 10;
					charWidths[83] = 10;
				}
else
				if(screenWidth == 240)
				{
					// The 240 font sets far more per-glyph widths than the other sizes, including
					// the accented capitals from 59 to 84.
					charWidths[0] = 4;
					charWidths[1] = 3;
					charWidths[2] = 5;
				
					charWidths[3] = 10;

					charWidths[4] = 7;
					charWidths[6] = 10;
					charWidths[7] = 3;
					charWidths[8] = 5;
					charWidths[9] = 5;
					charWidths[10] = 7;

					charWidths[11] = 9;

					charWidths[12] = 3;
					charWidths[13] = 5;
					charWidths[14] = 3;
					charWidths[15] = 6;

					charWidths[17] = 5;

					charWidths[26] = 3;
					charWidths[27] = 3;

					charWidths[31] = 7;
					charWidths[32] = 13;

					charWidths[33] = 11;
					charWidths[35] = 9;
					charWidths[36] = 9;
					charWidths[39] = 10;
					charWidths[41] = 3;

					charWidths[42] = 7;
					charWidths[43] = 10;
					charWidths[45] = 11;

					charWidths[46] = 9;
					charWidths[47] = 10;
					charWidths[48] = 9;
					charWidths[49] = 10;
					charWidths[50] = 9;
					charWidths[51] = 9;
					charWidths[52] = 9;
					charWidths[53] = 9;
					charWidths[54] = 11;
					charWidths[55] = 15;
					charWidths[56] = 9;
					charWidths[57] = 9;
					charWidths[58] = 9;
					charWidths[59] = 11;
					charWidths[60] = 11;
					charWidths[61] = 4;
					charWidths[62] = 9;
					charWidths[63] = 9;
					charWidths[64] = 11;
					charWidths[65] = 10;
					charWidths[66] = 9;
					charWidths[67] = 11;
					charWidths[68] = 10;
					charWidths[69] = 4;
					charWidths[70] = 9;
					charWidths[71] = 9;
					charWidths[72] = 3;
					charWidths[73] = 8;
					charWidths[74] = 9;
					charWidths[75] = 9;
					charWidths[76] = 9;
					charWidths[77] = 11;
					charWidths[78] = 9;
					charWidths[79] = 4;
					charWidths[80] = 10;
					charWidths[81] = 9;
					charWidths[82] = 9;
					charWidths[83] = 5;
					charWidths[84] = 11;

				}
else		if (screenWidth == 128)
				{
					// Widths for the 128 font; glyphs not listed here keep the default of 5.
					charWidths[0] = 3;
					charWidths[1] = 3;
					charWidths[3] = 7;
					charWidths[6] = 7;
					charWidths[7] = 3;
					charWidths[8] = 4;
					charWidths[9] = 4;
					charWidths[10] = 7;
					charWidths[12] = 3;
					charWidths[14] = 3;
					charWidths[32] = 9;
					charWidths[41] = 3;
					charWidths[45] = 7;
					charWidths[49] = 6;
					charWidths[55] = 7;
					charWidths[61] = 4;
					charWidths[69] = 4;
					charWidths[72] = 3;
					charWidths[74] = 6;
					charWidths[79] = 3;
				}
				break;

			//step one - load images
			case 1 :
				// All images load in one try, so the first failure leaves that image and every one
				// after it in this list null.
				try
				{
					spriteSheet = Image.createImage("/ig_spr");
					fontAlt = Image.createImage("/ig_r");
					operatorLogo3 = Image.createImage("/lo_b");
					operatorLogo4 = Image.createImage("/lo_c");
					operatorLogo2 = Image.createImage("/lo_d");
					operatorLogo1 = Image.createImage("/lo_e");
					operatorLogo0 = Image.createImage("/lo_f");
					sportsLogo = Image.createImage("/lo_g");
				}
				catch (Exception e)
				{
					System.out.println("Exception loading sprites: " + e);
				}
				break;

			//load all splash images
			default :
				//eg. subsequent: splash image
				if ((i>1) && (i<(2+gameCount)))
				{
					// Steps 2..gameCount+1 load one splash each with a 1-based name: step 2 loads
					// "/ig_1" into slot 0. A failed load leaves the slot null.
					try
					{
						splashImages[i-2] = Image.createImage("/ig_" + Integer.toString(i-2+1));
					}
					catch (Exception e)
					{
						System.out.println("Exception loading games splash: " + "/ig_" + Integer.toString(i-2+1) + " Exception: " + e);
					}
				}
				//last
				if (i==2+gameCount)
				{
					return true;
				}
		}
		return false;
	}

	//==================================================
	//
	//==================================================
	private boolean drawFrame()
	{
		//clear canvas
		graphics.setColor(0);
		// Full clip and a black fill, then a gradient background running from black through blue
		// at mid-height back to black.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		//background
		drawGradient(graphics, 0, 255, 0, false, 0, screenHeight);

		//blink cursor
		if ((System.currentTimeMillis() - lastBlinkTime) > blinkPeriod)
		{
			// With blinkPeriod 500 the label and the badge are on for half a second and off for
			// half a second.
			blinkOn = !blinkOn;
			lastBlinkTime = System.currentTimeMillis();
		}

		// Every animInterval ms the arrow offset moves by 1. It rises 0 to 5, then falls back to
		// 0. Because both ifs run in sequence, the turn from rising to falling also takes a
		// falling step in the same tick, while the turn back to rising uses a tick of its own.
		if ((System.currentTimeMillis() - lastAnimTime) > animInterval)
		{
			if (animDir == 1)
			{
				if (animStep < animSteps)
				{
					animStep++;
					animOffset++;
				}
				else
				{
					animStep = 0;
					animDir = -1;
				}
			}
			if (animDir == -1)
			{
				if (animStep < animSteps)
				{
					animStep++;
					animOffset--;
				}
				else
				{
					animStep = 0;
					animDir = 1;
				}
			}
			//when timer runs down, the offset is incremented or decremented
			lastAnimTime = System.currentTimeMillis();
		}
		
		// Applied after the timer update, so the offset is pinned to 0 on every frame while the
		// flag stays set.
		if(forceArrows)
		{
			animOffset = 0;
			blinkOn = false;
		}
		
		// For a game, the title is wrapped to screenWidth - 25 and its block is placed so that it
		// ends 25 pixels above the bottom. On 176x208 with two lines: y = 208 - 2 * 14 - 25 = 155.
		if (selectedIndex < gameCount)
		{
			//draw centered splash screen
			graphics.drawImage(splashImages[selectedIndex], screenWidth >> 1, splashY, Graphics.HCENTER | Graphics.TOP);
			//label
			String label = wrapText(titles[selectedIndex], screenWidth - 25);
			// Lines are the number of carets plus one.
			int lineCount = 1;
			for (int i = 0; i < label.length(); i++)
			{
				if (label.charAt(i) == '^')
				{
					lineCount++;
				}
			}
			drawMultiLine(graphics, label, screenWidth >> 1, screenHeight - lineCount * (lineHeight + 2) - 25, lineHeight + 2, Graphics.HCENTER, false);
		}
		else if (selectedIndex == gameCount)
		{
			//special splash screen
			drawGradient(graphics, 0x0E0E0E, 0x0093A4, 0x0E0E0E, false, 0, screenHeight);
			//draw logo
			if(sportsLogo!=null)
			{
				// The sports entry repaints the whole screen with its own gradient before drawing
				// its logo.
				graphics.drawImage(sportsLogo, screenWidth >> 1, spriteY-15, Graphics.HCENTER | Graphics.TOP);
			}
			//
			String label = titles[selectedIndex];
			int lineCount = 1;
			for (int i = 0; i < label.length(); i++)
			{
				if (label.charAt(i) == '^')
				{
					lineCount++;
				}
			}
			// Vertically centered block: for one line at 240x320 with lineHeight 16, y = (320 -
			// 18) >> 1 = 151.
			drawMultiLine(graphics, label, screenWidth >> 1, (screenHeight - lineCount * (lineHeight + 2))>>1, lineHeight + 2, Graphics.HCENTER, true);
		}
		else
		{
						//draw centered splash screen

			if (GameProgress.languageIdx == 0)
				graphics.drawImage(operatorLogo0, screenWidth >> 1, spriteY, Graphics.HCENTER | Graphics.TOP);
			// The language index picks one of five operator logos; any other value draws no logo,
			// and the title is still drawn.
			if (GameProgress.languageIdx == 1)
				graphics.drawImage(operatorLogo1, screenWidth >> 1, spriteY, Graphics.HCENTER | Graphics.TOP);
			if (GameProgress.languageIdx == 2)
				graphics.drawImage(operatorLogo2, screenWidth >> 1, spriteY, Graphics.HCENTER | Graphics.TOP);
			if (GameProgress.languageIdx == 3)
				graphics.drawImage(operatorLogo3, screenWidth >> 1, spriteY, Graphics.HCENTER | Graphics.TOP);
			if (GameProgress.languageIdx == 4)
				graphics.drawImage(operatorLogo4, screenWidth >> 1, spriteY, Graphics.HCENTER | Graphics.TOP);
				
				
				
				
			//
			String label = titles[selectedIndex];
			int lineCount = 1;
			for (int i = 0; i < label.length(); i++)
			{
				if (label.charAt(i) == '^')
				{
					lineCount++;
				}
			}
			drawMultiLine(graphics, label, screenWidth >> 1, (screenHeight - lineCount * (lineHeight + 2))>>1, lineHeight + 2, Graphics.HCENTER, false);
		}

		//arrows
		if (blinkOn)
		{
			// The red label box appears only during the on phase of the blink and only for entries
			// whose URL is longer than 6 characters.
			graphics.setColor(0xff0000);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (selectedIndex < gameCount)
			{
				if ((urls[selectedIndex] != null) && (urls[selectedIndex].length() > 6))
				{
					//box
					gameLabelWidth = 8 + maxLineWidth(labels[0]);
					// The box is the widest line of labels[0] plus 8 pixels. Its top is
					// (screenHeight - lineBlockHeight) / 2 and its height is twice
					// lineBlockHeight.
					graphics.fillRect((screenWidth - gameLabelWidth) >> 1, (screenHeight - lineBlockHeight)>>1, gameLabelWidth, 2*lineBlockHeight);
					//label
					drawMultiLine(graphics, labels[0], screenWidth >> 1, ((screenHeight - lineBlockHeight)>>1) + titleOffset, lineHeight, Graphics.HCENTER, false);
				}
			}
			else if (selectedIndex == gameCount)
			{
				if ((urls[selectedIndex] != null) && (urls[selectedIndex].length() > 6))
				{
					//box
					linkLabelWidth = 8 + this.measureWidth(labels[1]);
					// The link label box sits a fixed 140 pixels below mid-screen, whatever the
					// resolution.
					graphics.fillRect((screenWidth - linkLabelWidth) >> 1, (screenHeight >> 1) + 140, linkLabelWidth, labelBoxHeight);
					//label
					drawAlignedLine(graphics, labels[1], screenWidth >> 1, (screenHeight >> 1) + 140 + titleOffset, Graphics.HCENTER, false);
				}
			}
			else
			{
				if ((urls[selectedIndex] != null) && (urls[selectedIndex].length() > 6))
				{
					//box
					linkLabelWidth = 8 + this.measureWidth(labels[1]);
					graphics.fillRect((screenWidth - linkLabelWidth) >> 1, (screenHeight >> 1) + 140, linkLabelWidth, labelBoxHeight);
					//label
					drawAlignedLine(graphics, labels[1], screenWidth >> 1, (screenHeight >> 1) + 140 + titleOffset, Graphics.HCENTER, false);
				}
			}
		}

		// The left arrow is drawn at x = animOffset and the right one is right-anchored at
		// screenWidth - animOffset, so they bob toward the center together.
		if (!leftPressed)
		{
			//draw left scroll arrows
			graphics.drawRegion(spriteSheet, leftSrcX, leftSrcY, leftSrcW, leftSrcH, 0,  animOffset, (screenHeight - leftSrcH) >> 1, Graphics.LEFT|Graphics.TOP );
		}
		else
		{
			//draw left scroll arrows (pressed)
			graphics.drawRegion(spriteSheet, leftPressedX, leftPressedY, leftPressedW, leftPressedH, 0, animOffset, (screenHeight - leftPressedH) >> 1, Graphics.LEFT|Graphics.TOP );
			// Both pressed arrows add to one shared counter, so the pressed look lasts about five
			// frames.
			pressFrames++;
		}

		if (!rightPressed)
		{
			//draw right scroll arrows
			graphics.drawRegion(spriteSheet, rightSrcX, rightSrcY, rightSrcW, rightSrcH, 0,  screenWidth - animOffset, (screenHeight - rightSrcH) >> 1, Graphics.RIGHT|Graphics.TOP );
		}
		else
		{
			//draw right scroll arrows (pressed)
			graphics.drawRegion(spriteSheet, rightPressedX, rightPressedY, rightPressedW, rightPressedH, 0, screenWidth - animOffset, (screenHeight - rightPressedH) >> 1, Graphics.RIGHT|Graphics.TOP );
			pressFrames++;
		}

		// After more than 4 counted frames both pressed flags clear at once.
		if (pressFrames > 4)
		{
			leftPressed = rightPressed = false;
			pressFrames = 0;
		}

		// draw arrows
		drawNavArrows();

		//handle pending input
		switch (pendingKey)
		{
			// Fire does nothing for entries whose URL is missing or 6 characters or shorter.
			case FIRE_KEY :
				//open current URL
				if (((urls[selectedIndex] != null) && (urls[selectedIndex].length() > 6)))
				{
					// open url
					openUrl(selectedIndex);
				}
				break;
			// Back resets the init state so that a later draw starts over; draw then unloads the
			// images and returns true.
			case BACK_KEY :
				//destroy current splash and exit
				initialized = false;
				initStep = 0;
				return true;
			// Left wraps around. With 3 games and no skipping: 0→4. With skipping: 0→4, 4→2
			// (jumping over sports index 3), 2→1.
			case LEFT_KEY :
				leftPressed = true;
				if(!skipSportsEntry)
				{
					if (selectedIndex > 0)
						selectedIndex--;
					else
						selectedIndex = gameCount+1;
				}
				else
				{
					if (selectedIndex > 0 && selectedIndex < gameCount)
						selectedIndex--;
					else
						if(selectedIndex==gameCount+1)
							selectedIndex = selectedIndex-2;
						else
							selectedIndex = gameCount+1;
				}		
				break;
			// Right, with 3 games and no skipping: 3→4, then 4→0. With skipping: 0→1→2, 2→4, 4→0.
			case RIGHT_KEY :
				rightPressed = true;
				if(!skipSportsEntry)
				{
					if (selectedIndex <= gameCount)
						selectedIndex++;
					else
						selectedIndex = 0;
				}
				else
				{
					if (selectedIndex < gameCount-1)
						selectedIndex++;
					else
						if(selectedIndex==gameCount-1)
							selectedIndex = selectedIndex+2;
						else
							selectedIndex = 0;
				}	
				break;
		}
		return false;
	}

	public final void drawNavArrows()
	{
		// When flipped, the open icon sits bottom-left and the back icon bottom-right; otherwise
		// they swap corners and sit flush with the edges.
		if (flipped)
		{
			//system soft key 1 arrow
			if (((urls[selectedIndex] != null) && (urls[selectedIndex].length() > 6)) || forceArrows)
				graphics.drawRegion(spriteSheet, openKeyIconX, openKeyIconY, openKeyIconW, openKeyIconH, 0, 4, screenHeight - 4, (Graphics.BOTTOM | Graphics.LEFT ));
			//system soft key 2 arrow
			graphics.drawRegion(spriteSheet, backKeyIconX, backKeyIconY, backKeyIconW, backKeyIconH, 0, screenWidth - 4, screenHeight - 4, (Graphics.BOTTOM | Graphics.RIGHT ));
		}
		else
		{
			//system soft key 2 arrow
			if (((urls[selectedIndex] != null) && (urls[selectedIndex].length() > 6)) || forceArrows)
				graphics.drawRegion(spriteSheet, openKeyIconX, openKeyIconY, openKeyIconW, openKeyIconH, 0, screenWidth, screenHeight, (Graphics.BOTTOM | Graphics.RIGHT ));
			//system soft key 1 arrow
			graphics.drawRegion(spriteSheet, backKeyIconX, backKeyIconY, backKeyIconW, backKeyIconH, 0, 0, screenHeight, (Graphics.BOTTOM | Graphics.LEFT ));
		}
	}

	/**
	 * The answer is cached in recordStoreState after the first successful check. openRecordStore
	 * creates an empty store but adds no record, so the result stays true until init step 0 writes
	 * one and sets the state to 0. On an exception it returns true and leaves the state at -1, so
	 * the next call retries.
	 */
	public static final boolean isFirstRun()
	{
		//check if its the very first run given rms name
		if (recordStoreState == -1)
		{
			//check if record store exists; if not, create
			try
			{
				RecordStore rms = RecordStore.openRecordStore(recordStoreName, true);
System.out.println("numrecordsssssssssssssssssssssssssssss "+ rms.getNumRecords());					
				if (rms.getNumRecords() > 0)
				{
					rms.closeRecordStore();
					recordStoreState = 0;
					return false;
				}
				else
				{
					rms.closeRecordStore();
					recordStoreState = 1;
					return true;
				}
			}
			catch (Exception e)
			{
				System.out.println("Exception in recordstore: " + e);
				return true;
			}
		}
		else if (recordStoreState == 0)
		{
			return false;
		}
		else if (recordStoreState == 1)
		{
			return true;
		}
		else
			return false;
	}

	private static final String BADGE_PATH = "/ig_new";
	public static Image newBadgeImage = null;

	/**
	 * Returns whether this is the first run. When it is, it also draws the badge 70 pixels right
	 * of x during blink-on phases. The image is loaded lazily, and after a failed load it is tried
	 * again on the next on-phase.
	 */
	public static final boolean drawNewBadge(Graphics g, int x, int y, int anchor)
	{
		//splash screen
		if (!isFirstRun())
		{
			return false;
		}
		else
		{
			if ((System.currentTimeMillis() - lastBlinkTime) > blinkPeriod)
			{
				blinkOn = !blinkOn;
				lastBlinkTime = System.currentTimeMillis();
			}
			if (blinkOn)
			{
				if (newBadgeImage == null)
				{
					try
					{
						newBadgeImage = Image.createImage(BADGE_PATH);
					}
					catch (Exception e)
					{
						System.out.println("Exception loading sprites: " + e);
					}
				}
				if (newBadgeImage != null)
				{
					g.drawImage(newBadgeImage, x + 70, y, anchor);
				}
			}
			return true;
		}
	}

	//==================================================
	//custom fonts
	//alter to change fonts or support dif languages
	//==================================================
	public int charWidths[];
	/**
	 * The font images are laid out as a grid 16 glyphs wide.
	 */
	private int charsPerLine = 16;
	public Image spriteSheet = null;
	public Image fontAlt = null;
	public Image operatorLogo3 = null;
	public Image operatorLogo4 = null;
	public Image operatorLogo2 = null;
	public Image operatorLogo1 = null;
	public Image operatorLogo0 = null;
	public Image sportsLogo = null;
	public Image[] splashImages;
	/**
	 * The number of the next init step; draw post-increments it.
	 */
	public int initStep;

	/**
	 * Codes below 91 map to code - 32, so 'A' (65) becomes 33. The listed codes 91 and above map
	 * to glyphs 59..84, with 161 and 711 both giving 72. Any other code is returned unchanged.
	 */
	public final int mapCharIndex(int in)
	{
		if (in < 91)
		{
			//printable ascii starts at glyph 0
			return (in - 32);
		}
		else
		{
		 //accented letters and inverted punctuation
			if (in == 193)
			{
				return 59;
			}
			else if (in == 211)
			{
				return 60;
			}
			else if (in == 205)
			{
				return 61;
			}
			else if (in == 201)
			{
				return 62;
			}
			else if (in == 218)
			{
				return 63;
			}
			else if (in == 196)
			{
				return 64;
			}
			else if (in == 214)
			{
				return 65;
			}
			else if (in == 220)
			{
				return 66;
			}
			else if (in == 192)
			{
				return 67;
			}
			else if (in == 210)
			{
				return 68;
			}
			else if (in == 204)
			{
				return 69;
			}
			else if (in == 200)
			{
				return 70;
			}
			else if (in == 217)
			{
				return 71;
			}
			else if (in == 161)
			{
				return 72;
			}
			else if (in == 711)
			{
				return 72;
			}
			else if (in == 191)
			{
				return 73;
			}
			else if (in == 223)
			{
				return 74;
			}
			//
			else if (in == 199)
			{
				return 75;
			}
			else if (in == 209)
			{
				return 76;
			}
			else if (in == 194)
			{
				return 77;
			}
			else if (in == 202)
			{
				return 78;
			}
			else if (in == 206)
			{
				return 79;
			}
			else if (in == 212)
			{
				return 80;
			}
			else if (in == 219)
			{
				return 81;
			}
			else if (in == 203)
			{
				return 82;
			}
			else if (in == 207)
			{
				return 83;
			}
			else if (in == 195)
			{
				return 84;
			}
		}
		return in;
	}

	/**
	 * Sums glyph widths and skips caret, CR and LF. On 176, "A I" gives 7 + 3 + 3 = 13.
	 */
	public final int measureWidth(String text)
	{
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			if ((text.charAt(i) != '^') && (text.charAt(i) != 13) && (text.charAt(i) != 10))
			{
				width += charWidths[mapCharIndex(text.charAt(i))];
			}
		}
		return width;
	}
	
	/**
	 * Returns the label unchanged if it is narrower than breakWidth or has no space after index 0.
	 * Otherwise it rebuilds the label word by word, each word keeping its leading space. When the
	 * running width passes breakWidth, that space becomes '^' and the width restarts at the word's
	 * own width.
	 */
	public final String wrapText(String label,int breakWidth) 
	{
		int lineWidth = 0;
		boolean finished = false;
		int pos = 0;
		int space = 0;
		int nextSpace = 0;
		String currWord = null;
		String workingString = "";

		if (measureWidth(label) < breakWidth)
		{
			return label;
		}
		space = label.indexOf(' ');
		if (space > 0)
		{
			currWord = label.substring(pos, space);
			lineWidth = measureWidth(currWord);
			while (!finished)
			{
				workingString = workingString + currWord;

				// currWord becomes the rest of the label from the current space onward, leading
				// space included.
				currWord = label.substring(space, label.length());
				// nextSpace becomes the offset of the next space from the current one, or 0 when none
				// is left (indexOf's -1 plus 1).
				nextSpace = currWord.substring(1, currWord.length()).indexOf(' ');
				nextSpace++;
				if (nextSpace > 0)
				{
					currWord = label.substring(space, space + nextSpace);
				}
				lineWidth += measureWidth(currWord);
				// The running width includes the leading spaces of the words that did not break.
				if (lineWidth > breakWidth)
				{
					currWord = "^" + currWord.substring(1, currWord.length());
					lineWidth = measureWidth(currWord.substring(1, currWord.length()));
				}
				// The last word is appended here; earlier words are appended at the top of the
				// next pass.
				if (nextSpace <= 0)
				{
					workingString = workingString + currWord;
					finished = true;
				}
				space += nextSpace;
			}
		}
		else
		{
			workingString = label;
		}
		return workingString;
	}

	/**
	 * Each caret-separated piece goes to drawAlignedLine at y, and y grows by lineSpacing per
	 * piece.
	 */
	public final void drawMultiLine(Graphics g, String label, int x, int y, int lineSpacing, int alignment, boolean colorForMenuItem)
	{
		//only the second line is drawn with the alternate font
		boolean colored = false;
		int newLineCount = 0;

		//multi line ?
		int multiLinePos = label.indexOf('^');
		// Splitting stops at a caret at index 0, so such a label is drawn as one line with its
		// carets skipped. Only the second line uses fontAlt: B in both "A^B" and "A^B^C".
		while (multiLinePos > 0)
		{
			if ((newLineCount == 1) || (newLineCount == 2))
			{
				if (newLineCount == 1)
				{
					colored = true;
				}
				else
				{
					colored = false;
				}
			}
			else
			{
				colored = false;
			}
			drawAlignedLine(g, label.substring(0, multiLinePos), x, y, alignment, colored);
			label = label.substring(multiLinePos + 1, label.length());
			multiLinePos = label.indexOf('^');
			y += lineSpacing;
			newLineCount++;
		}
		// The final piece uses the alternate font only when exactly one caret was consumed, that
		// is, when it is the second line.
		drawAlignedLine(g, label, x, y, alignment, newLineCount == 1);
	}

	/**
	 * Uses the same split rule as drawMultiLine and returns the width of the widest piece.
	 */
	public final int maxLineWidth(String label)
	{
		int maxWidth = 0;
		String tempLabel = null;

		int multiLinePos = label.indexOf('^');
		while (multiLinePos > 0)
		{
			tempLabel = label.substring(0, multiLinePos);
			if (measureWidth(tempLabel) > maxWidth)
			{
				maxWidth = measureWidth(tempLabel);
			}
			label = label.substring(multiLinePos + 1, label.length());
			multiLinePos = label.indexOf('^');
		}
		if (measureWidth(label) > maxWidth)
		{
			maxWidth = measureWidth(label);
		}
		return maxWidth;
	}

	/**
	 * HCENTER starts at x minus half the width: 13 pixels wide at x = 88 starts at 82. Any
	 * alignment other than LEFT, RIGHT or HCENTER is treated as LEFT.
	 */
	public final void drawAlignedLine(Graphics g, String label, int x, int y, int alignment, boolean colorForMenuItem)
	{
		int labelWidth = measureWidth(label);
		int textStartX = 0;
		int ch;
		switch (alignment)
		{
			case Graphics.LEFT :
				textStartX = x;
				break;
			case Graphics.RIGHT :
				textStartX = x - labelWidth;
				break;
			case Graphics.HCENTER :
				textStartX = x - (labelWidth >> 1);
				break;
			default :
				textStartX = x;
				break;
		}
		for (int i = 0; i < label.length(); i++)
		{
			if ((label.charAt(i) != '^') && (label.charAt(i) != 13) && (label.charAt(i) != 10))
			{
				ch = label.charAt(i);
				drawGlyph(g, ch, textStartX, y, colorForMenuItem);
				// The advance uses the same widths as measureWidth, so centering matches the drawn
				// extent.
				textStartX += charWidths[mapCharIndex(label.charAt(i))];
			}
		}
	}

	public final void drawGlyph(Graphics g, int letter, int destX, int destY, boolean colorFont)
	{
		int clipXSpriteOffset;
		int clipYSpriteOffset;
		letter = mapCharIndex(letter);
		// Cells are 32 pixels apart: glyph 33 ('A') is at column 1, row 2, which is source (32,
		// 64). Only charWidths by lineHeight of the cell is copied.
		clipXSpriteOffset = 2 * (letter % charsPerLine) * 16;
		clipYSpriteOffset = 2 * (letter / charsPerLine) * 16;
		if (!colorFont)
		{
			g.drawRegion(spriteSheet, clipXSpriteOffset, clipYSpriteOffset, charWidths[letter], lineHeight, 0, destX, destY, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			g.drawRegion(fontAlt, clipXSpriteOffset, clipYSpriteOffset, charWidths[letter], lineHeight, 0, destX, destY, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void drawGradient(Graphics graphics, int startColor, int middleColor, int endColor, boolean fullscreen, int startY, int endY)
	{
		int r, g, b;
		
		if (!fullscreen)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		// Rounding to a multiple of 5 keeps the bands on the same grid wherever they start: startY
		// 7 begins at 5.
		int startLine = startY / 5;
		startLine *= 5;
		int endLine = endY / 5;
		endLine *= 5;
		int midY = screenHeight >> 1;
		for (int line = startLine; line <= endLine; line += 5)
		{
			if (line < midY)
			{
				r = ((((middleColor >> 16) & 0xFF) * line) / midY) + ((((startColor >> 16) & 0xFF) * (midY - line)) / midY);
				g = ((((middleColor >> 8) & 0xFF) * line) / midY) + ((((startColor >> 8) & 0xFF) * (midY - line)) / midY);
				b = (((middleColor & 0xFF) * line) / midY) + (((startColor & 0xFF) * (midY - line)) / midY);
			}
			else
			{
				r = ((((endColor >> 16) & 0xFF) * (line - midY)) / midY) + ((((middleColor >> 16) & 0xFF) * (screenHeight - line)) / midY);
				g = ((((endColor >> 8) & 0xFF) * (line - midY)) / midY) + ((((middleColor >> 8) & 0xFF) * (screenHeight - line)) / midY);
				b = (((endColor & 0xFF) * (line - midY)) / midY) + (((middleColor & 0xFF) * (screenHeight - line)) / midY);
			}
			graphics.setColor((255 << 24) | (r << 16) | (g << 8) | b);
			graphics.fillRect(0, line, screenWidth, 5);
		}
	}

	public final void openUrl(int index)
	{
		try
		{
			// platformRequest hands the URL to the device, then the MIDlet reports itself paused;
			// any exception only prints a message.
			midlet.platformRequest(urls[index]);
			midlet.notifyPaused();
		}
		catch (Exception e)
		{
			System.out.println("Cannot start download...");
		}
	}

	//
	public final void unloadImages()
	{
		// Only charWidths, the badge and the splash slots are dropped; the sprite sheets and logos
		// keep their references.
		charWidths = null;
		newBadgeImage = null;
		for (int i = 0; i < gameCount; i++)
		{
			splashImages[i] = null;
		}
		System.gc();
	}

	//================================================
	//configuration
	//================================================
	public static final void configure(String rmsName, boolean activateXmas, boolean activateBlue, boolean activateCool, boolean loadImages)
	{
		// Overwrites the store name unconditionally, unlike the constructor, which sets it only
		// when it is null.
		SplashScreen.recordStoreName = "ig_pro" + rmsName;
		if ((loadImages) && (newBadgeImage == null))
		{
			try
			{
				newBadgeImage = Image.createImage(BADGE_PATH);
			}
			catch (Exception e)
			{
				//the badge is optional
			}
		}
	}

	private void drawProgressBar(Graphics graphics, int curr, int topValue)
	{
		drawGradient(graphics, 0, 255, 0, false, 0, screenHeight);
		graphics.setColor(0xFFFFFF);
		// An outline half the screen wide, starting a quarter of the way in, at two thirds of the
		// height. With 176 wide, step 2 of 5 fills 88 * 2 / 5 = 35 pixels.
		graphics.drawRect(screenWidth>>2, 2*screenHeight/3, screenWidth>>1, 10);
		graphics.fillRect(screenWidth>>2, 2*screenHeight/3, ((screenWidth>>1) * curr) / topValue, 10);
	}

	
	public Graphics graphics;
	//

	public int pendingKey;

	/**
	 * The constructor overwrites this default with its flipped argument.
	 */
	public boolean flipped = true;
	
	//animation
	public int animStep = 0;
	/**
	 * animSteps ticks of animInterval ms each make one sweep of the arrow bob.
	 */
	public int animSteps = 5;
	public long lastAnimTime;
	public long animInterval = 50;
	public int animOffset = 0;
	public int animDir = 1;
	/**
	 * Counts frames drawn with a pressed arrow and is reset once it passes 4.
	 */
	public int pressFrames = 0;

}
