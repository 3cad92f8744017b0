// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: draws on the
// Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** The game passes manipulation 0 only: the image is drawn as it is. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		g.drawImage(img, x, y, anchor);
	}
}
