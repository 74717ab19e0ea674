#!/usr/bin/env python3
"""Writes the placeholder data packs /TRACK.pak, /CAR.pak, /ROAD.pak and /SOUND.pak into the resources folder above
this one. Every multi-byte value is little-endian, as the pack readers read it (readUShort = low byte first)."""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from pak import write_pak  # noqa: E402

OUT = os.path.dirname(HERE)


def u8(*v): return bytes(x & 0xFF for x in v)
def u16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
def rgb(c): return bytes(c)


# ---------------------------------------------------------------- ROAD.pak
# loadTgaToMap256: uncompressed 8-bit colour-mapped TGA (map entries B,G,R), top-down (descriptor 0x20).
# The strip builder mirrors each texture row: column 0 is the road's outer edge, column W-1 its centre line;
# the row sampled depends on the strip width (row = 256000/width * (H-1) / divisor % H), so H = 1 makes every
# distance use row 0. Layout below matches 3 lanes: shoulder 16% of the half width, lane divider at 28%.
ROAD_W = 64
GREY, GREY2, WHITE, RED, SHOULDER = (100, 100, 106), (92, 92, 98), (235, 235, 235), (200, 40, 40), (80, 80, 84)


def road_tga(stripe_rumble, dashes, asphalt):
    cols = [asphalt] * ROAD_W
    for x in range(ROAD_W):
        if x < 4:
            cols[x] = WHITE if stripe_rumble else RED    # rumble strip, alternating per segment
        elif x < 10:
            cols[x] = SHOULDER
        elif x < 12:
            cols[x] = WHITE                              # edge line at 84% of the half width
        elif dashes and 45 <= x <= 46:
            cols[x] = WHITE                              # lane divider at 28%, drawn on every other segment
    pal = sorted(set(cols))
    head = u8(0, 1, 1) + u16(0, len(pal)) + u8(24) + u16(0, 0) + u16(ROAD_W, 1) + u8(8, 0x20)
    return head + b''.join(bytes((b, g, r)) for r, g, b in pal) + bytes(pal.index(c) for c in cols)


ROAD = [road_tga(True, True, GREY), road_tga(False, False, GREY2)]

# ---------------------------------------------------------------- TRACK.pak
N_SEG = 200
LAPS = 3
# breakable roadside items: (segment of the map cell, lateral), beside the outer lanes
ITEMS = [(30, -700), (80, 700), (130, -700), (170, 700)]


