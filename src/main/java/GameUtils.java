import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Static math, string and image helpers. */
public final class GameUtils {
	/**
	 * One generator shared by every caller, seeded by the platform.
	 */
	private static Random random = new Random();
	/**
	 * Dialog avatars: avatar n uses animation frameTable[2(n-1)] with action frameTable[2(n-1)+1].
	 * Hero h has avatars 3h+1..3h+3 (its avatar animation 67+6h with actions 0..2).
	 */
	public static short[] frameTable = {67, 0, 67, 1, 67, 2, 73, 0, 73, 1, 73, 2, 79, 0, 79, 1, 79, 2};

	/** Random int between lo and hi, both included. */
	public static int randomInRange(int lo, int hi) {
		// An empty or inverted range gives lo instead of throwing, so randomInRange(5, 5) and
		// randomInRange(5, 2) both return 5.
		if (hi <= lo) {
			return lo;
		}
		// nextInt can be negative; masking the sign bit keeps the remainder in 0..hi-lo. Example:
		// lo 10, hi 40 gives 10 + (0..30).
		return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
	}

	/**
	 * Direction of the vector (dx, dy) in whole degrees 0..359, screen coordinates: 0 right,
	 * 90 down, 180 left, 270 up.
	 */
	public static int angleOf(int dx, int dy) {
		// Without this the search below would return 90 for a zero vector, since 0 <= 0 always
		// holds.
		if (dx == 0 && dy == 0) {
			return 0;
		}
		int ax = dx < 0 ? -dx : dx;
		int ay = dy < 0 ? -dy : dy;
		// angle of (ax, ay) in the first quadrant: the largest a with tan(a) * ax <= ay
		int lo = 0;
		int hi = 90;
		while (lo < hi) {
			// Rounding mid up means lo = mid always moves lo forward, so the loop ends.
			int mid = (lo + hi + 1) >> 1;
			// Comparing at mid - 0.5 rounds to the nearest degree. For (1, 1), tan(44.5) < 1 and
			// tan(45.5) > 1, so the result is 45.
			if (Math.tan(Math.toRadians(mid - 0.5)) * ax <= ay) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		int angle = lo;
		if (dx < 0 && dy >= 0) {
			angle = 180 - angle;
		} else if (dx < 0) {
			angle = 180 + angle;
		} else if (dy < 0) {
			angle = 360 - angle;
		}
		// Folds 360 back to 0, as happens when dx > 0 and a small negative dy rounds to angle 0.
		return angle % 360;
	}

	/**
	 * Offset of the point r away from a target in direction angle, seen from the target: the x
	 * (or, with yAxis, the y) part of -r in that direction. Callers negate it to step toward the
	 * direction.
	 */
	public static int projectCoord(int r, int angle, boolean yAxis) {
		double rad = Math.toRadians(angle);
		double part = yAxis ? Math.sin(rad) : Math.cos(rad);
		// The cast truncates toward zero, so small products become 0.
		return (int) -(r * part);
	}

	/** Distance between two points (integer square root of the squared distance). */
	public static int distanceRoot(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// dx * dx + dy * dy must fit in an int; differences below 32768 on each axis always do.
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Point toward (x2, y2) seen from (x1, y1), at most radius away from (x1, y1): the knob of the
	 * touch stick. Returns {x, y}.
	 */
	public static int[] computeTarget(int radius, int x1, int y1, int x2, int y2) {
		int distance = distanceRoot(x1, y1, x2, y2);
		if (distance <= radius) {
			return new int[] {x2, y2};
		}
		// Scales both parts by radius / distance. Example: radius 20 from (0,0) toward (30,40),
		// distance 50, gives (12,16).
		return new int[] {x1 + (x2 - x1) * radius / distance, y1 + (y2 - y1) * radius / distance};
	}

	/** Splits s at every separator; empty pieces are kept. */
	public static String[] splitString(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		// separator must not be empty, or indexOf keeps finding it at start and the loop never
		// ends.
		while ((at = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, at));
			start = at + separator.length();
		}
		// The tail is always added, so "" gives {""} and "a," gives {"a", ""}.
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Loads the image dir + name + ".png" (e.g. /data/logo/m_.png). */
	public static Image loadImage(String dir, String name) {
		return ImageLoader.createImage(dir + name + ".png");
	}
}
