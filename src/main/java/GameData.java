import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's tables: the constant tables (items, skills, stars, effects, quests, monsters, shop
 * lists) filled by resetData, the per-game state filled by resetState, and the objects of the
 * scene loaded by loadScene.
 *
 * Item ids are group * 100 + row: groups 0..2 weapons of hero 0..2 (剑, 琴, 扇), 3..5 armour,
 * 6..7 accessories, 8 potions (丹药), 9 materials (材料).
 */
public final class GameData {
	/** Sprites of the scene; 0..2 are the heroes. */
	public static Sprite[] sprites;
	/** Sprite ids in drawing order, the first visibleTotal of them are drawn. */
	public static int[] visibleOrder = new int[0];
	/**
	 * Reset to 0 by each scene load, so nothing is drawn until the order is filled.
	 */
	public static int visibleTotal = 0;
	/** Script tables of the scene. */
	public static EntryLoader[] scenes = new EntryLoader[0];
	/** Map name shown in the banner after a load. */
	public static String title = "";
	/** Monster ids (rows of monsterStats) of this scene's random battles. */
	public static short[] monsterIds = new short[0];
	/** Shop list (row of lists) of the merchant last spoken to. */
	public static int listIndex = 0;

	/** Item {name, description} by [group][row]. */
	public static String[][][] itemInfo;
	/**
	 * Item numbers by [group][row], 32 columns. All: 0 price, 1 icon. Weapons/armour: 2,3 and
	 * 4,5 stat index and value, 6 passive effect, 7 required level, 8 battle avatar (weapons),
	 * 9 enhance level, 10 enhance time s, 11 enhance cost, 12..19 enhance materials (id, count),
	 * 20 upgrade product, 21 upgrade time s, 22 upgrade cost, 23..30 upgrade materials, 31 frame.
	 * Potions: 2 effect, 3 percent, 4 amount, 8 product, 9 craft time s, 10 craft cost,
	 * 11..18 materials (id, count), 19 frame. Materials: 2 production time s, 3 frame.
	 */
	public static short[][][] itemData;
	/** Shop lists of item ids: 0 equipment, 1 potions, 2 materials. */
	public static short[][] lists;
	/**
	 * Skills: 0 target side (2 own, 3 enemy), 1 power (% damage, negative = % heal, 0 = effect
	 * only), 2 unused, 3 shadow, 4 caster placement (0 hidden, 1 centre, 2 beside target),
	 * 5 scope (1 one, 2 whole side), 6 effect action, 7 can skip, 8 MP cost, 9 damage type
	 * (0..4 elements, 5 physical), 10 effect id applied, 11 its chance %, 12 icon.
	 */
	public static short[][] skills;
	/** Skill {name, description}. */
	public static String[][] skillNames;
	/** Names of the 14 stars (星宿). */
	public static String[] starNames;
	/** Passive effects and mantras, ids 0..99: {stat code, value, icon}. */
	public static short[][] passiveEffects;
	/** {name, description} of the passive effects and mantras. */
	public static String[][] itemTexts;
	/** Status effects, ids 100..199 at row id % 100: {stat code, value per stack, icon}. */
	public static short[][] statusEffects;
	/** Stat code carried by each effect id (0..99 passive, 100..199 status), for summon checks. */
	public static short[][] skillAttributes;
	/** Quest {title, description}. */
	public static String[][] questTexts;
	/**
	 * Monsters: 0 unused, 1 accuracy %, 2 crit %, 3 battle animation, 4 skill chance %, 5 job
	 * (levelTable rows) and first skill, 6 skill, 7 skill and passive effect, 8..11 drop item
	 * ids. Column k is battle column k + 6; exp and gold come from the level.
	 */
	public static short[][] monsterStats;
	public static String[] enemyNames;

