import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The billing SDK's widget kit and its save record, as a library (lcdui fonts need MicroEmulator's device, no MIDlet). */
public class SdkTest {
	@BeforeClass
	public static void start() throws Exception {
		// MicroEmulator's lcdui needs its device (fonts): start the emulator host without a MIDlet
		org.microemu.app.Headless.main(new String[0]);
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the device; on a timeout the tests run anyway.
		while (org.microemu.device.DeviceFactory.getDevice() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Test
	public void pagedPanelPagesByKeysAndItsButtonsFireTheirListeners() {
		StringBuffer text = new StringBuffer();
		// 60 lines, so the text spans more than one page, as asserted below.
		for (int i = 0; i < 60; i++) {
			text.append("line ").append(i).append('\n');
		}
		PagedPanel panel = new PagedPanel(text.toString(), null, 20, 20, 0, 0, 0, 0, true, true);
		GameView view = new GameView();
		panel.setTopButton("上页", "重来", new RestartListener(view));
		panel.setBottomButton("下页", "退出", new QuitListener(view));
		assertTrue(panel.isAtStart());
		assertFalse(panel.isAtEnd());

		// RIGHT (or 6) turns the page; the bottom button (right soft key) pages on until the last page, then fires
		assertTrue(panel.handleKey(32768));
		assertFalse(panel.isAtStart());
		while (!panel.isAtEnd()) {
			assertTrue(panel.handleKey(262144));
			// Paging keeps the view in state 0; the bottom button fires QuitListener only on the
			// last page, giving 7.
			assertEquals(0, view.getState());
		}
		assertTrue(panel.handleKey(262144));
		assertEquals(7, view.getState());

		// LEFT (or 4) goes back; the top button (left soft key) pages back, and on the first page fires
		assertTrue(panel.handleKey(16));
		assertFalse(panel.isAtEnd());
		while (!panel.isAtStart()) {
			assertTrue(panel.handleKey(131072));
			assertEquals(7, view.getState());
		}
		// On the first page the top button fires RestartListener, giving 2.
		assertTrue(panel.handleKey(131072));
		assertEquals(2, view.getState());
	}

	@Test
	public void saveRecordRoundTripsThroughByteUtil() {
		SaveRecord record = new SaveRecord();
		record.setName("存档一");
		record.setCount(12);
		// Negative and beyond 16 bits, so only a full signed int survives the round trip.
		record.setTotal(-70000);
		SaveRecord copy = new SaveRecord();
		copy.fromBytes(record.toBytes());
		assertEquals("存档一", copy.getName());
		assertEquals(12, copy.getCount());
		assertEquals(-70000, copy.getTotal());
		assertEquals(record, copy);
	}
}
