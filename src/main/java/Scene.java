/*
 * Loads a stage pack and runs it as a tile-map game. load reads the pack entries in order into
 * images, sprite prototypes, the tile table, texts and room records. setMode and the script's GO
 * and SELECT ops only queue a room; the next update builds it with loadRoom and then steps the
 * room's op list until an op has to wait. slide, touchesTiles and overlaps test hit rectangles
 * against tile rectangles and group-0 blocks, and paint draws the viewport's map and then the
 * sprites in view. Other screens read and steer the run through the shared slots table and the
 * static sprites array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage engine: tile map, eight sprite groups, collision, camera, painting and the stage script
 * that loads rooms and opens the story, dialog, results, stage select and shop screens through slots.
 *
 * Stage pack layout (src/main/pack/stage.txt): entry 0 is the header {image count, prototype count,
 * text count, room count, select room, shop room, then the first room of stage 0, 1, ...} (room
 * indexes in listing order); then the images, the sprite prototypes (Sprite.fromData, kind first),
 * the tile table, the texts and the rooms.
 */
public final class Scene {
    /**
     * Indexed by sprite kind and holding the prototypes themselves; kinds 14 and 22 are cleared in
     * rooms without a player.
     */
    public static Sprite[] sprites;

    /**
     * Tile shapes: part t of tiles[0] is tile t's rectangle inside its cell, kinds[t] its kind (1
     * solid, 2 one-way floor, 4 one-way rail that can be hung from, 8 hazard). Cells carry no
     * transform, so every cell uses variant 0.
     */
    public static HitShape[] tiles;

    /**
     * Replaced rather than resized by add, remove and loadRoom, so an array a caller already holds
     * never changes under it.
     */
    public Sprite[][] groups = new Sprite[8][0];
    public Viewport[] viewports;
    /**
     * Map size in pixels is cols times the 12-pixel tile size; a room of 20 by 10 cells gives mapW
     * 240 and mapH 120.
     */
    public int mapW, mapH, tileW = 12, tileH = 12, cols, rows;

    /**
     * Indexed by kind; loadRoom places copies of these, never the prototypes themselves.
     */
    private Sprite[] prototypes = new Sprite[48];
    private Image[] tileImages;
    private byte[] header;
    private byte[][] rooms;
    private String[] texts;
    private byte[] cells;
    /**
     * Three groups of 16 ints, read and written by other screens through getSlot and setSlot. Uses
     * shown here: (0,0) room id, (0,1) packed stage, room and entry, (0,2) what the last update
     * stopped on, (0,5) player locator, (0,10) stage plus 2, (0,11) shop choice, (0,13) speaker,
     * (2,0) goal bits.
     */
    private int[][] slots = new int[3][16];
    // getText table 0: the dialog page (1) and the story text (2) the script set last.
    private String[] shown = new String[3];
    /**
     * -1 until the first room is built; pc is the index of the next op in that room's list.
     */
    private int room = -1;
    private int pc;
    /**
     * pendingRoom -1 means nothing is queued; pendingEntry and pendingPc are applied when the
     * queued room is built.
     */
    private int pendingRoom = -1;
    private int pendingEntry;
    private int pendingPc;

