/*
 * Checks that choosing the first main menu entry shows the loading screen during round 1's start
 * timer, then a playfield with its background, border, markers, ship, life icons, three lives and
 * every enemy drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: Start Game shows ROUND 1 / LOADING, then the playfield of round 1. */
public class StartGameTest {
    @Test
    public void job8StartGame() {
        GameDriver game = GameDriver.atMainMenu();
        game.choose(0);
        // A timer strictly between 0 and 38 means the loading screen is up but has not yet
        // finished.
        GameDriver.waitFor("the loading screen", () -> game.getInt("levelStartTimer") > 0 && game.getInt("levelStartTimer") < 38);
        assertEquals(0x595556, game.pixel(2, 2));
        assertEquals(1, game.getInt("level"));
        game.waitForPlay();
        // Two frames let the playfield draw before its pixels are sampled.
        game.frames(2);
        assertEquals("background", 0x3B3738, game.pixel(2, 2));
        assertEquals("level1.png over the open area", 0x3A306A, game.pixel(140, 140));
        assertEquals("border", 0xFFFF00, game.pixel(60, 5));
        assertEquals("cornerA marker", 0x101010, game.pixel(20, 20));
        assertEquals("centre marker", 0xC01010, game.pixel(105, 93));
        assertEquals("ship", 0x20D0FF, game.pixel(104, 179));
        assertEquals("HUD ship icons, one per life", 0x20D0FF, game.pixel(116, 188));
        assertEquals(3, game.getInt("lives"));
        // The play area starts as a four-point boundary, and the path holds only the ship's start
        // point.
        assertEquals(4, game.canvas.boundaryPoints.size());
        assertEquals(1, game.canvas.pathPoints.size());
        for (Enemy enemy : game.enemies()) {
            // The main enemy is checked against one colour and every other enemy against the
            // second.
            assertEquals("monster1.png or monster1_k.png", enemy == game.canvas.enemyMain ? 0xE020C2 : 0xFF903E,
                    game.pixel(enemy.x, enemy.y));
        }
        assertTrue(game.canvas.enemySmallA.alive && game.canvas.enemySmallB.alive && game.canvas.enemySmallC.alive);
    }
}
