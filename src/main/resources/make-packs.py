#!/usr/bin/env python3
# Writes the game's data packs and placeholder pictures into this directory (the class path root).
# Pack: u16 LE count N, N x u32 LE offsets from the start of the data, then the data; entry i is
# [off[i], off[i+1]), so N = entries + 1 (GameCanvas.loadResource). An empty entry reads as null.
# Sprite and sound chunks follow the layouts in the README. Run: python3 make-packs.py
import math, os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(name, chunks):
    offs, pos = [], 0
    for c in chunks + [b'']:
        offs.append(pos)
        pos += len(c)
    write(name, struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(chunks))


def chunk_list(d, n):
    return [d.get(i, b'') for i in range(n)]


# ---- sprites: flags, frameCount, paletteCount, palettes, frames {ox, oy, w, h} [, font metrics]
COLORS = [0xFFFFFF, 0xFF6060, 0x60FF60, 0x6090FF, 0xFFFF60, 0xFF60FF, 0x60FFFF, 0xFFA040,
          0xC0C0C0, 0xA0A0FF, 0xFFC080, 0xFFFF00]
FONT_COLORS = [0xFFFFFF] * 8 + [0xFFE040, 0xC0C0C0, 0xFFA040, 0x808080]


def sprite(count, frames=None, colors=COLORS):
    frames = frames or {}
    out = struct.pack('<BBB', 0, count, len(colors)) + b''.join(struct.pack('<I', c) for c in colors)
    for i in range(count):
        out += struct.pack('<hhHH', *frames.get(i, (-8, -8, 16, 16)))
    return out


def font(line_height, spacing):
    return (struct.pack('<BBB', 1, 0, len(FONT_COLORS)) + b''.join(struct.pack('<I', c) for c in FONT_COLORS)
            + struct.pack('<Bb', line_height, spacing))


# ---- /d1: boot logo, fonts, menu frame pieces, sine and atan tables, shared data
# chunk 12: the quarter table GameCanvas.sine reads, a COSINE (T[0] = 4096, T[1024] = 0): with it sine() gives cos and
# cosine() gives sin, the pair its callers use as (x, -y) of a heading
sine = struct.pack('<4x') + b''.join(struct.pack('<h', round(4096 * math.cos(k * math.pi / 2048))) for k in range(1025))
atan = struct.pack('<4x') + bytes(min(255, round(math.atan(k / 512) * 4096 / (2 * math.pi) / 2)) for k in range(513))
pack('d1', chunk_list({
    0: sprite(9, {8: (-60, -20, 120, 40)}, [0x000000] * 12),  # logo, drawn on white
    1: font(12, 2), 2: font(16, 2),
    3: sprite(8), 5: sprite(27),
    6: sprite(37, {24: (0, 0, 8, 8), 25: (-8, -8, 8, 8)}),  # 24 border tile, 25 border corner
    8: sprite(26), 10: sprite(30),
    12: sine, 13: atan, 14: b'\0'}, 15))

# ---- sprite packs (chunk -> sprite); frame counts cover the highest frame index drawn
many = sprite(84)  # pick-ups: item ids up to 83
sm = {c: sprite(8) for c in range(10, 30)}  # bonus icons 22..41
sm.update({0: sprite(8), 3: sprite(33), 4: sprite(33), 5: many, 6: many, 7: sprite(8), 9: sprite(8),
           30: sprite(8), 31: sprite(20)})
pack('sm', chunk_list(sm, 32))
# si: 0 paddle (frame f is 24 + 8f px wide, 8 high, anchored at its top centre), 1 ball (normal, big, small, fire,
# block sprite; centred), 2 the brick tile sheet (frame = tile code - 1, 10 px cells)
paddle = sprite(6, {f: (-12 - 4 * f, 0, 24 + 8 * f, 8) for f in range(6)})
ball = sprite(5, {0: (-6, -6, 12, 12), 1: (-8, -8, 16, 16), 2: (-4, -4, 8, 8), 3: (-6, -6, 12, 12), 4: (-5, -5, 10, 10)})
tiles = sprite(2, {f: (0, 0, 10, 10) for f in range(2)}, [0xFFFFFF, 0xFFA040])
pack('si', chunk_list({0: paddle, 1: ball, 2: tiles, 3: sprite(33), 4: sprite(33), 6: sprite(8),
                       7: sprite(8), 8: sprite(8), 12: sprite(8), 14: sprite(8),
                       15: sprite(24), 16: sprite(8), 17: sprite(8), 18: sprite(8)}, 19))
pack('si1', chunk_list({c: sprite(8) for c in (0, 1, 2, 4, 6, 8, 9, 10, 13, 14, 16, 19, 20, 21)}, 22))
pack('si2', chunk_list({5: sprite(8), 6: sprite(8), 7: sprite(8, {0: (0, 0, 232, 150), 1: (0, 0, 232, 101)})}, 8))
pack('sb', chunk_list({9: sprite(16)}, 10))


