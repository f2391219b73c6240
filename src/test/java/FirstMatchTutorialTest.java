import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On a phone's first run, a first match against the computer begins with the tutorial (lesson 0). */
public class FirstMatchTutorialTest
{
	@Test
	public void firstMatchRunsTheTutorialFirst() throws Exception
	{
		GameCanvas g = Phone.startFirstTime();
		assertTrue(GameCanvas.tutorialActive);
		Phone.openVersus(g);
		Phone.reach(g, 36, -5);      // against the computer, a character
		// The pause lets the character screen take the next fire as a new press.
		Thread.sleep(300);
		Phone.press(g, -5);          // the first rules
		final GameCanvas c = g;      // the lesson (56), its first message (40) over it
		// stateStack[0] is the base state, so the message pushed over the lesson does not hide it.
		Phone.waitFor(new Phone.Check() { public boolean ok() { return c.stateStack[0] == 56; } });
		assertEquals(0, GameCanvas.tutorialIndex);
	}
}
