import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sonyericsson.capuchin.FlashDataRequest;
import com.sonyericsson.capuchin.FlashDataRequestListener;

/**
 * Starts a MIDlet in MicroEmulator inside the test's JVM, with the options of the README's run
 * command and a home folder of its own, which holds the record stores and the file system (c:/ is
 * home/.microemulator/filesystem/c:/).
 */
final class Emulator {
	static File home;

	static final String LARGE = "org/microemu/device/large/device.xml";

	/**
	 * With a null device the emulator's default one, 176x220.
	 */
	static String[] options(String device, String midlet) {
		String[] options = {"--propertiesjad", "quadrapop.jad", "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "--rms", "file", "--quiet", midlet, "--device", device};
		return Arrays.copyOf(options, device == null ? 10 : 12);
	}

	/**
	 * Returns the started MIDlet. The movie's requests are not read from standard input here.
	 */
	static Object start(String device, String midlet) throws Exception {
		home = Files.createTempDirectory("home").toFile();
		new File(root(), "c:/other").mkdirs();
		System.setProperty("user.home", home.getPath());
		System.setIn(new ByteArrayInputStream(new byte[0]));
		Headless.main(options(device, midlet));
		return MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * The emulator's file system.
	 */
	static File root() {
		return new File(home, ".microemulator/filesystem");
	}

	/**
	 * Starts the MIDlet again on the same home, as a new run of the program: its classes are loaded
	 * anew, so nothing of the first run is left in their static fields. Returns the class loader of
	 * the new run.
	 */
	static ClassLoader restart(String device, String midlet) throws Exception {
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++) {
			urls[i] = new File(path[i]).toURI().toURL();
		}
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
		Thread.currentThread().setContextClassLoader(loader);
		loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
				(Object) options(device, midlet));
		return loader;
	}

	/**
	 * A static field of a class of the run that loader belongs to, private ones too.
	 */
	static Object field(ClassLoader loader, String className, String name) throws Exception {
		return field(loader.loadClass(className), name);
	}

	static Object field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/**
	 * Hands a request line to the movie's listener, as the movie does, and returns the answer.
	 */
	static Map<String, String> ask(FlashDataRequestListener listener, String line) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(answer, true, "UTF-8"));
		try {
			listener.dataRequested(new FlashDataRequest(line, null));
		} finally {
			System.setOut(out);
		}
		Map<String, String> properties = new LinkedHashMap<String, String>();
		for (String property : answer.toString("UTF-8").split("\n")) {
			int equals = property.indexOf('=');
			if (equals > 0) {
				properties.put(property.substring(0, equals), property.substring(equals + 1));
			}
		}
		return properties;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}
}
