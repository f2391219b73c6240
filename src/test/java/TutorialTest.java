import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the first lesson starts on its own table with its title and first step as messages. */
public class TutorialTest
{
	@Test
	public void firstLessonStarts() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.openLessons(g);
		assertEquals(10, GameCanvas.menuPage);
		// Fire passes each screen in state 38 until the lesson loads.
		while (Phone.state(g) == 38)
			Phone.press(g, -5);
		// the lesson (56) opens with its messages (40) on top
		Phone.waitFor(new Phone.Check() { public boolean ok() { return g.stackTop > 0 && g.stateStack[g.stackTop - 1] == 56; } });
		assertEquals(5, GameCanvas.matchType);
		assertEquals(0, GameCanvas.tutorialIndex);
		boolean title = false, step = false;
		// The order of the messages is not checked, only that the title and the first step's text
		// are both present.
		for (int i = 0; i < GameCanvas.messageTexts.length; i++)
		{
			title |= GameCanvas.loadString(69).equals(GameCanvas.messageTexts[i]);
			step |= GameCanvas.loadString(GameCanvas.tutorialScripts[0][1]).equals(GameCanvas.messageTexts[i]);
		}
		assertTrue(title);
		assertTrue(step);
	}
}
