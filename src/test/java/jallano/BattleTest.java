/*
 * Builds small Battle boards by hand and checks terrain classification, BFS distances and path
 * finding that route round walls and enemy units, and per-unit movement costs. It also checks
 * parsing of a level file read in short chunks, experience and levelling, turn-start healing and
 * morale steps, and a save and reload round trip. map() gives a 6x6 board with a wall column over
 * TriggerTest.board's units. Tests that need real data boot the emulator and play chapter 0.
 */
package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** Battle: terrain types, distances and paths, the level file, experience, and the save round trip. */
public class BattleTest {

	static Battle map() {
		Battle b = TriggerTest.board();
		b.mapWidth = b.mapHeight = 6;
		// Cells are 1-based with (0,0) meaning off the map, so arrays are sized one past the map;
		// unitGrid and costMap have a further spare column and row.
		b.terrainType = new byte[7][7];
		b.unitGrid = new byte[8][8];
		b.costMap = new byte[8][8];
		b.distance = new byte[15][15];
		for (int y = 1; y <= 5; y++)
			b.terrainType[3][y] = b.terrainTypeOf((byte) 72, (byte) 0);
		// Enemy unit 2's index is marked at (5,5).
		b.unitGrid[5][5] = 2;
		b.units[1].type = new LevelTable();
		// Troop class 1 sets the movement points that computePathDistances checks the step costs
		// against.
		b.units[1].type.troopClass = 1;
		return b;
	}

	@Test
	public void terrainTypes() {
		Battle b = new Battle(null, null);
		assertEquals(0, b.terrainTypeOf((byte) 0, (byte) 0));
		assertEquals(1, b.terrainTypeOf((byte) 0, (byte) 5));
		assertEquals(2, b.terrainTypeOf((byte) 0, (byte) 6));
		assertEquals(3, b.terrainTypeOf((byte) 0, (byte) 7));
		assertEquals("impassable", 5, b.terrainTypeOf((byte) 0, (byte) 9));
		assertEquals("a village", 4, b.terrainTypeOf((byte) 86, (byte) 9));
		assertEquals(2, b.terrainTypeOf((byte) 91, (byte) 0));
		assertEquals("a wall", 5, b.terrainTypeOf((byte) 72, (byte) 0));
		assertEquals(0, b.terrainTypeOf((byte) 84, (byte) 7));
	}

	@Test
	public void distancesAndPathsGoRoundWallsAndFoes() {
		Battle b = map();
		// The wall forces a detour from (2,2) through the gap: 4 steps down, 2 across and 4 up, 10
		// in all.
		assertEquals("round the wall at x 3", 10, b.bfsDistance((byte) 2, (byte) 2, (byte) 4, (byte) 2, (byte) 4, (byte) 2, (byte) 1));
		// For side 1 the start (5,5) holds enemy unit 2, and the result is 100, the unreached
		// value; for side 6 the same search gives 2.
		assertEquals("an enemy blocks its cell", 100, b.bfsDistance((byte) 5, (byte) 5, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 1));
		assertEquals("the same area for side 6, which no unit blocks", 2, b.bfsDistance((byte) 5, (byte) 5, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6));
		assertEquals("a friend does not", 2, b.bfsDistance((byte) 4, (byte) 5, (byte) 5, (byte) 6, (byte) 5, (byte) 6, (byte) 3));
		byte[][] path = b.findPath((byte) 2, (byte) 2, (byte) 4, (byte) 2, (byte) 1);
		// The path has 11 cells: the start plus the 10 steps traced above, ending on the target
		// (4,2).
		assertEquals(11, path.length);
		for (byte[] step : path)
			assertNotEquals(5, b.terrainType[step[0]][step[1]]);
		assertArrayEquals(new byte[] { 4, 2 }, path[10]);
		b.unitGrid[3][6] = 2;
		// With an enemy in the only gap, the path returned has length 2.
		assertEquals("a foe now holds the gap: no way through", 2, b.findPath((byte) 2, (byte) 2, (byte) 4, (byte) 2, (byte) 1).length);
		b.unitGrid[3][6] = 0;

		b.selectedUnit = 1;
		b.computePathDistances();
		// Each plains step costs 3 against 10 points: three steps cost 9, and a fourth would cost
		// 12, so that cell reads 100.
		assertEquals("infantry on plains: 3 a step", 3, b.distance[7][8]);
		assertEquals(9, b.distance[7][10]);
		assertEquals("beyond 10 points", 100, b.distance[7][11]);
		assertEquals("the wall", 100, b.distance[8][7]);
	}

