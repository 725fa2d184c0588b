import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════════════════════
// 菜单主画面
// ═══════════════════════════════════════════════════════════════════
public final class Hud extends BaseCanvas implements Actionable {

    private short tabIndex = 0;

    // ── 状态 ────────────────────────────────────────────
    private String message = "";
    private String message2 = "";
    private int budget = 1000;
    /**
     * Item IDs split by 100 into a category and an index. State 9 grants them in this order.
     */
    private short[] itemIds = {313, 413, 513, 613, 713};
    private short cursorPos = 0;

    private int[] expThresholds = {100, 500, 1000, 5000, 10000, 20000, 50000, 100000};
    private byte mode = 0;
    public static int[] clipSize = new int[4];

    private short[] pendingData;
    private short baseItemId = 820;
    private short helpIconId = 821;
    private static Sprite[] slotSprites = null;
    private static Sprite[] backupSlots;
    private int scrollOffset = 0;
    private int detailGap = 0;
    private boolean dirty = false;
    private int frame = 0;
    private int cursorY;
    private Image background;
    private Image cursorImage;
    private Image icon;
    private Image buttonImage;
    private Image highlightImage;
    private static Image sharedImage;
    public static boolean forceRefresh = false;
    public BaseCanvas input;
    private int itemIndex = 0;
    private int cursorRow = -1;
    private int selectedSlot = -1;
    private int detailIndex = -1;
    private int rowHeight = 95;
    private int rowSpacing = 20;

    private int cellHeight = 40;
    private int[] dragOffset = {0, 0};

    private int state = 0;

    /**
     * Column indexes into each gridCounts row.
     */
    private static int FIELD_ITEM = 3;
    private static int FIELD_COUNT = 5;
    private static int SLOT_ITEM = 7;
    /**
     * One row per tab index (0-7). Each row has one column per slot index up to maxSlotIndex.
     */
    public static int[][] gridCounts = new int[8][Hud.maxSlotIndex + 1];

    /**
     * x, y pairs for up to six equipment slots, read by hitTestEntries.
     */
    private int[] slotCoords = {160, 34, 200, 34, 240, 34, 160, 70, 200, 70, 240, 70};

    private int[] buttonRects = {144, 34, 180, 34, 216, 34, 252, 34, 144, 70, 180, 70, 216, 70, 252, 70};

    private short[][] entries;
    private int visibleCount = 4;
    private int pageIndex = 0;      // 列表滚动偏移
    private boolean detailShown = false;      // 是否显示展开的槽位详情
    private static String pendingText = "";
    private static char[][] textLines = new char[50][];
    private static byte fontSize;
    private boolean cellFocused = false;

    /**
     * Kinds other than 1 and 2 report success without building anything. The dialog is attached
     * before any early return, so it always takes over input here. Returns false only when
     * FieldScene rejects the new item.
     */
    private boolean tryCraft(int kind, boolean useAlt) {
        DialogView.getInstance().attach(input);
        if (kind != 1 && kind != 2) return true;
        short[] chipData = buildRecipe(kind, useAlt);
        if (FieldScene.addItemData(chipData)) {
            DialogView.getInstance().showPair(uiMessages[61],
                    GameData.itemNames[chipData[0] / 100][chipData[0] % 100][0]);
            // The slot is marked with state 2 only after the item was actually added.
            setSlotState(itemIndex, 2);
            return true;
        }
        DialogView.getInstance().showDialog((byte) 3, uiMessages[48]);
        return false;
    }

