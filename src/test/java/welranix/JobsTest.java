/*
 * Drives the running MIDlet through each feature as a player would, using Game's helpers. Keys go
 * in on the event thread, and board, pending balls and settings are seeded through reflection.
 * Results are read back from GameCanvas's static fields, from record stores and from rendered
 * pixels. Every test shares the one MIDlet that Game.start launches, so each test finds whatever
 * the previous one left. Most tests therefore first set the screen and board they need with menu,
 * play or layout, and some hand speedLevel or the sound back at the end.
 */
package welranix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static welranix.Game.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each thing the game offers but the exit, which ends the MIDlet (ExitTest). */
public class JobsTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		// Game.start returns at once when the MIDlet is already running, so this class and
		// RulesTest can share one emulator in a JVM.
		Game.start();
	}

	@Test
	public void startLoadsTextsHoldsTheLogoLoadsImagesAndShowsTheMenuWithoutContinue() throws Exception
	{
		assertTrue(IceLinesMidlet.texts.length >= 40);
		// menuMinAtStart was read when the menu first showed, so it tells how the menu began at
		// launch: item 0 is continue, and with no save the lowest reachable item is 1.
		assertEquals("continue is skipped with no save", 1, menuMinAtStart);
		assertTrue("the logo stays about a second", menuAt - startedAt >= 1000);
		for(int i = 0; i <= 4; i++)
			assertNotNull(Utils.imageCache[i]);
	}

	@Test
	public void mainMenuSlidesBetweenItemsAndOpensThem() throws Exception
	{
		menu(1);
		// Pressing inside one step lets the checks see menuIndex and scrollStep before any frame
		// advances the slide; with press, the slide could already have moved on.
		run(() -> {
			GameCanvas.instance.keyPressed(RIGHT);
			assertEquals(2, num("menuIndex"));
			assertEquals("the slide starts", 1, num("scrollStep"));
		});
		waitFor("the slide to end", () -> num("scrollStep") == 0);
		press(LEFT);
		assertEquals(1, num("menuIndex"));
		press(FIRE);
		assertEquals("new game opens the mode choice", 5, GameCanvas.screen);
		menu(2);
		press(SOFT_LEFT);
		assertEquals(9, GameCanvas.screen);
	}

	@Test
	public void newGameChoosesModeThenBallSetThenDealsTheFirstBalls() throws Exception
	{
		menu(1);
		press(FIRE);
		// Worked example: modeChoice goes from 3 to 4 with the first RIGHT, and the second RIGHT
		// wraps it to 1. The LEFT below takes it back to 4, which FIRE stores as gameMode 4.
		run(() -> {
			set("modeChoice", 3);
			set("skinChoice", 1);
		});
		press(RIGHT, RIGHT);
		assertEquals("the fifth mode wraps to the first", 1, num("modeChoice"));
		press(LEFT, FIRE);
		assertEquals(7, GameCanvas.screen);
		assertEquals(4, num("gameMode"));
		// From skinChoice 1 these keys end at 4, so the choice wraps; FIRE then sets skin to 3,
		// one below the choice.
		press(DOWN, UP, UP);
		assertEquals(4, num("skinChoice"));
		press(FIRE);
		assertEquals(3, GameCanvas.screen);
		assertEquals(3, num("skin"));
		// pendingBalls holds col, row, colour triples, so 12 entries mean four balls waiting,
		// beside the four dealt to the board.
		waitFor("the pending balls", () -> num("pendingCount") == 12);
		assertEquals(4, balls());
		for(byte colour : (byte[]) get("nextColors"))
			assertTrue(colour >= 1 && colour <= num("speedLevel") + 3);
	}

	@Test
	public void aTurnMovesThePickedBallAlongItsRouteThenThePreviewedBallsLand() throws Exception
	{
		play(3);
		// Ball 1 sits at (0,0), while the colour-2 balls at (7,8) and (8,7) wall off the corner
		// (8,8).
		layout(0, 0, 1, 7, 8, 2, 8, 7, 2);
		pending(4, 4, 3, 5, 5, 4, 6, 2, 1, 2, 6, 2);
		// The key stays down so the game's own repeat moves the cursor; it is released only once
		// three columns have passed.
		run(() -> GameCanvas.instance.keyPressed(RIGHT));
		waitFor("the held key to repeat", () -> num("cursorCol") >= 3);
		run(() -> GameCanvas.instance.keyReleased(RIGHT));
		cursorTo(0, 0);
		press(FIRE);
		assertTrue(num("dragging") == 1);
		waitFor("the picked ball to bounce", () -> num("animFrame") > 0);
		cursorTo(8, 8);
		press(FIRE);
		assertEquals("a walled-off cell moves nothing", 0, num("moving"));
		cursorTo(0, 3);
		// FIRE runs in the same step as the checks, so path is seen before any frame walks it. Its
		// col, row pairs run from the target (0,3) back toward the start, leaving the start cell
		// out.
		run(() -> {
			GameCanvas.instance.keyPressed(FIRE);
			assertEquals(1, num("moving"));
			assertArrayEquals(new byte[] {0, 3, 0, 2, 0, 1}, (byte[]) get("path"));
		});
		waitFor("the ball to arrive", () -> num("moving") == 0);
		assertEquals(0, board()[0][0]);
		assertEquals(1, board()[0][3]);
		// The four pending triples land at their own cells and colours, so the count is the three
		// laid balls plus four, which is 7.
		waitFor("the previewed balls to land", () -> board()[4][4] == 3 && board()[5][5] == 4 && board()[6][2] == 1 && board()[2][6] == 2);
		assertEquals(7, num("filledCount"));
	}

	@Test
	public void aShapeMadeByAMoveClearsAndScoresWhileThePendingBallsWait() throws Exception
	{
		play(1);
		layout(0, 0, 2, 1, 0, 2, 0, 1, 2, 5, 5, 2);
		pending(7, 7, 1);
		// Worked example: at speedLevel 1 the completed square adds 8 * (1 + 1) = 16, so the score
		// goes from 100 to 116.
		run(() -> {
			set("speedLevel", 1);
			set("score", 100);
		});
		cursorTo(5, 5);
		press(FIRE);
		cursorTo(1, 1);
		// The click is stopped first, so clickStarted can only be true if the match started it.
		GameData.clickSound.stopPlaying();
		press(FIRE);
		waitFor("the fade to end", () -> num("score") == 116 && num("matchCount") == 0);
		assertTrue("the match clicks", clickStarted());
		for(int i = 0; i < 4; i++)
			assertEquals(0, board()[i % 2][i / 2]);
		assertEquals(0, num("filledCount"));
		// A move that clears spawns nothing: the pending ball at (7,7) does not land, and all 3
		// pending entries remain.
		assertEquals(0, board()[7][7]);
		assertEquals(3, num("pendingCount"));
		run(() -> set("speedLevel", 2));
	}

	@Test
	public void aFullBoardShowsGameOverForThreeSecondsDeletesTheSaveThenAsksTheName() throws Exception
	{
		play(1);
		// The first 77 cells in row order are filled with colours 1 and 2 in a checkerboard, which
		// forms no square. The four free cells are (5,8) to (8,8), exactly where the four pending
		// balls go.
		int[] cells = new int[3 * 77];
		for(int i = 0, n = 0; i < 81; i++)
			if(i < 77)
			{
				cells[n++] = i % 9;
				cells[n++] = i / 9;
				cells[n++] = 1 + (i % 9 + i / 9) % 2;
			}
		layout(cells);
		pending(5, 8, 2, 6, 8, 1, 7, 8, 2, 8, 8, 1);
		// A save is written so that game over can be seen deleting it, and the high scores are
		// zeroed so that a score of 50 ranks first.
		run(() -> {
			call("saveGame");
			Utils.deleteSaveFile("HSRS");
			set("hiScores", new int[3]);
			set("score", 50);
			GameData.clickSound.stopPlaying();
			set("spawnPhase", -2);
		});
		waitFor("the board to fill", () -> num("gameOver") == 1);
		long over = System.currentTimeMillis();
		run(() -> assertTrue("game over clicks", clickStarted()));
		assertNotNull(record("LINESRS"));
		waitFor("the name entry", () -> GameCanvas.screen == 10);
		assertTrue(System.currentTimeMillis() - over >= 2500);
		assertNull("the save is gone", record("LINESRS"));
		// On the name screen, pathStep holds the score's rank, with 0 being first.
		assertEquals("the score ranks first", 0, num("pathStep"));
	}

	@Test
	public void nameEntryTypesAndDeletesLettersThenStoresTheNameAtItsRank() throws Exception
	{
		String letters = IceLinesMidlet.texts[17];
		run(() -> {
			Utils.deleteSaveFile("HSRS");
			set("hiNames", new String[] {"A", "B", "C"});
			set("hiScores", new int[] {30, 20, 10});
			set("score", 40);
			set("playerName", "");
			set("nameCol", 0);
			set("nameRow", 0);
			call("setScreen", 10);
		});
		press(FIRE, RIGHT, SOFT_LEFT);
		assertEquals(letters.substring(0, 2), get("playerName"));
		// From the second cell, LEFT twice and then UP reach the grid's last cell, which deletes a
		// letter instead of typing one.
		press(LEFT, LEFT, UP, FIRE);
		assertEquals("the last cell deletes", letters.substring(0, 1), get("playerName"));
		press(-8);
		assertEquals("", get("playerName"));
		press(DOWN, FIRE, SOFT_RIGHT);
		assertEquals(2, GameCanvas.screen);
		// HSRS holds three pairs of a UTF name and an int score. The new score of 40 beats 30, so
		// the new name comes first and C drops out.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("HSRS")));
		String[] names = {letters.substring(7, 8), "A", "B"};
		int[] scores = {40, 30, 20};
		for(int i = 0; i < 3; i++)
		{
			assertEquals(names[i], in.readUTF());
			assertEquals(scores[i], in.readInt());
		}
	}

	@Test
	public void highScoresShowTheStoredEntries() throws Exception
	{
		run(() -> {
			set("hiNames", new String[] {"AAA", "BB", "C"});
			set("hiScores", new int[] {90, 50, 10});
			// The table is stored and then the fields are cleared, so screen 9 below must reload
			// them from the store.
			call("saveHighScores");
			set("hiNames", new String[] {"", "", ""});
			set("hiScores", new int[3]);
		});
		menu(2);
		press(FIRE);
		assertEquals(9, GameCanvas.screen);
		assertArrayEquals(new String[] {"AAA", "BB", "C"}, (String[]) get("hiNames"));
		assertArrayEquals(new int[] {90, 50, 10}, (int[]) get("hiScores"));
		press(SOFT_RIGHT);
		assertEquals(2, GameCanvas.screen);
	}

	@Test
	public void pauseMenuSavesOnceOpensSettingsAndLeavesToTheMenu() throws Exception
	{
		play(2);
		press(SOFT_LEFT);
		assertEquals(1, num("inPauseMenu"));
		press(DOWN, FIRE);
		waitFor("the save", () -> num("hasSave") == 1);
		assertNotNull(record("LINESRS"));
		press(DOWN);
		// Among items 0 to 3, item 1, the used save, is skipped. UP from 2 passes over 1 to reach
		// 0, and UP again wraps to 3. Then DOWN twice wraps to 0 and skips to 2, where FIRE opens
		// settings.
		assertEquals("the used save item is skipped", 2, num("pauseIndex"));
		press(UP, UP);
		assertEquals("up skips it and wraps", 3, num("pauseIndex"));
		press(DOWN, DOWN, FIRE);
		assertEquals(4, GameCanvas.screen);
		press(SOFT_RIGHT);
		assertEquals(3, GameCanvas.screen);
		assertEquals("back to the paused game", 1, num("inPauseMenu"));
		press(SOFT_RIGHT);
		assertEquals(0, num("inPauseMenu"));
		press(SOFT_LEFT, UP, FIRE);
		assertEquals(2, GameCanvas.screen);
		assertEquals("the menu points at continue", 0, num("menuIndex"));
	}

	@Test
	public void continueRestoresTheSavedGame() throws Exception
	{
		play(3);
		layout(0, 0, 1, 4, 4, 2, 8, 8, 3);
		pending(1, 1, 4, 2, 2, 5);
		run(() -> {
			set("score", 123);
			set("skin", 2);
			set("elapsedSeconds", 77);
			set("nextColors", new byte[] {1, 2, 3, 4});
			GameCanvas.instance.keyPressed(SOFT_LEFT);
		});
		press(DOWN, FIRE);
		waitFor("the save", () -> num("hasSave") == 1);
		byte[][] board = board();
		byte[] pendingBalls = java.util.Arrays.copyOf((byte[]) get("pendingBalls"), 6);
		menu(0);
		// gameMode and skin are changed before FIRE on continue, so matching values afterwards can
		// only come from the save.
		run(() -> {
			set("gameMode", 1);
			set("skin", 0);
			GameCanvas.instance.keyPressed(FIRE);
			assertEquals(3, GameCanvas.screen);
			assertArrayEquals(board, board());
			assertEquals(123, num("score"));
			assertEquals(3, num("gameMode"));
			assertEquals(2, num("skin"));
			assertEquals(77, num("elapsedSeconds"));
			assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) get("nextColors"));
			assertEquals(3, num("filledCount"));
		});
		// This later step lets frames run after the load, and the loaded pending balls must
		// survive them rather than be dealt anew.
		run(() -> {
			assertEquals("the pending balls are kept", 6, num("pendingCount"));
			assertArrayEquals(pendingBalls, java.util.Arrays.copyOf((byte[]) get("pendingBalls"), 6));
		});
	}

	@Test
	public void settingsChangeSpeedAndSoundAndAreStoredAndLoaded() throws Exception
	{
		menu(3);
		press(FIRE);
		assertEquals(4, GameCanvas.screen);
		// Worked example: from speedLevel 4, FIRE twice wraps to 0 and then goes to 1. DOWN moves
		// to setting 1, FIRE there turns the sound off, and UP returns to setting 0.
		run(() -> {
			set("speedLevel", 4);
			set("settingIndex", 0);
			Sound.soundEnabled = true;
		});
		press(FIRE, FIRE, DOWN, FIRE, UP);
		assertEquals("speed wraps from 4 to 0, then 1", 1, num("speedLevel"));
		assertFalse(Sound.soundEnabled);
		assertEquals(0, num("settingIndex"));
		press(SOFT_RIGHT);
		assertEquals(2, GameCanvas.screen);
		assertArrayEquals(new byte[] {1, 0}, record("LISETRS"));
		run(() -> {
			set("speedLevel", 3);
			Sound.soundEnabled = true;
			call("loadSettings");
		});
		assertEquals(1, num("speedLevel"));
		assertFalse(Sound.soundEnabled);
		// For each speed from 0 to 4, the highest colour over 100 rolls must reach exactly speed +
		// 3.
		int[] most = new int[5];
		run(() -> {
			call("resetGame");
			for(int speed = 0; speed <= 4; speed++)
			{
				set("speedLevel", speed);
				for(int i = 0; i < 100; i++)
				{
					call("rollNextColors");
					for(byte colour : (byte[]) get("nextColors"))
						most[speed] = Math.max(most[speed], colour);
				}
			}
			set("speedLevel", 2);
			Sound.soundEnabled = true;
		});
		assertArrayEquals("3 to 7 colours", new int[] {3, 4, 5, 6, 7}, most);
	}

	@Test
	public void helpShowsTheWrappedTextAndScrollsWithItsMarkers() throws Exception
	{
		menu(4);
		press(FIRE);
		assertEquals(12, GameCanvas.screen);
		String[] lines = (String[]) get("helpLines");
		assertTrue(num("helpLast") > 8);
		for(int i = 0; i <= num("helpLast"); i++)
			assertTrue(lines[i], GameCanvas.listFont.stringWidth(lines[i]) <= 118 && lines[i].indexOf('\\') < 0);
		// At scroll 0, rows 18 to 31 show no yellow up marker, while the down marker shows in rows
		// 144 to 155.
		assertEquals(0, pixels(render("drawHelp"), 18, 32, 0xffff00));
		assertTrue("the down marker", pixels(render("drawHelp"), 144, 156, 0xffff00) > 0);
		press(DOWN);
		assertEquals(15, num("helpScroll"));
		assertTrue("the up marker", pixels(render("drawHelp"), 18, 32, 0xffff00) > 0);
		press(UP);
		assertEquals(0, num("helpScroll"));
	}

	@Test
	public void aboutShowsItsHeadings() throws Exception
	{
		menu(5);
		press(FIRE);
		assertEquals(11, GameCanvas.screen);
		assertTrue(pixels(render("drawAbout"), 15, 60, 0xff0000) > 0);
		press(SOFT_RIGHT);
		assertEquals(2, GameCanvas.screen);
	}

	@Test
	public void theClickPlaysOnAMenuMoveOnlyWithTheSoundOn() throws Exception
	{
		menu(1);
		// The click is stopped before each press, so clickStarted reflects that press alone.
		Sound.soundEnabled = true;
		GameData.clickSound.stopPlaying();
		press(RIGHT);
		assertTrue(clickStarted());
		waitFor("the slide to end", () -> num("scrollStep") == 0);
		Sound.soundEnabled = false;
		GameData.clickSound.stopPlaying();
		press(LEFT);
		Sound.soundEnabled = true;
		assertFalse(clickStarted());
	}

	@Test
	public void hidingTheGamePausesItAndResumingTakesASecondOff() throws Exception
	{
		play(3);
		// Showing another displayable hides the canvas, and the game answers by opening its pause
		// menu.
		run(() -> Display.getDisplay(IceLinesMidlet.midlet).setCurrent(new Form("")));
		waitFor("the pause menu", () -> num("inPauseMenu") == 1);
		run(() -> Display.getDisplay(IceLinesMidlet.midlet).setCurrent(GameCanvas.instance));
		waitFor("the game to show", () -> GameCanvas.instance.isShown());
		// FIRE on pause item 0 resumes the game and takes one second off elapsedSeconds; it is
		// checked in the same step so that no frame runs in between.
		run(() -> {
			set("pauseIndex", 0);
			int seconds = num("elapsedSeconds");
			GameCanvas.instance.keyPressed(FIRE);
			assertEquals(0, num("inPauseMenu"));
			assertEquals(seconds - 1, num("elapsedSeconds"));
		});
	}
}
