/*
 * Tests Scene on maps built in memory rather than from the stage files. load writes the level
 * bytes Scene.load reads, with the shared sprite prototypes already loaded by Game.start, and each
 * test then moves sprites with slide and touchesTiles and checks positions, velocities and slide's
 * returned flags. Positions and velocities are 8.8 fixed point, so vy = 30 << 8 is 30 px a frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scene's collision, groups and camera on small maps loaded through Scene.load with the real
 * stage pack prototypes (player kind 0 with body part 0 {-5, -24, 10, 24} and feet part 1, enemy kind
 * 1). Maps are 12 px cells: . empty, # solid, - one-way floor, = rail, ^ hazard.
 */
public class SceneTest {
    @BeforeClass
    public static void device() throws Exception {
        Game.start();
    }

    /** Loads a map of the given width; each sprite is {group, kind, x, y, flip}. */
    private static Scene load(int cols, String map, int[]... sprites) {
        // Format written: two header bytes 9 and 0, width and height in cells (FLOORS: 10 and 80 /
        // 10 = 8), one byte per cell from its index in ".#-=^", a sprite count, nine bytes a
        // sprite (group, kind, big-endian 16-bit x and y, 0, flip, 0) and a closing 0. write keeps
        // only the low 8 bits, so s[2] >> 8 and s[2] give x's high and low bytes.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(9);
        b.write(0);
        b.write(cols);
        b.write(map.length() / cols);
        for (char c : map.toCharArray()) {
            b.write(".#-=^".indexOf(c));
        }
        b.write(sprites.length);
        for (int[] s : sprites) {
            b.write(s[0]);
            b.write(s[1]);
            b.write(s[2] >> 8);
            b.write(s[2]);
            b.write(s[3] >> 8);
            b.write(s[3]);
            b.write(0);
            b.write(s[4]);
            b.write(0);
        }
        b.write(0);
        Scene scene = new Scene();
        scene.load(null, b.toByteArray());
        return scene;
    }

    private static int[] player(int x, int y) {
        // Group 2, kind 0, unflipped: the player.
        return new int[] {2, 0, x, y, 0};
    }

    private static Sprite playerOf(Scene scene) {
        return scene.groups[2][0];
    }

    // 10 x 8 cells: solid ground row 7 (top 84), a one-way floor at cols 2-4 and a rail at cols 6-7
    // on row 3 (top 36).
    private static final String FLOORS = ""
            + ".........."
            + ".........."
            + ".........."
            + "..---.==.."
            + ".........."
            + ".........."
            + ".........."
            + "##########";

    @Test
    public void landingStopsOnTheFloorTopAndStopZeroesBoth() {
        // The second sprite is kind 44 in group 0 at x 40, the goal.
        Scene scene = load(10, FLOORS, player(90, 60), new int[] {0, 44, 40, 84, 0});
        Sprite p = playerOf(scene);
        p.vx = 256;
        p.vy = 30 << 8;
        // 2 reports a floor landing: falling 30 px from 60 stops at the ground top 84, while the 1
        // px vx still moves x from 90 to 91.
        assertEquals(2, scene.slide(p, -1, false));
        assertEquals(84, p.y);
        assertEquals(84 << 8, p.anchorY);
        assertEquals(0, p.vy);
        assertEquals(91, p.x);
        assertEquals(256, p.vx);
        // The goal in group 0 is a block with a one-way top (part 1) at 84 - 24 = 60.
        p.setPos(40 << 8, 40 << 8);
        p.vy = 30 << 8;
        // 64 reports a landing on a sprite's one-way top rather than on a tile.
        assertEquals(64, scene.slide(p, -1, false));
        assertEquals(60, p.y);
        // The spawn snap with stop: the landing also zeroes vx.
        p.setPos(90 << 8, 50 << 8);
        p.vx = 256;
        p.vy = 100 << 8;
        // With stop true the same landing zeroes vx as well.
        assertEquals(2, scene.slide(p, -1, true));
        assertEquals(84, p.y);
        assertEquals(0, p.vx);
        assertEquals(0, p.vy);
    }

    @Test
    public void wallsStopTheBlockedComponentOnly() {
        Scene scene = load(10, ""
                + "#....#...."
                + "#....#...."
                + "#....#...."
                + "#....#...."
                + "#....#....", player(50, 40));
        Sprite p = playerOf(scene);
        p.vx = 10 << 8;
        p.vy = 2 << 8;
        // Moving right 10 px from 50 meets the wall at col 5 (x 60); the body's right edge x + 5
        // stops there, so x is 55, and 8 reports the wall. vy is untouched.
        assertEquals(8, scene.slide(p, -1, false));
        assertEquals(55, p.x);
        assertEquals(0, p.vx);
        assertEquals(42, p.y);
        assertEquals(2 << 8, p.vy);
        // The hand sensor (part 3) finds the wall in front only, mirrored when facing left.
        assertTrue(scene.touchesTiles(p, 3, 1, false));
        // Turned to face left, the hand sensor no longer sees the wall on the right.
        p.turn(2);
        assertFalse(scene.touchesTiles(p, 3, 1, false));
        p.vx = -40 << 8;
        // Moving 40 px left meets col 0's right side at 12; the left edge x - 5 stops there, so x
        // is 17, and 4 reports it.
        assertEquals(4, scene.slide(p, -1, false));
        assertEquals(17, p.x);
        assertEquals(0, p.vx);
        assertEquals(44, p.y);
        assertTrue(scene.touchesTiles(p, 3, 1, false));
    }

