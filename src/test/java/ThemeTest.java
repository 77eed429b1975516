/*
 * Runs the player's theme commands against files under the emulator's c: root and against a local
 * ThemeServer that plays the download server. Setting http.proxyHost and http.proxyPort sends the
 * player's HTTP requests to that server, which answers from stubs/themes. The tests run in name
 * order and share files: job2 installs Sunset and Sunset(1), job3 looks up Sunset, and job4
 * deletes Sunset(1). The two tests without the job prefix sort after all the job tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The theme jobs of the player, asked as the movie asks them. Installed themes live in
 * c:/other/quadrapop/themes/<name>/theme.qth; downloads go to c:/other/.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThemeTest {
	private static Quadrapop player;
	private static File c;
	private static File themes;
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		player = (Quadrapop) Emulator.start(Emulator.LARGE, "Quadrapop");
		c = new File(Emulator.root(), "c:");
		themes = new File(c, "other/quadrapop/themes");
		// Port 0 lets the server take a free port; its real port is read back for the proxy
		// setting.
		server = ThemeServer.start(0, new File("stubs/themes"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		// A delay of 0 stops the server without waiting for exchanges still open.
		server.stop(0);
	}

	private static Map<String, String> ask(String line) throws Exception {
		return Emulator.ask(player, line);
	}

	private static File write(String path, String text) throws Exception {
		File file = new File(c, path);
		file.getParentFile().mkdirs();
		// Writes the text as UTF-8 after creating any missing folders, replacing a file already
		// there.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void job1AllThemesListsInstalledThenOthersButNothingOfTheInstalledFolder() throws Exception {
		write("other/quadrapop/themes/Night/theme.qth", "night");
		write("other/quadrapop/stray.qth", "stray");
		write("Themes/Sunset.qth", "sunset");
		// Installed themes come first, with type true and an empty path. A .qth in the quadrapop
		// folder outside themes is left out.
		assertEquals("{themes=Night|Sunset, themeTypes=true|false, themePaths=|c:/Themes/Sunset.qth, numThemes=2}",
				ask("getAllThemes").toString());
	}

	@Test
	public void job2InstallMovesTheFileAndNumbersASecondOfTheSameName() throws Exception {
		File sunset = write("Themes/Sunset.qth", "sunset");
		assertEquals("Sunset", ask("installTheme \"c:/Themes/Sunset.qth\"").get("response"));
		assertFalse(sunset.exists());
		assertEquals("sunset", read(new File(themes, "Sunset/theme.qth")));
		write("Themes/Sunset.qth", "another sunset");
		// The name is taken, so the second install gets the suffix (1) and its own folder.
		assertEquals("Sunset(1)", ask("installTheme \"c:/Themes/Sunset.qth\"").get("response"));
		assertEquals("another sunset", read(new File(themes, "Sunset(1)/theme.qth")));
	}

	@Test
	public void job3ThemeExistsOnlyForAnInstalledPlainName() throws Exception {
		write("other/quadrapop/x/theme.qth", "outside the themes folder");
		assertEquals("1", ask("getThemeExist Sunset").get("themeExists"));
		assertEquals("0", ask("getThemeExist Nothing").get("themeExists"));
		// A name reaching out of the themes folder to x counts as not installed, even though
		// x/theme.qth exists.
		assertEquals("0", ask("getThemeExist ../x").get("themeExists"));
	}

	@Test
	public void job4ClearDeletesAnInstalledThemeOrAnotherFile() throws Exception {
		assertEquals("Sunset(1) deleted", ask("clearTheme true Sunset(1)").get("response"));
		assertFalse(new File(themes, "Sunset(1)").exists());
		File old = write("Themes/Old.qth", "old");
		// With false, the argument is a file path, and the response echoes it.
		assertEquals("c:/Themes/Old.qth deleted", ask("clearTheme false \"c:/Themes/Old.qth\"").get("response"));
		assertFalse(old.exists());
	}

	@Test
	public void job5DownloadFetchesFromTheServerAndNumbersASecondCopy() throws Exception {
		String theme1 = read(new File("stubs/themes/theme1.qth"));
		assertEquals("success", ask("downloadTheme 1 Forest").get("status"));
		assertEquals(theme1, read(new File(c, "other/Forest.qth")));
		assertEquals("success", ask("downloadTheme 1 Forest").get("status"));
		assertEquals(theme1, read(new File(c, "other/Forest(1).qth")));
		// The server answers 404 for id 99, so the status is error and no file is left behind.
		assertEquals("error", ask("downloadTheme 99 Lost").get("status"));
		assertFalse(new File(c, "other/Lost.qth").exists());
		// A name with a path part is refused.
		assertEquals("error", ask("downloadTheme 1 ../Forest").get("status"));
	}

	@Test
	public void namesWithPathPartsAreRefused() throws Exception {
		File outside = write("other/quadrapop/x/theme.qth", "outside the themes folder");
		// Each name that is, or holds, a path part, an escaped slash included, must read as not
		// installed.
		for (String name : new String[] {".", "..", "a/b", "a\\b", "..%2fx"}) {
			assertEquals(name, "0", ask("getThemeExist \"" + name + "\"").get("themeExists"));
		}
		// Clearing such a name must leave the file outside the themes folder in place.
		ask("clearTheme true ../x");
		assertTrue(outside.exists());
	}

	@Test
	public void numberingTakesTheFirstFreeNumber() throws Exception {
		write("other/Lake.qth", "lake");
		// Lake and Lake(2) exist, so the first free number is 1, not 3.
		write("other/Lake(2).qth", "lake 2");
		assertEquals("success", ask("downloadTheme 2 Lake").get("status"));
		assertEquals(read(new File("stubs/themes/theme2.qth")), read(new File(c, "other/Lake(1).qth")));

		write("other/quadrapop/themes/Dune/theme.qth", "dune");
		write("other/quadrapop/themes/Dune(1)/theme.qth", "dune 1");
		write("Dune.qth", "dune 2");
		// Dune and Dune(1) are installed, so the next free name is Dune(2).
		assertEquals("Dune(2)", ask("installTheme c:/Dune.qth").get("response"));
	}
}
