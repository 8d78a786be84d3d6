/*
 * Drives the ship on level 1 one step at a time and checks border walking, the start of a trail
 * and the moves the trail forbids. Pins hold every enemy at fixed points before each step, and
 * trailPoints must list the trail's start and each of its turns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: the ship walks the border in 3-pixel steps and draws a trail over the open area. */
public class MoveTest {
    @Test
    public void job9MoveAndDraw() {
        GameDriver game = GameDriver.atMainMenu();
        game.startGame();
        game.pins = new int[][] {{40, 40}, {40, 60}, {170, 60}, {60, 60}};
        // The ship starts on the bottom border at y 179, so DOWN cannot move it.
        assertFalse("no step off the bottom edge", game.step(Canvas.DOWN));
        assertTrue(game.step(Canvas.LEFT));
        assertEquals(101, game.playerX());
        assertEquals(1, game.getInt("gameState"));
        game.step(Canvas.RIGHT);

        // The first step up from y 179 enters drawing state 2 and marks y 176 to 178 as trail (4),
        // while 179 stays border (1).
        game.step(Canvas.UP);
        assertEquals(2, game.getInt("gameState"));
        assertEquals(176, game.playerY());
        for (int y = 176; y <= 178; y++) {
            assertEquals("trail cell", 4, game.cell(104, y));
        }
        assertEquals(1, game.cell(104, 179));
        assertFalse("no reversing", game.step(Canvas.DOWN));
        game.route(Canvas.UP, 170, Canvas.LEFT, 98, Canvas.DOWN, 176);
        assertTrue(game.step(Canvas.RIGHT));
        // From x 101 the next step right would land on the trail at x 104, so it is refused.
        assertFalse("no crossing the trail", game.step(Canvas.RIGHT));
        assertEquals(101, game.playerX());
        // The start point and three turns; the ship's current spot is not listed.
        int[][] bends = {{104, 178}, {104, 170}, {98, 170}, {98, 176}};
        assertEquals(bends.length, game.canvas.trailPoints.size());
        for (int i = 0; i < bends.length; i++) {
            int[] point = (int[]) game.canvas.trailPoints.elementAt(i);
            assertEquals(bends[i][0], point[0]);
            assertEquals(bends[i][1], point[1]);
        }
    }
}
