import javax.microedition.lcdui.Image;

// In-game menu screen; onByte() handles the input of the page that is open.
public final class Hud extends BaseCanvas implements Actionable {
    private short tabIndex = 0;
    private boolean active = false;
    private String message2 = "";
    private int budget = 1000;
    private short[] itemIds = {313, 413, 513, 613, 713};
    private short cursorPos = 0;
    private int[] expThresholds = {100, 500, 1000, 5000, 10000, 20000, 50000, 100000};
    private byte mode = 0;
    public static int[] clipSize = new int[4];
    private short[] attrIndices;
    private short[] pendingData;
    private short[] extraIds;
    private short baseItemId = 820;
    private short helpIconId = 821;
    private short itemIdC = 822;
    private static Sprite[] slotSprites = null;
    private static Sprite[] backupSlots;
    private static Sprite[] equipSlots = new Sprite[14];
    private static Sprite[] bagSlots;
    private boolean inDetailView = false;
    private int scrollOffset = 0;
    private int detailCount = 0;
    private int detailGap = 0;
    private boolean dirty = false;
    private int quantity = 0;
    private int frame = 0;
    private int actionType = 0;
    private int cursorY;
    private Image background;
    private Image background2 = null;
    private Image frameImage;
    private Image cursorImage;
    private Image icon;
    private Image buttonImage;
    private Image highlightImage;
    private static Image sharedImage;
    public ao input;
    private static Hud instance;
    private int animFrame;
    private int itemIndex = 0;
    private int cursorRow = -1;
    private int selectedSlot = -1;
    private int detailIndex = -1;
    private int actionCursor = -1;
    private int[] menuTabs = {0, 2, 3, 4, 5, 6, 7};
    private int contentWidth = (getWidth() >> 2) - 18;
    private int rowHeight = 95;
    private int rowSpacing = 20;
    private int[] dragOffset = {0, 0};  // [0] is the page currently open
    private int state = 0;  // sub-state within the open page
    private static int FIELD_KIND = 6;
    public static int[][] gridCounts = new int[8][Hud.maxSlotIndex + 1];
    private int[] buttonRects = {144, 34, 180, 34, 216, 34, 252, 34, 144, 70, 180, 70, 216, 70, 252, 70};
    private String[] singleLabel = {"壹"};
    private String[] changeLabels = {"更换", "调整"};
    private String[] upgradeLabels = {"升级", "喂养"};
    private String[] enhanceLabel = {"强化"};
    private String[] equipTypeNames = {"武器", "防具", "饰品", "丹药", "材料"};
    private String[] instrumentNames = {"剑", "琴", "扇"};
    private String[] questCategories = {"主线", "支线", "日常"};
    private int focusIndex = 0;
    private short[][] entries;
    private boolean isPaused = false;
    private String[] listEntries;
    private boolean canUpgrade = false;
    private boolean canFeed = false;
    private boolean isLoaded = false;
    private static int SLOT_WIDTH = 60;
    private boolean isEnabled = false;
    private int visibleCount = 4;
    private int pageIndex = 0;
    private boolean detailShown = false;
    private boolean cellFocused = false;
    private boolean detailOpen = false;
    private short[][] dataTable;
    private boolean busy2 = false;
    private byte[] actionCodes;

