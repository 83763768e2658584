/*
 * Drives a new game through its opening. It waits for the story text box in mode 3 and matches its
 * lines against stage text (0, 2), then skips it with key 0. It then pages the dialog with select
 * until the speaking portrait changes, and again until mode 2 ends. Each wait polls game fields by
 * reflection under its own timeout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A new game's first stage opens with its story text (mode 3), then a dialog with portraits
 * (mode 2) whose pages turn with select; play resumes once the panel has slid out.
 */
public class StoryTest {
    @Test
    public void storyThenDialogThenPlay() throws Exception {
        Game.start();
        Game.newGame();
        Game.await(() -> Game.mode() == 3 && Game.get(Game.game(), "dialog") != null, 5000);
        ScrollingText story = (ScrollingText) Game.get(Game.game(), "dialog");
        // lines is filled after the dialog object appears, so it gets its own wait.
        Game.await(() -> Game.get(story, "lines") != null, 1000);
        // Joining the lines with newlines gives back the whole text.
        assertEquals(Game.stage().getText(0, 2), String.join("\n", (String[]) Game.get(story, "lines")));
        Game.press(Game.KEY0);
        Game.await(() -> Game.mode() == 2 && (Byte) Game.get(Game.game(), "panelState") == 1, 5000);
        assertEquals(0, Game.stage().getSlot(0, 13));
        String first = Game.stage().getText(0, 1);
        // The comparison is by reference: select is pressed until the slot holds another string
        // object.
        while (Game.stage().getText(0, 1) == first) {
            Game.press(Game.SELECT);
        }
        // The second page is spoken by portrait 1, on the right.
        assertEquals(1, Game.stage().getSlot(0, 13));
        assertEquals(2, Game.mode());
        while (Game.mode() == 2) {
            Game.press(Game.SELECT);
        }
        // Mode 0 alone is not enough: the panel must also have slid fully out.
        Game.await(() -> (Byte) Game.get(Game.game(), "panelSlide") == 0 && Game.mode() == 0, 5000);
        assertEquals(0, Game.stage().getSlot(2, 0));
        // The story is not told again on the same run.
        Game.frames(10);
        assertEquals(0, Game.mode());
    }
}
