/*
 * Keeps images in the order they were added and draws one of them by index. An index outside the
 * list reads as a null image and a size of 0, so every draw with it does nothing. draw leaves the
 * alignment to GameConfig.drawAnimFrame, while drawTile pins the tile's top-left corner.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image bank: frame i is the i-th image added. Sprites share one bank between their copies, and
 * MenuScreen uses banks directly for labels, arrows and map tiles.
 */
public final class Animation {
    /**
     * Holds Image objects only, because frame casts every element back to Image.
     */
    private final Vector images = new Vector();

    public void addFrame(Image img) {
        images.addElement(img);
    }

    // Null for an index outside the bank, so callers can skip drawing.
    public Image frame(int i) {
        return i >= 0 && i < images.size() ? (Image) images.elementAt(i) : null;
    }

    public int frameWidth(int i) {
        Image img = frame(i);
        // A missing frame measures 0 wide and 0 high, so GameConfig.drawLabel moves its pen by
        // nothing for it and a missing glyph leaves no gap.
        return img == null ? 0 : img.getWidth();
    }

    public int frameHeight(int i) {
        Image img = frame(i);
        return img == null ? 0 : img.getHeight();
    }

    // Box semantics: the anchor picks the reference point inside the box (x, y, w, h).
    public void draw(Graphics g, int f, int x, int y, int w, int h, int transform, int anchor) {
        Image img = frame(f);
        if (img != null)
            GameConfig.drawAnimFrame(g, img, x, y, w, h, transform, anchor);
    }

    // Map tiles: the top-left corner of the transformed tile is at (x, y).
    public void drawTile(Graphics g, int tile, int x, int y, int transform) {
        Image img = frame(tile);
        if (img != null)
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
