import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Party menu screen: slot grid, item lists, side tabs and action buttons.
public final class Hud extends BaseCanvas implements Actionable {

	private short tabIndex = 0;
	// hint text row
	private String message = "";
	// secondary hint text
	private String message2 = "";
	private int[] expThresholds = new int[]{100, 500, 1000, 5000, 10000, 20000,
			50000, 100000};
	public static int[] clipSize = new int[4];
	// 选中条目的数据（去掉前两项）
	private short[] attrIndices;
	// 物品属性副本，等级加一
	private short[] pendingData;
	// 关联物品的属性副本
	private short[] extraIds;
	// 基础物品ID
	private short baseItemId = 820;
	// 装备槽图标
	private static Sprite[] slotSprites = null;
	private static Sprite[] backupSlots;
	private int scrollOffset = 0;
	private int detailCount = 0;
	private int detailGap = 0;
	private boolean dirty = false;
	private int actionType = 0;
	private Image background2 = null;
	private Image icon;
	private static Image sharedImage;
	// 子菜单输入处理器
	public BaseCanvas input;
	// 单例实例
	private static Hud instance;
	private int itemIndex = 0;
	private int cursorRow = -1;
	// 当前选中格子索引
	private int selectedSlot = -1;
	// 选中详情槽位
	private int detailIndex = -1;
	private int actionCursor = -1;
	// 队员名字
	private static String[] elementNames = new String[]{"天涯", "惜雨", "婉青"};
	// row height in px
	private int rowSpacing = 20;
	// column width in px
	private int cellHeight = 40;
	private int[] dragOffset = new int[]{0, 0};
	// 子状态
	private int state = 0;
	
	private static int FIELD_NONE = 0;
	
	public static int[][] gridCounts = new int[8][maxSlotIndex + 1];
	
	// x, y of each of the four slot icons
	private int[] arrowBounds = new int[]{
			100, 170,
			140, 170,
			180, 170,
			220, 170
	};
	
	private String[] singleLabel = new String[]{"壹"};
	
	private String[] changeLabels = new String[]{"更换", "调整"};
	
	private String[] upgradeLabels = new String[]{"升级", "喂养"};
	
	private String[] forgeTabs = new String[]{"炼丹"};
	
	private String[] enhanceLabel = new String[]{"强化"};
	
	private String[] enhanceLabels = new String[]{"强化", "升级"};
	
	// action kind for each cursor row
	private int[] actionTypes = new int[]{3, 0, 4};
	
	private int focusIndex = 0;
	// 关联物品ID
	private int subItemId = 0;
	
	private int recipeId = 0;
	// 物品选择列表
	private short[][] entries;
	
	// labels shown in the side list
	private String[] listEntries;
	
	// 方案条目数
	private int countdown = 0;
	
	// 每页可见数
	private int visibleCount = 4;
	
	// 当前起始条目索引
	private int pageIndex = 0;
	
	private short[] effectIds = new short[]
			{
					804,
					805,
					806,
					807,
					820,
					821,
					822,
					823
	};
	
	// 物品数据列表
	private short[][] dataTable;
	
	// 过滤结果
	private int resultCount;
	
	private boolean busy2 = false;
	
	private byte[] actionCodes;
	
	private int actionIndex;
	
	private int actionDelay;
	
	private int[] actionParams;

