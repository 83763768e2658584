/*
 * Plays from stage 0's goal to the ending in one run: results, the saved clear, stage select, a
 * purchase in the shop, stage 1 and its closing story. Stats are set before the goal so the saved
 * score and coins have known values, and each step waits for the game's mode before pressing on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The goal, results and the saved clear, stage select, the shop and the ending, played
 * in one run as a player would.
 */
public class ProgressTest {
    /**
     * nextState 27 drops the player into play at the given x.
     */
    private static void toGoal(int x) throws Exception {
        Sprite p = Game.player();
        p.setPos(x << 8, 100 << 8);
        p.nextState = 27;
    }

    @Test
    public void goalResultsSelectShopAndEnding() throws Exception {
        Game.start();
        Game.newGame();
        Game.skipIntro();
        byte[] stats = Game.stats();
        // Known inputs for the results: 20 coins and two kills, both by skill.
        stats[5] = 20;
        stats[0] = 2;
        stats[8] = 2;
        toGoal(740);
        // Results (mode 5) on room 0; the stage field of slot (0,1) is still stage 0.
        Game.await(() -> Game.stage().getSlot(0, 0) == 0 && Game.mode() == 5, 5000);
        // The stage is the field above bit 12 of slot (0, 1).
        assertEquals(0, Game.stage().getSlot(0, 1) >> 12);
        Game.press(Game.SELECT);
        // Saved: stage 0 cleared, its best score (2 skill kills x 4), the coins, next stage 1.
        Game.await(() -> Game.mode() == 6 && Game.stage().groups[5].length == 2, 5000);
        assertEquals(1, GameCanvas.getByte(2));
        assertEquals(8, GameCanvas.getShort(0));
        assertEquals(20, GameCanvas.getShort(8));
        assertEquals(1, GameCanvas.getByte(0));
        Scene s = Game.stage();
        assertEquals(2, s.groups[5].length);
        // Group 4's first sprite is the shop and stage cursor; its state is the current row.
        assertEquals(1, s.groups[4][0].state);

        // Stage select, right soft: the shop. Skill 28 (row 3, 20 coins) is bought and saved.
        Game.press(Game.SOFT2);
        Game.await(() -> Game.mode() == 7 && Game.get(Game.game(), "dialog") != null, 5000);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.LEFT);
        }
        assertEquals(3, Game.stage().groups[4][0].state);
        Game.press(Game.SELECT);
        // The purchase spends all 20 coins, leaving short 8 at 0.
        assertEquals(0, GameCanvas.getShort(8));
        assertTrue((GameCanvas.getInt(40) & 1 << 28) != 0);
        byte[] stored = GameConfig.loadRecord();
        // Ints are stored big-endian, so stored[160] is int 40's high byte; shifted left 24, its
        // bit 4 becomes bit 28.
        assertEquals(1 << 28, stored[40 * 4] << 24 & 1 << 28);

        // Leaving the shop returns to stage select; stage 1 is chosen there.
        Game.press(Game.SOFT2);
        Game.await(() -> Game.mode() == 6, 5000);
        Game.press(Game.SELECT);
        Game.await(() -> Game.stage().getSlot(0, 0) == 5 && Game.mode() == 0 && Game.player() != null, 5000);
        assertEquals(9, Game.stage().getSlot(0, 1) >> 12);

        // The last stage's goal opens the closing story, which returns to the title.
        Game.frames(5);
        // x 260 is this stage's goal, which opens mode 3, the closing story.
        toGoal(260);
        Game.await(() -> Game.mode() == 3, 5000);
        Game.press(Game.KEY0);
        Game.await(() -> Game.scene() instanceof MenuScreen, 5000);
    }
}
