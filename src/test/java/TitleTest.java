/*
 * Runs on one shared MIDlet: @Before calls Game.start, and @After brings a MenuScreen back to
 * state 0 and group 0 so that each test starts at "press any key". The helpers press keys, read
 * and write private fields by reflection, and wait for a scene state and then the end of its
 * transition. The tests cover loading, menu wrap, both help pages, the record's round trip and its
 * reset, key mapping and switchScene. Tests that overwrite the record write back the bytes they
 * read first.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The start, the title menu and the help pages, and the rules under them (record, key masks, scene
 * changes), on one running MIDlet. Every test starts and ends at the title's "press any key".
 */
public class TitleTest {
    @Before
    public void title() throws Exception {
        Game.start();
    }

    /** Back to "press any key", so a failed test does not fail the next ones. */
    @After
    public void back() throws Exception {
        if (!(Game.scene() instanceof MenuScreen)) {
            // Outside the menu nothing is undone.
            return;
        }
        MenuScreen m = menu();
        if (m.state != 0) {
            GameCanvas.switchScene(0);
            awaitState(m, 0);
        }
        if (m.groupIndex != 0) {
            // One SOFT1 goes back one group, as from group 1 in menuBrowsesWithWrapAndGoesBack.
            Game.press(Game.SOFT1);
        }
    }

    static MenuScreen menu() throws Exception {
        return (MenuScreen) Game.scene();
    }

    static Object field(Class<?> c, String name) throws Exception {
        return Game.get(c, null, name);
    }

    static void setStatic(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // setAccessible lets the write reach a private field, and the target is null because the
        // field is static.
        f.set(null, v);
    }

