/*
 * Holds one troop type's name, class, attack, defense, intellect, id and five skill ids, plus a
 * shared static HP table.
 */
package jallano;

public class LevelTable {
	char name[];
	byte troopClass;
	byte attack;
	byte defense;
	byte intellect;
	int id;
	byte skillIds[] = new byte[5];
    public static short[] hpTable;

    static {
    	// Entry 0 is 0. Entries 1 to 30 rise by 20, then 25, 30 and 40 per step, and a final step
    	// of 34 ends at 999.
    	LevelTable.hpTable = new short[] { 0,
                100,
                120,
                140,
                160,
                180,
                205,
                230,
                255,
                280,
                305,
                335,
                365,
                395,
                425,
                455,
                485,
                515,
                545,
                575,
                605,
                645,
                685,
                725,
                765,
                805,
                845,
                885,
                925,
                965,
                999 };
    }
}
