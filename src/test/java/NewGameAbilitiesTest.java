/*
 * Starts a new game, checks its default power-up mask and that the player can jump, takes power-up
 * 3 and clears the stage so the results save it in int 41. It then continues from the title into
 * the next stage and expects the default mask with bit 3 added.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game's player has abilities: a new game must start with the default
 * power-up mask, and a game continued from the title must keep the power-ups saved in int 41.
 */
public class NewGameAbilitiesTest {
    /**
     * Compared as a whole int with the mask a new game starts with.
     */
    private static final int DEFAULT_MASK = -32909;

    @Test
    public void newGameHasAbilitiesAndContinuedGameKeepsPowerUps() throws Exception {
        Game.start();
        Game.newGame();
        Game.skipIntro();
        Sprite p = Game.player();
        assertEquals(DEFAULT_MASK, Stage0.flagMask());
        assertEquals("fell onto the floor", 120, p.y);
        // flags[0] must be non-zero; the jump to state 2 and back to 1 shows the player can act on
        // it.
        assertTrue(p.flags[0] != 0);
        Game.press(Game.UP);
        Stage0.awaitState(p, 2);
        Game.await(() -> p.state == 1, 3000);

        // Take the wall-climb power-up, then clear the stage: the results screen saves flagMask.
        Stage0.land(130, 100);
        // Landing at x 130 takes power-up 3 at once.
        assertTrue((Stage0.flagMask() & 1 << 3) != 0);
        Stage0.drop(740, 100);
        // x 740 is stage 0's goal; mode 5 is results and SELECT moves on to stage select, mode 6.
        Game.await(() -> Game.mode() == 5, 5000);
        Game.press(Game.SELECT);
        Game.await(() -> Game.mode() == 6, 5000);
        assertTrue((GameCanvas.getInt(41) & 1 << 3) != 0);

        // Back to the title, continue, and start the next stage from stage select.
        Game.press(Game.SOFT1);
        // Game.start only waits for the title's "press any key" once the MIDlet runs.
        Game.start();
        Game.press(Game.SELECT);
        Game.await(() -> ((MenuScreen) Game.scene()).groupIndex == 1, 2000);
        // With a saved game, item 2 (continue) comes first in the menu.
        assertEquals("continue is offered first", 2, Game.menuItem());
        Game.press(Game.SELECT);
        Game.await(() -> Game.scene() instanceof PlayScreen && Game.mode() == 6, 10000);
        Game.press(Game.SELECT);
        Game.await(() -> Game.stage().getSlot(0, 0) == 5 && Game.mode() == 0 && Game.player() != null
                && Game.player().state == 1, 10000);
        // The new stage's mask is the default with bit 3 added, so the saved power-up joins the
        // default bits.
        assertEquals(DEFAULT_MASK | 1 << 3, Stage0.flagMask());
    }
}
