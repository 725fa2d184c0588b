// 战斗场景：行动结算、伤害与回复计算、战斗结果处理
public final class PlayerInfo extends BaseCanvas implements Actionable {
	public static int battleCounter = 0;
	private int[] actionOrder;
	private int[] activeUnits;
	
	private short fleeCount = 0;
	private boolean active = false;
	
	private boolean initialized = false;
	private int selectedIndex = -1;
	/**
	 * fillRow is evaluated after attackModes during field initialization, so it holds 5 - 1 = 4.
	 * It must stay declared below attackModes, because Java rejects a forward reference in a field
	 * initializer.
	 */
	private short[] attackModes = { 0, 2, 3, 2, 1 };
	private byte fillRow = (byte) (attackModes.length - 1);
	private int[] animFrames = { 82, 83, 84, 85, 86 };
	private int scrollOffset = 0;
	private boolean canSkip = false;
		
	/**
	 * The second message is built from GameData.itemInfo[8][7][0] when the instance is
	 * constructed, so that table must already be filled by then.
	 */
	private String[] breakMessages = {
		"\u7834",
		new StringBuffer().append("\u9700\u8981\u6d88\u8017").append(GameData.itemInfo[8][7][0]).append("x1").toString(),
		"\u662f\u5426\u4f7f\u7528?"
	};
	private String[] labels;
	/**
	 * Row k holds k + 1 pairs of values, so any lookup into a row needs a pair index no greater
	 * than that row's index.
	 */
	private final short[][][] damageTable = { 
			{ { 92, -5 } }, 
			{ { 88, -38 }, { 90, 46 } }, 
			{ { 80, -57 }, { 92, 5 }, { 95, 56 } }, 
			{ { 78, -67 }, { 85, -30 }, { 90, 9 }, { 82, 47 } }, 
			{ { 87, -35 }, { 95, -6 }, { 75, 16 }, { 80, 42 }, { 77, 72 } },
	};
	
	private final short[][] positionTable = { { 45, 60 }, { 37, 85 }, { 45, 150 }, { 65, 135 }, { 55, 145 }, { 143, 88 }, { 130, 105 }, { 132, 160 }, { 125, 105 }, { 140, 135 } };
	/**
	 * performAction switches on this value and acts only on 0, 1, 2, 3, 5 and 6. For the initial
	 * -100, or any other value, the amount stays 0 and that zero is still written to the display
	 * queue.
	 */
	private int actionMode = -100;
	/**
	 * 当前状态
	 * 7:执行，11:战斗胜利，12:战斗失败
	 */
	public static byte currentState = 14;
	/**
	 * setState overwrites this with the outgoing currentState on every call, so it always holds
	 * the state that was active just before the latest change.
	 */
	private static byte returnState = 14;
	
	private int[] unitIds; // 玩家角色ID数组
	private int[] enemyIds; // 敌人编号
	/**
	 * Each enemy has a flat array of pairs. The even slot holds an effect id and the odd slot its
	 * partner value, and -1 marks an empty pair. Ids above 99 are looked up in
	 * GameData.extraEffects, and the rest in GameData.effects, both by id % 100.
	 */
	private int[][] enemyActions;			
	private Sprite[] units;
	private Sprite[] enemies;
	private Sprite cursor = new Sprite();
	private Sprite cursorSprite;
	private Sprite[] effectSprites = new Sprite[60];
	private Sprite[] actionSprites = new Sprite[10];
	/**
	 * This is a ring index over the ten queue rows. The same slot number also selects the matching
	 * entries in actionSprites and bannerSprites, so all three stay aligned.
	 */
	private int queueIndex = 0;
	// 数值显示队列：[0]显示计时，[1]数值，[2][3]显示位置对应的单位，[4]是否暴击
	private int[][] actionQueue = new int[10][5];
	private Sprite[] bannerSprites = new Sprite[10];
	private int playerCount;
	
	/**
	 * In each row, [0] is the acting unit's slot, with players first and enemies after
	 * playerCount. [1] is the action kind that setState(7) names (4, 5/7, 6 or 8), and [2] is the
	 * skill id.
	 */
	private int[][] actionSequence;
	private int currentActionIndex = 0;
	
