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
		engine = new Game(m,this);
		new Thread(engine).start();	
	}

	long lastKeyTime;
	
	/**
	 * Presses within 400 ms of the last accepted one are dropped and do not restart the interval.
	 */
	public void keyPressed(int keyCode) {
		//两次按键至少间隔400毫秒
		if (System.currentTimeMillis()-lastKeyTime<400)
			return;
		lastKeyTime=System.currentTimeMillis();
		switch (engine.screen )
		{
		case 2:
			Controller.handleMainKey(keyCode);
			break;
		case 3:
			Controller.handleCharacterKey(keyCode);
			break;	
		case 12:
			Controller.handleDetailKey(keyCode);
			break;
		case 14:
			Controller.handleSaveDialogKey(keyCode);
			break;
		case 15:
			Controller.handleSaveSlotKey(keyCode);
			break;	
		case 16:
			Controller.handleConfirmKey(keyCode);
			break;	
		case 18:
			Controller.handleTerrainKey(keyCode);
			break;	
		// Screens 20 and 25 handle any key here, returning to screens 2 and 3.
		case 20:
			engine.screen=2;
			engine.offset=-4;
			break;
		case 21:
			Controller.handleUnitKey(keyCode);
			break;	
		case 22:
			Controller.handleOptionKey(keyCode);
			break;	
		case 23:
			Controller.handleBiblioKey(keyCode);
			break;	
		case 24:
			Controller.handleBiblioViewKey(keyCode);
			break;	
		case 25:
			engine.screen=3;
			break;
		case 27:
			Controller.handleMapKey(keyCode);
			break;	
		case 50:
			engine.battle.handleKey(keyCode);
			break;	
		}
		// Runs one engine update for every accepted key, even on screens with no handler.
		engine.update(Game.FRAME_TICK);
		
	
	}

	protected void paint(Graphics g) {
		
		engine.render(g);

	}

}
