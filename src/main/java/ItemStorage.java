/**
 * Per-game state of the stars (星宿), saved with the game: the state of every star's mantras
 * (真言) and every star's morale.
 */
public final class ItemStorage {
	/**
	 * Mantra state per [star][level]: 0 locked, 1 bound to a hero, 2 free to bind. A star's
	 * mantra ids are GameData.slotData[star][5..8].
	 */
	public static int[][] items;
	/** Star morale 0..100: each battle lowers it by slotData[star][3], star items raise it. */
	public static short[] durability;

	/** Sets the state of the mantra of the star at the level (0 locked, 1 bound, 2 free). */
	public static void setCardState(int star, int level, int state) {
		items[star][level] = state;
	}

	/** Sets the star's state column: 0 locked, 1 owned, 2 equipped by a hero. */
	public static void setEntryState(int star, int state) {
		// This writes into GameData.slotData column 1, not into items.
		GameData.slotData[star][1] = (short) state;
	}

	/** A star has just been gained: its first count mantras become free to bind. */
	public static void markSeen(int star, int count) {
		// Stops at the row length, so a count above the number of levels is harmless. Only locked
		// (0) mantras become free; bound ones stay bound.
		for (int level = 0; level < count && level < items[star].length; level++) {
			if (items[star][level] == 0) {
				items[star][level] = 2;
			}
		}
	}
}
