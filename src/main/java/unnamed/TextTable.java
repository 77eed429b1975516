/*
 * Loads one language's texts and keeps the game's settings, high scores and resumable game in a
 * single record store. Texts come from a UTF-8 resource that is split on newlines into exactly
 * TEXT_COUNT entries, so short files are padded with empty strings. Each stored item is one record
 * whose record ID is its slot number. store() opens the store lazily and finishLoading closes it,
 * so any later read or write opens it again. read treats a missing or empty record as nothing
 * stored and throws, which loadLang and loadHighScores turn into null or false, while
 * loadStartLevel and loadSoundIndex pass it on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import eltanor.QuadraPop;

/**
 * Locale texts and the stored settings, high scores and saved game. The texts of one language are
 * read from /text/<code>.txt, one text a line. Everything stored lives in one record store, one
 * record a slot, opened on first use and closed by finishLoading.
 */
public final class TextTable {
	/**
	 * Parallel with languageTextIds: languageCodes[i] names the resource /text/<code>.txt and
	 * languageTextIds[i] is the text id of that language's display name; both must be set before
	 * the constructor runs, since it loads languageCodes[0].
	 */
	public static String[] languageCodes;
	public static int[] languageTextIds;
	/**
	 * Parallel five-entry table, highNames[i] belonging to highScores[i] with index 0 on top;
	 * every method here walks exactly five entries.
	 */
	public static int[] highScores = new int[5];
	public static String[] highNames = new String[5];

	/**
	 * Every load yields exactly this many entries, and text ids run from 0 to 51.
	 */
	private static final int TEXT_COUNT = 52;
	/**
	 * Slot numbers are used directly as record IDs, which a record store hands out from 1 upward.
	 */
	private static final int LEVEL_SLOT = 1;
	private static final int SOUND_SLOT = 2;
	private static final int LANGUAGE_SLOT = 3;
	private static final int SCORES_SLOT = 4;
	private static final int GAME_SLOT = 5;

	private static String[] texts;
	private static RecordStore store;

	public TextTable() {
		loadTexts(languageCodes[0]);
	}

	/**
	 * Returns the loaded String itself, so callers may compare texts with ==.
	 */
	public static String text(int id) {
		// texts is null until the constructor or applyLanguage has run, and an id outside 0 to 51
		// throws ArrayIndexOutOfBoundsException.
		return texts[id];
	}

	/**
	 * Loads the texts of code and makes it the current and the selected language. Chinese codes
	 * wrap text between any two characters. The help text is wrapped anew.
	 */
	public static void applyLanguage(String code) {
		loadTexts(code);
		QuadraPop.language = code;
		QuadraPop.selectedLanguage = code;
		// Any code starting with zh counts, so zh and zh-TW both switch to character wrapping.
		QuadraPop.charWrap = code.startsWith("zh");
		QuadraPop.prepareHelp();
	}

