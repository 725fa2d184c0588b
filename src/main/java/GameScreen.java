/*
 * Runs the game's top-level screen as a singleton state machine held in one byte. update() acts on
 * the current state once per tick and paint() draws it, while setState records the previous state
 * and restarts the tick counter that the loading sequence in state 11 counts on. Resources load
 * first in state 3, then come the music prompt (6) and the main menu (8), which leads to the
 * archive picker (21), volume (22) and help or about lists (23, 24). Record 3 of the save store
 * holds the archive summary that loadArchive and saveArchive exchange. Records 0 to 2 hold whole
 * games, which saveGame and loadGame write and read in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Main game canvas handling all game states and rendering. */
public final class GameScreen extends BaseCanvas implements Actionable {
	/**
	 * Points from the party leader toward the next story location. It is created at tick 10 of
	 * state 11, and paintGameplay picks its direction frame and position.
	 */
	private Sprite arrowSprite;
	/**
	 * Set when the chosen archive already holds a game. Tick 5 of state 11 then loads it, and tick
	 * 20 moves the party to the saved position and clears the flag.
	 */
	public static boolean needReload = false;
	/**
	 * Set when an empty archive starts a new game. Tick 5 of state 11 then finishes the flag load
	 * and frees the intro sprite.
	 */
	private static boolean pendingExit = false;
	public static boolean dragActive = false;
	public static int[] dragTarget = new int[2];
	private int savedState = 0;
	private int frameCounter = 0;
	/**
	 * Holds the order of main-menu options, each value being an action code handled in state 8.
	 * The codes are 0 archives, 1 quit prompt, 2 volume, 3 help and 4 about. The same value also
	 * picks the 18-pixel row of the logo strip.
	 */
	private static byte[] menuCycle;
	private static int menuIndex = 0;
	private static int tickCount = 0;
	/**
	 * Scene coordinates passed to GameFlags.loadFlagsFor and GameData.loadScene in state 11. They
	 * are also stored by saveGame.
	 */
	public static int stage = 7;
	public static int stageIndex = 0;
	public static int lastSelected = -1;
	/**
	 * A value of -1 means no script entry point is pending. Tick 20 of state 11 consumes the point
	 * and resets entryX.
	 */
	public static int entryX = -1;
	public static int entryY = -1;
	/**
	 * Pixel offset of the intro text, raised by one each tick in states 14 and 15.
	 */
	private int creditScroll = 0;
	private Sprite exitEffect;
	private static GameScreen instance = null;
	/**
	 * Starts at 13, which paint fills with black until startGame moves to state 3.
	 */
	private byte state = 13;
	private byte prevState;
	/**
	 * Reset by every recorded setState. State 11 counts it up to run its loading steps.
	 */
	private int stateTicks;
	private Sprite backgroundSprite;
	private Image logoImage;
	private Image iconImage;
	public Image overlayImage;
	public RecordStore saveStore = null;
	/**
	 * Selected archive slot, from 0 up to archiveData.length - 1. prevArchiveIndex lets
	 * selectArchive tell a second tap on the same slot from a first.
	 */
	public static int archiveIndex = 0;
	public static int prevArchiveIndex;
	/**
	 * Each of the three slots holds seven ints: the party size at [0], where 0 means empty, then
	 * (member id, level) pairs at [1,2], [3,4] and [5,6].
	 */
	public int[][] archiveData = new int[3][7];
	/**
	 * Slot written by the last saveGame, or -1 when there is none or it was cleared. paintArchives
	 * marks it "新".
	 */
	private int latestArchive = -1;
	public Sprite topBar = null;
	public Sprite bottomBar = null;
	public static Sprite[] cardSprites;
	private static MediaStore mediaStore = null;
	/**
	 * Counts how many tips have been shown in order. It is stored in the save so the sequence
	 * carries on.
	 */
	private int tipIndex = 0;
	private String[] tips = {"人物身边的红色箭头指向下一个主线剧情地点。",
		"装备套装将触发特殊效果。",
		"按0键可以快速存档。",
		"小心敌人法术造成的负面状态，叠加太多会很危险。",
		"完成支线任务会收服新的星宿。",
		"稀有丹药可提升人物属性。",
		"战斗中可用“破”秒杀敌人。",
		"战斗中可用“星”施展已装备星宿的法术。",
		"炼丹界面若是材料不够，点击材料可用丹炉生产。",
		"星石可减少炼丹或炼器时间。",
		"打不动怪物了？该用用丹炉强化升级武器了。",
		"武器强化到9级将触发特殊效果。",
		"升级星宿将会学会新的星宿真言。",
		"加持不同的星宿真言，会有不同的效果。",
		"加持星宿真言“水生木”可让木系法术攻击全体。",
		"星宿状态影响星宿自动释放法术的几率。",
		"不同的选择将带来不同的结局。",
		"状态“裂”：受到的物理伤害增加25%，叠加效果加倍。",
		"状态“乱”：受到的法术伤害增加25%，叠加效果加倍。",
		"状态“棘”：普通攻击时会受到对敌伤害12%的反噬，叠加效果加倍。",
		"状态“失”：法术攻击时会受到对敌伤害12%的反噬，叠加效果加倍。",
		"状态“冻”：降低5%命中率，叠加效果加倍。",
		"状态“灼”：每回合结束时受到之前火伤害10%的灼伤，叠加效果加倍。",
		"状态“泥”：降低5%行动速度，叠加效果加倍。",
		"状态“睡”：无法行动，受到伤害后会立刻解除。",
		"状态“定”：无法使用普通攻击。",
		"状态“封”：无法使用法术。",
		"状态“禁”：无法使用丹药。",
		"状态“遮”：失去装备星宿所有技能。"};
	private char[] currentTip;
	/**
	 * Screen width less a 16-pixel margin, matching the x of 8 where paintTitle starts each row.
	 */
	private int lineWidth = GameScreen.getWidth()-16;
	/**
	 * Set by startTip. paintTitle divides by it, so startTip must run before state 11 is painted.
	 */
	private int charsPerRow = 0;
	/**
	 * One fourteenth of the screen height. Archive slot r begins at (1 + 4r) rows and spans three
	 * rows.
	 */
	private int rowHeight = GameScreen.getHeight()/14;
	private boolean confirmDelete = false;
	private int barUnit = 10;
	/**
	 * Counts painted frames of the scene-title banner, which shows while the count is below 20. It
	 * is reset to 0 at the end of loading.
	 */
	private byte popupTicks = 0;
	/**
	 * paintToast draws only while this is below 20. showToast sets it to 0, and loading sets it to
	 * 20 so no stale toast shows.
	 */
	public byte toastTimer = 40;
	private String toastText;
	private boolean draggingScroll = false;
	public String[] items;
	/** Help page (state 23, left-aligned list). */
	public static String[] helpLines = {"操作说明",
		"方向键：移动、选择",
		"2、4、6、8键：同方向键",
		"5键或确定键：确认、对话、调查",
		"左软键：打开菜单",
		"右软键：返回、取消",
		"0键：快速存档",
		"9键：御剑飞行",
		"触屏：左下角确认，右下角返回",
		"人物身边的红色箭头指向",
		"下一个主线剧情地点。",
		"",
		"主菜单",
		"左右键选择，5键或确定键进入",
		"开始游戏：选择存档，",
		"空存档开始新游戏。",
		"按0键可以清除存档。",
		"声音：左右键调整声音大小",
		"帮助：上下键或拖动滚动条",
		"退出：左软键退出，右软键返回",
		"",
		"战斗",
		"可用“破”秒杀敌人，",
		"可用“星”施展已装备星宿的法术。",
		"",
		"暂停",
		"游戏暂停后按5键继续游戏"};
	/** About page (state 24, centred list). */
	public static String[] aboutLines = {"关于",
		"角色扮演游戏",
		"版本 1.0",
		"感谢您的游玩"};
	/** Opening text scrolled in states 14 and 15. */
	public static String[] creditLines = {"星辰流转，天地有劫。",
		"",
		"二十八星宿散落人间，",
		"妖邪四起，生灵涂炭。",
		"",
		"山中少年天涯，",
		"偶得一柄古剑，",
		"自此踏上问道之路。",
		"劫数将至……"};
	/**
	 * scrollIndex is the list cursor, firstVisible the first row drawn, and visibleCount the
	 * number of rows drawn. maxVisibleScroll is how many rows fit into 180 pixels.
	 */
	public int scrollIndex;
	public int visibleCount;
	public int firstVisible = 0;
	private int maxVisibleScroll;
	/**
	 * Zero means no time mark is held, so the next counted tick only records the time.
	 */
	private long playTimeMark = 0;

