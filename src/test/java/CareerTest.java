import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a new career is saved in its slot once the rules are chosen, and reads back from the record store. */
public class CareerTest
{
	@Test
	public void newCareerIsSavedAndReadBack() throws Exception
	{
		GameCanvas g = Phone.start();
		// Main menu item 1, career; then the first (empty) slot opens name entry.
		Phone.menuItem(g, 1);
		Phone.reach(g, 53, -5);
		Phone.reach(g, 34, -5);
		Phone.press(g, -1);          // the first letter goes from 'a' back to 'z'
		Phone.reach(g, 32, -6);      // left soft key accepts the name
		Phone.reach(g, 33, -5);      // the first character
		Phone.reach(g, 36, 0);
		// Fire repeats for as long as state 36 lasts, however many presses that takes.
		while (Phone.state(g) == 36) // 8-ball
			Phone.press(g, -5);
		Phone.reach(g, 66, 0);

		// as after a restart: the slot is read back from the record store
		GameCanvas.profiles[0] = new int[7];
		GameCanvas.profileNames[0][0].setLength(0);
		assertTrue(g.readProfile(0));
		assertEquals(2, GameCanvas.profiles[0][0]);
		assertEquals(0, GameCanvas.profiles[0][1]);
		assertEquals(150, GameCanvas.profiles[0][3]);
		assertEquals("z", GameCanvas.profileNames[0][0].toString());
	}
}
