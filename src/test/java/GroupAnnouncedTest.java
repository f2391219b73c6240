import java.util.Arrays;

import org.junit.Test;

/** Issue 34: a pot on the open table gives the groups, and the player is told which group (announceGroup, once). */
public class GroupAnnouncedTest
{
	@Test
	public void potOnTheOpenTableAnnouncesTheGroup() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.quickMatch(g);
		Phone.strike(g, true);
		Phone.waitJudged(g);
		TossBreakTest.toAim(g, true);
		// A ball of either group in the mouth of a side pocket, the cue ball behind it, aimed at the pocket.
		Actor cue = GameCanvas.cueBall, ball = null;
		// Takes the first ball still on the table that is not the 8, so the pot gives a group.
		for (int i = 1; i < Actor.ballCount && (ball == null || ball.done || ball.number == 8); i++)
			ball = Actor.balls[i];
		for (Actor p = Actor.firstPocket; p != null; p = p.next)
		{
			int px = p.posX >> 14, dir = px < 74 ? -1 : 1;
			// The ball sits one pocket radius in from the pocket, the cue ball a diameter and one
			// unit further out on the same line.
			ball.setPosition(p.posX - dir * Actor.POCKET_RADIUS, p.posY);
			cue.setPosition(p.posX - dir * (Actor.POCKET_RADIUS + Actor.DIAMETER + 16384), p.posY);
			// Only a pocket at y about -130 (a side pocket) whose two spots are free of other
			// balls is used.
			if (Math.abs((p.posY >> 14) + 130) <= 2 && !Actor.overlapsAny(ball) && !Actor.overlapsAny(cue))
			{
				GameCanvas.setVector(GameCanvas.cueAimDirection, dir * 16384, 0);
				break;
			}
		}
		ball.update();
		cue.update();
		Phone.strike(g, false);
		Phone.waitFor(new Phone.Check() { public boolean ok() {
			// Which announcement is awaited depends on the group the first target icon shows.
			return Arrays.asList(GameCanvas.messageTexts).contains(GameCanvas.loadString(GameCanvas.targetBallIcons[0].frame == 3 ? 65605 : 65604));
		} });
	}
}
