/*
 * Wraps one player loaded from the /sound/ resources and swallows every exception, so a failed
 * load leaves the player null and each method then returns without effect.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private static VolumeControl volumeControl;

	private Player player;

	public SoundPlayer(String fileName, String mediaType) {
		try {
			this.player = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/sound/" + fileName), mediaType);
			this.player.realize();
		} catch (Exception ex) {
		}
	}

	public final void play() {
		try {
			if (this.player == null)
				return;
			if (this.player.getState() == Player.STARTED)
				this.player.stop();
			this.player.prefetch();
			this.player.start();
		} catch (Exception ex) {
		}
	}

	public final void stop() {
		try {
			if (this.player == null)
				return;
			try
			{
				// Rewinding is tried on its own so that a player that cannot seek is still
				// stopped.
				this.player.setMediaTime(0);
			}
			catch (Exception ex1) { }
			this.player.stop();
		} catch (Exception ex) {
		}
	}

	public final void close() {
		try {
			if (this.player == null)
				return;
			this.player.close();
		} catch (Exception ex) {
		}
	}

	public final void setLoopCount(int count) {
		try {
			if (this.player == null)
				return;
			this.player.setLoopCount(count);
		} catch (Exception ex) {
		}
	}

	public final void setVolume(int value) {
		try {
			if (this.player == null)
				return;
			// The control lives in a static field, so all instances share it and each call
			// refreshes it.
			volumeControl = (VolumeControl) ((Controllable) this.player)
					.getControl("VolumeControl");
			// A value of 0 stops playback, and a nonzero value while the level is 0 resumes it;
			// the level is then the value times 20, so 5 gives 100.
			if (value == 0) {
				this.stop();
			} else if (volumeControl.getLevel() == 0) {
				this.play();
			}
			volumeControl.setLevel(value * 20);
		} catch (Exception ex) {
		}
	}
}