def enc_angle(units):
    """Per-segment curve/slope byte: the reader keeps (byte)(v << 2), so units must be a multiple of 4 in -128..124."""
    assert units % 4 == 0 and -128 <= units <= 124
    return (units // 4) & 63


def track_segments(t):
    """Gentle curves (1..3 degrees of heading per segment) and small hills, a different order per track."""
    c1, c2, s = 4 * (1 + t % 3), -4 * (1 + (t + 1) % 3), 4 * (t % 2)
    sections = [(20, 0, 0), (30, c1, 0), (20, 0, s), (30, -c1, 0), (20, 0, -s), (40, c2, 0), (40, 0, 0)]
    sections = sections[t % 7:] + sections[:t % 7]
    segs = [(curve, slope) for n, curve, slope in sections for _ in range(n)]
    assert len(segs) == N_SEG
    return segs


def track(t):
    sky = (110 + 8 * t, 170, 230 - 6 * t)
    horizon = (200, 220, 235)
    grass = (60 + 10 * (t % 4), 150 - 5 * t, 60)
    grass_stripe = tuple(max(0, c - 20) for c in grass)
    d = u8(103) + rgb(sky) + rgb(horizon) + rgb(grass) + rgb(grass_stripe)
    d += u16(230)                  # 13 horizonY (the race view's horizon row)
    d += u8(0, 1)                  # 15, 16 ROAD.pak entries of the even / odd segment strips
    d += u16(1000, 0, 500)         # 17 strip row divisor (!=0); 19 far-fade row 0 and 21 near-fade row 500: no fades
    d += bytes(9)                  # 23 ignored
    d += u16(1000, 1000, 0)        # 32 roadWidth (half width, world units), 34 roadLength, 36 ignored
    d += rgb((105, 105, 110)) + rgb((230, 230, 230))   # 38 road, 41 road stripe
    d += u8(3, 0x17 if t == 5 else 0x07)   # 44 three lanes, no flag; 45 lanes 0-2 used, on track 5 lane 0 reversed
    d += rgb((240, 240, 240))      # 46 lane line
    d += u16(N_SEG) + b''.join(u8(enc_angle(c), enc_angle(s), 0) for c, s in track_segments(t))
    d += rgb((240, 240, 240)) + rgb((40, 40, 40)) + rgb((200, 40, 40)) + rgb((255, 255, 255)) + rgb(horizon)
    # targetTime (also the divisor of the marker-band rise in the renderer: != 0), bonusTime, timeLimit,
    # startPosition, finishPosition (< N), lapLength, lapCount
    d += u16(100, 50, 200, 0, 0, N_SEG, LAPS)
    d += u16(0)                              # colour zones
    # one object: a breakable roadside item drawn with animation 30 on image 100 (sequence 0); alternate bytes
    # -1, -1 and kind 0 (never skipped); height, scale, range, flags, type unused by items
    d += u16(1) + u8(30, 100, 0, 0xFF, 0xFF, 0) + u16(0, 0, 0) + u8(0, 0)
    d += u16(0)                              # shape groups (s16)
    d += u16(len(ITEMS)) + b''.join(u8(0) + u16(lat) for _, lat in ITEMS)   # placements: object 0, lateral
    cells = [0] * N_SEG                      # segment cells: plain road, and 0x6000 | placement for each item,
    for k, (seg, _) in enumerate(ITEMS):     # which comes onto the road 20 segments further on
        cells[seg] = 0x6000 | k
    d += u16(*cells)
    # speed %, u16, start (x1000), health, u16; in running order (row 0 leads: the rank of a row is its index)
    opponents = [(90, 0, 2, 100, 100), (85, 0, 1, 100, 100)]
    d += u8(len(opponents)) + b''.join(u8(sp) + u16(a) + u8(st, hp) + u16(b) for sp, a, st, hp, b in opponents)
    return d


# ---------------------------------------------------------------- CAR.pak
# Menu car images per car (carPackIds): [0] body, [1] name plate + body kits, [2] rims, [3] vinyl.
CAR_IMAGES = [[54, 55, 56, 57], [58, 59, 60, 61], [62, 63], [64, 65, 66, 67], [68, 69, 70, 71], [72, 73, 74, 75],
              [76, 77, 78], [79, 80], [81, 82], [83, 84]]
# sprites.py gives SPRITE image i palette k the colour HUES[(3 * i + k) % 8]: the swatches show the menu body colours.
HUES = [(200, 60, 60), (60, 140, 220), (230, 190, 50), (70, 180, 90), (180, 80, 200), (230, 120, 40),
        (60, 190, 190), (150, 150, 150)]
TOP = [170, 180, 190, 200, 210, 220, 235, 250, 265, 280, 240]          # km/h, car 10 = police
POWER = [110, 130, 150, 175, 200, 230, 270, 310, 360, 420, 300]         # HP (10 bits)
ACCEL = [105, 98, 92, 86, 80, 74, 66, 58, 50, 43, 60]                  # 0-100 km/h in tenths of a second
WEIGHT = [1150, 1180, 1200, 1250, 1280, 1300, 1320, 1350, 1380, 1400, 1500]
BASE_PRICE = [5, 8, 12, 20, 30, 45, 60, 80, 100, 130, 50]               # thousands, level 1 performance part
# Slot names: menu text ids after the 161 fixed strings (gen/texts.py): 161 paint, 165 body kits, 169 vinyls,
# 173 rims, 177 performance stages (shared by categories 4..7), + slot.
TEXT_BASE = [161, 165, 169, 173, 177, 177, 177, 177]
# Performance categories 4..7 (engine, turbo, gearbox, tires; applied in race by loadCar): effect type and the
# percent of levels 1..3. Types: 0 acceleration, 1 speed, 3 grip and lighter (2 heavier, 4 unused).
PERF = {4: (0, [5, 10, 15]), 5: (1, [3, 6, 9]), 6: (0, [3, 6, 9]), 7: (3, [4, 8, 12])}


def slots(c, cat):
    """How many slots (0 = category absent) car c has in category cat. The visual ones need images:
    body kits the in-race layers 12+4c, 13+4c (cars 0-6 only); vinyl menu image [3] and rims menu image [2]."""
    if c == 10:
        return 2 if cat == 0 else 1 if cat >= 4 else 0
    if cat == 0:
        return n_colours(c)
    if cat == 1:
        return 3 if c <= 6 else 0
    if cat == 2:
        return 4 if len(CAR_IMAGES[c]) > 3 else 0
    if cat == 3:
        return 4 if len(CAR_IMAGES[c]) > 2 else 0
    return 4


def n_colours(c):
    return 2 if c >= 9 else 3 if c >= 6 else 4


def upgrade_row(c, cat, slot):
    if slot >= slots(c, cat):
        return u16(65535, 65535, 0)
    text = TEXT_BASE[cat] + slot
    if slot == 0 or cat == 0:
        return u16(text, 0, 0)          # stock part / colours: owned from the start, no effect
    if cat < 4:
        return u16(text, BASE_PRICE[c] * slot // 2 + 1, 0)
    kind, pct = PERF[cat]
    return u16(text, BASE_PRICE[c] * (1 << (slot - 1)), kind << 13 | pct[slot - 1])


def car(c):
    top = TOP[c]
    d = u8(88, 18)                                    # in-race body sprite, car animation
    d += u8(20, 100, 60, 15, 40)                     # steerTable (signed bytes, << 8): [1] engine power, percent
    d += u8(30) + u16(top) + u8(top * 6 // 10, top // 4, top * 3 // 8)   # gear speeds: [1] top km/h, others x2
    # stats: [0] 0-100 km/h (the garage's time), [1] 100-0 km/h, in tenths; [4] damage coefficient > 0, [5],[6] size
    d += u8(ACCEL[c], WEIGHT[c] // 40, 18 + min(c, 9), 15, 100, 25, 35, 50, 50, 50)
    cls, letter = 1 + min(c, 9) // 2, 0 if c < 4 else 1 if c < 7 else 2
    d += u16(top, cls << 12 | letter << 10 | POWER[c]) + u8(ACCEL[c]) + u16(WEIGHT[c])
    d += b''.join(upgrade_row(c, r // 4, r % 4) for r in range(32))
    n = n_colours(c) if c < 10 else 2
    image = CAR_IMAGES[c][0] if c < 10 else 88
    return d + u8(n) + b''.join(rgb(HUES[(3 * image + k) % 8]) for k in range(n))


# ---------------------------------------------------------------- SOUND.pak
# One Standard MIDI File, format 0, 1 ms per tick (division 1000, tempo 1 000 000 us per quarter). Sound k plays it
# from LEVEL_MS[k] for DELAY_MS[k] (GameProgress.soundStartTimes / durations), so the file runs to 120 s: a note every
# half second plus one at every sound's start. Race lost (5) falls, race won (6) rises.
LEVEL_MS = [54000, 35000, 26000, 112000, 113000, 48000, 101000, 0, 6000, 9800, 14000, 16000, 17000, 19000, 19700,
            21000, 24000, 25000, 30000]
DELAY_MS = [40000, 11100, 3000, 100, 300, 5100, 9200, 5000, 300, 2000, 300, 100, 450, 200, 1000, 2100, 100, 100, 4100]
END_MS = 120000
ARPEGGIO = [60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65]


def vlq(n):
    out = [n & 0x7F]
    while n > 127:
        n >>= 7
        out.append(0x80 | n & 0x7F)
    return bytes(reversed(out))


def pitch(t, i):
    for k, step in ((5, -2), (6, 2)):
        if LEVEL_MS[k] <= t < LEVEL_MS[k] + DELAY_MS[k]:
            return 72 + step * ((t - LEVEL_MS[k]) // 500)
    return ARPEGGIO[i % len(ARPEGGIO)]


def midi():
    onsets = sorted(set(range(0, END_MS, 500)) | set(LEVEL_MS))
    ev = b'\x00\xff\x51\x03' + (1000000).to_bytes(3, 'big') + b'\x00\xc0\x00'   # tempo, program 0
    now = 0
    for i, t in enumerate(onsets):
        end = onsets[i + 1] if i + 1 < len(onsets) else END_MS
        dur = max(60, end - t - 20)
        p = pitch(t, i)
        ev += vlq(t - now) + u8(0x90, p, 96) + vlq(dur) + u8(0x90, p, 0)
        now = t + dur
    ev += vlq(END_MS - now) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 1000) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# ---------------------------------------------------------------- write
write_pak(os.path.join(OUT, 'ROAD.pak'), ROAD)
write_pak(os.path.join(OUT, 'TRACK.pak'), [track(t) for t in range(8)])
write_pak(os.path.join(OUT, 'CAR.pak'), [car(c) for c in range(11)])
write_pak(os.path.join(OUT, 'SOUND.pak'), [midi(), b''])
