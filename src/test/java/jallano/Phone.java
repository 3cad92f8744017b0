package jallano;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStoreException;

import levelserver.LevelServer;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window (file record stores under the test user.home),
 * its levels downloaded from the level server stand-in through the JVM's proxy setting, and
 * presses the phone's keys on the game's canvas.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;
	static Game game;
	private static boolean serving;
	private static long lastPress;
	private static MicroEmulator emulator;

	/** Starts the MIDlet (with the record stores of the last run when keep is set) and waits for the main menu. */
	static Game boot(boolean keep) throws Exception {
		if (!serving) {
			int port = LevelServer.start(0, new File("stubs/levels")).getAddress().getPort();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			serving = true;
		}
		if (!keep)
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		// A quick restart in one JVM can race MicroEmulator's headless resource lookup, leaving the
		// first images unloaded; such a start is made again.
		for (int tries = 0; tries < 3; tries++) {
			GameController.game = null;
			Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "jallano.JallaNoMIDlet" });
			waitFor(() -> GameController.game != null && GameController.game.state == 2);
			if (GameController.game.data.backgroundImage != null)
				break;
		}
		return game = GameController.game;
	}

	static Game boot() throws Exception {
		return boot(false);
	}

	/**
	 * Presses each key as the phone does, through the display's event queue, never within the
	 * canvas's 400 ms gap, and waits until the game has handled it.
	 */
	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			long wait = lastPress + 420 - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
			CountDownLatch done = new CountDownLatch(1);
			MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().keyPressed(key);
			Display.getDisplay(game.midlet).callSerially(done::countDown);
			done.await();
			lastPress = System.currentTimeMillis();
		}
	}

	/** From the main menu: opens the chapter list, selects the chapter and starts it; returns at its story. */
	static Battle startChapter(int chapter) throws Exception {
		press(FIRE);
		for (int i = 0; i < chapter; i++)
			press(DOWN);
		press(LEFT_SOFT);
		assertEquals(50, game.state);
		assertEquals(14, game.battle.mode);
		return game.battle;
	}

	/** Starts the chapter and dismisses its story: the start events run and our turn begins. */
	static Battle playChapter(int chapter) throws Exception {
		Battle b = startChapter(chapter);
		press(FIRE);
		assertEquals(0, b.mode);
		return b;
	}

	/** Moves the battle cursor to the cell with the arrow keys. */
	static void cursorTo(Battle b, int x, int y) throws InterruptedException {
		while (b.cursorX != x)
			press(b.cursorX < x ? RIGHT : LEFT);
		while (b.cursorY != y)
			press(b.cursorY < y ? DOWN : UP);
	}

	/** While on, the phone refuses to open a record store, as one does whose storage is full or failing. */
	static void refuseStores(boolean on) {
		if (!on) {
			MIDletBridge.setMicroEmulator(emulator);
			return;
		}
		emulator = MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = emulator.getRecordStoreManager();
		Object refusing = Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[] { RecordStoreManager.class },
				(p, m, a) -> {
					if (m.getName().equals("openRecordStore"))
						throw new RecordStoreException("refused");
					return call(m, stores, a);
				});
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class },
				(p, m, a) -> m.getName().equals("getRecordStoreManager") ? refusing : call(m, emulator, a)));
	}

	private static Object call(Method m, Object target, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	static void waitFor(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 400 && !ok.getAsBoolean(); i++)
			Thread.sleep(25);
		if (!ok.getAsBoolean())
			throw new AssertionError("timed out");
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in)
				delete(c);
		f.delete();
	}
}
