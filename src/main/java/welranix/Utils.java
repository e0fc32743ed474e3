/*
 * Drawing and storage helpers for the game. Images are loaded lazily by index into imageCache, and
 * whole images and sprite-sheet regions are drawn through anchor offsets and clip rectangles given
 * as left, top, right, bottom. wrapText breaks help text into lines and sets the GameCanvas scroll
 * limits, and the record-store helpers close GameCanvas.recordStore before opening or deleting a
 * store.
 */
package welranix;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Utils
{
	/**
	 * Covers the whole 132 by 176 screen.
	 */
	public static final int[] screenClip =
	{
	
			0 ,
		0 ,
		132 ,
		176 };
	/**
	 * Spans 30 by 34 pixels.
	 */
	public static final int[] scoreClip =
	{
				99 ,
		127 ,
		129 ,
		161 };
	public static final int[] hudClip =
	{
					0 ,
		96 ,
		128 ,
		20 };
					
	/**
	 * One slot per entry of GameData.offsets; a slot stays null until its image loads.
	 */
	protected static final Image[] imageCache = new Image[GameData.offsets.length];
		
	private static final Random random = new Random( System.currentTimeMillis() );
	
	// Random number from min to max, both included.
	public static int randomInt( int min, int max )
	{
		// Masking with 0x7FFFFFFF makes the random value non-negative before the modulo; for min 2
		// and max 5 the modulus is 4, giving 2 plus 0 to 3.
		return min + ( random.nextInt() & 0x7FFFFFFF ) % ( max + (1 - min ) );
	}
	
	/**
	 * Uses a packed anchor: bits 0 to 1 are horizontal, 1 centres (13 gives -6) and 2 aligns the
	 * far edge; anchorOffsetY reads bits 2 to 3 the same way.
	 */
	public static final int anchorOffsetX( int size, int anchor )
	{
		switch( anchor & 0x03 )
		{
			case 1 :
				return -( size >>> 1 );
				
			case 2 :
				return -size;
		}
		
		return 0;
	}
	
	public static final int anchorOffsetY( int size, int anchor )
	{
		// Shifting right by two moves the vertical bits into the place anchorOffsetX reads.
		return anchorOffsetX( size, anchor >>> 2 );
	}
	
	// The clip array holds left, top, right, bottom.
	public static final void setClipRect(Graphics g, int[] clip)
	{
		g.setClip(clip[0],clip[1],clip[2]-clip[0],clip[3]-clip[1]);
	}
	
	protected static final Image loadImage(int index)
	{
		// A failed load prints the error and leaves the slot null, so the caller receives null and
		// the next call tries again.
		if(imageCache[index] == null)
		{
			try
			{
				imageCache[index] = Image.createImage("/welranix/"+index+".png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return imageCache[index];
	}
	
	protected static final void drawImageAt(Graphics g, int index, int x, int y, int anchor, int[] clip)
	{
		if(index == -1)
		{
			return;
		}
		
		Image image = loadImage(index);
		
		x += anchorOffsetX(image.getWidth(), anchor);
		y += anchorOffsetY(image.getHeight(), anchor);
		// The clip is reset to the given rectangle, then narrowed to the image bounds, so drawing
		// happens only when the clip still has positive width.
		setClipRect(g, clip);
		
		g.clipRect(x, y, image.getWidth(), image.getHeight());
		
		if((g.getClipWidth() | g.getClipWidth()) > 0)
		{
			g.drawImage(image, x, y, 0);
		}
	}
	
	protected static final void drawSpriteAt(Graphics g, int id, int x, int y, int anchor, int[] clip)
	{
		if(id == -1)
		{
			return;
		}
		
		// Sprite ids start at 1000, so id 1003 reads spriteRects[3]; entries hold image index,
		// source x, source y, width and height.
		short[] rect = GameData.spriteRects[id-1000];
		
		x += anchorOffsetX(rect[3], anchor);
		y += anchorOffsetY(rect[4], anchor);
		
		drawSprite(g, id, x, y, clip);
	}
	
	protected static void drawSprite(Graphics g, int id, int x, int y, int[] clip)
	{
		if(id == -1)
		{
			return;
		}
		
		short[] rect = GameData.spriteRects[id-1000];
		
		Image image = loadImage(rect[0]);
		
		setClipRect(g, clip);
		
		g.clipRect(x, y, rect[3], rect[4]);
		
		if((g.getClipWidth() | g.getClipWidth()) > 0)
		{
			// The whole sheet is drawn shifted back by the source offset, and the clip limited to
			// width by height shows only the sprite's region at x, y.
			g.drawImage(image, x - rect[1], y - rect[2], 0);
		}
	}
	
	// Ids below 1000 are whole images, the others are sprites from spriteRects.
	public static final void drawAny(Graphics g, int id, int x, int y, int anchor, int[] clip)
	{
		if(id >= 0 && id < 1000)
		{
			drawImageAt(g, id, x, y, anchor, clip);
		}
		else
		{
			drawSpriteAt(g, id, x, y, anchor, clip);
		}
	}
	
	public static void  drawText( String s, Graphics g, int x, int y, int anchor, int color )
	{
		Font f = g.getFont();		
		int w = f.stringWidth( s );
		int h = f.getHeight();		
		x += alignOffset( anchor, w );
		y += alignOffset( anchor >> 2, h );
		g.setColor( 0x000000 );
		g.setColor( color );
		g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
	} 	
	
	public static void  drawTitle( String s, Graphics g, int x, int y, int anchor, int color )
	{
		Font f = g.getFont();		
		int w = f.stringWidth( s );
		int h = f.getHeight();		
		x += alignOffset( anchor, w );
		y += alignOffset( anchor >> 2, h );
		g.setColor( 0x000000 );
		// The black copy one pixel right and down acts as a shadow under the coloured text.
		g.drawString( s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
		g.setColor( color );
		g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	public static void  drawTextPlain( String s, Graphics g, int x, int y, int anchor, int color )
	{
		Font f = g.getFont();		
		int w = f.stringWidth( s );
		int h = f.getHeight();		
		x += alignOffset( anchor, w );
		y += alignOffset( anchor >> 2, h );
		g.setColor( color );
		g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
	} 	
	
	public static int alignOffset( int anchor, int s )
	{
		int n;
		// Centring uses signed division, so a width of 13 gives -6, and bit 0 takes priority over
		// bit 1.
		if( ( anchor & 0x01 ) != 0 )
		{
			n = -s / 2;
		}
		else
		{
			if( ( anchor & 0x02 ) != 0 )
			{
				n = -s;
			}
			else 
				n = 0;
		}
		return n;
	}
	
	public static final void setDefaultClip(Graphics g)
	{
		setClipRect(g, screenClip);
	}
	
	// Opens the record store and reads its first record; false if that fails.
	public static final boolean checkSaveFile(String name)
	{
		try
		{
			// The previously opened store is closed first; any failure, including there being
			// none, is only printed.
			GameCanvas.recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			GameCanvas.recordStore = RecordStore.openRecordStore(name, true);
			// getRecord throws if record 1 is missing, which is how an empty or new store yields
			// false.
			new ByteArrayInputStream(GameCanvas.recordStore.getRecord(1));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			return false;
		}
		
		try
		{
			GameCanvas.recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return true;
	}
	
	public static void deleteSaveFile(String name)
	{
		try
		{
			// The open store is closed first, because deleting a record store that is still open
			// fails.
			GameCanvas.recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
	}
	
		
	public static final void drawStringWithShadow(Graphics g, String s, int x, int y, int anchor, int[] clip, Font font, int color, int shadowColor)
	{
		setClipRect(g, clip);
		x += alignX(font.stringWidth(s),anchor);
		y += alignY(font.getHeight(),anchor);
		
		g.setFont(font);
		g.setColor(shadowColor);
		// The shadow is drawn two pixels right and down before the main colour, so the text covers
		// it.
		g.drawString(s,x+2,y+2,0);
		g.setColor(color);
		g.drawString(s,x,y,0);
	}
	
	/**
	 * Unlike anchorOffsetX, this uses the Graphics anchor bits HCENTER 1 and RIGHT 8; centre wins
	 * if both are set.
	 */
	public static final int alignX(int size, int anchor)
	{
		// For a width of 40, HCENTER gives an offset of -20, and RIGHT alone gives -40.
		if((anchor & 1) == 1)
		{
			return -(size >>> 1);
		}
		else if((anchor & 8) == 8)
		{
			return -size;
		}
		
		return 0;
	}
	
	public static final int alignY(int size, int anchor)
	{
		if((anchor & 2) == 2)
		{
			return -(size >>> 1);
		}
		else if((anchor & 32) == 32)
		{
			return -size;
		}
		
		return 0;
	}
	
	// Splits text into lines at the literal "\n" marks and wraps lines wider than 118 pixels at spaces.
	public static final String[] wrapText(String text)
	{
		Font font = GameCanvas.listFont;
		String[] lines = new String[120];
		int lineStart = 0;
		int lastSpace = 0;
		int count = 0;
		
		for(int i = 0; i < text.length(); i++)
		{
			if(text.charAt(i) == '\\' && text.charAt(i+1) == 'n')
			{
				// At a line mark, a line wider than 118 pixels is split once at the last space,
				// giving two lines.
				if(font.stringWidth(text.substring(lineStart, i)) > 118)
				{
					lines[count++] = text.substring(lineStart, lastSpace);
					lines[count++] = text.substring(lastSpace+1, i);
				}
				else
				{
					lines[count++] = text.substring(lineStart, i);
				}
				
				lineStart = i+2;
				lastSpace = lineStart;
			}
			
			if(text.charAt(i) == ' ')
			{
				// A space that ends an over-wide run flushes the text up to the previous space and
				// starts the next line after it.
				if(font.stringWidth(text.substring(lineStart, i)) > 118)
				{
					lines[count++] = text.substring(lineStart, lastSpace);
					lineStart = lastSpace+1;
				}
				
				lastSpace = i;
			}
		}
		
		// With 10 lines and a lineHeight of 12, the scroll limit is 120 - 64 = 56, and helpLast is
		// the index of the last line, 9.
		GameCanvas.maxScroll = (short) (count*GameCanvas.lineHeight - 64);
		GameCanvas.helpLast = (byte) (count - 1);
		
		return lines;
	}

}
