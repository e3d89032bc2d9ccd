/*
 * Walks the menu's OPTIONS, HELP, ABOUT and EXIT screens by key and touch on one shared MIDlet.
 * select moves the highlight down with key 8 until it reaches the asked row, stopping after one
 * pass of the list, then opens the row with key 5. Name order runs the exit test last, because it
 * destroys the MIDlet the other tests use.
 */
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    private static MPMidlet midlet;
    private static GameCanvas canvas;
    private static MenuController menu;

    @BeforeClass
    public static void start() {
        midlet = Emulator.startToMenu();
        canvas = midlet.canvas;
        menu = canvas.menu;
    }

    private static void select(int row) {
        for (int i = 0; menu.timer != row && i < menu.optionCount; i++) canvas.keyPressed(56);
        assertEquals(row, menu.timer);
        canvas.keyPressed(53);
    }

    @Test
    public void j3OptionsToggleAndAreStoredOnBack() throws Exception {
        assertArrayEquals("a fresh store is seeded with both on", new byte[] {1, 1}, midlet.settings);
        select(1);
        assertEquals(3, menu.state);
        // Key 5 toggles the first setting and key 8 moves down; two presses of 5 then turn the
        // second setting off and on again, leaving 0, 1. Back (-7) writes both as the single
        // record of the SETTING store.
        canvas.keyPressed(53);
        canvas.keyPressed(56);
        canvas.keyPressed(53);
        canvas.keyPressed(53);
        assertArrayEquals(new byte[] {0, 1}, midlet.settings);
        canvas.keyPressed(-7);
        assertEquals(2, menu.state);
        RecordStore store = RecordStore.openRecordStore("SETTING", false);
        assertArrayEquals(new byte[] {0, 1}, store.getRecord(1));
        assertEquals(1, store.getNumRecords());
        assertArrayEquals("the next start reads them back", new byte[] {0, 1}, new MPMidlet().settings);
    }

    @Test
    public void j4HelpScrollsByKeysAndDragWithinItsLimits() {
        select(2);
        assertEquals(4, menu.state);
        int line = TextLayout.lineHeight;
        // a help text three lines longer than the visible band
        menu.maxScroll = menu.screenHeight - 80 + 3 * line;
        // Scrolling stops at 0 and at maxScroll minus the visible band, three lines here, however
        // many keys are pressed. A 40-pixel drag up scrolls by 40, and a long drag down is held at
        // 0.
        canvas.keyPressed(50);
        assertEquals(0, menu.scrollY);
        for (int i = 0; i < 6; i++) canvas.keyPressed(56);
        assertEquals(3 * line, menu.scrollY);
        for (int i = 0; i < 6; i++) canvas.keyPressed(50);
        assertEquals(0, menu.scrollY);
        canvas.pointerPressed(150, 150);
        canvas.pointerDragged(150, 110);
        assertEquals(40, menu.scrollY);
        canvas.pointerDragged(150, 400);
        assertEquals(0, menu.scrollY);
        canvas.pointerReleased(150, 400);
        canvas.keyPressed(-7);
        assertEquals(2, menu.state);
    }

    @Test
    public void j5AboutShowsAndBackReturns() {
        select(3);
        assertEquals(5, menu.state);
        assertNotNull(menu.logoImage);
        canvas.keyPressed(-7);
        assertEquals(2, menu.state);
    }

    @Test
    public void j6ExitStopsBothThreadsAndDestroysTheMidlet() throws Exception {
        // Starts a game so both the game and menu threads run, then returns to the six-row menu,
        // where EXIT is row 5.
        select(0);
        Emulator.waitFor("the game thread", () -> canvas.game.thread != null);
        Thread game = canvas.game.thread;
        Thread menuThread = menu.thread;
        canvas.keyPressed(-7);
        assertEquals(6, menu.optionCount);
        select(5);
        game.join(2000);
        menuThread.join(2000);
        assertFalse(game.isAlive());
        assertFalse(menuThread.isAlive());
        assertNull(midlet.game);
        // The emulator's MIDlet keeps its state in a private destroyed field, read here by
        // reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(midlet));
    }
}
