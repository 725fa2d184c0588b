import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
//  In-game menu.
//
//  This class draws and drives the menu tabs: status, skills, constellation,
//  items, quests, refining and system. It also shows the result dialog with
//  the item and its quantity.
// ============================================================================
public final class Hud extends BaseCanvas implements Actionable {

    private short tabIndex = 0;

    private boolean active = false;

    private String message2 = "";

    private short[] itemIds = new short[] { 313, 413, 513, 613, 713 };

    private int[] expThresholds = new int[] { 100, 500, 1000, 5000, 10000, 20000, 50000, 100000 };

    private byte mode = 0;

    public static int[] clipSize = new int[4];

    /** Detail data passed along when the equipped item is shown. */
    private short[] attrIndices;

    /** Detail data for the candidate item in the comparison view. */
    private short[] pendingData;

    private short baseItemId = 820;

    private short helpIconId = 821;

    private short itemIdC = 822;

    /** Icon sprites for the item and equipment slots. */
    private static Sprite[] slotSprites = null;

    /** Party member sprites shown on the equipment view. */
    private static Sprite[] backupSlots;

    /**
     * Built lazily in ensureResources, one sprite per statTable row.
     */
    private static Sprite[] equipSlots = new Sprite[14];

    private static Sprite[] bagSlots;

    private int detailCount = 0;

    /** Whether the result dialog is shown. */
    private boolean dirty = false;

    /** The quantity shown in the result dialog. */
    private int quantity = 0;

    private int frame = 0;

    /** Picks the result dialog's title message; when not 0 a total is shown too. */
    private int actionType = 0;

    /** The item shown in the result dialog, encoded as table index * 100 + row. */
    private int cursorY;

    /** Marker drawn over the equipment slots when a companion is equipped. */
    private Image background;

    private Image emptySlotImage;

    /** The bottom bar image. */
    private Image background2 = null;

    /** The gold and fame icons. */
    private Image coinImage;

    /** The up and down arrow image. */
    private Image arrowImage;

    private Image frameImage;

    /** The highlight for the selected tab. */
    private Image imgBorder;

    /** The frame behind the quantity in the result dialog. */
    private Image cursorImage;

    private Image icon;

    private Image buttonImage;

    private Image highlightImage;

    private static Image sharedImage;

    /** Set once the menu resources are loaded; cleared on reset. */
    public static boolean forceRefresh = false;

    /** Index of the selected tab. */
    private int animFrame;

    /** The selected party member, or the item category on the items page. */
    private int itemIndex = 0;

    /** The row or slot currently under the cursor. */
    private int cursorRow = -1;

    /** The selected cell in the item grid. */
    private int selectedSlot = -1;

    private int actionCursor = -1;

    /** The menu mode each tab opens. */
    private int[] menuTabs = new int[] { 0, 2, 3, 4, 5, 6, 7 };

    /** The tab labels. */
    private static String[] tabNames = new String[] { "状态", "技能", "星宿", "道具", "任务", "炼化", "系统" };

    /** The left edge of the status text. */
    private int contentWidth = (getWidth() >> 2) - 18;

    /** The top of the status text. */
    private int rowHeight = 95;

    /** The left edge of the content panel. */
    private int cellHeight = 40;

    /** dragOffset[0] is the mode the menu is drawing; dragOffset[1] is the mode it returns to. Mode 8 shows the item list. */
    private int[] dragOffset = new int[] { 0, 0 };

    /** The sub state of the current page. */
    private int state = 0;

    /** x, y pairs of the equipment slots. */
    private int[] slotCoords = new int[] { 160, 34, 200, 34, 240, 34, 160, 70, 200, 70, 240, 70 };

    private String[] quantityLabels = new String[] { "壹", "贰", "叁" };

    private String[] countLabels = new String[] { "壹", "贰" };

    private String[] singleLabel = new String[] { "壹" };

    private String[] changeLabels = new String[] { "更换", "调整" };

    private String[] upgradeLabels = new String[] { "升级", "喂养" };

