import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS mall (PurchaseScreen, state 20) and the activation gate (script opcode 41), played by keys.
 * The SMS stand-in answers unpaid; only tests switch it to accept (Connection.setAccepting).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
		GameDriver.waitState(6, 20000);
		key(-6);
		GameDriver.waitState(8, 5000);
		// new game in slot 1, through the intro and the first dialog, to the field
		for (int i = 0; i < 300 && GameScreen.getInstance().getState() != 19; i++) {
			int state = GameScreen.getInstance().getState();
			if (state == 8 || state == 21 || state == 15 || DialogView.active) {
				key(-5);
			} else {
				GameDriver.frames(2);
			}
		}
		GameDriver.waitState(19, 5000);
		settle();
	}

	/**
	 * A short key press: pressed and released before the next frame latches it, so the key never
	 * stays held long enough (Clock.setDelay) to repeat as a second press.
	 */
	private static void key(int keyCode) throws Exception {
		Clock clock = GameDriver.start();
		clock.keyPressed(keyCode);
		clock.keyReleased(keyCode);
		GameDriver.frames(3);
	}

	/** Lets a running screen transition end before the next key. */
	private static void settle() throws Exception {
		for (int i = 0; i < 100 && GameFlags.active; i++) {
			GameDriver.frames(1);
		}
		GameDriver.frames(4);
	}

	/** PurchaseScreen's own screen state (99 list, 0 confirm, -2 sent, -3 failed). */
	private static int screen() throws Exception {
		java.lang.reflect.Field field = PurchaseScreen.class.getDeclaredField("state");
		field.setAccessible(true);
		// The field is static, so it is read with a null instance.
		return field.getInt(null);
	}

	private static byte[] listed() throws Exception {
		java.lang.reflect.Field field = PurchaseScreen.class.getDeclaredField("menuItems");
		field.setAccessible(true);
		return (byte[]) field.get(null);
	}

	/** Record 3 of the save store: spent count and the seven purchase counters. */
	private static int[] purchaseRecord() throws Exception {
		// Fixed layout: one int skipped, the spent count as a short, 21 ints skipped, then seven
		// purchase counters as bytes. A change to the save format must follow here.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameScreen.getInstance().saveStore.read(3)));
		in.readInt();
		int[] record = new int[8];
		record[0] = in.readShort();
		for (int i = 0; i < 21; i++) {
			in.readInt();
		}
		for (int i = 1; i < 8; i++) {
			record[i] = in.readByte();
		}
		return record;
	}

	/**
	 * Methods run in name order. Each test starts on the field with the menu closed, and ends by
	 * closing the menu the mall key opened, so the next test's first -7 opens the mall again.
	 */
	@Test
	public void a_mallOpensFromFieldAndMenuAndItsListScrolls() throws Exception {
		key(-7); // right soft key in the field
		assertEquals(20, GameScreen.getInstance().getState());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, listed());
		key(-1); // UP wraps to the last item
		key(-2);
		key(-2);
		key(-5); // 极品宝箱: its description
		assertEquals(0, screen());
		key(-2);
		key(-7); // back to the list, back to the field
		assertEquals(99, screen());
		key(-7);
		assertEquals(19, GameScreen.getInstance().getState());
		assertTrue(Hud.visible); // the field's mall key opened the menu under the mall: close it
		key(-7);
		assertFalse(Hud.visible);

		key(-6); // the menu, tab 系统, cell 2 短信商城
		for (int i = 0; i < 6; i++) {
			key(-4);
		}
		key(-5);
		key(-2);
		key(-2);
		key(-5);
		assertEquals(20, GameScreen.getInstance().getState());
		// The x position scales with the font. For example, with charWidth 12 the tap lands at 320
		// - 36 + 10 = 294, y 95.
		GameDriver.tap(320 - BaseCanvas.charWidth() * 3 + 10, 35 + 50 + 10); // tap 极品宝箱
		assertEquals(0, screen());
		key(-7);
		key(-7);
		assertEquals(19, GameScreen.getInstance().getState());
		key(-7); // close the page and the menu
		key(-7);
	}

	@Test
	public void b_unpaidOrderFailsOffersRetryOrBackAndGrantsNothing() throws Exception {
		short level = FieldScene.levels[0];
		key(-7);
		key(-2);
		key(-2);
		key(-5); // 连升5级
		key(-6); // left soft key sends
		GameDriver.frames(4);
		// The connection does not accept, so both the send and the retry land on the fail screen
		// (-3).
		assertEquals(-3, screen()); // 发送失败 / 是否继续发送？
		key(-5); // retry
		GameDriver.frames(4);
		assertEquals(-3, screen());
		key(-7); // back to the list, back to the field
		key(-7);
		assertEquals(19, GameScreen.getInstance().getState());
		// A failed order grants nothing: the level is unchanged, nothing is counted as spent, and
		// no message is counted as sent.
		assertEquals(level, FieldScene.levels[0]);
		assertEquals(0, PurchaseScreen.spentCount);
		assertEquals(0, org.microemu.cldc.sms.Connection.getSentCount());
		key(-7); // close the menu the mall key opened
	}

	@Test
	public void c_acceptedOrderGrantsTheItemAndRecordsIt() throws Exception {
		short level = FieldScene.levels[0];
		// Acceptance is reset in finally, so a failed assertion cannot leave later tests with paid
		// answers.
		org.microemu.cldc.sms.Connection.setAccepting(true);
		try {
			key(-7);
			key(-2);
			key(-2);
			key(-5); // 连升5级
			key(-6);
			GameDriver.frames(4);
			assertEquals(-2, screen()); // 发送成功 / 已保存数据
		} finally {
			org.microemu.cldc.sms.Connection.setAccepting(false);
		}
		assertEquals("0604", org.microemu.cldc.sms.Connection.getLastPayload()); // channel 06, code 04
		assertEquals(level + 5, FieldScene.levels[0]);
		// This single order raises the spent count from 0 to 2, and the saved record agrees.
		assertEquals(2, PurchaseScreen.spentCount);
		assertEquals(2, purchaseRecord()[0]);
		key(-5);
		key(-7);
		assertEquals(19, GameScreen.getInstance().getState());
		key(-7);
	}

	@Test
	public void d_activationGateStopsTheStoryUntilActivated() throws Exception {
		// set up: the boss is beaten (quest 1 state 3) and the party stands in the cave left of the gate
		GameData.quests[1][0] = 3;
		// Puts the party at the gate directly: quest state, stage and flag 11 are set, and the
		// test waits for the field to come back before placing the leader at (400, 112).
		GameScreen.stage = 0;
		GameScreen.stageIndex = 1;
		GameFlags.setFlag(11);
		GameDriver.frames(10);
		GameDriver.waitState(19, 10000);
		GameData.sprites[FieldScene.partyOrder[0]].setPosition(400, 112);

		// The key is held across 10 frames, unlike key(), so the leader actually walks into the
		// gate.
		GameDriver.start().keyPressed(-4); // walk right into the gate and talk: opcode 41 opens 正版激活
		GameDriver.frames(10);
		GameDriver.start().keyReleased(-4);
		GameDriver.frames(2);
		key(-5);
		GameDriver.waitState(20, 3000);
		assertArrayEquals(new byte[] {0}, listed());
		key(-7); // cancel: the script ends, the story stays stopped
		GameDriver.waitState(19, 3000);
		assertFalse(PurchaseScreen.isUnlocked(0));

		key(-5); // again: unpaid, the fail screen's back also ends it
		GameDriver.waitState(20, 3000);
		key(-6);
		GameDriver.frames(4);
		assertEquals(-3, screen());
		key(-7);
		GameDriver.waitState(19, 3000);
		assertFalse(PurchaseScreen.isUnlocked(0));

		org.microemu.cldc.sms.Connection.setAccepting(true);
		try {
			key(-5);
			GameDriver.waitState(20, 3000);
			key(-6);
			GameDriver.frames(4);
			assertEquals(-2, screen());
		} finally {
			org.microemu.cldc.sms.Connection.setAccepting(false);
		}
		key(-5); // leaving the success screen steps past the gate: the story goes on
		GameDriver.frames(4);
		assertEquals(17, GameScreen.getInstance().getState());
		assertTrue(DialogView.active); // 巨石移开了，洞的深处还有路。
		assertTrue(PurchaseScreen.isUnlocked(0));
		// After activation, purchase counter 1 is stored as -100.
		assertEquals(-100, purchaseRecord()[1]);
		for (int i = 0; i < 10 && DialogView.active; i++) {
			key(-5);
		}
		GameDriver.waitState(19, 3000);
	}

	@Test
	public void e_sdkTestModeLogsToTheConsoleForm() throws Exception {
		// Test mode applies only to this order; finally clears it even if the send throws.
		DialogFactory.testAddress = "10086"; // the SDK's test mode (application property SMS-Test-Address)
		try {
			key(-7);
			key(-2);
			key(-2);
			key(-5);
			key(-6);
			GameDriver.frames(4);
		} finally {
			DialogFactory.testAddress = null;
		}
		Display display = Display.getDisplay(Clock.midlet);
		// The console Form replaces the game canvas as the current screen. This test is last in
		// this class's name order.
		assertTrue(display.getCurrent() instanceof Form);
		Form console = (Form) display.getCurrent();
		assertEquals("控制台信息", console.getTitle());
		assertTrue(console.size() >= 3); // request, fake and real address, 短信发送失败
	}
}