	/**
	 * Each enemy uses two rows. Row e*2 holds current values and row e*2+1 holds their caps; for
	 * example, column 1 (HP) is clamped to the value in the row below it. Columns 7 and 8 of the
	 * current row are read as accuracy and critical chance.
	 */
	private int[][] enemyStats; // 怪物数据
	private String battleResult;
	private boolean battleStarted = false;
	
	// 设置当前状态，并处理进入该状态时的逻辑
	private void setState(int newState) {
		// Entry work runs first, and currentState is switched only after the switch finishes. This
		// lets each case still see the old currentState while it runs.
		switch (newState) {
		case 0:
			switch (cursorSprite.animator.tickAnimation()) {
			case 5:
				updateItemLabel();
				break;
			case 6:
				updateTargetLabel();
				break;
			default:
				break;
			}
			break;
		case 1:
			updateSkillLabel();
			break;
		case 2:
			switch (cursorSprite.animator.tickAnimation()) {
			case 4:
			case 6:
				updateEnemyLabel();
				break;
			case 5:
				updateEnemyLabel();
				break;
			default:
				break;
			}
			break;
		case 7:
			StringBuffer result = new StringBuffer();
			// An enemy's own index is its slot minus playerCount. For example, with three players,
			// actor slot 4 is enemy 1.
			if (isPlayerSide(actionSequence[currentActionIndex][0])) {
				// 玩家名字
				result.append(FieldScene.labels[unitIds[actionSequence[currentActionIndex][0]]]);
			} else {
				// In challenge mode the name is indexed by the enemy's position directly, not
				// through enemyIds.
				if (Options.challengeMode) {
					result.append(GameData.challengeEnemyNames[actionSequence[currentActionIndex][0] - playerCount]);
				} else {
					// 怪物名字
					result.append(GameData.enemyNames[enemyIds[actionSequence[currentActionIndex][0] - playerCount]]);
				}
			}
			switch (actionSequence[currentActionIndex][1]) {
			case 4:
				result.append("普通攻击");
				break;
			case 5:
			case 7:
				result.append(new StringBuffer().append(":").append(GameData.skillNames[actionSequence[currentActionIndex][2]][0]).toString());
				break;
			case 6:
				result.append("使用物品");
				break;
			case 8:
				result.append("施放“破”");
				break;
			default:
				break;
			}
			battleResult = result.toString();
			break;
		case 11:
			// 胜利
			for (int j = 0; j < playerCount; ++j) {
				// 玩家HP、MP按加成恢复
				int hpRegen = getTotalBonus(j, 29);
				int mpRegen = getTotalBonus(j, 30);
				FieldScene.currentStats[unitIds[j]][0] += FieldScene.maxStats[unitIds[j]][0] * hpRegen / 100;
				if (FieldScene.currentStats[unitIds[j]][0] > FieldScene.maxStats[unitIds[j]][0]) {
					FieldScene.currentStats[unitIds[j]][0] = FieldScene.maxStats[unitIds[j]][0];
				}
				FieldScene.currentStats[unitIds[j]][1] += FieldScene.maxStats[unitIds[j]][1] * mpRegen / 100;
				if (FieldScene.currentStats[unitIds[j]][1] > FieldScene.maxStats[unitIds[j]][1]) {
					FieldScene.currentStats[unitIds[j]][1] = FieldScene.maxStats[unitIds[j]][1];
				}
			}
			if (!Options.challengeMode) {
				for (int k = 0; k < enemyIds.length; ++k) {
					int enemyId = enemyIds[k];
					for (int q = 0; q < GameData.quests.length; ++q) {
						// 击败指定敌人的任务计数
						if (!Options.challengeMode && GameData.quests[q][0] == 2 && GameData.quests[q][3] == 2 && GameData.quests[q][4] == enemyId) {
							++GameData.quests[q][1];
							if (GameData.quests[q][1] >= GameData.quests[q][5]) {
								GameData.quests[q][1] = GameData.quests[q][5];
								DialogView.getInstance().showPair("完成任务", GameData.questTitles[q][0]);
								DialogView.getInstance().attach(getInstance());
								FieldScene.setQuestState(q, 1);
								GameScreen.getInstance();
								GameScreen.applyScenePlacements();
							}
						}
					}
				}
			}
			// The victory dialog is attached after any quest-completion dialogs raised in the loop
			// above.
			DialogView.getInstance().showDialog((byte) 3, "战斗胜利");
			DialogView.getInstance().attach(getInstance());
			decayEquipment();
			battleResult = "战斗胜利";
			break;
		case 12:
			// 战斗失败
			if (Options.scriptedBattle) {
				DialogView.getInstance().showDialog((byte) 3, "战斗失败");
				DialogView.getInstance().attach(getInstance());
				decayEquipment();
			}
			battleResult = "战斗失败";
			break;
		default:
			break;
		}
		returnState = currentState;
		currentState = (byte) newState;
	}
	
