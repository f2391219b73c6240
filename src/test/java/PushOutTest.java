import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rule set 2: after the break the shooter may push out; the other player then plays on or hands the shot back. */
public class PushOutTest
{
	@Test
	public void pushOutIsOfferedAndCanBeHandedBack() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.openVersus(g);
		Phone.twoPlayers(g, 2);
		// A break that pots the 9 wins at once (dialog 29, play again?): the match is played again.
		while (true)
		{
			while (Phone.state(g) != 16) // the versus screen, the message on who breaks
			{
				// The versus screen (60) and messages (40) are passed with fire; other states
				// wait.
				if (Phone.state(g) == 60 || Phone.state(g) == 40)
					Phone.press(g, -5);
				Thread.sleep(100);
			}
			Phone.strike(g, true);
			if (dialog(g) != 29)
				break;
			// -1 then fire picks the first choice, which plays the match again.
			Phone.press(g, -1);
			Phone.press(g, -5);
		}
		answer(g, 31, true);         // "Push out?" yes
		assertTrue(GameCanvas.pushOutShot);
		int pusher = GameCanvas.currentPlayer;
		while (Phone.state(g) != 9)  // a ball in hand is placed where it stands
		{
			// In state 8 fire places the ball in hand where it stands.
			if (Phone.state(g) == 8)
				Phone.press(g, -5);
			Thread.sleep(100);
		}
		// A push out that reaches no ball is no foul: the other player is asked, and hands it back.
		Phone.strike(g, false);
		// The other player is asked; the second choice hands the shot back to the pusher.
		assertEquals(1 - pusher, answer(g, 32, false));
		Thread.sleep(300);
		assertEquals(pusher, GameCanvas.currentPlayer);
	}

	/** Waits for dialog id (passing the messages before it), picks its first or second choice and returns who was asked. */
	static int answer(GameCanvas g, int id, boolean first) throws Exception
	{
		assertEquals(id, dialog(g));
		int asked = GameCanvas.currentPlayer;
		// The pause lets the dialog take the next presses as new ones.
		Thread.sleep(300);
		if (first)
			Phone.press(g, -1);
		Phone.press(g, -5);
		return asked;
	}

	/** Waits for a dialog, passing the messages before it, and returns its id. */
	static int dialog(GameCanvas g) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (Phone.state(g) != 28)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + Phone.state(g) + ", expected a dialog");
			// States 40 and 65 are passed with fire; any other state waits.
			if (Phone.state(g) == 40 || Phone.state(g) == 65)
				Phone.press(g, -5);
			Thread.sleep(50);
		}
		return GameCanvas.dialogId;
	}
}
