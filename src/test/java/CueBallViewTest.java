import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the cue ball view (0 while aiming, state 10) draws its panel, whose jump sprite follows '*'. */
public class CueBallViewTest
{
	@Test
	public void panelShowsTheJumpToggle() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.quickMatch(g);
		Thread.sleep(1000);
		Phone.press(g, '0');
		// The '0' press opens the cue ball view; the pause lets a frame handle '*' and redraw the
		// panel before it is read.
		Phone.press(g, '*');
		Thread.sleep(500);
		assertEquals(10, Phone.state(g));
		// the panel, as it is drawn, shows the jump sprite's frame 1 while the jump is on
		assertEquals(1, GameCanvas.jumpSprite.frame);
	}
}
