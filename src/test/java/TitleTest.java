import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title menu's entries (帮助, 声音, 退出) chosen with keys and taps, and the pause the host
 * brings about. Menu order (menuCycle): 开始游戏, 声音, 帮助, 退出; the tests go on from where
 * the one before left the cursor, and the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	/**
	 * One Clock for all tests; the cursor carries over from test to test.
	 */
	private static Clock clock;

	@BeforeClass
	public static void start() throws Exception {
		clock = GameDriver.start();
		GameDriver.waitState(6, 20000);
		press(-6);
		GameDriver.waitState(8, 5000);
	}

	/** A quick press of a key (released before the next frame, so it never repeats). */
	private static void press(int keyCode) throws Exception {
		clock.keyPressed(keyCode);
		clock.keyReleased(keyCode);
		GameDriver.frames(2);
	}

	private static int state() {
		return GameScreen.getInstance().getState();
	}

	@Test
	public void a_helpListScrollsByKeysAndThumbDragAndGoesBack() throws Exception {
		// Two steps from 开始游戏 reach 帮助; state 23 is the help list.
		press(-4);
		press(-4);
		press(-5);
		assertEquals(23, state());
		GameScreen screen = GameScreen.getInstance();
		assertSame(GameScreen.helpLines, screen.items);
		press(-2);
		press(Canvas.KEY_NUM8);
		press(-2);
		// Down, 8, down, up: three steps on and one back, so firstVisible is 2.
		press(-1);
		assertEquals(2, screen.firstVisible);
		// drag the thumb (drawn at x 290) to the bottom of the bar: the list shows its last lines
		clock.pointerPressed(290, 44 + 130 * 2 / (screen.items.length - screen.visibleCount + 1) + 10);
		GameDriver.frames(2);
		clock.pointerDragged(290, 200);
		GameDriver.frames(2);
		clock.pointerReleased(290, 200);
		GameDriver.frames(2);
		assertEquals(screen.items.length - screen.visibleCount, screen.firstVisible);
		press(-7);
		assertEquals(8, state());
	}

	@Test
	public void b_soundPageSetsTheVolumeByKeysAndTaps() throws Exception {
		MediaStore music = GameScreen.getMediaStore();
		press(-3);
		// -3 moves the cursor back to 声音; the tap confirms it and opens the sound page (22).
		GameDriver.tap(60, 297);
		assertEquals(22, state());
		assertEquals(3, music.getVolume(1));
		press(-3);
		// Down to 2; 6 and -4 each raise it, to 4.
		assertEquals(2, music.getVolume(1));
		press(Canvas.KEY_NUM6);
		press(-4);
		assertEquals(4, music.getVolume(1));
		// The ends of the bar give 0 and the maximum, its middle 3.
		GameDriver.tap(100, 180);
		assertEquals(0, music.getVolume(1));
		GameDriver.tap(500, 180);
		assertEquals(music.getMaxVolume(1), music.getVolume(1));
		GameDriver.tap(315, 180);
		assertEquals(3, music.getVolume(1));
		assertEquals(3, music.getTrack());
		press(Canvas.KEY_NUM5);
		assertEquals(8, state());
	}

	@Test
	public void c_hostPauseShowsThePauseScreenAndKeyFiveResumes() throws Exception {
		// The cursor is still on 声音.
		press(-5);
		assertEquals(22, state());
		org.microemu.MIDletBridge.getMIDletAccess(Clock.midlet).pauseApp();
		GameDriver.frames(3);
		// The pause screen (2) stays after startApp; key 5 leaves it, back to 22.
		assertEquals(2, state());
		org.microemu.MIDletBridge.getMIDletAccess(Clock.midlet).startApp();
		GameDriver.frames(3);
		assertEquals(2, state());
		press(Canvas.KEY_NUM5);
		assertEquals(22, state());
		press(-5);
		assertEquals(8, state());
	}

	@Test
	public void d_exitAsksThenRightSoftKeyStaysAndLeftSoftKeyEndsTheMidlet() throws Exception {
		// From 声音 two steps reach 退出; state 4 is the exit question.
		press(-4);
		press(-4);
		press(-5);
		assertEquals(4, state());
		press(-7);
		assertEquals(8, state());
		// The cursor stays on 退出, so the tap reopens the question.
		GameDriver.tap(60, 297);
		assertEquals(4, state());
		javax.microedition.midlet.MIDlet game = Clock.midlet;
		assertSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
		press(-6);
		assertFalse(GameScreen.getInstance().enabled);
		long end = System.currentTimeMillis() + 5000;
		while (org.microemu.MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
		// No ticks for 300 ms: the clock stopped with the MIDlet.
		int ticks = Clock.ticks;
		Thread.sleep(300);
		assertEquals(ticks, Clock.ticks);
	}
}
