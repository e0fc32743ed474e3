/*
 * Checks the rules by calling GameCanvas's private methods through reflection instead of by play.
 * It covers shape matching and scoring for each mode, route finding, ball spawning, high-score
 * ranking, menu wrapping, help scrolling and name length. Before each test, resetGame clears the
 * game and speedLevel is fixed at 3, which sets every score checked below.
 */
package welranix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static welranix.Game.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, on the about screen, where the frames leave the board alone. */
public class RulesTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.start();
	}

	@Before
	public void idleBoard() throws Exception
	{
		run(() -> {
			call("resetGame");
			call("setScreen", 11);
			set("speedLevel", 3);
		});
	}

	/** Lays the cells on an empty board and returns what the mode's shape check adds to the score. */
	private static int check(int mode, int... cells) throws Exception
	{
		// layout empties the board first, and score is zeroed in the same step as findMatches, so
		// the result is only what this shape added.
		layout(cells);
		int[] score = new int[1];
		run(() -> {
			set("gameMode", mode);
			set("score", 0);
			call("findMatches");
			score[0] = num("score");
		});
		return score[0];
	}

	/** All cells but the last free ones, in rows, in colours that make no shape. */
	private static int[] fullBut(int free)
	{
		int[] cells = new int[3 * (81 - free)];
		for(int i = 0; i < 81 - free; i++)
		{
			cells[3 * i] = i % 9;
			cells[3 * i + 1] = i / 9;
			// Worked example: colours step through 1 to 7 in row order, so (0,0) gets 1 and (0,1),
			// cell 9, gets 3.
			cells[3 * i + 2] = 1 + i % 7;
		}
		return cells;
	}

	@Test
	public void squaresAndDiamondsClearFourCellsForEightTimesSpeedPlusOne() throws Exception
	{
		// At speed 3, a four-cell square scores 8 * (3 + 1) = 32 and leaves the board empty.
		assertEquals(32, check(1, 7, 7, 1, 8, 7, 1, 7, 8, 1, 8, 8, 1));
		assertEquals(0, balls());
		assertEquals("three of a colour and a fourth of another", 0, check(1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1, 2));
		assertEquals(4, balls());
		assertEquals(32, check(2, 7, 6, 3, 6, 7, 3, 8, 7, 3, 7, 8, 3));
		assertEquals(0, balls());
		assertEquals("a square is no diamond", 0, check(2, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1));
	}

	@Test
	public void linesOfFiveOrMoreClearInRowsColumnsAndBothDiagonalsButFourDoNot() throws Exception
	{
		// At speed 3 each cleared cell in a line adds 12, so five cells give 60 and six give 72.
		assertEquals(60, check(3, 4, 8, 1, 5, 8, 1, 6, 8, 1, 7, 8, 1, 8, 8, 1));
		assertEquals(0, balls());
		assertEquals("six in a column", 72, check(3, 0, 3, 2, 0, 4, 2, 0, 5, 2, 0, 6, 2, 0, 7, 2, 0, 8, 2));
		assertEquals(0, balls());
		assertEquals(60, check(3, 4, 4, 3, 5, 5, 3, 6, 6, 3, 7, 7, 3, 8, 8, 3));
		assertEquals(0, balls());
		assertEquals(60, check(3, 8, 0, 4, 7, 1, 4, 6, 2, 4, 5, 3, 4, 4, 4, 4));
		assertEquals(0, balls());
		assertEquals(0, check(3, 0, 0, 5, 1, 0, 5, 2, 0, 5, 3, 0, 5));
		assertEquals(4, balls());
	}

	@Test
	public void cornersWithEqualArmsClearInAllFourOrientations() throws Exception
	{
		// Each corner is two three-cell arms meeting at a board corner, five cells in all, and
		// scores the same as a line of five.
		assertEquals(60, check(4, 0, 0, 1, 1, 0, 1, 2, 0, 1, 0, 1, 1, 0, 2, 1));
		assertEquals(60, check(4, 0, 8, 1, 1, 8, 1, 2, 8, 1, 0, 7, 1, 0, 6, 1));
		assertEquals(60, check(4, 8, 0, 1, 7, 0, 1, 6, 0, 1, 8, 1, 1, 8, 2, 1));
		assertEquals(60, check(4, 8, 8, 1, 7, 8, 1, 6, 8, 1, 8, 7, 1, 8, 6, 1));
		assertEquals(0, balls());
		// A four-cell row arm is cut to three, which leaves the ball at (3,0).
		assertEquals("the longer arm is cut to the shorter", 60, check(4, 0, 0, 1, 1, 0, 1, 2, 0, 1, 3, 0, 1, 0, 1, 1, 0, 2, 1));
		assertEquals(1, balls());
		assertEquals(1, board()[3][0]);
	}

	@Test
	public void routesGoAroundBallsAndAnAdjacentCellIsReachedAtOnce() throws Exception
	{
		// The ball at (1,0) blocks the straight way from (0,0) to (2,0), so the route, listed from
		// the target back, turns through row 1.
		layout(0, 0, 1, 1, 0, 2);
		run(() -> {
			set("selectedCol", 0);
			set("selectedRow", 0);
			set("cursorCol", 2);
			assertEquals(true, call("buildPath"));
			assertArrayEquals(new byte[] {2, 0, 2, 1, 1, 1, 0, 1}, (byte[]) get("path"));
			set("cursorCol", 0);
			set("cursorRow", 1);
			// A neighbouring target gives a one-step route, so a single advanceMove lands the
			// ball.
			assertEquals(true, call("buildPath"));
			assertEquals(2, num("pathStep"));
			call("advanceMove");
		});
		assertEquals(0, board()[0][0]);
		assertEquals(1, board()[0][1]);
	}

	@Test
	public void newBallsGoOnlyOnFreeCellsOnceEachAndNeverMoreThanAreFree() throws Exception
	{
		// With six free cells, each of thirty rounds deals four balls onto distinct free cells.
		// With three free cells, only three balls are dealt, nine entries.
		layout(fullBut(6));
		for(int round = 0; round < 30; round++)
		{
			run(() -> call("spawnBalls"));
			assertEquals(12, num("pendingCount"));
			Set<Integer> cells = new HashSet<Integer>();
			byte[] balls = (byte[]) get("pendingBalls");
			for(int i = 0; i < 12; i += 3)
			{
				assertEquals(0, board()[balls[i]][balls[i + 1]]);
				assertTrue(cells.add(balls[i] * 9 + balls[i + 1]));
			}
		}
		layout(fullBut(3));
		run(() -> call("spawnBalls"));
		assertEquals(9, num("pendingCount"));
	}

	@Test
	public void theRankIsTheFirstEntryBeatenAndStoringShiftsTheLowerOnesDown() throws Exception
	{
		run(() -> {
			set("hiNames", new String[] {"A", "B", "C"});
			set("hiScores", new int[] {50, 30, 10});
			call("saveHighScores");
		});
		// Each pair is a score and its expected rank against 50, 30 and 10. Scores 5 and 0 beat no
		// entry and get -1, which sends the game to the menu.
		int[][] ranks = {{60, 0}, {40, 1}, {20, 2}, {5, -1}, {0, -1}};
		for(int[] rank : ranks)
			run(() -> {
				set("score", rank[0]);
				call("setScreen", 10);
				assertEquals(rank[1], num("pathStep"));
			});
		waitFor("no rank to go to the menu", () -> GameCanvas.screen == 2);
		String[] names = {"X", "Y"};
		int[] scores = {40, 35};
		// Worked example: X with 40 ranks 1, pushing B down and C out. Y with 35 then ranks 2,
		// ahead of B, which drops out.
		for(int i = 0; i < 2; i++)
		{
			int entry = i;
			run(() -> {
				set("score", scores[entry]);
				set("playerName", names[entry]);
				call("setScreen", 10);
				GameCanvas.instance.keyPressed(SOFT_RIGHT);
			});
		}
		assertArrayEquals(new String[] {"A", "X", "Y"}, (String[]) get("hiNames"));
		assertArrayEquals(new int[] {50, 40, 35}, (int[]) get("hiScores"));
	}

	@Test
	public void theMenuWrapsToContinueOnlyWithASave() throws Exception
	{
		// Each case gives the menu's lowest item and the menuMin expected there: 1 with no save
		// and 0 with one. LEFT from that item wraps to 6, and RIGHT wraps back.
		int[][] cases = {{1, 1}, {0, 0}};
		for(int[] first : cases)
		{
			run(() -> {
				if(first[0] == 0)
					call("saveGame");
				else
					Utils.deleteSaveFile("LINESRS");
			});
			menu(first[0]);
			assertEquals(first[1], num("menuMin"));
			press(LEFT);
			assertEquals(6, num("menuIndex"));
			waitFor("the slide to end", () -> num("scrollStep") == 0);
			press(RIGHT);
			assertEquals(first[1], num("menuIndex"));
		}
	}

	@Test
	public void helpScrollingStopsAtBothEnds() throws Exception
	{
		menu(4);
		press(FIRE, UP);
		assertEquals(0, num("helpScroll"));
		int max = num("maxScroll");
		assertTrue(max > 15);
		// One more DOWN than max / 15 steps need shows that the scroll stops at maxScroll.
		for(int i = 0; i <= max / 15 + 1; i++)
			press(DOWN);
		assertEquals(max, num("helpScroll"));
	}

	@Test
	public void aNameHoldsFiveLettersAndDeletingAnEmptyNameKeepsItEmpty() throws Exception
	{
		run(() -> {
			Utils.deleteSaveFile("HSRS");
			set("hiScores", new int[3]);
			set("score", 100);
			set("playerName", "");
			set("nameCol", 0);
			set("nameRow", 0);
			call("setScreen", 10);
		});
		press(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
		assertEquals(5, ((String) get("playerName")).length());
		run(() -> set("playerName", ""));
		// On an empty name, key -8 and the grid's last cell, reached by LEFT and UP, both leave it
		// empty.
		press(-8, LEFT, UP, FIRE);
		assertEquals("", get("playerName"));
	}
}
