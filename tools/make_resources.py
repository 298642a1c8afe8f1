#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources: blank flat-colour art, "Tn-id" text,
data tables of the shapes the code indexes, silent MIDI sounds and a flat PNG logo.
Run: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(name, entries):
    # u16 LE offset count, u32 LE offsets (entry i = off[i]..off[i+1]), then the entries
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    write(name, struct.pack('<H%dI' % len(offs), len(offs), *offs) + b''.join(entries))


def table(t, n, special={}):
    # content: zero-terminated ISO-8859-1 strings; index: u16 count, u16 end offsets
    content, ends = b'', []
    for i in range(n):
        content += special.get(i, 'T%d-%d' % (t, i)).encode('latin-1') + b'\0'
        ends.append(len(content))
    return [content, struct.pack('<%dH' % (n + 1), n, *ends)]


# /it[5]: achievements for GameState.load: count = byte0 + byte1, 11 bytes each, big-endian u16
# label id (table 0), description id (table 0), score, threshold; then type 2 (activate and
# threshold) with comparison 2 (threshold <= value).
ACH = 48
LABEL, DESC = 248, 248 + ACH
records = bytes([ACH, 0]) + b''.join(
    struct.pack('>2xHHHHB', LABEL + i, DESC + i, 150, 1, 0x22) for i in range(ACH))

# /it[3] values and /it[4] descriptors for readArray: (entries offset, stored type, array)
B, S, I = 0, 1, 2
chars = range(22)
TABLES = [
    (3, B, [[c % 6, c % 5, c % 2, 3, 2, c % 5, c % 2, 5, 10, 15, 20] for c in range(29)]),  # bytePack
    (377, S, [170 + c for c in chars]), (388, B, [70 + c for c in chars]), (399, B, [1] * 22),
    (410, B, [c % 10 for c in chars]), (421, B, [1] * 22), (432, B, [int(c % 4 == 3) for c in chars]),
    (443, B, [[30 + (c + 7 * k) % 60 for k in range(6)] for c in chars]),  # primary stats 1..100
    (622, B, [[20 + (c + 5 * k) % 40 for k in range(6)] for c in chars]),  # secondary stats
    (801, B, [[0] * 6] * 3), (828, B, [[0] * 6] * 3), (855, B, [1] * 8),
    (866, B, [[40 + 20 * ((r + k) % 3) for k in range(6)] for r in range(3)]),  # 20..119
    (893, I, [[0x202020 * (j % 4 + 1) + 0x300000 * v for v in range(5)] for j in range(7)]),  # RGB
    (979, S, [i % 5 + 1 for i in range(64)]), (990, S, [0, 100, 200, 300, 400]),
]
# Entity tables: consumers not written yet; 16 small non-zero values per row
for off, t in zip(range(1001, 1222, 11), [B, I, S, S, B, I, S, S, I, S, S] + [B] * 7 + [S] * 3):
    TABLES.append((off, t, [(i + 1) * (1, 100, 1000)[t] for i in range(16)]))
TABLES += [(1232, B, [[1] * 8] * 5)] + [(o, S, [100] * 16) for o in range(1275, 1320, 11)] + [
    (1330, B, [[1] * 8] * 10), (1413, B, [[1] * 8] * 10), (1496, B, [[1] * 8] * 4), (1531, B, [1] * 16),
    (1542, B, [[[[1] * 8] * 5] * 4] * 4), (2185, S, [[100] * 8] * 4), (2220, B, [[1] * 8] * 4),
    (2255, B, [[1] * 8] * 9), (2334, B, [[[1] * 8] * 4] * 4),
    (2465, B, [[(c + r) % 7 + 1 for r in range(5)] for c in range(5)]),  # hitTable, aim 1..7
    (2508, B, [1, 2, 3] * 4)]  # 3 per court mode 0..3


def leaves(a, path=()):
    # depth-first leaf rows with their key: byte0 row, byte1 block, byte2 top block
    if isinstance(a[0], list):
        for i, x in enumerate(a):
            yield from leaves(x, (i,) + path)
    else:
        yield sum(k << 8 * n for n, k in enumerate(path)), a


desc, vals = bytearray(b'\xff' * 2516), bytearray()
for head, (off, t, arr) in enumerate(TABLES, 0x10):
    desc[off - 3] = t
    for n, (key, row) in enumerate(leaves(arr)):
        assert desc[off + 8 * n:off + 8 * n + 8] == b'\xff' * 8, off
        desc[off + 8 * n:off + 8 * n + 8] = struct.pack('<BIbh', head, key, len(row), len(vals))
        vals += struct.pack('<%d%s' % (len(row), 'bhi'[t]), *row)


def png(w, h, rgb):
    def chunk(k, d):
        return struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# format-0 MIDI holding only an end-of-track event
MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')

os.makedirs(OUT, exist_ok=True)
write('logo.png', png(64, 32, (40, 90, 160)))
pack('m0', [MIDI] * 6)
pack('st', table(0, DESC + ACH) + table(1, 366) + table(3, 64) + table(2, 121, {97: 'T2-97 #'}))
