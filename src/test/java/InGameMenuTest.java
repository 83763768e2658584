/*
 * Opens the in-game menu with SOFT2 several times in one run and picks each choice by its id: 14
 * resumes, 3 shows a help page, 16 retries the stage, 17 opens stage select and 15 returns to the
 * title. Each step waits for its own visible result before the next menu opens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Right soft opens the in-game menu; its choices resume, show a help page, retry the
 * stage, open stage select and return to the title.
 */
public class InGameMenuTest {
    /**
     * The menu appears as the play screen's subScreen; the returned screen is also the one that
     * shows the help page.
     */
    private static MenuScreen openMenu() throws Exception {
        Game.press(Game.SOFT2);
        Game.await(() -> Game.game().subScreen != null, 3000);
        return Game.game().subScreen;
    }

    /**
     * Steps RIGHT until menuGraph row 1 at the cursor equals option, then selects it; it has no
     * timeout of its own.
     */
    private static void choose(MenuScreen m, int option) throws Exception {
        byte[] options = ((byte[][]) Game.get(m, "menuGraph"))[1];
        while (options[m.itemIndex] != option) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.SELECT);
    }

    @Test
    public void menuChoices() throws Exception {
        Game.start();
        Game.newGame();
        Game.skipIntro();
        MenuScreen m = openMenu();
        assertArrayEquals(new byte[] {14, 16, 17, 15, 3, 4, 13}, ((byte[][]) Game.get(m, "menuGraph"))[1]);
        // An open menu sets sceneState 1; resuming returns it to 0.
        assertEquals((byte) 1, Game.get(Game.game(), "sceneState"));
        choose(m, 14);
        Game.await(() -> Game.game().subScreen == null, 3000);
        assertEquals((byte) 0, Game.get(Game.game(), "sceneState"));

        // A help page in the menu, and back to the menu with left soft.
        m = openMenu();
        choose(m, 3);
        MenuScreen help = m;
        Game.await(() -> help.state == 1, 3000);
        Game.press(Game.SOFT1);
        // The first SOFT1 leaves the help page, the second closes the menu.
        Game.await(() -> help.state == 0, 3000);
        Game.press(Game.SOFT1);
        Game.await(() -> Game.game().subScreen == null, 3000);

        // Retry stage: the stage restarts from its first room.
        Game.hold(Game.RIGHT, 15);
        assertTrue(Game.player().x > 40);
        choose(openMenu(), 16);
        Game.await(() -> Game.player() != null && Game.player().x == 20 && Game.stage().getSlot(0, 7) == 1, 5000);
        assertEquals(4, Game.stage().getSlot(0, 0));

        // Stage select, then the title.
        choose(openMenu(), 17);
        // Stage select runs as mode 6 in room 1; SELECT starts the stage again in room 4.
        Game.await(() -> Game.mode() == 6 && Game.stage().getSlot(0, 0) == 1, 5000);
        Game.press(Game.SELECT);
        Game.await(() -> Game.mode() == 0 && Game.player() != null && Game.stage().getSlot(0, 0) == 4, 5000);
        choose(openMenu(), 15);
        Game.await(() -> Game.scene() instanceof MenuScreen, 5000);
    }
}
