#!/usr/bin/env python3
# Writes the five text packs /TEXT_EN.pak, /TEXT_DE.pak, /TEXT_ES.pak, /TEXT_FR.pak, /TEXT_IT.pak.
#
# Layout of one entry, as loadTexts reads it: u16 LE string count, then per string a u16 LE byte
# length and the bytes (ISO-8859-1, 0x0A = newline). A pack holds four entries:
#   0 menu strings, 1 credits (about screen), 2 in-race strings, 3 "more games" strings.
# All five packs carry the same English text; only the language names name each language.
#
# Rules the game's code puts on the strings (see the comment of each group for the details):
#   - a string that is turned into an image (renderText / renderTextImage) must not be empty;
#   - plain ASCII 32..126 only (the fonts map 33..126), never a 0 byte;
#   - '^' is the lock glyph that the menus put in front of locked modes and tracks, and the line
#     break of the "more games" screen: do not use it anywhere else;
#   - no apostrophe (the font draws it shifted).
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from pak import write_pak  # noqa: E402

OUT_DIR = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))


def place(count, groups):
    """Builds a list of `count` strings from (first index, [strings]) groups; every index once."""
    table = [None] * count
    for start, strings in groups:
        for k, s in enumerate(strings):
            i = start + k
            assert i < count, 'index %d beyond %d' % (i, count)
            assert table[i] is None, 'index %d given twice' % i
            table[i] = s
    missing = [i for i, s in enumerate(table) if s is None]
    assert not missing, 'indices not given: %s' % missing
    return table


# The ten cars (menu 102..111 and, in the same order, the rival names 61..70 in race).
CAR_NAMES = [
    'VELTRA S', 'KORRIN GT', 'MAZURO R', 'TESKAR V6', 'ORVIN RS',
    'SOLVARA X', 'QUENTAR R', 'PYRRAX GT', 'ZENDRA V12', 'HALVEX RS',
]
# The four race modes, in raceSettings[2] order.
MODE_NAMES = ['RACE', 'DUEL', 'BEAT THEM ALL', 'COP CHASE']

