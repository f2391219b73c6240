import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On a phone's first run, a new career's first match begins with the tutorial (lesson 0), as the versus match does. */
public class FirstCareerTutorialTest
{
	@Test
	public void firstCareerRunsTheTutorialFirst() throws Exception
	{
		final GameCanvas g = Phone.startFirstTime();
		assertTrue(GameCanvas.tutorialActive);
		Phone.newCareer(g);
		Phone.reach(g, 66, 0);       // the career's intro text, closed with fire
		// Fire is pressed on every poll to pass the intro and messages; a failed press is ignored
		// so the wait goes on.
		Phone.waitFor(new Phone.Check() { public boolean ok() {
			try { Phone.press(g, -5); } catch (Exception e) { }
			return g.stateStack[0] == 56 || g.stateStack[0] == 60; } });
		// The base state settles on the lesson (56), not the versus screen (60).
		assertEquals(56, g.stateStack[0]);
		assertEquals(0, GameCanvas.tutorialIndex);
	}
}
