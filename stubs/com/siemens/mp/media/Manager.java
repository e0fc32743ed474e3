// Stand-in for the Siemens phone's sound API (com.siemens.mp.media), which no registry serves.
// It plays nothing: it only hands out Players that hold the sound's bytes.
package com.siemens.mp.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Manager
{
	// A null stream (a missing resource) fails here, as on the phone.
	public static Player createPlayer(InputStream stream, String type) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		for(int n; (n = stream.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		stream.close();
		return new Player(bytes.toByteArray());
	}
}
