// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// On the phone the real class is used; this one only lets the game build and run in MicroEmulator.
// It holds just what GameCanvas uses: a Canvas that fills the whole screen, and the soft keys' codes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	/**
	 * Only the two soft keys are defined here, while Nokia's class defines more key codes.
	 */
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
