/*
 * Plays chapter 0, moves unit 1, then quits with a save from the battle menu. The first attempt,
 * with stores refused, must keep the battle running; the second leaves a CaoCaoSave record. The
 * list's load row above chapter 0 then resumes the battle as it was left. Starting a chapter over
 * a save first asks for confirmation, then clears the save.
 */
package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: a battle saved on quitting is resumed from the list's load row; a new chapter asks first. */
public class ResumeTest {

	@Test
	public void savedBattleResumes() throws Exception {
		boot();
		Battle b = playChapter(0);
		press(FIRE);
		cursorTo(b, 2, 5);
		// Unit 1 moves to (2,5) and takes the action one row up, so it is marked acted before the
		// save.
		press(FIRE, UP, FIRE);
		assertTrue(b.units[1].acted);
		refuseStores(true);
		try {
			// UP from the menu's top wraps to the save row; the two FIREs open the dialog and
			// accept it.
			press(RIGHT_SOFT, UP, FIRE, FIRE);
		} finally {
			refuseStores(false);
		}
		assertEquals("a save the phone refuses keeps the battle going", 0, b.mode);
		assertEquals(50, game.state);
		press(RIGHT_SOFT, UP, FIRE, FIRE);
		assertEquals(2, game.state);
		assertTrue(game.hasRecord("CaoCaoSave"));

		press(FIRE, UP);
		assertEquals("the load row", -1, game.chapter);
		press(LEFT_SOFT);
		b = game.battle;
		assertEquals(50, game.state);
		assertEquals(0, b.mode);
		assertEquals(2, b.units[1].col);
		assertEquals(5, b.units[1].row);
		assertTrue(b.units[1].acted);
		assertEquals(1, b.unitGrid[2][5]);
	}

	@Test
	public void newChapterOverASaveAsksFirst() throws Exception {
		boot();
		playChapter(0);
		press(RIGHT_SOFT, UP, FIRE, FIRE);
		press(FIRE, DOWN, LEFT_SOFT);
		assertEquals("confirm", 27, game.state);
		press(LEFT_SOFT);
		assertEquals("the right button goes back", 3, game.state);
		// LEFT_SOFT reopens the confirmation, LEFT moves to the other button, and LEFT_SOFT starts
		// the chapter.
		press(LEFT_SOFT, LEFT, LEFT_SOFT);
		assertEquals(50, game.state);
		assertFalse("the old save is cleared", game.hasRecord("CaoCaoSave"));
	}
}
