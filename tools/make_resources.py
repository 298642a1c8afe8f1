#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources: blank flat-colour sheets and fonts in
TextPainter's format, "Tn-id" string tables, the /it data tables, silent MIDI sounds and a flat PNG
logo. Run: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
HUES = [0x3060C0, 0xC03030, 0xF0F0F0, 0xD0A020, 0x8040A0, 0x20A0A0, 0xA06030, 0x30A040]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(name, entries):
    # u16 LE offset count, u32 LE offsets (entry i = off[i]..off[i+1]), then the entries
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    write(name, struct.pack('<H%dI' % len(offs), len(offs), *offs) + b''.join(entries))


def strings(t, n, special={}):
    # content: zero-terminated ISO-8859-1 strings; index: u16 LE count, u16 LE end offsets
    content, ends = b'', []
    for i in range(n):
        content += special.get(i, 'T%d-%d' % (t, i)).encode('latin-1') + b'\0'
        ends.append(len(content))
    return [content, struct.pack('<%dH' % (n + 1), n, *ends)]


# /it[5], GameState.load: count = byte0 + byte1, then 11 bytes each: 2 unused, big-endian u16
# label id and description id (table 0), score, threshold, then type 2 (set by activate and by
# the threshold) with comparison 2 (threshold <= value).
ACH, LABEL = 48, 248
DESC = LABEL + ACH
RECORDS = bytes([ACH, 0]) + b''.join(struct.pack('>2xHHHHB', LABEL + i, DESC + i, 150, 1, 0x22) for i in range(ACH))

# /it[3] values and /it[4] descriptors for readArray: (offset of the entries, stored type, array)
B, S, I = 0, 1, 2
VARIANTS = [[HUES[(j + v) % 8] for v in range(5)] for j in range(7)]  # RGB colour choices of 7 parts
C = range(22)  # characters
TABLES = [
    # bytePack, 11 per card: court mode * 2 + flag, games option, sets option, rounds (singles,
    # doubles), portrait, its palette, four payouts / 10
    (3, B, [[c % 8, c % 5, c % 2, 3, 2, c % 5, c % 2, 5, 10, 15, 20] for c in range(29)]),
    (377, S, [170 + c for c in C]), (388, B, [70 + c for c in C]), (399, B, [1] * 22),
    (410, B, [c % 10 for c in C]), (421, B, [1] * 22), (432, B, [int(c % 4 == 3) for c in C]),
    (443, B, [[30 + (c + 7 * k) % 60 for k in range(6)] for c in C]),  # stats 1..100
    (622, B, [[20 + (c + 5 * k) % 40 for k in range(6)] for c in C]),
    (801, B, [[0] * 6] * 3), (828, B, [[0] * 6] * 3), (855, B, [1] * 8),
    (866, B, [[40 + 20 * ((r + k) % 3) for k in range(6)] for r in range(3)]),  # 20..119
    (893, I, VARIANTS), (979, S, [i % 5 + 1 for i in range(64)]), (990, S, [0, 100, 200, 300, 400])]
# Entity tables: 16 small non-zero values per row, but Entity.speeds (1034), the running speeds in
# mm/s: [0] the doubles cover timing, [1..6] one per speed level (6 from the stat editor)
for off, t in zip(range(1001, 1222, 11), [B, I, S, S, B, I, S, S, I, S, S] + [B] * 7 + [S] * 3):
    TABLES.append((off, t, [5500, 4500, 5000, 5500, 6000, 6500, 7000] if off == 1034 else [(i + 1) * (1, 100, 1000)[t] for i in range(16)]))
TABLES += [(1232, B, [[1] * 8] * 5)] + [(o, S, [100] * 16) for o in range(1275, 1320, 11)] + [
    (1330, B, [[1] * 8] * 10), (1413, B, [[1] * 8] * 10), (1496, B, [[1] * 8] * 4), (1531, B, [1] * 16),
    (1542, B, [[[[1] * 8] * 5] * 4] * 4), (2185, S, [[100] * 8] * 4), (2220, B, [[1] * 8] * 4),
    (2255, B, [[1] * 8] * 9), (2334, B, [[[1] * 8] * 4] * 4),
    (2465, B, [[(c + r) % 7 + 1 for r in range(5)] for c in range(5)]),  # GameScene.hitTable, 1..7
    (2508, B, [1, 2, 3] * 4)]  # GameScene.saveBytes, 3 per court mode 0..3


def leaves(a, path=()):
    # depth-first leaf rows with their key: byte 0 row, byte 1 block, byte 2 top block
    if isinstance(a[0], list):
        for i, x in enumerate(a):
            yield from leaves(x, (i,) + path)
    else:
        yield sum(k << 8 * n for n, k in enumerate(path)), a


