/**
 * 碰撞检测: sprite boxes (Sprite bounds) against the blocked cells of the map and against the
 * other scene sprites. The last sprite hit is kept in hitSprite / hitIndex.
 */
public final class Collision {
	/** Guard set while a map transition started from the field runs (GameScreen). */
	public static boolean active;
	/** Scene sprites that can block or be touched, by index; rebuilt when null (per scene). */
	public static Sprite[] boxes;
	public static Sprite hitSprite;
	public static int hitIndex = -1;

	/**
	 * True when the sprite's box leaves the map or covers a blocked part of a cell. While the party
	 * flies only the map edges block.
	 */
	public static boolean hitsTerrain(Sprite sprite) {
		Camera cam = Camera.getInstance();
		int bx = sprite.getBoundsX();
		int by = sprite.getBoundsY();
		int bw = sprite.getBoundsWidth();
		int bh = sprite.getBoundsHeight();
		// Leaving the map blocks even while flying.
		if (bx < 0 || by < 0 || bx + bw > cam.mapWidth || by + bh > cam.mapHeight) {
			return true;
		}
		if (FieldScene.flyMode) {
			return false;
		}
		// Sample the box every quarter tile, edges included.
		int stepSize = cam.getTileSize() >> 2;
		if (stepSize < 1) {
			stepSize = 1;
		}
		for (int px = bx; ; px += stepSize) {
			if (px > bx + bw - 1) {
				// The last sample is moved onto the far edge. A box at x 10 that is 20 wide is
				// sampled at 10, 18, 26 and 29.
				px = bx + bw - 1;
			}
			for (int py = by; ; py += stepSize) {
				if (py > by + bh - 1) {
					py = by + bh - 1;
				}
				if (cam.isBlocked(px, py)) {
					return true;
				}
				if (py >= by + bh - 1) {
					break;
				}
			}
			if (px >= bx + bw - 1) {
				break;
			}
		}
		return false;
	}

	/**
	 * True when the sprite's box overlaps the box of another visible, enabled scene sprite that is
	 * not in the party, a floor decoration (kind 1) or a Monster (kind 2, which starts battles on
	 * its own). Sets hitSprite/hitIndex to that sprite, or clears them. When stopPath is true a
	 * hit also ends the walk along the found path.
	 */
	public static boolean hitsSprite(Sprite sprite, boolean stopPath) {
		hitSprite = null;
		hitIndex = -1;
		if (GameData.sprites == null) {
			return false;
		}
		// The index list is rebuilt only when null or when the sprite count changes. A new scene
		// with the same count needs boxes set to null.
		if (boxes == null || boxes.length != GameData.sprites.length) {
			boxes = new Sprite[GameData.sprites.length];
			for (int i = 0; i < boxes.length; i++) {
				Sprite s = GameData.sprites[i];
				if (s != null && s.getKind() != 1 && s.getKind() != 2) {
					boxes[i] = s;
				}
			}
		}
		int ax = sprite.getBoundsX();
		int ay = sprite.getBoundsY();
		int aw = sprite.getBoundsWidth();
		int ah = sprite.getBoundsHeight();
		for (int i = 0; i < boxes.length; i++) {
			Sprite s = boxes[i];
			if (s == null || s == sprite || !s.visible || !s.isActive() || isPartyMember(i)) {
				continue;
			}
			int bw = s.getBoundsWidth();
			int bh = s.getBoundsHeight();
			// Sprites without a box never block.
			if (bw <= 0 || bh <= 0) {
				continue;
			}
			int bx = s.getBoundsX();
			int by = s.getBoundsY();
			// Strict comparisons: boxes that only touch at an edge do not overlap.
			if (ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah) {
				hitSprite = s;
				hitIndex = i;
				if (stopPath) {
					PathFinder.getInstance().stop();
				}
				return true;
			}
		}
		return false;
	}

	/** True when the leader cannot land here: blocked ground or another sprite under it. */
	public static boolean blocksLanding(Sprite sprite, boolean stopPath) {
		return hitsTerrain(sprite) || hitsSprite(sprite, stopPath);
	}

	/** A move was blocked: the path walk ends and the sprite turns to its standing action. */
	public static void handleBlocked(Sprite sprite) {
		PathFinder.getInstance().stop();
		if (sprite.animator.getFrame() >= 4 && sprite.animator.getFrame() < 8) {
			// Walking actions 4..7 become standing actions 0..3; for example, 6 becomes 2.
			sprite.setFrame((short) (sprite.animator.getFrame() % 4), (byte) -1, true);
		}
	}

	private static boolean isPartyMember(int index) {
		// partyOrder entries 0..partySize inclusive are checked.
		for (int i = 0; i <= FieldScene.partySize; i++) {
			if (FieldScene.partyOrder[i] == index) {
				return true;
			}
		}
		return false;
	}
}
