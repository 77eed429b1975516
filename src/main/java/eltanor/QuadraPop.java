/*
 * Runs a falling-pair puzzle game on a 6-column by 11-row board, along with its menus, settings,
 * high-score entry and animated backgrounds, all from one MIDlet that keeps its state in static
 * fields. The constructor reads the application properties, loads the packed images, sizes the
 * board for the screen class and picks the first screen. startApp shows the canvas and starts the
 * worker threads, whose run loop passes each key to handleKey or queueKey and then asks the canvas
 * to render, about every 40 ms. screenState selects both the key handler and the draw method used
 * by paint, and stateChanged tells a draw method to do its one-time setup. During play, paintGame
 * moves the pair, lands blocks through moveBlock and placeBlock, clears groups of four or more
 * found by collectConnected, lets loose blocks fall and chains again, and spawnNextPair ends the
 * game when the spawn cells are full.
 */
package eltanor;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.Locales;
import unnamed.Monster;
import unnamed.TextTable;

/**
 * Holds the whole game as static state; the single instance acts as the MIDlet and as the Runnable
 * that both threads execute.
 */
public class QuadraPop extends MIDlet implements Runnable
{
	/**
	 * Set by the constructor. startThreads hands it to both threads as their Runnable, and run
	 * waits on its monitor to pace each loop.
	 */
	private static QuadraPop instance;

	public static GameScreen canvas;

	// Locale text and stored settings
	public static TextTable textTable;

	/**
	 * Selects the active screen in handleKey and paint: 1 main menu, 2 high scores, 3 reset
	 * confirmation, 4 options, 5 help text, 6 controls, 7 game over, 8 name entry, 9 splash, 10
	 * info menu, 11 language choice, 13 screen-size message.
	 */
	public static int screenState;
	/**
	 * Raised whenever screenState changes. Each draw method does its one-time setup while it is
	 * set and then clears it, and handleKey drops keys until then, so no key acts on a screen that
	 * has not been prepared yet.
	 */
	public static boolean stateChanged = true;

	// Set after a new high score was entered, until the score list is left
	private static boolean showingNewScore = false;

	// General menu item and selection variables
	public static String[] items = new String[5];
	/**
	 * Text of the selected main menu item. handleMainMenu matches it against TextTable texts and
	 * against items with equals.
	 */
	public static String option;
	/**
	 * Options row that has focus: 0 start level, 1 language, 2 sound. drawInfoMenu also resets it
	 * to 0.
	 */
	public static short optionIndex;
	/**
	 * Selected info menu entry, holding one of the two strings returned by TextTable.text(15) or
	 * text(5).
	 */
	public static String infoOption;
	/**
	 * Language code being chosen on the language and options screens. drawSettings and drawSplash
	 * save and apply it once it differs from language.
	 */
	public static String selectedLanguage;

	/**
	 * centerX and halfWidth are derived from width and originX in the constructor; every layout
	 * here is built from these values.
	 */
	public static int centerX;
	public static int width;
	public static int height;
	public static int halfWidth;
	public static int originX;
	public static int originY;

	// General purpose fonts
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Font and line height used by every text layout here. A fontHeight of 10 or less switches
	 * menus to 2-pixel item spacing.
	 */
	public static Font font;
	public static int fontHeight;

	/**
	 * Game loop thread. run keeps looping only while the current thread is this one, so
	 * stopThreads ends the loop by nulling the field, and volatile makes that change visible to
	 * the running thread.
	 */
	private static volatile Thread gameThread = null;

	// Number of frames the loading screen stays up
	private static int splashTicks = 4;

	/**
	 * Starting level 1..9, chosen in options and stored through TextTable; startGame copies it
	 * into speedLevel.
	 */
	private static int startLevel;
	/**
	 * Working copy of the level while the options screen is open; drawSettings seeds it from
	 * startLevel on entry.
	 */
	private static int tempLevel;
	/**
	 * Sound setting index. With multipleSounds, 0 is silent, 1 plays tunes and chain sounds, 2
	 * plays only tunes and 3 only chain sounds. Without it, 1 plays tunes and 2 plays chain
	 * sounds, the latter only when wav is supported.
	 */
	public static int sound = 0;
	/**
	 * Working copy of sound on the options screen, cycled by handleOptionsKey.
	 */
	private static int tempSound = 0;

	/**
	 * Fill color of boxes and tags, chosen by theme in the constructor.
	 */
	public static int panelColor;
	public static int frameColor;

	/**
	 * Highlighted cell of the name-entry grid: one of A..Z, or "_", which enters a space.
	 */
	public static String currentLetter = "A";
	/**
	 * Name typed so far; handleNameKey caps it at 5 characters.
	 */
	private static String playerName = "";

	/**
	 * True while paintGame owns the frame. run then passes keys to queueKey instead of handleKey.
	 */
	public static boolean gameRunning = false;
	/**
	 * True when no game can be resumed. loadMenuItems then leaves out the resume item, and
	 * showMenu sends a finished game to name entry or to game over.
	 */
	public static boolean gameOver = true;

	public static int score = 0;

	/**
	 * Wrapped help text built by prepareHelp and read by handleScrollKey and drawHelpPage.
	 */
	private static Vector helpLines;
	private static Vector messageLines;
	/**
	 * First help line on screen. handleScrollKey keeps it between 0 and size minus
	 * helpLinesPerPage and resets it when the help screen is left.
	 */
	private static int helpOffset = 0;
	private static int helpLinesPerPage;
	private static int maxBoxWidth;
	private static int maxBoxHeight;

	/**
	 * Stored language code, or null on a first start. Null sends startup to the language screen
	 * and hides that screen's back key.
	 */
	public static String language;

	/**
	 * 1-based rank of the score just entered, or 0 when there is none; drawScores flashes that
	 * row.
	 */
	private static int newScoreRank = 0;
	private static final int[] highlightColors = {0, 255, 24831, 5221117, 65535, 12582911, 13756670, 13750737, 8421504,
			6381921};
	/**
	 * Position in highlightColors. highlightTick counts 0..2, so each color lasts three drawn
	 * frames.
	 */
	private static int highlightIndex = 0;
	private static int highlightTick = 0;

	/**
	 * 0..3 from QP-GameTheme: OCEAN gives 0, ABSTRACT 1, ROBOTIC 2 and anything else 3. Most
	 * layout offsets branch on it.
	 */
	public static byte theme;
	/**
	 * Screen class flags. The constructor tests tiny, small, medium and short in that order and
	 * treats anything else as large.
	 */
	public static boolean shortScreen = false;
	public static boolean altLayout = false;
	public static boolean mediumScreen = false;
	public static boolean smallScreen = false;
	public static boolean tinyScreen = false;

	/**
	 * Thirty slots filled from /images.bin and /images2.bin. Slot 0 is the menu background, 2 and
	 * 3 the sprite strips, 8 to 11 box pieces, 12 the game background, 13 to 16 the board border,
	 * 24 the next-pair strip, and 25 and 26 the digit strips.
	 */
	public static Image[] images;

	private static int boardWidth;
	private static int boardHeight;

	/**
	 * charWrap makes wrapText break between any two characters. The Chinese flags pick HUD offsets
	 * and the pre-rendered titles.
	 */
	public static boolean charWrap = false;
	public static boolean simplifiedChinese = false;
	public static boolean traditionalChinese = false;
	public static boolean chineseLocale;

	/**
	 * Set once a file other than /images.bin is loaded; after that, loadImages does nothing.
	 */
	private static boolean secondImagesLoaded = false;

	/**
	 * Set from QP-AdditionalJadEntry. Each of these flags adds 10 splash frames and moves most
	 * text one pixel down.
	 */
	public static boolean isM600 = false;
	public static boolean isP990 = false;
	public static boolean isW950 = false;

	/**
	 * Keeps startApp from starting threads and showing the canvas more than once.
	 */
	private static boolean started = false;

	/**
	 * Index into languageNames and TextTable.languageCodes on the options screen.
	 */
	private static int languageIndex;
	private static String[] languageNames;

	/**
	 * Cell size in pixels, from 12 to 30 by screen class. Blocks move and align in multiples of
	 * it.
	 */
	public static int blockSize;
	/**
	 * One of the speed tables, in 1/32 pixel per frame. Index 0 is the fast drop used after a
	 * landing, for the drop item and for falling chain blocks; indexes 1..9 are the level speeds.
	 */
	private static int[] speedTable;
	private static final int[] SMALL_SPEEDS = {140, 12, 17, 22, 27, 32, 37, 42, 47, 52};
	private static final int[] MEDIUM_SPEEDS = {233, 20, 28, 37, 45, 53, 62, 70, 78, 87};
	private static final int[] LARGE_SPEEDS = {350, 30, 42, 55, 67, 80, 92, 105, 117, 130};
	/**
	 * Current fall step in 1/32 pixels. A value equal to speedTable[0] means fast drop, which also
	 * blocks control of the pair.
	 */
	public static int dropSpeed;

	public static Random random = new Random();

	/**
	 * Last gameplay key from queueKey, or -1 for none. applyPendingKey uses and clears it at most
	 * once per frame.
	 */
	private static int pendingKey = -1;

	// Board cells, 6 columns of 11 rows
	public static Monster[] board = new Monster[66];
	/**
	 * Next pair, shown by drawNextPair. spawnNextPair moves it into play and creates a new one.
	 */
	public static Monster[] spareBlocks = new Monster[2];
	/**
	 * Single falling block that sometimes replaces a pair; pairActive is false while it falls.
	 */
	public static Monster dropItem;
	/**
	 * Pair in play. Left is the pivot, and rotation gives where the right block sits: 0 to the
	 * right of it, 1 below, 2 to the left, 3 above.
	 */
	public static Monster pairLeft;
	public static Monster pairRight;
	public static int rotation;
	public static boolean pairActive;
	/**
	 * Up to 30 (column, row) pairs from collectConnected. The first -1 column ends the list, so
	 * clearVisited must run before each new search.
	 */
	public static int[] visited = new int[60];
	/**
	 * Chain step, starting at 1. It is raised once per clearing step and used as the score
	 * multiplier; lastChainLevel records the step already handled, which lets paintGame tell which
	 * phase comes next.
	 */
	public static int chainLevel = 1;
	public static int lastChainLevel;
	/**
	 * Effect objects that paintGame moves and draws. They are dropped when they leave the board
	 * top (theme 0) or reach state 4.
	 */
	public static Monster[] particles = new Monster[60];
	/**
	 * Blocks lifted off the board to fall after a clear. Entries 0..clearingCount-1 are in use,
	 * and each becomes null once it is placed.
	 */
	public static Monster[] clearing = new Monster[60];
	public static int clearingCount = 0;
	/**
	 * Level 1..9. It indexes speedTable and multiplies points, and addScore only ever raises it.
	 */
	public static int speedLevel = 1;

	// First background sprite, positions in 1/32 pixels
	private static int spriteAX;
	private static int spriteAY;
	private static boolean spriteAActive;
	private static int spriteAFrames;
	private static int spriteAWidth;
	private static int spriteAHeight;
	/**
	 * Base speeds and per-step increments in 1/32 pixel per frame; each spawn adds 0 to 2 steps.
	 */
	private static int spriteASpeedX;
	private static int spriteASpeedXStep;
	private static int spriteAVelX;
	private static int spriteASpeedY;
	private static int spriteASpeedYStep;
	private static int spriteAVelY;
	/**
	 * Frames per animation frame. A spawn subtracts its speed steps, so faster sprites also
	 * animate faster.
	 */
	private static int spriteADelay;
	private static int spriteADelayStep;
	private static int spriteAFrameDelay;
	private static int spriteAFrame;
	private static int spriteATick;
	/**
	 * Theme 2 frames left before the sprite halts and plays its animation once.
	 */
	private static int spriteAPause;
	private static boolean spriteAStopped;
	private static boolean spriteAResumed;
	private static boolean spriteAMirrored;

	// Second background sprite, positions in 1/32 pixels
	private static int spriteBX;
	private static int spriteBY;
	private static int spriteBRow;
	private static boolean spriteBActive;
	private static int spriteBFrames;
	private static int spriteBWidth;
	private static int spriteBHeight;
	private static int spriteBSpeed;
	private static int spriteBSpeedStep;
	private static int spriteBVelY;
	private static int spriteBDelay;
	private static int spriteBDelayStep;
	private static int spriteBFrameDelay;
	private static int spriteBFrame;
	private static int spriteBTick;
	/**
	 * Theme 0 horizontal sway speed. Each frame spriteBSwingStep pulls it toward spriteBCenterX.
	 */
	private static int spriteBSwing;
	private static int spriteBCenterX;
	private static int spriteBSwingStep;
	/**
	 * Theme 2 start points in pixels, five per screen class, set in initSpriteB.
	 */
	private static int[][] spriteBPath;

	/**
	 * needsBackground repaints the whole game screen once, needsScoreRedraw repaints the score
	 * area and needsHudRedraw the next-pair box.
	 */
	private static boolean needsBackground = true;
	private static boolean needsScoreRedraw = true;
	private static boolean needsHudRedraw = true;

	/**
	 * Board top-left corner in pixels. spawnX is the left edge of column 2 and spawnY one cell
	 * above row 0.
	 */
	public static int boardX;
	public static int boardY;
	public static int spawnX;
	public static int spawnY;

	/**
	 * Popup log of (chainLevel, points) pairs, written by addScore and emptied when clearDelay
	 * runs out.
	 */
	private static int[] scoreLog = new int[25];
	public static int scoreLogCount;
	/**
	 * Frames left to show popups before play goes on; addScore sets it to 9.
	 */
	public static int clearDelay;

	/**
	 * Set by addScore when the setting includes chain sounds. paintGame plays one chain sound and
	 * clears it.
	 */
	private static boolean playLevelSound = false;

	/**
	 * Reads the descriptor properties, then loads images, builds the canvas and TextTable, sizes
	 * the board, reads the stored level, sound and language, and picks the first screen.
	 * QP-UseMultipleSounds, QP-GameTheme, QP-AdditionalJadEntry, QP-Languages and
	 * QP-CheckScreenSize must be present, because equals or indexOf is called on them directly.
	 */
	public QuadraPop()
	{
		instance = this;

		GameScreen.multipleSounds = getAppProperty("QP-UseMultipleSounds").equals("Y");
		// The theme also fixes panelColor for every box.
		String s = getAppProperty("QP-GameTheme");
		int color;
		// Set theme
		if (s.equals("OCEAN"))
		{
			theme = 0;
			color = 6723661;
		}
		else if (s.equals("ABSTRACT"))
		{
			theme = 1;
			color = 10691364;
		}
		else if (s.equals("ROBOTIC"))
		{
			theme = 2;
			color = 12764881;
		}
		else
		{
			theme = 3;
			color = 16749869;
		}
		panelColor = color;
		// Monster tunes itself again for this theme and screen size
		Monster.initialized = true;

		s = getAppProperty("QP-AdditionalJadEntry");
		// Only one of the three device flags can be set.
		if (s.equals("M600"))
		{
			isM600 = true;
			splashTicks += 10;
		}
		else if (s.equals("P990"))
		{
			isP990 = true;
			splashTicks += 10;
		}
		else if (s.equals("W950"))
		{
			isW950 = true;
			splashTicks += 10;
		}

		// Retrieve list of supported languages from the Application Descriptor (JAD)
		s = getAppProperty("QP-Languages");
		// Room for at most 50 language codes.
		String[] temp = new String[50];
		int count = 0;
		int index;

		// Splits the comma list. "en,de,zh-CN" gives en and de here and zh-CN after the loop, so
		// count is 3.
		for (; (index = s.indexOf(',')) != -1; s = s.substring(index + 1))
		{
			temp[count++] = s.substring(0, index);
		}

		// Add the last item after the last comma
		temp[count++] = s;

		TextTable.languageCodes = new String[count];
		System.arraycopy(temp, 0, TextTable.languageCodes, 0, count);

		// Check if a Chinese locale was supplied with the JAD file
		for (int i = 0; i < count && !chineseLocale; i++)
		{
			// chineseLocale ends up true when any code starts with zh-, because the loop stops at
			// the first one. zh-CN or zh-TW also sets the matching script flag.
			if (TextTable.languageCodes[i].startsWith("zh-"))
			{
				chineseLocale = true;
				if (TextTable.languageCodes[i].equals("zh-CN"))
				{
					simplifiedChinese = true;
				}
				else if (TextTable.languageCodes[i].equals("zh-TW"))
				{
					traditionalChinese = true;
				}
			}
			else
			{
				chineseLocale = false;
			}
		}

		// Associate each language with its text ID
		TextTable.languageTextIds = new int[count];

		for (int i = 0; i < count; i++)
		{
			String code = TextTable.languageCodes[i];
			int j = 0;
			// Only the first two letters are matched, so each code needs at least two characters;
			// "de-AT" maps to the entry for "de".
			while (j < Locales.localeIds.length && !code.substring(0, 2).equals(Locales.languages[j]))
			{
				j++;
			}

			if (j < Locales.localeIds.length)
			{
				TextTable.languageTextIds[i] = Locales.localeIds[j];
			}
			else
			{
				// An unmatched code keeps text ID 0.
				System.out.println("no text ID found for language: " + code);
			}
		}

		s = getAppProperty("QP-StylusSupport");
		// Unlike the other properties, a missing QP-StylusSupport just means no stylus.
		GameScreen.stylusSupport = s != null && s.trim().toUpperCase().equals("Y");

		// Load interface graphics
		loadImages("/images.bin");

		// Created after loadImages. halfWidth, centerX and the board layout below read width and
		// originX as they stand after this call.
		canvas = new GameScreen(instance);
		textTable = new TextTable();

		// Clear all particles
		for (int i = 0; i < 60; i++)
		{
			particles[i] = null;
		}

		halfWidth = width >> 1;
		centerX = originX + (width >> 1);

		int boxHeight;
		// Board layout per screen class: cell size, speed table, board origin, and the widest and
		// tallest menu box. For example, a medium screen gets 20-pixel cells, so the board is 120
		// by 200 pixels and spawnX is boardX + 40.
		if (tinyScreen)
		{
			blockSize = 12;
			speedTable = SMALL_SPEEDS;
			boardY = originY + (theme == 1 ? 3 : 0);
			boardX = originX + 12;
			maxBoxWidth = 130;
			boxHeight = 130;
		}
		else if (smallScreen)
		{
			if (theme == 3)
			{
				boardY = originY + 0;
				boardX = originX + 0;
				blockSize = 14;
			}
			else
			{
				boardY = originY + 10;
				boardX = originX + 12;
				blockSize = 12;
			}
			speedTable = SMALL_SPEEDS;
			maxBoxWidth = 130;
			boxHeight = 130;
		}
		else if (mediumScreen)
		{
			boardX = originX + (theme == 3 ? 3 : 2);
			blockSize = 20;
			speedTable = MEDIUM_SPEEDS;
			boardY = originY;
			maxBoxWidth = 140;
			boxHeight = 180;
		}
		else if (shortScreen)
		{
			boardX = originX + 8;
			blockSize = 24;
			speedTable = MEDIUM_SPEEDS;
			boardY = originY;
			maxBoxWidth = 180;
			boxHeight = 210;
		}
		else
		{
			boardX = originX + 3;
			blockSize = 30;
			speedTable = LARGE_SPEEDS;
			boardY = 0;
			maxBoxWidth = 180;
			boxHeight = 240;
		}
		maxBoxHeight = boxHeight;

		boardWidth = blockSize * 6;
		boardHeight = blockSize * 10;
		spawnX = boardX + (blockSize << 1);
		spawnY = boardY - blockSize;

		// Without wav support, chain sounds and the multiple-sound options are turned off.
		if (Manager.getSupportedProtocols("audio/x-wav").length == 0)
		{
			GameScreen.wavEnabled = false;
			GameScreen.multipleSounds = false;
		}

		// Unreadable stored settings fall back to level 1 and sound 1.
		try
		{
			startLevel = TextTable.loadStartLevel();
			sound = TextTable.loadSoundIndex();
		}
		catch (Exception e)
		{
			startLevel = 1;
			sound = 1;
		}

		// A drop item exists before any game, so dropItem is never null when paintGame or
		// spawnNextPair reads it.
		dropItem = new Monster(1, 0);

		// A failure while reading or applying the language leaves language null, which leads to
		// the language screen.
		try
		{
			language = TextTable.loadLang();
			if (language != null)
			{
				TextTable.applyLanguage(language);
			}
		}
		catch (Exception e)
		{
			language = null;
		}

		// First screen: 13 when QP-CheckScreenSize is not N, the screen is not short and its size
		// differs from images[0]; otherwise 11 when no language is stored, and otherwise 9 for the
		// splash.
		screenState = !getAppProperty("QP-CheckScreenSize").equals("N") && !shortScreen
				&& (width != images[0].getWidth() || height != images[0].getHeight()) ? 13 : language == null ? 11 : 9;

		stateChanged = true;
	}

