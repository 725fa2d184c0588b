#!/usr/bin/env python3
"""makefont.py - build src/main/resources/data/font/fonts_16.mid, the bitmap font read by
src/main/java/BitmapFont.java (new BitmapFont(16)).

It collects the characters to provide: ASCII 0-127 (control codes as blank glyphs), every
non-ASCII character in string literals of src/main/java/**.java, every CJK / full-width
character in text files and in the writeUTF strings of binary files under
src/main/resources/data (except the font itself), common CJK punctuation and full-width
digits. It rasterises them without anti-aliasing: 16x16 glyphs from WenQuanYi Zen Hei
Sharp (Debian package fonts-wqy-zenhei), 8x16 ASCII glyphs from DejaVu Sans Mono (fonts-dejavu-core).

Run from the repository root (needs Debian's python3-pil, fonts-wqy-zenhei, fonts-dejavu-core):
    apt-get install -y python3-pil fonts-wqy-zenhei fonts-dejavu-core
    /usr/bin/python3 tools/makefont.py [--preview out.png]
Re-run it whenever new text is added to the code or the data.

File format (all big-endian, as BitmapFont's constructor reads it):
    s2 nAscii; u1 x nAscii codes (< 128, ascending); s2 (ignored); nAscii x 16 bytes (1 byte per row)
    s2 nUni; s2 x nUni (char - 32768, ascending by char); s2 (ignored); nUni x 32 bytes (2 bytes per row)
Rows are MSB = leftmost pixel and every bitmap byte is stored XOR 0x80 (the reader adds 128).
The unicode table starts with a blank U+0080 so that its binary search never runs below index 0
for a character missing from the font (such a character is drawn as blank space).
"""
import os, re, struct, sys
from PIL import Image, ImageDraw, ImageFont

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src', 'main', 'java')
DATA = os.path.join(ROOT, 'src', 'main', 'resources', 'data')
OUT = os.path.join(DATA, 'font', 'fonts_16.mid')
TTC = '/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc'
MONO = '/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf'
ADY, CDY = -1, -2    # vertical offsets of ASCII and other glyphs in their 16-px cell
EXTRA = u'，。！？：；“”‘’（）、…《》【】「」『』—～·　' + u''.join(chr(0xFF10 + i) for i in range(10))

def wide(c):
    o = ord(c)
    return 0x2000 <= o <= 0x2BFF or 0x2E80 <= o <= 0x9FFF or 0xF900 <= o <= 0xFAFF or 0xFE30 <= o <= 0xFE4F or 0xFF00 <= o <= 0xFFEF

LIT = re.compile(r'//[^\n]*|/\*.*?\*/|"(?:\\.|[^"\\\n])*"|\'(?:\\.|[^\'\\\n])+\'', re.S)
UESC = re.compile(r'(?<!\\)((?:\\\\)*)\\u+([0-9a-fA-F]{4})')

def java_chars():
    found = set()
    for path in sorted(os.path.join(d, n) for d, _, files in os.walk(SRC) for n in files if n.endswith('.java')):
        text = open(path, encoding='utf-8').read()
        text = UESC.sub(lambda m: m.group(1) + chr(int(m.group(2), 16)), text)
        for m in LIT.finditer(text):
            tok = m.group(0)
            if tok[0] == '"':
                found.update(c for c in tok[1:-1] if ord(c) >= 0x80)
            elif tok[0] == "'":
                found.update(c for c in tok[1:-1] if wide(c))
    return found

def data_chars():
    found = set()
    for dirpath, dirs, files in os.walk(DATA):
        for name in files:
            path = os.path.join(dirpath, name)
            if os.path.abspath(path) == os.path.abspath(OUT):
                continue
            raw = open(path, 'rb').read()
            try:
                found.update(c for c in raw.decode('utf-8') if wide(c))    # a text file
                continue
            except UnicodeDecodeError:
                pass
            for i in range(len(raw) - 2):    # a binary file: take its writeUTF strings
                n = (raw[i] << 8) | raw[i + 1]
                if 0 < n <= len(raw) - i - 2 and raw[i + 2] >= 0x20:
                    try:
                        text = raw[i + 2:i + 2 + n].decode('utf-8')
                    except UnicodeDecodeError:
                        continue
                    if all(c >= ' ' for c in text):
                        found.update(c for c in text if wide(c))
    return found

def raster(font, ch, w, dy):
    img = Image.new('1', (w, 16), 0)
    box = font.getbbox(ch)    # move a glyph that overhangs its cell to the left, if it can
    dx = -min(max(box[2] - w, 0), max(box[0], 0))
    ImageDraw.Draw(img).text((dx, dy), ch, font=font, fill=1)
    rows = []
    for y in range(16):
        for x0 in range(0, w, 8):
            b = 0
            for p in range(8):
                if img.getpixel((x0 + p, y)):
                    b |= 0x80 >> p
            rows.append(b ^ 0x80)
    return bytes(rows)

def main():
    cjk = ImageFont.truetype(TTC, 16, index=2)    # WenQuanYi Zen Hei Sharp
    asc = ImageFont.truetype(MONO, 13)            # DejaVu Sans Mono, 8 px advance
    chars = java_chars() | data_chars() | set(EXTRA)
    uni = sorted(set([u'\x80']) | set(c for c in chars if 0x80 <= ord(c) < 0xD800 or 0xE000 <= ord(c) <= 0xFFFF))
    out = bytearray()
    out += struct.pack('>h', 128) + bytes(range(128)) + struct.pack('>h', 0)
    for c in range(128):
        out += raster(asc, chr(c), 8, ADY) if 0x20 < c < 0x7F else bytes([0x80] * 16)
    out += struct.pack('>h', len(uni))
    out += b''.join(struct.pack('>h', ord(c) - 32768) for c in uni) + struct.pack('>h', 0)
    for c in uni:
        out += raster(cjk, c, 16, CDY) if c != u'\x80' else bytes([0x80] * 32)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    open(OUT, 'wb').write(out)
    print('%s: %d bytes, 128 ascii + %d unicode glyphs' % (OUT, len(out), len(uni)))
    if len(sys.argv) > 2 and sys.argv[1] == '--preview':
        show = [chr(c) for c in range(0x21, 0x7F)] + uni[1:]
        img = Image.new('1', (16 * 32, 16 * ((len(show) + 31) // 32)), 0)
        for i, c in enumerate(show):
            w = 8 if ord(c) < 128 else 16
            img.paste(Image.frombytes('1', (w, 16), bytes(b ^ 0x80 for b in raster(asc if w == 8 else cjk, c, w, ADY if w == 8 else CDY))), ((i % 32) * 16, (i // 32) * 16))
        img.convert('L').point(lambda v: 255 - v).resize((img.width * 3, img.height * 3)).save(sys.argv[2])

if __name__ == '__main__':
    main()