	// 结算一次行动；skillId 为 -1 时表示普通攻击，onOther 为 true 时效果显示在 otherIndex 上
	private void performAction(int playerIndex, int otherIndex, boolean onOther, int skillId) {
		// Skills 13 and 79 end in an empty case and do nothing here. Skills 63, 64 and 76 clear
		// with argument 1 on the target side. Skills 66, 67 and 77 swap the two clear calls and
		// pass 0.
		battleStarted = true;
		scrollOffset = 10;
		switch (skillId) {
		case 13:
		case 79:
			break;
		case 63:
		case 64:
			if (onOther) {
				clearBuffs(otherIndex, 1, -1);
			} else {
				clearEnemyBuffs(playerIndex, 1, -1);
			}
			break;
		case 66:
		case 67:
			if (onOther) {
				clearEnemyBuffs(otherIndex, 0, -1);
			} else {
				clearBuffs(playerIndex, 0, -1);
			}
			break;
		case 76:
			if (onOther) {
				clearBuffs(otherIndex, 1, -1);
			} else {
				clearEnemyBuffs(playerIndex, 1, -1);
			}
			break;
		case 77:
			if (onOther) {
				clearEnemyBuffs(otherIndex, 0, -1);
			} else {
				clearBuffs(playerIndex, 0, -1);
			}
			break;
		default:
			int spriteX;
			int spriteY;
			// The position is read from the affected unit before any damage is applied, so the hit
			// sprite below is placed on that unit.
			if (onOther) {
				spriteX = units[otherIndex].getX();
				spriteY = units[otherIndex].getY();
				// Only normal attacks and skills with a positive column 1 play the hit frame.
				// Healing skills and skills with no value do not.
				if (skillId == -1 || GameData.skills[skillId][1] > 0) {
					units[otherIndex].setFrame((short) 2, (byte) -1, true);
				}
			} else {
				spriteX = units[playerIndex].getX();
				spriteY = units[playerIndex].getY();
				if (skillId == -1 || GameData.skills[skillId][1] > 0) {
					setUnitFrame(playerIndex, (short) 2);
				}
			}
			// A column-1 value of 0 means the skill has no number; column 11 is its trigger chance
			// in percent. For example, 30 fires on rolls 0 to 29.
			if (skillId != -1 && GameData.skills[skillId][1] == 0) {
				// 无数值的技能，按触发率附加效果
				if (GameData.skills[skillId][11] > GameUtils.randomInRange(0, 99)) {
					// Column 0 chooses the side passed to tryUseItem. Type 2 keeps onOther, and
					// type 3 inverts it.
					switch (GameData.skills[skillId][0]) {
					case 2:
						tryUseItem(onOther, onOther ? otherIndex : playerIndex, skillId);
						break;
					case 3:
						tryUseItem(!onOther, onOther ? otherIndex : playerIndex, skillId);
						break;
					default:
						break;
					}
				}
			} else {
				int amount = 0;
				switch (actionMode) {
				case 0:
					// 玩家普通攻击
					if (isUnitDown(otherIndex, -1)) {
						amount = -1;
						break;
					}
					// rollHit returns true on a miss, so the recorded amount is 0.
					if (rollHit(playerIndex, otherIndex, true)) {
						// miss
						amount = 0;
						break;
					}
					amount = calcDamage(playerIndex, otherIndex, skillId);
					reduceUnitHp(otherIndex, amount, false);
					// Drain is a percentage of the damage dealt. For example, 200 damage with
					// bonus 10 returns 20 HP, and that is queued as -20.
					int hpDrain = amount * getTotalBonus(playerIndex, 34) / 100;
					int mpDrain = amount * getTotalBonus(playerIndex, 35) / 100;
					// 吸血
					FieldScene.currentStats[unitIds[playerIndex]][0] += hpDrain;
					addQueueEntry(playerIndex, -hpDrain);
					if (FieldScene.currentStats[unitIds[playerIndex]][0] > FieldScene.maxStats[unitIds[playerIndex]][0]) {
						FieldScene.currentStats[unitIds[playerIndex]][0] = FieldScene.maxStats[unitIds[playerIndex]][0];
					}
					// 吸蓝
					FieldScene.currentStats[unitIds[playerIndex]][1] += mpDrain;
					addQueueEntry(playerIndex, -mpDrain);
					if (FieldScene.currentStats[unitIds[playerIndex]][1] > FieldScene.maxStats[unitIds[playerIndex]][1]) {
						FieldScene.currentStats[unitIds[playerIndex]][1] = FieldScene.maxStats[unitIds[playerIndex]][1];
					}
					break;
				case 1:
					// 玩家技能
					if (isUnitDown(otherIndex, skillId)) {
						amount = -1;
						break;
					}
					// A negative column 1 marks a healing skill. healUnit takes the absolute
					// value, so the sign of -amount does not change the heal.
					if (GameData.skills[skillId][1] < 0) {
						amount = calcSkillBonus(playerIndex, otherIndex, skillId);
						healUnit(otherIndex, -amount);
					} else if (GameData.skills[skillId][1] > 0) {
						amount = calcDamage(playerIndex, otherIndex, actionSequence[currentActionIndex][2]);
						reduceUnitHp(otherIndex, amount, false);
					}
					if (GameUtils.randomInRange(0, 99) < GameData.skills[actionSequence[currentActionIndex][2]][11]) {
						tryUseItem(GameData.skills[skillId][1] < 0, otherIndex, actionSequence[currentActionIndex][2]);
					}
					break;
				case 2:
					// 敌人普通攻击
					if (isUnitDown(playerIndex, -1)) {
						// A target that is down still loses effect 105 before the attack is
						// dropped.
						if (getTotalBonus(playerIndex, 105) > 0) {
							removeDebuffs(playerIndex, 105);
						}
						amount = -1;
						break;
					}
					// In scripted battles a failed hit roll is ignored, so every enemy normal
					// attack lands.
					if (rollHit(playerIndex, otherIndex, false) && !Options.scriptedBattle) {
						amount = 0;
						break;
					}
					amount = attackTarget(playerIndex, otherIndex, -1);
					applyDamage(playerIndex, amount);
					break;
				case 3:
					// 敌人技能
					if (isUnitDown(GameData.skills[skillId][1] < 0 ? otherIndex : playerIndex, skillId)) {
						amount = -1;
						break;
					}
					if (GameData.skills[skillId][1] < 0) {
						// 敌方单位回复HP
						int heal = enemyStats[(otherIndex - playerCount << 1) + 1][1] * GameData.skills[skillId][1] / 100 + 100;
						if (GameUtils.randomInRange(0, 99) < enemyStats[otherIndex - playerCount << 1][8]) {
							actionQueue[queueIndex][4] = 1;
						} else {
							actionQueue[queueIndex][4] = 0;
						}
						amount = heal + heal * (actionQueue[queueIndex][4] == 1 ? 40 : 0) / 100;
						enemyStats[otherIndex - playerCount << 1][1] += Math.abs(amount);
						if (enemyStats[otherIndex - playerCount << 1][1] > enemyStats[(otherIndex - playerCount << 1) + 1][1]) {
							enemyStats[otherIndex - playerCount << 1][1] = enemyStats[(otherIndex - playerCount << 1) + 1][1];
						}
						break;
					}
					if (GameData.skills[skillId][1] > 0) {
						amount = attackTarget(playerIndex, otherIndex, actionSequence[currentActionIndex][2]);
						applyDamage(playerIndex, amount);
						if (GameUtils.randomInRange(0, 99) < GameData.skills[actionSequence[currentActionIndex][2]][11]) {
							tryUseItem(GameData.skills[skillId][1] > 0, playerIndex, actionSequence[currentActionIndex][2]);
						}
					}
					break;
				case 5:
					// 数值按士气系数缩放
					if (isUnitDown(GameData.skills[skillId][1] < 0 ? playerIndex : otherIndex, skillId)) {
						amount = -1;
						break;
					}
					if (GameData.skills[skillId][1] < 0) {
						int bonus = calcSkillBonus(playerIndex, otherIndex, skillId);
						// The morale factor is a percentage. For example, a bonus of 300 with
						// factor 120 gives 360.
						amount = bonus * getMoraleFactor(Altar.moraleLevels[FieldScene.equipped[unitIds[playerIndex]]]) / 100;
						healUnit(playerIndex, -amount);
					} else if (GameData.skills[skillId][1] > 0) {
						int damage = calcDamage(playerIndex, otherIndex, skillId);
						amount = damage * getMoraleFactor(Altar.moraleLevels[FieldScene.equipped[unitIds[playerIndex]]]) / 100;
						reduceUnitHp(otherIndex, amount, false);
					}
					if (GameUtils.randomInRange(0, 99) < GameData.skills[skillId][11]) {
						tryUseItem(GameData.skills[skillId][1] < 0, otherIndex, skillId);
					}
					break;
				case 6:
					// 直接扣除目标当前全部HP
					amount = enemyStats[otherIndex - playerCount << 1][1];
					reduceUnitHp(otherIndex, amount, false);
					break;
				default:
					break;
				}
				// 存入显示队列，由动画部分读取
				actionQueue[queueIndex][0] = 10;
				actionQueue[queueIndex][1] = amount;
				actionQueue[queueIndex][2] = onOther ? otherIndex : playerIndex;
				actionQueue[queueIndex][3] = onOther ? otherIndex : playerIndex;
			}
			// The sprite is placed in the current slot before queueIndex advances, so it pairs
			// with the queue entry just written.
			if (skillId == -1 || GameData.skills[skillId][1] > 0) {
				actionSprites[queueIndex].setX(spriteX);
				actionSprites[queueIndex].setY(spriteY + 10);
				actionSprites[queueIndex].setFrame((short) 1, (byte) -1, true);
				actionSprites[queueIndex].setVisible(true);
			}
			++queueIndex;
			if (queueIndex >= 10) {
				queueIndex = 0;
			}
			break;
		}
	}

