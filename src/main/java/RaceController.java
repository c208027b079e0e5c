/*
 * Runs one race session: it keeps settings, images, fonts and key flags, owns the current
 * RaceScene, and drives it frame by frame from paint. The constructor reads the stored settings
 * string into difficulty, sound, auto-accelerate and wing angles, then builds the sine and cosine
 * tables that sin and cos read. newRace or loadTrack must create race before paint is called. Each
 * paint draws the scene and advances it only once the start countdown allows. It ranks the finish
 * once, draws the start-light gantry and stores the elapsed frame time in frameDelta.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceController {

    /**
     * Qualifying round counter; paint stores the best lap in timeSamples[0] while it is below 1
     * and in timeSamples[1] otherwise.
     */
    public int qualRound;
    public static short positions = 1;
    public static short laps = 1;
    public int screenWidth;
    public int screenHeight;
    public GameCanvas canvas;
    public Image sceneryImage;
    public Image fenceImage;
    public Image trackImages[];
    public String trackNames[];
    public Image carImages[][];
    public Image dustImages[];
    public Image lightOff;
    public Image lightOn;
    public Image lightGo;
    public Image skyImage;
    public Image cloudySkyImage;
    public Image markerImage;
    public Image panelImage;
    /**
     * Settings text as read from SettingsStore2, in the form given in the constructor comment, or
     * empty if nothing was read.
     */
    public String storedState;
    public boolean raceActive;
    public boolean raceFinished;
    public boolean racePaused;
    public boolean soundOn;
    public boolean autoAccelerate;
    public boolean rightKeyDown;
    public boolean leftKeyDown;
    public boolean upKeyDown;
    public boolean downKeyDown;
    public boolean fireKeyDown;
    public boolean zeroKeyDown;
    public boolean keyPressPending;
    public boolean keyReleasePending;
    public boolean clearKeysPending;
    public RaceScene race;
    public long hitSpeedLoss;
    public long maxSpeedFactor;
    public long tolerance;
    public String difficulty;
    public String weather;
    /**
     * paint and newRace treat 40 as the single-car mode and 30 as the mode that ranks by time and
     * keeps scores.
     */
    public byte mode;
    public byte subMode;
    public SoundManager sound;
    public Font largeFont;
    public Font smallFont;
    public Font menuFont;
    public Font hudFont;
    /**
     * 361 fixed-point entries indexed by whole degrees 0..360, filled by buildTrigTables and read
     * by sin and cos.
     */
    public static long[] sinTable;
    public static long[] cosTable;
    /**
     * 0 when idle; 1..19 while the green lights slide up after the start, advanced once per paint.
     */
    public int overlayTimer;
    public long lastFrameTime;
    /**
     * Time between the last two paints in milliseconds divided by 100, as a fixed-point value, so
     * 50 ms gives 0.5.
     */
    public static long frameDelta;
    public int overAnimFrames;
    /**
     * Start sequence counter, decremented once per paint: above 20 the gantry slides down, 3..20
     * the red lights come on, and at 2 or below the race runs.
     */
    public int countdown;
    public boolean startSound;
    /**
     * Shared by every formatTime call and cleared each time; the returned String is a separate
     * copy.
     */
    public static StringBuffer timeBuffer = new StringBuffer(12);
    public long raceStartTime;
    public long raceEndTime;
    public long lastPauseTime;
    public long startTimeStamp;
    public int trackNo;
    public int score;
    public int lapsTotal;

    /**
     * Whole degrees are turned into fixed-point and scaled by 0.01745, so 180 gives about 3.141.
     */
    public final static long toRadians(long degrees)
    {
        return FixedMath.mul(FixedMath.fromWhole(degrees), FixedMath.parse("0.01745"));
    }

    /**
     * Expects fixed-point radians, not whole numbers.
     */
    public final static long toDegrees(long radians)
    {
        return FixedMath.mul(radians, FixedMath.parse("57.296"));
    }

    /**
     * Sizing the tables to 361 lets index 360 be read directly, since sin and cos can pass exactly
     * 360. This must run before any sin or cos call; the constructor does it last.
     */
    public final void buildTrigTables()
    {
        sinTable = new long[361];
        cosTable = new long[361];
        for(int i = 0; i < 361; i++)
        {
            long radians = toRadians(i);
            sinTable[i] = FixedMath.sin(radians);
            cosTable[i] = FixedMath.cos(radians);
        }

    }

    /**
     * Repeated subtraction or addition brings the angle into -360..360, and negatives are shifted
     * up by 360. For example 725 becomes 365 and then 5, and -30 reads index 330.
     */
    public final long sin(int degrees)
    {
        for(; degrees > 360; degrees -= 360);
        for(; degrees < -360; degrees += 360);
        if(degrees >= 0)
        {
            return sinTable[degrees];
        } else
        {
            return sinTable[degrees + 360];
        }
    }

    /**
     * Uses the same normalisation as sin: 400 reads index 40 and -90 reads index 270.
     */
    public final long cos(int degrees)
    {
        for(; degrees > 360; degrees -= 360);
        for(; degrees < -360; degrees += 360);
        if(degrees >= 0)
        {
            return cosTable[degrees];
        } else
        {
            return cosTable[degrees + 360];
        }
    }

    /**
     * Fields get defaults first, so if the stored settings are missing or malformed the exception
     * leaves the later fields at their defaults. Fields assigned before the failing step keep
     * their read values, and soundOn is forced on.
     */
    public RaceController(GameCanvas canvas)
    {
        trackImages = new Image[6];
        trackNames = (new String[] {
            "/nurburgring", "/brazil", "/canada", "/indianapolis", "/malaysia", "/monza"
        });
        carImages = new Image[5][2];
        dustImages = new Image[2];
        storedState = "";
        raceActive = false;
        raceFinished = false;
        racePaused = false;
        soundOn = true;
        autoAccelerate = true;
        rightKeyDown = false;
        leftKeyDown = false;
        upKeyDown = false;
        downKeyDown = false;
        fireKeyDown = false;
        zeroKeyDown = false;
        keyPressPending = false;
        keyReleasePending = false;
        clearKeysPending = false;
        hitSpeedLoss = FixedMath.parse("0.0");
        maxSpeedFactor = FixedMath.parse("5.366");
        tolerance = FixedMath.parse("0.1");
        difficulty = "Easy";
        subMode = 0;
        overlayTimer = 0;
        lastFrameTime = 0L;
        overAnimFrames = 0;
        countdown = 30;
        startSound = true;
        raceStartTime = 0L;
        raceEndTime = 0L;
        lastPauseTime = 0L;
        startTimeStamp = 0L;
        score = 0;
        lapsTotal = 10;
        this.canvas = canvas;
        screenWidth = 240;
        screenHeight = 321;
        // MIDP font arguments: face 0 is the system face, style 1 bold and 0 plain, and size 16, 0
        // and 8 mean large, medium and small.
        largeFont = Font.getFont(0, 1, 16);
        smallFont = Font.getFont(0, 1, 0);
        menuFont = Font.getFont(0, 0, 8);
        hudFont = Font.getFont(0, 1, 8);
        try
        {
            // settings are stored as "difficulty*sound:accel#front!rear"
            sound = new SoundManager();
            storedState = SettingsStore2.getSettings();
            System.out.println((new StringBuffer("stored:")).append(storedState).toString());
            // With stored text "Medium*On:Off#12!8" this yields difficulty Medium, sound On,
            // auto-accelerate Off, front wing 12 and rear wing 8 degrees.
            difficulty = storedState.substring(0, storedState.indexOf('*'));
            // An unrecognised difficulty falls back to Easy inside applyDifficulty.
            applyDifficulty();
            PlayerCar.frontWingAngle = toRadians(Integer.parseInt(storedState.substring(storedState.indexOf('#') + 1, storedState.indexOf('!'))));
            PlayerCar.rearWingAngle = toRadians(Integer.parseInt(storedState.substring(storedState.indexOf('!') + 1, storedState.length())));
            if(storedState.substring(storedState.indexOf('*') + 1, storedState.indexOf(':')).equals("On"))
            {
                soundOn = true;
            } else
            {
                soundOn = false;
            }
            if(storedState.substring(storedState.lastIndexOf(':') + 1, storedState.indexOf('#')).equals("On"))
            {
                autoAccelerate = true;
            } else
            {
                autoAccelerate = false;
            }
        }
        catch(Exception exception)
        {
            soundOn = true;
            System.out.println((new StringBuffer("Here is an exception in reading Game settings")).append(exception).toString());
        }
        buildTrigTables();
    }

    public final void paint(Graphics graphics)
    {
        race.drawBackground(graphics);
        race.drawHorizon(graphics);
        // The race advances while it is unfinished, or the player has not finished, or for the
        // first 25 race-over ticks. It also needs the lights to be out (countdown 2 or less), or
        // the hold at 3 that mode 40 and subMode 50 use.
        if((!raceFinished || !race.player.finished || raceFinished && canvas.raceOverTicks < 25) && (countdown <= 2 || (40 == mode || 50 == subMode) && 3 == countdown))
        {
            race.update();
        }
        // A rendering failure is caught here so the rest of the frame still draws and frameDelta
        // stays current.
        try
        {
            race.drawScene(graphics);
        }
        catch(Exception exception)
        {
            System.out.println("render problem");
            exception.printStackTrace();
        }
        // Runs only on the frame where the race is finished and raceOverTicks is still 0, ranking
        // either by best lap or by time.
        if(raceFinished && canvas.raceOverTicks == 0)
        {
            if(40 == mode)
            {
                System.out.println((new StringBuffer("preQ:")).append(qualRound).toString());
                if(qualRound >= 1)
                {
                    PlayerCar.timeSamples[1] = race.player.bestLap;
                    System.out.println("generating fake values!");
                } else
                {
                    System.out.println("storing round 1!");
                    PlayerCar.timeSamples[0] = race.player.bestLap;
                }
                race.placeByLapTimes();
            } else
            {
                System.out.println("sorting time wise");
                race.copyRivalState();
                System.out.println("watati");
                race.getTimeWiseSorting();
            }
        }
        // From the first frame the player is finished, this shows the result box. The rival copy
        // and the mode 30 scoring run only on that first frame.
        if(race.player.finished && trackNo <= 5)
        {
            if(overAnimFrames == 0)
            {
                race.copyRivalState();
                if(mode == 30)
                {
                    System.out.println("sorting time wise 2!");
                    race.getTimeWiseSorting();
                    race.setScore();
                    race.setTotalScores();
                }
            }
            overAnimFrames++;
            // The box stays up for 31 frames; then keys are flagged for clearing, finished is
            // reset so this block stops, and screenState moves to 85.
            if(overAnimFrames > 30)
            {
                clearKeysPending = true;
                race.player.finished = false;
                overAnimFrames = 0;
                canvas.screenState = 85;
            }
            graphics.setColor(255, 255, 0);
            graphics.fillRoundRect(screenWidth / 2 - 60, 100, 120, 60, 5, 5);
            graphics.setColor(255, 0, 0);
            graphics.setFont(largeFont);
            // trackNo 5, the last track name index, shows the championship text instead.
            if(trackNo < 5)
            {
                graphics.drawString(canvas.menu.translate("Race Over"), screenWidth / 2, 105, 17);
            } else
            {
                graphics.drawString(canvas.menu.translate("Championship Over"), screenWidth / 2, 110, 17);
            }
            graphics.drawString((new StringBuffer(String.valueOf(canvas.menu.translate("Your Rank: ")))).append(PlayerCar.playerPlace).toString(), screenWidth / 2, 135, 17);
        }
        // The gantry top is at 70 - 5 * overlayTimer, so it rises from 65 at step 1 to -25 at step
        // 19 and goes off screen before the reset at 20.
        if(overlayTimer > 0)
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(100, 70 - overlayTimer * 5, 122, 5);
            graphics.fillRect(100, 0, 5, 70 - overlayTimer * 5);
            graphics.fillRect(217, 0, 5, 70 - overlayTimer * 5);
            for(int i = 0; i < 6; i++)
            {
                graphics.drawImage(lightGo, 102 + i * 20, 70 - overlayTimer * 5, 20);
            }

            overlayTimer++;
            if(overlayTimer >= 20)
            {
                overlayTimer = 0;
            }
        }
        // From 20 down to 3 the gantry sits at y 70 and another red light turns on every three
        // frames: one for 20..17, two for 16..14, and so on to six for 4..3.
        if(countdown > 2 && countdown <= 20)
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(100, 70, 122, 5);
            graphics.fillRect(100, 0, 5, 70);
            graphics.fillRect(217, 0, 5, 70);
            for(int i = 0; i < 6; i++)
            {
                graphics.drawImage(lightOff, 102 + i * 20, 70, 20);
            }

            if(countdown >= 17)
            {
                graphics.drawImage(lightOn, 102, 70, 20);
            } else
            if(countdown >= 14)
            {
                graphics.drawImage(lightOn, 102, 70, 20);
                graphics.drawImage(lightOn, 122, 70, 20);
            } else
            if(countdown >= 11)
            {
                graphics.drawImage(lightOn, 102, 70, 20);
                graphics.drawImage(lightOn, 122, 70, 20);
                graphics.drawImage(lightOn, 142, 70, 20);
            } else
            if(countdown >= 8)
            {
                graphics.drawImage(lightOn, 102, 70, 20);
                graphics.drawImage(lightOn, 122, 70, 20);
                graphics.drawImage(lightOn, 142, 70, 20);
                graphics.drawImage(lightOn, 162, 70, 20);
            } else
            if(countdown >= 5)
            {
                graphics.drawImage(lightOn, 102, 70, 20);
                graphics.drawImage(lightOn, 122, 70, 20);
                graphics.drawImage(lightOn, 142, 70, 20);
                graphics.drawImage(lightOn, 162, 70, 20);
                graphics.drawImage(lightOn, 182, 70, 20);
            } else
            if(countdown >= 3)
            {
                if(countdown == 3 && soundOn && startSound)
                {
                    startSound = false;
                }
                graphics.drawImage(lightOn, 102, 70, 20);
                graphics.drawImage(lightOn, 122, 70, 20);
                graphics.drawImage(lightOn, 142, 70, 20);
                graphics.drawImage(lightOn, 162, 70, 20);
                graphics.drawImage(lightOn, 182, 70, 20);
                graphics.drawImage(lightOn, 202, 70, 20);
            }
            // Decrementing after drawing means the frame that reaches 2 draws the green lights
            // over the reds and starts the overlay.
            countdown--;
            if(countdown == 2)
            {
                overlayTimer = 1;
                for(int i = 0; i < 6; i++)
                {
                    graphics.drawImage(lightGo, 102 + i * 20, 70, 20);
                }

                // In mode 40 or subMode 50 the counter goes back to 3, so this branch repeats each
                // frame and no start timestamp is taken. In those modes paint advances the race
                // through its countdown == 3 case.
                if(40 != mode && 50 != subMode)
                {
                    startTimeStamp = System.currentTimeMillis();
                } else
                {
                    countdown = 3;
                }
            }
        } else
        if(countdown > 20)
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(100, 110 - 2 * countdown, 122, 5);
            graphics.fillRect(100, 0, 5, 110 - 2 * countdown);
            graphics.fillRect(217, 0, 5, 110 - 2 * countdown);
            for(int i = 0; i < 6; i++)
            {
                graphics.drawImage(lightOff, 102 + i * 20, 110 - 2 * countdown, 20);
            }

            countdown--;
        }
        frameDelta = FixedMath.div(FixedMath.fromWhole(System.currentTimeMillis() - lastFrameTime), FixedMath.fromWhole(100L));
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Splits milliseconds into zero-padded minutes, seconds and hundredths; 83456 gives
     * "01:23:45". Minutes above 99 print with more digits.
     */
    public final static String formatTime(long time)
    {
        long minutes = time / 60000L;
        long seconds = time / 1000L % 60L;
        long hundredths = time / 10L % 100L;
        timeBuffer.setLength(0);
        if(minutes <= 9L)
        {
            timeBuffer.append('0');
        }
        timeBuffer.append(minutes);
        timeBuffer.append(":");
        if(seconds <= 9L)
        {
            timeBuffer.append('0');
        }
        timeBuffer.append(seconds);
        timeBuffer.append(":");
        if(hundredths <= 9L)
        {
            timeBuffer.append('0');
        }
        timeBuffer.append(hundredths);
        return timeBuffer.toString();
    }

    /**
     * Adds the span from raceStartTime to raceEndTime to the pausedTime of the first carCount
     * rivals and returns that span.
     */
    public final long accumulatePause()
    {
        long total = raceEndTime - raceStartTime;
        for(int i = 0; i < RaceScene.carCount; i++)
        {
            race.rivals[i].pausedTime += total;
        }

        return total;
    }

    /**
     * carCount is fixed before the RaceScene is built: 0 for mode 40 or subMode 50, otherwise 9.
     * lapsTotal then copies it.
     */
    public final void newRace(byte mode)
    {
        if(40 == mode)
        {
            RaceScene.carCount = 0;
            qualRound = 0;
        } else if(50 != subMode) {

           RaceScene.carCount = 9;

        } else
        {
            RaceScene.carCount = 0;
        }
        // Errors from stopping the menu sound are ignored so a sound failure cannot stop the race
        // from being set up.
        try
        {
            sound.stopMenu();
        }
        catch(Exception exception) { }
        raceFinished = false;
        racePaused = false;
        raceActive = false;
        this.mode = mode;
        race = null;
        race = new RaceScene(this, mode);
        race.player.lapsDone = 0;
        race.player.pitStopFrames = 0;
        overlayTimer = 0;
        raceStartTime = 0L;
        raceEndTime = 0L;
        lastPauseTime = 0L;
        countdown = 30;
        lapsTotal = RaceScene.carCount;
        // When mode or subMode is 30 the existing player and car scores are kept across races;
        // otherwise all are zeroed.
        if(mode != 30 && subMode != 30)
        {
            score = 0;
            for(int i = 0; i < RaceScene.carCount; i++)
            {
                RaceScene.carScores[i] = 0;
            }

        }
    }

    /**
     * Restores a saved session from "track#name@score,score,...". It forces mode 40, subMode 30
     * and no rival cars, then opens screenState 35 with that track selected. Malformed numbers
     * throw out of this method.
     */
    public final void loadTrack(String scoreString)
    {
        try
        {
            sound.stopMenu();
        }
        catch(Exception exception) { }
        raceFinished = false;
        racePaused = false;
        raceActive = false;
        overlayTimer = 0;
        subMode = 30;
        mode = 40;
        RaceScene.carCount = 0;
        qualRound = 0;
        race = new RaceScene(this, mode);
        // format: "track#name@score,score,score,..."
        trackNo = Integer.parseInt(scoreString.substring(0, scoreString.indexOf('#')));
        NameEntry.name = scoreString.substring(scoreString.indexOf('#') + 1, scoreString.indexOf('@'));
        System.out.println((new StringBuffer("trackNo = ")).append(trackNo).append(" KeyBoard.name = ").append(NameEntry.name).toString());
        int j = 0;
        int l = 0;
        // j counts the numbers parsed and l marks where the current one starts. Only numbers
        // followed by a comma are read: "2#ABC@150,90,80," gives score 150, carScores[0] 90 and
        // carScores[1] 80, while a final unterminated value is skipped.
        for(int i = scoreString.indexOf('@') + 1; i < scoreString.length(); i++)
        {
            if(j == 0 && scoreString.charAt(i) == ',')
            {
                score = Integer.parseInt(scoreString.substring(scoreString.indexOf('@') + 1, i));
                l = i + 1;
                System.out.println((new StringBuffer("score = ")).append(score).toString());
                j++;
                continue;
            }
            if(scoreString.charAt(i) == ',')
            {
                RaceScene.carScores[j - 1] = Integer.parseInt(scoreString.substring(l, i));
                System.out.println((new StringBuffer("opp name:")).append(RaceScene.carScores[j - 1]).append(" score = ").append(RaceScene.carScores[j - 1]).toString());
                l = i + 1;
                j++;
            }
        }

        raceStartTime = 0L;
        raceEndTime = 0L;
        lastPauseTime = 0L;
        countdown = 30;
        lapsTotal = RaceScene.carCount;
        canvas.menu.selectedIndex = trackNo - 0;
        canvas.screenState = 35;
    }

    /**
     * Builds a comma-led, comma-terminated list of the first carCount scores, so 90 and 80 give
     * ",90,80,". This is the same list shape loadTrack reads after the player score.
     */
    public final String encodeScores()
    {
        String encoded = ",";
        for(int i = 0; i < RaceScene.carCount; i++)
        {
            encoded = (new StringBuffer(String.valueOf(encoded))).append(RaceScene.carScores[i]).append(",").toString();
        }

        return encoded;
    }

    /**
     * Harder levels raise maxSpeedFactor and lower PlayerCar.brakeSpeed. An unknown name is logged
     * and replaced with Easy, so the recursion runs one level deep.
     */
    public final void applyDifficulty()
    {
        hitSpeedLoss = 0L;
        if(difficulty.equals("Easy"))
        {
            maxSpeedFactor = FixedMath.parse("2.99");
            PlayerCar.brakeSpeed = FixedMath.parse("0.5");
        } else
        if(difficulty.equals("Medium"))
        {
            maxSpeedFactor = FixedMath.parse("3.25");
            PlayerCar.brakeSpeed = FixedMath.parse("0.3");
        } else
        if(difficulty.equals("Hard"))
        {
            maxSpeedFactor = FixedMath.parse("3.6");
            PlayerCar.brakeSpeed = FixedMath.parse("0.15");
        } else
        {
            System.out.println((new StringBuffer("ERROR! wrong difficulty setting")).append(difficulty).toString());
            difficulty = "Easy";
            applyDifficulty();
        }
    }
}
