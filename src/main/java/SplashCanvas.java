import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas
{
	private ArtOfWar midlet;
	byte splashIndex = 0;
	private Timer gameTimer;

	public SplashCanvas(ArtOfWar midlet)
	{
		super(false);
		this.setFullScreenMode(true);
		this.midlet = midlet;
	}

	public final void paint(Graphics g) {
		try
		{
			// Clear to white across a fixed 240x320 area, whatever the actual screen size.
			g.setColor(16777215);
			int screenWidth = 240;
			int screenHeight = 320;
			g.fillRect(0, 0, screenWidth, screenHeight);
			try {
				Image img;
				// A missing image is skipped and only the white fill is drawn; 20 anchors the
				// image by its top-left corner, so it ends up centred.
				g.drawImage(
						img = Image.createImage("/splash" + this.splashIndex
								+ ".png"), (screenWidth - img.getWidth()) / 2,
						(screenHeight - img.getHeight()) / 2, 20);
			} catch (Exception ex1) {
			}
			// The first paint of splash 1 schedules the stage-1 task that starts the game; later
			// paints find the timer set and schedule nothing.
			if (this.splashIndex == 1 && this.gameTimer == null) {
				this.gameTimer = new Timer();
				StageTask stageTask = new StageTask(this.midlet);
				stageTask.stage = 1;
				this.gameTimer.schedule(stageTask, 3500);
			}
		}
		catch (Exception ex) {
		}
	}
}
