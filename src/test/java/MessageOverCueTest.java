import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Issue 42: a message stays whole where the cue, frozen in the back buffer above its layer, stands across it. */
public class MessageOverCueTest
{
	@Test
	public void foulMessageKeepsItsTextUnderTheCue() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.quickMatch(g);
		// aimed down the table, the cue stands up across its middle; a soft break reaches no ball: FOUL!
		g.keyPressed(-4);
		// Left (-4) is held, turning the aim until its y part passes -15000 of 16384, nearly
		// straight down the table.
		while (GameCanvas.cueAimDirection[1] > -15000)
			Thread.sleep(2);
		g.keyReleased(-4);
		Phone.strike(g, false);
		Phone.reach(g, 40, 0);
		Thread.sleep(500);
		MenuItem cue = GameCanvas.cueActor.sprite, text = GameCanvas.messageLabel;
		// The cue must be frozen in the back buffer for the text to be drawn over it.
		assertTrue(cue.suspended);
		Image screen = Phone.screen(g);
		// the text's pixels (where the screen differs from the back buffer) inside the cue's rectangle
		double len = Math.sqrt((double)GameCanvas.cueAimDirection[0] * GameCanvas.cueAimDirection[0] + (double)GameCanvas.cueAimDirection[1] * GameCanvas.cueAimDirection[1]);
		// The cue's far end, 120 pixels back from its tip along the aim; screen y runs opposite to
		// table y.
		int endX = cue.x - (int)(GameCanvas.cueAimDirection[0] * 120 / len), endY = cue.y + (int)(GameCanvas.cueAimDirection[1] * 120 / len);
		// The text is centred on text.x, so its row starts w / 2 to the left.
		int w = GameCanvas.measureText(GameCanvas.labels[text.animation]);
		int[] shown = new int[w], back = new int[w];
		int inside = 0;
		for (int y = text.y; y < text.y + 12; y++)
		{
			screen.getRGB(shown, 0, w, text.x - w / 2, y, w, 1);
			GameCanvas.offscreenImage.getRGB(back, 0, w, text.x - w / 2, y, w, 1);
			for (int i = 0; i < w; i++)
			{
				int x = text.x - w / 2 + i;
				if (shown[i] != back[i] && x >= Math.min(cue.x, endX) && x <= Math.max(cue.x, endX) && y >= Math.min(cue.y, endY) && y <= Math.max(cue.y, endY))
					inside++;
			}
		}
		assertTrue(inside > 0);
	}
}
