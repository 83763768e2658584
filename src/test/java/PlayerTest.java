/*
 * Checks the player's moves and pickups on stage 0. After each reset the enemies are moved out of
 * the way, then each test lands the player at a known spot, sends keys and waits for state numbers
 * and positions. Power-ups a move needs are granted with Stage0.unlock before it starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Player moves and pickups on stage 0. Each test starts from a fresh run of the
 * stage with the enemies parked at the far end, so no guard interrupts a move.
 */
public class PlayerTest {
    private Sprite p;

    @BeforeClass
    public static void startGame() throws Exception {
        Stage0.play();
    }

    @Before
    public void freshStage() throws Exception {
        Stage0.reset();
        // Enemies go to x 660, 690, 720... with nextState 0; + binds tighter than <<, so each x is
        // (660 + 30 * i) << 8.
        Stage0.still(() -> {
            Sprite[] e = Game.stage().groups[1];
            for (int i = 0; i < e.length; i++) {
                e[i].setPos(660 + 30 * i << 8, 100 << 8);
                e[i].nextState = 0;
            }
            return true;
        });
        p = Game.player();
    }

    /**
     * One frame down and one up, short enough for two taps to count as a double tap, which
     * Game.press with its two-frame steps would not be.
     */
    private static void tap(int key) throws Exception {
        GameCanvas.instance.keyPressed(key);
        Game.frames(1);
        GameCanvas.instance.keyReleased(key);
        Game.frames(1);
    }

    @Test
    public void walkRunAndDoubleTapSlide() throws Exception {
        // RIGHT stays held: state 3 is the walk and 21 the run it turns into.
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Stage0.awaitState(p, 3);
        int walkFrom = p.x;
        Stage0.awaitState(p, 21);
        assertTrue("walked", p.x > walkFrom);
        // Power-up 7 turns the double tap's run into the slide; state 1 takes it on re-entry.
        Stage0.unlock(7);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        Stage0.awaitState(p, 1);
        int from = p.x;
        tap(Game.LEFT);
        tap(Game.LEFT);
        Stage0.awaitState(p, 12);
        Game.await(() -> p.state == 1, 3000);
        // 12 px a frame for 3 frames; walking would cover a few pixels.
        assertTrue("slid " + (from - p.x), from - p.x >= 24);
    }

    @Test
    public void crouchCrawlAndDropThroughOneWayFloor() throws Exception {
        Stage0.land(84, 80);
        // Landing at x 84 from y 80 puts the player on the one-way floor at y 96.
        assertEquals("on the one-way floor", 96, p.y);
        Game.press(Game.DOWN);
        Stage0.awaitState(p, 4);
        GameCanvas.instance.keyPressed(Game.LEFT);
        // LEFT while crouched (state 4) crawls (13); releasing returns to the crouch.
        Stage0.awaitState(p, 13);
        Game.await(() -> p.x < 84, 3000);
        GameCanvas.instance.keyReleased(Game.LEFT);
        Stage0.awaitState(p, 4);
        // DOWN while crouched on the one-way floor drops through to the ground at y 120.
        Game.press(Game.DOWN);
        Game.await(() -> p.state == 1 && p.y == 120, 3000);
    }

    @Test
    public void jumpLandThenLedgeHangAndVault() throws Exception {
        Stage0.land(150, 100);
        Game.press(Game.UP);
        Stage0.awaitState(p, 2);
        // The jump must rise above y 105 before landing back at 120.
        Game.await(() -> p.y < 105, 3000);
        Game.await(() -> p.state == 1 && p.y == 120, 3000);
        // Against the block's left face (x 168), a jump catches its top edge.
        Stage0.toBlockFace();
        Game.press(Game.UP);
        // State 7 is the ledge hang; UP again vaults (14) onto the block top at y 72.
        Stage0.awaitState(p, 7);
        assertEquals("hangs with the body top at the ledge", 96, p.y);
        Game.press(Game.UP);
        Stage0.awaitState(p, 14);
        Game.await(() -> p.state == 1 && p.y == 72, 3000);
    }

    @Test
    public void railHangShimmyAndClimbUp() throws Exception {
        Stage0.land(280, 100);
        Game.press(Game.UP);
        // UP under the rail at x 280 hangs (5); LEFT shimmies (6); UP from the hang climbs (22)
        // onto the rail at y 72.
        Stage0.awaitState(p, 5);
        assertEquals("hangs under the rail", 96, p.y);
        GameCanvas.instance.keyPressed(Game.LEFT);
        Stage0.awaitState(p, 6);
        Game.await(() -> p.x < 280, 3000);
        GameCanvas.instance.keyReleased(Game.LEFT);
        Stage0.awaitState(p, 5);
        Game.press(Game.UP);
        Stage0.awaitState(p, 22);
        Game.await(() -> p.state == 1 && p.y == 72, 3000);
    }