	/**
	 * Stars: 0 level 1..4, 1 state (0 locked, 1 owned, 2 equipped), 2 auto-cast countdown,
	 * 3 morale lost per battle, 4 skill, 5..8 mantra per level (passive effect ids),
	 * 9 animation.
	 */
	public static short[][] slotData;
	/**
	 * Quests: 0 state (0 not taken, 2 in progress, 1 objective met, 3 done), 1 progress,
	 * 2 reward (0 none, 1 to claim, 2 claimed), 3 objective (2 kill, 3 collect, else story),
	 * 4 target (monster id, item id, -1 gold), 5 target count, 6 unused, 7 reward kind (0..9
	 * item group, 10 gold, 11 star stones, 12 exp), 8 reward item row, 9 reward amount,
	 * 10 star-stone reward, 11 type (0 main, 1 side, 2 daily).
	 */
	public static short[][] quests;
	/** Daily quest timers {quest id, start millis}. */
	public static long[][] records;
	/** Route step per story slot (Options.slot); step - 2 indexes GameFlags.anchors. */
	public static short[][] pathCells;

	/** Battle row of the boss being loaded. */
	public static int[] enemyRow;
	/** Names of the enemies of a scripted battle, by slot. */
	public static String[] bossNames = new String[8];

	/**
	 * Indexed by armour row 0..13. Its length must match the 14 rows built per group and
	 * FieldScene.iconIds.
	 */
	private static final String[] ARMOUR_TIERS = {"布", "麻", "皮", "铜", "铁", "钢", "银", "金", "玄", "灵", "云", "星", "月", "天"};
	/**
	 * ARMOUR_PIECES and ARMOUR_TEXTS are indexed by group - 3, one entry per group 3..7.
	 */
	private static final String[] ARMOUR_PIECES = {"衣", "冠", "靴", "佩", "戒"};
	private static final String[] ARMOUR_TEXTS = {"护身的衣甲。", "护头的冠帽。", "护足的靴子。", "随身的玉佩。", "随身的指环。"};
	/** Stat pair of each armour group: {stat A, stat B} (player stat indices). */
	private static final short[][] ARMOUR_STATS = {{4, 0}, {6, 1}, {8, 4}, {5, 0}, {3, 7}};