	/**
	 * This queues a secondary figure, such as drain or recoil, in its own slot and always clears
	 * that slot's critical flag. A value of 0 still resets scrollOffset, but it adds no entry and
	 * does not advance the ring.
	 */
	private void addQueueEntry(int unitIdx, int pending) {
		scrollOffset = 10;
		if (pending == 0) {
			return;
		}
		actionQueue[queueIndex][0] = 10;
		actionQueue[queueIndex][1] = pending;
		actionQueue[queueIndex][2] = unitIdx;
		actionQueue[queueIndex][3] = unitIdx;
		actionQueue[queueIndex][4] = 0;
		++queueIndex;
		if (queueIndex >= 10) {
			queueIndex = 0;
		}
	}

	// 返回true则miss
	private boolean rollHit(int index1, int index2, boolean p) {
		// The check is a miss when the roll is at or above accuracy minus evasion. For example,
		// accuracy 90 and evasion 15 hit only on rolls 0 to 74.
		int accuracy = 100;
		int evasion;
		if (p) {
			evasion = getTotalBonus(index1, 112);
		} else {
			accuracy = enemyStats[index2 - playerCount << 1][7];
			evasion = sumEffect(index2 - playerCount, 112);
		}
		return GameUtils.randomInRange(0, 99) >= accuracy - evasion ? true : false;
	}