    /**
     * Reads the stage pack at path (null for /stage.pak). A non-null room record is loaded at once,
     * without waiting for setMode.
     */
    public void load(String path, byte[] room) {
        // Entries are read by a running id in this fixed order: header, images, prototypes, tile
        // table, texts, rooms. A wrong count in the header shifts every later entry.
        GameConfig.loadPack(path == null ? "/stage.pak" : path);
        header = GameConfig.loadBytes(0);
        int id = 1;
        // Counts are read with & 0xFF, so each ranges 0 to 255.
        Image[] images = new Image[header[0] & 0xFF];
        for (int i = 0; i < images.length; i++) {
            images[i] = GameConfig.loadImage(id++);
        }
        // A later prototype of the same kind replaces an earlier one in both tables.
        sprites = new Sprite[48];
        for (int i = header[1] & 0xFF; i > 0; i--) {
            Sprite s = Sprite.fromData(GameConfig.loadBytes(id++), images, 0);
            prototypes[s.kind] = s;
            sprites[s.kind] = s;
        }
        // Tile table: a count, then per tile its image (255 for none), kind and rectangle.
        byte[] t = GameConfig.loadBytes(id++);
        // A single shape holds every tile as one of its parts, so a tile index is also a part
        // index.
        tiles = new HitShape[] {new HitShape()};
        tileImages = new Image[t[0] & 0xFF];
        // Each tile record is 6 bytes after the count byte: tile 0 starts at byte 1, tile 2 at
        // byte 13.
        for (int i = 0, p = 1; i < tileImages.length; i++, p += 6) {
            tileImages[i] = (t[p] & 0xFF) == 255 ? null : images[t[p] & 0xFF];
            tiles[0].setPart(i, t[p + 1], new byte[] {t[p + 2], t[p + 3], t[p + 4], t[p + 5]});
        }
        texts = new String[header[2] & 0xFF];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = GameConfig.readString(GameConfig.loadBytes(id++));
        }
        rooms = new byte[header[3] & 0xFF][];
        for (int i = 0; i < rooms.length; i++) {
            rooms[i] = GameConfig.loadBytes(id++);
        }
        // Each image is already held by a sprite bank or by tileImages, so the pack's cache can be
        // dropped.
        GameConfig.releaseImages();
        viewports = new Viewport[] {new Viewport(this, GameConfig.viewX, GameConfig.viewY, 128, GameConfig.viewSize)};
        // -3 is the idle transition value; -1 means no player.
        slots[0][4] = -3;
        slots[0][5] = -1;
        slots[0][7] = 1;
        // The given record becomes the whole room table, so it is room 0, entered as a fresh start
        // (entry 1).
        if (room != null) {
            rooms = new byte[][] {room};
            loadRoom(0, 1);
        }
    }

    /**
     * Ends the run before the title takes over: no room stays pending. The prototypes stay until the
     * next load, as the frame that asked for the title still updates its sprites.
     */
    public void reload() {
        pendingRoom = -1;
    }

    /**
     * Mode 0 starts the stage in byte 0 from its first room (a new game), mode 1 opens stage select.
     * The room is loaded on the next update, after the caller's own transition has covered the screen.
     */
    public void setMode(int mode) {
        // With stage byte 2, a new game queues header[8], the first room of stage 2; otherwise
        // header[4], the select room.
        pendingRoom = mode == 0 ? header[6 + GameCanvas.getByte(0)] : header[4];
        pendingEntry = mode == 0 ? 1 : 3;
        pendingPc = 0;
    }

    /**
     * Runs the stage script until it waits. A room requested with a transition is loaded on the first
     * update after the transition has covered the screen; PlayScreen runs no update meanwhile.
     */
    public void update() {
        // Cleared on every call, so a nonzero value tells the caller that this update stopped on a
        // TEXT (1) or DIALOG (2) op.
        slots[0][2] = 0;
        if (pendingRoom >= 0) {
            // The queue is cleared before loadRoom, and pc is set after it, so the new room's
            // script starts at pendingPc.
            int r = pendingRoom;
            pendingRoom = -1;
            loadRoom(r, pendingEntry);
            pc = pendingPc;
            return;
        }
        // Both retry paths need a player, so rooms without one skip them.
        if (slots[0][5] != -1) {
            // In-game menu "retry": the room starts again as a fresh run, under the menu's cover.
            if (slots[0][7] == 0) {
                loadRoom(room, 1);
                pc = 0;
                return;
            }
            // Retry after a failure: reload the room behind a transition; the script carries on.
            if (slots[0][10] < 0) {
                slots[0][10] = -slots[0][10];
                go(room, 0, pc);
                return;
            }
        }
        byte[] d = rooms[room];
        // Finds the op list: 4 header bytes and the cells, then the sprite count byte, 9 bytes per
        // sprite, then the op count byte. With 10 by 8 cells, ops is 85 and d[84] is the sprite
        // count; with 3 sprites ops becomes 113, d[112] is the op count and op k sits at 113 + 3k.
        int ops = 5 + (d[2] & 0xFF) * (d[3] & 0xFF);
        ops += 1 + (d[ops - 1] & 0xFF) * 9;
        while (pc < (d[ops - 1] & 0xFF)) {
            int p = ops + pc * 3;
            int a = d[p + 1];
            int b = d[p + 2];
            // pc moves past the op before it runs, so an op that returns resumes after itself;
            // GOAL steps back to repeat.
            pc++;
            switch (d[p]) {
                case 1:
                    // IFNEW n: the first play of a stage (slot (2,0) -2) runs the next n ops once.
                    if (slots[2][0] == -2) {
                        slots[2][0] = 0;
                    } else {
                        // Skips the a ops that follow.
                        pc += a;
                    }
                    break;
                case 2:
                    // TEXT t: full-screen story text.
                    shown[2] = texts[a];
                    slots[0][2] = 1;
                    return;
                case 3:
                    // DIALOG speaker t: one dialog page; a following DIALOG turns the page.
                    slots[0][13] = a;
                    shown[1] = texts[b];
                    slots[0][2] = 2;
                    return;
                case 4:
                    // GOAL: waits for the goal (slot (2,0) bit 8 or 16). A retry restores the -2 of a
                    // first play, which would hide both bits.
                    if (slots[2][0] == -2) {
                        slots[2][0] = 0;
                    }
                    if ((slots[2][0] & 24) == 0) {
                        // Stepping back makes the same GOAL op run again on the next update.
                        pc--;
                        return;
                    }
                    break;
                case 5:
                    // GO room entry: changes room behind a transition.
                    go(a, b, 0);
                    return;
                case 6:
                    // SELECT: stage select was left by right soft (shop) or by choosing stage (0,10) - 2.
                    if (slots[0][11] == 1) {
                        go(header[5], 4, 0);
                    } else {
                        // With (0,10) 3 this starts header[7], the first room of stage 1.
                        go(header[6 + slots[0][10] - 2], 1, 0);
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Sets (0,4) to -2 and only queues the room; it is built on a later update, after the
     * transition.
     */
    private void go(int r, int entry, int startPc) {
        slots[0][4] = -2;
        pendingRoom = r;
        pendingEntry = entry;
        pendingPc = startPc;
    }

    /**
     * Room record: id, stage << 4 | room index, cols, rows, the cells (tile per byte), the sprite
     * count and per sprite {group, kind, x (u16), y (u16), id, flip, frame of anim 0}, the op count
     * and per op {op, a, b}.
     */
    private void loadRoom(int r, int entry) {
        // The room record's layout is listed in the comment above.
        byte[] d = rooms[r];
        room = r;
        slots[0][0] = d[0] & 0xFF;
        // The results screen keeps the stage field of the stage it reports on.
        slots[0][1] = entry == 2 ? slots[0][1] & 0xF000 | (d[1] & 0x0F) << 8 | 2 : (d[1] & 0xFF) << 8 | entry;
        cols = d[2] & 0xFF;
        rows = d[3] & 0xFF;
        mapW = cols * tileW;
        mapH = rows * tileH;
        // Cells are copied out of the record, so the shared record is never changed.
        cells = new byte[cols * rows];
        System.arraycopy(d, 4, cells, 0, cells.length);
        groups = new Sprite[8][0];
        slots[0][5] = -1;
        int p = 4 + cells.length;
        // Each sprite entry is 9 bytes; its x and y are whole pixels, shifted by 8 into the
        // anchor's fixed point.
        for (int n = d[p++] & 0xFF; n > 0; n--, p += 9) {
            Sprite s = prototypes[d[p + 1]].copy();
            s.setPos(GameConfig.readShort(d, p + 2) << 8, GameConfig.readShort(d, p + 4) << 8);
            s.id = d[p + 6];
            s.turn(d[p + 7]);
            s.setAnim(0, d[p + 8]);
            add(d[p], s);
            if (s.kind == 0) {
                // The player's locator is group << 8 | index; for the third sprite of group 1 it
                // is 0x102. It is read back further down with >> 8 and & 0xF. When a room holds
                // several sprites of kind 0, the last one wins.
                slots[0][5] = d[p] << 8 | groups[d[p]].length - 1;
            }
        }
        // The HUD and the hook exist only in rooms with a player.
        boolean play = slots[0][5] != -1;
        sprites[14] = play ? prototypes[14] : null;
        sprites[22] = play ? prototypes[22] : null;
        if (play) {
            slots[0][7] = 1;
            // Stage select writes stage + 2 here; a retry negates it, so it must stay above 1.
            if (slots[0][10] < 2) {
                slots[0][10] = 2;
            }
            // Only a fresh start (entry 1) clears the goal state; other entries keep it.
            if (entry == 1) {
                slots[2][0] = 0;
                slots[2][1] = -1;
            }
            Sprite s = groups[slots[0][5] >> 8][slots[0][5] & 0xF];
            viewports[0].snap(s.x, s.y);
        } else if (entry == 3) {
            slots[0][10] = 0;
            slots[0][11] = 0;
        }
    }

    public int getSlot(int group, int index) {
        return slots[group][index];
    }

    public void setSlot(int group, int index, int value) {
        slots[group][index] = value;
    }

    /**
     * Table 0 holds the dialog page (1) and story text (2) the script shows; table 2 the shop texts.
     */
    public String getText(int table, int index) {
        // Table 0 reads what the script set last; any other table number indexes the pack's texts
        // directly.
        return table == 0 ? shown[index] : texts[index];
    }

    /**
     * All sprites of all groups, a fresh array; callers pick the kinds they look for.
     */
    public Sprite[] allSprites(int viewport) {
        int n = 0;
        for (int g = 0; g < 8; g++) {
            n += groups[g].length;
        }
        Sprite[] all = new Sprite[n];
        // Filled from the back so group 0 comes first and each group keeps its own order, which
        // paint's sort preserves for equal poses.
        for (int g = 7; g >= 0; g--) {
            System.arraycopy(groups[g], 0, all, n -= groups[g].length, groups[g].length);
        }
        return all;
    }

    // add and remove make new arrays, since callers keep iterating the old ones.
    public void add(int group, Sprite s) {
        // The new sprite goes at the end, so its index is the old length; loadRoom's player
        // locator relies on this.
        Sprite[] old = groups[group];
        groups[group] = new Sprite[old.length + 1];
        System.arraycopy(old, 0, groups[group], 0, old.length);
        groups[group][old.length] = s;
    }

    public void remove(int group, Sprite s) {
        Sprite[] old = groups[group];
        // Removes the last matching reference only; a sprite that is not in the group leaves the
        // group unchanged.
        for (int i = old.length - 1; i >= 0; i--) {
            if (old[i] == s) {
                groups[group] = new Sprite[old.length - 1];
                System.arraycopy(old, 0, groups[group], 0, i);
                System.arraycopy(old, i + 1, groups[group], i, old.length - 1 - i);
                return;
            }
        }
    }

    public int tileAt(int col, int row) {
        // Only the low 7 bits of a cell name its tile.
        return cells[row * cols + col] & 0x7F;
    }

    /**
     * The map has a single layer, so every cell reports layer 0, is free and falls back to layer
     * 0.
     */
    public int layerAt(int col, int row) {
        return 0;
    }

    public boolean isFree(int col, int row) {
        return true;
    }

    public int fallbackLayer(int col, int row) {
        return 0;
    }

    /**
     * Part p of s in map pixels {x, y, w, h}, mirrored when s faces left; null for a missing part.
     */
    private static int[] rect(Sprite s, int p) {
        HitShape h;
        if (s == null || (h = s.hitShape) == null || p >= h.count || h.points[p] == null) {
            return null;
        }
        // A left-facing sprite mirrors the part around its x: offset 2 and width 6 span x+2 to x+8
        // facing right and x-8 to x-2 facing left.
        int x = (s.flip & 2) != 0 ? -h.offsetX(p) - h.width(p) : h.offsetX(p);
        return new int[] {s.x + x, s.y + h.offsetY(p), h.width(p), h.height(p)};
    }

    private static boolean overlap(int[] a, int x, int y, int w, int h) {
        // Strict comparisons, so rectangles that only share an edge do not overlap; a zero or
        // negative size, or a null rectangle, never does.
        return a != null && a[2] > 0 && a[3] > 0 && w > 0 && h > 0
                && a[0] < x + w && x < a[0] + a[2] && a[1] < y + h && y < a[1] + a[3];
    }

    /**
     * The map rectangle of the cell's tile when its kind matches mask, else null. Off-map cells are
     * empty.
     */
    private int[] tileRect(int col, int row, int mask) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return null;
        }
        int t = tileAt(col, row);
        if ((tiles[0].kinds[t] & mask) == 0) {
            return null;
        }
        // The tile's rectangle is its part rectangle moved to the cell's top-left corner.
        return new int[] {col * tileW + tiles[0].offsetX(t), row * tileH + tiles[0].offsetY(t),
                tiles[0].width(t), tiles[0].height(t)};
    }

    private boolean hitsTiles(int x, int y, int w, int h, int mask) {
        // Rounds down for negative coordinates: y -5 gives (-5 - 11) / 12 = -1 rather than 0. The
        // loops cover every cell that starts before the far edge, and off-map cells come back
        // empty.
        for (int row = (y < 0 ? y - tileH + 1 : y) / tileH; row * tileH < y + h; row++) {
            for (int col = (x < 0 ? x - tileW + 1 : x) / tileW; col * tileW < x + w; col++) {
                if (overlap(tileRect(col, row, mask), x, y, w, h)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when part `part` of s touches a tile whose kind matches kindMask (one-way tiles count as
     * plain overlap here). Uses the pixel position, which callers poke and restore.
     */
    public boolean touchesTiles(Sprite s, int part, int kindMask, boolean facing) {
        int[] r = rect(s, part);
        // The facing argument does not affect the result.
        return r != null && hitsTiles(r[0], r[1], r[2], r[3], kindMask);
    }

    public boolean touchesSprites(Sprite s, int part, Sprite[] others, int otherPart, boolean facing) {
        for (int i = others.length - 1; i >= 0; i--) {
            // s is skipped, so a sprite found in others never counts as touching itself.
            if (others[i] != s && overlaps(s, part, others[i], otherPart, facing)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when part pa of a and part pb of b overlap at their pixel positions; edges that only
     * touch do not overlap.
     */
    public static boolean overlaps(Sprite a, int pa, Sprite b, int pb, boolean facing) {
        int[] r = rect(b, pb);
        return r != null && overlap(rect(a, pa), r[0], r[1], r[2], r[3]);
    }

    // Solid tiles and the part 0 of group-0 blocks stop movement from every side.
    private boolean solid(Sprite s, int x, int y, int w, int h) {
        // Mask 1 selects only solid tiles.
        if (hitsTiles(x, y, w, h, 1)) {
            return true;
        }
        for (int i = groups[0].length - 1; i >= 0; i--) {
            if (groups[0][i] != s && overlap(rect(groups[0][i], 0), x, y, w, h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Floor under a bottom edge at y for one more pixel down: 2 for a one-way tile top, 64 for a
     * block's one-way part 1 top, 0 for none. One-way floors only stop what comes from above.
     */
    private int floorAt(Sprite s, int x, int y, int w) {
        for (int col = (x < 0 ? x - tileW + 1 : x) / tileW; col * tileW < x + w; col++) {
            // Mask 6 takes one-way floors and rails. y is the first pixel below the body, so a
            // tile stops it only when the tile's top is exactly there; a body that already
            // overlaps the tile falls through.
            int[] t = tileRect(col, y / tileH, 6);
            if (y >= 0 && t != null && t[1] == y && overlap(t, x, y, w, 1)) {
                return 2;
            }
        }
        for (int i = groups[0].length - 1; i >= 0; i--) {
            // Part 1 of a group-0 block acts as its one-way top, tested the same way as a tile.
            int[] b = rect(groups[0][i], 1);
            if (groups[0][i] != s && b != null && b[1] == y && overlap(b, x, y, w, 1)) {
                return 64;
            }
        }
        return 0;
    }

    /**
     * Moves s by its velocity against tiles and group-0 blocks, one pixel at a time so nothing
     * tunnels, zeroes a blocked component and returns the contacts: 1 ceiling, 2 landed on a tile,
     * 64 landed on a block, 4 / 8 wall on the left / right, 16 ledge grab, 32 hang from a rail. With
     * stop, any contact zeroes both components. Gravity is the caller's.
     */
    public int slide(Sprite s, int part, boolean stop) {
        // The one place that runs every tick for a moving sprite keeps the state before the current one.
        if (s.state != s.lastState) {
            s.prevState = s.lastState;
            s.lastState = s.state;
        }
        // A negative part means part 0. A sprite without that part moves freely and reports no
        // contact.
        int[] r = rect(s, part < 0 ? 0 : part);
        if (r == null) {
            s.move();
            return 0;
        }
        int ox = r[0] - s.x;
        int oy = r[1] - s.y;
        int w = r[2];
        int h = r[3];
        int bits = 0;
        int x = s.x;
        // The addition binds before the shift, so the target is the whole-pixel part of the new
        // anchor. For anchorX 0x1080 and vx 0x200 the target is 18, and x steps to 17 and then 18,
        // testing each pixel first.
        int target = s.anchorX + s.vx >> 8;
        int dir = target > x ? 1 : -1;
        while (x != target) {
            if (solid(s, x + dir + ox, s.y + oy, w, h)) {
                bits = dir > 0 ? 8 : 4;
                break;
            }
            x += dir;
        }
        if (bits != 0) {
            s.vx = 0;
            // A blocked move snaps the anchor to the last free pixel, which drops its fraction.
            s.setPos(x << 8, s.anchorY);
        } else {
            s.setPos(s.anchorX + s.vx, s.anchorY);
        }
        // Ledges and rails are grabbed only by the player in a state that carries flag 64.
        boolean grab = s.kind == 0 && (s.flags[0] & 64) != 0;
        int y = s.y;
        target = s.anchorY + s.vy >> 8;
        dir = target > y ? 1 : -1;
        int stopped = 0;
        while (y != target) {
            if (solid(s, s.x + ox, y + dir + oy, w, h)) {
                stopped = dir > 0 ? 2 : 1;
                break;
            }
            // Floors, ledges and rails are tested only while moving down, so a sprite rising
            // through them passes.
            if (dir > 0) {
                if ((stopped = floorAt(s, s.x + ox, y + oy + h, w)) != 0) {
                    break;
                }
                if (grab && (stopped = grabAt(s, s.x + ox, y + oy, w)) != 0) {
                    break;
                }
            }
            y += dir;
        }
        if (stopped != 0) {
            s.vy = 0;
            // A vertical stop likewise leaves the anchor on a whole pixel.
            s.setPos(s.anchorX, y << 8);
        } else {
            s.setPos(s.anchorX, s.anchorY + s.vy);
        }
        bits |= stopped;
        if (stop && bits != 0) {
            s.vx = 0;
            s.vy = 0;
        }
        return bits;
    }

    /**
     * With the top of the body level with a tile top: 16 when the tile is a solid ledge just in
     * front with free space above it, 32 when it is a rail over the body's middle. The sprite is held
     * there; one pixel lower it falls on.
     */
    private int grabAt(Sprite s, int x, int top, int w) {
        // Only a body top lying exactly on a row boundary can grab: with 12-pixel rows a top of 36
        // checks row 3, and a top of 37 checks nothing.
        if (top < 0 || top % tileH != 0) {
            return 0;
        }
        int row = top / tileH;
        // The pixel just beyond the leading edge, on the side the sprite faces.
        int front = s.facing > 0 ? x + w : x - 1;
        int col = (front < 0 ? front - tileW + 1 : front) / tileW;
        if (tileRect(col, row, 1) != null && tileRect(col, row - 1, 1) == null) {
            return 16;
        }
        // The rail must lie under the body's middle column, with its top level with the body top.
        int[] rail = tileRect((x + (w >> 1)) / tileW, row, 4);
        return rail != null && rail[1] == top ? 32 : 0;
    }

    public int screenX(Sprite s, int viewport) {
        Viewport v = viewports[viewport];
        // Uses the same mapping as the viewport's map buffer, so sprites line up with the tiles.
        return s.x - v.camX + v.viewX;
    }

    public int screenY(Sprite s, int viewport) {
        Viewport v = viewports[viewport];
        return s.y - v.camY + v.camOff + v.viewY;
    }

    /**
     * Draws the tiles in the map rectangle that starts at (left, top) into g at (0, 0).
     */
    void drawMap(Graphics g, int left, int top, int w, int h) {
        // Starts at the first row and column that reach the rectangle, never below 0, and draws
        // each tile relative to (left, top).
        for (int row = Math.max(0, top / tileH); row < rows && row * tileH < top + h; row++) {
            for (int col = Math.max(0, left / tileW); col < cols && col * tileW < left + w; col++) {
                Image img = tileImages[tileAt(col, row)];
                if (img != null) {
                    g.drawImage(img, col * tileW - left, row * tileH - top, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws each viewport's map (unless hidden) and the visible sprites of the groups read now, lower
     * pose first, and marks the sprites in view with inView.
     */
    public void paint(Graphics g) {
        Viewport v = viewports[0];
        if (v.visible) {
            v.paint(g);
        }
        Sprite[] all = allSprites(0);
        Sprite[] order = new Sprite[all.length];
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            Sprite s = all[i];
            // Sprites up to 32 pixels beside the view, 16 above it or 48 below it still count as
            // in view; y is the foot point.
            s.inView = s.x > v.camX - 32 && s.x < v.camX + v.viewW + 32
                    && s.y > v.camY - 16 && s.y < v.camY + v.viewH + 48;
            if (s.visible && s.inView) {
                // Insertion by pose; equal poses keep their group order.
                int j = n++;
                // A stable insertion sort: only strictly higher poses move back, so equal poses
                // stay in group order.
                while (j > 0 && order[j - 1].pose > s.pose) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = s;
            }
        }
        for (int i = 0; i < n; i++) {
            // Each sprite is drawn at its map position plus the offset that places the camera's
            // top-left at the view's screen position.
            order[i].draw(g, v.viewX - v.camX, v.viewY - v.camY + v.camOff);
        }
    }
}
