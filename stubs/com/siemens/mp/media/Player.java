// Stand-in for the Siemens phone's sound player: it keeps the sound's bytes and whether it is
// started, and plays nothing.
package com.siemens.mp.media;

public class Player
{
	private final byte[] data;
	private boolean started;

	Player(byte[] data)
	{
		this.data = data;
	}

	public void start()
	{
		started = true;
	}

	public void stop()
	{
		started = false;
	}

	public void deallocate()
	{
		stop();
	}
}
