/*
 * Drives the start-up screens and paints whatever the current state selects. run registers this
 * object with GameController and builds Resources. It then shows the splash (state 1) for about
 * two seconds before switching to the main menu (state 2). paint dispatches on state to the
 * matching GameController or Battle drawing call, and pause is how each state change reaches the
 * screen.
 */
package jallano;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class Game implements Runnable, CommandListener {
	Battle battle;
	JallaNoMIDlet midlet;
	byte state;
	byte cursor;
	byte chapter;
	public static int FRAME = 1;
	public static int STEP = 70;
	public static int PAUSE = 2500;
	
	Resources data;
	
	/**
	 * listRecordStores returns null when the suite has no record stores, and that case reports
	 * false.
	 */
	boolean hasRecord(String name) {
		String archives[] = RecordStore.listRecordStores();
		if (archives != null) {
			for (byte j = 0; j < archives.length; j++) {
				if (archives[j].equals(name)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	GameCanvas screen;
	
	public Game(JallaNoMIDlet host, GameCanvas canvas) {
		// State 0 matches no branch in paint, so nothing is drawn until run changes the state.
		state = 0;
		cursor = 0;
		chapter = 0;
		midlet = host;
		screen = canvas;
	}

	public void pause(int ms) {
		// serviceRepaints blocks until the pending paint has run, so the new state is on screen
		// before the sleep starts; an interrupt just ends the wait early.
		screen.repaint();
		screen.serviceRepaints();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException x) {
		}
	}

	public void commandAction(Command c, Displayable d) {
	}

	public void paint(Graphics g) {
		try {
			if (state == 1) {
				GameController.drawLogoSplash(g, battle);
			} else if (state == 2) {
				GameController.drawMainMenu(g, battle);
			} else if (state == 3) {
				GameController.drawChapterList(g, battle);
			} else if (state == 12 || state == 14 || state == 15) {
				GameController.drawBattleInfo(g, battle, state);
			} else if (state == 16 || state == 18) {
				GameController.drawUnitDetail(g, battle, state);
			} else if (state == 20) {
				battle.drawMessage(g, 5);
			} else if (state == 21) {
				GameController.drawEquipList(g, battle);
			} else if (state == 50) {
				battle.paint(g);
			} else if (state == 22) {
				GameController.drawHelp(g, battle, state);
			} else if (state == 23) {
				GameController.drawHelp(g, battle, state);
			} else if (state == 24) {
				GameController.drawHelp(g, battle, state);
			} else if (state == 25) {
				GameController.drawLoadFailed(g, battle);
			} else if (state == 26) {
				GameController.drawLoading(g, battle);
			} else if (state == 27) {
				GameController.drawSaveConfirm(g);
			}
		} catch (Exception x) {
		}
	}

    /**
     * Reads to end of stream into a buffer that grows by 1024 bytes each time it fills, then
     * copies out exactly the bytes read. For example, a 2500-byte stream grows the buffer to 2048
     * and then 3072 and returns 2500 bytes.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        int capacity = 1024;  // 初始容量
        byte[] b = new byte[capacity];
        int count = 0; // 每次读取流的返回值
        int total = 0; // 记录读取的总长
        byte[] temp = null; // 临时数组，用作扩容
       
        while( (count = is.read(b, total, b.length - total)) != -1) {
            total += count;
            
            // Growing as soon as the buffer is full keeps the requested read length above zero.
            if (total == b.length) {
                capacity += 1024;
                temp = new byte[capacity];
                System.arraycopy(b, 0, temp, 0, total);
                b = null; // 移除原引用
                b = temp;
                temp = null; // 移除原引用，让GC生效
            }
        }
        
        byte[] data = new byte[total];
        System.arraycopy(b, 0, data, 0, total);
        
        return data;
    }

	public void run() {
		GameController.game = this;
		data = new Resources(this);
		cursor = 0;
        state = 1;

    	// Ten pauses of 200 ms keep the splash up for about two seconds.
    	for (byte i = 0; i < 10; i++) {
    		pause(200);
        }

        cursor = 0;
    	state = 2;
		pause(FRAME);
	}
}
