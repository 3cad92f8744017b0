/*
 * Places an extra unit in chapter 1 and leaves units[6] at 1 hp, so that one attack wins. The test
 * then checks the victory state, message and achievement, and the unlocked count.
 */
package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 8 and 10: winning chapter 1 saves progress and unlocks chapter 2, which survives a restart. */
public class VictoryTest {

	@Test
	public void victoryUnlocksTheNextChapterForGood() throws Exception {
		boot();
		Battle b = playChapter(1);
		b.placeUnit((byte) 2, (byte) 5, (byte) 1);
		b.mode = 0;
		b.units[6].hp = 1;
		cursorTo(b, 5, 1);
		press(FIRE, FIRE, FIRE, RIGHT, FIRE);
		assertEquals("victory message", 20, game.state);
		assertEquals("董卓败走，曹操威名大振。", b.getText(5));
		assertTrue(game.data.achievements[3]);
		press(FIRE);
		assertEquals(2, game.state);
		assertEquals("completion view", -4, game.cursor);
		assertEquals(1, game.data.countUnlocked());

		// achievements[3] must still be set after boot(true), and chapter 2 must open from the
		// menu.
		boot(true);
		assertTrue("progress survives a restart", game.data.achievements[3]);
		press(FIRE, DOWN, DOWN, LEFT_SOFT);
		assertEquals("chapter 2 opens", 50, game.state);
		assertEquals("徐州复仇", game.battle.getText(1));
	}
}
