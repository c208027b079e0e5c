/*
 * Draws each menu, setup, result and loading screen of a racing game onto a fixed 130x130 MIDP
 * Graphics, and translates the captions it shows. Most screens call drawHeader first. It clears
 * the screen, lays the background pattern under the header image and returns a y below the title,
 * and content then follows in rows 14 pixels apart. Scrolling lists add scrollOffset to each row
 * and clip to the band from y 26. They then reset the clip and call drawHeader last with clear
 * false, so the header covers rows scrolled above the band. Captions go through translate, which
 * searches the "key*text" entries in translations; loadStrings fills that array from files named
 * by languageCode. selectedIndex, set by the caller, picks the highlighted row on whichever screen
 * is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The draw methods read images such as headerImage, backgroundImage and the weather icons from
 * public fields that the constructor does not load, so those must be assigned before a screen that
 * uses them is drawn.
 */
public final class ScreenPainter
{
    /**
     * Fixed at 130 by the constructor, and every hard-coded coordinate below assumes this size.
     */
    private int screenWidth, screenHeight;
    /**
     * Its meaning depends on the screen: a pit strategy field 0 to 4, a zero-based menu row, a
     * language index, or a track index in drawBestChampion.
     */
    public int selectedIndex;
    public GameCanvas controller;
    public Image logoImage;
    public Image dbLogoImage;
    public Image splashImage;
    public Image headerImage;
    public Image sunnyIcon, cloudyIcon, drizzleIcon;
    public Image nameGridImage;
    /**
     * Added to each row's y in the scrolling lists. The scroll bar marker moves by a quarter or a
     * half of it in the opposite direction, so a negative value lifts the rows and lowers the
     * marker.
     */
    public int scrollOffset = 0;

    public String[]
        helpLines, aboutLines;

    /**
     * Part of the file name that loadStrings opens, "/label.<code>.txt", so it must be set before
     * loadStrings runs; a null value would become the text "null" in the name.
     */
    public String languageCode; // language suffix of the string files
    /**
     * loadLanguages fills it. drawLanguageMenu shows the text before the first comma of each
     * entry, so every entry needs a comma.
     */
    public String[] languageNames; // array of language names
    /**
     * Starts at 1 and is set by loadLanguages to the number of names read; drawLanguageMenu draws
     * this many rows.
     */
    public byte languageCount = 1;
    /**
     * Each entry has the form "key*text". loadStrings can write at most 400 entries here before an
     * index error.
     */
    public String[] translations = new String[400];
    /**
     * translate scans only entries 0 to translationCount - 1, so entries past this count are never
     * matched.
     */
    public int translationCount;
    /**
     * When true, drawKeySetup adds a prompt under the selected row.
     */
    public boolean waitingForKey = false;

    /**
     * MIDP constants 0, 0 and 8 mean system face, plain style and small size.
     */
    public final Font smallFont = Font.getFont(0, 0, 8);
    
    /**
     * drawLapSelect increments it once per call and tests bit 3 to blink the lap value.
     */
    public static int blinkCounter;

	/**
	 * Needle length of 15 pixels, kept in fixed point so it can be multiplied by FixedMath
	 * sin and cos.
	 */
	public static final long frontNeedleLength = FixedMath.fromWhole(15);

    /**
     * Only element 0 is drawn in this class.
     */
    public Image[] frontWingImages = new Image[5];

    /**
     * Pairs of x and y. drawFrontWing draws with anchor 3 (HCENTER | VCENTER), so each pair is the
     * centre of an image, and only row 0 is used here.
     */
    public static int[][] frontWingPositions =
    {
        { 64, 84 },
        { 68, 98 },
        { 65, 96 },
        { 67, 92 },
        { 70, 95 }
    };

	/**
	 * Same length as the front needle, so both wing screens draw identical needles for equal
	 * angles.
	 */
	public static final long rearNeedleLength = FixedMath.fromWhole(15);
    public Image[] rearWingImages = new Image[5];

    /**
     * Row 0 matches frontWingPositions row 0, so both wing screens place their image at the same
     * centre.
     */
    public static int[][] rearWingPositions =
    {
        { 64, 84 },
        { 14, 67 },
        { 14, 67 },
        { 14, 67 },
        { 14, 67 }
    };

    public Image backgroundImage; // to fill screen background
    public Image pitStopImage; // image showing pit stop graphic
    /**
     * drawCursor keeps it in 0 to 3. Its low bit selects which arrow frame is shown.
     */
    public int arrowFrame = 0; // animation counter of the selection arrow

    /**
     * The menu animation state that drawMenuTransition reads: the x of the incoming menu, the
     * slide offset of the leaving one and its selected row.
     */
    public static int enteringMenuX, listX, listSelected;
    /**
     * A strip of arrow frames, 7 pixels wide each. drawCursor clips it to one frame, and
     * drawMenuTransition draws it whole.
     */
    public static Image selectionArrowImage;

	/********************** ScreenPainter ***********************************************/

    public ScreenPainter (GameCanvas screen)
    {
        // The canvas gives access to game state (controller.game), the load progress counters and
        // the key names used by several screens.
        controller = screen;
        // Hard-coded rather than read from the canvas, so layouts stay the same on any screen
        // size.
        screenWidth  = 130;
        screenHeight = 130;

        // loadLanguages catches only IOException itself. A missing file (a null stream) or a ninth
        // name throws a runtime exception that ends up here, leaving the names read so far.
        try
        {
        	// Allocated before loadLanguages because that method writes into it; at most 8 names
        	// fit.
        	languageNames = new String[8];
			loadLanguages();
        }
        catch (Exception e)
        {
            System.out.println("got" + e);
        }

        try
        {
            // On failure logoImage stays null and construction continues.
            logoImage = Image.createImage("/logo.png");
        }
        catch (Exception e)
        {
            System.out.println("error in startScreens" + e);
        }

        try {
            // Optional logo. Null records its absence, so drawLoadingBar falls back to logoImage.
            dbLogoImage = Image.createImage("/dblogo.png");
        }
        catch (Exception e) {
            dbLogoImage = null;
        }
    }

	/********************** drawHeader **********************************/

    public final int drawHeader (Graphics g, String title, boolean clear)
    {
        // With clear false only the header image and title are drawn, which lets list screens
        // paint the header last over rows scrolled above their band.
        if (clear)
        {
/*
**    Draw a solid blue background, then draw the background pattern 
**    under the title bar.
*/
            g.setColor(0, 0, 48);
            // Dark blue fills the whole screen first, so any area the pattern image does not cover
            // stays solid.
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The pattern starts at the header's bottom edge, so it never shows through the
            // header.
            g.drawImage(backgroundImage, 0, headerImage.getHeight (), 
            			Graphics.LEFT | Graphics.TOP);
        }

        // draw background for header
        g.drawImage(headerImage, screenWidth / 2, 0,
        			Graphics.HCENTER | Graphics.TOP);

        // The title is placed 1 pixel below the header image, and the returned value is derived
        // from this same height.
        int l = headerImage.getHeight ();

        // The white colour set here stays in effect after the call, and some callers draw their
        // own text in it.
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        // translate returns an empty string for an unknown key, so a title missing from the string
        // files shows blank.
        g.drawString(translate(title), screenWidth >> 1, l + 1,
        			 Graphics.HCENTER | Graphics.TOP);

        // The first content y. For example, a 20-pixel header puts the title at y 21 and returns
        // 34.
        return l + 14;
    }

	/********************** drawWeather **********************************/

