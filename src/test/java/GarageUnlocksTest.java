import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Race setup menus, garage, tuning and the unlocks bought by winnings, in one game run from a fresh profile (money 0,
 * 2 modes, 2 tracks, 3 cars). The methods run in order, each from where the previous one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GarageUnlocksTest extends GameDriver {
	static void key(int... keys) throws Exception {
		for (int k : keys) {
			press(k);
		}
	}

	/** Waits for a menu state and its 11-frame intro, during which some menus ignore keys. */
	static void at(int state) throws Exception {
		assertTrue("state " + state + ", is " + getInt("screenState"), waitState(state, 8000));
		sleep(900);
	}

	/** Moves the cursor (menus restore it on return) down to an entry and selects it. */
	static void choose(int entry) throws Exception {
		for (int i = 0; i < 10 && getInt("cursor") != entry; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** Steps tuning categories; the tuning screen ignores keys for 11 frames after each step. */
	static void category(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(key);
			sleep(900);
		}
	}

	static int[] ints(String field) throws Exception {
		return (int[]) get(field);
	}

	static String label(int i) throws Exception {
		return ((String[]) get("labels"))[i];
	}

	@Test
	public void a1_raceModeMenuSkipsLockedModes() throws Exception {
		toMainMenu();
		choose(1);
		at(13);
		key(DOWN);
		assertEquals(1, getInt("cursor"));
		key(DOWN); // modes 2 and 3 are locked: the cursor wraps over them
		assertEquals(0, getInt("cursor"));
		key(FIRE);
		at(21);
		assertEquals("race mode", 0, ints("raceSettings")[2]);
	}

	@Test
	public void a2_trackMenuSwapsPreviewAndRefusesLockedTracks() throws Exception {
		Object[][] images = (Object[][]) get("images");
		assertNotNull(images[44][0]);
		key(UP); // wraps to track 7, locked
		sleep(900);
		assertEquals(7, getInt("cursor"));
		assertNotNull("preview of the highlighted track", images[51][0]);
		assertNull("the previous preview is dropped", images[44][0]);
		key(FIRE);
		assertEquals("a locked track is not taken", 21, getInt("screenState"));
		key(DOWN, DOWN);
		sleep(900);
		key(FIRE);
		at(15);
		assertEquals("track", 1, ints("raceSettings")[1]);
	}

	@Test
	public void a3_garageChoosesCarAndColourAndKeepsLockedCarsClosed() throws Exception {
		assertEquals("170 KM/H", label(0));
		key(RIGHT, DOWN);
		assertEquals("car", 1, ints("raceSettings")[0]);
		assertEquals("colour", 1, ints("raceSettings")[4]);
		assertEquals("180 KM/H", label(0));
		key(RIGHT, RIGHT);
		assertEquals(3, getInt("cursor"));
		assertEquals("locked car stats are hidden", "????", label(0));
		key(DOWN, FIRE);
		assertEquals("no colour change on a locked car", 0, getInt("selectedSubOption"));
		assertEquals("a locked car is not taken", 15, getInt("screenState"));
		key(LEFT, LEFT);
		assertEquals(1, getInt("cursor"));
		assertEquals("car 1 kept its colour", 1, getInt("selectedSubOption"));
		key(RIGHT, FIRE); // car 2
		at(17);
	}

	@Test
	public void a4_carSubmenuTunesAndTuningOffersOwnedSlotsOnly() throws Exception {
		key(FIRE); // tune
		at(19);
		assertEquals(2, ints("raceSettings")[0]);
		category(RIGHT, 1);
		assertEquals(1, getInt("cursor"));
		category(RIGHT, 1);
		assertEquals("car 2 has no vinyl or rims category", 4, getInt("cursor"));
		key(DOWN);
		assertEquals("engine level 1 is not owned yet", 0, getInt("selectedSubOption"));
		category(LEFT, 1);
		assertEquals(1, getInt("cursor"));
		key(DOWN, DOWN); // body kits 1 and 2 are not owned either
		assertEquals(0, ints("raceSettings")[5]);
		key(SOFT_RIGHT);
		at(17);
		key(SOFT_RIGHT);
		at(15);
		key(LEFT, LEFT, SOFT_RIGHT); // car 0
		at(21);
		key(SOFT_RIGHT);
		at(13);
	}

	@Test
	public void a5_duelBetIsTakenWithoutMoneyAndStakesNothing() throws Exception {
		choose(1);
		at(23);
		assertEquals("duel", 1, ints("raceSettings")[2]);
		assertTrue("random open track", ints("raceSettings")[1] < 2);
		choose(2);
		at(15);
		assertEquals("bet index of 50000", 2, ints("raceSettings")[3]);
		assertEquals("no money check and no stake", 0, getInt("money"));
		key(SOFT_RIGHT);
		at(23);
		key(SOFT_RIGHT);
		at(13);
		key(SOFT_RIGHT);
		at(11);
	}

	@Test
	public void a6_garageOfTheMainMenuLeadsStraightToTuningWithoutRace() throws Exception {
		choose(2);
		at(15);
		key(FIRE);
		at(19);
		key(SOFT_LEFT);
		assertEquals("no race from here", 19, getInt("screenState"));
		key(SOFT_RIGHT);
		at(15);
		key(SOFT_RIGHT);
		at(11);
	}

	@Test
	public void a7_winningsUnlockByThresholdsOnTheUnlocksScreenAndAreSaved() throws Exception {
		// A won duel as the race end leaves it: state 46 reloads the menu, which applies the unlocks.
		set("money", 100000);
		ints("raceSettings")[2] = 1;
		ints("raceResults")[23] = 50000;
		int[] before = ints("unlockedUpgrades").clone();
		set("raceWon", true);
		set("screenState", 46);
		at(29);
		// money >= threshold: modes 0/0/20000/90000, tracks 0/0/5000/60000/120000.., cars 0/0/0/50000/100000/150000..
		assertEquals(4, getInt("unlockedModes"));
		assertEquals(4, getInt("unlockedTracks"));
		assertEquals(5, getInt("unlockedCars"));
		assertEquals(0xC, getInt("newModesMask"));
		assertEquals(0xC, getInt("newTracksMask"));
		assertEquals(0x18, getInt("newCarsMask"));
		int[] results = ints("raceResults");
		assertArrayEquals(new int[] { 2, 2, 2 }, Arrays.copyOfRange(results, 24, 27));
		int[] owned = ints("unlockedUpgrades");
		int[] fresh = ints("newUpgradesMask");
		int bought = 0;
		for (int car = 0; car < 10; car++) {
			bought += Integer.bitCount(owned[car] & ~before[car]);
		}
		assertEquals("parts counted once each", bought, results[27]);
		// a part (engine: bit 17 level 1, bit 18 level 2) is bought once the money reaches its price:
		// car 0 at 5000, car 5 level 2 at 90000 and car 8 at exactly 100000 yes, car 9 at 130000 no
		assertTrue((owned[0] & 1 << 17) != 0 && (fresh[0] & 1 << 17) != 0);
		assertTrue((owned[5] & 1 << 18) != 0);
		assertTrue((owned[8] & 1 << 17) != 0);
		assertEquals(0, owned[9] & 1 << 17);
		assertEquals("owned before, so not new", 0, fresh[0] & 1 << 16);
		key(FIRE);
		at(35);
		byte[] rec = record();
		assertArrayEquals("modes, cars, tracks", new byte[] { 4, 5, 4 }, Arrays.copyOfRange(rec, 4, 7));
		assertEquals(100000, (rec[139] & 255) << 24 | (rec[140] & 255) << 16 | (rec[141] & 255) << 8 | rec[142] & 255);
		assertEquals("new cars mask", 0x18, rec[54]);
		key(FIRE);
		at(11);
	}

	@Test
	public void a8_newUnlocksAreChoosableAndViewingClearsTheirNewMark() throws Exception {
		choose(1);
		at(13);
		key(DOWN, DOWN);
		assertEquals(2, getInt("cursor"));
		sleep(300);
		assertEquals("mode 2 seen, 3 still new", 0x8, getInt("newModesMask"));
		key(FIRE);
		at(21);
		assertEquals(2, ints("raceSettings")[2]);
		key(DOWN, DOWN);
		sleep(900);
		assertEquals("track 2 seen, 3 still new", 0x8, getInt("newTracksMask"));
		key(DOWN, FIRE);
		at(15);
		assertEquals(3, ints("raceSettings")[1]);
		key(RIGHT, RIGHT, RIGHT);
		assertEquals("car 3 is open now", "200 KM/H", label(0));
		key(LEFT);
		assertEquals("car 3 seen, 4 still new", 0x10, getInt("newCarsMask"));
		key(LEFT, LEFT, FIRE);
		at(17);
		assertEquals(0, ints("raceSettings")[0]);
	}

	@Test
	public void a9_boughtTuningShowsInStatsAndIsAppliedToTheRaceCar() throws Exception {
		key(FIRE); // tune
		at(19);
		category(RIGHT, 4);
		key(DOWN); // engine level 1: 5 %, kind 0
		assertEquals("V1 115 HP", label(1));
		assertEquals("10,3 S", label(3));
		category(RIGHT, 1);
		key(DOWN); // level 1: 3 %, kind 1
		category(RIGHT, 1);
		key(DOWN, DOWN); // level 2: 6 %, kind 0
		category(RIGHT, 1);
		key(DOWN); // level 1: 4 %, kind 3
		assertArrayEquals(new int[] { 1, 1, 2, 1 }, Arrays.copyOfRange(ints("raceSettings"), 8, 12));
		key(SOFT_RIGHT);
		at(17);
		key(DOWN, FIRE); // race
		assertTrue(waitState(45, 3000));
		long end = System.currentTimeMillis() + 30000;
		while (getInt("loadingStage") < 12 && System.currentTimeMillis() < end) {
			sleep(50);
		}
		Object car = get("playerCar");
		int[] steer = (int[]) car.getClass().getField("steerTable").get(car);
		int[] gear = (int[]) car.getClass().getField("gearRatios").get(car);
		short[] stats = (short[]) car.getClass().getField("stats").get(car);
		// car 0 base: steer[1] (engine power) 100 << 8 = 25600, gear[1] (170 * 2560 + 18) / 36 = 12089, gear[2] 14507, stats[2] 1800, [4] 100
		assertEquals("percentages of the base, not compounded: 25600 + 1280 + 1536 + 1024", 29440, steer[1]);
		assertEquals(12089 + 362, gear[1]);
		assertEquals(14507 + 435, gear[2]);
		assertEquals("gear 0 untouched", 4267, gear[0]);
		assertEquals(1800 + 40, stats[2]);
		assertEquals(96, stats[4]);
	}
}
