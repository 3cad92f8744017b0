/*
 * Describes one condition a battle can be tested against. matches checks the battle's subject,
 * unit positions, the last recorded attack or kill, or an unlocked flag, and reports whether the
 * condition holds now. The byte fields mean different things for kinds 3 to 6.
 */
package jallano;

public class BattleEvent {
	byte kind;
	byte index;
	byte minRow;
	byte minCol;
	byte maxRow;
	byte maxCol;

	public boolean matches(Battle battle) {
		boolean b = false;
		// Kinds outside 1 to 6 leave b false.
		if (kind == 1) {
			b = (battle.subject == 80);
		} else {
			if (kind == 2) {
				b = (battle.subject == 90);
			} else {
				if (kind == 3) {
					// Kind 3 tests an inclusive box: with minCol 2 and maxCol 4, a unit at column
					// 4 matches. Units are read from slot 1 to unitCount, so slot 0 is never
					// checked.
					if (index <= 0) {
						if (index == 0) {
							// any unit with odd flags inside the area
							for (byte i = 1; i <= battle.unitCount; i += 1) {
								if (battle.units[i].side % 2 == 1) {
									if (battle.units[i].col >= minCol && battle.units[i].col <= maxCol && battle.units[i].row >= minRow && battle.units[i].row <= maxRow) {
										return true;
									}
								}
							}
							return false;
						}
						// any unit with flags == 2 inside the area
						for (byte i = 1; i <= battle.unitCount; i += 1) {
							if (battle.units[i].side == 2) {
								if (battle.units[i].col >= minCol && battle.units[i].col <= maxCol && battle.units[i].row >= minRow && battle.units[i].row <= maxRow) {
									return true;
								}
							}
						}
						return false;
					}
					// A positive index names one unit slot directly.
					b = (battle.units[index].col >= minCol && battle.units[index].col <= maxCol && battle.units[index].row >= minRow && battle.units[index].row <= maxRow);
				} else {
					if (kind == 4) {
						// Here minRow is the skill type (0 matches any), index is the source id
						// and minCol is the target id (zero or negative matches any).
						b = (battle.lastEventType == ATTACK && ((battle.lastSkillType == minRow) || (minRow == 0)) && ((battle.lastSourceId == index) || (index <= 0)) && ((battle.lastTargetId == minCol) || (minCol <= 0)));
					} else {
						if (kind == 5) {
							b = (battle.lastEventType == KILL && ((battle.lastSkillType == minRow) || (minRow == 0)) && ((battle.lastSourceId == index) || (index <= 0)) && ((battle.lastTargetId == minCol) || (minCol <= 0)));
						} else {
							if (kind == 6) {
								// For kind 6, minRow is the flag index.
								b = battle.unlockedFlags[minRow];
							}
						}
					}
				}
			}
		}
		return b;
	}

	/**
	 * Kinds 4 and 5 compare lastEventType with these values.
	 */
	public static byte ATTACK = 4;
	public static byte KILL = 5;

	public BattleEvent(byte kind, byte minRow) {
		this.kind = kind;
		this.minRow = minRow;
	}

	/**
	 * The column comes before the row in this argument order.
	 */
	public BattleEvent(byte kind, byte index, byte minCol, byte minRow) {
		this.kind = kind;
		this.index = index;
		this.minCol = minCol;
		this.minRow = minRow;
	}

	public BattleEvent(byte kind, byte index, byte minCol, byte minRow, byte maxCol, byte maxRow) {
		this.kind = kind;
		this.index = index;
		this.minCol = minCol;
		this.minRow = minRow;
		this.maxCol = maxCol;
		this.maxRow = maxRow;
	}

	public BattleEvent(byte kind) {
		this.kind = kind;
	}

	public BattleEvent() {
	}
}