	// 玩家对敌人造成的伤害
	private int calcDamage(int playerIndex, int enemyIndex, int skillId) {
		// Type 5 (normal attack) pits player column 3 against enemy column 3, and it uses effects
		// 48 and 100 on the enemy. Every other type uses column 5 on both sides, adds attack
		// effect 47, and reads 49 and 101.
		int skillType = getSkillType(skillId);
		int attack = FieldScene.maxStats[unitIds[playerIndex]][skillType == 5 ? 3 : 5];
		int typeBonus = 0;
		int attackBonus = 0;
		int defenseBonus;
		int resistBonus;
		if (skillType == 5) {
			typeBonus = getTotalBonus(playerIndex, skillType + 0);
			defenseBonus = sumEffect(enemyIndex - playerCount, 48);
			resistBonus = sumEffect(enemyIndex - playerCount, 100);
		} else {
			if (skillType != -1) {
				typeBonus = getTotalBonus(playerIndex, skillType + 0);
			}
			attackBonus = getTotalBonus(playerIndex, 47);
			defenseBonus = sumEffect(enemyIndex - playerCount, 49);
			resistBonus = sumEffect(enemyIndex - playerCount, 101);
		}
		int defense = enemyStats[enemyIndex - playerCount << 1][skillType == 5 ? 3 : 5];
		// Because the test is <=, a critical chance of 10 succeeds on 11 of the rolls from 0 to
		// 99.
		if (GameUtils.randomInRange(0, 99) <= FieldScene.maxStats[unitIds[playerIndex]][7]) {
			// 暴击
			bannerSprites[queueIndex].setVisible(true);
			bannerSprites[queueIndex].setFrame((short) 0, (byte) -1, true);
			bannerSprites[queueIndex].setPosition(units[enemyIndex].getX(), units[enemyIndex].getY());
			actionQueue[queueIndex][4] = 1;
		} else {
			actionQueue[queueIndex][4] = 0;
		}
		// The result is scaled by 100 plus a roll from -10 to 10. For example, 200 with a roll of
		// -10 becomes 180; anything at or below 0 is raised to 1.
		int damage = computeDamage(attack, defense, skillId == -1 ? 100 : (int) GameData.skills[skillId][1],
				actionQueue[queueIndex][4] == 1, defenseBonus, typeBonus, attackBonus, resistBonus)
				* (100 + GameUtils.randomInRange(-10, 10)) / 100;
		if (damage <= 0) {
			damage = 1;
		}
		int recoil;
		if (skillType == 5) {
			// Recoil is a percentage of the damage dealt. It is queued and then subtracted from
			// the attacker through applyDamage.
			recoil = damage * getTotalBonus(playerIndex, 102) / 100;
		} else {
			recoil = damage * getTotalBonus(playerIndex, 103) / 100;
		}
		addQueueEntry(playerIndex, recoil);
		applyDamage(playerIndex, recoil);
		return damage;
	}

