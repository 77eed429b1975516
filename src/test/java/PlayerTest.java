/*
 * Drives the player through Emulator.ask, one command line per call, and checks the name/value
 * maps it answers against five MP3 files written under the emulator's c: root. All tests share one
 * player and one music collection. JUnit runs them in name order, so later jobs build on earlier
 * ones: job05Tracks runs before job05a, and job11 quits the MIDlet, so it must stay last. The
 * timing checks rest on track length: 40 frames of about 26 ms make each track about 1.04 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The music jobs of the player, asked as the movie asks them. The music: three tagged tracks of
 * about a second each on two albums by two artists, a second file titled "Cloud Walk", and a file
 * with no tag.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
	/**
	 * Untagged tracks are listed, titled and sorted by this URL in place of a title.
	 */
	private static final String UNTAGGED = "file:///c:/Music/untagged.mp3";
	private static Quadrapop player;

	@BeforeClass
	public static void startWithMusic() throws Exception {
		player = (Quadrapop) Emulator.start(Emulator.LARGE, "Quadrapop");
		File c = new File(Emulator.root(), "c:");
		Mp3s.write(new File(c, "Music/sky1.mp3"), 40, "Morning Light", "Ann Arbor", "Blue Sky");
		Mp3s.write(new File(c, "Music/sky2.mp3"), 40, "Cloud Walk", "Ann Arbor", "Blue Sky");
		Mp3s.write(new File(c, "Music/deep/river.mp3"), 40, "River Song", "Zed Brook", "Deep Water");
		// This copy repeats the title Cloud Walk, so five files give four distinct titles.
		Mp3s.write(new File(c, "Music/copy.mp3"), 40, "Cloud Walk", "Ann Arbor", "Blue Sky");
		Mp3s.write(new File(c, "Music/untagged.mp3"), 40, null, null, null);
		// Collecting only after every file is written lets the first scan find all five.
		ask("collectMusic");
	}

	private static Map<String, String> ask(String line) throws Exception {
		return Emulator.ask(player, line);
	}

	/**
	 * The answer is the text true or false, and job07 shows it stays true while paused.
	 */
	private static String playing() throws Exception {
		return ask("isPlaying").get("isPlaying");
	}

	private static void waitUntilStopped() throws Exception {
		Emulator.waitFor("the list to end", () -> playing().equals("false"));
	}

	/**
	 * Checks against a copy sorted in String's natural order, which is case-sensitive: upper-case
	 * names come before lower-case ones, so unknown and file URLs sort last.
	 */
	private static void assertSorted(String list) {
		String[] names = list.split("\\|");
		String[] sorted = names.clone();
		Arrays.sort(sorted);
		assertEquals(Arrays.asList(sorted), Arrays.asList(names));
	}

	@Test
	public void job01StartMakesTheThemeFolderAndShowsTheCanvas() throws Exception {
		assertTrue(new File(Emulator.root(), "c:/other/quadrapop/themes").isDirectory());
		assertTrue(Display.getDisplay(player).getCurrent() instanceof Quadrapop.myFlashCanvas);
	}

	@Test
	public void job02TrackCountCountsDistinctTitles() throws Exception {
		ask("collectMusic");
		assertEquals("4", ask("trackCount").get("trackCount"));
	}

	@Test
	public void job02aAnAlbumTakesMoreThanFiftyTracks() throws Exception {
		File many = new File(Emulator.root(), "c:/Many");
		for (int i = 0; i < 51; i++) {
			// These are untagged two-frame files, so 4 + 51 gives 55 tracks, and with untagged.mp3
			// the unknown album holds 52. Untagged files therefore count one each instead of
			// collapsing like repeated titles.
			Mp3s.write(new File(many, i + ".mp3"), 2, null, null, null);
		}
		try {
			ask("collectMusic");
			assertEquals("55", ask("trackCount").get("trackCount"));
			assertEquals("52", ask("tracks \"album:unknown\"").get("count"));
		} finally {
			for (File file : many.listFiles()) {
				file.delete();
			}
			ask("collectMusic");
		}
	}

	@Test
	public void job03Artists() throws Exception {
		Map<String, String> all = ask("artists");
		assertEquals("Ann Arbor|Zed Brook|unknown", all.get("returnString"));
		assertEquals("3", all.get("count"));
		Map<String, String> first = ask("artists 0 1");
		// The window holds one name while count stays the total of 3.
		assertEquals(1, first.get("returnString").split("\\|").length);
		assertEquals("3", first.get("count"));
		assertEquals("command syntax: artists [startIndex count]", ask("artists x").get("error"));
	}

	@Test
	public void job04Albums() throws Exception {
		// Comparing the whole map's text checks the order of its keys as well.
		assertEquals("{returnString=Blue Sky|Deep Water|unknown, count=3}", ask("albums").toString());
		assertEquals("{returnString=Blue Sky, count=1}", ask("albums \"Ann Arbor\"").toString());
		assertEquals("3", ask("albums 0 1").get("count"));
		assertEquals("{returnString=Blue Sky, count=1}", ask("albums \"Ann Arbor\" 0 1").toString());
	}

	@Test
	public void job05Tracks() throws Exception {
		Map<String, String> all = ask("tracks");
		assertEquals("Cloud Walk|Morning Light|River Song|" + UNTAGGED, all.get("returnString"));
		assertEquals("4", all.get("count"));
		// Here count is the size of the window, 2, unlike artists and albums, which give the
		// total.
		assertEquals("2", ask("tracks 0 2").get("count"));
		assertEquals("Cloud Walk|Morning Light", ask("tracks \"album:Blue Sky\"").get("returnString"));
		Map<String, String> river = ask("tracks \"artist:Zed Brook\"");
		assertEquals("River Song", river.get("returnString"));
		// filePath carries the URLs of the listed titles, here just one.
		assertEquals("file:///c:/Music/deep/river.mp3", river.get("filePath"));
		assertEquals("1", ask("tracks \"artist:Ann Arbor\" 0 1").get("count"));
		assertEquals("Filter must start with album: or artist:", ask("tracks \"genre:x\"").get("error"));
	}

	@Test
	public void job06InfoOfAFile() throws Exception {
		assertEquals("{url=file:///c:/Music/deep/river.mp3, title=River Song, album=Deep Water, artist=Zed Brook}",
				ask("info file:///c:/Music/deep/river.mp3").toString());
		// With no tag, the title falls back to the URL and both album and artist to unknown.
		assertEquals("{url=" + UNTAGGED + ", title=" + UNTAGGED + ", album=unknown, artist=unknown}",
				ask("info " + UNTAGGED).toString());
	}

	@Test
	public void job07PlayPauseAndStop() throws Exception {
		ask("tracks \"album:Blue Sky\"");
		// Index 1 of the Blue Sky list is Morning Light, the last of it.
		assertEquals("{}", ask("play 1").toString());
		assertEquals("true", playing());
		ask("pause");
		// 1.5 s is longer than the whole track, so playing still true here shows the pause held.
		Thread.sleep(1500);
		assertEquals("true", playing());
		// Timed from the resume: the rest of a 1.04 s track must end within 1.8 s.
		long resumed = System.currentTimeMillis();
		ask("pause");
		waitUntilStopped();
		// The second title was the last of the list: nothing followed it.
		assertTrue(System.currentTimeMillis() - resumed < 1800);

		ask("play 0");
		ask("stop");
		assertEquals("false", playing());
		assertEquals("Number is wrong", ask("play 99").get("error"));
	}

	@Test
	public void job08NextTrackFollowsUntilTheListEnds() throws Exception {
		ask("tracks \"album:Blue Sky\"");
		ask("play 0");
		// Cloud Walk lasts about 1.04 s, so playing still true after 1.5 s means Morning Light
		// followed it.
		Thread.sleep(1500);
		assertEquals("true", playing());
		waitUntilStopped();
	}

	@Test
	public void job09BundledTuneLoopsUntilAnotherListIsChosen() throws Exception {
		ask("playQuadrapop");
		// 3.5 s outlasts every written track, yet the bundled tune must still be playing.
		Thread.sleep(3500);
		assertEquals("true", playing());
		// After choosing a list, the test waits for playing to turn false.
		ask("tracks \"artist:Zed Brook\"");
		waitUntilStopped();
	}

	@Test
	public void job10HidingPausesAndShowingGoesOn() throws Exception {
		Quadrapop.myFlashCanvas canvas = (Quadrapop.myFlashCanvas) Display.getDisplay(player).getCurrent();
		ask("tracks \"artist:Zed Brook\"");
		ask("play 0");
		// Hiding the canvas must pause: River Song would have ended within the 1.5 s, yet playing
		// stays true until showNotify.
		canvas.hideNotify();
		Thread.sleep(1500);
		assertEquals("true", playing());
		canvas.showNotify();
		waitUntilStopped();
	}

	@Test
	public void job11QuitEndsTheMidlet() throws Exception {
		ask("quit");
		// Runs last by name; once quit, the emulator's current MIDlet is no longer this player.
		assertTrue(MIDletBridge.getCurrentMIDlet() != player);
	}

	@Test
	public void job05aListsAreSortedWindowByWindow() throws Exception {
		Map<String, String> first = ask("artists 0 2");
		Map<String, String> rest = ask("artists 2 2");
		assertSorted(first.get("returnString"));
		// Three artists in windows of two leave one for the second window. Each window is checked
		// as sorted, and together they must cover all three.
		assertEquals(1, rest.get("returnString").split("\\|").length);
		String[] all = (first.get("returnString") + "|" + rest.get("returnString")).split("\\|");
		Arrays.sort(all);
		assertEquals("Ann Arbor|Zed Brook|unknown", String.join("|", all));
		assertSorted(ask("tracks 1 3").get("returnString"));
	}

	@Test
	public void job05bTitlesAreListedOnceAndPlaylistStaysWithThem() throws Exception {
		Map<String, String> tracks = ask("tracks");
		String[] titles = tracks.get("returnString").split("\\|");
		String[] urls = tracks.get("filePath").split("\\|");
		assertEquals(4, titles.length);
		// Titles and URLs must line up one for one, and each URL's info must give back the title
		// at the same place.
		assertEquals(titles.length, urls.length);
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ask("info " + urls[i]).get("title"));
		}
	}

	@Test
	public void job05cUnknownAlbumOrArtistFallsBackToEverything() throws Exception {
		// An unknown artist gives every album with count 0. Unknown album or artist filters list
		// every track.
		assertEquals("{returnString=Blue Sky|Deep Water|unknown, count=0}", ask("albums Nobody").toString());
		String all = ask("tracks").get("returnString");
		assertEquals(all, ask("tracks \"album:Nobody\"").get("returnString"));
		assertEquals(all, ask("tracks \"artist:Nobody\"").get("returnString"));
	}
}
