import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Issue 35: a dialog's box, kept in the back buffer, covers what is painted onto the screen under its layer (the cue through TRY AGAIN?). */
public class DialogOverCueTest
{
	@Test
	public void boxCoversTheCue() throws Exception
	{
		final GameCanvas g = Phone.start();
		Phone.openLessons(g);
		while (Phone.state(g) == 38)
			Phone.press(g, -5);
		// the first lesson: a shot along the first aim misses ball 3, and TRY AGAIN? follows
		while (Phone.state(g) != 9)
			Phone.press(g, -5);
		Phone.reach(g, 17, -5);
		while (Phone.state(g) == 17)
		{
			// Fire once the power passes 6000, the strength at which this first aim's shot misses
			// ball 3.
			if (GameCanvas.power > 6000)
				Phone.press(g, -5);
			Thread.sleep(5);
		}
		Phone.reach(g, 28, -5);
		Thread.sleep(500);
		MenuItem box = GameCanvas.activeBox;
		// The cue must stand in layer 3, under the dialog's layer, for the pixel count to test the
		// covering.
		assertEquals(3, GameCanvas.cueActor.sprite.layer);
		Image screen = Phone.screen(g);
		int[] row = new int[240];
		int cue = 0;
		// Only the box's inside is scanned, 4 pixels in from its top and bottom; box.animation
		// gives its height here.
		for (int y = box.y + 4; y < box.y + box.animation - 4; y++)
		{
			screen.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++)
				if ((row[x] & 0xffffff) == 0xe8d0a0)
					cue++;
		}
		assertEquals(0, cue);
	}
}
