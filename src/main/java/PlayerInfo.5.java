/**
 * Runs a turn-based battle between a player party and enemies: it keeps per-unit status lists,
 * orders units by speed, and works through an action queue, handling the entry at actionIndex on
 * each call. Players use unit indexes 0 to playerCount-1 and enemies follow them, so enemy-side
 * tables are read with the index minus playerCount, and enemyStats keeps two rows per enemy.
 * advanceTurn drives the battle. At the end of a round it applies regeneration, recomputes speeds
 * and resets state; otherwise it checks whether the current actor can act, lets enemies choose an
 * action, and either hands the entry to performAction or skips it and moves actionIndex on.
 * performAction retargets fallen targets, places and animates sprites, applies item effects and
 * then sets state 7. Player stats live in FieldScene tables shared with other code, while enemy
 * stats and all status lists live in this object.
 */
public final class PlayerInfo extends BaseCanvas implements Actionable {
    public static int battleCounter = 0;  // static field

    /**
     * Set when a player's kind-4 action at actionIndex 0 carries effect 44; the next advanceTurn
     * call clears it and performs the same queue entry again without advancing the index.
     */
    private boolean active = false;
    /**
     * Checked and cleared in advanceTurn right after active, giving the current entry one more
     * performAction.
     */
    private boolean extraTurn = false;
    /**
     * When true, advanceTurn skips the ability checks and ends the pass when actionIndex reaches
     * playerCount instead of positions.length; that reset clears it.
     */
    private boolean initialized = false;
    private int selectedIndex = -1;
    private byte actionState = 4;
    private short[] attackModes = {0, 2, 3, 2, 1};
    /**
     * Sprite frame numbers for kind-6 actions, indexed by the item id modulo 100, so only ids
     * whose last two digits are 00 to 06 are in range; frames 18 and 36 also spawn a follow-up
     * effect using the next frame.
     */
    private short[] attackRanges = {20, 18, 20, 18, 21, 22, 36};
    /**
     * Derived from attackModes as its last index, 4 for the five entries given.
     */
    private byte fillRow = (byte) (attackModes.length - 1);
    private int[] actionOrder;
    private int[] activeUnits;
    private int[] animFrames = {82, 83, 84, 85, 86};
    /**
     * Used as the loop count when an item reaches a whole side, and as the offset added to reach
     * the second block of unit indexes.
     */
    private int animStep = 5;
    private boolean canSkip = false;
    /**
     * Three strings; the middle one is built at construction by joining a fixed prefix,
     * GameData.texts[8][7][0] and "x1", so GameData.texts must be filled before this object is
     * created.
     */
    private String[] breakMessages = {"\u7834",
            new StringBuffer().append("\u9700\u8981\u6d88\u8017").append(GameData.texts[8][7][0]).append("x1").toString(),
            "\u662f\u5426\u4f7f\u7528?"};
    public static byte currentState = 14;
    private static byte defaultLimit = 14;
    private int[] unitIds;
    /**
     * Per-player status list of (id, turns) pairs with id -1 meaning empty; addStatus writes the
     * last pair at indices 6 and 7, so each row must hold at least four pairs.
     */
    private int[][] grid;
    /**
     * First enemy unit index: indexes below it are players and the rest are enemies.
     */
    private int playerCount;
    private int enemyCount;
    private int actionIndex = 0;
    /**
     * Same (id, turns) pair layout as grid, one row per enemy, indexed by enemy number rather than
     * unit index.
     */
    private int[][] enemyActions;
    /**
     * Turn-order rows of (unit index, speed); sortBySpeed orders them by column 1 and advanceTurn
     * steps through them with actionIndex.
     */
    private int[][] positions;
    /**
     * Indexed by unit index, so enemy sprites follow the player sprites.
     */
    private Sprite[] units;
    private Sprite[] markerSprites;
    private Sprite cursorSprite;
    private Sprite[][] attackSprites;
    private Sprite[][] attackShadows;
    /**
     * Ten rows of five ints, zeroed at the start of each round.
     */
    private int[][] actionQueue = new int[10][5];
    /**
     * Queue read at actionIndex: column 0 is the acting unit, 1 the action kind (4 to 8, or -1 for
     * none), 2 the item or skill id, 3 the target unit or -100 for no single target.
     */
    private int[][] actionQueue2;
    /**
     * Two rows per enemy: row 2i holds current values and row 2i+1 the maxima, with column 1 the
     * HP; column 10 of the current row is the threshold advanceTurn compares with a 0 to 99 roll.
     */
    private int[][] enemyStats;
    /**
     * Starts at -100, the same value the queue uses for no single target.
     */
    private int enemyTarget = -100;
    private int defaultDelay = 15;
    /**
     * Result of the most recent isTopSpeed call.
     */
    private boolean counterAttack = false;
    private Sprite[] decorSprites;
    private Sprite[] bannerSprites = new Sprite[10];