	/** Fills the constant tables. */
	public static void resetData() {
		// Ten groups, indexed by item id / 100. The row is id % 100.
		itemInfo = new String[10][][];
		itemData = new short[10][][];

		itemInfo[0] = new String[][] {
			{"青锋剑", "天涯的佩剑，锋利轻巧。"},
			{"玄铁剑", "玄铁铸成的重剑。"},
			{"龙泉剑", "传说中的名剑，剑气逼人。"}};
		itemInfo[1] = new String[][] {
			{"桐木琴", "惜雨的古琴，音色清越。"},
			{"焦尾琴", "名琴焦尾，琴音可伤敌。"},
			{"凤鸣琴", "琴声如凤鸣，能聚天地灵气。"}};
		itemInfo[2] = new String[][] {
			{"素纱扇", "婉青的纱扇，轻盈灵动。"},
			{"翠羽扇", "翠鸟羽毛制成的宝扇。"},
			{"紫电扇", "扇动间隐有雷光。"}};
		// weapon: price, icon, stat A, value A, stat B, value B, special effect, level, avatar, next
		short[][] weapons = {
			{100, 0, 3, 12, 7, 2, -1, 1, 67, 1}, {400, 1, 3, 30, 7, 4, -1, 8, 67, 2}, {1200, 2, 3, 60, 7, 8, 14, 16, 67, -1},
			{100, 3, 5, 12, 1, 20, -1, 1, 73, 101}, {400, 4, 5, 30, 1, 40, -1, 8, 73, 102}, {1200, 5, 5, 60, 1, 80, 15, 16, 73, -1},
			{100, 6, 5, 10, 8, 2, -1, 1, 79, 201}, {400, 7, 5, 26, 8, 4, -1, 8, 79, 202}, {1200, 8, 5, 52, 8, 8, 13, 16, 79, -1}};
		// Weapon row g * 3 + i becomes item g * 100 + i. Its last column is the upgrade product: 0
		// upgrades to 1, 1 to 2, and the third weapon of each group has none (-1).
		for (int g = 0; g < 3; g++) {
			itemData[g] = new short[3][];
			for (int i = 0; i < 3; i++) {
				short[] w = weapons[g * 3 + i];
				itemData[g][i] = equipRow(w[0], w[1], w[2], w[3], w[4], w[5], w[6], w[7], w[8], w[9]);
			}
		}
		// armour and accessories: 14 tiers per group (ids 300..313, ..., 700..713)
		for (int g = 3; g < 8; g++) {
			itemInfo[g] = new String[14][];
			itemData[g] = new short[14][];
			for (int i = 0; i < 14; i++) {
				itemInfo[g][i] = new String[] {ARMOUR_TIERS[i] + ARMOUR_PIECES[g - 3], ARMOUR_TEXTS[g - 3]};
				// Per tier i: price 80 + 60i, icon 9 + (g - 3) * 14 + i (groups 3..7 take icons
				// 9..78 in turn), stat A value 4 + 3i, required level 1 + 3i. Stat B is 1 + i / 3
				// when it is stat 7, else 8 + 5i. Tier 13 of group 7: price 860, icon 78, values
				// 43 and 5, level 40. There is no avatar and no upgrade product, so upgrade time
				// and cost are 0.
				itemData[g][i] = equipRow(80 + i * 60, 9 + (g - 3) * 14 + i, ARMOUR_STATS[g - 3][0], 4 + i * 3,
						ARMOUR_STATS[g - 3][1], ARMOUR_STATS[g - 3][1] == 7 ? 1 + i / 3 : 8 + i * 5, -1, 1 + i * 3, -1, -1);
			}
		}

		itemInfo[8] = new String[][] {
			{"回春丹", "恢复30%气血并加20点。"},
			{"大还丹", "恢复60%气血并加50点。"},
			{"凝神丹", "恢复30%真元并加10点。"},
			{"归元丹", "恢复60%真元并加30点。"},
			{"清心散", "解除敌方施加的异常状态。"},
			{"驱邪符", "驱散身上的邪气。"},
			{"还魂丹", "复活一名阵亡的同伴。"},
			{"破军符", "施展“破”所需的符咒。"},
			{"悟道丹", "服用后获得100点经验。"},
			{"壮骨丹", "永久提升气血上限20点。"},
			{"聚灵丹", "永久提升真元上限10点。"},
			{"金刚丹", "永久提升物攻2点。"},
			{"铁壁丹", "永久提升物防2点。"},
			{"通玄丹", "永久提升法攻2点。"},
			{"护法丹", "永久提升法防2点。"},
			{"养气丹", "恢复气血至一半。"},
			{"小还丹", "恢复10%气血并加10点。"},
			{"清露丹", "恢复10%真元并加5点。"},
			{"百花丹", "恢复全部气血。"},
			{"玉露丹", "恢复全部真元。"},
			{"星辰石", "提升星宿等级至二级，或恢复星宿状态10点。"},
			{"星魂石", "提升星宿等级至三级，或恢复星宿状态30点。"},
			{"星魄石", "提升星宿等级至四级，或恢复星宿状态50点。"},
			{"九转还魂丹", "全体阵亡时满血复活。"}};
		// potion: price, icon, effect, percent, amount
		short[][] potions = {
			{20, 60, 0, 30, 20}, {60, 61, 0, 60, 50}, {20, 62, 1, 30, 10}, {60, 63, 1, 60, 30},
			{40, 64, 6, 0, 0}, {40, 65, 7, 0, 0}, {100, 66, 8, 50, 0}, {200, 67, 99, 0, 0},
			{150, 68, 2, 0, 100}, {300, 69, 3, 0, 20}, {300, 70, 4, 0, 10}, {300, 71, 9, 0, 2},
			{300, 72, 10, 0, 2}, {300, 73, 11, 0, 2}, {300, 74, 12, 0, 2}, {50, 75, 8, 50, 0},
			{10, 76, 0, 10, 10}, {10, 77, 1, 10, 5}, {120, 78, 0, 100, 0}, {120, 79, 1, 100, 0},
			{500, 80, 15, 0, 0}, {1000, 81, 16, 0, 0}, {2000, 82, 17, 0, 0}, {800, 83, 8, 100, 0}};
		itemData[8] = new short[potions.length][];
		for (int i = 0; i < potions.length; i++) {
			short[] p = potions[i];
			short[] row = emptyRow();
			row[0] = p[0];
			row[1] = p[1];
			row[2] = p[2];
			row[3] = p[3];
			row[4] = p[4];
			row[7] = 0;
			// The product is 800 + i, the potion's own id. Craft time rises every six rows: rows
			// 0..5 take 60 s and rows 18..23 take 240 s.
			row[8] = (short) (800 + i);
			// 炼化时间 in seconds, whole minutes: the recipe page shows it as row[9] / 60 分钟
			row[9] = (short) (60 + i / 6 * 60);
			// Craft cost is half the price, rounded down: price 20 costs 10.
			row[10] = (short) (p[0] / 2);
			// Two of material 900 + i % 5 and one of 905 + i % 6. Both stay within 900..910, the
			// 11 materials. The other two material pairs are empty (-1, count 0).
			row[11] = (short) (900 + i % 5);
			row[12] = 2;
			row[13] = (short) (905 + i % 6);
			row[14] = 1;
			row[15] = -1;
			row[16] = 0;
			row[17] = -1;
			row[18] = 0;
			row[19] = p[1];
			itemData[8][i] = row;
		}

		itemInfo[9] = new String[][] {
			{"灵草", "常见的草药，炼丹材料。"},
			{"铁矿", "炼器用的铁矿石。"},
			{"兽皮", "妖兽的皮，炼器材料。"},
			{"妖骨", "妖物的骨头，炼器材料。"},
			{"朱砂", "画符炼丹的材料。"},
			{"雪莲", "雪山上的灵花。"},
			{"玄晶", "蕴含灵气的晶石。"},
			{"龙鳞", "传说中龙的鳞片。"},
			{"凤羽", "凤凰的羽毛。"},
			{"星砂", "星辰坠落化成的砂。"},
			{"灵石", "修炼用的灵石。"}};
		itemData[9] = new short[itemInfo[9].length][];
		for (int i = 0; i < itemData[9].length; i++) {
			short[] row = emptyRow();
			// Material i has price 10 + 10i, production time 60 + 30i s, and icon and frame 84 +
			// i. Material 910 costs 110 and takes 360 s.
			row[0] = (short) (10 + i * 10);
			row[1] = (short) (84 + i);
			row[2] = (short) (60 + i * 30);
			row[3] = (short) (84 + i);
			itemData[9][i] = row;
		}

		// Entries are item ids, group * 100 + row: 300 is the first tier of group 3 and 807 is the
		// 破 charm.
		lists = new short[][] {
			{0, 100, 200, 1, 101, 201, 300, 400, 500, 600, 700, 301, 401, 501, 601, 701},
			{800, 801, 802, 803, 804, 805, 806, 807, 816, 817},
			{900, 901, 902, 903, 904, 905}};

		skills = new short[][] {
			// target, power, -, shadow, place, scope, effect, skip, MP, type, effect id, chance, icon
			{3, 120, 0, 0, 2, 1, 0, 1, 0, 5, -1, 0, 0},
			{3, 150, 0, 0, 2, 1, 1, 1, 10, 5, -1, 0, 1},
			{3, 110, 0, 1, 1, 2, 2, 1, 20, 5, -1, 0, 2},
			{3, 220, 0, 1, 2, 1, 3, 1, 35, 5, 100, 30, 3},
			{2, -40, 0, 0, 1, 1, 4, 1, 12, -1, -1, 0, 4},
			{2, -25, 0, 0, 1, 2, 5, 1, 25, -1, -1, 0, 5},
			{3, 160, 0, 0, 1, 1, 6, 1, 18, 0, -1, 0, 6},
			{3, 140, 0, 0, 1, 1, 7, 1, 10, 1, -1, 0, 7},
			{3, 120, 0, 0, 1, 2, 8, 1, 22, 2, 105, 40, 8},
			{3, 0, 0, 0, 1, 1, 9, 1, 15, -1, 107, 60, 9},
			{3, 130, 0, 1, 1, 2, 10, 1, 0, 3, -1, 0, 10},
			{2, -20, 0, 0, 1, 2, 11, 1, 0, -1, -1, 0, 11},
			{3, 180, 0, 1, 2, 1, 12, 1, 0, 4, -1, 0, 12},
			{2, 0, 0, 0, 1, 2, 13, 1, 0, -1, 13, 100, 13}};
		skillNames = new String[][] {
			{"妖爪", "妖物的爪击。"},
			{"剑气斩", "以剑气斩击一名敌人。"},
			{"横扫千军", "挥剑横扫全体敌人。"},
			{"破军式", "全力一击，重创一名敌人，有几率使其陷入“裂”。"},
			{"清心曲", "琴音抚慰一名同伴，恢复其气血。"},
			{"回春曲", "琴音回荡，恢复全体同伴的气血。"},
			{"惊雷引", "引雷击中一名敌人。"},
			{"风刃", "扇出风刃攻击一名敌人。"},
			{"烈焰扇", "扇出烈焰攻击全体敌人，有几率造成“灼”。"},
			{"迷魂扇", "迷惑一名敌人，有几率使其陷入“睡”。"},
			{"星陨", "星宿之力坠落，攻击全体敌人。"},
			{"星辉", "星辉洒落，恢复全体同伴的气血。"},
			{"摘星手", "攻击一名敌人并夺取其物品。"},
			{"遁形", "借星宿之力脱离战斗（首领战中无效）。"}};
		// Hero skills 14..28 (five more for each hero: sword, qin, fan), learnt later.
		short[][] moreSkills = {
			{3, 180, 0, 0, 2, 1, 0, 1, 30, 5, 111, 30, 0}, {3, 140, 0, 1, 1, 2, 2, 1, 45, 5, -1, 0, 2},
			{3, 260, 0, 1, 2, 1, 3, 1, 60, 5, 100, 50, 3}, {3, 200, 0, 0, 1, 2, 1, 1, 80, 5, 108, 30, 1},
			{3, 320, 0, 1, 2, 1, 3, 1, 100, 5, -1, 0, 3},
			{2, -60, 0, 0, 1, 1, 4, 1, 30, -1, -1, 0, 4}, {3, 0, 0, 0, 1, 1, 9, 1, 20, -1, 109, 60, 9},
			{2, -45, 0, 0, 1, 2, 5, 1, 55, -1, -1, 0, 5}, {3, 200, 0, 0, 1, 2, 6, 1, 70, 0, -1, 0, 6},
			{2, -100, 0, 0, 1, 2, 5, 1, 100, -1, -1, 0, 5},
			{3, 190, 0, 0, 1, 1, 7, 1, 28, 1, -1, 0, 7}, {3, 0, 0, 0, 1, 2, 9, 1, 40, -1, 110, 50, 9},
			{3, 170, 0, 0, 1, 2, 8, 1, 55, 2, 105, 50, 8}, {3, 0, 0, 0, 1, 1, 9, 1, 45, -1, 111, 60, 9},
			{3, 240, 0, 1, 1, 2, 8, 1, 100, 2, -1, 0, 8}};
		String[][] moreNames = {
			{"裂石剑", "剑劈一名敌人，有几率使其中“禁”。"}, {"剑雨", "剑气如雨，攻击全体敌人。"},
			{"断岳式", "重创一名敌人，有几率使其陷入“裂”。"}, {"万剑诀", "万剑齐发，攻击全体敌人，有几率使其中“定”。"},
			{"天剑", "剑意通天，重创一名敌人。"},
			{"妙音", "琴音抚慰一名同伴，大量恢复气血。"}, {"哑音", "琴音封住一名敌人，有几率使其中“封”。"},
			{"流水曲", "流水琴音，恢复全体同伴较多气血。"}, {"天雷引", "引天雷攻击全体敌人。"},
			{"广陵散", "琴音回荡，恢复全体同伴全部气血。"},
			{"旋风刃", "扇出旋风攻击一名敌人。"}, {"障目扇", "遮蔽全体敌人的视线，有几率使其中“遮”。"},
			{"火云扇", "扇出火云攻击全体敌人，有几率造成“灼”。"}, {"禁言扇", "有几率使一名敌人中“禁”。"},
			{"焚天扇", "烈焰焚天，攻击全体敌人。"}};
		// Skill 84 is what the 破 finisher (item 807) plays: the whole enemy side, effect action 0.
		short[][] allSkills = new short[85][];
		String[][] allNames = new String[85][];
		// Rows 0..13 are the base skills and 14..28 come from moreSkills. Rows 29..84 are a
		// placeholder named 破 that targets the whole enemy side with power 0 and effect action 0.
		for (int i = 0; i < allSkills.length; i++) {
			if (i >= skills.length && i - skills.length < moreSkills.length) {
				allSkills[i] = moreSkills[i - skills.length];
				allNames[i] = moreNames[i - skills.length];
				continue;
			}
			// Each placeholder row is its own array, so changing one leaves the others alone.
			allSkills[i] = i < skills.length ? skills[i] : new short[] {3, 0, 0, 0, 1, 2, 0, 1, 0, -1, -1, 0, 0};
			allNames[i] = i < skillNames.length ? skillNames[i] : new String[] {"破", "一击击溃全体敌人。"};
		}
		// skills is replaced only after the loop, so the loop reads skills.length as 14
		// throughout.
		skills = allSkills;
		skillNames = allNames;

		starNames = new String[] {"角木蛟", "亢金龙", "氐土貉", "房日兔", "心月狐", "尾火虎", "箕水豹",
				"斗木獬", "牛金牛", "女土蝠", "虚日鼠", "危月燕", "室火猪", "壁水貐"};

		passiveEffects = new short[][] {
			{-1, 0, 0}, {27, 5, 1}, {28, 5, 2}, {47, 5, 3}, {48, 5, 4}, {49, 5, 5}, {20, 5, 6}, {26, 5, 7},
			{24, 10, 8}, {25, 10, 9}, {36, 1, 10}, {37, 10, 11}, {38, 10, 12}, {39, 1, 13}, {5, 10, 14}, {0, 10, 15}};
		itemTexts = new String[][] {
			{"无", "没有效果。"},
			{"固本", "气血上限提高5%。"},
			{"凝元", "真元上限提高5%。"},
			{"锐金", "攻击提高5点。"},
			{"厚土", "物防提高5点。"},
			{"静水", "法防提高5点。"},
			{"破锋", "暴击提高5点。"},
			{"疾风", "速度提高5%。"},
			{"悟性", "战斗获得的经验提高10%。"},
			{"聚财", "战斗获得的金钱提高10%。"},
			{"踏云", "行走速度加快。"},
			{"炉火", "炼制时间减少10%。"},
			{"妙手", "炼制时有10%几率双倍产出。"},
			{"不屈", "受到致命伤害时保留1点气血。"},
			{"剑意", "物理伤害提高10%。"},
			{"雷心", "雷系伤害提高10%。"}};

		statusEffects = new short[][] {
			{100, 25, 16}, {101, 25, 17}, {106, 12, 18}, {107, 12, 19}, {103, 5, 20}, {102, 10, 21},
			{104, 5, 22}, {105, 1, 23}, {109, 1, 24}, {110, 1, 25}, {111, 1, 26}, {108, 1, 27}};

		// Row i takes column 0 of passiveEffects[i] for i < 100 and of statusEffects[i % 100]
		// above that. Ids past either table get -1: id 103 gives 107 and id 16 gives -1.
		skillAttributes = new short[200][1];
		for (int i = 0; i < skillAttributes.length; i++) {
			short[][] table = i < 100 ? passiveEffects : statusEffects;
			skillAttributes[i][0] = i % 100 < table.length ? table[i % 100][0] : -1;
		}

		questTexts = new String[][] {
			{"妖物作乱", "村外妖物横行，去找村口的老人问问情况。"},
			{"除妖", "妖王盘踞在村东的山洞里，前去除掉它。"},
			{"清理山道", "山道上的妖狐伤人，击败3只妖狐。"},
			{"收集灵草", "药铺需要灵草，收集5株灵草。"},
			{"日常除妖", "每日击败5只山魈。"}};

		monsterStats = new short[][] {
			// -, accuracy, crit, anim, skill %, job, skill, skill/passive, four drops
			{0, 90, 5, 200, 20, 0, 0, 0, 900, 800, 901, 802},
			{0, 90, 8, 201, 30, 0, 0, 0, 902, 903, 801, 800}};
		enemyNames = new String[] {"妖狐", "山魈"};

		FieldScene.statBonus = new int[][] {
			{120, 20, 40, 5, 15, 4, 10, 3, 8, 2, 8, 2, 0, 0, 10, 1},
			{90, 15, 70, 8, 8, 2, 8, 2, 15, 4, 12, 3, 0, 0, 11, 1},
			{100, 17, 55, 6, 10, 3, 9, 2, 13, 3, 10, 2, 0, 0, 12, 1}};
		// per job three level bands: HP a+bL+cL^2, four stats a+bL+L^2/c, speed a+bL
		FieldScene.levelTable = new int[][] {
			{40, 12, 1, 8, 3, 20, 5, 2, 20, 8, 3, 20, 5, 2, 20, 8, 1},
			{60, 14, 1, 10, 4, 18, 6, 3, 18, 10, 4, 18, 6, 3, 18, 9, 1},
			{80, 16, 1, 12, 5, 16, 8, 4, 16, 12, 5, 16, 8, 4, 16, 10, 1}};
		// per hero pairs (skill, level learnt)
		FieldScene.heroSkills = new short[][] {
			{1, 1, 2, 3, 3, 6, 14, 10, 15, 14, 16, 18, 17, 24, 18, 30},
			{4, 1, 6, 3, 5, 6, 19, 10, 20, 14, 21, 18, 22, 24, 23, 30},
			{7, 1, 9, 3, 8, 6, 24, 10, 25, 14, 26, 18, 27, 24, 28, 30}};
		// set bonus (passive effect) of a full armour set, by armour row
		FieldScene.iconIds = new short[] {-1, -1, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 14, 13};
		FieldScene.menuLabels = new String[14];
		for (int i = 0; i < FieldScene.menuLabels.length; i++) {
			// Rows without a set bonus (-1) get an empty label. The others show that bonus's
			// description from itemTexts.
			FieldScene.menuLabels[i] = FieldScene.iconIds[i] == -1 ? "" : "套装效果:" + itemTexts[FieldScene.iconIds[i]][1];
		}
	}

