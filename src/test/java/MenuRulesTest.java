import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu stack and the profile record that the menu jobs rest on. */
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

	static final String[] INTS = { "languageIdx", "soundVolume", "unlockedModes", "unlockedCars", "unlockedTracks",
			"newModesMask", "newCarsMask", "newTracksMask", "money" };
	static final String[] FLAGS = { "metricUnits", "vibrateEnabled", "raceRunning" };
	static final String[] TABLES = { "unlockedUpgrades", "newUpgradesMask", "bestLaps" };

	/** Gives every saved field a value of its own (all four bytes of each int differ), or clears them all. */
	static void fill(int seed) throws Exception {
		int[] small = { 3, 2, 3, 7, 5 };
		for (int i = 0; i < INTS.length; i++) {
			set(INTS[i], seed == 0 ? 0 : i < small.length ? small[i] : 0x81020304 + i * 0x01010101);
		}
		for (String flag : FLAGS) {
			set(flag, seed != 0 && !flag.equals("metricUnits"));
		}
		for (int t = 0; t < TABLES.length; t++) {
			int[] table = (int[]) get(TABLES[t]);
			for (int i = 0; i < 10; i++) {
				table[i] = seed == 0 ? 0 : 0x8899AABB + t * 0x10203040 + i * 0x01000101;
			}
		}
	}

	static String snapshot() throws Exception {
		StringBuilder s = new StringBuilder();
		for (String f : INTS) {
			s.append(f).append('=').append(getInt(f)).append(' ');
		}
		for (String f : FLAGS) {
			s.append(f).append('=').append(get(f)).append(' ');
		}
		for (String f : TABLES) {
			s.append(f).append('=').append(java.util.Arrays.toString((int[]) get(f))).append(' ');
		}
		return s.toString();
	}

	@Test
	public void profileRecordWritesAndReadsEveryFieldInItsOwnSlot() throws Exception {
		toMainMenu();
		fill(1);
		String saved = snapshot();
		assertTrue("save", (Boolean) call("saveProfile", true));
		fill(0);
		assertTrue("load", (Boolean) call("saveProfile", false));
		assertEquals(saved, snapshot());
		assertEquals("the language read back selects its text pack", "/TEXT_FR.pak", get("textPackName"));

		// an unknown language in the record falls back to the first one
		set("languageIdx", 9);
		assertTrue((Boolean) call("saveProfile", true));
		assertTrue((Boolean) call("saveProfile", false));
		assertEquals(0, getInt("languageIdx"));
		assertEquals("/TEXT_EN.pak", get("textPackName"));

		// once the unlock-all cheat is on, the record is neither written nor read
		set("cheatUnlocked", true);
		set("money", 5);
		assertFalse((Boolean) call("saveProfile", true));
		assertFalse((Boolean) call("saveProfile", false));
		assertEquals(5, getInt("money"));
		set("cheatUnlocked", false);
		assertTrue((Boolean) call("saveProfile", false));
		assertEquals(0x81020304 + 8 * 0x01010101, getInt("money"));
	}
}
