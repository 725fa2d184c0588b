/**
 * Battle screen: turn queue, party and enemy buff handling, and the resolution of queued actions.
 */
public final class PlayerInfo extends BaseCanvas implements Actionable {
    public static int status = 0;
    /**
     * Not read by any method shown here; the rest of the class may use it.
     */
    private int[] slotOrder;
    /**
     * When set, the first queue entry (turnIndex 0) of a party or enemy attack stops the turn
     * without advancing turnIndex, instead of passing to the next actor.
     */
    private boolean preemptive = false;
    /**
     * When set, a skill that resolves on the last planned action calls endTurn instead of
     * nextTurn, so turnIndex is not advanced past the plan.
     */
    private boolean stopAtLastAction = false;
    /**
     * When set, partyStat reports 0 for every stat, and a kind 5 cast leaves the acting
     * character's partyStats column 2 untouched.
     */
    private boolean scripted = false;
    /**
     * Animation action played by a party member's attack, indexed by character id from
     * partyMembers; frame 1 of that action is when case 0 of resolveAction lands the hit. With
     * three entries, the lookup only covers character ids 0 to 2.
     */
    private short[] attackActions = {8, 12, 8};
    private short[] slotValues = new short[5];
    private short[] actionIds = {20, 18, 20, 18, 21, 22, 36};
    private byte lastAttackMode = (byte) (attackModes.length - 1);
    private int[] menuIds = {82, 83, 84, 85, 86};
    /**
     * nextTurn and endTurn do nothing while this is above zero; item use sets it to 10, which
     * holds the turn back after the item takes effect.
     */
    private int delay = 0;
    /**
     * Set when a party attacker wins the extra-action roll on stat 23, and cleared whenever any
     * action finishes resolving.
     */
    private boolean extraTurn = false;
    /**
     * Gate for nextTurn and endTurn: resolveAction sets it once an action has fully played out,
     * and those two methods clear it as they move on.
     */
    private boolean actionDone = false;
    /**
     * Result of the type-to-kind mapping at the top of resolveAction; it stays -100 until the
     * first action is resolved.
     */
    private int actionKind = -100;
    private static byte lineHeight = 14;
    // Character id for each party slot.
    private int[] partyMembers;
    // Buffs are stored as (effect id, count) pairs.
    private int[][] partyBuffs;
    /**
     * Same (effect id, count) pair layout as partyBuffs, indexed by enemy number (unit number
     * minus partySize). A free pair holds -1 in both cells, and ids of 100 or more refer to
     * statusEffects while smaller ids refer to passiveEffects.
     */
    private int[][] enemyBuffs;
    /**
     * Indexed by unit number: party slots take 0 to partySize - 1 and enemy i takes partySize + i.
     */
    private Sprite[] unitSprites;
    private Sprite[] markerSprites;
    /**
     * Effect animations per caster row: a party caster uses its own slot, row partySize serves
     * enemy skills, items and the wipe action, and row partySize + 1 serves kind 5 casts. Skill
     * wrap-up clears every sprite in the row.
     */
    private Sprite[][] effectSprites;
    /**
     * Parallel to effectSprites, row for row; it is switched off together with them when an action
     * finishes.
     */
    private Sprite[][] effectOverlays;
    /**
     * Hit markers; the wipe action places the one at hitIndex over each enemy it defeats.
     */
    private Sprite[] hitSprites = new Sprite[10];
    private int hitIndex = 0;
    private Sprite[] numberSprites = new Sprite[10];
    /**
     * Party units take unit numbers below this value, so enemy i is unit partySize + i throughout
     * the class.
     */
    private int partySize;
    private int enemyCount;
    // Each entry: actor, action type, skill or item id, target (-100 for all).
    private int[][] turnQueue;
    /**
     * Position of the action now being resolved. Only nextTurn advances it, so an extra action, a
     * counter or a preemptive stop replays or holds the same entry.
     */
    private int turnIndex = 0;
    /**
     * Only its length is read here, to recognise the last planned action when stopAtLastAction is
     * set.
     */
    private int[][] plannedActions;
    /**
     * Enemy i uses row i << 1 (for example, enemy 2 uses row 4). Column 1 counts the enemy as
     * alive while above zero, and columns 13 to 15 hold innate passive effect ids, where -1 means
     * none.
     */
    private int[][] enemyStats;
    private int selection;
    private int pendingTarget = -100;
    private int pendingSkill = -100;
    private static PlayerInfo instance;
    private int frameDelay = 15;
    private boolean paused = false;
    private boolean escaped = false;
    /**
     * While true, skill cases skip starting their effect again; nextTurn and endTurn reset it.
     */
    private boolean skillLocked = false;
    /**
     * Ensures the reward for skills 12 and 78 is applied once per action: the first application
     * raises it from 0. It is reset to 0 by nextTurn, endTurn and allEnemiesDefeated.
     */
    private int hitStep = 0;
    private int timer = 0;

