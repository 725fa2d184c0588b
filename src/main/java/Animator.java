import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画播放器: plays the actions of one animation set loaded from /data/anim/<id>.ani (read by
 * load). Loaded sets are shared through a cache and counted by users.
 */
public final class Animator {
	/**
	 * One loaded animation set. frames rows are {sx, sy, w, h, ox, oy}; bounds and collisions rows
	 * are {x, y, w, h} relative to the sprite (a row may be null); frameMap rows are
	 * {nSteps, frame0, ticks0, frame1, ticks1, ...} per action.
	 */
	public static final class Data {
		/**
		 * Key of this set in the shared cache; release removes the entry under this id.
		 */
		public int id;
		public Image image;
		public int[][] frames;
		public int[][] bounds;
		public int[][] collisions;
		public int[][] frameMap;
		/**
		 * Number of Animators using this set. The entry leaves the cache when the count drops to
		 * zero.
		 */
		int users;
	}

	/**
	 * Sets with fewer actions repeat theirs up to this count, so action numbers the code compares
	 * (menus, directions) survive on placeholder art.
	 */
	private static final int MIN_ACTIONS = 64;
	/**
	 * Maps an Integer animation id to its Data. Placeholders for missing files are cached as well.
	 */
	private static Hashtable cache = new Hashtable();
	/** Flat colours used for the placeholder frames of sets without an image. */
	private static final int[] FLAT_COLORS = { 0x3060c0, 0xc04040, 0x40a040, 0xc0a030, 0x9050b0, 0x30a0a0, 0x808080 };

	public Data data;
	private short action;
	private int step;
	private int tick;
	private int loopsLeft;
	private int loopsPlayed;
	private boolean playing;
	private boolean done;
	private boolean mirror;

	public Animator() {
		// Placeholder(-1) has no image, so draw does nothing. Its user count stays 0, so release
		// never touches the cache for it.
		data = placeholder(-1);
	}

	/**
	 * Loads animation set animId (shared with other users of the same id) and starts action 0.
	 * When mirror is true the frames are drawn flipped horizontally. Returns false when the set
	 * had no file and a placeholder was made.
	 */
	public boolean loadSet(int animId, boolean mirror) {
		// Drops the previous set first. Reloading the same id then leaves its user count unchanged
		// instead of counting this animator twice.
		release();
		Integer key = new Integer(animId);
		Data d = (Data) cache.get(key);
		boolean loaded = true;
		if (d == null) {
			d = load(animId);
			if (d == null) {
				d = placeholder(animId);
				loaded = false;
			}
			cache.put(key, d);
		}
		d.users++;
		data = d;
		this.mirror = mirror;
		setFrame(0, -1, true);
		return loaded;
	}

	/**
	 * Selects an action. loops < 0 repeats forever; loops >= 0 plays loops + 1 times and then
	 * holds the last step (isDone). With restart false an action already running is kept as is.
	 */
	public boolean setFrame(int newAction, int loops, boolean restart) {
		if (newAction < 0) {
			return false;
		}
		if (newAction >= data.frameMap.length) {
			// Out-of-range actions wrap around. For example, action 70 on a set of 64 actions
			// plays action 6.
			newAction = newAction % data.frameMap.length;
		}
		// Repeating the running action without restart keeps its step and tick, so calling this
		// every frame does not freeze it on step 0.
		if (!restart && newAction == action && playing && !done) {
			return true;
		}
		action = (short) newAction;
		step = 0;
		tick = 0;
		loopsLeft = loops;
		loopsPlayed = 0;
		playing = true;
		done = false;
		return true;
	}

	/** The current action. */
	public short getFrame() {
		return action;
	}

	/** The step (frame position) within the current action. */
	public int getStep() {
		return step;
	}

	/** Advances one tick; returns true while the action is still running. */
	public boolean update() {
		if (!playing || done) {
			return false;
		}
		int[] seq = data.frameMap[action];
		tick++;
		// A step's duration sits at seq[2 + 2*step]. For example, step 1 of {3, f0, t0, f1, t1,
		// f2, t2} waits t1 ticks.
		if (tick >= seq[2 + (step << 1)]) {
			tick = 0;
			step++;
			if (step >= seq[0]) {
				loopsPlayed++;
				if (loopsLeft < 0) {
					step = 0;
				} else if (loopsLeft > 0) {
					loopsLeft--;
					step = 0;
				} else {
					// Holds the last step on screen; isDone stays true until setFrame is called
					// again.
					step = seq[0] - 1;
					done = true;
				}
			}
		}
		return !done;
	}

	public boolean isPlaying() {
		return playing && !done;
	}

	public boolean isDone() {
		return done;
	}

	/** True once the current action has run through at least count times. */
	public boolean hasPlayed(int count) {
		return loopsPlayed >= count;
	}

