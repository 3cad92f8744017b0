/*
 * MIDlet entry point: the constructor builds the canvas, which starts the game thread, and
 * startApp makes that canvas current on the display.
 */
package jallano;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JallaNoMIDlet extends MIDlet{

	private GameCanvas canvas;
	private Display display;
	
	private static JallaNoMIDlet instance;
	

	//构造函数
	public JallaNoMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
	
	}

	public void destroyApp(boolean unconditional) {
		System.out.print(unconditional);

	}

	public void pauseApp() {

	}

	public void startApp() {
		
		display.setCurrent(canvas);
	
	}

}