	/**
	 * Get singleton instance.
	 * @return GameScreen instance
	 */
	public static GameScreen getInstance() {
		// Created on the first call, after which every call returns the same object.
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	/**
	 * Set active state - starts game when activated.
	 * @param active true for active
	 */
	public final void setActive(boolean active) {
		// Routes activation to startGame and deactivation to deactivate, which set the state
		// before the base class changes.
		if (active) {
			startGame();
		} else {
			deactivate();
		}
	}

	/** Start game - switches to the resource loading state. */
	public final void startGame() {
		// The state is set before the canvas is enabled, so the first update runs the loading
		// branch. startTip also fixes charsPerRow for the state 11 screen.
		setState((byte) 3);
		super.setActive(true);
		startTip();
	}

	/** Deactivate the screen - sets state 1. */
	private void deactivate() {
		setState((byte) 1);
		super.setActive(false);
	}

	/**
	 * Set game state.
	 * @param newState New state constant
	 */
	public final void setState(byte newState) {
		// These four states also bring up their own screen object. A value of 29 or more only does
		// that and leaves state, prevState and stateTicks untouched.
		if (newState == 19) {
			showScreen(FieldScene.getInstance());
		}
		if (newState == 17) {
			showScreen(Options.getInstance());
		}
		if (newState == 10) {
			showScreen(PlayerInfo.getInstance());
		}
		if (newState == 20) {
			showScreen((BaseCanvas) PurchaseScreen.getInstance());
		}
		if (newState >= 29) {
			return;
		}
		prevState = state;
		state = newState;
		stateTicks = 0;
	}

	/** Get previous state for resume. */
	public final byte getPrevState() {
		return prevState;
	}

	/** Get current state. */
	public final byte getState() {
		return state;
	}

	/** Pause game - switches to paused state. */
	public final void pause() {
		// The guard keeps a second pause from overwriting prevState with 2, which would make
		// resume land back on the pause screen.
		if (state != 2) {
			setState((byte) 2);
			clearInput();
			// The host hid the game: the music stops with it.
			getMediaStore().stop();
		}
	}

	/** Resume from paused state. */
	private void resumeState() {
		setState(prevState);
		clearInput();
	}

	/** Get shared sound system instance. */
	public static MediaStore getMediaStore() {
		// Created on first use with fixed arguments and shared by every caller.
		if (mediaStore == null) {
			mediaStore = new MediaStore(4, 0, (byte) 0, "/data/med/");
		}
		return mediaStore;
	}

	/** Free cached sprite resources. */
	public static void releaseResources() {
		// Frees each scene sprite's animator and drops the array and the collision boxes. State 11
		// calls it at tick 8, before loadScene at tick 10 builds the next set.
		if (GameData.sprites != null) {
			for (int i = 0; i < GameData.sprites.length; i++) {
				GameData.sprites[i].animator.release();
			}
			GameData.sprites = null;
		}
		Collision.active = false;
		Collision.boxes = null;
	}

	/** Main game update loop - handles state updates and resource polling. */
	public final void update() {
		if (!enabled) {
			return;
		}
		pollInput();
		// While GameFlags.active is set, this tick's input is cleared, so the handlers below see
		// no key press or tap.
		if (GameFlags.active) {
			clearInput();
		}
		// Runs before the switch, so play time is counted even in states whose branch returns
		// early.
		tickPlayTime();
		switch (state) {
			case 0:
			case 1:
			case 5:
			case 29:
				return;
			case 2:
				// Either the key mask or fire resumes the state recorded when pause was entered.
				if (isPressed(458784) || isFireDown()) {
					resumeState();
					getMediaStore().stop();
					return;
				}
				break;
			// Does the whole first-time set-up in one tick and moves to the music prompt. The save
			// store must exist before loadArchive reads record 3. If that read fails, archiveData
			// stays zero and all three slots show as empty.
			case 3: {
				GameScreen screen = this;
				new BitmapFont(16);
				screen.saveStore = new RecordStore("XCJ", 4);
				screen.saveStore.select(3);
				screen.loadArchive();
				ImageLoader.prepare(900);
				Clock.setDelay(200);
				GameData.resetData();
				GameData.resetState();
				GameFlags.resetFlags();
				GameFlags.loadFlags();
				GameFlags.clearEvents();
				GameFlags.initBlocks();
				GameFlags.initPaths();
				GameFlags.initTriggers();
				GameFlags.initLinks();
				GameFlags.initDoors();
				GameFlags.initTimers();
				GameFlags.initSounds();
				GameFlags.initPalette();
				// Memory is collected after the tables are rebuilt and before the images are
				// loaded.
				System.gc();
				Draw.digitImages[0] = ImageLoader.loadImage(408);
				Draw.digitImages[2] = ImageLoader.loadImage(410);
				Draw.digitImages[3] = ImageLoader.loadImage(411);
				Draw.digitImages[5] = ImageLoader.loadImage(441);
				Draw.digitImages[6] = ImageLoader.loadImage(401);
				Draw.digitImages[7] = ImageLoader.loadImage(402);
				Draw.digitImages[8] = ImageLoader.loadImage(403);
				Draw.sliderImage = ImageLoader.loadImage(431);
				Draw.panelImage = ImageLoader.loadImage(700);
				setState((byte) 6);
				return;
			}
			// Quit prompt: one key frees the menu assets and deactivates the screen, the other
			// goes back to the recorded state.
			case 4:
				if (isPressed(131072)) {
					releaseMenuSprites();
					deactivate();
					return;
				} else if (isPressed(262144)) {
					resumeState();
					return;
				}
				break;
			// Music prompt: accepting plays track 3 and resets the scene to 0, 0. Declining sets
			// the volume to 0 before the same play call. Both load the menu assets and pass
			// through state 7.
			case 6:
				if (isPressed(196608) || isBackDown()) {
					getMediaStore().play(3, 1);
					setState((byte) 7);
					initResources();
					stage = 0;
					stageIndex = 0;
					return;
				} else if (isPressed(262144) || isCancelPressed()) {
					getMediaStore().setVolume((byte)0);
					getMediaStore().play(3, 1);
					setState((byte) 7);
					initResources();
					return;
				}
				break;
			// A pass-through tick that records the start stage and counts menu entries before
			// showing the menu.
			case 7:
				GameFlags.startStage = stage;
				tickCount++;
				setState((byte) 8);
				return;
			case 8: {
				GameScreen screen = this;
				// Left and right wrap around the cycle. With four options, pressing left on index
				// 0 goes to index 3, and pressing right on index 3 goes to 0.
				if (screen.isPressed(16400) || screen.wasInside(4, 280, 33, 34)) {
					if (--menuIndex < 0) {
						menuIndex = menuCycle.length - 1;
					}
				} else if (screen.isPressed(32832) || screen.wasInside(99, 280, 33, 34)) {
					if (++menuIndex == menuCycle.length) {
						menuIndex = 0;
					}
				} else if (screen.isPressed(196640) || screen.wasInside(38, 280, 60, 34)) {
					switch (menuCycle[menuIndex]) {
						case 0:
							screen.setState((byte) 21);
							break;
						case 1:
							screen.setState((byte) 4);
							break;
						case 2:
							screen.setState((byte) 22);
							break;
						case 3:
							screen.setItems(helpLines);
							screen.setState((byte) 23);
							break;
						case 4:
							screen.setItems(aboutLines);
							screen.setState((byte) 24);
							break;
					}
				}
				return;
			}
			case 9:
			case 10:
				// While the fade back from battle runs, nothing is updated here.
				if (GameFlags.active && PlayerInfo.currentState == 14) {
					// The battle is over (BattleOver reset it to set-up) and the fade back runs: a
					// new set-up now would pause the clock and load the battle music for nothing.
					return;
				}
				if (PlayerInfo.currentState != 14) {
					Options.getInstance().update();
				}
				PlayerInfo.getInstance().update();
				return;
			case 11: {
				GameScreen screen = this;
				// Each step below fires on one exact tick value, and ticks in between do nothing.
				// paint shows stateTicks × 4 as the percentage, so tick 25 reads 100%.
				stateTicks++;
				switch (screen.stateTicks) {
					case 5:
						Clock.paused = true;
						if (GameScreen.needReload) {
							// loadGame fills the saved position and frame, and tick 20 applies
							// them. needReload stays true until then.
							screen.loadGame();
							screen.releaseMenuSprites();
						}
						// New game: finishes the flag load and frees the intro sprite that states
						// 14 and 15 drew.
						if (GameScreen.pendingExit) {
							GameFlags.finishLoad();
							GameScreen.pendingExit = false;
							screen.exitEffect.animator.release();
							screen.exitEffect = null;
							screen.releaseMenuSprites();
						}
						break;
					case 8:
						GameScreen.releaseResources();
						break;
					case 10:
						GameFlags.startMap();
						if (screen.overlayImage == null) {
							screen.overlayImage = ImageLoader.loadImage(30);
						}
						if (screen.arrowSprite == null) {
							screen.arrowSprite = new Sprite();
							screen.arrowSprite.advanceFrame(143, false);
							screen.arrowSprite.setActive(true);
						}
						// The stage's flags load before the scene and are updated after it, so the
						// scan below sees current flags.
						GameFlags.loadFlagsFor(GameScreen.stage, GameScreen.stageIndex);
						screen.toastTimer = 20;
						GameData.loadScene(GameScreen.stage, GameScreen.stageIndex, "/data/world/Scenes/");
						GameFlags.updateFlags();
						// Scans every scene entry by its version code. Kind 14 maps a label to the
						// entry index and kind 13 fills the jump table of the current selection.
						// Kind 11 sets that selection, so it must come before the kind 13 entries
						// that belong to it. Kinds 28 and 66 are followed by their requirement
						// pairs.
						for (int sceneIndex = 0; sceneIndex < GameData.scenes.length; sceneIndex++) {
							for (int entryIndex = 0; entryIndex < GameData.scenes[sceneIndex].entries.length;
								entryIndex++) {

								if (GameData.scenes[sceneIndex].entries[entryIndex].version == 14) {
									Options.labels[GameData.scenes[sceneIndex].entries[entryIndex].indices[0]] =
										entryIndex;
								} else if (GameData.scenes[sceneIndex].entries[entryIndex].version == 13) {
									Options.jumpTable[Options.selection][GameData.scenes[sceneIndex]
										.entries[entryIndex].indices[0]] = (short)entryIndex;
								} else if (GameData.scenes[sceneIndex].entries[entryIndex].version == 11) {
									Options.selection = GameData.scenes[sceneIndex].entries[entryIndex].indices[0];
								} else if (GameData.scenes[sceneIndex].entries[entryIndex].version == 28 ||
											GameData.scenes[sceneIndex].entries[entryIndex].version == 66) {
									short count;
									// indices[1] gives the number of pairs, and each pair comes
									// from indices[0] and [1] of the next entries. With a count of
									// 2, the pairs are read from entries j + 1 and j + 2.
									short[][] pairs = new short[count =
										GameData.scenes[sceneIndex].entries[entryIndex].indices[1]][2];
									for (int pairIndex = 0; pairIndex < count; pairIndex++) {
										pairs[pairIndex][0] =
											GameData.scenes[sceneIndex].entries[entryIndex + pairIndex + 1].indices[0];
										pairs[pairIndex][1] =
											GameData.scenes[sceneIndex].entries[entryIndex + pairIndex + 1].indices[1];
									}
									// kind 28 places the sprite when the link is valid, kind 66 when it is not
									Options.getInstance();
									// Trace for kind 28 with failing requirements: the outer test
									// is true, and in the inner one the check is false but version
									// != 66 is true, so the entry is skipped.
									if (!Options.checkRequirements(pairs)
										|| GameData.scenes[sceneIndex].entries[entryIndex].version != 28) {
										Options.getInstance();
										if (Options.checkRequirements(pairs)
											|| GameData.scenes[sceneIndex].entries[entryIndex].version != 66) {
											continue;
										}
									}
									short spriteId = GameData.scenes[sceneIndex].entries[entryIndex].indices[0];
									GameData.sprites[spriteId].setActive(true);
									// A non-negative indices[4] is the frame, and indices[2] and
									// [3] are the position. Monsters also take that point as their
									// spawn. Unlike applyScenePlacements, this pass changes
									// nothing for a value of -1.
									if (GameData.scenes[sceneIndex].entries[entryIndex].indices[4] >= 0) {
										GameData.sprites[spriteId].setFrame(
											(byte)GameData.scenes[sceneIndex].entries[entryIndex].indices[4], (byte)-1, true);
										GameData.sprites[spriteId].setPosition(
											GameData.scenes[sceneIndex].entries[entryIndex].indices[2],
											GameData.scenes[sceneIndex].entries[entryIndex].indices[3]);
										if (GameData.sprites[spriteId].getKind() == 2) {
											((Monster) GameData.sprites[spriteId]).setSpawn(
												GameData.scenes[sceneIndex].entries[entryIndex].indices[2],
												GameData.scenes[sceneIndex].entries[entryIndex].indices[3]);
										}
									}
								}
							}
						}
						break;
					case 12:
						Hud.getInstance().releaseResources();
						// The draw order must be built before the sprites are created at tick 15
						// and before the first paint.
						sortVisibleSprites();
						break;
					case 15:
						screen.initSprites();
						break;
					case 20:
						// a scene change by script (opcode 39) puts the party at the script's point;
						// a loaded save then puts it at the saved position instead
						if (GameScreen.entryX >= 0) {
							// partySize is the last index of partyOrder, not the count, so the
							// loop includes it. saveArchive stores partySize + 1 as the count.
							for (int i = 0; i <= FieldScene.partySize; i++) {
								GameData.sprites[FieldScene.partyOrder[i]].setPosition(GameScreen.entryX, GameScreen.entryY);
							}
							GameScreen.entryX = -1;
						}
						if (GameScreen.needReload) {
							for (int i = 0; i <= FieldScene.partySize; i++) {
								// Every member takes the saved direction frame and position, so
								// the party stands stacked on one spot.
								GameData.sprites[FieldScene.partyOrder[i]].setFrame(FieldScene.steps, (byte)-1,
															true);
								GameData.sprites[FieldScene.partyOrder[i]].setPosition(FieldScene.savedX,
															FieldScene.savedY);
								GameData.sprites[FieldScene.partyOrder[i]].setActive(true);
							}
							if (FieldScene.flyMode) {
								FieldScene.getInstance();
								FieldScene.startFlight();
							}
							GameScreen.needReload = false;
						}
						FieldScene.recordHistory();
						break;
					case 25:
						break;
					// Stamps every active kind-5 sprite from index 2 onward into the camera's cell
					// layer as edge codes. The walker is stopped first, and PathFinder is given
					// the layer only after stamping, so it sees the new cells.
					case 26:
						PathFinder.getInstance().stop();
						for (short spriteId = 2; spriteId < GameData.sprites.length; spriteId++) {
							if (GameData.sprites[spriteId].isActive() && GameData.sprites[spriteId].getKind() == 5) {
								Sprite sprite = GameData.sprites[spriteId];
								int tileW = Camera.getInstance().getTileSize();
								// Both tile sizes use getTileSize, so the tiles are treated as
								// square.
								int tileH = Camera.getInstance().getTileSize();
								// Example with tiles of 16 pixels and bounds x = 20, width = 30.
								// The columns run from 1 to 50 / 16 = 3. The first column holds 16
								// - 4 = 12 pixels of the sprite and the last holds 50 % 16 = 2.
								int colStart = sprite.getBoundsX() / tileW;
								int colEnd = (sprite.getBoundsX() + sprite.getBoundsWidth()) / tileW;
								int rowStart = sprite.getBoundsY() / tileH;
								int rowEnd = (sprite.getBoundsY() + sprite.getBoundsHeight()) / tileH;
								int firstColW = tileW - sprite.getBoundsX() % tileW;
								int firstRowH = tileH - sprite.getBoundsY() % tileH;
								int lastColW = (sprite.getBoundsX() + sprite.getBoundsWidth()) % tileW;
								int lastRowH = (sprite.getBoundsY() + sprite.getBoundsHeight()) % tileH;
								for (int col = colStart; col <= colEnd; col++) {
									for (int row = rowStart; row <= rowEnd; row++) {
										boolean isBottom = row == rowEnd;
										boolean isTop = row == rowStart;
										boolean isRight = col == colEnd;
										boolean isLeft = col == colStart;
										// With 16-pixel tiles the threshold is 5. An edge column
										// or row covered by fewer pixels than that (quotient 0) is
										// marked as an edge cell. In the example above the last
										// column (2 pixels) is an edge and the first (12 pixels)
										// is not.
										int threshold = (tileW >> 1) - 3;
										boolean edgeBottom = false;
										boolean edgeTop = false;
										boolean edgeRight = false;
										boolean edgeLeft = false;
										// Bits build as follows: left gives 17, right adds 4, top
										// adds 8 and bottom adds 2. Through mapTileCode, an inner
										// cell (1) becomes 0, a single edge becomes 1 to 4, and
										// the corners reduce to 0, which becomes -1. For example,
										// bottom-left gives 17 | 2 = 19, minus 1 is 18, minus 18
										// is 0.
										int mask = 1;
										if (firstColW / threshold == 0 && isLeft) {
											mask = 17;
											edgeLeft = true;
										}
										if (lastColW / threshold == 0 && isRight) {
											mask |= 4;
											edgeRight = true;
										}
										if (firstRowH / threshold == 0 && isTop) {
											mask |= 8;
											edgeTop = true;
										}
										if (lastRowH / threshold == 0 && isBottom) {
											mask |= 2;
											edgeBottom = true;
										}
										if (edgeBottom || edgeTop || edgeRight || edgeLeft) {
											mask--;
										}
										if (edgeBottom) {
											if (edgeLeft) {
												mask -= 18;
											} else if (edgeRight) {
												mask -= 6;
											}
										}
										if (edgeTop) {
											if (edgeLeft) {
												mask -= 24;
											} else if (edgeRight) {
												mask -= 12;
											}
										}
										short maskCode = screen.mapTileCode((short)mask, (short)0, (short)0);
										short existing = Camera.getInstance().getCell(col, row);
										Camera cam = Camera.getInstance();
										short maskA = maskCode;
										short maskB = existing;
										// The new code is merged with the existing cell. An
										// existing -1 takes the new code, and a zero on either
										// side gives 0. Equal codes stay, and two different
										// non-zero codes go to mapTileCode as a bit pair with the
										// existing code first. For example, 1 and 3 give 2 | 8 =
										// 10, which falls to the default 0.
										cam.setCell(col, row,
											maskB == -1 ? maskA
											: maskB != 0 && maskA != 0
											? maskB == maskA ? maskA : screen.mapTileCode((short)(1 << maskB | 1 << maskA), maskB, maskA)
											: (short)0);
									}
								}
							}
						}
						PathFinder.getInstance().setMap(Camera.getInstance().getLayer(1),
							Camera.getInstance().getTileSize(), Camera.getInstance().getTileSize(),
							Camera.getInstance().offsetX, Camera.getInstance().offsetY,
							GameData.sprites[FieldScene.partyOrder[0]]);
						GameScreen.getMediaStore().play(2, 1);
						Options.getInstance().startAutoScript();
						screen.popupTicks = 0;
						Clock.paused = false;
						// Placements are applied again after the auto script has started, with the
						// mode-3 and -1 rules that the tick-10 pass lacks.
						GameScreen.applyScenePlacements();
						GameScreen.lastSelected = -1;
						System.gc();
						break;
				}
				return;
			}
			case 14:
			case 15:
				if (isPressed(196640) || isBackDown()) {
					// Collision.active serves here as a once-guard, so holding confirm sets flag
					// 11 only once.
					if (!Collision.active) {
						Collision.active = true;
						GameFlags.setFlag(11);
					}
				}
				// Fires only on the exact tick the text has fully scrolled past. For example, 9
				// lines of 16 pixels on a 320-pixel screen give 144 + 106 = 250, which is at least
				// 235, so the flag is set at that tick.
				if (creditScroll == creditLines.length * lineHeight() + GameScreen.getHeight() / 3) {
					if (creditScroll >= 235) {
						GameFlags.setFlag(11);
					}
				}
				creditScroll++;
				return;
			case 16:
			case 17:
			case 25:
				if (Hud.visible) {
					Hud.getInstance().update();
				}
				DialogView.getInstance().tick();
				Options.getInstance().update();
				updateWorld();
				return;
			case 19:
				// While the HUD is open, the world and field scene are frozen, and only the HUD
				// updates.
				if (Hud.visible) {
					Hud.getInstance().update();
					return;
				}
				updateWorld();
				FieldScene.getInstance().update();
				arrowSprite.tickAnimation();
				return;
			case 20:
				PurchaseScreen.getInstance().update();
				return;
			case 21: {
				GameScreen screen = this;
				// An open dialog takes all input before any archive handling.
				if (DialogView.active) {
					DialogView.getInstance().update();
					return;
				}
				if (screen.confirmDelete) {
					// On confirm, the slot is deleted and the prompt closes. On cancel, the prompt
					// only closes. Any other input is ignored while it shows.
					if (screen.isPressed(196640) || screen.wasInside(475, 189, 50, 50)) {
						screen.deleteArchive(archiveIndex);
						screen.confirmDelete = false;
						return;
					}
					if (screen.wasInside(590, 0, 50, 50) || screen.isPressed(262144)) {
						screen.confirmDelete = false;
						return;
					}
					return;
				}
				// Pressing the delete key on a non-empty slot skips this block and opens the
				// delete prompt. On an empty slot the key is handled like any other key.
				if ((screen.archiveData[archiveIndex][0] <= 0 || !screen.isPressed(1))) {
					// selectArchive is true only for a second tap on the slot already selected. An
					// empty slot then starts the intro (state 15), and a filled one sets
					// needReload and flag 11. Either way the slot's record is selected for later
					// saves.
					if (screen.selectArchive(screen) || screen.isPressed(196640) || screen.wasInside(0, GameScreen.getHeight()-30, 30, 30)) {
						if (screen.archiveData[archiveIndex][0] == 0) {
							GameScreen.pendingExit = true;
							GameScreen.needReload = false;
							screen.creditScroll = 0;
							screen.exitEffect = new Sprite();
							screen.exitEffect.advanceFrame(52, false);
							screen.setState((byte) 15);
						} else {
							GameScreen.needReload = true;
							GameScreen.pendingExit = false;
							GameFlags.setFlag(11);
						}
						screen.saveStore.select(archiveIndex);
						return;
					}
					if (screen.wasInside(GameScreen.getWidth()-30, GameScreen.getHeight()-30, 30, 30) || screen.isPressed(262144)) {
						screen.setState((byte) 8);
						return;
					}
					// Up and down move between slots and stop at both ends instead of wrapping.
					if (screen.isPressed(0x1004)) {
						if (--archiveIndex < 0) {
							archiveIndex = 0;
							return;
						}
						return;
					}
					if (screen.isPressed(0x2100)) {
						if (++archiveIndex == screen.archiveData.length) {
							archiveIndex = screen.archiveData.length-1;
							return;
						}
						return;
					}
					return;
				}
				screen.confirmDelete = true;
				return;
			}
			case 22: {
				backgroundSprite.tickAnimation();
				GameScreen screen = this;
				if (isPressed(458784) || screen.wasInside(0, GameScreen.getHeight()-30, 30, 30) || screen.wasInside(GameScreen.getWidth()-30, GameScreen.getHeight()-30, 30, 30)) {
					screen.setState((byte) 8);
					ImageLoader.playSound(42);
				} else if (screen.isPressed(0x4010)) {
					GameScreen.getMediaStore().stepVolume(false);
					GameScreen.getMediaStore().play(GameScreen.getMediaStore().getTrack(), 1);
				} else if (screen.isPressed(0x8040)) {
					GameScreen.getMediaStore().stepVolume(true);
					GameScreen.getMediaStore().play(GameScreen.getMediaStore().getTrack(), 1);
				}
				BaseCanvas canvas = screen;
				// A press anywhere becomes the pointer position tested by the three zones below.
				if (canvas.pressedInside(0, 0, GameScreen.getWidth(), GameScreen.getHeight())) {
					screen.setPointerX(screen.getPressX());
					screen.setPointerY(screen.getPressY());
				}
				// A touch left of x = 275 mutes and one at x = 365 or beyond sets the maximum. In
				// between, the level is (x - 275 + 2·barUnit) / (2·barUnit). With barUnit 10, x =
				// 315 gives 60 / 20 = 3 and x = 364 gives 109 / 20 = 5.
				if (canvas.pointerInside(0, 150, 275, 60)) {
					GameScreen.getMediaStore().setVolume((byte)0);
					GameScreen.getMediaStore().play(GameScreen.getMediaStore().getTrack(), 1);
					return;
				} else if (canvas.pointerInside(365, 150, GameScreen.getWidth()-365, 60)) {
					GameScreen.getMediaStore().setVolume((byte) (GameScreen.getMediaStore().getMaxVolume(1)));
					GameScreen.getMediaStore().play(GameScreen.getMediaStore().getTrack(), 1);
					return;
				} else if (canvas.pointerInside(0, 150, GameScreen.getWidth(), 60)) {
					GameScreen.getMediaStore().setVolume((byte) (
						(screen.getPointerX()-275+(
							screen.barUnit<<1)
						)
						/ (screen.barUnit<<1))
					);
					GameScreen.getMediaStore().play(GameScreen.getMediaStore().getTrack(), 1);
					return;
				}
				return;
			}
			case 23:
			case 24: {
				backgroundSprite.tickAnimation();
				BaseCanvas canvas = GameScreen.getInstance();
				GameScreen screen = this;
				if (canvas.isPressed(196640) || canvas.wasInside(0, GameScreen.getHeight()-30, 30, 30)) {
					screen.setState((byte) 8);
				} else if (canvas.isPressed(262144) || canvas.wasInside(GameScreen.getWidth()-30, GameScreen.getHeight()-30, 30, 30)) {
					screen.setState((byte) 8);
					ImageLoader.playSound(42);
				} else if (canvas.isPressed(0x2100)) {
					// The cursor moves down only while rows remain below the window, and
					// scrollStep moves the window one row with it.
					if (screen.firstVisible < screen.items.length - screen.visibleCount) {
						screen.scrollIndex++;
						screen.scrollStep(screen.visibleCount, screen.items.length, true);
					}
				} else if (canvas.isPressed(0x1004) && screen.scrollIndex > 0) {
					screen.scrollIndex--;
					screen.scrollStep(screen.visibleCount, screen.items.length, false);
				}
				// Runs every tick so scroll-thumb drags work alongside the keys.
				screen.handleScroll(canvas);
				break;
			}
		}
	}

	/**
	 * The furnace timers of the menu run on the real time spent in the game states (battle,
	 * script, field, shop); time on the title, loading and pause screens does not count.
	 */
	private void tickPlayTime() {
		// The first tick after entering a counted state only records the mark. Later ticks add the
		// elapsed milliseconds, so marks at 1000 and then 1050 add 50.
		long now = System.currentTimeMillis();
		if (state == 9 || state == 10 || state == 16 || state == 17 || state == 19 || state == 20 || state == 25) {
			if (playTimeMark != 0) {
				Hud.advanceProgress((int) (now - playTimeMark));
			}
			playTimeMark = now;
		} else {
			playTimeMark = 0;
		}
	}

	/** Draw all UI elements. */
	public final void paint(Graphics graphics) {
		if (!enabled) {
			return;
		}
		// Each branch draws one state. GameFlags.paint runs after the switch, so its output lies
		// on top of every state.
		graphics.setFont(getFont());
		switch (state) {
			case 2:
				Draw.drawAlphaRect(graphics, 0, 0, 0, GameScreen.getWidth(), GameScreen.getHeight());
				BitmapFont.drawString(graphics, "暂停界面", GameScreen.getWidth() >> 1, (GameScreen.getHeight() >> 1) - lineHeight(), 33, 0xffffff);
				BitmapFont.drawString(graphics, "按5键继续游戏", GameScreen.getWidth() >> 1,
											GameScreen.getHeight() >> 1, 33, 0xff0000);
				break;
			case 3:
				Draw.drawAlphaRect(graphics, 0, 0, 0, GameScreen.getWidth(), GameScreen.getHeight());
				graphics.setColor(0xffffff);
				// Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres the text on the
				// screen's midpoint.
				graphics.drawString("资源加载中...", GameScreen.getWidth() >> 1, GameScreen.getHeight() >> 1, 17);
				break;
			case 4: {
				Draw.drawAlphaRect(graphics, 0, 0, 0, GameScreen.getWidth(), GameScreen.getHeight());
				BitmapFont.drawString(graphics, "是否退出游戏?", GameScreen.getWidth() >> 1, GameScreen.getHeight() >> 1,
												17, 0xffffff);
				BitmapFont.drawString(graphics, "是", 0, GameScreen.getHeight(), 36, 0xffffff);
				BitmapFont.drawString(graphics, "否", GameScreen.getWidth(), GameScreen.getHeight(), 40, 0xffffff);
				break;
			}
			case 6: {
				Graphics graphics1 = graphics;
				Draw.drawAlphaRect(graphics, 0, 0, 0, GameScreen.getWidth(), GameScreen.getHeight());
				BitmapFont.drawString(graphics1, "是否开启音乐？", GameScreen.getWidth() >> 1,
											(GameScreen.getHeight() >> 1) - lineHeight(), 17, 0xffffff);
				BitmapFont.drawString(graphics1, "关闭声音游戏更流畅", GameScreen.getWidth() >> 1,
											GameScreen.getHeight() >> 1, 17, 0xff0000);
				BitmapFont.drawString(graphics1, "是", 0, GameScreen.getHeight(), 36, 0xffffff);
				BitmapFont.drawString(graphics1, "否", GameScreen.getWidth(), GameScreen.getHeight(), 40, 0xffffff);
				break;
			}
			case 8: {
				GameScreen screen = this;
				Draw.drawAlphaRect(graphics, 0xffffff, 0, 0, GameScreen.getWidth(), GameScreen.getHeight());
				screen.backgroundSprite.drawAt(graphics, 0, 0);
				screen.backgroundSprite.tickAnimation();
				// The logo strip row is the current menu value times 18 pixels. Anchor 3 centres
				// the region on its point.
				graphics.drawRegion(screen.logoImage, 0, GameScreen.menuCycle[GameScreen.menuIndex]*18, 59, 18,
										0, 60, GameScreen.getHeight()-43, 3);
				// The two icons bob 2 pixels in opposite directions, switching every four of eight
				// clock ticks.
				graphics.drawRegion(screen.iconImage, 0, 0, 19, 17,
										7, 17+(Clock.ticks%8<4?0:2), 197, 3);
				graphics.drawRegion(screen.iconImage, 19, 0, 19, 17,
										5, 101+(Clock.ticks%8<4?0:-2), 197, 3);
				break;
			}
			case 10:
				PlayerInfo.getInstance().paint(graphics);
				break;
			case 11: {
				GameScreen screen = this;
				Draw.drawAlphaRect(graphics, 0, 0, 0, GameScreen.getWidth(), GameScreen.getHeight());
				screen.paintTitle(graphics);
				BitmapFont.drawString(graphics, "载入中..." + (screen.stateTicks << 2) + "%",
												GameScreen.getWidth() - 5, GameScreen.getHeight() - 10, 40, 0xffffff);
				break;
			}
			case 12:
				graphics.setColor(16750080);
				graphics.fillRect(0, 0, GameScreen.getWidth(), GameScreen.getHeight());
				break;
			case 13:
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameScreen.getWidth(), GameScreen.getHeight());
				break;
			case 14:
			case 15:
				Draw.drawAlphaRect(graphics, 0, 0, 0, GameScreen.getWidth(), GameScreen.getHeight());
				Hud.draw(graphics, true, false);
				graphics.setClip(0, 40, GameScreen.getWidth(), GameScreen.getHeight()-40);
				// Each line starts below the screen and rises one pixel per tick. The clip hides
				// anything above y = 40.
				for (int i = 0; i < creditLines.length; i++) {
					BitmapFont.drawString(graphics, creditLines[i], GameScreen.getWidth() >> 1,
												GameScreen.getHeight() - creditScroll + lineHeight() * i, 17, 0xffffff);
				}
				graphics.setClip(0, 0, GameScreen.getWidth(), ((GameScreen.getHeight() / 3) << 1) + 40);
				// The intro sprite moves down with the scroll until creditScroll reaches 200, then
				// stays at offset 0.
				exitEffect.showFrame(graphics, (short) 3, (byte) -1, 0, -200 + (creditScroll > 200 ? 200 : creditScroll));
				break;
			case 17:
				paintMenuLayer(graphics);
				break;
			case 19:
				paintGameplay(graphics);
				break;
			case 20:
				PurchaseScreen.getInstance().paint(graphics);
				break;
			case 21:
				paintArchives(graphics, archiveIndex);
				if (confirmDelete) {
					Draw.drawFrame(graphics, 20, GameScreen.getHeight()-3*lineHeight()>>1, GameScreen.getWidth()-40, 3*lineHeight(),
											0xff, 1);
					BitmapFont.drawString(graphics, "确定删除存档" + (archiveIndex + 1) + "吗？",
													GameScreen.getWidth() >> 1, GameScreen.getHeight()-lineHeight()>>1,
													17, 0x0);
				}
				break;
			case 22:
				backgroundSprite.drawAt(graphics, 0, 0);
				paintVolume(graphics);
				break;
			case 23:
				backgroundSprite.drawAt(graphics, 0, 0);
				paintList(graphics, 0);
				break;
			case 24:
				backgroundSprite.drawAt(graphics, 0, 0);
				paintList(graphics, 1);
				break;
			case 25:
				Draw.drawRoundRect(graphics, 0, 0, GameScreen.getWidth(), GameScreen.getHeight(), 0);
				break;
		}
		GameFlags.paint(graphics);
	}

