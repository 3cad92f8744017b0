/*
 * A full-screen canvas that starts the Game engine on its own thread, paints by handing the
 * Graphics to the engine, and routes each accepted key press to a handler chosen by engine.state.
 */
package jallano;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas  {

	Game engine;
	private JallaNoMIDlet midlet;
	static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public GameCanvas(JallaNoMIDlet m) {
		midlet = m;
		// The engine is given this canvas and started right away, so it runs as soon as the canvas
		// exists.
		engine = new Game(m,this);
		new Thread(engine).start();	
	}

	long lastKeyTime;
	
	public void keyPressed(int keyCode) {
		//两次按键至少间隔400毫秒
		if (System.currentTimeMillis()-lastKeyTime<400)
			return;
		lastKeyTime=System.currentTimeMillis();
		switch (engine.state )
		{
		case 2:
			GameController.handleMainKey(keyCode);
			break;
		case 3:
			GameController.handleChapterListKey(keyCode);
			break;	
		case 12:
			GameController.handleMapKey(keyCode);
			break;
		case 14:
			GameController.handleWinLoseKey(keyCode);
			break;
		case 15:
			GameController.handleStoryKey(keyCode);
			break;	
		case 16:
			GameController.handleStatsKey(keyCode);
			break;	
		case 18:
			GameController.handleSkillsKey(keyCode);
			break;	
		// In state 20 any key goes back to state 2 with cursor -4; the key itself is not passed
		// on.
		case 20:
			engine.state=2;
			engine.cursor=-4;
			break;
		case 21:
			GameController.handleEquipKey(keyCode);
			break;	
		case 22:
			GameController.handleIntroKey(keyCode);
			break;	
		case 23:
			GameController.handleControlsKey(keyCode);
			break;	
		case 24:
			GameController.handleAboutKey(keyCode);
			break;	
		// In state 25 any key returns to state 3.
		case 25:
			engine.state=3;
			break;
		case 27:
			GameController.handleConfirmKey(keyCode);
			break;	
		case 50:
			engine.battle.handleMenu(keyCode);
			break;	
		}
		// Runs after every accepted key, even in states with no case.
		engine.pause(Game.FRAME);
		
	
	}

	protected void paint(Graphics g) {
		
		engine.paint(g);

	}

}
