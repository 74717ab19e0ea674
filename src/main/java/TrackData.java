import javax.microedition.lcdui.Image;

/**
 * One entity of the race: the player's car (type 0), a rival racer (1), the tourist car (2), the
 * police cars (3; the second one is drawn under the draw id 5), a roadside item (4) or the spike strip (6).
 * Positions are on the ring of road segments: segment 0..segmentCount-1, offset 0..999 into it,
 * lateral across the road (0 = centre, positive = right; the road spans -halfRoadWidth..+halfRoadWidth,
 * grass beyond it, a barrier half a road width further out). progress is the distance covered since
 * the start (a car brought onto the road gets the player's plus its lead). Speeds are in the game's
 * units (km/h = (v*36+18)/2560); a car covers speed*ms/4096 offset units.
 * state: 0 normal, 1 bumped (item: knocked away), 2 rival ramming, 3 wrecked, 4 passed and out,
 * 9 player spinning. contactType with the player: 0 none, 1 side, 2 front or rear.
 * steering: -256 full left .. 256 full right. stats (loadCar): [0] 0-100 km/h in 10 ms,
 * [1] 100-0 km/h in 10 ms, [2] nitro extra speed, [4] damage coefficient, [5] width, [6] length.
 * steerTable[1]: engine power in percent of the car's own 0-100 time (<< 8). gearRatios[1]: top speed.
 * startOffset: the player's position across the road at the start. Cars are brought onto the
 * track's used lanes; traffic on a reverse lane comes toward the player.
 */
public final class TrackData {

	/** Rows of 7 per opponent: [0] pace in 1/256 of top speed, [2] start lead, [4] health, [5] max health, [6] rank. */
	public static int[][] carParams;

	public int type;
	public AnimPart[] parts;
	public boolean active;
	public int segment;
	public int offset;
	public int lateral;
	public int progress;
	public int startOffset;
	public int speed;
	public int speedChange;
	public int state;
	public int timer;
	public int carIndex;
	public int contactType;
	public int impactSpeed;
	public int steering;
	public int cameraIndex;
	public int spawnSegment;
	public short[] stats;
	public int[] steerTable;
	public int[] gearRatios;
	public byte nbPalettesAvailable;
	public byte kind;
	public boolean specialCar;

	private int health = 1;
	private int zoomSlot;
	private int laneTarget;
	private int cruise;
	private int lastGap;
	private int holdTime;
	private int nitroTime;
	private int carry;
	private int shownSeq = -1;
	private boolean driven;
	private boolean nitroHeld;
	/** On a reverse lane: drives toward the player. */
	private boolean reverse;

	/** Where each opponent row that is not on the road has got to. */
	private static int[] rowProgress;
	/** Screen x, y and zoom (512 = full size) of the last projection. */
	private static final int[] proj = new int[3];
	/** Depth of the player's car in front of the camera, where sprites are drawn full size. */
	private static final int PLAYER_DEPTH = 630;
	/** Lateral rate of full steering at speed 5000, per 50 ms. */
	private static final int HANDLING = 60;
	/** How long (ms, at most a byte) a lane takes no other car after one is brought onto it. */
	private static final byte LANE_COOLDOWN = 100;

	public TrackData(int type, int partCount) {
		this.type = type;
		parts = new AnimPart[partCount];
		for (int i = 0; i < partCount; i++) {
			parts[i] = new AnimPart();
		}
		steerTable = new int[5];
		gearRatios = new int[5];
		carIndex = -1;
	}

	// ------------------------------------------------------------------ positions

	public final void placeAt(int seg, int off) {
		placeAt(seg, off, 0);
	}

	/** Puts the entity `ahead` units past (seg, off) on the ring, at rest. */
	public final void placeAt(int seg, int off, int ahead) {
		TrackData p = GameProgress.playerCar;
		if (p != null && p != this) {
			progress = p.progress + wrap(seg * 1000 + off - p.segment * 1000 - p.offset) + ahead;
		}
		setPosition(seg * 1000 + off + ahead);
		speed = speedChange = steering = state = timer = contactType = impactSpeed = 0;
		nitroTime = holdTime = carry = 0;
		laneTarget = lateral;
		lastGap = p != null && p != this ? progress - p.progress : 0;
	}

