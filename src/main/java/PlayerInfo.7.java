/*
 * Runs the battle screen of a Java ME canvas. Player units take slots 0 to playerCount-1 of the
 * shared units array and enemies take the slots after them, while actionQueue2[actionIndex] holds
 * the action being set up. Key codes and touch rectangles move buyerIndex over a 3x3 menu grid,
 * set groupTarget or enemyTarget, and then call setState. The value -100 stands for a whole side
 * throughout. Effect sprites are placed from positionTable in stages that queueAnimation starts,
 * updateDrawQueue advances and isAnimationDone polls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerInfo extends BaseCanvas implements Actionable {
    public static int battleCounter = 0;
    private int[] actionOrder;
    private int[] activeUnits;
    private boolean active = false;
    private boolean extraTurn = false;
    private boolean initialized = false;

    private short[] buttonSizes = {8, 12, 8};
    private int selectedIndex = -1;
    private byte actionState = 4;
    /**
     * Only indexes 0, 3 and 4 are used here: 0 is the attackSprites group, 3 is the item id that
     * picks the effect frame, and 4 is the side flag set in queueAnimation.
     */
    private short[] animState = new short[5];
    /**
     * The number of effect sprites placed at each animation stage; stage s fills sprites
     * s*formationSize up to s*formationSize+attackModes[s].
     */
    private short[] attackModes = {0, 2, 3, 2, 1};
    private short[] attackRanges = {20, 18, 20, 18, 21, 22, 36};
    /**
     * The last stage index, 4, that updateDrawQueue may advance from.
     */
    private byte fillRow = (byte)(attackModes.length - 1);
    private int[] animFrames = {82, 83, 84, 85, 86};
    private int animStep = 5;
    private int scrollOffset = 0;
    private boolean canSkip = false;
    /**
     * Built once at construction, with the name taken from skillTable[8][7][0] joined into the
     * second line.
     */
    private String[] breakMessages = {
            "\u7834", "\u9700\u8981\u6d88\u8017" + GameData.skillTable[8][7][0] + "x1", "\u662f\u5426\u4f7f\u7528?"
    };
    /**
     * Like breakMessages, but the second line joins the name from skillTable[8][23][0].
     */
    private String[] fullHealPrompts = {
            "\u5168\u4f53\u9635\u4ea1", "\u6ee1\u8840\u590d\u6d3b\u9700\u8981\u6d88\u8017" + GameData.skillTable[8][23][0] + "x1", "\u662f\u5426\u4f7f\u7528?"
    };

    private String[] labels;

    /**
     * Screen-centre offsets indexed by [unit count - 1][slot]. Players add the x offset and
     * enemies subtract it, so the two sides mirror each other. For example, two players put slot 1
     * at centre + (90, 46).
     */
    private final short[][][] damageTable = {{{92, -5}}, {{88, -38}, {90, 46}}, {{80, -57}, {92, 5}, {95, 56}},
            {{78, -67}, {85, -30}, {90, 9}, {82, 47}}, {{87, -35}, {95, -6}, {75, 16}, {80, 42}, {77, 72}}};

    /**
     * Ten fixed effect positions. updateDrawQueue uses the first formationSize entries for one
     * side flag and the next formationSize entries for the other.
     */
    private final short[][] positionTable = {{45, 60}, {37, 85}, {45, 150}, {65, 135}, {55, 145}, {143, 88},
            {130, 105}, {132, 160}, {125, 105}, {140, 135}};

    private int actionMode = -100;
    private int[] unitIds;
    private int[][] enemyActions;
    private Sprite[] units;
    private Sprite[] backSprites;
    private Sprite cursor = new Sprite();
    private Sprite actionCursor;
    /**
     * The cursor cell in the 3x3 menu grid, always 0..8 after navigation; cell 8 is the back
     * button in the item menu.
     */
    private short buyerIndex = 0;
    private Sprite cursorSprite;
    private Sprite[] buttonSprites = new Sprite[20];
    private Sprite[][] attackSprites;
    private Sprite[][] attackShadows;
    private int formationSize = 0;
    private Sprite[] effectSprites = new Sprite[60];
    private Sprite[] decorSprites;
    private Image iconImage;
    private Image barImage;
    private Image frameImage;
    private Sprite[] bannerSprites = new Sprite[10];

    private int playerCount;
    private int enemyCount;
    private int[][] actionQueue2;
    private int actionIndex = 0;
    private int[][] positions;
    private int[][] enemyStats;
    private int elapsed;
    /**
     * The chosen player target slot, or -100 when a skill hits the whole player side.
     */
    private int groupTarget = -100;
    /**
     * The chosen enemy slot, or -100 when a skill hits all enemies.
     */
    private int enemyTarget = -100;
    private static PlayerInfo instance;
    private int defaultDelay = 15;
    private int cooldownLimit = defaultDelay;
    private int chainCount = 0;
    private boolean autoBattle = false;
    private int buyQuantity = 0;

    /**
     * A ring buffer of 10 hit records, each holding a code and a y position; hitLogIndex wraps
     * back to 0.
     */
    private short[][] flashTimers = new short[10][2];
    private int hitLogIndex = 0;
    private short hitLogCode = 6;
    private int elapsedFrames = 0;
    private int actionDone = 0;

    /**
     * A skill is usable only if its slot (item column 9, or 5 when j is -1) is not -1 and the unit
     * has a bonus at slot+8. Failing that, the item must be type 3 or 4 and the unit must hold
     * bonus 33. Enemies (i >= playerCount) are checked with sumEffect on their enemy index, and
     * players with getTotalBonus.
     */
    private boolean canUseSkill(int i, int j) {
        short slot;
        if(j == -1) {
            slot = 5;
        } else {
            slot = GameData.itemData[j][9];
        }
        if(slot == -1) {
            return false;
        }
        if(i >= playerCount) {
            if(sumEffect(i - playerCount, slot + 8) == 0 && (j == -1 || sumEffect(i - playerCount, 33) == 0 || GameData.itemData[j][0] != 3 && GameData.itemData[j][0] != 4)) {
                return false;
            }
        } else if(getTotalBonus(i, slot + 8) == 0 && (j == -1 || getTotalBonus(i, 33) == 0 || GameData.itemData[j][0] != 3 && GameData.itemData[j][0] != 4)) {
            return false;
        }
        return true;
    }

    /**
     * Fills the current enemy action with code 5. The skill comes from the enemy's even-indexed
     * enemyStats row ((slot - playerCount) << 1). When reloadPending is set, it is column 11 plus
     * randomInRange(0, 2); otherwise it is column 12.
     */
    private void prepareAttack() {
        actionQueue2[actionIndex][1] = 5;
        // The extra turn is granted only to the last actor in the order that has effect 45.
        if(sumEffect(actionQueue2[actionIndex][0] - playerCount, 45) != 0 && actionIndex == positions.length - 1) {
            extraTurn = true;
        }
        if(Options.reloadPending) {
            actionQueue2[actionIndex][2] = enemyStats[positions[actionIndex][0] - playerCount << 1][11 + GameUtils.randomInRange(0, 2)];
        } else {
            actionQueue2[actionIndex][2] = enemyStats[positions[actionIndex][0] - playerCount << 1][12];
        }
        // A skill whose column 1 is not positive cancels the extra turn set just above.
        if(GameData.itemData[actionQueue2[actionIndex][2]][1] <= 0) {
            extraTurn = false;
        }
        // The target must be chosen first, because resolveSummon reads that target to decide the
        // final skill stored in column 2.
        actionQueue2[actionIndex][3] = pickSummonTarget(actionQueue2[actionIndex][0] - playerCount, actionQueue2[actionIndex][2]);
        actionQueue2[actionIndex][2] = resolveSummon(actionQueue2[actionIndex][0], actionQueue2[actionIndex][2], actionQueue2[actionIndex][3]);
        actionDone = 0;
    }

    private void prepareItem() {
        // Action code 4. Effect 44 sets active only when this is the first action, and effect 19
        // makes the target -100, the whole player side.
        actionQueue2[actionIndex][1] = 4;
        if(sumEffect(actionQueue2[actionIndex][0] - playerCount, 44) != 0 && actionIndex == 0) {
            active = true;
        }
        if(sumEffect(actionQueue2[actionIndex][0] - playerCount, 19) != 0) {
            actionQueue2[actionIndex][3] = -100;
        } else {
            // Picks a random starting player slot and lets nextDeadIndex turn it into the target.
            actionQueue2[actionIndex][3] = nextDeadIndex(GameUtils.randomInRange(0, playerCount - 1));
        }
    }

    /**
     * Draws the 40x4 bar frame centred at i1, then one horizontal line per colour row, with a
     * length of k*35/j. For example, k=50 and j=100 gives a 17-pixel fill. j must be nonzero
     * whenever k is positive.
     */
    private void drawStatusBar(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        g.drawRegion(barImage, 0, 0, 40, 4, 0, i1, j1 + i, 17);
        for(int k1 = 0; k1 < Hud.barColors[l].length; k1++) {
            g.setColor(Hud.barColors[l][k1]);
            if(k > 0) {
                g.drawLine(i1 - 18, j1 + k1 + i + 1, (i1 - 18) + (k * 35) / j, j1 + k1 + i + 1);
            }
        }

    }

    /**
     * Draws j right-aligned near x=180, a separator glyph taken from digit image 0, and then i
     * from x=185, all on row l.
     */
    private static void drawHeader(Graphics g, int i, int j, int k, int l) {
        Draw.drawNumber(g, j, 180, l, 0, 10);
        g.drawRegion(Draw.digitImages[0], 50, 0, 4, 7, 0, 183, l, 3);
        Draw.drawNumber(g, i, 185, l, 0, 6);
    }

    private static short getItemPrice(int i) {
        return GameData.prices[i][4];
    }

    /**
     * With -100, an arrow is drawn beside every living player; otherwise it is drawn only beside
     * unit i. The arrow shifts 4 pixels left during ticks 6 to 9 of every 10-tick cycle, which
     * makes it bob.
     */
    private void drawSelector(Graphics g, int i) {
        if(i == -100) {
            for(int j = 0; j < playerCount; j++) {
                if(FieldScene.currentStats[unitIds[j]][0] > 0) {
                    g.drawRegion(iconImage, 19, 0, 19, 17, 7, units[j].getCollisionX() - ((Clock.ticks % 10 > 5) ? 4 : 0), units[j].getCollisionY() + (units[j].getCollisionHeight() >> 1), 10);
                }
            }

            return;
        } else {
            g.drawRegion(iconImage, 19, 0, 19, 17, 7, units[i].getCollisionX() - ((Clock.ticks % 10 > 5) ? 4 : 0), units[i].getCollisionY() + (units[i].getCollisionHeight() >> 1), 10);
            return;
        }
    }

    /**
     * shopItems for a unit holds pairs of (skill id, level needed), so the skill count is length
     * >> 1 and the cell at that index is the back button. Cell j sits at x=129+32*(j%3),
     * y=85+32*(j/3); for example, j=4 is at (161, 117).
     */
    private void drawSkillMenu(Graphics g, int i) {
        buttonSprites[1].showFrame(g, (short)9, (byte)-1, screenWidth() >> 1, screenHeight() >> 1);
        for(int j = 0; j <= FieldScene.shopItems[unitIds[i]].length >> 1; j++) {
            if(j == FieldScene.shopItems[unitIds[i]].length >> 1) {
                buttonSprites[9].showFrame(g, (short)2, (byte)-1, 129 + 32 * (j % 3), 85 + 32 * (j / 3));
            } else if(FieldScene.shopItems[unitIds[i]][(j << 1) + 1] > FieldScene.levels[unitIds[i]]) {
                Draw.drawImage(g, frameImage, 0, 128 + 32 * (j % 3), 85 + 32 * (j / 3), 3);
            } else {
                effectSprites[j].showFrame(g, getSkillPower(FieldScene.shopItems[unitIds[i]][(j << 1)]), (byte)-1, 128 + 32 * (j % 3), 86 + 32 * (j / 3));
            }
            buttonSprites[j + 10].showFrame(g, (buyerIndex == j) ? (short)1 : (short)0, (byte)-1, 129 + 32 * (j % 3), 85 + 32 * (j / 3));
        }

    }

    /**
     * Handles the skill grid. Confirming, by key or by touch, checks in order: the back cell, then
     * the level needed, then whether current stat 1 covers the cost in item column 8. Only a skill
     * that passes all three sets a default target and switches state.
     */
    private void handleMenuInput() {
        if(isKeyDown(196640) || handleTouchMenu()) {
            if(buyerIndex == FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]].length >> 1) {
                cursorSprite.setFrame((short)4, (byte)-1, true);
                setState(1);
            } else if(FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][(buyerIndex << 1) + 1] > FieldScene.getLevel(unitIds[actionQueue2[actionIndex][0]])) {
                DialogView.getInstance().showDialog((byte)3, "\u7b49\u7ea7\u4e0d\u8db3");
                DialogView.getInstance().attach(getInstance());
            } else if(FieldScene.currentStats[unitIds[actionQueue2[actionIndex][0]]][1] < GameData.itemData[FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]][8]) {
                DialogView.getInstance().showDialog((byte)3, "\u7cbe\u5143\u4e0d\u8db3");
                DialogView.getInstance().attach(getInstance());
            } else {
                // Area skills (item column 5 == 2) default to the whole side, shown by -100.
                if(GameData.itemData[FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]][5] == 2) {
                    if(getSkillSide(FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]) == 0) {
                        groupTarget = -100;
                    } else {
                        enemyTarget = -100;
                    }
                } else {
                    int k;
                    // A bonus at 14 plus the skill type also widens the skill to the whole side.
                    // Otherwise the first valid single target on that side is preselected.
                    if((k = getSkillType(FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1])) != -1 && getTotalBonus(actionQueue2[actionIndex][0], k + 14) != 0) {
                        if(getSkillSide(FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]) == 0) {
                            groupTarget = -100;
                        } else {
                            enemyTarget = -100;
                        }
                    } else {
                        if(getSkillSide(FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]) == 0) {
                            groupTarget = nextDeadIndex(0);
                        } else {
                            enemyTarget = nextDeadEnemyIndex(0);
                        }
                    }
                }
                // Player-side skills go to state 0 for choosing an ally, and enemy-side skills go
                // to state 2.
                if(getSkillSide(FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]) == 0) {
                    setState(0);
                } else {
                    setState(2);
                }
            }
        } else if(isKeyDown(262144) || hitRect(screenWidth() - 30, screenHeight() - 30, 30, 30)) {
            cursorSprite.setFrame((short)4, (byte)-1, true);
            setState(1);
        } else if(isKeyDown(4) || isKeyDown(4096)) {
            // Up and down move by 3 and left and right by 1, wrapping modulo 9 over the full grid.
            // For example, cell 1 moving up becomes (9+1-3)%9 = 7.
            buyerIndex = (short)((9 + buyerIndex - 3) % 9);
            showSkillInfo();
            updateItemLabel();
        } else if(isKeyDown(256) || isKeyDown(8192)) {
            buyerIndex = (short)((9 + buyerIndex + 3) % 9);
            showSkillInfo();
            updateItemLabel();
        } else if(isKeyDown(16) || isKeyDown(16384)) {
            buyerIndex = (short)((9 + buyerIndex - 1) % 9);
            showSkillInfo();
            updateItemLabel();
        } else if(isKeyDown(64) || isKeyDown(32768)) {
            buyerIndex = (short)((9 + buyerIndex + 1) % 9);
            showSkillInfo();
            updateItemLabel();
        }
    }

    public static short getSkillPower(int i) {
        return GameData.itemData[i][12];
    }

    /**
     * Ids above 99 read extraTable and lower ids read baseTable, both at id % 100; for example,
     * 105 reads extraTable[5].
     */
    private static short getLevelStat(int i) {
        if(i > 99) {
            return GameData.extraTable[i % 100][2];
        } else {
            return GameData.baseTable[i % 100][2];
        }
    }

    /**
     * The item grid always has eight item cells plus the back cell 8. Each item cell shows the
     * owned count of item 800+i; for example, cell 2 shows the count of item 802.
     */
    private void drawMainMenu(Graphics g) {
        buttonSprites[1].showFrame(g, (short)9, (byte)-1, screenWidth() >> 1, screenHeight() >> 1);
        for(int i = 0; i <= 8; i++) {
            if(i == 8) {
                buttonSprites[9].showFrame(g, (short)2, (byte)-1, 129 + 32 * (i % 3), 85 + 32 * (i / 3));
            } else {
                effectSprites[i].showFrame(g, GameData.menuData[8][(short)i][1], (byte)10, 128 + 32 * (i % 3), 86 + 32 * (i / 3));
            }
            buttonSprites[i + 10].showFrame(g, (buyerIndex == i) ? (short)1 : (short)0, (byte)-1, 129 + 32 * (i % 3), 85 + 32 * (i / 3));
            if(i < 8) {
                Draw.drawNumber(g, FieldScene.sumItemCount(i + 800, -1), 142 + 32 * (i % 3), 97 + 32 * (i / 3), 2, 40);
            }
        }

    }

    /**
     * -100 refreshes every player. The frame follows HP: above 30% of max gives frame 0, 0 or
     * below gives frame 3, and anything else gives frame 5. For example, 60 of 200 is not above
     * 60, so it gives frame 5.
     */
    private void refreshUnit(int i) {
        if(i == -100) {
            for(int j = 0; j < playerCount; j++) {
                refreshUnit(j);
            }

            return;
        }
        if(FieldScene.currentStats[unitIds[i]][0] > FieldScene.maxStats[unitIds[i]][0] * 30 / 100) {
            setFrame(i, (short)0);
        } else if(FieldScene.currentStats[unitIds[i]][0] <= 0) {
            setFrame(i, (short)3);
        } else {
            setFrame(i, (short)5);
        }
        // Players stand at screen centre plus their damageTable offset for the current party size.
        placeSprites(i, (screenWidth() >> 1) + damageTable[playerCount - 1][i][0], (screenHeight() >> 1) + damageTable[playerCount - 1][i][1]);
        activateUnit(i, true);
    }

    /**
     * -100 repositions every enemy. An enemy slot i maps to damageTable column i - playerCount,
     * with the x offset mirrored.
     */
    private void placeUnit(int i) {
        if(i == -100) {
            for(int j = playerCount; j < playerCount + enemyCount; j++) {
                placeUnit(j);
            }

            return;
        }
        Sprite sprite;
        // Resets the animation to frame 0 only if it is not already there, so an idle loop is not
        // restarted.
        if((sprite = units[i]).animator.getAnimState() != 0) {
            units[i].setFrame((short)0, (byte)-1, true);
        }
        units[i].setPosition((screenWidth() >> 1) - damageTable[enemyCount - 1][i - playerCount][0], (screenHeight() >> 1) + damageTable[enemyCount - 1][i - playerCount][1]);
        units[i].setVisible(true);
    }

    /**
     * Computes (i*i/j) * (k - i1 + j1 + k1 + l1, plus 50 when flag is set) / 100, with integer
     * division at each step. For example, i=20, j=10, k=100, i1=20 and flag true give 40*130/100 =
     * 52.
     */
    private static int calcDamage(int i, int j, int k, boolean flag, int i1, int j1, int k1, int l1) {
        return ((i * i) / j) * (k - i1 + j1 + k1 + l1 + (flag ? 50 : 0)) / 100;
    }

    /**
     * Stores the current hitLogCode and a y position 25 pixels above unit i in the next ring slot,
     * overwriting the oldest after 10 hits.
     */
    private void recordHit(int i) {
        flashTimers[hitLogIndex][0] = hitLogCode;
        flashTimers[hitLogIndex][1] = (short)(units[i].getPosY() - 25);
        hitLogIndex++;
        if(hitLogIndex >= flashTimers.length) {
            hitLogIndex = 0;
        }
    }

    /**
     * Sets the help text for the skill grid: the back label for cell 8, the level needed for
     * locked skills, or otherwise the skill's description from skillNames.
     */
    private void showSkillInfo() {
        if(buyerIndex != 8) {
            if(FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][(buyerIndex << 1) + 1] > FieldScene.getLevel(unitIds[actionQueue2[actionIndex][0]])) {
                Hud.setPendingText("\u5b66\u4e60\u7b49\u7ea7:" + FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][(buyerIndex << 1) + 1]);
                return;
            }
            Hud.setPendingText(GameData.skillNames[FieldScene.shopItems[unitIds[actionQueue2[actionIndex][0]]][buyerIndex << 1]][1]);
        } else {
            Hud.setPendingText("\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355 ");
        }
    }

    /**
     * Item grid help text: name and description from skillTable[8][cell], or the back label for
     * cell 8.
     */
    private void showMenuInfo() {
        if(buyerIndex != 8) {
            Hud.setPendingText(GameData.skillTable[8][buyerIndex][0] + ":" + GameData.skillTable[8][buyerIndex][1]);
        } else {
            Hud.setPendingText("\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355 ");
        }
    }

    /**
     * Touch cells are 34 pixels square from (39, 48). A hit moves the cursor and refreshes the
     * text of whichever menu cursorSprite shows (animation state 6 is the item menu, 5 is the
     * skill menu). It returns true so the caller treats the touch as a confirm.
     */
    private boolean handleTouchMenu() {
        for(int i = 0; i < 9; i++) {
            if(isTouchIn(39 + (i % 3) * 34, 48 + (i / 3) * 34, 34, 34)) {
                buyerIndex = (short)i;
                Sprite sprite;
                if((sprite = cursorSprite).animator.getAnimState() == 6) {
                    showMenuInfo();
                    updateMenuLabel();
                } else {
                    Sprite sprite1;
                    if((sprite1 = cursorSprite).animator.getAnimState() == 5) {
                        showSkillInfo();
                        updateItemLabel();
                    }
                }
                return true;
            }
        }

        return false;
    }

    private void drawItemButton(Graphics g) {
        buttonSprites[10].showFrame(g, (short)3, (byte)-1, 12, screenHeight() - 12);
    }

    private void drawEscapeButton(Graphics g) {
        buttonSprites[9].showFrame(g, (short)2, (byte)-1, screenWidth() - 12, screenHeight() - 12);
    }

    /**
     * The sign of item column 1 decides the side: negative gives 0 (player side) and positive
     * gives 1 (enemy side). At zero, item type 3 gives 1 and every other type gives 0.
     */
    private static int getSkillSide(int i) {
        if(GameData.itemData[i][1] < 0) {
            return 0;
        }
        if(GameData.itemData[i][1] > 0) {
            return 1;
        }
        switch(GameData.itemData[i][0]) {
            case 2:
                return 0;

            case 3:
                return 1;
        }
        return 0;
    }

    /**
     * Any touch confirms a whole-side enemy target. Otherwise, the touched enemy's collision box
     * picks the slot, passed through nextDeadEnemyIndex.
     */
    private boolean checkEnemyTouch() {
        if(enemyTarget == -100 && isTouchActive()) {
            return true;
        }
        for(int i = 0; i < enemyCount; i++) {
            if(isTouchIn(units[i + playerCount].getCollisionX(), units[i + playerCount].getCollisionY(), units[i + playerCount].getCollisionWidth(), units[i + playerCount].getCollisionHeight())) {
                enemyTarget = nextDeadEnemyIndex(i);
                updateEnemyLabel();
                return true;
            }
        }

        return false;
    }

    private boolean checkAllyTouch() {
        if(groupTarget == -100 && isTouchActive()) {
            return true;
        }
        Sprite sprite;
        for(int i = 0; i < playerCount; i++) {
            if(isTouchIn(units[i].getCollisionX(), units[i].getCollisionY(), units[i].getCollisionWidth(), units[i].getCollisionHeight()) && groupTarget != -100) {
                // Item cell 6 of the item menu targets through nextAliveIndex; every other choice
                // uses nextDeadIndex.
                if((sprite = cursorSprite).animator.getAnimState() == 6 && buyerIndex == 6) {
                    groupTarget = nextAliveIndex(i);
                } else {
                    groupTarget = nextDeadIndex(i);
                }
                updateTargetLabel();
                return true;
            }
        }

        return false;
    }

    /**
     * Places effect sprite j of group i at positionTable[k], jittered by up to ±20 pixels when
     * flag is set. Items whose column 3 is 1 also get a shadow that plays frame l+1 at the same
     * spot.
     */
    private void placeAttackSprite(int i, int j, int k, int l, int i1, boolean flag) {
        int k1 = positionTable[k][0] + (flag ? GameUtils.randomInRange(-20, 20) : 0);
        int l1 = positionTable[k][1] + (flag ? GameUtils.randomInRange(-20, 20) : 0);
        attackSprites[i][j].setPosition(k1, l1);
        attackSprites[i][j].setVisible(true);
        attackSprites[i][j].setFrame((byte)l, (byte)-1, true);
        if(GameData.itemData[i1][3] == 1) {
            queueShadow(i, j, l + 1, k1, l1);
        }
    }

    /**
     * Like placeAttackSprite, but the effect is centred on unit k's position instead of a table
     * point.
     */
    private void queueSprite(int i, int j, int k, int l, int i1) {
        attackSprites[i][j].setPosition(units[k].getPosX(), units[k].getPosY());
        attackSprites[i][j].setVisible(true);
        attackSprites[i][j].setFrame((byte)l, (byte)-1, true);
        if(GameData.itemData[i1][3] == 1) {
            queueShadow(i, j, l + 1, units[k].getPosX(), units[k].getPosY());
        }
    }

    private void queueShadow(int i, int j, int k, int l, int i1) {
        attackShadows[i][j].setPosition(l, i1);
        attackShadows[i][j].setVisible(true);
        attackShadows[i][j].setFrame((byte)k, (byte)-1, true);
    }

    /**
     * Restores HP and stat 1 of every player to max, shows the idle frame, clears both buff kinds,
     * and returns to the first action in state -1.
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
     * Rerolls each player's tier first. When exitRequested is set, it restores player HP, raises
     * flag 17 or 19 depending on reloadPending, and rebuilds HUD, sprites and music without
     * reading input.
     */
    private void handleInput() {
        for(int i = 0; i < playerCount; i++) {
            rerollTier(unitIds[i], true);
        }

        if(Options.exitRequested) {
            resetStage();
            for(int i = 0; i < playerCount; i++) {
                FieldScene.currentStats[unitIds[i]][0] = FieldScene.maxStats[unitIds[i]][0];
            }

            if(Options.reloadPending) {
                GameFlags.setFlag(17);
                Options.getInstance().applySettings();
                Options.reloadPending = false;
            } else {
                GameFlags.setFlag(19);
            }
            Options.exitRequested = false;
            Hud.getInstance().ensureResources();
            GameScreen.getInstance().initSprites();
            GameScreen.getMediaStore().play(GameScreen.getMediaStore().getCurrentTrack(), 1);
            return;
        }
        if((isKeyDown(196640) || isTouchIn(438, 192, 50, 50)) && !actionCursor.isActive()) {
            // Revive with an owned item, otherwise fall back to the purchase screen
            if(FieldScene.sumItemCount(823, -1) > 0) {
                // Starting the effect here also blocks repeat confirms, since the outer check
                // needs actionCursor inactive.
                actionCursor.setFrame((short)1, (byte)-1, true);
                actionCursor.setVisible(true);
                FieldScene.consumeItem(823, 1, -1);
            } else if(!PurchaseScreen.isUnlocked(0)) {
                DialogView.getInstance().showDialog((byte)3, "\u7269\u54c1\u4e0d\u8db3");
                DialogView.getInstance().attach(getInstance());
            } else {
                PurchaseScreen.setMode(-2);
            }
        } else if(isKeyDown(262144) || isTouchIn(screenWidth() - 30, screenHeight() - 30, 30, 30)) {
            // Cancel leaves the battle: resources are released and reloaded for the current map,
            // the screen goes to state 8 with track 3, and reloadPending is cleared.
            resetStage();
            GameScreen.getInstance();
            GameScreen.releaseResources();
            Camera.getInstance().setMap(Camera.getInstance().mapId);
            GameScreen.getInstance().initResources();
            GameScreen.getInstance().setState((byte)8);
            GameScreen.getMediaStore().play(3, 1);
            System.gc();
            Options.reloadPending = false;
        }
    }

    /**
     * labels must be set through setMenuItems beforehand. The box is one line taller than the
     * labels and centred vertically, over a black fill drawn with alpha 143.
     */
    private void drawMenuBackground(Graphics g) {
        if(Options.exitRequested) {
            return;
        }

        Draw.drawAlphaFill(g, 0, 0, screenWidth(), screenHeight(), 0, 143);
        Draw.drawFrame(g, 20, (screenHeight() - getLineHeight() * (labels.length + 1) >> 1), screenWidth() - 40, getLineHeight() * (labels.length + 1), 255, 1);
        for(int i = 0; i < labels.length; i++) {
            BitmapFont.drawString(g, labels[i], screenWidth() >> 1, (screenHeight() - getLineHeight() * labels.length >> 1) + i * getLineHeight(), 17, 0);
        }

        drawItemButton(g);
        drawEscapeButton(g);
    }

    private void setMenuItems(String[] items) {
        labels = items;
    }

    /**
     * Moves to the next stage once the first sprite of the current stage reaches animation index
     * actionState (4). It then places attackModes[stage] sprites for the new stage, jittering them
     * in every stage except stage 1. Item 84 uses frame 0 instead of item column 6. For example,
     * going from stage 0 to stage 1 places 2 sprites starting at index formationSize.
     */
    private void updateDrawQueue() {
        Sprite sprite;
        if(selectedIndex != -1 && selectedIndex < fillRow && (sprite = attackSprites[animState[0]][selectedIndex * formationSize]).animator.getAnimIndex() == actionState) {
            selectedIndex++;
            if(animState[4] == 1) {
                for(int i = selectedIndex * formationSize; i < (selectedIndex * formationSize + attackModes[selectedIndex]); i++) {
                    placeAttackSprite(animState[0], i, i % formationSize, (animState[3] == 84) ? 0 : GameData.itemData[animState[3]][6], animState[3], selectedIndex != 1);
                }

            } else {
                for(int j = selectedIndex * formationSize; j < (selectedIndex * formationSize + attackModes[selectedIndex]); j++) {
                    placeAttackSprite(animState[0], j, j % formationSize + formationSize, (animState[3] == 84) ? 0 : GameData.itemData[animState[3]][6], animState[3], selectedIndex != 1);
                }
            }
            if(selectedIndex == attackModes.length) {
                selectedIndex = -1;
            }
        }
    }

    /**
     * Only sets state for updateDrawQueue: stage 0, group i, item j, and side flag 0 when flag is
     * true or 1 otherwise.
     */
    private void queueAnimation(int i, int j, boolean flag) {
        selectedIndex = 0;
        animState[0] = (short)i;
        animState[3] = (short)j;
        animState[4] = (short)(flag ? 0 : 1);
    }

    /**
     * Hides each active sprite, with its shadow, once its timer has elapsed, and reports
     * unfinished as soon as one sprite is still active. A cleared selectedIndex (-1) counts as
     * done.
     */
    private boolean isAnimationDone(int i) {
        if(selectedIndex == -1) {
            return true;
        }
        for(int j = 0; j < attackSprites[i].length; j++) {
            if(attackSprites[i][j].isActive()&& attackSprites[i][j].isTimerElapsed(1)) {
                attackSprites[i][j].setVisible(false);
                attackShadows[i][j].setVisible(false);
            }
            if(attackSprites[i][j].isActive()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each enemy whose HP (column 1 of its even enemyStats row) is at or below 0 and is not yet in
     * death frame 3 gets its decor sprite at its position playing frame 4. The unit is then set to
     * frame 3, hidden, and its HP clamped to 0, so the next call skips it.
     */
    private void finishMoves() {
        for(int i = 0; i < enemyCount; i++) {
            if(enemyStats[i << 1][1] <= 0) {
                int j = i + playerCount;
                PlayerInfo playinfo;
                Sprite sprite;
                if((sprite = (playinfo = this).units[j]).animator.getAnimState() != 3) {
                    playinfo.decorSprites[j - playinfo.playerCount].setPosition(playinfo.units[j].getPosX(), playinfo.units[j].getPosY());
                    Sprite sprite1;
                    if((sprite1 = playinfo.decorSprites[j - playinfo.playerCount]).animator.getAnimState() != 4) {
                        playinfo.decorSprites[j - playinfo.playerCount].setFrame((short)4, (byte)-1, true);
                    }
                    playinfo.decorSprites[j - playinfo.playerCount].setVisible(true);
                    playinfo.units[j].setFrame((short)3, (byte)-1, true);
                    playinfo.units[j].setVisible(false);
                    playinfo.enemyStats[j - playinfo.playerCount << 1][1] = 0;
                }
            }
        }

    }

}
