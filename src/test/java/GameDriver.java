import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator (headless, 240x320, record stores in memory), stops its
 * frame timer and paints the frames itself, so that keys and frames come in a fixed order.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, ZERO = '0';
    public static int pitFrames;
    public static Rally midlet;
    public static GameCanvas canvas;
    public static final Image screen = startEmulator();

    private static Image startEmulator() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                                    "Rally", "--propertiesjad", "Rally.jad"});
        midlet = (Rally) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.game;
        canvas.stopThreads();
        return Image.createImage(240, 320);
    }

    /** Starts the MIDlet again, as the phone would, with the same record stores. */
    public static void restart() {
        SettingsStore.values = null;
        SettingsStore2.loaded = false;
        NameEntry.name = "";
        midlet = new Rally();
        midlet.startApp();
        canvas = midlet.game;
        canvas.stopThreads();
    }

    /** Paints n frames, each 100 ms of game time after the last. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.game.lastFrameTime = System.currentTimeMillis() - 100;
            canvas.paint(screen.getGraphics());
        }
    }

    /** Presses and releases a key, a frame after each, then lets a menu slide end. */
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
        if (canvas.screenState == 840) {
            while (canvas.screenState == 840) frames(1);
            frames(1);
        }
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) press(keyCode);
    }

    /** From the start of the MIDlet through loading, splash, sound question and title to the main menu. */
    public static void toMainMenu() {
        while (canvas.screenState == -1 || canvas.screenState == 0) frames(1);
        press(FIRE);
        press(FIRE);
    }

    /** Selects an item of the main menu by its label. */
    public static void mainMenu(String item) {
        boolean resume = canvas.game.racePaused || !"".equals(canvas.savedGame) && canvas.savedGame != null;
        String[] items = resume ? canvas.mainMenuResumeItems : canvas.mainMenuItems;
        for (int i = 1; i < items.length; i++) {
            if (items[i].equals(item)) choose(i - 1);
        }
    }

    /** Moves the cursor of the current menu to item index and selects it. */
    public static void choose(int index) {
        for (int i = 0; i < 10 && canvas.menu.selectedIndex < index; i++) press(DOWN);
        for (int i = 0; i < 10 && canvas.menu.selectedIndex > index; i++) press(UP);
        press(FIRE);
    }

    /**
     * Drives the player's car with the race keys while the race screen lasts, at most maxFrames:
     * holds accelerate and steers towards the heading of the road and back to its middle. The pit
     * stop's clocks move on 100 ms a frame too, and pitFrames counts the frames before the pit.
     */
    public static void drive(int maxFrames) {
        while (canvas.screenState == 75) frames(1);
        boolean left = false, right = false, up = hold(canvas.keyUp, false, true);
        for (int f = 0; f < maxFrames && (canvas.screenState == 10 || canvas.screenState == 800); f++) {
            if (PlayerCar.pitStopTimer > 0) {
                PlayerCar.pitStopEnd -= 100;
                pitFrames++;
            }
            if (canvas.screenState == 800) PlayerCar.pitStopEnd -= 10000;
            PlayerCar player = canvas.game.race.player;
            Sector sector = canvas.game.race.segments[player.trackIndex];
            double turn = Math.toDegrees(Math.atan2(sector.pointB.y, sector.pointB.x)) - player.heading
                          + player.trackOffset * 4.0 / 65536;
            while (turn > 180) turn -= 360;
            while (turn < -180) turn += 360;
            left = hold(canvas.keyLeft, left, turn > 3);
            right = hold(canvas.keyRight, right, turn < -3);
            frames(1);
        }
        hold(canvas.keyLeft, left, false);
        hold(canvas.keyRight, right, false);
        hold(canvas.keyUp, up, false);
        frames(1);
    }

    private static boolean hold(int keyCode, boolean down, boolean wanted) {
        if (wanted && !down) canvas.keyPressed(keyCode);
        if (!wanted && down) canvas.keyReleased(keyCode);
        return wanted;
    }

    /** Types a name on the name grid with the arrow keys and Fire, then confirms it. */
    public static void typeName(String name) {
        while (NameEntry.name.length() > 0) pressOn('<');
        for (int i = 0; i < name.length(); i++) pressOn(name.charAt(i));
        pressOn('>');
    }

    private static void pressOn(char c) {
        int cell = NameEntry.grid.indexOf(c);
        for (int i = 0; i < 10 && NameEntry.cursorY % NameEntry.rows != cell / NameEntry.columns; i++) press(DOWN);
        for (int i = 0; i < 10 && NameEntry.cursorX % NameEntry.columns != cell % NameEntry.columns; i++) press(RIGHT);
        press(FIRE);
    }
}
