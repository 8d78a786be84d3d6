/*
 * Runs a full-screen MIDP area-claiming game on a 208-pixel board. A background thread repaints
 * about every 50 ms, and paint dispatches on screenState to the logos, the menus, the info pages
 * or a game frame. In a game frame, handleInput turns held keys into a pending direction, and
 * movePlayer slides the ship along the wall or lays a trail through open cells of gridMap. When
 * the trail reaches the wall, closeArea traces both sides with fillRegion, claims the side without
 * the main enemy and recomputes score and percentage. Key events leave bits in static fields that
 * each paint reads, settings persist in a record store by key name, and some images come from a
 * packed archive read by readResource.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All game logic runs inside paint; the run loop only requests repaints, so one paint call both
 * updates a frame and draws it.
 */
public final class GameCanvas extends Canvas implements Runnable, Fonts{

    /**
     * Ship position in screen pixels; the board spans x 5..203 and y 5..179. Every move keeps
     * playerX - 5 and playerY - 5 at multiples of 3, since the start is grid cell [174][99] and
     * moves are 3 pixels or 1 + 2, so the ship lands exactly on the frame lines at grid columns 0
     * and 198 and rows 0 and 174.
     */
    private int       playerX;
    
    private int       playerY;

    /**
     * Ship position as gridMap indexes, column gridX and row gridY, always playerX - 5 and playerY
     * - 5; every move changes both pairs together.
     */
    private int              gridX;

    private int              gridY;

    /**
     * Where the ship left the wall to start the current trail; loseLife puts the ship back here.
     */
    private int              lastPlayerX;
    
    private int              lastPlayerY;

    /**
     * Selects the entry of every per-language table and of endingTexts; the language item of the
     * main menu cycles it.
     */
    private int              languageIndex;

    /**
     * 1 while the ship runs along the wall, 2 while it lays a trail through open cells. movePlayer
     * switches to 2 on leaving the wall; a closed area or a lost life sets 1 again. handleInput
     * and movePlayer branch on this value.
     */
    private int              gameState;

    /**
     * Direction requested for this frame: 0 left, 1 right, 2 up, 3 down, -1 none. handleInput sets
     * it from the keys, and movePlayer consumes it and sets -1, so the ship only moves on frames
     * where a direction key is held.
     */
    private int              pendingDirection;

    /**
     * Direction of the trail's current segment. handleInput refuses its opposite and adds a bend
     * to trailPoints when a different direction starts; -5 matches no direction, so after a reset
     * no key is refused.
     */
    private int              lastDirection;

    /**
     * Direction of the move that brought the trail onto the wall; closeArea hands it to fillRegion
     * as the first direction in which to walk the wall.
     */
    private int              wallSide;

    /**
     * Board cells, 175 rows by 199 columns, indexed [y - 5][x - 5]. This class writes 0 for open
     * cells, 1 for wall, 2 for claimed cells, 4 for trail cells, and 5 or 6 as temporary marks
     * while closeArea walks the wall; 3 is only read, as a cell the ship may not head for.
     */
    public short[][]       gridMap;

    /**
     * Which screen paint draws: 0 menu, 1 info pages, 2 logos, 4 game; any other value draws
     * nothing.
     */
    private int       screenState;

    /**
     * Current round, 1 to 5; drawRoundClear raising it to 6 ends the game with the ending screen
     * instead of loading a round.
     */
    private int              level;

    /**
     * Score banked from won rounds; the HUD shows savedScore + levelScore + bonusScore.
     */
    private int              savedScore;

    /**
     * Lives left in this round; loadLevel sets 3 for every round, and reaching 0 in loseLife
     * starts the game-over screen.
     */
    private int              lives;

    /**
     * Points from collected bonus items and destroyed small enemies; only resetGame sets it back
     * to 0, so it carries across rounds.
     */
    private int              bonusScore;

    /**
     * Area score of the current round, computed from scratch by each closeArea and moved into
     * savedScore when the round is won.
     */
    private int              levelScore;

    /**
     * Claimed share of the whole board in whole percent, truncated; 80 or more wins the round.
     */
    private int              percentClaimed;

    /**
     * Set by movePlayer when the trail touches the wall; updateAndDrawGame clears it and runs
     * closeArea in the same frame.
     */
    private boolean          areaClosed;

    /**
     * True from the winning close until roundWinTimer reaches 0; play then freezes after two more
     * frames.
     */
    private boolean          roundWon;

    /**
     * True while the round-clear picture waits for the key that continues.
     */
    private boolean          levelClearShown;

    /**
     * Tested before the round flags in updateAndDrawGame, so the game-over screen wins over
     * everything but the loading screen and the ending.
     */
    private boolean          gameOver;

    private boolean          gameComplete;

    /**
     * Public; this class only clears it. While it is true, drawSparks moves the spark along the
     * trail toward the ship and costs a life when it arrives.
     */
    public boolean          sparkActive;

    /**
     * Spark position in screen pixels; findPathIndex expects it to lie on the trail or its open
     * end.
     */
    public int               sparkX;

    public int               sparkY;

    /**
     * While set, the ship gets a second input-and-move step per frame; collectItems sets it for
     * 150 frames.
     */
    private boolean          slowActive;

    /**
     * While set, moveEnemies is skipped, so enemies stand still; collectItems sets it for 100
     * frames.
     */
    private boolean          freezeActive;

    private int              slowTimer;

    private int              freezeTimer;

    /**
     * Frames left in the pause after a winning close; closeArea starts it at 60.
     */
    private int              roundWinTimer;

    /**
     * Frames left on the game-over screen; loseLife starts it at 100.
     */
    private int              gameOverTimer;

    /**
     * Frames of the loading screen before a round begins; loadLevel sets 40.
     */
    private int              levelStartTimer;

    /**
     * Item under each marker: indexes 0 to 3 belong to cornerA to cornerD and 4 to centerMarker.
     * 10 gives the speed effect, 20 the freeze, 30 bonus points, and any other value nothing.
     * loadLevel fills it for each round.
     */
    private int[]            enemyPowerups;

    /**
     * Rectangles {x, y, width, height} in screen pixels covering the still open part of the board.
     * drawClaimedAreas draws levelOverlay only inside them, and closeArea sums their areas to get
     * the claimed share.
     */
    public Vector            pathPoints;

    /**
     * Corners of the polygon around the open part, in drawing order. The last corner joins back to
     * the first, both in drawBorder and when closeArea writes the wall into gridMap.
     */
    public Vector            boundaryPoints;

    /**
     * Points of the current trail in screen pixels. The first is one pixel off the wall, each
     * later one a bend, and on closing the last is the point on the wall. The ship's own position
     * is the open end, which drawTrail, findPathIndex and loseLife add themselves.
     */
    public Vector            trailPoints;

    /**
     * Item icons left on the board, each {kind, x, y}; kind 0 draws boxTrailImage, 1 boxPowerImage
     * and any other kind boxSpeedImage.
     */
    public Vector            itemList;

    /**
     * One String[] per language, in the same order as the menu text tables, so drawEnding can pick
     * the entry at languageIndex.
     */
    public  Vector           endingTexts;

    /**
     * Marker walls at the four corners and the centre. collectItems tests each one's filled flag
     * together with the claimed state of one grid cell inside it.
     */
    public Wall              cornerA;

    public Wall              cornerB;

    public Wall              cornerC;

    public Wall              cornerD;

    public Wall              centerMarker;

    /**
     * The enemy whose side of a closing trail stays open; unlike the three small enemies it has no
     * alive test and is always moved and drawn.
     */
    public Enemy             enemyMain;

    public Enemy             enemySmallA;

    public Enemy             enemySmallB;

    public Enemy             enemySmallC;

    /**
     * Frame count kept in 0..119 by run; drawLogo uses it as its clock.
     */
    private static long      frameCounter = 0;

    /**
     * Target frame length in milliseconds; run sleeps for what is left of it after requesting a
     * repaint.
     */
    private int              frameDelay = 50;


    /**
     * Menu box background; showMenu loads it on first use and releaseMenuResources drops it.
     */
    private Image            transImage;

    /**
     * Picture left visible in claimed parts of the board; levelOverlay is drawn over the open
     * parts.
     */
    private Image            levelBackground;

    private Image            levelOverlay;

    private Image            shipImage;

    private Image            bloodImage;

    private Image            boxTrailImage;

    private Image            boxPowerImage;

    private Image            boxSpeedImage;

    private Image            finalImage;

    public Image             blackBoxImage;
    
    public Image             redBoxImage;    

    public Image             monsterImage;

    public Image             monsterKillImage;    

    public TextRenderer      textRenderer;

    /**
     * Receives exitGame from the Exit items of both menus.
     */
    private Volfied          owner;

    /**
     * Thread running run(); stop2 only clears this reference.
     */
    private Thread           gameThread;

    /**
     * Key bits read at the start of each paint; every handler in that frame tests this copy rather
     * than the live fields.
     */
    private int              keyState;

    /**
     * Segment the spark is on: it runs from trailPoints[trailIndex] toward
     * trailPoints[trailNextIndex], or toward the ship once trailIndex is the last trail point.
     */
    private int              trailIndex;

    private int              trailNextIndex;

    /**
     * Output of fillRegion: one-row-high strips {x, y, width, height} in screen pixels, grown
     * downwards row by row. closeArea copies and empties it after each call.
     */
    public Vector            regionRects = new Vector();

    /**
     * Both input and output of fillRegion: closeArea seeds it with the trail's inner bends, and
     * fillRegion appends the wall corners it passes.
     */
    public Vector            contourPoints = new Vector();

    /**
     * Static, so one loaded splash survives between showMenu calls until releaseMenuResources
     * drops it.
     */
    private static Image     splashImage = null;

    /**
     * Items of the menu on screen, either mainMenuItems or pauseMenuItems.
     */
    private static String[] currentMenuItems = null;

    /**
     * 0 for the main menu, 1 for the pause menu; drawMenu picks the item actions by it, and only
     * the main menu box hides after idle time.
     */
    private static int       menuType = 0;

    /**
     * Index of the highlighted item in currentMenuItems.
     */
    private static int       menuSelection = 0;

    /**
     * Entries 1 and 2 keep the texts "Ses" and "Dil": updateLanguage never replaces them, and
     * drawMenu recognises those items by these exact strings. The array reference is final, but
     * updateLanguage rewrites its other entries in place.
     */
    private static final String[] mainMenuItems =
                        new String[] {"Start Game", "Ses", "Dil", "About", "Exit"};
    /**
     * Entry 2 keeps "Ses" for the same reason; updateLanguage rewrites entries 0, 1, 3 and 4.
     */
    private static final String[] pauseMenuItems =
                        new String[] {"Continue", "Play Again", "Ses", "Main Menu", "Exit"};

    /**
     * Per-language texts indexed by languageIndex, six entries in each table; updateLanguage
     * copies the selected entry into the menu arrays.
     */
    public String[]           startTexts = new String[] {"Start Game",
    		                                        "Yeni Oyun",
    		                                        "Commencez le Jeu",
    		                                        "Beginnen Sie Spiel",
    		                                        "Comience El Juego",
    		                                        "??????? ????"
    		                                        };

    public String[]           continueTexts = new String[] {"Continue",
    		                                        "Oyuna Devam",
    		                                        "Continuez",
    		                                        "Fahren Sie Fort",
    		                                        "Contin\u00fae",
    		                                        "?????????????"
    		                                        };

    public String[]           aboutTexts = new String[] {"About",
    		                                        "Hakk\u0131nda",
    		                                        "Au Sujet De",
    		                                        "\u00dcber",
    		                                        "Sobre",
    		                                        "? ????"
    		                                        };

    public String[]           exitTexts = new String[] {"Exit",
    		                                        "\u00c7\u0131k\u0131\u015f",
    		                                        "Sortie",
    		                                        "Ausgang",
    		                                        "Salida",
    		                                        "?????"
    		                                        };

    public String[]           mainMenuTexts = new String[] {"Main Menu",
    		                                        "Ana Menu",
    		                                        "Menu Principal",
    		                                        "HauptMenu",
    		                                        "Men\u00fa Principal",
    		                                        "????"
    		                                        };

    public String[]           playAgainTexts = new String[] {"Play Again",
    		                                        "Tekrar Oyna",
    		                                        "Jeu Encore",
    		                                        "Spiel Wieder",
    		                                        "Juego Otra vez",
    		                                        "???? ?????"
    		                                        };

    /**
     * Drawn for the "Ses" item when soundLevel is 1; volumeNormalTexts, volumeHighTexts and
     * soundOffTexts cover levels 2, 3 and 0.
     */
    public String[]           volumeLowTexts = new String[] {"Volume Low",
    		                                        "Ses D\u00fc\u015f\u00fck",
    		                                        "Volume Bas",
    		                                        "Volumen Niedrig",
    		                                        "Volumen Bajo",
    		                                        "??? ??????"
    		                                        };

    public String[]           volumeNormalTexts = new String[] {"Volume Normal",
    		                                        "Ses Normal",
    		                                        "Volume Normal",
    		                                        "Volumen Normal",
    		                                        "Volumen Normal",
    		                                        "?????????? ????"
    		                                        };

    public String[]           volumeHighTexts = new String[] {"Volume High",
    		                                        "Ses Y\u00fcksek",
    		                                        "Volume Haut",
    		                                        "Volumen Hoch",
    		                                        "Volumen Alto",
    		                                        "??? ???????"
    		                                        };

    public String[]           soundOffTexts = new String[] {"Sound off",
            "Ses Kapal\u0131",
            "Bruit au Loin",
            "Ton Weg",
            "Sonido Apagado",
            "????"
            };
    		
    /**
     * Menu box size and top-left corner, computed by showMenu and updateLanguage so that the box
     * is centred on the canvas.
     */
    private int              menuWidth;

    private int              menuHeight;

    private int              menuY;

    private int              menuX;

    /**
     * Rows that fit in the box, set to 4 by showMenu; with five items drawMenu scrolls this
     * window.
     */
    private int              visibleItemCount;

    /**
     * Index of the item shown in the box's first row.
     */
    private int              firstVisibleItem;

    /**
     * Time of the last showMenu or key press; the main menu box is hidden 5000 ms after it.
     */
    private long             splashStartTime;

    /**
     * 3 shows rulesTexts, 4 creditsTexts.
     */
    private static int       infoType;

    /**
     * Page on screen, from 0 to the last page computed in drawInfoScreen.
     */
    private static int       infoScroll;

    /**
     * Lines per page, from the canvas height in showInfo.
     */
    private static int       infoLinesPerPage;

    private static int       infoLineHeight = 10;

    private static int       infoTopMargin  = 25;

    /**
     * Lines of the info text being shown; clearInfoLines drops the reference when the page closes.
     */
    private static String[] infoLines = null;

    /**
     * Lines for info type 3; the empty strings leave a blank row between text rows.
     */
    public final static  String[] rulesTexts =
    {
    	    "Y\u00f6n tu\u015flar\u0131n\u0131 kullanarak kapal\u0131 ",
    	    "",
    	    "bir alan olu\u015fturmaya \u00e7al\u0131\u015f\u0131n.",
    	    "",
    	    "Alan\u0131n %80 ini kesti\u011finizde",
    	    "",
    	    "bir \u00fcst seviyeye ge\u00e7meye hak",
    	    "",
    	    "kazan\u0131l\u0131r. Alan i\u00e7inde hareket ",
    	    "",
    	    "ederken d\u00fc\u015fmanla \u00e7arp\u0131\u015f\u0131rsan\u0131z",
    	    "",
    	    "haklar\u0131n\u0131z bir eksilecektir.",
    	    "",
    	    "Her seviyede 3 hakk\u0131n\u0131z vard\u0131r."
    };

    /**
     * Lines for info type 4, spaced out by empty strings in the same way.
     */
    public final static  String[] creditsTexts =
    {
        "",
        "",
        "Producer",
        "",
        "Alex Carter",
        "",
        "",
        "",
        "Licence",
        "",
        "Northwind Press",
        "",
        "",
        "Model",
        "",
        "Dana Brooks",
        "",
        "",
        "Graphics",
        "",
        "Alex Carter",
        "",
        "",
        "Developer",
        "",
        "BLUEFIN STUDIO"
    };

    /**
     * Bit of the key held now; keyPressed sets it and keyReleased clears it. A new press replaces
     * rather than adds, so only the latest key counts.
     */
    private static int pressedKeys;

    /**
     * Copy of the last press, kept until the next readKeys even if the key is released first, so a
     * tap between two frames still reaches one frame.
     */
    private static int pressedKeysSnapshot;

    /**
     * 0 for silence, 1 to 3 for louder music; the volume is 33 times this value, and the value is
     * stored under "ses" in the record store.
     */
    public static int soundLevel = 1;

    /**
     * Number of MIDI players; the three arrays below have this length.
     */
    public static int playerCount = 1;

    public static InputStream[] midiStreams = new InputStream[playerCount];

