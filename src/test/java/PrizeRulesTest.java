import static org.junit.Assert.*;

import org.junit.Test;

/** End-of-race prizes of mode 2 (beat them all), paid by the points; the helpers serve the other modes' prize tests too. */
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

	/** From the intro, drives the laps with the rival rows below `ahead` kept in front, the others behind; returns the bonuses. */
	static int race(int ahead) throws Exception {
		press(FIRE);
		assertTrue(waitState(47, 8000));
		return drive(ahead);
	}

	/** Drives on to the finish in steps, each rival put in front of the player or behind it as in race(). */
	static int drive(int ahead) throws Exception {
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

	/** A lost race: the loss jingle, nothing paid, and back to the main menu with no results screen. */
	static void lost(int money) throws Exception {
		assertTrue("loss jingle", waitInt("requestedSound", 5, false));
		assertTrue("main menu", waitState(11, 30000));
		assertEquals("no prize", 0, result(23));
		assertEquals("money, bonuses not paid", money, getInt("money"));
	}

	@Test
	public void modeTwoTenEightAndSixPointsPayTheirPrizesFewerLose() throws Exception {
		toMainMenu();
		set("unlockedModes", 4);
		int[] points = { 10, 8, 6, 0 }, prizes = { 10000, 5000, 2500 };
		for (int i = 0; i < points.length; i++) {
			MenuTest.open(1, 13);
			press(DOWN);
			press(DOWN);
			press(FIRE);
			assertTrue("tracks", waitState(21, 5000));
			press(FIRE);
			raceFromGarage(45000);
			assertEquals(2, ((int[]) get("raceSettings"))[2]);
			int money = getInt("money");
			// points come from wrecks; set here, as driving ten points up would take minutes
			set("beatThemAllPoints", (byte) points[i]);
			int bonuses = race(2);
			if (i < prizes.length)
				settle(money, bonuses, i, prizes[i], 31);
			else
				lost(money);
		}
	}
}
