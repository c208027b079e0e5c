/*
 * Runs the front end of a racing game as one screen state machine. paint draws whatever
 * screenState names, delegating to ScreenPainter for menus and RaceController for the race, and
 * advances the incremental loaders one step per frame. Key events only record which keys are down;
 * the next paint hands them to updateHeldKeys, which acts once per press because keyLatch stays at
 * 1 until the release has been processed. Screens change either through openMenu, which runs a
 * ten-frame sliding transition, or by setting screenState directly. The key-setup screen, 200,
 * skips this path and is handled inside keyPressed and keyReleased.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
  /**
   * Set to 1 once a press has been acted on and back to 0 when its release is processed;
   * updateHeldKeys and the key-setup branch of keyPressed act only while it is 0, so holding a key
   * gives one action, not one per frame.
   */
  public int keyLatch = 0;
  /**
   * Text of a saved championship; null or empty means none. Together with racePaused it decides
   * whether the main menu shows the list with Resume Game, and so which last index the up and down
   * handlers wrap at. Its form is the track number, "#", the name, "@", the score, then the
   * encoded scores.
   */
  public String savedGame = "";
  /**
   * Set when the key-setup screen stores a new binding; the matching release then ends the
   * assignment and reloads every binding from SettingsStore.
   */
  public boolean keyAssigned = false;
  /**
   * Key-setup phase: 0 while moving between rows, 2 while the next press is to be stored; 1 exists
   * only during the press that selects a row, which moves it straight on to 2.
   */
  public byte keyAssignStep = 0;
  /**
   * Read once in the constructor after full-screen mode is set; the transition speed and the
   * race-over banner position are derived from them.
   */
  public int screenWidth;
  public int screenHeight;
  /**
   * Current screen code, which paint and every key handler switch on. -1 loads images, 0 shows the
   * splash, 900 asks about sound, 1 is the intro, 2 the main menu, 75 loads a track, 10 is the
   * race and 840 the sliding transition between screens.
   */
  public int screenState = -1;
  /**
   * Index of the next loadImages step; loadStepCount must equal the number of steps there,
   * fourteen, or loading either ends early or never leaves screen -1.
   */
  public int loadStep = 0;
  public int loadStepCount = 14;
  public ScreenPainter menu;
  /**
   * Same scheme for loadTrackData, which has three steps; it is reset to 0 before each switch to
   * screen 75.
   */
  public int trackLoadStep = 0;
  public int trackLoadStepCount = 3;
  /**
   * Frames the race-over banner has been shown; past 30 the race branch of paint chooses the next
   * screen and resets it to 0.
   */
  public int raceOverTicks = 0;
  /**
   * Transition state shared with ScreenPainter: the screen entered when the slide ends, the item
   * lists sliding in and out, the frames left, and the pixels moved per frame.
   */
  public static int nextScreen;
  public static String[] nextMenuItems;
  public static String[] previousMenuItems;
  public static int transitionFrames;
  public static int transitionStep;
  
  /**
   * Row 0 is the title, so menu.selectedIndex is one less than the array index: selection 0 is New
   * Game and selection 5 is Quit, which is why the up and down handlers wrap at 5 for this list.
   */
  public final String[] mainMenuItems = 
  {
    "Main Menu",
    
    "New Game",
    
    "Help",
    
    "Championship Records",
    
    "Game Options",
    "About",
    "Quit"
  };
  
  /**
   * Same layout with Resume Game inserted as selection 1, so every later entry moves down by one
   * and the last selection becomes 6.
   */
  public final String[] mainMenuResumeItems = 
  {
    "Main Menu",
    
    "New Game",
    "Resume Game",
    "Help",
    
    "Championship Records",
    
    "Game Options",
    "About",
    "Quit"
  };
  
  /**
   * Selections 0 to 4 map to Quick Race, Practice, GP Race, Championship and the main menu in the
   * fire handler for screen 31.
   */
  public final String[] raceTypeItems = 
  {
    "Select Race Type",
    
    "Quick Race",
    "Practice",
    
    "GP Race",
    "Championship",
    "Main Menu"
  };
  /**
   * Not final because paint on screen 15 rewrites entries 1, 4 and 5 each frame with the current
   * sound, difficulty and acceleration settings; selections 0 to 5 follow the rows below the
   * title.
   */
  public String[] optionsItems = 
  {
    "Game Options",
    "Sound",
    "Language",
    
    "Key Setup",
    "Difficulty",
    "Accel",
    
    "Main Menu"
  };
  
  /**
   * Selections 0 to 2 set Easy, Medium and Hard on screen 16; the title row is not selectable.
   */
  public final String[] difficultyItems = 
  {
    "Difficulty",
    "Easy",
    "Medium",
    "Hard"
  };
  
  /**
   * Entry 3 is relabelled each frame on screen 810 with the tire type; selections 0 to 4 are rear
   * wing, front wing, tire toggle, start and main menu.
   */
  public final String[] tuningItems = 
  {
    "Tuning",
    "Rear Wing Angle",
    "Front Wing Angle",
    "Wheels",
    "Done",
    "Main Menu"
  };
  
  /**
   * Platform codes for the game actions, read in the constructor, after which fireKeyCode is
   * overwritten with -5. These are matched outside a race; in the race the configurable keyLeft to
   * keyDown take their place.
   */
  public int fireKeyCode;
  
  public int leftKeyCode;
  
  public int rightKeyCode;
  
  public int upKeyCode;
  
  public int downKeyCode;
  
  /**
   * Character codes of the digit keys 2, 4, 5, 6 and 8, equal to the Canvas KEY_NUM constants;
   * they serve as arrows and fire on every screen but key setup, the race included.
   */
  public int upAltKeyCode;
  
  public int leftAltKeyCode;
  
  public int fireAltKeyCode;
  
  public int rightAltKeyCode;
  
  public int downAltKeyCode;
  
  /**
   * Holds the code of '0', 48; pressing that key during a race pauses it and opens the main menu.
   */
  public int zeroKeyCode;
  
  /**
   * Used for the application properties on the about screen and to quit.
   */
  public Rally midlet;
  
  /**
   * Holds the race state, held-key flags, sound and settings that nearly every screen reads or
   * writes.
   */
  public RaceController game;
  
  /**
   * Created only when the platform does not double-buffer; paint then draws into it and copies the
   * finished frame to the screen in one call.
   */
  public Image backBuffer;
  
  /**
   * Counts splash frames on screen 0.
   */
  public int introTicks = 0;
  
  /**
   * Set to this in the constructor, so code reading this.canvas reaches the same object.
   */
  public GameCanvas canvas;
  
  /**
   * Race-time bindings loaded from SettingsStore by loadKeyBindings and changed on screen 200;
   * during the race only the four directions and the '0' key are matched.
   */
  public int keyLeft;
  
  public int keyRight;
  
  public int keyFire;
  
  public int keyUp;
  
  public int keyDown;
  
  public boolean running = true;
  
  /**
   * Starts the sliding transition to nextScreen: screen 840 moves both lists right by
   * transitionStep per frame for ten frames. On a 240-pixel screen the step is 360 / 10 = 36, so
   * the entering list travels from -360 to 0; integer division can leave a gap, e.g. a 176-pixel
   * screen gives 264 / 10 = 26 and stops at -4.
   */
  public final void openMenu(int nextScreen, String[] nextMenuItems, String[] previousMenuItems, int highlightIndex)
  {
    // The menu sound plays at the start of each transition while sound is on.
    if (this.game.soundOn) {
      this.game.sound.playMenu();
    }
    // Keeps the caller's current selection for highlighting, since the callers reset selectedIndex
    // to 0 straight after this call.
    ScreenPainter.listSelected = highlightIndex;
    this.screenState = 840; // menu transition screen
    GameCanvas.nextScreen = nextScreen;
    GameCanvas.nextMenuItems = nextMenuItems;
    GameCanvas.previousMenuItems = previousMenuItems;
    transitionFrames = 10;
    transitionStep = (screenWidth + screenWidth / 2) / transitionFrames;
    ScreenPainter.enteringMenuX = -(screenWidth + screenWidth / 2);
    ScreenPainter.listX = 0;
  }
  
  public GameCanvas(Rally owner)
  {
    this.midlet = owner;
    // Full-screen mode is switched on before the size is read, so screenWidth and screenHeight
    // cover the whole display.
    setFullScreenMode(true);
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    this.fireKeyCode = getKeyCode(FIRE);
    this.leftKeyCode = getKeyCode(LEFT);
    this.rightKeyCode = getKeyCode(RIGHT);
    this.upKeyCode = getKeyCode(UP);
    this.downKeyCode = getKeyCode(DOWN);
    this.upAltKeyCode = '2';
    this.leftAltKeyCode = '4';
    this.fireAltKeyCode = '5';
    this.rightAltKeyCode = '6';
    this.downAltKeyCode = '8';
    this.zeroKeyCode = '0';
    // Both helpers receive this canvas; menu must exist before keyName or any paint runs, as both
    // call into it.
    this.menu = new ScreenPainter(this);
    this.game = new RaceController(this);
    // A stored fire binding equal to the FIRE game-action constant is replaced by a real key code;
    // when the platform maps FIRE to the 5 key, -5 is stored instead, since the 5 key already acts
    // as fire through fireAltKeyCode.
    if (SettingsStore.get("keyFire") == FIRE) {
      if ((getKeyCode(FIRE) == this.fireAltKeyCode) || (getKeyCode(FIRE) == KEY_NUM5)) {
        SettingsStore.set("keyFire", -5);
      } else {
        SettingsStore.set("keyFire", getKeyCode(FIRE));
      }
    }
    // A failure while reading the bindings is printed and construction carries on with whatever
    // fields were set.
    try
    {
      loadKeyBindings();
    }
    catch (Exception exc)
    {
      System.out.println(new StringBuffer("jkewhrkewjhr").append(exc).toString());
    }
    this.canvas = this;
    // Replaces the platform fire code read above, so menus accept -5 and the 5 key as fire
    // whatever the platform's own FIRE key is.
    this.fireKeyCode = -5;
    if (!isDoubleBuffered()) {
      this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
    }
  }
  
  /**
   * Builds the label for a key code. The tests run in order and the first match wins: -3 or 2 read
   * as Left, -4 or 5 as Right, -1 or 1 as Up, -2 or 6 as Down, where 1, 2, 5 and 6 are also the
   * Canvas game-action values. Digit codes print as digits, so the 5 key (53) shows "5" before the
   * joystick test is reached; 48 and 0 mean unassigned; anything else becomes "Special Key" plus
   * its absolute value.
   */
  public final String keyName(int keyCode)
  {
    String str = null;
    try
    {
      int absCode = Math.abs(keyCode);
      if ((keyCode == -3) || (keyCode == 2)) {
        str = this.canvas.menu.translate("Left");
      } else if ((keyCode == -4) || (keyCode == 5)) {
        str = this.canvas.menu.translate("Right");
      } else if ((keyCode == -1) || (keyCode == 1)) {
        str = this.canvas.menu.translate("Up");
      } else if ((keyCode == -2) || (keyCode == 6)) {
        str = this.canvas.menu.translate("Down");
      } else if (keyCode == 49) {
        str = "1";
      } else if (keyCode == 50) {
        str = "2";
      } else if (keyCode == 51) {
        str = "3";
      } else if (keyCode == 52) {
        str = "4";
      } else if (keyCode == 53) {
        str = "5";
      } else if ((keyCode == this.fireKeyCode) || (keyCode == -5)) {
        str = this.canvas.menu.translate("Joystick");
      } else if (keyCode == 54) {
        str = "6";
      } else if (keyCode == 55) {
        str = "7";
      } else if (keyCode == 56) {
        str = "8";
      } else if (keyCode == 57) {
        str = "9";
      } else if (keyCode == 35) {
        str = "#";
      } else if (keyCode == 42) {
        str = "*";
      } else if ((keyCode == 48) || (keyCode == this.zeroKeyCode) || (keyCode == '0')) {
        str = this.canvas.menu.translate("Unassigned");
      } else if (keyCode == 0) {
        str = this.canvas.menu.translate("Unassigned");
      } else {
        str = new StringBuffer(String.valueOf(this.canvas.menu.translate("Special Key"))).append(" ").append(absCode).toString();
      }
    }
    catch (Exception ex)
    {
      // Any failure, such as translate throwing, falls back to the raw code in brackets, e.g. "[
      // -7 ]".
      System.out.println(new StringBuffer("asdgjh ").append(ex).toString());
      str = new StringBuffer("[ ").append(keyCode).append(" ]").toString();
    }
    return str;
  }
  
  public final void loadKeyBindings()
  {
    this.keyLeft = SettingsStore.get("keyLeft");
    this.keyRight = SettingsStore.get("keyRight");
    this.keyFire = SettingsStore.get("keyFire");
    this.keyUp = SettingsStore.get("keyUp");
    this.keyDown = SettingsStore.get("keyDown");
    // All four directions at 0 means nothing has been stored yet, so the common arrow codes -3,
    // -4, -1 and -2 are written back and used; keyFire gets no default here.
    if ((this.keyLeft == 0) && (this.keyRight == 0) && (this.keyUp == 0) && (this.keyDown == 0))
    {
      SettingsStore.set("keyLeft", -3);
      SettingsStore.set("keyRight", -4);
      SettingsStore.set("keyUp", -1);
      SettingsStore.set("keyDown", -2);
      this.keyLeft = -3;
      this.keyRight = -4;
      this.keyUp = -1;
      this.keyDown = -2;
    }
  }
  
  public final void saveKeyBindings()
  {
    // Writes all five fields back; key setup itself can change only rows 0 to 3, the four
    // directions.
    SettingsStore.set("keyRight", this.keyRight);
    SettingsStore.set("keyLeft", this.keyLeft);
    SettingsStore.set("keyFire", this.keyFire);
    SettingsStore.set("keyUp", this.keyUp);
    SettingsStore.set("keyDown", this.keyDown);
  }
  
  /**
   * Loads the start-up resources in fourteen steps, one per call; paint calls it once per frame on
   * screen -1 and redraws the loading bar between steps.
   */
  public final void loadImages()
  {
    // An exception is printed and loadStep is not advanced, so the failed step is retried on the
    // next frame; a resource that keeps failing keeps the game on the loading screen.
    try
    {
      if (this.loadStep == 0)
      {
        // Step 0 also reads the stored records through SaveGameStoreHolder before loading the menu
        // images.
        SaveGameStoreHolder.load();
        this.menu.headerImage = Image.createImage("/titlesm.png");
        this.menu.pitStopImage = Image.createImage("/pitstop.png");
        ScreenPainter.selectionArrowImage = Image.createImage("/menucar.png");
        this.menu.sunnyIcon = Image.createImage("/sunny.png");
        this.menu.cloudyIcon = Image.createImage("/cloudy.png");
        this.menu.drizzleIcon = Image.createImage("/drizzle.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 1)
      {
        // Mini-map file names are built from trackNames plus "Mini.png"; steps 1 and 3 together
        // fill indexes 0 to 5, so trackNames needs at least six entries.
        this.game.trackImages[0] = Image.createImage(new StringBuffer(String.valueOf(this.game.trackNames[0])).append("Mini.png").toString());
        this.game.trackImages[1] = Image.createImage(new StringBuffer(String.valueOf(this.game.trackNames[1])).append("Mini.png").toString());
        this.game.trackImages[2] = Image.createImage(new StringBuffer(String.valueOf(this.game.trackNames[2])).append("Mini.png").toString());
        this.game.trackImages[3] = Image.createImage(new StringBuffer(String.valueOf(this.game.trackNames[3])).append("Mini.png").toString());
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 2)
      {
        // carImages is indexed by car and frame, and steps 2, 4 and 6 between them fill cars 0 to
        // 4 with two frames each.
        this.game.carImages[3][0] = Image.createImage("/l1.png");
        this.game.carImages[3][1] = Image.createImage("/l2.png");
        this.game.carImages[4][0] = Image.createImage("/l3.png");
        this.game.carImages[4][1] = Image.createImage("/l4.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 3)
      {
        this.menu.rearWingImages[3] = Image.createImage("/rwing3.png");
        this.menu.rearWingImages[4] = Image.createImage("/rwing4.png");
        this.game.trackImages[4] = Image.createImage(new StringBuffer(String.valueOf(this.game.trackNames[4])).append("Mini.png").toString());
        this.game.trackImages[5] = Image.createImage(new StringBuffer(String.valueOf(this.game.trackNames[5])).append("Mini.png").toString());
        this.menu.backgroundImage = Image.createImage("/back1.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 4)
      {
        this.menu.rearWingImages[2] = Image.createImage("/rwing2.png");
        this.game.carImages[2][0] = Image.createImage("/t1.png");
        this.game.carImages[2][1] = Image.createImage("/t2.png");
        this.menu.nameGridImage = Image.createImage("/key.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 5)
      {
        this.game.lightOff = Image.createImage("/signal-gray.png");
        this.game.lightOn = Image.createImage("/signal-red.png");
        this.game.lightGo = Image.createImage("/signal-green.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 6)
      {
        this.game.carImages[0][0] = Image.createImage("/r3.png");
        this.game.carImages[0][1] = Image.createImage("/r4.png");
        this.game.carImages[1][0] = Image.createImage("/r1.png");
        this.game.carImages[1][1] = Image.createImage("/r2.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 7)
      {
        this.game.dustImages[0] = Image.createImage("/dust1.png");
        this.game.dustImages[1] = Image.createImage("/dust2.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 8)
      {
        // Step 8 builds the TileSprite objects from RaceScene.trackData entries 0 to 2, so that
        // data must be in place before loading reaches this step.
        RaceScene.playerModel = new TileSprite("yaicar", RaceScene.trackData[0]);
        RaceScene.startLineSprite = new TileSprite("startm_tile", RaceScene.trackData[2]);
        RaceScene.bannerSprite = new TileSprite("banner", RaceScene.trackData[1]);
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 9)
      {
        this.menu.rearWingImages[0] = Image.createImage("/rwing0.png");
        this.menu.rearWingImages[1] = Image.createImage("/rwing1.png");
        this.game.markerImage = Image.createImage("/bullet_tile.png");
        this.game.panelImage = Image.createImage("/panel.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 10)
      {
        this.menu.frontWingImages[0] = Image.createImage("/fwing0.png");
        this.menu.frontWingImages[1] = Image.createImage("/fwing1.png");
        this.game.fenceImage = Image.createImage("/fencing.png");
        // Step 10 advances only when the fence image has been set.
        if (this.game.fenceImage != null) {
          this.loadStep += 1;
        }
      }
      else
      if (this.loadStep == 11)
      {
        this.menu.frontWingImages[2] = Image.createImage("/fwing2.png");
        this.menu.frontWingImages[3] = Image.createImage("/fwing3.png");
        this.menu.frontWingImages[4] = Image.createImage("/fwing4.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 12)
      {
        this.game.skyImage = Image.createImage("/skyBg.png");
        this.game.cloudySkyImage = Image.createImage("/skyBg1.png");
        this.loadStep += 1;
      }
      else
      if (this.loadStep == 13)
      {
        this.menu.splashImage = Image.createImage("/title.png");
        this.loadStep += 1;
      }
      // Checked after every step; reaching loadStepCount hands over to the splash screen, 0.
      if (this.loadStep >= this.loadStepCount) {
        this.screenState = 0;
      }
    }
    catch (Exception exc)
    {
      System.out.println(new StringBuffer("here").append(exc).append(" loadCtr = ").append(this.loadStep).toString());
    }
  }
  
  /**
   * Prepares the selected track in three steps, one per frame on screen 75: the scenery image, the
   * segment file, then the stripe colours and mini-map scale.
   */
  public final void loadTrackData()
  {
    try
    {
      if (this.trackLoadStep == 0)
      {
        this.game.sceneryImage = Image.createImage(new StringBuffer(String.valueOf(this.game.trackNames[this.game.trackNo])).append(".png").toString());
        this.trackLoadStep += 1;
      }
      else
      if (this.trackLoadStep == 1)
      {
        System.out.println("read");
        // A failed read is printed and loading still moves on, so the race can start with an empty
        // or partly filled segment array.
        try
        {
          readTrack(new StringBuffer(String.valueOf(this.game.trackNames[this.game.trackNo])).append(".txt").toString());
        }
        catch (Exception ex)
        {
          System.out.println(new StringBuffer("readTrack-------= ").append(ex).toString());
        }
        this.trackLoadStep += 1;
      }
      else
      if (this.trackLoadStep == 2)
      {
        // colorPairs and trackImages are both indexed by trackNo, like trackNames.
        RaceScene.roadStripes = RaceScene.colorPairs[this.game.trackNo];
        this.game.race.minimapImage = this.game.trackImages[this.game.trackNo];
        try
        {
          // Maps track coordinates to mini-map pixels: image size divided by the extent held in
          // Sector's bounds, both as FixedMath values. An extent of 4096.0 with a 64-pixel image
          // gives div(64 << 16, 4096 << 16) = 1024, that is 1/64. A zero extent makes div throw,
          // and the empty catch then leaves the previous scales in place.
          this.game.race.minimapScaleX = FixedMath.div(FixedMath.fromWhole(this.game.race.minimapImage.getWidth()), Sector.maxX - Sector.minX);
          this.game.race.minimapScaleY = FixedMath.div(FixedMath.fromWhole(this.game.race.minimapImage.getHeight()), Sector.maxY - Sector.minY);
        }
        catch (Exception exc) {}
        this.trackLoadStep += 1;
      }
      // Finishing switches to the race screen and sets raceActive; the screen-75 branch of paint
      // sees the new state in the same frame and places the cars.
      if (this.trackLoadStep >= this.trackLoadStepCount)
      {
        this.screenState = 10;
        this.game.raceActive = true;
      }
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer("error in loadTrackData() = ").append(e).append(", ctr:").append(this.trackLoadStep).toString());
    }
  }
  
  /**
   * Reads the binary track file: an int count, then for each segment seven big-endian longs,
   * namely start x and y, forward x and y, right x and y, and length, each set turned into a
   * Sector.
   */
  public final void readTrack(String path)
  {
    // The bounds are reset before the segments are built; step 2 of loadTrackData reads them
    // afterwards to scale the mini-map.
    Sector.minX = Long.MAX_VALUE;
    Sector.maxX = 0L;
    Sector.minY = Long.MAX_VALUE;
    Sector.maxY = 0L;
    try
    {
      InputStream is = getClass().getResourceAsStream(path);
      DataInputStream isd = new DataInputStream(is);
      // The same three vectors are refilled for every segment, so each Sector receives them
      // holding that segment's values at construction time.
      FixedVector start = new FixedVector();
      FixedVector forward = new FixedVector();
      FixedVector right = new FixedVector();
      int len = isd.readInt();
      // The array is allocated at full length before reading, so a failure part way leaves the
      // remaining entries null.
      this.game.race.segments = new Sector[len];
      for (int i = 0; i < len; i++)
      {
        start.x = isd.readLong();
        start.y = isd.readLong();
        forward.x = isd.readLong();
        forward.y = isd.readLong();
        right.x = isd.readLong();
        right.y = isd.readLong();
        long segmentLength = isd.readLong();
        this.game.race.segments[i] = new Sector(start, forward, right, segmentLength);
      }
      isd.close();
    }
    catch (Exception e)
    {
      // A missing resource or a truncated file ends here; the error is printed and not passed on.
      System.out.println(new StringBuffer("error reading file = ").append(e).toString());
      e.printStackTrace();
    }
  }
  
  /**
   * Draws one frame; synchronized on the canvas, as is updateHeldKeys, which it calls.
   */
  public final synchronized void paint(Graphics g)
  {
    // Pending key events are acted on before drawing, except on key setup, which handles its keys
    // directly in keyPressed and keyReleased.
    if (this.screenState != 200)
    {
      if (this.game.keyPressPending) {
        updateHeldKeys();
      }
      if (this.game.keyReleasePending) {
        releaseHeldKeys();
      }
    }
    Graphics originalG = g;
    // Without platform double buffering every case below draws into backBuffer; the copy at the
    // end shows the finished frame.
    if (this.backBuffer != null) {
      g = this.backBuffer.getGraphics();
    }
    switch (this.screenState)
    {
    case -1: 
      loadImages();
      this.menu.drawLoadingBar(g);
      break;
    case 0: 
      // The splash counts frames and is drawn for 15 of them before the sound prompt, 900; without
      // a logo image it is skipped at once.
      if (this.menu.dbLogoImage != null)
      {
        this.introTicks += 1;
        if (this.introTicks > 15) {
          this.screenState = 900;
        } else {
          this.menu.drawSplash(g);
        }
      }
      else
      {
        this.screenState = 900;
      }
      break;
    case 1: 
      // The title sound is requested on every frame the intro is shown.
      if (this.game.soundOn) {
        this.game.sound.playTitle();
      }
      this.menu.drawIntro(g);
      break;
    case 2: 
      try
      {
        // The engine sound is stopped on every frame the main menu is shown; errors from it are
        // ignored.
        this.game.sound.stopCar();
      }
      catch (Exception exc) {}
      // racePaused or a stored championship selects the list that includes Resume Game.
      if ((this.canvas.game.racePaused) || ((this.canvas.savedGame != "") && (this.canvas.savedGame != null))) {
        this.menu.drawMenu(g, mainMenuResumeItems);
      } else {
        this.menu.drawMenu(g, mainMenuItems);
      }
      break;
    case 3: 
      // Help text is loaded on first show into 50 slots; leaving the screen clears helpLines, so
      // the next visit reloads it in the current language.
      if (this.menu.helpLines == null)
      {
        this.menu.helpLines = new String[50];
        this.menu.loadStrings("help", this.menu.helpLines, 0);
      }
      this.menu.drawTextList(g, "Help", this.menu.helpLines, true);
      break;
    case 4: 
      if (this.menu.aboutLines == null)
      {
        this.menu.aboutLines = new String[30];
        // The first two about lines come from the application properties, so loadStrings fills
        // from index 2 on.
        this.menu.aboutLines[0] = this.canvas.midlet.getAppProperty("MIDlet-Name");
        this.menu.aboutLines[1] = this.canvas.midlet.getAppProperty("MIDlet-Version");
        this.menu.loadStrings("about", this.menu.aboutLines, 2);
      }
      this.menu.drawTextList(g, "About", this.menu.aboutLines, true);
      break;
    case 5: 
      this.menu.drawChampionshipRecords(g);
      break;
    case 10: 
      // While the race is active the controller draws the frame and the engine sound is kept
      // going.
      if (this.game.raceActive)
      {
        this.game.paint(g);
        try
        {
          this.game.sound.playCar();
        }
        catch (Exception exc) {}
      }
      if (this.game.raceFinished)
      {
        try
        {
          this.game.sound.stopCar();
        }
        catch (Exception exc) {}
        this.raceOverTicks += 1;
        // The result banner is drawn centred near the top, anchor 17 being TOP | HCENTER.
        g.setColor(255, 255, 0);
        g.fillRoundRect(this.screenWidth / 2 - 50, 65, 100, 40, 5, 5);
        g.setColor(255, 0, 0);
        // Mode 40 marks a qualifying run, whose banner shows no rank.
        if (40 == this.game.mode)
        {
          g.drawString(this.menu.translate("Qualifying"), this.game.screenWidth / 2, 70, 17);
          g.drawString(this.menu.translate("Over"), this.game.screenWidth / 2, 85, 17);
        }
        else
        {
          g.drawString(this.menu.translate("Race Over"), this.game.screenWidth / 2, 70, 17);
          g.drawString(new StringBuffer(String.valueOf(this.menu.translate("Rank = "))).append(PlayerCar.playerPlace).toString(), this.game.screenWidth / 2, 85, 17);
        }
        // after the result banner has been shown for a while, move on to the next screen
        if (this.raceOverTicks > 30)
        {
          // clearKeysPending makes the next key event drop flags still held from the race, and
          // qualRound is raised before the choice below. A GP qualifying run with subMode 0, or
          // the first championship qualifying on track 0, moves 0 to 1 and opens name entry; other
          // qualifying runs up to round 2 show qualifying results. After that, an empty name opens
          // name entry, otherwise mode 30 goes to standings, 20 to results and 40 back to
          // qualifying.
          this.game.clearKeysPending = true;
          this.game.qualRound += 1;
          if ((40 == this.game.mode) && (this.game.subMode == 0) && (1 == this.game.qualRound)) {
            this.screenState = 100;
          } else if ((40 == this.game.mode) && (30 == this.game.subMode) && (1 == this.game.qualRound) && (0 == this.game.trackNo)) {
            this.screenState = 100;
          } else if ((40 == this.game.mode) && (this.game.qualRound <= 2)) {
            this.screenState = 870;
          } else if (NameEntry.name.equals("")) {
            this.screenState = 100;
          } else if (this.game.mode == 30)
          {
            this.game.race.player.label = NameEntry.name;
            this.menu.scrollOffset = 0;
            this.screenState = 85;
          }
          else if (this.game.mode == 20)
          {
            this.game.race.player.label = NameEntry.name;
            this.menu.scrollOffset = 0;
            this.menu.selectedIndex = 0;
            this.screenState = 80;
          }
          else if (this.game.mode == 40)
          {
            this.game.race.player.label = NameEntry.name;
            this.menu.scrollOffset = 0;
            this.screenState = 830;
          }
          // Resets the race flags and counters whichever screen was chosen above.
          this.menu.scrollOffset = 0;
          this.raceOverTicks = 0;
          this.game.raceFinished = false;
          this.game.raceActive = false;
        }
      }
      break;
    case 900: 
      this.menu.drawSoundOption(g);
      break;
    // The default sits in the middle of the switch; the cases after it still match their own
    // codes.
    default: 
      break;
    case 800: 
      this.menu.drawPitStop(g);
      // Pit time is wall-clock milliseconds since PlayerCar.pitStopEnd, less lastPauseTime; once
      // it passes pitStopDuration the race resumes with the player at a standstill.
      long totalPitTime = System.currentTimeMillis() - PlayerCar.pitStopEnd - this.canvas.game.lastPauseTime;
      if (totalPitTime > PlayerCar.pitStopDuration)
      {
        this.game.canvas.screenState = 10;
        this.game.raceEndTime = System.currentTimeMillis();
        this.game.race.player.speed = 0L;
        // Each rival gets a bonusSpeed of pitStopDuration / 100 as a FixedMath value: 3000 gives
        // div(3000 << 16, 100 << 16) = 30 << 16, that is 30.0.
        for (int i = 0; i < this.game.race.rivals.length; i++)
        {
          this.game.race.rivals[i].bonusSpeed = FixedMath.div(FixedMath.fromWhole(PlayerCar.pitStopDuration), FixedMath.fromWhole(100L));
        }
      }
      break;
    case 85: 
      this.menu.drawRaceStandings(g);
      break;
    case 100: 
      this.menu.drawNameEntry(g);
      break;
    case 150: 
      this.menu.drawNoSavedGame(g);
      break;
    case 830: 
      this.menu.drawQualifying(g);
      break;
    case 840: 
      // Draws one frame of the slide. After openMenu's ten moving frames the eleventh sees
      // transitionFrames below zero and switches to nextScreen; entering the race restarts
      // raceEndTime at that moment.
      this.menu.drawMenuTransition(g, previousMenuItems, nextMenuItems);
      transitionFrames -= 1;
      if (transitionFrames < 0)
      {
        this.screenState = nextScreen;
        if (nextScreen == 10) {
          this.game.raceEndTime = System.currentTimeMillis();
        }
      }
      else
      {
        ScreenPainter.enteringMenuX += transitionStep;
        ScreenPainter.listX += transitionStep;
      }
      break;
    case 850: 
      this.menu.drawLapSelect(g);
      break;
    case 15: 
      // The options list is relabelled each frame, so a change made by the fire handler shows at
      // once.
      this.optionsItems[1] = new StringBuffer("Sound ").append(this.game.soundOn ? "On" : "Off").toString();
      this.optionsItems[4] = new StringBuffer("Difficulty ").append(this.canvas.game.difficulty).toString();
      this.optionsItems[5] = new StringBuffer("Acceleration: ").append(this.game.autoAccelerate ? "Auto" : "Manual").toString();
      this.menu.drawMenu(g, this.optionsItems);
      break;
    case 16: 
      this.menu.drawMenu(g, this.difficultyItems);
      break;
    case 200: 
      this.menu.drawKeySetup(g);
      break;
    case 700: 
      this.menu.drawExitConfirm(g);
      break;
    case 810: 
      this.tuningItems[3] = new StringBuffer("Tires: ").append(PlayerCar.tireType == 0 ? "Hard" : "Soft").toString();
      this.menu.drawMenu(g, tuningItems);
      break;
    case 812: 
      // The wing screens read the held flags directly every frame rather than through
      // updateHeldKeys, so a held key keeps moving the angle one step per frame until the limit
      // test stops it.
      if ((this.game.downKeyDown) && (PlayerCar.frontWingAngle > PlayerCar.frontWingMin)) {
        PlayerCar.frontWingAngle -= PlayerCar.frontWingStep;
      }
      if ((this.game.upKeyDown) && (PlayerCar.frontWingAngle < PlayerCar.frontWingMax)) {
        PlayerCar.frontWingAngle += PlayerCar.frontWingStep;
      }
      this.menu.drawFrontWing(g);
      break;
    case 811: 
      // Same per-frame adjustment for the rear wing, tested against rearWingMin and rearWingMax.
      if ((this.game.downKeyDown) && (PlayerCar.rearWingAngle > PlayerCar.rearWingMin)) {
        PlayerCar.rearWingAngle -= PlayerCar.rearWingStep;
      }
      if ((this.game.upKeyDown) && (PlayerCar.rearWingAngle < PlayerCar.rearWingMax)) {
        PlayerCar.rearWingAngle += PlayerCar.rearWingStep;
      }
      this.menu.drawRearWing(g);
      break;
    case 890: 
      this.menu.drawWeather(g, false);
      break;
    case 820: 
      this.menu.drawPitStrategy(g);
      break;
    case 880: 
      this.menu.drawWeather(g, true);
      break;
    case 870: 
      this.menu.drawQualifyingResults(g);
      break;
    case 80: 
      this.menu.drawRaceResults(g);
      break;
    case 31: 
      this.menu.drawMenu(g, raceTypeItems);
      break;
    case 19: 
      this.menu.drawLanguageMenu(g);
      break;
    case 90: 
      this.menu.drawChampionshipStandings(g);
      break;
    case 35: 
      this.menu.drawBestChampion(g, false);
      break;
    case 36: 
      try
      {
        this.menu.drawBestChampion(g, true);
      }
      catch (Exception exc)
      {
        System.out.println("track error"); 
      }
      break; 
    case 75:
      try
      {
        // One track-loading step per frame; drawLoadingTrack receives the step count for its
        // display.
        loadTrackData();
        this.menu.drawLoadingTrack(g, this.trackLoadStepCount);
      }
      catch (Exception exc)
      {
        System.out.println(new StringBuffer("loader 1 error = ").append(exc).toString());
        exc.printStackTrace();
      }
      // track loaded: place the player and the opponents on the starting grid
      if (this.screenState == 10) {
        try
        {
          // Every car starts from segment 0; the heading passed on is a fixed value per track
          // number, and any other track number uses 0.
          Sector curSeg = this.game.race.segments[0];
          int startHeading = 0;
          switch (this.game.trackNo)
          {
          case 0: 
            startHeading = 150;
            break;
          case 1: 
            startHeading = 0;
            break;
          case 2: 
            startHeading = 340;
            break;
          case 3: 
            startHeading = 165;
            break;
          case 4: 
            startHeading = 195;
            break;
          case 5: 
            startHeading = 42;
            break;
          default: 
            break;
          }
          // The player is put on the grid here except in mode 40 with qualRound 1.
          if ((40 != this.game.mode) || (1 != this.game.qualRound))
          {
            System.out.println("normal race!");
            this.game.race.player.placeOnGrid(curSeg, startHeading);
          }
          // trackIndex 1 makes the rivals' start segment segIdx equal 0; with trackIndex 0 the
          // wrap below would give the last segment instead.
          this.game.race.player.trackIndex = 1;
          this.game.race.timeBase = -1L;
          
          int segIdx = this.game.race.player.trackIndex - 1;
          if (segIdx < 0) {
            segIdx = this.game.race.segments.length + segIdx;
          }
          FixedMath.parse("0.5");
          long startLane = 0L;
          long yGap = 0L;
          // yGap spreads the cars over 37 units: with 5 cars div(37 << 16, 5 << 16) = 2424832 / 5
          // = 484966, about 7.4. With no cars it stays 0, which keeps div from dividing by zero.
          if (RaceScene.carCount > 0)
          {
            yGap = FixedMath.div(FixedMath.fromWhole(37L), FixedMath.fromWhole(RaceScene.carCount));
          }
          long[] accelFactors = { FixedMath.parse("0.05"), FixedMath.parse("0.08"), FixedMath.parse("0.10"), FixedMath.parse("0.06"), FixedMath.parse("0.07") };
          long[] speedOffsets = { FixedMath.parse("0.00"), FixedMath.parse("0.13225"), FixedMath.parse("0.2185"), FixedMath.parse("0.330625"), FixedMath.parse("0.39675") };
          
          Random r = new Random();
          long[] lanes = { FixedMath.parse("-1.5"), FixedMath.parse("2.5") };
          int carCount = RaceScene.carCount;
          // When the player takes a slot in the loop, one extra slot keeps carCount rivals on the
          // grid; this test is the exact negation of the one inside the loop that sends every slot
          // to a rival.
          if (((40 != this.game.mode) && (1 == this.game.qualRound)) || (30 == this.game.mode))
          {
            System.out.println(new StringBuffer("Incremento!").append(carCount).toString());
            carCount += 1;
          }
          int gridSlot = 0;
          for (int i = 0; i < carCount; i++)
          {
            // Lanes alternate: even slots at -1.5, odd slots at 2.5.
            long xCoord = lanes[(i % lanes.length)];
            // The unsigned shift makes the random number non-negative, so the offset index is 0 to
            // 4 and each rival's speed factor is maxSpeedFactor plus 0 to about 0.397.
            long speedFactor = this.game.maxSpeedFactor + speedOffsets[((r.nextInt() >>> 1) % 5)];
            if (((40 == this.game.mode) || (1 != this.game.qualRound)) && (30 != this.game.mode))
            {
              this.game.race.rivals[gridSlot].start(segIdx, xCoord, startLane, speedFactor);
              gridSlot++;
            }
            else if (i == 9 - PlayerCar.playerPlace)
            {
              System.out.println("supernatural race!");
              // The player takes slot 9 - playerPlace: place 3 gives slot 6, lane -1.5 and start
              // coordinate 6 * yGap, while the other slots fill rivals from 0 upward.
              this.game.race.player.placeAt(curSeg, startHeading, xCoord, startLane);
              this.game.race.player.trackIndex = 1;
            }
            else
            {
              this.game.race.rivals[gridSlot].start(segIdx, xCoord, startLane, speedFactor);
              gridSlot++;
            }
            // Each slot lies yGap further along the start coordinate passed last than the slot
            // before it.
            startLane += yGap;
          }
          // One update settles the starting positions, and the player's speed is then set to zero.
          this.game.race.update();
          this.game.race.player.speed = 0L;
        }
        catch (Exception exc)
        {
          System.out.println(new StringBuffer("loader 1-2 error = ").append(exc).toString());
          exc.printStackTrace();
        }
      }
      break;
    }
    // Copies the back buffer to the screen, anchor 20 being TOP | LEFT.
    if (g != originalG) {
      originalG.drawImage(this.backBuffer, 0, 0, 20);
    }
  }
  
  /**
   * Outside key setup this only records the key and sets keyPressPending; the action runs from
   * paint through updateHeldKeys. On key setup it moves between rows and assigns keys directly,
   * once per press because of keyLatch.
   */
  public final void keyPressed(int keyCode)
  {
    if (this.screenState != 200)
    {
      // clearKeysPending is set when a screen change leaves a race or result; the first event
      // afterwards drops every held flag, so a key still down from before cannot act on the new
      // screen.
      if (this.game.clearKeysPending)
      {
        this.game.keyPressPending = false;
        this.game.keyReleasePending = false;
        this.game.upKeyDown = false;
        this.game.downKeyDown = false;
        this.game.leftKeyDown = false;
        this.game.rightKeyDown = false;
        this.game.fireKeyDown = false;
        this.game.clearKeysPending = false;
      }
      // Outside the race the platform codes and digit keys are matched; in the race the user's
      // bindings replace the platform codes while the digit keys still work. The else-if chain
      // sets at most one flag per event, and fire is not recognised in the race.
      if (this.screenState != 10)
      {
        if ((keyCode == this.fireKeyCode) || (keyCode == this.fireAltKeyCode)) {
          this.game.fireKeyDown = true;
        } else if ((keyCode == this.leftKeyCode) || (keyCode == this.leftAltKeyCode)) {
          this.game.leftKeyDown = true;
        } else if ((keyCode == this.rightKeyCode) || (keyCode == this.rightAltKeyCode)) {
          this.game.rightKeyDown = true;
        } else if ((keyCode == this.upKeyCode) || (keyCode == this.upAltKeyCode)) {
          this.game.upKeyDown = true;
        } else if ((keyCode == this.downKeyCode) || (keyCode == this.downAltKeyCode)) {
          this.game.downKeyDown = true;
        } else if (keyCode == 48) {
          this.game.zeroKeyDown = true;
        }
      }
      else
      {
        if ((keyCode == this.keyLeft) || (keyCode == this.leftAltKeyCode)) {
          this.game.leftKeyDown = true;
        } else if ((keyCode == this.keyRight) || (keyCode == this.rightAltKeyCode)) {
          this.game.rightKeyDown = true;
        } else if ((keyCode == this.keyUp) || (keyCode == this.upAltKeyCode)) {
          this.game.upKeyDown = true;
        } else if ((keyCode == this.keyDown) || (keyCode == this.downAltKeyCode)) {
          this.game.downKeyDown = true;
        } else if (keyCode == 48) {
          this.game.zeroKeyDown = true;
        }
      }
      this.game.keyPressPending = true;
      return;
    }
    // Key setup: rows 0 to 3 assign Left, Right, Up and Down, and row 4 leaves the screen. Up and
    // down, or 2 and 8, move between rows with wrap-around, but only while keyAssignStep is 0.
    if (this.keyLatch == 0)
    {
      if ((keyCode != this.upKeyCode) && (keyCode != 50))
      {
        if ((keyCode != this.downKeyCode) && (keyCode != 56))
        {
          if ((keyCode == this.fireKeyCode) || (keyCode == 53) || (keyCode == -5))
          {
            switch (this.menu.selectedIndex)
            {
            // Row 4 leaves only when hasUnboundKey finds no unset slot, saving the bindings and
            // returning to options; otherwise the screen stays open waiting for a key.
            case 4: 
              if (this.keyAssignStep < 1)
              {
                if (hasUnboundKey())
                {
                  this.menu.waitingForKey = true;
                  this.screenState = 200;
                }
                else
                {
                  this.screenState = 15;
                  saveKeyBindings();
                  this.menu.selectedIndex = 0;
                }
              }
              break;
            default: 
              // Fire on an assignable row starts assignment; the test further down then moves the
              // step from 1 to 2 during this same press, so the selecting press itself is not
              // stored.
              if (this.keyAssignStep < 1) {
                this.keyAssignStep = 1;
              }
              this.menu.waitingForKey = true;
              break;
            }
          }
        }
        else if (this.keyAssignStep == 0) {
          if (this.menu.selectedIndex < 4)
          {
            this.menu.selectedIndex += 1;
          }
          else {
            this.menu.selectedIndex = 0;
            this.menu.waitingForKey = false;
          }
        }
      }
      else if (this.keyAssignStep == 0) {
        if (this.menu.selectedIndex > 0)
        {
          if (this.menu.selectedIndex == 4) {
            this.menu.waitingForKey = false;
          }
          this.menu.selectedIndex -= 1;
        }
        else
        {
          this.menu.selectedIndex = 4;
          this.menu.waitingForKey = false;
        }
      }
      // With the step at 2 the next press is stored for the selected row, arrows included, since
      // navigation is off; codes 0 and 48 are refused, 0 meaning unbound and 48 being the pause
      // key. Example: on row 1 press fire, so the step goes 0 to 2, release, then press 6:
      // keyRight becomes 54, keyAssigned is set, and that release resets the step.
      if (this.keyAssignStep > 0) {
        if ((this.keyAssignStep == 1) && ((keyCode == this.fireKeyCode) || (keyCode == 53) || (keyCode == -5))) {
          this.keyAssignStep++;
        } else if ((keyCode != 0) && (keyCode != '0') && (keyCode != 48)) {
          switch (this.menu.selectedIndex)
          {
          case 0: 
            SettingsStore.set("keyLeft", keyCode);
            this.keyLeft = keyCode;
            break;
          case 1: 
            SettingsStore.set("keyRight", keyCode);
            this.keyRight = keyCode;
            break;
          case 2: 
            SettingsStore.set("keyUp", keyCode);
            this.keyUp = keyCode;
            break;
          case 3: 
            SettingsStore.set("keyDown", keyCode);
            this.keyDown = keyCode;
            break;
          default: 
            break;
          }
          this.keyAssigned = true;
        }
      }
    }
    // The latch is set after any key-setup press, so further presses are ignored until the release
    // clears it.
    this.keyLatch = 1;
  }
  
  /**
   * Mirror of keyPressed: clears the matching flag and sets keyReleasePending for releaseHeldKeys,
   * or on key setup clears the latch and finishes a stored assignment.
   */
  public final void keyReleased(int keyCode)
  {
    if (this.screenState != 200)
    {
      if (this.game.clearKeysPending)
      {
        this.game.keyPressPending = false;
        this.game.keyReleasePending = false;
        this.game.upKeyDown = false;
        this.game.downKeyDown = false;
        this.game.leftKeyDown = false;
        this.game.rightKeyDown = false;
        this.game.fireKeyDown = false;
        this.game.clearKeysPending = false;
      }
      if (this.screenState != 10)
      {
        if ((keyCode == this.fireKeyCode) || (keyCode == this.fireAltKeyCode)) {
          this.game.fireKeyDown = false;
        } else if ((keyCode == this.leftKeyCode) || (keyCode == this.leftAltKeyCode)) {
          this.game.leftKeyDown = false;
        } else if ((keyCode == this.rightKeyCode) || (keyCode == this.rightAltKeyCode)) {
          this.game.rightKeyDown = false;
        } else if ((keyCode == this.upKeyCode) || (keyCode == this.upAltKeyCode)) {
          this.game.upKeyDown = false;
        } else if ((keyCode == this.downKeyCode) || (keyCode == this.downAltKeyCode)) {
          this.game.downKeyDown = false;
        } else if (keyCode == 48) {
          this.game.zeroKeyDown = false;
        }
      }
      else
      {
        if ((keyCode == this.keyLeft) || (keyCode == this.leftAltKeyCode)) {
          this.game.leftKeyDown = false;
        } else if ((keyCode == this.keyRight) || (keyCode == this.rightAltKeyCode)) {
          this.game.rightKeyDown = false;
        } else if ((keyCode == this.keyUp) || (keyCode == this.upAltKeyCode)) {
          this.game.upKeyDown = false;
        } else if ((keyCode == this.keyDown) || (keyCode == this.downAltKeyCode)) {
          this.game.downKeyDown = false;
        } else if (keyCode == 48) {
          this.game.zeroKeyDown = false;
          try
          {
            this.game.sound.stopCar();
          }
          catch (Exception ex) {}
        }
      }
      this.game.keyReleasePending = true;
      return;
    }
    if (this.keyLatch == 1) {
      this.keyLatch = 0;
    }
    // After a binding has been stored the release returns the screen to row navigation and reloads
    // all bindings from SettingsStore.
    if (this.keyAssigned)
    {
      this.keyAssignStep = 0;
      this.menu.waitingForKey = false;
      loadKeyBindings();
      this.keyAssigned = false;
    }
  }
  
  /**
   * Acts on the held flags once per press: the pending flag is cleared first, nothing happens
   * unless keyLatch is 0, and the latch is set at the end. Only the first held flag counts, in the
   * order right, left, up, down, fire; during the race only the '0' key does anything.
   */
  public final synchronized void updateHeldKeys()
  {
    this.game.keyPressPending = false;
    if (this.keyLatch == 0)
    {
      if (this.screenState == 10)
      {
        // Pausing: the race is flagged paused, a championship saves its progress so Resume Game
        // can reload it, and the main menu opens. For track 2, name AB and score 40 the save is
        // "2#AB@40" followed by encodeScores().
        if (this.game.zeroKeyDown)
        {
          this.menu.selectedIndex = 0;
          this.game.racePaused = true;
          if (this.game.mode == 30)
          {
            this.savedGame = new StringBuffer().append(this.game.trackNo).append("#").append(NameEntry.name).append("@").append(this.game.score).append(this.game.encodeScores()).toString();
            System.out.println(new StringBuffer("48 temp1 = ").append(this.savedGame).toString());
            SavedGameStore.save(this.savedGame);
          }
          this.game.clearKeysPending = true;
          this.screenState = 2;
          // raceStartTime is set to the moment of pausing.
          this.game.raceStartTime = System.currentTimeMillis();
        }
      }
      else if (this.game.rightKeyDown)
      {
        switch (this.screenState)
        {
        // Track select cycles selectedIndex through 0 to 5 and uses it as the track number.
        case 36: 
          this.menu.selectedIndex += 1;
          if (this.menu.selectedIndex > 5) {
            this.menu.selectedIndex = 0;
          }
          switch (this.menu.selectedIndex)
          {
          case 0: 
            this.game.trackNo = 0;
            break;
          case 1: 
            this.game.trackNo = 1;
            break;
          case 2: 
            this.game.trackNo = 2;
            break;
          case 3: 
            this.game.trackNo = 3;
            break;
          case 4: 
            this.game.trackNo = 4;
            break;
          case 5: 
            this.game.trackNo = 5;
            break;
          default: 
            break;
          }
          break;
        case 100: 
          NameEntry.handleKey("right");
          break;
        // Pit strategy: row 0 adds a stop, up to three, and respreads all stop laps evenly over
        // the race length in RaceController.positions; rows 1 to 3 move one stop a lap later. With
        // positions 12 and two stops the laps become 12 / 3 = 4, 24 / 3 = 8 and 36 / 3 = 12.
        case 820: 
          switch (this.menu.selectedIndex)
          {
          case 0: 
            if (PlayerCar.pitStopCount < 3)
            {
              PlayerCar.pitStopCount += 1;
              PlayerCar.pitStopTimes.setElementAt(new Integer(RaceController.positions / (PlayerCar.pitStopCount + 1)), 0);
              PlayerCar.pitStopTimes.setElementAt(new Integer(2 * RaceController.positions / (PlayerCar.pitStopCount + 1)), 1);
              PlayerCar.pitStopTimes.setElementAt(new Integer(3 * RaceController.positions / (PlayerCar.pitStopCount + 1)), 2);
            }
            break;
          case 1: 
            // Moving a stop later keeps it at least one lap before the next stop, or at most
            // positions - 1 when it is the last one in use.
            if (PlayerCar.pitStopCount > 1)
            {
              if (((Integer)PlayerCar.pitStopTimes.elementAt(0)).intValue() < ((Integer)PlayerCar.pitStopTimes.elementAt(1)).intValue() - 1) {
                PlayerCar.pitStopTimes.setElementAt(new Integer(((Integer)PlayerCar.pitStopTimes.elementAt(0)).intValue() + 1), 0);
              }
            }
            else if (((Integer)PlayerCar.pitStopTimes.elementAt(0)).intValue() < RaceController.positions - 1) {
              PlayerCar.pitStopTimes.setElementAt(new Integer(((Integer)PlayerCar.pitStopTimes.elementAt(0)).intValue() + 1), 0);
            }
            break;
          case 2: 
            if (PlayerCar.pitStopCount > 2)
            {
              if (((Integer)PlayerCar.pitStopTimes.elementAt(1)).intValue() < ((Integer)PlayerCar.pitStopTimes.elementAt(2)).intValue() - 1) {
                PlayerCar.pitStopTimes.setElementAt(new Integer(((Integer)PlayerCar.pitStopTimes.elementAt(1)).intValue() + 1), 1);
              }
            }
            else if (((Integer)PlayerCar.pitStopTimes.elementAt(1)).intValue() < RaceController.positions - 1) {
              PlayerCar.pitStopTimes.setElementAt(new Integer(((Integer)PlayerCar.pitStopTimes.elementAt(1)).intValue() + 1), 1);
            }
            break;
          case 3: 
            if (((Integer)PlayerCar.pitStopTimes.elementAt(2)).intValue() < RaceController.positions - 1) {
              PlayerCar.pitStopTimes.setElementAt(new Integer(((Integer)PlayerCar.pitStopTimes.elementAt(2)).intValue() + 1), 2);
            }
            break;
          default: 
            break;
          }
          break;
        // Lap select raises positions with no upper limit here; left lowers it but not below 1.
        case 850: 
          RaceController.positions += 1;
          break;
        // Weather choice cycles 0 to 2: Sunny clears both RaceScene flags, Cloudy sets cloudy,
        // Drizzle sets cloudy and raining.
        case 880: 
          this.menu.selectedIndex += 1;
          if (this.menu.selectedIndex > 2) {
            this.menu.selectedIndex = 0;
          }
          switch (this.menu.selectedIndex)
          {
          case 0: 
            this.game.weather = "Sunny";
            RaceScene.cloudy = false;
            RaceScene.raining = false;
            break;
          case 1: 
            this.game.weather = "Cloudy";
            RaceScene.cloudy = true;
            RaceScene.raining = false;
            break;
          case 2: 
            this.game.weather = "Drizzle";
            RaceScene.cloudy = true;
            RaceScene.raining = true;
            break;
          default: 
            break;
          }
          break;
        default: 
          break;
        }
      }
      else if (this.game.leftKeyDown)
      {
        switch (this.screenState)
        {
        case 36: 
          this.menu.selectedIndex -= 1;
          if (this.menu.selectedIndex < 0) {
            this.menu.selectedIndex = 5;
          }
          switch (this.menu.selectedIndex)
          {
          case 0: 
            this.game.trackNo = 0;
            break;
          case 1: 
            this.game.trackNo = 1;
            break;
          case 2: 
            this.game.trackNo = 2;
            break;
          case 3: 
            this.game.trackNo = 3;
            break;
          case 4: 
            this.game.trackNo = 4;
            break;
          case 5: 
            this.game.trackNo = 5;
            break;
          default: 
            break;
          }
          break;
        case 100: 
          NameEntry.handleKey("left");
          break;
        case 820: 
          switch (this.menu.selectedIndex)
          {
          // Removing a stop keeps at least one and leaves the stored laps as they are; moving a
          // stop earlier keeps it at least one lap after the previous stop, with the first stop no
          // lower than 1.
          case 0: 
            if (PlayerCar.pitStopCount > 1) {
              PlayerCar.pitStopCount -= 1;
            }
            break;
          case 1: 
            if (((Integer)PlayerCar.pitStopTimes.elementAt(0)).intValue() > 1) {
              PlayerCar.pitStopTimes.setElementAt(new Integer(((Integer)PlayerCar.pitStopTimes.elementAt(0)).intValue() - 1), 0);
            }
            break;
          case 2: 
            if (((Integer)PlayerCar.pitStopTimes.elementAt(1)).intValue() > ((Integer)PlayerCar.pitStopTimes.elementAt(0)).intValue() + 1) {
              PlayerCar.pitStopTimes.setElementAt(new Integer(((Integer)PlayerCar.pitStopTimes.elementAt(1)).intValue() - 1), 1);
            }
            break;
          case 3: 
            if (((Integer)PlayerCar.pitStopTimes.elementAt(2)).intValue() > ((Integer)PlayerCar.pitStopTimes.elementAt(1)).intValue() + 1) {
              PlayerCar.pitStopTimes.setElementAt(new Integer(((Integer)PlayerCar.pitStopTimes.elementAt(2)).intValue() - 1), 2);
            }
            break;
          default: 
            break;
          }
          break;
        case 850: 
          RaceController.positions -= 1;
          if (RaceController.positions < 1) {
            RaceController.positions = 1;
          }
          break;
        case 880: 
          this.menu.selectedIndex -= 1;
          if (this.menu.selectedIndex < 0) {
            this.menu.selectedIndex = 2;
          }
          switch (this.menu.selectedIndex)
          {
          case 0: 
            this.game.weather = "Sunny";
            RaceScene.cloudy = false;
            RaceScene.raining = false;
            break;
          case 1: 
            this.game.weather = "Cloudy";
            RaceScene.cloudy = true;
            RaceScene.raining = false;
            break;
          case 2: 
            this.game.weather = "Drizzle";
            RaceScene.cloudy = true;
            RaceScene.raining = true;
            break;
          default: 
            break;
          }
          break;
        default: 
          break;
        }
      }
      else if (this.game.upKeyDown)
      {
        switch (this.screenState)
        {
        case 2: 
          // The main menu wraps at 5 or 6 according to which list paint shows, decided by the same
          // test.
          int menuLast;
          if ((!this.game.racePaused) && ((this.savedGame == "") || (this.savedGame == null))) {
            menuLast = 5;
          } else {
            menuLast = 6;
          }
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            this.menu.selectedIndex = menuLast;
          }
          break;
        case 3: 
          // Scrolling screens keep scrollOffset at zero or below: up moves back by 8 and stops at
          // 0, while down subtracts 8 with no lower limit.
          this.menu.scrollOffset += 8;
          if (this.menu.scrollOffset >= 0) {
            this.menu.scrollOffset = 0;
          }
          break;
        case 5: 
          this.menu.scrollOffset += 8;
          if (this.menu.scrollOffset > 0) {
            this.menu.scrollOffset = 0;
          }
          break;
        case 15: 
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            this.menu.selectedIndex = 5;
          }
          break;
        case 16: 
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            this.menu.selectedIndex = 2;
          }
          break;
        case 17: 
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            this.menu.selectedIndex = 1;
          }
          break;
        case 19: 
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            // The language list wraps at languageCount - 1.
            this.menu.selectedIndex = (this.menu.languageCount - 1);
          }
          break;
        case 31: 
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            this.menu.selectedIndex = 4;
          }
          break;
        case 80: 
          this.menu.scrollOffset += 8;
          if (this.menu.scrollOffset > 0) {
            this.menu.scrollOffset = 0;
          }
          break;
        case 85: 
          this.menu.scrollOffset += 8;
          if (this.menu.scrollOffset > 0) {
            this.menu.scrollOffset = 0;
          }
          break;
        case 90: 
          this.menu.scrollOffset += 8;
          if (this.menu.scrollOffset > 0) {
            this.menu.scrollOffset = 0;
          }
          break;
        case 100: 
          NameEntry.handleKey("up");
          break;
        case 700: 
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            this.menu.selectedIndex = 1;
          }
          break;
        case 810: 
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            this.menu.selectedIndex = 4;
          }
          break;
        case 820: 
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            // Pit strategy has one row for the count plus one per stop, so it wraps at
            // pitStopCount.
            this.menu.selectedIndex = PlayerCar.pitStopCount;
          }
          break;
        case 870: 
          this.menu.scrollOffset += 8;
          if (this.menu.scrollOffset > 0) {
            this.menu.scrollOffset = 0;
          }
          break;
        case 900: 
          if (this.menu.selectedIndex > 0) {
            this.menu.selectedIndex -= 1;
          } else {
            this.menu.selectedIndex = 1;
          }
          break;
        default: 
          break;
        }
      }
      else if (this.game.downKeyDown)
      {
        switch (this.screenState)
        {
        case 2: 
          int menuLast;
          if ((!this.game.racePaused) && ((this.savedGame == "") || (this.savedGame == null))) {
            menuLast = 5;
          } else {
            menuLast = 6;
          }
          if (this.menu.selectedIndex < menuLast) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        case 3: 
          this.menu.scrollOffset -= 8;
          break;
        case 5: 
          this.menu.scrollOffset -= 8;
          break;
        case 15: 
          if (this.menu.selectedIndex < 5) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        case 16: 
          if (this.menu.selectedIndex < 2) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        case 17: 
          if (this.menu.selectedIndex < 1) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        case 19: 
          if (this.menu.selectedIndex < this.menu.languageCount - 1) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        case 31: 
          if (this.menu.selectedIndex < 4) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        case 80: 
          this.menu.scrollOffset -= 8;
          break;
        case 85: 
          this.menu.scrollOffset -= 8;
          break;
        case 90: 
          this.menu.scrollOffset -= 8;
          break;
        case 100: 
          NameEntry.handleKey("down");
          break;
        case 700: 
          if (this.menu.selectedIndex < 1) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        case 810: 
          if (this.menu.selectedIndex < 4) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        case 820: 
          if (this.menu.selectedIndex < PlayerCar.pitStopCount) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        case 870: 
          this.menu.scrollOffset -= 8;
          break;
        case 900: 
          if (this.menu.selectedIndex < 1) {
            this.menu.selectedIndex += 1;
          } else {
            this.menu.selectedIndex = 0;
          }
          break;
        default: 
          break;
        }
      }
      else if (this.game.fireKeyDown)
      {
        switch (this.screenState)
        {
        // Intro: reads any saved championship before showing the main menu, stops the title music
        // and releases the large title image.
        case 1: 
          this.savedGame = SavedGameStore.load();
          this.screenState = 2;
          this.game.sound.stopTitle();
          this.menu.splashImage = null;
          break;
        case 2: 
          this.menu.scrollOffset = 0;
          // Without a pause or a save the short list is shown, so each selection here maps one
          // place earlier than in the resume list handled below.
          if ((!this.game.racePaused) && ((this.savedGame == "") || (this.savedGame == null)))
          {
            switch (this.menu.selectedIndex)
            {
            case 0: 
              openMenu(31, raceTypeItems, mainMenuItems, this.menu.selectedIndex);
              this.menu.selectedIndex = 0;
              break;
            case 1: 
              openMenu(3, null, mainMenuItems, this.menu.selectedIndex);
              this.menu.selectedIndex = 0;
              break;
            case 2: 
              openMenu(5, null, mainMenuItems, this.menu.selectedIndex);
              this.menu.selectedIndex = 0;
              break;
            case 3: 
              openMenu(15, optionsItems, mainMenuItems, this.menu.selectedIndex);
              this.menu.selectedIndex = 0;
              break;
            case 4: 
              openMenu(4, null, mainMenuItems, this.menu.selectedIndex);
              this.menu.selectedIndex = 0;
              break;
            case 5: 
              openMenu(700, null, mainMenuItems, this.menu.selectedIndex);
              this.menu.selectedIndex = 0;
              break;
            default: 
              break;
            }
            break;
          }
          switch (this.menu.selectedIndex)
          {
          case 0: 
            openMenu(31, raceTypeItems, mainMenuResumeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 1: 
            // Resume after a pause: slides back into the race and, when countdown is 2 or less,
            // restarts raceEndTime and adds the time from accumulatePause to lastPauseTime, which
            // the pit-stop timer subtracts.
            if (this.game.racePaused)
            {
              openMenu(10, null, mainMenuResumeItems, this.menu.selectedIndex);
              this.game.racePaused = false;
              if (this.game.countdown <= 2)
              {
                this.game.raceEndTime = System.currentTimeMillis();
                this.game.lastPauseTime += this.game.accumulatePause();
              }
              break;
            }
            // Resume of a saved championship: the save is read, passed to loadTrack, then erased
            // from storage, so it can be resumed once; an empty or unreadable save shows screen
            // 150.
            try
            {
              this.savedGame = SavedGameStore.load();
              System.out.println(new StringBuffer(" getting game from rms ").append(this.savedGame).toString());
            }
            catch (Exception ex)
            {
              this.screenState = 150;
              System.out.println(ex);
            }
            if ((this.savedGame != null) && (!this.savedGame.equals("")))
            {
              this.game.loadTrack(this.savedGame);
              System.gc();
              this.savedGame = "";
              SavedGameStore.save(this.savedGame);
              this.trackLoadStep = 0;
              break;
            }
            this.screenState = 150;
            break;
          case 2: 
            openMenu(3, null, mainMenuResumeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 3: 
            openMenu(5, null, mainMenuResumeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 4: 
            openMenu(15, optionsItems, mainMenuResumeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 5: 
            openMenu(4, null, mainMenuResumeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 6: 
            openMenu(700, null, mainMenuResumeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          default: 
            break;
          }
          break;
        case 3: 
          // Dropping the help text forces a reload on the next visit.
          this.menu.helpLines = null;
          this.menu.scrollOffset = 0;
          this.screenState = 2;
          break;
        case 4: 
          this.menu.aboutLines = null;
          this.menu.scrollOffset = 0;
          this.screenState = 2;
          break;
        case 5: 
          this.screenState = 2;
          NameEntry.cursorX = 10;
          NameEntry.cursorY = 103;
          break;
        case 6: 
          this.screenState = 2;
          break;
        case 15: 
          switch (this.menu.selectedIndex)
          {
          case 0: 
            this.menu.selectedIndex = 0;
            this.game.soundOn = !this.game.soundOn;
            break;
          case 1: 
            openMenu(19, null, optionsItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 2: 
            openMenu(200, null, optionsItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 3: 
            openMenu(16, difficultyItems, optionsItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 4: 
            this.game.autoAccelerate = !this.game.autoAccelerate;
            break;
          case 5: 
            if ((!this.game.racePaused) && ((this.savedGame == "") || (this.savedGame == null))) {
              openMenu(2, mainMenuItems, optionsItems, this.menu.selectedIndex);
            } else {
              openMenu(2, mainMenuResumeItems, optionsItems, this.menu.selectedIndex);
            }
            if (this.game.racePaused) {
              if ((!this.game.racePaused) && ((this.savedGame == "") || (this.savedGame == null))) {
                openMenu(2, mainMenuItems, optionsItems, this.menu.selectedIndex);
              } else {
                openMenu(2, mainMenuResumeItems, optionsItems, this.menu.selectedIndex);
              }
            }
            this.menu.selectedIndex = 0;
            break;
          default: 
            break;
          }
          break;
        case 16: 
          switch (this.menu.selectedIndex)
          {
          case 0: 
            this.game.difficulty = "Easy";
            break;
          case 1: 
            this.game.difficulty = "Medium";
            break;
          case 2: 
            this.game.difficulty = "Hard";
            break;
          default: 
            break;
          }
          // The difficulty string is set before applyDifficulty, and the slide then returns to
          // options.
          this.game.applyDifficulty();
          openMenu(15, optionsItems, difficultyItems, this.menu.selectedIndex);
          this.menu.selectedIndex = 0;
          break;
        case 17: 
          switch (this.menu.selectedIndex)
          {
          case 0: 
            this.game.soundOn = true;
            this.menu.selectedIndex = 0;
            this.screenState = 15;
            break;
          case 1: 
            this.game.soundOn = false;
            this.menu.selectedIndex = 0;
            this.screenState = 15;
            break;
          default: 
            break;
          }
          break;
        case 19: 
          // Each languageNames entry holds the language code after its first comma, e.g.
          // "English,en" gives "en"; the "texts" strings are then reloaded into translations.
          String lang = this.menu.languageNames[this.menu.selectedIndex];
          this.menu.languageCode = lang.substring(lang.indexOf(',') + 1, lang.length());
          this.menu.translationCount = this.menu.loadStrings("texts", this.menu.translations, 0);
          this.screenState = 15;
          break;
        case 31: 
          // Picking a race type releases the logo images and resets the weather to sunny. Quick
          // Race is mode 20 over 3 laps, Practice mode 20 with subMode 50 over 99 laps, GP Race
          // mode 40 and Championship mode 40 with subMode 30, both one lap; Championship starts at
          // track 0 and goes to lap select, the others to track select.
          this.menu.dbLogoImage = null;
          this.menu.logoImage = null;
          RaceScene.raining = false;
          RaceScene.cloudy = false;
          this.game.weather = "Sunny";
          switch (this.menu.selectedIndex)
          {
          case 0: 
            this.game.subMode = 0;
            this.game.mode = 20;
            this.game.qualRound = 0;
            RaceController.positions = 3;
            RaceController.laps = 3;
            openMenu(36, null, raceTypeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 1: 
            this.game.subMode = 50;
            this.game.mode = 20;
            this.game.qualRound = 0;
            RaceController.positions = 3;
            RaceController.laps = 99;
            openMenu(36, null, raceTypeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 2: 
            this.game.subMode = 0;
            this.game.mode = 40;
            this.game.qualRound = 0;
            RaceController.positions = 3;
            RaceController.laps = 1;
            openMenu(36, null, raceTypeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 3: 
            this.game.subMode = 30;
            this.game.mode = 40;
            this.game.qualRound = 0;
            RaceController.positions = 3;
            RaceController.laps = 1;
            this.game.trackNo = 0;
            openMenu(850, null, raceTypeItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 4: 
            if ((!this.game.racePaused) && ((this.savedGame == "") || (this.savedGame == null))) {
              openMenu(2, mainMenuItems, raceTypeItems, this.menu.selectedIndex);
            } else {
              openMenu(2, mainMenuResumeItems, raceTypeItems, this.menu.selectedIndex);
            }
            this.menu.selectedIndex = 0;
            break;
          default: 
            break;
          }
          break;
        case 34: 
          this.screenState = 10;
          break;
        case 35: 
          // Random weather for the coming track, then the weather screen, 890.
          switch (Math.abs(RaceScene.random.nextInt()) % 3)
          {
          case 0: 
            this.game.weather = "Sunny";
            RaceScene.cloudy = false;
            RaceScene.raining = false;
            break;
          case 1: 
            this.game.weather = "Cloudy";
            RaceScene.cloudy = true;
            RaceScene.raining = false;
            break;
          case 2: 
            this.game.weather = "Drizzle";
            RaceScene.cloudy = true;
            RaceScene.raining = true;
            break;
          default: 
            break;
          }
          this.menu.selectedIndex = 0;
          this.screenState = 890;
          break;
        case 36: 
          if (this.menu.selectedIndex == 0) {
            this.game.trackNo = 0;
          }
          this.menu.selectedIndex = 0;
          // Practice lets the player pick the weather on 880; quick and GP races get a random one
          // shown on 890.
          if (this.game.subMode == 50)
          {
            this.screenState = 880;
            break;
          }
          if ((20 == this.game.mode) || (40 == this.game.mode))
          {
            this.screenState = 890;
            switch (Math.abs(RaceScene.random.nextInt()) % 3)
            {
            case 0: 
              this.game.weather = "Sunny";
              RaceScene.cloudy = false;
              RaceScene.raining = false;
              break;
            case 1: 
              this.game.weather = "Cloudy";
              RaceScene.cloudy = true;
              RaceScene.raining = false;
              break;
            case 2: 
              this.game.weather = "Drizzle";
              RaceScene.cloudy = true;
              RaceScene.raining = true;
              break;
            default: 
              break;
            }
            break;
          }
          this.screenState = 880;
          break;
        case 80: 
          // Leaving the results restores the default player label.
          this.game.race.player.label = "Player";
          this.screenState = 2;
          break;
        case 85: 
          if (this.game.mode == 30)
          {
            this.menu.scrollOffset = 0;
            this.screenState = 90;
          }
          break;
        case 90: 
          // Standings confirmed: records are reloaded and the main menu is set. On tracks 0 to 4
          // of a championship the score and any track record are saved and the next track's
          // qualifying is prepared, moving to screen 35, whose fire press picks the weather; after
          // track 5 the final score is saved and the resume save erased.
          SaveGameStoreHolder.load();
          this.screenState = 2;
          this.menu.scrollOffset = 0;
          if (this.game.mode == 30)
          {
            if (this.game.trackNo < 5)
            {
              try
              {
                SaveGameStoreHolder.saveChampion(this.game.score, NameEntry.name);
                // The player's total time is narrowed to int for the record test and the save.
                if (SaveGameStoreHolder.isTrackRecord(this.game.trackNo, (int)this.game.race.player.totalTime)) {
                  SaveGameStoreHolder.saveTrackRecord(this.game.trackNo, (int)this.game.race.player.totalTime, NameEntry.name);
                }
                this.game.subMode = 30;
                this.game.mode = 40;
                this.game.qualRound = 0;
                RaceController.laps = 1;
                this.game.trackNo += 1;
                this.menu.selectedIndex = this.game.trackNo;
                this.screenState = 35;
              }
              catch (Exception ex)
              {
                System.out.println(new StringBuffer("reset error = ").append(ex).toString());
                ex.printStackTrace();
              }
              break;
            }
            SaveGameStoreHolder.saveChampion(this.game.score, NameEntry.name);
            this.savedGame = "";
            SavedGameStore.save(this.savedGame);
          }
          break;
        case 100: 
          // When handleKey returns true the next screen depends on mode, as after the race-over
          // banner.
          boolean selected = NameEntry.handleKey("select");
          try
          {
            if (selected)
            {
              if (this.game.mode == 30)
              {
                this.game.race.player.label = NameEntry.name;
                this.menu.scrollOffset = 0;
                this.screenState = 85;
              }
              else if (this.game.mode == 20)
              {
                this.game.race.player.label = NameEntry.name;
                this.menu.scrollOffset = 0;
                this.menu.selectedIndex = 0;
                this.screenState = 80;
              }
              else if (this.game.mode == 40)
              {
                this.game.race.player.label = NameEntry.name;
                this.menu.scrollOffset = 0;
                this.screenState = 870;
              }
            }
          }
          catch (Exception ex)
          {
            System.out.println(new StringBuffer("fiund ").append(ex).toString());
            ex.printStackTrace();
          }
          break;
        case 150: 
        case 151: 
          this.screenState = 2;
          this.menu.selectedIndex = 0;
          break;
        // Row 0 confirms quitting; any other row returns to the main menu.
        case 700: 
          switch (this.menu.selectedIndex)
          {
          case 0: 
            this.midlet.quit();
            break;
          default: 
            break;
          }
          this.menu.selectedIndex = 0;
          this.screenState = 2;
          break;
        case 810: 
          switch (this.menu.selectedIndex)
          {
          case 0: 
            openMenu(811, null, tuningItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 1: 
            openMenu(812, null, tuningItems, this.menu.selectedIndex);
            this.menu.selectedIndex = 0;
            break;
          case 2: 
            // Adding one and masking with 1 toggles tireType between 0, shown as Hard, and 1,
            // shown as Soft.
            PlayerCar.tireType += 1;
            PlayerCar.tireType &= 1;
            break;
          case 3: 
            // Start: tolerance depends on tire and weather, 0.3 for hard tires in rain or soft
            // tires in the dry, otherwise 0.1.
            PlayerCar.timeSamples[1] = 0L;
            PlayerCar.timeSamples[0] = 0L;
            if (PlayerCar.tireType == 0)
            {
              if (RaceScene.raining) {
                this.game.tolerance = FixedMath.parse("0.3");
              } else {
                this.game.tolerance = FixedMath.parse("0.1");
              }
            }
            else if (RaceScene.raining) {
              this.game.tolerance = FixedMath.parse("0.1");
            } else {
              this.game.tolerance = FixedMath.parse("0.3");
            }
            // a grand prix without completed qualifying goes to the qualifying screen first
            if ((this.game.mode == 40) && ((this.game.subMode == 0) || (this.game.subMode == 30)) && (this.game.qualRound == 0))
            {
              openMenu(830, null, tuningItems, this.menu.selectedIndex);
              break;
            }
            // Bindings are reloaded before the race so changes from key setup apply, and track
            // loading restarts from step 0 behind the slide to 75.
            loadKeyBindings();
            this.game.newRace(this.game.mode);
            System.gc();
            this.trackLoadStep = 0;
            openMenu(75, null, tuningItems, this.menu.selectedIndex);
            break;
          case 4: 
            // Going back to the menu from a championship saves progress in the same form as
            // pausing, so Resume Game appears.
            if ((this.game.subMode == 30) || (this.game.mode == 30))
            {
              String str = new StringBuffer(String.valueOf(this.game.trackNo)).append("#").append(NameEntry.name).append("@").append(this.game.score).append(this.game.encodeScores()).toString();
              System.out.println(new StringBuffer("saving game = ").append(str).toString());
              SavedGameStore.save(str);
              this.savedGame = str;
            }
            if ((!this.game.racePaused) && ((this.savedGame == "") || (this.savedGame == null))) {
              openMenu(2, mainMenuItems, tuningItems, this.menu.selectedIndex);
            } else {
              openMenu(2, mainMenuResumeItems, tuningItems, this.menu.selectedIndex);
            }
            this.menu.selectedIndex = 0;
            break;
          default: 
            break;
          }
          break;
        case 811: 
          this.screenState = 810;
          this.menu.selectedIndex = 0;
          break;
        case 812: 
          this.screenState = 810;
          this.menu.selectedIndex = 0;
          break;
        case 820: 
          this.menu.selectedIndex = 0;
          this.screenState = 810;
          break;
        case 830: 
          // qualRound is carried across newRace(40) before the qualifying track loads.
          int round = this.game.qualRound;
          this.game.newRace((byte)40);
          this.game.qualRound = round;
          loadKeyBindings();
          System.gc();
          this.trackLoadStep = 0;
          this.screenState = 75;
          break;
        case 850: 
          this.menu.selectedIndex = 0;
          this.screenState = 35;
          break;
        case 870: 
          // After the first qualifying round a championship starts the race itself: mode 30, laps
          // taken from positions, qualRound reset before newRace(30), the player's next pit lap
          // read from pitStopTimes at pitStopIndex, then track loading. A GP race instead returns
          // to tuning in mode 20. In any other round another qualifying run follows.
          if (1 == this.game.qualRound)
          {
            if (this.game.subMode == 30)
            {
              this.game.qualRound = 1;
              RaceController.laps = RaceController.positions;
              this.game.mode = 30;
              this.screenState = 820;
              loadKeyBindings();
              this.game.qualRound = 0;
              this.game.newRace((byte)30);
              this.game.race.player.nextPitLap = (Integer)PlayerCar.pitStopTimes.elementAt(PlayerCar.pitStopIndex);
              System.gc();
              this.trackLoadStep = 0;
              this.screenState = 75;
              this.menu.scrollOffset = 0;
              this.menu.selectedIndex = 0;
              break;
            }
            this.game.mode = 20;
            this.screenState = 810;
            this.menu.scrollOffset = 0;
            this.menu.selectedIndex = 0;
            System.out.println(new StringBuffer("dsadsa:").append(this.game.qualRound).toString());
            RaceController.laps = RaceController.positions;
            break;
          }
          this.screenState = 830;
          this.menu.scrollOffset = 0;
          this.menu.selectedIndex = 0;
          break;
        case 880: 
          this.screenState = 810;
          break;
        case 890: 
          // Quick races load the track at once; races longer than six of RaceController.positions
          // spread the pit stops evenly and open pit strategy, the rest go to tuning. With
          // positions 10 and one stop the laps become 5, 10 and 15.
          if ((this.game.mode == 20) && (this.game.subMode == 0))
          {
            loadKeyBindings();
            PlayerCar.timeSamples[1] = 0L;
            PlayerCar.timeSamples[0] = 0L;
            this.game.newRace(this.game.mode);
            System.gc();
            this.trackLoadStep = 0;
            this.screenState = 75;
            break;
          }
          if (RaceController.positions > 6)
          {
            PlayerCar.pitStopTimes.setElementAt(new Integer(RaceController.positions / (PlayerCar.pitStopCount + 1)), 0);
            PlayerCar.pitStopTimes.setElementAt(new Integer(2 * RaceController.positions / (PlayerCar.pitStopCount + 1)), 1);
            PlayerCar.pitStopTimes.setElementAt(new Integer(3 * RaceController.positions / (PlayerCar.pitStopCount + 1)), 2);
            this.screenState = 820;
            break;
          }
          this.screenState = 810;
          break;
        case 900: 
          switch (this.menu.selectedIndex)
          {
          // Sound choice from the start-up prompt, then the intro.
          case 0: 
            this.game.soundOn = true;
            break;
          case 1: 
            this.game.soundOn = false;
            break;
          default: 
            break;
          }
          this.menu.selectedIndex = 0;
          this.screenState = 1;
          break;
        default: 
          break;
        }
      }
      // Set after every handled press, so the action is not repeated until releaseHeldKeys clears
      // it.
      this.keyLatch = 1;
    }
  }
  
  /**
   * True if any of SettingsStore.values 1 to 5 is 0, meaning a binding is still unset; index 0 is
   * not checked.
   */
  public final boolean hasUnboundKey()
  {
    for (int i = 1; i < 6; i++) {
      if (SettingsStore.values[i] == 0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Called from paint when a release is pending; clears the latch so the next press acts, and ends
   * a finished key assignment as keyReleased does on key setup.
   */
  public final void releaseHeldKeys()
  {
    this.game.keyReleasePending = false;
    if (this.keyLatch == 1) {
      this.keyLatch = 0;
    }
    if (this.keyAssigned)
    {
      this.keyAssignStep = 0;
      this.menu.waitingForKey = false;
      loadKeyBindings();
      this.keyAssigned = false;
    }
  }
  
  /**
   * Runs when the canvas leaves the display; a running race is paused as with the '0' key,
   * championship progress included, and errors are printed rather than passed to the platform.
   */
  public final void hideNotify()
  {
    try
    {
      if (this.screenState == 10)
      {
        this.game.racePaused = true;
        this.game.clearKeysPending = true;
        this.screenState = 2;
        this.game.raceStartTime = System.currentTimeMillis();
        if (this.game.mode == 30)
        {
          String str = new StringBuffer().append(this.game.trackNo).append("#").append(NameEntry.name).append("@").append(this.game.score).append(this.game.encodeScores()).toString();
          
          System.out.println(new StringBuffer("hide notify = ").append(str).toString());
          SavedGameStore.save(str);
        }
      }
    }
    catch (Exception ex)
    {
      System.out.println(new StringBuffer("hideNotify").append(ex).toString());
    }
  }
  
  /**
   * Stops all four sounds; race and menu state are kept.
   */
  public final void releaseResources()
  {
    this.game.sound.stopTitle();
    this.game.sound.stopMenu();
    this.game.sound.stopCrash();
    this.game.sound.stopCar();
  }
  
  /**
   * Only clears running; nothing else is stopped here.
   */
  public final void stopThreads()
  {
    this.running = false;
  }
}