	private void setPosition(int units) {
		int len = ringLength();
		int pos = (units % len + len) % len;
		segment = pos / 1000;
		offset = pos % 1000;
	}

	/** Signed distance along the ring from a to b, positive when b is ahead. */
	public static final int distance(TrackData a, TrackData b) {
		return wrap((b.segment - a.segment) * 1000 + b.offset - a.offset);
	}

	/** How far this car is ahead of the player (negative: behind). */
	public final int remaining() {
		TrackData p = GameProgress.playerCar;
		return p == null || p == this ? 0 : progress - p.progress;
	}

	public final int getHealth() {
		return type == 1 && hasRow(carIndex) ? carParams[carIndex][4] : health;
	}

	public final void advance(int dt) {
		if (speed <= 0 || dt <= 0) {
			return;
		}
		int units = speed * dt + carry;
		carry = units & 4095;
		units >>= 12;
		if (reverse) {
			progress -= units;
			setPosition(segment * 1000 + offset - units);
			return;
		}
		progress += units;
		offset += units;
		while (offset >= 1000) {
			offset -= 1000;
			if (++segment >= GameProgress.segmentCount) {
				segment = 0;
			}
		}
	}

	// ------------------------------------------------------------------ driving

	/** Steering and throttle: the keys for the player, the AI for the others. */
	public final void drive(int dt) {
		int old = speed;
		if (type == 0) {
			drivePlayer(dt);
		} else if (type == 1) {
			driveRival(dt);
		} else if (type == 3) {
			driveCop(dt);
		} else if (type == 2) {
			approach(cruise, dt * 2, dt * 4);
			steerToward(laneTarget, state == 1 ? dt : dt >> 1);
		}
		speedChange = speed - old;
	}

	/**
	 * UP/2 accelerates, DOWN/8 brakes, LEFT/4 and RIGHT/6 steer, FIRE/5 fires a banked nitro
	 * (useBoost) for 3 s. The grass halves the top speed; the barrier slows and shakes the car.
	 */
	private void drivePlayer(int dt) {
		driven = true;
		int keys = GameProgress.currentKeys;
		boolean free = state != 9;
		boolean fire = free && dt > 0 && (keys & 0x1010) != 0;
		int want;
		if (!free) {
			want = 0;
		} else if ((keys & 0x804) != 0) {
			want = -256;
		} else if ((keys & 0x2008) != 0) {
			want = 256;
		} else {
			want = 0;
		}
		if (fire && !nitroHeld && nitroTime <= 0 && GameProgress.boostCount > 0) {
			GameProgress.useBoost();
			nitroTime = 3000;
		}
		nitroHeld = fire;
		boolean boost = nitroTime > 0;
		int hw = halfWidth();
		int top = topSpeed() + (boost ? stat(2, 2800) : 0);
		if (lateral > hw || lateral < -hw) {
			top >>= 1;
		}
		if (free && (keys & 0x8002) != 0) {
			speed -= 7111 * dt / (stat(1, 250) * 10);
		} else if (boost || free && (keys & 0x201) != 0) {
			if (speed < top) {
				int lim = top + (top >> 2);
				int a = 7111 * dt * power() / (stat(0, 500) * 1000);
				speed = Math.min(top, speed + (boost ? a << 1 : a) * (lim - speed) / lim);
			}
		} else {
			speed -= dt * 3 / 4;
		}
		if (speed > top) {
			speed -= (speed - top) * dt / 600 + (dt >> 1);
		}
		// full lock in 160 ms; the lateral rate grows with speed up to 5000
		int step = dt * 256 / 160;
		steering = steering < want ? Math.min(steering + step, want) : Math.max(steering - step, want);
		lateral += steering * HANDLING / 256 * Math.min(speed, 5000) / 5000 * dt / 50;
		// a bend pushes the car outwards (a positive curve turns left)
		byte[] curves = GameProgress.segmentCurves;
		if (curves != null && segment < curves.length) {
			int cap = dt * 6 / 5;
			int push = curves[segment] * (speed >> 10) * dt / 170;
			push = Math.min(cap, push);
			push = Math.max(-cap, push);
			lateral += push;
		}
		int wall = hw + (hw >> 1);
		if (lateral > wall || lateral < -wall) {
			lateral = lateral > 0 ? wall : -wall;
			speed -= dt * 4;
			GameProgress.handleEvent(4);
			if (holdTime <= 0 && speed > 3000) {
				GameProgress.setShake(200, 1, 1);
				holdTime = 600;
			}
		} else if (lateral > hw || lateral < -hw) {
			GameProgress.handleEvent(5);
		}
		if (speed < 0) {
			speed = 0;
		}
		if (boost) {
			GameProgress.handleEvent(2);
		} else if (speed > topSpeed() * 4 / 5) {
			GameProgress.handleEvent(1);
		}
	}

