/*
 * JUnit tests that rebuild the game through GameDriver before each case and then call the
 * controller, race scene, stores and name grid directly to check what they produce. Many of the
 * fields touched here are static (laps, frameDelta, carScores, playerPlace, the NameEntry cursor
 * and wing angles), so they outlive a single test, and each test sets the ones it reads before
 * relying on them. The settings, record and key tests write to persistent stores; the settings
 * test writes a default string back in a finally block, and the records test deletes its store
 * first.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: fixed-point maths, the stored strings, tracks, laps, standings,
 * records, the name grid and the key bindings.
 */
public class RulesTest {
    static final long ONE = FixedMath.ONE;
    RaceController game;

    @Before
    public void start() {
        // restart rebuilds the canvas, so game has to be read after it; a reference kept from an
        // earlier test would point at the old controller.
        GameDriver.restart();
        game = GameDriver.canvas.game;
    }

    @Test
    public void fixedPointTrigTablesAndVectors() {
        assertEquals(ONE, FixedMath.parse("1"));
        assertEquals(-3 * ONE / 2, FixedMath.parse("-1.5"));
        assertEquals(66, FixedMath.parse("0.001"));
        assertEquals(FixedMath.parse("7.5"), FixedMath.mul(FixedMath.parse("2.5"), FixedMath.fromWhole(3)));
        assertEquals(FixedMath.parse("0.25"), FixedMath.div(FixedMath.fromWhole(1), FixedMath.fromWhole(4)));
        // sin and cos take whole degrees and return fixed-point values, so the result is divided
        // by ONE as a double and compared within 1e-3.
        assertEquals(1.0, game.sin(90) / (double) ONE, 1e-3);
        assertEquals(-1.0, game.cos(180) / (double) ONE, 1e-3);
        // Angles wrap: -90 gives the same value as 270, and 450 the same as 90.
        assertEquals(game.sin(270), game.sin(-90));
        assertEquals(game.cos(90), game.cos(450));
        long wing = RaceController.toRadians(45);
        assertEquals(45, FixedMath.toWhole(RaceController.toDegrees(wing)));
        // Only the first two characters are compared, so whatever format appends after the whole
        // part does not affect the check.
        assertEquals("45", FixedMath.format(FixedMath.round(RaceController.toDegrees(wing), 0)).substring(0, 2));

        FixedVector forward = new FixedVector();
        forward.set(FixedMath.fromWhole(3), FixedMath.fromWhole(4));
        // The vector (3, 4) has length 5, so normalizing gives (0.6, 0.8), compared within one
        // unit to allow for rounding.
        forward.normalize();
        assertEquals(FixedMath.parse("0.6"), forward.x, 1);
        assertEquals(FixedMath.parse("0.8"), forward.y, 1);
        FixedVector right = new FixedVector();
        // The right normal of (x, y) is (y, -x), so (0.6, 0.8) becomes (0.8, -0.6) and its dot
        // product with forward is zero within one unit.
        forward.rightNormalTo(right);
        assertEquals(forward.y, right.x);
        assertEquals(-forward.x, right.y);
        assertEquals(0, forward.dot(right), 1);
    }

    @Test
    public void settingsStringIsReadBackAndAMalformedOneKeepsWhatParsed() {
        // The wing angles are static and a new RaceController overwrites them from the stored
        // string, so they are saved here and put back in the finally block.
        long front = PlayerCar.frontWingAngle, rear = PlayerCar.rearWingAngle;
        try {
            // As used here, the difficulty comes before '*', two On/Off flags are separated by
            // ':', the front wing angle follows '#' and the rear follows '!'; Off then On gives
            // soundOn false and autoAccelerate true, and Hard gives a speed factor of 3.6.
            SettingsStore2.save("Hard*Off:On#30!60");
            RaceController read = new RaceController(GameDriver.canvas);
            assertEquals("Hard", read.difficulty);
            assertEquals(FixedMath.parse("3.6"), read.maxSpeedFactor);
            assertFalse(read.soundOn);
            assertTrue(read.autoAccelerate);
            assertEquals(RaceController.toRadians(30), PlayerCar.frontWingAngle);
            assertEquals(RaceController.toRadians(60), PlayerCar.rearWingAngle);

            // The string ends after the first flag: the difficulty is still applied, yet soundOn
            // reads true, so this Off is not taken as the sound setting.
            SettingsStore2.save("Medium*Off");
            read = new RaceController(GameDriver.canvas);
            assertEquals("Medium", read.difficulty);
            assertTrue(read.soundOn);

            // An unknown difficulty name falls back to Easy.
            SettingsStore2.save("Insane*On:On#45!45");
            assertEquals("Easy", new RaceController(GameDriver.canvas).difficulty);
        } finally {
            SettingsStore2.save("Easy*On:On#45!45");
            PlayerCar.frontWingAngle = front;
            PlayerCar.rearWingAngle = rear;
        }
    }