    /**
     * Takes the status id from column 10 of the item row and adds it to the unit at slot unless
     * that unit's effect 33 totals nonzero. Players are checked through getTotalBonus by slot, and
     * enemies through sumEffect by slot minus playerCount. A negative item id does nothing.
     */
    private void applyItemStatus(boolean isSelf, int slot, int itemId) {
        if (itemId < 0) {
            return;
        }
        int skill = GameData.items[itemId][10];

        if (isSelf) {
            if (this.getTotalBonus(slot, 33) != 0) {
                return;
            }

            this.addStatus(skill, isSelf, slot);

        } else {
            if (this.sumEffect(slot - this.playerCount, 33) != 0) {
                return;
            }

            this.addStatus(skill, isSelf, slot);
        }
    }

    // Status entries are stored as (id, turns) pairs; when the list is full the oldest entry is dropped.
    private void addStatus(int statusId, boolean isSelf, int slot) {
        // slot is a unit index, so the enemy branches subtract playerCount. A status with id below
        // 100 starts at 5 turns and any other at 1. A new id takes the first pair whose id is -1;
        // if none is free, the pairs shift left one place and the new one fills the last pair. An
        // id already present is not added twice: its turn count rises by one, clamped to 4. An id
        // of -1 is ignored, which also keeps it from matching empty pairs.
        if (statusId == -1) {
            return;
        }

        int fullDur = statusId < 100 ? 5 : 1;
        int idx = -1;

        // FIND STATUS IN LIST
        if (isSelf) {
            // Rows hold pairs, so length >> 1 is the pair count and i << 1 is the id column; for i
            // = 2 the id is at 4 and its turns at 5.
            for (int i = 0; i < this.grid[slot].length >> 1; i++) {
                if (this.grid[slot][i << 1] == statusId) {
                    idx = i;
                    break;
                }
            }

        } else {
            for (int i = 0; i < this.enemyActions[slot - this.playerCount].length >> 1; i++) {
                if (this.enemyActions[slot - this.playerCount][i << 1] == statusId) {
                    idx = i;
                    break;
                }
            }
        }

        // ADD STATUS TO LIST
        if (isSelf) {
            if (idx == -1) {
                for (int i = 0; i < this.grid[slot].length >> 1; i++) {
                    if (this.grid[slot][i << 1] == -1) {
                        this.grid[slot][i << 1] = statusId;
                        this.grid[slot][(i << 1) + 1] = fullDur;
                        return;
                    }
                }

                // The shift stops one pair short so pair i+1 stays in range; afterwards the last
                // pair duplicates the one before it until it is overwritten below.
                for (int i = 0; i < (this.grid[slot].length >> 1) - 1; i++) {
                    this.grid[slot][i << 1] = this.grid[slot][i + 1 << 1];
                    this.grid[slot][(i << 1) + 1] = this.grid[slot][(i + 1 << 1) + 1];
                }

                this.grid[slot][6] = statusId;
                this.grid[slot][7] = fullDur;
                return;
            }

            // Example: turns 2 become 3; turns 4 become 5 and are clamped back to 4.
            this.grid[slot][(idx << 1) + 1]++;

            if (this.grid[slot][(idx << 1) + 1] > 4) {
                this.grid[slot][(idx << 1) + 1] = 4;
                return;
            }

        } else {
            // Same steps as the player branch, applied to the enemy's row.
            if (idx == -1) {
                for (int i = 0; i < this.enemyActions[slot - this.playerCount].length >> 1; i++) {
                    if (this.enemyActions[slot - this.playerCount][i << 1] == -1) {
                        this.enemyActions[slot - this.playerCount][i << 1] = statusId;
                        this.enemyActions[slot - this.playerCount][(i << 1) + 1] = fullDur;
                        return;
                    }
                }

                for (int i = 0; i < (this.enemyActions[slot - this.playerCount].length >> 1) - 1; i++) {
                    this.enemyActions[slot - this.playerCount][i << 1] = this.enemyActions[slot - this.playerCount][i + 1 << 1];
                    this.enemyActions[slot - this.playerCount][(i << 1) + 1] = this.enemyActions[slot - this.playerCount][(i + 1 << 1) + 1];
                }

                this.enemyActions[slot - this.playerCount][6] = statusId;
                this.enemyActions[slot - this.playerCount][7] = fullDur;
                return;
            }

            this.enemyActions[slot - this.playerCount][(idx << 1) + 1]++;

            if (this.enemyActions[slot - this.playerCount][(idx << 1) + 1] > 4) {
                this.enemyActions[slot - this.playerCount][(idx << 1) + 1] = 4;
                return;
            }
        }
    }

