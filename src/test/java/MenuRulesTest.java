import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu stack that the menu jobs rest on. */
public class MenuRulesTest extends GameDriver {
	@Test
	public void menuStackRestoresScreenAndCursorAtEachDepth() throws Exception {
		MenuTest.open(1, 13);
		assertEquals("a pushed screen starts on its first entry", 0, getInt("cursor"));
		press(DOWN);
		press(FIRE);
		assertTrue("the duel opens the bet screen", waitState(23, 5000));
		assertEquals(2, getInt("menuStackDepth"));
		assertEquals(0, getInt("cursor"));
		press(DOWN);
		press(DOWN);
		press(SOFT_RIGHT);
		assertTrue("BACK pops to the mode screen", waitState(13, 5000));
		assertEquals("with the mode's cursor", 1, getInt("cursor"));
		assertEquals(1, getInt("menuStackDepth"));
		MenuTest.backToMenu(1);
		assertEquals(0, getInt("menuStackDepth"));
	}
}