    /**
     * Returns false at the first enemy whose column 1 is above zero. Only when none is alive does
     * it reset hitStep and return true; with enemyCount 0 that happens at once.
     */
    private boolean allEnemiesDefeated() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyStats[i << 1][1] > 0) {
                return false;
            }
        }
        hitStep = 0;
        return true;
    }

    /**
     * Acts only when the delay has run out and the current action is marked done. attackUnit
     * receives the actor before turnIndex is incremented, so it sees the action that just
     * finished.
     */
    private void nextTurn() {
        if (delay <= 0 && actionDone) {
            setState(15);
            attackUnit(turnQueue[turnIndex][0]);
            turnIndex++;
            actionDone = false;
            skillLocked = false;
            hitStep = 0;
        }
    }

    /**
     * Same gate and flag reset as nextTurn, but turnIndex stays where it is and attackUnit is not
     * called, so the same queue entry remains current.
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
     * Adds equipment bonuses for the slot's character to the matching buffs held by that slot. It
     * returns 0 when scripted, when the stat is -1, or when the slot is the -100 all-targets
     * marker.
     */
    private int partyStat(int slot, int stat) {
        if (scripted) {
            return 0;
        }
        if (stat != -1 && slot != -100) {
            int base = equipmentBonus(partyMembers[slot], stat);
            int buffs = 0;
            if (stat != -1) {
                // Walks the pairs. An id above 99 is matched through statusEffects[id % 100] and a
                // lower id through passiveEffects[id % 100]; free pairs (-1) are skipped.
                for (int k = 0; k < partyBuffs[slot].length >> 1; k++) {
                    if (partyBuffs[slot][k << 1] != -1 && (partyBuffs[slot][k << 1] > 99
                            ? GameData.statusEffects[partyBuffs[slot][k << 1] % 100][0] == stat
                            : GameData.passiveEffects[partyBuffs[slot][k << 1] % 100][0] == stat)) {
                        // The queried stat decides how the amount is taken. For stats above 99 the
                        // status value is multiplied by the pair's count: pair (102, 3) with
                        // statusEffects[2] = {120, 5} adds 15 to stat 120. Otherwise the passive
                        // value is added once.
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
     * Sums the passive-effect values of every equipped item whose effect targets the stat; -1
     * marks an empty equipment slot. Stat -1 and stats above 99 give 0, since equipment here only
     * feeds passive stats.
     */
    public static int equipmentBonus(int member, int stat) {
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
     * Enemy counterpart of partyStat. It has no equipment, but innate effects are read from the
     * enemy's stats row; stat -1 gives 0.
     */
    private int enemyStat(int enemy, int stat) {
        int total = 0;
        if (stat == -1) {
            return 0;
        }
        for (int k = 0; k < enemyBuffs[enemy].length >> 1; k++) {
            if (enemyBuffs[enemy][k << 1] != -1 && (enemyBuffs[enemy][k << 1] > 99
                    ? GameData.statusEffects[enemyBuffs[enemy][k << 1] % 100][0] == stat
                    : GameData.passiveEffects[enemyBuffs[enemy][k << 1] % 100][0] == stat)) {
                // The threshold here is above 100, so stat 100 takes the passive value once,
                // whereas partyStat would multiply by the count.
                if (stat > 100) {
                    total += GameData.statusEffects[enemyBuffs[enemy][k << 1] % 100][1] * enemyBuffs[enemy][(k << 1) + 1];
                } else {
                    total += GameData.passiveEffects[enemyBuffs[enemy][k << 1] % 100][1];
                }
            }
        }
        // In extended mode two innate effect slots are read, columns 14 and 15; otherwise only
        // column 13 is read. A -1 in a column adds nothing.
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
     * Drives the current queue entry through its animation. Each call first tests for the frame on
     * which the effect lands, then tests whether the animation has finished in order to wrap up,
     * check for victory or defeat, and hand the turn on.
     */
    private void resolveAction() {
        int actor = turnQueue[turnIndex][0];
        int type = turnQueue[turnIndex][1];
        int kind;
        // Type 4 by an enemy becomes kind 2. Type 4 by a party member falls through to default, as
        // do unlisted types, and becomes kind 0. Type 5 splits into a party skill (1) or an enemy
        // skill (3), and types 6, 7 and 8 map to kinds 4, 5 and 6.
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
                    if (unitSprites[turnQueue[turnIndex][0]].animation.getAction() == attackActions[partyMembers[turnQueue[turnIndex][0]]]
                            && unitSprites[turnQueue[turnIndex][0]].animation.getFrame() == 1) {
                        // A target of -100 hits every enemy still alive, addressed as unit i +
                        // partySize. For party actions performAction takes the actor first, then
                        // the target, with true.
                        placeUnit(turnQueue[turnIndex][0]);
                        if (turnQueue[turnIndex][3] == -100) {
                            for (int i = 0; i < enemyCount; i++) {
                                if (enemyStats[i << 1][1] > 0) {
                                    performAction(turnQueue[turnIndex][0], i + partySize, true, -1);
                                }
                            }
                        } else {
                            performAction(turnQueue[turnIndex][0], turnQueue[turnIndex][3], true, -1);
                        }
                    }
                    // Wrap-up runs once the attacker's animation has played through, after the
                    // hits above have been dealt.
                    if (unitSprites[turnQueue[turnIndex][0]].hasPlayed(1)) {
                        recordHit(turnQueue[turnIndex][0]);
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemyStats[i << 1][1] > 0) {
                                refreshUnit(i + partySize);
                            }
                        }
                        finishMoves();
                        extraTurn = false;
                        if (allEnemiesDefeated()) {
                            setState(11);
                            return;
                        }
                        // Extra action: if the roll falls below the attacker's stat 23 total (for
                        // example a total of 25 succeeds on rolls 0 to 24), the state is reset
                        // without calling nextTurn, so the same actor acts again. Because
                        // actionDone is now set, the next wrap-up does not roll again.
                        if (!actionDone && RandomRange.between(0, 99) < partyStat(turnQueue[turnIndex][0], 23)) {
                            setState(15);
                            extraTurn = true;
                            actionDone = true;
                            return;
                        }
                        actionDone = true;
                        if (checkDefeat()) {
                            return;
                        }
                        // If the struck enemy is alive and has stat 31, tryQueueAction may insert
                        // its response, and returning here leaves the turn unadvanced. For an
                        // all-enemy attack, or on the first queue entry, every living enemy is
                        // checked instead.
                        if (turnIndex > 0 && turnQueue[turnIndex][3] != -100) {
                            if (enemyStats[(turnQueue[turnIndex][3] - partySize) << 1][1] > 0
                                    && enemyStat(turnQueue[turnIndex][3] - partySize, 31) != 0
                                    && tryQueueAction(turnQueue[turnIndex][3])) {
                                return;
                            }
                        } else {
                            for (int i = 0; i < enemyCount; i++) {
                                if (enemyStats[i << 1][1] > 0 && enemyStat(i, 31) != 0 && tryQueueAction(i + partySize)) {
                                    return;
                                }
                            }
                        }
                        // A preemptive first entry stops after one action: actionDone stays true
                        // but turnIndex is not advanced.
                        if (preemptive && turnIndex == 0) {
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
                    // Kind 5 casts from the row after the enemy row and clears column 2 of the
                    // acting character's stats, unless scripted. Because that caster index is at
                    // least partySize, the cost deduction below applies only to kind 1.
                    if (actionKind == 1) {
                        caster = turnQueue[turnIndex][0];
                    } else if (actionKind == 5) {
                        caster = partySize + 1;
                        if (!scripted) {
                            FieldScene.partyStats[partyMembers[turnQueue[turnIndex][0]]][2] = 0;
                        }
                    }
                    // The effect lands once SkillEffects.start accepts the caster's effect sprite
                    // and the sprite reports ready. attackData[skill][8] is then taken from column
                    // 1 of the party caster's stats.
                    if (!skillLocked && SkillEffects.start(effectSprites[caster][0], turnQueue[turnIndex][2]) && effectSprites[caster][0].isReady()) {
                        int skill = turnQueue[turnIndex][2];
                        if (caster < partySize) {
                            FieldScene.partyStats[partyMembers[turnQueue[turnIndex][0]]][1] -= GameData.attackData[skill][8];
                        }
                        if (turnQueue[turnIndex][3] == -100) {
                            // Area targets come from attackData. A negative column 1 means living
                            // party members and a positive one means living enemies. When column 1
                            // is zero, column 0 decides: 3 means enemies and 2 means the party.
                            // Any other combination hits no one.
                            if (GameData.attackData[skill][1] < 0) {
                                for (int i = 0; i < partySize; i++) {
                                    if (FieldScene.partyStats[partyMembers[i]][0] > 0) {
                                        performAction(turnQueue[turnIndex][0], i, true, skill);
                                    }
                                }
                            } else if (GameData.attackData[skill][1] > 0) {
                                for (int i = 0; i < enemyCount; i++) {
                                    if (enemyStats[i << 1][1] > 0) {
                                        performAction(turnQueue[turnIndex][0], i + partySize, true, skill);
                                    }
                                }
                            } else if (GameData.attackData[skill][0] == 3) {
                                for (int i = 0; i < enemyCount; i++) {
                                    if (enemyStats[i << 1][1] > 0) {
                                        performAction(turnQueue[turnIndex][0], i + partySize, true, skill);
                                    }
                                }
                            } else if (GameData.attackData[skill][0] == 2) {
                                for (int i = 0; i < partySize; i++) {
                                    if (FieldScene.partyStats[partyMembers[i]][0] > 0) {
                                        performAction(turnQueue[turnIndex][0], i, true, skill);
                                    }
                                }
                            }
                        } else {
                            performAction(turnQueue[turnIndex][0], turnQueue[turnIndex][3], true, skill);
                        }
                    }
                    if (unitSprites[turnQueue[turnIndex][0]].hasPlayed(1)) {
                        recordHit(turnQueue[turnIndex][0]);
                    }
                    if (isAnimationDone(caster) && effectSprites[caster][0].hasPlayed(1)) {
                        // Skills 12 and 78 apply their reward once, guarded by hitStep. The first
                        // effect sprite is switched off at that point.
                        if ((turnQueue[turnIndex][2] == 12 || turnQueue[turnIndex][2] == 78) && hitStep == 0) {
                            applyReward(turnQueue[turnIndex][0], turnQueue[turnIndex][3], true);
                            effectSprites[caster][0].setActive(false);
                            hitStep++;
                        }
                        for (int i = 0; i < partySize; i++) {
                            if (FieldScene.partyStats[partyMembers[i]][0] > 0) {
                                recordHit(i);
                            }
                        }
                        for (int i = 0; i < effectSprites[caster].length; i++) {
                            effectSprites[caster][i].setActive(false);
                            effectOverlays[caster][i].setActive(false);
                        }
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemyStats[i << 1][1] > 0) {
                                refreshUnit(i + partySize);
                            }
                        }
                        finishMoves();
                        extraTurn = false;
                        if (allEnemiesDefeated()) {
                            setState(11);
                            // Victory switches to state 11 and exits without marking the action
                            // done.
                            break;
                        }
                        actionDone = true;
                        if (!checkDefeat()) {
                            // On the last planned action with stopAtLastAction set, endTurn keeps
                            // turnIndex in place instead of advancing.
                            if (stopAtLastAction && turnIndex == plannedActions.length - 1) {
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
                    if (unitSprites[turnQueue[turnIndex][0]].animation.getAction() == 2
                            && unitSprites[turnQueue[turnIndex][0]].animation.getFrame() == 1) {
                        // The enemy attack lands on frame 1 of action 2. performAction takes the
                        // party target first and the enemy actor second, with false.
                        placeUnit(turnQueue[turnIndex][0]);
                        if (turnQueue[turnIndex][3] == -100) {
                            for (int i = 0; i < partySize; i++) {
                                if (FieldScene.partyStats[partyMembers[i]][0] > 0) {
                                    performAction(i, turnQueue[turnIndex][0], false, -1);
                                }
                            }
                        } else {
                            performAction(turnQueue[turnIndex][3], turnQueue[turnIndex][0], false, -1);
                        }
                    }
                    if (unitSprites[turnQueue[turnIndex][0]].hasPlayed(1)) {
                        for (int i = 0; i < partySize; i++) {
                            recordHit(i);
                        }
                        refreshUnit(turnQueue[turnIndex][0]);
                        extraTurn = false;
                        finishMoves();
                        if (allEnemiesDefeated()) {
                            setState(11);
                            return;
                        }
                        if (checkDefeat()) {
                            return;
                        }
                        // A struck party member that is alive and has stat 31 may counter through
                        // tryQueueAction. Returning then leaves actionDone unset, so the turn is
                        // not passed on.
                        if (turnQueue[turnIndex][3] != -100) {
                            if (FieldScene.partyStats[partyMembers[turnQueue[turnIndex][3]]][0] > 0
                                    && partyStat(turnQueue[turnIndex][3], 31) != 0
                                    && tryQueueAction(turnQueue[turnIndex][3])) {
                                return;
                            }
                            actionDone = true;
                        } else {
                            for (int i = 0; i < partySize; i++) {
                                if (FieldScene.partyStats[partyMembers[i]][0] > 0 && partyStat(i, 31) != 0 && tryQueueAction(i)) {
                                    return;
                                }
                                actionDone = true;
                            }
                        }
                        // Unlike the party case, a preemptive first entry here goes through
                        // endTurn, so the flags are reset at once.
                        if (preemptive && turnIndex == 0) {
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
                    if (!skillLocked && SkillEffects.start(effectSprites[partySize][0], turnQueue[turnIndex][2])
                            && unitSprites[turnQueue[turnIndex][0]].animation.getFrame() == 4) {
                        int skill = turnQueue[turnIndex][2];
                        if (turnQueue[turnIndex][3] == -100) {
                            // The target sides are mirrored from the party case: a negative column
                            // 1 means the enemy's own side and a positive one means the party. The
                            // target is passed first and the caster second.
                            if (GameData.attackData[skill][1] < 0) {
                                for (int i = 0; i < enemyCount; i++) {
                                    if (enemyStats[i << 1][1] > 0) {
                                        performAction(i + partySize, turnQueue[turnIndex][0], false, skill);
                                    }
                                }
                            } else if (GameData.attackData[skill][1] > 0) {
                                for (int i = 0; i < partySize; i++) {
                                    if (FieldScene.partyStats[partyMembers[i]][0] > 0) {
                                        performAction(i, turnQueue[turnIndex][0], false, skill);
                                    }
                                }
                            } else if (GameData.attackData[skill][0] == 3) {
                                for (int i = 0; i < partySize; i++) {
                                    if (FieldScene.partyStats[partyMembers[i]][0] > 0) {
                                        performAction(i, turnQueue[turnIndex][0], false, skill);
                                    }
                                }
                            } else if (GameData.attackData[skill][0] == 2) {
                                for (int i = 0; i < enemyCount; i++) {
                                    if (enemyStats[i << 1][1] > 0) {
                                        performAction(i + partySize, turnQueue[turnIndex][0], false, skill);
                                    }
                                }
                            }
                        } else {
                            performAction(turnQueue[turnIndex][3], turnQueue[turnIndex][0], false, skill);
                        }
                    }
                    if (isAnimationDone(partySize) && effectSprites[partySize][0].hasPlayed(1)) {
                        if ((turnQueue[turnIndex][2] == 12 || turnQueue[turnIndex][2] == 78) && hitStep == 0) {
                            applyReward(turnQueue[turnIndex][0], turnQueue[turnIndex][3], false);
                            effectSprites[partySize][0].setActive(false);
                            hitStep++;
                        }
                        for (int i = 0; i < partySize; i++) {
                            recordHit(i);
                        }
                        refreshUnit(turnQueue[turnIndex][0]);
                        for (int i = 0; i < effectSprites[partySize].length; i++) {
                            effectOverlays[partySize][i].setActive(false);
                            effectSprites[partySize][i].setActive(false);
                        }
                        actionDone = true;
                        extraTurn = false;
                        finishMoves();
                        if (allEnemiesDefeated()) {
                            setState(11);
                            return;
                        }
                        if (checkDefeat()) {
                            return;
                        }
                        // Same last-planned-action stop as in the party skill branch.
                        if (stopAtLastAction && turnIndex == plannedActions.length - 1) {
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
                    if (effectSprites[partySize][0].animation.isDone()
                            && unitSprites[turnQueue[turnIndex][0]].animation.getFrame() == 4) {
                        delay = 10;
                        // The item id is split into a group (id / 100) and an index (id % 100);
                        // for example, 203 reads itemData[2][3]. Column 2 is the effect type.
                        switch (GameData.itemData[turnQueue[turnIndex][2] / 100][turnQueue[turnIndex][2] % 100][2]) {
                            case 0:
                            case 1:
                                {
                                    int target = turnQueue[turnIndex][3];
                                    int item = turnQueue[turnIndex][2];
                                    int amount = 0;
                                    switch (GameData.itemData[item / 100][item % 100][2]) {
                                        case 0:
                                            {
                                                // Restores a share of the maximum plus a flat
                                                // amount, capped at the maximum. With a maximum of
                                                // 200, column 3 at 25 and column 4 at 10, it
                                                // restores 200 * 25 / 100 + 10 = 60.
                                                amount = FieldScene.partyMaxStats[partyMembers[target]][0] * GameData.itemData[item / 100][item % 100][3] / 100
                                                        + GameData.itemData[item / 100][item % 100][4];
                                                FieldScene.partyStats[partyMembers[target]][0] += amount;
                                                if (FieldScene.partyStats[partyMembers[target]][0] > FieldScene.partyMaxStats[partyMembers[target]][0]) {
                                                    FieldScene.partyStats[partyMembers[target]][0] = FieldScene.partyMaxStats[partyMembers[target]][0];
                                                }
                                                break;
                                            }
                                        case 1:
                                            {
                                                amount = FieldScene.partyMaxStats[partyMembers[target]][1] * GameData.itemData[item / 100][item % 100][3] / 100
                                                        + GameData.itemData[item / 100][item % 100][4];
                                                FieldScene.partyStats[partyMembers[target]][1] += amount;
                                                if (FieldScene.partyStats[partyMembers[target]][1] > FieldScene.partyMaxStats[partyMembers[target]][1]) {
                                                    FieldScene.partyStats[partyMembers[target]][1] = FieldScene.partyMaxStats[partyMembers[target]][1];
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // Restoration is queued as a negative amount; the wipe action
                                    // below queues positive values.
                                    addQueueEntry(target, -amount);
                                    break;
                                }
                            case 6:
                                // Mode 0 strips the pairs whose ids are below 100 from the
                                // targeted enemy; the target is a unit number, and clearEnemyBuffs
                                // subtracts partySize itself.
                                clearEnemyBuffs(turnQueue[turnIndex][3], 0, -1);
                                break;
                            case 7:
                                clearBuffs(turnQueue[turnIndex][3], 1, -1);
                                break;
                            case 8:
                                // Adds half of the maximum to column 0 with no cap, queues the
                                // same amount as negative, and then removes both passive and
                                // status buffs from the target.
                                FieldScene.partyStats[partyMembers[turnQueue[turnIndex][3]]][0] += (short) (FieldScene.partyMaxStats[partyMembers[turnQueue[turnIndex][3]]][0] / 2);
                                recordHit(turnQueue[turnIndex][3]);
                                addQueueEntry(turnQueue[turnIndex][3], -FieldScene.partyMaxStats[partyMembers[turnQueue[turnIndex][3]]][0] / 2);
                                clearBuffs(turnQueue[turnIndex][3], 0, -1);
                                clearBuffs(turnQueue[turnIndex][3], 1, -1);
                                break;
                            default:
                                break;
                        }
                        // One unit of the used item is removed from the inventory on the landing
                        // frame.
                        FieldScene.removeItem(turnQueue[turnIndex][2], 1, -1);
                    }
                    if (isAnimationDone(partySize) && effectSprites[partySize][0].hasPlayed(1)) {
                        for (int i = 0; i < partySize; i++) {
                            recordHit(i);
                        }
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemyStats[i << 1][1] > 0) {
                                refreshUnit(i + partySize);
                            }
                        }
                        effectSprites[partySize][0].setActive(false);
                        effectOverlays[partySize][0].setActive(false);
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
                if (SkillEffects.start(effectSprites[partySize][0], 84)) {
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemyStats[i << 1][1] > 0) {
                            hitSprites[hitIndex].setX(unitSprites[i + partySize].getX());
                            hitSprites[hitIndex].setY(unitSprites[i + partySize].getY() + 10);
                            hitSprites[hitIndex].setFrame((short) 1, (byte) -1, true);
                            hitSprites[hitIndex].setActive(true);
                            addQueueEntry(i + partySize, enemyStats[i << 1][1]);
                            enemyStats[i << 1][1] = 0;
                            unitSprites[partySize + i].setFrame((short) 2, (byte) -1, true);
                        }
                    }
                }
                if (unitSprites[turnQueue[turnIndex][0]].hasPlayed(1)) {
                    recordHit(turnQueue[turnIndex][0]);
                }
                // Ends the battle in state 11 once the effect has played, without calling
                // allEnemiesDefeated, since every enemy has already been set to 0.
                if (isAnimationDone(partySize) && effectSprites[partySize][0].hasPlayed(1)) {
                    recordHit(turnQueue[turnIndex][0]);
                    extraTurn = false;
                    finishMoves();
                    setState(11);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1 frees the status pairs (ids of 100 or more); any other mode frees the passive pairs
     * (ids below 100). The slot's pairs are then compacted.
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
     * Frees every pair whose id, taken modulo 100 into statusEffects, has 105 in column 0, whether
     * the id is a status or a passive one, and then compacts the pairs.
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
     * Takes a unit number rather than an enemy index and subtracts partySize on every access. Mode
     * handling matches clearBuffs.
     */
    private void clearEnemyBuffs(int unit, int mode, int unused) {
        for (int k = 0; k < enemyBuffs[unit - partySize].length >> 1; k++) {
            if (mode == 1) {
                if (enemyBuffs[unit - partySize][k << 1] >= 100) {
                    enemyBuffs[unit - partySize][k << 1] = -1;
                    enemyBuffs[unit - partySize][(k << 1) + 1] = -1;
                }
            } else if (enemyBuffs[unit - partySize][k << 1] < 100) {
                enemyBuffs[unit - partySize][k << 1] = -1;
                enemyBuffs[unit - partySize][(k << 1) + 1] = -1;
            }
        }
        compactBuffs(enemyBuffs[unit - partySize]);
    }

    // Moves the remaining (effect, count) pairs to the front, leaving empty pairs at the end.
    private static void compactBuffs(int[] pairs) {
        // Each free pair pulls forward the first occupied pair after it, keeping the order. For
        // example, [-1,-1, 7,2, -1,-1, 104,1] becomes [7,2, 104,1, -1,-1, -1,-1]. Only the id cell
        // is tested for -1.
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
}
