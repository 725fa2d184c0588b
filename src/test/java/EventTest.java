import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Event scripts of the village (scene 0_0, tools/gen_data.py) played with keys: the auto trigger
 * on arrival, talking to the old man (dialog, menu, scroll, rewards and a star, quests, switch
 * trigger, counter jump), the chests and the door to the cave.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
	@BeforeClass
	public static void start() throws Exception {
		// hold gets the clock by calling GameDriver.start again.
		GameDriver.start();
		GameDriver.waitState(6, 20000);
		GameDriver.key(-6);
		GameDriver.waitState(8, 5000);
		// FIRE on the title opens the slot list (21), and FIRE there starts the game. The wait (at
		// most 400 frames) is for the arrival trigger's dialog.
		GameDriver.key(-5);
		GameDriver.waitState(21, 5000);
		GameDriver.key(-5);
		for (int i = 0; i < 400 && !DialogView.active; i++) {
			GameDriver.frames(1);
		}
	}

	static Sprite leader() {
		return GameData.sprites[FieldScene.partyOrder[0]];
	}

	/** Holds a key down for some frames, as a player keeps an arrow pressed. */
	static void hold(int keyCode, int frames) throws Exception {
		Clock clock = GameDriver.start();
		clock.keyPressed(keyCode);
		GameDriver.frames(frames);
		clock.keyReleased(keyCode);
		GameDriver.frames(2);
	}

	/** Walks the leader with the arrow keys until it is near x (then y), or blocked. */
	static void walkTo(int x, int y) throws Exception {
		// Walks x first, then y, to within 4 px. A step that does not move means a wall, so the
		// loop stops instead of using all 60 tries.
		for (int i = 0; i < 60 && Math.abs(leader().getX() - x) > 4; i++) {
			int before = leader().getX();
			hold(leader().getX() < x ? -4 : -3, 2);
			if (leader().getX() == before) {
				break;
			}
		}
		for (int i = 0; i < 60 && Math.abs(leader().getY() - y) > 4; i++) {
			int before = leader().getY();
			hold(leader().getY() < y ? -2 : -1, 2);
			if (leader().getY() == before) {
				break;
			}
		}
	}

	/** Presses FIRE until the dialogs, panels and menus of the running script are through. */
	static void confirmUntilField() throws Exception {
		// At most 60 presses of key 5, so a script that never ends does not hang.
		for (int i = 0; i < 60 && GameScreen.getInstance().getState() != 19; i++) {
			GameDriver.num(5);
		}
	}

	/** Reads a dialog through: a first press shows the whole page at once, the second closes it. */
	static void finishText() throws Exception {
		GameDriver.num(5);
		GameDriver.num(5);
	}

	@Test
	public void a_autoTriggerOnArrivalShowsDialogAndAcceptsQuest() throws Exception {
		assertEquals(17, GameScreen.getInstance().getState());
		assertTrue(DialogView.active);
		confirmUntilField();
		assertEquals(19, GameScreen.getInstance().getState());
		assertEquals(2, GameData.quests[0][0]);
	}

	/** Opcode of the script entry the interpreter waits on (the old man's script is table 1). */
	static int runningOpcode() {
		// The version field of the waiting entry is read as its opcode.
		return GameData.scenes[1].entries[Options.getInstance().scriptIndex].version;
	}

	/** Walks up to the old man and presses FIRE facing him. */
	static void talkToOldMan() throws Exception {
		walkTo(320, 190);
		// Up is held 20 frames so the leader faces the old man before FIRE.
		hold(-1, 20);
		GameDriver.key(-5);
	}

	@Test
	public void b_talkOpensDialogThenMenuWhoseChoiceScrollsTheStory() throws Exception {
		talkToOldMan();
		assertEquals(17, GameScreen.getInstance().getState());
		assertTrue(DialogView.active);
		finishText();
		assertEquals(11, runningOpcode());
		// the second option (DOWN, FIRE) branches to the scrolling story, the right soft key skips it
		GameDriver.key(-2);
		GameDriver.key(-5);
		assertEquals(29, runningOpcode());
		GameDriver.key(-7);
		GameDriver.frames(3);
		assertEquals(19, GameScreen.getInstance().getState());
		assertEquals(2, GameData.quests[0][0]);
	}

	@Test
	public void c_otherChoiceGivesRewardsCompletesAndAcceptsQuestsAndRunsSwitchTrigger() throws Exception {
		int items = FieldScene.sumItemCount(800, -1);
		int gold = FieldScene.gold;
		int stones = FieldScene.fame;
		// Experience plus level * 1000 still grows across a level-up. For example, level 1 with
		// 950 is 1950; level 2 with 10 is 2010.
		int exp = FieldScene.expPoints[0] + FieldScene.levels[0] * 1000;
		assertEquals(0, GameData.slotData[3][1]);
		talkToOldMan();
		finishText();
		// FIRE on the first option, the other choice than story test b's.
		GameDriver.key(-5);
		finishText();
		assertEquals(items + 3, FieldScene.sumItemCount(800, -1));
		GameDriver.num(5);
		assertEquals(gold + 200, FieldScene.gold);
		GameDriver.num(5);
		assertEquals(stones + 20, FieldScene.fame);
		// two 星辰石 (item 820, what 升级 and 喂养 use), then 获得星宿: star 3, whose skill 13 escapes
		GameDriver.num(5);
		assertEquals(2, FieldScene.sumItemCount(820, -1));
		GameDriver.num(5);
		assertEquals(1, GameData.slotData[3][1]);
		assertEquals(13, GameData.slotData[3][4]);
		GameDriver.num(5);
		assertTrue(FieldScene.expPoints[0] + FieldScene.levels[0] * 1000 > exp);
		// one experience panel per party member (and level-up panels), then 任务完成
		for (int i = 0; i < 10 && GameData.quests[0][0] != 1; i++) {
			GameDriver.num(5);
		}
		assertEquals(1, GameData.quests[0][0]);
		GameDriver.num(5);
		assertEquals(2, GameData.quests[1][0]);
		GameDriver.num(5);
		assertEquals(17, GameScreen.getInstance().getState());
		assertTrue(DialogView.active);
		assertTrue(!Bitset.isSet(1));
		finishText();
		GameDriver.frames(3);
		assertEquals(19, GameScreen.getInstance().getState());
	}

	@Test
	public void d_counterJumpChangesWhatTheOldManSays() throws Exception {
		talkToOldMan();
		confirmUntilField();
		// After the first talk counter 1 is 1, and the second talk runs from a later script entry.
		assertEquals(1, Counters.values[1]);
		int first = Options.getInstance().scriptIndex;
		talkToOldMan();
		confirmUntilField();
		assertTrue(Options.getInstance().scriptIndex > first);
	}

	@Test
	public void e_chestGivesItsItemOnceAndStaysOpenedAfterSaveAndLoad() throws Exception {
		int items = FieldScene.sumItemCount(800, -1);
		walkTo(64, 190);
		walkTo(64, 300);
		GameDriver.key(-5);
		assertTrue(DialogView.active);
		assertEquals(items + 3, FieldScene.sumItemCount(800, -1));
		// After opening, sprite 7 is hidden and flag 0 is not available. A second FIRE adds
		// nothing.
		assertTrue(!GameData.sprites[7].isVisible());
		assertTrue(!Flags.isAvailable(0));
		GameDriver.num(5);
		GameDriver.key(-5);
		assertEquals(items + 3, FieldScene.sumItemCount(800, -1));
		// save, forget the opened chests, load the slot as the slot list does (state 21)
		assertTrue(GameScreen.getInstance().saveGame());
		// initBlocks forgets the opened chests, and needReload with flag 11 loads the saved slot,
		// so the checks below show the chest state comes from the save.
		GameFlags.initBlocks();
		GameScreen.needReload = true;
		GameFlags.setFlag(11);
		GameDriver.waitState(11, 5000);
		GameDriver.waitState(19, 20000);
		assertTrue(!Flags.isAvailable(0));
		assertTrue(!GameData.sprites[7].isVisible());
	}

	@Test
	public void f_premiumChestStaysBehindItsPurchase() throws Exception {
		int stones = FieldScene.fame;
		walkTo(192, 190);
		walkTo(192, 120);
		GameDriver.key(-5);
		GameDriver.frames(10);
		// State 20 is the purchase page. No fame is taken by the notice.
		assertEquals(20, GameScreen.getInstance().getState());
		assertTrue(Flags.isAvailable(2));
		assertEquals(stones, FieldScene.fame);
		// close the notice, then leave the purchase page with the right soft key
		GameDriver.num(5);
		GameDriver.key(-7);
		GameDriver.waitState(19, 5000);
	}

	@Test
	public void g_doorLeadsToTheCaveWhoseArrivalTriggerRuns() throws Exception {
		walkTo(192, 190);
		walkTo(600, 190);
		// Right is held against the door before FIRE.
		hold(-4, 10);
		GameDriver.key(-5);
		GameDriver.waitState(11, 5000);
		for (int i = 0; i < 400 && !DialogView.active; i++) {
			GameDriver.frames(1);
		}
		assertEquals(17, GameScreen.getInstance().getState());
		assertEquals(1, GameScreen.stageIndex);
		confirmUntilField();
		assertEquals(19, GameScreen.getInstance().getState());
	}
}
