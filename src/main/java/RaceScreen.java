/*
 * Runs one race screen: it reads saved settings, builds trigonometry lookup tables, and each frame
 * draws the track, overlay and cars through a World. It also animates the starting lights and
 * closes out the race. setMode or restoreState must create the World before render is called,
 * because render uses this.world and World.activeWorld without checks. Countdown, flash and
 * race-over counters live in fields and advance one step per render call. Timing values come from
 * System.currentTimeMillis, and the elapsed time between frames is published in the static
 * frameDelta. Opponent scores in World.opponentScores are cleared, written out as text by
 * encodeState, and read back by restoreState.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen {
    public static short trackUnits = 1;
    public static short totalLaps = 1;
    public int round;
    public int screenWidth;
    public int screenHeight;
    public GameCanvas owner;
    public Image carImage;
    public Image trackImage;
    public Image[] trackImages = new Image[6];
    /**
     * Index matches the track number; six entries for six tracks.
     */
    public String[] trackPaths = new String[]{"/nurburgring", "/brazil", "/canada", "/indianapolis", "/malaysia", "/monza"};
    /**
     * Five rows of two images.
     */
    public Image[][] carImages = new Image[5][2];
    public Image[] flagImages = new Image[2];
    public Image lightOffImage;
    public Image lightOnImage;
    public Image checkeredImage;
    public Image panelImage;
    public Image signImage;
    public Image iconImage;
    public Image cursorImage;
    public String savedState = "";
    public boolean started = false;
    public boolean raceFinished = false;
    public boolean paused = false;
    public boolean musicOn = true;
    public boolean effectsOn = false;
    public boolean hintsOn = true;
    public boolean showRanking = false;
    public boolean showSplit = false;
    public boolean confirmQuit = false;
    public boolean resultsSaved = false;
    public boolean weatherChanged = false;
    public boolean raceStarted = false;
    public boolean raceOver = false;
    public World world;
    /**
     * Parsed through MathUtil, so these are fixed-point values, not plain doubles.
     */
    public long penalty = MathUtil.parseFixed("0.0");
    public long opponentSpeed = MathUtil.parseFixed("5.366");
    public long tolerance = MathUtil.parseFixed("0.1");
    public String difficulty = "Easy";
    public String label;
    public byte mode;
    public byte subMode = 0;
    public SoundPlayer sound;
    public Font boldFont;
    public Font smallFont;
    public static long[] sinTable;
    public static long[] cosTable;
    public int flashStep = 0;
    public long lastFrameTime = 0L;
    /**
     * Frame time in tenths of a second as a fixed-point value: a 40 ms gap between render calls
     * gives 0.4.
     */
    public static long frameDelta;
    public int raceOverTicks = 0;
    /**
     * Starts at 30 and falls by one per render: above 20 the light gantry slides in, 20 down to 3
     * the lights come on, and 2 starts the race.
     */
    public int countdown = 30;
    public static StringBuffer timeBuilder = new StringBuffer(12);
    public long startTime = 0L;
    public long endTime = 0L;
    public long lapBase = 0L;
    public long raceStartTime = 0L;
    public int trackNo;
    public int score = 0;
    public int carCount = 10;

    /**
     * Takes whole degrees and returns fixed-point radians; the constructor also uses it to rescale
     * stored numbers.
     */
    public static final long toRadians(long angle2) {
        return MathUtil.multiply(MathUtil.toFixed(angle2), MathUtil.parseFixed("0.01745"));
    }

    public static final long toDegrees(long angle) {
        return MathUtil.multiply(angle, MathUtil.parseFixed("57.296"));
    }

    /**
     * 361 entries cover 0 through 360 inclusive, so sin and cos can index 360 without wrapping it
     * to 0.
     */
    public final void initTrig() {
        sinTable = new long[361];
        cosTable = new long[361];
        for (int angle = 0; angle < 361; ++angle) {
            long radians = RaceScreen.toRadians((long) angle);
            RaceScreen.sinTable[angle] = MathUtil.fixedSin(radians);
            RaceScreen.cosTable[angle] = MathUtil.fixedCos(radians);
        }
    }

    /**
     * Folds any int angle into 0..360 before lookup. Example: -370 becomes -10 after one addition
     * of 360, then 350; 725 becomes 5. Exactly 360 is kept and read from the last entry.
     */
    public final long sin(int angle) {
        while (angle > 360) {
            angle -= 360;
        }
        while (angle < -360) {
            angle += 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        return sinTable[angle];
    }

    /**
     * Same folding as sin, reading the cosine table.
     */
    public final long cos(int angle) {
        while (angle > 360) {
            angle -= 360;
        }
        while (angle < -360) {
            angle += 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        return cosTable[angle];
    }

    public RaceScreen(GameCanvas owner) {
        this.owner = owner;
        this.screenWidth = 176;
        this.screenHeight = 220;
        // The result of this first call is discarded; the next line fetches the same font again.
        Font.getFont((int) 0, (int) 1, (int) 0);
        this.boldFont = Font.getFont((int) 0, (int) 1, (int) 0);
        this.smallFont = Font.getFont((int) 0, (int) 0, (int) 8);
        try {
            this.sound = new SoundPlayer(owner.midlet);
            this.savedState = SaveStore.load();
            System.out.println(new StringBuffer().append("stored:").append(this.savedState).toString());
            // Saved settings read as "difficulty*music:x:hints#n!m". Difficulty is the text before
            // '*', and music is the text between '*' and the first ':'. Hints is the text between
            // the last ':' and '#', so any middle field is not read. The two numbers after '#' and
            // '!' go into Records.
            this.difficulty = this.savedState.substring(0, this.savedState.indexOf('*'));
            // Runs before the later fields are parsed, so a difficulty read from a string that
            // fails further on still takes effect.
            this.applyDifficulty();
            Records.bestLapTime = RaceScreen.toRadians((long) Integer.parseInt(this.savedState.substring(this.savedState.indexOf('#') + 1, this.savedState.indexOf('!'))));
            Records.bestRaceTime = RaceScreen.toRadians((long) Integer.parseInt(this.savedState.substring(this.savedState.indexOf('!') + 1, this.savedState.length())));
            if (this.savedState.substring(this.savedState.indexOf('*') + 1, this.savedState.indexOf(':')).equals("On")) {
                this.musicOn = true;
            } else {
                this.musicOn = false;
            }
            if (this.savedState.substring(this.savedState.lastIndexOf(':') + 1, this.savedState.indexOf('#')).equals("On")) {
                this.hintsOn = true;
            } else {
                this.hintsOn = false;
            }
        } catch (Exception e) {
            this.musicOn = true;
            System.out.println(new StringBuffer().append("Here is an exception in reading Game settings").append(e).toString());
        }
        // Must run before any sin or cos lookup; the tables are static, so each new RaceScreen
        // rebuilds them.
        this.initTrig();
    }

    public final void render(Graphics graphics) {
        this.world.drawTrack(graphics);
        this.world.drawOverlay(graphics);
        // The camera moves only once the lights have finished (countdown 2 or less), or at 3 in
        // the modes that hold the countdown there. It also stops after a finish once frameCount
        // reaches 25 while the world is ending the race.
        if ((!this.raceFinished || !World.activeWorld.raceEnding || this.raceFinished && this.owner.frameCount < 25) && (this.countdown <= 2 || (40 == this.mode || 50 == this.subMode) && 3 == this.countdown)) {
            this.world.updateCamera();
        }
        try {
            // A failure while drawing cars is printed and swallowed so the overlays and timing
            // below still run this frame.
            this.world.drawCars(graphics);
        } catch (Exception e) {
            System.out.println("render problem");
            e.printStackTrace();
        }
        // Runs once, on the frame where owner.frameCount is 0 after a finish. Mode 40 stores this
        // round's result time and qualifying data; other modes re-sort the field.
        if (this.raceFinished && this.owner.frameCount == 0) {
            if (40 == this.mode) {
                System.out.println(new StringBuffer().append("preQ:").append(this.round).toString());
                if (this.round >= 1) {
                    Records.roundTimes[1] = World.activeWorld.resultTime;
                    System.out.println("generating fake values!");
                } else {
                    System.out.println("storing round 1!");
                    Records.roundTimes[0] = World.activeWorld.resultTime;
                }
                this.world.storeQualifying();
            } else {
                System.out.println("sorting time wise");
                this.world.sortByTime();
                System.out.println("watati");
                this.world.sortByPosition();
            }
        }
        // While the world is ending the race on tracks up to 5, the results box is shown for 30
        // frames. Sorting, points and record saving happen on the first of these frames, in mode
        // 30 only. Then owner.state becomes 85.
        if (World.activeWorld.raceEnding && this.trackNo <= 5) {
            if (this.raceOverTicks == 0) {
                this.world.sortByTime();
                if (this.mode == 30) {
                    System.out.println("sorting time wise 2!");
                    this.world.sortByPosition();
                    this.world.awardPoints();
                    this.world.saveRaceRecords();
                }
            }
            ++this.raceOverTicks;
            if (this.raceOverTicks > 30) {
                this.raceOver = true;
                World.activeWorld.raceEnding = false;
                this.raceOverTicks = 0;
                this.owner.state = 85;
            }
            graphics.setColor(255, 255, 0);
            graphics.fillRoundRect(this.screenWidth / 2 - 60, 60, 120, 50, 5, 5);
            graphics.setColor(255, 0, 0);
            if (this.trackNo < 5) {
                graphics.drawString("Race Over", this.screenWidth / 2, 65, 17);
            } else {
                graphics.drawString("Championship Over", this.screenWidth / 2, 65, 17);
            }
            graphics.drawString(new StringBuffer().append("Your Rank : ").append(Records.rank).toString(), this.screenWidth / 2, 80, 17);
        }
        // After the start, flashStep slides the checkered gantry up 2 pixels per frame, from y 28
        // up past the top of the screen, and stops after 19 frames.
        if (this.flashStep > 0) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(80, 30 - this.flashStep * 2, 82, 5);
            graphics.fillRect(80, 0, 5, 30 - this.flashStep * 2);
            graphics.fillRect(157, 0, 5, 30 - this.flashStep * 2);
            for (int index = 0; index < 5; ++index) {
                graphics.drawImage(this.checkeredImage, 82 + index * 16, 30 - this.flashStep * 2, 20);
            }
            ++this.flashStep;
            if (this.flashStep >= 20) {
                this.flashStep = 0;
            }
        }
        // Lights come on one at a time as countdown falls: one from 20 to 17, two from 16 to 13,
        // three from 12 to 9, four from 8 to 5, five at 4 and 3.
        if (this.countdown > 2 && this.countdown <= 20) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(80, 30, 82, 5);
            graphics.fillRect(80, 0, 5, 30);
            graphics.fillRect(157, 0, 5, 30);
            for (int index = 0; index < 5; ++index) {
                graphics.drawImage(this.lightOffImage, 82 + index * 16, 30, 20);
            }
            if (this.countdown >= 17) {
                graphics.drawImage(this.lightOnImage, 82, 30, 20);
            } else if (this.countdown >= 13) {
                graphics.drawImage(this.lightOnImage, 82, 30, 20);
                graphics.drawImage(this.lightOnImage, 98, 30, 20);
            } else if (this.countdown >= 9) {
                graphics.drawImage(this.lightOnImage, 82, 30, 20);
                graphics.drawImage(this.lightOnImage, 98, 30, 20);
                graphics.drawImage(this.lightOnImage, 114, 30, 20);
            } else if (this.countdown >= 5) {
                graphics.drawImage(this.lightOnImage, 82, 30, 20);
                graphics.drawImage(this.lightOnImage, 98, 30, 20);
                graphics.drawImage(this.lightOnImage, 114, 30, 20);
                graphics.drawImage(this.lightOnImage, 130, 30, 20);
            } else if (this.countdown >= 3) {
                graphics.drawImage(this.lightOnImage, 82, 30, 20);
                graphics.drawImage(this.lightOnImage, 98, 30, 20);
                graphics.drawImage(this.lightOnImage, 114, 30, 20);
                graphics.drawImage(this.lightOnImage, 130, 30, 20);
                graphics.drawImage(this.lightOnImage, 146, 30, 20);
            }
            --this.countdown;
            // Reaching 2 starts the race clock, except in mode 40 or subMode 50. There countdown
            // is put back to 3, so each frame re-draws five lights and returns here, holding the
            // start.
            if (this.countdown == 2) {
                this.flashStep = 1;
                for (int index = 0; index < 5; ++index) {
                    graphics.drawImage(this.checkeredImage, 82 + index * 16, 30, 20);
                }
                if (40 != this.mode && 50 != this.subMode) {
                    this.raceStartTime = System.currentTimeMillis();
                } else {
                    this.countdown = 3;
                }
            }
        } else if (this.countdown > 20) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(80, 70 - 2 * this.countdown, 82, 5);
            graphics.fillRect(80, 0, 5, 70 - 2 * this.countdown);
            graphics.fillRect(157, 0, 5, 70 - 2 * this.countdown);
            for (int index = 0; index < 5; ++index) {
                graphics.drawImage(this.lightOffImage, 82 + index * 16, 70 - 2 * this.countdown, 20);
            }
            --this.countdown;
        }
        // Measured at the end of each render, so frameDelta covers the time from the previous
        // render's end to this one.
        frameDelta = MathUtil.divide(MathUtil.toFixed(System.currentTimeMillis() - this.lastFrameTime), MathUtil.toFixed(100L));
        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Turns milliseconds into "MM:SS:CC" with zero padding. Example: 83450 gives 1 minute, 83 % 60
     * = 23 seconds and 8345 % 100 = 45 hundredths, so "01:23:45". The static buffer is cleared and
     * reused on every call.
     */
    public static final String formatTime(long elapsed) {
        long hundredths = elapsed / 60000L;
        long tens = elapsed / 1000L % 60L;
        long seconds = elapsed / 10L % 100L;
        timeBuilder.setLength(0);
        if (hundredths <= 9L) {
            timeBuilder.append('0');
        }
        timeBuilder.append(hundredths);
        timeBuilder.append(":");
        if (tens <= 9L) {
            timeBuilder.append('0');
        }
        timeBuilder.append(tens);
        timeBuilder.append(":");
        if (seconds <= 9L) {
            timeBuilder.append('0');
        }
        timeBuilder.append(seconds);
        return timeBuilder.toString();
    }

    /**
     * The pause span, endTime - startTime, is added to the pausedTime of each of the first
     * World.carTotal entries of World.cars and also returned.
     */
    public final long addElapsed() {
        long paused = this.endTime - this.startTime;
        for (int index = 0; index < World.carTotal; ++index) {
            World.cars[index].pausedTime += paused;
        }
        return paused;
    }

    /**
     * Mode 40 runs with no computer cars and resets the round. Otherwise subMode 50 also gives
     * none, and every other case gives 9.
     */
    public final void setMode(byte newMode) {
        if (40 == newMode) {
            World.carTotal = 0;
            this.round = 0;
        } else if (50 != this.subMode) {
            World.carTotal = 9;
        } else {
            World.carTotal = 0;
        }
        this.raceFinished = false;
        this.paused = false;
        this.started = false;
        this.mode = newMode;
        // The old World is dropped and a collection requested before the new one is built, so both
        // need not be held in memory at once.
        if (this.world != null) {
            this.world = null;
            System.gc();
        }
        this.world = new World(this, newMode);
        World.activeWorld.raceLaps = 0;
        World.activeWorld.arrivals = 0;
        this.flashStep = 0;
        this.startTime = 0L;
        this.endTime = 0L;
        this.lapBase = 0L;
        this.countdown = 30;
        this.carCount = World.carTotal;
        // Scores are kept only when mode or subMode is 30, so a run in that mode carries its
        // totals from race to race.
        if (newMode != 30 && this.subMode != 30) {
            this.score = 0;
            for (int index = 0; index < World.carTotal; ++index) {
                World.opponentScores[index] = 0;
            }
        }
    }

    /**
     * Rebuilds a mode-40, subMode-30 session from text shaped "track#name@score,opp,opp,...,".
     * Example: "2#P@15,4,7," gives track 2, player score 15 and opponent scores 4 and 7. Each
     * value, including the last, must be followed by a comma to be read.
     */
    public final void restoreState(String encoded) {
        this.raceFinished = false;
        this.paused = false;
        this.started = false;
        this.flashStep = 0;
        this.subMode = 30;
        this.mode = 40;
        World.carTotal = 0;
        this.round = 0;
        if (this.world != null) {
            this.world = null;
            System.gc();
        }
        this.world = new World(this, this.mode);
        this.trackNo = Integer.parseInt(encoded.substring(0, encoded.indexOf('#')));
        KeyBoard.playerName = encoded.substring(encoded.indexOf('#') + 1, encoded.indexOf('@'));
        System.out.println(new StringBuffer().append("trackNo = ").append(this.trackNo).append(" KeyBoard.name = ").append(KeyBoard.playerName).toString());
        int slot = 0;
        int cursor = 0;
        for (int index = encoded.indexOf('@') + 1; index < encoded.length(); ++index) {
            // The first comma closes the player's score; after that, each comma closes one
            // opponent score, written to index slot - 1.
            if (slot == 0 && encoded.charAt(index) == ',') {
                this.score = Integer.parseInt(encoded.substring(encoded.indexOf('@') + 1, index));
                cursor = index + 1;
                System.out.println(new StringBuffer().append("score = ").append(this.score).toString());
                ++slot;
                continue;
            }
            if (encoded.charAt(index) != ',') continue;
            World.opponentScores[slot - 1] = Integer.parseInt(encoded.substring(cursor, index));
            System.out.println(new StringBuffer().append("opp name:").append(World.opponentScores[slot - 1]).append(" score = ").append(World.opponentScores[slot - 1]).toString());
            cursor = index + 1;
            ++slot;
        }
        this.startTime = 0L;
        this.endTime = 0L;
        this.lapBase = 0L;
        this.countdown = 30;
        this.carCount = World.carTotal;
        // Points the owner's track selection at the restored track and moves the owner to state
        // 35.
        this.owner.renderer.selectedIndex = this.trackNo - 0;
        this.owner.state = 35;
    }

    /**
     * Returns ",a,b,...," for the first World.carTotal opponent scores. Appended after the
     * player's score, this gives the "score,opp,...," tail that restoreState parses.
     */
    public final String encodeState() {
        String encoded = ",";
        for (int index = 0; index < World.carTotal; ++index) {
            encoded = new StringBuffer().append(encoded).append(World.opponentScores[index]).append(",").toString();
        }
        return encoded;
    }

    /**
     * Sets opponent speed and Records.difficultyFactor for the three known names. Any other name
     * is reported, reset to "Easy" and applied again; that second call matches "Easy", so it
     * recurses only once.
     */
    public final void applyDifficulty() {
        this.penalty = 0L;
        if (this.difficulty.equals("Easy")) {
            this.opponentSpeed = MathUtil.parseFixed("2.99");
            Records.difficultyFactor = MathUtil.parseFixed("0.5");
        } else if (this.difficulty.equals("Medium")) {
            this.opponentSpeed = MathUtil.parseFixed("3.25");
            Records.difficultyFactor = MathUtil.parseFixed("0.3");
        } else if (this.difficulty.equals("Hard")) {
            this.opponentSpeed = MathUtil.parseFixed("3.6");
            Records.difficultyFactor = MathUtil.parseFixed("0.15");
        } else {
            System.out.println(new StringBuffer().append("ERROR! wrong difficulty setting").append(this.difficulty).toString());
            this.difficulty = "Easy";
            this.applyDifficulty();
        }
    }
}