    private String[] equipTypeNames = new String[] { "武器", "防具", "饰品", "丹药", "材料" };

    /** Labels for the combat stats. */
    private String[] combatStatLabels = new String[] { "物攻: ", "物防: ", "法攻: ", "法防: ", "暴击: ",
            "速度: " };

    private String[] questCategories = new String[] { "主线", "支线", "日常" };

    private Sprite[] bagSprites = new Sprite[8];

    private boolean busy = false;

    private boolean isLoaded = false;

    private boolean inSlotSelect = false;

    /** Scroll position of the item grid, in rows. */
    private int pageIndex = 0;

    /** Item grid entries: count at 0, item id at 1, icon frame at 3. */
    private short[][] dataTable;

    /** Number of entries in the item grid. */
    private int gridScroll;

    private boolean busy2 = false;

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
        // The whole screen is dimmed first so the field behind stays faintly visible.
        Draw.drawAlphaRect( g2, 3355494, 0, 0, getWidth(), getHeight() );
        // The refining tab in states 0, 7, 9 and 10, and the system tab, get a panel starting at x
        // = 4. Every other page starts at cellHeight to leave room on the left. This tests the
        // selected tab, not the mode being drawn.
        if ( ( menuTabs[ animFrame ] == 6 && ( state == 0 || state == 7 || state == 10
                || state == 9 ) ) || menuTabs[ animFrame ] == 7 ) {
            Draw.drawAlphaRect( g2, 5738397, 4, 27, getWidth() - 8, getHeight() - 45 );
        } else {
            Draw.drawAlphaRect( g2, 5738397, cellHeight, 27, getWidth() - cellHeight - 4, getHeight() - 45 );
        }

        Draw.drawImage( g2, background2, 0, getWidth() - 4, getHeight() - 20, 40 );

