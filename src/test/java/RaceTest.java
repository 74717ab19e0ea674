import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One quick race from the main menu: loading, intro, driving, rivals, traffic, laps, prize and results. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends RaceDriver {
	static int bonuses;

	@Test
	public void a_quickRaceIsModeZeroWithAnUnlockedCarAndTrack() throws Exception {
		toMainMenu();
		press(FIRE);
		assertTrue(waitState(45, 5000));
		int[] settings = (int[]) get("raceSettings");
		assertTrue((Boolean) get("quickRace") && settings[2] == 0);
		assertTrue(settings[0] < getInt("unlockedCars") && settings[1] < getInt("unlockedTracks"));
	}

	@Test
	public void b_loadingRunsItsStagesToTheIntro() throws Exception {
		assertTrue(waitState(48, 40000));
		assertEquals(24, getInt("loadingStage"));
		assertEquals("track ring", 200, getInt("segmentCount"));
		assertEquals(3, getInt("lapCount"));
		Object r0 = at("enemyCars", 0), r1 = at("enemyCars", 1);
		assertTrue("rivals on the grid", on(r0) && on(r1));
		assertTrue("in rank order", (f(r0, "progress") > f(r1, "progress")) == (f(r0, "carIndex") < f(r1, "carIndex")));
	}

	@Test
	public void c_introWaitsForAKeyThenCountsDown() throws Exception {
		sleep(1500);
		assertEquals(48, getInt("screenState"));
		press(FIRE);
		sleep(3000);
		assertEquals("counting down", 48, getInt("screenState"));
		assertEquals("held on the line", 0, f(car(), "progress"));
		assertTrue(waitState(47, 5000));
		assertEquals("no bonus in the intro", 0, getInt("prizeMoney"));
		assertEquals("nitro kept", 2, getInt("boostCount"));
	}

	@Test
	public void d_upDownLeftRightAndNitro() throws Exception {
		Object p = car();
		hold(UP, 2500);
		int fast = f(p, "speed");
		assertTrue("accelerates", fast > 1000);
		hold(DOWN, 600);
		assertTrue("brakes", f(p, "speed") < fast - 500);
		key(true, UP);
		int s0 = f(p, "speed");
		sleep(1000);
		int plain = f(p, "speed") - s0;
		key(true, FIRE);
		s0 = f(p, "speed");
		sleep(1000);
		key(false, FIRE);
		assertEquals("one nitro used", 1, getInt("boostCount"));
		assertTrue("nitro", f(p, "speed") - s0 > plain * 3 / 2);
		int lat = f(p, "lateral");
		hold(LEFT, 1000);
		assertTrue("left", f(p, "lateral") < lat - 30);
		lat = f(p, "lateral");
		hold(RIGHT, 1000);
		assertTrue("right", f(p, "lateral") > lat + 30);
	}

	@Test
	public void e_rankFollowsTheRivalsPassed() throws Exception {
		Object r0 = at("enemyCars", 0), r1 = at("enemyCars", 1);
		assertTrue("rivals drive", f(r0, "speed") > 0 && f(r1, "speed") > 0);
		assertEquals(2, getInt("playerRank"));
		assertEquals("HUD", 2, getInt("shownRank"));
		Object tail = f(r0, "progress") < f(r1, "progress") ? r0 : r1, lead = tail == r0 ? r1 : r0;
		pass(tail, 800);
		assertTrue(f(lead, "progress") > f(car(), "progress"));
		assertEquals(1, getInt("playerRank"));
		pass(lead, 800);
		assertEquals(0, getInt("playerRank"));
		assertTrue("HUD", waitInt("shownRank", 0, false));
	}

	/** Ranking: passed again, a wrecked rival not ranked, one left far behind leaves the road and stays passed. */
	@Test
	public void ea_rankingRules() throws Exception {
		Object p = car(), r0 = at("enemyCars", 0), r1 = at("enemyCars", 1);
		Object tail = f(r0, "progress") < f(r1, "progress") ? r0 : r1;
		key(false, UP); // slower than the tail, so it stays ahead
		pass(tail, -1000);
		setF(p, "speed", f(tail, "speed") - 500);
		assertTrue("behind both again", waitInt("playerRank", 2, false));
		// the rival of the first row is wrecked: one that still counted would keep the player third below
		Object wreck = f(r0, "carIndex") < f(r1, "carIndex") ? r0 : r1, other = wreck == r0 ? r1 : r0;
		int wreckRow = f(wreck, "carIndex"), otherRow = f(other, "carIndex");
		// the other one well ahead, out of the rams
		placeAhead(other, wreck, 5000);
		for (int i = 0; i < 8 && row(wreckRow, 4) > 0; i++) { // rammed from behind, as often as its health takes
			setF(p, "lateral", f(wreck, "lateral"));
			move(f(wreck, "progress") - f(p, "progress") - 700);
			setF(p, "speed", f(wreck, "speed") + 9000);
			sleep(500);
		}
		assertTrue("wrecked", row(wreckRow, 4) <= 0 && f(wreck, "state") == 3);
		assertEquals("takedown", 1, result(4));
		pass(f(wreck, "progress") < f(other, "progress") ? wreck : other, -1500);
		setF(p, "speed", 0);
		assertTrue("a wreck is not ranked: second behind both", waitInt("playerRank", 1, false));
		assertTrue(f(p, "progress") < f(wreck, "progress") && f(p, "progress") < f(other, "progress"));
		assertTrue("HUD opponents left", waitInt("shownOpponentCount", 1, false));
		key(true, UP);
		pass(other, 800);
		assertEquals(0, getInt("playerRank"));
		move(5000);
		sleep(400);
		assertFalse(on(other));
		assertEquals("passed, off the road", -2, row(otherRow, 6));
		assertEquals(0, getInt("playerRank"));
	}

	@Test
	public void f_touristAndMapItemsComeOntoTheRoad() throws Exception {
		Object t = at("touristCars", 0);
		key(false, UP); // driving slowly, short of the map's item at segment 50
		long end = System.currentTimeMillis() + 8000; // back 2-6 s after it was left behind
		while (!on(t) && System.currentTimeMillis() < end) {
			setF(car(), "speed", 3000);
			sleep(50);
		}
		int at = f(t, "progress");
		sleep(300);
		key(true, UP);
		assertTrue("tourist drives", on(t) && f(t, "progress") > at);
		if (f(car(), "segment") < 44) {
			driveTo(45); // the map's item at cell 30 comes on 20 segments further on
		}
		assertNotNull("item from the map", item(50));
		assertEquals(-700, f(item(50), "lateral"));
		assertNotNull("its zoomed sprite", ((Object[][][]) get("zoomedImages"))[5][0][0]);
	}

	/** Traffic comes onto a used lane whose cooldown has run out, and on a reverse lane toward the player. */
	@Test
	public void fa_trafficTakesAFreeUsedLaneAndComesTowardThePlayerOnAReverseLane() throws Exception {
		Object p = car(), t = at("touristCars", 0);
		byte[] cooldowns = (byte[]) get("cooldowns");
		placeAhead(t, p, -3000);
		for (int i = 0; i < 40 && on(t); i++)
			sleep(50); // left behind, it goes off the road
		setF(t, "timer", 0); // and would come back at once
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			Arrays.fill(cooldowns, (byte) 127);
			setF(p, "speed", 3000); // traffic comes on only while the player drives
			assertFalse("no car onto a lane whose cooldown runs", on(t));
			sleep(5);
		}
		set("laneMask", 1); // lane 0 the only one used, and its traffic oncoming
		set("reverseLaneMask", 1);
		for (int i = 0; i < 40 && !on(t); i++) {
			setF(p, "speed", 3000);
			sleep(50);
		}
		assertEquals("the centre of lane 0", getInt("firstLaneOffset"), f(t, "lateral"));
		int at = f(t, "progress");
		sleep(500);
		set("laneMask", 7);
		set("reverseLaneMask", 0);
		assertTrue("comes toward the player", f(t, "progress") < at);
	}

	/** Engine power (what an engine upgrade raises) quickens the acceleration and leaves the steering as it was. */
	@Test
	public void fb_enginePowerQuickensAccelerationNotSteering() throws Exception {
		int[] power = (int[]) car().getClass().getField("steerTable").get(car());
		int[] before = accelerationAndSteering();
		power[1] *= 2;
		int[] after = accelerationAndSteering();
		power[1] /= 2;
		key(true, UP); // held on, as the race goes on
		assertTrue("accelerates faster", after[0] > before[0] * 3 / 2);
		assertTrue("steers the same", Math.abs(after[1] - before[1]) < before[1] / 5);
	}

	/** Speed gained in 1 s of UP from 3000; sideways travel in 1 s of LEFT from 1000, too slow for a bend to push the car. */
	static int[] accelerationAndSteering() throws Exception {
		Object p = car();
		setF(p, "speed", 3000);
		hold(UP, 1000);
		int gain = f(p, "speed") - 3000;
		setF(p, "lateral", 300);
		setF(p, "speed", 1000);
		hold(LEFT, 1000);
		return new int[] { gain, 300 - f(p, "lateral") };
	}

	static Object item(int segment) throws Exception {
		for (Object o : (Object[]) get("bonusItems"))
			if (on(o) && f(o, "segment") == segment) return o;
		return null;
	}

	@Test
	public void g_contactScoresAndShakesACrashPopsUp() throws Exception {
		Object p = car(), t = at("touristCars", 0);
		for (int i = 0; i < 160 && !on(t); i++)
			sleep(50);
		set("shakeDuration", (short) 0);
		int money = getInt("prizeMoney"), hits = result(8);
		setF(p, "lateral", f(t, "lateral"));
		move((f(t, "segment") - f(p, "segment")) * SEG + f(t, "offset") - f(p, "offset") - 500);
		setF(p, "speed", 12000);
		sleep(600);
		assertTrue("tourist hit counted", result(8) > hits && getInt("prizeMoney") >= money + 50);
		assertTrue("shake", ((Number) get("shakeDuration")).intValue() > 0);
		int spot = f(p, "segment") < 90 ? 100 : 150;
		driveTo(spot - 5);
		Object item = item(spot);
		setF(p, "lateral", f(item, "lateral"));
		move((spot - f(p, "segment")) * SEG - f(p, "offset") - 500);
		setF(p, "speed", 12000);
		sleep(300);
		assertEquals("knocked away", 1, f(item, "state"));
		assertTrue("crash popup", getInt("bonusPopupTimer") > 0 && result(19) > 0);
	}

	/** Laps: one a crossing of the line, the race over after the third; the car is then no longer driven. */
	@Test
	public void h_lapsAndFinish() throws Exception {
		assertEquals(1, getInt("currentLap"));
		for (int lap = 2; lap <= 4; lap++) {
			driveTo(199);
			assertTrue("lap " + lap, waitInt("currentLap", lap, true));
			if (lap < 4) assertEquals(lap, getInt("currentLap"));
		}
		assertEquals("first", 0, getInt("playerRank"));
		assertTrue("win jingle", waitInt("requestedSound", 6, false));
		long end = System.currentTimeMillis() + 8000;
		while (f(car(), "speed") > 0 && System.currentTimeMillis() < end)
			sleep(50);
		assertEquals("stops with UP held", 0, f(car(), "speed"));
		key(false, UP);
		bonuses = getInt("prizeMoney");
	}

	@Test
	public void i_firstPlacePrizeAddsToTheBonuses() throws Exception {
		assertTrue(waitState(46, 12000) || getInt("screenState") == 2);
		assertEquals("rank", 0, result(22));
		assertEquals("prize", 5000, result(20));
		assertEquals(bonuses + 5000, result(23));
		assertEquals("money", bonuses + 5000, getInt("money"));
	}

	@Test
	public void j_resultsBrowseAndLeave() throws Exception {
		assertTrue(waitState(27, 15000));
		int line = getInt("cursor");
		press(RIGHT);
		assertNotEquals(line, getInt("cursor"));
		press(LEFT);
		assertEquals(line, getInt("cursor"));
		press(FIRE);
		// the 5000 won opens track 2: the unlocks screen, then the main menu
		assertTrue("unlocks", waitState(35, 5000));
		assertEquals(1, result(25));
		press(FIRE);
		assertTrue("main menu", waitState(11, 5000));
	}
}