	// 技能回复量
	private int calcSkillBonus(int casterIndex, int targetIndex, int skillId) {
		// The heal is the caster's column 5 times the skill percentage, plus 40 more points on a
		// critical, then plus 100. For example, column 5 at 150 with column 1 at -50 gives 175, or
		// 235 on a critical.
		if (GameUtils.randomInRange(0, 99) < FieldScene.maxStats[unitIds[casterIndex]][7]) {
			bannerSprites[queueIndex].setVisible(true);
			bannerSprites[queueIndex].setFrame((short) 0, (byte) -1, true);
			bannerSprites[queueIndex].setPosition(units[targetIndex].getX(), units[targetIndex].getY());
			actionQueue[queueIndex][4] = 1;
		} else {
			actionQueue[queueIndex][4] = 0;
		}

		int heal = FieldScene.maxStats[unitIds[casterIndex]][5] * (-GameData.skills[skillId][1] + (actionQueue[queueIndex][4] == 0 ? 0 : 40)) / 100 + 100;
		return heal;
	}

	// 敌人对玩家造成的伤害
	private int attackTarget(int playerIndex, int enemyIndex, int skillId) {
		// In a scripted battle where fleeCount has reached 3, the hit equals the target's maximum
		// HP and is never a critical.
		if (Options.scriptedBattle && fleeCount >= 3) {
			actionQueue[queueIndex][4] = 0;
			return FieldScene.maxStats[unitIds[playerIndex]][0];
		}

		int skillType = getSkillType(skillId);
		// Enemy attack comes from column 2 for skill type 0 and column 4 otherwise. The player's
		// defense comes from column 4 or column 6 in the same way, so a normal attack (type 5)
		// uses columns 4 and 6.
		int attack = enemyStats[enemyIndex - playerCount << 1][skillType == 0 ? 2 : 4];
		int typeBonus = 0;
		int attackBonus = 0;
		int defenseBonus;
		int resistBonus;
		if (skillType == 5) {
			typeBonus = sumEffect(enemyIndex - playerCount, skillType + 0);
			defenseBonus = getTotalBonus(playerIndex, 48);
			resistBonus = getTotalBonus(playerIndex, 100);
		} else {
			if (skillType != -1) {
				typeBonus = sumEffect(enemyIndex - playerCount, skillType + 0);
			}
			attackBonus = sumEffect(enemyIndex - playerCount, 47);
			defenseBonus = getTotalBonus(playerIndex, 49);
			resistBonus = getTotalBonus(playerIndex, 101);
		}
		
		// The enemy's critical chance is its column 8 plus the summed effect 20.
		if (GameUtils.randomInRange(0, 99) < enemyStats[enemyIndex - playerCount << 1][8] + sumEffect(enemyIndex - playerCount, 20)) {
			// 暴击
			actionQueue[queueIndex][4] = 1;
			bannerSprites[queueIndex].setVisible(true);
			bannerSprites[queueIndex].setFrame((short) 0, (byte) -1, true);
			bannerSprites[queueIndex].setPosition(units[playerIndex].getX(), units[playerIndex].getY());
		} else {
			actionQueue[queueIndex][4] = 0;
		}
		
		int damage = computeDamage(attack, FieldScene.maxStats[unitIds[playerIndex]][skillType == 0 ? 4 : 6],
				skillId == -1 ? 100 : (int) GameData.skills[skillId][1], actionQueue[queueIndex][4] == 1,
				defenseBonus, typeBonus, attackBonus, resistBonus) * (100 + GameUtils.randomInRange(-10, 10)) / 100;
		if (damage <= 0) {
			damage = 1;
		}
		int recoil;
		if (skillType == 5) {
			recoil = damage * sumEffect(enemyIndex - playerCount, 102) / 100;
		} else {
			recoil = damage * sumEffect(enemyIndex - playerCount, 103) / 100;
		}
		addQueueEntry(enemyIndex, recoil);
		// Recoil is applied to the enemy with fromRecoil set to true, so it never strips effect
		// 105.
		reduceUnitHp(enemyIndex, recoil, true);
		return damage;
	}

