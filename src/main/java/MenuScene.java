/*
 * Shows a black screen and on its first update asks GameCanvas for scene 2. Every lifecycle
 * callback is empty, so the scene keeps no state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scene 1, the first scene GameCanvas builds. It only hands on to scene 2 (loading bar, record,
 * title).
 */
public final class MenuScene implements GameScene {
	/**
	 * The hand-over is made on the first frame, not in the constructor: GameCanvas clears
	 * pendingState right after building a scene, which would drop it. The covering transition that
	 * follows stops further frames.
	 */
	public final void gameLoop() {
		GameCanvas.setScene(2);
	}

	public final void paint(Graphics g) {
		// Paints only the opaque black background that stays up until the hand-over.
		GameCanvas.fillBackground(g, 0xFF000000);
	}

	public final void onEvent(int id) {
	}

	public final void initialize() {
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
