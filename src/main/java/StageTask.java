/*
 * Runs the timed startup steps: stage 0 switches the splash to image 1 and drops the midlet's
 * canvas reference, while stage 1 builds the game, samples free memory around a collection, then
 * shows its splash.
 */
import java.util.TimerTask;

public final class StageTask
  extends TimerTask
{
	ArtOfWar midlet;
	byte stage = 0;

	StageTask(ArtOfWar midlet)
	{
		this.midlet = midlet;
	}

	public final void run() {
		if (this.stage == 0)
		{
			this.midlet.canvas.splashIndex = 1;
			this.midlet.canvas.repaint();
			this.midlet.canvas = null;
			System.gc();
		}
		else if (this.stage == 1)
		{
			this.midlet.game = new GameWorld(this.midlet);
			this.midlet.game.freeMemorySamples[0] = Runtime.getRuntime()
					.freeMemory();
			System.gc();
			this.midlet.game.freeMemorySamples[1] = Runtime.getRuntime()
					.freeMemory();
			this.midlet.game.showSplash();
		}
	}
}
