import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the MIDlet starts on the phone and reaches the main menu; the loader serves resources and texts by id. */
public class StartUpTest
{
	@Test
	public void startReachesMainMenu() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.reach(g, 37, -5);
		assertEquals(37, Phone.state(g));
		GameCanvas.requestResource(20);
		// Resource 20 must be requested and loaded before loadBytes returns its 1024 bytes.
		GameCanvas.loadPendingResources(-1);
		assertEquals(1024, GameCanvas.loadBytes(20).length);
		assertEquals("Quick match", GameCanvas.loadString(5));
	}
}