    @Test
    public void wallClimbNeedsPowerUp3() throws Exception {
        Stage0.unlock(3);
        Stage0.land(150, 100);
        Stage0.toBlockFace();
        // UP stays down for the whole climb; the finally releases it even when a wait fails, so
        // later tests start without it held.
        GameCanvas.instance.keyPressed(Game.UP);
        try {
            Stage0.awaitState(p, 9);
            int top = p.y;
            // Tracks the highest point, the smallest y, reached while in state 9.
            while (p.state == 9) {
                top = Math.min(top, p.y);
                Thread.sleep(1);
            }
            // A jump tops out at y 92; in state 9 the player goes on up the face.
            assertTrue("climbed to " + top, top < 86);
        } finally {
            GameCanvas.instance.keyReleased(Game.UP);
        }
    }

    @Test
    public void wallJumpNeedsPowerUp15() throws Exception {
        Stage0.unlock(15);
        Stage0.land(150, 100);
        Stage0.toBlockFace();
        Game.press(Game.UP);
        Stage0.awaitState(p, 2);
        Game.press(Game.UP);
        // The second UP, made in the air against the face, gives state 11.
        Stage0.awaitState(p, 11);
        // It kicks off the wall: turns round and leaves it.
        Game.await(() -> p.facing < 0 && p.x < 155, 3000);
    }

    @Test
    public void hideAtHideSpot() throws Exception {
        Stage0.land(380, 100);
        Game.press(Game.UP);
        // UP at x 380 hides (24) with pose 0; DOWN leaves the spot in state 1 with pose 4.
        Stage0.awaitState(p, 24);
        Game.await(() -> p.pose == 0, 1000);
        Game.press(Game.DOWN);
        Stage0.awaitState(p, 1);
        assertEquals(4, p.pose);
    }

    @Test
    public void hookThrowAndSwing() throws Exception {
        Stage0.unlock(2);
        Stage0.land(470, 100);
        // The hook is the shared sprite 22; state 2 is its caught state.
        Sprite hook = Scene.sprites[22];
        Game.press(Game.KEY0);
        Game.await(() -> hook.state == 2, 3000);
        Stage0.awaitState(p, 8);
        // Hooked at x 498 from x 470, the rope swings the player out over the pit.
        Game.await(() -> p.state == 8 && p.x > 490, 2000);
        // Down lengthens the rope until the swing meets the pit's far wall, and the hook lets go.
        Stage0.hold(Game.DOWN, () -> hook.state == 0 && p.state != 8);
    }

    @Test
    public void healthPackRestoresHealth() throws Exception {
        byte[] stats = Game.stats();
        int packs = stats[7];
        // STAR uses one pack and brings health from 2 back to 5.
        assertTrue("a new game has a pack", packs > 0);
        Stage0.still(() -> {
            Game.set(Game.game(), "health", (byte) 2);
            return true;
        });
        Game.press(Game.STAR);
        Game.await(() -> (Byte) Stage0.field("health") == 5, 3000);
        assertEquals(packs - 1, stats[7]);
    }

    @Test
    public void coinItemAndPackPickups() throws Exception {
        byte[] stats = Game.stats();
        int coins = stats[5], items = stats[6], packs = stats[7];
        Stage0.land(230, 100);
        Game.await(() -> stats[5] == coins + 1, 3000);
        // Coin id 8 of room slot 0.
        assertTrue(((int[]) Stage0.field("pickupMasks"))[0] == 1 << 8);
        // The item lies on the one-way floor at x 96 and the pack at x 55.
        Stage0.land(96, 80);
        Game.await(() -> stats[6] == items + 1, 3000);
        Stage0.land(55, 100);
        Game.await(() -> stats[7] == packs + 1, 3000);
    }

    @Test
    public void gemSetsLevelBit() throws Exception {
        assertEquals(0, (Byte) Stage0.field("gemMask") & 1);
        Stage0.land(186, 50);
        assertEquals("on the block", 72, p.y);
        Game.await(() -> ((Byte) Stage0.field("gemMask") & 1) != 0, 3000);
    }

    @Test
    public void powerUpUnlocksItsFlag() throws Exception {
        assertEquals(0, Stage0.flagMask() & 1 << 3);
        Stage0.land(130, 100);
        Game.await(() -> (Stage0.flagMask() & 1 << 3) != 0, 3000);
        // Taking the power-up also sets bit 0 of slot (2, 0), and its kind-45 sprite with id 3
        // leaves group 5.
        assertEquals(1, Game.stage().getSlot(2, 0) & 1);
        for (Sprite s : Game.stage().groups[5]) {
            assertFalse("taken", s.kind == 45 && s.id == 3);
        }
    }

    @Test
    public void lastOrbSetsStageBit() throws Exception {
        assertEquals(0, Game.stage().getSlot(2, 0) & 1);
        Stage0.land(40, 100);
        // Done when no kind-47 orb is left in group 5; landing at x 40 collects the last one.
        Game.await(() -> {
            for (Sprite s : Game.stage().groups[5]) {
                if (s.kind == 47) {
                    return false;
                }
            }
            return true;
        }, 5000);
        assertEquals(1, Game.stage().getSlot(2, 0) & 1);
    }
}
