import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Test;

/** Issue 21: full-power shots from all over the table leave every ball on it or in a pocket, as the judge's markOffscreen sees it. */
public class FullPowerShotsTest
{
	@Test
	public void fullPowerShotsKeepTheBallsOnTheTable() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.quickMatch(g);
		Random random = new Random(1);
		for (int shot = 0; shot < 40; shot++)
		{
			// The rack on its spots, the cue ball somewhere free, struck at full power.
			for (int i = 0; i < 16; i++)
				GameCanvas.ballsByNumber[i].reset();
			Actor cue = GameCanvas.cueBall;
			// Positions are in 1/16384 units, with y negative down the table; a spot that overlaps
			// a ball is drawn again.
			do
				cue.setPosition((30 + random.nextInt(90)) << 14, -(30 + random.nextInt(200)) << 14);
			while (Actor.overlapsAny(cue));
			double angle = random.nextDouble() * 2 * Math.PI;
			// A unit direction scaled to 16384, the same fixed-point scale as positions.
			GameCanvas.setVector(GameCanvas.cueAimDirection, (int)(Math.cos(angle) * 16384), (int)(Math.sin(angle) * 16384));
			GameCanvas.strikeBall(cue, true);
			// The roll, as state 21 runs it.
			do
			{
				// Cleared before each step, so the loop ends on the first step in which no ball
				// moved.
				Actor.movingCount = 0;
				Actor.simulate(50);
			}
			while (Actor.movingCount > 0);
			assertFalse("shot " + shot, GameCanvas.markOffscreen());
		}
	}
}
