/*
 * Plays games to their end with chosen scores and checks the high-score table: when the name box
 * appears, what OK and Cancel do, and that a new MPMidlet reads the stored table back from the
 * same in-memory record store. The tests share one MIDlet and run in name order, so the ranking
 * test replaces the table j11 left.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    private static MPMidlet midlet;
    private static GameCanvas canvas;
    private static Display display;

    @BeforeClass
    public static void start() {
        midlet = Emulator.startToMenu();
        canvas = midlet.canvas;
        display = Display.getDisplay(midlet);
    }

    /** Plays a game to its end with the given score and leaves it through MENU. */
    private static void finishWith(int score) {
        // NEW GAME sits at row optionCount - 5, which is 0 or 1 depending on whether CONTINUE is
        // shown. The game-over box is then steered to MENU (1) before key 5.
        canvas.menu.timer = (byte) (canvas.menu.optionCount - 5);
        canvas.keyPressed(53);
        GameScreen game = canvas.game;
        Emulator.set(game, "score", score);
        Emulator.set(game, "lives", 0);
        Emulator.waitFor("the game-over box", () -> game.ended);
        if (game.menuSelection == 0) canvas.keyPressed(56);
        canvas.keyPressed(53);
    }

    private static void answer(String name, String command) {
        Emulator.waitFor("the name box", () -> display.getCurrent() instanceof TextBox);
        // The name box hides the canvas, which leaves the game for the menu. The command is passed
        // straight to commandAction, taken from the MIDlet's private field.
        Emulator.waitFor("the hidden game's pause", () -> canvas.mode == 0);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(name);
        midlet.commandAction((Command) Emulator.get(midlet, command), box);
    }

    private static void assertMenu() {
        Emulator.waitFor("the menu canvas", () -> display.getCurrent() == canvas);
        assertEquals(0, canvas.mode);
        assertEquals(5, canvas.menu.optionCount);
    }

    @Test
    public void j11NameEntryStoresTheScoreAndTheNextStartReadsIt() {
        // A score of 0 brings no name box. For 50, an empty name is refused, then Cancel stores
        // nothing, as the later table shows.
        finishWith(0);
        assertMenu();

        finishWith(50);
        answer("", "okCommand");
        assertTrue("an empty name does nothing", display.getCurrent() instanceof TextBox);
        answer("LOSER", "cancelCommand");
        assertMenu();

        finishWith(100);
        answer("ACE", "okCommand");
        assertMenu();
        MPMidlet next = new MPMidlet();
        assertArrayEquals(new int[] {100, 0, 0, 0, 0}, (int[]) Emulator.get(next, "scores"));
        assertArrayEquals(new String[] {"ACE", "None", "None", "None", "None"}, (String[]) Emulator.get(next, "names"));
    }

    @Test
    public void rankingInsertsBetweenEntriesAndRefusesATieWithTheFifth() {
        Emulator.set(midlet, "scores", new int[] {50, 40, 30, 20, 10});
        Emulator.set(midlet, "names", new String[] {"A", "B", "C", "D", "E"});
        // 35 goes in after 40 and pushes 10 off the end. A score of 20 then ties the new fifth
        // entry and gets no name box.
        finishWith(35);
        answer("NEW", "okCommand");
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, (int[]) Emulator.get(midlet, "scores"));
        assertArrayEquals(new String[] {"A", "B", "NEW", "C", "D"}, (String[]) Emulator.get(midlet, "names"));
        finishWith(20);
        assertMenu();
    }
}
