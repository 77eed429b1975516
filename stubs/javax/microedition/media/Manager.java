/*
 * Stand-in for the media Manager, replacing the emulator's unfinished one (its createPlayer(String)
 * returns null and it names no protocols). Every player it makes is a SilentPlayer, which keeps
 * the time of the media but outputs no sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public final class Manager {
	private static final String[] TYPES = {"audio/x-wav", "audio/midi", "audio/mpeg"};
	private static final String[] EXTENSIONS = {".wav", ".mid", ".mp3"};

	private Manager() {
	}

	/**
	 * Opens the locator through Connector and takes the type from the file's extension.
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		String lower = locator.toLowerCase();
		for (int i = 0; i < TYPES.length; i++) {
			if (lower.endsWith(EXTENSIONS[i])) {
				return createPlayer(Connector.openInputStream(locator), TYPES[i]);
			}
		}
		throw new MediaException("unsupported media: " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("no stream");
		}
		if (getSupportedProtocols(type).length == 0) {
			throw new MediaException("unsupported type: " + type);
		}
		return new SilentPlayer(stream, type);
	}

	public static String[] getSupportedProtocols(String type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				return new String[] {"file"};
			}
		}
		return new String[0];
	}
}
