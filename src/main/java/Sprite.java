/*
 * Holds one sprite: an 8.8 fixed-point anchor with a whole-pixel copy, velocity, per-instance game
 * state, and a definition of image bank, animations and hit shapes. fromData builds that
 * definition from packed bytes, and copy shares it with each new instance. setAnim, advance and
 * finished change frame, and reset then derives the drawn frame, the current hit shape and the
 * height from it. draw places the drawn frame by its per-frame offsets, mirrored when flip bit 2
 * is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. anchorX/anchorY are the logical position in 8.8 fixed point; x and y are a
 * separately stored pixel copy that game code may jitter, bob or probe without touching the
 * anchor. y is the foot point, so frame and hit offsets are mostly negative in y.
 */
public final class Sprite {
    public short x;
    public short y;
    /**
     * 8.8 fixed point: 0x1280 is 18.5 pixels, so x reads 18.
     */
    public int anchorX;
    public int anchorY;
    public int vx;
    public int vy;
    // An int because MenuScreen counts the intro ticks in the timer sprite's frame.
    public int frame;
    public int timer;
    /**
     * 1 or -1, derived from flip bit 2 by turn.
     */
    public byte facing = 1;
    public byte flip;
    public byte pose;
    public byte delay;
    public byte kind;
    public byte id;
    public byte state;
    public byte nextState;
    public byte prevState;
    // Scene.slide moves state changes into prevState through this.
    byte lastState;
    public int[] flags = new int[3];
    public byte[] data = new byte[3];
    public short[] patrolX = new short[1];
    public boolean visible = true;
    public boolean inView;
    public short height;
    /**
     * Replaced by reset from the drawn frame's shape index; it stays as it was when the animation
     * has no frames.
     */
    public HitShape hitShape;
    // The image bank.
    public Animation art;

    // Shared by copies: per anim, 4 bytes per frame (bank index, dx, dy, hit shape index).
    private byte[][] anims;
    private HitShape[] shapes;
    /**
     * Index into anims; frame counts frames within it.
     */
    private int anim;
    // The frame drawn: frame clamped into the anim, or -1 when there is nothing to draw.
    private int shown = -1;

    /*
     * Layout at d[off]: kind (s8), pose (s8), bank size B (u8), B image ids (u8); anim count A (u8),
     * then per anim: frame count F (u8), F x {bank index (u8), dx (s8), dy (s8), shape (u8)}; shape
     * count S (u8), then per shape: part count P (u8), P x {kind (u8), offX (s8), offY (s8), w (s8),
     * h (s8)}. Shapes are per frame so that an attack's blade can exist on its striking frames only.
     * Images are looked up now because MenuScreen drops its cache right after loading.
     */
    public static Sprite fromData(byte[] d, Image[] images, int off) {
        Sprite s = new Sprite();
        s.kind = d[off++];
        s.pose = d[off++];
        Animation bank = new Animation();
        for (int n = d[off++] & 0xFF; n > 0; n--)
            bank.addFrame(images[d[off++] & 0xFF]);
        s.art = bank;
        int count = d[off++] & 0xFF;
        s.anims = new byte[count][];
        for (int a = 0; a < count; a++) {
            // Each frame is 4 bytes, so F frames take F * 4 bytes.
            int len = (d[off++] & 0xFF) * 4;
            s.anims[a] = new byte[len];
            System.arraycopy(d, off, s.anims[a], 0, len);
            off += len;
        }
        s.shapes = new HitShape[d[off++] & 0xFF];
        for (int h = 0; h < s.shapes.length; h++) {
            s.shapes[h] = new HitShape();
            // Each part is 5 bytes: kind, then offset and size as signed bytes.
            for (int p = 0, parts = d[off++] & 0xFF; p < parts; p++, off += 5)
                s.shapes[h].setPart(p, d[off] & 0xFF, new byte[]{d[off + 1], d[off + 2], d[off + 3], d[off + 4]});
        }
        // A pure image bank (the menu labels) has no anims.
        if (count > 0)
            s.setAnim(0, 0);
        return s;
    }

