/*
 * Checks the saved profile record through the running game: the first-run language screen and its
 * save, the skipping of that screen once a record exists, and a byte-for-byte round trip of every
 * saved field. The tests run in name order and share one record, so b relies on the language that
 * a saved.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First-run language and the saved record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends GameDriver {
	@Test
	public void a_firstRunAsksTheLanguageAppliesItAtOnceAndSavesIt() throws Exception {
		startGame();
		// State 6 is the language screen, and no record exists yet on a first run.
		assertTrue("first run", waitState(6, 30000));
		assertNull(record());
		// Each move applies the language at once; index 1 selects the German text pack.
		press(DOWN);
		assertEquals(1, getInt("languageIdx"));
		assertEquals("/TEXT_DE.pak", get("textPackName"));
		press(DOWN);
		press(UP);
		assertEquals("applied at once", 1, getInt("languageIdx"));
		press(FIRE);
		assertTrue(waitState(7, 5000));
		// Byte 0 of the record holds the language index.
		assertEquals(1, record()[0]);
	}

	@Test
	public void b_withASavedRecordTheLanguageScreenIsSkipped() throws Exception {
		toMainMenu();
		set("languageIdx", 0);
		// as a new process would: the flag starts false, the boot at state 0
		set("noSavedData", false);
		set("screenState", 0);
		// the language screen would wait for a key: reaching the sound prompt means it was skipped
		assertTrue(waitState(7, 30000));
		// Index 1 is the value test a wrote to the record.
		assertEquals("read back", 1, getInt("languageIdx"));
		toMainMenu();
	}

	@Test
	public void c_everyFieldOfTheRecordIsReadBackAsWritten() throws Exception {
		String[] names = { "languageIdx", "metricUnits", "soundVolume", "vibrateEnabled", "unlockedModes", "unlockedCars",
				"unlockedTracks", "newModesMask", "newCarsMask", "newTracksMask", "money", "raceRunning" };
		Object[] values = { 3, false, 2, false, 3, 7, 5, 0x8000000B, 0x12345678, 0x0A0B0C0D, 0xFEDCBA98, true };
		Object[] others = { 0, true, 0, true, 2, 3, 2, 0, 0, 0, 0, false };
		int[][] arrays = { (int[]) get("unlockedUpgrades"), (int[]) get("newUpgradesMask"), (int[]) get("bestLaps") };
		int[][] saved = new int[3][10];
		for (int i = 0; i < 30; i++) {
			// Three arrays of ten ints are filled in place and mirrored into saved; for i = 3 the
			// value is 0x81020304 + 3 = 0x81020307, while the second and third arrays multiply by
			// 2 and 3, wrapping on int overflow, and shift i by 8 and 16 bits.
			arrays[i / 10][i % 10] = saved[i / 10][i % 10] = 0x81020304 * (i / 10 + 1) + (i << 8 * (i / 10));
		}
		// bytes 0-6, upgrades, three masks, new upgrades, best laps, money, flag
		ByteBuffer expected = ByteBuffer.allocate(144).put(new byte[] { 3, 0, 2, 0, 3, 7, 5 });
		for (int i = 0; i < 34; i++) {
			// Big-endian ints follow the seven bytes: i 0-9 are upgrades, 10-12 are values[7..9],
			// 13-32 map to saved[1] and saved[2] (i = 13 gives saved[1][0], i = 23 gives
			// saved[2][0]), and 33 is money; with the flag byte that makes 7 + 136 + 1 = 144.
			expected.putInt(i < 10 ? saved[0][i] : i < 13 ? (Integer) values[i - 3] : i < 33 ? saved[(i - 3) / 10][(i - 3) % 10] : 0xFEDCBA98);
		}
		expected.put((byte) 1);
		for (int i = 0; i < names.length; i++) {
			set(names[i], values[i]);
		}
		// saveProfile(true) writes the record and saveProfile(false) reads it back.
		assertTrue((Boolean) call("saveProfile", true));
		byte[] r = record();
		assertArrayEquals(expected.array(), r);
		// Every field gets a different value, so the load must restore each one.
		for (int i = 0; i < names.length; i++) {
			set(names[i], others[i]);
		}
		for (int[] a : arrays) {
			Arrays.fill(a, 0);
		}
		assertTrue((Boolean) call("saveProfile", false));
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], values[i], get(names[i]));
		}
		assertArrayEquals(saved, arrays);
		// Loading index 3 also selects its text pack.
		assertEquals("/TEXT_FR.pak", get("textPackName"));
		// once the unlock-all cheat is on, nothing is saved or loaded
		set("cheatUnlocked", true);
		set("money", 5);
		assertFalse((Boolean) call("saveProfile", true));
		// The record keeps the bytes written before the cheat.
		assertArrayEquals(r, record());
		assertFalse((Boolean) call("saveProfile", false));
		assertEquals(5, getInt("money"));
		set("cheatUnlocked", false);
		// a language index of 5 or more reads as 0
		r[0] = 7;
		// Writes the altered bytes straight into record 1, then closes the store so the load
		// reopens it.
		RecordStore rs = store();
		rs.setRecord(1, r, 0, r.length);
		rs.closeRecordStore();
		assertTrue((Boolean) call("saveProfile", false));
		assertEquals("/TEXT_EN.pak", get("textPackName"));
		set("money", 0);
		set("unlockedCars", 3);
	}
}