# a table's stored type sits 3 bytes before its 8-byte entries: head (unique per table, never
# 0, 1, 2 or 0xFF, which ends the scans), key (u32 LE), count, start in the values (s16 LE)
DESCRIPTORS, VALUES = bytearray(b'\xff' * 2516), bytearray()
for head, (off, t, arr) in enumerate(TABLES, 0x10):
    DESCRIPTORS[off - 3] = t
    for n, (key, row) in enumerate(leaves(arr)):
        assert DESCRIPTORS[off + 8 * n:off + 8 * n + 8] == b'\xff' * 8, off
        DESCRIPTORS[off + 8 * n:off + 8 * n + 8] = struct.pack('<BIbh', head, key, len(row), len(VALUES))
        VALUES += struct.pack('<%d%s' % (len(row), 'bhi'[t]), *row)


def s16(*v):
    return struct.pack('>%dh' % len(v), *v)


def sheet(pals, mods=(), frames=(), anims=()):
    # TextPainter's format: modules, frames (parts, points), animations, palettes (ARGB)
    out = s16(len(mods)) + b''.join(s16(*m) for m in mods) + s16(len(frames))
    for parts, points in frames:
        out += s16(len(parts), *sum(parts, ())) + s16(len(points), *sum(points, ()))
    out += s16(len(anims)) + b''.join(s16(len(a), *sum(a, ())) for a in anims)
    return out + s16(len(pals), len(pals[0])) + b''.join(struct.pack('>%dI' % len(p), *p) for p in pals)


def pal(p):
    # 34 colours: 0 transparent, 1 black, the rest flat colours shifted by the palette number
    return [0x00FF00FF, 0xFF000000] + [0xFF000000 | HUES[(c + p) % 8] for c in range(2, 34)]


def gen(w=8, h=8):
    # every sheet and font: 64 flat modules (module 0 w x h, the rest 8x8), frames 0..99 of one
    # module each (frame 0 with 11 points), frame 100 the blank space glyph, frame 101 the 5x7
    # glyph block with a 1-pixel gap; 64 animations of 4 frames (44, the serve meter, and 47 have
    # 13); 8 palettes
    return sheet([pal(p) for p in range(8)],
                 [(w, h, 2)] + [(8, 8, 2 + m % 8) for m in range(1, 64)] + [(5, 7, 2), (1, 8, 0), (4, 8, 0)],
                 [([(f % 64, 0, 0)], [(0, 0)] * (11 if f == 0 else 0)) for f in range(100)]
                 + [([(66, 0, 0)], []), ([(64, 0, 0), (65, 5, 0)], [])],
                 [[((a + i) % 100, 2) for i in range(13 if a in (44, 47) else 4)] for a in range(64)])


def png(w, h, rgb):
    def chunk(k, d):
        return struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + bytes(rgb) * w) * h)) + chunk(b'IEND', b''))


SHEET, SCREEN = gen(), gen(128, 128)
CHARMAP = bytes(100 if c == 32 else 101 for c in range(256))
# /s1 0..6: part banks, palette v = colour choice v of the part, as many colours as its span
BANKS = [sheet([[0xFF000000 | VARIANTS[j][v]] * n for v in range(5)]) for j, n in enumerate([6, 6, 5, 2, 5, 4, 2])]
MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')  # only an end of track
# the achievement descriptions wrap to two lines on the records screen (width 110)
DESCS = dict((DESC + i, ' '.join(['T0-%d' % (DESC + i)] * 4)) for i in range(ACH))

os.makedirs(OUT, exist_ok=True)
write('logo.png', png(64, 32, (40, 90, 160)))
pack('it', [SCREEN, SHEET, SCREEN, bytes(VALUES), bytes(DESCRIPTORS), RECORDS])
pack('d1', [SHEET] * 5)
pack('d2', [gen(256, 64)] + [SHEET] * 6)  # career map, 6 portraits
pack('ft', [CHARMAP] * 2 + [SHEET] * 4)
pack('st', strings(0, DESC + ACH, DESCS) + strings(1, 366) + strings(3, 64) + strings(2, 121, {97: 'T2-97 #'}))
pack('s1', BANKS + [sheet([pal(c) for c in range(22)])])  # 7: the 22 character palettes
for name, n in [('s0', 4), ('s2', 1), ('s3', 1), ('s4', 1), ('s5', 1), ('s6', 1), ('s7', 1), ('s8', 5),
                ('s9', 3), ('s10', 1), ('s110', 2), ('s111', 2)]:
    pack(name, [SHEET] * n)
pack('m0', [MIDI] * 6)
