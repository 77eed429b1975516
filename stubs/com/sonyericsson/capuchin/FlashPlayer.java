/*
 * Stand-in for the Flash player API of the phone, which can't be had here. It does the movie's
 * part: once the player is shown, it reads data requests from standard input, one a line, and
 * hands each to the image's listener.
 */
package com.sonyericsson.capuchin;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Displayable;

public class FlashPlayer {
	private final FlashCanvas canvas;
	private Thread reader;

	private FlashPlayer(FlashCanvas canvas) {
		this.canvas = canvas;
	}

	public static FlashPlayer createFlashPlayer(FlashImage image, FlashCanvas canvas) {
		return new FlashPlayer(canvas);
	}

	/**
	 * Returns the canvas and starts reading requests.
	 */
	public synchronized Displayable getDisplayable() {
		if (reader == null) {
			reader = new Thread() {
				public void run() {
					readRequests();
				}
			};
			reader.start();
		}
		return canvas;
	}

	/**
	 * Stops at the end of input. A request that fails is printed and the next line is read.
	 */
	private void readRequests() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				try {
					canvas.image.listener.dataRequested(new FlashDataRequest(line, canvas));
				} catch (Throwable e) {
					System.out.println("error: " + e);
				}
			}
		} catch (Exception e) {
			System.out.println("error reading requests: " + e);
		}
	}
}
