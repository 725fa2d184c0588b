/**
 * 宝箱 (scene kind 3): a chest that gives one reward. Row data: [7] flagId, [8] rewardKind,
 * [9] rewardId, [10] rewardAmount. The opened chests of the whole game are the bits of bits
 * (saved with the game).
 */
public final class Flags extends Sprite implements Actionable {
	/** One bit per flagId, set once the chest is opened. */
	public static long[] bits = new long[4];

	public int flagId;
	public int rewardKind;
	public int rewardId;
	public int rewardAmount;

	public final void onDataLoaded(short[] data) {
		flagId = data.length > 7 ? data[7] : 0;
		rewardKind = data.length > 8 ? data[8] : 0;
		rewardId = data.length > 9 ? data[9] : 0;
		// A short row gives flag 0, reward kind 0 and id 0, but an amount of 1.
		rewardAmount = data.length > 10 ? data[10] : 1;
		// An opened chest stays gone when the scene is loaded again.
		if (!isAvailable(flagId)) {
			setVisible(false);
		}
	}

	public final void tickAnimation() {
		updateAnimation();
	}

	/** True while chest flagId has not been opened. */
	public static boolean isAvailable(int flagId) {
		// Word flagId >> 6, bit flagId & 63: flagId 70 is bit 6 of word 1. Four words cover ids
		// 0..255.
		return (bits[flagId >> 6] & 1L << (flagId & 63)) == 0;
	}

	public static void markUsed(int flagId) {
		// Setting the bit again changes nothing.
		bits[flagId >> 6] |= 1L << (flagId & 63);
	}
}
