/*
 * Stand-in for the Flash player API of the phone, which can't be had here: one data request of the
 * movie, built from a line of standard input. The answer is printed, one name=value a line in the
 * order set, and shown on the canvas.
 */
package com.sonyericsson.capuchin;

import java.util.Vector;

public class FlashDataRequest {
	private final String[] args;
	private final FlashCanvas canvas;
	private final Vector properties = new Vector();

	/**
	 * Arguments are separated by spaces; one in double quotes may hold spaces.
	 */
	public FlashDataRequest(String line, FlashCanvas canvas) {
		Vector parts = new Vector();
		int i = 0;
		while (i < line.length()) {
			if (line.charAt(i) == ' ') {
				i++;
			} else if (line.charAt(i) == '"') {
				int end = line.indexOf('"', i + 1);
				if (end == -1) {
					end = line.length();
				}
				parts.addElement(line.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = line.indexOf(' ', i);
				if (end == -1) {
					end = line.length();
				}
				parts.addElement(line.substring(i, end));
				i = end;
			}
		}
		args = new String[parts.size()];
		parts.copyInto(args);
		this.canvas = canvas;
	}

	public String[] getArgs() {
		return args;
	}

	public void setProperty(String name, String value) {
		properties.addElement(name + "=" + value);
	}

	public void setProperty(String name, int value) {
		setProperty(name, String.valueOf(value));
	}

	public void complete() {
		for (int i = 0; i < properties.size(); i++) {
			System.out.println(properties.elementAt(i));
		}
		System.out.flush();
		if (canvas != null) {
			canvas.lines = properties;
			canvas.repaint();
		}
	}
}
