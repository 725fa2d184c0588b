import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The 炼化 tab of the menu: eight furnaces (Hud.gridCounts, column 0 = 0 locked / 1 running / 2 idle
 * / 3 done). Gold, star stones and bag items are given through the game's own calls; every furnace
 * job is driven by keys and taps from the field.
 * The tests share one game; they run in name order (the weapon tests hand the hero's weapon on).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlchemyTest {
	/**
	 * Key codes as the game reads them: -5 fire, -2 down, -4 right, -6 left soft key, -7 right
	 * soft key.
	 */
	private static final int FIRE = -5, DOWN = -2, RIGHT = -4, LSK = -6, RSK = -7;

	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
		// Each key waits for the state it leads to, so no press is lost while loading.
		GameDriver.waitState(6, 20000);
		GameDriver.key(LSK);
		GameDriver.waitState(8, 5000);
		GameDriver.key(FIRE);
		GameDriver.waitState(21, 5000);
		GameDriver.key(FIRE);
		// Confirms any state 15 or 17 with FIRE until the field (19) is reached. It tries at most
		// 200 rounds of 5 frames.
		for (int i = 0; i < 200 && GameScreen.getInstance().getState() != 19; i++) {
			GameDriver.frames(5);
			int s = GameScreen.getInstance().getState();
			if (s == 15 || s == 17) {
				GameDriver.key(FIRE);
			}
		}
		assertEquals(19, GameScreen.getInstance().getState());
	}

	@After
	public void closeMenu() throws Exception {
		// Closes dialogs with FIRE and menus with RSK, at most 6 keys, so every test starts on the
		// field.
		for (int i = 0; i < 6 && (Hud.visible || DialogView.active); i++) {
			GameDriver.key(DialogView.active ? FIRE : RSK);
		}
	}

	/** Set-up and keys: a 回春丹 job started in the unlocked furnace. */
	private static void startPotionJob(int slot) throws Exception {
		// The furnace is unlocked directly rather than through the menu.
		Hud.setSlotState(slot, 2);
		FieldScene.addGold(1000);
		// Exactly the materials the potion job uses: the potion test expects none of 900 or 905
		// left.
		FieldScene.addItem((short) 800, (short) 1);
		FieldScene.addItem((short) 900, (short) 2);
		FieldScene.addItem((short) 905, (short) 1);
		openFurnaces();
		tapFurnace(slot);
		GameDriver.key(FIRE);
		pick(8, 800);
		GameDriver.key(FIRE);
		GameDriver.key(FIRE);
		assertEquals(1, furnace(slot)[0]);
	}

	/** Opens the menu from the field with the left soft key and enters the 炼化 tab. */
	private static void openFurnaces() throws Exception {
		GameDriver.key(LSK);
		// The 炼化 tab is five steps to the right.
		for (int i = 0; i < 5; i++) {
			GameDriver.key(RIGHT);
		}
		GameDriver.key(FIRE);
		assertTrue(Hud.visible);
	}

	/** Taps furnace i where the page draws it. */
	private static void tapFurnace(int i) throws Exception {
		// Four furnaces per row, 75 px apart. Example: furnace 5 is tapped at (123, 153).
		GameDriver.tap(48 + i % 4 * 75, 78 + i / 4 * 75);
	}

	private static int count(int itemId) {
		return FieldScene.sumItemCount(itemId, -1);
	}

	/** Moves the list cursor onto itemId: bag items of the kind first, then (炼器) the party's weapons. */
	private static void pick(int kind, int itemId) throws Exception {
		int n = 0;
		for (int i = 0; i < FieldScene.bagItems.length; i++) {
			int id = FieldScene.bagItems[i][1];
			// Kind 0 matches ids below 300; other kinds match the hundreds digit (800 is kind 8).
			// An itemId absent from the bag, such as -2, counts every matching bag item, so the
			// cursor lands on the first party weapon.
			if (id != -1 && (kind == 0 ? id / 100 <= 2 : id / 100 == kind)) {
				if (id == itemId) {
					break;
				}
				n++;
			}
		}
		for (int i = 0; i < n; i++) {
			GameDriver.key(RIGHT);
		}
	}

	private static int[] furnace(int i) {
		return Hud.gridCounts[i];
	}

	@Test
	public void unlockFurnaceWithGold() throws Exception {
		// Forces furnace 1 locked, whatever earlier tests left.
		Hud.setSlotState(1, 0);
		FieldScene.addGold(500);
		int gold = FieldScene.gold;
		openFurnaces();
		tapFurnace(1);
		GameDriver.key(FIRE);
		assertEquals(2, furnace(1)[0]);
		assertEquals(gold - 500, FieldScene.gold);
	}

	@Test
	public void unlockWithoutGoldOffersTheGoldPack() throws Exception {
		Hud.setSlotState(7, 0);
		FieldScene.gold = 0;
		openFurnaces();
		tapFurnace(7);
		GameDriver.key(FIRE);
		// With no gold the unlock leads to state 20 with the shortfall dialog, and the furnace
		// stays locked.
		assertEquals(20, GameScreen.getInstance().getState());
		assertEquals(0, furnace(7)[0]);
		assertTrue(DialogView.active); // 金 钱 不 足, over the mall
		for (int i = 0; i < 4 && GameScreen.getInstance().getState() != 19; i++) {
			GameDriver.key(DialogView.active ? FIRE : RSK);
		}
		assertEquals(19, GameScreen.getInstance().getState());
	}

	@Test
	public void potionJobRunsInRealTimeAndIsCollected() throws Exception {
		Hud.setSlotState(0, 2);
		FieldScene.addGold(1000);
		FieldScene.addFame(1);
		FieldScene.addItem((short) 800, (short) 1);
		FieldScene.addItem((short) 900, (short) 2);
		FieldScene.addItem((short) 905, (short) 1);
		int gold = FieldScene.gold;
		int pills = count(800);
		openFurnaces();
		tapFurnace(0);
		GameDriver.key(FIRE); // 炼丹 list: the pills in the bag
		pick(8, 800);
		GameDriver.key(FIRE); // 回春丹 -> needs / has
		GameDriver.key(FIRE); // start
		assertEquals(1, furnace(0)[0]);
		assertEquals(0, count(900));
		assertEquals(0, count(905));
		// Starting the job costs 10 gold.
		assertEquals(gold - 10, FieldScene.gold);
		int before = furnace(0)[2];
		// A second of real time must add at least 900 to column 2, leaving room for timer slack.
		Thread.sleep(1000);
		assertTrue("progress grows with real time", furnace(0)[2] - before >= 900);
		tapFurnace(0);
		GameDriver.key(DOWN); // 减一分钟
		GameDriver.key(FIRE);
		assertEquals(3, furnace(0)[0]);
		// The one point of fame added above is exactly what finishing early costs.
		assertEquals(0, FieldScene.fame);
		tapFurnace(0);
		// The tap on a done furnace collects one pill and leaves the furnace idle.
		assertEquals(pills + 1, count(800));
		assertEquals(2, furnace(0)[0]);
	}

	@Test
	public void runningJobSurvivesASaveAndALoad() throws Exception {
		startPotionJob(5);
		closeMenu();
		// KEY_NUM0 saves into the slot in use.
		GameDriver.key(Canvas.KEY_NUM0); // quick save, into the slot in use
		GameDriver.key(FIRE);
		GameDriver.key(LSK); // 系统 → 读取 → the slot: the map is loaded again
		GameDriver.key(-3);
		GameDriver.key(FIRE);
		GameDriver.key(DOWN);
		GameDriver.key(FIRE);
		GameDriver.key(FIRE);
		GameDriver.waitState(11, 5000);
		GameDriver.waitState(19, 15000);
		// Waits up to 100 frames for GameFlags.active to clear after the load.
		for (int i = 0; i < 100 && GameFlags.active; i++) {
			GameDriver.frames(1);
		}
		assertEquals(1, furnace(5)[0]);
		// Column 7 keeps the item id of the job through the save and load.
		assertEquals(800, furnace(5)[7]);
	}

	@Test
	public void missingMaterialsArePaidWithGold() throws Exception {
		Hud.setSlotState(2, 2);
		FieldScene.addGold(1000);
		FieldScene.addItem((short) 800, (short) 1);
		int gold = FieldScene.gold;
		openFurnaces();
		tapFurnace(2);
		GameDriver.key(FIRE);
		pick(8, 800);
		GameDriver.key(FIRE);
		GameDriver.key(FIRE); // 材料不足: 是否花费金钱补充材料？
		assertEquals(2, furnace(2)[0]);
		GameDriver.key(FIRE);
		// Gold falls by (2 * 10 + 60) * 3 + 10 = 250.
		assertEquals(1, furnace(2)[0]);
		// 2 x 灵草 (10) + 1 x 雪莲 (60), three times their price, then the cost 10
		assertEquals(gold - (2 * 10 + 60) * 3 - 10, FieldScene.gold);
	}

	@Test
	public void missingMaterialsWithGoldForThemButNotTheCostTakeNoGold() throws Exception {
		Hud.setSlotState(2, 2);
		FieldScene.addItem((short) 800, (short) 1);
		openFurnaces();
		tapFurnace(2);
		GameDriver.key(FIRE);
		pick(8, 800);
		GameDriver.key(FIRE);
		GameDriver.key(FIRE); // 材料不足
		// Gold enough for the materials but not the cost: nothing must be taken.
		FieldScene.gold = hud("goldShortfall");
		GameDriver.key(FIRE);
		assertEquals(hud("goldShortfall"), FieldScene.gold);
		assertEquals(2, furnace(2)[0]);
		for (int i = 0; i < 4 && GameScreen.getInstance().getState() != 19; i++) {
			GameDriver.key(DialogView.active ? FIRE : RSK);
		}
	}

	@Test
	public void tapOnARunningFurnacesSecondBoxOpensItsTimerMenu() throws Exception {
		startPotionJob(1);
		// A running furnace has its own hit boxes, so this is not the tapFurnace grid. Hud state 6
		// is its timer menu.
		GameDriver.tap(320, 150); // furnace 1 in the hit boxes 110 px apart
		assertEquals(6, hud("state"));
	}

	private static int hud(String name) throws Exception {
		// Reads a private int field of Hud by reflection.
		java.lang.reflect.Field f = Hud.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(Hud.getInstance());
	}

	@Test
	public void enhanceWeaponRaisesItsLevelAndStats() throws Exception {
		Hud.setSlotState(3, 2);
		FieldScene.addGold(1000);
		FieldScene.addFame(1);
		FieldScene.addItem((short) 900, (short) 2);
		FieldScene.addItem((short) 901, (short) 1);
		short level = FieldScene.equipData[0][0][10];
		short attack = FieldScene.equipData[0][0][4];
		openFurnaces();
		tapFurnace(3);
		GameDriver.key(DOWN); // 炼器: the bag's weapons, then the hero's
		GameDriver.key(FIRE);
		// -2 is never in the bag, so the cursor lands on the hero's own weapon.
		pick(0, -2);
		GameDriver.key(FIRE); // 强化 / 升级
		GameDriver.key(FIRE); // 强化前 / 强化后
		GameDriver.key(FIRE); // start
		assertEquals(1, furnace(3)[0]);
		// While the weapon is in the furnace the hero's slot holds -1.
		assertEquals(-1, FieldScene.equipData[0][0][0]);
		tapFurnace(3);
		GameDriver.key(FIRE); // 立刻完成: one minute left = 1 星石
		assertEquals(3, furnace(3)[0]);
		tapFurnace(3);
		GameDriver.key(FIRE); // 是否装备武器?
		assertEquals(0, FieldScene.equipData[0][0][0]);
		assertEquals(level + 1, FieldScene.equipData[0][0][10]);
		assertTrue(FieldScene.equipData[0][0][4] > attack);
	}

	@Test
	public void levelNineEnhanceGivesTheSpecialEffect() throws Exception {
		// A bag entry is the item id followed by its data row, so every data column moves up by
		// one: sword[0] is id 2 and sword[10] its level.
		short[] sword = new short[GameData.itemData[0][2].length + 1];
		System.arraycopy(GameData.itemData[0][2], 0, sword, 1, sword.length - 1);
		sword[0] = 2;
		sword[10] = 8;
		FieldScene.addItemData(sword); // a 龙泉剑 at level 8 in the bag
		FieldScene.levels[0] = 16; // the hero may wield it
		Hud.setSlotState(4, 2);
		FieldScene.addGold(2000);
		FieldScene.addFame(1);
		FieldScene.addItem((short) 900, (short) 2);
		FieldScene.addItem((short) 901, (short) 1);
		openFurnaces();
		tapFurnace(4);
		GameDriver.key(DOWN);
		GameDriver.key(FIRE);
		pick(0, 2);
		GameDriver.key(FIRE);
		GameDriver.key(FIRE);
		GameDriver.key(FIRE);
		assertEquals(1, furnace(4)[0]);
		tapFurnace(4);
		GameDriver.key(FIRE);
		tapFurnace(4);
		GameDriver.key(FIRE);
		assertEquals(2, FieldScene.equipData[0][0][0]);
		assertEquals(9, FieldScene.equipData[0][0][10]);
		assertEquals(GameData.itemData[0][2][6], FieldScene.equipSlots[0][0]);
		for (int i = 0; i < FieldScene.bagItems.length; i++) {
			if (FieldScene.bagItems[i][1] == 0) {
				// Re-equipping weapon 0 lets upgradeWeaponMakesTheNextWeapon, which runs later in
				// name order, start from it.
				FieldScene.equipItem(0, FieldScene.bagItems[i]); // the hero takes the 青锋剑 back
				break;
			}
		}
	}

	@Test
	public void upgradeWeaponMakesTheNextWeapon() throws Exception {
		Hud.setSlotState(5, 2);
		FieldScene.addGold(1000);
		FieldScene.addFame(5);
		FieldScene.addItem((short) 902, (short) 2);
		FieldScene.addItem((short) 906, (short) 1);
		int id = FieldScene.equipData[0][0][0];
		FieldScene.levels[0] = 16; // the hero may wield the next weapon
		openFurnaces();
		tapFurnace(5);
		GameDriver.key(DOWN);
		GameDriver.key(FIRE);
		pick(0, -2);
		GameDriver.key(FIRE);
		GameDriver.key(DOWN); // 升级
		GameDriver.key(FIRE);
		GameDriver.key(FIRE);
		assertEquals(1, furnace(5)[0]);
		// Column 20 of the weapon's row is the id of the next weapon, kept in furnace column 3.
		assertEquals(GameData.itemData[id / 100][id % 100][20], furnace(5)[3]);
		tapFurnace(5);
		GameDriver.key(FIRE); // 立刻完成: five minutes = 5 星石
		assertEquals(0, FieldScene.fame);
		tapFurnace(5);
		GameDriver.key(FIRE);
		assertEquals(GameData.itemData[id / 100][id % 100][20], FieldScene.equipData[0][0][0]);
	}

	@Test
	public void productionMakesAMaterial() throws Exception {
		Hud.setSlotState(6, 2);
		FieldScene.addFame(1);
		FieldScene.addItem((short) 900, (short) 1);
		openFurnaces();
		tapFurnace(6);
		GameDriver.key(DOWN);
		GameDriver.key(DOWN); // 生产: the materials in the bag
		GameDriver.key(FIRE);
		pick(9, 900);
		GameDriver.key(FIRE);
		assertEquals(1, furnace(6)[0]);
		GameDriver.key(FIRE); // 生产时间 notice
		tapFurnace(6);
		GameDriver.key(FIRE);
		tapFurnace(6);
		// Expects two 900s after collecting, counting the one added here.
		assertEquals(2, count(900));
	}

	@Test
	public void terminateReturnsTheMaterials() throws Exception {
		Hud.setSlotState(1, 2);
		FieldScene.addGold(1000);
		FieldScene.addItem((short) 801, (short) 1);
		// Recipe materials of item 801: ids in columns 11 and 13, amounts in 12 and 14.
		int[] mats = new int[] {GameData.itemData[8][1][11], GameData.itemData[8][1][13]};
		FieldScene.addItem((short) mats[0], GameData.itemData[8][1][12]);
		FieldScene.addItem((short) mats[1], GameData.itemData[8][1][14]);
		openFurnaces();
		tapFurnace(1);
		GameDriver.key(FIRE);
		pick(8, 801);
		GameDriver.key(FIRE);
		GameDriver.key(FIRE);
		assertEquals(1, furnace(1)[0]);
		assertEquals(0, count(mats[1]));
		tapFurnace(1);
		GameDriver.key(DOWN);
		GameDriver.key(DOWN);
		GameDriver.key(FIRE); // 终止炼化 -> 是否终止炼化?
		GameDriver.key(FIRE);
		// Confirms the notices that follow the termination.
		for (int i = 0; i < 4; i++) {
			GameDriver.key(FIRE);
		}
		assertEquals(2, furnace(1)[0]);
		assertEquals(GameData.itemData[8][1][14], count(mats[1]));
	}

	@Test
	public void readyIconOnTheFieldOpensTheFurnaces() throws Exception {
		// A done furnace (3) shows the ready icon on the field.
		Hud.setSlotState(7, 3);
		GameDriver.frames(3);
		assertTrue(Hud.hasNotice());
		GameDriver.tap(320, 20);
		assertTrue(Hud.visible);
		assertTrue(Hud.getInstance().hasPanel());
		// Set back to idle so furnace 7 is not left done for later tests.
		Hud.setSlotState(7, 2);
	}
}
