/*
 * Stand-in for the Flash player API of the phone, which can't be had here. Instead of the movie
 * the canvas shows the properties of the last answered data request, one a line.
 */
package com.sonyericsson.capuchin;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FlashCanvas extends Canvas {
	final FlashImage image;
	Vector lines = new Vector();

	public FlashCanvas(FlashImage image) {
		this.image = image;
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		int lineHeight = g.getFont().getHeight();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 2, 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
