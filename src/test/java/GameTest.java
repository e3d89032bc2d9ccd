/*
 * Drives one running MPMidlet through play by key and touch, setting and reading the game's
 * private fields through Emulator to reach states quickly. The tests share the midlet, canvas,
 * menu and game fetched once, and they run in name order, so each starts where the one before left
 * off: j07 starts a game from the menu, and j09 expects the large boat j07 won. Helpers pause the
 * game, clear the sky and place one falling sprite or bonus near a known boat position. The game
 * thread then resolves the catch, miss or bonus while the test polls for the outcome.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Name order runs j07 to j12 first, then the lower-case sprite and "that" tests; the shared state
 * depends on this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    private static MPMidlet midlet;
    private static GameCanvas canvas;
    private static MenuController menu;
    private static GameScreen game;
    /**
     * The game's parachutist pool. The tests revive and move these sprites in place rather than
     * waiting for spawns.
     */
    private static Sprite[] sky;
    /**
     * Y near the water line used by the drops: a sprite at LANE - 2 over the boat is caught, while
     * one at LANE + 5 or LANE + 8 away from the boat costs a life.
     */
    private static final int LANE = 215;

    @BeforeClass
    public static void start() {
        midlet = Emulator.startToMenu();
        canvas = midlet.canvas;
        menu = canvas.menu;
        game = canvas.game;
        sky = (Sprite[]) Emulator.get(game, "parachutists");
    }

    private static int num(String field) {
        // Going through Number lets byte, short and int fields all compare as int.
        return ((Number) Emulator.get(game, field)).intValue();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Pauses the game, clears the sky and puts the next spawn some 80 frames off. */
    private static void quiet() {
        game.paused = true;
        // The sleep gives the game thread time to see the pause before the sky is changed.
        pause(60);
        // With every sprite dead, the next catch or miss can only come from the tests' own drops.
        for (Sprite s : sky) s.alive = false;
        Emulator.set(game, "tick", 1);
    }

    /** Lets a parachutist of the given stage fall from just above the lane at x; the game runs on. */
    private static void drop(int slot, int stage, int x, int y) {
        Sprite s = sky[slot];
        // Frame 0 and waiting false put the sprite straight into its fall. Stage picks what falls:
        // 0 is a passenger, and 4 is the box of thatBox.
        s.frame = 0;
        s.posX = x;
        s.posY = y;
        s.waiting = false;
        s.targetable = true;
        s.stage = (byte) stage;
        s.speed = 3;
        s.alive = true;
        // Unpausing last means the game thread sees the sprite only after all its fields are set.
        game.paused = false;
    }

    /** Lets a bonus symbol of the given type fall just above the lane, over a boat at x 100. */
    private static void dropBonus(int type) {
        Emulator.set(game, "bonusX", 140);
        Emulator.set(game, "bonusY", LANE - 2);
        // The field is a byte, hence the cast. Type 0 gives the large boat with a cap of 5, and
        // type 1 the small boat with a cap of 1.
        Emulator.set(game, "bonusType", (byte) type);
        game.paused = false;
    }

    private static Player player(int i) {
        Player[] players = (Player[]) Emulator.get(game, "players");
        // Returns null while the game holds no player array; j08 clears the array so the next
        // sound builds fresh players.
        return players == null ? null : players[i];
    }

    /** NEW GAME from the menu, leaving a running game first. */
    private static void newGame() {
        // Key -7 leaves a running game for the menu, which then shows CONTINUE as an extra first
        // row.
        if (canvas.mode == 1) canvas.keyPressed(-7);
        // NEW GAME is row optionCount - 5: row 0 of the five-row menu, or row 1 once CONTINUE
        // makes six rows.
        menu.timer = (byte) (menu.optionCount - 5);
        canvas.keyPressed(53);
    }

    private static void dock() {
        // Holds key 4 (code 52) until the boat reaches the dock at x 25, where the stack is
        // unloaded.
        canvas.keyPressed(52);
        Emulator.waitFor("the dock", () -> game.playerX == 25);
        canvas.keyReleased(52);
    }

    private static boolean anyWalker() {
        for (PlayerState w : (PlayerState[]) Emulator.get(game, "walkers")) if (w.active) return true;
        return false;
    }

    @Test
    public void j07KeysMoveTheBoatCatchesScoreAndClearTheLevel() {
        // The class starts on the menu with row 0, NEW GAME, highlighted, so key 5 (code 53)
        // starts play in mode 1.
        canvas.keyPressed(53);
        assertEquals(1, canvas.mode);
        Emulator.waitFor("a parachutist by the pattern", () -> sky[0].alive);
        assertEquals(0, sky[0].stage);
        int y = sky[0].posY;
        // Putting the boat 30 pixels left of the sprite places the sprite over the boat for the
        // catch.
        game.playerX = sky[0].posX - 30;
        Emulator.waitFor("it falls", () -> sky[0].posY > y);
        Emulator.waitFor("the catch", () -> num("stackCount") == 1);

        quiet();
        game.playerX = 100;
        game.paused = false;
        // Key 6 (code 54) pushes right. Velocity keeps the boat gliding after the release until it
        // reaches 0, and the 100 ms check shows it then stays put.
        canvas.keyPressed(54);
        Emulator.waitFor("a push right", () -> game.playerX > 140);
        canvas.keyReleased(54);
        int released = game.playerX;
        Emulator.waitFor("the boat to stop", () -> game.velocity == 0);
        int stopped = game.playerX;
        assertTrue("momentum carries it on", stopped > released);
        pause(100);
        assertEquals(stopped, game.playerX);

        quiet();
        // After the push the boat is past x 140, so this sprite at x 100 falls into the water and
        // lives drop from 50 to 49.
        drop(0, 0, 100, LANE + 5);
        Emulator.waitFor("a miss", () -> num("lives") == 49);

        // Raising the rescue count to the level target lets the docking below end the level.
        Emulator.set(game, "rescuedCount", num("levelTarget"));
        dock();
        // The one stage-0 passenger aboard scores 30 when unloaded and sets a walker going.
        Emulator.waitFor("the score", () -> num("score") == 30);
        assertEquals(0, num("stackCount"));
        assertTrue(anyWalker());
        Emulator.waitFor("the level banner", () -> (Boolean) Emulator.get(game, "levelCleared"));
        assertEquals(1, num("level"));
        assertEquals(75, num("spawnPeriod"));

        quiet();
        game.playerX = 100;
        // Bonus type 0 swaps in the large boat, type 2, with room for five; j09 relies on this
        // boat.
        dropBonus(0);
        Emulator.waitFor("the large boat", () -> num("boatType") == 2);
        assertEquals(5, num("stackCap"));
    }

    @Test
    public void j08SoundAndVibrationFollowTheSettings() {
        List<String> ended = new Vector<>();
        // The listener runs on the player's thread, so the events go into a synchronized Vector.
        // Every event is counted, whatever its kind.
        PlayerListener listener = (player, event, data) -> ended.add(event);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // The DeviceControl stub prints each vibration request as "vibra freq duration", so
        // captured output shows whether a vibration was asked for.
        System.setOut(new PrintStream(out, true));
        try {
            quiet();
            Emulator.set(game, "players", null);
            game.playerX = 100;
            // With the boat at 100 and the sprite at 130 just above the line, this is a catch,
            // which plays through player 0.
            drop(0, 0, 130, LANE - 2);
            Emulator.waitFor("the plop player", () -> player(0) != null);
            player(0).addPlayerListener(listener);
            Emulator.waitFor("plop.wav to play", () -> ended.size() == 1);
            // Pausing holds the game still while the two misses are placed; drop unpauses it
            // again.
            game.paused = true;
            drop(1, 0, 250, LANE + 8);
            drop(2, 0, 250, LANE + 8);
            Emulator.waitFor("the water player", () -> player(1) != null);
            player(1).addPlayerListener(listener);
            Emulator.waitFor("water.wav to play", () -> ended.size() == 2);
            // A miss asked for a vibration with frequency 50 and duration 1000.
            assertTrue(out.toString().contains("vibra 50 1000"));

            out.reset();
            // With both settings at 0, the same catch and miss must create no player and print no
            // vibration line.
            midlet.settings[0] = 0;
            midlet.settings[1] = 0;
            quiet();
            Emulator.set(game, "players", null);
            drop(0, 0, 130, LANE - 2);
            Emulator.waitFor("the catch", () -> !sky[0].alive);
            int lives = num("lives");
            drop(1, 0, 250, LANE + 8);
            Emulator.waitFor("a miss", () -> num("lives") == lives - 1);
            assertNull(player(0));
            assertNull(player(1));
            assertFalse(out.toString().contains("vibra"));
        } finally {
            // Restores the console and both settings even when an assertion fails, for the tests
            // that follow.
            System.setOut(console);
            midlet.settings[0] = 1;
            midlet.settings[1] = 1;
        }
    }

    @Test
    public void j09BackAndHidingPauseAndContinueResumes() {
        // CONTINUE must bring back the same score and lives, and the large boat from j07.
        int score = num("score");
        int lives = num("lives");
        canvas.keyPressed(-7);
        assertEquals(0, canvas.mode);
        assertEquals(6, menu.optionCount);
        assertTrue(game.paused);
        // From the last row, 5, key 8 (code 56) wraps down to row 0, which is CONTINUE.
        menu.timer = 5;
        canvas.keyPressed(56);
        canvas.keyPressed(53);
        assertEquals("CONTINUE", 1, canvas.mode);
        assertFalse(game.paused);
        assertEquals(score, num("score"));
        assertEquals(lives, num("lives"));
        assertEquals(2, num("boatType"));

        Display display = Display.getDisplay(midlet);
        // Showing another displayable hides the canvas, and the game then drops to the menu by
        // itself, paused.
        display.setCurrent(new Form("call"));
        Emulator.waitFor("the hidden canvas to leave the game", () -> canvas.mode == 0);
        display.setCurrent(canvas);
        assertTrue(game.paused);
        assertEquals(6, menu.optionCount);
        // The highlight was left on row 0, so one step down reaches NEW GAME. That resets the
        // score to 0, lives to 50 and the boat to type 1.
        canvas.keyPressed(56);
        canvas.keyPressed(53);
        assertEquals("NEW GAME", 1, canvas.mode);
        assertEquals(0, num("score"));
        assertEquals(50, num("lives"));
        assertEquals(1, num("boatType"));
    }

    @Test
    public void j10GameOverOffersPlayAgainAndMenu() {
        // With zero lives the game ends: gameOver turns true first, and the box takes input only
        // once ended is true.
        Emulator.set(game, "lives", 0);
        Emulator.waitFor("the game-over box", () -> (Boolean) Emulator.get(game, "gameOver"));
        // Key 8 pressed before then must leave the selection alone. The check is skipped if ended
        // is already true.
        if (!game.ended) {
            canvas.keyPressed(56);
            assertEquals("no input before it accepts it", 0, game.menuSelection);
        }
        Emulator.waitFor("input", () -> game.ended);
        // Key 8 moves the selection to MENU (1), and key 2 (code 50) moves it back to PLAY AGAIN
        // (0).
        canvas.keyPressed(56);
        assertEquals(1, game.menuSelection);
        canvas.keyPressed(50);
        assertEquals(0, game.menuSelection);
        canvas.keyPressed(53);
        assertFalse("PLAY AGAIN", game.ended);
        assertEquals(50, num("lives"));
        assertEquals(1, canvas.mode);

        Emulator.set(game, "lives", 0);
        Emulator.waitFor("input", () -> game.ended);
        canvas.keyPressed(56);
        canvas.keyPressed(53);
        // MENU after a game over shows five rows, without CONTINUE.
        assertEquals("MENU", 0, canvas.mode);
        assertEquals(2, menu.state);
        assertEquals("no CONTINUE", 5, menu.optionCount);
    }

    @Test
    public void j12TouchDrivesMenusAndTheGame() {
        // Menu rows lie 35 pixels apart: y 162 is NEW GAME, 197 OPTIONS, 232 HELP and 267 ABOUT,
        // and with six rows y 145 hits CONTINUE. A press highlights its row and sets pressed.
        canvas.pointerPressed(400, 267);
        assertEquals(3, menu.timer);
        assertTrue(menu.pressed);
        canvas.pointerDragged(400, 232);
        assertEquals(2, menu.timer);
        // The highlight follows the drag, and the row under the release is the one that opens.
        canvas.pointerDragged(400, 267);
        canvas.pointerReleased(400, 267);
        assertEquals("ABOUT", 5, menu.state);
        // A tap at 250, 220 returns from ABOUT, and later from OPTIONS, to the menu.
        canvas.pointerPressed(250, 220);
        assertTrue(menu.pressed);
        canvas.pointerReleased(250, 220);
        assertEquals(2, menu.state);

        // A release alone, with no press before it, still opens the row under it.
        canvas.pointerReleased(400, 197);
        assertEquals("OPTIONS", 3, menu.state);
        // This tap turns the second setting off; it is set back to 1 below for the later tests.
        canvas.pointerPressed(300, 290);
        canvas.pointerReleased(300, 290);
        assertEquals(0, midlet.settings[1]);
        canvas.pointerPressed(250, 220);
        canvas.pointerReleased(250, 220);
        assertEquals(2, menu.state);
        midlet.settings[1] = 1;

        canvas.pointerReleased(400, 162);
        assertEquals("NEW GAME", 1, canvas.mode);
        canvas.pointerPressed(150, 100);
        // In the game a drag of 100 pixels moves the boat, here to x 155.
        canvas.pointerDragged(250, 100);
        assertEquals(155, game.playerX);
        canvas.pointerReleased(250, 100);
        // A press in the top-right corner pauses at once. A tap at 250, 220 on the paused game
        // then leaves for the six-row menu.
        canvas.pointerPressed(600, 20);
        assertTrue("the top-right area pauses", game.paused);
        canvas.pointerReleased(600, 20);
        canvas.pointerPressed(250, 220);
        assertTrue(game.pressed);
        canvas.pointerReleased(250, 220);
        assertEquals(0, canvas.mode);
        assertEquals(6, menu.optionCount);

        canvas.pointerReleased(400, 145);
        assertEquals("CONTINUE", 1, canvas.mode);
        Emulator.set(game, "lives", 0);
        Emulator.waitFor("input", () -> game.ended);
        // On the game-over box, y 260 is PLAY AGAIN and y 320 is MENU. Pressing MENU highlights it
        // before the release acts on it.
        canvas.pointerPressed(300, 260);
        canvas.pointerReleased(300, 260);
        assertFalse("PLAY AGAIN", game.ended);
        Emulator.set(game, "lives", 0);
        Emulator.waitFor("input", () -> game.ended);
        canvas.pointerPressed(300, 320);
        assertEquals(1, game.menuSelection);
        canvas.pointerReleased(300, 320);
        assertEquals("MENU", 0, canvas.mode);
    }

    @Test
    public void spriteWakesForTwoFramesThenReportsAndHitsInsideItsBoxOnly() {
        Sprite[] reported = new Sprite[1];
        // The constructor takes the callback that receives the sprite when its fall ends.
        Sprite s = new Sprite(sprite -> reported[0] = sprite);
        s.posX = 50;
        s.posY = 100;
        s.targetable = true;
        // A 20-wide box at 40, 90 covers the sprite's point 50, 100. A box starting at x 50, or
        // spanning y 80 to 100, leaves the point on an edge, which counts as outside.
        assertTrue(s.hitTest(40, 90, 20, 0));
        assertFalse("edges are outside", s.hitTest(50, 90, 20, 0));
        assertFalse("20 high", s.hitTest(40, 80, 20, 0));
        s.targetable = false;
        assertFalse(s.hitTest(40, 90, 20, 0));
        s.alive = true;
        s.waiting = false;
        // With waiting off, the first two wake calls keep the sprite. The third calls back and
        // kills it.
        s.wake(9, 0);
        s.wake(9, 0);
        assertNull(reported[0]);
        s.wake(9, 0);
        assertEquals(s, reported[0]);
        assertFalse(s.alive);
    }

    @Test
    public void thatBoxIsCaughtButSpawnsNoWalkerAndScoresNothing() {
        newGame();
        quiet();
        game.playerX = 100;
        // Stage 4 falls as a box, which the stack stores as type 2.
        drop(0, 4, 115, LANE - 2);
        Emulator.waitFor("the box in the boat", () -> num("stackCount") == 1);
        assertEquals(2, ((byte[]) Emulator.get(game, "stackTypes"))[0]);
        dock();
        Emulator.waitFor("the unload", () -> num("stackCount") == 0);
        // Unloading counts the box as rescued but adds no score and no walker.
        assertEquals(0, num("score"));
        assertEquals(1, num("rescuedCount"));
        assertFalse(anyWalker());
    }

    @Test
    public void thatSmallerCapCostsALifeForEachPassengerLost() {
        newGame();
        quiet();
        game.playerX = 100;
        Emulator.set(game, "stackCount", 3);
        // Three are aboard, with types 0, 1, 0; the unused slots hold -1.
        Emulator.set(game, "stackTypes", new byte[] {0, 1, 0, -1, -1});
        dropBonus(1);
        // The small boat keeps one passenger, and the two that no longer fit cost a life each,
        // taking lives from 50 to 48.
        Emulator.waitFor("the small boat", () -> num("boatType") == 0);
        assertEquals(1, num("stackCap"));
        assertEquals(1, num("stackCount"));
        assertEquals(48, num("lives"));
    }
}
