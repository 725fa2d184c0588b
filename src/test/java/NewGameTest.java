/*
 * Starts a new game after the music prompt is answered 否 and checks where it begins. The first tap
 * on 开始游戏 only opens the slot list (state 21). A tap on a slot selects it, and a second tap on the
 * selected slot starts it. Fire then passes state 15, and the loop presses through the intro
 * dialogs until the field is idle. The test checks stage 7, the title, map 0 and the leader at
 * (96, 190).
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The music prompt answered 否 keeps the default stage 7: a new game starts on the prologue field. */
public class NewGameTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
		GameDriver.waitState(6, 20000);
		GameDriver.key(-7);
		GameDriver.waitState(8, 5000);
	}

	@Test
	public void tappedEmptySlotStartsStageSevenAfterNoMusic() throws Exception {
		GameDriver.tap(60, 295);
		GameDriver.waitState(21, 5000);
		GameDriver.frames(3);
		assertEquals("the 开始游戏 tap only opens the slot list", 21, GameScreen.getInstance().getState());
		GameDriver.tap(300, 160);
		assertEquals(1, GameScreen.archiveIndex);
		GameDriver.tap(300, 60);
		assertEquals(0, GameScreen.archiveIndex);
		assertEquals("a first tap selects", 21, GameScreen.getInstance().getState());
		GameDriver.tap(300, 60);
		GameDriver.waitState(15, 5000);
		GameDriver.key(-5);
		GameDriver.waitState(11, 5000);
		// At most 300 rounds; the loop ends only on the field with no dialog and no transition
		// running.
		for (int i = 0; i < 300 && (GameScreen.getInstance().getState() != 19 || DialogView.active || GameFlags.active); i++) {
			if (DialogView.active) {
				GameDriver.key(-5);
			} else {
				GameDriver.frames(1);
			}
		}
		assertEquals(19, GameScreen.getInstance().getState());
		assertEquals(7, GameScreen.stage);
		assertEquals("青石村外", GameData.title);
		assertEquals(0, Camera.getInstance().mapId);
		assertEquals(96, GameData.sprites[FieldScene.partyOrder[0]].getX());
		assertEquals(190, GameData.sprites[FieldScene.partyOrder[0]].getY());
	}
}
