/*
 * Pauses with SOFT1 and checks that holding RIGHT for 10 frames leaves the player's x unchanged,
 * then resumes and checks that x grows. hideNotify followed by showNotify must leave the game
 * paused until SOFT1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Left soft pauses play and freezes it; left soft again resumes. Hiding the MIDlet pauses
 * it too.
 */
public class PauseTest {
    @Test
    public void pauseFreezesAndResumes() throws Exception {
        Game.start();
        Game.newGame();
        Game.skipIntro();
        Game.press(Game.SOFT1);
        assertTrue(GameConfig.paused);
        int x = Game.player().x;
        Game.hold(Game.RIGHT, 10);
        assertEquals(x, Game.player().x);
        Game.press(Game.SOFT1);
        assertFalse(GameConfig.paused);
        Game.hold(Game.RIGHT, 10);
        assertTrue(Game.player().x > x);

        // The phone hides the MIDlet (a call comes in): the game pauses until left soft.
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        assertTrue(GameConfig.paused);
        Game.press(Game.SOFT1);
        assertFalse(GameConfig.paused);
    }
}
