import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the host does, and plays the running
 * game through its key handlers. Results are read from the game's own fields.
 */
final class GameDriver {
    static final int SELECT = -6;
    static final int PAUSE = -7;

    final Volfied midlet;
    final GameCanvas canvas;

    /** Where each enemy is put back before every step; none when null. */
    int[][] pins;

    private GameDriver(Volfied midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static GameDriver start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclassloader", "system", "Volfied"});
        final MIDlet[] midlet = new MIDlet[1];
        waitFor("the MIDlet to show its canvas", () -> {
            midlet[0] = MIDletBridge.getCurrentMIDlet();
            return midlet[0] != null && Display.getDisplay(midlet[0]).getCurrent() instanceof GameCanvas;
        });
        return new GameDriver((Volfied) midlet[0], (GameCanvas) Display.getDisplay(midlet[0]).getCurrent());
    }

    /** Starts the MIDlet and waits for the main menu after the logos. */
    static GameDriver atMainMenu() {
        GameDriver game = start();
        game.waitForMenu(0);
        return game;
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(5);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object get(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) {
        return (Boolean) get(name);
    }

    long frame() {
        return ((Long) get("frameCounter")).longValue();
    }

    /** Waits until the host's event queue has handled all that was queued before. */
    void sync() {
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        waitFor("the event queue", () -> done.getCount() == 0);
    }

    /** Waits until the game thread has asked for n more frames and they are painted. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            long now = frame();
            waitFor("a frame", () -> frame() != now);
        }
        sync();
    }

    /** Presses and releases a key through the host's event queue, as its keypad does. */
    void tap(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /** One press of a key, seen by one frame, then released. */
    void press(int keyCode) {
        tap(keyCode);
        sync();
        frames(2);
    }

    void pressAction(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    void waitForMenu(int type) {
        waitFor("menu " + type, () -> getInt("screenState") == 0 && getInt("menuType") == type);
        frames(2);
    }

    /** Moves the menu selection to row and selects it. */
    void choose(int row) {
        for (int i = 0; i < 5 && getInt("menuSelection") != row; i++) {
            pressAction(Canvas.DOWN);
        }
        assertEquals("menu row", row, getInt("menuSelection"));
        press(SELECT);
    }

    /** From the main menu: Start Game, then waits for the end of ROUND 1 / LOADING. */
    void startGame() {
        choose(0);
        waitFor("the playfield", () -> getInt("screenState") == 4 && getInt("levelStartTimer") == 0);
    }

    void waitForPlay() {
        waitFor("the playfield", () -> getInt("levelStartTimer") == 0);
    }

    int playerX() {
        return getInt("playerX");
    }

    int playerY() {
        return getInt("playerY");
    }

    /**
     * Steps the ship once with a game action and returns once it moved, or false when three
     * frames passed without a move.
     */
    boolean step(int gameAction) {
        if (pins != null) {
            pin(pins);
        }
        int x = playerX(), y = playerY();
        tap(canvas.getKeyCode(gameAction));
        sync();
        for (int seen = 0; seen < 3; seen++) {
            frames(1);
            if (x != playerX() || y != playerY()) {
                return true;
            }
        }
        return false;
    }

    Enemy[] enemies() {
        return new Enemy[] {canvas.enemyMain, canvas.enemySmallA, canvas.enemySmallB, canvas.enemySmallC};
    }

    /** Places each enemy at {x, y}, in the order main, A, B, C; null leaves one be. */
    void pin(int[]... places) {
        Enemy[] enemies = enemies();
        for (int i = 0; i < places.length; i++) {
            if (places[i] != null) {
                enemies[i].x = places[i][0];
                enemies[i].y = places[i][1];
            }
        }
    }

    /** The RGB of a pixel of the last painted frame. */
    int pixel(int x, int y) {
        try {
            Field context = Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            int[] rgb = new int[1];
            ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
                    .getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xffffff;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Steps until the ship stands on x (LEFT or RIGHT) or y (UP or DOWN). */
    void walkTo(int gameAction, int target) {
        boolean horizontal = gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT;
        while ((horizontal ? playerX() : playerY()) != target) {
            if (!step(gameAction)) {
                throw new AssertionError("step refused at " + playerX() + "," + playerY());
            }
        }
    }

    /** Walks a route of (game action, target) pairs, then lets the game finish the frame. */
    void route(int... moves) {
        for (int i = 0; i < moves.length; i += 2) {
            walkTo(moves[i], moves[i + 1]);
        }
        frames(2);
    }

    /** The game's cell value under a screen point. */
    int cell(int x, int y) {
        return canvas.gridMap[y - 5][x - 5];
    }

    int score() {
        return getInt("savedScore") + getInt("levelScore") + getInt("bonusScore");
    }
}
