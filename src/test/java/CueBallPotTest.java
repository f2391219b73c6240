import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 21: every cue ball potted after the break gives the other player ball in hand (state 8), and the cue ball comes back. */
public class CueBallPotTest
{
	/** Rolls the cue ball softly into a side pocket (y 130) from where the pocket's reach begins, on a side whose lane no ball blocks. */
	static void potCueBall(GameCanvas g) throws Exception
	{
		Actor cue = GameCanvas.cueBall;
		for (Actor p = Actor.firstPocket; p != null; p = p.next)
		{
			// >> 14 gives whole pixels; pockets left of x 74 are rolled into leftward (dir -1),
			// the others rightward.
			int px = p.posX >> 14, dir = px < 74 ? -1 : 1;
			// Only pockets with y within 2 of -130 and a clear 12-pixel lane before them are
			// tried.
			if (Math.abs((p.posY >> 14) + 130) > 2 || !laneClear(Math.min(px, px - 12 * dir), Math.max(px, px - 12 * dir)))
				continue;
			// One pocket radius short of the pocket, aimed straight along x; 16384 is 1 << 14, one
			// whole unit.
			cue.setPosition(p.posX - dir * Actor.POCKET_RADIUS, p.posY);
			GameCanvas.setVector(GameCanvas.cueAimDirection, dir * 16384, 0);
			// The first spot clear of every ball is kept; if none is, the cue ball stays at the
			// last spot tried.
			if (!Actor.overlapsAny(cue))
				break;
		}
		cue.update();
		Phone.strike(g, false);
		Phone.waitJudged(g);
		// The cue ball must end up done, that is potted.
		assertTrue(cue.done);
	}

	/** Whether no other ball lies within a ball's width of the lane from x0 to x1 at y 130. */
	static boolean laneClear(int x0, int x1)
	{
		for (int i = 1; i < Actor.ballCount; i++)
		{
			Actor b = Actor.balls[i];
			// Done balls are skipped; 10 pixels either side stands for a ball's width.
			if (!b.done && Math.abs((b.posY >> 14) + 130) < 10 && (b.posX >> 14) > x0 - 10 && (b.posX >> 14) < x1 + 10)
				return false;
		}
		return true;
	}

	/** Waits for the aim (9), passing messages (40) with fire; returns whether the cue ball was placed by hand (8) on the way. */
	static boolean reachAim(GameCanvas g) throws Exception
	{
		boolean placed = false;
		long end = System.currentTimeMillis() + 30000;
		while (Phone.state(g) != 9 && System.currentTimeMillis() < end)
		{
			int s = Phone.state(g);
			if (s == 8)
			{
				placed = true;
				assertFalse(GameCanvas.cueBall.done);
			}
			// Where the spot is taken by a ball, the hand moves the cue ball left first.
			if (s == 40 || s == 8)
				Phone.press(g, s == 8 && Actor.overlapsAny(GameCanvas.cueBall) ? -3 : -5);
			Thread.sleep(100);
		}
		Phone.reach(g, 9, 0);
		return placed;
	}

	@Test
	public void eachPottedCueBallGivesBallInHand() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.openVersus(g);
		Phone.twoPlayers(g, 0);
		Phone.press(g, -5);
		Phone.reach(g, 16, 0);
		Phone.strike(g, true);
		Phone.waitJudged(g);
		reachAim(g);
		potCueBall(g);
		// Both potted cue balls in a row must lead through ball in hand.
		assertTrue(reachAim(g));
		potCueBall(g);
		assertTrue(reachAim(g));
	}
}
