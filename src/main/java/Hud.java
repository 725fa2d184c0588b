/*
 * Runs the in-game menu as one shared canvas: getInstance hands out a single Hud, canOpen loads
 * its sprites and images and shows the tab strip, update reads one frame of input from the
 * caller's canvas and paint draws the matching page, and reset frees everything and hides the menu
 * again. The page in use is dragOffset[0], the mode switched by setMenu, together with state, the
 * step inside that mode; update and paint both switch on these two values, so a new page needs a
 * branch in each. Item pages share dataTable and resultCount, filled by buildDisplayList,
 * filterItemsGrid or loadShopList, and attribute arrays copied out of the selected row. The static
 * gridCounts table keeps eight timed slots alive while the menu is closed; advanceProgress moves
 * them on, and mode 6 starts and collects them. Overlays are served ahead of the page in a fixed
 * order: the quantity dialog (dirty), the member picker (inDetailView) and then an open
 * DialogView.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields hold both layout constants and cursors that all pages share. The code resets those
 * cursors through clearSelection and setMenu whenever it changes page, so a new page that skips
 * them starts with the previous page's cursor values.
 */
public final class Hud extends BaseCanvas implements Actionable {
   /**
    * Records how mode 6 state 3 was reached. handleInput2 sets 1 when it jumps there from the mode
    * 3 item prompt, and the back action then returns to mode 3 on tab 2; with 0 the back action
    * only goes to state 2. Confirming in state 5 sets it back to 0.
    */
   private short tabIndex = 0;
   /**
    * True while a pointer drag that began on the quest list scroll thumb is under way; mode 5 maps
    * the pointer's y to an entry each frame until a release anywhere on screen clears it.
    */
   private boolean active = false;
   /**
    * Text shown under the passive grid in mode 3. updateSelectionText fills both fields for the
    * cell at selectedSlot, and drawMainPanel draws message2, a colon and message when message2 is
    * not empty, or message alone.
    */
   private String message = "";
   private String message2 = "";
   // Multiplier turning table durations into progress units
   private int durationScale = 1000;
   /**
    * Five item ids given out by mode 7 state 9, one per frame, with cursorPos as the position in
    * this array. Each id is split as table id / 100 and row id % 100, so 413 reads row 13 of table
    * 4.
    */
   private short[] itemIds = new short[]{313, 413, 513, 613, 713};
   private short cursorPos = 0;
   /**
    * Gold charged in mode 6 state 10 to turn gridCounts slot itemIndex from state 0 into state 2,
    * one entry per slot. paintByState shows the same entry in its prompt, so the prompt for slot 3
    * asks for 5000 and slot 7 for 100000.
    */
   private int[] expThresholds = new int[]{100, 500, 1000, 5000, 10000, 20000, 50000, 100000};
   /**
    * Chosen in mode 6 state 4. Value 0 takes option 0 (materials from column 12, gold from column
    * 11, initSlot kind 1); value 1 takes option 1 (materials from column 23, gold from column 22,
    * initSlot kind 2).
    */
   private byte mode = 0;
   public static int[] clipSize = new int[4];
   /**
    * Attribute view of the selected item: a dataTable row without its first two cells, an
    * equipData row without its first cell, or a whole itemData row. With rows laid out as
    * loadShopList builds them, index k matches itemData column k: [0] price, [2] and [4] stat
    * kinds, [3] and [5] their values, [6] linked text id, [7] the level compared with
    * FieldScene.levels, [9] the level option 0 of mode 6 raises.
    */
   private short[] attrIndices;
   /**
    * Second attribute array, drawn next to attrIndices: the candidate item in mode 1, the
    * next-level preview that deductMaterialsHelper builds, or an itemData row copied in mode 3.
    */
   private short[] pendingData;
   /**
    * Third attribute array: the preview of the item that option 1 of mode 6 produces, or the
    * itemData row of itemIdC in mode 3. paintByState draws extraIds[1] as that item's icon frame.
    */
   private short[] extraIds;
   /**
    * Three consecutive ids, 820 to 822. getLevelForSlot maps slotData levels 1 to 3 onto them,
    * mode 3 state 3 cycles through them, and the member picker turns one back into a level with id
    * - baseItemId + 1, so 822 means level 3.
    */
   private short baseItemId = 820;
   private short helpIconId = 821;
   private short itemIdC = 822;
   /**
    * 33 shared sprites: indexes 0 to 31 show one icon per visible cell, and 32 draws the marker
    * frames 267 and 281 over cells. ensureResources builds them only while the array is null, so
    * releaseResources must set it to null for the next open to rebuild them.
    */
   private static Sprite[] slotSprites = null;
   /**
    * One portrait sprite per party position (partySize + 1 entries, all started on frame 141),
    * drawn in the page headers and in the member picker; drawSlots ticks the highlighted one.
    */
   private static Sprite[] backupSlots;
   /**
    * One sprite per slotData row, 14 in all, started on the frame stored in slotData column 9.
    * update ticks every entry each frame, so ensureResources must have filled them all before the
    * first frame of input.
    */
   private static Sprite[] equipSlots = new Sprite[14];
   /**
    * Per-position sprites created by canOpen and ticked each frame by update. reset releases their
    * animators and sets the array to null, so canOpen has to run again before the next update
    * reaches the tick loop.
    */
   private static Sprite[] bagSlots;
   /**
    * Member picker overlay. While it is set, update gives it all input before any page handler and
    * paint draws it through drawSlots; initSlots opens it, and confirming or backing out closes
    * it.
    */
   private boolean inDetailView = false;
   /**
    * Party position highlighted in the picker, kept between 0 and detailCount - 1 by the key
    * handling in update.
    */
   private int scrollOffset = 0;
   /**
    * Number of picker columns, partySize + 1, set by initSlots.
    */
   private int detailCount = 0;
   /**
    * Space left before, between and after the portraits so they spread over the screen width;
    * initSlots computes it.
    */
   private int detailGap = 0;
   /**
    * Quantity dialog flag, set by setSelection. update handles it before anything else and paint
    * draws the dialog over the page; accept carries out actionType, back only clears the flag.
    */
   private boolean dirty = false;
   /**
    * Amount in the quantity dialog, kept between 1 and maxQuantity by the plus and minus handling
    * in update; a maxQuantity of -1 leaves the top open.
    */
   private int quantity = 0;
   /**
    * Cap passed to setSelection. Callers pass 1 for ids below 800, so those items move one at a
    * time, and 99 or the owned count for the rest.
    */
   private int maxQuantity = 0;
   /**
    * What the quantity dialog does: 0 calls consumeItem, 1 buys with addItem and addGold, 2 sells
    * with addGold and consumeItem. It also picks the dialog title, uiMessages[79 + actionType],
    * and getTier returns 1 for 2.
    */
   private int actionType = 0;
   /**
    * Item shown in the quantity dialog; the sale price is also read from this id rather than from
    * focusIndex.
    */
   private int pickerItemId;
   /**
    * canOpen loads this field and the image fields below from ImageLoader ids (142 for this one);
    * reset releases those ids and sets every image field back to null.
    */
   private Image background;
   private Image emptySlotImage;
   /**
    * Bottom bar image from id 829. ensureResources also reloads it when it is null, because
    * releaseResources clears it without a full reset.
    */
   private Image background2 = null;
   private Image coinImage;
   private Image arrowImage;
   private Image frameImage;
   private Image imgBorder;
   private Image cursorImage;
   private Image icon;
   private Image buttonImage;
   private Image highlightImage;
   /**
    * Static so the static draw can paint the corner buttons even when no menu page is loaded; draw
    * loads id 12 itself when this is null.
    */
   private static Image sharedImage;
   /**
    * True from canOpen until reset; hasPanel reads it, and other code can use it to tell whether
    * the menu is up.
    */
   public static boolean visible = false;
   /**
    * Canvas whose key and pointer state the menu reads, set through setCaller. update does nothing
    * while it is null or not enabled, and backing out of the tab strip unlocks it and sets it to
    * null.
    */
   public BaseCanvas input;
   /**
    * The one Hud that getInstance creates and returns.
    */
   private static Hud instance;
   /**
    * Index of the current tab in menuTabs and tabNames, 0 to 6; the left and right keys on the
    * strip wrap it, and handleInput2 and handleInput3 set it directly when they jump between
    * modes.
    */
   private int animFrame;
   /**
    * Row chosen in the left-hand list; its meaning depends on the page: a party position, an item
    * category, a quest category, or in mode 6 one of the eight gridCounts slots.
    */
   private int itemIndex = 0;
   /**
    * Secondary cursor: the equipment cell in mode 1, the option row in prompts, the craftLabels
    * row in mode 6, the menu cell in mode 7. -1 means none is chosen.
    */
   private int cursorRow = -1;
   /**
    * Cell within the current grid or list, counted from the first row including rows scrolled off;
    * -1 means nothing selected, which most readers test before indexing dataTable.
    */
   private int selectedSlot = -1;
   /**
    * Sub-choice whose meaning depends on the page: the item id being offered in mode 3, option 0
    * or 1 in mode 6 state 4, or a material row in state 5.
    */
   private int detailIndex = -1;
   /**
    * Row in a second option list (the change labels in mode 3, finishOptions in mode 6); -1 when
    * unused.
    */
   private int actionCursor = -1;
   /**
    * Mode entered from each tab: tab i opens mode menuTabs[i], so tab 1 opens mode 2 and tab 6
    * opens mode 7. Mode 1 is reached only from tab 0, and mode 8 only through showPage.
    */
   private int[] menuTabs = new int[]{0, 2, 3, 4, 5, 6, 7};
   /**
    * One label per tab, drawn 46 px apart from x = 2 in the strip.
    */
   private static String[] tabNames = new String[]{"\u72b6\u6001", "\u6280\u80fd", "\u661f\u5bbf", "\u9053\u5177", "\u4efb\u52a1",
         "\u70bc\u5316", "\u7cfb\u7edf"};
   /**
    * Indexed by the member id held in partyOrder, so member ids run from 0 to 2.
    */
   private static String[] elementNames = new String[]{"\u5929\u6daf", "\u60dc\u96e8", "\u5a49\u9752"};
   /**
    * Left edge of the text column, taken from the canvas width when the object is built: a width
    * of 320 gives 80 - 18 = 62.
    */
   private int contentWidth = (getWidth() >> 2) - 18;
   /**
    * Top of the detail text block on the status and skill pages.
    */
   private int rowHeight = 95;
   /**
    * Height of each row of the left-hand list; the hit tests use the same value so taps line up
    * with the drawn rows.
    */
   private int rowSpacing = 20;
   /**
    * Width of the left-hand list, and the x at which the main panel starts whenever the list is
    * shown.
    */
   private int cellHeight = 40;
   /**
    * [0] is the current mode and [1] the one before it, both written by setMenu and showPage;
    * update and paint switch on [0], and a few jumps write [0] directly.
    */
   private int[] dragOffset = new int[]{0, 0};
   /**
    * Step within the current mode. Each handler defines its own values and usually returns to 0
    * when it finishes.
    */
   private int state = 0;
   // Column indices into gridCounts rows; column 0 holds the slot state
   private static int FIELD_NONE = 0;
   private static int FIELD_START = 1;
   private static int FIELD_END = 2;
   private static int FIELD_ITEM = 3;
   private static int FIELD_COUNT = 4;
   /**
    * Column 5 keeps the level passed to initSlot for kinds 1 and 2; buildRecipe reads it back when
    * the item is produced.
    */
   private static int colCount = 5;
   /**
    * Column 6 holds the initSlot kind, 0 to 3, which decides how handleInput3 collects the slot.
    */
   private static int FIELD_KIND = 6;
   /**
    * Column 7 keeps the id handed to initSlot, so the original item can be given back when a slot
    * is stopped early.
    */
   private static int SLOT_ITEM = 7;
   /**
    * Columns 8 to 15 hold four (material id, quantity) pairs copied from the recipe; pair k has
    * its id at FIELD_MATS + 2k and its quantity at FIELD_QTYS + 2k.
    */
   private static int FIELD_MATS = 8;
   private static int FIELD_QTYS = 9;
   /**
    * Highest column index, so every gridCounts row has 16 columns.
    */
   private static int maxSlotIndex = 15;
   /**
    * Number of slots; the left and right keys of mode 6 wrap within it.
    */
   private static int SLOT_COUNT = 8;
   /**
    * Static so slots keep their progress while the menu is closed and across reset. Row i is slot
    * i, and column 0 takes these values in the code here: 0 needs the payment of state 10, 1 is
    * running, 2 is free for a new job, 3 is finished and waiting to be collected.
    */
   public static int[][] gridCounts = new int[8][maxSlotIndex + 1];
   /**
    * Fame cost of finishing a running slot at once, computed when the finish options open as
    * remaining units / 60000 + 1; 90000 units left gives 2.
    */
   private int durationMinutes = 0;
   /**
    * Top-left corners of the six equipment cells, three per row at y 34 and y 70 and 40 px apart;
    * drawItemSlots and hitTestEntries both read these pairs.
    */
   private int[] slotCoords = new int[]{160, 34, 200, 34, 240, 34, 160, 70, 200, 70, 240, 70};
   /**
    * Top-left corners of eight skill cells, four per row 36 px apart; drawSkillsPage draws them
    * and hitTestGrid tests taps against them.
    */
   private int[] buttonRects = new int[]{144, 34, 180, 34, 216, 34, 252, 34, 144, 70, 180, 70, 216, 70, 252, 70};
   /**
    * Top-left corners of the four passive cells along y 170; drawActionButtons centres icons 13
    * and 12 px inside them.
    */
   private int[] arrowBounds = new int[]{100, 170, 140, 170, 180, 170, 220, 170};
   /**
    * Two line colours per gauge. drawSlots draws gauges 0 and 1, two lines each, with a blank line
    * between them.
    */
   public static int[][] barColors = new int[][]{
      {16746638, 13242124},
      {10471679, 4822783},
      {16770920, 16763392}
   };
   /**
    * Left-list labels for showPage types 1, 2 and 3. Their count is the number of shop pages,
    * since the page keys clamp actionTimer to listEntries.length - 1.
    */
   private String[] quantityLabels = new String[]{"\u58f9", "\u8d30", "\u53c1"};
   private String[] countLabels = new String[]{"\u58f9", "\u8d30"};
   private String[] singleLabel = new String[]{"\u58f9"};
   /**
    * Second list in mode 3 state 1; actionCursor 0 chooses a slot and 1 enters the passive grid.
    */
   private String[] changeLabels = new String[]{"\u66f4\u6362", "\u8c03\u6574"};
   /**
    * Appended after the party names in mode 3, so they sit at itemIndex partySize + 1 and
    * partySize + 2, the two rows handleInput2 treats apart from the party.
    */
   private String[] upgradeLabels = new String[]{"\u5347\u7ea7", "\u5582\u517b"};
   /**
    * Single header row drawn in mode 6 state 3.
    */
   private String[] forgeTabs = new String[]{"\u70bc\u4e39"};
   private String[] upgradeLabel = new String[]{"\u5347\u7ea7"};
   private String[] enhanceLabel = new String[]{"\u5f3a\u5316"};
   private String[] enhanceLabels = new String[]{"\u5f3a\u5316", "\u5347\u7ea7"};
   /**
    * Row labels of mode 6 state 2; row r is handled through actionTypes[r].
    */
   private String[] craftLabels = new String[]{"\u70bc\u4e39", "\u70bc\u5668", "\u751f\u4ea7"};
   /**
    * The five categories of mode 4, in the same order as buildDisplayList categories 0 to 4.
    */
   private String[] equipTypeNames = new String[]{"\u6b66\u5668", "\u9632\u5177", "\u9970\u54c1", "\u4e39\u836f", "\u6750\u6599"};
   /**
    * Labels for maxStats columns 3 to 8 on the status page, indexed by column - 3.
    */
   private String[] combatStatLabels = new String[]{"\u7269\u653b: ", "\u7269\u9632: ", "\u6cd5\u653b: ", "\u6cd5\u9632: ", "\u66b4\u51fb: ",
         "\u901f\u5ea6: "};
   /**
    * Indexed by the stat kind cells attrs[2] and attrs[4] in every detail view.
    */
   private String[] detailStatLabels = new String[]{"\u6c14\u8840\u4e0a\u9650: ", "\u771f\u5143\u4e0a\u9650: ", "\u6012\u6c14: ",
         "\u7269\u653b: ", "\u7269\u9632: ", "\u6cd5\u653b: ", "\u6cd5\u9632: ", "\u66b4\u51fb: ", "\u901f\u5ea6: "};
   /**
    * Indexed by item table 0 to 2 in the message shown when a member may not equip an item.
    */
   private String[] instrumentNames = new String[]{"\u5251", "\u7434", "\u6247"};
   /**
    * Rows 0 to 2 of mode 6 state 6, matching actionCursor in handleInput3.
    */
   private String[] finishOptions = new String[]{"\u7acb\u523b\u5b8c\u6210", "\u51cf\u4e00\u5206\u949f", "\u7ec8\u6b62\u70bc\u5316"};
   /**
    * Quest categories; row r loads the quests whose column 11 equals r.
    */
   private String[] questCategories = new String[]{"\u4e3b\u7ebf", "\u652f\u7ebf", "\u65e5\u5e38"};
   /**
    * Eight cells of mode 7 in two columns of four; cursorRow is the index, and handleInput4 acts
    * on it by number.
    */
   private String[] menuItemNames = new String[]{
      "\u50a8\u5b58\u8fdb\u5ea6", " \u8bfb  \u53d6 ", "\u77ed\u4fe1\u5546\u57ce",
      "\u514d\u8d39\u661f\u77f3", "\u514d\u8d39\u793c\u5305", " \u8bbe  \u7f6e ", " \u5e2e \u52a9 ",
      "\u56de\u4e3b\u83dc\u5355"
   };
   /**
    * Maps each craftLabels row to a buildDisplayList category and to a handleInput3 branch: 3
    * follows the recipe columns from 11, 0 the option columns from 12 or 23, 4 starts a timed kind
    * 0 slot.
    */
   private int[] actionTypes = new int[]{3, 0, 4};
   /**
    * Messages are addressed by position all through the class (uiMessages[46], [79 + actionType],
    * [i + 40 - 1] and so on), so an entry can only be replaced in place; inserting or removing one
    * shifts every later index.
    */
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
   /**
    * Item or skill id set by startAction; the quantity dialog, the skill kind check in drawSlots
    * and the sale path read it.
    */
   private int focusIndex = 0;
   private int subItemId = 0;
   /**
    * Id of the item chosen in mode 6; its itemData row supplies the material pairs, gold costs and
    * durations.
    */
   private int recipeId = 0;
   /**
    * Quests of the chosen category, each a copy of its GameData.quests row with the original row
    * index appended as a last cell.
    */
   private short[][] entries;
   /**
    * Attribute 37 from findAttrValue, refreshed after a passive is attached; it shortens the
    * duration shown when a kind 0 slot starts.
    */
   private int discountPercent = 0;
   /**
    * Eight sprites for the skill icons drawn by drawSkillsPage.
    */
   private Sprite[] bagSprites = new Sprite[8];
   /**
    * Set while the member picker is choosing a target for a skill rather than an item; cleared
    * once the skill is used or refused.
    */
   private boolean isPaused = false;
   /**
    * Labels of the left-hand list, built by setLabels; its length bounds itemIndex, actionCursor
    * and the shop page counter.
    */
   private String[] listEntries;
   public static boolean pendingReset = false;
   /**
    * While true, advanceProgress returns at once and every slot keeps its progress.
    */
   public static boolean isStopped = false;
   // Set by the tutorial script; while it is set in game state 17, DialogView skips its one-line
   // notices so the scripted input is not interrupted.
   public static boolean tutorialActive = false;
   /**
    * In mode 3 state 1 with actionCursor 1: true while the cursor moves inside the passive grid,
    * false while it is still on the left list.
    */
   private boolean busy = false;
   /**
    * Two-press guard for the partySize + 1 row of mode 3: the first accept only arms it and shows
    * the arrows, the second acts. Moving along the left list clears it and canFeed.
    */
   private boolean canUpgrade = false;
   /**
    * Same guard for the partySize + 2 row.
    */
   private boolean canFeed = false;
   /**
    * Remembers that mode 3 state 4 was entered from state 2, so recipeId comes from
    * actionParams[0] and back returns to state 2 rather than state 3.
    */
   private boolean isBusy = false;
   /**
    * Party position of the member who already holds the chosen slot, for the swap confirmed in
    * mode 3 state 5.
    */
   private int costAmount = 0;
   /**
    * True while the mode 4 grid, rather than the category list, has focus.
    */
   private boolean isLoaded = false;
   /**
    * Width of one portrait column in the member picker.
    */
   private static int SLOT_WIDTH = 60;
   /**
    * Gold needed to make up missing materials, computed by hasEnoughMaterials at three times each
    * material's column 0 price per missing unit.
    */
   private int goldShortfall = 0;
   /**
    * Number of material pairs present in the current recipe block, from countNonEmptyAttrs; it
    * bounds drawMaterials and hitTestListItem.
    */
   private int countdown = 0;
   /**
    * Mode 6 focus flag set by the first accept from the tab strip.
    */
   private boolean isEnabled = false;
   /**
    * True while the mode 6 state 2 grid has focus rather than the craftLabels list.
    */
   private boolean inSlotSelect = false;
   /**
    * Next material pair to hand back in mode 6 state 9, 0 to 4.
    */
   private int craftProgress = 0;
   /**
    * Quest rows shown at once in mode 5.
    */
   private int visibleCount = 4;
   /**
    * First visible row of a scrolled grid or list; grids start their cells at pageIndex * 4.
    */
   private int pageIndex = 0;
   /**
    * Mode 5 focus: true once accept has moved focus from the category list to the entries.
    */
   private boolean detailShown = false;
   /**
    * Static marquee text for drawPendingText, replaced through setPendingText.
    */
   private static String pendingText = "";
   /**
    * Lines produced by wrapText, at most 50; lineCount says how many are filled.
    */
   private static char[][] textLines = new char[50][];
   private static byte lineCount;
   /**
    * Mode 7 focus: true after the first accept puts the cursor on the grid.
    */
   private boolean cellFocused = false;
   /**
    * Mode 8 focus: true while the cursor is on the item grid rather than the page list.
    */
   private boolean detailOpen = false;
   /**
    * Ids for which containsId is true; in mode 4 those items get the sale-only prompt.
    */
   private short[] effectIds = new short[]{804, 805, 806, 807, 820, 821, 822, 823};
   /**
    * Rows of the current item grid. loadShopList lays rows out as [count, id, itemData
    * columns...], and the readers treat bag rows the same way; rows past the copied ones are {-1,
    * -1} placeholders.
    */
   private short[][] dataTable;
   /**
    * Number of rows copied from the bag or the shop list; party rows from buildDisplayList come
    * after them.
    */
   private int resultCount;
   /**
    * Set by startActionWithParams and cleared by performAction and most list moves.
    */
   private boolean busy2 = false;
   /**
    * Codes from the last startAction; update reads only [0], 8 for use on a member and 14 for
    * equip.
    */
   private byte[] actionCodes;
   private int actionIndex;
   /**
    * Item id from the last startAction; the shop detail and the timed production path read it.
    */
   private int actionItemId;
   /**
    * Ids passed to startActionWithParams; mode 3 state 4 reads [0].
    */
   private int[] actionParams;
   /**
    * Total rows from buildDisplayList in mode 6 state 2, bag rows plus party rows.
    */
   private int endTick;
  /**
   * Set when a fame payment in mode 6 fails, next to PurchaseScreen.setMode(-6).
   */
  public static boolean purchasePending = false;
  /**
   * Cleared when a slot is opened and when state 5 backs out.
   */
  private boolean previewShown = false;

