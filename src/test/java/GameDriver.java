import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run the way the README does (MicroEmulator, headless, records in memory) and drives it
 * with keys. The emulator loads the game through its own MIDlet class loader, so the game's classes are reached by name.
 */
public abstract class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Class<?> game;
	static Object canvas;

	static synchronized void startGame() throws Exception {
		if (game != null) {
			return;
		}
		Thread emulator = new Thread() {
			public void run() {
				Headless.main(new String[] { "--appclasspath", "target/classes", "--resizableDevice", "352", "416",
						"--propertiesjad", "GloftASP2.jad", "--rms", "memory", "GloftASP2" });
			}
		};
		emulator.setDaemon(true);
		emulator.start();
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
			sleep(20);
		}
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		Class<?> midlet = loader.loadClass("GloftASP2");
		while ((canvas = midlet.getField("display").get(null)) == null && System.currentTimeMillis() < end) {
			sleep(20);
		}
		game = loader.loadClass("GameProgress");
	}

	/** Starts the game if needed and answers the first-run screens up to the main menu (state 11). */
	static void toMainMenu() throws Exception {
		startGame();
		long end = System.currentTimeMillis() + 40000;
		int state;
		while ((state = getInt("screenState")) != 11 && System.currentTimeMillis() < end) {
			if (state == 6 || state == 7 || state == 9) {
				press(FIRE);
			} else {
				sleep(50);
			}
		}
	}

	static Object get(String field) throws Exception {
		return game.getField(field).get(null);
	}

	static int getInt(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	static void set(String field, Object value) throws Exception {
		Field f = game.getField(field);
		f.set(null, value);
	}

	static Object call(String method, Object... args) throws Exception {
		for (Method m : game.getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Puts a race entity `ahead` units past where `ref` stands (behind when negative), through its placeAt. */
	static void placeAhead(Object entity, Object ref, int ahead) throws Exception {
		Object segment = ref.getClass().getField("segment").get(ref), offset = ref.getClass().getField("offset").get(ref);
		entity.getClass().getMethod("placeAt", int.class, int.class, int.class).invoke(entity, segment, offset, ahead);
	}

	/** The game's record store, found as the one that is not the "more games" screen's; null before the first save. */
	static RecordStore store() throws Exception {
		Object other = game.getClassLoader().loadClass("SplashScreen").getField("recordStoreName").get(null);
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (!names[i].equals(other)) {
				return RecordStore.openRecordStore(names[i], false);
			}
		}
		return null;
	}

	/** The game's saved record (record 1), or null when there is none. */
	static byte[] record() throws Exception {
		RecordStore rs = store();
		if (rs == null) {
			return null;
		}
		byte[] r = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		rs.closeRecordStore();
		return r;
	}

	static boolean waitState(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (getInt("screenState") != state && System.currentTimeMillis() < end) {
			sleep(20);
		}
		return getInt("screenState") == state;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A key going down or up through the emulator's display, as the phone delivers it. */
	static void key(boolean down, int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		if (down) {
			display.keyPressed(code);
		} else {
			display.keyReleased(code);
		}
	}

	static void hold(int code, long millis) {
		key(true, code);
		sleep(millis);
		key(false, code);
	}

	/** One key tap: held a few frames, then released; menus act on the release. */
	static void press(int code) {
		hold(code, 250);
		sleep(250);
	}
}
