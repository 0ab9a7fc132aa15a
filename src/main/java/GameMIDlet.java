/*
 * Maps the MIDlet lifecycle onto one GameCanvas: destroy stops it, pause pauses it, and start
 * either shows and starts it or resumes it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public GameCanvas canvas = null;
	public GameMIDlet()
	{
		canvas = new GameCanvas(this);
	}
	public final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			canvas.stop();
		}
	}
	final void exit()
	{
		destroyApp(false);
		notifyDestroyed();
	}
	public final void pauseApp()
	{
		if (canvas != null)
		{
			canvas.pause();
		}
	}
	public final void startApp()
	{
		Displayable current = Display.getDisplay(this).getCurrent();
		// No current displayable means a first launch; otherwise the app is coming back from a
		// pause.
		if(current == null)
		{
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
		else
		{
			Display.getDisplay(this).setCurrent(current);
			if (canvas != null)
			{
				canvas.resume();
			}
		}
	}
}
