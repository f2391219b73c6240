import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a career match won, then its challenge round won, pays the challenge bonus offered and marks the level's challenge done. */
public class CareerChallengeTest
{
	@Test
	public void wonChallengeRoundPaysItsBonus() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.reach(g, 37, -5);
		Phone.press(g, '1');         // the cheat code: in play '*' then '3' wins
		Phone.newCareer(g);
		// through the versus and wager screens to the career match, won by the cheat
		Phone.reach(g, 9, -5);
		Phone.press(g, '*');
		Phone.press(g, '3');
		// the challenge round (5) follows; its opening dialog offers the bonus
		while (!(g.stateStack[0] == 5 && Phone.state(g) == 9))
		{
			Phone.press(g, -5);
			Thread.sleep(300);
		}
		// Money and bonus are read while the dialog is up, before the winning keys, so the assert
		// measures only what the win adds.
		int money = GameCanvas.profiles[0][3];
		int bonus = GameCanvas.getChallengeBonus(GameCanvas.attemptsLeft);
		Phone.press(g, '*');
		Phone.press(g, '3');
		Phone.reach(g, 7, -5);
		assertEquals(money + bonus, GameCanvas.profiles[0][3]);
		// Slot 6 nonzero marks the challenge done.
		assertTrue(GameCanvas.profiles[0][6] != 0);
	}
}
