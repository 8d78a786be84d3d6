import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 7, in the order a player meets them, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameDriver game;

    @Test
    public void job1Start() {
        game = GameDriver.start();
        assertEquals("rul", game.get("recordPrefix"));
        // Twenty frames in 700 to 2500 ms means each frame takes roughly 35 to 125 ms.
        long begin = System.currentTimeMillis();
        game.frames(20);
        long took = System.currentTimeMillis() - begin;
        assertTrue("20 frames took " + took + " ms", took > 700 && took < 2500);
    }

    @Test
    public void job2Logos() {
        List<Integer> shown = new ArrayList<>();
        // While screenState is 2, records each centre colour that differs from 0xF37421 and from
        // the last one recorded; the corner must read 0xF37421 whenever a logo shows.
        while (game.getInt("screenState") == 2) {
            int center = game.pixel(104, 104);
            if (center != 0xF37421 && (shown.isEmpty() || shown.get(shown.size() - 1) != center)) {
                assertEquals(0xF37421, game.pixel(2, 2));
                shown.add(center);
            }
        }
        assertEquals("akiza, hdlogo, sylklogo", "[8396832, 2121760, 2105472]", shown.toString());
        game.waitForMenu(0);
    }

    @Test
    public void job3MainMenu() {
        // A point 3 pixels in from the left and bottom of the menu box, sampled before and after
        // the overlay hides.
        int boxX = game.getInt("menuX") + 3, boxY = game.getInt("menuY") + game.getInt("menuHeight") - 3;
        // UP on the first row wraps to the last row, 4, and scrolls the list so row 1 is the first
        // shown.
        game.pressAction(Canvas.UP);
        assertEquals(4, game.getInt("menuSelection"));
        assertEquals(1, game.getInt("firstVisibleItem"));
        // DOWN on the last row wraps to row 0 and scrolls back to the top.
        game.pressAction(Canvas.DOWN);
        assertEquals(0, game.getInt("menuSelection"));
        assertEquals(0, game.getInt("firstVisibleItem"));
        for (int row = 1; row <= 4; row++) {
            game.pressAction(Canvas.DOWN);
        }
        assertEquals(1, game.getInt("firstVisibleItem"));
        // The overlay colour shows right after a key press, gives way to 0x307090 after a while
        // without keys, and comes back on the next press.
        assertEquals("trans.png over the splash", 0x202850, game.pixel(boxX, boxY));
        GameDriver.waitFor("the overlay to hide", () -> game.pixel(boxX, boxY) == 0x307090);
        game.pressAction(Canvas.DOWN);
        assertEquals(0x202850, game.pixel(boxX, boxY));
    }

    @Test
    public void job4Sound() throws Exception {
        // The state of midiPlayers[0] shows whether the menu music plays.
        Player music = GameCanvas.midiPlayers[0];
        assertEquals("first run saves high", 3, savedSound());
        assertEquals(Player.STARTED, music.getState());
        // Each choose(1) adds one to soundLevel modulo 4, so the saved 3 becomes 0, then 1, 2, 3;
        // level 0 leaves the player PREFETCHED, the others STARTED.
        int[] levels = {0, 1, 2, 3};
        for (int level : levels) {
            game.choose(1);
            assertEquals(level, GameCanvas.soundLevel);
            assertEquals(level, savedSound());
            assertEquals(level == 0 ? Player.PREFETCHED : Player.STARTED, music.getState());
        }
        // Where the device can make no player, the slot stays empty and the menu runs silent.
        GameCanvas.midiPlayers[0] = null;
        // Writes level 2 straight into record 1 of rul_db, then goes through About and back so
        // showMenu loads it again.
        RecordStore db = RecordStore.openRecordStore("rul_db", false);
        db.setRecord(1, new byte[] {2, 0, 0, 0}, 0, 4);
        db.closeRecordStore();
        game.choose(3);
        game.press(GameDriver.SELECT);
        game.waitForMenu(0);
        assertEquals("read back by showMenu", 2, GameCanvas.soundLevel);
        // Puts the player back so later tests have music.
        GameCanvas.midiPlayers[0] = music;
    }

    private static int savedSound() throws Exception {
        // The rul_keys record holds the name ses followed by four bytes; the first of those is the
        // id of the rul_db record whose first byte is the sound level.
        RecordStore keys = RecordStore.openRecordStore("rul_keys", false);
        byte[] key = keys.getRecord(1);
        keys.closeRecordStore();
        assertEquals("ses", new String(key, 0, key.length - 4));
        RecordStore db = RecordStore.openRecordStore("rul_db", false);
        byte[] value = db.getRecord(key[key.length - 4]);
        db.closeRecordStore();
        return value[0];
    }

    @Test
    public void job5Language() {
        // Both arrays are read before the press yet hold Turkish labels after it, so the game
        // rewrites the same arrays in place.
        String[] main = (String[]) game.get("mainMenuItems");
        String[] pause = (String[]) game.get("pauseMenuItems");
        game.choose(2);
        assertEquals(1, game.getInt("languageIndex"));
        assertArrayEquals(new String[] {"Yeni Oyun", "Ses", "Dil", "Hakk\u0131nda", "\u00c7\u0131k\u0131\u015f"}, main);
        assertArrayEquals(new String[] {"Oyuna Devam", "Tekrar Oyna", "Ses", "Ana Menu", "\u00c7\u0131k\u0131\u015f"}, pause);
        // Four more presses take languageIndex from 1 through 2, 3 and 4 back to 0.
        for (int i = 0; i < 4; i++) {
            game.press(GameDriver.SELECT);
        }
        assertEquals("five languages, then English again", 0, game.getInt("languageIndex"));
        assertEquals("Start Game", main[0]);
    }

    @Test
    public void job6About() {
        game.choose(3);
        // screenState 1 is the info screen, showing the creditsTexts array itself as infoLines.
        assertEquals(1, game.getInt("screenState"));
        assertSame(GameCanvas.creditsTexts, game.get("infoLines"));
        game.frames(1);
        assertTrue("the title is drawn", whiteIn(5, 18));
        // RIGHT turns to page 1; a second RIGHT stays there, as the credits fill two pages.
        game.pressAction(Canvas.RIGHT);
        assertEquals(1, game.getInt("infoScroll"));
        game.pressAction(Canvas.RIGHT);
        assertEquals("two pages of 16 lines", 1, game.getInt("infoScroll"));
        game.pressAction(Canvas.LEFT);
        assertEquals(0, game.getInt("infoScroll"));
        game.pressAction(Canvas.FIRE);
        game.waitForMenu(0);
    }

    /**
     * Looks for a white pixel in rows top to bottom - 1, across x 60 to 149.
     */
    private static boolean whiteIn(int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 60; x < 150; x++) {
                if (game.pixel(x, y) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void job7Exit() {
        // Row 4 is Exit; the MIDlet's context turns null once it is destroyed.
        game.choose(4);
        GameDriver.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(game.midlet) == null);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }
}