    // Shares the definition (bank, anims, shapes) but not the per-instance arrays.
    public Sprite copy() {
        Sprite s = new Sprite();
        s.x = x;
        s.y = y;
        s.anchorX = anchorX;
        s.anchorY = anchorY;
        s.vx = vx;
        s.vy = vy;
        s.frame = frame;
        s.timer = timer;
        s.facing = facing;
        s.flip = flip;
        s.pose = pose;
        s.delay = delay;
        s.kind = kind;
        s.id = id;
        s.state = state;
        s.nextState = nextState;
        s.prevState = prevState;
        s.lastState = lastState;
        System.arraycopy(flags, 0, s.flags, 0, 3);
        System.arraycopy(data, 0, s.data, 0, 3);
        s.patrolX[0] = patrolX[0];
        s.visible = visible;
        s.inView = inView;
        s.height = height;
        s.hitShape = hitShape;
        s.art = art;
        s.anims = anims;
        s.shapes = shapes;
        s.anim = anim;
        s.shown = shown;
        return s;
    }

    // x and y follow the anchor only when it moves; the floor shift matches the manual >> 8.
    private void sync() {
        // The shift rounds down, so an anchor of -0x80 gives -1, not 0.
        x = (short) (anchorX >> 8);
        y = (short) (anchorY >> 8);
    }

    public void setPos(int ax, int ay) {
        anchorX = ax;
        anchorY = ay;
        sync();
    }

    // Recomputed from the anchor so a nudge and its opposite restore x and y exactly.
    public void nudge(int dx, int dy) {
        anchorX += dx;
        anchorY += dy;
        sync();
    }

    // One step without collision; scripts add gravity to vy themselves.
    public void move() {
        nudge(vx, vy);
    }

    // vx is kept: the wall jump sets it before turning.
    public void turn(int t) {
        flip = (byte) flipped(flip, t);
        facing = (byte) ((flip & 2) != 0 ? -1 : 1);
    }

    // Transforms 0-3 (none, vertical, horizontal, both) compose by xor.
    public static int flipped(int t, int u) {
        return t ^ u;
    }

    // A clash stops the player without turning, so the pushback state separates the fighters.
    public void turnAndHalt() {
        vx = 0;
        vy = 0;
    }

    // Keeps the frame when the anim is already running, so per-tick calls do not restart it.
    public void setAnim(int a) {
        if (a != anim)
            setAnim(a, 0);
    }

    public void setAnim(int a, int f) {
        anim = a;
        // Clamps f into the animation: f 9 in a 4-frame animation gives 3. An animation with no
        // frames gives -1, which becomes 0.
        frame = f >= frames() ? frames() - 1 : f;
        if (frame < 0)
            frame = 0;
        reset();
    }

    // Loops; callers pace it.
    public void advance() {
        int n = frames();
        if (n > 0) {
            // Wraps around: frame 3 of 4 goes back to 0.
            frame = (frame + 1) % n;
            reset();
        }
    }

    // Steps toward the last frame and holds it; true once it is shown.
    public boolean finished() {
        // Each call moves one frame on, until the last frame is reached.
        if (frame < frames() - 1) {
            frame++;
            reset();
            return false;
        }
        return true;
    }

    // Re-reads frame into the drawn frame and its hit shape. frame itself is left alone: the menu
    // uses it as a clock.
    public void reset() {
        int n = frames();
        // Clamps frame into the animation without changing it; -1 means there is no frame to draw.
        shown = n == 0 ? -1 : frame < 0 ? 0 : frame >= n ? n - 1 : frame;
        if (shown >= 0)
            hitShape = shapes[anims[anim][shown * 4 + 3]];
        Image img = image();
        height = (short) (img == null ? 0 : img.getHeight());
    }

    // No move: the skill scripts bring the target back to the ground exactly without it.
    public void release() {
    }

    private int frames() {
        return anims == null || anims.length == 0 ? 0 : anims[anim].length / 4;
    }

    private Image image() {
        // Byte 0 of a frame is an unsigned index into the bank.
        return shown < 0 ? null : art.frame(anims[anim][shown * 4] & 0xFF);
    }

    public int getWidth() {
        Image img = image();
        return img == null ? 0 : img.getWidth();
    }

    // A mirrored frame (flip bit 2) keeps its dx on the other side of the anchor.
    public void draw(Graphics g, int ox, int oy) {
        Image img = image();
        if (!visible || img == null)
            return;
        int dx = anims[anim][shown * 4 + 1];
        int dy = anims[anim][shown * 4 + 2];
        int w = img.getWidth();
        if ((flip & 2) != 0)
            g.drawRegion(img, 0, 0, w, img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    ox + x - dx - w, oy + y + dy, Graphics.TOP | Graphics.LEFT);
        else
            g.drawImage(img, ox + x + dx, oy + y + dy, Graphics.TOP | Graphics.LEFT);
    }
}
