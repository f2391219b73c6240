import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rule set 1: the toss decides who breaks from the rack of the rules; a foul break offers dialog 43, a foul after a fair break gives ball in hand at once. */
public class TossBreakTest
{
	@Test
	public void theBreakEndsOnceItIsFair() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.openVersus(g);
		Phone.twoPlayers(g, 1);
		Phone.press(g, -5);
		toAim(g, true);              // heads or tails
		// The toss leads to the break's set-up: an open table and the black on its spot in the rack.
		assertEquals(0xFEFE, GameCanvas.playerBallMasks[0]);
		// The ghost ball's x need only be within 16384 of its anchor's x, not exactly on it.
		assertEquals(GameCanvas.ghostBall.anchor[0], GameCanvas.ghostBall.posX, 16384);
		// A foul break offers ball in hand (43) and the next shot is a break again; a fair one offers the colour choice (42).
		for (int breaks = 0; breaks < 4 && !GameCanvas.fairBreakMade; breaks++)
		{
			Phone.strike(g, true);
			Phone.waitJudged(g);
			Thread.sleep(300);
			boolean fair = GameCanvas.fairBreakMade;
			assertEquals(fair ? 42 : 43, toAim(g, true));
			assertEquals(!fair, GameCanvas.breakShot);
		}
		// If four breaks in a row are foul, the test ends here without checking the later foul.
		if (!GameCanvas.fairBreakMade)
			return;
		Phone.strike(g, false);      // reaches no ball: a foul, after the break
		Phone.waitJudged(g);
		// -1 means no dialog came before the aim, so ball in hand was given without asking.
		assertEquals(-1, toAim(g, false));
	}

	/** Passes messages and ball in hand up to the aim (9), answering dialogs with fire if asked to; returns the last dialog met. */
	static int toAim(GameCanvas g, boolean answer) throws Exception
	{
		int seen = -1;
		long end = System.currentTimeMillis() + 30000;
		// Done only at the aim with nothing stacked above it; after 30 seconds the test fails,
		// naming the state reached.
		while (Phone.state(g) != 9 || g.stackTop != 1)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + Phone.state(g));
			int s = Phone.state(g);
			if (s == 28)
			{
				seen = GameCanvas.dialogId;
				if (!answer)
					return seen;
			}
			// Where the spot is taken by a ball, the hand moves the cue ball left first.
			if (s == 28 || s == 40 || s == 65 || s == 8)
				Phone.press(g, s == 8 && Actor.overlapsAny(GameCanvas.cueBall) ? -3 : -5);
			Thread.sleep(100);
		}
		return seen;
	}
}
