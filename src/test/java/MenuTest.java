/*
 * Drives the main menu of the running game and the screens it opens: cursor wrap, options, help
 * pages, about, the more-games screen, digit cheat codes and the exit dialog. open and backToMenu
 * are shared with other test classes to enter and leave menu entries. Name order matters because
 * the y test changes money and unlocks for the session and the z test ends the MIDlet, so both
 * must run after the rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The main menu and the screens it opens; the tests run in name order and each ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
	/**
	 * Goes through the canvas's class loader, the one that loaded the game's classes.
	 */
	static Class<?> splashClass() throws Exception {
		return canvas.getClass().getClassLoader().loadClass("SplashScreen");
	}

	/**
	 * The running MIDlet, read from the game's static field; used for Display lookups and the
	 * emulator context check.
	 */
	static MIDlet midlet() throws Exception {
		return (MIDlet) canvas.getClass().getClassLoader().loadClass("GloftASP2").getField("instance").get(null);
	}

	/** Moves the main-menu cursor to an entry and selects it; answers the state the entry opens. */
	static void open(int entry, int state) throws Exception {
		toMainMenu();
		// At most 8 presses, one per main-menu entry; if the cursor never reaches the entry, FIRE
		// selects another one and the state assertion fails.
		for (int i = 0; i < 8 && getInt("cursor") != entry; i++) {
			press(DOWN);
		}
		press(FIRE);
		assertTrue("entry " + entry + " opens state " + state, waitState(state, 10000));
	}

	static void backToMenu(int entry) throws Exception {
		press(SOFT_RIGHT);
		assertTrue("back on the main menu", waitState(11, 10000));
		assertEquals("cursor back on the entry", entry, getInt("cursor"));
	}

	/**
	 * Each character is sent as its own key code, so '7' is code 55, MIDP's KEY_NUM7.
	 */
	static void digits(String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			press(c);
		}
	}

	@Test
	public void a_mainMenuUpDownWrapAndEntriesOpenAndLeave() throws Exception {
		toMainMenu();
		assertEquals(0, getInt("cursor"));
		press(UP);
		// The main menu has 8 entries, 0 to 7.
		assertEquals("UP wraps to the last entry", 7, getInt("cursor"));
		press(DOWN);
		assertEquals("DOWN wraps to the first entry", 0, getInt("cursor"));
		open(1, 13);
		backToMenu(1);
		open(2, 15);
		backToMenu(2);
	}

	@Test
	public void b_optionsChangeEachValueAndBackSavesThem() throws Exception {
		open(4, 25);
		// The starting values are kept so the checks hold whatever an earlier save stored.
		boolean metric = (Boolean) get("metricUnits"), vibration = (Boolean) get("vibrateEnabled");
		int volume = getInt("soundVolume");
		// RIGHT changes the value of the current row and DOWN moves on: units, volume, vibration,
		// then language.
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(DOWN);
		// The language change replaces this array, so the loop waits for a different object.
		Object images = get("menuImages");
		press(RIGHT);
		for (int i = 0; i < 100 && get("menuImages") == images; i++) {
			sleep(20);
		}
		assertNotSame("a new language renders the option screen anew", images, get("menuImages"));
		assertEquals(!metric, get("metricUnits"));
		// Volume cycles through 4 levels, so 3 goes back to 0.
		assertEquals((volume + 1) % 4, getInt("soundVolume"));
		assertEquals(!vibration, get("vibrateEnabled"));
		assertEquals(1, getInt("languageIdx"));
		assertEquals("/TEXT_DE.pak", get("textPackName"));
		backToMenu(4);
		// the record written on BACK brings the options back
		set("metricUnits", metric);
		set("soundVolume", volume);
		set("vibrateEnabled", vibration);
		set("languageIdx", 0);
		// The fields were just reset to their old values, so the changed values seen after this
		// load can only come from the stored record.
		assertTrue((Boolean) call("saveProfile", false));
		assertEquals(!metric, get("metricUnits"));
		assertEquals((volume + 1) % 4, getInt("soundVolume"));
		assertEquals(!vibration, get("vibrateEnabled"));
		assertEquals(1, getInt("languageIdx"));
	}

	@Test
	public void c_helpPagesLeftRightAndBackReloadsTheMenu() throws Exception {
		open(5, 39);
		press(LEFT);
		assertEquals("no page before the first", 0, getInt("cursor"));
		// Pages run 0 to 8; nine RIGHTs reach 8 and the ninth stays there, hence Math.min.
		for (int page = 1; page <= 9; page++) {
			press(RIGHT);
			assertEquals(Math.min(page, 8), getInt("cursor"));
		}
		press(LEFT);
		assertEquals(7, getInt("cursor"));
		backToMenu(5);
	}

	@Test
	public void d_aboutScrollsAndShowsTheVersion() throws Exception {
		open(6, 41);
		boolean version = false;
		for (String line : (String[]) get("labels")) {
			version |= line != null && line.endsWith(" 1.0.0");
		}
		assertTrue("MIDlet-Version shown", version);
		// trackInfo[0] holds the credits' vertical position; a smaller value a second later means
		// they moved up.
		int y = ((int[]) get("trackInfo"))[0];
		sleep(1000);
		assertTrue("the credits scroll up", ((int[]) get("trackInfo"))[0] < y);
		backToMenu(6);
	}

	@Test
	public void e_moreGamesBrowseOpenAndBack() throws Exception {
		final List<String> requests = new Vector<String>();
		// The listener keeps the text of each emulator message, which is where the platform
		// request shows up.
		Message.addListener((level, title, text, e) -> requests.add(text));
		Field badge = splashClass().getField("recordStoreState");
		toMainMenu();
		assertEquals("the menu shows the new badge before the first visit", 1, badge.getInt(null));
		open(3, 53);
		Object splash = get("splashScreen");
		long end = System.currentTimeMillis() + 10000;
		// The badge is read only after the splash screen reports itself initialized.
		while (!splash.getClass().getField("initialized").getBoolean(splash) && System.currentTimeMillis() < end) {
			sleep(50);
		}
		assertEquals("the visit records itself: no badge from now on", 0, badge.getInt(null));
		Field selected = splash.getClass().getField("selectedIndex");
		press(LEFT);
		// Two RIGHTs then go 4, 0, 1, so the list has five entries.
		assertEquals("LEFT wraps to the operator link", 4, selected.getInt(splash));
		press(RIGHT);
		press(RIGHT);
		assertEquals(1, selected.getInt(splash));
		press(FIRE);
		end = System.currentTimeMillis() + 3000;
		while (requests.isEmpty() && System.currentTimeMillis() < end) {
			sleep(50);
		}
		assertTrue("platformRequest made for the entry's URL " + requests,
				requests.size() == 1 && requests.get(0).endsWith("http://localhost:8080/games/BRAR"));
		assertEquals("still on the screen after the request", 53, getInt("screenState"));
		backToMenu(3);
	}

	@Test
	public void y_cheatCodesMoneyBagThenUnlockAll() throws Exception {
		toMainMenu();
		int money = getInt("money");
		// "73913" adds 10000; "73911" sets money to 10000000 and opens all cars, tracks and modes.
		digits("73913");
		assertEquals(money + 10000, getInt("money"));
		digits("73911");
		assertTrue((Boolean) get("cheatUnlocked"));
		assertEquals(10000000, getInt("money"));
		assertEquals(10, getInt("unlockedCars"));
		assertEquals(8, getInt("unlockedTracks"));
		assertEquals(4, getInt("unlockedModes"));
		// With cheatUnlocked set, saveProfile(true) returns false.
		assertFalse("unlock-all is for the session only: nothing is saved", (Boolean) call("saveProfile", true));
		assertEquals(11, getInt("screenState"));
	}

	@Test
	public void z_exitNoReturnsYesEndsTheGame() throws Exception {
		open(7, 42);
		press(FIRE);
		assertTrue("No (the default) goes back", waitState(11, 5000));
		// Leaving by No keeps the cursor on the exit entry, so FIRE reopens the dialog.
		assertEquals(7, getInt("cursor"));
		press(FIRE);
		assertTrue(waitState(42, 5000));
		// DOWN moves to Yes; screenState -1 marks the game as stopped.
		press(DOWN);
		press(FIRE);
		assertEquals(-1, getInt("screenState"));
		// the run loop ends and calls destroyApp, which hands the MIDlet back to the emulator
		MIDlet midlet = midlet();
		long end = System.currentTimeMillis() + 5000;
		// Polls until the emulator drops the MIDlet's context.
		while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
			sleep(50);
		}
		assertTrue("destroyApp notified the emulator", MIDletBridge.getMIDletContext(midlet) == null);
	}
}
