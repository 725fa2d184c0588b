/*
 * Renders text from a bitmap font whose glyph tables the constructor loads into static fields, so
 * a BitmapFont must be built before any static draw call. For each character, drawString
 * binary-searches a sorted ASCII byte index or a sorted unicode short index. It turns the match
 * into a byte offset in the matching glyph map and passes it to drawFixedAlphanumericChar, which
 * plots the set bits one pixel at a time into the Graphics held in the shared field g.
 * drawWithOutline and drawWrapped are built on drawString, and stringWidth uses the same advance
 * widths.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font renderer drawing ASCII and unicode glyphs loaded from a
 * font resource.
 */

final public class BitmapFont
{		
	/**
	 * The id argument is not read and fontSize is forced to 16, so the tables always come from
	 * fonts_16.mid, with 16 bytes per ASCII glyph and 32 per unicode glyph.
	 */
	public BitmapFont(int id)
	{		    		    		    	   
	    fontSize = 16;	    	    
	    
	    int size = fontSize;
	    
	    switch(size)
	    {
	    	// These are bytes per glyph: ASCII glyphs use one byte per row and unicode glyphs two,
	    	// so size 12 gives 12 and 24.
	    	case 12 : asciiF = 12;unicodeF=24;break;
	    	case 16 : asciiF = 16;unicodeF=32;break;
	    }
	    
	    InputStream resource = null;
		// Any IOException ends loading quietly, leaving whichever tables were already assigned.
		try 
		{
			resource = openResource("/data/font/fonts_" + size + ".mid");
			
			DataInputStream data = new DataInputStream(resource);	
			// The resource is read in this order: a short count and that many ASCII codes, a
			// skipped short, count*asciiF glyph bytes, then a short count and that many unicode
			// shorts, a skipped short, and count*unicodeF bytes. readByteArray and readShortArray
			// wrap the same stream, so every read advances one shared position.
			asciiIndex = readByteArray(resource);
						    
		    data.readShort(); // Skip header short.			    
		    asciiMap = new byte[asciiIndex.length*asciiF];
		    data.readFully(asciiMap);
				    
		    unicodeIndex =  readShortArray(resource);
		    data.readShort(); // Skip header short.
		    unicodeMap = new byte[unicodeIndex.length*unicodeF];
		    data.readFully(unicodeMap);
		    				    
		    resource.close();
		} 
		catch (IOException e) { return; }
	}
	
	/**
	 * Paints the text in outlineColor at all eight one-pixel offsets around (x, y) and then in
	 * color at (x, y); the fill must be drawn last so it sits on top.
	 */
	public static void drawWithOutline(Graphics g,String text,int x,int y,int anchor,int color, int outlineColor)
	{				
		// Draw outline.
		
		BitmapFont.drawString(g, text, x, y-1, anchor, outlineColor);
		BitmapFont.drawString(g, text, x-1, y, anchor, outlineColor);
		BitmapFont.drawString(g, text, x-1, y-1, anchor, outlineColor);		
		BitmapFont.drawString(g, text, x-1, y+1, anchor, outlineColor);		
		BitmapFont.drawString(g, text, x+1, y-1, anchor, outlineColor);		
		BitmapFont.drawString(g, text, x, y+1, anchor, outlineColor);		
		BitmapFont.drawString(g, text, x+1, y, anchor, outlineColor);		
		BitmapFont.drawString(g, text, x+1, y+1, anchor, outlineColor);
		
		
		// Draw string.		
		BitmapFont.drawString(g, text, x, y, anchor, color);
	}