	private static int getSkillType(int id) {
		// An id of -1 is a normal attack and maps to type 5; any other id reads column 9 of its
		// skill row.
		if (id == -1) { // 普通攻击
			return 5;
		}
		return GameData.skills[id][9];
	}

	// 玩家减血
	private void applyDamage(int unitIndex, int amount) {
		int gain;

		if (amount == 0) {
			return;
		}
		// A player already at 0 HP gains nothing and takes no further damage.
		if (FieldScene.currentStats[unitIds[unitIndex]][0] == 0) {
			return;
		}
		// Column 2 grows in proportion to the share of current HP that is lost. For example, 30
		// damage at 300 HP adds 30 * 50 / 300 = 5, a lethal hit adds 50, the minimum gain is 1,
		// and the total is capped at the maximum.
		if (amount >= FieldScene.currentStats[unitIds[unitIndex]][0]) {
			gain = 50;
		} else {
			gain = amount * 50 / FieldScene.currentStats[unitIds[unitIndex]][0];
		}
		FieldScene.currentStats[unitIds[unitIndex]][2] += gain > 1 ? gain : 1;
		if (FieldScene.currentStats[unitIds[unitIndex]][2] > FieldScene.maxStats[unitIds[unitIndex]][2]) {
			FieldScene.currentStats[unitIds[unitIndex]][2] = FieldScene.maxStats[unitIds[unitIndex]][2];
		}
		if (getTotalBonus(unitIndex, 105) > 0 && amount > 0) {
			removeDebuffs(unitIndex, 105);
		}
		// Effect 39 leaves the unit at 1 HP when its HP is at least 15% of max and the hit exceeds
		// its HP. For example, max 1000, HP 200 and a hit of 500 leave 1 HP. A hit exactly equal
		// to the current HP still brings it to 0.
		if (getTotalBonus(unitIndex, 39) > 0
				&& FieldScene.currentStats[unitIds[unitIndex]][0] >= FieldScene.maxStats[unitIds[unitIndex]][0] * 15 / 100
				&& FieldScene.currentStats[unitIds[unitIndex]][0] < amount) { // 不屈
			FieldScene.currentStats[unitIds[unitIndex]][0] = 1;
			return;
		}
		FieldScene.currentStats[unitIds[unitIndex]][0] -= amount;
		if (FieldScene.currentStats[unitIds[unitIndex]][0] <= 0) {
			FieldScene.currentStats[unitIds[unitIndex]][0] = 0;
		}
	}

