/*
 * Runs one turn-based tactical battle on a grid map. loadLevel fetches the level over HTTP, and
 * readLevelData unpacks terrain, objects, units, triggers and text into parallel grids, where
 * unitGrid maps each cell to a unit index (0 for empty, which reads the dead, side-6 entry
 * units[0]). Player input arrives through handleMenu, a state machine keyed by the mode field,
 * while runAiTurn calls planUnitTurn for the computer sides; both lead to attack and applyEffect,
 * which record the last event and run the triggers through refresh. Animation is a change to mode,
 * subject, subIndex, menuCursor or the cursor followed by tick, and paint draws whatever those
 * fields describe, so methods that borrow them for a banner or popup save and restore them.
 * saveGame and restoreSave mirror each other over five records in one record store.
 */
package jallano;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Holds all battle state as package-visible fields; the shared distance window, the costMap cache
 * and the cursor fields are overwritten by several methods, so call order matters (markSkillRange,
 * for example, replaces what computePathDistances wrote).
 */
public class Battle {
	/**
	 * A 15 by 15 window centred on the selected unit at index 7,7; a cell holds its movement cost
	 * from the unit or, after markSkillRange, 0 inside the skill range, and 100 marks cells out of
	 * reach.
	 */
	byte[][] distance;
	Resources data;

	/**
	 * Cleared by endBattle once the battle has finished.
	 */
	boolean running = true;
	public Battle(Resources r, Game ctrl) {
		data = r;
		engine = ctrl;
	}

	Game engine;

	/**
	 * The first four entries are the orthogonal steps used for movement and path walking; all
	 * eight, diagonals included, are used to test whether a foe is adjacent.
	 */
	static byte[][] DIRECTIONS = {
			{ 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, 1 }, { 1, -1 },
			{ -1, 1 }, { -1, -1 } };

	/**
	 * Level number without the 100 offset that marks a restored save; saveGame writes it and
	 * endBattle uses it to pick achievement slots.
	 */
	byte level;
	byte triggerCount;
	ActionSequence[] triggers;

	/**
	 * Scales experience down for unit 1 at higher levels and raises its level once the score
	 * reaches level times 100; 15 points at level 12 become 7, and at level 22 become 3 (15/2 = 7,
	 * 7/2 = 3). At most one level is gained per call, the score never exceeds 3000, and the new
	 * score is returned.
	 */
	int gainExp(int amount) {
		amount /= (units[1].level >= 10 ? 2 : 1);
		amount /= (units[1].level >= 20 ? 2 : 1);
		data.score += amount;
		if (data.score > 3000)
			data.score = 3000;
		// A unit at level 5 needs a score of 500. The new maximum HP comes from the level table,
		// and the MP formula multiplies before dividing, so level 10 with intellect 80 gives 30 +
		// 800/20 + 20 = 90.
		if (data.score >= units[1].level * 100) {
			++units[1].level;

			units[1].maxHp = LevelTable.hpTable[units[1].level];
			units[1].maxMp = (short) (30 + units[1].level * units[1].type.intellect / 20 + units[1].level * 2);

			// The level-up banner borrows mode, subject and subIndex (subIndex -2 selects that
			// title in drawDialog), so they are saved here and put back after the pause;
			// menuCursor is left at 1.
			byte m0 = mode, s0 = subject, s1 = subIndex;
			mode = 5;
			subject = 0;
			subIndex = -2;
			menuCursor = 1;
			tick(Game.PAUSE / 2);
			mode = m0;
			subject = s0;
			subIndex = s1;
		}
		return data.score;
	}

	/**
	 * Reuses the distance window to hold a skill's reach instead of movement: cells at the skill's
	 * offsets from the centre become 0 and all others 100, so drawMap's highlight and
	 * planUnitTurn's window scans, which both test distance against moveRange, then cover the
	 * skill area. Does nothing while no unit is selected.
	 */
	void markSkillRange(byte skill) {
		if (selectedUnit == 0)
			return;
		for (int x = 0; x < 2 * 7 + 1; ++x)
			for (int y = 0; y < 2 * 7 + 1; ++y)
				distance[x][y] = 100;
		for (byte r = 0; r < Resources.rangeOffsets.length; ++r)
			if (data.skills[skill].rangeGroups[r] > 0)
				for (byte i = 0; i < Resources.rangeOffsets[r].length; ++i)
					distance[7 + Resources.rangeOffsets[r][i][0]][7 + Resources.rangeOffsets[r][i][1]] = 0;
	}

	/**
	 * Fills distance with the cheapest movement cost from the selected unit to each window cell by
	 * repeated relaxation: marks holds cells whose cost just dropped, and full sweeps continue
	 * until one sweep changes nothing. A step into a neighbour costs the terrain table entry for
	 * the unit's troop class and that cell's terrain type, plus 1 when the cell being left touches
	 * a foe in any of eight directions.
	 */
	void computePathDistances() {
		if (selectedUnit == 0)
			return;
		boolean[][] marks = new boolean[2 * 7 + 1][2 * 7 + 1];
		for (int x = 0; x < 2 * 7 + 1; ++x)
			for (int y = 0; y < 2 * 7 + 1; ++y) {
				marks[x][y] = false;
				distance[x][y] = 100;
			}
		// origX and origY anchor the window; window cell x maps to map column origX + x - 7.
		byte origX = units[selectedUnit].col;
		byte origY = units[selectedUnit].row;
		distance[7][7] = 0;
		marks[7][7] = true;
		for (boolean updated = true; updated;) {
			updated = false;
			for (byte x = 0; x < 2 * 7 + 1; ++x)
				for (byte y = 0; y < 2 * 7 + 1; ++y)
					if (marks[x][y]) {
						boolean foe = false;
						// Marked cells are always on the map, so this eight-neighbour read reaches
						// at most one cell beyond it, which lands on unitGrid's zero border and so
						// on units[0].
						for (byte r = 0; r <= 7; ++r)
							if (Math.abs(units[unitGrid[origX + x - 7 + DIRECTIONS[r][0]][origY + y - 7 + DIRECTIONS[r][1]]].side
									- units[selectedUnit].side) == 1)
								foe = true;
						for (byte r = 0; r <= 3; ++r) {
							byte x1 = (byte) (x + DIRECTIONS[r][0]);
							byte y1 = (byte) (y + DIRECTIONS[r][1]);
							// Neighbours outside the window or map, on terrain type 5, or holding
							// a foe are never entered; a cell holding a non-foe unit can be passed
							// through.
							if (x1 < 0 || x1 > 2 * 7
									|| y1 < 0
									|| y1 > 2 * 7
									|| origX + x1 - 7 < 1
									|| origX + x1 - 7 > mapWidth
									|| origY + y1 - 7 < 1
									|| origY + y1 - 7 > mapHeight
									|| terrainType[origX + x1 - 7][origY + y1 - 7] == 5
									|| Math.abs(units[unitGrid[origX + x1 - 7][origY + y1 - 7]].side
											- units[selectedUnit].side) == 1) {
								continue;
							}
							// A cell at cost 2 entering terrain costing 2 from a spot next to a
							// foe gives 2 + 2 + 1 = 5.
							byte travel = (byte) (distance[x][y] + Resources.terrainTable[units[selectedUnit].type.troopClass][terrainType[origX
									+ x1 - 7][origY + y1 - 7]]);
							travel += (foe ? 1 : 0);
							// A cell is kept only within moveRange and when cheaper than before,
							// and is expanded further only while its cost is still below
							// moveRange.
							if (travel <= units[selectedUnit].moveRange()
									&& travel < distance[x1][y1]) {
								distance[x1][y1] = travel;
								if (travel < units[selectedUnit].moveRange()) {
									marks[x1][y1] = true;
									updated = true;
								}
							}

						}
						// Unmarking after expanding means a cell is revisited only if a later
						// sweep lowers its cost again.
						marks[x][y] = false;
					}
		}
	}

	/**
	 * Counts cells within the skill's range around x,y that hold a foe of srcUnit for an offensive
	 * skill, or anything that is not a foe for a supportive one; off-map cells are skipped.
	 * planUnitTurn passes the unit's troop class as the skill id, which is the index of its basic
	 * attack.
	 */
	byte countTargetsAt(byte srcUnit, byte skill, byte x, byte y) {
		byte count = 0;
		for (byte r = 0; r < Resources.rangeOffsets.length; ++r)
			if (data.skills[skill].rangeGroups[r] > 0)
				for (byte i = 0; i < Resources.rangeOffsets[r].length; ++i) {
					byte cellX = (byte) (Resources.rangeOffsets[r][i][0] + x);
					byte cellY = (byte) (Resources.rangeOffsets[r][i][1] + y);

					if (cellX < 1 || cellX > mapWidth || cellY < 1 || cellY > mapHeight)
						continue;

					// Empty cells read units[0], whose side 6 differs by more than one from sides
					// 1, 2 and 3, so they count as non-foes.
					byte foe = (byte) Math.abs(units[unitGrid[cellX][cellY]].side
							- units[srcUnit].side);
					if ((data.skills[skill].offensive && foe == 1)
							|| (!data.skills[skill].offensive && foe != 1)) {
						++count;
					}
				}
		return count;
	}

	byte[][] unitGrid;
	/**
	 * Tests whether dst lies at one of the offsets, taken from src, of any range group the skill
	 * enables; it does not look at which unit is there.
	 */
	boolean isInSkillRange(Hero skill, byte srcX, byte srcY, byte dstX,
			byte dstY) {
		for (byte r = 0; r < Resources.rangeOffsets.length; ++r)
			if (skill.rangeGroups[r] > 0)
				for (byte i = 0; i < Resources.rangeOffsets[r].length; ++i)
					if (Resources.rangeOffsets[r][i][0] + srcX == dstX
							&& Resources.rangeOffsets[r][i][1] + srcY == dstY) {
						return true;
					}
		return false;
	}

