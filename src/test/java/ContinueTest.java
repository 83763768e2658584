/*
 * Drives the game through the Game helper from the title screen. It checks the options of the
 * title menu's group 1, starts a new game, sets save byte 2 to 1 and saves, then returns to the
 * title through the in-game menu. It checks that option 2 now leads the list, selects it, waits
 * for play in room 1 with mode 6, and leaves with left soft.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Continue is offered once a stage is cleared, and opens stage select; left soft there returns to
 * the title.
 */
public class ContinueTest {
    static byte[] group1() throws Exception {
        // Group 1 of the current screen's menuGraph, read through the helper's field access.
        return ((byte[][]) Game.get(Game.scene(), "menuGraph"))[1];
    }

    @Test
    public void continueAppearsOnceAStageIsClearedAndOpensStageSelect() throws Exception {
        Game.start();
        assertArrayEquals(new byte[] {1, 3, 4, 13}, group1());
        Game.newGame();
        GameCanvas.setByte(2, 1);
        GameCanvas.saveData();
        // Back to the title through the in-game menu's "return to title" (option 15).
        Game.await(() -> !(Boolean) Game.get(GameCanvas.class, null, "transitioning"), 3000);
        Game.press(Game.SOFT2);
        MenuScreen menu = Game.game().subScreen;
        byte[] options = ((byte[][]) Game.get(menu, "menuGraph"))[1];
        // Moves right until the highlighted option is 15.
        while (options[menu.itemIndex] != 15) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.SELECT);
        Game.start();
        assertArrayEquals(new byte[] {2, 1, 3, 4, 13}, group1());
        Game.press(Game.SELECT);
        assertEquals(2, Game.menuItem());
        Game.press(Game.SELECT);
        Game.await(() -> Game.scene() instanceof PlayScreen && Game.stage() != null
                && Game.mode() == 6 && Game.stage().getSlot(0, 0) == 1, 10000);
        Game.press(Game.SOFT1);
        Game.await(() -> Game.scene() instanceof MenuScreen, 5000);
    }
}
