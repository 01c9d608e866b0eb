/*
 * Drives the MIDlet lifecycle: the first start shows the splash canvas and schedules the stage-0
 * task after one second, while later starts, pauses and destroys act on the game only once it
 * exists.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ArtOfWar
	extends MIDlet
{
	GameWorld game;
	SplashCanvas canvas;

	public ArtOfWar() { }

	public final void startApp()
	{
		if (this.game != null)
		{
			this.game.paused = false;
		}
		else
		{
			this.canvas = new SplashCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			Timer timer = new Timer();
			StageTask task = new StageTask(this);
			task.stage = 0;
			timer.schedule(task, 1000);
		}
	}

	public final void pauseApp()
	{
		if (this.game != null)
		{
			this.game.paused = true;
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		if (this.game != null)
		{
			this.game.exitGame(false);
		}
		System.gc();
	}
}
