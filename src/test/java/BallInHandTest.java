import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** State 58: after a soft miss the computer has ball in hand; it places the ball (43, 58) and shoots. */
public class BallInHandTest
{
	@Test
	public void computerPlacesTheBallAndShoots() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.quickMatch(g);
		Phone.strike(g, false);
		// The computer's placement: the hand carries the cue ball to its spot, then it shoots.
		// The foul's messages (40) are passed with fire.
		long end = System.currentTimeMillis() + 30000;
		while (Phone.state(g) != 58 && System.currentTimeMillis() < end)
		{
			if (Phone.state(g) == 40)
				Phone.press(g, -5);
			Thread.sleep(100);
		}
		Phone.reach(g, 58, 0);
		// A one-element array, since the anonymous check can only read final locals but must keep
		// its flag between calls.
		final boolean[] placed = new boolean[1];
		Phone.waitFor(new Phone.Check() { public boolean ok() {
			int s = Phone.state(g);
			// The flag latches, so a shooting state counts only once placement has been seen.
			placed[0] |= GameCanvas.replayDone && s == 43;
			return placed[0] && (s == 18 || s == 19 || s == 20 || s == 21); } });
		assertTrue(GameCanvas.shotTaken);
	}
}
