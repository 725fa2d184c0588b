/*
 * A modal purchase screen drawn over the game: it lists buyable items, shows a scrolling
 * description, sends an SMS billing request and reports the outcome. setMode chooses which item
 * numbers appear in menuItems and records the screen to return to. update then moves one static
 * state field through menu, confirm, sending, and success or retry, driven by key masks and touch
 * regions. layoutDescription fills the shared textLines buffer that paint reads while confirming.
 * A successful send applies the item's effect through FieldScene or PlayerInfo, updates itemCounts
 * and, for most items, saves the game.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Everything except the item tables is static, so the singleton and the static helpers share one
 * set of state.
 */
public final class PurchaseScreen extends BaseCanvas implements Actionable {

    private static final int STATE_CONFIRM = 0;
    private static final int STATE_MENU = 99;
    /**
     * The negative codes are the result screens reached from the confirm state; they share the
     * state field with STATE_CONFIRM and STATE_MENU.
     */
    private static final int SCREEN_SENDING = -1;
    private static final int SCREEN_SUCCESS = -2;
    private static final int SCREEN_FAIL_RETRY = -3;
    private static final int SCREEN_ALREADY_UNLOCKED = -4;

    private static PurchaseScreen instance;
    private static int mode;
    /**
     * GameScreen state captured in setMode; it is restored when the screen closes and also picks
     * the background paint draws.
     */
    private static byte screenId;
    public static boolean purchased, ready;
    /**
     * Raised by purchaseCount on each successful send; layoutDescription sets purchaseCount to 2,
     * so each success adds 2.
     */
    public static short spentCount;
    /**
     * Item numbers (0 to 6) into the parallel item tables, not positions; setMode replaces the
     * whole array.
     */
    private static byte[] menuItems = {0};
    /**
     * Position within menuItems; the item itself is always menuItems[selectedIndex].
     */
    private static int selectedIndex = 0;
    private static String[] descriptionLines;
    private static int purchaseCount = 2;
    private static int state = STATE_MENU;

    /**
     * Indexed by item number like itemPrices, itemCodes, itemFlags and itemLevels, so all five
     * must stay the same length and order.
     */
    private static final String[] itemNames = {"正版激活", "御剑飞行", "极品宝箱", "连升5级", "金石大礼包", "地覆丹", "还阳丹"};
    private static final String[] itemPrices = {
        "正版激活,仅需4元",
        "御剑飞行，仅需2元",
        "极品宝箱，仅需2元",
        "连升5级，仅需2元",
        "金石大礼包，仅需2元",
        "地覆丹，仅需2元",
        "还阳丹，仅需2元"};
    private static String[] itemCodes = {"01", "02", "03", "04", "05", "06", "07"};
    private boolean[] itemFlags = {true, false, false, false, false, false, false};
    /**
     * Passed as the first argument of SmsBilling.createRequest together with the code, flag and
     * price text of the same item.
     */
    private int[] itemLevels = {4, 2, 2, 2, 2, 2, 2};
    /**
     * True when the description was opened from the item list, so closing a result returns to the
     * list; false when setMode opened a single item, so closing restores screenId.
     */
    private boolean resultShown = false;
    // Purchase counters per item; a value below -99 marks a permanently unlocked item
    public static byte[] itemCounts = new byte[7];

