package welranix;

import static org.junit.Assert.assertTrue;
import static welranix.Game.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest
{
	@Test
	public void theMenusExitItemEndsTheMidlet() throws Exception
	{
		Game.start();
		menu(6);
		press(FIRE);
		assertTrue(IceLinesMidlet.destroyed);
		waitFor("the emulator to drop the MIDlet", () -> MIDletBridge.getMIDletContext(IceLinesMidlet.midlet) == null
			&& MIDletBridge.getCurrentMIDlet() != IceLinesMidlet.midlet);
	}
}