    public static Player[] midiPlayers = new Player[playerCount];

    public static VolumeControl[] volumeControls = new VolumeControl[playerCount];

    /**
     * Base of the two record store names: recordPrefix + "_keys" maps key names to record indexes
     * and recordPrefix + "_db" holds the values.
     */
    private String recordPrefix;

    /**
     * Cache from key name to record index, filled by findRecordIndex.
     */
    private Hashtable recordKeyIndex;

    /**
     * True after the key store has been scanned once; later scans stop at the first match instead
     * of caching stored indexes.
     */
    private boolean keysLoaded;

    /**
     * Builds the text renderer and prepares the music player without starting it, then opens on
     * the logo screen.
     */
    public GameCanvas(Volfied  volfied)
    {
        super.setFullScreenMode(true);


        this.owner = volfied;

        this.textRenderer = new TextRenderer();

        this.textRenderer.init();

        // Mode 0 creates, realizes and prefetches player 0; nothing plays until a later mode 1
        // call.
        playMusic(0, 0, false);
        // The logo screen comes first; drawLogo opens the main menu after its sequence.
        screenState = 2;
    }

    public final synchronized void start2()
    {
        // Must come before any record access: showMenu reads the sound level through recordPrefix
        // and recordKeyIndex, which initRecordStore sets here.
        initRecordStore("rul");
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void stop2()
    {
        this.gameThread = null;
    }

    /**
     * Reads the key bits once per frame and dispatches on screenState. Menu, info and logo screens
     * clear the keys after reading, so one press acts once; the game screen does not, so a held
     * key keeps acting every frame until keyReleased removes its bit.
     */
    public final void paint(Graphics graphics)
    {

        switch(this.screenState){

            case 0:
                this.keyState = readKeys();
                clearKeys();

                drawMenu(graphics);

                return;

            case 1:
                this.keyState = readKeys();
                clearKeys();

                drawInfoScreen(graphics);

                return;

            case 2:
                this.keyState = readKeys();
                clearKeys();

                drawLogo(graphics);

                return;

            // No clearKeys here, which is what lets a held direction key keep moving the ship.
            case 4:
                this.keyState = readKeys();
                updateAndDrawGame(graphics);

                break;

        };

    }

    /**
     * Loads an image either out of the packed archive res.aki, for the round, ending and splash
     * pictures listed below, or directly from the jar for every other name. Any failure is printed
     * and the method returns null.
     */
    private final Image loadImage(String filename)
    {
        Image image = null;

        try
        {
            // Only these exact names are read from the archive; any other name must be a plain jar
            // resource.
            if(filename.equals("/level1_res.png")
                    || filename.equals("/level2_res.png")
                    || filename.equals("/level3_res.png")
                    || filename.equals("/level4_res.png")
                    || filename.equals("/level5_res.png")
                    || filename.equals("/final.png")
                    || filename.equals("/splash.png"))
            {
                byte[] imagedata = this.readResource(filename, "res.aki");

                image = Image.createImage(imagedata, 0, imagedata.length);
            }
            else
            {
                image = Image.createImage(filename);
            }
        }
        catch(Exception e)
        {
            // The error is reported with the file name on the error stream and null is returned.
            System.err.println("fileName=" + filename + ", y\u00fcklenemedi.");
            e.printStackTrace();   
        }

        // Runs the collector after every load, including the archive byte buffer that is no longer
        // needed.
        System.gc();

        return image;
    }

    // Reads one named entry out of a packed resource archive (little-endian headers).
    private byte[] readResource(String name, String resFileName) throws IOException
    {
        // Archive entry names are stored without a leading slash, while the archive itself is
        // opened by absolute path.
        if(name.charAt(0) == '/')
            name=name.substring(1, name.length());

        if (resFileName.charAt(0) != '/')
        {
            resFileName="/"+resFileName;
        }

        // Every count, length and size here is read little-endian: each loop goes from the last
        // byte to the first, shifting eight bits at a time, so the bytes 03 00 00 00 give 3.
        int groupCount = 0, value = 0;
        long entrySize = 0;

        DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(resFileName));

        byte [] buffer = new byte[4];

        is.readFully(buffer);
        for(int i=buffer.length-1;i>=0;i--)
        {
            groupCount <<=8;
            groupCount|=(buffer[i]&0xFF);
        }


        // seek and size stay -1 when no entry matches; new byte[-1] below then throws, and
        // loadImage catches it and returns null. offset is the total size of all entries listed
        // before the current one.
        long seek = -1 ;
        long size = -1 ;
        long offset =  0;
        // Header layout, per group: a 4-byte name length, the name, a 4-byte file count, then per
        // file a 4-byte name length, the name and an 8-byte size. The data of all files follows
        // the headers back to back, in header order.
        for(int i=0;i<groupCount;i++)
        {
            buffer = new byte[4];
            is.readFully(buffer);
            for(int j=buffer.length-1;j>=0;j--)
            {
                // value is never reset, because four 8-bit shifts push every old bit out of a
                // 32-bit int, so each read fully replaces the previous value. entrySize works the
                // same way with eight shifts over a 64-bit long.
                value <<=8;
                value|=(buffer[j]&0xFF);
            }

            byte [] groupName = new byte[value];
            is.readFully(groupName);

            buffer = new byte[4];
            is.readFully(buffer);

            for(int j=buffer.length-1;j>=0;j--)
            {
                value <<=8;
                value|=(buffer[j]&0xFF);
            }

            int fileCount = value;

            for(int rec = 0 ; rec < fileCount ; rec++)
            {
                buffer = new byte[4];
                is.readFully(buffer);
                for(int j=buffer.length-1;j>=0;j--)
                {
                    value <<=8;
                    value|=(buffer[j]&0xFF);
                }

                byte [] entryName = new byte[value];
                is.readFully(entryName);

                buffer = new byte[8];
                is.readFully(buffer);
                for(int j=buffer.length-1;j>=0;j--)
                {
                    entrySize <<=8;
                    entrySize|=(buffer[j]&0xFF);
                }

                // Names are compared across all groups; if two entries share a name the later one
                // wins, because size and seek are overwritten.
                if(new String(entryName).equals(name))
                {
                    size = entrySize;
                    seek = offset;
                }
                offset += entrySize;
            }
        }

        // After the headers the stream sits at the first entry's data, so skipping seek bytes, one
        // byte at a time, reaches the matching entry.
        int x=0;
        while(x < seek)
        {
            is.read();
            x++;
        }

        // Example: entries of 100 and 250 bytes with the second matching give seek 100 and size
        // 250, so 100 bytes are skipped and 250 read.
        byte [] data = new byte[(int)size];
        is.readFully(data);


        is.close();
        return data;
    }

    /**
     * Paces frames: repaint only requests a paint, so gapTime is nearly the whole frameDelay, and
     * frames come about every 50 ms; if a frame runs late, the gap is not positive and the next
     * repaint follows at once.
     */
    public final void run()
    {
        long oldTime;
        long time;
        long gapTime;

        while (true)
        {
            oldTime = System.currentTimeMillis();

            // Wraps frameCounter to 0 when it reaches 120: from 119 the increment gives 120, 120 %
            // 120 is 0, and the counter resets, so it stays in 0..119.
            if (++frameCounter % 120 == 0)
            {
                frameCounter = 0;
            }
            this.repaint();

            time        = System.currentTimeMillis();
            gapTime     = this.frameDelay - time + oldTime;

            try
            {
                if (0 < gapTime)
                {
                    Thread.sleep(gapTime);
                }
            }
            catch(Exception ex)
            {
            }

        }

    }

    /**
     * Resets the game and switches paint to the game screen; round 1 opens with its loading screen
     * because loadLevel sets levelStartTimer.
     */
    private void startNewGame()
    {
        resetGame();
        this.screenState = 4;

    }

    /**
     * Appends the ending lines for each language in table order, so entry i of endingTexts matches
     * languageIndex i. resetGame creates a new endingTexts right before calling this, so the
     * entries are never added twice.
     */
    private void initEndingTexts()
    {
           String[] finalText = new String[] {"Hey!..That's it!..",
                                "You beated all of them!",
                                "How can I thank you?",
                                "Maybe a kiss? ;)",
                                "Maybe more...mmm"};

           this.endingTexts.addElement(finalText);
    
           String[] finalText1 = new String[] {"Hey!..\u0130\u015fte bu!.. Bu ucubeleri ",
                                                            "altetmeyi ba\u015fard\u0131n! Sana",
                                                            "nas\u0131l te\u015fekk\u00fcr edebilirim",
                                                            "acaba? Belki bir \u00f6p\u00fcc\u00fck? ;)",
                                                            "Belki daha fazlas\u0131..mmm"};

           this.endingTexts.addElement(finalText1);
           
           String[] finalText2 = new String[] {"H\u00e9!.. Thats il!.. Vous beated",
                                            "tous! Comment est-ce que",
                                            "je peux vous remercier?",
                                            "Peut-\u00eatre un baiser ? ;)",
                                            "Peut-\u00eatre plus... mmm"};

           this.endingTexts.addElement(finalText2);
           
           String[] finalText3 = new String[] {"He!.. Thats es!..Sie beated ",
                                            "alle! Wie kann ich Ihnen",
                                            "danken?  M\u00f6glicherweise",
                                            " ein Ku\u00df? ;)   M\u00f6glicher-",
                                            "weise mehr... mmm"};

           this.endingTexts.addElement(finalText3);
           
           String[] finalText4 = new String[] {"Hey!.. Thats \u00e9l!.. ",
                                            "Usted beated todos!",
                                            "C\u00f3mo puedo agradecerle?",
                                            "Quiz\u00e1 un beso? ;) ",
                                            "Quiz\u00e1 m\u00e1s... mmm"};

           this.endingTexts.addElement(finalText4);
           
           String[] finalText5 = new String[] {"Hey!.. Thats ???!..",
                                            "?? beated all of them!",
                                            "??? ???? ? ?????????????? ",
                                            "???? ???????? ???????? ;) ",
                                            "???????? ??????... mmm"};

           this.endingTexts.addElement(finalText5);
    }

    /**
     * Starts a whole new game: clears the end flags and all scores, loads the ship, box and item
     * images, renews the point lists and the ending texts, and loads round 1. The lists must exist
     * before loadLevel, which only empties them.
     */
    private void resetGame()
    {
        this.gameOver  = false;
        this.gameComplete = false;

        this.level       =  1;
        this.savedScore  =  0;
        this.bonusScore  =  0;

        // One slot per marker; loadLevel fills it for each round.
        this.enemyPowerups = new int[5];

        this.bloodImage = null;
        this.shipImage   = null;

        this.redBoxImage = null;       
        this.blackBoxImage = null;             
        this.boxTrailImage = null;            
        this.boxPowerImage = null;           
        this.boxSpeedImage  = null;               

        this.shipImage  = this.loadImage("/ship.png");

        this.blackBoxImage  = this.loadImage("/box_black.png");               

        this.redBoxImage  = this.loadImage("/box_red.png");   

        this.bloodImage  = this.loadImage("/blood.png");

        this.boxTrailImage  = this.loadImage("/box_t.png");

        this.boxPowerImage  = this.loadImage("/box_p.png");

        this.boxSpeedImage  = this.loadImage("/box_s.png");

        this.pathPoints   = null;
        this.boundaryPoints = null;
        this.trailPoints   = null;
        this.itemList     = null;

        this.pathPoints   = new Vector();
        this.boundaryPoints = new Vector();
        this.trailPoints   = new Vector();
        this.itemList     = new Vector();
        this.endingTexts  = new Vector();

        this.initEndingTexts();

        // Needs level, the point lists and enemyPowerups set above.
        this.loadLevel();

    }

