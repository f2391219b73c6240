import java.io.File;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts the MIDlet in MicroEmulator's headless phone, once per test JVM, and drives its canvas. */
final class Phone
{
	/** Starts the phone as for a player who has been through the tutorials that a first match runs. */
	static GameCanvas start() throws Exception
	{
		GameCanvas g = startFirstTime();
		// Cleared after the start, so matches open without the first-run lessons.
		GameCanvas.tutorialActive = false;
		return g;
	}

	/** Starts the phone as on its first run (the saved options read in the constructor say so). */
	static GameCanvas startFirstTime() throws Exception
	{
		// One phone per JVM: later calls reuse the running MIDlet and its descriptor.
		if (GloftCHPO.instance == null)
		{
			final String jad = new File("pool.jad").getAbsolutePath();
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
						"--propertiesjad", jad, "--device", "org/microemu/device/large/device.xml", "GloftCHPO"});
				}
			});
			// A daemon thread, so the emulator never keeps the test JVM alive.
			t.setDaemon(true);
			t.start();
		}
		// stackTop >= 0: the canvas has pushed its first state.
		waitFor(new Check() { public boolean ok() { return GloftCHPO.canvas != null && GloftCHPO.canvas.stackTop >= 0; } });
		// The same racks in every run: their jitter decides, for a few, whether a full-power break is legal.
		GameCanvas.random.setSeed(1);
		return GloftCHPO.canvas;
	}

	/** Reaches the main menu (37) and turns its wheel down to item n. */
	static void menuItem(GameCanvas g, int n) throws Exception
	{
		reach(g, 37, -5);
		while (GameCanvas.focusIndex < n)
		{
			press(g, -2);
			// The wheel turns over several frames; 400 ms lets each step end before the focus is
			// read again.
			Thread.sleep(400);
		}
	}

	/** Main menu item 1, career: the first (empty) slot, its name accepted as it is, the first character and 8-ball; the intro text (66) follows. */
	static void newCareer(GameCanvas g) throws Exception
	{
		menuItem(g, 1);
		reach(g, 53, -5);
		reach(g, 34, -5);
		// -6 is the left soft key, which accepts the name where fire would not.
		reach(g, 32, -6);            // left soft key accepts the name
		reach(g, 33, -5);            // the first character
		reach(g, 36, 0);
		while (state(g) == 36)       // 8-ball
			press(g, -5);
	}

	/** Main menu item 0, quick match: loading, the opponent's greeting (40) passed with fire, then the player aiming (9). */
	static void quickMatch(GameCanvas g) throws Exception
	{
		reach(g, 37, -5);
		reach(g, 2, -5);
		reach(g, 40, 0);
		press(g, -5);
		reach(g, 9, 0);
	}

	/** Main menu item 2, versus: its page (38) offers the computer (0) or two players (1). */
	static void openVersus(GameCanvas g) throws Exception
	{
		menuItem(g, 2);
		reach(g, 38, -5);
		Thread.sleep(200);
	}

	/** Main menu, tutorials (the last item of the wheel, one step up from the first): the lesson list (38) opens. */
	static void openLessons(GameCanvas g) throws Exception
	{
		reach(g, 37, -5);
		// The wheel wraps: up from item 0 reaches the last item.
		while (GameCanvas.focusIndex != GameCanvas.menuLength - 1)
		{
			press(g, -1);
			Thread.sleep(400);
		}
		reach(g, 38, -5);
	}

	/** From the versus page: two players pick a character each, then the rule set (36); loading leads to the versus screen (60). */
	static void twoPlayers(GameCanvas g, int rules) throws Exception
	{
		press(g, -2);
		reach(g, 36, -5);
		Thread.sleep(300);
		while (GameCanvas.focusIndex < rules)
		{
			press(g, -2);
			Thread.sleep(300);
		}
		reach(g, 60, -5);
	}

	/** Passes the lessons that come before a first match: the arrows turn the aim onto ball 3, then a full-power shot pots it. */
	static void passLessons(GameCanvas g) throws Exception
	{
		while (g.stateStack[0] == 56)
		{
			int s = state(g);
			if (s == 40)
				press(g, -5);
			else if (s == 9 && GameCanvas.tutorialStep == 0)
			{
				// Held, not pressed: the aim turns only while the key is down.
				g.keyPressed(-4);      // held until the step is done
				while (state(g) == 9)
					Thread.sleep(5);
				g.keyReleased(-4);
			}
			else if (s == 9)
				strike(g, true);
			Thread.sleep(50);
		}
	}

	interface Check { boolean ok(); }

	static void waitFor(Check c) throws Exception
	{
		// Polls every 20 ms and fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!c.ok())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static int state(GameCanvas g)
	{
		return g.stateStack[g.stackTop];
	}

	/** Waits until the screen machine's top state is s, pressing key while it isn't (0 = no key). */
	static void reach(final GameCanvas g, final int s, int key) throws Exception
	{
		// A key is pressed on every poll, so a state that needs several presses gets them; fails
		// after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (state(g) != s)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + state(g) + ", expected " + s);
			if (key != 0)
				press(g, key);
			Thread.sleep(100);
		}
	}

	/** Opens the power bar and strikes once the power is low (a soft shot) or, with full, near its top. */
	static void strike(GameCanvas g, boolean full) throws Exception
	{
		reach(g, 17, -5);
		while (state(g) == 17)
		{
			// Power is polled every 5 ms; below 3000 gives a soft shot, above 15000 a full one.
			if (full ? GameCanvas.power > 15000 : GameCanvas.power < 3000)
				press(g, -5);
			Thread.sleep(5);
		}
	}

	/**
	 * Waits until the balls have stopped and the shot is judged: 22 stands above the play state, or has already left it
	 * (its leave clears shotTaken; with nothing to show it stays one frame), and the frame that judged it has ended.
	 */
	static void waitJudged(final GameCanvas g) throws Exception
	{
		waitFor(new Check() { public boolean ok() { return !GameCanvas.shotTaken || g.stackTop >= 1 && g.stateStack[1] == 22; } });
		// blinkPhase changes once a frame; waiting for a change lets the judging frame end.
		final int frame = GameCanvas.blinkPhase;
		waitFor(new Check() { public boolean ok() { return GameCanvas.blinkPhase != frame; } });
	}

	/** One frame's screen, drawn while the game's own frames wait: the back buffer, then the items painted onto the screen. */
	static Image screen(GameCanvas g) throws Exception
	{
		holdFrames(g);
		Image screen = Image.createImage(240, 320);
		Graphics sg = screen.getGraphics();
		sg.drawImage(GameCanvas.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The items painted onto the screen go over the back buffer, as a frame draws them.
		MenuItem.render(sg, false);
		// Lets the game's frames run again.
		g.isPaintingFrame = false;
		return screen;
	}

	/** Holds the game's frames (paint starts none while isPaintingFrame is set) and lets the one in progress end. */
	static void holdFrames(GameCanvas g) throws Exception
	{
		g.isPaintingFrame = true;
		Thread.sleep(200);
	}

	static void press(GameCanvas g, int key) throws Exception
	{
		g.keyPressed(key);
		// Held 120 ms so that at least one frame sees the key down.
		Thread.sleep(120);
		g.keyReleased(key);
		// A release and a new press within one frame would read as no new press.
		Thread.sleep(80);
	}
}
