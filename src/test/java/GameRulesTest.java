/*
 * Tests the play rules on one MIDlet that is started once, stepped past the language screen and
 * then hidden, so the game loop no longer runs. Before each test a new game is started directly
 * through handleKey, and the test sets board cells and the falling pair by hand. It then calls
 * paintGame itself once per frame until the pair lands and something new falls, and checks the
 * board kinds, score, level, screen state and sounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltanor.QuadraPop;
import unnamed.GameScreen;
import unnamed.Monster;
import unnamed.TextTable;

/**
 * The rules beneath the game's jobs. The game loop is stopped, and each frame of play is drawn by
 * the test, as the loop draws it.
 */
public class GameRulesTest {
	/**
	 * Block kinds as Game.block builds them; Game.block gives kind 5, the wildcard, monster type
	 * 1.
	 */
	private static final int RED = 0, GREEN = 1, BLUE = 2, WILDCARD = 5;
	private static QuadraPop game;

	/** Never 0: no single items and no background sprites. */
	private static final Random NO_SINGLES = new Random() {
		// Only the no-argument nextInt is fixed; other Random methods still return random values.
		public int nextInt() {
			return 1;
		}
	};

	@BeforeClass
	public static void startAndStopTheLoop() throws Exception {
		game = Game.start();
		Game.press(Game.SELECT);
		Emulator.waitFor("the main menu", () -> QuadraPop.screenState == 1);
		QuadraPop.canvas.hideNotify();
		// The pause lets the loop thread notice the hide and stop before tests start painting
		// frames themselves.
		Thread.sleep(100);
	}

	@Before
	public void newGame() {
		QuadraPop.random = NO_SINGLES;
		QuadraPop.screenState = 1;
		QuadraPop.stateChanged = false;
		QuadraPop.option = TextTable.text(25);
		// With the main menu showing and its option on text 25, the entry Game.newGame selects,
		// key 0 starts a new game.
		game.handleKey(0);
		// Chain state and sound are reset after the new game starts, so the score and sound
		// expectations only depend on the test.
		QuadraPop.chainLevel = 1;
		QuadraPop.lastChainLevel = 0;
		QuadraPop.sound = 1;
		GameScreen.pendingSound = null;
	}

	private static void pair(int leftColumn, int leftRow, int leftKind, int rightColumn, int rightRow, int rightKind,
			int rotation) {
		QuadraPop.pairLeft = Game.block(leftColumn, leftRow, leftKind);
		QuadraPop.pairRight = Game.block(rightColumn, rightRow, rightKind);
		QuadraPop.rotation = rotation;
	}

	/** Plays frames until the landed pair is settled and something new falls. */
	private static void playUntilNextPair() {
		Monster landing = QuadraPop.pairLeft;
		// Stops once the pair is replaced, a single item falls instead, or the game ends; the
		// 1000-frame cap keeps a failing test from hanging.
		for (int i = 0; i < 1000 && QuadraPop.pairLeft == landing && QuadraPop.pairActive && QuadraPop.gameRunning;
				i++) {
			QuadraPop.paintGame(GameScreen.graphics);
		}
	}

	private static int kindAt(int column, int row) {
		// Board cells are stored column by column, 11 rows each, so column 1 row 10 is index 21.
		Monster block = QuadraPop.board[column * 11 + row];
		return block == null ? -1 : block.kind;
	}

	/** Three reds in column 0 and a red falling onto them. */
	private static void clearFourReds() {
		Game.place(0, 10, RED);
		Game.place(0, 9, RED);
		Game.place(0, 8, RED);
		// Rotation 0 puts the blue beside the red in column 1, so only the red lands in column 0,
		// at row 7.
		pair(0, 6, RED, 1, 6, BLUE, 0);
		playUntilNextPair();
	}

	@Test
	public void fourPlainBlocksClearWithTouchingWildcards() {
		// Sound mode 2 is set so the test can check that this clear queues no sound.
		QuadraPop.sound = 2;
		Game.place(1, 10, WILDCARD);
		clearFourReds();
		for (int row = 7; row <= 10; row++) {
			assertEquals(-1, kindAt(0, row));
		}
		assertEquals(BLUE, kindAt(1, 10));
		// The expected 55 is four reds at 10 each plus 15 for the wildcard that touches them; the
		// blue then falls into the wildcard's emptied cell at row 10.
		assertEquals(4 * 10 + 15, QuadraPop.score);
		assertNull(GameScreen.pendingSound);
	}

