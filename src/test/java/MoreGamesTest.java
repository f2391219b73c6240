import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** Job 8: the more-games pages offered for a descriptor that sets two of the links (URL-WH, URL-BS). */
public class MoreGamesTest
{
	@Test
	public void offersThePreviewsAndTheSetLinks() throws Exception
	{
		// A descriptor of its own sets URL-WH and URL-BS for this phone.
		File jad = File.createTempFile("links", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Pool, , GloftCHPO\nMIDlet-Name: Pool\nMIDlet-Vendor: Pool\nMIDlet-Version: 1.0.0\n"
			+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
			+ "URL-WH: http://localhost/wh\nURL-BS: http://localhost/bs\n");
		w.close();
		final String path = jad.getAbsolutePath();
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
					"--propertiesjad", path, "--device", "org/microemu/device/large/device.xml", "GloftCHPO"});
			}
		});
		t.setDaemon(true);
		t.start();
		// A phone already running in this JVM would keep its own descriptor and fail the URL
		// check, so this one must be the first started.
		Phone.waitFor(new Phone.Check() { public boolean ok() { return GloftCHPO.instance != null; } });
		GameCanvas g = Phone.start();
		assertEquals("http://localhost/wh", GloftCHPO.instance.getAppProperty("URL-WH"));

		Phone.reach(g, 37, -5);
		Thread.sleep(1000);
		// Bounded at 20 presses, so a wrong menu fails in reach instead of looping.
		for (int i = 0; i < 20 && GameCanvas.focusIndex != 5; i++)
			press(g, -2);
		Phone.reach(g, 77, -5);
		// the three previews (no link set: shown, nothing to open), then the link page
		int[] pages = new int[5];
		// Each right (-4) turns a page; the fifth reading shows page 3 wraps to 0.
		for (int i = 0; i < 5; i++)
		{
			pages[i] = GameCanvas.shopSelection;
			press(g, -4);
		}
		assertEquals("0 1 2 3 0", pages[0] + " " + pages[1] + " " + pages[2] + " " + pages[3] + " " + pages[4]);
		// on the link page down walks the set links only: 3, 4, 3
		for (int i = 0; i < 4 && GameCanvas.shopSelection != 3; i++)
			press(g, -4);
		// Down from link 3 skips any link the descriptor leaves unset.
		press(g, -2);
		assertEquals(4, GameCanvas.shopSelection);
		// canBuy holds on link 4, one the descriptor sets.
		assertTrue(GameCanvas.canBuy);
		press(g, -2);
		assertEquals(3, GameCanvas.shopSelection);
	}

	/** A press the menus see as a new one: the key is up for a few frames before the next. */
	static void press(GameCanvas g, int key) throws Exception
	{
		Phone.press(g, key);
		Thread.sleep(200);
	}
}
