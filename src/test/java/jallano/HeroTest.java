/*
 * Checks Hero.damage on two hand-built units over a 3x3 board with no game running. att is side 1,
 * class 2, at column 1; def is side 2, class 1, at column 2. Every stat of both is 60, and
 * loadSkills gives them level-1 hp and mp. skill() builds a Hero whose id, kind, direction,
 * attacker stat and bonus vary per test, with target stat 2, potency 10 and divisor 10. Offensive
 * results come back negative.
 */
package jallano;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Hero.damage: fixed amounts, stat differences, kind 9, the class table, the minimum and sign, and status kinds. */
public class HeroTest {
	Battle b = new Battle(null, null);
	Unit att, def;

	@Before
	public void board() {
		// Flags are static and kind 9 reads flag 9, so they are reset before each test.
		Resources.flags = new byte[16];
		// All terrain is 0, so defense equals the base stat.
		b.terrainType = new byte[3][3];
		att = unit(1, 2, 60, 1);
		def = unit(2, 1, 60, 2);
	}

	static Unit unit(int side, int troopClass, int stat, int col) {
		Unit u = new Unit();
		u.type = new LevelTable();
		u.type.troopClass = (byte) troopClass;
		u.type.attack = u.type.defense = u.type.intellect = (byte) stat;
		u.side = (byte) side;
		u.level = 1;
		u.col = (byte) col;
		u.row = 1;
		// A null battle works here because loadSkills only reads type and level.
		u.loadSkills(null);
		return u;
	}

	static Hero skill(int effect, int kind, boolean offensive, int range, int bonus) {
		Hero h = new Hero();
		h.id = (byte) effect;
		h.kind = (byte) kind;
		h.offensive = offensive;
		h.attackerStat = (byte) range;
		h.targetStat = 2;
		h.bonus = (byte) bonus;
		h.potency = 10;
		h.divisor = 10;
		return h;
	}

	@Test
	public void fixedAmountAndItemsOverTheTop() {
		assertEquals(60, skill(41, 5, false, 0, 60).damage(att, def, b));
		assertEquals("an item's negative amount means 250", 250, skill(24, 5, false, 0, -1).damage(att, def, b));
	}

	@Test
	public void statDifferenceScalesByTroops() {
		Hero plain = skill(31, 0, false, 1, 0);
		// Factor 20 on 100 troops gives 20. 90 against 60 gives 25, and 30 against 60 gives 15, so
		// every 6 points of difference moves the factor by 1.
		assertEquals("equal stats: factor 20 of 100 troops", 20, plain.damage(att, def, b));
		att.type.attack = 90;
		assertEquals("30 more adds 5 to the factor", 25, plain.damage(att, def, b));
		att.type.attack = 30;
		assertEquals(15, plain.damage(att, def, b));
		att.type.attack = 90;
		att.status = 6;
		assertEquals("raised morale adds a third", 27, plain.damage(att, def, b));
	}

	@Test
	public void kindNineScalesByHpUnlessOursWithFlagNine() {
		Hero charge = skill(32, 9, false, 1, 0);
		att.hp = 50;
		// At half troops (50 of 100) the 20 halves to 10. With flag 9 set, side 1 gets the full 20
		// but side 2 does not.
		assertEquals(10, charge.damage(att, def, b));
		Resources.flags[9] = 1;
		assertEquals(20, charge.damage(att, def, b));
		att.side = 2;
		assertEquals(10, charge.damage(att, def, b));
	}

	@Test
	public void basicAttacksAddTheClassTableMinimumOneAndSign() {
		def.type.troopClass = 3;
		// Class 2 against class 3 adds 9 to the 20, and the offensive flag flips the sign.
		assertEquals("cavalry on archers +9, aimed at foes", -29, skill(2, 0, true, 1, 0).damage(att, def, b));
		assertEquals("skills above 20 skip the table", -20, skill(32, 0, true, 1, 0).damage(att, def, b));
		def.type.troopClass = 10;
		att.hp = att.maxHp = 1;
		// With a single troop the scaled amount would drop below 1; it is raised to 1 before the
		// sign is applied.
		assertEquals("at least 1", -1, skill(2, 0, true, 1, 0).damage(att, def, b));
	}

	@Test
	public void statusKinds() {
		def.status = -2;
		assertEquals(0, skill(44, 6, false, 0, 0).damage(att, def, b));
		assertEquals("cured", 0, def.status);
		skill(42, 7, false, 0, 9).damage(att, def, b);
		assertEquals("(intellect 60 + 9) / 23", 3, def.status);
		skill(27, 7, false, 0, 0).damage(att, def, b);
		assertEquals(8, def.status);
		Hero lower = skill(43, 8, true, 0, 9);
		lower.targetStat = 0;
		lower.damage(att, def, b);
		assertEquals("lowered: 69/23 - 60/30", -1, def.status);
		def.status = 0;
		skill(28, 8, true, 0, 0).damage(att, def, b);
		assertEquals(-3, def.status);
		def.status = 0;
		att.type.intellect = 0;
		lower.damage(att, def, b);
		assertEquals("always at least -1", -1, def.status);
	}
}
