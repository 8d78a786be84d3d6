/*
 * Drives a started game through claims of all five markers and checks what each claim pays
 * according to that marker's enemyPowerups entry. claim records the entry, the bonus score and the
 * item count before routing the ship, then compares them after the route. The test sums the level
 * 1 payouts, clears the round, finds the 10 pick-up on level 2 and checks slow movement and grid
 * indexing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 11: each claimed filled marker pays out once, by enemyPowerups. */
public class PickupTest {
    static final int L = Canvas.LEFT, R = Canvas.RIGHT, U = Canvas.UP, D = Canvas.DOWN;
    /** The markers' top-left corners: cornerA to cornerD, then the centre. */
    static final int[][] MARKERS = {{11, 11}, {176, 11}, {11, 152}, {176, 152}, {95, 83}};
    /** From the start point, routes that close a small area round each corner marker. */
    static final int[][] CORNER_ROUTES = {
        {L, 5, U, 38, R, 38, U, 5},
        {R, 203, U, 38, L, 170, U, 5},
        {L, 38, U, 146, L, 5},
        {R, 170, U, 146, R, 203},
    };

    GameDriver game;

    /**
     * The array order matches MARKERS and enemyPowerups, so one index picks the same marker in all
     * three.
     */
    Wall marker(int index) {
        return new Wall[] {game.canvas.cornerA, game.canvas.cornerB, game.canvas.cornerC, game.canvas.cornerD,
            game.canvas.centerMarker}[index];
    }

    /** Claims the area round one marker and checks what it paid; returns the pick-up. */
    int claim(int index, int... route) {
        // Read before the route runs, so the asserts compare against the value the marker held
        // when it was claimed.
        int value = ((int[]) game.get("enemyPowerups"))[index];
        int bonus = game.getInt("bonusScore"), items = game.canvas.itemList.size();
        assertTrue(marker(index).filled);
        game.route(route);
        // A claimed marker is no longer filled, so it cannot be claimed again and pay a second
        // time.
        assertFalse("paid out", marker(index).filled);
        // Only 30 adds to bonusScore: 100 plus 25 per level past the first, so 100 on level 1 and
        // 125 on level 2.
        assertEquals(value == 30 ? bonus + 100 + (game.getInt("level") - 1) * 25 : bonus, game.getInt("bonusScore"));
        // A value of 0 adds no item; any other value appends exactly one.
        assertEquals(value == 0 ? items : items + 1, game.canvas.itemList.size());
        if (value != 0) {
            int[] item = (int[]) game.canvas.itemList.lastElement();
            // The item kind is 0 for 20, 1 for 30 and 2 for any other non-zero value, and the item
            // sits at the marker's corner.
            assertEquals("box_t, box_p or box_s", value == 20 ? 0 : value == 30 ? 1 : 2, item[0]);
            assertEquals(MARKERS[index][0], item[1]);
            assertEquals(MARKERS[index][1], item[2]);
        }
        if (value == 20) {
            assertTrue(game.is("freezeActive"));
            int x = game.canvas.enemyMain.x, y = game.canvas.enemyMain.y;
            // The main enemy must keep its position over five frames while the freeze is active.
            game.frames(5);
            assertEquals("frozen", x, game.canvas.enemyMain.x);
            assertEquals(y, game.canvas.enemyMain.y);
        }
        return value;
    }

    @Test
    public void job11MarkersPayOutOnce() {
        game = GameDriver.atMainMenu();
        game.startGame();
        game.pins = new int[][] {{60, 60}, {150, 100}, {60, 120}, {150, 60}};
        int sum = claim(3, CORNER_ROUTES[3]);
        game.route(L, 170, D, 179, L, 104);
        sum += claim(2, CORNER_ROUTES[2]);
        game.route(R, 38, D, 179, R, 104);
        sum += claim(4, L, 86, U, 80, R, 122, D, 179);
        sum += claim(1, R, 170, U, 146, R, 203, U, 38, L, 170, U, 5);
        sum += claim(0, L, 38, D, 38, L, 5);
        // The five level 1 values must sum to 110: three 30s, one 20 and one 0.
        assertEquals("level 1: three bonuses, one freeze, one nothing", 3 * 30 + 20, sum);
        assertEquals(4, game.canvas.itemList.size());
        game.frames(2);
        // Samples each item 5 pixels inside its top-left corner and picks the expected colour by
        // its kind.
        for (Object element : game.canvas.itemList) {
            int[] item = (int[]) element;
            assertEquals("box_t, box_p or box_s drawn", new int[] {0x4080FF, 0xFFD020, 0x30C050}[item[0]],
                    game.pixel(item[1] + 5, item[2] + 5));
        }

        // Level 2 puts the slow pick-up on one corner.
        game.pins = new int[][] {{20, 90}, {150, 100}, {60, 120}, {150, 60}};
        game.route(D, 146, R, 38, D, 179, R, 44, U, 5);
        GameDriver.waitFor("the round-clear screen", () -> game.is("levelClearShown"));
        game.press(GameDriver.SELECT);
        game.waitForPlay();
        game.pins = new int[][] {{60, 60}, {150, 100}, {60, 120}, {150, 60}};
        int corner = 0;
        // Scans for the first marker whose pick-up is 10.
        while (((int[]) game.get("enemyPowerups"))[corner] != 10) {
            corner++;
        }
        claim(corner, CORNER_ROUTES[corner]);
        assertTrue(game.is("slowActive"));
        int x = game.playerX();
        // Corners 0 and 2 sit on the left edge, so the ship is pressed right; the other corners
        // sit on the right, so it is pressed left.
        game.pressAction(corner == 0 || corner == 2 ? R : L);
        assertEquals("two moves a frame", 6, Math.abs(game.playerX() - x));

        // The grid is indexed [y][x], so a wall's width runs along x and its height along y.
        new Wall(60, 130, 3, 1, true, game.canvas);
        assertEquals(3, game.canvas.gridMap[125][57]);
        assertEquals(0, game.canvas.gridMap[127][55]);
    }
}
