#!/usr/bin/env python3
"""Writes the game's data and placeholder art into src/main/resources.

Run from anywhere: python3 tools/make_data.py. Every table below is readable data; one small
writer per format turns it into the bytes the Java parsers read (see ../shared/FORMATS.md).
All art is placeholder: flat-colour rectangles with a 1-pixel darker border.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def put(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- writers, one per format

def png(w, h, cells):
    """RGB PNG, w x h; cells: [(x, y, cw, ch, rgb)] flat rectangles with a darker 1 px border."""
    px = [[(0, 0, 0)] * w for _ in range(h)]
    for x0, y0, cw, ch, rgb in cells:
        dark = tuple(v * 3 // 5 for v in rgb)
        for y in range(y0, y0 + ch):
            for x in range(x0, x0 + cw):
                edge = x in (x0, x0 + cw - 1) or y in (y0, y0 + ch - 1)
                px[y][x] = dark if edge else rgb
    raw = b"".join(b"\0" + bytes(v for p in row for v in p) for row in px)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def flat(w, h, rgb):
    return png(w, h, [(0, 0, w, h, rgb)])


def txt16(rows):
    """Utils.readStringTable / readShortTable: FF FE, UTF-16LE lines ending \\r\\n, row count first."""
    lines = [str(len(rows))] + [",".join(str(v) for v in r) for r in rows]
    return b"\xff\xfe" + "".join(l + "\r\n" for l in lines).encode("utf-16-le")


def u8s(text):  # Animation.readUtf: signed byte length, UTF-8
    data = text.encode("utf-8")
    assert len(data) < 128
    return bytes([len(data)]) + data


def jutf(text):  # DataInputStream.readUTF
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def game_data(rows, value_fmt):
    """GameData: BE16 nRec, BE16 nVal, B hasDesc=1, nRec x {U8S name, U8S desc, values}."""
    n = len(rows[0][2])
    out = struct.pack(">hhb", len(rows), n, 1)
    for name, desc, values in rows:
        assert len(values) == n
        out += u8s(name) + u8s(desc) + struct.pack(">" + value_fmt * n, *values)
    return out


def hero_table(rows, labels):
    """Utils.loadTables: BE16 rows, BE16 cols, BE16 values; BE16 groups, BE16 size, groups x strings."""
    out = struct.pack(">hh", len(rows), len(rows[0]))
    for r in rows:
        assert len(r) == len(rows[0])
        out += struct.pack(">%dh" % len(r), *r)
    out += struct.pack(">hh", len(labels), max(len(g) for g in labels))
    for g in labels:
        out += struct.pack(">h", len(g)) + b"".join(u8s(s) for s in g)
    return out


def spa(entries):
    """ScriptPlayer.loadScript. entry: (id, mode, [branch]); branch: ([(negate, type, arg)], [(type, arg)])."""
    out = struct.pack(">h", len(entries))
    for eid, mode, branches in entries:
        out += struct.pack(">hb", eid, mode)
        conds = [b[0] for b in branches]
        acts = [b[1] for b in branches]
        for table, pick, enc in ((conds, 0, bytes), (conds, 1, bytes), (conds, 2, jutf),
                                 (acts, 0, bytes), (acts, 1, jutf)):
            out += bytes([len(table)])
            for items in table:
                out += bytes([len(items)])
                for item in items:
                    out += enc([item[pick]]) if enc is bytes else enc(item[pick])
    return out


def j10(images, sequences):
    """GameWorld: BE16 images, names; BE16 sequences; frames {w, h, dur, parts x 8, boxes x 5}."""
    out = struct.pack(">h", len(images)) + b"".join(jutf(n) for n in images)
    out += struct.pack(">h", len(sequences))
    for frames in sequences:
        out += struct.pack(">h", len(frames))
        for w, h, dur, parts, boxes in frames:
            out += struct.pack(">hhhh", w, h, dur, len(parts))
            for p in parts:
                out += struct.pack(">8h", *(list(p) + [0] * (8 - len(p))))
            out += struct.pack(">h", len(boxes))
            for b in boxes:
                out += struct.pack(">5h", *b)
    return out


def j11(tile_png, points, ground, collision, markers, under, over, fill_rgb565):
    """TileMap.load (LE). points: tileSizes; layers 0 grid, 1 and 2 byte grids, 3 and 4 objects."""
    le = lambda *v: struct.pack("<%dh" % len(v), *v)
    rows, cols = len(ground), len(ground[0])
    dim = points.index((rows, cols))
    out = b"\0" * 10 + bytes([1]) + bytes([0, len(tile_png)]) + "png".encode("utf-16-le")
    out += tile_png.encode("utf-16-le") + le(len(points)) + b"".join(le(a, b) for a, b in points)

    def props(src_points):  # flag 1: p1, image ref 0, source point, clip point
        return le(len(src_points)) + b"".join(bytes([1, 0, 0]) + le(s, c) for s, c in src_points)

    def objects(objs):  # [(src point, clip point, position point)]
        return (le(len(objs)) + b"\0" + props([(s, c) for s, c, _ in objs])
                + b"".join(le(0, i, pos) for i, (_, _, pos) in enumerate(objs)))
    tiles = sorted({v for r in ground for v in r})
    blocks = [
        bytes([1, 0]) + le(points.index((16, 16)), dim) + props([(TILE_SRC[t], 0) for t in tiles])
        + b"".join(le(tiles.index(v)) for r in ground for v in r),
        bytes([3, 0, 1]) + le(dim) + bytes(v for r in collision for v in r),
        bytes([3, 0, 1]) + le(dim) + bytes(v for r in markers for v in r),
        bytes([2, 0]) + objects(under),
        bytes([2, 0]) + objects(over),
    ]
    out += bytes([1, 5]) + b"".join(bytes([1 if i == 0 else 0, i]) + le(fill_rgb565 if i == 0 else 0, 0)
                                    for i in range(5))
    out += bytes([len(blocks)]) + b"".join(le(len(b)) for b in blocks) + b"".join(blocks)
    return out


# ---------------------------------------------------------------- art

# one tile sheet, 16 px cells: grass, path, wall, floor, tree top (an object over sprites)
TILE_COLORS = [(70, 160, 60), (200, 170, 110), (120, 120, 130), (170, 130, 90), (30, 100, 40)]
GRASS, PATH, WALL, FLOOR, TREE = range(5)
put("/map/tile01.png", png(16 * len(TILE_COLORS), 16,
                           [(16 * i, 0, 16, 16, c) for i, c in enumerate(TILE_COLORS)]))

IMAGES = {  # path: (width, height, colour); sizes are those the code cuts from them
    "/UI/shadow_map.png": (16, 8, (60, 60, 60)),
    "/UI/s_menu.png": (31, 26, (220, 180, 60)),
    "/UI/ui_1.png": (177, 141, (150, 90, 40)),
    "/UI/ui_2.png": (144, 96, (190, 140, 70)),
    "/UI/ui_3.png": (35, 89, (90, 140, 190)),
    "/UI/ui_4.png": (85, 24, (200, 160, 90)),  # signs and digits of drawSignedNumber, minus row below
    "/UI/arrow.png": (8, 8, (250, 230, 40)),
    "/UI/shop_name.png": (40, 14, (240, 220, 150)),  # the shop's title, centre of its title button
    "/face/face_mini.png": (120, 20, (240, 200, 170)),
    "/face/image.png": (160, 40, (230, 190, 160)),
    # dialogue faces (head_des column 2): drawn on top of the speech box, in 20-pixel rows as they appear
    "/face/hero_a.png": (60, 80, (120, 150, 230)),
    "/face/npc_elder.png": (60, 80, (235, 235, 220)),
    "/UI/buttom.png": (10, 7, (220, 80, 40)),  # the dialogue's continue marker (buttom.j10)
    "/npc/phiz.png": (12, 12, (255, 255, 255)),  # the emoticon over an NPC (phiz.j10)
    "/estate.png": (15, 15, (60, 180, 60)),
    "/map/f1.png": (8, 6, (210, 120, 30)),
    "/map/f2.png": (6, 8, (180, 60, 30)),
    "/bk_field.png": (320, 240, (110, 150, 200)),
    "/bk_room.png": (320, 240, (140, 110, 90)),
    "/npc/chr_map_guaiwu.png": (16, 20, (160, 40, 160)),
    "/npc/chr_map_guaisp.png": (16, 20, (220, 40, 40)),
}
for path, (w, h, rgb) in IMAGES.items():
    put(path, flat(w, h, rgb))

# ---------------------------------------------------------------- sprites (.j10)

FEET_BOX = [(10, -6, -5, 12, 5)]  # type 10: collision box around the feet


def person(image, rgb):
    """A 16x32 walker: one cell per direction (0 down, 1 left, 2 right, 3 up) in a 64x32 PNG.
    Sequences 0-3 idle, 4-7 walk (2 frames, the second one 1 px higher), 8-11 third set,
    12 death (lying, rotated), 13-16 free move."""
    put(image + ".png", png(64, 32, [(16 * d, 0, 16, 32, tuple(v * (10 - d) // 10 for v in rgb))
                                     for d in range(4)]))
    cell = lambda d, dy=-32: (0, 16 * d, 0, 16, 32, -8, dy)
    frame = lambda d, dy=-32, dur=3: (16, 32, dur, [cell(d, dy)], FEET_BOX)
    seqs = [[frame(d)] for d in range(4)]
    seqs += [[frame(d), frame(d, -33)] for d in range(4)]
    seqs += [[frame(d), frame(d, -33)] for d in range(4)]
    seqs += [[(32, 16, 3, [(0, 0, 0, 16, 32, -16, -16, 5)], FEET_BOX)]]  # 5 = TRANS_ROT90
    seqs += [[frame(d)] for d in range(4)]
    return j10([image], seqs)


HEROES = [  # id, name, map sprite, battle sprite, colour
    (1001, "\u6797\u98ce", "chr_hero_a", "bat_hero_a", (60, 90, 220)),
    (1002, "\u82cf\u6674", "chr_hero_b", "bat_hero_b", (230, 90, 150)),
    (1003, "\u77f3\u5ca9", "chr_hero_c", "bat_hero_c", (150, 100, 50)),
]
NPCS = [  # id, name, sprite, battle sprite ("null": none), colour
    (1, "\u6751\u957f", "chr_npc_elder", "null", (240, 240, 240)),
]
for _, _, sprite, _, rgb in HEROES:
    put("/hero/%s.j10" % sprite, person("/hero/" + sprite, rgb))
for _, _, sprite, _, rgb in NPCS:
    put("/npc/%s.j10" % sprite, person("/npc/" + sprite, rgb))
for name in ("chr_map_guaiwu", "chr_map_guaisp"):  # map monsters: sequence 0, 2 frames
    part = lambda dy: [(0, 0, 0, 16, 20, -8, dy)]
    put("/npc/%s.j10" % name, j10(["/npc/" + name], [[(16, 20, 4, part(-20), FEET_BOX),
                                                     (16, 20, 4, part(-21), FEET_BOX)]]))
# the dialogue's continue marker (StringUtils.setTextLines): sequence 0, drawn looping with its
# bottom centre half its width left of the speech box's right inset, 2 bobbing frames
put("/UI/buttom.j10", j10(["/UI/buttom"], [[(10, 7, 4, [(0, 0, 0, 10, 7, -5, -7)], []),
                                            (10, 7, 4, [(0, 0, 0, 10, 7, -5, -8)], [])]]))
# the emoticons of .gut setNpcPopFace (index 0, the one the scripts use): sequence 0, looping over
# the NPC's head, drawn at his feet x plus its width less 2, 2 bobbing frames
put("/npc/phiz.j10", j10(["/npc/phiz"], [[(12, 12, 4, [(0, 0, 0, 12, 12, -12, -12)], []),
                                          (12, 12, 4, [(0, 0, 0, 12, 12, -12, -13)], [])]]))
# the cursor over the nearest NPC: its point is the arrow's bottom centre, 2 bobbing frames
put("/UI/arrow.j10", j10(["/UI/arrow"], [[(8, 8, 4, [(0, 0, 0, 8, 8, -4, -8)], []),
                                          (8, 8, 4, [(0, 0, 0, 8, 8, -4, -10)], [])]]))

# ---------------------------------------------------------------- maps (.j11)


def grid(rows, cols, value=0):
    return [[value] * cols for _ in range(rows)]


def block(g, r0, c0, r1, c1, value=1, outline=False):
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            if not outline or r in (r0, r1) or c in (c0, c1):
                g[r][c] = value


POINTS = [(16, 16), (30, 40), (15, 20)] + [(16 * i, 0) for i in range(len(TILE_COLORS))]
TILE_SRC = {t: 3 + t for t in range(len(TILE_COLORS))}  # tile -> index of its source point
POINTS += [(12 * 16, 6 * 16)]  # position of the tree top object
TREE_TOP = len(POINTS) - 1

# /map/0003.j11: 40 x 30 tiles; hero starts at column 8, row 8 (pixel 136, 142)
coll = grid(30, 40)
block(coll, 0, 0, 29, 39, outline=True)   # border
block(coll, 12, 1, 12, 38)                # wall line across row 12 ...
block(coll, 12, 19, 12, 20, 0)            # ... with a gap at columns 19-20
block(coll, 18, 26, 22, 30, outline=True)  # closed box: rows 18-22, columns 26-30
ground = grid(30, 40, GRASS)
block(ground, 1, 19, 28, 20, PATH)        # a path through the gap
block(ground, 19, 27, 21, 29, FLOOR)      # inside the box
for r in range(30):
    for c in range(40):
        if coll[r][c]:
            ground[r][c] = WALL
marks = grid(30, 40)
for r, c in ((15, 13), (20, 12), (26, 20)):  # 1: map monster
    marks[r][c] = 1
for r, c in ((17, 16), (27, 24)):            # 2: special monster
    marks[r][c] = 2
# layer 3 (under sprites) stays empty: TileMap.drawLayer leaves the clip on its last object and
# MapView.render then draws the sprites through that clip (see the report); layer 4 has a tree top
big = j11("tile01", POINTS, ground, coll, marks, [], [(TILE_SRC[TREE], 0, TREE_TOP)], 0x4D09)
put("/map/0003.j11", big)
for key in ("0005", "0006", "0007"):  # the same map under the keys of the weather rows
    put("/map/%s.j11" % key, big)

# /map/0004.j11: 20 x 15 tiles (exactly one screen); hero starts at column 4, row 7 (72, 126)
coll = grid(15, 20)
block(coll, 0, 0, 14, 19, outline=True)
block(coll, 6, 9, 7, 11)                  # a table in the middle
ground = [[WALL if v else FLOOR for v in row] for row in coll]
put("/map/0004.j11", j11("tile01", POINTS, ground, coll, grid(15, 20), [], [], 0x6A45))

# ---------------------------------------------------------------- scripts (.spa)
# action 0 setMapName(path), 1 loadScene(spa path), 2 placeAt("x,y" pixels of the hero's feet)
START = {"0003": (136, 142), "0004": (72, 126), "0005": (136, 142), "0006": (136, 142),
         "0007": (136, 142)}
put("/spa/game1.spa", spa([(1, 1, [([], [(2, "%d,%d" % START["0003"]), (1, "/spa/0003.spa")])])]))
# the doors: the hero (script id 1) standing in a rect (condition 2: id,x,y,w,h) changes the map
# (action 1) to the one named, first closing the map's message boxes (action 8); 0003's west door
# and north doors lead to the weather maps (rain, leaves, flashes by their map_des mode), whose
# west door leads back
DOORS = {"0003": [(3, "1,600,100,16,90", "0004"), (11, "1,16,100,24,90", "0005"),
                  (12, "1,100,16,80,24", "0006"), (13, "1,400,16,80,24", "0007")],
         "0004": [(3, "1,16,100,24,40", "0003")], "0005": [(3, "1,16,100,24,90", "0003")],
         "0006": [(3, "1,16,100,24,90", "0003")], "0007": [(3, "1,16,100,24,90", "0003")]}
# 0003 and 0004 play their cutscene once (action 5, state 32; remembered in the script record as
# entry 2's state); 0003's brings the elder (script id 7) and the map script gives him his talk
# (action 4: id, lines speaker/mode/text:...)
TALK = (4, "7,1/0/4:1001/1/5")
OPENING = {"0003": [(5, "/gut/0003.gut"), TALK], "0004": [(5, "/gut/0004.gut")]}
# every visit (mode 2, entry 9): a map change leaves the hero without his script id (-1) and the
# map without its NPCs; a cutscene gives them back. Condition 2 is false for every id in state 32,
# so a check that the hero (1) is not on the map would hold in any cutscene: the entry asks
# that a party member without id (-1) is on the map and the hero is not. 0003's also brings the
# elder back to his place with his talk when he is missing, as after loading a save (which gives
# the hero his id); both wait until the map's own cutscene has run (condition 0: entry 2 in state 1)
ON_MAP = lambda uid, negate=0: (negate, 2, "%d,0,0,4000,4000" % uid)
OPENED = (0, 0, "2,1")
NO_ID = [ON_MAP(-1), ON_MAP(1, 1)]
EVERY_VISIT = {"0003": [([OPENED] + NO_ID, [(5, "/gut/elder.gut"), TALK]),
                        ([OPENED, ON_MAP(1), ON_MAP(7, 1)], [(5, "/gut/elder.gut"), TALK])],
               "0004": [([OPENED] + NO_ID, [(5, "/gut/hero.gut")])]}
# in 0004, stepping up to the block asks a two-choice question (action 10: question/choice 1/
# choice 2, texts of /gut/01.dlg); the answer (condition 7) picks the branch: 1 other music, 2 the
# ending (/gut/80.gut plays the ending splash, then the game starts over)
PROMPT = [(4, 1, [([(0, 2, "1,100,100,40,50")], [(10, "6/7/8")])]),
          (5, 1, [([(0, 7, "2")], [(5, "/gut/80.gut")]), ([(0, 7, "1")], [(11, "0")])])]
# in 0003, the wall's gap plays the battle tutorial (/gut/teach.gut) and the far south-east corner
# a battle that its script starts (/gut/war.gut)
BATTLES = [(6, 1, [([(0, 2, "1,296,184,48,32")], [(5, "/gut/teach.gut")])]),
           (7, 1, [([(0, 2, "1,560,400,60,60")], [(5, "/gut/war.gut")])])]
# in 0003 the elder keeps a shop: once his talk steps end (condition 6, his script id 7, on the map:
# condition 2 over the whole map), the shop of /script/shop_result row 1 opens (action 9); repeats
SHOP = [(8, 2, [([ON_MAP(7), (0, 6, "7")], [(9, "1")])])]
# in 0004 a message box (action 6: text of /gut/01.dlg, slot, map x, y) greets the hero and
# closes (action 8) once he walks in past x 100
NOTE = [(6, 1, [([], [(6, "14,0,60,40")])]), (7, 1, [([(0, 2, "1,100,0,220,240")], [(8, "0")])])]
EXTRA = {"0003": SHOP + BATTLES, "0004": PROMPT + NOTE}
for key, pos in START.items():  # each map's script: at load (mode 0), set its map and place the hero
    put("/spa/%s.spa" % key, spa([(1, 0, [([], [(0, "/map/%s.j11" % key), (2, "%d,%d" % pos)])])]
                                 + ([(2, 1, [([], OPENING[key])])] if key in OPENING else [])
                                 + [(9, 2, EVERY_VISIT.get(key, [(NO_ID, [(5, "/gut/hero.gut")])]))]
                                 + [(i, 1, [([(0, 2, rect)], [(8, "0"), (1, "/spa/%s.spa" % other)])])
                                    for i, rect, other in DOORS[key]] + EXTRA.get(key, [])))

# ---------------------------------------------------------------- tables

# map_des: key, display name, mode (0 none, 1 rain, 2 leaves, 3 flashes), battle backdrop
put("/script/map_des.txt", txt16([
    ("0003", "\u9752\u77f3\u6751\u5916", 0, "bk_field"),
    ("0004", "\u5c0f\u5c4b", 0, "bk_room"),
    ("0005", "\u96e8\u6797\u5c0f\u5f84", 1, "bk_field"),
    ("0006", "\u843d\u53f6\u5761", 2, "bk_field"),
    ("0007", "\u96f7\u9e23\u8c37", 3, "bk_field"),
]))
# mons: map key as a number (matched as text in the map path), then enemy ids (enemy.txt rows)
put("/script/mons.txt", txt16([(3, 2001, 2002, 2003), (5, 2001, 2002, 2003), (6, 2001, 2002, 2003),
                               (7, 2001, 2002, 2003)]))
put("/script/color.txt", txt16([]))
# head_des: speaker id, name, face image under /face/ or null (a line of mode 1 or 3 shows it on
# the left, the others on the right)
put("/script/head_des.txt", txt16([(1001, HEROES[0][1], "hero_a"), (1002, HEROES[1][1], "null"),
                                   (1003, HEROES[2][1], "null"), (1, NPCS[0][1], "npc_elder")]))

# hero_result: 34 columns per unit (row r is unit 1001 + r):
# 0 id, 1 move speed (1-5: the equipment card's icon row), 2-3 unused, 4 hp, 5 attack, 6 defence, 7 resistance, 8 portrait icon (0-4),
# 9 level (Shi Yan joins late, at 2: the level his hammer needs), 10 mp, 11-15 growth in tenths per level (hp, attack, defence, resistance, mp),
# 16 armour kind (0 types 6/8, else 7/9), 17 weapon type (equip type 1-5), 18 unused,
# 19-33 five skill rows {level needed, skill id, skill level} (99 = never)
NEVER = (99, 0, 1)
put("/script/hero_result", hero_table([
    (1001, 3, 0, 0, 120, 14, 8, 6, 0, 1, 30, 150, 20, 15, 12, 30, 0, 1, 0) + (1, 0, 1, 3, 1, 1) + NEVER * 3,
    (1002, 4, 0, 0, 100, 10, 6, 10, 1, 1, 50, 120, 15, 12, 18, 45, 1, 2, 0) + (1, 2, 1) + NEVER * 4,
    (1003, 2, 0, 0, 150, 16, 12, 4, 2, 2, 20, 180, 22, 18, 8, 20, 0, 3, 0) + (1, 0, 1) + NEVER * 4,
    (1, 3, 0, 0, 100, 10, 10, 10, 0, 1, 10, 0, 0, 0, 0, 0, 0, 0, 0) + NEVER * 5,
], [(name, str(uid), sprite, battle) for uid, name, sprite, battle, _ in HEROES + NPCS]))

# equip_result (BE32): 0 id (= row), 1 sale value (a sale pays a tenth of it per piece), 2 unused,
# 3 type (1-5 weapon by hero column 17, 6/7 armour, 8/9 accessory), 4 the shop's price, the level
# needed to equip and the sale value the sell dialog shows a tenth of (so column 1 = column 4, and
# at most a level a player reaches), 5-9 bonus (hp, mp, attack, defence, resistance), 10 range,
# 11 name colour
put("/script/equip_result", game_data([
    ("\u6728\u5251", "\u7ec3\u4e60\u7528\u7684\u6728\u5251", (0, 1, 0, 1, 1, 0, 0, 5, 0, 0, 1, 0)),
    ("\u77ed\u5200", "\u8f7b\u5de7\u7684\u77ed\u5200", (1, 1, 0, 2, 1, 0, 0, 4, 0, 0, 1, 0)),
    ("\u94c1\u9524", "\u6c89\u91cd\u7684\u94c1\u9524", (2, 2, 0, 3, 2, 0, 0, 6, 0, 0, 1, 0)),
    ("\u5e03\u8863", "\u7c97\u5e03\u7f1d\u7684\u8863\u670d", (3, 1, 0, 6, 1, 20, 0, 0, 3, 0, 1, 0)),
    ("\u5e03\u88d9", "\u7c97\u5e03\u7f1d\u7684\u88d9\u5b50", (4, 1, 0, 7, 1, 15, 5, 0, 2, 1, 1, 0)),
    ("\u62a4\u7b26", "\u6c42\u6765\u7684\u5e73\u5b89\u7b26", (5, 2, 0, 8, 2, 0, 10, 0, 0, 3, 1, 1)),
], "i"))
# medicien_result (BE16): 0 id, 1 sale value (a sale pays a tenth of it per piece), 2-3 unused, 4 the
# shop's price, the sale value the sell dialog shows a tenth of (column 1 = column 4) and the
# status cured (2 poison, 6 any; a hero's status is 7 healthy or 2 poisoned, so 20 and 30 cure
# none), 5 unused, 6 effect count, then effects of 4 columns {type 1 hp 2 max hp 3 mp 4 max mp,
# 1 flat else %, amount, -}
put("/script/medicien_result", game_data([
    ("\u6b62\u8840\u8349", "\u6062\u590d50\u70b9\u751f\u547d", (0, 20, 0, 0, 20, 0, 1, 1, 1, 50, 0)),
    ("\u56de\u6c14\u4e39", "\u6062\u590d30\u70b9\u5185\u529b", (1, 30, 0, 0, 30, 0, 1, 3, 1, 30, 0)),
    ("\u89e3\u6bd2\u6563", "\u89e3\u9664\u4e2d\u6bd2", (2, 2, 0, 0, 2, 0, 0, 0, 0, 0, 0)),
], "h"))
# skill_result (BE16): 0 id, 1 level needed, 2 unused, 3 type (0 attack), 4 speed (5 fast),
# 5 accuracy, 6-7 unused, 8 attack flag (1), 9 power, 10 power per level, 11-14 unused,
# 15 base cost, 16 cost per level, 17 m, then m values: targets (2 all), status (2 poison);
# a skill without the attack flag applies its effects (6 count, 7-10 as in medicien_result); column
# 8 is both the attack flag and the first effect's "1 flat", so a healing skill heals a percent
put("/script/skill_result", game_data([
    ("\u65a9\u51fb", "\u5411\u4e00\u540d\u654c\u4eba\u6325\u5251", (0, 1, 0, 0, 3, 100, 0, 0, 1, 20, 5, 0, 0, 0, 0, 5, 1, 2, 1, 0)),
    ("\u65cb\u98ce", "\u653b\u51fb\u6240\u6709\u654c\u4eba", (1, 3, 0, 0, 5, 90, 0, 0, 1, 15, 4, 0, 0, 0, 0, 10, 2, 2, 2, 0)),
    ("\u56de\u6625", "\u6062\u590d\u4e00\u540d\u540c\u4f34", (2, 1, 0, 1, 3, 100, 1, 1, 0, 40, 0, 0, 0, 0, 0, 8, 1, 2, 0, 0)),
    ("\u6bd2\u7259", "\u54ac\u4f24\u5e76\u4f7f\u4e2d\u6bd2", (3, 1, 0, 0, 3, 100, 0, 0, 1, 6, 2, 0, 0, 0, 0, 0, 0, 2, 1, 2)),
], "h"))
# shop_result: row count, then per row three lists (tab 0 medicien_result ids, tabs 1 and 2
# equip_result ids), each a count and the ids (BE16); a .spa shop action names its row from 1
SHOPS = [([0, 2], [0, 1, 2], [3, 4, 5])]
put("/script/shop_result", struct.pack(">h", len(SHOPS)) + b"".join(
    struct.pack(">h%dh" % len(ids), len(ids), *ids) for row in SHOPS for ids in row))

# ---------------------------------------------------------------- battles

def fighter(image, rgb, face):
    """A battle sprite: 24x40 standing cell and 40x16 lying cell in a 64x40 PNG. Sequences are the
    battle states 0..11: 3 and 4 a lunge toward face (-1 left, 1 right), 5 hurt (pushed back),
    6 defend (crouched), 8 and 11 lying, the rest standing."""
    put(image + ".png", png(64, 40, [(0, 0, 24, 40, rgb), (24, 24, 40, 16, rgb)]))
    stand = lambda dx=0, dy=0, dur=3: (24, 40, dur, [(0, 0, 0, 24, 40, -12 + dx, -40 + dy)], [])
    lying = (40, 16, 3, [(0, 24, 24, 40, 16, -20, -16)], [])
    seqs = [[stand(), stand(0, -1)]] + [[stand()]] * 2
    seqs += [[stand(6 * face), stand(12 * face), stand(6 * face)]] * 2
    seqs += [[stand(-4 * face), stand(-2 * face)], [stand(0, 8)], [stand()], [lying], [stand()], [stand()], [lying]]
    return j10([image], seqs)


put("/hero/char_j_xuanyuanxue.j10", fighter("/hero/char_j_xuanyuanxue", HEROES[0][4], -1))
for _, _, _, battle, rgb in HEROES[1:]:
    put("/hero/%s.j10" % battle, fighter("/hero/" + battle, rgb, -1))
# enemy.txt: 0 id, 1 speed (turn order, as the heroes' column 1), 2-3 unused, 4 hp, 5 attack, 6 defence, 7 resistance, 8 level,
# 9 sprite variant (0), 10 boss (1), 11-16 three skills {id > 1, level}, 17 reward formula (1;
# 2 marks a boss), 18-19 gold range, 20 unused, 21-30 five drops {id, percent}: three medicines,
# then two equipment
ENEMIES = [  # id, name, sprite, colour, row from column 1
    (2001, "\u91ce\u72fc", "mon_wolf", (120, 120, 130),
     (2, 0, 0, 40, 12, 4, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 10, 20, 0, 1, 30, 2, 10, 0, 0, 0, 0, 0, 0)),
    (2002, "\u9752\u86c7", "mon_snake", (60, 160, 60),
     (4, 0, 0, 30, 10, 3, 5, 2, 0, 0, 3, 1, 0, 0, 0, 0, 1, 15, 25, 0, 2, 40, 0, 0, 0, 0, 0, 0, 0, 0)),
    (2003, "\u5c71\u8d3c\u738b", "mon_bandit", (160, 60, 40),
     (1, 0, 0, 200, 20, 10, 8, 5, 0, 1, 0, 0, 0, 0, 0, 0, 2, 100, 150, 0, 1, 100, 0, 0, 0, 0, 1, 50, 0, 0)),
]
put("/script/enemy.txt", txt16([(eid,) + row for eid, _, _, _, row in ENEMIES]))
put("/script/enemy_des.txt", txt16([(name, eid, sprite) for eid, name, sprite, _, _ in ENEMIES]))
for _, _, sprite, rgb, _ in ENEMIES:
    put("/enemy/%s.j10" % sprite, fighter("/enemy/" + sprite, rgb, 1))
put("/ui_num.png", flat(110, 14, (230, 230, 230)))
print("written to", os.path.normpath(OUT))
