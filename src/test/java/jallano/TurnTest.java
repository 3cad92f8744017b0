/*
 * Drives chapter 0 with the Phone helpers press and cursorTo, checking the battle's mode and
 * units' fields after each step. Every step builds on the game state left by the steps before it,
 * so the order of presses cannot change. units[1] moves and attacks, units[3] heals it with a
 * skill, and an item is used.
 */
package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: a turn of chapter 0, from the first press to the enemies' turn and the next turn's start. */
public class TurnTest {

	@Test
	public void ourTurnThenFriendsAndEnemies() throws Exception {
		boot();
		Battle b = playChapter(0);
		Unit cao = b.units[1], xiahou = b.units[2], xun = b.units[3], archer = b.units[7];

		// Two presses of the star key must leave the cursor on the column of units[2].
		press(STAR, STAR);
		assertEquals("* goes to the next ready unit", xiahou.col, b.cursorX);
		cursorTo(b, 2, 7);
		press(FIRE);
		assertEquals("move range shown", 1, b.mode);
		press(RIGHT_SOFT);
		assertEquals(0, b.mode);

		press(FIRE);
		cursorTo(b, 3, 5);
		press(FIRE);
		// Mode 4 follows the move; col 3 and row 5 confirm that units[1] now stands on the chosen
		// cell.
		assertEquals(4, b.mode);
		assertEquals(3, cao.col);
		assertEquals(5, cao.row);
		press(FIRE);
		cursorTo(b, 4, 5);
		press(FIRE);
		assertTrue("the attack hit", b.units[5].hp < b.units[5].maxHp);
		assertTrue("the counterattack hit back", cao.hp < cao.maxHp);
		assertTrue(cao.acted);
		assertEquals("the attack event lowered the archers' morale", -1, archer.status);

		cursorTo(b, 2, 8);
		press(FIRE);
		cursorTo(b, 3, 6);
		press(FIRE, DOWN, FIRE);
		assertEquals("skill list", 8, b.mode);
		press(FIRE, UP, FIRE);
		assertEquals("healed to full", cao.maxHp, cao.hp);
		assertEquals(xun.maxMp - 8, xun.mp);

		cursorTo(b, 3, 7);
		press(FIRE, FIRE, DOWN, DOWN, FIRE);
		assertEquals("item list", 9, b.mode);
		press(FIRE, FIRE);
		assertEquals("one wound salve used", 1, Resources.flags[1]);

		// No press comes between the item use and these checks, so that last press must also run
		// the enemies' turn and start the next one.
		assertFalse("a new turn began", cao.acted);
		assertTrue("the enemies engaged", cao.hp < cao.maxHp);
		assertEquals("lowered morale steps back", 0, archer.status);
		assertEquals(0, b.mode);

		cursorTo(b, cao.col, cao.row);
		press(FIRE, FIRE, UP, FIRE);
		assertTrue("rested", cao.acted);
	}
}
