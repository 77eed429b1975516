/*
 * A full-screen game canvas that sizes its layout, paints either the running game or the menus,
 * and turns key presses, swipes and taps into one internal action code stored in pendingAction.
 * Key and pointer callbacks only record that code, or for taps on menus a QuadraPop selection
 * field; nothing here acts on the code. Sounds are loaded once by initSounds from /sound.bin into
 * six Players. queueSound marks a Player as pending and playPending starts it, so a queued sound
 * plays only once playPending runs. Touch handling keeps static state (start point, times, lock
 * flags) across press, drag and release.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import eltanor.QuadraPop;

public final class GameScreen extends GameCanvas implements CommandListener {	
	private static QuadraPop game = null;
	
	public static boolean dragging = false;
	public static boolean wavEnabled = true;
	public static boolean multipleSounds = false;
	public static Graphics graphics;
	public static boolean soundOn = true;
	public static Player[] sounds;
	public static Player currentSound;
	public static Player pendingSound;
	public static Thread soundThread;
	private static long lastKeyTime = 0L;
	/**
	 * Internal action from the last key or pointer event; -1 means none, and keyPressed also
	 * stores -1 for unmapped keys, which clears an earlier action.
	 */
	public static int pendingAction = -1;
	public static int touchOffsetX = 0;
	public static int touchOffsetY = 0;
	/**
	 * Cell sizes start at 1 so the divisions in handleSelection have a nonzero divisor until real
	 * sizes are set.
	 */
	public static int cellHeight = 1;
	public static int rowLimit = 1;
	public static int cellWidth = 1;
	public static int boardSize = 1;
	/**
	 * Pointer events go to handleSelection only while this is true and no game is running.
	 */
	public boolean selecting = false;
	public static int startX;
	public static int startY;
	public static long touchStartTime;
	public static long lastSwipeTime;
	
	/**
	 * All three pointer callbacks return at once while this is false.
	 */
	public static boolean stylusSupport = false;
	public static boolean moved = false;
	/**
	 * Both are reset on each press; a sideways swipe sets lockedSide, which blocks up and down
	 * results, and an up swipe sets lockedDown, which blocks down results.
	 */
	public static boolean lockedDown = false;
	public static boolean lockedSide = false;
	// action for each swipe result of handleSwipe
	public static final byte[] pointerActions = 
		{0, 2, 4, 3, 2, 5};
	
	public GameScreen(QuadraPop p) {
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics();
		game = p;
		
		// The first image's size is kept only when it is exactly 240x256; any other size falls
		// back to the canvas size.
		QuadraPop.width = QuadraPop.images[0].getWidth();
		QuadraPop.height = QuadraPop.images[0].getHeight();
		if (QuadraPop.width != 240 || QuadraPop.height != 256) {
			QuadraPop.width = getWidth();
			QuadraPop.height = getHeight();
		}
		Font font;
		// The height picks one layout flag. 128, 160 and 220 use smallFont; 256 and any other
		// height use boldFont, and any other height also sets altLayout.
		if (QuadraPop.height == 128) {
			QuadraPop.tinyScreen = true;
			font = QuadraPop.smallFont;
		} else {
			if (QuadraPop.height == 160) {
				QuadraPop.smallScreen = true;
				font = QuadraPop.smallFont;
			} else {
				if (QuadraPop.height == 220) {
					QuadraPop.mediumScreen = true;
					font = QuadraPop.smallFont;
				} else {
					if (QuadraPop.height == 256) {
						QuadraPop.shortScreen = true;
						font = QuadraPop.boldFont;	
					} else {
						font = QuadraPop.boldFont;
						QuadraPop.altLayout = true;
					}
				}
			}
		}
		QuadraPop.font = font;
		QuadraPop.fontHeight = QuadraPop.font.getHeight();
		graphics.setFont(QuadraPop.font);
		QuadraPop.originX = 0;
		QuadraPop.originY = 0;
		// This uses the canvas height, not QuadraPop.height. For example, 320 gives 200.
		boardSize = getHeight() * 5 / 8;
	}
	
	// maps a key code and its game action to an internal action, -1 if none
	private static int mapKey(int key, int gameAction) {
		// Fixed key codes are checked before game actions, so they win even when the platform also
		// maps them to a game action.
		if (key == -6 || key == -5) {
			return 0;
		}
		if (QuadraPop.isM600 && (key == 113 || key == 119)) {
			return 0;
		}
		if (QuadraPop.isP990 && key == 113) {
			return 0;
		}
		if (key == -7) {
			return 1;
		}
		if (QuadraPop.isM600 && (key == 111 || key == 112)) { 
			return 1;
		}
		if (QuadraPop.isP990 && key == 112) {
			return 1;
		}
		if (key == -11) {
			return 6;
		}
		if (key == -8 || (QuadraPop.isW950 && key == 127)) {
			return 7;
		}
		// FIRE gives 0 like the fixed keys above; UP 2, DOWN 3, LEFT 4, RIGHT 5, matching the
		// digit keys below.
		switch (gameAction) {
			case UP:
			return 2;
			case LEFT:
			return 4;
			case RIGHT:
			return 5;
			case DOWN:
			return 3;
			case FIRE:
			return 0;
		}
		// A key with any other nonzero game action is dropped; only gameAction 0, which callers
		// also pass when getGameAction throws, falls through to the digit keys.
		if (gameAction != 0) {
			return -1;
		}

		switch (key) {
			case KEY_NUM2:
				return 2;
			case KEY_NUM4:
				return 4;
			case KEY_NUM5:
				return 0;
			case KEY_NUM6:
				return 5;
			case KEY_NUM8:
				return 3;
		}
		return -1;
	}

	public final void hideNotify() {
		game.stopAll();
	}
	
	public final void showNotify() {
		QuadraPop.stateChanged = true;
		QuadraPop.restartThreads();
	}
	
	/**
	 * Any exception while painting skips flushGraphics, so a failed frame is never shown.
	 */
	public final void render() {
		try {
			graphics.setClip(0, 0, QuadraPop.width, QuadraPop.height);
			if (QuadraPop.gameRunning) {
				QuadraPop.paintGame(graphics);
			} else {
				QuadraPop.paint(graphics);
			}
			flushGraphics();
		} catch (Exception e) {}
	}
	
	public final synchronized void commandAction(Command c, Displayable d) {
	}
	
	public final void keyPressed(int key) {
		int action;
		try {
			action = getGameAction(key);
		} catch (Exception e) {
			action = 0;
		}
		int mapped = mapKey(key, action);
		// Every result except 6 is stored, including -1; action 6 is taken only on release.
		if (!QuadraPop.isM600 && !QuadraPop.isW950 || mapped != 6) {
			if (mapped != 6) {
				pendingAction = mapped;
			}
		}
	}
	
	public final void keyRepeated(int key) {
		int action;
		try {
			action = getGameAction(key);
		} catch (Exception e) {
			action = 0;
		}
		action = mapKey(key, action);
		// Holding a key repeats moves only; 0, 1 and 6 are not repeated, while -1 still overwrites
		// pendingAction.
		if (action == 0 || action == 1 || action == 6) return;
		pendingAction = action;
	}
	
	public final void keyReleased(int key) {
		int action;
		try {
			action = getGameAction(key);
		} catch (Exception e) {
			action = 0;
		}
		action = mapKey(key, action);
		long currentTime = System.currentTimeMillis();
		// With lastKeyTime at 1000, a release at 1100 is ignored and one at 1101 is taken.
		if ((QuadraPop.isM600 || QuadraPop.isW950) && action == 6 && lastKeyTime + 100L < currentTime) {
			pendingAction = action;
			lastKeyTime = currentTime;
		}
		if (action != 6 || QuadraPop.isM600 || QuadraPop.isW950) {
			return;
		}
		// Only action 6 is taken on release; the other keys were handled on press. The two
		// devices above take it only with the 100 ms debounce.
		pendingAction = action;
		return;
	}
	
	/**
	 * Reads in 512-byte chunks until end of stream; a null stream gives null, and errors while
	 * closing are ignored.
	 */
	private static byte[] readStream(InputStream s) throws Exception {
		byte b[] = new byte[512];
		if (s == null) return null;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataInputStream is = new DataInputStream(s);
		int c;
		while ((c = is.read(b, 0, b.length)) != -1) {
			bs.write(b, 0, c);
		}
		b = bs.toByteArray();
		try {
			bs.close();
			is.close();
		} catch (IOException e) {}
		return b;
	}
	
	private static byte[] loadResource(String path) throws Exception {
		// Paths need a leading '/'. They resolve through this class, whose loader holds the
		// MIDlet's resources.
		InputStream inputStream = GameScreen.class.getResourceAsStream(path);
		if (inputStream == null) {
			System.err.println("WARNING:" + path + " is null");
		}
		return readStream(inputStream);
	}
	
	/**
	 * Returns null when reading fails; a missing resource gives a null array, which the
	 * ByteArrayInputStream constructor rejects, so that also ends in null.
	 */
	public static DataInputStream openDataResource(String path) {
		try {
			return new DataInputStream(new ByteArrayInputStream(loadResource(path)));
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void initSounds() {
		try {
			sounds = new Player[6];
			// If the resource is missing r is null and the first read throws; the outer catch then
			// leaves every slot empty.
			DataInputStream r = openDataResource("/sound.bin");
			for (int i = 0; i < 6; i++) {
				System.out.println("loading sound:" + i);
				int length;
				// Each of the six entries is an unsigned big-endian 16-bit length followed by that
				// many bytes; length 0 leaves the slot null, and a short file stops loading at
				// that entry while keeping the earlier ones.
				if ((length = r.readUnsignedShort()) != 0) {
					System.out.println("size:" + length);
					byte data[] = new byte[length];
					r.readFully(data);
					String type;
					int repeat;
					// Slots 4 and 5 are MIDI set to loop forever; the rest are WAV played once and
					// skipped entirely when wavEnabled is false.
					if (i != 4 && i != 5) {
						type = "audio/x-wav";
						repeat = 1;
					} else {
						type = "audio/midi";
						repeat = -1;
					}
					if (wavEnabled || !type.equals("audio/x-wav")) {
						try {
							Player p = Manager.createPlayer(new ByteArrayInputStream(data), type);
							sounds[i] = p;
							p.setLoopCount(repeat);
							p.realize();
						} catch (MediaException me) {
							System.out.println("error loading sound " + i + ": " + me);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("DEBUG: sound_init" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Does not stop currentSound first, so a new sound can overlap one still playing.
	 */
	public static void playPending() {
		if (soundOn && pendingSound != null) {
			startSound(pendingSound);
			currentSound = pendingSound;
			pendingSound = null;
		}
	}
	
	/**
	 * Only the last queued sound is kept; id must be 0 to 5.
	 */
	public static void queueSound(int id) {
		if (!soundOn || sounds == null) {
			return;
		}
		Player p = sounds[id];
		if (p == null) {
			return;
		}
		pendingSound = p;
	}
	
	private static void startSound(Player p) {
		if (!soundOn || p == null) {
			return;
		}
		try {
			// Failures in prefetch or realize are ignored so that start is still tried.
			p.prefetch();
			p.realize();
		} catch (Exception e) {}
		try {
			p.start();
		} catch (Exception e) {
			System.out.println("sound_start() Error: " + p);
		}
	}
	
	private static void stopSound(Player player) {
		if (!soundOn) {
			return;
		}
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
			System.out.println("error in method sound_stop(Player p)");
			e.printStackTrace();
		}
		if (currentSound == player) {
			currentSound = null;
		}
	}
	
	/**
	 * Stops each loaded Player but leaves pendingSound set.
	 */
	public static void stopAllSounds() {
		if (!soundOn || sounds == null) {
			return;
		}
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				stopSound(sounds[i]);
			}
		}
	}
	
	// type: 0 pressed, 1 dragged, 2 released; returns a swipe result (index into pointerActions), 0 if none
	private static int handleSwipe(byte type, int x, int y) {
		// Example: press at (100,100), drag to (130,105): dx 30, dy 5, dist2 925 > 400, dx >= dy
		// and 5 >= -30, so result 5, mapped by pointerActions to action 5.
		int result = 0;
		if (type == 0) {
			startX = x;
			startY = y;
			touchStartTime = System.currentTimeMillis();
			lastSwipeTime = touchStartTime;
			lockedDown = false;
			lockedSide = false;
			moved = false;
		} else if(type == 1 || !moved && type == 2){
			int dx = x - startX;
			int dy = y - startY;
			int dist2 = dx*dx + dy*dy;
			// A tap is a release less than 30 px from the start within 100 ms; result 1 maps to
			// action 2, the same as an up swipe.
			if (type == 2 && dist2 < 900 && System.currentTimeMillis() - touchStartTime < 100L) {
				result = 1;
			}
			// Dragging fires every 20+ px once 40 ms have passed, and the start point moves so the
			// next swipe is measured from here.
			if (type == 2 && dist2 >= 900 || type == 1 && dist2 > 400 && System.currentTimeMillis() - lastSwipeTime > 40L) {
				lastSwipeTime = System.currentTimeMillis();
				startX = x;
				startY = y;
				moved = true;
				// dx < dy with dy < -dx means mostly leftward; otherwise mostly downward.
				if (dx < dy) {
					if (dy < -dx) {
						result = 2;
						lockedSide = true;
					} else if(lockedSide || lockedDown) {
						result = 0;
					} else {
						result = 3;
					}
				} else if (dy < -dx) {
					if (!lockedSide) {
						result = 4;
						// After an up swipe the next drag swipe needs 240 ms rather than 40.
						lastSwipeTime += 200L;
						lockedDown = true;
					}
				} else {
					lockedSide = true;
					result = 5;
				}
			}
		}
		return result;
	}
	
	/**
	 * pointerDown is true for press and drag. A release inside the bottom strip of fontHeight*5/3
	 * px (25 px at fontHeight 15) sends 1 on the right half and 0 on the left.
	 */
	private static void handleSelection(boolean pointerDown, int x, int y) {
		int row;
		int action;
		// Presses, drags and releases above the bottom strip are hit-tested against the board;
		// releases inside the strip go to the branch at the end.
		if (pointerDown || y <= QuadraPop.height - (QuadraPop.fontHeight * 5 / 3)) {
			int offsetY = y - touchOffsetY;
			int col = 0;
			if (cellHeight > 0) {
				row = offsetY / cellHeight;
			} else {
				row = 0;
			}
			// The board is centred horizontally; for example width 240 and boardSize 200 give 20
			// to 220.
			int boardLeft = (QuadraPop.width - boardSize) >> 1;
			int boardRight = (QuadraPop.width + boardSize) >> 1;
			if (offsetY < 0 || row < 0 || row >= rowLimit || x < boardLeft || x > boardRight) {
				return;
			}
			if (QuadraPop.screenState == 8) {
				// Screen state 8 is a 9-column letter grid: row 2, col 3 gives index 21, 'V';
				// indices 25 and above give "_".
				col = (x - touchOffsetX) / cellWidth;
				if (col <= -1 || col >= 9) {
					return;
				}
				int i = row * 9 + col;
				QuadraPop.currentLetter = i < 25
					? "" + (char) (i + 'A') : "_";
				if (pointerDown) {
					return;
				}
			} else if (QuadraPop.screenState != 1) {
				if (QuadraPop.screenState == 11) {
					if (pointerDown) {
						// row must stay below the length of TextTable.languageCodes.
						QuadraPop.selectedLanguage = TextTable.languageCodes[row];
						return;
					}
				} else {
					if (QuadraPop.screenState != 4) {
						if (QuadraPop.screenState != 10) {
							return;
						}
						if (pointerDown) {
							QuadraPop.infoOption = new String[] {TextTable.text(15), TextTable.text(5)}[row];
							return;
						}
					} else if (pointerDown) {
						// Rows 0, 1, 2 give optionIndex 0, 2, 1.
						QuadraPop.optionIndex = (new short[] {0, 2, 1})[row];
						return;
					}
				}
			} else {
				// While gameOver is set, items[0] (resume) is null and skipped.
				if (QuadraPop.gameOver) {
					row++;
				}
				if (row >= QuadraPop.items.length) {
					return;
				}
				if (pointerDown) {
					QuadraPop.option = QuadraPop.items[row];
					return;
				}
			}
			action = 0;
		} else {
			action = x >= QuadraPop.halfWidth ? 1 : 0;
		}
		pendingAction = action;
	}
	
	public final void pointerPressed(int x, int y) {
		if (!stylusSupport) {
			return;
		}
		if (QuadraPop.gameRunning) {
			// A press only records the start point and never sets an action.
			handleSwipe((byte) 0, x, y);
		} else if (selecting) {
			handleSelection(true, x, y);
		}
	}
	
	public final void pointerDragged(int x, int y) {
		if (!stylusSupport) {
			return;
		}
		if (QuadraPop.gameRunning) {
			int action = handleSwipe((byte) 1, x, y);
			if (action != 0) {
				pendingAction = pointerActions[action];
			}
		} else if (selecting) {
			handleSelection(true, x, y);
		}
	}
	
	public final void pointerReleased(int x, int y) {
		if (!stylusSupport) {
			return;
		}
		if (QuadraPop.gameRunning) {
			int action = handleSwipe((byte) 2, x, y);
			if (action != 0) {
				pendingAction = pointerActions[action];
			}
		} else if (selecting) {
			handleSelection(false, x, y);
		}
	}
}
