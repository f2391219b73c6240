import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: a quick match against the computer; a shot is struck and the rules judge it. */
public class QuickMatchTest
{
	@Test
	public void missedShotIsAFoulAndPassesTheTurn() throws Exception
	{
		final GameCanvas g = Phone.start();
		// Main menu item 0, quick match: loading, the greeting, then the table with the player aiming (4, 9).
		Phone.quickMatch(g);
		assertEquals(4, g.stateStack[0]);
		assertEquals(0, GameCanvas.currentPlayer);
		// Fire starts the power bar; fire again while it is low strikes a soft shot that reaches no ball.
		Phone.strike(g, false);
		// The balls roll (21) until they stop; then the shot is judged on entering state 22.
		Phone.waitJudged(g);
		// A miss: outcome 0, the turn passes to the computer (player 1), and it gets ball in hand.
		assertEquals(0, GameCanvas.turnOutcome);
		assertEquals(1, GameCanvas.currentPlayer);
		assertTrue(GameCanvas.ballInHand);
	}
}
