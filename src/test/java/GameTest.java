/*
 * Plays the game's jobs through the canvas of one MIDlet started once on a fresh home, so the
 * tests share all state. The tests run in name order, and each job depends on what the earlier
 * ones left behind; job01 in particular must see the first-run language screen. Keys go in through
 * Game.press and taps through Game.tap, which wait until the loop has taken them, and the fixed
 * Random keeps every new block coming from the preview.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import eltanor.QuadraPop;
import unnamed.GameScreen;
import unnamed.Monster;
import unnamed.TextTable;

/**
 * The game's jobs, played through the running MIDlet's canvas with the emulator's key codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
		// No single items and no background sprites: every new block comes from the preview.
		QuadraPop.random = new Random() {
			public int nextInt() {
				return 1;
			}
		};
	}

	@Test
	public void job01FirstRunShowsLanguagesThenSplashThenMainMenu() throws Exception {
		// On a fresh home the language list, screen 11, comes first; its entries are the
		// display-name texts of each language code.
		assertEquals(11, QuadraPop.screenState);
		assertEquals("English", TextTable.text(TextTable.languageTextIds[0]));
		assertEquals("Deutsch", TextTable.text(TextTable.languageTextIds[1]));
		// SELECT picks the first language and leads to the splash, screen 9, which then moves on
		// to the main menu by itself.
		Game.press(Game.SELECT);
		assertEquals(9, QuadraPop.screenState);
		Emulator.waitFor("the main menu", () -> QuadraPop.screenState == 1);
		Game.drawn();
		// With no game to resume the resume entry, items[0], is empty.
		assertNull(QuadraPop.items[0]);
		assertEquals("New game|High scores|Options|Info",
				QuadraPop.items[1] + "|" + QuadraPop.items[2] + "|" + QuadraPop.items[3] + "|" + QuadraPop.items[4]);
	}

	@Test
	public void job02MainMenuWrapsAndSkipsResumeWithoutGame() throws Exception {
		// With gameOver set, no resume entry is offered, so the menu starts at text 25.
		QuadraPop.gameOver = true;
		Game.show(1);
		assertEquals(TextTable.text(25), QuadraPop.option);
		// UP from the first entry wraps to the last, text 12; two DOWNs then wrap back past text
		// 25 to text 13.
		Game.press(Game.UP);
		assertEquals(TextTable.text(12), QuadraPop.option);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(TextTable.text(13), QuadraPop.option);
	}

	@Test
	public void job03PairFallsMovesRotatesAndDrops() throws Exception {
		Game.newGame();
		// A fresh game starts with a dropSpeed of 30.
		assertEquals(30, QuadraPop.dropSpeed);
		Monster left = QuadraPop.pairLeft;
		Monster next = QuadraPop.spareBlocks[0];
		int y = left.getY();
		Emulator.waitFor("the pair to fall", () -> left.getY() > y);
		Game.press(Game.LEFT);
		Emulator.waitFor("the pair to move left", () -> Game.column(left) == 1);
		Game.press(Game.UP);
		Emulator.waitFor("the pair to turn", () -> QuadraPop.rotation == 1);
		assertEquals(Game.column(left), Game.column(QuadraPop.pairRight));
		Game.press(Game.DOWN);
		// The dropped pair lands and the preview block becomes the new left block, after which the
		// preview is refilled with a different one.
		Emulator.waitFor("the next pair", () -> QuadraPop.pairLeft == next);
		assertNotSame(next, QuadraPop.spareBlocks[0]);
	}

	@Test
	public void job04BackDuringPlayOffersResumeOfTheSameGame() throws Exception {
		Game.newGame();
		QuadraPop.score = 1234;
		Monster pair = QuadraPop.pairLeft;
		// The right soft key leaves play for the main menu with the resume entry, text 35, added
		// on top and selected.
		Game.press(Game.SOFT_RIGHT);
		assertFalse(QuadraPop.gameRunning);
		Game.drawn();
		assertEquals(1, QuadraPop.screenState);
		assertEquals(TextTable.text(35), QuadraPop.items[0]);
		assertEquals(TextTable.text(35), QuadraPop.option);
		Game.press(Game.SELECT);
		assertTrue(QuadraPop.gameRunning);
		// Resuming keeps the same pair objects and the same score.
		assertSame(pair, QuadraPop.pairLeft);
		assertEquals(1234, QuadraPop.score);
	}

	/** Ends the game: the spawn cell of column 3 is taken when the next pair comes. */
	private static void endGame(int score) throws Exception {
		Game.newGame();
		QuadraPop.score = score;
		// Kind 4 in column 3's top cell blocks the next spawn, so the dropped pair ends the game.
		Game.place(3, 0, 4);
		Game.press(Game.DOWN);
		Emulator.waitFor("the game to end", () -> QuadraPop.gameOver);
		Game.drawn();
	}

	@Test
	public void job05HighScoreGoesToNameEntryThenTheList() throws Exception {
		TextTable.resetHighScores();
		endGame(1000);
		assertEquals(8, QuadraPop.screenState);
		// SELECT adds A, RIGHT moves to B, two SELECTs add B twice, CLEAR removes one, and the
		// right soft key stores the name AB.
		Game.press(Game.SELECT);
		Game.press(Game.RIGHT);
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		Game.press(Game.CLEAR);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, QuadraPop.screenState);
		assertEquals("AB", TextTable.highNames[0]);
		assertEquals(1000, TextTable.highScores[0]);
		// The old top score of 500 moves down to second place.
		assertEquals(500, TextTable.highScores[1]);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(1, QuadraPop.screenState);

		// Score 0 makes no high score, so the plain game-over screen 7 shows and SELECT returns to
		// the menu.
		endGame(0);
		assertEquals(7, QuadraPop.screenState);
		Game.press(Game.SELECT);
		assertEquals(1, QuadraPop.screenState);
	}

	@Test
	public void job06HighScoresResetYesAndNo() throws Exception {
		// 999 marks the list, so the test can see that answering no keeps it.
		TextTable.highScores[0] = 999;
		Game.show(2);
		Game.press(Game.SELECT);
		assertEquals(3, QuadraPop.screenState);
		// The right soft key answers no; two SELECTs then ask again and answer yes, which restores
		// the defaults.
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, QuadraPop.screenState);
		assertEquals(999, TextTable.highScores[0]);
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		assertEquals(2, QuadraPop.screenState);
		assertEquals("500 400 300 200 100", TextTable.highScores[0] + " " + TextTable.highScores[1] + " "
				+ TextTable.highScores[2] + " " + TextTable.highScores[3] + " " + TextTable.highScores[4]);
	}

	@Test
	public void job07OptionsLevelSoundAndLanguage() throws Exception {
		Game.show(4);
		// startLevel is private and is read by reflection; LEFT lowers it and wraps from 1 to 9,
		// and SELECT raises it back.
		int level = (Integer) Emulator.field(QuadraPop.class, "startLevel");
		Game.press(Game.LEFT);
		assertEquals(level == 1 ? 9 : level - 1,
				Emulator.field(QuadraPop.class, "startLevel"));
		Game.press(Game.SELECT);
		assertEquals(level, Emulator.field(QuadraPop.class, "startLevel"));

		Game.press(Game.DOWN);
		int sound = QuadraPop.sound;
		// Each SELECT advances the sound mode by one modulo 4, so four presses come back to where
		// they started.
		for (int i = 1; i <= 4; i++) {
			Game.press(Game.SELECT);
			assertEquals((sound + i) % 4, QuadraPop.sound);
		}

		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		// The language changes take effect through the loop, so the test waits for text 41 to
		// switch rather than asserting at once.
		Emulator.waitFor("the German menus", () -> "Optionen".equals(TextTable.text(41)));
		Game.press(Game.LEFT);
		Emulator.waitFor("the English menus", () -> "Options".equals(TextTable.text(41)));
		assertEquals("en", QuadraPop.language);
	}

	@Test
	public void job08InfoHowToPlayScrollsAndControls() throws Exception {
		Game.show(10);
		// assertSame holds because text() returns the loaded String itself.
		assertSame(TextTable.text(15), QuadraPop.infoOption);
		Game.press(Game.SELECT);
		assertEquals(5, QuadraPop.screenState);
		Game.drawn();
		Vector lines = (Vector) Emulator.field(QuadraPop.class, "helpLines");
		int perPage = (Integer) Emulator.field(QuadraPop.class, "helpLinesPerPage");
		// The help must run past one page, or scrolling would have nothing to move.
		assertTrue(lines.size() > perPage);
		Game.press(Game.DOWN);
		assertEquals(1, Emulator.field(QuadraPop.class, "helpOffset"));
		Game.press(Game.UP);
		assertEquals(0, Emulator.field(QuadraPop.class, "helpOffset"));
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.DOWN);
		assertSame(TextTable.text(5), QuadraPop.infoOption);
		Game.press(Game.SELECT);
		assertEquals(6, QuadraPop.screenState);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(10, QuadraPop.screenState);
	}

	private static boolean playing(int sound) {
		// Slot 4 is the game music and slot 5 the menu music.
		return GameScreen.sounds[sound].getState() == Player.STARTED;
	}

	@Test
	public void job09MusicFollowsTheSoundMode() throws Exception {
		QuadraPop.sound = 1;
		Game.show(1);
		Emulator.waitFor("the menu music", () -> playing(5));
		Game.newGame();
		Emulator.waitFor("the game music", () -> playing(4));
		assertFalse(playing(5));

		Game.show(4);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(2, QuadraPop.sound);
		// In sound mode 2 only the menu music plays, and mode 3 silences both.
		Emulator.waitFor("the menu music alone", () -> playing(5) && !playing(4));
		Game.press(Game.SELECT);
		assertEquals(3, QuadraPop.sound);
		Game.show(1);
		Thread.sleep(200);
		assertFalse(playing(4) || playing(5));
		QuadraPop.sound = 1;
	}

	@Test
	public void job10StylusPicksRowsAndSwipesMove() throws Exception {
		assertTrue(GameScreen.stylusSupport);
		QuadraPop.gameOver = true;
		Game.show(1);
		// The resume row is absent, so the second row is the high-score entry and opens screen 2;
		// the tap near the bottom-right corner goes back to the menu.
		Game.tap(120, GameScreen.touchOffsetY + GameScreen.cellHeight + 2);
		assertEquals(2, QuadraPop.screenState);
		Game.tap(QuadraPop.width - 5, QuadraPop.height - 3);
		assertEquals(1, QuadraPop.screenState);

		Game.newGame();
		Monster left = QuadraPop.pairLeft;
		QuadraPop.canvas.pointerPressed(120, 150);
		// The pause before dragging 70 pixels left makes the move read as a swipe, shifting the
		// pair one column.
		Thread.sleep(60);
		QuadraPop.canvas.pointerDragged(50, 150);
		Emulator.waitFor("the pair to move left", () -> Game.column(left) == 1);
		QuadraPop.canvas.pointerReleased(50, 150);
	}

	@Test
	public void job11HidingStopsTheLoopAndDropsTheGameToTheMenu() throws Exception {
		Game.newGame();
		QuadraPop.canvas.hideNotify();
		assertFalse(QuadraPop.gameRunning);
		assertEquals(1, QuadraPop.screenState);
		Thread.sleep(100);
		// Hidden, the stopped loop leaves the DOWN press queued as pending action 3 until
		// showNotify restarts it.
		QuadraPop.canvas.keyPressed(Game.DOWN);
		Thread.sleep(200);
		assertEquals(3, GameScreen.pendingAction);
		QuadraPop.canvas.showNotify();
		Emulator.waitFor("the loop to take the key", () -> GameScreen.pendingAction == -1);
	}
}
