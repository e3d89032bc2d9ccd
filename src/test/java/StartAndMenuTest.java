/*
 * Starts the MIDlet without pressing keys and checks that the logo and splash pass by themselves
 * into the five-row menu after more than three seconds, building the game screen along the way,
 * and then steps through the menu keys.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartAndMenuTest {
    private static MPMidlet midlet;
    private static MenuController menu;

    @BeforeClass
    public static void start() {
        midlet = Emulator.start();
        Emulator.waitFor("the menu controller", () -> midlet.canvas.menu != null);
        menu = midlet.canvas.menu;
    }

    @Test
    public void j1LogoAndSplashGiveWayToTheMenuByThemselves() {
        assertEquals(0, menu.state);
        long started = System.currentTimeMillis();
        Emulator.waitFor("the splash", () -> menu.state == 1);
        midlet.canvas.keyPressed(53);
        assertEquals("a key in the splash's first ticks is ignored", 1, menu.state);
        Emulator.waitFor("the game screen", () -> midlet.game != null);
        assertEquals(1, menu.state);
        Emulator.waitFor("the menu", () -> menu.state == 2 && menu.optionCount == 5);
        assertTrue(System.currentTimeMillis() - started > 3000);
        assertNotNull(midlet.canvas.game);
        assertEquals(0, midlet.canvas.mode);
        jobTwoMenuKeys();
    }

    private void jobTwoMenuKeys() {
        assertEquals(5, menu.optionCount);
        assertEquals(0, menu.timer);
        // Up from row 0 wraps to the last row, and down wraps back. One more step down reaches
        // OPTIONS, row 1, which key 5 opens.
        midlet.canvas.keyPressed(50);
        assertEquals("up wraps to EXIT", 4, menu.timer);
        midlet.canvas.keyPressed(56);
        assertEquals("down wraps to NEW GAME", 0, menu.timer);
        midlet.canvas.keyPressed(56);
        midlet.canvas.keyPressed(53);
        assertEquals("5 on OPTIONS opens them", 3, menu.state);
    }
}
