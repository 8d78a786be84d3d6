/*
 * Plays level 1 through GameDriver and checks what closing a trail does: the open area left in
 * pathPoints, the new border in boundaryPoints, the cell values, percentClaimed and levelScore.
 * Both tests share one static game and run in name order, so job10Claim starts the MIDlet and the
 * game, and the second test goes on from where the ship stopped. Enemies are pinned before every
 * step, so which side holds the main enemy is fixed in advance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: closing a trail claims the side without the main enemy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClaimTest {
    static GameDriver game;

    /**
     * Turns each int[] of the Vector into text, so a whole list can be compared as one string.
     */
    static List<String> points(Vector vector) {
        List<String> list = new ArrayList<>();
        for (Object element : vector) {
            list.add(Arrays.toString((int[]) element));
        }
        return list;
    }

    /**
     * Sums width times height, elements 2 and 3, of each rectangle; for the first test, 197*104 +
     * 98*69 = 27250.
     */
    static int area(Vector rectangles) {
        int area = 0;
        for (Object element : rectangles) {
            int[] rectangle = (int[]) element;
            area += rectangle[2] * rectangle[3];
        }
        return area;
    }

    @Test
    public void job10Claim() {
        game = GameDriver.atMainMenu();
        game.startGame();
        game.pins = new int[][] {{60, 60}, {40, 60}, {170, 60}, {60, 140}};
        // From the start at (104, 179) up to y 110, then right to the border at x 203, which
        // closes the trail.
        game.route(Canvas.UP, 110, Canvas.RIGHT, 203);
        assertEquals("[[6, 6, 197, 104], [6, 110, 98, 69]]", points(game.canvas.pathPoints).toString());
        assertEquals("[[104, 110], [203, 110], [203, 5], [5, 5], [5, 179], [104, 179]]",
                points(game.canvas.boundaryPoints).toString());
        assertEquals("the trail is border now", 1, game.cell(104, 140));
        assertEquals("claimed", 2, game.cell(150, 150));
        assertEquals(0, game.cell(60, 60));
        // 34825 - 27250 = 7575 claimed; 7575*100/34825 is 21 by integer division, and levelScore
        // is 7575/46 = 164.
        int claimed = 34825 - area(game.canvas.pathPoints);
        assertEquals(claimed * 100 / 34825, game.getInt("percentClaimed"));
        assertEquals(21, game.getInt("percentClaimed"));
        assertEquals(claimed / 46, game.getInt("levelScore"));
        assertTrue(game.canvas.trailPoints.isEmpty());
        assertEquals(1, game.getInt("gameState"));
    }

    @Test
    public void sideWithTheMainEnemyStaysOpenEvenWhenSmall() {
        // The main enemy at (170, 80) lies inside the small rectangle the next route closes, so
        // the large side is claimed instead.
        game.pins = new int[][] {{170, 80}, {40, 60}, {170, 60}, {60, 100}};
        game.route(Canvas.UP, 50, Canvas.LEFT, 140, Canvas.DOWN, 110);
        assertEquals("[[141, 51, 62, 59]]", points(game.canvas.pathPoints).toString());
        assertEquals("[[140, 50], [140, 110], [203, 110], [203, 50]]", points(game.canvas.boundaryPoints).toString());
        assertEquals(2, game.cell(60, 60));
        assertEquals(89, game.getInt("percentClaimed"));
    }
}
