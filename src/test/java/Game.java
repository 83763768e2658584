/*
 * Runs the game under MicroEmulator's headless device and gives tests keys, waits and reflective
 * field access. start launches the MIDlet on a daemon thread and keeps frameDelay short from a
 * second one; press and hold send key events to GameCanvas.instance with wall-clock frame sleeps
 * in between; await polls a Check until it holds or times out. The readers scene, game, stage,
 * player, mode and stats go through get, so they read private fields of whatever scene is current
 * at the moment of the call.
 */
import java.lang.reflect.Field;

/**
 * Test driver: starts GameMIDlet in MicroEmulator's headless device, as the phone would, presses
 * keys with the Motorola codes GameCanvas reads, and reads the game's state. Each test class runs
 * in its own JVM (see pom.xml), so every class starts from a fresh record.
 */
final class Game {
    /**
     * Negative codes are the device's navigation and soft keys; 48, 49, 42 and 35 are the
     * character codes of '0', '1', '*' and '#'.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT1 = -21, SOFT2 = -22;
    static final int KEY0 = 48, KEY1 = 49, STAR = 42, POUND = 35;

    /** Frame length the tests run the game at; the game counts frames, not time. */
    static final int FRAME = 20;

    /**
     * A condition for await; it may throw, so it can read fields reflectively.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    private Game() {
    }

    /** Starts the MIDlet once per JVM and waits for the title's "press any key". */
    static void start() throws Exception {
        // GameCanvas.instance doubles as the started flag, so later calls in the same JVM only
        // wait for the title.
        if (GameCanvas.instance == null) {
            Thread t = new Thread(() -> {
                try {
                    // Options choose in-memory record storage, the system class loader so the
                    // tests share the game's classes, and the Motorola device.
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--device", "org/microemu/device/default/motorola.xml", "GameMIDlet"});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            t.setDaemon(true);
            t.start();
            // GameCanvas sets 66 ms on every scene entry; the tests keep it short. GameConfig needs the
            // device, which exists once the MIDlet has made its canvas.
            Thread clock = new Thread(() -> {
                // Overwrites frameDelay every 2 ms, so any value the game sets on a scene entry
                // lasts only a moment.
                while (true) {
                    if (GameCanvas.instance != null) {
                        GameConfig.frameDelay = FRAME;
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            clock.setDaemon(true);
            clock.start();
        }
        await(() -> scene() instanceof MenuScreen && ((MenuScreen) scene()).groupIndex == 0
                && ((Sprite) get(scene(), "timerSprite")).frame > 60, 30000);
    }

    /** From the title's "press any key": a new game, up to the first stage's play. */
    static void newGame() throws Exception {
        press(SELECT);
        await(() -> ((MenuScreen) scene()).groupIndex == 1, 2000);
        // Steps RIGHT until the current entry is item 1, the new game.
        while (menuItem() != 1) {
            press(RIGHT);
        }
        press(SELECT);
        // Slot (0, 0) holds the loaded room, 4 once the first stage's play is up.
        await(() -> scene() instanceof PlayScreen && stage() != null && stage().getSlot(0, 0) == 4, 10000);
    }

    /** Skips the first stage's opening story and pages through its dialog. */
    static void skipIntro() throws Exception {
        await(() -> mode() == 3, 5000);
        press(KEY0);
        await(() -> mode() == 2, 5000);
        // Each SELECT pages the dialog until the mode leaves 2.
        while (mode() == 2) {
            press(SELECT);
        }
        await(() -> mode() == 0 && (Byte) get(game(), "panelState") == 0, 5000);
    }

    static int menuItem() throws Exception {
        MenuScreen m = (MenuScreen) scene();
        byte[][] graph = (byte[][]) get(m, "menuGraph");
        // menuGraph maps a group row and a cursor column to the item id, so the result is an id,
        // not a position.
        return graph[m.groupIndex][m.itemIndex];
    }

    /** Keys are dropped while a transition plays, so presses wait for it to end. */
    static void press(int key) throws Exception {
        // Both edges are two frames apart so the game sees the press and the release in separate
        // frames; press and release together take about 90 ms.
        await(Game::live, 5000);
        GameCanvas.instance.keyPressed(key);
        frames(2);
        GameCanvas.instance.keyReleased(key);
        frames(2);
    }

    static void hold(int key, int n) throws Exception {
        await(Game::live, 5000);
        GameCanvas.instance.keyPressed(key);
        frames(n);
        GameCanvas.instance.keyReleased(key);
        // One frame after release lets the game take the key-up before the next call.
        frames(1);
    }

    /** True while the scene is live and no transition covers or uncovers it. */
    static boolean live() throws Exception {
        // All three statics must agree: no transition running, state 0 and no pending state (-1).
        return !(Boolean) get(GameCanvas.class, null, "transitioning")
                && (Byte) get(GameCanvas.class, null, "currentState") == 0
                && (Byte) get(GameCanvas.class, null, "pendingState") == -1;
    }

    static void frames(int n) throws InterruptedException {
        // n frames plus a 5 ms margin; for n = 2 that is 45 ms of wall-clock time.
        Thread.sleep((long) n * FRAME + 5);
    }

    static void await(Check c, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 5 ms; the timeout message names the scene the game was stuck in.
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game; scene " + scene());
            }
            Thread.sleep(5);
        }
    }

    static Object scene() throws Exception {
        return get(GameCanvas.class, null, "scene");
    }

    static PlayScreen game() throws Exception {
        // Throws ClassCastException whenever the current scene is not a PlayScreen.
        return (PlayScreen) scene();
    }

    static Scene stage() throws Exception {
        return (Scene) get(game(), "scene");
    }

    static Sprite player() throws Exception {
        return (Sprite) get(game(), "player");
    }

    static int mode() throws Exception {
        return (Byte) get(game(), "currentMode");
    }

    static byte[] stats() throws Exception {
        return (byte[]) get(game(), "stats");
    }

    static Object get(Object o, String name) throws Exception {
        return get(o.getClass(), o, name);
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on c itself; with a null o the field read is
        // static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        // The value must match the field's type once unboxed, which is why callers pass (byte)
        // values for byte fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
