import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a new career's first wager screen (35) shows its hint (65538) once the intro text is closed. */
public class WagerHintTest
{
	@Test
	public void firstWagerScreenShowsTheHint() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.newCareer(g);
		Phone.reach(g, 66, 0);
		// fire closes the intro and then each screen up to the wager screen
		Phone.waitFor(new Phone.Check() { public boolean ok() {
			// A failed press is ignored so that the wait keeps polling.
			try { Phone.press(g, -5); } catch (Exception e) { }
			// The whole stack, top included, is searched.
			for (int i = 0; i <= g.stackTop; i++)
				if (g.stateStack[i] == 35)
					return true;
			return false; } });
		// This gives the hint time to reach the messages.
		Thread.sleep(500);
		boolean hint = false;
		for (int i = 0; i < GameCanvas.messageTexts.length; i++)
			hint |= GameCanvas.loadString(65538).equals(GameCanvas.messageTexts[i]);
		assertTrue(hint);
	}
}
