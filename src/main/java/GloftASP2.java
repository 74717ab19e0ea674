/*
 * Starts the game on the first startApp call: detects the language, makes the GameProgress canvas
 * current and runs it on its own thread; later calls show the canvas again if needed and resume
 * it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASP2 extends MIDlet {
	public static GloftASP2 instance;
	public static GameProgress display;

	public final void startApp() {
		// A non-null display means this is a resume, so no second canvas or thread is started.
		if (display == null) {
			instance = this;
			GameProgress.detectLanguage();
			display = new GameProgress();
			Display.getDisplay(this).setCurrent(display);
			new Thread(display).start();
		} else {
			// setCurrent on the canvas that is already current would queue a late hideNotify here
			if (Display.getDisplay(this).getCurrent() != display) {
				Display.getDisplay(this).setCurrent(display);
			}
			display.resumeFromPause();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		GameProgress.screenState = -1;
		GameProgress.stopAllSounds();
		notifyDestroyed();
	}
}