# ---------------------------------------------------------------------------------------------
# Entry 0: menu strings (161, indices 0..160), plus upgrade names from 161 on (CAR.pak text ids).
# ---------------------------------------------------------------------------------------------
MENU = place(181, [
    # 0: "please wait" screens before and after the help pages (drawText, font 0).
    # 1: cursor drawn right-aligned at x 161 left of the selected sound-prompt answer.
    (0, ['LOADING...', '>']),
    # 2..8: main menu entries 0,1,2,4,5,6,7 (entry 3 is "more games" = entry 3 string 0).
    (2, ['QUICK RACE', 'RACE MODES', 'GARAGE', 'OPTIONS', 'HELP', 'ABOUT', 'EXIT']),
    # 9: title of the race mode menu. 10..13: the modes (locked ones get "^ " put in front).
    (9, ['SELECT MODE']),
    (10, MODE_NAMES),
    # 14..32: options menu images 0..18 = texts 14+i, all rendered as images.
    #   14..17 row labels; 18/19 vibration off/on; 20..23 volume 0..3; 24/25 metric/imperial;
    #   26 language title (also the first-run language screen title); 27..31 the five languages
    #   in languageCodes order EN, DE, ES, FR, IT; 32 rendered but not drawn.
    (14, ['UNITS', 'SOUND', 'VIBRATION', 'LANGUAGE']),
    (18, ['OFF', 'ON']),
    (20, ['OFF', 'LOW', 'MEDIUM', 'HIGH']),
    (24, ['KM/H', 'MPH']),
    (26, ['LANGUAGE']),
    (27, ['ENGLISH', 'DEUTSCH', 'ESPANOL', 'FRANCAIS', 'ITALIANO']),
    (32, ['OPTIONS']),
    # 33: not read by the code.
    (33, ['HELP']),
    # 34..42: the nine help pages, word-wrapped to 222 x 184 px in font 1. Page k shows the demo
    # animation of that page (0 driving, 1 braking, 2 nitro, 3 takedown, 4 police, 5 pursuit bar,
    # 6 nitro bar, 7 position, 8 money).
    (34, [
        'DRIVING: PRESS UP OR 2 TO SPEED UP AND DOWN OR 8 TO BRAKE. STEER WITH LEFT AND RIGHT, '
        'OR WITH 4 AND 6.',
        'BRAKING: SLOW DOWN BEFORE TIGHT BENDS. RUNNING OFF THE ROAD COSTS YOU A LOT OF SPEED.',
        'NITRO: DARING MOVES FILL YOUR NITRO. PRESS FIRE OR 5 FOR A BURST OF SPEED.',
        'TAKEDOWNS: RAM RIVALS AND POLICE CARS UNTIL THEY ARE WRECKED TO EARN BIG BONUSES.',
        'POLICE: WILD DRIVING DRAWS THE POLICE. IF THEY STOP YOU, YOU LOSE HALF OF THE PRIZE '
        'COLLECTED SO FAR.',
        'PURSUIT METER: THE BAR AT THE TOP RIGHT SHOWS HOW HARD THE POLICE ARE AFTER YOU. THE '
        'FULLER IT GETS, THE MORE COPS JOIN THE CHASE.',
        'NITRO GAUGE: THE BAR AT THE BOTTOM SHOWS YOUR NITRO. UP TO 8 CHARGES CAN BE STORED.',
        'POSITION: YOUR PLACE IN THE RACE AND THE RIVALS STILL RUNNING ARE SHOWN AT THE TOP '
        'LEFT.',
        'MONEY: WIN RACES AND BONUSES TO EARN CASH. MORE MONEY UNLOCKS NEW MODES, TRACKS, CARS '
        'AND UPGRADES.',
    ]),
    # 43: title of the bet menu (duel); the amounts are built by the code ("10000 $").
    (43, ['PLACE YOUR BET']),
    # 44..50: loading hints, word-wrapped to 139 x 124 px in font 1. Mode 0 picks one of 44..47
    # at random; modes 1, 2, 3 show 48, 49, 50.
    # 47..50 are also the mode descriptions of the mode menu (wrapped to 350 x 92 px, rendered
    # as images: must not be empty, first word must fit).
    (44, [
        'TIP: DARING DRIVING FILLS YOUR NITRO FASTER.',
        'TIP: WATCH THE PURSUIT METER. TOO MUCH CHAOS BRINGS MORE POLICE.',
        'TIP: UPGRADE YOUR CAR IN THE GARAGE TO STAY AHEAD.',
        'RACE TWO RIVALS OVER THREE LAPS. FINISH IN THE TOP THREE TO WIN PRIZE MONEY.',
        'PLACE A BET AND RACE ONE RIVAL. ONLY A WIN PAYS OUT.',
        'WRECK RIVALS AND POLICE CARS TO SCORE POINTS. SCORE 6 OR MORE TO WIN.',
        'CHASE DOWN THE OUTLAWS AND WRECK THE TARGET CAR BEFORE IT GETS AWAY.',
    ]),
    # 51, 52: caption under the loading picture (picture 0 or 1), font 1.
    (51, ['GET READY TO RACE', 'START YOUR ENGINES']),
    # 53..59: result screens. 53 title (also of the unlock screen); 54 rank line, shown as
    # 54 + " " + 77+rank; 55 money label of the unlock screen; 56 prize label (followed by the
    # amount); 57 duel winnings label; 58 duel headline; 59 rank line of the cop chase result.
    (53, ['CONGRATULATIONS!', 'YOU FINISHED', 'MONEY', 'TOTAL PRIZE', 'WINNINGS',
          'YOU WON THE BET!', 'TARGET STOPPED!']),
    # 60..67: result lines with a count, shown as text + " X " + count + ":" and the amount.
    #   Counter pairs of the race events: 60 cop takedowns, 61 outlaw rams, 62 takedowns,
    #   63 rams, 64 traffic hits, 65 smashed objects, 66 oncoming lane, 67 slipstream.
    (60, ['COP TAKEDOWNS', 'OUTLAW RAMS', 'TAKEDOWNS', 'RAMS', 'TRAFFIC HITS',
          'SMASHED OBJECTS', 'ONCOMING LANE', 'SLIPSTREAM']),
    # 68..72: result lines with an amount only, shown as text + ":". 72 is the place prize.
    # 73: amount lost when busted (shown as "-N $").
    # 74, 75, 76: the cop chase result uses these instead of 60, 65 and 72.
    (68, ['GRINDING', 'STUNTS', 'EXTRA BONUS', 'CRASHES', 'PLACE PRIZE', 'BUSTED',
          'OUTLAWS WRECKED', 'PROPERTY DAMAGE', 'CHASE REWARD']),
    # 77..79: rank 0..2, appended to 54.
    (77, ['1ST', '2ND', '3RD']),
    # 80..87: unlock lines, shown as count + " " + text: 80..83 for a count of one, 84..87 for
    # more (modes, tracks, cars, upgrades).
    (80, ['NEW RACE MODE', 'NEW TRACK', 'NEW CAR', 'NEW UPGRADE',
          'NEW RACE MODES', 'NEW TRACKS', 'NEW CARS', 'NEW UPGRADES']),
    # 88..90: track difficulty 0..2, shown as 159 + ": " + text.
    (88, ['EASY', 'MEDIUM', 'HARD']),
    # 91, 92, 95, 97: soft key labels (font 1): 91 right key (back), 92 and 95 left key
    # (continue / select), 97 right key in the tuning screen reached from a race (start it).
    # 93, 94: answers NO / YES (exit question; the sound prompt lists 94 first = sound on).
    # 96: not read by the code.
    (91, ['BACK', 'NEXT', 'NO', 'YES', 'SELECT', 'OK', 'RACE']),
    # 98 sound prompt question; 99 blinking line of the title screen; 100 exit question;
    # 101 price of a locked car, track or upgrade, shown as 101 + " " + price + " $".
    (98, ['ENABLE SOUND?', 'PRESS ANY KEY', 'EXIT THE GAME?', 'UNLOCK AT']),
    # 102..111: car names.
    (102, CAR_NAMES),
    # 112..116: car stat captions (font 1), each followed by its value: 112 top speed,
    # 113 class and power, 114 weight, 115 acceleration (metric) or 116 instead (imperial).
    (112, ['TOP SPEED', 'POWER', 'WEIGHT', '0-100 KM/H', '0-60 MPH']),
    # 117, 118: car sub menu (tune the car or go racing).
    (117, ['TUNE UP', 'RACE']),
    # 119..126: tuning categories 0..7: paint, body kit, vinyl, rims, then performance parts.
    (119, ['PAINT', 'BODY KIT', 'VINYL', 'RIMS', 'ENGINE', 'TURBO', 'GEARBOX', 'TIRES']),
    # 127..134: track names; 135..142: track subtitles.
    (127, ['HARBOR DRIVE', 'OLD TOWN', 'SUNSET COAST', 'PINE VALLEY',
           'DESERT HIGHWAY', 'CANYON PASS', 'CITY LIGHTS', 'SUMMIT ROAD']),
    (135, ['BY THE DOCKS', 'NARROW STREETS', 'ALONG THE BEACH', 'THROUGH THE WOODS',
           'LONG STRAIGHTS', 'TIGHT BENDS', 'LATE AT NIGHT', 'UP THE MOUNTAIN']),
    # 143..150: track lengths (metric); 151..158: the same in miles. Shown as 160 + ": " + text.
    (143, ['3.2 KM', '3.6 KM', '4.1 KM', '4.5 KM', '4.8 KM', '5.2 KM', '5.7 KM', '6.3 KM']),
    (151, ['2.0 MI', '2.2 MI', '2.5 MI', '2.8 MI', '3.0 MI', '3.2 MI', '3.5 MI', '3.9 MI']),
    # 159, 160: captions; the code appends ": " (" : " in French) and the value.
    (159, ['DIFFICULTY', 'LENGTH']),
    # 161..180: upgrade names for the CAR.pak text ids (row r: category (r-1)/4, slot (r-1)%4),
    # rendered as images in the tuning screen. Four per category group:
    #   161..164 paint slots, 165..168 body kits, 169..172 vinyls, 173..176 rims,
    #   177..180 performance stages (shared by the four performance categories).
    (161, ['FACTORY PAINT', 'METALLIC PAINT', 'PEARL PAINT', 'MATTE PAINT']),
    (165, ['STOCK BODY', 'SPORT KIT', 'RACE KIT', 'WIDE KIT']),
    (169, ['NO VINYL', 'STRIPES', 'FLAMES', 'TRIBAL']),
    (173, ['STOCK RIMS', 'ALLOY RIMS', 'SPOKE RIMS', 'CHROME RIMS']),
    (177, ['STOCK', 'STAGE 1', 'STAGE 2', 'STAGE 3']),
])

