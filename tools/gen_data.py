#!/usr/bin/env python3
"""Writes the game's binary data files (big-endian, read with DataInputStream):
scenes  src/main/resources/data/world/Scenes/<stage>_<index>.dat  (GameData.loadScene)
bosses  src/main/resources/data/boss/<id>.cwa                     (PlayerInfo.getBossAttrib)
anchors src/main/resources/data/world/anchors.bin                 (GameFlags.loadFlags)
Run from the repository root: python3 tools/gen_data.py
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'data')


def utf(s):
    b = s.encode('utf-8')  # the texts hold no NUL and no supplementary characters
    return struct.pack('>H', len(b)) + b


def s2(*v):
    return b''.join(struct.pack('>h', x) for x in v)


def s4(*v):
    return b''.join(struct.pack('>i', x) for x in v)


def cmd(op, idx=(), names=()):
    return (op, list(idx), list(names))


def scene(title, map_id, sprites, monster_ids, monster_level, tables):
    pool = []
    for table in tables:
        for _, _, names in table:
            for n in names:
                if n not in pool:
                    pool.append(n)
    out = utf(title) + s2(map_id, len(pool)) + b''.join(utf(p) for p in pool)
    out += s2(len(sprites)) + b''.join(s2(len(r), *r) for r in sprites)
    out += s2(len(monster_ids), *monster_ids) + s2(monster_level)
    out += s2(len(tables))
    for table in tables:
        out += s2(len(table))
        for op, idx, names in table:
            out += s2(op) + struct.pack('>BB', len(idx) + len(names), len(idx)) + s2(*idx)
            out += s2(*[pool.index(n) for n in names])
    return out


def heroes(x, y):
    # kind 4 walking actor, hero animations 100..102, action 1 (idle facing down); only hero 0 shown
    return [[4, 100, 1, x, y, 1, 0], [4, 101, 1, x, y, 0, 0], [4, 102, 1, x, y, 0, 0]]


def write(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# Script opcodes used (Options.update): 0 load trigger [nReq, camX, camY], 1 talk trigger
# [nReq, sprite], 2 switch trigger [bit, nReq], 6 no-op (requirement rows [quest, state], menu
# option rows {text}), 8 end, 11 menu [menu, n], 13 branch [k], 14 label, 15 goto [label],
# 29 scroll {text, '#' breaks lines}, 46/47 clear/set switch [bit], 48 counter [n, add],
# 63 jump [a, b, rel, label] (a, b: 1/2 counters, other values literal), 9 dialog [0, avatar]
# {text, speaker}, 25 quest state [quest, state], 26 join party [hero], 39 change scene
# [stage, index, x, y], 40 reward [kind, id, amount], 42 battle [n] + n rows 6 [bossId] then 45
# (halts the script until the battle's end resumes it), 19 hide sprite [sprite, 1], 41 activation gate,
# 75 save prompt, 68 back to the title menu, 61 star granted [star] (获得星宿).

# ---- stage 0 scene 0: the village (map 0), door east to scene 0_1
village_sprites = heroes(96, 190) + [
    [0, 110, 1, 320, 150, 1, 0],                 # 3 old man (talk)
    [0, 111, 1, 544, 250, 1, 1],                 # 4 equipment merchant (shop list 0)
    [0, 111, 1, 592, 250, 1, 2],                 # 5 potion merchant (shop list 1)
    [0, 111, 1, 544, 340, 1, 3],                 # 6 material merchant (shop list 2)
    [3, 130, 3, 64, 300, 1, 0, 0, 8, 0, 3],      # 7 chest: flag 0, 3 x item 800
    [2, 120, 1, 400, 330, 1, 0, 48, 1],          # 8 wandering monster
    [0, 132, 0, 624, 190, 1, 0],                 # 9 door to the cave
    [5, 131, 0, 300, 260, 1, 0],                 # 10 rock
    [3, 130, 1, 192, 120, 1, 0, 2, 11, 0, 50],   # 11 premium chest: flag 2, 50 star stones
    [0, 110, 1, 480, 150, 1, 0],                 # 12 stele keeper (scripted save prompt)
]
village_scripts = [
    [cmd(0, [1, 320, 192]), cmd(6, [0, 0]),
     cmd(9, [0, 0], ['少侠，你终于醒了。村外近来妖物横行，去村口找我细说。', '老人']),
     cmd(25, [0, 2]), cmd(8)],
    # talk to the old man: a menu (11 [menu 0, 3 options] + 3 option rows, 13 [k] marks branch k,
    # every branch ends with 15 [label 1]); branch 0 rewards item, gold, star stones, two 星辰石
    # (item 820, what 升级 and 喂养 use), star 3 (61; its skill 13 escapes) and exp, completes
    # quest 0, accepts quest 1 and sets switch 1; branch 1 scrolls the story (29)
    [cmd(1, [1, 3]), cmd(6, [0, 2]),
     cmd(9, [0, 0], ['妖王盘踞在村东的山洞里，你可愿意前去除掉它？', '老人']),
     cmd(11, [0, 3]), cmd(6, [], ['愿意前往']), cmd(6, [], ['听老人讲往事']), cmd(6, [], ['容我想想']),
     cmd(13, [0]),
     cmd(9, [0, 0], ['好！惜雨和婉青会与你同行，这些东西你拿着。', '老人']),
     cmd(26, [1]), cmd(26, [2]), cmd(40, [8, 0, 3]), cmd(40, [10, 0, 200]), cmd(40, [11, 0, 20]),
     cmd(40, [8, 20, 2]), cmd(61, [3]),
     cmd(40, [12, 0, 30]), cmd(25, [0, 1]), cmd(25, [1, 2]), cmd(47, [1]), cmd(15, [1]),
     cmd(13, [1]),
     cmd(29, [], ['三百年前，妖王被封于村东山洞。#封印日渐松动，妖物重现人间。#青石村的少年，将踏上除妖之路。']),
     cmd(15, [1]),
     cmd(13, [2]),
     cmd(9, [0, 0], ['想好了再来找我。', '老人']), cmd(15, [1]),
     cmd(14, [1]), cmd(8),
     # the story's end: once the demon king is beaten (quest 1 done) the old man thanks the party
     # and 68 goes back to the title menu
     cmd(1, [1, 3]), cmd(6, [1, 3]),
     cmd(9, [0, 0], ['妖王已除，青石村从此太平。多谢少侠！', '老人']), cmd(68),
     # any other time: counter 1 counts the talks; once it is above 0 (63 [1, 0, rel 0 a>b,
     # label 2]) the old man says something else
     cmd(1, [0, 3]), cmd(63, [1, 0, 0, 2]),
     cmd(9, [0, 0], ['路上小心。', '老人']), cmd(48, [1, 1]), cmd(8),
     cmd(14, [2]), cmd(9, [0, 0], ['怎么又回来了？妖王就在东边的山洞里。', '老人']), cmd(8)],
    [cmd(1, [0, 9]), cmd(39, [0, 1, 64, 190])],
    # flag trigger: runs once switch 1 is set (2 [bit 1, 0 requirements]); it clears the switch
    [cmd(2, [1, 0]), cmd(46, [1]),
     cmd(9, [0, 4], ['天涯哥哥，妖王的山洞就在村子东边，我们快走吧！', '惜雨']), cmd(8)],
    # the stele keeper: 75 asks whether to save (LSK/FIRE saves, RSK cancels)
    [cmd(1, [0, 12]), cmd(75), cmd(8)],
]
write('world/Scenes/0_0.dat', scene('青石村', 0, village_sprites, [0, 1], 2, village_scripts))

# ---- stage 0 scene 1: the cave (map 1), door west back to the village, boss 0
cave_sprites = heroes(64, 190) + [
    [0, 110, 1, 400, 190, 1, 0],                 # 3 demon king (boss battle)
    [0, 132, 0, 16, 190, 1, 0],                  # 4 door to the village
    [3, 130, 1, 448, 280, 1, 0, 1, 10, -1, 500], # 5 premium chest: flag 1, 500 gold
    [0, 131, 0, 448, 112, 1, 0],                 # 6 boulder before the passage at the far end (activation gate)
]
cave_scripts = [
    # auto trigger on entering the cave while quest 1 is in progress (0 [nReq, camX, camY])
    [cmd(0, [1, 64, 190]), cmd(6, [1, 2]),
     cmd(9, [0, 1], ['好重的妖气……妖王一定就在里面。', '天涯']), cmd(8)],
    # the boss; after the battle star 0 (61), quest 1 done, and quest 0 again (25 [0, 3]): the
    # arrow follows the last main quest set, and quest 0's anchor is the old man, who ends the story
    [cmd(1, [1, 3]), cmd(6, [1, 2]),
     cmd(9, [0, 0], ['哪里来的小辈，敢闯本王的洞府！', '妖王']),
     cmd(42, [1]), cmd(6, [0]), cmd(45),
     cmd(9, [0, 1], ['妖王已除，回村复命吧。', '天涯']), cmd(61, [0]),
     cmd(25, [1, 3]), cmd(25, [0, 3]), cmd(19, [3, 1]), cmd(8),
     cmd(1, [0, 3]), cmd(9, [0, 0], ['……', '妖王']), cmd(8)],
    [cmd(1, [0, 4]), cmd(39, [0, 0, 592, 190])],
    # the gate past the boss: 41 (正版激活) skips the next row once activated, else it opens the
    # purchase and its cancel steps onto that row, the 8 that ends the script: the story stops here
    [cmd(1, [1, 6]), cmd(6, [1, 3]), cmd(41), cmd(8),
     cmd(9, [0, 1], ['巨石移开了，洞的深处还有路。', '天涯']), cmd(8),
     cmd(1, [0, 6]), cmd(9, [0, 1], ['巨石挡住了去路。', '天涯']), cmd(8)],
]
write('world/Scenes/0_1.dat', scene('妖王洞', 1, cave_sprites, [1], 3, cave_scripts))

# ---- stage 7 scene 0: the prologue field outside the village (map 0), door east to the village
field_sprites = heroes(96, 190) + [
    [0, 110, 1, 320, 150, 1, 0],                 # 3 wanderer
    [0, 132, 0, 624, 190, 1, 0],                 # 4 road to the village
    [2, 120, 1, 400, 330, 1, 0, 48, 1],          # 5 wandering monster
]
field_scripts = [
    [cmd(0, [1, 96, 190]), cmd(6, [0, 0]),
     cmd(9, [0, 1], ['这里是……青石村外？先进村看看吧。', '天涯']), cmd(8)],
    [cmd(1, [0, 3]), cmd(9, [0, 0], ['往东走就是青石村。', '路人']), cmd(8)],
    [cmd(1, [0, 4]), cmd(39, [0, 0, 96, 190])],
]
write('world/Scenes/7_0.dat', scene('青石村外', 0, field_sprites, [0], 1, field_scripts))

# ---- bosses: UTF name, s2 n, n ints (the battle row):
# level, HP, patk, pdef, matk, mdef, speed, accuracy, crit, anim, skill %, skills x3 (13 also the
# passive effect), passive effects x2, exp, gold, drop item ids x3 (all valid: one is picked)
write('boss/0.cwa', utf('妖王') + s2(21) + s4(5, 600, 40, 20, 35, 20, 12, 95, 10, 201, 30, 0, 0, 0, 0, 0, 200, 500, 807, 820, 801))
write('boss/1.cwa', utf('狐妖') + s2(21) + s4(3, 300, 25, 12, 30, 15, 14, 90, 8, 200, 40, 0, 0, 0, 0, 0, 80, 200, 801, 800, 900))

# ---- anchors: s2 slots; per slot s2 n + n shorts (x, y pairs), one slot per main quest (Options.currentItem):
# quest 0 points at the old man, quest 1 at the door east to the cave
write('world/anchors.bin', s2(2) + s2(2, 320, 150) + s2(2, 624, 190))
