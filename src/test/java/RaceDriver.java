import static org.junit.Assert.assertTrue;

/** Race helpers: the race entities' fields, and moving the player's car along the ring between frames. */
public abstract class RaceDriver extends GameDriver {
	static final int SEG = 1000;

	/** From the garage: the car menu's "race" entry, then the race loads up to its intro. */
	static void raceFromGarage(long millis) throws Exception {
		assertTrue("garage", waitState(15, 5000));
		press(FIRE);
		assertTrue("car menu", waitState(17, 5000));
		press(DOWN);
		press(FIRE);
		assertTrue("intro", waitState(48, millis));
	}

	static Object car() throws Exception { return get("playerCar"); }
	static Object at(String array, int i) throws Exception { return ((Object[]) get(array))[i]; }
	static int f(Object o, String name) throws Exception { return ((Number) o.getClass().getField(name).get(o)).intValue(); }
	static boolean on(Object o) throws Exception { return (Boolean) o.getClass().getField("active").get(o); }
	static void setF(Object o, String name, int v) throws Exception { o.getClass().getField(name).set(o, v); }
	static int row(int r, int i) throws Exception { return ((int[][]) game.getClassLoader().loadClass("TrackData").getField("carParams").get(null))[r][i]; }
	static int result(int i) throws Exception { return ((int[]) get("raceResults"))[i]; }

	/** Puts the player `units` further along the ring (less than half a lap), its progress with it; again if a frame overwrote it. */
	static void move(int units) throws Exception {
		Object p = car();
		int ring = getInt("segmentCount") * SEG, tries = 0;
		int pos = ((f(p, "segment") * SEG + f(p, "offset") + units) % ring + ring) % ring, prog = f(p, "progress") + units;
		do {
			setF(p, "segment", pos / SEG);
			setF(p, "offset", pos % SEG);
			setF(p, "progress", prog);
		} while ((f(p, "progress") - prog > 500 || f(p, "progress") < prog || f(p, "segment") != pos / SEG && f(p, "segment") != (pos / SEG + 1) % (ring / SEG)) && ++tries < 5);
		assertTrue("car moved", tries < 5);
	}

	/** Brings the player just short of `seg` (ahead on the ring) in steps the game follows, frames running between them. */
	static void driveTo(int seg) throws Exception {
		int ring = getInt("segmentCount"), left;
		while ((left = ((seg - f(car(), "segment")) % ring + ring) % ring) > 2) {
			move(Math.min(left - 1, 60) * SEG - f(car(), "offset"));
			sleep(300);
		}
	}

	/** Puts the player `ahead` units in front of a rival (a little faster than it when ahead) and lets a few frames run. */
	static void pass(Object rival, int ahead) throws Exception {
		Object p = car();
		move(f(rival, "progress") - f(p, "progress") + ahead);
		if (ahead > 0) setF(p, "speed", Math.max(f(p, "speed"), f(rival, "speed") + 1000));
		sleep(200);
	}

	/** Waits up to 6 s for a game field to reach `value` (at least `value` when `atLeast`). */
	static boolean waitInt(String field, int value, boolean atLeast) throws Exception {
		long end = System.currentTimeMillis() + 6000;
		while (!(atLeast ? getInt(field) >= value : getInt(field) == value) && System.currentTimeMillis() < end)
			sleep(30);
		return atLeast ? getInt(field) >= value : getInt(field) == value;
	}
}