    @Test
    public void oneWayFloorHoldsFromAboveOnlyAndCanBeDroppedThrough() {
        Scene scene = load(10, FLOORS, player(36, 60));
        Sprite p = playerOf(scene);
        // A jump from below passes up through it.
        p.vy = -30 << 8;
        // Rising 30 px from 60 through the one-way row (top 36) is not blocked: result 0, y 30, vy
        // kept.
        assertEquals(0, scene.slide(p, -1, false));
        assertEquals(30, p.y);
        assertEquals(-30 << 8, p.vy);
        p.vy = 20 << 8;
        // Falling 20 px from 30 stops on the row's top at 36.
        assertEquals(2, scene.slide(p, -1, false));
        assertEquals(36, p.y);
        // A rail is walked on like a one-way floor.
        p.setPos(84 << 8, 20 << 8);
        p.vy = 20 << 8;
        assertEquals(2, scene.slide(p, -1, false));
        assertEquals(36, p.y);
        p.setPos(36 << 8, 36 << 8);
        // The drop-through of PlayScreen.updatePlayer: the feet probe finds no solid 1 px lower...
        p.y++;
        assertFalse(scene.touchesTiles(p, 1, 1, false));
        p.anchorY += 256;
        p.vy = 384;
        // anchorY, moved to match, plus vy 1.5 px gives 38.5, so y 38 and no landing.
        assertEquals(0, scene.slide(p, -1, false));
        assertEquals(38, p.y);
        // ...while on solid ground it does.
        p.setPos(36 << 8, 84 << 8);
        p.y++;
        assertTrue(scene.touchesTiles(p, 1, 1, false));
    }

    @Test
    public void fallingPlayerGrabsLedgesAndRailsAtTheirTop() {
        // A solid ledge at col 5 from row 4 (top 48) with free space above; a rail at col 2 row 4.
        Scene scene = load(10, ""
                + ".........."
                + ".........."
                + ".........."
                + ".........."
                + "..=..#...."
                + ".....#...."
                + ".....#....", player(55, 60));
        Sprite p = playerOf(scene);
        // Flag 64 lets a fall catch a ledge or rail.
        p.flags[0] = 64;
        p.vy = 20 << 8;
        // Falling from 60, the body top y - 24 meets the ledge top 48 at y 72; 16 reports the
        // grab, and vy is zeroed.
        assertEquals(16, scene.slide(p, -1, false));
        assertEquals(72, p.y);
        assertEquals(0, p.vy);
        // The ledge state keeps gravity on; the grab holds.
        p.vy = 384;
        assertEquals(16, scene.slide(p, -1, false));
        assertEquals(72, p.y);
        // One pixel lower it falls on (the face below is no ledge).
        p.nudge(0, 256);
        p.vy = 20 << 8;
        assertEquals(0, scene.slide(p, -1, false));
        assertEquals(93, p.y);
        // Without flag 64 (dying, hurt) there is no grab.
        p.setPos(55 << 8, 60 << 8);
        p.flags[0] = 0;
        p.vy = 20 << 8;
        // Without the flag the same fall passes the ledge: result 0.
        assertEquals(0, scene.slide(p, -1, false));

        p.setPos(30 << 8, 60 << 8);
        p.flags[0] = 64;
        p.vy = 20 << 8;
        // The rail at col 2 (x 24-35, top 48) is grabbed the same way, reported as 32.
        assertEquals(32, scene.slide(p, -1, false));
        assertEquals(72, p.y);
        p.vy = 384;
        assertEquals(32, scene.slide(p, -1, false));
        assertEquals(72, p.y);
        p.nudge(0, 256);
        p.vy = 384;
        assertEquals(0, scene.slide(p, -1, false));
        // Below the rail the 1.5 px fall goes on from 73 to 74.
        assertEquals(74, p.y);
    }