    /**
     * Builds an item record whose slot 0 holds the base ID and whose later slots copy the recipe
     * row shifted one place right. Item IDs split as ID / 100 for the row and ID % 100 for the
     * column, so 313 means recipes[3][13]. The recipe row needs at least ten entries so that index
     * 10 exists.
     */
    private short[] buildRecipe(int kind, boolean useAlt) {
        int baseId = 0;
        if (useAlt) {
            baseId = gridCounts[itemIndex][SLOT_ITEM];
        } else {
            baseId = gridCounts[itemIndex][FIELD_ITEM];
        }
        int chance = GameData.recipes[baseId / 100][baseId % 100].length;
        short[] chipData = new short[chance + 1];
        System.arraycopy(GameData.recipes[baseId / 100][baseId % 100], 0, chipData, 1, chipData.length - 1);
        chipData[0] = (short) baseId;
        int x = 0;
        if (useAlt) {
            // The alternate path keeps the stored count as the level unchanged.
            x = gridCounts[itemIndex][FIELD_COUNT];
            chipData[10] = (short) x;
        } else if (kind == 1) {
            x = gridCounts[itemIndex][FIELD_COUNT] + 1;
            chipData[10] = (short) x;
        } else if (kind == 2) {
            // '+' binds tighter than '>>', so this is (count + 1) / 2 rounded down: a count of 4
            // gives 2 and a count of 5 gives 3.
            x = gridCounts[itemIndex][FIELD_COUNT] + 1 >> 1;
            chipData[10] = (short) x;
        }
        // j takes the values 0 and 2, so slot 4 is derived from slot 3 and slot 6 from slot 5.
        // Both use the level just stored in slot 10, so that slot must be set first.
        for (int i = 0; i < 2; i++) {
            int j = i << 1;
            chipData[4 + j] = computeLevelBonus(chipData[10], chipData[3 + j], baseId);
        }
        return chipData;
    }

