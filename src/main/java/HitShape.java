/**
 * Collision rectangles: part p is points[p] = {offX, offY, w, h}, relative to the owner's (x, y)
 * and unmirrored, with kind bits in kinds[p]. Scene also uses one as a tile table indexed by tile
 * id.
 */
public final class HitShape {
    /**
     * Always equals kinds.length and points.length, because setPart grows all three together to
     * part + 1.
     */
    public int count;
    public byte[] kinds = new byte[0];
    public byte[][] points = new byte[0][];

    // Keeps the rect reference: hitsTerrain rewrites the probe's points[0] in place.
    public void setPart(int part, int kind, byte[] rect) {
        if (part >= kinds.length) {
            // Grows the arrays to exactly part + 1 and keeps the existing parts. Setting part 3 on
            // an empty shape leaves parts 0 to 2 null, and value reads those as 0.
            byte[] k = new byte[part + 1];
            System.arraycopy(kinds, 0, k, 0, kinds.length);
            kinds = k;
            byte[][] p = new byte[part + 1][];
            System.arraycopy(points, 0, p, 0, points.length);
            points = p;
        }
        if (part >= count)
            count = part + 1;
        points[part] = rect;
        // Kinds accumulate. Setting part 0 with kind 1 and then kind 2 leaves 3, which is how the
        // constructor of PlayScreen builds the probe.
        kinds[part] |= kind;
    }

    // A missing part reads as 0, so its empty rectangle overlaps nothing.
    private int value(int p, int i) {
        return p >= 0 && p < count && points[p] != null ? points[p][i] : 0;
    }

    public int offsetX(int p) {
        return value(p, 0);
    }

    public int offsetY(int p) {
        return value(p, 1);
    }

    public int width(int p) {
        return value(p, 2);
    }

    public int height(int p) {
        return value(p, 3);
    }

    /**
     * Does the segment (x1, y1)-(x2, y2) touch the rectangle [rx, rx+rw) x [ry, ry+rh)? Liang-Barsky
     * on t in [0, 1] with exact fractions. b holds the lower bound lo/ld and the upper bound hi/hd
     * (denominators > 0) plus whether each bound is strict, which the open far edges need.
     */
    public static boolean intersects(int rx, int ry, int rw, int rh, int x1, int y1, int x2, int y2) {
        if (rw <= 0 || rh <= 0)
            return false;
        // The bounds start as t >= 0/1 and t <= 1/1, neither of them strict.
        long[] b = {0, 1, 0, 1, 1, 0};
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (!clip(-dx, x1 - rx, false, b) || !clip(dx, rx + rw - x1, true, b)
                || !clip(-dy, y1 - ry, false, b) || !clip(dy, ry + rh - y1, true, b))
            return false;
        // c < 0 means lo/ld < hi/hd, so a range of t is left. Equal bounds pass only when neither
        // is strict, so a segment that only touches the open far edge x = rx + rw is rejected.
        long c = b[0] * b[4] - b[3] * b[1];
        return c < 0 || c == 0 && b[2] == 0 && b[5] == 0;
    }

    // Applies p * t <= q (p * t < q when strict) to the bounds; false once it cannot hold.
    private static boolean clip(long p, long q, boolean strict, long[] b) {
        if (p == 0)
            return strict ? q > 0 : q >= 0;
        int i = p < 0 ? 0 : 3;
        if (p < 0) {
            p = -p;
            q = -q;
        }
        // Compares q/p with the current bound by cross-multiplying. The result is exact because
        // every denominator here is positive.
        long c = q * b[i + 1] - b[i] * p;
        // A lower bound only rises and an upper bound only falls; an equal one adds strictness.
        if (i == 0 ? c > 0 : c < 0) {
            b[i] = q;
            b[i + 1] = p;
            b[i + 2] = strict ? 1 : 0;
        } else if (c == 0 && strict) {
            b[i + 2] = 1;
        }
        return true;
    }
}