	private static void loadTexts(String code) {
		String[] loaded = new String[TEXT_COUNT];
		try {
			InputStream in = TextTable.class.getResourceAsStream("/text/" + code + ".txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int c;
			// The resource length is not known up front, so bytes are collected one at a time
			// before any decoding.
			while ((c = in.read()) != -1) {
				bytes.write(c);
			}
			in.close();
			// Decoding the whole buffer at once keeps multi-byte UTF-8 characters from being
			// split; a carriage return before a newline stays part of its text.
			String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			for (int i = 0; i < TEXT_COUNT; i++) {
				int end = all.indexOf('\n', start);
				if (end == -1) {
					end = all.length();
				}
				// Once the text runs out, start passes end and the entry becomes empty; for "a\nb"
				// the entries are "a", "b", then "" for all the rest, because start becomes 4
				// while end stays at 3.
				loaded[i] = start <= end ? all.substring(start, end) : "";
				start = end + 1;
			}
		} catch (Exception e) {
			System.out.println("error loading texts " + code + ": " + e);
		}
		// On any failure, such as a missing resource, the message is printed and texts still takes
		// the array, with the entries not reached left null.
		texts = loaded;
	}

	private static RecordStore store() throws RecordStoreException {
		if (store == null) {
			// The true flag creates the store the first time it is opened.
			store = RecordStore.openRecordStore("QuadraPop", true);
		}
		return store;
	}

	/**
	 * Writes the slot's record, adding empty records until the slot exists.
	 */
	private static void write(int slot, ByteArrayOutputStream data) {
		try {
			RecordStore rs = store();
			// getNextRecordID is the ID the next addRecord will get, so on a fresh store (next ID
			// 1) writing slot 3 adds records 1, 2 and 3, leaving the next ID at 4.
			while (rs.getNextRecordID() <= slot) {
				rs.addRecord(null, 0, 0);
			}
			byte[] bytes = data.toByteArray();
			rs.setRecord(slot, bytes, 0, bytes.length);
		} catch (RecordStoreException e) {
			System.out.println("error saving slot " + slot + ": " + e);
		}
	}

	/**
	 * Throws when the slot holds nothing.
	 */
	private static DataInputStream read(int slot) throws RecordStoreException {
		RecordStore rs = store();
		// Checking against the next ID avoids asking for a record that was never added; an empty
		// record reads back as null or a zero-length array, and both count as nothing stored.
		byte[] bytes = slot < rs.getNextRecordID() ? rs.getRecord(slot) : null;
		if (bytes == null || bytes.length == 0) {
			throw new RecordStoreException("nothing stored in slot " + slot);
		}
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	private static void saveInt(int slot, int value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// The stream writes into memory, so the empty catch only satisfies the checked
			// exception; the value is stored as four big-endian bytes.
			new DataOutputStream(bytes).writeInt(value);
		} catch (Exception e) {
		}
		write(slot, bytes);
	}

	public static void saveStartingLevel(int level) {
		saveInt(LEVEL_SLOT, level);
	}

	public static void saveSoundIndex(int index) {
		saveInt(SOUND_SLOT, index);
	}

	public static void saveLanguage(String code) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new DataOutputStream(bytes).writeUTF(code);
		} catch (Exception e) {
		}
		write(LANGUAGE_SLOT, bytes);
	}

	public static int loadStartLevel() throws Exception {
		// Throws RecordStoreException when nothing is stored, so the caller has to supply the
		// default itself.
		return read(LEVEL_SLOT).readInt();
	}

	public static int loadSoundIndex() throws Exception {
		return read(SOUND_SLOT).readInt();
	}

	/**
	 * Returns null while no language is stored.
	 */
	public static String loadLang() {
		try {
			// Nothing stored and an unreadable record both give null.
			return read(LANGUAGE_SLOT).readUTF();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns false while no scores are stored.
	 */
	public static boolean loadHighScores() {
		try {
			DataInputStream in = read(SCORES_SLOT);
			// Entries read before a failure stay in the static arrays even though false is
			// returned.
			for (int i = 0; i < 5; i++) {
				highNames[i] = in.readUTF();
				highScores[i] = in.readInt();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void resetHighScores() {
		String[] names = {"ELTAN", "QUADR", "POP", "BLOCK", "CHAIN"};
		for (int i = 0; i < 5; i++) {
			highNames[i] = names[i];
			// The defaults step down by 100 from 500 to 100 and are stored at once.
			highScores[i] = 500 - i * 100;
		}
		saveHighScores();
	}

	public static void saveHighScores() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Each entry is a UTF name followed by a four-byte score, the layout loadHighScores
			// reads back in the same order.
			for (int i = 0; i < 5; i++) {
				out.writeUTF(highNames[i]);
				out.writeInt(highScores[i]);
			}
		} catch (Exception e) {
		}
		write(SCORES_SLOT, bytes);
	}

	/**
	 * Stores the running game while it can be resumed, otherwise leaves the store alone: the splash
	 * has removed any stored game when it loaded it.
	 */
	public static void saveProgress() {
		if (QuadraPop.gameOver) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// The field order here must match loadSavedGame exactly; the reader has no tags to
			// realign by.
			out.writeInt(QuadraPop.score);
			out.writeInt(QuadraPop.speedLevel);
			out.writeInt(QuadraPop.dropSpeed);
			out.writeInt(QuadraPop.rotation);
			out.writeBoolean(QuadraPop.pairActive);
			out.writeInt(QuadraPop.chainLevel);
			out.writeInt(QuadraPop.lastChainLevel);
			for (int i = 0; i < QuadraPop.board.length; i++) {
				writeMonster(out, QuadraPop.board[i]);
			}
			writeMonster(out, QuadraPop.pairLeft);
			writeMonster(out, QuadraPop.pairRight);
			writeMonster(out, QuadraPop.spareBlocks[0]);
			writeMonster(out, QuadraPop.spareBlocks[1]);
			writeMonster(out, QuadraPop.dropItem);
			out.writeInt(QuadraPop.clearingCount);
			// clearingCount is written before the entries so the reader knows how many follow.
			for (int i = 0; i < QuadraPop.clearingCount; i++) {
				writeMonster(out, QuadraPop.clearing[i]);
			}
		} catch (Exception e) {
		}
		write(GAME_SLOT, bytes);
	}

	private static void writeMonster(DataOutputStream out, Monster m) throws Exception {
		// A leading presence flag lets null cells be stored as a single false byte.
		out.writeBoolean(m != null);
		if (m != null) {
			out.writeInt(m.getType());
			out.writeInt(m.kind);
			out.writeInt(m.neighborMask);
			out.writeInt(m.getX());
			out.writeInt(m.getY());
			out.writeBoolean(m.alive);
			out.writeBoolean(m.dropping);
		}
	}

	private static Monster readMonster(DataInputStream in) throws Exception {
		if (!in.readBoolean()) {
			return null;
		}
		int type = in.readInt();
		// The remaining fields are overwritten in the order writeMonster wrote them.
		Monster m = new Monster(type, 0);
		m.kind = in.readInt();
		m.neighborMask = in.readInt();
		m.setX(in.readInt());
		m.setY(in.readInt());
		m.alive = in.readBoolean();
		m.dropping = in.readBoolean();
		return m;
	}

	public static boolean hasSavedGame() {
		try {
			// Only checks that the record is non-empty; the contents are not parsed.
			read(GAME_SLOT);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void loadSavedGame() {
		try {
			DataInputStream in = read(GAME_SLOT);
			// On a failure, the fields read so far keep their new values, the rest keep their old
			// ones, and the error is printed.
			QuadraPop.score = in.readInt();
			QuadraPop.speedLevel = in.readInt();
			QuadraPop.dropSpeed = in.readInt();
			QuadraPop.rotation = in.readInt();
			QuadraPop.pairActive = in.readBoolean();
			QuadraPop.chainLevel = in.readInt();
			QuadraPop.lastChainLevel = in.readInt();
			for (int i = 0; i < QuadraPop.board.length; i++) {
				QuadraPop.board[i] = readMonster(in);
			}
			QuadraPop.pairLeft = readMonster(in);
			QuadraPop.pairRight = readMonster(in);
			QuadraPop.spareBlocks[0] = readMonster(in);
			QuadraPop.spareBlocks[1] = readMonster(in);
			QuadraPop.dropItem = readMonster(in);
			QuadraPop.clearingCount = in.readInt();
			// clearing must hold at least the stored clearingCount entries.
			for (int i = 0; i < QuadraPop.clearingCount; i++) {
				QuadraPop.clearing[i] = readMonster(in);
			}
		} catch (Exception e) {
			System.out.println("error loading the saved game: " + e);
		}
	}

	public static void clearSavedGame() {
		// An empty record is what read treats as nothing stored, so hasSavedGame returns false
		// afterwards while the record itself remains.
		write(GAME_SLOT, new ByteArrayOutputStream());
	}

	/**
	 * Closes the record store; a later call opens it again.
	 */
	public static void finishLoading() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
		// store is reset even when closing fails, so the next store() call opens a fresh handle.
		store = null;
	}
}
