import javax.microedition.lcdui.Image;

public final class Hud extends BaseCanvas implements ScreenListener {
   private short tabSelection = 0;
   private boolean busy = false;
   private String messageText = "";
   private String titleText = "";
   // Multiplier turning table durations into progress units
   private int msPerUnit = 1000;
   private short[] itemIds = new short[]{313, 413, 513, 613, 713};
   private short cursorPos = 0;
   /**
    * Ascending thresholds, eight steps.
    */
   private int[] expThresholds = new int[]{100, 500, 1000, 5000, 10000, 20000, 50000, 100000};
   private byte mode = 0;
   public static int[] counters = new int[4];
   private short[] attrIndices;
   private short[] pendingData;
   private short[] extraIds;
   private short primaryItemId = 820;
   private short secondaryItemId = 821;
   private short tertiaryItemId = 822;
   private static Sprite[] spriteCache = null;
   private static Sprite[] iconSprites;
   private static Sprite[] equipSlots = new Sprite[14];
   private static Sprite[] bagSlots;
   private boolean panelOpen = false;
   private int scrollOffset = 0;
   private int scrollTarget = 0;
   private int listTop = 0;
   private boolean confirmShown = false;
   private int popupX = 0;
   private int popupY = 0;
   private int popupTimer = 0;
   private int popupKind;
   private Image background;
   private Image panelImage;
   private Image titleImage = null;
   private Image slotBg;
   private Image arrowImage;
   private Image frameImage;
   private Image avatarFrame;
   private Image highlightIcon;
   private Image equipSlotImage;
   private Image tabImage;
   private Image yellowBtnImage;
   private static Image cursorImage;
   public static boolean refreshNeeded = false;
   public BaseCanvas pendingOp;
   private static Hud instance;
   private int animFrame;
   private int selectedIndex = 0;
   private int selectedSlot = -1;
   private int selectedItem = -1;
   private int swapSource = -1;
   private int swapTarget = -1;
   /**
    * Seven entries, one per name in tabNames.
    */
   private int[] menuTabs = new int[]{0, 2, 3, 4, 5, 6, 7};
   private static String[] tabNames = new String[]{"\u72b6\u6001", "\u6280\u80fd", "\u661f\u5bbf", "\u9053\u5177", "\u4efb\u52a1",
         "\u70bc\u5316", "\u7cfb\u7edf"};
   private static String[] heroNames = new String[]{"\u5929\u6daf", "\u60dc\u96e8", "\u5a49\u9752"};
   /**
    * Evaluated during construction from the canvas width; a width of 240 gives 240 / 4 - 18 = 42.
    */
   private int tabX = (getCanvasWidth() >> 2) - 18;
   private int panelTop = 95;
   private int rowHeight = 20;
   private int columnWidth = 40;
   private int[] dragOffset = new int[]{0, 0};
   private int state = 0;
   // Column indices into gridCounts rows; column 0 holds the slot state
   private static int FIELD_NONE = 0;
   private static int FIELD_START = 1;
   private static int FIELD_END = 2;
   private static int FIELD_ITEM = 3;
   private static int FIELD_COUNT = 4;
   private static int colCount = 5;
   private static int FIELD_KIND = 6;
   private static int SLOT_ITEM = 7;
   private static int FIELD_MATS = 8;
   private static int FIELD_QTYS = 9;
   /**
    * Highest column index of a gridCounts row; rows are built one wider than this.
    */
   private static int maxSlotIndex = 15;
   /**
    * Must not exceed the row count of gridCounts, because resetSlots walks this many rows.
    */
   private static int SLOT_COUNT = 8;
   /**
    * Eight slot rows, each with maxSlotIndex + 1 = 16 columns, indexed by the FIELD_* constants.
    */
   public static int[][] gridCounts = new int[8][maxSlotIndex + 1];
   private int durationMinutes = 0;
   /**
    * Flat x,y pairs, six positions.
    */
   private int[] smallSlotCoords = new int[]{160, 34, 200, 34, 240, 34, 160, 70, 200, 70, 240, 70};
   /**
    * Flat x,y pairs, eight positions.
    */
   private int[] slotCoords = new int[]{144, 34, 180, 34, 216, 34, 252, 34, 144, 70, 180, 70, 216, 70, 252, 70};
   /**
    * Flat x,y pairs, four positions.
    */
   private int[] arrowBounds = new int[]{100, 170, 140, 170, 180, 170, 220, 170};
   public static int[][] barColors = new int[][]{
      {16746638, 13242124},
      {10471679, 4822783},
      {16770920, 16763392}
   };
   private String[] quantityLabels = new String[]{"\u58f9", "\u8d30", "\u53c1"};
   private String[] countLabels = new String[]{"\u58f9", "\u8d30"};
   private String[] singleLabel = new String[]{"\u58f9"};
   private String[] changeLabels = new String[]{"\u66f4\u6362", "\u8c03\u6574"};
   private String[] upgradeLabels = new String[]{"\u5347\u7ea7", "\u5582\u517b"};
   private String[] alchemyLabel = new String[]{"\u70bc\u4e39"};
   private String[] upgradeLabel = new String[]{"\u5347\u7ea7"};
   private String[] enhanceLabel = new String[]{"\u5f3a\u5316"};
   private String[] enhanceLabels = new String[]{"\u5f3a\u5316", "\u5347\u7ea7"};
   private String[] craftLabels = new String[]{"\u70bc\u4e39", "\u70bc\u5668", "\u751f\u4ea7"};
   private String[] itemCategoryLabels = new String[]{"\u6b66\u5668", "\u9632\u5177", "\u9970\u54c1", "\u4e39\u836f", "\u6750\u6599"};
   private String[] statLabels = new String[]{"\u7269\u653b: ", "\u7269\u9632: ", "\u6cd5\u653b: ", "\u6cd5\u9632: ", "\u66b4\u51fb: ",
         "\u901f\u5ea6: "};
   private String[] fullStatLabels = new String[]{"\u6c14\u8840\u4e0a\u9650: ", "\u771f\u5143\u4e0a\u9650: ", "\u6012\u6c14: ",
         "\u7269\u653b: ", "\u7269\u9632: ", "\u6cd5\u653b: ", "\u6cd5\u9632: ", "\u66b4\u51fb: ", "\u901f\u5ea6: "};
   private String[] weaponTypeLabels = new String[]{"\u5251", "\u7434", "\u6247"};
   private String[] finishOptions = new String[]{"\u7acb\u523b\u5b8c\u6210", "\u51cf\u4e00\u5206\u949f", "\u7ec8\u6b62\u70bc\u5316"};
   private String[] questTypeLabels = new String[]{"\u4e3b\u7ebf", "\u652f\u7ebf", "\u65e5\u5e38"};
   private String[] menuEntries = new String[]{
      "\u50a8\u5b58\u8fdb\u5ea6", " \u8bfb  \u53d6 ", "\u77ed\u4fe1\u5546\u57ce",
      "\u514d\u8d39\u661f\u77f3", "\u514d\u8d39\u793c\u5305", " \u8bbe  \u7f6e ", " \u5e2e \u52a9 ",
      "\u56de\u4e3b\u83dc\u5355"
   };
   private int[] actionTypes = new int[]{3, 0, 4};
   private String[] uiMessages = new String[]{
      "\u7b49\u7ea7: ", "\u6c14\u8840: ", "\u771f\u5143: ", "\u7ecf\u9a8c: ", "\u7b49\u7ea7: ",
      "\u5f3a\u5316: ", "\u9644\u52a0\u5c5e\u6027:",
      "\u5f3a\u5316\u7b49\u7ea7\u52309\u53ef\u4ee5\u6fc0\u6d3b\u6b66\u5668\u9644\u52a0\u5c5e\u6027",
      "\u4ef7\u683c: ", "\u7b49\u7ea7\u4e0d\u8db3", "\u65e0\u53ef\u7528\u4e39\u7089", "\u4f7f\u7528\u6210\u529f",
      "\u66f4\u6362\u6210\u529f", "\u661f\u5bbf\u5df2\u88c5\u5907", "\u661f\u5bbf\u672a\u6fc0\u6d3b",
      "\u7b49\u7ea7\u5df2\u6ee1", "\u72b6\u6001\u5df2\u6ee1", "\u88c5\u5907\u9644\u52a0\u5c5e\u6027\u5df2\u6ee1",
      "\u8bf7\u5378\u4e0b\u5df2\u88c5\u5907\u9644\u52a0\u5c5e\u6027", "\u72b6\u6001\u672a\u6fc0\u6d3b",
      "\u5df2\u88ab\u9009\u4e2d", "\u672a\u88c5\u5907", "", "\u5267\u60c5\u4efb\u52a1", "\u91d1\u5e01: ",
      "\u5956\u52b1:\u91d1\u94b1", "\u5956\u52b1:\u661f\u77f3", "\u5956\u52b1:\u7ecf\u9a8c", "\u5956\u52b1: ",
      "\u5956\u52b1\u661f\u77f3:", "E", "\u661f\u5bbf\u5df2\u88ab", "\u88c5\u5907", "\u662f\u5426\u4ea4\u6362?",
      "\u672a\u88c5\u5907\u661f\u5bbf", "\u6280\u80fd: ", "\u72b6\u6001: ", "\u4e0d\u80fd\u88c5\u5907",
      "\u88c5\u5907\u6210\u529f", "\u5f53\u524d\u82f1\u96c4\u5df2\u6b7b\u4ea1",
      "\u6ca1\u6709\u88c5\u5907\u661f\u5bbf", "\u4e00\u7ea7\u661f\u5bbf\u670d\u7528",
      "\u4e8c\u7ea7\u661f\u5bbf\u670d\u7528", "\u4e09\u7ea7\u661f\u5bbf\u670d\u7528",
      "\u5f53\u524d\u82f1\u96c4\u6ca1\u6709\u6b7b\u4ea1", "\u603b \u4ef7 : ", "\u64cd\u4f5c\u6210\u529f",
      "\u8d2d\u4e70\u6210\u529f", "\u80cc\u5305\u5df2\u6ee1", "\u5f53\u524d\u5c5e\u6027 \uff1a ",
      "\u5f3a\u5316\u7b49\u7ea7\u5df2\u6ee1", "\u5f3a\u5316\u5c5e\u6027 \uff1a ", "\u4e0d\u80fd\u5347\u7ea7",
      "\u5347\u7ea7\u5c5e\u6027: ", "\u82b1\u8d39\u91d1\u94b1: ", "\u70bc\u5316\u65f6\u95f4: ", "\u9700\u6c42",
      "\u5f53\u524d", "\u5206\u949f", "\u79d2", "\u6750\u6599\u4e0d\u8db3", "\u83b7\u5f97\u7269\u54c1",
      "\u4efb\u52a1\u672a\u63a5", "\u786e\u5b9a\u8986\u76d6\u5b58\u6863?",
      "\u786e\u5b9a\u5220\u9664\u5b58\u6863?", "\u65e0\u5b58\u6863", "\u5b58 \u50a8 \u6210 \u529f",
      "\u5b58 \u50a8 \u5931 \u8d25", "\u65e0\u88c5\u5907\u9644\u52a0\u5c5e\u6027", "\u751f\u4ea7\u65f6\u95f4",
      "\u661f\u5bbf", "\u5347\u5230", "\u7ea7\u522b", "\u83b7\u5f97", "\u751f\u4ea7\u65f6\u95f4:",
      "\u5f00\u542f\u4e39\u7089", "\u5f00\u542f\u4ef7\u683c:", "/", " : ", "\u4e22 \u5f03", "\u8d2d \u4e70",
      "\u51fa \u552e", "\u662f\u5426\u82b1\u8d39\u91d1\u94b1\u8865\u5145\u6750\u6599\uff1f",
      "\u6d88\u8d39\u91d1\u989d\u4e0d\u8db38\u5143,\u6d88\u8d39\u91d1\u989d\u6ee18\u5143\u514d\u8d39\u83b7\u5f971000\u661f\u77f3",
      "\u6d88\u8d39\u91d1\u989d\u4e0d\u8db315\u5143,\u6d88\u8d39\u91d1\u989d\u6ee115\u5143\u514d\u8d39\u83b7\u5f97\u6781\u54c1\u6731\u96c0\u5957\u88c5",
      "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", "\u5df2\u9886\u53d6", "\u662f\u5426\u88c5\u5907\u6b66\u5668?",
      "\u5df2\u5b8c\u6210", "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?",
      "\u662f\u5426\u7ec8\u6b62\u70bc\u5316?", "\u8017\u9b54: ", "\u63cf\u8ff0: ",
      "\u4e0d\u9700\u8981\u4f7f\u7528\u4e39\u836f "
   };
   private int listScroll = 0;
   private int listCursor = 0;
   private int listCount = 0;
   private short[][] entries;
   private int entryIndex = 0;
   private Sprite[] slotSprites = new Sprite[8];
   private boolean listDirty = false;
   private String[] listEntries;
   public static boolean questUpdated = false;
   public static boolean isStopped = false;
   private boolean confirmVisible = false;
   private boolean tipVisible = false;
   private boolean rewardVisible = false;
   private boolean detailVisible = false;
   private int costAmount = 0;
   private boolean paused = false;
   private static int SLOT_WIDTH = 60;
   private int swapCursor = 0;
   private int swapOption = 0;
   private boolean saving = false;
   private boolean loading = false;
   private int saveSlot = 0;
   private int visibleSlots = 4;
   private int blinkTimer = 0;
   private boolean textScrolling = false;
   private static String scrollText = "";
   /**
    * Room for at most 50 wrapped lines; lineCount counts the lines in use.
    */
   private static char[][] wrappedLines = new char[50][];
   private static byte lineCount;
   private boolean hintShown = false;
   private boolean hintPending = false;
   private short[] furnaceItemIds = new short[]{804, 805, 806, 807, 820, 821, 822, 823};
   private short[][] furnaceRecipes;
   private int furnaceIndex;
   private boolean furnaceBusy = false;
   private byte[] rawLevels;
   private int levelOffset;
   private int levelCount;
   private int[] scaledLevels;
   private int progressValue;

