import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 9: the options page changes the guide row, back saves it, loadOptions reads it back from the record store, and the guide made at start-up follows it. */
public class OptionsTest
{
	@Test
	public void optionsAreSavedAndLoadedBack() throws Exception
	{
		GameCanvas g = Phone.start();
		Phone.reach(g, 37, -5);
		while (GameCanvas.focusIndex != 6)
			Phone.press(g, -2);
		Phone.reach(g, 38, -5);
		Thread.sleep(300);
		boolean sound = GameCanvas.soundChoice;
		Phone.press(g, -5);                 // row 0: sound
		assertEquals(!sound, GameCanvas.soundChoice);
		// Music follows the sound choice at once, not only after saving.
		assertEquals(GameCanvas.soundChoice, GameCanvas.isMusicEnabled);
		boolean guide = GameCanvas.guideLineOn;
		Phone.press(g, -2);
		Phone.press(g, -5);                 // row 1 flips guideLineOn
		assertEquals(!guide, GameCanvas.guideLineOn);
		Phone.reach(g, 37, -7);             // back saves and returns to the main menu

		// Reset to the old value, so only loadOptions can bring the flipped one back.
		GameCanvas.guideLineOn = guide;
		Method load = GameCanvas.class.getDeclaredMethod("loadOptions");
		load.setAccessible(true);
		load.invoke(g);
		assertEquals(!guide, GameCanvas.guideLineOn);
		// The guide is made at start-up after the options are read: it follows the saved row.
		g.runLoadStep(83);
		assertEquals(!guide, GameCanvas.aimGuide.enabled);
	}
}
