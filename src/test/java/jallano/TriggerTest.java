/*
 * Builds a bare Battle with four units and checks how BattleEvent.matches reads battle fields for
 * each condition kind, and that an ActionSequence runs its actions once when every condition
 * holds. board() is shared with ActionTest and BattleTest. Unit 0 is a side-6 slot at (0,0), unit
 * 1 ours at (2,2), unit 2 an enemy at (5,5) and unit 3 a friend at (3,4); unitCount is 3 and there
 * are 21 flags.
 */
package jallano;

import static org.junit.Assert.*;

import org.junit.Test;

/** BattleEvent's six condition kinds with their wildcards, and an ActionSequence firing once. */
public class TriggerTest {

	static Battle board() {
		Battle b = new Battle(null, null);
		b.unitCount = 3;
		b.units = new Unit[4];
		// Each row is {col, row, side}, with sides as Unit.side numbers them: 1 own, 2 enemy, 3
		// friendly, 6 empty.
		int[][] at = { { 0, 0, 6 }, { 2, 2, 1 }, { 5, 5, 2 }, { 3, 4, 3 } };
		for (int i = 0; i <= 3; i++) {
			b.units[i] = new Unit();
			b.units[i].index = (byte) i;
			b.units[i].col = (byte) at[i][0];
			b.units[i].row = (byte) at[i][1];
			b.units[i].side = (byte) at[i][2];
		}
		b.unlockedFlags = new boolean[21];
		return b;
	}

	static BattleEvent area(int index, int x1, int y1, int x2, int y2) {
		// Kind 3 takes a unit index, then the corners x1, y1, x2, y2; the area includes its edges,
		// so unit 1 at (2,2) lies inside (1,1)-(2,2).
		return new BattleEvent((byte) 3, (byte) index, (byte) x1, (byte) y1, (byte) x2, (byte) y2);
	}

	@Test
	public void conditionKinds() {
		Battle b = board();
		// Subject 80 matches kind 1, and subject 90 matches kind 2.
		b.subject = 80;
		assertTrue("1: battle start", new BattleEvent((byte) 1).matches(b));
		assertFalse(new BattleEvent((byte) 2).matches(b));
		b.subject = 90;
		assertTrue("2: victory", new BattleEvent((byte) 2).matches(b));

		assertTrue("3: unit 1 in the area", area(1, 1, 1, 2, 2).matches(b));
		assertFalse(area(1, 3, 1, 4, 4).matches(b));
		// Index 0 matches unit 3 (side 3) in the one-cell area (3,4); unit 2 alone at (5,5) is an
		// enemy and does not count.
		assertTrue("3: 0 is any own or friendly unit", area(0, 3, 4, 3, 4).matches(b));
		assertFalse("3: not an enemy", area(0, 5, 5, 5, 5).matches(b));
		assertTrue("3: -1 is any enemy", area(-1, 4, 4, 6, 6).matches(b));
		// The area (1,1)-(4,4) holds units 1 and 3 but no enemy.
		assertFalse(area(-1, 1, 1, 4, 4).matches(b));

		b.lastEventType = BattleEvent.ATTACK;
		b.lastSourceId = 1;
		b.lastTargetId = 2;
		b.lastSkillType = 31;
		assertTrue("4: this attack", new BattleEvent((byte) 4, (byte) 1, (byte) 2, (byte) 31).matches(b));
		assertTrue("4: wildcards", new BattleEvent((byte) 4, (byte) 0, (byte) 0, (byte) 0).matches(b));
		assertFalse(new BattleEvent((byte) 4, (byte) 3, (byte) 0, (byte) 0).matches(b));
		// Skill 1 differs from lastSkillType 31, so this fails, while 0 in any slot matches
		// anything.
		assertFalse(new BattleEvent((byte) 4, (byte) 1, (byte) 0, (byte) 1).matches(b));
		assertFalse("5 needs a kill", new BattleEvent((byte) 5, (byte) 0, (byte) 0, (byte) 0).matches(b));
		b.lastEventType = BattleEvent.KILL;
		// Once lastEventType is KILL, kind 5 matches, with -1 in the target slot accepting target
		// 2.
		assertTrue("5: a kill", new BattleEvent((byte) 5, (byte) 1, (byte) -1, (byte) 0).matches(b));

		assertFalse(new BattleEvent((byte) 6, (byte) 4).matches(b));
		b.unlockedFlags[4] = true;
		assertTrue("6: flag 4", new BattleEvent((byte) 6, (byte) 4).matches(b));
		// Kind 7 does not match.
		assertFalse(new BattleEvent((byte) 7).matches(b));
	}

	@Test
	public void sequenceFiresOnceAndOnlyWhenAllConditionsHold() {
		Battle b = board();
		ActionSequence t = new ActionSequence();
		t.conditions = new BattleEvent[] { new BattleEvent((byte) 1), new BattleEvent((byte) 6, (byte) 2) };
		t.conditionCount = 2;
		t.actions = new Action[] { new Action((byte) 7, (byte) 3) };
		t.actionCount = 1;
		b.subject = 80;
		// Flag 2 is unset, so the second condition fails; run returns false and the sequence stays
		// active.
		assertFalse(t.run(b));
		assertTrue("still waiting", t.active);
		b.unlockedFlags[2] = true;
		assertTrue(t.run(b));
		assertTrue("action 7 toggled flag 3", b.unlockedFlags[3]);
		// Once fired, active is cleared, so the next run returns false and does not toggle flag 3
		// back.
		assertFalse("fires once", t.run(b));
		assertTrue(b.unlockedFlags[3]);
	}
}
