/*
 * Walks the battle menu by key presses in a booted game. The right soft key opens it (mode 3), and
 * further keys reach unit stats and skills, the map, conditions and story screens, end the turn,
 * and quit without saving.
 */
package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the battle menu's screens, ending the turn, and quitting without a save. */
public class BattleMenuTest {

	@Test
	public void screensEndTurnAndQuit() throws Exception {
		boot();
		Battle b = playChapter(0);
		press(RIGHT_SOFT);
		assertEquals(3, b.mode);
		press(FIRE);
		assertEquals("unit stats", 16, game.state);
		// pixel paints the current frame off screen; the troops bar is red at (60,80).
		assertEquals("the troops bar", 0xFF4040, ChapterTest.pixel(60, 80));
		press(RIGHT);
		assertEquals("unit skills", 18, game.state);
		press(LEFT, RIGHT_SOFT);
		assertEquals(50, game.state);

		press(RIGHT_SOFT, DOWN, FIRE);
		assertEquals("map", 12, game.state);
		press(RIGHT);
		assertEquals("win and lose conditions", 14, game.state);
		press(RIGHT);
		assertEquals("story", 15, game.state);
		press(LEFT, LEFT, RIGHT_SOFT);
		assertEquals(50, game.state);

		int[] before = { b.units[5].col, b.units[5].row };
		// The third row ends the turn, and the enemy phase runs before the press returns, so unit
		// 5 has moved and mode is back at 0.
		press(RIGHT_SOFT, DOWN, DOWN, FIRE);
		assertFalse("the enemies moved", before[0] == b.units[5].col && before[1] == b.units[5].row);
		assertEquals(0, b.mode);

		press(RIGHT_SOFT, UP, FIRE);
		assertEquals("save dialog", 12, b.mode);
		assertEquals("its yes button is highlighted", 0x4000C0, ChapterTest.pixel(40, 72));
		// RIGHT picks the dialog's other button, which returns to the main menu (state 2) and
		// writes no CaoCaoSave record.
		press(RIGHT, FIRE);
		assertEquals(2, game.state);
		assertFalse(game.hasRecord("CaoCaoSave"));
	}
}