	/** Starts a new game's state: stars, mantras, quests, timers, routes, furnaces and the heroes. */
	public static void resetState() {
		slotData = new short[14][];
		// Star i starts at level 1, locked, losing 5 morale per battle, with skill 10 + i % 4 (one
		// of 10..13). Its mantras are 1 + (i + 4k) % 15, always ids 1..15 and never 0 (无). Star 0
		// gets mantras 1, 5, 9 and 13.
		for (int i = 0; i < slotData.length; i++) {
			// level, state, countdown, morale loss, skill, four mantras, animation
			slotData[i] = new short[] {1, 0, 0, 5, (short) (10 + i % 4), (short) (1 + i % 15), (short) (1 + (i + 4) % 15),
					(short) (1 + (i + 8) % 15), (short) (1 + (i + 12) % 15), 210};
		}
		// One row of four and one durability per star, so both follow the star count. Durability
		// starts at 100.
		ItemStorage.items = new int[slotData.length][4];
		ItemStorage.durability = new short[slotData.length];
		for (int i = 0; i < slotData.length; i++) {
			ItemStorage.durability[i] = 100;
		}

		quests = new short[][] {
			{0, 0, 0, 1, -1, 0, 0, 12, -1, 50, 0, 0},
			{0, 0, 0, 1, -1, 0, 0, 10, -1, 500, 5, 0},
			{0, 0, 0, 2, 0, 3, 0, 8, 0, 3, 0, 1},
			{0, 0, 0, 3, 900, 5, 0, 10, -1, 200, 1, 1},
			{0, 0, 0, 2, 1, 5, 0, 12, -1, 100, 2, 2}};
		// One timer, for quest 4, the daily quest (type 2), not started.
		records = new long[][] {{4, 0}};
		// A fresh array, which finishLoad clears again through initBlocks.
		Flags.bits = new long[4];
		// Step 2 in both story slots points at GameFlags.anchors[0].
		pathCells = new short[][] {{2}, {2}};
		Hud.resetSlots();

		for (int i = 0; i < 3; i++) {
			FieldScene.levels[i] = 1;
			FieldScene.expPoints[i] = 0;
			FieldScene.equipped[i] = -1;
			for (int j = 0; j < FieldScene.statModifiers[i].length; j++) {
				FieldScene.statModifiers[i][j] = 0;
			}
			for (int j = 0; j < FieldScene.skillSlots[i].length; j++) {
				FieldScene.skillSlots[i][j] = -1;
			}
		}
		// every hero starts with the first weapon of the group
		FieldScene.loadEquipData(new short[][] {
			{0, -1, -1, -1, -1, -1},
			{100, -1, -1, -1, -1, -1},
			{200, -1, -1, -1, -1, -1}});
	}

