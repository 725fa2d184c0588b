import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏界面基类: screen metrics, the frame's key and pointer input (fed by Clock), and the
 * per-frame life cycle of every screen. Key masks: bit n is NUMn (0-9), 4096 UP, 8192 DOWN,
 * 16384 LEFT, 32768 RIGHT, 65536 FIRE, 131072 left soft key, 262144 right soft key.
 */
public abstract class BaseCanvas {
	/** 屏幕尺寸: the 640x360 screen the game's fixed coordinates are laid out for. */
	private static final int width = 640, height = 360;
	private static Font font;
	/** The sub-screen GameScreen shows now. */
	private static BaseCanvas current;

	/** Input gathered by Clock since the last latch (guarded by the class lock). */
	private static int pendingKeys, heldKeys, pendingPointer;
	private static int pendPressX, pendPressY, pendReleaseX, pendReleaseY, pointerX, pointerY;
	private static boolean pointerDown;
	/** This frame's input. */
	private static int frameKeys, frameHeld, framePointer, latchedTick = -1;
	private static int pressX, pressY, releaseX, releaseY;
	private static long repeatAt;
	/** Delay before a held key repeats, in ms (Clock.setDelay). */
	static int repeatDelay = 200;
	static final int POINTER_PRESSED = 1, POINTER_RELEASED = 2;

	public boolean enabled;
	public boolean locked;

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static int lineHeight() {
		return 16;
	}

	public static int charWidth() {
		return 16;
	}

	/** Width of the text as BitmapFont draws it. */
	public static int textWidth(String text) {
		return BitmapFont.stringWidth(text);
	}

	public static Font getFont() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
		return font;
	}

	static synchronized void keyDown(int mask) {
		pendingKeys |= mask;
		heldKeys |= mask;
		// Every new press restarts the repeat delay for all held keys.
		repeatAt = System.currentTimeMillis() + repeatDelay;
	}

	static synchronized void keyUp(int mask) {
		// Only the held bit is cleared. A press released before the next latch still appears in
		// pendingKeys for one frame.
		heldKeys &= ~mask;
	}

	static synchronized void pointer(int x, int y, int kind) {
		if (kind == POINTER_PRESSED) {
			pendPressX = x;
			pendPressY = y;
			pointerDown = true;
		} else if (kind == POINTER_RELEASED) {
			pendReleaseX = x;
			pendReleaseY = y;
			pointerDown = false;
		}
		// Drag events (kind 0) add no bits and only move the live pointer position.
		pendingPointer |= kind;
		pointerX = x;
		pointerY = y;
	}

	/** Latches this frame's input; later calls in the same frame keep it. */
	public void pollInput() {
		synchronized (BaseCanvas.class) {
			// Clock.ticks advances once per frame, so every screen polled in that frame sees the
			// same input.
			if (latchedTick == Clock.ticks) {
				return;
			}
			latchedTick = Clock.ticks;
			frameKeys = pendingKeys;
			long now = System.currentTimeMillis();
			// With a 200 ms delay and 60 ms frames, a held key is reported again on roughly every
			// fourth frame.
			if (heldKeys != 0 && now >= repeatAt) {
				frameKeys |= heldKeys;
				repeatAt = now + repeatDelay;
			}
			// Keys pressed and released between frames still count as held for this one frame.
			frameHeld = heldKeys | pendingKeys;
			pendingKeys = 0;
			framePointer = pendingPointer;
			pendingPointer = 0;
			// Both bits in one latch mean the press and the release fell between two frames.
			if (framePointer == (POINTER_PRESSED | POINTER_RELEASED)) {
				// A quick tap: the press counts this frame, the release the next.
				framePointer = POINTER_PRESSED;
				pendingPointer = POINTER_RELEASED;
			}
			pressX = pendPressX;
			pressY = pendPressY;
			releaseX = pendReleaseX;
			releaseY = pendReleaseY;
		}
	}

	/** Drops this frame's input. */
	public void clearInput() {
		// frameHeld is kept, so isHeld still works after clearInput.
		frameKeys = 0;
		framePointer = 0;
	}

	public boolean isPressed(int mask) {
		return (frameKeys & mask) != 0;
	}

	public boolean isHeld(int mask) {
		return (frameHeld & mask) != 0;
	}

	public void setKeyState(int mask) {
		frameKeys |= mask;
	}

	public boolean isIdle() {
		// This reads the live state, not the latched state, so it can change within a frame.
		return heldKeys == 0 && !pointerDown;
	}

	private static boolean inside(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** The pointer was released inside the rectangle this frame. */
	public boolean wasInside(int x, int y, int w, int h) {
		return (framePointer & POINTER_RELEASED) != 0 && inside(releaseX, releaseY, x, y, w, h);
	}

	/** The pointer went down inside the rectangle this frame. */
	public boolean pressedInside(int x, int y, int w, int h) {
		return (framePointer & POINTER_PRESSED) != 0 && inside(pressX, pressY, x, y, w, h);
	}

	/** The pointer is down (dragging) inside the rectangle. */
	public boolean pointerInside(int x, int y, int w, int h) {
		// This uses the live position, which may have moved since the latch.
		return (pointerDown || (framePointer & POINTER_PRESSED) != 0) && inside(pointerX, pointerY, x, y, w, h);
	}

	public boolean isPointerReleased() {
		return (framePointer & POINTER_RELEASED) != 0;
	}

	/** Tap on the left soft-key box. */
	public boolean isBackDown() {
		// At 640x360 the box covers x 0..29 and y 330..359.
		return wasInside(0, getHeight() - 30, 30, 30);
	}

	/** Tap on the right soft-key box. */
	public boolean isCancelPressed() {
		return wasInside(getWidth() - 30, getHeight() - 30, 30, 30);
	}

	/** Tap anywhere on the screen. */
	public boolean isFireDown() {
		return wasInside(0, 0, getWidth(), getHeight());
	}

	public int getPointerX() {
		return pointerX;
	}

	public int getPointerY() {
		return pointerY;
	}

	public void setPointerX(int x) {
		pointerX = x;
	}

	public void setPointerY(int y) {
		pointerY = y;
	}

	/** Where the pointer went down this frame, else -1. */
	public int getPressX() {
		return (framePointer & POINTER_PRESSED) != 0 ? pressX : -1;
	}

	public int getPressY() {
		return (framePointer & POINTER_PRESSED) != 0 ? pressY : -1;
	}

	public int getReleaseX() {
		return releaseX;
	}

	public int getReleaseY() {
		return releaseY;
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	public void setActive(boolean active) {
		enabled = active;
	}

	/** Makes the screen the one GameScreen runs; the one before it stops taking input. */
	public void showScreen(BaseCanvas screen) {
		// Only the previous screen is disabled; calling this again with the current screen keeps
		// it enabled.
		if (current != null && current != screen) {
			current.enabled = false;
		}
		current = screen;
		screen.enabled = true;
	}
}
