import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 15 and 16: 80% wins a round, the next level loads, and level 5 ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
    /** Which markers each level fills: cornerA to cornerD, then the centre. */
    static final String[] LAYOUTS = {"TTTTT", "TTTTF", "TFFTT", "TFFTF", "FFFFT"};

    static GameDriver game;

    /**
     * Builds the T/F string from cornerA to cornerD, then centerMarker, in the order LAYOUTS uses.
     */
    static String layout() {
        String layout = "";
        for (Wall wall : new Wall[] {game.canvas.cornerA, game.canvas.cornerB, game.canvas.cornerC,
                game.canvas.cornerD, game.canvas.centerMarker}) {
            layout += wall.filled ? "T" : "F";
        }
        return layout;
    }

    /** Claims all but a strip at the left edge, where the main enemy is kept. */
    static void winRound() {
        // The main enemy at (25, 90), left of x 44, keeps the strip left of the route open; the
        // small enemies at x 70 and 150 fall in the claimed side.
        game.pins = new int[][] {{25, 90}, {150, 60}, {150, 120}, {70, 140}};
        game.route(Canvas.LEFT, 44, Canvas.UP, 5);
        game.pins = null;
        assertTrue(game.getInt("percentClaimed") >= 80);
        assertTrue(game.is("roundWon"));
    }

    @Test
    public void job15RoundWonNextLevel() {
        game = GameDriver.atMainMenu();
        // Two presses on the Language row move the language on twice; job16 expects the French
        // ending text for the resulting index.
        game.choose(2);
        game.press(GameDriver.SELECT);
        game.startGame();
        winRound();
        // Measures the delay from the winning move until levelClearShown; it must fall between 2
        // and 6 seconds.
        long won = System.currentTimeMillis();
        GameDriver.waitFor("the round-clear screen", () -> game.is("levelClearShown"));
        long took = System.currentTimeMillis() - won;
        assertTrue("about 3 s, took " + took, took > 2000 && took < 6000);
        game.frames(2);
        assertEquals("level1_res.png", 0x749070, game.pixel(100, 100));
        int score = game.score();
        assertTrue(score > 0);
        game.press(GameDriver.SELECT);
        assertEquals(2, game.getInt("level"));
        game.waitForPlay();
        // The score carries over, while percentClaimed restarts at 0 and lives at 3.
        assertEquals("score kept", score, game.score());
        assertEquals(LAYOUTS[1], layout());
        assertEquals(0, game.getInt("percentClaimed"));
        assertEquals(3, game.getInt("lives"));
        game.frames(2);
        assertEquals("level2.png", 0x443074, game.pixel(140, 140));
    }

    @Test
    public void job16Ending() {
        for (int level = 2; level <= 5; level++) {
            assertEquals(LAYOUTS[level - 1], layout());
            winRound();
            GameDriver.waitFor("the round-clear screen", () -> game.is("levelClearShown"));
            game.frames(2);
            // Red rises by 20 per level: level 2 gives 0x60 + 40 = 0x88, so 0x889070.
            assertEquals("level" + level + "_res.png", (0x60 + 20 * level) << 16 | 0x9070, game.pixel(100, 100));
            game.press(GameDriver.SELECT);
            // After level 5 no next level loads, so there is no play to wait for.
            if (level < 5) {
                assertEquals(level + 1, game.getInt("level"));
                game.waitForPlay();
            }
        }
        assertTrue(game.is("gameComplete"));
        game.frames(2);
        assertEquals("final.png", 0x905090, game.pixel(100, 60));
        // endingTexts holds one String[] per language, picked by languageIndex.
        String[] text = (String[]) game.canvas.endingTexts.elementAt(game.getInt("languageIndex"));
        assertEquals("French", "H\u00e9!.. Thats il!.. Vous beated", text[0]);
        boolean drawn = false;
        // Scans row 134 from x 18 to 99 for a white pixel of the ending text.
        for (int x = 18; x < 100 && !drawn; x++) {
            drawn = game.pixel(x, 134) == 0xFFFFFF;
        }
        assertTrue("the ending text is drawn", drawn);
        // FIRE leaves the ending screen for the main menu.
        game.pressAction(Canvas.FIRE);
        game.waitForMenu(0);
    }
}