    private void drawEntries(Graphics g) {
        int entryY;
        // The loop draws at most visibleCount rows and fewer when the list is shorter. Rows are 35
        // px apart, starting at y = 35.
        for (int i = pageIndex; i < pageIndex + (visibleCount > entries.length ? entries.length : visibleCount); i++) {
            entryY = 35 + (i - pageIndex) * 35;
            drawPanel(g, 55, entryY,
                    112, 23);
            if (selectedSlot == i && detailShown) {
                Draw.drawOutline(g, 55, entryY,
                        112, 23, 0xff00);
            }
            // A row whose column 0 is 0 shows the generic label instead of a description. Column
            // 12 indexes itemDescriptions.
            if (entries[i][0] == 0) {
                BitmapFont.drawString(g, uiMessages[62], 77, 38 + (i - pageIndex) * 35, 0, 0);
            } else {
                BitmapFont.drawString(g, GameData.itemDescriptions[entries[i][12]][0], 77, 38 + (i - pageIndex) * 35, 0, 0xffffff);
            }
        }
        // The scrollbar is drawn only when some entries cannot be shown at once.
        if (visibleCount < entries.length) {
            Draw.drawScrollBar(g, 190, 40, 110, entries.length, selectedSlot == -1 ? 0 : selectedSlot);
        }
        int _detailX;
        switch (state) {
            case 0:
            case 1:
                // Details appear only in states 0 and 1, and only for a selected, expanded row
                // whose column 0 is not 0.
                if (selectedSlot == -1 || entries[selectedSlot][0] == 0 || !detailShown) return;
                entryY = 75;
                final int _detailX2 = 200;
                int entryYAdj = entryY;
                final Graphics _g = g;
                final Hud _self = this;
                // Column 3 selects the format of the first detail line. A row whose column 0 is 3
                // always shows message 88 in red, whatever the format.
                switch (_self.entries[_self.selectedSlot][3]) {
                    default:
                        if (_self.entries[_self.selectedSlot][0] == 3) {
                            BitmapFont.drawString(_g, _self.uiMessages[88], _detailX2, entryYAdj, 0, 0xff0000);
                        } else {
                            BitmapFont.drawString(_g, _self.uiMessages[23], _detailX2, entryYAdj, 0, 0xffff00);
                        }
                        break;
                    case 2:
                        if (_self.entries[_self.selectedSlot][0] == 3) {
                            BitmapFont.drawString(_g, _self.uiMessages[88], _detailX2, entryYAdj, 0, 0xff0000);
                        } else {
                            BitmapFont.drawString(_g, GameData.categoryNames[_self.entries[_self.selectedSlot][4]] + _self.uiMessages[78] + _self.entries[_self.selectedSlot][1] + _self.uiMessages[77] + _self.entries[_self.selectedSlot][5], _detailX2, entryYAdj, 0, 0xffff00);
                        }
                        break;
                    case 3:
                        if (_self.entries[_self.selectedSlot][0] == 3) {
                            BitmapFont.drawString(_g, _self.uiMessages[88], _detailX2, entryYAdj, 0, 0xff0000);
                            break;
                        } else if (_self.entries[_self.selectedSlot][4] == -1) {
                            BitmapFont.drawString(_g, _self.uiMessages[24] + _self.entries[_self.selectedSlot][1] + _self.uiMessages[77] + _self.entries[_self.selectedSlot][5], _detailX2, entryYAdj, 0, 0xffff00);
                            break;
                        } else {
                            BitmapFont.drawString(_g, GameData.itemNames[_self.entries[_self.selectedSlot][4] / 100][_self.entries[_self.selectedSlot][4] % 100][0] + _self.uiMessages[78] + _self.entries[_self.selectedSlot][1] + _self.uiMessages[77] + _self.entries[_self.selectedSlot][5], _detailX2, entryYAdj, 0, 0xffff00);
                            break;
                        }
                }
                entryY += lineHeight();
                _detailX = 200;
                String text;
                // Column 7 values 10-12 map to fixed labels. Any other value means column 8 holds
                // an item ID to name.
                switch (entries[selectedSlot][7]) {
                    default:
                        text = uiMessages[28] + GameData.itemNames[entries[selectedSlot][8] / 100][entries[selectedSlot][8] % 100][0];
                        break;
                    case 10:
                        text = uiMessages[25];
                        break;
                    case 11:
                        text = uiMessages[26];
                        break;
                    case 12:
                        text = uiMessages[27];
                        break;
                }
                BitmapFont.drawString(g, text, _detailX, entryY, 0, 0xffff00);
                int valueX = _detailX + textWidth(text);
                BitmapFont.drawString(g, " " + entries[selectedSlot][9], valueX, entryY, 20, 0xffff00);
                entryY += lineHeight();
                final int _rightX = 200;
                drawLabeledValue(g, _rightX, entryY, uiMessages[29], entries[selectedSlot][10]);
                // The claim prompt appears only on the first tab, and only for rows whose column 2
                // is 1.
                if (itemIndex == 0) {
                    switch (entries[selectedSlot][2]) {
                        case 1:
                            BitmapFont.drawString(g, "按5键领取奖励", 55, 200, 0, 0xffff00);
                            break;
                        default:
                    }
                }
                drawScrollingText(g, 63, 170, 270, GameData.itemDescriptions[entries[selectedSlot][12]][1], 0);
                break;
            default:
        }
    }

    /**
     * Chooses the first visible row so the active row stays near the middle. With 10 entries and 4
     * visible, half is (4 + 1) >> 1 = 2. Index 0-1 gives 0, index 9 gives 6, and index 5 gives 5 -
     * 2 = 3.
     */
    private int scrollStartFor(int activeIndex) {
        if (entries.length <= visibleCount) {
            return 0;
        } else if (activeIndex < visibleCount + 1 >> 1) {
            return 0;
        } else if (activeIndex > entries.length - (visibleCount + 1 >> 1)) {
            return entries.length - visibleCount;
        } else {
            return activeIndex - (visibleCount >> 1);
        }
    }

