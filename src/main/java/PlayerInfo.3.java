/*
 * Draws a turn-based battle screen and frees its resources. render works in layers. Outside
 * loading state 14 it draws the backdrop, shadows, units in activePlayers order with their bars
 * and effect icons, then effects, overlays, target markers, damage popups, the banner and the
 * message. It then adds the HUD for currentState, flash bars and the shared Overlay. Popups and
 * flash bars are countdowns that render decrements as it draws them, so each frame drawn advances
 * their animation. resetStage clears every animator, drops per-battle arrays and sets currentState
 * back to 14.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerInfo extends Scene implements SceneHandler {

	/**
	 * render shows battleCounter << 2 as the loading percentage, so 25 reads as 100%.
	 */
	public static int battleCounter = 0;
	private int[] actionOrder;
	private int[] activePlayers;//绘制顺序中的单位索引
	private boolean isActive = false;
	private boolean initialized = false;
	private short[] buttonSizes = new short[]{8, 12, 8};
	private int menuSelectionIndex = -1;
	private short[] unitCols = new short[]{0, 2, 3, 2, 1};
	private short[] unitAnchor = new short[]{20, 18, 20, 18, 21, 22, 36};
	/**
	 * Starts at unitCols.length - 1, which is 4 for the five entries above.
	 */
	private byte unitRow = (byte) (unitCols.length - 1);
	private int coordX = 5;
	private int scrollOffset = 0;
	private boolean isSkipEnabled = false;
	private boolean isSkip = false;
	/**
	 * Group i holds i + 1 pairs, so the five groups hold one to five pairs.
	 */
	private final short[][][] DATA0 = new short[][][]{{{92, -5}}, {{88, -38}, {90, 46}}, {{80, -57}, {92, 5}, {95, 56}},
			{{78, -67}, {85, -30}, {90, 9}, {82, 47}}, {{87, -35}, {95, -6}, {75, 16}, {80, 42}, {77, 72}}};
	private final short[][] DATA1 = new short[][]{{45, 60}, {37, 85}, {45, 150}, {65, 135}, {55, 145}, {143, 88}, {130, 105},
			{132, 160}, {125, 105}, {140, 135}};
	/**
	 * Static and shared; 14 is the loading state that render treats as a bare loading screen and
	 * that resetStage restores.
	 */
	public static byte currentState = 14;
	private int[] roleIds;//我方单位对应的角色ID
	private int[] huaye;
	private int[][] playerEffects;//我方状态效果: [效果ID, 数值]成对存放
	private int[][] enemyEffects;//敌方状态效果: [效果ID, 数值]成对存放
	private Sprite[] unitSprites;
	private Sprite[] frontLayers;
	private Sprite[] backLayers;
	private Sprite portraitSprite = new Sprite();
	private Sprite banner;
	private Sprite[] weaponSprites;
	private short selectedItem = 0;
	private Sprite menuSprite;
	private Sprite[] buttons = new Sprite[20];
	private Sprite[][] effectSprites;
	private Sprite[][] shadowSprites;
	private Sprite background;
	/**
	 * Players use slot 10 + s*4 + k and enemies 22 + s*4 + k, where s is the unit index. For
	 * example, player 2 with effect slot 1 uses slot 19.
	 */
	private Sprite[] effectIcons = new Sprite[60];
	private Sprite[] overlaySprites = new Sprite[10];
	private Sprite[] extraSprites;
	private Image itemImage;
	private Image arrowImage;
	private Image extraImage;
	/**
	 * By value [1]: 0 draws frame 3, positive draws the number in style 8 or 6, -1 draws frame 2
	 * raised 20 pixels, and other negatives draw the absolute value in style 7.
	 */
	private int[][] damagePopups = new int[10][5];//飘字: [0]剩余帧(兼作纵向偏移) [1]数值 [2]单位索引 [4]样式
	private Sprite[] popupSprites = new Sprite[10];
	private int playerCount;
	private int enemyCount;
	private int[][] turnQueue;//行动队列, [][0]为行动单位索引
	private int turnIndex = 0;
	private int[][] turnData;
	/**
	 * Two rows per enemy e: row 2e holds the current value in [1] and row 2e+1 the maximum in [1].
	 * A current value of 0 or less counts as defeated.
	 */
	private int[][] enemyStats;
	private int[] tempValues;
	private int selectorTarget = -100;
	private int targetIndex = -100;//-100表示选中全部敌人
	private String message;
	private boolean isLastTarget = false;
	private int quickTimer = 0;
	private boolean isBuying = false;
	private int buyCount = 0;
	private short[][] flashEffects = new short[10][2];//闪光条: [0]剩余帧(兼作高度) [1]纵坐标
	private int animTimer = 0;

	public final void render(Graphics g) {
		// Nothing in this block runs during loading state 14, because the sprite arrays may be
		// null then.
		if (currentState != 14) {
			if (isSkipEnabled) {
				GraphicsUtil.fillRect(g, 0, 0, 0, screenWidth(), screenHeight());
			} else {
				background.showFrame(g, (short) 0, (byte) -1, screenWidth() >> 1, screenHeight() >> 1);
			}
			// Shadows are drawn first so they sit under the units. The loop uses effectSprites'
			// shape for shadowSprites, so both arrays must match.
			for (int i = 0; i < effectSprites.length; i++) {
				for (int j = 0; j < effectSprites[i].length; j++) {
					shadowSprites[i][j].drawAt(g, 0, 0);
				}
			}
			// Unit indices below playerCount are allies; the rest are enemies offset by
			// playerCount.
			for (int i = 0; i < activePlayers.length; i++) {
				if (activePlayers[i] < playerCount) {
					// The weapon layer is drawn only when the role's equipment is not -1, and it
					// goes beneath the back layer.
					if (Roles.equipped[roleIds[activePlayers[i]]] != -1) {
						weaponSprites[activePlayers[i]].drawAt(g, 0, 0);
					}
					backLayers[activePlayers[i]].drawAt(g, 0, 0);
					unitSprites[activePlayers[i]].drawAt(g, 0, 0);
					frontLayers[activePlayers[i]].drawAt(g, 0, 0);
					short s = (short) activePlayers[i];
					// State 7 hides the bars and effect icons of all units.
					if (currentState != 7) {
						drawStatusBar(g, 0, Roles.maxStats[roleIds[s]][0], Roles.currentStats[roleIds[s]][0], 0,
								unitSprites[s].getX(), unitSprites[s].getY());
						drawStatusBar(g, 4, Roles.maxStats[roleIds[s]][1], Roles.currentStats[roleIds[s]][1], 1,
								unitSprites[s].getX(), unitSprites[s].getY());
						// Effects are stored as [id, value] pairs, so length >> 1 is the slot
						// count; an id of -1 marks an empty slot.
						for (int k = 0; k < playerEffects[s].length >> 1; k++) {
							if (playerEffects[s][k << 1] != -1) {
								effectIcons[10 + (s << 2) + k].showFrame(g, statusFrame(playerEffects[s][k << 1]), (byte) -1,
										unitSprites[s].getX() - 19 + k * 10, unitSprites[s].getY() + (Hud.glyphs[1].length + 2 << 1));
								//这些效果在图标下方显示数值
								if (playerEffects[s][k << 1] < 107 && playerEffects[s][k << 1] >= 100
										|| playerEffects[s][k << 1] == 112) {
									GraphicsUtil.drawNumber(g, playerEffects[s][(k << 1) + 1], unitSprites[s].getX() - 13 + k * 10,
											unitSprites[s].getY() + (Hud.glyphs[1].length + 2 << 1) + 10, 0, 36);
								}
							}
						}
					}
				} else {
					// An enemy whose animator is in state 3 is not drawn at all, bars included.
					if (unitSprites[activePlayers[i]].animator.getState() != 3) {
						unitSprites[activePlayers[i]].drawAt(g, 0, 0);
						short s = (short) activePlayers[i];
						if (currentState != 7) {
							// With e = s - playerCount, the maximum comes from row 2e+1 and the
							// current value from row 2e. For example, playerCount 3 and s = 4 give
							// e = 1, rows 3 and 2.
							drawStatusBar(g, 0, enemyStats[(s - playerCount << 1) + 1][1], enemyStats[s - playerCount << 1][1],
									0, unitSprites[s].getX(), unitSprites[s].getY());
							for (int k = 0; k < enemyEffects[s - playerCount].length >> 1; k++) {
								if (enemyEffects[s - playerCount][k << 1] != -1) {
									effectIcons[22 + (s << 2) + k].showFrame(g, statusFrame(enemyEffects[s - playerCount][k << 1]), (byte) -1,
											unitSprites[s].getX() - 19 + k * 10, unitSprites[s].getY() + (Hud.glyphs[1].length + 2));
									if (enemyEffects[s - playerCount][k << 1] < 107 && enemyEffects[s - playerCount][k << 1] >= 100
											|| enemyEffects[s - playerCount][k << 1] == 112) {
										GraphicsUtil.drawNumber(g, enemyEffects[s - playerCount][(k << 1) + 1],
												unitSprites[s].getX() - 13 + k * 10,
												unitSprites[s].getY() + (Hud.glyphs[1].length + 2) + 10, 0, 36);
									}
								}
							}
						}
					}
				}
			}
			for (int i = 0; i < effectSprites.length; i++) {
				for (int j = 0; j < effectSprites[i].length; j++) {
					effectSprites[i][j].drawAt(g, 0, 0);
				}
			}
			for (int i = 0; i < extraSprites.length; i++) {
				extraSprites[i].drawAt(g, 0, 0);
			}
			for (int i = 0; i < overlaySprites.length; i++) {
				overlaySprites[i].drawAt(g, 0, 0);
			}
			// State 0 draws the unit selector; state 2 draws target arrows.
			switch (currentState) {
				case 0:
					drawSelector(g, selectorTarget);
					break;
				case 2:
					// With all enemies targeted, an arrow goes beside every enemy whose current
					// value is above zero.
					if (targetIndex == -100) {
						for (int i = 0; i < enemyCount; i++) {
							if (enemyStats[i << 1][1] > 0) {
								// The arrow shifts 3 pixels right when frameCount % 10 is 6 to 9,
								// giving a bob on 4 of every 10 frames.
								g.drawRegion(arrowImage, 0, 0, 19, 17, 5,
										unitSprites[i + playerCount].getCollisionX() + unitSprites[i + playerCount].getCollisionWidth() + 10
										+ (MainCanvas.frameCount % 10 > 5 ? 3 : 0),
										unitSprites[i + playerCount].getCollisionY() + (unitSprites[i + playerCount].getCollisionHeight() >> 1) - 10, 6);
							}
						}
						break;
					}
					// targetIndex counts enemies only, so playerCount is added to find the sprite.
					g.drawRegion(arrowImage, 0, 0, 19, 17, 5,
							unitSprites[targetIndex + playerCount].getCollisionX() + unitSprites[targetIndex + playerCount].getCollisionWidth() + 10
							+ (MainCanvas.frameCount % 10 > 5 ? 3 : 0),
							unitSprites[targetIndex + playerCount].getCollisionY() + (unitSprites[targetIndex + playerCount].getCollisionHeight() >> 1) - 10, 6);
					break;
				default:
					break;
			}
			// [0] serves as both lifetime and vertical offset, so the popup rises toward the unit
			// as the counter falls.
			for (int i = 0; i < damagePopups.length; i++) {
				if (damagePopups[i][0] > 0) {
					if (damagePopups[i][1] == 0) {
						popupSprites[i].showFrame(g, (short) 3, (byte) -2, unitSprites[damagePopups[i][2]].getX(),
								unitSprites[damagePopups[i][2]].getY() + damagePopups[i][0]);
					} else if (damagePopups[i][1] > 0) {
						if (damagePopups[i][4] == 1) {
							popupSprites[i].drawAt(g, 0, damagePopups[i][0]);
							GraphicsUtil.drawNumber(g, damagePopups[i][1], unitSprites[damagePopups[i][2]].getX(),
									unitSprites[damagePopups[i][2]].getY() + damagePopups[i][0], 8, 33);
						} else {
							GraphicsUtil.drawNumber(g, damagePopups[i][1], unitSprites[damagePopups[i][2]].getX(),
									unitSprites[damagePopups[i][2]].getY() + damagePopups[i][0], 6, 33);
						}
					} else if (damagePopups[i][1] < 0) {
						if (damagePopups[i][1] == -1) {
							popupSprites[i].showFrame(g, (short) 2, (byte) -2, unitSprites[damagePopups[i][2]].getX(),
									unitSprites[damagePopups[i][2]].getY() + damagePopups[i][0] - 20);
						} else {
							GraphicsUtil.drawNumber(g, Math.abs(damagePopups[i][1]), unitSprites[damagePopups[i][2]].getX(),
									unitSprites[damagePopups[i][2]].getY() + damagePopups[i][0], 7, 33);
						}
					}
					// Decrementing here ties popup speed to the render rate.
					damagePopups[i][0]--;
				}
			}
			banner.drawAt(g, 0, 0);
			if ((currentState != 3 || currentState != 5) && message != null && !message.equals("")) {
				// The panel is 30 pixels wider than the text and shifted 15 left, so it stays
				// centred on the text.
				GraphicsUtil.drawPanel(g, (screenWidth() - stringWidth(message) >> 1) - 15, 0, stringWidth(message) + 30, fontHeight() + 7, 175, 1);
				FontUtil.drawString(g, message, screenWidth() >> 1, 4, 17, 16776960);
			}
		}
		// This switch also runs in state 14, which is how the loading screen gets drawn.
		switch (currentState) {
			case 0:
				buttons[0].showFrame(g, (short) 10, (byte) -1, screenWidth() >> 1, screenHeight());
				Hud.drawIcon(g, 102, screenHeight() - 23, 112, 0);
				drawEscapeButton(g);
				break;
			case 1: {
				// State 1 is the command menu for the unit at the head of the current turn entry.
				drawSelector(g, turnQueue[turnIndex][0]);
				menuSprite.drawAt(g, 0, 0);
				buttons[0].showFrame(g, (short) 10, (byte) -1, screenWidth() >> 1, screenHeight());
				short s = (short) turnQueue[turnIndex][0];
				// Stats 0, 1 and 2 each get a bar at x 180, 8 pixels apart, with a header one
				// pixel lower.
				drawStatusBar(g, 0, Roles.maxStats[roleIds[s]][0], Roles.currentStats[roleIds[s]][0], 0, 180, 215);
				drawHeader(g, Roles.maxStats[roleIds[s]][0], Roles.currentStats[roleIds[s]][0], 180, 216);
				drawStatusBar(g, 0, Roles.maxStats[roleIds[s]][1], Roles.currentStats[roleIds[s]][1], 1, 180, 223);
				drawHeader(g, Roles.maxStats[roleIds[s]][1], Roles.currentStats[roleIds[s]][1], 180, 224);
				drawStatusBar(g, 0, Roles.maxStats[roleIds[s]][2], Roles.currentStats[roleIds[s]][2], 2, 180, 231);
				drawHeader(g, Roles.maxStats[roleIds[s]][2], Roles.currentStats[roleIds[s]][2], 180, 232);
				// Portrait frames are offset by 3 from the role ID.
				portraitSprite.showFrame(g, (short) (roleIds[s] + 3), (byte) -1, (screenWidth() >> 1) - 60, screenHeight() - 27);
				// The escape button appears only once quickTimer passes 1 and the target is not
				// the last one.
				if (!isLastTarget && quickTimer > 1) {
					drawEscapeButton(g);
				}
				break;
			}
			case 2:
				// While the menu animator is in state 4, the bottom bar is hidden.
				if (menuSprite.animator.getState() != 4) {
					buttons[0].showFrame(g, (short) 10, (byte) -1, screenWidth() >> 1, screenHeight());
					Hud.drawIcon(g, 102, screenHeight() - 23, 112, 0);
				}
				drawEscapeButton(g);
				break;
			case 3:
				drawSelector(g, turnQueue[turnIndex][0]);
				drawSkillMenu(g, turnQueue[turnIndex][0]);
				if (menuSprite.animator.getState() != 4) {
					buttons[0].showFrame(g, (short) 10, (byte) -1, screenWidth() >> 1, screenHeight());
					Hud.drawIcon(g, 102, screenHeight() - 23, 112, 0);
				}
				break;
			case 5:
				drawMainMenu(g);
				buttons[0].showFrame(g, (short) 10, (byte) -1, screenWidth() >> 1, screenHeight());
				Hud.drawIcon(g, 102, screenHeight() - 23, 112, 0);
				// The purchase dialog covers the whole menu while isBuying is set.
				if (isBuying) {
					GraphicsUtil.fillRect(g, 3355494, 0, 0, screenWidth(), screenHeight());
					GraphicsUtil.drawPanel(g, 5, screenHeight() / 6, screenWidth() - 10, screenHeight() / 3 << 1, 255, 2);
					FontUtil.drawString(g,
							new StringBuffer().append("购买").append(ItemTable.names[8][selectedItem][0]).toString(),
							screenWidth() >> 1, (screenHeight() >> 1) - fontHeight() - 20, 33, 16776960);
					GraphicsUtil.drawImage(g, itemImage, 0, screenWidth() >> 1, screenHeight() >> 1, 3);
					FontUtil.drawString(g, new StringBuffer().append("").append(buyCount).toString(), screenWidth() >> 1,
							(screenHeight() >> 1) + 8, 33, 16777215);
					// Multiplication binds before the shift, so the cost is doubled; for example,
					// 3 items at 50 cost (3*50)<<1 = 300.
					FontUtil.drawString(g,
							new StringBuffer().append("花费金钱 : ")
							.append(buyCount * ItemTable.prices[8][selectedItem][0] << 1).toString(), screenWidth() >> 1,
							(screenHeight() >> 1) + fontHeight(), 17, 16776960);
					drawItemButton(g);
					drawEscapeButton(g);
				}
				break;
			case 12:
			case 17:
				// States 12 and 17 draw the banner content only until the banner animation
				// finishes.
				if (!banner.isFinished()) {
					drawBannerContent(g);
				}
				break;
			case 14:
				GraphicsUtil.fillRect(g, 0, 0, 0, screenWidth(), screenHeight());
				TitleLogo.getInstance().paintTitle(g);
				FontUtil.drawString(g, new StringBuffer().append("载入中...").append(battleCounter << 2).append("%").toString(),
						screenWidth() >> 1, screenHeight(), 33, 16777215);
				break;
			default:
				break;
		}
		// [0] is both the remaining frames and the bar height, and the colour alternates by its
		// parity. For example, size 6 draws a 6-pixel bar from y-3, then size 5 the next frame.
		for (int i = 0; i < flashEffects.length; i++) {
			if (flashEffects[i][0] > 0) {
				short y = flashEffects[i][1];
				short size = flashEffects[i][0];
				GraphicsUtil.fillRect(g, size % 2 == 0 ? 16777215 : 13494969, 0, y - (size >> 1), screenWidth(), size);
				flashEffects[i][0]--;
			}
		}
		// The shared Overlay is drawn last so it sits above everything here.
		Overlay.getInstance().draw(g);
	}

	//释放战斗资源并回到载入状态
	private void resetStage() {
		// State 14 is set first so that render stops touching the arrays that are nulled below.
		currentState = 14;
		turnIndex = 0;
		isSkip = false;
		playerEffects = null;
		enemyStats = null;
		huaye = null;
		background.animator.clear();
		portraitSprite.animator.clear();
		// frontLayers' length also drives backLayers, so both must have one entry per ally.
		for (int i = 0; i < frontLayers.length; i++) {
			frontLayers[i].animator.clear();
			backLayers[i].animator.clear();
		}
		backLayers = null;
		frontLayers = null;
		for (int i = 0; i < unitSprites.length; i++) {
			unitSprites[i].animator.clear();
		}
		unitSprites = null;
		turnQueue = null;
		turnData = null;
		// Effect and shadow sprites are cleared in one pass, which relies on their matching shape.
		for (int i = 0; i < effectSprites.length; i++) {
			for (int j = 0; j < effectSprites[i].length; j++) {
				effectSprites[i][j].animator.clear();
				shadowSprites[i][j].animator.clear();
			}
		}
		effectSprites = null;
		shadowSprites = null;
		for (int i = 0; i < extraSprites.length; i++) {
			extraSprites[i].animator.clear();
		}
		extraSprites = null;
		// Every one of the 10 overlay slots must hold a sprite, or this loop fails.
		for (int i = 0; i < 10; i++) {
			overlaySprites[i].animator.clear();
		}
		// These sprites stay allocated and only have their animators cleared, so every slot in
		// buttons and effectIcons must be filled before a reset.
		menuSprite.animator.clear();
		banner.animator.clear();
		for (int i = 0; i < popupSprites.length; i++) {
			popupSprites[i].animator.clear();
		}
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].animator.clear();
		}
		for (int i = 0; i < effectIcons.length; i++) {
			effectIcons[i].animator.clear();
		}
		// Each release pairs with dropping the image field that held that resource.
		ResourceManager.release(17);
		arrowImage = null;
		ResourceManager.release(16);
		extraImage = null;
		ResourceManager.release(422);
		ResourceManager.release(424);
		itemImage = null;
		activePlayers = null;
		tempValues = null;
	}
}
