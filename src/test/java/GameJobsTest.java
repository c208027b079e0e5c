/*
 * Plays each feature of the game from start to end through GameDriver: keys go to the canvas,
 * frames are painted one at a time with 100 ms of game time each, and the assertions read the
 * screen state, game fields and record stores. Before each test the MIDlet is started again with
 * the same record stores, so stored records and settings carry over from one test to the next.
 * Menu items are chosen by index with choose, and main menu items by label.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job, played with keys on the canvas as a player would.
 */
public class GameJobsTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT,
                     RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE, ZERO = GameDriver.ZERO;

    static GameCanvas canvas() {
        return GameDriver.canvas;
    }

    static int state() {
        return GameDriver.canvas.screenState;
    }

    @Before
    public void start() {
        GameDriver.restart();
    }

    @Test
    public void startGoesFromSplashThroughTheSoundQuestionToTheMainMenu() {
        // Fourteen frames still show the splash, state 0; twenty more reach the sound question,
        // state 900.
        GameDriver.frames(14);
        assertEquals(0, state());
        GameDriver.frames(20);
        assertEquals(900, state());
        // DOWN then FIRE picks the second answer, which turns sound off; the next FIRE goes from
        // the title, state 1, to the main menu.
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        assertFalse(canvas().game.soundOn);
        assertEquals(1, state());
        GameDriver.press(FIRE);
        assertEquals(2, state());
        GameDriver.mainMenu("Game Options");
        // Option 0 toggles sound back on, and option 5 returns to the main menu.
        GameDriver.choose(0);
        assertTrue(canvas().game.soundOn);
        GameDriver.choose(5);
        assertEquals(2, state());
    }

    @Test
    public void optionsSetAccelerationDifficultyLanguageAndKeys() {
        GameDriver.toMainMenu();
        GameDriver.mainMenu("Game Options");
        assertEquals(15, state());
        boolean auto = canvas().game.autoAccelerate;
        // Option 4 toggles automatic acceleration, so the result is compared against the value
        // read before it.
        GameDriver.choose(4);
        assertEquals(!auto, canvas().game.autoAccelerate);

        GameDriver.choose(3);
        assertEquals(16, state());
        // Item 2 of the difficulty menu, state 16, sets Hard, which gives a brake speed of 0.15,
        // and returns to the options menu.
        GameDriver.choose(2);
        assertEquals("Hard", canvas().game.difficulty);
        assertEquals(FixedMath.parse("0.15"), PlayerCar.brakeSpeed);
        assertEquals(15, state());

        GameDriver.choose(1);
        assertEquals(19, state());
        // The first language in the list is English, under which Sound translates to itself.
        GameDriver.press(FIRE);
        assertEquals("en", canvas().menu.languageCode);
        assertEquals("Sound", canvas().menu.translate("Sound"));
        assertEquals(15, state());

        GameDriver.choose(2);
        assertEquals(200, state());
        // FIRE on the first binding waits for a key; pressing 7 binds it to left and stores it in
        // the settings. Four DOWN presses and FIRE leave the bindings screen.
        GameDriver.press(FIRE);
        assertTrue(canvas().menu.waitingForKey);
        GameDriver.press('7');
        assertEquals('7', canvas().keyLeft);
        assertEquals('7', SettingsStore.get("keyLeft"));
        GameDriver.press(DOWN, 4);
        GameDriver.press(FIRE);
        assertEquals(15, state());
        GameDriver.choose(5);
        assertEquals(2, state());
        // After a restart the binding is read back from the record store.
        GameDriver.restart();
        assertEquals('7', canvas().keyLeft);
    }

    @Test
    public void quickRaceEndsWithTheDriversInOrder() {
        GameDriver.toMainMenu();
        GameDriver.mainMenu("New Game");
        // Item 0 of New Game opens track selection, state 36, where RIGHT picks track 1.
        GameDriver.choose(0);
        assertEquals(36, state());
        GameDriver.press(RIGHT);
        assertEquals(1, canvas().game.trackNo);
        GameDriver.press(FIRE);
        assertEquals(890, state());
        GameDriver.press(FIRE);
        // At most 3000 frames, or 300 s of game time; name entry, state 100, may come before the
        // results, state 80, and is filled in with ANN.
        GameDriver.drive(3000);
        if (state() == 100) GameDriver.typeName("ANN");
        assertEquals(80, state());

        RaceScene race = canvas().game.race;
        // The player either completed more than the race's laps or finished below first place, and
        // every rival reached at least lap 1.
        assertTrue(race.player.lapsDone > RaceController.laps || PlayerCar.playerPlace > 1);
        for (int i = 0; i < race.rivals.length; i++) {
            assertTrue(race.rivals[i].lap >= 1);
        }
        // playerPlace counts from 1, so index place - 1 of racers, which is ordered by ascending
        // total time, holds the player's time.
        assertEquals(race.player.totalTime, race.racers[PlayerCar.playerPlace - 1].totalTime);
        for (int i = 1; i < race.racers.length; i++) {
            assertTrue(race.racers[i - 1].totalTime <= race.racers[i].totalTime);
        }
        GameDriver.press(FIRE);
        assertEquals(2, state());

        // Stores an eight-character record for track 1 directly; the track screen then opens again
        // on track 1.
        SaveGameStoreHolder.saveTrackRecord(1, 90000, "WWWWWWWW");
        GameDriver.mainMenu("New Game");
        GameDriver.choose(0);
        assertEquals(1, canvas().game.trackNo);
        // The top-left 130 by 130 pixels, copied before RIGHT and after LEFT, must match pixel for
        // pixel.
        int[] shown = new int[130 * 130], again = new int[130 * 130];
        GameDriver.screen.getRGB(shown, 0, 130, 0, 0, 130, 130);
        GameDriver.press(RIGHT);
        GameDriver.press(LEFT);
        assertEquals(0, canvas().game.trackNo);
        GameDriver.screen.getRGB(again, 0, 130, 0, 0, 130, 130);
        assertArrayEquals(again, shown);
    }

    @Test
    public void practiceRunsAloneUntilPausedAndResumes() {
        GameDriver.toMainMenu();
        GameDriver.mainMenu("New Game");
        // Item 1 is practice; RIGHT on the weather screen, state 880, picks Cloudy, then FIRE
        // reaches the setup menu, state 810, whose item 3 starts the race.
        GameDriver.choose(1);
        GameDriver.press(FIRE);
        assertEquals(880, state());
        GameDriver.press(RIGHT);
        assertEquals("Cloudy", canvas().game.weather);
        assertTrue(RaceScene.cloudy);
        GameDriver.press(FIRE);
        assertEquals(810, state());
        GameDriver.choose(3);
        GameDriver.drive(600);
        assertEquals(10, state());
        // Practice has no other cars; getRGB gives alpha in the top byte, so it is masked off
        // before the pixel at 120, 80 is compared.
        assertEquals(0, RaceScene.carCount);
        int[] sky = new int[1];
        GameDriver.screen.getRGB(sky, 0, 1, 120, 80, 1, 1);
        assertEquals(0x5462a1, sky[0] & 0xffffff);
        int laps = canvas().game.race.player.lapsDone;
        // 600 frames are 60 s of game time, in which at least two laps must be done.
        assertTrue(laps >= 2);

        // Key 0 pauses: the main menu shows with the race paused, so its resume item list applies.
        GameDriver.press(ZERO);
        assertEquals(2, state());
        assertTrue(canvas().game.racePaused);
        GameDriver.mainMenu("Resume Game");
        assertEquals(10, state());
        GameDriver.drive(10);
        // Ten frames after resuming must leave the lap count as it was before the pause.
        assertEquals(laps, canvas().game.race.player.lapsDone);
        GameDriver.press(ZERO);
    }

    @Test
    public void grandPrixQualifiesThenRacesFromTheQualifiedPlace() {
        GameDriver.toMainMenu();
        GameDriver.mainMenu("New Game");
        // Item 2 is the grand prix; its qualifying, state 830, runs before the race, and qualRound
        // is 1 after it.
        GameDriver.choose(2);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals(810, state());
        GameDriver.choose(3);
        assertEquals(830, state());
        GameDriver.press(FIRE);
        GameDriver.drive(2000);
        assertEquals(1, canvas().game.qualRound);
        if (state() == 100) GameDriver.typeName("ANN");
        assertEquals(870, state());
        // The qualified place must lie in 0 to 9, and the race that follows starts with nine
        // rivals.
        int place = PlayerCar.playerPlace;
        assertTrue(place >= 0 && place <= 9);
        GameDriver.press(FIRE);
        assertEquals(810, state());
        GameDriver.choose(3);
        assertEquals(9, RaceScene.carCount);
        GameDriver.drive(3000);
        if (state() == 100) GameDriver.typeName("ANN");
        assertEquals(80, state());
    }

    @Test
    public void tuningSetsTheWingsAndTires() {
        GameDriver.toMainMenu();
        GameDriver.mainMenu("New Game");
        GameDriver.choose(1);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals(810, state());
        // Three UP presses on the rear wing screen raise the angle by three steps; two DOWN
        // presses on the front wing screen lower it by two.
        long rear = PlayerCar.rearWingAngle, front = PlayerCar.frontWingAngle;
        GameDriver.choose(0);
        assertEquals(811, state());
        GameDriver.press(UP, 3);
        assertEquals(rear + 3 * PlayerCar.rearWingStep, PlayerCar.rearWingAngle);
        GameDriver.press(FIRE);
        GameDriver.choose(1);
        assertEquals(812, state());
        GameDriver.press(DOWN, 2);
        assertEquals(front - 2 * PlayerCar.frontWingStep, PlayerCar.frontWingAngle);
        GameDriver.press(FIRE);
        int tires = PlayerCar.tireType;
        // Item 2 swaps the tire type between 0 and 1; starting the race sets tolerance to 0.1 for
        // type 0 and 0.3 for type 1.
        GameDriver.choose(2);
        assertEquals(1 - tires, PlayerCar.tireType);
        GameDriver.choose(3);
        assertEquals(FixedMath.parse(PlayerCar.tireType == 0 ? "0.1" : "0.3"), canvas().game.tolerance);
        GameDriver.drive(1);
        assertEquals(10, state());
    }

    @Test
    public void championshipWithPitStopsSavesAndResumesAtTheSameTrack() {
        GameDriver.toMainMenu();
        GameDriver.mainMenu("New Game");
        GameDriver.choose(3);
        assertEquals(850, state());
        // Four RIGHT presses on the championship screen, state 850, set 7 positions; after three
        // FIRE presses, RIGHT on state 820 sets two pit stops.
        GameDriver.press(RIGHT, 4);
        assertEquals(7, RaceController.positions);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals(820, state());
        GameDriver.press(RIGHT);
        assertEquals(2, PlayerCar.pitStopCount);
        GameDriver.press(FIRE);
        assertEquals(810, state());
        GameDriver.choose(3);
        GameDriver.press(FIRE);
        // Qualifying ends at state 870; the race then runs in mode 30 with the first stop due on
        // lap 2.
        GameDriver.drive(2000);
        if (state() == 100) GameDriver.typeName("ANN");
        assertEquals(870, state());
        GameDriver.press(FIRE);
        assertEquals(30, canvas().game.mode);
        assertEquals(2, canvas().game.race.player.nextPitLap);
        // pitFrames counts the frames with the pit stop timer running; after the stop the index is
        // 1 and the next stop is due on lap 4.
        GameDriver.pitFrames = 0;
        GameDriver.drive(1500);
        assertEquals(10, state());
        assertTrue(GameDriver.pitFrames > 100);
        assertEquals(1, PlayerCar.pitStopIndex);
        assertEquals(4, canvas().game.race.player.nextPitLap);

        GameDriver.press(ZERO);
        // Pausing saves the championship as track 0, name ANN and score 0, followed by nine rival
        // scores of 0.
        assertEquals("0#ANN@0,0,0,0,0,0,0,0,0,0,", SavedGameStore.load());
        GameDriver.mainMenu("Quit");
        GameDriver.choose(0);
        GameDriver.restart();
        GameDriver.toMainMenu();
        GameDriver.mainMenu("Resume Game");
        // Resuming after Quit and a restart opens track 0 again, state 35, and empties the saved
        // game.
        assertEquals(35, state());
        assertEquals(0, canvas().game.trackNo);
        assertEquals("", SavedGameStore.load());
    }

    @Test
    public void championshipStandingsAndRecordsShowTheChampion() throws Exception {
        // Deleting the records first means ZED is the only name in the table at the end.
        RulesTest.deleteRecords();
        GameDriver.toMainMenu();
        GameDriver.mainMenu("New Game");
        GameDriver.choose(3);
        GameDriver.press(FIRE);
        // For each of the six tracks: qualify, type ZED if asked, race for up to 4000 frames, then
        // show the results, state 85, and the standings, state 90.
        for (int track = 0; track < 6; track++) {
            assertEquals(35, state());
            assertEquals(track, canvas().game.trackNo);
            GameDriver.press(FIRE);
            GameDriver.press(FIRE);
            GameDriver.choose(3);
            GameDriver.press(FIRE);
            GameDriver.drive(2000);
            if (state() == 100) GameDriver.typeName("ZED");
            GameDriver.press(FIRE);
            GameDriver.drive(4000);
            assertEquals(85, state());
            GameDriver.press(FIRE);
            assertEquals(90, state());
            // Standings are in descending score order; qualRound is the player's place among the
            // rival scores, so every rival before it scores more and the rival at it, if any,
            // scores no more.
            for (int i = 1; i < RaceScene.carScores.length; i++) {
                assertTrue(RaceScene.carScores[i - 1] >= RaceScene.carScores[i]);
            }
            int row = canvas().game.qualRound;
            for (int i = 0; i < row; i++) assertTrue(RaceScene.carScores[i] > canvas().game.score);
            assertTrue(row == RaceScene.carNames.length || canvas().game.score >= RaceScene.carScores[row]);
            GameDriver.press(FIRE);
        }
        assertEquals(2, state());
        GameDriver.mainMenu("Championship Records");
        // The records screen, state 5, lists ZED first with the final score, and row 1 is still
        // empty.
        assertEquals(5, state());
        assertEquals("ZED", SaveGameStoreHolder.getName(0));
        assertEquals(canvas().game.score, SaveGameStoreHolder.getScore(0));
        assertEquals("XXX", SaveGameStoreHolder.getName(1));
        GameDriver.press(FIRE);
        assertEquals(2, state());
    }

    @Test
    public void helpAndAboutShowTheirText() {
        GameDriver.toMainMenu();
        GameDriver.mainMenu("Help");
        assertEquals(3, state());
        // The help text starts with its heading and is released on leaving; the about text gives
        // the name, the version 1.0 and a third line.
        assertEquals("How to play:", canvas().menu.helpLines[0].trim());
        GameDriver.press(FIRE);
        assertNull(canvas().menu.helpLines);
        GameDriver.mainMenu("About");
        assertEquals(4, state());
        assertEquals("Rally", canvas().menu.aboutLines[0]);
        assertEquals("1.0", canvas().menu.aboutLines[1]);
        assertNotNull(canvas().menu.aboutLines[2]);
        GameDriver.press(FIRE);
        assertEquals(2, state());
    }

    @Test
    public void quitSavesTheSettingsThatTheNextStartReads() {
        GameDriver.toMainMenu();
        GameDriver.mainMenu("Game Options");
        // Both flags are set to true directly, so options 0 and 4 toggle them off; options 3 and
        // then 1 pick Medium.
        canvas().game.soundOn = true;
        canvas().game.autoAccelerate = true;
        GameDriver.choose(0);
        GameDriver.choose(4);
        GameDriver.choose(3);
        GameDriver.choose(1);
        GameDriver.choose(5);
        GameDriver.mainMenu("Quit");
        // Quit asks for confirmation, state 700; item 0 stops the canvas and stores the settings
        // as the difficulty, three flags, and the front and rear wing angles in whole degrees
        // after # and !.
        assertEquals(700, state());
        GameDriver.choose(0);
        assertFalse(canvas().running);
        assertEquals("Medium*Off:Off:Off#" + FixedMath.toWhole(RaceController.toDegrees(PlayerCar.frontWingAngle)) + "!"
                     + FixedMath.toWhole(RaceController.toDegrees(PlayerCar.rearWingAngle)), SettingsStore2.getSettings());

        // The next start reads those settings back, and the language stays English.
        GameDriver.restart();
        assertEquals("Medium", canvas().game.difficulty);
        assertFalse(canvas().game.soundOn);
        assertFalse(canvas().game.autoAccelerate);
        assertEquals("en", canvas().menu.languageCode);
    }
}
