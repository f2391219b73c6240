import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: the challenge list offers the unlocked challenges only, in order. */
public class ChallengesTest
{
	@Test
	public void listOffersUnlockedChallenges() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.reach(g, 37, -5);
		// the first six, and the one a beaten character 3 unlocks (6 + 3)
		GameCanvas.unlockedChallenges = 63 | 1 << 9;
		Phone.menuItem(g, 3);
		Phone.reach(g, 38, -5);
		assertEquals(7, GameCanvas.challengeListLength);
		for (int i = 0; i < 6; i++)
			assertEquals(i, GameCanvas.challengeList[i]);
		assertEquals(9, GameCanvas.challengeList[6]);
	}
}
