/*
 * Drives one running game through a police pursuit, the pause menu, display interruptions and the
 * quit and exit confirmations, using GameDriver key presses and reflective field access. Name
 * order fixes the sequence, so the cop chase in f runs before g, whose exit ends the game loop.
 * Tests b to e continue the race started in a. State 47 is the race, 48 the intro, 49 the pause
 * menu and 50 a yes/no confirmation.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick race: pursuit and busted, pause menu, interruptions, quitting; then a cop chase to its end; last, a race left
 * by exiting the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PursuitPauseTest extends GameDriver {
	/** Moves down n entries and chooses. */
	static void pick(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * Waits up to 40 s of loading for the intro, starts it with FIRE, then waits for the race.
	 */
	static void toRace() throws Exception {
		assertTrue(waitState(48, 40000));
		press(FIRE);
		assertTrue(waitState(47, 10000));
	}

	static Object f(Object o, String name) throws Exception {
		return o.getClass().getField(name).get(o);
	}

	static boolean is(String field) throws Exception {
		return (Boolean) get(field);
	}

	static boolean until(Callable<Boolean> c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms until the condition holds or time runs out; the final call decides the
		// result, so a condition met right at the deadline still counts.
		while (!c.call() && System.currentTimeMillis() < end) {
			sleep(20);
		}
		return c.call();
	}

	static boolean playing() throws Exception {
		return until(() -> (Boolean) call("anySoundPlaying"), 3000);
	}

	static MIDlet midlet() throws Exception {
		// Loaded through the game's own class loader to reach the static instance of the running
		// game.
		return (MIDlet) game.getClassLoader().loadClass("GloftASP2").getField("instance").get(null);
	}

	static void startApp() throws Exception {
		// Invoked reflectively, as the platform does when it resumes the application.
		midlet().getClass().getMethod("startApp").invoke(midlet());
	}

	@Test
	public void a_pursuitBringsCopsAndBustedHalvesThePrize() throws Exception {
		toMainMenu();
		press(FIRE);
		toRace();
		String[] cops = { "firstCop", "secondCop", "spikeStrip" };
		int[] levels = { 200, 350, 430 };
		for (int i = 0; i < 3; i++) {
			set("pursuitLevel", levels[i]);
			String cop = cops[i];
			assertTrue(cop, until(() -> (Boolean) f(get(cop), "active"), 2000));
		}
		// the second police car rammed counts as police (counter 6), not as a smashed object (counter 10)
		int[] results = (int[]) get("raceResults");
		// Counters are read before the ram so that their change can be checked.
		int police = results[6], objects = results[10];
		Object cop = get("secondCop"), player = get("playerCar");
		// Same lane, 300 units ahead, then a speed of 2000.
		cop.getClass().getField("lateral").set(cop, f(player, "lateral"));
		placeAhead(cop, player, 300);
		player.getClass().getField("speed").set(player, 2000); // a ram, not a takedown
		assertTrue("police rammed", until(() -> results[6] > police, 2000));
		assertEquals(objects, results[10]);
		player.getClass().getField("speed").set(player, 0);
		set("prizeMoney", 8000);
		// the player stands still: a cop alongside busts it
		assertTrue("busted", until(() -> is("bustedShown"), 20000));
		// The prize is read once the busted screen shows, then split with integer division: 8000
		// gives 4000 kept and 4000 in result slot 21.
		int prize = getInt("prizeMoney");
		assertTrue("jingle 18", until(() -> getInt("requestedSound") == 18, 2000));
		assertTrue("back on the road", until(() -> !is("busted"), 8000));
		assertEquals("half kept", prize / 2, getInt("prizeMoney"));
		assertEquals("half lost", prize / 2, ((int[]) get("raceResults"))[21]);
		// Being busted resets the pursuit.
		assertEquals(0, getInt("pursuitLevel"));
	}

	@Test
	public void b_pauseMenuChangesVolumeAndVibrationAndContinues() throws Exception {
		press(SOFT_RIGHT);
		assertTrue("BACK pauses", waitState(49, 2000));
		// The expected volume wraps modulo 4, so 3 becomes 0.
		int time = getInt("raceTime"), volume = (getInt("soundVolume") + 1) % 4;
		boolean vibrate = is("vibrateEnabled");
		// DOWN reaches the volume entry and RIGHT raises it.
		press(DOWN);
		press(RIGHT);
		assertEquals(volume, getInt("soundVolume"));
		// Byte 2 of the record is the volume, written as soon as it changes.
		assertEquals("saved at once", volume, record()[2]);
		pick(1);
		assertEquals(!vibrate, is("vibrateEnabled"));
		// Byte 3 is 1 while vibration is on.
		assertEquals(vibrate ? 0 : 1, record()[3]);
		assertEquals("race frozen", time, getInt("raceTime"));
		// Two UPs return to the top entry, which continues the race.
		press(UP);
		press(UP);
		press(FIRE);
		assertTrue(waitState(47, 2000));
		sleep(300);
		assertTrue(getInt("raceTime") > time);
	}

	@Test
	public void c_interruptionPausesTheRaceAndReplaysTheSound() throws Exception {
		// Sound 18 is started so that the interruption has something to stop.
		call("requestSound", 18, 1);
		assertTrue(playing());
		// another screen takes the display, as an incoming call would
		Display.getDisplay(midlet()).setCurrent(new Form("call"));
		assertTrue("auto-pause", waitState(49, 2000));
		// The state to resume is the race, not the pause menu.
		assertEquals(47, getInt("stateBeforePause"));
		assertFalse("sound stopped", (Boolean) call("anySoundPlaying"));
		assertTrue(is("pendingResume"));
		sleep(1500);
		// The resume replays the stopped sound and clears pendingResume, but the pause menu stays
		// until FIRE.
		startApp();
		assertTrue("sound replayed", playing());
		assertFalse(is("pendingResume"));
		assertEquals(49, getInt("screenState"));
		press(FIRE);
		assertTrue(waitState(47, 2000));
	}

	@Test
	public void d_hiddenTimeAndLateFramesStayOutOfTheRaceClock() throws Exception {
		call("stopAllSounds");
		int time = getInt("raceTime");
		long paused = (Long) get("soundStartTime");
		// the platform calls these on its own thread
		call("hideNotify");
		// A second hide while already paused must not overwrite stateBeforePause with the pause
		// state.
		call("hideNotify");
		assertEquals("kept by a second hide", 47, getInt("stateBeforePause"));
		sleep(2000);
		call("showNotify");
		// The sound clock moves forward by exactly the hidden interval, about 2000 ms here.
		assertEquals("sound clock shifted", paused + (Long) get("showTime") - (Long) get("hideTime"), get("soundStartTime"));
		press(FIRE);
		assertTrue("frames run again", waitState(47, 2000));
		sleep(300);
		// Only about 300 ms of racing should count, so a gain under 1500 ms shows the 2 s hidden
		// gap was left out.
		assertTrue("no jump by the hidden 2 s", getInt("raceTime") - time < 1500);
		// hidden with no showNotify: a second startApp resumes
		call("hideNotify");
		int paints = getInt("paintCount");
		sleep(300);
		// A paintCount that stays the same means no frames were drawn.
		assertEquals("no frames while hidden", paints, getInt("paintCount"));
		startApp();
		sleep(300);
		paints = getInt("paintCount");
		sleep(300);
		assertTrue("frames run again", getInt("paintCount") > paints);
		press(FIRE);
		assertTrue(waitState(47, 2000));
		// a frame more than 1 s late pauses too
		set("frameStart", System.currentTimeMillis() - 1500);
		assertTrue(waitState(49, 1000));
		assertEquals(47, getInt("stateBeforePause"));
		press(FIRE);
		assertTrue(waitState(47, 2000));
	}

	@Test
	public void e_quitRaceAndExitGameAskFirst() throws Exception {
		int money = getInt("money");
		press(SOFT_RIGHT);
		assertTrue(waitState(49, 2000));
		pick(3);
		assertTrue("quit race asks", waitState(50, 1000));
		call("hideNotify");
		call("showNotify");
		// After an interruption, the confirmation cursor sits on "no", entry 1.
		assertEquals("interrupted: on no", 1, getInt("cursor"));
		press(FIRE);
		assertTrue(waitState(49, 1000));
		pick(4);
		assertTrue(waitState(50, 1000));
		// The exit confirmation starts on "no", so FIRE only returns to the pause menu.
		press(FIRE);
		assertTrue("exit: no is first", waitState(49, 1000));
		pick(3);
		assertTrue(waitState(50, 1000));
		press(FIRE);
		// Without an interruption, FIRE on the quit confirmation leaves for the main menu, state
		// 11.
		assertTrue("yes leaves the race", waitState(11, 30000));
		assertEquals("no prize", money, getInt("money"));
	}

	/** Runs last: it ends the game. */
	@Test
	public void g_exitGameFromThePauseMenuEndsTheLoop() throws Exception {
		toMainMenu();
		// Back to the top entry, the quick race.
		while (getInt("cursor") != 0) {
			press(UP);
		}
		press(FIRE);
		toRace();
		press(SOFT_RIGHT);
		assertTrue(waitState(49, 2000));
		pick(4);
		assertTrue(waitState(50, 1000));
		// DOWN moves from "no" to "yes".
		press(DOWN);
		press(FIRE);
		assertTrue("yes: game over", waitState(-1, 1000));
		// No new paints within 500 ms shows that the loop has stopped.
		int paints = getInt("paintCount");
		sleep(500);
		assertEquals(paints, getInt("paintCount"));
	}

	@Test
	public void f_copChaseEndsWhenTheTargetIsWreckedAndPaysTheReward() throws Exception {
		toMainMenu();
		set("unlockedModes", 4);
		int money = getInt("money");
		pick(1);
		assertTrue(waitState(13, 5000));
		press(UP);
		press(FIRE);
		toRace();
		// Index 2 of raceSettings is the mode, and 3 is the one expected here.
		assertEquals(3, ((int[]) get("raceSettings"))[2]);
		Object target = null, player = get("playerCar");
		for (Object car : (Object[]) get("enemyCars")) {
			// The target is the enemy whose carIndex is 0, which is also its row in carParams.
			target = (Integer) f(car, "carIndex") == 0 ? car : target;
		}
		Class<?> entity = target.getClass();
		int[][] rows = (int[][]) entity.getField("carParams").get(null);
		// carParams is a static table on the entity class; column 4 reaching 0 or below marks a
		// wreck, so a value of 1 leaves the target one hit away.
		rows[0][4] = 1;
		key(true, UP);
		sleep(1000);
		// left 5000 behind, the target stays in the chase
		placeAhead(target, player, -5000);
		sleep(600);
		// Left 5000 units behind, the target must stay active and not be marked -2 in column 6.
		assertTrue("target still in the race", (Boolean) f(target, "active") && rows[0][6] != -2);
		// the target just ahead in the player's lane: the player runs into it
		entity.getField("lateral").set(target, f(player, "lateral"));
		placeAhead(target, player, 300);
		assertTrue(until(() -> rows[0][4] <= 0, 3000));
		key(false, UP);
		// Wrecking the target ends the chase.
		assertTrue(until(() -> (Boolean) call("isLevelOver"), 3000));
		PrizeRulesTest.settle(money, getInt("prizeMoney"), 0, 5000, 33);
	}
}
