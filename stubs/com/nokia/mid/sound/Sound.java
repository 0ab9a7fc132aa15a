// Stand-in for the phone's sound device (Nokia UI API, com.nokia.mid.sound), which no registry serves.
// On the phone the real class is used; this one plays nothing. It holds just what SoundManager calls.
// After play(loops) the state is SOUND_PLAYING for as long as a short sound would last, then it goes
// back to SOUND_STOPPED by itself (loops <= 0, "for ever" on the phone, count as one pass here).
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	// how long one pass of a sound lasts here, in ms
	private static final long PASS_MS = 300L;

	private volatile long stopTime = 0L;

	public Sound(byte[] data, int type)
	{
		if (data == null || (type != FORMAT_TONE && type != FORMAT_WAV))
		{
			throw new IllegalArgumentException();
		}
	}

	public void play(int loops)
	{
		stopTime = System.currentTimeMillis() + PASS_MS * (loops > 0 ? loops : 1);
	}

	public void stop()
	{
		stopTime = 0L;
	}

	public int getState()
	{
		return System.currentTimeMillis() < stopTime ? SOUND_PLAYING : SOUND_STOPPED;
	}
}