# ---------------------------------------------------------------------------------------------
# Entry 1: credits of the about screen. Strings 0..82 are the paragraphs (each word-wrapped to
# 342 px in font 1; a string starting with 0x0A is one blank line); string 1 gets " " and the
# MIDlet-Version appended (not wrapped: keep it short). String 84 is the right soft key label
# of the about screen (drawSoftKeys(84, -1) while this entry is loaded), so the entry holds 85.
# ---------------------------------------------------------------------------------------------
BLANK = '\n'
CREDIT_SECTIONS = [
    ('GAME DESIGN', ['THE DESIGN TEAM']),
    ('PROGRAMMING', ['THE ENGINE TEAM', 'THE GAMEPLAY TEAM']),
    ('GRAPHICS', ['THE ART TEAM']),
    ('CARS', ['THE VEHICLE ARTISTS']),
    ('TRACKS', ['THE LEVEL DESIGNERS']),
    ('MUSIC AND SOUND', ['THE AUDIO TEAM']),
    ('USER INTERFACE', ['THE MENU TEAM']),
    ('TESTING', ['THE QUALITY TEAM', 'EVERY PLAYER WHO SENT US A REPORT']),
    ('PRODUCTION', ['THE PRODUCTION TEAM']),
    ('LOCALISATION', ['THE LANGUAGE TEAM']),
    ('SPECIAL THANKS', ['OUR FAMILIES AND FRIENDS', 'EVERYONE WHO PLAYED THE EARLY BUILDS']),
]
CREDITS = ['CREDITS', 'VERSION', BLANK, BLANK]
for title, lines in CREDIT_SECTIONS:
    CREDITS += [title] + lines + [BLANK, BLANK]
