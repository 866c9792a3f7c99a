import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_3 = 51;
    static GameMain game;
    /** The lines of the last mission popup that startMission closed. */
    static String[] missionPopup;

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

    /** Holds a key down for a number of frames. */
    static void hold(int code, int count) {
        game.keyPressed(code);
        frames(count);
        game.keyReleased(code);
    }

    /** Holds a key down until a condition holds. */
    static void driveUntil(int code, BooleanSupplier condition) {
        game.keyPressed(code);
        waitFor(condition);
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
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frames(0);
        }
    }

    /** Moves the main menu's selection to an entry. */
    static void select(int index) {
        while (game.mainMenuDialog.getSelectedIndex() != index) {
            press(DOWN);
        }
    }

    /** Starts a mission from the main menu and closes its mission popup. */
    static void startMission(int mission) {
        select(0);
        press(SELECT);
        for (int i = 1; i < mission; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor(() -> GameMain.gameState == 14);
        missionPopup = GameMain.popupLines;
        press(RIGHT_SOFT);
        waitFor(() -> GameMain.gameState == 11 && GameMain.scriptState == 5);
    }

    /** Leaves whatever screen the game shows for the main menu, the way a player would. */
    static void toMenu() {
        long end = System.currentTimeMillis() + 20000;
        while (GameMain.gameState != 101) {
            assertTrue("stuck in state " + GameMain.gameState, System.currentTimeMillis() < end);
            switch (GameMain.gameState) {
            case 18:
                while (game.pauseMenu.getSelectedIndex() != 3) {
                    press(DOWN);
                }
                press(SELECT);
                break;
            case 23:
                press(SELECT);
                break;
            case 53:
                press(DOWN);
                press(SELECT);
                break;
            case 11:
            case 14:
            case 50:
            case 51:
            case 52:
            case 102:
            case 103:
            case 104:
                press(RIGHT_SOFT);
                break;
            default:
                frames(1);
                break;
            }
        }
    }

    /** Runs a block with the game paused, so the game thread leaves its state alone. */
    static void paused(Runnable block) {
        press(RIGHT_SOFT);
        waitFor(() -> GameMain.gameState == 18);
        block.run();
        press(RIGHT_SOFT);
        waitFor(() -> GameMain.gameState == 11);
    }

    /** Calls one of GameMain's own methods by name. */
    static Object call(String name, Object... args) {
        try {
            for (Method method : GameMain.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(game, args);
                }
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        throw new AssertionError("no method " + name);
    }

    static Object field(String name) {
        try {
            Field field = GameMain.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Runs one level-script line through the game's interpreter. */
    static void run(String line) {
        call("runCommand", line);
    }

    static boolean bulletOfKind(int kind) {
        for (int i = 0; i < GameMain.maxBullets; i++) {
            if (GameMain.bulletActive[i] && GameMain.bulletKind[i] == kind) {
                return true;
            }
        }
        return false;
    }

    /** Puts the player on a tile through the script commands the missions use. */
    static void place(int tileX, int tileY, String facing) {
        paused(() -> {
            run("0" + tileX + "," + tileY);
            run(">" + facing);
        });
    }

    /** Deals a sprite all its health through the game's damage rule. */
    static void destroy(Sprite sprite) {
        call("applyDamage", sprite, sprite.health);
    }

    static Sprite npc(int slot) {
        return GameMain.npcs[slot];
    }
}
