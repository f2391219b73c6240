import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 5: "First pot" asks for ball 8; a shot that pots nothing loses the challenge instead of winning it, and its power tab leaves with the table. */
public class ChallengeWinTest
{
	@Test
	public void missDoesNotWinFirstPot() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.menuItem(g, 3);
		Phone.reach(g, 38, -5);
		// the first challenge; its opening dialog (28) is closed, then the player aims (9)
		Phone.reach(g, 9, -5);
		assertEquals(0, GameCanvas.opponentIndex);
		// 256 is 1 << 8: the target set holds ball 8 only.
		assertEquals(256, GameCanvas.challengeTargets);
		// the aim turned well clear of the ball, then a soft shot
		g.keyPressed(-3);
		Thread.sleep(1500);
		g.keyReleased(-3);
		Phone.strike(g, false);
		Phone.waitJudged(g);
		// Judging can come before the outcome is set, so the wait is for a nonzero outcome before
		// it must equal 3.
		Phone.waitFor(new Phone.Check() { public boolean ok() { return GameCanvas.turnOutcome != 0; } });
		assertEquals(3, GameCanvas.turnOutcome);
		// the table left for the result (issue 35): the power tab of the shot is hidden under TRY AGAIN?
		Phone.reach(g, 28, -5);
		assertFalse(GameCanvas.powerBars[0].isVisible());
	}
}