	/**
	 * Saves progress and stops sounds and threads before notifying the platform. Screen 13 skips
	 * stopAllSounds because that state never passes the splash, where sounds are set up.
	 */
	public void destroyApp(boolean unconditional)
	{
		TextTable.saveProgress();

		if (screenState != 13)
		{
			GameScreen.stopAllSounds();
		}

		stopThreads();
		notifyDestroyed();
	}

	public void pauseApp()
	{
	}

	/**
	 * Runs its body only once. It picks resume or new game as the default option, shows the
	 * canvas, starts the threads and asks for a first frame; later calls after a pause change
	 * nothing.
	 */
	public void startApp()
	{
		if (!started)
		{
			started = true;

			option = TextTable.text(gameOver ? 25 : 35);

			Display.getDisplay(this).setCurrent(canvas);
			startThreads();
			canvas.render();
		}
	}

	/**
	 * Creates a game thread and a sound thread only where the reference is null, so after
	 * stopThreads it starts fresh ones and otherwise does nothing. Both threads run this MIDlet's
	 * run method.
	 */
	private static synchronized void startThreads()
	{
		if (gameThread == null)
		{
			gameThread = new Thread(instance);
			gameThread.start();
		}

		if (GameScreen.soundThread == null)
		{
			GameScreen.soundThread = new Thread(instance);
			GameScreen.soundThread.start();
		}
	}

	/**
	 * Ends both loops at their next check, since each loop compares the current thread with these
	 * references.
	 */
	private static synchronized void stopThreads()
	{
		gameThread = null;
		GameScreen.soundThread = null;
	}

