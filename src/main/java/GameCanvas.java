/*
 * Drives the game from its own thread: each pass repaints the GameScreen engine, then waits out
 * the rest of a frameDelay budget. start creates the thread and sets running. stop clears running
 * and the thread field, which ends the loop. pause and resume flip paused, and resume and stop
 * notify the canvas monitor to wake a waiting loop. Soft keys set static flags on GameScreen
 * before each key goes to the engine, and sound is muted on pause and stop and unmuted on resume
 * and start.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Target frame length in milliseconds; 166 gives about six frames per second.
	 */
	public static int frameDelay = 166;
	public boolean running = false;
	/**
	 * The loop keeps going only while this field still refers to the loop's own thread, so setting
	 * it to null in stop ends it.
	 */
	public volatile Thread thread;
	public final GameScreen engine;
	public final GameMIDlet midlet;
	public final SoundManager audio;
	public volatile boolean paused = false;

	public static boolean soundEnabled = true;
	
	public GameCanvas(GameMIDlet midlet)
	{
		this.thread = null;
		this.midlet = midlet;
		audio = new SoundManager(this);
		engine = new GameScreen(midlet, this, audio);
		audio.load();
	}

	protected final void hideNotify()
	{
		pause();
	}
	
	protected final void keyPressed(int key)
	{
		switch (key) {
		case FullCanvas.KEY_SOFTKEY2:
			GameScreen.cancelPressed = true;
			break;
		case FullCanvas.KEY_SOFTKEY1:
			GameScreen.confirmPressed = true;
			break;
		default:
			break;
		}
		
		engine.keyPressed(key);		
	}

	protected final void keyReleased(int key)
	{
		switch (key) {
		case FullCanvas.KEY_SOFTKEY2:
			GameScreen.cancelPressed = false;
			break;
		case FullCanvas.KEY_SOFTKEY1:
			GameScreen.confirmPressed = false;
			break;
		default:
			break;
		}
		
		engine.keyReleased(key);
	}

	public final void paint(Graphics g)
	{
		if ( !running )
		{
			return;
		}
		try
		{
			engine.paint(g);
		}
		catch(Exception ex)
		{			
		}
	}

	public final void pause()
	{
		synchronized(this)
		{
			paused = true;
			
			// Pausing while GameScreen.scriptState is -1 also sets GameScreen.menuOpen.
			if(GameScreen.scriptState == -1)
			{
				GameScreen.menuOpen = true;
			}
		}
				
		engine.soundManager.mute();
	}

	public final void resume()
	{
		synchronized(this)
		{
			paused = false;
			GameScreen.panelNeedsRedraw = true;
		}
		
		synchronized(this)
		{
			notify();
		}
		
		engine.soundManager.unmute();				
	}

	/**
	 * Checked at the start of each active frame. The loop clears it and calls midlet.exit, whose
	 * stop call then ends the loop.
	 */
	static boolean quitRequested = false;

	public final void run()
	{
		final long timeout = 1000L;
		long fpsWindow = System.currentTimeMillis() + timeout;
		final Thread thread = Thread.currentThread();
		try
		{
			// the loop ends once stop() has let go of this thread
			while ( this.thread == thread )
			{
				while(paused && (this.thread == thread))
				{
					try
					{
						synchronized(this)
						{
							wait();
						}
					}
					catch(Exception e)
					{
					}
				}
				
				if ( running && !paused )
				{
					final long frameStart = System.currentTimeMillis();
					
					if(quitRequested)
					{
						quitRequested = false;
						midlet.exit();
					}
					else
					{
						repaint();
						serviceRepaints();
						
						if ( fpsWindow <= System.currentTimeMillis() )
						{
							fpsWindow = System.currentTimeMillis() + timeout;
						}
						
						final long elapsed = System.currentTimeMillis() - frameStart;
						// Example: a frame that took 40 ms waits 126 ms more, while one that took
						// 200 ms only yields. The wait can end early when stop or resume notifies.
						if ( elapsed < frameDelay )
						{
							synchronized(this)
							{
								wait(frameDelay - elapsed);
							}
						}
						else
						{
							Thread.yield();
						}
					}
				}
			}
		}
		catch ( InterruptedException ie )
		{
		}
	}

	protected final void showNotify()
	{
		resume();
	}

	public final synchronized void start()
	{
		thread = new Thread(this);
		thread.start();
		running = true;
		engine.soundManager.unmute();
	}

	public final synchronized void stop()
	{
		running = false;
		engine.soundManager.mute();
		thread = null;
		notify();
	}
}
