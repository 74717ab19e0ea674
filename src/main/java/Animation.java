/**
 * One animation of /SPRITE.pak: its modules (rectangles of the sprite images), its frames (modules
 * placed around an anchor, with a bounding box) and its sequences (frames with durations). The
 * images themselves stay in GameProgress.images; an AnimPart draws and plays it.
 */
public final class Animation {

	/** Five values per module: image index, x, y, w, h of the rectangle in that image. */
	short[] modules;

	/**
	 * One row per frame: left, top, right, bottom of the bounding box relative to the anchor,
	 * then four values per part: module, dx, dy, flags (bit 0 = mirrored horizontally).
	 */
	short[][] frames;

	/** One row per sequence: two values per step, frame id and duration in game frames. */
	short[][] sequences;

	/**
	 * Loads animation index (0 to 41) from entry 112+index of /SPRITE.pak. An open /SPRITE.pak is
	 * reused (same literal, so the same reference), any other open pack is replaced by it. The
	 * pack is left open just past the entry; every reader of the callers seeks first.
	 */
	public Animation(int index) {
		GameProgress.openPack("/SPRITE.pak");
		GameProgress.seekPack(112 + index);

		int count = GameProgress.packReadUShort();
		modules = new short[count * 5];
		for (int i = 0; i < modules.length; i += 5) {
			modules[i] = (short) GameProgress.packReadUByte();
			modules[i + 1] = (short) GameProgress.packReadUShort();
			modules[i + 2] = (short) GameProgress.packReadUShort();
			modules[i + 3] = (short) GameProgress.packReadUShort();
			modules[i + 4] = (short) GameProgress.packReadUShort();
		}

		count = GameProgress.packReadUShort();
		frames = new short[count][];
		for (int f = 0; f < count; f++) {
			int parts = GameProgress.packReadUByte();
			short[] frame = new short[4 + parts * 4];
			for (int p = 4; p < frame.length; p += 4) {
				frame[p] = (short) GameProgress.packReadUShort();
				frame[p + 1] = GameProgress.packReadShort();
				frame[p + 2] = GameProgress.packReadShort();
				frame[p + 3] = (short) GameProgress.packReadUByte();
			}
			for (int b = 0; b < 4; b++) {
				frame[b] = GameProgress.packReadShort();
			}
			frames[f] = frame;
		}

		count = GameProgress.packReadUShort();
		sequences = new short[count][];
		for (int s = 0; s < count; s++) {
			short[] steps = new short[GameProgress.packReadUShort() * 2];
			for (int i = 0; i < steps.length; i += 2) {
				steps[i] = (short) GameProgress.packReadUShort();
				steps[i + 1] = (short) GameProgress.packReadUByte();
			}
			sequences[s] = steps;
		}
	}

	/**
	 * Drops the loaded data. The images belong to GameProgress.images and are not touched. A part
	 * still bound to this animation draws nothing and measures 0x0.
	 */
	public final void release() {
		modules = null;
		frames = null;
		sequences = null;
	}
}
