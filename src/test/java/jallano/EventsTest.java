package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: chapter 0's script uses every condition kind (1..6) and action kind (1..15). */
public class EventsTest {

	@Test
	public void scriptedEventsFire() throws Exception {
		boot();
		Battle b = playChapter(0);
		// condition 1 (battle start): actions 10, 9, 11, 12, 8, 5, 7 and 4
		assertEquals(1, Resources.flags[8]);
		assertEquals(2, b.units[8].status);
		assertTrue(b.unlockedFlags[1]);
		assertEquals(3, b.units[6].aiMode);
		assertEquals(8, b.units[6].rangeY2);
		assertEquals("cursor back on 曹操 after action 8", 2, b.cursorX);

		// condition 4 (曹操 attacks) and condition 5 (unit 5 killed): actions 9, 14, 10, 3 and 13
		b.units[5].hp = 1;
		int[] sixAt = { b.units[6].col, b.units[6].row };
		press(FIRE);
		cursorTo(b, 3, 5);
		press(FIRE, FIRE);
		cursorTo(b, 4, 5);
		press(FIRE);
		assertFalse(b.units[5].alive);
		assertEquals(-1, b.units[7].status);
		assertTrue("action 3 placed the reinforcement", b.units[9].col > 0);
		assertEquals("action 13 swapped unit 10 in", 10, b.unitGrid[sixAt[0]][sixAt[1]]);
		assertEquals(0, b.units[6].col);

		// conditions 6 (flag 1) and 3 (own unit by the village): actions 9, 11, 15 and 2
		int score = game.data.score;
		cursorTo(b, 2, 8);
		press(FIRE);
		cursorTo(b, 2, 5);
		press(FIRE, UP, FIRE);
		assertEquals(1, Resources.flags[6]);
		assertTrue(game.data.score >= score + 20);
		assertEquals(86, b.objectGrid[1][4]);
		assertEquals(4, b.terrainType[1][4]);

		// condition 5 (the boss killed): action 1 wins; condition 2 (victory): actions 9 and 6
		b.placeUnit((byte) 2, (byte) 6, (byte) 2);
		b.mode = 0;
		b.units[8].hp = 1;
		cursorTo(b, 6, 2);
		press(FIRE, FIRE, FIRE, RIGHT, FIRE);
		assertFalse(b.units[10].alive);
		assertEquals(20, game.state);
	}

	@Test
	public void firstUnitsDeathLoses() throws Exception {
		boot();
		Battle b = playChapter(0);
		press(FIRE);
		cursorTo(b, 3, 5);
		press(FIRE, UP, FIRE);
		b.units[1].hp = 1;
		press(RIGHT_SOFT, DOWN, DOWN, FIRE);
		assertFalse(b.units[1].alive);
		assertEquals(2, game.state);
	}
}