	/**
	 * Collects sprites that are on screen, plus monsters in mode 0 even when they are off screen.
	 * It then orders them by ascending y, so lower sprites are painted later and appear in front.
	 * Sprites with equal y are swapped, so their order is not stable.
	 */
	private static void sortVisibleSprites() {
		GameData.visibleTotal = 0;
		for (short s = 0; s < GameData.visibleOrder.length; s++) {
			if (GameData.sprites[s].isOnScreen()
					|| GameData.sprites[s].getKind() == 2
							&& ((Monster) GameData.sprites[s]).mode == 0) {
				GameData.visibleOrder[GameData.visibleTotal] = s;
				GameData.visibleTotal++;
			}
		}
		for (short s = 0; s < GameData.visibleTotal - 1; s++) {
			for (short s1 = (short) (s + 1); s1 < GameData.visibleTotal; s1++) {
				if (GameData.sprites[GameData.visibleOrder[s1]]
						.getY() <= GameData.sprites[GameData.visibleOrder[s]]
								.getY()) {
					int tmp = GameData.visibleOrder[s];
					GameData.visibleOrder[s] = GameData.visibleOrder[s1];
					GameData.visibleOrder[s1] = tmp;
				}
			}
		}
	}

	/**
	 * Updates the summary of archiveIndex and rewrites record 3 in the order loadArchive reads it.
	 * clear = true marks the slot empty and drops the "new" mark if the slot held it. Record
	 * archiveIndex is selected again afterward, so later writes and deletes go to the slot. It
	 * returns false on any exception.
	 */
	private boolean saveArchive(boolean clear) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1 = new DataOutputStream(stream);
			saveStore.select(3);
			stream1.writeInt(latestArchive);
			stream1.writeShort(PurchaseScreen.spentCount);
			// The member pairs are written even when clearing, but a count of 0 makes
			// paintArchives ignore them.
			for (int i = 0; i <= FieldScene.partySize; i++) {
				if (clear) {
					archiveData[archiveIndex][0] = 0;
					if (archiveIndex == latestArchive) {
						latestArchive = -1;
					}
				} else {
					archiveData[archiveIndex][0] = FieldScene.partySize + 1;
				}
				archiveData[archiveIndex][1 + (i << 1)] = FieldScene.partyOrder[i];
				archiveData[archiveIndex][2 + (i << 1)] = FieldScene.levels[FieldScene.partyOrder[i]];
			}
			for (int i = 0; i < archiveData.length; i++) {
				for (int j = 0; j < archiveData[i].length; j++) {
					stream1.writeInt(archiveData[i][j]);
				}
			}

