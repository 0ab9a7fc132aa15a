// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// On the phone the real class is used; this one only lets the game build and run in MicroEmulator.
// It holds just what GameCanvas uses: a Canvas that fills the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
