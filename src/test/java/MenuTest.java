/*
 * Plays the field menu through the headless host: key codes and taps go to the shared Clock, and
 * the checks read the menu's private fields by reflection plus the game's static data. The class
 * setup goes once from the first screen to the field. Each test adds what it needs (party member,
 * items, entries, quest state), opens the menu with the left soft key (-6), and moves with -1 up,
 * -2 down, -3 left, -4 right and -5 fire. The @After closes any box and the menu, so the next test
 * starts on the field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu (Hud) on the field: tabs, status, equipment, skills, stars, items, quests, system. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		// The clock field must be set before the first key() call, because key and tap use it
		// directly; GameDriver.start launches the host only on its first call.
		clock = GameDriver.start();
		GameDriver.waitState(6, 20000);
		// The left soft key answers the first screen; state 8 is then awaited before walking to
		// the field.
		key(-6);
		GameDriver.waitState(8, 5000);
		toField();
	}

	/** From the title: 开始游戏, the first slot (new or saved), through intro and script to the field. */
	private static void toField() throws Exception {
		// At most 300 rounds; fire is pressed only in states 8, 21, 15 and 17, and other states
		// just get frames to play out.
		for (int i = 0; i < 300 && GameScreen.getInstance().getState() != 19; i++) {
			GameDriver.frames(3);
			int s = GameScreen.getInstance().getState();
			if (s == 8 || s == 21 || s == 15 || s == 17) {
				key(-5);
			}
		}
		settle();
	}

	/** Waits for the field with no transition running. */
	private static void settle() throws Exception {
		GameDriver.waitState(19, 20000);
		// A running transition would swallow the next key, so this waits up to 100 frames for
		// GameFlags.active to clear.
		for (int i = 0; i < 100 && GameFlags.active; i++) {
			GameDriver.frames(1);
		}
		GameDriver.frames(3);
	}

	private static Clock clock;

	/** One key press: down and up before the next frame latches it, so a slow frame never repeats it. */
	private static void key(int code) throws Exception {
		clock.keyPressed(code);
		clock.keyReleased(code);
		GameDriver.frames(3);
	}

	/**
	 * Unlike GameDriver.tap, press and release go out before any frame runs.
	 */
	private static void tap(int x, int y) throws Exception {
		clock.pointerPressed(x, y);
		clock.pointerReleased(x, y);
		GameDriver.frames(3);
	}

	/** Reads a private field of the menu (page, tab, cursor). */
	private static int hud(String name) throws Exception {
		java.lang.reflect.Field f = Hud.class.getDeclaredField(name);
		f.setAccessible(true);
		Object v = f.get(Hud.getInstance());
		// An int[] field yields its first element; any other boxed number yields its int value.
		return v instanceof int[] ? ((int[]) v)[0] : ((Number) v).intValue();
	}

	/** The text of the open message box. */
	private static String dialog() throws Exception {
		java.lang.reflect.Field f = DialogView.class.getDeclaredField("text");
		f.setAccessible(true);
		char[] t = (char[]) f.get(DialogView.getInstance());
		// With no open box this returns "", so a check on the box's text fails with a compared
		// string, not a null error.
		return DialogView.active && t != null ? new String(t) : "";
	}

	private static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	/** Closes any message box and the menu, back to the field. */
	@After
	public void close() throws Exception {
		// At most 12 presses: fire dismisses an open box, otherwise the right soft key backs out
		// one menu level.
		for (int i = 0; i < 12 && (Hud.visible || DialogView.active); i++) {
			key(DialogView.active ? -5 : -7);
		}
		assertFalse(Hud.visible);
	}

	@Test
	public void menuOpensWithSoftKeyMovesOverTabsAndCloses() throws Exception {
		key(-6);
		assertTrue(Hud.visible);
		assertEquals(0, hud("animFrame"));
		key(-4);
		key(-4);
		assertEquals(2, hud("animFrame"));
		// Three LEFTs from tab 2 give 2, 1, 0 and then wrap to 6.
		key(-3);
		key(-3);
		key(-3);
		assertEquals(6, hud("animFrame"));
		// x = 2 + 4 * 46 + 20 = 206 aims at the fifth tab; the tap selects tab 4 and enters it
		// (dragOffset 5).
		tap(2 + 4 * 46 + 20, 10);
		assertEquals(4, hud("animFrame"));
		assertEquals(5, hud("dragOffset"));
		tap(20, 10);
		assertEquals(0, hud("dragOffset"));
		key(-7);
		assertFalse(Hud.visible);
		// A tap near the top-right corner of the 640-wide screen opens the menu from the field.
		tap(625, 15);
		assertTrue(Hud.visible);
	}

	@Test
	public void statusPageShowsEachMembersTables() throws Exception {
		// A second member is added so that DOWN has a row to move to (itemIndex 0 to 1).
		FieldScene.addToParty(1);
		key(-6);
		assertEquals(0, hud("dragOffset"));
		assertEquals(0, hud("itemIndex"));
		key(-2);
		assertEquals(1, hud("itemIndex"));
		key(-1);
		assertEquals(0, hud("itemIndex"));
	}

	@Test
	public void equipmentIsPutOnAndChangedWithTheLevelChecked() throws Exception {
		// Item 300 goes on first; item 301 is refused with 等级不足 and 300 stays on; LEFT then picks
		// 300 again, giving 更换成功.
		FieldScene.addItem((short) 300, (short) 2);
		FieldScene.addItem((short) 301, (short) 1);
		int def = FieldScene.maxStats[0][4];
		key(-6);
		key(-5);
		assertEquals(1, hud("dragOffset"));
		key(-4);
		key(-5);
		key(-5);
		assertEquals("装备成功", dialog());
		assertEquals(300, FieldScene.equipData[0][1][0]);
		assertTrue(FieldScene.maxStats[0][4] > def);
		key(-5);
		key(-5);
		key(-4);
		key(-5);
		assertEquals("等级不足", dialog());
		assertEquals(300, FieldScene.equipData[0][1][0]);
		key(-5);
		key(-3);
		key(-5);
		assertEquals("更换成功", dialog());
	}

	@Test
	public void healingSkillHealsAMemberForItsMana() throws Exception {
		FieldScene.addToParty(1);
		FieldScene.currentStats[0][0] = 10;
		int mp = FieldScene.currentStats[1][1];
		key(-6);
		key(-4);
		key(-5);
		assertEquals(2, hud("dragOffset"));
		key(-2);
		key(-5);
		key(-5);
		assertEquals("使用成功", dialog());
		assertTrue(FieldScene.currentStats[0][0] > 10);
		// Member 1's mana must fall by exactly the cost stored at GameData.skills[4][8].
		assertEquals(mp - GameData.skills[4][8], FieldScene.currentStats[1][1]);
	}

	@Test
	public void starIsEquippedChangedAndSwapped() throws Exception {
		FieldScene.addToParty(1);
		FieldScene.unlockEntry((short) 0);
		FieldScene.unlockEntry((short) 1);
		key(-6);
		keys(-4, 2);
		key(-5);
		assertEquals(3, hud("dragOffset"));
		assertEquals(1, hud("state"));
		key(-5);
		assertEquals("装备成功", dialog());
		assertEquals(0, FieldScene.equipped[0]);
		key(-5);
		key(-4);
		key(-5);
		assertEquals("更换成功", dialog());
		assertEquals(1, FieldScene.equipped[0]);
		assertEquals(1, GameData.slotData[0][1]);
		assertEquals(2, GameData.slotData[1][1]);
		key(-5);
		key(-7);
		assertEquals(0, hud("dragOffset"));
		key(-2);
		key(-5);
		key(-5);
		assertEquals("装备成功", dialog());
		assertEquals(0, FieldScene.equipped[1]);
		key(-5);
		key(-4);
		key(-5);
		// State 5 appears when the chosen star is already worn by the other member; confirming
		// swaps them, so member 1 gets star 1 and member 0 gets star 0.
		assertEquals(5, hud("state"));
		key(-5);
		assertEquals(1, FieldScene.equipped[1]);
		assertEquals(0, FieldScene.equipped[0]);
	}

	@Test
	public void mantraIsBoundAndUnbound() throws Exception {
		FieldScene.unlockEntry((short) 2);
		key(-6);
		keys(-4, 2);
		key(-5);
		key(-2);
		key(-5);
		keys(-1, 3);
		keys(-2, 2);
		// Three UPs then two DOWNs must leave the cursor on slot 8.
		assertEquals(8, hud("selectedSlot"));
		key(-5);
		assertEquals(GameData.slotData[2][5], FieldScene.equipSlots[0][7]);
		assertEquals(1, ItemStorage.items[2][0]);
		// A second fire on the bound slot unbinds it: the slot goes back to -1 and the item count
		// rises from 1 to 2.
		key(-5);
		assertEquals(-1, FieldScene.equipSlots[0][7]);
		assertEquals(2, ItemStorage.items[2][0]);
	}

	@Test
	public void starIsUpgradedWithItem820AndFed() throws Exception {
		FieldScene.unlockEntry((short) 3);
		FieldScene.addItem((short) 820, (short) 2);
		key(-6);
		keys(-4, 2);
		keys(-2, FieldScene.partySize + 1);
		key(-5);
		assertEquals(3, hud("dragOffset"));
		keys(-4, 3);
		key(-5);
		assertEquals(2, hud("state"));
		key(-5);
		assertEquals("使用成功", dialog());
		assertEquals(2, GameData.slotData[3][0]);
		assertEquals(2, ItemStorage.items[3][1]);
		key(-5);
		ItemStorage.durability[3] = 50;
		key(-2);
		key(-5);
		key(-5);
		assertEquals(3, hud("state"));
		// 53 is Canvas.KEY_NUM5; feeding raises durability from 50 to 60 and uses the last of the
		// two 820 items (one went to the upgrade).
		key(53);
		assertEquals("使用成功", dialog());
		assertEquals(60, ItemStorage.durability[3]);
		assertEquals(0, FieldScene.sumItemCount(820, -1));
	}

	/** Opens the 道具 tab on a category (0 weapons .. 4 materials) and enters its grid. */
	private static void openBag(int category) throws Exception {
		key(-6);
		keys(-4, 3);
		keys(-2, category);
		key(-5);
		assertEquals(4, hud("dragOffset"));
	}

	@Test
	public void pillIsUsedOnAMember() throws Exception {
		FieldScene.addItem((short) 800, (short) 2);
		FieldScene.currentStats[0][0] = 10;
		openBag(3);
		key(-5);
		assertEquals(2, hud("state"));
		key(-5);
		key(-5);
		assertEquals("使用成功", dialog());
		assertTrue(FieldScene.currentStats[0][0] > 10);
		assertEquals(1, FieldScene.sumItemCount(800, -1));
	}

	@Test
	public void bagEquipmentIsPutOnAMember() throws Exception {
		FieldScene.addItem((short) 500, (short) 1);
		openBag(1);
		key(-5);
		assertEquals(1, hud("state"));
		key(-5);
		key(-5);
		assertEquals("装备成功", dialog());
		assertEquals(500, FieldScene.equipData[0][3][0]);
	}

	@Test
	public void materialIsSoldForGold() throws Exception {
		FieldScene.addItem((short) 900, (short) 3);
		int gold = FieldScene.getGold();
		openBag(4);
		key(-5);
		assertEquals(3, hud("state"));
		key(-5);
		key(-4);
		key(-5);
		assertEquals("操作成功", dialog());
		// Two of the three 900 items are sold, so gold rises by 2 × itemData[9][0][0] and one item
		// is left.
		assertEquals(gold + 2 * GameData.itemData[9][0][0], FieldScene.getGold());
		assertEquals(1, FieldScene.sumItemCount(900, -1));
	}

	private static int questCount() throws Exception {
		java.lang.reflect.Field f = Hud.class.getDeclaredField("entries");
		f.setAccessible(true);
		return ((short[][]) f.get(Hud.getInstance())).length;
	}

	@Test
	public void questListsShowEachTypeAndAFinishedMainQuestPaysItsReward() throws Exception {
		FieldScene.setQuestState(1, 1);
		int gold = FieldScene.getGold();
		int fame = FieldScene.fame;
		key(-6);
		keys(-4, 4);
		// The list lengths for the first three quest types are 2, 2 and 1; two UPs go back to the
		// first list before entering it.
		assertEquals(2, questCount());
		key(-2);
		assertEquals(2, questCount());
		key(-2);
		assertEquals(1, questCount());
		keys(-1, 2);
		key(-5);
		assertEquals(5, hud("dragOffset"));
		key(-2);
		assertEquals(1, hud("selectedSlot"));
		key(-5);
		// The finished main quest pays 500 gold and 5 fame and moves quests[1][2] to 2.
		assertEquals(gold + 500, FieldScene.getGold());
		assertEquals(fame + 5, FieldScene.fame);
		assertEquals(2, GameData.quests[1][2]);
	}

	/** Opens the 系统 tab and focuses its first cell. */
	private static void openSystem() throws Exception {
		key(-6);
		key(-3);
		key(-5);
		assertEquals(7, hud("dragOffset"));
	}

	@Test
	public void systemSavesReachesMallSettingsHelpAsksBeforeTheTitleAndKeepsTheFreeGiftGates() throws Exception {
		int fame = FieldScene.fame;
		openSystem();
		// The slot is empty, so the save happens at once with no overwrite prompt.
		key(-5); // 储存进度 on the empty slot: saved at once, no overwrite prompt
		assertEquals("存 储 成 功", dialog());
		assertTrue(GameScreen.getInstance().archiveData[GameScreen.archiveIndex][0] > 0);
		key(-5);
		keys(-2, 2);
		key(-5);
		// Two DOWNs and fire reach the mall (state 20); its right soft key returns to the field
		// with the menu still open.
		assertEquals(20, GameScreen.getInstance().getState());
		key(-7);
		GameDriver.waitState(19, 5000);
		assertTrue(Hud.visible);
		key(-2);
		key(-5);
		assertEquals(7, hud("state"));
		// The gift gate in state 7 leaves fame unchanged while spentCount is 0.
		assertEquals(fame, FieldScene.fame);
		key(-5);
		key(-2);
		key(-5);
		assertEquals(8, hud("state"));
		key(-5);
		key(-2);
		key(-5);
		assertEquals(2, hud("state"));
		int volume = GameScreen.getMediaStore().getVolume(1);
		key(-3); // LEFT: one level down, as on the title's volume screen
		assertEquals(volume - 1, GameScreen.getMediaStore().getVolume(1));
		key(-4);
		assertEquals(volume, GameScreen.getMediaStore().getVolume(1));
		key(-5);
		key(-2);
		key(-5);
		assertEquals(5, hud("state"));
		assertTrue(GameScreen.getInstance().items == GameScreen.helpLines);
		key(-5);
		key(-2);
		key(-5); // 回主菜单 asks first; the right soft key stays on the page
		assertEquals(10, hud("state"));
		key(-7);
		assertEquals(0, hud("state"));
		// With spentCount at 8 the gift cell four rows up pays 1000 fame; spentCount is reset to 0
		// afterwards so later tests see no spending.
		PurchaseScreen.spentCount = 8;
		keys(-1, 4);
		assertEquals(3, hud("cursorRow"));
		key(-5);
		assertEquals(fame + 1000, FieldScene.fame);
		PurchaseScreen.spentCount = 0;
	}
}
