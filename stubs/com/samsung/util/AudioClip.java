/*
 * Stand-in for the handset's sound API (com.samsung.util.AudioClip): the phone's speaker is a
 * device that MicroEmulator does not have, so this class only keeps the clip's state and plays
 * nothing. It holds just the members the game's sound code calls.
 */
package com.samsung.util;

public class AudioClip
{
	public static final int TYPE_MMF  = 1;
	public static final int TYPE_MP3  = 2;
	public static final int TYPE_MIDI = 3;

	private final String name;
	private boolean      playing;

	public AudioClip(int type, String name)
	{
		this.name = name;
	}

	/**
	 * Loops and volume are ignored; only the playing flag changes.
	 */
	public void play(int loops, int volume)
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
