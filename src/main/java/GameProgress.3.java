import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameProgress extends Canvas implements Runnable
{
	
	
	public static long[] frameDelays = { 40000, 11100, 3000, 100, 300, 5100, 9200, 5000 , 300, 2000, 300,100 ,450 , 200 , 1000 , 2100 ,100, 100 ,4100 }; 
	public static boolean running = true;
	public static Graphics graphics;
	public static long endTime;
	public static boolean ingameLoaded;
	public static int currentPack;
	public static int loadProgress;
	public static byte phase;
	public static short flagBits;
	public static Image[][] images;
	public static byte[][] imageData;
	public static boolean[] spriteLoaded;
	public static boolean[] loadBufferOnly;
	public static byte[] loadPalette;
	public static boolean[] animLoaded;
	public static AnimPart[][] animationParts;


	
	public static final Image loadImage(String name, int index, int palette, int frame)
	{
		try
		{
			openPack(name);
			seekPack(index);
			int headerSize = packReadUShortInt();
			int dataSize = packReadUShortInt();
			int paletteSize = packReadUShortInt();
			int numPalettes = packReadUShortInt();
			
			byte[] imageBytes = new byte[headerSize + paletteSize + dataSize];
			
			if (packReadOffset(imageBytes, headerSize) != headerSize)
			{
				System.out.println("loadImage : invalid header size");
				
				
				return null;
			}
			if (packReadOffset(imageBytes, headerSize + paletteSize, dataSize) != dataSize)
			{
				System.out.println("loadImage : invalid data size");
				
				
				return null;
			}
			if (numPalettes < palette)
			{
				System.out.println("nb_palette : " + numPalettes + "palette : " + palette);
				System.out.println("loadImage : invalid palette index");
				
				
				return null;
			}
			if (palette != 0)
			{
				// Palettes follow the data one after another, so earlier ones are skipped to reach
				// the requested one.
				packSkip2(palette * paletteSize);
			}
			if (packReadOffset(imageBytes, headerSize, paletteSize) != paletteSize)
			{
				System.out.println("loadImage : invalid palette size");
				
				
				return null;
			}
			Image newImg = Image.createImage(imageBytes, 0, headerSize + paletteSize + dataSize);
			
			
			// Bit 0 alone stores the image in all four slots; bits 0 and 1 store it only in the
			// slot for this palette; any other value leaves the table alone.
			if ((frame & 0x1) != 0 && (frame & 0x2) == 0)
				for (int i = 0; i < 4; i++)
					images[index][i] = newImg;
			else if ((frame & 0x1) != 0 && (frame & 0x2) != 0)
				images[index][palette] = newImg;
			return newImg;
		}
		catch (Exception e)
		{
			System.out.println(e + ": Error while loading image from pack");
			e.printStackTrace();
		}
		return null;
	}
	
	public static final void loadHdpBuffer(String name, int index)
	{
		byte[] destination = null;
		try
		{
			openPack(name);
			seekPack(index);
			int headerSize = packReadUShortInt();
			int dataSize = packReadUShortInt();
			int paletteSize = packReadUShortInt();
			int nbPalettes = packReadUShortInt();
			// Buffer layout: 6 bytes (palette count, header size, palette size, each
			// little-endian), then all palettes, then header, then one palette slot, then data.
			// For 2 palettes of 48 bytes, a 40-byte header and 100 bytes of data, that is
			// 6+96+40+48+100 = 290 bytes.
			destination = new byte[6 + headerSize + paletteSize + dataSize + nbPalettes * paletteSize];
			destination[0] = (byte)(nbPalettes & 0xFF);
			destination[1] = (byte)(nbPalettes >> 8 & 0xFF);
			destination[2] = (byte)(headerSize & 0xFF);
			destination[3] = (byte)(headerSize >> 8 & 0xFF);
			destination[4] = (byte)(paletteSize & 0xFF);
			destination[5] = (byte)(paletteSize >> 8 & 0xFF);
			// The pack holds header, data, then palettes in that order, so they are read in stream
			// order into their places in the buffer.
			if (packReadOffset(destination, 6 + nbPalettes * paletteSize, headerSize) != headerSize)
			{
				System.out.println("loadHDPBuffer : invalid header size");
				return;
			}
			if (packReadOffset(destination, 6 + nbPalettes * paletteSize + headerSize + paletteSize, dataSize) != dataSize)
			{
				System.out.println("loadHDPBuffer : invalid data size");
				return;
			}
			if (packReadOffset(destination, 6, nbPalettes * paletteSize) != nbPalettes * paletteSize)
			{
				System.out.println("loadHDPBuffer : invalid palette size");
				return;
			}
		}
		catch (Exception e)
		{
			System.out.println(e + ": Error while loading image from pack");
		}
		
		imageData[index] = destination;
	}
	
	public static final Image loadImageFromHdpBufferWithPalette(int sourceImageIndex, int sourcePaletteIndex, int targetPaletteIndex, int spriteTableIndex)
	{
		byte[] sourceImageData = imageData[sourceImageIndex];
		int numSourcePalettes = ((sourceImageData[0] & 0xFF) | (sourceImageData[1] & 0xFF) << 8);
		int headerSize = ((sourceImageData[2] & 0xFF) | (sourceImageData[3] & 0xFF) << 8);
		int paletteSize = ((sourceImageData[4] & 0xFF) | (sourceImageData[5] & 0xFF) << 8);
		byte[] sourcePaletteImageData = imageData[sourcePaletteIndex];
		
		int paletteSize_ = (sourcePaletteImageData[4] & 0xFF | (sourcePaletteImageData[5] & 0xFF) << 8);
		int endOfOldPalettes = 6 + numSourcePalettes * paletteSize;
		
		if (paletteSize_ < paletteSize)
		{
			System.out.println("loadImageFromHDPBufferWithAnotherHdpPalette: FATAL ERROR, second image as less colors than first !!! " + paletteSize
					+ " / " + paletteSize_);
		}
		// The result is the header, the other buffer's palette and this buffer's data. With a
		// 40-byte header, old palette 48, new palette 96 and 100 bytes of data: 188 - 0 + 48 = 236
		// bytes.
		byte[] someBytes = new byte[sourceImageData.length - endOfOldPalettes + (paletteSize_ - paletteSize)];
		
		System.arraycopy(sourceImageData, endOfOldPalettes, someBytes, 0, headerSize);
		System.arraycopy(sourcePaletteImageData, 6 + targetPaletteIndex * paletteSize_, someBytes, headerSize, paletteSize_);
		System.arraycopy(sourceImageData, endOfOldPalettes + headerSize + paletteSize, someBytes, headerSize + paletteSize_,
				sourceImageData.length - (endOfOldPalettes + headerSize + paletteSize));
		
		Image newImg = Image.createImage(someBytes, 0, someBytes.length);
		
		
		if ((spriteTableIndex & 0x1) != 0 && (spriteTableIndex & 0x2) == 0)
			for (int i = 0; i < 4; i++)
				images[sourceImageIndex][i] = newImg;
		else if ((spriteTableIndex & 0x1) != 0 && (spriteTableIndex & 0x2) != 0)
			images[sourceImageIndex][0] = newImg;
		return newImg;
	}
	
	
	public static final Image loadImageFromHdpBuffer(int index, int palette, int spriteTableIndex)
	{
		byte[] b = imageData[index];
		int nbPal = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
		int headerSize = (b[2] & 0xFF) | (b[3] & 0xFF) << 8;
		int paletteSize = (b[4] & 0xFF) | (b[5] & 0xFF) << 8;
		
		
		if (nbPal < palette)
		{
			System.out.println("nb_palette : " + nbPal + "palette : " + palette);
			System.out.println("loadImageFromHDPBuffer : invalid palette index");
			return null;
		}
		
		// copy the chosen palette in front of the pixel data, then decode from there
		int s = 6 + nbPal * paletteSize;
		// The chosen palette is copied into the slot between header and pixel data, so the buffer
		// is changed in place. Each call rewrites the slot, so a later call with another palette
		// still decodes correctly.
		System.arraycopy(b, 6 + palette * paletteSize, b, s + headerSize, paletteSize);
		
		// Decodes from the header onward, which covers header, palette slot and data.
		Image newImg = Image.createImage(b, s, b.length - s);
		
		if ((spriteTableIndex & 0x1) != 0 && (spriteTableIndex & 0x2) == 0)
		{
			for (int i = 0; i < 4; i++)
				images[index][i] = newImg;
			// Once the image is stored in the table, null is returned instead.
			newImg = null;
		}
		else if ((spriteTableIndex & 0x1) != 0 && (spriteTableIndex & 0x2) != 0)
		{
			images[index][palette] = newImg;
			newImg = null;
		}
		return newImg;
	}
	
	
	public static final void unloadImage(int index)
	{
		for (int i = 0; i < 4; i++)
			images[index][i] = null;
	}
	
	public static final byte[] loadTgaToMap256(int index)
	{
		byte[] pixelData = null;
		
		seekPack(index);
		try
		{
			// Standard TGA header fields; the four skipped bytes are the x and y origin.
			int idLen = packReadUByte2();
			packReadUByte2();
			packReadUByte2();
			int colorMapStart = packReadUShortInt();
			int colorMapLen = packReadUShortInt();
			packReadUByte2();
			packSkip2(4);
			int w = packReadUShortInt(), h = packReadUShortInt();
			packReadUByte2();
			int attrBits = packReadUByte2();
			
			if (idLen != 0)
				packSkip2(idLen);
			
			// A 256-entry, 3-byte palette area is always reserved. A 16x8 image needs 2+768+128 =
			// 898 bytes.
			pixelData = new byte[2 + 256 * 3 + (w * h)];
			int pixelDataIndex = 0;
			
			// Only the low byte of width and height is kept.
			pixelData[pixelDataIndex++] = (byte)(w & 0xFF);
			pixelData[pixelDataIndex++] = (byte)(h & 0xFF);
			
			// SKIP
			while (colorMapStart != 0)
			{
				pixelData[pixelDataIndex++] = 0;
				pixelData[pixelDataIndex++] = 0;
				pixelData[pixelDataIndex++] = 0;
				colorMapStart--;
			}
			
			// lecture de la palette
			while (colorMapLen != 0)
			{
				int r = packReadUByte2();
				int g = packReadUByte2();
				int b = packReadUByte2();
				// The three palette bytes are stored in reverse of their file order.
				pixelData[pixelDataIndex++] = (byte)b;
				pixelData[pixelDataIndex++] = (byte)g;
				pixelData[pixelDataIndex++] = (byte)r;
				
				colorMapLen--;
			}
			int offset = 0;
			// With descriptor bit 0x20 clear, rows run bottom-up, so filling starts at the last
			// row: for w=16, h=8 that is 7*16+770 = 882.
			if ((attrBits & 0x20) == 0)//from bottom to top
				offset = ((h - 1) * w + 256 * 3 + 2);//la premiere ligne lue doit etre la derniere de l image
			else
				offset = (256 * 3 + 2);//de haut en bas
			
			
			while (h != 0)
			{
				
				packReadOffset(pixelData, offset, w);
				
				if ((attrBits & 0x20) == 0)//from bottom to top
					offset -= w;//pixels sont dans l ordre inverse
				else
					offset += w;//de haut en bas
				h--;
			}
		}
		catch (Exception e)
		{
			pixelData = null;
			System.out.println(e + ": LoadImageTGA_ToMap256(" + index + ")");
		}
		
		
		return pixelData;
	}
	
	public static final void addSpriteToLoad(int packItemIndex, boolean loadOnlyBuffer, int palette)
	{
		System.out.println("addSpriteToLoad index=" + packItemIndex + " loadOnlyBuffer=" + loadOnlyBuffer + " palette=" + palette);
		// The first request for an item fixes its mode and palette; buffer-only items record
		// palette -1.
		if (!spriteLoaded[packItemIndex])
		{
			spriteLoaded[packItemIndex] = true;
			loadBufferOnly[packItemIndex] = loadOnlyBuffer;
			if (!loadOnlyBuffer)
				loadPalette[packItemIndex] = (byte)palette;
			else
				loadPalette[packItemIndex] = -1;
		}
		else if (palette != loadPalette[packItemIndex])
		{
			System.out.println("image already flagged !!! " + packItemIndex + "palette : " + palette + "/" + loadPalette[packItemIndex]
					+ "load only buffer : " + loadOnlyBuffer);
		}
	}
	
	public static final void addAnimToLoad(int animIndex, AnimPart part)
	{
		if (!animLoaded[animIndex])
		{
			animationParts[animIndex] = new AnimPart[4];
			animLoaded[animIndex] = true;
		}
		int i = 0;
		// Each animation keeps up to four parts, filled in the first free slot.
		for (; i < 4 && animationParts[animIndex][i] != null; i++)
			;
		
		if (i == 4)
			System.out.println("error in addAnimToLoad !!!");
		animationParts[animIndex][i] = part;
	}
}
