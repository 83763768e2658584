import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A camera on the scene's map. A world point (x, y) shows on screen at
 * (x - camX + viewX, y - camBase + camOff + camY).
 */
public final class Viewport {
    // Screen position and size of the view.
    public int viewX, camY, viewW, viewH;

    // World top of the camera and an extra vertical display offset.
    public int camBase, camOff;

    /**
     * Graphics of the map buffer; the map is drawn into it when the camera moves, so what a caller
     * draws into it stays until then.
     */
    public Graphics canvas;

    public boolean visible = true;

    int camX;
    private final Scene scene;
    private final Image buffer;
    private int drawnX = Integer.MIN_VALUE;
    private int drawnY;

    Viewport(Scene scene, int x, int y, int w, int h) {
        this.scene = scene;
        viewX = x;
        camY = y;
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
        camBase = ease(camBase, clamp(y - (viewH >> 1), scene.mapH - viewH));
    }

    // Rounds away from the camera, so the last pixels of the way are covered in either direction.
    private static int ease(int from, int to) {
        return from + (to - from + (to > from ? 3 : 0) >> 2);
    }

    // Centres on (x, y) at once, as a room is entered.
    void snap(int x, int y) {
        camX = clamp(x - (viewW >> 1), scene.mapW - viewW);
        camBase = clamp(y - (viewH >> 1), scene.mapH - viewH);
    }

    // A map smaller than the view is centred.
    private static int clamp(int v, int max) {
        return max < 0 ? max >> 1 : v < 0 ? 0 : v > max ? max : v;
    }

    /**
     * Puts the camera's top-left at (x, y) as given and draws the map into the canvas now.
     */
    public void setCamera(int x, int y) {
        camX = x;
        camBase = y;
        render();
    }

    public void nudge(int dx, int dy) {
        camX += dx;
        camBase += dy;
    }

    private void render() {
        canvas.setColor(0);
        canvas.fillRect(0, 0, viewW, viewH);
        scene.drawMap(canvas, camX, camBase, viewW, viewH);
        drawnX = camX;
        drawnY = camBase;
    }

    void paint(Graphics g) {
        if (camX != drawnX || camBase != drawnY) {
            render();
        }
        g.drawImage(buffer, viewX, camY, Graphics.TOP | Graphics.LEFT);
    }
}