    @Test
    public void hazardCellIsFallenIntoAndTouched() {
        Scene scene = load(10, ""
                + ".........."
                + ".........."
                + "...^......"
                + "##########", player(42, 12));
        Sprite p = playerOf(scene);
        p.vy = 30 << 8;
        // The hazard is at col 3 row 2 (x 36-47, y 24-35); the player lands on the ground top 36
        // and the body above overlaps it.
        assertEquals(2, scene.slide(p, -1, false));
        assertEquals(36, p.y);
        assertTrue(scene.touchesTiles(p, 0, 8, true));
        p.setPos(20 << 8, 36 << 8);
        // At x 20 the body spans x 15-25, clear of the hazard.
        assertFalse(scene.touchesTiles(p, 0, 8, true));
    }

    @Test
    public void slideMovesAStateChangeIntoPrevStateOnce() {
        Scene scene = load(10, FLOORS, player(90, 84));
        Sprite p = playerOf(scene);
        p.state = 4;
        scene.slide(p, -1, false);
        p.state = 20;
        scene.slide(p, -1, false);
        // The second slide in state 20 must not overwrite prevState with 20: the change to 20 is
        // recorded only once.
        scene.slide(p, -1, false);
        // Hurt (20) returns to the state before it.
        assertEquals(4, p.prevState);
    }

    @Test
    public void groupsAreSnapshotsAndGroupZeroHoldsThemAll() {
        Scene scene = load(10, FLOORS, player(20, 84), new int[] {1, 1, 60, 84, 0});
        // Copies of shared prototypes 39 and 5 join groups 5 and 7.
        Sprite drop = Scene.sprites[39].copy();
        Sprite effect = Scene.sprites[5].copy();
        scene.add(5, drop);
        scene.add(7, effect);
        // Callers look for enemies (group 1) and shots (group 5) in allSprites(0).
        Sprite[] all = scene.allSprites(0);
        // Four sprites: player, enemy, drop and effect.
        assertEquals(4, all.length);
        assertTrue(new HashSet<Sprite>(Arrays.asList(all)).containsAll(
                Arrays.asList(playerOf(scene), scene.groups[1][0], drop, effect)));
        // updateSprites removes while iterating its snapshot: adds append, and neither
        // touches the old array.
        scene.add(5, effect);
        Sprite[] snapshot = scene.groups[5];
        for (Sprite s : snapshot) {
            scene.remove(5, s);
        }
        assertArrayEquals(new Sprite[] {drop, effect}, snapshot);
        assertEquals(0, scene.groups[5].length);
        // Removing an absent sprite (the cursor) changes nothing.
        scene.remove(1, drop);
        assertEquals(1, scene.groups[1].length);
    }

    @Test
    public void enemySightIsBlockedBySolidTiles() throws Exception {
        String open = ".........."
                + ".........."
                + ".........."
                + ".........."
                + ".........."
                + ".........."
                + "##########";
        // A bare PlayScreen is given the scene and player reflectively, and its private
        // canSeePlayer is called directly.
        PlayScreen game = new PlayScreen();
        Method sees = PlayScreen.class.getDeclaredMethod("canSeePlayer", Sprite.class, boolean.class);
        sees.setAccessible(true);
        for (int blocked = 0; blocked < 2; blocked++) {
            // The wall at col 5 row 4 stands between the eye (26 px up) and the player's middle.
            String map = blocked == 0 ? open : open.substring(0, 45) + "#" + open.substring(46);
            // The guard at x 20 faces right toward the player at x 80.
            Scene scene = load(10, map, player(80, 72), new int[] {1, 1, 20, 72, 0});
            Game.set(game, "scene", scene);
            Game.set(game, "player", playerOf(scene));
            assertEquals(blocked == 0, sees.invoke(game, scene.groups[1][0], false));
        }
    }

    @Test
    public void cameraStaysOnTheMapAndCentresASmallOne() {
        String row = "........................................";
        StringBuilder map = new StringBuilder();
        for (int i = 0; i < 14; i++) {
            map.append(row);
        }
        // 40 x 14 cells make a 480 x 168 px map.
        Scene scene = load(40, map.toString(), player(20, 84));
        Viewport v = scene.viewports[0];
        // The focus is repeated so a camera that moves part way per call reaches its limit; it
        // must stop at 0.
        for (int i = 0; i < 60; i++) {
            v.focus(-500, -500);
        }
        assertEquals(0, v.camX);
        assertEquals(0, v.camY);
        for (int i = 0; i < 60; i++) {
            v.focus(2000, 2000);
            // Every step must stay within the map's far edges, map size minus view size.
            assertTrue(v.camX <= 480 - v.viewW && v.camY <= 168 - v.viewH);
        }
        assertEquals(480 - v.viewW, v.camX);
        assertEquals(168 - v.viewH, v.camY);

        // An 8 x 5 map (96 x 60 px) is centred whatever the focus: (map - view) >> 1, half the
        // difference.
        scene = load(8, map.substring(0, 8 * 5), player(20, 40));
        v = scene.viewports[0];
        v.focus(2000, -2000);
        assertEquals((96 - v.viewW) >> 1, v.camX);
        assertEquals((60 - v.viewH) >> 1, v.camY);
    }
}
