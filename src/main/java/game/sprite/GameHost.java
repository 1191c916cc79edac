/*
 * Runs the game's full-screen MIDP canvas: a single loop thread updates the active gameplay scene,
 * requests a repaint each frame, and paces frames to about 50 ms. An integer state, changed only
 * through setState (or directly after scrolling text ends), decides what paint draws and how
 * keyPressed reads input. The states cover the splash logo, the menu, scrolling text and credits,
 * player name entry, the score list, a message screen and a sound prompt. Menu and gameplay
 * objects are created and dropped on each state change, and paint only draws frames the loop has
 * flagged through repaintPending.
 */
package game.sprite;

import common.GameMain;
import common.MainMIDlet;
import common.MenuScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* What covers the display is this game Canvas. Handles drawing and key events.
* Has different states like: Playgame, Menu, and so on. Player name is grabbed
* here too.
*/
public final class GameHost extends Canvas implements Runnable, CommandListener {
    // <editor-fold defaultstate="collapsed" desc=" Fields definitions ">

    /**
     * Interface to Display where it is shown.
     */
    public Display display;
    /**
     * Reference to MIDlet for controling the application.
     */
    public final MainMIDlet midlet;
    /**
     * Menu screen.
     */
    private MenuScreen menu;
    /**
     * Variable to hold gameplay scene.
     */
    private World play;
    /**
     * This holds the time value of when a game state started. For animation
     * purposes.
     */
    private long stateStartTime;
    /**
     * This holds the last time value of when a frame was rendered. For time
     * lapse purposes.
     */
    private long lastFrameTime;
    /**
     * Milliseconds elapsed since the previous frame.
     */
    public int frameTime = 1;
    /**
     * Flag to know when the game is hidden.
     */
    private boolean hidden;
    /**
     * Flag to explicitly stop the main loop.
     */
    public boolean stopped;
    /**
     * Flag to know if a repaint was requested. For asynchronous painting.
     */
    private boolean repaintPending;
    /**
     * Label that is painted in the left bottom of the screen.
     */
    public String leftLabel;
    /**
     * Label that is painted in the right bottom of the screen.
     */
    public String rightLabel;
    /**
     * Main game logo image.
     */
    private Image logo;
    /**
     * Offset set by the direction keys on the text screens.
     */
    private int menuOffset;
    /**
     * Scroll position of the text on the scrolling text screens.
     */
    private int scrollAmount;
    /**
     * Combined flag to identify the actual state.
     * 0x80 : Requires a change to game play
     * 0x40 : Splash (logo)
     * 0x40|0x01 : Scrolling text
     * 0x40|0x02 : Credits
     * 0x40|0x03 : Player name
     * 0x40|0x04 : Score list
     * 0x40|0x05 : Message screen
     * 0x40|0x06 : Sound prompt (first run)
     * 0x10 : Game play
     * 0x20 : Menu
     */
    private int state;
    /**
     * Flag to check if a transition is in course.
     */
    private boolean transitioning = false;
    /**
     * Value to paint the menu bottom bar (strip)
     */
    private int wipeX;
    /**
     * Value to paint the menu bottom bar (strip)
     */
    private int wipeEnd;
    /**
     * Offset value for some objects in the screen.
     */
    public int offsetY = 1;
    /**
     * Height of the lower panel on the screen.
     */
    public int panelHeight;
    /**
     * Height of the middle strip (when selected)
     */
    private int stripHeight;
    /**
     * Auxiliary value to hold the height and positioning of some objects
     * calculated from other values.
     */
    public int totalHeight;
    /**
     * Selected position in the player name, or selected option in the
     * sound prompt.
     */
    private int cursor = 0;
    /**
     * Last key pressed.
     */
    private int lastKey;
    /**
     * Holds the alphabet index of each letter of the player's name.
     */
    private int[] letters = new int[6];
    /**
     * This is the scroller text to display in some screens.
     */
    private String scrollText;
    /**
     * Flag to know when the info text has to scroll.
     */
    private boolean scrolling;
    /**
     * Main Thread for the loop of the game (for J2ME).
     */
    private Thread thread = null;