    /**
     * Two passes over the table let the list be sized exactly. A filter that matches nothing
     * leaves a zero-length list, so drawEntries draws no rows and shows no scrollbar.
     */
    private void loadEntries(int typeFilter) {
        int count = 0;
        int i = 0;

        // 统计符合条件的条目数
        while (i < GameData.itemTable.length) {
            // Column 11 of an item row is the type the filter compares against.
            if (GameData.itemTable[i][11] == typeFilter) {
                count++;
            }
            i++;
        }

        // 构建列表（追加原表行号）
        entries = new short[count][];
        int entryIdx = 0;

        for (i = 0; i < GameData.itemTable.length; i++) {
            if (GameData.itemTable[i][11] == typeFilter) {
                // Each copy is one element longer than its source row so the source row number can
                // be kept at the end.
                entries[entryIdx] = new short[GameData.itemTable[i].length + 1];
                System.arraycopy(GameData.itemTable[i], 0, entries[entryIdx],
                        0, GameData.itemTable[i].length);
                entries[entryIdx][GameData.itemTable[i].length] = (short) i; // 原表行号
                entryIdx++;
            }
        }
    }

    /**
     * -1 means nothing is selected. drawEntries checks selectedSlot against -1 before reading
     * entries.
     */
    private void clearSelection() {
        cursorRow = -1;
        selectedSlot = -1;
        detailIndex = -1;
    }

    /**
     * Moves pageIndex one step at a time so the target index stays about half a page from the top.
     * With visible = 5, half is 2 and mod2 is 0. Moving forward to index 6 of 20 raises pageIndex
     * until it reaches 4. A two-row window simply puts the index on the second row.
     */
    private void scrollToIndex(int visible, int total, int index, boolean forward) {
        if (visible == 2) {
            pageIndex = index - 1;
            if (pageIndex < 0) pageIndex = 0;
        } else {
            int mod2 = (visible - 1) % 2;
            int half = visible - 1 >> 1;
            if (forward && index + half < total && index > half + mod2) {
                while (index - half - mod2 > pageIndex) {
                    pageIndex++;
                }
            }
            if (!forward && index + half + 1 + mod2 < total && index + 1 > half) {
                while (index - half < pageIndex) {
                    pageIndex--;
                }
            }
        }
    }

    /**
     * 将文本按行宽拆分为多行
     */
    private static void wrapText(char[] src, int lineWidth) {
        // The clipSize values are reset here as in setPendingText and hitTestEntries, so every new
        // text or cursor change starts from 100, 100.
        clipSize[0] = 100;
        clipSize[1] = 100;
        fontSize = 0;
        // Each line starts with two line gaps already counted, one for each side.
        int pixelSum = lineGap() << 1;
        int mod5 = 0;
        for (int i = 0; i < src.length; i++) {
            pixelSum += getFont().charWidth(src[i]);
            if (pixelSum >= lineWidth || i == src.length - 1) {
                textLines[fontSize] = new char[i - mod5];
                for (int j = 0; j < textLines[fontSize].length; j++) {
                    textLines[fontSize][j] = src[mod5 + j];
                }
                pixelSum = lineGap() << 1;
                // The character that overflowed is not copied into the finished line. It becomes
                // the first character of the next line.
                mod5 = i;
                fontSize++;
            }
        }
    }

    public static void setPendingText(String s) {
        clipSize[0] = 100;
        clipSize[1] = 100;
        Hud.pendingText = s;
    }