	/** Its row's share of its top speed, a lane change now and then; may try to ram the player. */
	private void driveRival(int dt) {
		TrackData p = GameProgress.playerCar;
		int gap = remaining();
		if ((timer -= dt) <= 0) {
			timer = GameProgress.randomRange(2000, 4000);
			if (state == 1 || state == 2) {
				state = 0;
			} else if (gap < -300 && gap > -2500 && GameProgress.randomRange(0, 3) == 0) {
				state = 2;
			}
			int lane = pickLane(true);
			if (lane >= 0) {
				laneTarget = laneCentre(lane);
			}
			cruise = (aiTop() * factor(carIndex) >> 8) + GameProgress.randomRange(-4, 5) * 120;
		}
		// one far ahead eases off a little so it can be caught
		int target = gap > 12000 ? cruise - cruise / 20 : cruise;
		int lane = laneTarget;
		if (state == 1) {
			target = target * 3 / 4;
		} else if (state == 2 && p != null) {
			target += 800;
			lane = p.lateral;
		} else if (p != null && gap < 0 && gap > -1500 && Math.abs(lateral - p.lateral) < width()) {
			lane = p.lateral + (lateral >= p.lateral ? width() * 3 / 2 : -width() * 3 / 2);
		}
		approach(target, dt * 5 / 2, dt * 4);
		steerToward(lane, dt);
	}

	/** Closes on the player, pulls alongside, and busts a player slower than 60 km/h for 1.5 s. */
	private void driveCop(int dt) {
		TrackData p = GameProgress.playerCar;
		if (p == null) {
			return;
		}
		int d = distance(p, this);
		int target;
		if (d < -2000) {
			target = p.speed + 3000;
		} else if (d < -300) {
			target = p.speed + 800;
		} else if (d > 300) {
			target = p.speed - 1500;
		} else {
			target = p.speed;
		}
		approach(Math.min(target, aiTop() * 11 / 10), dt * 3, dt * 5);
		int len = (length() + p.length()) >> 1;
		int lane = p.lateral;
		if (d > -len * 2 && d < len * 2) {
			lane += lateral >= p.lateral ? width() : -width();
		} else if (d < -6000 || d > 6000) {
			lane = laneTarget;
		}
		steerToward(lane, dt * 3 / 2);
		if (mode() != 3 && p.speed < 4267 && Math.abs(d) < len + 300 && Math.abs(lateral - p.lateral) < width() + p.width()) {
			if ((holdTime += dt) >= 1500) {
				holdTime = 0;
				GameProgress.setBusted((byte) 0);
			}
		} else {
			holdTime = 0;
		}
	}

	private void approach(int target, int up, int down) {
		int next;
		if (speed < target) {
			next = Math.min(speed + up, target);
		} else {
			next = Math.max(speed - down, target);
		}
		speed = Math.max(0, next);
	}

	/** Moves lateral toward target at rate per update: on the road, police up to the barrier. */
	private void steerToward(int target, int rate) {
		int lim = halfWidth() * (type == 3 ? 3 : 2) / 2 - (width() >> 1);
		int goal = Math.min(lim, target);
		goal = Math.max(-lim, goal);
		int d = Math.min(rate, goal - lateral);
		d = Math.max(-rate, d);
		lateral += d;
		if (d * 4 > rate) {
			steering = 256;
		} else if (d * 4 < -rate) {
			steering = -256;
		} else {
			steering = 0;
		}
	}

	// ------------------------------------------------------------------ contact

