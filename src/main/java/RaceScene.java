/*
 * Runs one race for the player's car and nine rivals. update reads the session's key flags, steers
 * the player, scrolls the backdrop offsets and advances each rival, while drawScene,
 * drawBackground and drawHorizon paint a frame from the player's drawingState and its two
 * track-axis vectors. drawScene projects grass bands, road quads with edge strips and side
 * banners, trackside objects with contact tests, streak lines, rain and a minimap, all through one
 * scale-over-depth projection mirrored about the screen width. Standings use racers, a car array
 * kept apart from the live rivals: copyRivalState fills it, getTimeWiseSorting or placeByLapTimes
 * orders it, setScore gives out points by position and setTotalScores folds them into the static
 * season tables. Scratch vectors and screen coordinates are statics shared across instances, so
 * two scenes drawing at once would overwrite each other's values.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * Holds one race: the rival cars, the standings arrays, and the pseudo-3D drawing of road, side
 * objects and minimap. Most fields are static and shared by every instance, so a new scene
 * overwrites the previous one's centre, retired count and retirement limit.
 */
public final class RaceScene {

    /**
     * Controller that supplies screen size, key flags, images, sound, trackNo and the running
     * score; the constructor also stores it in Car.race.
     */
    RaceController session;
    PlayerCar player;
    /**
     * Number of live rivals; racers has one slot more, index carCount, which getTimeWiseSorting
     * and placeByLapTimes fill with the player's entry.
     */
    static int carCount    = 9;
    /**
     * Ten-slot standings array built as separate Car objects from rivals, so it only sees rival
     * progress through copyRivalState.
     */
    Car[] racers;
    /**
     * Live rival cars, advanced by update and placed on the minimap by drawScene.
     */
    Car[] rivals;
    /**
     * Ring of track sectors; drawScene and getTimeWiseSorting read its length, so it must be
     * assigned before either runs.
     */
    Sector[] segments;
    static int retiredCount;
    /**
     * Replaced in the constructor with a random value from 1 to 3.
     */
    static int maxRetired  = 3;
    /**
     * Horizontal offsets of the three-tile backdrop rows, changed by update and read by
     * drawBackground.
     */
    static int sceneryScrollX=0;
    static int fenceScrollX=0;

    /**
     * Tables of four-int rows handed to TileSprite; every car type built here takes table 0.
     */
    static int[][][] trackData = {
            {{0,0,82,41},{0,42,73,35},{0,79,65,30},{0,113,57,24},{58,115,50,22},{66,91,42,18},{75,64,33,13},{81,43,27,10},{87,25,17,7},{90,11,12,5}},
            {{0,0,63,56},{0,56,57,51},{0,107,49,45},{0,152,44,39},{45,157,38,34},{52,129,31,28},{59,103,24,22},{62,71,18,17},{67,52,13,12},{71,28,5,4}},
            {{0,0,19,85},{0,85,19,79},{0,164,16,76},{0,240,17,72},{17,244,16,68},{19,182,14,60},{21,129,10,51},{22,81,9,42},{22,44,8,32},{25,24,2,16}},
            {{0,0,149,61},{0,61,142,59},{0,120,134,56},{0,178,127,51},{129,179,119,50},{137,129,111,45},{142,91,90,36},{149,56,73,31},{163,32,42,18},{172,8,22,9}}
     };
    /**
     * Projection factor: a camera-space point lands scale*x/depth pixels from the centre, so x 10
     * at depth 100 gives 10*270/100 = 27 px.
     */
    final long scale = FixedMath.fromWhole(270);
    /**
     * Minimap picture and its world-to-pixel factors, assigned outside this file; they scale
     * offsets from Sector.minX and Sector.minY.
     */
    Image minimapImage ;
    long minimapScaleX;
    long minimapScaleY;
    /**
     * Static and reordered by setTotalScores into season order, so the next RaceScene constructor
     * names its cars in that order; carScores stays index-aligned with it.
     */
    static String[] carNames = {
            "Coulthard",
            "Blomfeld",
            "Bratsal",
            "Makkonen",
            "Trolig",
            "Lloyd",
            "Eisatanu",
            "Zipper",
            "Tenderfoot"
     };

    /**
     * Season totals, swapped together with carNames so index i always belongs to carNames[i].
     */
    static int[] carScores = {
             0,
             0,
             0,
             0,
             0,
             0,
             0,
             0,
             0
      };

    /**
     * Three sprites shared by all cars; cars pick one by index modulo 3, so cars 0, 3 and 6 share
     * the first.
     */
    static TileSprite[] carTypes  ={new TileSprite("yaicar", trackData[0]),
                                          new TileSprite("raicar", trackData[0]),
                                          new TileSprite("gaicar", trackData[0])};
    /**
     * Model used for the player's standings entries created in getTimeWiseSorting and
     * placeByLapTimes.
     */
    static TileSprite playerModel;
    static TileSprite startLineSprite;
    static TileSprite bannerSprite;
    Image[] images = new Image[2];
    final static int[][] colorPairs = {{0xFFFFFFFF, 0xFFFF0000},{0xFFFFFFFF, 0xFFFF0000},{0xFFFFFFFF, 0xFFFF0000},
                                                   {0xFFFFFFFF, 0xFFFF0000},{0xFFFFFFFF, 0xFFFF0000},{0xFFFFFFFF, 0xFFFF0000}};
    /**
     * Points by finishing index: index 0 gets 10, index 7 gets 1, and every later index 0.
     */
    static int[] scoreTable = {10,8,6,5,4,3,2,1,0,0, 0,0,0,0,0, 0,0, 0,0,0, 0};
    /**
     * Offset added to every estimated finishing time in getTimeWiseSorting.
     */
    long timeBase;

    /**
     * Scratch vectors reused by drawRoadSegment, drawStartLine and the minimap code; no value
     * survives from one call to the next.
     */
    static FixedVector pointA=new FixedVector();
    static FixedVector pointB=new FixedVector();
    static FixedVector pointC=new FixedVector(),pointD=new FixedVector();

    /**
     * One colour per streak; it needs at least as many entries as curveHeights because drawScene
     * indexes both with the same s.
     */
    int[] palette = {0x525252,0x555555,0x808080,0x676767,0x707070,0x828282,0x666666};
    /**
     * Lateral offsets of the streak lines, pre-multiplied by scale so dividing by a phase gives
     * pixels directly; drawScene rerolls an entry whenever its streak resets.
     */
    long[] curveHeights    = {
             FixedMath.mul(FixedMath.parse("0.0"), scale)  ,
             FixedMath.mul(FixedMath.parse("-5.0"), scale) ,
             FixedMath.mul(FixedMath.parse("5.0"), scale)  ,
             FixedMath.mul(FixedMath.parse("-15.0"), scale),
             FixedMath.mul(FixedMath.parse("15.0"), scale) ,
             FixedMath.mul(FixedMath.parse("-8.0"), scale) ,
             FixedMath.mul(FixedMath.parse("8.0"), scale)
    };
    /**
     * Depth of each streak's near end; drawScene lowers it with speed every frame and pushes it
     * back out below resetThreshold.
     */
    long[] curvePhases = {
             FixedMath.parse("10.0"),
             FixedMath.parse("20.0"),
             FixedMath.parse("30.0"),
             FixedMath.parse("25.0"),
             FixedMath.parse("15.0"),
             FixedMath.parse("0.0"),
             FixedMath.parse("8.0")
    };
    /**
     * Vertical counterpart of curveHeights, the same for every streak, so each streak's row is
     * centerY plus curveSlope/phase.
     */
    long curveSlope        = FixedMath.mul(FixedMath.parse("10.0"), scale);
    /**
     * Depth length of every streak, recomputed each frame from the player's speed.
     */
    long curveSpan;
    final int curveCount      = curveHeights.length;
    /**
     * Streaks whose phase drops below resetThreshold are sent back out to roughly resetValue plus
     * the amount they overshot.
     */
    final long resetThreshold = FixedMath.fromWhole(10);
    final long resetValue     = FixedMath.fromWhole(30);

