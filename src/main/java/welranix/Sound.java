/*
 * Plays short AMR sound resources. Each Sound owns one Player created from its file, while the
 * static playing and lastPlayTime are shared by every instance, so only one player sounds at a
 * time and repeats of the same sound are held back.
 */
package welranix;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.InputStream;

public class Sound
{
	
	public static boolean soundEnabled = true;
	
	/**
	 * The player last started by any instance; stopPlaying stops and releases it.
	 */
	private static Player playing = null;
	
	private static long lastPlayTime = System.currentTimeMillis();

    public void stopPlaying()
	{
		if( playing != null )
		{
			try
			{
				playing.stop();
				playing.deallocate();
				
			} catch (Exception ex) {}
			playing = null;
		}		
    }    
	
	private Player player = null;
    public void clearPlayer() 
	{
		player = null;
    }
	
	public Sound(String fileName)
	{
		loadSound(fileName);
	}
	
	public void loadSound(String fileName)
	{
		try
		{
			InputStream is = getClass().getResourceAsStream("/welranix/sounds/" + fileName);
						
			// If creating the player throws, the message is printed and player keeps its earlier
			// value, which is null when called from the constructor.
			player = Manager.createPlayer(is, "audio/amr");
			is = null;
			System.gc();
		}
		catch(Exception e)
		{ 
			System.out.println("ne zagruzili!" + fileName + " ");
		}
	}
		
    public void play()
	{
		System.out.println("sound!");
		
		if( soundEnabled == false )
			return;
		
		// A different sound stops the current one; the same sound is not restarted within a second.
		if( player != playing )
		{
			stopPlaying();
		}
		else if( System.currentTimeMillis() - lastPlayTime < 1000 )
		{
			return;
		}
		
		if( player != null && soundEnabled)
		{
			try
			{                            
				player.stop();
				player.start();     
				lastPlayTime = System.currentTimeMillis();
				playing = player;
			}
			catch (Exception ex) {}
		}
	}
}
