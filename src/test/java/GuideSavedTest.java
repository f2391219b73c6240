import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 9: GUIDE LINE saved OFF is still off after a restart: the options record read again as the constructor does, and the guide made again as the start-up load does. */
public class GuideSavedTest
{
	@Test
	public void savedGuideOffIsKeptAfterRestart() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.reach(g, 37, -5);
		while (GameCanvas.focusIndex != 6)
			Phone.press(g, -2);
		Phone.reach(g, 38, -5);
		Thread.sleep(300);
		Phone.press(g, -2);
		if (GameCanvas.canRetry)
			Phone.press(g, -5);             // row 1: guide line off
		Phone.reach(g, 37, -7);             // back saves it

		Method load = GameCanvas.class.getDeclaredMethod("loadOptions");
		load.setAccessible(true);
		load.invoke(g);
		assertEquals(false, GameCanvas.canRetry);
		g.requestExtraResource(83);
		assertEquals(false, GameCanvas.aimGuide.enabled);
	}
}