   /**
    * Creates the single Hud on first use and returns the same object on every later call.
    */
   public static Hud getInstance() {
      if (instance == null) {
         instance = new Hud();
      }

      return instance;
   }

   /**
    * Stores the canvas whose input the menu polls; update does nothing until it is set and
    * enabled.
    */
   public final void setCaller(BaseCanvas parent) {
      if (this.input != null) {
         this.input = null;
      }

      this.input = parent;
   }

   /**
    * Opens the menu on a page. canOpen() has loaded the resources and shown page 0 just before.
    * Page 0 is the tab strip on the first tab; any other page is entered through the tab that
    * leads to it in menuTabs, so openPage(6) lands on the refining tab with its slot list.
    */
   public final void openPage(int page) {
      // Tab 0 is kept when page is not in menuTabs (1 or 8); otherwise the matching tab wins, so
      // openPage(6) gives animFrame 5.
      animFrame = 0;
      for(int i = 0; i < menuTabs.length; ++i) {
         if (menuTabs[i] == page) {
            animFrame = i;
         }
      }
      // The page cursors are cleared before the labels are rebuilt, so showSubMenu sees state 0.
      itemIndex = 0;
      state = 0;
      busy2 = false;
      clearSelection();
      showSubMenu(menuTabs[animFrame]);
      // Page 0 stays on the strip that canOpen set; other pages go through setMenu, which keeps
      // the mode left behind in dragOffset[1].
      if (page != 0) {
         setMenu(page);
      }
   }

   /**
    * True while the menu is open on a page other than the tab strip.
    */
   public final boolean hasPanel() {
      return visible && dragOffset[0] != 0;
   }

   /**
    * Only column 0 is cleared; the other columns keep old values until initSlot overwrites them.
    */
   public static void resetSlots() {
      for(int slot = 0; slot < SLOT_COUNT; ++slot) {
         setSlotState(slot, 0);
      }
   }

   /**
    * Moves every running slot forward by amount. With FIELD_START 120000 and FIELD_END 110000,
    * amount 10000 brings the end to 120000 and the slot turns to 3. Amounts are in the same units
    * as initSlot's durations.
    */
   public static void advanceProgress(int amount) {
      if (isStopped) {
         return;
      }

      // Slots in any state other than 1 are skipped, so finished or empty slots do not keep
      // counting.
      for(int index = 0; index < gridCounts.length; ++index) {
         if (gridCounts[index][0] == 1) {
            gridCounts[index][FIELD_END] += amount;
            if (gridCounts[index][FIELD_END] >= gridCounts[index][FIELD_START]) {
               setSlotState(index, 3);
            }
         }
      }
   }

   /**
    * Writes column 0 only; callers must have filled the other columns before setting 1, since
    * advanceProgress and paintByState read them from then on.
    */
   public static void setSlotState(int slot, int value) {
      gridCounts[slot][0] = value;
   }

   /**
    * Starts slot slot on item id. The kind picks the duration column and the result: 0 uses column
    * 2 less the attribute 37 percentage and yields id; 1 uses column 10 and yields id; 2 uses
    * column 21 and yields column 20; 3 uses column 9 and yields column 8. param is the level kept
    * for kinds 1 and 2.
    */
   private void initSlot(int kind, int slot, int id, int param, int offset) {
      // Ids carry table and row: 813 reads GameData.itemData[8][13].
      int group = id / 100;
      int index = id % 100;
      gridCounts[slot][FIELD_KIND] = kind;
      // Progress starts at 0 and the count at 1; kind 3 may raise the count below.
      gridCounts[slot][FIELD_END] = 0;
      gridCounts[slot][FIELD_COUNT] = 1;
      gridCounts[slot][SLOT_ITEM] = id;
      // offset is the first cell of the recipe's material block (11, 12 or 23) and the eight cells
      // after it are copied as four pairs. Offset 0, passed for kind 0, leaves the old pair
      // columns as they were; state 9 does not read them for kind 0.
      if (offset != 0) {
         for(int k = 0; k < 8; ++k) {
            gridCounts[slot][k + FIELD_MATS] = GameData.itemData[group][index][k + offset];
         }
      }

      setSlotState(slot, 1);
      // The first member with a nonzero bonus 37 gives the percentage cut: column 2 = 300 with a
      // bonus of 10 gives 300 * 1000 * 90 / 100 = 270000 units.
      int attr = findAttrValue(37);
      switch(kind) {
         case 0:
            gridCounts[slot][FIELD_START] = GameData.itemData[group][index][2] * this.durationScale * (100 - attr) / 100;
            gridCounts[slot][FIELD_ITEM] = id;
            break;
         case 1:
            // With durationScale 1000, a column value of 60 gives 60000 units, which handleInput3
            // counts as one minute and paintByState shows as 60 / 60 = 1.
            gridCounts[slot][FIELD_START] = GameData.itemData[group][index][10] * this.durationScale;
            gridCounts[slot][FIELD_ITEM] = id;
            gridCounts[slot][colCount] = param;
            break;
         case 2:
            gridCounts[slot][FIELD_START] = GameData.itemData[group][index][21] * this.durationScale;
            gridCounts[slot][FIELD_ITEM] = GameData.itemData[group][index][20];
            gridCounts[slot][colCount] = param;
            break;
         case 3:
            gridCounts[slot][FIELD_START] = GameData.itemData[group][index][9] * this.durationScale;
            gridCounts[slot][FIELD_ITEM] = GameData.itemData[group][index][8];
            // A nonzero attribute 38 on any member makes the count 2 instead of 1.
            gridCounts[slot][FIELD_COUNT] = (findAttrValue(38) == 0 ? 0 : 1) + 1;
            break;
         default:
            break;
      }
   }