    /**
     * Prepares the current round: a fresh gridMap with a wall frame, one open rectangle, a
     * four-corner boundary, the ship at the bottom middle, three lives, and the round's markers,
     * items, enemies and pictures. savedScore and bonusScore are kept, so the score carries across
     * rounds.
     */
    private void loadLevel()
    {
        // 40 frames at 50 ms, about two seconds of loading screen.
        this.levelStartTimer = 40;

        this.levelScore      = 0;

        this.gridMap   = null;

        // A new array starts with every cell 0, so only the frame written below is wall.
        this.gridMap   = new short[175][199];

        this.boundaryPoints.removeAllElements();
        this.pathPoints.removeAllElements();
        this.trailPoints.removeAllElements();
        this.itemList.removeAllElements();

        this.gameState    =  1;
        // Bottom middle of the board, grid cell [174][99], which lies on the bottom wall row.
        this.playerX       =  104;
        this.playerY       =  179;
        this.gridX       =  this.playerX-5;
        this.gridY       =  this.playerY-5;
        this.areaClosed   =  false;
        this.pendingDirection =  -1;
        this.lastDirection =  -5;

        this.sparkActive  =  false;
        this.percentClaimed =  0;
        this.slowActive   = false;
        this.slowTimer  = 0;
        this.freezeActive = false;
        this.freezeTimer = 0;

        // Top and bottom rows and left and right columns become wall, value 1.
        for (int col = 0; col < 199; col++)
        {
            this.gridMap[0][col]   = 1;
            this.gridMap[174][col] = 1;
        }

        for (int row = 0; row < 175; row++)
        {
            this.gridMap[row][0]   = 1;
            this.gridMap[row][198] = 1;
        }

        // The whole open area as one rectangle {x, y, width, height} just inside the wall lines,
        // 197 by 173 pixels; drawClaimedAreas covers it with levelOverlay until the first close
        // replaces it.
        int[] openRect = new int[4];
        openRect[0] = 6;
        openRect[1] = 6;
        openRect[2] = 197;
        openRect[3] = 173;

        this.pathPoints.addElement(openRect);

        // The four corners of the open area, on the wall lines, clockwise from the top-left.
        int[] topLeft = new int[2];
        topLeft[0] = 5;
        topLeft[1] = 5;

        this.boundaryPoints.addElement(topLeft);

        int[] topRight = new int[2];
        topRight[0] = 203;
        topRight[1] = 5;

        this.boundaryPoints.addElement(topRight);

        int[] bottomRight = new int[2];
        bottomRight[0] = 203;
        bottomRight[1] = 179;

        this.boundaryPoints.addElement(bottomRight);

        int[] bottomLeft = new int[2];
        bottomLeft[0] = 5;
        bottomLeft[1] = 179;

        this.boundaryPoints.addElement(bottomLeft);

        this.lives = 3;

        switch(this.level){

            case 1:

                this.cornerA = null;
                this.cornerB = null;
                this.cornerC = null;
                this.cornerD = null;
                this.centerMarker = null;

                this.cornerA  = new Wall(11,  11, 22, 22, true, this);
                this.cornerB  = new Wall(176, 11, 22, 22, true, this);
                this.cornerC  = new Wall(11,  152, 22, 22, true, this);
                this.cornerD  = new Wall(176, 152, 22, 22, true, this);
                this.centerMarker = new Wall(95, 83, 22, 22, true, this);

                // Round 1 starts with bonus points under all five markers before the random
                // changes below.
                for (int i = 0; i < this.enemyPowerups.length; i++)
                    this.enemyPowerups[i] = 30;

                Random r1 = new Random();

                // Math.abs(nextInt() % 5) lies in 0..4, because the remainder of a negative int is
                // in -4..0.
                int emptyIndex = Math.abs(r1.nextInt()%5);
                int powerupIndex = 0;
                boolean distinct = false;

                // The draw repeats until powerupIndex differs from emptyIndex. One marker then gets
                // freeze, another gets nothing, and the other three keep the bonus.
                do {
                    if (!distinct)
                        powerupIndex = Math.abs(r1.nextInt()%5);
                    else
                        break;
                    if (emptyIndex == powerupIndex) {
                        distinct = false;

                    } else {
                        distinct = true;
                    }
                } while (true);

                // The two indexes differ, so the order of these writes does not matter.
                this.enemyPowerups[powerupIndex] = 20;
                this.enemyPowerups[emptyIndex] = 0;

                this.enemyMain = null;
                this.enemySmallA    = null;
                this.enemySmallB    = null;
                this.enemySmallC    = null;

                this.enemyMain     = new Enemy(60,60,16,12,0,8,6,this);
                this.enemySmallA    = new Enemy(80,20,12,10,70,6,5,this);
                this.enemySmallB    = new Enemy(40,130,12,10,110,6,5,this);
                this.enemySmallC    = new Enemy(150,120,12,10,200,6,5,this);

                // Small enemies start alive; moveEnemies, drawEnemies and checkHitByEnemy skip
                // them once killClaimedEnemies clears alive.
                this.enemySmallA.alive = true;
                this.enemySmallB.alive = true;
                this.enemySmallC.alive = true;

                this.levelBackground  = null;
                this.monsterImage = null;
                this.monsterKillImage = null;
                this.levelOverlay = null;

                // The background comes from the archive through loadImage; the enemy and overlay
                // pictures are plain jar images.
                this.levelBackground  = this.loadImage("/level1_res.png");
                this.monsterImage = this.loadImage("/monster1.png");
                this.monsterKillImage = this.loadImage("/monster1_k.png");
                this.levelOverlay = this.loadImage("/level1.png");

                break;

            case 2:

                
                this.cornerA = null;
                this.cornerB = null;
                this.cornerC = null;
                this.cornerD = null;
                this.centerMarker = null;                

                this.cornerA  = new Wall(11,  11, 22, 22, true, this);
                this.cornerB  = new Wall(176, 11, 22, 22, true, this);
                this.cornerC  = new Wall(11,  152, 22, 22, true, this);
                this.cornerD  = new Wall(176, 152, 22, 22, true, this);
                this.centerMarker = new Wall(95, 83, 22, 22, false, this);                

                // Round 2: the centre holds nothing, one random corner holds nothing, a different
                // corner gets the speed effect, and the other two corners keep bonus points.
                for (int i = 0; i < this.enemyPowerups.length; i++)
                    this.enemyPowerups[i] = 30;
                this.enemyPowerups[4] = 0;

                Random r2 = new Random();

                boolean distinctCorner = false, isCorner = false;
                int emptyCorner = 0;

                // The draw repeats until emptyCorner is a corner, 0..3.
                do {
                    if (!isCorner)
                        emptyCorner = Math.abs(r2.nextInt()%5);
                    else
                        break;
                    if (emptyCorner == 4) {
                        isCorner = false;

                    } else {
                        isCorner = true;
                    }
                } while (true);
                // Second draw: it repeats until the index is a corner other than emptyCorner, so
                // the speed effect never lands on the empty corner or the centre.
                powerupIndex = 0;
                do {
                    if (!distinctCorner)
                        powerupIndex = Math.abs(r2.nextInt()%5);
                    else
                        break;
                    if (emptyCorner == powerupIndex || powerupIndex == 4) {
                        distinctCorner = false;

                    } else {
                        distinctCorner = true;
                    }
                } while (true);

                this.enemyPowerups[emptyCorner] = 0;
                this.enemyPowerups[powerupIndex] = 10;

                this.enemyMain = null;
                this.enemySmallA    = null;
                this.enemySmallB    = null;
                this.enemySmallC    = null;

                this.enemyMain      = new Enemy(60, 60, 22, 16, 0, 11, 8, this);
                this.enemySmallA    = new Enemy(80, 20, 12, 12, 70, 6, 6, this);
                this.enemySmallB    = new Enemy(40, 130, 12, 12, 110, 6, 6, this);
                this.enemySmallC    = new Enemy(150, 120, 12, 12, 200, 6, 6, this);

                this.enemySmallA.alive = true;
                this.enemySmallB.alive = true;
                this.enemySmallC.alive = true;

                this.levelBackground  = null;
                this.monsterImage = null;
                this.monsterKillImage = null;
                this.levelOverlay = null;

                this.levelBackground  = this.loadImage("/level2_res.png");
                this.monsterImage = this.loadImage("/monster2.png");
                this.monsterKillImage = this.loadImage("/monster2_k.png");
                this.levelOverlay = this.loadImage("/level2.png");

                break;

            case 3:


            	 this.cornerA = null;
                 this.cornerB = null;
                 this.cornerC = null;
                 this.cornerD = null;
                 this.centerMarker = null;
            	
                this.cornerA  = new Wall(11,  11, 22, 22, true, this);
                this.cornerB  = new Wall(176, 11, 22, 22, false, this);
                this.cornerC  = new Wall(11,  152, 22, 22, false, this);
                this.cornerD  = new Wall(176, 152, 22, 22, true, this);
                this.centerMarker = new Wall(95, 83, 22, 22, true, this);


                // Round 3 uses fixed items: bonus points under cornerA and cornerD, the freeze
                // under the centre, nothing elsewhere.
                for (int i = 0; i < this.enemyPowerups.length; i++)
                    this.enemyPowerups[i] = 0;

                this.enemyPowerups[0] = 30;
                this.enemyPowerups[3] = 30;
                this.enemyPowerups[4] = 20;

                this.enemyMain = null;
                this.enemySmallA    = null;
                this.enemySmallB    = null;
                this.enemySmallC    = null;


                this.enemyMain     = new Enemy(60, 60, 18, 16, 0, 9, 8, this);
                this.enemySmallA    = new Enemy(80, 20, 14, 12, 70, 7, 6, this);
                this.enemySmallB    = new Enemy(40, 130, 14, 12, 110, 7, 6, this);
                this.enemySmallC    = new Enemy(150, 120, 14, 12, 200, 7, 6, this);

                this.enemySmallA.alive = true;
                this.enemySmallB.alive = true;
                this.enemySmallC.alive = true;

                this.levelBackground  = null;
                this.monsterImage = null;
                this.monsterKillImage = null;
                this.levelOverlay = null;

                this.levelBackground  = this.loadImage("/level3_res.png");
                this.monsterImage = this.loadImage("/monster3.png");
                this.monsterKillImage = this.loadImage("/monster3_k.png");
                this.levelOverlay = this.loadImage("/level3.png");

                break;

            case 4:

            	
            	this.cornerA = null;
                this.cornerB = null;
                this.cornerC = null;
                this.cornerD = null;
                this.centerMarker = null;

                this.cornerA  = new Wall(11,  11, 22, 22, true, this);
                this.cornerB  = new Wall(176, 11, 22, 22, false, this);
                this.cornerC  = new Wall(11,  152, 22, 22, false, this);
                this.cornerD  = new Wall(176, 152, 22, 22, true, this);
                this.centerMarker = new Wall(95, 83, 22, 22, false, this);



                // Round 4: the speed effect under cornerA and bonus points under cornerD, nothing
                // elsewhere.
                for (int i = 0; i < this.enemyPowerups.length; i++)
                    this.enemyPowerups[i] = 0;

                this.enemyPowerups[0] = 10;
                this.enemyPowerups[3] = 30;

                this.enemyMain = null;
                this.enemySmallA    = null;
                this.enemySmallB    = null;
                this.enemySmallC    = null;


                this.enemyMain     = new Enemy(60, 60, 22, 28, 0, 11, 14, this);
                this.enemySmallA    = new Enemy(80, 20, 14, 12, 200, 7, 6, this);
                this.enemySmallB    = new Enemy(40, 130, 14, 12, 70, 7, 6, this);
                this.enemySmallC    = new Enemy(150, 120, 14, 12, 110, 7, 6, this);

                this.enemySmallA.alive = true;
                this.enemySmallB.alive = true;
                this.enemySmallC.alive = true;

                this.levelBackground  = null;
                this.monsterImage = null;
                this.monsterKillImage = null;
                this.levelOverlay = null;

                this.levelBackground  = this.loadImage("/level4_res.png");
                this.monsterImage = this.loadImage("/monster4.png");
                this.monsterKillImage = this.loadImage("/monster4_k.png");
                this.levelOverlay = this.loadImage("/level4.png");

                break;          
                
            case 5:


            	this.cornerA = null;
                this.cornerB = null;
                this.cornerC = null;
                this.cornerD = null;
                this.centerMarker = null;

            	this.cornerA  = new Wall(11,  11, 22, 22, false, this);
                this.cornerB  = new Wall(176, 11, 22, 22, false, this);
                this.cornerC  = new Wall(11,  152, 22, 22, false, this);
                this.cornerD  = new Wall(176, 152, 22, 22, false, this);
                this.centerMarker = new Wall(95, 83, 22, 22, true, this);

                // Round 5: only the centre holds an item, the freeze.
                for (int i = 0; i < this.enemyPowerups.length; i++)
                    this.enemyPowerups[i] = 0;                
                this.enemyPowerups[4] = 20;
                
                this.enemyMain = null;
                this.enemySmallA    = null;
                this.enemySmallB    = null;
                this.enemySmallC    = null;

                this.enemyMain     = new Enemy(60, 60, 22, 28, 0, 11, 14, this);
                this.enemySmallA    = new Enemy(80, 20, 22, 12, 200, 11, 6, this);
                this.enemySmallB    = new Enemy(40, 130, 22, 12, 70, 11, 6, this);
                this.enemySmallC    = new Enemy(150, 120, 22, 12, 200, 11, 6, this);

                this.enemySmallA.alive = true;
                this.enemySmallB.alive = true;
                this.enemySmallC.alive = true;

                this.levelBackground  = null;
                this.monsterImage = null;
                this.monsterKillImage = null;
                this.levelOverlay = null;

                this.levelBackground  = this.loadImage("/level5_res.png");
                this.monsterImage = this.loadImage("/monster5.png");
                this.monsterKillImage = this.loadImage("/monster5_k.png");
                this.levelOverlay = this.loadImage("/level5.png");

                break;          
                
        }

    }

    /**
     * Runs one game frame. Phase screens come first in a fixed order, loading, ending, game over
     * and round clear, each returning early; then the round-won pause, the effect timers, input
     * and movement, and finally either the area close or the full drawing with enemy moves and hit
     * tests. Movement happens before drawing, so each frame shows the new positions.
     */
    private void updateAndDrawGame(Graphics graphics)
    {
         if (0 < this.levelStartTimer)
        {
            this.levelStartTimer--;
            drawRoundLoading(graphics);
            return;
        }

         if(this.gameComplete)
         {
             drawEnding(graphics);
             return;
         }

         if(this.gameOver)
         {
             drawGameOver(graphics);
             return;
         }

        if (this.levelClearShown)
        {
            drawRoundClear(graphics);
            return;
        }

        // countdownWait runs first, and play continues only while the timer is 58 or more.
        // Example: from 60 the first frame leaves 59 and the second 58, both played in full; from
        // the third frame on only the countdown runs until levelClearShown takes over at 0.
        if (this.roundWon)
        {
            countdownWait();
            if(this.roundWinTimer < 58)
                return;
        }

        // Effect timers count frames and end their effect when they reach 0.
        if(this.slowActive)
        {
            this.slowTimer--;

            if(this.slowTimer == 0)
                this.slowActive = false;
        }

        if(this.freezeActive)
        {
            this.freezeTimer--;

            if(this.freezeTimer == 0)
                this.freezeActive = false;
        }


        handleInput();
        movePlayer();

        // The second step doubles the ship's distance per frame. It is skipped once the first step
        // closed an area, because closeArea must run before the trail changes again.
        if(this.slowActive && !this.areaClosed)
        {
            handleInput();
            movePlayer();
        }

        // A close takes the whole frame: the ship is back in wall mode, closeArea runs, and
        // nothing is drawn until the next frame.
        if (this.areaClosed)
        {
            this.areaClosed = false;

            this.gameState = 1;
            this.pendingDirection = -1;

            this.closeArea();

            return;
        }

        graphics.setColor(59, 55, 56);
        graphics.fillRect(0, 0, 208, 208);
        // levelBackground is the full picture; drawClaimedAreas then covers the open strips with
        // levelOverlay.
        graphics.drawImage(this.levelBackground, 6, 5, Graphics.TOP | Graphics.LEFT);

        drawClaimedAreas(graphics);

        drawBorder(graphics);

        drawMarkers(graphics);

        if (this.gameState == 2)
        {
            drawTrail(graphics);
        }

        drawPlayer(graphics);

        // Freeze only stops enemy movement; enemies are still drawn and can still touch the ship.
        if(!freezeActive)
        {
            moveEnemies();
        }

        drawEnemies(graphics);

        drawHud(graphics);

        drawItems(graphics);

        // Enemy contact only costs a life while a trail is being laid; on the wall the ship is not
        // tested.
        if (this.gameState == 2)
        {
            checkEnemyHit();
        }

        if (this.sparkActive)
        {
            drawSparks(graphics);
        }


        // The bit mapKeyToBit gives key code -7 opens the pause menu; the keys are cleared first
        // so the same press does not also act in the menu.
        if ((this.keyState & 0x400) != 0)
        {
            clearKeys();
            showMenu(1);
        }
    }

