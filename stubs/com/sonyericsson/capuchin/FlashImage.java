/*
 * Stand-in for the Flash player API of the phone, which can't be had here. The movie itself is not
 * played: the image only keeps the listener that its data requests go to.
 */
package com.sonyericsson.capuchin;

import java.io.IOException;
import java.io.InputStream;

public class FlashImage {
	FlashDataRequestListener listener;

	private FlashImage() {
	}

	/**
	 * Reads the movie through; its content is not interpreted.
	 */
	public static FlashImage createImage(InputStream movie, Object options) throws IOException {
		if (movie == null) {
			throw new IOException("no movie");
		}
		while (movie.read() != -1) {
		}
		movie.close();
		return new FlashImage();
	}

	public void setFlashDataRequestListener(FlashDataRequestListener listener) {
		this.listener = listener;
	}
}