# ---- /snd: a short 8 kHz 8-bit mono square-wave WAV for every id played
def wav(freq, ms):
    n = 8 * ms
    pcm = bytes(160 if (i * freq * 2 // 8000) % 2 else 96 for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + pcm)


pack('snd', chunk_list({i: wav(300 + 40 * i, 250 if 12 <= i <= 22 else 80)
                        for i in (1, 2, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 26)}, 27))


# ---- /l: tile descriptors, tables, stages, drawing template, other modes' sources
def record(kind, values):
    return struct.pack('<BB', kind, len(values)) + b''.join(struct.pack('<h', v) for v in values)


def grid(cols, rows, brick):  # brick(c, r) = tile code (True = 1), 0 empty; cell = code - 1, 0xFF empty
    return bytes(brick(c, r) - 1 if brick(c, r) else 0xFF for r in range(rows) for c in range(cols))


def hide(col, row, item):  # opcode 20 (items 1..33) or 21 (51 level gem, 52.. collectibles): item in the brick at col, row
    op, v = (20, item - 1) if item < 51 else (21, item - 51)
    return struct.pack('<BBhhBH', op, 0, col * 10 + 5, row * 10 + 5, 0, v)


# tileAttrs: [1]/[2] index/group of descriptors 0x10 (code 1) and 0x11 (code 2), [6]/[7] size 1x1 cell, [12] -1 no
# marker; for Effect: [0] kind 0, [3] hit points (10 = one ball hit, 20 = two), [4] props 0, [5] required 1
tables = record(2, [0, 0, 1, 10, 0, 1, 1, 1, 0, 0, 0, 0, -1, 0]) + record(2, [0, 1, 1, 20, 0, 1, 1, 1, 0, 0, 0, 0, -1, 0])
# colorMap per world: [0] story group, [3] level palette, [4] colour scheme, [8]/[9] particle palettes,
# [11] music offset (level music 15 + offset)
for w in range(10):
    tables += record(6, [w % 8, 0, 0, min(w, 7), w % 9, 0, 0, 0, 1, 2, 0, w % 6])
# itemStats: [2] levels (0 repeatable), [3..5] price / 1000, [6..8] gems needed
for i in range(16):
    tables += record(14, [0, 0, 0, 5 + 15 * (i - 14), 0, 0, 0, 0, 0] if i >= 14 else [0, 0, 3, 10, 20, 30, 0, 2, 4])
# stages: a 23 x 20 grid, no layers, 3 pad bytes, then the hidden items (loadStage stores them in the brick's slots)
# stage 1: five bricks in a row, two of them two-hit; stage 2: three two-hit bricks over five; few enough to clear by
# play inside the level's 90 s clock (the ball starts slow, one hit a trip; 30 bricks took longer)
stage = (struct.pack('<bbBB', 23, 20, 0, 0) + grid(23, 20, lambda c, r: 1 + (c in (8, 14)) if r == 5 and c in (5, 8, 11, 14, 17) else 0)
         + bytes(3) + b''.join(hide(c, 5, i) for c, i in ((5, 4), (5, 29), (8, 6), (8, 8), (11, 32), (11, 12), (14, 2), (14, 9),
                                                          (17, 1), (17, 51))))
stage2 = (struct.pack('<bbBB', 23, 20, 0, 0) + grid(23, 20, lambda c, r: {3: 2 * (c in (8, 11, 14)), 5: c in (5, 8, 11, 14, 17)}.get(r, 0))
          + bytes(3) + b''.join(hide(c, r, i) for c, r, i in ((5, 5, 5), (5, 5, 52), (8, 5, 3), (8, 5, 7), (11, 5, 17),
                                                             (11, 5, 10), (14, 5, 13), (14, 5, 27), (17, 5, 31), (17, 5, 51),
                                                             (8, 3, 30), (11, 3, 22), (11, 3, 11), (14, 3, 20))))
# chunk 0: tile descriptors of codes 1 and 2; chunk 59: the drawing template, a 2 x 1 map holding codes 1 and 2
levels = {0: b'\x10\x11', 1: tables, 59: bytes([2, 1, 0, 0, 0, 1])}
levels.update({2 + s: stage for s in range(57)})
levels[3] = stage2
levels[79] = bytes([23, 255, 0, 0]) + grid(23, 255, lambda c, r: r % 3 == 0 and 4 <= c <= 18)
levels[80] = levels[81] = bytes([23, 6, 0, 0]) + grid(23, 6, lambda c, r: r % 3 == 0 and 4 <= c <= 18)
levels[82] = (bytes([23, 1, 0, 0]) + grid(23, 1, lambda c, r: 4 <= c <= 18)
              + bytes([32, 0, 0, 0, 0, 0, 0]) + struct.pack('<5H', 3, 512, 128, 2560, 1))
pack('l', chunk_list(levels, 83))

# ---- /s: one text table per language (chunk 2L text, 2L+1 index); ids 0..583
T = {0: 'Buy this?', 1: 'Yes', 2: 'No', 3: ' ', 4: 'Quit to menu?', 5: 'Yes', 6: 'No', 7: 'Show story?',
     8: 'Yes', 9: 'No', 10: 'Leave level?', 11: 'Yes', 12: 'No', 13: 'Give up?', 14: 'Yes', 15: 'No',
     16: 'Restart level?', 17: 'Yes', 18: 'No', 19: 'Tip', 20: 'Show tip', 21: 'Back', 22: 'Yes', 23: 'No',
     24: 'Main menu', 25: 'Get the game', 26: 'Play', 27: 'World map', 29: 'Continue', 30: 'Options',
     31: 'Enable sound?', 32: ' on', 33: ' off', 34: 'Quick play', 35: 'Help', 36: 'About', 37: 'Quit',
     39: 'Statistics', 40: 'Restart level', 41: 'Resume', 42: 'Story:', 43: 'Tutorial:', 44: 'Sound:',
     47: 'Main menu', 59: 'Reset data', 48: 'Level clear', 49: 'Target:', 53: 'Back', 54: 'Select',
     55: 'Continue', 57: 'Menu', 61: 'Next', 63: 'Extra life', 64: 'Faster ball', 65: 'Slower ball',
     66: 'Wider paddle', 67: 'Narrower paddle', 68: 'Multi-ball', 69: 'Second paddle', 70: 'Coins',
     72: 'Energy', 79: 'Ball split', 89: 'Inverted controls', 91: 'Shield', 92: 'Boost', 93: 'Slow',
     94: '+10 seconds', 102: 'Bonus', 104: 'Level', 105: 'Press 5', 106: 'Game over', 107: 'Try again?',
     108: 'Retry', 109: 'Main menu', 110: 'Loading', 111: 'Time ', 113: 'About', 114: 'Version ',
     115: 'Brick breaker', 116: '*', 117: 'Move: 4/6 or left/right', 118: 'Launch: 5 or fire', 119: '*',
     120: 'Demo version', 121: 'Two levels', 122: 'Full game:', 123: 'more worlds', 124: 'and game modes',
     125: 'Thanks for playing', 144: 'Welcome to the shop', 145: 'Score:', 151: 'Statistics',
     153: 'Well done!', 208: 'X pts', 209: ',', 274: 'Shop', 393: 'Time attack', 394: 'Two paddles',
     395: 'Game modes', 398: 'Waves', 399: 'Versus', 508: 'Use', 511: 'Show tutorial?', 513: 'Yes',
     514: 'No', 518: 'Extras', 519: 'Goals', 522: 'Survival',
     525: 'Page complete', 527: 'Owned', 528: 'Buy', 543: 'Tip', 544: 'World results', 545: 'Play time',
     546: 'Balls lost', 547: 'Score', 549: 'Now', 550: 'Best', 551: 'Rounds', 552: 'Hits',
     553: 'Best combo', 554: 'Points spent', 555: 'Wins', 556: 'Points earned', 557: 'Time',
     560: 'All worlds complete', 562: 'complete', 563: 'No score', 564: 'Bonus:', 565: 'Item caught',
     566: 'Final stage', 567: 'Brick Breaker', 568: 'Demo', 569: 'Get the', 570: 'full game', 571: 'Buy',
     572: 'Back', 573: 'Play', 574: 'Exit', 575: 'Demo version', 576: 'Two levels to play',
     577: 'Thanks for playing', 578: 'Language', 579: 'English', 581: 'Language 2', 580: 'Language 3',
     582: 'Language 4', 583: 'Language 5'}
for k in range(7):
    T[95 + k] = 'World %d' % (k + 1)
for k in range(16):
    T[127 + k + (k >= 10)] = 'Help page %d' % (k + 1)
for k in range(32):
    T.setdefault(426 + k, 'Tip %d' % (k + 1))
texts = [T.get(i, 'Text %d' % i).encode() for i in range(584)]
body = b''.join(t + b'\0' for t in texts)
ends, pos = [], 0
for t in texts:
    pos += len(t) + 1
    ends.append(pos)
index = struct.pack('<H', len(ends)) + b''.join(struct.pack('<H', e) for e in ends)
pack('s', [body, index] * 5)


# ---- pictures: plain one-colour PNGs
def png(w, h, rgb):
    def part(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + part(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + part(b'IDAT', zlib.compress(rows)) + part(b'IEND', b''))


write('sp', png(240, 320, (15, 31, 75)))
write('h0', png(100, 200, (40, 40, 60)))
write('lock.png', png(12, 14, (160, 160, 160)))
write('voda1.png', png(240, 320, (255, 255, 255)))
write('voda2.png', png(240, 320, (255, 255, 255)))