    static Random random = new Random();
    /**
     * Grass-band scroll state: scrollPos falls with speed, scrollLaps counts each wrap of 245760
     * and flips the band colours.
     */
    static int bandOffset;
    static int scrollPos;
    static int scrollLaps;
    /**
     * Row of the current and previous grass-band edge, relative to the screen centre.
     */
    static int horizonY;
    static int prevHorizonY;
    static int grassColorLight = 0xFF7DFF00;
    static int grassColor    = 0xFF199B00;
    /**
     * Chooses between each track object's primary bottom-aligned sprite and its centred overlay
     * sprite.
     */
    static boolean usePrimarySprite = true;

    /**
     * Rain dashes; drawScene reads and moves entries 0 and 1 of each row as the dash's x and y.
     */
    int[][] dashes    = {
             {10,90,10,10},{20,100,10,10},{30,120,10,10},{40,110,10,10},{50,120,10,10},
             {60,160,10,10},{70,150,8,10},{80,170,10,10},{90,130,10,10},{100,110,10,10},
             {120,100,10,10},{130,120,10,10},{140,150,10,10},{150,160,10,10},{160,130,10,10},
             {170,140,10,10},{180,180,10,10},{190,220,10,10},{200,260,10,10},{210,280,10,10},
             {220,300,10,10},{230,270,10,10},{240,250,10,10},{15,50,10,10},{25,40,10,10},
             {35,70,10,10},{45,60,10,10},{55,40,10,10},{65,20,10,10},{75,80,10,10},
             {85,50,10,10},{95,70,10,10},{105,80,10,10},{125,90,10,10},{135,80,10,10},
             {145,60,10,10},{155,50,10,10},{165,70,10,10},{175,60,10,10},{185,40,10,10},
             {195,70,10,10},{205,50,10,10},{215,30,10,10},{225,80,10,10},{235,120,10,10},
             {245,150,10,10},{20,250,10,10},{30,260,10,10},{40,270,10,10},{50,280,10,10},
             {60,290,10,10},{70,250,10,10},{80,220,8,10},{90,230,10,10},{100,210,10,10},
             {110,280,10,10},{120,290,10,10},{140,310,10,10},{150,320,10,10},{160,290,10,10},
             {170,260,10,10},{180,250,10,10},{190,290,10,10},{200,300,10,10},{210,310,10,10},
             {220,330,10,10},{230,200,10,10},{240,180,10,10},{250,190,10,10},{25,240,10,10},
             {35,260,10,10},{45,280,10,10},{55,250,10,10},{65,270,10,10},{75,290,10,10},
             {85,230,8,10},{95,210,10,10},{105,250,10,10},{115,260,10,10},{125,240,10,10},
             {145,290,10,10},{155,310,10,10},{165,320,10,10},{175,330,10,10},{185,310,10,10},
             {195,300,10,10},{205,290,10,10},{215,280,10,10},{225,300,10,10},{235,310,10,10},
             {245,320,10,10},{255,330,10,10}};
    /**
     * Per-segment visibility list filled by drawTrackObjects, kept in falling depth order; 20
     * entries match the 20 object slots so it cannot overflow.
     */
    static long[] hitX      = new long[20];
    static long[] hitDepth  = new long[20];
    static int[] hitIndex   = new int[20];
    static int visibleCount;
    static int screenX1;
    static int screenY1;
    static int leftX;
    static int leftY;
    static int bandWidth;
    static int clipY;
    static int screenX2;

    /**
     * Added to the negated offsetTime for every projected row; since it is the same for every
     * point, a row depends only on depth.
     */
    static final long baseY = FixedMath.fromWhole(0);
    static final long baseX = FixedMath.fromWhole(0);

    /**
     * Scratch vectors for the world-to-camera transform: local points relative to drawingState,
     * then dotted with the two track-state axes.
     */
    static FixedVector worldA = new FixedVector();
    static FixedVector worldB = new FixedVector();
    static FixedVector localA = new FixedVector();
    static FixedVector localB = new FixedVector();
    static FixedVector screenPoint  = new FixedVector();

    /**
     * Screen centre, set by the constructor and again by every drawTrackObjects call.
     */
    static int centerX;
    static int centerY;

    static int stripeCount;
    /**
     * Road width used to size bandWidth and stripeCount as trackWidth/depth.
     */
    static final long trackWidth       = FixedMath.fromWhole(200);
    /**
     * Depth below which drawRoadSegment clamps corners onto this plane and drawTrackObjects and
     * the streaks cull.
     */
    static final long nearPlane        = FixedMath.parse("0.5");

    /**
     * Distance along a sector's pointB direction needed to bring a clamped corner's depth up to
     * nearPlane.
     */
    static long gap;
    /**
     * Screen corners of the current road quad (p1 to p4) and of its inner strip edges (p5 to p8),
     * all already mirrored about the screen width.
     */
    int p1x, p1y;
    int p2x, p2y;
    int p3x, p3y, p4x, p4y;
    int p5x, p5y, p6x, p6y, p7x, p7y, p8x, p8y;
    /**
     * Two strip colours, indexed by the segment parity and its flip, so each side alternates
     * colour from segment to segment.
     */
    static int[] roadStripes;

    /**
     * Entry 1 is used in the rain, entry 0 otherwise.
     */
    static int[] stripeColorPair;

    /**
     * Weather flags: cloudy picks the sky image, raining picks the road colour and turns on the
     * rain dashes.
     */
    static boolean cloudy;
    static boolean raining;


    /**
     * One row of three ascending time thresholds per track, indexed by session.trackNo in
     * placeByLapTimes, where each is compared with twice its value.
     */
    final static long[][] timeTiers;

    static {
        new FixedVector();
        stripeColorPair = new int[]{0xFF787878, 0xFF555555};
        timeTiers = new long[][]
                   {	 {73000,78000,83000},
     				   {90000,98000,110000},
     				   {66000,76000,80000},
     				   {73000,78000,83000},
     				   {105000,117000,120000},
     				   {75000,92000,98000} };
    }

/**
 * Builds the player car and two parallel sets of cars from the shared sprite and name tables, and
 * resets the static retirement state.
 */
public RaceScene(
    RaceController session,
    byte raceSpecs
    ){
    // These statics are shared by every drawing method; drawTrackObjects resets them again each
    // call.
    centerX = (session.screenWidth>>1);
    centerY = (session.screenHeight>>1); 

    this.session = session;
    // The statics are set before any Car is built, so the Car constructors already see this
    // scene and session.
    Car.world = this;
    Car.race = session;

    // Built after Car.world and Car.race are set, like every car below.
    player = new PlayerCar(session);

    // Live rivals; with carCount 9 and three types, the type cycles 0,1,2 three times.
    rivals = new Car[carCount];
    racers = new Car[10];
    for (int i=0; i<carCount; i++){
        rivals[i] = new Car(carTypes[i%(carTypes.length)], carNames[i%(carNames.length)]);
    }

    // Standings entries built the same way; slot 9 wraps to type 0 and the first name, and is
    // replaced with the player's entry during sorting.
    for (int i = 0; i < racers.length; i++){
        racers[i] = new Car(carTypes[i%(carTypes.length)], carNames[i%(carNames.length)]);
    }

    retiredCount = 0;

    // Shifting right by one keeps the value away from Integer.MIN_VALUE, so Math.abs is
    // non-negative and the result is 1, 2 or 3.
    maxRetired = Math.abs(random.nextInt()>>1)%3 + 1;

    }
    /**
     * Gives the player points for PlayerCar.playerPlace and gives each racers slot the points for
     * its index, so racers must already be in finishing order. A place of 0 or beyond the table
     * throws before any score changes, and the exception is only printed.
     */
    public final void setScore(){ 
    	try {
		    // Place 1 reads index 0, so a winner gets 10 points added to session.score.
		    player.racePoints = scoreTable[PlayerCar.playerPlace-1];
		    session.score += player.racePoints;
		    for (int i = 0; i < racers.length; i++){
		    	// Slot i earns scoreTable[i] whether or not it holds the player's entry, and
		    	// totalPoints accumulates across races.
		    	racers[i].points = scoreTable[i];
		    	racers[i].totalPoints += racers[i].points;
		    }
		    } 
		    catch(Exception e) {
        System.out.println(("error in setScore = ")+e);
        }
    }
    