			for (int i = 0; i < PurchaseScreen.itemCounts.length; i++) {
				stream1.writeByte(PurchaseScreen.itemCounts[i]);
			}
			stream1.close();
			saveStore.write(stream);
			saveStore.select(archiveIndex);
			return true;
		} catch (Exception e1) {
			return false;
		}
	}

	/**
	 * Reads record 3 field by field in the order saveArchive writes it. A short record throws
	 * partway, leaving the fields read so far changed and returning false.
	 */
	private boolean loadArchive() {
		try {
			if (!saveStore.exists(3)) {
				return false;
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(saveStore.read(3));
			DataInputStream stream1 = new DataInputStream(stream);
			latestArchive = stream1.readInt();
			PurchaseScreen.spentCount = stream1.readShort();
			for (int i = 0; i < archiveData.length; i++) {
				for (int j = 0; j < archiveData[i].length; j++) {
					archiveData[i][j] = stream1.readInt();
				}
			}

			for (int i = 0; i < PurchaseScreen.itemCounts.length; i++) {
				PurchaseScreen.itemCounts[i] = stream1.readByte();
			}
			stream1.close();
			return true;
		} catch (Exception e1) {
			return false;
		}
	}

	/**
	 * Writes the whole game to the selected record. Variable-length tables are preceded by their
	 * length, and loadGame must read the same widths in the same order. Fixed tables such as
	 * Flags.bits, Bitset.words and Counters.values carry no length, so their sizes must match at
	 * load. Example: equipData rows of 2 × 3 are written as int 2, int 3, three shorts, int 3,
	 * three shorts.
	 */
	public final boolean saveGame() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1;
			(stream1 = new DataOutputStream(stream)).writeBoolean(FieldScene.flyMode);
			stream1.writeByte(GameData.sprites[FieldScene.partyOrder[0]].animator.getFrame());
			stream1.writeInt(GameData.sprites[FieldScene.partyOrder[0]].getX());
			stream1.writeInt(GameData.sprites[FieldScene.partyOrder[0]].getY());
			stream1.writeInt(FieldScene.gold);
			stream1.writeInt(FieldScene.fame);
			stream1.writeBoolean(Options.soundOn);
			stream1.writeInt(FieldScene.partySize);
			for (int i = 0; i < 3; i++) {
				stream1.writeShort(FieldScene.equipped[i]);
				stream1.writeShort(FieldScene.levels[i]);
				stream1.writeShort(FieldScene.expPoints[i]);

				for (int j = 0; j < FieldScene.statModifiers[i].length;
								j++) {
					stream1.writeShort(FieldScene.statModifiers[i][j]);

				}
				stream1.writeByte(FieldScene.partyOrder[i]);
				for (int j = 0; j < FieldScene.equipSlots[i].length; j++) {

					stream1.writeInt(FieldScene.equipSlots[i][j]);

				}

				for (int j = 0; j < FieldScene.maxStats[i].length; j++) {
					stream1.writeInt(FieldScene.maxStats[i][j]);
					stream1.writeInt(FieldScene.currentStats[i][j]);
				}
				stream1.writeInt(FieldScene.equipData[i].length);
				for (int j = 0; j < FieldScene.equipData[i].length; j++) {
					stream1.writeInt(FieldScene.equipData[i][j].length);
					for (int k = 0; k < FieldScene.equipData[i][j].length; k++) {
						stream1.writeShort(FieldScene.equipData[i][j][k]);
					}
				}
			}
			stream1.writeInt(GameScreen.stage);
			stream1.writeInt(GameScreen.stageIndex);
			stream1.writeInt(ItemStorage.items.length);
			for (int i = 0; i < ItemStorage.items.length; i++) {
				stream1.writeInt(ItemStorage.items[i].length);
				for (int j = 0; j < ItemStorage.items[i].length; j++) {
					stream1.writeShort(ItemStorage.items[i][j]);
				}
			}
			stream1.writeInt(GameData.quests.length);
			for (int i = 0; i < GameData.quests.length; i++) {
				stream1.writeInt(GameData.quests[i].length);
				for (int j = 0; j < GameData.quests[i].length; j++) {
					stream1.writeShort(GameData.quests[i][j]);
				}
			}
			stream1.writeInt(GameData.slotData.length);
			for (int i = 0; i < GameData.slotData.length; i++) {
				stream1.writeInt(GameData.slotData[i].length);
				for (int j = 0; j < GameData.slotData[i].length; j++) {
					stream1.writeShort(GameData.slotData[i][j]);
				}
			}
			stream1.writeInt(GameData.pathCells.length);
			for (int i = 0; i < GameData.pathCells.length; i++) {
				stream1.writeInt(GameData.pathCells[i].length);
				for (int j = 0; j < GameData.pathCells[i].length; j++) {
					stream1.writeShort(GameData.pathCells[i][j]);
				}
			}
			stream1.writeInt(Hud.gridCounts.length);
			for (int i = 0; i < Hud.gridCounts.length; i++) {
				stream1.writeInt(Hud.gridCounts[i].length);
				for (int j = 0; j < Hud.gridCounts[i].length; j++) {
					stream1.writeInt(Hud.gridCounts[i][j]);
				}
			}
			stream1.writeShort(FieldScene.bagItems.length);
			for (int i = 0; i < FieldScene.bagItems.length; i++) {
				stream1.writeShort(FieldScene.bagItems[i].length);
				for (int j = 0; j < FieldScene.bagItems[i].length; j++) {
					stream1.writeShort(FieldScene.bagItems[i][j]);
				}
			}
			stream1.writeShort(ItemStorage.durability.length);
			for (int i = 0; i < ItemStorage.durability.length; i++) {
				stream1.writeShort(ItemStorage.durability[i]);
			}
			for (int i = 0; i < Flags.bits.length; i++) {
				stream1.writeLong(Flags.bits[i]);
			}
			for (int i = 0; i < Bitset.words.length; i++) {
				stream1.writeLong(Bitset.words[i]);
			}
			stream1.writeByte(FieldScene.baseRange);
			stream1.writeByte(FieldScene.expandedRange);
			for (int i = 0; i < Counters.values.length; i++) {
				stream1.writeInt(Counters.values[i]);
			}
			stream1.writeInt(GameData.records.length);
			for (int i = 0; i < GameData.records.length; i++) {
				stream1.writeLong(GameData.records[i][0]);
				stream1.writeLong(GameData.records[i][1]);
			}
			stream1.writeShort(Options.currentItem);
			stream1.writeShort(FieldScene.skillSlots.length);
			for (int i = 0; i < FieldScene.skillSlots.length; i++) {

				stream1.writeShort(FieldScene.skillSlots[i].length);
				for (int j = 0; j < FieldScene.skillSlots[i].length; j++) {
					stream1.writeInt(FieldScene.skillSlots[i][j]);
				}
			}

			stream1.writeBoolean(PurchaseScreen.purchased);
			stream1.writeBoolean(PurchaseScreen.ready);
			stream1.writeInt(FieldScene.turnCount);
			stream1.writeInt(tipIndex);
			saveStore.write(stream);
			// The index is updated only after the game record is written, so a failed write leaves
			// the old "new" mark.
			latestArchive = archiveIndex;
			saveArchive(false);
			stream1.close();
			return true;
		} catch (Exception e1) {
			return false;
		}
	}

	/**
	 * saveArchive clears the summary of archiveIndex, not of index, so callers pass archiveIndex.
	 * It then re-selects that record, which is the one delete removes.
	 */
	public final void deleteArchive(int index) {
		saveStore.select(index);
		saveArchive(true);
		saveStore.delete();
	}

	/**
	 * Mirrors saveGame read for read and rebuilds each sized table from its stored length. The
	 * leader's frame and position go to steps, savedX and savedY, and tick 20 of state 11 applies
	 * them. A failure partway leaves the earlier fields overwritten.
	 */
	private boolean loadGame() {
		try {
			if (!saveStore.exists(archiveIndex)) {
				return false;
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(saveStore.read(archiveIndex));
			DataInputStream stream1;
			FieldScene.flyMode = (stream1 = new DataInputStream(
					stream)).readBoolean();
			FieldScene.steps = stream1.readByte();
			FieldScene.savedX = stream1.readInt();
			FieldScene.savedY = stream1.readInt();
			FieldScene.gold = stream1.readInt();
			FieldScene.fame = stream1.readInt();
			Options.soundOn = stream1.readBoolean();
			FieldScene.partySize = stream1.readInt();
			for (int i = 0; i < 3; i++) {
				FieldScene.equipped[i] = stream1.readShort();
				FieldScene.levels[i] = stream1.readShort();
				FieldScene.expPoints[i] = stream1.readShort();
				for (int j = 0;
							j < FieldScene.statModifiers[i].length; j++) {
					FieldScene.statModifiers[i][j] = stream1.readShort();
				}

				FieldScene.partyOrder[i] = stream1.readByte();
				for (int j = 0; j < FieldScene.equipSlots[i].length; j++) {
					FieldScene.equipSlots[i][j] = stream1.readInt();
				}

				for (int j = 0; j < FieldScene.maxStats[i].length; j++) {
					FieldScene.maxStats[i][j] = stream1.readInt();
					FieldScene.currentStats[i][j] = stream1.readInt();
				}

				FieldScene.equipData[i] = new short[stream1.readInt()][];
				for (int j = 0; j < FieldScene.equipData[i].length; j++) {
					FieldScene.equipData[i][j] = new short[stream1.readInt()];
					for (int k = 0; k < FieldScene.equipData[i][j].length; k++) {
						FieldScene.equipData[i][j][k] = stream1.readShort();
					}
				}
			}
			GameScreen.stage = stream1.readInt();
			GameScreen.stageIndex = stream1.readInt();
			ItemStorage.items = new int[stream1.readInt()][];
			for (int i = 0; i < ItemStorage.items.length; i++) {
				ItemStorage.items[i] = new int[stream1.readInt()];
				for (int j = 0; j < ItemStorage.items[i].length; j++) {
					ItemStorage.items[i][j] = stream1.readShort();
				}
			}
			GameData.quests = new short[stream1.readInt()][];
			for (int i = 0; i < GameData.quests.length; i++) {
				int count = stream1.readInt();
				GameData.quests[i] = new short[count];
				for (int j = 0; j < count; j++) {
					GameData.quests[i][j] = stream1.readShort();
				}
			}
			GameData.slotData = new short[stream1.readInt()][];
			for (int i = 0; i < GameData.slotData.length; i++) {
				GameData.slotData[i] = new short[stream1.readInt()];
				for (int j = 0; j < GameData.slotData[i].length; j++) {
					GameData.slotData[i][j] = stream1.readShort();
				}
			}
			GameData.pathCells = new short[stream1.readInt()][];
			for (int i = 0; i < GameData.pathCells.length; i++) {
				int count = stream1.readInt();
				GameData.pathCells[i] = new short[count];
				for (int j = 0; j < count; j++) {
					GameData.pathCells[i][j] = stream1.readShort();
				}
			}
			Hud.gridCounts = new int[stream1.readInt()][];
			for (int i = 0; i < Hud.gridCounts.length; i++) {
				Hud.gridCounts[i] = new int[stream1.readInt()];
				for (int j = 0; j < Hud.gridCounts[i].length; j++) {
					Hud.gridCounts[i][j] = stream1.readInt();
				}
			}
			FieldScene.bagItems = new short[stream1.readShort()][];
			for (int i = 0; i < FieldScene.bagItems.length; i++) {
				FieldScene.bagItems[i] = new short[stream1.readShort()];
				for (int j = 0; j < FieldScene.bagItems[i].length; j++) {
					FieldScene.bagItems[i][j] = stream1.readShort();
				}
			}
			ItemStorage.durability = new short[stream1.readShort()];
			for (int i = 0; i < ItemStorage.durability.length; i++) {
				ItemStorage.durability[i] = stream1.readShort();
			}
			for (int i = 0; i < Flags.bits.length; i++) {
				Flags.bits[i] = stream1.readLong();
			}
			for (int i = 0; i < Bitset.words.length; i++) {
				Bitset.words[i] = stream1.readLong();
			}
			FieldScene.baseRange = stream1.readByte();
			FieldScene.expandedRange = stream1.readByte();
			for (int i = 0; i < Counters.values.length; i++) {
				Counters.values[i] = stream1.readInt();
			}
			GameData.records = new long[stream1.readInt()][2];
			for (int i = 0; i < GameData.records.length; i++) {
				GameData.records[i][0] = stream1.readLong();
				GameData.records[i][1] = stream1.readLong();
			}
			Options.currentItem = stream1.readShort();
			FieldScene.skillSlots = new int[stream1.readShort()][];
			for (int i = 0; i < FieldScene.skillSlots.length; i++) {

				FieldScene.skillSlots[i] = new int[stream1.readShort()];
				for (int j = 0; j < FieldScene.skillSlots[i].length; j++) {
					FieldScene.skillSlots[i][j] = stream1.readInt();
				}
			}

			PurchaseScreen.purchased = stream1.readBoolean();
			PurchaseScreen.ready = stream1.readBoolean();
			FieldScene.turnCount = stream1.readInt();
			this.tipIndex= stream1.readInt();
			stream1.close();
			return true;
		} catch (Exception e1) {
			return false;
		}
	}

	/**
	 * Moves the walker, re-sorts the draw order, runs shake and wait, and points the camera at the
	 * walker before animating. Sorting here keeps paintWorld's order in step with this tick's
	 * positions.
	 */
	private void updateWorld() {
		Walker.getInstance().update();
		GameScreen.sortVisibleSprites();
		Options.getInstance().updateShake();
		Options.getInstance().updateWait();
		Camera.getInstance().follow(Walker.getInstance().getX(),
								Walker.getInstance().getY());
		Camera.getInstance().update();
		for (short s = 0; s < GameData.visibleOrder.length; s++) {
			GameData.sprites[s].tickAnimation();
		}
		if (PathFinder.getInstance().walker != null) {
			PathFinder.getInstance().walker.updateAnimation();
		}
		topBar.updateAnimation();
		bottomBar.updateAnimation();
	}

	/**
	 * Draws the tile map, then kind-1 sprites beneath the path marker, then all other visible
	 * sprites in y order, with monsters drawn by their own render. In flight, sprites with indices
	 * below 3 are painted again on top, and the path walker is drawn last.
	 */
	private static void paintWorld(Graphics graphics) {
		Camera.getInstance().draw(graphics);
		for (int i = 0; i < GameData.visibleTotal; i++) {
			if (GameData.sprites[GameData.visibleOrder[i]].getKind() == 1) {
				GameData.sprites[GameData.visibleOrder[i]]
					.paint(graphics);
			}
		}
		PathFinder.getInstance().drawPath(graphics);
		for (int i = 0; i < GameData.visibleTotal; i++) {
			if (GameData.sprites[GameData.visibleOrder[i]].getKind() != 1) {
				if (GameData.sprites[GameData.visibleOrder[i]].getKind() == 2) {
					((Monster) GameData.sprites[GameData.visibleOrder[i]]).render(
							graphics);
				} else {
					GameData.sprites[GameData.visibleOrder[i]]
							.paint(graphics);
				}
			}
		}
		if (FieldScene.flyMode) {
			for (int i = 0; i < GameData.visibleTotal; i++) {
				if (GameData.visibleOrder[i] < 3) {
					GameData.sprites[GameData.visibleOrder[i]]
							.paint(graphics);
				}
			}
		}
		if (PathFinder.getInstance().walker != null) {
			PathFinder.getInstance().walker.paint(graphics);
		}
	}

	/**
	 * Builds the menu assets that states 8 and 22 to 24 draw. releaseMenuSprites drops them, so
	 * this must run again before the menu returns.
	 */
	public final boolean initResources() {
		GameScreen.menuCycle = new byte[]{0, 2, 3, 1};
		GameScreen.menuIndex = 0;
		backgroundSprite = new Sprite();
		backgroundSprite.advanceFrame(171, false);
		backgroundSprite.setActive(true);
		backgroundSprite.setPosition(GameScreen.getWidth() >> 1, GameScreen.getHeight() >> 1);
		backgroundSprite.setFrame((short)0, (byte)-1, true);
		logoImage = GameUtils.loadImage("/data/logo/", "m_");
		iconImage = ImageLoader.loadImage(5);
		ImageLoader.loadImage(829);
		return true;
	}

	/**
	 * Same kind 28 and 66 placement rule as tick 10 of state 11. It also hides monsters in mode 3,
	 * and hides a sprite whose indices[4] is -1. A value below -1 leaves the sprite active where
	 * it stands.
	 */
	public static void applyScenePlacements() {
		for (int i = 0; i < GameData.scenes.length; i++) {
			for (int j = 0; j < GameData.scenes[i].entries.length; j++) {
				if (
					GameData.scenes[i].entries[j].version == 28||
					GameData.scenes[i].entries[j].version == 66
				) {
					short count;
					short[][] pairs = new short[count = GameData.scenes[i]
							.entries[j].indices[1]][2];
					for (int k = 0; k < count; k++) {
						pairs[k][0] = GameData.scenes[i].entries[j + k + 1].indices[0];
						pairs[k][1] = GameData.scenes[i].entries[j + k + 1].indices[1];
					}
					// kind 28 places the sprite when the link is valid, kind 66 when it is not
					Options.getInstance();
					if (!Options.checkRequirements(pairs) || GameData.scenes[i]
							.entries[j].version != 28) {
						Options.getInstance();
						if (Options.checkRequirements(pairs)||
							 GameData.scenes[i].entries[j].version != 66) {
							continue;
						}
					}
					short spriteId = GameData.scenes[i].entries[j].indices[0];
					GameData.sprites[spriteId].setActive(true);
					if (GameData.sprites[spriteId].getKind() == 2 && (
							(Monster) GameData.sprites[spriteId]).mode ==
									3) {
							GameData.sprites[spriteId].setActive(false);
					}
					if (GameData.scenes[i].entries[j].indices[4] >= 0) {
						GameData.sprites[spriteId].setFrame(
								(byte) GameData.scenes[i].entries[j].indices[4], (byte) -1,
								true);
						GameData.sprites[spriteId].setPosition(
								GameData.scenes[i].entries[j].indices[2],
								GameData.scenes[i].entries[j].indices[3]);
						if (GameData.sprites[spriteId].getKind() == 2) {
							((Monster) GameData.sprites[spriteId]).setSpawn(
									GameData.scenes[i].entries[j].indices[2],
									GameData.scenes[i].entries[j].indices[3]);

						}
					} else if (GameData.scenes[i].entries[j].indices[4] == -1) {
							GameData.sprites[spriteId].setActive(false);
					}
				}
			}
		}
	}

	public final void paintTitle(Graphics graphics) {
		// The title is centred at the top. With charsPerRow 14, character 15 lands on row 2,
		// column 1.
		graphics.setColor(0xffffff);
		graphics.drawString("星辰劫", GameScreen.getWidth() >> 1, 0, 17);
		for (int i = 0; i < currentTip.length; i++) {
			// Wraps the tip into charsPerRow characters per row, starting one line below the
			// title.
			graphics.drawChar(currentTip[i], 8 + i % charsPerRow * charWidth(), lineHeight() * (i / charsPerRow + 1), 0);
		}
	}

	public final void startTip() {
		getFont();
		// getFont runs before charWidth. Example: a width of 240 gives lineWidth 224, and with
		// 16-pixel characters, 14 per row.
		charsPerRow = (lineWidth)/ charWidth();
		// the first 17 tips are shown in order, later ones at random
		if (tipIndex < 17) {
			currentTip = tips[tipIndex++].toCharArray();
		} else {
			currentTip = tips[GameUtils.randomInRange(0, tips.length-1)].toCharArray();
		}
	}

	/**
	 * Slot r spans y from (1 + 4r)·rowHeight over three rows. With rowHeight 20 that is 20 to 80,
	 * 100 to 160 and 180 to 240. Each stored member is listed by id label and level, one row
	 * apart.
	 */
	public final void paintArchives(Graphics graphics, int selected) {
		Draw.drawAlphaRect(graphics, 3355494, 0, 0, GameScreen.getWidth(), GameScreen.getHeight());
		for (int row = 0; row < archiveData.length; row++) {
			Draw.drawAlphaRect(graphics, 5738397, 10, (1 + (row << 2)) * rowHeight, GameScreen.getWidth() - 20, 3 * rowHeight);
			if (selected == row) {
				Draw.drawFrame(graphics, 7, (1 + (row << 2)) * rowHeight - 3, GameScreen.getWidth() - 15, 3 * rowHeight + 5, 0, 1);
			}
			if (latestArchive == row && (archiveData[row][0] > 0)) {
				BitmapFont.drawString(graphics, "新", 25,
												BaseCanvas.lineHeight() + (2 * ((row << 1) + 1) - 1)
												* rowHeight + 10, 0, 0xff0000);
				BitmapFont.drawString(graphics, "存档 " + (row + 1), 15,
												(1 + (row << 2)) * rowHeight + 10, 0, 0);
			} else {
				BitmapFont.drawString(graphics, "存档" + (row + 1), 15,
												(1 + (row << 2)) * rowHeight + 10, 0, 0);
			}
			for (int k = 0; k < archiveData[row][0]; k++) {
				BitmapFont.drawString(graphics, FieldScene.labels[archiveData[row][(k << 1) + 1]],
												90, (1 + (row << 2)) * rowHeight + (k * rowHeight), 0, 0);
				BitmapFont.drawString(graphics, "等级:" + archiveData[row][(k << 1) + 2], 160,
												(1 + (row << 2)) * rowHeight + (k * rowHeight), 0, 0);
			}
		}
		if (archiveData[archiveIndex][0] > 0 && !confirmDelete) {
			BitmapFont.drawString(graphics, " 按0键可以清除存档",
													GameScreen.getWidth() >> 1, GameScreen.getHeight() - 10, 33, 0xffff00);
		}
		Hud.draw(graphics, true, true);
		DialogView.getInstance().draw(graphics);
	}

	/**
	 * A tap strictly inside slot i's band, between (1 + 4i)·rowHeight and 4(i + 1)·rowHeight,
	 * selects it. The method returns true only when that slot was already selected, so the first
	 * tap selects and the second opens. A pointerY of -1 while GameFlags.active is set matches no
	 * slot.
	 */
	public final boolean selectArchive(BaseCanvas canvas) {
		boolean selected = false;
		int pointerY = canvas.getPressY();
		if (GameFlags.active) {
			pointerY = -1;
		}
		for (int i = 0; i < archiveData.length; i++) {
			if (pointerY > (1 + (i << 2)) * rowHeight && pointerY < (i + 1 << 2) * rowHeight) {
				prevArchiveIndex = archiveIndex;
				archiveIndex = i;
				if (prevArchiveIndex == archiveIndex) {
					selected = true;
				} else {
					selected = false;
				}
			}
		}
		return selected;
	}

	public final void paintVolume(Graphics graphics) {
		Draw.drawAlphaFill(graphics, 0, 0, GameScreen.getWidth(), GameScreen.getHeight(), 0, 0x8f);
		Draw.drawAlphaRect(graphics, 5738397, 4, 23, GameScreen.getWidth() - 8, GameScreen.getHeight() - 43);
		// Bars grow by barUnit in height and stand 2·barUnit apart, with their bottoms aligned at
		// the screen's mid-height plus max·barUnit/2. With max 5 on a 240-pixel width, bar x is
		// 75, 95 and so on up to 155. Bars below the current volume are red.
		for (int i = 0; i < getMediaStore().getMaxVolume(1); i++) {
			if (i < getMediaStore().getVolume(1)) {
				Draw.drawRoundRect(graphics, (GameScreen.getWidth() >> 1) - getMediaStore().getMaxVolume(1) * barUnit + (barUnit >> 1) +
													((barUnit << 1) * i),
												(GameScreen.getHeight() >> 1) + getMediaStore().getMaxVolume(1) * (barUnit >> 1) - (barUnit + (i * barUnit)),
												barUnit, barUnit + (i * barUnit), 0xff0000);
			} else {
				Draw.drawRoundRect(graphics, (GameScreen.getWidth() >> 1) - getMediaStore().getMaxVolume(1) * barUnit + (barUnit >> 1) + ((barUnit << 1) * i),
												(GameScreen.getHeight() >> 1) + getMediaStore().getMaxVolume(1) * (barUnit >> 1) - (barUnit + (i * barUnit)),
												barUnit, barUnit + (i * barUnit), 0xffffff);
			}
		}
		BitmapFont.drawString(graphics, "左右键调整声音大小", GameScreen.getWidth() >> 1, GameScreen.getHeight() - 50, 33, 0xff0000);
		Hud.draw(graphics, true, true);
	}

	/**
	 * Leaves backgroundSprite null, so states 8 and 22 to 24 need initResources before they are
	 * painted again.
	 */
	private void releaseMenuSprites() {
		ImageLoader.playSound(701);
		if (backgroundSprite != null) {
			backgroundSprite.animator.release();
			backgroundSprite = null;
		}
		logoImage = null;
		iconImage = null;
	}

	private void paintLogoBanner(Graphics graphics) {
		// Counts painted frames, not ticks, so the banner lasts 20 paints after loading resets
		// popupTicks.
		if (popupTicks < 20) {
			Draw.drawFrame(graphics, GameScreen.getWidth() - textWidth(GameData.title) - charWidth() >> 1,
											20 - (lineHeight() >> 1), textWidth(GameData.title) + charWidth(),
											BaseCanvas.lineHeight() * 3 >> 1, 0xaf, 1);
			BitmapFont.drawString(graphics, GameData.title,
											GameScreen.getWidth() >> 1, 20 + lineHeight() - 5, 33, 0);
			popupTicks ++;
		}
	}

	public final void showToast(String text) {
		// Empty text leaves the current toast as it is.
		if (!text.equals("")) {
			toastText = text;
			toastTimer = 0;
		}
	}

	private void paintToast(Graphics graphics) {
		if (toastTimer < 20) {
			// While the title banner still shows, the toast frame is widened by lineHeight + 20.
			Draw.drawFrame(graphics, GameScreen.getWidth() - textWidth(toastText)
											- charWidth() >> 1, 20 - (lineHeight() >> 1),
											textWidth(toastText) + charWidth() + ((popupTicks >= 20 ? 0 : lineHeight() + 20)),
											BaseCanvas.lineHeight() * 3 >> 1, 0xaf, 1);
			BitmapFont.drawString(graphics, toastText,
											GameScreen.getWidth() >> 1, 20 + lineHeight() - 5, 33, 0);
		}
	}

	/**
	 * A drag starts only from a press on the thumb, and only when the list is longer than fits.
	 * While dragging, y is clamped to 65..165 and mapped linearly onto the items. Releasing ends
	 * the drag, and the window is re-centred on the chosen index.
	 */
	public final void handleScroll(BaseCanvas canvas) {
		if (canvas.pressedInside(283, thumbTop(), 15, 26) && items.length > maxVisibleScroll) {
			draggingScroll=true;
		} else if (draggingScroll && canvas.pointerInside(0, 0, GameScreen.getWidth(), GameScreen.getHeight())) {
			if ( canvas.getPointerY() < 65) {
				canvas.setPointerY(65);
			}
			if (canvas.getPointerY() > 165) {
				canvas.setPointerY(165);
			}
			// Example: 27 items and y = 102 give 60 × 26 / 120 = 13.
			scrollIndex=(((getPointerY()-42))*(items.length-1)/120);
			if (scrollIndex>=items.length) {
				scrollIndex=items.length-1;
				}
			firstVisible= computeScrollOffset(scrollIndex);
		} else if (draggingScroll && canvas.wasInside(0, 0, GameScreen.getWidth(), GameScreen.getHeight())) {
			draggingScroll=false;
			firstVisible = computeScrollOffset(scrollIndex);
		}
	}

	/** Top of the scroll thumb as paintList draws it (Draw.drawScrollBar at 290, 40, height 160). */
	private int thumbTop() {
		// total is the number of window positions. The thumb moves over 130 pixels from 44 and
		// snaps to 177 on the last position.
		int total = items.length - visibleCount + 1;
		int top = 44 + 130 * firstVisible / total;
		if (firstVisible == total - 1 || top > 177) {
			top = 177;
		}
		return top;
	}

	/**
	 * Centres the window on index and clamps it at both ends. With 27 items and 11 visible, index
	 * 3 gives 0, 13 gives 8 and 25 gives 16.
	 */
	private int computeScrollOffset(int index) {
		if (items.length <= visibleCount) {
			return 0;
		}
		if (index < (visibleCount + 1) >> 1) {
			return 0;
		}
		if (index > items.length - ((visibleCount + 1) >> 1)) {
			return items.length - visibleCount;
		}
		return index - (visibleCount >> 1);
	}

	public final void paintList(Graphics graphics, int align) {
		Draw.drawAlphaRect(graphics, 0, 0, 0, GameScreen.getWidth(), GameScreen.getHeight());
		Draw.drawAlphaRect(graphics, 5738397, 4, 27, GameScreen.getWidth() - 8, GameScreen.getHeight() - 43);
		// Draws the window rows from y = 28, one line apart. align 0 draws them left at x = 15,
		// and any other value centres them.
		for (int j = firstVisible; j < visibleCount+firstVisible; j++) {
			if (align == 0) {
				BitmapFont.drawString(graphics, items[j], 15,
												28 + (lineHeight() * (j-firstVisible)), 20, 0);
			} else {
				BitmapFont.drawString(graphics, items[j], GameScreen.getWidth() >> 1,
												28 + (lineHeight() * (j-firstVisible)), 17, 0);
			}
		}
		if (items.length > this.maxVisibleScroll) {
			Draw.drawScrollBar(graphics, 290, 40, 160, items.length-visibleCount + 1, firstVisible);
		}
		Hud.draw(graphics, true, true);
	}

	/**
	 * Must run before states 23 and 24 are entered, since the list code reads these fields. With a
	 * 16-pixel line, 180 / 16 = 11 rows fit.
	 */
	public final void setItems(String[] newItems) {
		maxVisibleScroll = 180 / lineHeight();
		this.items = newItems;
		scrollIndex=0;
		firstVisible=0;
		visibleCount = newItems.length > maxVisibleScroll ? maxVisibleScroll : newItems.length;
	}

	/**
	 * Moves the window one row and keeps it within 0..total - visible.
	 */
	public final void scrollStep(int visible, int total, boolean forward) {
		if (forward && firstVisible < total - visible) {
			firstVisible++;
		} else if (!forward && firstVisible > 0) {
			firstVisible--;
			if (firstVisible < 0) {
				firstVisible = 0;
			}
		}
	}

	/**
	 * Single bit codes from the collision pass map to edge ids 1 to 8, and 0 or -1 map to -1. For
	 * the listed two-bit pairs, a is kept when it lies in group 2, otherwise b. Any other code
	 * gives 0.
	 */
	private short mapTileCode(short code, short a, short b) {
		switch (code) {
			case -1:
			case 0:
				return -1;
			case 2:
				return 1;
			case 4:
				return 2;
			case 6:
				return 5;
			case 8:
				return 3;
			case 12:
				return 6;
			case 16:
				return 4;
			case 18:
				return 8;
			case 24:
				return 7;
			case 34:
			case 258:
				if (GameScreen.toGroup(a) == 2) {
					return a;
				}else{

					return b;
				}
			case 36:
			case 68:
				if (GameScreen.toGroup(a) == 2) {
					return a;
				}else{

					return b;
				}
			case 72:
			case 136:
				if (GameScreen.toGroup(a) == 2) {
					return a;
				}else{

					return b;
				}
			case 144:
			case 272:
				if (GameScreen.toGroup(a) == 2) {
					return a;
				}else{

					return b;
				}
			default:
				return 0;
		}
	}

	/**
	 * Values 1 to 4 form group 1 and 5 to 8 form group 2. Everything else, including 0 and -1, is
	 * group 0.
	 */
	private static short toGroup(short value) {
		if (value > 0 && value < 5) {
			return 1;
		}
		if (value > 4 && value < 9) {
			return 2;
		}
		return 0;
	}

	/**
	 * Each sprite is created once and kept across scene loads.
	 */
	public final void initSprites() {
		if (GameScreen.cardSprites == null) {
			GameScreen.cardSprites = new Sprite[5];
			for (int i = 0; i < GameScreen.cardSprites.length; i++) {
				GameScreen.cardSprites[i] = new Sprite();
				GameScreen.cardSprites[i].advanceFrame(61, false);
			}
		}
		if (topBar == null) {
			topBar = new Sprite();
			topBar.advanceFrame(3, false);
		}
		if (bottomBar == null) {
			bottomBar = new Sprite();
			bottomBar.advanceFrame(4, false);
		}
		if (PathFinder.getInstance().walker == null) {
			PathFinder.getInstance().walker = new Sprite();
			PathFinder.getInstance().walker.advanceFrame(4, false);
		}
	}

	public final void paintGameplay(Graphics graphics) {
		if (Hud.visible) {
			Hud.getInstance().paint(graphics);
			return;
		}
		GameScreen.paintWorld(graphics);
		GameScreen screen = this;
		// The route step is the current item's first path value minus 2, and it indexes an x, y
		// pair in the anchor table.
		int routeIndex = GameData.pathCells[Options.currentItem][0] - 2;
		int angle;
		// direction frame of the arrow pointing at the next story location
		int dirIndex = (angle = (GameUtils.angleOf(GameFlags.anchors[Options.currentItem][(routeIndex<<1)]-
				GameData.sprites[FieldScene.partyOrder[0]].getX(),
				GameFlags.anchors[Options.currentItem][(routeIndex<<1) + 1]-
				GameData.sprites[FieldScene.partyOrder[0]].getY())+360)%360) >= 22
				&& angle < 67 ? 3
				: angle >= 67 && angle < 112 ? 4
				: angle >= 112 && angle < 157 ? 5
				: angle >= 157 && angle < 202 ? 6
				: angle >= 202 && angle < 247 ? 7
				: angle >= 247 && angle < 292 ? 0
				: angle >=292 && angle < 337 ? 1
				: 2;
		if (screen.arrowSprite.animator.getFrame() != dirIndex) {
			screen.arrowSprite.setFrame(
						(short)
						dirIndex,
								(byte) -1, true);
		}
		Sprite head = screen.arrowSprite;
		int baseX = GameData.sprites[
						FieldScene
					.partyOrder[
						0]].getX();

		int offsetX;
		switch (screen.arrowSprite.animator.getFrame()) {
			case 0:
				// Per-frame offsets place the arrow around the leader. The y offsets sit higher in
				// flight for several frames, while the x offset is the same either way.
				offsetX=FieldScene.flyMode ? 0 :0;
				break;
			case 1:
				offsetX=FieldScene.flyMode ? 14 : 14;
				break;
			case 2:
				offsetX=FieldScene.flyMode ? 20 : 20;
				break;
			case 3:
				offsetX=FieldScene.flyMode ? 12 : 12;
				break;
			case 4:
				offsetX=FieldScene.flyMode ? 0 : 0;
				break;
			case 5:
				offsetX=FieldScene.flyMode ? -13 : -13;
				break;
			case 6:
				offsetX=FieldScene.flyMode ? -20 : -20;
				break;
			default:
				offsetX=-19;
				break;
		}
		int targetX = baseX+offsetX;
		int baseY = GameData.sprites[
				FieldScene.partyOrder[
						0]].getY();
		int offsetY;
		switch (screen.arrowSprite.animator.getFrame()) {
			case 0:
				offsetY=FieldScene.flyMode ? -70 : -45;
				break;
			case 1:
				offsetY=FieldScene.flyMode ? -62 : -37;
				break;
			case 2:
				offsetY=FieldScene.flyMode ? -35 : -17;
				break;
			case 3:
				offsetY=FieldScene.flyMode ? 6 : 6;
				break;
			case 4:
				offsetY=FieldScene.flyMode ? 0 : 2;
				break;
			case 5:
				offsetY=FieldScene.flyMode ? 0 : 0;
				break;
			case 6:
				offsetY=FieldScene.flyMode ? -35 : -17;
				break;
			default:
				offsetY=FieldScene.flyMode ? -65 : -40;
				break;
		}
		head.setPosition(
				targetX,
				baseY+offsetY);
		screen.arrowSprite.paint(graphics);
		topBar.paint(graphics);
		bottomBar.paint(graphics);
		DialogView.getInstance().draw(graphics);
		FieldScene.getInstance();
		FieldScene.draw(graphics);
		paintLogoBanner(graphics);
		paintToast(graphics);
	}

	public final void paintMenuLayer(Graphics graphics) {
		// A drawing scroll dialog takes the whole frame, and the HUD takes it next.
		if (DialogView.getInstance().drawScroll(graphics)) {
			return;
		}
		if (Hud.visible) {
			Hud.getInstance().paint(graphics);
			return;
		}
		// Options paints in place of the world when flashTicks is non-zero or showSprites is set,
		// and the colour for the tick's parity is not -1. For example, flashTicks 3 reads
		// colorPair[1].
		if (!(Options.flashTicks==0 && !Options.getInstance().showSprites) && Options.colorPair[Options.flashTicks%2] != -1) {
			Options.getInstance().paint(graphics);
		} else {
			GameScreen.paintWorld(graphics);
		}
		topBar.paint(graphics);
		bottomBar.paint(graphics);
		DialogView.getInstance();
		DialogView.drawMenu(graphics);
		DialogView.getInstance().draw(graphics);
		paintLogoBanner(graphics);
		paintToast(graphics);
		Options.getInstance().paintOverlay(graphics);
	}
}
