import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 13: Exit on the main menu, confirmed in dialog 30, ends the canvas's loop and destroys the MIDlet. */
public class ExitTest
{
	@Test
	public void exitFromMainMenuEndsTheMidlet() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.reach(g, 37, -5);
		while (GameCanvas.focusIndex != 9)
			Phone.press(g, -2);
		Phone.reach(g, 28, -5);
		assertEquals(30, GameCanvas.dialogId);
		// Dialog 30's focus 0 is the confirming choice; -1 moves the focus up.
		while (GameCanvas.focusIndex != 0)
			Phone.press(g, -1);
		Phone.press(g, -5);
		// The MIDlet's instance is cleared once it is destroyed; waitFor fails after 20 seconds.
		Phone.waitFor(new Phone.Check() { public boolean ok() { return GloftCHPO.instance == null; } });
		assertNull(GloftCHPO.instance);
		assertEquals(false, g.isAppRunning);
	}
}
