import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameDriver {
	@Test
	public void bootsThroughLanguageSoundPromptAndTitleToTheMainMenu() throws Exception {
		startGame();
		assertTrue("first run asks for the language", waitState(6, 30000));
		press(FIRE);
		assertTrue("sound prompt", waitState(7, 5000));
		press(FIRE);
		assertTrue("title screen", waitState(9, 10000));
		press(FIRE);
		assertTrue("main menu", waitState(11, 10000));
	}
}