    private void drawRoundLoading(Graphics graphics)
    {
        graphics.setColor(0x595556);
        graphics.fillRect(0, 0, 208, 208);

        graphics.setFont(Fonts.plainMediumFont);
        graphics.setColor(0xf3, 0xf3, 0xf3);
        // The current round number, shown while levelStartTimer counts down.
        String roundText = "ROUND " + String.valueOf(this.level);
        graphics.drawString(roundText, 104, 102, Graphics.HCENTER | Graphics.BOTTOM);

        graphics.setColor(0xEABA00);
        graphics.drawString("LOADING...", 104, 106, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawItems(Graphics graphics)
    {
        int[] item;
        for (int i = 0; i < this.itemList.size(); i++)
        {
            item = (int[]) this.itemList.elementAt(i);

            if ((item[0] == 0))
            {
                graphics.drawImage(this.boxTrailImage, item[1], item[2], Graphics.TOP | Graphics.LEFT);
            }
            else if ((item[0] == 1))
            {
                graphics.drawImage(this.boxPowerImage, item[1], item[2], Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                graphics.drawImage(this.boxSpeedImage, item[1], item[2], Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Advances the spark, then costs a life when the spark is within a 10-by-10 pixel square on
     * the ship: x from playerX - 5 to playerX + 4 and likewise for y.
     */
    private void drawSparks(Graphics graphics)
    {
        // The spark targets the next trail point, or the player itself once it is on the last
        // trail point. A spark that started on the ship's own cell has no segment left to run.
        if (trailIndex < this.trailPoints.size())
            moveAlongPath((trailIndex < this.trailPoints.size() - 1) ? 0 : 1);

        if (sparkX >= playerX - 5 && sparkX < playerX + 5
                && sparkY >= playerY - 5 && sparkY < playerY + 5)
        {
            loseLife();
        }

        // The spark is drawn even in the frame that cost a life, at the point it reached.
        graphics.drawImage(this.bloodImage, this.sparkX, this.sparkY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Moves the spark 6 pixels along the axis-aligned segment from trailPoints[trailIndex] toward
     * its target, snapping onto the target when 6 or fewer pixels remain and then stepping both
     * indexes to the next segment. endPos 0 aims at trailPoints[trailNextIndex], 1 at the ship.
     * Example: going up toward y 90 from a point at y 120 with the spark at 100, it moves to 94,
     * then snaps to 90 and advances.
     */
    private void moveAlongPath(int endPos)
    {
        int[] P1 = (int[]) trailPoints.elementAt(trailIndex);

        int[] P2 = new int[2];

        if (endPos == 0)
        {
            P2 = (int[]) trailPoints.elementAt(trailNextIndex);
        }
        else
        {
            P2[0] = playerX;
            P2[1] = playerY;
        }

        // A shared x makes the segment vertical and a shared y horizontal; points that share
        // neither leave the spark where it is.
        if (P1[0] == P2[0])
        {
            if (P1[1] > P2[1])
            {
                if (sparkY - P2[1] > 6)
                {
                    sparkY = sparkY - 6;
                    return;
                }
                else
                {
                    sparkY = P2[1];
                }
            }
            else
            {      
                if ((P2[1] - sparkY) > 6)
                {
                    sparkY = sparkY + 6;
                    return;
                }
                else
                {
                    sparkY = P2[1];
                }
            }

            trailIndex++;
            trailNextIndex++;

            return;
        }

        if (P1[1] == P2[1])
        {
            if (P1[0] > P2[0])
            {
                if ((sparkX - P2[0]) > 6)
                {
                    sparkX = sparkX - 6;
                    return;
                }
                else
                {
                    sparkX = P2[0];
                }
            }
            else
            {
                if ((P2[0] - sparkX) > 6)
                {
                    sparkX = sparkX + 6;
                    return;
                }
                else
                {
                    sparkX = P2[0];
                }
            }

            trailIndex++;
            trailNextIndex++;

            return;
        }

  
    }

    /**
     * Finds the trail segment the spark sits on and sets trailIndex and trailNextIndex for
     * moveAlongPath. The ship's position is added as a final point so the open end counts too, and
     * a spark exactly on a segment's end point is given the next segment. Example: with trail
     * (104, 176), (104, 140) and the ship at (150, 140), a spark at (104, 160) gives 0 and 1, one
     * at (104, 140) gives 1 and 2, and drawSparks then aims at the ship. The spark must lie on a
     * segment, or elementAt throws past the last point.
     */
    public final void findPathIndex()
    {
        Vector aux = new Vector();

        for (int i = 0; i < this.trailPoints.size(); i++)
        {
            aux.addElement(this.trailPoints.elementAt(i));
        }

        int[] lastPoint = new int[2];

        lastPoint[0] = this.playerX;
        lastPoint[1] = this.playerY;
        aux.addElement(lastPoint);

        boolean found = false;
        int pos = 0;

        int[] P1;
        int[] P2;

        while (!found)
        {
            P1 = (int[]) aux.elementAt(pos);
            P2 = (int[]) aux.elementAt(pos + 1);

            if (P1[0] == P2[0])
            {
                if (P1[1] > P2[1])
                {
                    if ((sparkX == P1[0])
                            && (sparkY <= P1[1])
                            && (sparkY >= P2[1]))
                    {
                        found = true;

                        if (sparkY == P2[1])
                        {
                            this.trailIndex = pos + 1;

                            this.trailNextIndex = pos + 2;
                        }
                        else
                        {
                            this.trailIndex = pos;

                            this.trailNextIndex = pos + 1;
                        }
                    }
                }
                else if ((sparkX == P1[0])
                        && (sparkY >= P1[1])
                        && (sparkY <= P2[1]))
                {
                    found = true;

                    if (sparkY == P2[1])
                    {
                        this.trailIndex = pos + 1;

                        this.trailNextIndex = pos + 2;
                    }
                    else
                    {
                        this.trailIndex = pos;

                        this.trailNextIndex = pos + 1;
                    }
                }
            }
            else
            {
                if (P1[1] == P2[1])
                {
                    if (P1[0] > P2[0])
                    {
                        if ((sparkY == P1[1])
                                && (sparkX <= P1[0])
                                && (sparkX >= P2[0]))
                        {
                            found = true;

                            if (sparkX == P2[0])
                            {
                                this.trailIndex = pos + 1;

                                this.trailNextIndex = pos + 2;
                            }
                            else
                            {
                                this.trailIndex = pos;

                                this.trailNextIndex = pos + 1;
                            }
                        }
                    }
                    else if ((sparkY == P1[1])
                            && (sparkX >= P1[0])
                            && (sparkX <= P2[0]))
                    {
                        found = true;
                        if (sparkX == P2[0])
                        {
                            this.trailIndex = pos + 1;

                            this.trailNextIndex = pos + 2;
                        }
                        else
                        {
                            this.trailIndex = pos;

                            this.trailNextIndex = pos + 1;
                        }
                    }
                }
            }

            pos++;
        }
    }

    /**
     * Shows the ending picture with the lines for languageIndex until FIRE or the key with bit
     * 0x200 returns to the main menu. loadImage runs again on every call, and finalImage is
     * cleared on leaving so the picture is not kept.
     */
    private void drawEnding(Graphics graphics)
    {
        graphics.setColor(0x595556);
        graphics.fillRect(0, 0, 208, 208);

        this.finalImage = null;
        this.finalImage  =this.loadImage("/final.png");

        graphics.drawImage(this.finalImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.setFont(Fonts.proportionalSmallFont);

        // Entry languageIndex of endingTexts; the lines are drawn 14 pixels apart from y 129.
        String[] finalTexts = (String[])this.endingTexts.elementAt(this.languageIndex);

        graphics.setColor(0xffffff);

        for(int i=0; i < finalTexts.length; i++)
        {
            graphics.drawString(finalTexts[i], 18, 129 + (i * 14), Graphics.TOP | Graphics.LEFT);
        }

        if (((this.keyState & 0x200) != 0) || ((this.keyState & (1 << Canvas.FIRE)) != 0))
        {
            // Clearing the keys keeps the same press from also selecting in the main menu.
            clearKeys();            
            showMenu(0);
            this.finalImage = null;
        }
    }

    /**
     * gameOverTimer starts at 100; the text appears from 74 down, that is from the 26th frame, and
     * at 0 the main menu opens. The text is drawn twice, one pixel apart, for a shadow.
     */
    private void drawGameOver(Graphics graphics)
    {
        this.gameOverTimer--;

        if(this.gameOverTimer < 75)
        {
            graphics.setFont(Fonts.gameOverFont);
            graphics.setColor(0x113548);
            graphics.drawString("GAME OVER", 104, 86, Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(0xEABA00);
            graphics.drawString("GAME OVER", 103, 85, Graphics.HCENTER | Graphics.TOP);
        }

        if(this.gameOverTimer == 0)
        {
            this.gameOver = false;
            showMenu(0);
        }
    }

    /**
     * Shows the round's background with "Continue" until the key with bit 0x200 is pressed; then
     * the next round loads, or after round 5 gameComplete is set and the ending follows on the
     * next frame.
     */
    private void drawRoundClear(Graphics graphics)
    {
        graphics.setColor(0x595556);
        graphics.fillRect(0, 0, 208, 208);

        graphics.drawImage(this.levelBackground, 6, 6, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(255, 255, 255);
        graphics.setFont(Fonts.proportionalSmallFont);
        graphics.drawString("Continue", 36, 185, Graphics.HCENTER | Graphics.TOP);

        if ((this.keyState & 0x200) != 0)
        {
            clearKeys();
            
            this.level++;
            this.levelClearShown = false;

            // Round 5 was the last, so no round 6 is loaded.
            if(6 == this.level)
            {
                this.gameComplete  = true;
                return;
            }
            this.loadLevel();
        }
    }

    /**
     * Counts down the pause after a winning close and switches to the round-clear screen when it
     * reaches 0.
     */
    private void countdownWait()
    {
        this.roundWinTimer--;

        if(this.roundWinTimer == 0)
        {
            this.roundWon = false;
            this.levelClearShown = true;
        }
    }


    private void drawHud(Graphics graphics)
    {
        graphics.setFont(Fonts.proportionalSmallFont);
        graphics.setColor(0xEABA00);                                

        graphics.drawString("ROUND ", 6, 180, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("SCORE ", 6, 193, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(0xf3, 0xf3, 0xf3);

        graphics.drawString(String.valueOf(this.level), 48, 180, Graphics.TOP | Graphics.LEFT);

        int score = savedScore + levelScore + bonusScore;
        
        graphics.drawString(String.valueOf(score), 48, 193, Graphics.TOP | Graphics.LEFT);

        graphics.setFont(Fonts.plainMediumFont);


        // Percentage from the last closeArea; it stays 0 until the first close of the round.
        String text = "% " + String.valueOf(this.percentClaimed);
        graphics.drawString(text, 160, 183, Graphics.TOP | Graphics.LEFT);

        // One ship icon per life, 12 pixels apart from x 88.
        for (int i = 0; i < this.lives; i++)
        {
            graphics.drawImage(this.shipImage, 88 + (i * 12), 184, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void checkEnemyHit()
    {
        if (this.checkHitByEnemy())
        {
            this.loseLife();
        }
    }

    /**
     * Undoes the current trail: every trail cell in gridMap goes back to 0, the list is emptied
     * and the ship returns to where it left the wall. It needs at least one trail point, which
     * movePlayer adds as soon as the ship leaves the wall. At 0 lives the game-over screen starts.
     */
    private void loseLife()
    {
        this.gameState   = 1;
        this.sparkActive = false;
        this.trailIndex      = 0;
        this.trailNextIndex  = 0;

        this.lives--;

        // Clears each segment between consecutive trail points cell by cell, looping from the
        // smaller coordinate; screen points become grid indexes by subtracting 5.
        for (int i = 0; i < this.trailPoints.size() - 1; i++)
        {
            int[] P1 = (int[]) this.trailPoints.elementAt(i);
            int[] P2 = (int[]) this.trailPoints.elementAt(i + 1);

            int x1 = P1[0] - 5;
            int x2 = P2[0] - 5;
            int y1 = P1[1] - 5;
            int y2 = P2[1] - 5;

            if (x1 == x2)
            {
                if (y1 > y2)
                {
                    for (int j = y2; j <= y1; j++)
                    {
                        this.gridMap[j][x1] = 0;
                    }
                }
                else
                {
                    for (int j = y1; j <= y2; j++)
                    {
                        this.gridMap[j][x1] = 0;
                    }
                }
            }
            else
            {
                if (x1 > x2)
                {
                    for (int j = x2; j <= x1; j++)
                    {
                        this.gridMap[y1][j] = 0;
                    }
                }
                else
                {
                    for (int j = x1; j <= x2; j++)
                    {
                        this.gridMap[y1][j] = 0;
                    }
                }
            }
        }

        // The open end, from the last trail point to the ship's grid position, is not in
        // trailPoints and is cleared separately here.
        int[] lastBend;

        lastBend = (int[]) this.trailPoints.elementAt(this.trailPoints.size() - 1);

        int bendX = lastBend[0] - 5;
        int bendY = lastBend[1] - 5;


        if (bendX == this.gridX)
        {
            if (bendY > this.gridY)
            {
                for (int i = this.gridY; i <= bendY; i++)
                {
                    this.gridMap[i][bendX] = 0;
                }
            }
            else
            {
                for (int i = bendY; i <= this.gridY; i++)
                {
                    this.gridMap[i][bendX] = 0;
                }                
            }
        }
        else
        {
            if (bendX > gridX)
            {
                for (int i = this.gridX; i <= bendX; i++)
                {
                    this.gridMap[bendY][i] = 0;
                }
            }
            else
            {
                for (int i = bendX; i <= this.gridX; i++)
                {
                    this.gridMap[bendY][i] = 0;
                }                
            }

        }

        this.trailPoints.removeAllElements();

        this.pendingDirection = -1;
        this.lastDirection = -5;
        // Back to the position before the trail, with the direction state reset so the next key
        // starts fresh.
        this.playerX = this.lastPlayerX;
        this.playerY = this.lastPlayerY;
        this.gridX = this.playerX - 5;
        this.gridY = this.playerY - 5;

        // Clearing the keys keeps a held key from sending the ship straight back out.
        clearKeys();

        if(0 == this.lives)
        {
            this.gameOver = true;
            this.gameOverTimer = 100;
        }

    }

    /**
     * True as soon as collides returns true for the main enemy or for any small enemy that is
     * still alive, all tested at the ship's screen position.
     */
    private boolean checkHitByEnemy()
    {

        if (this.enemyMain.collides(playerX, playerY))
            return true;    

        if ((this.enemySmallA.alive) && this.enemySmallA.collides(playerX, playerY))
            return true;

        if ((this.enemySmallB.alive) && this.enemySmallB.collides(playerX, playerY))
            return true;

        if ((this.enemySmallB.alive) && this.enemySmallB.collides(playerX, playerY))
            return true;

        if ((this.enemySmallC.alive) && this.enemySmallC.collides(playerX, playerY))
            return true;

        return false;
    }

    /**
     * Splits the open area along the finished trail. fillRegion walks the wall from the trail's
     * end twice, both times starting in the wallSide direction; the first walk overwrites the wall
     * cells it passes with 5, so the second, marking with 6, cannot take that route and follows
     * the wall the other way. Each walk yields a contour and a set of strips. The side without the
     * main enemy becomes claimed, the other becomes the new open area, and score and percentage
     * are recomputed.
     */
    private void closeArea()
    {
        int i, j, k;

        Vector contour1 = null;
        Vector contour2 = null;
        Vector segment2 = null;
        Vector segment1 = null;
        contour1 = new Vector();
        contour2 = new Vector();
        segment1 = new Vector();
        segment2 = new Vector();

        boolean enemyInSegment1 = false;

        int beginX;
        int finishX;
        int beginY;
        int finishY;
        int startX;
        int startY;
        int lastX;
        int lastY;

        // b is the trail's first point, one pixel off the wall where the ship left it; c is the
        // last, on the wall where the trail closed. The walks start at c and stop beside b.
        int[] b = (int[]) this.trailPoints.elementAt(0);

        beginX = b[0];
        finishX = b[0];
        beginY = b[1];
        finishY = b[1];
        startX = b[0];
        startY = b[1];

        int[] c = (int[]) this.trailPoints.elementAt(this.trailPoints.size() - 1);

        lastX = c[0];
        lastY = c[1];

        // Only the inner bends go into the contours, both end points are left out. The loop also
        // finds the trail's bounding box, which fillRegion widens while walking and then scans.
        for (i = 1; i < this.trailPoints.size(); i++)
        {
            int[] d = (int[]) this.trailPoints.elementAt(i);

            if (i != (this.trailPoints.size() - 1))
            {
                contour1.addElement(d);
                contour2.addElement(d);
            }
            if (d[0] < beginX)
            {
                beginX = d[0];
            }
            else
            {
                if (d[0] > finishX)
                {
                    finishX = d[0];
                }
            }
            if (d[1] < beginY)
            {
                beginY = d[1];
            }
            else
            {
                if (d[1] > finishY)
                {
                    finishY = d[1];
                }
            }
        }


        // fillRegion reads and extends contourPoints, so it is seeded with the inner bends before
        // each call, then copied out and emptied after it.
        for (i = 0; i < contour1.size(); i++)
        {
            this.contourPoints.addElement(contour1.elementAt(i));
        }


        this.fillRegion(startX, startY, lastX, lastY,
                 finishX, beginX, beginY, finishY,
                this.wallSide, 5);

        contour1.removeAllElements();

        for (i = 0; i < this.contourPoints.size(); i++)
        {
            contour1.addElement(this.contourPoints.elementAt(i));
        }

        for (i = 0; i < this.regionRects.size(); i++)
        {
            segment1.addElement(this.regionRects.elementAt(i));
        }
        this.regionRects.removeAllElements();
        this.contourPoints.removeAllElements();


        for (i = 0; i < contour2.size(); i++)
        {
            this.contourPoints.addElement(contour2.elementAt(i));
        }

        this.fillRegion(startX, startY, lastX, lastY,
                 finishX, beginX, beginY, finishY,
                this.wallSide, 6);

        contour2.removeAllElements();

        for (i = 0; i < this.contourPoints.size(); i++)
        {
            contour2.addElement(this.contourPoints.elementAt(i));
        }

        for (i = 0; i < this.regionRects.size(); i++)
        {
            segment2.addElement(this.regionRects.elementAt(i));
        }

        this.regionRects.removeAllElements();
        this.contourPoints.removeAllElements();


        enemyInSegment1 = false;

        // The side that holds the main enemy stays open; the other side gets claimed.
        for(k=0; !enemyInSegment1 && k < segment1.size();k++)
        {
            int [] currentQuad = (int[])segment1.elementAt(k);

            // Screen coordinates against each strip, with the right and bottom edges excluded.
            if( (this.enemyMain.x >= currentQuad[0] && this.enemyMain.x < (currentQuad[0]+currentQuad[2])) &&
                 (this.enemyMain.y >= currentQuad[1] && this.enemyMain.y < (currentQuad[1]+currentQuad[3])) )
            {
                enemyInSegment1 = true;

                break;
            }
        }

        if(enemyInSegment1)
        {
            for (i = 0; i < segment2.size(); i++)
            {
                int[] current = (int[]) segment2.elementAt(i);

                // Each strip is widened by one cell on every side so the cells along its edges
                // turn to 2 as well; cells marked 4, the trail, are kept. j and k are screen
                // pixels and subtracting 5 gives the grid index.
                for (j = (current[1] - 1); j <= (current[1] + current[3]); j++)
                {
                    for (k = (current[0] - 1); k <= (current[0] + current[2]); k++)
                    {
                        if(this.gridMap[j - 5][k - 5] != 4)
                            this.gridMap[j - 5][k - 5] = 2;
                    }
                }
            }

            // The open side's strips and contour replace the old open area and boundary.
            this.pathPoints.removeAllElements();
            this.boundaryPoints.removeAllElements();

            for (i = 0; i < segment1.size(); i++)
            {
                this.pathPoints.addElement(segment1.elementAt(i));
            }
            for (i = 0; i < contour1.size(); i++)
            {
                this.boundaryPoints.addElement(contour1.elementAt(i));
            }

        }
        else
        {
            for (i = 0; i < segment1.size(); i++)
            {
                int[] current = (int[]) segment1.elementAt(i);

                for (j = (current[1] - 1); j <= (current[1] + current[3]); j++)
                {
                    for (k = (current[0] - 1); k <= (current[0] + current[2]); k++)
                    {
                        if(this.gridMap[j - 5][k - 5] != 4)
                            this.gridMap[j - 5][k - 5] = 2;
                    }
                }
            }

            this.pathPoints.removeAllElements();
            this.boundaryPoints.removeAllElements();

            for (i = 0; i < segment2.size(); i++)
            {
                this.pathPoints.addElement(segment2.elementAt(i));
            }
            for (i = 0; i < contour2.size(); i++)
            {
                this.boundaryPoints.addElement(contour2.elementAt(i));
            }
        }


        // Writes the new boundary into gridMap as wall, segment by segment, with the last corner
        // joined to the first; this also turns the trail and the open side's walk marks back into
        // wall cells.
        for (i = 0; i < this.boundaryPoints.size(); i++)
        {
            int[] begin = (int[]) this.boundaryPoints.elementAt(i);
            int[] finish = (int[]) this.boundaryPoints.elementAt((i + 1) % this.boundaryPoints.size());
            int x1 = begin[0] - 5;
            int x2 = finish[0] - 5;
            int y1 = begin[1] - 5;
            int y2 = finish[1] - 5;

            if (x1 == x2)
            {
                if (y1 > y2)
                {
                    for (j = y2; j <= y1; j++)
                    {
                        this.gridMap[j][x1] = 1;
                    }
                }
                else
                {
                    for (j = y1; j <= y2; j++)
                    {
                        this.gridMap[j][x1] = 1;
                    }
                }
            }
            else
            {
                if (x1 > x2)
                {
                    for (j = x2; j <= x1; j++)
                    {
                        this.gridMap[y1][j] = 1;
                    }
                }
                else
                {
                    for (j = x1; j <= x2; j++)
                    {
                        this.gridMap[y1][j] = 1;
                    }
                }
            }
        }

        // Items and kills are checked only now, because both test single grid cells for the value
        // 2 written above.
        this.collectItems();

        this.killClaimedEnemies();

        this.trailPoints.removeAllElements();

        int openArea = 0;

        for( i =0 ; i < this.pathPoints.size() ; i++)
        {
            int[] rect = (int[])this.pathPoints.elementAt(i);

            openArea += rect[2] * rect[3];
        }

        // 34825 is the full playfield area (175 * 199)
        int claimedArea = 34825-openArea;
        // The divisor drops by 4 per round, from 46 in round 1 to 30 in round 5. Example: a
        // claimed area of 17412 in round 1 gives levelScore 17412 / 46 = 378 and percentClaimed
        // 1741200 / 34825 = 49, truncated.
        levelScore = (claimedArea) / (50-(level*4));
        percentClaimed = (claimedArea * 100)/34825;

        // 80 percent needs a claimed area of at least 27860 cells, since 27860 * 100 is exactly 80
        // * 34825.
        if(this.percentClaimed >= 80)
        {
            this.savedScore += this.levelScore;
            this.levelScore =0;
            this.roundWon = true;
            this.slowActive  = false;
            this.roundWinTimer = 60;
        }
    }

    /**
     * A small enemy dies when the grid cell under its position, [y - 5][x - 5], is claimed; each
     * kill adds 200 to bonusScore. Dead enemies are skipped, so none is counted twice.
     */
    private void killClaimedEnemies()
    {
        if((this.enemySmallA.alive) && (this.gridMap[this.enemySmallA.y-5][this.enemySmallA.x-5] == 2))
        {
            this.enemySmallA.alive = false;
            this.bonusScore += 200;
        }

        if((this.enemySmallB.alive) && (this.gridMap[this.enemySmallB.y-5][this.enemySmallB.x-5] == 2))
        {
            this.enemySmallB.alive = false;
            this.bonusScore += 200;
        }

        if((this.enemySmallC.alive) && (this.gridMap[this.enemySmallC.y-5][this.enemySmallC.x-5] == 2))
        {
            this.enemySmallC.alive = false;
            this.bonusScore += 200;
        }
    }

    /**
     * For each marker whose filled flag is still set, tests one grid cell inside it. Once that
     * cell is claimed, the marker's entry in enemyPowerups takes effect, its icon is added to
     * itemList at the matching screen point, and filled is cleared so it fires once. Cell [6][6]
     * is screen point (11, 11), [6][171] is (176, 11), [147][6] is (11, 152), [147][171] is (176,
     * 152) and [78][90] is (95, 83). Any other value only clears the flag.
     */
    private void collectItems()
    {
        if((this.cornerA.filled && (this.gridMap[6][6]) == 2))
        {
            if(this.enemyPowerups[0] == 10)
            {
                // Speed effect for 150 frames, shown with icon kind 2, boxSpeedImage.
                slowActive = true;
                slowTimer = 150;
                int[] d = new int[3];
                d[0] = 2;
                d[1] = 11;
                d[2] = 11;
                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[0] == 20)
            {
                // Freeze for 100 frames, shown with icon kind 0, boxTrailImage.
                freezeActive = true;
                freezeTimer = 100;
                int[] d = new int[3];
                d[0] = 0;
                d[1] = 11;
                d[2] = 11;
                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[0] == 30)
            {
                // Bonus grows by 25 per round: 100 in round 1, 150 in round 3, 200 in round 5.
                this.bonusScore += 100 + ((level-1) * 25);
                int[] d = new int[3];
                d[0] = 1;
                d[1] = 11;
                d[2] = 11;
                this.itemList.addElement(d);
            }

            this.cornerA.filled = false;
        }

        if((this.cornerB.filled && (this.gridMap[6][171]) == 2))
        {
            if(this.enemyPowerups[1] == 10)
            {
                slowActive = true;
                slowTimer = 150;
                int[] d = new int[3];
                d[0] = 2;
                d[1] = 176;
                d[2] = 11;
                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[1] == 20)
            {
                freezeActive = true;
                freezeTimer = 100;
                int[] d = new int[3];
                d[0] = 0;
                d[1] = 176;
                d[2] = 11;
                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[1] == 30)
            {
                this.bonusScore += 100 + ((level-1) * 25);
                int[] d = new int[3];
                d[0] = 1;
                d[1] = 176;
                d[2] = 11;
                this.itemList.addElement(d);
            }

            this.cornerB.filled = false;
        }

        if((this.cornerC.filled && (this.gridMap[147][6]) == 2))
        {
            if(this.enemyPowerups[2] == 10)
            {
                slowActive = true;
                slowTimer = 150;
                int[] d = new int[3];
                d[0] = 2;
                d[1] = 11;
                d[2] = 152;
                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[2] == 20)
            {
                freezeActive = true;
                freezeTimer = 100;
                int[] d = new int[3];
                d[0] = 0;
                d[1] = 11;
                d[2] = 152;
                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[2] == 30)
            {
                this.bonusScore += 100 + ((level-1) * 25);
                int[] d = new int[3];
                d[0] = 1;
                d[1] = 11;
                d[2] = 152;
                this.itemList.addElement(d);
            }

            this.cornerC.filled = false;
        }

        if((this.cornerD.filled && (this.gridMap[147][171]) == 2))
        {
            if(this.enemyPowerups[3] == 10)
            {
                slowActive = true;
                slowTimer = 150;
                int[] d = new int[3];
                d[0] = 2;
                d[1] = 176;
                d[2] = 152;

                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[3] == 20)
            {
                freezeActive = true;
                freezeTimer = 100;
                int[] d = new int[3];
                d[0] = 0;
                d[1] = 176;
                d[2] = 152;
                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[3] == 30)
            {
                this.bonusScore += 100 + ((level-1) * 25);
                int[] d = new int[3];
                d[0] = 1;
                d[1] = 176;
                d[2] = 152;
                this.itemList.addElement(d);
            }

            this.cornerD.filled = false;
        }

        if((this.centerMarker.filled) && (this.gridMap[78][90] == 2))
        {
            if(this.enemyPowerups[4] == 10)
            {
                slowActive = true;
                slowTimer = 150;
                int[] d = new int[3];
                d[0] = 2;
                d[1] = 95;
                d[2] = 83;

                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[4] == 20)
            {
                freezeActive = true;
                freezeTimer = 100;
                int[] d = new int[3];
                d[0] = 0;
                d[1] = 95;
                d[2] = 83;
                this.itemList.addElement(d);
            }
            else if (this.enemyPowerups[4] == 30)
            {
                this.bonusScore += 100 + ((level-1) * 25);
                int[] d = new int[3];
                d[0] = 1;
                d[1] = 95;
                d[2] = 83;
                this.itemList.addElement(d);
            }

            this.centerMarker.filled = false;
        }

    }

    // Walks along the wall from the trail end back to the trail start, marking it with
    // imprint and collecting the corners, then scans the enclosed box into rectangles.
    private void fillRegion(int newX, int newY, int endX, int endY,
            int finishX, int beginX, int beginY, int finishY,
            int wallDirection, int imprint)
    {
        int j, k;


        // Grid indexes of endX, endY; every step moves both pairs together.
        int rowX = (endX - 5);
        int rowY = (endY - 5);

        boolean found = true;

        while (found)
        {
            // Stop test: the walk is one pixel beside the trail start, vertically here and
            // horizontally in the next branch. When it arrives while moving across that line, the
            // arrival point is a corner and is added.
            if ((endX == newX) && ((endY == newY + 1) || (endY == newY - 1)))
            {
                if ((wallDirection == 0) || (wallDirection == 1))
                {
                    int[] v = new int[2];
                    v[0] = endX;
                    v[1] = endY;

                    this.contourPoints.addElement(v);
                }

                // Only a cell holding 6, so only on the second walk, is changed to 4, the trail
                // value.
                if (this.gridMap[rowY][rowX] == 6)
                {
                    this.gridMap[rowY][rowX] = 4;
                }
                found = false;
            }
            else if ((endY == newY) && ((endX == newX + 1) || (endX == newX - 1)))
            {
                if ((wallDirection == 2) || (wallDirection == 3))
                {
                    int[] v = new int[2];
                    v[0] = endX;
                    v[1] = endY;

                    this.contourPoints.addElement(v);
                }

                if (this.gridMap[rowY][rowX] == 6)
                {
                    this.gridMap[rowY][rowX] = 4;
                }
                found = false;
            }


            else
            {
                // Direction 0, moving left: keep going left over wall, else turn up, else turn
                // down. Each step overwrites three cells with imprint, which is what keeps the
                // other walk off this route. The frame lines x 5 and 203 and y 5 and 179 are
                // tested first so no probe leaves the array.
                if (wallDirection == 0)
                {
                    if (endX != 5)
                    {
                        if (gridMap[rowY][rowX - 1] == 1)
                        {

                            gridMap[rowY][rowX - 1] = (short) imprint;
                            gridMap[rowY][rowX - 2] = (short) imprint;
                            gridMap[rowY][rowX - 3] = (short) imprint;


                            endX -= 3;
                            rowX -= 3;

                            if (endX < beginX)
                            {
                                beginX = endX;
                            }
                            continue;
                        }
                    }

                    if (endY != 5)
                    {
                        if (gridMap[rowY - 1][rowX] == 1)
                        {
                            int[] v = new int[2];
                            v[0] = endX;
                            v[1] = endY;

                            contourPoints.addElement(v);


                            gridMap[rowY - 1][rowX] = (short) imprint;
                            gridMap[rowY - 2][rowX] = (short) imprint;
                            gridMap[rowY - 3][rowX] = (short) imprint;

                            endY -= 3;
                            rowY -= 3;

                            if (endY < beginY)
                            {
                                beginY = endY;
                            }

                            wallDirection = 2;
                            continue;
                        }
                    }

                    if (endY != 179)
                    {
                        if (gridMap[rowY + 1][rowX] == 1)
                        {
                            int[] v = new int[2];
                            v[0] = endX;
                            v[1] = endY;

                            contourPoints.addElement(v);


                            gridMap[rowY + 1][rowX] = (short) imprint;
                            gridMap[rowY + 2][rowX] = (short) imprint;
                            gridMap[rowY + 3][rowX] = (short) imprint;

                            endY += 3;
                            rowY += 3;

                            if (endY > finishY)
                            {
                                finishY = endY;
                            }

                            wallDirection = 3;
                        }
                    }

                } else if (wallDirection == 1)
                {
                    // Direction 1, moving right: right over wall, else turn up, else turn down.
                    if (endX != 203)
                    {
                        if (gridMap[rowY][rowX + 1] == 1)
                        {

                            gridMap[rowY][rowX + 1] = (short) imprint;
                            gridMap[rowY][rowX + 2] = (short) imprint;
                            gridMap[rowY][rowX + 3] = (short) imprint;


                            endX += 3;
                            rowX += 3;

                            if (endX > finishX)
                            {
                                finishX = endX;
                            }
                            continue;
                        }
                    }

                    if (endY != 5)
                    {
                        if (gridMap[rowY - 1][rowX] == 1)
                        {
                            int[] v = new int[2];
                            v[0] = endX;
                            v[1] = endY;

                            contourPoints.addElement(v);


                            gridMap[rowY - 1][rowX] = (short) imprint;
                            gridMap[rowY - 2][rowX] = (short) imprint;
                            gridMap[rowY - 3][rowX] = (short) imprint;

                            endY -= 3;
                            rowY -= 3;

                            if (endY < beginY)
                            {
                                beginY = endY;
                            }

                            wallDirection = 2;
                            continue;
                        }
                    }

                    if (endY != 179)
                    {
                        if (gridMap[rowY + 1][rowX] == 1)
                        {
                            int[] v = new int[2];
                            v[0] = endX;
                            v[1] = endY;

                            contourPoints.addElement(v);


                            gridMap[rowY + 1][rowX] = (short) imprint;
                            gridMap[rowY + 2][rowX] = (short) imprint;
                            gridMap[rowY + 3][rowX] = (short) imprint;
                            endY += 3;
                            rowY += 3;

                            if (endY > finishY)
                            {
                                finishY = endY;
                            }

                            wallDirection = 3;
                            continue;
                        }
                    }

                }
                else if (wallDirection == 2)
                {
                    // Direction 2, moving up: up over wall, else turn left, else turn right.
                    if (endY != 5)
                    {
                        if (gridMap[rowY - 1][rowX] == 1)
                        {


                            gridMap[rowY - 1][rowX] = (short) imprint;
                            gridMap[rowY - 2][rowX] = (short) imprint;
                            gridMap[rowY - 3][rowX] = (short) imprint;


                            endY -= 3;
                            rowY -= 3;

                            if (endY < beginY)
                            {
                                beginY = endY;
                            }

                            continue;
                        }
                    }

                    if (endX != 5)
                    {
                        if (gridMap[rowY][rowX - 1] == 1)
                        {
                            int[] v = new int[2];
                            v[0] = endX;
                            v[1] = endY;

                            contourPoints.addElement(v);


                            gridMap[rowY][rowX - 1] = (short) imprint;
                            gridMap[rowY][rowX - 2] = (short) imprint;
                            gridMap[rowY][rowX - 3] = (short) imprint;

                            endX -= 3;
                            rowX -= 3;

                            if (endX < beginX)
                            {
                                beginX = endX;
                            }

                            wallDirection = 0;
                        }
                    }

                    if (endX != 203)
                    {
                        if (gridMap[rowY][rowX + 1] == 1)
                        {
                            int[] v = new int[2];
                            v[0] = endX;
                            v[1] = endY;

                            contourPoints.addElement(v);


                            gridMap[rowY][rowX + 1] = (short) imprint;
                            gridMap[rowY][rowX + 2] = (short) imprint;
                            gridMap[rowY][rowX + 3] = (short) imprint;


                            endX += 3;
                            rowX += 3;

                            if (endX > finishX)
                            {
                                finishX = endX;
                            }

                            wallDirection = 1;
                        }
                    }

                }
                else if (wallDirection == 3)
                {
                    // Direction 3, moving down: down over wall, else turn left, else turn right.
                    if (endY != 179)
                    {
                        if (gridMap[rowY + 1][rowX] == 1)
                        {


                            gridMap[rowY + 1][rowX] = (short) imprint;
                            gridMap[rowY + 2][rowX] = (short) imprint;
                            gridMap[rowY + 3][rowX] = (short) imprint;


                            endY += 3;
                            rowY += 3;

                            if (endY > finishY)
                            {
                                finishY = endY;
                            }

                            continue;
                        }
                    }

                    if (endX != 5)
                    {
                        if (gridMap[rowY][rowX - 1] == 1)
                        {
                            int[] v = new int[2];
                            v[0] = endX;
                            v[1] = endY;

                            contourPoints.addElement(v);


                            gridMap[rowY][rowX - 1] = (short) imprint;
                            gridMap[rowY][rowX - 2] = (short) imprint;
                            gridMap[rowY][rowX - 3] = (short) imprint;

                            endX -= 3;
                            rowX -= 3;

                            if (endX < beginX)
                            {
                                beginX = endX;
                            }

                            wallDirection = 0;
                        }
                    }

                    if (endX != 203)
                    {
                        if (gridMap[rowY][rowX + 1] == 1)
                        {
                            int[] v = new int[2];
                            v[0] = endX;
                            v[1] = endY;

                            contourPoints.addElement(v);


                            gridMap[rowY][rowX + 1] = (short) imprint;
                            gridMap[rowY][rowX + 2] = (short) imprint;
                            gridMap[rowY][rowX + 3] = (short) imprint;


                            endX += 3;
                            rowX += 3;

                            if (endX > finishX)
                            {
                                finishX = endX;
                            }

                            wallDirection = 1;
                        }
                    }

                }
            }
        }

        // Scan phase in grid indexes over the rows strictly inside the box, reading every third
        // column from the left edge of the box. begin is -1 while looking for a run's left edge,
        // that edge's column while inside a run, and -2 right after a run ended; cells holding
        // imprint or 4 count as edges.
        for (j = (beginY + 1 - 5); j < (finishY - 5); j++)
        {
            k = beginX - 5;

            int begin = -1;
            int mode = 0;
            boolean edgeAlongRow = false;

            while (k <= (finishX - 5))
            {
                if ((begin == -1) && ((this.gridMap[j][k] == imprint) || (this.gridMap[j][k] == 4)))
                {
                    if (k < 198)
                    {
                        // A boundary cell followed by an open cell (0 or 3) starts a run. When the
                        // next cell is boundary as well, the edge lies along this row and
                        // edgeAlongRow remembers that.
                        if ((this.gridMap[j][k + 1] != 0) && (this.gridMap[j][k + 1] != 3))
                        {
                            if ((this.gridMap[j][k + 1] == imprint) || (this.gridMap[j][k + 1] == 4))
                            {
                                edgeAlongRow = true;
                            }
                        }
                        else if (!edgeAlongRow)
                        {
                            begin = k;
                        }
                        else
                        {
                            // At the right end of an edge lying along the row, rectangles already
                            // found for earlier rows tell whether the cells ahead are inside. When
                            // the cell above is off the edge and the one below is on it, a run
                            // starts only if the cell above lies in such a rectangle; otherwise it
                            // starts only if the cell above and to the left lies in none.
                            if ((this.gridMap[j - 1][k] != imprint) && (this.gridMap[j - 1][k] != 4))
                            {
                                if ((this.gridMap[j + 1][k] == imprint) || (this.gridMap[j + 1][k] == 4))
                                {
                                    int probeX = k;
                                    int probeY = j - 1;

                                    boolean inRect = false;

                                    for (int a = 0 ; !inRect && a < this.regionRects.size() ; a++)
                                    {
                                        int[] c =  (int[])this.regionRects.elementAt(a);

                                        if( (probeY >= c[1]-5 && probeY < (c[1]-5+c[3])) && (probeX >= c[0]-5 && probeX < (c[0]-5+c[2])) )
                                            inRect = true;
                                    }

                                    if(inRect)
                                        begin = k;
                                }
                            }
                            else
                            {
                                int probeX = k - 1;
                                int probeY = j - 1;

                                boolean inRect = false;

                                for (int a = 0 ; !inRect && a < this.regionRects.size() ; a++)
                                {
                                    int[] c =  (int[])this.regionRects.elementAt(a);

                                    if( (probeY >= c[1]-5 && probeY < (c[1]-5+c[3])) && (probeX >= c[0]-5 && probeX < (c[0]-5+c[2])) )
                                        inRect = true;
                                }

                                if(!inRect)
                                    begin = k;
                            }

                            edgeAlongRow = false;
                        }
                    }

                    // Edge cells are passed three columns at a time, like every other step of the
                    // scan.
                    k += 3;
                    continue;
                }

                // A run ends at the next edge cell, and its inside cells, from begin + 1 to k - 1,
                // become a one-row rectangle in screen pixels. Example: edges at columns 30 and 90
                // on row 50 give {36, 55, 59, 1}; if {36, 40, 59, 15} is already listed, its
                // bottom reaches row 55, so it grows to height 16 instead.
                if (begin > -1 && ((this.gridMap[j][k] == imprint) || (this.gridMap[j][k] == 4)))
                {
                    int[] v = new int[4];

                    v[0] = begin + 1 + 5;

                    v[1] = j + 5;
                    v[2] = k - (begin + 1);
                    v[3] = 1;

                    boolean extended = false;

                    // Grow a rectangle of the previous row when this run continues it.
                    for (int l = 0; !extended && l < this.regionRects.size(); l++)
                    {
                        int [] currentQuad = (int[])this.regionRects.elementAt(l);

                        if ((v[0] == currentQuad[0]) && (v[1] == (currentQuad[1]+currentQuad[3])) && (v[2] == currentQuad[2]))
                        {
                            currentQuad[3]++;

                            this.regionRects.setElementAt(currentQuad, l);

                            extended = true;
                        }
                    }

                    if (!extended)
                    {
                        this.regionRects.addElement(v);
                    }

                    // mode 20 when the closing edge is a single cell, so what follows is outside
                    // until the next edge; mode 10 when the edge continues along the row, so its
                    // end decides whether a new run starts.
                    if (k < 198)
                    {
                        mode = ((this.gridMap[j][k + 1] != imprint) && (this.gridMap[j][k + 1] != 4)) ? 20 : 10;
                    }

                    begin = -2;
                }
                else if (begin == -2)
                {
                    // Same test as at a run's start, except that a failed test switches to mode 20
                    // and skips cells until the next edge.
                    if (mode == 10)
                    {
                        if ((this.gridMap[j - 1][k] != imprint) && (this.gridMap[j - 1][k] != 4))
                        {
                            if ((this.gridMap[j + 1][k] == imprint) || (this.gridMap[j + 1][k] == 4))
                            {
                                int probeX = k;
                                int probeY = j - 1;

                                boolean inRect = false;

                                for (int a = 0 ; !inRect && a < this.regionRects.size() ; a++)
                                {
                                    int[] c =  (int[])this.regionRects.elementAt(a);

                                    if( (probeY >= c[1]-5 && probeY < (c[1]-5+c[3])) && (probeX >= c[0]-5 && probeX < (c[0]-5+c[2])) )
                                        inRect = true;
                                }

                                if(inRect)
                                {
                                    begin = k;
                                }
                                else
                                {
                                    mode = 20;
                                }
                            }
                        }
                        else
                        {
                            int probeX = k - 1;
                            int probeY = j - 1;

                            boolean inRect = false;

                            for (int a = 0 ; !inRect && a < this.regionRects.size() ; a++)
                            {
                                int[] c =  (int[])this.regionRects.elementAt(a);

                                if( (probeY >= c[1]-5 && probeY < (c[1]-5+c[3])) && (probeX >= c[0]-5 && probeX < (c[0]-5+c[2])) )
                                    inRect = true;
                            }

                            if(!inRect)
                            {
                                begin = k;
                            }
                            else
                            {
                                mode = 20;
                            }
                        }

                        k += 3;
                        continue;
                    }

                    // Outside cells are skipped; at the next edge begin becomes -1 without
                    // advancing k, so the same cell is examined again as a possible left edge.
                    if (mode == 20)
                    {
                        if ((this.gridMap[j][k] != 4) && (this.gridMap[j][k] != imprint))
                        {
                            k += 3;
                            continue;
                        }

                        begin = -1;
                    }

                    continue;
                }

                k += 3;
            }
        }
    }


    /**
     * Applies pendingDirection once. On the wall (state 1) the ship slides 3 pixels over wall
     * cells, or, when the next cell is open, leaves the wall: it saves its position for loseLife,
     * steps 1 pixel, stores that point as the trail's first, marks cells 4 and steps 2 more, so
     * every move still spans 3 pixels. Off the wall (state 2) it steps 3 pixels, marks the crossed
     * cells 4 and ends the trail on landing on wall. Any other neighbour value blocks the move.
     */
    private void movePlayer()
    {
        if (this.gameState == 1)
        {
            if (this.pendingDirection == 0)
            {
                // handleInput only sets direction 0 when playerX is not 5, so gridX - 1 stays
                // inside the array.
                if (this.playerX != 5 && this.gridMap[this.gridY][this.gridX - 1] == 1)
                {

                    this.playerX = this.playerX - 3;

                    this.gridX = this.gridX - 3;

                } else if (this.gridMap[this.gridY][this.gridX - 1] == 0)
                {
                    this.gameState = 2;


                   lastPlayerX = playerX;
                   lastPlayerY = playerY;


                   playerX = playerX - 1;

                   gridX = gridX - 1;

                   int[] a = new int[2] ;

                   a[0] = playerX;

                   a[1] = playerY;

                   trailPoints.addElement(a);


                    this.lastDirection = this.pendingDirection;

                    this.gridMap[this.gridY][this.gridX] = 4;
                    this.gridMap[this.gridY][this.gridX - 1] = 4;


                    // Wall two cells further on means the trail is only 3 pixels long, so it
                    // closes at once on that wall point.
                    if (this.gridMap[this.gridY][this.gridX - 2] == 1)
                    {
                        int[] v = new int[2];
                        v[0] = (this.playerX - 2);
                        v[1] = this.playerY;

                        this.trailPoints.addElement(v);

                        this.areaClosed = true;

                        this.wallSide = 0;

                        clearKeys();
                    }

                    this.gridMap[this.gridY][this.gridX - 2] = 4;


                    this.playerX = this.playerX - 2;

                    this.gridX = this.gridX - 2;

                    this.pendingDirection = -1;

                    return;
                }

                // After sliding, an open cell ahead means the wall turns away here; clearing the
                // keys stops a held key from carrying the ship off the wall on the next frame, so
                // leaving needs a fresh press.
                if (this.playerX != 5 && this.gridMap[this.gridY][this.gridX - 1] == 0)
                    clearKeys();           

                this.pendingDirection = -1;
                return;
            } else if (this.pendingDirection == 1)
            {
                if (this.playerX != 203 && this.gridMap[this.gridY][this.gridX + 1] == 1)
                {

                    this.playerX = this.playerX + 3;

                    this.gridX = this.gridX + 3;

                }
                else if (this.gridMap[this.gridY][this.gridX + 1] == 0)
                {
                    this.gameState = 2;

                    lastPlayerX = playerX;
                    lastPlayerY = playerY;


                    playerX = playerX + 1;
                    gridX = gridX + 1;

                    int[] a = new int[2] ;
                    a[0] = playerX;
                    a[1] = playerY;

                    this.trailPoints.addElement(a);


                    this.lastDirection = this.pendingDirection;

                    this.gridMap[this.gridY][this.gridX] = 4;
                    this.gridMap[this.gridY][this.gridX + 1] = 4;

                    if (this.gridMap[this.gridY][this.gridX + 2] == 1)
                    {
                        int[] v = new int[2];
                        v[0] = (this.playerX + 2);
                        v[1] = this.playerY;

                        this.trailPoints.addElement(v);

                        this.areaClosed = true;

                        this.wallSide = 1;

                        clearKeys();
                    }

                    this.gridMap[this.gridY][this.gridX + 2] = 4;

                    this.playerX = this.playerX + 2;

                    this.gridX = this.gridX + 2;

                    this.pendingDirection = -1;

                    return;
                }
                
                if (this.playerX != 203 && this.gridMap[this.gridY][this.gridX + 1] == 0)
                    clearKeys();                

                this.pendingDirection = -1;

                return;
            } else if (this.pendingDirection == 2)
            {
                if (this.playerY != 5 && this.gridMap[this.gridY - 1][this.gridX] == 1)
                {

                    this.playerY = this.playerY - 3;
                    this.gridY = this.gridY - 3;

                }
                else if (this.gridMap[this.gridY - 1][this.gridX] == 0)
                {
                    this.gameState = 2;

                    lastPlayerX = playerX;
                    lastPlayerY = playerY;


                    playerY = playerY - 1;
                    gridY = gridY - 1;

                    int[] a = new int[2] ;
                    a[0] = playerX;
                    a[1] = playerY;
                    trailPoints.addElement(a);


                    lastDirection = pendingDirection;

                    this.gridMap[this.gridY][this.gridX] = 4;
                    this.gridMap[this.gridY-1][this.gridX] = 4;


                    if (this.gridMap[this.gridY - 2][this.gridX] == 1)
                    {
                        int[] v = new int[2];
                        v[0] = this.playerX;
                        v[1] = (this.playerY-2);

                        this.trailPoints.addElement(v);

                        this.areaClosed = true;

                        this.wallSide = 2;

                        clearKeys();
                    }

                    this.gridMap[this.gridY - 2][this.gridX] = 4;

                    this.playerY = this.playerY - 2;

                    this.gridY = this.gridY - 2;


                    pendingDirection = -1;

                 
                        return;
                }
                
                if (this.playerY != 5 && this.gridMap[this.gridY - 1][this.gridX] == 0)
                    clearKeys();                

                this.pendingDirection = -1;

                return;
            } else if (this.pendingDirection == 3)
            {
                if (this.playerY != 179 && this.gridMap[this.gridY + 1][this.gridX] == 1)
                {

                    this.playerY = this.playerY + 3;
                    this.gridY = this.gridY + 3;

                }
                else if (this.gridMap[this.gridY + 1][this.gridX] == 0)
                {
                    this.gameState = 2;

                    lastPlayerX = playerX;
                    lastPlayerY = playerY;


                    this.playerY = this.playerY + 1;
                    gridY = gridY + 1;

                    int[] a = new int[2] ;
                    a[0] = playerX;
                    a[1] = playerY;
                    this.trailPoints.addElement(a);


                    this.lastDirection = this.pendingDirection;

                    this.gridMap[this.gridY][this.gridX] = 4;
                    this.gridMap[this.gridY+1][this.gridX] = 4;


                    if (this.gridMap[this.gridY +2][this.gridX] == 1)
                    {
                        int[] v = new int[2];
                        v[0] = this.playerX;
                        v[1] = (this.playerY+2);

                        this.trailPoints.addElement(v);

                        this.areaClosed = true;

                        this.wallSide = 3;

                        clearKeys();
                    }

                    this.gridMap[this.gridY + 2][this.gridX] = 4;

                    this.playerY = this.playerY + 2;
                    this.gridY = this.gridY + 2;

                    this.pendingDirection = -1;

                    return;
                }
                

                if (this.playerY != 179 && this.gridMap[this.gridY + 1][this.gridX] == 0)
                    clearKeys();               

                this.pendingDirection = -1;
                return;
            }


        } else if (this.gameState == 2)
        {
            // Off the wall nothing is checked before the step; handleInput has already refused a
            // step whose cell three ahead is trail or 3.
            if (this.pendingDirection == 0)
            {
                this.playerX = this.playerX - 3;
                this.gridX = this.gridX - 3;

                // Tested before the marking below, which overwrites the landed cell with 4.
                if (this.gridMap[this.gridY][this.gridX] == 1)
                {
                    int[] v = new int[2];
                    v[0] = playerX;
                    v[1] = playerY;

                    this.trailPoints.addElement(v);

                    this.areaClosed = true;

                    this.sparkActive  = false;

                    this.wallSide = 0;

                    clearKeys();
                }

                this.pendingDirection = -1;

                // The landed cell and the three behind it become trail; the last of them was
                // already trail from the previous step.
                this.gridMap[this.gridY][this.gridX] = 4;
                this.gridMap[this.gridY][this.gridX + 1] = 4;
                this.gridMap[this.gridY][this.gridX + 2] = 4;
                this.gridMap[this.gridY][this.gridX + 3] = 4;

            } else if (this.pendingDirection == 1)
            {
                this.playerX = this.playerX + 3;

                this.gridX = this.gridX + 3;

                if (this.gridMap[this.gridY][this.gridX] == 1)
                {
                    int[] v = new int[2];
                    v[0] = this.playerX;
                    v[1] = this.playerY;

                    this.trailPoints.addElement(v);

                    this.areaClosed  = true;

                    this.sparkActive = false;

                    this.wallSide = 1;

                    clearKeys();
                }

                this.pendingDirection = -1;

                this.gridMap[this.gridY][this.gridX] = 4;
                this.gridMap[this.gridY][this.gridX - 1] = 4;
                this.gridMap[this.gridY][this.gridX - 2] = 4;
                this.gridMap[this.gridY][this.gridX - 3] = 4;

            } else if (this.pendingDirection == 2)
            {
                this.playerY = this.playerY - 3;

                this.gridY = this.gridY - 3;

                if (this.gridMap[this.gridY][this.gridX] == 1)
                {
                    int[] v = new int[2];
                    v[0] = this.playerX;
                    v[1] = this.playerY;

                    this.trailPoints.addElement(v);
                    this.areaClosed  = true;
                    this.sparkActive = false;

                    this.wallSide = 2;

                    clearKeys();
                }

                this.pendingDirection = -1;

                this.gridMap[this.gridY][this.gridX] = 4;
                this.gridMap[this.gridY + 1][this.gridX] = 4;
                this.gridMap[this.gridY + 2][this.gridX] = 4;
                this.gridMap[this.gridY + 3][this.gridX] = 4;

            } else if (this.pendingDirection == 3)
            {
                this.playerY = this.playerY + 3;

                this.gridY = this.gridY + 3;

                if (this.gridMap[this.gridY][this.gridX] == 1)
                {
                    int[] v = new int[2];
                    v[0] = this.playerX;
                    v[1] = this.playerY;

                    this.trailPoints.addElement(v);

                    this.areaClosed = true;

                    this.sparkActive = false;

                    this.wallSide = 3;

                    clearKeys();
                }

                this.pendingDirection = -1;

                this.gridMap[this.gridY][this.gridX] = 4;
                this.gridMap[this.gridY - 1][this.gridX] = 4;
                this.gridMap[this.gridY - 2][this.gridX] = 4;

                this.gridMap[this.gridY - 3][this.gridX] = 4;

            }

        }
    }

    /**
     * Draws each trail segment and then the open end from the last point to the ship; it needs at
     * least one trail point, which exists whenever gameState is 2.
     */
    private void drawTrail(Graphics graphics)
    {
        graphics.setColor(255, 255, 255);

        for (int i = 0; i < this.trailPoints.size() - 1; i++)
        {
            int[] S = (int[]) this.trailPoints.elementAt(i);
            int[] E = (int[]) this.trailPoints.elementAt(i + 1);

            graphics.drawLine(S[0], S[1], E[0], E[1]);
        }

        int[] lastPoint = (int[]) this.trailPoints.elementAt(this.trailPoints.size() - 1);

        graphics.drawLine(lastPoint[0], lastPoint[1], this.playerX, this.playerY);
    }

    private void drawPlayer(Graphics graphics)
    {
        graphics.drawImage(this.shipImage, this.playerX, this.playerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Speed comes from repeated move calls per frame, each given the ship's position. Across
     * rounds 1 to 5 the main enemy gets 1, 2, 3, 3 and 4 calls, small enemy A 2, 3, 3, 3 and 4, B
     * 2, 2, 3, 4 and 4, and C 2, 2, 2, 3 and 4.
     */
    private void moveEnemies()
    {
        this.enemyMain.move(this.playerX, this.playerY);

        if(this.level > 1)
            this.enemyMain.move(this.playerX, this.playerY);

        if(this.level > 2)
            this.enemyMain.move(this.playerX, this.playerY);

        if(this.level == 5)
            this.enemyMain.move(this.playerX, this.playerY);

        if(this.enemySmallA.alive)
            this.enemySmallA.move(this.playerX, this.playerY);

        if(this.enemySmallA.alive)
            this.enemySmallA.move(this.playerX, this.playerY);

        if(this.level > 1)
            if(this.enemySmallA.alive)
               this.enemySmallA.move(this.playerX, this.playerY);

        if(this.level == 5)
            if(this.enemySmallA.alive)
                this.enemySmallA.move(this.playerX, this.playerY);

        if(this.enemySmallB.alive)
            this.enemySmallB.move(this.playerX, this.playerY);

        if(this.enemySmallB.alive)
            this.enemySmallB.move(this.playerX, this.playerY);

        if(this.level > 2)
            if(this.enemySmallB.alive)
                this.enemySmallB.move(this.playerX, this.playerY);

        if(this.level > 3)
            if(this.enemySmallB.alive)
                this.enemySmallB.move(this.playerX, this.playerY);

        if(this.enemySmallC.alive)
            this.enemySmallC.move(this.playerX, this.playerY);

        if(this.enemySmallC.alive)
            this.enemySmallC.move(this.playerX, this.playerY);

        if(this.level > 3)
            if(this.enemySmallC.alive)
                this.enemySmallC.move(this.playerX, this.playerY);

        if(this.level == 5)
            if(this.enemySmallC.alive)
                this.enemySmallC.move(this.playerX, this.playerY);
    }

    /**
     * The main enemy uses monsterImage and the small ones monsterKillImage, all centred on their
     * positions.
     */
    private void drawEnemies(Graphics graphics)
    {

           graphics.drawImage(this.monsterImage, this.enemyMain.x, this.enemyMain.y, Graphics.HCENTER | Graphics.VCENTER);


        if(this.enemySmallA.alive)
            graphics.drawImage(this.monsterKillImage, this.enemySmallA.x, this.enemySmallA.y, Graphics.HCENTER | Graphics.VCENTER);

        if(this.enemySmallB.alive)
            graphics.drawImage(this.monsterKillImage, this.enemySmallB.x, this.enemySmallB.y, Graphics.HCENTER | Graphics.VCENTER);

        if(this.enemySmallC.alive)
            graphics.drawImage(this.monsterKillImage, this.enemySmallC.x, this.enemySmallC.y, Graphics.HCENTER | Graphics.VCENTER);
        
    }

    private void drawMarkers(Graphics graphics)
    {

        this.cornerA.paint(graphics);
        this.cornerB.paint(graphics);
        this.cornerC.paint(graphics);
        this.cornerD.paint(graphics);
        this.centerMarker.paint(graphics);
    }

    /**
     * The modulo joins the last corner back to the first.
     */
    private void drawBorder(Graphics graphics)
    {
        for (int i = 0; i < this.boundaryPoints.size(); i++)
        {
            int[] P1 = (int[]) this.boundaryPoints.elementAt(i);
            int[] P2 = (int[]) this.boundaryPoints.elementAt((i + 1) % this.boundaryPoints.size());


            graphics.setColor(255, 255, 0);
            graphics.drawLine(P1[0], P1[1], P2[0], P2[1]);
        }

    }

    /**
     * Draws levelOverlay once per open strip, clipped to that strip, so only the open part is
     * covered and claimed parts show levelBackground. The clip is reset to the whole screen
     * afterwards so later drawing is not cut off.
     */
    private void drawClaimedAreas(Graphics graphics)
    {
        for (int i = 0; i < this.pathPoints.size(); i++)
        {
            int[] aux = (int[]) pathPoints.elementAt(i);

            graphics.setClip(aux[0],aux[1],aux[2],aux[3]);

            graphics.drawImage(this.levelOverlay, 5, 5, Graphics.TOP | Graphics.LEFT);
        }
        
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * Turns the first held direction key, in the order left, right, up, down, into
     * pendingDirection. On the wall a direction is allowed unless it leads off the frame, into a
     * claimed cell right beside the ship, or toward a 3 three cells away. While laying a trail a
     * step is refused when the cell three ahead is trail or 3, reversing is refused, and a change
     * of direction records a bend in trailPoints.
     */
    private void handleInput()
    {
        if (this.gameState == 1)
        {

            if ((this.keyState & (1 << Canvas.LEFT)) != 0)
            {
                // The frame test comes first and short-circuits, so gridX - 1 and gridX - 3 are
                // only read when the ship is not on the left frame line.
                if ((this.playerX != 5) && (gridMap[this.gridY][this.gridX - 1] != 2
                        && gridMap[this.gridY][this.gridX - 3] != 3))
                {
                    this.pendingDirection = 0;
                    return;
                }


            }
            else if ((this.keyState & (1 << Canvas.RIGHT)) != 0)
            {
                if ((this.playerX != 203) && (gridMap[this.gridY][this.gridX + 1] != 2
                        && gridMap[this.gridY][this.gridX + 3] != 3))
                {

                    this.pendingDirection = 1;
                    return;
                }

            }
            else if ((this.keyState & (1 << Canvas.UP)) != 0)
            {
                if ((this.playerY != 5) && (gridMap[this.gridY - 1][gridX] != 2
                        && gridMap[this.gridY - 3][gridX] != 3))
                {
                    this.pendingDirection = 2;
                    return;
                }

            }
            else if ((this.keyState & (1 << Canvas.DOWN)) != 0)
            {
                if ((this.playerY != 179) && (gridMap[this.gridY + 1][gridX] != 2
                        && gridMap[this.gridY + 3][gridX] != 3))
                {
                      this.pendingDirection = 3;
                    return;
                }
            }
        }
        else if (this.gameState == 2)
        {

            if ((this.keyState & (1 << Canvas.LEFT)) != 0)
            {
                int v = this.gridMap[this.gridY][this.gridX - 3];

                if ((v == 3) || (v == 4))
                {
                    return;
                }

                // Going straight back over the trail is refused.
                if (this.lastDirection == 1)
                {
                    return;
                }
                else
                {
                    // A turn stores the current position as a bend before the new segment starts;
                    // a key in the same direction adds nothing.
                    if (this.lastDirection != 0)
                    {
                        int[] a = new int[2];
                        a[0] = playerX;
                        a[1] = playerY;
                        this.trailPoints.addElement(a);
                    }
                    pendingDirection = 0;
                }


            } else if ((keyState & (1 << Canvas.RIGHT)) != 0)
            {
                int v = this.gridMap[this.gridY][this.gridX + 3];

                if ((v == 3) || (v == 4))
                {
                    return;
                }

                if (this.lastDirection == 0)
                {
                    return;
                }
                else
                {
                    if (this.lastDirection != 1)
                    {
                        int[] a = new int[2];
                        a[0] = playerX;
                        a[1] = playerY;
                        this.trailPoints.addElement(a);
                    }
                    pendingDirection = 1;
                }

            } else if ((keyState & (1 << Canvas.UP)) != 0)
            {
                int v = this.gridMap[this.gridY - 3][gridX];

                if ((v == 3) || (v == 4))
                {
                    return;
                }
                if (this.lastDirection == 3)
                {
                    return;
                }
                else
                {
                    if (this.lastDirection != 2)
                    {
                        int[] a = new int[2];
                        a[0] = playerX;
                        a[1] = playerY;
                        this.trailPoints.addElement(a);
                    }
                    pendingDirection = 2;
                }


            } else
            {
                // With no direction key held, nothing happens and the early return leaves
                // lastDirection unchanged.
                if ((keyState & (1 << Canvas.DOWN)) == 0)
                {
                    return;
                }

                int v = gridMap[this.gridY + 3][gridX];

                if ((v == 3) || (v == 4))
                {
                    return;
                }
                if (lastDirection == 2)
                {
                    return;
                }
                else
                {
                    if (this.lastDirection != 3)
                    {
                        int[] a = new int[2];
                        a[0] = playerX;
                        a[1] = playerY;
                        trailPoints.addElement(a);
                    }

                    this.pendingDirection = 3;
                }
            }

            // Reached only when a direction was accepted.
            this.lastDirection = pendingDirection;
        }
    }
    
    /**
     * Opens the main menu (0) or the pause menu (1). It reads the stored sound level, writing 3
     * when none exists yet, starts the music and sets its volume, then sizes and centres the box
     * for the chosen item list and resets selection, scrolling and the idle clock.
     */
    private void showMenu(int type)
    {
        if(this.transImage == null)
            this.transImage = this.loadImage("/trans.png");

        // On the very first run the key "ses" is created with an empty data record, and getRecord
        // returns null for a record without data, so the default 3 is written.
        byte [] soundBytes = loadRecord("ses");

        if(soundBytes == null)
        {
            System.out.println("Yessssssss nullllllll");
            saveRecord("ses", intToBytes(3));

            soundLevel = 3;
        }
        else
            soundLevel = bytesToInt(soundBytes);


        if(soundLevel != 0){
        	// Mode 1 starts player 0, which the constructor has already created if the device could.
        	playMusic(1,0,false);

        	for(int i=0; i<playerCount;i++){
        		if(this.midiPlayers[i] == null) continue;

        		volumeControls[i] = (VolumeControl)this.midiPlayers[i].getControl("VolumeControl");

        		// 33 per level gives 33, 66 or 99 on the 0 to 100 scale of VolumeControl.
        		volumeControls[i].setLevel(33*soundLevel);                
        	}
        }

        screenState = 0;
        

        if (type == 0)
        {
            if(null == splashImage)
                splashImage  = this.loadImage("/splash.png");

            currentMenuItems = mainMenuItems;
        }
        else if (type == 1)
        {
            currentMenuItems = pauseMenuItems;
        }


        menuType = type;

        // Widest item, plus 24 pixels and the width of the two selection stars.
        menuWidth = Fonts.plainSmallFont.stringWidth(currentMenuItems[0]);

        for (int i = 1; i < currentMenuItems.length; i++)
        {
            int width = Fonts.plainSmallFont.stringWidth(currentMenuItems[i]);

            if (width > menuWidth)
            {
                menuWidth = width;
            }
        }

        visibleItemCount = 4;

        menuWidth += 24 + Fonts.plainSmallFont.stringWidth("*  *");

        // Room for four rows of the small font with one pixel between rows, plus 10.
        menuHeight = 10 + (visibleItemCount * (Fonts.plainSmallFont.getHeight() + 1));
        menuY     = (this.getHeight() / 2) - (menuHeight / 2);
        menuX     = (this.getWidth() / 2) - (menuWidth / 2);
        menuSelection   = 0;
        firstVisibleItem   = 0;
        // Restarts the 5-second idle clock that hides the main menu box.
        splashStartTime = System.currentTimeMillis();

        System.gc();

    }

    private static final void clearInfoLines()
    {
        infoLines = null;
        System.gc();
    }

    /**
     * Switches paint to the info pages for rulesTexts (3) or creditsTexts (4), starting at page 0.
     * Example: a 208-pixel-high canvas gives (208 - 25 - 20) / 10 = 16 lines per page.
     */
    private final void showInfo(int type)
    {

        this.screenState   = 1;
        infoType      = type;
        infoScroll    = 0;
        infoLinesPerPage = (this.getHeight() - infoTopMargin - 20) / infoLineHeight;

        switch (infoType)
        {
            case 3:
                infoLines = rulesTexts;
                break;
            case 4:
                infoLines = creditsTexts;
                break;
        }


        System.gc();

    }

    /**
     * last is the index of the final page. Example at 16 lines per page: the 26 credit lines give
     * last 1, with 10 lines on the second page, while 32 lines would give 2 and drop to 1 because
     * the division is exact. LEFT and RIGHT change page, FIRE or the key with bit 0x200 returns to
     * the main menu.
     */
    private void drawInfoScreen(Graphics graphics)
    {

        int numLines = 0;
        int last   = infoLines.length / infoLinesPerPage;
        if (infoLines.length % infoLinesPerPage == 0)
        {
            last--;
        }


        if (keyState != 0)
        {
            if ((keyState & (1 << Canvas.LEFT)) != 0)
            {
                infoScroll--;

                if (infoScroll < 0)
                {
                    infoScroll = 0;
                }
            }
            else if ((keyState & (1 << Canvas.RIGHT)) != 0)
            {
                infoScroll++;

                if (infoScroll > last)
                {
                    infoScroll = last;
                }
            }
            else if(((keyState & (1 << Canvas.FIRE)) != 0)
                || ((keyState & 0x200) != 0))
            {
                switch (infoType)
                {
                    case 3:

                    case 4:

                        // The text reference is dropped before the menu opens.
                        clearInfoLines();
                        showMenu(0);
                        return;
                }
            }

        }

        // The last page shows only what is left; when there is a single page, at most one page's
        // worth is shown.
        if (infoScroll == last)
        {
            numLines = infoLines.length - (infoScroll * infoLinesPerPage);

            if (infoScroll == 0)
            {
                numLines = (infoLines.length < infoLinesPerPage) ? infoLines.length : infoLinesPerPage;
            }
        }
        else
        {
            numLines = infoLinesPerPage;
        }


        graphics.setColor(0x3A3737);
        graphics.fillRect(0, 0, 208, 208);

        graphics.setColor(255, 255, 255);
        String title = "";
        switch (infoType)
        {
            case 3:
                title = "KURALLAR";
                break;
            case 4:
                title = "ABOUT";
                break;
        }
        textRenderer.drawText(graphics, title, getWidth()/2, 5, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(255, 255, 255);


        for (int i = infoScroll * infoLinesPerPage; i < (infoScroll * infoLinesPerPage) + numLines; i++)
        {
            int linePos = i - (infoScroll * infoLinesPerPage);

            textRenderer.drawText(graphics, infoLines[i], getWidth()/2, infoTopMargin + (linePos * infoLineHeight), Graphics.HCENTER | Graphics.TOP);
        }


        // Arrow marks appear only where another page exists in that direction.
        String arrows = "";
        arrows += (infoScroll > 0) ? "<" : " ";

        arrows += "     ";
        arrows += (infoScroll < last) ? ">" : " ";


        textRenderer.drawText(graphics, arrows, getWidth()/2, getHeight() - 5, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draws the menu box over the splash and then handles this frame's key, so a change of
     * selection shows on the next frame. The main menu box appears only within 5000 ms of the last
     * key or showMenu; the pause menu box always. Items whose text is "Ses" or "Dil" show the
     * sound level or language instead of their own text.
     */
    private void drawMenu(Graphics graphics)
    {

        // Resets any clip left by the game screen before drawing the splash.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());

        if(menuType == 0)
        {
            if(splashImage != null)
            {
                graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (((System.currentTimeMillis() - splashStartTime) < 5000)
                || (menuType == 1))
        {
            int i;
            // transImage is drawn centred but clipped to the box, so it only fills the menu area.
            graphics.setClip(menuX, menuY, menuWidth, menuHeight);            
            graphics.drawImage(transImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);
            graphics.setFont(Fonts.plainSmallFont);

            for (i = 0; i < visibleItemCount; i++)
            {
                if ((i + firstVisibleItem) < currentMenuItems.length)
                {
                    // The highlighted row gets yellow stars at both edges and yellow text; the
                    // colour returns to white after that row.
                    if ((i + firstVisibleItem) == menuSelection)
                    {
                        graphics.setColor(255, 255, 0);
                        graphics.drawString("*", menuX + 2,
                                menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("*", menuX - 2 + menuWidth,
                                menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (currentMenuItems[i + firstVisibleItem].equals("Ses"))
                    {
                        if(soundLevel == 0){
                            graphics.drawString(soundOffTexts[languageIndex], getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                        else if(soundLevel == 1){
                            graphics.drawString(volumeLowTexts[languageIndex], getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                        else if(soundLevel == 2){
                            graphics.drawString(volumeNormalTexts[languageIndex], getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);

                        }
                        else if(soundLevel == 3){
                            graphics.drawString(volumeHighTexts[languageIndex], getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);

                        }
                    }
                    else if (currentMenuItems[i + firstVisibleItem].equals("Dil"))
                    {
                        if (languageIndex == 0)
                        {
                            graphics.drawString("Language : ENG", getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                        else if (languageIndex == 1)
                        {
                            graphics.drawString("Dil : TUR", getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                        else if (languageIndex == 2)
                        {
                            graphics.drawString("Langue : FRA", getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                        else if (languageIndex == 3)
                        {
                            graphics.drawString("Sprache : GER", getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                        else if (languageIndex == 4)
                        {
                            graphics.drawString("Lengua : ESP", getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                        else if (languageIndex == 5)
                        {
                            graphics.drawString("???? : RUS", getWidth() / 2,
                                    menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);
                        }

                    }
                    else
                    {
                        graphics.drawString(currentMenuItems[i + firstVisibleItem], getWidth() / 2,
                                menuY + (i * (Fonts.plainSmallFont.getHeight() + 1)) + 5, Graphics.TOP | Graphics.HCENTER);
                    }

                    if ((i + firstVisibleItem) == menuSelection)
                    {
                        graphics.setColor(255, 255, 255);
                    }

                }
            }
        }

        int lastSelection = menuSelection;

        
        if (keyState != 0)
        {
            if ((keyState & (1 << Canvas.UP)) != 0)
            {
                // Up from the first item: (0 - 1) % 5 is -1 in Java, so the negative case wraps to
                // the last item.
                menuSelection = (menuSelection - 1) % currentMenuItems.length;

                if (menuSelection < 0)
                {
                    menuSelection = currentMenuItems.length - 1;
                }
            }
            else if ((keyState & (1 << Canvas.DOWN)) != 0)
            {
                menuSelection = (menuSelection + 1) % currentMenuItems.length;
            }
            else if(((keyState & (1 << Canvas.FIRE)) != 0)
                || ((keyState & 0x200) != 0))
            {

                if (menuType == 0)
                {
                    switch (menuSelection)
                    {
                        case 0:

                            // Menu images are dropped before the game loads; playMusic mode 2 with
                            // restart only stops the player, so the game runs without music.
                            this.releaseMenuResources();
                            this.startNewGame();
                            playMusic(2,0,true);

                            return;

                        case 1:

                            // Cycles the stored sound level 0, 1, 2, 3 and back to 0, saving each
                            // value. At 0 the music stops and the break leaves the switch; at 1
                            // the player starts again; then every existing player gets 33 times
                            // the level as volume. Nothing changes when no record can be read.
                            byte [] soundBytes = loadRecord("ses");

                            if(soundBytes != null){

                                this.soundLevel = bytesToInt(soundBytes);

                                this.soundLevel = this.soundLevel + 1;

                                this.soundLevel = this.soundLevel % 4;

                                saveRecord("ses", intToBytes(this.soundLevel));

                                if(this.soundLevel == 0){

                                    playMusic(2,0,true);
                                    break;
                                }

                                if(this.soundLevel == 1){
                                    playMusic(1,0,false);

                                }

                                for(int i=0; i<playerCount;i++){
                                    if(this.midiPlayers[i] == null) continue;

                                    volumeControls[i] = (VolumeControl)this.midiPlayers[i].getControl("VolumeControl");

                                    volumeControls[i].setLevel(33*this.soundLevel);                
                                }
                            }

                            break;

                        case 2:

                            // Next language, wrapping to 0 after 4; updateLanguage relabels both
                            // menus.
                            languageIndex = languageIndex + 1;
                            languageIndex = languageIndex % 5;

                            updateLanguage();
                            break;

                        case 3:
                            
                            this.releaseMenuResources();
                            this.showInfo(4);

                            return;


                        case 4:

                            // Leaves the game through the owner.
                            owner.exitGame();

                            return;
                    }
                }
                else if (menuType == 1)
                {
                    switch (menuSelection)
                    {
                        case 0:

                            // Continue: back to the game screen with the round as it was; the
                            // music stays stopped.
                            this.releaseMenuResources();

                            this.screenState = 4; 

                             playMusic(2,0,true);                            

                            return;

                        case 1:

                            // Play Again: the same full reset as Start Game in the main menu.
                            this.releaseMenuResources();

                            this.startNewGame();
                            playMusic(2,0,true);
                            
                            return;

                        case 2:

                            byte [] soundBytes2 = loadRecord("ses");

                            if(soundBytes2 != null){

                                this.soundLevel = bytesToInt(soundBytes2);

                                this.soundLevel = this.soundLevel + 1;

                                this.soundLevel = this.soundLevel % 4;

                                saveRecord("ses", intToBytes(this.soundLevel));

                                if(this.soundLevel == 0){

                                    playMusic(2,0,true);
                                    break;
                                }

                                if(this.soundLevel == 1){
                                    playMusic(1,0,false);

                                }

                                for(int i=0; i<playerCount;i++){
                                    if(this.midiPlayers[i] == null) continue;

                                    volumeControls[i] = (VolumeControl)this.midiPlayers[i].getControl("VolumeControl");

                                    volumeControls[i].setLevel(33*this.soundLevel);                
                                }
                            }
                            break;

                        case 3:

                            // Main Menu: the round stays in memory, but from the main menu only
                            // Start Game returns to play, and it resets everything.
                            menuSelection = 0;

                            runGc();
                            showMenu(0);

                            return;

                        case 4:                            
                            owner.exitGame();

                            return;

                    }
                }

            }

        }


        // Keeps the selection inside the four visible rows. Wrapping down to the first item shows
        // rows from 0, and wrapping up to the last shows the final four, from index 1 for five
        // items; otherwise the window moves one row when the selection leaves it. Example:
        // selection 3 with the window at 0, DOWN gives 4, four rows past the window start, so the
        // window starts at 1.
        if ((lastSelection == currentMenuItems.length - 1) && (menuSelection == 0))
        {

            firstVisibleItem = 0;
            menuSelection = 0;
        } else if ((lastSelection == 0) && (menuSelection == currentMenuItems.length - 1))
        {
            menuSelection = currentMenuItems.length - 1;
            firstVisibleItem = (currentMenuItems.length >= visibleItemCount) ? (currentMenuItems.length - visibleItemCount) : 0;
        }
        else if (lastSelection > menuSelection)
        {

            if ((menuSelection - firstVisibleItem) < 0)
            {
                firstVisibleItem--;
            }
    
        } else
        {

            if ((menuSelection - firstVisibleItem) == visibleItemCount)
            {
                firstVisibleItem++;
            }
        }
    }

    /**
     * Writes the chosen language's labels into the fixed slots of both static menu arrays, leaving
     * the "Ses" and "Dil" slots untouched, then resizes and recentres the main menu box.
     * menuHeight keeps its value because the number of items does not change.
     */
    private void updateLanguage()
    {
        mainMenuItems[0] = this.startTexts[languageIndex];
        mainMenuItems[3] = this.aboutTexts[languageIndex];
        mainMenuItems[4] = this.exitTexts[languageIndex];


        pauseMenuItems[0] = this.continueTexts[languageIndex];
        pauseMenuItems[1] = this.playAgainTexts[languageIndex];
        pauseMenuItems[3] = this.mainMenuTexts[languageIndex];
        pauseMenuItems[4] = this.exitTexts[languageIndex];

        currentMenuItems = mainMenuItems;

        menuWidth = Fonts.plainSmallFont.stringWidth(currentMenuItems[0]);

        for (int i = 1; i < currentMenuItems.length; i++)
        {
            int width = Fonts.plainSmallFont.stringWidth(currentMenuItems[i]);
            if (width > menuWidth)
            {
                menuWidth = width;
            }
        }

        menuWidth += 24 + Fonts.plainSmallFont.stringWidth("*  *");

        menuY     = (this.getHeight() / 2) - (menuHeight / 2);
        menuX     = (this.getWidth() / 2) - (menuWidth / 2);

}

    /**
     * Drops the menu pictures and runs the collector; showMenu loads them again when needed.
     */
    private void releaseMenuResources()
    {
        this.splashImage = null;
        this.transImage = null;

        runGc();
    }

    private static void runGc()
    {
        System.gc();
    }

    /**
     * Shows three logos in turn on a solid fill, each for 30 values of frameCounter, and opens the
     * main menu once the counter passes 90, about 4.5 seconds at 50 ms per frame. The current logo
     * is loaded again on each frame.
     */
    private void drawLogo(Graphics graphics)
    {
        if (90 < frameCounter)
        {
            showMenu(0);

            return;
        }

        graphics.setColor(0xF37421);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        String uri;

        if(frameCounter < 30)
        {
            uri = "/akiza.png";
        }
        else if(frameCounter < 60)
        {
            uri = "/hdlogo.png";
        }
        else
        {
            uri = "/sylklogo.png";
        }

        Image logo = this.loadImage(uri);

        graphics.drawImage(logo, this.getWidth() / 2, this.getHeight() / 2,
                Graphics.HCENTER | Graphics.VCENTER);

        System.gc();
    }

    /**
     * Returns the held key bits together with the last press, then forgets the press; the held
     * bits stay until keyReleased or clearKeys.
     */
    private static int readKeys()
    {

        int ks = pressedKeysSnapshot | pressedKeys;

        pressedKeysSnapshot = 0;

        return ks;
    }

    /**
     * Forgets both the held key and the last press, so nothing acts until the next keyPressed.
     */
    private static void clearKeys()
    {
        pressedKeys = 0;
        pressedKeysSnapshot = 0;
    }

    /**
     * Turns a key code into one bit of keyState. Codes -6 and -7 give 0x200 and 0x400, the bits
     * the menus and the game test; code 0 gives 0x800, 51 and 55 give their own bits, and 57 gives
     * no bit. Every other code gives 1 shifted by its game action, which matches the 1 <<
     * Canvas.LEFT style tests elsewhere.
     */
    private int mapKeyToBit(int keyCode)
    {
        int t;


        if( keyCode == -6)
        {
            t= 0x200;
        }
        else if( keyCode == -7)
        {
            t= 0x400;
        }
        else if( keyCode == 0)
        {
            t= 0x800;
        }
        else if( keyCode == 0)
        {
            t= 0x1000;
        }
        else if( keyCode == 51)
        {
            t= 0x8000;
        }
        else if( keyCode == 55)
        {
            t= 0x10000;
        }
        else if( keyCode == 57)
        {
            return 0;
        }
        else
        {
            // A key without a game action yields action 0 and so bit 1, which no test in this
            // class reads.
            t= (1 << this.getGameAction(keyCode));
        }
        return(t);
    }

    /**
     * Any key restarts the idle clock, which brings a hidden main menu box back. The new bit
     * replaces the held bits, and the snapshot keeps the press for the next frame.
     */
    public final void keyPressed(int keyCode)
    {        

        splashStartTime = System.currentTimeMillis();

        pressedKeys = mapKeyToBit(keyCode);

        pressedKeysSnapshot = pressedKeys;

    }

    /**
     * Clears only this key's bit; the snapshot still holds a press released before the next frame.
     */
    public final void keyReleased(int keyCode)
    {
        pressedKeys &= ~mapKeyToBit(keyCode);
    }

    /**
     * Mode 0 creates, realizes and prefetches player 0 from /background.mid. Then, in every mode,
     * restart stops the player at index and mode 1 starts it, so mode 2 with restart true only
     * stops, and mode 1 with restart false starts or resumes. IO and media errors are ignored.
     */
    private void playMusic(int mode, int index, boolean restart)
    {
        try{

            if(mode == 0){

                this.midiStreams[0] = this.getClass().getResourceAsStream("/background.mid");

                this.midiPlayers[0] = Manager.createPlayer(this.midiStreams[0], "audio/midi");


                this.midiPlayers[0].realize();

                this.midiPlayers[0].prefetch();


                for(int i=0; i<index;i++){

                    this.volumeControls[i] = (VolumeControl)this.midiPlayers[i].getControl("VolumeControl");

                    volumeControls[i].setLevel(100);                
                                    

                }


            }

            // A player the device could not create leaves its slot null and the game silent.
            if(this.midiPlayers[index] == null) return;

            if(restart) this.midiPlayers[index].stop();       


        if(mode == 1){
            this.midiPlayers[index].start();

        }

        }
        catch(IOException ex)
        {
        }
        catch(MediaException ex)
        {
        }

    }
    
    /**
     * Names the two record stores and starts with an empty cache; no store is opened until the
     * first lookup.
     */
    private void initRecordStore(String namespace)
    {
        this.recordPrefix   = namespace;
        this.recordKeyIndex = new Hashtable();
        this.keysLoaded   = false;
    }

    /**
     * Returns the record id in the data store for key, creating it on first use. Each key store
     * record is the key's bytes followed by its index as 4 little-endian bytes. A new key gets the
     * next record id, and an empty data record is added at the same time, so the two stores grow
     * in step and record i of one pairs with record i of the other while records are only added.
     * Results are cached; any exception gives -1.
     */
    private int findRecordIndex(String key){

        int indexAtKeysStore = -1;
        try{
           

            if(this.recordKeyIndex.containsKey(key)){
                indexAtKeysStore = ((Integer)this.recordKeyIndex.get(key)).intValue();
                
                return indexAtKeysStore;
            }

            int returnIndex = -1;
            byte [] rec = new byte[key.getBytes().length + 4];
            boolean match = false;

            System.arraycopy(key.getBytes(),0,rec,0,rec.length-4);

            RecordStore rs = RecordStore.openRecordStore(this.recordPrefix+"_keys",true);
            int numRecords = rs.getNumRecords();

            // An empty store gives index 1, the first id a record store hands out.
            if(numRecords == 0){
                
                returnIndex = 1;
                
            }
            else{

                // Record ids are read as 1 to getNumRecords(), which holds while no record is
                // deleted.
                for(int index=1; index <= numRecords; index++){

                    byte [] existingRecord = rs.getRecord(index);
                    String existingKey = new String(existingRecord,0,existingRecord.length-4);
                    
                    if(existingKey.equals(key))
                    {
                        match = true;
                        
                        returnIndex = index;
                        
                        // After the first full scan only the id is needed; during the first scan
                        // the stored index of a match is also cached.
                        if(this.keysLoaded)
                            break;
                        
                        byte [] existingIndexb = new byte[4];
                        System.arraycopy(existingRecord,existingRecord.length-4,existingIndexb,0,4);
                        Integer existingIndex = new Integer(bytesToInt(existingIndexb));


                        this.recordKeyIndex.put(existingKey,existingIndex);
                    }
                }
            }
            
            this.keysLoaded = true;

            if(!match)
            {
                returnIndex = rs.getNumRecords()+1;

                byte [] lastIndexb = intToBytes(returnIndex);
                System.arraycopy(lastIndexb,0,rec,rec.length-4,4);

                rs.addRecord(rec,0,rec.length);
            }

            indexAtKeysStore = returnIndex;

            this.recordKeyIndex.put(key,new Integer(returnIndex));


            rs.closeRecordStore();

            // The data record that pairs with the new key starts empty.
            if(!match)
            {
                rs = RecordStore.openRecordStore(this.recordPrefix+"_db",true);
                rs.addRecord(new byte[1],0,0);
                rs.closeRecordStore();
            }  
        }
        catch(Exception e)
        {
        }

        return indexAtKeysStore;

    }

    /**
     * Writes data into the key's record of the data store; null writes an empty record. Errors,
     * including a -1 index from a failed lookup, are ignored and leave the store as it was.
     */
    private void saveRecord(String key, byte [] data)
    {
        int recordIndex = this.findRecordIndex(key);

        try{


            RecordStore rs = RecordStore.openRecordStore(this.recordPrefix + "_db",true);

            if(data == null)
            {
                rs.setRecord(recordIndex,new byte[1],0,0);
            }
            else
                rs.setRecord(recordIndex,data,0,data.length);

            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Returns the key's stored bytes; an empty record or any failure gives null.
     */
    private byte[] loadRecord(String key){

        int recordIndex = this.findRecordIndex(key);

        try{


            RecordStore rs = RecordStore.openRecordStore(this.recordPrefix + "_db",true);

            byte [] data = rs.getRecord(recordIndex);

            rs.closeRecordStore();

            return data;
        }
        catch(Exception e){

        }


        return null;


    }

    /**
     * Reads 4 bytes little-endian, the order intToBytes writes; any other length returns
     * Integer.MIN_VALUE. Example: {3, 0, 0, 0} gives 3.
     */
    private static int bytesToInt( byte[] bytes )
    {
        int val = 0;

        if( bytes.length !=4 ) return Integer.MIN_VALUE;

        for(int i=bytes.length-1;i >= 0;i--)
        {
            val <<=8;
            val|=( bytes[i] & 0xFF );
        }

        return val;
    }

    /**
     * Splits val into 4 bytes, lowest first, so bytesToInt restores it. Example: 0x01020304 gives
     * {0x04, 0x03, 0x02, 0x01}.
     */
    private static byte[] intToBytes( int val )
    {
        byte bytes[] = new byte[4];

        for (int i = 0, lim = bytes.length; i < lim; val >>>= 8, i++) {
            bytes[i] = (byte)( val & 0xFF );
        }

        return bytes;
    }
}
