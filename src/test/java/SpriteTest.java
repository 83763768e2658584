/*
 * Checks Sprite on a fresh sprite built in each test from one fixed byte table with two null
 * images. It covers the pixel position kept in step with 8.8 fixed-point anchors, switching and
 * stepping animations, horizontal flips, copies, and per-frame hit shapes seen through
 * Scene.overlaps. The last two tests call HitShape.intersects directly with a 5 by 5 rectangle at
 * (10, 10) and segments placed on, inside and just beside its edges and corners. No test shares
 * state with another, so they pass in any order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The Sprite, Animation and HitShape rules PlayScreen and MenuScreen rest on. Sprites come
 * from Sprite.fromData with blank (null) images, so no device is needed.
 */
public class SpriteTest {
    /*
     * An enemy-like sprite: anim 0 two frames; anim 1 (attack) three frames, the blade (part 4 of
     * shape 1) on the last one only. Layout as in Sprite.fromData's comment.
     */
    private static final byte[] DATA = {
        1, 0, 2, 0, 1,
        2,
        2, 0, -5, -24, 0, 0, -5, -23, 0,
        3, 0, -5, -24, 0, 1, -5, -24, 0, 1, -5, -24, 1,
        2,
        1, 1, -5, -24, 10, 24,
        5, 1, -5, -24, 10, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 5, -18, 12, 8,
    };

    private static Sprite sprite() {
        // A new sprite on each call, so the frame, flip and position pokes of one test never reach
        // another.
        return Sprite.fromData(DATA, new Image[2], 0);
    }

    @Test
    public void anchorMovesKeepPixelsInStepAndPokesDoNotStick() {
        Sprite s = sprite();
        // 0x1280 >> 8 is 18; -0x0180 is -384, and -384 >> 8 is -2, not the -1 that division toward
        // zero would give.
        s.setPos(0x1280, -0x0180);
        // Floor shift, like PlayScreen's manual >> 8: -1.5 px is pixel -2.
        assertEquals(18, s.x);
        assertEquals(-2, s.y);
        // A nudge and its opposite restore the pixel exactly.
        s.nudge(0x80, 0x80);
        assertEquals(19, s.x);
        assertEquals(-1, s.y);
        s.nudge(-0x80, -0x80);
        assertEquals(18, s.x);
        assertEquals(-2, s.y);
        // A probe pokes y; the anchor keeps its place and the next move recomputes y.
        s.y += 13;
        assertEquals(-0x0180, s.anchorY);
        s.vx = 0x300;
        s.vy = 0x100;
        // anchorX 0x1280 + 0x300 = 0x1580 gives 21, and anchorY -0x180 + 0x100 = -0x80 gives -1,
        // so the poked 11 is dropped rather than moved.
        s.move();
        assertEquals(0x1580, s.anchorX);
        assertEquals(21, s.x);
        assertEquals(-1, s.y);
    }

    @Test
    public void setAnimKeepsTheRunningAnimAndTheTwoArgumentFormRestarts() {
        Sprite s = sprite();
        s.setAnim(1);
        // advance takes anim 1 from frame 0 to frame 1.
        s.advance();
        // PlayScreen calls setAnim every tick while the anim plays: it must not restart it.
        s.setAnim(1);
        assertEquals(1, s.frame);
        // The second argument sets the frame even on the anim that is already running.
        s.setAnim(1, 0);
        assertEquals(0, s.frame);
        s.advance();
        // Another anim starts at its frame 0.
        s.setAnim(0);
        assertEquals(0, s.frame);
    }

    @Test
    public void finishedStepsToTheLastFrameAndHoldsIt() {
        Sprite s = sprite();
        s.setAnim(1);
        // Anim 1 has three frames: the first two calls step 0 to 1 and 1 to 2 and return false,
        // the call that finds frame 2 returns true, and later calls stay on frame 2.
        assertFalse(s.finished());
        assertFalse(s.finished());
        assertTrue(s.finished());
        assertTrue(s.finished());
        assertEquals(2, s.frame);
    }

    @Test
    public void turnMirrorsFacingAndKeepsVx() {
        Sprite s = sprite();
        // The wall jump sets vx before turning.
        s.vx = -6720;
        // Bit 2 of flip is the mirror: turn toggles it, and facing follows that bit alone.
        s.turn(2);
        assertEquals(2, s.flip);
        assertEquals(-1, s.facing);
        assertEquals(-6720, s.vx);
        s.turn(2);
        assertEquals(0, s.flip);
        assertEquals(1, s.facing);
        // A vertical flip (1) is no mirror; adding the mirror (1 ^ 2 = 3) faces left.
        s.turn(1);
        assertEquals(1, s.facing);
        s.turn(2);
        assertEquals(3, s.flip);
        assertEquals(-1, s.facing);
    }