    public final void drawWeather (Graphics g, boolean b)
    {
        // Content starts 7 pixels below the position drawHeader returns.
        int minY = drawHeader (g, "Weather", true) + 7;
        // The track image and the name below use the same trackNo, and the 28-pixel step that
        // follows assumes the image fits within it.
        g.drawImage(controller.game.trackImages[controller.game.trackNo], screenWidth / 2,
        			minY, Graphics.HCENTER | Graphics.TOP);
            
        g.setFont(controller.game.smallFont);
        minY += 28;
        g.setColor(255, 255, 255);
        String[] trackNames = controller.game.trackNames;
        int selectedTrack = controller.game.trackNo;
        g.drawString(translate(trackNames[selectedTrack]),
        			 screenWidth >> 1, minY,
        			 Graphics.HCENTER | Graphics.TOP);
        
        minY += 14;

        // The icon is chosen by exact English text. Any other weather value draws no icon, but its
        // name is still printed below.
        String s = controller.game.weather;

        if (s.equals("Sunny"))
            g.drawImage(sunnyIcon, screenWidth / 2, minY,
                        Graphics.HCENTER | Graphics.TOP);

        else if (s.equals("Cloudy"))
            g.drawImage(cloudyIcon, screenWidth / 2, minY,
                        Graphics.HCENTER | Graphics.TOP);

        else if (s.equals("Drizzle"))
            g.drawImage(drizzleIcon, screenWidth / 2, minY,
                        Graphics.HCENTER | Graphics.TOP);

        // The weather name sits 28 pixels below the icon row, in yellow.
        minY += 28;
        g.setColor(255, 255, 0);
        
        // When b is true the name is framed by arrows to show it can be changed, and the method
        // returns without the "Press Joystick" hint.
        if (b)
        {
            g.drawString("< "+translate(controller.game.weather)+" >", screenWidth >> 1, minY, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        g.drawString(translate(controller.game.weather), screenWidth >> 1, minY, 
        			 Graphics.HCENTER | Graphics.TOP);
            
        g.setColor(255, 255, 255);
        // Small system font for the hint, the same settings as smallFont.
        g.setFont(Font.getFont(0, 0, 8));
        g.drawString(translate("Press Joystick"), screenWidth / 2, screenHeight - 1,
        			 Graphics.HCENTER | Graphics.BOTTOM);
    }

	/********************** drawQualifying **********************************/

    public final void drawQualifying (Graphics g)
    {
        // The returned y is ignored, and all text here sits at fixed offsets from the screen
        // centre in the white that drawHeader left set.
        drawHeader (g, "Qualifying Round", true);

        // first qualifying round not run yet
        if (controller.game.mode == 40
            && (controller.game.subMode == 0 || controller.game.subMode == 30)
            && controller.game.qualRound == 0)
        {
            // Reached only with mode 40, subMode 0 or 30 and qualRound 0. Every other state falls
            // through to the round-one time and the round-two prompt.
            g.drawString(translate("Get Ready"), screenWidth / 2, screenHeight / 2,
				Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(translate("for Qualifying!"), screenWidth / 2, screenHeight / 2 + 20,
				Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(0, 0, 8));
            g.drawString(translate("Press Joystick"), screenWidth / 2, screenHeight - 1,
            	Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }

        // The first entry of timeSamples is formatted by RaceController.formatTime and appended to
        // the translated caption.
        g.drawString(translate("Round 1 Timings:") + RaceController.formatTime(PlayerCar.timeSamples[0]),
        			 screenWidth / 2, screenHeight / 2 - 20,
        			 Graphics.HCENTER | Graphics.BOTTOM);
            
        g.drawString(translate("Get Ready"), screenWidth / 2, screenHeight / 2,
        			Graphics.HCENTER | Graphics.BOTTOM);

        g.drawString(translate("for Round 2!"), screenWidth / 2, screenHeight / 2 + 20,
        			 Graphics.HCENTER | Graphics.BOTTOM);

        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(0, 0, 8));
        g.drawString(translate("Press Joystick"), screenWidth / 2, screenHeight - 1,
        			 Graphics.HCENTER | Graphics.BOTTOM);
    }

	/********************** drawPitStrategy **********************************/

    public final void drawPitStrategy (Graphics g)
    {
        // selectedIndex picks the one field drawn in red with angle brackets. The other fields of
        // cases 0 to 3 are drawn in white, and case 4 draws only "Done".
        drawHeader (g, "Pit Stop Strategy", true);

        switch (selectedIndex)
        {
            // The three lap values are always read at indexes 0, 1 and 2, whatever the stop count.
            case 0: // number of pit stops
                g.setColor(255, 0, 0);
                g.drawString(translate("Pit Stops:<") + PlayerCar.pitStopCount + ">", 5, 34, 
                				Graphics.LEFT | Graphics.TOP);
                
                g.setColor(0xffffff);
                g.drawString(translate("Laps Before Pit Stop"), screenWidth >> 1, 46, 
                				Graphics.HCENTER | Graphics.TOP);
                
                // pitStopTimes must hold at least three entries, because all three are always read.
                g.drawString(translate("First: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(0)), 75, 60,
                				Graphics.RIGHT | Graphics.TOP);
                
                g.drawString(translate("Second: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(1)), 75, 74,
                				Graphics.RIGHT | Graphics.TOP);
                
                g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)), 75, 88,
                			Graphics.RIGHT | Graphics.TOP);

                // Stops not in use are dimmed by drawing the same text again at the same spot in
                // grey: 3355443 is RGB 0x333333 and 6710886 is 0x666666. One stop dims the second
                // and third values, two stops dim only the third, and any other count leaves them
                // white.
                if (1 == PlayerCar.pitStopCount)
                {
                    g.setColor(3355443);
                    g.drawString(translate("Second: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(1)), 75, 74,
                    			 Graphics.RIGHT | Graphics.TOP);
                    
                    g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)), 75, 88,
                    			 Graphics.RIGHT | Graphics.TOP);
                }
                else if (2 == PlayerCar.pitStopCount)
                {
                    g.setColor(6710886);
                    g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)), 75, 88,
                    	Graphics.RIGHT | Graphics.TOP);
                }
                break;

            // Same layout as case 0, with the first lap value in red and brackets and the stop
            // count in white.
            case 1: // laps before the first stop
                g.setColor(255, 0, 0);
                g.drawString(translate("First:<") + ((Integer)(PlayerCar.pitStopTimes).elementAt(0)) + ">", 75, 60,
                			 Graphics.RIGHT | Graphics.TOP);

                g.setColor(0xffffff);
                g.drawString(translate("Pit Stops: ") + PlayerCar.pitStopCount, 5, 34,
                			 Graphics.LEFT | Graphics.TOP);

                g.drawString(translate("Laps Before Pit Stop"), screenWidth >> 1, 46,
                			 Graphics.HCENTER | Graphics.TOP);

                g.drawString(translate("Second: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(1)),
                			 75, 74, Graphics.RIGHT | Graphics.TOP);

                g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)),
                			 75, 88, Graphics.RIGHT | Graphics.TOP);

                // This dimming runs after the red line is drawn, so with one stop a selected
                // second or third field is drawn over in grey.
                if (1 == PlayerCar.pitStopCount)
                {
                    g.setColor(3355443);
                    g.drawString(translate("Second: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(1)), 75, 74,
                    			 Graphics.RIGHT | Graphics.TOP);

                    g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)), 75, 88,
                    			 Graphics.RIGHT | Graphics.TOP);
                }
                else if (2 == PlayerCar.pitStopCount)
                {
                    g.setColor(6710886);
                    g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)), 75, 88,
                    			 Graphics.RIGHT | Graphics.TOP);
                }
                break;

            // The second lap value is the selected field. The dimming below can cover it when only
            // one stop is set.
            case 2: // laps before the second stop
                g.setColor(255, 0, 0);
                g.drawString(translate("Second:<") + ((Integer)(PlayerCar.pitStopTimes).elementAt(1)) + ">", 75, 74,
                			 Graphics.RIGHT | Graphics.TOP);

                g.setColor(0xffffff);
                g.drawString(translate("Pit Stops: ") + PlayerCar.pitStopCount, 5, 34, 
                			 Graphics.LEFT | Graphics.TOP);

                g.drawString(translate("Laps Before Pit Stop"), screenWidth >> 1, 46, 
                 			 Graphics.HCENTER | Graphics.TOP);

                g.drawString(translate("First: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(0)),
                			 75, 60, Graphics.RIGHT | Graphics.TOP);

                g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)),
                			 75, 88, Graphics.RIGHT | Graphics.TOP);

                if (1 == PlayerCar.pitStopCount)
                {
                    g.setColor(3355443);
                    g.drawString(translate("Second: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(1)), 75, 74,
                    			 Graphics.RIGHT | Graphics.TOP);

                    g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)), 75, 88,
                    			 Graphics.RIGHT | Graphics.TOP);
                }
                else if (2 == PlayerCar.pitStopCount)
                {
                    g.setColor(6710886);
                    g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)), 75, 88,
                    			Graphics.RIGHT | Graphics.TOP);
                }
                break;

            // The third lap value is the selected field. With one or two stops the grey redraw
            // below covers it.
            case 3: // laps before the third stop
                g.setColor(255, 0, 0);
                g.drawString(translate("Third:<") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)) + ">", 75, 88, 
                			Graphics.RIGHT | Graphics.TOP);

                g.setColor(0xffffff);
                g.drawString(translate("Pit Stops: ") + PlayerCar.pitStopCount, 5, 34, 
                				Graphics.LEFT | Graphics.TOP);

                g.drawString(translate("Laps Before Pit Stop"), screenWidth >> 1, 46,
                				Graphics.HCENTER | Graphics.TOP);

                g.drawString(translate("First: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(0)), 75, 60,
                			 Graphics.RIGHT | Graphics.TOP);

                g.drawString(translate("Second: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(1)), 75, 74,
                			 Graphics.RIGHT | Graphics.TOP);

                if (1 == PlayerCar.pitStopCount)
                {
                    g.setColor(3355443);
                    g.drawString(translate("Second: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(1)), 75, 74,
                    			Graphics.RIGHT | Graphics.TOP);

                    g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)), 75, 88,
                    			 Graphics.RIGHT | Graphics.TOP);
                }
                else if (2 == PlayerCar.pitStopCount)
                {
                    g.setColor(6710886);
                    g.drawString(translate("Third: ") + ((Integer)(PlayerCar.pitStopTimes).elementAt(2)), 75, 88,
                    			 Graphics.RIGHT | Graphics.TOP);
                }
                break;

            // Only the "Done" label is drawn. The stop count and the lap values are left off the
            // screen.
            case 4:// done
                g.setColor(255, 0, 0);

                g.drawString(translate("Done"), 25, 100,
                			 Graphics.LEFT | Graphics.TOP);
                break;
        }

        // The hint is top-anchored at y 115 here, while most other screens bottom-anchor it at the
        // screen's last row.
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(0, 0, 8));
        g.drawString(translate("Press Joystick"), screenWidth / 2, 115, Graphics.HCENTER | Graphics.TOP);
    }

	/********************** drawLapSelect **********************************/

    public final void drawLapSelect (Graphics g)
    {
        // Rows start 14 pixels below drawHeader's return and step by 14.
        int l = drawHeader (g, "Number of Laps", true) + 14;

        g.drawString(translate("Select the laps"), screenWidth >> 1, l,
        			 Graphics.HCENTER | Graphics.TOP);

        l += 14;

        g.drawString(translate("for championship"), screenWidth >> 1, l,
        			 Graphics.HCENTER | Graphics.TOP);

        l += 14;

        // The brackets leave a gap, and the value is drawn into it 16 pixels right of centre.
        g.drawString(translate("Laps: <   >"), screenWidth >> 1, l,
        			 Graphics.HCENTER | Graphics.TOP);

        // Bit 3 of the counter flips every 8 calls. Calls 0 to 7 draw white and calls 8 to 15
        // light grey, repeating every 16 calls.
        if ((blinkCounter++ & 8) >> 3 == 0)
            g.setColor(0xffffff);
        else
            g.setColor(0xaaaaaa);
        // RaceController.positions is the number shown as the lap count.
        g.drawString(String.valueOf(RaceController.positions), (screenWidth >> 1) + 16, l,
			Graphics.HCENTER | Graphics.TOP);

        l += 14;
        g.setColor(0xffffff);
        g.setFont(smallFont);
        g.drawString(translate("Select > 6 laps to"), screenWidth >> 1, l,
					Graphics.HCENTER | Graphics.TOP);
        l += 14;
        g.drawString(translate("add pit strategy"), screenWidth >> 1, l,
					Graphics.HCENTER | Graphics.TOP);

        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(0, 0, 8));
        g.drawString(translate("Press Joystick"), screenWidth / 2, 115, 
						Graphics.HCENTER | Graphics.TOP);
    }

	/********************** drawFrontWing **********************************/

    public final void drawFrontWing (Graphics g)
    {
        // drawImage anchor 3 centres the wing image on frontWingPositions[0], (64, 84).
        drawHeader (g, "Front Wing Angle", true);
        g.drawImage(frontWingImages[0], frontWingPositions[0][0],
                    frontWingPositions[0][1], 3);
        g.setColor(0xffffff);
        // Stroke style 0 is Graphics.SOLID. Dotted lines would break up the short needle.
        g.setStrokeStyle(0);
        // A needle of length frontNeedleLength (15) from the pivot at (42,68). It is drawn again from
        // x 43 to make it two pixels wide.
        g.drawLine(42, 68, 
                   42 - (int)FixedMath.toWhole(FixedMath.mul(frontNeedleLength, FixedMath.cos(PlayerCar.frontWingAngle))), 
                   68 - (int)FixedMath.toWhole(FixedMath.mul(frontNeedleLength, FixedMath.sin(PlayerCar.frontWingAngle))));

        g.drawLine(43, 68, 
                   43 - (int)FixedMath.toWhole(FixedMath.mul(frontNeedleLength, FixedMath.cos(PlayerCar.frontWingAngle))), 
                   68 - (int)FixedMath.toWhole(FixedMath.mul(frontNeedleLength, FixedMath.sin(PlayerCar.frontWingAngle))));

        // A fixed needle for angle zero, which with cosine 1 and sine 0 ends at (27, 68). It gives
        // a level mark to compare with the live needle.
        g.drawLine(42, 68, 
                   42 - (int)FixedMath.toWhole(FixedMath.mul(frontNeedleLength, FixedMath.cos(0))), 
                   68 - (int)FixedMath.toWhole(FixedMath.mul(frontNeedleLength, FixedMath.sin(0))));

        g.drawString(translate("Wing Angle"), screenWidth >> 1, 40,
					Graphics.HCENTER | Graphics.TOP);

        // The angle is converted to degrees, rounded to no decimals and formatted, then cut to its
        // first two characters. So the formatted text must have at least two characters, and a
        // third digit is not shown.
        g.drawString(FixedMath.format(FixedMath.round(RaceController.toDegrees(PlayerCar.frontWingAngle), 0)).substring(0, 2), 42, 70,
            			 Graphics.LEFT | Graphics.TOP);

        // The hint is light grey here instead of the white used on most screens.
        g.setColor(200, 200, 200);
        g.setFont(Font.getFont(0, 0, 8));
        g.drawString(translate("Press Joystick"), screenWidth / 2, 115,
					Graphics.HCENTER | Graphics.TOP);
    }

	/********************** drawRearWing **********************************/

    public final void drawRearWing (Graphics g)
    {
        // Same drawing as drawFrontWing, using rearWingAngle, rearNeedleLength and
        // rearWingImages[0] at rearWingPositions[0].
        drawHeader (g, "Rear Wing Angle", true);
        g.drawImage(rearWingImages[0], rearWingPositions[0][0],
                    rearWingPositions[0][1], 3);
        g.setColor(0xffffff);
        g.setStrokeStyle(0);
        g.drawLine(42, 68, 
                   42 - (int)FixedMath.toWhole(FixedMath.mul(rearNeedleLength, FixedMath.cos(PlayerCar.rearWingAngle))), 
                   68 - (int)FixedMath.toWhole(FixedMath.mul(rearNeedleLength, FixedMath.sin(PlayerCar.rearWingAngle))));

        g.drawLine(43, 68, 
                   43 - (int)FixedMath.toWhole(FixedMath.mul(rearNeedleLength, FixedMath.cos(PlayerCar.rearWingAngle))), 
                   68 - (int)FixedMath.toWhole(FixedMath.mul(rearNeedleLength, FixedMath.sin(PlayerCar.rearWingAngle))));

        g.drawLine(42, 68, 
                   42 - (int)FixedMath.toWhole(FixedMath.mul(rearNeedleLength, FixedMath.cos(0))), 
                   68 - (int)FixedMath.toWhole(FixedMath.mul(rearNeedleLength, FixedMath.sin(0))));

        g.drawString(translate("Wing Angle"), screenWidth >> 1, 40,
					 Graphics.HCENTER | Graphics.TOP);

        // Same two-character cut as the front wing readout.
        g.drawString(FixedMath.format(FixedMath.round(RaceController.toDegrees(PlayerCar.rearWingAngle), 0)).substring(0, 2), 42, 70,
					 Graphics.LEFT | Graphics.TOP);

        g.setColor(200, 200, 200);
        g.setFont(Font.getFont(0, 0, 8));
        g.drawString(translate("Press Joystick"), screenWidth / 2, 115,
					 Graphics.HCENTER | Graphics.TOP);
    }
	
	/********************** drawPitStop **********************************/

    public final void drawPitStop (Graphics g)
    {
        drawHeader (g, "Pit Stop", true);
        // The pit stop graphic is centred on the screen.
        g.drawImage(pitStopImage, screenWidth >> 1, screenHeight / 2, 
					 Graphics.VCENTER | Graphics.HCENTER);
        // MIDP 64, 0, 0 means proportional face, plain style and medium size.
        g.setFont(Font.getFont(64, 0, 0));

        // The elapsed time is the current milliseconds minus pitStopEnd and lastPauseTime. For
        // example, 12000 - 9000 - 500 gives 2500. The y is the average of 55 and the background
        // height, so a 100-pixel background puts the text at 77.
        g.drawString(translate("Time Taken: ")+ RaceController.formatTime(System.currentTimeMillis() - PlayerCar.pitStopEnd
                                    - controller.game.lastPauseTime), 8, 
                                    (55 + backgroundImage.getHeight()) >> 1,
									Graphics.LEFT | Graphics.TOP);

		}

	/********************** drawQualifyingResults **********************************/

    public final void drawQualifyingResults (Graphics g)
    {
/*
**    Draw a solid blue background, then draw the background pattern 
**    under the title bar.
*/
		
        g.setColor(0, 0, 48);
        // The clearing is done inline rather than through drawHeader, because the header must be
        // drawn after the list.
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, headerImage.getHeight (),
			Graphics.LEFT | Graphics.TOP);

        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0xfffde8);

        // minY and maxY are passed as the y and height of the clip, so rows show only from y 26 to
        // 110.
        int minY = 26, maxY = 84;
			
        // The clip keeps rows that scroll up or down out of the frame from being drawn over the
        // header or the hint.
        g.setClip(0, minY, screenWidth, maxY);
        g.clipRect(0, minY, screenWidth, maxY);

        // Row i is drawn at 28 + scrollOffset + 14 * i. With scrollOffset -28, row 2 appears at
        // the top of the band, at y 28.
        for (int i = 0; i < controller.game.race.racers.length; i++)
        {
            // On this screen playerPlace is compared directly with the zero-based row index.
            if (PlayerCar.playerPlace == i)
            {
                g.setColor(0xffffff);
                // The player's row shows the entered name instead of racers[i].name, but the time
                // still comes from racers[i].
                g.drawString(i + 1 + ". "+ NameEntry.name, 5, 28 + scrollOffset + 14 * i,
							 Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.setColor(0xfffd00);
                g.drawString(i + 1 + ". "+ controller.game.race.racers[i].name, 5,
							 28 + scrollOffset + 14 * i, Graphics.LEFT | Graphics.TOP);
            }

            // Times are right-aligned at x 110, which leaves room for the scroll bar at x 128.
            g.drawString(RaceController.formatTime(controller.game.race.racers[i].totalTime), 110,
						 28 + scrollOffset + 14 * i, Graphics.RIGHT | Graphics.TOP);
        }

        // scroll bar
        g.setColor(0xd9d9d9);
        // The bar track is 140 pixels tall from y 46, longer than the clip band, so the clip cuts
        // it at y 110.
        g.fillRect(screenWidth - 2, 46, 2, 140);
        g.setColor(255, 0, 0);
        // The marker follows a quarter of the offset, with integer division truncating toward
        // zero. For example, scrollOffset -56 puts it at 60.
        g.fillRect(screenWidth - 2, 46 - scrollOffset / 4, 2, 8);
        // The clip is reset so the hint, the frame and the header are not cut off by the list
        // band.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1,
			screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0x797979);
        // The rounded frame is drawn after the rows so list text cannot paint over it.
        g.drawRoundRect(0 + 2, 26, screenWidth - 4, 86, 10, 10);
        // Drawn last with clear false, so the header covers any row scrolled above y 26.
        drawHeader (g, "Qualifying Results", false);
    }

	/********************** drawRaceResults **********************************/

    public final void drawRaceResults (Graphics g)
    {
/*
**    Draw a solid blue background, then draw the background pattern 
**    under the title bar.
*/
		
        g.setColor(0, 0, 48);
        // The same list layout as drawQualifyingResults, with a status column in place of the
        // plain time.
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, headerImage.getHeight (),
					 Graphics.LEFT | Graphics.TOP);

        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0xfffde8);

        int minY = 26, maxY = 84;

        // Rows are clipped to y 26 to 110, as in the other list screens.
        g.setClip(0, minY, screenWidth, maxY);
        g.clipRect(0, minY, screenWidth, maxY);
                
        // One row per element of racers.
        for (int i = 0; i < controller.game.race.racers.length; i++)
        {
            // On this screen playerPlace is taken as one-based, so position 1 highlights row 0.
            if (PlayerCar.playerPlace - 1 == i)
            {
                g.setColor(0xffffff);
                g.drawString(i + 1 + ". "+ NameEntry.name, 5, 28 + scrollOffset + 14 * i,
							 Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.setColor(0xfffd00);
                g.drawString(i + 1 + ". "+ controller.game.race.racers[i].name, 5,
							 28 + scrollOffset + 14 * i, Graphics.LEFT | Graphics.TOP);
            }

            // The time column shows CRASHED, the laps still missing, or the finish time. For
            // example, laps 5 and lap 3 give "+2 Lap(s)".
            if (controller.game.race.racers[i].retired)
                g.drawString(translate("CRASHED"), 110, 28 + scrollOffset + 14 * i,
							 Graphics.RIGHT | Graphics.TOP);

            else if (controller.game.race.racers[i].lap < RaceController.laps)
                g.drawString("+"+(RaceController.laps -
					controller.game.race.racers[i].lap)+" Lap(s)", 110,
					28 + scrollOffset + 14 * i, Graphics.RIGHT | Graphics.TOP);
                        
            else
                g.drawString(RaceController.formatTime(controller.game.race.racers[i].totalTime), 110,
					28 + scrollOffset + 14 * i, Graphics.RIGHT | Graphics.TOP);
        }

        // scroll bar
        g.setColor(0xd9d9d9);
        // The scroll bar matches drawQualifyingResults, with the marker moving by a quarter of
        // scrollOffset.
        g.fillRect(screenWidth - 2, 46, 2, 140);
        g.setColor(255, 0, 0);
        g.fillRect(screenWidth - 2, 46 - scrollOffset / 4, 2, 8);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1,
			screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0x797979);
        g.drawRoundRect(0 + 2, 26, screenWidth - 4, 86, 10, 10);
        // The header is repainted last over rows scrolled above the band.
        drawHeader (g, "Race", false);        
    }

	/********************** drawRaceStandings **********************************/

    public final void drawRaceStandings (Graphics g)
    {
/*
**    Draw a solid blue background, then draw the background pattern 
**    under the title bar.
*/
		
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, headerImage.getHeight (),
					 Graphics.LEFT | Graphics.TOP);

        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0xfffde8);

        int minY = 26, maxY = 84;

        g.setClip(0, minY, screenWidth, maxY);
        g.clipRect(0, minY, screenWidth, maxY);
                
        // One row for each opponent plus the player. racers and scoreTable must both hold at least
        // carCount + 1 entries.
        for (int i = 0; i < RaceScene.carCount + 1; i++)
        {
            // playerPlace is one-based here, as in drawRaceResults.
            if (PlayerCar.playerPlace - 1 == i)
            {
                g.setColor(0xffffff);
                g.drawString(i + 1 + ". "+ NameEntry.name, 5, 28 + scrollOffset + 14 * i,
							 Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.setColor(0xfffd00);
                g.drawString(i + 1 + ". "+ controller.game.race.racers[i].name, 5,
							 28 + scrollOffset + 14 * i, Graphics.LEFT | Graphics.TOP);
            }

            // The status column moves left to x 105 to make room for points at x 115.
            if (controller.game.race.racers[i].retired)
                g.drawString(translate("CRASHED"), 105, 28 + scrollOffset + 14 * i,
							 Graphics.RIGHT | Graphics.TOP);

            else if (controller.game.race.racers[i].lap < RaceController.laps)
                g.drawString("+"+(RaceController.laps -
					controller.game.race.racers[i].lap)+" Lap(s)", 105,
					28 + scrollOffset + 14 * i, Graphics.RIGHT | Graphics.TOP);
                        
            else
                g.drawString(RaceController.formatTime(controller.game.race.racers[i].totalTime), 105,
					28 + scrollOffset + 14 * i, Graphics.RIGHT | Graphics.TOP);

            // points for this position
            g.drawString(RaceScene.scoreTable[i] + "", 115, 28 + scrollOffset + 14 * i,
						 Graphics.LEFT | Graphics.TOP);
        }

        // scroll bar
        g.setColor(0xd9d9d9);
        // The scroll bar and closing steps are the same as on the other list screens.
        g.fillRect(screenWidth - 2, 46, 2, 140);
        g.setColor(255, 0, 0);
        g.fillRect(screenWidth - 2, 46 - scrollOffset / 4, 2, 8);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1,
			screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0x797979);
        g.drawRoundRect(0 + 2, 26, screenWidth - 4, 86, 10, 10);
        drawHeader (g, "Race", false);        
    }

	/********************** drawChampionshipStandings **********************************/

    public final void drawChampionshipStandings (Graphics g)
    {
/*
**    Draw a solid blue background, then draw the background pattern 
**    under the title bar.
*/
		
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, headerImage.getHeight (),
					 Graphics.LEFT | Graphics.TOP);

        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0xfffde8);

        int minY = 26, maxY = 84;

        g.setClip(0, minY, screenWidth, maxY);
        g.clipRect(0, minY, screenWidth, maxY);
        // carNames and carScores list the opponents in rank order without the player.
        // opponent advances only on rows that are not the player's. With qualRound 1: row 0 shows
        // opponent 0, row 1 the player, row 2 opponent 1.
        int opponent = 0;
        for (int i = 0; i < RaceScene.carCount + 1; i++) 
        {
            // On this screen qualRound is used as the player's row, and the player's points come
            // from game.score rather than a table.
            if (controller.game.qualRound == i)
            {
                g.setColor(0xffffff);
                g.drawString(i + 1 + ". "+ NameEntry.name, 5+5, 28 + scrollOffset + 14 * i,
							 Graphics.LEFT | Graphics.TOP);
                // The player's score is right-aligned at x 110, the same column as the opponents'
                // scores.
                g.drawString(controller.game.score+"", 110, 28 + scrollOffset + 14 * i,
							 Graphics.RIGHT | Graphics.TOP);
             }
            else
            {
                g.setColor(0xfffd00);
                // carNames and carScores are indexed by opponent, not by i, so they need carCount
                // entries.
                g.drawString(i + 1 + ". "+ RaceScene.carNames[opponent], 5+5, 28 + scrollOffset + 14 * i,
							 Graphics.LEFT | Graphics.TOP);
                g.drawString(RaceScene.carScores[opponent]+"", 110, 28 + scrollOffset + 14 * i,
							 Graphics.RIGHT | Graphics.TOP);
                opponent = opponent + 1;
           }

         }

        // scroll bar
        g.setColor(0xd9d9d9);
        g.fillRect(screenWidth - 2, 46, 2, 140);
        g.setColor(255, 0, 0);
        // This marker moves by half of scrollOffset, twice the rate used on the race screens.
        g.fillRect(screenWidth - 2, 46 - scrollOffset / 2, 2, 8);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1,
			screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0x797979);
        g.drawRoundRect(0 + 2, 26, screenWidth - 4, 86, 10, 10);
        // A trackNo below 5 gives the running title; any higher index gives the final one.
        drawHeader (g, controller.game.trackNo < 5 ? "Championship" : "Final Rankings", false);        
    }

	/********************** drawChampionshipRecords **********************************/

    public final void drawChampionshipRecords (Graphics g)
    {
/*
**    Draw a solid blue background, then draw the background pattern 
**    under the title bar.
*/
		
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, headerImage.getHeight (),
					 Graphics.LEFT | Graphics.TOP);

        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0xfffde8);
        // The cream colour set here is replaced by yellow on the next line before any text is
        // drawn.
        int minY = 26, maxY = 84;
        g.setColor(0xfffd00);
        g.setClip(0, minY, screenWidth, maxY);
        g.clipRect(0, minY, screenWidth, maxY);

        // Ten record slots are read from SaveGameStoreHolder.
        for (int i = 0; i < 10 ; i++)
        {
            String name = SaveGameStoreHolder.getName(i);

            // A slot named "XXX" is skipped, but rows still use i for their y, so an empty slot
            // leaves a gap. For example, an empty slot 2 leaves y 56 + scrollOffset blank.
            if (name.equals("XXX"))
                continue;

            int score = SaveGameStoreHolder.getScore(i);
                        
            g.drawString((i + 1) + ". " + name , 5, 28 + scrollOffset + 14 * i, Graphics.LEFT | Graphics.TOP);
            // The score is right-aligned 20 pixels from the right edge, at x 110.
            g.drawString("" + score, screenWidth - 20, 28 + scrollOffset + 14 * i, Graphics.RIGHT | Graphics.TOP);
        }

        // scroll bar
        g.setColor(0xd9d9d9);
        g.fillRect(screenWidth - 2, 46, 2, 140);
        g.setColor(255, 0, 0);
        // The marker moves by half of the offset, as on the championship screen.
        g.fillRect(screenWidth - 2, 46 - scrollOffset / 2, 2, 8);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1,
			screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0x797979);
        g.drawRoundRect(0 + 2, 26, screenWidth - 4, 86, 10, 10);
        // The header is drawn last, after the clip is reset.
        drawHeader (g, "Champ. Records", false);
    }

	/********************** drawBestChampion **********************************/

    public final void drawBestChampion (Graphics g, boolean b)
    {
        // l starts at the header height and marks where the content below the header begins.
        int l = headerImage.getHeight ();
            
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(backgroundImage, 0, l, 20);

        // With b true, yellow arrows at y 115 show that the track can be changed.
        if (b)
        {
            g.setColor(255, 255, 0);
            g.setFont(controller.game.smallFont);
            g.drawString("<      >", screenWidth / 2, 115, Graphics.HCENTER | Graphics.TOP);
        }

        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(0, 0, 8));

        // Anchor 3 centres the header image on half its own height, which puts its top at y 0.
        g.drawImage(headerImage, screenWidth >> 1, headerImage.getHeight () / 2, 3);
        // selectedIndex is a track index here, so it must be valid for trackNames, trackImages and
        // the lap record store.
        g.drawString(translate(controller.game.trackNames[selectedIndex]), screenWidth / 2, 15, Graphics.HCENTER | Graphics.TOP);
        l += 14;

        // The track image is drawn 14 pixels below the header.
        g.drawImage(controller.game.trackImages[selectedIndex], screenWidth / 2, l, Graphics.HCENTER | Graphics.TOP);

        // 42 pixels are reserved for the track image before the text lines.
        l += 42;
        g.drawString(translate("Best Championship"), screenWidth >> 1, l, Graphics.HCENTER | Graphics.TOP);
        l += 14;
        g.drawString(translate("Lap Record"), screenWidth >> 1, l, Graphics.HCENTER | Graphics.TOP);
        l += 14;
        g.setFont(Font.getFont(0, 0, 8));
        // Anchor 24 is TOP | RIGHT, so the record holder's name ends at the centre.
        g.drawString(SaveGameStoreHolder.getLapRecordName(selectedIndex), screenWidth >> 1, l, 24);

        // Anchor 20 (TOP | LEFT) starts the time 10 pixels right of centre, leaving a gap after
        // the name.
        g.drawString(RaceController.formatTime(SaveGameStoreHolder.getLapRecordTime(selectedIndex)), (screenWidth >> 1) + 10, l, 20);
    }

	/********************** drawCursor **********************************/

    public final void drawCursor (Graphics g, int x, int minY)
    {
        // The arrow sits 3 pixels below the row's y so it lines up with the text.
        minY += 3;
        // A 7x6 clip at the arrow position shows one frame of the strip.
        g.setClip(x, minY, 7, 6);
        g.setClip(x, minY, 7, 6);
        // selectionArrowImage is a strip of 7-pixel frames, and the 7x6 clip shows just one of them.
        // Shifting the image left by 7 on odd counts swaps between the first two frames. The clip
        // is reset to the full screen afterwards, so any earlier clip is lost.
        g.drawImage(selectionArrowImage, x - (arrowFrame % 2) * 7, minY, 20);
        // arrowFrame advances on every call, so the arrow switches frames each time it is drawn.
        arrowFrame++;
        // Masking with 3 keeps the counter in 0 to 3 without a comparison.
        arrowFrame &= 3;
        // The clip is reset to the full screen, not to whatever clip the caller had set.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
		/********************** loadLanguages **********************************/
	
public final void loadLanguages() {
		// Reads languages.txt one byte at a time, and each "~" ends a name. For example,
		// "A,x~B,y~" gives two names and languageCount 2; text after the last "~" is dropped.
		try {
			InputStream fr;
			// A missing resource gives a null stream. The read below then throws a
			// NullPointerException, which this catch does not handle.
			fr = getClass().getResourceAsStream("/languages.txt");
			byte[] ch = new byte[1];
			int index = 0;
			String s = "";
			while (fr.read(ch) != -1) {

				// Each byte is turned into a String on its own, so only single-byte characters
				// come through unchanged.
				if (new String(ch).equals("~")) {
					// A ninth name overflows the 8-slot array, and that exception also passes this
					// catch.
					languageNames[index] = s;
					index++;
					s = "";
					// The count is updated after every name, so it stays correct if reading stops
					// early with an IOException.
					languageCount=(byte)index;
				}
				else
					s += new String(ch);
			}
			fr.close();

		} catch (IOException e) {
			// The error is only printed, and the names read so far are kept.
			e.printStackTrace();
			System.out.println("hererer"+e);
		}
	}

	/********************** drawLoadingTrack **********************************/

    public final void drawLoadingTrack (Graphics g, int track)
    {
        // The loading screen clears to black instead of the blue header layout.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(207, 12, 0);
        // A red frame 116 by 58 pixels, starting at (7, 36).
        g.drawRoundRect(0 + 7, 0 + 36, screenWidth - 14, 
			(screenHeight) - 72, 15, 15);
        g.setColor(255, 255, 255);
        // The white track of the progress bar, 90 pixels wide from x 20.
        g.fillRect(20, 110, (screenWidth - 40), 10);
        g.setColor(255, 204, 51);
        g.setFont(controller.game.largeFont);
        g.drawString(translate("Loading Track"), screenWidth / 2, 60,
			Graphics.HCENTER | Graphics.TOP);
        g.setFont(controller.game.smallFont);
        String s[] = controller.game.trackNames;
        int trackIndex = controller.game.trackNo;
        // trackNames is indexed by trackNo, so the name matches the track being loaded.
        g.drawString(translate(s[trackIndex - 0]), screenWidth / 2, 60 + 19,
			Graphics.HCENTER | Graphics.TOP);
        // The width per step is truncated before it is multiplied. For example, trackLoadStepCount 4 gives
        // 90/4 = 22 per step, so the bar ends at 88, not 90. trackLoadStepCount must not be zero.
        g.fillRect(20, 110, (screenWidth - 40) / controller.trackLoadStepCount * controller.trackLoadStep, 10);
        // Leaves white set as the current colour after the call.
        g.setColor(0xffffff);
    }

	/********************** drawLoadingBar **********************************/

    public final void drawLoadingBar (Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(229, 101, 0);
        // Adding 1 to loadStepCount keeps the divisor non-zero. For example, loadStepCount 5 gives
        // 84 / 6 = 14 per step, so step 3 fills 42 pixels and step 5 reaches only 70 of 84.
        g.fillRect(20, 102, (84 / (controller.loadStepCount + 1)) * controller.loadStep, 6);
        // dbLogoImage is shown when the constructor loaded it, and logoImage is used otherwise.
        if (dbLogoImage != null)
            g.drawImage(dbLogoImage, screenWidth >> 1, 70 - 16, Graphics.HCENTER | Graphics.TOP);
        else
            g.drawImage(logoImage, screenWidth >> 1, 70 - 16, Graphics.HCENTER | Graphics.TOP);
        g.setColor(252, 255, 0);
        // Yellow and blue outlines around the bar, the blue one a pixel larger on the left and
        // top.
        g.drawRect(20, 102, 84, 6);
        g.setColor(0, 0, 255);
        g.drawRect(19, 101, 85, 7);
    }

	/********************** drawSplash **********************************/

    public final void drawSplash (Graphics g)
    {
        // A plain fill with the logo centred by VCENTER | HCENTER, and no text.
        g.setColor(66, 66, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
					Graphics.VCENTER | Graphics.HCENTER);
    }

	/********************** drawIntro **********************************/

    public final void drawIntro (Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 3 centres the splash image on the screen.
        g.drawImage(splashImage, screenWidth >> 1, screenHeight / 2, 3);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(0, 0, 8));
        // The hint is bottom-anchored 20 pixels above the screen's last row.
        g.drawString(translate("Press Joystick"), screenWidth >> 1, screenHeight - 20,
					Graphics.HCENTER | Graphics.BOTTOM);
    }

	/********************** drawMenuTransition **********************************/

    public final void drawMenuTransition (Graphics g, String[] leavingLabels, String[] enteringLabels)
    {
        // Entry 0 of each label array is the title, and items start at entry 1.
        int baseY;
            
        // The title comes from the entering menu when there is one, otherwise from the leaving
        // menu.
        if (enteringLabels != null)
            baseY = drawHeader (g, enteringLabels[0], true);
        else
            baseY = drawHeader (g, leavingLabels[0], true);
                
        int l = baseY;

        g.setFont(smallFont);
        int distance;

        // Rows start one pixel below the header's returned y, as in drawMenu.
        l++;

        for (int i = 1; i < leavingLabels.length; i++)
        {
            // Items slide right by less the farther they are from the selected one, and never
            // below 0. For example, listX 20, transitionStep 8 and an item two rows away give 20 - 16 =
            // 4.
            if ((distance = listX - Math.abs(listSelected - i + 1)
            	 * GameCanvas.transitionStep) < 0) distance = 0;

            // listSelected is zero-based while i counts from 1, so the selected item is i - 1.
            if (listSelected == i - 1)
            {
                // Anchor 10 is VCENTER | RIGHT, so the whole arrow image ends at listX, centred 5
                // pixels below the row's top.
                g.drawImage(selectionArrowImage, listX, l + 5, 10);
                g.setColor(255, 0, 0);
            }
            else
                g.setColor(255, 253, 232);
            // Items start at x 10 plus their slide distance, so a distance of 0 lines up with
            // drawMenu's text.
            g.drawString(translate(leavingLabels[i]), 5 + 5 + distance, l,
							Graphics.LEFT | Graphics.TOP);

            l += 14;
        }

        // Both menus are drawn in the same frame, so moving enteringMenuX and listX between calls
        // animates the change.
        if (enteringLabels != null)
        {
            // The row position resets to the header, so the entering items overlay the same rows.
            l = baseY;
            g.setFont(smallFont);
            l++;
            g.setColor(255, 253, 232);

            for (int i = 1; i < enteringLabels.length; i++)
            {
                // The entering menu shares the leaving menu's row spacing, so enteringLabels[i] lines
                // up with leavingLabels[i].
                g.drawString(translate(enteringLabels[i]), enteringMenuX + 5 + 5, 
							 l, Graphics.LEFT | Graphics.TOP);
                l += 14;
            }
        }
    }

	/********************** drawMenu **********************************/

    public final void drawMenu (Graphics g, String[] labels)
    {
        // labels[0] is the title. labels[i] is item i - 1, so selectedIndex is zero-based.
        int l = drawHeader (g, labels[0], true);

        g.setFont(smallFont);

        // One pixel of space below the header.
        l++;

        for (int i = 1; i < labels.length; i++)
        {
            if (selectedIndex == i - 1)
            {
                // The arrow is drawn at x 2, left of the text at x 10, before the colour switches
                // to red for the label.
                drawCursor(g, 2, l);
                g.setColor(255, 0, 0);
            }
            else
                g.setColor(255, 253, 232);

            g.drawString(translate(labels[i]), 5 + 5, l, 
			    Graphics.LEFT | Graphics.TOP);

            l += 14;
        }
    }

	/********************** drawSoundOption **********************************/

    public final void drawSoundOption (Graphics g)
    {
        // The question sits 2 pixels below the header, and the choices start 17 pixels below it.
        int k = drawHeader (g, "Sound Option", true);

        g.setFont(smallFont);
        g.setColor(255, 253, 232);
        k += 2;
        g.drawString(translate("Enable Sounds?"), screenWidth >> 1, k, Graphics.HCENTER | Graphics.TOP);

       k += 17;
        
        // selectedIndex 0 selects Yes and 1 selects No. Any other value highlights neither choice.
        if (selectedIndex == 0)
        {
            // The cursor sits at x 35, left of the centred choice.
            drawCursor(g, 35, k);
            g.setColor(255, 0, 0);
        }
        else
            g.setColor(255, 253, 232);

        g.drawString(translate("Yes"), screenWidth >> 1, k, Graphics.HCENTER | Graphics.TOP);
        k += 14;

        if (selectedIndex == 1)
        {
            drawCursor(g, 35, k);
            g.setColor(255, 0, 0);
        }
        else
            g.setColor(255, 253, 232);

        g.drawString(translate("No"), screenWidth >> 1, k, Graphics.HCENTER | Graphics.TOP);
    }

	/********************** drawExitConfirm **********************************/

    public final void drawExitConfirm (Graphics g)
    {
        // The same layout as drawSoundOption, with a two-line question.
        int k = drawHeader (g, "Confirm Exit", true);

        g.setFont(smallFont);
        g.setColor(255, 253, 232);
        k += 2;
        g.drawString(translate("Are you really sure"), screenWidth >> 1, k, 
						Graphics.HCENTER | Graphics.TOP);
        k += 14;
        g.drawString(translate(" you want to Exit?"), screenWidth >> 1, k, 
						Graphics.HCENTER | Graphics.TOP);
        k += 17;
        
        // selectedIndex 0 marks Yes and 1 marks No.
        if (selectedIndex == 0)
        {
            drawCursor(g, 35, k);
            g.setColor(255, 0, 0);
        }
        else
            g.setColor(255, 253, 232);
                                      
        g.drawString(translate("Yes"), screenWidth >> 1, k, Graphics.HCENTER | Graphics.TOP);
        k += 14; 
                
        // The No row sits 14 pixels below Yes, with the same cursor x.
        if (selectedIndex == 1)
        {
            drawCursor(g, 35, k);
            g.setColor(255, 0, 0);
        }
        else
            g.setColor(255, 253, 232);
                                     
        g.drawString(translate("No"), screenWidth >> 1, k, Graphics.HCENTER | Graphics.TOP);
    }
		
	/********************** drawTextList **********************************/

    public final void drawTextList (Graphics g, String title, String[] labels, boolean align)
    {
/*
**    Draw a solid blue background, then draw the background pattern 
**    under the title bar.
*/
		
        g.setColor(0, 0, 48);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0,
			headerImage.getHeight (), Graphics.LEFT | Graphics.TOP);

        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0xfffde8);

        // Text is clipped to y 26 to 110, inside the frame drawn later.
        g.setClip(0, 26, screenWidth, 84);
        g.clipRect(0, 26, screenWidth, 84);

        // The first line starts 2 pixels inside the band, at y 28.
        int k = 26 + 2;
			
        // align true draws lines left-aligned at x 5 with a scroll bar. Otherwise they are centred
        // with no bar.
        if (align)
            for (int i = 0; i < labels.length; i++)
            {
                // A null entry ends the list, so a larger array can hold fewer lines.
                if (labels[i] == null)
                    break;

                g.drawString(labels[i], 5, k + scrollOffset + 14 * i,
							 Graphics.LEFT | Graphics.TOP);
            }
                
	    else             
            for (int i = 0; i < labels.length; i++)
            {
                if (labels[i] == null)
                    break;

                g.drawString(labels[i], screenWidth >> 1,
							k + scrollOffset + 14 * i,
							Graphics.HCENTER | Graphics.TOP);
            }

        if (align)
        {
            // scroll bar
            g.setColor(0xd9d9d9);
            // This scroll bar sits at x 124, further in than the x 128 used by the result screens.
            g.fillRect(screenWidth - 6, 26, 2, 140);
            g.setColor(255, 0, 0);
            // The marker starts at y 26 and moves by half of scrollOffset.
            g.fillRect(screenWidth - 6, 26 - scrollOffset / 2, 2, 8);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1,
			screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0x797979);
        g.drawRoundRect(0 + 2, 26, screenWidth - 4, 86, 10, 10);
        // The header is drawn last with clear false, covering lines scrolled above the band.
        drawHeader (g, title, false);
    }

    public final void drawLanguageMenu(Graphics g) {
		try {
	        // The returned y plus 5 is the first row.
	        int l = drawHeader (g, "Language", true);
	        l += 5;

	        g.setFont(smallFont);
	
	        // One row per loaded language, with selectedIndex as the zero-based language index.
	        for (int i = 0; i < languageCount; i++)
	        {
	            if (selectedIndex == i)
	            {
	                drawCursor(g, 0, l);
	                g.setColor(255, 0, 0);
	                // The name shown is the text before the first comma. An entry with no comma
	                // makes substring throw, and the catch below then stops the menu at that row.
	                g.drawString(languageNames[selectedIndex].substring(0, languageNames[selectedIndex].indexOf(',')), 
									5 + 5, l, Graphics.LEFT | Graphics.TOP);
	            }
	            else
	            {
	                g.setColor(255, 253, 232);
	                g.drawString(languageNames[i].substring(0, languageNames[i].indexOf(',')), 5 + 5, l, 
						        	Graphics.LEFT | Graphics.TOP);
	            }
	            l += 14;
	        }
		} catch (Exception e) {
			// The exception is only printed, so the screen keeps whatever was drawn before it.
			System.out.println("Lang Menu "+e);
		}
    }

	/********************** drawNameEntry **********************************/

    public final void drawNameEntry (Graphics g)
    {
        // The name box starts 15 pixels below the header.
        int l = drawHeader (g, "Enter Name", true);
        l += 15;

        g.setColor(255, 255, 255);
        // A white box 108 by 19 pixels, starting at x 10.
        g.fillRect(10, l, 49 + 50 + 9, 15 + 4);
        l++;
        g.setColor(0, 0, 0);
        // The entered name is drawn in black one pixel inside the box.
        g.drawString(NameEntry.name, 15, l, Graphics.LEFT | Graphics.TOP);

        l += 40;

        int i = 0;
        int j = 0;
        // With both sizes 130 this is 0, so the grid starts at the left edge, 40 pixels below the
        // name.
        i = (screenWidth - 130) >> 1;
        j = l;
        g.drawImage(nameGridImage, i, j, Graphics.LEFT | Graphics.TOP);
                
        g.setColor(255, 0, 0);
        // Grid cells are 13 by 12 pixels. For example, cursorX 2 and cursorY 1 put the box at (27,
        // j + 13).
        g.drawRect(i + (NameEntry.cursorX * 13)+1, j + (NameEntry.cursorY * 12) + 1, 13, 12);
        // A second box, one pixel larger on each side, makes a 2-pixel border. For cursorX 2 it
        // starts at x 26 and is 15 by 14 pixels.
        g.drawRect((i + (NameEntry.cursorX * 13) - 1)+1, (j + (NameEntry.cursorY * 12) - 1)+1, 
        					13 + 2, 12 + 2);
    }

	/********************** drawNoSavedGame **********************************/

    public final void drawNoSavedGame (Graphics g)
    {
        // This screen clears to black and fills a white strip behind the header, instead of
        // calling drawHeader.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, headerImage.getHeight());

        g.drawImage(headerImage, screenWidth / 2, 0, 
						Graphics.TOP | Graphics.HCENTER);
        g.setColor(121, 121, 121);
        // The rounded frame is 157 pixels wide from x 10, so on this 130-pixel screen only its
        // left and top edges show.
        g.drawRoundRect(6 + 4, 32 + 13, 147 + 6 + 4, 153, 10, 10);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(255, 253, 232);
        // The message takes two lines, 13 pixels apart.
        g.drawString(translate("Sorry! there is no Game"), 4 + 10, 45 + 8, 
						Graphics.LEFT | Graphics.TOP);
        g.drawString(translate("saved which can be resumed") + ".", 
						4 + 10, 45 + 8 + 13, Graphics.LEFT | Graphics.TOP);

        g.setColor(121, 121, 121);
        // The hint is grey and sits 4 pixels above the bottom edge.
        g.setFont(smallFont);
        g.drawString(translate("Press Joystick"), screenWidth >> 1, 
						screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }

	/********************** drawKeySetup **********************************/

    public final void drawKeySetup (Graphics g)
    {
        int i = 0;
        
        try
        {
            // The whole screen is drawn inside this try, so an exception from keyName stops the
            // drawing and is only printed.
            int k = drawHeader (g, "Key Setup", true);
            k += 5;

            g.setFont(smallFont);
                
			g.setColor(255, 253, 232);

			// Each row shows a translated action name and the current key's name, 14 pixels apart.
			g.drawString(translate("Left")+": "+controller.keyName(controller.keyLeft), 5 + 5, k + 0, Graphics.LEFT | Graphics.TOP);
			g.drawString(translate("Right")+": "+controller.keyName(controller.keyRight), 5 + 5, k +14, Graphics.LEFT | Graphics.TOP);
			g.drawString(translate("Accelerate")+": "+controller.keyName(controller.keyUp), 5 + 5, k + 28, Graphics.LEFT | Graphics.TOP);
			g.drawString(translate("Brake")+": "+controller.keyName(controller.keyDown), 5 + 5, k + 42, Graphics.LEFT | Graphics.TOP);
			g.drawString(translate("Game Options"), 5 + 5, k + 56, Graphics.LEFT | Graphics.TOP);

			
		    // The selected row is drawn again in red over its white text. Rows 0 to 3 are the keys
		    // and 4 is Game Options.
		    switch (selectedIndex)
		    {
                  case 0:
                	  g.setColor(255, 0, 0);
                	  g.drawString(translate("Left")+": "+controller.keyName(controller.keyLeft), 5 + 5, k + 0, Graphics.LEFT | Graphics.TOP);
                      // While waiting for a key, two lines at the bottom ask for the key of the
                      // selected row.
                      if (waitingForKey)
                      {
                    	  g.setColor(255, 0, 0);
                    	  g.setFont(smallFont);
                    	  g.drawString(translate("Press key"), screenWidth >> 1, screenHeight-14, Graphics.HCENTER | Graphics.BOTTOM);
                    	  g.drawString(translate("for Left Key"), screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                      }
                	  
		    	  break;
		    	  
                  case 1:
                	  g.setColor(255, 0, 0);
                	  g.drawString(translate("Right")+": "+controller.keyName(controller.keyRight), 5 + 5, k+14, Graphics.LEFT | Graphics.TOP);
                      if (waitingForKey)
                      {
                    	  g.setColor(255, 0, 0);
                    	  g.setFont(smallFont);
                    	  g.drawString(translate("Press key"), screenWidth >> 1, screenHeight-14, Graphics.HCENTER | Graphics.BOTTOM);
                    	  g.drawString(translate("for Right Key"), screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                      }
		    	  break;

                  case 2:
                	  g.setColor(255, 0, 0);
                	  g.drawString(translate("Accelerate")+": "+controller.keyName(controller.keyUp), 5 + 5, k + 28, Graphics.LEFT | Graphics.TOP);
                      if (waitingForKey)
                      {
                    	  g.setColor(255, 0, 0);
                    	  g.setFont(smallFont);
                    	  g.drawString(translate("Press key"), screenWidth >> 1, screenHeight-14, Graphics.HCENTER | Graphics.BOTTOM);
                    	  g.drawString(translate("for Accelerate"), screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                      }
		    	  break;

                  case 3:
                	  g.setColor(255, 0, 0);
                	  g.drawString(translate("Brake")+": "+controller.keyName(controller.keyDown), 5 + 5, k + 42, Graphics.LEFT | Graphics.TOP);
                      if (waitingForKey)
                      {
                    	  g.setColor(255, 0, 0);
                    	  g.setFont(smallFont);
                    	  g.drawString(translate("Press key"), screenWidth >> 1, screenHeight-14, Graphics.HCENTER | Graphics.BOTTOM);
                    	  g.drawString(translate("for Brake"), screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                      }
		    	  break;
		    	  
		    	  // On the Game Options row, waitingForKey shows a one-line message about blank
		    	  // keys instead of a key prompt.
		    	  case 4: 
                      g.setColor(255, 0, 0);
                      g.drawString(translate("Game Options"), 5 + 5, k + 56, Graphics.LEFT | Graphics.TOP);
                      if (waitingForKey)
                      {
                  	      g.setColor(255, 0, 0);
                  	      g.setFont(smallFont);
                  	      g.drawString(translate("One or More Keys Blank"), screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                      }
                  break;
                                
            }
                
        }
    	catch (Exception e)
        {
            System.out.println("in strtscr "+e+"  "+i);
        }
         
    }

    /**
     * Reads the file "/label.languageCode.txt" and stores its lines in array from index count
     * onward. It returns the new count, or the count reached before an IOException.
     */
    public final int loadStrings(String label, String[] array, int count)
    {
        int total = count;
        String strings;

        try
        {
            // Line splitting starts at character 3, so the first three characters of the file are
            // never stored.
            int crPos, last = 3;
            InputStream fin = getClass().
                getResourceAsStream("/" + label+"." + languageCode + ".txt");
            DataInputStream din = new DataInputStream(fin);

            // At most 4000 bytes are read. A shorter file makes readFully throw, and that is
            // ignored, so the rest of the buffer stays zero; anything past 4000 bytes is cut off.
            byte[] buffer = new byte[4000];

            try {din.readFully(buffer);}
            catch (Exception e) {}

            // A first byte of 65 decodes the buffer as ISO-8859-1, and anything else is decoded as
            // UTF-8.
            if (65 == buffer[0])
                strings = new String(buffer, "ISO8859_1");
            else
                strings = new String(buffer, "UTF-8");
            fin.close();
            System.gc();

            // split into lines at each line feed

            crPos = strings.indexOf('\n', 3);

            while (crPos != -1)
            {
                // The character before each line feed is dropped, so lines must end with a
                // two-character break. For example, "ab\r\n" stores "ab". Text after the last line
                // feed, including the zero padding, is not stored.
                array[total++] = strings.substring(last, crPos - 1);
                // The next line starts just after the line feed.
                last = 1 + crPos;
                crPos = strings.indexOf('\n', crPos + 1);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace ();
            System.out.println (e);
        }
        // The caller gets the index after the last stored line, ready for another file or as the
        // entry count.
        return total;
    }

    /**
     * A linear search in which each entry's key is the text before its first "*". The first exact
     * match returns the text after the "*", so "Yes*Ja" turns "Yes" into "Ja".
     */
    public final String translate(String s)
    {
        try
        {
            // Only entries below translationCount are checked, and the first exact match ends the
            // search.
            for (int i = 0; i < translationCount; i++)
                if (s.equals(translations[i].substring (0, translations[i].indexOf ('*'))))
                    return (translations[i].substring (translations[i].indexOf ('*') + 1, translations[i].length ()));
            // With no match the result is an empty string, not the original text.
            return ("");
        }
        catch (Exception e)
        {
            // An entry with no "*", a null entry or a null argument throws here. The search then
            // ends with an empty string, even if a later entry would match.
            System.out.println ("watoo" + e);
        }
        return ("");
    }
}
