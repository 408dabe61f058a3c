#!/usr/bin/env python3
"""Writes the placeholder data files that the game reads from the root of its JAR:
offsetsMappings (the resource index) and resources0 .. resources10 (the banks).

Art is blank: flat one- or two-colour images at the sizes the code draws or cuts, fonts are
glyph strips of plain blocks, sprite frames are plain rectangles. Texts are short upper-case
placeholders naming their bank and offset. Sounds are short MIDI files (WAV for tracks 0, 1, 16).
Run from the project root: python3 tools/make_resources.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

res = {}  # global resource index -> (bank, bytes)


def put(rid, bank, data):
    assert rid not in res, rid
    res[rid] = (bank, bytes(data))


# ---------------------------------------------------------------- images (SplashCanvas.encodePng)

def image(w, h, colors, transparent=False, pixel=None):
    """Packed paletted image, 1 bit per pixel: u32 header, RGB palette, rows with filter byte 0."""
    row = (w + 7) // 8
    assert w <= 511 and h <= 511 and (row + 1) * h <= 65535
    head = (int(transparent) << 30) | (1 << 26) | (w << 17) | (h << 8) | (len(colors) - 1)
    out = bytearray(struct.pack('>I', head))
    for c in colors:
        out += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
    for y in range(h):
        bits = bytearray(row)
        for x in range(w):
            if pixel(x, y):
                bits[x >> 3] |= 0x80 >> (x & 7)
        out += b'\0' + bits
    return out


def framed(w, h, fill=0x808080, edge=0xFFFFFF, transparent=False):
    """A flat rectangle with a one-pixel frame, so a screen shows where the picture sits."""
    return image(w, h, [fill, edge], transparent,
                 lambda x, y: x == 0 or y == 0 or x == w - 1 or y == h - 1)


def flat(w, h, colour):
    return image(w, h, [colour, colour], False, lambda x, y: False)


GLYPHS, GLYPH_W, GLYPH_H = 62, 6, 8


def glyph_strip():
    """Glyph strip of a kind-1 font: 62 plain 5x7 blocks, 6 pixels apart, on a transparent ground."""
    return image(GLYPHS * GLYPH_W, GLYPH_H, [0x000000, 0xFFFFFF], True,
                 lambda x, y: x % GLYPH_W < GLYPH_W - 1 and y < GLYPH_H - 1)


def padded(data, size):
    assert len(data) <= size, (len(data), size)
    return data + bytes(size - len(data))


# ---------------------------------------------------------------- fixed reads of resources8 and resources9

# SplashCanvas reads these seven images from resources8 at these byte sizes; ids 43..49.
SPLASH = [(5576, framed(176, 204, 0x000000)),          # logo, centred
          (1675, framed(120, 33, 0xFF8000)),          # loading screen top
          (10893, framed(176, 100, 0xFF8000)),        # loading screen middle
          (6683, framed(176, 71, 0xFF8000)),          # loading screen bottom
          (74, framed(40, 8, 0xFF8000)),              # loading screen footer
          (2565, framed(120, 100, 0x000000)),         # second splash picture
          (1126, framed(120, 40, 0x000000))]          # title
for n, (size, data) in enumerate(SPLASH):
    put(43 + n, 8, padded(data, size))


# ---------------------------------------------------------------- sounds

def midi(note, pad_to=None):
    """Format-0 MIDI file with one short note; a text event pads it to pad_to bytes."""
    ev = bytes([0x00, 0xC0, 0x00, 0x00, 0x90, note, 0x60, 0x60, 0x80, note, 0x40])
    end = bytes([0x00, 0xFF, 0x2F, 0x00])
    text = b''
    if pad_to is not None:
        n = pad_to - (14 + 8 + len(ev) + len(end)) - 5
        assert 128 <= n < 16384
        text = bytes([0x00, 0xFF, 0x01, 0x80 | (n >> 7), n & 0x7F]) + b' ' * n
    track = text + ev + end
    out = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    assert pad_to is None or len(out) == pad_to
    return out


def wav(ms):
    """8-bit mono 8 kHz PCM, a soft square wave."""
    n = 8 * ms
    pcm = bytes(0x90 if (i // 10) % 2 else 0x70 for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', n) + pcm)


for track in range(22):
    put(240 + track, 5, wav(60) if track in (0, 1, 16) else midi(60 + track))

# resources9: loss jingle at bytes 0..372, win jingle at 373..855, read by fixed sizes.
RESOURCES9 = midi(55, 373) + midi(72, 483)


# ---------------------------------------------------------------- texts 0..12 (bank 0)

def text_bank(bank, layout, tail=1):
    """layout: {offset: strings}; each string is a placeholder naming bank and offset (and its
    number in a group), padded with spaces up to 13 characters where the gap allows, so the code can
    write digits into copies of it. The rest of a gap is zeros."""
    out = bytearray()
    offs = sorted(layout)
    for i, off in enumerate(offs):
        assert len(out) <= off, (bank, off)
        out += bytes(off - len(out))
        end = offs[i + 1] if i + 1 < len(offs) else None
        strs = layout[off]
        room = (end - off) if end else 10 ** 6
        if isinstance(strs, int):
            if strs == 1:
                # the shortest form that fits a narrow gap: bank-offset, offset, or one letter
                strs = [next(f for f in ('%d-%d' % (bank, off), '%d' % off, 'X') if len(f) < room)]
            else:
                strs = ['%d-%d-%d' % (bank, off, k) for k in range(strs)]
                if sum(len(s) + 1 for s in strs) > room:
                    strs = ['%d' % k for k in range(len(strs))]
        need = sum(len(s) + 1 for s in strs)
        assert need <= room, (bank, off, need, room)
        if len(strs) == 1 and not isinstance(layout[off], list):
            strs = [strs[0].ljust(min(13, room - 1))]
        for s in strs:
            out += s.encode('ascii') + b'\0'
    for k in range(tail):
        out += ('%d-END-%d' % (bank, k)).encode('ascii') + b'\0'
    return out


def singles(offsets):
    return {o: 1 for o in offsets}


TEXT = {}
TEXT[0] = singles([0, 7, 14, 19, 24, 30, 34, 37, 42, 47, 53, 65, 78, 87, 92, 100, 130, 144, 154, 164,
                   174, 186, 190, 198, 264, 273, 282, 314, 344, 402, 417, 460, 471, 488, 511, 521, 533,
                   545, 559, 580, 597, 611, 619, 630, 933, 942, 948, 957, 962, 972, 976, 980, 985, 1000,
                   1009, 1013, 1017, 1023, 1034, 1045, 1057, 1067, 1078, 1087, 1099, 1129, 1150])
# bank 1: player names, screen labels, and five lines per player named by the player records
TEXT[1] = singles([0, 23, 45, 56, 59, 70, 73, 94, 109, 125, 135, 149, 155, 166, 188, 198, 425, 613, 625,
                   638, 644, 660, 680, 700, 720, 740])
TEXT[2] = {0: 13, 112: 1}                      # stat row labels (13 segments)
# help pages: 13 segments; the version is copied into page 0 at byte 79
TEXT[3] = {0: ['3-0-0 HELP PAGE ' + 'TEXT ' * 16 + 'VERSION'] + ['3-0-%d' % k for k in range(1, 13)]}
TEXT[4] = singles([0, 84, 98, 112, 114, 116, 1485, 155, 176, 186, 202, 225, 233, 246, 274, 289, 322,
                   339, 360, 377, 392, 406, 447, 467, 474, 496, 508, 516, 545, 563, 586, 621, 639, 670,
                   699, 742, 780, 804, 813, 840, 847, 863, 889, 903, 914, 932, 942, 956, 972, 1010,
                   1039, 1087, 1114, 1136, 1171, 1210, 1241, 1273, 1315, 1353, 1368, 1414, 1442, 1471])
TEXT[5] = singles([16, 27, 42, 70, 87, 98, 109, 123, 136, 157, 203, 208, 213, 220])
TEXT[6] = singles([0, 11, 109, 140, 174, 208, 234, 303, 514, 624, 737, 844])
TEXT[7] = {0: ['7-0 INTRO STORY\nLINE 2\nLINE 3'], 190: ['7-190 INTRO STORY\nLINE 2'],
           374: ['7-374 ENDING STORY\nLINE 2'], 472: ['7-472 ENDING STORY\nLINE 2']}
TEXT[8] = {0: 10}                              # two-page text screen (0, 1) and loading tips
TEXT[9] = {0: 4, 469: 1, 569: 5, 1118: 2, 1372: 1, 1480: 2, 1724: 2, 2171: 2, 2373: 15, 4043: 7}
TEXT[10] = {o: 5 for o in (0, 163, 338, 496, 645, 796, 970, 1143)}
# match intro lines, pages split at '|'
TEXT[10][1322] = ['10-1322-%d|PAGE 2' % k for k in range(5)]
TEXT[10].update({1468: 5, 1642: 4, 1772: 6, 1936: 4, 2109: 5, 2236: 4, 2370: 6, 2540: 6, 2689: 5,
                 2808: 3, 2907: 3, 2995: 3, 3101: 4, 3207: 4, 3342: 4, 3426: 3})
TEXT[11] = {0: 19, 901: 20}
TEXT[12] = singles([0, 20, 38, 71, 112, 144])
for b in range(13):
    put(b, 0, text_bank(b, TEXT[b]))


# ---------------------------------------------------------------- tables

def zones():
    """Zone table: 5 groups of 5 points (px, py, bx, by); every scaled width and height is non-zero."""
    out = bytearray([5])
    for g in range(5):
        out += bytes([0, 5])
        for k in range(5):
            out += struct.pack('>BbBB', 32 + 32 * k, -20 + 10 * k, 32 + 32 * k, 64)
    return out


for n in range(4):
    put(23 + n, 1, zones())

# AI tables, one row of 102 values per difficulty (plus one above the highest)
for n in range(4):
    put(262 + n, 1, bytes([56 + 8 * n]) * 102)

# tournament: court, wins needed, two opponents, target, margin, flags[3], flags[2], timed
STAGES = [(0, 1, 37, 38, 11, 1, 0, 0, 0),
          (1, 1, 31, 32, 15, 2, 1, 0, 0),   # 31/32 also unlock through exhibition wins
          (2, 1, 41, 42, 3, 1, 0, 1, 1)]
put(266, 1, bytes([len(STAGES)]) + b''.join(bytes(s) for s in STAGES))

# background bands: 6 frames x 59 colour codes, and 59 band heights (sum passes 204)
put(267, 1, bytes((i // 2) % 2 for i in range(59)) * 6)
put(268, 1, bytes([4]) * 59)


# ---------------------------------------------------------------- fonts and sprite frames (bank 2)

def sprite(rects, anims=160):
    """Frame file: rects (x, y, w, h); one frame per rect, one part each, anchored at the
    bottom centre; `anims` one-frame animations cycling over the frames."""
    out = bytearray([len(rects)])
    for r in rects:
        out += bytes(r)
    out += struct.pack('>HH', len(rects), len(rects))
    for i, (x, y, w, h) in enumerate(rects):
        out += struct.pack('>bBbb', 1, i, -(w // 2), -h)
    out += bytes((len(rects) + 1) // 2)        # piece nibbles, all 0
    out += struct.pack('>H', anims)
    for a in range(anims):
        out += struct.pack('>BH', 1, a % len(rects))
    return out


ACCENT = sprite([(0, 0, 6, 8)] * 6)            # font accent sprites: fit inside a glyph strip
ACTOR = sprite([(0, 0, 24, 32)])               # actors: one plain rectangle
FRAMES_ACCENT = [156, 157]
FRAMES_ACTOR = [158, 159, 160, 161, 162]   # the fifth: the players' frames
for rid in FRAMES_ACCENT:
    put(rid, 2, ACCENT)
for rid in FRAMES_ACTOR:
    put(rid, 2, ACTOR)
for n in range(9):                              # x0 0, kind 1 (62 glyphs from '!'), height 8, width 6
    put(168 + n, 2, bytes([0, 1, GLYPH_H, GLYPH_W]))


# ---------------------------------------------------------------- images (bank 3)

def palette(n):
    """16-entry palette, each id its own pair of colours."""
    a = (0x30 + 37 * n) & 0xFF
    cols = [(a << 16) | (0x40 << 8) | (255 - a), 0xFFFFFF] + [0x808080] * 14
    return b''.join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) for c in cols)


free_images = [i for i in range(50, 156) if not (66 <= i <= 68 or 73 <= i <= 80 or 87 <= i <= 103
                                                     or i == 135 or 139 <= i <= 141 or i == 148)]


def new_image(data, bank=3):
    rid = free_images.pop(0)
    put(rid, bank, data)
    return rid


GENERIC = [new_image(framed(64, 64, transparent=True)) for _ in range(32)]   # pictures, sprites, HUD parts
STRIP = [new_image(glyph_strip()) for _ in range(5)]                         # font glyph strips
TITLE = new_image(framed(176, 204, 0x204080))                                # title screen
TILE = [new_image(flat(8, 8, c)) for c in (0x404040, 0x606060, 0x808080)]    # fill tiles
PAGES = [new_image(framed(176, 157, 0x204080)) for _ in range(3)]            # links pages (2 halves)
# the match court's shared tile sheet: 212 tiles (53 rows of 4), so that a court's own tiles,
# stacked under it in the match, are numbered from 212 (the court screens subtract 212)
COURT_TILES = new_image(image(32, 424, [0xC08040, 0xA06020], False, lambda x, y: x >= 8 and x < 16))
put(135, 3, framed(176, 184, 0x102040))                                       # menu background, 8 bands
put(148, 3, framed(16, 8, 0xFF0000))                                          # "new" mark
for n in range(8):                                                            # message banner bar/cap pairs
    put(73 + n, 3, framed(64, 16 if n % 2 == 0 else 24, 0x800000 + 0x1000 * n))

# courts (bank 4): tile sheets, icons, palettes, maps (tiles 0 and 1 in a checker)
for c in range(3):
    put(66 + c, 4, image(32, 8, [0x40A040 + 0x20 * c, 0x308030], False, lambda x, y: x >= 8 and x < 16))
for c in range(3):
    put(139 + c, 4, framed(40, 40, 0x40A040 + 0x20 * c))
for c in range(3):
    put(177 + c, 4, palette(177 + c))


def tile_map(cols, rows, first=0):
    return struct.pack('>HH', cols, rows) + b''.join(
        struct.pack('>h', first + (x + y) % 2) for y in range(rows) for x in range(cols))


for c in range(3):
    put(236 + c, 4, tile_map(22, 14, 212))
put(239, 4, tile_map(22, 14))                   # shared part of the match court

# players (bank 6): 16 records 27..42, portraits 87..102, one body image and one palette
BODY, PLAYER_PAL = 103, 196
for n in range(16):
    put(87 + n, 6, framed(46, 46, 0x4060A0 + 0x0800 * n))
put(BODY, 6, framed(64, 64, transparent=True))
put(PLAYER_PAL, 6, palette(PLAYER_PAL))
NAMES = [0, 23, 45, 56, 59, 70, 73, 94, 109, 125, 135, 149, 155, 166, 188, 198]
for n in range(16):
    rec = bytearray(64)
    rec[0] = n % 2                              # body image set
    rec[1] = PLAYER_PAL                         # palette resource index
    # as createPlayerSprite reads it: five text offsets in bank 1 (the name first), height,
    # weight, six ratings, camera lift, jump rating, info[33]
    rec[2:12] = struct.pack('>5H', NAMES[n], 660, 680, 700, 720)
    rec[12] = 72 + n                            # height in inches
    rec[13] = 180 + 3 * n                       # weight
    rec[14:20] = bytes([60 + n, 70, 50 + n, 65, 55, 60])
    rec[20] = 0
    rec[21] = 60 + n
    rec[22] = 0
    rec[23] = BODY                              # body image resource index
    put(27 + n, 6, rec)

# other palettes (bank 7)
PAL = list(range(180, 196))
for rid in PAL + list(range(199, 207)):
    put(rid, 7, palette(rid))


# ---------------------------------------------------------------- manifests 13..22 (bank 10)

def manifest(lists):
    out = bytearray()
    for k in sorted(lists):
        ids = lists[k]
        assert len(ids) < 128 and len(set(i for i in ids if i != -1)) == len([i for i in ids if i != -1]), k
        out += struct.pack('>bb', k, len(ids))
        for i in ids:
            out += struct.pack('>h', i)
    return out


G = GENERIC
MANIFESTS = {
    # scene 1, boot: fonts, title pictures, arrow, fill tiles, sounds 0-2, AI and tournament tables
    13: {0: [0, 2, 5, 8],
         4: STRIP[0:5] + [TITLE, G[0], G[1], G[2], G[3]] + TILE,
         5: FRAMES_ACCENT,
         6: [169, 170, 172, 173, 174, 175],
         7: PAL[0:4],
         9: [240, 241, 242],
         10: [262, 263, 264, 265],
         11: [266]},
    # scene 3, main menu: code fills 135, 44-46, 148 when needed
    17: {0: [0, 5, 8, 3, 10],
         4: [-1, -1, -1, -1, G[0], G[1], STRIP[0], STRIP[1], -1, STRIP[2]],
         5: FRAMES_ACCENT[0:1],
         6: [168],
         7: PAL[0:2]},
    # scenes 4, 5: court previews (bank 4), court icons, greyed font strip
    20: {0: [0, 2, 5],
         4: [66, 67, 68, 139, 140, 141, STRIP[0]],
         7: [177, 178, 179],
         8: [236, 237, 238]},
    # scene 6: selector, card strips, check mark, badge, 16 portraits; the 16 players
    14: {0: [0, 1, 9, 10],
         3: list(range(27, 43)),
         4: [G[0], G[1], G[2], G[3], G[4]] + list(range(87, 103)),
         5: FRAMES_ACTOR[0:1],
         7: PAL[0:16]},
    # scene 7: opponent intro
    19: {0: [0, 1, 9, 10],
         3: list(range(27, 43)),
         4: [G[0]],
         5: FRAMES_ACTOR[0:1]},
    # scenes 8, 10: the match; the code writes the players, list 4 at 0-3, 9, 30, 31 (and 4, 5 in
    # the tournament), list 7 at 4-6, list 8 at 1, list 9 at 1, list 0 at 1
    15: {0: [0, 6, 1, 4, 9, 10],
         2: [23, 24, 25, 26],
         4: [-1, -1, -1, -1, -1, -1, G[0], G[1], COURT_TILES, -1] + G[2:22] + [-1, -1] + G[22:28]
            + [STRIP[0]],
         5: FRAMES_ACTOR,
         6: [171],
         7: [-1, -1, -1, -1, 177, 199, 203] + PAL[0:5],
         8: [239, -1],
         9: [245] + list(range(249, 262)),
         12: [267, 268]},
    # scenes 11, 25: stats and unlocks; the code writes list 4 at 0-16, 18, list 8 at 0, list 9 at 0
    16: {0: [0, 1, 2, 4, 5, 10],
         4: [-1] * 17 + [135, -1, STRIP[0], STRIP[1]],
         5: FRAMES_ACCENT[0:1],
         6: [168],
         7: PAL[0:2],
         8: [-1],
         9: [-1]},
    # scenes 12, 13: stories; the code writes list 9 at 0
    18: {0: [0, 7],
         4: [73, 74, 75, 76],
         9: [-1]},
    # scene 26: post-match message
    21: {0: [0, 11],
         9: [245]},
    # scene 27: links pages
    22: {0: [0, 12],
         4: [STRIP[0], G[0]] + PAGES + [G[1], G[2], G[3], G[4]],
         5: FRAMES_ACCENT[0:1],
         6: [176]},
}
for rid, lists in MANIFESTS.items():
    put(rid, 10, manifest(lists))


# ---------------------------------------------------------------- index and banks

def main():
    n = max(res) + 1
    # ids no code names take no room: empty entries in bank 9, whose file is read by fixed sizes
    for rid in range(n):
        if rid not in res:
            put(rid, 9, b'')
    banks = [[] for _ in range(11)]
    for rid in range(n):
        bank, data = res[rid]
        banks[bank].append(data)
    index = bytearray()
    for b in range(11):
        assert len(banks[b]) <= 128, (b, len(banks[b]))  # slots are stored as signed bytes
        index.append(len(banks[b]))
        for data in banks[b]:
            index += struct.pack('>I', len(data))
    index += bytes(res[rid][0] for rid in range(n))
    os.makedirs(OUT, exist_ok=True)
    files = {'offsetsMappings': index}
    for b in range(11):
        files['resources%d' % b] = b''.join(banks[b])
    files['resources9'] = RESOURCES9
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


main()
