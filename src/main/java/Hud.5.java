import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen driven by a small state machine: 0 list, 1 equip actions, 2 upgrade, 3 feed, 4
 * confirm, 5 swap confirm.
 */
public final class Hud extends BaseCanvas implements Actionable {
    private short tabIndex = 0;
    private String message2 = "";
    private int budget = 1000;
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
    /**
     * Fourteen entries, matching the 0 to 13 wrap of selectedSlot.
     */
    private static Sprite[] equipSlots = new Sprite[14];
    private int detailCount = 0;
    private int detailGap = 0;
    private boolean dirty = false;
    private int frame = 0;
    private Image icon;
    private Image buttonImage;
    private Image highlightImage;
    public BaseCanvas input;
    private static Hud instance;
    private int animFrame;
    private int itemIndex = 0;
    private int cursorRow = -1;
    private int selectedSlot = -1;
    private int detailIndex = -1;
    private int actionCursor = -1;
    private int[] menuTabs = {0, 2, 3, 4, 5, 6, 7};
    private static String[] elementNames = {"\u5929\u6daf", "\u60dc\u96e8", "\u5a49\u9752"};
    /**
     * A quarter of the screen width less 18, so 42 on a 240-pixel screen.
     */
    private int contentWidth = (getScreenWidth() >> 2) - 18;
    private int rowHeight = 95;
    private int rowSpacing = 20;
    private int cellHeight = 40;
    private int[] dragOffset = {0, 0};
    private int state = 0;
    /**
     * Eight (x, y) pairs: two rows of four 24-pixel cells, 36 pixels apart horizontally and
     * vertically.
     */
    private int[] buttonRects = {144, 34, 180, 34, 216, 34, 252, 34, 144, 70, 180, 70, 216, 70, 252, 70};
    private int[] arrowBounds = {100, 170, 140, 170, 180, 170, 220, 170};
    private String[] changeLabels = {"\u66f4\u6362", "\u8c03\u6574"};
    private String[] upgradeLabels = {"\u5347\u7ea7", "\u5582\u517b"};
    private String[] enhanceLabels = {"\u5f3a\u5316", "\u5347\u7ea7"};
    private int recipeId = 0;
    private short[][] entries;
    private int discountPercent = 0;
    private Sprite[] bagSprites = new Sprite[8];
    private String[] listEntries;
    private boolean busy = false;
    private boolean canUpgrade = false;
    private boolean canFeed = false;
    private boolean isBusy = false;
    private int costAmount = 0;
    private int countdown = 0;
    private int pageIndex = 0;
    private static String pendingText = "";
    private boolean busy2 = false;
    private int[] actionParams;