   /**
    * Created on the first call; every later call returns the same object.
    */
   public static Hud getInstance() {
      if (instance == null) {
         instance = new Hud();
      }

      return instance;
   }

   /**
    * Replaces any earlier parent; only one pending BaseCanvas is held at a time.
    */
   public final void setParent(BaseCanvas parent) {
      if (this.pendingOp != null) {
         this.pendingOp = null;
      }

      this.pendingOp = parent;
   }

   /**
    * Clears only the state column of each of the eight rows. Timing, item and material columns
    * keep their old values.
    */
   public static void resetSlots() {
      for(int slot = 0; slot < SLOT_COUNT; ++slot) {
         setSlotState(slot, 0);
      }
   }

   public static void advanceProgress(int amount) {
      // While isStopped is set, no slot gains progress, so the time spent stopped never counts.
      if (isStopped) {
         return;
      }

      for(int index = 0; index < gridCounts.length; ++index) {
         // Only state 1 (set by initSlot) advances. Once a slot reaches state 3 it is skipped, so
         // its FIELD_END stops growing.
         if (gridCounts[index][0] == 1) {
            gridCounts[index][FIELD_END] += amount;
            // FIELD_START holds the target and FIELD_END the amount accumulated so far. With a
            // target of 5000 and 1000 added per call, the slot switches to state 3 on the fifth
            // call.
            if (gridCounts[index][FIELD_END] >= gridCounts[index][FIELD_START]) {
               setSlotState(index, 3);
            }
         }
      }
   }