	/** Pauses (false) or resumes (true) the animation. */
	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/**
	 * Draws the current frame with its top-left at (x + ox, y + oy); transform is a
	 * Sprite.TRANS_* value added to the mirror set at load time.
	 */
	public void draw(Graphics g, int x, int y, int transform) {
		int[] seq = data.frameMap[action];
		// The frame number for a step sits at seq[1 + 2*step].
		int[] f = data.frames[seq[1 + (step << 1)]];
		if (data.image == null) {
			return;
		}
		int ox = f[4];
		int trans = transform;
		if (mirror) {
			// Mirroring moves the frame to the other side of x. With ox -4 and w 10, the drawn
			// left edge goes from x-4 to x-6.
			ox = -(f[4] + f[2]);
			// Flips bit 2 of the transform, so TRANS_NONE becomes TRANS_MIRROR.
			trans ^= 2;
		}
		g.drawRegion(data.image, f[0], f[1], f[2], f[3], trans, x + ox, y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	/** Drops this animator's use of its set; the set leaves the cache when nobody uses it. */
	public void release() {
		// The guard skips placeholder data that was never counted, so the count cannot go
		// negative.
		if (data != null && data.users > 0) {
			data.users--;
			if (data.users == 0) {
				cache.remove(new Integer(data.id));
			}
		}
		data = placeholder(-1);
		action = 0;
		step = 0;
		playing = false;
		done = false;
	}

	private static Data load(int animId) {
		InputStream in = Animator.class.getResourceAsStream("/data/anim/" + animId + ".ani");
		if (in == null) {
			return null;
		}
		Data d = new Data();
		d.id = animId;
		try {
			DataInputStream s = new DataInputStream(in);
			int imageId = s.readShort();
			int n = s.readShort();
			d.frames = new int[n][6];
			d.bounds = new int[n][];
			d.collisions = new int[n][];
			int maxW = 1;
			int maxH = 1;
			for (int i = 0; i < n; i++) {
				for (int k = 0; k < 6; k++) {
					d.frames[i][k] = s.readShort();
				}
				if (d.frames[i][0] + d.frames[i][2] > maxW) {
					maxW = d.frames[i][0] + d.frames[i][2];
				}
				if (d.frames[i][1] + d.frames[i][3] > maxH) {
					maxH = d.frames[i][1] + d.frames[i][3];
				}
				// A flag byte precedes each optional box; 0 leaves that row null.
				if (s.readByte() != 0) {
					d.bounds[i] = new int[] { s.readShort(), s.readShort(), s.readShort(), s.readShort() };
				}
				if (s.readByte() != 0) {
					d.collisions[i] = new int[] { s.readShort(), s.readShort(), s.readShort(), s.readShort() };
				}
			}
			int nActions = s.readShort();
			// Short sets are padded to MIN_ACTIONS rows, filled below.
			d.frameMap = new int[nActions < MIN_ACTIONS ? MIN_ACTIONS : nActions][];
			for (int a = 0; a < nActions; a++) {
				int steps = s.readShort();
				d.frameMap[a] = new int[1 + (steps << 1)];
				d.frameMap[a][0] = steps;
				for (int k = 1; k < d.frameMap[a].length; k++) {
					d.frameMap[a][k] = s.readShort();
				}
				// Only the first step's duration is raised to at least 1. A zero-step action has
				// no index 2, so the read fails and the whole set becomes a placeholder.
				if (d.frameMap[a][2] < 1) {
					d.frameMap[a][2] = 1;
				}
			}
			for (int a = nActions; a < d.frameMap.length; a++) {
				// Padding rows share the arrays of real actions. With 3 actions, action 5 is
				// action 2. With 0 actions the modulo throws and the set becomes a placeholder.
				d.frameMap[a] = d.frameMap[a % nActions];
			}
			s.close();
			if (imageId >= 0) {
				try {
					d.image = Image.createImage("/data/anim/" + imageId + ".png");
				} catch (Exception e) {
					d.image = null;
				}
			}
			if (d.image == null) {
				d.image = flatImage(animId, maxW, maxH);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return d;
	}

	/** One 16x16 flat frame, boxes (-8,-16,16,16), used by every action. */
	private static Data placeholder(int animId) {
		Data d = new Data();
		d.id = animId;
		d.frames = new int[][] { { 0, 0, 16, 16, -8, -16 } };
		d.bounds = new int[][] { { -8, -16, 16, 16 } };
		d.collisions = new int[][] { { -8, -16, 16, 16 } };
		d.frameMap = new int[MIN_ACTIONS][];
		for (int a = 0; a < MIN_ACTIONS; a++) {
			d.frameMap[a] = new int[] { 1, 0, 1 };
		}
		// Id -1 gets no image, so an unloaded animator draws nothing.
		d.image = animId < 0 ? null : flatImage(animId, 16, 16);
		return d;
	}

	/** A blank image of one flat colour standing in for missing art. */
	private static Image flatImage(int animId, int w, int h) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		// The colour is chosen by id. For example, id 9 gives 9 % 7 = 2, which is 0x40a040.
		g.setColor(FLAT_COLORS[(animId < 0 ? 0 : animId) % FLAT_COLORS.length]);
		g.fillRect(0, 0, w, h);
		return img;
	}
}
