import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Starts MPMidlet headless in this JVM, once, as MicroEmulator starts it, and waits on its threads. */
final class Emulator {
    static MPMidlet start() {
        // Record stores live only in memory, so a store written by one test class is seen by later
        // ones in the same JVM. The system class loader loads the MIDlet's classes, so the cast
        // below holds.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240", "MPMidlet"});
        return (MPMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and skips the logo and the splash with a key each. */
    static MPMidlet startToMenu() {
        MPMidlet midlet = start();
        waitFor("the menu controller", () -> midlet.canvas.menu != null);
        // The first key leaves the logo.
        midlet.canvas.keyPressed(53);
        assertEquals(1, midlet.canvas.menu.state);
        // A key in the splash's first ticks is ignored, so wait until its timer passes 5.
        waitFor("six splash ticks", () -> midlet.canvas.menu.timer > 5);
        midlet.canvas.keyPressed(53);
        assertEquals(2, midlet.canvas.menu.state);
        return midlet;
    }

    /**
     * Polls every 5 ms from the test thread while the game threads change the state, and fails the
     * test after 10 seconds.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Reads a private field of the game, as a test may to reach a state sooner. */
    static Object get(Object target, String name) {
        try {
            // getDeclaredField sees only fields of the target's own class, not inherited ones; a
            // wrong name fails the test.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
