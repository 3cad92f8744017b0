/*
 * Runs the main menu through the emulator. It watches a fresh boot's splash bar by polling
 * game.cursor from a second thread. It presses keys through the menu, its completion view, and the
 * Help pages with their scrolling, and checks that Exit destroys the MIDlet.
 */
package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2: the splash, then the main menu, its completion view, Help and Exit. */
public class MenuTest {

	@Test
	public void splashCountsToTheMainMenu() throws Exception {
		// Cleared so that the poll sees only the game this boot creates.
		GameController.game = null;
		// boot blocks until the main menu appears, so it runs on its own thread while this one
		// samples state 1 every 5 ms; the highest cursor seen is the bar's last step.
		Thread boot = new Thread(() -> {
			try {
				boot();
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions; wrapping ends the thread, and the
				// asserts after it then fail.
				throw new RuntimeException(e);
			}
		});
		boot.start();
		int most = 0;
		while (boot.isAlive()) {
			Game g = GameController.game;
			if (g != null && g.state == 1)
				most = Math.max(most, g.cursor);
			Thread.sleep(5);
		}
		assertEquals("the bar counts 10 % .. 100 %", 10, most);
		assertEquals(2, game.state);
		assertEquals(0, game.cursor);
	}

	@Test
	public void menuWrapsAndOpensCompletionAndHelp() throws Exception {
		boot();
		press(UP);
		// UP from row 0 wraps to the last row, 2, and two DOWNs go 2, 0, 1.
		assertEquals(2, game.cursor);
		press(DOWN, DOWN);
		assertEquals(1, game.cursor);
		press(LEFT);
		// Negative cursor values mark the completion view; UP moves within it, and FIRE returns to
		// row 1.
		assertTrue("completion view", game.cursor < 0);
		press(UP);
		assertEquals(-3, game.cursor);
		press(FIRE);
		assertEquals(1, game.cursor);

		press(FIRE);
		assertEquals(22, game.state);
		press(DOWN, DOWN);
		assertEquals(3, game.cursor);
		press(RIGHT);
		assertEquals(23, game.state);
		press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		game.pause(Game.FRAME);
		assertEquals("scrolls to the last 5 of 8 lines", 4, game.cursor);
		press(RIGHT);
		assertEquals(24, game.state);
		press(LEFT, LEFT);
		assertEquals(22, game.state);
		press(RIGHT_SOFT);
		assertEquals(2, game.state);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		boot();
		press(UP);
		JallaNoMIDlet midlet = game.midlet;
		// after notifyDestroyed the display stops, so the press never returns: it runs on its own thread
		Thread exit = new Thread(() -> {
			try {
				press(FIRE);
			} catch (InterruptedException e) {
			}
		});
		exit.setDaemon(true);
		exit.start();
		// The context is gone once the MIDlet is destroyed; waitFor polls 400 times at 25 ms, 10 s
		// in all.
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}
}
