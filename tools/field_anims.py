#!/usr/bin/env python3
"""Solid boxes of the field animations. The heroes (100-102) get half a tile (16 x 8 at the feet):
PathFinder walks the party along half-tile (16 px) sub-cells of the 32 px map and centres the
leader in each, so a box wider than a sub-cell would touch the blocked cell beside a one-cell
corridor and end every walk round an obstacle. The door (132) gets a box of one tile's width at
its feet: Collision only stops the leader at (and FieldScene only talks to) sprites with a box,
and a door is a talking sprite whose script changes the map. The frame bounds are rewritten in place. The quest arrow (143, eight 16 x 16 frames: up, up-right,
right, down-right, down, down-left, left, up-left) is drawn as red arrow heads. The item icons
(62) get offsets that put them on their slot panels. Run from the project root."""
import math
import struct
import zlib

D = 'src/main/resources/data/anim/'
BOUNDS = {100: (-8, -8, 16, 8), 101: (-8, -8, 16, 8), 102: (-8, -8, 16, 8), 132: (-16, -16, 32, 16)}

for anim in BOUNDS:
    b = bytearray(open(D + '%d.ani' % anim, 'rb').read())
    n = struct.unpack('>h', b[2:4])[0]
    o = 4
    for _ in range(n):
        o += 12
        was = b[o]
        b[o:o + 1 + 8 * was] = b'\x01' + struct.pack('>hhhh', *BOUNDS[anim])
        o += 9
        o += 9 if b[o] else 1
    open(D + '%d.ani' % anim, 'wb').write(bytes(b))

# The item icons (62, 24 x 24 frames): Hud draws each at 13, 12 in from the corner of its 24 x 23
# slot panel (bag, shop, equipment, detail), so a frame's offset of -13, -12 puts it on the panel.
b = bytearray(open(D + '62.ani', 'rb').read())
o = 4
for _ in range(struct.unpack('>h', b[2:4])[0]):
    b[o + 8:o + 12] = struct.pack('>hh', -13, -12)
    o += 12
    o += 9 if b[o] else 1
    o += 9 if b[o] else 1
open(D + '62.ani', 'wb').write(bytes(b))


def png(path, w, h, pixels):
    raw = b''.join(b'\x00' + b''.join(struct.pack('>I', pixels[y * w + x]) for x in range(w)) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


arrow = [0] * (128 * 16)
for d in range(8):
    a = math.radians(d * 45)  # 0 = up, clockwise
    for y in range(16):
        for x in range(16):
            px, py = x - 7.5, y - 7.5
            along = px * math.sin(a) - py * math.cos(a)  # towards the tip
            side = px * math.cos(a) + py * math.sin(a)
            if -5 <= along <= 7 and abs(side) <= (7 - along) * 0.6:
                arrow[y * 128 + d * 16 + x] = 0xe02020ff
png(D + '143.png', 128, 16, arrow)