	/**
	 * Columns 7 to 10 of a member's slot row are the four equipment slots, and -1 marks an empty
	 * one, so one -1 makes this false.
	 */
	public static boolean isAllSlotsFilled(int member) {
		for (int i = 0; i < 4; ++i) {
			if (Party.memberSlots[member][i + 7] == -1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The argument indexes Party.memberSlots as a member row. It fills only the first empty slot
	 * of the four and returns false when all are taken.
	 */
	private boolean fillEmptySlot(int itemId) {
        for (int index = 0; index < 4; index++) {
            if (Party.memberSlots[itemId][index + 7] == -1) {
                Party.equip(itemId, index, GameData.slotTable[selectedSlot / 4][5 + selectedSlot % 4],
						selectedSlot / 4, selectedSlot % 4);
                // Equipment kinds 27 and 28 also refresh the member after equipping.
                if (GameData.equipTable[Party.memberSlots[itemId][index + 7]][0] == 28 || GameData.equipTable[Party.memberSlots[itemId][index + 7]][0] == 27) {
                    Party.updateMember(itemId);
                }
                return true;
            }
        }
        return false;
    }

	private boolean hitTestSlot() {
        // Rows are capped at the smaller of visibleCount and the list length. Row i is 20 px apart
        // from y = 30, and the selection stored is pageIndex + i.
        for (int i = 0; i < (visibleCount > entries.length ? entries.length : visibleCount); i++) {
            if (input.isPressedIn(70, 30 + i * 20, 40, 15)) {
                selectedSlot = pageIndex + i;
                return true;
            }
        }
        return false;
    }

	private static void drawMessagePanel(Graphics g, String s)
	{
		Draw.fillTranslucentRect(g, 0, 0, getScreenWidth(), getScreenHeight(), 0, 136);
		Draw.drawBorder(g,40, (getScreenHeight() - 50)>>1, getScreenWidth()-80, 50,0xff,1);
		byte anchor = 17;
		// The shift binds after the subtraction, so the text sits at (screen height - font height)
		// / 2. The border above is centred the same way with its fixed height of 50.
		BitmapFont.drawString(g, s, getScreenWidth() >> 1, getScreenHeight() -getFontHeight()>> 1, anchor, 0);
	}

	private boolean containsId(int itemId) {
		for (int i = 0; i < effectIds.length; i++) {
			if (effectIds[i] == itemId) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAllReady() {
        // lastIndex is inclusive. All members must have value 0 at its maximum.
        for (int i = 0; i <= Party.lastIndex; i++) {
            if (Party.currentValues[Party.order[i]][0] != Party.maxValues[Party.order[i]][0]) {
                return false;
            }
        }
        return true;
    }

	private static int findAttrValue(int key) {
		for (int i = 0; i <= Party.lastIndex; ++i) {
			// prepare() is called again before every getValue. The first member in party order
			// with a nonzero value wins, and 0 means none has one.
			addTrailingSlashIfNeeded.prepare();
			if (addTrailingSlashIfNeeded.getValue(Party.order[i], key) != 0) {
				addTrailingSlashIfNeeded.prepare();
				return addTrailingSlashIfNeeded.getValue(Party.order[i], key);
			}
		}

		return 0;
	}

	private void updateSelectionText() {
        // Slot ids are row slot / 4 and column slot % 4. Item ids sit in slotTable columns 5 to 8.
        if (SlotTable.flags[selectedSlot / 4][0 + selectedSlot % 4] == 0) {
            addTrailingSlashIfNeeded.prepare();
            if (addTrailingSlashIfNeeded.getValue(Party.order[itemIndex], 43) == 0) {
                message = uiMessages[19];
                message2 = uiMessages[22];
                return;
            }
        }
        message = GameData.itemTexts[GameData.slotTable[selectedSlot / 4][5 + selectedSlot % 4]][1];
        message2 = GameData.itemTexts[GameData.slotTable[selectedSlot / 4][5 + selectedSlot % 4]][0];
    }

	private void applySelectedAction()
	{
		Party.useItem(entries[selectedSlot][10]);
		// The entry's last cell is a row index into orderTable. Column 2 is set to 2 before any
		// payment.
		GameData.orderTable[entries[selectedSlot][entries[
				selectedSlot].length - 1]][2] = 2;
		if (GameData.orderTable[entries[selectedSlot][entries[
				selectedSlot].length - 1]][3] == 3) {
			// A column 4 of -1 means gold paid from column 5. Otherwise column 4 is an item id for
			// addItem, and column 1 drops by the same amount.
			if (GameData.orderTable[entries[selectedSlot][entries[
					selectedSlot].length - 1]][4] == -1) {
				Party.addGold(-GameData.orderTable[entries[selectedSlot][entries[
						selectedSlot].length - 1]][5]);
			} else {
				Party.addItem(GameData.orderTable[entries[selectedSlot][entries[
						selectedSlot].length - 1]][4], GameData.orderTable[entries[selectedSlot][entries[
						selectedSlot].length - 1]][5], -1);
				GameData.orderTable[entries[selectedSlot][entries[
						selectedSlot].length - 1]][1] -= GameData.orderTable[entries[selectedSlot][entries[
						selectedSlot].length - 1]][5];
			}
		}
	}

	private int getTier() {
        // The checks run in order, so actionType 2 wins even when dragOffset[0] is 8.
        if (actionType == 2) {
            return 1;
        }
        if (dragOffset[0] == 8) {
            return 2;
        }
        return 3;
    }

	private boolean hitTestListItem() {
		for (int i = 0; i < countdown; ++i) {
			// Boxes are 50 x 50 at x = 145 and 60 px apart from y = 80.
			if (input.isPressedIn(145, i * 60 + 80, 50, 50)) {
				detailIndex = i;
				return true;
			}
		}
		return false;
	}

	public static boolean hasPendingSlot() {
		for (int i = 0; i < 8; i++) {
			if (gridCounts[i][0] == 3)
				return true;
		}
		return false;
	}

	// category 0..4 selects inventory items by id / 100; withParty appends the members' own items
	private int buildDisplayList(int category, boolean withParty) {
        dataTable = new short[Party.inventory.length][];
        resultCount = 0;
        for (int i = 0; i < dataTable.length; ++i) {
            dataTable[i] = new short[2];
            dataTable[i][0] = -1;
            dataTable[i][1] = -1;
            if (Party.inventory[i][1] == -1) {
                continue;
            }
            boolean matches = false;
            short itemId = Party.inventory[i][1];
            int group = category;
            short id = itemId;
            switch (group) {
                case 0:
                    group = id / 100;
                    if (group == 0 || group == 1 || group == 2) {
                        matches = true;
                    }
                    break;
                case 1:
                    group = id / 100;
                    if (group == 3 || group == 4 || group == 5) {
                        matches = true;
                    }
                    break;
                case 2:
                    group = id / 100;
                    if (group == 6 || group == 7) {
                        matches = true;
                    }
                    break;
                case 3:
                    group = id / 100;
                    if (group == 8) {
                        matches = true;
                    }
                    break;
                case 4:
                    group = id / 100;
                    if (group == 9) {
                        matches = true;
                    }
            }
            if (matches) {
                dataTable[resultCount] = new short[Party.inventory[i].length];
                System.arraycopy(Party.inventory[i], 0, dataTable[resultCount], 0,
                        dataTable[resultCount].length);
                ++resultCount;
            }
        }
        int extra = 0;
        if (withParty) {
            for (int i = 0; i <= Party.lastIndex; ++i) {
                if (Party.memberItems[Party.order[i]][0][0] != -1) {
                    dataTable[resultCount + extra] = new short[Party.memberItems[Party.order[i]][0].length];
                    System.arraycopy(Party.memberItems[Party.order[i]][0], 0,
                            dataTable[resultCount + extra], 1,
                            dataTable[resultCount].length - 1);
                    // Member items are marked with 1 in cell 0, and their data starts one cell
                    // later.
                    dataTable[resultCount + extra][0] = 1;
                    ++extra;
                }
            }
        }
        return resultCount + extra;
    }

	private int buildFilteredList(int group) {
        dataTable = new short[Party.inventory.length][];
        resultCount = 0;
        for (int i = 0; i < Party.inventory.length; ++i) {
            dataTable[i] = new short[2];
            dataTable[i][0] = -1;
            dataTable[i][1] = -1;
            // Only ids in exactly this hundreds group are kept, as id / 100 == group.
            if (Party.inventory[i][1] == -1 || Party.inventory[i][1] / 100 != group) {
                continue;
            }
            dataTable[resultCount] = new short[Party.inventory[i].length];
            System.arraycopy(Party.inventory[i], 0, dataTable[resultCount], 0,
                    dataTable[resultCount].length);
            ++resultCount;
        }
        return resultCount;
    }

	public final int buildItemList() {
        dataTable = new short[GameData.shopLists[GameData.currentShop].length][];
        resultCount = 0;
        for (int index = 0; index < dataTable.length; index++) {
            short itemId = GameData.shopLists[GameData.currentShop][index];
            // Stats are indexed by hundreds and remainder, so id 215 reads itemStats[2][15]. Each
            // row is laid out as flag 1, the id, then the stats.
            dataTable[index] = new short[GameData.itemStats[itemId / 100][itemId % 100].length + 2];
            System.arraycopy(GameData.itemStats[itemId / 100][itemId % 100], 0, dataTable[index], 2,
                    dataTable[index].length - 2);
            dataTable[index][1] = (short) itemId;
            dataTable[index][0] = 1;
            ++resultCount;
        }
        
        return resultCount;
    }
	
	// 网格命中测试：再次点中已选格子返回2，新选中返回1，未命中返回-1
	private byte hitTestGridSlot() {
        for (int i = 0; i < Party.slotCount; i++) {
            // Cells are 26 px apart in rows of four: i = 5 hits at (66, 158). The stored slot is
            // absolute, so on page 2 the same cell is slot 13.
            if (input.isPressedIn(40 + i % 4 * 26, 132 + i / 4
					* 26, 24, 23)) {
                // A second tap on the selected cell returns 2, which the caller can treat as
                // confirmation.
                if (selectedSlot == i + (pageIndex << 2)) {
                    selectedSlot = i + (pageIndex << 2);
                    return 2;
                }
                selectedSlot = i + (pageIndex << 2);
                return 1;
            }
        }
        return -1;
    }

	private void startAction(final int x, final int y, final byte[] actionCodes, final int itemId,
			final byte mode) {
		this.actionCodes = actionCodes;
		this.actionDelay = itemId;
		// The id is kept both as the delay and as the focus. Resetting actionIndex restarts the
		// code sequence.
		this.focusIndex = itemId;
		this.actionIndex = 0;
	}
	
	// 开始带参数的动作
	private void startActionWithParams(final int x, final int y, final byte[] actionCodes,
			final int[] actionParams) {
		// busy2 stays set until a tab or page hit, or performAction, clears it.
		this.busy2 = true;
		this.actionCodes = actionCodes;
		this.actionParams = actionParams;
		this.actionIndex = 0;
	}

	private void drawTabs(Graphics g,int mode) {
        if (mode == 0) {
            for (int i = 0; i < listEntries.length; ++i) {
                if (itemIndex == i) {
					Draw.fillRect(g, 5738397, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 0);
				} else {
					Draw.fillRect(g, 3355494, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 10066329);
				}
            }
        } else if (mode == 1) {
            for (int i = 0; i < listEntries.length; ++i) {
                if (actionCursor == i) {
					Draw.fillRect(g, 5738397, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 0);
				} else {
					Draw.fillRect(g, 3355494, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 10066329);
				}
            }
        } else if (mode == 2) {
            for (int i = 0; i < listEntries.length; ++i) {
                if (Party.selectedIndex == i) {
					Draw.fillRect(g, 5738397, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 0);
				} else {
					Draw.fillRect(g, 3355494, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 10066329);
				}
            }
        }
    }

	// 命中测试：侧边列表
	private boolean hitTestTab() {
        for (int i = 0; i < listEntries.length; i++) {
            // Row i is hit from y = (i + 1) * rowSpacing - 2, so row 0 starts at 18.
            if (input.isPressedIn(0, (i + 1) * rowSpacing - 2, cellHeight, rowSpacing)) {
                clipSize[0] = 100;
                clipSize[3] = 100;
                itemIndex = i;
                busy2 = false;
                return true;
            }
        }
        return false;
    }

	// 命中测试：队员列表
	private boolean hitTestPage() {
        for (int i = 0; i <= Party.lastIndex; i++) {
            if (input.isPressedIn(0, (i + 1) * rowSpacing - 2, cellHeight, rowSpacing)) {
                clipSize[0] = 100;
                clipSize[3] = 100;
                itemIndex = i;
                busy2 = false;
                return true;
            }
        }
        return false;
    }

	// 绘制四个装备槽图标
	private void drawActionButtons(Graphics g) {
        for (int i = 0; i < 4; i++) {
            // Only filled slots are drawn. Each icon is offset (13, 12) from its pair in
            // arrowBounds.
            if (Party.memberSlots[Party.order[itemIndex]][i + 7] != -1) {
                slotSprites[i].showFrame(g,
                        GameData.equipTable[Party.memberSlots[Party.order[itemIndex]][i + 7]][2],
                        (byte) -1, arrowBounds[i << 1]+13, arrowBounds[(i << 1) + 1]+12);
            }
        }
    }

	// 获取槽位等级
	private int getLevelForSlot(int slot) {
        // Slot levels of 4 or more have no item. Otherwise level 2 maps to 2 + 820 - 1 = 821.
        if (GameData.slotTable[slot][0] >= 4) {
            return -1;
        }
        return GameData.slotTable[slot][0] + baseItemId - 1;
    }

    private void performAction(int kind) {
		busy2 = false;
		// Nothing is started without a selection, or when the row's first cell is 0 or below, as
		// in the {-1, -1} placeholder rows.
		if (selectedSlot == -1 || dataTable[selectedSlot][0] <= 0)
			return;
		switch (kind) {
		case 0:
		case 1:
		case 2:
			startAction(selectedSlot % 8 < 4 ? '\u0189' : '\255', 80, new byte[]{14,13}, dataTable[selectedSlot][1], (byte) 0);
			break;
		case 3:
			// Ids in effectIds run only code 13; other ids run 8 and then 13.
			if (containsId(dataTable[selectedSlot][1])) {
				startAction(selectedSlot % 8 < 4 ? '\u0189' : '\255', 80, new byte[]{13}, dataTable[selectedSlot][1], (byte) 0);
			} else {
				startAction(selectedSlot % 8 < 4 ? '\u0189' : '\255', 80, new byte[]{8,13}, dataTable[selectedSlot][1], (byte) 0);
			}
			break;
		case 4:
			startAction(selectedSlot % 8 < 4 ? '\u0189' : '\255', 80, new byte[]{13}, dataTable[selectedSlot][1], (byte) 0);
			break;
		}
	}

    private void applyUpgrade() {
        recipeId = dataTable[selectedSlot][1];
        // An empty selection returns before clipSize[3] is reset.
        if (recipeId == -1) {
            return;
        }
        // cursorRow must be 0 to 2 here, because it indexes actionTypes.
        if (actionTypes[cursorRow] == 0) {
            short level = dataTable[selectedSlot][11];
            // Column 20 holds the linked item id, and -1 means there is none, so extraIds is
            // neither built nor used.
            subItemId = GameData.itemStats[recipeId / 100][recipeId % 100][20];
            // This drops the first two cells of the row, the flag and the item id.
            attrIndices = new short[dataTable[selectedSlot].length - 2];
            System.arraycopy(dataTable[selectedSlot], 2, attrIndices, 0,
                    attrIndices.length);
            pendingData = new short[GameData.itemStats[recipeId / 100][recipeId % 100].length];
            System.arraycopy(GameData.itemStats[recipeId / 100][recipeId % 100], 0, pendingData, 0,
                    pendingData.length);
            if (subItemId != -1) {
                extraIds = new short[GameData.itemStats[subItemId / 100][subItemId % 100].length];
                System.arraycopy(GameData.itemStats[subItemId / 100][subItemId % 100], 0, extraIds,
                        0, extraIds.length);
            }
            pendingData[9] = (short) (level + 1);
            if (subItemId != -1) {
                // The shift binds after the addition, so level 3 gives 4 for the item and (3 + 1)
                // >> 1 = 2 for the linked item.
                extraIds[9] = (short) (level + 1 >> 1);
            }
            // Each pass derives one stat pair: i = 0 writes index 3 from index 2, and i = 1 writes
            // index 5 from index 4.
            for (int i = 0; i < 2; ++i) {
                pendingData[3 + (i << 1)] = computeLevelBonus(pendingData[9],
						pendingData[2 + (i << 1)], recipeId);
                if (subItemId != -1) {
                    extraIds[3 + (i << 1)] = computeLevelBonus(extraIds[9],
                            extraIds[2 + (i << 1)], subItemId);
                }
            }
        } else if (actionTypes[cursorRow] == 3) {
            loadSelectedData();
            startAction(0, 0, new byte[]{10}, recipeId, (byte) 0);
        } else if (actionTypes[cursorRow] == 4) {
			loadSelectedData();
			startAction(0, 0, new byte[]{5}, recipeId, (byte) 3);
        }
        clipSize[3] = 100;
    }

    private boolean findUpgradingSlot() {
        for (int i = 0; i < gridCounts.length; i++) {
            // The first row marked 2 becomes itemIndex, and hasPendingSlot looks for a 3 instead.
            if (gridCounts[i][0] == 2) {
                itemIndex = i;
                return true;
            }
        }
        return false;
    }

	private static int countNonEmptyAttrs(int itemId, int offset) {
        int count = 0;
        for (int i = 0; i < 4; ++i) {
            // Four cells are read at a stride of 2, so offset 2 reads 2, 4, 6 and 8.
            if (GameData.itemStats[itemId / 100][itemId % 100][(i << 1) + offset] != -1) {
                ++count;
            }
        }
        return count;
    }

	// 设置标签
	private void setLabels(final String[] labels, final boolean withParty, final boolean withLabels) {
		if (withParty && !withLabels) {
			this.listEntries = new String[Party.lastIndex + 1];
			for (int i = 0; i <= Party.lastIndex; ++i) {
				this.listEntries[i] = Hud.elementNames[Party.order[i]];
			}
		} else if (!withParty && withLabels) {
			this.listEntries = labels;
		} else if (withParty && withLabels) {
			this.listEntries = new String[Party.lastIndex + labels.length + 1];
			// Member names come first, then exactly two labels after them.
			for (int i = 0; i <= Party.lastIndex + 2; ++i) {
				if (i <= Party.lastIndex) {
					this.listEntries[i] = Hud.elementNames[Party.order[i]];
				} else {
					this.listEntries[i] = labels[i - Party.lastIndex - 1];
				}
			}
		}
	}
}
