/*
 * Draws the game's menus and information screens onto a 176 by 220 MIDP Graphics. The data comes
 * from the shared GameCanvas, its World, and static tables in Records, Preferences, NameEntry and
 * RaceScreen. Nearly every screen starts with drawTitleBar, which paints the tiled background, red
 * strip and translated title, then returns the y where content may begin. Scrolling result screens
 * clip their rows to a window, move them by scrollOffset, and call drawTitleBar again without
 * background to repaint the header. Most labels pass through translate, which looks English keys
 * up in the table that loadTextFile fills from a file chosen by languageCode. The drawing methods
 * read selectedIndex, scrollOffset and keyWaiting but never change them; they advance only the
 * blink counter and the cursor frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ScreenRenderer draws UI screens: menus, title screen, text displays.
 */
public final class ScreenRenderer {

    /**
     * Link to the running canvas. Screens read the world, HUD panel, key bindings and load
     * counters through it, so it must be set before any draw call.
     */
    public GameCanvas game;

    // Screen dimensions
    private int screenWidth;
    private int screenHeight;

    // Menu state
    public int selectedIndex;

    // Scroll offset for high score / text screens
    public int scrollOffset;

    public String[] menuBackRef;

    public String[] menuLabels;

    // Translation strings
    public String[] languageNames;
    /**
     * Middle part of every language file name. loadTextFile opens "/" + name + "." + languageCode
     * + ".txt", so this must be set before that call.
     */
    public String languageCode;
    /**
     * Number of names read into languageNames. loadLanguages raises it once per '~' it meets, and
     * drawLanguageMenu lists this many rows, so it stays 1 if the list file has no '~'.
     */
    public byte languageCount = 1;
    /**
     * Lookup table for translate, each entry an English key and its translation split by the first
     * '*'. loadTextFile writes lines into it from a start index, and the 400 slots bound how many
     * lines may be loaded.
     */
    public String[] translations = new String[400];
    /**
     * How many leading entries of translations translate scans; while it is 0, every lookup yields
     * the empty string.
     */
    public int translationCount;

    // Key waiting flag for key setup
    public boolean keyWaiting;

    // Small bold font
    public final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // Background tile spacing
    public int columnSpacing = 88;  // x spacing between columns
    /**
     * The background is a fixed grid of two columns and five rows of tileImage: columns start at x
     * 0 and 88, and rows at 44-pixel steps below the title image.
     */
    public int rowSpacing = 44;     // y spacing between rows

    // Blink timer for the lap count
    public static int blinkCounter;

    // Wing graphics scale factors
    public static final long frontWingScale = MathUtil.toFixed(15L);
    /**
     * Both wing scales are 15 in MathUtil's fixed-point form and serve as the length of the angle
     * needle drawn from the point (67, 108).
     */
    public static final long rearWingScale = MathUtil.toFixed(15L);
    /**
     * Wing sprites are drawn centred at (88, 125) under the needle. The constructor does not load
     * them, so they must be assigned before the wing screens draw.
     */
    public Image frontWingImage;
    public Image rearWingImage;

    // Pit stop image
    public Image pitStopImage;

    // Cursor animation frame
    public int spinnerFrame;

    // X offset of the second menu column
    public static int listOffsetX;

    // Sliding cursor X position
    public static int cursorX;

    // Selected row of the sliding menu
    public static int listSelectedIndex;

    // Cursor image for the sliding menu
    public static Image cursorImage;

    // Background tile image
    public Image tileImage;

    /**
     * Of the image fields, the constructor loads only logoImage and dbLogoImage. titleBarImage and
     * tileImage must be assigned before drawTitleBar runs, since it calls getHeight on the first
     * and draws the second.
     */
    public Image logoImage;
    public Image dbLogoImage;
    public Image splashImage;
    public Image titleBarImage;
    public Image sunnyIcon;
    public Image cloudyIcon;
    public Image drizzleIcon;
    public Image keyboardImage;  // character grid for name entry

    /**
     * Stores the canvas, fixes the screen size, reads the language list and loads the two logos.
     * Each step has its own catch, so a failure in one still lets the next run.
     */
    public ScreenRenderer(GameCanvas game) {
        this.game = game;
        scrollOffset = 0;
        // The screen size is fixed at 176 by 220 rather than read from the display, and every
        // layout number in the class assumes it.
        screenWidth = 176;
        screenHeight = 220;

        // languageNames holds at most eight names. A ninth '~' in the list file makes
        // loadLanguages throw an index exception, which is caught here along with a missing list
        // resource.
        try {
            languageNames = new String[8];
            loadLanguages();
        } catch (Exception e) {
            System.out.println("got" + e);
        }

        // startScreens equivalent
        try {
            // If logo.png fails to load, logoImage stays null and construction carries on.
            logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {
            System.out.println("error in startScreens" + e);
        }

        try {
            // dbLogoImage is optional: on any failure it is set to null, and drawLogoProgress then
            // falls back to logoImage.
            dbLogoImage = Image.createImage("/dblogo.png");
        } catch (Exception e) {
            dbLogoImage = null;
        }
    }

    /* ================================================================
       drawTitleBar — draws background tiles + title bar + text.
       Returns the y position after the title bar.
       ================================================================ */

    public final int drawTitleBar(Graphics g, String title, boolean hasFlag) {
        // Background tiles
        if (hasFlag) {
            // Only with hasFlag is the whole screen cleared to dark blue and tiled. With false,
            // the method repaints just the red strip, title image and title text; result screens
            // use that to restore the header after drawing their list.
            g.setColor(0, 0, 48);
            g.fillRect(0, 0, screenWidth, screenHeight);
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 2; col++) {
                    // Tiles start under the title image. With a title image 30 pixels high, the
                    // rows sit at y 30, 74, 118, 162 and 206, each at x 0 and 88.
                    g.drawImage(tileImage, col * columnSpacing, titleBarImage.getHeight() + row * rowSpacing, 20);
                }
            }
        }

        // Red bar
        g.setColor(255, 0, 0);
        // The title text goes in this 16-pixel red strip directly under the title image, and
        // repainting the strip erases any title drawn there earlier.
        g.fillRect(0, titleBarImage.getHeight(), screenWidth, 16);

        // Title bar image
        g.drawImage(titleBarImage, screenWidth / 2, 0, 17);
        // Anchor 17 is TOP | HCENTER, so the title image and the text are centred on x 88, with
        // the text one pixel below the strip's top edge.
        int textY = titleBarImage.getHeight();
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        // The title is translated, so a title missing from the table draws as an empty string.
        g.drawString(translate(title), screenWidth >> 1, textY + 1, 17);

