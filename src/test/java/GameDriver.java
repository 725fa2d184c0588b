import javax.microedition.lcdui.Canvas;

/**
 * Starts the real MIDlet once in MicroEmulator's headless host, in this JVM, and plays it as a player
 * would: key presses and taps go through Clock, the canvas the host sends them to.
 */
public final class GameDriver {
	public static final int FRAME = 80;
	private static Clock clock;

	private GameDriver() {
	}

	/**
	 * Starts the host only on the first call and returns the same Clock after that, so every test
	 * class in the JVM drives one running game. It is synchronized so two callers cannot launch
	 * two hosts.
	 */
	public static synchronized Clock start() throws Exception {
		if (clock == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "640", "360", "GameMIDLet" });
			long end = System.currentTimeMillis() + 20000;
			// Waits up to 20 s for the MIDlet to exist and its first frame to tick. On timeout the
			// loop just ends, with no error raised here.
			while ((Clock.midlet == null || Clock.ticks == 0) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			clock = Clock.getInstance(Clock.midlet);
		}
		return clock;
	}

	/** Waits until GameScreen is in the state, or fails after the time. */
	public static void waitState(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (GameScreen.getInstance().getState() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + GameScreen.getInstance().getState() + ", expected " + state);
			}
			Thread.sleep(20);
		}
	}

	public static void frames(int n) throws Exception {
		// Counts game frames by Clock.ticks, not wall time. After 20 s it returns silently, so a
		// stalled game shows up as a later failed assertion.
		int end = Clock.ticks + n;
		long limit = System.currentTimeMillis() + 20000;
		while (Clock.ticks < end && System.currentTimeMillis() < limit) {
			Thread.sleep(10);
		}
	}

	/** Presses and releases a key code (Canvas.KEY_NUM5, or -1..-7 for the arrows, fire and soft keys). */
	public static void key(int keyCode) throws Exception {
		clock.keyPressed(keyCode);
		clock.keyReleased(keyCode);
		frames(3);
	}

	public static void num(int n) throws Exception {
		key(Canvas.KEY_NUM0 + n);
	}

	public static void tap(int x, int y) throws Exception {
		// Holds the pointer down for two frames before releasing, so the game sees a press before
		// the release.
		clock.pointerPressed(x, y);
		frames(2);
		clock.pointerReleased(x, y);
		frames(2);
	}
}