    @Test
    public void savedChampionshipStringIsParsedAndAMalformedOneRefused() {
        game.newRace((byte) 30);
        for (int i = 0; i < RaceScene.carCount; i++) RaceScene.carScores[i] = i;
        game.score = 15;
        // Layout: track number, '#', name, '@', score, then encodeScores writes each car's score
        // followed by a comma, giving the nine values 0 to 8 shown.
        String saved = 2 + "#Ann@" + game.score + game.encodeScores();
        assertEquals("2#Ann@15,0,1,2,3,4,5,6,7,8,", saved);
        // The scores are zeroed so the load below has to restore them.
        for (int i = 0; i < RaceScene.carCount; i++) RaceScene.carScores[i] = 0;
        game.score = 0;

        game.loadTrack(saved);
        assertEquals(2, game.trackNo);
        assertEquals("Ann", NameEntry.name);
        assertEquals(15, game.score);
        assertEquals(8, RaceScene.carScores[8]);
        assertEquals(35, GameDriver.canvas.screenState);
        assertEquals(30, game.subMode);

        try {
            // A non-numeric track number makes loadTrack throw NumberFormatException to the
            // caller.
            game.loadTrack("two#Ann@15,");
            fail();
        } catch (NumberFormatException e) {
        }
    }

    @Test
    public void everyTrackIsAClosedLoopStartingOnItsGridHeading() {
        String[] tracks = {"/nurburgring", "/brazil", "/canada", "/indianapolis", "/malaysia", "/monza"};
        int[] headings = {150, 0, 340, 165, 195, 42};
        game.newRace((byte) 20);
        for (int t = 0; t < tracks.length; t++) {
            GameDriver.canvas.readTrack(tracks[t] + ".txt");
            Sector[] segments = game.race.segments;
            assertTrue(segments.length >= 10);
            // pointB of the first segment is its unit direction and must match the grid heading in
            // degrees to within 70 fixed-point units.
            assertEquals(game.cos(headings[t]), segments[0].pointB.x, 70);
            assertEquals(game.sin(headings[t]), segments[0].pointB.y, 70);
            for (int i = 0; i < segments.length; i++) {
                // The modulo makes the last segment compare against the first, which is what
                // proves the loop closes.
                Sector next = segments[(i + 1) % segments.length];
                FixedVector end = new FixedVector();
                end.set(segments[i].pointC);
                // A segment's end is its start pointC moved by length along pointB; it must meet
                // the next segment's start within a hundredth.
                end.addScaled(segments[i].pointB, segments[i].length);
                assertEquals(next.pointC.x, end.x, ONE / 100);
                assertEquals(next.pointC.y, end.y, ONE / 100);
                assertTrue(segments[i].pointC.x >= Sector.minX && segments[i].pointC.x <= Sector.maxX);
            }
        }
    }

    /** Puts the car just past the start of segment and lets it run one frame from there. */
    static void reach(Car car, int segment, Sector[] segments) {
        // Adding segments.length before the modulo keeps the index non-negative: for segment 0 on
        // a 12-segment track it gives 11 rather than -1.
        int before = (segment + segments.length - 1) % segments.length;
        car.segmentIndex = before;
        // Placing z one unit past the previous segment's length makes the next update carry the
        // car over into the target segment.
        car.physics.z = segments[before].length + 1;
        car.update();
    }

    static void reach(PlayerCar player, int segment, Sector[] segments) {
        // The player is set on the segment by index and moved half a unit along its direction from
        // its start point before one update.
        player.trackIndex = segment;
        player.drawingState.set(segments[segment].pointC);
        player.drawingState.addScaled(segments[segment].pointB, ONE / 2);
        player.update();
    }