CREDITS += [
    'ALL CARS, TRACKS, PLACES AND NAMES IN THIS GAME ARE MADE UP. ANY LIKENESS TO REAL ONES IS '
    'A COINCIDENCE.',
    BLANK,
    'DRIVE SAFELY IN REAL LIFE. STREET RACING BELONGS ON YOUR PHONE, NOT ON THE ROAD.',
    BLANK, BLANK,
    'HOW TO PLAY',
    'UP OR 2: SPEED UP',
    'DOWN OR 8: BRAKE',
    'LEFT OR 4: STEER LEFT',
    'RIGHT OR 6: STEER RIGHT',
    'FIRE OR 5: NITRO',
    'RIGHT SOFT KEY: PAUSE',
    BLANK, BLANK,
    'MONEY UNLOCKS NEW RACE MODES, TRACKS, CARS AND UPGRADES.',
    BLANK, BLANK,
]
CREDITS += [BLANK] * (82 - len(CREDITS))
CREDITS += ['THANK YOU FOR PLAYING!']
assert len(CREDITS) == 83, len(CREDITS)
ABOUT = place(85, [
    (0, CREDITS),
    # 83: not read by the code.
    (83, [BLANK]),
    # 84: right soft key label on the about screen.
    (84, ['BACK']),
])

