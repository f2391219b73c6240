import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 2: a quick match won against the last character unlocks a theme (64); its screen leads to the main menu alone. */
public class QuickMatchUnlockTest
{
	@Test
	public void unlockLeadsToTheMainMenu() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.reach(g, 37, -5);
		// all nine characters are open, and the draw of the opponent gives the last one
		GameCanvas.unlockedRivals = 0x1FF;
		long seed = -1;
		// Finds the first seed whose first draw of nine gives 8, the last character, then sets it
		// again for the match.
		do
			GameCanvas.random.setSeed(++seed);
		while (GameCanvas.randomInt(9) != 8);
		GameCanvas.random.setSeed(seed);
		Phone.quickMatch(g);
		assertEquals(8, GameCanvas.playerCharacters[1]);
		// the win screen (7) where the player aimed, as a won match leaves it
		Phone.holdFrames(g);
		Method replace = GameCanvas.class.getDeclaredMethod("replaceState", int.class);
		replace.setAccessible(true);
		replace.invoke(g, 7);
		g.isPaintingFrame = false;
		Phone.reach(g, 64, -5);
		Thread.sleep(500);
		Phone.press(g, -5);
		Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.state(g) == 37; } });
		// stackTop 0: the main menu stands alone, with no state left under it.
		assertEquals(0, g.stackTop);
	}
}
