#!/usr/bin/env python3
"""Writes the placeholder images (/data/img/<id>.png, /data/logo/m_.png) and silent music
(/data/med/<track>.mid) that GameScreen, Hud and PlayerInfo load. Sizes follow the regions the
drawing code cuts out of each image."""
import os, struct, zlib, sys

ROOT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'data')

def png(path, w, h, pixels):
    raw = b''.join(b'\x00' + b''.join(struct.pack('>I', pixels[y * w + x]) for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

CLEAR = 0x00000000
WHITE = 0xffffffff

def blank(w, h):
    return [CLEAR] * (w * h)

def fill(px, w, x0, y0, x1, y1, c):
    for y in range(y0, y1):
        for x in range(x0, x1):
            px[y * w + x] = c

def box(px, w, x0, y0, x1, y1, frame, inner):
    fill(px, w, x0, y0, x1, y1, frame)
    fill(px, w, x0 + 2, y0 + 2, x1 - 2, y1 - 2, inner)

# 3x5 digit glyphs
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']

def digit_strip(cell_w, cell_h, extra=None):
    w = cell_w * 10 + (extra[0] if extra else 0)
    h = max(cell_h, extra[1] if extra else 0)
    px = blank(w, h)
    for d in range(10):
        ox = d * cell_w + (cell_w - 3) // 2
        oy = (cell_h - 5) // 2
        for i, bit in enumerate(DIGITS[d]):
            if bit == '1':
                px[(oy + i // 3) * w + ox + i % 3] = WHITE
    if extra:  # a plus/slash glyph after the digits
        ex = cell_w * 10
        fill(px, w, ex + extra[0] // 2 - 1, 1, ex + extra[0] // 2 + 1, extra[1] - 1, WHITE)
    return w, h, px

def img(id_, w, h, px=None):
    png(os.path.join(ROOT, 'img', '%d.png' % id_), w, h, px or blank(w, h))

def main():
    # digit strips (Draw.digitImages): 10 glyph cells each
    for id_, cw, ch, extra in [(401, 7, 8, None), (402, 7, 8, None), (403, 9, 8, None), (408, 5, 7, (4, 7)),
                               (410, 7, 9, None), (411, 8, 12, (12, 12)), (441, 5, 7, None)]:
        w, h, px = digit_strip(cw, ch, extra)
        img(id_, w, h, px)
    # scroll-bar slider 15x30: grey thumb
    px = blank(15, 30); fill(px, 15, 2, 0, 13, 30, 0xc0c0c0ff); img(431, 15, 30, px)
    # panel corners: 20x20 at 0,0 and 9x9 at 20,11
    img(700, 29, 20)
    # two 19x17 arrows drawn rotated by the title menu (transform 7 and 5): the first cell points
    # down (shown pointing left), the second up (shown pointing right)
    w, h = 38, 17
    px = blank(w, h)
    ARROW = 0xb03010ff  # the title menu has a white background
    for y in range(h):
        half = (16 - y) * 9 // 16
        for x in range(9 - half, 10 + half):
            px[(y + 0) * w + x] = ARROW            # down: wide at the top
            px[(16 - y) * w + 19 + x] = ARROW      # up: wide at the bottom
    img(5, w, h, px)
    # soft-key icons 25x25: cancel at x 0 (red), accept at x 26 (green)
    px = blank(51, 25); fill(px, 51, 2, 2, 23, 23, 0xc03030ff); fill(px, 51, 28, 2, 49, 23, 0x30a030ff); img(12, 51, 25, px)
    # field notice icon, two 23x25 cells: red, then yellow, each with a dark frame
    px = blank(46, 25); box(px, 46, 0, 0, 23, 25, 0x800000ff, 0xff4020ff); box(px, 46, 23, 0, 46, 25, 0x806000ff, 0xffe040ff)
    img(30, 46, 25, px)
    # menu images with fixed regions: 426 two 47x50 buttons (grey, orange); 15 a yellow bar in its lower 44x26
    img(407, 17, 32); img(416, 39, 46)
    px = blank(94, 50); box(px, 94, 0, 0, 47, 50, 0x202020ff, 0x505050ff); box(px, 94, 47, 0, 94, 50, 0x602000ff, 0xc06020ff)
    img(426, 94, 50, px)
    px = blank(44, 52); box(px, 44, 0, 26, 44, 52, 0x806000ff, 0xffe040ff); img(15, 44, 52, px)
    px = blank(40, 8); fill(px, 40, 0, 0, 40, 1, WHITE); fill(px, 40, 0, 7, 40, 8, WHITE)
    fill(px, 40, 0, 0, 1, 8, WHITE); fill(px, 40, 39, 0, 40, 8, WHITE); img(16, 40, 8, px)
    # free-size images
    for id_ in (829, 141, 142, 424, 425):
        img(id_, 128, 128)
    # title menu labels: four 59x18 rows (0 start, 1 exit, 2 sound, 3 help), one colour each
    w, h = 59, 72
    px = blank(w, h)
    for row, c in enumerate((0x3060c0ff, 0xc03030ff, 0x30a030ff, 0xc0a030ff)):
        fill(px, w, 1, row * 18 + 1, 58, row * 18 + 17, c)
    png(os.path.join(ROOT, 'logo', 'm_.png'), w, h, px)
    # silent music: format-0 MIDI, one track, tempo then 2 s of silence
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    mid = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track
    os.makedirs(os.path.join(ROOT, 'med'), exist_ok=True)
    for t in range(4):
        with open(os.path.join(ROOT, 'med', '%d.mid' % t), 'wb') as f:
            f.write(mid)

if __name__ == '__main__':
    main()