	/**
	 * Both threads enter here. The sound thread loops while soundOn is set and it is still
	 * GameScreen.soundThread. After that, or when there is no sound thread, it falls into the game
	 * loop, fails the check at once and ends. Each loop aims at 40 ms per pass (25 per second),
	 * and yields instead of waiting when a pass ran long.
	 */
	public void run()
	{
		// Compared with gameThread and GameScreen.soundThread to decide which loop this thread
		// runs and when it must stop.
		Thread current = Thread.currentThread();

		if (GameScreen.soundOn)
		{
			while (current == GameScreen.soundThread)
			{
				long now = System.currentTimeMillis();

				GameScreen.playPending();

				synchronized (this)
				{
					long elapsed = System.currentTimeMillis() - now;

					try
					{
						if (elapsed < 40L)
						{
							wait(40L - elapsed);
						}
						else
						{
							Thread.yield();
						}
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}

		canvas.selecting = true;

		while (current == gameThread)
		{
			long now = System.currentTimeMillis();

			// Process any pending user key
			if (gameRunning)
			{
				// During play the key is only stored for paintGame. Otherwise it is handled at
				// once. pendingAction is cleared every frame, so a key that is not used is lost.
				queueKey(GameScreen.pendingAction);
			}
			else
			{
				handleKey(GameScreen.pendingAction);
			}
			GameScreen.pendingAction = -1;

			canvas.render();

			synchronized (this)
			{
				long elapsed = System.currentTimeMillis() - now;

				try
				{
					if (elapsed < 40L)
					{
						wait(40L - elapsed);
					}
					else
					{
						Thread.yield();
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * Makes the menu tune, sound 5, match the sound setting. Settings without tunes stop every
	 * sound; settings with tunes start sound 5 unless it is already playing.
	 */
	private static void updateMenuMusic()
	{
		if (GameScreen.multipleSounds && (sound == 0 || sound == 3) || !GameScreen.multipleSounds && (sound == 0 || sound == 2))
		{
			GameScreen.stopAllSounds();
			return;
		}

		// Because it restarts only when sound 5 is not STARTED, the tune is not restarted each
		// time drawMainMenu calls this on entering the menu.
		if ((GameScreen.multipleSounds && (sound == 1 || sound == 2) || !GameScreen.multipleSounds && sound == 1)
				&& (GameScreen.currentSound == null || GameScreen.sounds[5].getState() != Player.STARTED))
		{
			GameScreen.stopAllSounds();
			GameScreen.queueSound(5);
		}
	}

	/**
	 * Routes a key to the handler for screenState. The handlers read 0 as select, 1 and 6 as back,
	 * 2 as up, 3 as down, 4 as left, 5 as right and 7 as delete; -1 means no key.
	 */
	public final void handleKey(int keyPressed)
	{
		// On the screen-size message any key exits, even before stateChanged is cleared.
		if (screenState == 13)
		{
			if (keyPressed != -1)
			{
				destroyApp(true);
			}
			return;
		}

		// Keys are dropped while the new screen has not drawn its first frame yet.
		if (keyPressed == -1 || stateChanged)
		{
			return;
		}

		if (screenState == 1)
		{
			handleMainMenu(keyPressed);
		}
		else if (screenState == 2)
		{
			handleScoreKey(keyPressed);
		}
		else if (screenState == 3)
		{
			handleResetKey(keyPressed);
		}
		else if (screenState == 4)
		{
			handleOptionsKey(keyPressed);
		}
		else if (screenState == 5)
		{
			handleScrollKey(keyPressed);
		}
		else if (screenState == 6)
		{
			handleControlsKey(keyPressed);
		}
		else if (screenState == 7)
		{
			handleGameOverKey(keyPressed);
		}
		else if (screenState == 8)
		{
			handleNameKey(keyPressed);
		}
		else if (screenState == 10)
		{
			handleInfoMenuKey(keyPressed);
		}
		else if (screenState == 11)
		{
			handleLanguagePickKey(keyPressed);
		}
		else if (screenState == 9)
		{
			handleExitKey(keyPressed);
		}
	}

	/**
	 * On the splash, back keys quit the application and other keys are ignored.
	 */
	private void handleExitKey(int keyPressed)
	{
		if (keyPressed == 1 || keyPressed == 6)
		{
			destroyApp(true);
		}
	}

	/**
	 * Select acts on the chosen item and back keys quit. Up and down move through the items,
	 * wrapping around and skipping an empty resume slot.
	 */
	private void handleMainMenu(int keyPressed)
	{
		if (keyPressed == 0)
		{
			// Resuming keeps the board as it is and only forces a full redraw.
			if (option.equals(TextTable.text(35)))
			{
				// Resume the current game
				gameRunning = true;
				needsBackground = true;
				needsHudRedraw = true;
				needsScoreRedraw = true;
				// Starts the game tune, sound 4, only for settings that include tunes.
				if (sound == 1 || GameScreen.multipleSounds && sound == 2)
				{
					GameScreen.stopAllSounds();
					GameScreen.queueSound(4);
				}
			}
			else if (option.equals(TextTable.text(25)))
			{
				// Start a new game
				startGame();
				needsBackground = true;
				needsHudRedraw = true;
				needsScoreRedraw = true;
				gameRunning = true;
				if (sound == 1 || GameScreen.multipleSounds && sound == 2)
				{
					GameScreen.stopAllSounds();
					GameScreen.queueSound(4);
				}
			}
			else if (option.equals(TextTable.text(13)))
			{
				screenState = 2;
				stateChanged = true;
			}
			else if (option.equals(TextTable.text(41)))
			{
				screenState = 4;
				stateChanged = true;
			}
			else if (option.equals(TextTable.text(12)))
			{
				screenState = 10;
				stateChanged = true;
			}
		}
		else if (keyPressed == 1 || keyPressed == 6)
		{
			destroyApp(true);
		}
		else
		{
			int index = 0;
			// When option is not among items, index ends at 5; up then goes to 4 and down goes to
			// 1.
			while (index < items.length && !option.equals(items[index]))
			{
				index++;
			}

			if (keyPressed == 2)
			{
				// Example with no resume item: going up from items[1] gives index 0, which is
				// empty, so it wraps to the last item.
				if (--index < 0 || index == 0 && items[0] == null)
				{
					index = items.length - 1;
				}
			}
			else if (keyPressed == 3)
			{
				index++;
				// From the last item, down gives 0; when that slot is empty it moves on to 1.
				if ((index %= items.length) == 0 && items[0] == null)
				{
					index++;
				}
			}
			else
			{
				return;
			}
			option = items[index];
		}
	}

	/**
	 * Select opens the reset confirmation unless a new score is being shown. Back keys clear the
	 * highlight and return to the main menu.
	 */
	private static void handleScoreKey(int keyPressed)
	{
		if (!showingNewScore && keyPressed == 0)
		{
			screenState = 3;
			return;
		}

		if (keyPressed == 1 || keyPressed == 6)
		{
			if (showingNewScore)
			{
				showingNewScore = false;
				newScoreRank = 0;
			}

			screenState = 1;
			stateChanged = true;
		}
	}

	/**
	 * Select resets the table, and both select and back return to the score list. Other keys do
	 * nothing.
	 */
	private static void handleResetKey(int keyPressed)
	{
		if (keyPressed == 0)
		{
			TextTable.resetHighScores();
		}
		else if (keyPressed != 1 && keyPressed != 6)
		{
			return;
		}

		// Return to the high scores list
		stateChanged = true;
		screenState = 2;
	}

	/**
	 * Right and select advance the focused setting, left steps it back, and up and down move the
	 * focus. Level and sound changes are stored at once; a language change is only noted here, and
	 * drawSettings applies it on the next frame.
	 */
	private static void handleOptionsKey(int keyPressed)
	{
		if (keyPressed == 0)
		{
			if (optionIndex == 0)
			{
				// The level wraps from 9 to 1.
				if (tempLevel < 9)
				{
					startLevel = ++tempLevel;
				}
				else
				{
					tempLevel = 1;
					startLevel = tempLevel;
				}
				TextTable.saveStartingLevel(startLevel);
			}
			else if (optionIndex == 2)
			{
				// Cycle sound option
				if (GameScreen.multipleSounds)
				{
					// The number of sound choices follows capability: 4 with multiple sounds, 3
					// with wav only, and 2 otherwise. With multiple sounds, stepping on from 3
					// gives 0.
					tempSound = (tempSound + 1) % 4;
				}
				else if (GameScreen.wavEnabled)
				{
					tempSound = (tempSound + 1) % 3;
				}
				else
				{
					tempSound = (tempSound + 1) % 2;
				}

				// updateMenuMusic then starts or stops the menu tune to match.
				sound = tempSound;
				TextTable.saveSoundIndex(sound);
				updateMenuMusic();
			}
			else
			{
				// Cycle language
				languageIndex = (languageIndex + 1) % languageNames.length;
				// Wraps to the first language after the last one.
				selectedLanguage = TextTable.languageCodes[languageIndex];
			}
		}
		else if (keyPressed == 1 || keyPressed == 6)
		{
			screenState = 1;
			stateChanged = true;
		}
		else if (keyPressed == 5)
		{
			if (optionIndex == 0)
			{
				if (tempLevel < 9)
				{
					startLevel = ++tempLevel;
				}
				else
				{
					tempLevel = 1;
					startLevel = tempLevel;
				}
				TextTable.saveStartingLevel(startLevel);
			}
			else if (optionIndex == 2)
			{
				// Cycle sound option
				if (GameScreen.multipleSounds)
				{
					tempSound = (tempSound + 1) % 4;
					sound = tempSound;
					TextTable.saveSoundIndex(sound);
					System.out.println("4");
				}
				else if (GameScreen.wavEnabled)
				{
					tempSound = (tempSound + 1) % 3;
					sound = tempSound;
					TextTable.saveSoundIndex(sound);
					System.out.println("3");
				}
				else
				{
					tempSound = (tempSound + 1) % 2;
					sound = tempSound;
					TextTable.saveSoundIndex(sound);
					System.out.println("2");
				}

				updateMenuMusic();
			}
			else
			{
				// Cycle language
				languageIndex = (languageIndex + 1) % languageNames.length;
				selectedLanguage = TextTable.languageCodes[languageIndex];
			}
		}
		else if (keyPressed == 4)
		{
			if (optionIndex == 0)
			{
				// The level wraps from 1 to 9.
				if (tempLevel > 1)
				{
					startLevel = --tempLevel;
				}
				else
				{
					tempLevel = 9;
					startLevel = tempLevel;
				}
				TextTable.saveStartingLevel(startLevel);
			}
			else if (optionIndex == 2)
			{
				// Cycle sound option backwards
				tempSound = tempSound > 0 ? tempSound - 1 : GameScreen.multipleSounds ? 3 : GameScreen.wavEnabled ? 2 : 1;

				// Stepping back from 0 wraps to the highest choice for this capability, for
				// example 3 with multiple sounds.
				sound = tempSound;
				TextTable.saveSoundIndex(sound);
				updateMenuMusic();
			}
			else
			{
				// Cycle language backwards
				languageIndex = (languageIndex <= 0 ? languageNames.length : languageIndex) - 1;
				// Stepping back from index 0 wraps to the last language.
				selectedLanguage = TextTable.languageCodes[languageIndex];
			}
		}
		else if (keyPressed == 2)
		{
			// Row order on screen: level (0), sound (2), language (1)
			optionIndex = (short) (optionIndex == 0 ? 1 : optionIndex != 2 ? 2 : 0);
		}
		else if (keyPressed == 3)
		{
			// Down runs from level to sound to language and back to level; up runs the other way.
			optionIndex = (short) (optionIndex == 0 ? 2 : optionIndex == 2 ? 1 : 0);
		}
	}

	/**
	 * Select opens help or controls, back returns to the main menu, and up or down toggle between
	 * the two entries.
	 */
	private static void handleInfoMenuKey(int keyPressed)
	{
		if (keyPressed == 0)
		{
			if (infoOption == TextTable.text(15))
			{
				screenState = 5;
				stateChanged = true;
			}
			else if (infoOption == TextTable.text(5))
			{
				screenState = 6;
				stateChanged = true;
			}
		}
		else if (keyPressed == 1 || keyPressed == 6)
		{
			screenState = 1;
			stateChanged = true;
		}
		else if (keyPressed == 2 || keyPressed == 3)
		{
			infoOption = TextTable.text(infoOption == TextTable.text(15) ? 5 : 15);
		}
	}

	/**
	 * Back resets the scroll and returns to the info menu. Up and down move one line, stopping at
	 * the top and at the last full page.
	 */
	private static void handleScrollKey(int keyPressed)
	{
		if (keyPressed == 1 || keyPressed == 6)
		{
			// Leave the help text and return to the info menu
			helpOffset = 0;
			screenState = 10;
			stateChanged = true;
		}
		else if (keyPressed == 2)
		{
			if (helpOffset > 0)
			{
				--helpOffset;
			}
		}
		else if (keyPressed == 3)
		{
			// Example: 20 lines with 15 per page allow offsets 0 to 5.
			if (helpOffset + helpLinesPerPage < helpLines.size())
			{
				++helpOffset;
			}
		}
	}

	private static void handleControlsKey(int keyPressed)
	{
		if (keyPressed == 1 || keyPressed == 6)
		{
			screenState = 10;
			stateChanged = true;
		}
	}

	/**
	 * Select goes to the splash on a first start and to options otherwise. Back works only when a
	 * language was stored, and it restores that language. Up and down wrap through the codes.
	 */
	private static void handleLanguagePickKey(int keyPressed)
	{
		if (keyPressed == 0)
		{
			screenState = language == null ? 9 : 4;
			stateChanged = true;
		}
		else if (keyPressed != 1 && keyPressed != 6)
		{
			if (keyPressed == 2)
			{
				// A selection that is not found counts as index 0.
				int index = indexOfLanguage(selectedLanguage);
				if (index == 0)
				{
					selectedLanguage = TextTable.languageCodes[TextTable.languageCodes.length - 1];
				}
				else
				{
					selectedLanguage = TextTable.languageCodes[index - 1];
				}
			}
			else if (keyPressed == 3)
			{
				int index = indexOfLanguage(selectedLanguage);
				if (index == TextTable.languageCodes.length - 1)
				{
					selectedLanguage = TextTable.languageCodes[0];
				}
				else
				{
					selectedLanguage = TextTable.languageCodes[index + 1];
				}
			}
		}
		else if (language != null)
		{
			// Go back to the options with the last stored language
			selectedLanguage = language;
			screenState = 4;
			stateChanged = true;
		}
	}

	/**
	 * Returns 0 rather than -1 for a missing code, so callers always get a usable index.
	 */
	private static int indexOfLanguage(String code)
	{
		for (int i = 0; i < TextTable.languageCodes.length; i++)
		{
			if (code.equals(TextTable.languageCodes[i]))
			{
				return i;
			}
		}

		return 0;
	}

	/**
	 * Leaves the game-over screen on select or code 6; code 1 is not handled here.
	 */
	private static void handleGameOverKey(int keyPressed)
	{
		if (keyPressed == 0 || keyPressed == 6)
		{
			screenState = 1;
			stateChanged = true;
		}
	}

	/**
	 * Select appends the highlighted letter, back keys save the score, code 7 deletes the last
	 * character, and the arrows move over a 9-column grid: A..I, then J..R, then S..Z and _.
	 */
	private static void handleNameKey(int keyPressed)
	{
		if (keyPressed == 0)
		{
			// The name is capped at 5 characters, and "_" enters a space.
			if (playerName.length() < 5)
			{
				if (currentLetter.equals("_"))
				{
					playerName += " ";
				}
				else
				{
					playerName += currentLetter;
				}
			}
		}
		else if (keyPressed == 1 || keyPressed == 6)
		{
			// Find the position and shift the lower scores down
			int[] scoreList = new int[5];
			// Only reached when showMenu found the score above highScores[4], so the new score
			// always gets a rank.
			String[] nameList = new String[5];

			// Walks from rank 5 upward, saving each old entry, and stops at the first rank i whose
			// entry above, at index i-2, is at least score. Example: a table of 500, 400, 300,
			// 200, 100 and a score of 350 stop at i 3, which writes 350 at index 2, shifts 300 and
			// 200 down and drops 100; the rank is 3.
			for (int i = 5; i > 1; i--)
			{
				scoreList[i - 1] = TextTable.highScores[i - 1];
				nameList[i - 1] = TextTable.highNames[i - 1];

				if (score <= TextTable.highScores[i - 2])
				{
					TextTable.highScores[i - 1] = score;
					TextTable.highNames[i - 1] = playerName;
					newScoreRank = i;

					for (int r = i; r < 5; r++)
					{
						TextTable.highScores[r] = scoreList[r - 1];
						TextTable.highNames[r] = nameList[r - 1];
					}
					break;
				}
				else if (i - 1 == 1)
				{
					// The score beats the top entry, so it goes to index 0 and the old first four
					// shift down one place.
					scoreList[i - 2] = TextTable.highScores[i - 2];
					nameList[i - 2] = TextTable.highNames[i - 2];

					TextTable.highScores[i - 2] = score;
					TextTable.highNames[i - 2] = playerName;
					newScoreRank = i - 1;

					for (int r = i - 1; r < 5; r++)
					{
						TextTable.highScores[r] = scoreList[r - 1];
						TextTable.highNames[r] = nameList[r - 1];
					}
					break;
				}
			}
			// Saves the table and shows the list with the new row flashing.
			TextTable.saveHighScores();

			showingNewScore = true;
			screenState = 2;
			stateChanged = true;
		}
		else if (keyPressed == 7)
		{
			if (!playerName.equals(""))
			{
				// Remove the last character of the name
				playerName = playerName.substring(0, playerName.length() - 1);
			}
		}
		else
		{
			// Move the cursor on the 9 column letter grid
			char letter = currentLetter.charAt(0);
			String next;

			if (keyPressed == 2)
			{
				// Up moves back 9 letters, except from the first row. From _ it goes to R,
				// directly above it.
				if (letter >= 'J' && letter <= 'Z')
				{
					next = "" + (char) (letter - 9);
				}
				else if (letter == '_')
				{
					next = "R";
				}
				else
				{
					return;
				}
			}
			else if (keyPressed == 3)
			{
				// Down moves on 9 letters, and R goes to _. The last row stays where it is.
				if (letter >= 'A' && letter <= 'Q')
				{
					next = "" + (char) (letter + 9);
				}
				else if (letter == 'R')
				{
					next = "_";
				}
				else
				{
					return;
				}
			}
			else if (keyPressed == 4)
			{
				// Left wraps within the row: A goes to I, J to R, S to _, and _ to Z.
				if (letter == 'A' || letter == 'J')
				{
					next = "" + (char) (letter + 8);
				}
				else if (letter == 'S')
				{
					next = "_";
				}
				else if (letter == '_')
				{
					next = "Z";
				}
				else
				{
					next = "" + (char) (letter - 1);
				}
			}
			else if (keyPressed == 5)
			{
				if (letter == 'I' || letter == 'R')
				{
					next = "" + (char) (letter - 8);
				}
				else if (letter == 'Z')
				{
					next = "_";
				}
				else if (letter == '_')
				{
					next = "S";
				}
				else
				{
					next = "" + (char) (letter + 1);
				}
			}
			else
			{
				return;
			}

			currentLetter = next;
		}
	}

	/**
	 * Draws one menu frame: the background, both background sprites, then the active screen.
	 * Screen 13 instead shows only the wrapped message on white.
	 */
	public static void paint(Graphics g)
	{
		if (screenState == 13)
		{
			if (stateChanged)
			{
				// The message is wrapped once on entry and reused every frame.
				messageLines = wrapText(TextTable.text(51));
				stateChanged = false;
			}

			g.setColor(0xFFFFFF);
			g.fillRect(originX, originY, width, height);
			g.setColor(0x000000);

			int lineCount = messageLines.size();
			int center;
			int half;
			if (lineCount % 2 == 0)
			{
				center = height >> 1;
				half = lineCount >> 1;
			}
			else
			{
				center = height >> 1;
				half = (lineCount >> 1) + 1;
			}

			// Starts the block of lines half its height above the middle. Example: 3 lines with
			// fontHeight 12 put the first baseline 24 pixels above the center, because lines are
			// bottom-anchored.
			int textY = center - half * fontHeight;

			if (isM600 || isP990 || isW950)
			{
				textY++;
			}

			for (int i = 0; i < lineCount; i++)
			{
				g.drawString((String) messageLines.elementAt(i), width >> 1, textY, Graphics.BOTTOM | Graphics.HCENTER);
				textY += fontHeight + 2;
			}
			return;
		}

		// The background and sprites are drawn before the screen content, so the sprites pass
		// behind the boxes.
		g.drawImage(images[0], originX, originY, 0);

		drawSpriteA(g);
		drawSpriteB(g);

		if (screenState == 1)
		{
			drawMainMenu(g);
		}
		else if (screenState == 2)
		{
			drawScores(g);
		}
		else if (screenState == 3)
		{
			drawResetConfirm(g);
		}
		else if (screenState == 4)
		{
			drawSettings(g);
		}
		else if (screenState == 5)
		{
			drawHelpPage(g);
		}
		else if (screenState == 6)
		{
			drawControls(g);
		}
		else if (screenState == 7)
		{
			drawGameOver(g);
		}
		else if (screenState == 8)
		{
			drawNameEntry(g);
		}
		else if (screenState == 10)
		{
			drawInfoMenu(g);
		}
		else if (screenState == 11)
		{
			drawLanguages(g);
		}
		else if (screenState == 9)
		{
			drawSplash(g);
		}

		// On short screens, the strip 64 pixels tall starting at y 256 is filled black after the
		// screen is drawn.
		if (shortScreen)
		{
			// Blank the area below the background image
			g.setClip(originX, 256, width, 64);
			g.setColor(0x000000);
			g.fillRect(originX, 256, width, 64);
		}
	}

	/**
	 * Draws a title in a framed box centered on centerX and 5 pixels wider than the text, with
	 * small vertical adjustments per layout and theme.
	 */
	private static void drawLabel(Graphics g, int textY, String text)
	{
		int rectWidth = 3 + font.stringWidth(text) + 3 - 1;
		int rectHeight = fontHeight + 2;
		int rectX = centerX - (rectWidth >> 1);

		if (altLayout)
		{
			textY--;
		}
		else if (theme == 3)
		{
			if (altLayout)
			{
				textY -= 3;
			}
			else if (!smallScreen)
			{
				textY -= 2;
			}
			else
			{
				textY++;
			}
		}
		else
		{
			textY++;
		}

		drawFrame(g, rectX, textY, rectWidth, rectHeight);

		g.setColor(0x000000);

		if (isM600 || isP990 || isW950)
		{
			textY++;
		}

		// Top of the text inside the box by screen class: +1 on tiny, 0 on small, +2 on large and
		// +1 otherwise.
		int drawY;
		if (tinyScreen)
		{
			drawY = textY + 1;
		}
		else if (smallScreen)
		{
			drawY = textY;
		}
		else if (!mediumScreen && !shortScreen)
		{
			drawY = textY + 2;
		}
		else
		{
			drawY = textY + 1;
		}
		g.drawString(text, rectX + 3, drawY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a title and a framed list centered in the free height, outlining the item equal to
	 * selectedItem, and records the row layout in GameScreen for stylus hits. shiftUp leaves room
	 * for the bottom tags.
	 */
	private static void drawMenu(Graphics g, String[] items, String selectedItem, boolean shiftUp, String title)
	{
		int len = items.length;
		// An empty first slot is not counted; empty slots after it are still counted in the
		// height.
		int itemsShown = items[0] == null ? len - 1 : len;
		int spacing = fontHeight <= 10 ? 2 : 1;
		int bottomY = shiftUp ? originY + height - (fontHeight + 2 + images[7].getHeight()) : originY + height;
		int listHeight = itemsShown * (fontHeight + spacing) + 2;
		int boxHeight = listHeight + (2 + images[7].getHeight());
		int totalHeight = boxHeight + fontHeight;
		// Example: 5 items, fontHeight 12, spacing 1 and images[7] 4 pixels high give a list of 67
		// and a box of 73. With height 320, originY 0 and shiftUp, bottomY is 302, so the title
		// lands at 108, the box at 120 and the first item at 128.
		int titleY = originY + (bottomY - originY - totalHeight >> 1);
		int boxY = titleY + fontHeight;
		int optY = boxY + (2 + images[7].getHeight()) + 2;
		// The box is 18 pixels narrower than the screen, capped at maxBoxWidth.
		int rectWidth = width - 18;
		if (rectWidth > maxBoxWidth)
		{
			rectWidth = maxBoxWidth;
		}
		int rectX = centerX - (rectWidth >> 1);
		int frameHeight;

		if (theme == 3)
		{
			if (altLayout)
			{
				optY += 4;
				frameHeight = boxHeight + 3;
			}
			else if (!smallScreen)
			{
				frameHeight = boxHeight + 2;
			}
			else
			{
				optY--;
				frameHeight = boxHeight;
			}
		}
		else
		{
			if (theme == 0 && smallScreen)
			{
				optY -= 2;
			}
			frameHeight = boxHeight;
		}

		drawFrame(g, rectX, boxY, rectWidth, frameHeight);

		drawLabel(g, titleY, title);

		if (isM600 || isP990 || isW950)
		{
			optY += 2;
		}

		// Item layout used for stylus selection
		GameScreen.touchOffsetY = optY;
		GameScreen.cellHeight = fontHeight + spacing;
		GameScreen.rowLimit = len;

		// Clipping to the list keeps long items inside the box.
		g.setClip(rectX, optY, rectWidth, listHeight);

		g.setColor(0x000000);
		for (int i = 0; i < len; i++)
		{
			if (items[i] != null)
			{
				if (items[i].equals(selectedItem))
				{
					drawOutlinedText(g, items[i], centerX, optY, Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					g.drawString(items[i], centerX, optY, Graphics.TOP | Graphics.HCENTER);
				}
			}
			else
			{
				// A missing item takes no space
				optY -= fontHeight + spacing;
			}
			optY += fontHeight + spacing;
		}
	}

	/**
	 * Draws the text in white over four black copies offset by one pixel, and leaves the color
	 * black for later drawing.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor)
	{
		g.setColor(0x000000);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, anchor);
		g.setColor(0x000000);
	}

	/**
	 * Draws a framed box around the given inner rectangle: edge strips, then a panelColor fill,
	 * then corner pieces. Boxes below a size threshold for their screen class and theme get the
	 * plain corners from images[9]; larger ones get the decoration images[8], placed partly
	 * outside the box.
	 */
	private static void drawFrame(Graphics g, int rectX, int rectY, int rectWidth, int rectHeight)
	{
		// Edge thickness; the outer rectangle grows by this much on each side.
		int edge = images[10].getHeight();
		boolean plainCorners = false;

		// Small boxes get simple corners instead of the theme decorations
		if (!tinyScreen && !smallScreen)
		{
			if (!mediumScreen && !shortScreen)
			{
				if (theme == 3)
				{
					if (rectHeight < 22 || rectWidth < 150)
					{
						plainCorners = true;
					}
				}
				else if (rectHeight < 70 || rectWidth < 150)
				{
					plainCorners = true;
				}
			}
			else if (theme == 3)
			{
				if (rectHeight < 20 || rectWidth < 120)
				{
					plainCorners = true;
				}
			}
			else if (rectHeight < 50 || rectWidth < 120)
			{
				plainCorners = true;
			}
		}
		else if (theme == 3)
		{
			if (rectHeight < 10 || rectWidth < 100)
			{
				plainCorners = true;
			}
		}
		else if (rectHeight < 32 || rectWidth < 100)
		{
			plainCorners = true;
		}

		int outerX = rectX - edge;
		int outerY = rectY - edge;
		int w = rectWidth + (edge << 1);
		int h = rectHeight + (edge << 1);

		g.setColor(frameColor);
		if (plainCorners)
		{
			int cornerW = images[9].getWidth();
			int cornerH = images[9].getHeight();
			// The clip width works out to w minus two corner widths, so the strip stops short of
			// both corners.
			g.setClip(outerX + cornerW, outerY, outerX + w - cornerW - (outerX + cornerW), edge);
			g.drawImage(images[10], outerX + cornerW, outerY, Graphics.TOP | Graphics.LEFT);
			g.setClip(outerX + cornerW, outerY + edge + rectHeight, outerX + w - cornerW - (outerX + cornerW), edge);
			// The bottom and left strips reuse images[10] and images[11] turned by 180 degrees.
			g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), Sprite.TRANS_ROT180,
					outerX + cornerW + images[10].getWidth(), outerY + edge + rectHeight, Graphics.TOP | Graphics.RIGHT);
			g.setClip(outerX, outerY + cornerH, edge, outerY + h - cornerH - (outerY + cornerH));
			g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180,
					outerX + images[11].getWidth(), outerY + cornerH, Graphics.TOP | Graphics.RIGHT);
			g.setClip(outerX + edge + rectWidth, outerY + cornerH, edge, outerY + h - cornerH - (outerY + cornerH));
			g.drawImage(images[11], outerX + edge + rectWidth, outerY + cornerH, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			if (theme == 3)
			{
				if (smallScreen)
				{
					// Theme 3 strips start 32 pixels in and span rectWidth - 64, leaving the ends
					// to the corner decorations.
					g.setClip(outerX + edge + 32, outerY, rectWidth - 64, edge);
					g.drawImage(images[10], outerX + edge + 2, outerY, Graphics.TOP | Graphics.LEFT);
					g.setClip(outerX + edge + 32, outerY + edge + rectHeight, rectWidth - 64, edge);
					g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), Sprite.TRANS_ROT180,
							outerX + edge + 2 + images[10].getWidth(), outerY + edge + rectHeight, Graphics.TOP | Graphics.RIGHT);
					g.setClip(outerX, outerY + edge + 7, edge, rectHeight - 14);
					g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180,
							outerX + images[11].getWidth(), outerY + edge + 2, Graphics.TOP | Graphics.RIGHT);
					g.setClip(outerX + edge + rectWidth, outerY + edge + 7, edge, rectHeight - 14);
				}
				else
				{
					g.setClip(outerX + edge + 32, outerY, rectWidth - 64, edge);
					g.drawImage(images[10], outerX + edge + 2, outerY, Graphics.TOP | Graphics.LEFT);
					g.setClip(outerX + edge + 32, outerY + edge + rectHeight, rectWidth - 64, edge);
					g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), Sprite.TRANS_ROT180,
							outerX + edge + 2 + images[10].getWidth(), outerY + edge + rectHeight, Graphics.TOP | Graphics.RIGHT);
					g.setClip(outerX, outerY + edge + 7, edge, rectHeight - 14);
					g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180,
							outerX + images[11].getWidth(), outerY + edge + 2, Graphics.TOP | Graphics.RIGHT);
					g.setClip(outerX + edge + rectWidth, outerY + edge + 7, edge, rectHeight - 14);
				}
			}
			else
			{
				// Other themes inset the strips by 2 pixels at each end.
				g.setClip(outerX + edge + 2, outerY, rectWidth - 4, edge);
				g.drawImage(images[10], outerX + edge + 2, outerY, Graphics.TOP | Graphics.LEFT);
				g.setClip(outerX + edge + 2, outerY + edge + rectHeight, rectWidth - 4, edge);
				g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), Sprite.TRANS_ROT180,
						outerX + edge + 2 + images[10].getWidth(), outerY + edge + rectHeight, Graphics.TOP | Graphics.RIGHT);
				g.setClip(outerX, outerY + edge + 2, edge, rectHeight - 4);
				g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180,
						outerX + images[11].getWidth(), outerY + edge + 2, Graphics.TOP | Graphics.RIGHT);
				g.setClip(outerX + edge + rectWidth, outerY + edge + 2, edge, rectHeight - 4);
			}
			g.drawImage(images[11], outerX + edge + rectWidth, outerY + edge + 2, Graphics.TOP | Graphics.LEFT);
		}

		// Resets the clip to the full screen before the fill and the corners.
		g.setClip(originX, originY, width, height);

		// Box background
		g.setColor(panelColor);
		g.fillRect(outerX + edge, outerY + edge, rectWidth, rectHeight);

		// Corners are drawn after the fill so they lie on top of it. For example, a box 120 by 30
		// on a small screen with a theme other than 3 is under 32 pixels tall, so it gets plain
		// corners.
		if (plainCorners)
		{
			g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR, outerX, outerY,
					Graphics.TOP | Graphics.LEFT);
			g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_NONE, outerX + w, outerY,
					Graphics.TOP | Graphics.RIGHT);
			g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_ROT180, outerX, outerY + h,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR_ROT180,
					outerX + w, outerY + h, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else if (!tinyScreen && !smallScreen)
		{
			if (!mediumScreen && !shortScreen)
			{
				// On large screens the decorations sit 4 pixels (5 for theme 2) out to the sides
				// and 15 above, and the lower pair starts 49 above the outer bottom.
				int cornerShift = theme == 2 ? 5 : 4;
				g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR,
						outerX - cornerShift, outerY - 15, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_NONE,
						outerX + cornerShift + w - images[8].getWidth(), outerY - 15, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_ROT180,
						outerX - cornerShift, outerY - 49 + h, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR_ROT180,
						outerX + cornerShift + w - images[8].getWidth(), outerY - 49 + h, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR,
						outerX - 3, outerY - 11, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_NONE,
						outerX + 3 + w - images[8].getWidth(), outerY - 11, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_ROT180,
						outerX - 3, outerY - 40 + h, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR_ROT180,
						outerX + 3 + w - images[8].getWidth(), outerY - 40 + h, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR,
					outerX - 2, outerY - 8, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_NONE,
					outerX + 2 + w - images[8].getWidth(), outerY - 8, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_ROT180,
					outerX - 2, outerY - 25 + h, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR_ROT180,
					outerX + 2 + w - images[8].getWidth(), outerY - 25 + h, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a label tag in the bottom-left corner: a top edge, a right edge, a filled body and one
	 * corner piece, with the text 3 pixels from the screen edge.
	 */
	private static void drawLeftTag(Graphics g, String text)
	{
		int edge = images[10].getHeight();
		int bottomY = originY + height;
		int rectWidth = 3 + font.stringWidth(text) + 3 - 1;
		int rectHeight = fontHeight + 1;
		// Top of the text measured from bottomY - fontHeight: one pixel lower on large screens and
		// one pixel higher on tiny and small ones.
		int textY = !tinyScreen && !smallScreen ? !mediumScreen && !shortScreen ? bottomY - fontHeight + 1 : bottomY - fontHeight
				: bottomY - (fontHeight + 1);
		int w = rectWidth + edge;
		int h = rectHeight + edge;
		int tagY = bottomY - h;

		g.setColor(frameColor);
		// The top strip stops before the corner piece, which is drawn ending at rectWidth + edge.
		g.setClip(0, tagY, rectWidth + edge - images[9].getWidth(), edge);
		g.drawImage(images[10], 0, tagY, Graphics.TOP | Graphics.LEFT);
		g.setClip(rectWidth, tagY + images[9].getHeight(), edge, rectHeight);
		g.drawImage(images[11], rectWidth, tagY + images[9].getHeight(), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, tagY, w, h);
		g.setColor(panelColor);
		g.fillRect(0, tagY + edge, rectWidth, rectHeight);
		g.setClip(originX, originY, width, height);
		g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_NONE, rectWidth + edge, tagY,
				Graphics.TOP | Graphics.RIGHT);
		g.setColor(0x000000);
		if (isM600 || isP990 || isW950)
		{
			textY++;
		}
		g.drawString(text, 3, textY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Mirror of drawLeftTag for the bottom-right corner; the tag's outer width ends at the right
	 * edge of the screen.
	 */
	private static void drawRightTag(Graphics g, String text)
	{
		int edge = images[10].getHeight();
		int bottomY = originY + height;
		int rectWidth = 3 + font.stringWidth(text) + 3 - 1;
		int rectHeight = fontHeight + 1;
		int textY = !tinyScreen && !smallScreen ? !mediumScreen && !shortScreen ? bottomY - fontHeight + 1 : bottomY - fontHeight
				: bottomY - (fontHeight + 1);
		int w = edge + rectWidth;
		int h = rectHeight + edge;
		int tagX = width - w;
		int tagY = bottomY - h;
		int textX = tagX + edge + 3;

		g.setColor(frameColor);
		g.setClip(tagX + images[9].getWidth(), tagY, w, edge);
		g.drawImage(images[10], tagX + images[9].getWidth(), tagY, Graphics.TOP | Graphics.LEFT);

		g.setClip(tagX, tagY + images[9].getHeight(), edge, rectHeight);
		g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180,
				tagX + images[11].getWidth(), tagY + images[9].getHeight(), Graphics.TOP | Graphics.RIGHT);

		g.setClip(tagX, tagY, w, h);
		g.setColor(panelColor);
		g.fillRect(tagX + edge, tagY + edge, rectWidth + 10, rectHeight);
		g.setClip(originX, originY, width, height);
		g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR, tagX, tagY,
				Graphics.TOP | Graphics.LEFT);

		g.setColor(0x000000);
		if (isM600 || isP990 || isW950)
		{
			textY++;
		}
		g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Refills the main menu texts in the current language. Slot 0 is the resume item and stays
	 * null when gameOver is set.
	 */
	private static void loadMenuItems()
	{
		items[0] = !gameOver ? TextTable.text(35) : null;
		items[1] = TextTable.text(25);
		items[2] = TextTable.text(13);
		items[3] = TextTable.text(41);
		items[4] = TextTable.text(12);
	}

	/*
	 * Read an image and an optional second image whose red channel becomes the alpha channel
	 */
	public static Image readImage(DataInputStream data)
	{
		Image result = null;
		try
		{
			// Layout: an unsigned short byte count, the encoded image, then a second count that is
			// 0 when there is no alpha image.
			int size = data.readUnsignedShort();
			byte[] bytes = new byte[size];
			data.readFully(bytes);
			System.gc();
			Image colorImage = Image.createImage(bytes, 0, size);

			int alphaSize = data.readUnsignedShort();
			if (alphaSize == 0)
			{
				return colorImage;
			}
			byte[] alphaBytes = new byte[alphaSize];
			data.readFully(alphaBytes);
			System.gc();
			Image alphaImage = Image.createImage(alphaBytes, 0, alphaSize);

			int w = colorImage.getWidth();
			int h = colorImage.getHeight();
			int count = w * h;
			int[] pixels = new int[count];
			int[] alpha = new int[count];
			// The mask must be at least as large as the color image, because both are read with
			// the color image's size.
			colorImage.getRGB(pixels, 0, w, 0, 0, w, h);
			alphaImage.getRGB(alpha, 0, w, 0, 0, w, h);

			for (int i = 0; i < count; i++)
			{
				// Keeps the RGB of the color pixel and takes the alpha byte from the mask's red
				// channel. A mask pixel 0xFF804020 shifts to 0x80402000, and the mask then leaves
				// 0x80000000.
				pixels[i] = pixels[i] & 0xFFFFFF | alpha[i] << 8 & ~0xFFFFFF;
			}
			System.gc();
			result = Image.createRGBImage(pixels, w, h, true);
		}
		catch (Exception e)
		{
		}
		// Null when any read or decode step throws.
		return result;
	}

	/*
	 * Read all images from a packed resource file
	 */
	private static void loadImages(String imagesBin)
	{
		// Once a second file has been read, later calls return at once.
		if (secondImagesLoaded)
		{
			return;
		}

		// Only /images.bin creates the array, so it must be loaded before any other file.
		if (imagesBin.equals("/images.bin"))
		{
			images = new Image[30];
		}
		else
		{
			secondImagesLoaded = true;
		}

		try
		{
			DataInputStream data = GameScreen.openDataResource(imagesBin);

			try
			{
				// Each of the 30 slots starts with an unsigned short. A 0 skips the slot and
				// leaves any image already there, so a second file replaces only the slots it
				// carries.
				for (int i = 0; i < 30; i++)
				{
					if (data.readUnsignedShort() != 0)
					{
						images[i] = readImage(data);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// A failure inside the loop is printed and the stream is still closed; the slots after
			// it stay as they were.
			data.close();
		}
		catch (Exception e)
		{
			System.out.println("error loading images:" + e);
		}
	}

	/**
	 * On entry it rebuilds items, selects resume when that item exists and new game otherwise, and
	 * brings the menu tune in line with the setting.
	 */
	private static void drawMainMenu(Graphics g)
	{
		if (stateChanged)
		{
			loadMenuItems();
			option = items[0] != null ? items[0] : items[1];
			updateMenuMusic();
			stateChanged = false;
		}

		drawMenu(g, items, option, true, TextTable.text(10));

		drawLeftTag(g, TextTable.text(40));
		drawRightTag(g, TextTable.text(32));
	}

	/**
	 * Draws the five-entry high score table with column headers; the row of the newly entered
	 * score cycles through highlightColors. The left tag, which leads to the reset prompt, is
	 * hidden while that score is shown.
	 */
	private static void drawScores(Graphics g)
	{
		stateChanged = false;

		int spacing = fontHeight <= 10 ? 2 : 1;
		int bottomY = originY + height - (fontHeight + 2 + images[7].getHeight());
		// Six rows: the headers plus five entries.
		int listHeight = 6 * (fontHeight + spacing) + 2;
		int boxHeight = listHeight + (2 + images[7].getHeight());
		int totalHeight = boxHeight + fontHeight;
		int titleY = originY + (bottomY - originY - totalHeight >> 1);
		int boxY = titleY + fontHeight;
		int optY = boxY + (2 + images[7].getHeight()) + 2;
		int rectWidth = width - 18;
		if (rectWidth > maxBoxWidth)
		{
			rectWidth = maxBoxWidth;
		}
		int rectX = centerX - (rectWidth >> 1);
		// Names start after the width of the rank header, so they line up under their own header.
		int nameW = font.stringWidth(TextTable.text(33));
		int frameHeight;

		if (theme == 3)
		{
			if (altLayout)
			{
				optY += 2;
				frameHeight = boxHeight + 4;
			}
			else if (!smallScreen)
			{
				frameHeight = boxHeight + 3;
			}
			else
			{
				optY--;
				frameHeight = boxHeight;
			}
		}
		else
		{
			if (theme == 0 && smallScreen)
			{
				optY--;
			}
			frameHeight = boxHeight;
		}

		drawFrame(g, rectX, boxY, rectWidth, frameHeight);

		drawLabel(g, titleY, TextTable.text(13));

		if (isM600 || isP990 || isW950)
		{
			optY++;
		}

		g.setClip(rectX, optY, rectWidth, listHeight);

		// Column headers
		g.drawString(TextTable.text(33), rectX + 3, optY, Graphics.TOP | Graphics.LEFT);
		g.drawString(" " + TextTable.text(24), rectX + 3 + nameW, optY, Graphics.TOP | Graphics.LEFT);
		g.drawString(TextTable.text(39), rectX + rectWidth - 3, optY, Graphics.TOP | Graphics.RIGHT);

		int scrollY = optY + (fontHeight + spacing);
		g.setColor(0x000000);
		for (int i = 0; i < 5; i++)
		{
			String ranking = "" + (i + 1) + ".";
			if (showingNewScore && i + 1 == newScoreRank)
			{
				// Cycle the colors of the newly entered score
				g.setColor(highlightColors[highlightIndex]);
				g.drawString(ranking, rectX + 3, scrollY, Graphics.TOP | Graphics.LEFT);
				String name = " " + TextTable.highNames[i];
				g.setColor(highlightColors[highlightIndex]);
				g.drawString(name, rectX + 3 + nameW, scrollY, Graphics.TOP | Graphics.LEFT);
				g.drawString("" + TextTable.highScores[i], rectX + rectWidth - 3, scrollY, Graphics.TOP | Graphics.RIGHT);
				// The color steps once every three frames: the tick runs 0, 1, 2, and the index
				// advances when it is 0.
				if (highlightTick == 0)
				{
					highlightIndex = (highlightIndex + 1) % highlightColors.length;
				}
				highlightTick = (highlightTick + 1) % 3;
			}
			else
			{
				g.setColor(0x000000);
				g.drawString(ranking, rectX + 3, scrollY, Graphics.TOP | Graphics.LEFT);
				g.drawString(" " + TextTable.highNames[i], rectX + 3 + nameW, scrollY, Graphics.TOP | Graphics.LEFT);
				g.drawString("" + TextTable.highScores[i], rectX + rectWidth - 3, scrollY, Graphics.TOP | Graphics.RIGHT);
			}
			scrollY += fontHeight + spacing;
		}

		if (!showingNewScore)
		{
			drawLeftTag(g, TextTable.text(2));
		}

		drawRightTag(g, TextTable.text(0));
	}

	/**
	 * Shows the wrapped reset question as menu lines with no selection.
	 */
	private static void drawResetConfirm(Graphics g)
	{
		stateChanged = false;
		Vector lines = wrapText(TextTable.text(3));
		String[] itemArray = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++)
		{
			itemArray[i] = (String) lines.elementAt(i);
		}
		drawMenu(g, itemArray, null, true, TextTable.text(4));

		drawLeftTag(g, TextTable.text(43));
		drawRightTag(g, TextTable.text(27));
	}

	// Wrap text so that no line is wider than the menu box
	private static Vector wrapText(String text)
	{
		// Returns lines that fit the box width less 8 pixels. The first line starts with a space,
		// and in word mode every new line does too; widths are measured on lineBuffer, which
		// leaves that space out.
		Vector lines = new Vector();
		String curLine = " ";
		String lineBuffer = "";
		String word = "";
		int length = text.length();
		int i = 0;
		int maxLength = width - 18;
		if (maxLength > maxBoxWidth)
		{
			maxLength = maxBoxWidth;
		}
		maxLength -= 8;

		if (charWrap)
		{
			// Break anywhere between characters
			for (; i < length - 1; i++)
			{
				char chr = text.charAt(i);
				lineBuffer += chr;
				if (font.stringWidth(lineBuffer) <= maxLength)
				{
					curLine += chr;
				}
				else
				{
					lines.addElement(curLine);
					curLine = "" + chr;
					lineBuffer = "" + chr;
				}
			}

			// Character mode needs a non-empty text, because the last character is read here,
			// after the loop.
			char chr = text.charAt(i);
			if (font.stringWidth(lineBuffer + chr) <= maxLength)
			{
				curLine += chr;
			}
			else
			{
				lines.addElement(curLine);
				curLine = "" + chr;
			}
		}
		else
		{
			// Break between words
			for (; i < length; i++)
			{
				char chr = text.charAt(i);

				if (chr == ' ')
				{
					// Example with 10-pixel characters and a limit of 60: for "aa bb cc", "aa "
					// and then "aa bb " (60 pixels) fit on the first line, and the last word would
					// make 80, so the result is " aa bb " and " cc".
					lineBuffer += word + " ";
					if (font.stringWidth(lineBuffer) <= maxLength)
					{
						curLine += word + " ";
					}
					else
					{
						lines.addElement(curLine);
						curLine = " " + word + " ";
						lineBuffer = word + " ";
					}
					word = "";
				}
				else
				{
					word += chr;
				}
			}

			// The final word has no space after it, so it is checked separately.
			if (font.stringWidth(lineBuffer + word) <= maxLength)
			{
				curLine += word + " ";
			}
			else
			{
				lines.addElement(curLine);
				curLine = " " + word;
			}
		}

		// Add the leftover text
		lines.addElement(curLine);

		return lines;
	}

	/**
	 * Wraps the help text and works out how many lines fit on a page. It must run before the help
	 * screen is shown, because handleScrollKey and drawHelpPage read helpLines.
	 */
	public static void prepareHelp()
	{
		helpLines = null;

		helpLines = wrapText(TextTable.text(14));

		int textY = originY + height - (fontHeight + 2 + images[7].getHeight());
		int len = textY - originY - 18;

		if (len > maxBoxHeight)
		{
			len = maxBoxHeight;
		}

		// Example: height 320, originY 0, fontHeight 12 and images[7] 4 pixels high give len 284,
		// capped to a maxBoxHeight of 240, then (240 - 23) / 14 = 15 lines.
		helpLinesPerPage = (len - (fontHeight + 3 + (images[7].getHeight() << 1))) / (fontHeight + 2);
	}

	/**
	 * Shows helpLinesPerPage lines starting at helpOffset, as a menu with no selection.
	 */
	private static void drawHelpPage(Graphics g)
	{
		stateChanged = false;

		int total = helpLines.size();
		int startBlock = helpOffset;
		// The array is never longer than the text, and slots past the end of the text stay null.
		String[] itemArray = new String[total < helpLinesPerPage ? total : helpLinesPerPage];

		// Lines of the current page
		for (int i = 0; i < helpLinesPerPage; i++)
		{
			if (startBlock < total)
			{
				itemArray[i] = (String) helpLines.elementAt(startBlock++);
			}
		}
		drawMenu(g, itemArray, null, true, TextTable.text(15));
		drawRightTag(g, TextTable.text(0));
	}

	/**
	 * Lists the four action texts, each with its key digit.
	 */
	private static void drawControls(Graphics g)
	{
		stateChanged = false;

		String setting2 = TextTable.text(37) + " - " + "2";
		String setting4 = TextTable.text(19) + " - " + "4";
		String setting6 = TextTable.text(36) + " - " + "6";
		String setting8 = TextTable.text(7) + " - " + "8";

		drawMenu(g, new String[]{setting2, setting4, setting6, setting8}, null, true, TextTable.text(5));

		drawRightTag(g, TextTable.text(0));
	}

	/**
	 * Shows each language by its localized name with the selected code highlighted; on entry it
	 * selects the stored language, or the first one. Without a stored language only the left tag
	 * is drawn, because back is not accepted then.
	 */
	private static void drawLanguages(Graphics g)
	{
		String[] languageTitles = new String[TextTable.languageCodes.length];

		for (int i = 0; i < TextTable.languageCodes.length; i++)
		{
			languageTitles[i] = TextTable.text(TextTable.languageTextIds[i]);
		}

		if (stateChanged)
		{
			selectedLanguage = language == null ? TextTable.languageCodes[0] : language;
			stateChanged = false;
		}

		drawMenu(g, languageTitles, languageTitles[indexOfLanguage(selectedLanguage)], true, TextTable.text(16));

		if (language == null)
		{
			drawLeftTag(g, TextTable.text(40));
			return;
		}

		drawLeftTag(g, TextTable.text(40));
		drawRightTag(g, TextTable.text(0));
	}

	/**
	 * On entry it copies sound and level into their working copies, resets the focus and builds
	 * the language names. Each frame it applies a newly chosen language before drawing, so the
	 * texts below are already in that language.
	 */
	private static void drawSettings(Graphics g)
	{
		if (stateChanged)
		{
			tempSound = sound;
			tempLevel = startLevel;
			optionIndex = 0;
			languageNames = new String[TextTable.languageCodes.length];
			for (int i = 0; i < TextTable.languageCodes.length; i++)
			{
				languageNames[i] = TextTable.text(TextTable.languageTextIds[i]);
			}
			languageIndex = indexOfLanguage(selectedLanguage);
			stateChanged = false;
		}

		if (selectedLanguage != language)
		{
			TextTable.saveLanguage(selectedLanguage);
			TextTable.applyLanguage(selectedLanguage);
		}

		// The labels follow the same capability split as the sound cycle in handleOptionsKey, so
		// tempSound always has a label.
		String[] soundItems = new String[4];
		if (GameScreen.multipleSounds)
		{
			soundItems[0] = TextTable.text(28);
			soundItems[1] = TextTable.text(23);
			soundItems[2] = TextTable.text(22);
			soundItems[3] = TextTable.text(9);
		}
		else if (GameScreen.wavEnabled)
		{
			soundItems[0] = TextTable.text(28);
			soundItems[1] = TextTable.text(22);
			soundItems[2] = TextTable.text(9);
		}
		else
		{
			soundItems[0] = TextTable.text(28);
			soundItems[1] = TextTable.text(22);
		}

		// Maps optionIndex to its row on screen: 0 is level, 2 is sound and 1 is language.
		int selectedRow = optionIndex == 0 ? 0 : optionIndex == 2 ? 1 : 2;

		String[] displayItems = new String[]{TextTable.text(20) + ": " + tempLevel,
				TextTable.text(42) + ": " + soundItems[tempSound], TextTable.text(16) + ": " + languageNames[languageIndex]};
		drawMenu(g, displayItems, displayItems[selectedRow], true, TextTable.text(41));

		drawLeftTag(g, TextTable.text(1));
		drawRightTag(g, TextTable.text(0));
	}

	/**
	 * Menu with help and controls; on entry it focuses help.
	 */
	private static void drawInfoMenu(Graphics g)
	{
		String[] infoItems = new String[]{TextTable.text(15), TextTable.text(5)};

		if (stateChanged)
		{
			infoOption = infoItems[0];
			optionIndex = 0;
			stateChanged = false;
		}

		drawMenu(g, infoItems, infoOption, true, TextTable.text(12));

		drawLeftTag(g, TextTable.text(40));
		drawRightTag(g, TextTable.text(0));
	}

	/**
	 * Shows the final score in a box without the bottom spacing for tags, with only the left tag.
	 */
	private static void drawGameOver(Graphics g)
	{
		stateChanged = false;

		String scoreStr = TextTable.text(39) + " " + score;

		drawMenu(g, new String[]{scoreStr}, null, false, TextTable.text(11));

		drawLeftTag(g, TextTable.text(21));
	}

	/**
	 * Draws the name field and the letter grid, resets the cursor to A on entry, and publishes the
	 * grid layout to GameScreen for stylus hits.
	 */
	private static void drawNameEntry(Graphics g)
	{
		if (stateChanged)
		{
			currentLetter = "A";
			stateChanged = false;
		}

		// Cells are 16 pixels wide on large and short screens and 12 otherwise.
		int letterSpacing = !tinyScreen && !smallScreen && !mediumScreen ? 16 : 12;
		int fieldHeight = images[1].getHeight();
		int rowHeight;

		if (fontHeight <= 10)
		{
			rowHeight = fontHeight + 3;
		}
		else
		{
			rowHeight = fontHeight + 2;
		}

		int bottomY = originY + height - (fontHeight + 2 + images[7].getHeight());
		int gridHeight = 3 * rowHeight + 2;
		int boxHeight = gridHeight + 2 + fieldHeight + 2 + images[7].getHeight();
		int totalHeight = boxHeight + fontHeight;
		int titleY = originY + (bottomY - originY - totalHeight >> 1);
		int boxY = titleY + fontHeight;
		// fieldY gets 3 more pixels for theme 2 with altLayout.
		int fieldY = boxY + (theme == 2 && altLayout ? 5 : 2) + images[7].getHeight() + 2;
		int letterY = fieldY + fieldHeight + 2;
		int rectWidth = width - 18;
		if (rectWidth > maxBoxWidth)
		{
			rectWidth = maxBoxWidth;
		}
		int rectX = centerX - (rectWidth >> 1);
		int frameHeight;

		if (theme == 3)
		{
			if (!smallScreen)
			{
				frameHeight = boxHeight + 2;
			}
			else
			{
				letterY -= 2;
				frameHeight = boxHeight;
			}
		}
		else
		{
			frameHeight = boxHeight;
		}

		drawFrame(g, rectX, boxY, rectWidth, frameHeight);

		drawLabel(g, titleY, TextTable.text(8));

		if (isM600 || isP990 || isW950)
		{
			boxY++;
		}

		g.setClip(rectX, boxY, rectWidth, boxHeight);
		// Name field
		g.drawImage(images[1], centerX, fieldY, Graphics.TOP | Graphics.HCENTER);

		if (theme == 0)
		{
			g.setColor(0x000000);
			g.drawString(playerName, centerX, fieldY + fieldHeight - fieldHeight / 3 + 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
		{
			drawOutlinedText(g, playerName, centerX, fieldY + fieldHeight - fieldHeight / 3 + 2,
					Graphics.BOTTOM | Graphics.HCENTER);
		}

		char letter = 'A';

		// Letter grid layout used for stylus selection
		GameScreen.cellHeight = rowHeight;
		GameScreen.rowLimit = 3;
		GameScreen.touchOffsetY = letterY;
		// The grid's left edge is centerX minus 4.5 cells, and the first letter is centered at
		// centerX minus 4 cells, half a cell in. Example: spacing 16 puts the edge at centerX - 72
		// and A at centerX - 64.
		GameScreen.touchOffsetX = centerX - (letterSpacing * 9 >> 1);
		GameScreen.cellWidth = letterSpacing;

		g.setColor(0x000000);
		// Rows are A..I, J..R and S..Z. After Z, _ is drawn in the next cell and letter becomes
		// '_', which is above 'Z' and so ends both loops.
		while (letter < 'Z')
		{
			int letterX = centerX - letterSpacing * 4;
			for (int j = 0; j < 9 && letter <= 'Z'; j++)
			{
				if (currentLetter.compareTo("" + letter) == 0)
				{
					drawOutlinedText(g, "" + letter, letterX, letterY, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0x000000);
				}
				else
				{
					g.drawString("" + letter, letterX, letterY, Graphics.TOP | Graphics.HCENTER);
				}

				if (++letter > 'Z')
				{
					// The space key follows the last letter
					letterX += letterSpacing;
					letter = '_';

					if (currentLetter.compareTo("" + '_') == 0)
					{
						drawOutlinedText(g, "" + '_', letterX, letterY, Graphics.TOP | Graphics.HCENTER);
						g.setColor(0x000000);
					}
					else
					{
						g.drawString("" + '_', letterX, letterY, Graphics.TOP | Graphics.HCENTER);
					}
				}

				letterX += letterSpacing;
			}
			letterY += rowHeight;
		}

		drawLeftTag(g, TextTable.text(40));
		drawRightTag(g, TextTable.text(29));
	}

	/**
	 * Shows the splash images, and after a set number of frames loads the rest and opens the main
	 * menu. With no device flag and the start count 4, the frames at 4 and 3 only count down, the
	 * frame at 2 shows text 50, and the frame at 1 loads the second image file, the sprites, any
	 * saved game and the high scores; the next frame starts sounds and moves to screen 1. With a
	 * device flag the count starts at 14, and text 50 is shown on every frame down to 2.
	 */
	private static void drawSplash(Graphics g)
	{
		if (stateChanged)
		{
			// Applies a language picked on the language screen before the first texts are drawn.
			if (selectedLanguage != language)
			{
				TextTable.saveLanguage(selectedLanguage);
				TextTable.applyLanguage(selectedLanguage);
			}
			stateChanged = false;
		}

		g.setClip(originX, originY, width, height);
		g.drawImage(images[27], centerX, originY + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);

		if (theme == 0)
		{
			g.drawImage(images[23], centerX, originY + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
		}

		if (splashTicks <= 0)
		{
			if (GameScreen.soundOn)
			{
				GameScreen.initSounds();
			}
			stateChanged = true;
			screenState = 1;
			return;
		}

		if ((!isM600 && !isP990 || !isW950) && splashTicks == 2)
		{
			drawOutlinedText(g, TextTable.text(50), halfWidth, height - 10, Graphics.BOTTOM | Graphics.HCENTER);
			splashTicks--;
			return;
		}

		if (!isM600 && !isP990 && !isW950 || splashTicks < 2)
		{
			if (splashTicks-- == 1)
			{
				// Load the remaining resources while the loading text is shown
				loadImages("/images2.bin");
				initSpriteA();
				initSpriteB();
				// A saved game makes the resume item available and is cleared once loaded.
				if (TextTable.hasSavedGame())
				{
					TextTable.loadSavedGame();
					gameOver = false;
					TextTable.clearSavedGame();
				}

				// Default scores are written when none can be loaded.
				if (!TextTable.loadHighScores())
				{
					TextTable.resetHighScores();
				}

				TextTable.finishLoading();
			}
			return;
		}

		drawOutlinedText(g, TextTable.text(50), halfWidth, height - 10, Graphics.BOTTOM | Graphics.HCENTER);
		splashTicks--;
	}

	/**
	 * Resets the board, the lists, the score and the level for a new game, and builds the first
	 * pair and the next pair. The first pair is created here rather than taken from spareBlocks.
	 */
	private static void startGame()
	{
		speedLevel = startLevel;
		scoreLogCount = 0;
		clearDelay = 0;

		clearBoard();
		clearVisited();
		clearClearing();
		clearParticles();

		dropSpeed = speedTable[speedLevel];
		pairLeft = new Monster(0, 0);

		score = 0;
		gameOver = false;

		pairRight = new Monster(0, 0);
		// The right block starts one column to the right of the left one, matching rotation 0.
		pairRight.moveRight();
		rotation = 0;
		pairActive = true;

		createSpareBlocks();
	}

	/**
	 * Steps and draws one game frame. While clearDelay counts down, only the board and popups are
	 * drawn. Otherwise the pair or drop item falls, and once both pair blocks have landed a
	 * sequence of phases runs across frames: clear groups touching the pair, lift blocks above
	 * gaps, let them fall at drop speed, clear any new groups, repeat while clears happen, and
	 * finally spawn the next pair.
	 */
	public static void paintGame(Graphics g)
	{
		int leftWidth = images[14].getWidth();
		int rightWidth = images[15].getWidth();
		int frameWidth = images[16].getWidth() + leftWidth + rightWidth;

		// After a full redraw, later frames repaint only the board area from the background.
		if (needsBackground)
		{
			g.drawImage(images[0], originX, originY, 0);

			drawBackground(g);
			drawNextPair(g);
			drawScore(g);

			needsBackground = false;
		}
		else
		{
			g.setClip(boardX - leftWidth, boardY, frameWidth, images[14].getHeight());
			g.drawImage(images[0], originX, originY, 0);
		}

		drawSpriteA(g);
		drawSpriteB(g);

		// Particles move first, and those out of play are removed before drawing.
		for (int i = 0; i < 60; i++)
		{
			if (particles[i] != null)
			{
				particles[i].shiftX(particles[i].speedX);
				particles[i].shiftY(particles[i].speedY);

				if (theme == 0)
				{
					// Remove particles that left the top of the board
					if (particles[i].getY() + blockSize < boardY)
					{
						particles[i] = null;
						continue;
					}
				}
				else if (particles[i].state == 4)
				{
					particles[i] = null;
					continue;
				}

				particles[i].draw(g);
			}
		}

		if (clearDelay <= 0)
		{
			if (pairActive)
			{
				// With the right block below (rotation 1) it moves first, so when it lands, the
				// upper block finds it in board and lands on it in the same frame.
				if (rotation == 1)
				{
					if (pairRight != null && pairRight.alive)
					{
						moveBlock(pairRight);
					}
					if (pairLeft != null && pairLeft.alive)
					{
						moveBlock(pairLeft);
					}
				}
				else
				{
					if (pairLeft != null && pairLeft.alive)
					{
						moveBlock(pairLeft);
					}
					if (pairRight != null && pairRight.alive)
					{
						moveBlock(pairRight);
					}
				}

				if ((pairLeft == null || !pairLeft.alive) && (pairRight == null || !pairRight.alive))
				{
					// Clearing phase. lastChainLevel is 0 after a spawn, so this runs once per
					// landing. A clear raises chainLevel to 2, which selects the lift phase on the
					// next frame; no clear leads to the spawn branch.
					if (chainLevel == 1 && lastChainLevel != chainLevel)
					{
						lastChainLevel = chainLevel;
						clearConnectedGroups();
					}
					else if (chainLevel != lastChainLevel)
					{
						// Lift phase: in each column, scanning up from the bottom, every block
						// above the first empty cell leaves the board, joins clearing and falls
						// again from where it is.
						lastChainLevel = chainLevel;

						// Lift blocks that lost their support so they fall again
						boolean looking = false;
						for (int i = 0; i < 6; i++)
						{
							for (int j = 10; j >= 0; j--)
							{
								if (board[i * 11 + j] == null)
								{
									looking = true;
								}
								else if (looking)
								{
									board[i * 11 + j].dropping = true;
									board[i * 11 + j].neighborMask = 0;
									board[i * 11 + j].setState(0);
									clearing[clearingCount] = board[i * 11 + j];
									clearingCount++;
									board[i * 11 + j] = null;
								}
							}
							// Neighbour masks are recomputed after each column has been emptied.
							settleColumns();
							looking = false;
						}
					}
					else if (clearingCount != 0)
					{
						// Fall phase: lifted blocks move at drop speed and are placed when aligned
						// on the bottom row or on another block. When none remain,
						// clearChainGroups may raise chainLevel and start another lift.
						dropSpeed = speedTable[0];
						int remaining = 0;

						for (int j = 0; j < clearingCount; j++)
						{
							if (clearing[j] != null)
							{
								remaining++;
								moveBlock(clearing[j]);

								if (isAligned(clearing[j]) && (rowOf(clearing[j]) == 10 || hasBlockBelow(clearing[j])))
								{
									placeBlock(clearing[j]);
									clearing[j] = null;
								}
							}
						}

						if (remaining == 0)
						{
							clearingCount = 0;
							clearChainGroups();
						}
					}
					else
					{
						// Settled with nothing left to clear: the chain counters are reset and the
						// next pair comes in.
						chainLevel = 1;
						lastChainLevel = 0;
						spawnNextPair();
					}
				}
			}
			else if (dropItem.alive)
			{
				// The drop item falls on its own; once placed its alive flag is false, and the
				// next frame spawns a pair.
				moveBlock(dropItem);
				dropItem.draw(g);
			}
			else
			{
				spawnNextPair();
			}

			if (needsHudRedraw)
			{
				drawNextPair(g);
			}

			drawBoard(g);

			if (pairActive)
			{
				// Keys act only while both pair blocks are falling and the pair is not in fast
				// drop. After one block lands, placeBlock sets fast drop, so the other block can
				// no longer be steered.
				if (pairLeft != null && pairLeft.alive && pairRight != null && pairRight.alive
						&& dropSpeed != speedTable[0])
				{
					applyPendingKey();
				}

				if (pairLeft != null && pairLeft.alive)
				{
					pairLeft.draw(g);
				}

				if (pairRight != null && pairRight.alive)
				{
					pairRight.draw(g);
				}
			}

			if (clearingCount != 0)
			{
				for (int i = 0; i < clearingCount; i++)
				{
					if (clearing[i] != null)
					{
						clearing[i].draw(g);
					}
				}
			}

			if (needsScoreRedraw)
			{
				g.setClip(originX, originY, width, height);

				drawScorePopups(g);
				drawScore(g);
				needsScoreRedraw = false;
			}

			// Play the chain sound for the current chain level
			if (GameScreen.wavEnabled && (GameScreen.multipleSounds && (sound == 1 || sound == 3)
					|| !GameScreen.multipleSounds && sound == 2) && playLevelSound)
			{
				// Chain step 2 plays sound 0, step 3 sound 1, step 4 sound 2, and step 5 or more
				// sound 3.
				int index = chainLevel - 2;

				if (index > 3)
				{
					index = 3;
				}

				GameScreen.queueSound(index);

				playLevelSound = false;
			}
		}
		else
		{
			clearDelay--;

			// When the pause ends the popups are no longer drawn and the log is emptied.
			if (clearDelay == 0)
			{
				drawBoard(g);
				scoreLogCount = 0;
			}
			else
			{
				drawBoard(g);
				drawScorePopups(g);
			}
		}

		// The border pieces go on top of everything else in the board area.
		g.setClip(originX, originY, width, height);

		// Board border and shadow
		g.drawImage(images[16], boardX, boardY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[14], boardX - leftWidth, boardY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[15], boardX + images[16].getWidth(), boardY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[13], boardX, boardY + images[14].getHeight(), Graphics.BOTTOM | Graphics.LEFT);

		drawHud(g);

		if (!gameRunning)
		{
			stopGameRun();
		}
	}

	/**
	 * Lists the logged points, starting two rows below the board top, one text line apart and
	 * centered over the board, stopping before the last text line above the board bottom. Chain
	 * step 1 shows just the points; later steps show chain*points, for example "2*130".
	 */
	private static void drawScorePopups(Graphics g)
	{
		int dX = boardX + (blockSize * 6 >> 1);
		int dY = boardY + blockSize * 2 + 4;
		int maxY = boardY + blockSize * 10 - fontHeight;

		for (int i = 0; i < scoreLogCount && dY < maxY; i++, dY += fontHeight)
		{
			String result;
			if (scoreLog[i << 1] == 1)
			{
				result = "" + scoreLog[(i << 1) + 1];
			}
			else
			{
				result = scoreLog[i << 1] + "*" + scoreLog[(i << 1) + 1];
			}

			g.setClip(originX, originY, width, height);
			g.setColor(0xFFFFFF);
			drawOutlinedText(g, result, dX, dY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Animates the first background sprite within the whole screen in menus, or within the board
	 * frame during play. When idle it starts with a chance of 1 in 21 per frame from an edge
	 * chosen by the theme. When active it moves, advances its animation, clips to the bounds and
	 * goes idle once it is wholly outside.
	 */
	private static void drawSpriteA(Graphics g)
	{
		if (images[2] == null)
		{
			return;
		}

		int minX;
		int maxX;
		int minY;
		int maxY;

		if (gameRunning)
		{
			minX = boardX - images[14].getWidth();
			maxX = boardX + images[16].getWidth() + images[15].getWidth();
			minY = boardY;
			maxY = boardY + images[14].getHeight();
		}
		else
		{
			minX = originX;
			maxX = originX + width;
			minY = originY;
			maxY = originY + height;
		}

		if (!spriteAActive)
		{
			// randomInt(20) returns 0..20, so the chance is 1 in 21.
			if (randomInt(20) == 0)
			{
				spriteAActive = true;
				spriteAFrameDelay = spriteADelay;

				if (theme == 0)
				{
					// Speed is 0, 1 or 2 steps above the base, and faster sprites also get a
					// shorter frame delay.
					int speed = randomInt(2);
					spriteAVelX = spriteASpeedX + speed * spriteASpeedXStep;
					spriteAFrameDelay -= speed * spriteADelayStep;
					if (randomInt(1) == 0)
					{
						// Starting exactly one width outside, or at maxX on the right, keeps the
						// strict bounds tests below from ending the sprite before it enters.
						spriteAX = (minX - spriteAWidth) << 5;
					}
					else
					{
						spriteAX = maxX << 5;
						spriteAVelX = -spriteAVelX;
					}
					spriteAVelY = spriteASpeedY;
					spriteAY = (boardY + randomInt(blockSize * 10 - spriteAHeight)) << 5;
				}
				else if (theme == 1)
				{
					// side 0 enters from the left, 1 from the right, 2 from the top and 3 from the
					// bottom.
					int side = randomInt(3);
					int speed = randomInt(2);
					spriteAVelX = spriteASpeedX + speed * spriteASpeedXStep;
					spriteAFrameDelay -= speed * spriteADelayStep;
					spriteAVelY = spriteASpeedY + randomInt(2) * spriteASpeedYStep;
					if (side == 0)
					{
						spriteAX = (minX - spriteAWidth) << 5;
						if (randomInt(1) == 0)
						{
							spriteAY = (minY - spriteAHeight + randomInt(boardHeight - blockSize)) << 5;
						}
						else
						{
							spriteAY = (maxY - randomInt(boardHeight - blockSize)) << 5;
							spriteAVelY = -spriteAVelY;
						}
					}
					else if (side == 1)
					{
						spriteAX = maxX << 5;
						spriteAVelX = -spriteAVelX;
						if (randomInt(1) == 0)
						{
							spriteAY = (minY - spriteAHeight + randomInt(boardHeight - blockSize)) << 5;
						}
						else
						{
							spriteAY = (maxY - randomInt(boardHeight - blockSize)) << 5;
							spriteAVelY = -spriteAVelY;
						}
					}
					else if (side == 2)
					{
						if (randomInt(1) == 0)
						{
							spriteAX = (minX - spriteAWidth + randomInt(boardWidth - blockSize)) << 5;
						}
						else
						{
							spriteAX = (maxX - randomInt(boardWidth - blockSize)) << 5;
							spriteAVelX = -spriteAVelX;
						}
						spriteAY = (minY - spriteAHeight) << 5;
					}
					else
					{
						if (randomInt(1) == 0)
						{
							spriteAX = (minX - spriteAWidth + randomInt(boardWidth - blockSize)) << 5;
						}
						else
						{
							spriteAX = (maxX - randomInt(boardWidth - blockSize)) << 5;
							spriteAVelX = -spriteAVelX;
						}
						// Enter from below, moving up
						spriteAY = maxY << 5;
						spriteAVelY = -spriteAVelY;
					}
				}
				else if (theme == 2)
				{
					int side = randomInt(3);
					int speed = randomInt(2);
					spriteAVelX = spriteASpeedX + speed * spriteASpeedXStep;
					spriteAFrameDelay -= speed * spriteADelayStep;
					spriteAVelY = spriteASpeedY + randomInt(2) * spriteASpeedYStep;
					if (side == 0)
					{
						spriteAX = (minX - spriteAWidth) << 5;
						if (randomInt(1) == 0)
						{
							spriteAY = (minY - spriteAHeight + randomInt(boardHeight - blockSize)) << 5;
						}
						else
						{
							spriteAY = (maxY - randomInt(boardHeight - blockSize)) << 5;
							spriteAVelY = -spriteAVelY;
						}
					}
					else if (side == 1)
					{
						spriteAX = maxX << 5;
						spriteAVelX = -spriteAVelX;
						if (randomInt(1) == 0)
						{
							spriteAY = (minY - spriteAHeight + randomInt(boardHeight - blockSize)) << 5;
						}
						else
						{
							spriteAY = (maxY - randomInt(boardHeight - blockSize)) << 5;
							spriteAVelY = -spriteAVelY;
						}
					}
					else if (side == 2)
					{
						if (randomInt(1) == 0)
						{
							spriteAX = (minX - spriteAWidth + randomInt(boardWidth - blockSize)) << 5;
						}
						else
						{
							spriteAX = (maxX - randomInt(boardWidth - blockSize)) << 5;
							spriteAVelX = -spriteAVelX;
						}
						spriteAY = (minY - spriteAHeight) << 5;
					}
					else
					{
						if (randomInt(1) == 0)
						{
							spriteAX = (minX - spriteAWidth + randomInt(boardWidth - blockSize)) << 5;
						}
						else
						{
							spriteAX = (maxX - randomInt(boardWidth - blockSize)) << 5;
							spriteAVelX = -spriteAVelX;
						}
						// Enter from below, moving up
						spriteAY = maxY << 5;
						spriteAVelY = -spriteAVelY;
					}

					// Frames until the sprite stops
					spriteAPause = 40 + randomInt(gameRunning ? 40 : 70);
					// spriteAStopped and spriteAResumed track the theme 2 cycle: moving, halted
					// while animating, then moving again.
					spriteAStopped = false;
					spriteAResumed = false;
					spriteAFrame = 0;
					if (randomInt(1) == 0)
					{
						spriteAMirrored = false;
					}
					else
					{
						spriteAMirrored = true;
					}
				}
				else
				{
					// Theme 3 falls from the top at a random x, with a horizontal speed of 0.
					spriteAX = (minX + randomInt(maxX - minX)) << 5;
					spriteAY = (minY - spriteAHeight) << 5;
					spriteAFrameDelay = spriteADelay;
					int speed = randomInt(2);
					spriteAVelY = spriteASpeedY - speed * spriteASpeedYStep;
				}

				spriteATick = 0;
			}
		}
		else
		{
			if (theme == 2)
			{
				// Theme 2 counts down to the halt, then holds still until its animation has played
				// once.
				if (spriteAPause == 0)
				{
					if (!spriteAResumed)
					{
						spriteAVelX = 0;
						spriteAVelY = 0;
					}
				}
				else
				{
					spriteAPause--;
				}
			}

			spriteAX += spriteAVelX;
			spriteAY += spriteAVelY;
			// Clip rectangle in pixels, cut down to the bounds below.
			int clipX = spriteAX >> 5;
			int clipY = spriteAY >> 5;
			int w = spriteAWidth;
			int h = spriteAHeight;

			if (theme == 2)
			{
				// Theme 2 animates only while halted. At the halt frame 1 is shown, then the frame
				// advances every spriteAFrameDelay frames, and after the last frame the sprite
				// moves off in a new random direction showing frame 0.
				if (spriteATick >= spriteAFrameDelay)
				{
					if (spriteAFrame >= spriteAFrames - 1)
					{
						// Animation done, move on in a random direction
						spriteAFrame = 0;
						spriteAResumed = true;
						spriteAVelX = spriteASpeedX + randomInt(2) * spriteASpeedXStep;
						spriteAVelY = spriteASpeedY + randomInt(2) * spriteASpeedYStep;
						if (randomInt(1) == 0)
						{
							spriteAVelX = -spriteAVelX;
						}
						if (randomInt(1) == 0)
						{
							spriteAVelY = -spriteAVelY;
						}
					}
					else
					{
						spriteAFrame++;
					}
					spriteATick = 0;
				}
				else if (spriteAPause == 0)
				{
					if (!spriteAStopped)
					{
						spriteATick = 0;
						spriteAFrame = 1;
						spriteAStopped = true;
					}
					else if (!spriteAResumed)
					{
						spriteATick++;
					}
				}
			}
			else
			{
				// Other themes loop through their frames.
				if (spriteATick >= spriteAFrameDelay)
				{
					spriteAFrame = spriteAFrame >= spriteAFrames - 1 ? 0 : spriteAFrame + 1;
					spriteATick = 0;
				}
				else
				{
					spriteATick++;
				}
			}

			// When the sprite is partly outside, the clip shrinks; when it is wholly outside, w or
			// h becomes 0 and the sprite goes idle.
			if (clipX < minX)
			{
				if (clipX + spriteAWidth < minX)
				{
					w = 0;
					spriteAActive = false;
				}
				else
				{
					w -= minX - clipX;
					clipX = minX;
				}
			}
			else if (clipX + spriteAWidth > maxX)
			{
				if (clipX > maxX)
				{
					w = 0;
					spriteAActive = false;
				}
				else
				{
					w = maxX - clipX;
				}
			}

			if (clipY < minY)
			{
				if (clipY + spriteAHeight < minY)
				{
					h = 0;
					spriteAActive = false;
				}
				else
				{
					h -= minY - clipY;
					clipY = minY;
				}
			}
			else if (clipY + spriteAHeight > maxY)
			{
				if (clipY > maxY)
				{
					h = 0;
					spriteAActive = false;
				}
				else
				{
					h = maxY - clipY;
				}
			}

			g.setClip(clipX, clipY, w, h);

			// The strip holds the frames side by side, so drawing it shifted left by frame * width
			// under the clip shows one frame. Theme 0 mirrors the frame while moving right.
			if (theme == 0)
			{
				if (spriteAVelX > 0)
				{
					g.drawRegion(images[2], spriteAWidth * spriteAFrame, 0, spriteAWidth, spriteAHeight, Sprite.TRANS_MIRROR,
							spriteAX >> 5, spriteAY >> 5, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawImage(images[2], (spriteAX >> 5) - spriteAWidth * spriteAFrame, spriteAY >> 5,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			else if (theme == 2)
			{
				if (spriteAMirrored)
				{
					if (spriteAFrame != 0)
					{
						g.drawRegion(images[2], spriteAWidth * spriteAFrame, 0, spriteAWidth, spriteAHeight,
								Sprite.TRANS_MIRROR, spriteAX >> 5, spriteAY >> 5, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.drawImage(images[2], spriteAX >> 5, spriteAY >> 5, Graphics.TOP | Graphics.LEFT);
					}
				}
				else if (spriteAFrame == 0)
				{
					g.drawImage(images[2], spriteAX >> 5, spriteAY >> 5, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawImage(images[2], (spriteAX >> 5) - spriteAWidth * spriteAFrame, spriteAY >> 5,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				g.drawImage(images[2], (spriteAX >> 5) - spriteAWidth * spriteAFrame, spriteAY >> 5,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Sets the frame count, frame width, base speeds, speed steps and frame delay for the theme
	 * and screen class. It reads images[2] without a null check; drawSplash calls it after loading
	 * /images2.bin.
	 */
	private static void initSpriteA()
	{
		spriteAX = 0;
		spriteAY = 0;
		spriteAHeight = images[2].getHeight();
		spriteAActive = false;
		spriteAVelX = 0;
		spriteAVelY = 0;
		spriteAFrameDelay = 0;
		spriteAFrame = 0;
		spriteATick = 0;
		spriteAPause = 0;
		spriteAStopped = false;
		spriteAResumed = false;
		spriteAMirrored = false;

		if (theme == 0)
		{
			spriteAFrames = 16;
			// Frame width is the strip width divided by the 16 frames.
			spriteAWidth = images[2].getWidth() / spriteAFrames;
			spriteASpeedY = 0;
			spriteASpeedYStep = 0;
			spriteADelay = 3;
			spriteADelayStep = 1;

			if (!tinyScreen && !smallScreen)
			{
				if (mediumScreen)
				{
					spriteASpeedX = 33;
					spriteASpeedXStep = 16;
					return;
				}
				spriteASpeedX = 50;
				spriteASpeedXStep = 25;
				return;
			}
			spriteASpeedX = 20;
			spriteASpeedXStep = 10;
			return;
		}

		if (theme == 1)
		{
			spriteAFrames = 8;
			spriteAWidth = images[2].getWidth() / spriteAFrames;
			spriteADelay = 5;
			spriteADelayStep = 1;

			if (!tinyScreen && !smallScreen)
			{
				if (!mediumScreen && !shortScreen)
				{
					spriteASpeedX = 45;
					spriteASpeedXStep = 20;
					spriteASpeedY = 45;
					spriteASpeedYStep = 20;
				}
				else
				{
					spriteASpeedX = 30;
					spriteASpeedXStep = 15;
					spriteASpeedY = 30;
					spriteASpeedYStep = 15;
				}
			}
			else
			{
				spriteASpeedX = 20;
				spriteASpeedXStep = 10;
				spriteASpeedY = 20;
				spriteASpeedYStep = 10;
			}
		}
		else if (theme == 2)
		{
			spriteAFrames = 16;
			spriteAWidth = images[2].getWidth() / spriteAFrames;
			spriteASpeedX = 20;
			spriteASpeedXStep = 10;
			spriteASpeedY = 20;
			spriteASpeedYStep = 10;
			spriteADelay = 4;
			spriteADelayStep = 1;

			if (!tinyScreen && !smallScreen)
			{
				if (!mediumScreen && !shortScreen)
				{
					spriteASpeedX = 50;
					spriteASpeedXStep = 25;
					spriteASpeedY = 50;
					spriteASpeedYStep = 25;
				}
				else
				{
					spriteASpeedX = 33;
					spriteASpeedXStep = 16;
					spriteASpeedY = 33;
					spriteASpeedYStep = 16;
				}
			}
			else
			{
				spriteASpeedX = 20;
				spriteASpeedXStep = 10;
				spriteASpeedY = 20;
				spriteASpeedYStep = 10;
			}
		}
		else
		{
			spriteAFrames = 16;
			spriteAWidth = images[2].getWidth() / spriteAFrames;
			spriteADelay = 2;
			spriteADelayStep = 1;

			if (smallScreen)
			{
				spriteASpeedX = 0;
				spriteASpeedXStep = 0;
				spriteASpeedY = 15;
				spriteASpeedYStep = 3;
			}
			else if (mediumScreen)
			{
				spriteASpeedX = 0;
				spriteASpeedXStep = 0;
				spriteASpeedY = 25;
				spriteASpeedYStep = 5;
			}
			else
			{
				spriteASpeedX = 0;
				spriteASpeedXStep = 0;
				spriteASpeedY = 75;
				spriteASpeedYStep = 8;
			}
		}
	}

	/**
	 * Animates the second background sprite within the same bounds as drawSpriteA. Theme 0 rises
	 * and sways, theme 1 falls, theme 2 plays once at one of five fixed points, and theme 3 plays
	 * once at a random spot. Themes 2 and 3 end after their last frame; the others end when they
	 * leave the bounds.
	 */
	private static void drawSpriteB(Graphics g)
	{
		if (images[3] == null)
		{
			return;
		}

		int minX;
		int maxX;
		int minY;
		int maxY;

		if (gameRunning)
		{
			minX = boardX - images[14].getWidth();
			maxX = boardX + images[16].getWidth() + images[15].getWidth();
			minY = boardY;
			maxY = boardY + images[14].getHeight();
		}
		else
		{
			minX = originX;
			maxX = originX + width;
			minY = originY;
			maxY = originY + height;
		}

		if (!spriteBActive)
		{
			if (randomInt(20) == 0)
			{
				// Theme 2 also needs randomInt(5) to be 0, so it starts with a chance of 1 in 126
				// per frame.
				if (theme == 2 && randomInt(5) != 0)
				{
					return;
				}

				spriteBActive = true;

				if (theme == 0)
				{
					int range;
					if (tinyScreen)
					{
						range = gameRunning ? 20 : 40;
					}
					else if (smallScreen)
					{
						range = gameRunning ? 20 : 40;
					}
					else if (!mediumScreen && !shortScreen)
					{
						range = gameRunning ? 110 : 90;
					}
					else
					{
						range = gameRunning ? 65 : 45;
					}

					// offset is how far above maxY the sprite starts, and with spriteBFrames 3 the
					// range splits into thirds. Example: range 90 gives thirds of 30, so offsets
					// below 30 get row 0 and full speed, those below 60 get row 1 and one step
					// slower, and the rest get row 2.
					int offset = randomInt(range);
					spriteBX = (minX + randomInt(maxX - minX)) << 5;
					spriteBY = (maxY - offset) << 5;
					spriteBFrameDelay = spriteBDelay;
					spriteBCenterX = spriteBX;

					// Lower starting points rise faster
					if (offset < range / spriteBFrames)
					{
						spriteBVelY = -spriteBSpeed;
						spriteBTick -= 2 * spriteBDelayStep;
						spriteBRow = 0;
						spriteBSwingStep = 2;
						spriteBSwing = 16;
					}
					else if (offset < (range / spriteBFrames) << 1)
					{
						spriteBVelY = -(spriteBSpeed - 1 * spriteBSpeedStep);
						spriteBTick -= 1 * spriteBDelayStep;
						spriteBRow = 1;
						spriteBSwingStep = 3;
						spriteBSwing = 24;
					}
					else
					{
						spriteBVelY = -(spriteBSpeed - 2 * spriteBSpeedStep);
						spriteBRow = 2;
						spriteBSwingStep = 4;
						spriteBSwing = 16;
					}
				}
				else if (theme == 1)
				{
					spriteBX = (minX + randomInt(maxX - minX)) << 5;
					spriteBY = (minY - spriteBHeight) << 5;
					spriteBFrameDelay = spriteBDelay;
					int speed = randomInt(2);
					spriteBVelY = spriteBSpeed - speed * spriteBSpeedStep;
					if (speed == 0)
					{
						spriteBRow = 0;
					}
					else if (speed == 1)
					{
						spriteBRow = 1;
					}
					else
					{
						spriteBRow = 2;
					}
				}
				else
				{
					int startY;
					if (theme == 2)
					{
						// Start at one of the fixed points of the background
						int point = randomInt(spriteBPath.length - 1);
						// randomInt(4) picks among all five points.
						spriteBX = spriteBPath[point][0] << 5;
						startY = spriteBPath[point][1];
					}
					else
					{
						spriteBX = (minX - spriteBWidth + randomInt(boardWidth + spriteBWidth)) << 5;
						startY = minY - spriteBHeight + randomInt(boardHeight + spriteBHeight);
					}
					spriteBY = startY << 5;
					// spriteBSpeed is 0 for themes 2 and 3, so these sprites stay in place.
					spriteBVelY = spriteBSpeed;
					spriteBFrameDelay = spriteBDelay;
				}

				spriteBTick = 0;
				spriteBFrame = 0;
			}
		}
		else
		{
			if (theme == 0)
			{
				// Swing left and right around the start position
				if (spriteBSwing <= 0)
				{
					// Each frame the sway speed gains spriteBSwingStep toward spriteBCenterX,
					// which carries the sprite past the center and back.
					spriteBSwing = spriteBX <= spriteBCenterX ? spriteBSwing + spriteBSwingStep : spriteBSwing - spriteBSwingStep;
				}
				else
				{
					spriteBSwing = spriteBX > spriteBCenterX ? spriteBSwing - spriteBSwingStep : spriteBSwing + spriteBSwingStep;
				}
				spriteBX += spriteBSwing;
			}

			spriteBY += spriteBVelY;
			int clipX = spriteBX >> 5;
			int clipY = spriteBY >> 5;
			int w = spriteBWidth;
			int h = spriteBHeight;

			if (spriteBTick >= spriteBFrameDelay)
			{
				if (spriteBFrame >= spriteBFrames - 1)
				{
					// Themes 2 and 3 end after one run through their frames; themes 0 and 1 loop.
					if (theme == 2 || theme == 3)
					{
						spriteBActive = false;
					}
					else
					{
						spriteBFrame = 0;
					}
				}
				else
				{
					spriteBFrame++;
				}
				spriteBTick = 0;
			}
			else
			{
				spriteBTick++;
			}

			if (clipX < minX)
			{
				if (clipX + spriteBWidth < minX)
				{
					w = 0;
					spriteBActive = false;
				}
				else
				{
					w -= minX - clipX;
					clipX = minX;
				}
			}
			else if (clipX + spriteBWidth > maxX)
			{
				if (clipX > maxX)
				{
					w = 0;
					spriteBActive = false;
				}
				else
				{
					w = maxX - clipX;
				}
			}

			if (clipY < minY)
			{
				if (clipY + spriteBHeight < minY)
				{
					h = 0;
					spriteBActive = false;
				}
				else
				{
					h -= minY - clipY;
					clipY = minY;
				}
			}
			else if (clipY + spriteBHeight > maxY)
			{
				if (clipY > maxY)
				{
					h = 0;
					spriteBActive = false;
				}
				else
				{
					h = maxY - clipY;
				}
			}

			g.setClip(clipX, clipY, w, h);

			// Theme 0 picks the strip cell by spriteBRow, so it keeps one picture for its whole
			// rise.
			if (theme == 0)
			{
				g.drawImage(images[3], (spriteBX >> 5) - spriteBWidth * spriteBRow, spriteBY >> 5,
						Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(images[3], (spriteBX >> 5) - spriteBWidth * spriteBFrame, spriteBY >> 5,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Sets up the second sprite for the theme and screen class; it needs images[3] to be present.
	 */
	private static void initSpriteB()
	{
		spriteBX = 0;
		spriteBY = 0;
		spriteBRow = 2;
		spriteBActive = false;
		spriteBHeight = images[3].getHeight();
		spriteBVelY = 0;
		spriteBFrameDelay = 0;
		spriteBFrame = 0;
		spriteBTick = 0;
		spriteBSwing = 0;
		spriteBCenterX = 0;
		spriteBSwingStep = 0;

		if (theme == 0)
		{
			spriteBFrames = 3;
			spriteBWidth = images[3].getWidth() / spriteBFrames;
			spriteBDelay = 5;
			spriteBDelayStep = 1;
			spriteBPath = null;

			if (!tinyScreen && !smallScreen)
			{
				if (!mediumScreen && !shortScreen)
				{
					spriteBSpeed = 125;
					spriteBSpeedStep = 37;
					return;
				}
				spriteBSpeed = 83;
				spriteBSpeedStep = 25;
				return;
			}
			spriteBSpeed = 50;
			spriteBSpeedStep = 15;
			return;
		}

		if (theme == 1)
		{
			spriteBFrames = 8;
			spriteBWidth = images[3].getWidth() / spriteBFrames;
			spriteBDelay = 2;
			spriteBDelayStep = 1;
			spriteBPath = null;

			if (!tinyScreen && !smallScreen)
			{
				if (!mediumScreen && !shortScreen)
				{
					spriteBSpeed = 112;
					spriteBSpeedStep = 12;
					return;
				}
				spriteBSpeed = 75;
				spriteBSpeedStep = 8;
				return;
			}
			spriteBSpeed = 45;
			spriteBSpeedStep = 5;
			return;
		}

		if (theme == 2)
		{
			spriteBFrames = 11;
			spriteBWidth = images[3].getWidth() / spriteBFrames;
			spriteBDelay = 2;
			spriteBDelayStep = 1;
			// Theme 2 start points, in pixels, for each screen class.
			spriteBPath = new int[5][2];

			// Fixed start points matching each background
			if (!tinyScreen && !smallScreen)
			{
				if (mediumScreen)
				{
					spriteBSpeed = 0;
					spriteBSpeedStep = 0;
					spriteBPath[0][0] = 55;
					spriteBPath[0][1] = 19;
					spriteBPath[1][0] = 83;
					spriteBPath[1][1] = 20;
					spriteBPath[2][0] = 62;
					spriteBPath[2][1] = 47;
					spriteBPath[3][0] = 70;
					spriteBPath[3][1] = 107;
					spriteBPath[4][0] = 69;
					spriteBPath[4][1] = 125;
					return;
				}
				if (shortScreen)
				{
					spriteBSpeed = 0;
					spriteBSpeedStep = 0;
					spriteBPath[0][0] = 81;
					spriteBPath[0][1] = 15;
					spriteBPath[1][0] = 117;
					spriteBPath[1][1] = 18;
					spriteBPath[2][0] = 89;
					spriteBPath[2][1] = 53;
					spriteBPath[3][0] = 100;
					spriteBPath[3][1] = 135;
					spriteBPath[4][0] = 100;
					spriteBPath[4][1] = 160;
					return;
				}
				spriteBSpeed = 0;
				spriteBSpeedStep = 0;
				spriteBPath[0][0] = 75;
				spriteBPath[0][1] = 43;
				spriteBPath[1][0] = 112;
				spriteBPath[1][1] = 46;
				spriteBPath[2][0] = 84;
				spriteBPath[2][1] = 81;
				spriteBPath[3][0] = 94;
				spriteBPath[3][1] = 164;
				spriteBPath[4][0] = 94;
				spriteBPath[4][1] = 189;
				return;
			}
			spriteBSpeed = 0;
			spriteBSpeedStep = 0;
			if (tinyScreen)
			{
				spriteBPath[0][0] = 44;
				spriteBPath[0][1] = 12;
				spriteBPath[1][0] = 64;
				spriteBPath[1][1] = 14;
				spriteBPath[2][0] = 49;
				spriteBPath[2][1] = 33;
				spriteBPath[3][0] = 55;
				spriteBPath[3][1] = 78;
				spriteBPath[4][0] = 54;
				spriteBPath[4][1] = 92;
				return;
			}
			spriteBPath[0][0] = 44;
			spriteBPath[0][1] = 26;
			spriteBPath[1][0] = 64;
			spriteBPath[1][1] = 28;
			spriteBPath[2][0] = 49;
			spriteBPath[2][1] = 48;
			spriteBPath[3][0] = 55;
			spriteBPath[3][1] = 91;
			spriteBPath[4][0] = 54;
			spriteBPath[4][1] = 105;
			return;
		}

		// Theme 3 has 12 frames and no movement.
		spriteBFrames = 12;
		spriteBWidth = images[3].getWidth() / spriteBFrames;
		spriteBSpeed = 0;
		spriteBSpeedStep = 0;
		spriteBDelay = 3;
		spriteBDelayStep = 1;
		spriteBPath = null;
	}

	/**
	 * Applies pendingKey to the falling pair. Key 2 rotates clockwise through right, below, left
	 * and above; 3 switches to fast drop; 4 and 5 shift one column when both target cells are free
	 * and inside the board. The key is cleared even when nothing happens.
	 */
	private static void applyPendingKey()
	{
		int leftColumn = columnOf(pairLeft);
		int leftRow = rowOf(pairLeft);
		int rightColumn = columnOf(pairRight);
		int rightRow = rowOf(pairRight);

		switch (pendingKey)
		{
			case 2:
				// Rotate the pair
				if (rightRow < 10 && leftRow < 10 && pairLeft.alive && pairRight.alive)
				{
					// Right block on the left: turning it above needs row - 1 free above both
					// blocks.
					if (rotation == 2)
					{
						if (rowOf(pairRight) <= 0 || board[rightColumn * 11 + (rightRow - 1)] != null
								|| board[(rightColumn + 1) * 11 + (rightRow - 1)] != null)
						{
							break;
						}
					}
					else if (rotation == 3)
					{
						// Right block above: when the cell to the right of the left block is
						// taken, the pair first steps left if it can. Otherwise both blocks move
						// up and the rotation is applied twice, which swaps the two blocks
						// vertically.
						if (rightColumn < 5)
						{
							if (board[(rightColumn + 1) * 11 + (rightRow + 1)] != null)
							{
								if (rightColumn > 0 && board[(leftColumn - 1) * 11 + leftRow] == null)
								{
									pairLeft.moveLeft();
									pairRight.moveLeft();
								}
								else
								{
									pairLeft.moveUp();
									pairRight.moveUp();
									rotation = nextRotation(rotation);
								}
							}
						}
						else
						{
							if (rightColumn != 5)
							{
								break;
							}
							if (board[(leftColumn - 1) * 11 + leftRow] == null)
							{
								pairLeft.moveLeft();
								pairRight.moveLeft();
							}
							else
							{
								pairLeft.moveUp();
								pairRight.moveUp();
								rotation = nextRotation(rotation);
							}
						}
					}
					else if (rotation == 0)
					{
						// Right block on the right: turning it below needs the row under both
						// blocks to be free and not to be the bottom row.
						if (rightRow >= 10 || board[rightColumn * 11 + (rightRow + 1)] != null
								|| board[(rightColumn - 1) * 11 + (rightRow + 1)] != null)
						{
							break;
						}
					}
					else
					{
						if (rotation != 1)
						{
							break;
						}
						// Right block below: when the cell to its left is taken, the pair steps
						// right if it can. Otherwise it moves down and the rotation is applied
						// twice, which swaps the blocks.
						if (rightColumn > 0)
						{
							if (board[(rightColumn - 1) * 11 + rightRow] != null)
							{
								if (leftColumn < 5 && board[(leftColumn + 1) * 11 + leftRow] == null)
								{
									pairLeft.moveRight();
									pairRight.moveRight();
								}
								else
								{
									pairLeft.moveDown();
									pairRight.moveDown();
									rotation = nextRotation(rotation);
								}
							}
						}
						else
						{
							if (rightColumn != 0)
							{
								break;
							}
							if (board[(leftColumn + 1) * 11 + leftRow] == null)
							{
								pairLeft.moveRight();
								pairRight.moveRight();
							}
							else
							{
								pairLeft.moveDown();
								pairRight.moveDown();
								rotation = nextRotation(rotation);
							}
						}
					}
					// The normal single quarter turn, which also runs after a wall step.
					rotation = nextRotation(rotation);
				}
				break;

			case 3:
				// Drop the pair
				dropSpeed = speedTable[0];
				break;

			case 4:
				// Move one block left
				if (leftColumn > 0 && rightColumn > 0 && board[(leftColumn - 1) * 11 + leftRow] == null
						&& board[(rightColumn - 1) * 11 + rightRow] == null)
				{
					pairLeft.moveLeft();
					pairRight.moveLeft();
				}
				break;

			case 5:
				// Move one block right
				if (leftColumn < 5 && rightColumn < 5 && board[(leftColumn + 1) * 11 + leftRow] == null
						&& board[(rightColumn + 1) * 11 + rightRow] == null)
				{
					pairLeft.moveRight();
					pairRight.moveRight();
				}
				break;

			default:
				break;
		}

		pendingKey = -1;
	}

	/**
	 * Draws every settled block, column by column, from the bottom row up.
	 */
	private static void drawBoard(Graphics g)
	{
		for (int i = 0; i < 6; i++)
		{
			for (int j = 10; j >= 0; j--)
			{
				if (board[i * 11 + j] != null)
				{
					board[i * 11 + j].draw(g);
				}
			}
		}
	}

	/**
	 * Draws the full game background and then the HUD labels; used on the first frame after a
	 * start or resume.
	 */
	private static void drawBackground(Graphics g)
	{
		g.drawImage(images[12], originX, originY, 0);

		drawHud(g);
	}

	/**
	 * Draws the title, score and level labels at fixed pixel positions for each screen class and
	 * theme; the anchor changes with the layout.
	 */
	private static void drawHud(Graphics g)
	{
		int digitW = images[25].getWidth() / 10;
		int color = theme == 0 ? 3106362 : theme == 1 ? 7870745 : theme == 2 ? 10459810 : 0;

		int anchor;
		int textX;
		int textY;
		int scoreLabelX;
		int scoreLabelY;
		int levelLabelX;
		int levelLabelY;

		if (!tinyScreen && !smallScreen)
		{
			if (mediumScreen)
			{
				anchor = Graphics.BOTTOM | Graphics.LEFT;
				if (theme == 0)
				{
					textX = 134 + originX;
					textY = 30 + boardY;
					scoreLabelX = 114 + originX;
					scoreLabelY = 84 + boardY;
					levelLabelX = 134 + originX;
					levelLabelY = 142 + boardY;
				}
				else if (theme == 1)
				{
					textX = 135 + originX;
					textY = 29 + boardY;
					scoreLabelX = 118 + originX;
					scoreLabelY = 84 + boardY;
					levelLabelX = 131 + originX + (digitW >> 1);
					levelLabelY = 142 + boardY;
				}
				else if (theme == 2)
				{
					textX = (136 + originX + font.stringWidth(TextTable.text(26)) > width ? 133 : 136) + originX;
					textY = 28 + boardY;
					scoreLabelX = 115 + originX;
					scoreLabelY = 92 + boardY;
					levelLabelX = 137 + originX;
					levelLabelY = 157 + boardY;
				}
				else
				{
					anchor = Graphics.BOTTOM | Graphics.HCENTER;
					textX = 153 + originX;
					textY = 36 + boardY;
					scoreLabelX = 134 + originX;
					scoreLabelY = 95 + boardY;
					levelLabelX = 147 + originX + (digitW >> 1);
					levelLabelY = 152 + boardY;
				}
			}
			else if (shortScreen)
			{
				anchor = Graphics.BOTTOM | Graphics.HCENTER;
				if (theme == 1)
				{
					textX = 145 + originX;
					textY = 31 + boardY;
					scoreLabelX = 131 + originX;
					scoreLabelY = 87 + boardY;
					levelLabelX = 140 + originX + (digitW >> 1);
					levelLabelY = 143 + boardY;
				}
				else
				{
					textX = 211 + originX;
					textY = 42 + boardY;
					scoreLabelX = 185 + originX;
					scoreLabelY = 117 + boardY;
					levelLabelX = 203 + originX;
					levelLabelY = 192 + boardY;
				}
			}
			else
			{
				anchor = Graphics.BOTTOM | Graphics.HCENTER;
				if (theme == 0)
				{
					textX = 213 + originX;
					textY = 39 + boardY;
					scoreLabelX = 190 + originX;
					scoreLabelY = 123 + boardY;
					levelLabelX = 211 + originX;
					levelLabelY = 201 + boardY;
				}
				else if (theme == 1)
				{
					textX = 213 + originX;
					textY = 40 + boardY;
					scoreLabelX = 190 + originX;
					scoreLabelY = 123 + boardY;
					levelLabelX = 210 + originX;
					levelLabelY = 200 + boardY;
				}
				else if (theme == 2)
				{
					anchor = Graphics.BOTTOM | Graphics.LEFT;
					textX = (198 + originX + font.stringWidth(TextTable.text(26)) > width ? 193 : 198) + originX;
					textY = 42 + boardY;
					scoreLabelX = 169 + originX;
					scoreLabelY = 135 + boardY;
					levelLabelX = 197 + originX;
					levelLabelY = 229 + boardY;
				}
				else if (chineseLocale)
				{
					textX = 219 + originX;
					levelLabelX = 217 + originX;
					if (charWrap)
					{
						scoreLabelX = 195 + originX;
						scoreLabelY = 137 + boardY;
						levelLabelY = 220 + boardY;
						if (!simplifiedChinese && !traditionalChinese)
						{
							textY = 52 + boardY;
						}
						else
						{
							textX = 217 + originX;
							textY = 51 + boardY;
						}
					}
					else
					{
						scoreLabelX = 193 + originX;
						textY = 53 + boardY;
						scoreLabelY = 139 + boardY;
						levelLabelY = 221 + boardY;
					}
				}
				else
				{
					textX = 219 + originX;
					textY = 53 + boardY;
					scoreLabelX = 195 + originX;
					scoreLabelY = 139 + boardY;
					levelLabelX = 217 + originX;
					levelLabelY = 221 + boardY;
				}
			}
		}
		else
		{
			anchor = Graphics.BOTTOM | Graphics.HCENTER;
			if (theme == 0)
			{
				if (tinyScreen)
				{
					textX = 109 + originX;
					textY = 14 + boardY;
					scoreLabelX = 89 + originX;
					scoreLabelY = 54 + boardY;
					levelLabelX = 105 + originX + (digitW >> 1);
					levelLabelY = 97 + boardY;
				}
				else
				{
					textX = 107 + originX;
					textY = 10 + boardY;
					scoreLabelX = 87 + originX;
					scoreLabelY = 55 + boardY;
					levelLabelX = 105 + originX + (digitW >> 1);
					levelLabelY = 100 + boardY;
				}
			}
			else if (theme == 1)
			{
				if (tinyScreen)
				{
					textX = 107 + originX;
					textY = 10 + boardY;
					scoreLabelX = 87 + originX;
					scoreLabelY = 55 + boardY;
					levelLabelX = 105 + originX + (digitW >> 1);
					levelLabelY = 100 + boardY;
				}
				else
				{
					textX = 107 + originX;
					textY = 11 + boardY;
					scoreLabelX = 87 + originX;
					scoreLabelY = 56 + boardY;
					levelLabelX = 105 + originX + (digitW >> 1);
					levelLabelY = 101 + boardY;
				}
			}
			else if (theme == 2)
			{
				if (tinyScreen)
				{
					textX = 107 + originX;
					textY = 16 + boardY;
					scoreLabelX = 88 + originX;
					scoreLabelY = 56 + boardY;
					levelLabelX = 105 + originX + (digitW >> 1);
					levelLabelY = 95 + boardY;
				}
				else
				{
					textX = 107 + originX;
					textY = 19 + boardY;
					scoreLabelX = 88 + originX;
					scoreLabelY = 59 + boardY;
					levelLabelX = 105 + originX + (digitW >> 1);
					levelLabelY = 98 + boardY;
				}
			}
			else
			{
				textX = 109 + originX;
				textY = 25 + boardY;
				scoreLabelX = 91 + originX;
				scoreLabelY = 68 + boardY;
				levelLabelX = 107 + originX + (digitW >> 1);
				levelLabelY = 110 + boardY;
			}
		}

		if (theme != 0 || !mediumScreen || !shortScreen)
		{
			// Moves the score label right by half of digitW + 5 * (digitW - 1), which is 27 for a
			// digitW of 10.
			scoreLabelX += digitW + (digitW - 1) * 5 >> 1;
		}

		g.setColor(color);

		// Large theme 3 Chinese layouts draw a pre-rendered title image instead of text 26.
		if (charWrap && theme == 3 && altLayout && (simplifiedChinese || traditionalChinese))
		{
			// Pre-rendered title for Chinese
			if (simplifiedChinese)
			{
				g.drawImage(images[28], textX, textY, anchor);
			}
			else
			{
				g.drawImage(images[29], textX, textY, anchor);
			}
		}
		else
		{
			if (isM600 || isP990 || isW950)
			{
				textY++;
			}
			g.drawString(TextTable.text(26), textX, textY, anchor);
		}

		if (isM600 || isP990 || isW950)
		{
			scoreLabelY++;
			levelLabelY++;
		}

		g.drawString(TextTable.text(39), scoreLabelX, scoreLabelY, anchor);
		g.drawString(TextTable.text(20), levelLabelX, levelLabelY, anchor);
	}

	/**
	 * Redraws the level digit: it repaints the background behind one digit cell, then shows digit
	 * speedLevel from the strip images[25]. Example: digitW 10 and level 3 draw the strip 30
	 * pixels left of destX, so its fourth cell, digit 3, falls in the clip.
	 */
	private static void drawLevel(Graphics g)
	{
		int digitH = images[25].getHeight();
		int digitW = images[25].getWidth() / 10;
		int destX;
		int offsetY;
		int baseY;

		if (!tinyScreen && !smallScreen)
		{
			if (mediumScreen)
			{
				if (theme != 0 && theme != 1)
				{
					if (theme == 2)
					{
						destX = 148 + originX;
						offsetY = 163;
					}
					else
					{
						destX = 146 + originX;
						offsetY = 158;
					}
				}
				else
				{
					destX = 139 + originX;
					offsetY = 146;
				}
			}
			else if (shortScreen)
			{
				if (theme == 1)
				{
					destX = 139 + originX;
					offsetY = 146;
				}
				else
				{
					destX = 196 + originX;
					offsetY = 204;
				}
			}
			else if (theme == 3)
			{
				destX = 211 + originX;
				offsetY = 231;
			}
			else if (theme == 2)
			{
				destX = 210 + originX;
				offsetY = 239;
			}
			else if (theme == 1)
			{
				destX = 201 + originX;
				offsetY = 208;
			}
			else
			{
				destX = 204 + originX;
				offsetY = 209;
			}
			baseY = originY;
		}
		else if (theme == 0)
		{
			if (tinyScreen)
			{
				destX = 104 + originX;
				offsetY = 105;
			}
			else
			{
				destX = 104 + originX;
				offsetY = 108;
			}
			baseY = boardY;
		}
		else if (theme == 1)
		{
			destX = 104 + originX;
			offsetY = 108;
			baseY = boardY;
		}
		else if (theme == 2)
		{
			if (tinyScreen)
			{
				destX = 104 + originX;
				offsetY = 102;
			}
			else
			{
				destX = 103 + originX;
				offsetY = 105;
			}
			baseY = boardY;
		}
		else
		{
			destX = 106 + originX;
			offsetY = 113;
			baseY = boardY;
		}

		int destY = offsetY + baseY;
		g.setClip(destX, destY, digitW, digitH);
		g.drawImage(images[0], originX, originY, 0);
		g.setClip(destX, destY, digitW, digitH);
		// The digit strip holds 0-9, shift it to the current level
		g.drawImage(images[25], destX - digitW * speedLevel, destY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Repaints the two preview cells and draws each spare block's kind from images[24], a strip of
	 * five cells.
	 */
	private static void drawNextPair(Graphics g)
	{
		int pieceW = images[24].getWidth() / 5;
		int pieceH = images[24].getHeight();
		int destX;
		int offsetY;
		int baseY;

		if (!tinyScreen && !smallScreen)
		{
			if (mediumScreen)
			{
				if (theme != 0 && theme != 1)
				{
					if (theme == 2)
					{
						destX = 141 + originX;
						offsetY = 37;
					}
					else
					{
						destX = 137 + originX;
						offsetY = 42;
					}
				}
				else
				{
					destX = 132 + originX;
					offsetY = 37;
				}
			}
			else if (shortScreen)
			{
				if (theme == 1)
				{
					destX = 132 + originX;
					offsetY = 37;
				}
				else
				{
					destX = 191 + originX;
					offsetY = 54;
				}
			}
			else if (theme == 3)
			{
				destX = 199 + originX;
				offsetY = 61;
			}
			else if (theme == 2)
			{
				destX = 201 + originX;
				offsetY = 54;
			}
			else
			{
				destX = 192 + originX;
				offsetY = 51;
			}
			baseY = originY;
		}
		else if (theme == 0)
		{
			if (tinyScreen)
			{
				destX = 95 + originX;
				offsetY = 20;
			}
			else
			{
				destX = 95 + originX;
				offsetY = 17;
			}
			baseY = boardY;
		}
		else if (theme == 1)
		{
			destX = 95 + originX;
			offsetY = 17;
			baseY = boardY;
		}
		else if (theme == 2)
		{
			destX = 95 + originX;
			if (tinyScreen)
			{
				offsetY = 22;
			}
			else
			{
				offsetY = 25;
			}
			baseY = boardY;
		}
		else
		{
			destX = 96 + originX;
			offsetY = 29;
			baseY = boardY;
		}

		int destY = offsetY + baseY;

		if (altLayout && theme == 1)
		{
			g.setClip(destX + 1, destY, (pieceW << 1) - 2, pieceH);
		}
		else
		{
			g.setClip(destX, destY, pieceW << 1, pieceH);
		}

		g.drawImage(images[0], originX, originY, 0);

		g.setClip(destX, destY, pieceW, pieceH);
		// kind selects the strip cell, so it must be 0..4.
		g.drawImage(images[24], destX - spareBlocks[0].kind * pieceW, destY, 0);

		int nextX = destX + pieceW;
		g.setClip(nextX, destY, pieceW, pieceH);
		g.drawImage(images[24], nextX - spareBlocks[1].kind * pieceW, destY, 0);

		needsHudRedraw = false;
	}

	/**
	 * Draws the score from the digit strip images[25]. The area holds 5 digits that overlap by one
	 * pixel: digitW 10 gives 10 + 9 * 4 = 46.
	 */
	private static void drawScore(Graphics g)
	{
		int digitH = images[25].getHeight();
		int digitW = images[25].getWidth() / 10;
		int areaWidth = digitW + (digitW - 1) * 4;
		int digitStep = digitW - 1;

		String scoreString = Integer.toString(score);
		int digits = scoreString.length();
		int destX;
		int destY;

		if (!tinyScreen && !smallScreen)
		{
			int offsetY;
			if (mediumScreen)
			{
				if (theme != 0 && theme != 1)
				{
					if (theme == 2)
					{
						destX = 140 + originX;
						offsetY = 99;
					}
					else
					{
						destX = 136 + originX;
						offsetY = 102;
					}
				}
				else
				{
					destX = 133 + originX;
					offsetY = 91;
				}
			}
			else if (shortScreen)
			{
				if (theme == 1)
				{
					destX = 133 + originX;
					offsetY = 91;
				}
				else
				{
					destX = 188 + originX;
					offsetY = 128;
				}
			}
			else if (theme != 0 && theme != 1)
			{
				if (theme == 2)
				{
					destX = 198 + originX;
					offsetY = 145;
				}
				else
				{
					destX = 198 + originX;
					offsetY = 149;
				}
			}
			else
			{
				destX = 193 + originX;
				offsetY = 132;
			}
			destY = offsetY + originY;
		}
		else if (theme == 0)
		{
			if (tinyScreen)
			{
				destX = 90 + originX;
				destY = 63 + boardY;
			}
			else
			{
				destX = 90 + originX;
				destY = 64 + boardY;
			}
		}
		else if (theme != 1)
		{
			if (theme == 2)
			{
				if (tinyScreen)
				{
					destY = 59 + boardY;
					destX = 94 + originX;
				}
				else
				{
					destY = 63 + boardY;
					destX = 93 + originX;
				}
			}
			else
			{
				destY = 72 + boardY;
				destX = 94 + originX;
			}
		}
		else
		{
			destX = 90 + originX;
			destY = 64 + boardY;
		}

		// Center the score in its area
		int digitX = destX + (areaWidth >> 1) - (digits >> 1) * digitStep;
		// The background is repainted under the whole 5-digit area first, so a shorter score
		// leaves no old digits behind.
		g.setClip(destX, destY, areaWidth, digitH);
		g.drawImage(images[0], originX, originY, 0);

		// Odd digit counts start half a step further left. With digitW 10 and 3 digits, the first
		// digit starts at destX + 23 - 9 - 4 = destX + 10 and the last ends at destX + 38.
		if (digits % 2 == 1)
		{
			digitX -= digitStep >> 1;
		}

		// Scores of six or more digits use images[26], 2 pixels lower and centered on their own
		// step. Example: smallDigitW 8 and 6 digits with an areaWidth of 46 start at destX + 23 -
		// 21 = destX + 2.
		if (score > 99999)
		{
			// Large scores use the narrower digit strip
			destY += 2;
			int smallDigitW = images[26].getWidth() / 10;
			int smallDigitStep = smallDigitW - 1;
			int smallX = destX + (areaWidth >> 1) - (digits >> 1) * smallDigitStep;

			for (int m = 0; m < digits; m++)
			{
				g.setClip(smallX, destY, smallDigitW, digitH);
				// Each character's digit value selects the strip cell.
				g.drawImage(images[26], smallX - Integer.parseInt(String.valueOf(scoreString.charAt(m))) * smallDigitW, destY, 0);
				smallX += smallDigitStep;
			}
		}
		else
		{
			for (int m = 0; m < digits; m++)
			{
				g.setClip(digitX, destY, digitW, digitH);
				g.drawImage(images[25], digitX - Integer.parseInt(String.valueOf(scoreString.charAt(m))) * digitW, destY, 0);
				digitX += digitStep;
			}
		}

		// The level digit is redrawn together with every score redraw.
		drawLevel(g);
	}

	/**
	 * Handles gameplay keys while gameRunning. Back keys 1 and 6 pause to the menu; any other key
	 * is kept for applyPendingKey unless the pair is in fast drop. A later key in the same frame
	 * replaces an earlier one.
	 */
	public static void queueKey(int keyCode)
	{
		if (keyCode != 6 && keyCode != 1)
		{
			if (dropSpeed != speedTable[0])
			{
				pendingKey = keyCode;
			}
			return;
		}

		showMenu();
	}

	/**
	 * Marks the game as finished and leaves through showMenu, which picks name entry or game over.
	 */
	private static void endGame()
	{
		gameOver = true;
		showMenu();
	}

	private static void clearBoard()
	{
		for (int i = 0; i < 6; i++)
		{
			for (int j = 0; j < 11; j++)
			{
				board[i * 11 + j] = null;
			}
		}
	}

	/**
	 * Fills all 30 pairs with -1, so isVisited's scan ends at the first unused entry.
	 */
	private static void clearVisited()
	{
		for (int i = 0; i < 30; i++)
		{
			visited[i * 2 + 0] = -1;
			visited[i * 2 + 1] = -1;
		}
	}

	private static void clearClearing()
	{
		for (int i = 0; i < 60; i++)
		{
			clearing[i] = null;
		}
	}

	private static void clearParticles()
	{
		for (int i = 0; i < 60; i++)
		{
			particles[i] = null;
		}
	}

	/**
	 * Moves pairRight a quarter turn clockwise around pairLeft and returns the new rotation: 0
	 * (right) becomes 1 (below), 1 becomes 2 (left), 2 becomes 3 (above) and 3 becomes 0. Vertical
	 * moves are one cell in 1/32 pixels (blockSize << 5). It does no board checks; applyPendingKey
	 * does them first.
	 */
	private static int nextRotation(int rotation)
	{
		if (rotation == 0)
		{
			pairRight.shiftY(blockSize << 5);
			pairRight.moveLeft();
			return 1;
		}

		if (rotation == 1)
		{
			pairRight.shiftY(-blockSize << 5);
			pairRight.moveLeft();
			return 2;
		}

		if (rotation == 2)
		{
			pairRight.shiftY(-blockSize << 5);
			pairRight.moveRight();
			return 3;
		}

		pairRight.shiftY(blockSize << 5);
		pairRight.moveRight();
		return 0;
	}

	/**
	 * Column from the x offset; for example, blockSize 20 and an offset of 45 give column 2.
	 */
	private static int columnOf(Monster block)
	{
		return (block.getX() - boardX) / blockSize;
	}

	/**
	 * Row 0 is at Monster.getHeightLimit(). Example with blockSize 20: an offset of 60 is aligned
	 * and gives row 3, while an offset of 50 lies between rows and gives 50 / 20 + 1 = 3.
	 */
	private static int rowOf(Monster block)
	{
		if (isAligned(block))
		{
			return (block.getY() - Monster.getHeightLimit()) / blockSize;
		}

		// A block between rows counts as being in the lower row
		return (block.getY() - Monster.getHeightLimit()) / blockSize + 1;
	}

	/**
	 * Picks a column from 0..5 and steps the drop item sideways one column at a time until
	 * columnOf matches.
	 */
	private static void settleDropItem()
	{
		int column = randomInt(5);

		while (columnOf(dropItem) != column)
		{
			if (columnOf(dropItem) < column)
			{
				dropItem.moveRight();
				continue;
			}
			dropItem.moveLeft();
		}
	}

	/**
	 * Sometimes sends a single drop item instead of a pair, with a chance of 1 in (80 / speedLevel
	 * + 1): 1 in 81 at level 1 and 1 in 9 at level 9. Otherwise the preview pair enters if both
	 * spawn cells are free, and the game ends when they are not.
	 */
	private static void spawnNextPair()
	{
		if (randomInt(80 / speedLevel) == 0)
		{
			dropItem = new Monster(1, 0);
			pairActive = false;
			settleDropItem();
			dropSpeed = speedTable[0];
			return;
		}

		pairActive = true;

		if (isSpawnClear())
		{
			pairLeft = spareBlocks[0];
			pairRight = spareBlocks[1];
			// Same start layout as in startGame: the right block one column over and rotation 0.
			pairRight.moveRight();
			rotation = 0;
			createSpareBlocks();
			// Returns to the level speed after a fast drop.
			dropSpeed = speedTable[speedLevel];
			needsHudRedraw = true;
			return;
		}

		// No room for a new pair
		endGame();
	}

	private static void createSpareBlocks()
	{
		spareBlocks[0] = new Monster(0, 0);
		spareBlocks[1] = new Monster(0, 0);
	}

	/**
	 * Returns 0..limit inclusive: the remainder of nextInt by limit + 1 lies in -limit..limit, and
	 * abs folds it over. limit must not be -1. Example: randomInt(1) gives 0 or 1, so a test for 0
	 * is an even chance.
	 */
	public static int randomInt(int limit)
	{
		return Math.abs(random.nextInt() % (limit + 1));
	}

	/**
	 * Settles a block in its current cell: stores it in board, marks it as no longer falling, and
	 * updates its mask and those of its four neighbours. It also switches to fast drop, so the
	 * other block of the pair falls quickly.
	 */
	private static void placeBlock(Monster block)
	{
		int column = columnOf(block);
		int row = rowOf(block);

		board[column * 11 + row] = block;
		block.alive = false;
		computeNeighborMask(block);
		block.dropping = false;

		// Update the neighbours
		if (column != 0 && board[(column - 1) * 11 + row] != null)
		{
			computeNeighborMask(board[(column - 1) * 11 + row]);
		}
		if (row != 10 && board[column * 11 + (row + 1)] != null)
		{
			computeNeighborMask(board[column * 11 + (row + 1)]);
		}
		if (column != 5 && board[(column + 1) * 11 + row] != null)
		{
			computeNeighborMask(board[(column + 1) * 11 + row]);
		}
		if (row != 0 && board[column * 11 + (row - 1)] != null)
		{
			computeNeighborMask(board[column * 11 + (row - 1)]);
		}

		dropSpeed = speedTable[0];
	}

	private static boolean isSpawnClear()
	{
		// Top cells of columns 2 and 3
		if (board[22] == null && board[33] == null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Recomputes the neighbour mask of each non-wildcard block, from the bottom of every column up
	 * to its first gap.
	 */
	private static void settleColumns()
	{
		for (int i = 0; i < 6; i++)
		{
			for (int j = 10; j >= 0 && board[i * 11 + j] != null; j--)
			{
				if (board[i * 11 + j].getType() != 1)
				{
					computeNeighborMask(board[i * 11 + j]);
				}
			}
		}
	}

	/**
	 * Only plain blocks (type 0) get a mask: 8 for the same kind above, 4 below, 2 right, 1
	 * left. Matches above and to the left give 9.
	 */
	private static void computeNeighborMask(Monster block)
	{
		if (block.getType() == 0)
		{
			int c = columnOf(block);
			int r = rowOf(block);
			int k = block.kind;

			// Each side test checks the board edge first, so index c - 1 or r - 1 is only used
			// inside the board.
			boolean left = c != 0 && board[(c - 1) * 11 + r] != null && k == board[(c - 1) * 11 + r].kind;
			boolean above = r != 0 && board[c * 11 + (r - 1)] != null && k == board[c * 11 + (r - 1)].kind;
			boolean right = c != 5 && board[(c + 1) * 11 + r] != null && k == board[(c + 1) * 11 + r].kind;
			boolean below = r != 10 && board[c * 11 + (r + 1)] != null && k == board[c * 11 + (r + 1)].kind;

			int n = 0;
			if (above)
			{
				n += 8;
			}
			if (below)
			{
				n += 4;
			}
			if (right)
			{
				n += 2;
			}
			if (left)
			{
				n++;
			}

			block.neighborMask = n;
		}
	}

	/**
	 * True when the block's top sits exactly on a row line.
	 */
	private static boolean isAligned(Monster block)
	{
		if ((block.getY() - Monster.getHeightLimit()) % blockSize == 0)
		{
			return true;
		}
		return false;
	}

	private static void stopGameRun()
	{
		gameRunning = false;
	}

	/**
	 * Linear scan of the visited list up to the first -1.
	 */
	private static boolean isVisited(Monster block)
	{
		for (int i = 0; visited[i * 2 + 0] != -1; i++)
		{
			if (columnOf(block) == visited[i * 2 + 0] && rowOf(block) == visited[i * 2 + 1])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first flood fill from a. Writes (column, row) pairs into visited starting at index
	 * count and returns the new count. It follows neighbours of a's kind or wildcards, skipping
	 * dropping blocks and those already listed.
	 */
	private static int collectConnected(Monster a, int count)
	{
		int r = rowOf(a);
		int c = columnOf(a);

		// The start cell is recorded before its neighbours are searched, so the search never comes
		// back to it.
		visited[count * 2 + 0] = c;
		visited[count * 2 + 1] = r;
		count++;

		// Follow neighbours of the same kind, or wildcard blocks, that are not dropping
		if (c != 0 && board[(c - 1) * 11 + r] != null && !board[(c - 1) * 11 + r].dropping
				&& (board[(c - 1) * 11 + r].kind == a.kind || board[(c - 1) * 11 + r].getType() == 1)
				&& !isVisited(board[(c - 1) * 11 + r]))
		{
			count = collectConnected(board[(c - 1) * 11 + r], count);
		}
		if (r != 0 && board[c * 11 + (r - 1)] != null && !board[c * 11 + (r - 1)].dropping
				&& (board[c * 11 + (r - 1)].kind == a.kind || board[c * 11 + (r - 1)].getType() == 1)
				&& !isVisited(board[c * 11 + (r - 1)]))
		{
			count = collectConnected(board[c * 11 + (r - 1)], count);
		}
		if (c != 5 && board[(c + 1) * 11 + r] != null && !board[(c + 1) * 11 + r].dropping
				&& (board[(c + 1) * 11 + r].kind == a.kind || board[(c + 1) * 11 + r].getType() == 1)
				&& !isVisited(board[(c + 1) * 11 + r]))
		{
			count = collectConnected(board[(c + 1) * 11 + r], count);
		}
		if (r != 10 && board[c * 11 + (r + 1)] != null && !board[c * 11 + (r + 1)].dropping
				&& (board[c * 11 + (r + 1)].kind == a.kind || board[c * 11 + (r + 1)].getType() == 1)
				&& !isVisited(board[c * 11 + (r + 1)]))
		{
			count = collectConnected(board[c * 11 + (r + 1)], count);
		}

		return count;
	}

	/**
	 * Clears groups that touch the landed pair. A group counts only when it has at least 4 plain
	 * (type 0) blocks; wildcard members are cleared with it and score as extras. Cleared blocks
	 * get spawn() and leave the board, and chainLevel rises at most once per step because
	 * lastChainLevel was set to it just before.
	 */
	private static void clearConnectedGroups()
	{
		if (gameRunning)
		{
			// Group touching the left block of the pair
			int found = collectConnected(pairLeft, 0);
			// groupSize stays 0 unless the search found at least 4 cells.
			int groupSize = 0;
			if (found >= 4)
			{
				for (int h = found - 1; h >= 0; h--)
				{
					if (board[visited[h * 2 + 0] * 11 + visited[h * 2 + 1]].getType() == 0)
					{
						groupSize++;
					}
				}
			}

			if (groupSize >= 4)
			{
				addScore(groupSize, found - groupSize);

				for (int h = found - 1; h >= 0; h--)
				{
					board[visited[h * 2 + 0] * 11 + visited[h * 2 + 1]].spawn();
					board[visited[h * 2 + 0] * 11 + visited[h * 2 + 1]] = null;
				}

				if (chainLevel == lastChainLevel)
				{
					chainLevel++;
				}
			}

			// Reset so that the next search starts with an empty list.
			clearVisited();

			// Group touching the right block, if it is still on the board
			if (board[columnOf(pairRight) * 11 + rowOf(pairRight)] != null)
			{
				// Runs only when the right block's cell still holds a block, since the left
				// block's clear may have removed it.
				found = collectConnected(pairRight, 0);
				groupSize = 0;
				if (found >= 4)
				{
					for (int h = found - 1; h >= 0; h--)
					{
						if (board[visited[h * 2 + 0] * 11 + visited[h * 2 + 1]].getType() == 0)
						{
							groupSize++;
						}
					}
				}

				if (groupSize >= 4)
				{
					addScore(groupSize, found - groupSize);

					for (int h = found - 1; h >= 0; h--)
					{
						board[visited[h * 2 + 0] * 11 + visited[h * 2 + 1]].spawn();
						board[visited[h * 2 + 0] * 11 + visited[h * 2 + 1]] = null;
					}

					if (chainLevel == lastChainLevel)
					{
						chainLevel++;
					}
				}

				clearVisited();
			}
		}
	}

	/**
	 * After a chain fall, tries every plain, non-dropping block from the bottom of each column,
	 * stopping at the first gap. Uses the same clear rule as clearConnectedGroups.
	 */
	private static void clearChainGroups()
	{
		if (gameRunning)
		{
			for (int j = 0; j < 6; j++)
			{
				for (int i = 10; i >= 0 && board[j * 11 + i] != null; i--)
				{
					// A block cleared earlier in this pass is now null, which also stops the
					// column scan at that cell.
					if (board[j * 11 + i].getType() != 1 && !board[j * 11 + i].dropping)
					{
						int found = collectConnected(board[j * 11 + i], 0);
						int groupSize = 0;
						if (found >= 4)
						{
							for (int h = found - 1; h >= 0; h--)
							{
								if (board[visited[h * 2 + 0] * 11 + visited[h * 2 + 1]].getType() == 0)
								{
									groupSize++;
								}
							}
						}

						if (groupSize >= 4)
						{
							addScore(groupSize, found - groupSize);

							for (int h = found - 1; h >= 0; h--)
							{
								board[visited[h * 2 + 0] * 11 + visited[h * 2 + 1]].spawn();
								board[visited[h * 2 + 0] * 11 + visited[h * 2 + 1]] = null;
							}

							if (chainLevel == lastChainLevel)
							{
								chainLevel++;
							}
						}
						clearVisited();
					}
				}
			}
		}
	}

	/**
	 * Looks at the cell one row down in the same column; callers test for row 10 first, as
	 * moveBlock does.
	 */
	private static boolean hasBlockBelow(Monster block)
	{
		if (board[columnOf(block) * 11 + rowOf(block) + 1] != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Adds chainLevel * (10 per plain block + 15 per extra) * speedLevel, logs the points for the
	 * popups, pauses play for 9 frames and raises speedLevel by score thresholds. Example: 5 plain
	 * blocks and 1 wildcard at level 2 in chain step 2 give 130 points and add 260. The level
	 * never drops, because each threshold also requires speedLevel to be at most its value; a
	 * score of 5000 at level 1 jumps straight to 4.
	 */
	private static void addScore(int groupSize, int extra)
	{
		needsScoreRedraw = true;
		int points = (groupSize * 10 + extra * 15) * speedLevel;

		score += chainLevel * points;

		// Remember the points for the popup display
		scoreLog[scoreLogCount << 1] = chainLevel;
		scoreLog[(scoreLogCount << 1) + 1] = points;
		scoreLogCount++;

		clearDelay = 9;

		// Sets the chain sound flag only for settings that include chain sounds.
		if (GameScreen.wavEnabled && (GameScreen.multipleSounds && (sound == 1 || sound == 3)
				|| !GameScreen.multipleSounds && sound == 2))
		{
			playLevelSound = true;
		}

		// Raise the speed level with the score
		speedLevel = score < 800 && speedLevel <= 1 ? 1
				: score < 2400 && speedLevel <= 2 ? 2
				: score < 4800 && speedLevel <= 3 ? 3
				: score < 7000 && speedLevel <= 4 ? 4
				: score < 11000 && speedLevel <= 5 ? 5
				: score < 15800 && speedLevel <= 6 ? 6
				: score < 21400 && speedLevel <= 7 ? 7
				: score < 28800 && speedLevel <= 8 ? 8 : 9;
	}

	/**
	 * True when the next step carries the block across a row line, which shows up as the position
	 * within its cell wrapping to a smaller value. Example: blockSize 20, offset 35 (15 into the
	 * cell) and next offset 41 (1 into the next cell): 15 > 1, so a step is due.
	 */
	private static boolean isStepDue(Monster block)
	{
		// True when the next step crosses into the next row
		if ((block.getY() - Monster.getHeightLimit()) % blockSize > ((block.posY + dropSpeed >> 5) - Monster.getHeightLimit())
				% blockSize)
		{
			return true;
		}
		return false;
	}

	/**
	 * Advances a falling block by dropSpeed, unless it already rests on the bottom row or on a
	 * block, in which case it is placed. When the next step would cross a row line onto the bottom
	 * or onto a block, the block snaps exactly into its resting row first, so the step does not
	 * carry it past that row.
	 */
	private static void moveBlock(Monster block)
	{
		if (isAligned(block) && (rowOf(block) == 10 || hasBlockBelow(block)))
		{
			placeBlock(block);
			return;
		}

		if (isStepDue(block))
		{
			if (rowOf(block) == 10)
			{
				// Snap onto the bottom row
				block.shiftY(10 * blockSize + Monster.getHeightLimit() - block.getY() << 5);
				placeBlock(block);
				return;
			}
			if (hasBlockBelow(block))
			{
				// Snap onto the block below
				block.shiftY(board[columnOf(block) * 11 + (rowOf(block) + 1)].getY() - (block.getY() + blockSize) << 5);
				placeBlock(block);
				return;
			}
		}

		block.shiftY(dropSpeed);
	}

	/**
	 * Stops the threads, pauses a running game to the menu and silences sound. On the screen-size
	 * message it closes the application instead.
	 */
	public final synchronized void stopAll()
	{
		if (screenState == 13)
		{
			destroyApp(true);
			return;
		}

		stopThreads();

		if (gameRunning)
		{
			showMenu();
		}

		GameScreen.stopAllSounds();
	}

	/**
	 * Starts new threads through startThreads, for use after stopAll.
	 */
	public static synchronized void restartThreads()
	{
		startThreads();
	}

	/**
	 * Leaves play. A finished game whose score beats the fifth entry goes to name entry, other
	 * finished games go to the game-over screen, and a paused game goes to the main menu with
	 * resume preselected.
	 */
	private static void showMenu()
	{
		gameRunning = false;

		int state;
		if (gameOver)
		{
			option = TextTable.text(25);
			if (score > TextTable.highScores[4])
			{
				screenState = 8;
				stateChanged = true;
				option = TextTable.text(13);
				return;
			}
			state = 7;
		}
		else
		{
			option = TextTable.text(35);
			state = 1;
		}
		screenState = state;
		stateChanged = true;
	}
}
