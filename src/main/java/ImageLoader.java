import javax.microedition.lcdui.Image;

/** Loads images by id from /data/img/<id>.png and keeps them until released. */
public final class ImageLoader {
	private static Image[] cache = new Image[0];
	private static Image blank;

	/** Makes room in the cache for the ids 0..count-1. */
	public static void prepare(int count) {
		if (cache.length < count) {
			Image[] grown = new Image[count];
			// The cache only grows, and images already cached are kept.
			System.arraycopy(cache, 0, grown, 0, cache.length);
			cache = grown;
		}
	}

	/** The image with this id, loaded on first use and cached. */
	public static Image loadImage(int id) {
		// Ids outside 0..length-1 are loaded again on every call and never cached.
		if (id >= 0 && id < cache.length && cache[id] != null) {
			return cache[id];
		}
		Image image = createImage("/data/img/" + id + ".png");
		if (id >= 0 && id < cache.length) {
			cache[id] = image;
		}
		return image;
	}

	/** Drops the cached image with this id. */
	public static void releaseImage(int id) {
		if (id >= 0 && id < cache.length) {
			cache[id] = null;
		}
	}

	/** Frees the resource with this id once the screen that used it closes. */
	public static void playSound(int id) {
		// No sound is played here; this only drops the cached image with this id.
		releaseImage(id);
	}

	/** Loads a PNG resource; an absent or broken file gives a transparent 128x128 image. */
	static Image createImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			if (blank == null) {
				// The blank image is made once and shared by every failed load.
				blank = Image.createRGBImage(new int[128 * 128], 128, 128, true);
			}
			return blank;
		}
	}
}
