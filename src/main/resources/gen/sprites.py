#!/usr/bin/env python3
"""Writes the placeholder art: /SPRITE.pak (images 0..111, animations 0..41 as entries 112..153), /FONT.pak and the
"more games" PNGs (/ig_spr, /ig_r, /lo_b../lo_g, /ig_1../ig_3, /ig_new) into the resources folder above this one.

Every picture is flat colour: an 8-bit indexed PNG whose palette is index 0 = transparent (tRNS alpha 0),
1 = fill colour, 2 = the same colour darker (outlines), 3 = white. Sprites are outlined boxes with a one-pixel
transparent margin, one box per animation module, so frame pixel (0,0) is always transparent (the zoom code keys on it).

SPRITE.pak image entry (read by loadImage / loadHdpBuffer): u16 H, u16 D, u16 P, u16 N, then H bytes (PNG signature +
IHDR), D bytes (IDAT + IEND), N palette blocks of P bytes (PLTE + tRNS chunks); palette k gives head+block[k]+tail.
Animation entry (little-endian): u16 M, M x (u8 image, u16 x, u16 y, u16 w, u16 h); u16 F, F x (u8 n, n x (u16 module,
s16 dx, s16 dy, u8 flags), s16 left, top, right, bottom); u16 S, S x (u16 L, L x (u16 frame, u8 duration)).
A part's (dx, dy) is where the module's top-left corner goes relative to the draw anchor.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.dont_write_bytecode = True  # keep gen/ free of __pycache__
sys.path.insert(0, HERE)
from pak import write_pak  # noqa: E402

OUT = os.path.dirname(HERE)
N_PAL = 5  # palettes per SPRITE image (more than any palette index the code asks for)


# ---------------------------------------------------------------- PNG pieces
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def palette_block(rgb):
    dark = tuple(c // 2 for c in rgb)
    return chunk(b'PLTE', bytes((0, 0, 0) + tuple(rgb) + dark + (255, 255, 255))) + chunk(b'tRNS', b'\0')


class Canvas:
    """An indexed picture; index 0 (transparent) everywhere until drawn on."""

    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = bytearray(w * h)

    def rect(self, x, y, w, h, c):
        x0, x1 = max(x, 0), min(x + w, self.w)
        for j in range(max(y, 0), min(y + h, self.h)):
            if x1 > x0:
                self.px[j * self.w + x0:j * self.w + x1] = bytes([c]) * (x1 - x0)

    def box(self, x, y, w, h, margin=1):
        """Index-2 outline filled with index 1, inset by a transparent margin."""
        x, y, w, h = x + margin, y + margin, w - 2 * margin, h - 2 * margin
        if w > 0 and h > 0:
            self.rect(x, y, w, h, 2)
            if w > 2 and h > 2:
                self.rect(x + 1, y + 1, w - 2, h - 2, 1)
        return self

    def head_tail(self):
        head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
        raw = b''.join(b'\0' + bytes(self.px[j * self.w:(j + 1) * self.w]) for j in range(self.h))
        return head, chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

    def png(self, rgb):
        head, tail = self.head_tail()
        return head + palette_block(rgb) + tail


def flat(w, h):
    """An opaque picture: the whole area is one outlined box."""
    return Canvas(w, h).box(0, 0, w, h, margin=0)


HUES = [(200, 60, 60), (60, 140, 220), (230, 190, 50), (70, 180, 90), (180, 80, 200), (230, 120, 40),
        (60, 190, 190), (150, 150, 150)]
FONT_COLOURS = [(255, 255, 255), (255, 220, 60), (160, 160, 160), (255, 110, 50), (90, 200, 255)]


def image_entry(cv, colours):
    head, tail = cv.head_tail()
    blocks = [palette_block(c) for c in colours]
    assert len(head) == 33 and len(tail) < 65536 and len({len(b) for b in blocks}) == 1
    return struct.pack('<4H', len(head), len(tail), len(blocks[0]), len(blocks)) + head + tail + b''.join(blocks)


# ---------------------------------------------------------------- sheets and animations
class Sheet:
    """An image sized by the modules packed into it (left to right, in rows)."""

    def __init__(self, maxw=256):
        self.maxw, self.x, self.y, self.rowh, self.w = maxw, 0, 0, 0, 0
        self.rects = {}

    def place(self, w, h):
        if (w, h) not in self.rects:  # boxes of one size share one rectangle
            if self.x and self.x + w > max(self.maxw, w):
                self.x, self.y, self.rowh = 0, self.y + self.rowh, 0
            self.rects[(w, h)] = (self.x, self.y, w, h)
            self.x += w
            self.rowh = max(self.rowh, h)
            self.w = max(self.w, self.x)
        return self.rects[(w, h)]

    def canvas(self):
        cv = Canvas(max(self.w, 8), max(self.y + self.rowh, 8))
        for (x, y, w, h) in self.rects.values():
            cv.box(x, y, w, h)
        return cv


sheets = {}


class Anim:
    def __init__(self):
        self.modules, self.frames, self.seqs = [], [], []

    def frame(self, parts, bbox=None):
        """parts: (image, left, top, right, bottom) boxes relative to the anchor; returns the frame id."""
        refs = []
        for img, l, t, r, b in parts:
            m = (img,) + sheets.setdefault(img, Sheet()).place(r - l, b - t)
            if m not in self.modules:
                self.modules.append(m)
            refs.append((self.modules.index(m), l, t))
        if bbox is None:
            bbox = (min(p[1] for p in parts), min(p[2] for p in parts), max(p[3] for p in parts), max(p[4] for p in parts))
        self.frames.append((refs, bbox))
        return len(self.frames) - 1

    def seq(self, parts, bbox=None, dur=4):
        """Appends a one-frame sequence; returns its index."""
        self.seqs.append([(self.frame(parts, bbox), dur)])
        return len(self.seqs) - 1

    def seqs_from(self, img, count, boxes, default):
        """Sequences 0..count-1 on one image, one box each: boxes[s] or the default box."""
        for s in range(count):
            self.seq([(img,) + boxes.get(s, default)])
        return self

    def data(self):
        out = struct.pack('<H', len(self.modules)) + b''.join(struct.pack('<B4H', *m) for m in self.modules)
        out += struct.pack('<H', len(self.frames))
        for refs, bbox in self.frames:
            out += struct.pack('<B', len(refs)) + b''.join(struct.pack('<HhhB', m, dx, dy, 0) for m, dx, dy in refs)
            out += struct.pack('<4h', *bbox)
        out += struct.pack('<H', len(self.seqs))
        for steps in self.seqs:
            out += struct.pack('<H', len(steps)) + b''.join(struct.pack('<HB', f, d) for f, d in steps)
        return out


def spread(first, last, box):
    return {s: box for s in range(first, last + 1)}


anims = [Anim() for _ in range(42)]  # never-loaded ids stay empty (M = F = S = 0)

# Fonts 0..2 on images 40..42: glyph g = frame g = a box; narrow box for thin characters. Sequence 0 lists them all.
CODES = list(range(33, 127)) + list(range(161, 256))
NARROW = set(map(ord, ".,:;!'|`il1"))
FONTS = [  # (wide w, narrow w, h, line height, space advance)
    (10, 5, 14, 16, 6),
    (7, 4, 10, 12, 4),
    (10, 5, 14, 16, 6),
]
font_pak = b''
for f, (ww, nw, gh, line, space) in enumerate(FONTS):
    a = anims[f]
    glyphs = [a.frame([(40 + f, 0, 0, nw if c in NARROW else ww, gh)]) for c in CODES]
    a.seqs.append([(g, 1) for g in glyphs])
    font_pak += struct.pack('<HHhhh', len(CODES), 255, 0, line, space) + struct.pack('<%dH' % len(CODES), *CODES)

# 3: menu UI on image 43 (0/1 arrows, 2/3 soft keys, 4-11 tuning categories, 14 "new"), 15-22 track icons on 44-51.
a = anims[3]
ui = {0: (-5, -8, 5, 8), 1: (-5, -8, 5, 8), 2: (0, -12, 12, 0), 3: (-12, -12, 0, 0), 14: (-10, -6, 10, 6)}
ui.update(spread(4, 11, (0, -12, 30, 12)))
a.seqs_from(43, 15, ui, (-8, -8, 8, 8))
for t in range(8):
    a.seq([(44 + t, -45, -35, 45, 35)])

# 4: pictures on images 52/53: 0/1 result screen side picture, 2/3 title-screen picture, 4-9 small pieces.
sheets[52], sheets[53] = Sheet(352), Sheet(352)
a = anims[4]
for s in range(10):
    box = (-60, -150, 60, 130) if s < 2 else (-176, -131, 176, 124) if s < 4 else (-12, -12, 12, 12)
    a.seq([(52 + (s % 2 if s < 4 else 0),) + box])

# 5..14: menu cars. Images per car: [0] body (palette = colour), [1] name plate and body kits, [2] rims, [3] vinyl.
CAR_IMAGES = [[54, 55, 56, 57], [58, 59, 60, 61], [62, 63], [64, 65, 66, 67], [68, 69, 70, 71], [72, 73, 74, 75],
              [76, 77, 78], [79, 80], [81, 82], [83, 84]]
BODY = (-70, -22, 70, 22)
for c, imgs in enumerate(CAR_IMAGES):
    a, body, kit = anims[5 + c], imgs[0], imgs[1]
    a.seq([(body,) + BODY])                                                     # 0 body
    a.seq([(kit, 4, -10, 38, 10)])                                              # 1 name plate
    a.seq([(kit, -66, 14, 66, 20)])                                             # 2 stock bumper
    a.seq([(kit, -68, 12, 68, 21)])                                             # 3 body kit 1
    a.seq([(kit, -68, 10, 68, 21), (kit, -70, -26, -50, -18)])                  # 4 body kit 2 + spoiler
    a.seq([(imgs[3], -50, -4, 50, 4)] if len(imgs) > 3 else [], BODY)           # 5 vinyl (no image: empty frame)
    a.seq([(imgs[2], -52, 10, -32, 24), (imgs[2], 32, 10, 52, 24)] if len(imgs) > 2 else [], BODY)  # 6 rims

# Race: 15 fx (85), 16 dust (86), 17 help pictures (87), 18 car body (88), 27 police (97), 28 track object (98),
# 29 tourist (99), 30 bonus (100), 31 HUD (101), 32 HUD parts (102), 41 chase target (111).
# Road entities are anchored at their bottom centre; HUD and menu pieces around their centre.
fx = spread(0, 2, (-60, -16, 60, 16))
fx.update(spread(11, 15, (-40, -16, 40, 16)))
fx.update(spread(23, 25, (-40, -30, 40, 30)))
anims[15].seqs_from(85, 26, fx, (-16, -12, 16, 12))
anims[16].seqs_from(86, 8, {}, (-12, -8, 12, 8))
anims[17].seqs_from(87, 36, spread(32, 35, (-50, -30, 50, 30)), (-16, -16, 16, 16))
anims[18].seqs_from(88, 31, {}, (-30, -40, 30, 0))
anims[27].seqs_from(97, 31, {}, (-30, -40, 30, 0))
anims[28].seqs_from(98, 8, {}, (-20, -40, 20, 0))
anims[29].seqs_from(99, 8, {}, (-28, -36, 28, 0))
anims[30].seqs_from(100, 8, {}, (-16, -16, 16, 16))
hud = {0: (-16, -6, 16, 6), 1: (-16, -6, 16, 6), 2: (-120, -10, 120, 10), 4: (-119, -7, 119, 7),
       15: (-68, -8, 68, 8), 16: (-68, -6, 68, 6), 17: (-40, -10, 40, 10), 26: (-30, -15, 30, 15),
       27: (-30, -15, 30, 15), 28: (-5, -7, 5, 7), 38: (-12, -6, 12, 6)}
hud.update(spread(5, 13, (-9, -12, 11, 14)))    # boost count icon
hud.update(spread(18, 25, (-6, -6, 6, 6)))      # opponents left
hud.update(spread(29, 37, (-20, -18, 20, 18)))  # rank / countdown digit
hud.update(spread(39, 43, (-40, -30, 40, 30)))  # help pictures
anims[31].seqs_from(101, 44, hud, (-12, -12, 12, 12))
anims[32].seqs_from(102, 16, {}, (-8, -8, 8, 8))
anims[41].seqs_from(111, 2, {1: BODY}, (-15, -30, 15, 0))

# ---------------------------------------------------------------- images
images = {0: flat(352, 416), 1: flat(352, 352), 2: flat(352, 3), 3: flat(320, 3), 103: flat(352, 80)}
for t, off in enumerate([15, 16, 25, 22, 9, 16, 11, 33]):  # track bars, shown from row `off` down, 62 rows
    images[4 + t] = flat(352, 62 + off)
BODY_W, BODY_H = sheets[88].w, sheets[88].y + sheets[88].rowh  # in-race tuning layers match the body sprite
for c in range(7):  # 12+4c: body kit 1, body kit 2, rims, vinyl; drawn at (0,0) over the body
    images[12 + 4 * c] = Canvas(BODY_W, BODY_H).box(4, 30, 52, 10)
    images[13 + 4 * c] = Canvas(BODY_W, BODY_H).box(2, 28, 56, 12).box(2, 2, 14, 7)
    images[14 + 4 * c] = Canvas(BODY_W, BODY_H).box(6, 28, 12, 12).box(42, 28, 12, 12)
    images[15 + 4 * c] = Canvas(BODY_W, BODY_H).box(10, 14, 40, 7)
for i, sh in sheets.items():
    assert i not in images
    images[i] = sh.canvas()

entries = []
for i in range(112):
    cv = images.get(i) or flat(8, 8)  # free slots: tiny blanks
    colours = FONT_COLOURS if 40 <= i <= 42 else [HUES[(3 * i + k) % len(HUES)] for k in range(N_PAL)]
    entries.append(image_entry(cv, colours))
entries += [a.data() for a in anims]
write_pak(os.path.join(OUT, 'SPRITE.pak'), entries)
write_pak(os.path.join(OUT, 'FONT.pak'), [font_pak])

# ---------------------------------------------------------------- "more games" screen (plain PNG files)
def glyph_sheet(w, h):
    cv = Canvas(w, h)
    for g in range(96):  # glyph g in the 32 px cell (32*(g%16), 32*(g//16)), cut to its width and 24 rows
        cv.box(32 * (g % 16), 32 * (g // 16), 16, 24)
    return cv


spr = glyph_sheet(496, 248)
for x, y, w, h in [(262, 194, 32, 54), (296, 194, 32, 54), (376, 194, 32, 54), (410, 194, 32, 54),
                   (352, 194, 20, 20), (330, 216, 24, 20)]:  # arrows (normal, pressed) and soft-key icons
    spr.rect(x, y, w, h, 0)
    spr.box(x, y, w, h)
plain = {'ig_spr': (spr, (255, 255, 255)), 'ig_r': (glyph_sheet(496, 216), (255, 220, 60)),
         'ig_new': (Canvas(40, 16).box(0, 0, 40, 16), (230, 40, 40))}
for k, name in enumerate(['lo_b', 'lo_c', 'lo_d', 'lo_e', 'lo_f', 'lo_g']):
    plain[name] = (flat(200, 120), HUES[k])
for k in range(3):
    plain['ig_%d' % (k + 1)] = (flat(352, 416), HUES[k + 5])
for name, (cv, rgb) in plain.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(cv.png(rgb))
