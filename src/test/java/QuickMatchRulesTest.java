import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 29: a quick match begins in state 4, which sets its table up for the break as state 3 does for the others. */
public class QuickMatchRulesTest
{
	@Test
	public void legalShotAfterTheBreakIsNoFoul() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.quickMatch(g);
		Phone.strike(g, true);
		Phone.waitJudged(g);
		TossBreakTest.toAim(g, true);
		// '1' turns the aim onto the next ball the player may hit first, until no other ball is in the way.
		for (int i = 0; i < 16 && !clearShot(); i++)
			Phone.press(g, '1');
		Phone.strike(g, true);
		Phone.waitJudged(g);
		// The shot is no foul: bit 0x4000 of flags stays clear.
		assertEquals(0, GameCanvas.flags & 0x4000);
	}

	/**
	 * True when the straight path from the cue ball to the chosen target has no other ball within
	 * a diameter of it.
	 */
	static boolean clearShot()
	{
		// No target chosen yet counts as no clear shot.
		if (GameCanvas.targetCursor < 0)
			return false;
		Actor c = GameCanvas.cueBall, t = GameCanvas.ballsByNumber[GameCanvas.targetAngles[GameCanvas.targetCursor][1]];
		double dx = t.posX - c.posX, dy = t.posY - c.posY, len = Math.sqrt(dx * dx + dy * dy);
		for (int i = 1; i < 16; i++)
		{
			Actor b = GameCanvas.ballsByNumber[i];
			// along is the distance along the path; the cross product over len is the distance off
			// it.
			double bx = b.posX - c.posX, by = b.posY - c.posY, along = (bx * dx + by * dy) / len;
			if (b != t && !b.done && along > 0 && along < len && Math.abs(bx * dy - by * dx) / len < Actor.DIAMETER)
				return false;
		}
		return true;
	}
}