# ---------------------------------------------------------------------------------------------
# Entry 2: in-race strings (87, indices 0..86).
# ---------------------------------------------------------------------------------------------
RACE = place(87, [
    # 0: "please wait" screen after the race. 1: not read by the code.
    (0, ['LOADING...', '>']),
    # 2..6: pause menu entries. 3 and 4 are shown as "text value" (joined with one space):
    # 3 + 7..10 (volume 0..3), 4 + 11/12 (vibration off/on).
    (2, ['CONTINUE', 'SOUND', 'VIBRATION', 'QUIT RACE', 'EXIT GAME']),
    (7, ['OFF', 'LOW', 'MEDIUM', 'HIGH']),
    (11, ['OFF', 'ON']),
    # 13: confirmation question (quit race / exit game); 14 NO, 15 YES (15 is the one that acts).
    (13, ['ARE YOU SURE?', 'NO', 'YES']),
    # 16, 17: not read by the code.
    (16, ['OK', 'BACK']),
    # 18: label in the pause and confirmation boxes; also drawn at the top of the slow-motion
    # nitro view when no event message is up (message id 18 = none).
    (18, ['PAUSE']),
    # 19..44: event messages, text = event + 18 (events 1..26), font 0, centred at the top.
    # A 0x0A after the first character makes a two-line message.
    (19, [
        'ONCOMING LANE!',       # 1  bonus per second while it lasts
        'SLIPSTREAM!',          # 2  bigger bonus per second while it lasts
        'NEAR MISS!',           # 3
        'GRINDING!',            # 4  hard contact per second (a penalty in cop chase)
        'GRIND!',               # 5  light contact per second (a penalty in cop chase)
        'TOP SPEED!',           # 6  above 200 km/h
        'NICE DRIVING!',        # 7  no scoring case
        'CRASH!',               # 8
        'SMASH!',               # 9  hit something else (roadside object)
        'TRAFFIC HIT!',         # 10 hit a civilian car
        'SIDE SLAM!',           # 11 rival, side contact, hard
        'SIDE BUMP!',           # 12 rival, side contact, light
        'BUMP!',                # 13 rival, light
        'RAM!',                 # 14 rival, hard (event 27 shows this too)
        'COP BUMPED!',          # 15
        'COP RAMMED!',          # 16
        'YOU GOT HIT!',         # 17 a rival hit you (beat them all)
        'TAKEDOWN!',            # 18 rival wrecked
        'TAKEDOWN!',            # 19
        'COP TAKEDOWN!',        # 20 police car wrecked
        'COP TAKEDOWN!',        # 21
        'OUTLAW RAMMED!',       # 22 cop chase: hit an escort car
        'OUTLAW WRECKED!',      # 23 cop chase: escort car wrecked
        'TARGET WRECKED!',      # 24 cop chase: target wrecked
        'CIVILIAN HIT!',        # 25 cop chase: hit a civilian car
        'RIVAL AHEAD IN',       # 26 duel: the code appends "\n<distance> M" (or " Y")
    ]),
    # 45: busted title; the line below is 46 + "\n" + amount + " " + 47 (not in duel).
    (45, ['BUSTED!', 'HALF OF YOUR PRIZE IS LOST:', '$']),
    # 48 race won; 49 race lost; 50 HUD bet label in duel (50 + " " + amount + "$");
    # 51 duel lost; 52 duel intro, shown as 52 + "\n" + rival name (61..70).
    (48, ['YOU WIN!', 'RACE LOST', 'BET', 'DUEL LOST', 'YOUR RIVAL DRIVES']),
    # 53: beat them all, shown as points + " " + text. 54/55: cop chase won / lost.
    (53, ['POINTS', 'TARGET WRECKED!', 'TARGET GOT AWAY']),
    # 56..59: race intro title per mode, 60 for a quick race; shown as " -- " + text + " -- ".
    (56, MODE_NAMES + ['QUICK RACE']),
    # 61..70: rival car names by class id 0..9 (same order as menu 102..111). 71: not read.
    (61, CAR_NAMES),
    (71, ['POLICE CAR']),
    # 72: blinking line under the rules.
    (72, ['PRESS ANY KEY']),
    # 73..86: rules shown before the start as "- " + text, font 0 from x 20 (a 0x0A adds a line
    # and moves the next rule down): mode 2 73..77, mode 3 78..80, mode 1 81..83, mode 0 84..86.
    (73, ['WRECK A COP: 1 POINT', 'WRECK A RIVAL: 1-2 POINTS', '10 POINTS: FIRST PRIZE',
          '8 POINTS: SECOND PRIZE', '6 POINTS: THIRD PRIZE']),
    (78, ['CHASE DOWN THE OUTLAWS', 'WRECK THE TARGET CAR', 'DO NOT HIT CIVILIANS']),
    (81, ['CATCH YOUR RIVAL ON\nTHE SECOND LAP', 'BEAT THEM TO THE LINE', 'ONLY A WIN PAYS\nTHE BET']),
    (84, ['FINISH IN THE TOP THREE', 'WRECK RIVALS FOR BONUSES', 'AVOID THE POLICE']),
])

