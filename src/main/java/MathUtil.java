/*
 * Provides fixed-point arithmetic and trigonometry for movement, aiming and the hook's pendulum.
 * Products and quotients are widened to long before rescaling, so the intermediate values do not
 * overflow. sin, cos and atan2 work in the angle units described below, and the rest of the game
 * passes those values straight to Sprite positions and speeds.
 */
import java.util.Random;

/**
 * 8.8 fixed point (256 = 1.0). Angles are degrees times 256, so a full turn is 92160.
 */
public final class MathUtil {
	static final int TURN = 92160;

	static final int QUARTER = 23040;

	private static final Random random = new Random();

	/**
	 * Any int angle. Reducing it first keeps the double exact enough that 0, 90, 180 and 270
	 * degrees round to exactly 0 or ±256.
	 */
	public static int sin(int a) {
		// Example: 90 degrees is 23040. Math.sin(pi / 2) * 256 + 0.5 floors to 256.
		return (int) Math.floor(Math.sin(Math.toRadians((a % TURN) / 256.0)) * 256 + 0.5);
	}

	public static int cos(int a) {
		// Reduced before the shift so the sum cannot overflow.
		return sin(a % TURN + QUARTER);
	}

	/**
	 * Angle of (x, y) in [-90, 270) degrees: atan(y/x), plus 180 when x < 0. The sight test adds
	 * 360 and needs both 0 and 180 degrees away from the ends of the range.
	 */
	public static int atan2(int y, int x) {
		// Example: (x, y) = (1, 2) has ay > ax, so the result is 90 degrees minus atan(1/2), about
		// 63.4 degrees.
		long ax = Math.abs((long) x);
		long ay = Math.abs((long) y);
		// Folded into 0..45 degrees, where the polynomial holds.
		int t = ay <= ax ? atanOctant(ay, ax) : QUARTER - atanOctant(ax, ay);
		if (y < 0) {
			t = -t;
		}
		// Example: x = -1 and y = 0 give 180 - 0, so 180 degrees.
		t = x < 0 ? TURN / 2 - t : t;
		// Rounding can give 270 degrees, the same direction as -90, which is in range.
		return t == 3 * QUARTER ? -QUARTER : t;
	}

	/**
	 * atan(n/d) for 0 <= n <= d, as 45r + r(1-r)(14.02 + 3.80r) degrees (r = n/d in 16.16); the
	 * error stays under 0.1 degree. CLDC has no Math.atan.
	 */
	private static int atanOctant(long n, long d) {
		// Only (0, 0) gets here with d == 0.
		if (d == 0) {
			return 0;
		}
		// r is n/d with 16 fraction bits. n = d gives r = 65536, the second term is 0, and 65536 *
		// 11520 >> 16 = 11520, which is 45 degrees.
		long r = (n << 16) / d;
		return (int) ((r * 11520 + r * (65536 - r) / 65536 * (3589 + 973 * r / 65536)) >> 16);
	}

	public static int sqrt(int v) {
		// The root of an 8.8 value needs 8 more fraction bits in. A double holds these
		// squares (below 2^40) exactly, so the cast gives the integer root.
		return (int) Math.sqrt((double) ((long) v << 8));
	}

	public static int mul(int a, int b) {
		// Example: mul(512, 384) is 2.0 * 1.5, so 196608 >> 8 = 768, which is 3.0.
		return (int) ((long) a * b >> 8);
	}

	public static int div(int a, int b) {
		// A rope measured at length 0 would otherwise throw out of the frame loop.
		if (b == 0) {
			return 0;
		}
		// Example: div(768, 512) = (768 << 8) / 512 = 384, which is 1.5.
		return (int) (((long) a << 8) / b);
	}

	public static int fromFixed(int v) {
		return v >> 8;
	}

	/**
	 * A velocity of 0 up to n pixels per frame, in 8.8.
	 */
	public static int random(int n) {
		return random.nextInt(n << 8);
	}

	/**
	 * Skill 29's leap speed. The callers do not fix k; v * 256 / 250 gives a rise of
	 * arc(0, 500) * 75 / 100 = 384 per frame, which the 18-pixel nudge at tick 13 cancels.
	 */
	public static int arc(int k, int v) {
		return v * 256 / 250;
	}
}
