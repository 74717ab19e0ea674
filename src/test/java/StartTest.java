import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameDriver {
	/** The sound prompt starts on its second entry, "no", which mutes; "yes" turns sound on at level 1 unless a level is set. */
	@Test
	public void bootsToTheMainMenuAndTheSoundPromptSetsTheVolume() throws Exception {
		startGame();
		assertTrue("first run asks for the language", waitState(6, 30000));
		press(FIRE);
		assertTrue("sound prompt", waitState(7, 5000));
		assertEquals("sound on before the answer", 1, getInt("soundVolume"));
		press(FIRE);
		assertTrue("title screen", waitState(9, 10000));
		assertEquals("no: muted", 0, getInt("soundVolume"));
		press(FIRE);
		assertTrue("main menu", waitState(11, 10000));
		for (int level : new int[] { 0, 2 }) {
			// the volume set in the options (BACK saves it) is read back at the next start
			MenuTest.open(4, 25);
			press(DOWN);
			for (int i = 0; i < 4 && getInt("soundVolume") != level; i++) {
				press(RIGHT);
			}
			MenuTest.backToMenu(4);
			set("noSavedData", false);
			set("screenState", 0);
			assertTrue(waitState(7, 30000));
			assertEquals(level, getInt("soundVolume"));
			press(UP);
			press(FIRE);
			assertTrue(waitState(9, 10000));
			assertEquals("yes", level == 0 ? 1 : level, getInt("soundVolume"));
			toMainMenu();
		}
	}
}
