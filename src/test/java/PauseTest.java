/*
 * Pauses a running level with the right soft key and tries each pause-menu row: Continue keeps the
 * ship, trail and score, Play Again restarts level 1, Main Menu goes to menu 0, the sound row
 * cycles the level, and Exit destroys the MIDlet. The tests share one static game in name order:
 * job17 starts it and ends at the main menu, job4 starts play again from there, and job7 pauses
 * that game and exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 17: the right soft key pauses; the pause menu's rows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static GameDriver game;

    static void pause() {
        // PAUSE is key code -7, the right soft key; menu type 1 is the pause menu.
        game.press(GameDriver.PAUSE);
        game.waitForMenu(1);
    }

    @Test
    public void job17PauseMenu() {
        game = GameDriver.atMainMenu();
        game.startGame();
        // Enemies held clear of the route up to y 170 and left to x 95, which leaves a trail of
        // two points.
        game.pins = new int[][] {{40, 60}, {40, 60}, {170, 60}, {60, 100}};
        game.route(Canvas.UP, 170, Canvas.LEFT, 95);
        game.pins = null;
        int score = game.score();
        pause();
        assertSame(game.get("pauseMenuItems"), game.get("currentMenuItems"));
        // Ten frames must pass with the ship's x unchanged.
        int x = game.playerX(), y = game.playerY();
        game.frames(10);
        assertEquals("nothing moves while paused", x, game.playerX());
        game.choose(0);
        // Continue resumes where play stopped: same position, drawing state 2, the same trail and
        // the same score.
        assertEquals("Continue", 4, game.getInt("screenState"));
        assertEquals(95, game.playerX());
        assertEquals(170, game.playerY());
        assertEquals(2, game.getInt("gameState"));
        assertEquals(2, game.canvas.trailPoints.size());
        assertEquals(score, game.score());

        pause();
        game.choose(1);
        // Play Again starts level 1 over: the ROUND 1 screen counts down, the ship is back at
        // (104, 179), the trail is empty and the score is 0.
        assertEquals("Play Again", 4, game.getInt("screenState"));
        assertTrue("ROUND 1 / LOADING", game.getInt("levelStartTimer") > 0);
        assertEquals(1, game.getInt("level"));
        assertEquals(104, game.playerX());
        assertEquals(179, game.playerY());
        assertTrue(game.canvas.trailPoints.isEmpty());
        assertEquals(0, game.score());
        game.waitForPlay();

        pause();
        game.choose(3);
        game.waitForMenu(0);
        assertSame(game.get("mainMenuItems"), game.get("currentMenuItems"));
    }

    @Test
    public void job4SoundRowOfThePauseMenu() {
        game.startGame();
        pause();
        // Each pick of the sound row adds one to soundLevel modulo 4.
        int level = GameCanvas.soundLevel;
        game.choose(2);
        assertEquals((level + 1) % 4, GameCanvas.soundLevel);
        game.press(GameDriver.SELECT);
        assertEquals((level + 2) % 4, GameCanvas.soundLevel);
        assertEquals(GameCanvas.soundLevel == 0 ? Player.PREFETCHED : Player.STARTED, GameCanvas.midiPlayers[0].getState());
        game.choose(0);
        // Back in play the music player is PREFETCHED, not playing, whatever the level.
        assertEquals("music stops in play", Player.PREFETCHED, GameCanvas.midiPlayers[0].getState());
    }

    @Test
    public void job7ExitFromThePauseMenu() {
        pause();
        // Row 4 of the pause menu is Exit.
        game.choose(4);
        GameDriver.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(game.midlet) == null);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }
}
