import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** End-of-race prizes: mode 0 pays rankPrizes[rank] for 3rd and 2nd place, mode 2 pays by the points. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrizeRulesTest extends RaceDriver {
	/** Puts a rival at `progress` on the ring, counted from the player's place. */
	static void put(Object o, int progress) throws Exception {
		Object p = car();
		int ring = getInt("segmentCount") * SEG;
		int pos = ((f(p, "segment") * SEG + f(p, "offset") + progress - f(p, "progress")) % ring + ring) % ring;
		setF(o, "segment", pos / SEG);
		setF(o, "offset", pos % SEG);
		setF(o, "progress", progress);
	}

	/** Drives the laps with the rival rows below `ahead` kept in front, the others behind; returns the bonuses. */
	static int race(int ahead) throws Exception {
		press(FIRE);
		assertTrue(waitState(47, 8000));
		int laps = getInt("lapCount");
		for (int i = 0; i < 40 && getInt("currentLap") <= laps; i++) {
			int to = f(car(), "progress") + 60 * SEG;
			for (Object r : (Object[]) get("enemyCars"))
				if (on(r)) put(r, to + (f(r, "carIndex") < ahead ? 2500 : -2500));
			move(60 * SEG);
			sleep(300);
		}
		assertTrue("finished", getInt("currentLap") > laps);
		return getInt("prizeMoney");
	}

	/** Settles the race, checks the prize against the rank rule, and goes through the results to the menu. */
	static void settle(int money, int bonuses, int rank, int prize, int resultsState) throws Exception {
		long end = System.currentTimeMillis() + 15000; // the bonuses as they stand when the race is settled
		for (int b; getInt("screenState") == 47 && System.currentTimeMillis() < end; sleep(20))
			if ((b = getInt("prizeMoney")) != bonuses && getInt("screenState") == 47) bonuses = b;
		assertTrue(waitState(46, 1000) || getInt("screenState") == 2);
		assertEquals("rank line", rank, result(22));
		assertEquals("prize line", prize, result(20));
		assertEquals("total", bonuses + prize, result(23));
		assertEquals("money", money + bonuses + prize, getInt("money"));
		assertTrue("results", waitState(resultsState, 20000));
		assertNotNull("rank text", ((Object[]) get("menuImages"))[1]);
		for (int i = 0, s; i < 60 && (s = getInt("screenState")) != 11; i++)
			if (s == resultsState || s == 35) press(FIRE); else sleep(500);
		assertEquals(11, getInt("screenState"));
	}

	@Test
	public void a_modeZeroThirdAndSecondPlacePayRankPrizes() throws Exception {
		toMainMenu();
		int[] prizes = (int[]) get("rankPrizes");
		for (int rank = 2; rank >= 1; rank--) {
			press(FIRE);
			assertTrue(waitState(48, 45000));
			assertEquals(0, ((int[]) get("raceSettings"))[2]);
			int money = getInt("money");
			int bonuses = race(rank);
			assertEquals("place " + (rank + 1), rank, getInt("playerRank"));
			settle(money, bonuses, rank, prizes[rank], 27);
		}
		assertArrayEquals(new int[] { 5000, 2500, 1000 }, prizes);
	}

	@Test
	public void b_modeTwoEightPointsPayTheSecondPrize() throws Exception {
		toMainMenu();
		set("unlockedModes", 4);
		press(DOWN);
		press(FIRE);
		assertTrue("race modes", waitState(13, 5000));
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertTrue("tracks", waitState(21, 5000));
		press(FIRE);
		raceFromGarage(45000);
		assertEquals(2, ((int[]) get("raceSettings"))[2]);
		int money = getInt("money");
		set("beatThemAllPoints", (byte) 8);
		int bonuses = race(2);
		assertEquals(8, getInt("beatThemAllPoints"));
		settle(money, bonuses, 1, 5000, 31);
	}
}
