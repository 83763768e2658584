/**
 * Helpers over Game for the play tests on stage 0 (room id 4): bring the stage back to its first
 * state, and put the player (or an enemy) somewhere while the game is held still.
 */
final class Stage0 {
    private Stage0() {
    }

    /** A new game, past the first stage's story and dialog. */
    static void play() throws Exception {
        Game.start();
        Game.newGame();
        Game.skipIntro();
    }

    static byte sceneState() throws Exception {
        // The cast unboxes the reflected field, so a field of another type throws
        // ClassCastException.
        return (Byte) Game.get(Game.game(), "sceneState");
    }

    static Object field(String name) throws Exception {
        return Game.get(Game.game(), name);
    }

    static int flagMask() throws Exception {
        return (Integer) field("flagMask");
    }

    /** Adds a power-up bit to flagMask, as taking power-up `bit` would. */
    static void unlock(int bit) throws Exception {
        // 1 << bit binds before |, so bit 3 ORs in 8; a bit that is already set leaves the mask
        // unchanged.
        Game.set(Game.game(), "flagMask", flagMask() | 1 << bit);
    }

    static Sprite enemy(int i) throws Exception {
        // Reads slot i of sprite group 1 directly, so an index outside the group throws.
        return Game.stage().groups[1][i];
    }

    /**
     * Restarts the stage from the in-game menu (option 16: a fresh run of room 4 with the intro),
     * leaving a failure first with its retry.
     */
    static void reset() throws Exception {
        // Mode 4 is left with POUND first; a scene in state 2 waits for panelState 1 so that SOFT2
        // lands on the open panel.
        if (Game.mode() == 4) {
            Game.press(Game.POUND);
        }
        if (sceneState() == 2) {
            Game.await(() -> (Byte) field("panelState") == 1, 5000);
            Game.press(Game.SOFT2);
        }
        // SOFT2 opens the in-game menu as subScreen only once play runs with no scene state and no
        // panel.
        Game.await(() -> sceneState() == 0 && Game.mode() == 0 && (Byte) field("panelState") == 0, 10000);
        Game.press(Game.SOFT2);
        MenuScreen m = Game.game().subScreen;
        byte[][] graph = (byte[][]) Game.get(m, "menuGraph");
        // The graph is read again after every press, so it is the cursor's current group and item
        // that decide when to stop.
        while (graph[m.groupIndex][m.itemIndex] != 16) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.SELECT);
        // The restarted room plays its intro again, so the intro is skipped before waiting for
        // standing state 1.
        Game.skipIntro();
        Game.await(() -> Game.player().state == 1, 5000);
    }

    /** Runs r between two frames: the game is held by its pause flag meanwhile. */
    static void still(Game.Check r) throws Exception {
        // Set before the two frames so the loop is already held when r runs; the finally clears it
        // even when r throws, or every later test would freeze.
        GameConfig.paused = true;
        Game.frames(2);
        try {
            r.ok();
        } finally {
            GameConfig.paused = false;
        }
    }

    /** Drops the player from (x, y) in its falling state 27. */
    static Sprite drop(int x, int y) throws Exception {
        Sprite p = Game.player();
        still(() -> {
            // Pixels are shifted into the 8.8 anchor, and nextState leaves the switch into the
            // fall to the game's own tick.
            p.setPos(x << 8, y << 8);
            p.vx = 0;
            p.vy = 0;
            p.nextState = 27;
            return true;
        });
        return p;
    }

    /** Drops the player at x and waits until it stands, with the camera caught up. */
    static Sprite land(int x, int y) throws Exception {
        Sprite p = drop(x, y);
        // Two frames let the fall take over first; the player may already be in state 1 before the
        // drop, and then the wait would pass at once.
        Game.frames(2);
        Game.await(() -> p.state == 1, 3000);
        Game.frames(12);
        return p;
    }

    /** Holds a key until c holds. */
    static void hold(int key, Game.Check c) throws Exception {
        // Pressed and released straight on the canvas; the finally releases the key even on a
        // timeout, so no key stays down for the next test.
        GameCanvas.instance.keyPressed(key);
        try {
            Game.await(c, 3000);
        } finally {
            GameCanvas.instance.keyReleased(key);
        }
    }

    /** Walks the player into the block's left face (x 168) from the left and stops there. */
    static void toBlockFace() throws Exception {
        Sprite p = Game.player();
        hold(Game.RIGHT, () -> p.x == 163);
        // After the release, waits for the standing state so that the next step starts from rest.
        Game.await(() -> p.state == 1, 3000);
    }

    static void awaitState(Sprite s, int state) throws Exception {
        Game.await(() -> s.state == state, 3000);
    }
}
