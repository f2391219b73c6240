import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Issue 35: a dialog over a match (HEADS OR TAILS?, 44, the first of a Blackball match) has the table behind it, not the menus' scanline grid. */
public class MatchDialogTest
{
	@Test
	public void dialogShowsTheTable() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.openVersus(g);
		Phone.twoPlayers(g, 1);
		Phone.press(g, -5);
		// Dialog state 28 over the match; the pause lets a frame draw the table into the back
		// buffer.
		Phone.reach(g, 28, 0);
		Thread.sleep(300);
		// The felt below the box, on an even row, which the grid draws in its line colour across the screen.
		int[] pixel = new int[1];
		GameCanvas.offscreenImage.getRGB(pixel, 0, 1, GameCanvas.barX + 30, 250, 1, 1);
		assertNotEquals(0x426384, pixel[0] & 0xffffff);
	}
}
