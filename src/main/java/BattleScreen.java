/*
 * Runs the turn-based battle screen. It keeps sprite layers, action rows and buff lists for the
 * player units (indices below playerCount) and the enemies (indices from playerCount up), and it
 * switches screen states as actions are picked and resolved. Enemy i's current stats sit at
 * enemyStats[i<<1] and its maximum stats at (i<<1)+1, and every method here indexes them that way.
 * buildActionQueue fills unitRow with weapon-triggered actions, computeSpeeds ranks units by
 * speed, and SkillPreRound ticks buffs before checking whether either side is wiped out. Rewards,
 * gold loss and the return to the world scene go through vicPartySet and BattleOver.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseScreen implements DialogCallback {

	public static int mode = 0;
	/**
	 * Scanned by getUnitsJobNum, which counts the entries equal to a given value.
	 */
	private int[] actionOrderArr;
	private int[] turnOrder;
	private boolean isProcessing = false;
	private boolean performChecks = false;
	private byte actionPhase = 4;
	private short[] rightBarFlags = new short[5];
	private byte viewScrollSpeed = (byte)(menuItems.length - 1);
	private int[] suggestionTypes = new int[]{82, 83, 84, 85, 86};
	private int rollIdx = 0;
	private boolean selectedSkillState = false;
	/**
	 * Three display lines whose middle line embeds the name in itemTexts[8][7], read when the
	 * screen object is built, so that item text must already be loaded.
	 */
	private String[] breakPrompt = new String[]{"破", "需要消耗" + GameData.itemTexts[8][7][0] + "x1", "是否使用?"};
	/**
	 * Assigned to currentPrompt by isAllDead when the whole party has fallen and revive is
	 * allowed.
	 */
	private String[] revivePrompt = new String[]{"全体阵亡", "满血复活需要消耗" + GameData.itemTexts[8][23][0] + "x1", "是否使用?"};
	private String[] currentPrompt;
	/**
	 * Five groups of short pairs, where group n holds n+1 pairs.
	 */
	private final short[][][] weather = new short[][][]{{{92, -5}}, {{88, -38}, {90, 46}}, {{80, -57}, {92, 5}, {95, 56}}, {{78, -67}, {85, -30}, {90, 9}, {82, 47}}, {{87, -35}, {95, -6}, {75, 16}, {80, 42}, {77, 72}}};
	private final short[][] roundStarts = new short[][]{{45, 60}, {37, 85}, {45, 150}, {65, 135}, {55, 145}, {143, 88}, {130, 105}, {132, 160}, {125, 105}, {140, 135}};
	private static byte defaultLimit = 14;
	private int[] unitCount;
	private int[] enemyTypes;
	/**
	 * Per-player buff list stored as flat pairs [id, turns left], where id -1 marks an empty slot;
	 * SkillPreRound counts down the turns of ids below 100.
	 */
	private int[][] positions;
	/**
	 * Same pair layout as positions, but indexed by enemy number (unit index minus playerCount).
	 */
	private int[][] enemyBuffs;
	/**
	 * unitSprites uses strip n, underlaySprites strip 2n and overlaySprites strip 2n+1, as set in
	 * setAnimStripPos.
	 */
	private AnimSprite[] unitSprites;
	private AnimSprite[] underlaySprites;
	private AnimSprite[] overlaySprites;
	private AnimSprite actionEffectImg;
	private AnimSprite[] pledgeSprites;
	private short buyerSelectedIndex = 0;
	private AnimSprite cursorSprite;
	private AnimSprite[][] effectSprites;
	private AnimSprite[] particleSprites = new AnimSprite[60];
	private AnimSprite[] buffIcons;
	private Image guillotineImage;
	private Image parchmentImage;
	private Image ResultSoreImg;
	private AnimSprite[] addHPImg = new AnimSprite[10];
	private int playerCount;
	private int enemyCount;
	/**
	 * One row per acting slot: [0] actor, [1] command (7 weapon skill, 4 attack, -1 none), [2]
	 * skill id, [3] target, where -100 means all targets or none chosen yet.
	 */
	private int[][] unitRow;
	/**
	 * Row of unitRow currently being filled; buildActionQueue resets it to 0 after its last
	 * player.
	 */
	private int kIdx = 0;
	/**
	 * Pairs of [unit index, effective speed] filled by computeSpeeds and then sorted.
	 */
	private int[][] unHumanIdxOnly;
	private int[][] enemyStats;
	private int turnCounter;
	/**
	 * -100 means a group selection; otherwise the selected player index shown by optionsMenuC.
	 */
	private int hexDmg = -100;
	/**
	 * -100 means a group selection; otherwise the selected enemy number shown by optionsMenuE.
	 */
	private int subRound = -100;
	private String hintText;
	private int waitRest = 15;
	private int guillotineFlags = waitRest;
	private boolean isGuillotine = false;
	private int atkDropRate = 0;
	/**
	 * Caps the recursion in resolveSummon at three extra rolls.
	 */
	private int summonRolls = 0;

	
	/**
	 * A layer is only reset when its current action differs, so calling this every frame does not
	 * restart the animation. Example: strip 3 gives underlay 6, unit 3 and overlay 7, all with
	 * frame time -2.
	 */
	private void setAnimStripPos(int ArrIdx, short imgStripIdx) {
		if (ArrIdx >= this.playerCount) {
			return;
		}
		if(underlaySprites[ArrIdx].animator.getActionIndex() != (imgStripIdx<<1)) underlaySprites[ArrIdx].setFrame((short)(imgStripIdx<<1), getSDFrametimes(imgStripIdx), true);
		if(unitSprites[ArrIdx].animator.getActionIndex() != imgStripIdx) unitSprites[ArrIdx].setFrame(imgStripIdx, getSDFrametimes(imgStripIdx), true);
		if(this.overlaySprites[ArrIdx].animator.getActionIndex() != (imgStripIdx<<1)+1) this.overlaySprites[ArrIdx].setFrame((short)((imgStripIdx<<1)+1), getSDFrametimes(imgStripIdx), true);
	}
	
	
	/**
	 * All three layers go one pixel below PosY; the pledge sprite is shown 15 px right of and 20
	 * px above the unit only while performChecks is set and a weapon is equipped.
	 */
	private void setAnimStripImgPos(int positionIndex, int PosX, int PosY) {
		if (positionIndex >= this.playerCount) {
			return;
		}
		underlaySprites[positionIndex].setPosition(PosX, PosY + 1);
		unitSprites[positionIndex].setPosition(PosX, PosY + 1);
		this.overlaySprites[positionIndex].setPosition(PosX, PosY + 1);
		if ((PlayerData.equipped[this.unitCount[positionIndex]] != -1) && performChecks) {
			this.pledgeSprites[positionIndex].setFrame((short)0, (byte)-1, true);
			this.pledgeSprites[positionIndex].setPosition(this.unitSprites[positionIndex].getX()+15, this.unitSprites[positionIndex].getY()-20);
		}
	}
	
	
	private void setSDimagesStatus(int BufferIndex, boolean isPlaying) {
		underlaySprites[BufferIndex].setPlaying(isPlaying);
		unitSprites[BufferIndex].setPlaying(isPlaying);
		this.overlaySprites[BufferIndex].setPlaying(isPlaying);
	}
	
	
	/**
	 * Strip 3 gets -2 and every other strip gets -1, passed on as the frame-time argument of
	 * setFrame.
	 */
	private static byte getSDFrametimes(short targetid) {
		
		return (byte)(targetid == (byte)3 ? -2 : -1);
	}
	
	
	/**
	 * Only HP (stat 0) is checked. When no player is above zero it returns true and switches to
	 * state 12; the revive prompt is selected only when revive is not disabled.
	 */
	private boolean isAllDead() {
		boolean isDead = true;
		for (int i = 0; i < this.playerCount; i++) {
			if (PlayerData.currentStats[this.unitCount[i]][0] > 0) {
				isDead = false;
				break;
			}
		}
		if (isDead) {
			this.atkDropRate = 0;
			if (GameState.reviveDisabled) {
				this.setState(12);
			} else {
				this.setState(12);
				this.currentPrompt = revivePrompt;
			}
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Passing true to rerollTier makes each weapon tier above zero drop by one before the stage is
	 * reset. A boss fight then leads to scene 17 and clears the boss flag; any other fight leads
	 * to scene 19.
	 */
	private void BattleOver() {
		for (int i = 0; i < this.playerCount; i++) {
			rerollTier(this.unitCount[i], true);
		}
		resetStage();
		
		if (GameState.isBossBattle) {
			
			SceneManager.changeScene(17);
			GameState.getInstance().endBossBattle();
			GameState.isBossBattle = false;
		} else {
			
			SceneManager.changeScene(19);
		}
		Hud.getInstance().ensureResources();
		WorldScene.getInstance().initSprites();
		WorldScene.getActor().setState(WorldScene.getActor().getState(),1);
	}
	
	
	private void vicPartySet(int DoWhat, int killer, boolean isBossRewards) {
		int subType;
		if (isBossRewards) {
			if (GameState.isBossBattle) {
				subType = 18 + RandomUtil.randomInRange(0, 2);
			} else {
				subType = 14 + RandomUtil.randomInRange(0, 3);
			}
			// The shift binds after the subtraction, so this reads the killer's current-stat row.
			// rewardRate packs two numbers: 1530 gives 15 gold and item chance 30.
			int rewardRate = this.enemyStats[killer-this.playerCount<<1][subType]; 
			int addCash = rewardRate/100;
			int getItemProbability = rewardRate%100;
			RewardDialog.getInstance().applyReward(DoWhat,addCash,getItemProbability,1);
			RewardDialog.getInstance().attach(getInstance());
		} else {
			// Loses 5% of gold, truncated: 1000 gold loses 50, while under 20 gold nothing is
			// lost.
			int addCash = -(PlayerData.getGold()*5/100);
			PlayerData.addGold(addCash);
			RewardDialog.getInstance().showPair("失去金钱", ""+-addCash);
			RewardDialog.getInstance().attach(getInstance());
		}
	}
	
	
	private void resetWeaponDurability() {
		for (int i = 0; i < this.playerCount; i++) {
			if (PlayerData.equipped[this.unitCount[i]] != -1) {
				// Each battle subtracts the weapon's wear value (column 3), and durability is
				// floored at 0.
				Inventory.durability[PlayerData.equipped[this.unitCount[i]]] -= GameData.weaponData[PlayerData.equipped[this.unitCount[i]]][3];
				if (Inventory.durability[PlayerData.equipped[this.unitCount[i]]] < 0)	Inventory.durability[PlayerData.equipped[this.unitCount[i]]] = 0;
			}
		}
	}
	
	
	/**
	 * Returns a percentage: under 30 gives 90, 30 to 69 gives 100, and 70 or more gives 110.
	 */
	private static int getMorale(int hM) {
		int morale = 100;
		
		if (hM < 30) {
			morale = 90;
		} else if (hM >= 30 && hM < 70) {
			morale = 100;
		} else if (hM >= 70) {
			morale = 110;
		}
		
		return morale;
	}
	
	
	/**
	 * Hint text follows the cursor's action index 4 to 8; for index 7 with a weapon equipped it
	 * also names the weapon's skill (weaponData column 4) and shows its description as a tip.
	 */
	private void optionsMenuL() {
		switch (this.cursorSprite.animator.getActionIndex()) {
		case 4: 
			hintText = "普通攻击";
			break;
		case 5: 
			hintText = "技能";
			break;
		case 6: 
			hintText = "物品";
			break;
		case 7: 
			hintText = "星宿技能";
			
			if (PlayerData.equipped[this.unitCount[this.unitRow[this.kIdx][0]]] != -1) {
				int sWID = PlayerData.equipped[this.unitCount[this.unitRow[this.kIdx][0]]];
				int SJID = GameData.weaponData[sWID][4];
				
				hintText = "星宿技能 :"+GameData.skillTexts[SJID][0];
				Hud.showTip(GameData.skillTexts[SJID][0]+":"+GameData.skillTexts[SJID][1]);
			}
			break;
		case 8: 
			hintText = "破";
			break;
		}
	}
	
	
	/**
	 * shopItems stores [skill id, required level] pairs per slot, so slot 2 reads its id at 4 and
	 * its level at 5; slot 8 is the back entry.
	 */
	private void optionsMenuR() {
		if (this.buyerSelectedIndex == 8) {
			this.hintText = "返回";
		} else {
			if (PlayerData.shopItems[this.unitCount[this.unitRow[this.kIdx][0]]][(this.buyerSelectedIndex<<1)+1] <= PlayerData.getLevel(this.unitCount[this.unitRow[this.kIdx][0]])) {
				this.hintText = GameData.skillTexts[PlayerData.shopItems[this.unitCount[this.unitRow[this.kIdx][0]]][this.buyerSelectedIndex<<1]][0]+" 耗魔:"+GameData.skillData[PlayerData.shopItems[this.unitCount[this.unitRow[this.kIdx][0]]][this.buyerSelectedIndex<<1]][8];
			} else {
				this.hintText = "等级不足";
			}
		}
	}
	
	
	private void optionsMenuT() {
		if (this.buyerSelectedIndex == 8) {
			this.hintText = "返回";
		} else {
			this.hintText = GameData.itemTexts[8][this.buyerSelectedIndex][0];
		}
	}
	
	
	private void optionsMenuC() {
		if (this.hexDmg == -100) {
			this.hintText = "群体动作";
			return;
		}
		this.hintText = PlayerData.labels[this.unitCount[this.hexDmg]]+" 等级:"+PlayerData.levels[this.unitCount[this.hexDmg]];
	}
	
	
	private void optionsMenuE() {
		if (this.subRound == -100) {
			this.hintText = "群体动作";
			return;
		}
		if (GameState.isBossBattle) {
			this.hintText = GameData.bossNames[this.subRound]+" 等级:"+this.enemyStats[this.subRound << 1][0];
		} else {
			this.hintText = GameData.enemyNames[this.enemyTypes[this.subRound]]+" 等级:"+this.enemyStats[this.subRound << 1][0];
		}
	}
	
	
	/**
	 * Icons are spaced 25 px apart starting 100 px left of the screen centre; empty slots are
	 * never hit-tested.
	 */
	private boolean isBuffIconTouched(int i) {
		for (int k = 0; k < this.enemyBuffs[i-this.playerCount].length>>1; k++) {
			if (this.enemyBuffs[i-this.playerCount][k<<1] != -1) {
				if (isTouchInRect((getScreenWidth()>>1)-100+k*25,  302+(Hud.iconRows[1].length+2)+0, 20, 20)) {
					
					return true;
				}
			}
		}
		return false;
	}
	
	
	private int getUnitsJobNum(int SrcJobID) {
		int count = 0;
		for (int i = 0; i < this.actionOrderArr.length; i++) {
			if (this.actionOrderArr[i] == SrcJobID) {
				count++;
			}
		}
		return count;
	}
	
	
	/**
	 * Per-turn buff tick for one unit, skipped while performChecks is set. Dead units tick
	 * nothing, but both wipe checks still run at the end.
	 */
	private void SkillPreRound(int positionIndex) {
		if (this.performChecks) {
			return;
		}
		if (positionIndex < this.playerCount) {
			
			if (PlayerData.currentStats[this.unitCount[positionIndex]][0] <= 0) {
				
			} else {
				for (int k = 0; k < this.positions[positionIndex].length>>1; k++) {
					if (this.positions[positionIndex][k<<1] != -1) {
						int Channeling = getTotalBonus(positionIndex, 106);
						int DamageHP = getTotalBonus(positionIndex, 107);
						if (Channeling > 0) { 
							// Bonus 106 drains a percentage of max HP with a minimum of 1: 200 max
							// HP at 5 takes 10, while 15 max HP at 5 rounds to 0 and becomes 1.
							int GetTotalhP = PlayerData.maxStats[this.unitCount[positionIndex]][0]*Channeling/100 > 0 ? PlayerData.maxStats[this.unitCount[positionIndex]][0]*Channeling/100 : 1;
							applyDamage(positionIndex, GetTotalhP);
							addQueueEntry(positionIndex, GetTotalhP); 
							refreshUnit(positionIndex);
							// Stops at once if this drain finished off the party, so the remaining
							// slots are not ticked.
							if (this.isAllDead()) {
								return;
							}
						}
						if (DamageHP > 0) { 
							
							// Bonus 107 drains stat 1 the same way, and that stat is floored at 0
							// instead of triggering a wipe.
							int GetTotalhP = PlayerData.maxStats[this.unitCount[positionIndex]][1]*DamageHP/100 > 0 ? PlayerData.maxStats[this.unitCount[positionIndex]][1]*DamageHP/100 : 1;
							
							PlayerData.currentStats[this.unitCount[positionIndex]][1] -= GetTotalhP;
							if (PlayerData.currentStats[this.unitCount[positionIndex]][1] <= 0) {
								
								PlayerData.currentStats[this.unitCount[positionIndex]][1] = 0;
							}
							addQueueEntry(positionIndex, GetTotalhP);
						}
						// Ids of 100 or more never expire; lower ids lose a turn and their slot is
						// emptied at zero.
						if (this.positions[positionIndex][k<<1] < 100) {
							
							this.positions[positionIndex][(k<<1)+1]--;
							if (this.positions[positionIndex][(k<<1)+1] <= 0) {
								this.positions[positionIndex][k<<1] = -1;
							}
						}
					}
				}
				
				
				// Compaction runs after the loop, so emptying a slot does not shift the entries
				// still being visited.
				this.compactBuffs(this.positions[positionIndex]);
			}
		} else {
			
			if (this.enemyStats[positionIndex-this.playerCount<<1][1] <= 0) {
				
			} else {
				for (int k = 0; k < this.enemyBuffs[positionIndex-this.playerCount].length>>1; k++) {
					if (this.enemyBuffs[positionIndex-this.playerCount][k<<1] != -1) {
						int y;
						if ((y = this.getTotalSkillAttribution(positionIndex-this.playerCount, 106)) != 0) { 
							// Enemy drain uses the maximum-stat row (i<<1)+1, with the same
							// minimum of 1.
							int hurtDmg = this.enemyStats[((positionIndex-this.playerCount)<<1)+1][1]*y/100;
							
							reduceUnitHp(positionIndex, hurtDmg>0?hurtDmg:1, true); 
							addQueueEntry(positionIndex, hurtDmg>0?hurtDmg:1); 
							finishMoves();
							// An enemy wipe ends the tick right away with state 11.
							if (this.areAllEnemiesDead()) { 
								
								this.setState(11);
								return;
							}
						}
						if (this.enemyBuffs[positionIndex-this.playerCount][k<<1] < 100) {
							
							this.enemyBuffs[positionIndex-this.playerCount][(k<<1)+1]--;
							if (this.enemyBuffs[positionIndex-this.playerCount][(k<<1)+1] <= 0) {
								this.enemyBuffs[positionIndex-this.playerCount][k<<1] = -1;
							}
						}
					}
				}
			}
			this.compactBuffs(this.enemyBuffs[positionIndex-this.playerCount]);
		}
		// When both sides are down, the enemy wipe is checked first, so state 11 wins.
		if (this.areAllEnemiesDead()) {
			
			this.setState(11);
			return;
		}
		if (this.isAllDead()) {
			
			return;
		}
	}
	
	
	/**
	 * Reads /data/boss/<DoWhat>.cwa: a UTF name stored into bossNames[countsRound], then a short
	 * count followed by that many ints. Any read failure returns null.
	 */
	private static int[] getBossAttrib(int DoWhat, int countsRound) {
		int[] intData = null;
		try {
			DataInputStream dis = new DataInputStream(("".getClass().getResourceAsStream("/data/boss/"+DoWhat+".cwa")));
			
			GameData.bossNames[countsRound] = dis.readUTF(); 
			
			intData = new int[dis.readShort()];
			for (int i = 0; i < intData.length; i++) {
				intData[i] = dis.readInt();
			}
			
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return intData;
	}
	
	
	/**
	 * Returns true when the unit lacks bonus 109 and the current actor lacks 105. In that case a
	 * 19 bonus on the actor sets the target to -100; otherwise an existing enemy target is kept,
	 * or a random enemy is picked through nextDeadEnemyIndex.
	 */
	private boolean isUnitDead(int Unitsid) {
		if (this.getTotalBonus(Unitsid, 109) == 0 
			&& this.getTotalBonus(this.unitRow[this.kIdx][0], 105) == 0) { 
			if (this.getTotalBonus(this.unitRow[this.kIdx][0], 19) == 0) { 
				if (this.unitRow[this.kIdx][3] != -100 && this.unitRow[this.kIdx][3] >= this.playerCount) { 
					} else { 
						this.unitRow[this.kIdx][3] = this.nextDeadEnemyIndex(RandomUtil.randomInRange(0, this.enemyCount-1))+this.playerCount;
					}
			} else { 
				this.unitRow[this.kIdx][3] = -100;
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Chooses the target in unitRow[kIdx][3]. Skills 12 and 78 always hit a random enemy. Bonus
	 * 110 (for a normal skill) or 111 (for the weapon skill), or 105 on the unit at
	 * unHumanIdxOnly[kIdx][0], returns false without setting a target.
	 */
	private boolean defaultAction(int DoWhat, int SJID, boolean checkSelId) {
		if (SJID == 12 || SJID == 78) { 
			
			this.unitRow[this.kIdx][3] = this.nextDeadEnemyIndex(RandomUtil.randomInRange(0, this.enemyCount-1))+this.playerCount;
			return true;
		} else if ((!checkSelId && getTotalBonus(DoWhat, 110) != 0)
			|| (checkSelId && getTotalBonus(DoWhat, 111) != 0)) {
			
		} else if (this.getTotalBonus(this.unHumanIdxOnly[this.kIdx][0], 105) != 0) { 
				
		} else { 
			if (checkSelId) { 
				// With checkSelId the weapon's own skill is checked; column 5 equal to 2 marks a
				// group skill, which targets -100.
				if (GameData.skillData[GameData.weaponData[PlayerData.equipped[this.unitCount[DoWhat]]][4]][5] == 2) {
					this.unitRow[this.kIdx][3] = -100;
					return true;
				}
			} else { 
					if (GameData.skillData[SJID][5] == 2) {
					this.unitRow[this.kIdx][3] = -100;
					return true;
				}
			}
			int w = getSkillType(SJID);
			// A single-target skill still becomes group-wide if the unit holds the bonus at its
			// type plus 14.
			if (GameData.skillData[SJID][5] == 2 || (w != -1 && getTotalBonus(DoWhat, w+14) != 0)) { 
					this.unitRow[this.kIdx][3] = -100;
			} else { 
				// An already chosen target is kept unless performChecks forces a new one; side 0
				// skills pick a player, others an enemy offset by playerCount.
				if (this.unitRow[this.kIdx][3] != -100 && !this.performChecks) { 
					} else {
						if (getSkillSide(SJID) == 0) { 
						this.unitRow[this.kIdx][3] = this.nextDeadIndex(RandomUtil.randomInRange(0, this.playerCount-1));
					} else { 
							this.unitRow[this.kIdx][3] = this.nextDeadEnemyIndex(RandomUtil.randomInRange(0, this.enemyCount-1))+this.playerCount;
					}
					}
			}
			
			return true;
		}
		return false;
	}
	
	
	/**
	 * Restarts the effect sprite from frame 0.
	 */
	public final void showFinisher() {
		this.actionEffectImg.setFrame((short)0, (byte)-1, true);
		this.actionEffectImg.setPlaying(true);
	}
	
	
	/**
	 * Commands 4 and 7 both reset the cursor to 4 and go to state 1, 5 goes to state 3, 6 to state
	 * 5, and 8 does nothing here.
	 */
	private void optionsMenuA() {
		switch (this.cursorSprite.animator.getActionIndex()) {
		case 4: 
		case 7: 
			this.cursorSprite.setFrame((short)4, (byte)-1, true);

			this.setState(1);
			break;
		case 5: 
			this.setState(3);
			break;
		case 6: 
			this.setState(5);
			break;
		}
	}
	
	
	/**
	 * The tier lives in weaponData column 2, and sWID -1 means no unit. With isSkill, a tier above
	 * zero drops by one; otherwise a fresh tier comes from durability, e.g. 75 rolls
	 * randomInRange(3, 5) and anything below 40 rolls randomInRange(8, 11).
	 */
	public static void rerollTier(int sWID, boolean isSkill) {
		if (sWID == -1) {
			return;
		}
		
		if (PlayerData.equipped[sWID] != -1) {
			int sWJID = GameData.weaponData[PlayerData.equipped[sWID]][2];
			short sDurability = Inventory.durability[PlayerData.equipped[sWID]];
			
			if (sWJID != 0 && isSkill) { 
				sWJID--;
			} else {
				if ( sDurability >= 90) {
					sWJID = RandomUtil.randomInRange(1, 2);
				} else if ( sDurability >= 70) {
					sWJID = RandomUtil.randomInRange(3, 5);
				} else if (sDurability >= 40) {
					sWJID = RandomUtil.randomInRange(6, 8);
				} else {
					sWJID = RandomUtil.randomInRange(8, 11);
				}
			}
			
			GameData.weaponData[PlayerData.equipped[sWID]][2] = (short)sWJID;
		}
	}
	
	
	/**
	 * Resumes from the current kIdx. A weapon whose tier is 0 and whose skill is not 13 queues
	 * command 7, and performChecks is set before defaultAction so that a new target is always
	 * chosen.
	 */
	private void buildActionQueue() {
		this.performChecks = false;
		while (this.kIdx < this.playerCount) {
			this.unitRow[this.kIdx][0] = this.kIdx;
			if (PlayerData.equipped[this.unitCount[this.kIdx]] != -1
				&& GameData.weaponData[PlayerData.equipped[this.unitCount[this.kIdx]]][4] != 13 
				&& GameData.weaponData[PlayerData.equipped[this.unitCount[this.kIdx]]][2] == 0 ) { 
				this.unitRow[this.kIdx][1] = 7;
				this.unitRow[this.kIdx][2] = GameData.weaponData[PlayerData.equipped[this.unitCount[this.kIdx]]][4];
							this.performChecks = true;
				defaultAction(this.kIdx, this.unitRow[this.kIdx][2], true);
			} else {
				this.unitRow[this.kIdx][1] = -1;
			}
			this.kIdx++;
		}
		// guillotineFlags becomes waitRest only if at least one weapon skill was queued.
		if (this.kIdx == this.playerCount) {
			this.kIdx = 0;
			if (this.performChecks) {
				this.guillotineFlags = waitRest;
			} else {
				this.guillotineFlags = 0;
			}
		}
	}
	
	
	private void computeSpeeds() {
		for (int i = 0; i < this.playerCount; i++) {
			this.unHumanIdxOnly[i][0] = i;
			// Speed stat 8 is raised by bonus 26 percent and then lowered by 104 percent: 50 with
			// +20 gives 60, and 60 with 10 gives 54.
			this.unHumanIdxOnly[i][1] = PlayerData.maxStats[this.unitCount[i]][8]*(100+getTotalBonus(i, 26))/100;
			this.unHumanIdxOnly[i][1] = this.unHumanIdxOnly[i][1]*(100-getTotalBonus(i, 104))/100;
		}
		for (int i = this.playerCount; i < this.enemyCount+this.playerCount; i++) {
			this.unHumanIdxOnly[i][0] = i;
			// Enemies use column 6 of their current-stat row and the same two percentages.
			this.unHumanIdxOnly[i][1] = this.enemyStats[i-this.playerCount<<1][6]*(100+getTotalSkillAttribution(i-this.playerCount, 26))/100;
			this.unHumanIdxOnly[i][1] = this.unHumanIdxOnly[i][1]*(100-getTotalSkillAttribution(i-this.playerCount, 104))/100;
		}
		
		sortThreatDesc();
	}
	
	
	/**
	 * Swaps the actor into [3] and the target into [0] as a plain attack (command 4), then
	 * restores [3] to the actor. A -100 target is replaced by selUnitId; success runs
	 * performAction and enters state 7.
	 */
	private boolean tryQueueAction(int selUnitId) {
		int ThisTurnActionIDx = this.unitRow[this.kIdx][3];
		int ThisUnitIndx = this.unitRow[this.kIdx][0];
		if (ThisTurnActionIDx == -100) { 
			ThisTurnActionIDx = selUnitId;
		}
		this.unitRow[this.kIdx][3] = this.unitRow[this.kIdx][0];
		this.unitRow[this.kIdx][0] = ThisTurnActionIDx;
		this.unitRow[this.kIdx][1] = 4;
		this.unitRow[this.kIdx][2] = -1;
		boolean canYSwitch;
		if (!isPlayerSide(this.unitRow[this.kIdx][0])) {
			
			prepareItem();
			this.unitRow[this.kIdx][3] = ThisUnitIndx;
			canYSwitch = this.unitRow[this.kIdx][0]!=-1;
		} else {
			canYSwitch = isUnitDead(this.unitRow[this.kIdx][0]);
			this.unitRow[this.kIdx][3] = ThisUnitIndx;
		}
		if (canYSwitch) { 
			performAction(this.unitRow[this.kIdx][0]);
			this.setState(7);
		}
		return canYSwitch;
	}
	
	
	/**
	 * Type 2 skills carry another skill id in column 10. After three rolls, or when canUseSkill
	 * refuses, the skill is returned unchanged.
	 */
	private int resolveSummon(int DoWhat, int SJID, int SKID) {
		int sJType = GameData.skillData[SJID][0]; 
		if (sJType != 2) {
			return SJID;
		}
		
		int realSJID = GameData.skillData[SJID][10]; 
		if (this.summonRolls >= 3) {
			
			return SJID;
		}
		if (GameState.isBossBattle) {
			if (!canUseSkill(realSJID, SKID)) {
				
				return SJID;
			}
			// In a boss fight the next skill comes from column 11 plus the roll count, gets a
			// fresh target and is resolved again.
			SJID = this.enemyStats[DoWhat-this.playerCount<<1][11+this.summonRolls];
			SKID = pickSummonTarget(DoWhat-this.playerCount, SJID);
			this.unitRow[this.kIdx][3] = SKID;
			this.summonRolls++;
			SJID = resolveSummon(DoWhat, SJID, SKID);
		} else {
			if (!canUseSkill(realSJID, SKID)) {
				
				return SJID;
			}
			// Outside boss fights a passing check yields -1 after prepareItem.
			SJID = -1;
			prepareItem();
		}
		return SJID;
	}
	
	
	/**
	 * The target must carry attribute skillAttributes[realSJID][0]; with -100 every living enemy
	 * must carry it, and -1 always fails.
	 */
	private boolean canUseSkill(int realSJID, int SKID) {
		if (realSJID == -1) {	
					return false;
		}
		if (SKID == -100) {
			for (int i = 0; i < this.enemyCount; i++) {
				if (this.enemyStats[i<<1][1] > 0) { 	 
					if (getTotalSkillAttribution(i, GameData.skillAttributes[realSJID][0]) != 0) {
						
					} else {
						return false;
					}
				}
			}
		} else {
			if (getTotalSkillAttribution(SKID-this.playerCount, GameData.skillAttributes[realSJID][0]) != 0) {	 
					
			} else {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Returns -100 for group skills. Side 0 skills choose an enemy; other sides choose a random
	 * player through nextDeadIndex.
	 */
	private int pickSummonTarget(int DoWhat, int SJID) {
		int sJGroup = getSkillType(SJID);
		int SKID;
		if ( GameData.skillData[SJID][5] == 2 // 群体
			|| (sJGroup != -1	
				&& getTotalSkillAttribution(DoWhat, sJGroup+14) != 0)) { 
				SKID = -100;
		} else { 
			int nextDeadActor = -100;	 
			int hpSeeker = 0;
			if (getSkillSide(SJID) == 0) { 
				nextDeadActor = this.playerCount;
				// The scan wraps with modulo: with three enemies and a start of 2 it checks 2, 0,
				// 1; if none qualifies, the random start slot is used.
				int availIdx = hpSeeker+RandomUtil.randomInRange(0, this.enemyCount-1);
				hpSeeker = availIdx;
				
				// prefer a living enemy that has lost HP, starting from a random slot
				for (int i = availIdx; i < availIdx+this.enemyCount; i++) {
					if (this.enemyStats[((i%this.enemyCount)	
						<<1)+1][1] > this.enemyStats[(i%this.enemyCount)<<1][1]) { 
							if (this.enemyStats[(i%this.enemyCount)<<1][1] > 0) { 
							hpSeeker = i%this.enemyCount; 
							break;
						}
					}
				}
				SKID = nextDeadActor+hpSeeker; 
			} else { 
						SKID = this.nextDeadIndex(RandomUtil.randomInRange(0, this.playerCount-1));
			}	 
		}
		return SKID;
	}
	
}