    @Test
    public void lapsCountAtTheLineAndTheRaceEndsWithTheFirstCarHome() {
        game.subMode = 0;
        game.newRace((byte) 20);
        GameDriver.canvas.readTrack("/brazil.txt");
        Sector[] segments = game.race.segments;
        RaceController.laps = 2;
        RaceController.frameDelta = 0;
        // timeBase starts at -1 and, once the first car finishes, takes that car's totalTime, as
        // checked below.
        game.race.timeBase = -1;
        PlayerCar player = game.race.player;
        player.placeOnGrid(segments[0], 0);
        player.trackIndex = 1;
        Car rival = game.race.rivals[0];
        rival.start(0, 0, 0, FixedMath.fromWhole(3));

        reach(player, 1, segments);
        assertEquals(1, player.lapsDone);
        // Each trip through segment 0 into segment 1 adds one lap; with laps at 2, the third
        // crossing brings the rival to lap 3 and ends the race.
        for (int lap = 1; lap <= 2; lap++) {
            reach(rival, 0, segments);
            reach(rival, 1, segments);
            assertEquals(lap, rival.lap);
        }
        assertFalse(game.raceFinished);
        reach(rival, 0, segments);
        reach(rival, 1, segments);
        assertEquals(3, rival.lap);
        assertTrue(game.raceFinished);
        assertEquals(rival.totalTime, game.race.timeBase);

        // The flag is cleared by hand so the player's own finish can be checked: two crossings
        // leave the race open, and the third ends it.
        game.raceFinished = false;
        reach(player, 1, segments);
        assertEquals(2, player.lapsDone);
        assertFalse(game.raceFinished);
        reach(player, 1, segments);
        assertTrue(game.raceFinished);
    }

    @Test
    public void aRivalWithOnePlannedStopPitsOnItsLap() {
        game.subMode = 30;
        RaceController.laps = 7;
        RaceController.positions = 7;
        game.newRace((byte) 30);
        GameDriver.canvas.readTrack("/brazil.txt");
        Sector[] segments = game.race.segments;
        RaceController.frameDelta = 0;
        Car rival = game.race.rivals[0];
        rival.start(0, 0, 0, FixedMath.fromWhole(3));
        // One stop planned for lap 1: the first crossing does not pit, while going round again
        // does, and stopsDone becomes 1.
        rival.plannedStops = 1;
        rival.stopLaps[0] = 1;
        reach(rival, 1, segments);
        assertFalse(rival.inPitStop);
        reach(rival, 0, segments);
        reach(rival, 1, segments);
        assertTrue(rival.inPitStop);
        assertEquals(1, rival.stopsDone);
    }

    @Test
    public void standingsPutThePlayerInPlaceAndPointsFollowTheTable() {
        game.subMode = 0;
        game.newRace((byte) 30);
        RaceScene race = game.race;
        for (int i = 0; i < RaceScene.carCount; i++) {
            race.rivals[i].lap = RaceController.laps + 1;
            // Rival i gets 1000 times (carCount - i), so rival 0 is slowest; the player's 2500
            // sorts between 2000 and 3000, in third place at index 2.
            race.rivals[i].totalTime = 1000 * (RaceScene.carCount - i);
            RaceScene.carScores[i] = 0;
        }
        race.player.totalTime = 2500;
        race.player.lapsDone = RaceController.laps + 1;
        PlayerCar.playerPlace = 3;
        // copyRivalState fills racers from the cars, so it must run before sorting.
        race.copyRivalState();
        race.getTimeWiseSorting();
        assertEquals(2500, race.racers[2].totalTime);
        assertEquals(race.player.label, race.racers[2].name);
        for (int i = 1; i < race.racers.length; i++) {
            assertTrue(race.racers[i - 1].totalTime <= race.racers[i].totalTime);
        }

        game.score = 0;
        race.setScore();
        // Third place earns the player 6 points, the winner 10 and tenth place 0.
        assertEquals(6, game.score);
        assertEquals(10, race.racers[0].points);
        assertEquals(0, race.racers[9].points);
        // setTotalScores adds the race points to carScores and orders names and scores together,
        // highest first.
        race.setTotalScores();
        assertEquals(10, RaceScene.carScores[0]);
        assertEquals(race.racers[0].name, RaceScene.carNames[0]);
        for (int i = 1; i < RaceScene.carScores.length; i++) {
            assertTrue(RaceScene.carScores[i - 1] >= RaceScene.carScores[i]);
        }
        assertEquals(2, game.qualRound);
    }

    /**
     * Errors such as a missing store are ignored, so the first run also starts from an empty
     * store.
     */
    static void deleteRecords() {
        try {
            RecordStore.deleteRecordStore("Records");
        } catch (Exception e) {
        }
    }

