/*
 * Ties the platform lifecycle to the game. The first startApp builds the canvas and starts a
 * thread that runs its loop to the end and then ends the MIDlet. destroyApp asks that loop to stop
 * through the shared exit flag.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: runs GameCanvas's frame loop on its own thread and ends the MIDlet when the
 * loop returns.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	private GameCanvas canvas;

	protected void startApp() {
		// GameCanvas.gameLoop shows itself through GameConfig.midlet.
		GameConfig.midlet = this;
		// startApp runs again on every resume; only the first call starts the game.
		if (canvas == null) {
			canvas = new GameCanvas();
			new Thread(this).start();
		}
	}

	public void run() {
		canvas.gameLoop();
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Lets the frame loop end if the system closes the MIDlet.
		GameConfig.exit = true;
	}
}
