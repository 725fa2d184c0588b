import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主画布: the full-screen lcdui Canvas that runs the game loop. It turns key and pointer
 * events into BaseCanvas input, ticks and paints GameScreen, and pauses it when hidden.
 */
public final class Clock extends Canvas implements Runnable {
	private static Clock instance;
	public static MIDlet midlet;
	/** 帧计数 */
	public static int ticks;
	public static boolean paused;
	/** 每帧时长(毫秒) */
	private static final int FRAME_TIME = 60;
	private Thread thread;
	private boolean started;

	private Clock() {
		setFullScreenMode(true);
	}

	public static Clock getInstance(MIDlet owner) {
		if (instance == null) {
			midlet = owner;
			instance = new Clock();
		}
		return instance;
	}

	/** Sets how long a held key waits before it repeats. */
	public static void setDelay(int ms) {
		BaseCanvas.repeatDelay = ms;
	}

	public void showNotify() {
		paused = false;
		// The loop thread is made once. A later show only clears paused.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void hideNotify() {
		// Pauses the game once per hide, and only after the loop has started.
		if (!paused && started && thread != null) {
			paused = true;
			GameScreen.getInstance().pause();
		}
	}

	public void run() {
		GameScreen screen = GameScreen.getInstance();
		if (!started) {
			started = true;
			screen.setActive(true);
		}
		// The loop ends when thread no longer refers to this thread, which exit does by setting it
		// to null.
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			try {
				screen.update();
				repaint();
				serviceRepaints();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Advancing ticks after the update makes BaseCanvas.pollInput latch fresh input on the
			// next frame.
			ticks++;
			if (!screen.enabled) {
				exit();
			}
			// A frame with 45 ms of work sleeps 15 ms. The sleep is never under 5 ms, even on slow
			// frames.
			long rest = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Ends the loop once GameScreen has stopped (exit confirmed) and ends the MIDlet. */
	private void exit() {
		thread = null;
		((GameMIDLet) midlet).destroyApp(true);
	}

	protected void paint(Graphics g) {
		GameScreen.getInstance().paint(g);
	}

	/** Maps a key code to the game's key bit. */
	private int keyMask(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// NUM0..NUM9 map to bits 0..9; NUM5 gives 32.
			return 1 << (keyCode - KEY_NUM0);
		}
		// These raw codes are checked before getGameAction and give the soft-key bits.
		if (keyCode == -6 || keyCode == -21) {
			return 131072;
		}
		if (keyCode == -7 || keyCode == -22) {
			return 262144;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
			case UP:
				return 4096;
			case DOWN:
				return 8192;
			case LEFT:
				return 16384;
			case RIGHT:
				return 32768;
			case FIRE:
				return 65536;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		// A mask of 0 adds no key but still restarts the repeat delay.
		BaseCanvas.keyDown(keyMask(keyCode));
	}

	protected void keyReleased(int keyCode) {
		BaseCanvas.keyUp(keyMask(keyCode));
	}

	protected void pointerPressed(int x, int y) {
		BaseCanvas.pointer(x, y, BaseCanvas.POINTER_PRESSED);
	}

	protected void pointerDragged(int x, int y) {
		BaseCanvas.pointer(x, y, 0);
	}

	protected void pointerReleased(int x, int y) {
		BaseCanvas.pointer(x, y, BaseCanvas.POINTER_RELEASED);
	}
}
