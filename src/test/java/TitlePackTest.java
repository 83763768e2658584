/*
 * Loads /menu.pak and builds MenuScreen once with full assets and once without. Both must read
 * help texts 79 and 78 as pages one and two, and every option id reachable in the menu graph must
 * have a label frame; in full mode the cloud sprite must also have a width.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** /menu.pak holds every entry MenuScreen reads, in full and in-game mode. */
public class TitlePackTest {
    @Test
    public void menuScreenLoadsThePackInBothModes() throws Exception {
        Game.start();
        GameConfig.loadPack("/menu.pak");
        String page1 = GameConfig.readString(GameConfig.loadBytes(79));
        String page2 = GameConfig.readString(GameConfig.loadBytes(78));
        GameCanvas.setByte(2, 1); // a cleared stage, so the full menu offers "continue" too
        for (boolean full : new boolean[] {true, false}) {
            // Any missing or malformed entry throws here.
            MenuScreen m = new MenuScreen(full);
            assertArrayEquals(new String[] {page1, page2}, (String[]) Game.get(m, "helpTexts"));
            // paintMenu draws option id k as frame k of the label sprite; a missing frame draws nothing.
            Animation labels = (Animation) Game.get(m, "optionList");
            for (byte[] group : (byte[][]) Game.get(m, "menuGraph")) {
                // Null groups are skipped, and each id in the others must give a non-null frame.
                for (int i = 0; group != null && i < group.length; i++) {
                    assertNotNull("label of option " + group[i], labels.frame(group[i]));
                }
            }
            if (full) {
                // The cloud's width is the modulus of its scroll.
                assertTrue(((Sprite) Game.get(m, "cloudSprite")).getWidth() > 0);
            }
        }
    }
}