	@Test
	public void levelFileParsesMapUnitsTriggersAndTexts() throws Exception {
		boot();
		Battle b = new Battle(game.data, game);
		game.data.loadResources();
		// As over the network, a read may deliver fewer bytes than asked for.
		try (InputStream in = new FilterInputStream(new FileInputStream("stubs/levels/0.bin")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 5));
			}
		}) {
			// Because each read returns at most 5 bytes, readLevelData passes only if it keeps
			// reading until every field is complete.
			b.readLevelData(in);
		}
		assertEquals(8, b.mapHeight);
		assertEquals(9, b.terrainGrid[3][3]);
		assertEquals(5, b.terrainType[3][3]);
		assertEquals(4, b.terrainType[1][5]);
		assertEquals(10, b.unitCount);
		assertEquals("level 100 is the player's level", game.data.level, b.units[1].level);
		assertEquals("portrait by class and side", 11, b.units[5].portrait);
		assertEquals(5, b.unitGrid[4][5]);
		assertEquals(0, b.unitGrid[0][0]);
		assertEquals(7, b.triggerCount);
		assertEquals(3, b.triggers[1].conditions[1].kind);
		Action script = b.triggers[0].actions[14];
		assertArrayEquals(new byte[] { 4, 6, 3, 1, 8 }, new byte[] { script.kind, script.unit, script.value, script.x, script.tile });
		assertEquals(11, b.stringCount);
		assertEquals("黄巾之乱", b.getText(1));
		assertEquals("黄巾已平！", b.getText(11));
		assertNotNull(game.data.tileImages[86]);
	}

	@Test
	public void experienceLevelsUpAndHalvesLater() throws Exception {
		boot();
		Battle b = playChapter(0);
		Unit cao = b.units[1];
		game.data.score = 90;
		// Score 90 plus 15 reaches level 2: hp comes from hpTable[2], and mp is 30 + 180/20 + 4.
		b.gainExp(15);
		assertEquals(2, cao.level);
		assertEquals(120, cao.maxHp);
		assertEquals("30 + 2*90/20 + 4", 43, cao.maxMp);
		cao.level = 10;
		// At level 10 the gain is halved: 105 + 20/2 = 115.
		b.gainExp(20);
		assertEquals(115, game.data.score);
		cao.level = 20;
		game.data.score = 2990;
		// 2990 + 100 would pass 3000, so the score stops at 3000.
		b.gainExp(100);
		assertEquals("capped", 3000, game.data.score);
	}

	@Test
	public void turnStartHealsOnVillagesAndStepsMorale() throws Exception {
		boot();
		Battle b = playChapter(0);
		// Objects 95 and 86 are put under units 1 and 2, and the turn start heals them by 10 % and
		// 5 % of maxHp; unit 3 stands on neither and keeps 40.
		b.objectGrid[2][7] = 95;
		b.objectGrid[3][7] = 86;
		b.units[1].hp = 50;
		b.units[1].mp = 0;
		b.units[2].hp = 40;
		b.units[3].hp = 40;
		// Each turn start moves morale one step toward 0: 2 becomes 1, and -1 becomes 0.
		b.units[3].status = 2;
		b.units[4].status = -1;
		b.units[1].acted = true;
		Resources.flags[12] = 1;
		b.advanceTurn();
		assertEquals("10 % on 95", 60, b.units[1].hp);
		assertEquals("5 % on 86", 47, b.units[2].hp);
		assertEquals(40, b.units[3].hp);
		assertEquals("flag 12 restores 5 MP to unit 1", 5, b.units[1].mp);
		assertEquals(1, b.units[3].status);
		assertEquals(0, b.units[4].status);
		assertFalse(b.units[1].acted);
	}

	@Test
	public void savedBattleRestoresAsLeft() throws Exception {
		boot();
		Battle b = playChapter(0);
		b.units[2].hp = 77;
		b.units[3].mp = 12;
		b.units[6].status = -2;
		b.units[7].alive = false;
		// The dead unit's cell is cleared by hand, as die would do, and the reload must keep it
		// empty.
		b.unitGrid[6][5] = 0;
		// The object at (2,2) is saved too; after the reload the terrain there is type 4.
		b.objectGrid[2][2] = 95;
		b.unlockedFlags[5] = true;
		game.data.score = 345;
		b.saveGame();

		Battle r = new Battle(game.data, game);
		game.battle = r;
		// Loading 100 with a save present restores the saved battle state checked below.
		r.loadLevel((byte) 100);
		assertEquals(77, r.units[2].hp);
		assertEquals(12, r.units[3].mp);
		assertEquals(-2, r.units[6].status);
		assertFalse(r.units[7].alive);
		assertEquals(0, r.unitGrid[6][5]);
		assertEquals(4, r.terrainType[2][2]);
		assertTrue(r.unlockedFlags[5]);
		assertTrue(r.unlockedFlags[1]);
		assertFalse("the start trigger stays spent", r.triggers[0].active);
		assertEquals(345, game.data.score);
	}
}
