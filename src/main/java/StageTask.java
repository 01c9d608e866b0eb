import java.util.TimerTask;

public final class StageTask
  extends TimerTask
{
	ArtOfWar game;
	byte stage = 0;

	StageTask(ArtOfWar game_)
	{
		this.game = game_;
	}

	public final void run() {
		if (this.stage == 0)
		{
			// Stage 0 shows the second splash; painting it schedules stage 1. The canvas reference
			// is dropped so it can be collected.
			this.game.canvas.splashIndex = 1;
			this.game.canvas.repaint();
			this.game.canvas = null;
			System.gc();
		}
		else if (this.stage == 1)
		{
			this.game.game = new GameWorld(this.game);
			// Free memory is sampled before and after the collection, and only then does the game
			// start.
			this.game.game.freeMemorySamples[0] = Runtime.getRuntime()
					.freeMemory();
			System.gc();
			this.game.game.freeMemorySamples[1] = Runtime.getRuntime()
					.freeMemory();
			this.game.game.showSplash();
		}
	}
}