    private void handleInput2() {
        switch (state) {
            case 0:
                if (input.isPressed(196640)) {
                    // Rows 0 through partySize are party members. partySize + 1 is the upgrade
                    // entry and partySize + 2 the feed entry.
                    if (itemIndex <= FieldScene.partySize) {
                        state = 1;
                        setLabels(changeLabels, false, true);
                        selectedSlot = 0;
                        actionCursor = 0;
                        break;
                    }

                    if (itemIndex == FieldScene.partySize + 1) {
                        // The first confirm on the upgrade entry only arms canUpgrade and returns,
                        // skipping refreshView. The second confirm acts. Moving up, down or
                        // cancelling clears the flag, so both presses must land on the same entry.
                        if (!canUpgrade) {
                            canUpgrade = true;
                            return;
                        }

                        if (GameData.slotData[selectedSlot][1] == 0) {
                            DialogView.getInstance().showDialog((byte) 3, uiMessages[14]);
                            DialogView.getInstance().attach(input);
                            break;
                        }

                        if (getLevelForSlot(selectedSlot) == -1) {
                            DialogView.getInstance().showDialog((byte) 3, uiMessages[15]);
                            DialogView.getInstance().attach(input);
                            break;
                        }

                        // The status byte is 8 when the player holds the level's item, otherwise
                        // 10.
                        startActionWithParams(
                                0,
                                0,
                                new byte[]{(byte) (FieldScene.sumItemCount(getLevelForSlot(selectedSlot), -1) > 0 ? 8 : 10)},
                                new int[]{getLevelForSlot(selectedSlot)}
                        );
                        attrIndices = new short[GameData.recipeTable[8][getLevelForSlot(selectedSlot) % 100].length];
                        System.arraycopy(GameData.recipeTable[8][getLevelForSlot(selectedSlot) % 100], 0, this.attrIndices, 0, attrIndices.length);
                        state = 2;
                        break;
                    }

                    if (itemIndex == FieldScene.partySize + 2) {
                        // Feed uses the same two-press confirm as upgrade, with canFeed as its
                        // flag.
                        if (!canFeed) {
                            canFeed = true;
                            return;
                        }

                        if (GameData.slotData[selectedSlot][1] == 0) {
                            DialogView.getInstance().showDialog((byte) 3, uiMessages[14]);
                            DialogView.getInstance().attach(input);
                            break;
                        }

                        if (ItemStorage.durability[selectedSlot] == 100) {
                            DialogView.getInstance().showDialog((byte) 3, uiMessages[16]);
                            DialogView.getInstance().attach(input);
                            break;
                        }

                        startAction(0, 0, new byte[]{8}, getLevelForSlot(selectedSlot), (byte) 2);
                        byte[] tempStatusArray = new byte[3];
                        {
                            for (int i = 0; i < tempStatusArray.length; i++) {
                                // i + baseItemId yields 820, 821 and 822, the same ids as
                                // baseItemId, helpIconId and itemIdC. This holds only while those
                                // three stay consecutive. Each status byte is 8 when the player
                                // holds at least one of that item, otherwise 10.
                                tempStatusArray[i] = (byte) (FieldScene.sumItemCount(i + baseItemId, -1) > 0 ? 8 : 10);
                            }
                        }
                        startActionWithParams(0, 0, tempStatusArray, new int[]{baseItemId, helpIconId, itemIdC});
                        // recipeTable[8] is indexed by id modulo 100, so ids 820, 821 and 822 read
                        // rows 20, 21 and 22. Each row is copied into its own array.
                        attrIndices = new short[GameData.recipeTable[8][baseItemId % 100].length];
                        System.arraycopy(GameData.recipeTable[8][baseItemId % 100], 0, this.attrIndices, 0, attrIndices.length);
                        pendingData = new short[GameData.recipeTable[8][helpIconId % 100].length];
                        System.arraycopy(GameData.recipeTable[8][helpIconId % 100], 0, this.pendingData, 0, pendingData.length);
                        extraIds = new short[GameData.recipeTable[8][itemIdC % 100].length];
                        System.arraycopy(GameData.recipeTable[8][itemIdC % 100], 0, this.extraIds, 0, extraIds.length);
                        state = 3;
                        detailIndex = baseItemId;
                        break;
                    }

                    break;
                }

                if (input.isPressed(16384) || input.isPressed(16)) {
                    if ((itemIndex == FieldScene.partySize + 1 || itemIndex == FieldScene.partySize + 2)) {
                        selectedSlot--;
                        // Outside the grid, slots wrap over 0 to 13, the 14 entries of equipSlots.
                        if (selectedSlot < 0) {
                            selectedSlot = 13;
                        }
                        // Restarts the row-3 marquee 100 pixels in from its right edge, so new
                        // text shows at once.
                        clipSize[3] = 100;
                    }
                    break;
                }

                if (input.isPressed(32768) || input.isPressed(64)) {
                    if ((itemIndex == FieldScene.partySize + 1 || itemIndex == FieldScene.partySize + 2)) {
                        selectedSlot++;
                        if (selectedSlot > 13) {
                            selectedSlot = 0;
                        }
                        clipSize[3] = 100;
                    }
                    break;
                }

                if (input.isPressed(4096) || input.isPressed(4)) {
                    itemIndex--;
                    if (itemIndex < 0) {
                        itemIndex = 0;
                    }
                    if (canUpgrade) {
                        canUpgrade = false;
                    }
                    if (canFeed) {
                        canFeed = false;
                    }
                    break;
                }

                if (input.isPressed(8192) || input.isPressed(256)) {
                    itemIndex++;
                    if (itemIndex > listEntries.length - 1) {
                        itemIndex = listEntries.length - 1;
                    }
                    if (canUpgrade) {
                        canUpgrade = false;
                    }
                    if (canFeed) {
                        canFeed = false;
                    }
                    break;
                }

                // Cancel in state 0 only clears the pending confirms and dragOffset[0]. The state
                // stays 0.
                if (input.isPressed(262144) || input.wasInside(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
                    if (canUpgrade) {
                        canUpgrade = false;
                    }
                    if (canFeed) {
                        canFeed = false;
                    }
                    dragOffset[0] = 0;
                }
                break;
            case 1:
                if (input.isPressed(16384) || input.isPressed(16)) {
                    if (actionCursor == 0) {
                        selectedSlot--;
                        if (selectedSlot < 0) {
                            selectedSlot = 13;
                        }
                        clipSize[3] = 100;
                    } else if (actionCursor == 1 && busy) {
                        selectedSlot--;
                        if (selectedSlot < 0) {
                            selectedSlot = 0;
                        }
                        clipSize[3] = 100;
                        // The list scrolls only when the new cell is in column 0.
                        if (selectedSlot % 4 == 0) {
                            scrollToIndex(3, GameData.slotData.length, selectedSlot / 4, false);
                        }
                        updateSelectionText();
                    }
                } else if (input.isPressed(32768) || input.isPressed(64)) {
                    if (actionCursor == 0) {
                        selectedSlot++;
                        if (selectedSlot > 13) {
                            selectedSlot = 0;
                        }
                        clipSize[3] = 100;
                    } else if (actionCursor == 1 && busy) {
                        selectedSlot++;
                        // Left and right in the grid clamp at the first and last cell instead of
                        // wrapping. With three rows the last cell is 11.
                        if (selectedSlot > (GameData.slotData.length << 2) - 1) {
                            selectedSlot = (GameData.slotData.length << 2) - 1;
                        }
                        clipSize[3] = 100;
                        if (selectedSlot % 4 == 0) {
                            scrollToIndex(3, GameData.slotData.length, selectedSlot / 4, true);
                        }
                        updateSelectionText();
                    }
                } else if (input.isPressed(4096) || input.isPressed(4)) {
                    if (busy) {
                        // Changing row resets cursorRow and pageIndex.
                        if (cursorRow != -1) {
                            cursorRow = -1;
                            pageIndex = 0;
                        }
                        selectedSlot -= 4;
                        if (selectedSlot < 0) {
                            selectedSlot = 0;
                        }
                        clipSize[3] = 100;
                        scrollToIndex(3, GameData.slotData.length, selectedSlot / 4, false);
                        updateSelectionText();
                    } else {
                        // Moving above the first action also leaves grid mode and resets the slot
                        // cursor.
                        actionCursor--;
                        if (actionCursor < 0) {
                            actionCursor = 0;
                            busy = false;
                            selectedSlot = 0;
                        }
                    }
                } else if (input.isPressed(8192) || input.isPressed(256)) {
                    if (busy) {
                        if (cursorRow != -1) {
                            cursorRow = -1;
                            pageIndex = 0;
                        }
                        selectedSlot += 4;
                        // A downward move past the last row is undone. With three rows (12 cells),
                        // 9 + 4 = 13 goes back to 9.
                        if (selectedSlot >= GameData.slotData.length << 2) {
                            selectedSlot -= 4;
                        }
                        clipSize[3] = 100;
                        scrollToIndex(3, GameData.slotData.length, selectedSlot / 4, true);
                        updateSelectionText();
                    } else {
                        actionCursor++;
                        if (actionCursor > listEntries.length - 1) {
                            actionCursor = listEntries.length - 1;
                            selectedSlot = 0;
                        }
                    }
                } else if (input.isPressed(196640) || wasInside(0, getScreenHeight() - 30, 30, 30)) {
                    if (actionCursor == 0) {
                        if (GameData.slotData[selectedSlot][1] == 1) {
                            if (FieldScene.equipped[FieldScene.partyOrder[itemIndex]] == -1) {
                                DialogView.getInstance().showDialog((byte) 3, uiMessages[38]);
                            } else {
                                DialogView.getInstance().showDialog((byte) 3, uiMessages[12]);
                            }
                            FieldScene.equipSlot(FieldScene.partyOrder[itemIndex], (short) selectedSlot);
                        } else if (GameData.slotData[selectedSlot][1] == 2) {
                            if (selectedSlot != FieldScene.equipped[FieldScene.partyOrder[itemIndex]]) {
                                for (int i = 0; i <= FieldScene.partySize; i++) {
                                    if (FieldScene.equipped[FieldScene.partyOrder[i]] == selectedSlot) {
                                        // costAmount is reused here as the party position of the
                                        // member already holding this slot. State 5 swaps with
                                        // that member. If no member matches, it keeps its previous
                                        // value.
                                        costAmount = i;
                                        break;
                                    }
                                }
                                state = 5;
                            } else {
                                DialogView.getInstance().showDialog((byte) 3, uiMessages[13]);
                            }
                        } else if (GameData.slotData[selectedSlot][1] == 0) {
                            DialogView.getInstance().showDialog((byte) 3, uiMessages[14]);
                        }
                        DialogView.getInstance().attach(input);
                    } else if (actionCursor == 1) {
                        // The first confirm on the second action switches to grid browsing (busy)
                        // and returns without refreshView. Later confirms act on the highlighted
                        // grid cell.
                        if (!busy) {
                            busy = true;
                            updateSelectionText();
                            return;
                        } else if (ItemStorage.slotKinds[selectedSlot / 4][0 + selectedSlot % 4] == 1) {
                            int slotMember = FieldScene.partyOrder[itemIndex];
                            short slotAttr = GameData.slotData[selectedSlot / 4][5 + selectedSlot % 4];
                            boolean isAttachedToSelectedMemberSlot = false;
                            {
                                byte copy = (byte) slotMember;
                                // Columns 7 to 10 of the member's equipSlots row hold the four
                                // bound attribute ids. A match means the cell is bound to this
                                // member, so confirming unbinds it.
                                for (int i = 0; i < 4; i++) {
                                    if (FieldScene.equipSlots[copy][i + 7] == slotAttr) {
                                        isAttachedToSelectedMemberSlot = true;
                                        break;
                                    }
                                }
                            }
                            if (isAttachedToSelectedMemberSlot) {
                                FieldScene.unbindSlot(FieldScene.partyOrder[itemIndex], FieldScene.findSlotIndex(FieldScene.partyOrder[itemIndex], GameData.slotData[selectedSlot / 4][5 + selectedSlot % 4]));
                                FieldScene.refreshStats(FieldScene.partyOrder[itemIndex]);
                                PlayerInfo.getInstance();
                                // Both ranges are recomputed after every bind change: 5 and 9 when
                                // bonus 36 is nonzero, otherwise 3 and 7.
                                if (PlayerInfo.sumItemBonus(FieldScene.partyOrder[itemIndex], 36) != 0) {
                                    FieldScene.baseRange = 5;
                                    FieldScene.expandedRange = 9;
                                } else {
                                    FieldScene.baseRange = 3;
                                    FieldScene.expandedRange = 7;
                                }
                            } else {
                                short slot = GameData.slotData[selectedSlot / 4][5 + selectedSlot % 4];
                                int matchRow = -1;
                                {
                                    // Finds the first party position whose bound ids contain this
                                    // slot. Its name is taken from elementNames, which has three
                                    // entries.
                                    search:
                                    for (int i = 0; i <= FieldScene.partySize; i++) {
                                        for (int j = 0; j < 4; j++) {
                                            if (FieldScene.equipSlots[i][j + 7] == slot) {
                                                matchRow = i;
                                                break search;
                                            }
                                        }
                                    }
                                }
                                DialogView.getInstance().showDialog((byte) 3, new StringBuffer().append(elementNames[matchRow]).append("\u5df2\u88c5\u5907").toString());
                                DialogView.getInstance().attach(input);
                            }
                        } else if (ItemStorage.slotKinds[selectedSlot / 4][0 + selectedSlot % 4] == 2) {
                            if (!isAllSlotsFilled(FieldScene.partyOrder[itemIndex])) {
                                fillEmptySlot(FieldScene.partyOrder[itemIndex]);
                                FieldScene.refreshStats(FieldScene.partyOrder[itemIndex]);
                                PlayerInfo.getInstance();
                                if (PlayerInfo.sumItemBonus(FieldScene.partyOrder[itemIndex], 36) != 0) {
                                    FieldScene.baseRange = 5;
                                    FieldScene.expandedRange = 9;
                                } else {
                                    FieldScene.baseRange = 3;
                                    FieldScene.expandedRange = 7;
                                }
                                // Bound items can change the discount, so attribute 37 is reread
                                // after filling a slot.
                                discountPercent = findAttrValue(37);
                                busy2 = false;
                            } else {
                                DialogView.getInstance().showPair(uiMessages[17], uiMessages[18]);
                                DialogView.getInstance().attach(input);
                            }
                        } else if (ItemStorage.slotKinds[selectedSlot / 4][0 + selectedSlot % 4] == 0) {
                            PlayerInfo.getInstance();
                            if (PlayerInfo.sumItemBonus(FieldScene.partyOrder[itemIndex], 43) == 0) {
                                DialogView.getInstance().showDialog((byte) 3, uiMessages[19]);
                                DialogView.getInstance().attach(input);
                            }
                        }
                    }
                } else if (input.isPressed(262144) || wasInside(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
                    if (actionCursor == 0) {
                        dragOffset[0] = 0;
                        state = 0;
                        setLabels(upgradeLabels, true, true);
                    } else if (actionCursor == 1) {
                        if (busy) {
                            selectedSlot = 0;
                            pageIndex = 0;
                            busy = false;
                        } else {
                            dragOffset[0] = 0;
                            state = 0;
                            setLabels(upgradeLabels, true, true);
                        }
                    }
                }
                break;
            case 2:
                if (input.isPressed(196640) || wasInside(0, getScreenHeight() - 30, 3, 30)) {
                    // With the item in stock it is used at once and the view returns to state 0.
                    // Otherwise state 4 opens, with isBusy marking the upgrade path.
                    if (FieldScene.sumItemCount(getLevelForSlot(selectedSlot), -1) > 0) {
                        {
                            FieldScene.getInstance().useItem(-1, getLevelForSlot(selectedSlot), selectedSlot);
                            DialogView.getInstance().showDialog((byte) 3, uiMessages[11]);
                            DialogView.getInstance().attach(input);
                            state = 0;
                        }
                    } else {
                        detailIndex = getLevelForSlot(selectedSlot);
                        state = 4;
                        isBusy = true;
                        if (canUpgrade) {
                            canUpgrade = false;
                        }
                        if (canFeed) {
                            canFeed = false;
                        }
                    }
                } else if (input.isPressed(262144) || wasInside(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
                    state = 0;
                    setLabels(upgradeLabels, true, true);
                }
                break;
            case 3:
                if (input.isPressed(131104) || wasInside(0, getScreenHeight() - 30, 3, 30)) {
                    if (FieldScene.sumItemCount(detailIndex, -1) > 0) {
                        {
                            state = 0;
                            FieldScene.getInstance().useItem(-1, detailIndex, selectedSlot);
                            DialogView.getInstance().showDialog((byte) 3, uiMessages[11]);
                            DialogView.getInstance().attach(input);
                        }
                    } else {
                        state = 4;
                        if (canUpgrade) {
                            canUpgrade = false;
                        }
                        if (canFeed) {
                            canFeed = false;
                        }
                    }
                } else if (input.isPressed(16400)) {
                    // Left and right cycle detailIndex through the three feed items, wrapping from
                    // 820 to 822 and back.
                    detailIndex--;
                    if (detailIndex < baseItemId) {
                        detailIndex = itemIdC;
                    }
                } else if (input.isPressed(32832)) {
                    detailIndex++;
                    if (detailIndex > itemIdC) {
                        detailIndex = baseItemId;
                    }
                } else if (input.isPressed(262144) || wasInside(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
                    state = 0;
                    detailIndex = 0;
                    setLabels(upgradeLabels, true, true);
                }
                break;
            case 4:
                if (input.isPressed(196640) || wasInside(0, getScreenHeight() - 30, 3, 30)) {
                    // isBusy records that state 4 was entered from the upgrade screen (state 2).
                    // In that case the recipe comes from actionParams[0]; from the feed screen
                    // (state 3) it is the chosen detailIndex.
                    if (findUpgradingSlot()) {
                        {
                            dragOffset[0] = 6;
                            state = 3;
                            if (isBusy) {
                                isBusy = false;
                                recipeId = actionParams[0];
                            } else {
                                recipeId = detailIndex;
                            }
                            cursorRow = 0;
                            animFrame = 5;
                            countdown = countNonEmptyAttrs(recipeId, 11);
                            tabIndex = 1;
                        }
                    } else {
                        DialogView.getInstance().attach(input);
                        DialogView.getInstance().showDialog((byte) 3, uiMessages[10]);
                    }
                } else if (input.isPressed(262144) || wasInside(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
                    // Cancel returns to whichever screen opened state 4, and clears isBusy on the
                    // way.
                    if (isBusy) {
                        isBusy = false;
                        state = 2;
                    } else {
                        state = 3;
                    }
                }
                break;
            case 5:
                if (input.isPressed(196640) || wasInside(0, getScreenHeight() - 30, 3, 30)) {
                    // Swaps the equipped slot between the current member and the member found at
                    // costAmount. Both confirm and cancel go back to state 1.
                    short slot = FieldScene.equipped[FieldScene.partyOrder[itemIndex]];
                    FieldScene.equipped[FieldScene.partyOrder[itemIndex]] = FieldScene.equipped[FieldScene.partyOrder[costAmount]];
                    FieldScene.equipped[FieldScene.partyOrder[costAmount]] = slot;
                    state = 1;
                } else if (input.isPressed(262144) || wasInside(getScreenWidth() - 30, getScreenHeight() - 30, 30, 30)) {
                    state = 1;
                }
                break;
            default:
                break;
        }
        refreshView();
    }

    private void paintSlots(Graphics g) {
        backupSlots[itemIndex].showFrame(g, (short) FieldScene.partyOrder[itemIndex], (byte) -1, 66, 33);
        byte member = FieldScene.partyOrder[itemIndex];
        Graphics gfx = g;
        Hud hud = this;
        for (int index = 0; index < FieldScene.inventorySize; index++) {
            // buttonRects holds (x, y) pairs read at index * 2 and index * 2 + 1. Its eight pairs,
            // like bagSprites, cap both loops at eight cells.
            drawPanel(gfx, hud.buttonRects[index << 1], hud.buttonRects[(index << 1) + 1], 24, 24);
            if (index == hud.selectedSlot) {
                Draw.drawOutline(gfx, hud.buttonRects[index << 1], hud.buttonRects[(index << 1) + 1], 24, 24, 65280);
            }
        }
        // shopItems[member] is a flat list of (id, required level) pairs. An entry is drawn only
        // once the member's level reaches the requirement. Its frame is the skill power plus 32.
        for (int index = 0; index < FieldScene.shopItems[member].length >> 1; index++) {
            if (FieldScene.shopItems[member][(index << 1) + 1] <= FieldScene.levels[member]) {
                Sprite sprite = hud.bagSprites[index];
                PlayerInfo.getInstance();
                sprite.showFrame(gfx, (short) (PlayerInfo.getSkillPower(FieldScene.shopItems[member][index << 1]) + 32), (byte) -1, hud.buttonRects[index << 1] + 1, hud.buttonRects[(index << 1) + 1] + 2);
                if (index == hud.selectedSlot) {
                    BitmapFont.drawString(gfx, new StringBuffer().append(hud.uiMessages[35]).append(GameData.itemNames[FieldScene.shopItems[member][index << 1]][0]).toString(), hud.contentWidth, hud.rowHeight + 5, 20, 16776960);
                    BitmapFont.drawString(gfx, new StringBuffer().append(hud.uiMessages[91]).append(GameData.itemStats[FieldScene.shopItems[member][index << 1]][8]).toString(), hud.contentWidth, hud.rowHeight + 5 + hud.rowSpacing, 20, 16776960);
                    BitmapFont.drawWrapped(gfx, new StringBuffer().append(hud.uiMessages[92]).append(GameData.itemNames[FieldScene.shopItems[member][index << 1]][1]).toString(), hud.contentWidth, hud.rowHeight + 5 + 2 * hud.rowSpacing, 270, 20, 16776960);
                }
            }
        }
    }

    /**
     * Draws text as a marquee in the box at x, y. clipSize[index] grows by 2 per call and the text
     * is drawn at x + width - offset, so it enters from the right and moves left. Empty text
     * returns before the counter moves.
     */
    private static void drawScrollingText(Graphics g, int x, int y, int width, String text, int index) {
        if (text.equals("")) {
            return;
        }
        clipSize[index] += 2;
        g.setClip(x, y, width, BaseCanvas.getClipHeight());
        BitmapFont.drawString(g, text, x + (width - clipSize[index]), y, 0, 16776960);
        // Resets once the offset passes width plus text width, when the text has fully left the
        // box. A 112-pixel box with 60-pixel text resets after 87 calls at 2 pixels each.
        if (width + BaseCanvas.textWidth(text) < clipSize[index]) {
            clipSize[index] = 0;
        }
        // Restores the full-screen clip so later drawing is not confined to the marquee box.
        Draw.setScreenClip(g);
    }

    /**
     * Uses a fixed box at x 102, 112 pixels wide, and the row-0 counter. The x, width and
     * highlight arguments are not read.
     */
    public static void drawScrollingMessage(Graphics g, int x, int y, int width, int highlight) {
        if (pendingText.equals("")) {
            return;
        }
        clipSize[0] += 2;
        g.setClip(102, y, 112, BaseCanvas.getClipHeight());
        BitmapFont.drawString(g, pendingText, 102 + (112 - clipSize[0]), y, 0, 16776960);
        if (112 + BaseCanvas.textWidth(pendingText) < clipSize[0]) {
            clipSize[0] = 0;
        }
        Draw.setScreenClip(g);
    }

    // A tap on one of the top tabs switches to that menu.
    private boolean handleTouch() {
        // Tab taps are ignored while dragOffset[0] is 7 outside state 0.
        if (dragOffset[0] == 7 && state != 0) {
            return false;
        }
        for (int index = 0; index < menuTabs.length; index++) {
            // Tabs split the screen width evenly with integer division and are rowSpacing (20)
            // pixels tall. Seven tabs on a 240-pixel screen are 34 pixels wide each.
            if (input.wasInside(index * (getScreenWidth() / menuTabs.length), 0, getScreenWidth() / menuTabs.length, rowSpacing)) {
                itemIndex = 0;
                animFrame = index;
                // The tab position goes to animFrame and the menu id comes from menuTabs, which
                // has no entry for 1.
                setMenu(menuTabs[animFrame]);
                return true;
            }
        }
        return false;
    }
}
