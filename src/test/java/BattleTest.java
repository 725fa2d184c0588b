import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles played through the real MIDlet: a new game reaches the village, a wandering monster
 * starts a battle, and the command cross is driven with keys and taps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	private static Clock clock;

	@BeforeClass
	public static void start() throws Exception {
		// Starts the MIDlet and keeps its clock, so hold can press a key and release it several
		// frames later.
		clock = GameDriver.start();
		// State 6 must be reached before the left soft key is sent, and the title (state 8) before
		// FIRE starts a new game.
		GameDriver.waitState(6, 20000);
		GameDriver.key(-6);
		GameDriver.waitState(8, 5000);
		newGame();
	}

	/** From the title: 新游戏, through the intro, into the village. */
	private static void newGame() throws Exception {
		GameDriver.key(-5);
		// This runs for at most 300 rounds of 3 frames. FIRE is only pressed in states 21 and 15
		// or while a dialog is open, so the intro moves on without stray presses on the field.
		for (int i = 0; i < 300 && GameScreen.getInstance().getState() != 19; i++) {
			GameDriver.frames(3);
			int st = GameScreen.getInstance().getState();
			if (st == 21 || st == 15 || DialogView.active) {
				GameDriver.key(-5);
			}
		}
		// A dialog can still be open when state 19 is reached, so it is closed before the wait.
		closeDialogs();
		GameDriver.waitState(19, 5000);
	}

	/** Holds a key down for n frames. */
	private static void hold(int keyCode, int n) throws Exception {
		// The release is followed by one more frame so it is handled before the next step.
		clock.keyPressed(keyCode);
		GameDriver.frames(n);
		clock.keyReleased(keyCode);
		GameDriver.frames(1);
	}

	private static void closeDialogs() throws Exception {
		// At most 40 presses, so a dialog that never closes ends the loop instead of hanging; the
		// caller's next assertion then fails.
		for (int i = 0; i < 40 && DialogView.active; i++) {
			GameDriver.key(-5);
			GameDriver.frames(2);
		}
	}

	/** The text of the open dialog (its message or its two lines). */
	private static String dialog() throws Exception {
		// Reads private fields by reflection. A null text or null lines adds nothing, so the
		// result always holds "|". Non-null lines must have at least two entries.
		java.lang.reflect.Field t = DialogView.class.getDeclaredField("text");
		t.setAccessible(true);
		char[] text = (char[]) t.get(DialogView.getInstance());
		java.lang.reflect.Field l = DialogView.class.getDeclaredField("lines");
		l.setAccessible(true);
		String[] lines = (String[]) l.get(DialogView.getInstance());
		return (text == null ? "" : new String(text)) + "|" + (lines == null ? "" : lines[0] + lines[1]);
	}

	private static Sprite leader() {
		return GameData.sprites[FieldScene.partyOrder[0]];
	}

	private static Monster monster() {
		// Returns the first Monster among the sprites. Callers use the result without a null
		// check, so the scene must hold one.
		for (int i = 0; i < GameData.sprites.length; i++) {
			if (GameData.sprites[i] instanceof Monster) {
				return (Monster) GameData.sprites[i];
			}
		}
		return null;
	}

	private static void waitBattleState(int state, int frames) throws Exception {
		// Waits at most the given number of frames, then asserts, so a timeout fails showing the
		// expected and the actual state.
		for (int i = 0; i < frames && PlayerInfo.currentState != state; i++) {
			GameDriver.frames(1);
		}
		assertEquals(state, PlayerInfo.currentState);
	}

	/** Set-up: the village monster, back on its feet, stands where the leader is; its touch starts the battle. */
	private static void meetMonster() throws Exception {
		// State 10 means a battle from an earlier test is still running; it is won with attacks
		// before a new one is set up.
		if (GameScreen.getInstance().getState() == 10) {
			fightWith(-5);
		}
		// reward panels of the last battle come one after another: close them all
		for (int i = 0; i < 10; i++) {
			// Each pass gives the next reward panel three frames to appear before it is closed.
			GameDriver.frames(3);
			closeDialogs();
		}
		GameDriver.waitState(19, 5000);
		Monster m = monster();
		// Mode 0, active and visible undo what a finished battle or meetTheBoss left (mode 3,
		// hidden).
		m.mode = 0;
		m.setActive(true);
		m.setVisible(true);
		// Position and spawn are both put on the leader so contact happens at once.
		m.setPosition(leader().getX(), leader().getY());
		m.setSpawn(leader().getX(), leader().getY());
		// Battle state 1 is the command cross waiting for a key.
		GameDriver.waitState(10, 3000);
		waitBattleState(1, 400);
	}

	/** Confirms commands until the battle leaves its rounds (victory 11, defeat 12). */
	private static void fightWith(int keyCode) throws Exception {
		// At most 600 rounds. In state 1 the given command key is sent; states 2 and 0 are
		// confirmed with FIRE.
		for (int i = 0; i < 600 && PlayerInfo.currentState != 11 && PlayerInfo.currentState != 12; i++) {
			if (PlayerInfo.currentState == 1) {
				GameDriver.key(keyCode);
			}
			if (PlayerInfo.currentState == 2 || PlayerInfo.currentState == 0) {
				GameDriver.key(-5);
			}
			GameDriver.frames(2);
		}
	}

	@Test
	public void a_walkingIntoTheMonsterStartsARandomBattle() throws Exception {
		// set-up: the monster stands still (wander radius 0) on the path east of the leader
		Monster m = monster();
		// A radius of 0 keeps the monster from wandering off the leader's path.
		java.lang.reflect.Field radius = Monster.class.getDeclaredField("radius");
		radius.setAccessible(true);
		radius.setInt(m, 0);
		// 120 px east. Right is held two frames at a time, at most 60 times, until the field state
		// 19 is left.
		m.setPosition(leader().getX() + 120, leader().getY());
		m.setSpawn(m.getX(), m.getY());
		for (int i = 0; i < 60 && GameScreen.getInstance().getState() == 19; i++) {
			hold(-4, 2);
		}
		assertEquals(10, GameScreen.getInstance().getState());
		waitBattleState(1, 400);
		// The monster is in mode 3 once it has met the leader.
		assertEquals(3, m.mode);
		assertTrue(GameData.monsterIds.length > 0);
	}

	@Test
	public void b_attackingWinsAndPaysExperienceGoldAndKills() throws Exception {
		// A new battle is only set up when the command cross is not already waiting, so this runs
		// alone or after a.
		if (PlayerInfo.currentState != 1) {
			meetMonster();
		}
		// set-up: a kill quest (quest 2, three 妖狐) in progress
		GameData.quests[2][0] = 2;
		GameData.quests[2][1] = 0;
		int gold = FieldScene.gold;
		int exp = FieldScene.expPoints[0];
		int level = FieldScene.levels[0];
		fightWith(-5);
		assertEquals(11, PlayerInfo.currentState);
		// The victory panel or the quest panel may come first, so either text passes. The dialog
		// text is the failure message.
		assertTrue(dialog(), dialog().indexOf("战斗胜利") >= 0 || dialog().indexOf("完成任务") >= 0);
		closeDialogs();
		GameDriver.waitState(19, 8000);
		assertTrue(FieldScene.gold > gold);
		// A level-up can leave less experience than before, so a higher level counts as well.
		assertTrue(FieldScene.levels[0] > level || FieldScene.expPoints[0] > exp);
		// The battle state is 14 back on the field, after a victory as after an escape.
		assertEquals(14, PlayerInfo.currentState);
	}

	@Test
	public void c_skillsNeedLevelAndMpThenCast() throws Exception {
		meetMonster();
		// Left moves the cross to 技能, and the hint names the selected command.
		GameDriver.key(-3);
		assertEquals("技能", hint());
		GameDriver.key(-5);
		waitBattleState(3, 20);
		// Down then FIRE picks a skill above the leader's level. Up goes back to skill 1, which is
		// allowed but costs MP.
		GameDriver.key(-2);
		GameDriver.key(-5);
		assertTrue(dialog(), dialog().indexOf("等级不足") >= 0);
		closeDialogs();
		GameDriver.key(-1);
		int mp = FieldScene.maxStats[0][1];
		// MP at 0 brings 精元不足. It is restored to the maximum before the real cast.
		FieldScene.currentStats[0][1] = 0;
		GameDriver.key(-5);
		assertTrue(dialog(), dialog().indexOf("精元不足") >= 0);
		closeDialogs();
		FieldScene.currentStats[0][1] = mp;
		GameDriver.key(-5);
		waitBattleState(2, 20);
		GameDriver.key(-5);
		for (int i = 0; i < 300 && FieldScene.currentStats[0][1] == mp; i++) {
			GameDriver.frames(1);
		}
		// The cast costs skills[1][8]; for example, 100 MP and a cost of 15 leave 85.
		assertEquals(mp - GameData.skills[1][8], FieldScene.currentStats[0][1]);
		fightWith(-5);
		closeDialogs();
		GameDriver.waitState(19, 8000);
	}

	@Test
	public void d_itemsAreBoughtAtTwicePriceAndUsed() throws Exception {
		meetMonster();
		// With 1000 gold and none of item 801, the cost is exact: two bought at twice the price.
		// For example, a price of 30 leaves 1000 - 2*30*2 = 880.
		FieldScene.gold = 1000;
		setItem(801, 0);
		// HP is set low so the item's healing shows.
		int hp = FieldScene.currentStats[0][0] = 10;
		int price = GameData.itemData[8][1][0];
		GameDriver.key(-4);
		GameDriver.key(-5);
		waitBattleState(5, 20);
		GameDriver.key(-4);
		GameDriver.key(-5);
		GameDriver.key(-4);
		GameDriver.key(-5);
		assertTrue(dialog(), dialog().indexOf("购买成功") >= 0);
		assertEquals(1000 - 2 * price * 2, FieldScene.gold);
		assertEquals(2, FieldScene.sumItemCount(801, -1));
		closeDialogs();
		GameDriver.key(-5);
		waitBattleState(0, 20);
		GameDriver.key(-5);
		// Waits at most 300 frames for one item 801 to be used.
		for (int i = 0; i < 300 && FieldScene.sumItemCount(801, -1) == 2; i++) {
			GameDriver.frames(1);
		}
		assertEquals(1, FieldScene.sumItemCount(801, -1));
		assertTrue(FieldScene.currentStats[0][0] > hp);
		fightWith(-5);
		closeDialogs();
		GameDriver.waitState(19, 8000);
	}

	@Test
	public void e_starSkillNeedsRageAndEscapes() throws Exception {
		// set-up: star 0 (skill 星陨) equipped on the leader
		GameData.slotData[0][1] = 2;
		// equipped[0] is the star on the leader. It is set back to -1 at the end so later tests
		// start without one.
		FieldScene.equipped[0] = 0;
		meetMonster();
		// Rage at 0 brings 怒气不足.
		FieldScene.currentStats[0][2] = 0;
		GameDriver.key(-2);
		assertTrue(hint(), hint().startsWith("星宿技能"));
		GameDriver.key(-5);
		assertTrue(dialog(), dialog().indexOf("怒气不足") >= 0);
		closeDialogs();
		// set-up: star 3, whose skill is 13 (escape)
		GameData.slotData[3][1] = 2;
		FieldScene.equipped[0] = 3;
		GameDriver.key(-5);
		assertTrue(dialog(), dialog().indexOf("成功逃跑") >= 0);
		closeDialogs();
		GameDriver.waitState(19, 8000);
		assertEquals(14, PlayerInfo.currentState);
		FieldScene.equipped[0] = -1;
	}

	@Test
	public void e2_statusesBlockTheirCommands() throws Exception {
		// A star is equipped so the down command (star skill) exists for the 遮 case.
		GameData.slotData[0][1] = 2;
		FieldScene.equipped[0] = 0;
		meetMonster();
		// set-up: the leader carries one status at a time (ids 108 定, 109 封, 111 禁, 110 遮)
		java.lang.reflect.Field f = PlayerInfo.class.getDeclaredField("partyBuffs");
		f.setAccessible(true);
		int[] buffs = ((int[][]) f.get(PlayerInfo.getInstance()))[0];
		// Each row holds a status id, the key to the command that status blocks, and an optional
		// second key (禁 needs right twice). After each refusal the cross is still waiting.
		int[][] cases = {{108, -5, 0}, {109, -3, 0}, {111, -4, -4}, {110, -2, 0}};
		String[] names = {"定", "封", "禁", "遮"};
		for (int i = 0; i < cases.length; i++) {
			buffs[0] = cases[i][0];
			// The status lasts 2 rounds.
			buffs[1] = 2;
			GameDriver.key(cases[i][1]);
			if (cases[i][2] != 0) {
				GameDriver.key(cases[i][2]);
			}
			GameDriver.key(-5);
			assertTrue(dialog(), dialog().indexOf("受不良状态“" + names[i] + "”影响") >= 0);
			closeDialogs();
			assertEquals(1, PlayerInfo.currentState);
		}
		// -1 clears the status, and up moves the cross back to 普通攻击 for the closing attacks.
		buffs[0] = -1;
		FieldScene.equipped[0] = -1;
		GameDriver.key(-1);
		assertEquals("普通攻击", hint());
		fightWith(-5);
		closeDialogs();
		GameDriver.waitState(19, 8000);
	}

	@Test
	public void e3_speedUpAndSlowDownBothCountInTheTurnOrder() throws Exception {
		meetMonster();
		// set-up: the leader at full HP; the leader and each enemy at speed 100, each carrying passive
		// 7 (疾风, speed +5%)
		FieldScene.currentStats[0][0] = FieldScene.maxStats[0][0];
		int speed = FieldScene.maxStats[0][8];
		// Every unit at speed 100 with +5% gives 100 * 105 / 100 = 105 for every entry of the turn
		// order.
		FieldScene.maxStats[0][8] = 100;
		((int[][]) battle("partyBuffs"))[0][0] = 7;
		((int[][]) battle("partyBuffs"))[0][1] = 5;
		int[][] enemies = (int[][]) battle("enemyStats");
		int[][] enemyBuffs = (int[][]) battle("enemyBuffs");
		for (int i = 0; i < enemyBuffs.length; i++) {
			// enemyStats holds two rows per enemy: speed is column 6 of the first row, and column
			// 1 is set to 30000 on both rows so every enemy outlasts the round.
			enemies[i << 1][6] = 100;
			enemies[i << 1][1] = enemies[(i << 1) + 1][1] = 30000;
			enemyBuffs[i][0] = 7;
			enemyBuffs[i][1] = 5;
		}
		// Attack and confirm. The round runs until the cross waits again.
		GameDriver.key(-5);
		GameDriver.key(-5);
		waitBattleState(1, 400);
		int[][] order = (int[][]) battle("positions");
		for (int i = 0; i < order.length; i++) {
			assertEquals(105, order[i][1]);
		}
		// The leader's speed is restored so later battles keep their turn order.
		FieldScene.maxStats[0][8] = speed;
		endBattle();
	}

	@Test
	public void e4_anEnemyThatCanNeitherAttackNorCastLosesItsTurn() throws Exception {
		meetMonster();
		// set-up: every enemy carries statuses 108 定 and 109 封 (effects 109 and 110) and outlasts the round
		int[][] enemies = (int[][]) battle("enemyStats");
		int[][] enemyBuffs = (int[][]) battle("enemyBuffs");
		for (int i = 0; i < enemyBuffs.length; i++) {
			enemies[i << 1][1] = enemies[(i << 1) + 1][1] = 30000;
			enemyBuffs[i][0] = 108;
			enemyBuffs[i][1] = 3;
			enemyBuffs[i][2] = 109;
			enemyBuffs[i][3] = 3;
		}
		int hp = FieldScene.currentStats[0][0];
		GameDriver.key(-5);
		GameDriver.key(-5);
		waitBattleState(1, 400);
		// An unchanged leader HP shows that no enemy acted.
		assertEquals(hp, FieldScene.currentStats[0][0]);
		endBattle();
	}

	@Test
	public void e5_theSecondHeroCanGoBackToTheFirst() throws Exception {
		// set-up: hero 2 joins (party 0 and 2), slower than the leader; hero 1, not in the party, is down
		FieldScene.addToParty(2);
		FieldScene.currentStats[0][0] = FieldScene.maxStats[0][0];
		FieldScene.currentStats[2][0] = FieldScene.maxStats[2][0];
		FieldScene.currentStats[1][0] = 0;
		int speed = FieldScene.maxStats[2][8];
		// At speed 1, hero 2 acts after the leader. The loop waits until the order entry at
		// actionIndex names 1, then the right soft key steps back to 0.
		FieldScene.maxStats[2][8] = 1;
		meetMonster();
		GameDriver.key(-5);
		GameDriver.key(-5);
		int[][] order = (int[][]) battle("positions");
		for (int i = 0; i < 200 && (PlayerInfo.currentState != 1 || order[((Integer) battle("actionIndex")).intValue()][0] != 1); i++) {
			GameDriver.frames(1);
		}
		assertEquals(1, order[((Integer) battle("actionIndex")).intValue()][0]);
		GameDriver.key(-7);
		assertEquals(1, PlayerInfo.currentState);
		assertEquals(0, order[((Integer) battle("actionIndex")).intValue()][0]);
		// Speed and party are restored so later tests fight with the leader alone.
		FieldScene.maxStats[2][8] = speed;
		endBattle();
		FieldScene.removeFromParty(2);
	}

	/** Set-up: the enemies are at 1 HP; attacks end the battle and the reward panels are closed. */
	private static void endBattle() throws Exception {
		int[][] enemies = (int[][]) battle("enemyStats");
		for (int i = 0; i < enemies.length; i += 2) {
			// Every other row holds an enemy's HP in column 1. The minimum keeps a 0 at 0 and
			// leaves 1 HP, so one hit ends the battle.
			enemies[i][1] = Math.min(enemies[i][1], 1);
		}
		fightWith(-5);
		closeDialogs();
		GameDriver.waitState(19, 8000);
	}

	/**
	 * Reads a private field of the PlayerInfo instance; int fields come back boxed as Integer.
	 */
	private static Object battle(String name) throws Exception {
		java.lang.reflect.Field f = PlayerInfo.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(PlayerInfo.getInstance());
	}

	@Test
	public void f_finisherEndsTheBattleWithItem807() throws Exception {
		meetMonster();
		// Exactly one 807. The finisher uses it up, so the bag holds 0 after the victory.
		setItem(807, 1);
		GameDriver.key(-1);
		assertEquals("破", hint());
		GameDriver.key(-5);
		waitBattleState(17, 20);
		GameDriver.key(-5);
		waitBattleState(11, 300);
		assertEquals(0, FieldScene.sumItemCount(807, -1));
		closeDialogs();
		GameDriver.waitState(19, 8000);
	}

	@Test
	public void g_defeatOffersReviveThenTitle() throws Exception {
		meetMonster();
		// set-up: a leader too weak to win
		FieldScene.maxStats[0][3] = 1;
		setItem(823, 0);
		// The leader's HP is reset to 1 each round so an enemy hit can defeat him, with at most 40
		// tries. A win stops fightWithUntil at 11 and the assertion then fails.
		for (int i = 0; i < 40 && PlayerInfo.currentState != 12; i++) {
			FieldScene.currentStats[0][0] = 1;
			fightWithUntil(-5, 12);
		}
		assertEquals(12, PlayerInfo.currentState);
		// no item 823, and the SMS mall is not open: 物品不足
		GameDriver.key(-5);
		assertTrue(dialog(), dialog().indexOf("物品不足") >= 0);
		closeDialogs();
		// with item 823: everybody back at full health, the round starts again
		FieldScene.addItem((short) 823, (short) 1);
		GameDriver.key(-5);
		waitBattleState(1, 200);
		assertEquals(FieldScene.maxStats[0][0], FieldScene.currentStats[0][0]);
		assertEquals(0, FieldScene.sumItemCount(823, -1));
		for (int i = 0; i < 40 && PlayerInfo.currentState != 12; i++) {
			FieldScene.currentStats[0][0] = 1;
			fightWithUntil(-5, 12);
		}
		// the right soft key gives up: back to the title
		GameDriver.key(-7);
		GameDriver.waitState(8, 5000);
		assertEquals(14, PlayerInfo.currentState);
	}

	@Test
	public void h0_heroesStandAtTheirPlacesAgainAfterABossRound() throws Exception {
		meetTheBoss();
		Sprite[] units = units();
		int x = units[0].getX();
		int y = units[0].getY();
		// set-up: the leader outlasts the round and has the MP for skill 1, which puts him beside the boss
		FieldScene.currentStats[0][0] = 2000;
		FieldScene.currentStats[0][1] = FieldScene.maxStats[0][1];
		GameDriver.key(-3);
		GameDriver.key(-5);
		GameDriver.key(-5);
		waitBattleState(2, 20);
		GameDriver.key(-5);
		// the boss's turn banner names it from the boss table
		String banner = "";
		// The hint is sampled each frame of state 7, and only a text starting with 妖 is kept.
		for (int i = 0; i < 400 && PlayerInfo.currentState != 1; i++) {
			GameDriver.frames(1);
			if (PlayerInfo.currentState == 7 && hint().startsWith("妖")) {
				banner = hint();
			}
		}
		assertTrue(banner, banner.startsWith("妖王"));
		waitBattleState(1, 400);
		// The leader's sprite is back at the spot recorded before the round.
		assertEquals(x, units[0].getX());
		assertEquals(y, units[0].getY());
	}

	private static Sprite[] units() throws Exception {
		java.lang.reflect.Field f = PlayerInfo.class.getDeclaredField("unitSprites");
		f.setAccessible(true);
		return (Sprite[]) f.get(PlayerInfo.getInstance());
	}

	/** Set-up and walk from the village to the demon king; his talk starts the boss battle. */
	private static void meetTheBoss() throws Exception {
		// State 8 is the title, where the defeat test left the game, so a new game comes first.
		if (GameScreen.getInstance().getState() == 8) {
			newGame();
		}
		closeDialogs();
		GameDriver.waitState(19, 5000);
		// set-up: quest 1 (除妖) in progress, star 3 (skill 13, escape) on the leader, one item 807,
		// star 0 not owned
		GameData.quests[1][0] = 2;
		// Star 0 is not owned, so the later check that the script grants it (value 1) means
		// something.
		GameData.slotData[0][1] = 0;
		GameData.slotData[3][1] = 2;
		FieldScene.equipped[0] = 3;
		setItem(807, 1);
		// the wandering monster is out of the way, so no random battle starts on the walk
		monster().mode = 3;
		monster().setActive(false);
		monster().setVisible(false);
		// east through the village door into the cave
		for (int i = 0; i < 120 && GameScreen.stageIndex != 1; i++) {
			// The leader is steered to y 180 with up or down once more than 6 px off, otherwise
			// right. FIRE is pressed whenever a sprite is touched, such as the door.
			int dy = 180 - leader().getY();
			hold(Math.abs(dy) > 6 ? (dy > 0 ? -2 : -1) : -4, 3);
			if (Collision.hitSprite != null) {
				GameDriver.key(-5);
			}
			closeDialogs();
		}
		assertEquals(1, GameScreen.stageIndex);
		for (int i = 0; i < 100 && GameScreen.getInstance().getState() != 19; i++) {
			GameDriver.frames(2);
			closeDialogs();
		}
		// walk into the demon king and talk to him
		for (int i = 0; i < 120 && GameScreen.getInstance().getState() != 10; i++) {
			hold(-4, 2);
			if (Collision.hitSprite == GameData.sprites[3]) {
				GameDriver.key(-5);
			}
			closeDialogs();
		}
		assertTrue(Options.bossBattle);
		waitBattleState(1, 400);
	}

	@Test
	public void h_scriptedBossBattleCannotBeEscapedAndResumesTheScript() throws Exception {
		// Runs alone or after h0, which leaves the boss battle open.
		if (!Options.bossBattle) {
			meetTheBoss();
		}
		assertEquals("妖王", GameData.bossNames[0]);
		// Down picks the star skill (escape), which a scripted battle refuses. Up twice returns to
		// 破.
		GameDriver.key(-2);
		GameDriver.key(-5);
		assertTrue(dialog(), dialog().indexOf("无法逃跑") >= 0);
		closeDialogs();
		GameDriver.key(-1);
		GameDriver.key(-1);
		assertEquals("破", hint());
		GameDriver.key(-5);
		waitBattleState(17, 20);
		GameDriver.key(-5);
		waitBattleState(11, 300);
		closeDialogs();
		// the script goes on after its 45: star 0 is granted, quest 1 is done and the arrow's slot
		// is quest 0's again, whose anchor is the old man
		for (int i = 0; i < 100 && GameData.quests[1][0] != 3; i++) {
			GameDriver.frames(2);
			closeDialogs();
		}
		assertEquals(3, GameData.quests[1][0]);
		assertEquals(1, GameData.slotData[0][1]);
		assertEquals(0, Options.currentItem);
		assertTrue(!Options.bossBattle);
		FieldScene.equipped[0] = -1;
	}

	private static void fightWithUntil(int keyCode, int state) throws Exception {
		// Also stops at victory (11) so a win does not loop. The command key is held back while a
		// dialog is open so it does not close the dialog.
		for (int i = 0; i < 100 && PlayerInfo.currentState != state && PlayerInfo.currentState != 11; i++) {
			if (PlayerInfo.currentState == 1 && !DialogView.active) {
				GameDriver.key(keyCode);
			}
			if (PlayerInfo.currentState == 2 || PlayerInfo.currentState == 0) {
				GameDriver.key(-5);
			}
			GameDriver.frames(2);
		}
	}

	/** Set-up: the bag holds n of the item, whatever earlier battles dropped. */
	private static void setItem(int id, int n) {
		// Passes the difference to addItem, which is negative when the bag holds more than n.
		int have = FieldScene.sumItemCount(id, -1);
		if (have != n) {
			FieldScene.addItem((short) id, (short) (n - have));
		}
	}

	private static String hint() throws Exception {
		java.lang.reflect.Field f = PlayerInfo.class.getDeclaredField("hintText");
		f.setAccessible(true);
		return (String) f.get(PlayerInfo.getInstance());
	}
}
