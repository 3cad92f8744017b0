package jallano;

public class Hero {
	char nameChars[];
	
	/**
	 * Kinds 6, 7 and 8 only adjust target.status and return 0. Every other kind returns a damage
	 * value.
	 */
	int damage(Unit attacker, Unit target, Battle b) {
		int att;
		int def;
		int baseDmg = 0;
		if(kind == 6) {
			if (target.status < 0) {
				target.status = 0;
			}
		} else if (kind == 7) {
			if (id == 27) {
				target.status += 5;
			} else if (target.status >= 0) {
				target.status += (attacker.statValue(attackerStat + 3, b) + bonus) / 23;
			}
		} else if (kind == 8) {
			if (id == 28) {
				target.status -= 3;
			} else {
				// The result is cast to byte and then forced to -1 or lower below, so kind 8
				// always leaves a negative status.
				target.status = (byte) -((attacker.statValue(attackerStat + 3, b) + bonus) / 23 - (target.statValue(targetStat + 3, b) + defenseBonus) / 30);
			}
			if (target.status >= 0) {
				target.status = -1;
			}
		} else {
			if (attackerStat == 0) {
				baseDmg = bonus;
			} else {
				att = attacker.statValue(attackerStat, b);
				att += bonus;
				def = target.statValue(targetStat, b);
				def += defenseBonus;
				int diff = att - def;
				int factor;
				if (diff == 0) {
					factor = 20;
				} else {
					// Integer division happens before the sign is applied. A diff of 30 adds
					// 18000/3600 = 5, and a diff of -30 adds -5. Any abs(diff) of 13 or less adds
					// nothing.
					factor = 20 + attacker.status / 3 + diff * diff * 20 / 3600 * diff / Math.abs(diff);
				}
				// A divisor of 0 throws ArithmeticException, and so does an attacker maxHp of 0
				// at the scaling step below.
				baseDmg = factor * attacker.maxHp * potency / divisor / 100;
				if (kind == 9) {
					if (attacker.side != 1 || Resources.flags[9] <= 0) {
						baseDmg = baseDmg * attacker.hp / attacker.maxHp;
					}
				}
			}
			if (id <= 20) {
				// Row 0 is empty, so the attacker class must be 1 to 11 and the target class 0 to
				// 10.
				baseDmg += damageTable[attacker.type.troopClass][target.type.troopClass];
			}
			if (id > 20 && id <= 30 && baseDmg < 0) {
				baseDmg = 250;
			}
			// The minimum of 1 is applied before the sign flip, so a reversed result is at most
			// -1.
			if (baseDmg < 1) {
				baseDmg = 1;
			}
			if (offensive) {
				baseDmg = -baseDmg;
			}
		}
		return baseDmg;
	}

	static byte[][] damageTable = new byte[][] { new byte[0], new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[] { 0, 0, 0, 9, 0, 0, 0, 9, 0, 0, -5 }, new byte[] { 0, 9, 0, 0, 0, 0, 0, 9, 0, 0, -5 }, new byte[] { 0, 0, 9, 0, 9, 0, 0, 9, 0, 0, -5 }, new byte[] { 0, 5, 0, 0, 0, 0, 0, 9, 0, 0, -5 }, new byte[] { 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, -5 }, new byte[] { 0, -3, 3, 0, 0, 0, 0, 9, 0, 0, -5 }, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[] { 0, -3, -3, -3, -3, -3, 0, 0, -3, -3, -3 }, new byte[] { 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, -5 }, new byte[] { 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0 } };

	byte bonus;
	byte attackerStat;
	byte potency;
	byte targetStat;
	byte defenseBonus;
	boolean area;
	byte divisor;
	byte cost;
	byte id;
	byte[] rangeGroups;
	byte kind;
	boolean offensive;
	byte linked;

	String name() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < nameChars.length; i += 1) {
			buf.append(nameChars[i]);
		}
		return buf.toString();
	}
}
