/**
 * Script switches: a bitset over long words, saved with the game. Opcodes 46/47 clear/set a bit,
 * opcode 2 triggers run while their bit is set.
 */
public final class Bitset {
	/** 256 switches; the save writes the words without a length, so the size stays fixed. */
	public static long[] words = new long[4];

	public static void setBit(int bit) {
		// bit & 0xff keeps indexes within 0..255, so bit 300 acts as bit 44. Bit 70 is word 1, bit
		// 6.
		words[(bit & 0xff) >> 6] |= 1L << (bit & 63);
	}

	public static void clearBit(int bit) {
		words[(bit & 0xff) >> 6] &= ~(1L << (bit & 63));
	}

	public static boolean isSet(int bit) {
		return (words[(bit & 0xff) >> 6] & (1L << (bit & 63))) != 0;
	}
}