	// Computer-controlled turn of one unit; lower scores are preferred,
	// 99 and above means "not possible".
	void planUnitTurn(byte unit) {
		// Only plans while the engine is in battle state 50, which loadLevel sets before play
		// starts.
		if (engine.state != 50)
			return;
		costSide = 0;
		cursorX = units[unit].col;
		cursorY = units[unit].row;
		selectedUnit = unit;
		// Selecting the unit and pausing one frame shows the cursor on it before it acts.
		tick(Game.FRAME);
		// 100 means unreachable; 99 is written first for every reachable cell and then replaced by
		// a real score.
		byte[][] moveScore = new byte[mapWidth + 2][mapHeight + 2];
		Random random = new Random();
		for (byte x = 1; x <= mapWidth; ++x)
			for (byte y = 1; y <= mapHeight; ++y)
				moveScore[x][y] = 100;
		// Movement reach is measured once, before the unit moves; the action scans below reuse
		// this window after markSkillRange has rewritten it.
		computePathDistances();
		for (byte x = 0; x < 15; ++x)
			for (byte y = 0; y < 15; ++y)
				if (distance[x][y] <= units[unit].moveRange()) {
					byte col = (byte) (units[unit].col + x - 7);
					byte row = (byte) (units[unit].row + y - 7);
					// The unit may stay on its own cell but cannot end on any other occupied one.
					if (col >= 1 && col <= mapWidth && row >= 1 && row <= mapHeight
							&& (unitGrid[col][row] == 0 || unitGrid[col][row] == unit))
						moveScore[col][row] = 99;
				}
		// A unit chasing a target whose position is 0,0, which the code uses for units not on the
		// map, falls back to mode 0.
		if (units[unit].aiMode == 2 && units[units[unit].target].col == 0
				&& units[units[unit].target].row == 0)
			units[unit].aiMode = 0;
		for (byte x = 1; x <= mapWidth; ++x)
			for (byte y = 1; y <= mapHeight; ++y)
				if (moveScore[x][y] == 99) {
					// Scores by aiMode, lower being better: modes 0 and 1 prefer cells near the
					// unit's current cell, measured with side 6; mode 2 approaches
					// units[unit].target; modes 3 and 4 head for the unit's rectangle. Since
					// bfsDistance caches by rectangle and side, each mode builds its distance map
					// once and then reads it for every cell.
					switch (units[unit].aiMode) {
					case 0:
						// A cell two steps away from which one foe can be hit scores 50 + 2 - 5 =
						// 47.
						moveScore[x][y] = (byte) (50 + bfsDistance(x, y, units[unit].col, units[unit].row,
								units[unit].col, units[unit].row, (byte) 6));
						if (countTargetsAt(unit, units[unit].type.troopClass, x, y) > 0)
							moveScore[x][y] -= 5;
						break;
					case 1:
						moveScore[x][y] = (byte) (50 + bfsDistance(x, y, units[unit].col, units[unit].row,
								units[unit].col, units[unit].row, (byte) 6));
						// Each reachable target is worth 3, so a cell three steps away covering
						// two foes scores 53 - 6 = 47.
						moveScore[x][y] -= countTargetsAt(unit, units[unit].type.troopClass, x, y) * 3;
						break;
					case 2:
						// 20 plus the steps to the target's cell, one worse when nothing can be
						// hit from here and four better when the target itself is within basic
						// attack range.
						moveScore[x][y] = (byte) (20 + bfsDistance(x, y, units[units[unit].target].col,
								units[units[unit].target].row, units[units[unit].target].col,
								units[units[unit].target].row, (byte) 6));
						if (countTargetsAt(unit, units[unit].type.troopClass, x, y) == 0)
							++moveScore[x][y];
						if (isInSkillRange(data.skills[units[unit].type.troopClass], x, y,
								units[units[unit].target].col, units[units[unit].target].row))
							moveScore[x][y] -= 4;
						break;
					case 3:
						// Steps to the rectangle count double, so a cell 3 steps outside it with
						// one target in range scores 20 + 6 - 1 = 25; cells inside score 20 minus
						// their target count.
						moveScore[x][y] = (byte) (20 + moveCostFor(x, y, unit) * 2);
						moveScore[x][y] -= countTargetsAt(unit, units[unit].type.troopClass, x, y);
						break;
					case 4:
						// Raw distance to the rectangle, one worse when nothing can be hit.
						moveScore[x][y] = moveCostFor(x, y, unit);
						if (countTargetsAt(unit, units[unit].type.troopClass, x, y) == 0)
							++moveScore[x][y];
						break;
					}
					// A unit missing more than 10 HP is drawn toward object tiles 86, 87, 88, 91
					// and 95, the tiles advanceTurn heals on.
					if (units[unit].maxHp - units[unit].hp > 10) {
						switch (objectGrid[x][y]) {
						case 86:
						case 87:
						case 88:
						case 91:
						case 95:
							moveScore[x][y] -= 3;
							break;
						}
					}
				}
		// The search starts from the unit's own cell and replaces it only on a strictly lower
		// score, so staying put wins ties with it, and among tied better cells the first in
		// column-then-row order wins.
		byte moveX = units[unit].col;
		byte moveY = units[unit].row;
		for (byte x = 1; x <= mapWidth; ++x)
			for (byte y = 1; y <= mapHeight; ++y)
				if (moveScore[x][y] < moveScore[moveX][moveY]) {
					moveX = x;
					moveY = y;
				}
		// placeUnit walks the unit there, updating units[unit].col and row, so the action phase
		// works from the new position.
		if ((moveX != units[unit].col || moveY != units[unit].row) && moveScore[moveX][moveY] < 99)
			placeUnit(unit, moveX, moveY);

		// Per map cell, the best score for acting on the unit there and the skill id that earns
		// it; 100 means no action.
		byte[][] actionScore = new byte[mapWidth + 2][mapHeight + 2];
		byte[][] actionSkill = new byte[mapWidth + 2][mapHeight + 2];
		for (byte x = 1; x <= mapWidth; ++x)
			for (byte y = 1; y <= mapHeight; ++y) {
				actionScore[x][y] = 100;
				actionSkill[x][y] = 0;
			}
		// The basic attack is the skill whose id equals the troop class; markSkillRange replaces
		// the movement window with its reach around the new position, so the scan below visits
		// only cells the attack can hit.
		byte basic = units[unit].type.troopClass;
		markSkillRange(basic);
		for (byte x = 0; x < 15; ++x)
			for (byte y = 0; y < 15; ++y)
				if (distance[x][y] <= units[unit].moveRange()) {
					byte col = (byte) (units[unit].col + x - 7);
					byte row = (byte) (units[unit].row + y - 7);
					if (col >= 1 && col <= mapWidth && row >= 1 && row <= mapHeight
							&& Math.abs(units[unitGrid[col][row]].side - units[unit].side) == 1)
						actionScore[col][row] = 99;
				}
		for (byte x = 1; x <= mapWidth; ++x)
			for (byte y = 1; y <= mapHeight; ++y)
				if (actionScore[x][y] == 99) {
					// Mode 0 scores hp/15 + defense/35, so 90 HP and 70 defense give 6 + 2 = 8,
					// plus 3 when the target's own basic attack reaches this unit; a kill, where
					// hp plus the negative damage is 0 or less, overrides it with 11 minus the
					// target's level.
					switch (units[unit].aiMode) {
					case 0:
						actionScore[x][y] = (byte) (units[unitGrid[x][y]].hp / 15
								+ units[unitGrid[x][y]].defense(this) / 35);
						if (isInSkillRange(data.skills[units[unitGrid[x][y]].type.troopClass], x, y,
								units[unit].col, units[unit].row))
							actionScore[x][y] += 3;
						if (units[unitGrid[x][y]].hp + data.skills[units[unit].type.troopClass]
								.damage(units[unit], units[unitGrid[x][y]], this) <= 0)
							actionScore[x][y] = (byte) (11 - units[unitGrid[x][y]].level);
						break;
					case 1:
						// nextInt may be negative, so the remainder runs from -15 to 15 and the
						// score from -5 to 25, a random pick among targets.
						actionScore[x][y] = (byte) (10 + random.nextInt() % 16);
						break;
					case 2:
						actionScore[x][y] = (byte) (units[unitGrid[x][y]].hp / 15
								+ units[unitGrid[x][y]].defense(this) / 35);
						if (isInSkillRange(data.skills[units[unitGrid[x][y]].type.troopClass], x, y,
								units[unit].col, units[unit].row))
							actionScore[x][y] += 3;
						// The assigned target is strongly preferred.
						if (unitGrid[x][y] == units[unit].target)
							actionScore[x][y] -= 20;
						break;
					case 3:
						actionScore[x][y] = (byte) (units[unitGrid[x][y]].hp / 15
								+ units[unitGrid[x][y]].defense(this) / 35);
						if (isInSkillRange(data.skills[units[unitGrid[x][y]].type.troopClass], x, y,
								units[unit].col, units[unit].row))
							actionScore[x][y] += 3;
						// Targets standing inside the unit's rectangle are preferred by 5.
						if (moveCostFor(x, y, unit) == 0)
							actionScore[x][y] -= 5;
						break;
					case 4:
						actionScore[x][y] = (byte) (units[unitGrid[x][y]].hp / 15
								+ units[unitGrid[x][y]].defense(this) / 35);
						if (isInSkillRange(data.skills[units[unitGrid[x][y]].type.troopClass], x, y,
								units[unit].col, units[unit].row))
							actionScore[x][y] += 20;
						if (units[unitGrid[x][y]].hp + data.skills[units[unit].type.troopClass]
								.damage(units[unit], units[unitGrid[x][y]], this) <= 0)
							actionScore[x][y] = (byte) (11 - units[unitGrid[x][y]].level);
						break;
					}
					actionSkill[x][y] = basic;
					// Troop classes 7 and 8 add 15 to every basic attack score, so the skills
					// scored below win more readily.
					if (basic == 7 || basic == 8)
						actionScore[x][y] += 15;
				}
		// Skills sit in slots 1 to skillCount; only those the unit has MP for are tried, each one
		// rewriting the distance window with its own range.
		for (byte s = 1; s <= units[unit].skillCount; ++s) {
			byte skill = units[unit].skills[s];
			if (data.skills[skill].cost <= units[unit].mp) {
				markSkillRange(skill);
				if (data.skills[skill].offensive) {
					// An offensive area skill is scored once, by the foes its range covers around
					// the unit; the linked effect's kind filters them with the terrain tests
					// applyEffect uses to cancel damage for kinds 11, 12 and 13, and kind 8 skips
					// targets with negative status.
					if (data.skills[skill].area) {
						byte count = 0;
						byte targetX = units[unit].col;
						byte targetY = units[unit].row;
						for (byte x = 0; x < 15; ++x)
							for (byte y = 0; y < 15; ++y)
								if (distance[x][y] <= units[unit].moveRange()) {
									byte col = (byte) (units[unit].col + x - 7);
									byte row = (byte) (units[unit].row + y - 7);
									if (col >= 1 && col <= mapWidth && row >= 1 && row <= mapHeight
											&& Math.abs(units[unitGrid[col][row]].side - units[unit].side) == 1
											&& ((data.skills[data.skills[skill].linked].kind != 8
													|| units[unitGrid[col][row]].status >= 0)
											&& (data.skills[data.skills[skill].linked].kind != 11
													|| terrainType[col][row] != 2 && terrainType[col][row] != 3)
											&& (data.skills[data.skills[skill].linked].kind != 12
													|| (terrainType[col][row] != 1 || objectGrid[col][row] >= 50)
													&& terrainType[col][row] != 2 && terrainType[col][row] != 4
													&& terrainType[col][row] != 0)
											&& (data.skills[data.skills[skill].linked].kind != 13
													|| terrainType[col][row] != 1 && terrainType[col][row] != 3
													&& terrainType[col][row] != 4 && terrainType[col][row] != 0))) {
										++count;
										// The assigned target of a mode 2 unit counts twice.
										if (units[unit].aiMode == 2 && units[unit].target == unitGrid[col][row])
											++count;
										targetX = col;
										targetY = row;
									}
								}
						if (count > 0) {
							// Score is 70 minus 10 per foe plus cost/5/count, so 3 foes at cost 30
							// give 70 - 30 + 2 = 42. It is stored at the last counted cell, which
							// only has to be in range because attack applies an area skill around
							// the attacker.
							byte score = (byte) (70 - count * 10 + data.skills[skill].cost / 5 / count);
							if (score < actionScore[targetX][targetY]) {
								actionSkill[targetX][targetY] = skill;
								actionScore[targetX][targetY] = score;
							}
						}
						continue;
					}
					for (byte x = 0; x < 15; ++x)
						for (byte y = 0; y < 15; ++y)
							if (distance[x][y] <= units[unit].moveRange()) {
								byte col = (byte) (units[unit].col + x - 7);
								byte row = (byte) (units[unit].row + y - 7);
								if (col >= 1 && col <= mapWidth && row >= 1 && row <= mapHeight
										&& Math.abs(units[unitGrid[col][row]].side - units[unit].side) == 1) {
									byte score;
									// For linked kind 8 the score uses hp/15 and the base defense;
									// otherwise HP is divided by the larger of the two potencies,
									// so a 120 HP foe against potency 40 with 70 defense scores 3
									// + 2 = 5.
									if (data.skills[data.skills[skill].linked].kind == 8) {
										if (units[unitGrid[col][row]].status < 0
												|| data.skills[data.skills[skill].linked].kind == 11
												&& (terrainType[col][row] == 2 || terrainType[col][row] == 3)
												|| data.skills[data.skills[skill].linked].kind == 12
												&& (terrainType[col][row] == 1 && objectGrid[col][row] < 50
														|| terrainType[col][row] == 2 || terrainType[col][row] == 4
														|| terrainType[col][row] == 0)
												|| data.skills[data.skills[skill].linked].kind == 13
												&& (terrainType[col][row] == 1 || terrainType[col][row] == 3
														|| terrainType[col][row] == 4 || terrainType[col][row] == 0)) {
											continue;
										}
										score = (byte) (units[unitGrid[col][row]].hp / 15
												+ units[unitGrid[col][row]].baseDefense() / 35);
									} else {
										score = (byte) (units[unitGrid[col][row]].hp
												/ Math.max(data.skills[data.skills[skill].linked].potency,
														data.skills[skill].potency)
												+ units[unitGrid[col][row]].defense(this) / 35);
									}
									if (score < actionScore[col][row]) {
										actionScore[col][row] = score;
										actionSkill[col][row] = skill;
									}
								}
							}
					continue;
				}
				// A supportive area skill counts occupied non-foe cells: linked kind 6 needs a
				// negative status, kind 7 a status of 0 and kind 5 HP below a third of the
				// maximum; the score formula matches the offensive area case.
				if (data.skills[skill].area) {
					byte count = 0;
					byte targetX = units[unit].col;
					byte targetY = units[unit].row;
					for (byte x = 0; x < 15; ++x)
						for (byte y = 0; y < 15; ++y)
							if (distance[x][y] <= units[unit].moveRange()) {
								byte col = (byte) (units[unit].col + x - 7);
								byte row = (byte) (units[unit].row + y - 7);
								if (col >= 1 && col <= mapWidth && row >= 1 && row <= mapHeight
										&& units[unitGrid[col][row]].side != 6
										&& Math.abs(units[unitGrid[col][row]].side - units[unit].side) != 1
										&& ((data.skills[data.skills[skill].linked].kind != 6
												|| units[unitGrid[col][row]].status < 0)
										&& (data.skills[data.skills[skill].linked].kind != 7
												|| units[unitGrid[col][row]].status == 0)
										&& (data.skills[data.skills[skill].linked].kind != 5
												|| units[unitGrid[col][row]].hp < units[unitGrid[col][row]].maxHp / 3))) {
									++count;
									targetX = col;
									targetY = row;
								}
							}
					if (count > 0) {
						byte score = (byte) (70 - count * 10 + data.skills[skill].cost / 5 / count);
						if (score < actionScore[targetX][targetY]) {
							actionSkill[targetX][targetY] = skill;
							actionScore[targetX][targetY] = score;
						}
					}
					continue;
				}
				// Single-target support: kind 6 on a negative status scores 35 for a lower-indexed
				// unit and 20 otherwise, kind 7 on status 0 scores 45 or 30, and kind 5 below a
				// third of maximum HP scores hp/3, so 24 HP scores 8.
				byte score = 0;
				for (byte x = 0; x < 15; ++x)
					for (byte y = 0; y < 15; ++y)
						if (distance[x][y] <= units[unit].moveRange()) {
							byte col = (byte) (units[unit].col + x - 7);
							byte row = (byte) (units[unit].row + y - 7);
							if (col >= 1 && col <= mapWidth && row >= 1 && row <= mapHeight
									&& units[unitGrid[col][row]].side != 6
									&& Math.abs(units[unitGrid[col][row]].side - units[unit].side) != 1) {
								if (data.skills[data.skills[skill].linked].kind == 6) {
									if (units[unitGrid[col][row]].status >= 0)
										continue;
									if (unitGrid[col][row] < unit)
										score = 35;
									else
										score = 20;
								}
								if (data.skills[data.skills[skill].linked].kind == 7) {
									if (units[unitGrid[col][row]].status != 0)
										continue;
									if (unitGrid[col][row] < unit)
										score = 45;
									else
										score = 30;
								}
								if (data.skills[data.skills[skill].linked].kind == 5) {
									if (units[unitGrid[col][row]].hp >= units[unitGrid[col][row]].maxHp / 3)
										continue;
									score = (byte) (units[unitGrid[col][row]].hp / 3);
								}
								if (score < actionScore[col][row]) {
									actionScore[col][row] = score;
									actionSkill[col][row] = skill;
								}
							}
						}
			}
		}
		// Chosen the same way as the move; nothing is done unless some score is below 99.
		byte actionX = units[unit].col;
		byte actionY = units[unit].row;
		for (byte x = 1; x <= mapWidth; ++x)
			for (byte y = 1; y <= mapHeight; ++y)
				if (actionScore[x][y] < actionScore[actionX][actionY]) {
					actionX = x;
					actionY = y;
				}
		if (actionScore[actionX][actionY] < 99) {
			attack(units[unit], units[unitGrid[actionX][actionY]], data.skills[actionSkill[actionX][actionY]]);
			// Basic attacks, ids up to 10, draw a counterattack from the occupant with the skill
			// at its troop class plus 10; attack drops it when that unit has died or this one is
			// out of its range.
			if (actionSkill[actionX][actionY] <= 10 && unitGrid[actionX][actionY] > 0)
				attack(units[unitGrid[actionX][actionY]], units[unit],
						data.skills[units[unitGrid[actionX][actionY]].type.troopClass + 10]);
		}
	}

