/*
 * Runs both failure outcomes in one game. Each time the player is placed directly with nextState
 * 27, and the test waits for sceneState 2 with panelState 1 before pressing a soft key; SOFT2 must
 * reload the room, while SOFT1 must leave for the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Falling off the map or dying opens the failure overlay; right soft retries the room,
 * left soft returns to the title.
 */
public class FailureTest {
    @Test
    public void fallRetryThenDieToTitle() throws Exception {
        Game.start();
        Game.newGame();
        Game.skipIntro();
        Sprite p = Game.player();
        // Positions are 8.8 fixed point; from x 490 the player falls off the map.
        p.setPos(490 << 8, 100 << 8);
        p.nextState = 27;
        Game.await(() -> (Byte) Game.get(Game.game(), "sceneState") == 2
                && (Byte) Game.get(Game.game(), "panelState") == 1, 5000);
        Game.press(Game.SOFT2);
        // The room reloads; the retry is counted and health restored.
        Game.await(() -> Game.player() != null && Game.player().x == 20 && Game.player().state == 1, 5000);
        assertEquals((byte) 0, Game.get(Game.game(), "sceneState"));
        // stats[3] counts retries, 0 in a new game, so the one retry gives 1.
        assertEquals(1, Game.stats()[3]);
        assertEquals((byte) 5, Game.get(Game.game(), "health"));
        assertTrue(Game.stage().getSlot(0, 10) > 0);

        // Dying on the hazard cells with one health left.
        Game.set(Game.game(), "health", (byte) 1);
        // The reload made a new player, so the sprite is fetched again.
        p = Game.player();
        p.setPos(330 << 8, 100 << 8);
        p.nextState = 27;
        Game.await(() -> (Byte) Game.get(Game.game(), "sceneState") == 2
                && (Byte) Game.get(Game.game(), "panelState") == 1, 5000);
        // State -1 marks the dead player while the overlay shows.
        assertEquals(-1, Game.player().state);
        Game.press(Game.SOFT1);
        Game.await(() -> Game.scene() instanceof MenuScreen, 5000);
    }
}
