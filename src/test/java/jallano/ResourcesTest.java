/*
 * Saves progress with saveData and reads it back through a new Resources, checking the caps
 * applied by updateFlags and saveData and the achievements derived on saving. A save attempted
 * while the phone refuses record stores must leave the stored progress as it was.
 */
package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Resources: the progress record's round trip, its caps and the achievements it derives. */
public class ResourcesTest {

	@Test
	public void progressRoundTripWithCaps() throws Exception {
		boot();
		Resources r = game.data;
		Resources.flags[1] = 120;
		Resources.flags[10] = 5;
		r.updateFlags();
		assertEquals("items are capped at 99", 99, Resources.flags[1]);
		// Flag 10 is kept at 1 at most.
		assertEquals(1, Resources.flags[10]);
		assertTrue(r.hasProgress);
		for (int i = 76; i <= 79; i++)
			r.achievements[i] = true;
		r.score = 5000;
		r.saveData();
		assertEquals(3000, r.score);
		assertTrue("four of 76..80 give achievement 1", r.achievements[1]);
		assertTrue("flag 10 is treasure 96", r.achievements[96]);

		// Zeroing the static flag first shows that the new Resources reloads it from the record.
		Resources.flags[1] = 0;
		Resources again = new Resources(game);
		assertEquals(3000, again.score);
		assertEquals(31, again.level);
		assertEquals(99, Resources.flags[1]);
		assertEquals(1, Resources.flags[10]);
		assertTrue(again.achievements[79]);
		assertEquals("completion counts 0..99", 6, again.countUnlocked());

		// This is changed only in memory; had the refused save written it, the reload would read
		// false.
		r.achievements[79] = false;
		refuseStores(true);
		try {
			r.saveData();
		} finally {
			refuseStores(false);
		}
		assertTrue("a save the phone refuses keeps the old progress", new Resources(game).achievements[79]);
	}
}