    private void drawGrid(Graphics g) {
        int i;
        // Menu cells fill columns of four. Column i / 4 sits 120 px apart and row i % 4 sits 36 px
        // apart, so cell 5 is at (175, 71).
        for (i = 0; i < menuItemNames.length; i++) {
            drawPanel(g, 55 + i / 4 * 120,
                    35 + i % 4 * 36, 85, 30);
            BitmapFont.drawString(g, menuItemNames[i], 65 + i / 4 * 120,
                    42 + i % 4 * 36, 0, 0xffffff);

            if (cursorRow == i && cellFocused) {
                Draw.drawOutline(g, 55 + i / 4 * 120, 35 + i % 4 * 36, 85, 30, 0x00ff00);
            }
        }
        // After the cells, the current state decides which overlay is drawn on top, if any.
        if (state == 0) return;
        if (state == 1 || state == 6) {
            GameScreen.getInstance().paintArchives(g, selectedSlot);
            return;
        }
        if (state == 2) {
            GameScreen.getInstance().paintVolume(g);
            return;
        }
        if (state == 3) {
            drawMessagePanel(g, uiMessages[63]);
            return;
        }
        if (state == 4) {
            drawMessagePanel(g, uiMessages[64]);
            return;
        }
        if (state == 5) {
            GameScreen.getInstance().paintList(g, 0);
            return;
        }
        if (state == 11) {
            GameScreen.getInstance().paintList(g, 1);
        }
        if (state != 7 && state != 8) {
            if (state == 10) {
                Draw.drawAlphaFill(g, 0, 0, getWidth(), getHeight(), 0, 0x8f);
                Draw.drawFrame(g, 20, getHeight() - lineHeight() * 3 >> 1, getWidth() - 40, lineHeight() * 3, 0xff, 1);
                BitmapFont.drawString(g, uiMessages[89], getWidth() >> 1, getHeight() + lineHeight() >> 1, 33, 0);
                drawIconButton(g, true, true);
                return;
            }
            return;
        }
        if (state == 7) {
            // A separate layout is shown once the reward has been taken, so the prompt for the
            // unmet condition does not appear again.
            if (!PurchaseScreen.purchased) {
                Draw.drawFrame(g, 10, (getHeight() >> 1) - lineHeight() * 3, getWidth() - 20, lineHeight() * 5, 0xff, 1);
                Draw.drawWrappedText(g, uiMessages[83], getWidth() >> 1, (getHeight() >> 1) - lineHeight(), 250, 33, 0xff0000);
                BitmapFont.drawWithOutline(g, uiMessages[85], getWidth() >> 1, (getHeight() >> 1) + 5, 17, 0xffffff, 0);
            } else {
                Draw.drawFrame(g, 40, getHeight() - lineHeight() * 3 >> 1, getWidth() - 80, lineHeight() * 3, 0xff, 1);
                BitmapFont.drawString(g, uiMessages[86], getWidth() >> 1, getHeight() >> 1, 33, 0xff0000);
                BitmapFont.drawWithOutline(g, uiMessages[85], getWidth() >> 1, getHeight() >> 1, 17, 0xffffff, 0);
            }
        } else if (state == 8) {
            if (!PurchaseScreen.ready) {
                Draw.drawFrame(g, 10, (getHeight() >> 1) - (lineHeight() << 2), getWidth() - 20, lineHeight() * 6, 0xff, 1);
                Draw.drawWrappedText(g, uiMessages[84], getWidth() >> 1, (getHeight() >> 1) - (lineHeight() << 1), 250, 33, 0xff0000);
                BitmapFont.drawWithOutline(g, uiMessages[85], getWidth() >> 1, (getHeight() >> 1) + 4, 17, 0xffffff, 0);
            } else {
                Draw.drawFrame(g, 40, getHeight() - lineHeight() * 3 >> 1, getWidth() - 80, lineHeight() * 3, 0xff, 1);
                BitmapFont.drawString(g, uiMessages[86], getWidth() >> 1, getHeight() >> 1, 33, 0xff0000);
                BitmapFont.drawWithOutline(g, uiMessages[85], getWidth() >> 1, getHeight() >> 1, 17, 0xffffff, 0);
            }
        }

    }

