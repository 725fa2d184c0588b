import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Screen-transition and world-event controller. setFlag(state) fades the screen out, switches
 * GameScreen to the state and fades back in; active stays set while that runs. The loader hooks
 * reset the world-event state at boot (state 3), for a new game (finishLoad) and per map.
 */
public final class GameFlags {
	/** True while a transition runs: input is dropped and scripts wait. */
	public static boolean active = false;
	/** x,y pairs of the story locations per quest slot (the red arrow's targets). */
	public static int[][] anchors;
	/** Map currently loaded (set by loadFlagsFor). */
	public static int mapStage = -1;
	public static int mapIndex = -1;
	/** Map a new game starts on: chosen at the music prompt (GameScreen state 6), kept for later new games. */
	public static int startStage = 7;
	/**
	 * -1 while no transition runs.
	 */
	private static int target = -1;
	private static int step = 0;
	/** Frames of the fade out; the fade in takes as many. */
	private static final int FADE_STEPS = 4;
	/** Alpha of the black cover per step, built by initPalette. */
	private static int[] fadeAlpha;

	/**
	 * Starts a transition to the GameScreen state. A call during a running transition only
	 * retargets it (and fades out again when the fade in had begun).
	 */
	public static void setFlag(int state) {
		target = state;
		if (!active) {
			active = true;
			step = 0;
		} else if (step > FADE_STEPS) {
			// Mirrors the step so the fade out resumes at the current darkness: step 6 becomes 2,
			// both at alpha 127. The switch at step 4 then runs again with the new target.
			step = (FADE_STEPS << 1) - step;
		}
	}

	/**
	 * Draws the fade cover and advances the transition one step; the state switch happens at the
	 * darkest step.
	 */
	public static void paint(Graphics graphics) {
		if (!active) {
			return;
		}
		if (fadeAlpha == null) {
			initPalette();
		}
		// Incremented before use, so the first covered frame is step 1 and the switch lands on
		// step 4, under the fully opaque cover.
		step++;
		if (step == FADE_STEPS) {
			GameScreen.getInstance().setState((byte) target);
			// Input gathered during the fade out is dropped so it does not reach the new state.
			GameScreen.getInstance().clearInput();
		}
		// At step 8 the transition ends with no cover that frame, which also keeps fadeAlpha[step]
		// within its eight entries.
		if (step >= FADE_STEPS << 1) {
			active = false;
			target = -1;
			step = 0;
			return;
		}
		Draw.drawAlphaFill(graphics, 0, 0, BaseCanvas.getWidth(), BaseCanvas.getHeight(), 0, fadeAlpha[step]);
	}

	/** Ends any transition. */
	public static void resetFlags() {
		active = false;
		target = -1;
		step = 0;
		mapStage = -1;
		mapIndex = -1;
	}

	/**
	 * Reads the story-location table /data/world/anchors.bin: s2 slot count, then per slot s2 n
	 * and n shorts (x,y pairs). Without the file an anchors table set by GameData stays in use.
	 */
	public static void loadFlags() {
		InputStream in = GameFlags.class.getResourceAsStream("/data/world/anchors.bin");
		if (in != null) {
			try {
				DataInputStream data = new DataInputStream(in);
				int[][] table = new int[data.readShort()][];
				for (int i = 0; i < table.length; i++) {
					table[i] = new int[data.readShort()];
					for (int j = 0; j < table[i].length; j++) {
						table[i][j] = data.readShort();
					}
				}
				data.close();
				anchors = table;
			} catch (Exception e) {
				// A read error also discards any table set earlier, not only the partial one.
				anchors = null;
			}
		}
		// anchors is never left null. The fallback is one slot at 0,0.
		if (anchors == null) {
			anchors = new int[][] {{0, 0}};
		}
	}

	/** Clears the script switches and script variables. */
	public static void clearEvents() {
		for (int i = 0; i < Bitset.words.length; i++) {
			Bitset.words[i] = 0;
		}
		for (int i = 0; i < Counters.values.length; i++) {
			Counters.values[i] = 0;
		}
	}

	/** Marks every treasure chest as unopened. */
	public static void initBlocks() {
		for (int i = 0; i < Flags.bits.length; i++) {
			Flags.bits[i] = 0;
		}
	}

	/** Empties the bag. */
	public static void initPaths() {
		FieldScene.initBag();
	}

	/** Unequips every star. */
	public static void initTriggers() {
		FieldScene.clearSlots();
	}

	/** Empties every equipment slot. */
	public static void initLinks() {
		FieldScene.clearEquipSlots();
	}

	/** The party is the leader alone. */
	public static void initDoors() {
		FieldScene.resetParty(0);
	}

	/** Stops the quest timers (column 0 keeps the quest each timer belongs to). */
	public static void initTimers() {
		if (GameData.records != null) {
			for (int i = 0; i < GameData.records.length; i++) {
				GameData.records[i][1] = 0;
			}
		}
	}

	/** Creates the shared music store. */
	public static void initSounds() {
		GameScreen.getMediaStore();
	}

	/** Builds the alpha ramp of the fade: dark at step FADE_STEPS, clear at both ends. */
	public static void initPalette() {
		fadeAlpha = new int[FADE_STEPS << 1];
		for (int i = 0; i < fadeAlpha.length; i++) {
			int distance = i <= FADE_STEPS ? i : (FADE_STEPS << 1) - i;
			// With FADE_STEPS 4 the ramp is 0, 63, 127, 191, 255, 191, 127, 63.
			fadeAlpha[i] = distance * 255 / FADE_STEPS;
		}
	}

	/** New game: the party, bag, equipment, chests, switches and timers start afresh. */
	public static void finishLoad() {
		// resetState runs first because it builds Flags.bits and records, which initBlocks and
		// initTimers then clear.
		GameData.resetState();
		clearEvents();
		initBlocks();
		initPaths();
		initTriggers();
		initLinks();
		initDoors();
		initTimers();
		FieldScene.flyMode = false;
		FieldScene.gold = 0;
		FieldScene.fame = 0;
		Options.currentItem = 0;
		// A new game opens on startStage, map index 0.
		GameScreen.stage = startStage;
		GameScreen.stageIndex = 0;
	}

	/** Starts loading a map: the sprite touched on the old map is forgotten. */
	public static void startMap() {
		Collision.hitSprite = null;
	}

	/** Records the map about to be loaded. */
	public static void loadFlagsFor(int stage, int index) {
		mapStage = stage;
		mapIndex = index;
	}

	/** After a scene load, chests already opened stay hidden. */
	public static void updateFlags() {
		if (GameData.sprites == null) {
			return;
		}
		for (int i = 0; i < GameData.sprites.length; i++) {
			// Repeats the check Flags makes when its row loads, for chests opened since.
			if (GameData.sprites[i] instanceof Flags && !Flags.isAvailable(((Flags) GameData.sprites[i]).flagId)) {
				GameData.sprites[i].setVisible(false);
			}
		}
	}
}
