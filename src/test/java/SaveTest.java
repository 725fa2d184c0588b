import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and loading: the three save slots and the index record in the record store
 * XCJ, saved on the field (key 0), from the menu's 系统 page, and loaded from the title's slot list
 * or the menu; a slot is deleted with key 0; saves survive a restart of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/**
	 * Set by d_ and read by e_ and f_; the NAME_ASCENDING order makes d_ run before both.
	 */
	private static String saved;

	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
		GameDriver.waitState(6, 20000);
		key(-6);
		GameDriver.waitState(8, 5000);
		newGame();
	}

	/** From the title menu: 开始游戏, the slot under the cursor (empty: a new game), on to the field. */
	private static void newGame() throws Exception {
		// Confirms on the title (8), the slot list (21), state 15 or any dialog until the field
		// (19) shows, for 300 rounds at most.
		for (int i = 0; i < 300 && GameScreen.getInstance().getState() != 19; i++) {
			int state = GameScreen.getInstance().getState();
			if (state == 8 || state == 21 || state == 15 || DialogView.active) {
				key(-5);
			} else {
				GameDriver.frames(2);
			}
		}
		settle();
	}

	/** Waits until no screen transition runs (keys are dropped during one). */
	private static void idle() throws Exception {
		// At most 100 frames, so a transition that never ends fails a later assertion instead of
		// hanging.
		for (int i = 0; i < 100 && GameFlags.active; i++) {
			GameDriver.frames(1);
		}
	}

	/** Waits for the field (state 19) after a load, with no transition running. */
	private static void settle() throws Exception {
		GameDriver.waitState(19, 15000);
		idle();
		GameDriver.frames(4);
	}

	private static String dialog() throws Exception {
		java.lang.reflect.Field f = DialogView.class.getDeclaredField("text");
		f.setAccessible(true);
		char[] t = (char[]) f.get(DialogView.getInstance());
		// An empty string stands for no open dialog, so an assertion against a text fails cleanly
		// instead of on a null.
		return DialogView.active && t != null ? new String(t) : "";
	}

	private static int dialogMode() throws Exception {
		java.lang.reflect.Field f = DialogView.class.getDeclaredField("mode");
		f.setAccessible(true);
		// A null receiver works only because mode is static; state below belongs to the Hud
		// instance.
		return f.getInt(null);
	}

	private static int hudState() throws Exception {
		java.lang.reflect.Field f = Hud.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(Hud.getInstance());
	}

	/** A short key press: pressed and released within a frame, so a slow frame gives no key repeat. */
	private static void key(int code) throws Exception {
		GameDriver.start().keyPressed(code);
		GameDriver.start().keyReleased(code);
		GameDriver.frames(3);
	}

	private static Sprite leader() {
		// The leader is the sprite of the first member in partyOrder.
		return GameData.sprites[FieldScene.partyOrder[0]];
	}

	private static void hold(int keyCode, int frames) throws Exception {
		GameDriver.start().keyPressed(keyCode);
		GameDriver.frames(frames);
		GameDriver.start().keyReleased(keyCode);
		GameDriver.frames(2);
	}

	/** Opens the menu (LSK) on its last tab, 系统, and enters its cells. */
	private static void systemPage() throws Exception {
		key(-6);
		key(-3);
		key(-5);
	}

	/** What a save holds: map, position, party, levels, equipment, bag, money, quests, stars, furnaces, chests, switches. */
	private static String snapshot() {
		// deepToString compares the nested arrays by content, and the string can be kept in saved
		// across tests; a field added to the save belongs here too.
		return java.util.Arrays.deepToString(new Object[] {
			new int[] {GameScreen.stage, GameScreen.stageIndex, leader().getX(), leader().getY(), FieldScene.partySize,
				FieldScene.gold, FieldScene.fame},
			FieldScene.partyOrder, FieldScene.levels, FieldScene.expPoints, FieldScene.equipSlots, FieldScene.equipData,
			FieldScene.bagItems, GameData.quests, GameData.slotData, ItemStorage.items, ItemStorage.durability,
			Hud.gridCounts, Flags.bits, Bitset.words, Counters.values});
	}

	/** Set-up: the game moves on after the save (the load must bring all of it back). */
	private static void playOn() throws Exception {
		// Each change touches one part of the snapshot, and the short walk at the end moves the
		// position, so a load that misses any part shows.
		FieldScene.gold += 100;
		FieldScene.fame += 7;
		FieldScene.levels[0] += 3;
		FieldScene.bagItems[0][0] = 801;
		GameData.quests[0][0] = 3;
		GameData.slotData[2][0] = 4;
		ItemStorage.items[2][0] = 2;
		Hud.gridCounts[1][0] += 9;
		Flags.markUsed(9);
		Bitset.words[0] |= 8;
		Counters.values[2] += 5;
		hold(-2, 4);
	}

	/** Gold as written in the save record of slot 1. */
	private static int savedGold() throws Exception {
		// Slot 1 is record 0. The reads skip a boolean, a byte and two ints, and gold is the third
		// int, so they must follow the write order of the record.
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameScreen.getInstance().saveStore.read(0)));
		in.readBoolean();
		in.readByte();
		in.readInt();
		in.readInt();
		return in.readInt();
	}

	/** Walks the leader with the arrow keys until it is near x (then y), or blocked. */
	private static void walkTo(int x, int y) throws Exception {
		// x first, then y, to within 4 pixels; a step that does not move the leader ends that
		// axis, and 80 steps end it at most.
		for (int i = 0; i < 80 && Math.abs(leader().getX() - x) > 4; i++) {
			int before = leader().getX();
			// -4 raises x and -3 lowers it; below, -2 raises y and -1 lowers it.
			hold(leader().getX() < x ? -4 : -3, 2);
			if (leader().getX() == before) {
				break;
			}
		}
		for (int i = 0; i < 80 && Math.abs(leader().getY() - y) > 4; i++) {
			int before = leader().getY();
			hold(leader().getY() < y ? -2 : -1, 2);
			if (leader().getY() == before) {
				break;
			}
		}
	}

	@Test
	public void a_key0OnTheFieldSavesIntoTheSlot() throws Exception {
		FieldScene.gold = 250;
		// 48 is the 0 key.
		key(48);
		assertEquals("存 储 成 功", dialog());
		key(-5);
		assertEquals(1, GameScreen.getInstance().archiveData[0][0]); // slot 1: one member
		assertEquals(250, savedGold());
	}

	@Test
	public void b_theSteleKeepersScriptAsksAndSaves() throws Exception {
		// Gold 260 is what c_ expects back after continuing, so this save must stay the last one
		// before c_.
		FieldScene.gold = 260;
		walkTo(480, 190);
		hold(-1, 10); // up to the stele keeper, then talk: opcode 75
		key(-5);
		assertEquals(7, dialogMode()); // the save prompt
		key(-6); // 确定
		assertEquals("存 储 成 功", dialog());
		key(-5);
		for (int i = 0; i < 20 && GameScreen.getInstance().getState() != 19; i++) {
			GameDriver.frames(2);
		}
		assertEquals(19, GameScreen.getInstance().getState());
		assertEquals(260, savedGold());
	}

	@Test
	public void c_theStorysEndGoesBackToTheTitleAndContinues() throws Exception {
		// Gold 999 is set after the save, so it must be gone after the continue.
		GameData.quests[0][0] = 1; // set up: the demon king is beaten
		GameData.quests[1][0] = 3;
		FieldScene.gold = 999;
		walkTo(320, 190);
		hold(-1, 10);
		key(-5); // the old man's last words, then opcode 68
		// Up to 40 confirms, until the title (8) returns.
		for (int i = 0; i < 40 && GameScreen.getInstance().getState() != 8; i++) {
			key(-5);
		}
		assertEquals(8, GameScreen.getInstance().getState());
		idle();
		key(-5); // 开始游戏, slot 1: continue
		// The slot list (21), then state 11 on the way to the field.
		GameDriver.waitState(21, 3000);
		key(-5);
		GameDriver.waitState(11, 5000);
		settle();
		assertEquals(260, FieldScene.gold);
		assertEquals(2, GameData.quests[0][0]);
	}

	@Test
	public void d_menuSaveAsksBeforeOverwritingTheUsedSlot() throws Exception {
		// Checked below as gridCounts[1][0] == 2 after the map change.
		Hud.setSlotState(1, 2); // set-up: furnace 1 is unlocked
		// walk through the east door into the cave, so the save holds another map
		for (int i = 0; i < 80 && leader().getX() < 600; i++) { // onto the road (y 186..190), then east
			int y = leader().getY();
			// One frame for a y correction, two for a step east.
			hold(y > 190 ? -1 : y < 186 ? -2 : -4, y > 190 || y < 186 ? 1 : 2);
		}
		hold(-4, 10);
		key(-5);
		GameDriver.waitState(11, 5000);
		for (int i = 0; i < 60 && GameScreen.getInstance().getState() != 19 || DialogView.active; i++) {
			// 53 is the 5 key.
			key(53);
		}
		settle();
		// stageIndex 1 is the cave; the start map is 0.
		assertEquals(1, GameScreen.stageIndex);
		assertEquals("the map change keeps the furnace", 2, Hud.gridCounts[1][0]);
		systemPage();
		key(-5); // 储存进度 on slot 1, which holds a save
		assertEquals(3, hudState()); // 确定覆盖存档?
		key(-5);
		assertEquals("存 储 成 功", dialog());
		// Taken while the success dialog is still up, right after the write; e_ and f_ compare
		// against it.
		saved = snapshot();
		key(-5);
		key(-7);
		key(-7);
	}

	@Test
	public void e_continueFromTheTitleRestoresTheSave() throws Exception {
		playOn();
		// playOn must change the snapshot, or the restore below would prove nothing.
		assertTrue(!saved.equals(snapshot()));
		systemPage();
		key(-4); // 回主菜单
		key(-2);
		key(-2);
		key(-2);
		key(-5);
		key(-5); // 是否返回主菜单? yes
		GameDriver.waitState(8, 3000);
		idle();
		key(-5); // 开始游戏
		GameDriver.waitState(21, 3000);
		key(-5); // slot 1
		settle();
		assertEquals(saved, snapshot());
	}

	@Test
	public void f_loadFromTheMenuRestoresTheSave() throws Exception {
		playOn();
		systemPage();
		key(-2); // 读取
		key(-5);
		// Hud state 1 is the slot list.
		assertEquals(1, hudState());
		key(-5); // slot 1
		GameDriver.waitState(11, 5000);
		settle();
		assertEquals(saved, snapshot());
	}

	@Test
	public void g_key0DeletesASlotAndANewGameStartsThere() throws Exception {
		playOn();
		systemPage();
		key(-4);
		key(-2);
		key(-2);
		key(-2);
		key(-5);
		key(-5);
		GameDriver.waitState(8, 3000);
		idle();
		key(-5);
		GameDriver.waitState(21, 3000);
		key(48); // 确定删除存档1吗？
		key(-5);
		assertEquals(0, GameScreen.getInstance().archiveData[0][0]);
		// The deleted record reads as an empty array, not null.
		assertEquals(0, GameScreen.getInstance().saveStore.read(0).length);
		newGame(); // the slot is empty now: a new game from the start map
		assertEquals(0, GameScreen.stage);
		assertEquals(0, GameScreen.stageIndex);
		assertEquals(0, FieldScene.gold);
		assertEquals(1, FieldScene.levels[0]);
		assertEquals("furnaces start locked", 0, Hud.gridCounts[1][0]);
	}

	@Test
	public void h_savesAndThePurchaseRecordSurviveARestart() throws Exception {
		// two runs of the MIDlet in two processes, with MicroEmulator's file record store in one home
		File home = new File(System.getProperty("java.io.tmpdir"), "savetest" + System.nanoTime());
		try {
			String first = run(home, "save");
			String second = run(home, "continue");
			// Gold 4321 is kept, and level 6 is the start level 1 plus the five of 连升5级.
			assertTrue(first, first.startsWith("4321 6 "));
			// The restart must give the same gold, level and spent count.
			assertEquals(first, second);
		} finally {
			// Runs even when an assertion fails, so no folder is left behind.
			delete(home);
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		// listFiles gives null for a plain file; children go first, since File.delete fails on a
		// folder that is not empty.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** Runs main below in a new JVM and returns its result line. */
	private static String run(File home, String what) throws Exception {
		// stderr is merged into stdout, so reading one stream drains both and the child cannot
		// block on a full pipe.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SaveTest", what)
			.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String result = null;
		// Reads to the end of the output before waitFor; the last RESULT line wins.
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("RESULT ")) {
				result = line.substring(7);
			}
		}
		process.waitFor();
		assertTrue(what + " gave no result", result != null);
		return result;
	}

	/**
	 * One run of the MIDlet with the file record store. "save": a new game, an accepted purchase
	 * (连升5级, which saves the game and the purchase record), then the emulator is closed.
	 * "continue": the title's slot list, continue slot 1. Prints gold, level and the spent count.
	 */
	public static void main(String[] args) throws Exception {
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "640", "360", "--rms", "file", "GameMIDLet" });
		// Waits until the MIDlet exists and its Clock has ticked once.
		while (Clock.midlet == null || Clock.ticks == 0) {
			Thread.sleep(20);
		}
		// key and the waits go through GameDriver; its private clock field is set to this run's
		// Clock.
		java.lang.reflect.Field clock = GameDriver.class.getDeclaredField("clock");
		clock.setAccessible(true);
		clock.set(null, Clock.getInstance(Clock.midlet));
		GameDriver.waitState(6, 20000);
		key(-6);
		GameDriver.waitState(8, 5000);
		if (args[0].equals("save")) {
			newGame();
			FieldScene.gold = 4321;
			// Without this the SMS stub throws on send and the purchase fails.
			org.microemu.cldc.sms.Connection.setAccepting(true);
			key(-7); // the mall
			key(-2);
			key(-2);
			key(-5);
			key(-6); // 确定: the order is sent and accepted
		} else {
			key(-5);
			GameDriver.waitState(21, 3000);
			key(-5);
			GameDriver.waitState(11, 5000);
			settle();
		}
		System.out.println("RESULT " + FieldScene.gold + " " + FieldScene.levels[0] + " " + PurchaseScreen.spentCount);
		// Exits so the emulator's threads end and the reader in run sees the end of the stream.
		System.exit(0);
	}
}