   /**
    * Writes only column 0. The slot must be 0..7, or the row access throws
    * ArrayIndexOutOfBoundsException.
    */
   public static void setSlotState(int slot, int value) {
      gridCounts[slot][0] = value;
   }

   private void initSlot(int kind, int slot, int id, int param, int offset) {
      // The id packs a table group and an entry index, so 413 reads group 4, entry 13.
      int group = id / 100;
      int index = id % 100;
      gridCounts[slot][FIELD_KIND] = kind;
      // Progress restarts from zero and the count defaults to 1 for every kind. Kind 3 may raise
      // it below.
      gridCounts[slot][FIELD_END] = 0;
      gridCounts[slot][FIELD_COUNT] = 1;
      gridCounts[slot][SLOT_ITEM] = id;
      if (offset != 0) {
         // Copies eight table values, starting at column offset, into columns 8..15. That exactly
         // fills the 16-column row. An offset of 0 leaves those columns untouched.
         for(int k = 0; k < 8; ++k) {
            gridCounts[slot][k + FIELD_MATS] = GameData.statTables[group][index][k + offset];
         }
      }

      // The state is set to 1 before FIELD_START is written, and the switch below then fills in
      // the target.
      setSlotState(slot, 1);
      int attr = findAttrValue(37);
      // Any kind outside 0..3 still marks the slot as running, but FIELD_START and FIELD_ITEM keep
      // whatever that row held before.
      switch(kind) {
         case 0:
            // Work time is shortened by findAttrValue(37) percent, multiplying before dividing to
            // keep precision. For example, table value 3 with attr 20 gives 3 * 1000 * 80 / 100 =
            // 2400. An attr of 100 or more gives zero or less, so the first advanceProgress call
            // finishes the slot.
            gridCounts[slot][FIELD_START] = GameData.statTables[group][index][2] * this.msPerUnit * (100 - attr) / 100;
            gridCounts[slot][FIELD_ITEM] = id;
            break;
         case 1:
            gridCounts[slot][FIELD_START] = GameData.statTables[group][index][10] * this.msPerUnit;
            gridCounts[slot][FIELD_ITEM] = id;
            gridCounts[slot][colCount] = param;
            break;
         case 2:
            gridCounts[slot][FIELD_START] = GameData.statTables[group][index][21] * this.msPerUnit;
            // For this kind, the produced item comes from table column 20 rather than being the id
            // passed in.
            gridCounts[slot][FIELD_ITEM] = GameData.statTables[group][index][20];
            gridCounts[slot][colCount] = param;
            break;
         case 3:
            gridCounts[slot][FIELD_START] = GameData.statTables[group][index][9] * this.msPerUnit;
            gridCounts[slot][FIELD_ITEM] = GameData.statTables[group][index][8];
            // The count is 2 when findAttrValue(38) is nonzero and 1 otherwise.
            gridCounts[slot][FIELD_COUNT] = (findAttrValue(38) == 0 ? 0 : 1) + 1;
            break;
         default:
            break;
      }
   }
}
