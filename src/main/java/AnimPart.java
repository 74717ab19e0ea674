import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays one sequence of an Animation: draws the current frame at an anchor and advances one game
 * frame per draw. Every field starts zero/null; a part with no animation draws nothing.
 */
public final class AnimPart {

	/** Bound animation; null makes draw do nothing. */
	public Animation animation;

	/** Palette slot: parts draw from GameProgress.images[image][palette], else [0]. */
	public byte palette;

	/** Current step of the current sequence. */
	public int frame;

	/** Set when the sequence's last step expires (the sequence then starts over). */
	public boolean finished;

	/** Bounding box size of the frame chosen by setAnimation or setFrame; draw leaves them. */
	public int width;
	public int height;

	/** Image cache slot; callers only clear it along with animation. */
	public Object frameCache;

	/** Current sequence and the game frames spent on the current step. */
	private int sequence;
	private int tick;

	/** Selects sequence seq at its first step, clears finished and measures that frame. */
	public final void setAnimation(int seq) {
		sequence = seq;
		frame = 0;
		tick = 0;
		finished = false;
		measure();
	}

	/** Moves to step f of the current sequence (a glyph id for fonts) and measures it. */
	public final void setFrame(int f) {
		frame = f;
		tick = 0;
		measure();
	}

	/** r[0], r[1] = left, top; r[2], r[3] = right, bottom of the current frame, anchor-relative. */
	public final void getFrameBounds(int[] r) {
		short[] f = currentFrame();
		for (int i = 0; i < 4; i++) {
			r[i] = f == null ? 0 : f[i];
		}
	}

	/**
	 * Draws every part of the current frame through GameProgress.drawClippedRegion on
	 * GameProgress.graphics, each part's top-left at (x+dx, y+dy), then counts one game frame.
	 * When the step's duration is used up the next step follows; after the last step, finished is
	 * set and the sequence wraps to step 0. width and height are not changed.
	 */
	public final void draw(int x, int y) {
		short[] f = currentFrame();
		if (f == null) {
			return;
		}
		short[] modules = animation.modules;
		for (int p = 4; p < f.length; p += 4) {
			int m = f[p] * 5;
			Image[] slots = GameProgress.images[modules[m]];
			if (slots == null) {
				continue;
			}
			Image image = palette >= 0 && palette < slots.length ? slots[palette] : null;
			if (image == null) {
				image = slots[0];
			}
			if (image != null) {
				GameProgress.drawClippedRegion(image, modules[m + 1], modules[m + 2], modules[m + 3],
						modules[m + 4], (f[p + 3] & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
						x + f[p + 1], y + f[p + 2], Graphics.TOP | Graphics.LEFT);
			}
		}
		short[] steps = animation.sequences[sequence];
		if (++tick >= steps[frame * 2 + 1]) {
			tick = 0;
			if (++frame * 2 >= steps.length) {
				frame = 0;
				finished = true;
			}
		}
	}

	/** The current frame's data row, or null when nothing valid is selected. */
	private short[] currentFrame() {
		Animation a = animation;
		if (a == null || a.sequences == null || sequence < 0 || sequence >= a.sequences.length) {
			return null;
		}
		short[] steps = a.sequences[sequence];
		if (frame < 0 || frame * 2 >= steps.length || steps[frame * 2] >= a.frames.length) {
			return null;
		}
		return a.frames[steps[frame * 2]];
	}

	private void measure() {
		short[] f = currentFrame();
		width = f == null ? 0 : f[2] - f[0];
		height = f == null ? 0 : f[3] - f[1];
	}
}
