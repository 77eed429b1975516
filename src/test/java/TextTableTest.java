/*
 * Checks that the language, the options, the high scores and a saved game are stored and read
 * back. JUnit runs the tests in name order, t1 to t7, and each works on the store the earlier ones
 * left. The first run is driven through Game and the static fields of QuadraPop. Each restart
 * loads a fresh QuadraPop whose classes can't be cast to this loader's, so after and kinds read
 * its fields by reflection. restart stops the previous restarted run's loop before starting
 * another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import eltanor.QuadraPop;
import unnamed.Monster;
import unnamed.TextTable;

/**
 * What the game keeps between runs. Each restart starts the game again on the same home, in class
 * loaders of its own, and reads the new run's state once its splash is through.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTableTest {
	private static QuadraPop game;
	private static ClassLoader restarted;

	@BeforeClass
	public static void firstRun() throws Exception {
		game = Game.start();
	}

	/** Starts the game again and waits for its main menu; its loop is stopped after the checks. */
	private static void restart() throws Exception {
		// Only from the second restart on is there an earlier restarted run. Hiding its canvas
		// stops its loop; the call goes through reflection because that canvas belongs to another
		// class loader.
		if (restarted != null) {
			Object canvas = after("canvas");
			canvas.getClass().getMethod("hideNotify").invoke(canvas);
		}
		restarted = Emulator.restart(Emulator.LARGE, "eltanor.QuadraPop");
		// Screen 1 is the main menu; also waiting for stateChanged to clear lets the switch finish
		// before any field is read.
		Emulator.waitFor("the restarted main menu", () -> (Integer) after("screenState") == 1
				&& !(Boolean) after("stateChanged"));
	}

	/** A static field of the restarted run's QuadraPop. */
	private static Object after(String name) throws Exception {
		return Emulator.field(restarted, "eltanor.QuadraPop", name);
	}

	/** The kinds of the blocks, "-" for an empty cell, of this run or the restarted one. */
	private static String kinds(Object[] blocks) throws Exception {
		String kinds = "";
		for (Object block : blocks) {
			// Reads the public field kind by reflection, so blocks of either loader work. For
			// example, a block, an empty cell and a block give the first kind, "-", then the
			// second.
			kinds += block == null ? "-" : block.getClass().getField("kind").get(block);
		}
		return kinds;
	}

	@Test
	public void t1NothingStoredFallsBackToLevelOneSoundOneAndTheLanguageScreen() throws Exception {
		// With nothing stored, startLevel and sound start at 1, no language is set, and screen 11,
		// the language screen, is shown.
		assertEquals(1, Emulator.field(QuadraPop.class, "startLevel"));
		assertEquals(1, QuadraPop.sound);
		assertNull(QuadraPop.language);
		assertEquals(11, QuadraPop.screenState);
		assertNull(TextTable.loadLang());
		assertFalse(TextTable.loadHighScores());
		assertFalse(TextTable.hasSavedGame());
		// With nothing stored, loadStartLevel must throw; any exception passes.
		try {
			TextTable.loadStartLevel();
			fail("a level was stored");
		} catch (Exception e) {
		}
	}

	@Test
	public void t2FirstRunLanguageChosenIsKept() throws Exception {
		assertEquals("Language", TextTable.text(16));
		// Down then select picks the second language, which the next check shows is German.
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Emulator.waitFor("the main menu", () -> QuadraPop.screenState == 1);
		assertEquals("Hauptmenü", TextTable.text(10));

		// The restarted run reads the choice back: its language is de, and menu item 1 is in
		// German.
		restart();
		assertEquals("de", after("language"));
		assertEquals("Neues Spiel", ((String[]) after("items"))[1]);
	}

	@Test
	public void t3OptionsAreKept() throws Exception {
		Game.show(4);
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		// Waiting for the English text makes sure the last choice was applied before the restart
		// reads the store.
		Emulator.waitFor("the English menus", () -> "Options".equals(TextTable.text(41)));

		restart();
		// The key presses above must leave start level 3, sound 2 and English in the store.
		assertEquals(3, after("startLevel"));
		assertEquals(2, after("sound"));
		assertEquals("en", after("language"));
	}

	@Test
	public void t4NewHighScoreAndResetAreKept() throws Exception {
		// Setting the score by hand gives the high score entry a known value.
		QuadraPop.score = 9999;
		Game.show(8);
		Game.press(Game.SELECT);
		Game.press(Game.SOFT_RIGHT);
		restart();
		assertEquals(9999, ((int[]) Emulator.field(restarted, "unnamed.TextTable", "highScores"))[0]);
		// The restarted run shows the entry stored first, under the name A.
		assertEquals("A", ((String[]) Emulator.field(restarted, "unnamed.TextTable", "highNames"))[0]);

		Game.press(Game.SOFT_RIGHT);
		// Screen 2 and two selects reset the table; after the restart its top score is back to
		// 500.
		Game.show(2);
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		restart();
		assertEquals(500, ((int[]) Emulator.field(restarted, "unnamed.TextTable", "highScores"))[0]);
	}

	private static String helpText() throws Exception {
		Game.show(10);
		Game.press(Game.SELECT);
		Game.drawn();
		Vector lines = (Vector) Emulator.field(QuadraPop.class, "helpLines");
		String text = "";
		for (Object line : lines) {
			// Each trimmed line must fit the box of 180 less a margin of 8, that is 172 pixels in
			// the first run's font.
			assertTrue(line + " is wider than the box", QuadraPop.font.stringWidth(((String) line).trim()) <= 180 - 8);
			text += line;
		}
		// Joining lines and collapsing runs of spaces undoes the wrapping. For example, "a b " and
		// " c" join to "a b  c", which becomes "a b c". The result equals the table text only if
		// the wrapping split at spaces and lost no words.
		return text.trim().replaceAll(" +", " ");
	}

	@Test
	public void t5HelpPageShowsTheLanguagesTextWrapped() throws Exception {
		assertEquals(TextTable.text(14), helpText());
		Game.show(4);
		// Up then select on the options screen switches back to German, which t7 still finds set.
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Emulator.waitFor("the German menus", () -> "Optionen".equals(TextTable.text(41)));
		String german = helpText();
		assertTrue(german.startsWith("Paare"));
		assertEquals(TextTable.text(14), german);
	}

	@Test
	public void t6SavedGameSurvivesTheStore() throws Exception {
		Game.newGame();
		Game.press(Game.SOFT_RIGHT);
		Game.place(0, 10, 2);
		Game.place(1, 10, 5);
		// These values are set by hand after placing, so the save must carry the neighbor mask,
		// score, speed, drop speed and rotation, not just the kinds.
		QuadraPop.board[10].neighborMask = 2;
		QuadraPop.score = 321;
		QuadraPop.speedLevel = 4;
		QuadraPop.dropSpeed = 67;
		QuadraPop.rotation = 1;
		// Puts pairRight one block below pairLeft, as rotation 1 is set, so each of the two
		// positions is checked separately.
		QuadraPop.pairRight.setX(QuadraPop.pairLeft.getX());
		QuadraPop.pairRight.setY(QuadraPop.pairLeft.getY() + QuadraPop.blockSize);
		String board = kinds(QuadraPop.board);
		Monster left = QuadraPop.pairLeft;
		Monster right = QuadraPop.pairRight;
		String next = kinds(QuadraPop.spareBlocks);
		TextTable.saveProgress();

		// Every field is replaced or zeroed before loading, so whatever matches afterwards came
		// from the store.
		QuadraPop.board = new Monster[66];
		QuadraPop.score = 0;
		QuadraPop.speedLevel = 1;
		QuadraPop.dropSpeed = 30;
		QuadraPop.rotation = 0;
		assertTrue(TextTable.hasSavedGame());
		TextTable.loadSavedGame();
		assertEquals(board, kinds(QuadraPop.board));
		assertEquals(2, QuadraPop.board[10].neighborMask);
		assertEquals(1, QuadraPop.board[21].getType());
		assertEquals(left.kind + "" + right.kind, kinds(new Object[] {QuadraPop.pairLeft, QuadraPop.pairRight}));
		assertEquals(left.getX() + "," + left.getY(), QuadraPop.pairLeft.getX() + "," + QuadraPop.pairLeft.getY());
		assertEquals(right.getX() + "," + right.getY(), QuadraPop.pairRight.getX() + "," + QuadraPop.pairRight.getY());
		assertEquals(next, kinds(QuadraPop.spareBlocks));
		assertEquals("321 4 67 1", QuadraPop.score + " " + QuadraPop.speedLevel + " " + QuadraPop.dropSpeed + " "
				+ QuadraPop.rotation);
	}

	@Test
	public void t7ExitWithAGameOffersResumeOfTheSameGameAfterRestart() throws Exception {
		Game.newGame();
		Game.press(Game.DOWN);
		// At least two non-empty cells mean the first pair has landed.
		Emulator.waitFor("the first pair to land", () -> kinds(QuadraPop.board).replace("-", "").length() >= 2);
		QuadraPop.score = 4321;
		Game.press(Game.SOFT_RIGHT);
		Game.drawn();
		String board = kinds(QuadraPop.board);
		String pair = kinds(new Object[] {QuadraPop.pairLeft, QuadraPop.pairRight});
		String next = kinds(QuadraPop.spareBlocks);
		// The second soft-right leaves the running game, and the checks after the restart expect
		// that game to be stored.
		Game.press(Game.SOFT_RIGHT);
		Emulator.waitFor("the game to quit", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game);

		// A run on another screen size quits on the size message, before its splash has loaded the
		// stored game, and leaves it stored.
		ClassLoader otherSize = Emulator.restart(null, "eltanor.QuadraPop");
		// The other-size run has its own MIDletBridge, reached through its loader, to tell when
		// its MIDlet is gone.
		Method current = otherSize.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet");
		Object sizeMessage = current.invoke(null);
		Emulator.waitFor("the size message",
				() -> !(Boolean) Emulator.field(otherSize, "eltanor.QuadraPop", "stateChanged"));
		Object sizeCanvas = Emulator.field(otherSize, "eltanor.QuadraPop", "canvas");
		// Any key quits on the size message; select goes through reflection to that run's canvas.
		sizeCanvas.getClass().getMethod("keyPressed", int.class).invoke(sizeCanvas, Game.SELECT);
		Emulator.waitFor("the other size to quit", () -> current.invoke(null) != sizeMessage);

		restart();
		// The language is still German from t5, so the first item is the resume entry, Fortsetzen.
		assertEquals("Fortsetzen", ((String[]) after("items"))[0]);
		// Once the restarted run has loaded the stored game, hasSavedGame gives false, while the
		// board, the pair, the next blocks and the score match what was left.
		assertFalse((Boolean) restarted.loadClass("unnamed.TextTable").getMethod("hasSavedGame").invoke(null));
		assertEquals(board, kinds((Object[]) after("board")));
		assertEquals(pair, kinds(new Object[] {after("pairLeft"), after("pairRight")}));
		assertEquals(next, kinds((Object[]) after("spareBlocks")));
		assertEquals(4321, after("score"));
		Object canvas = after("canvas");
		// Selecting the resume item must start play with the stored score of 4321 kept.
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Game.SELECT);
		Emulator.waitFor("the game to go on", () -> (Boolean) after("gameRunning"));
		assertEquals(4321, after("score"));
	}
}
