/*
 * Drives stage 0's guards through the running game. Each test places the player with Stage0
 * helpers, presses keys through Game, then polls the game's mode, sprite states and the live stats
 * array until the expected outcome appears or the wait times out. The game starts once for the
 * class and each test resets the stage first, so p and stats are fetched again per test. Counters
 * are read before each action, so assertions check increments and hold whatever earlier tests left
 * behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Combat, stealth and item aim against the guards of stage 0: #0 idle at x 150
 * facing right, #3 idle at x 640 facing right. Each test starts from a fresh run of the stage.
 */
public class EnemyTest {
    /**
     * Fetched again after every reset so it follows the current run's player sprite.
     */
    private Sprite p;
    /**
     * The play screen's own stats array, so lambdas polling it see the game's updates. Indices
     * used below: 0 kills, 2 sightings, 8 kills by hit kind 16, 6 items held and 4 items thrown.
     */
    private byte[] stats;

    @BeforeClass
    public static void startGame() throws Exception {
        Stage0.play();
    }

    @Before
    public void freshStage() throws Exception {
        Stage0.reset();
        p = Game.player();
        stats = Game.stats();
    }

    /**
     * True once the enemy's coin exists: either a kind-39, frame-0 sprite with the enemy's id is
     * in group 5, or the enemy's bit is already set in room slot 0's pickup mask, which covers a
     * coin taken before the poll saw it.
     */
    private static boolean coinOf(int enemy) throws Exception {
        for (Sprite s : Game.stage().groups[5]) {
            if (s.kind == 39 && s.frame == 0 && s.id == enemy) {
                return true;
            }
        }
        // << binds tighter than &, so this is mask & (1 << enemy); for enemy 0 it tests bit value
        // 1.
        return (((int[]) Stage0.field("pickupMasks"))[0] & 1 << enemy) != 0;
    }

    @Test
    public void skillKillFromBehindDropsCoin() throws Exception {
        Sprite e = Stage0.enemy(0);
        int kills = stats[0], skill16 = stats[8];
        // 13 px behind it, same floor, same facing.
        Stage0.land(137, 100);
        Game.press(Game.SELECT);
        // hitKind is read only after SELECT has switched the game to mode 1, while the skill still
        // plays.
        Game.await(() -> Game.mode() == 1, 2000);
        assertEquals(16, (byte) (Byte) Stage0.field("hitKind"));
        // The counters are checked only after play is back in mode 0 and the guard has reached
        // state 10.
        Game.await(() -> Game.mode() == 0 && e.state == 10, 5000);
        assertEquals(kills + 1, stats[0]);
        assertEquals(skill16 + 1, stats[8]);
        // The coin can appear after the kill, so it is polled rather than asserted at once.
        Game.await(() -> coinOf(0), 2000);
    }

    @Test
    public void attackComboStunsEnemy() throws Exception {
        Sprite e = Stage0.enemy(0);
        // 17 px behind it: too far for a skill, near enough for the blade.
        Stage0.land(133, 100);
        Game.press(Game.SELECT);
        // The first swing is state 16 or 18; the second press must give the other one, which is
        // the combo.
        Game.await(() -> p.state == 16 || p.state == 18, 2000);
        int first = p.state;
        // The second SELECT is sent only once the first swing's timer reaches 5.
        Game.await(() -> p.timer >= 5, 2000);
        Game.press(Game.SELECT);
        Stage0.awaitState(p, first == 16 ? 18 : 16);
        // State 7 is the guard's reaction the test expects after the second hit.
        Stage0.awaitState(e, 7);
    }

    @Test
    public void hazardHurtsAndLastHealthDies() throws Exception {
        Stage0.drop(336, 100);
        // State 20 is the hurt state; it takes health from 5 to 4.
        Stage0.awaitState(p, 20);
        assertEquals(4, (byte) (Byte) Stage0.field("health"));
        // Waits for state 1 so the hurt state is over before the second drop.
        Game.await(() -> p.state == 1, 3000);
        Stage0.still(() -> {
            Game.set(Game.game(), "health", (byte) 1);
            return true;
        });
        Stage0.drop(336, 100);
        // With health 1 the hazard gives state 17 instead of 20, and sceneState then turns to 2.
        Stage0.awaitState(p, 17);
        Game.await(() -> Stage0.sceneState() == 2, 5000);
    }

    @Test
    public void sightRaisesAlertAndItDecaysOutOfSight() throws Exception {
        Sprite e = Stage0.enemy(3);
        Sprite hud = (Sprite) Stage0.field("hud");
        PlayScreen g = Game.game();
        // Sightings before guard #3 sees the player.
        int seen = stats[2];
        // 50 px in front of #3, inside its cone.
        Stage0.drop(690, 100);
        // The guard enters state 6 on seeing the player; the alert then climbs one level at a
        // time, the HUD sprite's frame following each level.
        Stage0.awaitState(e, 6);
        Game.await(() -> g.alertLevel == 1 && hud.frame == 1, 2000);
        Game.await(() -> g.alertLevel == 2 && hud.frame == 2, 2000);
        // The whole climb to alert 2 counts one sighting only, with the guard in state 2.
        assertEquals(seen + 1, stats[2]);
        assertEquals(2, e.state);
        // The block's top is out of every guard's sight.
        Stage0.land(186, 50);
        assertEquals("alert 2 holds for 50 frames", 2, g.alertLevel);
        // Out of sight the alert falls to 1 and then 0, the HUD frame following.
        Game.await(() -> g.alertLevel == 1 && hud.frame == 1, 3000);
        Game.await(() -> g.alertLevel == 0 && hud.frame == 0, 3000);
    }

    @Test
    public void itemAimHitsEnemyFromAfar() throws Exception {
        Sprite e = Stage0.enemy(3);
        Stage0.still(() -> {
            // One item in hand, so the aim mode can throw.
            stats[6] = 1;
            // The patrolling guard #2 would spot the thrower; park it at the start.
            Stage0.enemy(2).setPos(60 << 8, 100 << 8);
            Stage0.enemy(2).nextState = 0;
            return true;
        });
        Stage0.land(470, 100);
        Game.press(Game.POUND);
        // POUND with an item enters mode 4, whose cursor is the shared sprite 31 placed in group
        // 4.
        Game.await(() -> Game.mode() == 4, 2000);
        Sprite cursor = Scene.sprites[31];
        assertTrue(Arrays.asList(Game.stage().groups[4]).contains(cursor));
        // anchorX is 8.8 fixed point, so >> 8 gives pixels.
        int from = cursor.anchorX >> 8;
        // RIGHT is held until the cursor reaches x 635, just short of guard #3 at 640.
        Stage0.hold(Game.RIGHT, () -> (cursor.anchorX >> 8) >= 635);
        assertTrue("moved", (cursor.anchorX >> 8) > from);
        Game.press(Game.SELECT);
        // The throw moves the one item from stats[6] to stats[4].
        Game.await(() -> stats[4] == 1 && stats[6] == 0, 2000);
        // Any of states 7, 5 or 10 is accepted as the guard taking the hit.
        Game.await(() -> e.state == 7 || e.state == 5 || e.state == 10, 2000);
    }
}
