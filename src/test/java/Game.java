import eltanor.QuadraPop;
import unnamed.GameScreen;
import unnamed.Monster;
import unnamed.TextTable;

/**
 * Drives the game MIDlet as a player does: keys and the stylus go to its canvas, and the game
 * loop takes them at its next frame.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
			CLEAR = -8;

	/**
	 * Starts the game on a new home (its first run) on the 240x320 device.
	 */
	static QuadraPop start() throws Exception {
		QuadraPop game = (QuadraPop) Emulator.start(Emulator.LARGE, "eltanor.QuadraPop");
		drawn();
		return game;
	}

	/**
	 * Waits until the current screen has been drawn once, from when on it takes keys.
	 */
	static void drawn() throws Exception {
		Emulator.waitFor("the screen to be drawn", () -> !QuadraPop.stateChanged);
	}

	static void press(int key) throws Exception {
		drawn();
		QuadraPop.canvas.keyPressed(key);
		Emulator.waitFor("the key to be taken", () -> GameScreen.pendingAction == -1);
	}

	static void tap(int x, int y) throws Exception {
		drawn();
		QuadraPop.canvas.pointerPressed(x, y);
		QuadraPop.canvas.pointerReleased(x, y);
		Emulator.waitFor("the tap to be taken", () -> GameScreen.pendingAction == -1);
	}

	/**
	 * Opens a menu screen, as the menus' own keys do.
	 */
	static void show(int screen) throws Exception {
		QuadraPop.gameRunning = false;
		QuadraPop.screenState = screen;
		QuadraPop.stateChanged = true;
		drawn();
	}

	/** Starts a new game from the main menu. */
	static void newGame() throws Exception {
		show(1);
		QuadraPop.option = TextTable.text(25);
		press(SELECT);
		Emulator.waitFor("the pair", () -> QuadraPop.gameRunning && QuadraPop.pairActive && QuadraPop.pairLeft.alive);
	}

	/**
	 * A block standing in a cell; kind 5 is a wildcard.
	 */
	static Monster block(int column, int row, int kind) {
		Monster block = new Monster(kind == 5 ? 1 : 0, 0);
		block.kind = kind;
		block.setX(QuadraPop.boardX + column * QuadraPop.blockSize);
		block.setY(QuadraPop.spawnY + row * QuadraPop.blockSize);
		return block;
	}

	static void place(int column, int row, int kind) {
		Monster block = block(column, row, kind);
		block.alive = false;
		block.dropping = false;
		QuadraPop.board[column * 11 + row] = block;
	}

	static int column(Monster block) {
		return (block.getX() - QuadraPop.boardX) / QuadraPop.blockSize;
	}

	static int row(Monster block) {
		return (block.getY() - QuadraPop.spawnY) / QuadraPop.blockSize;
	}
}