    // Sorts the turn order by speed, fastest first.
    private void sortBySpeed() {
        // Compares each row with every later row and swaps them when the later one is faster,
        // moving unit index and speed together; the order of equal speeds is not guaranteed to be
        // kept. Only the first playerCount + enemyCount rows are sorted. Example: speeds 5, 9, 7
        // become 9, 7, 5.
        int tmp;
        int tmp2;

        for (int i = 0; i < this.playerCount + this.enemyCount - 1; i++) {
            for (int i2 = i + 1; i2 < this.playerCount + this.enemyCount; i2++) {
                if (this.positions[i2][1] > this.positions[i][1]) {
                    tmp = this.positions[i2][1];
                    tmp2 = this.positions[i2][0];
                    this.positions[i2][1] = this.positions[i][1];
                    this.positions[i2][0] = this.positions[i][0];
                    this.positions[i][1] = tmp;
                    this.positions[i][0] = tmp2;
                }
            }
        }

        return;
    }

    /**
     * Picks one of three rows per job in FieldScene.levelTable by level band: 1 to 26 uses row
     * job*3, 27 to 52 uses job*3+1, and any other level, including 0 and negatives, uses job*3+2.
     * Types 1 to 5 are a + b*level plus a level-squared term, which type 1 multiplies by its third
     * column and types 2 to 5 divide by it with integer division. Type 6 is linear, 7 is the
     * constant 16, 8 is level*2+2, and other types return -1. Example: job 1 at level 30 reads row
     * 4.
     */
    private static int computeStat(int statType, int level, int job) {
        int i = 0;

        if (level > 0 && level < 27) {
            i = 0;

        } else if (level >= 27 && level < 53) {
            i = 1;

        } else {
            i = 2;
        }

        switch (statType) {
            default: {
                return -1;
            }

            case 1: {
                return FieldScene.levelTable[job * 3 + i][0] + FieldScene.levelTable[job * 3 + i][1] * level +
                        level * level * FieldScene.levelTable[job * 3 + i][2];
            }

            case 2: {
                return FieldScene.levelTable[job * 3 + i][3] + FieldScene.levelTable[job * 3 + i][4] * level +
                        level * level / FieldScene.levelTable[job * 3 + i][5];
            }

            case 3: {
                return FieldScene.levelTable[job * 3 + i][6] + FieldScene.levelTable[job * 3 + i][7] * level +
                        level * level / FieldScene.levelTable[job * 3 + i][8];
            }

            case 4: {
                return FieldScene.levelTable[job * 3 + i][9] + FieldScene.levelTable[job * 3 + i][10] * level +
                        level * level / FieldScene.levelTable[job * 3 + i][11];
            }

            case 5: {
                return FieldScene.levelTable[job * 3 + i][12] + FieldScene.levelTable[job * 3 + i][13] * level +
                        level * level / FieldScene.levelTable[job * 3 + i][14];
            }

            case 6: {
                return FieldScene.levelTable[job * 3 + i][15] + FieldScene.levelTable[job * 3 + i][16] * level;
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
     * Starts at start itself and walks forward, wrapping at playerCount, until it finds a player
     * with HP above zero; a living start comes back unchanged. At least one player must be alive
     * or the loop never ends. Example: with three players where 2 and 0 are down, start 2 wraps to
     * 0 and returns 1.
     */
    private int nextLivingPlayer(int start) {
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
     * Mirror of nextLivingPlayer: returns the first player at or after start, wrapping, whose HP
     * is zero or less, and needs at least one fallen player to end.
     */
    private int nextFallenPlayer(int start) {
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
     * Counts players with HP above zero whose effect 105 totals zero, the same test advanceTurn
     * uses to decide whether a player may act.
     */
    private int countActivePlayers() {
        int i = 0;

        for (int i2 = 0; i2 < this.playerCount; i2++) {
            if (FieldScene.currentStats[this.unitIds[i2]][0] > 0 && this.getTotalBonus(i2, 105) == 0) {
                i++;
            }
        }

        return i;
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
     * Works on enemy numbers 0 to enemyCount-1, not unit indexes, so callers add playerCount back.
     * Uses the same wrapping walk as nextLivingPlayer and needs at least one living enemy.
     */
    private int nextLivingEnemy(int start) {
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
     * Finds the highest speed among turn-order rows whose unit is a living player, starting from
     * 0, then reports whether the row at index is at least that fast; that row need not be a
     * player. With no living player the maximum stays 0, so any non-negative speed counts as top.
     */
    private boolean isTopSpeed(int index) {
        // CHECK IF FASTEST AMONG LIVING PLAYERS

        int i2 = 0;

        for (int i = 0; i < this.positions.length; i++) {
            if (this.positions[i][0] < this.playerCount && FieldScene.currentStats[this.unitIds[this.positions[i][0]]][0] > 0 &&
                    i2 < this.positions[i][1]) {
                i2 = this.positions[i][1];
            }
        }

        if (this.positions[index][1] >= i2) {
            this.counterAttack = true;

        } else {
            this.counterAttack = false;
        }

        return this.counterAttack;
    }

    /**
     * Each call does one step: start a new round, end a pass run with initialized set, or handle
     * the queue entry at actionIndex. Before acting, a normal pass sets the entry's kind to -1
     * when the actor is -1, down, or has effect 105, and an able enemy with no chosen kind
     * defaults to 4. Calls that hand the entry to performAction return without moving actionIndex.
     */
    private void advanceTurn() {
        // CHECK END OF ROUND

        if (!this.initialized && this.actionIndex == this.positions.length) {
            // START NEW ROUND

            this.actionIndex = 0;

            // CHECK PLAYER BUFFS
            for (int i = 0; i < this.playerCount; i++) {
                // Regeneration applies only to living players: effect 21 restores that percent of
                // max HP and 22 that percent of max MP, each capped at the maximum. Example: max
                // HP 200 with effect 21 at 10 adds 20.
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

                int hp = this.sumEffect(i, 21);

                if (hp > 0) {
                    this.enemyStats[i << 1][1] += this.enemyStats[(i << 1) + 1][1] * hp / 100;

                    if (this.enemyStats[i << 1][1] > this.enemyStats[(i << 1) + 1][1]) {
                        this.enemyStats[i << 1][1] = this.enemyStats[(i << 1) + 1][1];
                    }

                    // The queued amount is the full percentage of max HP, negated, not the gain
                    // left after the clamp above.
                    this.addQueueEntry(i + this.playerCount, -this.enemyStats[(i << 1) + 1][1] * hp / 100);
                }
            }

            // ASSIGN AGILITY VALUES
            this.computeSpeeds();

            // INITIALIZE ACTION ORDER
            this.actionOrder = new int[this.playerCount];

            // INITIALIZE STATE
            this.setState(-1);

            // RESET TEMP QUEUE
            for (int i = 0; i < this.actionQueue.length; i++) {
                // Zero every cell so values from the last round do not carry over.
                for (int i2 = 0; i2 < this.actionQueue[i].length; i2++) {
                    this.actionQueue[i][i2] = 0;
                }
            }

        } else if (this.initialized && this.actionIndex == this.playerCount) {
            // A pass run with initialized set ends after playerCount entries instead of the full
            // turn order; speeds are recomputed and the flag cleared so the next pass is a normal
            // round.
            this.actionIndex = 0;

            // REFRESH AGILITY VALUES
            this.computeSpeeds();

            // INITIALIZE STATE
            this.initialized = false;

            // INITIALIZE STATE
            this.setState(-1);

        } else {
            // READ CURRENT ACTION
            int arg = this.actionQueue2[this.actionIndex][0];

            // CANCEL ACTION IF ACTOR CANNOT ACT
            this.actionQueue2[this.actionIndex][1] = this.initialized ?
                    this.actionQueue2[this.actionIndex][1] :
                    (arg != -1 ?
                            (this.isPlayerSide(arg) ? (FieldScene.currentStats[this.unitIds[arg]][0] > 0 &&
                                        this.getTotalBonus(arg, 105) == 0 ?
                                        this.actionQueue2[this.actionIndex][1] : -1) :
                                        (this.enemyStats[arg - this.playerCount << 1][1] > 0 &&
                                                this.sumEffect(arg - this.playerCount, 105) == 0 ?
                                                (this.actionQueue2[this.actionIndex][1] == -1 ? 4 :
                                                        this.actionQueue2[this.actionIndex][1]) : -1)) :
                                                -1);

            // PERFORM ACTION
            if (this.active) {
                // Clearing the flag first makes the repeat happen once: this call performs the
                // entry again and the next call goes on to the normal checks.
                this.active = false;

                this.performAction(this.actionQueue2[this.actionIndex][0]);

                return;

            } else if (this.extraTurn) {
                this.extraTurn = false;

                this.performAction(this.actionQueue2[this.actionIndex][0]);

                return;
            }

            // SKIP ACTION IF EFFECT RUN OUT
            boolean temp = true;

            // With initialized set the ability checks are skipped: a kept kind is performed, and a
            // -1 kind just moves to the next entry without attackUnit.
            if (this.initialized) {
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
                            // Kind 4 proceeds only if canTargetUnit allows it; effect 44 on the
                            // first entry of the order sets active, which repeats this entry on
                            // the next call.
                            temp = this.canTargetUnit(this.actionQueue2[this.actionIndex][0]);

                            if (this.getTotalBonus(this.actionQueue2[this.actionIndex][0], 44) != 0 && this.actionIndex == 0) {
                                this.active = true;
                            }

                            break;
                        }

                        case 5:
                        case 7: {
                            // Kinds 5 and 7 go through trySelectAction with the item id, with true
                            // passed only for kind 7.
                            temp = this.trySelectAction(this.actionQueue2[this.actionIndex][0], this.actionQueue2[this.actionIndex][2], this.actionQueue2[this.actionIndex][1] == 7);

                            break;
                        }

                        case 6: {
                            // The actor must be free of effect 108, while effect 105 is checked on
                            // the unit in the turn-order row at actionIndex rather than on the
                            // actor.
                            temp =
                                    this.getTotalBonus(this.actionQueue2[this.actionIndex][0], 108) == 0 && this.getTotalBonus(this.positions[this.actionIndex][0], 105) == 0;

                            break;
                        }
                    }

                } else {
                    // Enemies choose an action only when the queue row's actor matches the unit in
                    // the same row of the turn order.
                    if (this.actionQueue2[this.actionIndex][0] == this.positions[this.actionIndex][0]) {
                        // CHOOSE ENEMY ACTION
                        if (this.isPlayerSide(this.actionQueue2[this.actionIndex][0])) {
                            ;

                        } else {
                            // An enemy that is down or has effect 105 gets actor -1 below instead
                            // of a choice.
                            if (this.enemyStats[this.actionQueue2[this.actionIndex][0] - this.playerCount << 1][1] > 0 &&
                                    this.sumEffect(this.actionQueue2[this.actionIndex][0] - this.playerCount, 105) == 0) {
                                // STATUS EFFECTS 109 AND 110 RESTRICT THE CHOICE

                                int silence = this.sumEffect(this.actionQueue2[this.actionIndex][0] - this.playerCount, 109);
                                int berserk = this.sumEffect(this.actionQueue2[this.actionIndex][0] - this.playerCount, 110);

                                // If both effects 109 and 110 are present, the enemy gets no
                                // action and its turn passes. 109 alone forces prepareAttack and
                                // 110 alone forces prepareItem.
                                if (silence != 0 && berserk != 0) {
                                    temp = false;

                                } else if (silence != 0) {
                                    this.prepareAttack();

                                } else if (berserk != 0 || RandomUtil.randomInRange(0, 99) >= this.enemyStats[this.actionQueue2[this.actionIndex][0] - this.playerCount << 1][10]) {
                                    // Without either effect, a roll below column 10 of the enemy's
                                    // current row picks prepareAttack and any other roll picks
                                    // prepareItem; with a value of 70, rolls 0 to 69 attack.
                                    this.prepareItem();

                                } else {
                                    this.prepareAttack();
                                }

                            } else {
                                // Clears the actor so the entry has no one to act for it.
                                this.actionQueue2[this.actionIndex][0] = -1;
                            }
                        }
                    }
                }

            } else {
                // A kind of -1 leaves nothing to perform, so the entry is skipped.
                temp = false;
            }

            // temp stays true for any kind the checks above do not name, so those kinds also reach
            // performAction.
            if (temp) {
                this.performAction(this.actionQueue2[this.actionIndex][0]);

                return;
            }

            // MOVE POINTER TO NEXT ACTION

            if (this.isPlayerSide(this.actionQueue2[this.actionIndex][0])) {
                // Before the index moves on, a skipped entry with a living actor still gets
                // attackUnit; fallen actors are passed over.
                if (FieldScene.currentStats[this.unitIds[this.actionQueue2[this.actionIndex][0]]][0] > 0) {
                    this.attackUnit(this.actionQueue2[this.actionIndex][0]);
                }

            } else {
                if (this.enemyStats[this.actionQueue2[this.actionIndex][0] - this.playerCount << 1][1] > 0) {
                    this.attackUnit(this.actionQueue2[this.actionIndex][0]);
                }
            }

            this.actionIndex++;

            return;
        }
    }

    /**
     * actor is the unit index from column 0. Kind 4 moves the actor next to its target, 5 and 7
     * apply an item, 6 shows an attack sprite on the target, and 8 applies item 84 across all
     * slots. In the player branch, kind 7 passes unit playerCount + 1 as the user in place of the
     * actor, and enemy items always pass playerCount.
     */
    private void performAction(int actor) {
        // RETARGET IF THE TARGET IS DOWN
        if ((this.actionQueue2[this.actionIndex][1] == 6 && this.actionQueue2[this.actionIndex][2] == 806) || this.actionQueue2[this.actionIndex][1] == 7) {
            // Kind 7, and kind 6 with item 806, keep the queued target even when it is down.
            ;

        } else {
            // -100 means no single target, so there is nothing to replace.
            if (this.actionQueue2[this.actionIndex][3] != -100) {
                if (this.isPlayerSide(this.actionQueue2[this.actionIndex][3])) {
                    if (FieldScene.currentStats[this.unitIds[this.actionQueue2[this.actionIndex][3]]][0] <= 0) {
                        // A fallen player target moves to the next living player, wrapping; a
                        // fallen enemy target is found by enemy number and converted back to a
                        // unit index below.
                        this.actionQueue2[this.actionIndex][3] = this.nextLivingPlayer(this.actionQueue2[this.actionIndex][3]);
                    }

                } else {
                    if (this.enemyStats[this.actionQueue2[this.actionIndex][3] - this.playerCount << 1][1] <= 0) {
                        this.actionQueue2[this.actionIndex][3] = this.nextLivingEnemy(this.actionQueue2[this.actionIndex][3] - this.playerCount) + this.playerCount;
                    }
                }
            }
        }

        switch (this.actionQueue2[this.actionIndex][1]) {
            case 4: {
                if (this.isPlayerSide(actor)) {
                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                        // Player attackers stand 65 px to the right of the target, or at screen
                        // center when there is no single target; enemies stand 65 px to the left.
                        placeSprites(actor, this.screenWidth() >> 1, this.screenHeight() >> 1);

                    } else {
                        placeSprites(actor, this.units[this.actionQueue2[this.actionIndex][3]].getX() + 65, this.units[this.actionQueue2[this.actionIndex][3]].getY());
                    }

                    this.setFrame(actor, (short) 1);
                    this.setUnitVisible(actor, true);

                } else {
                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                        this.units[actor].setPosition(this.screenWidth() >> 1, this.screenHeight() >> 1);

                    } else {
                        this.units[actor].setPosition(this.units[this.actionQueue2[this.actionIndex][3]].getX() - 65, this.units[this.actionQueue2[this.actionIndex][3]].getY());
                    }

                    this.units[actor].setFrame((short) 1, (byte) -1, true);
                    this.units[actor].setVisible(true);
                }

                break;
            }

            case 5:
            case 7: {
                // Column 7 of the item row equal to 1 sets canSkip.
                if (GameData.items[this.actionQueue2[this.actionIndex][2]][7] == 1) {
                    this.canSkip = true;
                }

                if (this.isPlayerSide(actor)) {
                    // Column 1 of the item row sets the reach. Below zero, the item reaches each
                    // living unit on the user's own side, or the single target. Otherwise, with no
                    // single target, it visits animStep slots, using column 0 types 2 and 3 when
                    // column 1 is zero.
                    if (GameData.items[this.actionQueue2[this.actionIndex][2]][1] < 0) {
                        if (this.actionQueue2[this.actionIndex][3] == -100) {
                            for (int i = 0; i < this.playerCount; i++) {
                                if (FieldScene.currentStats[this.unitIds[i]][0] > 0) {
                                    this.applyItem(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, i, i,
                                            GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                }
                            }

                        } else {
                            this.applyItem(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, 0,
                                    this.actionQueue2[this.actionIndex][3], GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                        }

                    } else {
                        if (GameData.items[this.actionQueue2[this.actionIndex][2]][1] > 0) {
                            if (this.actionQueue2[this.actionIndex][3] == -100) {
                                // The slot argument runs from 0 to animStep-1, and the unit
                                // argument is that number or that number plus animStep;
                                // queueAnimation gets true exactly when the plus-animStep form is
                                // used.
                                for (int i = 0; i < this.animStep; i++) {
                                    this.applyItemToSlot(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, i, i,
                                            GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                }

                                this.queueAnimation(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, this.actionQueue2[this.actionIndex][2], false);

                            } else {
                                this.applyItem(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, 0,
                                        this.actionQueue2[this.actionIndex][3], GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                            }

                        } else {
                            // With column 1 at zero, column 0 decides: for a player user, type 2
                            // uses the offset units and type 3 the plain ones, and the enemy
                            // branch swaps them; any other type applies nothing here.
                            switch (GameData.items[this.actionQueue2[this.actionIndex][2]][0]) {
                                case 2: {
                                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                                        for (int i = 0; i < this.animStep; i++) {
                                            this.applyItemToSlot(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, i, i + this.animStep,
                                                    GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                        }

                                        this.queueAnimation(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, this.actionQueue2[this.actionIndex][2], true);

                                    } else {
                                        this.applyItem(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, 0,
                                                this.actionQueue2[this.actionIndex][3], GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                    }

                                    break;
                                }

                                case 3: {
                                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                                        for (int i = 0; i < this.animStep; i++) {
                                            this.applyItemToSlot(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, i, i,
                                                    GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                        }

                                        this.queueAnimation(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, this.actionQueue2[this.actionIndex][2], false);

                                    } else {
                                        this.applyItem(this.actionQueue2[this.actionIndex][1] == 7 ? this.playerCount + 1 : actor, 0,
                                                this.actionQueue2[this.actionIndex][3], GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                    }

                                    break;
                                }
                            }
                        }
                    }

                } else {
                    // Enemy users switch to frame 4 before their effects are applied.
                    this.units[actor].setFrame((short) 4, (byte) -1, true);

                    if (GameData.items[this.actionQueue2[this.actionIndex][2]][1] < 0) {
                        if (this.actionQueue2[this.actionIndex][3] == -100) {
                            for (int i = 0; i < this.enemyCount; i++) {
                                if (this.enemyStats[i << 1][1] > 0) {
                                    this.applyItem(this.playerCount, i, i + this.playerCount, GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                }
                            }

                        } else {
                            this.applyItem(this.playerCount, 0, this.actionQueue2[this.actionIndex][3], GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                        }

                    } else {
                        if (GameData.items[this.actionQueue2[this.actionIndex][2]][1] > 0) {
                            if (this.actionQueue2[this.actionIndex][3] == -100) {
                                for (int i = 0; i < this.animStep; i++) {
                                    this.applyItemToSlot(this.playerCount, i, i + this.animStep, GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                }

                                this.queueAnimation(this.playerCount, this.actionQueue2[this.actionIndex][2], true);

                            } else {
                                this.applyItem(this.playerCount, 0, this.actionQueue2[this.actionIndex][3], GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                            }

                        } else {
                            switch (GameData.items[this.actionQueue2[this.actionIndex][2]][0]) {
                                case 2: {
                                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                                        for (int i = 0; i < this.animStep; i++) {
                                            this.applyItemToSlot(this.playerCount, i, i, GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                        }

                                        this.queueAnimation(this.playerCount, this.actionQueue2[this.actionIndex][2], false);

                                    } else {
                                        this.applyItem(this.playerCount, 0, this.actionQueue2[this.actionIndex][3], GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                    }

                                    break;
                                }

                                case 3: {
                                    if (this.actionQueue2[this.actionIndex][3] == -100) {
                                        for (int i = 0; i < this.animStep; i++) {
                                            this.applyItemToSlot(this.playerCount, i, i + this.animStep, GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2], true);
                                        }

                                        this.queueAnimation(this.playerCount, this.actionQueue2[this.actionIndex][2], true);

                                    } else {
                                        this.applyItem(this.playerCount, 0, this.actionQueue2[this.actionIndex][3], GameData.items[this.actionQueue2[this.actionIndex][2]][6], this.actionQueue2[this.actionIndex][2]);
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }

                // During an initialized pass the actor's marker sprite is shown at screen center.
                if (this.initialized) {
                    this.markerSprites[actor].setFrame((short) 1, (byte) -1, true);
                    this.markerSprites[actor].setPosition(this.screenWidth() >> 1, this.screenHeight() >> 1);
                }

                // Column 4 of the item row places the user: 0 hides it, 1 centers it, 2 puts it 30
                // px beside the target, which needs column 3 to hold a real unit index; any other
                // value leaves it where it is.
                switch (GameData.items[this.actionQueue2[this.actionIndex][2]][4]) {
                    case 0: {
                        if (this.isPlayerSide(actor)) {
                            this.setUnitVisible(actor, false);

                        } else {
                            this.units[actor].setVisible(false);
                        }

                        break;
                    }

                    case 1: {
                        if (this.isPlayerSide(actor)) {
                            placeSprites(actor, this.screenWidth() >> 1, this.screenHeight() >> 1);

                        } else {
                            this.units[actor].setPosition(this.screenWidth() >> 1, this.screenHeight() >> 1);
                        }

                        break;
                    }

                    case 2: {
                        if (this.isPlayerSide(actor)) {
                            placeSprites(actor, this.units[this.actionQueue2[this.actionIndex][3]].getX() + 30, this.units[this.actionQueue2[this.actionIndex][3]].getY());

                        } else {
                            this.units[actor].setPosition(this.units[this.actionQueue2[this.actionIndex][3]].getX() - 30, this.units[this.actionQueue2[this.actionIndex][3]].getY());
                        }

                        break;
                    }
                }

                if (this.isPlayerSide(actor)) {
                    this.setFrame(actor, (short) 4);

                } else {
                    this.units[actor].setFrame((short) 4, (byte) -1, true);
                }

                break;
            }

            case 6: {
                this.setFrame(actor, (short) 4);

                // Kind 6 draws on the first sprite of the set at index playerCount, placed on the
                // target.
                this.attackSprites[this.playerCount][0].setX(this.units[this.actionQueue2[this.actionIndex][3]].getX());
                this.attackSprites[this.playerCount][0].setY(this.units[this.actionQueue2[this.actionIndex][3]].getY());
                // Example: item 801 gives 801 % 100 = 1 and frame attackRanges[1] = 18, which also
                // spawns frame 19 on the target.
                this.attackSprites[this.playerCount][0].setFrame(this.attackRanges[this.actionQueue2[this.actionIndex][2] % 100], (byte) -1, true);
                this.attackSprites[this.playerCount][0].setVisible(true);

                if (this.attackRanges[this.actionQueue2[this.actionIndex][2] % 100] == 18 ||
                        this.attackRanges[this.actionQueue2[this.actionIndex][2] % 100] == 36) {
                    this.spawnEffect(this.playerCount, 0, this.attackRanges[this.actionQueue2[this.actionIndex][2] % 100] + 1,
                            this.units[this.actionQueue2[this.actionIndex][3]].getX(),
                            this.units[this.actionQueue2[this.actionIndex][3]].getY());
                }

                break;
            }

            case 8: {
                this.setFrame(actor, (short) 4);

                // Kind 8 overwrites the entry's item id with 84, so later reads of column 2 see
                // 84; it passes 0 where other kinds pass column 6 of the item row.
                this.actionQueue2[this.actionIndex][2] = 84;

                for (int i = 0; i < this.animStep; i++) {
                    this.applyItemToSlot(this.playerCount, i, i, 0, this.actionQueue2[this.actionIndex][2], true);
                }

                this.queueAnimation(this.playerCount, this.actionQueue2[this.actionIndex][2], false);

                break;
            }
        }

        // Reached for every kind, including kinds with no case above.
        this.setState(7);
    }

    /**
     * Any index below playerCount, including -1, counts as the player side.
     */
    private boolean isPlayerSide(int unit) {
        if (unit < this.playerCount) {
            return true;

        } else {
            return false;
        }
    }
}
