/**
 * Script variables, saved with the game. Opcode 48 adds to one; conditional jumps read them.
 */
public final class Counters {
	/** The save writes the values without a length, so the size stays fixed. */
	public static int[] values = new int[32];
}