        // Content starts 19 pixels below the top of the red strip: a title image 30 pixels high
        // gives text at y 31 and a return of 49. The method leaves white and smallFont set, and
        // callers such as drawLapSelect and drawQualifyingScreen draw their first lines with them.
        return textY + 19;
    }

    /* ================================================================
       drawWeatherScreen — draws weather + track info after selecting track.
       ================================================================ */

    public final void drawWeatherScreen(Graphics g, boolean showNav) {
        // Layout runs down from the title: the track image sits 7 pixels below the content start,
        // the name 38 further, the weather icon 19 further and the weather text 38 further. The
        // prompt is fixed at y 192.
        int y = drawTitleBar(g, "Weather", true) + 7;

        // Track image
        g.drawImage(game.world.trackImages[game.world.currentTrack], screenWidth / 2, y, 17);

        // Track name
        g.setFont(game.world.trackFont);
        y += 38;
        g.setColor(255, 255, 255);
        g.drawString(translate(game.world.trackNames[game.world.currentTrack]), screenWidth >> 1, y, 17);

        // Weather icon
        y += 19;
        // The weather string is compared exactly with three values. Any other value draws no icon
        // but is still translated and shown as text below.
        if (game.world.weather.equals("Sunny")) {
            g.drawImage(sunnyIcon, screenWidth / 2, y, 17);
        } else if (game.world.weather.equals("Cloudy")) {
            g.drawImage(cloudyIcon, screenWidth / 2, y, 17);
        } else if (game.world.weather.equals("Drizzle")) {
            g.drawImage(drizzleIcon, screenWidth / 2, y, 17);
        }

        // Weather text
        y += 31 + 7;
        g.setColor(255, 255, 0);
        // With showNav, the weather is framed by arrows in yellow and no prompt appears. Otherwise
        // the plain weather name is followed by the white "Press Joystick" prompt.
        if (showNav) {
            g.drawString("< " + translate(game.world.weather) + " >", screenWidth >> 1, y, 17);
        } else {
            g.drawString(translate(game.world.weather), screenWidth >> 1, y, 17);
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(translate("Press Joystick"), screenWidth / 2, 192, 17);
        }
    }

    /* ================================================================
       drawQualifyingScreen — "Get Ready for Qualifying!"
       ================================================================ */

    public final void drawQualifyingScreen(Graphics g) {
        drawTitleBar(g, "Qualifying Round", true);

        // The first-qualifying message shows only when raceState is 40, raceSubState is 0 or 30,
        // and qualifyingRound is 0. Any other combination shows the player's round-one time and
        // the round-two notice. Anchor 33 is BOTTOM | HCENTER, so the lines end at y 110 and 130,
        // drawn in the white left by drawTitleBar.
        if (game.world.raceState != 40
                || (game.world.raceSubState != 0 && game.world.raceSubState != 30)
                || game.world.qualifyingRound != 0) {
            // Show round 1 timings
            g.drawString(translate("Round 1 Timings:") + RaceScreen.formatTime(World.playerCar.qualifyingTime),
                    screenWidth / 2, screenHeight / 2, 33);

            // Get Ready for Round 2
            g.drawString(translate("Get Ready for Round 2!"), screenWidth / 2, screenHeight / 2 + 20, 33);
        } else {
            // Get Ready for Qualifying
            g.drawString(translate("Get Ready for Qualifying!"), screenWidth / 2, screenHeight / 2 + 20, 33);
        }

        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(translate("Press Joystick"), screenWidth / 2, 192, 17);
    }

    /* ================================================================
       drawPitStopStrategy — pit stop strategy configuration.
       ================================================================ */

    public final void drawPitStopStrategy(Graphics g) {
        drawTitleBar(g, "Pit Stop Strategy", true);

        // selectedIndex picks the highlighted row: 0 is the stop count, 1 to 3 the lap of the
        // first to third stop, and 4 is Done. The highlighted row is red with angle brackets and
        // the others white. Records.pitStopLaps must hold at least three Integer entries. Any
        // other index draws only the title and prompt.
        switch (selectedIndex) {
            case 0: { // Number of Pit Stops
                g.setColor(255, 0, 0);
                g.drawString("Number of Pit Stops: < " + Records.pitStopCount + " >", 5, 64, 20);
                g.setColor(255, 255, 255);
                g.drawString("Laps Before Pit Stop", 5, 64 + 34, 20);

                // Anchor 24 is TOP | RIGHT, so the three lap labels end at x 75, at y 118, 136 and
                // 154, below the count at 64 and the heading at 98.
                g.drawString("First: " + ((Integer) Records.pitStopLaps.elementAt(0)).intValue(), 75, 64 + 34 + 20, 24);
                g.drawString("Second: " + ((Integer) Records.pitStopLaps.elementAt(1)).intValue(), 75, 64 + 34 + 38, 24);
                g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 56, 24);

                // Grey out unused pit stop slots based on count
                if (1 == Records.pitStopCount) {
                    // Unused stops are drawn over in grey. With one stop, the second and third
                    // labels are repainted in 0x333333; with two stops, only the third is, in
                    // 0x666666; three stops leave all labels white.
                    g.setColor(3355443);
                    g.drawString("Second: " + ((Integer) Records.pitStopLaps.elementAt(1)).intValue(), 75, 64 + 34 + 20 + 18, 24);
                    g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 20 + 36, 24);
                } else if (2 == Records.pitStopCount) {
                    g.setColor(6710886);
                    g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 56, 24);
                }
                break;
            }
            case 1: { // First
                g.setColor(255, 0, 0);
                g.drawString("First:<" + ((Integer) Records.pitStopLaps.elementAt(0)).intValue() + ">", 75, 64 + 34 + 20, 24);
                g.setColor(255, 255, 255);
                g.drawString("Number of Pit Stops: " + Records.pitStopCount, 5, 64, 20);
                g.drawString("Laps Before Pit Stop", 5, 64 + 34, 20);
                g.drawString("Second: " + ((Integer) Records.pitStopLaps.elementAt(1)).intValue(), 75, 64 + 34 + 20 + 18, 24);
                g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 20 + 36, 24);

                if (1 == Records.pitStopCount) {
                    g.setColor(3355443);
                    g.drawString("Second: " + ((Integer) Records.pitStopLaps.elementAt(1)).intValue(), 75, 64 + 34 + 20 + 18, 24);
                    g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 20 + 36, 24);
                } else if (2 == Records.pitStopCount) {
                    g.setColor(6710886);
                    g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 56, 24);
                }
                break;
            }
            case 2: { // Second
                g.setColor(255, 0, 0);
                g.drawString("Second:<" + ((Integer) Records.pitStopLaps.elementAt(1)).intValue() + ">", 75, 64 + 34 + 38, 24);
                g.setColor(255, 255, 255);
                g.drawString("Number of Pit Stops: " + Records.pitStopCount, 5, 64, 20);
                g.drawString("Laps Before Pit Stop", 5, 64 + 34, 20);
                g.drawString("First: " + ((Integer) Records.pitStopLaps.elementAt(0)).intValue(), 75, 64 + 34 + 20, 24);
                g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 56, 24);

                if (1 == Records.pitStopCount) {
                    g.setColor(3355443);
                    g.drawString("Second: " + ((Integer) Records.pitStopLaps.elementAt(1)).intValue(), 75, 64 + 34 + 38, 24);
                    g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 56, 24);
                } else if (2 == Records.pitStopCount) {
                    g.setColor(6710886);
                    g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 56, 24);
                }
                break;
            }
            case 3: { // Third
                g.setColor(255, 0, 0);
                g.drawString("Third:<" + ((Integer) Records.pitStopLaps.elementAt(2)).intValue() + ">", 75, 64 + 34 + 56, 24);
                g.setColor(255, 255, 255);
                g.drawString("Number of Pit Stops: " + Records.pitStopCount, 5, 64, 20);
                g.drawString("Laps Before Pit Stop", 5, 64 + 34, 20);
                g.drawString("First: " + ((Integer) Records.pitStopLaps.elementAt(0)).intValue(), 75, 64 + 34 + 20, 24);
                g.drawString("Second: " + ((Integer) Records.pitStopLaps.elementAt(1)).intValue(), 75, 64 + 34 + 38, 24);

                if (1 == Records.pitStopCount) {
                    g.setColor(3355443);
                    g.drawString("Second: " + ((Integer) Records.pitStopLaps.elementAt(1)).intValue(), 75, 64 + 34 + 38, 24);
                    g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 56, 24);
                } else if (2 == Records.pitStopCount) {
                    g.setColor(6710886);
                    g.drawString("Third: " + ((Integer) Records.pitStopLaps.elementAt(2)).intValue(), 75, 64 + 34 + 56, 24);
                }
                break;
            }
            case 4: { // Done
                g.setColor(255, 0, 0);
                // The Done row replaces the whole form: only the red "Done" label is drawn,
                // left-aligned at (25, 137).
                g.drawString(translate("Done"), 25, 137, 20);
                break;
            }
        }

        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(translate("Press Joystick"), screenWidth / 2, 192, 17);
    }

    /* ================================================================
       drawLapSelect — lap count selection for the championship.
       ================================================================ */

    public final void drawLapSelect(Graphics g) {
        // Content starts 19 pixels below the title bar's own offset, and the two explanation lines
        // follow at 19-pixel steps in the white left by drawTitleBar.
        int y = 19 + drawTitleBar(g, "Number of Laps", true);

        g.drawString("Select the number of laps", screenWidth >> 1, y, 17);
        y += 19;
        g.drawString("for the championship", screenWidth >> 1, y, 17);
        y += 19;

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // The spaces between the brackets leave room for the count, which is drawn next, 24 pixels
        // right of centre. It blinks through bit 3 of the static blinkCounter, which rises by one
        // on every draw: counts 0 to 7 give white and 8 to 15 grey 0xAAAAAA, so the colour flips
        // every eight frames.
        g.drawString("Laps: <    >", screenWidth >> 1, y, 17);

        // Blinking lap count
        if ((blinkCounter++ & 8) >> 3 == 0) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(0xAAAAAA & 0xFFFFFF);
        }
        g.drawString(String.valueOf(RaceScreen.selectedLaps), (screenWidth >> 1) + 24, y, 17);

        y += 19;
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString("Select more than 6 laps to", screenWidth >> 1, y, 17);
        y += 19;
        g.drawString("add pit strategy to race", screenWidth >> 1, y, 17);

        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(translate("Press Joystick"), screenWidth / 2, 192, 17);
    }

    /* ================================================================
       drawFrontWingScreen — front wing angle adjustment with graphic line.
       ================================================================ */

    public final void drawFrontWingScreen(Graphics g) {
        drawTitleBar(g, "Front Wing Angle", true);

        // Wing sprite
        g.drawImage(frontWingImage, 88, 125, 3);
        g.setColor(16777215);
        g.setStrokeStyle(Graphics.SOLID);

        // Needle at the current angle (two pixels wide) and a reference line at zero
        int x0 = 67;
        // The needle runs from (67, 108) to x 67 minus the scaled cosine term and y 108 minus the
        // scaled sine term. At angle 0 it points 15 pixels left, and a positive sine lifts its end
        // upward. The copy from x 68 makes it two pixels thick.
        g.drawLine(x0, 108, x0 - (int) MathUtil.toInt(MathUtil.multiply(frontWingScale, MathUtil.cos(Records.frontWingAngle))), 108 - (int) MathUtil.toInt(MathUtil.multiply(frontWingScale, MathUtil.sin(Records.frontWingAngle))));
        g.drawLine(x0 + 1, 108, x0 + 1 - (int) MathUtil.toInt(MathUtil.multiply(frontWingScale, MathUtil.cos(Records.frontWingAngle))), 108 - (int) MathUtil.toInt(MathUtil.multiply(frontWingScale, MathUtil.sin(Records.frontWingAngle))));
        // The third line uses a fixed angle of 0 and draws the reference the needle is read
        // against.
        g.drawLine(x0, 108, x0 - (int) MathUtil.toInt(MathUtil.multiply(frontWingScale, MathUtil.cos(0L))), 108 - (int) MathUtil.toInt(MathUtil.multiply(frontWingScale, MathUtil.sin(0L))));

        g.drawString(translate("Wing Angle"), 76 - 18, 70, 20);
        // The angle is converted to degrees, rounded to zero places and formatted, and only the
        // first two characters are drawn under the pivot. A formatted string shorter than two
        // characters makes substring throw.
        g.drawString(MathUtil.format(MathUtil.round(RaceScreen.angleToDegrees(Records.frontWingAngle),
                0)).substring(0, 2), 67, 108 + 8, 20);

        g.setColor(200, 200, 200);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(translate("Press Joystick"), screenWidth / 2, 192, 17);
    }

    /* ================================================================
       drawRearWingScreen — rear wing angle adjustment with graphic line.
       ================================================================ */

    public final void drawRearWingScreen(Graphics g) {
        drawTitleBar(g, "Rear Wing Angle", true);

        // Wing sprite
        g.drawImage(rearWingImage, 88, 125, 3);
        g.setColor(16777215);
        g.setStrokeStyle(Graphics.SOLID);

        int x0 = 67;
        // Same needle geometry as the front wing screen, driven by Records.rearWingAngle and
        // rearWingScale. The two screens share every coordinate, so layout changes belong in both.
        g.drawLine(x0, 108, x0 - (int) MathUtil.toInt(MathUtil.multiply(rearWingScale, MathUtil.cos(Records.rearWingAngle))), 108 - (int) MathUtil.toInt(MathUtil.multiply(rearWingScale, MathUtil.sin(Records.rearWingAngle))));
        g.drawLine(x0 + 1, 108, x0 + 1 - (int) MathUtil.toInt(MathUtil.multiply(rearWingScale, MathUtil.cos(Records.rearWingAngle))), 108 - (int) MathUtil.toInt(MathUtil.multiply(rearWingScale, MathUtil.sin(Records.rearWingAngle))));
        g.drawLine(x0, 108, x0 - (int) MathUtil.toInt(MathUtil.multiply(rearWingScale, MathUtil.cos(0L))), 108 - (int) MathUtil.toInt(MathUtil.multiply(rearWingScale, MathUtil.sin(0L))));

        g.drawString(translate("Wing Angle"), 58, 70, 20);
        g.drawString(MathUtil.format(MathUtil.round(RaceScreen.angleToDegrees(Records.rearWingAngle),
                0)).substring(0, 2), 67, 108 + 8, 20);

        g.setColor(200, 200, 200);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(translate("Press Joystick"), screenWidth / 2, 192, 17);
    }

    /* ================================================================
       drawPitStopResult — pit stop time display.
       ================================================================ */

    public final void drawPitStopResult(Graphics g) {
        drawTitleBar(g, "Pit Stop", true);

        // Anchor 36 is BOTTOM | LEFT, so the image sits on the bottom-left corner of the screen.
        g.drawImage(pitStopImage, 0, screenHeight, 36);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Elapsed time is the current clock minus the pit stop start minus the paused time,
        // recomputed on every repaint, so the shown value keeps running. The y value parses as (25
        // + panel height) >> 1 because + binds tighter than >>; a 40-pixel panel gives y 32.
        g.drawString(translate("Time Taken: ") + RaceScreen.formatTime(
                System.currentTimeMillis() - Records.pitStopStart - game.world.pausedTime), 10, 25 + game.hud.panelImage.getHeight() >> 1, 20);
    }

    /* ================================================================
       drawQualifyingResults
       ================================================================ */

    public final void drawQualifyingResults(Graphics g) {
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawTitleBar(g, "Qualifying Results", true);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 253, 232);

        // Rows are clipped to the window from y 66 to 178. Each row sits 16 pixels below the last
        // and is moved by scrollOffset, so a negative offset scrolls the list up.
        g.setClip(0, 66, screenWidth, 112);
        g.clipRect(0, 66, screenWidth, 112);

        for (int i = 0; i < World.cars.length; i++) {
            // Here Records.playerPosition is compared with the zero-based row index, and that row
            // shows the entered player name in white instead of the car's name.
            if (Records.playerPosition == i) {
                g.setColor(255, 255, 255);
                g.drawString((i + 1) + ". " + NameEntry.playerName, 10, 68 + scrollOffset + 16 * i, 20);
            } else {
                g.setColor(255, 253, 0);
                g.drawString((i + 1) + ". " + World.cars[i].name, 10, 68 + scrollOffset + 16 * i, 20);
            }
            // Anchor 24 right-aligns the time at x 160 on the same row as the name.
            g.drawString(RaceScreen.formatTime(World.cars[i].totalTime), 160, 68 + scrollOffset + 16 * i, 24);
        }

        g.setColor(217, 217, 217);
        // The scroll bar is a grey 2 by 160 track at x 161 with an 8-pixel red thumb at 57 minus
        // scrollOffset / 4. An offset of -64 moves the thumb down to y 73.
        g.fillRect(screenWidth - 15, 57, 2, 160);
        g.setColor(255, 0, 0);
        g.fillRect(screenWidth - 15, 57 - scrollOffset / 4, 2, 8);

        // The clip is reset to the full screen before the prompt and frame are drawn; otherwise
        // the list window would cut both away.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1, screenHeight - 4, 33);

        g.setColor(121, 121, 121);
        // The rounded frame at y 66, 160 wide and 119 high, is drawn last so it stays on top of
        // the rows.
        g.drawRoundRect(7, 66, screenWidth - 16, 119, 10, 10);
    }

    /* ================================================================
       drawRaceResults
       ================================================================ */

    public final void drawRaceResults(Graphics g) {
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The title drawn here is replaced at the end, when the second drawTitleBar call without
        // background repaints the red strip with "Race".
        drawTitleBar(g, "Qualifying Results", true);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 253, 232);

        g.setClip(0, 66, screenWidth, 112);
        g.clipRect(0, 66, screenWidth, 112);

        for (int i = 0; i < World.cars.length; i++) {
            // In race results, Records.playerPosition is treated as one-based, so position 1
            // highlights row 0.
            if ((Records.playerPosition - 1) == i) {
                g.setColor(255, 255, 255);
                g.drawString((i + 1) + ". " + NameEntry.playerName, 10, 68 + scrollOffset + 16 * i, 20);
            } else {
                g.setColor(255, 253, 0);
                g.drawString((i + 1) + ". " + World.cars[i].name, 10, 68 + scrollOffset + 16 * i, 20);
            }

            // The status column checks the car's finished flag first and shows "CRASHED" when it
            // is set. Otherwise a car short of RaceScreen.raceLaps shows how many laps it is
            // behind: 10 race laps with 8 completed gives "+2 Lap(s)". Only cars that completed
            // all laps show a total time.
            if (World.cars[i].finished) {
                g.drawString(translate("CRASHED"), 160, 68 + scrollOffset + 16 * i, 24);
            } else if (World.cars[i].lapsCompleted < RaceScreen.raceLaps) {
                g.drawString("+" + (RaceScreen.raceLaps - World.cars[i].lapsCompleted) + " Lap(s)", 160, 68 + scrollOffset + 16 * i, 24);
            } else {
                g.drawString(RaceScreen.formatTime(World.cars[i].totalTime), 160, 68 + scrollOffset + 16 * i, 24);
            }
        }

        g.setColor(217, 217, 217);
        g.fillRect(screenWidth - 15, 57, 2, 160);
        g.setColor(255, 0, 0);
        g.fillRect(screenWidth - 15, 57 - scrollOffset / 4, 2, 8);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1, screenHeight - 4, 33);

        g.setColor(121, 121, 121);
        g.drawRoundRect(7, 66, screenWidth - 16, 119, 10, 10);

        // Repaints the header last so the title reads "Race"; hasFlag false leaves the list
        // underneath intact.
        drawTitleBar(g, "Race", false);
    }

    /* ================================================================
       drawRaceResultsWithLaps
       ================================================================ */

    public final void drawRaceResultsWithLaps(Graphics g) {
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawTitleBar(g, "Qualifying Results", true);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 253, 232);

        g.setClip(0, 66, screenWidth, 112);
        g.clipRect(0, 66, screenWidth, 112);

        // Only the first World.opponentCount + 1 cars are listed, so World.cars and
        // World.racePoints must each hold at least that many entries.
        for (int i = 0; i < (World.opponentCount + 1); i++) {
            if ((Records.playerPosition - 1) == i) {
                g.setColor(255, 255, 255);
                g.drawString((i + 1) + ". " + NameEntry.playerName, 10, 68 + scrollOffset + 16 * i, 20);
            } else {
                g.setColor(255, 253, 0);
                g.drawString((i + 1) + ". " + World.cars[i].name, 10, 68 + scrollOffset + 16 * i, 20);
            }

            // The status column is right-aligned at x 135 here, leaving room for the points column
            // that starts at x 140.
            if (World.cars[i].finished) {
                g.drawString(translate("CRASHED"), 135, 68 + scrollOffset + 16 * i, 24);
            } else if (World.cars[i].lapsCompleted < RaceScreen.raceLaps) {
                g.drawString("+" + (RaceScreen.raceLaps - World.cars[i].lapsCompleted) + " Lap(s)", 135, 68 + scrollOffset + 16 * i, 24);
            } else {
                g.drawString(RaceScreen.formatTime(World.cars[i].totalTime), 135, 68 + scrollOffset + 16 * i, 24);
            }

            // Points come from World.racePoints by row index and are drawn left-aligned just after
            // the status.
            g.drawString(World.racePoints[i] + "", 140, 68 + scrollOffset + 16 * i, 20);
        }

        g.setColor(217, 217, 217);
        g.fillRect(screenWidth - 15, 57, 2, 160);
        g.setColor(255, 0, 0);
        g.fillRect(screenWidth - 15, 57 - scrollOffset / 4, 2, 8);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1, screenHeight - 4, 33);

        g.setColor(121, 121, 121);
        g.drawRoundRect(7, 66, screenWidth - 16, 119, 10, 10);

        drawTitleBar(g, "Race", false);
    }

    /* ================================================================
       drawChampionshipStandings
       ================================================================ */

    public final void drawChampionshipStandings(Graphics g) {
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawTitleBar(g, "Qualifying Results", true);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 253, 232);

        g.setClip(0, 66, screenWidth, 112);
        g.clipRect(0, 66, screenWidth, 112);

        // k advances through World.standingNames and standingPoints only on rows that are not the
        // player's, so those tables list opponents without the player. With playerRank 1, row 0
        // shows entry 0, row 1 the player, and row 2 entry 1.
        int k = 0;
        for (int i = 0; i < (World.opponentCount + 1); i++) {
            if (game.world.playerRank == i) {
                g.setColor(255, 255, 255);
                g.drawString((i + 1) + ". " + NameEntry.playerName, 10, 68 + scrollOffset + 16 * i, 20);
                g.drawString(game.world.playerPoints + "", 160, 68 + scrollOffset + 16 * i, 24);
            } else {
                g.setColor(255, 253, 0);
                g.drawString((i + 1) + ". " + World.standingNames[k], 10, 68 + scrollOffset + 16 * i, 20);
                g.drawString(World.standingPoints[k] + "", 160, 68 + scrollOffset + 16 * i, 24);
                k++;
            }
        }

        g.setColor(217, 217, 217);
        g.fillRect(screenWidth - 15, 57, 2, 160);
        g.setColor(255, 0, 0);
        // This screen moves its thumb by scrollOffset / 2, twice as far per pixel of scroll as the
        // race result screens.
        g.fillRect(screenWidth - 15, 57 - scrollOffset / 2, 2, 8);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1, screenHeight - 4, 33);

        g.setColor(121, 121, 121);
        g.drawRoundRect(7, 66, screenWidth - 16, 119, 10, 10);

        // The title reads "Championship" while currentTrack is below 5, and "Final Rankings" from
        // track 5 on.
        drawTitleBar(g, game.world.currentTrack < 5 ? "Championship" : "Final Rankings", false);
    }

    /* ================================================================
       drawChampionshipRecords
       ================================================================ */

    public final void drawChampionshipRecords(Graphics g) {
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawTitleBar(g, "Qualifying Results", true);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 253, 232);

        g.setColor(255, 253, 0);
        g.setClip(0, 62, screenWidth, 112);
        g.clipRect(0, 62, screenWidth, 112);

        // Ten record slots are read from Preferences in order. A slot named "XXX" is skipped, but
        // row positions come from i, so it leaves a blank gap rather than moving later records up.
        for (int i = 0; i < 10; i++) {
            String name = Preferences.getRecordName(i);
            if (name.equals("XXX")) {
                continue;
            }
            int score = Preferences.getRecordScore(i);

            // Record name left-aligned at x 15 and score right-aligned at x 156, with rows 16
            // pixels apart starting at y 64 plus scrollOffset.
            g.drawString((i + 1) + ". " + name, 15, 64 + scrollOffset + 16 * i, 20);
            g.drawString(score + "", screenWidth - 20, 64 + scrollOffset + 16 * i, 24);
        }

        g.setColor(217, 217, 217);
        g.fillRect(screenWidth - 15, 57, 2, 160);
        g.setColor(255, 0, 0);
        g.fillRect(screenWidth - 15, 57 - scrollOffset / 2, 2, 8);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1, screenHeight - 4, 33);

        g.setColor(121, 121, 121);
        g.drawRoundRect(7, 62, screenWidth - 16, 119, 10, 10);

        drawTitleBar(g, "Championship Records", false);
    }

    /* ================================================================
       drawBestLapRecord
       ================================================================ */

    public final void drawBestLapRecord(Graphics g, boolean hasFlag) {
        // Builds its own header instead of calling drawTitleBar: the same dark fill, tile grid and
        // red strip, but no title image, with the track name centred at half the title image
        // height.
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 2; col++) {
                g.drawImage(tileImage, col * columnSpacing, titleBarImage.getHeight() + row * rowSpacing, 20);
            }
        }

        g.setColor(255, 0, 0);
        g.fillRect(0, titleBarImage.getHeight(), screenWidth, 16);

        // Here hasFlag only adds the yellow "<      >" arrows at y 190 in the track font; the
        // background is drawn either way.
        if (hasFlag) {
            g.setColor(255, 255, 0);
            g.setFont(game.world.trackFont);
            g.drawString("<      >", screenWidth / 2, 190, 17);
        }

        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // The name, the image and both record lookups use the track chosen by selectedIndex, not
        // the world's currentTrack.
        g.drawString(translate(game.world.trackNames[selectedIndex]), screenWidth / 2, titleBarImage.getHeight() / 2, 17);

        int imgY = titleBarImage.getHeight() + 19;
        g.drawImage(game.world.trackImages[selectedIndex], screenWidth / 2, imgY, 17);

        imgY += 57;
        g.drawString("Best Championship", screenWidth >> 1, imgY, 17);
        imgY += 19;
        g.drawString("Lap Record", screenWidth >> 1, imgY, 17);
        imgY += 19;

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The holder's name ends at x 78 (centre minus 10, anchor 24) and the time starts at x 98,
        // leaving a 20-pixel gap around the centre.
        g.drawString(Preferences.getBestLapName(selectedIndex),   (screenWidth >> 1) - 10, imgY, 24);
        g.drawString(RaceScreen.formatTime(Preferences.getBestLapTime(selectedIndex)), (screenWidth >> 1) + 10, imgY, 20);
    }

    // Draws the animated cursor sprite, alternating between two frames
    public final void drawCursor(Graphics g, int x, int y) {
        // The cursor is drawn 3 pixels below the given y to line up with the text row, and only a
        // 7 by 6 window of the sprite sheet shows through the clip.
        y += 3;
        g.setClip(x, y, 7, 6);
        g.setClip(x, y, 7, 6);
        // Shifting the sheet 7 pixels left on odd frames shows its second frame in the window.
        // spinnerFrame runs 0 to 3, so the frames alternate on every call.
        g.drawImage(game.world.cursorSprite, x - 7 * (spinnerFrame % 2), y, 20);
        spinnerFrame++;
        spinnerFrame = spinnerFrame & 3;
        // The clip is reset to the full screen, not to what the caller had, so a caller's clip
        // does not survive a drawCursor call.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Loads ~ delimited language names from languages.txt
    public final void loadLanguages() {
        // Reads the resource one byte at a time and turns each byte into a string on its own.
        // Bytes up to a '~' form one name, and anything after the last '~' is dropped.
        try {
            InputStream in = getClass().getResourceAsStream("/languages.txt");
            String s = "";
            byte[] buffer = new byte[1];
            int k = 0;

            for (int l = in.read(buffer); l != -1; l = in.read(buffer)) {
                if (new String(buffer).equals("~")) {
                    languageNames[k] = s;
                    s = "";
                    // languageCount is updated after every name, so it equals the number of names
                    // stored so far; a ninth name overflows the eight-slot array.
                    languageCount = (byte) (++k);
                } else {
                    s = s + new String(buffer);
                }
            }
            // Only IOException is caught here. A missing resource, which leaves in null, or an
            // overflowing index throws on to the caller.
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("hererer" + e);
        }
    }

    /* ================================================================
       drawLoadingTrack — "Loading Track" screen with progress bar.
       ================================================================ */

    public final void drawLoadingTrack(Graphics g, int progress) {
        // Fills the screen black, then draws a red rounded frame inset 7 by 36 pixels and a white
        // 136 by 20 bar track at (20, 110).
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(207, 12, 0);
        g.drawRoundRect(7, 36, screenWidth - 14, screenHeight - 72, 15, 15);

        g.setColor(255, 255, 255);
        g.fillRect(20, 110, screenWidth - 40, 20);
        g.setColor(255, 204, 51);

        g.setFont(game.world.titleFont);
        g.drawString(translate("Loading Track"), screenWidth / 2, 60, 17);

        g.setFont(game.world.trackFont);
        g.drawString(translate(game.world.trackNames[game.world.currentTrack - 0]), screenWidth / 2, 60 + 19, 17);
        // The filled width is (screenWidth - 40) / loadTotal * loadProgress in integer arithmetic,
        // divided first: loadTotal 4 and progress 3 give 136 / 4 * 3 = 102 pixels. loadTotal must
        // not be zero. The bar uses the same orange as the text, and white is left set afterwards.
        g.fillRect(20, 110, (screenWidth - 40) / game.loadTotal * game.loadProgress, 20);
        g.setColor(0xFFFFFF);
    }

    /* ================================================================
       drawLogoProgress — logo with start-up progress bar.
       ================================================================ */

    public final void drawLogoProgress(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(229, 101, 0);
        // The orange progress fill sits inside an 84 by 6 box. Its width is 84 / (splashSteps + 1)
        // * splashProgress with the division done first: 5 steps and progress 3 give 14 * 3 = 42
        // pixels.
        g.fillRect(46, 130, 84 / (game.splashSteps + 1) * game.splashProgress, 6);

        // dbLogoImage wins whenever it loaded; logoImage is only the fallback.
        if (dbLogoImage != null) {
            g.drawImage(dbLogoImage, screenWidth >> 1, 74, 17);
        } else {
            g.drawImage(logoImage, screenWidth >> 1, 74, 17);
        }

        // The yellow outline, then the blue one, are drawn after the fill so they frame it. The
        // blue one starts a pixel up and left of the yellow one and shares its right and bottom
        // edges.
        g.setColor(252, 255, 0);
        g.drawRect(46, 130, 84, 6);
        g.setColor(0, 0, 255);
        g.drawRect(45, 129, 85, 7);
    }

    /* ================================================================
       drawLogoScreen — centred logo on a blue background.
       ================================================================ */

    public final void drawLogoScreen(Graphics g) {
        g.setColor(66, 66, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 3 is HCENTER | VCENTER, centring the logo at (88, 110).
        g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
    }

    /* ================================================================
       drawSplashScreen — splash image with "Press Joystick".
       ================================================================ */

    public final void drawSplashScreen(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Anchor 33 puts the splash image's bottom edge on the screen's bottom, centred; the
        // prompt's bottom sits 30 pixels above it.
        g.drawImage(splashImage, screenWidth >> 1, screenHeight, 33);

        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(translate("Press Joystick"), screenWidth >> 1, screenHeight - 30, 33);
    }

    /* ================================================================
       drawSlidingMenu — menu whose rows slide in behind the cursor,
       with an optional second column of entries.
       ================================================================ */

    public final void drawSlidingMenu(Graphics g, String[] items, String[] columnItems) {
        // The title comes from columnItems[0] when a second column is given, else from items[0];
        // entries start at index 1 in both arrays.
        int top;
        if (columnItems != null) {
            top = drawTitleBar(g, columnItems[0], true);
        } else {
            top = drawTitleBar(g, items[0], true);
        }
        int y = top;
        g.setFont(smallFont);
        y += 4;

        // Each row is pulled left of cursorX by slideStep for every row between it and
        // listSelectedIndex, clamped at 0. With cursorX 30, slideStep 10 and the first entry
        // selected, the first four entries start at 30, 20, 10 and 0, and later ones stay at 0.
        // Text is drawn 20 pixels right of that x.
        for (int i = 1; i < items.length; i++) {
            // Rows further from the selected one lag further behind
            int x = cursorX - Math.abs(listSelectedIndex - i + 1) * GameCanvas.slideStep;
            if (x < 0) {
                x = 0;
            }
            if (listSelectedIndex == i - 1) {
                // Anchor 10 is VCENTER | RIGHT, so the cursor image ends at cursorX and is centred
                // 5 pixels below the row top.
                g.drawImage(cursorImage, cursorX, y + 5, 10);
                g.setColor(255, 0, 0);
            } else {
                g.setColor(255, 253, 232);
            }
            g.drawString(translate(items[i]), x + 20, y, 20);
            y += 19;
        }

        // The second column uses the same 19-pixel rows but sits at listOffsetX + 20; it never
        // slides and is never highlighted.
        if (columnItems != null) {
            int columnY = top;
            g.setFont(smallFont);
            columnY += 4;
            g.setColor(255, 253, 232);
            for (int i = 1; i < columnItems.length; i++) {
                g.drawString(translate(columnItems[i]), listOffsetX + 20, columnY, 20);
                columnY += 19;
            }
        }
    }

    /* ================================================================
       drawMenu — title from items[0], entries below it.
       ================================================================ */

    public final void drawMenu(Graphics g, String[] items) {
        // selectedIndex is zero-based over the entries, so index 0 marks items[1]. The cursor goes
        // at x 10 and the text at x 20, with 19 pixels per row starting 4 below the title bar.
        int y = drawTitleBar(g, items[0], true);
        g.setFont(smallFont);
        y += 4;

        for (int i = 1; i < items.length; i++) {
            if (selectedIndex == i - 1) {
                drawCursor(g, 10, y);
                g.setColor(255, 0, 0);
            } else {
                g.setColor(255, 253, 232);
            }
            g.drawString(translate(items[i]), 20, y, 20);
            y += 19;
        }
    }

    /* ================================================================
       drawSoundOption — sound on/off question.
       ================================================================ */

    public final void drawSoundOption(Graphics g) {
        int y = drawTitleBar(g, "Sound Option", true);

        g.setFont(smallFont);
        g.setColor(255, 253, 232);

        y += 2;
        g.drawString(translate("Enable Sounds?"), screenWidth >> 1, y, 17);
        y += 23;

        // selectedIndex 0 marks Yes and 1 marks No; the cursor sits at x 65, left of the centred
        // word.
        if (selectedIndex == 0) {
            drawCursor(g, 65, y);
            g.setColor(255, 0, 0);
        } else {
            g.setColor(255, 253, 232);
        }
        g.drawString(translate("Yes"), screenWidth >> 1, y, 17);
        y += 19;

        if (selectedIndex == 1) {
            drawCursor(g, 65, y);
            g.setColor(255, 0, 0);
        } else {
            g.setColor(255, 253, 232);
        }
        g.drawString(translate("No"), screenWidth >> 1, y, 17);
    }

    /* ================================================================
       drawConfirmExit — exit confirmation question.
       ================================================================ */

    public final void drawConfirmExit(Graphics g) {
        int y = drawTitleBar(g, "Confirm Exit", true);

        g.setFont(smallFont);
        g.setColor(255, 253, 232);

        y += 2;
        g.drawString(translate("Are you really sure"), screenWidth >> 1, y, 17);
        y += 19;

        g.drawString(translate(" you want to Exit?"), screenWidth >> 1, y, 17);
        y += 23;

        // Same Yes/No layout as the sound screen, one row lower because the question takes two
        // lines.
        if (selectedIndex == 0) {
            drawCursor(g, 65, y);
            g.setColor(255, 0, 0);
        } else {
            g.setColor(255, 253, 232);
        }
        g.drawString(translate("Yes"), screenWidth >> 1, y, 17);
        y += 19;

        if (selectedIndex == 1) {
            drawCursor(g, 65, y);
            g.setColor(255, 0, 0);
        } else {
            g.setColor(255, 253, 232);
        }
        g.drawString(translate("No"), screenWidth >> 1, y, 17);
    }

    /* ================================================================
       drawScrollableList
       ================================================================ */

    public final void drawScrollableList(Graphics g, String title, String[] items, boolean bold) {
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawTitleBar(g, title, true);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 253, 232);

        int idx = 0;

        g.setClip(0, 64, screenWidth, 112);
        g.clipRect(0, 64, screenWidth, 112);

        // The bold flag leaves the plain font unchanged. True left-aligns the items at x 10 and
        // adds the scroll bar; false centres them and draws no bar.
        if (bold) {
            // Drawing stops at the first null entry, so items may be a partly filled array.
            for (int i = 0; i < items.length && items[i] != null; i++) {
                g.drawString(items[i], 10, 66 + scrollOffset + 16 * idx, 20);
                idx++;
            }
        } else {
            for (int i = 0; i < items.length && items[i] != null; i++) {
                g.drawString(items[i], screenWidth >> 1, 66 + scrollOffset + 16 * idx, 17);
                idx++;
            }
        }

        if (bold) {
            g.setColor(217, 217, 217);
            g.fillRect(screenWidth - 15, 57, 2, 160);
            g.setColor(255, 0, 0);
            g.fillRect(screenWidth - 15, 57 - scrollOffset / 2, 2, 8);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1, screenHeight - 4, 33);

        g.setColor(121, 121, 121);
        g.drawRoundRect(7, 64, screenWidth - 16, 119, 10, 10);

        // Repaints the header last so the title bar sits above the list and its frame.
        drawTitleBar(g, title, false);
    }

    /* ================================================================
       drawLanguageMenu — Language selection menu.
       ================================================================ */

    public final void drawLanguageMenu(Graphics g) {
        try {
            int y = 5 + drawTitleBar(g, "Language", true);

            g.setFont(smallFont);

            // One row per loaded language, each name cut at its first comma. A name without a
            // comma makes substring throw; the catch below prints a console message and the
            // remaining rows are not drawn.
            for (int i = 0; i < languageCount; i++) {
                if (selectedIndex == i) {
                    drawCursor(g, 0, y);
                    g.setColor(255, 0, 0);
                    g.drawString(languageNames[selectedIndex].substring(0,
                            languageNames[selectedIndex].indexOf((char) 44)), 10, y, 20);
                } else {
                    g.setColor(255, 253, 232);
                    g.drawString(languageNames[i].substring(0,
                            languageNames[i].indexOf((char) 44)), 10, y, 20);
                }
                y += 19;
            }
        } catch (Exception e) {
            System.out.println("Lang Menu " + e);
        }
    }

    /* ================================================================
       drawNameEntry — High score name entry screen.
       ================================================================ */

    public final void drawNameEntry(Graphics g) {
        // The name box starts 15 pixels below the title bar's content offset: a white 100 by 19
        // box at x 32, with the name in black 3 pixels in.
        int y = 15 + drawTitleBar(g, "Enter Name", true);

        g.setColor(255, 255, 255);
        g.fillRect(32, y, 100, 19);
        y += 1;

        g.setColor(0, 0, 0);
        g.drawString(NameEntry.playerName, 35, y, 20);
        y += 40;

        // screenWidth - 160 >> 1 parses as (176 - 160) >> 1 = 8, which centres a 160-pixel span.
        int midX = screenWidth - 160 >> 1;
        int baseY = y;

        g.drawImage(keyboardImage, midX, baseY, 20);
        g.setColor(255, 0, 0);
        // Keys form a 16-pixel grid, and the selection is two red boxes one pixel apart. Column 3,
        // row 1 gives the inner 16-pixel box at (57, baseY + 17) and the outer 18-pixel one at
        // (56, baseY + 16).
        g.drawRect(midX + NameEntry.cursorColumn * 16 + 1, baseY + NameEntry.cursorRow * 16 + 1, 16, 16);
        g.drawRect(midX + NameEntry.cursorColumn * 16 - 1 + 1, baseY + NameEntry.cursorRow * 16 - 1 + 1, 18, 18);
    }

    /* ================================================================
       drawNoSavedGame — "No Game Saved" screen.
       ================================================================ */

    public final void drawNoSavedGame(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(255, 255, 255);
        // Draws the title image on a white strip instead of calling drawTitleBar, so this screen
        // has no tile background or red strip.
        g.fillRect(0, 0, screenWidth, titleBarImage.getHeight());
        g.drawImage(titleBarImage, screenWidth / 2, 0, 17);

        g.setColor(121, 121, 121);
        // Rounded message frame from (10, 45); the two text lines start at x 14, inside its left
        // edge.
        g.drawRoundRect(10, 45, 157, 153, 10, 10);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 253, 232);
        g.drawString(translate("Sorry! there is no Game"), 14, 53, 20);
        g.drawString(translate("saved which can be resumed") + ".", 14, 66, 20);

        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1, screenHeight - 4, 33);
    }

    /* ================================================================
       drawKeySetup — Key setup screen.
       ================================================================ */

    public final void drawKeySetup(Graphics g) {
        int y = 0;
        try {
            y = 5 + drawTitleBar(g, "Key Setup", true);

            g.setFont(smallFont);
            g.setColor(255, 253, 232);

            // Key labels
            g.drawString(translate("Left") + ": " + game.keyName(game.leftKey), 10, y + 0, 20);
            // Every row is drawn first in cream at 19-pixel steps; the switch below then redraws
            // the selected one in red over it.
            g.drawString(translate("Right") + ": " + game.keyName(game.rightKey), 10, y + 19, 20);
            g.drawString(translate("Accelerate") + ": " + game.keyName(game.accelerateKey), 10, y + 38, 20);
            g.drawString(translate("Brake") + ": " + game.keyName(game.brakeKey), 10, y + 57, 20);
            g.drawString(translate("Game Options"), 10, y + 76, 20);

            // Highlight selected key row
            switch (selectedIndex) {
                case 0: // Left
                    g.setColor(255, 0, 0);
                    g.drawString(translate("Left") + ": " + game.keyName(game.leftKey), 10, y + 0, 20);
                    // While keyWaiting is set, a row-specific prompt is drawn in red with its
                    // bottom on the screen's bottom edge.
                    if (keyWaiting) {
                        g.setColor(255, 0, 0);
                        g.setFont(smallFont);
                        g.drawString(translate("Press key for Left Key"), (screenWidth >> 1), screenHeight, 33);
                    }
                    break;
                case 1: // Right
                    g.setColor(255, 0, 0);
                    g.drawString(translate("Right") + ": " + game.keyName(game.rightKey), 10, y + 19, 20);
                    if (keyWaiting) {
                        g.setColor(255, 0, 0);
                        g.setFont(smallFont);
                        g.drawString(translate("Press key for Right Key"), (screenWidth >> 1), screenHeight, 33);
                    }
                    break;
                case 2: // Accelerate
                    g.setColor(255, 0, 0);
                    g.drawString(translate("Accelerate") + ": " + game.keyName(game.accelerateKey), 10, y + 38, 20);
                    if (keyWaiting) {
                        g.setColor(255, 0, 0);
                        g.setFont(smallFont);
                        g.drawString(translate("Press key for Accelerate"), (screenWidth >> 1), screenHeight, 33);
                    }
                    break;
                case 3: // Brake
                    g.setColor(255, 0, 0);
                    g.drawString(translate("Brake") + ": " + game.keyName(game.brakeKey), 10, y + 57, 20);
                    if (keyWaiting) {
                        g.setColor(255, 0, 0);
                        g.setFont(smallFont);
                        g.drawString(translate("Press key for Brake"), (screenWidth >> 1), screenHeight, 33);
                    }
                    break;
                // On the Game Options row, the waiting prompt reports blank keys rather than
                // asking for a key.
                case 4: // Game Options
                    g.setColor(255, 0, 0);
                    g.drawString(translate("Game Options"), 10, y + 76, 20);
                    if (keyWaiting) {
                        g.setColor(255, 0, 0);
                        g.setFont(smallFont);
                        g.drawString(translate("One or More Keys Blank"), (screenWidth >> 1), screenHeight, 33);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception is only printed, which leaves the screen partly drawn.
            System.out.println("in strtscr " + e + "  " + 0);
        }
    }

    /* ================================================================
       TRANSLATION
       ================================================================ */

    // Loads the lines of a language text file into target from start; returns the next free index
    public final int loadTextFile(String text, String[] target, int start) {
        // Returns the index after the last line written, or start if nothing was stored; the
        // caller decides where the next file continues in target.
        int i = start;
        try {
            // If the resource is missing, in is null. The readFully failure below is swallowed,
            // and the later close throws a NullPointerException that escapes this method.
            InputStream in = getClass().getResourceAsStream("/" + text + "." + languageCode + ".txt");
            DataInputStream dataIn = new DataInputStream(in);
            // At most 3000 bytes are read, and text past that is never seen. On shorter files
            // readFully fails with an end-of-file exception, which is ignored, leaving the rest of
            // the buffer zero.
            byte[] buffer = new byte[3000];

            try {
                dataIn.readFully(buffer);
            } catch (Exception e) {
            }

            String s;
            // A first byte of 65, the letter 'A', selects ISO-8859-1 decoding; any other first
            // byte selects UTF-8.
            if (65 == buffer[0]) {
                s = new String(buffer, "ISO8859_1");
            } else {
                s = new String(buffer, "UTF-8");
            }

            in.close();
            System.gc();
            // The first three characters of the decoded text are skipped before the first line is
            // taken.
            int lineStart = 3;
            int k = s.indexOf(0xA, lineStart);
            for (; k != -1; k = s.indexOf(0xA, lineStart)) {
                // Each line ends at a newline, and substring stops at k - 1, so the character
                // before the newline is dropped too, which suits lines ending in a carriage
                // return: "Yes*Si" plus CR LF stores "Yes*Si". Text after the last newline is not
                // stored, and lines beyond the end of target throw an index exception.
                target[i++] = s.substring(lineStart, k - 1);
                lineStart = k + 1;
            }
        } catch (IOException e) {
            // An IOException, including one for an unsupported encoding name, is printed, and the
            // count reached so far is returned.
            e.printStackTrace();
            System.out.println(e);
            int l = i;
            return l;
        }
        return i;
    }

    // Translates English text to the current language
    public final String translate(String s) {
        // Linear scan of the first translationCount entries, each split at its first '*': the part
        // before must equal s exactly, and the part after is returned. With an entry
        // "Done*Fertig", translate("Done") returns "Fertig".
        try {
            for (int i = 0; i < translationCount; i++) {
                if (s.equals(translations[i].substring(0, translations[i].indexOf('*')))) {
                    return translations[i].substring((translations[i].indexOf('*') + 1),
                            translations[i].length());
                }
            }
            // No match returns the empty string, so a key missing from the loaded file draws as
            // nothing on screen.
            return "";
        } catch (Exception e) {
            // An entry with no '*', a null entry within translationCount, or a null s throws
            // inside the loop. The exception is printed and the empty string returned, ending the
            // scan early.
            System.out.println("watoo" + e);
        }
        return "";
    }
}
