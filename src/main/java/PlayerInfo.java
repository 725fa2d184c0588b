/*
 * Runs the battle screen as a singleton canvas. update advances one frame of a state machine held
 * in the static currentState, and paint draws whatever that state shows. A battle first loads over
 * numbered loadStep frames in state 14. Each round then orders units by speed into positions,
 * collects party commands through the menu and targeting states (-1, 1, 0, 2, 3, 5, 17) into
 * actionQueue2, and runs that queue one entry at a time through advanceTurn (state 15) and
 * resolveAction (state 7); these wait on sprite animations before applying damage, heals, items
 * and statuses. Party numbers live in FieldScene tables reached through unitIds, and each enemy
 * keeps a current row and a base row in enemyStats; both sides carry effect pairs that
 * getTotalBonus and sumEffect fold into bonuses. Victory (state 11) pays out rewards worked out
 * while loading, defeat (state 12) offers a revive, and leaving the battle always goes through
 * resetStage before control returns to GameScreen.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerInfo extends BaseCanvas implements Actionable {
	/**
	 * Counts frames of loading state 14. update increments it before switching on it, so the work
	 * in its cases runs exactly once each, at steps 1, 7, 12, 15, 20 and 26, and resetStage sets
	 * it back to 0. Being static, it is shared with paint, which turns it into the progress text.
	 */
	public static int loadStep = 0;
	/**
	 * Holds, for each party slot, the item id that hero has already been ordered to use this
	 * round. countReservedItems subtracts these entries from stock, so two heroes cannot both plan
	 * to use the last copy of an item. A new zeroed array replaces it during loading and at the
	 * start of every round.
	 */
	private int[] reservedItems;
	/**
	 * Starts as 0 to n-1. update re-sorts it by sprite y on every frame, so units lower on the
	 * screen are drawn later and overlap the units above them.
	 */
	private int[] drawOrder;//绘制顺序中的单位索引
	/**
	 * Rounds completed since loading. State -1 increments it each time command collection wraps
	 * back to the first position, and calcEnemyDamage reads it in scripted battles.
	 */
	private short turnCounter = 0;
    /**
     * Set when the first actor in the order (actionIndex 0) attacks while carrying effect 44. When
     * that attack resolves, the code re-enters state 15 without advancing; advanceTurn sees this
     * flag, clears it and performs the same entry a second time.
     */
    private boolean repeatPending = false;
    /**
     * Set when the last actor in the order casts a damaging skill while holding effect 45. That
     * cast ends through endTurn, which keeps actionIndex; advanceTurn then clears the flag and
     * casts the same entry once more.
     */
    private boolean stopAtLastAction = false;
    /**
     * True while the automatic star actions queued by buildActionQueue are running. During the
     * pass getTotalBonus returns 0, tickBuffs does nothing, queued types are not re-checked, and
     * advanceTurn ends the pass after playerCount entries.
     */
    private boolean starPass = false;
    /**
     * Indexed by character id from unitIds. It gives the animation action whose frame 1 lands
     * a party attack.
     */
    private short[] attackActions = {8, 12, 8};
    /**
     * -1 while no staged area animation is running. queueAnimation sets it to 0, and
     * updateDrawQueue then raises it one stage at a time up to lastStage, spawning more effect
     * sprites at each step.
     */
    private int effectStage = -1;
    /**
     * The animator step that the first sprite of the current stage must reach before
     * updateDrawQueue opens the next stage.
     */
    private byte actionState = 4;
    /**
     * Parameters of the staged animation that is running. Index 0 is the effect row and index 3
     * the skill id; skill 84 uses frame 0 instead of the skill's column 6. Index 4 is 1 for
     * positions 0 to 4 and 0 for positions 5 to 9.
     */
    private short[] animState = new short[5];
    /**
     * How many extra sprites each stage spawns. Stage 0 is the batch that performAction shows
     * itself, so its entry is 0. With a stage width of 5, stage 1 fills row slots 5 and 6, stage 2
     * fills 10 to 12, stage 3 fills 15 and 16 and stage 4 fills 20. Counting the first five, that
     * is 13 of the 25 sprites in a row.
     */
    private short[] stageSizes = {0, 2, 3, 2, 1};
    /**
     * Effect-sprite frame for each category-8 item, indexed by item id % 100. Frames 18 and 36
     * also raise a shadow sprite on the next frame, 19 or 37.
     */
    private short[] itemEffectFrames = {20, 18, 20, 18, 21, 22, 36};
    /**
     * Set once at construction from stageSizes' length, giving 4.
     */
    private byte lastStage = (byte) (stageSizes.length - 1);
	/**
	 * Sprite resources for the effect rows. Entries 0 to 2 serve heroes by character id; entry 3
	 * serves the row at playerCount, used by enemies and items; entry 4 serves the row at
	 * playerCount + 1, used by star skills. The loading step reaches the last two through i + 3 -
	 * playerCount.
	 */
	private int[] animationFrameLists = {
			82, 83, 84, 85, 86
	};
	/**
	 * Body sprite resource for each character id. Loading puts these into the party's unitSprites.
	 */
	private short[] heroSpriteIds = { 64, 65, 66 };
    /**
     * Number of area-effect positions per side, which are positionTable rows 0 to 4 or 5 to 9.
     * Loading copies it into formationSize, where it also sets the width of one animation stage.
     */
    private int animStep = 5;
    /**
     * Frames to wait before the turn may move on. Every hit, heal or popup sets it to 10, update
     * counts it down, and nextTurn and endTurn proceed only once it has reached 0. So an action
     * always lingers at least ten frames after its last number appears.
     */
    private int delay = 0;
    /**
     * While true, paint fills the screen with a dark rectangle in place of the background. It is
     * set by skills whose column 7 is 1 and by a granted extra action (stat 23), and every kind of
     * action clears it when it finishes.
     */
    private boolean extraTurn = false;
    /**
     * Marks that the current action's animation is over and its follow-ups have been handled.
     * nextTurn and endTurn require it. It also keeps the stat-23 extra-action roll from firing
     * again for the second action it grants, because the roll needs the flag to be clear.
     */
    private boolean actionDone = false;
	/**
	 * Built when the instance is created, so GameData.itemInfo must already be loaded by then.
	 * Item ids are category * 100 + index, so itemNames[8][7] names item 807 and itemNames[8][23]
	 * names item 823, the two items the confirm sprite consumes.
	 */
	private String[] subCharacterMenuStrings = {
			"破", "需要消耗" + GameData.itemInfo[8][7][0] + "x1", "是否使用?"
	};
	/**
	 * checkDefeat shows this when every hero is down and items are allowed. The middle line names
	 * item 823, which the defeat prompt spends on a full revive.
	 */
	private String[] revivePrompt = new String[]{"全体阵亡", "满血复活需要消耗" + GameData.itemInfo[8][23][0] + "x1", "是否使用?"};
    /**
     * Lines drawn by drawMenuBackground in states 12 and 17. They are set to the '破' prompt when
     * state 17 opens, or to revivePrompt by checkDefeat.
     */
    private String[] labels;
    /**
     * Row n - 1 holds x, y offsets from screen centre for a group of n units. refreshUnit adds the
     * x offset for the party and placeUnit subtracts it for enemies, so the two sides mirror each
     * other. For example, in a party of two, slot 1 stands at centre plus (90, 46), and an enemy
     * in the same slot stands at centre plus (-90, 46).
     */
    private final short[][][] formationOffsets = {{{92, -5}}, {{88, -38}, {90, 46}}, {{80, -57}, {92, 5}, {95, 56}},
            {{78, -67}, {85, -30}, {90, 9}, {82, 47}}, {{87, -35}, {95, -6}, {75, 16}, {80, 42}, {77, 72}}};
    /**
     * Fixed screen points for area effects. Rows 0 to 4 form the group used over the enemies and
     * rows 5 to 9 the group over the party. showEffectAt picks them by index, and jittered callers
     * move each point by up to 20 px in both directions.
     */
    private final short[][] positionTable = {{45, 60}, {37, 85}, {45, 150}, {65, 135}, {55, 145}, {143, 88},
            {130, 105}, {132, 160}, {125, 105}, {140, 135}};
    /**
     * The resolution mode that resolveAction picks from the entry's type and side: 0 party attack,
     * 1 party skill, 2 enemy attack, 3 enemy skill, 4 item, 5 star skill, 6 the type-8 action that
     * empties every enemy. The four-argument performAction switches on it, so it must be set
     * before that call; it stays -100 until the first action resolves.
     */
    private int actionKind = -100;
	/**
	 * Static battle state that both update and paint switch on. Changes go through setState so
	 * that returnState keeps the state before. It starts at 14, so a fresh battle begins by
	 * loading.
	 */
	public static byte currentState = 14;
	/**
	 * The state that was active before the last setState call. State 17 returns to it when its
	 * prompt is cancelled.
	 */
	private static byte returnState = 14;
    /**
     * Maps a battle slot to the FieldScene character id used to index currentStats, maxStats,
     * equipped and the other field tables. Unit indices inside the battle are slots, never
     * character ids.
     */
    private int[] unitIds;
	/**
	 * Enemy type id for each enemy index, which is the unit index minus playerCount. It is used
	 * for names and for quest counting.
	 */
	private int[] enemyIDList;
    /**
     * For each party slot, eight ints holding four (effect id, count) pairs, with -1 marking an
     * empty pair. Ids 100 and up are statuses whose count multiplies their value. Lower ids are
     * passives whose count is the turns left.
     */
    private int[][] partyBuffs;
    /**
     * Same layout for each enemy index. Code holding a unit index must subtract playerCount before
     * indexing this array.
     */
    private int[][] enemyBuffs;
    /**
     * Body sprite for each unit index: party slots first, then enemies from playerCount on. Their
     * positions, collision boxes and pose frames drive targeting, popups and effect placement.
     */
    private Sprite[] unitSprites;
	/**
	 * Drawn over each hero's body sprite. setFrame gives it strip * 2, while heroShadows gets
	 * strip * 2 + 1. Both are loaded from the sprite of the item in equipment slot 0, or from 67 +
	 * id * 6 when that slot is empty.
	 */
	private Sprite[] heroAvatars;
	private Sprite[] heroShadows;
	/**
	 * Portrait sheet. The command menu shows frame character id + 3 for the hero who is choosing.
	 */
	private Sprite portraitSprite = new Sprite();
	/**
	 * Centre-screen animation for the two paid choices: frame 0 plays before the '破' finisher and
	 * frame 1 before the revive. Once it has played through, update applies the matching effect
	 * and hides it again.
	 */
	private Sprite confirmSprite;
	/**
	 * Marker shown beside each hero who has a star equipped. During a star action it moves to
	 * screen centre on frame 1.
	 */
	private Sprite[] starSprites;
    /**
     * Cursor in the 3 by 3 skill and item grids, running from 0 to 8, where 8 is the back cell. It
     * also serves as the chosen item number, so the item id is 800 + buyerIndex, and as the pair
     * index into heroSkills.
     */
    private short buyerIndex = 0;
	/**
	 * The command menu. Its current frame doubles as the chosen command: 4 attack, 5 skill, 6
	 * item, 7 star skill, 8 the '破' finisher. That frame is written as the queue entry's type.
	 */
	private Sprite actionMenuSprite;
    /**
     * Instances of the button sheet: 0 for the bottom bar, 1 for menu panels, 9 for the back
     * button and 10 to 18 for grid cells; 10 also draws the item button.
     */
    private Sprite[] buttonSprites = new Sprite[20];
    /**
     * Effect rows: one per hero, then row playerCount for enemies and items, then row playerCount
     * + 1 for star skills. Each row holds formationSize * (lastStage + 1) sprites.
     */
    private Sprite[][] effectSprites;
	/**
	 * A second layer that matches effectSprites slot for slot. It shows frame + 1 when a skill's
	 * column 3 is 1, and it is hidden together with its partner.
	 */
	private Sprite[][] actionShadows;
    /**
     * Copied from animStep during loading. It is the number of sprite slots in one stage of an
     * effect row, and stage s starts at slot s * formationSize.
     */
    private int formationSize = 0;
	private Sprite backgroundSprite;
	/**
	 * Icon sprites. Slots 0 to 8 hold menu grid icons, 10 + slot * 4 + k holds party buff icons,
	 * and 22 + unit * 4 + k holds enemy buff icons.
	 */
	private Sprite[] effectIcons = new Sprite[60];
    /**
     * Ten hit flashes, used as a ring together with queueIndex. update hides each one after it has
     * played once.
     */
    private Sprite[] hitSprites = new Sprite[10];
	/**
	 * One defeat effect per enemy index. markDefeatedEnemies places it on the enemy it belongs to.
	 */
	private Sprite[] enemyHitSprites;
	/**
	 * Next slot to write in popupQueue, hitSprites and bannerSprites. It wraps at 10, so an
	 * eleventh number overwrites the oldest entry.
	 */
	private int queueIndex = 0;
	private Image itemImage;
	private Image arrowImage;
    private Image barImage;
	private Image cursorImage;
	/**
	 * Ten floating-number entries that paint both renders and ages. A positive amount draws as a
	 * number, -1 draws banner frame 2, other negative amounts draw by absolute value in a separate
	 * style, and 0 draws banner frame 3.
	 */
	private int[][] popupQueue = new int[10][5];
	/**
	 * Critical-hit banners that share queueIndex with popupQueue. update hides one once it has
	 * played and returned to frame 0.
	 */
	private Sprite[] bannerSprites = new Sprite[10];
	/**
	 * Party size for this battle, which is FieldScene.partySize + 1. Unit indices below it are
	 * heroes.
	 */
	private int playerCount;
	/**
	 * Number of enemies. Unit index playerCount + e is enemy e.
	 */
	private int enemyCount;
    /**
     * One row for each position in the turn order, so row i belongs to position i, not to unit i.
     * The rows are filled while commands are collected and read back by advanceTurn, performAction
     * and resolveAction.
     */
    private int[][] actionQueue2;
    /**
     * Current position in both positions and actionQueue2. Command collection and execution each
     * walk it from 0 to the end of the order.
     */
    private int actionIndex = 0;
    /**
     * Turn order as [unit index, speed] for each position, sorted fastest first by sortBySpeed.
     */
    private int[][] positions;
	/**
	 * Two rows per enemy: row e * 2 holds the current values and row e * 2 + 1 the base copy,
	 * whose column 1 serves as max HP. The code writes the row as e << 1 throughout.
	 */
	private int[][] enemyStats; // 怪物数据
	/**
	 * Built at load step 20: one experience amount per hero, then gold, then (count, item id)
	 * pairs. State 11 hands them out in that order, one per dialog.
	 */
	private int[] rewards;
	/**
	 * Position in rewards during state 11. Loading sets it to -1, so the first increment reaches
	 * hero 0.
	 */
	private int rewardIndex;
	/**
	 * Selected party slot during state 0, or -100 when the whole party is targeted.
	 */
	private int heroTarget = -100;
	/**
	 * Selected enemy index during state 2, not a unit index, or -100 for all enemies. On
	 * confirmation playerCount is added before the target is stored.
	 */
	private int enemyTarget = -100;
    private static PlayerInfo instance;
	/**
	 * Caption at the top of the screen. paint draws it inside a frame whenever it is non-null and
	 * non-empty.
	 */
	private String hintText;
	/**
	 * Frames the star pass waits before it starts. buildActionQueue copies this value into
	 * startDelay.
	 */
	private int waitRest = 15;
	/**
	 * Counts down in state -1 before the star pass runs. It is 0 when no star acts this round.
	 */
	private int startDelay = waitRest;
	/**
	 * Whether the hero now choosing is at least as fast as every living hero. While it is true,
	 * state 1 offers no way back to a previous hero.
	 */
	private boolean firstCommand = false;
	/**
	 * Heroes able to take a command this round. Going back is offered only when it is above 1.
	 */
	private int activeHeroCount = 0;
	/**
	 * True while the buy dialog of the item menu (state 5) is open.
	 */
	private boolean isBuying = false;
	/**
	 * Quantity in the buy dialog. It starts at 1 and is kept between 1 and 100.
	 */
	private int buyNum = 0;
	private short[][] flashEffects = new short[10][2];//闪光条: [0]剩余帧(兼作高度) [1]纵坐标
    /**
     * Next slot in the flashEffects ring.
     */
    private int flashIndex = 0;
    /**
     * Lifetime, and therefore starting height, of a new flash bar.
     */
    private short flashFrames = 6;
    /**
     * Set by the four-argument performAction, so that a skill effect, once applied, is not applied
     * again while its animation keeps playing. nextTurn, endTurn and load step 1 clear it.
     */
    private boolean skillLocked = false;
    /**
     * Guards the one-time reward of skills 12 and 78 within a single action. It is reset when a
     * turn ends and when victory or defeat is detected.
     */
    private int hitStep = 0;
	/**
	 * How many replacement skills resolveSummon has tried for the current enemy cast. The search
	 * stops at 3, and prepareEnemySkill resets it to 0.
	 */
	private int summonRolls = 0;

    // lazily created shared instance
    public static PlayerInfo getInstance() {
        if (instance == null) {
            // Construction runs every field initializer, including the subCharacterMenuStrings and revivePrompt arrays that
            // read GameData.itemInfo, so that data must be loaded before the first call.
            instance = new PlayerInfo();
        }
        return instance;
    }

	/**
	 * Runs one frame. It polls input and ages delay; outside loading it re-sorts the draw order
	 * and advances every animation and the confirm prompt. An open dialog then takes the rest of
	 * the frame; otherwise the handler for the current state runs, and updateDrawQueue spawns any
	 * pending effect stage.
	 */
	public final void update() {
		if (!enabled) {
			return;
		}
		pollInput();
		if (delay > 0) {
			delay--;
		}
		// Every sprite array below exists only after load step 15, so the shared animation pass is
		// skipped while loading.
		if (currentState != 14) {
			// 排序保证纵向正常
			for (int i = 0; i < playerCount + enemyCount - 1; i++) {
				for (int i1 = i + 1; i1 < playerCount + enemyCount; i1++) {
					if (unitSprites[drawOrder[i1]].getY() < unitSprites[drawOrder[i]].getY()) {
						int temp = drawOrder[i];
						drawOrder[i] = drawOrder[i1];
						drawOrder[i1] = temp;
					}
				}
			}
			for (int i = 0; i < unitSprites.length; i++) {
				unitSprites[i].updateAnimation();
			}
			for (int i = 0; i < playerCount; i++) {
				heroShadows[i].updateAnimation();
				heroAvatars[i].updateAnimation();
			}
			for (int i = 0; i < hitSprites.length; i++) {
				hitSprites[i].updateAnimation();
				// hasPlayed(1) reports one full play of the current animation, after which a hit
				// flash hides itself.
				if (hitSprites[i].animator.hasPlayed(1)) {
					hitSprites[i].setVisible(false);
				}
			}
			// Only heroes who have a star equipped have a loaded star sprite, so the markers of
			// the others are not animated.
			for (int i = 0; i < starSprites.length; i++) {
				if (FieldScene.equipped[unitIds[i]] != -1) {
					starSprites[i].updateAnimation();
				}
			}
			for (int i = 0; i < effectSprites.length; i++) {
				for (int i1 = 0; i1 < effectSprites[i].length; i1++) {
					effectSprites[i][i1].updateAnimation();
					actionShadows[i][i1].updateAnimation();
				}
			}
			// A finished defeat effect is hidden first, so only effects still showing keep
			// animating.
			for (int i = 0; i < enemyHitSprites.length; i++) {
				if (enemyHitSprites[i].animator.hasPlayed(1)) {
					enemyHitSprites[i].setVisible(false);
				}
				if (enemyHitSprites[i].isVisible()) {
					enemyHitSprites[i].updateAnimation();
				}
			}
			for (int i = 0; i < bannerSprites.length; i++) {
				bannerSprites[i].updateAnimation();
				if (bannerSprites[i].animator.hasPlayed(1) && bannerSprites[i].getCurrentFrame() == 0) {
					bannerSprites[i].setVisible(false);
				}
			}
			confirmSprite.updateAnimation();
			// Applies the paid choice once its animation has finished: frame 1 is the revive and
			// frame 0 the '破' finisher. Both save the game right after consuming their item, and
			// the sprite is hidden so the choice cannot fire twice.
			if (confirmSprite.isVisible() && confirmSprite.animator.hasPlayed(1)) {
				if (confirmSprite.getCurrentFrame() == 1) {
					resetTurn();
					FieldScene.consumeItem(823, 1, -1);
					GameScreen.getInstance().saveGame();
				} else if (confirmSprite.getCurrentFrame() == 0) {
					// The finisher turns the current queue row into a type-8 action with no single
					// target (-100) and performs it at once, outside the normal turn order.
					actionQueue2[actionIndex][1] = 8;
					actionQueue2[actionIndex][3] = -100;
					performAction(actionQueue2[actionIndex][0]);
					FieldScene.consumeItem(807, 1, -1);
					GameScreen.getInstance().saveGame();
				}
				confirmSprite.setVisible(false);
			}
		}
		// While a dialog is open, only the dialog advances; the state handlers and the effect
		// spawner wait. That is how reward, quest and result dialogs pace states 11 and 10.
		if (DialogView.active) {
			DialogView.getInstance().update();
			return;
		}
		stateSwitch: switch (currentState) {
		// Command collection. It walks the turn order and opens the command menu for every hero
		// who can act; for enemies, and for heroes who cannot act, it only records the actor.
		case -1:
			// A queued star pass first waits startDelay frames and then hands over to state 15 to
			// run, so party commands are collected only after the stars have acted.
			if (startDelay > 0) {
				startDelay--;
				if (startDelay == 0) {
					setState(15);
				}
				return;
			}
			// Every position now has a command, so execution starts again from the top of the
			// order.
			if (actionIndex == positions.length) {
				actionIndex = 0;
				turnCounter++;
				setState(15);
				break;
			}
			// A living hero without effect 105 gets the command menu, reset to the attack frame.
			// activeHeroCount and firstCommand are refreshed for the back option.
			if (positions[actionIndex][0] < playerCount) {
				actionQueue2[actionIndex][0] = positions[actionIndex][0];
				if (FieldScene.currentStats[unitIds[positions[actionIndex][0]]][0] > 0
						&& getTotalBonus(positions[actionIndex][0], 105) == 0) {
					actionMenuSprite.setFrame((short) 4, (byte) -1, true);
					setState(1);
					activeHeroCount = countActivePlayers();
					firstCommand = isFirstCommand(actionIndex);
					break;
				}
				// A hero who is down, or held by effect 105, gets type -1 so that execution skips
				// the entry.
				actionQueue2[actionIndex][1] = -1;
			} else {
				// Enemies choose their action later, in advanceTurn, so only the actor is stored
				// here.
				actionQueue2[actionIndex][0] = positions[actionIndex][0];
			}
			actionIndex++;
			// Stays in state -1 so that the next frame handles the next position; the call also
			// refreshes returnState.
			setState(-1);
			break;
		// Choosing a party target. A confirm key or a tap stores the command and moves to the next
		// position; the key masks 4100 and 8448 step backward and forward through heroes; back
		// returns to the menu that led here.
		case 0:
			if (!isPressed(262144) && !wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
				if (!isPressed(196640) && !checkAllyTouch()) {
					// Stepping skips heroes in the wrong condition: menu frame 6 with item 6 steps
					// to fallen heroes, and everything else to living ones. A group target (-100)
					// does not move, but its caption is refreshed.
					if (isPressed(4100)) {
						if (heroTarget != -100) {
							heroTarget--;
							if (heroTarget < 0) {
								heroTarget = playerCount - 1;
							}
							if (actionMenuSprite.getCurrentFrame() == 6 && buyerIndex == 6) {
								heroTarget = nextDeadHeroIndex(heroTarget);
							} else {
								heroTarget = nextLiveHeroIndex(heroTarget);
							}
						}
						updateTargetLabel();
						break;
					}
					if (isPressed(8448)) {
						if (heroTarget != -100) {
							heroTarget++;
							if (heroTarget == playerCount) {
								heroTarget = 0;
							}
							if (actionMenuSprite.getCurrentFrame() == 6 && buyerIndex == 6) {
								heroTarget = nextDeadHeroIndex(heroTarget);
							} else {
								heroTarget = nextLiveHeroIndex(heroTarget);
							}
						}
						updateTargetLabel();
					}
					break;
				}
				// The command type is the menu frame. The item case also reserves the item for
				// this hero, so countReservedItems sees it when the next hero opens the item menu.
				actionQueue2[actionIndex][1] = actionMenuSprite.getCurrentFrame();
				actionQueue2[actionIndex][3] = heroTarget;
				switch (actionMenuSprite.getCurrentFrame()) {
				case 5:
					// heroSkills rows hold (skill id, level) pairs, so buyerIndex << 1 is the id
					// of the chosen skill.
					actionQueue2[actionIndex][2] = FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1];
					break;
				case 6:
					actionQueue2[actionIndex][2] = 800 + buyerIndex;
					reservedItems[actionQueue2[actionIndex][0]] = actionQueue2[actionIndex][2];
					break;
				case 7: {
					short starId = FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]];
					// An equipped star's skill comes from column 4 of its slotData row.
					actionQueue2[actionIndex][2] = GameData.slotData[starId][4];
					break;
				}
				default:
					break;
				}
				// setState(-1) and then the increment: on the next frame collection continues at
				// the following position.
				setState(-1);
				actionIndex++;
				break;
			}
			cancelSelection();
			break;
		// Command menu. Touching one of five cells of a 3 by 3 grid selects and confirms in one
		// step; the key masks move between frames 4 to 8; a confirm key accepts the current frame.
		case 1:
			if (!isPressed(262144) && !wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
				if (!isPressed(196640)) {
					boolean picked = false;
					// Cells are 31 by 33 px on a 40 by 38 px pitch starting at (31, 49). Cells 1,
					// 3, 4, 5 and 7 map to frames 8, 5, 4, 6 and 7, and the other four cells do
					// nothing.
					for (int i = 0; i < 9 && !picked; i++) {
						if (!wasInside(31 + i % 3 * 40, 49 + i / 3 * 38, 31, 33)) {
							continue;
						}
						switch (i) {
						case 1:
							actionMenuSprite.setFrame((short) 8, (byte) -1, true);
							updateCommandLabel();
							picked = true;
							break;
						case 3:
							actionMenuSprite.setFrame((short) 5, (byte) -1, true);
							updateCommandLabel();
							picked = true;
							break;
						case 4:
							actionMenuSprite.setFrame((short) 4, (byte) -1, true);
							updateCommandLabel();
							picked = true;
							break;
						case 5:
							actionMenuSprite.setFrame((short) 6, (byte) -1, true);
							updateCommandLabel();
							picked = true;
							break;
						case 7:
							actionMenuSprite.setFrame((short) 7, (byte) -1, true);
							updateCommandLabel();
							picked = true;
							break;
						default:
							break;
						}
					}
					if (!picked) {
						// Frame 4 sits at the centre of a cross. The mask 4 or 4096 moves from 4,
						// 5 or 6 to 8 and from 7 back to 4, and the other three mask pairs do the
						// same toward frames 7, 5 and 6.
						if (isPressed(4) || isPressed(4096)) {
							switch (actionMenuSprite.getCurrentFrame()) {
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
							updateCommandLabel();
						} else if (isPressed(256) || isPressed(8192)) {
							switch (actionMenuSprite.getCurrentFrame()) {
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
							updateCommandLabel();
						} else if (isPressed(16) || isPressed(16384)) {
							switch (actionMenuSprite.getCurrentFrame()) {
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
							updateCommandLabel();
						} else if (isPressed(64) || isPressed(32768)) {
							switch (actionMenuSprite.getCurrentFrame()) {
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
							updateCommandLabel();
						}
						break;
					}
				}
				// Confirmed. The type is recorded now and the next state depends on it. Each
				// blocked case shows a dialog and stays in state 1.
				actionQueue2[actionIndex][1] = actionMenuSprite.getCurrentFrame();
				buyerIndex = 0;
				switch (actionMenuSprite.getCurrentFrame()) {
				case 4:
					// Effect 109 blocks normal attacks. Effect 19 turns the attack into a hit on
					// every enemy, so no single target is preselected.
					if (getTotalBonus(actionQueue2[actionIndex][0], 109) != 0) {
						DialogView.getInstance().showDialog((byte) 3, "受不良状态“定”影响，无法普通攻击");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					if (getTotalBonus(actionQueue2[actionIndex][0], 19) != 0) {
						enemyTarget = -100;
					} else {
						enemyTarget = nextLiveEnemyIndex(0);
					}
					setState(2);
					Hud.setPendingText("");
					break;
				case 5:
					// Effect 110 blocks skills. The skill grid opens on cell 0 and shows either
					// its text or the level still needed.
					if (getTotalBonus(actionQueue2[actionIndex][0], 110) != 0) {
						DialogView.getInstance().showDialog((byte) 3, "受不良状态“封”影响，无法使用技能");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					setState(3);
					buyerIndex = 0;
					if (FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][(buyerIndex << 1) + 1]
							> FieldScene.getLevel(unitIds[actionQueue2[actionIndex][0]])) {
						Hud.setPendingText("学习等级:"
								+ FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][(buyerIndex << 1) + 1]);
					} else {
						Hud.setPendingText(GameData.skillNames[FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex]][1]);
					}
					updateSkillLabel();
					break;
				case 6:
					// Effect 108 blocks items. The item grid opens on cell 0.
					if (getTotalBonus(actionQueue2[actionIndex][0], 108) != 0) {
						DialogView.getInstance().showDialog((byte) 3, "受不良状态“禁”影响，无法使用丹药");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					setState(5);
					buyerIndex = 0;
					showItemInfo();
					updateItemLabel();
					break;
				case 7:
					// A star skill needs an equipped star, no effect 111 and enough in
					// currentStats column 2.
					if (FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]] == -1) {
						DialogView.getInstance().attach(getInstance());
						DialogView.getInstance().showDialog((byte) 3, "未装备星宿");
						break;
					}
					if (getTotalBonus(actionQueue2[actionIndex][0], 111) != 0) {
						DialogView.getInstance().showDialog((byte) 3, "受不良状态“遮”影响，无法使用星宿");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					// Star skill 13 ends the battle at once through state 10, except in a boss
					// battle.
					if (getStarSkill(FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]]) == 13) {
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
					// currentStats column 2 must be at least the hero's HP percentage. Example: a
					// hero at 60 of 100 HP needs 60 or more, while the same hero at 30 HP needs
					// only 30.
					if (FieldScene.currentStats[unitIds[actionQueue2[actionIndex][0]]][0] * 100
							/ FieldScene.maxStats[unitIds[actionQueue2[actionIndex][0]]][0]
							> FieldScene.currentStats[unitIds[actionQueue2[actionIndex][0]]][2]) {
						DialogView.getInstance().attach(getInstance());
						DialogView.getInstance().showDialog((byte) 3, "怒气不足");
						break;
					}
					// A group skill (column 5 equal to 2), or a skill type for which the hero has
					// effect type + 14, targets a whole side with -100. Otherwise the first living
					// unit on the skill's side is preselected.
					if (GameData.skills[getStarSkill(FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]])][5] == 2) {
						if (getSkillSide(getStarSkill(FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]])) == 0) {
							heroTarget = -100;
						} else {
							enemyTarget = -100;
						}
					} else {
						int skillType;
						if ((skillType = getSkillType(getStarSkill(FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]]))) != -1
								&& getTotalBonus(actionQueue2[actionIndex][0], skillType + 14) != 0) {
							if (getSkillSide(getStarSkill(FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]])) == 0) {
								heroTarget = -100;
							} else {
								enemyTarget = -100;
							}
						} else if (getSkillSide(getStarSkill(FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]])) == 0) {
							heroTarget = nextLiveHeroIndex(0);
						} else {
							enemyTarget = nextLiveEnemyIndex(0);
						}
					}
					// Side 0 continues to party targeting (state 0) and side 1 to enemy targeting
					// (state 2).
					if (getSkillSide(getStarSkill(FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]])) == 0) {
						setState(0);
						break;
					}
					setState(2);
					break;
				case 8:
					// The '破' prompt of state 17 needs items to be allowed, and its text comes
					// from subCharacterMenuStrings.
					if (Options.itemsLocked) {
						DialogView.getInstance().showDialog((byte) 3, "无法使用");
						DialogView.getInstance().attach(getInstance());
						break;
					}
					setState(17);
					setMenuItems(subCharacterMenuStrings);
					break;
				default:
					break;
				}
				break;
			}
			// 返回上一个可行动的英雄
			if (!firstCommand && activeHeroCount > 1) {
				// Walks back through earlier positions, skipping enemies, fallen heroes and heroes
				// under effect 105.
				int index = actionIndex;
				do {
					if (index <= 0) {
						break stateSwitch;
					}
					index--;
				} while (!isAliveHero(positions[index][0]) || getTotalBonus(positions[index][0], 105) != 0);
				// actionIndex moves back, so that hero's slot is refilled; if no earlier actor
				// qualifies, nothing changes.
				actionIndex = index;
				firstCommand = isFirstCommand(actionIndex);
			}
			break;
		// Choosing an enemy target, the mirror of state 0 using enemy indices. A tap on the
		// selected enemy's buff icons sets Hud.clipSize[0] to 0 and confirms nothing.
		case 2:
			if (!isPressed(262144) && !wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
				if (!isPressed(196640) && !checkEnemyTouch()) {
					if (!isPressed(4) && !isPressed(4096)) {
						if (!isPressed(256) && !isPressed(8192)) {
							if (!isPressed(16) && !isPressed(16384) && !isPressed(64) && !isPressed(32768)
									&& enemyTarget != -100 && isBuffIconTouched(enemyTarget + playerCount)) {
								Hud.clipSize[0] = 0;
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
						updateEnemyLabel();
						break;
					}
					if (enemyTarget != -100) {
						enemyTarget--;
						if (enemyTarget < 0) {
							enemyTarget = enemyCount - 1;
						}
						enemyTarget = nextLiveEnemyIndex(enemyTarget);
					}
					updateEnemyLabel();
					break;
				}
				// The stored target is a unit index, so an enemy index gains playerCount, while
				// -100 is stored unchanged.
				actionQueue2[actionIndex][1] = actionMenuSprite.getCurrentFrame();
				if (enemyTarget != -100) {
					actionQueue2[actionIndex][3] = enemyTarget + playerCount;
				} else {
					actionQueue2[actionIndex][3] = enemyTarget;
				}
				switch (actionMenuSprite.getCurrentFrame()) {
				case 5:
					actionQueue2[actionIndex][2] = FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1];
					// A damaging skill (column 1 above 0), chosen for the last actor in the order
					// while that actor holds effect 45, will be cast twice; see stopAtLastAction.
					if (GameData.skills[actionQueue2[actionIndex][2]][1] > 0
							&& getTotalBonus(actionQueue2[actionIndex][0], 45) != 0
							&& actionIndex == positions.length - 1) {
						stopAtLastAction = true;
					}
					break;
				case 6:
					actionQueue2[actionIndex][2] = 800 + buyerIndex;
					reservedItems[actionQueue2[actionIndex][0]] = actionQueue2[actionIndex][2];
					break;
				case 7: {
					short starId = FieldScene.equipped[unitIds[actionQueue2[actionIndex][0]]];
					actionQueue2[actionIndex][2] = GameData.slotData[starId][4];
					break;
				}
				default:
					break;
				}
				setState(-1);
				actionIndex++;
				break;
			}
			cancelSelection();
			break;
		case 3:
			handleMenuInput();
			break;
		// Item grid with a buy dialog. Outside the dialog, a confirm key or a cell tap chooses the
		// cell under buyerIndex, back returns to the command menu, and the four key-mask pairs
		// move the cursor by 3 or by 1 over nine cells.
		case 5:
			if (!isBuying) {
				if (!isPressed(196640) && !handleTouchMenu()) {
					if (!isPressed(262144) && !pressedInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
						if (!isPressed(4) && !isPressed(4096)) {
							if (!isPressed(256) && !isPressed(8192)) {
								if (!isPressed(16) && !isPressed(16384)) {
									if (!isPressed(64) && !isPressed(32768)) {
										break;
									}
									// Moves wrap modulo 9; adding 9 first keeps the value
									// non-negative, so cell 0 minus 3 gives 6 and cell 8 plus 1
									// gives 0.
									buyerIndex = (short) ((9 + buyerIndex + 1) % 9);
									showItemInfo();
									updateItemLabel();
									break;
								}
								buyerIndex = (short) ((9 + buyerIndex - 1) % 9);
								showItemInfo();
								updateItemLabel();
								break;
							}
							buyerIndex = (short) ((9 + buyerIndex + 3) % 9);
							showItemInfo();
							updateItemLabel();
							break;
						}
						buyerIndex = (short) ((9 + buyerIndex - 3) % 9);
						showItemInfo();
						updateItemLabel();
						break;
					}
					actionMenuSprite.setFrame((short) 4, (byte) -1, true);
					setState(1);
					break;
				}
				// Cell 8 is the back cell.
				if (buyerIndex == 8) {
					setState(1);
					break;
				}
				// Counts stock left after what other heroes have reserved this round; at 0 the buy
				// dialog opens instead. Example: with two owned and one reserved, one is still
				// usable.
				if (FieldScene.sumItemCount(800 + buyerIndex, -1) - countReservedItems(800 + buyerIndex) <= 0) {
					isBuying = true;
					buyNum = 1;
					break;
				}
				switch (buyerIndex) {
				// Item 805 targets an enemy. Item 806 targets a fallen hero and is refused when
				// nobody is down. Item 807 starts the confirmation, marks the entry as type 8 and
				// hands over to state 15. Every other item targets a living hero.
				case 5:
					enemyTarget = nextLiveEnemyIndex(0);
					setState(2);
					break;
				case 6:
					if (anyPlayerDown()) {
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
					confirmSprite.setFrame((short) 0, (byte) -1, true);
					confirmSprite.setVisible(true);
					actionQueue2[actionIndex][1] = 8;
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
			if (!isPressed(196640) && !wasInside(118, 220, 50, 50)) {
				if (!isPressed(262144) && !wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
					if (!isPressed(16400) && !pressedInside(238, 157, 42, 40)) {
						if (!isPressed(32832) && !pressedInside(364, 156, 42, 40)) {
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
			// The price is doubled, because << shifts the product: 3 items at price 50 cost 300.
			// Items are added only when addGold accepts the negative amount; otherwise the
			// purchase screen opens in mode -6.
			if (FieldScene.addGold(-(buyNum * GameData.itemData[8][buyerIndex][0] << 1))) {
				FieldScene.addItem((short) (800 + buyerIndex), (short) buyNum);
				DialogView.getInstance().showDialog((byte) 3, "购买成功");
				DialogView.getInstance().attach(getInstance());
				isBuying = false;
				break;
			}
			PurchaseScreen.setMode(-6);
			break;
		case 7:
			resolveAction();
			break;
		case 10:
			updateEscape();
			break;
		// Hands out one reward per dialog. rewardIndex 0 to playerCount - 1 gives each hero
		// experience and lifts a fallen hero to 1 HP; playerCount gives gold; after that each
		// (count, id) pair shows an item. Example with two heroes and one drop (length 5): indexes
		// 0, 1, 2 and 3 show dialogs, the pair leaves the index at 4, the next frame reaches 5,
		// and the frame after that calls BattleOver.
		case 11:
			if (rewardIndex == rewards.length) {
				BattleOver();
				break;
			}
			rewardIndex++;
			if (rewardIndex < playerCount) {
				tickStarCountdown(unitIds[rewardIndex], true);
				if (FieldScene.currentStats[unitIds[rewardIndex]][0] <= 0) {
					FieldScene.currentStats[unitIds[rewardIndex]][0] = 1;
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
			if (rewardIndex < rewards.length) {
				// The item id is split into category id / 100 and index id % 100; rewardIndex then
				// skips the id slot.
				DialogView.getInstance().applyReward(-1, rewards[rewardIndex + 1] / 100,
						rewards[rewardIndex + 1] % 100, rewards[rewardIndex]);
				DialogView.getInstance().attach(getInstance());
				rewardIndex++;
			}
			break;
		case 12:
		case 16:
			handleInput();
			break;
		// Loading spreads its work over separate frames, so the progress text can redraw between
		// steps.
		case 14:
			switch (++loadStep) {
			case 1:
				Clock.paused = true;
				skillLocked = false;
				GameScreen.getMediaStore().loadTrack(1);
				break;
			case 7:
				Hud.getInstance().releaseResources();
				break;
			case 12:
				// The party has partySize + 1 members, and slot i takes partyOrder[i].
				playerCount = FieldScene.partySize + 1;
				unitIds = new int[playerCount];
				partyBuffs = new int[playerCount][8];
				for (int i = 0; i < playerCount; i++) {
					unitIds[i] = FieldScene.partyOrder[i];
				}
				reservedItems = new int[playerCount];
				// Boss enemies are read from resource files, and the same row is copied into both
				// the current row and the base row.
				if (Options.bossBattle) {
					enemyCount = Options.bossIds.length;
					GameData.bossNames = new String[enemyCount];
					enemyStats = new int[enemyCount << 1][];
					enemyIDList = new int[enemyCount];
					System.arraycopy(Options.bossIds, 0, enemyIDList, 0, enemyCount);
					for (int i = 0; i < enemyCount; i++) {
						GameData.enemyRow = getBossAttrib(enemyIDList[i], i);
						enemyStats[i << 1] = new int[GameData.enemyRow.length];
						enemyStats[(i << 1) + 1] = new int[GameData.enemyRow.length];
						for (int i1 = 0; i1 < GameData.enemyRow.length; i1++) {
							enemyStats[i << 1][i1] = GameData.enemyRow[i1];
							enemyStats[(i << 1) + 1][i1] = GameData.enemyRow[i1];
						}
					}
					break;
				}
				// A random battle has between playerCount and playerCount plus half of it, rounded
				// up, enemies: with three heroes this is randomInRange(3, 5).
				enemyCount = GameUtils.randomInRange(playerCount, (playerCount + 1 >> 1) + playerCount);
				enemyStats = new int[enemyCount << 1][];
				enemyIDList = new int[enemyCount];
				for (int i = 0; i < enemyCount; i++) {
					int monsterIndex = GameUtils.randomInRange(0, GameData.monsterIds.length - 1);
					enemyIDList[i] = GameData.monsterIds[monsterIndex];
					// A random enemy row is seven computed columns followed by the monster table
					// row from its column 1 on. Both rows start out identical.
					enemyStats[i << 1] = new int[GameData.monsterStats[enemyIDList[i]].length + 7];
					enemyStats[(i << 1) + 1] = new int[GameData.monsterStats[enemyIDList[i]].length + 7];
					// Column 0 is the level: baseLevel shifted by -1 to 1, and at least 1. Columns
					// 1 to 6 come from computeStat, with the monster's column 5 as the job.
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
					// monsterStats column i lands in column i + 6. For example, its column 3
					// becomes enemy column 9, the sprite id read when enemy sprites load.
					for (int i1 = 1; i1 < GameData.monsterStats[enemyIDList[i]].length; i1++) {
						enemyStats[i << 1][i1 + 6] = GameData.monsterStats[enemyIDList[i]][i1];
						enemyStats[(i << 1) + 1][i1 + 6] = GameData.monsterStats[enemyIDList[i]][i1];
					}
				}
				break;
			case 15:
				// Builds every sprite. Unit sprites must exist before refreshUnit and placeUnit
				// position them, and positions must be filled before sortBySpeed runs.
				backgroundSprite = new Sprite();
				backgroundSprite.advanceFrame(57, false);
				heroAvatars = new Sprite[playerCount];
				heroShadows = new Sprite[playerCount];
				portraitSprite.advanceFrame(141, false);
				for (int i = 0; i < heroAvatars.length; i++) {
					heroAvatars[i] = new Sprite();
					heroShadows[i] = new Sprite();
					short equipId;
					// A hero's layered sprites come from the item in equipment slot 0 (that item's
					// itemData column 8), or from 67 + id * 6 when the slot is empty.
					int spriteId = (equipId = FieldScene.equipData[unitIds[i]][0][0]) == -1
							? 67 + unitIds[i] * 6
							: (int) GameData.itemData[equipId / 100][equipId % 100][8];
					heroAvatars[i].advanceFrame(spriteId, false);
					heroShadows[i].advanceFrame(spriteId, false);
				}
				unitSprites = new Sprite[playerCount + enemyCount];
				for (int i = 0; i < unitSprites.length; i++) {
					unitSprites[i] = new Sprite();
					if (i < playerCount) {
						// Character ids must stay within 0 to 2: they index heroSpriteIds and
						// the hero part of animationFrameLists.
						unitSprites[i].advanceFrame(heroSpriteIds[unitIds[i]], false);
						refreshUnit(i);
					} else {
						// An enemy's sprite resource is column 9 of its current row.
						unitSprites[i].advanceFrame(enemyStats[i - playerCount << 1][9], false);
						placeUnit(i);
					}
				}
				actionQueue2 = new int[playerCount + enemyCount][4];
				positions = new int[playerCount + enemyCount][2];
				formationSize = animStep;
				// Creates playerCount + 2 rows of 5 * 5 sprites: one per hero, one for enemies and
				// items, and one for star skills.
				effectSprites = new Sprite[playerCount + 2][formationSize * (lastStage + 1)];
				actionShadows = new Sprite[playerCount + 2][formationSize * (lastStage + 1)];
				for (int i = 0; i < effectSprites.length; i++) {
					for (int i1 = 0; i1 < effectSprites[i].length; i1++) {
						effectSprites[i][i1] = new Sprite();
						actionShadows[i][i1] = new Sprite();
						effectSprites[i][i1].setVisible(false);
						actionShadows[i][i1].setVisible(false);
						if (i < playerCount) {
							effectSprites[i][i1].advanceFrame(animationFrameLists[unitIds[i]], false);
							actionShadows[i][i1].advanceFrame(animationFrameLists[unitIds[i]], false);
						} else {
							effectSprites[i][i1].advanceFrame(animationFrameLists[i + 3 - playerCount], false);
							actionShadows[i][i1].advanceFrame(animationFrameLists[i + 3 - playerCount], false);
						}
					}
				}
				// 初始化行动顺序表：第一位存储角色位置，第二位存储速度
				for (int i = 0; i < playerCount + enemyCount; i++) {
					positions[i][0] = i;
					if (i < playerCount) {
						// Starting speed is maxStats column 8 for heroes and column 6 for enemies;
						// computeSpeeds applies effects 26 and 104 at each round.
						positions[i][1] = FieldScene.maxStats[unitIds[i]][8];
					} else {
						positions[i][1] = enemyStats[i - playerCount << 1][6];
					}
				}
				enemyHitSprites = new Sprite[enemyCount];
				for (int i = 0; i < enemyHitSprites.length; i++) {
					enemyHitSprites[i] = new Sprite();
					enemyHitSprites[i].advanceFrame(54, false);
					enemyHitSprites[i].setVisible(false);
				}
				for (int i = 0; i < 10; i++) {
					hitSprites[i] = new Sprite();
					hitSprites[i].advanceFrame(54, false);
					hitSprites[i].setVisible(false);
				}
				sortBySpeed();
				starSprites = new Sprite[playerCount];
				for (int i = 0; i < starSprites.length; i++) {
					starSprites[i] = new Sprite();
					if (FieldScene.equipped[unitIds[i]] != -1) {
						starSprites[i].advanceFrame(GameData.slotData[FieldScene.equipped[unitIds[i]]][9], isBuying);
						starSprites[i].setFrame((short) 0, (byte) -1, true);
						starSprites[i].setPosition(unitSprites[i].getX() + 15, unitSprites[i].getY() - 20);
						starSprites[i].setVisible(true);
					}
				}
				confirmSprite = new Sprite();
				confirmSprite.advanceFrame(63, false);
				confirmSprite.setVisible(false);
				confirmSprite.setPosition(getWidth() >> 1, getHeight() >> 1);
				actionMenuSprite = new Sprite();
				actionMenuSprite.advanceFrame(59, false);
				actionMenuSprite.setVisible(true);
				actionMenuSprite.setFrame((short) 4, (byte) -1, true);
				updateCommandLabel();
				actionMenuSprite.setPosition(getWidth() >> 1, getHeight() >> 1);
				for (int i = 0; i < bannerSprites.length; i++) {
					bannerSprites[i] = new Sprite();
					bannerSprites[i].advanceFrame(54, false);
					bannerSprites[i].setVisible(false);
				}
				for (int i = 0; i < buttonSprites.length; i++) {
					buttonSprites[i] = new Sprite();
					buttonSprites[i].advanceFrame(59, false);
				}
				cursorImage = ImageLoader.loadImage(141);
				for (int i = 0; i < effectIcons.length; i++) {
					effectIcons[i] = new Sprite();
					effectIcons[i].advanceFrame(58, false);
				}
				arrowImage = ImageLoader.loadImage(5);
				barImage = ImageLoader.loadImage(16);
				itemImage = ImageLoader.loadImage(424);
				drawOrder = new int[playerCount + enemyCount];
				for (int i = 0; i < drawOrder.length; i++) {
					drawOrder[i] = i;
				}
				// Buff rows are recreated with every pair empty (-1).
				partyBuffs = new int[playerCount][8];
				enemyBuffs = new int[enemyCount][8];
				for (int i = 0; i < playerCount + enemyCount; i++) {
					for (int i1 = 0; i1 < 8; i1++) {
						if (i < playerCount) {
							partyBuffs[i][i1] = -1;
						} else {
							enemyBuffs[i - playerCount][i1] = -1;
						}
					}
				}
				break;
			// Rewards are fixed before the battle begins. The buff rows are still empty here, so
			// effects 24 (experience) and 25 (gold) come from equipment alone.
			case 20: {
				popupQueue = new int[10][5];
				turnCounter = 0;
				rewardIndex = -1;
				int[] experience = new int[playerCount];
				int goldBonus = 0;
				if (Options.bossBattle) {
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
				// Each enemy has a randomInRange(0, 1) chance of a drop; a drop picks slot 0 to 3
				// of columns 14 to 17.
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
				// For each enemy, the base is computeStat(8) = level * 2 + 2, lowered by 10% of
				// itself per level the hero stands above the enemy and raised per level below it,
				// with floors at 5% of the base and at 1. Example: an enemy at level 5 gives 12,
				// and a level-7 hero loses 2 * 10 * 12 / 100 = 2 and gains 10. The total is
				// divided by playerCount and then raised by effect 24.
				for (int i2 = 0; i2 < playerCount; i2++) {
					int expBonus = getTotalBonus(i2, 24);
					for (int i3 = 0; i3 < enemyCount; i3++) {
						int current = experience[i2];
						short heroLevel = FieldScene.levels[unitIds[i2]];
						int enemyLevel = enemyStats[i3 << 1][0];
						int baseExp = computeStat(8, enemyStats[i3 << 1][0], 0);
						int scaled = baseExp - (heroLevel - enemyLevel) * 10 * baseExp / 100;
						int gained = scaled > baseExp * 5 / 100 ? scaled : baseExp * 5 / 100;
						experience[i2] = current + (gained > 1 ? gained : 1);
					}
					experience[i2] /= playerCount;
					rewards[i2] = experience[i2] * (expBonus + 100) / 100;
					goldBonus += getTotalBonus(i2, 25);
				}
				// Gold per enemy is (5 + level * 2) >> 1, because + binds tighter than >>; level 5
				// gives 7. It is then scaled by the party's summed effect 25, which the loop above
				// has finished adding.
				for (int i2 = 0; i2 < enemyCount; i2++) {
					rewards[playerCount] += (5 + enemyStats[i2 << 1][0] * 2 >> 1) * (goldBonus + 100) / 100;
				}
				int slot = playerCount + 1;
				for (int i3 = 0; i3 < enemyCount; i3++) {
					if (dropSlots[i3] != -1) {
						// slot % 4 keeps the pick within columns 14 to 17. rewards then holds
						// count 1 followed by that item id.
						rewards[slot + 1] = enemyStats[i3 << 1][14 + dropSlots[i3] % 4];
						rewards[slot] = 1;
						slot += 2;
					}
				}
				break;
			}
			// The battle starts in state -1 after startRound has built the first order and the
			// star pass. Track 0 plays in a boss battle and track 1 otherwise, and the clock
			// resumes. The defeat check catches a party that starts with nobody above 0 HP.
			case 26:
				setState(-1);
				startRound();
				if (Options.bossBattle) {
					GameScreen.getMediaStore().play(0, 1);
				} else {
					GameScreen.getMediaStore().play(1, 1);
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
		// The '破' prompt. A confirm key, or the 30 px box at the bottom left, accepts unless the
		// confirmation is already showing. Back returns to the state that opened the prompt.
		case 17:
			if (!isPressed(196640) && !wasInside(0, getHeight() - 30, 30, 30) || confirmSprite.isVisible()) {
				if (!isPressed(262144) && !wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
					break;
				}
				setState(returnState);
				break;
			}
			// With item 807 owned, the confirmation plays and update applies it later. Otherwise a
			// dialog explains, or the purchase screen opens in mode -7 if it is unlocked.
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
		// Spawns the next stage of an area animation once its lead sprite reaches actionState.
		// Frames that return early above skip this call.
		updateDrawQueue();
	}


	/**
	 * Draws the battle in layers: background, effect shadows, units in y order with their bars and
	 * buff icons, effects, hit flashes, the state's target arrows, popups, the confirmation and
	 * the caption. After those come the state's own panel, the flash bars and any dialog.
	 */
	public final void paint(Graphics g) {
		if (currentState != 14) {
			if (extraTurn) {
				Draw.drawAlphaRect(g, 0, 0, 0, getWidth(), getHeight());
			} else {
				backgroundSprite.showFrame(g, (short) 0, (byte) -1, getWidth() >> 1, getHeight() >> 1);
			}
			for (int i = 0; i < effectSprites.length; i++) {
				for (int j = 0; j < effectSprites[i].length; j++) {
					actionShadows[i][j].drawAt(g, 0, 0);
				}
			}
			for (int i = 0; i < drawOrder.length; i++) {
				// Indices below playerCount are our units and are read through unitIds. Indices at
				// or above it are enemy number unit - playerCount.
				if (drawOrder[i] < playerCount) {
					if (FieldScene.equipped[unitIds[drawOrder[i]]] != -1) {
						starSprites[drawOrder[i]].drawAt(g, 0, 0);
					}
					heroShadows[drawOrder[i]].drawAt(g, 0, 0);
					unitSprites[drawOrder[i]].drawAt(g, 0, 0);
					heroAvatars[drawOrder[i]].drawAt(g, 0, 0);
					int unit = drawOrder[i];
					// Bars and buff icons are hidden while an action resolves in state 7.
					if (currentState != 7) {
						// HP bar from colour set 0, then the MP bar from set 1 four pixels lower.
						drawStatusBar(g, 0, FieldScene.maxStats[unitIds[unit]][0], FieldScene.currentStats[unitIds[unit]][0], 0,
								unitSprites[unit].getX(), unitSprites[unit].getY());
						drawStatusBar(g, 4, FieldScene.maxStats[unitIds[unit]][1], FieldScene.currentStats[unitIds[unit]][1], 1,
								unitSprites[unit].getX(), unitSprites[unit].getY());
						// Four icons per hero, 10 px apart, taken from effectIcons 10 + slot * 4.
						for (int k = 0; k < partyBuffs[unit].length >> 1; k++) {
							if (partyBuffs[unit][k << 1] != -1) {
								effectIcons[10 + (unit << 2) + k].showFrame(g, statusFrame(partyBuffs[unit][k << 1]), (byte) -1,
										unitSprites[unit].getX() - 19 + k * 10, unitSprites[unit].getY() + (Hud.barColors[1].length + 2 << 1));
								//这些效果在图标下方显示数值
								if (partyBuffs[unit][k << 1] < 107 && partyBuffs[unit][k << 1] >= 100
										|| partyBuffs[unit][k << 1] == 112) {
									Draw.drawNumber(g, partyBuffs[unit][(k << 1) + 1], unitSprites[unit].getX() - 13 + k * 10,
											unitSprites[unit].getY() + (Hud.barColors[1].length + 2 << 1) + 10, 0, 36);
								}
							}
						}
					}
				} else {
					// Frame 3 is the defeated pose set by markDefeatedEnemies, so fallen enemies
					// are skipped entirely.
					if (unitSprites[drawOrder[i]].animator.getFrame() != 3) {
						unitSprites[drawOrder[i]].drawAt(g, 0, 0);
						int unit = drawOrder[i];
						if (currentState != 7) {
							// The enemy bar compares column 1 of the current row with column 1 of
							// the base row.
							drawStatusBar(g, 0, enemyStats[(unit - playerCount << 1) + 1][1], enemyStats[unit - playerCount << 1][1],
									0, unitSprites[unit].getX(), unitSprites[unit].getY());
							for (int k = 0; k < enemyBuffs[unit - playerCount].length >> 1; k++) {
								if (enemyBuffs[unit - playerCount][k << 1] != -1) {
									effectIcons[22 + (unit << 2) + k].showFrame(g, statusFrame(enemyBuffs[unit - playerCount][k << 1]), (byte) -1,
											unitSprites[unit].getX() - 19 + k * 10, unitSprites[unit].getY() + (Hud.barColors[1].length + 2));
									if (enemyBuffs[unit - playerCount][k << 1] < 107 && enemyBuffs[unit - playerCount][k << 1] >= 100
											|| enemyBuffs[unit - playerCount][k << 1] == 112) {
										Draw.drawNumber(g, enemyBuffs[unit - playerCount][(k << 1) + 1],
												unitSprites[unit].getX() - 13 + k * 10,
												unitSprites[unit].getY() + (Hud.barColors[1].length + 2) + 10, 0, 36);
									}
								}
							}
						}
					}
				}
			}
			for (int i = 0; i < effectSprites.length; i++) {
				for (int j = 0; j < effectSprites[i].length; j++) {
					effectSprites[i][j].drawAt(g, 0, 0);
				}
			}
			for (int i = 0; i < enemyHitSprites.length; i++) {
				enemyHitSprites[i].drawAt(g, 0, 0);
			}
			for (int i = 0; i < hitSprites.length; i++) {
				hitSprites[i].drawAt(g, 0, 0);
			}
			switch (currentState) {
				case 0:
					drawSelector(g, heroTarget);
					break;
				case 2:
					// A group target puts an arrow beside every living enemy. The arrows shift 3
					// px during ticks 6 to 9 of every 10.
					if (enemyTarget == -100) {
						for (int i = 0; i < enemyCount; i++) {
							if (enemyStats[i << 1][1] > 0) {
								g.drawRegion(arrowImage, 0, 0, 19, 17, 5,
										unitSprites[i + playerCount].getCollisionX() + unitSprites[i + playerCount].getCollisionWidth() + 10
										+ (Clock.ticks % 10 > 5 ? 3 : 0),
										unitSprites[i + playerCount].getCollisionY() + (unitSprites[i + playerCount].getCollisionHeight() >> 1) - 10, 6);
							}
						}
						break;
					}
					g.drawRegion(arrowImage, 0, 0, 19, 17, 5,
							unitSprites[enemyTarget + playerCount].getCollisionX() + unitSprites[enemyTarget + playerCount].getCollisionWidth() + 10
							+ (Clock.ticks % 10 > 5 ? 3 : 0),
							unitSprites[enemyTarget + playerCount].getCollisionY() + (unitSprites[enemyTarget + playerCount].getCollisionHeight() >> 1) - 10, 6);
					break;
				default:
					break;
			}
			// Each queued popup is drawn at its unit and then aged by one frame. Column 0 is also
			// the y offset, so the text rises from 10 px to 1 px below the unit.
			for (int i = 0; i < popupQueue.length; i++) {
				if (popupQueue[i][0] > 0) {
					if (popupQueue[i][1] == 0) {
						bannerSprites[i].showFrame(g, (short) 3, (byte) -2, unitSprites[popupQueue[i][2]].getX(),
								unitSprites[popupQueue[i][2]].getY() + popupQueue[i][0]);
					} else if (popupQueue[i][1] > 0) {
						// The critical flag in column 4 adds the banner and switches the number
						// from style 6 to style 8.
						if (popupQueue[i][4] == 1) {
							bannerSprites[i].drawAt(g, 0, popupQueue[i][0]);
							Draw.drawNumber(g, popupQueue[i][1], unitSprites[popupQueue[i][2]].getX(),
									unitSprites[popupQueue[i][2]].getY() + popupQueue[i][0], 8, 33);
						} else {
							Draw.drawNumber(g, popupQueue[i][1], unitSprites[popupQueue[i][2]].getX(),
									unitSprites[popupQueue[i][2]].getY() + popupQueue[i][0], 6, 33);
						}
					} else if (popupQueue[i][1] < 0) {
						// -1 draws banner frame 2. Other negative amounts, which callers pass for
						// heals and drains, draw their absolute value in style 7.
						if (popupQueue[i][1] == -1) {
							bannerSprites[i].showFrame(g, (short) 2, (byte) -2, unitSprites[popupQueue[i][2]].getX(),
									unitSprites[popupQueue[i][2]].getY() + popupQueue[i][0] - 20);
						} else {
							Draw.drawNumber(g, Math.abs(popupQueue[i][1]), unitSprites[popupQueue[i][2]].getX(),
									unitSprites[popupQueue[i][2]].getY() + popupQueue[i][0], 7, 33);
						}
					}
					popupQueue[i][0]--;
				}
			}
			confirmSprite.drawAt(g, 0, 0);
			if ((currentState != 3 || currentState != 5) && hintText != null && !hintText.equals("")) {
				Draw.drawFrame(g, (getWidth() - textWidth(hintText) >> 1) - 15, 0, textWidth(hintText) + 30, lineHeight() + 7, 175, 1);
				BitmapFont.drawString(g, hintText, getWidth() >> 1, 4, 17, 16776960);
			}
		}
		// Panels drawn over the field for the menu states, the buy dialog, the prompts and
		// loading.
		switch (currentState) {
			case 0:
				buttonSprites[0].showFrame(g, (short) 10, (byte) -1, getWidth() >> 1, getHeight());
				Hud.drawPendingText(g, 102, getHeight() - 23, 112, 0);
				drawEscapeButton(g);
				break;
			case 1: {
				// Shows the choosing hero's HP, MP and column-2 bars with their numbers, plus the
				// portrait, at fixed positions near the bottom.
				drawSelector(g, actionQueue2[actionIndex][0]);
				actionMenuSprite.drawAt(g, 0, 0);
				buttonSprites[0].showFrame(g, (short) 10, (byte) -1, getWidth() >> 1, getHeight());
				int unit = actionQueue2[actionIndex][0];
				drawStatusBar(g, 0, FieldScene.maxStats[unitIds[unit]][0], FieldScene.currentStats[unitIds[unit]][0], 0, 180, 215);
				drawStatNumbers(g, FieldScene.maxStats[unitIds[unit]][0], FieldScene.currentStats[unitIds[unit]][0], 180, 216);
				drawStatusBar(g, 0, FieldScene.maxStats[unitIds[unit]][1], FieldScene.currentStats[unitIds[unit]][1], 1, 180, 223);
				drawStatNumbers(g, FieldScene.maxStats[unitIds[unit]][1], FieldScene.currentStats[unitIds[unit]][1], 180, 224);
				drawStatusBar(g, 0, FieldScene.maxStats[unitIds[unit]][2], FieldScene.currentStats[unitIds[unit]][2], 2, 180, 231);
				drawStatNumbers(g, FieldScene.maxStats[unitIds[unit]][2], FieldScene.currentStats[unitIds[unit]][2], 180, 232);
				portraitSprite.showFrame(g, (short) (unitIds[unit] + 3), (byte) -1, (getWidth() >> 1) - 60, getHeight() - 27);
				// The escape button shows only when activeHeroCount has passed 1 and firstCommand is
				// false.
				if (!firstCommand && activeHeroCount > 1) {
					drawEscapeButton(g);
				}
				break;
			}
			case 2:
				if (actionMenuSprite.animator.getFrame() != 4) {
					buttonSprites[0].showFrame(g, (short) 10, (byte) -1, getWidth() >> 1, getHeight());
					Hud.drawPendingText(g, 102, getHeight() - 23, 112, 0);
				}
				drawEscapeButton(g);
				break;
			case 3:
				drawSelector(g, actionQueue2[actionIndex][0]);
				drawSkillMenu(g, actionQueue2[actionIndex][0]);
				if (actionMenuSprite.animator.getFrame() != 4) {
					buttonSprites[0].showFrame(g, (short) 10, (byte) -1, getWidth() >> 1, getHeight());
					Hud.drawPendingText(g, 102, getHeight() - 23, 112, 0);
				}
				break;
			case 5:
				drawItemMenu(g);
				buttonSprites[0].showFrame(g, (short) 10, (byte) -1, getWidth() >> 1, getHeight());
				Hud.drawPendingText(g, 102, getHeight() - 23, 112, 0);
				if (isBuying) {
					// Buy dialog: dims the screen, names item 800 + buyerIndex, and shows the
					// quantity and the doubled cost, computed as in state 5.
					Draw.drawAlphaRect(g, 3355494, 0, 0, getWidth(), getHeight());
					Draw.drawFrame(g, 5, getHeight() / 6, getWidth() - 10, getHeight() / 3 << 1, 255, 2);
					BitmapFont.drawString(g,
							new StringBuffer().append("购买").append(GameData.itemInfo[8][buyerIndex][0]).toString(),
							getWidth() >> 1, (getHeight() >> 1) - lineHeight() - 20, 33, 16776960);
					Draw.drawImage(g, itemImage, 0, getWidth() >> 1, getHeight() >> 1, 3);
					BitmapFont.drawString(g, new StringBuffer().append("").append(buyNum).toString(), getWidth() >> 1,
							(getHeight() >> 1) + 8, 33, 16777215);
					BitmapFont.drawString(g,
							new StringBuffer().append("花费金钱 : ")
							.append(buyNum * GameData.itemData[8][buyerIndex][0] << 1).toString(), getWidth() >> 1,
							(getHeight() >> 1) + lineHeight(), 17, 16776960);
					drawItemButton(g);
					drawEscapeButton(g);
				}
				break;
			case 12:
			case 17:
				if (!confirmSprite.animator.isDone()) {
					drawMenuBackground(g);
				}
				break;
			case 14:
				Draw.drawAlphaRect(g, 0, 0, 0, getWidth(), getHeight());
				GameScreen.getInstance().paintTitle(g);
				// loadStep is shown times four, so 25 displays as 100%.
				BitmapFont.drawString(g, new StringBuffer().append("载入中...").append(loadStep << 2).append("%").toString(),
						getWidth() >> 1, getHeight(), 33, 16777215);
				break;
			default:
				break;
		}
		// Flash bars. Column 0 is both the height and the frames left; the colour alternates with
		// its parity and the bar shrinks by one each painted frame, so a 6-frame flash draws
		// heights 6, 5, 4, 3, 2 and 1 centred on its y.
		for (int i = 0; i < flashEffects.length; i++) {
			if (flashEffects[i][0] > 0) {
				short y = flashEffects[i][1];
				short size = flashEffects[i][0];
				Draw.drawAlphaRect(g, size % 2 == 0 ? 16777215 : 13494969, 0, y - (size >> 1), getWidth(), size);
				flashEffects[i][0]--;
			}
		}
		// The dialog draws last, so it sits over everything else.
		DialogView.getInstance().draw(g);
	}

	//释放战斗资源并回到载入状态
	private void resetStage() {
		// Returns to state 14 at load step 0, so the next battle rebuilds everything. Each
		// sprite's animator is released before its array is dropped.
		currentState = 14;
		loadStep = 0;
		actionIndex = 0;
		actionDone = false;
		partyBuffs = null;
		enemyStats = null;
		enemyIDList = null;
		backgroundSprite.animator.release();
		portraitSprite.animator.release();
		// heroShadows is indexed with heroAvatars' length, so both arrays must be the same length.
		for (int i = 0; i < heroAvatars.length; i++) {
			heroAvatars[i].animator.release();
			heroShadows[i].animator.release();
		}
		heroShadows = null;
		heroAvatars = null;
		for (int i = 0; i < unitSprites.length; i++) {
			unitSprites[i].animator.release();
		}
		unitSprites = null;
		actionQueue2 = null;
		positions = null;
		for (int i = 0; i < effectSprites.length; i++) {
			for (int j = 0; j < effectSprites[i].length; j++) {
				effectSprites[i][j].animator.release();
				actionShadows[i][j].animator.release();
			}
		}
		effectSprites = null;
		actionShadows = null;
		for (int i = 0; i < enemyHitSprites.length; i++) {
			enemyHitSprites[i].animator.release();
		}
		enemyHitSprites = null;
		// The hard-coded 10 matches the size of hitSprites.
		for (int i = 0; i < 10; i++) {
			hitSprites[i].animator.release();
		}
		actionMenuSprite.animator.release();
		confirmSprite.animator.release();
		for (int i = 0; i < bannerSprites.length; i++) {
			bannerSprites[i].animator.release();
		}
		for (int i = 0; i < buttonSprites.length; i++) {
			buttonSprites[i].animator.release();
		}
		for (int i = 0; i < effectIcons.length; i++) {
			effectIcons[i].animator.release();
		}
		ImageLoader.releaseImage(17);
		arrowImage = null;
		ImageLoader.releaseImage(16);
		barImage = null;
		ImageLoader.releaseImage(422);
		ImageLoader.releaseImage(424);
		itemImage = null;
		drawOrder = null;
		rewards = null;
	}

	// 数值显示队列：[0]显示计时，[1]数值，[2][3]显示位置对应的单位，[4]是否暴击
	
	
	
	// 设置当前状态，并处理进入该状态时的逻辑
	private void setState(int newState) {
		// Entry hooks set captions and apply one-time effects. The assignment of returnState and
		// currentState at the end runs for every state, including a re-entry of the current one.
		switch (newState) {
		case 0:
			// Entering party targeting refreshes the caption for the skill and item commands.
			switch (actionMenuSprite.animator.getFrame()) {
			case 5:
				updateSkillLabel();
				break;
			case 6:
				updateTargetLabel();
				break;
			default:
				break;
			}
			break;
		case 1:
			updateCommandLabel();
			break;
		case 2:
			switch (actionMenuSprite.animator.getFrame()) {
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
			// Caption for the action being resolved: the actor's name followed by the action, for
			// example a hero's name plus '普通攻击' for type 4.
			StringBuffer result = new StringBuffer();
			// Actor indices below playerCount are party members. Enemy indices are offset by
			// playerCount into enemyIDList and the name tables. A sequence row is [actor, action
			// type, skill id].
			if (isPlayerSide(actionQueue2[actionIndex][0])) {
				// 玩家名字
				result.append(FieldScene.labels[unitIds[actionQueue2[actionIndex][0]]]);
			} else {
				if (Options.bossBattle) {
					result.append(GameData.bossNames[actionQueue2[actionIndex][0] - playerCount]);
				} else {
					// 怪物名字
					result.append(GameData.enemyNames[enemyIDList[actionQueue2[actionIndex][0] - playerCount]]);
				}
			}
			switch (actionQueue2[actionIndex][1]) {
			case 4:
				result.append("普通攻击");
				break;
			case 5:
			case 7:
				result.append(new StringBuffer().append(":").append(GameData.skillNames[actionQueue2[actionIndex][2]][0]).toString());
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
			hintText = result.toString();
			break;
		case 11:
			// 胜利
			for (int j = 0; j < playerCount; ++j) {
				// 玩家HP、MP按加成恢复
				int hpRegen = getTotalBonus(j, 29);
				int mpRegen = getTotalBonus(j, 30);
				// Victory regeneration restores the percentage of max HP and MP given by effects
				// 29 and 30, capped at max: 10% of 300 HP adds 30.
				FieldScene.currentStats[unitIds[j]][0] += FieldScene.maxStats[unitIds[j]][0] * hpRegen / 100;
				if (FieldScene.currentStats[unitIds[j]][0] > FieldScene.maxStats[unitIds[j]][0]) {
					FieldScene.currentStats[unitIds[j]][0] = FieldScene.maxStats[unitIds[j]][0];
				}
				FieldScene.currentStats[unitIds[j]][1] += FieldScene.maxStats[unitIds[j]][1] * mpRegen / 100;
				if (FieldScene.currentStats[unitIds[j]][1] > FieldScene.maxStats[unitIds[j]][1]) {
					FieldScene.currentStats[unitIds[j]][1] = FieldScene.maxStats[unitIds[j]][1];
				}
			}
			if (!Options.bossBattle) {
				// Each enemyIDList entry counts separately, so two copies of one enemy advance a
				// matching quest twice. Progress stops at column 5.
				for (int k = 0; k < enemyIDList.length; ++k) {
					int enemyId = enemyIDList[k];
					for (int q = 0; q < GameData.quests.length; ++q) {
						// 击败指定敌人的任务计数
						if (!Options.bossBattle && GameData.quests[q][0] == 2 && GameData.quests[q][3] == 2 && GameData.quests[q][4] == enemyId) {
							++GameData.quests[q][1];
							if (GameData.quests[q][1] >= GameData.quests[q][5]) {
								GameData.quests[q][1] = GameData.quests[q][5];
								DialogView.getInstance().showPair("完成任务", GameData.questTexts[q][0]);
								DialogView.getInstance().attach(getInstance());
								FieldScene.setQuestState(q, 1);
								GameScreen.getInstance();
								GameScreen.applyScenePlacements();
							}
						}
					}
				}
			}
			// The victory dialog is attached after any quest dialogs, and equipped stars lose
			// durability.
			DialogView.getInstance().showDialog((byte) 3, "战斗胜利");
			DialogView.getInstance().attach(getInstance());
			decayEquipment();
			hintText = "战斗胜利";
			break;
		case 12:
			// 战斗失败
			if (Options.scriptedBattle) {
				// Only a scripted battle shows a dialog here. Otherwise the defeat panel comes
				// from state 12's handler and from paint.
				DialogView.getInstance().showDialog((byte) 3, "战斗失败");
				DialogView.getInstance().attach(getInstance());
				decayEquipment();
			}
			hintText = "战斗失败";
			break;
		default:
			break;
		}
		returnState = currentState;
		currentState = (byte) newState;
	}
	
	// 结算一次行动；skillId 为 -1 时表示普通攻击，onOther 为 true 时效果显示在 otherIndex 上
	private void performAction(int playerIndex, int otherIndex, boolean onOther, int skillId) {
		// The argument roles differ by side. In resolveAction's calls, party actions pass (actor,
		// target, true, skill) and enemy actions pass (target, acting enemy, false, skill), so
		// onOther ? otherIndex : playerIndex is the affected unit. skillLocked is set first so
		// that resolveAction does not apply the effect again.
		skillLocked = true;
		delay = 10;
		switch (skillId) {
		case 13:
		case 79:
			break;
		// Cleansing skills: 63, 64 and 76 clear statuses (ids 100 and up) on the caster's own
		// side, while 66, 67 and 77 clear passives on the opposing side. onOther tells which buff
		// table holds the affected unit.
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
			// The affected unit's position anchors the hit flash. A damaging action also switches
			// that unit to pose 2.
			if (onOther) {
				spriteX = unitSprites[otherIndex].getX();
				spriteY = unitSprites[otherIndex].getY();
				if (skillId == -1 || GameData.skills[skillId][1] > 0) {
					unitSprites[otherIndex].setFrame((short) 2, (byte) -1, true);
				}
			} else {
				spriteX = unitSprites[playerIndex].getX();
				spriteY = unitSprites[playerIndex].getY();
				if (skillId == -1 || GameData.skills[skillId][1] > 0) {
					setFrame(playerIndex, (short) 2);
				}
			}
			if (skillId != -1 && GameData.skills[skillId][1] == 0) {
				// 无数值的技能，按触发率附加效果
				if (GameData.skills[skillId][11] > GameUtils.randomInRange(0, 99)) {
					// Column 11 is the chance in percent: with 30, rolls 0 to 29 apply. Column 0
					// of 2 puts the status on the caster's side, and 3 puts it on the opposing
					// side.
					switch (GameData.skills[skillId][0]) {
					case 2:
						applySkillStatus(onOther, onOther ? otherIndex : playerIndex, skillId);
						break;
					case 3:
						applySkillStatus(!onOther, onOther ? otherIndex : playerIndex, skillId);
						break;
					default:
						break;
					}
				}
			} else {
				int amount = 0;
				// amount -1 marks an immune target and 0 a miss. Both still go into the display
				// queue.
				switch (actionKind) {
				case 0:
					// 玩家普通攻击
					if (isImmune(otherIndex, -1)) {
						amount = -1;
						break;
					}
					if (rollHit(playerIndex, otherIndex, true)) {
						// miss
						amount = 0;
						break;
					}
					amount = calcDamage(playerIndex, otherIndex, skillId);
					damageEnemy(otherIndex, amount, false);
					// Effects 34 and 35 return that percentage of the damage as HP and MP, so a
					// 200 hit with 10% returns 20. The popups are negated so that they draw as
					// gains, and a zero drain adds no popup.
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
					if (isImmune(otherIndex, skillId)) {
						amount = -1;
						break;
					}
					// A negative column 1 heals the party target and a positive one damages the
					// enemy. In both cases column 11 is the chance to add the skill's status: to
					// the party row when healing, to the enemy row otherwise.
					if (GameData.skills[skillId][1] < 0) {
						amount = calcHeal(playerIndex, otherIndex, skillId);
						healHero(otherIndex, -amount);
					} else if (GameData.skills[skillId][1] > 0) {
						amount = calcDamage(playerIndex, otherIndex, actionQueue2[actionIndex][2]);
						damageEnemy(otherIndex, amount, false);
					}
					if (GameUtils.randomInRange(0, 99) < GameData.skills[actionQueue2[actionIndex][2]][11]) {
						applySkillStatus(GameData.skills[skillId][1] < 0, otherIndex, actionQueue2[actionIndex][2]);
					}
					break;
				case 2:
					// 敌人普通攻击
					if (isImmune(playerIndex, -1)) {
						// When the hero is immune, the hit still removes effect 105.
						if (getTotalBonus(playerIndex, 105) > 0) {
							removeDebuffs(playerIndex, 105);
						}
						amount = -1;
						break;
					}
					// In a scripted battle enemy attacks never miss.
					if (rollHit(playerIndex, otherIndex, false) && !Options.scriptedBattle) {
						amount = 0;
						break;
					}
					amount = calcEnemyDamage(playerIndex, otherIndex, -1);
					damageHero(playerIndex, amount);
					break;
				case 3:
					// 敌人技能
					if (isImmune(GameData.skills[skillId][1] < 0 ? otherIndex : playerIndex, skillId)) {
						amount = -1;
						break;
					}
					if (GameData.skills[skillId][1] < 0) {
						// 敌方单位回复HP
						int heal = enemyStats[(otherIndex - playerCount << 1) + 1][1] * GameData.skills[skillId][1] / 100 + 100;
						if (GameUtils.randomInRange(0, 99) < enemyStats[otherIndex - playerCount << 1][8]) {
							popupQueue[queueIndex][4] = 1;
						} else {
							popupQueue[queueIndex][4] = 0;
						}
						amount = heal + heal * (popupQueue[queueIndex][4] == 1 ? 40 : 0) / 100;
						enemyStats[otherIndex - playerCount << 1][1] += Math.abs(amount);
						if (enemyStats[otherIndex - playerCount << 1][1] > enemyStats[(otherIndex - playerCount << 1) + 1][1]) {
							enemyStats[otherIndex - playerCount << 1][1] = enemyStats[(otherIndex - playerCount << 1) + 1][1];
						}
						break;
					}
					if (GameData.skills[skillId][1] > 0) {
						// Damage to the hero, followed by a column-11 chance to place the skill's
						// status on that hero's row.
						amount = calcEnemyDamage(playerIndex, otherIndex, actionQueue2[actionIndex][2]);
						damageHero(playerIndex, amount);
						if (GameUtils.randomInRange(0, 99) < GameData.skills[actionQueue2[actionIndex][2]][11]) {
							applySkillStatus(GameData.skills[skillId][1] > 0, playerIndex, actionQueue2[actionIndex][2]);
						}
					}
					break;
				case 5:
					// 数值按士气系数缩放
					if (isImmune(GameData.skills[skillId][1] < 0 ? playerIndex : otherIndex, skillId)) {
						amount = -1;
						break;
					}
					if (GameData.skills[skillId][1] < 0) {
						int bonus = calcHeal(playerIndex, otherIndex, skillId);
						amount = bonus * getMoraleFactor(ItemStorage.durability[FieldScene.equipped[unitIds[playerIndex]]]) / 100;
						healHero(playerIndex, -amount);
					} else if (GameData.skills[skillId][1] > 0) {
						int damage = calcDamage(playerIndex, otherIndex, skillId);
						amount = damage * getMoraleFactor(ItemStorage.durability[FieldScene.equipped[unitIds[playerIndex]]]) / 100;
						damageEnemy(otherIndex, amount, false);
					}
					if (GameUtils.randomInRange(0, 99) < GameData.skills[skillId][11]) {
						applySkillStatus(GameData.skills[skillId][1] < 0, otherIndex, skillId);
					}
					break;
				case 6:
					// 直接扣除目标当前全部HP
					amount = enemyStats[otherIndex - playerCount << 1][1];
					damageEnemy(otherIndex, amount, false);
					break;
				default:
					break;
				}
				// 存入显示队列，由动画部分读取
				popupQueue[queueIndex][0] = 10;
				popupQueue[queueIndex][1] = amount;
				popupQueue[queueIndex][2] = onOther ? otherIndex : playerIndex;
				popupQueue[queueIndex][3] = onOther ? otherIndex : playerIndex;
			}
			// Hit flash only for normal attacks and damaging skills, drawn at the affected unit,
			// 10 px lower.
			if (skillId == -1 || GameData.skills[skillId][1] > 0) {
				hitSprites[queueIndex].setX(spriteX);
				hitSprites[queueIndex].setY(spriteY + 10);
				hitSprites[queueIndex].setFrame((short) 1, (byte) -1, true);
				hitSprites[queueIndex].setVisible(true);
			}
			// queueIndex is a ring over 10 slots shared by popupQueue, hitSprites and
			// bannerSprites.
			++queueIndex;
			if (queueIndex >= 10) {
				queueIndex = 0;
			}
			break;
		}
	}

	/**
	 * Queues a floating number for one unit; callers pass heals and drains negated. delay is set
	 * even for a zero amount, which adds no entry.
	 */
	private void addQueueEntry(int unit, int amount) {
		delay = 10;
		if (amount == 0) {
			return;
		}
		popupQueue[queueIndex][0] = 10;
		popupQueue[queueIndex][1] = amount;
		popupQueue[queueIndex][2] = unit;
		popupQueue[queueIndex][3] = unit;
		popupQueue[queueIndex][4] = 0;
		++queueIndex;
		if (queueIndex >= 10) {
			queueIndex = 0;
		}
	}

	// 返回true则miss
	private boolean rollHit(int hero, int enemy, boolean byParty) {
		// Party attacks start from an accuracy of 100, enemy attacks from the enemy's column 7.
		// Effect 112 is subtracted, read for the hero slot in party attacks and for the enemy in
		// enemy attacks. Example: accuracy 90 and evasion 15 miss on rolls 75 to 99.
		int accuracy = 100;
		int evasion;
		if (byParty) {
			evasion = getTotalBonus(hero, 112);
		} else {
			accuracy = enemyStats[enemy - playerCount << 1][7];
			evasion = sumEffect(enemy - playerCount, 112);
		}
		return GameUtils.randomInRange(0, 99) >= accuracy - evasion ? true : false;
	}

	// 玩家对敌人造成的伤害
	private int calcDamage(int playerIndex, int enemyIndex, int skillId) {
		// A normal attack counts as type 5 and uses stat column 3 on both sides, while skills use
		// column 5. Type 5 takes the enemy's effects 48 and 100; other types take 49 and 101 plus
		// the hero's effect 47. typeBonus is the hero's bonus whose id equals the skill type.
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
		// A crit happens when the roll does not exceed maxStats column 7; calcHeal and
		// calcEnemyDamage use a strict less-than instead.
		if (GameUtils.randomInRange(0, 99) <= FieldScene.maxStats[unitIds[playerIndex]][7]) {
			// 暴击
			bannerSprites[queueIndex].setVisible(true);
			bannerSprites[queueIndex].setFrame((short) 0, (byte) -1, true);
			bannerSprites[queueIndex].setPosition(unitSprites[enemyIndex].getX(), unitSprites[enemyIndex].getY());
			popupQueue[queueIndex][4] = 1;
		} else {
			popupQueue[queueIndex][4] = 0;
		}
		// The formula result gets ±10% variance, and at least 1 damage always lands: 42 with a +5
		// roll becomes 42 * 105 / 100 = 44.
		int damage = computeDamage(attack, defense, skillId == -1 ? 100 : (int) GameData.skills[skillId][1],
				popupQueue[queueIndex][4] == 1, defenseBonus, typeBonus, attackBonus, resistBonus)
				* (100 + GameUtils.randomInRange(-10, 10)) / 100;
		if (damage <= 0) {
			damage = 1;
		}
		// Recoil is a percentage of the damage dealt and hurts the attacker. At 0% no queue entry
		// is added and damageHero returns early.
		int recoil;
		if (skillType == 5) {
			recoil = damage * getTotalBonus(playerIndex, 102) / 100;
		} else {
			recoil = damage * getTotalBonus(playerIndex, 103) / 100;
		}
		addQueueEntry(playerIndex, recoil);
		damageHero(playerIndex, recoil);
		return damage;
	}

	// 技能回复量
	private int calcHeal(int casterIndex, int targetIndex, int skillId) {
		// Crit chance is maxStats column 7, and a crit adds 40 points to the heal percentage.
		// Example: stat 80 with column 1 at -50 heals 80 * 50 / 100 + 100 = 140, or 172 on a crit.
		if (GameUtils.randomInRange(0, 99) < FieldScene.maxStats[unitIds[casterIndex]][7]) {
			bannerSprites[queueIndex].setVisible(true);
			bannerSprites[queueIndex].setFrame((short) 0, (byte) -1, true);
			bannerSprites[queueIndex].setPosition(unitSprites[targetIndex].getX(), unitSprites[targetIndex].getY());
			popupQueue[queueIndex][4] = 1;
		} else {
			popupQueue[queueIndex][4] = 0;
		}

		return FieldScene.maxStats[unitIds[casterIndex]][5] * (-GameData.skills[skillId][1] + (popupQueue[queueIndex][4] == 0 ? 0 : 40)) / 100 + 100;
	}

	// 敌人对玩家造成的伤害
	private int calcEnemyDamage(int playerIndex, int enemyIndex, int skillId) {
		// Once turnCounter reaches 3 in a scripted battle, every enemy hit equals the target's max
		// HP and never crits.
		if (Options.scriptedBattle && turnCounter >= 3) {
			popupQueue[queueIndex][4] = 0;
			return FieldScene.maxStats[unitIds[playerIndex]][0];
		}

		// The enemy attacks with column 2 for type 0 and column 4 otherwise, and the hero defends
		// with maxStats column 4 or 6 to match. Normal attacks count as type 5, so they use 4 and
		// 6.
		int skillType = getSkillType(skillId);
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
		
		// Crit chance is the enemy's column 8 plus its effect 20.
		if (GameUtils.randomInRange(0, 99) < enemyStats[enemyIndex - playerCount << 1][8] + sumEffect(enemyIndex - playerCount, 20)) {
			// 暴击
			popupQueue[queueIndex][4] = 1;
			bannerSprites[queueIndex].setVisible(true);
			bannerSprites[queueIndex].setFrame((short) 0, (byte) -1, true);
			bannerSprites[queueIndex].setPosition(unitSprites[playerIndex].getX(), unitSprites[playerIndex].getY());
		} else {
			popupQueue[queueIndex][4] = 0;
		}
		
		int damage = computeDamage(attack, FieldScene.maxStats[unitIds[playerIndex]][skillType == 0 ? 4 : 6],
				skillId == -1 ? 100 : (int) GameData.skills[skillId][1], popupQueue[queueIndex][4] == 1,
				defenseBonus, typeBonus, attackBonus, resistBonus) * (100 + GameUtils.randomInRange(-10, 10)) / 100;
		if (damage <= 0) {
			damage = 1;
		}
		// Recoil returns to the enemy through damageEnemy with fromRecoil set, so it does not
		// clear effect 105.
		int recoil;
		if (skillType == 5) {
			recoil = damage * sumEffect(enemyIndex - playerCount, 102) / 100;
		} else {
			recoil = damage * sumEffect(enemyIndex - playerCount, 103) / 100;
		}
		addQueueEntry(enemyIndex, recoil);
		damageEnemy(enemyIndex, recoil, true);
		return damage;
	}

	private static int getSkillType(int id) {
		if (id == -1) { // 普通攻击
			return 5;
		}
		return GameData.skills[id][9];
	}

	// 玩家减血
	private void damageHero(int unitIndex, int amount) {
		int gain;

		// Zero damage, or a hero already at 0 HP, changes nothing, not even column 2.
		if (amount == 0) {
			return;
		}
		if (FieldScene.currentStats[unitIds[unitIndex]][0] == 0) {
			return;
		}
		// Column 2 rises by the hit's share of current HP on a scale of 50, at least 1, capped at
		// its max: 40 damage at 200 HP adds 10, and a hit of 200 or more adds 50. This gain
		// applies even when effect 39 below saves the hero.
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
		// Effect 39 turns a lethal hit into 1 HP while HP is at least 15% of max. Example: max
		// 100, current 20 and a hit of 30 leave 1 HP; at current 10 the hero falls.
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
	private void damageEnemy(int unitIndex, int amount, boolean fromRecoil) {
		if (amount == 0) {
			return;
		}
		// Only positive, non-recoil hits remove effect 105. Slots are pairs whose first value is
		// an effect id. Ids above 99 are read from statusEffects by id % 100, and -1 marks a free
		// slot. compactBuffs runs once after the scan.
		if (sumEffect(unitIndex - playerCount, 105) > 0 && amount > 0 && !fromRecoil) {
			// 受到伤害时移除效果105
			for (int j = 0; j < enemyBuffs[unitIndex - playerCount].length >> 1; ++j) {
				if (enemyBuffs[unitIndex - playerCount][j << 1] != -1 && (enemyBuffs[unitIndex - playerCount][j << 1] > 99
						? GameData.statusEffects[enemyBuffs[unitIndex - playerCount][j << 1] % 100][0]
								: GameData.passiveEffects[enemyBuffs[unitIndex - playerCount][j << 1] % 100][0]) == 105) {
					enemyBuffs[unitIndex - playerCount][j << 1] = -1;
					enemyBuffs[unitIndex - playerCount][(j << 1) + 1] = -1;
				}
			}
			compactBuffs(enemyBuffs[unitIndex - playerCount]);
		}
		// Same effect-39 rule as damageHero. Afterwards a scripted battle lifts a result below 0
		// back to 1, and an exact hit to 0 still stands.
		if (sumEffect(unitIndex - playerCount, 39) > 0 && enemyStats[unitIndex - playerCount << 1][1] >= enemyStats[(unitIndex - playerCount << 1) + 1][1] * 15 / 100 && enemyStats[unitIndex - playerCount << 1][1] < amount) {
			enemyStats[unitIndex - playerCount << 1][1] = 1; // 不屈
			return;
		}
		enemyStats[unitIndex - playerCount << 1][1] -= amount;
		if (Options.scriptedBattle) {
			if (enemyStats[unitIndex - playerCount << 1][1] < 0) {
				enemyStats[unitIndex - playerCount << 1][1] = 1;
			}
		} else if (enemyStats[unitIndex - playerCount << 1][1] < 0) {
			enemyStats[unitIndex - playerCount << 1][1] = 0;
		}
	}

	/**
	 * Adds the absolute value, so callers may pass a negated amount. The result is capped at max
	 * HP.
	 */
	private void healHero(int unitIndex, int amount) {
		FieldScene.currentStats[unitIds[unitIndex]][0] += Math.abs(amount);
		if (FieldScene.currentStats[unitIds[unitIndex]][0] > FieldScene.maxStats[unitIds[unitIndex]][0]) {
			FieldScene.currentStats[unitIds[unitIndex]][0] = FieldScene.maxStats[unitIds[unitIndex]][0];
		}
	}


    /**
     * Gives the skill's status (skills column 10) to a unit, using combined slot numbering. Effect
     * 33 on the unit blocks it, and a negative skill id does nothing.
     */
    private void applySkillStatus(boolean isSelf, int slot, int skillId) {
        if (skillId < 0) {
            return;
        }
        int statusId = GameData.skills[skillId][10];

        if (isSelf) {
            if (this.getTotalBonus(slot, 33) != 0) {
                return;
            }

            this.addStatus(statusId, isSelf, slot);

        } else {
            if (this.sumEffect(slot - this.playerCount, 33) != 0) {
                return;
            }

            this.addStatus(statusId, isSelf, slot);
        }
    }

    // Status entries are stored as (id, turns) pairs; when the list is full the oldest entry is dropped.
    private void addStatus(int statusId, boolean isSelf, int slot) {
        if (statusId == -1) {
            return;
        }

        // A new passive (id below 100) lasts 5 turns; a new status (id 100 and up) starts at 1
        // stack.
        int fullDur = statusId < 100 ? 5 : 1;
        int idx = -1;

        // FIND STATUS IN LIST
        if (isSelf) {
            for (int i = 0; i < this.partyBuffs[slot].length >> 1; i++) {
                if (this.partyBuffs[slot][i << 1] == statusId) {
                    idx = i;
                    break;
                }
            }

        } else {
            for (int i = 0; i < this.enemyBuffs[slot - this.playerCount].length >> 1; i++) {
                if (this.enemyBuffs[slot - this.playerCount][i << 1] == statusId) {
                    idx = i;
                    break;
                }
            }
        }

        // ADD STATUS TO LIST
        if (isSelf) {
            if (idx == -1) {
                for (int i = 0; i < this.partyBuffs[slot].length >> 1; i++) {
                    if (this.partyBuffs[slot][i << 1] == -1) {
                        this.partyBuffs[slot][i << 1] = statusId;
                        this.partyBuffs[slot][(i << 1) + 1] = fullDur;
                        return;
                    }
                }

                // A full row shifts every pair down one place, dropping the first, and the new
                // pair takes the last slot at indices 6 and 7.
                for (int i = 0; i < (this.partyBuffs[slot].length >> 1) - 1; i++) {
                    this.partyBuffs[slot][i << 1] = this.partyBuffs[slot][i + 1 << 1];
                    this.partyBuffs[slot][(i << 1) + 1] = this.partyBuffs[slot][(i + 1 << 1) + 1];
                }

                this.partyBuffs[slot][6] = statusId;
                this.partyBuffs[slot][7] = fullDur;
                return;
            }

            // An existing entry gains one and is clamped to 4: a status climbs 2, 3, 4, while a
            // passive entered at 5 becomes 4 on its first repeat.
            this.partyBuffs[slot][(idx << 1) + 1]++;

            if (this.partyBuffs[slot][(idx << 1) + 1] > 4) {
                this.partyBuffs[slot][(idx << 1) + 1] = 4;
                return;
            }

        } else {
            if (idx == -1) {
                for (int i = 0; i < this.enemyBuffs[slot - this.playerCount].length >> 1; i++) {
                    if (this.enemyBuffs[slot - this.playerCount][i << 1] == -1) {
                        this.enemyBuffs[slot - this.playerCount][i << 1] = statusId;
                        this.enemyBuffs[slot - this.playerCount][(i << 1) + 1] = fullDur;
                        return;
                    }
                }

                for (int i = 0; i < (this.enemyBuffs[slot - this.playerCount].length >> 1) - 1; i++) {
                    this.enemyBuffs[slot - this.playerCount][i << 1] = this.enemyBuffs[slot - this.playerCount][i + 1 << 1];
                    this.enemyBuffs[slot - this.playerCount][(i << 1) + 1] = this.enemyBuffs[slot - this.playerCount][(i + 1 << 1) + 1];
                }

                this.enemyBuffs[slot - this.playerCount][6] = statusId;
                this.enemyBuffs[slot - this.playerCount][7] = fullDur;
                return;
            }

            this.enemyBuffs[slot - this.playerCount][(idx << 1) + 1]++;

            if (this.enemyBuffs[slot - this.playerCount][(idx << 1) + 1] > 4) {
                this.enemyBuffs[slot - this.playerCount][(idx << 1) + 1] = 4;
                return;
            }
        }
    }

    // Sorts the turn order by speed, fastest first.
    private void sortBySpeed() {
        int speed;
        int slot;

        for (int i = 0; i < this.playerCount + this.enemyCount - 1; i++) {
            for (int i2 = i + 1; i2 < this.playerCount + this.enemyCount; i2++) {
                // Swaps only on strictly greater speed, so two equal speeds are never swapped
                // directly with each other.
                if (this.positions[i2][1] > this.positions[i][1]) {
                    speed = this.positions[i2][1];
                    slot = this.positions[i2][0];
                    this.positions[i2][1] = this.positions[i][1];
                    this.positions[i2][0] = this.positions[i][0];
                    this.positions[i][1] = speed;
                    this.positions[i][0] = slot;
                }
            }
        }

        return;
    }

    /**
     * Builds an enemy stat from FieldScene.levelTable row job * 3 + band. The band is 0 for levels
     * 1 to 26, 1 for 27 to 52 and 2 otherwise, including 0 and below; job 2 at level 30 reads row
     * 7. Stat 1 adds the squared level times a coefficient, stats 2 to 5 divide the square by a
     * nonzero table value, stat 6 is linear, 7 gives 16, 8 gives level * 2 + 2, and any other
     * gives -1.
     */
    private static int computeStat(int statType, int level, int job) {
        int band = 0;

        if (level > 0 && level < 27) {
            band = 0;

        } else if (level >= 27 && level < 53) {
            band = 1;

        } else {
            band = 2;
        }

        switch (statType) {
            default: {
                return -1;
            }

            case 1: {
                return FieldScene.levelTable[job * 3 + band][0] + FieldScene.levelTable[job * 3 + band][1] * level +
                        level * level * FieldScene.levelTable[job * 3 + band][2];
            }

            case 2: {
                return FieldScene.levelTable[job * 3 + band][3] + FieldScene.levelTable[job * 3 + band][4] * level +
                        level * level / FieldScene.levelTable[job * 3 + band][5];
            }

            case 3: {
                return FieldScene.levelTable[job * 3 + band][6] + FieldScene.levelTable[job * 3 + band][7] * level +
                        level * level / FieldScene.levelTable[job * 3 + band][8];
            }

            case 4: {
                return FieldScene.levelTable[job * 3 + band][9] + FieldScene.levelTable[job * 3 + band][10] * level +
                        level * level / FieldScene.levelTable[job * 3 + band][11];
            }

            case 5: {
                return FieldScene.levelTable[job * 3 + band][12] + FieldScene.levelTable[job * 3 + band][13] * level +
                        level * level / FieldScene.levelTable[job * 3 + band][14];
            }

            case 6: {
                return FieldScene.levelTable[job * 3 + band][15] + FieldScene.levelTable[job * 3 + band][16] * level;
            }

            case 7: {
                return 16;
            }

            case 8: {
                return level * 2 + 2;
            }
        }
    }

    /**
     * Searches forward from start, with wrap-around, for a hero above 0 HP. start must be a valid
     * slot and at least one hero must be alive, or the loop does not end.
     */
    private int nextLiveHeroIndex(int start) {
        int next = start;

        while (FieldScene.currentStats[this.unitIds[next]][0] <= 0) {
            next++;

            if (next >= this.playerCount) {
                next = 0;
            }
        }

        return next;
    }

    /**
     * Searches forward, with wrap-around, for a hero at 0 HP or below. At least one must exist;
     * state 5 checks anyPlayerDown before the revive item sets its first target.
     */
    private int nextDeadHeroIndex(int start) {
        int next = start;

        while (FieldScene.currentStats[this.unitIds[next]][0] > 0) {
            next++;

            if (next >= this.playerCount) {
                next = 0;
            }
        }

        return next;
    }

    /**
     * Heroes who can be given a command: alive and free of effect 105.
     */
    private int countActivePlayers() {
        int count = 0;

        for (int i = 0; i < this.playerCount; i++) {
            if (FieldScene.currentStats[this.unitIds[i]][0] > 0 && this.getTotalBonus(i, 105) == 0) {
                count++;
            }
        }

        return count;
    }

    private boolean anyPlayerDown() {
        for (int i = 0; i < this.playerCount; i++) {
            if (FieldScene.currentStats[this.unitIds[i]][0] <= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Enemy-index version of the hero search, with the same wrap-around and the same need for at
     * least one living enemy.
     */
    private int nextLiveEnemyIndex(int start) {
        int pos = start;

        while (this.enemyStats[pos << 1][1] <= 0) {
            pos++;

            if (pos >= this.enemyCount) {
                pos = 0;
            }
        }

        return pos;
    }

    /**
     * True when the unit at this turn-order position is at least as fast as every living player
     * there; ties count. The result is also stored in firstCommand. With no living player the
     * maximum stays 0.
     */
    private boolean isFirstCommand(int index) {
        // CHECK IF FASTEST AMONG LIVING PLAYERS

        int fastest = 0;

        for (int i = 0; i < this.positions.length; i++) {
            if (this.positions[i][0] < this.playerCount && FieldScene.currentStats[this.unitIds[this.positions[i][0]]][0] > 0 &&
                    fastest < this.positions[i][1]) {
                fastest = this.positions[i][1];
            }
        }

        if (this.positions[index][1] >= fastest) {
            this.firstCommand = true;

        } else {
            this.firstCommand = false;
        }

        return this.firstCommand;
    }

    /**
     * Called once per step, with three cases. In a normal round, once every turn-order entry has
     * run, it applies regeneration and starts a new round. In the star pass a round ends after
     * playerCount entries. Otherwise it checks the current actionQueue2 entry and either performs
     * it or moves actionIndex on. Entry columns are: 0 actor slot, 1 action type (-1 for none), 2
     * item or skill id, 3 target slot (-100 for no single target). Outside the star pass an
     * entry is cancelled (type -1) when the actor is -1, has no HP or carries effect 105. A living
     * enemy entry with no type defaults to type 4.
     */
    private void advanceTurn() {
        // CHECK END OF ROUND

        if (!this.starPass && this.actionIndex == this.positions.length) {
            // START NEW ROUND

            this.actionIndex = 0;

            // CHECK PLAYER BUFFS
            for (int i = 0; i < this.playerCount; i++) {
                // Round-start regeneration: effects 21 and 22 restore that percentage of max HP
                // and MP to living heroes, without any popup.
                if (FieldScene.currentStats[this.unitIds[i]][0] > 0) {
                    int hp = this.getTotalBonus(i, 21);
                    int mp = this.getTotalBonus(i, 22);

                    if (hp > 0) {
                        FieldScene.currentStats[this.unitIds[i]][0] += FieldScene.maxStats[this.unitIds[i]][0] * hp / 100;

                        if (FieldScene.currentStats[this.unitIds[i]][0] > FieldScene.maxStats[this.unitIds[i]][0]) {
                            FieldScene.currentStats[this.unitIds[i]][0] = FieldScene.maxStats[this.unitIds[i]][0];
                        }
                    }

                    if (mp > 0) {
                        FieldScene.currentStats[this.unitIds[i]][1] += FieldScene.maxStats[this.unitIds[i]][1] * mp / 100;

                        if (FieldScene.currentStats[this.unitIds[i]][1] > FieldScene.maxStats[this.unitIds[i]][1]) {
                            FieldScene.currentStats[this.unitIds[i]][1] = FieldScene.maxStats[this.unitIds[i]][1];
                        }
                    }
                }
            }

            // CHECK ENEMY BUFFS
            for (int i = 0; i < this.enemyCount; i++) {
                if (this.enemyStats[i << 1][1] <= 0) {
                    continue;
                }

                // Enemies regenerate HP only, through effect 21. The popup shows the full
                // percentage negated, even when the gain was capped.
                int hp = this.sumEffect(i, 21);

                if (hp > 0) {
                    this.enemyStats[i << 1][1] += this.enemyStats[(i << 1) + 1][1] * hp / 100;

                    if (this.enemyStats[i << 1][1] > this.enemyStats[(i << 1) + 1][1]) {
                        this.enemyStats[i << 1][1] = this.enemyStats[(i << 1) + 1][1];
                    }

                    this.addQueueEntry(i + this.playerCount, -this.enemyStats[(i << 1) + 1][1] * hp / 100);
                }
            }

            // ASSIGN AGILITY VALUES
            this.computeSpeeds();

            // INITIALIZE ACTION ORDER
            this.reservedItems = new int[this.playerCount];

            // INITIALIZE STATE
            this.setState(-1);

            // RESET TEMP QUEUE
            for (int i = 0; i < this.popupQueue.length; i++) {
                for (int i2 = 0; i2 < this.popupQueue[i].length; i2++) {
                    this.popupQueue[i][i2] = 0;
                }
            }

        } else if (this.starPass && this.actionIndex == this.playerCount) {
            // A star pass ends after playerCount entries. Clearing starPass makes the
            // next round run the normal checks.
            this.actionIndex = 0;

            // REFRESH AGILITY VALUES
            this.computeSpeeds();

            // INITIALIZE STATE
            this.starPass = false;

            // INITIALIZE STATE
            this.setState(-1);

        } else {
            // READ CURRENT ACTION
            int actor = this.actionQueue2[this.actionIndex][0];

            // CANCEL ACTION IF ACTOR CANNOT ACT
            this.actionQueue2[this.actionIndex][1] = this.starPass ?
                    this.actionQueue2[this.actionIndex][1] :
                    (actor != -1 ?
                            (this.isPlayerSide(actor) ? (FieldScene.currentStats[this.unitIds[actor]][0] > 0 &&
                                        this.getTotalBonus(actor, 105) == 0 ?
                                        this.actionQueue2[this.actionIndex][1] : -1) :
                                        (this.enemyStats[actor - this.playerCount << 1][1] > 0 &&
                                                this.sumEffect(actor - this.playerCount, 105) == 0 ?
                                                (this.actionQueue2[this.actionIndex][1] == -1 ? 4 :
                                                        this.actionQueue2[this.actionIndex][1]) : -1)) :
                                                -1);

            // PERFORM ACTION
            if (this.repeatPending) {
                this.repeatPending = false;

                this.performAction(this.actionQueue2[this.actionIndex][0]);

                return;

            } else if (this.stopAtLastAction) {
                this.stopAtLastAction = false;

                this.performAction(this.actionQueue2[this.actionIndex][0]);

                return;
            }

            // SKIP ACTION IF EFFECT RUN OUT
            boolean perform = true;

            // In the star pass, entries run as queued. Any type other than -1 is performed;
            // otherwise the pointer just moves on.
            if (this.starPass) {
                if (this.actionQueue2[this.actionIndex][1] != -1) {
                    this.performAction(this.actionQueue2[this.actionIndex][0]);

                    return;
                }

                // MOVE POINTER TO NEXT ACTION

                this.actionIndex++;

                return;

            } else if (this.actionQueue2[this.actionIndex][1] != -1) {
                if (this.isPlayerSide(this.actionQueue2[this.actionIndex][0])) {
                    switch (this.actionQueue2[this.actionIndex][1]) {
                        case 4: {
                            perform = this.prepareHeroAttack(this.actionQueue2[this.actionIndex][0]);

                            // Only the actor at actionIndex 0 can earn the repeat from effect 44.
                            if (this.getTotalBonus(this.actionQueue2[this.actionIndex][0], 44) != 0 && this.actionIndex == 0) {
                                this.repeatPending = true;
                            }

                            break;
                        }

                        // Types 5 and 7 share target selection. The flag tells prepareHeroSkill that
                        // the entry is type 7.
                        case 5:
                        case 7: {
                            perform = this.prepareHeroSkill(this.actionQueue2[this.actionIndex][0], this.actionQueue2[this.actionIndex][2], this.actionQueue2[this.actionIndex][1] == 7);

                            break;
                        }

                        case 6: {
                            // Using an item needs the actor free of effect 108, and the unit at
                            // this position free of effect 105.
                            perform =
                                    this.getTotalBonus(this.actionQueue2[this.actionIndex][0], 108) == 0 && this.getTotalBonus(this.positions[this.actionIndex][0], 105) == 0;

                            break;
                        }
                    }

                } else {
                    if (this.actionQueue2[this.actionIndex][0] == this.positions[this.actionIndex][0]) {
                        // CHOOSE ENEMY ACTION
                        if (this.isPlayerSide(this.actionQueue2[this.actionIndex][0])) {
                            ;

                        } else {
                            if (this.enemyStats[this.actionQueue2[this.actionIndex][0] - this.playerCount << 1][1] > 0 &&
                                    this.sumEffect(this.actionQueue2[this.actionIndex][0] - this.playerCount, 105) == 0) {
                                // STATUS EFFECTS 109 AND 110 RESTRICT THE CHOICE

                                int attackBlocked = this.sumEffect(this.actionQueue2[this.actionIndex][0] - this.playerCount, 109);
                                int skillBlocked = this.sumEffect(this.actionQueue2[this.actionIndex][0] - this.playerCount, 110);

                                // If both effects 109 and 110 are present, the enemy gets no
                                // action and its turn passes. 109 alone forces prepareEnemySkill and
                                // 110 alone forces prepareEnemyAttack.
                                if (attackBlocked != 0 && skillBlocked != 0) {
                                    perform = false;

                                } else if (attackBlocked != 0) {
                                    this.prepareEnemySkill();

                                } else if (skillBlocked != 0 || GameUtils.randomInRange(0, 99) >= this.enemyStats[this.actionQueue2[this.actionIndex][0] - this.playerCount << 1][10]) {
                                    this.prepareEnemyAttack();

                                } else {
                                    this.prepareEnemySkill();
                                }

                            } else {
                                this.actionQueue2[this.actionIndex][0] = -1;
                            }
                        }
                    }
                }

            } else {
                perform = false;
            }

            if (perform) {
                this.performAction(this.actionQueue2[this.actionIndex][0]);

                return;
            }

            // MOVE POINTER TO NEXT ACTION

            if (this.isPlayerSide(this.actionQueue2[this.actionIndex][0])) {
                // An entry that was not performed still calls tickBuffs for a living actor before
                // the pointer moves on.
                if (FieldScene.currentStats[this.unitIds[this.actionQueue2[this.actionIndex][0]]][0] > 0) {
                    this.tickBuffs(this.actionQueue2[this.actionIndex][0]);
                }

            } else {
                if (this.enemyStats[this.actionQueue2[this.actionIndex][0] - this.playerCount << 1][1] > 0) {
                    this.tickBuffs(this.actionQueue2[this.actionIndex][0]);
                }
            }

            this.actionIndex++;

            return;
        }
    }

    /**
     * Sets up the visuals for the queue entry at actionIndex and enters state 7. resolveAction
     * applies the effects later, when the animations reach their impact frames.
     */
    private void performAction(int actor) {
        // RETARGET IF THE TARGET IS DOWN
        if ((this.actionQueue2[this.actionIndex][1] == 6 && this.actionQueue2[this.actionIndex][2] == 806) || this.actionQueue2[this.actionIndex][1] == 7) {
            ;

        } else {
            if (this.actionQueue2[this.actionIndex][3] != -100) {
                if (this.isPlayerSide(this.actionQueue2[this.actionIndex][3])) {
                    if (FieldScene.currentStats[this.unitIds[this.actionQueue2[this.actionIndex][3]]][0] <= 0) {
                        this.actionQueue2[this.actionIndex][3] = this.nextLiveHeroIndex(this.actionQueue2[this.actionIndex][3]);
                    }

                } else {
                    if (this.enemyStats[this.actionQueue2[this.actionIndex][3] - this.playerCount << 1][1] <= 0) {
                        // nextLiveEnemyIndex works in enemy indexes, so the slot is shifted down and
                        // back up by playerCount.
                        this.actionQueue2[this.actionIndex][3] = this.nextLiveEnemyIndex(this.actionQueue2[this.actionIndex][3] - this.playerCount) + this.playerCount;
                    }
                }
            }
        }

        switch (this.actionQueue2[this.actionIndex][1]) {
            case 4: {
                if (this.isPlayerSide(actor)) {
                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                        // Attackers move beside their target, 65 px to its right for heroes and 65
                        // px to its left for enemies, or to screen centre for a group attack.
                        placeSprites(actor, this.getWidth() >> 1, this.getHeight() >> 1);

                    } else {
                        placeSprites(actor, this.unitSprites[this.actionQueue2[this.actionIndex][3]].getX() + 65, this.unitSprites[this.actionQueue2[this.actionIndex][3]].getY());
                    }

                    // The hero plays pose 1; resolveAction watches this animation for the impact
                    // frame.
                    this.setFrame(actor, (short) 1);
                    this.setUnitPlaying(actor, true);

                } else {
                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                        this.unitSprites[actor].setPosition(this.getWidth() >> 1, this.getHeight() >> 1);

                    } else {
                        this.unitSprites[actor].setPosition(this.unitSprites[this.actionQueue2[this.actionIndex][3]].getX() - 65, this.unitSprites[this.actionQueue2[this.actionIndex][3]].getY());
                    }

                    this.unitSprites[actor].setFrame((short) 1, (byte) -1, true);
                    this.unitSprites[actor].setVisible(true);
                }

                break;
            }

            case 5:
            case 7: {
                // A column 7 of 1 darkens the screen during the cast through extraTurn.
                if (GameData.skills[this.actionQueue2[this.actionIndex][2]][7] == 1) {
                    this.extraTurn = true;
                }

                if (this.isPlayerSide(actor)) {
                    // A negative skill column 1 acts on the actor's own side. With target -100,
                    // each living ally gets showEffectOnUnit in turn.
                    if (GameData.skills[this.actionQueue2[this.actionIndex][2]][1] < 0) {
                        if (this.actionQueue2[this.actionIndex][3] == -100) {
                            for (int i = 0; i < this.playerCount; i++) {
                                if (FieldScene.currentStats[this.unitIds[i]][0] > 0) {
                                    // Star skills draw on row playerCount + 1 instead of the
                                    // caster's own row.
                                    this.showEffectOnUnit(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, i, i,
                                            GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                }
                            }

                        } else {
                            this.showEffectOnUnit(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, 0,
                                    this.actionQueue2[this.actionIndex][3], GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                        }

                    } else {
                        if (GameData.skills[this.actionQueue2[this.actionIndex][2]][1] > 0) {
                            if (this.actionQueue2[this.actionIndex][3] == -100) {
                                // Positions 0 to 4 cover the enemy side and 5 to 9 the party side.
                                // A hero's group damage or type-3 skill uses 0 to 4, a type-2
                                // skill uses 5 to 9, and enemy casts mirror this. queueAnimation
                                // then spawns the later stages for the same group.
                                for (int i = 0; i < this.animStep; i++) {
                                    this.showEffectAt(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, i, i,
                                            GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                }

                                this.queueAnimation(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, this.actionQueue2[this.actionIndex][2], false);

                            } else {
                                this.showEffectOnUnit(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, 0,
                                        this.actionQueue2[this.actionIndex][3], GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                            }

                        } else {
                            switch (GameData.skills[this.actionQueue2[this.actionIndex][2]][0]) {
                                case 2: {
                                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                                        for (int i = 0; i < this.animStep; i++) {
                                            this.showEffectAt(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, i, i + this.animStep,
                                                    GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                        }

                                        this.queueAnimation(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, this.actionQueue2[this.actionIndex][2], true);

                                    } else {
                                        this.showEffectOnUnit(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, 0,
                                                this.actionQueue2[this.actionIndex][3], GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                    }

                                    break;
                                }

                                case 3: {
                                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                                        for (int i = 0; i < this.animStep; i++) {
                                            this.showEffectAt(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, i, i,
                                                    GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                        }

                                        this.queueAnimation(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, this.actionQueue2[this.actionIndex][2], false);

                                    } else {
                                        this.showEffectOnUnit(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, 0,
                                                this.actionQueue2[this.actionIndex][3], GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                    }

                                    break;
                                }
                            }
                        }
                    }

                } else {
                    // Enemy casters switch to pose 4 and always draw on the shared row
                    // playerCount.
                    this.unitSprites[actor].setFrame((short) 4, (byte) -1, true);

                    if (GameData.skills[this.actionQueue2[this.actionIndex][2]][1] < 0) {
                        if (this.actionQueue2[this.actionIndex][3] == -100) {
                            for (int i = 0; i < this.enemyCount; i++) {
                                if (this.enemyStats[i << 1][1] > 0) {
                                    this.showEffectOnUnit(this.playerCount, i, i + this.playerCount, GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                }
                            }

                        } else {
                            this.showEffectOnUnit(this.playerCount, 0, this.actionQueue2[this.actionIndex][3], GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                        }

                    } else {
                        if (GameData.skills[this.actionQueue2[this.actionIndex][2]][1] > 0) {
                            if (this.actionQueue2[this.actionIndex][3] == -100) {
                                for (int i = 0; i < this.animStep; i++) {
                                    this.showEffectAt(this.playerCount, i, i + this.animStep, GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                }

                                this.queueAnimation(this.playerCount, this.actionQueue2[this.actionIndex][2], true);

                            } else {
                                this.showEffectOnUnit(this.playerCount, 0, this.actionQueue2[this.actionIndex][3], GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                            }

                        } else {
                            switch (GameData.skills[this.actionQueue2[this.actionIndex][2]][0]) {
                                case 2: {
                                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                                        for (int i = 0; i < this.animStep; i++) {
                                            this.showEffectAt(this.playerCount, i, i, GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                        }

                                        this.queueAnimation(this.playerCount, this.actionQueue2[this.actionIndex][2], false);

                                    } else {
                                        this.showEffectOnUnit(this.playerCount, 0, this.actionQueue2[this.actionIndex][3], GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                    }

                                    break;
                                }

                                case 3: {
                                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                                        for (int i = 0; i < this.animStep; i++) {
                                            this.showEffectAt(this.playerCount, i, i + this.animStep, GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                        }

                                        this.queueAnimation(this.playerCount, this.actionQueue2[this.actionIndex][2], true);

                                    } else {
                                        this.showEffectOnUnit(this.playerCount, 0, this.actionQueue2[this.actionIndex][3], GameData.skills[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }

                // In the star pass the actor's marker is shown at screen centre.
                if (this.starPass) {
                    this.starSprites[actor].setFrame((short) 1, (byte) -1, true);
                    this.starSprites[actor].setPosition(this.getWidth() >> 1, this.getHeight() >> 1);
                }

                // Skill column 4 places the actor: 0 hides it, 1 centres it, and 2 puts it 30 px
                // beside the target. Mode 2 therefore needs a real target slot, not -100.
                switch (GameData.skills[this.actionQueue2[this.actionIndex][2]][4]) {
                    case 0: {
                        if (this.isPlayerSide(actor)) {
                            this.setUnitPlaying(actor, false);

                        } else {
                            this.unitSprites[actor].setVisible(false);
                        }

                        break;
                    }

                    case 1: {
                        if (this.isPlayerSide(actor)) {
                            placeSprites(actor, this.getWidth() >> 1, this.getHeight() >> 1);

                        } else {
                            this.unitSprites[actor].setPosition(this.getWidth() >> 1, this.getHeight() >> 1);
                        }

                        break;
                    }

                    case 2: {
                        if (this.isPlayerSide(actor)) {
                            placeSprites(actor, this.unitSprites[this.actionQueue2[this.actionIndex][3]].getX() + 30, this.unitSprites[this.actionQueue2[this.actionIndex][3]].getY());

                        } else {
                            this.unitSprites[actor].setPosition(this.unitSprites[this.actionQueue2[this.actionIndex][3]].getX() - 30, this.unitSprites[this.actionQueue2[this.actionIndex][3]].getY());
                        }

                        break;
                    }
                }

                if (this.isPlayerSide(actor)) {
                    this.setFrame(actor, (short) 4);

                } else {
                    this.unitSprites[actor].setFrame((short) 4, (byte) -1, true);
                }

                break;
            }

            // Items play on the shared row playerCount at the target. resolveAction applies the
            // item once this sprite has played and the user is still in pose 4.
            case 6: {
                this.setFrame(actor, (short) 4);

                this.effectSprites[this.playerCount][0].setX(this.unitSprites[this.actionQueue2[this.actionIndex][3]].getX());
                this.effectSprites[this.playerCount][0].setY(this.unitSprites[this.actionQueue2[this.actionIndex][3]].getY());
                // The id's last two digits index itemEffectFrames, so id % 100 must be 0–6. For
                // example, 803 gives index 3 and frame 18.
                this.effectSprites[this.playerCount][0].setFrame(this.itemEffectFrames[this.actionQueue2[this.actionIndex][2] % 100], (byte) -1, true);
                this.effectSprites[this.playerCount][0].setVisible(true);

                if (this.itemEffectFrames[this.actionQueue2[this.actionIndex][2] % 100] == 18 ||
                        this.itemEffectFrames[this.actionQueue2[this.actionIndex][2] % 100] == 36) {
                    this.showShadowEffect(this.playerCount, 0, this.itemEffectFrames[this.actionQueue2[this.actionIndex][2] % 100] + 1,
                            this.unitSprites[this.actionQueue2[this.actionIndex][3]].getX(),
                            this.unitSprites[this.actionQueue2[this.actionIndex][3]].getY());
                }

                break;
            }

            // The finisher stores skill 84 in the row and spreads its effect over positions 0 to 4
            // using frame 0.
            case 8: {
                this.setFrame(actor, (short) 4);

                this.actionQueue2[this.actionIndex][2] = 84;

                for (int i = 0; i < this.animStep; i++) {
                    this.showEffectAt(this.playerCount, i, i, 0, this.actionQueue2[this.actionIndex][2], true);
                }

                this.queueAnimation(this.playerCount, this.actionQueue2[this.actionIndex][2], false);

                break;
            }
        }

        this.setState(7);
    }

    private boolean isPlayerSide(int unit) {
        if (unit < this.playerCount) {
            return true;

        } else {
            return false;
        }
    }

    // Character id for each party slot.
    // Buffs are stored as (effect id, count) pairs.
    // Each entry: actor, action type, skill or item id, target (-100 for all).

    private boolean allEnemiesDefeated() {
        // True when no enemy has HP above 0; a true result also resets hitStep.
        for (int i = 0; i < enemyCount; i++) {
            if (enemyStats[i << 1][1] > 0) {
                return false;
            }
        }
        hitStep = 0;
        return true;
    }

    /**
     * Waits for delay and actionDone, then returns to state 15, ticks the actor's buffs and
     * advances to the next position. tickBuffs runs after setState(15), so a victory or defeat
     * that it detects replaces state 15.
     */
    private void nextTurn() {
        if (delay <= 0 && actionDone) {
            setState(15);
            tickBuffs(actionQueue2[actionIndex][0]);
            actionIndex++;
            actionDone = false;
            skillLocked = false;
            hitStep = 0;
        }
    }

    /**
     * Same gate as nextTurn, but it keeps actionIndex and skips tickBuffs, so advanceTurn handles
     * the same position again for a recast or repeat.
     */
    private void endTurn() {
        if (delay <= 0 && actionDone) {
            actionDone = false;
            skillLocked = false;
            hitStep = 0;
            setState(15);
        }
    }

    /**
     * Sums, for a party slot, the equipment passives from getBonus and the buff entries whose
     * effect matches the stat. A status entry (id above 99) adds value times count when the stat
     * is above 99, and a passive entry adds its value once. Example: two stacks of a status worth
     * 10 toward stat 106 give 20.
     */
    private int getTotalBonus(int slot, int stat) {
        if (starPass) {
            return 0;
        }
        // The stat -1 and the all-target marker -100 both yield 0, as does the star pass, so
        // callers can pass queue targets through unchecked.
        if (stat != -1 && slot != -100) {
            int base = getBonus(unitIds[slot], stat);
            int buffs = 0;
            if (stat != -1) {
                for (int k = 0; k < partyBuffs[slot].length >> 1; k++) {
                    if (partyBuffs[slot][k << 1] != -1 && (partyBuffs[slot][k << 1] > 99
                            ? GameData.statusEffects[partyBuffs[slot][k << 1] % 100][0] == stat
                            : GameData.passiveEffects[partyBuffs[slot][k << 1] % 100][0] == stat)) {
                        if (stat > 99) {
                            buffs += GameData.statusEffects[partyBuffs[slot][k << 1] % 100][1] * partyBuffs[slot][(k << 1) + 1];
                        } else {
                            buffs += GameData.passiveEffects[partyBuffs[slot][k << 1] % 100][1];
                        }
                    }
                }
            }
            return base + buffs;
        }
        return 0;
    }

    /**
     * Equipment bonus for a character id: adds the value of each equipSlots entry whose passive
     * effect matches the stat. Stats above 99 always give 0 here.
     */
    public static int getBonus(int member, int stat) {
        int total = 0;
        if (stat != -1 && stat <= 99) {
            for (int k = 0; k < FieldScene.equipSlots[member].length; k++) {
                if (FieldScene.equipSlots[member][k] != -1 && GameData.passiveEffects[FieldScene.equipSlots[member][k]][0] == stat) {
                    total += GameData.passiveEffects[FieldScene.equipSlots[member][k]][1];
                }
            }
            return total;
        }
        return 0;
    }

    /**
     * Enemy counterpart of getTotalBonus, taking an enemy index. Besides buffs it adds the enemy's
     * innate passives from columns 14 and 15 in extended mode, or from column 13 otherwise. The
     * star pass does not zero it.
     */
    private int sumEffect(int enemy, int stat) {
        int total = 0;
        if (stat == -1) {
            return 0;
        }
        for (int k = 0; k < enemyBuffs[enemy].length >> 1; k++) {
            if (enemyBuffs[enemy][k << 1] != -1 && (enemyBuffs[enemy][k << 1] > 99
                    ? GameData.statusEffects[enemyBuffs[enemy][k << 1] % 100][0] == stat
                    : GameData.passiveEffects[enemyBuffs[enemy][k << 1] % 100][0] == stat)) {
                // The threshold here is above 100, not above 99 as in getTotalBonus.
                if (stat > 100) {
                    total += GameData.statusEffects[enemyBuffs[enemy][k << 1] % 100][1] * enemyBuffs[enemy][(k << 1) + 1];
                } else {
                    total += GameData.passiveEffects[enemyBuffs[enemy][k << 1] % 100][1];
                }
            }
        }
        if (Options.extended) {
            for (int k = 0; k < 2; k++) {
                int effect;
                if ((effect = enemyStats[enemy << 1][k + 14]) != -1 && GameData.passiveEffects[effect][0] == stat) {
                    total += GameData.passiveEffects[effect][1];
                }
            }
        } else {
            int effect;
            if ((effect = enemyStats[enemy << 1][13]) != -1 && GameData.passiveEffects[effect][0] == stat) {
                total += GameData.passiveEffects[effect][1];
            }
        }
        return total;
    }

    /**
     * Runs every frame in state 7. It maps the entry to actionKind, applies effects when the
     * animations reach their impact points, and once they finish puts units back in place, marks
     * defeats, checks victory and defeat, offers counterattacks and moves on through nextTurn or
     * endTurn.
     */
    private void resolveAction() {
        int actor = actionQueue2[actionIndex][0];
        int type = actionQueue2[actionIndex][1];
        int kind;
        // A hero's normal attack falls through to default, so it shares kind 0 with any unlisted
        // type.
        switch (type) {
            case 4:
                if (!isPlayerSide(actor)) {
                    kind = 2;
                    break;
                }
                // falls through
            default:
                kind = 0;
                break;
            case 5:
                kind = isPlayerSide(actor) ? 1 : 3;
                break;
            case 6:
                kind = 4;
                break;
            case 7:
                kind = 5;
                break;
            case 8:
                kind = 6;
                break;
        }
        actionKind = kind;
        switch (actionKind) {
            case 0:
                {
                    // party member attacks
                    if (unitSprites[actionQueue2[actionIndex][0]].animator.getStep() == attackActions[unitIds[actionQueue2[actionIndex][0]]]
                            && unitSprites[actionQueue2[actionIndex][0]].animator.getFrame() == 1) {
                        startFlash(actionQueue2[actionIndex][0]);
                        if (actionQueue2[actionIndex][3] == -100) {
                            for (int i = 0; i < enemyCount; i++) {
                                if (enemyStats[i << 1][1] > 0) {
                                    performAction(actionQueue2[actionIndex][0], i + playerCount, true, -1);
                                }
                            }
                        } else {
                            performAction(actionQueue2[actionIndex][0], actionQueue2[actionIndex][3], true, -1);
                        }
                    }
                    // Once the attacker's animation has played, units return to formation and the
                    // outcome is checked before the extra-action roll, so a blow that wins the
                    // battle ends it at once.
                    if (unitSprites[actionQueue2[actionIndex][0]].animator.hasPlayed(1)) {
                        refreshUnit(actionQueue2[actionIndex][0]);
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemyStats[i << 1][1] > 0) {
                                placeUnit(i + playerCount);
                            }
                        }
                        markDefeatedEnemies();
                        extraTurn = false;
                        if (allEnemiesDefeated()) {
                            setState(11);
                            return;
                        }
                        // Stat 23 is compared against a roll between 0 and 99, so it works as a
                        // chance in percent. On success the same actor acts again: actionDone is
                        // set, but actionIndex is not advanced.
                        if (!actionDone && GameUtils.randomInRange(0, 99) < getTotalBonus(actionQueue2[actionIndex][0], 23)) {
                            setState(15);
                            extraTurn = true;
                            actionDone = true;
                            return;
                        }
                        actionDone = true;
                        if (checkDefeat()) {
                            return;
                        }
                        // A targeted attack lets only its target answer. An all-target attack, or
                        // the first queue entry, lets every living enemy with stat 31 try.
                        // Returning after a successful tryQueueAction keeps actionIndex unchanged so
                        // the answering action resolves first.
                        if (actionIndex > 0 && actionQueue2[actionIndex][3] != -100) {
                            if (enemyStats[(actionQueue2[actionIndex][3] - playerCount) << 1][1] > 0
                                    && sumEffect(actionQueue2[actionIndex][3] - playerCount, 31) != 0
                                    && tryQueueAction(actionQueue2[actionIndex][3])) {
                                return;
                            }
                        } else {
                            for (int i = 0; i < enemyCount; i++) {
                                if (enemyStats[i << 1][1] > 0 && sumEffect(i, 31) != 0 && tryQueueAction(i + playerCount)) {
                                    return;
                                }
                            }
                        }
                        // On a preemptive first entry the state changes without advancing
                        // actionIndex.
                        if (repeatPending && actionIndex == 0) {
                            setState(15);
                            return;
                        }
                        nextTurn();
                        return;
                    }
                    break;
                }
            case 1:
            case 5:
                {
                    // party skill, or a skill cast from the effect slot after the party
                    int caster = 0;
                    if (actionKind == 1) {
                        caster = actionQueue2[actionIndex][0];
                    } else if (actionKind == 5) {
                        // Kind 5 plays on the effect row after the party and the enemy effect row.
                        // Outside the star pass, it empties the acting member's stat 2.
                        caster = playerCount + 1;
                        if (!starPass) {
                            FieldScene.currentStats[unitIds[actionQueue2[actionIndex][0]]][2] = 0;
                        }
                    }
                    // SkillEffects.start is given the first sprite of the caster's row and the
                    // skill. The effect applies only while skillLocked is clear, so it lands once
                    // per action.
                    if (!skillLocked && SkillEffects.start(effectSprites[caster][0], actionQueue2[actionIndex][2]) && effectSprites[caster][0].isVisible()) {
                        int skill = actionQueue2[actionIndex][2];
                        // Skill cost from skills column 8 is paid only by a real party caster.
                        // A kind 5 caster sits at playerCount + 1 and pays nothing here.
                        if (caster < playerCount) {
                            FieldScene.currentStats[unitIds[actionQueue2[actionIndex][0]]][1] -= GameData.skills[skill][8];
                        }
                        // With target -100, the sign of skills column 1 picks the side.
                        // Negative means the caster's own party, and positive means the enemies.
                        // When it is 0, column 0 decides: 3 means the enemies and 2 means the
                        // party. Only living units are hit.
                        if (actionQueue2[actionIndex][3] == -100) {
                            if (GameData.skills[skill][1] < 0) {
                                for (int i = 0; i < playerCount; i++) {
                                    if (FieldScene.currentStats[unitIds[i]][0] > 0) {
                                        performAction(actionQueue2[actionIndex][0], i, true, skill);
                                    }
                                }
                            } else if (GameData.skills[skill][1] > 0) {
                                for (int i = 0; i < enemyCount; i++) {
                                    if (enemyStats[i << 1][1] > 0) {
                                        performAction(actionQueue2[actionIndex][0], i + playerCount, true, skill);
                                    }
                                }
                            } else if (GameData.skills[skill][0] == 3) {
                                for (int i = 0; i < enemyCount; i++) {
                                    if (enemyStats[i << 1][1] > 0) {
                                        performAction(actionQueue2[actionIndex][0], i + playerCount, true, skill);
                                    }
                                }
                            } else if (GameData.skills[skill][0] == 2) {
                                for (int i = 0; i < playerCount; i++) {
                                    if (FieldScene.currentStats[unitIds[i]][0] > 0) {
                                        performAction(actionQueue2[actionIndex][0], i, true, skill);
                                    }
                                }
                            }
                        } else {
                            performAction(actionQueue2[actionIndex][0], actionQueue2[actionIndex][3], true, skill);
                        }
                    }
                    if (unitSprites[actionQueue2[actionIndex][0]].animator.hasPlayed(1)) {
                        refreshUnit(actionQueue2[actionIndex][0]);
                    }
                    // The action is finished once no staged sprite is still visible and the row's
                    // first sprite has played once.
                    if (isAnimationDone(caster) && effectSprites[caster][0].animator.hasPlayed(1)) {
                        // Skills 12 and 78 pay their reward once, gated by hitStep.
                        if ((actionQueue2[actionIndex][2] == 12 || actionQueue2[actionIndex][2] == 78) && hitStep == 0) {
                            applyReward(actionQueue2[actionIndex][0], actionQueue2[actionIndex][3], true);
                            effectSprites[caster][0].setVisible(false);
                            hitStep++;
                        }
                        for (int i = 0; i < playerCount; i++) {
                            if (FieldScene.currentStats[unitIds[i]][0] > 0) {
                                refreshUnit(i);
                            }
                        }
                        for (int i = 0; i < effectSprites[caster].length; i++) {
                            effectSprites[caster][i].setVisible(false);
                            actionShadows[caster][i].setVisible(false);
                        }
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemyStats[i << 1][1] > 0) {
                                placeUnit(i + playerCount);
                            }
                        }
                        markDefeatedEnemies();
                        extraTurn = false;
                        if (allEnemiesDefeated()) {
                            setState(11);
                            break;
                        }
                        actionDone = true;
                        if (!checkDefeat()) {
                            // When stopAtLastAction is set, the last planned action uses endTurn,
                            // which does not advance actionIndex.
                            if (stopAtLastAction && actionIndex == positions.length - 1) {
                                endTurn();
                                break;
                            }
                            nextTurn();
                        }
                    }
                    return;
                }
            case 2:
                {
                    // enemy attacks
                    if (unitSprites[actionQueue2[actionIndex][0]].animator.getStep() == 2
                            && unitSprites[actionQueue2[actionIndex][0]].animator.getFrame() == 1) {
                        startFlash(actionQueue2[actionIndex][0]);
                        if (actionQueue2[actionIndex][3] == -100) {
                            for (int i = 0; i < playerCount; i++) {
                                if (FieldScene.currentStats[unitIds[i]][0] > 0) {
                                    performAction(i, actionQueue2[actionIndex][0], false, -1);
                                }
                            }
                        } else {
                            performAction(actionQueue2[actionIndex][3], actionQueue2[actionIndex][0], false, -1);
                        }
                    }
                    if (unitSprites[actionQueue2[actionIndex][0]].animator.hasPlayed(1)) {
                        for (int i = 0; i < playerCount; i++) {
                            refreshUnit(i);
                        }
                        placeUnit(actionQueue2[actionIndex][0]);
                        extraTurn = false;
                        markDefeatedEnemies();
                        if (allEnemiesDefeated()) {
                            setState(11);
                            return;
                        }
                        if (checkDefeat()) {
                            return;
                        }
                        // A hero with effect 31 may answer a targeted attack. For a group attack
                        // every living hero gets the chance in slot order, and the first who acts
                        // ends the check.
                        if (actionQueue2[actionIndex][3] != -100) {
                            if (FieldScene.currentStats[unitIds[actionQueue2[actionIndex][3]]][0] > 0
                                    && getTotalBonus(actionQueue2[actionIndex][3], 31) != 0
                                    && tryQueueAction(actionQueue2[actionIndex][3])) {
                                return;
                            }
                            actionDone = true;
                        } else {
                            for (int i = 0; i < playerCount; i++) {
                                if (FieldScene.currentStats[unitIds[i]][0] > 0 && getTotalBonus(i, 31) != 0 && tryQueueAction(i)) {
                                    return;
                                }
                                actionDone = true;
                            }
                        }
                        // A preemptive first enemy action ends through endTurn, so actionIndex stays
                        // at 0.
                        if (repeatPending && actionIndex == 0) {
                            endTurn();
                            return;
                        }
                        nextTurn();
                        return;
                    }
                    break;
                }
            case 3:
                {
                    // enemy skill
                    if (!skillLocked && SkillEffects.start(effectSprites[playerCount][0], actionQueue2[actionIndex][2])
                            && unitSprites[actionQueue2[actionIndex][0]].animator.getFrame() == 4) {
                        int skill = actionQueue2[actionIndex][2];
                        if (actionQueue2[actionIndex][3] == -100) {
                            if (GameData.skills[skill][1] < 0) {
                                for (int i = 0; i < enemyCount; i++) {
                                    if (enemyStats[i << 1][1] > 0) {
                                        performAction(i + playerCount, actionQueue2[actionIndex][0], false, skill);
                                    }
                                }
                            } else if (GameData.skills[skill][1] > 0) {
                                for (int i = 0; i < playerCount; i++) {
                                    if (FieldScene.currentStats[unitIds[i]][0] > 0) {
                                        performAction(i, actionQueue2[actionIndex][0], false, skill);
                                    }
                                }
                            } else if (GameData.skills[skill][0] == 3) {
                                for (int i = 0; i < playerCount; i++) {
                                    if (FieldScene.currentStats[unitIds[i]][0] > 0) {
                                        performAction(i, actionQueue2[actionIndex][0], false, skill);
                                    }
                                }
                            } else if (GameData.skills[skill][0] == 2) {
                                for (int i = 0; i < enemyCount; i++) {
                                    if (enemyStats[i << 1][1] > 0) {
                                        performAction(i + playerCount, actionQueue2[actionIndex][0], false, skill);
                                    }
                                }
                            }
                        } else {
                            performAction(actionQueue2[actionIndex][3], actionQueue2[actionIndex][0], false, skill);
                        }
                    }
                    if (isAnimationDone(playerCount) && effectSprites[playerCount][0].animator.hasPlayed(1)) {
                        if ((actionQueue2[actionIndex][2] == 12 || actionQueue2[actionIndex][2] == 78) && hitStep == 0) {
                            applyReward(actionQueue2[actionIndex][0], actionQueue2[actionIndex][3], false);
                            effectSprites[playerCount][0].setVisible(false);
                            hitStep++;
                        }
                        for (int i = 0; i < playerCount; i++) {
                            refreshUnit(i);
                        }
                        placeUnit(actionQueue2[actionIndex][0]);
                        for (int i = 0; i < effectSprites[playerCount].length; i++) {
                            actionShadows[playerCount][i].setVisible(false);
                            effectSprites[playerCount][i].setVisible(false);
                        }
                        actionDone = true;
                        extraTurn = false;
                        markDefeatedEnemies();
                        if (allEnemiesDefeated()) {
                            setState(11);
                            return;
                        }
                        if (checkDefeat()) {
                            return;
                        }
                        if (stopAtLastAction && actionIndex == positions.length - 1) {
                            endTurn();
                            return;
                        }
                        nextTurn();
                        return;
                    }
                    break;
                }
            case 4:
                {
                    // item use
                    if (effectSprites[playerCount][0].animator.hasPlayed(1)
                            && unitSprites[actionQueue2[actionIndex][0]].animator.getFrame() == 4) {
                        delay = 10;
                        // itemData column 2 is the item's kind. Kinds 0 and 1 restore HP or MP by
                        // column 3 percent of max plus column 4 (max 300 with 30 and 50 gives
                        // 140); 6 strips an enemy's passives; 7 clears a hero's statuses; 8 adds
                        // half of max HP and clears everything.
                        switch (GameData.itemData[actionQueue2[actionIndex][2] / 100][actionQueue2[actionIndex][2] % 100][2]) {
                            case 0:
                            case 1:
                                {
                                    int target = actionQueue2[actionIndex][3];
                                    int item = actionQueue2[actionIndex][2];
                                    int amount = 0;
                                    switch (GameData.itemData[item / 100][item % 100][2]) {
                                        case 0:
                                            {
                                                amount = FieldScene.maxStats[unitIds[target]][0] * GameData.itemData[item / 100][item % 100][3] / 100
                                                        + GameData.itemData[item / 100][item % 100][4];
                                                FieldScene.currentStats[unitIds[target]][0] += amount;
                                                if (FieldScene.currentStats[unitIds[target]][0] > FieldScene.maxStats[unitIds[target]][0]) {
                                                    FieldScene.currentStats[unitIds[target]][0] = FieldScene.maxStats[unitIds[target]][0];
                                                }
                                                break;
                                            }
                                        case 1:
                                            {
                                                amount = FieldScene.maxStats[unitIds[target]][1] * GameData.itemData[item / 100][item % 100][3] / 100
                                                        + GameData.itemData[item / 100][item % 100][4];
                                                FieldScene.currentStats[unitIds[target]][1] += amount;
                                                if (FieldScene.currentStats[unitIds[target]][1] > FieldScene.maxStats[unitIds[target]][1]) {
                                                    FieldScene.currentStats[unitIds[target]][1] = FieldScene.maxStats[unitIds[target]][1];
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    addQueueEntry(target, -amount);
                                    break;
                                }
                            case 6:
                                clearEnemyBuffs(actionQueue2[actionIndex][3], 0, -1);
                                break;
                            case 7:
                                clearBuffs(actionQueue2[actionIndex][3], 1, -1);
                                break;
                            case 8:
                                FieldScene.currentStats[unitIds[actionQueue2[actionIndex][3]]][0] += (short) (FieldScene.maxStats[unitIds[actionQueue2[actionIndex][3]]][0] / 2);
                                refreshUnit(actionQueue2[actionIndex][3]);
                                addQueueEntry(actionQueue2[actionIndex][3], -FieldScene.maxStats[unitIds[actionQueue2[actionIndex][3]]][0] / 2);
                                clearBuffs(actionQueue2[actionIndex][3], 0, -1);
                                clearBuffs(actionQueue2[actionIndex][3], 1, -1);
                                break;
                            default:
                                break;
                        }
                        FieldScene.consumeItem(actionQueue2[actionIndex][2], 1, -1);
                        // The user leaves its item pose, so the item takes effect once.
                        setFrame(actionQueue2[actionIndex][0], (short) 0);
                    }
                    if (isAnimationDone(playerCount) && effectSprites[playerCount][0].animator.hasPlayed(1)) {
                        for (int i = 0; i < playerCount; i++) {
                            refreshUnit(i);
                        }
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemyStats[i << 1][1] > 0) {
                                placeUnit(i + playerCount);
                            }
                        }
                        effectSprites[playerCount][0].setVisible(false);
                        actionShadows[playerCount][0].setVisible(false);
                        if (allEnemiesDefeated()) {
                            setState(11);
                            return;
                        }
                        actionDone = true;
                        extraTurn = false;
                        nextTurn();
                        return;
                    }
                    break;
                }
            case 6:
                // defeats every remaining enemy at once
                if (SkillEffects.start(effectSprites[playerCount][0], 84)) {
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemyStats[i << 1][1] > 0) {
                            hitSprites[queueIndex].setX(unitSprites[i + playerCount].getX());
                            hitSprites[queueIndex].setY(unitSprites[i + playerCount].getY() + 10);
                            hitSprites[queueIndex].setFrame((short) 1, (byte) -1, true);
                            hitSprites[queueIndex].setVisible(true);
                            addQueueEntry(i + playerCount, enemyStats[i << 1][1]);
                            enemyStats[i << 1][1] = 0;
                            unitSprites[playerCount + i].setFrame((short) 2, (byte) -1, true);
                        }
                    }
                }
                if (unitSprites[actionQueue2[actionIndex][0]].animator.hasPlayed(1)) {
                    refreshUnit(actionQueue2[actionIndex][0]);
                }
                if (isAnimationDone(playerCount) && effectSprites[playerCount][0].animator.hasPlayed(1)) {
                    refreshUnit(actionQueue2[actionIndex][0]);
                    extraTurn = false;
                    markDefeatedEnemies();
                    setState(11);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1 clears statuses (ids 100 and up); any other mode clears passives (ids below 100). The
     * remaining pairs are then compacted to the front.
     */
    private void clearBuffs(int slot, int mode, int unused) {
        for (int k = 0; k < partyBuffs[slot].length >> 1; k++) {
            if (mode == 1) {
                if (partyBuffs[slot][k << 1] >= 100) {
                    partyBuffs[slot][k << 1] = -1;
                    partyBuffs[slot][(k << 1) + 1] = -1;
                }
            } else if (partyBuffs[slot][k << 1] < 100) {
                partyBuffs[slot][k << 1] = -1;
                partyBuffs[slot][(k << 1) + 1] = -1;
            }
        }
        compactBuffs(partyBuffs[slot]);
    }

    /**
     * Clears every entry whose statusEffects row (id % 100) has effect 105, then compacts the row.
     */
    private void removeDebuffs(int slot, int unused) {
        for (int k = 0; k < partyBuffs[slot].length >> 1; k++) {
            if (partyBuffs[slot][k << 1] != -1 && GameData.statusEffects[partyBuffs[slot][k << 1] % 100][0] == 105) {
                partyBuffs[slot][k << 1] = -1;
                partyBuffs[slot][(k << 1) + 1] = -1;
            }
        }
        compactBuffs(partyBuffs[slot]);
    }

    /**
     * Takes a unit index, so playerCount is subtracted to reach the enemy's buff row. The modes
     * match clearBuffs.
     */
    private void clearEnemyBuffs(int unit, int mode, int unused) {
        for (int k = 0; k < enemyBuffs[unit - playerCount].length >> 1; k++) {
            if (mode == 1) {
                if (enemyBuffs[unit - playerCount][k << 1] >= 100) {
                    enemyBuffs[unit - playerCount][k << 1] = -1;
                    enemyBuffs[unit - playerCount][(k << 1) + 1] = -1;
                }
            } else if (enemyBuffs[unit - playerCount][k << 1] < 100) {
                enemyBuffs[unit - playerCount][k << 1] = -1;
                enemyBuffs[unit - playerCount][(k << 1) + 1] = -1;
            }
        }
        compactBuffs(enemyBuffs[unit - playerCount]);
    }

    // Moves the remaining (effect, count) pairs to the front, leaving empty pairs at the end.
    private static void compactBuffs(int[] pairs) {
        // Example: [a, 3, -1, -1, b, 1, -1, -1] becomes [a, 3, b, 1, -1, -1, -1, -1].
        for (int i = 0; i < pairs.length >> 1; i++) {
            if (pairs[i << 1] == -1) {
                for (int k = i; k < pairs.length >> 1; k++) {
                    if (pairs[k << 1] != -1) {
                        pairs[i << 1] = pairs[k << 1];
                        pairs[(i << 1) + 1] = pairs[(k << 1) + 1];
                        pairs[k << 1] = -1;
                        pairs[(k << 1) + 1] = -1;
                        break;
                    }
                }
            }
        }
    }

    private boolean isImmune(int unit, int skillId) {
        short type;
        if(skillId == -1) {
            type = 5;
        } else {
            type = GameData.skills[skillId][9];
        }
        if(type == -1) {
            return false;
        }
        if(unit >= playerCount) {
            // A normal attack checks type 5. A unit is immune when it has the effect at type + 8,
            // or, for skills whose column 0 is 3 or 4, effect 33. Enemies are looked up through
            // sumEffect with an enemy-relative index.
            if(sumEffect(unit - playerCount, type + 8) == 0 && (skillId == -1 || sumEffect(unit - playerCount, 33) == 0 || GameData.skills[skillId][0] != 3 && GameData.skills[skillId][0] != 4)) {
                return false;
            }
        } else if(getTotalBonus(unit, type + 8) == 0 && (skillId == -1 || getTotalBonus(unit, 33) == 0 || GameData.skills[skillId][0] != 3 && GameData.skills[skillId][0] != 4)) {
            return false;
        }
        return true;
    }

    /**
     * Turns the current row into an enemy skill cast. It picks the skill from the enemy's columns,
     * chooses the target with pickSummonTarget, and lets resolveSummon swap in another skill or a
     * normal attack.
     */
    private void prepareEnemySkill() {
        actionQueue2[actionIndex][1] = 5;
        // The extra turn is granted only to the last queued actor. The skill check below can still
        // withdraw it once the action is picked, so these two checks must stay in this order.
        if(sumEffect(actionQueue2[actionIndex][0] - playerCount, 45) != 0 && actionIndex == positions.length - 1) {
            stopAtLastAction = true;
        }
        if(Options.bossBattle) {
            // The shift binds looser than the minus, so this is (enemy index) << 1: enemyStats
            // keeps two rows per enemy and the even row is read. In a boss battle the column
            // is 11 plus randomInRange(0, 2); otherwise it is always 12.
            actionQueue2[actionIndex][2] = enemyStats[positions[actionIndex][0] - playerCount << 1][11 + GameUtils.randomInRange(0, 2)];
        } else {
            actionQueue2[actionIndex][2] = enemyStats[positions[actionIndex][0] - playerCount << 1][12];
        }
        if(GameData.skills[actionQueue2[actionIndex][2]][1] <= 0) {
            stopAtLastAction = false;
        }
        actionQueue2[actionIndex][3] = pickSummonTarget(actionQueue2[actionIndex][0] - playerCount, actionQueue2[actionIndex][2]);
        actionQueue2[actionIndex][2] = resolveSummon(actionQueue2[actionIndex][0], actionQueue2[actionIndex][2], actionQueue2[actionIndex][3]);
        summonRolls = 0;
    }

    /**
     * Turns the current row into a normal attack. Effect 44 at the first position arms a repeat,
     * effect 19 hits every hero, and otherwise a random living hero is the target.
     */
    private void prepareEnemyAttack() {
        actionQueue2[actionIndex][1] = 4;
        if(sumEffect(actionQueue2[actionIndex][0] - playerCount, 44) != 0 && actionIndex == 0) {
            repeatPending = true;
        }
        if(sumEffect(actionQueue2[actionIndex][0] - playerCount, 19) != 0) {
            actionQueue2[actionIndex][3] = -100;
        } else {
            actionQueue2[actionIndex][3] = nextLiveHeroIndex(GameUtils.randomInRange(0, playerCount - 1));
        }
    }

    private void drawStatusBar(Graphics g, int yOffset, int max, int value, int bar, int x, int y) {
        g.drawRegion(barImage, 0, 0, 40, 4, 0, x, y + yOffset, 17);
        for(int row = 0; row < Hud.barColors[bar].length; row++) {
            g.setColor(Hud.barColors[bar][row]);
            if(value > 0) {
                // The bar length is value*35/max. Example: value=30, max=60 gives 17 pixels. One
                // line is drawn per colour on successive rows. Nothing is drawn when value is zero or
                // less; max must not be zero.
                g.drawLine(x - 18, y + row + yOffset + 1, (x - 18) + (value * 35) / max, y + row + yOffset + 1);
            }
        }

    }

    /**
     * Draws the value, a 4 by 7 separator cut from the first digit image, and the max, at fixed x
     * positions 180, 183 and 185.
     */
    private static void drawStatNumbers(Graphics g, int max, int value, int x, int y) {
        Draw.drawNumber(g, value, 180, y, 0, 10);
        g.drawRegion(Draw.digitImages[0], 50, 0, 4, 7, 0, 183, y, 3);
        Draw.drawNumber(g, max, 185, y, 0, 6);
    }

    private static short getItemPrice(int i) {
        return GameData.quests[i][4];
    }

    /**
     * Draws an arrow beside one party slot, or beside every living hero for -100. It shifts 4 px
     * left during ticks 6 to 9 of every 10.
     */
    private void drawSelector(Graphics g, int target) {
        if(target == -100) {
            for(int j = 0; j < playerCount; j++) {
                if(FieldScene.currentStats[unitIds[j]][0] > 0) {
                    g.drawRegion(arrowImage, 19, 0, 19, 17, 7, unitSprites[j].getCollisionX() - ((Clock.ticks % 10 > 5) ? 4 : 0), unitSprites[j].getCollisionY() + (unitSprites[j].getCollisionHeight() >> 1), 10);
                }
            }

            return;
        } else {
            g.drawRegion(arrowImage, 19, 0, 19, 17, 7, unitSprites[target].getCollisionX() - ((Clock.ticks % 10 > 5) ? 4 : 0), unitSprites[target].getCollisionY() + (unitSprites[target].getCollisionHeight() >> 1), 10);
            return;
        }
    }

    /**
     * Grid of 32 px cells from (128, 85). Skills above the hero's level show cursorImage, learned
     * ones show their icon, the cell after the last skill is the back button, and the cell at
     * buyerIndex is highlighted.
     */
    private void drawSkillMenu(Graphics g, int unit) {
        buttonSprites[1].showFrame(g, (short)9, (byte)-1, getWidth() >> 1, getHeight() >> 1);
        for(int j = 0; j <= FieldScene.heroSkills[unitIds[unit]].length >> 1; j++) {
            if(j == FieldScene.heroSkills[unitIds[unit]].length >> 1) {
                buttonSprites[9].showFrame(g, (short)2, (byte)-1, 129 + 32 * (j % 3), 85 + 32 * (j / 3));
            } else if(FieldScene.heroSkills[unitIds[unit]][(j << 1) + 1] > FieldScene.levels[unitIds[unit]]) {
                Draw.drawImage(g, cursorImage, 0, 128 + 32 * (j % 3), 85 + 32 * (j / 3), 3);
            } else {
                effectIcons[j].showFrame(g, getSkillIcon(FieldScene.heroSkills[unitIds[unit]][(j << 1)]), (byte)-1, 128 + 32 * (j % 3), 86 + 32 * (j / 3));
            }
            buttonSprites[j + 10].showFrame(g, (buyerIndex == j) ? (short)1 : (short)0, (byte)-1, 129 + 32 * (j % 3), 85 + 32 * (j / 3));
        }

    }

    /**
     * Skill grid input. Confirm checks the required level and the MP cost (currentStats column 1
     * against skills column 8), presets the target as state 1 does for stars, and moves to party
     * or enemy targeting by the skill's side. Back returns to the command menu.
     */
    private void handleMenuInput() {
        if(isPressed(196640) || handleTouchMenu()) {
            // heroSkills holds pairs of (skill id, required level), so the index equal to the pair
            // count is the trailing back cell.
            if(buyerIndex == FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]].length >> 1) {
                actionMenuSprite.setFrame((short)4, (byte)-1, true);
                setState(1);
            } else if(FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][(buyerIndex << 1) + 1] > FieldScene.getLevel(unitIds[actionQueue2[actionIndex][0]])) {
                DialogView.getInstance().showDialog((byte)3, "\u7b49\u7ea7\u4e0d\u8db3");
                DialogView.getInstance().attach(getInstance());
            } else if(FieldScene.currentStats[unitIds[actionQueue2[actionIndex][0]]][1] < GameData.skills[FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]][8]) {
                DialogView.getInstance().showDialog((byte)3, "\u7cbe\u5143\u4e0d\u8db3");
                DialogView.getInstance().attach(getInstance());
            } else {
                if(GameData.skills[FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]][5] == 2) {
                    if(getSkillSide(FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]) == 0) {
                        heroTarget = -100;
                    } else {
                        enemyTarget = -100;
                    }
                } else {
                    int k;
                    if((k = getSkillType(FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1])) != -1 && getTotalBonus(actionQueue2[actionIndex][0], k + 14) != 0) {
                        if(getSkillSide(FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]) == 0) {
                            heroTarget = -100;
                        } else {
                            enemyTarget = -100;
                        }
                    } else {
                        if(getSkillSide(FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]) == 0) {
                            heroTarget = nextLiveHeroIndex(0);
                        } else {
                            enemyTarget = nextLiveEnemyIndex(0);
                        }
                    }
                }
                if(getSkillSide(FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]) == 0) {
                    setState(0);
                } else {
                    setState(2);
                }
            }
        } else if(isPressed(262144) || wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
            actionMenuSprite.setFrame((short)4, (byte)-1, true);
            setState(1);
        } else if(isPressed(4) || isPressed(4096)) {
            // The cursor moves by 3 for the first two key pairs and by 1 for the last two,
            // wrapping over nine cells. showSkillInfo and updateSkillLabel treat cell 8 as back.
            buyerIndex = (short)((9 + buyerIndex - 3) % 9);
            showSkillInfo();
            updateSkillLabel();
        } else if(isPressed(256) || isPressed(8192)) {
            buyerIndex = (short)((9 + buyerIndex + 3) % 9);
            showSkillInfo();
            updateSkillLabel();
        } else if(isPressed(16) || isPressed(16384)) {
            buyerIndex = (short)((9 + buyerIndex - 1) % 9);
            showSkillInfo();
            updateSkillLabel();
        } else if(isPressed(64) || isPressed(32768)) {
            buyerIndex = (short)((9 + buyerIndex + 1) % 9);
            showSkillInfo();
            updateSkillLabel();
        }
    }

    public static short getSkillIcon(int skillId) {
        return GameData.skills[skillId][12];
    }

    private static short statusFrame(int effectId) {
        // Ids above 99 read statusEffects and all others read passiveEffects, both at id % 100.
        // Example: 105 reads statusEffects[5].
        if(effectId > 99) {
            return GameData.statusEffects[effectId % 100][2];
        } else {
            return GameData.passiveEffects[effectId % 100][2];
        }
    }

    /**
     * The eight category-8 items plus the back cell, with each item's owned count drawn at the
     * lower right of its cell.
     */
    private void drawItemMenu(Graphics g) {
        buttonSprites[1].showFrame(g, (short)9, (byte)-1, getWidth() >> 1, getHeight() >> 1);
        for(int i = 0; i <= 8; i++) {
            if(i == 8) {
                buttonSprites[9].showFrame(g, (short)2, (byte)-1, 129 + 32 * (i % 3), 85 + 32 * (i / 3));
            } else {
                effectIcons[i].showFrame(g, GameData.itemData[8][i][1], (byte)10, 128 + 32 * (i % 3), 86 + 32 * (i / 3));
            }
            buttonSprites[i + 10].showFrame(g, (buyerIndex == i) ? (short)1 : (short)0, (byte)-1, 129 + 32 * (i % 3), 85 + 32 * (i / 3));
            if(i < 8) {
                Draw.drawNumber(g, FieldScene.sumItemCount(i + 800, -1), 142 + 32 * (i % 3), 97 + 32 * (i / 3), 2, 40);
            }
        }

    }

    /**
     * Puts a hero back in formation and picks its pose from HP: 0 above 30% of max, 3 at 0 or
     * below, 5 in between. With max 200, 61 HP shows pose 0 and 60 shows pose 5. -100 refreshes
     * the whole party.
     */
    private void refreshUnit(int unit) {
        if(unit == -100) {
            for(int j = 0; j < playerCount; j++) {
                refreshUnit(j);
            }

            return;
        }
        if(FieldScene.currentStats[unitIds[unit]][0] > FieldScene.maxStats[unitIds[unit]][0] * 30 / 100) {
            setFrame(unit, (short)0);
        } else if(FieldScene.currentStats[unitIds[unit]][0] <= 0) {
            setFrame(unit, (short)3);
        } else {
            setFrame(unit, (short)5);
        }
        // formationOffsets is indexed by party size minus one, one row per slot, and holds x,y
        // offsets from the screen centre. The party size must be 1..5.
        placeSprites(unit, (getWidth() >> 1) + formationOffsets[playerCount - 1][unit][0], (getHeight() >> 1) + formationOffsets[playerCount - 1][unit][1]);
        setUnitPlaying(unit, true);
    }

    /**
     * Puts an enemy back in formation at centre minus the x offset, in pose 0 and visible; -100
     * does every enemy.
     */
    private void placeUnit(int unit) {
        if(unit == -100) {
            for(int j = playerCount; j < playerCount + enemyCount; j++) {
                placeUnit(j);
            }

            return;
        }
        if(unitSprites[unit].animator.getFrame() != 0) {
            unitSprites[unit].setFrame((short)0, (byte)-1, true);
        }
        unitSprites[unit].setPosition((getWidth() >> 1) - formationOffsets[enemyCount - 1][unit - playerCount][0], (getHeight() >> 1) + formationOffsets[enemyCount - 1][unit - playerCount][1]);
        unitSprites[unit].setVisible(true);
    }

    private static int computeDamage(int attack, int defense, int power, boolean crit, int defenseBonus, int typeBonus, int attackBonus, int resistBonus) {
        // attack * attack / defense is truncated before the multiply. Example: attack=10,
        // defense=3 gives 33; power=100, defenseBonus=20, the rest 0 and crit true give 130;
        // 33 * 130 / 100 = 42. defense must not be zero.
        return ((attack * attack) / defense) * (power - defenseBonus + typeBonus + attackBonus + resistBonus + (crit ? 50 : 0)) / 100;
    }

    private void startFlash(int unit) {
        // This is a ring of 10 entries: column 0 holds the frames left (also the bar height) and
        // column 1 holds a y position 25 above the unit. The oldest entry is overwritten.
        flashEffects[flashIndex][0] = flashFrames;
        flashEffects[flashIndex][1] = (short)(unitSprites[unit].getY() - 25);
        flashIndex++;
        if(flashIndex >= flashEffects.length) {
            flashIndex = 0;
        }
    }

    /**
     * Bottom-bar text for the skill cursor: the required level while the skill is locked,
     * otherwise column 1 of its skillNames row. Cell 8 shows a fixed string.
     */
    private void showSkillInfo() {
        if(buyerIndex != 8) {
            if(FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][(buyerIndex << 1) + 1] > FieldScene.getLevel(unitIds[actionQueue2[actionIndex][0]])) {
                Hud.setPendingText("\u5b66\u4e60\u7b49\u7ea7:" + FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][(buyerIndex << 1) + 1]);
                return;
            }
            Hud.setPendingText(GameData.skillNames[FieldScene.heroSkills[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]][1]);
        } else {
            Hud.setPendingText("\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355 ");
        }
    }

    /**
     * Bottom-bar text for the item cursor: columns 0 and 1 of its itemInfo row joined by a colon.
     * Cell 8 shows a fixed string.
     */
    private void showItemInfo() {
        if(buyerIndex != 8) {
            Hud.setPendingText(GameData.itemInfo[8][buyerIndex][0] + ":" + GameData.itemInfo[8][buyerIndex][1]);
        } else {
            Hud.setPendingText("\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355 ");
        }
    }

    /**
     * Tapping a 34 px cell of the 3 by 3 grid at (39, 48) moves the cursor there and reports a
     * confirm. The caption refreshes for item frame 6 or skill frame 5.
     */
    private boolean handleTouchMenu() {
        for(int i = 0; i < 9; i++) {
            if(wasInside(39 + (i % 3) * 34, 48 + (i / 3) * 34, 34, 34)) {
                buyerIndex = (short)i;
                if(actionMenuSprite.animator.getFrame() == 6) {
                    showItemInfo();
                    updateItemLabel();
                } else {
                    if(actionMenuSprite.animator.getFrame() == 5) {
                        showSkillInfo();
                        updateSkillLabel();
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Bottom-left button drawn 12 px from the corner. State 17's 30 px box at the bottom left lies
     * under it.
     */
    private void drawItemButton(Graphics g) {
        buttonSprites[10].showFrame(g, (short)3, (byte)-1, 12, getHeight() - 12);
    }

    /**
     * Bottom-right button, under the 30 px back box that every menu state checks.
     */
    private void drawEscapeButton(Graphics g) {
        buttonSprites[9].showFrame(g, (short)2, (byte)-1, getWidth() - 12, getHeight() - 12);
    }

    private static int getSkillSide(int skillId) {
        // The sign of column 1 decides the side. Only when it is zero does the type fall through:
        // type 3 gives side 1 and every other type gives side 0. Side 0 is the group selected
        // through heroTarget.
        if(GameData.skills[skillId][1] < 0) {
            return 0;
        }
        if(GameData.skills[skillId][1] > 0) {
            return 1;
        }
        switch(GameData.skills[skillId][0]) {
            case 2:
                return 0;

            case 3:
                return 1;
        }
        return 0;
    }

    /**
     * Confirms a group target with the fire key. Otherwise a tap on an enemy selects it, moving on
     * to the next living enemy if that one has fallen, and confirms.
     */
    private boolean checkEnemyTouch() {
        if(enemyTarget == -100 && isFireDown()) {
            return true;
        }
        for(int i = 0; i < enemyCount; i++) {
            if(wasInside(unitSprites[i + playerCount].getCollisionX(), unitSprites[i + playerCount].getCollisionY(), unitSprites[i + playerCount].getCollisionWidth(), unitSprites[i + playerCount].getCollisionHeight())) {
                enemyTarget = nextLiveEnemyIndex(i);
                updateEnemyLabel();
                return true;
            }
        }

        return false;
    }

    private boolean checkAllyTouch() {
        // A group target confirms with the fire key. Taps pick a hero only while a single target
        // is being chosen.
        if(heroTarget == -100 && isFireDown()) {
            return true;
        }
        for(int i = 0; i < playerCount; i++) {
            if(wasInside(unitSprites[i].getCollisionX(), unitSprites[i].getCollisionY(), unitSprites[i].getCollisionWidth(), unitSprites[i].getCollisionHeight()) && heroTarget != -100) {
                // Menu frame 6 with item 6 picks a fallen hero through nextDeadHeroIndex; every
                // other case uses nextLiveHeroIndex.
                if(actionMenuSprite.animator.getFrame() == 6 && buyerIndex == 6) {
                    heroTarget = nextDeadHeroIndex(i);
                } else {
                    heroTarget = nextLiveHeroIndex(i);
                }
                updateTargetLabel();
                return true;
            }
        }

        return false;
    }

    /**
     * Places one effect sprite of a row at a positionTable point, optionally moved by up to 20 px
     * in each direction, and adds its shadow when skill column 3 is 1.
     */
    private void showEffectAt(int row, int index, int position, int frame, int skillId, boolean jitter) {
        int x = positionTable[position][0] + (jitter ? GameUtils.randomInRange(-20, 20) : 0);
        int y = positionTable[position][1] + (jitter ? GameUtils.randomInRange(-20, 20) : 0);
        effectSprites[row][index].setPosition(x, y);
        effectSprites[row][index].setVisible(true);
        effectSprites[row][index].setFrame((byte)frame, (byte)-1, true);
        if(GameData.skills[skillId][3] == 1) {
            showShadowEffect(row, index, frame + 1, x, y);
        }
    }

    /**
     * Same as showEffectAt, but anchored at a unit's sprite position with no jitter.
     */
    private void showEffectOnUnit(int row, int index, int unit, int frame, int skillId) {
        effectSprites[row][index].setPosition(unitSprites[unit].getX(), unitSprites[unit].getY());
        effectSprites[row][index].setVisible(true);
        effectSprites[row][index].setFrame((byte)frame, (byte)-1, true);
        if(GameData.skills[skillId][3] == 1) {
            showShadowEffect(row, index, frame + 1, unitSprites[unit].getX(), unitSprites[unit].getY());
        }
    }

    private void showShadowEffect(int row, int index, int frame, int x, int y) {
        actionShadows[row][index].setPosition(x, y);
        actionShadows[row][index].setVisible(true);
        actionShadows[row][index].setFrame((byte)frame, (byte)-1, true);
    }

    /**
     * Revive path: every hero returns to full HP and MP in pose 0 with all buffs cleared, and
     * command collection restarts at the first position. Enemy rows are not touched.
     */
    public final void resetTurn() {
        for(int i = 0; i < playerCount; i++) {
            FieldScene.currentStats[unitIds[i]][0] = FieldScene.maxStats[unitIds[i]][0];
            FieldScene.currentStats[unitIds[i]][1] = FieldScene.maxStats[unitIds[i]][1];
            setFrame(i, (short)0);
            clearBuffs(i, 0, -1);
            clearBuffs(i, 1, -1);
        }

        actionIndex = 0;
        setState(-1);
    }

    /**
     * Defeat prompt for states 12 and 16. Star countdowns tick, a scripted battle ends with full
     * health, confirm uses or buys item 823 for a revive, and back leaves for the field map in
     * GameScreen state 8.
     */
    private void handleInput() {
        for(int i = 0; i < playerCount; i++) {
            tickStarCountdown(unitIds[i], true);
        }

        // Health is restored before the flags are set. In BattleOver, bossBattle chooses flag 17
        // or 19 and is cleared only after Options.apply.
        if(Options.scriptedBattle) {
            for(int i = 0; i < playerCount; i++) {
                FieldScene.currentStats[unitIds[i]][0] = FieldScene.maxStats[unitIds[i]][0];
            }
            BattleOver();
            Options.scriptedBattle = false;
            return;
        }
        // Confirming is ignored while confirmSprite is still active, so one press cannot consume
        // two items.
        if((isPressed(196640) || wasInside(438, 192, 50, 50)) && !confirmSprite.isVisible()) {
            // Revive with an owned item, otherwise fall back to the purchase screen
            if(FieldScene.sumItemCount(823, -1) > 0) {
                confirmSprite.setFrame((short)1, (byte)-1, true);
                confirmSprite.setVisible(true);
                FieldScene.consumeItem(823, 1, -1);
            } else if(!PurchaseScreen.isUnlocked(0)) {
                DialogView.getInstance().showDialog((byte)3, "\u7269\u54c1\u4e0d\u8db3");
                DialogView.getInstance().attach(getInstance());
            } else {
                PurchaseScreen.setMode(-2);
            }
        } else if(isPressed(262144) || wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
            // Leaving after a defeat releases the battle, reloads the current map and restores
            // field resources; bossBattle is cleared last.
            resetStage();
            GameScreen.getInstance();
            GameScreen.releaseResources();
            Camera.getInstance().setMap(Camera.getInstance().mapId);
            GameScreen.getInstance().initResources();
            GameScreen.getInstance().setState((byte)8);
            GameScreen.getMediaStore().play(3, 1);
            System.gc();
            Options.bossBattle = false;
        }
    }

    /**
     * Dims the field and frames the labels, centred on the screen. Nothing is drawn in a scripted
     * battle.
     */
    private void drawMenuBackground(Graphics g) {
        if(Options.scriptedBattle) {
            return;
        }

        Draw.drawAlphaFill(g, 0, 0, getWidth(), getHeight(), 0, 143);
        Draw.drawFrame(g, 20, (getHeight() - lineHeight() * (labels.length + 1) >> 1), getWidth() - 40, lineHeight() * (labels.length + 1), 255, 1);
        for(int i = 0; i < labels.length; i++) {
            BitmapFont.drawString(g, labels[i], getWidth() >> 1, (getHeight() - lineHeight() * labels.length >> 1) + i * lineHeight(), 17, 0);
        }

        drawItemButton(g);
        drawEscapeButton(g);
    }

    private void setMenuItems(String[] items) {
        labels = items;
    }

    private void updateDrawQueue() {
        // A new stage starts only once the first sprite of the current stage reaches animation
        // index actionState. Stage s owns sprites s*formationSize up to s*formationSize +
        // stageSizes[s] - 1. The stage index stops advancing at lastStage.
        if(effectStage != -1 && effectStage < lastStage && effectSprites[animState[0]][effectStage * formationSize].animator.getStep() == actionState) {
            effectStage++;
            if(animState[4] == 1) {
                for(int i = effectStage * formationSize; i < (effectStage * formationSize + stageSizes[effectStage]); i++) {
                    showEffectAt(animState[0], i, i % formationSize, (animState[3] == 84) ? 0 : GameData.skills[animState[3]][6], animState[3], effectStage != 1);
                }

            } else {
                for(int j = effectStage * formationSize; j < (effectStage * formationSize + stageSizes[effectStage]); j++) {
                    showEffectAt(animState[0], j, j % formationSize + formationSize, (animState[3] == 84) ? 0 : GameData.skills[animState[3]][6], animState[3], effectStage != 1);
                }
            }
            if(effectStage == stageSizes.length) {
                effectStage = -1;
            }
        }
    }

    private void queueAnimation(int row, int skillId, boolean secondGroup) {
        // Setting the stage to 0 is what lets updateDrawQueue start spawning. animState[4] is 1
        // only when secondGroup is false, and that selects the first formationSize positions.
        effectStage = 0;
        animState[0] = (short)row;
        animState[3] = (short)skillId;
        animState[4] = (short)(secondGroup ? 0 : 1);
    }

    /**
     * Hides row sprites that have played once and reports done once none remain visible. It
     * reports done at once when effectStage is -1.
     */
    private boolean isAnimationDone(int row) {
        if(effectStage == -1) {
            return true;
        }
        for(int j = 0; j < effectSprites[row].length; j++) {
            if(effectSprites[row][j].isVisible()&& effectSprites[row][j].animator.hasPlayed(1)) {
                effectSprites[row][j].setVisible(false);
                actionShadows[row][j].setVisible(false);
            }
            if(effectSprites[row][j].isVisible()) {
                return false;
            }
        }

        return true;
    }

    /**
     * For each enemy at 0 HP or below that is not yet in pose 3: plays its defeat effect at its
     * spot, switches it to pose 3, hides it and clamps its HP to 0. Pose 3 marks the enemy as
     * handled, so each enemy triggers this only once.
     */
    private void markDefeatedEnemies() {
        for(int i = 0; i < enemyCount; i++) {
            if(enemyStats[i << 1][1] <= 0) {
                int j = i + playerCount;
                if(unitSprites[j].animator.getFrame() != 3) {
                    enemyHitSprites[j - playerCount].setPosition(unitSprites[j].getX(), unitSprites[j].getY());
                    if(enemyHitSprites[j - playerCount].animator.getFrame() != 4) {
                        enemyHitSprites[j - playerCount].setFrame((short)4, (byte)-1, true);
                    }
                    enemyHitSprites[j - playerCount].setVisible(true);
                    unitSprites[j].setFrame((short)3, (byte)-1, true);
                    unitSprites[j].setVisible(false);
                    enemyStats[j - playerCount << 1][1] = 0;
                }
            }
        }

    }


	/**
	 * Sets a hero's three layers to one pose: the avatar takes strip * 2, the body strip, and the
	 * shadow strip * 2 + 1, so pose 3 gives 6, 3 and 7. A layer already on the right frame is not
	 * restarted, and enemy indices are ignored.
	 */
	private void setFrame(int unit, short strip) {
		if (unit >= this.playerCount) {
			return;
		}
		if(heroAvatars[unit].animator.getFrame() != (strip<<1)) heroAvatars[unit].setFrame((short)(strip<<1), getSDFrametimes(strip), true);
		if(unitSprites[unit].animator.getFrame() != strip) unitSprites[unit].setFrame(strip, getSDFrametimes(strip), true);
		if(this.heroShadows[unit].animator.getFrame() != (strip<<1)+1) this.heroShadows[unit].setFrame((short)((strip<<1)+1), getSDFrametimes(strip), true);
	}
	
	
	/**
	 * Moves a hero's three layers together to 1 px below the given point. During the star pass the
	 * star marker returns beside the hero, 15 px right and 20 px up.
	 */
	private void placeSprites(int unit, int x, int y) {
		if (unit >= this.playerCount) {
			return;
		}
		heroAvatars[unit].setPosition(x, y + 1);
		unitSprites[unit].setPosition(x, y + 1);
		this.heroShadows[unit].setPosition(x, y + 1);
		if ((FieldScene.equipped[this.unitIds[unit]] != -1) && starPass) {
			this.starSprites[unit].setFrame((short)0, (byte)-1, true);
			this.starSprites[unit].setPosition(this.unitSprites[unit].getX()+15, this.unitSprites[unit].getY()-20);
		}
	}
	
	
	/**
	 * Starts or stops all three layers of a hero. It indexes heroAvatars, which has playerCount
	 * entries, so only party slots are valid.
	 */
	private void setUnitPlaying(int unit, boolean playing) {
		heroAvatars[unit].animator.setPlaying(playing);
		unitSprites[unit].animator.setPlaying(playing);
		this.heroShadows[unit].animator.setPlaying(playing);
	}
	
	
	/**
	 * Frame-time argument for setFrame: -2 for pose 3, -1 for every other pose.
	 */
	private static byte getSDFrametimes(short strip) {
		
		return (byte)(strip == 3 ? -2 : -1);
	}
	
	
	/**
	 * This check has side effects. When all party members are dead it zeroes hitStep and
	 * enters state 12. Only when revive is allowed does it also select the revive prompt.
	 */
	private boolean checkDefeat() {
		boolean isDead = true;
		for (int i = 0; i < this.playerCount; i++) {
			if (FieldScene.currentStats[this.unitIds[i]][0] > 0) {
				isDead = false;
				break;
			}
		}
		if (isDead) {
			this.hitStep = 0;
			if (Options.itemsLocked) {
				this.setState(12);
			} else {
				this.setState(12);
				this.labels = revivePrompt;
			}
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * The one end-of-battle path (victory, escape, scripted defeat): the stage is reset before the
	 * scene changes, and the boss hook runs while bossBattle is still true.
	 */
	private void BattleOver() {
		resetStage();
		
		if (Options.bossBattle) {
			
			GameFlags.setFlag(17);
			Options.getInstance().apply();
			Options.bossBattle = false;
		} else {
			
			GameFlags.setFlag(19);
		}
		Hud.getInstance().ensureResources();
		GameScreen.getInstance().initSprites();
		GameScreen.getMediaStore().play(GameScreen.getMediaStore().getTrack(),1);
	}
	
	
	private void applyReward(int actor, int target, boolean byParty) {
		int column;
		if (byParty) {
			if (Options.bossBattle) {
				column = 18 + GameUtils.randomInRange(0, 2);
			} else {
				column = 14 + GameUtils.randomInRange(0, 3);
			}
			// A shift binds looser than a minus, so this reads row (target - playerCount) * 2. The
			// reward value packs cash * 100 + item chance, so 1234 gives 12 gold and a 34 chance.
			int rewardRate = this.enemyStats[target-this.playerCount<<1][column]; 
			int addCash = rewardRate/100;
			int itemChance = rewardRate%100;
			DialogView.getInstance().applyReward(actor,addCash,itemChance,1);
			DialogView.getInstance().attach(getInstance());
		} else {
			int addCash = -(FieldScene.getGold()*5/100);
			FieldScene.addGold(addCash);
			DialogView.getInstance().showPair("失去金钱", ""+-addCash);
			DialogView.getInstance().attach(getInstance());
		}
	}
	
	
	/**
	 * Each equipped star loses its slotData column 3 in durability, never going below 0. It is
	 * called after a victory and after a scripted defeat.
	 */
	private void decayEquipment() {
		for (int i = 0; i < this.playerCount; i++) {
			if (FieldScene.equipped[this.unitIds[i]] != -1) {
				ItemStorage.durability[FieldScene.equipped[this.unitIds[i]]] -= GameData.slotData[FieldScene.equipped[this.unitIds[i]]][3];
				if (ItemStorage.durability[FieldScene.equipped[this.unitIds[i]]] < 0)	ItemStorage.durability[FieldScene.equipped[this.unitIds[i]]] = 0;
			}
		}
	}
	
	
	/**
	 * Maps star durability to a percent multiplier. The boundaries 30 and 70 belong to the higher
	 * band.
	 */
	private static int getMoraleFactor(int durability) {
		int morale = 100;
		
		if (durability < 30) {
			morale = 90;
		} else if (durability >= 30 && durability < 70) {
			morale = 100;
		} else if (durability >= 70) {
			morale = 110;
		}
		
		return morale;
	}
	
	
	/**
	 * Caption for the highlighted command. For a star, the caption adds the star skill's name, and
	 * the bottom bar shows that name with column 1 of its skillNames row.
	 */
	private void updateCommandLabel() {
		switch (this.actionMenuSprite.animator.getFrame()) {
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
			
			if (FieldScene.equipped[this.unitIds[this.actionQueue2[this.actionIndex][0]]] != -1) {
				int starId = FieldScene.equipped[this.unitIds[this.actionQueue2[this.actionIndex][0]]];
				int skillId = GameData.slotData[starId][4];
				
				hintText = "星宿技能 :"+GameData.skillNames[skillId][0];
				Hud.setPendingText(GameData.skillNames[skillId][0]+":"+GameData.skillNames[skillId][1]);
			}
			break;
		case 8: 
			hintText = "破";
			break;
		}
	}
	
	
	private void updateSkillLabel() {
		if (this.buyerIndex == 8) {
			this.hintText = "返回";
		} else {
			// A heroSkills row stores pairs: 2n is the skill id and 2n + 1 is the level needed to
			// use it. Slot 8 is the back entry.
			if (FieldScene.heroSkills[this.unitIds[this.actionQueue2[this.actionIndex][0]]][(this.buyerIndex<<1)+1] <= FieldScene.getLevel(this.unitIds[this.actionQueue2[this.actionIndex][0]])) {
				this.hintText = GameData.skillNames[FieldScene.heroSkills[this.unitIds[this.actionQueue2[this.actionIndex][0]]][this.buyerIndex<<1]][0]+" 耗魔:"+GameData.skills[FieldScene.heroSkills[this.unitIds[this.actionQueue2[this.actionIndex][0]]][this.buyerIndex<<1]][8];
			} else {
				this.hintText = "等级不足";
			}
		}
	}
	
	
	private void updateItemLabel() {
		if (this.buyerIndex == 8) {
			this.hintText = "返回";
		} else {
			this.hintText = GameData.itemInfo[8][this.buyerIndex][0];
		}
	}
	
	
	/**
	 * Name and level of the selected hero, or a group caption for -100.
	 */
	private void updateTargetLabel() {
		if (this.heroTarget == -100) {
			this.hintText = "群体动作";
			return;
		}
		this.hintText = FieldScene.labels[this.unitIds[this.heroTarget]]+" 等级:"+FieldScene.levels[this.unitIds[this.heroTarget]];
	}
	
	
	/**
	 * Boss names come from bossNames by enemy index and other names from enemyNames by type; the
	 * level is column 0 of the current row.
	 */
	private void updateEnemyLabel() {
		if (this.enemyTarget == -100) {
			this.hintText = "群体动作";
			return;
		}
		if (Options.bossBattle) {
			this.hintText = GameData.bossNames[this.enemyTarget]+" 等级:"+this.enemyStats[this.enemyTarget << 1][0];
		} else {
			this.hintText = GameData.enemyNames[this.enemyIDList[this.enemyTarget]]+" 等级:"+this.enemyStats[this.enemyTarget << 1][0];
		}
	}
	
	
	/**
	 * Hit boxes of 20 px at 25 px spacing starting from (width / 2 - 100, 302 + bar rows + 2), one
	 * for each occupied buff pair of the enemy.
	 */
	private boolean isBuffIconTouched(int unit) {
		for (int k = 0; k < this.enemyBuffs[unit-this.playerCount].length>>1; k++) {
			if (this.enemyBuffs[unit-this.playerCount][k<<1] != -1) {
				if (wasInside((getWidth()>>1)-100+k*25,  302+(Hud.barColors[1].length+2)+0, 20, 20)) {
					
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Counts the heroes who reserved this item this round.
	 */
	private int countReservedItems(int itemId) {
		int count = 0;
		for (int i = 0; i < this.reservedItems.length; i++) {
			if (this.reservedItems[i] == itemId) {
				count++;
			}
		}
		return count;
	}
	
	
	/**
	 * This applies start-of-turn buff effects and does nothing while starPass is set. Bonus
	 * 106 drains HP and bonus 107 drains MP, both as a percent of the maximum and at least 1. For
	 * example, 3% of 250 max HP is 7.
	 */
	private void tickBuffs(int unit) {
		if (this.starPass) {
			return;
		}
		if (unit < this.playerCount) {
			
			if (FieldScene.currentStats[this.unitIds[unit]][0] <= 0) {
				
			} else {
				for (int k = 0; k < this.partyBuffs[unit].length>>1; k++) {
					if (this.partyBuffs[unit][k<<1] != -1) {
						int hpDrain = getTotalBonus(unit, 106);
						int mpDrain = getTotalBonus(unit, 107);
						if (hpDrain > 0) { 
							int amount = FieldScene.maxStats[this.unitIds[unit]][0]*hpDrain/100 > 0 ? FieldScene.maxStats[this.unitIds[unit]][0]*hpDrain/100 : 1;
							damageHero(unit, amount);
							addQueueEntry(unit, amount); 
							refreshUnit(unit);
							if (this.checkDefeat()) {
								return;
							}
						}
						if (mpDrain > 0) { 
							
							int amount = FieldScene.maxStats[this.unitIds[unit]][1]*mpDrain/100 > 0 ? FieldScene.maxStats[this.unitIds[unit]][1]*mpDrain/100 : 1;
							
							FieldScene.currentStats[this.unitIds[unit]][1] -= amount;
							if (FieldScene.currentStats[this.unitIds[unit]][1] <= 0) {
								
								FieldScene.currentStats[this.unitIds[unit]][1] = 0;
							}
							addQueueEntry(unit, amount);
						}
						// Only passives count down here; statuses stay until something clears
						// them.
						if (this.partyBuffs[unit][k<<1] < 100) {
							
							this.partyBuffs[unit][(k<<1)+1]--;
							if (this.partyBuffs[unit][(k<<1)+1] <= 0) {
								this.partyBuffs[unit][k<<1] = -1;
							}
						}
					}
				}
				
				
				this.compactBuffs(this.partyBuffs[unit]);
			}
		} else {
			
			if (this.enemyStats[unit-this.playerCount<<1][1] <= 0) {
				
			} else {
				for (int k = 0; k < this.enemyBuffs[unit-this.playerCount].length>>1; k++) {
					if (this.enemyBuffs[unit-this.playerCount][k<<1] != -1) {
						int hpDrain;
						if ((hpDrain = this.sumEffect(unit-this.playerCount, 106)) != 0) { 
							int hurtDmg = this.enemyStats[((unit-this.playerCount)<<1)+1][1]*hpDrain/100;
							
							// Enemy drain goes through damageEnemy as recoil, so it does not clear
							// effect 105. markDefeatedEnemies runs at once, so a drained enemy
							// that falls shows its defeat effect.
							damageEnemy(unit, hurtDmg>0?hurtDmg:1, true); 
							addQueueEntry(unit, hurtDmg>0?hurtDmg:1); 
							markDefeatedEnemies();
							if (this.allEnemiesDefeated()) { 
								
								this.setState(11);
								return;
							}
						}
						if (this.enemyBuffs[unit-this.playerCount][k<<1] < 100) {
							
							this.enemyBuffs[unit-this.playerCount][(k<<1)+1]--;
							if (this.enemyBuffs[unit-this.playerCount][(k<<1)+1] <= 0) {
								this.enemyBuffs[unit-this.playerCount][k<<1] = -1;
							}
						}
					}
				}
			}
			this.compactBuffs(this.enemyBuffs[unit-this.playerCount]);
		}
		// Checked again after every tick, because drains can end the battle.
		if (this.allEnemiesDefeated()) {
			
			this.setState(11);
			return;
		}
		if (this.checkDefeat()) {
			
			return;
		}
	}
	
	
	/**
	 * The resource layout is a UTF name, then a short count, then that many ints. As a side effect
	 * the name is written into bossNames[index]. Any read failure returns null.
	 */
	private static int[] getBossAttrib(int bossId, int index) {
		int[] intData = null;
		try {
			DataInputStream dis = new DataInputStream((PlayerInfo.class.getResourceAsStream("/data/boss/"+bossId+".cwa")));
			
			GameData.bossNames[index] = dis.readUTF(); 
			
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
	 * Returns true unless the unit has bonus 109 or the acting unit has bonus 105. When it
	 * returns true, an acting unit without bonus 19 keeps an existing enemy target and otherwise
	 * gets a random enemy. With bonus 19 the target becomes the group marker -100.
	 */
	private boolean prepareHeroAttack(int unit) {
		if (this.getTotalBonus(unit, 109) == 0 
			&& this.getTotalBonus(this.actionQueue2[this.actionIndex][0], 105) == 0) { 
			if (this.getTotalBonus(this.actionQueue2[this.actionIndex][0], 19) == 0) { 
				if (this.actionQueue2[this.actionIndex][3] != -100 && this.actionQueue2[this.actionIndex][3] >= this.playerCount) { 
					} else { 
						this.actionQueue2[this.actionIndex][3] = this.nextLiveEnemyIndex(GameUtils.randomInRange(0, this.enemyCount-1))+this.playerCount;
					}
			} else { 
				this.actionQueue2[this.actionIndex][3] = -100;
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Picks the target for a hero or star skill when it executes. It returns false when the hero
	 * cannot cast: effect 110 blocks skills, 111 blocks stars, and effect 105 on the unit at this
	 * position blocks both. Skills 12 and 78 always strike a random living enemy.
	 */
	private boolean prepareHeroSkill(int actor, int skillId, boolean isStar) {
		if (skillId == 12 || skillId == 78) { 
			
			this.actionQueue2[this.actionIndex][3] = this.nextLiveEnemyIndex(GameUtils.randomInRange(0, this.enemyCount-1))+this.playerCount;
			return true;
		} else if ((!isStar && getTotalBonus(actor, 110) != 0)
			|| (isStar && getTotalBonus(actor, 111) != 0)) {
			
		} else if (this.getTotalBonus(this.positions[this.actionIndex][0], 105) != 0) { 
				
		} else { 
			if (isStar) { 
				if (GameData.skills[GameData.slotData[FieldScene.equipped[this.unitIds[actor]]][4]][5] == 2) {
					this.actionQueue2[this.actionIndex][3] = -100;
					return true;
				}
			} else { 
					if (GameData.skills[skillId][5] == 2) {
					this.actionQueue2[this.actionIndex][3] = -100;
					return true;
				}
			}
			int skillType = getSkillType(skillId);
			if (GameData.skills[skillId][5] == 2 || (skillType != -1 && getTotalBonus(actor, skillType+14) != 0)) { 
					this.actionQueue2[this.actionIndex][3] = -100;
			} else { 
				// A chosen target is kept unless it is -100 or the star pass is running.
				// Side 0 then picks a party member and any other side picks an enemy.
				if (this.actionQueue2[this.actionIndex][3] != -100 && !this.starPass) { 
					} else {
						if (getSkillSide(skillId) == 0) { 
						this.actionQueue2[this.actionIndex][3] = this.nextLiveHeroIndex(GameUtils.randomInRange(0, this.playerCount-1));
					} else { 
							this.actionQueue2[this.actionIndex][3] = this.nextLiveEnemyIndex(GameUtils.randomInRange(0, this.enemyCount-1))+this.playerCount;
					}
					}
			}
			
			return true;
		}
		return false;
	}
	
	
	/**
	 * Restarts confirmSprite on frame 0 and plays it; callers make it visible.
	 */
	public final void showFinisher() {
		this.confirmSprite.setFrame((short)0, (byte)-1, true);
		this.confirmSprite.animator.setPlaying(true);
	}
	
	
	/**
	 * Back from a targeting state to the menu that led there: frames 4 and 7 return to the command
	 * menu reset to attack, 5 to the skill grid and 6 to the item grid.
	 */
	private void cancelSelection() {
		switch (this.actionMenuSprite.animator.getFrame()) {
		case 4: 
		case 7: 
			this.actionMenuSprite.setFrame((short)4, (byte)-1, true);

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
	 * Column 2 of an equipped star is its countdown. With tick set, a nonzero value just decrements.
	 * Otherwise it is rerolled from durability: 90 or more gives 1 to 2, 70 or more gives 3 to 5,
	 * 40 or more gives 6 to 8, and below that 8 to 11. This writes to the shared slotData row.
	 */
	public static void tickStarCountdown(int member, boolean tick) {
		if (member == -1) {
			return;
		}
		
		if (FieldScene.equipped[member] != -1) {
			int countdown = GameData.slotData[FieldScene.equipped[member]][2];
			short durability = ItemStorage.durability[FieldScene.equipped[member]];
			
			if (countdown != 0 && tick) { 
				countdown--;
			} else {
				if ( durability >= 90) {
					countdown = GameUtils.randomInRange(1, 2);
				} else if ( durability >= 70) {
					countdown = GameUtils.randomInRange(3, 5);
				} else if (durability >= 40) {
					countdown = GameUtils.randomInRange(6, 8);
				} else {
					countdown = GameUtils.randomInRange(8, 11);
				}
			}
			
			GameData.slotData[FieldScene.equipped[member]][2] = (short)countdown;
		}
	}
	
	
	/**
	 * Every party member whose star countdown has reached 0 is queued for action 7 with the
	 * star skill, except skill 13. actionIndex ends back at 0, and startDelay is armed with
	 * waitRest only if any such action was queued.
	 */
	private void buildActionQueue() {
		this.starPass = false;
		while (this.actionIndex < this.playerCount) {
			this.actionQueue2[this.actionIndex][0] = this.actionIndex;
			if (FieldScene.equipped[this.unitIds[this.actionIndex]] != -1
				&& GameData.slotData[FieldScene.equipped[this.unitIds[this.actionIndex]]][4] != 13 
				&& GameData.slotData[FieldScene.equipped[this.unitIds[this.actionIndex]]][2] == 0 ) { 
				this.actionQueue2[this.actionIndex][1] = 7;
				this.actionQueue2[this.actionIndex][2] = GameData.slotData[FieldScene.equipped[this.unitIds[this.actionIndex]]][4];
							this.starPass = true;
				prepareHeroSkill(this.actionIndex, this.actionQueue2[this.actionIndex][2], true);
			} else {
				this.actionQueue2[this.actionIndex][1] = -1;
			}
			this.actionIndex++;
		}
		if (this.actionIndex == this.playerCount) {
			this.actionIndex = 0;
			if (this.starPass) {
				this.startDelay = waitRest;
			} else {
				this.startDelay = 0;
			}
		}
	}
	
	
	/**
	 * Each row is (unit index, speed) for party members and then enemies. sortBySpeed must run
	 * last so that the order follows the final speeds.
	 */
	private void computeSpeeds() {
		for (int i = 0; i < this.playerCount; i++) {
			this.positions[i][0] = i;
			// Effects 26 and 104 raise and then lower speed by percent: 50 with +20 and -10 gives
			// 60, then 54.
			this.positions[i][1] = FieldScene.maxStats[this.unitIds[i]][8]*(100+getTotalBonus(i, 26))/100;
			this.positions[i][1] = this.positions[i][1]*(100-getTotalBonus(i, 104))/100;
		}
		for (int i = this.playerCount; i < this.enemyCount+this.playerCount; i++) {
			this.positions[i][0] = i;
			this.positions[i][1] = this.enemyStats[i-this.playerCount<<1][6]*(100+sumEffect(i-this.playerCount, 26))/100;
			this.positions[i][1] = this.positions[i][1]*(100-sumEffect(i-this.playerCount, 104))/100;
		}
		
		sortBySpeed();
	}
	
	
	/**
	 * Counterattack by responder against the attacker of the current row. The row is rewritten in
	 * place as a normal attack aimed at the original attacker and performed at once; the return
	 * value says whether it ran.
	 */
	private boolean tryQueueAction(int responder) {
		int counter = this.actionQueue2[this.actionIndex][3];
		int attacker = this.actionQueue2[this.actionIndex][0];
		if (counter == -100) { 
			counter = responder;
		}
		// Columns 0 and 3 are swapped, so column 0 now holds the target and column 3 the actor. A
		// -100 target is replaced by the responder. Action 4 is the normal attack.
		this.actionQueue2[this.actionIndex][3] = this.actionQueue2[this.actionIndex][0];
		this.actionQueue2[this.actionIndex][0] = counter;
		this.actionQueue2[this.actionIndex][1] = 4;
		this.actionQueue2[this.actionIndex][2] = -1;
		boolean perform;
		if (!isPlayerSide(this.actionQueue2[this.actionIndex][0])) {
			
			prepareEnemyAttack();
			// prepareEnemyAttack picks a random target, so the original attacker is written back
			// afterwards.
			this.actionQueue2[this.actionIndex][3] = attacker;
			perform = this.actionQueue2[this.actionIndex][0]!=-1;
		} else {
			perform = prepareHeroAttack(this.actionQueue2[this.actionIndex][0]);
			this.actionQueue2[this.actionIndex][3] = attacker;
		}
		if (perform) { 
			performAction(this.actionQueue2[this.actionIndex][0]);
			this.setState(7);
		}
		return perform;
	}
	
	
	/**
	 * Only skills whose column 0 is 2 are checked. When canUseSkill finds the effect
	 * skillAttributes[column 10][0] already on every intended target, a boss tries its next skill
	 * from columns 11 on, recursing for up to three tries. A normal enemy instead falls back to a
	 * normal attack and returns -1 as the skill id.
	 */
	private int resolveSummon(int caster, int skillId, int target) {
		int type = GameData.skills[skillId][0]; 
		if (type != 2) {
			return skillId;
		}
		
		int summonSkill = GameData.skills[skillId][10]; 
		if (this.summonRolls >= 3) {
			
			return skillId;
		}
		if (Options.bossBattle) {
			if (!canUseSkill(summonSkill, target)) {
				
				return skillId;
			}
			skillId = this.enemyStats[caster-this.playerCount<<1][11+this.summonRolls];
			target = pickSummonTarget(caster-this.playerCount, skillId);
			this.actionQueue2[this.actionIndex][3] = target;
			this.summonRolls++;
			skillId = resolveSummon(caster, skillId, target);
		} else {
			if (!canUseSkill(summonSkill, target)) {
				
				return skillId;
			}
			skillId = -1;
			prepareEnemyAttack();
		}
		return skillId;
	}
	
	
	/**
	 * True when the target enemy, or for -100 every living enemy, has the effect. A skill of -1
	 * gives false.
	 */
	private boolean canUseSkill(int skill, int target) {
		if (skill == -1) {	
					return false;
		}
		if (target == -100) {
			for (int i = 0; i < this.enemyCount; i++) {
				if (this.enemyStats[i<<1][1] > 0) { 	 
					if (sumEffect(i, GameData.skillAttributes[skill][0]) != 0) {
						
					} else {
						return false;
					}
				}
			}
		} else {
			if (sumEffect(target-this.playerCount, GameData.skillAttributes[skill][0]) != 0) {	 
					
			} else {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Target for an enemy skill. Group skills, or an enemy with effect type + 14, take a whole
	 * side (-100). A side-0 skill picks an enemy that is alive and below its base HP, starting
	 * from a random enemy and falling back to that start. Any other skill picks a random living
	 * hero.
	 */
	private int pickSummonTarget(int enemy, int skillId) {
		int skillType = getSkillType(skillId);
		int target;
		if ( GameData.skills[skillId][5] == 2 // 群体
			|| (skillType != -1	
				&& sumEffect(enemy, skillType+14) != 0)) { 
				target = -100;
		} else { 
			int base = -100;	 
			int pick = 0;
			if (getSkillSide(skillId) == 0) { 
				base = this.playerCount;
				int start = pick+GameUtils.randomInRange(0, this.enemyCount-1);
				pick = start;
				
				// prefer a living enemy that has lost HP, starting from a random slot
				for (int i = start; i < start+this.enemyCount; i++) {
					if (this.enemyStats[((i%this.enemyCount)	
						<<1)+1][1] > this.enemyStats[(i%this.enemyCount)<<1][1]) { 
							if (this.enemyStats[(i%this.enemyCount)<<1][1] > 0) { 
							pick = i%this.enemyCount; 
							break;
						}
					}
				}
				target = base+pick; 
			} else { 
						target = this.nextLiveHeroIndex(GameUtils.randomInRange(0, this.playerCount-1));
			}	 
		}
		return target;
	}
	

	/**
	 * Column 4 of the star table is the skill an equipped star casts; skill 13 is escape.
	 */
	private static int getStarSkill(int starId) {
		return GameData.slotData[starId][4];
	}

	private boolean isAliveHero(int unit) {
		return isPlayerSide(unit) && unit >= 0 && FieldScene.currentStats[unitIds[unit]][0] > 0;
	}

	/**
	 * Starts a round: speeds give the turn order, then every star whose countdown has run out is
	 * queued for the automatic pass (starPass), which state -1 starts after startDelay frames.
	 */
	private void startRound() {
		actionIndex = 0;
		computeSpeeds();
		buildActionQueue();
		if (currentState != -1) {
			setState(-1);
		}
	}

	/**
	 * State 10, entered once the "成功逃跑" dialog has closed: the battle ends without rewards.
	 */
	private void updateEscape() {
		for (int i = 0; i < this.playerCount; i++) {
			tickStarCountdown(this.unitIds[i], true);
		}
		BattleOver();
	}

	/**
	 * PurchaseScreen calls this once item 823 has been bought at the defeat prompt (it consumes the
	 * item itself): every hero comes back at full health and the round restarts.
	 */
	public final void applyRevive() {
		resetTurn();
		GameScreen.getInstance().saveGame();
	}

	/**
	 * PurchaseScreen calls this once item 807 has been bought from the "破" prompt: the finisher
	 * plays as in state 17 with the item owned, and confirmSprite frame 0 then consumes it.
	 */
	public final void applyEarthPill() {
		showFinisher();
		confirmSprite.setFrame((short) 0, (byte) -1, true);
		confirmSprite.setVisible(true);
	}
}
