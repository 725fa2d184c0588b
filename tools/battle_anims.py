#!/usr/bin/env python3
"""Gives the placeholder battle animations the step counts the battle code reads
(PlayerInfo.resolveAction / updateDrawQueue): a hero attack (action 1) lands on step 8
(sword, fan; anims 64, 66) or 12 (qin; 65), an enemy attack (action 1) on step 2, item and
skill poses (action 4) run 6 steps, and skill effects (82-86) reach step 4 before the next
wave of a whole-side effect starts. Only the action tables of the .ani files are rewritten;
frames and images stay. Run from the project root."""
import struct

D = 'src/main/resources/data/anim/'


def read(path):
    b = open(path, 'rb').read()
    o = 0
    img, n = struct.unpack('>hh', b[0:4])
    o = 4
    for _ in range(n):
        o += 12
        for _ in range(2):
            has = b[o]
            o += 1
            if has:
                o += 8
    return b[:o], n


def steps(n, frames, ticks=1):
    return [(i % frames, ticks) for i in range(n)]


def write(anim, plan):
    head, nframes = read(D + '%d.ani' % anim)
    out = bytearray(head)
    out += struct.pack('>h', len(plan))
    for seq in plan:
        out += struct.pack('>h', len(seq))
        for f, t in seq:
            out += struct.pack('>hh', f, t)
    open(D + '%d.ani' % anim, 'wb').write(out)


for anim, hit in ((64, 8), (65, 12), (66, 8)):
    _, nf = read(D + '%d.ani' % anim)
    plan = [steps(2, nf, 4) for _ in range(12)]
    plan[1] = steps(hit + 6, nf)      # attack, lands on step `hit`
    plan[3] = [(nf - 1, 1)]           # fallen
    plan[4] = steps(6, nf)            # cast / item
    write(anim, plan)

for anim in (200, 201):
    _, nf = read(D + '%d.ani' % anim)
    plan = [steps(2, nf, 5) for _ in range(8)]
    plan[1] = steps(5, nf)            # attack, lands on step 2
    plan[2] = steps(4, nf)            # struck by the finisher
    plan[3] = [(nf - 1, 1)]           # fallen
    plan[4] = steps(6, nf)            # skill
    write(anim, plan)

for anim in (82, 83, 84, 85, 86):
    _, nf = read(D + '%d.ani' % anim)
    write(anim, [[((a + i) % nf, 1) for i in range(6)] for a in range(40)])
