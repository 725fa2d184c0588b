import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The music: the prompt's 否 turns it off, and the track follows the title, the field and a
 * battle (MediaStore through javax.microedition.media; the test host has
 * no sound device, so the game must carry on silently).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
	@BeforeClass
	public static void start() throws Exception {
		// No key is pressed here; test a answers the music prompt, and name order runs it before
		// b.
		GameDriver.start();
		GameDriver.waitState(6, 20000);
	}

	private static int state() {
		return GameScreen.getInstance().getState();
	}

	/** The track MediaStore has loaded and plays now (a battle's track is not the one to return to). */
	private static int playing() throws Exception {
		java.lang.reflect.Field f = MediaStore.class.getDeclaredField("playing");
		f.setAccessible(true);
		// This is an instance field of the game's MediaStore, unlike PurchaseScreen's static
		// state.
		return f.getInt(GameScreen.getMediaStore());
	}

	/** A quick press of a key (released before the next frame, so it never repeats). */
	private static void press(int keyCode) throws Exception {
		Clock clock = Clock.getInstance(Clock.midlet);
		clock.keyPressed(keyCode);
		clock.keyReleased(keyCode);
		GameDriver.frames(2);
	}

	@Test
	public void a_answerNoToTheMusicPromptMutesIt() throws Exception {
		MediaStore music = GameScreen.getMediaStore();
		press(-7);
		GameDriver.waitState(8, 5000);
		// After 否, volume 1 is 0, yet track 3 is still selected.
		assertEquals(0, music.getVolume(1));
		assertEquals(3, music.getTrack());
	}

	@Test
	public void b_theFieldAndABattleChangeTheTrack() throws Exception {
		MediaStore music = GameScreen.getMediaStore();
		for (int i = 0; i < 300 && state() != 19; i++) {
			GameDriver.frames(3);
			int s = state();
			if (s == 8 || s == 21 || s == 15 || DialogView.active) {
				press(-5);
			}
		}
		for (int i = 0; i < 40 && DialogView.active; i++) {
			press(-5);
		}
		GameDriver.waitState(19, 5000);
		assertEquals(2, music.getTrack());
		assertEquals(2, playing());
		// set-up: the village monster stands where the leader is; its touch starts a battle
		Sprite leader = GameData.sprites[FieldScene.partyOrder[0]];
		for (int i = 0; i < GameData.sprites.length; i++) {
			if (GameData.sprites[i] instanceof Monster) {
				Monster m = (Monster) GameData.sprites[i];
				// The spawn point is moved along with the monster, so it stays on the leader until
				// the touch starts the battle.
				m.mode = 0;
				m.setActive(true);
				m.setVisible(true);
				m.setPosition(leader.getX(), leader.getY());
				m.setSpawn(leader.getX(), leader.getY());
				break;
			}
		}
		GameDriver.waitState(10, 3000);
		for (int i = 0; i < 400 && PlayerInfo.currentState != 1; i++) {
			GameDriver.frames(1);
		}
		// During the battle, track 1 plays while getTrack stays 2, the field track to return to.
		assertEquals(1, playing());
		assertEquals(2, music.getTrack());
		for (int i = 0; i < 600 && state() != 19; i++) {
			// && binds tighter than ||, so the first term is "battle state 1 with no dialog".
			if (PlayerInfo.currentState == 1 && !DialogView.active || PlayerInfo.currentState == 2 || PlayerInfo.currentState == 0 || DialogView.active) {
				press(-5);
			}
			GameDriver.frames(2);
		}
		for (int i = 0; i < 100 && GameFlags.active; i++) {
			GameDriver.frames(1);
		}
		assertEquals(19, state());
		assertEquals(2, playing());
	}
}
