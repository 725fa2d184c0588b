import javax.microedition.lcdui.Image;

public final class PlayerInfo extends BaseCanvas implements Actionable {

	/**
	 * Count of update calls made while in state 14; each such update pre-increments it, and setup
	 * work runs only at counts 1, 7, 12, 15, 20 and 26, so the battle is built over several
	 * updates.
	 */
	public static int battleCounter = 0;

	/**
	 * Per-hero item id (800 plus menu index) picked this round; the item menu subtracts
	 * countReservedItems from the stock, so two heroes cannot both commit the last copy.
	 */
	private int[] reservedItems;

	/**
	 * Indices into unitSprites, re-sorted into ascending sprite Y at the start of every update
	 * outside state 14.
	 */
	private int[] drawOrder;

	private short turnCounter = 0;

	private boolean battleRewarded = false;

	private boolean continuation = false;

	private boolean locked = false;

	private short[] cursorIndexs = { 8, 12, 8 };

	private int selectedIndex = -1;

	private byte selectedMode = 4;

	private short[] actionFrames = new short[5];

	private short[] attackModes = {
			0, 2, 3, 2, 1
	};

	private short[] attackRanges = {
			20, 18, 20, 18, 21, 22, 36
	};

	/**
	 * Starts at attackModes.length - 1, which is 4, and sizes each row of actionSprites as
	 * effectSlots * (currentAction + 1).
	 */
	private byte currentAction = (byte) (attackModes.length - 1);

	/**
	 * Heroes pick an entry by character id; the extra action rows at or past playerCount use index
	 * i + 3 - playerCount, so the two extra rows read entries 3 and 4.
	 */
	private int[] animationFrameLists = {
			82, 83, 84, 85, 86
	};

	/**
	 * Unit sprite resource per character id, read when hero unit sprites are built.
	 */
	private short[] attackTypesSorts = { 64, 65, 66 };

	private int animationFactor = 5;

	private int inputDelay = 0;

	private boolean pulsingStrength = false;

	/**
	 * The item named here is category 8, index 7, which is item id 807; state 17 checks that
	 * item's stock and the confirm prompt consumes one.
	 */
	private String[] subCharacterMenuStrings = {
			"破", "需要消耗" + GameData.itemNames[8][7][0] + "x1", "是否使用?"
	};

	/**
	 * Names item 823 (category 8, index 23), one of which is consumed when the confirm prompt
	 * answers with frame 1 and the turn is reset.
	 */
	private String[] subCharacterMenuStrings2 = {
			"全体阵亡", "满血复活需要消耗" + GameData.itemNames[8][23][0] + "x1", "是否使用?"
	};

	private String[] SubmenuStrings;

	/**
	 * Row k-1 holds exactly k coordinate pairs, one per hero, for a party of k heroes (k from 1 to
	 * 5).
	 */
	private final short[][][] heroCoords = {
			{ { 92, -5 } },
			{ { 88, -38 }, { 90, 46 } },
			{ { 80, -57 }, { 92, 5 }, { 95, 56 } },
			{ { 78, -67 }, { 85, -30 }, { 90, 9 }, { 82, 47 } },
			{ { 87, -35 }, { 95, -6 }, { 75, 16 }, { 80, 42 }, { 77, 72 } } };

	private final short[][] enemyCoords = {
			{ 45, 60 },
			{ 37, 85 },
			{ 45, 150 },
			{ 65, 135 },
			{ 55, 145 },
			{ 143, 88 },
			{ 130, 105 },
			{ 132, 160 },
			{ 125, 105 },
			{ 140, 135 } };

	/**
	 * Battle state driving the switch in update: -1 collects commands, 0 picks an ally, 1 is the
	 * action menu, 2 picks an enemy, 3 is the skill menu, 5 the item menu, 7 the action phase, 11
	 * rewards, 14 staged setup, 15 advanceTurn, 17 the finisher prompt.
	 */
	public static byte state = 14;

	/**
	 * State restored when the state 17 prompt is cancelled.
	 */
	private static byte returnState = 14;

	private int[] characterIDList;

	private int[] enemyIDList;

	private int[][] heroBuffs;

	private int[][] enemyBuffs;

	private AnimSprite[] unitSprites;

	private AnimSprite[] heroAvatars;

	private AnimSprite[] heroShadows;

	private AnimSprite cursorSprite = new AnimSprite();

	private AnimSprite confirmSprite;

	private AnimSprite[] starSprites;

	private short menuIndex = 0;

	private AnimSprite actionMenuSprite;

	private AnimSprite[] menuSprites = new AnimSprite[20];

	private AnimSprite[][] actionSprites;

	private AnimSprite[][] actionShadows;

	private int effectSlots = 0;

	private AnimSprite backgroundSprite;

	private AnimSprite[] damageSprites = new AnimSprite[60];

	private AnimSprite[] hitSprites = new AnimSprite[10];

	private AnimSprite[] enemyHitSprites;

	private Image panelImage;

	private Image frameImage;

	private Image iconImage;

	private Image cursorImage;

	private int[][] effectTable = new int[10][5];

	private AnimSprite[] statusSprites = new AnimSprite[10];

	private int playerCount;

	private int enemyCount;

	/**
	 * One row per unit: [0] actor unit index, [1] chosen menu frame (-1 means skip, 8 is the
	 * finisher), [2] skill, star skill or item id, [3] target unit index or -100.
	 */
	private int[][] actions;

	private int commandIndex = 0;

	/**
	 * One row per unit, holding unit index and speed, filled during setup count 15.
	 */
	private int[][] turnOrder;

	/**
	 * Two rows per enemy, at 2i and 2i+1, filled with identical values at setup; reads such as
	 * level (column 0), speed (6), sprite (9) and rewards use row 2i.
	 */
	private int[][] enemyStats;

	/**
	 * Exp for each hero in slots 0 to playerCount-1, gold at playerCount, then (count, item id)
	 * pairs.
	 */
	private int[] rewards;

	/**
	 * Set to -1 at setup count 20 so the first increment in state 11 lands on hero 0.
	 */
	private int rewardIndex;

	/**
	 * -100 marks a whole-side target with no single unit selected; the cursor keys leave it
	 * untouched.
	 */
	private int heroTarget = -100;

