/*
 * Drives the chapter list, its equipment tab and chapter start by key presses on the booted
 * emulator. pixel() reads the screen by painting one frame into an off-screen 128x128 image.
 * Chapter 0 downloads from the level server; chapter 3 does not, and that failure leads back to
 * the list.
 */
package jallano;

import static jallano.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 3 and 4: the chapter list with its locks and equipment tab; starting a chapter, or failing to. */
public class ChapterTest {

	@Test
	public void listLocksScrollsAndShowsEquipment() throws Exception {
		boot();
		press(FIRE);
		assertEquals(3, game.state);
		press(UP);
		assertEquals("no save: the list starts at chapter 0", 0, game.chapter);
		// LEFT_SOFT on a locked chapter does nothing, so the state stays at 3.
		press(DOWN, DOWN, LEFT_SOFT);
		assertEquals("chapter 2 is locked until chapter 1 is won", 3, game.state);
		// Eighteen presses from chapter 2 would reach 20, but the list stops at its last chapter,
		// 19.
		for (int i = 0; i < 18; i++)
			press(DOWN);
		assertEquals(19, game.chapter);
		assertEquals("the last four rows are shown", 16, game.cursor);

		press(RIGHT);
		assertEquals(21, game.state);
		assertEquals("locked treasure is struck through", 0xC0C0C0, pixel(70, 34));
		// The achievement is set directly, and pixel() repaints, so no key press is needed to see
		// the change.
		game.data.achievements[95] = true;
		assertNotEquals("achievement 95 shows the first treasure", 0xC0C0C0, pixel(70, 34));
		press(LEFT);
		assertEquals(3, game.state);
		press(RIGHT_SOFT);
		assertEquals(2, game.state);
	}

	@Test
	public void chapterDownloadsAndOpensOurTurn() throws Exception {
		boot();
		Battle b = startChapter(0);
		assertEquals(8, b.mapWidth);
		assertEquals(100, b.subject);
		assertEquals("the story", "黄巾军作乱，天下大乱。曹操奉命率军讨伐，直指张角本阵。", b.getText(4));
		press(FIRE);
		assertEquals(0, b.mode);
		assertEquals("start events handed out items", 2, Resources.flags[1]);
		assertFalse(b.units[1].acted);
		assertEquals(b.units[1].col, b.cursorX);
	}

	@Test
	public void missingChapterFailsBackToTheList() throws Exception {
		boot();
		// Achievement 4 lets the list start chapter 3, which the server lacks.
		game.data.achievements[4] = true;
		press(FIRE, DOWN, DOWN, DOWN, LEFT_SOFT);
		assertEquals("the server has no chapter 3", 25, game.state);
		press(FIRE);
		assertEquals(3, game.state);
	}

	static int pixel(int x, int y) {
		// A fresh image is made on every call, and game.paint draws the current state into it
		// without going through the display.
		Image img = Image.createImage(128, 128);
		game.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB; the mask drops alpha so the result compares with 0xRRGGBB
		// constants.
		return rgb[0] & 0xFFFFFF;
	}
}