	@Test
	public void threePlainBlocksAndAWildcardStay() {
		Game.place(0, 10, RED);
		Game.place(0, 9, RED);
		Game.place(0, 8, WILDCARD);
		pair(0, 6, RED, 1, 6, BLUE, 0);
		playUntilNextPair();
		// The wildcard does not count toward the four, so nothing clears and the red simply lands
		// at row 7.
		assertEquals(RED, kindAt(0, 7));
		assertEquals(WILDCARD, kindAt(0, 8));
		assertEquals(0, QuadraPop.score);
	}

	@Test
	public void hangingBlocksFallAndClearAgainAsAChain() {
		Game.place(0, 10, RED);
		Game.place(0, 9, RED);
		for (int row = 5; row <= 8; row++) {
			Game.place(0, row, GREEN);
		}
		Game.place(1, 10, RED);
		// The red lands on the red in column 1, the blue above it.
		pair(1, 5, RED, 1, 4, BLUE, 3);
		// The reds at (0,9), (0,10), (1,9) and (1,10) clear for 40, then the four greens fall to
		// rows 7 to 10 and clear at chain 2 for 2 × 40, and the blue drops to row 10.
		playUntilNextPair();
		assertEquals(40 + 2 * 40, QuadraPop.score);
		for (int row = 0; row <= 10; row++) {
			assertEquals(-1, kindAt(0, row));
		}
		assertEquals(BLUE, kindAt(1, 10));
		assertEquals(-1, kindAt(1, 9));
		assertSame(GameScreen.sounds[1], GameScreen.pendingSound);
	}

	@Test
	public void clearedBlocksRiseOutOfTheTopOfTheBoardAndFreeTheirSlots() {
		clearFourReds();
		// The first pop slot is taken by the clear; one frame moves it straight up, keeping x.
		Monster pop = QuadraPop.particles[0];
		int x = pop.getX();
		int y = pop.getY();
		QuadraPop.paintGame(GameScreen.graphics);
		assertEquals(x, pop.getX());
		assertTrue(pop.getY() < y);
		// The pops rise through the top of the board, and their slots are freed as they leave.
		String slots = "";
		for (int i = 0; i < 200 && !slots.equals("----"); i++) {
			QuadraPop.paintGame(GameScreen.graphics);
			slots = "";
			for (int slot = 0; slot < 4; slot++) {
				slots += QuadraPop.particles[slot] == null ? "-" : "p";
			}
		}
		assertEquals("----", slots);
	}

	@Test
	public void levelRisesWithTheScoreAndMaySkipLevels() {
		QuadraPop.score = 790;
		clearFourReds();
		// 790 plus the 40 from the four reds gives 830, which is level 2; in the second game, 2390
		// plus 40 lands directly on level 3.
		assertEquals(830, QuadraPop.score);
		assertEquals(2, QuadraPop.speedLevel);

		newGame();
		QuadraPop.score = 2390;
		clearFourReds();
		assertEquals(2430, QuadraPop.score);
		assertEquals(3, QuadraPop.speedLevel);
	}

	@Test
	public void singleItemDropsInsteadOfAPairNowAndThen() {
		// With nextInt always 0, a single item replaces the pair every time.
		QuadraPop.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		pair(4, 8, RED, 5, 8, BLUE, 0);
		playUntilNextPair();
		assertFalse(QuadraPop.pairActive);
		assertEquals(WILDCARD, QuadraPop.dropItem.kind);
		for (int i = 0; i < 200 && QuadraPop.dropItem.alive; i++) {
			QuadraPop.paintGame(GameScreen.graphics);
		}
		assertEquals(WILDCARD, kindAt(0, 10));
	}

	@Test
	public void gameEndsWhenTheTopCellOfColumnTwoOrThreeIsTaken() {
		for (int column = 2; column <= 3; column++) {
			newGame();
			// A score of 0 makes sure the game goes to the plain game-over screen 7 and not to
			// name entry.
			QuadraPop.score = 0;
			Game.place(column, 0, GREEN);
			pair(4, 8, RED, 5, 8, BLUE, 0);
			playUntilNextPair();
			assertTrue(QuadraPop.gameOver);
			assertFalse(QuadraPop.gameRunning);
			assertEquals(7, QuadraPop.screenState);
		}
	}