    /**
     * Adds this race's points to the season totals, ranks the totals, and sets qualRound to the
     * player's place.
     */
    public final void setTotalScores(){
    try {
    	
    	 // For each season name, the first racers entry with the same name adds its race points;
    	 // names with no matching entry gain nothing, and duplicate names only credit the first
    	 // match.
    	 for (int i = 0; i < carNames.length; i++) {
             for (int k= 0; k < racers.length; k++) {
                 if (carNames[i].equals(racers[k].name)) {
                     carScores[i] += racers[k].points;
                     break;
                 }
             }
         }

         // Exchange sort into descending totals: each later entry with a higher total is swapped
         // to position i. Equal totals are never swapped, so they keep their relative order.
         for (int i = 0; i < carNames.length-1; i++) {
             for (int j = i; j < carNames.length; j++) {
                  if (carScores[i]<carScores[j]) {
                	  
                      String swapName = carNames[i];
                      carNames[i] = carNames[j];                      
                      carNames[j] = swapName; 
                      
                      int swapScore = carScores[i];
                      carScores[i] = carScores[j];                     
                      carScores[j] = swapScore;                      
                  } 
             }                                
         }
        
     	// Default when no total is matched; with nine names this means tenth place by index.
     	session.qualRound = carNames.length;
     	for (int i = 0; i < carNames.length; i++){
         
         // The first total the player's score equals or beats gives the index. Ties put the player
         // ahead. If every total is higher, the player is last.
         if(session.score >= carScores[i]){
        	 session.qualRound = i;
        	 return;
         }
         
		}
		}
         catch(Exception e) {
             System.out.println(("set Total Scores = ")+e);
         }
    }

    /**
     * Estimates a finishing time for each unfinished or retired rival, sorts racers by time, then
     * inserts the player's entry at PlayerCar.playerPlace-1 and adjusts times and laps so the
     * table agrees with the player's place.
     */
    public final void getTimeWiseSorting(){
	    System.out.println("getTimeWiseSorting()");
	    long distance = 0, restOfLap = 0;
	    int sortValue = 0;
	    Car temp;
		// Only the first carCount slots hold rivals; slot carCount is rebuilt below.
		for (int i = 0; i < carCount; i++){
		    // Racers failing this test keep their existing sortKey (totalTime).
		    if ( (temp = racers[i]).lap <= RaceController.laps || temp.retired ){
		        distance = restOfLap = 0;
		        // Full track length, summed afresh for every racer.
		        for(int j = 0; j<segments.length; j++)
		            distance += segments[j].length;
		        // Length from the racer's current sector to the end of the lap.
		        for(int j = temp.segmentIndex; j<segments.length; j++){
		            restOfLap += segments[j].length;
		        }
		        // remaining distance: rest of this lap plus any laps still to drive
		        distance = restOfLap + FixedMath.mul(FixedMath.fromWhole(RaceController.laps-temp.lap), distance) + temp.physics.z;
		        // Time key is 85 times distance over speed. Example: 1000 units left at speed 20
		        // gives 85*50 = 4250, added to timeBase.
		        sortValue = (int)FixedMath.toWhole(FixedMath.mul(FixedMath.fromWhole(85), FixedMath.div(distance, temp.speed)));
		        // Retired racers get a key just under the player's placeholder, so the
		        // placeholder still sorts last.
		        if (temp.retired) sortValue = Integer.MAX_VALUE;
		        temp.totalTime = timeBase + sortValue;
		    }
		}
		
		// A fresh placeholder with the largest possible time sorts to the final slot, where the
		// code below picks it up.
		racers[carCount] = new Car(playerModel, player.label);
	    racers[carCount].totalTime = Long.MAX_VALUE;
	
	    try{
	        // Exchange sort, ascending by totalTime; ties keep their order.
	        for (int i = 0; i < racers.length-1; i++){
	            for (int j = i+1; j < racers.length; j++){
	                if (racers[i].totalTime > racers[j].totalTime){
	                    temp = racers[i];
	                    racers[i] = racers[j];
	                    racers[j] = temp;
	                }
	            }
	        }
		} catch(Exception e) {
            System.out.println(("error in getTimeWiseSorting() = ")+e);
            }
	    
		
		// The placeholder, now in the last slot because its time is Long.MAX_VALUE.
		temp = racers[carCount];
	    // Shifts entries from playerPlace-1 onward down by one, overwriting the last slot whose
	    // placeholder is held in temp. Example: place 3 moves slots 2 to 8 into 3 to 9.
	    for (int i = racers.length-1; i > PlayerCar.playerPlace-1; i--)
		    racers[i] = racers[i-1];
		// The placeholder takes the player's name, time, laps and race points, so setScore and the
		// results table show the player there.
		racers[PlayerCar.playerPlace-1] = temp;
		racers[PlayerCar.playerPlace-1].name = player.label;
		racers[PlayerCar.playerPlace-1].totalTime = player.totalTime;
		racers[PlayerCar.playerPlace-1].lap = player.lapsDone;
		racers[PlayerCar.playerPlace-1].points = player.racePoints;
	
		// Racers placed behind the player cannot show a shorter time: any such time is raised to
		// exactly the player's time.
		for (int i = PlayerCar.playerPlace; i < racers.length; i++){
		    if (racers[i].totalTime < player.totalTime){
		        racers[i].totalTime += player.totalTime - racers[i].totalTime;
		    }
		}
		for (int i = 1; i < racers.length; i++){
		    // A racer cannot show more laps than the one ahead of it, unless that one has already
		    // reached RaceController.laps laps.
		    if (racers[i-1].lap < RaceController.laps && racers[i].lap > racers[i-1].lap)
		        racers[i].lap = racers[i-1].lap;
		}
	
    }
    
    /**
     * Eases carFrame toward 3 in normal running. leftKeyDown lowers it to a floor of 0, and
     * rightKeyDown raises it to a cap of 5. The background offsets scroll by twice the turn rate and
     * wrap by 240 px, matching the tile spacing in drawBackground.
     */
    public final void update(){
        // With neither steering key held, carFrame moves one step toward 3 per call.
        if (!session.leftKeyDown && !session.rightKeyDown){
            if (player.carFrame > 3)    player.carFrame--;
            if (player.carFrame < 3)    player.carFrame++;
        }
        if (session.leftKeyDown){
            // Steering returns the turn amount; a zero lane flag keeps the car's frame change but
            // stops the backdrop from scrolling.
            int i = player.steerLeft();
            if (0 == player.leftLaneFlag) i = 0;
            player.carFrame--;
            if (player.carFrame < 0) player.carFrame = 0;
	        sceneryScrollX = sceneryScrollX + session.screenWidth > 236? -240: sceneryScrollX + (i<<1);
	        fenceScrollX = fenceScrollX + session.screenWidth > 236? -240: fenceScrollX + (i<<1);
            
        } else{
        if (session.rightKeyDown){
            // Same as the left branch; the long result is doubled and cast back to int for the
            // offsets.
            long j = player.steerRight();
            if (0 == player.rightLaneFlag) j = 0;
            player.carFrame++;
            if (player.carFrame > 5) player.carFrame = 5;
	        // Offsets past -236 snap back to 0, keeping the three 240 px tiles in drawBackground
	        // covering the screen.
	        sceneryScrollX = sceneryScrollX<-236 ? 0 :(int)(sceneryScrollX-(j<<1));
	        fenceScrollX = fenceScrollX<-236 ? 0 : (int)(fenceScrollX-(j<<1));            
        }
    	}

	    // Key state is copied before player.update so the car reacts to this frame's keys.
	    player.wasAccelerating  = session.upKeyDown;
	    player.wasBraking = session.downKeyDown;

	    player.update();

    // Rivals move after the player, so they see the player's new position this frame.
    for (int i = 0; i < carCount; i++){
        rivals[i].update();
    }
    }

