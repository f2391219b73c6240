import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: a qualifying career result is entered in order among the default scores and kept in the record store. */
public class HighScoresTest
{
	@Test
	public void newScoreIsEnteredInOrderAndKept() throws Exception
	{
		GameCanvas g = Phone.start();
		// the start-up load is done once the sound question (state 1) shows
		Phone.reach(g, 1, 0);
		// 3500 falls between 4000 and 3000 in the default table, so it takes rank 2.
		GameCanvas.profileSlot = 1;
		GameCanvas.profiles[1][3] = 3500;
		GameCanvas.profileNames[1][0].setLength(0);
		GameCanvas.profileNames[1][0].append("NEW");
		assertTrue(g.insertHighScore());
		assertEquals(2, GameCanvas.lastTouched);

		// as after a restart: the table is read back from the record store
		GameCanvas.highScores = null;
		GameCanvas.profiles[1][3] = 0;
		g.insertHighScore();
		int[] scores = new int[5];
		for (int i = 0; i < 5; i++)
			scores[i] = GameCanvas.highScores[i][1];
		assertArrayEquals(new int[] {5000, 4000, 3500, 3000, 2000}, scores);
		assertEquals("NEW", GameCanvas.highScoreNames[2]);
	}
}