	/**
	 * The most recent attack or kill, read by the triggers that refresh runs; skill ids 1 to 10
	 * are stored as 1 and 11 to 20 as 11.
	 */
	byte lastSkillType;
	byte lastSourceId;
	byte lastTargetId;
	byte lastEventType;

	/**
	 * Index of the unit being moved or acting; 0 means none.
	 */
	byte selectedUnit;

	byte cursorX;
	byte cursorY;

	/**
	 * Applies one skill effect from src to dst: moves the cursor to the target, adjusts the
	 * skill's damage value by kind and terrain, changes HP or MP and shows the amount, then
	 * handles a kill. Dead targets and units at 0,0 are ignored.
	 */
	void applyEffect(Unit src, Unit dst, Hero skill) {

		if (!dst.alive) {
			return;
		}
		if (dst.col == 0 && dst.row == 0)
			return;
		moveCursorTo(dst.col, dst.row);
		int amount;
		int dmg = skill.damage(src, dst, this);
		if (dmg != 0) {
			// Kind 4 restores MP instead of changing HP, shown in cyan.
			if (skill.kind == 4) {
				amount = dst.restoreMp(dmg);
				showFloatingText("+" + String.valueOf(amount), dst.index, 0xFFFF);
			} else {

				// Positive values heal: skill 78 is capped at 300 and other kind 5 skills at 150.
				if (skill.id == 78 && dmg > 300)
					dmg = 300;
				if (skill.kind == 5 && skill.id != 78 && dmg > 150)
					dmg = 150;
				// Kind 11 has no effect on terrain types 2 and 3 and half again on type 1, so -40
				// becomes -60.
				if (skill.kind == 11) {
					if (terrainType[dst.col][dst.row] == 2
							|| terrainType[dst.col][dst.row] == 3)
						dmg = 0;
					if (terrainType[dst.col][dst.row] == 1)
						dmg = dmg * 3 / 2;
				}
				if (skill.kind == 12
						&& (terrainType[dst.col][dst.row] == 1
								&& objectGrid[dst.col][dst.row] < 50
								|| terrainType[dst.col][dst.row] == 2
								|| terrainType[dst.col][dst.row] == 4 || terrainType[dst.col][dst.row] == 0))
					dmg = 0;
				if (skill.kind == 13
						&& (terrainType[dst.col][dst.row] == 1
								|| terrainType[dst.col][dst.row] == 3
								|| terrainType[dst.col][dst.row] == 4 || terrainType[dst.col][dst.row] == 0))
					dmg = 0;
				// changeHp reports the change actually made, which is what is shown; a zero change
				// shows a fixed label instead of a number.
				int modDmg = dst.changeHp(dmg);
				showFloatingText(modDmg == 0 ? "无效" : (modDmg > 0 ? "+"
						+ String.valueOf(modDmg) : String.valueOf(modDmg)),
						dst.index, 0xFFFFFF);
			}
		}
		// A kill is recorded with the fallen unit in lastSourceId and the attacker in
		// lastTargetId, the reverse of what attack records.
		if (dst.hp <= 0) {
			lastEventType = BattleEvent.KILL;
			lastSourceId = dst.index;
			lastTargetId = src.index;
			lastSkillType = skill.id;
			if (lastSkillType <= 10)
				lastSkillType = 1;
			if (lastSkillType <= 20 && lastSkillType > 10)
				lastSkillType = 11;
			dst.die(this);
			// Unit 1 earns 15 plus twice the level gap for a kill, never below 0: level 8 beating
			// level 10 earns 19, while level 20 beating level 8 earns 0.
			if (src.index == 1) {
				amount = 15 + (dst.level - src.level) * 2;
				if (amount < 0)
					amount = 0;
				gainExp(amount);
			}
			// Losing a side 1 unit vibrates the device; any exception from that call is ignored.
			if (dst.side == 1)
				try {
					DeviceControl.startVibra(100, 500L);
				} catch (Exception e) {
				}
			// Runs the triggers right after the kill is recorded.
			refresh();
		}
	}

	/**
	 * Steps from x,y to the nearest cell of the unit's rectangle, measured with side 6; 0 means
	 * the cell is inside.
	 */
	byte moveCostFor(byte x, byte y, byte unit) {
		return bfsDistance(x, y, units[unit].rangeX1, units[unit].rangeY1,
				units[unit].rangeX2, units[unit].rangeY2, (byte) 6);
	}

	/**
	 * Step counts for the last rectangle bfsDistance searched, map-sized with a border row and
	 * column that stay 100.
	 */
	byte[][] costMap;

	// The last target area and side are cached for one unit's planning, where side 6 ignores the
	// units that move; planUnitTurn and findPath start afresh (no unit has side 0).
	byte minX = 0, maxX = 0, minY = 0, maxY = 0, costSide = 0;
	/**
	 * Counts, by the same sweep-until-stable relaxation as computePathDistances, the orthogonal
	 * steps from the rectangle to each map cell and returns the count at startX,startY, or 100
	 * when unreachable. Terrain type 5 and units whose side is one away from side block the way.
	 * With a one-cell rectangle at 3,3 on open ground, start 5,3 gives 2.
	 */
	byte bfsDistance(byte startX, byte startY, byte rangeX1, byte rangeY1,
			byte rangeX2, byte rangeY2, byte side) {
		if (minX == rangeX1 && maxX == rangeX2 && minY == rangeY1
				&& maxY == rangeY2 && costSide == side)
			return costMap[startX][startY];
		boolean[][] marks = new boolean[mapWidth + 2][mapHeight + 2];
		for (int x = 0; x <= mapWidth + 1; ++x)
			for (int y = 0; y <= mapHeight + 1; ++y) {
				marks[x][y] = false;
				costMap[x][y] = 100;
			}
		minX = rangeX1;
		maxX = rangeX2;
		minY = rangeY1;
		maxY = rangeY2;
		costSide = side;
		// Every rectangle cell is a source at cost 0, so the result is the distance to the nearest
		// of them.
		for (int x = minX; x <= maxX; ++x)
			for (int y = minY; y <= maxY; ++y) {
				marks[x][y] = true;
				costMap[x][y] = 0;
			}
		for (boolean updated = true; updated;) {
			updated = false;
			for (byte x = 1; x <= mapWidth; ++x)
				for (byte y = 1; y <= mapHeight; ++y)
					if (marks[x][y]) {
						for (byte r = 0; r <= 3; ++r) {
							byte x1 = (byte) (x + DIRECTIONS[r][0]);
							byte y1 = (byte) (y + DIRECTIONS[r][1]);
							if (x1 < 1 || x1 > mapWidth || y1 < 1
									|| y1 > mapHeight
									|| terrainType[x1][y1] == 5
									|| Math.abs(units[unitGrid[x1][y1]].side
											- side) == 1) {
								continue;
							}
							byte travel = (byte) (costMap[x][y] + 1);
							if (costMap[x1][y1] > travel) {
								costMap[x1][y1] = travel;
								marks[x1][y1] = true;
								updated = true;
							}

						}
						marks[x][y] = false;
					}
		}
		return costMap[startX][startY];
	}

	/**
	 * Maps base tile t and object tile o to the movement class kept in terrainType: bases 5, 6 and
	 * 7 give 1, 2 and 3, bases 9 to 12 give 5, anything else 0, and a listed object then overrides
	 * that. So t = 6 with no listed object gives 2, and t = 6 under object 86 gives 4.
	 */
	byte terrainTypeOf(byte o, byte t) {
		int type = 0;
		switch (t) {
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
			type += (t == 5 ? 1 : 0) + (t == 6 ? 2 : 0)
					+ (t == 7 ? 3 : 0) + (t >= 9 ? 5 : 0);
		}

		switch (o) {
		case 13:
		case 14:
		case 91:
			type = 2;
			break;
		case 12:
		case 74:
		case 72:
		case 79:
		case 76:
		case 98:
		case 101:
		case 104:
		case 78:
		case 96:
		case 99:
		case 102:
		case 105:
		case 75:
		case 73:
		case 77:
		case 97:
		case 100:
		case 107:
		case 103:
		case 106:
		case 93:
		case 94:
		case 92:
			// Class 5 blocks both path searches.
			type = 5;
			break;
		case 86:
		case 87:
		case 88:
		case 90:
		case 95:
			type = 4;
			break;
		case 84:
		case 85:
			type = 0;
			break;
		}

		return (byte) type;
	}

	/**
	 * Starts a new round: clears every acted flag, moves each status one step toward 0 (-2 becomes
	 * -1, then 0), heals units standing on object tiles, gives unit 1 up to 5 MP when
	 * Resources.flags[12] is positive, then shows the turn banner and returns to map mode with the
	 * cursor on unit 1.
	 */
	void advanceTurn() {
		for (byte i = 1; i <= unitCount; ++i) {
			units[i].acted = false;
			if (units[i].status > 0)
				units[i].status--;
			if (units[i].status < 0)
				units[i].status++;
		}
		for (byte i = 1; i <= unitCount; ++i)
			if (units[i].alive && (units[i].col != 0 || units[i].row != 0)) {
				int healed = 0;
				// Objects 86, 87, 88 and 91 restore a twentieth of maximum HP and 95 a tenth, so a
				// 200 HP unit gains 10 or 20; only actual gains are shown.
				switch (objectGrid[units[i].col][units[i].row]) {
				case 86:
				case 87:
				case 88:
				case 91:
					healed = units[i].changeHp(units[i].maxHp / 20);
					break;
				case 95:
					healed = units[i].changeHp(units[i].maxHp / 10);
					break;
				}
				if (healed > 0) {
					cursorX = units[i].col;
					cursorY = units[i].row;
					showFloatingText("+" + String.valueOf(healed), i, 0xFFFFFF);
				}
			}
		if (Resources.flags[12] > 0) {
			int healed = units[1].restoreMp(5);
			if (healed > 0) {
				cursorX = units[1].col;
				cursorY = units[1].row;
				showFloatingText("+" + String.valueOf(healed), (byte) 1, 0xFFFF);
			}
		}
		mode = 5;
		subject = 0;
		subIndex = 0;
		menuCursor = 1;
		tick(Game.PAUSE / 2);
		cursorX = units[1].col;
		cursorY = units[1].row;
		mode = 0;
	}

	/**
	 * Animates a walk: at each step the unit's index is written into the cell only for the pause
	 * and the previous occupant put back, so passing an ally leaves it in place; the start cell is
	 * cleared each step and the end cell finally gets the unit. findPath always returns at least
	 * two cells.
	 */
	void moveUnitAlongPath(byte unit, byte[][] path) {
		mode = 7;
		for (byte i = 0; i < path.length; ++i) {
			byte occupant = unitGrid[path[i][0]][path[i][1]];
			unitGrid[path[i][0]][path[i][1]] = unit;
			units[unit].col = path[i][0];
			units[unit].row = path[i][1];
			cursorX = units[unit].col;
			cursorY = units[unit].row;
			tick(Game.STEP);
			unitGrid[path[i][0]][path[i][1]] = occupant;
			unitGrid[path[0][0]][path[0][1]] = 0;
		}
		unitGrid[path[path.length - 1][0]][path[path.length - 1][1]] = unit;
	}

	/**
	 * Units at 0,0 are off the map and appear at once on the given cell; others walk there along
	 * findPath.
	 */
	void placeUnit(byte unit, byte x, byte y) {
		if (units[unit].col == 0 && units[unit].row == 0) {
			units[unit].col = x;
			units[unit].row = y;
			unitGrid[x][y] = unit;
			cursorX = units[unit].col;
			cursorY = units[unit].row;
			tick(Game.STEP);
		} else
			moveUnitAlongPath(unit, findPath(units[unit].col, units[unit].row, x, y,
					units[unit].side));
	}

	byte terrainType[][];
	byte mapWidth;
	byte mapHeight;
	Unit[] units;
	byte unitCount;
	/**
	 * All level strings joined into one; entries 1 to stringCount are the ranges from stringStarts
	 * to stringEnds, read through getText.
	 */
	String text;
	byte stringCount;
	short[] stringStarts;
	short[] stringEnds;

	/**
	 * Loads level id, where 100 means continue from the save (its level is read from record 1 and
	 * offset by 100) and any id from 100 up restores the save after the level data. References
	 * from the previous battle are dropped first so their memory can be reclaimed before the new
	 * level is allocated.
	 */
	public void loadLevel(byte id) throws Exception {
		if (id == 100) {
			RecordStore rs = RecordStore.openRecordStore("CaoCaoSave", false);
			id = (byte) (rs.getRecord(1)[0] + 100);
			rs.closeRecordStore();
		}
		level = (byte) (id >= 100 ? (id - 100) : id);

		units = null;
		terrainGrid = null;
		objectGrid = null;
		terrainType = null;
		triggers = null;
		unlockedFlags = null;
		unitGrid = null;
		stringStarts = null;
		stringEnds = null;

		selectedUnit = 0;

		data.updateFlags();
		data.loadResources();

		HttpConnection conn = null;
		InputStream is = null;
		// The HTTP stream is opened before the loading screen appears; on failure the connection
		// is closed and the exception passed to the caller.
		String url = "http://game.example/Caocao/jallano?id="
				+ (id >= 100 ? (id - 100) : id);
		try {
			conn = (HttpConnection) Connector.open(url);
			is = conn.openInputStream();
		} catch (IOException e) {
			if (conn != null)
				conn.close();
			throw e;
		}
		// From here the loading bar (mode 13) shows subject as progress, raised step by step
		// inside readLevelData.
		engine.state = 50;
		mode = 13;
		subject = 11;
		tick(Game.FRAME);
		data.loadGameData();

		// The stream and connection are closed whether or not parsing succeeds.
		try {
			readLevelData(is);
		} finally {
			is.close();
			if (conn != null)
				conn.close();
		}
		is = null;
		// Index 0 is unused; slots 1 to 20 start cleared and may be overwritten by restoreSave.
		unlockedFlags = new boolean[20 + 1];
		for (byte i = 1; i <= 20; ++i)
			unlockedFlags[i] = false;
		subject = 100;
		tick(Game.FRAME);

		// A restored game fades in by counting the wipe down from 8 to 0; a new one deletes any
		// old save and shows the message screen of mode 14, which handleMenu dismisses.
		if (id >= 100) {
			restoreSave();
			cursorX = units[1].col;
			cursorY = units[1].row;

			mode = 11;
			for (subject = 8; subject >= 0; --subject)
				tick(Game.STEP / 3);
			mode = 0;
			tick(Game.FRAME);
		} else {
			try {
				RecordStore.deleteRecordStore("CaoCaoSave");
			} catch (Exception recordstoreexception) {
			}
			mode = 14;
			tick(Game.FRAME);
		}
	}

