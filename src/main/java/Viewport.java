/*
 * Shows the scene's tile map through a camera, keeping an offscreen buffer of the map. paint draws
 * the map into the buffer again only when the camera has moved since the last draw, then copies
 * the buffer to the screen. focus eases the camera toward a point, snap jumps there at once, and
 * both keep it on the map. setCamera draws at once, while nudge leaves the redraw to the next
 * paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A camera on the scene's map. A world point (x, y) shows on screen at
 * (x - camX + viewX, y - camY + camOff + viewY).
 */
public final class Viewport {
    // Screen position and size of the view.
    public int viewX, viewY, viewW, viewH;

    // World top of the camera and an extra vertical display offset.
    public int camY, camOff;

    /**
     * Graphics of the map buffer; the map is drawn into it when the camera moves, so what a caller
     * draws into it stays until then.
     */
    public Graphics canvas;

    public boolean visible = true;

    int camX;
    private final Scene scene;
    private final Image buffer;
    /**
     * MIN_VALUE never equals a real camera position, so the first paint always draws.
     */
    private int drawnX = Integer.MIN_VALUE;
    private int drawnY;

    Viewport(Scene scene, int x, int y, int w, int h) {
        this.scene = scene;
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
        buffer = Image.createImage(w, h);
        canvas = buffer.getGraphics();
    }

    /**
     * Eases the camera a quarter of the way toward centring (x, y), kept on the map.
     */
    public void focus(int x, int y) {
        camX = ease(camX, clamp(x - (viewW >> 1), scene.mapW - viewW));
        camY = ease(camY, clamp(y - (viewH >> 1), scene.mapH - viewH));
    }

    // Rounds away from the camera, so the last pixels of the way are covered in either direction.
    private static int ease(int from, int to) {
        // From 0 toward 10 it moves (10 + 3) >> 2 = 3; from 10 toward 0 it moves -10 >> 2 = -3. A
        // remaining gap of 1 closes in one step either way.
        return from + (to - from + (to > from ? 3 : 0) >> 2);
    }

    // Centres on (x, y) at once, as a room is entered.
    void snap(int x, int y) {
        camX = clamp(x - (viewW >> 1), scene.mapW - viewW);
        camY = clamp(y - (viewH >> 1), scene.mapH - viewH);
    }

    // A map smaller than the view is centred.
    private static int clamp(int v, int max) {
        // A map 100 wide in a 128-wide view gives max -28, so the camera sits at -14.
        return max < 0 ? max >> 1 : v < 0 ? 0 : v > max ? max : v;
    }

    /**
     * Puts the camera's top-left at (x, y) as given and draws the map into the canvas now.
     */
    public void setCamera(int x, int y) {
        camX = x;
        camY = y;
        render();
    }

    public void nudge(int dx, int dy) {
        camX += dx;
        camY += dy;
    }

    private void render() {
        // Cleared to black first, so cells whose tile has no image show black.
        canvas.setColor(0);
        canvas.fillRect(0, 0, viewW, viewH);
        scene.drawMap(canvas, camX, camY, viewW, viewH);
        drawnX = camX;
        drawnY = camY;
    }

    void paint(Graphics g) {
        if (camX != drawnX || camY != drawnY) {
            render();
        }
        // Only the map is drawn here; Scene.paint draws the sprites on top afterwards.
        g.drawImage(buffer, viewX, viewY, Graphics.TOP | Graphics.LEFT);
    }
}