	// 敌人减血
	private void reduceUnitHp(int unitIndex, int amount, boolean fromRecoil) {
		if (amount == 0) {
			return;
		}
		// Each pair whose effect row has column 0 equal to 105 is blanked to -1, and compactBuffs
		// then runs on the array. Recoil skips this step.
		if (sumEffect(unitIndex - playerCount, 105) > 0 && amount > 0 && !fromRecoil) {
			// 受到伤害时移除效果105
			for (int j = 0; j < enemyActions[unitIndex - playerCount].length >> 1; ++j) {
				if (enemyActions[unitIndex - playerCount][j << 1] != -1 && (enemyActions[unitIndex - playerCount][j << 1] > 99
						? GameData.extraEffects[enemyActions[unitIndex - playerCount][j << 1] % 100][0]
								: GameData.effects[enemyActions[unitIndex - playerCount][j << 1] % 100][0]) == 105) {
					enemyActions[unitIndex - playerCount][j << 1] = -1;
					enemyActions[unitIndex - playerCount][(j << 1) + 1] = -1;
				}
			}
			compactBuffs(enemyActions[unitIndex - playerCount]);
		}
		// Enemies get the same rule as players: at 15% of max HP or above, a hit larger than
		// current HP leaves 1 HP.
		if (sumEffect(unitIndex - playerCount, 39) > 0 && enemyStats[unitIndex - playerCount << 1][1] >= enemyStats[(unitIndex - playerCount << 1) + 1][1] * 15 / 100 && enemyStats[unitIndex - playerCount << 1][1] < amount) {
			enemyStats[unitIndex - playerCount << 1][1] = 1; // 不屈
			return;
		}
		enemyStats[unitIndex - playerCount << 1][1] -= amount;
		// In a scripted battle, overshooting below zero leaves the enemy at 1 HP, while landing on
		// exactly 0 still leaves 0. Outside scripted battles, negative HP is raised to 0.
		if (Options.scriptedBattle) {
			if (enemyStats[unitIndex - playerCount << 1][1] < 0) {
				enemyStats[unitIndex - playerCount << 1][1] = 1;
			}
		} else if (enemyStats[unitIndex - playerCount << 1][1] < 0) {
			enemyStats[unitIndex - playerCount << 1][1] = 0;
		}
	}

	private void healUnit(int unitIndex, int amount) {
		// The absolute value makes the sign of amount irrelevant; the result is capped at the
		// unit's maximum HP.
		FieldScene.currentStats[unitIds[unitIndex]][0] += Math.abs(amount);
		if (FieldScene.currentStats[unitIds[unitIndex]][0] > FieldScene.maxStats[unitIds[unitIndex]][0]) {
			FieldScene.currentStats[unitIds[unitIndex]][0] = FieldScene.maxStats[unitIds[unitIndex]][0];
		}
	}

}