    static {
        byte[] defaultPrices = {4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    }

    /**
     * Count of filled rows in textLines; both wrapping routines append at this index.
     */
    private static byte lineCount;
    /**
     * Fixed at 50 rows, which caps header, description and footer rows combined.
     */
    private static char[][] textLines = new char[50][];
    /**
     * First row drawn in the confirm view, kept between 0 and lineCount - visibleLines.
     */
    private static byte scrollOffset = 0;
    private static short textWidth;
    private static String[] footerText;
    /**
     * -1 in either drag field means no drag is in progress; both are reset when the pointer is
     * released.
     */
    private int dragStartY = -1;
    private int dragStartScroll = -1;
    /**
     * 0 means none, 1 scrolls up and 2 scrolls down; it is set by pressing a top or bottom arrow
     * strip and stays set until release, so each update scrolls one more row.
     */
    private int scrollDirection = 0;
    private static byte visibleLines;
    private static String headerText = "";
    /**
     * Characters per description row, computed once at class load; for example a 240 pixel screen
     * with 12 pixel characters gives (240 - 20) / 12 = 18.
     */
    private static int wrapWidth = (getWidth() - 2 * 10) / charWidth();
    /**
     * Rows below this index hold description text and are drawn black; rows from it onward are
     * footer rows drawn yellow.
     */
    private static int lastLine = 0;

    public static PurchaseScreen getInstance() {
        if (instance == null) {
            instance = new PurchaseScreen();
        }
        return instance;
    }

    /**
     * Handles one step of input for the current state; while a DialogView is active it gets the
     * input instead and the state does not advance.
     */
    public final void update() {
        if (!enabled) {
            return;
        }
        pollInput();
        if (DialogView.active) {
            DialogView.getInstance().update();
            return;
        }

        switch (state) {
            case SCREEN_ALREADY_UNLOCKED:
                // Either bottom corner or any of the listed key masks dismisses the notice and
                // goes back to the item list.
                if (!isPressed(196640) &&
                    !wasInside(0, getHeight() - 30, 30, 30) &&
                    !isPressed(262144) &&
                    !wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    return;
                }
                state = STATE_MENU;
                return;

            case SCREEN_FAIL_RETRY:
                // Left key or left corner retries, right key or right corner gives up; anything
                // else leaves the state unchanged.
                if (!isPressed(196608) && !wasInside(0, getHeight() - 30, 30, 30)) {
                    if (!isPressed(262144) && !wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        return;
                    }
                    state = STATE_MENU;
                    // When the screen was opened directly, giving up returns to the saved screen,
                    // and for item 0 the Options command sequence moves on with nextCommand; when
                    // opened from the list, the break reaches the final resultShown reset.
                    if (!resultShown) {
                        GameScreen.getInstance().setState(screenId);
                        if (menuItems[0] == 0) { // Activate Game
                            Options.getInstance().nextCommand();
                            return;
                        }
                        return;
                    }
                    break;
                }
                // retry sending
                layoutDescription();
                // Must follow layoutDescription, which sets state to STATE_MENU; set in the other
                // order the retry would land back on the list.
                state = SCREEN_SENDING;
                return;

            case SCREEN_SUCCESS:
                if (!isPressed(458752) &&
                    !wasInside(0, getHeight() - 30, 30, 30) &&
                    !wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    return;
                }

                state = STATE_MENU;
                // Dismissing a directly opened success returns to the saved screen and applies
                // follow-up effects; item 0 uses skipCommand here rather than the nextCommand used
                // on failure.
                if (!resultShown) {
                    GameScreen.getInstance().setState(screenId);
                    if (menuItems[0] == 0) { // Activate Game
                        Options.getInstance().skipCommand();
                        return;
                    }
                    if (menuItems[0] == 6) {
                        // Item 6 revives and then consumes one of item 823; the send added two, so
                        // one stays in the inventory.
                        PlayerInfo.getInstance().applyRevive();
                        FieldScene.consumeItem(823, 1, -1);
                        return;
                    }
                    if (menuItems[0] == 5) {
                        PlayerInfo.getInstance().applyEarthPill();
                        return;
                    }
                    return;
                }
                resultShown = false;
                return;

            case SCREEN_SENDING:
                // The request is built from the parallel tables at the chosen item number; only a
                // true result from send() counts as a purchase.
                if (SmsBilling.getInstance().createRequest(itemLevels[menuItems[selectedIndex]], itemCodes[menuItems[selectedIndex]],
                        itemFlags[menuItems[selectedIndex]], itemPrices[menuItems[selectedIndex]]).send()) {
                    spentCount += purchaseCount;
                    itemCounts[menuItems[selectedIndex]]++;
                    // Items 3 to 6 are consumables: their counter is set back to 0 after the
                    // increment, so isUnlocked never becomes true for them.
                    if (menuItems[selectedIndex] != 0 && menuItems[selectedIndex] != 1 && menuItems[selectedIndex] != 2) {
                        if (menuItems[selectedIndex] == 3) {
                            itemCounts[menuItems[selectedIndex]] = 0;
                            // Raises the level of each of the first three party slots by 5, then
                            // calls refreshStats and resetStats for that slot in that order.
                            for (int i = 0; i < 3; i++) {
                                FieldScene.levels[i] += 5;
                                FieldScene.refreshStats(i);
                                FieldScene.resetStats(i);
                            }
                        } else if (menuItems[selectedIndex] == 4) {
                            itemCounts[menuItems[selectedIndex]] = 0;
                            FieldScene.addGold(50000);
                            FieldScene.addFame(500);
                            // Adds one of each entry in itemData rows 8 and 9 under IDs 800 + i
                            // and 900 + i; a row of length 10 gives IDs 800 to 809.
                            for (int i = 0; i < GameData.itemData[8].length; i++) {
                                FieldScene.addItem((short) (i + 800), (short) 1);
                            }
                            for (int i = 0; i < GameData.itemData[9].length; i++) {
                                FieldScene.addItem((short) (i + 900), (short) 1);
                            }
                        } else if (menuItems[selectedIndex] == 6) {
                            itemCounts[menuItems[selectedIndex]] = 0;
                            FieldScene.addItem((short) 823, (short) 2);
                        } else if (menuItems[selectedIndex] == 5) {
                            itemCounts[menuItems[selectedIndex]] = 0;
                            FieldScene.addItem((short) 807, (short) 2);
                        }
                    } else {
                        // permanent unlock
                        itemCounts[menuItems[selectedIndex]] = -100;
                        if (menuItems[selectedIndex] == 1) {
                            FieldScene.turnCount = 0;
                        }
                    }
                    // Items 5 and 6 are not saved here.
                    if (menuItems[selectedIndex] != 6 && menuItems[selectedIndex] != 5) {
                        GameScreen.getInstance().saveGame();
                    }
                    state = SCREEN_SUCCESS;
                    return;
                }
                state = SCREEN_FAIL_RETRY;
                return;

            case STATE_CONFIRM:
                // Taps in a 40 by 20 strip centred at the top or bottom act as scroll arrows; a
                // tap elsewhere starts a drag.
                if (pressedInside(getWidth() - 40 >> 1, 0, 40, 20)) {
                    scrollDirection = 1;
                    return;
                }
                if (pressedInside(getWidth() - 40 >> 1, getHeight() - 20, 40, 20)) {
                    scrollDirection = 2;
                    return;
                }
                if (pressedInside(0, 0, getWidth(), getHeight())) {
                    dragStartY = getPressY();
                    dragStartScroll = scrollOffset;
                    return;
                }
                if (visibleLines < lineCount && pointerInside(0, 0, getWidth(), getHeight())) {
                    // Dragging the finger up scrolls down by whole rows: with dragStartScroll 2,
                    // dragStartY 200, pointer at 160 and a 14 pixel row height, 40 / 14 = 2 gives
                    // offset 4 before clamping.
                    scrollOffset = (byte) (dragStartScroll + (dragStartY - getPointerY()) / lineHeight());
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    if (scrollOffset > lineCount - visibleLines) {
                        scrollOffset = (byte) (lineCount - visibleLines);
                    }
                    return;
                }

                // Keys, held keys or an arrow strip scroll one row per update, only when there are
                // more rows than fit.
                if (isPressed(4096) || isHeld(4096) || scrollDirection == 1) {
                    if (visibleLines < lineCount && scrollOffset > 0) {
                        --scrollOffset;
                    }
                } else if (isPressed(8192) || isHeld(8192) || scrollDirection == 2) {
                    if (visibleLines < lineCount && scrollOffset < lineCount - visibleLines) {
                        ++scrollOffset;
                    }
                } else if (isPressed(131072) || wasInside(0, getHeight() - 30, 30, 30)) {
                    state = SCREEN_SENDING;
                    scrollOffset = 0;
                } else if (isPressed(262144) || wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    scrollOffset = 0;
                    // Cancelling item 0 always restores the saved screen and advances the Options
                    // commands, whether or not it was opened from the list.
                    if (menuItems[0] == 0) { // Activate Game
                        state = STATE_MENU;
                        GameScreen.getInstance().setState(screenId);
                        Options.getInstance().nextCommand();
                    } else {
                        state = STATE_MENU;
                        if (!resultShown) {
                            GameScreen.getInstance().setState(screenId);
                        } else {
                            resultShown = false;
                        }
                    }
                }

                if (isPointerReleased()) {
                    scrollDirection = 0;
                    dragStartY = -1;
                    dragStartScroll = -1;
                }
                return;

            case STATE_MENU:
                // Up and down keys move the highlight with wrap-around, so moving up from row 0
                // selects the last row.
                if (isPressed(4100)) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItems.length - 1;
                    }
                    return;
                }

                if (isPressed(8448)) {
                    ++selectedIndex;
                    if (selectedIndex >= menuItems.length) {
                        selectedIndex = 0;
                    }
                    return;
                }

                // Without the accept key, a tap on an item panel selects it; panel i sits at y =
                // 35 + 50 * i and is 30 high, so i = 2 covers y 85 to 115.
                if (!isPressed(196640)) {
                    boolean touchHandled = false;
                    for (int i = 0; i < menuItems.length; ++i) {
                        if (wasInside((getWidth() >> 1) - charWidth() * 3, 35 + i * (30 + 20), 50 * 2, 30)) {
                            touchHandled = true;
                            selectedIndex = i;
                            break;
                        }
                    }

                    if (!touchHandled) {
                        // No tap and no accept: only the right key or corner leaves, and the break
                        // then resets resultShown.
                        if (!isPressed(262144) && !wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                            return;
                        }

                        GameScreen.getInstance().setState(screenId);
                        break;
                    }
                }

                // Reached by the accept key or an item tap; the description is laid out for the
                // new selection before any check.
                layoutDescription();
                resultShown = true;

                // Item 1 is refused while Options.featureLocked is set; the dialog is attached to
                // this screen and the state stays on the list.
                if (menuItems[selectedIndex] == 1 && Options.featureLocked) {
                    DialogView.getInstance().showDialog((byte) 3, "功能未开启");
                    DialogView.getInstance().attach(PurchaseScreen.getInstance());
                    return;
                }

                if (isUnlocked(menuItems[selectedIndex])) {
                    state = SCREEN_ALREADY_UNLOCKED;
                    // Two rows fixes the frame height paint uses for the already-owned notice.
                    visibleLines = 2;
                    return;
                }
                state = STATE_CONFIRM;
                return;

            default:
                return;
        }
        // Reached only through the break paths from the retry and list states.
        resultShown = false;
    }

    public final void paint(Graphics g) {
        // The screen beneath is redrawn first according to the saved screenId, then dimmed over
        // the whole screen.
        if (screenId == 17) {
            GameScreen.getInstance().paintMenuLayer(g);
        } else if (screenId == 10) {
            PlayerInfo.getInstance().paint(g);
        } else {
            GameScreen.getInstance().paintGameplay(g);
        }
        Draw.drawAlphaFill(g, 0, 0, getWidth(), getHeight(), 0, 0x8F);
        Draw.drawAlphaRect(g, 0x578F9D, 4, 27, getWidth() - 8, getHeight() - 45);
        if (state == STATE_MENU) {
            Draw.drawAlphaRect(g, 0x578F9D, 4, 27, getWidth() - 8, getHeight() - 45);
        } else if (state == SCREEN_SUCCESS) {
            // Items 0 to 2 print four result lines, so their frame is five rows high instead of
            // three.
            if (menuItems[selectedIndex] != 0 && menuItems[selectedIndex] != 1 && menuItems[selectedIndex] != 2) {
                // Shift binds looser than minus, so the frame top is (height - frameHeight) >> 1;
                // a 320 pixel screen with 14 pixel rows gives frame height 48 and top 136.
                Draw.drawFrame(g, 5, getHeight() - 3 * (lineHeight() + 2) >> 1, getWidth() - 10, 3 * (lineHeight() + 2), 0xFF, 1);
            } else {
                Draw.drawFrame(g, 5, getHeight() - 5 * (lineHeight() + 2) >> 1, getWidth() - 10, 5 * (lineHeight() + 2), 0xFF, 1);
            }
        } else if (state == SCREEN_FAIL_RETRY || state == SCREEN_SENDING) {
            Draw.drawFrame(g, 5, getHeight() - 3 * (lineHeight() + 2) >> 1, getWidth() - 10, 3 * (lineHeight() + 2), 0xFF, 1);
        } else {
            // The confirm view and the owned notice size the frame from visibleLines plus one
            // spare row.
            Draw.drawFrame(g, 5, getHeight() - (visibleLines + 1) * (lineHeight() + 2) >> 1, getWidth() - 10, (visibleLines + 1) * (lineHeight() + 2), 0xFF, 1);
        }

        switch (state) {
            case SCREEN_ALREADY_UNLOCKED:
                BitmapFont.drawString(g, "此功能已经开启", getWidth() >> 1, (getHeight() >> 1) - BaseCanvas.lineHeight(), Graphics.HCENTER | Graphics.TOP, 0xFF0000);
                BitmapFont.drawString(g, "无需重复购买", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP, 0xFF0000);
                break;

            case SCREEN_FAIL_RETRY:
                BitmapFont.drawString(g, "发送失败", getWidth() >> 1, (getHeight() >> 1) - lineHeight(), Graphics.HCENTER | Graphics.TOP, 0);
                BitmapFont.drawString(g, "是否继续发送？", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP, 0);
                break;

            case SCREEN_SUCCESS:
                if (menuItems[selectedIndex] == 0 || menuItems[selectedIndex] == 1 || menuItems[selectedIndex] == 2) {
                    BitmapFont.drawString(g, "发送成功", getWidth() >> 1, (getHeight() >> 1) - 2 * BaseCanvas.lineHeight(), Graphics.HCENTER | Graphics.TOP, 0xFF00);
                    BitmapFont.drawString(g, "已保存数据", getWidth() >> 1, (getHeight() >> 1) - BaseCanvas.lineHeight(), Graphics.HCENTER | Graphics.TOP, 0xFF0000);
                    BitmapFont.drawString(g, "(购买后,新游戏此", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP, 0);
                    BitmapFont.drawString(g, "功能不再要求付费!)", getWidth() >> 1, (getHeight() >> 1) + BaseCanvas.lineHeight(), Graphics.HCENTER | Graphics.TOP, 0);
                } else {
                    BitmapFont.drawString(g, "发送成功", getWidth() >> 1, (getHeight() >> 1) - BaseCanvas.lineHeight(), Graphics.HCENTER | Graphics.TOP, 0xFF00);
                    BitmapFont.drawString(g, "已保存数据", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP, 0xFF0000);
                }
                break;

            case SCREEN_SENDING:
                BitmapFont.drawString(g, "正在发送中...", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
                break;

            case STATE_CONFIRM:
                // Draws visibleLines rows starting at scrollOffset, 20 pixels lower than the frame
                // top, each row lineHeight() + 2 apart.
                for (int i = scrollOffset; i < visibleLines + scrollOffset; ++i) {
                    char[] chars = textLines[i];
                    int y = (getHeight() + 20 - (visibleLines + 1) * (lineHeight() + 2) >> 1) + (i - scrollOffset) * (lineHeight() + 2);
                    // description lines in black, footer lines in yellow
                    g.setColor(i < lastLine ? 0 : 16776960);
                    g.drawChars(chars, 0, chars.length, 18, y, Graphics.LEFT | Graphics.TOP);
                }
                break;

            case STATE_MENU:
                for (int i = 0; i < menuItems.length; ++i) {
                    Hud.getInstance();
                    // Panel geometry must match the hit test in update, or taps and highlight will
                    // disagree.
                    Hud.drawPanel(g, (getWidth() >> 1) - charWidth() * 3, 35 + i * (30 + 20), 50 * 2, 30);
                    BitmapFont.drawWithOutline(g, itemNames[menuItems[i]], (getWidth() >> 1) - 2, 41 + i * (30 + 20),
                            Graphics.HCENTER | Graphics.TOP, 16777215, 0);
                    if (i == selectedIndex) {
                        Draw.drawOutline(g, (getWidth() >> 1) - charWidth() * 3, 35 + i * (30 + 20), 50 * 2, 30, 0xFF00);
                    }
                }
                break;

            default:
                break;
        }

        // HUD and any dialog are drawn last so they sit above the panel.
        Hud.draw(g, true, true);
        DialogView.getInstance().draw(g);
    }

    /**
     * Mode -5 is always accepted; other modes need item 0 unlocked, except -9 and 1; -6 becomes -9
     * with a shortage dialog, and any other refused mode only shows a dialog and keeps the
     * previous mode.
     */
    public static void setMode(int mode) {
        if (mode != -5) {
            if (!isUnlocked(0)) {
                if (mode == -6) {
                    PurchaseScreen.mode = -9;
                    DialogView.getInstance().showDialog((byte) 3, Hud.purchasePending ? "星 石 不 足" : "金 钱 不 足");
                    DialogView.getInstance().attach(PurchaseScreen.getInstance());
                } else if (mode != -9 && mode != 1) {
                    DialogView.getInstance().showDialog((byte) 3, "短信商城未开启");
                    DialogView.getInstance().attach(PurchaseScreen.getInstance());
                } else {
                    PurchaseScreen.mode = mode;
                }
            } else {
                PurchaseScreen.mode = mode;
            }
        } else {
            PurchaseScreen.mode = mode;
        }

        // Reset before layoutDescription, which reads menuItems[selectedIndex].
        selectedIndex = 0;
        // Modes -9 and 1 show a four-item list; each remaining listed mode offers one item and
        // lays out its description at once.
        switch (PurchaseScreen.mode) {
            case -9:
            case 1:
                menuItems = new byte[]{1, 2, 3, 4};
                break;
            case -7:
                menuItems = new byte[]{5};
                layoutDescription();
                break;
            case -6:
                menuItems = new byte[]{4};
                layoutDescription();
                break;
            case -5:
                menuItems = new byte[]{0};
                layoutDescription();
                break;
            case -4:
                menuItems = new byte[]{2};
                layoutDescription();
                break;
            case -2:
                menuItems = new byte[]{6};
                layoutDescription();
                break;
            case -1:
                menuItems = new byte[]{1};
                layoutDescription();
                break;
            default:
                break;
        }

        GameScreen.getInstance().setState((byte) 20);
        // The previous state is stored only when it is not 20, so calling setMode again while this
        // screen is up keeps the original return screen.
        if (GameScreen.getInstance().getPrevState() != 20) {
            screenId = GameScreen.getInstance().getPrevState();
        }
        if (PurchaseScreen.mode != 1 && PurchaseScreen.mode != -9) {
            // Single-item modes open straight to the confirm view, overriding the STATE_MENU set
            // inside layoutDescription.
            state = STATE_CONFIRM;
        }
    }

    private static void layoutDescription() {
        // An unknown item number returns early with one empty line, leaving textLines and the
        // counters as they were.
        switch (menuItems[selectedIndex]) {
            case 0:
                descriptionLines = new String[]{"婉青妹妹的命运将会如何？穿越的你又将面对怎样的冒险？ 开启所有剧情与关卡，美女神兽由你做主！(购买后,新游戏此功能不再要求付费) "};
                break;
            case 1:
                descriptionLines = new String[]{"御剑飞行，提升移动速度100%，不遇敌人，不受地形影响！(购买后,新游戏此功能不再要求付费) "};
                break;
            case 2:
                descriptionLines = new String[]{"可以开启所有极品宝箱，部分内含终极极品套装！(购买后,新游戏此功能不再要求付费) "};
                break;
            case 3:
                descriptionLines = new String[]{"全体角色连升5级。(包含离队角色)  "};
                break;
            case 4:
                descriptionLines = new String[]{"金钱不够了吗？50000金钱+500星石+所有材料各一个+所有丹药各一个,想买什么买什么！想炼什么炼什么！"};
                break;
            case 5:
                descriptionLines = new String[]{"没有地覆丹了吗？给你两颗，一颗便可直接消灭所有敌人！ "};
                break;
            case 6:
                descriptionLines = new String[]{"没有还阳丹了吗？给你两颗，一颗便可全体满血复活！ "};
                break;
            default:
                descriptionLines = new String[]{""};
                return;
        }

        state = STATE_MENU;
        purchaseCount = 2;
        footerText = new String[]{""};
        textWidth = (short) (getWidth() - 2 * 10);
        lineCount = 0;
        // Rows that fit on screen, later capped at lineCount; a 320 pixel screen with 14 pixel
        // rows gives (320 - 10) / 16 = 19.
        visibleLines = (byte) ((getHeight() - 2 * 5) / (lineHeight() + 2));
        if (!headerText.equals("")) {
            wrapText(headerText.toCharArray());
        }

        // split the description into lines of a fixed character count
        char[] chars = descriptionLines[0].toCharArray();
        int start = 0;
        int count = 0;
        for (int i = 0; i < chars.length; i++) {
            ++count;
            // A row ends when count reaches wrapWidth or at the final character; with wrapWidth 18
            // the first row ends at i = 17 and copies characters 0 to 16, and the next row starts
            // at 17.
            if (count == wrapWidth || i == chars.length - 1) {
                textLines[lineCount] = new char[i - start];
                for (int c = 0; c < textLines[lineCount].length; c++) {
                    textLines[lineCount][c] = chars[start + c];
                }
                count = 0;
                start = i;
                ++lineCount;
            }
        }

        // Marks where the description ends so paint switches to the footer colour from here on.
        lastLine = lineCount;
        wrapText(footerText[0].toCharArray());
        // Short texts shrink visibleLines so the frame and the scroll limits fit the text exactly.
        if (lineCount < visibleLines) {
            visibleLines = lineCount;
        }
    }

    /**
     * Only the -100 written after buying items 0, 1 or 2 satisfies this; the consumables are reset
     * to 0.
     */
    public static boolean isUnlocked(int index) {
        return itemCounts[index] < -99;
    }

    // split the text into lines by pixel width
    private static void wrapText(char[] chars) {
        int start = 0;
        // The running width starts at two character widths, which leaves room for the left margin
        // inside textWidth.
        int width = charWidth() << 1;
        for (int i = 0; i < chars.length; i++) {
            width += getFont().charWidth(chars[i]);
            // A row is cut once the width reaches textWidth or at the last character; it copies
            // start up to i exclusive, and the next row begins at i with the width reset.
            if (width < textWidth && i != chars.length - 1) continue;

            textLines[lineCount] = new char[i - start];
            for (int c = 0; c < textLines[lineCount].length; c++) {
                textLines[lineCount][c] = chars[start + c];
            }
            width = charWidth() << 1;
            start = i;
            ++lineCount;
        }
    }
}
