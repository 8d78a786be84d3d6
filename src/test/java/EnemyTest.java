/*
 * Checks enemy motion on level 1 by pinning enemies and waiting for frames through GameDriver,
 * reading x, y and alive directly and the board through cell. The three tests share one static
 * game in name order: the first starts it, the second claims a corner with the ship, and the third
 * goes on with the ship where that route left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 12: the enemies bounce about the open area; a small one whose cell is claimed dies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
    static GameDriver game;

    /** True when the enemy's box, half sizes from its centre, covers open cells only. */
    static boolean onOpenCells(Enemy enemy, int halfWidth, int halfHeight, int width, int height) {
        for (int y = enemy.y - halfHeight; y < enemy.y - halfHeight + height; y++) {
            for (int x = enemy.x - halfWidth; x < enemy.x - halfWidth + width; x++) {
                if (game.cell(x, y) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void job12EnemiesBounceInTheOpenArea() {
        game = GameDriver.atMainMenu();
        game.startGame();
        Enemy[] enemies = game.enemies();
        int[] startX = new int[4], startY = new int[4];
        for (int i = 0; i < 4; i++) {
            startX[i] = enemies[i].x;
            startY[i] = enemies[i].y;
        }
        // Next to the bottom border, so it bounces off it whichever way it heads.
        game.pin(null, null, null, new int[] {150, 174});
        // Every frame, each box must stay on open cells: the main enemy's is 16 by 12, each small
        // one's 12 by 10.
        for (int frame = 0; frame < 120; frame++) {
            game.frames(1);
            assertTrue(onOpenCells(game.canvas.enemyMain, 8, 6, 16, 12));
            for (int i = 1; i < 4; i++) {
                assertTrue(onOpenCells(enemies[i], 6, 5, 12, 10));
            }
            // C was pinned at y 174, so it may only move up from there, never further down.
            assertTrue(game.canvas.enemySmallC.y <= 174);
        }
        // Below 171 means C rose at least four pixels from 174.
        assertTrue("it bounced back up", game.canvas.enemySmallC.y < 171);
        for (int i = 0; i < 4; i++) {
            assertTrue("enemy " + i + " moved", enemies[i].x != startX[i] || enemies[i].y != startY[i]);
        }
    }

    @Test
    public void smallEnemyInAClaimedAreaDiesAndPays200() {
        // A at (74, 150) lies in the rectangle x 44 to 104, y 110 to 179 that this route closes;
        // the main enemy at (60, 60) stays on the open side.
        game.pins = new int[][] {{60, 60}, {74, 150}, {150, 60}, {170, 120}};
        int bonus = game.getInt("bonusScore");
        game.route(Canvas.LEFT, 44, Canvas.UP, 110, Canvas.RIGHT, 104, Canvas.DOWN, 179);
        game.pins = null;
        assertEquals(2, game.cell(74, 150));
        assertFalse(game.canvas.enemySmallA.alive);
        assertTrue(game.canvas.enemySmallB.alive && game.canvas.enemySmallC.alive);
        // The kill adds exactly 200 to bonusScore.
        assertEquals(bonus + 200, game.getInt("bonusScore"));
        // Two frames let the board repaint, so the pixel under A's old centre shows the level
        // image.
        game.frames(2);
        assertEquals("no longer drawn: level1_res.png shows", 0x749070, game.pixel(74, 150));
    }

    @Test
    public void smallEnemyTurnsTowardTheShip() {
        // B turns every 110 moves, two a frame; held in the open, it bounces off nothing.
        for (int frame = 0; frame < 60; frame++) {
            // Pinning B at (150, 60) each frame keeps it in the open; 61 frames at two moves each
            // make 122 moves, past the 110th, where it turns toward the ship.
            game.pin(null, null, new int[] {150, 60});
            game.frames(1);
        }
        game.pin(null, null, new int[] {150, 60});
        game.frames(1);
        assertTrue("heads left, to the ship at x 104", game.canvas.enemySmallB.x < 150);
        assertTrue("heads down, to the ship at y 179", game.canvas.enemySmallB.y > 60);
    }
}