    @Test
    public void copyClonesPerSpriteArraysAndKeepsTheAnim() {
        Sprite s = sprite();
        // Frame 1 of anim 1, with a mark in each per-sprite array to tell the copy from the
        // original.
        s.setAnim(1, 1);
        s.flags[0] = 81;
        s.data[0] = -3;
        s.patrolX[0] = 140;
        Sprite c = s.copy();
        assertArrayEquals(s.flags, c.flags);
        assertArrayEquals(s.data, c.data);
        assertEquals(140, c.patrolX[0]);
        // Clearing the copy's arrays leaves the original's values, so copy made new arrays rather
        // than sharing them.
        c.flags[0] = 0;
        c.data[0] = 0;
        c.patrolX[0] = 0;
        assertEquals(81, s.flags[0]);
        assertEquals(-3, s.data[0]);
        assertEquals(140, s.patrolX[0]);
        // The copy runs the same anim from the same frame (trail ghosts).
        c.setAnim(1);
        assertEquals(1, c.frame);
        assertFalse(c.finished());
        assertTrue(c.finished());
    }

    @Test
    public void hitShapeFollowsTheFrame() {
        Sprite e = sprite();
        Sprite target = sprite();
        // The target sits at pixel x 12, y 0, and uses the same shapes as the enemy.
        target.setPos(12 << 8, 0);
        e.setAnim(1, 1);
        // The enemy's blade hit exists only on the striking frame.
        assertFalse(Scene.overlaps(e, 4, target, 0, false));
        // finished steps frame 1 to frame 2, the blade frame, and returns false.
        e.finished();
        assertTrue(Scene.overlaps(e, 4, target, 0, false));
        // advance moves off frame 2, and the blade goes with it.
        e.advance();
        assertFalse(Scene.overlaps(e, 4, target, 0, false));
        e.setAnim(1, 2);
        // Back on frame 2 first, then a switch to anim 0, which starts at frame 0 and has no
        // blade.
        e.setAnim(0);
        assertFalse(Scene.overlaps(e, 4, target, 0, false));
    }

    @Test
    public void segmentTouchesTheRectangleThroughItsClosedEdges() {
        // Rectangle [10, 15) x [10, 15).
        assertTrue(HitShape.intersects(10, 10, 5, 5, 0, 12, 20, 12));
        assertTrue(HitShape.intersects(10, 10, 5, 5, 12, 0, 12, 20));
        // Ending on the near edge, touching the near corner, lying inside.
        assertTrue(HitShape.intersects(10, 10, 5, 5, 0, 12, 10, 12));
        // The line x + y = 20 passes exactly through the corner (10, 10).
        assertTrue(HitShape.intersects(10, 10, 5, 5, 5, 15, 15, 5));
        assertTrue(HitShape.intersects(10, 10, 5, 5, 12, 12, 12, 12));
        // Starts outside on the right and ends at (14, 14), the last pixel inside.
        assertTrue(HitShape.intersects(10, 10, 5, 5, 20, 14, 14, 14));
    }

    @Test
    public void segmentMissesOpenFarEdgesAndEmptyRectangles() {
        // Ends on x = 15, the open far edge, so no pixel of the rectangle is touched.
        assertFalse(HitShape.intersects(10, 10, 5, 5, 20, 12, 15, 12));
        assertFalse(HitShape.intersects(10, 10, 5, 5, 0, 15, 20, 15));
        assertFalse(HitShape.intersects(10, 10, 5, 5, 15, 0, 15, 20));
        // Through the far corner only, and just outside the near corner.
        assertFalse(HitShape.intersects(10, 10, 5, 5, 20, 10, 10, 20));
        // The line x + y = 19 passes one unit short of (10, 10).
        assertFalse(HitShape.intersects(10, 10, 5, 5, 5, 14, 14, 5));
        // A zero width or a negative height is an empty rectangle that nothing hits, even a
        // segment crossing its span.
        assertFalse(HitShape.intersects(10, 10, 0, 5, 0, 12, 20, 12));
        assertFalse(HitShape.intersects(10, 10, 5, -1, 12, 0, 12, 20));
    }
}