	/**
	 * Breaks text at fixed character counts, not at spaces, treating every character as
	 * BaseCanvas.charWidth() wide. With charWidth 8, width 80 and 25 characters, lastLine is
	 * 200/80 = 2 and charsPerLine is 10, giving lines of 10, 10 and 5 characters, each
	 * lineHeight()+2 below the previous one.
	 */
	public static void drawWrapped(Graphics g,String text,int x,int y,int width,int anchor, int color)
	{		
		String[] lines = new String[(text.length()*BaseCanvas.charWidth())/width + 1];		
		int charsPerLine = width/BaseCanvas.charWidth();
		int lastLine = (text.length()*BaseCanvas.charWidth())/width;		
		
		for (int i = 0; i <= lastLine; i++)
		{
			if (i < lastLine) 
				lines[i] = text.substring(i*charsPerLine,((i+1)*charsPerLine));
			else
				lines[i] = text.substring(i*charsPerLine);
			
			BitmapFont.drawString(g,lines[i],x,y+(i*(BaseCanvas.lineHeight() + 2)),anchor,color);						
		}
	}	
		
	public static void drawString(Graphics g,String str, int xx,int yy, int anchor, int fill)
	{
		// RIGHT shifts left by the full stringWidth and HCENTER by half of it; BOTTOM shifts up by
		// fontSize and VCENTER by half of it.
		int real_x = xx, real_y =yy;
		
		// Defaults to top-left alignment.
		if ((anchor & anchor & Graphics.RIGHT) == Graphics.RIGHT) 
			real_x = xx - stringWidth(str);
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			real_x = xx - ((stringWidth(str)) >> 1);
				
		if ((anchor & anchor & Graphics.BOTTOM) == Graphics.BOTTOM) 
			real_y = yy - fontSize;
		else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			real_y = yy - (fontSize >> 1);
		
		// Stored so drawFixedAlphanumericChar, which takes no Graphics parameter, draws into the
		// same context.
		BitmapFont.g = g;
		g.setColor(fill);		
		
		int len = str.length();		
		
		int wx = real_x;
			
		for (int i = 0; i < len; i++)
		{
			int gg,j,k; boolean unicode = false;
			char gIndex;
			
			if ((gIndex = str.charAt(i)) < 128)
			{
				// Binary search the ascii index.
				byte[] buffer = asciiIndex;
				char key = gIndex;
				int increment = asciiF;
									
				// k and j bound the search and gg is their midpoint, and the loop stops on a match
				// or when the bounds meet, so the match is checked again afterwards. A key below
				// every entry can drive j to -1, and -1>>1 keeps gg at -1, hence the gg < 0 test.
				// A hit at index n becomes byte offset n*asciiF into asciiMap.
				k = 0; j = buffer.length-1; gg = (j+k) >> 1;
				
				while(k < j && buffer[gg] != key)
				{
					if ( key < buffer[gg] ) j = gg - 1;
					else if (key > buffer[gg]) k = gg + 1;
					
					gg = (j+k) >> 1;
				}
										
				if (gg < 0 || buffer[gg] != key) gg = -1;
				else gg *= increment;
			}
			else 
			{
				unicode = true;
				
				// Unicode index entries are stored shifted by 32768.
				int offset = 32768;
				
				short[] list = unicodeIndex;
				
				char key = gIndex;
				int increment = unicodeF;
									
				k = 0; j = list.length-1; gg = (j+k) >> 1;
				
				// Adding 32768 maps the signed shorts -32768..32767 onto char values 0..65535, so
				// code 19968 is stored as -12800.
				while(k < j && ((list[gg] + offset) != key))
				{
					if ((key < ((list[gg] + offset)))) j = gg - 1;
					else if ((key > ((list[gg] + offset)))) k = gg + 1;
					
					gg = (j+k) >> 1;
				}
										
				if (gg < 0 || ((list[gg] + offset) != key)) gg = -1;
				else gg *= increment;
			}
			
			// Draw the glyph if it was found.
			if (gg != -1)
			{
				if (!unicode)
				{
				    drawFixedAlphanumericChar(asciiMap,gg,fontSize,wx,real_y,0);
				}
				else
				{
					drawFixedAlphanumericChar(unicodeMap,gg,fontSize,wx,real_y,1);
				}				
			}			
			
			// The pen advances even for characters missing from the font: half the font size for
			// codes below 128 and the full size otherwise, matching stringWidth.
			if (!unicode) wx+=fontSize/2;
			else wx+=fontSize;	
		}	
	}
	
