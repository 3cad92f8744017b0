/*
 * Builds a unit with HeroTest.unit, gives it a level and skill ids, and checks what loadSkills
 * derives from them. It then checks the hp and MP bounds, the terrain bonus on a stat, and that
 * die clears the unit's grid cell.
 */
package jallano;

import static org.junit.Assert.*;

import org.junit.Test;

/** Unit: its set-up from type and level, and the bounds of hp and MP. */
public class UnitTest {

	@Test
	public void setUpAndBounds() {
		Unit u = HeroTest.unit(1, 2, 40, 1);
		u.type.skillIds = new byte[] { 32, 0, 45, 0, 42 };
		u.level = 10;
		u.loadSkills(null);
		assertEquals(305, u.maxHp);
		assertEquals(305, u.hp);
		assertEquals("30 + 10*40/20 + 10*2", 70, u.maxMp);
		// The two zero ids are not counted, and skills[2] holds 45, just as skillIds[2] does.
		assertEquals(3, u.skillCount);
		assertEquals(45, u.skills[2]);
		assertEquals(1, Resources.movePoints[2] / 10);
		assertEquals(10, u.moveRange());

		// changeHp returns the change actually made: -400 on 305 hp stops at 0, which gives -305.
		assertEquals(-305, u.changeHp(-400));
		assertEquals(0, u.hp);
		assertEquals(100, u.changeHp(100));
		u.mp = 65;
		assertEquals("MP only up to its maximum", 5, u.restoreMp(20));
		assertEquals(70, u.mp);

		Battle b = new Battle(null, null);
		b.terrainType = new byte[3][3];
		b.terrainType[1][1] = 4;
		// Terrain type 4 at [1][1] raises stat 2 from 40 to 44, while baseDefense still gives 40.
		assertEquals("defense raised by the cell's terrain", 44, u.statValue(2, b));
		assertEquals(40, u.baseDefense());
		b.unitGrid = new byte[3][3];
		b.unitGrid[1][1] = 1;
		u.die(b);
		assertFalse(u.alive);
		assertEquals(0, b.unitGrid[1][1]);
	}
}