    /**
     * Draws one frame in a fixed order: grass bands, ten road segments far to near, streak lines,
     * start line and trackside objects far to near, player car, rain, HUD and minimap. Later
     * layers cover earlier ones, so this order decides what overlaps.
     */
    public final void drawScene(Graphics g){
    try{
     	// Origin moves to the screen's centre row, so band rows below are offsets from the
     	// horizon.
     	g.translate(0, centerY);
     	horizonY = centerY;
    
    	// Speed is shifted down by 8 bits before scrolling, so slow speeds may not move the bands
    	// every frame.
    	scrollPos -= player.speed>>8;
    	// Keeps scrollPos within one 245760 step, so bandOffset starts between 0 and 245760.
    	while (scrollPos < -245760) { scrollPos += 245760; scrollLaps++; }
    	bandOffset  = scrollPos + 245760;
        // Sixteen bands, each one step further away, so rows shrink as 1/distance. Example:
        // bandOffset 245760 gives row 111, the next 491520 gives row 56.
        for (int i=0; i<16; i++){
            prevHorizonY = horizonY;
            // perspective rows: 27525120 = 112 * 245760
            horizonY = 27525120/(bandOffset+1);
            // The colour depends on scrollLaps as well, so each wrap swaps light and dark and the
            // bands appear to move toward the viewer.
            g.setColor((i+scrollLaps)%2==0?grassColorLight:grassColor);
            // bandOffset is 0 only on the first pass when scrollPos is exactly -245760; that huge
            // row is skipped.
            if (bandOffset > 0)
            	g.fillRect(0,horizonY,this.session.screenWidth,prevHorizonY-horizonY);
            bandOffset += 245760;
        }
        // Fills from the horizon down to the farthest band edge that the loop left in horizonY.
        g.setColor(grassColor);
        g.fillRect(0, 0, this.session.screenWidth, horizonY);
        // This clip stays in force until drawRoadSegment replaces it with the full screen.
        g.setClip(0,0,this.session.screenWidth, horizonY);
      
        g.translate(0, -centerY);
    } catch(Exception e) {
    System.out.println((" game 1")+images[1]);
}
    
    // segment indices wrap around the track length
    int trackStart = player.trackIndex + 10 - 1;
    // Each wrap adds or subtracts the track length once, so it assumes the offset is less than one
    // track length.
    if (trackStart >= segments.length) trackStart -= segments.length;
    if (trackStart < 0) trackStart = segments.length + trackStart;
    int prevIndex = trackStart - 1;
    if (prevIndex >= segments.length) prevIndex -= segments.length;
    if (prevIndex < 0) prevIndex = segments.length + prevIndex;
	  clipY = 0;
	  bandWidth = 0;
	  leftY = 0;
	  leftX = 0;
	  // Ten road quads from trackIndex+9 down to trackIndex, each joining a sector to the one
	  // before it, so nearer road covers farther road; the parity picks the strip colours.
	  for (int i = 0; i < 10; i++){
	      drawRoadSegment(g, segments[trackStart], segments[prevIndex], trackStart%2);
	      trackStart--;
	      if (trackStart >= segments.length) trackStart -= segments.length;
	      if (trackStart < 0) trackStart = segments.length + trackStart;
	      prevIndex--;
	      if (prevIndex >= segments.length) prevIndex -= segments.length;
	      if (prevIndex < 0) prevIndex = segments.length + prevIndex;
	  }
	  // Streaks are twice the speed long below speed 2 and five times the speed long above it.
	  curveSpan = player.speed<FixedMath.fromWhole(2)?FixedMath.mul(player.speed, FixedMath.fromWhole(2)):FixedMath.mul(player.speed, FixedMath.fromWhole(5));
	
	  for (int s = 0; s < curveCount; s++){
	      curvePhases[s] -= player.speed<<2;
	      if (curvePhases[s] < resetThreshold){
	          // The new phase is about resetValue plus the overshoot below resetThreshold, so
	          // streaks keep a steady spacing.
	          curvePhases[s] = 100 + resetValue - (resetThreshold - curvePhases[s]);
	          // The shift by 2 and the modulo give an offset between -34 and 34 whole units, times
	          // scale, so the streak reappears on a random side.
	          curveHeights[s]= FixedMath.mul(FixedMath.fromWhole((random.nextInt()>>2)%35),scale);
	      }
	      if (curvePhases[s] > nearPlane){
	          // The near end projects at depth phase and the far end at phase+curveSpan, so the
	          // far end lies closer to the centre; two adjacent lines give a two-pixel stroke.
	          screenX1 = centerX + (int)FixedMath.toWhole(FixedMath.div(curveHeights[s],curvePhases[s]));
	          screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(curveSlope, curvePhases[s]));
	          screenX2 = centerX + (int)FixedMath.toWhole(FixedMath.div(curveHeights[s],curvePhases[s]+curveSpan));
	          clipY = centerY + (int)FixedMath.toWhole(FixedMath.div(curveSlope,curvePhases[s]+curveSpan));
	          g.setColor(palette[s]);
	          g.drawLine(screenX1, screenY1, screenX2,  clipY);
	          g.drawLine(screenX1+1, screenY1, screenX2+1,  clipY);
	      }
	  }

	  // Walks twelve segments, from trackIndex+10 down to trackIndex-1, drawing far to near so
	  // nearer objects cover farther ones.
	  trackStart = player.trackIndex + 10;
	  if (trackStart >= segments.length) trackStart -= segments.length;
	  if (trackStart < 0) trackStart = segments.length + trackStart;
	  for (int i = -2; i < 10; i++){
	      final Sector seg = segments[trackStart];
		  // The start line is drawn only when sector 1 is among the twelve, before that sector's
		  // objects so they cover it.
		  if (1 == trackStart){
	          drawStartLine(g, seg, pointA, pointB);
	      }
		  drawTrackObjects(g, seg, pointB);
		  trackStart--;
		  if (trackStart >= segments.length) trackStart -= segments.length;
		  if (trackStart < 0) trackStart = segments.length + trackStart;
	  }      
	  // The player car is drawn after every track object, so it always sits in front of them.
	  player.drawCar(g);

	  if (raining){
	      g.setColor(0xAAAAAA);
	      for (int i = 0; i < dashes.length; i++){
	          // Each dash moves 2 px right and 12 px down per frame and wraps by one screen width
	          // or height.
	          dashes[i][0] += 2;
	          dashes[i][1] += 12;
	        if (dashes[i][0] >= this.session.screenWidth)
	            dashes[i][0] -= this.session.screenWidth;
	        if (dashes[i][1] >= this.session.screenHeight)
	            dashes[i][1] -= this.session.screenHeight;
	        g.drawLine(dashes[i][0],dashes[i][1],dashes[i][0]+4,dashes[i][1]+10);
	      }
	  }
	  // The HUD is drawn after the rain so the rain never covers it.
	  player.drawHud(g);