    /**
     * Handles one frame of input. After pollInput the checks run in priority order, each ending
     * the frame when it acts: the quantity dialog, the member picker, an open DialogView, a tap on
     * the tab strip, then the handler of the current mode. The Options resume at the end runs only
     * on frames that reach the mode handlers.
     */
    public final void update() {
        if (input != null && input.enabled) {
            // pollInput() runs before any isPressed or hitTest query in this frame.
            input.pollInput();
            // Quantity dialog. The nested tests run accept (mask 196640 or the lower-left 30 px
            // corner), back (262144 or the lower-right corner), minus (the box at 259,143 or
            // 16400) and plus (the box at 385,143 or 32832) in that order. Only the first that
            // matches acts, and every path but accept returns.
            if (dirty) {
                Hud hud = this;
                if (!input.isPressed(196640) && !hud.input.wasInside(0, getHeight() - 30, 30, 30)) {
                    if (!hud.input.isPressed(262144) && !hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        if (!hud.input.pressedInside(259, 143, 64, 64) && !hud.input.isPressed(16400)) {
                            if (hud.input.pressedInside(385, 143, 64, 64) || hud.input.isPressed(32832)) {
                                hud.quantity++;
                                // A maxQuantity value of -1 means there is no upper cap. Any other value
                                // is the largest quantity allowed.
                                if (hud.maxQuantity != -1 && hud.quantity > hud.maxQuantity) {
                                    hud.quantity = hud.maxQuantity;
                                }
                            }
                        } else {
                            // Minus never goes below 1.
                            hud.quantity--;
                            if (hud.quantity <= 0) {
                                hud.quantity = 1;
                                return;
                            }
                        }
                        return;
                    }
                    // Back closes the dialog with nothing done.
                    hud.dirty = false;
                    return;
                }
                // Accept carries out actionType with the chosen quantity; for items from tables 0
                // to 2 the consume calls also pass the selected row's column 11 value, otherwise
                // -1.
                switch (hud.actionType) {
                    case 0:
                        FieldScene.consumeItem(hud.focusIndex, hud.quantity, hud.focusIndex / 100 <= 2 ? hud.dataTable[hud.selectedSlot][11] : -1);
                        DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[46]);
                        DialogView.getInstance().attach(hud.input);
                        break;
                    case 1:
                        // Buying costs column 0 price * quantity * getTier(), which is 2 in mode
                        // 8: price 50 for 3 units gives 300. Short of gold, the purchase screen
                        // opens and the dialog stays up because dirty is still set.
                        if (FieldScene.gold < GameData.itemData[hud.focusIndex / 100][hud.focusIndex % 100][0] * hud.quantity * hud.getTier()) {
                            PurchaseScreen.setMode(-6);
                            return;
                        }
                        // addItem returning false shows message 48 and takes no gold.
                        if (FieldScene.addItem((short) hud.focusIndex, (short) hud.quantity)) {
                            FieldScene.addGold(-GameData.itemData[hud.focusIndex / 100][hud.focusIndex % 100][0] * hud.quantity * hud.getTier());
                            DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[47]);
                        } else {
                            DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[48]);
                        }
                        DialogView.getInstance().attach(hud.input);
                        break;
                    case 2:
                        // Selling prices the item at pickerItemId, not focusIndex, and applies no tier
                        // multiplier. The item is consumed only if addGold returns true.
                        if (FieldScene.addGold(GameData.itemData[hud.pickerItemId / 100][hud.pickerItemId % 100][0] * hud.quantity)) {
                            FieldScene.consumeItem(hud.focusIndex, hud.quantity, hud.focusIndex / 100 <= 2 ? hud.dataTable[hud.selectedSlot][11] : -1);
                            DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[46]);
                            DialogView.getInstance().attach(hud.input);
                        }
                        break;
                    default:
                        break;
                }
                // After a use or a sale the counts have changed, so the bag list is rebuilt and
                // the selected cell's actions restored; a purchase leaves dataTable as it is, so
                // the list shown in mode 8 is not replaced by bag rows.
                if (hud.actionType != 1) {
                    hud.buildDisplayList(hud.itemIndex, false);
                    hud.loadSelectedData();
                    if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                        hud.performAction(hud.itemIndex);
                    }
                }
                hud.state = 0;
                hud.dirty = false;
                return;
            }
            // Member picker. A tap on a portrait both selects and confirms it. On a 320 px wide
            // screen with three members, detailGap is 35, the row spans 250 px from x = 35, and
            // portrait 1's box starts at 35 + 95 - 21 = 109.
            if (inDetailView) {
                Hud hud = this;
                if (!input.isPressed(196640)) {
                    int i = 0;
                    int hit;
                    while (true) {
                        if (i >= hud.detailCount) {
                            hit = 0;
                            break;
                        }
                        if (hud.input.wasInside((getWidth() >> 1) - (hud.detailCount * SLOT_WIDTH + (hud.detailCount - 1) * hud.detailGap >> 1) + (SLOT_WIDTH + hud.detailGap) * i - 21, (getHeight() >> 1) - 30, 30, 38)) {
                            hud.scrollOffset = i;
                            hit = 1;
                            break;
                        }
                        i++;
                    }
                    // With no tap and no accept, the keys move the highlight within 0 to
                    // detailCount - 1 and back closes the picker; none of these carry out the
                    // action.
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
                        } else if (hud.input.isPressed(262144) || hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                            hud.scrollOffset = 0;
                            hud.inDetailView = false;
                        }
                        return;
                    }
                }
                // actionCodes[0] decides what confirm does: 8 uses the item or skill on the chosen
                // member, 14 equips the item on them.
                switch (hud.actionCodes[0]) {
                    case 8:
                        // A member whose stat 0 is at or below 0 can only receive item 806;
                        // anything else shows message 39.
                        if (FieldScene.currentStats[FieldScene.partyOrder[hud.scrollOffset]][0] <= 0) {
                            if (hud.dataTable[hud.selectedSlot][1] != 806) {
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[39]);
                            } else {
                                FieldScene.getInstance().useItem(FieldScene.partyOrder[hud.scrollOffset], hud.dataTable[hud.selectedSlot][1], -1);
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[11]);
                            }
                        } else if (hud.isPaused) {
                            // Each heroSkills row stores two shorts per skill: the id at 2k and the
                            // required level at 2k+1. For example, slot 3 reads entries 6 and 7. A
                            // kind of 1 is refused when the target's stat 0 is already at max. A
                            // kind of 2 is refused when isAllReady() is true.
                            if (GameData.skills[FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][5] == 1 && FieldScene.currentStats[FieldScene.partyOrder[hud.scrollOffset]][0] == FieldScene.maxStats[FieldScene.partyOrder[hud.scrollOffset]][0]) {
                                DialogView.getInstance().showDialog((byte) 3, "不需要使用该技能");
                                DialogView.getInstance().attach(getInstance());
                                hud.isPaused = false;
                            } else if (GameData.skills[FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][5] == 2 && isAllReady()) {
                                DialogView.getInstance().showDialog((byte) 3, "不需要使用该技能");
                                DialogView.getInstance().attach(getInstance());
                                hud.isPaused = false;
                            } else if (FieldScene.currentStats[FieldScene.partyOrder[hud.itemIndex]][1] < GameData.skills[FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][8]) {
                                DialogView.getInstance().showDialog((byte) 3, "精元不足");
                                DialogView.getInstance().attach(getInstance());
                                hud.isPaused = false;
                            } else {
                                FieldScene.getInstance();
                                FieldScene.applyItemEffect(FieldScene.partyOrder[hud.scrollOffset], FieldScene.partyOrder[hud.itemIndex], FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]);
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[11]);
                                hud.isPaused = false;
                            }
                        } else {
                            // Column 4 of the row picks stat 0 or stat 1; when that stat is
                            // already at its maximum the use is refused with message 93, the
                            // picker closes and the rest of the frame is skipped.
                            if (hud.dataTable[hud.selectedSlot][4] == 0 && FieldScene.currentStats[FieldScene.partyOrder[hud.scrollOffset]][0] == FieldScene.maxStats[FieldScene.partyOrder[hud.scrollOffset]][0] || hud.dataTable[hud.selectedSlot][4] == 1 && FieldScene.currentStats[FieldScene.partyOrder[hud.scrollOffset]][1] == FieldScene.maxStats[FieldScene.partyOrder[hud.scrollOffset]][1]) {
                                hud.inDetailView = false;
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[93]);
                                DialogView.getInstance().attach(hud.input);
                                return;
                            }
                            // Ids 820 to 822 act on the member's equipped slot, and only when its
                            // level matches: 821 gives i = 2 and needs slotData level 2. A
                            // mismatch shows uiMessages[i + 39], so 40, 41 or 42; no equipped slot
                            // shows 40.
                            if (hud.dataTable[hud.selectedSlot][1] == hud.baseItemId || hud.dataTable[hud.selectedSlot][1] == hud.helpIconId || hud.dataTable[hud.selectedSlot][1] == hud.itemIdC) {
                                if (FieldScene.equipped[FieldScene.partyOrder[hud.scrollOffset]] == -1) {
                                    DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[40]);
                                } else {
                                    int i = hud.dataTable[hud.selectedSlot][1] - hud.baseItemId + 1;
                                    if (GameData.slotData[FieldScene.equipped[FieldScene.partyOrder[hud.scrollOffset]]][0] == i) {
                                        FieldScene.getInstance().useItem(FieldScene.partyOrder[hud.scrollOffset], hud.dataTable[hud.selectedSlot][1], -1);
                                        short id = FieldScene.equipped[FieldScene.partyOrder[hud.scrollOffset]];
                                        // The text is built after useItem, so it shows the
                                        // slotData level and skill that useItem left behind.
                                        DialogView.getInstance().showPair(new StringBuffer().append(hud.uiMessages[70]).append(GameData.starNames[id]).append(hud.uiMessages[71]).append(GameData.slotData[id][0]).append(hud.uiMessages[72]).toString(), new StringBuffer().append(hud.uiMessages[73]).append(GameData.itemTexts[GameData.slotData[id][GameData.slotData[id][0] + 4]][0]).toString());
                                    } else {
                                        DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[i + 40 - 1]);
                                    }
                                }
                            } else if (hud.dataTable[hud.selectedSlot][1] == 806) {
                                // Item 806 on a member whose stat 0 is above 0 shows message 44
                                // and is not used.
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[44]);
                            } else {
                                FieldScene.getInstance().useItem(FieldScene.partyOrder[hud.scrollOffset], hud.dataTable[hud.selectedSlot][1], -1);
                                DialogView.getInstance().showDialog((byte) 3, hud.uiMessages[11]);
                            }
                        }
                        // Counts changed, so the list for category itemIndex is rebuilt before the
                        // dialog is attached.
                        hud.buildDisplayList(hud.itemIndex, false);
                        DialogView.getInstance().attach(hud.input);
                        break;
                    case 14:
                        DialogView.getInstance().attach(hud.input);
                        // Items from tables 0 to 2 belong to the member whose id equals the table
                        // number; any other member gets a refusal built from their label and the
                        // instrumentNames entry, and the picker closes at once.
                        if (hud.dataTable[hud.selectedSlot][1] / 100 <= 2 && hud.dataTable[hud.selectedSlot][1] / 100 != FieldScene.partyOrder[hud.scrollOffset]) {
                            DialogView.getInstance().showDialog((byte) 3, new StringBuffer().append(FieldScene.labels[FieldScene.partyOrder[hud.scrollOffset]]).append(hud.uiMessages[37]).append(hud.instrumentNames[hud.dataTable[hud.selectedSlot][1] / 100]).toString());
                            hud.inDetailView = false;
                            return;
                        }
                        // Column 9 of the row is the required level; a member at exactly that
                        // level may equip it.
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
                // Both codes end in the picker closing and the page returning to state 0.
                hud.state = 0;
                hud.inDetailView = false;
                return;
            }
            // An open DialogView takes every frame's input until it closes.
            if (DialogView.active) {
                DialogView.getInstance().update();
                return;
            }
            // A tap on the strip, in any mode but 8, switches tab and then prepares the tabs that
            // need it; tab 3 enters mode 4 directly with its list already built, and tab 4 loads
            // quest category 0.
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
                        // charWidth(). This reads entries[0], so the list must not be empty.
                        wrapText(new StringBuffer().append(GameData.questTexts[entries[selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - charWidth());
                        return;
                    default:
                        break;
                }
                return;
            }
            // Sprite animation advances only on frames that reach the page handlers.
            for (int i = 0; i < equipSlots.length; i++) {
                equipSlots[i].tickAnimation();
            }
            for (int i = 0; i < bagSlots.length; i++) {
                bagSlots[i].tickAnimation();
            }
            switch (dragOffset[0]) {
                case 0: {
                    Hud hud = this;
                    // Mode 0, the tab strip. Back (262144 or the lower-right corner) closes the
                    // whole menu at the end of this case; every other input ends in the break
                    // below.
                    if (!input.isPressed(262144) && !hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        // The 16400 and 32832 keys cycle tabs with wrap-around and reset the page;
                        // each tab then gets the same preparation as a tap, so the preview drawn
                        // on the strip matches the tab.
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
                                    wrapText(new StringBuffer().append(GameData.questTexts[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - charWidth());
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
                                    wrapText(new StringBuffer().append(GameData.questTexts[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - charWidth());
                                    break;
                                case 6:
                                    hud.cursorRow = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else if (hud.input.isPressed(8448)) {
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
                        } else if (hud.input.isPressed(196640) || hud.wasInside(0, getHeight() - 30, 30, 30)) {
                            if (hud.dragOffset[0] == 0 && hud.animFrame == 0) {
                                hud.setMenu(1);
                                hud.cursorRow = 0;
                                hud.filterItemsGrid(hud.cursorRow == 0 ? FieldScene.partyOrder[hud.itemIndex] : hud.cursorRow + 2);
                                hud.loadDetailData();
                                hud.selectedSlot = -1;
                            } else {
                                hud.setMenu(hud.menuTabs[hud.animFrame]);
                                if (hud.dragOffset[0] == 2) {
                                    hud.selectedSlot = 0;
                                } else if (hud.dragOffset[0] == 3) {
                                    if (hud.itemIndex <= FieldScene.partySize) {
                                        hud.state = 1;
                                        hud.actionCursor = 0;
                                        hud.setLabels(hud.changeLabels, false, true);
                                    } else if (hud.itemIndex == FieldScene.partySize + 1) {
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
                                    // Modes 4 to 7: the first accept gives the page focus and
                                    // resets its cursor. The flag stays set until that page's back
                                    // action clears it, and while it is set accept only switches
                                    // mode.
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
                        // Taps on the strip page of tab 0: an equipment cell opens mode 1 on that
                        // slot, or a left-list row changes member.
                        if (hud.animFrame == 0) {
                            if (hud.hitTestEntries(true)) {
                                clipSize[0] = 100;
                                hud.setMenu(1);
                                hud.filterItemsGrid(hud.cursorRow == 0 ? FieldScene.partyOrder[hud.itemIndex] : hud.cursorRow + 2);
                                hud.loadDetailData();
                                hud.selectedSlot = -1;
                                break;
                            }
                            hud.hitTestPage();
                        }
                        break;
                    }
                    // Back from the strip frees and hides the menu, unlocks the caller's input and
                    // drops it, so update does nothing until setCaller is called again.
                    hud.reset();
                    hud.input.locked = false;
                    hud.input = null;
                    break;
                }
                case 1:
                    handleInput();
                    break;
                // Mode 2, the skill page. selectedSlot is a skill index into the member's
                // heroSkills pairs, moved by the 16400 and 32832 keys within inventorySize cells.
                case 2: {
                    Hud hud = this;
                    if (input.isPressed(16400)) {
                        hud.selectedSlot--;
                        if (hud.selectedSlot < 0) {
                            hud.selectedSlot = 0;
                        }
                    } else if (hud.input.isPressed(32832)) {
                        hud.selectedSlot++;
                        if (hud.selectedSlot > FieldScene.inventorySize - 1) {
                            hud.selectedSlot = FieldScene.inventorySize - 1;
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
                        // A skill can be used from here only when column 1 of its GameData.skills
                        // row is below 0 and the member has reached its level; it then opens the
                        // picker with code 8 and isPaused set.
                        if (GameData.skills[FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][1] < 0 && FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][(hud.selectedSlot << 1) + 1] <= FieldScene.levels[FieldScene.partyOrder[hud.itemIndex]]) {
                            hud.startAction(0, 0, new byte[]{8}, FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1], (byte) 4);
                            hud.isPaused = true;
                            hud.initSlots();
                        }
                    } else if (hud.input.isPressed(262144) || hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        if (hud.inDetailView) {
                            hud.inDetailView = false;
                        } else {
                            hud.setMenu(0);
                            hud.clearSelection();
                        }
                    }
                    // A tap on a skill cell selects it and behaves like accept; a tap on a
                    // left-list row changes member and resets the cell.
                    if (hud.hitTestGrid()) {
                        if (GameData.skills[FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1]][1] < 0 && FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][(hud.selectedSlot << 1) + 1] <= FieldScene.levels[FieldScene.partyOrder[hud.itemIndex]]) {
                            hud.startAction(0, 0, new byte[]{8}, FieldScene.heroSkills[FieldScene.partyOrder[hud.itemIndex]][hud.selectedSlot << 1], (byte) 4);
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
                // Mode 4, the item page: state 0 is the grid, states 1 to 3 are the option prompts
                // drawn by drawSubMode.
                case 4: {
                    Hud hud = this;
                    switch (state) {
                        case 0:
                            if (hud.input.isPressed(196640)) {
                                if (!hud.isLoaded) {
                                    hud.isLoaded = true;
                                    hud.selectedSlot = 0;
                                    hud.loadSelectedData();
                                    break;
                                } else if (hud.selectedSlot != -1 && hud.dataTable[hud.selectedSlot][1] != -1) {
                                    // Column 0 is the count. Categories 0 to 2 get the two-option
                                    // prompt 1, category 3 prompt 3 for ids in effectIds and
                                    // prompt 2 otherwise, category 4 prompt 3.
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
                            } else if (!hud.input.isPressed(262144) && !hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                                // The grid has 32 cells, four per row; the 4100 and 8448 keys move
                                // a whole row, and scrollToIndex keeps it in a five-row window.
                                if (hud.input.isPressed(4100)) {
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
                            // Taps: a category row rebuilds the list for itemIndex; a grid cell
                            // selects that cell and opens its prompt when it holds an item.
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
                            // Prompt 1: row 0 opens the member picker, row 1 the sale dialog. The
                            // cap is 1 below id 800 and the owned count otherwise, so 7 owned
                            // allows up to 7.
                            if (hud.input.isPressed(196640)) {
                                if (hud.cursorRow == 0) {
                                    hud.initSlots();
                                    break;
                                } else if (hud.cursorRow == 1) {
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
                            } else if (hud.input.isPressed(262144) || hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                                hud.state = 0;
                                hud.cursorRow = 0;
                            }
                            break;
                        case 2:
                            // Prompt 2 works the same way; its picker gets code 8 from
                            // performAction.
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
                            } else if (hud.input.isPressed(262144) || hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                                hud.state = 0;
                                hud.cursorRow = 0;
                            }
                            break;
                        case 3:
                            // Prompt 3 offers only the sale.
                            if (hud.input.isPressed(196640)) {
                                hud.setSelection(2, hud.focusIndex, hud.focusIndex / 100 < 8 ? 1 : FieldScene.sumItemCount(hud.focusIndex, -1));
                            } else if (hud.input.isPressed(262144) || hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                                hud.state = 0;
                                hud.cursorRow = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Mode 5, the quest list, in which selectedSlot indexes entries.
                case 5: {
                    Hud hud = this;
                    switch (state) {
                        case 0:
                            // The scroll thumb sits at y = 33 + selectedSlot * 42 / entries.length
                            // and is only tappable when the list is longer than the window.
                            if (hud.visibleCount < hud.entries.length && hud.input.pressedInside(142, 33 + hud.selectedSlot * 42 / hud.entries.length, 16, 26)) {
                                hud.active = true;
                            } else if (hud.active && hud.input.pointerInside(0, 0, getWidth(), getHeight())) {
                                if (hud.input.getPointerY() < 33) {
                                    hud.input.setPointerY(33);
                                }
                                if (hud.input.getPointerY() > 105) {
                                    hud.input.setPointerY(105);
                                }
                                // Dragging maps y 33 to 105 onto the entries: with 10 entries, y =
                                // 54 gives 21 * 9 / 42 = 4.
                                hud.selectedSlot = (hud.input.getPointerY() - 33) * (hud.entries.length - 1) / 42;
                                if (hud.selectedSlot >= hud.entries.length) {
                                    hud.selectedSlot = hud.entries.length - 1;
                                }
                                hud.pageIndex = hud.scrollStartFor(hud.selectedSlot);
                                wrapText(new StringBuffer().append(GameData.questTexts[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - charWidth());
                            } else if (hud.active && hud.input.wasInside(0, 0, getWidth(), getHeight())) {
                                hud.active = false;
                                hud.pageIndex = hud.scrollStartFor(hud.selectedSlot);
                                wrapText(new StringBuffer().append(GameData.questTexts[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - charWidth());
                            } else if (!hud.active && hud.hitTestSlot()) {
                                wrapText(new StringBuffer().append(GameData.questTexts[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - charWidth());
                            } else if (hud.hitTestList(hud.questCategories, 0, hud.rowSpacing)) {
                                hud.pageIndex = 0;
                                hud.selectedSlot = 0;
                                hud.loadEntries(hud.cursorRow);
                                wrapText(new StringBuffer().append(GameData.questTexts[hud.entries[hud.selectedSlot][12]][1]).append(" ").toString().toCharArray(), getWidth() / 3 - charWidth());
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
                            } else if (!hud.input.isPressed(196640) && !hud.input.wasInside(0, getHeight() - 30, 30, 30)) {
                                if ((hud.input.isPressed(262144) || hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) && hud.detailShown) {
                                    hud.detailShown = false;
                                    hud.pageIndex = 0;
                                    hud.selectedSlot = 0;
                                    hud.dragOffset[0] = 0;
                                }
                            } else if (hud.itemIndex != 2 && hud.entries[hud.selectedSlot][2] == 1 && hud.itemIndex == 0) {
                                // Column 7 in 10 to 12 names the reward directly with row 0, and
                                // the entry is settled whatever applyReward returns; any other
                                // value uses column 8 as an item id, and the entry is settled only
                                // when applyReward succeeds, message 48 otherwise.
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
                // Mode 6: the first eight slot sprites animate every frame while the page is
                // shown.
                case 6:
                    for (int i = 0; i < 8; i++) {
                        slotSprites[i].updateAnimation();
                    }
                    handleInput3();
                    break;
                case 7:
                    handleInput4();
                    break;
                // Mode 8, the shop. Twenty cells a page; the item is
                // GameData.lists[listIndex][selectedSlot + actionTimer * 20], so cell 3 of page 1
                // is entry 23.
                case 8: {
                    Hud hud = this;
                    if (input.isPressed(196640)) {
                        if (!hud.detailOpen) {
                            hud.detailOpen = true;
                            hud.selectedSlot = 0;
                            hud.focusIndex = GameData.lists[GameData.listIndex][hud.selectedSlot + FieldScene.actionTimer * 20];
                            hud.startAction(0, 0, new byte[]{11}, hud.focusIndex, (byte) 0);
                            hud.loadStarData();
                        } else if (hud.selectedSlot + FieldScene.actionTimer * 20 < GameData.lists[GameData.listIndex].length) {
                            // Buying caps at 1 for ids below 800 and at 99 otherwise; a cell past
                            // the end of the list does nothing.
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
                        // Without grid focus the 4100 and 8448 keys turn pages; with focus they
                        // move a row, and moving up from the top row or down past cell 19 changes
                        // page and lands on cell 0.
                        if (!hud.detailOpen) {
                            if (--FieldScene.actionTimer < 0) {
                                FieldScene.actionTimer = 0;
                            }
                        } else {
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
                    } else if (hud.input.isPressed(262144) || hud.input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        // Back drops grid focus, or closes the menu through reset when the grid is
                        // not focused.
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
            // A script step that waits on the menu is resumed once at the end of the frame, and only
            // when input was enabled.
            if (Options.getInstance().dialogActive) {
                Options.getInstance().dialogActive = false;
                Options.getInstance().apply();
            }
        }
    }

    // ---------------------------------------------------------------
    //  Drawing: paint the menu screen
    // ---------------------------------------------------------------

    /**
     * Paints the menu: the background and panel, the tab bar, the gold and
     * fame counters, the page of the current mode, the result dialog when it
     * is up, and finally the buttons and the dialog overlay.
     *
     * @param g2 the {@link Graphics} context to draw into
     */
    public final void paint(Graphics g2) {
        // The whole screen is tinted first. The panel is full width for the tab whose mode is 6
        // (in states 0, 7, 9 and 10) and for mode 7; otherwise it starts at cellHeight to leave
        // room for the left list.
        Draw.drawAlphaRect( g2, 3355494, 0, 0, getWidth(), getHeight() );
        if ( ( menuTabs[ animFrame ] == 6 && ( state == 0 || state == 7 || state == 10
                || state == 9 ) ) || menuTabs[ animFrame ] == 7 ) {
            Draw.drawAlphaRect( g2, 5738397, 4, 27, getWidth() - 8, getHeight() - 45 );
        } else {
            Draw.drawAlphaRect( g2, 5738397, cellHeight, 27, getWidth() - cellHeight - 4, getHeight() - 45 );
        }

        Draw.drawImage( g2, background2, 0, getWidth() - 4, getHeight() - 20, 40 );

        // Inactive tabs are drawn first and the current one last, from the top half of imgBorder
        // rather than the bottom half that drawTabButton uses; mode 8 has no strip.
        if ( dragOffset[ 0 ] != 8 ) {
            for ( int i2 = 0; i2 < animFrame; i2++ ) {
                drawTabButton( g2, 2 + i2 * 46, 2 );
                BitmapFont.drawString( g2, tabNames[ i2 ], 2 + i2 * 46 + 18, 6, 17, 0 );
            }
            int i = ( menuTabs.length - 1 );
            while ( i > animFrame ) {
                drawTabButton( g2, 2 + i * 46, 2 );
                BitmapFont.drawString( g2, tabNames[ i ], 2 + i * 46 + 18, 6, 17, 0 );
                i--;
            }
            g2.drawRegion( imgBorder, 0, 0, 39, 23, 0, 2 + animFrame * 46, 2, 0 );
            BitmapFont.drawString( g2, tabNames[ animFrame ], 2 + animFrame * 46 + 18, 6, 17, 16777215 );

        }
        drawGold( g2 );

        // Mode 0 previews the current tab's page; modes 1 to 8 draw their own pages.
        switch ( dragOffset[ 0 ] ) {
            case 0: {
                switch ( animFrame ) {
                    case 0:
                        drawTabs( g2, 0 );

                        // itemIndex -1 falls back to the first member.
                        byte partyMemberId = FieldScene.partyOrder[ itemIndex == -1 ? 0 : itemIndex ];
                        BitmapFont.drawString( g2, uiMessages[ 0 ] + FieldScene.levels[ partyMemberId ], contentWidth, rowHeight, 20, 16776960 );
                        BitmapFont.drawString( g2, uiMessages[ 1 ] + FieldScene.currentStats[ partyMemberId ][ 0 ] + " / " + FieldScene.maxStats[ partyMemberId ][ 0 ], contentWidth, rowHeight + 18, 20, 16711680 );
                        BitmapFont.drawString( g2, uiMessages[ 2 ] + FieldScene.currentStats[ partyMemberId ][ 1 ] + " / " + FieldScene.maxStats[ partyMemberId ][ 1 ], contentWidth, rowHeight + 36, 20, 255 );
                        BitmapFont.drawString( g2, uiMessages[ 3 ] + FieldScene.expPoints[ partyMemberId ] + " / " + FieldScene.expForLevel( FieldScene.levels[ partyMemberId ] ), contentWidth, rowHeight + 54, 20, 65280 );

                        // Stats 3 to 8 in three columns 85 px apart on rows 4 and 5: stat 7 lands
                        // in column 1 of row 5.
                        for ( int i3 = 3; i3 <= 8; i3++ ) {
                            BitmapFont.drawString( g2, combatStatLabels[ i3 - 3 ] + FieldScene.maxStats[ partyMemberId ][ i3 ], contentWidth + ( ( i3 - 3 ) % 3 ) * 85, rowHeight + ( ( i3 - 3 ) / 3 + 4 ) * 18, 20, 16776960 );
                        }
                        //如果装备了伴侣
                        if ( FieldScene.equipSlots[ FieldScene.partyOrder[ itemIndex ] ][ 6 ] != -1 ) {
                            drawScrollingText( g2, contentWidth - 15, rowHeight + 108, 265, FieldScene.menuLabels[ FieldScene.equipData[ FieldScene.partyOrder[ itemIndex ] ][ 1 ][ 0 ] % 100 ], 0 );
                        }
                        drawItemSlots( g2 );
                        break;
                    case 1:
                        drawTabs( g2, 0 );
                        drawSkillsPage( g2 );
                        break;
                    case 2:
                        drawMainPanel( g2 );
                        break;
                    case 3: {
                        drawTabs( g2, 0 );
                        drawSubMode( g2 );
                        break;
                    }
                    case 4:
                        drawTabs( g2, 0 );

                        drawEntries( g2 );
                        break;
                    case 5:
                        paintByState( g2 );
                        break;
                    case 6:
                        drawGrid( g2 );
                        break;
                }
                break;
            }
            case 1: {
                drawTabs( g2, 0 );
                drawItemSlots( g2 );
                // Mode 1: state 0 shows the item in the chosen slot; state 1 adds the candidate
                // list and draws the current and the candidate item side by side.
                switch ( state ) {
                    case 0:
                        drawItemInfo( g2, contentWidth, rowHeight + 10, FieldScene.equipData[ FieldScene.partyOrder[ itemIndex ] ][ cursorRow ][ 0 ], attrIndices, 0, 0, 274 );
                        break;

                    case 1:
                        drawSlotGrid( g2 );
                        drawItemDetails( g2, 50, 95, FieldScene.equipData[ FieldScene.partyOrder[ itemIndex ] ][ cursorRow ][ 0 ], attrIndices );
                        if ( selectedSlot >= 0 ) {
                            drawItemDetails( g2, 200, 95, dataTable[ selectedSlot ][ 1 ], pendingData );
                        }
                        // The arrows bob by 4 px while Clock.ticks % 10 is 6 to 9, four ticks out
                        // of ten.
                        g2.drawRegion( arrowImage, 19, 0, 19, 17, 0, 248, 170 + ( Clock.ticks % 10 > 5 ? 4 : 0 ), 0 );
                        g2.drawRegion( arrowImage, 0, 0, 19, 17, 0, 248, 170 + 35 - ( Clock.ticks % 10 > 5 ? 4 : 0 ), 0 );
                        break;
                }
                break;
            }
            case 2:
                drawTabs( g2, 0 );
                drawSkillsPage( g2 );
                break;
            case 3: {
                drawMainPanel( g2 );
                break;
            }
            case 4:
                drawTabs( g2, 0 );
                drawSubMode( g2 );
                break;
            case 5:
                drawTabs( g2, 0 );
                drawEntries( g2 );
                break;
            case 6:
                paintByState( g2 );
                break;
            case 7:
                drawGrid( g2 );
                break;
            case 8:
                drawTabs( g2, 2 );
                drawShopPage( g2, 20, GameData.listIndex );
                break;
        }

        // Quantity dialog drawn over everything. Items below id 800 show their name and icon,
        // others their icon and the number being chosen; the price line uses the same price *
        // quantity * getTier() as update and is left out for actionType 0.
        if ( dirty ) {
            if ( pickerItemId / 100 < 8 ) {
                Draw.drawAlphaRect( g2, 3355494, 0, 0, getWidth(), getHeight() );
                Draw.drawFrame( g2, 5, getHeight() / 6, getWidth() - 10, ( getHeight() / 3 ) << 1, 255, 2 );
                //图标显示
                BitmapFont.drawString( g2, uiMessages[ 79 + actionType ], ( getWidth() >> 1 ), ( getHeight() >> 1 ) - 3 * lineHeight() + 5, 33, 16776960 );
                BitmapFont.drawString( g2, GameData.itemInfo[ pickerItemId / 100 ][ pickerItemId % 100 ][ 0 ], ( getWidth() >> 1 ), ( getHeight() >> 1 ) - lineHeight(), 33, 16776960 );
                slotSprites[ 0 ].showFrame( g2, GameData.itemData[ pickerItemId / 100 ][ pickerItemId % 100 ][ 1 ], (byte) -1, ( getWidth() >> 1 ), ( getHeight() >> 1 ) + 5 );
                if ( actionType != 0 ) {
                    drawLabeledValue( g2, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ) + 30, uiMessages[ 45 ], GameData.itemData[ pickerItemId / 100 ][ pickerItemId % 100 ][ 0 ] * quantity * getTier() );
                }
            } else {
                Draw.drawAlphaRect( g2, 3355494, 0, 0, getWidth(), getHeight() );
                Draw.drawFrame( g2, 5, getHeight() / 6, getWidth() - 10, ( getHeight() / 3 ) << 1, 255, 2 );
                //图标显示
                BitmapFont.drawString( g2, uiMessages[ 79 + actionType ], ( getWidth() >> 1 ), ( getHeight() >> 1 ) - 3 * lineHeight() + 5, 33, 16776960 );
                slotSprites[ 0 ].showFrame( g2, GameData.itemData[ pickerItemId / 100 ][ pickerItemId % 100 ][ 1 ], (byte) -1, ( getWidth() >> 1 ), ( getHeight() >> 1 ) - 2 * lineHeight() + 5 );
                //调整数量
                Draw.drawImage( g2, cursorImage, 0, getWidth() >> 1, ( getHeight() >> 1 ), 3 );
                BitmapFont.drawString( g2, quantity + "", ( getWidth() >> 1 ), ( getHeight() >> 1 ) - lineHeight() + ( 8 ), 17, 16777215 );
                if ( actionType != 0 ) {
                    drawLabeledValue( g2, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ) + 30, uiMessages[ 45 ], GameData.itemData[ pickerItemId / 100 ][ pickerItemId % 100 ][ 0 ] * quantity * getTier() );
                }

            }
            drawGold( g2 );
        }

        // Picker, corner buttons and DialogView go last so they cover the page.
        drawSlots( g2 );

        draw( g2, true, true );
        DialogView.getInstance().draw( g2 );
    }

    /**
     * Loads the sprites and images the menu needs and opens the first page.
     *
     * @return always true
     */
    public final boolean canOpen() {
        // Also resets the shop page counter; the per-member sprite arrays are rebuilt each time
        // for the party's current size.
        ensureResources();
        FieldScene.actionTimer = 0;
        bagSlots = new Sprite[FieldScene.partySize + 1];
        for ( int i3 = 0; i3 < bagSlots.length; i3++ ) {
            bagSlots[ i3 ] = new Sprite();
            // The frame index is member * 3 << 1, that is member * 6: member 2 starts on frame 12.
            bagSlots[ i3 ].advanceFrame( GameUtils.frameTable[ FieldScene.partyOrder[ i3 ] * 3 << 1 ], false);
        }

        backupSlots = new Sprite[FieldScene.partySize + 1];
        for ( int i3 = 0; i3 < backupSlots.length; i3++ ) {
            backupSlots[ i3 ] = new Sprite();
            backupSlots[ i3 ].advanceFrame( 141, false);
        }

        for ( int i3 = 0; i3 < bagSprites.length; i3++ ) {
            bagSprites[ i3 ] = new Sprite();
            bagSprites[ i3 ].advanceFrame( 58, false);
        }

        background = ImageLoader.loadImage( 142 );
        emptySlotImage = ImageLoader.loadImage( 141 );
        background2 = ImageLoader.loadImage( 829 );
        coinImage = ImageLoader.loadImage( 407 );
        arrowImage = ImageLoader.loadImage( 5 );
        imgBorder = ImageLoader.loadImage( 416 );
        cursorImage = ImageLoader.loadImage( 424 );
        this.icon = ImageLoader.loadImage( 426 );
        buttonImage = ImageLoader.loadImage( 425 );
        highlightImage = ImageLoader.loadImage( 15 );
        frameImage = ImageLoader.loadImage( 16 );
        sharedImage = ImageLoader.loadImage( 12 );

        // Starts on the strip; openPage moves to another page afterwards.
        setMenu( 0 );

        visible = true;

        return true;
    }

    /**
     * Creates the shared sprites and the bottom bar image if they are missing.
     */
    public final void ensureResources() {

        // Only missing entries are rebuilt, so the array refills after releaseResources nulls its
        // entries.
        for ( int i3 = 0; i3 < equipSlots.length; i3++ ) {
            if ( equipSlots[ i3 ] == null ) {
                equipSlots[ i3 ] = new Sprite();
                equipSlots[ i3 ].advanceFrame( GameData.slotData[ i3 ][ 9 ], false);
            }
        }

        // The array is built all at once, and only when it is null.
        if ( slotSprites == null ) {
            slotSprites = new Sprite[33];
            for ( int i3 = 0; i3 < slotSprites.length; i3++ ) {
                slotSprites[ i3 ] = new Sprite();
                slotSprites[ i3 ].advanceFrame( 62, false);
            }
        }
        if ( background2 == null ) {
            background2 = ImageLoader.loadImage( 829 );
        }
    }

    /**
     * Frees the shared sprites and the bottom bar image.
     */
    public final void releaseResources() {
        // Nothing to free before the first ensureResources (a battle before the menu was opened).
        // Nulling the entries and the array lets ensureResources rebuild them on its next call.
        if (slotSprites == null) {
            return;
        }
        for ( int i = 0; i < equipSlots.length; i++ ) {
            Sprite sprite = equipSlots[ i ];
            sprite.animator.release();
            equipSlots[ i ] = null;
        }
        for ( int i = 0; i < slotSprites.length; i++ ) {
            Sprite sprite = slotSprites[ i ];
            sprite.animator.release();
            slotSprites[ i ] = null;
        }
        slotSprites = null;

        background2 = null;
    }

    /**
     * Sets the option labels for the given menu mode.
     *
     * @param page the menu mode
     */
    private void showSubMenu(int page) {
        // Modes 0 to 2 list the party only; mode 3 lists the party and then the two extra rows in
        // state 0, or the change labels in state 1; modes 4 and 5 list their categories; other
        // modes keep whatever listEntries held.
        switch ( page ) {
            case 0:
            case 1:
            case 2:
                setLabels( upgradeLabels, true, false );
                break;
            case 3:
                if ( state == 0 ) {
                    setLabels( upgradeLabels, true, true );
                } else if ( state == 1 ) {
                    setLabels( changeLabels, false, true );
                }
                break;
            case 4:
                setLabels( equipTypeNames, false, true );
                break;
            case 5:
                setLabels( questCategories, false, true );
                break;
        }
    }

    /**
     * Opens the item list (mode 8) and sets its labels.
     *
     * @param i2 unused
     * @param type selects the label set: 1, 2 or 3 entries
     */
    public final void showPage(int i2, int type) {
        // The mode in use is kept in dragOffset[1] and the page counter restarts at 0.
        dragOffset[ 1 ] = dragOffset[ 0 ];
        dragOffset[ 0 ] = 8;
        FieldScene.actionTimer = 0;
        // Any other type leaves the left list as it was.
        switch ( type ) {
            case 1:
                setLabels( quantityLabels, false, true );
                return;
            case 2:
                setLabels( countLabels, false, true );
                return;
            case 3:
                setLabels( singleLabel, false, true );
                return;
        }
    }

    /**
     * Switches the menu to the given mode, remembering the previous one.
     *
     * @param targetState the menu mode to switch to
     */
    public final void setMenu(int targetState) {

        // showSubMenu runs after the mode changes, with whatever state the caller left, and
        // selectedSlot is set to 0 afterwards.
        dragOffset[ 1 ] = dragOffset[ 0 ];
        dragOffset[ 0 ] = targetState;
        showSubMenu( targetState );
        selectedSlot = 0;

    }

    /**
     * Resets the menu state and frees the menu's sprites and images.
     */
    public final void reset() {
        busy2 = false;
        animFrame = 0;
        itemIndex = 0;
        actionCursor = -1;
        busy = false;
        cellFocused = false;
        // Cursors are cleared before setMenu(0), which then sets selectedSlot back to 0.
        clearSelection();
        setMenu( 0 );
        state = 0;
        visible = false;
        // Assumes canOpen has run since the last reset, since every entry is dereferenced.
        // bagSlots is recreated there.
        for ( int i2 = 0; i2 < bagSlots.length; i2++ ) {
            Sprite sprite = bagSlots[ i2 ];
            sprite.animator.release();
            bagSlots[ i2 ] = null;
        }

        bagSlots = null;
        for ( int i2 = 0; i2 < backupSlots.length; i2++ ) {
            Sprite sprite = backupSlots[ i2 ];
            sprite.animator.release();
            backupSlots[ i2 ] = null;
        }
        for ( int i2 = 0; i2 < bagSprites.length; i2++ ) {
            Sprite sprite = bagSprites[ i2 ];
            sprite.animator.release();
            bagSprites[ i2 ] = null;
        }
        // The image ids are released in ImageLoader, then every image field is set to null.
        ImageLoader.releaseImage( 141 );
        ImageLoader.releaseImage( 405 );
        ImageLoader.releaseImage( 702 );
        ImageLoader.releaseImage( 404 );
        ImageLoader.releaseImage( 703 );
        ImageLoader.releaseImage( 7 );
        ImageLoader.releaseImage( 407 );
        ImageLoader.releaseImage( 17 );
        ImageLoader.releaseImage( 5 );
        ImageLoader.releaseImage( 415 );
        ImageLoader.releaseImage( 416 );
        ImageLoader.releaseImage( 421 );
        ImageLoader.releaseImage( 6 );
        ImageLoader.releaseImage( 424 );
        ImageLoader.releaseImage( 426 );
        ImageLoader.releaseImage( 425 );
        ImageLoader.releaseImage( 15 );
        ImageLoader.releaseImage( 428 );
        ImageLoader.releaseImage( 16 );
        ImageLoader.releaseImage( 500 );
        ImageLoader.releaseImage( 12 );
        ImageLoader.releaseImage( 829 );
        ImageLoader.releaseImage( 142 );
        background = null;
        sharedImage = null;
        frameImage = null;
        highlightImage = null;
        buttonImage = null;
        this.icon = null;
        cursorImage = null;
        imgBorder = null;
        arrowImage = null;
        coinImage = null;
        background2 = null;
        emptySlotImage = null;
    }

    /**
     * Draws a framed grey panel.
     *
     * @param g the Graphics context for this frame
     * @param x the horizontal screen position in pixels
     * @param y the vertical screen position in pixels
     * @param width the width in pixels
     * @param height the height in pixels
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height) {

        // Fills with an alpha rectangle, then draws an inner rounded border 2 px in, then the
        // outer outline, so the outline sits on top.
        Draw.drawAlphaRect( g, 13421772, x, y, width, height );
        Draw.drawRoundRect( g, x + 2, y + 2, width - 3, height - 3, 4473924 );
        Draw.drawOutline( g, x, y, width, height, 0 );
    }

    /**
     * Draws the equipment slot grid for the current party member.
     *
     * @param g the Graphics context for this frame
     */
    private void drawItemSlots(Graphics g) {

        // The portrait sits at 66,33 and each equipment cell at its slotCoords pair; cell i uses
        // slotSprites[i] with frame column 2 of the equipData entry.
        backupSlots[ itemIndex ].showFrame( g, FieldScene.partyOrder[ itemIndex ], (byte) -1, 66, 33 );
        for ( int i2 = 0; i2 < FieldScene.equipData[ FieldScene.partyOrder[ itemIndex == -1 ? 0 : itemIndex ] ].length; i2++ ) {
            drawPanel( g, slotCoords[ i2 << 1 ], slotCoords[ ( i2 << 1 ) + 1 ], 24, 23 );

            if ( i2 == cursorRow ) {
                Draw.drawOutline( g, slotCoords[ i2 << 1 ], slotCoords[ ( i2 << 1 ) + 1 ], 24, 23, 65280 );
            }

            if ( FieldScene.equipData[ FieldScene.partyOrder[ itemIndex == -1 ? 0 : itemIndex ] ][ i2 ][ 0 ] != -1 ) {
                slotSprites[ i2 ].showFrame( g, FieldScene.equipData[ FieldScene.partyOrder[ itemIndex == -1 ? 0 : itemIndex ] ][ i2 ][ 2 ], (byte) -1, slotCoords[ i2 << 1 ] + 13, slotCoords[ ( i2 << 1 ) + 1 ] + 12 );
            }
        }
        // When column 6 of the member's equipSlots row is set, cells from 1 on get the background
        // image drawn over them, 2 px left and 4 px up.
        if ( FieldScene.equipSlots[ FieldScene.partyOrder[ itemIndex ] ][ 6 ] != -1 ) {
            for ( int i2 = 1; i2 < FieldScene.equipData[ FieldScene.partyOrder[ itemIndex == -1 ? 0 : itemIndex ] ].length; i2++ ) {//夥伴的标志
                Draw.drawImage( g, background, 0, slotCoords[ i2 << 1 ] - 2, slotCoords[ ( i2 << 1 ) + 1 ] - 4, 0 );
            }
        }
    }

    /**
     * Draws the gold and fame counters in the lower corners.
     *
     * @param g the Graphics context for this frame
     */
    private void drawGold(Graphics g) {

        // drawRegion's last argument is the MIDP anchor: 6 is LEFT|VCENTER and 10 RIGHT|VCENTER,
        // so the first icon starts at contentWidth - 10 and the second ends at three quarters of
        // the width.
        g.drawRegion( coinImage, 0, 18, 17, 14, 0, contentWidth - 10, BaseCanvas.getHeight() - 10, 6 );
        BitmapFont.drawString( g, FieldScene.gold + "", contentWidth + coinImage.getWidth() - 10, BaseCanvas.getHeight() - 17, 0, 16776960 );
        g.drawRegion( coinImage, 0, 0, 17, 18, 0, ( BaseCanvas.getWidth() >> 2 ) * 3 - 20, BaseCanvas.getHeight() - 10, 10 );
        BitmapFont.drawString( g, FieldScene.fame + "", ( BaseCanvas.getWidth() >> 2 ) * 3 - 20, BaseCanvas.getHeight() - 17, 0, 16776960 );

    }

    /**
     * Draws the items page: the item grid with its hint, or the action
     * choices for the selected item.
     *
     * @param g the Graphics context for this frame
     */
    private void drawSubMode(Graphics g) {

        // State 0 draws the grid with a hint for the current category until the grid has focus;
        // states 1 to 3 draw the prompts handled in update, with the highlight following
        // cursorRow.
        switch ( state ) {
            case 0:
                drawItemGrid( g, resultCount );
                if ( !isLoaded ) {
                    switch ( itemIndex ) {
                        case 0:
                            BitmapFont.drawString( g, "按5键选择武器", 57, 200, 0, 16776960 );
                            break;
                        case 1:
                            BitmapFont.drawString( g, "按5键选择防具", 57, 200, 0, 16776960 );
                            break;
                        case 2:
                            BitmapFont.drawString( g, "按5键选择饰品", 57, 200, 0, 16776960 );
                            break;
                        case 3:
                            BitmapFont.drawString( g, "按5键选择丹药", 57, 200, 0, 16776960 );
                            break;
                        case 4:
                            BitmapFont.drawString( g, "按5键选择材料", 57, 200, 0, 16776960 );
                            break;
                    }
                }
                break;
            case 1:
                Draw.drawAlphaRect( g, 3355494, 0, 0, getWidth(), getHeight() );
                Draw.drawFrame( g, 5, getHeight() / 6, getWidth() - 10, ( getHeight() / 3 ) << 1, 255, 2 );
                drawPanel( g, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ) - 40, 80, 30 );
                drawPanel( g, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ), 80, 30 );
                Draw.drawOutline( g, ( getWidth() >> 1 ) - 40, cursorRow == 0 ? ( getHeight() >> 1 ) - 40 : ( getHeight() >> 1 ), 80, 30, 65280 );
                BitmapFont.drawString( g, "装 备", ( getWidth() >> 1 ), ( getHeight() >> 1 ) - 34, 17, cursorRow == 0 ? 16777215 : 0 );
                BitmapFont.drawString( g, "出 售", ( getWidth() >> 1 ), ( getHeight() >> 1 ) + 6, 17, cursorRow == 1 ? 16777215 : 0 );
                break;
            case 2:
                Draw.drawAlphaRect( g, 3355494, 0, 0, getWidth(), getHeight() );
                Draw.drawFrame( g, 5, getHeight() / 6, getWidth() - 10, ( getHeight() / 3 ) << 1, 255, 2 );
                drawPanel( g, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ) - 40, 80, 30 );
                drawPanel( g, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ), 80, 30 );
                Draw.drawOutline( g, ( getWidth() >> 1 ) - 40, cursorRow == 0 ? ( getHeight() >> 1 ) - 40 : ( getHeight() >> 1 ), 80, 30, 65280 );
                BitmapFont.drawString( g, "使 用", ( getWidth() >> 1 ), ( getHeight() >> 1 ) - 34, 17, cursorRow == 0 ? 16777215 : 0 );
                BitmapFont.drawString( g, "出 售", ( getWidth() >> 1 ), ( getHeight() >> 1 ) + 6, 17, cursorRow == 1 ? 16777215 : 0 );

                break;
            case 3:
                Draw.drawAlphaRect( g, 3355494, 0, 0, getWidth(), getHeight() );
                Draw.drawFrame( g, 5, getHeight() / 6, getWidth() - 10, ( getHeight() / 3 ) << 1, 255, 2 );
                drawPanel( g, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ) - 30, 80, 30 );
                Draw.drawOutline( g, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ) - 30, 80, 30, 65280 );
                BitmapFont.drawString( g, "出 售", ( getWidth() >> 1 ), ( getHeight() >> 1 ) - 23, 17, 16777215 );
                break;
        }
    }

    /**
     * Draws the visible 4 x 5 part of the item grid, its scroll bar and,
     * when an item is picked, its details.
     *
     * @param g the Graphics context for this frame
     * @param count the number of entries in the grid
     */
    private void drawItemGrid(Graphics g, int count) {

        // Five visible rows of four from cell pageIndex * 4: with pageIndex 2, cells 8 to 27 are
        // drawn and cell 11 lands in column 3 of row 0 at x 152, y 40.
        for ( int i3 = pageIndex << 2; i3 < 20 + ( pageIndex << 2 ); i3++ ) {
            drawPanel( g, 50 + 34 * ( ( i3 - ( pageIndex << 2 ) ) % 4 ), 40 + 34 * ( ( i3 - ( pageIndex << 2 ) ) / 4 ), 24, 23 );
            if ( i3 == selectedSlot && ( isLoaded || inSlotSelect ) ) {
                Draw.drawOutline( g, 50 + 34 * ( ( i3 - ( pageIndex << 2 ) ) % 4 ), 40 + 34 * ( ( i3 - ( pageIndex << 2 ) ) / 4 ), 24, 23, 65280 );
            }
            // Cells past count stay empty panels, and placeholders with id -1 are skipped.
            if ( i3 < count ) {
                if ( dataTable[ i3 ][ 1 ] != -1 ) {
                    slotSprites[ i3 ].showFrame( g, dataTable[ i3 ][ 3 ], (byte) -1, 63 + 34 * ( ( i3 - ( pageIndex << 2 ) ) % 4 ), 52 + 34 * ( ( i3 - ( pageIndex << 2 ) ) / 4 ) );
                    // Column 3 is the icon frame and column 0, the count, is printed at the cell's
                    // lower right.
                    Draw.drawNumber( g, dataTable[ i3 ][ 0 ], 74 + 34 * ( ( i3 - ( pageIndex << 2 ) ) % 4 ), 62 + 34 * ( ( i3 - ( pageIndex << 2 ) ) / 4 ), 2, 40 );
                }
            }
        }
        Draw.drawScrollBar( g, 195, 40, 160, 18 + ( pageIndex << 2 ), selectedSlot == -1 ? 0 : selectedSlot );
        if ( isLoaded ) {
            drawItemDetailsAt( g, 212, 43, dataTable[ selectedSlot ][ 1 ], this.attrIndices );
        }
    }

    /**
     * Draws the header for lists 0 to 2, the fixed 4 by 5 panel grid, the icons of page
     * actionTimer and the focused item's details.
     */
    private void drawShopPage(Graphics g, int x, int category) {
        if (category == 0) {
            BitmapFont.drawString(g, "装 备 商 人", getWidth() >> 1, 5, 0x11, 0xFFFF00);
        } else if (category == 1) {
            BitmapFont.drawString(g, "丹 药 商 人", getWidth() >> 1, 5, 0x11, 0xFFFF00);
        } else if (category == 2) {
            BitmapFont.drawString(g, "材 料 商 人", getWidth() >> 1, 5, 0x11, 0xFFFF00);
        }

        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 5; row++) {
                drawPanel(g, 50 + col * 34, 40 + row * 34, 24, 23);
            }
        }

        int index;
        // Grid position comes from the list index: index 27 is column 27 % 4 = 3 and row (27 % 20)
        // / 4 = 1, so x 152, y 74, drawn with slotSprites[7].
        for (index = FieldScene.actionTimer * 20; index < (FieldScene.actionTimer + 1) * 20; ++index) {
            if (index == selectedSlot + FieldScene.actionTimer * 20 && detailOpen) {
                Draw.drawOutline(g, 50 + index % 4 * 34, 40 + (index % 20) / 4 * 34, 24, 23, 0x00FF00);
            }

            if (index < GameData.lists[GameData.listIndex].length) {
                short itemId = GameData.lists[GameData.listIndex][index];
                slotSprites[index % 20].showFrame(g, GameData.itemData[itemId / 100][itemId % 100][1], (byte) -1, 50 + 13 + index % 4 * 34, 40 + 12 + index % 20 / 4 * 34);
            }
        }

        if (detailOpen && selectedSlot + FieldScene.actionTimer * 20 < dataTable.length) {
            // The item id shown here comes from actionItemId, not from the grid entry. -1 means
            // nothing to show.
            int itemId = actionItemId;
            short[] attrs = this.attrIndices;
            if (itemId != -1) {
                int type = itemId / 100;
                int idx = itemId % 100;
                BitmapFont.drawString(g, GameData.itemInfo[type][idx][0], 192, 43, 0, 0xFFFF00);

                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                        drawLabeledValue(g, 192, 43 + BaseCanvas.lineHeight(), "等级: ", attrs[7]);

                        for (index = 0; index < 2; ++index) {
                            if (attrs[2 + (index << 1)] != -1) {
                                drawLabeledValue(g, 192, 43 + BaseCanvas.lineHeight() * (index + 3), detailStatLabels[attrs[2 + (index << 1)]], attrs[3 + (index << 1)]);
                            }
                        }

                        if (type < 3) {
                            drawLabeledValue(g, 192, 43 + (BaseCanvas.lineHeight() << 1), "强化: ", attrs[9]);
                            drawScrollingText(g, 182, 43 + BaseCanvas.lineHeight() * 5, 130, GameData.itemInfo[type][idx][1], 3);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        drawLabeledValue(g, 192, 43 + BaseCanvas.lineHeight(), "等级: ", attrs[7]);

                        for (index = 0; index < 2; ++index) {
                            if (attrs[2 + (index << 1)] != -1) {
                                drawLabeledValue(g, 192, 43 + BaseCanvas.lineHeight() * (index + 2), detailStatLabels[attrs[2 + (index << 1)]], attrs[3 + (index << 1)]);
                            }
                        }

                        drawScrollingText(g, 182, 43 + (BaseCanvas.lineHeight() << 2), 130, GameData.itemInfo[type][idx][1], 3);
                        break;
                    case 6:
                    case 7:
                        drawLabeledValue(g, 192, 43 + BaseCanvas.lineHeight(), "等级: ", attrs[7]);

                        for (index = 0; index < 2; ++index) {
                            if (attrs[2 + (index << 1)] != -1) {
                                drawLabeledValue(g, 192, 43 + BaseCanvas.lineHeight() * (index + 2), detailStatLabels[attrs[2 + (index << 1)]], attrs[3 + (index << 1)]);
                            }
                        }

                        drawScrollingText(g, 182, 43 + (BaseCanvas.lineHeight() << 2), 130, GameData.itemInfo[type][idx][1], 3);
                        break;
                    case 8:
                        if (this.dragOffset[0] == 8) {
                            drawLabeledValue(g, 192, 43 + BaseCanvas.lineHeight(), uiMessages[8], attrs[0] << 1);
                        }

                        Draw.drawWrappedText(g, GameData.itemInfo[type][idx][1], 187, 43 + 2 * BaseCanvas.lineHeight(), 125, 20, 16776960);
                        break;
                    case 9:
                        if (this.dragOffset[0] == 8) {
                            drawLabeledValue(g, 192, 43 + BaseCanvas.lineHeight(), uiMessages[8], attrs[0] << 1);
                        }

                        Draw.drawWrappedText(g, GameData.itemInfo[type][idx][1], 187, 43 + 2 * BaseCanvas.lineHeight(), 125, 20, 16776960);
                }
            }
        }
    }

    private void drawSlotGrid(Graphics g) {
        // Candidate list of mode 1: inventorySize cells in rows of four, 40 px apart across and 28
        // down from y 170; the sprite index is the cell's position on screen.
        for (int index = pageIndex << 2; index < FieldScene.inventorySize + (pageIndex << 2); ++index) {
            drawPanel(g, 90 + (index - (pageIndex << 2)) % 4 * 40,
                    170 + (index - (pageIndex << 2)) / 4 * 28, 24, 23);

            if (index == selectedSlot) {
                Draw.drawOutline(g, 90 + (index - (pageIndex << 2)) % 4 * 40,
                        170 + (index - (pageIndex << 2)) / 4 * 28, 24, 23, 0x00FF00);
            }

            if (dataTable[index][1] != -1) {
                slotSprites[index - (pageIndex << 2)].showFrame(g, dataTable[index][3], (byte) -1, 90 + (index - (pageIndex << 2)) % 4 * 40 + 13,
                        170 + (index - (pageIndex << 2)) / 4 * 28 + 12);
            }
        }
    }

    /**
     * One row per label, rowSpacing tall at y + i * rowSpacing, with the selected row filled and
     * lettered differently.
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

    /**
     * Inactive tab from the lower half of imgBorder at y 2.
     */
    private void drawTabButton(Graphics g, int x, int offset) {
        g.drawRegion(imgBorder, 0, 23, 39, 23, 0, x, 2, 0);
    }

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
                drawLabeledValue(g, x, 95 + BaseCanvas.lineHeight(), "等级: ", attrs[7]);

                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, 95 + BaseCanvas.lineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
                drawLabeledValue(g, x, 95 + BaseCanvas.lineHeight(), "等级: ", attrs[7]);
                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, 95 + BaseCanvas.lineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }
                break;
            case 6:
            case 7:
                drawLabeledValue(g, x, 95 + BaseCanvas.lineHeight(), "等级: ", attrs[7]);
                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, 95 + BaseCanvas.lineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }
        }
    }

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
                drawLabeledValue(g, x, y + BaseCanvas.lineHeight(), "等级: ", attrs[7]);

                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, y + BaseCanvas.lineHeight() * (line + 3), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }

                if (type < 3) {
                    drawLabeledValue(g, x, y + (BaseCanvas.lineHeight() << 1), "强化: ", attrs[9]);
                    drawScrollingText(g, x - 15, y + BaseCanvas.lineHeight() * 5, 120, GameData.itemInfo[type][idx][1], 3);
                }
                break;
            case 3:
            case 4:
            case 5:
                drawLabeledValue(g, x, y + BaseCanvas.lineHeight(), "等级: ", attrs[7]);

                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, y + BaseCanvas.lineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }

                drawScrollingText(g, x - 15, y + (BaseCanvas.lineHeight() << 2), 120, GameData.itemInfo[type][idx][1], 3);
                break;
            case 6:
            case 7:
                drawLabeledValue(g, x, y + BaseCanvas.lineHeight(), "等级: ", attrs[7]);

                for (line = 0; line < 2; line++) {
                    if (attrs[2 + (line << 1)] != -1) {
                        drawLabeledValue(g, x, y + BaseCanvas.lineHeight() * (line + 2), detailStatLabels[attrs[2 + (line << 1)]], attrs[3 + (line << 1)]);
                    }
                }

                drawScrollingText(g, x - 15, y + (BaseCanvas.lineHeight() << 2), 120, GameData.itemInfo[type][idx][1], 3);
                break;
            case 8:
                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + BaseCanvas.lineHeight(), uiMessages[8], attrs[0] << 1);
                }

                Draw.drawWrappedText(g, GameData.itemInfo[type][idx][1], x - 5, y + 3 * BaseCanvas.lineHeight(), 110, 36, 16776960);
                break;
            case 9:
                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + BaseCanvas.lineHeight(), uiMessages[8], attrs[0] << 1);
                }

                Draw.drawWrappedText(g, GameData.itemInfo[type][idx][1], x - 5, y + 3 * BaseCanvas.lineHeight(), 110, 36, 16776960);
        }
    }

    /**
     * Draws details and returns how many lines they took, so callers can stack text below. A table
     * 0 item outside mode 8 uses name, level, two stats, attrs[9] and the text line and returns 6;
     * in mode 8 a price line is added and it returns 7.
     */
    private int drawItemInfo(Graphics g, int x, int y, int itemId, short[] attrs, int lineHeight, int marqueeRow, int width) {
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
                    drawLabeledValue(g, x, y + BaseCanvas.lineHeight(), uiMessages[4], attrs[7]);
                }

                for (i = 0; i < 2; i++) {
                    if (attrs[2 + (i << 1)] != -1) {
                        drawLabeledValue(g, x, y + BaseCanvas.lineHeight() * (i + 2), detailStatLabels[attrs[2 + (i << 1)]], attrs[3 + (i << 1)]);
                    }
                }

                if (type < 3) {
                    // -1 % 100 is -1 in Java, so a missing linked text keeps its sentinel.
                    int linkedId = attrs[6] % 100;
                    drawLabeledValue(g, x, y + (BaseCanvas.lineHeight() << 2), uiMessages[5], attrs[9]);
                    // The linked text is shown only when attrs[9] is 9; below that uiMessages[7]
                    // takes its place.
                    if (linkedId != -1 && attrs[9] == 9) {
                        desc = uiMessages[6] + GameData.itemTexts[linkedId][1];
                    } else {
                        desc = uiMessages[7];
                    }

                    if (this.dragOffset[0] == 8) {
                        drawLabeledValue(g, x, y + BaseCanvas.lineHeight() * 5, uiMessages[8], attrs[0] << 1);
                        ++line;
                    }

                    drawScrollingText(g, x - 20, y + BaseCanvas.lineHeight() * (line + 5), width, desc, marqueeRow);
                    return line + 6;
                }

                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + (BaseCanvas.lineHeight() << 2), uiMessages[8], attrs[0] << 1);
                    ++line;
                }

                // Tables 3 to 7 return 5, or 6 with the price line.
                drawScrollingText(g, x - 20, y + BaseCanvas.lineHeight() * (line + 4), width, GameData.itemInfo[type][idx][1], marqueeRow);
                return line + 5;
            case 8:
                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + BaseCanvas.lineHeight(), uiMessages[8], attrs[0] << 1);
                    ++line;
                }

                // Tables 8 and 9 return 3 and 2, one more each in mode 8.
                drawScrollingText(g, x - 20, y + BaseCanvas.lineHeight() * (line + 2), width, GameData.itemInfo[type][idx][1], marqueeRow);
                return line + 3;
            case 9:
                if (this.dragOffset[0] == 8) {
                    drawLabeledValue(g, x, y + BaseCanvas.lineHeight(), uiMessages[8], attrs[0] << 1);
                    ++line;
                }

                drawScrollingText(g, x - 20, y + BaseCanvas.lineHeight() * (line + 1), width, GameData.itemInfo[type][idx][1], marqueeRow);
                return line + 2;
            default:
                return 0;
        }
    }

    /**
     * Mode 1, equipping. State 0 moves over the equipment cells and opens the candidate list;
     * state 1 moves inside the list and equips.
     */
    private void handleInput() {
        switch (state) {
            case 0:
                if (!input.isPressed(0x30020) && !wasInside(0, getHeight() - 30, 30, 30)) {
                    // move the cursor over the equipment slots
                    if (input.isPressed(0x1004)) {
                        if (cursorRow - 3 >= 0) {
                            cursorRow -= 3;
                            clipSize[0] = 100;
                            filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                            loadDetailData();
                        }
                    } else if (input.isPressed(0x2100)) {
                        if (cursorRow + 3 <= FieldScene.gridRows - 1) {
                            cursorRow += 3;
                            clipSize[0] = 100;
                            filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                            loadDetailData();
                        }
                    } else if (input.isPressed(0x4010)) {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 0;
                        }
                        clipSize[0] = 100;
                        filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                        loadDetailData();
                    } else if (input.isPressed(0x8040)) {
                        cursorRow++;
                        if (cursorRow > FieldScene.gridRows - 1) {
                            cursorRow = FieldScene.gridRows - 1;
                        }
                        clipSize[0] = 100;
                        filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                        loadDetailData();
                    } else if (input.isPressed(0x40000) || wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        setMenu(0);
                        clearSelection();
                    }
                } else {
                    // open the item list for the selected slot
                    filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                    loadDetailData();
                    selectedSlot = 0;
                    scrollToIndex(2, (resultCount >> 2) + 1, selectedSlot / 4, false);
                    startAction(0, 0, new byte[]{
                            FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                    }, dataTable[selectedSlot][1], (byte) 0);
                    pendingData = new short[dataTable[selectedSlot].length - 2];
                    System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                    state = 1;
                }
                // A tap on the cell already chosen opens its list (hitTestEntries sets state 1); a
                // tap on another cell just selects it and refilters.
                if (hitTestEntries(false)) {
                    filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                    loadDetailData();
                    selectedSlot = 0;
                    scrollToIndex(2, (resultCount >> 2) + 1, selectedSlot / 4, false);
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
                    scrollToIndex(2, (resultCount >> 2) + 1, selectedSlot / 4, false);
                    return;
                }
                // hitTestGridSlot returns 1 for a newly tapped cell, which is previewed, and 2 for
                // a second tap on the same cell, which falls through to equipping.
                if (hitTestGridSlot() == 1) {
                    if (selectedSlot < resultCount) {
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
                if (hitTestGridSlot() != 2 && !input.isPressed(0x30020) && !input.wasInside(0, getHeight() - 30, 30, 30)) {
                    // move the selection inside the item list
                    if (input.isPressed(0x4000) || input.isPressed(16)) {
                        selectedSlot--;
                        if (selectedSlot < 0) {
                            // Moving left from cell 0 gives (-1 + 8) % 4 = 3, the last column of
                            // the first row.
                            selectedSlot = (selectedSlot + 8) % 4;
                        }
                        scrollToIndex(2, (resultCount >> 2) + 1, selectedSlot / 4, false);
                        if (selectedSlot < resultCount && dataTable[selectedSlot][1] != -1) {
                            startAction(0, 0, new byte[]{
                                    FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                            }, dataTable[selectedSlot][1], (byte) 0);
                            pendingData = new short[dataTable[selectedSlot].length - 2];
                            System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                            return;
                        }
                    } else if (input.isPressed(0x8000) || input.isPressed(64)) {
                        selectedSlot++;
                        // Moving right past cell 15 wraps to 0.
                        if (selectedSlot > 15) {
                            selectedSlot = 0;
                        }
                        scrollToIndex(2, (resultCount >> 2) + 1, selectedSlot / 4, true);
                        if (selectedSlot < resultCount && dataTable[selectedSlot][1] != -1) {
                            startAction(0, 0, new byte[]{
                                    FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                            }, dataTable[selectedSlot][1], (byte) 0);
                            pendingData = new short[dataTable[selectedSlot].length - 2];
                            System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                            return;
                        }
                    } else if (input.isPressed(0x1004) || input.wasInside(370, 210, 38, 35)) {
                        selectedSlot -= 4;
                        if (selectedSlot < 0) {
                            // Moving up from the first row stays in the same column: cell 2 gives
                            // -2, then (-2 + 8) % 4 = 2.
                            selectedSlot = (selectedSlot + 8) % 4;
                        }
                        scrollToIndex(2, (resultCount >> 2) + 1, selectedSlot / 4, false);
                        if (selectedSlot < resultCount && dataTable[selectedSlot][1] != -1) {
                            startAction(0, 0, new byte[]{
                                    FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                            }, dataTable[selectedSlot][1], (byte) 0);
                            pendingData = new short[dataTable[selectedSlot].length - 2];
                            System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                            return;
                        }
                    } else if (input.isPressed(0x2100) || input.wasInside(370, 275, 38, 35)) {
                        selectedSlot += 4;
                        // Moving down stops one row past the last full row of results: with 6
                        // results the limit is 4 + 4 = 8.
                        if (selectedSlot > (resultCount >> 2 << 2) + 4) {
                            selectedSlot -= 4;
                        }
                        scrollToIndex(2, (resultCount >> 2) + 1, selectedSlot / 4, true);
                        if (selectedSlot < resultCount && dataTable[selectedSlot][1] != -1) {
                            startAction(0, 0, new byte[]{
                                    FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1 ? (byte) 14 : (byte) 6
                            }, dataTable[selectedSlot][1], (byte) 0);
                            pendingData = new short[dataTable[selectedSlot].length - 2];
                            System.arraycopy(dataTable[selectedSlot], 2, pendingData, 0, pendingData.length);
                            clipSize[3] = 100;
                            return;
                        }
                    } else if (input.isPressed(0x40000) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                        state = 0;
                        return;
                    } else if (hitTestPage()) {
                        setMenu(0);
                        clearSelection();
                    }
                    break;
                }

                // equip the selected item
                if (selectedSlot >= resultCount || dataTable[selectedSlot][1] == -1) {
                    // Empty entries and cells past the filled ones cannot be equipped.
                    return;
                }
                // Column 9 is the required level; a member below it gets message 9 and nothing
                // changes.
                if (FieldScene.levels[FieldScene.partyOrder[itemIndex]] < dataTable[selectedSlot][9]) {
                    DialogView.getInstance().showDialog((byte) 3, uiMessages[9]);
                    DialogView.getInstance().attach(input);
                    return;
                }

                if (FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow][0] == -1) {
                    DialogView.getInstance().showDialog((byte) 3, "装备成功");
                } else {
                    DialogView.getInstance().showDialog((byte) 3, "更换成功");
                }

                DialogView.getInstance().attach(input);
                // The list is rebuilt after equipItem, since the bag changed, and the page goes
                // back to the cells.
                FieldScene.equipItem(FieldScene.partyOrder[itemIndex], dataTable[selectedSlot]);
                filterItemsGrid(cursorRow == 0 ? FieldScene.partyOrder[itemIndex] : (cursorRow + 2));
                loadDetailData();
                state = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Mode 3. The left list holds the party members and two extra rows; selectedSlot is a slotData
     * row from 0 to 13, or row * 4 + column inside the passive grid.
     */
    private void handleInput2() {
        switch (state) {
            case 0:
                if (input.isPressed(196640)) {
                    if (itemIndex <= FieldScene.partySize) {
                        state = 1;
                        setLabels(changeLabels, false, true);
                        selectedSlot = 0;
                        actionCursor = 0;
                        break;
                    }

                    // The first extra row uses the item for the slot's level: the first press only
                    // arms canUpgrade, the second checks the slot and its level and opens prompt
                    // 2.
                    if (itemIndex == FieldScene.partySize + 1) {
                        if (!canUpgrade) {
                            canUpgrade = true;
                            return;
                        }

                        // A slotData column 1 of 0 refuses with message 14, and a level of 4 or
                        // more with message 15.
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

                        // Code 8 when at least one matching item is owned and 10 otherwise; prompt
                        // 2 checks the same count again before using it.
                        startActionWithParams(
                                0,
                                0,
                                new byte[]{(byte) (FieldScene.sumItemCount(getLevelForSlot(selectedSlot), -1) > 0 ? 8 : 10)},
                                new int[]{getLevelForSlot(selectedSlot)}
                        );
                        attrIndices = new short[GameData.itemData[8][getLevelForSlot(selectedSlot) % 100].length];
                        System.arraycopy(GameData.itemData[8][getLevelForSlot(selectedSlot) % 100], 0, this.attrIndices, 0, attrIndices.length);
                        state = 2;
                        break;
                    }

                    // The second extra row offers all three items 820 to 822 in prompt 3; a
                    // durability of 100 refuses with message 16.
                    if (itemIndex == FieldScene.partySize + 2) {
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
                                tempStatusArray[i] = (byte) (FieldScene.sumItemCount(i + baseItemId, -1) > 0 ? 8 : 10);
                            }
                        }
                        startActionWithParams(0, 0, tempStatusArray, new int[]{baseItemId, helpIconId, itemIdC});
                        attrIndices = new short[GameData.itemData[8][baseItemId % 100].length];
                        System.arraycopy(GameData.itemData[8][baseItemId % 100], 0, this.attrIndices, 0, attrIndices.length);
                        pendingData = new short[GameData.itemData[8][helpIconId % 100].length];
                        System.arraycopy(GameData.itemData[8][helpIconId % 100], 0, this.pendingData, 0, pendingData.length);
                        extraIds = new short[GameData.itemData[8][itemIdC % 100].length];
                        System.arraycopy(GameData.itemData[8][itemIdC % 100], 0, this.extraIds, 0, extraIds.length);
                        state = 3;
                        detailIndex = baseItemId;
                        break;
                    }

                    break;
                }

                // The 16384 and 16 keys, like 32768 and 64 below, move through the 14 slots with
                // wrap-around, and only on the two extra rows.
                if (input.isPressed(16384) || input.isPressed(16)) {
                    if ((itemIndex == FieldScene.partySize + 1 || itemIndex == FieldScene.partySize + 2)) {
                        selectedSlot--;
                        if (selectedSlot < 0) {
                            selectedSlot = 13;
                        }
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

                // Changing rows disarms both two-press flags, so the next accept on an extra row
                // only arms again.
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

                if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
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
                // State 1: actionCursor 0 cycles the 14 slots; actionCursor 1 with busy moves in
                // the passive grid of slotData.length rows of four.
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
                        // The list scrolls only when the new cell is in column 3, the end of the row above.
                        if (selectedSlot % 4 == 3) {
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
                        if (selectedSlot > (GameData.slotData.length << 2) - 1) {
                            selectedSlot = (GameData.slotData.length << 2) - 1;
                        }
                        clipSize[3] = 100;
                        // Moving right scrolls only when the new cell starts a row.
                        if (selectedSlot % 4 == 0) {
                            scrollToIndex(3, GameData.slotData.length, selectedSlot / 4, true);
                        }
                        updateSelectionText();
                    }
                } else if (input.isPressed(4096) || input.isPressed(4)) {
                    // With busy the 4096 and 4 keys move up a row; without it they move between
                    // the two change labels, and going above the first leaves grid mode.
                    if (busy) {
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
                        // Moving down stops at the last row, keeping selectedSlot below
                        // slotData.length * 4.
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
                } else if (input.isPressed(196640) || wasInside(0, getHeight() - 30, 30, 30)) {
                    // Accept on actionCursor 0: a slotData column 1 of 1 equips the slot; 2 means
                    // someone holds it, so another member's slot asks to swap (state 5, costAmount
                    // set to the holder's position) and the member's own shows message 13; 0 shows
                    // message 14.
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
                        // Accept on actionCursor 1: the first press enters the grid; later presses
                        // act on the ItemStorage.items value of the cell, where cell 9 is row 2,
                        // column 1.
                        if (!busy) {
                            busy = true;
                            updateSelectionText();
                            return;
                        } else if (ItemStorage.items[selectedSlot / 4][0 + selectedSlot % 4] == 1) {
                            int slotMember = FieldScene.partyOrder[itemIndex];
                            short slotAttr = GameData.slotData[selectedSlot / 4][5 + selectedSlot % 4];
                            // A passive attaches to at most the four columns 7 to 10 of a member's
                            // equipSlots row, which this loop searches.
                            boolean isAttachedToSelectedMemberSlot = false;
                            {
                                byte copy = (byte) slotMember;
                                for (int i = 0; i < 4; i++) {
                                    if (FieldScene.equipSlots[copy][i + 7] == slotAttr) {
                                        isAttachedToSelectedMemberSlot = true;
                                        break;
                                    }
                                }
                            }
                            // Attached to this member: it is removed; attached elsewhere: the
                            // holder found below is named in a dialog.
                            if (isAttachedToSelectedMemberSlot) {
                                FieldScene.unbindSlot(FieldScene.partyOrder[itemIndex], FieldScene.findSlotIndex(FieldScene.partyOrder[itemIndex], GameData.slotData[selectedSlot / 4][5 + selectedSlot % 4]));
                                FieldScene.refreshStats(FieldScene.partyOrder[itemIndex]);
                                PlayerInfo.getInstance();
                                // Attribute 36 sets the two ranges to 5 and 9, otherwise 3 and 7;
                                // this is recomputed after each change to the member's passives.
                                if (PlayerInfo.getBonus(FieldScene.partyOrder[itemIndex], 36) != 0) {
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
                        } else if (ItemStorage.items[selectedSlot / 4][0 + selectedSlot % 4] == 2) {
                            // Value 2 attaches to the first free column; with all four taken,
                            // messages 17 and 18 are shown as a pair.
                            if (!isAllSlotsFilled(FieldScene.partyOrder[itemIndex])) {
                                fillEmptySlot(FieldScene.partyOrder[itemIndex]);
                                FieldScene.refreshStats(FieldScene.partyOrder[itemIndex]);
                                PlayerInfo.getInstance();
                                if (PlayerInfo.getBonus(FieldScene.partyOrder[itemIndex], 36) != 0) {
                                    FieldScene.baseRange = 5;
                                    FieldScene.expandedRange = 9;
                                } else {
                                    FieldScene.baseRange = 3;
                                    FieldScene.expandedRange = 7;
                                }
                                discountPercent = findAttrValue(37);
                                busy2 = false;
                            } else {
                                DialogView.getInstance().showPair(uiMessages[17], uiMessages[18]);
                                DialogView.getInstance().attach(input);
                            }
                        } else if (ItemStorage.items[selectedSlot / 4][0 + selectedSlot % 4] == 0) {
                            // Value 0 without attribute 43 shows message 19.
                            PlayerInfo.getInstance();
                            if (PlayerInfo.getBonus(FieldScene.partyOrder[itemIndex], 43) == 0) {
                                DialogView.getInstance().showDialog((byte) 3, uiMessages[19]);
                                DialogView.getInstance().attach(input);
                            }
                        }
                    }
                } else if (input.isPressed(262144) || wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    // Back leaves the grid first when busy, otherwise returns to the strip with
                    // the upgrade labels restored.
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
                // Prompt 2: when the item is owned it is used at once on the slot; otherwise its
                // id is kept in detailIndex and state 4 offers to move to mode 6.
                if (input.isPressed(196640) || wasInside(0, getHeight() - 30, 3, 30)) {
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
                } else if (input.isPressed(262144) || wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    state = 0;
                    setLabels(upgradeLabels, true, true);
                }
                break;
            case 3:
                // Prompt 3: the item shown in detailIndex is used when owned, otherwise state 4
                // offers to move to mode 6.
                if (input.isPressed(196640) || wasInside(0, getHeight() - 30, 3, 30)) {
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
                    // The 16400 and 32832 keys cycle 820 to 822 with wrap-around: left from 820
                    // gives 822.
                    detailIndex--;
                    if (detailIndex < baseItemId) {
                        detailIndex = itemIdC;
                    }
                } else if (input.isPressed(32832)) {
                    detailIndex++;
                    if (detailIndex > itemIdC) {
                        detailIndex = baseItemId;
                    }
                } else if (input.isPressed(262144) || wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    state = 0;
                    detailIndex = 0;
                    setLabels(upgradeLabels, true, true);
                }
                break;
            case 4:
                if (input.isPressed(196640) || wasInside(0, getHeight() - 30, 3, 30)) {
                    // Needs a slot from findUpgradingSlot; mode 6 then opens on the recipe prompt
                    // with tabIndex 1. dragOffset and animFrame are set directly, so dragOffset[1]
                    // and listEntries keep their mode 3 values.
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
                } else if (input.isPressed(262144) || wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    if (isBusy) {
                        isBusy = false;
                        state = 2;
                    } else {
                        state = 3;
                    }
                }
                break;
            case 5:
                if (input.isPressed(196640) || wasInside(0, getHeight() - 30, 3, 30)) {
                    // Swaps the equipped slot between this member and the holder at position
                    // costAmount.
                    short slot = FieldScene.equipped[FieldScene.partyOrder[itemIndex]];
                    FieldScene.equipped[FieldScene.partyOrder[itemIndex]] = FieldScene.equipped[FieldScene.partyOrder[costAmount]];
                    FieldScene.equipped[FieldScene.partyOrder[costAmount]] = slot;
                    state = 1;
                } else if (input.isPressed(262144) || wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    state = 1;
                }
                break;
            default:
                break;
        }
        // Runs after every state, so a tap on a left-list row always changes itemIndex.
        hitTestTab();
    }

    /**
     * Empty panels are drawn for inventorySize cells at buttonRects, then icons for the skills the
     * member's level allows, with the name, column 8 value and description of the selected one.
     */
    private void drawSkillsPage(Graphics g) {
        backupSlots[itemIndex].showFrame(g, FieldScene.partyOrder[itemIndex], (byte) -1, 66, 33);
        byte member = FieldScene.partyOrder[itemIndex];
        Graphics gfx = g;
        Hud hud = this;
        for (int index = 0; index < FieldScene.inventorySize; index++) {
            drawPanel(gfx, hud.buttonRects[index << 1], hud.buttonRects[(index << 1) + 1], 24, 24);
            if (index == hud.selectedSlot) {
                Draw.drawOutline(gfx, hud.buttonRects[index << 1], hud.buttonRects[(index << 1) + 1], 24, 24, 65280);
            }
        }
        // heroSkills[member] is a flat list of (id, required level) pairs. An entry is drawn only
        // once the member's level reaches the requirement. Its frame is the skill power plus 32.
        for (int index = 0; index < FieldScene.heroSkills[member].length >> 1; index++) {
            if (FieldScene.heroSkills[member][(index << 1) + 1] <= FieldScene.levels[member]) {
                Sprite sprite = hud.bagSprites[index];
                PlayerInfo.getInstance();
                sprite.showFrame(gfx, (short) (PlayerInfo.getSkillIcon(FieldScene.heroSkills[member][index << 1]) + 32), (byte) -1, hud.buttonRects[index << 1] + 1, hud.buttonRects[(index << 1) + 1] + 2);
                if (index == hud.selectedSlot) {
                    BitmapFont.drawString(gfx, new StringBuffer().append(hud.uiMessages[35]).append(GameData.skillNames[FieldScene.heroSkills[member][index << 1]][0]).toString(), hud.contentWidth, hud.rowHeight + 5, 20, 16776960);
                    BitmapFont.drawString(gfx, new StringBuffer().append(hud.uiMessages[91]).append(GameData.skills[FieldScene.heroSkills[member][index << 1]][8]).toString(), hud.contentWidth, hud.rowHeight + 5 + hud.rowSpacing, 20, 16776960);
                    BitmapFont.drawWrapped(gfx, new StringBuffer().append(hud.uiMessages[92]).append(GameData.skillNames[FieldScene.heroSkills[member][index << 1]][1]).toString(), hud.contentWidth, hud.rowHeight + 5 + 2 * hud.rowSpacing, 270, 20, 16776960);
                }
            }
        }
    }

    /**
     * Marquee inside a one-line clip. With width 130 and a 200 px text, after a restart at 100 the
     * next call draws the text 28 px right of x; it moves 2 px left per call and, once the value
     * passes 330 after 116 calls, drops to 0 and re-enters from the right. Empty text returns
     * without advancing.
     */
    private static void drawScrollingText(Graphics g, int x, int y, int width, String text, int index) {
        if (text.equals("")) {
            return;
        }
        clipSize[index] += 2;
        // setClip confines the text to one line, and Draw.setScreenClip restores the clip so later
        // drawing is not cut.
        g.setClip(x, y, width, BaseCanvas.lineHeight());
        BitmapFont.drawString(g, text, x + (width - clipSize[index]), y, 0, 16776960);
        if (width + BaseCanvas.textWidth(text) < clipSize[index]) {
            clipSize[index] = 0;
        }
        Draw.setScreenClip(g);
    }

    /**
     * Same marquee for pendingText in a fixed 112 px window at x 102, using clip index 0, which it
     * shares with drawScrollingText callers that pass index 0.
     */
    public static void drawPendingText(Graphics g, int x, int y, int width, int highlight) {
        if (pendingText.equals("")) {
            return;
        }
        clipSize[0] += 2;
        g.setClip(102, y, 112, BaseCanvas.lineHeight());
        BitmapFont.drawString(g, pendingText, 102 + (112 - clipSize[0]), y, 0, 16776960);
        if (112 + BaseCanvas.textWidth(pendingText) < clipSize[0]) {
            clipSize[0] = 0;
        }
        Draw.setScreenClip(g);
    }

    // A tap on one of the top tabs switches to that menu.
    private boolean handleTouch() {
        // In mode 7 a tab tap is ignored while a screen other than the grid is open, so its
        // prompts cannot be left that way.
        if (dragOffset[0] == 7 && state != 0) {
            return false;
        }
        for (int index = 0; index < menuTabs.length; index++) {
            // Tabs are hit where paint draws them: 46 pixels apart from x = 2, 23 pixels tall.
            if (input.wasInside(2 + index * 46, 0, 46, 25)) {
                // Switching by tap resets the left list to its first row.
                itemIndex = 0;
                animFrame = index;
                setMenu(menuTabs[animFrame]);
                return true;
            }
        }
        return false;
    }

    private void drawMainPanel(Graphics g) {
        // Keeps the slot index inside 0 to 13; selectedSlot -1 gives 13.
        int slot = (14 + selectedSlot) % 14;
        switch (state) {
            case 0:
                drawTabs(g, 0);
                // State 0 on a party row shows the member's slot card and passives; on the two
                // extra rows it shows slot selectedSlot, with a marker when any member holds it.
                if (itemIndex <= FieldScene.partySize + 1) {
                    for (int i = 0; i < 4; i++) {
                        drawPanel(g, arrowBounds[i << 1], arrowBounds[(i << 1) + 1], 24, 23);
                    }
                }
                if (itemIndex <= FieldScene.partySize) {
                    backupSlots[itemIndex].showFrame(g, FieldScene.partyOrder[itemIndex], (byte) -1, 66, 33);
                    if (FieldScene.equipped[FieldScene.partyOrder[itemIndex]] != -1) {
                        // Marker sprite 32, frame 267, is drawn over the slot picture whenever a
                        // member holds the slot.
                        equipSlots[FieldScene.equipped[FieldScene.partyOrder[itemIndex]]].showFrame(g, (short) 0, (byte) -1, 186, 158);
                        drawStarCard(g, FieldScene.equipped[FieldScene.partyOrder[itemIndex]], (BaseCanvas.getWidth() >> 1) - 10, BaseCanvas.lineHeight() << 1);
                        slotSprites[32].showFrame(g, (short) 267, (byte) -1, 186, 145);
                    } else {
                        BitmapFont.drawString(g, "未装备星宿", 166, 95, 0, 16776960);
                    }
                    drawActionButtons(g);
                    if (FieldScene.equipped[FieldScene.partyOrder[itemIndex]] != -1) {
                        BitmapFont.drawString(g, "按5键更换星宿", 80, 200, 0, 16776960);
                    } else {
                        BitmapFont.drawString(g, "按5键装备星宿", 80, 200, 0, 16776960);
                    }
                }
                if (itemIndex == FieldScene.partySize + 1 || itemIndex == FieldScene.partySize + 2) {
                    equipSlots[slot].showFrame(g, (short) 0, (byte) -1, 186, 158);
                    for (int i = 0; i <= FieldScene.partySize; i++) {
                        if (slot == FieldScene.equipped[FieldScene.partyOrder[i]]) {
                            slotSprites[32].showFrame(g, (short) 267, (byte) -1, 186, 145);
                        }
                    }
                    // The selection arrows only appear once the row's two-press flag is armed.
                    if ((itemIndex == FieldScene.partySize + 1 && canUpgrade) || (itemIndex == FieldScene.partySize + 2 && canFeed)) {
                        g.drawRegion(arrowImage, 19, 0, 19, 17, 5, 207 + (Clock.ticks % 10 > 5 ? 4 : 0), 134, 0);
                        g.drawRegion(arrowImage, 0, 0, 19, 17, 5, 130 + (arrowImage.getWidth() >> 1) - (Clock.ticks % 10 > 5 ? 4 : 0), 134, 0);
                    }
                    drawStarCard(g, slot, (BaseCanvas.getWidth() >> 1) - 10, BaseCanvas.lineHeight() << 1);
                }
                if (itemIndex == FieldScene.partySize + 1) {
                    if (canUpgrade) {
                        BitmapFont.drawString(g, "按5键升级星宿", 67, 200, 0, 16776960);
                        return;
                    }
                    BitmapFont.drawString(g, "按5键选择星宿", 67, 200, 0, 16776960);
                    return;
                }
                if (itemIndex == FieldScene.partySize + 2) {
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
            // States 1 and 5 share a layout; state 5 adds the swap question on top.
            case 5:
                drawTabs(g, 1);
                if (actionCursor == 0) {
                    backupSlots[itemIndex].showFrame(g, FieldScene.partyOrder[itemIndex], (byte) -1, 66, 33);
                    equipSlots[slot].showFrame(g, (short) 0, (byte) -1, 186, 158);
                    for (int i = 0; i <= FieldScene.partySize; i++) {
                        if (slot == FieldScene.equipped[FieldScene.partyOrder[i]]) {
                            slotSprites[32].showFrame(g, (short) 267, (byte) -1, 186, 145);
                        }
                    }
                    drawStarCard(g, slot, (BaseCanvas.getWidth() >> 1) - 10, BaseCanvas.lineHeight() << 1);
                    g.drawRegion(arrowImage, 19, 0, 19, 17, 5, 207 + (Clock.ticks % 10 > 5 ? 4 : 0), 134, 0);
                    g.drawRegion(arrowImage, 0, 0, 19, 17, 5, 130 + (arrowImage.getWidth() >> 1) - (Clock.ticks % 10 > 5 ? 4 : 0), 134, 0);
                    for (int i = 0; i < 4; i++) {
                        drawPanel(g, arrowBounds[i << 1], arrowBounds[(i << 1) + 1], 24, 23);
                    }
                    drawActionButtons(g);
                    if (state == 5) {
                        // The frame fits the question plus one character width on each side.
                        int strWidth = textWidth(new StringBuffer().append(uiMessages[31]).append(FieldScene.labels[FieldScene.partyOrder[costAmount]]).append(uiMessages[32]).toString()) + (charWidth() << 1);
                        Draw.drawFrame(g, getWidth() - strWidth >> 1, getHeight() - lineHeight() * 3 >> 1, strWidth, lineHeight() * 3, 255, 1);
                        BitmapFont.drawString(g, new StringBuffer().append(uiMessages[31]).append(FieldScene.labels[FieldScene.partyOrder[costAmount]]).append(uiMessages[32]).toString(), getWidth() >> 1, getHeight() >> 1, 33, 0);
                        BitmapFont.drawString(g, uiMessages[33], getWidth() >> 1, getHeight() >> 1, 17, 0);
                    }
                } else if (actionCursor == 1) {
                    for (int row = pageIndex; row < pageIndex + 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            drawPanel(g, 104 + col * 36, 35 + (row - pageIndex) % 4 * 36, 24, 23);
                            if (row == selectedSlot / 4 && selectedSlot % 4 == col && busy) {
                                Draw.drawOutline(g, 104 + col * 36, 35 + (row - pageIndex) % 4 * 36, 24, 23, 65280);
                            }
                            slotSprites[row - pageIndex].showFrame(g, GameData.passiveEffects[GameData.slotData[row][col + 5]][2], (byte) -1, 117 + col * 36, 47 + (row - pageIndex) % 4 * 36);
                            if (ItemStorage.items[row][col + 0] == 1) {
                                slotSprites[32].showFrame(g, (short) 267, (byte) -1, 110 + col * 36, 40 + (row - pageIndex) % 4 * 36);
                            } else if (ItemStorage.items[row][col + 0] == 0) {
                                PlayerInfo.getInstance();
                                if (PlayerInfo.getBonus(FieldScene.partyOrder[itemIndex], 43) == 0) {
                                    Draw.drawImage(g, emptySlotImage, 0, 104 + col * 36, 35 + (row - pageIndex) % 4 * 36, 0);
                                } else {
                                    slotSprites[32].showFrame(g, (short) 281, (byte) -1, 110 + col * 36, 52 + (row - pageIndex) % 4 * 36);
                                }
                            }
                        }
                    }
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
                Draw.drawAlphaRect(g, 3355494, 0, 0, getWidth(), getHeight());
                Draw.drawFrame(g, 5, getHeight() / 6, getWidth() - 10, getHeight() / 3 << 1, 255, 2);
                drawPanel(g, (getWidth() >> 1) - 12, getHeight() / 6 + 10, 24, 23);
                slotSprites[getLevelForSlot(selectedSlot) / 100].showFrame(g, GameData.itemData[getLevelForSlot(selectedSlot) / 100][getLevelForSlot(selectedSlot) % 100][1], (byte) -1, (getWidth() >> 1) + 1, getHeight() / 6 + 22);
                Draw.drawNumber(g, FieldScene.sumItemCount(getLevelForSlot(selectedSlot), -1), (getWidth() >> 1) + 12, getHeight() / 6 + 33, 2, 40);
                BitmapFont.drawString(g, GameData.itemInfo[getLevelForSlot(selectedSlot) / 100][getLevelForSlot(selectedSlot) % 100][0], getWidth() >> 1, (getHeight() >> 1) - 12, 33, 16776960);
                Draw.drawWrappedText(g, GameData.itemInfo[getLevelForSlot(selectedSlot) / 100][getLevelForSlot(selectedSlot) % 100][1], getWidth() >> 1, (getHeight() >> 1) + lineHeight(), 200, 33, 16776960);
                BitmapFont.drawString(g, "是否使用?", getWidth() >> 1, (getHeight() >> 1) + 3 * lineHeight() + 4, 33, 16776960);
                break;
            case 3:
                Draw.drawAlphaRect(g, 3355494, 0, 0, getWidth(), getHeight());
                Draw.drawFrame(g, 5, getHeight() / 6, getWidth() - 10, getHeight() / 3 << 1, 255, 2);
                drawPanel(g, (getWidth() >> 1) - 12, getHeight() / 6 + 10, 24, 23);
                slotSprites[detailIndex / 100].showFrame(g, GameData.itemData[detailIndex / 100][detailIndex % 100][1], (byte) -1, (getWidth() >> 1) + 1, getHeight() / 6 + 22);
                Draw.drawNumber(g, FieldScene.sumItemCount(detailIndex, -1), (getWidth() >> 1) + 12, getHeight() / 6 + 33, 2, 40);
                g.drawRegion(arrowImage, 0, 0, 19, 17, 5, 123 - (Clock.ticks % 10 > 5 ? 4 : 0), 52, 0);
                g.drawRegion(arrowImage, 19, 0, 19, 17, 5, 183 + (Clock.ticks % 10 > 5 ? 4 : 0), 52, 0);
                BitmapFont.drawString(g, GameData.itemInfo[detailIndex / 100][detailIndex % 100][0], getWidth() >> 1, (getHeight() >> 1) - 12, 33, 16776960);
                Draw.drawWrappedText(g, GameData.itemInfo[detailIndex / 100][detailIndex % 100][1], getWidth() >> 1, (getHeight() >> 1) + lineHeight(), 200, 33, 16776960);
                BitmapFont.drawString(g, "是否使用?", getWidth() >> 1, (getHeight() >> 1) + 3 * lineHeight() + 4, 33, 16776960);
                break;
            case 4:
                Draw.drawAlphaRect(g, 3355494, 0, 0, getWidth(), getHeight());
                Draw.drawFrame(g, 5, getHeight() / 6, getWidth() - 10, getHeight() / 3 << 1, 255, 2);
                Draw.drawWrappedText(g, new StringBuffer().append("没有").append(GameData.itemInfo[detailIndex / 100][detailIndex % 100][0]).append("了,是否炼丹?").toString(), getWidth() >> 1, (getHeight() >> 1) + lineHeight(), 150, 33, 16776960);
                break;
        }
    }

    private void drawStarCard(Graphics g, int slot, int x, int y) {
        if (GameData.slotData[slot][1] == 0) {
            BitmapFont.drawString(g, uiMessages[14], x + (BaseCanvas.textWidth(uiMessages[14]) >> 1), y + 65, 33, 16776960);
            return;
        }
        BitmapFont.drawString(g, GameData.starNames[slot], x, y, 0, 16776960);
        drawLabeledValue(g, x, y + BaseCanvas.lineHeight(), uiMessages[0], GameData.slotData[slot][0]);
        BitmapFont.drawString(g, uiMessages[35], x, y + 2 * BaseCanvas.lineHeight(), 0, 16776960);
        BitmapFont.drawString(g, GameData.skillNames[GameData.slotData[slot][4]][0], x + BaseCanvas.textWidth(uiMessages[35]), y + 2 * BaseCanvas.lineHeight(), 0, 16776960);
        drawScrollingText(g, x, y + 3 * BaseCanvas.lineHeight(), 93, GameData.skillNames[GameData.slotData[slot][4]][1], 3);
        drawLabeledValue(g, x, y + (BaseCanvas.lineHeight() << 2), uiMessages[36], ItemStorage.durability[slot]);
    }

    private static void drawLabeledValue(Graphics g, int x, int y, String label, int value) {
        BitmapFont.drawString(g, label, x, y, 0, 16776960);
        if (value >= 0) {
            BitmapFont.drawString(g, new StringBuffer().append("").append(value).toString(), x + BaseCanvas.textWidth(label), y, 20, 16776960);
        }
    }

    private void loadSelectedData() {
        // The row read is selectedSlot plus the page offset, so both are range-checked together.
        if (selectedSlot < 0 || selectedSlot + (FieldScene.actionTimer << 5) > resultCount - 1) {
            return;
        }
        attrIndices = new short[dataTable[selectedSlot + (FieldScene.actionTimer << 5)].length - 2];
        System.arraycopy(dataTable[selectedSlot + (FieldScene.actionTimer << 5)], 2, attrIndices, 0, attrIndices.length);
    }

    public final void loadStarData() {
        if (selectedSlot + FieldScene.actionTimer * 20 < resultCount) {
            attrIndices = new short[dataTable[selectedSlot + FieldScene.actionTimer * 20].length - 2];
            System.arraycopy(dataTable[selectedSlot + FieldScene.actionTimer * 20], 2, attrIndices, 0, attrIndices.length);
        }
    }

    private void loadDetailData() {
        attrIndices = new short[FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow].length - 1];
        System.arraycopy(FieldScene.equipData[FieldScene.partyOrder[itemIndex]][cursorRow], 1, attrIndices, 0, attrIndices.length);
    }

    private void initSlots() {
        inDetailView = true;
        scrollOffset = 0;
        detailCount = FieldScene.partySize + 1;
        detailGap = (getWidth() - SLOT_WIDTH * detailCount) / (detailCount + 1);
    }

    private void drawSlots(Graphics g) {
        if (!inDetailView) {
            return;
        }
        Draw.drawAlphaRect(g, 3355494, 0, 0, getWidth(), getHeight());
        Draw.drawFrame(g, 5, getHeight() / 6, getWidth() - 10, getHeight() / 3 << 1, 255, 2);
        for (int i = 0; i < detailCount; i++) {
            if (isPaused && GameData.skills[focusIndex][5] == 2) {
                Draw.drawOutline(g, (getWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (getHeight() >> 1) - 60, SLOT_WIDTH + 1, 61, 65280);
                backupSlots[i].showFrame(g, FieldScene.partyOrder[i], (byte) -1, (getWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (getHeight() >> 1) - 60);
                backupSlots[i].tickAnimation();
            } else if (i == scrollOffset) {
                Draw.drawOutline(g, (getWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (getHeight() >> 1) - 60, SLOT_WIDTH + 1, 61, 65280);
                backupSlots[i].showFrame(g, FieldScene.partyOrder[i], (byte) -1, (getWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (getHeight() >> 1) - 60);
                backupSlots[i].tickAnimation();
            } else {
                backupSlots[i].showFrame(g, FieldScene.partyOrder[i], (byte) -1, (getWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i - 2, (getHeight() >> 1) - 60);
            }
            int x = (getWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i + (SLOT_WIDTH >> 1);
            int y = (getHeight() >> 1) + 10;
            byte member = FieldScene.partyOrder[i];
            // current/max pairs for the two gauges, current clamped to max
            int[] values = new int[4];
            values[0] = FieldScene.currentStats[member][0];
            values[2] = FieldScene.currentStats[member][1];
            values[1] = FieldScene.maxStats[member][0];
            values[3] = FieldScene.maxStats[member][1];
            if (values[0] > values[1]) values[0] = values[1];
            if (values[2] > values[3]) values[2] = values[3];
            g.drawRegion(frameImage, 0, 0, 40, 8, 0, x, y, 17);
            for (int m = 0; m < values.length >> 1; m++) {
                for (int n = 0; n < barColors[m].length; n++) {
                    g.setColor(barColors[m][n]);
                    // Bar length is 34 * current / max, multiplied before dividing so small ratios
                    // survive, e.g. 50 of 200 gives 8 pixels. A max of 0 throws
                    // ArithmeticException. Gauge m starts at y + 1 + m * 3, one blank row after
                    // each two-colour bar.
                    g.drawLine(x + 3 - 20, y + 1 + n + m * (barColors[m].length + 1), x + 3 + 34 * values[m << 1] / values[(m << 1) + 1] - 20, y + 1 + n + m * (barColors[m].length + 1));
                }
            }
            int labelX = (getWidth() >> 1) - (detailCount * SLOT_WIDTH + (detailCount - 1) * detailGap >> 1) + (SLOT_WIDTH + detailGap) * i + 15;
            int labelY = (getHeight() >> 1) + 20;
            BitmapFont.drawString(g, elementNames[member], labelX, labelY, 20, 16776960);
        }
    }

    private void setSelection(int actionType, int pickerItemId, int quantity) {
        dirty = true;
        if (quantity != -1) {
            // Any value other than -1 is stored as 1, so quantity is only ever 1 or -1. maxQuantity
            // keeps the value as passed.
            this.quantity = 1;
        } else {
            this.quantity = quantity;
        }
        maxQuantity = quantity;
        this.actionType = actionType;
        this.pickerItemId = pickerItemId;
    }
    
    private void paintByState(final Graphics g) {
        switch (this.state) {
            case 0:
            case 7:
            case 9:
            case 10: {
                // 4 columns of furnace slots, 75 pixels apart
                for (int i = 0; i < Hud.gridCounts.length; ++i) {
                    final int slotType = Hud.gridCounts[i][0];
                    final int x = 48 + i % 4 * 75;
                    final int y = 78 + i / 4 * 75;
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
                            Draw.drawNumber(g, Hud.gridCounts[i][Hud.FIELD_END] * 100 / Hud.gridCounts[i][Hud.FIELD_START], x, y + 5, 3, 10);
                            g.drawRegion(Draw.digitImages[3], 80, 0, 12, 12, 0, x + 5, y + 5, 6);
                            // the frame column depends on the item category (id / 100)
                            short frame = 0;
                            // Item ids encode table and row: 813 reads GameData.itemData[8][13],
                            // column 19. Categories other than 0, 1, 2, 8 and 9 keep frame 0.
                            switch (Hud.gridCounts[i][Hud.SLOT_ITEM] / 100) {
                                case 0:
                                case 1:
                                case 2: {
                                    frame = GameData.itemData[Hud.gridCounts[i][Hud.SLOT_ITEM] / 100][Hud.gridCounts[i][Hud.SLOT_ITEM] % 100][31];
                                    break;
                                }
                                case 8: {
                                    frame = GameData.itemData[Hud.gridCounts[i][Hud.SLOT_ITEM] / 100][Hud.gridCounts[i][Hud.SLOT_ITEM] % 100][19];
                                    break;
                                }
                                case 9: {
                                    frame = GameData.itemData[Hud.gridCounts[i][Hud.SLOT_ITEM] / 100][Hud.gridCounts[i][Hud.SLOT_ITEM] % 100][3];
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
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
                    Draw.drawFrame(g, 20, this.getHeight() - 80 >> 1, this.getWidth() - 40, 80, 255, 1);
                    BitmapFont.drawString(g, this.uiMessages[87], this.getWidth() >> 1, (this.getHeight() >> 1) - (this.lineHeight() >> 1), 17, 16776960);
                }
                else if (this.state == 10) {
                    Draw.drawFrame(g, 20, this.getHeight() - 60 >> 1, this.getWidth() - 40, 80, 255, 1);
                    BitmapFont.drawString(g, "\u8981\u5f00\u542f\u4e39\u7089\u5417?", this.getWidth() >> 1, (this.getHeight() >> 1) - (this.lineHeight() >> 1), 17, 16776960);
                    BitmapFont.drawString(g, new StringBuffer().append("\u9700\u82b1\u8d39").append(this.expThresholds[this.itemIndex]).append("\u91d1\u94b1").toString(), this.getWidth() >> 1, (this.getHeight() >> 1) + (this.lineHeight() >> 1), 17, 16776960);
                    break;
                }
                break;
            }
            case 1: {
                Draw.drawFrame(g, (this.getWidth() >> 1) - (BaseCanvas.textWidth(this.uiMessages[82]) + 50 >> 1), (this.getHeight() >> 1) - (this.lineHeight() << 1), BaseCanvas.textWidth(this.uiMessages[82]) + 50, this.lineHeight() << 2, 255, 1);
                BitmapFont.drawString(g, this.uiMessages[60], this.getWidth() >> 1, (this.getHeight() >> 1) - (this.lineHeight() >> 1) * 3, 17, 0);
                BitmapFont.drawString(g, this.uiMessages[82], this.getWidth() >> 1, (this.getHeight() >> 1) - (this.lineHeight() >> 1), 17, 0);
                BitmapFont.drawString(g, new StringBuffer().append(this.uiMessages[45]).append(this.goldShortfall).toString(), this.getWidth() >> 1, (this.getHeight() >> 1) + (this.lineHeight() >> 1), 17, 0);
                break;
            }
            case 2: {
                this.drawMenuItems(g, this.craftLabels, 4, 23, this.cursorRow);
                this.drawItemGrid(g, this.endTick);
                for (int i = 0; i < 16; ++i) {
                    if (i >= this.resultCount && i < this.endTick && i >= this.pageIndex << 2) {
                        Hud.slotSprites[32].showFrame(g, (short)267, (byte)(-1), 55 + (i - (this.pageIndex << 2)) % 4 * 34, 45 + (i - (this.pageIndex << 2)) / 4 * 34);
                    }
                }
                if (this.inSlotSelect) {
                    this.drawItemDetailsAt(g, 210, 60, this.dataTable[this.selectedSlot][1], this.attrIndices);
                    if (this.cursorRow == 2 && this.dataTable[this.selectedSlot][1] != -1) {
                        BitmapFont.drawString(g, new StringBuffer().append("\u751f\u4ea7\u65f6\u95f4:").append(GameData.itemData[this.dataTable[this.selectedSlot][1] / 100][this.dataTable[this.selectedSlot][1] % 100][2] / 60).append("\u5206\u949f").toString(), 200, 198, 36, 16776960);
                        break;
                    }
                }
                break;
            }
            case 3: {
                this.drawMenuItems(g, this.forgeTabs, 4, 27, 0);
                BitmapFont.drawString(g, "\u9700\u6c42", 186, 47, 36, 16776960);
                BitmapFont.drawString(g, "\u5df2\u6709", 250, 47, 36, 16776960);
                this.drawMaterials(g, 11);
                BitmapFont.drawString(g, new StringBuffer().append("\u82b1\u8d39\u91d1\u94b1:").append(GameData.itemData[this.recipeId / 100][this.recipeId % 100][10]).toString(), 50, 215, 36, 16776960);
                BitmapFont.drawString(g, new StringBuffer().append("\u70bc\u5316\u65f6\u95f4:").append(GameData.itemData[this.recipeId / 100][this.recipeId % 100][9] / 60).append("\u5206\u949f").toString(), 180, 215, 36, 16776960);
                break;
            }
            case 4: {
                this.drawMenuItems(g, this.enhanceLabels, 4, 27, this.detailIndex);
                if (this.detailIndex == 0) {
                    BitmapFont.drawString(g, "\u5f3a\u5316\u524d:", 85, 35, 20, 65280);
                    BitmapFont.drawString(g, "\u5f3a\u5316\u540e:", 200, 35, 20, 65280);
                    drawPanel(g, 95, 65, 24, 23);
                    Hud.slotSprites[this.selectedSlot].showFrame(g, this.dataTable[this.selectedSlot][3], (byte)(-1), 108, 77);
                    drawItemInfo(g, 80, 80 + BaseCanvas.lineHeight(), this.dataTable[this.selectedSlot][1], this.attrIndices, 0, 0, 95);
                    if (this.dataTable[this.selectedSlot][11] == 9) {
                        BitmapFont.drawString(g, this.uiMessages[50], 190, this.getHeight() >> 1, 36, 16711680);
                        break;
                    }
                    drawPanel(g, 210, 65, 24, 23);
                    Hud.slotSprites[this.selectedSlot].showFrame(g, this.dataTable[this.selectedSlot][3], (byte)(-1), 223, 77);
                    drawItemInfo(g, 195, 80 + BaseCanvas.lineHeight(), this.dataTable[this.selectedSlot][1], this.pendingData, 0, 1, 95);
                    break;
                }
                else if (this.detailIndex == 1) {
                    BitmapFont.drawString(g, "\u5347\u7ea7\u524d:", 85, 35, 20, 65280);
                    BitmapFont.drawString(g, "\u5347\u7ea7\u540e:", 200, 35, 20, 65280);
                    drawPanel(g, 95, 65, 24, 23);
                    Hud.slotSprites[this.selectedSlot].showFrame(g, this.dataTable[this.selectedSlot][3], (byte)(-1), 108, 77);
                    drawItemInfo(g, 80, 80 + BaseCanvas.lineHeight(), this.dataTable[this.selectedSlot][1], this.attrIndices, 0, 0, 95);
                    if (this.dataTable[this.selectedSlot][22] == -1) {
                        BitmapFont.drawWithOutline(g, this.uiMessages[52], 190, this.getHeight() >> 1, 0, 16711680, 0);
                        break;
                    }
                    drawPanel(g, 210, 65, 24, 23);
                    Hud.slotSprites[this.selectedSlot].showFrame(g, this.extraIds[1], (byte)(-1), 223, 77);
                    drawItemInfo(g, 195, 80 + BaseCanvas.lineHeight(), this.dataTable[this.selectedSlot][22], this.extraIds, 0, 2, 95);
                    break;
                }
                break;
            }
            case 5: {
                if (this.detailIndex == 0) {
                    this.drawMenuItems(g, this.enhanceLabel, 4, 27, 0);
                    BitmapFont.drawString(g, "\u9700\u6c42", 186, 47, 36, 16776960);
                    BitmapFont.drawString(g, "\u5df2\u6709", 250, 47, 36, 16776960);
                    this.drawMaterials(g, 12);
                    BitmapFont.drawString(g, new StringBuffer().append("\u82b1\u8d39\u91d1\u94b1:").append(GameData.itemData[this.recipeId / 100][this.recipeId % 100][11]).toString(), 50, 215, 36, 16776960);
                    BitmapFont.drawString(g, new StringBuffer().append("\u70bc\u5316\u65f6\u95f4:").append(GameData.itemData[this.recipeId / 100][this.recipeId % 100][10]).append("\u79d2").toString(), 180, 215, 36, 16776960);
                    break;
                }
                if (this.detailIndex == 1) {
                    this.drawMenuItems(g, this.upgradeLabel, 4, 23, 0);
                    BitmapFont.drawString(g, "\u9700\u6c42", 186, 47, 36, 16776960);
                    BitmapFont.drawString(g, "\u5df2\u6709", 250, 47, 36, 16776960);
                    this.drawMaterials(g, 23);
                    BitmapFont.drawString(g, new StringBuffer().append("\u82b1\u8d39\u91d1\u94b1:").append(GameData.itemData[this.recipeId / 100][this.recipeId % 100][22]).toString(), 50, 215, 36, 16776960);
                    BitmapFont.drawString(g, new StringBuffer().append("\u70bc\u5316\u65f6\u95f4:").append(GameData.itemData[this.recipeId / 100][this.recipeId % 100][21] / 60).append("\u5206\u949f").toString(), 180, 215, 36, 16776960);
                    break;
                }
                break;
            }
            case 6:
            case 8: {
                Draw.drawAlphaRect(g, 3355494, 0, 0, this.getWidth(), this.getHeight());
                Draw.drawFrame(g, 5, this.getHeight() / 6, this.getWidth() - 10, this.getHeight() / 3 << 1, 255, 2);
                for (int i = 0; i < this.finishOptions.length; ++i) {
                    drawPanel(g, (this.getWidth() >> 1) - 50, (this.getHeight() >> 1) - 48 + i * 38, 100, 30);
                    BitmapFont.drawString(g, this.finishOptions[i], this.getWidth() >> 1, (this.getHeight() >> 1) - 45 + i * 38, 17, (i == this.actionCursor) ? 16777215 : 0);
                    if (this.actionCursor == i) {
                        Draw.drawOutline(g, (this.getWidth() >> 1) - 50, (this.getHeight() >> 1) - 48 + i * 38, 100, 30, 65280);
                    }
                    if (i == 0) {
                        BitmapFont.drawString(g, new StringBuffer().append("-").append(this.durationMinutes).append("\u661f\u77f3").toString(), (this.getWidth() >> 1) + 80, (this.getHeight() >> 1) - 45, 17, 16776960);
                    }
                    else if (i == 1) {
                        BitmapFont.drawString(g, "-1\u661f\u77f3", (this.getWidth() >> 1) + 80, (this.getHeight() >> 1) - 45 + 38, 17, 16776960);
                    }
                }
                if (this.state == 8) {
                    Draw.drawFrame(g, 40, this.getHeight() - this.lineHeight() * 3 >> 1, this.getWidth() - 80, this.lineHeight() * 3, 255, 1);
                    BitmapFont.drawString(g, this.uiMessages[90], this.getWidth() >> 1, this.getHeight() >> 1, 33, 0);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

  private void handleInput3() {

    switch (state) {
    case 0: //锻造台操作
      int tempIndex = 0;
      // This hit-tests the eight cells where paintByState draws them: 4 columns 75 px apart, 47 x 50
      // around (48 + i % 4 * 75, 78 + i / 4 * 75). The loop
      // ends with tempIndex equal to gridCounts.length only when nothing was hit.
      for (tempIndex = 0; tempIndex < gridCounts.length; tempIndex++) {
        if (tempIndex < gridCounts.length) {
          if (input.wasInside(24 + tempIndex % 4 * 75, 53 + tempIndex / 4 * 75, 47, 50)) {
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
      if (tempIndex == gridCounts.length && !input.isPressed(196640) && !input.wasInside(0, getHeight() - 30, 30, 30)) {
        if (input.isPressed(4100)) {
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

        } else if (input.isPressed(8448)) {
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

        } else if (input.isPressed(16400)) {
          itemIndex--;
          if (itemIndex < 0) {
            itemIndex = SLOT_COUNT - 1;
            return;
          }
          return;

        } else if (input.isPressed(32832)) {
          itemIndex++;
          if (itemIndex > SLOT_COUNT - 1) {
            itemIndex = 0;
            return;
          }
          return;
        } else if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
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
          durationMinutes = (gridCounts[itemIndex][FIELD_START] - gridCounts[itemIndex][FIELD_END]) / 60000 + 1;
          cursorRow = 0;
          state = 6;
          actionCursor = 0;
          break;
        default:
          break;
        }
        return;

      }
      previewShown = false;
      inSlotSelect = false;
      pageIndex = 0;
      switch (gridCounts[itemIndex][0]) {
      case 0:
        state = 10;
        break;
      case 1:
        durationMinutes = (gridCounts[itemIndex][FIELD_START] - gridCounts[itemIndex][FIELD_END]) / 60000 + 1;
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
      if (input.isPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        // goldShortfall pays for the missing materials. canAfford below then charges the normal
        // cost on top of it, so the gold must cover both before the shortfall is taken.
        if (FieldScene.gold >= goldShortfall + GameData.itemData[recipeId / 100][recipeId % 100][actionTypes[cursorRow] == 0 ? (mode == 0 ? 11 : 22) : 10] && FieldScene.addGold(-goldShortfall)) {
          // 强化

          if (actionTypes[cursorRow] == 0 && canAfford(mode == 0 ? 12 : 23)) {
            initSlot(mode == 0 ? 1 : 2, itemIndex, recipeId, dataTable[selectedSlot][11], mode == 0 ? 12 : 23);

            if (selectedSlot < resultCount) {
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
      } else if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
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
      if (input.isPressed(196640)) {
        if (!inSlotSelect) {
          inSlotSelect = true;
          selectedSlot = 0;
          deductMaterialsHelper();

          return;
        } else if ((selectedSlot != -1 && dataTable[selectedSlot][1] != -1)) {
          loadSelectedData();

          if (cursorRow == 0) {

            state = 3;

            countdown = countNonEmptyAttrs(recipeId, 11);

          } else if (cursorRow == 1) {
            detailIndex = 0;
            state = 4;
          } else if (cursorRow == 2) {
            int itemId = actionItemId;

            DialogView.getInstance().showPair(uiMessages[69], new StringBuffer().append(GameData.itemData[itemId / 100][itemId % 100][2] / 60 * (100 - discountPercent) / 100).append(uiMessages[58]).toString());
            DialogView.getInstance().attach(input);
            initSlot(0, itemIndex, itemId, 0, 0);
            state = 0;

          }
          return;
        }
        return;
      } else if (input.isPressed(16400)) { // 上移
        if (inSlotSelect) {
          selectedSlot--;
          if (selectedSlot < 0) {
            selectedSlot = 0;
          }
          Hud.clipSize[3] = 100;
          if (selectedSlot % 4 == 0) scrollToIndex(3, 8, selectedSlot / 4, false);
          deductMaterialsHelper();
          return;
        }
        return;
      } else if (input.isPressed(32832)) { // 下移
        if (inSlotSelect) {
          selectedSlot++;
          if (selectedSlot > 31) {
            selectedSlot = 31;
          }
          Hud.clipSize[3] = 100;
          if (selectedSlot % 4 == 0) scrollToIndex(3, 8, selectedSlot / 4, true);
          deductMaterialsHelper();
          return;
        }
        return;
      } else if (input.isPressed(4100)) {
        if (!inSlotSelect) {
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
        scrollToIndex(3, 8, selectedSlot / 4, false);
        deductMaterialsHelper();
        return;
      } else if (input.isPressed(8448)) {
        if (!inSlotSelect) {
          cursorRow++;
          if (cursorRow > 2) {
            cursorRow = 2;
          }
          endTick = buildDisplayList(actionTypes[cursorRow], actionTypes[cursorRow] == 0);
          return;
        }
        selectedSlot += 4;
        if (selectedSlot >= 32) {
          selectedSlot -= 4;
        }
        Hud.clipSize[3] = 100;
        scrollToIndex(3, 8, selectedSlot / 4, true);
        deductMaterialsHelper();
        return;

      } else if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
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
      if (input.isPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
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
      } else if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        switch (tabIndex) {
        case 0:
          state = 2;
          break;
        case 1:
          setMenu(3);
          state = 0;
          animFrame = 2;
          detailIndex = 0;
          tabIndex = 0;
          break;
        }
        return;
      }
      return;

    case 4:
      if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        state = 2;
        detailIndex = 0; // 回到消耗选择
        return;
      } else if (input.isPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        if (detailIndex == 0) {
          if (dataTable[selectedSlot][11] < 9) {
            mode = 0;
            state = 5; // 强化
            countdown = countNonEmptyAttrs(recipeId, 12);
          }
        } else if (detailIndex == 1) {
          if (dataTable[selectedSlot][22] != -1) {
            mode = 1;
            state = 5; // 打造
            countdown = countNonEmptyAttrs(recipeId, 23);
          }
        }
        return;
      } else if (input.isPressed(4100)) { // 上方向键
        if (--detailIndex < 0) {
          detailIndex = 0;
        }
        return;
      } else if (input.isPressed(8448)) { // 下箭头
        if (++detailIndex > 1) {
          detailIndex = 1;
        }
        return;
      }
      return;

    case 5:
      if (input.wasInside(0, getHeight() - 30, 30, 30) || input.isPressed(196640)) {
        tabIndex = 0;
        if (hasEnoughMaterials(mode == 0 ? 12 : 23)) {
          if (canAfford(mode == 0 ? 12 : 23)) {
            initSlot(mode == 0 ? 1 : 2, itemIndex, recipeId, dataTable[selectedSlot][11], mode == 0 ? 12 : 23);

            if (selectedSlot < resultCount) {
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
      } else if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        state = 4;
        previewShown = false;
        return;
      } else if (hitTestListItem()) {
        int materialId = 0;
        int blockStart = 0;
        if (recipeId / 100 == 8) {
          blockStart = 11;
        } else {
          blockStart = (mode == 0 ? 12 : 23);
        }
        materialId = GameData.itemData[recipeId / 100][recipeId % 100][(detailIndex << 1) + blockStart];
        startAction(200, 123, new byte[] {
            11, 10
        }, materialId, (byte) 3);

        attrIndices = new short[GameData.itemData[materialId / 100][materialId % 100].length];
        System.arraycopy(GameData.itemData[materialId / 100][materialId % 100], 0, attrIndices, 0, attrIndices.length); // 浅拷贝
      }
      return;

    case 6:
      if (input.isPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        if (actionCursor == 0) {
          if (FieldScene.addFame(-durationMinutes)) {
            setSlotState(itemIndex, 3);
            state = 0;
          } else {
            purchasePending = true;

            PurchaseScreen.setMode(-6);

          }
          state = 0;

          return;
        } else if (actionCursor == 1) {
          if (FieldScene.addFame(-1)) {
            gridCounts[itemIndex][FIELD_END] += 60000;
            if (gridCounts[itemIndex][FIELD_END] >= gridCounts[itemIndex][FIELD_START]) {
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
      } else if (input.isPressed(4100)) {
        if (--actionCursor < 0) {
          actionCursor = 0;
        }
        return;
      } else if (input.isPressed(8448)) {
        if (++actionCursor > 2) {
          actionCursor = 2;
        }
        return;
      } else if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        state = 0;

        actionCursor = 0;
        return;
      }
      return;

    case 7:
      if (input.isPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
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
      } else if (input.isPressed(262144) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
        if (tryCraft(gridCounts[itemIndex][FIELD_KIND], false)) {
          setSlotState(itemIndex, 2);
        }
        state = 0;
        return;
      }
      return;

    case 8:
      if (input.isPressed(196640) || input.wasInside(432, 182, 56, 56)) {
        craftProgress = 0;
        state = 9;
        return;
      } else if (input.isPressed(262144) || input.wasInside(590, 0, 50, 50)) {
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

      boolean rewardGiven = false;
      if (craftProgress < 4 && gridCounts[itemIndex][FIELD_MATS + (craftProgress << 1)] != -1) {
        DialogView.getInstance().applyReward(0, gridCounts[itemIndex][FIELD_MATS + (craftProgress << 1)] / 100, gridCounts[itemIndex][FIELD_MATS + (craftProgress << 1)] % 100, gridCounts[itemIndex][FIELD_QTYS + (craftProgress << 1)]);
        craftProgress++;

        rewardGiven = true;
      }

      if (!rewardGiven) {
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
      if (input.isPressed(196640) || input.wasInside(0, getHeight() - 30, 30, 30)) {
        startAction(0, 0, new byte[] {
            11
        }, itemIndex, (byte) 2);
        if (FieldScene.addGold(-expThresholds[itemIndex])) {

          setSlotState(itemIndex, 2);

        } else {

          PurchaseScreen.setMode(-6);

          return;
        }
      } else if (input.isPressed(262176) || input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
      } else return;
      break;

    default:
      return;
    }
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
  private void drawMaterials(Graphics graphics, int slotOffset) {
    int index = 0;
    for (index = 0; index < countdown; index++) {
      if (GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] != -1) {
        short needed = GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset + 1];
        int owned = FieldScene.sumItemCount(GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset], -1);

        drawPanel(graphics, 75, 55 + index * 36, 24, 23);
        slotSprites[index].showFrame(graphics, GameData.itemData[GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] / 100][GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] % 100][1], (byte) -1, 88, 67 + index * 36);
        BitmapFont.drawString(graphics, GameData.itemInfo[GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] / 100][GameData.itemData[recipeId / 100][recipeId % 100][(index << 1) + slotOffset] % 100][0], 106, 55 + index * 36, 0, 0xFFFF00);

        BitmapFont.drawString(graphics, new StringBuffer().append("").append(needed).toString(), 200, 70 + index * 36 + (lineHeight() >> 1), 36, 0xFFFFFF);
        BitmapFont.drawString(graphics, new StringBuffer().append("").append(owned).toString(), 266, 70 + index * 36 + (lineHeight() >> 1), 36, needed > owned ? 0xFF0000 : 0x00FF00);
      }
    }
  }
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
  private boolean canAfford(int slot) {
    if (FieldScene.addGold(-GameData.itemData[recipeId / 100][recipeId % 100][slot - 1])) {
      return true;
    } else {
      PurchaseScreen.setMode(-6);
      return false;
    }
  }

  private void deductMaterials(int begin) {
    for (int i = 0; i < 4; i++) {
      int var = FieldScene.sumItemCount(GameData.itemData[recipeId / 100][recipeId % 100][(i << 1) + begin], -1);

      var = var > GameData.itemData[recipeId / 100][recipeId % 100][(i << 1) + begin + 1] ? GameData.itemData[recipeId / 100][recipeId % 100][(i << 1) + begin + 1] : var;
      FieldScene.consumeItem(GameData.itemData[recipeId / 100][recipeId % 100][(i << 1) + begin], var, -1);
    }
  }

    private boolean tryCraft(int kind, boolean useAlt) {
        DialogView.getInstance().attach(input);
        if (kind != 1 && kind != 2) return true;
        short[] chipData = buildRecipe(kind, useAlt);
        if (FieldScene.addItemData(chipData)) {
            DialogView.getInstance().showPair(uiMessages[61],
                    GameData.itemInfo[chipData[0] / 100][chipData[0] % 100][0]);
            setSlotState(itemIndex, 2);
            return true;
        }
        DialogView.getInstance().showDialog((byte) 3, uiMessages[48]);
        return false;
    }

    private short[] buildRecipe(int kind, boolean useAlt) {
        int baseId = 0;
        if (useAlt) {
            baseId = gridCounts[itemIndex][SLOT_ITEM];
        } else {
            baseId = gridCounts[itemIndex][FIELD_ITEM];
        }
        int rowLength = GameData.itemData[baseId / 100][baseId % 100].length;
        short[] chipData = new short[rowLength + 1];
        System.arraycopy(GameData.itemData[baseId / 100][baseId % 100], 0, chipData, 1, chipData.length - 1);
        chipData[0] = (short) baseId;
        int x = 0;
        if (useAlt) {
            x = gridCounts[itemIndex][colCount];
            chipData[10] = (short) x;
        } else if (kind == 1) {
            x = gridCounts[itemIndex][colCount] + 1;
            chipData[10] = (short) x;
        } else if (kind == 2) {
            x = gridCounts[itemIndex][colCount] + 1 >> 1;
            chipData[10] = (short) x;
        }
        for (int i = 0; i < 2; i++) {
            int j = i << 1;
            chipData[4 + j] = computeLevelBonus(chipData[10], chipData[3 + j], baseId);
        }
        return chipData;
    }

    private void drawEntries(Graphics g) {
        int entryY;
        for (int i = pageIndex; i < pageIndex + (visibleCount > entries.length ? entries.length : visibleCount); i++) {
            entryY = 35 + (i - pageIndex) * 35;
            drawPanel(g, 55, entryY,
                    112, 23);
            if (selectedSlot == i && detailShown) {
                Draw.drawOutline(g, 55, entryY,
                        112, 23, 0xff00);
            }
            if (entries[i][0] == 0) {
                BitmapFont.drawString(g, uiMessages[62], 77, 38 + (i - pageIndex) * 35, 0, 0);
            } else {
                BitmapFont.drawString(g, GameData.questTexts[entries[i][12]][0], 77, 38 + (i - pageIndex) * 35, 0, 0xffffff);
            }
        }
        if (visibleCount < entries.length) {
            Draw.drawScrollBar(g, 190, 40, 110, entries.length, selectedSlot == -1 ? 0 : selectedSlot);
        }
        int detailX;
        switch (state) {
            case 0:
            case 1:
                if (selectedSlot == -1 || entries[selectedSlot][0] == 0 || !detailShown) return;
                entryY = 75;
                final int labelX = 200;
                switch (entries[selectedSlot][3]) {
                    default:
                        if (entries[selectedSlot][0] == 3) {
                            BitmapFont.drawString(g, uiMessages[88], labelX, entryY, 0, 0xff0000);
                        } else {
                            BitmapFont.drawString(g, uiMessages[23], labelX, entryY, 0, 0xffff00);
                        }
                        break;
                    case 2:
                        if (entries[selectedSlot][0] == 3) {
                            BitmapFont.drawString(g, uiMessages[88], labelX, entryY, 0, 0xff0000);
                        } else {
                            BitmapFont.drawString(g, GameData.enemyNames[entries[selectedSlot][4]] + uiMessages[78] + entries[selectedSlot][1] + uiMessages[77] + entries[selectedSlot][5], labelX, entryY, 0, 0xffff00);
                        }
                        break;
                    case 3:
                        if (entries[selectedSlot][0] == 3) {
                            BitmapFont.drawString(g, uiMessages[88], labelX, entryY, 0, 0xff0000);
                            break;
                        } else if (entries[selectedSlot][4] == -1) {
                            BitmapFont.drawString(g, uiMessages[24] + entries[selectedSlot][1] + uiMessages[77] + entries[selectedSlot][5], labelX, entryY, 0, 0xffff00);
                            break;
                        } else {
                            BitmapFont.drawString(g, GameData.itemInfo[entries[selectedSlot][4] / 100][entries[selectedSlot][4] % 100][0] + uiMessages[78] + entries[selectedSlot][1] + uiMessages[77] + entries[selectedSlot][5], labelX, entryY, 0, 0xffff00);
                            break;
                        }
                }
                entryY += lineHeight();
                detailX = 200;
                String text;
                switch (entries[selectedSlot][7]) {
                    default:
                        text = uiMessages[28] + GameData.itemInfo[entries[selectedSlot][8] / 100][entries[selectedSlot][8] % 100][0];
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
                BitmapFont.drawString(g, text, detailX, entryY, 0, 0xffff00);
                int valueX = detailX + textWidth(text);
                BitmapFont.drawString(g, " " + entries[selectedSlot][9], valueX, entryY, 20, 0xffff00);
                entryY += lineHeight();
                final int rightX = 200;
                drawLabeledValue(g, rightX, entryY, uiMessages[29], entries[selectedSlot][10]);
                if (itemIndex == 0) {
                    switch (entries[selectedSlot][2]) {
                        case 1:
                            BitmapFont.drawString(g, "按5键领取奖励", 55, 200, 0, 0xffff00);
                            break;
                        default:
                    }
                }
                drawScrollingText(g, 63, 170, 270, GameData.questTexts[entries[selectedSlot][12]][1], 0);
                break;
            default:
        }
    }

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

    private void loadEntries(int typeFilter) {
        int count = 0;
        int i = 0;

        // 统计符合条件的条目数
        while (i < GameData.quests.length) {
            if (GameData.quests[i][11] == typeFilter) {
                count++;
            }
            i++;
        }

        // 构建列表（追加原表行号）
        entries = new short[count][];
        int entryIdx = 0;

        for (i = 0; i < GameData.quests.length; i++) {
            if (GameData.quests[i][11] == typeFilter) {
                entries[entryIdx] = new short[GameData.quests[i].length + 1];
                System.arraycopy(GameData.quests[i], 0, entries[entryIdx],
                        0, GameData.quests[i].length);
                entries[entryIdx][GameData.quests[i].length] = (short) i; // 原表行号
                entryIdx++;
            }
        }
    }

    public final void clearSelection() {
        cursorRow = -1;
        selectedSlot = -1;
        detailIndex = -1;
    }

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
        clipSize[0] = 100;
        clipSize[1] = 100;
        lineCount = 0;
        int pixelSum = charWidth() << 1;
        int lineStart = 0;
        for (int i = 0; i < src.length; i++) {
            pixelSum += getFont().charWidth(src[i]);
            if (pixelSum >= lineWidth || i == src.length - 1) {
                textLines[lineCount] = new char[i - lineStart];
                for (int j = 0; j < textLines[lineCount].length; j++) {
                    textLines[lineCount][j] = src[lineStart + j];
                }
                pixelSum = charWidth() << 1;
                lineStart = i;
                lineCount++;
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
        for (i = 0; i < menuItemNames.length; i++) {
            drawPanel(g, 55 + i / 4 * 120,
                    35 + i % 4 * 36, 85, 30);
            BitmapFont.drawString(g, menuItemNames[i], 65 + i / 4 * 120,
                    42 + i % 4 * 36, 0, 0xffffff);

            if (cursorRow == i && cellFocused) {
                Draw.drawOutline(g, 55 + i / 4 * 120, 35 + i % 4 * 36, 85, 30, 0x00ff00);
            }
        }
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
                draw(g, true, true);
                return;
            }
            return;
        }
        if (state == 7) {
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
                            GameScreen.getInstance().setItems(GameScreen.helpLines);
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
                    cursorRow = (cursorRow + 4) % 8;
                    return;
                }
                if (input.isPressed(32832)) {
                    cursorRow = (cursorRow + 4) % 8;
                    return;
                }
                break;
            case 1:
                if (GameScreen.getInstance().archiveData[GameScreen.archiveIndex][0] > 0) {
                    if (input.isPressed(1)) {
                        state = 4;
                        return;
                    }
                }
                if (input.isPressed(196640) || input.isBackDown()
                        || GameScreen.getInstance().selectArchive(input)) {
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
                    GameScreen.getMediaStore().stepVolume(false);
                    return;
                }
                if (input.isPressed(32832)) {
                    GameScreen.getMediaStore().stepVolume(true);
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
                GameScreen.getInstance().deleteArchive(GameScreen.archiveIndex);
                state = 1;
                return;
            case 5:
            case 11:
                if (!input.isPressed(196640) && !input.wasInside(0, getHeight() - 30, 30, 30)
                        && !input.isPressed(262144)
                        && !input.wasInside(getWidth() - 30, getHeight() - 30, 30, 30)) {
                    if (input.isPressed(8448)) {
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
                if (input.isPressed(458784) || input.isFireDown()) {
                    state = 0;
                    return;
                }
                break;
            case 9:
                if (cursorPos >= itemIds.length) {
                    state = 0;
                    cursorPos = 0;
                    return;
                } else {
                    DialogView.getInstance().attach(input);
                    if (DialogView.getInstance().applyReward(-1, itemIds[cursorPos] / 100, itemIds[cursorPos] % 100, 1)) {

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
                    releaseResources();

                    GameScreen.getInstance().releaseResources();
                    GameScreen.getInstance().initResources();
                    Camera.getInstance().follow(Camera.getInstance().target);
                    GameScreen.getInstance().setState((byte) 8);
                    GameScreen.getMediaStore().play(3, 1);

                    System.gc();
                }
            default:
        }
    }

    public static void draw(Graphics g, boolean accept, boolean cancel) {
        if (sharedImage == null) {
            sharedImage = ImageLoader.loadImage(12);
        }
        g.drawRegion(sharedImage, 26, 0, 25, 25, 0, 0, getHeight(), 36);
        if (cancel) {
            g.drawRegion(sharedImage, 0, 0, 25, 25, 0, getWidth(), getHeight(), 40);
        }

    }

    private boolean hitTestGrid() {
        for (int i = 0; i < FieldScene.inventorySize; i++) {
            if (input.wasInside(buttonRects[i << 1], buttonRects[(i << 1) + 1], 20, 20)) {
                selectedSlot = i;
                return true;
            }
        }
        return false;
    }

    private boolean hitTestEntries(boolean gridMode) {
        int count = FieldScene.equipData[FieldScene.partyOrder[itemIndex == -1 ? 0 : itemIndex]].length;
        for (int i = 0; i < count; i++) {
            if (input.wasInside(slotCoords[i << 1], slotCoords[(i << 1) + 1], 24, 23)) {
                if (gridMode) {
                    cursorRow = i;
                    return true;
                }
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
            if (input.wasInside(x, startY + i * rowSpacing - 2, cellHeight, rowSpacing)) {
                cursorRow = i;
                return true;
            }
        }
        return false;
    }

    private boolean hitTestMatrix(int limit) {
        for (int i = 0; i < 16; i++) {
            if (input.wasInside(45 + i % 4 * 26, 30 + i / 4 * 26, 24, 23)) {
                selectedSlot = i;
                return true;
            }
        }
        return false;
    }

	public static boolean isAllSlotsFilled(int member) {
		for (int i = 0; i < 4; ++i) {
			if (FieldScene.equipSlots[member][i + 7] == -1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The argument indexes FieldScene.equipSlots as a member row. It fills only the first empty slot
	 * of the four and returns false when all are taken.
	 */
	private boolean fillEmptySlot(int member) {
        for (int index = 0; index < 4; index++) {
            if (FieldScene.equipSlots[member][index + 7] == -1) {
                FieldScene.bindSlot(member, index, GameData.slotData[selectedSlot / 4][5 + selectedSlot % 4],
						selectedSlot / 4, selectedSlot % 4);
                if (GameData.passiveEffects[FieldScene.equipSlots[member][index + 7]][0] == 28 || GameData.passiveEffects[FieldScene.equipSlots[member][index + 7]][0] == 27) {
                    FieldScene.refreshStats(member);
                }
                return true;
            }
        }
        return false;
    }

	private boolean hitTestSlot() {
        for (int i = 0; i < (visibleCount > entries.length ? entries.length : visibleCount); i++) {
            if (input.wasInside(70, 30 + i * 20, 40, 15)) {
                selectedSlot = pageIndex + i;
                return true;
            }
        }
        return false;
    }

	private static void drawMessagePanel(Graphics g, String s)
	{
		Draw.drawAlphaFill(g, 0, 0, getWidth(), getHeight(), 0, 136);
		Draw.drawFrame(g,40, (getHeight() - 50)>>1, getWidth()-80, 50,0xff,1);
		byte anchor = 17;
		BitmapFont.drawString(g, s, getWidth() >> 1, getHeight() -lineHeight()>> 1, anchor, 0);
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
        for (int i = 0; i <= FieldScene.partySize; i++) {
            if (FieldScene.currentStats[FieldScene.partyOrder[i]][0] != FieldScene.maxStats[FieldScene.partyOrder[i]][0]) {
                return false;
            }
        }
        return true;
    }

	private static int findAttrValue(int key) {
		for (int i = 0; i <= FieldScene.partySize; ++i) {
			PlayerInfo.getInstance();
			if (PlayerInfo.getBonus(FieldScene.partyOrder[i], key) != 0) {
				PlayerInfo.getInstance();
				return PlayerInfo.getBonus(FieldScene.partyOrder[i], key);
			}
		}

		return 0;
	}

	private void updateSelectionText() {
        if (ItemStorage.items[selectedSlot / 4][0 + selectedSlot % 4] == 0) {
            PlayerInfo.getInstance();
            if (PlayerInfo.getBonus(FieldScene.partyOrder[itemIndex], 43) == 0) {
                message = uiMessages[19];
                message2 = uiMessages[22];
                return;
            }
        }
        message = GameData.itemTexts[GameData.slotData[selectedSlot / 4][5 + selectedSlot % 4]][1];
        message2 = GameData.itemTexts[GameData.slotData[selectedSlot / 4][5 + selectedSlot % 4]][0];
    }

	private void applySelectedAction()
	{
		FieldScene.addFame(entries[selectedSlot][10]);
		// The entry's last cell is a row index into the quest table. Column 2 is set to 2 before any
		// payment.
		GameData.quests[entries[selectedSlot][entries[
				selectedSlot].length - 1]][2] = 2;
		if (GameData.quests[entries[selectedSlot][entries[
				selectedSlot].length - 1]][3] == 3) {
			// A column 4 of -1 means gold paid from column 5. Otherwise column 4 is an item id for
			// consumeItem, and column 1 drops by the same amount.
			if (GameData.quests[entries[selectedSlot][entries[
					selectedSlot].length - 1]][4] == -1) {
				FieldScene.addGold(-GameData.quests[entries[selectedSlot][entries[
						selectedSlot].length - 1]][5]);
			} else {
				FieldScene.consumeItem(GameData.quests[entries[selectedSlot][entries[
						selectedSlot].length - 1]][4], GameData.quests[entries[selectedSlot][entries[
						selectedSlot].length - 1]][5], -1);
				GameData.quests[entries[selectedSlot][entries[
						selectedSlot].length - 1]][1] -= GameData.quests[entries[selectedSlot][entries[
						selectedSlot].length - 1]][5];
			}
		}
	}

	private int getTier() {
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
			if (input.wasInside(145, i * 60 + 80, 50, 50)) {
				detailIndex = i;
				return true;
			}
		}
		return false;
	}

	public static boolean hasNotice() {
		for (int i = 0; i < 8; i++) {
			if (gridCounts[i][0] == 3)
				return true;
		}
		return false;
	}

	// category 0..4 selects inventory items by id / 100; withParty appends the members' own items
	private int buildDisplayList(int category, boolean withParty) {
        dataTable = new short[FieldScene.bagItems.length][];
        resultCount = 0;
        for (int i = 0; i < dataTable.length; ++i) {
            dataTable[i] = new short[2];
            dataTable[i][0] = -1;
            dataTable[i][1] = -1;
            if (FieldScene.bagItems[i][1] == -1) {
                continue;
            }
            boolean matches = false;
            short id = FieldScene.bagItems[i][1];
            int group = category;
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
                dataTable[resultCount] = new short[FieldScene.bagItems[i].length];
                System.arraycopy(FieldScene.bagItems[i], 0, dataTable[resultCount], 0,
                        dataTable[resultCount].length);
                ++resultCount;
            }
        }
        int extra = 0;
        if (withParty) {
            for (int i = 0; i <= FieldScene.partySize; ++i) {
                if (FieldScene.equipData[FieldScene.partyOrder[i]][0][0] != -1) {
                    dataTable[resultCount + extra] = new short[FieldScene.equipData[FieldScene.partyOrder[i]][0].length];
                    System.arraycopy(FieldScene.equipData[FieldScene.partyOrder[i]][0], 0,
                            dataTable[resultCount + extra], 1,
                            dataTable[resultCount].length - 1);
                    dataTable[resultCount + extra][0] = 1;
                    ++extra;
                }
            }
        }
        return resultCount + extra;
    }

	private int filterItemsGrid(int group) {
        dataTable = new short[FieldScene.bagItems.length][];
        resultCount = 0;
        for (int i = 0; i < FieldScene.bagItems.length; ++i) {
            dataTable[i] = new short[2];
            dataTable[i][0] = -1;
            dataTable[i][1] = -1;
            if (FieldScene.bagItems[i][1] == -1 || FieldScene.bagItems[i][1] / 100 != group) {
                continue;
            }
            dataTable[resultCount] = new short[FieldScene.bagItems[i].length];
            System.arraycopy(FieldScene.bagItems[i], 0, dataTable[resultCount], 0,
                    dataTable[resultCount].length);
            ++resultCount;
        }
        return resultCount;
    }

	public final int loadShopList() {
        dataTable = new short[GameData.lists[GameData.listIndex].length][];
        resultCount = 0;
        for (int index = 0; index < dataTable.length; index++) {
            short itemId = GameData.lists[GameData.listIndex][index];
            dataTable[index] = new short[GameData.itemData[itemId / 100][itemId % 100].length + 2];
            System.arraycopy(GameData.itemData[itemId / 100][itemId % 100], 0, dataTable[index], 2,
                    dataTable[index].length - 2);
            dataTable[index][1] = (short) itemId;
            dataTable[index][0] = 1;
            ++resultCount;
        }
        
        return resultCount;
    }
	
	// 网格命中测试：再次点中已选格子返回2，新选中返回1，未命中返回-1
	private byte hitTestGridSlot() {
        for (int i = 0; i < FieldScene.inventorySize; i++) {
            if (input.wasInside(40 + i % 4 * 26, 132 + i / 4
					* 26, 24, 23)) {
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
		this.actionItemId = itemId;
		this.focusIndex = itemId;
		this.actionIndex = 0;
	}
	
	// 开始带参数的动作
	private void startActionWithParams(final int x, final int y, final byte[] actionCodes,
			final int[] actionParams) {
		this.busy2 = true;
		this.actionCodes = actionCodes;
		this.actionParams = actionParams;
		this.actionIndex = 0;
	}

	private void drawTabs(Graphics g,int mode) {
        if (mode == 0) {
            for (int i = 0; i < listEntries.length; ++i) {
                if (itemIndex == i) {
					Draw.drawAlphaRect(g, 5738397, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 0);
				} else {
					Draw.drawAlphaRect(g, 3355494, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 10066329);
				}
            }
        } else if (mode == 1) {
            for (int i = 0; i < listEntries.length; ++i) {
                if (actionCursor == i) {
					Draw.drawAlphaRect(g, 5738397, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 0);
				} else {
					Draw.drawAlphaRect(g, 3355494, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 10066329);
				}
            }
        } else if (mode == 2) {
            for (int i = 0; i < listEntries.length; ++i) {
                if (FieldScene.actionTimer == i) {
					Draw.drawAlphaRect(g, 5738397, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 0);
				} else {
					Draw.drawAlphaRect(g, 3355494, 4, 27 + i * rowSpacing, cellHeight - 4, rowSpacing);
					BitmapFont.drawString(g, listEntries[i], 5, 29 + i * rowSpacing, 20, 10066329);
				}
            }
        }
    }

	// 命中测试：侧边列表
	private boolean hitTestTab() {
        for (int i = 0; i < listEntries.length; i++) {
            if (input.wasInside(0, (i + 1) * rowSpacing - 2, cellHeight, rowSpacing)) {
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
        for (int i = 0; i <= FieldScene.partySize; i++) {
            if (input.wasInside(0, (i + 1) * rowSpacing - 2, cellHeight, rowSpacing)) {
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
            if (FieldScene.equipSlots[FieldScene.partyOrder[itemIndex]][i + 7] != -1) {
                slotSprites[i].showFrame(g,
                        GameData.passiveEffects[FieldScene.equipSlots[FieldScene.partyOrder[itemIndex]][i + 7]][2],
                        (byte) -1, arrowBounds[i << 1]+13, arrowBounds[(i << 1) + 1]+12);
            }
        }
    }

	// 获取槽位等级
	private int getLevelForSlot(int slot) {
        if (GameData.slotData[slot][0] >= 4) {
            return -1;
        }
        return GameData.slotData[slot][0] + baseItemId - 1;
    }

    private void performAction(int kind) {
		busy2 = false;
		if (selectedSlot == -1 || dataTable[selectedSlot][0] <= 0)
			return;
		switch (kind) {
		case 0:
		case 1:
		case 2:
			startAction(selectedSlot % 8 < 4 ? '\u0189' : '\255', 80, new byte[]{14,13}, dataTable[selectedSlot][1], (byte) 0);
			break;
		case 3:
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

    private void deductMaterialsHelper() {
        recipeId = dataTable[selectedSlot][1];
        if (recipeId == -1) {
            return;
        }
        if (actionTypes[cursorRow] == 0) {
            short level = dataTable[selectedSlot][11];
            subItemId = GameData.itemData[recipeId / 100][recipeId % 100][20];
            attrIndices = new short[dataTable[selectedSlot].length - 2];
            System.arraycopy(dataTable[selectedSlot], 2, attrIndices, 0,
                    attrIndices.length);
            pendingData = new short[GameData.itemData[recipeId / 100][recipeId % 100].length];
            System.arraycopy(GameData.itemData[recipeId / 100][recipeId % 100], 0, pendingData, 0,
                    pendingData.length);
            if (subItemId != -1) {
                extraIds = new short[GameData.itemData[subItemId / 100][subItemId % 100].length];
                System.arraycopy(GameData.itemData[subItemId / 100][subItemId % 100], 0, extraIds,
                        0, extraIds.length);
            }
            pendingData[9] = (short) (level + 1);
            if (subItemId != -1) {
                extraIds[9] = (short) (level + 1 >> 1);
            }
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
            // The first row marked 2 becomes itemIndex, and hasNotice looks for a 3 instead.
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
            if (GameData.itemData[itemId / 100][itemId % 100][(i << 1) + offset] != -1) {
                ++count;
            }
        }
        return count;
    }

	// 设置标签
	private void setLabels(final String[] labels, final boolean withParty, final boolean withLabels) {
		if (withParty && !withLabels) {
			this.listEntries = new String[FieldScene.partySize + 1];
			for (int i = 0; i <= FieldScene.partySize; ++i) {
				this.listEntries[i] = Hud.elementNames[FieldScene.partyOrder[i]];
			}
		} else if (!withParty && withLabels) {
			this.listEntries = labels;
		} else if (withParty && withLabels) {
			this.listEntries = new String[FieldScene.partySize + labels.length + 1];
			// Member names come first, then the labels after them.
			for (int i = 0; i <= FieldScene.partySize + labels.length; ++i) {
				if (i <= FieldScene.partySize) {
					this.listEntries[i] = Hud.elementNames[FieldScene.partyOrder[i]];
				} else {
					this.listEntries[i] = labels[i - FieldScene.partySize - 1];
				}
			}
		}
	}
}
