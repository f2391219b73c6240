import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules: a full-power break spreads the rack to the cushions, so it is legal; no foul and no ball in hand. */
public class BreakRuleTest
{
	@Test
	public void fullPowerBreakIsLegal() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.reach(g, 37, -5);
		Phone.reach(g, 2, -5);
		Phone.reach(g, 9, 0);
		Phone.reach(g, 17, -5);
		while (Phone.state(g) == 17)
		{
			if (GameCanvas.power > 15000)
				Phone.press(g, -5);
			Thread.sleep(5);
		}
		Phone.waitFor(new Phone.Check() { public boolean ok() { return g.stackTop >= 1 && g.stateStack[1] == 22; } });
		assertTrue(GameCanvas.countActiveCells() >= 4);
		assertEquals(0, GameCanvas.flags & 0x8000);
		assertFalse(GameCanvas.ballInHand);
	}
}
