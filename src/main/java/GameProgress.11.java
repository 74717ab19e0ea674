import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameProgress extends Canvas implements Runnable
{

	/* ******************************************************************************** */
	public static final void initialize()
	{
		// A collection runs before each free-memory reading, so every logged delta is the cost of
		// the step just before it.
		System.out.println( "\n**** INIT ****" );

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("before init: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		// Each of the 112 image slots holds up to 4 images, with a matching entry in imageData.
		images = new Image[ 112 ][];

		for ( int i = 0; i < 112; ++i )
			images[ i ] = new Image[ 4 ];

		imageData = new byte[ 112 ][];

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after image array creation: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		animations = new Animation[ 42 ];

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after animation array creation: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		initMathTables();

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after math loading: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		loadFonts();

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after font properties loading: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		System.gc();

		freeMemory = Runtime.getRuntime().freeMemory();

		memoryDelta = lastFreeMemory - freeMemory;

		lastFreeMemory = freeMemory;

		System.out.println("after init: " + formatKb( freeMemory ) + " kb (-" + formatKb( memoryDelta ) + ")" );

		System.out.println( "**** INIT DONE ****\n" );
	}


	public static final void drawProgressBar( int x, int y, int current, int total )
	{
		// The 100 by 4 bar is centred on the given point.
		x -= 50;
		y -= 2;

		graphics.setColor( 0 );
		graphics.drawRect( x - 1, y - 1, 100 + 1, 4 + 1 );

		graphics.setColor( 0x484848 );
		fillClippedRect( x, y, 100, 4 );

		if ( current > 0 )
		{
			graphics.setColor( 0xFF0000 );

			// total must be nonzero here, and p is not clamped, for example 3 of 4 fills 75 of 100
			// pixels.
			int p = 100 * current / total;
			p /= 1;
			fillClippedRect( x, y, p, 4 );
		}
	}

	/**
	 * Draws a horizontally wrapping strip of an image. When the strip runs past the right edge of the
	 * image, the remainder is drawn from the image's left edge.
	 *
	 * @param image The image to draw from
	 * @param x0 Source x-coordinate in the image (the destination x is added to it)
	 * @param y Source y-coordinate in the image
	 * @param dx Destination x-coordinate
	 * @param length Destination y-coordinate
	 * @param x1 Width of the strip
	 * @param h Height of the strip
	 */
	public static final void drawTiledImage( final Image image, int x0, int y, int dx, final int length, int x1, int h )
	{
		int imageHeight = image.getHeight();
		int imageWidth = image.getWidth();

		while ( x1 < 0 ) x1 += imageWidth;

		int w0 = x1;
		int x2 = x1;
		int h0 = h;
		int dw = 0;

		x0 += dx;

		while ( x0 >= imageWidth ) x0 -= imageWidth;

		// For example, width 64, x0 50 and strip 20 draw 14 pixels from the right part, then 6
		// from the left edge.
		if ( imageWidth < x0 + x1 )
		{
			w0 = imageWidth - x0;
			x2 = ( x1 ) - w0;
		}

		if ( imageHeight < y + h ) h0 = imageHeight - y;

		drawClippedRegion( image, x0, y, w0, h0, dw,  dx, length, Graphics.TOP | Graphics.LEFT );
		// if the first part was cut at the image's right edge, draw the rest from its left edge:
		if ( w0 != x1 ) drawClippedRegion( image, 0,  y, x2, h0, dw, dx + w0,  length, Graphics.TOP | Graphics.LEFT );
	}

	public static final void toGrayscale( final Image image )
	{
		Graphics g2 = image.getGraphics();

		// Rows per band is the buffer length divided by the image width, so argbBuffer must hold
		// at least one full row, or the band never advances and the loop never ends. The image
		// must be mutable for getGraphics.
		int iStep = argbBuffer.length / image.getWidth();

		int h0 = 0;
		int h1 = 0;

		int aw = image.getWidth();
		int ah = image.getHeight();

		// process the image in bands of rows that fit into the buffer
		for (; h0 < ah; h0 = h1)
		{
			h1 += iStep;
			if (h1 > ah) h1 = ah;

			image.getRGB(argbBuffer, 0, aw, 0, h0, aw, h1 - h0);

			for ( int i = 0; i < aw * (h1 - h0); i++ )
			{
				// Plain average of the three channels, for example red 255 with green and blue 0
				// gives 85. Alpha is dropped, and drawRGB without alpha processing draws every
				// pixel opaque.
				int color = ((argbBuffer[i]) & 0xff) + ((argbBuffer[i] >> 8) & 0xff) + ((argbBuffer[i] >> 16) & 0xff);

				int b = (color/3);
				argbBuffer[i] = b + (b << 8) + (b << 16);
			}

			g2.drawRGB(argbBuffer, 0, aw, 0, h0, aw, h1 - h0, false );
		}
	}

	/* ******************************************************************************** */

	public static final int scale( int p )
	{
		if ( p == 0 )
			return 0;

		if ( metricUnits )
			return ( ( p * 36 + 18 ) / 2560 );

		return ( ( p * 22 + 11 ) / 2560 );
	}

	public static final String formatNumber( int num )
	{
		String src = "" + num;

		String result = src;

		// separate the last three digits with a space
		if ( src.length() > 3 )
			result = src.substring( 0, src.length() - 3 ) + " " + src.substring( src.length() - 3, src.length() );

		return result;
	}

	public static final boolean isLevelOver()
	{
		// The level is over once phase passes finishStage, or, on level 18 only, once
		// carParams[0][4] drops to zero or below.
		if ( phase <= finishStage && ( TrackData.carParams[ 0 ][ 4 ] > 0 || level != 18 ) )
			return false;

		return true;
	}
	/* ******************************************************************************** */
	// VARIABLES
	public static Graphics graphics;

	public static long startTime, endTime;
	public static int cheatStep, elapsedTicks, loadProgress;
	public static boolean metricUnits;
	public static int bgImagesLoaded;

	public static int level, frameCount2;

	public static byte phase;

	public static Animation[] animations;
	public static Image[][] images;

	public static byte[][] imageData;

	public static int[] argbBuffer;

	// phase at which this level is finished
	public static int finishStage;

	public static long lastFreeMemory, freeMemory, memoryDelta;
}
