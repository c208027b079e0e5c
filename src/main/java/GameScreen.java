/*
 * Runs the game as a state machine over the integer screenState on a full-screen MIDP canvas, from
 * asset loading through menus, race setup, racing, results and the championship loop. Each paint
 * consumes pending input, then advances the current state by one frame and draws it through
 * ScreenRenderer or RaceCanvas, off-screen when the device does not double-buffer. Outside key
 * setup, key callbacks just record keys as flags on the RaceCanvas; paint then runs handleHeldKeys
 * or releaseHeldKeys, and keyLocked lets a press act once. Most screen changes go through
 * setScreen's ten-step slide, and bindings and saved progress persist through Settings and
 * SaveStore.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
	
    /**
     * Screen being shown; paint dispatches on it every frame, and -1 is the asset-loading screen.
     * A value set inside paint is seen by later code in the same frame, which is how the
     * track-loading case notices the switch to 10 and places the cars at once.
     */
    int screenState = -1;
    /**
     * Next asset-loading step; loadAssets moves to the splash screen once it reaches
     * loadStepCount, so loading spans 14 frames when nothing fails.
     */
    int loadStep = 0;
    int loadStepCount = 14;
    /**
     * 1 after a press has been acted on and 0 once it is released. handleHeldKeys returns early
     * while it is 1, so a held key moves a menu cursor once, and keyPressed ignores repeats on the
     * key-setup screen the same way.
     */
    int keyLocked = 0;
    /**
     * Frames the splash has been drawn; paint leaves the splash when this passes 15.
     */
    int idleFrames = 0;
    /**
     * Set when a key has just been stored on the key-setup screen; the following release resets
     * keyRebindStep and reloads all bindings from Settings.
     */
    boolean keysChanged;
    /**
     * Key-setup progress: 0 while moving between entries, 1 or 2 once an entry was chosen with
     * fire. At 2 the next key other than 0 or 48 becomes that entry's binding.
     */
    byte keyRebindStep;
    
    /**
     * Screen that the running slide ends on; paint's transition state switches to it once
     * transitionFrames drops below zero.
     */
    static int nextScreenState;
    /**
     * Lists passed to ScreenRenderer.drawMenu while the slide runs; setScreen sets both, and items
     * may be null for screens that are not plain menus.
     */
    static String[] subMenuItems;
    static String[] subMenuTitles;
    /**
     * Slide frames left; setScreen starts it at 10 and paint decrements it each frame.
     */
    static int transitionFrames;
    /**
     * Pixels added per frame to the list and cursor x positions during the slide.
     */
    static int transitionOffset;
    
    /**
     * Menu lists keep a title at index 0, so selection n picks entry n + 1: in handleHeldKeys
     * selection 0 of this list opens the race-type screen and selection 5 the quit prompt.
     */
    final String[] mainMenuItems = { "Main Menu", "New Game", "Help", "Championship Records", "Game Options", "About", "Quit" };
    /**
     * Used instead of mainMenuItems when raceEnded is set or a saved game string is held. The
     * Resume entry shifts the later selections by one, so up and down wrap at 6 here rather than
     * at 5.
     */
    final String[] mainMenuWithResumeItems = { "Main Menu", "New Game", "Resume Game", "Help", "Championship Records", "Game Options", "About", "Quit" };
    final String[] raceTypeItems = { "Select Race Type", "Quick Race", "Practice", "GP Race", "Championship", "Main Menu" };
    /**
     * Not final because paint rewrites entries 1, 4 and 5 every frame to show the current sound,
     * difficulty and acceleration values.
     */
    String[] optionsItems = new String[] { "Game Options", "Sound", "Language", "Key Setup", "Difficulty", "Accel", "Main Menu" };
    final String[] difficultyItems = { "Difficulty", "Easy", "Medium", "Hard" };
    /**
     * Entry 3 is replaced on every paint of the tuning screen by the current tire choice.
     */
    final String[] tuningItems = { "Tuning", "Rear Wing Angle", "Front Wing Angle", "Wheels", "Done", "Main Menu" };
    
    /**
     * Device codes returned by getKeyCode for the game actions given in the constructor: upKeyCode
     * holds action 2 (LEFT) and leftKeyCode action 1 (UP), and keyPressed pairs each with -2 and
     * -1 accordingly. They drive every screen except the race and key setup; fireKeyCode ends up
     * as -20.
     */
    protected int fireKeyCode;
    protected int upKeyCode;
    protected int rightKeyCode;
    protected int leftKeyCode;
    protected int downKeyCode;
    /**
     * Keypad character codes accepted alongside the device codes outside key setup: 50, 52, 53, 54
     * and 56, which keyName shows as 2, 4, 5, 6 and 8.
     */
    protected int altUpKeyCode;
    protected int altLeftKeyCode;
    protected int altFireKeyCode;
    protected int altRightKeyCode;
    protected int altDownKeyCode;
    /**
     * 48 is the key keyName calls Unassigned; keyPressed maps it to game.skipIntro, which ends a
     * race.
     */
    protected int unassignedKeyCode;
    
    /**
     * Read once in the constructor after full-screen mode is set, so every layout in paint uses
     * the full display size.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Off-screen image, created only when the canvas is not double-buffered; paint draws into it
     * and copies it to the screen.
     */
    Image backBuffer;
    ScreenRenderer menu;
    RaceCanvas game;
    Rally midlet;
    
    /**
     * User-bound codes loaded from Settings; they replace the device codes while racing on screen
     * 10.
     */
    int leftKey;
    int rightKey;
    int fireKey;
    int upKey;
    int downKey;
    
    /**
     * Championship save string last loaded or written; empty or null means the Resume entry is
     * hidden unless raceEnded is set.
     */
    String savedGame = "";
    
    /**
     * Set to this at the end of the constructor; keyName and paint reach the renderer and MIDlet
     * through it.
     */
    GameScreen instance;
    /**
     * Created by the first loadAssets call and used only for memory logging, including by
     * loadTrackData2.
     */
    Runtime runtime;
    /**
     * Track-loading step; every path into screen 75 resets it to 0 first, and loadTrackData2
     * finishes after trackLoadStepCount steps.
     */
    int trackLoadStep = 0;
    int trackLoadStepCount = 3;
    
    /**
     * Frames the race-over banner has been drawn; the result screen is chosen once it passes 30.
     */
    int resultTicks = 0;

    /**
     * Starts the slide to screen next: the renderer's cursor goes to sel, the list starts 1.5
     * screen widths left of the screen and moves right by a tenth of that per frame. With a 176
     * pixel width it starts at -264, moves 26 per frame and, after ten moves, rests at -4 because
     * of the integer division. A crash sound plays first when sound (assistOn) is on.
     */
    private void setScreen(int next, String[] items, String[] titles, int sel) {
        if (game.assistOn) {
            MidiPlayer.playCrash();
        }
        ScreenRenderer.cursorIndex = sel;
        screenState = 840;
        nextScreenState = next;
        subMenuItems = items;
        subMenuTitles = titles;
        transitionFrames = 10;
        transitionOffset = (screenWidth + screenWidth / 2) / 10;
        ScreenRenderer.listScrollX = -(screenWidth + screenWidth / 2);
        ScreenRenderer.cursorX = 0;
    }

    public GameScreen(Rally midlet) {
        keyRebindStep = 0;
        this.midlet = midlet;
        // Size is read after full-screen mode is set so that it covers the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // 8, 2, 5, 1 and 6 are the MIDP FIRE, LEFT, RIGHT, UP and DOWN game actions; the codes are
        // device-specific.
        fireKeyCode = getKeyCode(8);
        upKeyCode = getKeyCode(2);
        rightKeyCode = getKeyCode(5);
        leftKeyCode = getKeyCode(1);
        downKeyCode = getKeyCode(6);
        altUpKeyCode = 50;
        altLeftKeyCode = 52;
        altFireKeyCode = 53;
        altRightKeyCode = 54;
        altDownKeyCode = 56;
        unassignedKeyCode = 48;
        
        menu = new ScreenRenderer(this);
        game = new RaceCanvas(this);
        
        // A stored fire binding of exactly 8 is replaced: by -20 when the FIRE action's device
        // code is 53, otherwise by that device code.
        if (Settings.getSetting("keyFire") == 8) {
            if (getKeyCode(8) == 53 || getKeyCode(8) == 53) {
                Settings.setSetting("keyFire", -20);
            } else {
                Settings.setSetting("keyFire", getKeyCode(8));
            }
        }
        
        // A failure reading bindings is only logged, so the canvas is still built and keeps
        // whatever codes were read before the failure.
        try {
            loadKeyBindings();
        } catch (Exception e) {
            System.out.println("jkewhrkewjhr" + e);
        }
        instance = this;
        // Overrides the device code read above, so every fire test, and keyName's Joystick label,
        // compares against -20 besides 53.
        fireKeyCode = -20;
        
        // When the platform already double-buffers, backBuffer stays null and paint draws straight
        // to the screen.
        if (!isDoubleBuffered()) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }
    }

    /**
     * Turns a key code into a label for the key-setup screen by testing known codes in order, with
     * direction labels for 1, 2, 5 and 6 in either sign. Because 53 is tested before fireKeyCode,
     * 53 always shows as "5". Any other code gets the translated Special Key label and its
     * absolute value: -7 gives "Special Key 7".
     */
    public final String keyName(int keyCode) {
        try {
            int absKey = Math.abs(keyCode);
            
            // Positive and negative forms of the same number give the same label, since the
            // defaults written by loadKeyBindings are negative.
            if (keyCode == -2 || keyCode == 2) {
                return instance.menu.translate("Left");
            }
            if (keyCode == -5 || keyCode == 5) {
                return instance.menu.translate("Right");
            }
            if (keyCode == -1 || keyCode == 1) {
                return instance.menu.translate("Up");
            }
            if (keyCode == -6 || keyCode == 6) {
                return instance.menu.translate("Down");
            }
            if (keyCode == 49) {
                return "1";
            }
            if (keyCode == 50) {
                return "2";
            }
            if (keyCode == 51) {
                return "3";
            }
            if (keyCode == 52) {
                return "4";
            }
            if (keyCode == 53) {
                return "5";
            }
            if (keyCode == fireKeyCode || keyCode == -20) {
                return instance.menu.translate("Joystick");
            }
            if (keyCode == 54) {
                return "6";
            }
            if (keyCode == 55) {
                return "7";
            }
            if (keyCode == 56) {
                return "8";
            }
            if (keyCode == 57) {
                return "9";
            }
            if (keyCode == 35) {
                return "#";
            }
            if (keyCode == 42) {
                return "*";
            }
            // 48, unassignedKeyCode and 0 all show as Unassigned; keyPressed refuses to store 0 or
            // 48 as a binding.
            if (keyCode == 48 || keyCode == unassignedKeyCode || keyCode == 48) {
                return instance.menu.translate("Unassigned");
            }
            if (keyCode == 0) {
                return instance.menu.translate("Unassigned");
            }
            
            return instance.menu.translate("Special Key") + " " + absKey;
        } catch (Exception e) {
            System.out.println("asdgjh " + e);
            return "[ " + keyCode + " ]";
        }
    }

    /**
     * Reads the five bound codes from Settings into the fields used while racing. Called again
     * after each key rebinding and before every race start, so the fields follow Settings.
     */
    public final void loadKeyBindings() {
        leftKey = Settings.getSetting("keyLeft");
        rightKey = Settings.getSetting("keyRight");
        fireKey = Settings.getSetting("keyFire");
        upKey = Settings.getSetting("keyUp");
        downKey = Settings.getSetting("keyDown");
        
        // When all four direction settings read 0, defaults -2, -5, -1 and -6 are written back and
        // used; fire gets no default here because the constructor handles it.
        if (leftKey == 0 && rightKey == 0 && upKey == 0 && downKey == 0) {
            Settings.setSetting("keyLeft", -2);
            Settings.setSetting("keyRight", -5);
            Settings.setSetting("keyUp", -1);
            Settings.setSetting("keyDown", -6);
            leftKey = -2;
            rightKey = -5;
            upKey = -1;
            downKey = -6;
        }
    }

    /**
     * Writes the five bound fields back to Settings; the key-setup screen calls it when leaving
     * through its last entry.
     */
    public final void saveKeyBindings() {
        Settings.setSetting("keyRight", rightKey);
        Settings.setSetting("keyLeft", leftKey);
        Settings.setSetting("keyFire", fireKey);
        Settings.setSetting("keyUp", upKey);
        Settings.setSetting("keyDown", downKey);
    }

    /**
     * Loads startup assets in small steps, one per paint, so the loading bar can be redrawn
     * between them. A step that throws is logged and loadStep does not advance, so the same step
     * runs again on the next frame.
     */
    private void loadAssets() {
        try {
            if (runtime == null) {
                runtime = Runtime.getRuntime();
            }
            
            // One loading step per frame; steps 7 to 13 only advance the counter
            step: {
                // Opens the records store and loads the title images before any menu can draw
                // them.
                if (loadStep == 0) {
                    ChampionshipRecords.openStore();
                    menu.overImage = Image.createImage("/title.png");
                    menu.headerImage = Image.createImage("/titlesm.png");
                    System.out.println(" total " + runtime.totalMemory() + " free " + runtime.freeMemory());
                } else if (loadStep == 1) {
                    ScreenRenderer.timeImage = Image.createImage("/pitstop.png");
                    ScreenRenderer.cursorImage = Image.createImage("/menucar.png");
                    menu.sunnyIcon = Image.createImage("/sunny.png");
                    menu.cloudyIcon = Image.createImage("/cloudy.png");
                    menu.drizzleIcon = Image.createImage("/drizzle.png");
                    System.out.println(" total " + runtime.totalMemory() + " free " + runtime.freeMemory());
                } else if (loadStep == 2) {
                    // Sprites built from RaceScene.trackData, so that data must exist before this
                    // step runs.
                    RaceScene.playerModel = new TileSprite("yaicar", RaceScene.trackData[0]);
                    RaceScene.flameSprite = new TileSprite("startm_tile", RaceScene.trackData[2]);
                    RaceScene.smokeSprite = new TileSprite("banner", RaceScene.trackData[1]);
                    System.out.println(" total " + runtime.totalMemory() + " free " + runtime.freeMemory());
                } else if (loadStep == 3) {
                    System.out.println(" total " + runtime.totalMemory() + " free " + runtime.freeMemory());
                } else if (loadStep == 4) {
                    menu.keyboardImage = Image.createImage("/key.png");
                    System.out.println(" total " + runtime.totalMemory() + " free " + runtime.freeMemory());
                } else if (loadStep == 5) {
                    // Minimaps named by trackPaths plus "Mini.png"; loadTrackData2 later takes the
                    // one for the chosen track as game.race.needleImage.
                    game.trackImages[0] = Image.createImage(game.trackPaths[0] + "Mini.png");
                    game.trackImages[1] = Image.createImage(game.trackPaths[1] + "Mini.png");
                    game.trackImages[2] = Image.createImage(game.trackPaths[2] + "Mini.png");
                    game.trackImages[3] = Image.createImage(game.trackPaths[3] + "Mini.png");
                    game.trackImages[4] = Image.createImage(game.trackPaths[4] + "Mini.png");
                    game.trackImages[5] = Image.createImage(game.trackPaths[5] + "Mini.png");
                } else if (loadStep == 6) {
                    System.out.println(" total " + runtime.totalMemory() + " free " + runtime.freeMemory());
                } else if (loadStep != 7 && loadStep != 8 && loadStep != 9 && loadStep != 10 && loadStep != 11 && loadStep != 12 && loadStep != 13) {
                    break step;
                }
                
                loadStep++;
            }
            if (loadStep >= loadStepCount) {
                screenState = 0;
            }
        } catch (Exception e) {
            System.out.println("here" + e + " loadCtr = " + loadStep);
        }
    }

    /**
     * Loads the chosen track in three steps across consecutive frames, each drawn with the
     * track-loading bar. Step 1 must come before step 2, which scales the minimap using bounds set
     * while reading the track file. Any exception is logged and the step is retried on the next
     * frame.
     */
    private void loadTrackData2() {
        try {
            if (trackLoadStep == 0) {
                // The previous track map is released and a collection requested before the new one
                // is created, so both images need not fit in memory at once.
                game.trackMap = null;
                System.gc();
                game.trackMap = Image.createImage(game.trackPaths[game.trackNo] + ".png");
                
                // Signal, pit and panel images are loaded once, on the first track load, and kept
                // for later races.
                if (game.lightOff == null) {
                    game.lightOff = Image.createImage("/signal-gray.png");
                    game.lightOn = Image.createImage("/signal-red.png");
                    game.lightFault = Image.createImage("/signal-green.png");
                    game.pitImage = Image.createImage("/bullet_tile.png");
                    game.logo = Image.createImage("/panel.png");
                }
                
                trackLoadStep++;
            } else if (trackLoadStep == 1) {
                // Dust and car images load only while cornerImages[0] is null; carFrames rows 0 to
                // 4 each hold two frames.
                if (game.cornerImages[0] == null) {
                    game.cornerImages[0] = Image.createImage("/dust1.png");
                    game.cornerImages[1] = Image.createImage("/dust2.png");
                    game.carFrames[0][0] = Image.createImage("/r3.png");
                    game.carFrames[0][1] = Image.createImage("/r4.png");
                    game.carFrames[1][0] = Image.createImage("/r1.png");
                    game.carFrames[1][1] = Image.createImage("/r2.png");
                    game.carFrames[3][0] = Image.createImage("/l1.png");
                    game.carFrames[3][1] = Image.createImage("/l2.png");
                    game.carFrames[4][0] = Image.createImage("/l3.png");
                    game.carFrames[4][1] = Image.createImage("/l4.png");
                    game.carFrames[2][0] = Image.createImage("/t1.png");
                    game.carFrames[2][1] = Image.createImage("/t2.png");
                    game.trackShadow = Image.createImage("/fencing.png");
                    RaceScene.roadStripes = RaceScene.colorPairs[game.trackNo];
                }
                
                System.out.println("read");
                // A failure reading the track is logged and the step still advances, so step 2
                // then works from whatever segments and bounds are present.
                try {
                    readTrackFile(game.trackPaths[game.trackNo] + ".txt");
                } catch (Exception e) {
                    System.out.println("readTrack-------= " + e);
                }
                trackLoadStep++;
            } else if (trackLoadStep == 2) {
                // Scale from track units to minimap pixels: image width divided by the track's x
                // span, likewise for height. A 60 pixel minimap over a span of
                // FixedMath.toFixed(600) gives the fixed-point value of 0.1.
                game.race.needleImage = game.trackImages[game.trackNo];
                try {
                    game.race.gaugeX = FixedMath.divide(FixedMath.toFixed(game.race.needleImage.getWidth()), TrackSegment.maxX - TrackSegment.minX);
                    game.race.gaugeY = FixedMath.divide(FixedMath.toFixed(game.race.needleImage.getHeight()), TrackSegment.maxY - TrackSegment.minY);
                } catch (Exception e) {
                }
                
                // Without a minimap image the loader stays on step 2 and tries again next frame.
                if (game.race.needleImage != null) {
                    trackLoadStep++;
                }
                System.out.println("loaded" + runtime.freeMemory());
            }
            
            // Switching to 10 here lets paint's loading case place the cars in the same frame.
            if (trackLoadStep >= trackLoadStepCount) {
                screenState = 10;
                game.racing = true;
            }
        } catch (Exception e) {
            System.out.println("error in loadTrackData() = " + e + ", ctr:" + trackLoadStep);
        }
    }

    /**
     * Reads a track resource into game.race.segments. The stream starts with an int segment count,
     * then seven longs per segment (start x and y, angle x and y, mid x and y, height), 56 bytes
     * each: ten segments take 4 + 560 bytes.
     */
    private void readTrackFile(String fileName) {
        // Bounds reset before any segment is built; loadTrackData2 divides the minimap size by
        // maxX - minX and maxY - minY afterwards.
        TrackSegment.maxX = 0L;
        TrackSegment.minX = Long.MAX_VALUE;
        TrackSegment.maxY = 0L;
        TrackSegment.minY = Long.MAX_VALUE;
        
        try {
            InputStream is = getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);
            Vec2 startPoint = new Vec2();
            Vec2 eulerAngles = new Vec2();
            Vec2 midPoint = new Vec2();
            
            int segmentCount = dis.readInt();
            // A missing resource or bad count throws before this assignment, leaving the previous
            // track's segments in place.
            game.race.segments = new TrackSegment[segmentCount];
            
            for (int i = 0; i < segmentCount; i++) {
                startPoint.x = dis.readLong();
                startPoint.y = dis.readLong();
                eulerAngles.x = dis.readLong();
                eulerAngles.y = dis.readLong();
                midPoint.x = dis.readLong();
                midPoint.y = dis.readLong();
                long height = dis.readLong();
                // The same three Vec2 objects are refilled for every segment before being passed
                // to TrackSegment.
                game.race.segments[i] = new TrackSegment(startPoint, eulerAngles, midPoint, height);
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("error reading file = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Runs one frame: pending input first, then the current state's per-frame work and drawing,
     * then the copy of the off-screen image. Synchronized, like handleHeldKeys, so input handling
     * and state changes from paint do not overlap another paint.
     */
    public final synchronized void paint(Graphics g) {
        // Key setup handles its keys directly in keyPressed and keyReleased. Elsewhere a press is
        // acted on here only if its flag is still set when the frame runs, and a pending press is
        // handled before a pending release.
        if (screenState != 200) {
            if (game.paused) {
                handleHeldKeys();
            }
            if (game.cameraChase) {
                releaseHeldKeys();
            }
        }
        
        Graphics screenG = g;
        if (backBuffer != null) {
            g = backBuffer.getGraphics();
        }
        
        switch (screenState) {
            // Each frame loads one asset step and redraws the bar; loadAssets switches to 0 when
            // done.
            case -1:
                loadAssets();
                menu.drawLoadingBar(g);
                break;
            // Without a logo image the splash is skipped; otherwise it is drawn for 15 frames and
            // the 16th moves on to the sound prompt.
            case 0:
                if (menu.dbLogoImage == null) {
                    screenState = 900;
                } else {
                    idleFrames++;
                    if (idleFrames > 15) {
                        screenState = 900;
                    } else {
                        menu.drawSplash(g);
                    }
                }
                break;
            // The intro screen waits for fire; title music plays when sound is on.
            case 1:
                if (game.assistOn) {
                    game.music.playTitle();
                }
                menu.drawIntroScreen(g);
                break;
            // Any crash sound still playing is stopped when the main menu shows; the list with
            // Resume is chosen on the same condition handleHeldKeys uses.
            case 2:
                try {
                    MidiPlayer.stopCrash();
                } catch (Exception e) {
                }
                if (instance.game.raceEnded || (instance.savedGame != "" && instance.savedGame != null)) {
                    menu.drawMenuItems(g, mainMenuWithResumeItems);
                } else {
                    menu.drawMenuItems(g, mainMenuItems);
                }
                break;
            case 3:
                // Help text is loaded on first view into a 50-line array and dropped again when
                // the screen is left.
                if (menu.helpLines == null) {
                    menu.helpLines = new String[50];
                    menu.loadStringsFile("help", menu.helpLines, 0);
                }
                menu.drawListScreen(g, "Help", menu.helpLines, true);
                break;
            case 4:
                // The about list starts with the MIDlet-Name and MIDlet-Version attributes, and
                // the about text fills from index 2.
                if (menu.menuOptions == null) {
                    menu.menuOptions = new String[30];
                    menu.menuOptions[0] = instance.midlet.getAppProperty("MIDlet-Name");
                    menu.menuOptions[1] = instance.midlet.getAppProperty("MIDlet-Version");
                    menu.loadStringsFile("about", menu.menuOptions, 2);
                }
                menu.drawListScreen(g, "About", menu.menuOptions, true);
                break;
            case 5:
                menu.drawChampionshipRecords(g);
                break;
            case 10:
                // racing is set by loadTrackData2 once loading completes; started marks a finished
                // race and shows the result banner over the race.
                if (game.racing) {
                    game.paint(g);
                    try {
                        MidiPlayer.stopCrashPrimary();
                    } catch (Exception e) {
                    }
                }
                if (game.started) {
                    try {
                        MidiPlayer.stopCrash();
                    } catch (Exception e) {
                    }
                    resultTicks++;
                    // A 100 by 40 yellow box centred horizontally at y 65; anchor 17 is HCENTER |
                    // TOP, so each text line is centred on the screen.
                    g.setColor(255, 255, 0);
                    g.fillRoundRect(screenWidth / 2 - 50, 65, 100, 40, 5, 5);
                    g.setColor(255, 0, 0);
                    
                    if (40 == game.gameMode) {
                        g.drawString(menu.translate("Qualifying"), game.screenWidth / 2, 70, 17);
                        g.drawString(menu.translate("Over"), game.screenWidth / 2, 85, 17);
                    } else {
                        g.drawString(menu.translate("Race Over"), game.screenWidth / 2, 70, 17);
                        g.drawString(menu.translate("Rank = ") + PlayerCar.position, game.screenWidth / 2, 85, 17);
                    }
                    
                    // After 31 banner frames the next screen is chosen and the race flags are
                    // cleared.
                    if (resultTicks > 30) {
                        // Makes the next key event clear all input flags, so a key held across the
                        // race end does not act on the next screen.
                        game.championshipOver = true;
                        // Incremented before the tests, so qualifyRound == 1 means the first run
                        // of this race has just ended.
                        game.qualifyRound++;
                        
                        // GP race (phase 0) after its first qualifying run goes to name entry.
                        if (40 == game.gameMode && 0 == game.phase && 1 == game.qualifyRound) {
                            KeyboardInput.cursorPos = 0;
                            KeyboardInput.cursorRow = 0;
                            screenState = 100;
                        } else if (40 == game.gameMode && 30 == game.phase && 1 == game.qualifyRound && 0 == game.trackNo) {
                            KeyboardInput.cursorPos = 0;
                            KeyboardInput.cursorRow = 0;
                            screenState = 100;
                        } else if (40 == game.gameMode && game.qualifyRound <= 2) {
                            screenState = 870;
                        } else if (KeyboardInput.typedName.equals("")) {
                            KeyboardInput.cursorPos = 0;
                            KeyboardInput.cursorRow = 0;
                            screenState = 100;
                        } else {
                            // Otherwise the mode chooses the result screen: 30 shows lap results,
                            // 20 race results and 40 the qualifying intro.
                            byte gameModePractice = game.gameMode;
                            if (gameModePractice == 30) {
                                game.race.player.playerName = KeyboardInput.typedName;
                                menu.scrollOffset = 0;
                                screenState = 85;
                            } else {
                                byte gameModeQuick = game.gameMode;
                                if (gameModeQuick == 20) {
                                    game.race.player.playerName = KeyboardInput.typedName;
                                    menu.scrollOffset = 0;
                                    menu.selected = 0;
                                    screenState = 80;
                                } else {
                                    byte gameModeChampionship = game.gameMode;
                                    if (gameModeChampionship == 40) {
                                        game.race.player.playerName = KeyboardInput.typedName;
                                        menu.scrollOffset = 0;
                                        screenState = 830;
                                    }
                                }
                            }
                        }
                        
                        menu.scrollOffset = 0;
                        resultTicks = 0;
                        game.started = false;
                        game.racing = false;
                    }
                }
                break;
            case 15:
                // Options labels are rebuilt each frame; assistOn shows as Sound and soundOn as
                // Accel Auto or Manual.
                optionsItems[1] = "Sound " + (game.assistOn ? "On" : "Off");
                optionsItems[4] = "Difficulty " + instance.game.difficulty;
                optionsItems[5] = "Acceleration: " + (game.soundOn ? "Auto" : "Manual");
                menu.drawMenuItems(g, optionsItems);
                break;
            case 16:
                menu.drawMenuItems(g, difficultyItems);
                break;
            case 19:
                menu.drawLanguageMenu(g);
                break;
            case 31:
                menu.drawMenuItems(g, raceTypeItems);
                break;
            case 35:
                menu.drawRecordScreen(g, false);
                break;
            case 36:
                try {
                    menu.drawRecordScreen(g, true);
                } catch (Exception e) {
                    System.out.println("track error");
                }
                break;
            case 75:
                // Track loading runs one step per frame; once loadTrackData2 has switched to 10 in
                // this frame the grid is set up below before the race is first drawn.
                try {
                    loadTrackData2();
                    menu.drawTrackLoading(g);
                } catch (Exception e) {
                    System.out.println("loader 1 error = " + e);
                    e.printStackTrace();
                }
                
                if (screenState == 10) {
                    try {
                        int startOffset = 0;
                        TrackSegment segment = game.race.segments[0];
                        
                        // Distance along the first segment at which the grid starts, chosen per
                        // track number from 0 to 5; other values give 0.
                        switch (game.trackNo) {
                            case 0:
                                startOffset = 150;
                                break;
                            case 1:
                                startOffset = 0;
                                break;
                            case 2:
                                startOffset = 340;
                                break;
                            case 3:
                                startOffset = 165;
                                break;
                            case 4:
                                startOffset = 195;
                                break;
                            case 5:
                                startOffset = 42;
                                break;
                        }
                        
                        // The player is moved to the edge of the first segment for every race
                        // except a GP or championship race with qualifyRound 1.
                        if (40 != game.gameMode || 1 != game.qualifyRound) {
                            System.out.println("normal race!");
                            game.race.player.placeAtSegmentEdge(segment, startOffset);
                        }
                        
                        game.race.player.segIndex = 1;
                        game.race.timeBase = -1L;
                        // Index of the segment behind the player's, wrapping to the last segment
                        // when the player is on segment 0.
                        int segIdx = game.race.player.segIndex - 1;
                        if (segIdx < 0) {
                            segIdx = game.race.segments.length + segIdx;
                        }
                        
                        FixedMath.parse("0.5");
                        long lateralOffset = 0L;
                        long lateralStep = 0L;
                        
                        // Grid slots are spaced evenly over 37 units: with five cars each slot is
                        // 7.4 further than the last, with no spacing when carCount is 0.
                        if (RaceScene.carCount > 0) {
                            lateralStep = FixedMath.divide(FixedMath.toFixed(37L), FixedMath.toFixed(RaceScene.carCount));
                        }
                        
                        long speedScale = 0L;
                        long[] gearRatios = new long[5];
                        gearRatios[0] = FixedMath.parse("0.05");
                        gearRatios[1] = FixedMath.parse("0.08");
                        gearRatios[2] = FixedMath.parse("0.10");
                        gearRatios[3] = FixedMath.parse("0.06");
                        gearRatios[4] = FixedMath.parse("0.07");
                        
                        long[] depthOffsets = new long[] {
                            FixedMath.parse("0.00"),
                            FixedMath.parse("0.13225"),
                            FixedMath.parse("0.2185"),
                            FixedMath.parse("0.330625"),
                            FixedMath.parse("0.39675")
                        };
                        
                        Random random = new Random();
                        // Cars alternate between the two lane offsets, -1.5 for even slots and 2.5
                        // for odd ones.
                        long[] lanePositions = new long[] {
                            FixedMath.parse("-1.5"),
                            FixedMath.parse("2.5")
                        };
                        
                        // In these races the player takes a grid slot among the rivals
                        boolean playerOnGrid = (40 != game.gameMode && 1 == game.qualifyRound) || 30 == game.gameMode;
                        
                        // The extra slot is the player's, so the loop runs once per rival plus
                        // once for the player.
                        int rivalCount = RaceScene.carCount;
                        if (playerOnGrid) {
                            System.out.println("Incremento!" + rivalCount);
                            rivalCount++;
                        }
                        
                        int carIndex = 0;
                        for (int i = 0; i < rivalCount; i++) {
                            long offset = lanePositions[i % lanePositions.length];
                            // The unsigned shift makes the random value non-negative, so the index
                            // is always 0 to 4; the result adds a random offset to the difficulty
                            // value.
                            long depth = game.difficultyValue + depthOffsets[(random.nextInt() >>> 1) % 5];
                            
                            // The player's slot is 9 - PlayerCar.position: position 9 takes slot 0
                            // and position 5 slot 4; rivals fill the remaining slots in order.
                            if (playerOnGrid && i == 9 - PlayerCar.position) {
                                System.out.println("supernatural race!");
                                game.race.player.placeOnSegment(segment, startOffset, offset, lateralOffset);
                                game.race.player.segIndex = 1;
                            } else {
                                game.race.rivals[carIndex].placeOnGrid(segIdx, offset, lateralOffset, depth);
                                carIndex++;
                            }
                            lateralOffset += lateralStep;
                        }
                        
                        // Motion is updated once with the new positions and the player's speed
                        // zeroed so the race starts from a standstill.
                        game.race.updateMotion();
                        game.race.player.speed = 0L;
                    } catch (Exception e) {
                        System.out.println("loader 1-2 error = " + e);
                        e.printStackTrace();
                    }
                }
                break;
            case 80:
                menu.drawRaceResults(g);
                break;
            case 85:
                menu.drawRaceLapResults(g);
                break;
            case 90:
                menu.drawChampionshipStandings(g);
                break;
            case 100:
                menu.drawNameEntry(g);
                break;
            case 150:
                menu.drawNoSavedGame(g);
                break;
            case 200:
                menu.drawKeySetup(g);
                break;
            case 700:
                menu.drawExitConfirm(g);
                break;
            // Pit-stop wait: the elapsed time excludes time spent paused, and the race resumes
            // once it exceeds PlayerCar.penaltyTimer.
            case 800: {
                menu.drawPitStopTime(g);
                long elapsed = System.currentTimeMillis() - PlayerCar.pitStartTime - instance.game.pauseTime;
                
                if (elapsed > PlayerCar.penaltyTimer) {
                    game.app.screenState = 10;
                    // The race frame clock is restarted so the wait is not treated as one long
                    // frame.
                    game.lastFrameTime = System.currentTimeMillis();
                    game.race.player.speed = 0L;
                    
                    // Rivals get a budget of penaltyTimer / 100 in fixed point: a timer of 3000
                    // gives 30.
                    for (int i = 0; i < game.race.rivals.length; i++) {
                        game.race.rivals[i].timeBudget = FixedMath.divide(FixedMath.toFixed(PlayerCar.penaltyTimer), FixedMath.toFixed(100L));
                    }
                }
                break;
            }
            case 810:
                // PlayerCar.tick 0 is shown as hard tires, any other value as soft.
                tuningItems[3] = "Tires: " + ((0 == PlayerCar.tick) ? "Hard" : "Soft");
                menu.drawMenuItems(g, tuningItems);
                break;
            case 811:
                // Runs every frame while down (replay) or up (penalty) is held, because those
                // flags stay set until release. The test comes before the step, so the bound can
                // end up to one step past its limit: 5 with margin 4 and step 2 becomes 3.
                if (game.replay && PlayerCar.trackMinBound > PlayerCar.trackMargin) {
                    PlayerCar.trackMinBound -= PlayerCar.trackStep;
                }
                if (game.penalty && PlayerCar.trackMinBound < PlayerCar.trackMaxBound) {
                    PlayerCar.trackMinBound += PlayerCar.trackStep;
                }
                menu.drawFrontWingAngle(g);
                break;
            case 812:
                // Same held-key adjustment as the previous screen, on the alt bounds and step.
                if (game.replay && PlayerCar.altMinBound > PlayerCar.altMargin) {
                    PlayerCar.altMinBound -= PlayerCar.altStep;
                }
                if (game.penalty && PlayerCar.altMinBound < PlayerCar.altMaxBound) {
                    PlayerCar.altMinBound += PlayerCar.altStep;
                }
                menu.drawRearWingAngle(g);
                break;
            case 820:
                menu.drawPitStopStrategy(g);
                break;
            case 830:
                menu.drawQualifyingIntro(g);
                break;
            case 840:
                // The slide draws the titles and items passed to setScreen; it takes 11 frames,
                // with ten moves and a switch on the eleventh.
                menu.drawMenu(g, subMenuTitles, subMenuItems);
                transitionFrames--;
                if (transitionFrames < 0) {
                    screenState = nextScreenState;
                    // Entering the race restarts its frame clock so the menu time is not counted
                    // as race time.
                    if (nextScreenState == 10) {
                        game.lastFrameTime = System.currentTimeMillis();
                    }
                } else {
                    ScreenRenderer.listScrollX += transitionOffset;
                    ScreenRenderer.cursorX += transitionOffset;
                }
                break;
            case 850:
                menu.drawLapCount(g);
                break;
            case 870:
                menu.drawQualifyingResults(g);
                break;
            case 880:
                menu.drawWeatherScreen(g, true);
                break;
            case 890:
                menu.drawWeatherScreen(g, false);
                break;
            case 900:
                menu.drawSoundOption(g);
                break;
        }
        
        // Only when drawing went to backBuffer is it copied out; anchor 20 is TOP | LEFT, placing
        // it at the screen corner.
        if (g != screenG) {
            screenG.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Records a key press. Outside key setup it sets one input flag and marks a press pending for
     * paint; on key setup it moves between entries or stores a new binding at once.
     */
    protected final void keyPressed(int keyCode) {
        if (screenState != 200) {
            // The reset flag set at the end of a race or when leaving one clears every input flag
            // before the new key is recorded.
            if (game.championshipOver) {
                game.paused = false;
                game.cameraChase = false;
                game.warmingUp = false;
                game.replay = false;
                game.pitStop = false;
                game.penalty = false;
                game.crashed = false;
                game.championshipOver = false;
            }
            
            // Outside the race the device codes, keypad digits and fixed negative codes choose the
            // flag; fire sets crashed, the left codes pitStop, right warmingUp, up penalty, down
            // replay and 48 skipIntro.
            if (screenState != 10) {
                if (keyCode == fireKeyCode || keyCode == altFireKeyCode || keyCode == -20) {
                    game.crashed = true;
                } else if (keyCode == upKeyCode || keyCode == altLeftKeyCode || keyCode == -2) {
                    game.pitStop = true;
                } else if (keyCode == rightKeyCode || keyCode == altRightKeyCode || keyCode == -5) {
                    game.warmingUp = true;
                } else if (keyCode == leftKeyCode || keyCode == altUpKeyCode || keyCode == -1) {
                    game.penalty = true;
                } else if (keyCode == downKeyCode || keyCode == altDownKeyCode || keyCode == -6) {
                    game.replay = true;
                } else if (keyCode == 48) {
                    game.skipIntro = true;
                }
            } else if (keyCode == leftKey || keyCode == altLeftKeyCode || keyCode == -2) {
                game.pitStop = true;
            } else if (keyCode == rightKey || keyCode == altRightKeyCode || keyCode == -5) {
                game.warmingUp = true;
            } else if (keyCode == upKey || keyCode == altUpKeyCode || keyCode == -1) {
                game.penalty = true;
            } else if (keyCode == downKey || keyCode == altDownKeyCode || keyCode == -6) {
                game.replay = true;
            } else if (keyCode == 48) {
                game.skipIntro = true;
            }
            
            // Tells paint that a press is waiting; handleHeldKeys clears it.
            game.paused = true;
        } else {
            // Key setup has five entries: 0 to 3 the bindings, 4 the exit. Up and down wrap
            // between 0 and 4, but only while no entry is being rebound.
            if (keyLocked == 0) {
                if (keyCode == leftKeyCode || keyCode == 50 || keyCode == -1) {
                    if (keyRebindStep == 0) {
                        if (menu.selected > 0) {
                            if (menu.selected == 4) {
                                menu.keyWaiting = false;
                            }
                            menu.selected--;
                        } else {
                            menu.selected = 4;
                            menu.keyWaiting = false;
                        }
                    }
                } else if (keyCode == downKeyCode || keyCode == 56 || keyCode == -6) {
                    if (keyRebindStep == 0) {
                        if (menu.selected < 4) {
                            menu.selected++;
                        } else {
                            menu.selected = 0;
                            menu.keyWaiting = false;
                        }
                    }
                } else if (keyCode == fireKeyCode || keyCode == 53 || keyCode == -20) {
                    // Fire on the exit entry stays on key setup while any save slot is free,
                    // otherwise saves the bindings and returns to options; on another entry it
                    // starts a rebind.
                    switch (menu.selected) {
                        case 4:
                            if (keyRebindStep < 1) {
                                if (hasFreeSaveSlot()) {
                                    menu.keyWaiting = true;
                                    screenState = 200;
                                } else {
                                    screenState = 15;
                                    saveKeyBindings();
                                    menu.selected = 0;
                                }
                            }
                            break;
                        default:
                            if (keyRebindStep < 1) {
                                keyRebindStep = 1;
                            }
                            menu.keyWaiting = true;
                            break;
                    }
                }
                
                if (keyRebindStep > 0) {
                    // The fire press that just set the step to 1 also reaches this test and raises
                    // it to 2, so the next press becomes the binding: choose Right, press fire,
                    // then press 54 and keyRight becomes 54.
                    if (keyRebindStep == 1 && (keyCode == fireKeyCode || keyCode == 53 || keyCode == -20)) {
                        keyRebindStep++;
                    } else if (keyCode != 0 && keyCode != 48 && keyCode != 48) {
                        switch (menu.selected) {
                            case 0:
                                Settings.setSetting("keyLeft", keyCode);
                                leftKey = keyCode;
                                break;
                            case 1:
                                Settings.setSetting("keyRight", keyCode);
                                rightKey = keyCode;
                                break;
                            case 2:
                                Settings.setSetting("keyUp", keyCode);
                                upKey = keyCode;
                                break;
                            case 3:
                                Settings.setSetting("keyDown", keyCode);
                                downKey = keyCode;
                                break;
                        }
                        keysChanged = true;
                    }
                }
            }
            // Further presses are ignored until keyReleased clears the lock.
            keyLocked = 1;
        }
    }

    /**
     * Mirrors keyPressed, clearing the flag the released key had set, then marks a release pending
     * for paint; on key setup it unlocks and finishes any rebind at once.
     */
    protected final void keyReleased(int keyCode) {
        if (screenState != 200) {
            if (game.championshipOver) {
                game.paused = false;
                game.cameraChase = false;
                game.warmingUp = false;
                game.replay = false;
                game.pitStop = false;
                game.penalty = false;
                game.crashed = false;
                game.championshipOver = false;
            }
            
            if (screenState != 10) {
                if (keyCode == fireKeyCode || keyCode == altFireKeyCode || keyCode == -20) {
                    game.crashed = false;
                } else if (keyCode == upKeyCode || keyCode == altLeftKeyCode || keyCode == -2) {
                    game.pitStop = false;
                } else if (keyCode == rightKeyCode || keyCode == altRightKeyCode || keyCode == -5) {
                    game.warmingUp = false;
                } else if (keyCode == leftKeyCode || keyCode == altUpKeyCode || keyCode == -1) {
                    game.penalty = false;
                } else if (keyCode == downKeyCode || keyCode == altDownKeyCode || keyCode == -6) {
                    game.replay = false;
                } else if (keyCode == 48) {
                    game.skipIntro = false;
                }
            } else if (keyCode == leftKey || keyCode == altLeftKeyCode || keyCode == -2) {
                game.pitStop = false;
            } else if (keyCode == rightKey || keyCode == altRightKeyCode || keyCode == -5) {
                game.warmingUp = false;
            } else if (keyCode == upKey || keyCode == altUpKeyCode || keyCode == -1) {
                game.penalty = false;
            } else if (keyCode == downKey || keyCode == altDownKeyCode || keyCode == -6) {
                game.replay = false;
            } else if (keyCode == 48 || keyCode == 48) {
                game.skipIntro = false;
                try {
                    MidiPlayer.stopCrash();
                } catch (Exception e) {
                }
            }
            game.cameraChase = true;
        } else {
            if (keyLocked == 1) {
                keyLocked = 0;
            }
            
            if (keysChanged) {
                keyRebindStep = 0;
                menu.keyWaiting = false;
                loadKeyBindings();
                keysChanged = false;
            }
        }
    }

    /**
     * Acts once per press on the flags keyPressed set, on the paint thread. Flags are tested in a
     * fixed order (right, left, up, down, fire), so only the first set flag acts, and the meaning
     * depends on screenState. keyLocked is set at the end, so nothing more happens until
     * releaseHeldKeys clears it.
     */
    private synchronized void handleHeldKeys() {
        game.paused = false;
        
        if (keyLocked != 0) {
            return;
        }
        
        // In the race only 48 acts: the race is left for the main menu with raceEnded set so
        // Resume is offered, and a championship race is saved.
        if (screenState == 10) {
            if (game.skipIntro) {
                menu.selected = 0;
                game.raceEnded = true;
                byte gameMode = game.gameMode;
                if (gameMode == 30) {
                    // Save format: track number, '#', typed name, '@', score, then the encoded
                    // scores; track 2, name ANN and score 40 start as "2#ANN@40".
                    savedGame = "" + game.trackNo + "#" + KeyboardInput.typedName + "@" + game.score + game.encodeScores();
                    System.out.println("48 temp1 = " + savedGame);
                    SaveStore.saveGame(savedGame);
                }
                game.championshipOver = true;
                screenState = 2;
                game.startTime = System.currentTimeMillis();
            }
        } else if (game.warmingUp) {
            switch (screenState) {
                // Right steps through tracks 0 to 5 and wraps, updating trackNo to match the
                // selection.
                case 36:
                    menu.selected++;
                    if (menu.selected > 5) {
                        menu.selected = 0;
                    }
                    if (menu.selected >= 0 && menu.selected <= 5) {
                        game.trackNo = menu.selected;
                    }
                    break;
                case 100:
                    KeyboardInput.press("right");
                    break;
                case 820:
                    switch (menu.selected) {
                        case 0:
                            // Adding a stop, up to three, respaces the stop times evenly over
                            // scaleStep: with scaleStep 10 and three stops they become 2, 5 and 7.
                            if (PlayerCar.stageCount < 3) {
                                PlayerCar.stageCount++;
                                PlayerCar.stageTimes.setElementAt(new Integer(RaceCanvas.scaleStep / (PlayerCar.stageCount + 1)), 0);
                                PlayerCar.stageTimes.setElementAt(new Integer(2 * RaceCanvas.scaleStep / (PlayerCar.stageCount + 1)), 1);
                                PlayerCar.stageTimes.setElementAt(new Integer(3 * RaceCanvas.scaleStep / (PlayerCar.stageCount + 1)), 2);
                            }
                            break;
                        case 1:
                            // Rows 1 to 3 raise one stop time while keeping it at least one below
                            // the next active stop, or below scaleStep - 1 when it is the last;
                            // stop times stay strictly increasing.
                            if (PlayerCar.stageCount > 1) {
                                if (((Integer) PlayerCar.stageTimes.elementAt(0)).intValue()
                                        < ((Integer) PlayerCar.stageTimes.elementAt(1)).intValue() - 1) {
                                    PlayerCar.stageTimes.setElementAt(new Integer(((Integer) PlayerCar.stageTimes.elementAt(0)).intValue() + 1), 0);
                                }
                            } else if (((Integer) PlayerCar.stageTimes.elementAt(0)).intValue() < RaceCanvas.scaleStep - 1) {
                                PlayerCar.stageTimes.setElementAt(new Integer(((Integer) PlayerCar.stageTimes.elementAt(0)).intValue() + 1), 0);
                            }
                            break;
                        case 2:
                            if (PlayerCar.stageCount > 2) {
                                if (((Integer) PlayerCar.stageTimes.elementAt(1)).intValue()
                                        < ((Integer) PlayerCar.stageTimes.elementAt(2)).intValue() - 1) {
                                    PlayerCar.stageTimes.setElementAt(new Integer(((Integer) PlayerCar.stageTimes.elementAt(1)).intValue() + 1), 1);
                                }
                            } else if (((Integer) PlayerCar.stageTimes.elementAt(1)).intValue() < RaceCanvas.scaleStep - 1) {
                                PlayerCar.stageTimes.setElementAt(new Integer(((Integer) PlayerCar.stageTimes.elementAt(1)).intValue() + 1), 1);
                            }
                            break;
                        case 3:
                            if (((Integer) PlayerCar.stageTimes.elementAt(2)).intValue() < RaceCanvas.scaleStep - 1) {
                                PlayerCar.stageTimes.setElementAt(new Integer(((Integer) PlayerCar.stageTimes.elementAt(2)).intValue() + 1), 2);
                            }
                            break;
                    }
                    break;
                case 850:
                    // Right raises scaleStep with no upper limit; left lowers it to at least 1.
                    RaceCanvas.scaleStep++;
                    break;
                case 880:
                    // Right cycles the weather Sunny, Cloudy, Drizzle and back; Cloudy sets
                    // RaceScene.paused, and Drizzle sets both paused and nightMode.
                    menu.selected++;
                    if (menu.selected > 2) {
                        menu.selected = 0;
                    }
                    switch (menu.selected) {
                        case 0:
                            game.saveData = "Sunny";
                            RaceScene.paused = false;
                            RaceScene.nightMode = false;
                            break;
                        case 1:
                            game.saveData = "Cloudy";
                            RaceScene.paused = true;
                            RaceScene.nightMode = false;
                            break;
                        case 2:
                            game.saveData = "Drizzle";
                            RaceScene.paused = true;
                            RaceScene.nightMode = true;
                            break;
                    }
                    break;
            }
        } else if (game.pitStop) {
            switch (screenState) {
                case 36:
                    menu.selected--;
                    if (menu.selected < 0) {
                        menu.selected = 5;
                    }
                    if (menu.selected >= 0 && menu.selected <= 5) {
                        game.trackNo = menu.selected;
                    }
                    break;
                case 100:
                    KeyboardInput.press("left");
                    break;
                case 820:
                    switch (menu.selected) {
                        case 0:
                            // Left removes a stop, down to one, without respacing the times.
                            if (PlayerCar.stageCount > 1) {
                                PlayerCar.stageCount--;
                            }
                            break;
                        case 1:
                            // Lowering a stop time keeps it at least 1 for the first stop and at
                            // least one above the previous stop for the others.
                            if (((Integer) PlayerCar.stageTimes.elementAt(0)).intValue() > 1) {
                                PlayerCar.stageTimes.setElementAt(new Integer(((Integer) PlayerCar.stageTimes.elementAt(0)).intValue() - 1), 0);
                            }
                            break;
                        case 2:
                            if (((Integer) PlayerCar.stageTimes.elementAt(1)).intValue()
                                    > ((Integer) PlayerCar.stageTimes.elementAt(0)).intValue() + 1) {
                                PlayerCar.stageTimes.setElementAt(new Integer(((Integer) PlayerCar.stageTimes.elementAt(1)).intValue() - 1), 1);
                            }
                            break;
                        case 3:
                            if (((Integer) PlayerCar.stageTimes.elementAt(2)).intValue()
                                    > ((Integer) PlayerCar.stageTimes.elementAt(1)).intValue() + 1) {
                                PlayerCar.stageTimes.setElementAt(new Integer(((Integer) PlayerCar.stageTimes.elementAt(2)).intValue() - 1), 2);
                            }
                            break;
                    }
                    break;
                case 850:
                    RaceCanvas.scaleStep--;
                    if (RaceCanvas.scaleStep < 1) {
                        RaceCanvas.scaleStep = 1;
                    }
                    break;
                case 880:
                    menu.selected--;
                    if (menu.selected < 0) {
                        menu.selected = 2;
                    }
                    switch (menu.selected) {
                        case 0:
                            game.saveData = "Sunny";
                            RaceScene.paused = false;
                            RaceScene.nightMode = false;
                            break;
                        case 1:
                            game.saveData = "Cloudy";
                            RaceScene.paused = true;
                            RaceScene.nightMode = false;
                            break;
                        case 2:
                            game.saveData = "Drizzle";
                            RaceScene.paused = true;
                            RaceScene.nightMode = true;
                            break;
                    }
                    break;
            }
        } else if (game.penalty) {
            switch (screenState) {
                case 2: {
                    // Highest selection on the main menu: 5 without the Resume entry, 6 with it;
                    // up wraps from 0 to it.
                    int maxSelection = 0;
                    if (!game.raceEnded && (savedGame == "" || savedGame == null)) {
                        maxSelection = 5;
                    } else {
                        maxSelection = 6;
                    }
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        menu.selected = maxSelection;
                    }
                    break;
                }
                case 3:
                    // Scroll offsets are zero or negative; up moves 8 pixels towards the top and
                    // stops at 0.
                    menu.scrollOffset += 8;
                    if (menu.scrollOffset >= 0) {
                        menu.scrollOffset = 0;
                    }
                    break;
                case 5:
                    menu.scrollOffset += 8;
                    if (menu.scrollOffset > 0) {
                        menu.scrollOffset = 0;
                    }
                    break;
                case 15:
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        menu.selected = 5;
                    }
                    break;
                case 16:
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        menu.selected = 2;
                    }
                    break;
                case 17:
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        menu.selected = 1;
                    }
                    break;
                case 19:
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        // The language list wraps to its last entry, languageCount - 1.
                        menu.selected = menu.languageCount - 1;
                    }
                    break;
                case 31:
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        menu.selected = 4;
                    }
                    break;
                case 80:
                    menu.scrollOffset += 8;
                    if (menu.scrollOffset > 0) {
                        menu.scrollOffset = 0;
                    }
                    break;
                case 85:
                    menu.scrollOffset += 8;
                    if (menu.scrollOffset > 0) {
                        menu.scrollOffset = 0;
                    }
                    break;
                case 90:
                    menu.scrollOffset += 8;
                    if (menu.scrollOffset > 0) {
                        menu.scrollOffset = 0;
                    }
                    break;
                case 100:
                    KeyboardInput.press("up");
                    break;
                case 700:
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        menu.selected = 1;
                    }
                    break;
                case 810:
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        menu.selected = 4;
                    }
                    break;
                case 820:
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        // Pit strategy rows are 0 for the stop count plus one per stop, so the top
                        // row index equals stageCount.
                        menu.selected = PlayerCar.stageCount;
                    }
                    break;
                case 870:
                    menu.scrollOffset += 8;
                    if (menu.scrollOffset > 0) {
                        menu.scrollOffset = 0;
                    }
                    break;
                case 900:
                    if (menu.selected > 0) {
                        menu.selected--;
                    } else {
                        menu.selected = 1;
                    }
                    break;
            }
        } else if (game.replay) {
            switch (screenState) {
                case 2: {
                    // Down wraps back to 0 past the same highest selection that up uses.
                    int maxSelection = 0;
                    if (!game.raceEnded && (savedGame == "" || savedGame == null)) {
                        maxSelection = 5;
                    } else {
                        maxSelection = 6;
                    }
                    if (menu.selected < maxSelection) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
                }
                case 3:
                    // Down scrolls 8 pixels further with no lower limit applied here.
                    menu.scrollOffset -= 8;
                    break;
                case 5:
                    menu.scrollOffset -= 8;
                    break;
                case 15:
                    if (menu.selected < 5) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
                case 16:
                    if (menu.selected < 2) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
                case 17:
                    if (menu.selected < 1) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
                case 19:
                    if (menu.selected < menu.languageCount - 1) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
                case 31:
                    if (menu.selected < 4) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
                case 80:
                    menu.scrollOffset -= 8;
                    break;
                case 85:
                    menu.scrollOffset -= 8;
                    break;
                case 90:
                    menu.scrollOffset -= 8;
                    break;
                case 100:
                    KeyboardInput.press("down");
                    break;
                case 700:
                    if (menu.selected < 1) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
                case 810:
                    if (menu.selected < 4) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
                case 820:
                    if (menu.selected < PlayerCar.stageCount) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
                case 870:
                    menu.scrollOffset -= 8;
                    break;
                case 900:
                    if (menu.selected < 1) {
                        menu.selected++;
                    } else {
                        menu.selected = 0;
                    }
                    break;
            }
        } else if (game.crashed) {
            switch (screenState) {
                // Fire on the intro reads any saved championship, opens the main menu, stops the
                // title music and drops the title image to free memory.
                case 1:
                    savedGame = SaveStore.loadGame();
                    screenState = 2;
                    MidiPlayer.stopTitle();
                    menu.overImage = null;
                    System.gc();
                    System.out.println(runtime.freeMemory());
                    break;
                case 2:
                    // Each choice starts the slide to its screen, with the main menu list as the
                    // sliding titles and the selection reset.
                    menu.scrollOffset = 0;
                    if (game.raceEnded || (savedGame != "" && savedGame != null)) {
                        switch (menu.selected) {
                            case 0:
                                setScreen(31, raceTypeItems, mainMenuWithResumeItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 1:
                                // Resuming an interrupted race slides back into it; if the race
                                // countdown is at 2 or below, the time since it was left is added
                                // to pauseTime so it does not count as race time.
                                if (game.raceEnded) {
                                    setScreen(10, null, mainMenuWithResumeItems, menu.selected);
                                    game.raceEnded = false;
                                    if (game.countdown <= 2) {
                                        game.endTime = System.currentTimeMillis();
                                        game.pauseTime += game.elapsedTime();
                                    }
                                    break;
                                }
                                // Otherwise the stored championship is read and passed to
                                // game.readTrack, and the store is overwritten with an empty
                                // string, so a save can be resumed once; no save shows the
                                // no-saved-game screen.
                                try {
                                    savedGame = SaveStore.loadGame();
                                    System.out.println(" getting game from rms " + savedGame);
                                } catch (Exception e) {
                                    screenState = 150;
                                    System.out.println(e);
                                }
                                if (savedGame != null && !savedGame.equals("")) {
                                    game.readTrack(savedGame);
                                    System.gc();
                                    savedGame = "";
                                    SaveStore.saveGame(savedGame);
                                    trackLoadStep = 0;
                                } else {
                                    screenState = 150;
                                }
                                break;
                            case 2:
                                setScreen(3, null, mainMenuWithResumeItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 3:
                                setScreen(5, null, mainMenuWithResumeItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 4:
                                setScreen(15, optionsItems, mainMenuWithResumeItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 5:
                                setScreen(4, null, mainMenuWithResumeItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 6:
                                setScreen(700, null, mainMenuWithResumeItems, menu.selected);
                                menu.selected = 0;
                                break;
                        }
                    } else {
                        switch (menu.selected) {
                            case 0:
                                setScreen(31, raceTypeItems, mainMenuItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 1:
                                setScreen(3, null, mainMenuItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 2:
                                setScreen(5, null, mainMenuItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 3:
                                setScreen(15, optionsItems, mainMenuItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 4:
                                setScreen(4, null, mainMenuItems, menu.selected);
                                menu.selected = 0;
                                break;
                            case 5:
                                setScreen(700, null, mainMenuItems, menu.selected);
                                menu.selected = 0;
                                break;
                        }
                    }
                    break;
                case 3:
                    // Leaving help or about drops the loaded text so the next visit reloads it,
                    // for example after a language change.
                    menu.helpLines = null;
                    menu.scrollOffset = 0;
                    screenState = 2;
                    break;
                case 4:
                    menu.menuOptions = null;
                    menu.scrollOffset = 0;
                    screenState = 2;
                    break;
                case 5:
                    screenState = 2;
                    KeyboardInput.cursorPos = 10;
                    KeyboardInput.cursorRow = 103;
                    break;
                case 6:
                    screenState = 2;
                    break;
                case 15:
                    switch (menu.selected) {
                        // Options selection 0 toggles sound and 4 toggles automatic acceleration
                        // in place; the others open their screens.
                        case 0:
                            menu.selected = 0;
                            game.assistOn = !game.assistOn;
                            break;
                        case 1:
                            setScreen(19, null, optionsItems, menu.selected);
                            menu.selected = 0;
                            break;
                        case 2:
                            setScreen(200, null, optionsItems, menu.selected);
                            menu.selected = 0;
                            break;
                        case 3:
                            setScreen(16, difficultyItems, optionsItems, menu.selected);
                            menu.selected = 0;
                            break;
                        case 4:
                            game.soundOn = !game.soundOn;
                            break;
                        case 5:
                            // Returns to the main menu with the list matching the same resume
                            // condition the main menu uses.
                            if (game.raceEnded || (savedGame != "" && savedGame != null)) {
                                setScreen(2, mainMenuWithResumeItems, optionsItems, menu.selected);
                            } else {
                                setScreen(2, mainMenuItems, optionsItems, menu.selected);
                            }
                            if (game.raceEnded) {
                                if (!game.raceEnded && (savedGame == "" || savedGame == null)) {
                                    setScreen(2, mainMenuItems, optionsItems, menu.selected);
                                } else {
                                    setScreen(2, mainMenuWithResumeItems, optionsItems, menu.selected);
                                }
                            }
                            menu.selected = 0;
                            break;
                    }
                    break;
                case 16:
                    switch (menu.selected) {
                        case 0:
                            game.difficulty = "Easy";
                            break;
                        case 1:
                            game.difficulty = "Medium";
                            break;
                        case 2:
                            game.difficulty = "Hard";
                            break;
                    }
                    // Difficulty takes effect through applyDifficulty before returning to options.
                    game.applyDifficulty();
                    setScreen(15, optionsItems, difficultyItems, menu.selected);
                    menu.selected = 0;
                    break;
                case 17:
                    switch (menu.selected) {
                        case 0:
                            game.assistOn = true;
                            menu.selected = 0;
                            screenState = 15;
                            break;
                        case 1:
                            game.assistOn = false;
                            menu.selected = 0;
                            screenState = 15;
                            break;
                    }
                    break;
                case 19: {
                    // Language entries hold a name and a code separated by a comma; the code is
                    // what follows the first comma, so "English,en" gives "en". The strings are
                    // then reloaded for that code.
                    String lang = menu.languageNames[menu.selected];
                    menu.languageCode = lang.substring(lang.indexOf(44) + 1, lang.length());
                    menu.translationCount = menu.loadStringsFile("texts", menu.translations, 0);
                    screenState = 15;
                    break;
                }
                case 31:
                    // Starting a race flow drops the logo and title images and resets the weather
                    // to Sunny.
                    menu.dbLogoImage = null;
                    menu.logoImage = null;
                    if (menu.overImage != null) {
                        menu.overImage = null;
                    }
                    RaceScene.nightMode = false;
                    RaceScene.paused = false;
                    game.saveData = "Sunny";
                    
                    // Selection 0 is Quick Race, 1 Practice (phase 50), 2 GP Race and 3
                    // Championship (phase 30, mode 40, from track 0, via the lap count screen);
                    // all reset qualifyRound and set scaleStep 3 with their own detail level.
                    switch (menu.selected) {
                        case 0:
                            game.phase = 0;
                            game.gameMode = 20;
                            game.qualifyRound = 0;
                            RaceCanvas.scaleStep = 3;
                            RaceCanvas.detailLevel = 3;
                            setScreen(36, null, raceTypeItems, menu.selected);
                            menu.selected = 0;
                            break;
                        case 1:
                            game.phase = 50;
                            game.gameMode = 20;
                            game.qualifyRound = 0;
                            RaceCanvas.scaleStep = 3;
                            RaceCanvas.detailLevel = 99;
                            setScreen(36, null, raceTypeItems, menu.selected);
                            menu.selected = 0;
                            break;
                        case 2:
                            game.phase = 0;
                            game.gameMode = 40;
                            game.qualifyRound = 0;
                            RaceCanvas.scaleStep = 3;
                            RaceCanvas.detailLevel = 1;
                            setScreen(36, null, raceTypeItems, menu.selected);
                            menu.selected = 0;
                            break;
                        case 3:
                            game.phase = 30;
                            game.gameMode = 40;
                            game.qualifyRound = 0;
                            RaceCanvas.scaleStep = 3;
                            RaceCanvas.detailLevel = 1;
                            game.trackNo = 0;
                            setScreen(850, null, raceTypeItems, menu.selected);
                            menu.selected = 0;
                            break;
                        case 4:
                            if (game.raceEnded || (savedGame != "" && savedGame != null)) {
                                setScreen(2, mainMenuWithResumeItems, raceTypeItems, menu.selected);
                            } else {
                                setScreen(2, mainMenuItems, raceTypeItems, menu.selected);
                            }
                            menu.selected = 0;
                            break;
                    }
                    break;
                case 34:
                    screenState = 10;
                    break;
                case 35:
                    // A random weather is picked for the championship track. If nextInt returns
                    // Integer.MIN_VALUE, Math.abs leaves it negative, the remainder is -2 and the
                    // weather stays as it was.
                    switch (Math.abs(RaceScene.random.nextInt()) % 3) {
                        case 0:
                            game.saveData = "Sunny";
                            RaceScene.paused = false;
                            RaceScene.nightMode = false;
                            break;
                        case 1:
                            game.saveData = "Cloudy";
                            RaceScene.paused = true;
                            RaceScene.nightMode = false;
                            break;
                        case 2:
                            game.saveData = "Drizzle";
                            RaceScene.paused = true;
                            RaceScene.nightMode = true;
                            break;
                    }
                    menu.selected = 0;
                    screenState = 890;
                    break;
                case 36: {
                    // Track 0 is set explicitly because right and left update trackNo while the
                    // other tracks are selected.
                    if (menu.selected == 0) {
                        game.trackNo = 0;
                    }
                    menu.selected = 0;
                    byte gamePhase = game.phase;
                    // Practice lets the player choose the weather; quick and GP races draw it at
                    // random and show it; anything else chooses it.
                    if (gamePhase == 50) {
                        screenState = 880;
                    } else if (20 == game.gameMode) {
                        screenState = 890;
                        switch (Math.abs(RaceScene.random.nextInt()) % 3) {
                            case 0:
                                game.saveData = "Sunny";
                                RaceScene.paused = false;
                                RaceScene.nightMode = false;
                                break;
                            case 1:
                                game.saveData = "Cloudy";
                                RaceScene.paused = true;
                                RaceScene.nightMode = false;
                                break;
                            case 2:
                                game.saveData = "Drizzle";
                                RaceScene.paused = true;
                                RaceScene.nightMode = true;
                                break;
                        }
                    } else if (40 == game.gameMode) {
                        screenState = 890;
                        switch (Math.abs(RaceScene.random.nextInt()) % 3) {
                            case 0:
                                game.saveData = "Sunny";
                                RaceScene.paused = false;
                                RaceScene.nightMode = false;
                                break;
                            case 1:
                                game.saveData = "Cloudy";
                                RaceScene.paused = true;
                                RaceScene.nightMode = false;
                                break;
                            case 2:
                                game.saveData = "Drizzle";
                                RaceScene.paused = true;
                                RaceScene.nightMode = true;
                                break;
                        }
                    } else {
                        screenState = 880;
                    }
                    break;
                }
                case 80:
                    // Leaving race results resets the driver name to "Player".
                    game.race.player.playerName = "Player";
                    screenState = 2;
                    break;
                case 85: {
                    byte gameModeCheck = game.gameMode;
                    if (gameModeCheck == 30) {
                        menu.scrollOffset = 0;
                        screenState = 90;
                    }
                    break;
                }
                case 90: {
                    // After championship standings, a track before the last records the score and
                    // best lap, then prepares qualifying on the next track; after the last, track
                    // 5, the score is recorded and the saved game cleared.
                    ChampionshipRecords.openStore();
                    screenState = 2;
                    menu.scrollOffset = 0;
                    byte gameModeCheck2 = game.gameMode;
                    if (gameModeCheck2 == 30) {
                        if (game.trackNo < 5) {
                            try {
                                ChampionshipRecords.addScore(game.score, KeyboardInput.typedName);
                                if (ChampionshipRecords.isBestLap(game.trackNo, (int) game.race.player.bestLap)) {
                                    ChampionshipRecords.insertLap(game.trackNo, (int) game.race.player.bestLap, KeyboardInput.typedName);
                                }
                                game.phase = 30;
                                game.gameMode = 40;
                                game.qualifyRound = 0;
                                RaceCanvas.detailLevel = 1;
                                game.trackNo++;
                                menu.selected = game.trackNo - 0;
                                screenState = 35;
                            } catch (Exception e) {
                                System.out.println("reset error = " + e);
                                e.printStackTrace();
                            }
                        } else {
                            ChampionshipRecords.addScore(game.score, KeyboardInput.typedName);
                            savedGame = "";
                            SaveStore.saveGame(savedGame);
                        }
                    }
                    break;
                }
                case 100: {
                    // KeyboardInput.press("select") returns true once the name is confirmed; then
                    // the mode chooses the result screen as after the race banner.
                    boolean confirmed = KeyboardInput.press("select");
                    try {
                        if (confirmed) {
                            byte gameModeCheck3 = game.gameMode;
                            if (gameModeCheck3 == 30) {
                                game.race.player.playerName = KeyboardInput.typedName;
                                menu.scrollOffset = 0;
                                screenState = 85;
                            } else {
                                byte gameModeCheck4 = game.gameMode;
                                if (gameModeCheck4 == 20) {
                                    game.race.player.playerName = KeyboardInput.typedName;
                                    menu.scrollOffset = 0;
                                    menu.selected = 0;
                                    screenState = 80;
                                } else {
                                    byte gameModeCheck5 = game.gameMode;
                                    if (gameModeCheck5 == 40) {
                                        game.race.player.playerName = KeyboardInput.typedName;
                                        menu.scrollOffset = 0;
                                        screenState = 870;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("fiund " + e);
                        e.printStackTrace();
                    }
                    break;
                }
                case 150:
                // Both no-saved-game screens return to the main menu.
                case 151:
                    screenState = 2;
                    menu.selected = 0;
                    break;
                case 700:
                    switch (menu.selected) {
                        // Only selection 0 quits the MIDlet; any other selection goes back to the
                        // main menu.
                        case 0:
                            midlet.exitGame();
                            break;
                    }
                    menu.selected = 0;
                    screenState = 2;
                    break;
                case 810:
                    switch (menu.selected) {
                        case 0:
                            setScreen(811, null, tuningItems, menu.selected);
                            menu.selected = 0;
                            break;
                        case 1:
                            setScreen(812, null, tuningItems, menu.selected);
                            menu.selected = 0;
                            break;
                        case 2:
                            // Toggles tick between 0 (hard tires) and 1 (soft).
                            PlayerCar.tick++;
                            PlayerCar.tick &= 1;
                            break;
                        case 3: {
                            // Steering step from tires and weather: hard tires give 0.1 and soft
                            // 0.3 when dry, and the reverse when nightMode (Drizzle) is set.
                            PlayerCar.tempVec[1] = (PlayerCar.tempVec[0] = 0L);
                            if (0 == PlayerCar.tick) {
                                if (!RaceScene.nightMode) {
                                    game.steerStep = FixedMath.parse("0.1");
                                } else {
                                    game.steerStep = FixedMath.parse("0.3");
                                }
                            } else if (RaceScene.nightMode) {
                                game.steerStep = FixedMath.parse("0.1");
                            } else {
                                game.steerStep = FixedMath.parse("0.3");
                            }
                            
                            byte gameMode = game.gameMode;
                            // GP and championship races go to qualifying first while qualifyRound
                            // is still 0; other races start loading at once.
                            if (gameMode == 40 && (game.phase == 0 || game.phase == 30) && game.qualifyRound == 0) {
                                setScreen(830, null, tuningItems, menu.selected);
                                break;
                            }
                            
                            loadKeyBindings();
                            game.startGame(game.gameMode);
                            System.gc();
                            trackLoadStep = 0;
                            setScreen(75, null, tuningItems, menu.selected);
                            break;
                        }
                        case 4: {
                            byte currentPhase = game.phase;
                            // Leaving the tuning menu during a championship saves progress first
                            // so the main menu can offer Resume.
                            if (currentPhase == 30 || game.gameMode == 30) {
                                String saveString = "" + game.trackNo + "#" + KeyboardInput.typedName + "@" + game.score + game.encodeScores();
                                System.out.println("saving game = " + saveString);
                                SaveStore.saveGame(saveString);
                                savedGame = saveString;
                            }
                            if (game.raceEnded || (savedGame != "" && savedGame != null)) {
                                setScreen(2, mainMenuWithResumeItems, tuningItems, menu.selected);
                            } else {
                                setScreen(2, mainMenuItems, tuningItems, menu.selected);
                            }
                            menu.selected = 0;
                            break;
                        }
                    }
                    break;
                case 811:
                    screenState = 810;
                    menu.selected = 0;
                    break;
                case 812:
                    screenState = 810;
                    menu.selected = 0;
                    break;
                case 820:
                    menu.selected = 0;
                    screenState = 810;
                    break;
                case 830: {
                    // qualifyRound is put back after startGame so the same qualifying round
                    // continues.
                    int savedQualifyRound = game.qualifyRound;
                    game.startGame((byte) 40);
                    game.qualifyRound = savedQualifyRound;
                    loadKeyBindings();
                    System.gc();
                    trackLoadStep = 0;
                    screenState = 75;
                    break;
                }
                case 850:
                    menu.selected = 0;
                    screenState = 35;
                    break;
                case 870:
                    // After the first qualifying run a championship goes straight into the race in
                    // mode 30, with the target lap taken from the chosen pit stop time; a GP race
                    // switches to mode 20 and opens tuning. Otherwise the next qualifying intro
                    // follows.
                    if (1 == game.qualifyRound) {
                        byte currentPhase = game.phase;
                        if (currentPhase == 30) {
                            game.qualifyRound = 1;
                            RaceCanvas.detailLevel = RaceCanvas.scaleStep;
                            game.gameMode = 30;
                            screenState = 820;
                            loadKeyBindings();
                            game.qualifyRound = 0;
                            game.startGame((byte) 30);
                            game.race.player.targetLap = (Integer) PlayerCar.stageTimes.elementAt(PlayerCar.stageIndex);
                            System.gc();
                            trackLoadStep = 0;
                            screenState = 75;
                            menu.scrollOffset = 0;
                            menu.selected = 0;
                        } else {
                            game.gameMode = 20;
                            screenState = 810;
                            menu.scrollOffset = 0;
                            menu.selected = 0;
                            System.out.println("dsadsa:" + game.qualifyRound);
                            RaceCanvas.detailLevel = RaceCanvas.scaleStep;
                        }
                    } else {
                        screenState = 830;
                        menu.scrollOffset = 0;
                        menu.selected = 0;
                    }
                    break;
                case 880:
                    screenState = 810;
                    break;
                case 890: {
                    byte gameModeCheck6 = game.gameMode;
                    // A quick race starts at once; other races with scaleStep above 6 respace the
                    // stop times and open pit strategy, for example 9 with one stop gives 4, 9 and
                    // 13; shorter races go to tuning.
                    if (gameModeCheck6 == 20 && 0 == game.phase) {
                        loadKeyBindings();
                        PlayerCar.tempVec[1] = (PlayerCar.tempVec[0] = 0L);
                        game.startGame(game.gameMode);
                        System.gc();
                        trackLoadStep = 0;
                        screenState = 75;
                    } else {
                        if (RaceCanvas.scaleStep > 6) {
                            PlayerCar.stageTimes.setElementAt(new Integer(RaceCanvas.scaleStep / (PlayerCar.stageCount + 1)), 0);
                            PlayerCar.stageTimes.setElementAt(new Integer(2 * RaceCanvas.scaleStep / (PlayerCar.stageCount + 1)), 1);
                            PlayerCar.stageTimes.setElementAt(new Integer(3 * RaceCanvas.scaleStep / (PlayerCar.stageCount + 1)), 2);
                            screenState = 820;
                        } else {
                            screenState = 810;
                        }
                    }
                    break;
                }
                case 900:
                    // The answer on the sound prompt sets assistOn before the intro screen.
                    switch (menu.selected) {
                        case 0:
                            game.assistOn = true;
                            break;
                        case 1:
                            game.assistOn = false;
                            break;
                    }
                    menu.selected = 0;
                    screenState = 1;
                    break;
            }
        }
        
        // Locks input until release, whether or not this press changed anything.
        keyLocked = 1;
    }

    /**
     * True when any of Settings.slots[1] to [5] is 0; index 0 is not checked.
     */
    private static boolean hasFreeSaveSlot() {
        for (int i = 1; i < 6; i++) {
            if (Settings.slots[i] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a pending release on the paint thread: clears the pending mark, unlocks input and
     * finishes a completed rebind the same way keyReleased does on key setup.
     */
    private void releaseHeldKeys() {
        game.cameraChase = false;
        
        if (keyLocked == 1) {
            keyLocked = 0;
        }
        
        if (keysChanged) {
            keyRebindStep = 0;
            menu.keyWaiting = false;
            loadKeyBindings();
            keysChanged = false;
        }
    }

    /**
     * Called when the canvas is hidden. A running race is left as if 48 had been pressed:
     * raceEnded lets the main menu offer Resume, the reset flag clears input, and a championship
     * race is saved in the same format. Exceptions are only logged.
     */
    public final void hideNotify() {
        try {
            if (screenState == 10) {
                game.raceEnded = true;
                game.championshipOver = true;
                screenState = 2;
                game.startTime = System.currentTimeMillis();
                byte gameMode = game.gameMode;
                if (gameMode == 30) {
                    String saveData = "" + game.trackNo + "#" + KeyboardInput.typedName + "@" + game.score + game.encodeScores();
                    System.out.println("hide notify = " + saveData);
                    SaveStore.saveGame(saveData);
                }
            }
        } catch (Exception e) {
            System.out.println("hideNotify" + e);
        }
    }
}