	  g.setClip(0,0,this.session.screenWidth,this.session.screenHeight);
	  g.clipRect(0,0,this.session.screenWidth,this.session.screenHeight);
	  // Anchor 20 is TOP|LEFT; the map sits 10 px from the right edge and 22 px from the top.
	  g.drawImage(minimapImage, this.session.screenWidth-(minimapImage.getWidth()+10), 22 , 20);
	  // Retired rivals get no marker.
	  for(int s = 0; s < carCount; s++){
	    final Car car = rivals[s];
	    if (!car.retired){
	      final Sector trkSeg = segments[car.segmentIndex];
	      // World position is the sector centre plus physics.x along pointA and physics.z along
	      // pointB.
	      pointA.set(trkSeg.pointC);
	      pointA.addScaled(trkSeg.pointA, car.physics.x);
	      pointA.addScaled(trkSeg.pointB, car.physics.z);
	      // The minimap x is mirrored (maxX minus offset) and scaled by minimapScaleX. The 13x9 clip
	      // shows only a window of markerImage. The extra -10 shift selects a different part of the
	      // image for rivals than for the player.
	      int markerX = -5 + this.session.screenWidth-(minimapImage.getWidth()+10) + (int)FixedMath.toWhole(FixedMath.mul(minimapScaleX, Sector.maxX - Sector.minX - (pointA.x - Sector.minX)));
	      int markerY = 18+(int)FixedMath.toWhole(FixedMath.mul(minimapScaleY, pointA.y - Sector.minY));
	      g.setClip(markerX,markerY, 13,9);
	      g.clipRect(markerX,markerY, 13,9);
	    	  g.drawImage(this.session.markerImage, markerX-this.session.markerImage.getWidth()/2-10, markerY , 20);
		  }
	  }
	
	  int markerX = -5 + this.session.screenWidth-(minimapImage.getWidth()+10) + 
	               (int)FixedMath.toWhole(FixedMath.mul(minimapScaleX, Sector.maxX - Sector.minX - (player.drawingState.x - Sector.minX)));
	  // The player's marker uses the same mirroring and scaling as the rivals', without the -10
	  // shift.
	  int markerY = 18+(int)FixedMath.toWhole(FixedMath.mul(minimapScaleY, player.drawingState.y - Sector.minY));
	  g.setClip(markerX,markerY, 13,9);
	  g.clipRect(markerX,markerY, 13,9);
	  g.drawImage(session.markerImage, markerX-this.session.markerImage.getWidth()/2, markerY , 20);
	    
	  // Restores the full-screen clip so later drawing is not confined to the last marker window.
	  g.setClip(0,0,this.session.screenWidth, this.session.screenHeight);
	  g.clipRect(0,0,this.session.screenWidth, this.session.screenHeight);
    }
   /**
    * Projects the two ends of the sector's cross line, at ±halfLength along pointA, into camera
    * space and draws a white line plus the start-line sprite. It draws and returns true only when
    * both ends have positive depth; it writes its results into the passed vectors.
    */
   private boolean drawStartLine(Graphics g, Sector trkSeg, FixedVector ptA, FixedVector ptB){
     localA.set(trkSeg.pointC);
     localB.set(trkSeg.pointC);
     localA.addScaled(trkSeg.pointA, -trkSeg.halfLength);
     localB.addScaled(trkSeg.pointA, trkSeg.halfLength);
     // Camera x is the dot with rightTrackState and depth the dot with leftTrackState.
     worldA.setDiff(localA, player.drawingState);
     ptA.x = player.rightTrackState.dot(worldA);
     ptA.y = player.leftTrackState.dot(worldA);
     worldB.setDiff(localB, player.drawingState);
     ptB.x = player.rightTrackState.dot(worldB);
     ptB.y = player.leftTrackState.dot(worldB);
     if (ptA.y > 0 && ptB.y > 0){
	 // Dividing by the negated depth flips x; the screenWidth - x below flips it back.
	 ptB.x = FixedMath.div(FixedMath.mul(ptB.x,scale), -ptB.y);
	 ptA.x = FixedMath.div(FixedMath.mul(ptA.x,scale), -ptA.y);
     g.setColor(255, 255, 255);
	 int x1 = centerX + (int)FixedMath.toWhole(ptA.x);
	 // Both ends share the same vertical numerator, so the line tilts only when their depths
	 // differ.
	 int y1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseX - player.offsetTime, scale), ptA.y));
	 int x2 = centerX + (int)FixedMath.toWhole(ptB.x);
	 int y2 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), ptB.y));
	
     g.setClip(0,0,this.session.screenWidth, this.session.screenHeight);
     g.clipRect(0,0,this.session.screenWidth, this.session.screenHeight);   
     g.drawLine(this.session.screenWidth-x1, y1, this.session.screenWidth-x2,  y2);
     // The sprite is drawn 15 px left of the mirrored first end, the same shift drawTrackObjects
     // uses, and is sized by that end's depth.
     startLineSprite.drawBottomAligned(g, this.session.screenWidth-x1-15, y1, ptA.y);

    return true;
     }
    return false;
}

/**
 * Collects the sector's non-empty object slots in front of nearPlane, sorts them far to near, then
 * projects, tests contact with the player and draws each one. Each object's screen position is
 * stored in obj.position for the next frame.
 */
private void drawTrackObjects(Graphics g, final Sector trkSeg, FixedVector objectPos){
    centerX = (this.session.screenWidth>>1); 
    centerY = (this.session.screenHeight>>1); 

    visibleCount = 0;
    // Object position is the sector centre plus obj.x along pointA and obj.z along pointB, then
    // moved into camera space.
    for (int j = 0; j < 20; j++){
    	final TrackObject obj = trkSeg.slots[j];
        if (null != obj){
      	  objectPos.set(trkSeg.pointC);
      	  objectPos.addScaled(trkSeg.pointA, obj.x);
      	  objectPos.addScaled(trkSeg.pointB, obj.z);
      	  objectPos.setDiff(objectPos, player.drawingState);
      	  screenPoint.x = player.rightTrackState.dot(objectPos);
      	  screenPoint.y = player.leftTrackState.dot(objectPos);
          if (screenPoint.y > nearPlane){
              // insert, keeping the list ordered far to near
          	  int i = 0;
        	  // Finds the first entry no deeper than the new one. Example: depths 50, 30 with a
        	  // new 40 gives i = 1 and the list 50, 40, 30. An equal depth goes in front of the
        	  // existing one.
        	  for (; i < visibleCount && hitDepth[i] > screenPoint.y; i++);
        	  for (int k = visibleCount-1; k >= i; k--){
        	      hitX[k+1] = hitX[k];
        	      hitDepth[k+1] = hitDepth[k];
        	      hitIndex[k+1] = hitIndex[k];
        	  }
        	  hitX[i] = screenPoint.x;
        	  hitDepth[i] = screenPoint.y;
        	  hitIndex[i]  = j;
        	  visibleCount++;
          }
        }
      }

      // Built fresh per call because its value is stored into each object's position below.
      FixedVector screenPos = new FixedVector();
      for (int i = 0; i < visibleCount; i++){
        final TrackObject obj = trkSeg.slots[hitIndex[i]];
        screenPoint.x = hitX[i];
        screenPoint.y = hitDepth[i];
        // Same flip as drawStartLine; the stored depth also sizes the sprite.
        screenPoint.x = FixedMath.div(FixedMath.mul(screenPoint.x,scale), -screenPoint.y);
        screenX1 = centerX + (int)FixedMath.toWhole(screenPoint.x);
        obj.y = FixedMath.mul(baseX - baseY, FixedMath.div(trkSeg.halfLength - obj.x, trkSeg.baseLength));
        screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(obj.y + baseY - player.offsetTime, scale), screenPoint.y));
        // Mirrored x with the same 15 px shift as the start-line sprite, so the contact test and
        // drawing both work in final screen pixels.
        screenPos.set(FixedMath.fromWhole(this.session.screenWidth - screenX1-15), FixedMath.fromWhole(screenY1));
        // A contact needs three things: an object without noContact, sprite level 0 at this
        // depth, and a screen position on the inner side of all three of the player's hit lines.
        if (!obj.noContact && 0 == TileSprite.levelForDistance(screenPoint.y) &&
        		screenPos.dot(session.race.player.leftNormals[1]) < session.race.player.lanePositions[1] && 
        		screenPos.dot(session.race.player.leftNormals[0]) < session.race.player.lanePositions[0] &&
        		screenPos.dot(session.race.player.leftNormals[2]) < session.race.player.lanePositions[2]){
          // Below row 321 the object's owner must be a Car, because of the cast. Only its
          // spinTimer is reset.
          if (screenPos.y > FixedMath.fromWhole(321)){
              ((Car)obj.owner).spinTimer = 0;
              }
          else{
              // Otherwise the object keeps last frame's x and its y is moved onto hit line 1
              // (solving normal1 · p = limit1 for y). The player's speed is scaled by driftStart.
              screenPos.x = obj.position.x;
              screenPos.y = FixedMath.div(session.race.player.lanePositions[1] - FixedMath.mul(session.race.player.leftNormals[1].x, screenPos.x), session.race.player.leftNormals[1].y);
              session.race.player.speed  = FixedMath.mul(session.race.player.speed, session.race.player.driftStart);
          }
          // The crash sound plays only with soundOn, and a failure to play is only printed.
          if (session.soundOn){
	      	try{
	      		session.sound.playCrash();
	      	}
	      	catch(Exception e){
	      		System.out.println("Exception in playing carCrash");
	      	}
          }
          // Damage is applied once per contacting object, so two contacts in one frame apply it
          // twice.
          session.race.player.applyDamage();
        }
       
        // Stored after any contact adjustment, so the next frame's contact branch reads this
        // adjusted x.
        obj.position.set(screenPos);
        if (null != obj.sprite){
          // The non-null test covers only sprite; the overlay branch relies on overlaySprite being
          // set.
          if (usePrimarySprite)
        	  obj.sprite.drawBottomAligned(g, (int)FixedMath.toWhole(screenPos.x), (int)FixedMath.toWhole(screenPos.y), screenPoint.y);
          else
            obj.overlaySprite.drawCentered(g, (int)FixedMath.toWhole(screenPos.x), (int)FixedMath.toWhole(screenPos.y), screenPoint.y);
        }
    }
}

