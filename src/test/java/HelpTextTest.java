import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 10: a help text longer than a page is shown page by page; the arrows hide on the first and last page. */
public class HelpTextTest
{
	@Test(timeout = 120000)
	public void longTextIsPaged() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.reach(g, 37, -5);
		Thread.sleep(1000);
		// the controls text made 20 paragraphs of three wrapped lines: three pages of 24 lines
		String text = "";
		for (int i = 1; i <= 20; i++)
			text += "Rule " + i + ": pot every ball of your group in any order, then the black to win the frame.|";
		// Read once first, so textGroups[0] is loaded before its entry 53 is replaced.
		GameCanvas.loadString(53);
		java.lang.reflect.Field groups = GameCanvas.class.getDeclaredField("textGroups");
		groups.setAccessible(true);
		((String[][]) groups.get(null))[0][53] = text;
		// Bounded at 20 presses: a wrong menu then fails in reach instead of looping forever.
		for (int i = 0; i < 20 && GameCanvas.focusIndex != 7; i++)
			press(g, -2);
		Phone.reach(g, 29, -5);
		press(g, -5);
		Phone.reach(g, 69, 0);
		Thread.sleep(300);
		// 20 paragraphs of 3 lines make 60 lines; at 24 lines a page that is 3 pages.
		assertEquals(3, g.pageCount);
		assertEquals(0, g.pageIndex);
		assertFalse(g.scrollUpArrow.isVisible());
		assertTrue(g.scrollDownArrow.isVisible());
		// One press more than the pages shows the last page does not wrap to the first.
		for (int i = 0; i < g.pageCount + 1; i++)
			press(g, -2);
		Thread.sleep(300);
		assertEquals(g.pageCount - 1, g.pageIndex);
		assertTrue(g.pageLines[g.pageIndex].startsWith("Rule 17:"));
		assertTrue(g.scrollUpArrow.isVisible());
		assertFalse(g.scrollDownArrow.isVisible());
		press(g, -1);
		assertEquals(g.pageCount - 2, g.pageIndex);
		assertTrue(g.scrollDownArrow.isVisible());
		// the game's frames wait: the text helpers keep their position and font in statics
		Phone.holdFrames(g);
		// a pattern is replaced at the end of the text and right after another one
		assertEquals("A-X", GameCanvas.replaceAll("A-%1", new String[] {"%1"}, new String[] {"X"}));
		assertEquals("XY", GameCanvas.replaceAll("%1%2", new String[] {"%1", "%2"}, new String[] {"X", "Y"}));
		// a word wider than the line stays whole on its own line
		assertEquals("WWWWWWWWWW", GameCanvas.wrapText("WWWWWWWWWW", 20));
		assertEquals("WWWWWWWWWW\u007fW", GameCanvas.wrapText("WWWWWWWWWW W", 20));
		// an empty text is one empty line
		Image image = Image.createImage(240, 40);
		// drawLines returns the number of lines drawn.
		assertEquals(1, GameCanvas.drawLines(image.getGraphics(), "", 120, 0, 0));
		// a font chosen on one line stays on the next
		assertArrayEquals(drawn("_1AB|_1CD"), drawn("_1AB|CD"));
		// Lets the game's frames run again after holdFrames.
		g.isPaintingFrame = false;
	}

	/**
	 * The pixels of a text drawn into a fresh 240x40 image; equal arrays mean equal fonts.
	 */
	static int[] drawn(String text)
	{
		Image image = Image.createImage(240, 40);
		GameCanvas.drawLines(image.getGraphics(), text, 120, 5, 0);
		int[] pixels = new int[240 * 40];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 40);
		return pixels;
	}

	/** A press the menus see as a new one: the key is up for a few frames before the next. */
	static void press(GameCanvas g, int key) throws Exception
	{
		Phone.press(g, key);
		Thread.sleep(200);
	}
}