	/** Contact with the player by position and size: push, damage, score, shake and sound. */
	public final void interact(TrackData p, int dt) {
		if (!active || p == null || p == this || type == 4 && state != 0) {
			return;
		}
		int d = distance(p, this);
		int len = (length() + p.length()) >> 1;
		int wid = (width() + p.width()) >> 1;
		int dl = lateral - p.lateral;
		int adl = Math.abs(dl);
		if (Math.abs(d) >= len || adl >= wid) {
			if (type != 4 && type != 6 && lastGap > 0 && d <= 0 && d > -len * 4) {
				// overtaken, and a near miss when it was close beside
				GameProgress.handleEvent(3);
				if (adl < wid + 200) {
					GameProgress.handleEvent(6);
				}
			}
			lastGap = d;
			// a contact ends once they are clearly apart
			if (Math.abs(d) >= len + 150 || adl >= wid + 100) {
				contactType = 0;
			}
			return;
		}
		lastGap = d;
		int ovLat = wid - adl;
		if (contactType != 0) {
			// still touching: only ease apart
			lateral += dl >= 0 ? Math.min(ovLat, dt) : -Math.min(ovLat, dt);
			return;
		}
		boolean side = ovLat * len < (len - Math.abs(d)) * wid;
		int rel = p.speed - (reverse ? -speed : speed);
		contactType = side ? 1 : 2;
		impactSpeed = side ? (Math.abs(rel) >> 1) + ovLat * 4 : Math.abs(rel);
		GameProgress.impactForce = Math.min(ovLat * 8, 2000);
		boolean rammed = !side && d < 0 && rel < 0;
		boolean alive = getHealth() > 0;
		int metSpeed = p.speed;
		if (type == 4) {
			p.speed -= p.speed >> 2;
			state = 1;
			timer = 0;
		} else if (side) {
			int half = (ovLat >> 1) + 1;
			lateral += dl >= 0 ? half : -half;
			p.lateral -= dl >= 0 ? half : -half;
			p.speed -= p.speed >> 4;
			speed -= speed >> 4;
		} else {
			if (d >= 0 ? rel > 0 : rel < 0) {
				p.speed -= rel >> 1;
				speed += rel >> 1;
			}
			int back = d >= 0 ? len - d : -len - d;
			setPosition(segment * 1000 + offset + back);
			progress += back;
			if ((type == 1 || type == 2) && state == 0) {
				state = 1;
				timer = 1500;
				laneTarget = lateral + (dl >= 0 ? halfWidth() >> 1 : -(halfWidth() >> 1));
			}
		}
		if (type == 1 || type == 3) {
			int damage = ((side ? GameProgress.impactForce >> 4 : impactSpeed >> 6) + 4) * (128 + p.stat(4, 64)) / (128 + stat(4, 64));
			if (type == 1 && hasRow(carIndex)) {
				carParams[carIndex][4] -= damage;
			} else {
				health -= damage;
			}
		}
		if (rammed) {
			GameProgress.handleCollision(this, p);
		} else {
			GameProgress.handleCollision(p, this);
		}
		boolean wrecked = alive && getHealth() <= 0;
		if (wrecked) {
			state = 3;
			timer = 0;
			GameProgress.startBoostFlash();
		}
		boolean hard = wrecked || type == 4 || impactSpeed >= 1400;
		GameProgress.setShake(hard ? 500 : 250, hard ? 3 : 1, hard ? 2 : 1);
		if (wrecked || type == 4) {
			// event 8 scores the crash at the speed the two met at
			int afterSpeed = p.speed;
			p.speed = metSpeed;
			GameProgress.handleEvent(8);
			p.speed = afterSpeed;
		}
		GameProgress.requestSound(hard ? 17 : 9 + type, 1);
	}

	// ------------------------------------------------------------------ per-frame updates

	/** The player's timers; when the race stops driving it (finish), the car brakes to a stop. */
	public final void updatePlayer(int dt) {
		if (nitroTime > 0) {
			nitroTime -= dt;
		}
		if (holdTime > 0) {
			holdTime -= dt;
		}
		if (state == 9 && (timer -= dt) <= 0) {
			state = timer = 0;
		}
		if (!driven && dt > 0 && speed > 0) {
			int old = speed;
			speed = Math.max(0, speed - dt * 6);
			speedChange = speed - old;
			steering = 0;
			advance(dt);
		}
		driven = false;
	}

