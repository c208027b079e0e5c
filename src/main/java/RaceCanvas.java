/*
 * Renders one frame of a race and keeps the race-wide state shared with GameScreen and RaceScene.
 * The constructor reads the stored settings string, applies difficulty and steering bounds, and
 * builds the sine and cosine tables that sin and cos depend on. Each paint call clears the screen,
 * draws the scenery, advances motion once the start countdown allows it, and draws the race. It
 * then runs the result overlay and the start-light banner and measures the time since the last
 * frame. startGame and restoreRace reset the per-race fields and replace the RaceScene before
 * painting resumes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RaceCanvas {
    GameScreen app;                 // main game manager
    Image trackMap;
    Image trackShadow;

    /**
     * Indexes line up with trackPaths, which holds one resource path for each of the six tracks.
     */
    Image[] trackImages = new Image[6];   // one image per track
    String[] trackPaths = new String[]{
        "/nurburgring", "/brazil", "/canada",
        "/indianapolis", "/malaysia", "/monza"
    };

    Image[][] carFrames = new Image[5][2];
    Image[] cornerImages = new Image[]{null, null};

    Image lightOff;                 // countdown light off
    Image lightOn;                  // countdown light on
    Image lightFault;               // lights shown once the countdown ends

    Image logo;
    Image pitImage;

    int screenWidth;                // screen width in pixels
    int screenHeight;               // screen height in pixels

    String settings = "";           // game settings string

    boolean racing = false;
    boolean started = false;
    boolean raceEnded = false;
    boolean assistOn = true;
    boolean soundOn = true;

    boolean warmingUp = false;
    boolean pitStop = false;
    boolean penalty = false;
    boolean replay = false;
    boolean crashed = false;
    boolean skipIntro = false;
    boolean paused = false;
    boolean cameraChase = false;
    boolean championshipOver = false; // set when the result overlay has finished

    RaceScene race;                 // active race scene
    /**
     * applyDifficulty sets this back to zero every time it runs.
     */
    long timeOffset = FixedMath.a("0.0");

    /**
     * The constructor replaces this start value through applyDifficulty when the stored settings
     * yield a difficulty.
     */
    long difficultyValue = FixedMath.a("5.366");
    long steerStep = FixedMath.a("0.1");

    String difficulty = "Easy";     // current difficulty setting
    String saveData;

    byte gameMode;                  // current game mode
    byte phase = 0;

    MidiPlayer music;               // audio player

    Font bigFont;
    Font smallFont;
    Font hudFont;
    Font extraFont;

    static long[] sinTable;         // precomputed sine table (fixed point)
    static long[] cosTable;         // precomputed cosine table (fixed point)

    /**
     * Set at the end of each paint from the milliseconds since lastFrameTime, measured in units of
     * 100 ms.
     */
    static long frameDelta;         // time between frames (fixed point)
    static short detailLevel = 1;
    static short scaleStep = 1;

    /**
     * Counts down once per painted frame. From 30 to 21 the light gantry slides down, from 20 to 3
     * the lights come on one by one, and at 2 or below motion runs freely.
     */
    int countdown = 30;             // countdown timer
    int bannerTimer = 0;            // lights banner animation timer
    int overlayTicks = 0;           // overlay display timer
    int qualifyRound;               // qualification round counter
    int trackNo;                    // current track number
    int opponentCount = 10;         // number of opponents
    int score = 0;                  // player's total score

    long lastFrameTime = 0;         // timestamp of previous frame
    boolean introPending = true;    // cleared once at the last countdown step

    /**
     * Shared by every formatTime call so the method does not allocate a new buffer for each time.
     */
    static StringBuffer timeBuffer = new StringBuffer(12); // reusable buffer for time formatting

    // fixed point conversion from degrees to radians
    static long toRadians(long ms) {
        // The degree value is scaled by 0.01745, roughly pi/180, so 90 degrees gives about 1.5705.
        return FixedMath.b(FixedMath.b(ms), FixedMath.a("0.01745"));
    }

    // fixed point conversion from radians to degrees
    static long toDegrees(long us) {
        // The inverse of toRadians, using 57.296, roughly 180/pi.
        return FixedMath.b(us, FixedMath.a("57.296"));
    }

    // precompute sine/cosine tables for 360 degrees (fixed point)
    private static void initTables() {
        // There are 361 entries because sin and cos can leave an index of exactly 360, which must
        // stay in range.
        sinTable = new long[361];       // store sin(0..360)
        cosTable = new long[361];       // store cos(0..360)
        for (int i = 0; i < 361; i++) {
            long rad = toRadians((long) i);
            sinTable[i] = FixedMath.e(rad);
            cosTable[i] = FixedMath.f(rad);
        }
    }

    // get sine value using lookup table (whole degrees)
    public static long sin(int deg) {
        while (deg > 360) deg -= 360;
        while (deg < -360) deg += 360;
        // After the loops the angle lies in -360..360, and negatives are shifted up. For example,
        // 725 becomes 365 and then 5, while -370 becomes -10 and then 350.
        if (deg < 0) deg = 360 + deg;
        return sinTable[deg];
    }

    // get cosine value using lookup table (whole degrees)
    public static long cos(int deg) {
        while (deg > 360) deg -= 360;
        while (deg < -360) deg += 360;
        // This uses the same reduction as sin, so 360 reads entry 360 and -90 reads entry 270.
        if (deg < 0) deg = 360 + deg;
        return cosTable[deg];
    }

    public RaceCanvas(GameScreen app) {
        this.app = app;
        // The screen size is fixed here rather than read from the display.
        this.screenWidth = 240;
        this.screenHeight = 321;

        bigFont = Font.getFont(0, 1, 16);   // bold, large
        smallFont = Font.getFont(0, 1, 0);  // bold, medium
        hudFont = Font.getFont(0, 0, 8);
        hudFont = Font.getFont(0, 1, 8);     // bold, small (reassigned)

        // If any step of the parse throws, the fields already assigned keep their new values, the
        // rest keep their defaults, and assist is forced on.
        try {
            music = new MidiPlayer();
            settings = SettingsStore.loadSettings();
            System.out.println("stored:" + settings);
            // settings format: difficulty*assist:sound#altBound!trackBound
            difficulty = settings.substring(0, settings.indexOf('*'));
            // The difficulty must be applied before the bounds, so a badly formed bound section
            // cannot stop difficulty from taking effect.
            applyDifficulty();
            int altStart = settings.indexOf('#');
            int altEnd = settings.indexOf('!');
            PlayerCar.altMinBound = toRadians((long) Integer.parseInt(settings.substring(altStart + 1, altEnd)));
            int trackStart = settings.indexOf('!');
            PlayerCar.trackMinBound = toRadians((long) Integer.parseInt(settings.substring(trackStart + 1, settings.length())));
            assistOn = settings.substring(settings.indexOf('*') + 1, settings.indexOf(':')).equals("On");
            // The sound flag is the text between the last ':' and '#', and the assist flag is the
            // text between '*' and the first ':'.
            soundOn = settings.substring(settings.lastIndexOf(':') + 1, settings.indexOf('#')).equals("On");
        } catch (Exception e) {
            assistOn = true; // default fallback
            System.out.println("Here is an exception in reading Game settings" + e);
        }

        // The tables are rebuilt on every construction; sin and cos read them, so they need a
        // constructed RaceCanvas first.
        initTables();
    }

    public final void paint(Graphics g) {
        // The static RaceScene.paused decides the background colour, not this object's paused
        // field.
        if (!RaceScene.paused) { g.setColor(158, 198, 212); }   // sky blue background
        else { g.setColor(84, 98, 161); }                        // paused – darker blue
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Scenery is drawn before race.paint, so the cars and the HUD appear on top of it.
        race.drawScenery(g);

        // update motion unless the result screen has run long enough,
        // and only once the countdown is done (or held at 3 in mode 40 / phase 50)
        if ((!started || !race.player.raceOver || (started && app.resultTicks < 25)) &&
            (countdown <= 2 || ((40 == gameMode || 50 == phase) && 3 == countdown))) {
            // Motion is advanced before race.paint, so each frame shows the updated positions.
            race.updateMotion();
        }

        // A render failure is only logged, so the overlays, the countdown and frameDelta still
        // update this frame.
        try {
            race.paint(g);
        } catch (Exception e) {
            System.out.println("render problem");
            e.printStackTrace();
        }

        // store/sort results at start of race overlay
        if (started && app.resultTicks == 0) {
            if (40 == gameMode) {
                System.out.println("preQ:" + qualifyRound);
                // Qualifying keeps the best lap of round 0 in tempVec[0] and of any later round in
                // tempVec[1]; placeRacers then orders the grid.
                if (qualifyRound >= 1) {
                    PlayerCar.tempVec[1] = race.player.bestLap;
                    System.out.println("generating fake values!");
                } else {
                    System.out.println("storing round 1!");
                    PlayerCar.tempVec[0] = race.player.bestLap;
                }
                race.placeRacers();
            } else {
                System.out.println("sorting time wise");
                race.syncRacers();
                System.out.println("watati");
                race.sortByTime();
            }
        }

        // handle player finishing the race
        if (race.player.raceOver && trackNo <= 5) {
            // Scores are synced and, in mode 30, sorted and totalled only on the first overlay
            // frame, so totals are not counted twice.
            if (0 == overlayTicks) {
                race.syncRacers();
                if (gameMode == 30) {
                    System.out.println("sorting time wise 2!");
                    race.sortByTime();
                    race.setScore();
                    race.sortTotals();
                }
            }
            overlayTicks++;
            // overlayTicks reaches 31 on the 31st frame. The overlay then hands over to screen
            // state 85 and clears raceOver so this block stops running.
            if (overlayTicks > 30) {
                championshipOver = true;
                race.player.raceOver = false;
                overlayTicks = 0;
                app.screenState = 85;
            }
            g.setColor(255, 255, 0);
            // The box is centred horizontally; with a width of 240 it spans x = 60 to 180.
            g.fillRoundRect(screenWidth/2 - 60, 100, 120, 60, 5, 5);
            g.setColor(255, 0, 0);
            g.setFont(bigFont);
            // Tracks 0 to 4 say "Race Over", and track 5, the last one, says "Championship Over" a
            // little lower down.
            String msg = trackNo < 5 ? app.menu.translate("Race Over") : app.menu.translate("Championship Over");
            int yOff = trackNo < 5 ? 105 : 110;
            g.drawString(msg, screenWidth/2, yOff, Graphics.HCENTER | Graphics.TOP);
            g.drawString(app.menu.translate("Your Rank: ") + PlayerCar.position,
                         screenWidth/2, 135, Graphics.HCENTER | Graphics.TOP);
        }

        // lights banner sliding up after the start
        if (bannerTimer > 0) {
            g.setColor(0, 0, 0);
            // The gantry rises 5 px per frame, drawn at y = 65 when bannerTimer is 1 and y = -25
            // when it is 19. It is cleared after 19 frames.
            g.fillRect(100, 70 - bannerTimer*5, 122, 5);
            g.fillRect(100, 0, 5, 70 - bannerTimer*5);
            g.fillRect(217, 0, 5, 70 - bannerTimer*5);
            for (int i = 0; i < 6; i++) {
                g.drawImage(lightFault, 102 + i*20, 70 - bannerTimer*5, Graphics.LEFT | Graphics.TOP);
            }
            bannerTimer++;
            if (bannerTimer >= 20) bannerTimer = 0;
        }

        // countdown sequence (from 20 down to 3)
        if (countdown > 2 && countdown <= 20) {
            g.setColor(0, 0, 0);
            g.fillRect(100, 70, 122, 5);           // black bar for countdown banner
            g.fillRect(100, 0, 5, 70);
            g.fillRect(217, 0, 5, 70);
            for (int i = 0; i < 6; i++) {
                g.drawImage(lightOff, 102 + i*20, 70, Graphics.LEFT | Graphics.TOP);
            }
            if (countdown >= 17) {
                g.drawImage(lightOn, 102, 70, Graphics.LEFT | Graphics.TOP);
            } else if (countdown >= 14) {
                g.drawImage(lightOn, 102, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 122, 70, Graphics.LEFT | Graphics.TOP);
            } else if (countdown >= 11) {
                g.drawImage(lightOn, 102, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 122, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 142, 70, Graphics.LEFT | Graphics.TOP);
            } else if (countdown >= 8) {
                g.drawImage(lightOn, 102, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 122, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 142, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 162, 70, Graphics.LEFT | Graphics.TOP);
            } else if (countdown >= 5) {
                g.drawImage(lightOn, 102, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 122, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 142, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 162, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 182, 70, Graphics.LEFT | Graphics.TOP);
            } else if (countdown >= 3) {
                // all six lights on
                if (countdown == 3 && assistOn && introPending) {
                    introPending = false;
                }
                g.drawImage(lightOn, 102, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 122, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 142, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 162, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 182, 70, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lightOn, 202, 70, Graphics.LEFT | Graphics.TOP);
            }
            // The decrement comes after drawing, so the frame that reaches 2 still shows all six
            // lights before the fault lights are drawn over them.
            countdown--;
            if (countdown == 2) {
                bannerTimer = 1; // start lights banner animation
                for (int i = 0; i < 6; i++) {
                    g.drawImage(lightFault, 102 + i*20, 70, Graphics.LEFT | Graphics.TOP);
                }
                // In mode 40 or phase 50 the countdown is put back to 3, so this block repeats
                // every frame, restarting the banner, and goTime is not set here.
                if (40 == gameMode || 50 == phase) {
                    countdown = 3;
                } else {
                    goTime = System.currentTimeMillis(); // start race timer
                }
            }
        } else if (countdown > 20) {
            // countdown banner sliding down
            g.setColor(0, 0, 0);
            // The gantry slides down 2 px per frame, from y = 50 at countdown 30 to y = 68 at 21,
            // just above the lights' row at 70.
            g.fillRect(100, 110 - 2*countdown, 122, 5);
            g.fillRect(100, 0, 5, 110 - 2*countdown);
            g.fillRect(217, 0, 5, 110 - 2*countdown);
            for (int i = 0; i < 6; i++) {
                g.drawImage(lightOff, 102 + i*20, 110 - 2*countdown, Graphics.LEFT | Graphics.TOP);
            }
            countdown--;
        }

        // compute frame delta time (fixed point, in units of 100 ms)
        frameDelta = FixedMath.c(FixedMath.b(System.currentTimeMillis() - lastFrameTime), FixedMath.b(100L));
        // lastFrameTime starts at 0, so the first frame's delta spans the whole clock value.
        lastFrameTime = System.currentTimeMillis();
    }

    // format time in milliseconds as "mm:ss:cc"
    public static String formatTime(long ms) {
        long min = ms / 60000;
        long sec = (ms / 1000) % 60;
        long cs = (ms / 10) % 100;
        timeBuffer.setLength(0);
        if (min <= 9) timeBuffer.append('0');
        timeBuffer.append(min);
        timeBuffer.append(":");
        if (sec <= 9) timeBuffer.append('0');
        timeBuffer.append(sec);
        timeBuffer.append(":");
        if (cs <= 9) timeBuffer.append('0');
        timeBuffer.append(cs);
        return timeBuffer.toString();
    }

    public final long elapsedTime() {
        // Every call adds the same span to each rival's raceTime again, so calling it twice counts
        // the time twice.
        long elapsed = endTime - startTime;
        for (int i = 0; i < RaceScene.carCount; i++) {
            race.rivals[i].raceTime += elapsed;
        }
        return elapsed;
    }

    /**
     * All four are reset at the start of every race; goTime is set when the countdown reaches 2
     * outside mode 40 and phase 50.
     */
    long startTime = 0L;
    long endTime = 0L;
    long pauseTime = 0L;
    long goTime = 0L;

    // initialise race according to game mode
    public final void startGame(byte mode) {
        // Qualifying (mode 40) and phase 50 race with no rival cars; any other race uses nine.
        if (40 == mode) {
            RaceScene.carCount = 0;
            qualifyRound = 0;
        } else if (50 != phase) {
            RaceScene.carCount = 9;
        } else {
            RaceScene.carCount = 0;
        }
        try {
            MidiPlayer.stopCrashPrimary();
        } catch (Exception e) {}
        started = false;
        raceEnded = false;
        racing = false;
        gameMode = mode;
        // The previous scene is dropped before the new one is built, so nothing keeps using the
        // old RaceScene.
        race = null;
        race = new RaceScene(this, mode);
        race.player.lapsCompleted = 0;
        race.player.messageTimer = 0;
        bannerTimer = 0;
        startTime = 0L;
        endTime = 0L;
        pauseTime = 0L;
        countdown = 30;
        opponentCount = RaceScene.carCount;
        // Mode 30 and phase 30 keep score and carScores from earlier races; every other start
        // clears them.
        if (mode != 30 && phase != 30) {
            score = 0;
            for (int i = 0; i < RaceScene.carCount; i++) {
                RaceScene.carScores[i] = 0;
            }
        }
    }

    // restore a saved race from string
    public final void restoreRace(String saved) {
        try {
            MidiPlayer.stopCrashPrimary();
        } catch (Exception e) {}
        started = false;
        raceEnded = false;
        racing = false;
        bannerTimer = 0;
        // A restored game resumes in phase 30 qualifying with no rivals, then goes to screen state
        // 35 with its track preselected.
        phase = 30;
        qualifyRound = 0;
        gameMode = 40;
        RaceScene.carCount = 0;
        race = new RaceScene(this, gameMode);
        // saved format: trackNo#playerName@score,opp1Score,opp2Score...
        trackNo = Integer.parseInt(saved.substring(0, saved.indexOf('#')));
        KeyboardInput.name = saved.substring(saved.indexOf('#') + 1, saved.indexOf('@'));
        System.out.println("trackNo = " + trackNo + " KeyBoard.name = " + KeyboardInput.name);
        int token = 0;
        int prevIndex = 0;
        for (int i = saved.indexOf('@') + 1; i < saved.length(); i++) {
            // Only numbers followed by a comma are read, so a last value without a trailing comma
            // is skipped.
            if (token == 0 && saved.charAt(i) == ',') {
                score = Integer.parseInt(saved.substring(saved.indexOf('@') + 1, i));
                prevIndex = i + 1;
                System.out.println("score = " + score);
            } else if (saved.charAt(i) == ',') {
                RaceScene.carScores[token - 1] = Integer.parseInt(saved.substring(prevIndex, i));
                System.out.println("opp name:" + RaceScene.carScores[token - 1] + " score = " + RaceScene.carScores[token - 1]);
                prevIndex = i + 1;
            } else {
                continue;
            }
            token++;
        }
        startTime = 0L;
        endTime = 0L;
        pauseTime = 0L;
        countdown = 30;
        opponentCount = RaceScene.carCount;
        app.menu.selected = trackNo - 0;
        app.screenState = 35;
    }

    // encode opponent scores as a comma separated string
    public final String encodeScores() {
        // For two cars scoring 4 and 7 this gives ",4,7,"; with no cars it gives ",".
        String result = ",";
        for (int i = 0; i < RaceScene.carCount; i++) {
            result += RaceScene.carScores[i] + ",";
        }
        return result;
    }

    // set speed and brake parameters based on difficulty
    public final void applyDifficulty() {
        timeOffset = 0L;
        // Harder settings raise difficultyValue and lower the shared static PlayerCar.brakeBlend.
        if (difficulty.equals("Easy")) {
            difficultyValue = FixedMath.a("2.99");
            PlayerCar.brakeBlend = FixedMath.a("0.5");
        } else if (difficulty.equals("Medium")) {
            difficultyValue = FixedMath.a("3.25");
            PlayerCar.brakeBlend = FixedMath.a("0.3");
        } else if (difficulty.equals("Hard")) {
            difficultyValue = FixedMath.a("3.6");
            PlayerCar.brakeBlend = FixedMath.a("0.15");
        } else {
            System.out.println("ERROR! wrong difficulty setting" + difficulty);
            // An unknown name falls back to "Easy", and the recursive call then ends on the first
            // branch.
            difficulty = "Easy";
            applyDifficulty();
        }
    }
}
