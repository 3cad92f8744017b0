/*
 * Checks Action.apply on small boards from TriggerTest.board. Kind 4 writes a unit's AI script.
 * Kind 14 sets hp and morale for a side or one unit. Kind 3 places a unit beside a taken cell, and
 * kind 13 swaps two units.
 */
package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Action kinds: scripts, hp and morale for one side or one unit, placing beside a taken cell, swapping. */
public class ActionTest {

	@Test
	public void scriptHpAndMorale() {
		Battle b = TriggerTest.board();
		for (Unit u : b.units) {
			u.maxHp = 100;
			u.hp = 50;
			u.alive = true;
		}
		// Kind 4 copies its last six bytes into unit 2's aiMode, target and the four range
		// corners, in that order.
		new Action((byte) 4, (byte) 2, (byte) 3, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5).apply(b);
		assertArrayEquals(new byte[] { 3, 1, 2, 3, 4, 5 }, new byte[] { b.units[2].aiMode, b.units[2].target,
				b.units[2].rangeX1, b.units[2].rangeY1, b.units[2].rangeX2, b.units[2].rangeY2 });
		// Unit byte -1 selects the enemies (side 2, only unit 2 here). Hp byte -2 fills to maxHp,
		// and morale becomes -3.
		new Action((byte) 14, (byte) -1, (byte) -2, (byte) -3).apply(b);
		assertEquals("enemies restored", 100, b.units[2].hp);
		assertEquals(-3, b.units[2].status);
		assertEquals("others untouched", 50, b.units[1].hp);
		// Unit byte 0 selects the own side, unit 1 alone, and sets its hp to exactly 7; unit 3 on
		// side 3 is not included.
		new Action((byte) 14, (byte) 0, (byte) 7, (byte) 0).apply(b);
		assertEquals("own side set", 7, b.units[1].hp);
		assertEquals(0, b.units[1].status);
		assertEquals(50, b.units[3].hp);
		// A positive unit byte targets only that unit, and hp byte -1 leaves hp unchanged.
		new Action((byte) 14, (byte) 3, (byte) -1, (byte) -1).apply(b);
		assertEquals("hp kept", 50, b.units[3].hp);
		assertEquals(-1, b.units[3].status);
		assertEquals(6, b.mode);
	}

	@Test
	public void placeBesideTakenCellsAndSwap() throws Exception {
		// Booting gives a running game to assign to b.engine.
		boot();
		Battle b = TriggerTest.board();
		b.engine = game;
		b.mapWidth = b.mapHeight = 6;
		b.terrainType = new byte[7][7];
		b.unitGrid = new byte[8][8];
		b.unitGrid[2][2] = 1;
		b.unitGrid[5][5] = 2;
		b.units[3].col = b.units[3].row = 0;
		b.units[3].alive = true;
		b.units[3].hp = 1;
		// Unit 1 holds (2,2) and (3,2) is made terrain 5, so placing unit 3 at (2,2) has to fall
		// back to the cell at x-1.
		b.terrainType[3][2] = 5;
		new Action((byte) 3, (byte) 3, (byte) 2, (byte) 2).apply(b);
		assertEquals("cell and x+1 taken or impassable: x-1", 3, b.unitGrid[1][2]);
		assertEquals(1, b.units[3].col);

		// Unit 3 moves onto unit 2's cell (5,5), and unit 2 is taken off the map to column 0.
		new Action((byte) 13, (byte) 2, (byte) 3).apply(b);
		assertEquals("unit 3 takes unit 2's cell", 3, b.unitGrid[5][5]);
		assertEquals(5, b.units[3].col);
		assertEquals(0, b.units[2].col);
		new Action((byte) 12, (byte) 3).apply(b);
		assertEquals(5, b.cursorX);
		// Unit 2 now sits at column 0, and kind 6 leaves it alive.
		new Action((byte) 6, (byte) 2, (byte) 0).apply(b);
		assertTrue("an unit off the map is not killed", b.units[2].alive);
	}
}
