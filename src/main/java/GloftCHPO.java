import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one GameCanvas on the first start, brings it back on every later
 * start, and ends when the canvas's loop ends or the phone destroys it.
 */
public class GloftCHPO extends MIDlet
{
	/** The running MIDlet; null once it has been destroyed, which ends the canvas's loop. */
	public static GloftCHPO  instance;
	public static GameCanvas canvas;
	/** Set while the MIDlet or the canvas is hidden; the loop and paint then idle. */
	public static boolean    paused;
	/** Set when the canvas is shown again, so the first paint after it draws nothing. */
	public static boolean    justResumed;
	public boolean           running;

	public GloftCHPO()
	{
		instance = this;
	}

	protected void startApp()
	{
		// The canvas's constructor shows it on this MIDlet's display, so instance is set first.
		if (canvas == null)
			canvas = new GameCanvas();
		// activate runs on every start, the first and each one after a pause.
		canvas.activate();
	}

	protected void pauseApp()
	{
		paused = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		running = false;
		// A null instance also ends the input thread's loop.
		instance = null;
		notifyDestroyed();
	}
}