    // </editor-fold>
    /*------------------------------------------------------------------------*/
    // <editor-fold defaultstate="collapsed" desc=" Constants ">
    /**
     * Text shown on the credits screen.
     */
    private static String creditsText;
    /**
     * Valid values for the player name.
     */
    private char[] alphabet = {' ',
        'A', 'B', 'C', 'D', 'E', 'F', 'G',
        'H', 'I', 'J', 'K', 'L', 'M', 'N',
        'O', 'P', 'Q', 'R', 'S', 'T', 'U',
        'V', 'W', 'X', 'Y', 'Z',
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!'};
    // </editor-fold>
    /*------------------------------------------------------------------------*/
    // <editor-fold defaultstate="collapsed" desc=" Methods: Constructor ">
    /**
     * Constructor.
     * Initialize base values, get storage info, and go to different states.
     * @param midlet reference to control the application.
     */
    public GameHost(MainMIDlet midlet) {
        super();
        // Full screen mode is set before initScreen reads the screen size, so the stored
        // dimensions cover the whole display.
        setFullScreenMode(true);
        this.midlet = midlet;
        try {
            // The MIDlet-Version property is shown in the credits; if reading it fails, the
            // version keeps its previous value.
            GameMain.version = midlet.getAppProperty("MIDlet-Version");
        }
        catch (Exception e) {
            /* Not critical */
        }
        // Built after the version is read, because the credits text embeds the version string.
        creditsText = "Great Legends:\n" +
                "Billy the Kid 2\n" +
                "v" + GameMain.version + "\n" +
                "info@studio.example" + "\n" +
                "studio.example\n\n\n\n" +
                "PRODUCER \n" +
                "Laura Medina\n\n" +
                "LEAD PROGRAMMER \n" +
                "Tomas Ruiz\n\n" +
                "PROGRAMMER \n" +
                "Pablo Sierra\n\n" +
                "LEAD DESIGNER \n" +
                "Marta Vidal\n\n" +
                "ART DIRECTOR \n" +
                "Diego Soler\n\n" +
                "PORTINGS \n" +
                "Elena Navarro\n\n" +
                "COMPOSER \n" +
                "Hugo Castro\n\n" +
                "EXECUTIVE\n" +
                "PRODUCER \n" +
                "Sofia Romero\n\n";
        try {
            // A missing or non-numeric property throws, and that case also falls back to language
            // 0, just like a negative value.
            GameMain.defaultLanguage =
                    Integer.parseInt(midlet.getAppProperty("default-lang"));
            if (GameMain.defaultLanguage < 0)
                GameMain.defaultLanguage = 0;
        } catch (Exception e) {
            GameMain.defaultLanguage = 0;
        }
        // Must run before the height calculations below, which depend on the character height it
        // sets.
        GameMain.init(this);
        // Gives the panel height as 2 − 1/2 − 1/4 of a character height using shifts; for
        // charHeight 16 it is 32 − 8 − 4 = 20.
        panelHeight = (GameMain.charHeight << 1) -
                (GameMain.charHeight >> 1) - (GameMain.charHeight >> 2);
        stripHeight = GameMain.charHeight - 2;
        // With offsetY 1, panel 20 and strip 14, the panel and strip together take 35 pixels at
        // the bottom of the screen.
        totalHeight = offsetY + panelHeight + stripHeight;
        leftLabel = GameMain.getString(40);
        rightLabel = GameMain.getString(21);
        // On the first run the game opens on the sound prompt with its first option selected;
        // otherwise it opens on the splash logo.
        if (GameMain.firstRun) {
            cursor = 0;
            setState(0x40 | 0x06);
        } else {
            setState(0x40 | 0x0);
        }
    }

    // </editor-fold><editor-fold defaultstate="collapsed" desc=" Methods: Interface ">
    /**
     * Commands are not used.
     */
    public final void commandAction(Command c, Displayable d) {
    }

    /**
     *
     * Called when the screen size has changed.
     */
    protected final void sizeChanged(int w, int h) {
        // The view and the centre points are kept equal to the new full size; for 240x320 both
        // centres become (120, 160).
        GameMain.screenWidth = w;
        GameMain.screenHeight = h;
        GameMain.viewHeight = h;
        GameMain.viewWidth = GameMain.screenWidth;
        GameMain.centerX = GameMain.screenWidth >> 1;
        GameMain.centerY = GameMain.screenHeight >> 1;
        GameMain.midX = GameMain.centerX;
        GameMain.midY = GameMain.centerY;
    }

    /**
     * Called when the canvas is shown.
     */
    protected final void showNotify() {
        // Clearing hidden lets run, paint and the key handlers work again.
        hidden = false;
        // The loop thread is created only once, so showing the canvas again does not start a
        // second loop.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        // Resetting the timestamp keeps the time spent hidden out of the next frame's elapsed
        // time.
        lastFrameTime = System.currentTimeMillis();
        // The menu, scrolling text and credits screens restart looping sound 1 when the canvas
        // returns.
        switch (state) {
        case 0x20: case 0x40 | 0x01: case 0x40 | 0x02:
            if (GameMain.soundOn) GameMain.queueSound(1, true);
        }
        repaintPending = false;
    }

    /**
     *
     * When the game has to "stop/pause", this method is called.
     */
    protected final void hideNotify() {
        // pause sets hidden before it calls back into this method, so this check stops the pause
        // from running twice.
        if (!hidden) pause();
        // Clears the held keys so that no key stays pressed in gameplay after the canvas is
        // hidden.
        World.keys = 0;
    }

    /**
     * Pauses the game, stopping all sounds.
     */
    public final void pause() {
        // Setting hidden first makes paint, keyPressed, keyReleased and the game update stop at
        // once.
        hidden = true;
        // Only calls play.setState(1) when a gameplay scene exists and World.mode is 0.
        if (play != null && World.mode == 0)
            play.setState((byte) 1);
        GameMain.stopAllSounds();
        hideNotify();
    }

    /**
     * Main loop: updates the game and requests the repaints.
     */
    public final void run() {
        // Runs until stopped is set; each pass measures the frame time, updates gameplay if it is
        // visible, paints, then sleeps.
        while (!stopped) {
            // The elapsed time since the previous pass drives the game update, the text scrolling
            // and the panel wipe speed.
            frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
            lastFrameTime = System.currentTimeMillis();
            // A frame is produced only when no repaint is still flagged from an earlier pass.
            if (!repaintPending) {
                if (!hidden) {
                    if (state == 0x10 && play != null) {
                        // Clamp the frame time and update the game.
                        if (frameTime > 256) frameTime = 256;
                        // Before this call the frame time is capped at 256 ms, so a long stall
                        // moves the game at most that far in one step.
                        play.update(frameTime);
                    }
                }
                GameMain.playPendingSound();
                // The flag is raised before repaint and serviceRepaints, so the paint they trigger
                // actually draws; paint clears the flag when it finishes.
                repaintPending = true;
                repaint();
                serviceRepaints();
            }
            Thread.yield();
            repaintPending = false;
            // Sleep the rest of a 50 ms frame.
            try {
                // Pads each frame to 50 ms: a 20 ms frame sleeps 30 ms. A frame of 0 ms, or of 45
                // ms or more, sleeps only 5 ms.
                if (frameTime > 0 && frameTime < 45) {
                    Thread.sleep(50 - frameTime);
                } else {
                    Thread.sleep(5);
                }
            }
            catch (InterruptedException e) {
                /* Not critical */
            }
        }
    }

    /**
     * Paints the current state.
     */
    public final void paint(Graphics g) {
        // Nothing is drawn while the canvas is hidden, which also stops state changes that happen
        // during paint.
        if (hidden) return;
        try {
            // Only frames flagged by the run loop are drawn; other paint requests leave the screen
            // as it is.
            if (repaintPending) {
                // The deferred switch into gameplay happens here, on the first painted frame after
                // state 0x80 is set.
                if (state == 0x80) {
                    setState(0x10);
                } else if (state == 0x10) {
                    try {
                        // A failure while rendering gameplay is swallowed, so that frame is
                        // skipped rather than ending the loop.
                        play.render(g);
                    } catch (Exception e) {
                        /* Not critical */
                    }
                } else if (state == 0x20) {
                    menu.paint(g);
                } else if ((state & 0x40) != 0) {
                    if (state == 0x40) {
                        /* -- Startup screen Splash (Logo) ----------------- */
                        GameMain.clearScreen(g, 0x000000);
                        // The logo is loaded on the first splash frame, and the display timer
                        // starts then rather than when the state was set.
                        if (logo == null) {
                            logo = GameMain.loadImage("LOGO");
                            stateStartTime = System.currentTimeMillis();
                        }
                        g.drawImage(logo,
                                GameMain.centerX - (logo.getWidth() >> 1),
                                GameMain.centerY - (logo.getHeight() >> 1),
                                0);
                        // After three seconds the logo is released so it can be collected, and the
                        // menu is set up with its panel sliding in from the right edge.
                        if (System.currentTimeMillis() - stateStartTime > 3000)
                        {
                            logo = null;
                            wipeX = GameMain.screenWidth;
                            wipeEnd = 0;
                            setState(0x20);
                        }
                    } else if (state == (0x40 | 0x02) || state == (0x40 | 0x01)) {
                        /* -- Scrolling text and credits screens ------------ */
                        g.drawImage(menu.backImage, 0, 0, 0);
                        // A negative scrollAmount marks text that has already finished, so it is
                        // drawn no further.
                        if (scrollText != null && scrollAmount >= 0) {
                            if (scrolling) {
                                // While fire or down is held, the text moves frameTime/8 per frame
                                // instead of frameTime/32, and always at least 1. For a 50 ms
                                // frame that is 6 instead of 1.
                                if (lastKey == FIRE || lastKey == DOWN) {
                                    scrollAmount +=
                                            (frameTime >> 3) > 0 ?
                                            (frameTime >> 3) : 1;
                                } else {
                                    scrollAmount +=
                                            (frameTime >> 5) > 0 ?
                                            (frameTime >> 5) : 1;
                                }
                            }
                            // Half of scrollAmount is passed as the text offset. A true result
                            // means the end of the text was reached, and the menu is rebuilt.
                            if (GameMain.drawWrappedText(g, scrollText,
                                    (GameMain.screenWidth >> 4) -
                                            (GameMain.fontScale),
                                    GameMain.screenHeight >> 2,
                                    GameMain.screenWidth -
                                            (GameMain.screenWidth >> 3) +
                                            (GameMain.fontScale << 1),
                                    GameMain.screenHeight -
                                            ((GameMain.screenHeight >> 2) +
                                            totalHeight),
                                    scrollAmount >> 1, 1)) {
                                // The text has scrolled to its end.
                                menu.buildMenu();
                                // The menu state is set directly here, not through setState, so
                                // the wipe, sounds and labels that setState would reset keep their
                                // values.
                                state = 0x20;
                                scrollAmount = -1;
                            }
                        }
                        paintOverlay(g, 0x1 | 0x2);
                    } else if (state == (0x40 | 0x03)) {
                        /* -- Player name screen -------------------------- */
                        int cw = GameMain.charWidth << 1;
                        // Letters are centred two slots left of centre, so the cursor arrow x is
                        // centerX + cw·(cursor − 2) − 1; with cw 12, cursor 0 gives centerX − 25.
                        int xpos =
                                GameMain.centerX + cw *
                                (cursor - 2) - 1;
                        int ypos = GameMain.centerY + 3;
                        GameMain.clearScreen(g, 0x000000);
                        GameMain.drawText(g,
                                GameMain.getString(9),
                                GameMain.centerX, GameMain.screenHeight >> 4,
                                1);
                        GameMain.drawText(g,
                                GameMain.getString(46),
                                GameMain.centerX,
                                (GameMain.screenHeight / 3) +
                                        (GameMain.charHeight / 2),
                                1);
                        // Each of the six name slots indexes the alphabet; index 0 is the space
                        // character and is drawn as an underscore so empty slots stay visible.
                        for (int i = 0; i < 6; i++) {
                            String letter = String.valueOf(alphabet[letters[i]]);
                            if (letters[i] == 0)
                                letter = "_";
                            GameMain.drawText(g, letter,
                                    GameMain.centerX +
                                    (cw * (i - 2)),
                                    ypos, 1);
                        }

                        // Arrows above and below the selected letter.
                        g.setColor(0xDD0011);
                        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                        // The upper arrow points up, with its base one pixel above the letters' y
                        // position and its tip cw/2 higher.
                        ypos--;
                        g.fillTriangle(xpos, ypos - (cw >> 1),
                                xpos - cw / 3, ypos, xpos + cw / 3, ypos);
                        // The lower arrow's base sits cw + 1 below the screen middle and its tip
                        // cw/2 lower.
                        ypos = (GameMain.screenHeight >> 1) + cw + 1;
                        g.fillTriangle(xpos, ypos + (cw >> 1),
                                xpos - cw / 3, ypos, xpos + cw / 3, ypos);
                        GameMain.drawText(g,
                                GameMain.getString(58) + ": " +
                                GameMain.money,
                                GameMain.centerX,
                                (GameMain.screenHeight >> 1) +
                                (GameMain.charHeight * 3),
                                1);
                        paintOverlay(g, 0x1);
                        /* -- High scores screen ------------------------------- */
                    } else if (state == (0x40 | 0x04)) {
                        // The rule line sits one text advance below the header row, which is drawn
                        // at a quarter of the screen height.
                        int y = (GameMain.screenHeight >> 2) + GameMain.advanceY;
                        GameMain.clearScreen(g, 0x000000);
                        g.setColor(0xFFFFFF);
                        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                        g.drawLine(0, y, GameMain.screenWidth, y);
                        y = GameMain.screenHeight >> 2;
                        GameMain.drawText(g, GameMain.getString(51),
                                GameMain.centerX, GameMain.screenHeight >> 4,
                                1);
                        GameMain.drawText(g, GameMain.getString(50),
                                GameMain.screenWidth >> 5, y,
                                0);
                        GameMain.drawText(g, GameMain.getString(58),
                                GameMain.screenWidth -
                                (GameMain.screenWidth >> 5), y,
                                2);
                        // Starts half a line below the header, and each of the five rows then adds
                        // one text advance before it is drawn.
                        y += GameMain.charHeight / 2;
                        // Shows the first five score table rows, with names at the left margin and
                        // scores at the right margin.
                        for (int i = 0; i < 5; i++) {
                            y += GameMain.advanceY;
                            GameMain.drawText(g, GameMain.scoreTable[i][0],
                                    GameMain.screenWidth >> 5, y,
                                    0);
                            GameMain.drawText(g, GameMain.scoreTable[i][1],
                                    GameMain.screenWidth -
                                    (GameMain.screenWidth >> 5), y,
                                    2);
                        }
                        paintOverlay(g, 0x2);
                        /* -- Message screen ----------------------------------- */
                    } else if (state == (0x40 | 0x05)) {
                        GameMain.clearScreen(g, 0x000000);
                        GameMain.drawWrappedText(g,
                                GameMain.getString(130),
                                GameMain.centerX >> 3, GameMain.charHeight,
                                GameMain.screenWidth - (GameMain.centerX >> 2),
                                GameMain.centerY, GameMain.advanceY * 3,
                                1);
                        paintOverlay(g, 0x2);
                        /* -- Sound prompt screen -----------------------------*/
                    } else if (state == (0x40 | 0x06)) {
                        // The prompt is drawn only while firstRun is set; once it is cleared,
                        // later frames in this state draw nothing here.
                        if (GameMain.firstRun) {
                            // The confirm key reaches this state as lastKey 8, because keyPressed
                            // turns -50 into 8 before storing it.
                            if (lastKey == FIRE) {
                                GameMain.firstRun = false;
                                // The first option starts a GameMain runnable on its own thread.
                                // The second option turns sound off and goes to the splash screen.
                                if (cursor == 0) {
                                    new Thread(new GameMain(this)).start();
                                } else {
                                    GameMain.soundOn = false;
                                    setState(0x40);
                                }
                            } else {
                                // Draws both options and marks the selected one with angle
                                // brackets.
                                GameMain.clearScreen(g, 0x000000);
                                GameMain.drawText(g,
                                        (cursor == 0 ? "<" : "") +
                                        GameMain.getString(81) +
                                        (cursor == 0 ? ">" : ""),
                                        GameMain.midX, GameMain.midY - 10,
                                        1);
                                GameMain.drawText(g,
                                        (cursor == 1 ? "<" : "") +
                                        GameMain.getString(82) +
                                        (cursor == 1 ? ">" : ""),
                                        GameMain.midX, GameMain.midY + 10,
                                        1);
                                paintOverlay(g, 0x1);
                            }
                        }
                    } else {
                        paintOverlay(g, 0x2);
                    }
                }
                repaintPending = false;
            }
        } catch (Exception e) {
            /* Not critical */
        }
    }

    /**
     * Switches the game from one state to another.
     * @param newState the state to switch to
     */
    public final void setState(int newState) {
        // Entering gameplay stops sound 1 and frees the menu's background image and the menu
        // itself before the new scene is built.
        if (newState == 0x10) {
            GameMain.stopSound(1);
            if (menu != null) {
                menu.backImage = null;
                System.gc();
                menu = null;
            }
            // The old scene is dropped and the garbage collector is requested before the new
            // World is allocated.
            play = null;
            System.gc();
            System.gc();
            System.gc();
            play = new World(this);
            // The new scene always starts in its own state 13.
            play.setState((byte) 13);
        } else if (newState == 0x20) {
            /* Menu screen */
            wipeX = GameMain.screenWidth;
            // Starting the wipe with wipeEnd 0 and wipeX at full width makes paintOverlay slide
            // the bottom panel in again.
            wipeEnd = 0;
            GameMain.releaseSound(0);
            play = null;
            System.gc();
            try {
                if (menu == null) {
                    menu = new MenuScreen(this);
                } else {
                    menu.buildMenu();
                }
            } catch (Exception e) {
                /* Not critical */
            }
            // The menu music (sound 1) is loaded and looped only when sound is on and it is not
            // already playing, so it does not restart.
            if (!GameMain.isPlaying(1) && GameMain.soundOn) {
                GameMain.loadSound(1, 0, 0);
                GameMain.queueSound(1, true);
            }
            leftLabel = GameMain.getString(40);
            rightLabel = GameMain.getString(20);
        } else if (newState == (0x40 | 0x03) || newState == (0x40 | 0x04)) {
            // The name is only asked for a score that enters the table.
            if (!GameMain.moneyChanged ||
                    (GameMain.money <= Integer.parseInt(GameMain.scoreTable[4][1])))
                newState = 0x40 | 0x04;
            // At this point newState has become the score list unless GameMain.moneyChanged is set
            // and money beats the fifth table row. The cash earned is taken off money, down to
            // a minimum of 0, except when arriving from the menu.
            if (newState == (0x40 | 0x04) && state != 0x20) {
                GameMain.money -= World.score;
                if (GameMain.money < 0)
                    GameMain.money = 0;
                World.score = 0;
            }
            // Clears moneyChanged so a later call sends the player straight to the score list.
            GameMain.moneyChanged = false;
            cursor = 0;
            // Leaving gameplay frees the scene and restarts the panel wipe. A MenuScreen is
            // created, because the score list and later the menu need it.
            if (play != null) {
                play = null;
                System.gc();
                wipeX = GameMain.screenWidth;
                wipeEnd = 0;
            }
            if (menu == null)
                menu = new MenuScreen(this);
            if (!GameMain.isPlaying(1) && GameMain.soundOn) {
                GameMain.loadSound(1, 0, 0);
                GameMain.queueSound(1, true);
            }
            rightLabel = GameMain.getString(41);
            leftLabel = GameMain.getString(40);
        } else if (newState == 0x80) {
            // Only records the start time; paint performs the actual switch to 0x10.
            stateStartTime = System.currentTimeMillis();
        } else if ((newState & 0x40) != 0) {
            if (newState == 0x40) {
                // The splash plays sound 0 once, without looping.
                if (GameMain.soundOn) {
                    GameMain.loadSound(0, 0, 0);
                    GameMain.queueSound(0, false);
                }
            } else {
                // The sound prompt skips the menu, text and label setup and only resets the wipe
                // and scroll values.
                if (newState != (0x40 | 0x06)) {
                    if (menu == null)
                        menu = new MenuScreen(this);
                    // Scrolling text uses string 97 and credits use the built credits text; any
                    // other text state gets null, so nothing scrolls.
                    scrollText =
                            (newState == (0x40 | 0x01)) ?
                                GameMain.getString(97) :
                                ((newState == (0x40 | 0x02)) ? creditsText : null);
                    leftLabel = GameMain.getString(48);
                    rightLabel = GameMain.getString(41);
                    scrollAmount = 0;
                    scrolling = true;
                }
                // With wipeX 0 the panel is already in place, so paintOverlay skips the slide on
                // these screens.
                wipeX = 0;
                wipeEnd = GameMain.screenWidth;
                menuOffset = 0;
                scrollAmount = 0;
            }
        }
        // Runs for every state. It resets the frame timer, the last key, the transition flag and
        // the pending repaint.
        lastFrameTime = System.currentTimeMillis();
        state = newState;
        lastKey = 0;
        transitioning = false;
        repaintPending = false;
    }

    /**
     * Draws the bottom panel, sliding it in horizontally, and the soft key
     * labels.
     *
     * @param g The Graphics object used to draw the panel.
     * @param labelId bit 0x1 draws the left label, bit 0x2 the right one.
     */
    public final void paintOverlay(Graphics g, int labelId) {
        // The wipe runs in two phases: wipeEnd first grows to the screen width, then wipeX shrinks
        // to 0, where it stops.
        if (wipeX != 0) {
            if (wipeEnd < GameMain.screenWidth) {
                // Each step covers frameTime/256 of the remaining gap plus 3. For width 240,
                // wipeEnd 0 and a 50 ms frame, that is 46 + 3 = 49. The +3 keeps it moving even
                // when frameTime is 0.
                wipeEnd += ((GameMain.screenWidth - wipeEnd) * frameTime >> 8) + 3;
            } else if (wipeX > 0) {
                // Uses the same easing toward 0: a wipeX of 240 with a 50 ms frame drops by 49 to
                // 191.
                wipeX -= (wipeX * frameTime >> 8) + 3;
            }
            // When the slide ends, the menu is marked active, which it stays until the next wipe.
            if (wipeX <= 0) {
                if (menu != null)
                    menu.active = true;
                wipeX = 0;
            }
        }
        paintFooter(g);
          // The black panel is drawn only on the menu, splash, message and sound prompt screens.
          // The text, name, score and gameplay screens show only the strip.
          if (state != (0x40 | 0x04)     &&
              state != (0x40 | 0x03)     &&
              state != (0x10)            &&
              state != (0x40 | 0x02)     &&
              state != (0x40 | 0x01)) {
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // The panel fills the region starting at x = wipeX and sits totalHeight − offsetY above
        // the bottom of the screen.
        int y = GameMain.screenHeight - totalHeight + offsetY;
              g.setColor(0x000000);
              g.fillRect(wipeX, y, GameMain.screenWidth, panelHeight);
          }
        // Bit 0x1 of labelId draws the left label and bit 0x2 draws the right one; 0x3 draws both.
        if (leftLabel != null && (labelId & 0x1) != 0) {
              GameMain.drawText(g, leftLabel, (GameMain.screenWidth >> 5),
                      GameMain.screenHeight - GameMain.charHeight + 1,
                      0);
        }
          if (rightLabel != null && (labelId & 0x2) != 0) {
              GameMain.drawText(g, rightLabel,
                      GameMain.screenWidth - (GameMain.screenWidth >> 5),
                      GameMain.screenHeight - GameMain.charHeight + 1,
                      2);
          }
    }

    /**
     * Draws the coloured strip above the bottom panel.
     */
    public final void paintFooter(Graphics g) {
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // The strip begins right below the panel and ends at the screen bottom. For height 320:
        // 320 − 35 + 1 + 20 = 306, then 14 pixels tall.
        int y = GameMain.screenHeight  - totalHeight + offsetY + panelHeight;
        g.setColor(0xAD2622);
        g.fillRect(0, y, GameMain.screenWidth, stripHeight);
    }

    /**
     * Maps the key to an action and handles it for the current state.
     */
    protected final void keyPressed(int keyCode) {
        // Keys are ignored while the canvas is hidden.
        if (hidden) return;
        // Groups several device key codes into -51 and -50 and keeps # and * as they are. Number
        // keys and all other codes become game action values.
        switch (keyCode) {
        case -51: case -11: case -7:
            keyCode = -51;
            break;
        case -50: case -6:
            keyCode = -50;
            break;
        case '#':
            keyCode = '#';
            break;
        case '*':
            keyCode = '*';
            break;

        /* Number keys map to directions and fire */
        case KEY_NUM2:
            // The number keys 2, 4, 5, 6 and 8 become the MIDP game action values for UP, LEFT,
            // FIRE, RIGHT and DOWN.
            keyCode = UP;
            break;
        case KEY_NUM4:
            keyCode = LEFT;
            break;
        case KEY_NUM5:
            keyCode = FIRE;
            break;
        case KEY_NUM6:
            keyCode = RIGHT;
            break;
        case KEY_NUM8:
            keyCode = DOWN;
            break;
        default:
            // Any other key is converted by getGameAction; it gives 0 when the key has no game
            // action.
            keyCode = getGameAction(keyCode);
        }
        // Gameplay takes every key. The other states each handle only the keys they use.
        if (play != null && state == 0x10) {
            play.handleKey(keyCode);
        } else if (state == (0x40 | 0x03)) {
            // LEFT and RIGHT move the name cursor and wrap around the six slots; for example, LEFT
            // from slot 0 goes to slot 5.
            if (keyCode == LEFT) {
                cursor -= 1;
                if (cursor < 0)
                    cursor = letters.length - 1;
            } else if (keyCode == RIGHT) {
                cursor += 1;
                if (cursor >= letters.length)
                    cursor = 0;
            } else if (keyCode == DOWN) {
                // DOWN steps the letter forward and UP steps it back. Both wrap across the
                // alphabet, so UP on a space gives the last character.
                letters[cursor] += 1;
                if (letters[cursor] >= alphabet.length)
                    letters[cursor] = 0;
            } else if (keyCode == UP) {
                letters[cursor] -= 1;
                if (letters[cursor] < 0)
                    letters[cursor] = alphabet.length - 1;
            } else if (keyCode == FIRE && cursor < (letters.length - 1)) {
                // Fire moves to the next slot. Fire on the last slot, or -50 anywhere, saves the
                // name with the current score.
                cursor += 1;
            } else if (keyCode == -50 ||
                    (keyCode == FIRE && cursor >= (letters.length - 1))) {
                // Blank slots are saved as spaces, so every name has exactly six characters.
                StringBuffer name = new StringBuffer();
                for (int i = 0; i < 6; i++) {
                    name.append(alphabet[letters[i]]);
                }
                // The score is passed inside a one-element array.
                GameMain.saveScore(name.toString(),
                        new int[] {GameMain.money}, false);
                setState(0x40 | 0x04);
            }
        } else if (state == (0x40 | 0x06)) {
            // The sound prompt has two options; masking with 1 makes UP and DOWN wrap between
            // them.
            if (keyCode == UP) {
                cursor -= 1;
            } else if (keyCode == DOWN) {
                cursor += 1;
            } else if (keyCode == -50) {
                keyCode = FIRE;
            }
            // Changing -50 into fire beforehand makes lastKey 8, which paint reads as confirming
            // the selected option.
            cursor &= 1;
        } else if (state == (0x40 | 0x04)) {
            // Leaving the score list goes to the menu, or to the credits after a game over. The
            // menu is set active without waiting for the wipe.
            if (keyCode == -51) {
                setState(0x20);
                // The game-over flag is cleared here, so the credits are shown only once per game
                // over.
                if (GameMain.gameOver) {
                    GameMain.gameOver = false;
                    setState(0x40 | 0x02);
                }
                menu.active = true;
            }
        } else if (state == (0x40 | 0x05)) {
            if (keyCode == -51) {
                setState(0x20);
            }
        } else if (menu != null && state == 0x20) {
            menu.handleKey(keyCode);
        } else if (menu != null && (state & 0x40) != 0) {
            // UP sets the text screen offset to -1, while DOWN and fire increase it.
            if (keyCode == UP) {
                menuOffset = -1;
            } else if (keyCode == DOWN) {
                menuOffset += 1;
            } else if (keyCode == -51) {
                // A large scroll value sends the text toward its end, which returns to the menu.
                scrollAmount = 4096;
            } else if (keyCode == FIRE) {
                menuOffset += 1;
            } else if (keyCode == -50) {
                // The -50 key pauses or resumes scrolling, and the left label changes between
                // strings 48 and 95 to match.
                scrolling = !scrolling;
                lastKey = 0;
                leftLabel = scrolling ? GameMain.getString(48) : GameMain.getString(95);
            }
        }
          // The stored key lets paint speed up scrolling while fire or down is held, and confirm
          // the sound prompt.
          lastKey = keyCode;
    }

    /**
     *
     * When the user key release an event on a button, this method is called.
     * Handles keyboard input.
     */
    protected final void keyReleased(int keyCode) {
        if (hidden) return;
        // On release, getGameAction is tried first; the number key mapping is used only when it
        // returns 0.
        int gameKey = getGameAction(keyCode);
        /* Number keys map to directions and fire */
        if (gameKey == 0) {
            switch (keyCode) {
            case KEY_NUM2:
                gameKey = UP;
                break;
            case KEY_NUM4:
                gameKey = LEFT;
                break;
            case KEY_NUM6:
                gameKey = RIGHT;
                break;
            case KEY_NUM8:
                gameKey = DOWN;
                break;
            case KEY_NUM5:
                gameKey = FIRE;
            }
        }
        // Clearing lastKey stops the fast scrolling as soon as a key is released.
        lastKey = 0;
        if (state == 0x10) {
            World.releaseKey(gameKey);
        } else if ((state & 0x40) != 0) {
            // Releasing UP, DOWN or fire resets the text screen offset to 0.
            if (gameKey == UP || gameKey == DOWN || gameKey == FIRE)
                menuOffset = 0;
        }
    }

    // </editor-fold>
}
