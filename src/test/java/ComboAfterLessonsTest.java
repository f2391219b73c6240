import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The lessons' pots count as no combo in the match after them: a new rack starts the combo count anew. */
public class ComboAfterLessonsTest
{
	@Test
	public void blackballAfterLessonsStartsWithNoCombo() throws Exception
	{
		final GameCanvas g = Phone.startFirstTime();
		Phone.openVersus(g);
		Phone.reach(g, 36, -5);      // against the computer, a character
		// The pauses let each key take effect before the next one.
		Thread.sleep(300);
		Phone.press(g, -2);          // Blackball
		Thread.sleep(300);
		Phone.press(g, -5);
		Phone.waitFor(new Phone.Check() { public boolean ok() { return g.stateStack[0] == 56; } });
		Phone.passLessons(g);
		// versus screen, the toss and its messages with fire; the table is racked for the break (4), which then pushes the first turn's state
		Phone.waitFor(new Phone.Check() { public boolean ok() {
			int s = Phone.state(g);
			try { if (s == 60 || s == 40 || s == 28) Phone.press(g, -5); } catch (Exception e) { }
			// stackTop > 0 means the break has pushed the first turn, so the combo count is read
			// after the new rack starts.
			return g.stateStack[0] == 4 && g.stackTop > 0; } });
		assertEquals(0, GameCanvas.comboCount);
	}
}