	/**
	 * Loads the scene file dir + stage + "_" + index + ".dat" (big-endian):
	 * UTF title; s2 map id; s2 n + n UTF strings (the script string pool); s2 n sprites, each
	 * s2 length + length shorts (Sprite.loadFromData row, row[0] kind, row[1] animation);
	 * s2 n + n shorts monster ids; s2 monster level; s2 n script tables (EntryLoader blocks
	 * naming the pool).
	 */
	public static void loadScene(int stage, int index, String dir) {
		// Stage 7, index 0 reads dir + "7_0.dat".
		InputStream stream = GameData.class.getResourceAsStream(dir + stage + "_" + index + ".dat");
		// A missing file leaves the previous scene's tables in place.
		if (stream == null) {
			System.out.println("scene " + stage + "_" + index + " missing");
			return;
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			title = in.readUTF();
			int mapId = in.readShort();
			// Counts are signed shorts, so they must stay within 0..32767.
			String[] pool = new String[in.readShort()];
			for (int i = 0; i < pool.length; i++) {
				pool[i] = in.readUTF();
			}
			sprites = new Sprite[in.readShort()];
			for (int i = 0; i < sprites.length; i++) {
				short[] row = new short[in.readShort()];
				for (int j = 0; j < row.length; j++) {
					row[j] = in.readShort();
				}
				Sprite sprite;
				// Kinds 2, 3 and 4 pick Monster, Flags and WalkActor. Any other kind, including 0
				// and 1, becomes an IdleActor. Every row needs at least two shorts, for row[0] and
				// row[1].
				switch (row[0]) {
					case 2:
						sprite = new Monster();
						break;
					case 3:
						sprite = new Flags();
						break;
					case 4:
						sprite = new WalkActor();
						break;
					default:
						sprite = new IdleActor();
				}
				sprite.advanceFrame(row[1], false);
				sprite.loadFromData(i, row);
				sprites[i] = sprite;
			}
			// Sized to the new sprite count. A visibleTotal of 0 means none are drawn yet.
			visibleOrder = new int[sprites.length];
			visibleTotal = 0;
			monsterIds = new short[in.readShort()];
			for (int i = 0; i < monsterIds.length; i++) {
				monsterIds[i] = in.readShort();
			}
			Monster.baseLevel = in.readShort();
			scenes = new EntryLoader[in.readShort()];
			for (int i = 0; i < scenes.length; i++) {
				scenes[i] = new EntryLoader();
				scenes[i].load(in, i, pool);
			}
			// On an IOException the fields read so far keep the partial scene, and the collision
			// and camera steps below are skipped.
			in.close();
			// The previous map's boxes are dropped before the camera switches to the new map id.
			Collision.boxes = null;
			Camera.getInstance().setMap(mapId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static short[] emptyRow() {
		// All 32 columns start at -1. Callers set the count to 0 next to each unused -1 material.
		short[] row = new short[32];
		for (int i = 0; i < row.length; i++) {
			row[i] = -1;
		}
		return row;
	}

	/** A weapon or armour row; enhancing costs materials 900/901, upgrading 902/906. */
	private static short[] equipRow(int price, int icon, int statA, int valueA, int statB, int valueB,
			int effect, int level, int avatar, int next) {
		short[] row = emptyRow();
		row[0] = (short) price;
		row[1] = (short) icon;
		row[2] = (short) statA;
		row[3] = (short) valueA;
		row[4] = (short) statB;
		row[5] = (short) valueB;
		row[6] = (short) effect;
		row[7] = (short) level;
		row[8] = (short) avatar;
		// Enhancing starts at level 0 and takes 60 s for half the price: price 400 costs 200.
		row[9] = 0;
		row[10] = 60;
		row[11] = (short) (price / 2);
		row[12] = 900;
		row[13] = 2;
		row[14] = 901;
		row[15] = 1;
		row[16] = -1;
		row[17] = 0;
		row[18] = -1;
		row[19] = 0;
		row[20] = (short) next;
		// Upgrading takes 300 s and costs the full price only when there is a product. The last
		// tier gets 0 for both.
		row[21] = next == -1 ? 0 : (short) 300;
		row[22] = next == -1 ? 0 : (short) price;
		row[23] = 902;
		row[24] = 2;
		row[25] = 906;
		row[26] = 1;
		row[27] = -1;
		row[28] = 0;
		row[29] = -1;
		row[30] = 0;
		row[31] = (short) icon;
		return row;
	}
}
