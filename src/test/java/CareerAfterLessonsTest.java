import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A career's first match after the lessons goes on after the computer's break: the lessons leave no outcome behind. */
public class CareerAfterLessonsTest
{
	@Test
	public void breakAfterLessonsDoesNotEndTheMatch() throws Exception
	{
		final GameCanvas g = Phone.startFirstTime();
		Phone.newCareer(g);
		Phone.reach(g, 66, 0);       // the career's intro text, closed with fire
		Phone.waitFor(new Phone.Check() { public boolean ok() {
			// A press that throws is ignored, so fire keeps being pressed until the stack's bottom
			// is 56.
			try { Phone.press(g, -5); } catch (Exception e) { }
			return g.stateStack[0] == 56; } });
		Phone.passLessons(g);
		// versus screen, wager and messages with fire; the computer breaks (3), play goes on (4)
		Phone.waitFor(new Phone.Check() { public boolean ok() {
			int s = Phone.state(g);
			try { if (s == 60 || s == 35 || s == 40) Phone.press(g, -5); } catch (Exception e) { }
			// Stopping on 6, 7 or 61 too lets the assert fail at once instead of waiting out the
			// time.
			return g.stateStack[0] == 4 || s == 6 || s == 7 || s == 61; } });
		assertEquals(4, g.stateStack[0]);
	}
}
