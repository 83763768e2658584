/*
 * The contract between GameCanvas and each scene: an update and a paint every frame, plus
 * lifecycle and event callbacks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A scene run by GameCanvas: updated and painted once per frame while it is live.
 */
public interface GameScene {
	void gameLoop();

	void paint(Graphics g);

	/**
	 * Receives the id passed to GameCanvas.switchScene once the screen is covered.
	 */
	void onEvent(int id);

	void initialize();

	void hideNotify();

	void showNotify();
}