        // The item list (mode 8) uses the top row, so the tab bar is skipped.
        if ( dragOffset[ 0 ] != 8 ) {
            // Tabs left of the selected one are drawn left to right and tabs to its right right to
            // left. The selected tab is drawn last so its border and white label sit on top of its
            // neighbours. Tabs are 46 px apart, e.g. tab 3 starts at x = 2 + 3 * 46 = 140.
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

        // Mode 0 previews the selected tab's page. Tab i opens mode menuTabs[i], and each case
        // here draws what that mode draws (tab 1 matches mode 2, tab 2 matches mode 3, and so on),
        // so these cases must stay in step with menuTabs and the mode cases below.
        switch ( dragOffset[ 0 ] ) {
            case 0: {
                switch ( animFrame ) {
                    case 0:
                        drawTabs( g2, 0 );

                        // An itemIndex of -1 falls back to the first party member.
                        byte partyMemberId = FieldScene.partyOrder[ itemIndex == -1 ? 0 : itemIndex ];
                        BitmapFont.drawString( g2, uiMessages[ 0 ] + FieldScene.levels[ partyMemberId ], contentWidth, rowHeight, 20, 16776960 );
                        BitmapFont.drawString( g2, uiMessages[ 1 ] + FieldScene.currentStats[ partyMemberId ][ 0 ] + " / " + FieldScene.maxStats[ partyMemberId ][ 0 ], contentWidth, rowHeight + 18, 20, 16711680 );
                        BitmapFont.drawString( g2, uiMessages[ 2 ] + FieldScene.currentStats[ partyMemberId ][ 1 ] + " / " + FieldScene.maxStats[ partyMemberId ][ 1 ], contentWidth, rowHeight + 36, 20, 255 );
                        BitmapFont.drawString( g2, uiMessages[ 3 ] + FieldScene.expPoints[ partyMemberId ] + " / " + FieldScene.expForLevel( FieldScene.levels[ partyMemberId ] ), contentWidth, rowHeight + 54, 20, 65280 );

                        // Stats 3 to 8 are laid out as two rows of three. The column is (i3 - 3) %
                        // 3 at 85 px each, and the row is (i3 - 3) / 3 + 4 at 18 px each. For
                        // example, i3 = 7 lands at contentWidth + 85, rowHeight + 90.
                        for ( int i3 = 3; i3 <= 8; i3++ ) {
                            BitmapFont.drawString( g2, combatStatLabels[ i3 - 3 ] + FieldScene.maxStats[ partyMemberId ][ i3 ], contentWidth + ( ( i3 - 3 ) % 3 ) * 85, rowHeight + ( ( i3 - 3 ) / 3 + 4 ) * 18, 20, 16776960 );
                        }
                        //如果装备了伴侣
                        if ( FieldScene.equipSlots[ FieldScene.partyOrder[ itemIndex ] ][ 6 ] != -1 ) {
                            // Only the last two decimal digits of slot 1's id pick the label, e.g.
                            // id 412 shows menuLabels[12]. The text goes on the line below the
                            // second stat row.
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
                switch ( state ) {
                    case 0:
                        drawItemInfo( g2, contentWidth, rowHeight + 10, FieldScene.equipData[ FieldScene.partyOrder[ itemIndex ] ][ cursorRow ][ 0 ], attrIndices, 0, 0, 274 );
                        break;

                    case 1:
                        drawSlotGrid( g2 );
                        // The equipped item goes on the left at x 50. The candidate from the grid
                        // goes on the right at x 200, only once a grid cell is selected.
                        drawItemDetails( g2, 50, 95, FieldScene.equipData[ FieldScene.partyOrder[ itemIndex ] ][ cursorRow ][ 0 ], attrIndices );
                        if ( selectedSlot >= 0 ) {
                            drawItemDetails( g2, 200, 95, dataTable[ selectedSlot ][ 1 ], pendingData );
                        }
                        // Both arrows shift by 4 px during ticks 6 to 9 of every 10. One moves
                        // down from 170 and the other up from 205, so they pulse toward each
                        // other.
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
                drawShopPage( g2, 20, GameData.shopIds );
                break;
        }

        if ( dirty ) {
            // The item is encoded as table * 100 + row, e.g. 412 is table 4, row 12. Tables below
            // 8 show the item's name with its icon. Tables 8 and up show the icon with an
            // adjustable quantity instead.
            if ( cursorY / 100 < 8 ) {
                Draw.drawAlphaRect( g2, 3355494, 0, 0, getWidth(), getHeight() );
                Draw.drawFrame( g2, 5, getHeight() / 6, getWidth() - 10, ( getHeight() / 3 ) << 1, 255, 2 );
                //图标显示
                BitmapFont.drawString( g2, uiMessages[ 79 + actionType ], ( getWidth() >> 1 ), ( getHeight() >> 1 ) - 3 * lineHeight() + 5, 33, 16776960 );
                BitmapFont.drawString( g2, GameData.iconTable[ cursorY / 100 ][ cursorY % 100 ][ 0 ], ( getWidth() >> 1 ), ( getHeight() >> 1 ) - lineHeight(), 33, 16776960 );
                slotSprites[ 0 ].showFrame( g2, GameData.tierTable[ cursorY / 100 ][ cursorY % 100 ][ 1 ], (byte) -1, ( getWidth() >> 1 ), ( getHeight() >> 1 ) + 5 );
                if ( actionType != 0 ) {
                    // The total is the table value times the quantity times the tier, e.g. 30 * 2
                    // * 1 = 60.
                    drawLabeledValue( g2, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ) + 30, uiMessages[ 45 ], GameData.tierTable[ cursorY / 100 ][ cursorY % 100 ][ 0 ] * quantity * getTier() );
                }
            } else {
                Draw.drawAlphaRect( g2, 3355494, 0, 0, getWidth(), getHeight() );
                Draw.drawFrame( g2, 5, getHeight() / 6, getWidth() - 10, ( getHeight() / 3 ) << 1, 255, 2 );
                //图标显示
                BitmapFont.drawString( g2, uiMessages[ 79 + actionType ], ( getWidth() >> 1 ), ( getHeight() >> 1 ) - 3 * lineHeight() + 5, 33, 16776960 );
                slotSprites[ 0 ].showFrame( g2, GameData.tierTable[ cursorY / 100 ][ cursorY % 100 ][ 1 ], (byte) -1, ( getWidth() >> 1 ), ( getHeight() >> 1 ) - 2 * lineHeight() + 5 );
                //调整数量
                Draw.drawImage( g2, cursorImage, 0, getWidth() >> 1, ( getHeight() >> 1 ), 3 );
                BitmapFont.drawString( g2, quantity + "", ( getWidth() >> 1 ), ( getHeight() >> 1 ) - lineHeight() + ( 8 ), 17, 16777215 );
                if ( actionType != 0 ) {
                    drawLabeledValue( g2, ( getWidth() >> 1 ) - 40, ( getHeight() >> 1 ) + 30, uiMessages[ 45 ], GameData.tierTable[ cursorY / 100 ][ cursorY % 100 ][ 0 ] * quantity * getTier() );
                }

            }
            // Redrawn after the dialog's dim layer so the gold and fame counters stay readable
            // over it.
            drawGold( g2 );
        }

        // The buttons and the dialog overlay are drawn last so they cover the page and the result
        // dialog.
        drawSlots( g2 );

        drawIconButton( g2, true, true );
        DialogView.getInstance().draw( g2 );
    }

    /**
     * Loads the sprites and images the menu needs and opens the first page.
     *
     * @return always true
     */
    public final boolean initResources() {
        FieldScene.actionTimer = 0;
        // One sprite per party member plus one extra.
        bagSlots = new Sprite[FieldScene.partySize + 1];
        for ( int i3 = 0; i3 < bagSlots.length; i3++ ) {
            bagSlots[ i3 ] = new Sprite();
            // The index is partyOrder[i3] * 6, since * binds before <<, e.g. member 2 uses
            // frameTable[12]. The loop reads partySize + 1 entries of partyOrder.
            bagSlots[ i3 ].setFrame( GameUtils.frameTable[ FieldScene.partyOrder[ i3 ] * 3 << 1 ], false );
        }

        backupSlots = new Sprite[FieldScene.partySize + 1];
        for ( int i3 = 0; i3 < backupSlots.length; i3++ ) {
            backupSlots[ i3 ] = new Sprite();
            backupSlots[ i3 ].setFrame( 141, false );
        }

        for ( int i3 = 0; i3 < bagSprites.length; i3++ ) {
            bagSprites[ i3 ] = new Sprite();
            bagSprites[ i3 ].setFrame( 58, false );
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

        // Opening mode 0 records the previous mode in dragOffset[1] and resets selectedSlot to 0.
        setMenu( 0 );

        // Set only after every sprite and image above has been created.
        forceRefresh = true;

        return true;
    }

    /**
     * Creates the shared sprites and the bottom bar image if they are missing.
     */
    public final void ensureResources() {

        // Only missing entries are created, so repeated calls keep existing sprites. statTable
        // needs at least 14 rows.
        for ( int i3 = 0; i3 < equipSlots.length; i3++ ) {
            if ( equipSlots[ i3 ] == null ) {
                equipSlots[ i3 ] = new Sprite();
                equipSlots[ i3 ].setFrame( GameData.statTable[ i3 ][ 9 ], false );
            }
        }

        if ( slotSprites == null ) {
            // Grid cells and equipment slots index this array by cell number, so those indices
            // stay below 33.
            slotSprites = new Sprite[33];
            for ( int i3 = 0; i3 < slotSprites.length; i3++ ) {
                slotSprites[ i3 ] = new Sprite();
                slotSprites[ i3 ].setFrame( 62, false );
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
        // Every entry must be non-null here, so ensureResources must have run first. Nulling the
        // entries and the array lets ensureResources rebuild them on its next call.
        for ( int i = 0; i < equipSlots.length; i++ ) {
            Sprite sprite = equipSlots[ i ];
            sprite.animator.reset();
            equipSlots[ i ] = null;
        }
        for ( int i = 0; i < slotSprites.length; i++ ) {
            Sprite sprite = slotSprites[ i ];
            sprite.animator.reset();
            slotSprites[ i ] = null;
        }
        slotSprites = null;

        background2 = null;
    }

    /**
     * Sets the option labels for the given menu mode.
     *
     * @param i2 the menu mode
     */
    private void showSubMenu(int i2) {
        switch ( i2 ) {
            case 0:
            case 1:
            case 2:
                setLabels( upgradeLabels, true, false );
                break;
            case 3:
                // In other states the labels from the previous mode stay as they were. Modes 6 to
                // 8 never change the labels here.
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
    public final void openItemList(int i2, short type) {
        // The current mode is kept so the list can return to it. Mode 8 also hides the tab bar.
        dragOffset[ 1 ] = dragOffset[ 0 ];
        dragOffset[ 0 ] = 8;
        FieldScene.actionTimer = 0;
        // Any other type leaves the previous labels in place.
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

        // Calling this twice with the same mode overwrites the return mode with that same mode.
        dragOffset[ 1 ] = dragOffset[ 0 ];
        dragOffset[ 0 ] = targetState;
        showSubMenu( targetState );
        // Starts at the first cell rather than -1, so the grid outline shows at once when
        // selection is enabled.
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
        clearSelection();
        // setMenu runs before state is zeroed. For mode 0 the labels do not depend on state.
        setMenu( 0 );
        state = 0;
        forceRefresh = false;
        // Assumes initResources has run since the last reset, since every entry is dereferenced.
        // bagSlots is recreated there.
        for ( int i2 = 0; i2 < bagSlots.length; i2++ ) {
            Sprite sprite = bagSlots[ i2 ];
            sprite.animator.reset();
            bagSlots[ i2 ] = null;
        }

        bagSlots = null;
        for ( int i2 = 0; i2 < backupSlots.length; i2++ ) {
            Sprite sprite = backupSlots[ i2 ];
            sprite.animator.reset();
            backupSlots[ i2 ] = null;
        }
        for ( int i2 = 0; i2 < bagSprites.length; i2++ ) {
            Sprite sprite = bagSprites[ i2 ];
            sprite.animator.reset();
            bagSprites[ i2 ] = null;
        }
        // Releases by image id. Some of these ids are not loaded by this class.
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
        ImageLoader.releaseImage( 826 );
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
     * @param l the width in pixels
     * @param i2 the height in pixels
     */
    public static void drawPanel(Graphics g, int x, int y, int l, int i2) {

        // The fill, then a rounded rectangle inset by 2 px, then the outline on the outer edge.
        Draw.drawAlphaRect( g, 13421772, x, y, l, i2 );
        Draw.drawRoundRect( g, x + 2, y + 2, l - 3, i2 - 3, 4473924 );
        Draw.drawOutline( g, x, y, l, i2, 0 );
    }

    /**
     * Draws the equipment slot grid for the current party member.
     *
     * @param g the Graphics context for this frame
     */
    private void drawItemSlots(Graphics g) {

        backupSlots[ itemIndex ].showFrame( g, (short) FieldScene.partyOrder[ itemIndex ], (byte) -1, 66, 33 );
        for ( int i2 = 0; i2 < FieldScene.equipData[ FieldScene.partyOrder[ itemIndex == -1 ? 0 : itemIndex ] ].length; i2++ ) {
            // slotCoords holds six x, y pairs, so a member has at most six equipment rows. Slot i
            // sits at slotCoords[2i], slotCoords[2i + 1].
            drawPanel( g, slotCoords[ i2 << 1 ], slotCoords[ ( i2 << 1 ) + 1 ], 24, 23 );

            if ( i2 == cursorRow ) {
                Draw.drawOutline( g, slotCoords[ i2 << 1 ], slotCoords[ ( i2 << 1 ) + 1 ], 24, 23, 65280 );
            }

            if ( FieldScene.equipData[ FieldScene.partyOrder[ itemIndex == -1 ? 0 : itemIndex ] ][ i2 ][ 0 ] != -1 ) {
                // Offsets 13 and 12 put the icon roughly in the centre of the 24 x 23 panel.
                slotSprites[ i2 ].showFrame( g, FieldScene.equipData[ FieldScene.partyOrder[ itemIndex == -1 ? 0 : itemIndex ] ][ i2 ][ 2 ], (byte) -1, slotCoords[ i2 << 1 ] + 13, slotCoords[ ( i2 << 1 ) + 1 ] + 12 );
            }
        }
        if ( FieldScene.equipSlots[ FieldScene.partyOrder[ itemIndex ] ][ 6 ] != -1 ) {
            // The marker starts at slot 1, leaving slot 0 unmarked.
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

        // Anchor 6 is VCENTER | LEFT for the gold icon. The fame icon below uses 10, VCENTER |
        // RIGHT, so its number starts where the icon ends.
        g.drawRegion( coinImage, 0, 18, 17, 14, 0, contentWidth - 10, BaseCanvas.getHeight() - 10, 6 );
        BitmapFont.drawString( g, FieldScene.gold + "", contentWidth + coinImage.getWidth() - 10, BaseCanvas.getHeight() - 17, 0, 16776960 );
        // With a 240 px wide screen the fame icon ends at x = 60 * 3 - 20 = 160.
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

        switch ( state ) {
            case 0:
                drawItemGrid( g, gridScroll );
                // The category hint shows only while no item is picked. itemIndex 0 to 4 follows
                // the order of equipTypeNames.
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
                // cursorRow 0 outlines the upper choice and 1 the lower one. The chosen label is
                // drawn white, the other black.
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
            // This state offers only selling, so there is no cursor choice.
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
     * @param i2 the number of entries in the grid
     */
    private void drawItemGrid(Graphics g, int i2) {

        // pageIndex counts rows of four, so the first visible cell is pageIndex * 4 and 20 cells
        // cover five rows. For example, pageIndex 2 shows cells 8 to 27.
        for ( int i3 = pageIndex << 2; i3 < 20 + ( pageIndex << 2 ); i3++ ) {
            // Cells are 34 px apart from (50, 40). Panels are drawn even past the last entry, so
            // the grid keeps its shape.
            drawPanel( g, 50 + 34 * ( ( i3 - ( pageIndex << 2 ) ) % 4 ), 40 + 34 * ( ( i3 - ( pageIndex << 2 ) ) / 4 ), 24, 23 );
            if ( i3 == selectedSlot && ( isLoaded || inSlotSelect ) ) {
                Draw.drawOutline( g, 50 + 34 * ( ( i3 - ( pageIndex << 2 ) ) % 4 ), 40 + 34 * ( ( i3 - ( pageIndex << 2 ) ) / 4 ), 24, 23, 65280 );
            }
            if ( i3 < i2 ) {
                // An entry whose id is -1 keeps an empty panel with no icon or count.
                if ( dataTable[ i3 ][ 1 ] != -1 ) {
                    slotSprites[ i3 ].showFrame( g, dataTable[ i3 ][ 3 ], (byte) -1, 63 + 34 * ( ( i3 - ( pageIndex << 2 ) ) % 4 ), 52 + 34 * ( ( i3 - ( pageIndex << 2 ) ) / 4 ) );
                    Draw.drawNumber( g, dataTable[ i3 ][ 0 ], 74 + 34 * ( ( i3 - ( pageIndex << 2 ) ) % 4 ), 62 + 34 * ( ( i3 - ( pageIndex << 2 ) ) / 4 ), 2, 40 );
                }
            }
        }
        Draw.drawScrollBar( g, 195, 40, 160, 18 + ( pageIndex << 2 ), selectedSlot == -1 ? 0 : selectedSlot );
        // Requires selectedSlot to point at a valid entry whenever isLoaded is set.
        if ( isLoaded ) {
            drawItemDetailsAt( g, 212, 43, dataTable[ selectedSlot ][ 1 ], this.attrIndices );
        }
    }

}
