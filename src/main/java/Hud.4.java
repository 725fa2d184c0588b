import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item ids in this screen are encoded as type * 100 + index; for example, 413 is type 4, entry 13.
 * Every detail drawer splits ids this way to look up GameData.itemInfo.
 */
public final class Hud extends BaseCanvas implements Actionable {
    private short tabIndex = 0;
    private boolean active = false;
    private String message2 = "";
    private short[] itemIds = {
            313, 413, 513, 613, 713
    };
    private int[] expThresholds = {100, 500, 1000, 5000, 10000, 20000, 50000, 100000};
    private byte mode = 0;
    public static int[] clipSize = new int[4];
    private short[] attrIndices; // 详情栏的显示
    private short[] pendingData; // 暂存装备
    private static Sprite[] slotSprites = null;
    private boolean dirty = false;
    private Image background2 = null;
    private Image imgBorder;
    private Image icon;
    private Image buttonImage;
    public BaseCanvas input;
    private int itemIndex = 0;
    private int cursorRow = -1;
    private int selectedSlot = -1;
    private int detailIndex = -1;
    private int rowHeight = 95;
    private int rowSpacing = 20;
    private int cellHeight = 40;
    private int[] dragOffset = {
            0, 0
    };
    private int state = 0;
    public static int[][] gridCounts = new int[8][Hud.maxSlotIndex + 1];
    private String[] enhanceLabel = {"强化"};
    private int pageIndex = 0;
    private boolean detailOpen = false;
    private short[][] dataTable;
    private int recipeCount;
    private int actionDelay;

