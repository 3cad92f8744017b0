/*
 * Holds one battlefield unit's per-battle state (side, map cell, AI script, skills, hp, mp and
 * morale) and derives its stats from its LevelTable type plus the terrain under it. loadSkills
 * fills hp, mp and the skill list from type and level, so type and level must be set first.
 * changeHp and restoreMp clamp and return the real change. die clears the unit's cell in the
 * battle's unit grid.
 */
package jallano;

import javax.microedition.lcdui.Graphics;

//战场上的一个单位
public class Unit {
	//在Battle.units中的下标
	byte index;
	//兵种
	LevelTable type;
	//1己军，2敌军，3友军，6空格
	byte side;
	byte level;
	//头像编号
	byte portrait;
	//AI脚本：模式、目标与目标区域
	byte aiMode;
	byte target;
	byte rangeX1;
	byte rangeY1;
	byte rangeX2;
	byte rangeY2;
	//col为x，(0,0)表示不在地图上
	byte col;
	byte row;
	//技能序列(下标从1到skillCount)
	byte skillCount;
	byte[] skills;
	boolean alive = true;
	boolean acted;
	//士气：大于0提升，小于0降低且不能行动
	byte status;
	short hp;
	short maxHp;
	short mp;
	short maxMp;

	byte moveRange() {
		return Resources.movePoints[type.troopClass];
	}

	//1武力，2统御(含地形)，3智力
	int statValue(int i, Battle battle) {
		switch (i) {
		case 1:
			return type.attack;
		case 2:
			return defense(battle);
		case 3:
			return type.intellect;
		}
		return 0;
	}

	int baseDefense() {
		return type.defense;
	}

	int defense(Battle battle) {
		// Terrain adds to defense, so a unit at (0,0), off the map, reads terrainType[0][0].
		return baseDefense() + battle.terrainType[col][row];
	}

	//恢复谋略，返回实际增加的值
	int restoreMp(int n) {
		short old = mp;
		mp = (short) Math.min(mp + n, maxMp);
		return mp - old;
	}

	//改变兵力(0到maxHp之间)，返回实际变化的值
	int changeHp(int d) {
		short old = hp;
		// Clamped to 0..maxHp: with hp 90 of 100, +30 gives 100 and returns 10, while -120 gives 0
		// and returns -90.
		hp = (short) Math.max(0, Math.min(hp + d, maxHp));
		return hp - old;
	}

	void die(Battle battle) {
		alive = false;
		battle.unitGrid[col][row] = 0;
	}

	//按兵种与等级设定兵力、谋略与技能
	void loadSkills(Battle battle) {
		maxHp = LevelTable.hpTable[level];
		// The multiplication comes before the integer division: level 2 with intellect 90 gives 30
		// + 180/20 + 4 = 43.
		maxMp = (short) (30 + level * type.intellect / 20 + level * 2);
		hp = maxHp;
		mp = maxMp;
		skillCount = 0;
		for (byte i = 0; i < type.skillIds.length; i++)
			if (type.skillIds[i] != 0)
				skillCount++;
		// Slot 0 stays unused so that skills run from 1 to skillCount; the second loop packs only
		// the nonzero ids.
		skills = new byte[skillCount + 1];
		byte n = 0;
		for (byte i = 0; i < type.skillIds.length; i++)
			if (type.skillIds[i] != 0)
				skills[++n] = type.skillIds[i];
	}

	void drawName(int x, int y, Graphics g, boolean flag) {
		g.drawChars(type.name, 0, type.name.length, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
