/*
 * Checks two menu rules against the running game through GameDriver's reflection helpers: BACK
 * pops the menu stack back to the previous screen with that screen's cursor, and createTextImage
 * draws every line of a text and draws characters beyond a font's char map as spaces. The image
 * test runs its calls on the display's thread through callSerially, passes the images or any
 * throwable back in a shared array, and polls that array from the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The menu stack that the menu jobs rest on. */
public class MenuRulesTest extends GameDriver {
	@Test
	public void menuStackRestoresScreenAndCursorAtEachDepth() throws Exception {
		// Opening the mode screen (state 13) pushes the first level, so the bet screen below is
		// depth 2.
		MenuTest.open(1, 13);
		assertEquals("a pushed screen starts on its first entry", 0, getInt("cursor"));
		press(DOWN);
		press(FIRE);
		assertTrue("the duel opens the bet screen", waitState(23, 5000));
		assertEquals(2, getInt("menuStackDepth"));
		assertEquals(0, getInt("cursor"));
		// Two DOWNs move the bet screen's cursor, so a cursor of 1 after BACK can only be the one
		// kept for the mode screen.
		press(DOWN);
		press(DOWN);
		press(SOFT_RIGHT);
		assertTrue("BACK pops to the mode screen", waitState(13, 5000));
		assertEquals("with the mode's cursor", 1, getInt("cursor"));
		assertEquals(1, getInt("menuStackDepth"));
		MenuTest.backToMenu(1);
		assertEquals(0, getInt("menuStackDepth"));
	}

	/**
	 * Counts the pixels whose alpha byte is non-zero, as a measure of how much text an image
	 * holds.
	 */
	static int opaque(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int n = 0;
		for (int pixel : rgb) {
			n += pixel >>> 24 != 0 ? 1 : 0;
		}
		return n;
	}

	/** The menus' text images, made on the display's thread as the game's paint makes them, on the main menu (no padding). */
	@Test
	public void textImagesHoldEveryLineAndDrawCodesPastTheFontMapAsSpaces() throws Exception {
		toMainMenu();
		// Slots 0 to 3 take the four images, slot 4 any throwable caught on the display thread.
		final Object[] images = new Object[5];
		Display.getDisplay(MenuTest.midlet()).callSerially(() -> {
			short[][] maps = null;
			short[] map = null;
			try {
				images[0] = call("createTextImage", "AB", 0, 20);
				images[1] = call("createTextImage", "AB\nAB\nAB", 0, 20);
				// a font whose map ends before the accented letters
				maps = (short[][]) get("charMaps");
				map = maps[0];
				// With 128 entries the map ends before the accented letter, whose code is 233.
				maps[0] = Arrays.copyOf(map, 128);
				images[2] = call("createTextImage", "A B", 0, 20);
				images[3] = call("createTextImage", "A\u00e9B\nA\u00e9B", 0, 20);
			} catch (Throwable e) {
				images[4] = e;
			}
			// Puts the full map back even when a call threw, so later drawing uses the whole font.
			if (maps != null) {
				maps[0] = map;
			}
		});
		long end = System.currentTimeMillis() + 5000;
		// Slot 3 is filled last, so once it is set all four images exist.
		while (images[3] == null && images[4] == null && System.currentTimeMillis() < end) {
			sleep(20);
		}
		assertEquals(null, images[4]);
		// Three identical lines must hold exactly three times the opaque pixels of one line.
		assertEquals("all three lines drawn in full", 3 * opaque((Image) images[0]), opaque((Image) images[1]));
		// "A B" and the accented text match in width only if the letter past the map takes a
		// space's width.
		assertEquals("the accented letter is as wide as a space", ((Image) images[2]).getWidth(),
				((Image) images[3]).getWidth());
	}
}
