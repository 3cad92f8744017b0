// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: mutable
// images filled with one colour, and the DirectGraphics of a Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	/** A mutable w x h image filled with argb; MIDP mutable images are opaque, so alpha is dropped. */
	public static Image createImage(int w, int h, int argb) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, w, h);
		return img;
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
