import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First-run language, the saved record, the pack reader, and leaving the game from a race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends GameDriver {
	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Asphalt2", true);
		byte[] r = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		rs.closeRecordStore();
		return r;
	}

	@Test
	public void a_firstRunAsksTheLanguageAppliesItAtOnceAndSavesIt() throws Exception {
		startGame();
		assertTrue("first run", waitState(6, 30000));
		assertNull(record());
		press(DOWN);
		assertEquals(1, getInt("languageIdx"));
		assertEquals("/TEXT_DE.pak", get("textPackName"));
		press(DOWN);
		press(UP);
		assertEquals("applied at once", 1, getInt("languageIdx"));
		press(FIRE);
		assertTrue(waitState(7, 5000));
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
			arrays[i / 10][i % 10] = saved[i / 10][i % 10] = 0x81020304 * (i / 10 + 1) + (i << 8 * (i / 10));
		}
		// bytes 0-6, upgrades, three masks, new upgrades, best laps, money, flag
		ByteBuffer expected = ByteBuffer.allocate(144).put(new byte[] { 3, 0, 2, 0, 3, 7, 5 });
		for (int i = 0; i < 34; i++) {
			expected.putInt(i < 10 ? saved[0][i] : i < 13 ? (Integer) values[i - 3] : i < 33 ? saved[(i - 3) / 10][(i - 3) % 10] : 0xFEDCBA98);
		}
		expected.put((byte) 1);
		for (int i = 0; i < names.length; i++) {
			set(names[i], values[i]);
		}
		assertTrue((Boolean) call("saveProfile", true));
		byte[] r = record();
		assertArrayEquals(expected.array(), r);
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
		assertEquals("/TEXT_FR.pak", get("textPackName"));
		// once the unlock-all cheat is on, nothing is saved or loaded
		set("cheatUnlocked", true);
		set("money", 5);
		assertFalse((Boolean) call("saveProfile", true));
		assertArrayEquals(r, record());
		assertFalse((Boolean) call("saveProfile", false));
		assertEquals(5, getInt("money"));
		set("cheatUnlocked", false);
		// a language index of 5 or more reads as 0
		r[0] = 7;
		RecordStore rs = RecordStore.openRecordStore("Asphalt2", false);
		rs.setRecord(1, r, 0, r.length);
		rs.closeRecordStore();
		assertTrue((Boolean) call("saveProfile", false));
		assertEquals("/TEXT_EN.pak", get("textPackName"));
		set("money", 0);
		set("unlockedCars", 3);
	}

	@Test
	public void d_packSeeksForwardAndBackAndReusesOnlyTheSameReference() throws Exception {
		byte[] file = Files.readAllBytes(Paths.get("target/classes/SPRITE.pak"));
		int count = file[0] & 255 | (file[1] & 255) << 8, header = 2 + 4 * count;
		String path = "/SPRITE.pak";
		assertTrue((Boolean) call("openPack", path));
		assertEquals(count, getInt("packEntryCount"));
		assertEquals(header, getInt("packPosition"));
		for (int entry : new int[] { 5, 9, 2, 2, 0, 7 }) {
			Object before = get("packStream");
			int position = getInt("packPosition");
			call("seekPack", entry);
			int start = header + ((int[]) get("packOffsets"))[entry];
			assertEquals(start, getInt("packPosition"));
			assertEquals("reopened only to go back", start < position, before != get("packStream"));
			byte[] data = new byte[16];
			call("packRead2", data, 16);
			assertArrayEquals("entry " + entry, Arrays.copyOfRange(file, start, start + 16), data);
		}
		int position = getInt("packPosition");
		Object stream = get("packStream");
		call("seekPack", count);
		call("seekPack", -1);
		assertEquals(position, getInt("packPosition"));
		assertTrue((Boolean) call("openPack", path));
		assertSame("same String: kept", stream, get("packStream"));
		assertEquals(position, getInt("packPosition"));
		assertTrue((Boolean) call("openPack", new String(path)));
		assertNotSame("equal String: reopened", stream, get("packStream"));
		assertEquals(header, getInt("packPosition"));
		call("closeResourceStream");
		assertEquals(-1, getInt("packPosition"));
		assertNull(get("packStream"));
	}

	@Test
	public void e_exitGameFromThePauseMenuEndsTheLoop() throws Exception {
		toMainMenu();
		while (getInt("cursor") != 0) {
			press(UP);
		}
		press(FIRE);
		PursuitPauseTest.toRace();
		press(SOFT_RIGHT);
		assertTrue(waitState(49, 2000));
		PursuitPauseTest.pick(4);
		assertTrue(waitState(50, 1000));
		press(DOWN);
		press(FIRE);
		assertTrue("yes: game over", waitState(-1, 1000));
		int paints = getInt("paintCount");
		sleep(500);
		assertEquals(paints, getInt("paintCount"));
	}
}
