import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, in-process and without a window, and drives it through
 * its key handlers. Surefire gives each test class a JVM of its own, so each class starts the
 * game once, at the main menu.
 */
public abstract class GameTest
{
    static GameMain game;

    @BeforeClass
    public static void startGame() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Platform" });
        game = Platform.instance.game;
        waitFor(() -> GameMain.gameState == 101);
    }

    /** Presses and releases a key once the game thread has taken it. */
    static void press(int code) {
        game.keyPressed(code);
        waitFor(() -> !GameMain.keyPending);
        frames(1);
        game.keyReleased(code);
    }

    static void frames(int count) {
        try {
            Thread.sleep(count * GameMain.frameDelay + 20);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frames(0);
        }
    }
}