    private void handleInput4() {
        switch (state) {
            case 0:
                if (input.isPressed(196640)) {
                    switch (cursorRow) {
                        case 0: // 存档
                            // A slot whose first field is positive is taken, so the overwrite
                            // prompt (state 3) comes first. An empty slot is saved at once.
                            if (GameScreen.getInstance().archiveData[GameScreen.archiveIndex][0] > 0) {
                                state = 3;
                            } else {
                                if (GameScreen.getInstance().saveGame()) {
                                    DialogView.getInstance().showDialog((byte) 3, uiMessages[66]);
                                } else {
                                    DialogView.getInstance().showDialog((byte) 3, uiMessages[67]);
                                }
                                DialogView.getInstance().attach(input);
                            }
                            break;
                        case 1: // 读取
                            state = 1;
                            selectedSlot = 0;
                            break;
                        case 2:
                            PurchaseScreen.setMode(-9);
                            break;
                        case 3:
                            // The reward is granted once. The purchased flag blocks a repeat, and
                            // until the threshold is met state 7 shows the requirement.
                            if (PurchaseScreen.spentCount >= 8 && !PurchaseScreen.purchased) {
                                DialogView.getInstance().applyReward(-1, 11, 0, 1000);
                                DialogView.getInstance().attach(input);
                                PurchaseScreen.purchased = true;
                            } else {
                                state = 7;
                            }
                            break;
                        case 4:
                            if (PurchaseScreen.spentCount >= 15 && !PurchaseScreen.ready) {
                                // Each category's count is checked before the five items are
                                // granted, so state 9 starts only when there is room.
                                if (FieldScene.countItemsByCategory(0) <= 30
                                        && FieldScene.countItemsByCategory(1) <= 29
                                        && FieldScene.countItemsByCategory(2) <= 29) {
                                    state = 9;
                                } else {
                                    DialogView.getInstance().showDialog((byte) 3, "背包不足");
                                    DialogView.getInstance().attach(input);
                                }
                            } else {
                                state = 8;
                            }
                            break;
                        case 5:
                            state = 2;
                            break;
                        case 6:
                            state = 5;
                            GameScreen.getInstance().selectArchive(nextScreen);
                            break;
                        case 7:
                            state = 10;
                            break;
                    }
                    return;
                }
                if (input.isPressed(262144)
                        || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    clearSelection();
                    cellFocused = false;
                    dragOffset[0] = 0;
                    return;
                }
                if (input.isPressed(4100)) {
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        return;
                    }
                    break;
                }
                if (input.isPressed(8448)) {
                    cursorRow++;
                    if (cursorRow == menuItemNames.length) {
                        cursorRow = menuItemNames.length - 1;
                        return;
                    }
                    break;
                }
                if (input.isPressed(16400)) {
                    // Left and right switch between the two columns of four. Row 2 becomes 6 and
                    // row 6 becomes 2. This assumes exactly eight menu cells.
                    cursorRow = (cursorRow + 4) % 8;
                    return;
                }
                if (input.isPressed(32832)) {
                    cursorRow = (cursorRow + 4) % 8;
                    return;
                }
                break;
            case 1:
                // Key 1 on an occupied slot opens the delete confirmation (state 4).
                if (GameScreen.getInstance().archiveData[GameScreen.archiveIndex][0] > 0) {
                    if (input.isPressed(1)) {
                        state = 4;
                        return;
                    }
                }
                if (input.isPressed(196640) || input.inBottomLeftCorner()
                        || GameScreen.getInstance().selectArchive(input)) {
                    // Loading an empty slot is refused and the index returns to the previous slot.
                    if (GameScreen.getInstance().archiveData[GameScreen.archiveIndex][0] == 0) {
                        DialogView.getInstance().showDialog((byte) 3, uiMessages[65]);
                        DialogView.getInstance().attach(input);
                        GameScreen.archiveIndex = GameScreen.prevArchiveIndex;
                    } else {
                        GameScreen.needReload = true;
                        GameScreen.getInstance().saveStore.select(selectedSlot);
                        reset();
                        GameFlags.setFlag(11);
                    }
                } else if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    state = 0;
                } else if (input.isPressed(4100)) {
                    if (--GameScreen.archiveIndex < 0) {
                        GameScreen.archiveIndex = 0;
                    }
                } else if (input.isPressed(8448)) {
                    if (++GameScreen.archiveIndex == GameScreen.getInstance().archiveData.length) {
                        GameScreen.archiveIndex = GameScreen.getInstance().archiveData.length - 1;
                    }
                }
                // selectedSlot mirrors archiveIndex on every pass, so the list drawing follows
                // keyboard moves.
                selectedSlot = GameScreen.archiveIndex;
                return;
            case 2:
                if (input.isPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)
                        || input.isPressed(262144)
                        || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    state = 0;
                    return;
                }
                if (input.isPressed(16400)) {
                    GameScreen.getOverlayImage().setActive(false);
                    return;
                }
                if (input.isPressed(32832)) {
                    GameScreen.getOverlayImage().setActive(true);
                    return;
                }
                break;
            case 3:
                if (!input.isPressed(196640) && !input.wasInside(0, getHeight() - 30, 30, 30)) {
                    if (!input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30) && !input.isPressed(262144)) {
                        break;
                    }
                    state = 0;
                    return;
                }
                if (GameScreen.getInstance().saveGame()) {
                    DialogView.getInstance().showDialog((byte) 3, uiMessages[66]);
                } else {
                    DialogView.getInstance().showDialog((byte) 3, uiMessages[67]);
                }
                DialogView.getInstance().attach(input);
                state = 0;
                return;
            case 4:
                if (!input.isPressed(196640) && !input.wasInside(0, getHeight() - 30, 30, 30)) {
                    if (!input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30) && !input.isPressed(262144)) {
                        break;
                    }
                    state = 1;
                    return;
                }
                // After deleting, the slot list is shown again rather than the main menu.
                GameScreen.getInstance().deleteArchive(GameScreen.archiveIndex);
                state = 1;
                return;
            case 5:
            case 11:
                if (!input.isPressed(196640) && !input.wasInside(0, getHeight() - 30, 30, 30)
                        && !input.isPressed(262144)
                        && !input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    if (input.isPressed(8448)) {
                        // Scrolling down stops once the last page is visible. Scrolling up stops
                        // at index 0.
                        if (GameScreen.getInstance().firstVisible < GameScreen.getInstance().items.length - GameScreen.getInstance().visibleCount) {
                            GameScreen.getInstance().scrollIndex++;
                            GameScreen.getInstance().scrollStep(GameScreen.getInstance().visibleCount, GameScreen.getInstance().items.length, true);
                            return;
                        }
                    } else if (input.isPressed(4100)) {
                        if (GameScreen.getInstance().scrollIndex > 0) {
                            GameScreen.getInstance().scrollIndex--;
                            GameScreen.getInstance().scrollStep(GameScreen.getInstance().visibleCount, GameScreen.getInstance().items.length, false);
                            return;
                        }
                    } else {
                        GameScreen.getInstance().handleScroll(input);
                    }
                    return;
                }
                state = 0;
                return;
            case 6:
                if (GameScreen.getInstance().selectArchive(input)) {
                    // When saving from the slot list, the tapped slot takes over as the archive
                    // index before the occupied check.
                    GameScreen.archiveIndex = selectedSlot;
                    if (GameScreen.getInstance().archiveData[GameScreen.archiveIndex][0] > 0) {
                        state = 3;
                    } else {
                        if (GameScreen.getInstance().saveGame()) {
                            DialogView.getInstance().showDialog((byte) 3, uiMessages[66]);
                        } else {
                            DialogView.getInstance().showDialog((byte) 3, uiMessages[67]);
                        }
                        DialogView.getInstance().attach(input);
                    }
                    return;
                }
                if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    state = 0;
                    return;
                }
                break;
            case 7:
            case 8:
                if (input.isPressed(458784) || input.inFullArea()) {
                    state = 0;
                    return;
                }
                break;
            case 9:
                // One item is granted per call, so each reward dialog appears on its own.
                // cursorPos then returns to 0 for the next use.
                if (cursorPos >= itemIds.length) {
                    state = 0;
                    cursorPos = 0;
                    return;
                } else {
                    DialogView.getInstance().attach(input);
                    if (DialogView.getInstance().applyReward(-1, itemIds[cursorPos] / 100, itemIds[cursorPos] % 100, 1)) {

                        // ready is set as soon as any single grant succeeds.
                        PurchaseScreen.ready = true;
                    }
                }
                ++cursorPos;
                return;
            case 10:
                if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    state = 0;
                    return;
                } else if (input.isPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
                    Options.saveRequested = false;
                    reset();
                    // This screen and the GameScreen resources are released before GameScreen
                    // reloads its own.
                    releaseResources();

                    GameScreen.getInstance().releaseResources();
                    GameScreen.getInstance().initResources();
                    Camera.getInstance().follow(Camera.getInstance().target);
                    GameScreen.getInstance().setState((byte) 8);
                    GameScreen.getOverlayImage().play(3, 1);

                    System.gc();
                }
            default:
        }
    }

    public static void drawIconButton(Graphics g, boolean accept, boolean cancel) {
        // The image is loaded once and kept in a static field, so every Hud instance shares it.
        if (sharedImage == null) {
            sharedImage = ImageLoader.loadImage(12);
        }
        // The source image holds 25x25 icons: accept starts at x = 26 and cancel at x = 0.
        g.drawRegion(sharedImage, 26, 0, 25, 25, 0, 0, getHeight(), 36);
        if (cancel) {
            g.drawRegion(sharedImage, 0, 0, 25, 25, 0, getWidth(), getHeight(), 40);
        }

    }

    private boolean hitTestGrid() {
        for (int i = 0; i < FieldScene.inventorySize; i++) {
            // buttonRects holds x, y pairs for eight buttons, so inventorySize must not exceed 8.
            if (input.wasInside(buttonRects[i << 1], buttonRects[(i << 1) + 1], 20, 20)) {
                selectedSlot = i;
                return true;
            }
        }
        return false;
    }

    private boolean hitTestEntries(boolean gridMode) {
        // An itemIndex of -1 is read as the first party member. slotCoords holds six x, y pairs,
        // so the equipment count must not exceed 6.
        int count = FieldScene.equipData[FieldScene.partyOrder[itemIndex == -1 ? 0 : itemIndex]].length;
        for (int i = 0; i < count; i++) {
            if (input.wasInside(slotCoords[i << 1], slotCoords[(i << 1) + 1], 24, 23)) {
                if (gridMode) {
                    cursorRow = i;
                    return true;
                }
                // Tapping the slot that is already under the cursor opens it (state 1). A first
                // tap only moves the cursor.
                if (cursorRow == i) {
                    state = 1;
                }
                cursorRow = i;
                clipSize[0] = 100;
                clipSize[1] = 100;
                return true;
            }
        }
        return false;
    }

    /**
     * 触摸列表控件
     */
    private boolean hitTestList(String[] labels, int x, int startY) {
        for (int i = 0; i < labels.length; i++) {
            // Row i's hit box starts 2 px above startY + i * rowSpacing. With rowSpacing 20, row 2
            // spans startY + 38 to startY + 58.
            if (input.wasInside(x, startY + i * rowSpacing - 2, cellHeight, rowSpacing)) {
                cursorRow = i;
                return true;
            }
        }
        return false;
    }

    private boolean hitTestMatrix(int limit) {
        for (int i = 0; i < 16; i++) {
            // Fixed 4x4 grid with a 26 px pitch and 24x23 cells. Cell 5 is at (71, 56).
            if (input.wasInside(45 + i % 4 * 26, 30 + i / 4 * 26, 24, 23)) {
                selectedSlot = i;
                return true;
            }
        }
        return false;
    }

}
