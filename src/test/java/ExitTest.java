/*
 * Opens the title menu, moves LEFT to item 13 and selects it. The test then waits for
 * GameConfig.exit and checks that int slot 7's value, written just before, is in the stored record
 * at byte 7 * 4 = 28.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit saves the record, the frame loop returns and the MIDlet ends. */
public class ExitTest {
    @Test
    public void exitSavesTheRecordAndEndsTheMidlet() throws Exception {
        Game.start();
        Object midlet = GameConfig.midlet;
        GameCanvas.setInt(7, 77);
        Game.press(Game.SELECT);
        Game.press(Game.LEFT);
        assertEquals(13, Game.menuItem());
        Game.press(Game.SELECT);
        Game.await(() -> GameConfig.exit, 3000);
        assertEquals(77, ByteBuffer.wrap(GameConfig.loadRecord()).getInt(7 * 4));
        // notifyDestroyed, called once gameLoop returns, hands the phone back to its launcher.
        Game.await(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
    }
}
