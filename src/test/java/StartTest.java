import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts on Clock, loads, asks about music and shows the title menu. */
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
		// State 6 is the music prompt; the left soft key (-6) answers it.
		GameDriver.waitState(6, 20000);
	}

	@Test
	public void musicPromptAnswerReachesTheTitleMenu() throws Exception {
		GameDriver.key(-6);
		GameDriver.waitState(8, 5000);
		assertEquals(8, GameScreen.getInstance().getState());
	}
}
