#!/usr/bin/env python3
"""Placeholder art for the battle command menus (anim 59), drawn where PlayerInfo reads input:
frames 4-8 are the command cross (4 attack, 5 skill, 6 item, 7 star, 8 破 highlighted) over
the touch grid (31 + 40i, 49 + 38j, 31, 33) while the sprite stands at the screen centre
(320, 180); 0/1 the skill/item grid cell (normal/selected), 2 the back cell, 3 the confirm
button, 9 the grid panel behind cells (129 + 32i, 85 + 32j), 10 the bottom bar.
Run from the project root."""
import struct
import zlib

D = 'src/main/resources/data/anim/'
W, H = 1200, 150
px = [[0] * W for _ in range(H)]


def rect(x, y, w, h, c):
    for j in range(max(0, y), min(H, y + h)):
        row = px[j]
        for i in range(max(0, x), min(W, x + w)):
            row[i] = c


def frame_box(x, y, w, h, c, t=2):
    rect(x, y, w, t, c)
    rect(x, y + h - t, w, t, c)
    rect(x, y, t, h, c)
    rect(x + w - t, y, t, h, c)


def png(path):
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', p) for p in row) for row in px)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', W, H, 8, 6, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)


YELLOW = 0xffe040ff
# RGBA packed as 0xRRGGBBAA
COLORS = {1: 0xe08030ff, 3: 0x4070e0ff, 4: 0xd04040ff, 5: 0x40b050ff, 7: 0x9050c0ff}
SELECT = {4: 4, 5: 3, 6: 5, 7: 7, 8: 1}
frames = []
# 0 cell, 1 selected cell, 2 back cell, 3 confirm button (at 0,0 .. 120,0 ...)
frame_box(0, 0, 32, 32, 0xc0c8d8ff)
frames.append((0, 0, 32, 32, -16, -16))
frame_box(120, 0, 32, 32, 0xffe040ff, 3)
frames.append((120, 0, 32, 32, -16, -16))
rect(240, 0, 32, 32, 0x803030ff)
for k in range(22):
    rect(245 + k, 5 + k, 2, 2, 0xffffffff)
    rect(265 - k, 5 + k, 2, 2, 0xffffffff)
frames.append((240, 0, 32, 32, -16, -16))
rect(360, 0, 24, 24, 0x30a040ff)
frame_box(360, 0, 24, 24, 0xffffffff)
frames.append((360, 0, 24, 24, -12, -12))
# 4..8 the cross, 111 x 109, one per selected command, in row y = 40
for f in range(4, 9):
    x0 = (f - 4) * 120
    for i, c in COLORS.items():
        cx, cy = x0 + i % 3 * 40, 40 + i // 3 * 38
        rect(cx, cy, 31, 33, c)
        frame_box(cx, cy, 31, 33, YELLOW if i == SELECT[f] else 0x202020ff, 3 if i == SELECT[f] else 1)
    frames.append((x0, 40, 111, 109, 31 - 320, 49 - 180))
# 9 grid panel (104 x 104 around the cells), 10 bottom bar
rect(600, 40, 104, 104, 0x203048d0)
frame_box(600, 40, 104, 104, 0xc0c8d8ff)
frames.append((600, 40, 104, 104, 129 - 16 - 4 - 320, 85 - 16 - 4 - 180))
rect(720, 0, 240, 24, 0x203048d0)
frames.append((720, 0, 240, 24, -120, -24))
png(D + '59.png')
out = struct.pack('>hh', 59, len(frames))
for f in frames:
    out += struct.pack('>6h', *f) + struct.pack('>b', 0) + struct.pack('>b', 1) + struct.pack('>4h', f[4], f[5], f[2], f[3])
out += struct.pack('>h', len(frames))
for i in range(len(frames)):
    out += struct.pack('>hhh', 1, i, 1)
open(D + '59.ani', 'wb').write(out)
