/*
 * Entry point of the game: the constructor records the running instance in midlet and loads the
 * string table into texts. startApp puts GameCanvas.instance on screen, and destroyApp raises
 * destroyed before telling the platform that the MIDlet has ended.
 */
package welranix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IceLinesMidlet extends MIDlet
{
	static IceLinesMidlet midlet;
	public static String[] texts;
	public static boolean destroyed = false;
	
	public IceLinesMidlet()
	{
		midlet = this;
		
		// text.txt: an unsigned short count followed by that many UTF strings.
		InputStream is = getClass().getResourceAsStream("/welranix/text.txt");
		try
		{
			DataInputStream in = new DataInputStream(is);
			int count = in.readUnsignedShort();
			// The array is made before any string is read, so a read failure partway through
			// leaves the later entries null instead of leaving texts null.
			texts = new String[count];
			
			for(int i = 0; i < count; i++)
			{
				texts[i] = in.readUTF();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	protected final void startApp()
	{
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}
	
	protected final void pauseApp()
	{
		notifyPaused();
	}
	
	protected final void destroyApp(boolean destroy)
	{
		destroyed = true;
		notifyDestroyed();
	}
}