	private int enemyTarget = -100;

	private static PlayerInfo instance;

	/**
	 * Counts down only on the first entries into state -1; reaching zero jumps to state 15.
	 */
	private int startDelay = initialDelay;

	/**
	 * These two values gate the back-navigation in state 1: going back needs a previous command
	 * and more than one hero able to act.
	 */
	private boolean firstCommand = false;

	private int activeHeroCount = 0;

	private boolean selectingAlly = false;

	private boolean isBuying = false;

	private int buyNum = 0;

	private int counter = 0;

	private boolean battleStarted = false;

	private int step = 0;

	/**
	 * Runs one frame of battle logic and is only active while running. It ticks the base class,
	 * then, once setup has built the sprites, sorts and ticks them and resolves the confirm
	 * prompt. While a dialog is open, only the dialog runs. Otherwise the method dispatches on
	 * state and ends with updateDrawQueue.
	 */
	public final void update() {
		if (!running) {
			return;
		}
		updateBase();
		if (inputDelay > 0) {
			inputDelay--;
		}
		// The sprite arrays are first allocated at setup count 15, so this block must stay skipped
		// while state is 14.
		if (state != 14) {
			// 排序保证纵向正常
			for (int i = 0; i < playerCount + enemyCount - 1; i++) {
				// Exchange sort that swaps whenever a later entry has a smaller Y. For example,
				// with Ys 90, 40, 70 the order becomes 40, 70, 90.
				for (int i1 = i + 1; i1 < playerCount + enemyCount; i1++) {
					if (unitSprites[drawOrder[i1]].getY() < unitSprites[drawOrder[i]].getY()) {
						int temp = drawOrder[i];
						drawOrder[i] = drawOrder[i1];
						drawOrder[i1] = temp;
					}
				}
			}
			for (int i = 0; i < unitSprites.length; i++) {
				unitSprites[i].update();
			}
			for (int i = 0; i < playerCount; i++) {
				heroShadows[i].update();
				heroAvatars[i].update();
			}
			for (int i = 0; i < hitSprites.length; i++) {
				hitSprites[i].update();
				if (hitSprites[i].isFinished()) {
					hitSprites[i].setVisible(false);
				}
			}
			// Star sprites are only animated for heroes whose equipped entry is not -1, matching
			// where they were given a resource during setup.
			for (int i = 0; i < starSprites.length; i++) {
				if (FieldScene.equipped[characterIDList[i]] != -1) {
					starSprites[i].update();
				}
			}
			for (int i = 0; i < actionSprites.length; i++) {
				for (int i1 = 0; i1 < actionSprites[i].length; i1++) {
					actionSprites[i][i1].update();
					actionShadows[i][i1].update();
				}
			}
			// A finished hit sprite is hidden before the visibility test, so it stops advancing on
			// the same frame.
			for (int i = 0; i < enemyHitSprites.length; i++) {
				if (enemyHitSprites[i].isFinished()) {
					enemyHitSprites[i].setVisible(false);
				}
				if (enemyHitSprites[i].isVisible()) {
					enemyHitSprites[i].update();
				}
			}
			for (int i = 0; i < statusSprites.length; i++) {
				statusSprites[i].update();
				// Hidden only when finished and back on frame 0, so an animation that ends on a
				// later frame stays visible.
				if (statusSprites[i].isFinished() && statusSprites[i].getFrame() == 0) {
					statusSprites[i].setVisible(false);
				}
			}
			confirmSprite.update();
			// The confirm sprite acts as a two-answer prompt. Frame 1 resets the turn and consumes
			// one item 823. Frame 0 turns the current command into a finisher (command 8, target
			// -100), performs it at once, and consumes one item 807. Both answers save the game.
			if (confirmSprite.isVisible() && confirmSprite.checkInput(1)) {
				if (confirmSprite.getFrame() == 1) {
					resetTurn();
					FieldScene.consumeItem(823, 1, -1);
					GameScreen.getInstance().saveGame();
				} else if (confirmSprite.getFrame() == 0) {
					actions[commandIndex][1] = 8;
					actions[commandIndex][3] = -100;
					performAction(actions[commandIndex][0]);
					FieldScene.consumeItem(807, 1, -1);
					GameScreen.getInstance().saveGame();
				}
				confirmSprite.setVisible(false);
			}
		}
		// An open dialog swallows the frame, so neither the state switch nor updateDrawQueue runs
		// until it closes; state 11 relies on this to show one reward per dialog.
		if (DialogView.active) {
			DialogView.getInstance().update();
			return;
		}
		// The label lets the back-navigation loop in state 1 leave the whole switch.
		stateSwitch: switch (state) {
		case -1:
			if (startDelay > 0) {
				startDelay--;
				if (startDelay == 0) {
					setState(15);
				}
				// The return also skips updateDrawQueue during the opening delay.
				return;
			}
			// Every unit has a command, so the index wraps to 0, the turn counter grows, and state
			// 15 resolves the round.
			if (commandIndex == turnOrder.length) {
				commandIndex = 0;
				turnCounter++;
				setState(15);
				break;
			}
			// Hero unit indices lie below playerCount. A hero whose current stat column 0 is above
			// zero and who has no bonus 105 gets the menu; any other hero is stored with command
			// -1 and skipped. Enemies only record their actor index here.
			if (turnOrder[commandIndex][0] < playerCount) {
				actions[commandIndex][0] = turnOrder[commandIndex][0];
				if (FieldScene.currentStats[characterIDList[turnOrder[commandIndex][0]]][0] > 0
						&& getTotalBonus(turnOrder[commandIndex][0], 105) == 0) {
					actionMenuSprite.setFrame((short) 4, (byte) -1, true);
					setState(1);
					activeHeroCount = countActiveHeroes();
					firstCommand = isFirstCommand(commandIndex);
					break;
				}
				actions[commandIndex][1] = -1;
			} else {
				actions[commandIndex][0] = turnOrder[commandIndex][0];
			}
			commandIndex++;
			// Re-entering state -1 makes the next update handle the next unit.
			setState(-1);
			break;
		case 0:
			// Ally target selection. Input 262144 or a touch in the bottom-right 30x30 corner
			// cancels. Input 196640 or an ally touch commits. Inputs 4100 and 8448 step the cursor
			// backward and forward with wraparound.
			if (!isHeld(262144) && !inRect(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
				if (!isHeld(196640) && !checkAllyTouch()) {
					if (isHeld(4100)) {
						if (heroTarget != -100) {
							heroTarget--;
							// Wraps below zero to the last hero. For example, with playerCount 3,
							// target 0 becomes -1 and then 2 before the live or dead search runs.
							if (heroTarget < 0) {
								heroTarget = playerCount - 1;
							}
							// Menu frame 6 with index 6 is the item that state 5 only offers when
							// hasDeadHero is true, so the cursor cycles through dead heroes
							// instead of live ones.
							if (actionMenuSprite.getFrame() == 6 && menuIndex == 6) {
								heroTarget = nextDeadHeroIndex(heroTarget);
							} else {
								heroTarget = nextLiveHeroIndex(heroTarget);
							}
						}
						updateHeroCursor();
						break;
					}
					if (isHeld(8448)) {
						if (heroTarget != -100) {
							heroTarget++;
							if (heroTarget == playerCount) {
								heroTarget = 0;
							}
							if (actionMenuSprite.getFrame() == 6 && menuIndex == 6) {
								heroTarget = nextDeadHeroIndex(heroTarget);
							} else {
								heroTarget = nextLiveHeroIndex(heroTarget);
							}
						}
						updateHeroCursor();
					}
					break;
				}
				// Commits the ally command. A skill reads heroSkills at menuIndex*2, since entries
				// are (skill id, learn level) pairs. An item stores id 800 plus menuIndex and
				// reserves it. A star stores column 4 of its starTable row.
				actions[commandIndex][1] = actionMenuSprite.getFrame();
				actions[commandIndex][3] = heroTarget;
				switch (actionMenuSprite.getFrame()) {
				case 5:
					actions[commandIndex][2] = FieldScene.heroSkills[characterIDList[actions[commandIndex][0]]][menuIndex << 1];
					break;
				case 6:
					actions[commandIndex][2] = 800 + menuIndex;
					reservedItems[actions[commandIndex][0]] = actions[commandIndex][2];
					break;
				case 7: {
					short starId = FieldScene.equipped[characterIDList[actions[commandIndex][0]]];
					actions[commandIndex][2] = GameData.starTable[starId][4];
					break;
				}
				default:
					break;
				}
				// The state is set before the index moves on, so the next -1 pass reads the
				// following turnOrder entry.
				setState(-1);
				commandIndex++;
				break;
			}
			cancelSelection();
			break;
		case 1:
			if (!isHeld(262144) && !inRect(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
				if (!isHeld(196640)) {
					boolean picked = false;
					// Nine touch cells of 31x33 px laid out three per row, at 40 px horizontal and
					// 38 px vertical steps from (31,49). Cell i sits in column i%3 and row i/3;
					// for example, cell 5 starts at (111,87). Only the cross cells 1, 3, 4, 5 and
					// 7 map to frames.
					for (int i = 0; i < 9 && !picked; i++) {
						if (!inRect(31 + i % 3 * 40, 49 + i / 3 * 38, 31, 33)) {
							continue;
						}
						switch (i) {
						case 1:
							actionMenuSprite.setFrame((short) 8, (byte) -1, true);
							updateSkillLabel();
							picked = true;
							break;
						case 3:
							actionMenuSprite.setFrame((short) 5, (byte) -1, true);
							updateSkillLabel();
							picked = true;
							break;
						case 4:
							actionMenuSprite.setFrame((short) 4, (byte) -1, true);
							updateSkillLabel();
							picked = true;
							break;
						case 5:
							actionMenuSprite.setFrame((short) 6, (byte) -1, true);
							updateSkillLabel();
							picked = true;
							break;
						case 7:
							actionMenuSprite.setFrame((short) 7, (byte) -1, true);
							updateSkillLabel();
							picked = true;
							break;
						default:
							break;
						}
					}
					// A touch that hits a cell skips the key handling and falls through to the
					// commit below, so a touch selects and confirms in one frame.
					if (!picked) {
						// The key moves follow the touch cross: frame 8 is above 4, 7 below, 5 to
						// the left and 6 to the right. Moving past the center from one arm lands
						// on frame 4.
						if (isHeld(4) || isHeld(4096)) {
							switch (actionMenuSprite.getFrame()) {
							case 4:
							case 5:
							case 6:
								actionMenuSprite.setFrame((short) 8, (byte) -1, true);
								break;
							case 7:
								actionMenuSprite.setFrame((short) 4, (byte) -1, true);
								break;
							default:
								break;
							}
							updateSkillLabel();
						} else if (isHeld(256) || isHeld(8192)) {
							switch (actionMenuSprite.getFrame()) {
							case 4:
							case 5:
							case 6:
								actionMenuSprite.setFrame((short) 7, (byte) -1, true);
								break;
							case 8:
								actionMenuSprite.setFrame((short) 4, (byte) -1, true);
								break;
							default:
								break;
							}
							updateSkillLabel();
						} else if (isHeld(16) || isHeld(16384)) {
							switch (actionMenuSprite.getFrame()) {
							case 4:
							case 7:
							case 8:
								actionMenuSprite.setFrame((short) 5, (byte) -1, true);
								break;
							case 6:
								actionMenuSprite.setFrame((short) 4, (byte) -1, true);
								break;
							default:
								break;
							}
							updateSkillLabel();
						} else if (isHeld(64) || isHeld(32768)) {
							switch (actionMenuSprite.getFrame()) {
							case 4:
							case 7:
							case 8:
								actionMenuSprite.setFrame((short) 6, (byte) -1, true);
								break;
							case 5:
								actionMenuSprite.setFrame((short) 4, (byte) -1, true);
								break;
							default:
								break;
							}
							updateSkillLabel();
						}
						break;
					}
				}
				// Each action first checks a blocking bonus (109 attack, 110 skill, 108 item, 111
				// star) and shows a dialog instead of changing state.
				actions[commandIndex][1] = actionMenuSprite.getFrame();
				menuIndex = 0;
				switch (actionMenuSprite.getFrame()) {
				case 4:
					if (getTotalBonus(actions[commandIndex][0], 109) != 0) {
						DialogView.getInstance().showDialog((byte) 3, "受不良状态“定”影响，无法普通攻击");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					// Bonus 19 turns the normal attack into a whole-side target (-100).
					if (getTotalBonus(actions[commandIndex][0], 19) != 0) {
						enemyTarget = -100;
					} else {
						enemyTarget = nextLiveEnemyIndex(0);
					}
					setState(2);
					Hud.setLabel("");
					break;
				case 5:
					if (getTotalBonus(actions[commandIndex][0], 110) != 0) {
						DialogView.getInstance().showDialog((byte) 3, "受不良状态“封”影响，无法使用技能");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					setState(3);
					menuIndex = 0;
					// Entry (menuIndex<<1)+1 is the learn level; if it exceeds the hero's level,
					// the label shows the level needed, otherwise the skill name.
					if (FieldScene.heroSkills[characterIDList[actions[commandIndex][0]]][(menuIndex << 1) + 1]
							> FieldScene.getLevel(characterIDList[actions[commandIndex][0]])) {
						Hud.setLabel("学习等级:"
								+ FieldScene.heroSkills[characterIDList[actions[commandIndex][0]]][(menuIndex << 1) + 1]);
					} else {
						Hud.setLabel(GameData.skillNames[FieldScene.heroSkills[characterIDList[actions[commandIndex][0]]][menuIndex]][1]);
					}
					updateSkillMenu();
					break;
				case 6:
					if (getTotalBonus(actions[commandIndex][0], 108) != 0) {
						DialogView.getInstance().showDialog((byte) 3, "受不良状态“禁”影响，无法使用丹药");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					setState(5);
					menuIndex = 0;
					showMenuInfo();
					updateMenuLabel();
					break;
				case 7:
					if (FieldScene.equipped[characterIDList[actions[commandIndex][0]]] == -1) {
						DialogView.getInstance().attach(getInstance());
						DialogView.getInstance().showDialog((byte) 3, "未装备星宿");
						break;
					}
					if (getTotalBonus(actions[commandIndex][0], 111) != 0) {
						DialogView.getInstance().showDialog((byte) 3, "受不良状态“遮”影响，无法使用星宿");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					// Star skill 13 goes to escape state 10, except in a boss battle where it is
					// refused.
					if (getStarSkill(FieldScene.equipped[characterIDList[actions[commandIndex][0]]]) == 13) {
						if (Options.bossBattle) {
							DialogView.getInstance().showDialog((byte) 3, "无法逃跑");
							DialogView.getInstance().attach(getInstance());
							break;
						}
						setState(10);
						DialogView.getInstance().showDialog((byte) 3, "成功逃跑");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					// Refused when the hero's column 0 percentage exceeds current column 2. For
					// example, 300 of 1000 gives 30, so column 2 must be at least 30.
					if (FieldScene.currentStats[characterIDList[actions[commandIndex][0]]][0] * 100
							/ FieldScene.maxStats[characterIDList[actions[commandIndex][0]]][0]
							> FieldScene.currentStats[characterIDList[actions[commandIndex][0]]][2]) {
						DialogView.getInstance().attach(getInstance());
						DialogView.getInstance().showDialog((byte) 3, "怒气不足");
						break;
					}
					// skillTable column 5 equal to 2, or a bonus at (skill type + 14), makes the
					// star hit a whole side. Otherwise the first live target on the skill's side
					// is preselected, and side 0 means heroes.
					if (GameData.skillTable[getStarSkill(FieldScene.equipped[characterIDList[actions[commandIndex][0]]])][5] == 2) {
						if (getSkillSide(getStarSkill(FieldScene.equipped[characterIDList[actions[commandIndex][0]]])) == 0) {
							heroTarget = -100;
						} else {
							enemyTarget = -100;
						}
					} else {
						int skillType;
						if ((skillType = getSkillType(getStarSkill(FieldScene.equipped[characterIDList[actions[commandIndex][0]]]))) != -1
								&& getTotalBonus(actions[commandIndex][0], skillType + 14) != 0) {
							if (getSkillSide(getStarSkill(FieldScene.equipped[characterIDList[actions[commandIndex][0]]])) == 0) {
								heroTarget = -100;
							} else {
								enemyTarget = -100;
							}
						} else if (getSkillSide(getStarSkill(FieldScene.equipped[characterIDList[actions[commandIndex][0]]])) == 0) {
							heroTarget = nextLiveHeroIndex(0);
						} else {
							enemyTarget = nextLiveEnemyIndex(0);
						}
					}
					if (getSkillSide(getStarSkill(FieldScene.equipped[characterIDList[actions[commandIndex][0]]])) == 0) {
						setState(0);
						break;
					}
					setState(2);
					break;
				case 8:
					if (Options.itemsLocked) {
						DialogView.getInstance().showDialog((byte) 3, "无法使用");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					// Finisher path: the prompt strings are set and state 17 takes over.
					setState(17);
					setSubMenuStrings(subCharacterMenuStrings);
					break;
				default:
					break;
				}
				break;
			}
			// 返回上一个可行动的英雄
			if (!firstCommand && activeHeroCount > 1) {
				// Walks back through turnOrder until an entry passes isAliveHero and has no bonus
				// 105. If index 0 is passed without a match, the switch is left with commandIndex
				// unchanged.
				int index = commandIndex;
				do {
					if (index <= 0) {
						break stateSwitch;
					}
					index--;
				} while (!isAliveHero(turnOrder[index][0]) || getTotalBonus(turnOrder[index][0], 105) != 0);
				commandIndex = index;
				firstCommand = isFirstCommand(commandIndex);
			}
			break;
		case 2:
			// Enemy target selection. It mirrors state 0, but inputs 4/4096 step back and 256/8192
			// step forward, and a touch on an enemy commits.
			if (!isHeld(262144) && !inRect(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
				if (!isHeld(196640) && !checkEnemyTouch()) {
					if (!isHeld(4) && !isHeld(4096)) {
						if (!isHeld(256) && !isHeld(8192)) {
							// With no direction input and the current target's unit touched, the
							// first key state is cleared.
							if (!isHeld(16) && !isHeld(16384) && !isHeld(64) && !isHeld(32768)
									&& enemyTarget != -100 && isUnitTouched((short) (enemyTarget + playerCount))) {
								Hud.keyStates[0] = 0;
							}
							break;
						}
						if (enemyTarget != -100) {
							enemyTarget++;
							if (enemyTarget == enemyCount) {
								enemyTarget = 0;
							}
							enemyTarget = nextLiveEnemyIndex(enemyTarget);
						}
						updateEnemyCursor();
						break;
					}
					if (enemyTarget != -100) {
						enemyTarget--;
						if (enemyTarget < 0) {
							enemyTarget = enemyCount - 1;
						}
						enemyTarget = nextLiveEnemyIndex(enemyTarget);
					}
					updateEnemyCursor();
					break;
				}
				// Enemy targets are stored as unit indices, enemy index plus playerCount, so they
				// share index space with heroes; -100 stays as is.
				actions[commandIndex][1] = actionMenuSprite.getFrame();
				if (enemyTarget != -100) {
					actions[commandIndex][3] = enemyTarget + playerCount;
				} else {
					actions[commandIndex][3] = enemyTarget;
				}
				switch (actionMenuSprite.getFrame()) {
				case 5:
					actions[commandIndex][2] = FieldScene.heroSkills[characterIDList[actions[commandIndex][0]]][menuIndex << 1];
					// A damaging skill (skillTable column 1 above zero) with bonus 45, chosen for
					// the last entry in turnOrder, sets continuation.
					if (GameData.skillTable[actions[commandIndex][2]][1] > 0
							&& getTotalBonus(actions[commandIndex][0], 45) != 0
							&& commandIndex == turnOrder.length - 1) {
						continuation = true;
					}
					break;
				case 6:
					actions[commandIndex][2] = 800 + menuIndex;
					reservedItems[actions[commandIndex][0]] = actions[commandIndex][2];
					break;
				case 7: {
					short starId = FieldScene.equipped[characterIDList[actions[commandIndex][0]]];
					actions[commandIndex][2] = GameData.starTable[starId][4];
					break;
				}
				default:
					break;
				}
				setState(-1);
				commandIndex++;
				break;
			}
			cancelSelection();
			break;
		case 3:
			handleSkillInput();
			break;
		case 5:
			// Item grid of nine cells. Inputs 64/32768 add 1, 16/16384 subtract 1, 256/8192 add 3
			// and 4/4096 subtract 3, all modulo 9. The +9 keeps the operand non-negative because
			// Java's % keeps the sign; for example, index 1 going up gives (9+1-3)%9 = 7.
			if (!isBuying) {
				if (!isHeld(196640) && !checkItemTouch()) {
					if (!isHeld(262144) && !inRectPressed(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
						if (!isHeld(4) && !isHeld(4096)) {
							if (!isHeld(256) && !isHeld(8192)) {
								if (!isHeld(16) && !isHeld(16384)) {
									if (!isHeld(64) && !isHeld(32768)) {
										break;
									}
									menuIndex = (short) ((9 + menuIndex + 1) % 9);
									showMenuInfo();
									updateMenuLabel();
									break;
								}
								menuIndex = (short) ((9 + menuIndex - 1) % 9);
								showMenuInfo();
								updateMenuLabel();
								break;
							}
							menuIndex = (short) ((9 + menuIndex + 3) % 9);
							showMenuInfo();
							updateMenuLabel();
							break;
						}
						menuIndex = (short) ((9 + menuIndex - 3) % 9);
						showMenuInfo();
						updateMenuLabel();
						break;
					}
					actionMenuSprite.setFrame((short) 4, (byte) -1, true);
					setState(1);
					break;
				}
				// Cell 8 returns to the action menu without choosing an item.
				if (menuIndex == 8) {
					setState(1);
					break;
				}
				// When stock minus this round's reservations is zero or less, choosing the item
				// opens buying with quantity 1 instead.
				if (FieldScene.sumItemCount(800 + menuIndex, -1) - countReservedItems(800 + menuIndex) <= 0) {
					isBuying = true;
					buyNum = 1;
					break;
				}
				// Item 805 targets an enemy, 806 a dead hero, and 807 opens the finisher confirm;
				// every other item targets a live hero.
				switch (menuIndex) {
				case 5:
					enemyTarget = nextLiveEnemyIndex(0);
					setState(2);
					break;
				case 6:
					if (hasDeadHero()) {
						heroTarget = nextDeadHeroIndex(0);
						setState(0);
						break;
					}
					DialogView.getInstance().showDialog((byte) 3, "无死亡英雄");
					DialogView.getInstance().attach(getInstance());
					break;
				case 7:
					if (Options.itemsLocked) {
						DialogView.getInstance().showDialog((byte) 3, "无法使用");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					// The confirm answer is handled at the top of update on a later frame, which
					// is where the finisher is performed.
					confirmSprite.setFrame((short) 0, (byte) -1, true);
					confirmSprite.setVisible(true);
					actions[commandIndex][1] = 8;
					setState(15);
					break;
				default:
					heroTarget = nextLiveHeroIndex(0);
					setState(0);
					break;
				}
				break;
			}
			// 购买数量选择
			if (!isHeld(196640) && !inRect(118, 220, 50, 50)) {
				if (!isHeld(262144) && !inRect(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
					if (!isHeld(16400) && !inRectPressed(238, 157, 42, 40)) {
						if (!isHeld(32832) && !inRectPressed(364, 156, 42, 40)) {
							break;
						}
						buyNum++;
						if (buyNum > 100) {
							buyNum = 100;
						}
						break;
					}
					buyNum--;
					if (buyNum <= 0) {
						buyNum = 1;
					}
					break;
				}
				isBuying = false;
				break;
			}
			// The shift binds looser than the product, so the cost is (buyNum * price) * 2; for
			// example, 3 items at 50 cost 300 gold. If addGold fails, buy mode stays on and the
			// purchase screen opens in mode -6.
			if (FieldScene.addGold(-(buyNum * GameData.itemData[8][menuIndex][0] << 1))) {
				FieldScene.addItem((short) (800 + menuIndex), (short) buyNum);
				DialogView.getInstance().showDialog((byte) 3, "购买成功");
				DialogView.getInstance().attach(getInstance());
				isBuying = false;
				break;
			}
			PurchaseScreen.setMode(-6);
			break;
		case 7:
			updateActionPhase();
			break;
		case 10:
			updateEscape();
			break;
		case 11:
			// Rewards are shown one dialog per update. Slots below playerCount are hero exp, slot
			// playerCount is gold, and each later pair shows count and item. When the index
			// reaches the array length, the battle ends and field resources are restored.
			if (rewardIndex == rewards.length) {
				resetStage();
				if (Options.bossBattle) {
					GameFlags.set(17);
					Options.getInstance().save();
					Options.bossBattle = false;
				} else {
					GameFlags.set(19);
				}
				Hud.getInstance().ensureResources();
				GameScreen.getInstance().initSprites();
				GameScreen.getMediaStore().playTrack(GameScreen.getMediaStore().currentTrack(), 1);
				break;
			}
			rewardIndex++;
			// Each rewarded hero goes through rerollTier, gets column 0 raised to at least 1 if it
			// was zero or below, and is refreshed.
			if (rewardIndex < playerCount) {
				rerollTier(characterIDList[rewardIndex], true);
				if (FieldScene.currentStats[characterIDList[rewardIndex]][0] <= 0) {
					FieldScene.currentStats[characterIDList[rewardIndex]][0] = 1;
				}
				DialogView.getInstance().applyReward(rewardIndex, 12, 0, rewards[rewardIndex]);
				DialogView.getInstance().attach(getInstance());
				refreshUnit(rewardIndex);
				break;
			}
			if (rewardIndex == playerCount) {
				DialogView.getInstance().applyReward(-1, 10, 0, rewards[rewardIndex]);
				DialogView.getInstance().attach(getInstance());
				break;
			}
			// The slot at rewardIndex holds the count and the next slot the item id, split by /100
			// and %100. For example, id 823 becomes category 8, index 23. The extra increment
			// skips past the id.
			if (rewardIndex < rewards.length) {
				DialogView.getInstance().applyReward(-1, rewards[rewardIndex + 1] / 100,
						rewards[rewardIndex + 1] % 100, rewards[rewardIndex]);
				DialogView.getInstance().attach(getInstance());
				rewardIndex++;
			}
			break;
		case 12:
		case 16:
			updateBattleEnd();
			break;
		case 14:
			// Staged setup: count 1 pauses the clock and loads track 1, count 7 minimizes the HUD,
			// count 12 builds the units, 15 the sprites and tables, 20 the rewards, and 26 starts
			// the battle.
			switch (++battleCounter) {
			case 1:
				Clock.paused = true;
				battleStarted = false;
				GameScreen.getMediaStore().loadTrack(1);
				break;
			case 7:
				Hud.getInstance().minimize();
				break;
			case 12:
				playerCount = FieldScene.partySize + 1;
				characterIDList = new int[playerCount];
				heroBuffs = new int[playerCount][8];
				for (int i = 0; i < playerCount; i++) {
					characterIDList[i] = FieldScene.partyOrder[i];
				}
				reservedItems = new int[playerCount];
				// Boss enemies come from bossIds, and each loaded row is copied into both of that
				// enemy's rows; the break skips random generation.
				if (Options.bossBattle) {
					enemyCount = Options.bossIds.length;
					GameData.enemyNames = new String[enemyCount];
					enemyStats = new int[enemyCount << 1][];
					enemyIDList = new int[enemyCount];
					System.arraycopy(Options.bossIds, 0, enemyIDList, 0, enemyCount);
					for (int i = 0; i < enemyCount; i++) {
						GameData.enemyRow = loadBossStats(enemyIDList[i], i);
						enemyStats[i << 1] = new int[GameData.enemyRow.length];
						enemyStats[(i << 1) + 1] = new int[GameData.enemyRow.length];
						for (int i1 = 0; i1 < GameData.enemyRow.length; i1++) {
							enemyStats[i << 1][i1] = GameData.enemyRow[i1];
							enemyStats[(i << 1) + 1][i1] = GameData.enemyRow[i1];
						}
					}
					break;
				}
				// Enemy count is drawn between playerCount and playerCount + (playerCount+1)/2.
				// For example, 3 heroes give bounds 3 and 5.
				enemyCount = GameUtils.randomInRange(playerCount, (playerCount + 1 >> 1) + playerCount);
				enemyStats = new int[enemyCount << 1][];
				enemyIDList = new int[enemyCount];
				for (int i = 0; i < enemyCount; i++) {
					int monsterIndex = GameUtils.randomInRange(0, GameData.monsterIds.length - 1);
					enemyIDList[i] = GameData.monsterIds[monsterIndex];
					// Columns 0 to 6 are derived: column 0 is base level ±1 with a minimum of 1,
					// and columns 1 to 6 come from computeStat using the level and monster column
					// 5. Monster columns 1 onward are copied to column i+6.
					enemyStats[i << 1] = new int[GameData.monsterStats[enemyIDList[i]].length + 7];
					enemyStats[(i << 1) + 1] = new int[GameData.monsterStats[enemyIDList[i]].length + 7];
					for (int i1 = 0; i1 < 7; i1++) {
						if (i1 == 0) {
							enemyStats[(i << 1) + 1][i1] = Monster.baseLevel + GameUtils.randomInRange(-1, 1);
							if (enemyStats[(i << 1) + 1][i1] <= 0) {
								enemyStats[(i << 1) + 1][i1] = 1;
							}
							enemyStats[i << 1][i1] = enemyStats[(i << 1) + 1][i1];
						} else {
							enemyStats[i << 1][i1] = enemyStats[(i << 1) + 1][i1] = computeStat(i1,
									enemyStats[i << 1][0], GameData.monsterStats[enemyIDList[i]][5]);
						}
					}
					for (int i1 = 1; i1 < GameData.monsterStats[enemyIDList[i]].length; i1++) {
						enemyStats[i << 1][i1 + 6] = GameData.monsterStats[enemyIDList[i]][i1];
						enemyStats[(i << 1) + 1][i1 + 6] = GameData.monsterStats[enemyIDList[i]][i1];
					}
				}
				break;
			case 15:
				backgroundSprite = new AnimSprite();
				backgroundSprite.advanceFrame(57, false);
				heroAvatars = new AnimSprite[playerCount];
				heroShadows = new AnimSprite[playerCount];
				cursorSprite.advanceFrame(141, false);
				for (int i = 0; i < heroAvatars.length; i++) {
					heroAvatars[i] = new AnimSprite();
					heroShadows[i] = new AnimSprite();
					short equipId;
					// With no entry in the first equip slot, the sprite is 67 + id*6; otherwise
					// the equip id splits into category and index. For example, 305 reads
					// itemData[3][5][8].
					int spriteId = (equipId = FieldScene.equipData[characterIDList[i]][0][0]) == -1
							? 67 + characterIDList[i] * 6
							: (int) GameData.itemData[equipId / 100][equipId % 100][8];
					heroAvatars[i].advanceFrame(spriteId, false);
					heroShadows[i].advanceFrame(spriteId, false);
				}
				unitSprites = new AnimSprite[playerCount + enemyCount];
				for (int i = 0; i < unitSprites.length; i++) {
					unitSprites[i] = new AnimSprite();
					if (i < playerCount) {
						unitSprites[i].advanceFrame(attackTypesSorts[characterIDList[i]], false);
						refreshUnit(i);
					} else {
						// `i - playerCount << 1` is (i - playerCount) * 2, because subtraction
						// binds tighter than the shift.
						unitSprites[i].advanceFrame(enemyStats[i - playerCount << 1][9], false);
						placeUnit(i);
					}
				}
				actions = new int[playerCount + enemyCount][4];
				turnOrder = new int[playerCount + enemyCount][2];
				effectSlots = animationFactor;
				// Rows for every hero plus two more, each holding effectSlots * (currentAction +
				// 1) sprites: 5 * 5 = 25 with the initial values.
				actionSprites = new AnimSprite[playerCount + 2][effectSlots * (currentAction + 1)];
				actionShadows = new AnimSprite[playerCount + 2][effectSlots * (currentAction + 1)];
				for (int i = 0; i < actionSprites.length; i++) {
					for (int i1 = 0; i1 < actionSprites[i].length; i1++) {
						actionSprites[i][i1] = new AnimSprite();
						actionShadows[i][i1] = new AnimSprite();
						if (i < playerCount) {
							actionSprites[i][i1].advanceFrame(animationFrameLists[characterIDList[i]], false);
							actionShadows[i][i1].advanceFrame(animationFrameLists[characterIDList[i]], false);
						} else {
							actionSprites[i][i1].advanceFrame(animationFrameLists[i + 3 - playerCount], false);
							actionShadows[i][i1].advanceFrame(animationFrameLists[i + 3 - playerCount], false);
						}
					}
				}
				// 初始化行动顺序表：第一位存储角色位置，第二位存储速度
				for (int i = 0; i < playerCount + enemyCount; i++) {
					turnOrder[i][0] = i;
					if (i < playerCount) {
						// Hero speed comes from max stat column 8, enemy speed from column 6.
						turnOrder[i][1] = FieldScene.maxStats[characterIDList[i]][8];
					} else {
						turnOrder[i][1] = enemyStats[i - playerCount << 1][6];
					}
				}
				enemyHitSprites = new AnimSprite[enemyCount];
				for (int i = 0; i < enemyHitSprites.length; i++) {
					enemyHitSprites[i] = new AnimSprite();
					enemyHitSprites[i].advanceFrame(54, false);
				}
				for (int i = 0; i < 10; i++) {
					hitSprites[i] = new AnimSprite();
					hitSprites[i].advanceFrame(54, false);
				}
				sortThreatDesc();
				starSprites = new AnimSprite[playerCount];
				for (int i = 0; i < starSprites.length; i++) {
					starSprites[i] = new AnimSprite();
					if (FieldScene.equipped[characterIDList[i]] != -1) {
						// Placed relative to the unit sprite, which refreshUnit has already
						// positioned earlier in this same step.
						starSprites[i].advanceFrame(GameData.starTable[FieldScene.equipped[characterIDList[i]]][9], isBuying);
						starSprites[i].setFrame((short) 0, (byte) -1, true);
						starSprites[i].setPosition(unitSprites[i].getX() + 15, unitSprites[i].getY() - 20);
						starSprites[i].setVisible(true);
					}
				}
				confirmSprite = new AnimSprite();
				confirmSprite.advanceFrame(63, false);
				confirmSprite.setPosition(getScreenWidth() >> 1, getScreenHeight() >> 1);
				actionMenuSprite = new AnimSprite();
				actionMenuSprite.advanceFrame(59, false);
				actionMenuSprite.setVisible(true);
				actionMenuSprite.setFrame((short) 4, (byte) -1, true);
				updateSkillLabel();
				actionMenuSprite.setPosition(getScreenWidth() >> 1, getScreenHeight() >> 1);
				for (int i = 0; i < statusSprites.length; i++) {
					statusSprites[i] = new AnimSprite();
					statusSprites[i].advanceFrame(54, false);
				}
				for (int i = 0; i < menuSprites.length; i++) {
					menuSprites[i] = new AnimSprite();
					menuSprites[i].advanceFrame(59, false);
				}
				cursorImage = ImageLoader.load(141);
				for (int i = 0; i < damageSprites.length; i++) {
					damageSprites[i] = new AnimSprite();
					damageSprites[i].advanceFrame(58, false);
				}
				frameImage = ImageLoader.load(5);
				iconImage = ImageLoader.load(16);
				panelImage = ImageLoader.load(424);
				drawOrder = new int[playerCount + enemyCount];
				for (int i = 0; i < drawOrder.length; i++) {
					drawOrder[i] = i;
				}
				// Eight buff slots per unit, all starting at -1.
				heroBuffs = new int[playerCount][8];
				enemyBuffs = new int[enemyCount][8];
				for (int i = 0; i < playerCount + enemyCount; i++) {
					for (int i1 = 0; i1 < 8; i1++) {
						if (i < playerCount) {
							heroBuffs[i][i1] = -1;
						} else {
							enemyBuffs[i - playerCount][i1] = -1;
						}
					}
				}
				break;
			case 20: {
				effectTable = new int[10][5];
				turnCounter = 0;
				rewardIndex = -1;
				int[] experience = new int[playerCount];
				int goldBonus = 0;
				if (Options.bossBattle) {
					// The item count sizes the array: playerCount exp slots, one gold slot, and
					// two slots per filled drop column (18 to 20).
					int itemCount = 0;
					for (int i2 = 0; i2 < enemyCount; i2++) {
						for (int i3 = 0; i3 < 3; i3++) {
							if (enemyStats[i2 << 1][i3 + 18] != -1) {
								itemCount++;
							}
						}
					}
					// 经验 金钱 物品
					rewards = new int[playerCount + 1 + (itemCount << 1)];
					for (int i2 = 0; i2 < playerCount; i2++) {
						for (int i3 = 0; i3 < enemyCount; i3++) {
							experience[i2] += enemyStats[i3 << 1][16];
						}
						experience[i2] /= playerCount;
					}
					for (int i2 = 0; i2 < rewards.length; i2++) {
						if (i2 < playerCount) {
							int expBonus = getTotalBonus(i2, 24);
							rewards[i2] = experience[i2] * (expBonus + 100) / 100;
							goldBonus += getTotalBonus(i2, 25);
						} else if (i2 == playerCount) {
							for (int i3 = 0; i3 < enemyCount; i3++) {
								// goldBonus has been summed over every hero by the time this
								// branch runs, because the hero slots come first in the loop.
								rewards[i2] += enemyStats[i3 << 1][17] * (goldBonus + 100) / 100;
							}
						}
					}
					// Boss rewards: experience is column 16 summed over the enemies and split
					// evenly between heroes; gold is column 17. Each pair is (count 1, item id
					// from a filled one of columns 18 to 20).
					itemCount = 0;
					for (int i2 = 0; i2 < enemyCount * 3; i2++) {
						if (enemyStats[i2 / 3 << 1][18 + i2 % 3] != -1) {
							rewards[playerCount + 2 + (itemCount << 1)] = enemyStats[i2 / 3 << 1][18 + i2 % 3];
							rewards[playerCount + 1 + (itemCount++ << 1)] = 1;
						}
					}
					break;
				}
				// Each enemy has a 1-in-2 chance to drop; a dropping enemy picks one of columns 14
				// to 17.
				int[] dropSlots = new int[enemyCount];
				int dropCount = 0;
				for (int i2 = 0; i2 < enemyCount; i2++) {
					if (GameUtils.randomInRange(0, 1) == 1) {
						dropSlots[i2] = GameUtils.randomInRange(0, 3);
						dropCount++;
					} else {
						dropSlots[i2] = -1;
					}
				}
				// 经验 金钱 物品
				rewards = new int[playerCount + 1 + (dropCount << 1)];
				for (int i2 = 0; i2 < playerCount; i2++) {
					int expBonus = getTotalBonus(i2, 24);
					for (int i3 = 0; i3 < enemyCount; i3++) {
						int current = experience[i2];
						short heroLevel = FieldScene.heroLevels[characterIDList[i2]];
						int enemyLevel = enemyStats[i3 << 1][0];
						int baseExp = computeStat(8, enemyStats[i3 << 1][0], 0);
						// Per enemy, the base exp loses 10% per level the hero is above the enemy,
						// floored at 5% of base and at 1. For example, base 200 at +2 levels gives
						// 160, and at +20 levels gives 10.
						int scaled = baseExp - (heroLevel - enemyLevel) * 10 * baseExp / 100;
						int gained = scaled > baseExp * 5 / 100 ? scaled : baseExp * 5 / 100;
						experience[i2] = current + (gained > 1 ? gained : 1);
					}
					experience[i2] /= playerCount;
					rewards[i2] = experience[i2] * (expBonus + 100) / 100;
					goldBonus += getTotalBonus(i2, 25);
				}
				for (int i2 = 0; i2 < enemyCount; i2++) {
					// Per enemy, (5 + 2*level) >> 1 gold; level 10 gives 12, before the summed
					// gold bonus percentage is applied.
					rewards[playerCount] += (5 + enemyStats[i2 << 1][0] * 2 >> 1) * (goldBonus + 100) / 100;
				}
				int slot = playerCount + 1;
				for (int i3 = 0; i3 < enemyCount; i3++) {
					if (dropSlots[i3] != -1) {
						rewards[slot + 1] = enemyStats[i3 << 1][14 + dropSlots[i3] % 4];
						rewards[slot] = 1;
						slot += 2;
					}
				}
				break;
			}
			// Enters command collection, starts the round, picks the music track by battle type,
			// and unpauses the clock; a true checkDefeat ends this update early.
			case 26:
				setState(-1);
				startRound();
				if (Options.bossBattle) {
					GameScreen.getMediaStore().playTrack(0, 1);
				} else {
					GameScreen.getMediaStore().playTrack(1, 1);
				}
				System.gc();
				Clock.paused = false;
				if (checkDefeat()) {
					return;
				}
				break;
			default:
				break;
			}
			break;
		case 15:
			advanceTurn();
			break;
		case 17:
			// Input 196640 or a bottom-left touch confirms only while the prompt is hidden;
			// otherwise only cancel is checked, which returns to returnState.
			if (!isHeld(196640) && !inRect(0, getScreenHeight() - 30, 30, 30) || confirmSprite.isVisible()) {
				if (!isHeld(262144) && !inRect(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
					break;
				}
				setState(returnState);
				break;
			}
			// With item 807 in stock, the prompt is shown. With none, a locked purchase screen
			// gives a dialog, and an unlocked one opens in mode -7.
			if (FieldScene.sumItemCount(807, -1) > 0) {
				showFinisher();
				confirmSprite.setFrame((short) 0, (byte) -1, true);
				confirmSprite.setVisible(true);
				break;
			}
			if (!PurchaseScreen.isUnlocked(0)) {
				DialogView.getInstance().showDialog((byte) 3, "物品不足");
				DialogView.getInstance().attach(getInstance());
				break;
			}
			PurchaseScreen.setMode(-7);
			break;
		case 18:
			startRound();
			break;
		default:
			break;
		}
		// Reached by every update that did not return early.
		updateDrawQueue();
	}

}