/**
 * Draws the road quad between sector trkSeg and trkSegPlus, then a banner on one side and an edge
 * strip on each side, all with the same near-plane handling. cell (0 or 1) picks the banner side
 * and the strip colours.
 */
private void drawRoadSegment(Graphics g, final Sector trkSeg, final Sector trkSegPlus, int cell){
    // Replaces the horizon clip left by drawScene with the full screen.
    g.setClip(0,0,this.session.screenWidth, this.session.screenHeight);
    g.clipRect(0,0,this.session.screenWidth, this.session.screenHeight);   
    
     // Corners A and B lie on the +pointA edge of this and the other sector, C and D on the
     // -pointA edge.
     localA.set(trkSeg.pointC);
     localB.set(trkSegPlus.pointC);
     localA.addScaled(trkSeg.pointA, trkSeg.halfLength);
     localB.addScaled(trkSegPlus.pointA, trkSegPlus.halfLength);
     worldA.setDiff(localA, player.drawingState);
     pointA.x = player.rightTrackState.dot(worldA);
     pointA.y = player.leftTrackState.dot(worldA);
     worldB.setDiff(localB, player.drawingState);
     pointB.x = player.rightTrackState.dot(worldB);
     pointB.y = player.leftTrackState.dot(worldB);
     
     localA.set(trkSeg.pointC);
     localB.set(trkSegPlus.pointC);
     localA.addScaled(trkSeg.pointA, -trkSeg.halfLength);
     localB.addScaled(trkSegPlus.pointA, -trkSegPlus.halfLength);
     worldA.setDiff(localA, player.drawingState);
     pointC.x = player.rightTrackState.dot(worldA);
     pointC.y = player.leftTrackState.dot(worldA);
     worldB.setDiff(localB, player.drawingState);
     pointD.x = player.rightTrackState.dot(worldB);
     pointD.y = player.leftTrackState.dot(worldB);

     // points behind the near plane are moved onto it along the segment direction
     boolean rightEdgeVisible = false;
     // Three cases: both ends behind nearPlane, so both are clamped onto it; only B behind, so B
     // is clamped and A projected; both in front, so both projected. With B in front and A behind,
     // the edge stays flagged invisible and the quad is skipped.
     if (pointB.y < nearPlane){
         if (pointA.y < nearPlane){
        // The missing depth is divided by the depth gained per unit along pointB (offset by 100
        // here) to get gap, and x is moved by gap times pointB's lateral part.
        gap = FixedMath.div(nearPlane - pointA.y, 100 + trkSeg.pointB.dot(player.leftTrackState));
        screenX1 = leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointA.x + FixedMath.mul(gap, trkSeg.pointB.dot(player.rightTrackState)), scale), nearPlane));
        screenY1 = leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), nearPlane));
        stripeCount = bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, nearPlane));
       }else{
        gap = FixedMath.div(nearPlane - pointB.y, trkSegPlus.pointB.dot(player.leftTrackState));
        leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointB.x + FixedMath.mul(gap, trkSegPlus.pointB.dot(player.rightTrackState)), scale), nearPlane));
        leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), nearPlane));
        bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, nearPlane));
        screenX1 = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointA.x, scale), pointA.y));
        screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointA.y));
        stripeCount = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointA.y));
       }
       rightEdgeVisible = true;
     }else if (pointA.y >= nearPlane){
        leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointB.x, scale), pointB.y));
        leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointB.y));
        bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointB.y));
        screenX1 = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointA.x, scale), pointA.y));
        screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointA.y));
        stripeCount = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointA.y));
        rightEdgeVisible = true;
     }
    // A becomes p4 and B becomes p1, mirrored about the screen width like every other projected x.
    p4x = this.session.screenWidth - screenX1;
    p4y = screenY1;
    p1x = this.session.screenWidth - leftX;
    p1y = leftY;

     boolean leftEdgeVisible = false;
	    if (pointD.y < nearPlane){
	     if (pointC.y < nearPlane){
        gap = FixedMath.div(nearPlane - pointC.y, 100 + trkSeg.pointB.dot(player.leftTrackState));
        screenX1 = leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointC.x + FixedMath.mul(gap, trkSeg.pointB.dot(player.rightTrackState)), scale), nearPlane));
        screenY1 = leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), nearPlane));
        stripeCount = bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, nearPlane));
      }else{
        gap = FixedMath.div(nearPlane - pointD.y, trkSegPlus.pointB.dot(player.leftTrackState));
        leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointD.x + FixedMath.mul(gap, trkSegPlus.pointB.dot(player.rightTrackState)), scale),nearPlane));
        leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), nearPlane));
        bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, nearPlane));
        screenX1 = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointC.x, scale),pointC.y));
        screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale),pointC.y));
        stripeCount = (int)(FixedMath.toWhole(FixedMath.div(trackWidth, pointC.y)));
       }
       leftEdgeVisible = true;
    }
    else if (pointD.y >= nearPlane){
        leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointD.x, scale), pointD.y));
        leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointD.y));
        bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointD.y));
        screenX1 = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointC.x, scale),pointC.y));
        screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale),pointC.y));
        stripeCount = (int)(FixedMath.toWhole(FixedMath.div(trackWidth, pointC.y)));
        leftEdgeVisible = true;
    }
    p3x = this.session.screenWidth - screenX1;
    p3y = screenY1;
    p2x = this.session.screenWidth - leftX;
    p2y = leftY;
    
    // Any corner above the centre row drops the quad; clearing one flag suffices because both are
    // needed to fill.
    if (p1y < centerY || p2y < centerY || p3y < centerY || p4y < centerY) rightEdgeVisible = false;
    // keep coordinates inside the 16-bit range the graphics calls accept
    if (p1x> 32700){p1x = 32700;}    if (p2x> 32700){p2x = 32700;}    if (p3x> 32700){p3x = 32700;}    if (p4x> 32700){p4x = 32700;}
    if (p1x<-32700){p1x = -32700;}    if (p2x<-32700){p2x = -32700;}    if (p3x<-32700){p3x = -32700;}    if (p4x<-32700){p4x = -32700;}
    if (p1y> 32700){p1y = 32700;}    if (p2y> 32700){p2y = 32700;}    if (p3y> 32700){p3y = 32700;}    if (p4y> 32700){p4y = 32700;}
    if (p1y<-32700){p1y = -32700;}    if (p2y<-32700){p2y = -32700;}    if (p3y<-32700){p3y = -32700;}    if (p4y<-32700){p4y = -32700;}

   // The quad is filled as two triangles sharing the p1-p3 diagonal.
   if (rightEdgeVisible && leftEdgeVisible) {
      g.setColor(raining? stripeColorPair[1]:stripeColorPair[0]);
      g.fillTriangle(p1x,p1y,p2x,p2y,p3x,p3y);
      g.fillTriangle(p1x,p1y,p3x,p3y,p4x,p4y);
    }
    
	  // Points at twice the half width, used only to place the banner sprite beside the road.
	  localA.set(trkSeg.pointC);
	  localB.set(trkSegPlus.pointC);
	  // Points at twice the half width, used only to place the banner sprite off the road.
	  localA.addScaled(trkSeg.pointA, trkSeg.halfLength*2);
	  localB.addScaled(trkSegPlus.pointA, trkSegPlus.halfLength*2);
	  worldA.setDiff(localA, player.drawingState);
	  pointA.x = player.rightTrackState.dot(worldA);
	  pointA.y = player.leftTrackState.dot(worldA);
	  worldB.setDiff(localB, player.drawingState);
	  pointB.x = player.rightTrackState.dot(worldB);
	  pointB.y = player.leftTrackState.dot(worldB);
	  localA.set(trkSeg.pointC);
	  localB.set(trkSegPlus.pointC);
	  localA.addScaled(trkSeg.pointA, -trkSeg.halfLength*2);
	  localB.addScaled(trkSegPlus.pointA, -trkSegPlus.halfLength*2);
	  worldA.setDiff(localA, player.drawingState);
	  pointC.x = player.rightTrackState.dot(worldA);
	  pointC.y = player.leftTrackState.dot(worldA);
	  worldB.setDiff(localB, player.drawingState);
	  pointD.x = player.rightTrackState.dot(worldB);
	  pointD.y = player.leftTrackState.dot(worldB);
	
	  // Odd cells put the banner on the +pointA side and even cells on the -pointA side, so
	  // banners alternate sides from one segment to the next.
	  if (1 == cell){
		  long deltaX, deltaY;
		  deltaX = pointA.x - pointB.x;
		  deltaY = pointA.y - pointB.y;
		  // The loop runs once with i = 0, so the banner sits at the point from this sector and is
		  // drawn only with positive depth.
		  for (int i=0; i < 1; i++){
			  screenPoint.x = pointA.x - deltaX*i/1;
			  screenPoint.y = pointA.y - deltaY*i/1;
			  if (screenPoint.y > 0){
				  screenX1 = centerX + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(screenPoint.x,scale), -screenPoint.y));
	              screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), screenPoint.y));
	              bannerSprite.drawBottomAligned(g, this.session.screenWidth-screenX1, screenY1, screenPoint.y);
			  }
		  }
	  }
	  else{
		  long deltaX, deltaY;
	      deltaX = pointC.x - pointD.x;
		  deltaY = pointC.y - pointD.y;
	      for (int i=0; i < 1; i++){
			  screenPoint.x = pointC.x - deltaX*i/1;
			  screenPoint.y = pointC.y - deltaY*i/1;
			  if (screenPoint.y > 0){
	              screenX1 = centerX + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(screenPoint.x,scale), -screenPoint.y));
	              screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), screenPoint.y));
		        bannerSprite.drawBottomAligned(g, this.session.screenWidth-screenX1, screenY1, screenPoint.y);
			  }
		  }
	  }
	  // Inner strip edge at nine tenths of the half width: halfLength 100 gives 90, so each strip
	  // is a tenth of the half width wide.
	  localA.set(trkSeg.pointC);
	  localB.set(trkSegPlus.pointC);
	  localA.addScaled(trkSeg.pointA, trkSeg.halfLength - trkSeg.halfLength/10);
	  localB.addScaled(trkSegPlus.pointA, trkSegPlus.halfLength - trkSegPlus.halfLength/10);
	  worldA.setDiff(localA, player.drawingState);
	  pointA.x = player.rightTrackState.dot(worldA);
	  pointA.y = player.leftTrackState.dot(worldA);
	  worldB.setDiff(localB, player.drawingState);
	  pointB.x = player.rightTrackState.dot(worldB);
	  pointB.y = player.leftTrackState.dot(worldB);
      // Same three-case clamping as the road edges, producing p8 from this sector and p5 from the
      // other.
      boolean rightStripeVisible = false;
      if (pointB.y < nearPlane){
        if (pointA.y < nearPlane){
            gap = FixedMath.div(nearPlane - pointA.y, 100 + trkSeg.pointB.dot(player.leftTrackState));
            screenX1 = leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointA.x + FixedMath.mul( gap, trkSeg.pointB.dot(player.rightTrackState)), scale),nearPlane));
            screenY1 = leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), nearPlane));
            stripeCount = bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, nearPlane));
           }else{
            gap = FixedMath.div(nearPlane - pointB.y, trkSegPlus.pointB.dot(player.leftTrackState));
            leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointB.x + FixedMath.mul( gap, trkSegPlus.pointB.dot(player.rightTrackState)), scale), nearPlane));
            leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), nearPlane));
            bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, nearPlane));
            screenX1 = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointA.x, scale), pointA.y));
            screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointA.y));
            stripeCount = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointA.y));
           }
          rightStripeVisible = true;
        }
        else if (pointA.y >= nearPlane){
            leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointB.x, scale), pointB.y));
            leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointB.y));
            bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointB.y));
            screenX1 = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointA.x, scale), pointA.y));
            screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointA.y));
            stripeCount = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointA.y));
            rightStripeVisible = true;
        }

		  p8x = this.session.screenWidth - screenX1;
		  p8y = screenY1;
		  p5x = this.session.screenWidth - leftX;
		  p5y = leftY;
	  
	  localA.set(trkSeg.pointC);
	  localB.set(trkSegPlus.pointC);
	  localA.addScaled(trkSeg.pointA, -trkSeg.halfLength + trkSeg.halfLength/10);
	  localB.addScaled(trkSegPlus.pointA, -trkSegPlus.halfLength + trkSegPlus.halfLength/10);
	  worldA.setDiff(localA, player.drawingState);
	  pointC.x = player.rightTrackState.dot(worldA);
	  pointC.y = player.leftTrackState.dot(worldA);
	  worldB.setDiff(localB, player.drawingState);
	  pointD.x = player.rightTrackState.dot(worldB);
	  pointD.y = player.leftTrackState.dot(worldB);
      boolean leftStripeVisible = false;
      if (pointD.y < nearPlane){
        if (pointC.y < nearPlane){
            gap = FixedMath.div(nearPlane - pointC.y, 100 + trkSeg.pointB.dot(player.leftTrackState));
            screenX1 = leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointC.x + FixedMath.mul( gap, trkSeg.pointB.dot(player.rightTrackState)), scale),nearPlane));
            screenY1 = leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), nearPlane));
            stripeCount = bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, nearPlane));
           }else{
            gap = FixedMath.div(nearPlane - pointD.y, trkSegPlus.pointB.dot(player.leftTrackState));
            leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointD.x + FixedMath.mul( gap, trkSegPlus.pointB.dot(player.rightTrackState)), scale),nearPlane));
            leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), nearPlane)); 
            bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, nearPlane));
            screenX1 = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointC.x, scale), pointC.y));
            screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointC.y));
            stripeCount = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointC.y));
           }
          leftStripeVisible = true;
        }
        else if (pointD.y >= nearPlane){
            leftX = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointD.x, scale), pointD.y));
            leftY = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointD.y));
            bandWidth = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointD.y));
            screenX1 = centerX - (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(pointC.x, scale), pointC.y));
            screenY1 = centerY + (int)FixedMath.toWhole(FixedMath.div(FixedMath.mul(baseY - player.offsetTime, scale), pointC.y));
            stripeCount = (int)FixedMath.toWhole(FixedMath.div(trackWidth, pointC.y));
            leftStripeVisible = true;
        }

	   p7x = this.session.screenWidth - screenX1;
	   p7y = screenY1;
	   p6x = this.session.screenWidth - leftX;
	   p6y = leftY;

	  // The strips are dropped if any road or strip corner is above the centre row.
	  if (p1y < centerY || p2y < centerY || p3y < centerY || p4y < centerY) rightStripeVisible = false;
	  if (p5y < centerY || p6y < centerY || p7y < centerY || p8y < centerY) rightStripeVisible = false;
	  if (p5x> 32700){p5x = 32700;}    if (p6x> 32700){p6x = 32700;}    if (p7x> 32700){p7x = 32700;}    if (p8x> 32700){p8x = 32700;}
	  if (p5x<-32700){p5x = -32700;}    if (p6x<-32700){p6x = -32700;}    if (p7x<-32700){p7x = -32700;}    if (p8x<-32700){p8x = -32700;}
	  if (p5y> 32700){p5y = 32700;}    if (p6y> 32700){p6y = 32700;}    if (p7y> 32700){p7y = 32700;}    if (p8y> 32700){p8y = 32700;}
	  if (p5y<-32700){p5y = -32700;}    if (p6y<-32700){p6y = -32700;}    if (p7y<-32700){p7y = -32700;}    if (p8y<-32700){p8y = -32700;}

	  // The +pointA strip runs between p1-p4 and p5-p8 in roadStripes[cell].
	  if (rightStripeVisible && leftStripeVisible){
	  g.setColor(roadStripes[cell]);
	  g.fillTriangle(p1x,p1y,p5x,p5y,p8x,p8y);
	  g.fillTriangle(p1x,p1y,p8x,p8y,p4x,p4y);
	  // cell^1 swaps 0 and 1, so the -pointA strip takes the other colour and the pattern
	  // alternates per segment.
	  g.setColor(roadStripes[cell^1]);
	  g.fillTriangle(p2x,p2y,p6x,p6y,p7x,p7y);
	  g.fillTriangle(p2x,p2y,p7x,p7y,p3x,p3y);
	  }
}

    /**
     * Tiles the scenery and fence images three times at -240, 0 and +240 plus their scroll
     * offsets, then fills the lower half grey. Anchor 36 is BOTTOM|LEFT, so the scenery ends 10 px
     * above the centre row and the fence ends on it.
     */
    public final void drawBackground(Graphics g){
      g.drawImage(session.sceneryImage,(-240+sceneryScrollX),(session.screenHeight >>1)- 10,36);
      g.drawImage(session.sceneryImage,(sceneryScrollX),(session.screenHeight >>1)- 10,36);
      g.drawImage(session.sceneryImage,(240+sceneryScrollX),(session.screenHeight >>1)- 10,36);
      g.drawImage(session.fenceImage, (-240+fenceScrollX),(session.screenHeight >>1),36);
      g.drawImage(session.fenceImage, (0+fenceScrollX),(session.screenHeight >>1),36);
      g.drawImage(session.fenceImage, (240+fenceScrollX),(session.screenHeight >>1),36);
    
      g.setColor(120, 120, 120);
      // Grey covers the whole lower half, down to the screen bottom.
      g.fillRect(0, (session.screenHeight >>1), session.screenWidth, (session.screenHeight >>1));
    }

    /**
     * Draws the weather's sky above the track scenery: skyBg1 when cloudy or drizzling, else skyBg.
     */
    public final void drawHorizon(Graphics g){
      // The sky's bottom edge lines up with the top of the scenery image, whatever that image's
      // height.
      g.drawImage(cloudy ? session.cloudySkyImage : session.skyImage, 0, (session.screenHeight >>1)- 10 - session.sceneryImage.getHeight(), 36);
    }
    /**
     * Copies the live rival state into racers slots 0 to carCount-1. The last slot is left as it
     * is, and physics.x is not copied.
     */
    final void copyRivalState(){

        // Only the first carCount slots are copied; racers and rivals are distinct objects, so
        // getTimeWiseSorting sees rival progress only through this copy, including the speed and
        // physics.z it uses for its estimate.
        for (int i = 0; i < carCount; i++){
            racers[i].speed = rivals[i].speed;
            racers[i].points = rivals[i].points;
            racers[i].totalPoints = rivals[i].totalPoints;
            racers[i].name = rivals[i].name;
            racers[i].segmentIndex = rivals[i].segmentIndex;
            racers[i].bestLap = rivals[i].bestLap;
            racers[i].pausedTime = rivals[i].pausedTime;
            racers[i].totalTime = rivals[i].totalTime;
            racers[i].lap  = rivals[i].lap;
            racers[i].grid  = rivals[i].grid;
            racers[i].retired  = rivals[i].retired;
            racers[i].physics.z  = rivals[i].physics.z;
        }
    }

    /**
     * Places the player from two stored time samples against the track's thresholds, then builds
     * plausible times around the player: random gaps under 2000 before and after.
     */
    final void placeByLapTimes(){ 
	
		// A new entry with the name from NameEntry.name replaces the last slot.
		racers[racers.length-1] = new Car(playerModel, NameEntry.name);
	    long totalTime;
	    // The two samples are added, so each threshold below is doubled to compare against the
	    // total.
	    totalTime = PlayerCar.timeSamples[0] + PlayerCar.timeSamples[1];
	
	    // Example: on track 0 a total of 150000 is not below 146000 but is below 156000, so the
	    // place is 5.
	    PlayerCar.playerPlace = totalTime < timeTiers[session.trackNo][0]*2? 2 :
	    	totalTime < timeTiers[session.trackNo][1]*2? 5 :
	    		totalTime < timeTiers[session.trackNo][2]*2? 8 : 9;
	    
	    // Places 2, 5 and 8 drop by a random 0 to 2; place 9 is left unchanged.
	    if (9 != PlayerCar.playerPlace) PlayerCar.playerPlace -= (Math.abs(random.nextInt())>>1)%(3);
	    Car t;
	    // The player's new entry moves from the last slot into slot PlayerCar.playerPlace, and the
	    // racer there takes the last slot.
	    t = racers[PlayerCar.playerPlace];
	    racers[PlayerCar.playerPlace] = racers[racers.length-1];
	    racers[racers.length-1] = t;
	  
	    // The player's entry gets the measured total; the loops below derive every other time from
	    // it.
	    racers[PlayerCar.playerPlace].totalTime = totalTime;
	    // Each earlier slot is up to 1999 below the slot after it, so times rise toward the
	    // player.
	    for (int i = PlayerCar.playerPlace-1; i >= 0; i--){
	        racers[i].totalTime = racers[i+1].totalTime - (Math.abs(random.nextInt())>>1)%2000;
	    }
	    // Each later slot is up to 1999 above the slot before it, so times keep rising after the
	    // player.
	    for (int i = PlayerCar.playerPlace + 1; i < racers.length; i++) {
	        racers[i].totalTime = racers[i-1].totalTime + (Math.abs(random.nextInt())>>1)%2000;
	
	    }
}

}