	/**
	 * Reads the level stream in order: width and height bytes, packed terrain, one object byte per
	 * cell, the unit count and 13 bytes per unit, the triggers, then the rest as two-byte
	 * characters. Along the way it drops unit types, skills above 30, card images and tiles the
	 * level does not use, and finally builds terrainType, costMap, distance and unitGrid.
	 */
	void readLevelData(InputStream dis) throws IOException {
		data.tileRed = null;
		data.tileBlue = null;
		data.tileGreen = null;
		System.gc();
		boolean[] markType = new boolean[data.unitTypeCount + 1];
		for (int i = 0; i <= data.unitTypeCount; ++i)
			markType[i] = false;
		boolean[] markSkill = new boolean[data.skillCount + 1];
		for (int i = 0; i <= data.skillCount; ++i)
			markSkill[i] = false;

		mapWidth = (byte) dis.read();
		mapHeight = (byte) dis.read();

		terrainGrid = new byte[mapWidth + 1][mapHeight + 1];
		objectGrid = new byte[mapWidth + 1][mapHeight + 1];
		terrainType = null;
		costMap = null;
		distance = null;
		unitGrid = null;
		// Two cells per byte, rounded up, so a 3 by 3 map of 9 cells takes 5 bytes.
		byte[] temp = new byte[(mapWidth * mapHeight) % 2 == 1 ? (mapWidth * mapHeight / 2 + 1)
				: (mapWidth * mapHeight / 2)];
		new DataInputStream(dis).readFully(temp);

		// two terrain tiles per byte, high nibble first
		int k = 0;
		int p = 1;
		// Terrain is stored row by row while the grids are indexed [column][row]; p is 1 for the
		// high nibble and k advances after each low nibble, so byte 0x5A gives 5 then 10.
		for (byte i = 1; i <= mapHeight; ++i)
			for (byte j = 1; j <= mapWidth; ++j) {
				short tmp = (short) (temp[k] & 0xFF);
				terrainGrid[j][i] = (byte) (p == 1 ? (tmp / 16)
						: (tmp % 16));
				p = (p == 1 ? 0 : 1);
				if (p == 1)
					++k;
			}
		subject = 15;
		tick(Game.FRAME);
		temp = null;
		temp = new byte[mapWidth * mapHeight];
		new DataInputStream(dis).readFully(temp);
		k = 0;
		for (byte i = 1; i <= mapHeight; ++i)
			for (byte j = 1; j <= mapWidth; ++j) {
				objectGrid[j][i] = temp[k];
				++k;
			}
		temp = null;
		subject = 25;
		tick(Game.FRAME);

		// units[0] is the shared entry for empty cells: not alive and side 6, so foe tests treat
		// it as a non-foe.
		unitCount = (byte) dis.read();
		units = new Unit[unitCount + 1];
		units[0] = new Unit();
		units[0].alive = false;
		units[0].side = 6;
		for (byte i = 1; i <= unitCount; ++i) {
			units[i] = new Unit();
			units[i].index = i;
			// Per unit: a two-byte type id, low byte first, then side, level, portrait, aiMode,
			// target, the rectangle corners, and the starting column and row.
			int h = dis.read() + dis.read() * 256;
			units[i].type = data.unitTypes[h];
			markType[units[i].type.id] = true;
			units[i].side = (byte) dis.read();
			byte lvl = (byte) dis.read();
			// Levels above 50 are relative to data.level: a byte of 102 with data.level 8 gives
			// 10, and results below 1 become 1.
			if (lvl <= 50)
				units[i].level = lvl;
			else {
				units[i].level = (byte) (data.level + lvl - 100);
				if (units[i].level < 1)
					units[i].level = 1;
			}
			units[i].portrait = (byte) dis.read();
			// A negative portrait byte selects troop class plus 10 per side above 1, so class 3 on
			// side 2 gets 13.
			if (units[i].portrait < 0)
				units[i].portrait = (byte) (units[i].type.troopClass + (units[i].side - 1)
						* 10);
			units[i].aiMode = (byte) dis.read();
			units[i].target = (byte) dis.read();

			units[i].rangeX1 = (byte) dis.read();
			units[i].rangeY1 = (byte) dis.read();
			units[i].rangeX2 = (byte) dis.read();
			units[i].rangeY2 = (byte) dis.read();
			units[i].col = (byte) dis.read();
			units[i].row = (byte) dis.read();
			// Each owned skill and its linked effect are marked so the pruning below keeps them.
			units[i].loadSkills(this);

			for (byte j = 1; j <= units[i].skillCount; ++j) {
				markSkill[units[i].skills[j]] = true;
				markSkill[data.skills[units[i].skills[j]].linked] = true;
			}
		}

		for (int i = 1; i <= data.unitTypeCount; ++i)
			if (!markType[i])
				data.unitTypes[i] = null;
		// Skills 1 to 30, which hold the basic, counterattack and item skills reached by id
		// arithmetic elsewhere, are always kept.
		for (int i = 31; i <= data.skillCount; ++i)
			if (!markSkill[i])
				data.skills[i] = null;
		markType = markSkill = null;
		subject = 30;
		tick(Game.FRAME);

		boolean[] markPortrait = new boolean[data.imageCount];
		for (byte i = 0; i < data.imageCount; ++i)
			markPortrait[i] = false;
		for (byte i = 1; i <= unitCount; ++i)
			markPortrait[units[i].portrait] = true;
		// Card image 30 is needed when a base 7 tile carries object 9 or 10, the cells where
		// drawUnits doubles the overlay code.
		for (byte i = 1; i <= mapWidth; ++i)
			for (byte j = 1; j <= mapHeight; ++j)
				markPortrait[30] = markPortrait[30]
						|| (terrainGrid[i][j] == 7 && (objectGrid[i][j] == 9 || objectGrid[i][j] == 10));
		data.loadCardImages(markPortrait);
		markPortrait = null;
		System.gc();

		subject = 55;
		tick(Game.FRAME);

		// One flag per tile image id, 112 in all; every terrain and object id on the map is
		// marked.
		boolean[] markTile = new boolean[112];
		for (byte i = 0; i < 112; ++i)
			markTile[i] = false;
		for (byte i = 1; i <= mapWidth; ++i)
			for (byte y = 1; y <= mapHeight; ++y) {
				markTile[terrainGrid[i][y]] = true;
				markTile[objectGrid[i][y]] = true;
			}

		triggerCount = (byte) dis.read();
		triggers = new ActionSequence[triggerCount];
		// Each trigger is a list of conditions then a list of actions, each a type byte followed
		// by a type-specific number of argument bytes: condition types 1 and 2 take none, 3 five,
		// 4 and 5 three, 6 one.
		for (byte i = 0; i < triggerCount; ++i) {
			triggers[i] = new ActionSequence();

			triggers[i].conditionCount = (byte) dis.read();
			triggers[i].conditions = new BattleEvent[triggers[i].conditionCount];
			for (byte j = 0; j < triggers[i].conditionCount; ++j) {
				byte type = (byte) dis.read();
				switch (type) {
				case 1:
				case 2:
					triggers[i].conditions[j] = new BattleEvent(type);
					break;
				case 3:
					triggers[i].conditions[j] = new BattleEvent(type, (byte) dis
							.read(), (byte) dis.read(), (byte) dis.read(), (byte) dis
							.read(), (byte) dis.read());
					break;
				case 4:
				case 5:
					triggers[i].conditions[j] = new BattleEvent(type, (byte) dis
							.read(), (byte) dis.read(), (byte) dis.read());
					break;
				case 6:
					triggers[i].conditions[j] = new BattleEvent(type, (byte) dis
							.read());
					break;
				}
			}

			triggers[i].actionCount = (byte) dis.read();
			triggers[i].actions = new Action[triggers[i].actionCount];
			// Action arguments: types 1, 7, 10, 11, 12 and 15 take one byte, 2 four, 3 and 14
			// three, 4 seven, and 5, 6, 8, 9 and 13 two.
			for (byte j = 0; j < triggers[i].actionCount; ++j) {
				byte type = (byte) dis.read();
				switch (type) {
				case 1:
				case 7:
				case 10:
				case 11:
				case 12:
				case 15:
					triggers[i].actions[j] = new Action(type, (byte) dis
							.read());
					break;
				case 2:
					triggers[i].actions[j] = new Action(type, (byte) dis
							.read(), (byte) dis.read(), (byte) dis.read(), (byte) dis
							.read());
					break;
				case 3:
				case 14:
					triggers[i].actions[j] = new Action(type, (byte) dis
							.read(), (byte) dis.read(), (byte) dis.read());
					break;
				case 4:
					triggers[i].actions[j] = new Action(type, (byte) dis
							.read(), (byte) dis.read(), (byte) dis.read(), (byte) dis
							.read(), (byte) dis.read(), (byte) dis.read(), (byte) dis
							.read());
					break;
				case 5:
				case 6:
				case 8:
				case 9:
				case 13:
					triggers[i].actions[j] = new Action(type, (byte) dis
							.read(), (byte) dis.read());
					break;
				}
			}
		}
		System.gc();
		// Type 2 actions name a layer and a tile that will be placed later, so their images are
		// loaded now too.
		for (byte i = 0; i < triggerCount; ++i)
			for (byte j = 0; j < triggers[i].actionCount; ++j)
				if (triggers[i].actions[j].kind == 2) {
					markTile[triggers[i].actions[j].layer] = true;
					markTile[triggers[i].actions[j].tile] = true;
				}

		subject = 60;
		tick(Game.FRAME);
		data.loadTileImages(markTile);

		subject = 85;
		tick(Game.FRAME);
		markTile = null;
		data.loadStateImages();
		System.gc();
		{
			// Characters are big-endian byte pairs, so 0x00 then 0x41 give 'A'; b[i + 1] is read
			// for every pair, so the remaining stream must hold an even number of bytes.
			byte[] b = Game.readAll(dis);
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < b.length; i += 2) {
				// b[i] is signed, but multiplying by 256 and casting to char keeps the low 16
				// bits, so a high byte above 0x7F still lands in the upper half of the character.
				char c = (char) (b[i] * 256);
				c += (char) (b[i + 1] & 0xFF);
				s.append(c);
			}
			text = new String(s);
		}
		System.gc();

		// "count|text|text|..." split into start/end offsets
		int j = text.indexOf("|");
		// For text "2|ab|cd" the count field is 2, entry 1 covers "ab" between the first two
		// separators, and the last entry covers "cd" up to the end; the arrays have count + 1
		// slots, so the text must not hold more entries than its count.
		byte i = 0;
		stringCount = (byte) Integer.parseInt(text.substring(0, j));
		stringStarts = new short[stringCount + 1];
		stringEnds = new short[stringCount + 1];
		for (int next = text.indexOf("|", j + 1); next > 0; next = text.indexOf("|", j + 1)) {
			++i;
			stringStarts[i] = (short) (j + 1);
			stringEnds[i] = (short) next;
			j = next;
		}
		byte last = (byte) (i + 1);
		stringStarts[last] = (short) (j + 1);
		stringEnds[last] = (short) text.length();
		System.gc();

