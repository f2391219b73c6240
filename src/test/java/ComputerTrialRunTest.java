import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 2: the computer's trial run (state 20) replays the balls on the table, not at its top left corner. */
public class ComputerTrialRunTest
{
	@Test
	public void trialRunLeavesNoBallAtTheCorner() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.quickMatch(g);
		Phone.strike(g, false);
		long end = System.currentTimeMillis() + 60000;
		// the computer's first turn: its messages passed with fire, until its trial run has replayed a step
		while (!(Phone.state(g) == 20 && GameCanvas.currentPlayer == 1 && GameCanvas.replayedFrames > 0))
		{
			// Fails naming the state it was stuck in rather than hanging.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + Phone.state(g));
			if (Phone.state(g) == 40)
				Phone.press(g, -5);
			Thread.sleep(5);
		}
		// All 16 balls are checked, potted or not: none may sit at (barX, boardY), the top left
		// corner.
		for (int i = 0; i < 16; i++)
		{
			MenuItem s = GameCanvas.ballsByNumber[i].sprite;
			assertFalse("ball " + i, s.x == GameCanvas.barX && s.y == GameCanvas.boardY);
		}
	}
}