    /**
     * Runs one frame of input for the menu. Nothing happens while input is null or its canvas is
     * disabled. Otherwise exactly one handler runs, in this order: the quantity picker (dirty),
     * the party-target view (inDetailView), an open dialog, a tab tap, and then the open page's
     * handler. The pending options save runs last.
     */
    public final void onByte() {
        if (input != null && ((BaseCanvas) input).enabled) {
            // commit() runs before any isPressed or hitTest query in this frame.
            input.commit();
            // Quantity picker. The 196640 press or the bottom-left 30x30 box applies actionType
            // with the current quantity. The 262144 press or the bottom-right box closes the
            // picker without applying anything.
            if (dirty) {
                Hud hud = this;
                if (!input.isPressed(196640) && !hud.input.hitTest(0, getHeight() - 30, 30, 30)) {
                    if (!hud.input.isPressed(262144) && !hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        // The left 64x64 box or 16400 steps the quantity down. The right box or
                        // 32832 steps it up.
                        if (!hud.input.pressedInside(259, 143, 64, 64) && !hud.input.isPressed(16400)) {
                            if (hud.input.pressedInside(385, 143, 64, 64) || hud.input.isPressed(32832)) {
                                hud.quantity++;
                                // A frame value of -1 means there is no upper cap. Any other value
                                // is the largest quantity allowed.
                                if (hud.frame != -1 && hud.quantity > hud.frame) {
                                    hud.quantity = hud.frame;
                                }
                            }
                        } else {
                            hud.quantity--;
                            // The quantity never goes below 1, so a confirm never acts on zero
                            // items.
                            if (hud.quantity <= 0) {
                                hud.quantity = 1;
                                return;
                            }
                        }
                        return;
                    }
                    hud.dirty = false;
                    return;
                }
                switch (hud.actionType) {
                    case 0:
                        // Item ids carry the table row in the hundreds. For example, 213 reads
                        // itemStats[2][13]. Ids whose row is 2 or lower also pass the selected
                        // entry's column 11. All other ids pass -1.
                        FieldScene.consumeItem(hud.focusIndex, hud.quantity, hud.focusIndex / 100 <= 2 ? hud.dataTable[hud.selectedSlot][11] : -1);
                        DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[46]);
                        DialogView.getInstance().attach(hud.input);
                        break;
                    case 1:
                        // Price is the base price times quantity times tier. For example, 50 * 3 *
                        // 2 = 300. When gold is short, this returns while dirty is still set, so
                        // the picker stays open and state is left unchanged.
                        if (FieldScene.gold < GameData.itemStats[hud.focusIndex / 100][hud.focusIndex % 100][0] * hud.quantity * hud.getTier()) {
                            PurchaseScreen.setMode(-6);
                            return;
                        }
                        // Gold is taken only after addItem reports success. If the item could not
                        // be added, message 48 is shown and no gold changes hands.
                        if (FieldScene.addItem((short) hud.focusIndex, (short) hud.quantity)) {
                            FieldScene.addGold(-GameData.itemStats[hud.focusIndex / 100][hud.focusIndex % 100][0] * hud.quantity * hud.getTier());
                            DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[47]);
                        } else {
                            DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[48]);
                        }
                        DialogView.getInstance().attach(hud.input);
                        break;
                    case 2:
                        // Selling prices the item at cursorY, not focusIndex, and applies no tier
                        // multiplier. The item is consumed only if addGold returns true.
                        if (FieldScene.addGold(GameData.itemStats[hud.cursorY / 100][hud.cursorY % 100][0] * hud.quantity)) {
                            FieldScene.consumeItem(hud.focusIndex, hud.quantity, hud.focusIndex / 100 <= 2 ? hud.dataTable[hud.selectedSlot][11] : -1);
                            DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[46]);
                            DialogView.getInstance().attach(hud.input);
                        }
                        break;
                    default:
                        break;
                }
                // After a use or a sale the list is rebuilt and the selection reloaded. A purchase
                // skips this step.
                if (hud.actionType != 1) {
                    hud.buildDisplayList(hud.itemIndex, false);
                    hud.loadSelectedData();
                    // The selectedSlot check has to come before dataTable is indexed, because -1
                    // means nothing is selected.
                    if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                        hud.performAction(hud.itemIndex);
                    }
                }
                // Every path that reaches here leaves the page in state 0 with the picker closed.
                hud.state = 0;
                hud.dirty = false;
                return;
            }
            // Target view: scrollOffset picks a party member, who is then passed through
            // partyOrder. A 196640 press skips the tap scan and applies the action to the current
            // scrollOffset.
            if (inDetailView) {
                Hud hud = this;
                if (!input.isPressed(196640)) {
                    Hud hud1 = hud;
                    int i = 0;
                    int hit;
                    while (true) {
                        if (i >= hud1.detailCount) {
                            hit = 0;
                            break;
                        }
                        // The slots are centred as one row. For example, with width 240, 3 slots
                        // and a gap of 10, the row is 3*60 + 2*10 = 200 wide. It starts at 120 -
                        // 100 = 20, and slot i is tested at 20 + 70*i - 21. A tap applies the
                        // action at once.
                        if (hud1.input.hitTest((getWidth() >> 1) - (hud1.detailCount * SLOT_WIDTH + (hud1.detailCount - 1) * hud1.detailGap >> 1) + (SLOT_WIDTH + hud1.detailGap) * i - 21, (getHeight() >> 1) - 30, 30, 38)) {
                            hud1.scrollOffset = i;
                            hit = 1;
                            break;
                        }
                        i++;
                    }
                    // With no tap, the arrows move scrollOffset within 0..detailCount-1. Cancel
                    // closes the view and resets scrollOffset to 0.
                    if (hit == 0) {
                        if (hud.input.isPressed(16400)) {
                            hud.scrollOffset--;
                            if (hud.scrollOffset < 0) {
                                hud.scrollOffset = 0;
                                return;
                            }
                        } else if (hud.input.isPressed(32832)) {
                            hud.scrollOffset++;
                            if (hud.scrollOffset > hud.detailCount - 1) {
                                hud.scrollOffset = hud.detailCount - 1;
                                return;
                            }
                        } else if (hud.input.isPressed(262144) || hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) {
                            hud.scrollOffset = 0;
                            hud.inDetailView = false;
                        }
                        return;
                    }
                }
                // actionCodes[0] chooses the action: 8 uses an item or skill on the target, and 14
                // equips the selected entry.
                switch (hud.actionCodes[0]) {
                    case 8:
                        // A target whose stat 0 is 0 or below accepts only item 806. Any other
                        // item shows message 39.
                        if (FieldScene.currentStats[FieldScene.partyOrder[hud.scrollOffset]][0] <= 0) {
                            if (hud.dataTable[hud.selectedSlot][1] != 806) {
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[39]);
                            } else {
                                FieldScene.getInstance().useItem(FieldScene.partyOrder[hud.scrollOffset], hud.dataTable[hud.selectedSlot][1], -1);
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[11]);
                            }
                        } else if (hud.isPaused) {
                            // Each shopItems row stores two shorts per skill: the id at 2k and the
                            // required level at 2k+1. For example, slot 3 reads entries 6 and 7. A
                            // kind of 1 is refused when the target's stat 0 is already at max. A
                            // kind of 2 is refused when isAllReady() is true.
                            if (GameData.itemInfo[FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][5] == 1 && FieldScene.currentStats[FieldScene.partyOrder[hud.scrollOffset]][0] == FieldScene.maxStats[FieldScene.partyOrder[hud.scrollOffset]][0]) {
                                DialogView.getInstance().showDialog((byte) 3, "不需要使用该技能");
                                DialogView.getInstance().attach(getInstance());
                                hud.isPaused = false;
                            } else if (GameData.itemInfo[FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][5] == 2 && isAllReady()) {
                                DialogView.getInstance().showDialog((byte) 3, "不需要使用该技能");
                                DialogView.getInstance().attach(getInstance());
                                hud.isPaused = false;
                            } else if (FieldScene.currentStats[FieldScene.partyOrder[hud.itemIndex]][1] < GameData.itemInfo[FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][8]) {
                                DialogView.getInstance().showDialog((byte) 3, "精元不足");
                                DialogView.getInstance().attach(getInstance());
                                hud.isPaused = false;
                            } else {
                                FieldScene.getInstance();
                                FieldScene.applyItemEffect(FieldScene.partyOrder[hud.scrollOffset], FieldScene.partyOrder[hud.itemIndex], FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]);
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[11]);
                                hud.isPaused = false;
                            }
                        } else {
                            // When column 4 is 0 and the target's stat 0 is at max, or column 4 is
                            // 1 and stat 1 is at max, the item is refused. This returns before the
                            // list rebuild below.
                            if (hud.dataTable[hud.selectedSlot][4] == 0 && FieldScene.currentStats[FieldScene.partyOrder[hud.scrollOffset]][0] == FieldScene.maxStats[FieldScene.partyOrder[hud.scrollOffset]][0] || hud.dataTable[hud.selectedSlot][4] == 1 && FieldScene.currentStats[FieldScene.partyOrder[hud.scrollOffset]][1] == FieldScene.maxStats[FieldScene.partyOrder[hud.scrollOffset]][1]) {
                                hud.inDetailView = false;
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[93]);
                                DialogView.getInstance().attach(hud.input);
                                return;
                            }
                            // Items 820, 821 and 822 act on the target's equipped entry. The
                            // target must have one (not -1), and its skillInfo[...][0] must equal
                            // 1, 2 or 3 respectively.
                            if (hud.dataTable[hud.selectedSlot][1] == hud.baseItemId || hud.dataTable[hud.selectedSlot][1] == hud.helpIconId || hud.dataTable[hud.selectedSlot][1] == hud.itemIdC) {
                                if (FieldScene.equipped[FieldScene.partyOrder[hud.scrollOffset]] == -1) {
                                    DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[40]);
                                } else {
                                    // This maps 820, 821 and 822 to 1, 2 and 3. For example, 821
                                    // gives 2.
                                    int i = hud.dataTable[hud.selectedSlot][1] - hud.baseItemId + 1;
                                    if (GameData.skillInfo[FieldScene.equipped[FieldScene.partyOrder[hud.scrollOffset]]][0] == i) {
                                        FieldScene.getInstance().useItem(FieldScene.partyOrder[hud.scrollOffset], hud.dataTable[hud.selectedSlot][1], -1);
                                        short id = FieldScene.equipped[FieldScene.partyOrder[hud.scrollOffset]];
                                        Hud hud1 = hud;
                                        // The id and skillInfo values are read after useItem has
                                        // run. The status name row comes from column
                                        // skillInfo[id][0] + 4.
                                        DialogView.getInstance().showPair(new StringBuffer().append(hud1.uiMessages[70]).append(GameData.itemNames[id]).append(hud1.uiMessages[71]).append(GameData.skillInfo[id][0]).append(hud1.uiMessages[72]).toString(), new StringBuffer().append(hud1.uiMessages[73]).append(GameData.statusNames[GameData.skillInfo[id][GameData.skillInfo[id][0] + 4]][0]).toString());
                                    } else {
                                        // On a mismatch this shows message 40, 41 or 42 for items
                                        // 820, 821 and 822.
                                        DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[i + 40 - 1]);
                                    }
                                }
                            } else if (hud.dataTable[hud.selectedSlot][1] == 806) {
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[44]);
                            } else {
                                FieldScene.getInstance().useItem(FieldScene.partyOrder[hud.scrollOffset], hud.dataTable[hud.selectedSlot][1], -1);
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[11]);
                            }
                        }
                        // The list is rebuilt after every attempt, including a refused one.
                        hud.buildDisplayList(hud.itemIndex, false);
                        DialogView.getInstance().attach(hud.input);
                        break;
                    case 14:
                        DialogView.getInstance().attach(hud.input);
                        // Ids whose hundreds digit is 0, 1 or 2 can only be equipped by the member
                        // whose partyOrder value matches that digit. The digit also indexes the
                        // three instrumentNames.
                        if (hud.dataTable[hud.selectedSlot][1] / 100 <= 2 && hud.dataTable[hud.selectedSlot][1] / 100 != FieldScene.partyOrder[hud.scrollOffset]) {
                            DialogView.getInstance().showDialog((byte) 3, new StringBuffer().append(FieldScene.labels[FieldScene.partyOrder[hud.scrollOffset]]).append(hud.uiMessages[37]).append(hud.instrumentNames[hud.dataTable[hud.selectedSlot][1] / 100]).toString());
                            hud.inDetailView = false;
                            return;
                        }
                        // Column 9 is compared against the member's level. The item is equipped
                        // only if column 9 is not above it; otherwise message 9 is shown.
                        if (hud.dataTable[hud.selectedSlot][9] <= FieldScene.levels[FieldScene.partyOrder[hud.scrollOffset]]) {
                            FieldScene.equipItem(FieldScene.partyOrder[hud.scrollOffset], hud.dataTable[hud.selectedSlot]);
                            hud.buildDisplayList(hud.itemIndex, false);
                            if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                                hud.loadSelectedData();
                                hud.performAction(hud.itemIndex);
                            }
                            DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[38]);
                            break;
                        } else {
                            DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[9]);
                            break;
                        }
                    default:
                        break;
                }
                // Both actions end here by closing the view and returning the page to state 0.
                hud.state = 0;
                hud.inDetailView = false;
                return;
            }
            // While a dialog is open it takes all input, and no page handler runs.
            if (DialogView.active) {
                DialogView.getInstance().update();
                return;
            }
            // Tapping a tab is ignored on page 8. Otherwise it resets the per-tab selection state.
            // A tap on tab 3 opens page 4 directly.
            if (dragOffset[0] != 8 && handleTouch()) {
                state = 0;
                pageIndex = 0;
                clearSelection();
                selectedSlot = 0;
                switch (animFrame) {
                    case 2:
                        setLabels(upgradeLabels, true, true);
                        break;
                    case 3:
                        state = 1;
                        cursorRow = 0;
                        dragOffset[0] = animFrame + 1;
                        buildDisplayList(cursorRow, false);
                        loadSelectedData();
                        return;
                    case 4:
                        cursorRow = 0;
                        loadEntries(0);
                        // The detail text is wrapped to a third of the screen width minus
                        // contentOffset(). This reads entries[0], so the list must not be empty.
                        wrapText(new StringBuffer().append(GameData.typeNames[entries[selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - contentOffset());
                        return;
                    default:
                        break;
                }
                return;
            }
            // Slot animations advance every frame before the page handler runs. bagSlots must be
            // set by this point.
            for (int i = 0; i < equipSlots.length; i++) {
                equipSlots[i].tickAnimation();
            }
            for (int i = 0; i < bagSlots.length; i++) {
                bagSlots[i].tickAnimation();
            }
            // Page 0 is the tab strip. menuTabs maps the tab index to a page id, so tab 1 opens
            // page 2, and page 1 is reached only by confirming on tab 0.
            switch (dragOffset[0]) {
                case 0: {
                    Hud hud = this;
                    // Left and right wrap around the tabs in both directions. Every tab change
                    // resets itemIndex, state, pageIndex, the selection and busy2.
                    if (!input.isPressed(262144) && !hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        if (hud.input.isPressed(16400)) {
                            hud.animFrame--;
                            if (hud.animFrame < 0) {
                                hud.animFrame = hud.menuTabs.length - 1;
                            }
                            hud.showSubMenu(hud.menuTabs[hud.animFrame]);
                            hud.itemIndex = 0;
                            hud.state = 0;
                            hud.pageIndex = 0;
                            hud.clearSelection();
                            hud.busy2 = false;
                            switch (hud.animFrame) {
                                case 1:
                                    hud.selectedSlot = -1;
                                    break;
                                case 2:
                                    hud.setLabels(hud.upgradeLabels, true, true);
                                    hud.selectedSlot = 0;
                                    break;
                                case 3:
                                    hud.state = 0;
                                    hud.cursorRow = 0;
                                    hud.selectedSlot = -1;
                                    hud.buildDisplayList(hud.itemIndex, false);
                                    hud.loadSelectedData();
                                    break;
                                case 4:
                                    hud.cursorRow = 0;
                                    hud.selectedSlot = 0;
                                    hud.loadEntries(0);
                                    wrapText(new StringBuffer().append(GameData.typeNames[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - contentOffset());
                                    break;
                                default:
                                    break;
                            }
                        } else if (hud.input.isPressed(32832)) {
                            hud.animFrame++;
                            if (hud.animFrame > hud.menuTabs.length - 1) {
                                hud.animFrame = 0;
                            }
                            hud.showSubMenu(hud.menuTabs[hud.animFrame]);
                            hud.itemIndex = 0;
                            hud.state = 0;
                            hud.pageIndex = 0;
                            hud.clearSelection();
                            hud.busy2 = false;
                            switch (hud.animFrame) {
                                case 1:
                                    hud.selectedSlot = -1;
                                    break;
                                case 2:
                                    hud.selectedSlot = 0;
                                    break;
                                case 3:
                                    hud.state = 0;
                                    hud.cursorRow = 0;
                                    hud.selectedSlot = -1;
                                    hud.buildDisplayList(hud.itemIndex, false);
                                    hud.loadSelectedData();
                                    break;
                                case 4:
                                    hud.cursorRow = 0;
                                    hud.selectedSlot = 0;
                                    hud.loadEntries(0);
                                    wrapText(new StringBuffer().append(GameData.typeNames[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - contentOffset());
                                    break;
                                case 6:
                                    hud.cursorRow = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else if (hud.input.isPressed(8448)) {
                            // Up and down move itemIndex within listEntries and clamp at the ends
                            // instead of wrapping. Tabs 3 and 4 reload their data after each move.
                            hud.itemIndex++;
                            if (hud.itemIndex > hud.listEntries.length - 1) {
                                hud.itemIndex = hud.listEntries.length - 1;
                            }
                            hud.pageIndex = 0;
                            if (hud.animFrame == 3) {
                                hud.buildDisplayList(hud.itemIndex, false);
                                hud.loadSelectedData();
                            } else if (hud.animFrame == 4) {
                                hud.loadEntries(hud.itemIndex);
                            }
                        } else if (hud.input.isPressed(4100)) {
                            hud.itemIndex--;
                            if (hud.itemIndex < 0) {
                                hud.itemIndex = 0;
                            }
                            hud.pageIndex = 0;
                            if (hud.animFrame == 3) {
                                hud.buildDisplayList(hud.itemIndex, false);
                                hud.loadSelectedData();
                            } else if (hud.animFrame == 4) {
                                hud.loadEntries(hud.itemIndex);
                            }
                        } else if (hud.input.isPressed(196640) || hud.hitTest(0, getHeight() - 30, 30, 30)) {
                            // Confirm on tab 0 opens page 1. cursorRow is set to 0 just before, so
                            // the filter is always the current party member.
                            if (hud.dragOffset[0] == 0 && hud.animFrame == 0) {
                                hud.setMenu(1);
                                hud.cursorRow = 0;
                                hud.buildFilteredList(hud.cursorRow == 0 ? FieldScene.partyOrder[hud.itemIndex] : hud.cursorRow + 2);
                                hud.loadDetailData();
                                hud.selectedSlot = -1;
                            } else {
                                hud.setMenu(hud.menuTabs[hud.animFrame]);
                                if (hud.dragOffset[0] == 2) {
                                    hud.selectedSlot = 0;
                                } else if (hud.dragOffset[0] == 3) {
                                    // On page 3, rows up to partySize open state 1. The next two
                                    // rows use partySize+1 and partySize+2.
                                    if (hud.itemIndex <= FieldScene.partySize) {
                                        hud.state = 1;
                                        hud.actionCursor = 0;
                                        hud.setLabels(hud.changeLabels, false, true);
                                    } else if (hud.itemIndex == FieldScene.partySize + 1) {
                                        // The first confirm on either extra row only raises both
                                        // flags. The break leaves the page switch, so the tap
                                        // handling below is skipped for this frame.
                                        if (!hud.canUpgrade) {
                                            hud.canUpgrade = true;
                                            hud.canFeed = true;
                                            break;
                                        }
                                        hud.state = 2;
                                    } else if (hud.itemIndex == FieldScene.partySize + 2) {
                                        if (!hud.canFeed) {
                                            hud.canUpgrade = true;
                                            hud.canFeed = true;
                                            break;
                                        }
                                        hud.detailIndex = hud.baseItemId;
                                        hud.state = 3;
                                    }
                                } else if (hud.dragOffset[0] == 4) {
                                    // On pages 4 to 7 the first confirm only sets a one-shot flag
                                    // and leaves. Only later confirms do any work.
                                    if (!hud.isLoaded) {
                                        hud.isLoaded = true;
                                        hud.state = 0;
                                        hud.buildDisplayList(hud.itemIndex, false);
                                        hud.loadSelectedData();
                                        break;
                                    }
                                } else if (hud.dragOffset[0] == 5) {
                                    if (!hud.detailShown) {
                                        hud.detailShown = true;
                                        hud.selectedSlot = 0;
                                        hud.state = 0;
                                        break;
                                    }
                                } else if (hud.dragOffset[0] == 6) {
                                    if (!hud.isEnabled) {
                                        hud.isEnabled = true;
                                        hud.itemIndex = 0;
                                        hud.state = 0;
                                        break;
                                    }
                                } else if (hud.dragOffset[0] == 7 && !hud.cellFocused) {
                                    hud.cellFocused = true;
                                    hud.cursorRow = 0;
                                    hud.state = 0;
                                    break;
                                }
                            }
                        }
                        // Tapping an entry on tab 0 does the same thing as a confirm, and also
                        // sets clipSize[0] to 100.
                        if (hud.animFrame == 0) {
                            if (hud.hitTestEntries(true)) {
                                clipSize[0] = 100;
                                hud.setMenu(1);
                                hud.buildFilteredList(hud.cursorRow == 0 ? FieldScene.partyOrder[hud.itemIndex] : hud.cursorRow + 2);
                                hud.loadDetailData();
                                hud.selectedSlot = -1;
                                break;
                            }
                            hud.hitTestPage();
                        }
                        break;
                    }
                    // Cancel on page 0 unlocks the widget and drops input. Every later call then
                    // does nothing until input is set again.
                    hud.reset();
                    Widget widget = hud.input;
                    boolean flag = false;
                    BaseCanvas canvas = (BaseCanvas) widget;
                    widget.locked = flag;
                    hud.input = null;
                    break;
                }
                case 1:
                    handleInput();
                    break;
                case 2: {
                    Hud hud = this;
                    if (input.isPressed(16400)) {
                        // Page 2 is a skill grid. selectedSlot stays within 0..heroCount-1 and
                        // itemIndex within 0..partySize.
                        hud.selectedSlot--;
                        if (hud.selectedSlot < 0) {
                            hud.selectedSlot = 0;
                        }
                    } else if (hud.input.isPressed(32832)) {
                        hud.selectedSlot++;
                        if (hud.selectedSlot > FieldScene.heroCount - 1) {
                            hud.selectedSlot = FieldScene.heroCount - 1;
                        }
                    } else if (hud.input.isPressed(4100)) {
                        hud.itemIndex--;
                        if (hud.itemIndex < 0) {
                            hud.itemIndex = 0;
                        }
                    } else if (hud.input.isPressed(8448)) {
                        hud.itemIndex++;
                        if (hud.itemIndex > FieldScene.partySize) {
                            hud.itemIndex = FieldScene.partySize;
                        }
                    } else if (hud.input.isPressed(196640)) {
                        // A skill can start only if its itemInfo column 1 is negative and its
                        // required level is not above the caster's level. isPaused then sends the
                        // target view down the skill path.
                        if (GameData.itemInfo[FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][1] < 0 && FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][(hud.selectedSlot << 1) + 1] <= FieldScene.levels[FieldScene.partyOrder[hud.itemIndex]]) {
                            hud.startAction(0, 0, new byte[]{8}, FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1], (byte) 4);
                            hud.isPaused = true;
                            hud.initSlots();
                        }
                    } else if (hud.input.isPressed(262144) || hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        if (hud.inDetailView) {
                            hud.inDetailView = false;
                        } else {
                            hud.setMenu(0);
                            hud.clearSelection();
                        }
                    }
                    if (hud.hitTestGrid()) {
                        if (GameData.itemInfo[FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][1] < 0 && FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][(hud.selectedSlot << 1) + 1] <= FieldScene.levels[FieldScene.partyOrder[hud.itemIndex]]) {
                            hud.startAction(0, 0, new byte[]{8}, FieldScene.shopItems[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1], (byte) 4);
                            hud.isPaused = true;
                            hud.initSlots();
                        }
                    } else if (hud.hitTestPage()) {
                        hud.selectedSlot = 0;
                    }
                    break;
                }
                case 3:
                    handleInput2();
                    break;
                case 4: {
                    Hud hud = this;
                    switch (state) {
                        case 0:
                            // Page 4 is a grid of 4 columns by 8 rows, slots 0 to 31. The first
                            // confirm only loads the grid and selects slot 0.
                            if (hud.input.isPressed(196640)) {
                                if (!hud.isLoaded) {
                                    hud.isLoaded = true;
                                    hud.selectedSlot = 0;
                                    hud.loadSelectedData();
                                    break;
                                } else if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                                    // Column 0 holds the count, and it must be above 0. Rows 0 to
                                    // 2 open state 1. Row 3 opens state 3 when containsId finds
                                    // the id and state 2 otherwise. Row 4 always opens state 3.
                                    if (hud.dataTable[hud.selectedSlot][0] > 0) {
                                        if (hud.itemIndex < 3 && hud.dataTable[hud.selectedSlot][0] > 0) {
                                            hud.state = 1;
                                        } else if (hud.itemIndex == 3) {
                                            if (hud.containsId(hud.dataTable[hud.selectedSlot][1])) {
                                                hud.state = 3;
                                            } else {
                                                hud.state = 2;
                                            }
                                        } else if (hud.itemIndex == 4) {
                                            hud.state = 3;
                                        }
                                        hud.performAction(hud.itemIndex);
                                    } else {
                                        DialogView.getInstance().showDialog((byte) 3, "数量不足");
                                        DialogView.getInstance().attach(hud.input);
                                    }
                                }
                            } else if (!hud.input.isPressed(262144) && !hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) {
                                if (hud.input.isPressed(4100)) {
                                    // Vertical moves step a whole row of 4 and scroll to that row.
                                    // For example, slot 13 is row 3.
                                    hud.selectedSlot -= 4;
                                    if (hud.selectedSlot < 0) {
                                        hud.selectedSlot = 0;
                                    }
                                    clipSize[3] = 100;
                                    hud.scrollToIndex(5, 8, hud.selectedSlot / 4, false);
                                    if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                                        hud.loadSelectedData();
                                    }
                                } else if (hud.input.isPressed(8448)) {
                                    hud.selectedSlot += 4;
                                    // A step past slot 31 is undone, so the cursor stays in the
                                    // last row.
                                    if (hud.selectedSlot >= 32) {
                                        hud.selectedSlot -= 4;
                                    }
                                    clipSize[3] = 100;
                                    hud.scrollToIndex(5, 8, hud.selectedSlot / 4, true);
                                    if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                                        hud.loadSelectedData();
                                    }
                                } else if (hud.input.isPressed(16400)) {
                                    hud.selectedSlot--;
                                    if (hud.selectedSlot < 0) {
                                        hud.selectedSlot = 0;
                                    }
                                    clipSize[3] = 100;
                                    // Horizontal moves scroll only when they land on a slot in
                                    // column 0.
                                    if (hud.selectedSlot % 4 == 0) {
                                        hud.scrollToIndex(5, 8, hud.selectedSlot / 4, false);
                                    }
                                    hud.buildDisplayList(hud.itemIndex, false);
                                    if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                                        hud.loadSelectedData();
                                    }
                                } else if (hud.input.isPressed(32832)) {
                                    hud.selectedSlot++;
                                    if (hud.selectedSlot > 31) {
                                        hud.selectedSlot = 31;
                                    }
                                    clipSize[3] = 100;
                                    if (hud.selectedSlot % 4 == 0) {
                                        hud.scrollToIndex(5, 8, hud.selectedSlot / 4, true);
                                    }
                                    hud.buildDisplayList(hud.itemIndex, false);
                                    if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                                        hud.loadSelectedData();
                                    }
                                }
                            } else if (hud.isLoaded) {
                                hud.isLoaded = false;
                                hud.pageIndex = 0;
                                hud.selectedSlot = -1;
                                hud.buildDisplayList(hud.itemIndex, false);
                                hud.loadSelectedData();
                                hud.dragOffset[0] = 0;
                            }
                            if (hud.hitTestList(hud.equipTypeNames, 200, 30)) {
                                hud.buildDisplayList(hud.itemIndex, false);
                                hud.busy2 = false;
                                if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                                    hud.loadSelectedData();
                                }
                            } else if (hud.hitTestMatrix(16)) {
                                hud.state = 1;
                                hud.buildDisplayList(hud.itemIndex, false);
                                if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                                    hud.loadSelectedData();
                                    hud.performAction(hud.itemIndex);
                                    clipSize[3] = 100;
                                } else {
                                    hud.busy2 = false;
                                }
                            }
                            break;
                        case 1:
                            if (hud.input.isPressed(196640)) {
                                if (hud.cursorRow == 0) {
                                    hud.initSlots();
                                    break;
                                } else if (hud.cursorRow == 1) {
                                    // Row 1 opens quantity mode 2. Ids whose row is below 8 allow
                                    // only 1. Other ids allow up to the total count held.
                                    hud.setSelection(2, hud.focusIndex, hud.focusIndex / 100 < 8 ? 1 : FieldScene.sumItemCount(hud.focusIndex, -1));
                                }
                            } else if (hud.input.isPressed(4100)) {
                                hud.cursorRow--;
                                if (hud.cursorRow < 0) {
                                    hud.cursorRow = 0;
                                }
                            } else if (hud.input.isPressed(8448)) {
                                hud.cursorRow++;
                                if (hud.cursorRow > 1) {
                                    hud.cursorRow = 1;
                                }
                            } else if (hud.input.isPressed(262144) || hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) {
                                hud.state = 0;
                                hud.cursorRow = 0;
                            }
                            break;
                        case 2:
                            if (hud.input.isPressed(196640)) {
                                if (hud.cursorRow == 0) {
                                    hud.initSlots();
                                    break;
                                } else if (hud.cursorRow == 1) {
                                    hud.setSelection(2, hud.focusIndex, hud.focusIndex / 100 < 8 ? 1 : FieldScene.sumItemCount(hud.focusIndex, -1));
                                    hud.cursorRow = 0;
                                }
                            } else if (hud.input.isPressed(4100)) {
                                hud.cursorRow--;
                                if (hud.cursorRow < 0) {
                                    hud.cursorRow = 0;
                                }
                            } else if (hud.input.isPressed(8448)) {
                                hud.cursorRow++;
                                if (hud.cursorRow > 1) {
                                    hud.cursorRow = 1;
                                }
                            } else if (hud.input.isPressed(262144) || hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) {
                                hud.state = 0;
                                hud.cursorRow = 0;
                            }
                            break;
                        case 3:
                            if (hud.input.isPressed(196640)) {
                                hud.setSelection(2, hud.focusIndex, hud.focusIndex / 100 < 8 ? 1 : FieldScene.sumItemCount(hud.focusIndex, -1));
                            } else if (hud.input.isPressed(262144) || hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) {
                                hud.state = 0;
                                hud.cursorRow = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 5: {
                    Hud hud = this;
                    switch (state) {
                        case 0:
                            // The scroll thumb sits at 33 + selectedSlot*42/length, and it can be
                            // grabbed only when the entries outnumber visibleCount.
                            if (hud.visibleCount < hud.entries.length && hud.input.pressedInside(142, 33 + hud.selectedSlot * 42 / hud.entries.length, 16, 26)) {
                                hud.active = true;
                            } else if (hud.active && hud.input.pointerInside(0, 0, getWidth(), getHeight())) {
                                if (hud.input.getPointerY() < 33) {
                                    hud.input.setPointerY(33);
                                }
                                if (hud.input.getPointerY() > 105) {
                                    hud.input.setPointerY(105);
                                }
                                // The pointer y is clamped to 33..105 and mapped onto a slot. For
                                // example, with 11 entries, y 54 gives 21*10/42 = 5. Any y past 75
                                // overshoots the last slot, which is why the clamp below is
                                // needed.
                                hud.selectedSlot = (hud.input.getPointerY() - 33) * (hud.entries.length - 1) / 42;
                                if (hud.selectedSlot >= hud.entries.length) {
                                    hud.selectedSlot = hud.entries.length - 1;
                                }
                                hud.pageIndex = hud.scrollStartFor(hud.selectedSlot);
                                wrapText(new StringBuffer().append(GameData.typeNames[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - contentOffset());
                            } else if (hud.active && hud.input.hitTest(0, 0, getWidth(), getHeight())) {
                                hud.active = false;
                                hud.pageIndex = hud.scrollStartFor(hud.selectedSlot);
                                wrapText(new StringBuffer().append(GameData.typeNames[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - contentOffset());
                            } else if (!hud.active && hud.hitTestSlot()) {
                                wrapText(new StringBuffer().append(GameData.typeNames[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - contentOffset());
                            } else if (hud.hitTestList(hud.questCategories, 0, hud.rowSpacing)) {
                                hud.pageIndex = 0;
                                hud.selectedSlot = 0;
                                hud.loadEntries(hud.cursorRow);
                                wrapText(new StringBuffer().append(GameData.typeNames[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - contentOffset());
                            } else if (hud.input.isPressed(4100)) {
                                hud.selectedSlot--;
                                if (hud.selectedSlot < 0) {
                                    hud.selectedSlot = 0;
                                }
                                hud.pageIndex = hud.scrollStartFor(hud.selectedSlot);
                            } else if (hud.input.isPressed(8448)) {
                                hud.selectedSlot++;
                                if (hud.selectedSlot > hud.entries.length - 1) {
                                    hud.selectedSlot = hud.entries.length - 1;
                                }
                                hud.pageIndex = hud.scrollStartFor(hud.selectedSlot);
                            } else if (!hud.input.isPressed(196640) && !hud.input.hitTest(0, getHeight() - 30, 30, 30)) {
                                if ((hud.input.isPressed(262144) || hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) && hud.detailShown) {
                                    hud.detailShown = false;
                                    hud.pageIndex = 0;
                                    hud.selectedSlot = 0;
                                    hud.dragOffset[0] = 0;
                                }
                            } else if (hud.itemIndex != 2 && hud.entries[hud.selectedSlot][2] == 1 && hud.itemIndex == 0) {
                                // For column 7 values other than 10, 11 and 12, column 8 is split
                                // by 100 into two arguments, and the entry is marked only if
                                // applyReward succeeds. The values 10, 11 and 12 pass column 7
                                // directly and are marked regardless of the result.
                                if (hud.entries[hud.selectedSlot][7] != 10 && hud.entries[hud.selectedSlot][7] != 11 && hud.entries[hud.selectedSlot][7] != 12) {
                                    if (DialogView.getInstance().applyReward(-1, hud.entries[hud.selectedSlot][8] / 100, hud.entries[hud.selectedSlot][8] % 100, hud.entries[hud.selectedSlot][9])) {
                                        hud.applySelectedAction();
                                        hud.loadEntries(hud.itemIndex);
                                    } else {
                                        DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[48]);
                                    }
                                } else {
                                    DialogView.getInstance().applyReward(-1, hud.entries[hud.selectedSlot][7], 0, hud.entries[hud.selectedSlot][9]);
                                    hud.applySelectedAction();
                                    hud.loadEntries(hud.itemIndex);
                                }
                                DialogView.getInstance().attach(hud.input);
                            }
                            break;
                    }
                    break;
                }
                case 6:
                    // Page 6 animates eight slot sprites every frame, so slotSprites needs at
                    // least eight entries.
                    for (int i = 0; i < 8; i++) {
                        slotSprites[i].updateAnimation();
                    }
                    handleInput3();
                    break;
                case 7:
                    handleInput4();
                    break;
                case 8: {
                    Hud hud = this;
                    if (input.isPressed(196640)) {
                        if (!hud.detailOpen) {
                            hud.detailOpen = true;
                            hud.selectedSlot = 0;
                            // Page 8 pages its list 20 at a time, with FieldScene.actionTimer as
                            // the page number. For example, page 2 slot 5 is entry 45. Entries are
                            // read only when the index is below the list length, because the last
                            // page can be short.
                            hud.focusIndex = GameData.lists[GameData.listIndex][hud.selectedSlot + FieldScene.actionTimer * 20];
                            hud.startAction(0, 0, new byte[]{11}, hud.focusIndex, (byte) 0);
                            hud.loadStarData();
                        } else if (hud.selectedSlot + FieldScene.actionTimer * 20 < GameData.lists[GameData.listIndex].length) {
                            // Ids whose row is below 8 allow a quantity of 1. All others allow up
                            // to 99.
                            hud.setSelection(1, hud.focusIndex, hud.focusIndex / 100 < 8 ? 1 : 99);
                        }
                    } else if (hud.input.isPressed(16400)) {
                        if (hud.detailOpen) {
                            hud.selectedSlot--;
                            if (hud.selectedSlot < 0) {
                                hud.selectedSlot = 0;
                            }
                            clipSize[3] = 100;
                            if (hud.selectedSlot + FieldScene.actionTimer * 20 < GameData.lists[GameData.listIndex].length) {
                                hud.focusIndex = GameData.lists[GameData.listIndex][hud.selectedSlot + FieldScene.actionTimer * 20];
                                hud.startAction(0, 0, new byte[]{11}, hud.focusIndex, (byte) 0);
                                hud.loadStarData();
                            }
                        }
                    } else if (hud.input.isPressed(32832)) {
                        if (hud.detailOpen) {
                            hud.selectedSlot++;
                            if (hud.selectedSlot > 19) {
                                hud.selectedSlot = 19;
                            }
                            clipSize[3] = 100;
                            if (hud.selectedSlot + FieldScene.actionTimer * 20 < GameData.lists[GameData.listIndex].length) {
                                hud.focusIndex = GameData.lists[GameData.listIndex][hud.selectedSlot + FieldScene.actionTimer * 20];
                                hud.startAction(0, 0, new byte[]{11}, hud.focusIndex, (byte) 0);
                                hud.loadStarData();
                            }
                        }
                    } else if (hud.input.isPressed(4100)) {
                        if (!hud.detailOpen) {
                            if (--FieldScene.actionTimer < 0) {
                                FieldScene.actionTimer = 0;
                            }
                        } else {
                            // Stepping up past slot 0 clamps the slot to 0 and moves back one
                            // page. Page 0 is the floor.
                            hud.selectedSlot -= 4;
                            if (hud.selectedSlot < 0) {
                                hud.selectedSlot = 0;
                                if (--FieldScene.actionTimer < 0) {
                                    FieldScene.actionTimer = 0;
                                }
                            }
                            clipSize[3] = 100;
                            if (hud.selectedSlot + FieldScene.actionTimer * 20 < GameData.lists[GameData.listIndex].length) {
                                hud.focusIndex = GameData.lists[GameData.listIndex][hud.selectedSlot + FieldScene.actionTimer * 20];
                                hud.startAction(0, 0, new byte[]{11}, hud.focusIndex, (byte) 0);
                                hud.loadStarData();
                            }
                        }
                    } else if (hud.input.isPressed(8448)) {
                        if (!hud.detailOpen) {
                            if (++FieldScene.actionTimer > hud.listEntries.length - 1) {
                                FieldScene.actionTimer = (short) (hud.listEntries.length - 1);
                            }
                        } else {
                            // Stepping down past slot 19 wraps to slot 0 of the next page. The
                            // page number never goes past listEntries.length - 1.
                            hud.selectedSlot += 4;
                            if (hud.selectedSlot > 19) {
                                hud.selectedSlot = 0;
                                if (++FieldScene.actionTimer > hud.listEntries.length - 1) {
                                    FieldScene.actionTimer = (short) (hud.listEntries.length - 1);
                                }
                            }
                            clipSize[3] = 100;
                            if (hud.selectedSlot + FieldScene.actionTimer * 20 < GameData.lists[GameData.listIndex].length) {
                                hud.focusIndex = GameData.lists[GameData.listIndex][hud.selectedSlot + FieldScene.actionTimer * 20];
                                hud.startAction(0, 0, new byte[]{11}, hud.focusIndex, (byte) 0);
                                hud.loadStarData();
                            }
                        }
                    } else if (hud.input.isPressed(262144) || hud.input.hitTest(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        if (hud.detailOpen) {
                            hud.detailOpen = false;
                            hud.selectedSlot = 0;
                        } else {
                            hud.reset();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // A pending options save is written once at the end of the frame, and only when input
            // was enabled.
            if (Options.getInstance().pendingSave) {
                Options.getInstance().pendingSave = false;
                Options.getInstance().save();
            }
        }
    }

}