    /** From group 0: enters the menu and selects the option. */
    static void choose(int option) throws Exception {
        Game.press(Game.SELECT);
        // Steps right until the option id under the cursor equals option.
        while (Game.menuItem() != option) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.SELECT);
    }

    /** Waits for a scene's state, then for the uncover, which drops keys. */
    static void awaitState(MenuScreen m, int state) throws Exception {
        Game.await(() -> m.state == state, 3000);
        // Two frames let the transition begin before its end is awaited, so the flag is not read
        // from before the change.
        Game.frames(2);
        Game.await(() -> !(Boolean) field(GameCanvas.class, "transitioning"), 3000);
    }

    static int offset(MenuScreen m) throws Exception {
        return (Integer) Game.get(Game.get(m, "helpText"), "scrollOffset");
    }

    /** The loading bar finished, the title is full and the record was written at start. */
    @Test
    public void startReachesPressAnyKeyWithARecord() throws Exception {
        assertEquals(100, field(GameCanvas.class, "loadProgress"));
        assertEquals(false, field(GameCanvas.class, "loading"));
        assertTrue(menu().fullAssets);
        assertEquals(0, menu().state);
        assertEquals(0, menu().groupIndex);
        // 193 bytes, the same length the reset writes.
        assertEquals(193, GameConfig.loadRecord().length);
    }

    /** Any key opens group 1, left/right wrap at both ends, left soft goes back. */
    @Test
    public void menuBrowsesWithWrapAndGoesBack() throws Exception {
        Game.press(Game.STAR);
        assertEquals(1, menu().groupIndex);
        assertEquals(1, Game.menuItem());
        Game.press(Game.LEFT);
        // Left from the first item wraps to 13, the last.
        assertEquals(13, Game.menuItem());
        Game.press(Game.RIGHT);
        assertEquals(1, Game.menuItem());
        Game.press(Game.SOFT1);
        assertEquals(0, menu().groupIndex);
    }

    /** Help page 1 shows entry 79 and scrolls on key down; left soft returns. */
    @Test
    public void helpPage1ScrollsByKeys() throws Exception {
        choose(3);
        MenuScreen m = menu();
        awaitState(m, 1);
        Object label = Game.get(m, "helpText");
        // The lines joined with no separator match entry 79 with its newlines taken out, so line
        // breaks are the only difference.
        String shown = String.join("", (String[]) Game.get(label, "lines"));
        GameConfig.loadPack("/menu.pak");
        assertEquals(GameConfig.readString(GameConfig.loadBytes(79)).replace("\n", ""), shown);
        int before = offset(m);
        Game.press(Game.DOWN);
        assertTrue(offset(m) > before);
        Game.press(Game.SOFT1);
        awaitState(m, 0);
    }

    /**
     * Help page 1's text box (mode 0): text that fills the box exactly needs no scroll bar, and page
     * down on text shorter than the box reports the end.
     */
    @Test
    public void helpTextFitsExactlyAndShortTextEndsOnPageDown() throws Exception {
        ScrollingText shortText = new ScrollingText(0, 116, 60, -16777216, 0, 0, 0);
        shortText.setText("a");
        int lineHeight = (Integer) Game.get(shortText, "lineHeight");
        // Three lines in a box three line heights less 2 tall count as a fit, so contentWidth
        // stays the full 116.
        ScrollingText full = new ScrollingText(0, 116, 3 * lineHeight - 2, -16777216, 0, 0, 0);
        full.setText("a\nb\nc");
        assertEquals("no room kept for a scroll bar", 116, full.contentWidth);
        // Drawing the fitted text must not throw.
        full.drawText(javax.microedition.lcdui.Image.createImage(128, 128).getGraphics(), 0, 0);

        choose(3);
        awaitState(menu(), 1);
        // shortText is not in the scene; its updateScroll reads the key held on the canvas, and
        // RIGHT held acts as page down.
        GameCanvas.instance.keyPressed(Game.RIGHT);
        try {
            Game.frames(2);
            boolean ended = false;
            for (int i = 0; i < 8 && !ended; i++) {
                // Allows up to 8 updates for the end to be reported; true means it was reached.
                ended = shortText.updateScroll();
            }
            assertTrue("page down at the end reports it", ended);
        } finally {
            GameCanvas.instance.keyReleased(Game.RIGHT);
        }
    }

    /** Help page 2 scrolls with no key held; left soft returns. */
    @Test
    public void helpPage2ScrollsByItself() throws Exception {
        choose(4);
        MenuScreen m = menu();
        awaitState(m, 2);
        int before = offset(m);
        Game.frames(10);
        assertTrue(offset(m) > before);
        Game.press(Game.SOFT1);
        awaitState(m, 0);
    }

    /** What saveData writes, loadData reads back; a short record fails to load. */
    @Test
    public void recordRoundTripAndShortRecord() throws Exception {
        byte[] kept = GameConfig.loadRecord();
        // Values of three widths at offsets 41, 8 and 6, negative ones included so that the sign
        // is checked on read-back.
        GameCanvas.setInt(41, 0x12345678);
        GameCanvas.setShort(8, -2);
        GameCanvas.setByte(6, -3);
        GameCanvas.saveData();
        // Zeroed in memory so that loadData must bring them back from the record.
        GameCanvas.setInt(41, 0);
        GameCanvas.setShort(8, 0);
        GameCanvas.setByte(6, 0);
        assertTrue(GameCanvas.loadData());
        assertEquals(0x12345678, GameCanvas.getInt(41));
        assertEquals(-2, GameCanvas.getShort(8));
        assertEquals(-3, GameCanvas.getByte(6));

        // A 10-byte record is too short to load; writing back the kept record leaves a full one
        // for later tests.
        GameConfig.saveRecord(new byte[10]);
        assertFalse(GameCanvas.loadData());
        GameConfig.saveRecord(kept);
        assertTrue(GameCanvas.loadData());
    }

    /** initialize on a first run over a short record resets the values and stores them whole. */
    @Test
    public void shortRecordFallsBackToResetValues() throws Exception {
        byte[] kept = GameConfig.loadRecord();
        GameCanvas.setInt(3, 9);
        GameCanvas.setByte(4, 0);
        GameConfig.saveRecord(new byte[10]);
        // needsInit set to true makes initialize take its first-run path over the short record.
        setStatic(GameCanvas.class, "needsInit", true);
        GameCanvas.instance.initialize();
        GameCanvas.updateEnabled = true;
        // The stored bytes are read, and the kept record is written back before any assert can
        // fail.
        byte[] stored = GameConfig.loadRecord();
        GameConfig.saveRecord(kept);
        assertEquals(193, stored.length);
        for (int i = 0; i < 193; i++) {
            // Every stored byte is 0 except 190 and 192: byte offsets 4 and 6 land at 186 plus the
            // offset and hold 2 and 1.
            assertEquals("byte " + i, i == 186 + 4 ? 2 : i == 186 + 6 ? 1 : 0, stored[i]);
        }
        // The int set to 9 before is reset to 0.
        assertEquals(0, GameCanvas.getInt(3));
        assertEquals(2, GameCanvas.getByte(4));
        assertEquals(1, GameCanvas.getByte(6));
    }

    /** A code and its negation act alike, unmapped codes do nothing, a tap between frames counts once. */
    @Test
    public void keyMasks() throws Exception {
        // Each code is pressed and released with frames between, and the title still stays in
        // group 0.
        for (int code : new int[] {-3, -4, -7}) {
            GameCanvas.instance.keyPressed(code);
            GameCanvas.instance.keyReleased(code);
            Game.frames(3);
        }
        assertEquals(0, menu().groupIndex);
        Game.press(Game.SELECT);
        Game.press(5);
        assertEquals(3, Game.menuItem());
        Game.press(2);
        assertEquals(1, Game.menuItem());
        GameCanvas.instance.keyPressed(Game.RIGHT);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        // A press and release before any frame still moves one step, from 1 to 3.
        Game.frames(4);
        assertEquals(3, Game.menuItem());
        Game.press(21);
        assertEquals(0, menu().groupIndex);
    }

    /** switchScene keeps the scene, freezes it while covering, then hands it the id. */
    @Test
    public void switchSceneHandsTheIdAfterTheCover() throws Exception {
        MenuScreen m = menu();
        Sprite timer = (Sprite) Game.get(m, "timerSprite");
        GameCanvas.switchScene(1);
        Game.frames(3);
        // The timer's frame is read three frames into the cover.
        int frame = timer.frame;
        Game.frames(6);
        assertEquals(0, m.state);
        // Six frames later the state is still 0 and the timer frame is unchanged, so the scene was
        // frozen while covering.
        assertEquals(frame, timer.frame);
        awaitState(m, 1);
        // The same MenuScreen object takes state 1, so switchScene builds no new scene.
        assertSame(m, Game.scene());
        GameCanvas.switchScene(0);
        awaitState(m, 0);
    }
}