	/** A rival slot: brings on the next opponent ahead, drops one passed or wrecked. */
	public final void updateRival(int dt) {
		TrackData[] rivals = GameProgress.enemyCars;
		TrackData p = GameProgress.playerCar;
		if (rivals == null || p == null || carParams == null) {
			return;
		}
		boolean duel = mode() == 1;
		if (this == rivals[0] && !duel) {
			moveRows(rivals, dt);
		}
		if (!active) {
			if (!duel) {
				spawnRival(rivals, p);
			}
		} else if (state == 3) {
			steering = 0;
			approach(0, 0, dt * 4);
			if ((timer += dt) > 8000 || remaining() < -3000) {
				active = false;
			}
		} else if (!duel && !(mode() == 3 && carIndex == 0) && remaining() < -4000) {
			if (hasRow(carIndex)) {
				carParams[carIndex][6] = -2;
			}
			state = 4;
			active = false;
		}
	}

	/** The tourist car: its own pace in a lane; after a pause it comes back ahead of the player. */
	public final void updateTourist(int dt) {
		TrackData p = GameProgress.playerCar;
		if (p == null) {
			return;
		}
		if (!active) {
			int lane = -1;
			if ((timer -= dt) <= 0 && p.speed > 2000) {
				lane = pickLane(false);
			}
			if (lane >= 0) {
				enterLane(lane);
				placeAt(p.segment, p.offset, 9000);
				speed = cruise = GameProgress.randomRange(3500, 6500);
				active = true;
			}
			return;
		}
		int d = distance(p, this);
		if (d < -2500 || d > 20000) {
			active = false;
			timer = GameProgress.randomRange(2000, 6000);
			return;
		}
		if (state == 1 && (timer -= dt) <= 0) {
			state = 0;
		}
		drive(dt);
	}

	/** The first police car: out when wrecked a while or left far behind. */
	public final void updateFirstCop(int dt) {
		TrackData p = GameProgress.playerCar;
		if (!active || p == null) {
			return;
		}
		int d = distance(p, this);
		if (health <= 0) {
			state = 3;
			steering = 0;
			approach(0, 0, dt * 4);
			if ((timer += dt) > 6000 || d < -3000) {
				active = false;
			}
		} else if (d < -9000 || d > 15000) {
			active = false;
		}
	}

	/** The second police car, driven in full here. */
	public final void updateSecondCop(int dt) {
		updateFirstCop(dt);
		TrackData p = GameProgress.playerCar;
		if (!active || p == null) {
			return;
		}
		if (health > 0) {
			drive(dt);
			if (p.state != 9) {
				interact(p, dt);
			}
		}
		advance(dt);
	}

	/** The spike strip: running over it spins the player and cuts the speed; it goes once passed. */
	public final void updateSpikeStrip(int dt) {
		TrackData p = GameProgress.playerCar;
		if (!active || p == null) {
			return;
		}
		int d = distance(p, this);
		if (d < -2000) {
			active = false;
		} else if (p.state != 9 && Math.abs(d) < (length() + p.length()) >> 1 && Math.abs(lateral - p.lateral) < (width() + p.width()) >> 1) {
			contactType = 2;
			impactSpeed = p.speed;
			p.speed /= 3;
			p.state = 9;
			p.timer = 1500;
			GameProgress.handleCollision(p, this);
			GameProgress.setShake(600, 3, 3);
			GameProgress.requestSound(17, 1);
			active = false;
		}
	}

	/** A roadside item: flies off once hit, goes once the player is past. */
	public final void update() {
		TrackData p = GameProgress.playerCar;
		if (!active || p == null) {
			return;
		}
		int d = distance(p, this);
		if (state == 1) {
			timer += 40;
			lateral += lateral >= p.lateral ? 50 : -50;
		}
		if (d < -1500 && d > -(ringLength() >> 2) || state == 1 && timer > 700) {
			active = false;
			state = offset = 0;
		}
	}

	/** Takes up the AI again after a caller placed the car by hand. */
	public final void refresh() {
		TrackData p = GameProgress.playerCar;
		laneTarget = lateral;
		timer = contactType = 0;
		lastGap = p != null && p != this ? distance(p, this) : 0;
		if (!hasRow(carIndex)) {
			health = 100;
		}
		cruise = aiTop() * factor(carIndex) >> 8;
	}

