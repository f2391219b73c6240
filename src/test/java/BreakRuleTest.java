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
		Phone.quickMatch(g);
		Phone.strike(g, true);
		// Checked only after judging, so the flags and ball in hand reflect the break's result.
		Phone.waitJudged(g);
		assertTrue(GameCanvas.countBreakBalls() >= 4);
		assertEquals(0, GameCanvas.flags & 0x8000);
		assertFalse(GameCanvas.ballInHand);
	}
}
