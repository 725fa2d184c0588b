/*
 * Drives the real MIDlet from its title screen with key presses, pointer events and taps, then
 * checks field state through public statics and, by reflection, private fields. The tests run in
 * name order and share one game session, so each one starts where the last left off: a1 must start
 * the new game before any walking test, and place puts the party back at a known spot. toField
 * marks every screen state it passes in seen, which a1 reads to prove the intro and loading
 * screens ran.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game from an empty slot (music prompt answered 是: stage 0) and the field: walking with keys,
 * drag and tap, the story arrow, sword flight behind its purchase and a door to the next map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
	/**
	 * Indexed by screen state number, so it can only record states 0 to 31.
	 */
	private static boolean[] seen = new boolean[32];

	@BeforeClass
	public static void start() throws Exception {
		// Waits for state 6, presses key -6 and waits for state 8, which is where a1's first FIRE
		// expects to be.
		GameDriver.start();
		GameDriver.waitState(6, 20000);
		GameDriver.key(-6);
		GameDriver.waitState(8, 5000);
	}

	private static Sprite hero() {
		return GameData.sprites[FieldScene.partyOrder[0]];
	}

	private static Clock clock() {
		return Clock.getInstance(Clock.midlet);
	}

	private static void hold(int keyCode, int frames) throws Exception {
		clock().keyPressed(keyCode);
		// GameDriver.frames advances the game between press and release, so one press can cover
		// several movement steps.
		GameDriver.frames(frames);
		clock().keyReleased(keyCode);
		// The two extra frames let the game handle the release before the caller asserts anything.
		GameDriver.frames(2);
	}

	private static Object field(Class c, Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on c itself, not inherited ones, so c must
		// be the class that declares the field.
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String dialogText() throws Exception {
		// Expects an open dialog: a null text array would make new String throw.
		return new String((char[]) field(DialogView.class, DialogView.getInstance(), "text"));
	}

	/** Set-up: the leader (and party) stands at x,y, the camera on it. */
	private static void place(int x, int y) throws Exception {
		// i runs from 0 to partySize inclusive, so partySize + 1 entries of partyOrder are moved.
		for (int i = 0; i <= FieldScene.partySize; i++) {
			GameData.sprites[FieldScene.partyOrder[i]].setPosition(x, y);
		}
		// Called after every member has moved, so it records the new spot.
		FieldScene.recordHistory();
		GameDriver.frames(3);
	}

	/** Runs the game until state 19 with no dialog open, closing dialogs with FIRE. */
	private static void toField() throws Exception {
		// The loop goes on while the state is not 19, a dialog is open, or GameFlags.active is
		// set, for at most 300 rounds.
		for (int i = 0; i < 300 && (GameScreen.getInstance().getState() != 19 || DialogView.active || GameFlags.active); i++) {
			int s = GameScreen.getInstance().getState();
			seen[s] = true;
			// && binds tighter than ||: state 15 gets FIRE only after 20 rounds, states 17 and 19
			// only while a dialog is open, and every other case just advances one frame.
			if (s == 15 && i > 20 || s == 17 && DialogView.active || s == 19 && DialogView.active) {
				GameDriver.key(-5);
			} else {
				GameDriver.frames(1);
			}
		}
		GameDriver.frames(3);
		assertEquals(19, GameScreen.getInstance().getState());
	}

	@Test
	public void a1_emptySlotStartsIntroLoadingAndTheFirstMap() throws Exception {
		GameDriver.key(-5);
		GameDriver.waitState(21, 5000);
		assertEquals(0, GameScreen.getInstance().archiveData[0][0]);
		// One DOWN moves to slot 1. Two more stop at 2, the last of three slots, and three UPs
		// return to 0.
		GameDriver.key(-2);
		assertEquals(1, GameScreen.archiveIndex);
		GameDriver.key(-2);
		GameDriver.key(-2);
		assertEquals("clamped", 2, GameScreen.archiveIndex);
		GameDriver.key(-1);
		GameDriver.key(-1);
		GameDriver.key(-1);
		assertEquals(0, GameScreen.archiveIndex);
		GameDriver.key(-5);
		toField();
		assertTrue("opening text", seen[15]);
		assertTrue("loading", seen[11]);
		assertEquals(0, GameScreen.stage);
		assertEquals(0, GameScreen.stageIndex);
		assertEquals("青石村", GameData.title);
		assertEquals(0, Camera.getInstance().mapId);
		assertEquals(640, Camera.getInstance().mapWidth);
		assertTrue(GameData.sprites.length > 10);
		assertEquals(96, hero().getX());
		assertEquals(190, hero().getY());
		// Polls for up to 40 frames until popupTicks reaches 20.
		for (int i = 0; i < 40 && ((Number) field(GameScreen.class, GameScreen.getInstance(), "popupTicks")).intValue() < 20; i++) {
			GameDriver.frames(1);
		}
		assertTrue("map name banner shown", ((Number) field(GameScreen.class, GameScreen.getInstance(), "popupTicks")).intValue() >= 20);
	}

	@Test
	public void a2_keysWalkFourPixelsTurnAnimateAndStopAtWalls() throws Exception {
		place(96, 190);
		int scrollY = Camera.getInstance().scrollY;
		clock().keyPressed(-4);
		GameDriver.frames(5);
		assertEquals("walking right", 7, hero().animator.getFrame());
		clock().keyReleased(-4);
		GameDriver.frames(2);
		assertTrue(hero().getX() > 96);
		// The hero moves in 4-pixel steps, so its offset from x 96 must be a multiple of 4.
		assertEquals(0, (hero().getX() - 96) % 4);
		assertEquals("stands facing right", 3, hero().animator.getFrame());
		hold(-2, 3);
		assertEquals(1, hero().getDirection());
		assertTrue(hero().getY() > 190);
		assertTrue("camera follows", Camera.getInstance().scrollY > scrollY);
		// Sixty frames of LEFT is far enough to reach the west wall, where the bounds must end up
		// between 32 and 39.
		hold(-3, 60);
		assertEquals(2, hero().getDirection());
		assertTrue("stopped by the wall", hero().getBoundsX() >= 32 && hero().getBoundsX() < 40);
	}

	@Test
	public void a3_partyFollowsTheLeader() throws Exception {
		FieldScene.addToParty(1);
		place(96, 190);
		hold(-4, 20);
		Sprite follower = GameData.sprites[1];
		assertEquals(hero().getY(), follower.getY());
		// 24 pixels is six of the 4-pixel steps.
		assertEquals("six steps behind", hero().getX() - 24, follower.getX());
		assertEquals("faces right", 3, follower.animator.getFrame());
	}

	@Test
	public void a4_dragOfMoreThan20PixelsWalks() throws Exception {
		place(96, 190);
		clock().pointerPressed(300, 180);
		GameDriver.frames(2);
		// A 10-pixel drag is under the threshold, so nothing moves. The later drag to 360 is 60
		// pixels from the press and starts walking.
		clock().pointerDragged(310, 180);
		GameDriver.frames(3);
		assertFalse(GameScreen.dragActive);
		assertEquals(96, hero().getX());
		clock().pointerDragged(360, 180);
		GameDriver.frames(6);
		assertTrue(GameScreen.dragActive);
		clock().pointerReleased(360, 180);
		GameDriver.frames(2);
		assertFalse(GameScreen.dragActive);
		assertTrue(hero().getX() > 110);
		assertEquals(190, hero().getY());
	}

	@Test
	public void a5_tapWalksAPathRoundThePond() throws Exception {
		place(136, 222);
		Camera cam = Camera.getInstance();
		// Map point 200,330 turned into a screen point: map coordinate minus scroll plus the
		// view's offset.
		GameDriver.tap(200 - cam.scrollX + cam.offsetX, 330 - cam.scrollY + cam.offsetY);
		assertTrue("path found", PathFinder.getInstance().isFound());
		for (int i = 0; i < 300 && PathFinder.getInstance().isFound(); i++) {
			Sprite h = hero();
			// The pond covers x 128 to 256 and y 224 to 320 on the map. The leader's bounds must
			// never overlap it while the path is active.
			assertFalse("walks round the pond", h.getBoundsX() + h.getBoundsWidth() > 128 && h.getBoundsX() < 256
				&& h.getBoundsY() + h.getBoundsHeight() > 224 && h.getBoundsY() < 320);
			GameDriver.frames(1);
		}
		assertTrue(Math.abs(hero().getX() - 200) <= 8);
		assertTrue(Math.abs(hero().getY() - 330) <= 8);
	}

	@Test
	public void a6_arrowPointsToTheNextStoryLocation() throws Exception {
		place(96, 190);
		Sprite arrow = (Sprite) field(GameScreen.class, GameScreen.getInstance(), "arrowSprite");
		assertEquals("east (old man at 320,150)", 2, arrow.animator.getFrame());
	}

	@Test
	public void a7_swordFlightStaysLockedBehindItsPurchase() throws Exception {
		place(96, 190);
		GameDriver.num(9);
		assertTrue(DialogView.active);
		assertEquals("御剑飞行未开启", dialogText());
		assertFalse(FieldScene.flyMode);
		GameDriver.key(-5);
		GameDriver.frames(3);
		byte activation = PurchaseScreen.itemCounts[0];
		// The count is forced to -100 for a single press and restored at once, so later tests see
		// the stored value again.
		PurchaseScreen.itemCounts[0] = -100;
		GameDriver.num(9);
		PurchaseScreen.itemCounts[0] = activation;
		assertTrue(DialogView.active);
		assertEquals("请到短信商城中购买御剑飞行", dialogText());
		assertFalse(FieldScene.flyMode);
		GameDriver.key(-5);
		GameDriver.frames(3);
	}

	@Test
	public void a8_doorLoadsTheNextSceneAtTheScriptsPoint() throws Exception {
		place(500, 190);
		hold(-4, 40);
		// Holding right for 40 frames from x 500 runs into collision index 9 before x 608.
		assertEquals("stopped by the door", 9, Collision.hitIndex);
		assertTrue(hero().getX() < 608);
		GameDriver.key(-5);
		GameDriver.waitState(11, 5000);
		toField();
		assertEquals(1, GameScreen.stageIndex);
		assertEquals("妖王洞", GameData.title);
		assertEquals(1, Camera.getInstance().mapId);
		assertEquals(64, hero().getX());
		assertEquals(190, hero().getY());
		// Walking left from the cave's arrival point reaches its door, whose FIRE leads back to
		// the village.
		hold(-3, 20);
		GameDriver.key(-5);
		GameDriver.waitState(11, 5000);
		toField();
		assertEquals("back in the village", 0, GameScreen.stageIndex);
		assertEquals("at the east door the script names", 592, hero().getX());
		assertEquals(190, hero().getY());
	}

	@Test
	public void a9_tapWalksTheFewestSteps() throws Exception {
		place(96, 190);
		Camera cam = Camera.getInstance();
		GameDriver.tap(520 - cam.scrollX + cam.offsetX, 280 - cam.scrollY + cam.offsetY);
		// from cell 6,11 to cell 32,17 of 16 px over open ground: 26 + 6 steps, 33 nodes
		assertEquals(33, ((Number) field(PathFinder.class, PathFinder.getInstance(), "pathCount")).intValue());
	}
}
