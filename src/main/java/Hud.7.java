import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud extends BaseCanvas implements Actionable
{
    private short tabIndex = 0;
    private String message2 = "";
    private short[] itemIds = { 313, 413, 513, 613, 713 };
    /**
     * Indexed by itemIndex in state 10, so it needs one entry per grid slot (8).
     */
    private int[] expThresholds = { 100, 500, 1000, 5000, 10000, 20000, 50000, 100000 };
    private short[] attrIndices;
    private short[] pendingData;
    private short[] extraIds;
    private static Sprite[] slotSprites = null;
    private boolean dirty = false;
    private Image icon;
    private Image buttonImage;
    private Image highlightImage;
    private int itemIndex = 0;
    private int cursorRow = -1;
    private int selectedSlot = -1;
    private int detailIndex = -1;
    private int actionCursor = -1;
    private int[] dragOffset = { 0, 0 };
    private int state = 0;
    /**
     * These are column indices into gridCounts rows, not values.
     */
    private static int FIELD_START = 1;
    private static int FIELD_END = 2;
    private static int SLOT_ITEM = 7;
    /**
     * Eight rows, one per grid slot. Column 0 is the slot type, and FIELD_START, FIELD_END and
     * SLOT_ITEM index the other columns. The row width must therefore exceed SLOT_ITEM (7).
     */
    public static int[][] gridCounts = new int[8][Hud.MAX_SLOT_INDEX + 1];
    private int durationMinutes = 0;
    private String[] forgeTabs = { "\u70bc\u4e39" };
    private String[] upgradeLabel = { "\u5347\u7ea7" };
    private String[] enhanceLabel = { "\u5f3a\u5316" };
    private String[] enhanceLabels = { "\u5f3a\u5316", "\u5347\u7ea7" };
    private String[] craftLabels = { "\u70bc\u4e39", "\u70bc\u5668", "\u751f\u4ea7" };
    private String[] finishOptions = { "\u7acb\u523b\u5b8c\u6210", "\u51cf\u4e00\u5206\u949f", "\u7ec8\u6b62\u70bc\u5316" };
    private int recipeId = 0;
    private int count = 0;
    private boolean inSlotSelect = false;
    private int pageIndex = 0;
    private short[][] dataTable;
    private int rangeStart;
    private int endTick;
    
    /**
     * Draws the screen for the current state. States 0, 7, 9 and 10 share the slot grid; 7 and 10
     * add a dialog on top of it, and 6 and 8 share the option dialog. Any other state draws
     * nothing.
     */
    private void paintByState(final Graphics g) {
        switch (this.state) {
            case 0:
            case 7:
            case 9:
            case 10: {
                // 4 columns of furnace slots, 75 pixels apart
                for (int i = 0; i < Hud.gridCounts.length; ++i) {
                    final int slotType = Hud.gridCounts[i][0];
                    // Slot 5 sits in column 1 of row 1, so x = 48 + 75 = 123 and y = 78 + 75 =
                    // 153.
                    final int x = 48 + i % 4 * 75;
                    final int y = 78 + i / 4 * 75;
                    // The button backdrop is drawn only under the current slot, and only while
                    // dragOffset[0] is nonzero.
                    if (i == this.itemIndex && this.dragOffset[0] != 0) {
                        Draw.drawImage(g, this.buttonImage, 0, x, y, 3);
                    }
                    switch (slotType) {
                        case 0: {
                            g.drawRegion(this.icon, 0, 0, 47, 50, 0, x, y, 3);
                            break;
                        }
                        case 1: {
                            g.drawRegion(this.icon, 47, 0, 47, 50, 0, x, y, 3);
                            // Progress percent is FIELD_END * 100 / FIELD_START, truncated; for
                            // example 30 * 100 / 120 = 25. FIELD_START must be nonzero for type-1
                            // slots, or the integer division throws.
                            Draw.drawNumber(g, Hud.gridCounts[i][Hud.FIELD_END] * 100 / Hud.gridCounts[i][Hud.FIELD_START], x, y + 5, 3, 10);
                            g.drawRegion(Draw.digitImages[3], 80, 0, 12, 12, 0, x + 5, y + 5, 6);
                            // the frame column depends on the item category (id / 100)
                            short frame = 0;
                            // Item ids encode table and row: 813 reads GameData.records[8][13],
                            // column 19. Categories other than 0, 1, 2, 8 and 9 keep frame 0.
                            switch (Hud.gridCounts[i][Hud.SLOT_ITEM] / 100) {
                                case 0:
                                case 1:
                                case 2: {
                                    frame = GameData.records[Hud.gridCounts[i][Hud.SLOT_ITEM] / 100][Hud.gridCounts[i][Hud.SLOT_ITEM] % 100][31];
                                    break;
                                }
                                case 8: {
                                    frame = GameData.records[Hud.gridCounts[i][Hud.SLOT_ITEM] / 100][Hud.gridCounts[i][Hud.SLOT_ITEM] % 100][19];
                                    break;
                                }
                                case 9: {
                                    frame = GameData.records[Hud.gridCounts[i][Hud.SLOT_ITEM] / 100][Hud.gridCounts[i][Hud.SLOT_ITEM] % 100][3];
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // Sprites are indexed by grid slot here, so slotSprites needs at least
                            // 8 entries. State 2 also uses entry 32.
                            Hud.slotSprites[i].showFrame(g, frame, (byte)(-1), x + 3, y - 10);
                            break;
                        }
                        case 2: {
                            g.drawRegion(this.icon, 47, 0, 47, 50, 0, x, y, 3);
                            break;
                        }
                        case 3: {
                            g.drawRegion(this.icon, 47, 0, 47, 50, 0, x, y, 3);
                            g.drawRegion(this.highlightImage, 0, 26, 44, 26, 0, x, y + 5, 3);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (this.state == 7) {
                    Draw.drawOutline(g, 20, this.getHeight() - 80 >> 1, this.getWidth() - 40, 80, 255, 1);
                    TextPainter.drawString(g, this.uiMessages[87], this.getWidth() >> 1, (this.getHeight() >> 1) - (this.lineHeight() >> 1), 17, 16776960);
                }
                else if (this.state == 10) {
                    Draw.drawOutline(g, 20, this.getHeight() - 60 >> 1, this.getWidth() - 40, 80, 255, 1);
                    TextPainter.drawString(g, "\u8981\u5f00\u542f\u4e39\u7089\u5417?", this.getWidth() >> 1, (this.getHeight() >> 1) - (this.lineHeight() >> 1), 17, 16776960);
                    // The cost comes from expThresholds[itemIndex], so itemIndex must stay below
                    // 8.
                    TextPainter.drawString(g, new StringBuffer().append("\u9700\u82b1\u8d39").append(this.expThresholds[this.itemIndex]).append("\u91d1\u94b1").toString(), this.getWidth() >> 1, (this.getHeight() >> 1) + (this.lineHeight() >> 1), 17, 16776960);
                    break;
                }
                break;
            }
            case 1: {
                // Box width is the width of message 82 plus 50, centred on screen; height is four
                // text lines.
                Draw.drawOutline(g, (this.getWidth() >> 1) - (BaseCanvas.textWidth(this.uiMessages[82]) + 50 >> 1), (this.getHeight() >> 1) - (this.lineHeight() << 1), BaseCanvas.textWidth(this.uiMessages[82]) + 50, this.lineHeight() << 2, 255, 1);
                TextPainter.drawString(g, this.uiMessages[60], this.getWidth() >> 1, (this.getHeight() >> 1) - (this.lineHeight() >> 1) * 3, 17, 0);
                TextPainter.drawString(g, this.uiMessages[82], this.getWidth() >> 1, (this.getHeight() >> 1) - (this.lineHeight() >> 1), 17, 0);
                TextPainter.drawString(g, new StringBuffer().append(this.uiMessages[45]).append(this.count).toString(), this.getWidth() >> 1, (this.getHeight() >> 1) + (this.lineHeight() >> 1), 17, 0);
                break;
            }
            case 2: {
                this.drawMenuItems(g, this.craftLabels, 4, 23, this.cursorRow);
                this.drawItemGrid(g, this.endTick);
                // The cells form a 4-wide grid paged by row. pageIndex << 2 is the first cell
                // shown, and cells in [rangeStart, endTick) get the overlay frame.
                for (int i = 0; i < 16; ++i) {
                    if (i >= this.rangeStart && i < this.endTick && i >= this.pageIndex << 2) {
                        // On page 1, cell 9 is offset 5, so x = 55 + 1 * 34 = 89 and y = 45 + 1 *
                        // 34 = 79.
                        Hud.slotSprites[32].showFrame(g, (short)267, (byte)(-1), 55 + (i - (this.pageIndex << 2)) % 4 * 34, 45 + (i - (this.pageIndex << 2)) / 4 * 34);
                    }
                }
                if (this.inSlotSelect) {
                    // While inSlotSelect is set, selectedSlot must be a valid row of dataTable.
                    this.drawItemDetailsAt(g, 210, 60, this.dataTable[this.selectedSlot][1], this.attrIndices);
                    // The time line appears only for menu row 2 with a real item (not -1). Record
                    // column 2 is divided by 60 and truncated, so 150 shows 2.
                    if (this.cursorRow == 2 && this.dataTable[this.selectedSlot][1] != -1) {
                        TextPainter.drawString(g, new StringBuffer().append("\u751f\u4ea7\u65f6\u95f4:").append(GameData.records[this.dataTable[this.selectedSlot][1] / 100][this.dataTable[this.selectedSlot][1] % 100][2] / 60).append("\u5206\u949f").toString(), 200, 198, 36, 16776960);
                        break;
                    }
                }
                break;
            }
            case 3: {
                this.drawMenuItems(g, this.forgeTabs, 4, 27, 0);
                TextPainter.drawString(g, "\u9700\u6c42", 186, 47, 36, 16776960);
                TextPainter.drawString(g, "\u5df2\u6709", 250, 47, 36, 16776960);
                this.drawMaterials(g, 11);
                // recipeId is split the same way: the table is recipeId / 100 and the row is
                // recipeId % 100.
                TextPainter.drawString(g, new StringBuffer().append("\u82b1\u8d39\u91d1\u94b1:").append(GameData.records[this.recipeId / 100][this.recipeId % 100][10]).toString(), 50, 215, 36, 16776960);
                // Column 9 is shown divided by 60 here, while state 5 shows column 10 undivided.
                TextPainter.drawString(g, new StringBuffer().append("\u70bc\u5316\u65f6\u95f4:").append(GameData.records[this.recipeId / 100][this.recipeId % 100][9] / 60).append("\u5206\u949f").toString(), 180, 215, 36, 16776960);
                break;
            }
            case 4: {
                this.drawMenuItems(g, this.enhanceLabels, 4, 27, this.detailIndex);
                // detailIndex selects which preview to draw, 0 or 1; any other value shows only
                // the menu.
                if (this.detailIndex == 0) {
                    TextPainter.drawString(g, "\u5f3a\u5316\u524d:", 85, 35, 20, 65280);
                    TextPainter.drawString(g, "\u5f3a\u5316\u540e:", 200, 35, 20, 65280);
                    drawPanel(g, 95, 65, 24, 23);
                    Hud.slotSprites[this.selectedSlot].showFrame(g, this.dataTable[this.selectedSlot][3], (byte)(-1), 108, 77);
                    drawItemInfo(g, 80, 80 + BaseCanvas.lineHeight(), this.dataTable[this.selectedSlot][1], this.attrIndices, 0, 0, 95);
                    // When column 11 equals 9, message 50 replaces the "after" preview and the
                    // second panel is skipped.
                    if (this.dataTable[this.selectedSlot][11] == 9) {
                        TextPainter.drawString(g, this.uiMessages[50], 190, this.getHeight() >> 1, 36, 16711680);
                        break;
                    }
                    drawPanel(g, 210, 65, 24, 23);
                    Hud.slotSprites[this.selectedSlot].showFrame(g, this.dataTable[this.selectedSlot][3], (byte)(-1), 223, 77);
                    drawItemInfo(g, 195, 80 + BaseCanvas.lineHeight(), this.dataTable[this.selectedSlot][1], this.pendingData, 0, 1, 95);
                    break;
                }
                else if (this.detailIndex == 1) {
                    TextPainter.drawString(g, "\u5347\u7ea7\u524d:", 85, 35, 20, 65280);
                    TextPainter.drawString(g, "\u5347\u7ea7\u540e:", 200, 35, 20, 65280);
                    drawPanel(g, 95, 65, 24, 23);
                    Hud.slotSprites[this.selectedSlot].showFrame(g, this.dataTable[this.selectedSlot][3], (byte)(-1), 108, 77);
                    drawItemInfo(g, 80, 80 + BaseCanvas.lineHeight(), this.dataTable[this.selectedSlot][1], this.attrIndices, 0, 0, 95);
                    // A -1 in column 22 means there is no target item, so message 52 replaces the
                    // preview.
                    if (this.dataTable[this.selectedSlot][22] == -1) {
                        TextPainter.drawWithOutline(g, this.uiMessages[52], 190, this.getHeight() >> 1, 0, 16711680, 0);
                        break;
                    }
                    drawPanel(g, 210, 65, 24, 23);
                    Hud.slotSprites[this.selectedSlot].showFrame(g, this.extraIds[1], (byte)(-1), 223, 77);
                    // Column 22 is the item id of the result, drawn with extraIds instead of
                    // attrIndices.
                    drawItemInfo(g, 195, 80 + BaseCanvas.lineHeight(), this.dataTable[this.selectedSlot][22], this.extraIds, 0, 2, 95);
                    break;
                }
                break;
            }
            case 5: {
                if (this.detailIndex == 0) {
                    this.drawMenuItems(g, this.enhanceLabel, 4, 27, 0);
                    TextPainter.drawString(g, "\u9700\u6c42", 186, 47, 36, 16776960);
                    TextPainter.drawString(g, "\u5df2\u6709", 250, 47, 36, 16776960);
                    this.drawMaterials(g, 12);
                    TextPainter.drawString(g, new StringBuffer().append("\u82b1\u8d39\u91d1\u94b1:").append(GameData.records[this.recipeId / 100][this.recipeId % 100][11]).toString(), 50, 215, 36, 16776960);
                    TextPainter.drawString(g, new StringBuffer().append("\u70bc\u5316\u65f6\u95f4:").append(GameData.records[this.recipeId / 100][this.recipeId % 100][10]).append("\u79d2").toString(), 180, 215, 36, 16776960);
                    break;
                }
                if (this.detailIndex == 1) {
                    this.drawMenuItems(g, this.upgradeLabel, 4, 23, 0);
                    TextPainter.drawString(g, "\u9700\u6c42", 186, 47, 36, 16776960);
                    TextPainter.drawString(g, "\u5df2\u6709", 250, 47, 36, 16776960);
                    this.drawMaterials(g, 23);
                    TextPainter.drawString(g, new StringBuffer().append("\u82b1\u8d39\u91d1\u94b1:").append(GameData.records[this.recipeId / 100][this.recipeId % 100][22]).toString(), 50, 215, 36, 16776960);
                    TextPainter.drawString(g, new StringBuffer().append("\u70bc\u5316\u65f6\u95f4:").append(GameData.records[this.recipeId / 100][this.recipeId % 100][21] / 60).append("\u5206\u949f").toString(), 180, 215, 36, 16776960);
                    break;
                }
                break;
            }
            case 6:
            case 8: {
                // The screen is dimmed first so the option panels stand out over whatever was
                // drawn before.
                Draw.drawAlphaRect(g, 3355494, 0, 0, this.getWidth(), this.getHeight());
                Draw.drawOutline(g, 5, this.getHeight() / 6, this.getWidth() - 10, this.getHeight() / 3 << 1, 255, 2);
                for (int i = 0; i < this.finishOptions.length; ++i) {
                    // The three options are stacked 38 px apart around the screen centre.
                    drawPanel(g, (this.getWidth() >> 1) - 50, (this.getHeight() >> 1) - 48 + i * 38, 100, 30);
                    // The selected option is drawn in white (0xFFFFFF) and the others in black. An
                    // actionCursor of -1 leaves nothing selected.
                    TextPainter.drawString(g, this.finishOptions[i], this.getWidth() >> 1, (this.getHeight() >> 1) - 45 + i * 38, 17, (i == this.actionCursor) ? 16777215 : 0);
                    if (this.actionCursor == i) {
                        Draw.drawRect(g, (this.getWidth() >> 1) - 50, (this.getHeight() >> 1) - 48 + i * 38, 100, 30, 65280);
                    }
                    if (i == 0) {
                        // Option 0 costs durationMinutes, while option 1 always shows a fixed cost
                        // of 1 and option 2 shows no cost.
                        TextPainter.drawString(g, new StringBuffer().append("-").append(this.durationMinutes).append("\u661f\u77f3").toString(), (this.getWidth() >> 1) + 80, (this.getHeight() >> 1) - 45, 17, 16776960);
                    }
                    else if (i == 1) {
                        TextPainter.drawString(g, "-1\u661f\u77f3", (this.getWidth() >> 1) + 80, (this.getHeight() >> 1) - 45 + 38, 17, 16776960);
                    }
                }
                // State 8 draws the same options with message 90 as an extra box on top.
                if (this.state == 8) {
                    Draw.drawOutline(g, 40, this.getHeight() - this.lineHeight() * 3 >> 1, this.getWidth() - 80, this.lineHeight() * 3, 255, 1);
                    TextPainter.drawString(g, this.uiMessages[90], this.getWidth() >> 1, this.getHeight() >> 1, 33, 0);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
