import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 8: in a match of two players on one phone, a miss passes the turn to the other player. */
public class VersusTurnTest
{
	@Test
	public void missPassesTurnToSecondPlayer() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.openVersus(g);
		Phone.twoPlayers(g, 0);
		assertEquals(-1, GameCanvas.cpuLevels[0]);
		assertEquals(-1, GameCanvas.cpuLevels[1]);
		Phone.press(g, -5);
		// The break (3): the first player's power bar, struck while low, reaches no ball.
		Phone.reach(g, 16, 0);
		assertEquals(0, GameCanvas.currentPlayer);
		Phone.strike(g, false);
		Phone.waitJudged(g);
		// A shot that reaches no ball gives outcome 0 and hands the turn to player 1.
		assertEquals(0, GameCanvas.turnOutcome);
		assertEquals(1, GameCanvas.currentPlayer);
	}
}