# ---------------------------------------------------------------------------------------------
# Entry 3: "more games" strings (60, indices 0..59). Everything except string 0 goes to the
# SplashScreen, which upper-cases it and draws only codes 32..90; '^' breaks a line.
# ---------------------------------------------------------------------------------------------
PROMO_CODES = ['PPTT', 'BRAR', 'RF06']          # GameProgress.promoGameCodes
PROMO_TITLES = ['CRYSTAL^PUZZLE', 'MOON^BOWLING', 'SAND^RALLY']
# Where each promo code sits among 7..32 (its title then sits 27 further on, 34..59).
PROMO_SLOTS = [7, 12, 20]
CODES = ['XG%02d' % k for k in range(26)]        # codes that match no promo game
TITLES = ['MORE^GAMES'] * 26
for code, title, slot in zip(PROMO_CODES, PROMO_TITLES, PROMO_SLOTS):
    CODES[slot - 7] = code
    TITLES[slot - 7] = title
MORE = place(60, [
    # 0: main menu entry 3 (game font, rendered as an image).
    (0, ['MORE GAMES']),
    # 1: label box over a game splash whose URL opens ('^' allowed, two lines fit).
    # 2: label box on the sports and operator pages (one line; a '^' is skipped there).
    (1, ['PRESS FIRE^TO GET IT', 'PRESS FIRE TO VISIT']),
    # 3, 4: not read by the code.
    (3, ['NEW', 'TOP']),
    # 5: title of the sports page; 6: title of the operator link page.
    (5, ['SPORTS GAMES^FOR YOUR PHONE', 'EVEN MORE^GREAT GAMES']),
    # 7..32: game codes compared with promoGameCodes; each promo code exactly once.
    (7, CODES),
    # 33: not read by the code.
    (33, ['GAMES']),
    # 34..59: title of the game whose code is at index - 27.
    (34, TITLES),
])


def check():
    def printable(s, lo=32, hi=126, extra='\n'):
        return all(lo <= ord(c) <= hi or c in extra for c in s)

    for name, table in (('menu', MENU), ('about', ABOUT), ('race', RACE), ('more', MORE)):
        for i, s in enumerate(table):
            assert printable(s), (name, i, s)
            assert "'" not in s, (name, i, s)
            assert '^' not in s or name == 'more', (name, i, s)
            assert 0 < len(s) < 65536, (name, i)
    # Splash strings: upper case codes 32..90 and '^', no break at index 0.
    for i in range(1, 60):
        s = MORE[i]
        assert printable(s, 32, 90, '^') and not s.startswith('^'), (i, s)
    for code in PROMO_CODES:
        assert MORE[7:33].count(code) == 1, code
    # Credits: version paragraph plain, blank-line marker at byte 0 only where meant.
    assert ABOUT[1][0] != '\n'
    assert MENU[27:32] == ['ENGLISH', 'DEUTSCH', 'ESPANOL', 'FRANCAIS', 'ITALIANO']


def encode(table):
    out = bytearray(struct.pack('<H', len(table)))
    for s in table:
        b = s.encode('iso-8859-1')
        out += struct.pack('<H', len(b)) + b
    return bytes(out)


def main():
    check()
    entries = [encode(MENU), encode(ABOUT), encode(RACE), encode(MORE)]
    for lang in ('EN', 'DE', 'ES', 'FR', 'IT'):
        path = os.path.join(OUT_DIR, 'TEXT_%s.pak' % lang)
        write_pak(path, entries)
        print('wrote', path, os.path.getsize(path), 'bytes')


if __name__ == '__main__':
    main()
