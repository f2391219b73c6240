/**
 * Keeps a held key pressed. GameCanvas.pollKeys drops the key state once a key has been down for
 * more than a second (elapsedMillis is the time of the press); while lastKey is still held after
 * that, this thread presses it again through GameCanvas.pressKey, which leaves the timing alone.
 * A key the game clears on purpose within that second (a new screen) stays released.
 */
public class InputThread extends Thread
{
	private GameCanvas canvas;
	/** Milliseconds between two passes. */
	public long        pollDelay;
	/** Code of the key held down (soft keys excepted); 0 when none is. */
	public int         lastKey;

	public InputThread(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void releaseKey(int key)
	{
		if (lastKey == key)
			lastKey = 0;
	}

	public void run()
	{
		while (GloftCHPO.instance != null)
		{
			try
			{
				Thread.sleep(pollDelay);
			}
			catch (Exception ex) { }
			// Read once, as the game may clear lastKey from another thread meanwhile.
			int key = lastKey;
			int keyBit = key != 0 ? GameCanvas.keyToFlag(key) : 0;
			// A press is repeated only when the key's bit was dropped and the press is over a
			// second old; a key without a bit never repeats.
			if (keyBit != 0 && !GloftCHPO.paused && GameCanvas.currentTime - GameCanvas.elapsedMillis > 1000L
					&& (GameCanvas.keyState & keyBit) == 0)
				canvas.pressKey(key);
		}
	}
}
