import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Prize rule of mode 1: a duel (2 laps) won pays the bet, which replaces the bonuses collected on the way; a lost one pays nothing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelPrizeTest extends RaceDriver {
	/** From the main menu to a duel for 20000, then through lap 1 until the rival comes on in lap 2; UP is held. */
	static Object duelToLapTwo() throws Exception {
		toMainMenu();
		press(DOWN);
		press(FIRE);
		assertTrue("race modes", waitState(13, 5000));
		press(DOWN);
		press(FIRE);
		assertTrue("bet", waitState(23, 5000));
		press(DOWN);
		press(FIRE);
		raceFromGarage(40000);
		int[] settings = (int[]) get("raceSettings");
		assertEquals(1, settings[2]);
		assertEquals("bet 20000", 1, settings[3]);
		assertEquals("duel laps", 2, getInt("lapCount"));
		press(FIRE);
		assertTrue(waitState(47, 8000));
		key(true, UP);
		driveTo(199);
		setF(car(), "speed", 11000);
		assertTrue(waitInt("currentLap", 2, true));
		Object rival = at("enemyCars", 0);
		long end = System.currentTimeMillis() + 4000;
		while (!on(rival) && System.currentTimeMillis() < end)
			sleep(30);
		assertTrue("the duel rival comes on in lap 2", on(rival));
		return rival;
	}

	@Test
	public void a_wonDuelPaysTheBetInsteadOfTheBonuses() throws Exception {
		toMainMenu();
		int money = getInt("money");
		pass(duelToLapTwo(), 800);
		assertEquals(0, getInt("playerRank"));
		driveTo(199);
		assertTrue("finish", waitInt("currentLap", 3, true));
		assertEquals(0, getInt("playerRank"));
		for (int i = 0; i < 160 && f(car(), "speed") > 0; i++)
			sleep(50);
		key(false, UP);
		int bonuses = getInt("prizeMoney");
		assertTrue("bonuses collected", bonuses > 0);
		assertTrue(waitState(46, 12000) || getInt("screenState") == 2);
		assertEquals("bet, not bonuses " + bonuses, 20000, result(23));
		assertEquals(money + 20000, getInt("money"));
		assertTrue("duel results", waitState(29, 15000));
		for (int i = 0, s; i < 60 && (s = getInt("screenState")) != 11; i++)
			if (s == 29 || s == 35) press(FIRE); else sleep(500);
	}

	@Test
	public void b_lostDuelPaysNeitherTheBetNorTheBonuses() throws Exception {
		toMainMenu();
		int money = getInt("money");
		duelToLapTwo();
		key(false, UP);
		PrizeRulesTest.drive(1); // the rival kept in front to the line
		assertEquals("second", 1, getInt("playerRank"));
		assertTrue("bonuses collected", getInt("prizeMoney") > 0);
		PrizeRulesTest.lost(money);
	}
}
