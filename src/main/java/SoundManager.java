/*
 * Plays music and effects by track index, taking the first source that exists for it: a MIDI
 * Player from TRACK_FILES, then a WAV Sound from SFX_FILES, then a tone Sound from SFX_DATA. load
 * must run before play, and it fills each table with null where no source exists. The static
 * currentTrack records the one track treated as sounding, so play and stop halt that track first.
 * muted starts true, so nothing sounds until unmute; mute also stops the current track.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
	private GameCanvas canvas;
	/**
	 * Index of the sounding track, or -1 when none; it is static, so every instance shares it.
	 */
	static int currentTrack = -1;
	private volatile boolean muted = true;
	private Player[] players = null;

	// resources and tone data below are indexed by the track constants
	private static final String[] TRACK_FILES = {
		"abadia.mid",
		null,
		null,
		null,
		"llamaPuerta.mid",
		"campanillas.mid",
		"campana.mid",
		null,
		"pergamino.mid",
		"abre.mid",
		"cierra.mid"
	};
	
	/**
	 * Every slot is null, so load builds no WAV samples.
	 */
	private static final String[] SFX_FILES = {
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null
	};
	
	
	private static final byte[] STEP_TONES = new byte[]
		{(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x80, (byte)0x40, (byte)0x00, (byte)0xd7, (byte)0xe3, (byte)0xdc, (byte)0x82, (byte)0x14, (byte)0x23, (byte)0x40, (byte)0x00	};

	private static final byte[] PICK_UP_TONES = new byte[]
		{(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x80, (byte)0x40, (byte)0x00, (byte)0xee, (byte)0xbf, (byte)0x22, (byte)0x92, (byte)0x34, (byte)0x2b, (byte)0x43, (byte)0x14, (byte)0x00	};

	private static final byte[] TYPING_TONES = new byte[]
		{(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x80, (byte)0x40, (byte)0x00, (byte)0xee, (byte)0xbf, (byte)0x22, (byte)0x93, (byte)0x14, (byte)0x2b, (byte)0x42, (byte)0x34, (byte)0x00	};
	
	private static final byte[] DROP_TONES = new byte[]
		{(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x80, (byte)0x40, (byte)0x00, (byte)0xb7, (byte)0xe4, (byte)0x10, (byte)0xc2, (byte)0xd0, (byte)0x00	};

	/**
	 * Slots 1, 2, 3 and 7 have tone data and no MIDI file, so those effects play as tone
	 * sequences.
	 */
	private static final byte[][] SFX_DATA = {
		null,
		STEP_TONES,
		PICK_UP_TONES,
		TYPING_TONES,
		null,
		null,
		null,
		DROP_TONES,
		null,
		null,
		null
	};
	
	private static byte trackCount = 0;
	
	/**
	 * Each initializer takes trackCount and then increments it, in declaration order. The
	 * constants therefore run 0 to 10, and trackCount ends at 11, the length of every table above.
	 */
	public static final byte 
	ABADIA_MUSIC = trackCount++,
	STEP_SFX = trackCount++,
	PICK_UP_SFX = trackCount++,
	TYPING_SFX = trackCount++,
	LLAMA_DOOR_SFX = trackCount++,
	BELLS_SFX = trackCount++,
	CHURCH_BELL_SFX = trackCount++,
	DROP_SFX = trackCount++,
	PARCHMENT_SFX = trackCount++,
	OPEN_DOOR_SFX = trackCount++,
	CLOSE_DOOR_SFX = trackCount++;	
	
	private static Sound[] sfxSounds = null; // tone sequences from SFX_DATA
	private static Sound[] sampleSounds = null; // WAV samples read from SFX_FILES

	SoundManager(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Returns a realized Player, or null if the resource can't be opened or the player fails to
	 * build.
	 */
	private Player createPlayer(String fileName, String ct)
	{
		InputStream is = null;
		Player p = null;
		try
		{
			is = getClass().getResourceAsStream(fileName);
			p = Manager.createPlayer(is, ct);
			p.realize();
			return p;
		}
		catch(Exception ex)
		{

		}
		return null;
	}

	/**
	 * Checks the current track in the same source order that play uses, and returns true only if
	 * that source reports it is still sounding.
	 */
	public final boolean isPlaying()
	{
		if(currentTrack == -1)
			return false;

		if ( null != players && null != players[currentTrack] && players[currentTrack].getState() == Player.STARTED)
		{
			return true;
		}
		
		if ( null != sfxSounds && null != sfxSounds[currentTrack] && sfxSounds[currentTrack].getState() == Sound.SOUND_PLAYING)
		{
			return true;
		}
		
		if ( null != sampleSounds && null != sampleSounds[currentTrack] && sampleSounds[currentTrack].getState() == Sound.SOUND_PLAYING)
		{
			return true;
		}
		
		return false;
	}

	public final void load()
	{
		int index = 0;
		// Each table is filled only while it is null, so repeated calls do not rebuild it. players
		// belongs to the instance, while the two Sound tables are static.
		if (null == players)
		{
			players = new Player[trackCount];
			try
			{
				for( index = 0; index < trackCount; ++index)
				{
					if (null != TRACK_FILES[index])
					{
						players[index] = createPlayer(TRACK_FILES[index], "audio/midi");
					}
				}
			}
			catch ( Exception e )
			{
				// With the table gone, play skips MIDI for every index.
				players = null;
			}
		}
		
		if (null == sampleSounds)
		{
			sampleSounds = new Sound[trackCount];
			
			// An IllegalArgumentException ends the loop, so the slots after a rejected sound stay
			// null.
			try
			{
				for( index = 0; index < trackCount; ++index)
				{
					if (null != SFX_FILES[index])
					{
						byte[] data = readResource(SFX_FILES[index]);					
						sampleSounds[index] = new Sound(data, Sound.FORMAT_WAV);
					}
				}
			}
			catch (IllegalArgumentException e){}
		} 
		
		if (null == sfxSounds)
		{
			sfxSounds = new Sound[trackCount];
			
			try
			{
				for( index = 0; index < trackCount; ++index)
				{
					if ( SFX_DATA[index] != null)
					{
						sfxSounds[index] = new Sound(SFX_DATA[index], Sound.FORMAT_TONE);
					}
				}
			}
			catch (IllegalArgumentException e){}
		}
	}

	final void mute()
	{
		muted = true;
		stop();
	}

	public final void play(byte index, int loopCount)
	{
		if (!GameCanvas.soundEnabled || muted)
		{
			return;
		}
		// The first non-null slot for the index decides the branch, and each branch returns
		// without trying the others.
		if (null != players && null != players[index])
		{
			try
			{
				// The old track is stopped and rewound before currentTrack moves to the new index.
				// Failures in prefetch or start are ignored, and currentTrack stays on the new
				// index.
				stop();
				currentTrack = index;
				try
				{
					players[index].prefetch();
				}
				catch(Exception ex)
				{
				
				}
				
				// a loop count of 0 means loop forever
				if( loopCount == 0 )
				{
					loopCount = -1;
				}
				
				players[index].setLoopCount(loopCount);
				try
				{
					players[index].start();
				}
				catch(Exception ex)
				{
				
				}
			}
			catch ( Exception e )
			{
				
			}
			
			return;
		}

		if (null != sampleSounds && null != sampleSounds[index])
		{
			try
			{
				if (isPlaying())
				{
					stop();
					currentTrack = index;
					sampleSounds[currentTrack].play(loopCount);
				}
				else
				{
					stop();
					currentTrack = index;
					sampleSounds[currentTrack].play(loopCount);
				}
			}
			catch ( Exception ex )
			{
				// A failed start resets currentTrack, so stop and isPlaying do not treat this
				// track as sounding.
				currentTrack = -1;
			}
			
			return;
		}

		if (null != sfxSounds && null != sfxSounds[index])
		{
			try
			{
				if (!isPlaying())
				{
					currentTrack = index;
					sfxSounds[index].play(loopCount);
				}
				else
				{
					stop();
					currentTrack = index;
					sfxSounds[currentTrack].play(loopCount);
				}
			}
			catch ( Exception ex )
			{
				currentTrack = -1;
			}
		}
		
	}

	/**
	 * Copies the resource into a buffer byte by byte. Any failure, including a missing resource,
	 * returns null.
	 */
	private byte[] readResource(String filename)
	{
		byte[] data = null;

		try
		{
			final InputStream is = getClass().getResourceAsStream(filename);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int b = is.read();

			while (b >= 0)
			{
				os.write(b);
				b = is.read();
			}

			data = os.toByteArray();
		}
		catch ( Exception e )
		{
		}

		return data;
	}

	/**
	 * PICK_UP_SFX has only tone data, so this takes the tone branch with a loop count of 1.
	 */
	final void givePoint()
	{
		play(PICK_UP_SFX, 1);
	}

	final void unmute()
	{
		muted = false;
	}

	public final void stop()
	{
		// Stops whichever source holds currentTrack, checking MIDI, sample and tone in that order,
		// and resets currentTrack to -1 once it finds one.
		if ( currentTrack != -1 )
		{
			if( null != players && null != players[currentTrack] )
			{
				try
				{
					players[currentTrack].stop();				
					// Rewinding makes the next start of this Player begin from the start.
					players[currentTrack].setMediaTime(0L);
				}
				catch(Exception ex)
				{
					
				}
				
				currentTrack = -1;
				
				return;
			}
			
			if ( null != sampleSounds && null != sampleSounds[currentTrack] )
			{
				sampleSounds[currentTrack].stop();
				currentTrack = -1;
				
				return;
			}
			
			if( null != sfxSounds && null != sfxSounds[currentTrack] )
			{
				sfxSounds[currentTrack].stop();
				currentTrack = -1;
			}			
		}
	}
}