		// terrainType and the search buffers are built last, once the grids are final; unitGrid
		// gets a border of zeros so neighbour reads one cell outside the map stay in bounds.
		terrainType = new byte[mapWidth + 1][mapHeight + 1];
		costMap = new byte[mapWidth + 2][mapHeight + 2];
		for (byte x = 1; x <= mapWidth; ++x)
			for (byte y = 1; y <= mapHeight; ++y)
				terrainType[x][y] = terrainTypeOf(objectGrid[x][y],
						terrainGrid[x][y]);
		distance = new byte[2 * 7 + 1][2 * 7 + 1];
		unitGrid = new byte[mapWidth + 2][mapHeight + 2];
		for (byte y = 0; y <= mapHeight + 1; ++y)
			for (byte x = 0; x <= mapWidth + 1; ++x)
				unitGrid[x][y] = 0;
		// Units with column or row 0 are off the map and are not placed.
		for (byte u = 1; u <= unitCount; ++u)
			if (units[u].col > 0 && units[u].row > 0) {
				unitGrid[units[u].col][units[u].row] = u;
			}
	}

	/**
	 * Overwrites the freshly loaded level with the save written by saveGame, record by record; it
	 * relies on readLevelData having sized the grids, units and triggers for the same level. Does
	 * nothing when the store does not exist.
	 */
	void restoreSave() throws Exception {
		if (engine.hasRecord("CaoCaoSave")) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("CaoCaoSave", false);

				byte[] record = rs.getRecord(1);
				// Record 1: bytes 1 to 20 unlock flags, 21 to 33 item flags, and the score from
				// bytes 36 and 37, the low 16 bits of the four big-endian bytes saveGame writes.
				for (byte i = 1; i <= 20; ++i)
					unlockedFlags[i] = (record[i] == 1);
				for (byte i = 1; i <= 13; ++i)
					Resources.flags[i] = record[i + 20];
				data.updateFlags();
				data.score = record[36] * 256 + (short) (record[37] & 0xFF);
				record = null;

				record = rs.getRecord(2);
				// Records 2 and 3 are column-major, cell i,j at (i - 1) * mapHeight + j - 1, so on
				// a 10-row map cell 2,3 is byte 12.
				for (byte i = 1; i <= mapWidth; ++i)
					for (byte j = 1; j <= mapHeight; ++j)
						terrainGrid[i][j] = record[(i - 1) * mapHeight + j - 1];
				record = rs.getRecord(3);
				for (byte i = 1; i <= mapWidth; ++i)
					for (byte j = 1; j <= mapHeight; ++j) {
						objectGrid[i][j] = record[(i - 1) * mapHeight + j - 1];
						terrainType[i][j] = terrainTypeOf(objectGrid[i][j],
								terrainGrid[i][j]);
						unitGrid[i][j] = 0;
					}

				record = null;
				System.gc();
				record = rs.getRecord(4);
				// 21 bytes per unit, fields at offsets 3 and 6 to 20; HP and MP are stored as
				// hundreds and remainder, so 3 and 45 give 345. Maximum HP and MP are recomputed
				// from the level as gainExp does.
				for (byte i = 1; i <= unitCount; ++i) {
					units[i].level = record[(i - 1) * 21 + 3];
					units[i].maxHp = LevelTable.hpTable[units[i].level];
					units[i].maxMp = (short) (30 + units[i].level * units[i].type.intellect / 20 + units[i].level * 2);
					units[i].aiMode = record[(i - 1) * 21 + 6];
					units[i].target = record[(i - 1) * 21 + 7];
					units[i].rangeX1 = record[(i - 1) * 21 + 8];
					units[i].rangeY1 = record[(i - 1) * 21 + 9];
					units[i].rangeX2 = record[(i - 1) * 21 + 10];
					units[i].rangeY2 = record[(i - 1) * 21 + 11];
					units[i].col = record[(i - 1) * 21 + 12];
					units[i].row = record[(i - 1) * 21 + 13];
					units[i].hp = (short) (record[(i - 1) * 21 + 14] * 100 + record[(i - 1) * 21 + 15]);
					units[i].mp = (short) (record[(i - 1) * 21 + 16] * 100 + record[(i - 1) * 21 + 17]);
					units[i].status = record[(i - 1) * 21 + 18];
					units[i].alive = (record[(i - 1) * 21 + 19] == 1);
					units[i].acted = (record[(i - 1) * 21 + 20] == 1);

					// unitGrid was cleared above, so only living units are put back.
					if (units[i].alive)
						unitGrid[units[i].col][units[i].row] = i;
				}

				record = null;
				System.gc();
				record = rs.getRecord(5);
				// Record 5 holds one active flag per trigger.
				for (int i = 0; i < triggerCount; ++i)
					triggers[i].active = (record[i] == 1);

				record = null;
				System.gc();
			} finally {
				// Closing errors are ignored, including the one raised when opening failed and rs
				// is still null.
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
				rs = null;
			}

		}
	}

	/**
	 * paint sets this back to true after each frame.
	 */
	boolean dirty = true;
	/**
	 * Performs one use of a skill once the attacker is alive with a status of 0 or more, the
	 * defender is alive, the side relation fits the skill and the defender is in range; any failed
	 * check makes the call do nothing. Skills above 30 show their name, item skills 21 to 30 use
	 * up one of their item, and the MP cost is paid before the effect.
	 */
	void attack(Unit attacker, Unit defender, Hero skill) {
		if (!attacker.alive)
			return;
		if (attacker.status < 0)
			return;
		if (!defender.alive)
			return;
		if (skill.offensive && Math.abs(attacker.side - defender.side) != 1)
			return;
		if (!skill.offensive && Math.abs(attacker.side - defender.side) == 1)
			return;
		if (!isInSkillRange(skill, attacker.col, attacker.row, defender.col,
				defender.row))
			return;
		cursorX = attacker.col;
		cursorY = attacker.row;
		if (skill.id > 30)
			showFloatingText(skill.name(), attacker.index, 0xFFFF00);
		if (skill.id > 20 && skill.id <= 30) {
			Resources.flags[skill.id - 20]--;
			data.updateFlags();
		}

		attacker.mp -= skill.cost;
		tick(Game.STEP);
		// An area skill applies its linked effect to every occupied cell in range around the
		// attacker whose side fits, then returns without recording an attack event or running the
		// triggers; kills inside applyEffect still do both.
		if (skill.area) {
			for (byte r = 0; r < Resources.rangeOffsets.length; ++r)
				if (skill.rangeGroups[r] > 0)
					for (byte i = 0; i < Resources.rangeOffsets[r].length; ++i) {
						byte targetX = (byte) (Resources.rangeOffsets[r][i][0] + attacker.col);
						byte targetY = (byte) (Resources.rangeOffsets[r][i][1] + attacker.row);

						if (targetX > 0 && targetY > 0 && targetX <= mapWidth
								&& targetY <= mapHeight
								&& unitGrid[targetX][targetY] != 0
								&& (Math.abs(units[unitGrid[targetX][targetY]].side
										- attacker.side) != 1 || skill.offensive)
								&& (Math.abs(units[unitGrid[targetX][targetY]].side
										- attacker.side) == 1 || !skill.offensive)) {
							applyEffect(attacker,
									units[unitGrid[targetX][targetY]],
									data.skills[skill.linked]);
						}
					}
			return;
		} else {
			// A single-target skill with a separate linked effect applies that effect first and
			// then its own.
			if (skill.linked != skill.id) {
				applyEffect(attacker, defender, data.skills[skill.linked]);
				applyEffect(attacker, defender, skill);
			} else
				applyEffect(attacker, defender, skill);
		}
		lastEventType = BattleEvent.ATTACK;
		lastSourceId = attacker.index;
		lastTargetId = defender.index;
		lastSkillType = skill.id;
		if (lastSkillType <= 10)
			lastSkillType = 1;
		if (lastSkillType <= 20 && lastSkillType > 10)
			lastSkillType = 11;
		refresh();
	}

	/**
	 * Returns the next side 1 unit after current, wrapping round, that is alive, on the map, has
	 * not acted and has a status of 0 or more; current itself is not tested and is returned when
	 * no other unit qualifies.
	 */
	byte findNextReadyUnit(byte current) {
		for (int i = current + 1; i <= unitCount; ++i)
			if (units[i].side == 1 && units[i].alive && !units[i].acted
					&& units[i].status >= 0
					&& !(units[i].col == 0 && units[i].row == 0))
				return (byte) i;
		for (int i = 1; i < current; ++i)
			if (units[i].side == 1 && units[i].alive
					&& units[i].status >= 0 && !units[i].acted
					&& !(units[i].col == 0 && units[i].row == 0))
				return (byte) i;
		return current;
	}

	/**
	 * Builds a cell-by-cell path from x0,y0 to x1,y1: counts steps to the destination, with units
	 * one side away from side blocking, then walks from the start to a neighbour whose count is
	 * one lower each time.
	 */
	byte[][] findPath(byte x0, byte y0, byte x1, byte y1, byte side) {
		costSide = 0;
		byte length = bfsDistance(x0, y0, x1, y1, x1, y1, side);
		byte[][] path;

		// Already there (0) or unreachable (100) gives a two-cell path that jumps straight to the
		// destination.
		if (length == 0 || length == 100) {
			path = new byte[2][2];
			path[0][0] = x0;
			path[0][1] = y0;
			path[1][0] = x1;
			path[1][1] = y1;
			return path;
		}
		// length steps need length + 1 cells; for length 3 the path holds the start and three
		// more.
		path = new byte[length + 1][2];
		byte x = x0;
		byte y = y0;
		byte i = 0;
		path[0][0] = x;
		path[0][1] = y;
		for (; (x != x1 || y != y1) && length != 0;) {
			byte x2, y2;
			// Several steps may be taken in one pass over the directions, since each test uses the
			// position and length as updated so far.
			for (byte r = 0; r <= 3; ++r) {
				x2 = (byte) (x + DIRECTIONS[r][0]);
				y2 = (byte) (y + DIRECTIONS[r][1]);
				if (costMap[x2][y2] == length - 1) {
					x = x2;
					y = y2;
					--length;
					++i;
					path[i][0] = x;
					path[i][1] = y;
				}
			}

		}
		return path;
	}

	/**
	 * Finishes the battle: result 0 is a victory that records achievements and saves them, fades
	 * out, switches the engine to state 20 and deletes the save; any other result fades out and
	 * returns the engine to state 2 with its cursor at 0.
	 */
	public void endBattle(int result) {
		if (result == 0) {
			subject = 90;
			refresh();
			if (level >= 1) {
				// Slot level + 2 marks the level cleared (slots 3 to 21 for levels 1 to 19), and
				// unlock flags fill consecutive slots: levels 1 to 10 use three each from 22, 11
				// to 16 four each from 52, 17 five from 76, and 18 and 19 six each from 81, ending
				// at 92.
				data.achievements[level + 2] = true;
				if (level <= 10) {
					for (byte i = 1; i <= 3; ++i)
						data.achievements[level * 3 + i + 18] = data.achievements[level * 3 + i + 18]
								|| unlockedFlags[i];
				}
				if (level >= 11 && level <= 16) {
					for (byte i = 1; i <= 4; ++i)
						data.achievements[level * 4 + i + 7] = data.achievements[level * 4 + i + 7]
								|| unlockedFlags[i];
				}
				if (level == 17) {
					for (byte i = 1; i <= 5; ++i)
						data.achievements[i + 75] = data.achievements[i + 75] || unlockedFlags[i];
				}
				if (level >= 18 && level <= 19) {
					for (byte i = 1; i <= 6; ++i)
						data.achievements[level * 6 + i - 28] = data.achievements[level * 6 + i - 28]
								|| unlockedFlags[i];
				}
				// Slots 93 and 94 take unlock flag 5 of levels 1 and 3; 95, copied into
				// Resources.flags[9], is set only when both are.
				if (level == 1)
					data.achievements[93] = data.achievements[93] || unlockedFlags[5];
				if (level == 3)
					data.achievements[94] = data.achievements[94] || unlockedFlags[5];
				data.achievements[95] = data.achievements[93] && data.achievements[94];
				Resources.flags[9] = (byte) (data.achievements[95] ? 1 : 0);
				data.saveData();
			}
			mode = 11;
			for (subject = 0; subject <= 8; ++subject)
				tick(Game.STEP / 3);
			engine.state = 20;
			tick(Game.FRAME);
			try {
				RecordStore.deleteRecordStore("CaoCaoSave");
			} catch (Exception e) {
			}
		} else {
			mode = 11;
			for (subject = 0; subject <= 8; ++subject)
				tick(Game.STEP / 3);
			engine.state = 2;
			engine.cursor = 0;
		}
		running = false;
	}

	byte mode;

	byte viewX, viewY;

	/**
	 * Walks the cursor one cell at a time, columns first, pausing on each so the view scrolls
	 * visibly to the target.
	 */
	void moveCursorTo(byte dstCol, byte dstRow) {
		while (cursorX != dstCol) {
			if (cursorX > dstCol)
				--cursorX;
			else
				++cursorX;
			tick(Game.STEP * 2 / 3);
		}
		while (cursorY != dstRow) {
			if (cursorY > dstRow)
				--cursorY;
			else
				++cursorY;
			tick(Game.STEP * 2 / 3);
		}
	}

	/**
	 * Animation here is a field change followed by this pause.
	 */
	public void tick(int ms) {
		engine.pause(ms);
	}

	/**
	 * Moves every side 3 unit that is alive, on the map and with a status of 0 or more, shows the
	 * banner with subIndex -1, then does the same for side 2; each unit moved is marked as acted.
	 */
	void runAiTurn() {

		mode = 6;

		for (byte i = 1; i <= unitCount; ++i)
			if (units[i].side == 3 && units[i].alive
					&& units[i].col > 0 && units[i].row > 0
					&& units[i].status >= 0) {
				planUnitTurn(i);
				units[i].acted = true;
			}

		mode = 5;
		subject = 0;
		subIndex = -1;
		menuCursor = 1;
		tick(Game.PAUSE / 2);

		mode = 6;

		for (byte i = 1; i <= unitCount; ++i)
			if (units[i].side == 2 && units[i].alive
					&& units[i].col > 0 && units[i].row > 0
					&& units[i].status >= 0) {
				planUnitTurn(i);
				units[i].acted = true;
			}

	}

	/**
	 * Runs every trigger against the current state, then returns to map mode and pauses one frame.
	 */
	public void refresh() {
		{
			for (byte i = 0; i < triggerCount; ++i)
				triggers[i].run(this);
		}

		mode = 0;
		tick(Game.FRAME);
	}

	byte[][] terrainGrid;
	byte[][] objectGrid;
	byte viewSize = 6;
	byte tileSize = 20;
	byte boardOffset = 4;

	// Returns false when the save fails; what it wrote is then deleted.
	boolean saveGame() {
		RecordStore rs = null;
		boolean saved = false;
		// Any old store is removed first so the five records get ids 1 to 5 in the order
		// restoreSave reads them.
		try {
			RecordStore.deleteRecordStore("CaoCaoSave");
		} catch (Exception recordstoreexception) {
		}
		try {
			rs = RecordStore.openRecordStore("CaoCaoSave", true);

			// Record 1 layout: 0 level, 1 to 20 unlock flags, 21 to 33 item flags, 34 to 37 score
			// big-endian, 38 and 39 map width and height.
			byte[] temp = new byte[40];
			temp[0] = level;

			for (byte i = 1; i <= 20; ++i)
				temp[i] = (byte) (unlockedFlags[i] ? 1 : 0);
			for (byte i = 1; i <= 13; ++i)
				temp[i + 20] = Resources.flags[i];
			temp[20 + 14] = (byte) (data.score >> 24 & 0xff);
			temp[20 + 15] = (byte) (data.score >> 16 & 0xff);
			temp[20 + 16] = (byte) (data.score >> 8 & 0xff);
			temp[20 + 17] = (byte) (data.score & 0xff);
			temp[20 + 18] = mapWidth;
			temp[20 + 19] = mapHeight;
			rs.addRecord(temp, 0, 40);
			temp = null;

			// Records 2 and 3 share one buffer, terrain then objects, both column-major.
			temp = new byte[mapWidth * mapHeight];
			for (byte i = 1; i <= mapWidth; ++i)
				for (byte j = 1; j <= mapHeight; ++j)
					temp[(i - 1) * mapHeight + j - 1] = terrainGrid[i][j];
			rs.addRecord(temp, 0, mapWidth * mapHeight);
			for (byte i = 1; i <= mapWidth; ++i)
				for (byte j = 1; j <= mapHeight; ++j)
					temp[(i - 1) * mapHeight + j - 1] = objectGrid[i][j];
			rs.addRecord(temp, 0, mapWidth * mapHeight);
			temp = null;
			System.gc();

			// Offsets 0 to 2, 4 and 5 of each 21-byte entry stay zero; HP 345 is stored as 3 and
			// 45.
			temp = new byte[21 * unitCount];
			for (byte i = 1; i <= unitCount; ++i) {
				temp[(i - 1) * 21 + 3] = units[i].level;
				temp[(i - 1) * 21 + 6] = units[i].aiMode;
				temp[(i - 1) * 21 + 7] = units[i].target;
				temp[(i - 1) * 21 + 8] = units[i].rangeX1;
				temp[(i - 1) * 21 + 9] = units[i].rangeY1;
				temp[(i - 1) * 21 + 10] = units[i].rangeX2;
				temp[(i - 1) * 21 + 11] = units[i].rangeY2;
				temp[(i - 1) * 21 + 12] = units[i].col;
				temp[(i - 1) * 21 + 13] = units[i].row;
				temp[(i - 1) * 21 + 14] = (byte) (units[i].hp / 100);
				temp[(i - 1) * 21 + 15] = (byte) (units[i].hp % 100);
				temp[(i - 1) * 21 + 16] = (byte) (units[i].mp / 100);
				temp[(i - 1) * 21 + 17] = (byte) (units[i].mp % 100);
				temp[(i - 1) * 21 + 18] = units[i].status;
				temp[(i - 1) * 21 + 19] = (byte) (units[i].alive ? 1 : 0);
				temp[(i - 1) * 21 + 20] = (byte) (units[i].acted ? 1 : 0);
			}
			rs.addRecord(temp, 0, 21 * unitCount);
			temp = null;

			temp = new byte[triggerCount];
			for (int i = 0; i < triggerCount; ++i)
				temp[i] = (byte) (triggers[i].active ? 1 : 0);
			rs.addRecord(temp, 0, triggerCount);
			saved = true;
		} catch (Exception e) {
		} finally {
			// Closing, reopening, and deleting the store after a failure all sit in one try, so
			// any of their errors is ignored.
			try {
				rs.closeRecordStore();
				RecordStore.openRecordStore("CaoCaoSave", false)
						.closeRecordStore();
				if (!saved)
					RecordStore.deleteRecordStore("CaoCaoSave");
			} catch (Exception e) {
			}
			rs = null;
			System.gc();
		}
		return saved;
	}

	/**
	 * Entry ids start at 1; paint shows entry 4 in mode 14 and entry 5 in mode 15.
	 */
	String getText(int id) {
		return text.substring(stringStarts[id], stringEnds[id]);
	}

	byte subject;
	byte subIndex;
	String popupText;
	int textColor;

	/**
	 * Shows message over unit subjectId for five short pauses, lowering subIndex from 5 to 1 so
	 * drawDamageNumber draws it 15 then down to 3 pixels below its base, rising; subject and
	 * subIndex are restored afterwards and mode is left at 6.
	 */
	void showFloatingText(String message, byte subjectId, int color) {
		mode = 10;
		byte s0 = subject;
		byte s1 = subIndex;
		subject = subjectId;
		subIndex = 5;
		popupText = message;
		textColor = color;
		for (; subIndex > 0; --subIndex)
			tick(Game.STEP * 2 / 3);
		subject = s0;
		subIndex = s1;
		mode = 6;
	}

	byte moveOriginX;
	byte moveOriginY;

	byte menuCursor = 0;
	/**
	 * Handles one key press by mode: 0 browses the map, 1 picks a destination, 2 picks a target
	 * for the skill in subject, 3 is the main menu, 4 the action menu, 8 the skill list, 9 the
	 * item grid, 12 the save prompt, 14 and 15 the two message screens. The negative codes are
	 * handled alongside number keys 2, 4, 6, 8 and 5, and whenever the result is map mode the
	 * triggers run.
	 */
	void handleMenu(int key) {
		byte cursor = unitGrid[cursorX][cursorY];

		switch (mode) {

		case 0:
			switch (key) {
			case -2:
			case Canvas.KEY_NUM8:
				if (cursorY < mapHeight)
					++cursorY;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (cursorY > 1)
					--cursorY;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (cursorX > 1)
					--cursorX;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				if (cursorX < mapWidth)
					++cursorX;
				break;
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				// An empty cell opens the main menu with its first item skipped (subject 1); a
				// unit that cannot move now opens it with that item available; a ready side 1 unit
				// gets its movement range and enters mode 1.
				if (cursor == 0) {
					mode = 3;
					subject = 1;
					menuCursor = 2;
				} else if (units[cursor].acted || units[cursor].status < 0
						|| units[cursor].side != 1) {
					selectedUnit = unitGrid[cursorX][cursorY];
					mode = 3;

					subject = 2;
					menuCursor = 1;
				} else {
					selectedUnit = cursor;

					computePathDistances();
					mode = 1;
				}
				break;
			case -7:
				if (cursor == 0) {
					selectedUnit = unitGrid[cursorX][cursorY];
					mode = 3;
					subject = 1;
					menuCursor = 2;
				} else {
					selectedUnit = unitGrid[cursorX][cursorY];
					mode = 3;
					subject = 2;
					menuCursor = 1;
				}
				break;
			// The star key jumps the cursor to the next ready unit.
			case Canvas.KEY_STAR:
				byte u = findNextReadyUnit(selectedUnit);
				if (u != selectedUnit) {
					mode = 6;
					moveCursorTo(units[u].col, units[u].row);
					mode = 0;
					selectedUnit = u;
				}
				break;
			}
			break;

		case 1:
			switch (key) {
			case -2:
			case Canvas.KEY_NUM8:
				if (cursorY < mapHeight)
					++cursorY;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (cursorY > 1)
					--cursorY;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (cursorX > 1)
					--cursorX;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				if (cursorX < mapWidth)
					++cursorX;
				break;
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				// The cursor is converted into the distance window; cells outside it or beyond
				// moveRange are ignored.
				byte destX = (byte) (cursorX - units[selectedUnit].col + 7);
				byte destY = (byte) (cursorY - units[selectedUnit].row + 7);
				if (destX >= 0 && destY >= 0 && destX < 15
						&& destY < 2 * 7 + 1) {
					// Only an empty reachable cell is a destination; the origin is remembered so
					// the back key in mode 4 can undo the move, and subIndex 1 with attackPending
					// marks that the unit has moved. Choosing the unit's own cell opens the same
					// menu without moving.
					if (distance[destX][destY] <= units[selectedUnit]
							.moveRange() && cursor == 0) {
						mode = 6;
						moveOriginX = units[selectedUnit].col;
						moveOriginY = units[selectedUnit].row;
						placeUnit(selectedUnit, cursorX, cursorY);
						subIndex = 1;
						attackPending = true;
						mode = 4;
						menuCursor = 1;
					}
					if (cursor == selectedUnit) {
						subIndex = 0;
						attackPending = false;
						mode = 4;
						menuCursor = 1;
					}
				}
				break;
			case -7:
				mode = 6;
				moveCursorTo(units[selectedUnit].col, units[selectedUnit].row);
				mode = 0;
				break;
			}
			break;

		case 2:
			switch (key) {
			case -2:
			case Canvas.KEY_NUM8:
				if (cursorY < mapHeight)
					++cursorY;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (cursorY > 1)
					--cursorY;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (cursorX > 1)
					--cursorX;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				if (cursorX < mapWidth)
					++cursorX;
				break;
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				// subject holds the skill id and distance its range from markSkillRange; offensive
				// skills need a target side one away from 1, supportive skills one away from 2.
				byte destX = (byte) (cursorX - units[selectedUnit].col + 7);
				byte destY = (byte) (cursorY - units[selectedUnit].row + 7);
				if (destX >= 0 && destY >= 0 && destX < 15
						&& destY < 2 * 7 + 1) {
					if (distance[destX][destY] < units[selectedUnit]
							.moveRange() && Math.abs(units[cursor].side - (data.skills[subject].offensive ? 1 : 2)) == 1) {
						mode = 6;
						attack(units[selectedUnit], units[cursor],
								data.skills[subject]);
						// Basic attacks, subject 10 or less, draw a counterattack from a surviving
						// defender, and every action by unit 1 earns 2 experience.
						if (subject <= 10)
							if (units[cursor].alive)
								attack(units[cursor],
										units[selectedUnit], data.skills[units[cursor].type.troopClass + 10]);
						if (selectedUnit == 1)
							gainExp(2);

						// After acting, the cursor moves to the next ready unit, and when no side
						// 1 unit can still act the computer sides move and a new round begins.
						units[selectedUnit].acted = true;
						byte u = findNextReadyUnit(selectedUnit);
						if (u != selectedUnit) {
							mode = 6;
							moveCursorTo(units[u].col, units[u].row);
							mode = 0;
						}
						boolean hasNext = false;
						for (byte z = 1; z <= unitCount; ++z)
							hasNext = hasNext
									|| (units[z].side == 1
											&& units[z].col > 0
											&& units[z].row > 0
											&& units[z].alive
											&& !units[z].acted && units[z].status >= 0);

						if (!hasNext) {
							runAiTurn();
							advanceTurn();
						}
						mode = 0;
					}
				}
				break;
			case -7:
				cursorX = units[selectedUnit].col;
				cursorY = units[selectedUnit].row;
				// subIndex records where the skill came from: 0 or less is the action menu
				// (negating it restores mode 4's subIndex), above 10 the item grid at slot
				// subIndex - 10, otherwise the skill list slot.
				if (subIndex <= 0) {
					mode = 4;
					subIndex = (byte) (-subIndex);
					menuCursor = 1;
				} else if (subIndex > 10) {
					mode = 9;
					menuCursor = (byte) (subIndex - 10);
				} else {
					mode = 8;
					menuCursor = subIndex;
				}
				break;
			}
			break;

		case 3:
			switch (key) {
			case -1:
			case Canvas.KEY_NUM2:
				--menuCursor;
				// With subject 1 the first item is skipped in both directions.
				if (menuCursor == 0) {
					menuCursor = 4;
				}
				if (menuCursor == 1 && subject == 1) {
					menuCursor = 4;
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				++menuCursor;
				if (menuCursor == 5)
					menuCursor = 1;
				if (menuCursor == 1 && subject == 1) {
					menuCursor = 2;
				}
				break;
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				switch (menuCursor) {

				// Items 1 and 2 hand over to engine states 16 and 12, item 3 ends the round at
				// once, and item 4 opens the save prompt.
				case 1:
					mode = 0;
					if (engine.state == 50)
						engine.state = 16;
					break;
				case 2:
					mode = 0;
					if (engine.state == 50) {
						engine.state = 12;
						engine.cursor = (byte) (units[1].row - 9);
					}
					break;
				case 3:
					runAiTurn();
					advanceTurn();
					mode = 0;
					break;

				case 4:
					mode = 12;

					menuCursor = 1;
					break;
				}
				break;
			case -7:
				mode = 0;
				break;
			}
			break;

		case 4:
			switch (key) {
			case -1:
			case Canvas.KEY_NUM2:
				--menuCursor;
				// Skill and item entries are skipped when the unit has no skills or
				// data.hasProgress is false; the checks run in an order that keeps the cursor
				// moving in the pressed direction.
				if (menuCursor <= 0)
					menuCursor = 4;
				if (menuCursor == 3 && !data.hasProgress)
					--menuCursor;
				if (menuCursor == 2 && units[selectedUnit].skillCount <= 0)
					--menuCursor;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				++menuCursor;
				if (menuCursor >= 5)
					menuCursor = 1;
				if (menuCursor == 2 && units[selectedUnit].skillCount <= 0)
					++menuCursor;
				if (menuCursor == 3 && !data.hasProgress)
					++menuCursor;
				break;
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				switch (menuCursor) {

				case 1:
					// The basic attack is the skill with the troop class's id; negating subIndex
					// lets the back key in mode 2 restore it.
					mode = 2;

					subject = units[selectedUnit].type.troopClass;
					subIndex = (byte) (-subIndex);
					markSkillRange(subject);
					break;
				case 4:
					mode = 0;

					// Resting marks the unit as acted; the block then ends the turn as a completed
					// attack does.
					units[selectedUnit].acted = true;
					refresh();
					{
						byte next = findNextReadyUnit(selectedUnit);
						if (next != selectedUnit) {
							mode = 6;
							moveCursorTo(units[next].col, units[next].row);
							mode = 0;
						}
						boolean hasNext = false;
						for (byte z = 1; z <= unitCount; ++z)
							hasNext = hasNext
									|| (units[z].side == 1
											&& !units[z].acted
											&& units[z].status >= 0
											&& units[z].col > 0
											&& units[z].row > 0 && units[z].alive);

						if (!hasNext) {
							runAiTurn();
							advanceTurn();
						}
						break;
					}

				case 2:
					mode = 8;

					menuCursor = 1;
					break;
				case 3:
					mode = 9;

					menuCursor = 1;
					break;
				}
				break;
			case -7:
				// After a move, the back key puts the unit straight back on its origin without
				// walking.
				if (subIndex == 1) {
					unitGrid[moveOriginX][moveOriginY] = selectedUnit;
					unitGrid[units[selectedUnit].col][units[selectedUnit].row] = 0;
					units[selectedUnit].col = moveOriginX;
					units[selectedUnit].row = moveOriginY;
					moveCursorTo(units[selectedUnit].col,
							units[selectedUnit].row);
				}

				mode = 0;
				break;
			}
			break;

		case 8:
			switch (key) {
			case -2:
			case Canvas.KEY_NUM8:
				++menuCursor;
				if (menuCursor == units[selectedUnit].skillCount + 1)
					menuCursor = 1;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				--menuCursor;
				if (menuCursor == 0)
					menuCursor = units[selectedUnit].skillCount;
				break;
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				// Unaffordable skills cannot be chosen; subIndex keeps the slot for the back key.
				if (data.skills[units[selectedUnit].skills[menuCursor]].cost > units[selectedUnit].mp)
					break;
				mode = 2;

				subject = units[selectedUnit].skills[menuCursor];
				subIndex = menuCursor;
				markSkillRange(subject);
				break;
			case -7:
				// Back returns to the action menu on its second item, restoring subIndex from
				// attackPending so a later back still undoes a move.
				mode = 4;
				menuCursor = 2;
				subIndex = (byte) (attackPending ? 1 : 0);
				break;
			}
			break;

		case 9:
			switch (key) {
			case -4:
			case Canvas.KEY_NUM6:
				// Slots 1 to 4 form the left column and 5 to 8 the right; left and right jump by 4
				// with wrap-around, so 7 moved right becomes 3.
				menuCursor += 4;
				if (menuCursor > 8)
					menuCursor -= 8;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				menuCursor -= 4;
				if (menuCursor <= 0)
					menuCursor += 8;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				++menuCursor;
				if (menuCursor == 9)
					menuCursor = 1;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				--menuCursor;
				if (menuCursor == 0)
					menuCursor = 8;
				break;

			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				// An item with no count left cannot be used; slot n uses skill 20 + n.
				if (Resources.flags[menuCursor] <= 0)
					break;
				mode = 2;

				subject = (byte) (20 + menuCursor);
				subIndex = (byte) (10 + menuCursor);
				markSkillRange(subject);
				break;
			case -7:
				mode = 4;
				menuCursor = 3;
				subIndex = (byte) (attackPending ? 1 : 0);
				break;
			}
			break;
		case 12:
			switch (key) {
			case -4:
			case Canvas.KEY_NUM6:
				menuCursor = 2;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				menuCursor = 1;
				break;
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				// Choosing to save ends the battle only when saving succeeds; choosing not to save
				// ends it straight away.
				if (menuCursor == 1 && !saveGame()) {
					mode = 0;
					break;
				}
				endBattle(2);
				break;
			case -7:
				mode = 0;
				break;
			}
			break;
		case 14:
			switch (key) {
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				// Dismissing the message fades the map in, runs the triggers with subject 80,
				// shows the first turn banner and leaves the cursor on unit 1 with nothing
				// selected.
				cursorX = units[1].col;
				cursorY = units[1].row;

				mode = 11;
				for (subject = 8; subject >= 0; --subject)
					tick(Game.STEP / 3);

				subject = 80;
				refresh();

				mode = 5;

				subject = 0;
				subIndex = 0;
				menuCursor = 1;
				tick(Game.PAUSE / 2);
				mode = 0;

				cursorX = units[1].col;
				cursorY = units[1].row;
				selectedUnit = 0;
				tick(Game.FRAME);
				break;
			}
			break;
		case 15:
			switch (key) {
			case -5:
			case -6:
			case -7:
			case Canvas.KEY_NUM5:
				// Leaves for engine state 2 only from the battle state; the engine cursor is set
				// to 1 either way.
				if (engine.state == 50)
					engine.state = 2;
				engine.cursor = 1;
				break;
			}
			break;
		}
		if (mode == 0)
			refresh();
	}

	/**
	 * Draws the map and units for every mode below 13, highlighting the movement range in mode 1
	 * and the skill range in mode 2, then the overlay for the current mode; modes 13 to 15 fill
	 * the screen themselves. Light 0 is set to 100 on every paint, and any exception from that is
	 * ignored.
	 */
	public void paint(Graphics g) {
		if (mode < 13) {
			drawMap(g,
					mode == 1 ? (byte) 1 : (mode == 2 ? (byte) 2 : (byte) 0));
			drawUnits(g, (dirty) ? (byte) (2) : (byte) (1));
			dirty = true;
		}
		switch (mode) {
		case 0:
			drawUnitInfo(g);
			drawCursor(g);
			g.setColor(0);
			break;
		case 1:
			drawCursor(g);
			break;
		case 5:
			drawDialog(g);
			break;
		case 2:
			drawUnitInfo(g);
			drawCursor(g);
			drawHpBars(g);
			break;
		case 4:
			drawActionMenu(g);
			break;
		case 3:
			drawMainMenu(g);
			break;
		case 6:
			drawCursor(g);
			break;
		case 8:
			drawUnitInfo(g);
			drawSkillMenu(g);
			break;
		case 9:
			drawUnitInfo(g);

			drawItemMenu(g);
			break;
		case 10:
			drawDamageNumber(g);
			break;
		case 11:
			drawWipe(g);
			break;
		case 12:
			drawSaveDialog(g);
			break;
		case 13:
			drawLoadingBar(g);
			break;
		case 14:
			drawMessage(g, 4);
			break;
		case 15:
			drawMessage(g, 5);
			break;
		}

		try {
			DeviceControl.setLights(0, 100);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the save prompt centred on the 128 pixel screen: a 72 by 56 box tiled with 8 pixel
	 * background images, two option boxes 32 pixels apart, and the one at menuCursor filled.
	 */
	void drawSaveDialog(Graphics g) {
		int height = 56;
		int width = 72;
		for (byte i = 0; i < width / 8; ++i)
			for (byte j = 0; j < height / 8; ++j)
				g.drawImage(data.backgroundImage, 128 / 2 - width / 2 + i
						* 8, 128 / 2 - height / 2 + j * 8, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 255);
		g.drawRect(128 / 2 - width / 2, 128 / 2 - height / 2, width, height);
		g.drawRect(128 / 2 - width / 2 + 8, 128 / 2 - height / 2 + 32,
				24, 16);
		g.drawRect(128 / 2 - width / 2 + 8 + 32, 128 / 2 - height / 2 + 32,
				24, 16);
		g.drawImage(data.itemImages[5], 128 / 2 - width / 2 + 4, 128
				/ 2 - height / 2 + 8, Graphics.TOP | Graphics.LEFT);
		g.setColor(64, 0, 192);
		g.fillRect(128 / 2 - width / 2 + 8 + (menuCursor - 1)
				* 32 + 1, 128 / 2 - height / 2 + 32 + 1, 23, 15);
		g.setColor(255, 255, 0);
		g.setFont(GameCanvas.font);
		g.drawString("存盘吗？", 128 / 2 - width / 2 + 24, 128 / 2 - height / 2 + 10,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString("是", 128 / 2 - width / 2 + 20, 128 / 2 - height / 2 + 35, Graphics.TOP | Graphics.HCENTER);
		g.drawString("否", 128 / 2 - width / 2 + 20 + 32, 128 / 2 - height / 2 + 35,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the name, HP bar and MP bar of the unit under the cursor, at the bottom of the screen
	 * when the cursor is in the upper half of the view and at the top otherwise; an empty cell
	 * draws nothing.
	 */
	void drawUnitInfo(Graphics g) {
		if (unitGrid[cursorX][cursorY] <= 0)
			return;
		int height = 16;
		int width = 114;
		int x = 7;
		byte y = (cursorY - viewY < viewSize / 2) ? (byte) (128 - 7 - height) : 7;
		for (byte i = 0; i <= 13; ++i)
			for (byte j = 0; j <= 1; ++j)
				g.drawImage(data.backgroundImage, i * 8 + x + 1, j
						* 8 + y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 192);
		g.drawRect(x, y, width - 1, height);
		g.setFont(GameCanvas.font);
		g.setColor(255, 255, 255);
		// Shorter names are indented, 12 pixels for two characters and 6 for three.
		int offset = (units[unitGrid[cursorX][cursorY]].type.name.length == 2 ? 12
				: (units[unitGrid[cursorX][cursorY]].type.name.length == 3 ? 6
						: 0));
		units[unitGrid[cursorX][cursorY]]
				.drawName(2 + x + offset, y + 3, g, false);

		g.setColor(255, 32, 32);
		// Bars are 60 pixels at full value and rounded to the nearest pixel when the doubled
		// remainder exceeds maxHp, so 5 of 7 HP gives 300/7 = 42, rounded up to 43; the width is
		// capped at 60.
		byte barWidth = (byte) (units[unitGrid[cursorX][cursorY]].hp * 20 * 3 / units[unitGrid[cursorX][cursorY]].maxHp);
		if ((units[unitGrid[cursorX][cursorY]].hp * 20 * 3)
				% units[unitGrid[cursorX][cursorY]].maxHp * 2 > units[unitGrid[cursorX][cursorY]].maxHp)
			++barWidth;
		if (barWidth > 20 * 3)
			barWidth = 20 * 3;
		g.fillRect(x + 51, y + 3, barWidth, 4);
		// One-pixel caps sit at the bar's right end and, when the value is positive, at its left
		// end.
		g.fillRect(x + 51 + barWidth, y + 4, 1, 2);
		if (units[unitGrid[cursorX][cursorY]].hp > 0)
			g.fillRect(x + 50, y + 4, 1, 2);

		g.setColor(32, 32, 255);
		barWidth = (byte) (units[unitGrid[cursorX][cursorY]].mp * 20 * 3 / units[unitGrid[cursorX][cursorY]].maxMp);
		if ((units[unitGrid[cursorX][cursorY]].mp * 20 * 3)
				% units[unitGrid[cursorX][cursorY]].maxMp * 2 > units[unitGrid[cursorX][cursorY]].maxMp)
			++barWidth;
		if (barWidth > 20 * 3)
			barWidth = 20 * 3;
		g.fillRect(x + 51, y + 10, barWidth, 4);
		g.fillRect(x + 51 + barWidth, y + 11, 1, 2);
		if (units[unitGrid[cursorX][cursorY]].mp > 0)
			g.fillRect(x + 50, y + 11, 1, 2);
	}

	/**
	 * Draws the green tile image on the cursor cell, relative to the view origin drawMap set.
	 */
	void drawCursor(Graphics g) {
		g
				.drawImage(data.tileGreen, boardOffset + tileSize
						* (cursorX - viewX), boardOffset + tileSize
						* (cursorY - viewY), Graphics.TOP | Graphics.LEFT);
	}

	boolean attackPending;

	/**
	 * Draws each living unit in the view with its card and status; the overlay code is 1, doubled
	 * on base tile 7 with object 9 or 10 and tripled when the unit has acted, giving 1, 2, 3 or 6.
	 */
	void drawUnits(Graphics g, byte mode) {
		for (byte i = 0; i < viewSize; ++i)
			for (byte j = 0; j < viewSize; ++j)
				if (unitGrid[viewX + i][viewY + j] > 0
						&& units[unitGrid[viewX + i][viewY + j]].alive) {
					byte overlay = 1;
					if (terrainGrid[viewX + i][viewY + j] == 7
							&& (objectGrid[viewX + i][viewY + j] == 9 || objectGrid[viewX
									+ i][viewY + j] == 10))
						overlay *= 2;
					if (units[unitGrid[viewX + i][viewY + j]].acted)
						overlay *= 3;
					data.drawCard(g, units[unitGrid[viewX + i][viewY + j]].portrait, overlay, boardOffset
							+ tileSize * i, boardOffset + tileSize
							* j);
					data.drawStatus(g, units[unitGrid[viewX + i][viewY + j]].status,
							boardOffset + tileSize * i, boardOffset
									+ tileSize
									* j);
				}
	}

	/**
	 * Draws an 18 pixel HP bar along the top of each living unit's cell, red over black, with the
	 * same rounding as drawUnitInfo.
	 */
	void drawHpBars(Graphics g) {
		for (byte i = 0; i < viewSize; ++i)
			for (byte j = 0; j < viewSize; ++j)
				if (unitGrid[viewX + i][viewY + j] > 0
						&& units[unitGrid[viewX + i][viewY + j]].alive) {
					byte width = (byte) (units[unitGrid[viewX + i][viewY + j]].hp
							* (20 - 2) / units[unitGrid[viewX + i][viewY + j]].maxHp);
					if ((units[unitGrid[viewX + i][viewY + j]].hp * (20 - 2))
							% units[unitGrid[viewX + i][viewY + j]].maxHp * 2 > units[unitGrid[viewX
							+ i][viewY + j]].maxHp)
						++width;
					if (width > 20 - 2)
						width = 20 - 2;
					g.setColor(0, 0, 0);
					g.fillRect(boardOffset + tileSize * i
							+ 1, boardOffset + tileSize * j, (20 - 2), 2);
					g.setColor(255, 0, 0);
					g
							.fillRect(boardOffset + tileSize * i + 1,
									boardOffset + tileSize * j, width, 2);
				}
	}

	/**
	 * Places the 6 by 6 view with the cursor near its centre, clamped to the map: on a 20 column
	 * map a cursor at column 19 gives 16, pulled back to 15 so the last column shown is 20. It
	 * then draws the background border and each tile, passing mode to drawTile only for cells
	 * inside the distance window within moveRange.
	 */
	void drawMap(Graphics g, byte mode) {
		viewX = (byte) (cursorX - viewSize / 2);
		viewY = (byte) (cursorY - viewSize / 2);
		if (viewX < 1)
			viewX = 1;
		if (viewY < 1)
			viewY = 1;
		if (viewX + viewSize - 1 > mapWidth)
			viewX = (byte) (mapWidth + 1 - viewSize);
		if (viewY + viewSize - 1 > mapHeight)
			viewY = (byte) (mapHeight + 1 - viewSize);
		for (byte i = 0; i < 16; ++i) {
			g.drawImage(data.backgroundImage, 0, i * 8, Graphics.TOP | Graphics.LEFT);
			g.drawImage(data.backgroundImage, i * 8, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(data.backgroundImage, 128 - 8, i * 8, Graphics.TOP | Graphics.LEFT);
			g.drawImage(data.backgroundImage, i * 8, 128 - 8, Graphics.TOP | Graphics.LEFT);
		}
		for (byte x = 0; x < viewSize; ++x)
			for (byte y = 0; y < viewSize; ++y) {
				boolean inRange = true;
				if (mode == 0)
					inRange = false;
				else {
					byte distX = (byte) (viewX + x - units[selectedUnit].col + 7);
					byte distY = (byte) (viewY + y - units[selectedUnit].row + 7);
					if (distX < 0 || distY < 0 || distX >= 15
							|| distY >= 2 * 7 + 1)
						inRange = false;
					else
						inRange = distance[distX][distY] <= units[selectedUnit]
								.moveRange();
				}
				data.drawTile(g, terrainGrid[viewX + x][viewY
						+ y], objectGrid[viewX + x][viewY + y], (inRange ? mode
						: (byte) 0), boardOffset + tileSize * x, boardOffset
						+ tileSize * y);
			}
	}

	/**
	 * Opens at the centre of the cursor cell and moves left or up by its own size when it would
	 * cross the 128 pixel edge; unavailable entries are drawn again in grey and the chosen one
	 * last in yellow.
	 */
	void drawActionMenu(Graphics g) {
		String[] options = { "攻击", "技能", "物品", "休息" };

		int height = 1 + 15 * 4;
		int width = 2 + 30;
		int left = (cursorX - viewX) * tileSize + boardOffset + tileSize
				/ 2;
		int top = (cursorY - viewY) * tileSize + boardOffset + tileSize
				/ 2;
		if (left + width > 128)
			left -= width;
		if (top + height > 128)
			top -= height;
		g.setColor(0, 0, 0);
		g.fillRect(left, top, width - 1, height - 1);
		g.setColor(0, 0, 255);
		g.drawRect(left, top, width - 1, height - 1);
		g.drawLine(left, top + 15, left + width - 1, top + 15);
		g
				.drawLine(left, top + 15 * 2, left + width - 1, top + 15
						* 2);
		g
				.drawLine(left, top + 15 * 3, left + width - 1, top + 15
						* 3);
		if (menuCursor > 0) {
			g.setColor(0, 0, 154);
			g.fillRect(left + 1, top + 15 * (menuCursor - 1) + 1,
					width - 2, 15 - 1);
		}
		g.setFont(GameCanvas.font);
		g.setColor(255, 255, 255);
		for (byte i = 0; i <= 3; ++i)
			g.drawString(options[i], left + 2 + 2, top + 2 + 15 * i, Graphics.TOP | Graphics.LEFT);
		g.setColor(128, 128, 128);
		if (!data.hasProgress)
			g.drawString(options[2], left + 2 + 2, top + 2 + 15 * 2, Graphics.TOP | Graphics.LEFT);
		if (units[selectedUnit].skillCount <= 0)
			g.drawString(options[1], left + 2 + 2, top + 2 + 15, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 0);
		g.drawString(options[menuCursor - 1], left + 2 + 2, top + 2 + 15
				* (menuCursor - 1), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same layout as the action menu, 56 pixels wide; the first entry is grey when subject is 1,
	 * matching the entry handleMenu skips.
	 */
	void drawMainMenu(Graphics g) {
		String[] options = { "人物属性", "战役信息", "结束回合", "退出战役" };

		int height = 1 + 15 * 4;
		int width = 56;
		int left = (cursorX - viewX) * tileSize + boardOffset + tileSize
				/ 2;
		int top = (cursorY - viewY) * tileSize + boardOffset + tileSize
				/ 2;
		if (left + width > 128)
			left -= width;
		if (top + height > 128)
			top -= height;
		g.setColor(0, 0, 0);
		g.fillRect(left, top, width - 1, height - 1);
		g.setColor(0, 0, 255);
		g.drawRect(left, top, width - 1, height - 1);
		g.drawLine(left, top + 15, left + width - 1, top + 15);
		g
				.drawLine(left, top + 15 * 2, left + width - 1, top + 15
						* 2);
		g
				.drawLine(left, top + 15 * 3, left + width - 1, top + 15
						* 3);
		if (menuCursor > 0) {
			g.setColor(0, 0, 154);
			g.fillRect(left + 1, top + 15 * (menuCursor - 1) + 1,
					width - 2, 15 - 1);
		}
		g.setFont(GameCanvas.font);
		g.setColor(255, 255, 255);
		for (byte i = 0; i <= 3; ++i)
			g.drawString(options[i], left + 2 + 2, top + 2 + 15 * i, Graphics.TOP | Graphics.LEFT);
		g.setColor(128, 128, 128);
		if (subject == 1)
			g.drawString(options[0], left + 2 + 2, top + 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 0);
		g.drawString(options[menuCursor - 1], left + 2 + 2, top + 2 + 15
				* (menuCursor - 1), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Lists each skill with its cost, kept at least 6 pixels from the top and left edges; entries
	 * the unit cannot afford are grey.
	 */
	void drawSkillMenu(Graphics g) {
		byte menuCount = units[selectedUnit].skillCount;
		String[] options = new String[menuCount + 1];
		for (byte i = 1; i <= menuCount; ++i)
			options[i] = data.skills[units[selectedUnit].skills[i]].name() + " "
					+ String.valueOf(data.skills[units[selectedUnit].skills[i]].cost);

		byte height = (byte) (1 + menuCount * 15);
		int width = 2 + 30 + 6 * 6;
		int left = (cursorX - viewX) * tileSize + boardOffset + tileSize
				/ 2;
		int top = (cursorY - viewY) * tileSize + boardOffset + tileSize
				/ 2;
		if (left + width > 128)
			left -= width;
		if (left < 6)
			left = 6;
		if (top + height > 128)
			top -= height;
		if (top < 6)
			top = 6;
		g.setColor(0, 0, 0);
		g.fillRect(left, top, width - 1, height - 1);
		g.setColor(0, 0, 255);
		g.drawRect(left, top, width - 1, height - 1);
		for (byte i = 2; i <= menuCount; ++i)
			g.drawLine(left, top + (i - 1) * 15, left + width - 1, top
					+ (i - 1) * 15);
		if (menuCursor > 0) {
			g.setColor(0, 0, 154);
			g.fillRect(left + 1, top + 15 * (menuCursor - 1) + 1,
					width - 2, 15 - 1);
		}
		g.setFont(GameCanvas.font);
		for (byte i = 1; i <= menuCount; ++i) {
			if (data.skills[units[selectedUnit].skills[i]].cost > units[selectedUnit].mp)
				g.setColor(128, 128, 128);
			else if (menuCursor == i)
				g.setColor(255, 255, 0);
			else
				g.setColor(255, 255, 255);
			g.drawString(options[i], left + 2, top + 2 + 15 * (i - 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shows the eight items, named from skills 21 to 28 with counts from Resources.flags, in two
	 * columns of four at a fixed place; empty items are grey.
	 */
	void drawItemMenu(Graphics g) {
		String[] options = new String[8 + 1];
		for (byte i = 1; i <= 8; ++i)
			options[i] = data.skills[i + 20].name() + " "
					+ String.valueOf(Resources.flags[i]);

		int height = 1 + 4 * 15;
		int width = 89;
		int left = 19;
		int top = 33;
		g.setColor(0, 0, 0);
		g.fillRect(left, top, width - 1, height - 1);
		g.setColor(0, 0, 255);
		g.drawRect(left, top, width - 1, height - 1);

		for (byte i = 2; i <= 4; ++i)
			g.drawLine(left, top + (i - 1) * 15, left + width - 1, top
					+ (i - 1) * 15);
		g
				.drawLine(left + width / 2, top, left + width / 2, top
						+ height - 1);
		if (menuCursor > 0) {
			g.setColor(0, 0, 154);
			if (menuCursor <= 4) {
				g.fillRect(left + 1, top + 15 * (menuCursor - 1) + 1,
						width / 2 - 1, 15 - 1);
			} else {
				g.fillRect(left + width / 2 + 1, top + 15
						* (menuCursor - 4 - 1) + 1, width / 2 - 1, 15 - 1);
			}
		}
		g.setFont(GameCanvas.font);
		for (byte i = 1; i <= 8; ++i) {
			if (Resources.flags[i] == 0)
				g.setColor(128, 128, 128);
			else if (menuCursor == i)
				g.setColor(255, 255, 0);
			else
				g.setColor(255, 255, 255);
			if (i <= 4)
				g.drawString(options[i], left + 2, top + 2 + 15 * (i - 1),
						Graphics.TOP | Graphics.LEFT);
			else
				g.drawString(options[i], left + width / 2 + 2, top + 2 + 15
						* (i - 5), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Blacks out subject + 1 lines of each 8 pixel band, so counting subject up darkens the screen
	 * in stripes and counting down reveals it; from 7 on every line is covered.
	 */
	void drawWipe(Graphics g) {
		g.setColor(0);
		for (byte i = 0; i < 128 / 8; ++i)
			for (byte j = 0; j <= subject; ++j)
				g.drawLine(0, i * 8 + j, 128, i * 8 + j);
	}

	/**
	 * subject is the progress in pixels of the 100 pixel inner bar, and the item image moves along
	 * with it.
	 */
	void drawLoadingBar(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);

		g.setColor(255, 255, 255);
		g.drawRect(13, 60, 101, 11);
		g.setColor(255, 0, 0);
		g.fillRect(14, 61, subject, 10);
		g.drawImage(data.itemImages[2], subject, 73, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Centres text entry subjectId vertically in lines of 9 characters: 20 characters give 3
	 * lines, two full ones centred and the last 2 left-aligned at x 10.
	 */
	void drawMessage(Graphics g, int subjectId) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);
		int lines = (getText(subjectId).length() - 1) / 9 + 1;
		g.setFont(GameCanvas.font);
		g.setColor(255, 255, 255);
		for (int i = 0; i < lines - 1; ++i) {
			g.drawString(getText(subjectId).substring(i * 9, (i + 1) * 9),
					64, i * 15 + (128 - 15 * lines) / 2, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString(getText(subjectId).substring((lines - 1) * 9), 10,
				(lines - 1) * 15 + (128 - 15 * lines) / 2, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Centres popupText over unit subject and moves it down by subIndex times 3; the four black
	 * copies one pixel around it form an outline.
	 */
	void drawDamageNumber(Graphics g) {
		int x = (units[subject].col - viewX) * tileSize + boardOffset
				+ tileSize / 2;
		int y = (units[subject].row - viewY) * tileSize + boardOffset - 5;
		int width = GameCanvas.font.stringWidth(popupText);
		x -= width / 2;
		y += subIndex * 3;
		g.setFont(GameCanvas.font);
		g.setColor(0, 0, 0);
		g.drawString(popupText, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(popupText, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(popupText, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(popupText, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(popupText, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * One flag per slot 1 to 20, saved and restored with the game and copied into achievements by
	 * endBattle.
	 */
	boolean[] unlockedFlags;
	/**
	 * With subject above 0, draws a speech box for unit subject: text entry subIndex is paged 18
	 * characters at a time by menuCursor, as two lines of 9, and the box moves lower when the
	 * cursor is in the top three rows of the view; a page past the end draws nothing. With subject
	 * 0, draws a centred banner titled by entry subIndex or, for 0, -1 and -2, the fixed titles
	 * advanceTurn, runAiTurn and gainExp show.
	 */
	void drawDialog(Graphics g) {

		if (subject > 0) {
			if ((menuCursor - 1) * 18 >= getText(subIndex).length())
				return;

			drawCursor(g);
			int left = 4;
			int right = 128 - 4;
			byte top = 2;
			byte bottom = 41;
			if (cursorY - viewY < 3) {
				top += 64 + 9 + 9;
				bottom += 64 + 9 + 9;
			}
			for (byte i = 0; i <= 14; ++i)
				for (byte j = 0; j <= 4; ++j)
					g.drawImage(data.backgroundImage, i * 8 + left, j
							* 8 + top + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0, 0, 255);
			g.drawRect(left, top, right - left, bottom - top + 2);
			g.setColor(255, 128, 0);
			g.setFont(GameCanvas.font);
			units[subject].drawName(left + 4, 2 + top, g, true);
			byte eol = (byte) ((menuCursor - 1) * 18 + 9);
			if (eol > getText(subIndex).length())
				eol = (byte) getText(subIndex).length();
			String text = getText(subIndex).substring(
					(menuCursor - 1) * 18, eol);
			g.setColor(255, 255, 255);
			g.setFont(GameCanvas.font);
			g.drawString(text, left + 6, 2 + top + 13, Graphics.TOP | Graphics.LEFT);

			if (eol < getText(subIndex).length()) {
				eol = (byte) ((menuCursor - 1) * 18 + 18);
				if (eol > getText(subIndex).length())
					eol = (byte) getText(subIndex).length();
				text = getText(subIndex).substring((menuCursor - 1) * 18
						+ 9, eol);
				g.setColor(255, 255, 255);
				g.drawString(text, left + 6, 2 + top + 13 + 13, Graphics.TOP | Graphics.LEFT);
			}

			return;
		}

		String title;
		if (subIndex > 0)
			title = getText(subIndex);
		else if (subIndex == 0)
			title = "我军行动";
		else if (subIndex == -1)
			title = "敌军行动";
		else
			title = "曹操升级";

		g.setFont(GameCanvas.font);
		// The width is rounded up to a multiple of 8 to fit the background tiles, so a 50 pixel
		// title gives 54 and then 56.
		byte width = (byte) (GameCanvas.font.stringWidth(title) + 4);
		while (width % 8 != 0)
			++width;
		byte left = (byte) (128 / 2 - width / 2);
		byte right = (byte) (left + width - 1);
		int top = 128 / 2 - 8;
		int bottom = 128 / 2 - 8 + 16;

		for (byte i = 0; i <= 1; ++i)
			for (byte j = 0; j < width / 8; ++j)
				g.drawImage(data.backgroundImage, j * 8 + left + 1, i
						* 8 + top, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 255);
		g.drawRect(left, top - 1, right - left + 1, bottom - top + 1);
		g.setColor(255, 255, 255);
		g.drawString(title, 128 / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
	}
}