	/** One frame with the rotate key pressed. */
	private static void rotate() {
		// Action 2 is the rotate key; one painted frame carries it out.
		QuadraPop.queueKey(2);
		QuadraPop.paintGame(GameScreen.graphics);
	}

	@Test
	public void rotationMovesAwayFromWallsAndBlocks() {
		// Below, at the left wall: the pair moves right and turns.
		pair(0, 3, RED, 0, 4, BLUE, 1);
		rotate();
		assertEquals(2, QuadraPop.rotation);
		assertEquals(1, Game.column(QuadraPop.pairLeft));
		assertEquals(0, Game.column(QuadraPop.pairRight));

		// Above, at the right wall: the pair moves left and turns.
		pair(5, 4, RED, 5, 3, BLUE, 3);
		rotate();
		assertEquals(0, QuadraPop.rotation);
		assertEquals(4, Game.column(QuadraPop.pairLeft));
		assertEquals(5, Game.column(QuadraPop.pairRight));

		// Below, at the wall with a block on the other side: the blocks swap places.
		Game.place(1, 3, GREEN);
		pair(0, 3, RED, 0, 4, BLUE, 1);
		rotate();
		assertEquals(3, QuadraPop.rotation);
		assertEquals(0, Game.column(QuadraPop.pairRight));
		assertEquals(QuadraPop.pairLeft.getY() - QuadraPop.blockSize, QuadraPop.pairRight.getY());

		// Right of it, between two rows, with a block below the turn: no turn.
		Game.place(2, 5, GREEN);
		pair(2, 3, RED, 3, 3, BLUE, 0);
		QuadraPop.pairLeft.shiftY(10 << 5);
		QuadraPop.pairRight.shiftY(10 << 5);
		rotate();
		assertEquals(0, QuadraPop.rotation);
		assertEquals(3, Game.column(QuadraPop.pairRight));
	}

	private static String move(String letter, int key) {
		// Screen 8 is name entry; the letter is set directly so each step starts from a known
		// cell.
		QuadraPop.screenState = 8;
		QuadraPop.stateChanged = false;
		QuadraPop.currentLetter = letter;
		game.handleKey(key);
		return QuadraPop.currentLetter;
	}

	@Test
	public void nameGridMovesWrapWithinRowsAndStopAtTheEdges() {
		// The grid reads as rows A–I, J–R and S–Z plus _: keys 4 and 5 wrap within a row, and keys
		// 2 and 3 move between rows but stop at the top and bottom edges.
		assertEquals("I", move("A", 4));
		assertEquals("R", move("J", 4));
		assertEquals("_", move("S", 4));
		assertEquals("Z", move("_", 4));
		assertEquals("A", move("I", 5));
		assertEquals("_", move("Z", 5));
		assertEquals("S", move("_", 5));
		assertEquals("A", move("A", 2));
		assertEquals("A", move("J", 2));
		assertEquals("R", move("_", 2));
		assertEquals("_", move("R", 3));
		assertEquals("S", move("S", 3));
		assertEquals("Z", move("Q", 3));
	}

	private static String scores() {
		String list = "";
		for (int i = 0; i < 5; i++) {
			list += TextTable.highNames[i] + " " + TextTable.highScores[i] + (i < 4 ? ", " : "");
		}
		return list;
	}

	@Test
	public void newScoreGoesBelowEqualScoresAndPushesTheLastOut() {
		TextTable.resetHighScores();
		// Key 0 adds Q as the name, and key 1 stores it with the current score.
		move("Q", 0);
		QuadraPop.score = 300;
		move("Q", 1);
		// 300 goes below the existing POP 300, so CHAIN 100 drops off; the name Q stays for the
		// second entry, which lands on top with 600.
		assertEquals("ELTAN 500, QUADR 400, POP 300, Q 300, BLOCK 200", scores());
		assertEquals(2, QuadraPop.screenState);
		QuadraPop.score = 600;
		move("Q", 1);
		assertEquals("Q 600, ELTAN 500, QUADR 400, POP 300, Q 300", scores());
	}
}
