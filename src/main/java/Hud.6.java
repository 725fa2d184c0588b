import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud extends BaseCanvas implements Actionable {
    private short tabIndex = 0;
    private String message = "";
    private String message2 = "";
    private int[] expThresholds = new int[]{100, 500, 1000, 5000, 10000, 20000, 50000, 100000};
    private short[] attrIndices;
    private short[] pendingData;
    private static Sprite[] slotSprites = null;
    private static Sprite[] backupSlots;
    /**
     * Fourteen entries, matching the % 14 wrap used for star slots.
     */
    private static Sprite[] equipSlots = new Sprite[14];
    private boolean inDetailView = false;
    private int scrollOffset = 0;
    private int detailCount = 0;
    private int detailGap = 0;
    private boolean dirty = false;
    private int quantity = 0;
    private int frame = 0;
    private int actionType = 0;
    private int cursorY;
    private Image emptySlotImage;
    private Image arrowImage;
    private Image frameImage;
    private Image icon;
    private static Image sharedImage;
    private int animFrame;
    private int itemIndex = 0;
    private int cursorRow = -1;
    private int selectedSlot = -1;
    private int detailIndex = -1;
    private int actionCursor = -1;
    private static String[] elementNames = new String[]{"天涯", "惜雨", "婉青"};
    private int state = 0;
    /**
     * Four x,y pairs. Pair i is read at i << 1 and (i << 1) + 1.
     */
    private int[] arrowBounds = new int[]{100, 170, 140, 170, 180, 170, 220, 170};
    /**
     * One row of line colours per gauge. Each row's length sets that bar's height in pixels.
     */
    public static int[][] barColors = new int[][]{
        {16746638, 13242124},
        {10471679, 4822783},
        {16770920, 16763392}
    };
    private int focusIndex = 0;
    private boolean isPaused = false;
    private boolean busy = false;
    private boolean canUpgrade = false;
    private boolean canFeed = false;
    private int costAmount = 0;
    private static int SLOT_WIDTH = 60;
    private int pageIndex = 0;
    private short[][] entryTable;
    private int entryCount;

    private void drawMainPanel(Graphics g) {
        // Wraps the selection into 0..13 to match the 14 entries of equipSlots, so the unselected
        // value -1 shows slot 13 and 15 shows slot 1.
        int slot = (14 + selectedSlot) % 14;
        switch (state) {
            case 0:
                drawTabs(g, 0);
                // The arrow panels show for members and the upgrade entry (lastMemberIndex + 1),
                // but not for the feed entry.
                if (itemIndex <= GameState.lastMemberIndex + 1) {
                    for (int i = 0; i < 4; i++) {
                        drawPanel(g, arrowBounds[i << 1], arrowBounds[(i << 1) + 1], 24, 23);
                    }
                }
                // itemIndex up to lastMemberIndex is a party member. The next two values are the
                // upgrade and feed entries handled below.
                if (itemIndex <= GameState.lastMemberIndex) {
                    backupSlots[itemIndex].showFrame(g, (short) GameState.memberIds[itemIndex], (byte) -1, 66, 33);
                    if (GameState.equippedStars[GameState.memberIds[itemIndex]] != -1) {
                        equipSlots[GameState.equippedStars[GameState.memberIds[itemIndex]]].showFrame(g, (short) 0, (byte) -1, 186, 158);
                        drawStarCard(g, GameState.equippedStars[GameState.memberIds[itemIndex]], (BaseCanvas.screenWidth() >> 1) - 10, BaseCanvas.fontHeight() << 1);
                        slotSprites[32].showFrame(g, (short) 267, (byte) -1, 186, 145);
                    } else {
                        BitmapFont.drawString(g, "未装备星宿", 166, 95, 0, 16776960);
                    }
                    drawActionButtons(g);
                    if (GameState.equippedStars[GameState.memberIds[itemIndex]] != -1) {
                        BitmapFont.drawString(g, "按5键更换星宿", 80, 200, 0, 16776960);
                    } else {
                        BitmapFont.drawString(g, "按5键装备星宿", 80, 200, 0, 16776960);
                    }
                }
                if (itemIndex == GameState.lastMemberIndex + 1 || itemIndex == GameState.lastMemberIndex + 2) {
                    equipSlots[slot].showFrame(g, (short) 0, (byte) -1, 186, 158);
                    // Marks the shown star when any member already has it equipped.
                    for (int i = 0; i <= GameState.lastMemberIndex; i++) {
                        if (slot == GameState.equippedStars[GameState.memberIds[i]]) {
                            slotSprites[32].showFrame(g, (short) 267, (byte) -1, 186, 145);
                        }
                    }
                    if ((itemIndex == GameState.lastMemberIndex + 1 && canUpgrade) || (itemIndex == GameState.lastMemberIndex + 2 && canFeed)) {
                        // Transform 5 is TRANS_ROT90. On ticks 6 to 9 of every 10 both arrows
                        // shift 4 pixels outward, which makes them bob.
                        g.drawRegion(arrowImage, 19, 0, 19, 17, 5, 207 + (Clock.ticks % 10 > 5 ? 4 : 0), 134, 0);
                        g.drawRegion(arrowImage, 0, 0, 19, 17, 5, 130 + (arrowImage.getWidth() >> 1) - (Clock.ticks % 10 > 5 ? 4 : 0), 134, 0);
                    }
                    drawStarCard(g, selectedSlot % 14, (BaseCanvas.screenWidth() >> 1) - 10, BaseCanvas.fontHeight() << 1);
                }
                // These entries return early, so the break below is reached only by members.
                if (itemIndex == GameState.lastMemberIndex + 1) {
                    if (canUpgrade) {
                        BitmapFont.drawString(g, "按5键升级星宿", 67, 200, 0, 16776960);
                        return;
                    }
                    BitmapFont.drawString(g, "按5键选择星宿", 67, 200, 0, 16776960);
                    return;
                }
                if (itemIndex == GameState.lastMemberIndex + 2) {
                    BitmapFont.drawString(g, "状态好的星宿容易在战斗中自动触发.", 52, 175, 0, 16776960);
                    if (canFeed) {
                        BitmapFont.drawString(g, "按5键喂养星宿", 67, 200, 0, 16776960);
                        return;
                    }
                    BitmapFont.drawString(g, "按5键选择星宿", 67, 200, 0, 16776960);
                    return;
                }
                break;
            case 1:
            case 5:
                drawTabs(g, 1);
                if (actionCursor == 0) {
                    backupSlots[itemIndex].showFrame(g, (short) GameState.memberIds[itemIndex], (byte) -1, 66, 33);
                    equipSlots[slot].showFrame(g, (short) 0, (byte) -1, 186, 158);
                    for (int i = 0; i <= GameState.lastMemberIndex; i++) {
                        if (slot == GameState.equippedStars[GameState.memberIds[i]]) {
                            slotSprites[32].showFrame(g, (short) 267, (byte) -1, 186, 145);
                        }
                    }
                    drawStarCard(g, selectedSlot % 14, (BaseCanvas.screenWidth() >> 1) - 10, BaseCanvas.fontHeight() << 1);
                    g.drawRegion(arrowImage, 19, 0, 19, 17, 5, 207 + (Clock.ticks % 10 > 5 ? 4 : 0), 134, 0);
                    g.drawRegion(arrowImage, 0, 0, 19, 17, 5, 130 + (arrowImage.getWidth() >> 1) - (Clock.ticks % 10 > 5 ? 4 : 0), 134, 0);
                    for (int i = 0; i < 4; i++) {
                        drawPanel(g, arrowBounds[i << 1], arrowBounds[(i << 1) + 1], 24, 23);
                    }
                    drawActionButtons(g);
                    if (state == 5) {
                        // Box width is the message width plus padding on both sides, centred on
                        // screen. Here costAmount indexes a member.
                        int strWidth = textWidth(new StringBuffer().append(uiMessages[31]).append(GameState.memberNames[GameState.memberIds[costAmount]]).append(uiMessages[32]).toString()) + (textPadding() << 1);
                        Draw.drawFrame(g, screenWidth() - strWidth >> 1, screenHeight() - fontHeight() * 3 >> 1, strWidth, fontHeight() * 3, 255, 1);
                        BitmapFont.drawString(g, new StringBuffer().append(uiMessages[31]).append(GameState.memberNames[GameState.memberIds[costAmount]]).append(uiMessages[32]).toString(), screenWidth() >> 1, screenHeight() >> 1, 33, 0);
                        BitmapFont.drawString(g, uiMessages[33], screenWidth() >> 1, screenHeight() >> 1, 17, 0);
                    }
                } else if (actionCursor == 1) {
                    // Shows three rows of four cells starting at pageIndex, 36 pixels apart. The %
                    // 4 never changes a row offset of 0 to 2.
                    for (int row = pageIndex; row < pageIndex + 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            drawPanel(g, 104 + col * 36, 35 + (row - pageIndex) % 4 * 36, 24, 23);
                            // A cell is highlighted only while busy. selectedSlot is row * 4 +
                            // col, so 6 is row 1, column 2.
                            if (row == selectedSlot / 4 && selectedSlot % 4 == col && busy) {
                                Draw.drawOutline(g, 104 + col * 36, 35 + (row - pageIndex) % 4 * 36, 24, 23, 65280);
                            }
                            // Columns 5 to 8 of starInfo hold the mantra ids shown in the grid.
                            slotSprites[row - pageIndex].showFrame(g, GameData.mantraInfo[GameData.starInfo[row][col + 5]][2], (byte) -1, 117 + col * 36, 47 + (row - pageIndex) % 4 * 36);
                            // State 1 draws a marker. State 0 draws the empty image unless bonus
                            // 43 is nonzero for this member. Other states draw nothing over the
                            // icon.
                            if (ItemStorage.mantraStates[row][col + 0] == 1) {
                                slotSprites[32].showFrame(g, (short) 267, (byte) -1, 110 + col * 36, 40 + (row - pageIndex) % 4 * 36);
                            } else if (ItemStorage.mantraStates[row][col + 0] == 0) {
                                PlayerInfo.getInstance();
                                if (PlayerInfo.sumItemBonus(GameState.memberIds[itemIndex], 43) == 0) {
                                    Draw.drawImage(g, emptySlotImage, 0, 104 + col * 36, 35 + (row - pageIndex) % 4 * 36, 0);
                                } else {
                                    slotSprites[32].showFrame(g, (short) 281, (byte) -1, 110 + col * 36, 52 + (row - pageIndex) % 4 * 36);
                                }
                            }
                        }
                    }
                    // Passes 0 when nothing is selected so the bar position stays valid.
                    Draw.drawScrollBar(g, 283, 35, 95, 56, selectedSlot == -1 ? 0 : selectedSlot);
                    for (int i = 0; i < 4; i++) {
                        drawPanel(g, arrowBounds[i << 1], arrowBounds[(i << 1) + 1], 24, 23);
                    }
                    drawActionButtons(g);
                    if (!busy) {
                        BitmapFont.drawString(g, "按5键调整星宿真言", 67, 200, 0, 16776960);
                    } else if (!message2.equals("")) {
                        drawScrollingText(g, 45, 140, 240, new StringBuffer().append(message2).append(":").append(message).toString(), 3);
                    } else {
                        drawScrollingText(g, 45, 140, 240, message, 3);
                    }
                }
                break;
            case 2:
                Draw.drawAlphaRect(g, 3355494, 0, 0, screenWidth(), screenHeight());
                // Height screenHeight / 3 * 2 starting at one sixth leaves equal margins above and
                // below.
                Draw.drawFrame(g, 5, screenHeight() / 6, screenWidth() - 10, screenHeight() / 3 << 1, 255, 2);
                drawPanel(g, (screenWidth() >> 1) - 12, screenHeight() / 6 + 10, 24, 23);
                // Item codes are category * 100 + index, so 203 reads category 2, item 3.
                slotSprites[getLevelForSlot(selectedSlot) / 100].showFrame(g, GameData.itemInfo[getLevelForSlot(selectedSlot) / 100][getLevelForSlot(selectedSlot) % 100][1], (byte) -1, (screenWidth() >> 1) + 1, screenHeight() / 6 + 22);
                Draw.drawNumber(g, GameState.sumItemCount(getLevelForSlot(selectedSlot), -1), (screenWidth() >> 1) + 12, screenHeight() / 6 + 33, 2, 40);
                BitmapFont.drawString(g, GameData.itemTexts[getLevelForSlot(selectedSlot) / 100][getLevelForSlot(selectedSlot) % 100][0], screenWidth() >> 1, (screenHeight() >> 1) - 12, 33, 16776960);
                Draw.drawWrappedText(g, GameData.itemTexts[getLevelForSlot(selectedSlot) / 100][getLevelForSlot(selectedSlot) % 100][1], screenWidth() >> 1, (screenHeight() >> 1) + fontHeight(), 200, 33, 16776960);
                BitmapFont.drawString(g, "是否使用?", screenWidth() >> 1, (screenHeight() >> 1) + 3 * fontHeight() + 4, 33, 16776960);
                break;
            case 3:
                Draw.drawAlphaRect(g, 3355494, 0, 0, screenWidth(), screenHeight());
                Draw.drawFrame(g, 5, screenHeight() / 6, screenWidth() - 10, screenHeight() / 3 << 1, 255, 2);
                drawPanel(g, (screenWidth() >> 1) - 12, screenHeight() / 6 + 10, 24, 23);
                slotSprites[detailIndex / 100].showFrame(g, GameData.itemInfo[detailIndex / 100][detailIndex % 100][1], (byte) -1, (screenWidth() >> 1) + 1, screenHeight() / 6 + 22);
                Draw.drawNumber(g, GameState.sumItemCount(detailIndex, -1), (screenWidth() >> 1) + 12, screenHeight() / 6 + 33, 2, 40);
                g.drawRegion(arrowImage, 0, 0, 19, 17, 5, 123 - (Clock.ticks % 10 > 5 ? 4 : 0), 52, 0);
                g.drawRegion(arrowImage, 19, 0, 19, 17, 5, 183 + (Clock.ticks % 10 > 5 ? 4 : 0), 52, 0);
                BitmapFont.drawString(g, GameData.itemTexts[detailIndex / 100][detailIndex % 100][0], screenWidth() >> 1, (screenHeight() >> 1) - 12, 33, 16776960);
                Draw.drawWrappedText(g, GameData.itemTexts[detailIndex / 100][detailIndex % 100][1], screenWidth() >> 1, (screenHeight() >> 1) + fontHeight(), 200, 33, 16776960);
                BitmapFont.drawString(g, "是否使用?", screenWidth() >> 1, (screenHeight() >> 1) + 3 * fontHeight() + 4, 33, 16776960);
                break;
            case 4:
                Draw.drawAlphaRect(g, 3355494, 0, 0, screenWidth(), screenHeight());
                Draw.drawFrame(g, 5, screenHeight() / 6, screenWidth() - 10, screenHeight() / 3 << 1, 255, 2);
                Draw.drawWrappedText(g, new StringBuffer().append("没有").append(GameData.itemTexts[detailIndex / 100][detailIndex % 100][0]).append("了,是否炼丹?").toString(), screenWidth() >> 1, (screenHeight() >> 1) + fontHeight(), 150, 33, 16776960);
                break;
        }
    }

    /**
     * A star whose field 1 is 0 shows only a placeholder message and no stats.
     */
    private void drawStarCard(Graphics g, int slot, int x, int y) {
        if (GameData.starInfo[slot][1] == 0) {
            BitmapFont.drawString(g, uiMessages[14], x + (BaseCanvas.textWidth(uiMessages[14]) >> 1), y + 65, 33, 16776960);
            return;
        }
        BitmapFont.drawString(g, GameData.starNames[slot], x, y, 0, 16776960);
        drawLabeledValue(g, x, y + BaseCanvas.fontHeight(), uiMessages[0], GameData.starInfo[slot][0]);
        BitmapFont.drawString(g, uiMessages[35], x, y + 2 * BaseCanvas.fontHeight(), 0, 16776960);
        BitmapFont.drawString(g, GameData.attributeTexts[GameData.starInfo[slot][4]][0], x + BaseCanvas.textWidth(uiMessages[35]), y + 2 * BaseCanvas.fontHeight(), 0, 16776960);
        drawScrollingText(g, x, y + 3 * BaseCanvas.fontHeight(), 93, GameData.attributeTexts[GameData.starInfo[slot][4]][1], 3);
        drawLabeledValue(g, x, y + (BaseCanvas.fontHeight() << 2), uiMessages[36], ItemStorage.starPoints[slot]);
    }

    private static void drawLabeledValue(Graphics g, int x, int y, String label, int value) {
        BitmapFont.drawString(g, label, x, y, 0, 16776960);
        // A negative value leaves the label without a number.
        if (value >= 0) {
            BitmapFont.drawString(g, new StringBuffer().append("").append(value).toString(), x + BaseCanvas.textWidth(label), y, 20, 16776960);
        }
    }

    private void loadSelectedData() {
        // Only selectedSlot is range-checked here, not the page offset added to it.
        if (selectedSlot < 0 || selectedSlot > entryCount - 1) {
            return;
        }
        // The row is selectedSlot + currentPage * 32. Page 2, slot 3 reads row 67. The first two
        // shorts of the row are dropped.
        attrIndices = new short[entryTable[selectedSlot + (GameState.currentPage << 5)].length - 2];
        System.arraycopy(entryTable[selectedSlot + (GameState.currentPage << 5)], 2, attrIndices, 0, attrIndices.length);
    }

    public final void loadStarData() {
        // The row is selectedSlot + currentPage * 20. Past entryCount nothing is loaded and
        // attrIndices keeps its earlier contents.
        if (selectedSlot + GameState.currentPage * 20 < entryCount) {
            attrIndices = new short[entryTable[selectedSlot + GameState.currentPage * 20].length - 2];
            System.arraycopy(entryTable[selectedSlot + GameState.currentPage * 20], 2, attrIndices, 0, attrIndices.length);
        }
    }

    private void loadDetailData() {
        // Drops the first element of the member's row. cursorRow must index a row when this runs.
        attrIndices = new short[GameState.memberData[GameState.memberIds[itemIndex]][cursorRow].length - 1];
        System.arraycopy(GameState.memberData[GameState.memberIds[itemIndex]][cursorRow], 1, attrIndices, 0, attrIndices.length);
    }

    private void initSlots() {
        inDetailView = true;
        scrollOffset = 0;
        detailCount = GameState.lastMemberIndex + 1;
        // Splits the space left after the slots into n + 1 equal gaps. For a 240-pixel width and 3
        // members this is (240 - 180) / 4 = 15.
        detailGap = (screenWidth() - SLOT_WIDTH * detailCount) / (detailCount + 1);
    }

    private void drawSlots(Graphics g) {
        if (!inDetailView) {
            return;
        }
        Draw.drawAlphaRect(g, 3355494, 0, 0, screenWidth(), screenHeight());
        Draw.drawFrame(g, 5, screenHeight() / 6, screenWidth() - 10, screenHeight() / 3 << 1, 255, 2);
        for (int i = 0; i < detailCount; i++) {
            // While paused on a skill whose field 5 is 2, every member is outlined and animated.
            // Otherwise only the one at scrollOffset is.
            if (isPaused && GameData.skillInfo[focusIndex][5] == 2) {
                // The whole row width, n * 60 + (n - 1) * gap, is halved because >> binds looser
                // than + and *. Subtracting it from the centre centres the row, and each slot then
                // steps by 60 + gap.
                Draw.drawOutline(g, (screenWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (screenHeight() >> 1) - 60, SLOT_WIDTH + 1, 61, 65280);
                backupSlots[i].showFrame(g, (short) GameState.memberIds[i], (byte) -1, (screenWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (screenHeight() >> 1) - 60);
                backupSlots[i].tickAnimation();
            } else if (i == scrollOffset) {
                Draw.drawOutline(g, (screenWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (screenHeight() >> 1) - 60, SLOT_WIDTH + 1, 61, 65280);
                backupSlots[i].showFrame(g, (short) GameState.memberIds[i], (byte) -1, (screenWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (screenHeight() >> 1) - 60);
                backupSlots[i].tickAnimation();
            } else {
                backupSlots[i].showFrame(g, (short) GameState.memberIds[i], (byte) -1, (screenWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (screenHeight() >> 1) - 60);
            }
            Image frameImage = this.frameImage;
            int gx = (screenWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i + (SLOT_WIDTH >> 1);
            int y = (screenHeight() >> 1) + 10;
            byte slotType = GameState.memberIds[i];
            int zero1 = 0;
            int zero2 = 0;
            int zero3 = 0;
            int zero4 = 0;
            byte type = slotType;
            int y2 = y;
            int x = gx;
            Image img = frameImage;
            Graphics gfx = g;
            // current/max pairs for the two gauges, current clamped to max
            int[] values = new int[4];
            values[0] = GameState.currentStats[type][0];
            values[2] = GameState.currentStats[type][1];
            values[1] = GameState.maxStats[type][0];
            values[3] = GameState.maxStats[type][1];
            // Current is clamped to max so a bar never runs past the 34-pixel frame.
            if (values[0] > values[1]) values[0] = values[1];
            if (values[2] > values[3]) values[2] = values[3];
            // Anchor 17 is HCENTER|TOP, so x is the frame's centre and the bars begin 17 pixels
            // left of it.
            gfx.drawRegion(img, 0, 0, 40, 8, 0, x, y2, 17);
            for (int m = 0; m < values.length >> 1; m++) {
                for (int n = 0; n < barColors[m].length; n++) {
                    gfx.setColor(barColors[m][n]);
                    // Bar length is 34 * current / max, multiplied before dividing so small ratios
                    // survive, e.g. 50 of 200 gives 8 pixels. A max of 0 throws
                    // ArithmeticException. Gauge m starts at y2 + 1 + m * 3, one blank row after
                    // each two-colour bar.
                    gfx.drawLine(x + 3 - 20, y2 + 1 + n + m * (barColors[m].length + 1), x + 3 + 34 * values[m << 1] / values[(m << 1) + 1] - 20, y2 + 1 + n + m * (barColors[m].length + 1));
                }
            }
            int labelX = (screenWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i + 15;
            int labelY = (screenHeight() >> 1) + 20;
            byte lvType = GameState.memberIds[i];
            int labelColor = 16776960;
            byte labelType = lvType;
            int ly = labelY;
            int lx = labelX;
            Graphics gfx2 = g;
            // Member ids index a three-name table, so they must be 0 to 2 here.
            BitmapFont.drawString(g, elementNames[labelType], lx, ly, 20, 16776960);
        }
    }

    private void setSelection(int actionType, int cursorY, int quantity) {
        dirty = true;
        if (quantity != -1) {
            // Any value other than -1 is stored as 1, so quantity is only ever 1 or -1. frame
            // keeps the value as passed.
            this.quantity = 1;
        } else {
            this.quantity = quantity;
        }
        frame = quantity;
        this.actionType = actionType;
        this.cursorY = cursorY;
    }
}
