import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13 and 14: an enemy or a spark that reaches the drawing ship costs a life; three end the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeTest {
    static GameDriver game;

    /** Draws upward from the bottom middle into the main enemy until a life is lost. */
    static void runIntoMainEnemy(int lives) {
        game.pins = new int[][] {{104, 130}, {40, 60}, {170, 60}, {60, 100}};
        for (int i = 0; i < 30 && game.getInt("lives") == lives; i++) {
            game.step(Canvas.UP);
        }
        game.pins = null;
    }

    static void assertTrailErased() {
        assertEquals(1, game.getInt("gameState"));
        assertTrue(game.canvas.trailPoints.isEmpty());
        assertEquals("back where it left the border", 104, game.playerX());
        assertEquals(179, game.playerY());
        for (short[] row : game.canvas.gridMap) {
            for (short cell : row) {
                assertTrue(cell != 4);
            }
        }
    }

    @Test
    public void job13EnemyHitWhileDrawing() {
        game = GameDriver.atMainMenu();
        game.startGame();
        runIntoMainEnemy(3);
        assertEquals(2, game.getInt("lives"));
        assertTrailErased();
    }

    @Test
    public void job13SparkCatchesTheShip() {
        game.pins = new int[][] {{40, 60}, {40, 60}, {170, 60}, {60, 100}};
        game.route(Canvas.UP, 110);
        game.pins = null;
        // Over the trail, well behind the ship: its first step touches the trail.
        game.pin(new int[] {104, 160});
        GameDriver.waitFor("a spark", () -> game.canvas.sparkActive);
        GameDriver.waitFor("the spark to reach the ship", () -> game.getInt("lives") == 1);
        assertTrailErased();
    }

    @Test
    public void job14GameOver() {
        runIntoMainEnemy(1);
        assertTrue(game.is("gameOver"));
        assertEquals(0, game.getInt("lives"));
        GameDriver.waitFor("GAME OVER", () -> game.getInt("gameOverTimer") < 70);
        boolean shown = false;
        for (int y = 85; y < 105 && !shown; y++) {
            for (int x = 60; x < 150 && !shown; x++) {
                shown = game.pixel(x, y) == 0xEABA00;
            }
        }
        assertTrue(shown);
        assertTrue("100 frames of GAME OVER", game.getInt("screenState") == 4);
        game.waitForMenu(0);
        assertTrue(!game.is("gameOver"));
    }
}