    /**
     * Draws one shop page: a 4 x 5 grid of 20 cells, then the detail panel for the highlighted
     * cell. selectedSlot is relative to the page, so the absolute entry is selectedSlot + shopPage
     * * 20.
     */
    private void drawShopPage(Graphics g, int x, int category) {
        if (category == 0) {
            BitmapFont.drawString(g, "装 备 商 人", getCanvasWidth() >> 1, 5, 0x11, 0xFFFF00);
        } else if (category == 1) {
            BitmapFont.drawString(g, "丹 药 商 人", getCanvasWidth() >> 1, 5, 0x11, 0xFFFF00);
        } else if (category == 2) {
            BitmapFont.drawString(g, "材 料 商 人", getCanvasWidth() >> 1, 5, 0x11, 0xFFFF00);
        }

        // The outer loop runs over 4 columns and the inner over 5 rows, with 34 px between cells
        // in both directions.
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 5; row++) {
                drawPanel(g, 50 + col * 34, 40 + row * 34, 24, 23);
            }
        }

        int index;
        // Covers one page of 20 entries. Entry 27 on page 1 lands in column 27 % 4 = 3 and row (27
        // % 20) / 4 = 1.
        for (index = FieldScene.shopPage * 20; index < (FieldScene.shopPage + 1) * 20; ++index) {
            if (index == selectedSlot + FieldScene.shopPage * 20 && detailOpen) {
                Draw.drawOutline(g, 50 + index % 4 * 34, 40 + (index % 20) / 4 * 34, 24, 23, 0x00FF00);
            }

            // The last page may hold fewer than 20 entries. Cells past the category's list get
            // only the outline and no sprite.
            if (index < GameData.itemData[GameData.currentCategory].length) {
                short itemId = GameData.itemData[GameData.currentCategory][index];
                // Each of the 20 visible cells has its own sprite, indexed by position on the
                // page. The +13/+12 offsets place the frame inside the 24 x 23 cell.
                slotSprites[index % 20].showFrame(g, GameData.itemFrames[itemId / 100][itemId % 100][1], (byte) -1, 50 + 13 + index % 4 * 34, 40 + 12 + index % 20 / 4 * 34);
            }
        }

        // The absolute index is checked against dataTable before the detail panel draws.
        if (detailOpen && selectedSlot + FieldScene.shopPage * 20 < dataTable.length) {
            // The item id shown here comes from actionDelay, not from the grid entry. -1 means
            // nothing to show.
            int itemId = actionDelay;
            short[] attrs = this.attrIndices;
            if (itemId != -1) {
                int type = itemId / 100;
                int idx = itemId % 100;
                BitmapFont.drawString(g, GameData.itemInfo[type][idx][0], 192, 43, 0, 0xFFFF00);

                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                        drawLabeledValue(g, 192, 43 + BaseCanvas.getLineHeight(), "等级: ", attrs[7]);

                        // Reuses the grid loop variable. It is safe only because the grid loop has
                        // already finished.
                        for (index = 0; index < 2; ++index) {
                            // attrs holds up to two bonus stats as pairs: attrs[2 + 2k] indexes
                            // detailStatLabels and attrs[3 + 2k] is the value. A label index of -1
                            // marks an empty pair.
                            if (attrs[2 + (index << 1)] != -1) {
                                drawLabeledValue(g, 192, 43 + BaseCanvas.getLineHeight() * (index + 3), detailStatLabels[attrs[2 + (index << 1)]], attrs[3 + (index << 1)]);
                            }
                        }

                        // For types 0 to 2, enhancement sits on line 2, so the stats move down to
                        // lines 3 and 4 and the description to line 5.
                        if (type < 3) {
                            drawLabeledValue(g, 192, 43 + (BaseCanvas.getLineHeight() << 1), "强化: ", attrs[9]);
                            drawScrollingText(g, 182, 43 + BaseCanvas.getLineHeight() * 5, 130, GameData.itemInfo[type][idx][1], 3);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        drawLabeledValue(g, 192, 43 + BaseCanvas.getLineHeight(), "等级: ", attrs[7]);

                        for (index = 0; index < 2; ++index) {
                            if (attrs[2 + (index << 1)] != -1) {
                                drawLabeledValue(g, 192, 43 + BaseCanvas.getLineHeight() * (index + 2), detailStatLabels[attrs[2 + (index << 1)]], attrs[3 + (index << 1)]);
                            }
                        }

                        drawScrollingText(g, 182, 43 + (BaseCanvas.getLineHeight() << 2), 130, GameData.itemInfo[type][idx][1], 3);
                        break;
                    case 6:
                    case 7:
                        drawLabeledValue(g, 192, 43 + BaseCanvas.getLineHeight(), "等级: ", attrs[7]);

                        for (index = 0; index < 2; ++index) {
                            if (attrs[2 + (index << 1)] != -1) {
                                drawLabeledValue(g, 192, 43 + BaseCanvas.getLineHeight() * (index + 2), detailStatLabels[attrs[2 + (index << 1)]], attrs[3 + (index << 1)]);
                            }
                        }

                        drawScrollingText(g, 182, 43 + (BaseCanvas.getLineHeight() << 2), 130, GameData.itemInfo[type][idx][1], 3);
                        break;
                    case 8:
                        // The doubled attrs[0] line appears only in this dragOffset mode; for
                        // example, attrs[0] = 15 shows 30.
                        if (this.dragOffset[0] == 8) {
                            drawLabeledValue(g, 192, 43 + BaseCanvas.getLineHeight(), uiMessages[8], attrs[0] << 1);
                        }

                        Draw.drawAlphaFill(g, GameData.itemInfo[type][idx][1], 187, 43 + 2 * BaseCanvas.getLineHeight(), 125, 20, 16776960);
                        break;
                    case 9:
                        if (this.dragOffset[0] == 8) {
                            drawLabeledValue(g, 192, 43 + BaseCanvas.getLineHeight(), uiMessages[8], attrs[0] << 1);
                        }

                        Draw.drawAlphaFill(g, GameData.itemInfo[type][idx][1], 187, 43 + 2 * BaseCanvas.getLineHeight(), 125, 20, 16776960);
                }
            }
        }
    }

    /**
     * Draws the inventory grid, 4 cells per row. pageIndex scrolls by whole rows: page 2 starts at
     * entry 8.
     */
    private void drawSlotGrid(Graphics g) {
        for (int index = pageIndex << 2; index < FieldScene.inventorySize + (pageIndex << 2); ++index) {
            drawPanel(g, 90 + (index - (pageIndex << 2)) % 4 * 40,
                    170 + (index - (pageIndex << 2)) / 4 * 28, 24, 23);

            if (index == selectedSlot) {
                Draw.drawOutline(g, 90 + (index - (pageIndex << 2)) % 4 * 40,
                        170 + (index - (pageIndex << 2)) / 4 * 28, 24, 23, 0x00FF00);
            }

            // Column 1 of a dataTable row is -1 for an empty entry. Column 3 holds the sprite
            // frame.
            if (dataTable[index][1] != -1) {
                slotSprites[index - (pageIndex << 2)].showFrame(g, dataTable[index][3], (byte) -1, 90 + (index - (pageIndex << 2)) % 4 * 40 + 13,
                        170 + (index - (pageIndex << 2)) / 4 * 28 + 12);
            }
        }
    }

    /**
     * rowSpacing sets both the step between entries and the height of each bar. The selected entry
     * gets a different fill and white text.
     */
    private void drawMenuItems(Graphics g, String[] items, int x, int y, int selectedIndex) {
        for (int i = 0; i < items.length; i++) {
            if (selectedIndex == i) {
                Draw.drawAlphaRect(g, 0x578F9D, 4, y + i * rowSpacing, cellHeight - 4, rowSpacing);
                BitmapFont.drawString(g, items[i], 5, y + i * rowSpacing, 20, 0xFFFFFF);
            } else {
                Draw.drawAlphaRect(g, 0x333366, 4, y + i * rowSpacing, cellHeight - 4, rowSpacing);
                BitmapFont.drawString(g, items[i], 5, y + i * rowSpacing, 20, 0x999999);
            }
        }
    }

    private void drawArrow(Graphics g, int x, int offset) {
        g.drawRegion(imgBorder, 0, 23, 39, 23, 0, x, 2, 0);
    }

    /**
     * Types 8 and 9 have no case here and draw only the name. The text always starts at y 95.
     */
    private void drawItemDetails(Graphics g, int x, int y, int itemId, short[] attrs) {
        if (itemId == -1) {
            return;
        }
        int type = itemId / 100;
        int idx = itemId % 100;
        BitmapFont.drawString(g, GameData.itemInfo[type][idx][0], x, 95, 0, 0xFFFF00);

        int line;
        switch (type) {
            case 0:
            case 1:
            case 2:
                drawLabeledValue(g, x, 95 + BaseCanvas.getLineHeight(), "等级: ", attrs[7]);

                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, 95 + BaseCanvas.getLineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
                drawLabeledValue(g, x, 95 + BaseCanvas.getLineHeight(), "等级: ", attrs[7]);
                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, 95 + BaseCanvas.getLineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }
                break;
            case 6:
            case 7:
                drawLabeledValue(g, x, 95 + BaseCanvas.getLineHeight(), "等级: ", attrs[7]);
                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, 95 + BaseCanvas.getLineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }
        }
    }

    /**
     * Same layout as the shop panel but placed at (x, y). For types 0 to 2 the lines are: name,
     * level, enhancement, two stats, description.
     */
    private void drawItemDetailsAt(Graphics g, int x, int y, int itemId, short[] attrs) {
        if (itemId == -1) {
            return;
        }
        int type = itemId / 100;
        int idx = itemId % 100;

        int line;
        BitmapFont.drawString(g, GameData.itemInfo[type][idx][0], x, y, 0, 0xFFFF00);
        switch (type) {
            case 0:
            case 1:
            case 2:
                drawLabeledValue(g, x, y + BaseCanvas.getLineHeight(), "等级: ", attrs[7]);

                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, y + BaseCanvas.getLineHeight() * (line + 3), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }

                if (type < 3) {
                    drawLabeledValue(g, x, y + (BaseCanvas.getLineHeight() << 1), "强化: ", attrs[9]);
                    drawScrollingText(g, x - 15, y + BaseCanvas.getLineHeight() * 5, 120, GameData.itemInfo[type][idx][1], 3);
                }
                break;
            case 3:
            case 4:
            case 5:
                drawLabeledValue(g, x, y + BaseCanvas.getLineHeight(), "等级: ", attrs[7]);

                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, y + BaseCanvas.getLineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }

                drawScrollingText(g, x - 15, y + (BaseCanvas.getLineHeight() << 2), 120, GameData.itemInfo[type][idx][1], 3);
                break;
            case 6:
            case 7:
                drawLabeledValue(g, x, y + BaseCanvas.getLineHeight(), "等级: ", attrs[7]);

                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, y + BaseCanvas.getLineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }

                drawScrollingText(g, x - 15, y + (BaseCanvas.getLineHeight() << 2), 120, GameData.itemInfo[type][idx][1], 3);
                break;
            case 8:
                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + BaseCanvas.getLineHeight(), uiMessages[8], attrs[0] << 1);
                }

                Draw.drawAlphaFill(g, GameData.itemInfo[type][idx][1], x - 5, y + 3 * BaseCanvas.getLineHeight(), 110, 36, 16776960);
                break;
            case 9:
                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + BaseCanvas.getLineHeight(), uiMessages[8], attrs[0] << 1);
                }

                Draw.drawAlphaFill(g, GameData.itemInfo[type][idx][1], x - 5, y + 3 * BaseCanvas.getLineHeight(), 110, 36, 16776960);
        }
    }

    /**
     * Returns how many lines were used, so the caller can stack content below. Type 0 with the
     * doubled-value line uses 7, without it 6; type 9 uses 1 or 2 plus the name line.
     */
    private int drawItemInfo(Graphics g, int x, int y, int itemId, short[] attrs, int lineHeight, int scrollSpeed, int heightLimit) {
        if (itemId == -1) {
            return 0;
        }

        int type = itemId / 100;
        int idx = itemId % 100;
        BitmapFont.drawString(g, GameData.itemInfo[type][idx][0], x, y, 0, 0xFFFF00);

        int line = 0;
        int i;
        String desc;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (type <= 7) {
                    drawLabeledValue(g, x, y + BaseCanvas.getLineHeight(), uiMessages[4], attrs[7]);
                }

                for (i = 0; i < 2; i++) {
                    if (attrs[2 + (i << 1)] != -1) {
                        drawLabeledValue(g, x, y + BaseCanvas.getLineHeight() * (i + 2), detailStatLabels[attrs[2 + (i << 1)]], attrs[3 + (i << 1)]);
                    }
                }

                if (type < 3) {
                    // In Java, -1 % 100 is still -1, so an unset attrs[6] of -1 keeps linkedId at
                    // -1 and skips the name lookup.
                    int linkedId = attrs[6] % 100;
                    drawLabeledValue(g, x, y + (BaseCanvas.getLineHeight() << 2), uiMessages[5], attrs[9]);
                    // The linked item's name appears only at enhancement level 9. Any other level
                    // shows the fallback text.
                    if (linkedId != -1 && attrs[9] == 9) {
                        desc = uiMessages[6] + GameData.itemNames[linkedId][1];
                    } else {
                        desc = uiMessages[7];
                    }

                    // The optional line pushes the description down by one. line carries that
                    // shift into both the y position and the returned count.
                    if (this.dragOffset[0] == 8) {
                        drawLabeledValue(g, x, y + BaseCanvas.getLineHeight() * 5, uiMessages[8], attrs[0] << 1);
                        ++line;
                    }

                    drawScrollingText(g, x - 20, y + BaseCanvas.getLineHeight() * (line + 5), heightLimit, desc, scrollSpeed);
                    return line + 6;
                }

                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + (BaseCanvas.getLineHeight() << 2), uiMessages[8], attrs[0] << 1);
                    ++line;
                }

                drawScrollingText(g, x - 20, y + BaseCanvas.getLineHeight() * (line + 4), heightLimit, GameData.itemInfo[type][idx][1], scrollSpeed);
                return line + 5;
            case 8:
                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + BaseCanvas.getLineHeight(), uiMessages[8], attrs[0] << 1);
                    ++line;
                }

                drawScrollingText(g, x - 20, y + BaseCanvas.getLineHeight() * (line + 2), heightLimit, GameData.itemInfo[type][idx][1], scrollSpeed);
                return line + 3;
            case 9:
                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + BaseCanvas.getLineHeight(), uiMessages[8], attrs[0] << 1);
                    ++line;
                }

                drawScrollingText(g, x - 20, y + BaseCanvas.getLineHeight() * (line + 1), heightLimit, GameData.itemInfo[type][idx][1], scrollSpeed);
                return line + 2;
            default:
                return 0;
        }
    }

    /**
     * state 0 moves the cursor over equipment rows; state 1 browses the item list for that row.
     * Both states read input each frame.
     */
    private void handleInput() {
        switch (state) {
            case 0:
                if (!input.isKeyDown(0x30020) && !isTouchInside(0, getCanvasHeight() - 30, 30, 30)) {
                    // move the cursor over the equipment slots
                    if (input.isKeyDown(0x1004)) {
                        // Rows are laid out three wide, so up and down step by 3 and must stay
                        // within 0 .. gridRows - 1.
                        if (cursorRow - 3 >= 0) {
                            cursorRow -= 3;
                            clipSize[0] = 100;
                            // Row 0 filters the list by the current party member's id; other rows
                            // filter by cursorRow + 2. Every cursor move rebuilds the list and
                            // detail data.
                            filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                            loadDetailData();
                        }
                    } else if (input.isKeyDown(0x2100)) {
                        if (cursorRow + 3 <= FieldScene.gridRows - 1) {
                            cursorRow += 3;
                            clipSize[0] = 100;
                            filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                            loadDetailData();
                        }
                    } else if (input.isKeyDown(0x4010)) {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 0;
                        }
                        clipSize[0] = 100;
                        filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                        loadDetailData();
                    } else if (input.isKeyDown(0x8040)) {
                        cursorRow++;
                        if (cursorRow > FieldScene.gridRows - 1) {
                            cursorRow = FieldScene.gridRows - 1;
                        }
                        clipSize[0] = 100;
                        filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                        loadDetailData();
                    } else if (input.isKeyDown(0x40000) || isTouchInside(getCanvasWidth() - 30, getCanvasHeight() - 30, 30, 30)) {
                        setMenu(0);
                        clearSelection();
                    }
                } else {
                    // open the item list for the selected slot
                    filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                    // The list is refiltered before entry 0 is read, so dataTable and recipeCount
                    // match the chosen row.
                    loadDetailData();
                    selectedSlot = 0;
                    // Scrolls to the row holding the selection. The row count is recipeCount / 4 +
                    // 1; for example, 10 entries give 3 rows.
                    scrollToIndex(2, (recipeCount >> 2) + 1, selectedSlot / 4, false);
                    // The byte is 14 when the equipment row is empty (first field -1) and 6 when
                    // it is filled. The same rule repeats wherever the list selection changes.
                    startAction(0, 0, new byte[]{
                            FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                    }, dataTable[selectedSlot][1], (byte) 0);
                    // pendingData drops the first two columns of the row. Column 9 (required
                    // level) therefore becomes pendingData[7], matching the attrs[7] level slot
                    // the detail drawers read.
                    pendingData = new short[dataTable[selectedSlot].length - 2];
                    System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                    state = 1;
                }
                // This check also runs in the frame that just switched to state 1.
                if (hitTestEntries(false)) {
                    filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                    loadDetailData();
                    selectedSlot = 0;
                    scrollToIndex(2, (recipeCount >> 2) + 1, selectedSlot / 4, false);
                    return;
                }
                if (hitTestPage()) {
                    return;
                }
                break;
            case 1:
                if (hitTestEntries(false)) {
                    filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                    loadDetailData();
                    selectedSlot = 0;
                    scrollToIndex(2, (recipeCount >> 2) + 1, selectedSlot / 4, false);
                    return;
                }
                // A result of 1 selects an entry without equipping it. A result of 2 skips
                // navigation and falls through to the equip step below.
                if (hitTestGridSlot() == 1) {
                    // Touch can land on cells past the filled entries. Only indices below
                    // recipeCount have rows to copy.
                    if (selectedSlot < recipeCount) {
                        startAction(0, 0, new byte[]{
                                FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                        }, dataTable[selectedSlot][1], (byte) 0);
                        pendingData = new short[dataTable[selectedSlot].length - 2];
                        System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                        clipSize[3] = 100;
                        return;
                    }
                    break;
                }
                // The confirm key or the bottom-left touch area skips navigation and goes to
                // equipping.
                if (hitTestGridSlot() != 2 && !input.isKeyDown(0x30020) && !input.isTouchInside(0, getCanvasHeight() - 30, 30, 30)) {
                    // move the selection inside the item list
                    if (input.isKeyDown(0x4000) || input.isKeyDown(16)) {
                        selectedSlot--;
                        if (selectedSlot < 0) {
                            // Wrapping below 0 keeps the column: left from 0 gives (-1 + 8) % 4 =
                            // 3, and up from slot 2 gives (-2 + 8) % 4 = 2.
                            selectedSlot = (selectedSlot + 8) % 4;
                        }
                        scrollToIndex(2, (recipeCount >> 2) + 1, selectedSlot / 4, false);
                        if (selectedSlot < recipeCount && dataTable[selectedSlot][1] != -1) {
                            startAction(0, 0, new byte[]{
                                    FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                            }, dataTable[selectedSlot][1], (byte) 0);
                            pendingData = new short[dataTable[selectedSlot].length - 2];
                            System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                            return;
                        }
                    } else if (input.isKeyDown(0x8000) || input.isKeyDown(64)) {
                        selectedSlot++;
                        // Moving right wraps after 16 entries back to 0, whatever recipeCount is.
                        if (selectedSlot > 15) {
                            selectedSlot = 0;
                        }
                        scrollToIndex(2, (recipeCount >> 2) + 1, selectedSlot / 4, true);
                        // Moving onto an empty or out-of-range cell changes only the highlight.
                        // pendingData keeps the last valid item.
                        if (selectedSlot < recipeCount && dataTable[selectedSlot][1] != -1) {
                            startAction(0, 0, new byte[]{
                                    FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                            }, dataTable[selectedSlot][1], (byte) 0);
                            pendingData = new short[dataTable[selectedSlot].length - 2];
                            System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                            return;
                        }
                    } else if (input.isKeyDown(0x1004) || input.isTouchInside(370, 210, 38, 35)) {
                        selectedSlot -= 4;
                        if (selectedSlot < 0) {
                            selectedSlot = (selectedSlot + 8) % 4;
                        }
                        scrollToIndex(2, (recipeCount >> 2) + 1, selectedSlot / 4, false);
                        if (selectedSlot < recipeCount && dataTable[selectedSlot][1] != -1) {
                            startAction(0, 0, new byte[]{
                                    FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                            }, dataTable[selectedSlot][1], (byte) 0);
                            pendingData = new short[dataTable[selectedSlot].length - 2];
                            System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                            return;
                        }
                    } else if (input.isKeyDown(0x2100) || input.isTouchInside(370, 275, 38, 35)) {
                        selectedSlot += 4;
                        // Down may reach one row past the last full row: with 10 entries the limit
                        // is 8 + 4 = 12. Higher indices step back.
                        if (selectedSlot > (recipeCount >> 2 << 2) + 4) {
                            selectedSlot -= 4;
                        }
                        scrollToIndex(2, (recipeCount >> 2) + 1, selectedSlot / 4, true);
                        if (selectedSlot < recipeCount && dataTable[selectedSlot][1] != -1) {
                            startAction(0, 0, new byte[]{
                                    FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                            }, dataTable[selectedSlot][1], (byte) 0);
                            pendingData = new short[dataTable[selectedSlot].length - 2];
                            System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                            clipSize[3] = 100;
                            return;
                        }
                    } else if (input.isKeyDown(0x40000) || input.isTouchInside(getCanvasWidth() - 30, getCanvasHeight() - 30, 30, 30)) {
                        state = 0;
                        return;
                    } else if (hitTestPage()) {
                        setMenu(0);
                        clearSelection();
                    }
                    break;
                }

                // equip the selected item
                if (dataTable[selectedSlot][1] == -1) {
                    // Empty entries cannot be equipped.
                    return;
                }
                // Column 9 of the row is the required level. A member below it gets a message and
                // nothing changes.
                if (FieldScene.levels[FieldScene.partyOrder[itemIndex]] < dataTable[selectedSlot][9]) {
                    DialogView.getInstance().showDialog((byte) 3, uiMessages[9]);
                    DialogView.getInstance().attach(input);
                    return;
                }

                // The message must be chosen before equipItem, because it depends on whether the
                // row was empty beforehand.
                if (FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1) {
                    DialogView.getInstance().showDialog((byte) 3, "装备成功");
                } else {
                    DialogView.getInstance().showDialog((byte) 3, "更换成功");
                }

                DialogView.getInstance().attach(input);
                FieldScene.equipItem(FieldScene.partyOrder[itemIndex], dataTable[selectedSlot]);
                // Equipping changes the list, so it is refiltered before returning to row
                // navigation.
                filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                loadDetailData();
                state = 0;
                return;
            default:
                break;
        }
    }
}
