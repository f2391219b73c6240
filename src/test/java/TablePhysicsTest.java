import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The table the match loads: a ball rolled at a side pocket drops into it and stays there; one rolled at a cushion comes back. */
public class TablePhysicsTest
{
	/**
	 * x and y are in pixels; y is negated and shifted into 1/16384 units; the loop ends once step
	 * reports the ball stopped.
	 */
	static void roll(Actor ball, int x, int y, int vx, int frames)
	{
		ball.setPosition(x << 14, -y << 14);
		ball.setVelocity(vx << 14, 0);
		for (int i = 0; i < frames && ball.step(); i++)
		{
			// Cleared before each step, as state 21 does.
			Actor.movingCount = 0;
			Actor.simulate(50);
		}
	}

	@Test
	public void ballsDropIntoPocketsAndBankOffCushions() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.quickMatch(g);

		Actor ball = GameCanvas.ballsByNumber[1];
		roll(ball, 40, 130, -100, 40);          // the left side pocket sits at (11, 130)
		assertTrue(ball.done);
		assertEquals(2, ball.dropPocket.kind);
		// The roll is over: a computer's trial run (state 20) then has nothing of it to undo.
		for (Actor moving = Actor.movingHead; moving != null; moving = moving.nextMoving)
			moving.copyFrom(moving.savedState);
		assertTrue(ball.done);

		ball = GameCanvas.ballsByNumber[2];
		roll(ball, 100, 100, 100, 15);      // the right cushion runs along x = 130
		// Still rolling after 15 frames, after meeting the cushion.
		assertTrue(ball.step());
		assertTrue(ball.offset[0] < 0);     // on its way back
		assertTrue(!ball.done);
	}
}
