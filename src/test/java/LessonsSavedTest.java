import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import org.junit.Test;

/** The lessons passed before a first match are saved as passed: the options read back at a restart do not run them again. */
public class LessonsSavedTest
{
	@Test
	public void lessonsAreNotRunAgainAfterARestart() throws Exception
	{
		final GameCanvas g = Phone.startFirstTime();
		Phone.openVersus(g);
		Phone.reach(g, 36, -5);      // against the computer, a character
		Thread.sleep(300);
		Phone.press(g, -5);          // the first rules
		Phone.waitFor(new Phone.Check() { public boolean ok() { return g.stateStack[0] == 56; } });
		Phone.passLessons(g);
		// After the last lesson the base state is the versus screen (60).
		assertEquals(60, g.stateStack[0]);

		// as after a restart: the options are read back from the record store
		Method load = GameCanvas.class.getDeclaredMethod("loadOptions");
		load.setAccessible(true);
		load.invoke(g);
		assertFalse(GameCanvas.tutorialActive);
	}
}
