/*
 * Runs a nine-by-nine lines-style ball puzzle and its menus on one full-screen canvas, with all
 * state kept in static fields shared by the paint path and the key handlers. A low-priority thread
 * started by the constructor repaints in a loop, and paint dispatches on the screen id. On the
 * game screen paint also advances timers, ball movement, match fading and spawning through
 * drawGame, so game logic moves at frame rate. Key callbacks only move cursors, pick entries and
 * call setScreen, which runs the setup of the target screen before switching. Games, settings and
 * high scores each persist as a single record in the stores LINESRS, LISETRS and HSRS.
 */
package welranix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas
    implements Runnable
{
    /**
     * The single canvas, built while the class loads; its constructor also starts the repaint
     * thread.
     */
    public static GameCanvas instance = new GameCanvas();

    /**
     * Screen rectangle as x, y, width, height, passed to the Utils drawing helpers as a clip
     * bound.
     */
    public static final int screenBounds[] = {
        0, 0, 132, 176
    };

    // Three key codes per action: left, right, up, down, fire, left soft key, right soft key
    public static final int keyCodes[] = {
        -61, 52, 0, -62, 54, 0, -59, 50, 0, -60, 
        56, 0, -26, 53, 0, 0, -1, 0, 0, -4, 
        0
    };

    /**
     * System fonts in three sizes, plain and bold, fetched once in the static block; the role
     * fonts below alias them.
     */
    public static Font smallFont; 
    public static Font smallBoldFont;
    public static Font mediumFont;
    public static Font boldFont; 
    public static Font largeFont;
    public static Font largeBoldFont;

    /**
     * Role aliases for menu rows, titles, soft-key labels and list text.
     */
    public static final Font menuFont, titleFont, labelFont, listFont;
    /**
     * Main menu labels; activateMenu maps index 0 to resuming a save, 1 to a new game, 2 to high
     * scores, 3 to settings, 4 to help, 5 to about and 6 to exit.
     */
    private static final String menuItems[] = {
        IceLinesMidlet.texts[0], IceLinesMidlet.texts[1], IceLinesMidlet.texts[2], IceLinesMidlet.texts[3], IceLinesMidlet.texts[4], IceLinesMidlet.texts[5], IceLinesMidlet.texts[6]
      };
    /**
     * Pause menu labels; selectItem maps index 0 to resume, 1 to saving, 2 to settings and 3 to
     * leaving for the main menu.
     */
    private static final String pauseItems[] = {
        IceLinesMidlet.texts[26], IceLinesMidlet.texts[27], IceLinesMidlet.texts[28], IceLinesMidlet.texts[29]
      };
    /**
     * Y just below the bold title line; settings and high score content start from it.
     */
    public static final int titleY;
    /**
     * Top of a small-font line that ends one pixel above the bottom edge of the 176 px screen.
     */
    public static final int bottomY;
    /**
     * Step between help lines, the small font height.
     */
    public static final int lineHeight;
    /**
     * Board cursor; column and row are each kept in 0 to 8 by the key handlers and updateTimers.
     */
    private static byte cursorCol;
    private static byte cursorRow;
    /**
     * Cell of the ball picked for moving; -1 while none is picked, as resetGame and advanceMove
     * set it.
     */
    private static byte selectedCol;
    private static byte selectedRow;
    /**
     * Held-key directions, -1, 0 or 1; while non-zero, updateTimers steps the cursor every 250 ms.
     * keyReleased and showNotify set them back to 0.
     */
    private static byte moveDir;
    private static byte rowDir;
    /**
     * Board cells indexed [column][row]; 0 is empty and 1 or more is a ball colour.
     */
    private static byte board[][];
    /**
     * Flood-fill scratch grid rebuilt by computeDistance and walked back by buildPath.
     */
    private static byte distGrid[][];
    /**
     * Time of the last press or auto-repeat step; auto-repeat waits 250 ms after it.
     */
    private static long lastKeyTime;
    /**
     * Balls on the board, pending ones not included; reaching 81 ends the game.
     */
    private static short filledCount;
    /**
     * Pending balls as col, row, colour triples; pendingCount counts bytes, so four balls give 12.
     */
    private static byte pendingBalls[];
    private static byte pendingCount;
    /**
     * Set when the pending balls have finished growing and must be placed; processTurn handles and
     * clears it.
     */
    private static boolean needSpawn;
    /**
     * Match rule 1 to 4 picked on the mode screen; findMatches switches on it.
     */
    private static byte gameMode = 2;
    /**
     * Sprite set 0 to 3; each set holds seven ball sprites starting at id 1000 + 7 * skin.
     */
    private static byte skin = 0;
    /**
     * Current screen id: 0 logo, 2 main menu, 3 game, 4 settings, 5 mode select, 6 image loading,
     * 7 skin select, 9 high scores, 10 name entry, 11 about, 12 help. 8 is only a request that
     * setScreen turns into 3 after resuming.
     */
    public static int screen;
    /**
     * Stamped by setScreen and by each fade and grow step; the logo delay and the 50 ms animation
     * steps are measured from it.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    /**
     * Makes paint draw the logo once after setScreen(0).
     */
    private static boolean showLogo;
    /**
     * Main menu slide: scrollStep 0 is idle and 1 to 10 are frames, scrollDir is +1 or -1, and
     * prevIndex is the label sliding out.
     */
    private static int scrollStep;
    private static int scrollDir;
    private static int prevIndex;
    /**
     * Main menu entry shown; -1 lets setScreen(2) choose the default.
     */
    private static int menuIndex = -1;
    /**
     * Lowest reachable entry: 0 when a saved game exists, otherwise 1 so the resume entry is
     * skipped.
     */
    private static int menuMin;
    /**
     * Route of a move as col, row pairs from the cursor cell back towards the selected ball;
     * pathLength counts bytes.
     */
    private static byte path[];
    private static short pathLength;
    /**
     * True while a ball is picked and bobbing, before a target is chosen.
     */
    private static boolean dragging;
    /**
     * Time of the last bob frame change; frames advance every 80 ms.
     */
    private static long lastAnimTime;
    /**
     * Bob frame 0 to 3, giving lift offsets 0, 1, 2, 1 in drawCursor.
     */
    private static byte animFrame;
    /**
     * True while the picked ball walks along path; key presses on the game screen are ignored
     * meanwhile.
     */
    private static boolean moving;
    /**
     * Time of the last path step; steps come every 25 ms.
     */
    private static long lastMoveTime;
    // Remaining path steps while a ball moves; the high score rank on the name entry screen
    private static byte pathStep;

    /**
     * Cleared cells as col, row, colour triples kept for the fade; 60 bytes hold 20 cells.
     */
    private static byte matched[];

    /**
     * Bytes used in matched; non-zero while a fade runs, which holds back spawning in processTurn.
     */
    private static byte matchCount;

    /**
     * Diameter of fading matched balls, starting at 9 and shrinking by 2 every 50 ms.
     */
    private static byte fadeSize;

    /**
     * Spawn state: 0 means pending balls are shown, -2 that they are growing, -1 that they have
     * grown and processTurn must place them.
     */
    private static byte spawnPhase;

    /**
     * Diameter of pending balls: 4 while shown, growing by 2 during spawnPhase -2.
     */
    private static byte ballSize = 4;

    /**
     * Settings row held before the last up or down press.
     */
    public static int prevSetting = 0;

    /**
     * Highlighted settings row: 0 speed, 1 sound.
     */
    public static int settingIndex = 0;

    /**
     * Highlighted mode column 1 to 4, copied into gameMode when confirmed.
     */
    public static int modeChoice = 1;

    /**
     * Highlighted skin row 1 to 4, stored into skin as skinChoice - 1.
     */
    public static int skinChoice = 1;

    /**
     * Balls added per turn; also the length of nextColors and the number of triples in
     * pendingBalls.
     */
    public static int ballsPerTurn = 4;

    /**
     * Seconds played, counted by tickSeconds and saved with the game.
     */
    public static int elapsedSeconds = 0;

    /**
     * Points, scaled by speedLevel + 1 in findMatches.
     */
    public static int score;

    /**
     * Start of the current second for tickSeconds; after game over it times the 3 s overlay
     * instead.
     */
    private static long secondTimer;

    /**
     * Pause overlay shown; game updates and the seconds count stop while it is set.
     */
    private static boolean inPauseMenu;

    /**
     * Set by processTurn when placed balls fill the board.
     */
    private static boolean gameOver;

    /**
     * Three high score names, best first; run sets them to empty strings before any load.
     */
    public static String hiNames[] = new String[3];

    /**
     * Scores matching hiNames slot by slot.
     */
    public static int hiScores[] = new int[3];

    /**
     * Forces a full redraw of the help and name entry screens, which otherwise repaint little or
     * nothing.
     */
    public static boolean needRedraw = true;

    /**
     * Letter-grid cell selected on the previous frame, repainted plain so the highlight moves.
     */
    public static int prevNameCol = 0;

    public static int prevNameRow = 0;

    /**
     * Letter-grid selection: column 0 to 7, row 0 to 3.
     */
    public static int nameCol = 0;

    public static int nameRow = 0;

    public static long nameCursorTime;

    /**
     * Name being typed, at most five characters.
     */
    public static String playerName = "";

    /**
     * Frame counter for the name cursor blink, cycled in drawNameEntry.
     */
    public static byte blinkTimer = 0;

    /**
     * Colours for the batch after the pending one, shown in the HUD; each is rolled from 1 up to
     * speedLevel + 3.
     */
    public static byte nextColors[];

    /**
     * Help scroll limit in pixels; increaseOption clamps helpScroll to it.
     */
    public static short maxScroll;

    /**
     * Cell the last moved ball left; a pending ball whose cell the move took is drawn and placed
     * here instead.
     */
    private static byte fromCol;

    private static byte fromRow;

    /**
     * Set to 1 on mode select, 2 on skin select and 3 when play starts.
     */
    private static byte gamePhase = 1;

    /**
     * Off-screen 132 by 176 image made in the constructor, together with its Graphics.
     */
    private static Image backBuffer;

    public static Graphics backGraphics;

    /**
     * Board and HUD need a full redraw this frame.
     */
    public static boolean dirty;

    /**
     * Set by a match so drawHud redraws the score area.
     */
    public static boolean scoreChanged = false;

    /**
     * Set each second by tickSeconds so drawHud refreshes the score area.
     */
    public static boolean scoreDirty = false;

    /**
     * Highlighted pause item 0 to 3.
     */
    public static int pauseIndex;

    /**
     * Index of the last help line drawn.
     */
    public static byte helpLast;

    /**
     * Help scroll offset in pixels, moved 15 at a time.
     */
    private static short helpScroll;

    /**
     * Help text split into lines by Utils.wrapText in the static block.
     */
    private static final String[] helpLines;

    private static boolean pauseSwitched;

    /**
     * Save request: selectItem sets 1, each paused frame adds 1 in drawGame, and paint saves once
     * it sees 2, on the second paint after the request.
     */
    private static byte confirmStep = 0;

    /**
     * True once the game was saved during the current pause; the save item is then hidden and
     * skipped. Opening the pause menu clears it.
     */
    private static boolean hasSave;

    /**
     * Set when hiding the canvas paused the game; resuming then takes back one elapsed second.
     */
    private static boolean pausedByHide;

    /**
     * Speed setting 0 to 4: higher levels bring more colours and larger scores; texts[34 +
     * speedLevel] labels it.
     */
    private static byte speedLevel = 2;

    /**
     * Store handle shared by all load and save methods, each of which opens and closes it.
     */
    public static RecordStore recordStore = null;

    /**
     * True while the end of the next fade must roll a new preview batch, that is when the fade
     * came from placed balls rather than from the player's move.
     */
    private static boolean firstTurn = true;

    static 
    {
        // Fonts, layout heights and help lines are fixed once here; titleY, bottomY and lineHeight
        // follow the device's font metrics.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        menuFont = smallFont;
        titleFont = boldFont;
        labelFont = smallFont;
        listFont = smallFont;
        titleY = 1 + boldFont.getHeight() + 1;
        bottomY = 176 - smallFont.getHeight() - 1;
        lineHeight = smallFont.getHeight();

        helpLines = Utils.wrapText(IceLinesMidlet.texts[39]);
    }

    public GameCanvas()
    {
        // Full screen, so the whole 132 by 176 area drawn by the screen routines is visible.
        setFullScreenMode(true);
        try
        {
            backBuffer = Image.createImage(132, 176);
            backGraphics = backBuffer.getGraphics();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // The calling thread gets top priority and the repaint loop the lowest, so input and
        // system work preempt the loop.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Dispatches on screen; only the game screen also runs logic here, through drawGame. Screens 0
     * and 6 switch to the next screen themselves once their work is done.
     */
    protected final void paint(Graphics graphics)
    {
        if(screen == 3)
        {
            // A save requested two paints ago runs here; the save item is then hidden and the
            // highlight goes back to resume.
            if(confirmStep >= 2)
            {
                saveGame();
                pauseIndex = 0;
                hasSave = true;
                confirmStep = 0;
            }
            drawGame(graphics);
            // The cursor and the picked ball are drawn over the board unless paused or over.
            if(!inPauseMenu && !gameOver)
                drawCursor(graphics);
        } else
        if(screen == 0)
        {
            if(showLogo)
            {
                try
                {
                    graphics.drawImage(Image.createImage("/welranix/logo.png"), 0, 0, 0);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                showLogo = false;
            }
            // The logo is drawn once. The screen stays until 1 s after setScreen(0) stamped
            // lastFrameTime, which starts at load time, so a frame painted before run's setScreen(0)
            // waits as well.
            if(System.currentTimeMillis() - lastFrameTime > 1000L)
                setScreen(6);
        } else
        if(screen == 6)
        {
            // Images load in this paint, which follows the logo delay, and the main menu opens
            // right after.
            loadImages();
            setScreen(2);
        } else
        if(screen == 2)
            drawMenuItem(graphics);
        else
        if(screen == 4)
            drawSettings(graphics);
        else
        if(screen == 9)
            drawHiScores(graphics);
        else
        if(screen == 11)
            drawAbout(graphics);
        else
        if(screen == 12)
            drawHelp(graphics);
        else
        if(screen == 10)
            drawNameEntry(graphics);
        else
        if(screen == 5)
            drawModeSelect(graphics);
        else
        if(screen == 7)
            drawSkinSelect(graphics);
    }

    /**
     * The high score slots start as empty strings with score 0. The loop then repaints until
     * IceLinesMidlet.destroyed. serviceRepaints waits for paint to finish, so frames never overlap.
     * Until the canvas is shown, neither waits, and yield lets the host go on showing it.
     */
    public void run()
    {
        for(int i = 0; i < 3; i++)
        {
            hiNames[i] = "";
            hiScores[i] = 0;
        }
        // Speed and sound are restored before any screen is shown.
        loadSettings();
        setScreen(0);
        while(!IceLinesMidlet.destroyed)
        {
            repaint();
            serviceRepaints();
            Thread.yield();
        }
    }

    /**
     * Name entry gets every key. On the game screen keys move the cursor or the pause highlight,
     * except while a ball is moving. On other screens left and right feed moveMenuUp and
     * moveMenuDown, up and down feed decreaseOption and increaseOption, and fire activates the
     * entry.
     */
    protected void keyPressed(int keyCode)
    {
        if(screen == 10)
            handleNameInput(keyCode);
        else
        if(screen == 3)
        {
            if(!moving)
            {
                if(isKeyAction(keyCode, 0))
                {
                    cursorCol--;
                    if(cursorCol < 0)
                        cursorCol = 0;
                    moveDir = -1;
                } else
                if(isKeyAction(keyCode, 1))
                {
                    cursorCol++;
                    if(cursorCol >= 9)
                        cursorCol = 8;
                    moveDir = 1;
                } else
                if(isKeyAction(keyCode, 2))
                {
                    if(inPauseMenu)
                    {
                        pauseIndex--;
                        // After game over resume is left out, so wrapping goes to item 3 and stops
                        // at 1. Example with a save done and pauseIndex 2: up gives 1, which the
                        // save skip turns into 0.
                        int firstItem = gameOver ? 1 : 0;
                        if(pauseIndex == 1 && hasSave)
                            pauseIndex--;
                        if(pauseIndex < firstItem)
                            pauseIndex = pauseItems.length - 1;
                    } else
                    {
                        cursorRow--;
                        if(cursorRow < 0)
                            cursorRow = 0;
                        rowDir = -1;
                    }
                } else
                if(isKeyAction(keyCode, 3))
                {
                    if(inPauseMenu)
                    {
                        // Example with a save done and pauseIndex 0: down gives 1, skipped to 2;
                        // from 3 it wraps to firstItem.
                        int firstItem = gameOver ? 1 : 0;
                        pauseIndex++;
                        if(pauseIndex == 1 && hasSave)
                            pauseIndex++;
                        if(pauseIndex >= pauseItems.length)
                            pauseIndex = firstItem;
                    } else
                    {
                        cursorRow++;
                        if(cursorRow >= 9)
                            cursorRow = 8;
                        rowDir = 1;
                    }
                } else
                if(isKeyAction(keyCode, 4))
                    selectItem();
                else if (isKeyAction(keyCode, 5)) {
                    openPauseMenu();
                } else if (isKeyAction(keyCode, 6)) {
                    back();
                }
                // Stamping here makes auto-repeat in updateTimers wait 250 ms after a press.
                lastKeyTime = System.currentTimeMillis();
            }
        } else
        if(isKeyAction(keyCode, 0))
            moveMenuUp();
        else
        if(isKeyAction(keyCode, 1))
            moveMenuDown();
        else
        if(isKeyAction(keyCode, 2))
            decreaseOption();
        else
        if(isKeyAction(keyCode, 3))
            increaseOption();
        else
        if(isKeyAction(keyCode, 4))
            activateMenu();
        else if (isKeyAction(keyCode, 5)) {
            openPauseMenu();
        } else if (isKeyAction(keyCode, 6)) {
            back();
        }
    }

    /**
     * Releasing a direction stops its auto-repeat.
     */
    protected void keyReleased(int keyCode)
    {
        if(isKeyAction(keyCode, 0))
            moveDir = 0;
        else
        if(isKeyAction(keyCode, 1))
            moveDir = 0;
        else
        if(isKeyAction(keyCode, 2))
            rowDir = 0;
        else
        if(isKeyAction(keyCode, 3))
            rowDir = 0;
    }

    protected void keyRepeated(int keyCode)
    {
    }

    /**
     * Compares keyCode with the three codes stored for the action at action * 3. Example: action
     * 4, fire, checks entries 12 to 14. Unused entries hold 0, so only a key code of 0 would match
     * them.
     */
    public static final boolean isKeyAction(int keyCode, int action)
    {
        int index = action * 3;
        if(keyCodes[index] == keyCode)
            return true;
        return keyCodes[index + 1] == keyCode || keyCodes[index + 2] == keyCode;
    }

    /**
     * Per frame: turn and animation state, then timers, then HUD and balls, then the game over or
     * pause overlay, then the seconds tick. Logic and timers stop while paused or after game over.
     */
    private void drawGame(Graphics graphics)
    {
        if(inPauseMenu)
            dirty = false;
        dirty = true;
        if(!gameOver && !inPauseMenu)
            updateAnimations();
        if(!gameOver && !inPauseMenu)
            updateTimers();
        if(dirty)
            drawHud(graphics);
        if(dirty)
            drawBalls(graphics);
        dirty = false;
        if(gameOver)
        {
            Utils.setDefaultClip(graphics);
            graphics.setColor(0x636ce3);
            graphics.fillRoundRect(19, 48, 90, 20, 6, 6);
            graphics.setFont(mediumFont);
            Utils.drawText(IceLinesMidlet.texts[15], graphics, 64, 58, 5, -1);
            // secondTimer was stamped at game over, so the overlay stays 3 s before the save is
            // dropped and name entry opens.
            if(System.currentTimeMillis() - secondTimer > 3000L)
            {
                deleteSave();
                setScreen(10);
            }
        }
        if(inPauseMenu && !gameOver)
        {
            Utils.setDefaultClip(graphics);
            graphics.setFont(smallFont);
            Utils.drawAny(graphics, 0, 0, 0, 0, Utils.screenClip);
            Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[12], 1, 176, 36, screenBounds, labelFont, 0xffffff, 0);
            Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[13], 130, 176, 40, screenBounds, labelFont, 0xffffff, 0);
            drawPauseMenu(graphics);
            if(confirmStep > 0)
                confirmStep++;
        }
        if(!gameOver && !inPauseMenu)
            tickSeconds();
    }

    /**
     * Runs three timed steps: cursor auto-repeat every 250 ms while a direction is held, the bob
     * frame every 80 ms, and one path step every 25 ms.
     */
    private final void updateTimers()
    {
        if(System.currentTimeMillis() - lastKeyTime > 250L)
        {
            if(moveDir != 0)
            {
                if(moveDir == 1)
                    cursorCol++;
                else
                    cursorCol--;
                if(cursorCol < 0)
                    cursorCol = 0;
                if(cursorCol >= 9)
                    cursorCol = 8;
                lastKeyTime = System.currentTimeMillis();
            }
            if(rowDir != 0)
            {
                if(rowDir == 1)
                    cursorRow++;
                else
                    cursorRow--;
                if(cursorRow < 0)
                    cursorRow = 0;
                if(cursorRow >= 9)
                    cursorRow = 8;
                lastKeyTime = System.currentTimeMillis();
            }
        }
        if(dragging && System.currentTimeMillis() - lastAnimTime >= 80L)
        {
            animFrame++;
            lastAnimTime = System.currentTimeMillis();
        }
        if(moving && System.currentTimeMillis() - lastMoveTime > 25L)
        {
            advanceMove();
            lastMoveTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws the cursor frame in colour 255, pure blue as an RGB value, then the picked ball lifted
     * by the bob offset, then a moving ball at its current path cell.
     */
    private final void drawCursor(Graphics graphics)
    {
        Utils.setClipRect(graphics, Utils.screenClip);
        graphics.setColor(255);
        graphics.drawRect(3 + cursorCol * 14, 3 + cursorRow * 14, 14, 14);
        if(dragging)
        {
            // animFrame runs 0 to 3; frame 3 maps to offset 1, so the ball rises 0, 1, 2 and drops
            // back through 1.
            if(animFrame > 3)
                animFrame = 0;
            int offset;
            if(animFrame < 3)
                offset = animFrame;
            else
                offset = animFrame - 2;
            Utils.drawSpriteAt(graphics, 1000 + 7 * skin + (board[selectedCol][selectedRow] - 1), 3 + selectedCol * 14 + 1, 3 + selectedRow * 14 + 1 - offset, 0, Utils.screenClip);
        }
        try
        {
            // The moving ball takes its colour from the picked cell, which keeps it until
            // advanceMove lands the ball; path[pathStep - 1] and path[pathStep] are the column and
            // row of the current step.
            if(moving)
                Utils.drawSpriteAt(graphics, 1000 + 7 * skin + (board[selectedCol][selectedRow] - 1), 3 + path[pathStep - 1] * 14 + 1, 3 + path[pathStep] * 14 + 1, 0, Utils.screenClip);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Runs processTurn, then the 50 ms fade and grow steps. The fade goes 9, 7, 5, 3, 1 and stops
     * below 3 after four steps. The grow goes 4, 6, 8, 10 and stops on reaching 9 after three
     * steps.
     */
    private final void updateAnimations()
    {
        processTurn();
        if(matchCount > 0 && System.currentTimeMillis() - lastFrameTime >= 50L)
        {
            dirty = true;
            fadeSize -= 2;
            if(fadeSize < 3)
            {
                fadeSize = 0;
                matchCount = 0;
                // A fade that followed placed balls must still roll the next preview. A fade from
                // the player's own move keeps the existing pending balls, so no batch is added
                // that turn.
                if(firstTurn)
                {
                    firstTurn = false;
                    spawnBalls();
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }
        if(spawnPhase == -2 && System.currentTimeMillis() - lastFrameTime >= 50L)
        {
            ballSize += 2;
            dirty = true;
            if(ballSize >= 9)
            {
                // Once grown, size resets and spawnPhase -1 with needSpawn lets the processTurn
                // call right after put the pending balls on the board.
                ballSize = 0;
                spawnPhase = -1;
                dirty = true;
                needSpawn = true;
                processTurn();
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws pending balls as circles of ballSize centred in their cells, board balls as sprites,
     * then fading matched balls as circles of fadeSize. Cell (col, row) starts at x = 3 + 14 *
     * col; example col 2 gives 31 and, with ballSize 4, a circle at 31 + 5 + 1 = 37.
     */
    private final void drawBalls(Graphics graphics)
    {
        if(pendingCount > 0 || spawnPhase > 0)
        {
            Utils.setDefaultClip(graphics);
            for(byte i = 0; i < pendingCount; i += 3)
            {
                graphics.setColor(GameData.palette[pendingBalls[i + 2] - 1]);
                // A pending cell taken by the moved ball is shown at the cell that ball left,
                // where processTurn will place it.
                if(board[pendingBalls[i]][pendingBalls[i + 1]] == 0)
                    graphics.fillArc(3 + pendingBalls[i] * 14 + (14 - ballSize) / 2 + 1, 3 + pendingBalls[i + 1] * 14 + (14 - ballSize) / 2 + 1, ballSize, ballSize, 0, 360);
                else
                    graphics.fillArc(3 + fromCol * 14 + (14 - ballSize) / 2 + 1, 3 + fromRow * 14 + (14 - ballSize) / 2 + 1, ballSize, ballSize, 0, 360);
            }

        }
        for(byte col = 0; col < 9; col++)
        {
            // The picked ball is skipped while bobbing or moving, since drawCursor draws it
            // offset.
            for(byte row = 0; row < 9; row++)
                if(board[col][row] > 0 && (!dragging && !moving || selectedCol != col || selectedRow != row))
                    Utils.drawSpriteAt(graphics, 1000 + 7 * skin + (board[col][row] - 1), 3 + col * 14 + 1, 3 + row * 14 + 1, 0, Utils.screenClip);
        }

        if(matchCount > 0)
        {
            Utils.setDefaultClip(graphics);
            for(int i = 0; i < matchCount; i += 3)
            {
                graphics.setColor(GameData.palette[matched[i + 2] - 1]);
                graphics.fillArc(3 + matched[i] * 14 + (14 - fadeSize) / 2 + 1, 3 + matched[i + 1] * 14 + (14 - fadeSize) / 2 + 1, fadeSize, fadeSize, 0, 360);
            }

        }
    }

    /**
     * Adds a second once more than 1000 ms have passed since secondTimer; the resume paths push
     * secondTimer back 700 or 800 ms so the first tick comes sooner.
     */
    private void tickSeconds()
    {
        if(System.currentTimeMillis() - secondTimer > 1000L)
        {
            elapsedSeconds++;
            secondTimer = System.currentTimeMillis();
            scoreDirty = true;
        }
    }

    /**
     * A full redraw repaints the background, the next-colour preview at y 136 and the soft-key
     * label. The score is redrawn on a full redraw or when a match or a tick flagged it.
     */
    private void drawHud(Graphics graphics)
    {
        if(dirty)
        {
            Utils.drawAny(graphics, 0, 0, 0, 0, Utils.screenClip);
            graphics.setFont(smallFont);
            graphics.setColor(-1);
            // The preview shows nextColors, the batch after the pending balls, since spawnBalls
            // rolls it right after taking the previous colours.
            if(pendingCount > 0 || spawnPhase >= 0)
            {
                Utils.setDefaultClip(graphics);
                for(byte i = 0; i < ballsPerTurn; i++)
                    Utils.drawSpriteAt(graphics, 1000 + 7 * skin + (nextColors[i] - 1), 10 + 18 * i, 136, 0, Utils.screenClip);

            }
            graphics.setFont(smallFont);
            Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[11], 1, 176, 36, screenBounds, labelFont, 0xffffff, 0);
        }
        if(dirty || scoreChanged || scoreDirty)
        {
            Utils.setClipRect(graphics, Utils.scoreClip);
            // An update of the score alone clears just scoreClip before the number is redrawn.
            if(!dirty)
                Utils.drawAny(graphics, 0, 0, 0, 0, Utils.scoreClip);
            Utils.drawText(Integer.toString(score), graphics, 115, 145, 5, -1);
            scoreDirty = false;
            scoreChanged = false;
        }
    }

    /**
     * Clears play state and allocates fresh arrays sized from ballsPerTurn; it rolls no colours
     * and places no balls, which startGame and resumeGame do next.
     */
    private static final void resetGame()
    {
        firstTurn = true;
        pausedByHide = false;
        dirty = true;
        moving = false;
        dragging = false;
        inPauseMenu = false;
        gameOver = false;
        cursorCol = 0;
        cursorRow = 0;
        filledCount = 0;
        selectedCol = -1;
        selectedRow = -1;
        needSpawn = true;
        filledCount = 0;
        matchCount = 0;
        spawnPhase = 0;
        elapsedSeconds = 0;
        score = 0;
        nextColors = new byte[ballsPerTurn];
        matched = new byte[60];
        pendingBalls = new byte[ballsPerTurn * 3];
        board = new byte[9][9];
        for(byte col = 0; col < 9; col++)
        {
            for(byte row = 0; row < 9; row++)
                board[col][row] = 0;

        }

        // The seconds count starts from now.
        secondTimer = System.currentTimeMillis();
    }

    /**
     * Chooses the next pending batch with the current nextColors, then rolls new nextColors for
     * the preview. The count is capped by free cells: with filledCount 79 and ballsPerTurn 4 only
     * 2 are chosen. Pending balls stay off the board until processTurn places them.
     */
    private static final void spawnBalls()
    {
        int count = ballsPerTurn;
        int free = 81 - filledCount;
        if(free < ballsPerTurn)
            count = free;
        pendingCount = 0;
        for(; !isBoardFull() && count > 0; count--)
            placeOneBall();

        ballSize = 4;
        rollNextColors();
    }

    /**
     * Picks a random row, stepping forward with wraparound past rows with no free cell, then a
     * random column, stepping forward until the cell is empty and not already pending. At least
     * one such cell must exist, which the cap in spawnBalls keeps. The colour is nextColors at the
     * ball's index pendingCount / 3, so the third ball, at pendingCount 6, takes nextColors[2].
     */
    private static final void placeOneBall()
    {
        int rowIndex = Utils.randomInt(0, 8);
        while(isRowFull(rowIndex)) 
        {
            rowIndex++;
            if(rowIndex >= 9)
                rowIndex = 0;
        }
        int colIndex = Utils.randomInt(0, 8);
        boolean placed = false;
        while(!placed) 
            if(board[colIndex][rowIndex] == 0)
            {
                boolean occupied = false;
                if(pendingCount > 0)
                {
                    for(byte k = 0; k < pendingCount; k += 3)
                        if(pendingBalls[k] == colIndex && pendingBalls[k + 1] == rowIndex)
                            occupied = true;

                }
                if(!occupied)
                    placed = true;
                else
                {
                    colIndex++;
                    if(colIndex >= 9)
                        colIndex = 0;
                }
            } else
            {
                colIndex++;
                if(colIndex >= 9)
                    colIndex = 0;
            }
        int color = nextColors[pendingCount / 3];
        pendingBalls[pendingCount++] = (byte)colIndex;
        pendingBalls[pendingCount++] = (byte)rowIndex;
        pendingBalls[pendingCount++] = (byte)color;
    }

    // True when every cell of the row is taken by a ball or a pending ball
    private static final boolean isRowFull(int row)
    {
        for(byte col = 0; col < 9; col++)
            if(board[col][row] == 0)
            {
                boolean occupied = false;
                if(pendingCount > 0)
                {
                    for(byte k = 0; k < pendingCount; k += 3)
                        if(pendingBalls[k] == col && pendingBalls[k + 1] == row)
                            occupied = true;

                }
                if(!occupied)
                    return false;
            }

        return true;
    }

    /**
     * New game: the old save is dropped, state reset, and the first batch rolled and put on the
     * board at once instead of growing. The first processTurn afterwards checks matches and
     * previews the next batch.
     */
    private static final void startGame()
    {
        deleteSave();
        resetGame();
        rollNextColors();
        spawnBalls();
        for(byte i = 0; i < pendingCount; i += 3)
            if(board[pendingBalls[i]][pendingBalls[i + 1]] == 0)
            {
                board[pendingBalls[i]][pendingBalls[i + 1]] = pendingBalls[i + 2];
                filledCount++;
            }

        if(gamePhase != 3)
            gamePhase = 3;
        GameData.clickSound.play();
    }

    private static final boolean isBoardFull()
    {
        return filledCount >= 81;
    }

    // Removes matching shapes for the current game mode: 1 squares, 2 diamonds, 3 lines of five or more, 4 corners
    private static final boolean findMatches()
    {
        // Each shape's cells are cleared as soon as it is found, so later scans in the same call
        // cannot use them again.
        matchCount = 0;
        if(gameMode == 1)
        {
            // Mode 1: 2 by 2 squares of one colour, 4 balls and 8 * (speedLevel + 1) points, which
            // is 24 at speed 2.
            for(byte col = 0; col < 8; col++)
            {
                for(byte row = 0; row < 8; row++)
                {
                    byte color = board[col][row];
                    if(color <= 0 || board[col + 1][row] != color || board[col][row + 1] != color || board[col + 1][row + 1] != color)
                        continue;
                    matched[matchCount++] = col;
                    matched[matchCount++] = row;
                    matched[matchCount++] = board[col][row];
                    board[col][row] = 0;
                    matched[matchCount++] = (byte)(col + 1);
                    matched[matchCount++] = row;
                    matched[matchCount++] = board[col + 1][row];
                    board[col + 1][row] = 0;
                    matched[matchCount++] = col;
                    matched[matchCount++] = (byte)(row + 1);
                    matched[matchCount++] = board[col][row + 1];
                    board[col][row + 1] = 0;
                    matched[matchCount++] = (byte)(col + 1);
                    matched[matchCount++] = (byte)(row + 1);
                    matched[matchCount++] = board[col + 1][row + 1];
                    board[col + 1][row + 1] = 0;
                    filledCount -= 4;
                    score += 8 * (speedLevel + 1);
                    onMatch(11);
                }

            }
        }
        if(gameMode == 2)
        {
            // Mode 2: diamond with top (col, row), sides (col - 1, row + 1) and (col + 1, row +
            // 1), and bottom (col, row + 2); col stays in 1 to 7 and row in 0 to 6 so all four
            // cells are on the board.
            for(byte col = 1; col < 8; col++)
            {
                for(byte row = 0; row < 7; row++)
                {
                    byte color = board[col][row];
                    if(color <= 0 || board[col - 1][row + 1] != color || board[col + 1][row + 1] != color || board[col][row + 2] != color)
                        continue;
                    matched[matchCount++] = col;
                    matched[matchCount++] = row;
                    matched[matchCount++] = board[col][row];
                    board[col][row] = 0;
                    matched[matchCount++] = (byte)(col - 1);
                    matched[matchCount++] = (byte)(row + 1);
                    matched[matchCount++] = board[col - 1][row + 1];
                    board[col - 1][row + 1] = 0;
                    matched[matchCount++] = col;
                    matched[matchCount++] = (byte)(row + 2);
                    matched[matchCount++] = board[col][row + 2];
                    board[col][row + 2] = 0;
                    matched[matchCount++] = (byte)(col + 1);
                    matched[matchCount++] = (byte)(row + 1);
                    matched[matchCount++] = board[col + 1][row + 1];
                    board[col + 1][row + 1] = 0;
                    filledCount -= 4;
                    score += 8 * (speedLevel + 1);
                    onMatch(21);
                }

            }
        }
        if(gameMode == 3)
        {
            // Mode 3, rows: for each start column 0 to 4, rows are scanned for a run of five or
            // more beginning at that column. The first one found is cleared for 3 * len *
            // (speedLevel + 1) points, 45 for five at speed 2, and the scan goes on to the next
            // start column.
            for(byte col = 0; col < 5; col++)
            {
                byte row = 0;
                while(row < 9)
                {
                    int end = col;
                    int len = 1;
                    while(board[end][row] > 0 && end < 8 && board[end][row] == board[end + 1][row])
                    {
                        end++;
                        len++;
                    }
                    if(len < 5)
                    {
                        row++;
                        continue;
                    }
                    for(int k = col; k < col + len; k++)
                    {
                        matched[matchCount++] = (byte)k;
                        matched[matchCount++] = row;
                        matched[matchCount++] = board[k][row];
                        board[k][row] = 0;
                    }

                    filledCount -= len;
                    score += 3 * len * (speedLevel + 1);
                    onMatch(31);
                    break;
                }
            }

            // Columns: the same scan with rows and columns swapped.
            for(byte col = 0; col < 9; col++)
            {
                byte row = 0;
                while(row < 5)
                {
                    int end = row;
                    int len = 1;
                    while(board[col][end] > 0 && end < 8 && board[col][end] == board[col][end + 1])
                    {
                        end++;
                        len++;
                    }
                    if(len < 5)
                    {
                        row++;
                        continue;
                    }
                    for(int k = row; k < row + len; k++)
                    {
                        matched[matchCount++] = col;
                        matched[matchCount++] = (byte)k;
                        matched[matchCount++] = board[col][k];
                        board[col][k] = 0;
                    }

                    filledCount -= len;
                    score += 3 * len * (speedLevel + 1);
                    onMatch(32);
                    break;
                }
            }

            // Down-right diagonals, starting in the top-left 5 by 5 block, the only starts where
            // five cells fit.
            for(byte col = 0; col < 5; col++)
            {
                byte row = 0;
                while(row < 5)
                {
                    int endCol = col;
                    int endRow = row;
                    int len = 1;
                    while(board[endCol][endRow] > 0 && endCol < 8 && endRow < 8 && board[endCol][endRow] == board[endCol + 1][endRow + 1])
                    {
                        endCol++;
                        endRow++;
                        len++;
                    }
                    if(len < 5)
                    {
                        row++;
                        continue;
                    }
                    for(int k = 0; k < len; k++)
                    {
                        matched[matchCount++] = (byte)(col + k);
                        matched[matchCount++] = (byte)(row + k);
                        matched[matchCount++] = board[col + k][row + k];
                        board[col + k][row + k] = 0;
                    }

                    filledCount -= len;
                    score += 3 * len * (speedLevel + 1);
                    onMatch(33);
                    break;
                }
            }

            // Down-left diagonals, starting at columns 8 to 4 and rows 0 to 4.
            for(byte col = 8; col >= 4; col--)
            {
                byte row = 0;
                while(row < 5)
                {
                    int endCol = col;
                    int endRow = row;
                    int len = 1;
                    while(board[endCol][endRow] > 0 && endCol > 0 && endRow < 8 && board[endCol][endRow] == board[endCol - 1][endRow + 1])
                    {
                        endCol--;
                        endRow++;
                        len++;
                    }
                    if(len < 5)
                    {
                        row++;
                        continue;
                    }
                    for(int k = 0; k < len; k++)
                    {
                        matched[matchCount++] = (byte)(col - k);
                        matched[matchCount++] = (byte)(row + k);
                        matched[matchCount++] = board[col - k][row + k];
                        board[col - k][row + k] = 0;
                    }

                    filledCount -= len;
                    score += 3 * len * (speedLevel + 1);
                    onMatch(34);
                    break;
                }
            }
        }
        if(gameMode == 4)
        {
            // Mode 4: corners with two arms sharing the cell (col, row). arm grows while both next
            // cells match, so the arms stay equal and len = 1 + 2 * (arm - 1); five or more needs
            // arm 3, two extra balls per arm. This pass takes arms to the right and downwards.
            for(byte col = 0; col < 7; col++)
            {
                for(byte row = 0; row < 7; row++)
                {
                    int len = 1;
                    int arm = 1;
                    byte color = board[col][row];
                    if(color > 0)
                    {
                        while(col + arm < 9 && row + arm < 9 && board[col + arm][row] == color && board[col][row + arm] == color)
                        {
                            arm++;
                            len += 2;
                        }
                    }
                    if(len >= 5)
                    {
                        matched[matchCount++] = col;
                        matched[matchCount++] = row;
                        matched[matchCount++] = board[col][row];
                        board[col][row] = 0;
                        for(byte k = 1; k <= arm - 1; k++)
                        {
                            matched[matchCount++] = (byte)(col + k);
                            matched[matchCount++] = row;
                            matched[matchCount++] = board[col + k][row];
                            board[col + k][row] = 0;
                            matched[matchCount++] = col;
                            matched[matchCount++] = (byte)(row + k);
                            matched[matchCount++] = board[col][row + k];
                            board[col][row + k] = 0;
                        }

                        filledCount -= len;
                        score += 3 * len * (speedLevel + 1);
                        onMatch(41);
                    }
                }

            }

            // Arms to the right and upwards; rows start at 2 so an arm of three cells fits.
            for(byte col = 0; col < 7; col++)
            {
                for(byte row = 2; row < 9; row++)
                {
                    int len = 1;
                    int arm = 1;
                    byte color = board[col][row];
                    if(color > 0)
                    {
                        while(col + arm < 9 && row - arm >= 0 && board[col + arm][row] == color && board[col][row - arm] == color)
                        {
                            arm++;
                            len += 2;
                        }
                    }
                    if(len >= 5)
                    {
                        matched[matchCount++] = col;
                        matched[matchCount++] = row;
                        matched[matchCount++] = board[col][row];
                        board[col][row] = 0;
                        for(byte k = 1; k <= arm - 1; k++)
                        {
                            matched[matchCount++] = (byte)(col + k);
                            matched[matchCount++] = row;
                            matched[matchCount++] = board[col + k][row];
                            board[col + k][row] = 0;
                            matched[matchCount++] = col;
                            matched[matchCount++] = (byte)(row - k);
                            matched[matchCount++] = board[col][row - k];
                            board[col][row - k] = 0;
                        }

                        filledCount -= len;
                        score += 3 * len * (speedLevel + 1);
                        onMatch(42);
                    }
                }

            }

            // Arms to the left and downwards.
            for(byte col = 2; col < 9; col++)
            {
                for(byte row = 0; row < 7; row++)
                {
                    int len = 1;
                    int arm = 1;
                    byte color = board[col][row];
                    if(color > 0)
                    {
                        while(col - arm >= 0 && row + arm < 9 && board[col - arm][row] == color && board[col][row + arm] == color)
                        {
                            arm++;
                            len += 2;
                        }
                    }
                    if(len >= 5)
                    {
                        matched[matchCount++] = col;
                        matched[matchCount++] = row;
                        matched[matchCount++] = board[col][row];
                        board[col][row] = 0;
                        for(byte k = 1; k <= arm - 1; k++)
                        {
                            matched[matchCount++] = (byte)(col - k);
                            matched[matchCount++] = row;
                            matched[matchCount++] = board[col - k][row];
                            board[col - k][row] = 0;
                            matched[matchCount++] = col;
                            matched[matchCount++] = (byte)(row + k);
                            matched[matchCount++] = board[col][row + k];
                            board[col][row + k] = 0;
                        }

                        filledCount -= len;
                        score += 3 * len * (speedLevel + 1);
                        onMatch(43);
                    }
                }

            }

            // Arms to the left and upwards.
            for(byte col = 2; col < 9; col++)
            {
                for(byte row = 2; row < 9; row++)
                {
                    int len = 1;
                    int arm = 1;
                    byte color = board[col][row];
                    if(color > 0)
                    {
                        while(col - arm >= 0 && row - arm >= 0 && board[col - arm][row] == color && board[col][row - arm] == color)
                        {
                            arm++;
                            len += 2;
                        }
                    }
                    if(len >= 5)
                    {
                        matched[matchCount++] = col;
                        matched[matchCount++] = row;
                        matched[matchCount++] = board[col][row];
                        board[col][row] = 0;
                        for(byte k = 1; k <= arm - 1; k++)
                        {
                            matched[matchCount++] = (byte)(col - k);
                            matched[matchCount++] = row;
                            matched[matchCount++] = board[col - k][row];
                            board[col - k][row] = 0;
                            matched[matchCount++] = col;
                            matched[matchCount++] = (byte)(row - k);
                            matched[matchCount++] = board[col][row - k];
                            board[col][row - k] = 0;
                        }

                        filledCount -= len;
                        score += 3 * len * (speedLevel + 1);
                        onMatch(44);
                    }
                }

            }
        }
        // Any match flags the score for redraw and plays the click.
        if(matchCount > 0)
        {
            scoreChanged = true;
            GameData.clickSound.play();
            return true;
        } else
        {
            return false;
        }
    }

    private static final void onMatch(int i)
    {
    }

    /**
     * Runs the setup of the target screen and switches: leaving settings saves them, 2 picks the
     * default menu entry, 3 starts a new game, 8 resumes the save and continues as 3, 9 and 10
     * load high scores, and 12 resets the help scroll.
     */
    private static final void setScreen(int screenId)
    {
        System.gc();
        switch(screen)
        {
        case 4:
            saveSettings();
            break;
        }
        switch(screenId)
        {
        case 0:
            showLogo = true;
            break;
        case 2:
            // With a saved game the menu can reach entry 0, resume; without one it starts at 1.
            if(Utils.checkSaveFile("LINESRS"))
            {
                if(menuIndex < 0)
                    menuIndex = 0;
                menuMin = 0;
            } else
            {
                if(menuIndex < 0)
                    menuIndex = 1;
                menuMin = 1;
            }
            inPauseMenu = false;
            break;
        case 3:
            startGame();
            break;
        case 5:
            if(gamePhase != 1)
                gamePhase = 1;
            break;
        case 7:
            if(gamePhase != 2)
                gamePhase = 2;
            break;
        case 8:
            resumeGame();
            screenId = 3;
            break;
        case 9:
            loadHighScores();
            break;
        case 10:
            menuIndex = -1;
            // pathStep holds the rank reached here: the first slot whose score is lower. Example
            // with hiScores 50, 30, 10 and score 40: rank 1. A score of 0, or one beating no slot,
            // leaves -1 and drawNameEntry returns to the menu.
            pathStep = -1;
            if(score <= 0)
                break;
            loadHighScores();
            for(int i = 0; i < 3; i++)
            {
                if(score <= hiScores[i])
                    continue;
                pathStep = (byte)i;
                break;
            }

            break;
        case 12:
            helpScroll = 0;
            break;
        }
        dirty = true;
        needRedraw = true;
        // lastFrameTime restarts so the logo delay and the first fade or grow step count from the
        // switch.
        lastFrameTime = System.currentTimeMillis();
        screen = screenId;
    }

    private static final void loadImages()
    {
        for(byte i = 0; i <= 4; i++)
            Utils.loadImage(i);

    }

    /**
     * Draws the menu background and one label in a band clipped to 17, 157, 94 by 19. While
     * sliding, the old label moves 7 px per frame and the new one follows 70 px behind; example
     * scrollDir 1 and scrollStep 5: old at x 103, new at 33. The slide ends after frame 10.
     */
    private static final void drawMenuItem(Graphics graphics)
    {
        Utils.setClipRect(graphics, Utils.screenClip);
        graphics.setFont(smallBoldFont);
        Utils.drawImageAt(graphics, 1, 0, 0, 0, Utils.screenClip);
        graphics.setClip(17, 157, 94, 19);
        graphics.setColor(0xf0f0f0);
        if(scrollStep > 0)
        {
            graphics.drawString(menuItems[prevIndex], 68 + (scrollDir * scrollStep * 70) / 10, 162, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuItems[menuIndex], 68 + (scrollDir * scrollStep * 70) / 10 - scrollDir * 70, 162, Graphics.TOP | Graphics.HCENTER);
            scrollStep++;
            if(scrollStep > 10)
                scrollStep = 0;
        } else
        {
            graphics.drawString(menuItems[menuIndex], 68, 162, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Left key: on the main menu starts a slide to the previous entry, wrapping from menuMin to
     * the last, and ignores presses while a slide runs; on mode select steps modeChoice down,
     * wrapping from 1 to 4.
     */
    private static final void moveMenuUp()
    {
        switch(screen)
        {
        case 2:
            if(scrollStep == 0)
            {
                scrollStep++;
                scrollDir = 1;
                prevIndex = menuIndex;
                if(menuIndex > menuMin)
                    menuIndex--;
                else
                    menuIndex = menuItems.length - 1;
                GameData.clickSound.play();
            }
            break;
        case 5:
            modeChoice--;
            if(modeChoice < 1)
                modeChoice = 4;
            break;
        default:
            break;
        }
    }

    /**
     * Right key: slide to the next entry, wrapping from the last to menuMin; on mode select steps
     * modeChoice up, wrapping from 4 to 1.
     */
    private static final void moveMenuDown()
    {
        switch(screen)
        {
        case 2:
            if(scrollStep == 0)
            {
                scrollStep++;
                scrollDir = -1;
                prevIndex = menuIndex;
                if(menuIndex < menuItems.length - 1)
                    menuIndex++;
                else
                    menuIndex = menuMin;
                GameData.clickSound.play();
            }
            break;

        case 5:
            modeChoice++;
            if(modeChoice > 4)
                modeChoice = 1;
            break;

        default:
            break;
        }
    }

    /**
     * Fire on the game screen: runs the highlighted pause item, or picks and moves balls.
     */
    private static final void selectItem()
    {
        if(inPauseMenu)
        {
            GameData.clickSound.play();
            switch(pauseIndex)
            {
            case 0:
                inPauseMenu = false;
                dirty = true;
                // A pause caused by hiding takes back one second. Pushing secondTimer back 700 ms
                // makes the next tick come about 300 ms after resuming.
                if(pausedByHide)
                {
                    pausedByHide = false;
                    elapsedSeconds--;
                }
                secondTimer = System.currentTimeMillis() - 700L;
                break;

            case 1:
                confirmStep = 1;
                break;

            case 2:
                setScreen(4);
                break;

            case 3:
                inPauseMenu = false;
                // After game over, or without a save, the save is dropped and the menu opens on
                // the new game entry; otherwise it opens on resume.
                if(gameOver || !Utils.checkSaveFile("LINESRS"))
                {
                    deleteSave();
                    menuIndex = 1;
                } else
                {
                    menuIndex = 0;
                }
                setScreen(2);
                break;
            }
        } else
        {
            // With nothing picked, or while one bobs and the cursor is on a ball, the ball under
            // the cursor becomes the pick. With a pick and an empty cursor cell a path is sought;
            // if none exists the pick stays.
            if(selectedCol < 0 || dragging && board[cursorCol][cursorRow] != 0)
            {
                if(board[cursorCol][cursorRow] > 0)
                {
                    selectedCol = cursorCol;
                    selectedRow = cursorRow;
                    dragging = true;
                    dirty = true;
                }
            } else
            if(dragging)
                if(buildPath())
                {
                    moving = true;
                    dragging = false;
                }
        }
    }

    /**
     * Recounts the balls; a mismatch with filledCount only pauses the calling thread for one
     * second and changes nothing.
     */
    private static final void checkCount()
    {
        int count = 0;
        for(int row = 0; row < 9; row++)
        {
            for(int col = 0; col < 9; col++)
                if(board[col][row] > 0)
                    count++;

        }

        if(filledCount != count)
            try
            {
                Thread.sleep(1000L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
    }

    // Flood fills distances from the selected ball (3) towards the cursor cell (99); returns the distance reaching the cursor, or 0
    private static final byte computeDistance()
    {
        distGrid = new byte[9][9];
        byte stepDist = 3;
        // Blocked cells get 0 and empty ones 100, both outside the wave values; the wave starts at
        // 3 and the target is marked 99, above any distance reachable on 81 cells.
        for(byte x = 0; x < 9; x++)
        {
            for(byte y = 0; y < 9; y++)
                distGrid[x][y] = (byte)(board[x][y] != 0 ? 0 : 100);

        }

        distGrid[selectedCol][selectedRow] = 3;
        distGrid[cursorCol][cursorRow] = 99;
        // Each pass spreads cells holding stepDist to neighbours with a larger value, that is
        // empty cells or the target. Meeting the target returns the value of the cell next to it:
        // 3 means adjacent. Example: picked (0, 0), cursor (2, 0), (1, 0) empty: pass one marks
        // (1, 0) as 4, pass two meets 99 and returns 4. A pass with no change means the target is
        // unreachable.
        for(byte step = 0; step < 81; step++)
        {
            boolean changed = false;
            for(byte x = 0; x < 9; x++)
            {
                for(byte y = 0; y < 9; y++)
                    if(distGrid[x][y] == stepDist)
                    {
                        if(x < 8 && distGrid[x + 1][y] > stepDist)
                        {
                            if(distGrid[x + 1][y] == 99)
                                return stepDist;
                            distGrid[x + 1][y] = (byte)(stepDist + 1);
                            changed = true;
                        }
                        if(x > 0 && distGrid[x - 1][y] > stepDist)
                        {
                            if(distGrid[x - 1][y] == 99)
                                return stepDist;
                            distGrid[x - 1][y] = (byte)(stepDist + 1);
                            changed = true;
                        }
                        if(y < 8 && distGrid[x][y + 1] > stepDist)
                        {
                            if(distGrid[x][y + 1] == 99)
                                return stepDist;
                            distGrid[x][y + 1] = (byte)(stepDist + 1);
                            changed = true;
                        }
                        if(y > 0 && distGrid[x][y - 1] > stepDist)
                        {
                            if(distGrid[x][y - 1] == 99)
                                return stepDist;
                            distGrid[x][y - 1] = (byte)(stepDist + 1);
                            changed = true;
                        }
                    }

            }

            if(!changed)
                return 0;
            stepDist++;
        }

        return (byte)(stepDist - 1);
    }

    /**
     * Walks back from the cursor through cells one lower each time, down to the cell marked 4
     * beside the picked ball, recording each as a col, row pair. There are dist - 2 pairs: with
     * dist 5 they are the cursor, a cell marked 5 and one marked 4, 6 bytes.
     */
    private static final boolean buildPath()
    {
        pathLength = 0;
        byte dist = computeDistance();
        if(dist == 0)
            return false;
        // The target is adjacent, so there are no cells in between. With pathStep at 2, the first
        // advanceMove call lands the ball at once.
        if(dist == 3)
        {
            pathStep = 2;
            return true;
        }
        short col;
        short row;
        // A cursor neighbour holding dist is the last cell before it; when several qualify the
        // first tested wins, in the order right, left, down, up.
        if(cursorCol < 8 && distGrid[cursorCol + 1][cursorRow] == dist)
        {
            col = (short)(cursorCol + 1);
            row = cursorRow;
        } else
        if(cursorCol > 0 && distGrid[cursorCol - 1][cursorRow] == dist)
        {
            col = (short)(cursorCol - 1);
            row = cursorRow;
        } else
        if(cursorRow < 8 && distGrid[cursorCol][cursorRow + 1] == dist)
        {
            col = cursorCol;
            row = (short)(cursorRow + 1);
        } else
        if(cursorRow > 0 && distGrid[cursorCol][cursorRow - 1] == dist)
        {
            col = cursorCol;
            row = (short)(cursorRow - 1);
        } else
        {
            return false;
        }
        path = new byte[(dist - 2) * 2];
        path[pathLength++] = cursorCol;
        path[pathLength++] = cursorRow;
        path[pathLength++] = (byte)col;
        path[pathLength++] = (byte)row;
        // Each step moves to a neighbour holding one less, until the cell marked 4 is recorded.
        for(dist--; dist > 3; dist--)
        {
            if(col < 8 && distGrid[col + 1][row] == dist)
                col++;
            else
            if(col > 0 && distGrid[col - 1][row] == dist)
                col--;
            else
            if(row < 8 && distGrid[col][row + 1] == dist)
                row++;
            else
            if(row > 0 && distGrid[col][row - 1] == dist)
                row--;
            else
                return false;
            path[pathLength++] = (byte)col;
            path[pathLength++] = (byte)row;
        }

        // pathStep indexes the row byte of the last pair, which is the cell next to the selected
        // ball. With 6 bytes it is 7. advanceMove subtracts 2 per step, so drawCursor reads pairs
        // 4/5, then 2/3, then 0/1, walking towards the cursor.
        pathStep = (byte)((pathLength - 1) + 2);
        return true;
    }

    /**
     * Moves one pair towards the cursor per call. At pathStep 0 or below the ball lands: the board
     * is updated, the origin kept in fromCol and fromRow, and the pick cleared. A match starts the
     * fade and no batch is placed; no match starts the pending balls growing.
     */
    private static final void advanceMove()
    {
        pathStep -= 2;
        if(pathStep <= 0)
        {
            board[cursorCol][cursorRow] = board[selectedCol][selectedRow];
            board[selectedCol][selectedRow] = 0;
            fromCol = selectedCol;
            fromRow = selectedRow;
            selectedCol = -1;
            selectedRow = -1;
            moving = false;
            if(findMatches())
            {
                fadeSize = 9;
                firstTurn = false;
            } else
            {
                firstTurn = true;
            }
            checkCount();
            if(matchCount == 0)
                spawnPhase = -2;
        }
    }

    /**
     * Called every game frame; acts only when needSpawn is set, no fade runs and nothing is
     * growing.
     */
    public static final void processTurn()
    {
        if(needSpawn && matchCount == 0 && spawnPhase <= 0)
        {
            // Grown balls go on the board; one whose cell the player's move took goes to the cell
            // that ball left. Filling all 81 cells ends the game and stamps secondTimer for the 3
            // s overlay.
            if(spawnPhase == -1)
            {
                for(byte i = 0; i < pendingCount; i += 3)
                    if(board[pendingBalls[i]][pendingBalls[i + 1]] == 0)
                    {
                        board[pendingBalls[i]][pendingBalls[i + 1]] = pendingBalls[i + 2];
                        filledCount++;
                    } else
                    {
                        board[fromCol][fromRow] = pendingBalls[i + 2];
                        filledCount++;
                    }

                if(filledCount == 81)
                {
                    secondTimer = System.currentTimeMillis();
                    gameOver = true;
                    GameData.clickSound.play();
                }
                pendingCount = 0;
                spawnPhase = 0;
            }
            // Placed balls can complete shapes too; they score and fade like a player's match, and
            // the next batch waits for the fade to end.
            if(findMatches())
            {
                fadeSize = 9;
                pendingCount = 0;
            }
            checkCount();
            // Without a match the next batch is chosen at once.
            if(matchCount == 0 && spawnPhase == 0)
                spawnBalls();
            needSpawn = false;
        }
    }

    /**
     * Fire on menu screens. Main menu entries 0 to 5 open screens 8, 5, 9, 4, 12 and 11, and 6
     * exits. In settings it cycles speed 0 to 4 or toggles sound, without a click. Mode select
     * stores the mode and opens skin select; skin select stores the skin and starts the game.
     */
    private static final void activateMenu()
    {
        switch(screen)
        {
        case 2:
            switch(menuIndex)
            {
            case 0:
                setScreen(8);
                break;
            case 1:
                setScreen(5);
                break;
            case 2:
                setScreen(9);
                break;
            case 3:
                setScreen(4);
                break;
            case 4:
                setScreen(12);
                break;
            case 5:
                setScreen(11);
                break;
            case 6:
                IceLinesMidlet.destroyed = true;
                IceLinesMidlet.midlet.destroyApp(true);
                break;
            }
            GameData.clickSound.play();
            break;
        case 4:
            switch(settingIndex)
            {
            case 0:
                speedLevel++;
                if(speedLevel > 4)
                    speedLevel = 0;
                return;
            case 1:
                Sound.soundEnabled = !Sound.soundEnabled;
                return;
            default:
                return;
            }
        case 5:
            gameMode = (byte)modeChoice;
            setScreen(7);
            break;
        case 7:
            skin = (byte)(skinChoice - 1);
            setScreen(3);
            break;
        }
    }

    private static final void deleteSave()
    {
        Utils.deleteSaveFile("LINESRS");
    }

    /**
     * Replaces the store so the game is its only record, number 1 for loadGame. Layout: 81 board
     * bytes column by column, int score, byte mode, byte skin, int seconds, ballsPerTurn colour
     * bytes, short filledCount, byte pendingCount and that many pending bytes. With 4 colours and
     * 12 pending bytes that is 81 + 4 + 1 + 1 + 4 + 4 + 2 + 1 + 12 = 110 bytes.
     */
    public static final void saveGame()
    {
        deleteSave();
        try
        {
            recordStore = RecordStore.openRecordStore("LINESRS", true);
            try
            {
                ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream(1000);
                DataOutputStream output = new DataOutputStream(bytesOutput);
                for(byte col = 0; col < 9; col++)
                {
                    for(byte row = 0; row < 9; row++)
                        output.writeByte(board[col][row]);

                }

                output.writeInt(score);
                output.writeByte(gameMode);
                output.writeByte(skin);
                output.writeInt(elapsedSeconds);
                for(byte i = 0; i < ballsPerTurn; i++)
                    output.writeByte(nextColors[i]);

                output.writeShort(filledCount);
                output.writeByte(pendingCount);
                for(byte i = 0; i < pendingCount; i++)
                    output.writeByte(pendingBalls[i]);

                byte data[] = bytesOutput.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            finally
            {
                recordStore.closeRecordStore();
            }
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
    }

    /**
     * Reads record 1 in saveGame's order into the arrays resetGame made. Colour bytes are read by
     * ballsPerTurn, so the layout only lines up while it has the value used when saving. A missing
     * store throws a RecordStoreException, which is printed and leaves the reset state.
     */
    private static final void loadGame()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("LINESRS", false);
            ByteArrayInputStream bytesInput = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream input = new DataInputStream(bytesInput);
            try
            {
                for(byte col = 0; col < 9; col++)
                {
                    for(byte row = 0; row < 9; row++)
                        board[col][row] = input.readByte();

                }

                score = input.readInt();
                gameMode = input.readByte();
                skin = input.readByte();
                elapsedSeconds = input.readInt();
                for(byte i = 0; i < ballsPerTurn; i++)
                    nextColors[i] = input.readByte();

                filledCount = input.readShort();
                pendingCount = input.readByte();
                for(byte i = 0; i < pendingCount; i++)
                    pendingBalls[i] = input.readByte();

                recordStore.closeRecordStore();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
    }

    /**
     * Left soft key: on menu screens it acts like fire; on the game screen it opens the pause menu
     * or, when open, runs the highlighted item. After game over the highlight starts at 1, since
     * resume is left out.
     */
    private static final void openPauseMenu() {
        switch (screen) {
            case 2:
            case 4:
            case 5:
            case 7:
                activateMenu();
                break;
            case 3:
                if (!inPauseMenu) {
                    inPauseMenu = true;
                    hasSave = false;
                    pauseSwitched = true;
                    if (!gameOver) {
                        pauseIndex = 0;
                    } else {
                        pauseIndex = 1;
                    }
                } else {
                    selectItem();
                }
                break;
        }
    }

    /**
     * Right soft key: closes the pause menu, leaves subscreens for the main menu, or from settings
     * opened in the pause menu goes back to the game.
     */
    private static final void back() {
        switch (screen) {
            case 3:
                if (inPauseMenu) {
                    inPauseMenu = false;
                    dirty = true;
                    // Pushed back 800 ms so the next second ticks about 200 ms after resuming.
                    secondTimer = System.currentTimeMillis() - 800L;
                }
                break;
            case 4:
                if (inPauseMenu) {
                    saveSettings();
                    // Assigned directly, since setScreen(3) would start a new game and wipe the
                    // board.
                    screen = 3;
                    pauseSwitched = true;
                } else {
                    setScreen(2);
                }
                break;
            case 5:
            case 7:
            case 9:
            case 11:
            case 12:
                setScreen(2);
                break;
        }
    }

    /**
     * Draws two rows, speed and sound, each a filled bar with a double frame when highlighted; the
     * rows sit menuFont height + 20 apart.
     */
    private static final void drawSettings(Graphics graphics)
    {
        Utils.setDefaultClip(graphics);
        graphics.setColor(0x636ce3);
        graphics.fillRect(0, 0, 132, 176);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[3], 64, 1, 1, screenBounds, titleFont, 0xffffd0, 0);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[12], 1, 176, 36, screenBounds, labelFont, 0xffffff, 0);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[11], 130, 176, 40, screenBounds, labelFont, 0xffffff, 0);
        int rowY = titleY + 10;
        Utils.setDefaultClip(graphics);
        graphics.setFont(menuFont);
        graphics.setColor(settingIndex != 0 ? 0x202040 : 0x404080);
        graphics.fillRect(12, rowY - 3, 104, menuFont.getHeight() + 6);
        // speedLevel 0 to 4 picks the labels texts[34] to texts[38].
        Utils.drawText(IceLinesMidlet.texts[34 + speedLevel], graphics, 64, rowY, 1, 0xffffff);
        if(settingIndex == 0)
        {
            graphics.setColor(0x404080);
            graphics.drawRect(10, rowY - 5, 108, menuFont.getHeight() + 10);
            graphics.setColor(0x6060d0);
            graphics.drawRect(8, rowY - 7, 112, menuFont.getHeight() + 14);
        }
        rowY += menuFont.getHeight() + 20;
        graphics.setColor(settingIndex != 1 ? 0x202040 : 0x404080);
        graphics.fillRect(12, rowY - 3, 104, menuFont.getHeight() + 6);
        String label = Sound.soundEnabled ? IceLinesMidlet.texts[9] : IceLinesMidlet.texts[10];
        String s = (new StringBuffer()).append(IceLinesMidlet.texts[8]).append(label).toString();
        Utils.drawText(s, graphics, 64, rowY, 1, 0xffffff);
        if(settingIndex == 1)
        {
            graphics.setColor(0x404080);
            graphics.drawRect(10, rowY - 5, 108, menuFont.getHeight() + 10);
            graphics.setColor(0x6060d0);
            graphics.drawRect(8, rowY - 7, 112, menuFont.getHeight() + 14);
        }
        rowY += menuFont.getHeight() + 10;
    }

    /**
     * Up key: previous settings row with wraparound, previous skin with 1 wrapping to 4, or help
     * scrolled up 15 px, stopping at 0.
     */
    private static final void decreaseOption()
    {
        switch(screen)
        {
        case 4:
            prevSetting = settingIndex;
            if(settingIndex > 0)
            {
                settingIndex--;
            } else
            {
                settingIndex = 1;
            }
            break;
        case 7:
            skinChoice--;
            if(skinChoice < 1)
                skinChoice = 4;
            break;
        case 12:
            helpScroll -= 15;
            if(helpScroll < 0)
                helpScroll = 0;
            needRedraw = true;
            break;
        }
    }

    /**
     * Down key: next settings row, next skin with 4 wrapping to 1, or help scrolled down 15 px,
     * clamped at maxScroll.
     */
    private static final void increaseOption()
    {
        switch(screen)
        {
        case 4:
            prevSetting = settingIndex;
            if(settingIndex < 1)
            {
                settingIndex++;
            } else
            {
                settingIndex = 0;
            }
            break;
        case 7:
            skinChoice++;
            if(skinChoice > 4)
                skinChoice = 1;
            break;
        case 12:
            helpScroll += 15;
            if(helpScroll >= maxScroll)
                helpScroll = maxScroll;
            needRedraw = true;
            break;
        }
    }

    /**
     * Frames column modeChoice over the mode picture at x = 4 + 31 * (modeChoice - 1), so mode 3
     * starts at x 66.
     */
    private static final void drawModeSelect(Graphics graphics)
    {
        Utils.setDefaultClip(graphics);
        graphics.setColor(0x636ce3);
        graphics.fillRect(0, 0, 132, 176);
        Utils.drawImageAt(graphics, 3, 0, 0, 0, Utils.screenClip);
        graphics.setFont(smallBoldFont);
        Utils.drawStringWithShadow(graphics, "\u0412\u044b\u0431\u043e\u0440 \u0442\u0438\u043f\u0430 \u0438\u0433\u0440\u044b", 66, 19, 45, screenBounds, titleFont, -1, 0);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[12], 1, 176, 36, screenBounds, labelFont, 0xffffff, 0);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[11], 130, 176, 40, screenBounds, labelFont, 0xffffff, 0);
        graphics.setColor(-1);
        graphics.drawRoundRect(4 + (modeChoice - 1) * 31, 33, 30, 94, 4, 4);
        graphics.drawRoundRect(5 + (modeChoice - 1) * 31, 34, 28, 92, 4, 4);
    }

    /**
     * Frames row skinChoice at y = 34 + 22 * (skinChoice - 1), so skin 2 sits at y 56.
     */
    private static final void drawSkinSelect(Graphics graphics)
    {
        Utils.setDefaultClip(graphics);
        graphics.setColor(0x636ce3);
        graphics.fillRect(0, 0, 132, 176);
        Utils.drawImageAt(graphics, 4, 0, 0, 0, Utils.screenClip);
        graphics.setFont(smallBoldFont);
        Utils.drawStringWithShadow(graphics, "\u0412\u044b\u0431\u043e\u0440 \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u043e\u0432", 66, 19, 45, screenBounds, titleFont, -1, 0);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[12], 1, 176, 36, screenBounds, labelFont, 0xffffff, 0);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[11], 130, 176, 40, screenBounds, labelFont, 0xffffff, 0);
        graphics.setColor(-1);
        graphics.drawRoundRect(6, (skinChoice - 1) * 22 + 5 + 29, 118, 17, 4, 4);
        graphics.drawRoundRect(7, (skinChoice - 1) * 22 + 6 + 29, 116, 15, 4, 4);
    }

    /**
     * needSpawn stays off, so the restored pending balls remain a preview until the next move
     * lands.
     */
    public static final void resumeGame()
    {
        resetGame();
        loadGame();
        needSpawn = false;
        if(gamePhase != 3)
            gamePhase = 3;
    }

    /**
     * Rewrites LISETRS as one record, a speed byte then a sound boolean, in the order loadSettings
     * reads.
     */
    public static final void saveSettings()
    {
        try
        {
            Utils.deleteSaveFile("LISETRS");
            recordStore = RecordStore.openRecordStore("LISETRS", true);
            try
            {
                ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream(1000);
                DataOutputStream output = new DataOutputStream(bytesOutput);
                output.writeByte(speedLevel);
                output.writeBoolean(Sound.soundEnabled);
                byte data[] = bytesOutput.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            catch(RecordStoreException recordstoreexception)
            {
                recordstoreexception.printStackTrace();
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Without the store, openRecordStore with false throws and the defaults stay.
     */
    public static final void loadSettings()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("LISETRS", false);
            ByteArrayInputStream bytesInput = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream input = new DataInputStream(bytesInput);
            speedLevel = input.readByte();
            Sound.soundEnabled = input.readBoolean();
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Lists three rows of rank, name and score, each smallFont height + 2 tall and underlined; a
     * null name shows a dash for the score.
     */
    public static final void drawHiScores(Graphics graphics)
    {
        int rowHeight = smallFont.getHeight() + 2;
        Utils.setDefaultClip(graphics);
        graphics.setColor(0x636ce3);
        graphics.fillRect(0, 0, 132, 176);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[2], 64, 1, 1, screenBounds, titleFont, 0xffffd0, 0);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[11], 130, 176, 40, screenBounds, labelFont, 0xffffff, 0);
        int rowY = titleY + 4;
        Utils.setDefaultClip(graphics);
        graphics.setFont(smallFont);
        for(int i = 0; i < 3; i++)
        {
            Utils.setClipRect(graphics, screenBounds);
            graphics.setColor(-1);
            graphics.drawLine(2, rowY + rowHeight - 3, 130, rowY + rowHeight - 3);
            boolean hasName = hiNames[i] != null;
            Utils.drawTextPlain(Integer.toString(i + 1), graphics, 3, rowY, 0, -1);
            Utils.drawTextPlain(hiNames[i], graphics, 56, rowY, 1, -1);
            String scoreText;
            if(hasName)
                scoreText = Integer.toString(hiScores[i]);
            else
                scoreText = "-";
            Utils.drawTextPlain(scoreText, graphics, 129, rowY, 2, -1);
            rowY += rowHeight;
        }

    }

    /**
     * Reads three UTF name and int score pairs from record 1 of HSRS; without the store the arrays
     * keep their values.
     */
    public static final void loadHighScores()
    {
        if(Utils.checkSaveFile("HSRS"))
        {
            try
            {
                recordStore = RecordStore.openRecordStore("HSRS", false);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                for(int i = 0; i < 3; i++)
                {
                    hiNames[i] = input.readUTF();
                    hiScores[i] = input.readInt();
                }

            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            try
            {
                if(recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception)
            {
                recordstoreexception.printStackTrace();
            }
        }
    }

    /**
     * Serialises all three entries first, then replaces the store with one record holding them.
     */
    public static final void saveHighScores()
    {
        try
        {
            ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytesOutput);
            for(int i = 0; i < 3; i++)
            {
                output.writeUTF(hiNames[i]);
                output.writeInt(hiScores[i]);
            }

            Utils.deleteSaveFile("HSRS");
            try
            {
                recordStore = RecordStore.openRecordStore("HSRS", true);
                recordStore.addRecord(bytesOutput.toByteArray(), 0, bytesOutput.size());
            }
            catch(RecordStoreException recordstoreexception)
            {
                recordstoreexception.printStackTrace();
            }
            try
            {
                if(recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception1)
            {
                recordstoreexception1.printStackTrace();
            }
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Shows the typed name with a blinking cursor above a 4 by 8 letter grid taken from texts[17].
     * Unless dirty, only the selected and previously selected cells are repainted. With no rank it
     * returns to the menu at once.
     */
    private static final void drawNameEntry(Graphics graphics)
    {
        if(pathStep == -1)
        {
            setScreen(2);
            return;
        }
        if(dirty)
        {
            Utils.setDefaultClip(graphics);
            graphics.setColor(0x636ce3);
            graphics.fillRect(0, 0, 132, 176);
            Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[12], 1, 176, 36, screenBounds, labelFont, 0xffffff, 0);
            Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[18], 130, 176, 40, screenBounds, labelFont, 0xffffff, 0);
        }
        Utils.setDefaultClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(20, 1, 88, 19);
        Utils.drawStringWithShadow(graphics, playerName, 64, 2, 1, screenBounds, smallFont, 0xd0d0ff, 0x202040);
        int cursorX = 64 + graphics.getFont().stringWidth(playerName) / 2 + 1;
        int cursorY = 1 + graphics.getFont().getHeight() - 3;
        // blinkTimer cycles 0 to 14; the cursor line shows for 8 to 14, seven frames out of
        // fifteen.
        if(blinkTimer++ > 7)
            graphics.drawLine(cursorX, 3, cursorX, cursorY);
        if(blinkTimer > 14)
            blinkTimer = 0;
        if(needRedraw)
        {
            Utils.setDefaultClip(graphics);
            int rowY = 31;
            String letters = IceLinesMidlet.texts[17];
            int charIndex = 0;
            for(int row = 0; row < 4; row++)
            {
                for(int col = 0; col < 8; col++)
                {
                    String ch = String.valueOf(letters.charAt(charIndex++));
                    Utils.setClipRect(graphics, screenBounds);
                    // Cell centres spread over 124 px in ninths: column 0 at x 15, column 7 at x
                    // 112.
                    int cx = 2 + (124 * (col + 1)) / 9;
                    if(col == nameCol && row == nameRow)
                    {
                        graphics.setColor(0x6060d0);
                        graphics.drawRect(cx - 7, rowY - 10, 14, 18);
                        graphics.setColor(0x404080);
                        graphics.fillRect(cx - 6, rowY - 9, 12, 16);
                        Utils.drawStringWithShadow(graphics, ch, cx, rowY, 3, screenBounds, smallFont, 0xffffff, 0);
                    } else
                    if(col == prevNameCol && row == prevNameRow || dirty)
                    {
                        graphics.setColor(0x636ce3);
                        graphics.drawRect(cx - 7, rowY - 10, 14, 18);
                        graphics.fillRect(cx - 7, rowY - 10, 14, 18);
                        Utils.drawStringWithShadow(graphics, ch, cx, rowY, 3, screenBounds, smallFont, 0xffffff, 0);
                    }
                }

                rowY += smallFont.getHeight() + 1;
            }

            // Back on the last row, where a '<' near cell 31 marks the delete cell.
            rowY -= smallFont.getHeight() + 1;
            Utils.drawStringWithShadow(graphics, "<", 109, rowY, 3, screenBounds, smallFont, 0xffffff, 0);
            needRedraw = false;
        }
        dirty = false;
        prevNameCol = nameCol;
        prevNameRow = nameRow;
    }

    /**
     * The right soft key stores the name at the rank in pathStep and returns to the menu; other
     * keys move the grid selection with wraparound, add the selected letter or delete one.
     */
    private static final void handleNameInput(int keyCode)
    {
        if(isKeyAction(keyCode, 6))
        {
            // Entries from slot 1 down to the rank move one slot lower, dropping the old slot 2.
            // Example rank 0: slot 1 goes to 2, slot 0 to 1, then slot 0 takes the name.
            for(int j = 1; j >= pathStep; j--)
            {
                hiNames[j + 1] = hiNames[j];
                hiScores[j + 1] = hiScores[j];
            }

            hiNames[pathStep] = playerName;
            hiScores[pathStep] = score;
            saveHighScores();
            setScreen(2);
        }
        if(isKeyAction(keyCode, 0))
        {
            if(nameCol > 0)
                nameCol--;
            else
                nameCol = 7;
        } else
        if(isKeyAction(keyCode, 1))
        {
            if(nameCol < 7)
                nameCol++;
            else
                nameCol = 0;
        } else
        if(isKeyAction(keyCode, 2))
        {
            if(nameRow > 0)
                nameRow--;
            else
                nameRow = 3;
        } else
        if(isKeyAction(keyCode, 3))
        {
            if(nameRow < 3)
                nameRow++;
            else
                nameRow = 0;
        } else
        if(isKeyAction(keyCode, 4) || isKeyAction(keyCode, 5))
        {
            String letters = IceLinesMidlet.texts[17];
            // The grid index runs row by row: row 2, column 3 is letter 19.
            int index = nameCol + nameRow * 8;
            // The last cell of the letter grid deletes a character
            if(index == 31)
            {
                if(playerName.length() > 0)
                {
                    needRedraw = true;
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
            } else
            if(playerName.length() < 5)
            {
                needRedraw = true;
                playerName = (new StringBuffer()).append(playerName).append(letters.charAt(index)).toString();
            }
        }
        // Key code -8 also deletes the last character.
        if(keyCode == -8 && playerName.length() > 0)
        {
            needRedraw = true;
            playerName = playerName.substring(0, playerName.length() - 1);
        }
        // A move of the grid selection triggers the partial repaint.
        if(nameCol != prevNameCol || nameRow != prevNameRow)
        {
            needRedraw = true;
            nameCursorTime = System.currentTimeMillis();
        }
    }

    /**
     * Upper bound speedLevel + 3, so higher speeds bring more colours; speed 4 reaches 7, the
     * number of sprites per skin.
     */
    private static final void rollNextColors()
    {
        for(int i = 0; i < ballsPerTurn; i++)
            nextColors[i] = (byte)Utils.randomInt(1, speedLevel + 3);

    }

    /**
     * Draws the credits screen: title, then headings and text lines at fixed vertical steps.
     */
    private static final void drawAbout(Graphics graphics)
    {
        Utils.setDefaultClip(graphics);
        graphics.setColor(0x636ce3);
        graphics.fillRect(0, 0, 132, 176);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[5], 66, 0, 1, screenBounds, titleFont, 0xffffd0, 0);
        Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[11], 130, 176, 40, screenBounds, labelFont, 0xffffff, 0);
        int y = 15;
        Utils.drawTitle(IceLinesMidlet.texts[20], graphics, 66, y, 1, 0xff0000);
        y += 15;
        Utils.drawText(IceLinesMidlet.texts[21], graphics, 66, y, 1, -1);
        y += 12;
        Utils.drawText(IceLinesMidlet.texts[22], graphics, 66, y, 1, -1);
        y += 17;
        Utils.drawTitle(IceLinesMidlet.texts[23], graphics, 66, y, 1, 0xff0000);
        y += 15;
        Utils.drawText(IceLinesMidlet.texts[24], graphics, 66, y, 1, -1);
        y += 13;
        Utils.drawText(IceLinesMidlet.texts[25], graphics, 66, y, 1, -1);
        y += 23;
        Utils.drawTitle("(C) Adapt to X65:", graphics, 66, y, 1, 0xff0000);
        y += 13;
        Utils.drawText("snowfox [NX]", graphics, 66, y, 1, -1);
        y += 13;
        Utils.drawText("snowfox@mail.example", graphics, 66, y, 1, -1);
    }

    private static final void drawHelp(Graphics graphics)
    {
        if(needRedraw)
        {
            int yPos = 32 - helpScroll + 4;
            Utils.setDefaultClip(graphics);
            graphics.setColor(0x636ce3);
            graphics.fillRect(0, 0, 132, 176);
            Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[4], 64, 1, 1, screenBounds, titleFont, 0xffffd0, 0);
            Utils.drawStringWithShadow(graphics, IceLinesMidlet.texts[11], 130, 176, 40, screenBounds, labelFont, 0xffffff, 0);
            if(helpScroll > 0)
            {
                graphics.setFont(smallBoldFont);
                Utils.drawText("\u0432\u0432\u0435\u0440\u0445", graphics, 64, 20, 1, 0xffff00);
            }
            if(helpScroll < maxScroll)
            {
                graphics.setFont(smallBoldFont);
                Utils.drawText("\u0432\u043d\u0438\u0437", graphics, 64, 154, 9, 0xffff00);
            }
            graphics.setFont(listFont);
            graphics.setColor(0x3b47e2);
            graphics.fillRect(5, 32, 122, 112);
            graphics.setColor(0);
            graphics.drawRect(5, 32, 122, 112);
            graphics.setClip(5, 34, 122, 108);
            for(int j = 0; j <= helpLast; j++)
            {
                if(yPos >= 22 && yPos <= 158)
                    Utils.drawText(helpLines[j], graphics, 66, yPos, 1, -1);
                yPos += lineHeight;
            }
            needRedraw = false;
        }
    }

    /**
     * Clears held directions so no auto-repeat carries over, and forces full redraws.
     */
    protected void showNotify()
    {
        dirty = true;
        needRedraw = true;
        moveDir = 0;
        rowDir = 0;
        super.showNotify();
    }

    /**
     * Hiding the canvas mid-game opens the pause menu and marks it so resuming takes back a
     * second.
     */
    protected void hideNotify()
    {
        if(screen == 3 && !gameOver)
        {
            inPauseMenu = true;
            pausedByHide = true;
            pauseSwitched = true;
        }
        super.hideNotify();
    }

    /**
     * Items sit 20 px apart from y 25 inside a box; the save item is left out once saved. The
     * selected item gets a ball sprite of the current skin on each side.
     */
    private static final void drawPauseMenu(Graphics graphics)
    {
        Utils.setDefaultClip(graphics);
        graphics.setColor(0x404ce6);
        graphics.fillRect(10, 10, 108, 86);
        graphics.setColor(0);
        graphics.drawRect(10, 10, 108, 86);
        graphics.setFont(smallFont);
        int y = 25;
        for(int i = 0; i < pauseItems.length; i++)
        {
            Utils.setDefaultClip(graphics);
            if(!gameOver && (i != 1 || !hasSave))
                Utils.drawTextPlain(pauseItems[i], graphics, 64, y + 1, 5, -1);
            if(pauseIndex == i && !gameOver)
            {
                int halfWidth = graphics.getFont().stringWidth(pauseItems[i]) / 2;
                graphics.setColor(0xff0000);
                if(i != 1 || !hasSave)
                    Utils.drawSpriteAt(graphics, 1000 + 7 * skin + i + 1, 64 - halfWidth - 3, y - 1, 6, Utils.screenClip);
                if(i != 1 || !hasSave)
                    Utils.drawSpriteAt(graphics, 1000 + 7 * skin + i + 1, 64 + halfWidth + 3, y - 1, 4, Utils.screenClip);
            }
            y += 20;
        }

    }
}