    @Test
    public void recordsKeepTheTenBestAndTheFastestPerTrack() {
        deleteRecords();
        SaveGameStoreHolder.load();
        assertEquals("XXX", SaveGameStoreHolder.getName(0));
        // Ten scores from 10 to 100; 5 is too low to enter, and 55 goes in at index 5 and pushes
        // 10 off the end.
        for (int i = 1; i <= 10; i++) SaveGameStoreHolder.saveChampion(10 * i, "P" + i);
        SaveGameStoreHolder.saveChampion(5, "LOW");
        SaveGameStoreHolder.saveChampion(55, "MID");
        SaveGameStoreHolder.load();
        assertEquals("P10", SaveGameStoreHolder.getName(0));
        assertEquals("MID", SaveGameStoreHolder.getName(5));
        assertEquals(50, SaveGameStoreHolder.getScore(6));
        assertEquals("P2", SaveGameStoreHolder.getName(9));
        // Names are kept unique: P3 moves up from 30 to 75 at index 3, so P2 (20) stays last, and
        // P10's lower 1 leaves its 100 unchanged.
        SaveGameStoreHolder.saveChampion(75, "P3");
        SaveGameStoreHolder.saveChampion(1, "P10");
        SaveGameStoreHolder.load();
        assertEquals("P3", SaveGameStoreHolder.getName(3));
        assertEquals("P4", SaveGameStoreHolder.getName(8));
        assertEquals("P2", SaveGameStoreHolder.getName(9));
        assertEquals(100, SaveGameStoreHolder.getScore(0));

        // With no time stored for track 2 any lap counts as a record; after 90000 is saved, 95000
        // no longer does and 85000 still does.
        assertTrue(SaveGameStoreHolder.isTrackRecord(2, 99000));
        SaveGameStoreHolder.saveTrackRecord(2, 90000, "ANN");
        SaveGameStoreHolder.load();
        assertFalse(SaveGameStoreHolder.isTrackRecord(2, 95000));
        assertTrue(SaveGameStoreHolder.isTrackRecord(2, 85000));
        assertEquals("ANN", SaveGameStoreHolder.getLapRecordName(2));
        assertEquals(90000, SaveGameStoreHolder.getLapRecordTime(2));
        assertEquals("P10", SaveGameStoreHolder.getName(0));
    }

    @Test
    public void nameGridCursorWrapsAndTheNameIsEditedAndConfirmed() {
        NameEntry.name = "";
        NameEntry.cursorX = 0;
        NameEntry.cursorY = 0;
        // The grid wraps on 10 columns and 4 rows: left from column 0 gives 9, and up from row 0
        // gives 3.
        NameEntry.handleKey("left");
        NameEntry.handleKey("up");
        assertEquals(9, NameEntry.cursorX);
        assertEquals(3, NameEntry.cursorY);
        // select at (9, 3) returns false while the name is empty.
        assertFalse(NameEntry.handleKey("select"));
        NameEntry.handleKey("right");
        NameEntry.handleKey("down");
        assertEquals(0, NameEntry.cursorX);
        assertEquals(0, NameEntry.cursorY);
        // Ten selects on 'A' stop at eight characters; selecting (8, 3) then removes the last one.
        for (int i = 0; i < 10; i++) NameEntry.handleKey("select");
        assertEquals("AAAAAAAA", NameEntry.name);
        NameEntry.cursorX = 8;
        NameEntry.cursorY = 3;
        NameEntry.handleKey("select");
        assertEquals("AAAAAAA", NameEntry.name);
        NameEntry.cursorX = 10;
        NameEntry.cursorY = 103;
        // Out-of-range cursors are reduced: x 10 moved right gives 11 mod 10 = 1, and y 103 gives
        // 103 mod 4 = 3.
        NameEntry.handleKey("right");
        assertEquals(1, NameEntry.cursorX);
        assertEquals(3, NameEntry.cursorY);
        NameEntry.cursorX = 9;
        assertTrue(NameEntry.handleKey("select"));
    }

    @Test
    public void keySetupIsNotLeftWhileAKeyIsBlank() {
        GameDriver.toMainMenu();
        // A zero binding leaves the down key blank for the setup screen, which is state 200.
        SettingsStore.set("keyDown", 0);
        GameDriver.canvas.loadKeyBindings();
        GameDriver.mainMenu("Game Options");
        GameDriver.choose(2);
        assertEquals(200, GameDriver.canvas.screenState);
        GameDriver.press(GameDriver.UP);
        // FIRE here does not leave state 200; the menu waits for a key instead.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(200, GameDriver.canvas.screenState);
        assertTrue(GameDriver.canvas.menu.waitingForKey);

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        // The next key pressed while waiting, '9', becomes the down binding, after which DOWN and
        // FIRE leave for state 15.
        GameDriver.press('9');
        assertEquals('9', GameDriver.canvas.keyDown);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(15, GameDriver.canvas.screenState);
        // The binding is set back to -2 for the tests that follow.
        SettingsStore.set("keyDown", -2);
    }
}
