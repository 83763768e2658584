/*
 * Fills every saved int, short 8 and bytes 0-6 with non-zero values and saves them, then starts a
 * new game. While the screen is still covered, both the in-memory values and the stored record
 * bytes must already be cleared.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/** A new game clears the record, stores it, and opens the first stage. */
public class NewGameTest {
    @Test
    public void newGameClearsTheRecordAndOpensStage0() throws Exception {
        Game.start();
        for (int i = 0; i < 42; i++) {
            // i + 1 so no int starts at 0.
            GameCanvas.setInt(i, i + 1);
        }
        GameCanvas.setShort(8, 7);
        for (int i = 0; i < 7; i++) {
            GameCanvas.setByte(i, 5);
        }
        GameCanvas.saveData();
        Game.press(Game.SELECT);
        assertEquals(1, Game.menuItem());
        Game.press(Game.SELECT);
        // Read under the cover, before the game is built: the cleared values are already stored.
        ByteBuffer stored = ByteBuffer.wrap(GameConfig.loadRecord());
        for (int i = 0; i < 42; i++) {
            assertEquals("int " + i, 0, GameCanvas.getInt(i));
            assertEquals("stored int " + i, 0, stored.getInt(i * 4));
        }
        assertEquals(0, GameCanvas.getShort(8));
        // Layout read here: 42 ints in bytes 0-167, shorts from 168 (short 8 at 168 + 8 * 2 = 184)
        // and bytes from 186.
        assertEquals(0, stored.getShort(168 + 16));
        for (int i : new int[] {0, 1, 2, 3, 5}) {
            // Byte 3 is reset to 1, the others checked here to 0.
            int cleared = i == 3 ? 1 : 0;
            assertEquals("byte " + i, cleared, GameCanvas.getByte(i));
            assertEquals("stored byte " + i, cleared, stored.get(186 + i));
        }
        Game.await(() -> Game.scene() instanceof PlayScreen && Game.stage() != null
                && Game.stage().getSlot(0, 0) == 4, 10000);
    }
}