	public final void release() {
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (parts[i] != null) {
				parts[i].animation = null;
			}
		}
		parts = null;
		stats = null;
		steerTable = gearRatios = null;
	}

	// ------------------------------------------------------------------ race set-up and spawning

	/** Start of a race: the player on the line, rivals on the grid, everything else off the road. */
	public static final void resetAll() {
		TrackData p = GameProgress.playerCar;
		if (p != null) {
			p.lateral = p.startOffset;
			p.progress = 0;
			p.placeAt(0, 0);
			p.active = true;
			p.nitroHeld = false;
			p.cameraIndex = GameProgress.randomRange(1, 3);
		}
		rowProgress = carParams != null ? new int[carParams.length] : null;
		for (int r = 0; rowProgress != null && r < rowProgress.length; r++) {
			rowProgress[r] = carParams[r] != null ? carParams[r][2] : 0;
		}
		TrackData[] rivals = GameProgress.enemyCars;
		TrackData[][] all = { GameProgress.touristCars, GameProgress.bonusItems, rivals,
				{ GameProgress.firstCop, GameProgress.secondCop, GameProgress.spikeStrip } };
		for (int l = 0; l < all.length; l++) {
			for (int i = 0; all[l] != null && i < all[l].length; i++) {
				TrackData e = all[l][i];
				if (e == null) {
					continue;
				}
				e.active = false;
				e.reverse = false;
				e.state = e.offset = e.speed = e.contactType = 0;
				e.timer = l == 0 ? 1000 : 0; // the tourist shows up a second after the start
				e.carIndex = -1;
			}
		}
		for (int i = 0; rivals != null && i < rivals.length; i++) {
			if (rivals[i] != null) {
				rivals[i].updateRival(0);
			}
		}
	}

	/** Opponents not on the road run at their row's pace. */
	private static void moveRows(TrackData[] rivals, int dt) {
		if (rowProgress == null || rowProgress.length != carParams.length || dt <= 0) {
			return;
		}
		int top = rivals[0].aiTop();
		for (int r = 0; r < carParams.length; r++) {
			if (carParams[r] != null && carParams[r][4] > 0 && carParams[r][6] != -2 && !onRoad(rivals, r)) {
				rowProgress[r] += (top * factor(r) >> 8) * dt >> 12;
			}
		}
	}

	/** The last opponent not yet passed comes onto the road once within 9000 of the player. */
	private void spawnRival(TrackData[] rivals, TrackData p) {
		if (rowProgress == null || rowProgress.length != carParams.length) {
			return;
		}
		for (int r = carParams.length - 1; r >= 0; r--) {
			int[] row = carParams[r];
			if (row == null || row[4] <= 0 || row[6] == -2 || onRoad(rivals, r)) {
				continue;
			}
			int d = rowProgress[r] - p.progress;
			if (d < -1500) {
				row[6] = -2; // overtaken while off the road
				continue;
			}
			if (d > 9000) {
				return;
			}
			int slot = this == rivals[0] ? 0 : 1;
			int lane = pickLane(true);
			if (lane < 0) {
				return;
			}
			// on the grid at least a car length apart; later, out of sight
			d = Math.max(d, p.progress > 0 ? 8500 : 700 + slot * 1000);
			carIndex = r;
			enterLane(lane);
			placeAt(p.segment, p.offset, d);
			cruise = aiTop() * factor(r) >> 8;
			speed = p.progress > 0 ? cruise : 0;
			timer = GameProgress.randomRange(1000, 3000);
			active = true;
			return;
		}
	}

	private static boolean onRoad(TrackData[] rivals, int row) {
		for (int i = 0; i < rivals.length; i++) {
			if (rivals[i] != null && rivals[i].active && rivals[i].carIndex == row) {
				return true;
			}
		}
		return false;
	}

	public static final void spawnFirstCop() {
		spawnCop(GameProgress.firstCop, -1500);
	}

	public static final void spawnSecondCop() {
		spawnCop(GameProgress.secondCop, -2200);
	}

	/** A spike strip 7000 ahead of the player, and the first police car again if it is gone. */
	public static final void spawnExtraCops() {
		TrackData p = GameProgress.playerCar;
		TrackData strip = GameProgress.spikeStrip;
		if (p != null && strip != null && !strip.active && mode() != 3) {
			int lim = halfWidth() - (strip.width() >> 1);
			int lat = Math.min(lim, p.lateral);
			strip.lateral = Math.max(-lim, lat);
			strip.placeAt(p.segment, p.offset, 7000);
			strip.active = true;
		}
		spawnFirstCop();
	}

	/** A police car `ahead` units from the player (behind when negative), at its speed. */
	private static void spawnCop(TrackData cop, int ahead) {
		TrackData p = GameProgress.playerCar;
		if (cop == null || p == null || cop.active) {
			return;
		}
		int lane = pickLane(true);
		if (lane < 0) {
			return;
		}
		cop.enterLane(lane);
		cop.placeAt(p.segment, p.offset, ahead);
		cop.speed = p.speed;
		cop.health = 100;
		cop.active = true;
	}

	// ------------------------------------------------------------------ drawing

	/** Slot of the zoom tables (precalcZoomedSprites) this entity draws from. */
	public final void assignZoomedSprites(int slot) {
		zoomSlot = slot;
	}

	/**
	 * Draws the entity on visible road row `row`. Zoom levels: rival 0 straight, 1 turning left
	 * (mirrored when turning right), 2 wrecked; tourist 0 driving, 1 bumped; item and strip 0.
	 * Police cars draw parts[0] (sequence 0 straight, 1 left, 2 right) full size, only when near.
	 */
	public final void drawAtSegment(int row) {
		if (!active || !project(row, lateral, offset)) {
			return;
		}
		int x = proj[0];
		int y = proj[1];
		int zoom = proj[2];
		if (type == 1) {
			int level;
			if (state == 3) {
				level = 2;
			} else if (steering != 0) {
				level = 1;
			} else {
				level = 0;
			}
			drawZoomed(level, x, y, zoom, steering > 0);
		} else if (type == 2) {
			drawZoomed(state == 1 ? 1 : 0, x, y, zoom, false);
		} else if (type == 4 || type == 6) {
			drawZoomed(0, x, y - (state == 1 ? timer >> 2 : 0), zoom, false);
		} else if (zoom >= 256 && parts != null && parts.length > 0) {
			int seq;
			if (steering < 0) {
				seq = 1;
			} else if (steering > 0) {
				seq = 2;
			} else {
				seq = 0;
			}
			showSeq(seq);
			parts[0].draw(x, y);
		}
	}

	/** The player's car: body sequence 0 straight, 1 left, 2 right; parts 2 and 4 dust off the road, part 1 under nitro. */
	public final void drawPlayerAtSegment(int row) {
		if (parts == null || parts.length == 0 || !project(row, lateral, offset)) {
			return;
		}
		int x = proj[0];
		// a low camera puts the car's ground row below the road view: it stands on the view's bottom row then
		int y = Math.min(proj[1], GameProgress.viewBottom);
		if (speed > 0 && (lateral > halfWidth() || lateral < -halfWidth())) {
			if (parts.length > 2) {
				parts[2].draw(x - 24, y);
			}
			if (parts.length > 4) {
				parts[4].draw(x + 24, y);
			}
		}
		if (nitroTime > 0 && parts.length > 1) {
			parts[1].draw(x, y);
		}
		if (state == 9) {
			showSeq((timer / 100 & 1) == 0 ? 1 : 2);
		} else if (steering < -64) {
			showSeq(1);
		} else if (steering > 64) {
			showSeq(2);
		} else {
			showSeq(0);
		}
		parts[0].draw(x, y);
	}

	private void showSeq(int seq) {
		if (shownSeq != seq) {
			parts[0].setAnimation(seq);
		}
		shownSeq = seq;
	}

	/** Projects a point of road row `row` the way buildRoad projects the road; false behind the near plane. */
	private static boolean project(int row, int lat, int off) {
		int[] depth = GameProgress.sliceDepth;
		if (depth == null || row < 0 || row >= depth.length) {
			return false;
		}
		int z = depth[row] + GameProgress.sliceStepDepth[row] * off / 1000;
		if (z < 250) {
			return false;
		}
		int x = GameProgress.sliceCentreX[row] + GameProgress.sliceStepX[row] * off / 1000 + lat;
		int y = GameProgress.sliceHeight[row] + GameProgress.sliceStepHeight[row] * off / 1000;
		proj[0] = 176 + x * GameProgress.depthBase / z;
		proj[1] = GameProgress.horizonY - y * GameProgress.depthBase / z;
		proj[2] = Math.min(512, 512 * PLAYER_DEPTH / z);
		return true;
	}

	/** Draws zoom level `level` of this entity's slot with its anchor at (x, y). */
	private void drawZoomed(int level, int x, int y, int zoom, boolean flip) {
		Image[][][] all = GameProgress.zoomedImages;
		if (all == null || zoomSlot < 0 || zoomSlot >= all.length || all[zoomSlot] == null || zoom < 8) {
			return;
		}
		if (level >= all[zoomSlot].length) {
			level = 0;
		}
		Image[] steps = all[zoomSlot][level];
		for (int i = 0; steps != null && i < steps.length; i++) {
			if (steps[i] == null) {
				return;
			}
		}
		int w = GameProgress.zoomWidths[zoomSlot][level];
		int h = GameProgress.zoomHeights[zoomSlot][level];
		if (steps == null || steps.length == 0 || w <= 0 || h <= 0) {
			return;
		}
		GameProgress.drawBestFitImage(steps, zoom, w, x, y, GameProgress.zoomOffsetsX[zoomSlot][level] * zoom >> 9,
				GameProgress.zoomOffsetsY[zoomSlot][level] * zoom >> 9, flip ? 1 : 0, 0, Math.max(1, w * zoom >> 9),
				Math.max(1, h * zoom >> 9), w, h);
	}

	// ------------------------------------------------------------------ helpers

	/** Engine power in percent: steerTable[1], 100 when the car has none. */
	private int power() {
		if (steerTable == null || steerTable[1] <= 0) {
			return 100;
		}
		return steerTable[1] >> 8;
	}

	/** Centre of lane `lane` across the road. */
	private static int laneCentre(int lane) {
		return GameProgress.firstLaneOffset + lane * GameProgress.laneWidth;
	}

	/**
	 * Puts the car on lane `lane`, driving toward the player on a reverse lane, and keeps other cars
	 * off it until its cooldown runs out. placeAt then takes the lane as the car's target.
	 */
	private void enterLane(int lane) {
		lateral = laneCentre(lane);
		reverse = (GameProgress.reverseLaneMask >> lane & 1) == 1;
		GameProgress.cooldowns[lane] = LANE_COOLDOWN;
	}

	/**
	 * A used lane, from a random one on, whose cooldown has run out; with `forward` only the lanes
	 * whose traffic goes the player's way. -1 when there is none.
	 */
	private static int pickLane(boolean forward) {
		int count = GameProgress.laneCount;
		int start = GameProgress.randomRange(0, count);
		for (int i = 0; i < count; i++) {
			int lane = (start + i) % count;
			boolean used = (GameProgress.laneMask >> lane & 1) == 1;
			boolean reverseLane = (GameProgress.reverseLaneMask >> lane & 1) == 1;
			if (used && !(forward && reverseLane) && GameProgress.cooldowns[lane] <= 0) {
				return lane;
			}
		}
		return -1;
	}

	private int stat(int i, int fallback) {
		return stats != null && stats[i] > 0 ? stats[i] : fallback;
	}

	private int width() {
		return stat(5, type == 4 ? 300 : 250);
	}

	private int length() {
		return stat(6, type == 4 ? 200 : 400);
	}

	private int topSpeed() {
		return gearRatios != null && gearRatios[1] > 0 ? gearRatios[1] : 14222;
	}

	/** Own top speed, else the player's. */
	private int aiTop() {
		TrackData p = GameProgress.playerCar;
		if (gearRatios != null && gearRatios[1] > 0) {
			return gearRatios[1];
		}
		return p != null && p != this ? p.topSpeed() : 14222;
	}

	private static int factor(int row) {
		return hasRow(row) && carParams[row][0] > 0 ? carParams[row][0] : 235;
	}

	private static boolean hasRow(int row) {
		return carParams != null && row >= 0 && row < carParams.length && carParams[row] != null;
	}

	private static int mode() {
		int[] config = GameProgress.raceSettings;
		return config != null && config.length > 2 ? config[2] : 0;
	}

	private static int halfWidth() {
		return GameProgress.halfRoadWidth > 0 ? GameProgress.halfRoadWidth : 1000;
	}

	private static int ringLength() {
		return (GameProgress.segmentCount > 0 ? GameProgress.segmentCount : 1) * 1000;
	}

	private static int wrap(int d) {
		int len = ringLength();
		d %= len;
		if (d > len >> 1) {
			return d - len;
		}
		if (d < -(len >> 1)) {
			return d + len;
		}
		return d;
	}
}