	private static void drawFixedAlphanumericChar(byte[] arr,int pos,int size,int x,int y,int unicode)
	{		
		// stride is the number of bytes per glyph row; at size 16 it is (8+7)/8 = 1 for ASCII and
		// ((16+7)&-8)/8 = 2 for unicode. pos+f+i*stride addresses byte f of row i.
		int stride;
		
		if (unicode == 0)
			stride = (( size/2+7)/8);
		else
			stride = (( size+7)&-8)/8;
		
		for (int i = 0; i < size; i++)
		{
			for(int left = 0,f = 0; f < stride; left += 8)
			{ 
				// Adding 128 shifts the signed byte range -128..127 onto 0..255 before the bits
				// are tested, with the most significant bit as the leftmost pixel.
				char k = (char)(128 + arr[pos+f+(i*stride)]);
				for (int p = 0; p < 8; p++)
				{
					// A 0-by-0 drawRect paints a single pixel in MIDP.
					if((k & (128 >> p)) != 0)
						g.drawRect(x+left+p,y+i, 0, 0);
				}		    	
				f++;
			}
		}		
	}
	
	/**
	 * At size 16, "Ab" followed by one character at or above 128 measures 8+8+16 = 32.
	 */
	static int stringWidth(String str)
	{
		int length = 0;
		
		for (int i = 0; i < str.length(); i++)
		{
			if (str.charAt(i) < 128)		    
				length += fontSize>>1;		
			else 
				length += fontSize;
		}
		
		return length;
	}
	
	/**
	 * Reads a short count followed by that many bytes. A negative count yields null; an exception
	 * prints its stack trace and returns whatever array was created, which may be only partly
	 * filled.
	 */
	private static byte[] readByteArray(InputStream in)
	{		
		short readSize;
		byte[] array = null;
			
		try 
		{			
			DataInputStream stream = new DataInputStream(in);
			readSize = (stream.readShort());
			
			if (readSize >= 0) array = new byte[readSize];				
	
			for (int i = 0; i < array.length; i++)
			{
				array[i] = stream.readByte();
			}	
		} 
		catch (Exception e) 
		{				
			e.printStackTrace();
		}
		
		return array;
	}
	
	/**
	 * Same format as readByteArray, but each entry is a two-byte big-endian short.
	 */
	private static short[] readShortArray(InputStream in)
	{		
		short readSize;
		short[] array = null;
			
		try 
		{			
			DataInputStream stream = new DataInputStream(in);
			readSize = (stream.readShort());
			
			if (readSize >= 0) array = new short[readSize];				
	
			for (int i = 0; i < array.length; i++)
			{
				array[i] = stream.readShort();
			}	
		} 
		catch (Exception e) 
		{				
			e.printStackTrace();
		}
		
		return array;
	}
	
	/**
	 * getResourceAsStream returns null when the path is absent, so a missing font reaches the
	 * constructor as null.
	 */
	private static InputStream openResource(String path)	
	{
		InputStream stream = null;
		
		try
		{                   
			stream = BitmapFont.class.getResourceAsStream(path);
		}
		catch (Exception e)
		{		
			e.printStackTrace();
			return null;
		}
		
		return stream;
	}	
	
	private static Graphics g;
	/**
	 * Glyph height in rows and pixels; half of it is the ASCII advance.
	 */
	private static byte fontSize = 16;	
	private static byte[] asciiIndex = null;
	private static byte[] asciiMap = null;
	
	private static short[] unicodeIndex = null;
	private static byte[] unicodeMap = null;
	
	/**
	 * Bytes per glyph in asciiMap and unicodeMap; these stay zero until the constructor runs.
	 */
	private static int asciiF = 0;
	private static int unicodeF = 0;
}
