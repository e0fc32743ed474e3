package welranix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless host and drives it: keys and
 * state changes run on the host's event thread, between the game's frames.
 */
final class Game
{
	static long startedAt;
	static long menuAt;
	static int menuMinAtStart;
	static final int LEFT = -61, RIGHT = -62, UP = -59, DOWN = -60, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;

	static synchronized void start() throws Exception
	{
		if(startedAt != 0)
			return;
		startedAt = System.currentTimeMillis();
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "welranix.IceLinesMidlet"});
		waitFor("the game's canvas", () -> IceLinesMidlet.midlet != null && Display.getDisplay(IceLinesMidlet.midlet).getCurrent() != null);
		waitFor("the main menu", () -> GameCanvas.screen == 2);
		menuAt = System.currentTimeMillis();
		menuMinAtStart = num("menuMin");
	}

	interface Check
	{
		boolean test() throws Exception;
	}

	static void waitFor(String what, Check condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while(!condition.test())
		{
			if(System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	interface Step
	{
		void run() throws Exception;
	}

	/** Runs the step on the host's event thread, where the game paints and takes its keys. */
	static void run(Step step) throws Exception
	{
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		Display.getDisplay(IceLinesMidlet.midlet).callSerially(() -> {
			try
			{
				step.run();
			}
			catch(Throwable e)
			{
				failure[0] = e;
			}
			done.countDown();
		});
		assertTrue("the event thread ran the step", done.await(20, TimeUnit.SECONDS));
		if(failure[0] instanceof Error)
			throw (Error) failure[0];
		if(failure[0] != null)
			throw (Exception) failure[0];
	}

	static void press(int... keys) throws Exception
	{
		for(int key : keys)
			run(() -> {
				GameCanvas.instance.keyPressed(key);
				GameCanvas.instance.keyReleased(key);
			});
	}

	static Field field(Class<?> type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception
	{
		return field(GameCanvas.class, name).get(null);
	}

	static int num(String name) throws Exception
	{
		Object value = get(name);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	static void set(String name, Object value) throws Exception
	{
		Field f = field(GameCanvas.class, name);
		if(f.getType() == byte.class)
			f.setByte(null, ((Number) value).byteValue());
		else if(f.getType() == short.class)
			f.setShort(null, ((Number) value).shortValue());
		else
			f.set(null, value);
	}

	static Object call(String name, Object... args) throws Exception
	{
		for(Method m : GameCanvas.class.getDeclaredMethods())
			if(m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	static byte[][] board() throws Exception
	{
		return (byte[][]) get("board");
	}

	/** The number of balls on the board. */
	static int balls() throws Exception
	{
		int count = 0;
		for(byte[] column : board())
			for(byte colour : column)
				if(colour != 0)
					count++;
		return count;
	}

	/** The first record of a store, or null when the store or the record is missing. */
	static byte[] record(String store) throws Exception
	{
		final byte[][] data = new byte[1][];
		run(() -> {
			try
			{
				RecordStore rs = RecordStore.openRecordStore(store, false);
				data[0] = rs.getRecord(1);
				rs.closeRecordStore();
			}
			catch(Exception e)
			{
				data[0] = null;
			}
		});
		return data[0];
	}

	/** Whether the Siemens stand-in's click player is started. */
	static boolean clickStarted() throws Exception
	{
		Object player = field(Sound.class, "player").get(GameData.clickSound);
		return field(player.getClass(), "started").getBoolean(player);
	}

	/** The main menu at the given item, once its slide has ended. */
	static void menu(int index) throws Exception
	{
		run(() -> call("setScreen", 2));
		waitFor("the menu's slide to end", () -> num("scrollStep") == 0);
		run(() -> set("menuIndex", index));
	}

	/** A new game of the given mode with the sound on, once its first pending balls are chosen. */
	static void play(int mode) throws Exception
	{
		run(() -> {
			Sound.soundEnabled = true;
			set("gameMode", mode);
			call("setScreen", 3);
		});
		waitFor("the first pending balls", () -> num("pendingCount") > 0);
	}

	/** A board holding only the given col, row, colour triples, with nothing pending or moving. */
	static void layout(int... cells) throws Exception
	{
		run(() -> {
			byte[][] board = board();
			for(byte[] column : board)
				java.util.Arrays.fill(column, (byte) 0);
			for(int i = 0; i < cells.length; i += 3)
				board[cells[i]][cells[i + 1]] = (byte) cells[i + 2];
			set("filledCount", cells.length / 3);
			for(String flag : new String[] {"needSpawn", "dragging", "moving", "gameOver", "inPauseMenu"})
				set(flag, false);
			for(String value : new String[] {"pendingCount", "matchCount", "spawnPhase", "cursorCol", "cursorRow"})
				set(value, 0);
			set("selectedCol", -1);
		});
	}

	/** Pending balls as col, row, colour triples. */
	static void pending(int... cells) throws Exception
	{
		run(() -> {
			byte[] balls = (byte[]) get("pendingBalls");
			for(int i = 0; i < cells.length; i++)
				balls[i] = (byte) cells[i];
			set("pendingCount", cells.length);
		});
	}

	static void cursorTo(int col, int row) throws Exception
	{
		for(int i = 0; i < 8; i++)
			press(LEFT, UP);
		for(int i = 0; i < col; i++)
			press(RIGHT);
		for(int i = 0; i < row; i++)
			press(DOWN);
	}

	/** What one of the game's draw methods paints on a fresh 132x176 image. */
	static Image render(String drawMethod) throws Exception
	{
		Image image = Image.createImage(132, 176);
		run(() -> {
			set("needRedraw", true);
			call(drawMethod, image.getGraphics());
		});
		return image;
	}

	/** Pixels in rows top to bottom - 1 near the given colour. */
	static int pixels(Image image, int top, int bottom, int colour)
	{
		int[] rgb = new int[132 * (bottom - top)];
		image.getRGB(rgb, 0, 132, 0, top, 132, bottom - top);
		int count = 0;
		for(int c : rgb)
			if(Math.abs((c >> 16 & 0xff) - (colour >> 16 & 0xff)) + Math.abs((c >> 8 & 0xff) - (colour >> 8 & 0xff)) + Math.abs((c & 0xff) - (colour & 0xff)) < 90)
				count++;
		return count;
	}
}
