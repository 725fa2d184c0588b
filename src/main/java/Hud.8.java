import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud extends BaseCanvas implements Actionable {

  private short tabIndex = 0;
  private String text = "";
  private short[] entries = {313, 413, 513, 613, 713};
  private int[] expThresholds = {100, 500, 1000, 5000, 10000, 20000, 50000, 100000};
  private byte mode = 0;
  public static int[] clipSize = new int[4];
  private short[] attrIndices;
  private static Sprite[] slotSprites = null;
  private static Sprite[] backupSlots;
  private static Sprite[] bagSlots;
  private int frameCounter = 0;
  private int tickCount = 0;
  private boolean dirty = false;
  private int timer = 0;
  private Image icon;
  private Image buttonImage;
  private static Image sharedImage;
  public BaseCanvas input;
  private static Hud instance;
  private int animFrame;
  private int count = -1;
  private int panelX = (getWidth() >> 2) - 18;
  private int panelY = 95;
  public static int gridCounts[][] = new int[8][Hud.maxSlotIndex + 1];
  private int durationMinutes = 0;
  private String[] alchemyLabels = {"\u70bc\u4e39"};
  private String[] craftLabels = {"\u70bc\u4e39", "\u70bc\u5668", "\u751f\u4ea7"};
  private int[] actionTypes = {3, 0, 4};
  private int recipeId = 0;
  private short[][] itemTable;
  private int discountPercent = 0;
  private int goldShortfall = 0;
  private int countdown = 0;
  private boolean inSlotSelect = false;
  private int craftProgress = 0;
  private int pageIndex = 0;
  private short[][] dataTable;
  private int rewardEnd;
  private int sellItemId;

  private void handleInput3() {

    switch (state) {
    case 0: //锻造台操作
      int tempIndex = 0;
      // This hit-tests the eight cells. Cells 0 to 5 form a 3-column grid 55 px by 56 px apart,
      // and cells 6 and 7 sit 30 px either side of the screen center on the third row. The loop
      // ends with tempIndex equal to gridCounts.length only when nothing was hit.
      for (tempIndex = 0; tempIndex < gridCounts.length; tempIndex++) {
        if (tempIndex < gridCounts.length - 2) {
          if (input.wasInside(35 + tempIndex % 3 * 55, 50 + tempIndex / 3 * 56, 47, 50)) {
            itemIndex = tempIndex;
            break;
          }
        } else if (tempIndex == gridCounts.length - 2) {
          if (input.wasInside(getWidth() / 2 - 30, 50 + tempIndex / 3 * 56, 47, 50)) {
            itemIndex = gridCounts.length - 2;
            break;
          }
        } else if (tempIndex == gridCounts.length - 1) {
          if (input.wasInside(getWidth() / 2 + 30, 50 + tempIndex / 3 * 56, 47, 50)) {
            itemIndex = gridCounts.length - 1;
            break;
          }
        }
      }
      if (tempIndex == gridCounts.length && !input.isKeyPressed(196640) && !input.wasInside(0, getHeight() - 30, 30, 30)) {
        if (input.isKeyPressed(4100)) {
          // This steps between rows of the grid. Rows 0-2 and 3-5 move by 3, and row two maps 6 to
          // 3 and 7 to 5 (the reverse below), so itemIndex always stays in 0..7.
          if (itemIndex > 2 && itemIndex <= 5) {
            itemIndex -= 3;
            return;
          } else if (itemIndex == 6) {
            itemIndex = 3;
            return;
          } else if (itemIndex == 7) {
            itemIndex = 5;
            return;
          }
          return;

        } else if (input.isKeyPressed(8448)) {
          if (itemIndex <= 2) {
            itemIndex += 3;
            return;
          } else if (itemIndex == 3 || itemIndex == 4) {
            itemIndex = 6;
            return;
          } else if (itemIndex == 5) {
            itemIndex = 7;
            return;
          }
          return;

        } else if (input.isKeyPressed(16400)) {
          // Sideways moves wrap around over all SLOT_COUNT cells.
          itemIndex--;
          if (itemIndex < 0) {
            itemIndex = SLOT_COUNT - 1;
            return;
          }
          return;

        } else if (input.isKeyPressed(32832)) {
          itemIndex++;
          if (itemIndex > SLOT_COUNT - 1) {
            itemIndex = 0;
            return;
          }
          return;
        } else if (input.isKeyPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
          //返回到锻造
          state = 0;

          clearSelection();

          itemIndex = 0;

          setMenu(0);

          return;
        }
        for (tempIndex = 0; tempIndex < gridCounts.length; tempIndex++) {
          if (input.wasInside(210 + tempIndex % 4 * 110 - 37, 150 + tempIndex / 4 * 140 - 18, 74, 36)) {
            itemIndex = tempIndex;
            break;
          }
        }
        if (tempIndex == gridCounts.length) return;
        switch (gridCounts[itemIndex][0]) {
        case 1:
          // This holds the whole minutes left, plus one. 150000 ms left between FIELD_START and
          // FIELD_END gives 2 + 1 = 3, and an exact 120000 ms also gives 3.
          durationMinutes = (gridCounts[itemIndex][FIELD_END] - gridCounts[itemIndex][FIELD_START]) / 60000 + 1;
          cursorRow = 0;
          state = 4;
          break;
        default:
          break;
        }
        return;

      }
      previewShown = false;
      inSlotSelect = false;
      pageIndex = 0;
      // Field 0 of the slot picks the next screen. 0 goes to the unlock prompt (10), 1 to the
      // running-timer menu (6), 2 to the recipe list (2), and 3 to collecting the result.
      switch (gridCounts[itemIndex][0]) {
      case 0:
        state = 10;
        break;
      case 1:
        durationMinutes = (gridCounts[itemIndex][FIELD_END] - gridCounts[itemIndex][FIELD_START]) / 60000 + 1;
        cursorRow = 0;
        state = 6;
        actionCursor = 0;
        break;
      case 2:
        state = 2;
        cursorRow = 0;
        selectedSlot = 0;
        endTick = buildDisplayList(actionTypes[cursorRow], false);
        break;
      case 3:
        if (gridCounts[itemIndex][FIELD_KIND] == 1 || gridCounts[itemIndex][FIELD_KIND] == 2) {
          if (FieldScene.isInParty(gridCounts[itemIndex][FIELD_ITEM] / 100)) {
            state = 7;
          } else {
            tryCraft(gridCounts[itemIndex][FIELD_KIND], false);

          }
        } else {
          DialogView.getInstance().applyReward(-1, gridCounts[itemIndex][FIELD_ITEM] / 100, gridCounts[itemIndex][FIELD_ITEM] % 100, gridCounts[itemIndex][FIELD_COUNT]);
          setSlotState(itemIndex, 2);
        }

        DialogView.getInstance().attach(input);
        break;
      }
      return;

    case 1: // 强化材料不足
      if (input.isKeyPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        // goldShortfall pays for the missing materials. canAfford below then charges the normal
        // cost on top of it.
        if (FieldScene.addGold(-goldShortfall)) {
          // 强化

          if (actionTypes[cursorRow] == 0 && canAfford(mode == 0 ? 12 : 23)) {
            initSlot(mode == 0 ? 1 : 2, itemIndex, recipeId, dataTable[selectedSlot][11], mode == 0 ? 12 : 23);

            // List entries before rewardEnd are taken from stock with consumeItem. Entries from
            // rewardEnd up to endTick, the size built by buildDisplayList, are removed with
            // unequipSlot.
            if (selectedSlot < rewardEnd) {
              FieldScene.consumeItem(recipeId, 1, dataTable[selectedSlot][11]);
            } else if (selectedSlot < endTick) {
              FieldScene.unequipSlot(dataTable[selectedSlot][1] / 100, dataTable[selectedSlot][1], false);
            }

            deductMaterials(mode == 0 ? 12 : 23);
            state = 0;
            cursorRow = -1;
            selectedSlot = -1;
          }
          // 打造
          else if (actionTypes[cursorRow] == 3 && canAfford(11)) {
            deductMaterials(11);

            initSlot(3, itemIndex, recipeId, 0, 11);
            state = 0;
            cursorRow = -1;
            selectedSlot = -1;
          }
          return;
        }

        if (actionTypes[cursorRow] == 0) {
          state = 5;
        } else if (actionTypes[cursorRow] == 3) {
          state = 3;
        }

        PurchaseScreen.setMode(-6);

        return;
      } else if (input.isKeyPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        if (actionTypes[cursorRow] == 0) {
          state = 5;

        } else if (actionTypes[cursorRow] == 3) {

          state = 3;
        }

        goldShortfall = 0;
        return;
      }
      return;

    case 2: // 装备匹配主列表
      if (input.isKeyPressed(196640)) {
        if (!inSlotSelect) {
          inSlotSelect = true;
          selectedSlot = 0;
          loadSelectedData();

          return;
        } else if ((selectedSlot != -1 && dataTable[selectedSlot][1] != -1)) {
          loadSelectedData();

          if (cursorRow == 0) {

            state = 3;

            countdown = countNonEmptyAttrs(recipeId, 11);

          } else if (cursorRow == 1) {
            count = 0;
            state = 4;
          } else if (cursorRow == 2) {
            int ttttt = sellItemId;

            // The sell price is field 2 / 60, then reduced by discountPercent, in integer steps.
            // Field 2 = 6000 with a 20 percent discount gives 100 * 80 / 100 = 80.
            DialogView.getInstance().showPair(uiMessages[69], new StringBuffer().append(GameData.itemData[ttttt / 100][ttttt % 100][2] / 60 * (100 - discountPercent) / 100).append(uiMessages[58]).toString());
            DialogView.getInstance().attach(input);
            initSlot(0, itemIndex, ttttt, 0, 0);
            state = 0;

          }
          return;
        }
        return;
      } else if (input.isKeyPressed(16400)) { // 上移
        if (inSlotSelect) {
          // The list holds 32 entries, 4 per page over 8 pages. selectedSlot is clamped to 0..31,
          // and a page change is requested when it lands on a multiple of 4.
          selectedSlot--;
          if (selectedSlot < 0) {
            selectedSlot = 0;
          }
          Hud.clipSize[3] = 100;
          if (selectedSlot % 4 == 0) scrollPage(3, 8, selectedSlot / 4, false);
          deductMaterialsHelper();
          return;
        }
        return;
      } else if (input.isKeyPressed(32832)) { // 下移
        if (inSlotSelect) {
          selectedSlot++;
          if (selectedSlot > 31) {
            selectedSlot = 31;
          }
          Hud.clipSize[3] = 100;
          if (selectedSlot % 4 == 0) scrollPage(3, 8, selectedSlot / 4, true);
          deductMaterialsHelper();
          return;
        }
        return;
      } else if (input.isKeyPressed(4100)) {
        if (!inSlotSelect) {
          // Outside the list, this key moves across the three craftLabels rows (0..2) and rebuilds
          // the list for that row's action type.
          cursorRow--;
          if (cursorRow < 0) {
            cursorRow = 0;
          }
          endTick = buildDisplayList(actionTypes[cursorRow], actionTypes[cursorRow] == 0);

          return;
        }
        selectedSlot -= 4;
        if (selectedSlot < 0) {
          selectedSlot = 0;
        }
        Hud.clipSize[3] = 100;
        scrollPage(3, 8, selectedSlot / 4, false);
        deductMaterialsHelper();
        return;
      } else if (input.isKeyPressed(8448)) {
        if (!inSlotSelect) {
          cursorRow++;
          if (cursorRow > 2) {
            cursorRow = 2;
          }
          endTick = buildDisplayList(actionTypes[cursorRow], actionTypes[cursorRow] == 0);
          return;
        }
        selectedSlot += 4;
        // A jump past the last entry is undone, so the cursor stays on its current page.
        if (selectedSlot >= 32) {
          selectedSlot -= 4;
        }
        Hud.clipSize[3] = 100;
        scrollPage(3, 8, selectedSlot / 4, true);
        deductMaterialsHelper();
        return;

      } else if (input.isKeyPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        if (!inSlotSelect) {
          state = 0;
          cursorRow = -1; // 退出列表
        } else {
          inSlotSelect = false;
          selectedSlot = 0;
          pageIndex = 0;
        }
        return;
      } else {
        if (hitTestList(craftLabels, 4, 30)) {
          endTick = buildDisplayList(actionTypes[cursorRow], actionTypes[cursorRow] == 0);
        }
      }
      return;

    case 3:
      if (input.isKeyPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        if (hasEnoughMaterials(11)) {
          if (canAfford(11)) {
            deductMaterials(11);

            initSlot(3, itemIndex, recipeId, 0, 11);
            state = 0;
            cursorRow = -1;
            selectedSlot = -1;

          }
        } else {

          state = 1;
        }
        return;
      } else if (input.isKeyPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        switch (tabIndex) {
        case 0:
          state = 2;
          break;
        case 1:
          setMenu(3);
          state = 0;
          animFrame = 2;
          count = 0;
          tabIndex = 0;
          break;
        }
        return;
      }
      return;

    case 4:
      if (input.isKeyPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        state = 2;
        count = 0; // 回到消耗选择
        return;
      } else if (input.isKeyPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        if (count == 0) {
          // Enhancing (mode 0, material block 12) requires field 11 of the entry to be below 9.
          // Forging (mode 1, block 23) requires field 22 to be set.
          if (dataTable[selectedSlot][11] < 9) {
            mode = 0;
            state = 5; // 强化
            countdown = countNonEmptyAttrs(recipeId, 12);
          }
        } else if (count == 1) {
          if (dataTable[selectedSlot][22] != -1) {
            mode = 1;
            state = 5; // 打造
            countdown = countNonEmptyAttrs(recipeId, 23);
          }
        }
        return;
      } else if (input.isKeyPressed(4100)) { // 上方向键
        if (--count < 0) {
          count = 0;
        }
        return;
      } else if (input.isKeyPressed(8448)) { // 下箭头
        if (++count > 1) {
          count = 1;
        }
        return;
      }
      return;

    case 5:
      if (input.wasInside(0, getHeight() - 30, 30, 30) || input.isKeyPressed(196640)) {
        tabIndex = 0;
        if (hasEnoughMaterials(mode == 0 ? 12 : 23)) {
          if (canAfford(mode == 0 ? 12 : 23)) {
            // mode 0 starts slot kind 1 with block 12, and mode 1 starts kind 2 with block 23.
            // Crafting elsewhere uses kind 3 with block 11, and selling uses kind 0.
            initSlot(mode == 0 ? 1 : 2, itemIndex, recipeId, dataTable[selectedSlot][11], mode == 0 ? 12 : 23);

            if (selectedSlot < rewardEnd) {
              FieldScene.consumeItem(recipeId, 1, dataTable[selectedSlot][11]);
            } else if (selectedSlot < endTick) {
              FieldScene.unequipSlot(dataTable[selectedSlot][1] / 100, dataTable[selectedSlot][1], false);
            }

            deductMaterials(mode == 0 ? 12 : 23);
            state = 0;
            cursorRow = -1;
            selectedSlot = -1;
          }
        } else {
          state = 1;
        }

        return;
      } else if (input.isKeyPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        state = 4;
        previewShown = false;
        return;
      } else if (hitTestListItem()) {
        int nnnn = 0;
        int aaaa = 0;
        // Group 8 recipes keep their material list at field 11, and all others at the mode's
        // block. Item ids are group * 100 + index, so 813 is group 8, index 13.
        if (recipeId / 100 == 8) {
          aaaa = 11;
        } else {
          aaaa = (mode == 0 ? 12 : 23);
        }
        nnnn = GameData.itemData[recipeId / 100][recipeId % 100][(count << 1) + aaaa];
        startAction(200, 123, new byte[] {
            11, 10
        }, nnnn, (byte) 3);

        attrIndices = new short[GameData.itemData[nnnn / 100][nnnn % 100].length];
        System.arraycopy(GameData.itemData[nnnn / 100][nnnn % 100], 0, attrIndices, 0, attrIndices.length); // 浅拷贝
      }
      return;

    case 6:
      if (input.isKeyPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        // Option 0 pays durationMinutes to finish at once. Option 1 pays 1 to move FIELD_START one
        // minute (60000 ms) forward and marks the slot finished once it reaches FIELD_END. Option
        // 2 opens the confirm screen.
        if (actionCursor == 0) {
          if (FieldScene.hasEnoughMaterials(-durationMinutes)) {
            setSlotState(itemIndex, 3);
            state = 0;
          } else {
            purchasePending = true;

            PurchaseScreen.setMode(-6);

          }
          state = 0;

          return;
        } else if (actionCursor == 1) {
          if (FieldScene.hasEnoughMaterials(-1)) {
            gridCounts[itemIndex][FIELD_START] += 60000;
            if (gridCounts[itemIndex][FIELD_START] >= gridCounts[itemIndex][FIELD_END]) {
              setSlotState(itemIndex, 3);
            }
          } else {
            purchasePending = true;
            PurchaseScreen.setMode(-6);

          }
          state = 0;

          return;
        } else if (actionCursor == 2) {
          state = 8;

          return;
        }
      } else if (input.isKeyPressed(4100)) {
        if (--actionCursor < 0) {
          actionCursor = 0;
        }
        return;
      } else if (input.isKeyPressed(8448)) {
        if (++actionCursor > 2) {
          actionCursor = 2;
        }
        return;
      } else if (input.isKeyPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        state = 0;

        actionCursor = 0;
        return;
      }
      return;

    case 7:
      if (input.isKeyPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        // If the party level for the item's group is below the item's field 7, the item goes to
        // the bag. Otherwise it is equipped directly with its attributes behind a leading 1.
        if (FieldScene.levels[gridCounts[itemIndex][FIELD_ITEM] / 100] < GameData.itemData[gridCounts[itemIndex][FIELD_ITEM] / 100][gridCounts[itemIndex][FIELD_ITEM] % 100][7]) {
          if (tryCraft(gridCounts[itemIndex][FIELD_KIND], false)) {
            setSlotState(itemIndex, 2);
          }
          DialogView.getInstance().showPair(uiMessages[9], "装备已放入背包");
        } else {
          short attrs[] = buildRecipe(gridCounts[itemIndex][FIELD_KIND], false);
          short[] aEnd = new short[attrs.length + 1];
          System.arraycopy(attrs, 0, aEnd, 1, attrs.length); // 浅拷贝
          aEnd[0] = 1;
          FieldScene.equipItem(gridCounts[itemIndex][FIELD_ITEM] / 100, aEnd);
          setSlotState(itemIndex, 2);

          DialogView.getInstance().showDialog((byte) 3, uiMessages[38]);
        }
        DialogView.getInstance().attach(input);
        break;
      } else if (input.isKeyPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        if (tryCraft(gridCounts[itemIndex][FIELD_KIND], false)) {
          setSlotState(itemIndex, 2);
        }
        state = 0;
        return;
      }
      return;

    case 8:
      if (input.isKeyPressed(196640) || input.wasInside(432, 182, 56, 56)) {
        craftProgress = 0;
        state = 9;
        return;
      } else if (input.isKeyPressed(262144) || input.wasInside(590, 0, 50, 50)) {
        state = 6;
        return;
      }
      return;

    case 9:
      if (gridCounts[itemIndex][FIELD_KIND] == 0) {
        setSlotState(itemIndex, 2);

        state = 0;
        return;
      }
      DialogView.getInstance().attach(input);

      boolean candddd2 = false;
      // One material reward (id at FIELD_MATS + 2k, count at FIELD_QTYS + 2k) is granted per pass,
      // for up to 4 of them, stopping at the first -1. After that the crafted result is given and
      // the slot goes back to state 2.
      if (craftProgress < 4 && gridCounts[itemIndex][FIELD_MATS + (craftProgress << 1)] != -1) {
        DialogView.getInstance().applyReward(0, gridCounts[itemIndex][FIELD_MATS + (craftProgress << 1)] / 100, gridCounts[itemIndex][FIELD_MATS + (craftProgress << 1)] % 100, gridCounts[itemIndex][FIELD_QTYS + (craftProgress << 1)]);
        craftProgress++;

        candddd2 = true;
      }

      if (!candddd2) {
        switch (gridCounts[itemIndex][FIELD_KIND]) {
        case 1:
        case 2:
        case 3:

          tryCraft(gridCounts[itemIndex][FIELD_KIND], true);
          break;

        }
        setSlotState(itemIndex, 2);

        break;
      }
      return;

    case 10: // 升级确认
      if (input.isKeyPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        startAction(0, 0, new byte[] {
            11
        }, itemIndex, (byte) 2);
        // The slot unlocks only if the gold for its index in expThresholds can be paid. Otherwise
        // the purchase screen opens and the state is kept.
        if (FieldScene.addGold(-expThresholds[itemIndex])) {

          setSlotState(itemIndex, 2);

        } else {

          PurchaseScreen.setMode(-6);

          return;
        }
      } else if (input.isKeyPressed(262176) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
      } else return;
      break;

    default:
      return;
    }
    // Cases that end with break instead of return drop back to the grid here.
    state = 0;
  }

  // Bonus grows with the item's index and the level offset; item group 2 under op 3 grows more slowly.
  private static short computeLevelBonus(int base, int op, int slotOffset) {
    int bonus = 0;
    int step = (slotOffset % 100) * 10 + base + 1;
    switch (slotOffset / 100) {
    case 0:
      if (op == 3) {
        bonus = 12 + (step << 1) + step * step / 3;
        break;
      }
      bonus = 12 + (step << 1) + step * step / 5;
      break;
    case 1:
      if (op != 3) {
        bonus = 12 + (step << 1) + step * step / 5;
        break;
      }
      bonus = 12 + (step << 1) + step * step / 5;
      break;
    case 2:
      if (op == 3) {
        bonus = step + 12 + step * step / 5;
        break;
      }
      bonus = 12 + (step << 1) + step * step / 5;
      break;
    default:
      break;
    }
    return (short) bonus;
  }

  private int selectedSlot = -1;
  public static boolean purchasePending = false;
  private boolean previewShown = false;
  private int actionCursor = -1;
  private int endTick;
  private int cursorRow = -1;
  private int itemIndex = 0;
  private int state = 0;
  private static int FIELD_NONE = 0;
  private static int FIELD_START = 2;

  private static int FIELD_END = 1;
  private static int FIELD_ITEM = 3;
  private static int FIELD_COUNT = 4;
  private static int FIELD_KIND = 6;
  private static int FIELD_MATS = 8;
  private static int FIELD_QTYS = 9;
  private static int SLOT_COUNT = 8;
  private void drawMaterials(Graphics graphics, int slotOffset) {
    int index = 0;
    // Only the first countdown material rows are drawn, 36 px apart. The owned count turns red
    // when it is below the needed count.
    for (index = 0; index < countdown; index++) {
      if (GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] != -1) {
        short needed = GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset + 1];
        int var = FieldScene.sumItemCount(GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset], -1);

        drawPanel(graphics, 75, 55 + index * 36, 24, 23);
        slotSprites[index].showFrame(graphics, GameData.itemData[GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] / 100][GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] % 100][1], (byte) -1, 88, 67 + index * 36);
        BitmapFont.drawString(graphics, GameData.itemNames[GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] / 100][GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] % 100][0], 106, 55 + index * 36, 0, 0xFFFF00);

        BitmapFont.drawString(graphics, new StringBuffer().append("").append(needed).toString(), 200, 70 + index * 36 + (getFontHeight() >> 1), 36, 0xFFFFFF);
        BitmapFont.drawString(graphics, new StringBuffer().append("").append(var).toString(), 266, 70 + index * 36 + (getFontHeight() >> 1), 36, needed > var ? 0xFF0000 : 0x00FF00);
      }
    }
  }
  /**
   * Material pairs sit at slot + 2i (id, -1 for none) and slot + 2i + 1 (count), for i from 0 to
   * 3. On the first short material, goldShortfall is summed over every short one as field 0 of
   * that material * missing * 3. Missing 2 of a material whose field 0 is 10 adds 60.
   */
  private boolean hasEnoughMaterials(int slot) {
    goldShortfall = 0;
    for (int index = 0; index < 4; index++) {
      short byNormal = GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slot];
      if (byNormal != -1 && FieldScene.sumItemCount(byNormal, -1) < GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slot + 1]) {
        for (int var = 0; var < 4; var++) {
          short mat = GameData.itemData[recipeId / 100][recipeId % 100][(var << 1) + slot];
          if (mat != -1) {
            int need = GameData.itemData[recipeId / 100][recipeId % 100][(var << 1) + slot + 1] - FieldScene.sumItemCount(mat, -1);
            if (need > 0) {
              goldShortfall += GameData.itemData[mat / 100][mat % 100][0] * need * 3;
            }
          }
        }
        return false;
      }
    }
    return true;
  }
  /**
   * This also charges the cost stored just before the material block (slot - 1). A true result
   * means the gold is already taken, so call it only where payment is intended.
   */
  private boolean canAfford(int slot) {
    if (FieldScene.addGold(-GameData.itemData[recipeId / 100][recipeId % 100][slot - 1])) {
      return true;
    } else {
      PurchaseScreen.setMode(-6);
      return false;
    }
  }

  /**
   * Each material is taken up to its required count and never more than is owned.
   */
  private void deductMaterials(int begin) {
    for (int i = 0; i < 4; i++) {
      int var = FieldScene.sumItemCount(GameData.itemData[recipeId / 100][recipeId % 100][(i << 1) + begin], -1);

      var = var > GameData.itemData[recipeId / 100][recipeId % 100][(i << 1) + begin + 1] ? GameData.itemData[recipeId / 100][recipeId % 100][(i << 1) + begin + 1] : var;
      FieldScene.consumeItem(GameData.itemData[recipeId / 100][recipeId % 100][(i << 1) + begin], var, -1);
    }
  }
}
